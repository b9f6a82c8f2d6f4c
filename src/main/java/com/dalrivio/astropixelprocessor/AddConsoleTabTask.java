/*
 * Appends the shared console panel as a tab, then styles and selects it. Index 2 assumes that
 * exactly two tabs existed before, since addTab appends at the end.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Adds the console tab.
 */
class AddConsoleTabTask implements Runnable {
	
	AddConsoleTabTask(ConsolePanel console) {
		Objects.requireNonNull(console);
	}
	
	@Override
	public void run() {
		AstroPixelProcessor.tabbedPane.addTab("CONSOLE OUTPUT", ConsolePanel.consoleInstance);
		AstroPixelProcessor.tabbedPane.setForegroundAt(2, Color.WHITE);
		AstroPixelProcessor.tabbedPane.setBackgroundAt(2, Color.BLACK);
		AstroPixelProcessor.tabbedPane.setFont(AstroPixelProcessor.consoleFont);
		AstroPixelProcessor.tabbedPane.setSelectedIndex(2);
	}
}
