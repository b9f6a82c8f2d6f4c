package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

/**
 * ToolWindowListener manages window-specific events related to the APP frame window.
 * Handles opening, closing confirmation, restore, and activation, ensuring
 * proper interaction and UI integrity.
 * <p>
 * <b>Responsibilities:</b>
 * <ul>
 *     <li>Triggers revalidation and repaint on windowOpened and windowDeiconified</li>
 *     <li>Displays confirmation dialog on windowClosing</li>
 *     <li>Ensures window content updates during activation events</li>
 * </ul>
 */
public class ToolWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {

    private static final Logger logger = Logger.getLogger(ToolWindowListener.class.getName());

    /**
     * Invoked when the APP frame window is opened.
     * <p>
     * Refreshes layout and rendering for consistent display.
     *
     * @param e the window event representing opening
     */
    @Override
    public void windowOpened(WindowEvent e) {
        // This refreshes frameWindow, whichever window raised the event.
        AstroPixelProcessor.frameWindow.revalidate();
        AstroPixelProcessor.frameWindow.repaint();
    }

    /**
     * Invoked when the APP frame window is requested to close.
     * <p>
     * Delegates to the shared {@link MainWindowListener#confirmClose()} dialog for consistent
     * application-wide behavior before exit.
     *
     * @param e the window event triggering close request
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // Closing goes through the shared application-wide confirmation. If it is refused, nothing
        // changes here.
        MainWindowListener.confirmClose();
    }

    /**
     * Invoked after the APP frame window has been closed.
     * <p>
     * Not used in current implementation but overridden for completeness.
     *
     * @param e the window event after closing
     */
    @Override
    public void windowClosed(WindowEvent e) {}

    /**
     * Invoked when the APP frame window is iconified (minimized).
     * <p>
     * Currently no action taken.
     *
     * @param e the window event triggered by minimizing
     */
    @Override
    public void windowIconified(WindowEvent e) {}

    /**
     * Invoked when the APP frame window is restored from a minimized state.
     * <p>
     * Ensures layout and rendering are updated to properly display window content.
     *
     * @param e the window event representing restore from minimized state
     */
    @Override
    public void windowDeiconified(WindowEvent e) {
        // After a restore, frameWindow is laid out and repainted again.
        AstroPixelProcessor.frameWindow.revalidate();
        AstroPixelProcessor.frameWindow.repaint();
    }

    /**
     * Invoked when the APP frame window is brought to the front and focused.
     * <p>
     * Refreshes layout and rendering for consistent display.
     *
     * @param e the window event representing activation
     */
    @Override
    public void windowActivated(WindowEvent e) {
        // Activation and deactivation both refresh frameWindow.
        AstroPixelProcessor.frameWindow.revalidate();
        AstroPixelProcessor.frameWindow.repaint();
    }

    /**
     * Invoked when the APP frame window is deactivated (loses focus).
     * <p>
     * Refreshes layout and rendering to maintain visual consistency.
     *
     * @param e the window event representing deactivation
     */
    @Override
    public void windowDeactivated(WindowEvent e) {
        AstroPixelProcessor.frameWindow.revalidate();
        AstroPixelProcessor.frameWindow.repaint();
    }

    /**
     * Invoked when the APP frame window gains focus.
     * <p>
     * Currently not used but required by {@link WindowFocusListener}.
     *
     * @param e the window event representing gaining focus
     */
    @Override
    public void windowGainedFocus(WindowEvent e) {}

    /**
     * Invoked when the APP frame window loses focus.
     * <p>
     * Currently not used but required by {@link WindowFocusListener}.
     *
     * @param e the window event representing losing focus
     */
    @Override
    public void windowLostFocus(WindowEvent e) {}

    /**
     * Invoked when the window state changes (e.g., maximized, restored).
     * <p>
     * Currently not used but required by {@link WindowStateListener}.
     *
     * @param e the window event representing state change
     */
    @Override
    public void windowStateChanged(WindowEvent e) {}
}
