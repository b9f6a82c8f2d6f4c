package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.FrameSaveProcessor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;

/**
 * Tab 2 from the program's start, on frames made for it: bias frames with a known offset and read
 * noise, darks and lights with hot pixels, dark flats, flats and lights with vignetting. The save
 * calibrated frames button first has the calibrate step write the master bias, dark, dark flat and
 * flat (the flats less the dark flat) and the bad pixel map with the values the frames hold and assign
 * them to the lights, then writes the lights calibrated with them.
 */
class MasterFramesTest {

    static File[] write(File dir, String type, int count, int width, int height, double exposure, Random random) throws Exception {
        File[] files = new File[count];
        for (int f = 0; f < count; f++) {
            short[][] pixels = new short[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double r2 = ((x - 128.0) * (x - 128.0) + (y - 96.0) * (y - 96.0)) / 25600.0;
                    double v = type.equals("Flat") ? 20000 * (1 - 0.3 * r2) : type.equals("Dark") ? 560 : type.equals("DarkFlat") ? 3000 : 500;
                    if (type.equals("Light")) v = 560 + 1000 * (1 - 0.3 * r2); // the sky through the vignetting
                    if ((type.equals("Light") || type.equals("Dark")) && (x * 7 + y * 3) % 97 == 0) v = 9000; // hot pixels
                    pixels[y][x] = (short) (v + 10 * random.nextGaussian() - 32768);
                }
            }
            files[f] = new File(dir, type + f + ".fits");
            try (Fits out = new Fits()) {
                BasicHDU<?> hdu = FitsFactory.hduFactory(pixels);
                hdu.getHeader().addValue("BZERO", 32768.0, "");
                hdu.getHeader().addValue("EXPTIME", exposure, "");
                out.addHDU(hdu);
                out.write(files[f]);
            }
        }
        return files;
    }

    /** The text of the message dialogs the program shows, or "" while it shows none. */
    static String errorShown() throws Exception {
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && window.isShowing() && dialog.getContentPane().getComponentCount() > 0
                        && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                    collectText(pane, text);
                }
            }
        });
        return text.toString();
    }

    private static void collectText(java.awt.Container container, StringBuilder text) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof javax.swing.JLabel label) text.append(label.getText()).append(' ');
            if (component instanceof javax.swing.text.JTextComponent area) text.append(area.getText()).append(' ');
            if (component instanceof java.awt.Container inner) collectText(inner, text);
        }
    }

    @Test
    void createsTheMastersFromTheFrameList() throws Exception {
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        FrameLoader.licensed = true;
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
        File dir = Files.createTempDirectory("masters").toFile();
        MainWindow.workDirectory = dir;
        MainWindow.applyWorkDirectory();
        Random random = new Random(3);
        String[] types = { AstroPixelProcessor.frameTypes[3], AstroPixelProcessor.frameTypes[2], AstroPixelProcessor.frameTypes[11],
                AstroPixelProcessor.frameTypes[1], AstroPixelProcessor.frameTypes[0] };
        double[] exposures = { 0, 60, 1, 1, 60 };
        MainWindow.frameTable = null;
        for (int t = 0; t < types.length; t++) {
            // what opening the frames hands on once the channel and session prompts are answered
            FrameListUpdater opener = new FrameListUpdater(false, write(dir, types[t], t == 4 ? 2 : 5, 256, 192, exposures[t], random), types[t],
                    false, false, false, false, null, null, false);
            opener.run();
            opener.get();
            // the frame list panel and the lights-to-stack count rebuild the table from it: the
            // next frames wait for them, as a user's next choice does
            waitForFrameList();
        }
        MainWindow.countSelectedFrames();
        assertEquals(5, MainWindow.selectedDarkCount);
        assertEquals(22, MainWindow.frameTable.length);
        // saving calibrated lights that are not calibrated yet first makes and assigns the masters;
        // first without the adaptive pedestal
        SwingUtilities.invokeAndWait(() -> {
            if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) AstroPixelProcessor.adaptivePedestalCheckBox.doClick();
        });
        SwingUtilities.invokeLater(() -> Gui.find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> "saveCalibratedFrames".equals(b.getActionCommand())).doClick());
        end = System.currentTimeMillis() + 120_000;
        String[] masters = {};
        while (masters.length < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            masters = dir.list((d, name) -> name.matches("(M[BDF]|MDF|BPM)-.*\\.fits"));
            assertEquals("", errorShown());
        }
        assertEquals(5, masters.length, String.join(", ", dir.list()) + ConsolePanel.consoleInstance.getTextArea().getText());
        Thread.sleep(1000);
        // the master bias holds the offset, the master dark the hot pixels, the master flat the vignetting
        assertEquals(500, value(dir, "MB-", 101, 90), 10);
        assertEquals(9000, value(dir, "MD-", 100, 90), 50);
        assertEquals(560, value(dir, "MD-", 101, 90), 10);
        assertEquals(3000, value(dir, "MDF-", 101, 90), 10);
        // the flats less the master dark flat
        assertEquals(11000.0 / 17000, value(dir, "MF-", 0, 0) / value(dir, "MF-", 128, 96), 0.02);
        // the bad pixel map marks the hot pixel (255) and leaves the others (127)
        assertEquals(255, value(dir, "BPM-", 100, 90));
        assertEquals(127, value(dir, "BPM-", 101, 90));

        // the step ends once the masters are assigned to the lights
        do {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> { });
        } while (!CalibrationPanel.calibrationReady);
        waitForFrameList();
        // each light has the three masters and the bad pixel map assigned
        for (File light : dir.listFiles((d, name) -> name.startsWith("Light"))) {
            Object[] assigned = LightFrameCalibrator.findCalibrationDetails(light);
            java.util.Set<Object> masterFiles = new java.util.HashSet<>(java.util.Arrays.asList(assigned[1], assigned[3], assigned[5], assigned[7]));
            assertEquals(java.util.Set.of(dir.listFiles((d, name) -> name.matches("(M[BDF]|BPM)-.*"))), masterFiles, light.getName());
        }

        // then it writes each light less its master dark, divided by its master flat (the saver
        // scales all values alike), the hot pixels gone
        Gui.click(SwingUtilities.getWindowAncestor(Gui.waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, p -> true))), "OK");
        Gui.waitFor(() -> Arrays.stream(MainWindow.frameTable).filter(r -> ((String) r[1]).startsWith(AstroPixelProcessor.frameTypes[4])).count() == 2 ? true : null);
        int x = 10;
        while (value(dir, "BPM-", x, 10) != 127) x++;
        assertEquals(calibrated(dir, 101, 90) / calibrated(dir, x, 10), value(dir, "Light0-cal", 101, 90) / value(dir, "Light0-cal", x, 10), 0.01);
        assertTrue(value(dir, "Light0-cal", 100, 90) < 1.1 * value(dir, "Light0-cal", 101, 90));

        // saved again with tab 2's adaptive pedestal box, the lights hold the pedestal the viewer adds
        // (the sky there, lifted)
        double without = value(dir, "Light0-cal", x, 10);
        for (File saved : dir.listFiles((d, name) -> name.contains("-cal"))) saved.delete();
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.adaptivePedestalCheckBox.doClick());
        SwingUtilities.invokeLater(() -> Gui.find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> "saveCalibratedFrames".equals(b.getActionCommand())).doClick());
        Gui.click(SwingUtilities.getWindowAncestor(Gui.waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, p -> true))), "OK");
        int x0 = x;
        double with = Gui.waitFor(() -> {
            try {
                return value(dir, "Light0-cal", x0, 10);
            } catch (Exception notWrittenYet) {
                return null;
            }
        });
        assertTrue(with > 2 * without, without + " " + with);
    }

    private static double calibrated(File dir, int x, int y) throws Exception {
        return (value(dir, "Light0.", x, y) - value(dir, "MD-", x, y)) / value(dir, "MF-", x, y);
    }

    /** Waits until the frame list and the lights-to-stack count have rebuilt the frame table. */
    static void waitForFrameList() throws Exception {
        // each rebuild may start another: the list must stay idle for a while
        for (int idle = 0; idle < 10; idle++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
            if (FrameListUpdater.isRunning || FrameListPanel.getCount() != 0 || MainWindow.lightsStackWorker == null
                    || !MainWindow.lightsStackWorker.isDone()) idle = 0;
        }
    }

    /** The pixel (x, y) of the file in dir whose name starts with prefix. */
    static double value(File dir, String prefix, int x, int y) throws Exception {
        try (Fits in = new Fits(dir.listFiles((d, name) -> name.startsWith(prefix))[0])) {
            BasicHDU<?> hdu = in.readHDU();
            Object row = ((Object[]) hdu.getKernel())[y];
            // the map is read as the 8-bit samples it holds
            if (row instanceof byte[] bytes) return bytes[x] & 0xff;
            double v = row instanceof short[] shorts ? shorts[x] : ((float[]) row)[x];
            return v * hdu.getHeader().getDoubleValue("BSCALE", 1) + hdu.getHeader().getDoubleValue("BZERO", 0);
        }
    }
}
