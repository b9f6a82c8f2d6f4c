package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.tools.TextAreaFactory;

/**
 * Main Window Listener
 */
public class MainWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {
	private static final Logger logger = Logger.getLogger(MainWindowListener.class.getName());

	/**
	 * Application listeners for Main Application Window.
	 */
	public MainWindowListener() {
	}

	/**
	 * Action Listener - Main GUI Window, revalidate and repaint on open.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		// A freshly shown main frame is laid out again and redrawn, so the components added before
		// it opened are painted at their final sizes.
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint();
	}

	/**
	 * Method - Confirm Close Window.
	 */
	public static void confirmExit() {
		// Confirm, save settings and exit
		JTextArea textArea = TextAreaFactory.createTextArea(
				System.lineSeparator() + System.lineSeparator() + "Do you really want to close Astro Pixel Processor?"
						+ System.lineSeparator() + System.lineSeparator()
						+ "We will save all settings and window positions for a next APP session."
						+ System.lineSeparator() + System.lineSeparator());
		// The dialog is parented to AstroPixelProcessor.mainFrame, and the text area carries
		// the message so the blank lines around it are kept.
		int option = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea,
				"Closing Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				AstroPixelProcessor.dialogIcon);
		// OK_OPTION has the same value as YES_OPTION, so this matches Yes; No or closing the
		// dialog returns without saving or exiting.
		if (option == JOptionPane.OK_OPTION) {
			AstroPixelProcessor.saveSettings();
			// Settings must be saved first, since System.exit ends the JVM and nothing after this
			// call runs.
			System.exit(0);

		}
	}

	/**
	 * Action Listener - Main GUI Window closing and confirm option.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the main window never closes it alone: it asks to quit the whole application.
		confirmExit();
	}

	/**
	 * Action Listener - Main GUI Window close.
	 */
	@Override
	public void windowClosed(WindowEvent e) {

	}

	/**
	 * Action Listener - Main GUI Window minimise.
	 */
	@Override
	public void windowIconified(WindowEvent e) {
		// When Main Application Window minimise, all windows minimise.
		if (AstroPixelProcessor.frameListFrame != null) {
			// Each window is null-checked and only changed when not already minimised, so windows
			// that are absent or already minimised are left alone.
			if (AstroPixelProcessor.frameListFrame.getExtendedState() != JFrame.ICONIFIED) {
				AstroPixelProcessor.frameListFrame.setState(JFrame.ICONIFIED);
			}
		}
		if (AstroPixelProcessor.cpuViewerFrame != null) {
			if (AstroPixelProcessor.cpuViewerFrame.getExtendedState() != JFrame.ICONIFIED) {
				AstroPixelProcessor.cpuViewerFrame.setState(JFrame.ICONIFIED);
			}
		}
		if (AstroPixelProcessor.openGlViewerFrame != null) {
			if (AstroPixelProcessor.openGlViewerFrame.getExtendedState() != JFrame.ICONIFIED) {
				AstroPixelProcessor.openGlViewerFrame.setState(JFrame.ICONIFIED);
			}
		}
		// The provider's frame is optional, and no frame means nothing to minimise.
		if (AstroPixelProcessor.consolePanel.getFrame() != null) {
			if (AstroPixelProcessor.consolePanel.getFrame().getExtendedState() != JFrame.ICONIFIED) {
				AstroPixelProcessor.consolePanel.getFrame().setState(JFrame.ICONIFIED);
			}
		}
	}

	/**
	 * Action Listener - Main GUI Window de-minimise.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		// When Main Application Window de-minimise, all windows de-minimise.
		if (AstroPixelProcessor.frameListFrame != null) {
			// Every window whose state includes ICONIFIED is restored; a maximized bit is kept.
			if ((AstroPixelProcessor.frameListFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
				AstroPixelProcessor.frameListFrame.setState(JFrame.NORMAL);
			}
		}
		if (AstroPixelProcessor.cpuViewerFrame != null) {
			if ((AstroPixelProcessor.cpuViewerFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
				AstroPixelProcessor.cpuViewerFrame.setState(JFrame.NORMAL);
			}
		}
		if (AstroPixelProcessor.openGlViewerFrame != null) {
			if ((AstroPixelProcessor.openGlViewerFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
				AstroPixelProcessor.openGlViewerFrame.setState(JFrame.NORMAL);
			}
		}
		if (AstroPixelProcessor.consolePanel.getFrame() != null) {
			if ((AstroPixelProcessor.consolePanel.getFrame().getExtendedState() & JFrame.ICONIFIED) != 0) {
				AstroPixelProcessor.consolePanel.getFrame().setState(JFrame.NORMAL);
			}
		}
		// After the other windows come back, the main frame is laid out again so its contents are
		// redrawn.
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint();
	}

	/**
	 * Action Listener - Main GUI Window activate.
	 */
	@Override
	public void windowActivated(WindowEvent e) {
		// Activation and deactivation both force a relayout and repaint of the main frame.
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint();
	}

	/**
	 * Action Listener - Main GUI Window de-activate.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint();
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
