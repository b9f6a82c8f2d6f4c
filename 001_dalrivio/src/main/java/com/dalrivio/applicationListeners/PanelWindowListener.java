package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

/**
 * PanelWindowListener manages window-specific events related to the APP tool window.
 * Handles opening, closing confirmation, restore, and focus management, ensuring
 * proper interaction and UI integrity.
 * <p>
 * <b>Responsibilities:</b>
 * <ul>
 *     <li>Triggers revalidation and repaint on windowOpened and windowDeiconified</li>
 *     <li>Displays confirmation dialog on windowClosing</li>
 *     <li>Ensures window content updates during activation events</li>
 * </ul>
 */
public class PanelWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {

    private static final Logger logger = Logger.getLogger(PanelWindowListener.class.getName());

    /**
     * Invoked after the APP tool window is opened.
     * <p>
     * Ensures layout and rendering are updated to properly display window content.
     *
     * @param windowEvent the window event representing opening
     */
    @Override
    public void windowOpened(WindowEvent windowEvent) {
        // This refreshes toolWindow, whichever window raised the event.
        AstroPixelProcessor.toolWindow.revalidate();
        AstroPixelProcessor.toolWindow.repaint();
    }

    /**
     * Invoked when the APP tool window is requested to close.
     * <p>
     * Delegates to the shared {@link MainWindowListener#confirmClose()} dialog for consistent
     * application-wide behavior before exit.
     *
     * @param windowEvent the window event triggered by the close request
     */
    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // Closing goes through the shared confirmation. A refusal returns without side effects,
        // and any hide or dispose depends on the window's default close operation.
        MainWindowListener.confirmClose();
    }

    /**
     * Invoked after the APP tool window has been closed.
     * <p>
     * Not used in current implementation but overridden for completeness.
     *
     * @param windowEvent the window event after closing
     */
    @Override
    public void windowClosed(WindowEvent windowEvent) {}

    /**
     * Invoked when the APP tool window is minimized.
     * <p>
     * Currently no action taken.
     *
     * @param windowEvent the window event triggered by minimizing
     */
    @Override
    public void windowIconified(WindowEvent windowEvent) {}

    /**
     * Invoked when the APP tool window is restored from a minimized state.
     * <p>
     * Ensures layout and rendering are updated to properly display window content.
     *
     * @param windowEvent the window event representing restore from minimized state
     */
    @Override
    public void windowDeiconified(WindowEvent windowEvent) {
        // After a restore, toolWindow is laid out and repainted again.
        AstroPixelProcessor.toolWindow.revalidate();
        AstroPixelProcessor.toolWindow.repaint();
    }

    /**
     * Invoked when the APP tool window is brought to the front and focused.
     * <p>
     * Refreshes layout and rendering for consistent display.
     *
     * @param windowEvent the window event representing activation
     */
    @Override
    public void windowActivated(WindowEvent windowEvent) {
        // Activation and deactivation both refresh toolWindow.
        AstroPixelProcessor.toolWindow.revalidate();
        AstroPixelProcessor.toolWindow.repaint();
    }

    /**
     * Invoked when the APP tool window is deactivated (loses focus).
     * <p>
     * Refreshes layout and rendering to maintain visual consistency.
     *
     * @param windowEvent the window event representing deactivation
     */
    @Override
    public void windowDeactivated(WindowEvent windowEvent) {
        AstroPixelProcessor.toolWindow.revalidate();
        AstroPixelProcessor.toolWindow.repaint();
    }

    /**
     * Invoked when the APP tool window gains focus.
     * <p>
     * Currently not used but required by {@link WindowFocusListener}.
     *
     * @param windowEvent the window event representing gaining focus
     */
    @Override
    public void windowGainedFocus(WindowEvent windowEvent) {}

    /**
     * Invoked when the APP tool window loses focus.
     * <p>
     * Currently not used but required by {@link WindowFocusListener}.
     *
     * @param windowEvent the window event representing losing focus
     */
    @Override
    public void windowLostFocus(WindowEvent windowEvent) {}

    /**
     * Invoked when the window state changes (e.g., maximized, restored).
     * <p>
     * Currently not used but required by {@link WindowStateListener}.
     *
     * @param windowEvent the window event representing state change
     */
    @Override
    public void windowStateChanged(WindowEvent windowEvent) {}
}
