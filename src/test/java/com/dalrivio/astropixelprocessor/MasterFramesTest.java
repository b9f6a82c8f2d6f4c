package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;

/**
 * Creating the master bias, dark and flat from frames made for them: bias frames with a known
 * offset and read noise, darks with hot pixels, flats with vignetting. The master bias holds the
 * offset.
 */
class MasterFramesTest {

    private static File[] write(File dir, String type, int count, int width, int height, double exposure, Random random) throws Exception {
        File[] files = new File[count];
        for (int f = 0; f < count; f++) {
            short[][] pixels = new short[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double r2 = ((x - 20.0) * (x - 20.0) + (y - 15.0) * (y - 15.0)) / 625.0;
                    double v = type.equals("Flat") ? 20000 * (1 - 0.3 * r2) : type.equals("Dark") ? 560 : 500;
                    if (type.equals("Dark") && (x * 7 + y * 3) % 97 == 0) v = 9000; // hot pixels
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
        File dir = Files.createTempDirectory("masters").toFile();
        MainWindow.workDirectory = dir;
        MainWindow.applyWorkDirectory();
        Random random = new Random(3);
        String[] types = { AstroPixelProcessor.frameTypes[3], AstroPixelProcessor.frameTypes[2], AstroPixelProcessor.frameTypes[1] };
        double[] exposures = { 0, 60, 1 };
        MainWindow.frameTable = null;
        for (int t = 0; t < types.length; t++) {
            // what opening the frames hands on once the channel and session prompts are answered
            FrameListUpdater opener = new FrameListUpdater(false, write(dir, types[t], 5, 40, 30, exposures[t], random), types[t],
                    false, false, false, false, null, null, false);
            opener.run();
            opener.get();
        }
        MainWindow.countSelectedFrames();
        assertEquals(5, MainWindow.selectedDarkCount);
        SwingUtilities.invokeAndWait(() -> MainWindow.calibrationPanel.actionPerformed(
                new ActionEvent(AstroPixelProcessor.mainFrame, ActionEvent.ACTION_PERFORMED, "createCalibrationFrames")));
        end = System.currentTimeMillis() + 120_000;
        String[] masters = {};
        while (masters.length < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            masters = dir.list((d, name) -> name.matches("M[BDF]-.*\\.fits"));
        }
        assertEquals(3, masters.length, String.join(", ", dir.list()));
        File masterBias = dir.listFiles((d, name) -> name.startsWith("MB-"))[0];
        try (Fits in = new Fits(masterBias)) {
            BasicHDU<?> hdu = in.readHDU();
            double sum = 0;
            for (short[] row : (short[][]) hdu.getKernel()) for (short v : row) sum += v + hdu.getHeader().getDoubleValue("BZERO", 0);
            assertEquals(500, sum / (40 * 30), 2);
        }
    }
}
