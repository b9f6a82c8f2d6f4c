package com.dalrivio.integration;

import com.dalrivio.myProgressMonitor.ProgressDialog;

/**
 * Passes the console commands and status texts of a running integration to the open progress
 * dialog ({@link IntegrationPanel#progressMonitor}), when there is one.
 */
public class ConsoleEvents {

	public static final ConsoleEvents relay = new ConsoleEvents();

	public void fire(String action, int blockFrom, int blockTo, String value, String value1, int value2, int value3) {
		ProgressDialog monitor = IntegrationPanel.progressMonitor;
		if (monitor != null) {
			monitor.updateConsole(action, blockFrom, blockTo, value, value1, value2, value3);
		}
	}

	public void setStatus(String text) {
		ProgressDialog monitor = IntegrationPanel.progressMonitor;
		if (monitor != null) {
			monitor.setStatus(text);
		}
	}
}
