package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start builds the main window with its step tabs, lower tabs, status bar and the viewer's toolbar. */
public class StartTest {

    @Test
    void startShowsMainWindowWithStepTabsConsoleAndStatusBar() throws Exception {
        // a new user: no settings stored by another test class
        java.util.prefs.Preferences.userRoot().node("astropixelprocessor").removeNode();
        // the program runs without -ea; ResourceChecker asserts that each native library is present
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        AstroPixelProcessor.initialize();
        new NativeLibraryLoader2().execute();
        AstroPixelProcessor.launch();
        long end = System.currentTimeMillis() + 120_000;
        while (!ApplicationStartupWorker.launched && System.currentTimeMillis() < end) {
            // the warning about the missing LibRaw natives waits for OK
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) window.dispose();
                }
            });
            Thread.sleep(200);
        }
        assertTrue(ApplicationStartupWorker.launched);
        StartedProgram.cancelWorkDirectoryChooser();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(AstroPixelProcessor.mainFrame.isShowing());
            String[] steps = { "0) RAW/FITS", "1) LOAD", "2) CALIBRATE", "3) ANALYSE STARS", "4) REGISTER", "5) NORMALIZE", "6) INTEGRATE", "TOOLS" };
            assertEquals(steps.length, AstroPixelProcessor.mainTabbedPane.getTabCount());
            for (int i = 0; i < steps.length; i++) assertEquals(steps[i], AstroPixelProcessor.mainTabbedPane.getTitleAt(i));
            assertEquals("CONSOLE OUTPUT", AstroPixelProcessor.tabbedPane.getTitleAt(2));
            assertTrue(AstroPixelProcessor.ramLabel.getText().startsWith("RAM"));
            assertTrue(AstroPixelProcessor.instance.threadLabel.getText().startsWith("using"));
            assertTrue(AstroPixelProcessor.statusPanel.isShowing());
            // the start's work directory chooser was cancelled: the button asks for one
            assertEquals("set work directory", AstroPixelProcessor.workingDirectoryButton.getText());
            assertToolbarAboveViewer();
        });
        AstroPixelProcessor.resourceMonitorTask.cancel();
    }

    /** The viewer's toolbar (renderer box, scale to fit, reset scale, keep orientation) shows above the viewer. */
    public static void assertToolbarAboveViewer() {
        javax.swing.JPanel bar = AstroPixelProcessor.toolbarPanel;
        assertTrue(bar.isShowing() && SwingUtilities.convertPoint(bar, 0, bar.getHeight(), AstroPixelProcessor.imageSplitPane).y <= 0, bar.getBounds().toString());
        for (javax.swing.JCheckBox box : new javax.swing.JCheckBox[] { AstroPixelProcessor.rendererToggle, AstroPixelProcessor.scaleToFitCheckBox,
                AstroPixelProcessor.resetScaleCheckBox, AstroPixelProcessor.keepOrientationCheckBox }) {
            assertTrue(box.isShowing() && new java.awt.Rectangle(bar.getSize()).contains(box.getBounds()), box.getText() + " " + box.getBounds());
        }
    }
}
