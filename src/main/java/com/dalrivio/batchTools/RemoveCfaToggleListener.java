package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Ticking removing the CFA unticks the other CFA choice of the header panel. */
class RemoveCfaToggleListener implements ActionListener {

	final CfaMetadataPanel panel;

	RemoveCfaToggleListener(CfaMetadataPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (panel.removeCfaCheckBox.isSelected()) {
			panel.addCfaCheckBox.setSelected(false);
		}
	}
}
