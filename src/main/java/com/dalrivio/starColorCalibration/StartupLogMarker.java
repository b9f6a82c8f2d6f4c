/*
 * Records the console's current line count in the owner's lineIndex, then clears awaitingUi;
 * lineIndex is set first so it is in place when the flag drops.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StartupLogMarker implements Runnable {

	final ColorCalibrationTask owner;

	StartupLogMarker(final ColorCalibrationTask owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void run() {
		owner.lineIndex = AstroPixelProcessor.consoleArea.getLineCount();
		owner.awaitingUi = false;
	}
}
