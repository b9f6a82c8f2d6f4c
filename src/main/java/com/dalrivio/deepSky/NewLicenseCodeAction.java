package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "enter new license code" button of the licence information dialog.
 */
class NewLicenseCodeAction implements ActionListener {

	final LicenseInfoListener panel;

	NewLicenseCodeAction(LicenseInfoListener panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new NewLicenseWorker(panel).execute();
	}

}
