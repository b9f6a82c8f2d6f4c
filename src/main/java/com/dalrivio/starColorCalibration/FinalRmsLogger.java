/*
 * Appends a block to the shared console area reporting the owner's initialError and rmsError as
 * the initial and final model RMS, framed by blank lines, then resets the calibration panel's
 * scroll position.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationTaskPanel;

import java.util.Objects;

class FinalRmsLogger implements Runnable {

	final ColorCalibrationFitter owner;

	FinalRmsLogger(final ColorCalibrationFitter owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void run() {
		// The two leading spaces on the final line put its colon under the initial line's colon;
		// both values go through the shared number format.
		AstroPixelProcessor.consoleArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(owner.initialError) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(owner.rmsError) + System.lineSeparator() + System.lineSeparator());
		CalibrationTaskPanel.resetScrollPosition();
	}
}
