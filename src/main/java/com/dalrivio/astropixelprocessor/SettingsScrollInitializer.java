package com.dalrivio.astropixelprocessor;

import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Queued by LicenseSettingsDialog before its modal dialog shows: once the settings panel sits in
 * the scroll pane, the view is put at the panel's top left corner.
 */
class SettingsScrollInitializer implements Runnable {

	final LicenseSettingsDialog dialog;
	final JPanel contentPanel;
	final JScrollPane scrollPane;

	SettingsScrollInitializer(LicenseSettingsDialog dialog, JPanel contentPanel, JScrollPane scrollPane) {
		this.dialog = dialog;
		this.contentPanel = contentPanel;
		this.scrollPane = scrollPane;
	}

	@Override
	public void run() {
		contentPanel.revalidate();
		scrollPane.getViewport().setViewPosition(new Point(0, 0));
	}

}
