package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.FileDeleteWorker;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileio.TableCsvExporter;
import com.dalrivio.frameList.FrameHeaderMouseListener;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Rectangle;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The frame list jobs from the program's start: add frames with their details, sort, move and tick with the keys, delete from disk, save as CSV, plot. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FrameListJobsTest {

    static Path dir;
    static File fit, tif, png, jpg;

    @BeforeAll
    static void startAndAddLights() throws Exception {
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        FrameListUpdater.loadInProgress = true;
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
        StartedProgram.cancelWorkDirectoryChooser();
        StartedProgram.oneChannelOneSession();
        dir = Files.createTempDirectory("frames");
        // the working directory the open buttons ask for first
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        BufferedImage gray = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
        BufferedImage rgb = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        tif = dir.resolve("b.tif").toFile();
        png = dir.resolve("c.png").toFile();
        jpg = dir.resolve("d.jpg").toFile();
        fit = dir.resolve("a.fits").toFile();
        ImageIO.write(gray, "tiff", tif);
        ImageIO.write(rgb, "png", png);
        ImageIO.write(rgb, "jpeg", jpg);
        try (Fits fits = new Fits(); FitsFile out = new FitsFile(fit, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(new short[30][40]));
            fits.getHDU(0).getHeader().addValue("EXPTIME", 120.0, "");
            fits.getHDU(0).getHeader().addValue("GAIN", 139.0, "");
            fits.write(out);
        }
        // the frame list sorted by file name
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(0));
        // the lights button of tab 1, and the chosen files in its file chooser
        SwingUtilities.invokeAndWait(() -> find(AstroPixelProcessor.mainTabbedPane, JButton.class, b -> "OpenLights".equals(b.getActionCommand())).doClick());
        long end2 = System.currentTimeMillis() + 30_000;
        while (MainWindow.frameTable == null && System.currentTimeMillis() < end2) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
                    if (chooser == null) continue;
                    chooser.setSelectedFiles(new File[] {fit, tif, png, jpg});
                    chooser.approveSelection();
                }
            });
        }
        waitForList();
    }

    static <T> T find(java.awt.Container container, Class<T> type, java.util.function.Predicate<T> test) {
        for (java.awt.Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof java.awt.Container) {
                T found = find((java.awt.Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void arrowKeysMoveTheViewedRowAndSpaceTicksIt() throws Exception {
        // a click on the first row makes it the one viewed
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = MainWindow.frameList.getCellRect(0, 3, true);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                MainWindow.frameList.dispatchEvent(new MouseEvent(MainWindow.frameList, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                        cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        int start = 0;
        for (long end = System.currentTimeMillis() + 30_000; MainWindow.selectedRow != start && System.currentTimeMillis() < end; Thread.sleep(100)) { }
        Thread.sleep(1000);
        waitForList();
        press(KeyEvent.VK_DOWN);
        for (long end = System.currentTimeMillis() + 30_000; MainWindow.selectedRow != start + 1 && System.currentTimeMillis() < end; Thread.sleep(100)) { }
        int row = MainWindow.selectedRow;
        assertEquals(start + 1, row);
        for (long end = System.currentTimeMillis() + 30_000; !((String) MainWindow.frameTable[row][13]).endsWith(" VIEW") && System.currentTimeMillis() < end; Thread.sleep(100)) { }
        assertTrue(((String) MainWindow.frameTable[row][13]).endsWith(" VIEW"));
        waitForList();
        boolean ticked = (Boolean) MainWindow.frameTable[row][0];
        press(KeyEvent.VK_SPACE);
        for (long end = System.currentTimeMillis() + 30_000; ticked == (Boolean) MainWindow.frameTable[row][0] && System.currentTimeMillis() < end; Thread.sleep(100)) { }
        assertEquals(!ticked, MainWindow.frameTable[row][0]);
        waitForList();
    }

    /** A key press as the focus manager hands it on, with the frame list's window focused. */
    private static void press(int key) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.mainFrame.toFront();
            MainWindow.frameList.requestFocusInWindow();
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(MainWindow.frameList, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void deleteFromDiskAfterTheConfirmation() throws Exception {
        File doomed = new File(dir.toFile(), "f.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", doomed);
        FrameListUpdater updater = new FrameListUpdater(false, new File[] {doomed}, AstroPixelProcessor.frameTypes[0], true, false, false, true, null, null, true);
        AstroPixelProcessor.primaryExecutor.submit(updater);
        waitForList();
        int rows = MainWindow.frameTable.length;
        int index = rows - 1;
        while (!doomed.equals(MainWindow.frameTable[index][2])) index--;
        // the delete item of the frame menu
        AstroPixelProcessor.primaryExecutor.submit(new FileDeleteWorker(1, new int[] {index}));
        long end = System.currentTimeMillis() + 30_000;
        while (doomed.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    JButton yes = window.isShowing() ? find(window, JButton.class, b -> "Ok".equals(b.getActionCommand())) : null;
                    if (yes != null) yes.doClick();
                }
            });
        }
        waitForList();
        assertFalse(doomed.exists());
        assertEquals(rows - 1, MainWindow.frameTable.length);
    }

    static void waitForList() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(200);
        while ((FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() > 0
            || MainWindow.lightsStackWorker != null && !MainWindow.lightsStackWorker.isDone()) && System.currentTimeMillis() < end);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void addedLightsShowTheirDetails() throws Exception {
        assertEquals(4, MainWindow.frameTable.length);
        for (Object[] row : MainWindow.frameTable) assertArrayEquals(new int[] {40, 30}, (int[]) row[17], row[2].toString());
        // the FITS light's exposure and gain keys under the columns of those names
        List<String> columns = List.of(AstroPixelProcessor.frameListColumns);
        for (Object[] row : MainWindow.frameTable) if (row[2].equals(fit)) {
            assertEquals(120.0, (Double) row[columns.indexOf("exposure")]);
            assertEquals(139.0, (Double) row[columns.indexOf("ISO/gain")]);
        }
        SwingUtilities.invokeAndWait(() -> assertEquals(4, MainWindow.frameList.getRowCount()));
    }

    @Test
    void aHeaderClickOnTheSortedColumnReversesTheOrder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle header = MainWindow.frameList.getTableHeader().getHeaderRect(MainWindow.frameList.convertColumnIndexToView(0));
            new FrameHeaderMouseListener().mouseReleased(new MouseEvent(MainWindow.frameList.getTableHeader(),
                MouseEvent.MOUSE_RELEASED, 0, 0, header.x + 2, header.y + 2, 1, false));
        });
        waitForList();
        assertTrue(AstroPixelProcessor.sortOrderToggle.isSelected());
        File[] order = new File[4];
        for (int i = 0; i < 4; i++) order[i] = (File) MainWindow.frameTable[i][2];
        assertArrayEquals(new File[] {jpg, png, tif, fit}, order);
    }

    @Test
    void savesTheAnalyticalDataAsCsvInTheChosenFolder() throws Exception {
        File out = Files.createTempDirectory("csv").toFile();
        new TableCsvExporter().buildCsvFromTable();
        long end = System.currentTimeMillis() + 30_000;
        File[] saved = {};
        List<String> lines = List.of();
        while (lines.size() < MainWindow.frameTable.length + 1 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (!(window instanceof JDialog) || !window.isShowing()) continue;
                    JFileChooser chooser = find((JDialog) window, JFileChooser.class, c -> true);
                    if (chooser == null) { window.dispose(); continue; }
                    chooser.setSelectedFile(out);
                    chooser.approveSelection();
                }
            });
            saved = out.listFiles((d, name) -> name.endsWith("-TableData.csv"));
            if (saved.length == 1) lines = Files.readAllLines(saved[0].toPath());
        }
        assertEquals(1, saved.length);
        assertEquals(MainWindow.frameTable.length + 1, lines.size());
        assertTrue(lines.get(0).startsWith(MainWindow.frameList.getColumnName(0) + ";"), lines.get(0));
    }

    @Test
    void plotsTheAnalyticalDataOfAnalysedLights() throws Exception {
        // the state a star analysis leaves: one result row per frame, its file in column 7
        Object[][] results = new Object[4][];
        for (int i = 0; i < 4; i++) {
            results[i] = new Object[] {100 + i, 1.5f + i, new float[] {1f, 2f, 3f}, 0, 0, 0, true, MainWindow.frameTable[i][2], false};
        }
        MainWindow.starResults = results;
        // the chart type the settings dialog stores
        AstroPixelProcessor.analyticalChartType = "scatter plot";
        AstroPixelProcessor.chartPanel = null;
        new FrameListPanel().display(false, true, null, false, false, false);
        waitForList();
        long end = System.currentTimeMillis() + 30_000;
        while (AstroPixelProcessor.chartPanel == null && System.currentTimeMillis() < end) Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(AstroPixelProcessor.chartContainer.isAncestorOf(AstroPixelProcessor.chartPanel));
            assertEquals(4, AstroPixelProcessor.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));
            assertFalse(((XYLineAndShapeRenderer) AstroPixelProcessor.chartPanel.getChart().getXYPlot().getRenderer()).getBaseLinesVisible());
            // the series of a star analysis under the columns its numbers fill: star counts, FWHM, star shape, image quality
            org.jfree.data.xy.XYDataset data = AstroPixelProcessor.chartPanel.getChart().getXYPlot().getDataset();
            java.util.Set<Comparable<?>> keys = new java.util.HashSet<>();
            for (int s = 0; s < data.getSeriesCount(); s++) keys.add(data.getSeriesKey(s));
            assertEquals(java.util.Set.of("stars", "FWHM", "star shape", "quality"), keys);
        });
    }

    /** Darks, then more lights than fit one sort run: sorted by file name, each frame type's rows stay together and in order. */
    @Test
    void typesAddedInTurnsStayTogetherWhenSortedByName() throws Exception {
        waitForList();
        File[][] batches = {new File[12], new File[24]};
        for (int b = 0; b < 2; b++) {
            for (int i = 0; i < batches[b].length; i++) {
                batches[b][i] = new File(dir.toFile(), (b == 0 ? "dark" : "light") + (100 - i) + ".png");
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", batches[b][i]);
            }
            AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, batches[b], AstroPixelProcessor.frameTypes[b == 0 ? 2 : 0], true, false, false, true, null, null, true));
            waitForList();
        }
        int direction = AstroPixelProcessor.sortOrderToggle.isSelected() ? -1 : 1;
        List<String> types = new java.util.ArrayList<>();
        for (int r = 0; r < MainWindow.frameTable.length; r++) {
            String type = MainWindow.frameTypeOf((String) MainWindow.frameTable[r][1]);
            String name = ((File) MainWindow.frameTable[r][2]).getName();
            if (types.isEmpty() || !types.get(types.size() - 1).equals(type)) {
                assertFalse(types.contains(type), type + " rows split at " + name);
                types.add(type);
            } else {
                String before = ((File) MainWindow.frameTable[r - 1][2]).getName();
                assertTrue(direction * before.compareTo(name) <= 0, before + " before " + name);
            }
        }
    }

    /** Several updaters at once, as the registration, normalization and star reducer savers submit one a saved frame: each keeps its row. */
    @Test
    void updatersRunningAtOnceKeepEachOthersRows() throws Exception {
        int rows = MainWindow.frameTable.length;
        File[] saved = new File[6];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = new File(dir.toFile(), "saved" + i + ".png");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", saved[i]);
        }
        for (File file : saved) {
            AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {file}, AstroPixelProcessor.frameTypes[4], true, false, false, true, null, null, true));
        }
        for (long end = System.currentTimeMillis() + 30_000; MainWindow.frameTable.length < rows + saved.length && System.currentTimeMillis() < end; Thread.sleep(100)) { }
        waitForList();
        assertEquals(rows + saved.length, MainWindow.frameTable.length);
    }

    @Test
    void skippingTheStarAnalysisAsksThenDropsItsResults() throws Exception {
        waitForList();
        // the state a star analysis leaves, then the skip box of tab 3 and Yes in its question
        MainWindow.starResults = new Object[MainWindow.frameTable.length][];
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.skipStarAnalysisCheckBox.doClick());
        pressYesUntil(() -> MainWindow.starResults == null);
        waitForList();
        assertNull(MainWindow.starResults);
        SwingUtilities.invokeAndWait(() -> assertEquals(!AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected(),
            AstroPixelProcessor.cosmicRayReducerCheckBox.isEnabled()));
    }

    /** Clear with the OpenGL viewer this test starts with: the list is emptied on screen too. */
    @Test
    void zClearEmptiesTheListUnderTheOpenGlViewer() throws Exception {
        waitForList();
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.clearButton.doClick());
        pressYesUntil(() -> MainWindow.frameTable == null);
        waitForList();
        assertNull(MainWindow.frameTable);
        SwingUtilities.invokeAndWait(() -> assertEquals(0, MainWindow.frameList.getRowCount()));
    }

    /** A dark opened before the lights, after the list was cleared: the chart marks the viewed light at its place among the lights. */
    @Test
    void zPlotsTheViewedLightAtItsPlaceAmongTheLights() throws Exception {
        File dark = dir.resolve("0.png").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", dark);
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {dark}, AstroPixelProcessor.frameTypes[2], true, false, false, true, null, null, true));
        waitForList();
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {fit, tif, png, jpg}, AstroPixelProcessor.frameTypes[0], true, false, false, true, null, null, true));
        waitForList();
        int rows = MainWindow.frameTable.length;
        assertEquals(dark, MainWindow.frameTable[0][2]);
        Object[][] results = new Object[rows][];
        for (int i = 0; i < rows; i++) {
            results[i] = new Object[] {100 + i, 1.5f + i, new float[] {1f, 2f, 3f}, 0, 0, 0, true, MainWindow.frameTable[i][2], false};
        }
        MainWindow.starResults = results;
        // the last light, the fourth on the chart, is the one in the viewer
        MainWindow.selectedFile = (File) MainWindow.frameTable[rows - 1][2];
        AstroPixelProcessor.chartPanel = null;
        new FrameListPanel().display(false, true, null, AstroPixelProcessor.sortOrderToggle.isSelected(), false, false);
        waitForList();
        long end = System.currentTimeMillis() + 30_000;
        while (AstroPixelProcessor.chartPanel == null && System.currentTimeMillis() < end) Thread.sleep(200);
        double[] viewed = {Double.NaN};
        SwingUtilities.invokeAndWait(() -> {
            for (Object annotation : ((XYLineAndShapeRenderer) AstroPixelProcessor.chartPanel.getChart().getXYPlot().getRenderer()).getAnnotations()) {
                if (annotation instanceof XYTextAnnotation text && MainWindow.imageViewerMarkShort.equals(text.getText())) viewed[0] = text.getX();
            }
        });
        assertEquals(4.0, viewed[0]);
    }

    @Test
    void theAdaptivePedestalBoxAsksToRedoTheNormalization() throws Exception {
        waitForList();
        // the state a normalization with master frames leaves, then the adaptive pedestal box and Yes in its question
        MainWindow.normalizationResults = new Object[4];
        MainWindow.frameTable[0][1] = AstroPixelProcessor.frameTypes[0] + MainWindow.normalisedMark;
        MainWindow.frameTable[1][1] = AstroPixelProcessor.frameTypes[9];
        MainWindow.frameTable[0][7] = "0.5";
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.adaptivePedestalCheckBox.doClick());
        pressYesUntil(() -> MainWindow.normalizationResults == null);
        waitForList();
        assertNull(MainWindow.normalizationResults);
        assertEquals("-", MainWindow.frameTable[0][7]);
    }

    /** Answers Yes to each question shown until the job is done, for up to 30 seconds. */
    private static void pressYesUntil(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    JOptionPane question = window.isShowing() ? find(window, JOptionPane.class, p -> true) : null;
                    if (question != null) question.setValue(JOptionPane.YES_OPTION);
                }
            });
        }
    }
}
