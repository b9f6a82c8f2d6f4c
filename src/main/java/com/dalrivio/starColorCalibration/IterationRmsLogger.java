/*
 * Appends one line to the shared console reporting the owner's currentResidual, labelled with the
 * iteration number when pointCount is at least 1, then resets the calibration panel's scroll
 * position.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationTaskPanel;

import java.util.Objects;

class IterationRmsLogger implements Runnable {

	final ColorCalibrationTask owner;

	IterationRmsLogger(final ColorCalibrationTask owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void run() {
		// A pointCount of 0 or below prints a bare RMS line; a pointCount of 3 prints "iteration 3
		// RMS: " followed by the value.
		if (owner.pointCount >= 1) {
			AstroPixelProcessor.consoleArea.append("iteration " + owner.pointCount + " RMS: " + AstroPixelProcessor.numberFormat.format(owner.currentResidual) + System.lineSeparator());
		} else {
			AstroPixelProcessor.consoleArea.append("RMS: " + AstroPixelProcessor.numberFormat.format(owner.currentResidual) + System.lineSeparator());
		}
		CalibrationTaskPanel.resetScrollPosition();
	}
}
