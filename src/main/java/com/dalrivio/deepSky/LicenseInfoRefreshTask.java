package com.dalrivio.deepSky;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * Queued by LicenseInfoListener before its modal dialog shows: once the dialog is open, the panel
 * is laid out and shown from its top.
 */
class LicenseInfoRefreshTask implements Runnable {

	final LicenseInfoListener listener;
	final JPanel mainPanel;

	LicenseInfoRefreshTask(LicenseInfoListener listener, JPanel mainPanel) {
		this.listener = listener;
		this.mainPanel = mainPanel;
	}

	@Override
	public void run() {
		mainPanel.revalidate();
		mainPanel.repaint();
		if (listener.scrollPane != null) {
			listener.scrollPane.getViewport().setViewPosition(new Point(0, 0));
		}
	}

}
