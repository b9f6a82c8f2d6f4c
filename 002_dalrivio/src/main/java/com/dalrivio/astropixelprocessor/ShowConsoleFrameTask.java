/*
 * Shows the console frame built by setupFrame after setting its state back to normal and laying it
 * out again; console.frame must be non-null when this runs.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.JFrame;

class ShowConsoleFrameTask implements Runnable {

	final boolean bringToFront;
	final ConsolePanel console;

	ShowConsoleFrameTask(final ConsolePanel console, final boolean bringToFront) {
		this.bringToFront = bringToFront;
		this.console = Objects.requireNonNull(console, "console");
	}

	@Override
	public void run() {
		console.frame.setExtendedState(JFrame.NORMAL);
		console.frame.revalidate();
		console.frame.setVisible(true);
		console.frame.repaint();
		if (bringToFront) {
			// The main frame then goes in front of the console.
			AstroPixelProcessor.mainFrame.toFront();
		}
	}

}
