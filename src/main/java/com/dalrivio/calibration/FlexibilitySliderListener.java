/*
 * Keeps one label of the calibration panel in step with a slider by rewriting its text on each
 * change event.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the value of the panel's flexibilitySlider in its flexibilityLabel.
 */
class FlexibilitySliderListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	FlexibilitySliderListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The raw slider value is shown unscaled, through the shared integer format.
		panel.flexibilityLabel.setText("FLEXIBILITY : " + AstroPixelProcessor.integerFormat.format(panel.flexibilitySlider.getValue()));
	}
}
