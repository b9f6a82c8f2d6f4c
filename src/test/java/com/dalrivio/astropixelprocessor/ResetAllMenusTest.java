/*
 * Drives the settings dialog of the started program and checks what each reset restores: three
 * resets confirmed through their own dialog (step tabs, settings, both) and three reset boxes that
 * act on Save. Each test changes state on the event thread, opens the dialog through the first
 * menu's LICENSE & SETTINGS item, and then polls, because resets and Save finish later on the
 * event thread. The helpers share one pattern: a search or check runs inside invokeAndWait, its
 * result is carried out through a one-element array, and it is retried every 100 or 200 ms for up
 * to 30 seconds. All tests use the program StartedProgram launched once and the same preferences
 * node, which is removed after the class.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.deepSky.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The settings dialog's resets, each confirmed through its own dialog or ticked and saved, from the program's start. */
class ResetAllMenusTest {

    /**
     * The program's preferences node; the tests read stored values from it directly instead of
     * through the program.
     */
    private static final Preferences root = Preferences.userRoot().node("astropixelprocessor");
    /**
     * The column order the tests expect in the store after a reset, compared byte for byte with
     * the stored array.
     */
    private static final byte[] defaultColumnOrder = {1, 2, 3, 4, 5, 6, 11, 12, 0, 13, 14, 7, 8, 9, 10, 15, 16, 17, 18, 19, 20};

    /** The next test class starts from an empty store. */
    @AfterAll
    static void emptyStore() throws Exception {
        root.removeNode();
    }

