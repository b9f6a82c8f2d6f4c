package com.dalrivio.calibration;

import java.util.Objects;

/**
 * Lays the tool panel out again once the image it works on is shown.
 */
class LayoutRefreshTask implements Runnable {

	final CalibrationTaskPanel panel;

	LayoutRefreshTask(CalibrationTaskPanel parent) {
		this.panel = Objects.requireNonNull(parent);
	}

	@Override
	public void run() {
		panel.revalidate();
		panel.repaint();
	}
}
