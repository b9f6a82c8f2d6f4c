package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Keeps the save options' bitDepth in step with its combo box. */
class BitDepthListener implements ActionListener {

	final SaveOptionsPanel panel;

	BitDepthListener(SaveOptionsPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (panel.bitDepthBox.getSelectedIndex() >= 0) {
			panel.bitDepth = (String) panel.bitDepthBox.getItemAt(panel.bitDepthBox.getSelectedIndex());
		}
	}
}
