package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Tells in the console that the tool was cancelled.
 */
class CancelNoticeTask implements Runnable {

	CancelNoticeTask(CalibrationTaskPanel parent) {
		Objects.requireNonNull(parent);
	}

	@Override
	public void run() {
		AstroPixelProcessor.consoleArea.append("cancelled..." + System.lineSeparator());
		CalibrationTaskPanel.resetScrollPosition();
	}
}
