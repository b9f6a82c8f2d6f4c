package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 4) REGISTER with the calibrated projective model and save the registered frames, from the program's start: four lights of
 * one camera whose lens bends the field by 4 pixels at 250 from the centre, three of them shifted by up to 14 pixels and turned by up to 0.4 degrees;
 * the stars of the second saved light lie where the same stars of the first lie.
 */
class SaveCalibratedProjectiveTest {

    /** The first plane of a saved frame. */
    static double[][] read(File file) throws Exception {
        try (Fits fits = new Fits(file)) {
            Object data = fits.getHDU(0).getKernel();
            while (Array.get(Array.get(data, 0), 0).getClass().isArray()) data = Array.get(data, 0);
            double[][] image = new double[Array.getLength(data)][Array.getLength(Array.get(data, 0))];
            for (int y = 0; y < image.length; y++) for (int x = 0; x < image[y].length; x++) image[y][x] = Array.getDouble(Array.get(data, y), x);
            return image;
        }
    }

    /** The centroid of the star whose peak is within 3 pixels of (x, y), over its background; null near an edge or a blank. */
    static double[] centroid(double[][] image, int x, int y) {
        int px = x, py = y;
        for (int j = y - 3; j <= y + 3; j++) for (int i = x - 3; i <= x + 3; i++) if (image[j][i] > image[py][px]) { px = i; py = j; }
        double background = Double.MAX_VALUE, sum = 0, sumX = 0, sumY = 0;
        for (int j = py - 6; j <= py + 6; j++) for (int i = px - 6; i <= px + 6; i++) {
            if (image[j][i] == 0) return null;
            if (Math.abs(j - py) == 6 || Math.abs(i - px) == 6) background = Math.min(background, image[j][i]);
        }
        for (int j = py - 4; j <= py + 4; j++) for (int i = px - 4; i <= px + 4; i++) {
            double w = Math.max(0, image[j][i] - background);
            sum += w;
            sumX += w * i;
            sumY += w * j;
        }
        return new double[] {sumX / sum, sumY / sum};
    }

    @Test
    void savedLightLinesUpWithTheReference(@TempDir Path dir) throws Exception {
        double[][] sky = StarAnalysisTest.randomStars(60, 11);
        double[][] motion = {{0, 0, 0}, {12, -7, 0.4}, {-10, 9, -0.3}, {8, 11, 0.2}};
        File[] lights = new File[motion.length];
        for (int n = 0; n < lights.length; n++) {
            double[][] stars = new double[sky.length][];
            double a = Math.toRadians(motion[n][2]);
            for (int i = 0; i < sky.length; i++) {
                double cx = sky[i][0] - 200, cy = sky[i][1] - 150;
                double x = motion[n][0] + Math.cos(a) * cx - Math.sin(a) * cy, y = motion[n][1] + Math.sin(a) * cx + Math.cos(a) * cy;
                double bend = 1 + 4 / 250.0 * (x * x + y * y) / (250 * 250);   // the lens: 4 pixels at 250 from the centre
                stars[i] = new double[] {200 + bend * x, 150 + bend * y, sky[i][2]};
            }
            lights[n] = StarAnalysisStepTest.writeLight(dir, "c" + n + ".fits", stars, n + 1);
        }
        StarAnalysisStepTest.addLights(dir, lights);
        StarAnalysisStepTest.press("startStarAnalysis");
        Gui.waitFor(() -> MainWindow.starResults);
        assertNull(RegistrationModelsTest.start(0, 1, true, null));
        File out = dir.resolve("registered").toFile();
        out.mkdirs();
        SaveRegisteredPanel.saveDirectory = out;   // as the directory button's chooser leaves it
        SaveRegisteredPanel.saveDirIsDefault = false;
        StarAnalysisStepTest.press("saveRegisteredLights");
        for (long end = System.currentTimeMillis() + 60_000; out.list().length < lights.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            StarAnalysisStepTest.accept("save image");   // the first frame asks for the file settings
        }
        Thread.sleep(1000);
        StarAnalysisStepTest.closeDialogs();
        String[] saved = out.list();
        Arrays.sort(saved);
        assertEquals(lights.length, saved.length, Arrays.toString(saved));
        double[][] reference = read(new File(out, saved[0])), light = read(new File(out, saved[1]));
        // the brighter stars of the first saved light, apart from the others and from the edges the lights cut, and the same stars in the second
        double sum = 0;
        int count = 0;
        for (int y = 30; y < reference.length - 30; y++) {
            for (int x = 30; x < reference[y].length - 30; x++) {
                boolean peak = reference[y][x] > 0;
                for (int j = y - 8; j <= y + 8 && peak; j++) for (int i = x - 8; i <= x + 8; i++) if ((i != x || j != y) && reference[j][i] >= reference[y][x]) peak = false;
                double[] a = peak && reference[y][x] > 2 * reference[y][x - 8] ? centroid(reference, x, y) : null, b = a == null ? null : centroid(light, x, y);
                if (b != null) {
                    sum += (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
                    count++;
                }
            }
        }
        assertTrue(count >= 20, "stars found in both: " + count);
        assertTrue(Math.sqrt(sum / count) < 0.3, "rms " + Math.sqrt(sum / count) + " px over " + count + " stars");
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
