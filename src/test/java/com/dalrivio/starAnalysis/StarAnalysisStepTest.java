package com.dalrivio.starAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 3) ANALYSE STARS from the program's start: two star-field lights in the frame list, analysed from the tab's button. */
public class StarAnalysisStepTest {

    /** Writes a star field as a 16-bit FITS light. */
    public static File writeLight(Path dir, String name, double[][] stars, long seed) throws Exception {
        BufferedImage image = StarAnalysisTest.starField(stars, seed);
        short[][] data = new short[image.getHeight()][image.getWidth()];
        for (int y = 0; y < data.length; y++) {
            for (int x = 0; x < data[y].length; x++) data[y][x] = (short) (image.getRaster().getSample(x, y, 0) - 32768);
        }
        File file = dir.resolve(name).toFile();
        try (Fits fits = new Fits()) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            fits.write(file);
        }
        return file;
    }

    /** Starts the program and adds the lights to the frame list as its open action does. */
    public static void addLights(Path dir, File... lights) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, lights, AstroPixelProcessor.frameTypes[0],
                true, false, false, true, null, null, true));
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(200);
        while ((FrameListUpdater.isRunning || MainWindow.frameTable == null || MainWindow.frameTable.length < lights.length)
                && System.currentTimeMillis() < end);
    }

    /** Presses the button of the given action command in the main window's step tabs. */
    public static void press(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(AstroPixelProcessor.mainTabbedPane, command).doClick());
    }

    static JButton find(Container container, String command) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button && command.equals(button.getActionCommand())) return button;
            if (component instanceof Container child) {
                JButton found = find(child, command);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) if (window instanceof JDialog && window.isShowing()) window.dispose();
        });
    }

    /** Closes the error dialogs a job shows, as the user would. */
    public static void closeErrors() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getTitle().toLowerCase().contains("error")) {
                    dialog.dispose();
                }
            }
        });
    }

    /** Accepts the dialog of the given title with its OK button, as the user would. */
    public static void accept(String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                    JButton ok = findText(dialog, "OK");
                    if (ok != null) ok.doClick();
                }
            }
        });
    }

    static JButton findText(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button && text.equals(button.getText())) return button;
            if (component instanceof Container child) {
                JButton found = findText(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void analysesSelectedLightsIntoTheFrameList(@TempDir Path dir) throws Exception {
        double[][] stars = StarAnalysisTest.randomStars(60, 3);
        addLights(dir, writeLight(dir, "a.fits", stars, 5), writeLight(dir, "b.fits", stars, 6));
        int[] dividers = { AstroPixelProcessor.mainSplitPane.getDividerLocation(), AstroPixelProcessor.imageSplitPane.getDividerLocation() };
        press("startStarAnalysis");
        long end = System.currentTimeMillis() + 90_000;
        while (MainWindow.starResults == null && System.currentTimeMillis() < end) Thread.sleep(200);
        closeDialogs();
        // the results chart shows below, and again when the frame list's menu plots the results; the step
        // tabs and viewer keep their height (as a share of the window, whose status bar grows a little
        // while busy), the step-tab column its width
        com.dalrivio.astropixelprocessor.Gui.waitFor(() -> AstroPixelProcessor.tabbedPane.getSelectedIndex() == 1 ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
            java.awt.Rectangle cell = MainWindow.frameList.getCellRect(0, 2, true);
            MainWindow.frameList.dispatchEvent(new java.awt.event.MouseEvent(MainWindow.frameList, java.awt.event.MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
        javax.swing.JMenuItem plot = com.dalrivio.astropixelprocessor.Gui.waitFor(() -> com.dalrivio.astropixelprocessor.Gui.inWindows(javax.swing.JMenuItem.class, item -> "plot analytical data".equals(item.getText())));
        SwingUtilities.invokeLater(plot::doClick);
        com.dalrivio.astropixelprocessor.Gui.waitFor(() -> {
            javax.swing.JOptionPane question = com.dalrivio.astropixelprocessor.Gui.inWindows(javax.swing.JOptionPane.class, pane -> true);
            if (question != null) {
                // one series ticked, then OK
                com.dalrivio.astropixelprocessor.Gui.find(question, javax.swing.JCheckBox.class, box -> true).setSelected(true);
                question.setValue(javax.swing.JOptionPane.OK_OPTION);
            }
            return AstroPixelProcessor.tabbedPane.getSelectedIndex() == 1 ? true : null;
        });
        assertEquals(dividers[0], AstroPixelProcessor.mainSplitPane.getDividerLocation(), 20);
        assertEquals(dividers[1], AstroPixelProcessor.imageSplitPane.getDividerLocation());
        assertNotNull(MainWindow.starResults);
        for (int i = 0; i < 2; i++) {
            Object[] result = MainWindow.starResults[i];
            assertTrue((Boolean) result[6]);
            assertTrue((Integer) result[0] >= 20, "stars found: " + result[0]);
            assertEquals(400, result[4]);
            assertTrue(Integer.parseInt(((String) MainWindow.frameTable[i][6]).replaceAll("[^0-9]", "")) >= 20, (String) MainWindow.frameTable[i][6]);
        }
        // a second analysis of the same lights, the frame list sorted by star analysis: no error dialog
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.sortColumnComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[5]));
        press("startStarAnalysis");
        end = System.currentTimeMillis() + 90_000;
        while (MainWindow.starResults == null && System.currentTimeMillis() < end) Thread.sleep(200);
        Thread.sleep(1000);
        assertNull(com.dalrivio.astropixelprocessor.Gui.inWindows(javax.swing.JTextArea.class, area -> area.isShowing() && area.getText().contains("Encountered error")));
        closeDialogs();
        assertNotNull(MainWindow.starResults);
    }
    /** The frame view's fifth mode ("session"): a double click on a light shows its star map, the tab's settings read. */
    @Test
    void sessionModeShowsTheStarMapOfTheLight(@TempDir Path dir) throws Exception {
        File light = writeLight(dir, "s.fits", StarAnalysisTest.randomStars(60, 3), 5);
        addLights(dir, light);
        int row = com.dalrivio.astropixelprocessor.Gui.waitFor(() -> {
            for (int i = 0; MainWindow.frameTable != null && i < MainWindow.frameTable.length; i++) if (light.equals(MainWindow.frameTable[i][2])) return i;
            return null;
        });
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.filterComboBox.setSelectedItem("session"));
        // a double click: the second press counts only once the first press's delay worker runs, so under load it is pressed again
        long end = System.currentTimeMillis() + 90_000;
        while (!("starmap-s.fits".equals(com.dalrivio.imageViewer.ImagePanel.statusText)
                && MainWindow.summaryLabel.getText().startsWith("Number of stars")) && System.currentTimeMillis() < end) {
            for (int click = 0; click < 2; click++) {
                SwingUtilities.invokeAndWait(() -> {
                    AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
                    java.awt.Rectangle cell = MainWindow.frameList.getCellRect(row, 2, true);
                    MainWindow.frameList.dispatchEvent(new java.awt.event.MouseEvent(MainWindow.frameList, java.awt.event.MouseEvent.MOUSE_PRESSED,
                            System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
                });
                Thread.sleep(100);
            }
            // the star map of the 400 px light in the viewer, the stars counted in the summary
            for (long wait = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < wait && !("starmap-s.fits".equals(com.dalrivio.imageViewer.ImagePanel.statusText)
                    && MainWindow.summaryLabel.getText().startsWith("Number of stars")); ) Thread.sleep(200);
        }
        closeDialogs();
        assertEquals(400, MainWindow.imagePanel.image.getWidth());
        java.util.regex.Matcher count = java.util.regex.Pattern.compile("Number of stars: (\\d+)").matcher(MainWindow.summaryLabel.getText());
        assertTrue(count.find() && Integer.parseInt(count.group(1)) >= 20, MainWindow.summaryLabel.getText());
        // the bar reaches 100 a little after the viewer shows the map
        com.dalrivio.astropixelprocessor.Gui.waitFor(() -> AstroPixelProcessor.progressBar.getValue() == 100 ? true : null);
    }
}
