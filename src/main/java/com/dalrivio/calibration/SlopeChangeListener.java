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
 * Shows the value of the panel's slopeSlider in its slopeLabel.
 */
class SlopeChangeListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	SlopeChangeListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The slider holds hundredths, so a value of 75 is shown as 0.75 through the shared
		// decimal format.
		panel.slopeLabel.setText("SLOPE: " + AstroPixelProcessor.decimalFormat.format(panel.slopeSlider.getValue() / 100D));
	}
}
