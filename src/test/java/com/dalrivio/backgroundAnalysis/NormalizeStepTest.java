package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 5) NORMALIZE from the program's start on registered lights with known offsets and scales. */
class NormalizeStepTest {

    @Test
    void normalizesRegisteredLightsIntoTheFrameList(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));
        RegisteredLights.closeDialogs();
        assertNotNull(MainWindow.normalizationResults);
        assertTrue((Boolean) MainWindow.normalizationResults[3]);
        // per light: reference location and scale, then the light's own; the scales follow the lights'
        double[][][] parameters = new double[lights.length][][];
        Object[][] table = (Object[][]) MainWindow.normalizationResults[0];
        for (int k = 0; k < lights.length; k++) {
            int row = RegisteredLights.indexIn(lights[k]);
            parameters[k] = (double[][]) table[row][0];
            String type = (String) MainWindow.frameTable[row][1];
            assertTrue(type.contains(MainWindow.normalisedMark), java.util.Arrays.toString(MainWindow.frameTable[row]));
            assertTrue(((String) MainWindow.frameTable[row][7]).matches("[-0-9.,E ]+"), (String) MainWindow.frameTable[row][7]);
        }
        for (int k = 1; k < lights.length; k++) {
            if (k == 2) continue;   // its hot row weighs in its dispersion
            assertEquals(RegisteredLights.SCALE[k], parameters[k][3][0] / parameters[0][3][0], 0.05, "light " + k);
            // locations in units of the 16-bit range
            double expected = (RegisteredLights.OFFSET[k] + RegisteredLights.SCALE[k] * parameters[0][2][0] * 65535) / 65535;
            assertEquals(expected, parameters[k][2][0], 2.0 / 65535, "light " + k);
        }
        // a normalized light opens in the viewer as the frame list's double click loads it
        int row = RegisteredLights.indexIn(lights[1]);
        MainWindow.selectedFrameIndex = row;
        MainWindow.flatTask = null;
        MainWindow.submitFrameLoadWithFlags(lights[1], MainWindow.frameTable[row][19].toString(), AstroPixelProcessor.frameTypes[0], row);
        assertEquals("", RegisteredLights.waitFor(() -> MainWindow.flatTask != null && MainWindow.flatTask.isDone()
                && lights[1].equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null));
        assertEquals(RegisteredLights.WIDTH, ((java.awt.image.BufferedImage) PreviewFilter.imageData[1]).getWidth());
    }
}
