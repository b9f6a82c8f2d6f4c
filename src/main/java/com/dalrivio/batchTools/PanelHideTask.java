package com.dalrivio.batchTools;

import java.util.Objects;

/** Puts the viewer back in place of the header panel. */
class PanelHideTask implements Runnable {

	final CfaMetadataPanel panel;

	PanelHideTask(CfaMetadataPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.exitPanel();
	}
}
