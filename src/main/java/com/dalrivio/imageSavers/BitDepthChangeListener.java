/*
 * Keeps panel.selectedBitDepth in step with the bit-depth combo box by copying the combo's
 * currently selected item into that field each time the combo fires an action event.
 */
package com.dalrivio.imageSavers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class BitDepthChangeListener implements ActionListener {
	final FrameSaveProcessor panel;
	
	BitDepthChangeListener(FrameSaveProcessor panel) {
		this.panel = Objects.requireNonNull(panel);
	}
	public void actionPerformed(ActionEvent e) {
		this.panel.selectedBitDepth = this.panel.bitDepthComboBox.getItemAt(this.panel.bitDepthComboBox.getSelectedIndex());
	}
}
