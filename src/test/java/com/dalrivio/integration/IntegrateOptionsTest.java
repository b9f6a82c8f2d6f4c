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
 * 6) INTEGRATE with the tab's other options: noise weights with the weight and normalization maps; the lights %
 * slider at 80 %, drizzle, local normalization correction, multi-band blending, and the rejection map saved beside the stack.
 */
class IntegrateOptionsTest {

    /** Integrates from the tab and returns the stack and its maps, by name. */
    static File[] integrate(String prefix) throws Exception {
        IntegrationPanel.integrationFinished = false;   // left set by the integration before
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        assertFalse(IntegrationPanel.integrationFailed);
        File[] saved = IntegrationPanel.integrationSourceDirectory.listFiles((d, name) -> name.startsWith(prefix));
        Arrays.sort(saved);
        return saved;
    }

    @Test
    void drizzlesTheBestLightsWithCorrectionBlendingAndMaps(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));

        // noise weights, no rejection, multi-band blending: light 2's hot row counts as much as its normalized noise allows
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.objectNameField.setText("weights");
            AstroPixelProcessor.weightsComboBox.setSelectedItem(AstroPixelProcessor.weightOptions[4]);
            AstroPixelProcessor.lightRejectionComboBox.setSelectedItem(AstroPixelProcessor.rejectionFilters[0]);
            AstroPixelProcessor.enableMbbCheckBox.setSelected(true);
            AstroPixelProcessor.createDrizzleMapCheckBox.setSelected(true);
            AstroPixelProcessor.createNormalizationMapCheckBox.setSelected(true);
        });
        File[] weighted = integrate("weights-");   // the stack, its normalization map and weight map
        assertEquals(3, weighted.length, Arrays.toString(weighted));
        double hot = (60000 - RegisteredLights.OFFSET[2]) / RegisteredLights.SCALE[2], sky = RegisteredLights.sky(200, RegisteredLights.HOT_ROW);
        double sum = 0, meanWeight = 0;
        for (double scale : RegisteredLights.SCALE) {
            sum += scale * scale;   // 1 / noise², the noise 5 / scale once normalized
            meanWeight += 100 * scale * scale / (1.2 * 1.2) / RegisteredLights.SCALE.length;   // the best light 100
        }
        double share = RegisteredLights.SCALE[2] * RegisteredLights.SCALE[2] / sum;   // 0.11, not 1/7
        assertEquals(share * hot + (1 - share) * sky, IntegrateStepTest.read(weighted[0])[RegisteredLights.HOT_ROW][200] * 65535, hot * 0.003);
        // the weighted dispersion there, and the weights where the blend mask is full (100 × weight, 10000 as 255)
        assertEquals(Math.sqrt(share * (1 - share)) * (hot - sky) / 65535, IntegrateStepTest.read(weighted[1])[RegisteredLights.HOT_ROW][200], 0.01);
        assertEquals(100 * meanWeight * 6.5535 / 256, (int) IntegrateStepTest.read(weighted[2])[200][200] & 0xFF, 3);

        // exposure weights: √t of each light's EXPTIME, the best light 100
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.objectNameField.setText("exposure");
            AstroPixelProcessor.weightsComboBox.setSelectedItem(AstroPixelProcessor.weightOptions[1]);
        });
        double exposureSum = 0;
        for (int k = 0; k < RegisteredLights.SCALE.length; k++) exposureSum += Math.round(100 * Math.sqrt((k + 1) / 7.0));
        share = Math.round(100 * Math.sqrt(3 / 7.0)) / exposureSum;   // light 2: 65 of 510
        assertEquals(share * hot + (1 - share) * sky, IntegrateStepTest.read(integrate("exposure-")[0])[RegisteredLights.HOT_ROW][200] * 65535, hot * 0.003);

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
            AstroPixelProcessor.enableMbbCheckBox.setSelected(true);
            AstroPixelProcessor.createOutlierMapCheckBox.setSelected(true);
        });
        File[] saved = integrate("opts-");
        String names = Arrays.toString(saved);
        assertTrue(names.contains("opts-5-lights-integration"), names);
        assertTrue(names.contains("opts-rejection-map"), names);
        File stack = saved[0];
        double[][] image = IntegrateStepTest.read(stack);
        // drizzled at scale 1 onto the reference light's level
        assertEquals(RegisteredLights.HEIGHT, image.length);
        for (int[] p : new int[][] {{200, 200}, {300, 100}}) {
            assertEquals(RegisteredLights.sky(p[0], p[1]) / 65535, image[p[1]][p[0]], RegisteredLights.sky(p[0], p[1]) / 65535 * 0.01);
        }
    }
}
