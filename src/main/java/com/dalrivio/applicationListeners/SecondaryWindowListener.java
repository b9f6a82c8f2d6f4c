package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

/**
 * Secondary Window Listener
 */
public class SecondaryWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {
	private static final Logger logger = Logger.getLogger(SecondaryWindowListener.class.getName());


	/**
	 * Application listeners for secondary Application Window.
	 */
	public SecondaryWindowListener() {
	}

	/**
	 * Action Listener - Secondary Window, revalidate and repaint on open.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		// The secondary frame is laid out again and redrawn when it first opens.
		AstroPixelProcessor.cpuViewerFrame.revalidate();
		AstroPixelProcessor.cpuViewerFrame.repaint();
	}

	/**
	 * Action Listener - Secondary Window closing and confirm option.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing this window shows the same quit dialog as the main window, so a Yes saves the
		// settings and ends the whole application.
		MainWindowListener.confirmExit();
	}

	/**
	 * Action Listener - Secondary Window close.
	 */
	@Override
	public void windowClosed(WindowEvent e) {

	}

	/**
	 * Action Listener - Secondary Window minimise.
	 */
	@Override
	public void windowIconified(WindowEvent e) {

	}

	/**
	 * Action Listener - Secondary Window de-minimise.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		// Restoring the window from minimised forces a fresh layout and repaint, and so do
		// activating and deactivating it.
		AstroPixelProcessor.cpuViewerFrame.revalidate();
		AstroPixelProcessor.cpuViewerFrame.repaint();
	}

	/**
	 * Action Listener - Secondary Window activate.
	 */
	@Override
	public void windowActivated(WindowEvent e) {
		AstroPixelProcessor.cpuViewerFrame.revalidate();
		AstroPixelProcessor.cpuViewerFrame.repaint();
	}

	/**
	 * Action Listener - Secondary Window de-activate.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		AstroPixelProcessor.cpuViewerFrame.revalidate();
		AstroPixelProcessor.cpuViewerFrame.repaint();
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

}
