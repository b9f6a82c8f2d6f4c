package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationTaskPanel;

import java.util.Objects;

class CalculationStarter implements Runnable {

	final ColorCalibrationFitter owner;

	CalculationStarter(final ColorCalibrationFitter owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void run() {
		AstroPixelProcessor.consoleArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
		// The count is taken after the header and its blank line are appended. Waiting is cleared
		// only once line1Index is set.
		owner.line1Index = AstroPixelProcessor.consoleArea.getLineCount();
		owner.waiting = false;
		CalibrationTaskPanel.resetScrollPosition();
	}
}
