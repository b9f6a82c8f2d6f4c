package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

/**
 * Tertiary Window Listener
 */
public class TertiaryWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {
	private static final Logger logger = Logger.getLogger(TertiaryWindowListener.class.getName());

	
	/**
	 * Application listeners for tertiary Application Window.
	 */
	public TertiaryWindowListener() {
	}

	/**
	 * Action Listener - Tertiary Window, revalidate and repaint on open.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		// The tertiary frame is laid out again and redrawn when it first opens.
		AstroPixelProcessor.openGlViewerFrame.revalidate();
		AstroPixelProcessor.openGlViewerFrame.repaint();
	}

	/**
	 * Action Listener - Tertiary Window closing and confirm option.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing this window does not close it alone: it shows the application-wide quit dialog,
		// and Yes saves the settings and exits.
		MainWindowListener.confirmExit();
	}

	/**
	 * Action Listener - Tertiary Window close.
	 */
	@Override
	public void windowClosed(WindowEvent e) {

	}

	/**
	 * Action Listener - Tertiary Window minimise.
	 */
	@Override
	public void windowIconified(WindowEvent e) {

	}

	/**
	 * Action Listener - Tertiary Window de-minimise.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		// Restoring the window from minimised forces a fresh layout and repaint, and so do
		// activating and deactivating it.
		AstroPixelProcessor.openGlViewerFrame.revalidate();
		AstroPixelProcessor.openGlViewerFrame.repaint();
	}

	/**
	 * Action Listener - Tertiary Window activate.
	 */
	@Override
	public void windowActivated(WindowEvent e) {
		AstroPixelProcessor.openGlViewerFrame.revalidate();
		AstroPixelProcessor.openGlViewerFrame.repaint();
	}

	/**
	 * Action Listener - Tertiary Window de-activate.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		AstroPixelProcessor.openGlViewerFrame.revalidate();
		AstroPixelProcessor.openGlViewerFrame.repaint();
	}

	/**
	 * Action Listener - Tertiary Window gain focus.
	 */
	@Override
	public void windowGainedFocus(WindowEvent e) {

	}

	/**
	 * Action Listener - Tertiary Window lost focus.
	 */
	@Override
	public void windowLostFocus(WindowEvent e) {

	}

	/**
	 * Action Listener - Tertiary Window state change.
	 */
	@Override
	public void windowStateChanged(WindowEvent e) {

	}

}
