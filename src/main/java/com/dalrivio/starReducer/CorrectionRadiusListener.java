/*
 * Turns the correction-radius slider value into controller.correctionRadius and updates its label.
 * If an analysis object exists, it also drops that object's cached star colours, PSF and preview
 * image, so none of them stays paired with an older radius.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CorrectionRadiusListener implements ChangeListener {

    final StarReducerPanel controller;
       

    CorrectionRadiusListener(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }
    
    
    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        // The test holds whether or not the slider is still adjusting, so every intermediate drag
        // value is applied.
        if (((!source.getValueIsAdjusting())|(source.getValueIsAdjusting()))){
            // Slider units are tenths: a value of 25 gives a radius of 2.5.
            controller.correctionRadius = source.getValue() / 10.0f;
            controller.radiusLabel.setText("correction radius: " + AstroPixelProcessor.decimalFormat.format(controller.correctionRadius));
            if (controller.actions.analysis!=null) {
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
