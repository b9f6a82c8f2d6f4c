/*
 * Copies the threshold slider into controller.thresholdValue unscaled and shows it as the K factor
 * in the label. It then tears down the current analysis: its three caches are nulled, its
 * resources released and the reference cleared. A threshold change therefore discards more state
 * than a radius or halo change.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdListener implements ChangeListener {

    final StarReducerPanel controller;

    ThresholdListener(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        if (((!source.getValueIsAdjusting()) | (source.getValueIsAdjusting()))) {
            // The raw integer is kept, so a slider value of 5 means K = 5.
            controller.thresholdValue = source.getValue();
            controller.thresholdLabel.setText("threshold = K*noise K:" + AstroPixelProcessor.integerFormat.format(controller.thresholdValue));
            if (controller.actions.analysis != null) {
                if (controller.actions.analysis.cachedStarColors != null) {
                    controller.actions.analysis.cachedStarColors = null;
                }
                if (controller.actions.analysis.cachedPsf != null) {
                    controller.actions.analysis.cachedPsf = null;
                }
                if (controller.actions.analysis.previewImage != null) {
                    controller.actions.analysis.previewImage = null;
                }
                // Resources are released before the reference is dropped, since afterwards the
                // object is no longer reachable through actions.
                controller.actions.analysis.releaseResources();
                controller.actions.analysis = null;
            }
        }
    }
}
