package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the header panel in place of the viewer. */
class PanelShowTask implements Runnable {

	final CfaMetadataPanel panel;

	PanelShowTask(CfaMetadataPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.enterPanel();
	}
}
