package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.TextAreaFactory;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Listener for the main application window events.
 * <p>
 * <h3>Responsibilities</h3>
 * <ul>
 *     <li>Intercepts minimize, restore, close window events</li>
 *     <li>Propagates minimize/restore actions to all child windows</li>
 *     <li>Confirms application shutdown and persists state on exit</li>
 * </ul>
 * <p>
 * Ensures clean and synchronized window state management across all APP frames.
 */
public class MainWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {

    private static final Logger logger = Logger.getLogger(MainWindowListener.class.getName());

    /**
     * Invoked after the main window has been opened.
     * <p>
     * Ensures that the layout and rendering are refreshed after startup.
     *
     * @param windowEvent the window event triggered by opening the main window
     */
    @Override
    public void windowOpened(WindowEvent windowEvent) {
        // Revalidate comes before repaint so the layout is recomputed first and the repaint draws
        // the new bounds.
        AstroPixelProcessor.mainComponent.revalidate();
        AstroPixelProcessor.mainComponent.repaint();
    }

    /**
     * Displays a confirmation dialog before exiting the application.
     * <p>
     * If the user confirms, the application state is saved and exit is triggered.
     * <p>
     * Used by multiple listeners to centralize shutdown behavior.
     */
    public static void confirmClose() {
        // Two line separators before and after the text leave blank lines around the question
        // inside the dialog.
        JTextArea textArea = TextAreaFactory.createTextArea(System.lineSeparator() + System.lineSeparator() +
                "Do you really want to close Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator() +
                "We will save all settings and window positions for a next APP session." + System.lineSeparator() +
                System.lineSeparator());

        // The dialog is modal and blocks until answered. It is centred on parentFrame. Closing it
        // from its title bar returns CLOSED_OPTION, which, like NO, leaves the application
        // running.
        int selection = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea,
                "Closing Astro Pixel Processor ...",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

        Object answer = null;

        // Only YES shuts down. Every other answer returns with no side effect, so all three close
        // listeners that call this do nothing further on a refusal.
        if (selection == JOptionPane.YES_OPTION) {
            // Settings must be saved before System.exit, because exit does not return and nothing
            // after it runs.
            AstroPixelProcessor.saveSettings();
            System.exit(0);
        }
    }

