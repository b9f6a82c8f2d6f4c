/*
 * Mirrors the compression combo box into panel.selectedCompression, copying the selected item each
 * time the combo fires an action event; no other panel state is touched.
 */
package com.dalrivio.imageSavers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class SecondaryOptionChangeListener implements ActionListener {
	final FrameSaveProcessor panel;
	
	SecondaryOptionChangeListener(FrameSaveProcessor panel) {
		this.panel = Objects.requireNonNull(panel);
	}
	public void actionPerformed(ActionEvent e) {
		this.panel.selectedCompression = this.panel.compressionComboBox.getItemAt(this.panel.compressionComboBox.getSelectedIndex());
	}
}
