/*
 * Relabels the panel's blue-red slider on every change, reading the slider's integer as
 * hundredths.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the value of the panel's blueRedSlider in its blueRedLabel.
 */
class BlueRedChangeListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	BlueRedChangeListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// Dividing by 100D keeps the fraction, so a slider value of -25 is formatted as -0.25.
		panel.blueRedLabel.setText("BLUE - RED: " + AstroPixelProcessor.decimalFormat.format(panel.blueRedSlider.getValue() / 100D));
	}
}
