package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "de-activate computer 1" button of the licence information dialog: de-activates computer 1
 * of the licence.
 */
class ViewerComponentListener implements ActionListener {

	final LicenseInfoListener panel;

	ViewerComponentListener(LicenseInfoListener panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new DeactivateComputerWorker(panel, 1).execute();
	}

}
