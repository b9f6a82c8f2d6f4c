package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Starts the program as StartTest does, behind the licence check, for tests of other packages. */
public final class StartedProgram {

    private StartedProgram() {
    }

    /** Starts with the CPU viewer, as on a machine where OpenGL is off. */
    public static synchronized void start() throws Exception {
        if (!ApplicationStartupWorker.launched) AstroPixelProcessor.openGlEnabled = false;
        startWithOpenGl();
    }

    /** Starts as on a machine where OpenGL is found (Mesa's software OpenGL under Xvfb). */
    public static synchronized void startWithOpenGl() throws Exception {
        if (ApplicationStartupWorker.launched) return;
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        AstroPixelProcessor.initialize();
        new NativeLibraryLoader2().execute();
        AstroPixelProcessor.launch();
        long end = System.currentTimeMillis() + 120_000;
        while (!ApplicationStartupWorker.launched && System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) window.dispose();
                }
            });
            Thread.sleep(200);
        }
        assertTrue(ApplicationStartupWorker.launched);
        cancelWorkDirectoryChooser();
        oneChannelOneSession();
    }

    /** Unticks tab 1's multi-channel and multi-session boxes, which a new user's start ticks: no channel or session is asked for. */
    public static void oneChannelOneSession() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
            AstroPixelProcessor.multiSessionCheckBox.setSelected(false);
        });
    }

    /**
     * The start presses the work directory button; its chooser, open once the event thread gets here
     * (unless a dispose loop closed it), is cancelled: each test sets its own work directory.
     */
    public static void cancelWorkDirectoryChooser() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = Gui.inWindows(JFileChooser.class, c -> true);
            if (chooser != null) chooser.cancelSelection();
        });
    }
}
