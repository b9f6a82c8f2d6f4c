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
 * Shows the value of the panel's kappaSlider in its kappaLabel.
 */
class KappaSliderListener implements ChangeListener {

	final CalibrationTaskPanel panel;

	KappaSliderListener(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// The slider holds hundredths, so a slider value of 250 is shown as 2.5 through the shared
		// decimal format.
		panel.kappaLabel.setText("STAR REJECTION KAPPA: " + AstroPixelProcessor.decimalFormat.format(panel.kappaSlider.getValue() / 100D));
	}
}
