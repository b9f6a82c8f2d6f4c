package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Keeps the save options' dpi in step with its combo box. */
class DpiListener implements ActionListener {

	final SaveOptionsPanel panel;

	DpiListener(SaveOptionsPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (panel.dpiBox.getSelectedIndex() >= 0) {
			panel.dpi = (Integer) panel.dpiBox.getItemAt(panel.dpiBox.getSelectedIndex());
		}
	}
}
