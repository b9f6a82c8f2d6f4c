package com.dalrivio.batchTools;

import java.util.Objects;

/** Puts the default tool panel back in place of the crop panel. */
class RemovePanelTask implements Runnable {

	final AdjustPanel panel;

	RemovePanelTask(AdjustPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.exitCropMode();
	}
}
