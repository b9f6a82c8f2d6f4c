package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Ticking adding a CFA unticks the other CFA choice of the header panel. */
class AddCfaToggleListener implements ActionListener {

	final CfaMetadataPanel panel;

	AddCfaToggleListener(CfaMetadataPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (panel.addCfaCheckBox.isSelected()) {
			panel.removeCfaCheckBox.setSelected(false);
		}
	}
}
