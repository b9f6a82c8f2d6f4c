package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Changing the quick preview box previews the rotate/resize settings again. */
class PreviewToggleListener implements ActionListener {

	final RotateResizeSettings panel;

	PreviewToggleListener(RotateResizeSettings panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.startPreview();
	}
}
