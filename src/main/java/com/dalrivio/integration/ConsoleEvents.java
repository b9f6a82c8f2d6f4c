package com.dalrivio.integration;

/**
 * Passes the console commands and status texts of a running integration to the open progress
 * dialog, {@link IntegrationPanel#progressMonitor}.
 */
public class ConsoleEvents {

	public static final ConsoleEvents relay = new ConsoleEvents();

	public void fire(String action, int blockFrom, int blockTo, String value, String value1, int value2, int value3) {
		IntegrationPanel.progressMonitor.updateConsole(action, blockFrom, blockTo, value, value1, value2, value3);
	}

	public void setStatus(String text) {
		IntegrationPanel.progressMonitor.setStatus(text);
	}
}
