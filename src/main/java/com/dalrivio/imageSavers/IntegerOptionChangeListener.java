/*
 * Keeps panel.selectedSample equal to the sample combo box's current item, copying it on every
 * action event the combo fires; no other panel state changes.
 */
package com.dalrivio.imageSavers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class IntegerOptionChangeListener implements ActionListener {
	final FrameSaveProcessor panel;
	
	IntegerOptionChangeListener(FrameSaveProcessor panel) {
		this.panel = Objects.requireNonNull(panel);
	}
	public void actionPerformed(ActionEvent e) {
		this.panel.selectedSample = this.panel.sampleComboBox.getItemAt(this.panel.sampleComboBox.getSelectedIndex());
	}
}
