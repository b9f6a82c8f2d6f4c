/*
 * Writes an earlier session's settings into the preferences store, starts the program behind a
 * passed licence state, and checks that the LICENSE & SETTINGS dialog shows them. It then turns
 * the sound on with another tune, changes several boxes, presses Save and checks both the applied
 * state and the stored values. The start is driven as in the other start tests: resource checker
 * assertions off, licence flags set, then every showing dialog disposed every 200 ms until the
 * startup worker reports launched, for up to 120 seconds. The helpers find controls by exact text
 * or by content, searching the dialog's component tree depth first.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The settings stored by an earlier session come back at the start and show in the LICENSE &
 * SETTINGS dialog (the console in its own window, the pop-ups off); a chosen tune plays; Save
 * applies its choices (the console off, the frame list to its own window, the viewer back into the
 * main window) and stores each of them for the next start.
 */
class SettingsDialogTest {

    /**
     * The store is filled before initialize and launch, so the start reads these values.
     */
    @Test
    void settingsDialogAppliesAndStoresItsSettings() throws Exception {
        // what an earlier session left in the store
        Preferences root = Preferences.userRoot().node("astropixelprocessor");
        root.putBoolean("sound.on.process.completion.mode", false);
        root.put("sound.on.process.completion.tune", "Flute");
        root.putBoolean("continue.on.errors.mode", true);
        root.putBoolean("tooltips.mode", false);
        root.putBoolean("detach.imageviewer.mode", true);
        root.put("analytical.chart.type", "scatter plot");
        root.putBoolean("console.frame.detached", true);
        // flush writes the values to the backing store before the program reads them.
        root.flush();
        // Turns assertions off for the resource checker, so a missing native library does not stop
        // the start; this takes effect only if it happens before that class is initialized.
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        AstroPixelProcessor.initialize();
        new NativeLibraryLoader2().execute();
        AstroPixelProcessor.launch();
        long end = System.currentTimeMillis() + 120_000;
        // Until the startup worker sets launched, every showing dialog is disposed, so no dialog
        // waiting for an answer holds the start; the limit is 120 seconds.
        while (!ApplicationStartupWorker.launched && System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) window.dispose();
                }
            });
            Thread.sleep(200);
        }
        assertTrue(ApplicationStartupWorker.launched);
        // Cancels the work directory chooser the start opens, if it is still open.
        StartedProgram.cancelWorkDirectoryChooser();
        // the pop-up menus with instructions stay off, as stored
        assertFalse(javax.swing.ToolTipManager.sharedInstance().isEnabled());
        // Queued with invokeLater so this thread can poll for the dialog while the click runs.
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        JDialog[] dialog = { null };
        for (long stop = System.currentTimeMillis() + 30_000; dialog[0] == null && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // The full title is compared here, not only its end as in the reset test's
                    // helper.
                    if (window instanceof JDialog d && d.isShowing() && "Astro Pixel Processor LICENSE & SETTINGS".equals(d.getTitle())) dialog[0] = d;
                }
            });
        }
        assertNotNull(dialog[0]);
        SwingUtilities.invokeAndWait(() -> {
            // the console came up in its own window, as stored
            assertTrue(AstroPixelProcessor.consolePanel.getFrame().isShowing());
            assertTrue(button(dialog[0], "general console output in separate window").isSelected());
            // Unticking only changes the dialog; the console checks come after Save applies it.
            button(dialog[0], "general console output").setSelected(false);
            assertFalse(button(dialog[0], "sound/tune on process completion").isSelected());
            assertEquals("Flute", tune(dialog[0]).getSelectedItem());
            assertTrue(button(dialog[0], "continue on ERRORS without warnings").isSelected());
            assertFalse(button(dialog[0], "pop-up menus with instructions").isSelected());
            assertTrue(button(dialog[0], "image viewer in separate window").isSelected());
            assertEquals("scatter plot", chartType(dialog[0]).getSelectedItem());
            assertTrue(AstroPixelProcessor.imageViewerDetached);
            // sound on, and the chosen tune plays
            button(dialog[0], "sound/tune on process completion").doClick();
            tune(dialog[0]).setSelectedItem("Dog");
        });
        // here the tune file is found and read; the player then finds no sound hardware to play it on
        String played = Gui.waitFor(() -> AstroPixelProcessor.consoleArea.getText().contains("WAV SOUND PLAYER") ? AstroPixelProcessor.consoleArea.getText() : null);
        assertTrue(played.contains("no sound hardware"), played);
        SwingUtilities.invokeAndWait(() -> {
            button(dialog[0], "pop-up menus with instructions").setSelected(true);
            button(dialog[0], "image viewer in separate window").setSelected(false);
            button(dialog[0], "frame list in separate window").setSelected(true);
            chartType(dialog[0]).setSelectedItem("line chart");
            button(dialog[0], "Save").doClick();
        });
        // Save shows the frame list window later; this empty loop polls every 200 ms for up to 30
        // seconds, and the assertion after it fails if the window never showed.
        for (long stop = System.currentTimeMillis() + 30_000; !frameListShowing() && System.currentTimeMillis() < stop; Thread.sleep(200)) { }
        assertTrue(frameListShowing());
        // An empty invokeAndWait runs the events already queued, so the state read next reflects
        // the save.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> assertTrue(AstroPixelProcessor.consolePanel.getFrame() == null || !AstroPixelProcessor.consolePanel.getFrame().isShowing()));
        assertFalse(AstroPixelProcessor.consoleEnabled);
        assertFalse(root.getBoolean("console.mode", true));
        assertTrue(javax.swing.ToolTipManager.sharedInstance().isEnabled());
        assertFalse(AstroPixelProcessor.imageViewerDetached);
        assertTrue(root.getBoolean("sound.on.process.completion.mode", false));
        assertEquals("Dog", root.get("sound.on.process.completion.tune", ""));
        assertTrue(root.getBoolean("tooltips.mode", false));
        assertTrue(root.getBoolean("detach.framelist.mode", false));
        assertFalse(root.getBoolean("detach.imageviewer.mode", true));
        assertEquals("line chart", root.get("analytical.chart.type", ""));
        // the next test starts from an empty store
        root.removeNode();
    }

    /**
     * Reads the frame list window's state on the event thread and carries it out in a one-element
     * array.
     */
    private static boolean frameListShowing() throws Exception {
        boolean[] showing = { false };
        SwingUtilities.invokeAndWait(() -> showing[0] = AstroPixelProcessor.frameListFrame != null && AstroPixelProcessor.frameListFrame.isShowing());
        return showing[0];
    }

    /**
     * Package-visible, unlike the other helpers; returns the first button with exactly this text
     * in depth-first order, or null.
     */
    static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (component instanceof Container child) {
                AbstractButton inner = button(child, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private static JComboBox<?> tune(Container container) {
        // The tune box is the combo box whose item count equals the number of tune names
        // PreferenceSaver holds.
        return Gui.find(container, JComboBox.class, box -> box.getItemCount() == PreferenceSaver.tuneNames.length);
    }

    private static JComboBox<?> chartType(Container container) {
        for (Component component : container.getComponents()) {
            // Recognised, as in the reset test, by two items with line chart first.
            if (component instanceof JComboBox<?> box && box.getItemCount() == 2 && "line chart".equals(box.getItemAt(0))) return box;
            if (component instanceof Container child) {
                JComboBox<?> inner = chartType(child);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
