package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * With the frame list in its own window, minimizing and restoring the main window takes the frame
 * list window along; the image viewer divider comes back where the last session left it, and
 * where the user moves it is stored at exit; closing asks for confirmation first.
 */
class WindowBehaviourTest {

    @Test
    void windowsFollowTheMainWindowAndTheDividerIsKept() throws Exception {
        Preferences root = Preferences.userRoot().node("astropixelprocessor");
        root.putBoolean("detach.framelist.mode", true);
        root.putDouble("imageViewerSplitPane.divider.ratioLocation", 0.6);
        root.flush();
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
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
        StartedProgram.cancelWorkDirectoryChooser();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(AstroPixelProcessor.frameListFrame.isShowing());
            int usable = AstroPixelProcessor.imageSplitPane.getWidth() - AstroPixelProcessor.imageSplitPane.getDividerSize();
            assertEquals(0.6 * usable, AstroPixelProcessor.imageSplitPane.getDividerLocation(), 2.0);
            AstroPixelProcessor.imageSplitPane.setDividerLocation(usable / 4);
            // the window manager's notice that the main window was minimized
            AstroPixelProcessor.mainFrame.dispatchEvent(new WindowEvent(AstroPixelProcessor.mainFrame, WindowEvent.WINDOW_ICONIFIED));
        });
        waitForState(AstroPixelProcessor.frameListFrame, Frame.ICONIFIED);
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.mainFrame.dispatchEvent(new WindowEvent(AstroPixelProcessor.mainFrame, WindowEvent.WINDOW_DEICONIFIED)));
        waitForState(AstroPixelProcessor.frameListFrame, Frame.NORMAL);
        // closing the main window asks first; No keeps the program running
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.mainFrame.dispatchEvent(new WindowEvent(AstroPixelProcessor.mainFrame, WindowEvent.WINDOW_CLOSING)));
        JDialog[] confirm = { null };
        for (long stop = System.currentTimeMillis() + 60_000; confirm[0] == null && System.currentTimeMillis() < stop; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog d && d.isShowing() && "Closing Astro Pixel Processor ...".equals(d.getTitle())) confirm[0] = d;
                }
            });
        }
        SwingUtilities.invokeAndWait(() -> no(confirm[0]).doClick());
        SwingUtilities.invokeAndWait(() -> assertTrue(AstroPixelProcessor.mainFrame.isShowing()));
        // what the exit confirmation's Yes runs before System.exit
        AstroPixelProcessor.saveSettings();
        assertEquals(0.25, root.getDouble("imageViewerSplitPane.divider.ratioLocation", -1), 0.01);
        // the next test starts from an empty store
        root.removeNode();
    }

    private static javax.swing.AbstractButton no(java.awt.Container container) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof javax.swing.AbstractButton b && "No".equals(b.getText())) return b;
            if (component instanceof java.awt.Container child && no(child) != null) return no(child);
        }
        return null;
    }

    private static void waitForState(Frame frame, int state) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (frame.getExtendedState() != state && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals(state, frame.getExtendedState());
    }
}
