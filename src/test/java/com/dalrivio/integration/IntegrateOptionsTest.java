package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.localNormalizationCorrection.LncFitTask;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 6) INTEGRATE with the tab's other options: the lights % slider at 80 %, drizzle, local normalization
 * correction, multi-band blending, and the rejection map saved beside the stack.
 */
class IntegrateOptionsTest {

    @Test
    void drizzlesTheBestLightsWithCorrectionBlendingAndMaps(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.lightsSlider.setValue(80));
        RegisteredLights.waitFor(() -> MainWindow.lightsStackWorker != null && MainWindow.lightsStackWorker.isDone());
        RegisteredLights.waitForList();
        long marked = Arrays.stream(MainWindow.frameTable).filter(row -> ((String) row[13]).contains(MainWindow.stackMark)).count();
        assertEquals(5, marked);   // 80 % of seven lights, the best by quality

        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.objectNameField.setText("opts");
            AstroPixelProcessor.lightRejectionComboBox.setSelectedItem(AstroPixelProcessor.rejectionFilters[3]);
            AstroPixelProcessor.integrationModeComboBox.setSelectedItem(AstroPixelProcessor.integrationModes[1]);
            AstroPixelProcessor.lncDegreeComboBox.setSelectedItem(LncFitTask.degreeNames[1]);
            AstroPixelProcessor.calibrationCheckBox.setSelected(true);
            AstroPixelProcessor.outlierOptionCheckBox.setSelected(true);
        });
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        assertTrue(IntegrationPanel.integrationFinished);
        assertFalse(IntegrationPanel.integrationFailed);
        String[] saved = IntegrationPanel.integrationSourceDirectory.list((d, name) -> name.startsWith("opts-"));
        String names = Arrays.toString(saved);
        assertTrue(names.contains("opts-5-lights-integration"), names);
        assertTrue(names.contains("opts-rejection-map"), names);
        File stack = new File(IntegrationPanel.integrationSourceDirectory, Arrays.stream(saved).filter(n -> n.startsWith("opts-5-lights")).findFirst().get());
        double[][] image = IntegrateStepTest.read(stack);
        // drizzled at scale 1 onto the reference light's level
        assertEquals(RegisteredLights.HEIGHT, image.length);
        for (int[] p : new int[][] {{200, 200}, {300, 100}}) {
            assertEquals(RegisteredLights.sky(p[0], p[1]) / 65535, image[p[1]][p[0]], RegisteredLights.sky(p[0], p[1]) / 65535 * 0.01);
        }
    }
}
