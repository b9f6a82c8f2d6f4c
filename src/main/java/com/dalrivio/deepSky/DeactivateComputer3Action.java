package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "de-activate computer 3" button of the licence information dialog: de-activates computer 3
 * of the licence.
 */
class DeactivateComputer3Action implements ActionListener {

	final LicenseInfoListener panel;

	DeactivateComputer3Action(LicenseInfoListener panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new DeactivateComputerWorker(panel, 3).execute();
	}

}
