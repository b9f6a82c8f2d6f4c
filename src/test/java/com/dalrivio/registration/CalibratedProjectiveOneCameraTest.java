package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;

import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 4) REGISTER with the calibrated projective model from the program's start: six 512 x 512 lights of one camera, shifted by up
 * to 14 pixels and turned by up to half a degree, on which each pair's own focal length search scatters; every point of a light
 * goes where the same point of the reference goes.
 */
class CalibratedProjectiveOneCameraTest {

    @Test
    void lightsOfOneCameraLineUp(@TempDir Path dir) throws Exception {
        int size = 512;
        Random random = new Random(3);
        double[][] sky = new double[70][];
        for (int i = 0; i < sky.length; i++) sky[i] = new double[] {20 + random.nextDouble() * (size - 40), 20 + random.nextDouble() * (size - 40), 3000 + random.nextDouble() * 30000};
        double[][] motion = new double[6][];
        File[] lights = new File[motion.length];
        for (int n = 0; n < lights.length; n++) {
            motion[n] = n == 0 ? new double[3] : new double[] {random.nextDouble() * 28 - 14, random.nextDouble() * 28 - 14, Math.toRadians(random.nextDouble() - 0.5)};
            // a 16-bit FITS light: background 1000 with noise, the stars as Gaussians of sigma 1.6
            Random noise = new Random(100 + n);
            short[][] data = new short[size][size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double value = 1000 + 20 * noise.nextGaussian();
                    for (double[] star : sky) {
                        double[] p = RegistrationModelsTest.turn(motion[n], size, size, star[0], star[1], 1);
                        double d2 = (x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]);
                        if (d2 < 81) value += star[2] * Math.exp(-d2 / (2 * 1.6 * 1.6));
                    }
                    data[y][x] = (short) ((int) Math.min(65535, value) - 32768);
                }
            }
            lights[n] = dir.resolve("s" + n + ".fits").toFile();
            try (Fits fits = new Fits()) {
                fits.addHDU(FitsFactory.hduFactory(data));
                fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
                fits.write(lights[n]);
            }
        }
        StarAnalysisStepTest.addLights(dir, lights);
        StarAnalysisStepTest.press("startStarAnalysis");
        Gui.waitFor(() -> MainWindow.starResults);
        assertNull(RegistrationModelsTest.start(0, 1, true, null));
        // the frame list's rows hold the lights in its own order
        int[] light = new int[lights.length];
        int reference = -1;
        for (int row = 0; row < lights.length; row++) {
            light[row] = java.util.Arrays.asList(lights).indexOf(MainWindow.registrationTarget[row][0][3]);
            if (RegistrationPanel.referenceFrameString.equals(MainWindow.registrationTarget[row][0][2])) reference = row;
        }
        for (int row = 0; row < lights.length; row++) {
            for (double[] point : new double[][] {{50, 50}, {462, 50}, {50, 462}, {462, 462}, {256, 256}}) {
                // a point of the light and the same point of the sky in the reference, both through their transformations
                double[] a = RegistrationModelsTest.map((Object[]) MainWindow.registrationTarget[row][0][8], point);
                double[] onSky = RegistrationModelsTest.turn(motion[light[row]], size, size, point[0], point[1], -1);
                double[] b = RegistrationModelsTest.map((Object[]) MainWindow.registrationTarget[reference][0][8],
                        RegistrationModelsTest.turn(motion[light[reference]], size, size, onSky[0], onSky[1], 1));
                assertTrue(Math.hypot(a[0] - b[0], a[1] - b[1]) < 0.3, "light " + light[row] + " point " + point[0] + "," + point[1] + ": " + Math.hypot(a[0] - b[0], a[1] - b[1]));
            }
        }
    }

    /** Back to the tab's defaults, which are saved with the settings at exit. */
    @AfterEach
    void resetModel() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
            AstroPixelProcessor.distortionCorrectionBox.setSelected(false);
        });
    }
}
