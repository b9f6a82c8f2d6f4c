/*
 * Applies the halo slider to controller.starHalo the same way: the value is divided by ten and the
 * label is updated. When analysis exists, its cached star colours, PSF and preview image are set
 * to null, but the analysis object itself stays in place.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarHaloListener implements ChangeListener {

    final StarReducerPanel controller;

    StarHaloListener(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        if (((!source.getValueIsAdjusting()) | (source.getValueIsAdjusting()))) {
            // For example, a slider value of 7 gives a halo of 0.7, shown through decimalFormat.
            controller.starHalo = source.getValue() / 10.0f;
            controller.haloLabel.setText("correct star halo: " + AstroPixelProcessor.decimalFormat.format(controller.starHalo));
            // Without an analysis object there is nothing cached, so only the value and label
            // change.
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
            }
        }
    }
}