    /**
     * Sets each step-tab control away from the value the reset is expected to restore, then
     * presses the reset and checks that every one is back.
     */
    @Test
    void resetAllMenusRestoresTheStepTabDefaults() throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.demosaicComboBox.setSelectedIndex(0);
            AstroPixelProcessor.maximumStarTargetComboBox.setSelectedIndex(3);
            AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(1);
            // the boxes and the slider the tabs show, as the saver names them
            AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
            AstroPixelProcessor.multiSessionCheckBox.setSelected(false);
            AstroPixelProcessor.createMasterBdfCheckBox.setSelected(false);
            AstroPixelProcessor.cosmeticHotColumnCheckBox.setSelected(true);
            AstroPixelProcessor.skipStarAnalysisCheckBox.setSelected(true);
            AstroPixelProcessor.distortionCorrectionBox.setSelected(true);
            AstroPixelProcessor.calibrationSlider.setValue(40);
            AstroPixelProcessor.localNormalizationCheckBox.setSelected(true);
            AstroPixelProcessor.copVerticalSlider.setValue(30);
            AstroPixelProcessor.lightsSlider.setValue(60);
        });
        reset(openSettings(), "RESET ALL MENUS from 0) RAW/FITS to 6) INTEGRATE");
        // The reset applies its values later, so this waits up to 30 seconds for the interpolation
        // box to leave index 1, the value set above. Unlike waitFor, it reads the index off the
        // event thread and does not fail on timeout; the assertions below do.
        for (long stop = System.currentTimeMillis() + 30_000; AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex() == 1 && System.currentTimeMillis() < stop; Thread.sleep(100)) { }
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(3, AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            // The star target is compared by item, not index: the expected entry is element 27 of
            // the option array.
            assertEquals(AstroPixelProcessor.starNumberOptions[27], AstroPixelProcessor.maximumStarTargetComboBox.getSelectedItem());
            assertEquals(5, AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
            assertTrue(AstroPixelProcessor.multiChannelCheckBox.isSelected());
            assertTrue(AstroPixelProcessor.multiSessionCheckBox.isSelected());
            assertTrue(AstroPixelProcessor.createMasterBdfCheckBox.isSelected());
            assertFalse(AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected());
            assertFalse(AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected());
            assertFalse(AstroPixelProcessor.distortionCorrectionBox.isSelected());
            assertEquals(5, AstroPixelProcessor.calibrationSlider.getValue());
            assertFalse(AstroPixelProcessor.localNormalizationCheckBox.isSelected());
            assertEquals(0, AstroPixelProcessor.copVerticalSlider.getValue());
            assertEquals(100, AstroPixelProcessor.lightsSlider.getValue());
        });
    }

    /** RESET SETTINGS: the settings, the work directory, the frame list and the viewer back in the main window, the column order, the line chart. */
    @Test
    void resetSettingsRestoresTheSettingsDefaults() throws Exception {
        // start() returns at once when the program is already launched, so the state here may
        // carry changes from tests that ran before.
        StartedProgram.start();
        // A fresh temporary directory gives the reset a work directory other than the home
        // directory to replace.
        File work = Files.createTempDirectory("work").toFile();
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.workDirectory = work;
            MainWindow.applyWorkDirectory();
            // Moving column 0 to position 4 changes the order, so the stored order afterwards
            // shows whether the reset restored it.
            MainWindow.frameList.moveColumn(0, 4);
        });
        JDialog settings = openSettings();
        SwingUtilities.invokeAndWait(() -> {
            // Each box is found by its exact text and set opposite to what the later checks
            // expect; Save then applies and stores these choices.
            button(settings, "sound/tune on process completion").setSelected(false);
            button(settings, "pop-up menus with instructions").setSelected(false);
            button(settings, "continue on ERRORS without warnings").setSelected(true);
            button(settings, "frame list in separate window").setSelected(true);
            button(settings, "image viewer in separate window").setSelected(true);
            chartType(settings).setSelectedItem("scatter plot");
            button(settings, "Save").doClick();
        });
        // Save moves the frame list and the viewer into their own windows later; this waits until
        // both show before the column order is stored.
        waitFor(() -> AstroPixelProcessor.frameListFrame != null && AstroPixelProcessor.frameListFrame.isShowing()
                && AstroPixelProcessor.cpuViewerFrame != null && AstroPixelProcessor.cpuViewerFrame.isShowing());
        // Stores the moved column order now, so the reset has to overwrite it.
        PreferenceSaver.saveFrameListColumnOrder();
        // The pop-up box, unticked and saved, turned the shared tooltip manager off; the reset
        // must turn it back on.
        assertFalse(ToolTipManager.sharedInstance().isEnabled());
        reset(openSettings(), "RESET SETTINGS");
        // both back in the main window
        waitFor(() -> SwingUtilities.isDescendingFrom(AstroPixelProcessor.rightPanel, AstroPixelProcessor.mainFrame)
                && (AstroPixelProcessor.cpuViewerFrame == null || !AstroPixelProcessor.cpuViewerFrame.isShowing()) && root.getBoolean("tooltips.mode", false));
        // An empty invokeAndWait lets the events already queued on the event thread run before the
        // tooltip manager and the store are read.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(ToolTipManager.sharedInstance().isEnabled());
        assertTrue(root.getBoolean("sound.on.process.completion.mode", false));
        assertFalse(root.getBoolean("continue.on.errors.mode", true));
        assertFalse(root.getBoolean("detach.framelist.mode", true));
        assertEquals("line chart", root.get("analytical.chart.type", ""));
        // The reset work directory is the one the user.home system property names.
        assertEquals(System.getProperty("user.home"), root.get("working.directory", ""));
        assertArrayEquals(defaultColumnOrder, root.getByteArray("framelist.column.order", null));
    }

    /** RESET SETTINGS and ALL MENUS: the settings and the step tabs at once. */
    @Test
    void resetAllRestoresTheSettingsAndTheMenus() throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(1));
        JDialog settings = openSettings();
        SwingUtilities.invokeAndWait(() -> {
            button(settings, "sound/tune on process completion").setSelected(false);
            button(settings, "Save").doClick();
        });
        reset(openSettings(), "RESET SETTINGS and ALL MENUS from 0) RAW/FITS to 6) INTEGRATE");
        // One change from each half, the interpolation index and the saved sound box; the wait
        // passes only when both are restored.
        waitFor(() -> AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex() == 5 && root.getBoolean("sound.on.process.completion.mode", false));
    }

    /** The ticked reset boxes act on Save: the work directory, the column order and the main window's place. */
    @Test
    void tickedResetBoxesActOnSave() throws Exception {
        StartedProgram.start();
        File work = Files.createTempDirectory("work").toFile();
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.workDirectory = work;
            MainWindow.applyWorkDirectory();
            MainWindow.frameList.moveColumn(0, 4);
            // A small window at the top left; after Save only its width, which must exceed 300, is
            // checked.
            AstroPixelProcessor.mainFrame.setBounds(5, 5, 300, 200);
        });
        // Stores the moved order before the dialog opens, so Save with the box ticked must replace
        // it.
        PreferenceSaver.saveFrameListColumnOrder();
        JDialog settings = openSettings();
        SwingUtilities.invokeAndWait(() -> {
            button(settings, "RESET Work Directory to the OS user directory").setSelected(true);
            button(settings, "RESET frame list column order").setSelected(true);
            button(settings, "RESET main application window on primary monitor").setSelected(true);
            button(settings, "Save").doClick();
        });
        // Lets the work queued by Save run before the state is read.
        SwingUtilities.invokeAndWait(() -> { });
        // The work directory is reset both in memory and in the store.
        assertEquals(new File(System.getProperty("user.home")), MainWindow.workDirectory);
        assertEquals(System.getProperty("user.home"), root.get("working.directory", ""));
        assertArrayEquals(defaultColumnOrder, root.getByteArray("framelist.column.order", null));
        SwingUtilities.invokeAndWait(() -> assertTrue(AstroPixelProcessor.mainFrame.getWidth() > 300));
    }

    /**
     * invokeLater returns at once, so this thread is free to poll for the dialog while the menu
     * click still runs; the dialog is then found by the end of its title.
     */
    private static JDialog openSettings() throws Exception {
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        return dialog("LICENSE & SETTINGS");
    }

    /** Presses the reset button, answers its question Yes and leaves the settings dialog with Cancel. */
    private static void reset(JDialog settings, String text) throws Exception {
        // The click is queued, not waited for, so the confirmation dialog, found by its title
        // ending in the button's text, can be polled for while it is open.
        SwingUtilities.invokeLater(() -> button(settings, text).doClick());
        JDialog confirm = dialog(text);
        // Yes is clicked and waited for before Cancel, so the reset has been confirmed before the
        // settings dialog is left.
        SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
        SwingUtilities.invokeAndWait(() -> button(settings, "Cancel").doClick());
    }

    /**
     * A check that waitFor runs on the event thread until it holds.
     */
    private interface Condition {
        boolean met();
    }

    /**
     * Runs the condition on the event thread every 100 ms for up to 30 seconds and fails the test
     * if it never holds; the array carries the result out of the lambda, which cannot assign a
     * local variable.
     */
    private static void waitFor(Condition condition) throws Exception {
        boolean[] met = { false };
        for (long stop = System.currentTimeMillis() + 30_000; !met[0] && System.currentTimeMillis() < stop; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> met[0] = condition.met());
        }
        assertTrue(met[0]);
    }

    /**
     * Checks all windows every 200 ms for up to 30 seconds; when several match, the last showing
     * dialog in window order whose title ends with titleEnd wins. Fails with titleEnd as message
     * if none shows.
     */
    private static JDialog dialog(String titleEnd) throws Exception {
        JDialog[] found = { null };
        for (long stop = System.currentTimeMillis() + 30_000; found[0] == null && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().endsWith(titleEnd)) found[0] = d;
                }
            });
        }
        assertNotNull(found[0], titleEnd);
        return found[0];
    }

    /**
     * Depth-first search for the first button whose text equals text exactly; returns null if
     * none, which a caller then dereferences.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (component instanceof Container child) {
                AbstractButton inner = button(child, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /**
     * The chart-type box is recognised by its content, two items with line chart first; the first
     * such box in depth-first order is returned, or null.
     */
    private static JComboBox<?> chartType(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComboBox<?> box && box.getItemCount() == 2 && "line chart".equals(box.getItemAt(0))) return box;
            if (component instanceof Container child) {
                JComboBox<?> inner = chartType(child);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
