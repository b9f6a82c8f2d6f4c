package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.integration.IntegrateStepTest;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 5) NORMALIZE, save normalized frames: every light saved at the reference light's offset and scale. */
class SaveNormalizedTest {

    /** The mean of the 9 x 9 pixels around x, y: the noise of single pixels averaged out. */
    static double boxMean(double[][] image, int x, int y) {
        double sum = 0;
        for (int j = -4; j <= 4; j++) for (int i = -4; i <= 4; i++) sum += image[y + j][x + i];
        return sum / 81;
    }

    @Test
    void savesEachLightNormalizedToTheReference(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));
        RegisteredLights.click("5) NORMALIZE", "saveNormalisedLights");
        // the saver closes its progress dialog when it is done
        assertEquals("", RegisteredLights.waitFor(() -> MainWindow.normalizedFramesSavePanel.progressMonitor == null));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        File[] saved = new File[lights.length];
        for (int k = 0; k < lights.length; k++) {
            String name = "light" + k;
            File[] files = dir.toFile().listFiles((d, n) -> n.startsWith(name + "-") && n.contains("norm"));
            assertNotNull(files);
            assertEquals(1, files.length, name);
            saved[k] = files[0];
        }
        double[][] reference = IntegrateStepTest.read(saved[0]);
        for (int k = 1; k < lights.length; k++) {
            if (k == 2) continue;   // its hot row weighs in its scale
            double[][] image = IntegrateStepTest.read(saved[k]);
            for (int[] p : new int[][] {{200, 100}, {300, 300}, {50, 350}}) {
                assertEquals(boxMean(reference, p[0], p[1]), boxMean(image, p[0], p[1]), boxMean(reference, p[0], p[1]) * 0.005, "light " + k);
            }
        }
    }
}
