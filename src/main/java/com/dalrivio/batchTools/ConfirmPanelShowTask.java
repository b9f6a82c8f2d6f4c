package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the file confirmation dialog on the event thread. */
class ConfirmPanelShowTask implements Runnable {

	private final FileConfirmPanel panel;

	ConfirmPanelShowTask(FileConfirmPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.showFrame();
	}
}
