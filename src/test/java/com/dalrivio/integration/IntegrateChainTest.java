/*
 * Runs the whole chain from an empty frame list: five synthetic FITS lights are added, integrate
 * is pressed with no earlier step run, and the test then checks that every light carries both the
 * registered and the normalised mark and that exactly one stack file was written. The lights
 * builder is shared with the unticked-light test, which asks for a star-less light by index; here
 * -1 matches no index, so all five lights hold stars.
 */
package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 6) INTEGRATE pressed from the program's start on lights only loaded: the stars are analysed, the lights registered and normalized first. */
class IntegrateChainTest {

    @Test
    void integratesLightsJustLoadedThroughTheStepsBefore(@TempDir Path dir) throws Exception {
        // Index -1 never equals a loop index k, so no light is left star-less.
        File[] lights = lights(dir, -1);
        StarAnalysisStepTest.addLights(dir, lights);
        RegisteredLights.waitForList();
        FitsHelper.objectNameSet = true;
        // The field is set on the event thread; its text becomes the stack's file prefix, which
        // the listFiles filter below matches.
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.objectNameField.setText("chain"));
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        assertTrue(IntegrationPanel.integrationFinished && !IntegrationPanel.integrationFailed);
        for (File light : lights) {
            // Column 1 of the frame table holds the light's type text, to which the registered and
            // normalised marks are added.
            String type = (String) MainWindow.frameTable[RegisteredLights.indexIn(light)][1];
            assertTrue(type.contains(MainWindow.registeredMark) && type.contains(MainWindow.normalisedMark), type);
        }
        // aligned: the brightest star keeps the peak it has in one light (in units of the 16-bit range)
        File[] stack = IntegrationPanel.integrationSourceDirectory.listFiles((d, name) -> name.startsWith("chain-5-lights-integration"));
        assertEquals(1, stack.length);
        // read adds BZERO back, so this maximum is in raw counts; dividing by 65535 puts it in the
        // stack's units for the 3 % comparison on the next line.
        double peak = max(IntegrateStepTest.read(lights[0])) / 65535;
        assertEquals(peak, max(IntegrateStepTest.read(stack[0])), 0.03 * peak);
    }

    /** Five 320 px lights of one star field, light k shifted by (3k, -2k); the star-less one (if any) holds the background alone. */
    static File[] lights(Path dir, int starless) throws Exception {
        double[][] stars = StarAnalysisTest.randomStars(60, 3);
        // A fixed seed keeps the noise the same on every run.
        java.util.Random random = new java.util.Random(5);
        File[] lights = new File[5];
        for (int k = 0; k < lights.length; k++) {
            short[][] pixels = new short[320][320];
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 320; x++) {
                    double value = 1000 + 20 * random.nextGaussian();
                    // Each star adds a Gaussian with 2σ² = 5.12 (σ = 1.6 px), centred at (star[0]
                    // + 3k, star[1] - 2k), which gives light k its shift.
                    if (k != starless) for (double[] star : stars) value += star[2] * Math.exp(-(Math.pow(x - star[0] - 3 * k, 2) + Math.pow(y - star[1] + 2 * k, 2)) / 5.12);
                    // Stored as signed short 32768 below the value; the BZERO of 32768 written
                    // below restores it, so 1000 is stored as -31768 and read back as 1000.
                    pixels[y][x] = (short) (Math.round(value) - 32768);
                }
            }
            lights[k] = dir.resolve("light" + k + ".fits").toFile();
            try (Fits fits = new Fits()) {
                fits.addHDU(nom.tam.fits.FitsFactory.hduFactory(pixels));
                fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
                fits.write(lights[k]);
            }
        }
        return lights;
    }

    /**
     * Starting at 0 is enough here because every image read back holds positive levels.
     */
    private static double max(double[][] image) {
        double max = 0;
        for (double[] row : image) for (double value : row) max = Math.max(max, value);
        return max;
    }
}
