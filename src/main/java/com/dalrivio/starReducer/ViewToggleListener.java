/*
 * Switches the preview between actions.frames and actions.fallbackFrames as the toggle button
 * changes state. The selected state loads frames and the deselected state loads fallbackFrames.
 * Each time, the button is relabelled and PreviewFilter.finished is cleared before the frames are
 * submitted.
 */
package com.dalrivio.starReducer;

import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.imageLoaders.ImageLoadTask2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

class ViewToggleListener implements ItemListener {

    final StarReducerPanel controller;

    ViewToggleListener(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Both frame sets must be present, and the non-short-circuit & evaluates both checks. If
        // either is missing, only the neutral label is set and nothing is loaded.
        if ((controller.actions.frames != null) & (controller.actions.fallbackFrames != null)) {
            if (e.getStateChange()==ItemEvent.SELECTED) {
                controller.actions.toggleButton.setText("show original");
                PreviewFilter.finished=false;
                ImageLoadTask2.submitAndShowPanel(controller.actions.frames);
            }
            else {
                controller.actions.toggleButton.setText("show reduced");
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(controller.actions.fallbackFrames);
            }
        }
        else {
            controller.actions.toggleButton.setText("show original/reduced");
        }
    }
    
}
