package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "de-activate computer 2" button of the licence information dialog: de-activates computer 2
 * of the licence.
 */
class CpuImageViewer implements ActionListener {

	final LicenseInfoListener panel;

	CpuImageViewer(LicenseInfoListener panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new DeactivateComputerWorker(panel, 2).execute();
	}

}
