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
 * Shows the value of the panel's secondSlopeSlider in its secondSlopeLabel.
 */
class SecondSlopeChangeListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	SecondSlopeChangeListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The slider holds hundredths, so a value of 120 is shown as 1.2 through the shared
		// decimal format.
		panel.secondSlopeLabel.setText("SLOPE: " + AstroPixelProcessor.decimalFormat.format(panel.secondSlopeSlider.getValue() / 100D));
	}
}
