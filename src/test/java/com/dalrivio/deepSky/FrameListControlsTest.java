/*
 * Tests tab 1's frame-list controls in method-name order against one started program and one
 * temporary directory, so each test starts from the list the previous one left. a_ fills it with
 * one frame per open button, b_ and bb_ remove a dark and a flat, and c_ and ca_ set a reference.
 * cc_ and cd_ cover white balance and load frame, d_ clears the list, and e_ refills it one type
 * at a time. Buttons, file choosers, dialogs and menu items are found and pressed on the event
 * thread by polling the window list. waitForList then waits for the updater to finish before each
 * test checks the frame table.
 */
package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.header.Compression;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Tab 1's own controls from the program's start: each open button (the lights a compressed FITS), the frame menu's deselect, remove deselected, remove, set reference, tab 0's white balance after normalizing, and clear. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FrameListControlsTest {

    /**
     * Set once in start; every fits call writes here, so later tests can resolve the files a_
     * created by name.
     */
    static Path dir;
    // each open button of tab 1 but the lights', with the frame type its frames get
    static final String[][] OPEN = { { "OpenFlats", "Flat" }, { "OpenDarkFlats", "DarkFlat" }, { "OpenDarks", "Dark" }, { "OpenBiass", "Bias" },
        { "OpenMasterBiass", "MasterBias" }, { "OpenMasterDark", "MasterDark" }, { "OpenMasterDarkFlat", "MasterDarkFlat" },
        { "OpenMasterFlat", "MasterFlat" }, { "openBPM", "Bad Pixel Map" }, { "OpenLights", "Light" } };

    /**
     * Runs once for the whole class, so all tests share this started program and work directory.
     */
    @BeforeAll
    static void start() throws Exception {
        FrameListUpdater.loadInProgress = true;
        StartedProgram.start();
        dir = Files.createTempDirectory("frames");
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
    }

    /** An 8 x 6 FITS frame; the lights' one tile compressed. */
    static File fits(String name) throws Exception {
        // The file name decides compression: only names starting with OpenLights are written
        // tile-compressed.
        File file = dir.resolve(name).toFile();
        try (Fits fits = new Fits(); FitsFile out = new FitsFile(file, "rw")) {
            // Six rows of eight columns give a frame 8 wide and 6 high, the size a_ expects in
            // column 17.
            ImageHDU image = (ImageHDU) FitsFactory.hduFactory(new short[6][8]);
            if (name.startsWith("OpenLights")) {
                // One 8 x 6 tile covers the whole image.
                CompressedImageHDU compressed = CompressedImageHDU.fromImageHDU(image, 8, 6);
                compressed.setCompressAlgorithm(Compression.ZCMPTYPE_RICE_1);
                compressed.compress();
                fits.addHDU(compressed);
            } else fits.addHDU(image);
            fits.write(out);
        }
        return file;
    }

    /**
     * Depth first, testing each child before descending into it; windows are Containers, so this
     * also searches dialogs.
     */
    static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button of tab 1 by its command, and answers the file chooser it opens with the files. */
    static void open(String command, File... files) throws Exception {
        // Clicks the first button anywhere in the tabbed pane whose action command matches.
        SwingUtilities.invokeAndWait(() -> find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick());
        // If no chooser shows within 60 seconds the loop just ends; the caller's later assertions
        // catch the missing frames.
        long end = System.currentTimeMillis() + 60_000;
        boolean chosen = false;
        while (!chosen && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // A one-element array, because the lambda cannot assign a local of this method.
            boolean[] found = {false};
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Every showing window that holds a chooser is answered with the same files.
                    JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
                    if (chooser == null) continue;
                    chooser.setSelectedFiles(files);
                    chooser.approveSelection();
                    found[0] = true;
                }
            });
            chosen = found[0];
        }
        waitForList();
    }

    /**
     * Sleeps at least once before the first check. It then waits until the updater is idle, the
     * panel is enabled and its count is zero, or until 60 seconds pass.
     */
    static void waitForList() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(300);
        while ((FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() > 0) && System.currentTimeMillis() < end);
        // An empty event-thread task runs only after every task queued before it, so queued list
        // updates are done on return.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Presses answers on the dialogs that show, until one with the given button text has been pressed. */
    static void answer(String text) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        boolean[] pressed = {false};
        while (!pressed[0] && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    AbstractButton button = window.isShowing() ? find(window, AbstractButton.class, b -> text.equals(b.getText())) : null;
                    // The return stops at the first pressed button, so one round presses at most
                    // one button.
                    if (button != null) { button.doClick(); pressed[0] = true; return; }
                }
            });
        }
        assertTrue(pressed[0], "no dialog with " + text);
    }

    /**
     * Column 2 holds each row's file; -1 means the file is not in the list.
     */
    static int rowOf(File file) {
        for (int i = 0; i < MainWindow.frameTable.length; i++) if (file.equals(MainWindow.frameTable[i][2])) return i;
        return -1;
    }

    /** A right click on the file's row of the frame list, then the item of the frame menu it opens. */
    static void frameMenu(File file, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // the frame list's tab
            AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
            // The table selection is cleared and each selectionState entry's second element set
            // false before the right click.
            MainWindow.frameList.clearSelection();
            for (Object[] state : MainWindow.selectionState) state[1] = false;
            Rectangle cell = MainWindow.frameList.getCellRect(rowOf(file), 2, true);
            // A synthetic right-button press on column 2 of the file's row, flagged as a popup
            // trigger, opens the frame menu.
            MainWindow.frameList.dispatchEvent(new MouseEvent(MainWindow.frameList, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
        });
        // invokeLater returns at once, so a modal dialog the item opens cannot block the test
        // thread, which then answers it.
        SwingUtilities.invokeLater(() -> {
            for (Window window : Window.getWindows()) {
                // JMenu extends JMenuItem, so a submenu with this text is matched and clicked like
                // any item.
                JMenuItem menuItem = window.isShowing() ? find(window, JMenuItem.class, m -> item.equals(m.getText())) : null;
                if (menuItem != null) { menuItem.doClick(); return; }
            }
        });
    }

    @Test
    void a_eachOpenButtonAddsItsFrameType() throws Exception {
        // Each of the ten open buttons gets its own one-frame file.
        for (String[] open : OPEN) open(open[0], fits(open[0] + ".fits"));
        List<String> types = new ArrayList<>();
        for (Object[] row : MainWindow.frameTable) types.add(MainWindow.frameTypeOf(row[1].toString()));
        for (String[] open : OPEN) assertTrue(types.contains(open[1]), open[1] + " in " + types);
        // Exactly one row per button: ten rows.
        assertEquals(OPEN.length, MainWindow.frameTable.length);
        // Column 17 holds width then height, 8 and 6 for every frame, compressed or not.
        for (Object[] row : MainWindow.frameTable) assertArrayEquals(new int[] {8, 6}, (int[]) row[17], row[2].toString());
    }

    /** Deselects the file's row through the frame menu, then presses tab 1's remove deselected button of the command: that row alone goes. */
    static void removeDeselected(File file, String command) throws Exception {
        frameMenu(file, "deselect");
        long end = System.currentTimeMillis() + 30_000;
        while (Boolean.TRUE.equals(MainWindow.frameTable[rowOf(file)][0]) && System.currentTimeMillis() < end) Thread.sleep(200);
        waitForList();
        assertFalse((Boolean) MainWindow.frameTable[rowOf(file)][0]);
        // The row count is taken after deselecting, so the removal must drop exactly one row.
        int rows = MainWindow.frameTable.length;
        SwingUtilities.invokeAndWait(() -> find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick());
        end = System.currentTimeMillis() + 30_000;
        while (MainWindow.frameTable.length == rows && System.currentTimeMillis() < end) Thread.sleep(200);
        waitForList();
        assertEquals(rows - 1, MainWindow.frameTable.length, command);
        assertEquals(-1, rowOf(file));
    }

    @Test
    void b_aDarkDeselectedThroughTheFrameMenuGoesWithRemoveDeselected() throws Exception {
        // After a_ the list holds ten rows; this leaves nine.
        removeDeselected(dir.resolve("OpenDarks.fits").toFile(), "removeDeselectedDarks");
    }

    @Test
    void bb_aFlatRemovedThroughTheFrameMenuLeavesTheList() throws Exception {
        File flat = dir.resolve("OpenFlats.fits").toFile();
        int rows = MainWindow.frameTable.length;
        frameMenu(flat, "remove");
        long end = System.currentTimeMillis() + 30_000;
        while (rowOf(flat) >= 0 && System.currentTimeMillis() < end) Thread.sleep(200);
        waitForList();
        assertEquals(rows - 1, MainWindow.frameTable.length);
        // Removing a frame from the list leaves its file on disk.
        assertTrue(flat.exists());
    }

    @Test
    void c_aStarAnalysedLightBecomesTheReferenceThroughTheFrameMenu() throws Exception {
        File light = dir.resolve("OpenLights.fits").toFile();
        // the state a star analysis leaves: one result row per frame, its file in column 7, usable in column 6
        Object[][] results = new Object[MainWindow.frameTable.length][];
        for (int i = 0; i < results.length; i++) {
            // Column 6 is true, marking each frame usable, and column 7 is the row's own file.
            results[i] = new Object[] {100, 1.5f, new float[] {1f, 2f, 3f}, 0, 0, 0, true, MainWindow.frameTable[i][2], false};
        }
        MainWindow.starResults = results;
        // Redisplays the list so the frame menu can act on the star results just set.
        new FrameListPanel().display(false, true, null, false, false, false);
        waitForList();
        frameMenu(light, "set reference");
        // Setting the reference is confirmed with Yes, then acknowledged with OK.
        answer("Yes");
        answer("OK");
        waitForList();
        assertEquals(light, MainWindow.referenceFile);
    }

    /** The reference set through the frame menu hands the frame list's selection back to its own listener, once. */
    @Test
    void ca_theFrameListSelectionListenerStaysSingleAfterTheReferenceIsSet() throws Exception {
        // The frame selection listener must be registered exactly once: zero or two both fail.
        SwingUtilities.invokeAndWait(() -> assertEquals(1, java.util.Arrays.stream(((javax.swing.DefaultListSelectionModel) MainWindow.frameSelectionModel)
            .getListSelectionListeners()).filter(l -> l == MainWindow.frameSelectionListener).count()));
    }

    /** Tab 0's camera white balance changed after 5) NORMALIZE: No puts the box back, Yes keeps it and drops the normalization values. */
    @Test
    void cc_theCameraWhiteBalanceChangedAfterNormalizeAsksToRestartThere() throws Exception {
        // the state a normalization leaves: its results, and its values in columns 7 to 10
        MainWindow.normalizationResults = new Object[] {null, null, null, false};
        // Every row gets a normalization value in column 7, so the reset is visible as "-".
        for (Object[] row : MainWindow.frameTable) row[7] = "1.0";
        boolean before = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
        // invokeLater, because the click opens a modal question that answer must press.
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.cameraWhiteBalanceBox.doClick());
        answer("No");
        // No puts the box back to its state before the click.
        SwingUtilities.invokeAndWait(() -> assertEquals(before, AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()));
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.cameraWhiteBalanceBox.doClick());
        answer("Yes");
        waitForList();
        SwingUtilities.invokeAndWait(() -> assertEquals(!before, AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()));
        // Yes keeps the new box state and resets column 7 of every row to "-".
        for (Object[] row : MainWindow.frameTable) assertEquals("-", row[7]);
        // Cleared so later tests do not see a normalization.
        MainWindow.normalizationResults = null;
    }

    /** The frame menu's "load frame", its "image" view: the row's frame shows in the viewer. */
    @Test
    void cd_theFrameMenusLoadFrameShowsTheRowInTheViewer() throws Exception {
        com.dalrivio.imageLoaders.FrameLoader.licensed = true;   // the flag a passed licence check sets
        File dark = dir.resolve("OpenMasterDark.fits").toFile();
        // This click opens the "load frame" submenu; the task below clicks its first item, the
        // image view.
        frameMenu(dark, "load frame");
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                javax.swing.JMenu menu = window.isShowing() ? find(window, javax.swing.JMenu.class, m -> "load frame".equals(m.getText())) : null;
                if (menu != null) menu.getItem(0).doClick();
            }
        });
        long end = System.currentTimeMillis() + 30_000;
        // Waits until the viewer's file is the dark and its pixel data are loaded, or until 30
        // seconds pass.
        while (!(dark.equals(com.dalrivio.previewFilter.PreviewFilter.imageFile) && com.dalrivio.previewFilter.PreviewFilter.imageData != null)
            && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(dark, com.dalrivio.previewFilter.PreviewFilter.imageFile);
        // Loading the frame also selects its row in the list.
        assertEquals(rowOf(dark), MainWindow.frameList.getSelectedRow());
    }

    @Test
    void d_clearEmptiesTheFrameList() throws Exception {
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.clearButton.doClick());
        answer("Yes");
        waitForList();
        // Clear leaves no frame table at all, not an empty one.
        assertNull(MainWindow.frameTable);
        SwingUtilities.invokeAndWait(() -> assertEquals(0, MainWindow.frameList.getRowCount()));
    }

    /** Darks, flats, a master dark or a master flat alone in the list: each remove deselected button drops the deselected frame of its type; ten darks or flats are numbered with two digits. */
    @Test
    void e_eachTypeAloneGoesWithItsRemoveDeselected() throws Exception {
        String[][] types = { { "OpenDarks", "removeDeselectedDarks", "Dark 01" }, { "OpenFlats", "removeDeselectedFlats", "Flat 01" },
            { "OpenMasterDark", "removeDeselectedMasterDark", "MasterDark" }, { "OpenMasterFlat", "removeDeselectedMasterFlat", "MasterFlat" } };
        for (String[] type : types) {
            // Only the dark and flat labels contain a zero, so they get ten files and the masters
            // two; "Dark 01" shows ten frames numbered with two digits.
            File[] files = new File[type[2].contains("0") ? 10 : 2];
            for (int i = 0; i < files.length; i++) files[i] = fits(type[0] + "Alone" + i + ".fits");
            open(type[0], files);
            assertEquals(files.length, MainWindow.frameTable.length);
            // With ten darks the first row's label begins "Dark 01", not "Dark 1".
            assertTrue(MainWindow.frameTable[0][1].toString().startsWith(type[2]), MainWindow.frameTable[0][1].toString());
            removeDeselected(files[0], type[1]);
            // Clearing after each type keeps the next type alone in the list.
            SwingUtilities.invokeLater(() -> AstroPixelProcessor.clearButton.doClick());
            answer("Yes");
            waitForList();
        }
    }
}
