package com.dalrivio.imageLoaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.rawConversion.LibRawConverterTest;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A light in the frame list (FITS, TIFF, PNG, JPEG) loads into the viewer with the step tabs' settings (tab 0, cosmetic correction kappas). */
class LightViewerLoadTest {

    @Test
    void lightLoadsThroughBothViewerLoaders(@TempDir Path dir) throws Exception {
        startIn(dir);
        File light = FrameLoaderTest.write(dir, "light.fits", new short[12][16], null);
        File[] lights = {light, dir.resolve("light.tif").toFile(), dir.resolve("light.png").toFile(), dir.resolve("light.jpg").toFile()};
        ImageIO.write(new BufferedImage(20, 12, BufferedImage.TYPE_USHORT_GRAY), "tiff", lights[1]);
        ImageIO.write(new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB), "png", lights[2]);
        ImageIO.write(new BufferedImage(28, 12, BufferedImage.TYPE_INT_RGB), "jpeg", lights[3]);
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, lights, AstroPixelProcessor.frameTypes[0],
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

        // each chosen as the frame list's double click does, and shown in the viewer
        for (int i = 0; i < lights.length; i++) {
            int row = MainWindow.frameTable.length - 1;
            while (!lights[i].equals(MainWindow.frameTable[row][2])) row--;
            MainWindow.selectedFrameIndex = row;
            SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
            MainWindow.submitLoadForType(lights[i], MainWindow.frameTable[row][19].toString(), AstroPixelProcessor.frameTypes[0]);
            assertEquals("", finish(MainWindow.lightFilterTask));
            SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));
            File shown = lights[i];
            Gui.waitFor(() -> shown.equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null ? true : null);
            assertEquals(16 + 4 * i, ((BufferedImage) PreviewFilter.imageData[1]).getWidth(), shown.getName());
        }
        MainWindow.selectedFrameIndex = index;

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.progressBar.setValue(0));
        assertEquals("", finish(AstroPixelProcessor.primaryExecutor.submit(new FrameLoader2(fileType, light, MainWindow.frameTable, null, null, index))));
        SwingUtilities.invokeAndWait(() -> assertEquals(100, AstroPixelProcessor.progressBar.getValue()));
    }

    /**
     * A DNG and a NEF light (made as DNG structured files with their camera's make and model) go through LibRaw, which
     * the start loads: the frame list shows the NEF's details in their columns, the viewer the DNG's flat sky
     * demosaiced with tab 0's mode.
     */
    @Test
    void rawLightsLoadThroughLibRaw(@TempDir Path dir) throws Exception {
        startIn(dir);
        Assumptions.assumeTrue(AstroPixelProcessor.libRawLoaded, "LibRaw natives not built");
        int[] sky = {800, 1200, 1200, 600};   // R, G, G, B of the RGGB cells
        File dng = dir.resolve("sky.dng").toFile(), nef = dir.resolve("sky.nef").toFile();
        Files.write(dng.toPath(), LibRawConverterTest.dng(48, 36, "Test", "Test Camera", i -> sky[i / 48 % 2 * 2 + i % 2] + i % 7 - 3));
        Files.write(nef.toPath(), LibRawConverterTest.dng(48, 36, "NIKON CORPORATION", "NIKON D7000", i -> sky[i / 48 % 2 * 2 + i % 2]));
        new FrameListUpdater(false, new File[] {dng, nef}, AstroPixelProcessor.frameTypes[0], false, false, false, false, null, null, false).run();
        listShown();
        for (File raw : new File[] {nef, dng}) {
            int row = rowOf(raw);
            MainWindow.selectedFrameIndex = row;
            // as the frame list's double click loads a light
            MainWindow.submitLoadForType(raw, MainWindow.frameTable[row][19].toString(), AstroPixelProcessor.frameTypes[0]);
            assertEquals("", finish(MainWindow.lightFilterTask));
        }
        // the date, camera and CFA columns
        Object[] details = MainWindow.frameTable[MainWindow.frameTable.length - 1];
        assertEquals(List.of("N/A", "NIKON CORPORATION NIKON D7000", "RGGB"), List.of(details[5], details[15], details[18]));
        Raster shown = Gui.waitFor(() -> dng.equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null
                ? ((BufferedImage) PreviewFilter.imageData[1]).getRaster() : null);
        for (int b = 0; b < 3; b++) {
            double[] samples = shown.getSamples(2, 2, 44, 32, b, (double[]) null);
            Arrays.sort(samples);
            assertEquals(sky[b * 3 / 2], samples[samples.length / 2], 5, "band " + b);
            assertEquals(sky[b * 3 / 2], samples[0], 20, "band " + b);
        }
        listShown();   // the list that the loads' master match rebuilds, before the next test writes its own
    }

    /**
     * Keep orientation turns portrait lights in the viewer: a DNG (TIFF Orientation 6) through LibRaw, the same as a
     * NEF through the pure-Java reader (as where LibRaw is missing) and a JPEG (EXIF orientation 6); unticked, each lies as shot,
     * drawn undistorted both ways.
     */
    @Test
    void portraitLightsTurnWithKeepOrientation(@TempDir Path dir) throws Exception {
        startIn(dir);
        Assumptions.assumeTrue(AstroPixelProcessor.libRawLoaded, "LibRaw natives not built");
        File dng = dir.resolve("portrait.dng").toFile(), nef = dir.resolve("portrait.nef").toFile(), jpeg = dir.resolve("portrait.jpg").toFile();
        Files.write(dng.toPath(), LibRawConverterTest.dng(48, 36, "Test", "Test Camera", i -> 1000 + i % 7, 6));
        Files.write(nef.toPath(), LibRawConverterTest.dng(48, 36, "NIKON CORPORATION", "NIKON D7000", i -> 1000 + i % 7, 6));
        java.io.ByteArrayOutputStream shot = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB), "jpeg", shot);
        byte[] plain = shot.toByteArray();
        int afterJfif = 4 + ((plain[4] & 0xff) << 8 | plain[5] & 0xff);
        // an Exif APP1 segment after the JFIF one: a big-endian TIFF directory holding Orientation 6
        byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        try (java.io.OutputStream out = Files.newOutputStream(jpeg.toPath())) {
            out.write(plain, 0, afterJfif);
            out.write(exif);
            out.write(plain, afterJfif, plain.length - afterJfif);
        }
        new FrameListUpdater(false, new File[] {dng, nef, jpeg}, AstroPixelProcessor.frameTypes[0], false, false, false, false, null, null, false).run();
        listShown();
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.keepOrientationCheckBox.setSelected(false));
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        for (File light : new File[] {dng, nef, jpeg}) {
            int row = rowOf(light);
            MainWindow.selectedFrameIndex = row;
            AstroPixelProcessor.libRawLoaded = light != nef;   // the NEF as on a machine without LibRaw
            // as the frame list's double click loads a light
            MainWindow.submitLoadForType(light, MainWindow.frameTable[row][19].toString(), AstroPixelProcessor.frameTypes[0]);
            assertEquals("", finish(MainWindow.lightFilterTask));
            AstroPixelProcessor.libRawLoaded = true;
            Gui.waitFor(() -> light.getName().equals(ImagePanel.statusText) && MainWindow.previewTask.isDone() ? true : null);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(6, ImagePanel.transformCode, light.getName());
            assertEquals(48, ImagePanel.displayImage.getHeight(), light.getName());
            SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
            assertEquals(1, ImagePanel.transformCode, light.getName());
            assertEquals(48, ImagePanel.displayImage.getWidth(), light.getName());
            // the size the CPU viewer draws it at keeps the frame's aspect, as shot and turned back
            assertEquals(48 / 36.0, ImagePanel.imageWidth / (double) ImagePanel.imageHeight, 0.02, light.getName());
            SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
            assertEquals(36 / 48.0, ImagePanel.imageWidth / (double) ImagePanel.imageHeight, 0.02, light.getName());
        }
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.keepOrientationCheckBox.setSelected(false));
        listShown();
    }

    /** Starts the program behind the licence check, with that folder as the work directory. */
    private static void startIn(Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
    }

    /** Waits until the frame list holds that file, and gives its row. */
    private static int rowOf(File file) throws Exception {
        return Gui.waitFor(() -> {
            for (int r = 0; MainWindow.frameTable != null && r < MainWindow.frameTable.length; r++)
                if (file.equals(MainWindow.frameTable[r][2])) return r;
            return null;
        });
    }

    /** Waits until the frame list is shown (its redraw resets the selected frame). */
    static void listShown() throws InterruptedException {
        for (int idle = 0; idle < 10; idle++) {
            Thread.sleep(50);
            if (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() > 0) idle = 0;
        }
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
