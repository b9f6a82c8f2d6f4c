package com.dalrivio.imageLoaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A light in the frame list loads for the viewer with the step tabs' settings (tab 0, cosmetic correction kappas). */
class LightViewerLoadTest {

    @Test
    void lightLoadsThroughBothViewerLoaders(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        File light = FrameLoaderTest.write(dir, "light.fits", new short[12][16], null);
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {light}, AstroPixelProcessor.frameTypes[0],
                true, false, false, true, null, null, true));
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(200);
        // until the list is shown, as the user sees it before choosing a frame
        while ((FrameListUpdater.isRunning || MainWindow.frameTable == null || !FrameListPanel.enabled || FrameListPanel.getCount() > 0)
            && System.currentTimeMillis() < end);
        int index = MainWindow.frameTable.length - 1;
        while (!light.equals(MainWindow.frameTable[index][2])) index--;
        MainWindow.selectedFrameIndex = index;
        String fileType = MainWindow.frameTable[index][19].toString();   // as the frame list's mouse handler passes it

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
        MainWindow.submitLoadForType(light, fileType, AstroPixelProcessor.frameTypes[0]);
        assertEquals("", finish(MainWindow.lightFilterTask));
        SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
        assertEquals("", finish(AstroPixelProcessor.primaryExecutor.submit(new FrameLoader2(fileType, light, MainWindow.frameTable, null, null, index))));
        SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));
    }

    /** Waits for the load; the text of any error dialog it shows (closed here, as the user would) is returned. */
    static String finish(Future<?> load) throws Exception {
        StringBuilder errors = new StringBuilder();
        long end = System.currentTimeMillis() + 60_000;
        while (!load.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (!(window instanceof JDialog) || !window.isShowing() || !((JDialog) window).getTitle().contains("error")) continue;
                    text(window, errors);
                    window.dispose();
                }
            });
        }
        assertTrue(load.isDone());
        return errors.toString();
    }

    static void text(Container container, StringBuilder out) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JTextArea) out.append(((JTextArea) c).getText());
            else if (c instanceof Container) text((Container) c, out);
        }
    }
}
