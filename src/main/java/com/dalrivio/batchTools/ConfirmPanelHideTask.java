package com.dalrivio.batchTools;

import java.util.Objects;

/** Closes the file confirmation dialog on the event thread once the user has answered. */
class ConfirmPanelHideTask implements Runnable {

	private final FileConfirmPanel panel;

	ConfirmPanelHideTask(FileConfirmPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		if (panel.dialogFrame != null) {
			panel.dialogFrame.setVisible(false);
			panel.dialogFrame.dispose();
			panel.dialogFrame = null;
		}
	}
}
