/*
 * Writes the panel's constant slider value into its constant label each time the slider changes.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the value of the panel's constantSlider in its constantLabel.
 */
class StarColorSliderListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	StarColorSliderListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The slider's integer value is divided by 100 before formatting, so a value of 150 is
		// shown as 1.5.
		panel.constantLabel.setText("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(panel.constantSlider.getValue() / 100D));
	}
}
