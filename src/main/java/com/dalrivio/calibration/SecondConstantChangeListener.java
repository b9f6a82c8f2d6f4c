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
 * Shows the value of the panel's secondConstantSlider in its secondConstantLabel.
 */
class SecondConstantChangeListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	SecondConstantChangeListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The slider holds hundredths, so a value of -35 is shown as -0.35 through the shared
		// decimal format.
		panel.secondConstantLabel.setText("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(panel.secondConstantSlider.getValue() / 100D));
	}
}
