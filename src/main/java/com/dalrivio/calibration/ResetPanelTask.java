package com.dalrivio.calibration;

import java.util.Objects;

/**
 * Takes the disposed tool panel out of the tool pane and puts the default tool panel back.
 */
class ResetPanelTask implements Runnable {

	final CalibrationTaskPanel panel;

	ResetPanelTask(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void run() {
		panel.detachFromView();
	}
}
