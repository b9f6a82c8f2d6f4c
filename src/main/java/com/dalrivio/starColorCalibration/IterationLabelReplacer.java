package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationTaskPanel;

import java.util.Objects;

import javax.swing.text.BadLocationException;

class IterationLabelReplacer implements Runnable {

	final ColorCalibrationFitter owner;

	IterationLabelReplacer(final ColorCalibrationFitter owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void run() {
		try {
			// Takes the end offset of the line just before line1Index. If line1Index is out of
			// range, the replacement ends at offset 0.
			owner.lastStep = AstroPixelProcessor.consoleArea.getLineEndOffset(owner.line1Index - 1);
		} catch (BadLocationException ignored) {
			owner.lastStep = 0;
		}
		// replaceRange needs line2Offset to be no greater than lastStep.
		AstroPixelProcessor.consoleArea.replaceRange("iteration: " + owner.iteration, owner.line2Offset, owner.lastStep);
		CalibrationTaskPanel.resetScrollPosition();
	}
}
