package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The LICENSE management item of the menu shows the licence information with this computer's
 * details; the stand-in server refuses the check, so the dialog then says the computer is no longer
 * activated (its OK ends the program, so the test leaves it open).
 */
class LicenseInfoDialogTest {

    @Test
    void menuShowsLicenceAndMachineDetailsThenTheRefusal() throws Exception {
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
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE management".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        assertTrue(waitForText("Astro Pixel Processor LICENSE management", "RAM(GB)"));
        assertTrue(waitForText(null, "This computer is no longer activated!"));
    }

    private static boolean waitForText(String title, String text) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            boolean[] found = { false };
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing()
                            && (title == null || title.equals(dialog.getTitle())) && contains(dialog, text)) {
                        found[0] = true;
                    }
                }
            });
            if (found[0]) return true;
            Thread.sleep(200);
        }
        return false;
    }

    private static boolean contains(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextComponent area && area.getText().contains(text)) return true;
            if (component instanceof Container child && contains(child, text)) return true;
        }
        return false;
    }
}
