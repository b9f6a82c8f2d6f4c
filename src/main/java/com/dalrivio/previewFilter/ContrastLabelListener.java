/*
 * Shows the detail-scale slider in a text field as its value divided by ten, and starts a preview
 * when the user stops dragging.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContrastLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    ContrastLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // DETAIL SCALE
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.detailScaleSlider.getValue() / 10.0));
        owner.detailScaleSlider.repaint();
        // getValueIsAdjusting is true during a drag, so a drag gives one preview on release rather
        // than one per step; the source must be a JSlider.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
