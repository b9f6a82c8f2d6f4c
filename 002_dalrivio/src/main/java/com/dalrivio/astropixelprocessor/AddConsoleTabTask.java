/*
 * Adds the static console panel as a tab of the shared tabbed pane, colours and selects that tab,
 * and sets the pane's font.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.util.Objects;

class AddConsoleTabTask implements Runnable {

	AddConsoleTabTask(final ConsolePanel console) {
		Objects.requireNonNull(console, "console");
	}

	@Override
	public void run() {
		AstroPixelProcessor.tabbedPane.addTab("CONSOLE OUTPUT", ConsolePanel.instance);
		// Index 2 assumes exactly two tabs come before the console tab.
		AstroPixelProcessor.tabbedPane.setForegroundAt(2, Color.WHITE);
		AstroPixelProcessor.tabbedPane.setBackgroundAt(2, Color.BLACK);
		AstroPixelProcessor.tabbedPane.setFont(AstroPixelProcessor.consoleFont);
		AstroPixelProcessor.tabbedPane.setSelectedIndex(2);

	}

}
