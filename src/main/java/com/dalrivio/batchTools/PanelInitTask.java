package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the rotate/resize settings in place of the default tool panel. */
class PanelInitTask implements Runnable {

	final RotateResizeSettings panel;

	PanelInitTask(RotateResizeSettings panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.openPreviewPane();
	}
}