    /**
     * Invoked when the user attempts to close the main application window.
     * <p>
     * Delegates to {@link #confirmClose()} to handle confirmation and shutdown logic.
     *
     * @param windowEvent the event triggered when closing the main window
     */
    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // The main window never shuts down on its own here. Shutdown happens only through
        // System.exit inside confirmClose.
        confirmClose();
    }

    /**
     * Called after the main window is closed.
     * <p>
     * Currently not used, but required by {@link WindowListener}.
     *
     * @param windowEvent the event triggered after window closing
     */
    @Override
    public void windowClosed(WindowEvent windowEvent) {}

    /**
     * Called when the main window is iconified (minimized).
     * <p>
     * Minimizes all associated child frames like panel window, tool window, and frame manager.
     *
     * @param windowEvent the event triggered when the main window is minimized
     */
    @Override
    public void windowIconified(WindowEvent windowEvent) {
        // Each child is null-checked so minimizing works before that window exists, and it is
        // skipped if already iconified. setState(ICONIFIED) only sets the iconic bit, so a
        // maximized child keeps its maximized bit. Only the frame of frameManager is null-checked;
        // frameManager itself must already be set.
        if (AstroPixelProcessor.panelWindow != null && AstroPixelProcessor.panelWindow.getExtendedState() != JFrame.ICONIFIED) {
            AstroPixelProcessor.panelWindow.setState(JFrame.ICONIFIED);
        }
        if (AstroPixelProcessor.toolWindow != null && AstroPixelProcessor.toolWindow.getExtendedState() != JFrame.ICONIFIED) {
            AstroPixelProcessor.toolWindow.setState(JFrame.ICONIFIED);
        }
        if (AstroPixelProcessor.frameWindow != null && AstroPixelProcessor.frameWindow.getExtendedState() != JFrame.ICONIFIED) {
            AstroPixelProcessor.frameWindow.setState(JFrame.ICONIFIED);
        }
        if (AstroPixelProcessor.frameManager.getFrame() != null && AstroPixelProcessor.frameManager.getFrame().getExtendedState() != JFrame.ICONIFIED) {
            AstroPixelProcessor.frameManager.getFrame().setState(JFrame.ICONIFIED);
        }
    }

    /**
     * Called when the main window is restored from minimized state (deiconified).
     * <p>
     * Restores all child frames to their normal state and revalidates the main layout.
     *
     * @param windowEvent the event triggered when the main window is restored
     */
    @Override
    public void windowDeiconified(WindowEvent windowEvent) {
        // The bit test matches any state that includes ICONIFIED, so a child whose extended state
        // combines ICONIFIED with a maximized bit is restored too and keeps its maximized bit.
        if (AstroPixelProcessor.panelWindow != null && (AstroPixelProcessor.panelWindow.getExtendedState() & JFrame.ICONIFIED) != 0) {
            AstroPixelProcessor.panelWindow.setState(JFrame.NORMAL);
        }
        if (AstroPixelProcessor.toolWindow != null && (AstroPixelProcessor.toolWindow.getExtendedState() & JFrame.ICONIFIED) != 0) {
            AstroPixelProcessor.toolWindow.setState(JFrame.NORMAL);
        }
        if (AstroPixelProcessor.frameWindow != null && (AstroPixelProcessor.frameWindow.getExtendedState() & JFrame.ICONIFIED) != 0) {
            AstroPixelProcessor.frameWindow.setState(JFrame.NORMAL);
        }
        if (AstroPixelProcessor.frameManager.getFrame() != null && (AstroPixelProcessor.frameManager.getFrame().getExtendedState() & JFrame.ICONIFIED) != 0) {
            AstroPixelProcessor.frameManager.getFrame().setState(JFrame.NORMAL);
        }
        // The main layout is refreshed after the children are restored, so it is laid out with the
        // final window states.
        AstroPixelProcessor.mainComponent.revalidate();
        AstroPixelProcessor.mainComponent.repaint();
    }

    /**
     * Invoked when the main application window is activated by the user.
     * <p>
     * Triggers a refresh of the main component layout and rendering to ensure visual consistency.
     *
     * @param windowEvent the window event triggered by activation
     */
    @Override
    public void windowActivated(WindowEvent windowEvent) {
        // Activation and deactivation both force a layout and repaint of the main component.
        AstroPixelProcessor.mainComponent.revalidate();
        AstroPixelProcessor.mainComponent.repaint();
    }

    /**
     * Invoked when the main window loses focus or is deactivated.
     * <p>
     * Triggers a refresh of the main component to stabilize rendering.
     *
     * @param windowEvent the window event triggered by deactivation
     */
    @Override
    public void windowDeactivated(WindowEvent windowEvent) {
        AstroPixelProcessor.mainComponent.revalidate();
        AstroPixelProcessor.mainComponent.repaint();
    }

    /**
     * Triggered when a window gains focus.
     * <p>
     * Currently not used, but required by {@link WindowFocusListener}.
     *
     * @param windowEvent the focus event
     */
    @Override
    public void windowGainedFocus(WindowEvent windowEvent) {}

    /**
     * Triggered when a window loses focus.
     * <p>
     * Currently not used, but required by {@link WindowFocusListener}.
     *
     * @param windowEvent the focus event
     */
    @Override
    public void windowLostFocus(WindowEvent windowEvent) {}

    /**
     * Triggered when the window state is changed (e.g. minimized, maximized).
     * <p>
     * Currently not used, but required by {@link WindowStateListener}.
     *
     * @param windowEvent the state change event
     */
    @Override
    public void windowStateChanged(WindowEvent windowEvent) {}

}
