package com.dalrivio.applicationListeners;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * Frame specific listener that refreshes the given frame on open, restore, activation and
 * deactivation, and asks for confirmation before the application is closed.
 */
public class FrameWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {

    /**
     * The root frame of the frame window.
     */
    private JFrame frame;

    private static final Logger logger = Logger.getLogger(FrameWindowListener.class.getName());

    /**
     * Creates a FrameWindowListener with the frame for the callback method of events.
     */
    public FrameWindowListener(JFrame frame) {
        // The frame is refreshed on open, restore, activation and deactivation, so it must not be
        // null.
        this.frame = frame;
    }

    /**
     * Invoked after the Window has been opened.
     * <p>
     * Repaints and revalidates the {@code frame} window to ensure the user interface is displayed.
     *
     * @param event the window event representing opening
     */
    @Override
    public void windowOpened(WindowEvent event) {
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Closing this frame asks to close the whole application, through the same shared dialog.
     */
    @Override
    public void windowClosing(WindowEvent event) {
        MainWindowListener.confirmExit();
    }

    @Override
    public void windowClosed(WindowEvent event) {

    }

    /**
     * Minimizing is not propagated from here. Only the main window's listener iconifies the other
     * windows.
     */
    @Override
    public void windowIconified(WindowEvent event) {
    }

    /**
     * Invoked when a Window has been restored from its minimized state.
     * <p>
     * Repaints and revalidates the {@code frame} window to ensure the user interface has the real position and size.
     *
     * @param event the window event representing restore from minimized state
     */
    @Override
    public void windowDeiconified(WindowEvent event) {
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Invoked when the Window is set to be the active Window.
     * <p>
     * Repaints and revalidates the {@code frame} window to ensure the user interface is displayed.
     *
     * @param event the window event representing activation
     */
    @Override
    public void windowActivated(WindowEvent event) {
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Invoked when a Window is no longer the active Window.
     * <p>
     * Repaints and revalidates the {@code frame} window to ensure the user interface is final displayed.
     *
     * @param event the window event representing deactivation
     */
    @Override
    public void windowDeactivated(WindowEvent event) {
        frame.revalidate();
        frame.repaint();
    }

    @Override
    public void windowGainedFocus(WindowEvent event) {

    }

    @Override
    public void windowLostFocus(WindowEvent event) {

    }

    @Override
    public void windowStateChanged(WindowEvent event) {
    }
}
