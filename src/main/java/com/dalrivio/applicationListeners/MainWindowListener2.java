package com.dalrivio.applicationListeners;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Listener of the detached frame list window: closing it asks to quit the application like the
 * main window, and it is laid out again when it opens, is restored or changes activation.
 */
public class MainWindowListener2 implements WindowFocusListener, WindowListener, WindowStateListener {

	@Override
	public void windowOpened(WindowEvent e) {
		refresh();
	}

	@Override
	public void windowClosing(WindowEvent e) {
		MainWindowListener.confirmExit();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		refresh();
	}

	@Override
	public void windowActivated(WindowEvent e) {
		refresh();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		refresh();
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
	}

	@Override
	public void windowStateChanged(WindowEvent e) {
	}

	private static void refresh() {
		AstroPixelProcessor.frameListFrame.revalidate();
		AstroPixelProcessor.frameListFrame.repaint();
	}
}
