package com.dalrivio.calibration;

import java.util.Objects;

/**
 * Shows the newly built tool panel in the tool pane, in place of the default tool panel.
 */
class PanelSetupTask implements Runnable {

	final CalibrationTaskPanel panel;

	PanelSetupTask(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void run() {
		panel.attachToView();
	}
}
