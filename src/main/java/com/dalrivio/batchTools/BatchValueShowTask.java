package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the add/multiply panel in place of the main panel. */
class BatchValueShowTask implements Runnable {

	final BatchValuePanel panel;

	BatchValueShowTask(BatchValuePanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.showPanel();
	}
}
