package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 4) REGISTER, save registered frames, from the program's start: two lights, the second shifted by
 * (12, -7), are analysed and registered, then saved aligned and resampled onto the reference at the
 * tab's scale and interpolation.
 */
class SaveRegisteredStepTest {

    /** The brightest pixel of a saved frame's first plane, and the plane's width. */
    static int[] brightest(File file) throws Exception {
        try (Fits fits = new Fits(file)) {
            Object data = fits.getHDU(0).getKernel();
            while (Array.get(data, 0).getClass().isArray() && Array.get(Array.get(data, 0), 0).getClass().isArray()) data = Array.get(data, 0);
            int[] best = {-1, -1, Array.getLength(Array.get(data, 0))};
            double max = -Double.MAX_VALUE;
            for (int y = 0; y < Array.getLength(data); y++) {
                Object row = Array.get(data, y);
                for (int x = 0; x < Array.getLength(row); x++) {
                    double value = Array.getDouble(row, x);
                    if (value > max) {
                        max = value;
                        best = new int[] {x, y, best[2]};
                    }
                }
            }
            return best;
        }
    }

    @Test
    void savesShiftedLightAlignedOntoReference(@TempDir Path dir) throws Exception {
        double[][] reference = StarAnalysisTest.randomStars(60, 11);
        double[][] shifted = new double[reference.length][];
        for (int i = 0; i < reference.length; i++) shifted[i] = new double[] {reference[i][0] + 12, reference[i][1] - 7, reference[i][2]};
        File a = StarAnalysisStepTest.writeLight(dir, "a.fits", reference, 1);
        File b = StarAnalysisStepTest.writeLight(dir, "b.fits", shifted, 2);
        StarAnalysisStepTest.addLights(dir, a, b);
        StarAnalysisStepTest.press("startStarAnalysis");
        long end = System.currentTimeMillis() + 60_000;
        while (MainWindow.starResults == null && System.currentTimeMillis() < end) Thread.sleep(200);
        StarAnalysisStepTest.press("startAlignment");
        end = System.currentTimeMillis() + 60_000;
        while (!Arrays.stream(MainWindow.frameTable).allMatch(row -> ((String) row[1]).contains(" REG")) && System.currentTimeMillis() < end) Thread.sleep(200);
        StarAnalysisStepTest.closeDialogs();

        File out = dir.resolve("registered").toFile();
        out.mkdirs();
        SaveRegisteredPanel.saveDirectory = out;   // as the directory button's chooser leaves it
        SaveRegisteredPanel.saveDirIsDefault = false;
        // the tab's interpolation and scale: Lanczos-3 at twice the size
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.registeredInterpolationComboBox.setSelectedItem("Lanczos-3");
            AstroPixelProcessor.registeredScaleComboBox.setSelectedItem(2.0f);
            AstroPixelProcessor.fovRotationSlider.setValue(90);
        });
        StarAnalysisStepTest.press("saveRegisteredLights");
        end = System.currentTimeMillis() + 60_000;
        while (out.list().length < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            StarAnalysisStepTest.closeErrors();
            StarAnalysisStepTest.accept("save image");   // the first frame asks for the file settings
        }
        Thread.sleep(1000);
        StarAnalysisStepTest.closeDialogs();
        String[] saved = out.list();
        Arrays.sort(saved);
        assertEquals(2, saved.length, Arrays.toString(saved));
        assertTrue(saved[0].startsWith("a-reg") && saved[1].startsWith("b-reg"), Arrays.toString(saved));
        // twice the size, and the brightest star at the same place in both lights
        int[] star = brightest(new File(out, saved[0]));
        assertEquals(2 * (300 + 7), star[2], 1);   // the canvas holds both frames, 7 pixels apart, turned by the tab's rotation
        assertArrayEquals(star, brightest(new File(out, saved[1])));
    }
}
