package com.dalrivio.batchTools;

import java.util.Objects;

/** Shows the save options in place of the default tool panel. */
class ShowInMainViewTask implements Runnable {

	final SaveOptionsPanel panel;

	ShowInMainViewTask(SaveOptionsPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void run() {
		panel.showInMainView();
	}
}
