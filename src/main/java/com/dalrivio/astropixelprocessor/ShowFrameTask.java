package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.JFrame;

/**
 * Displays the console Frame.
 */
class ShowFrameTask implements Runnable {

	final boolean bringToFront;
	final ConsolePanel console;
	
	ShowFrameTask(ConsolePanel console, boolean bringToFront) {
		this.bringToFront = bringToFront;
		this.console = Objects.requireNonNull(console);
	}

	@Override
	public void run() {
		// Restores the frame from the minimized or maximized state before it is shown.
		console.frame.setExtendedState(JFrame.NORMAL);
		console.frame.revalidate();
		console.frame.setVisible(true);
		console.frame.repaint();
		if (bringToFront) { // bring the main application window back in front of the console
			// Receives the alwaysOnTop argument given to the console.
			AstroPixelProcessor.mainFrame.toFront();
		}
	}
}
