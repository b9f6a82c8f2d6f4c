package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the crop panel in place of the default tool panel. */
class ShowPanelTask implements Runnable {

	final AdjustPanel panel;

	ShowPanelTask(AdjustPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.enterCropMode();
	}
}
