package com.dalrivio.batchTools;

import java.util.Objects;

/** Puts the main panel back in place of the add/multiply panel. */
class BatchValueHideTask implements Runnable {

	final BatchValuePanel panel;

	BatchValueHideTask(BatchValuePanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.hidePanel();
	}
}
