/*
 * Builds the registered lights, unticks the reference light in the frame list, then runs the
 * regular add-scale normalization from tab 5. It checks that light 1 still gets parameters scaled
 * against that reference. Error dialog text found while waiting is collected and must be empty.
 */
package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 5) NORMALIZE in the regular mode once the registration reference is unticked; a class of its own, so it starts from an empty frame list. */
class UntickedReferenceNormalizeTest {

    @Test
    void normalizesTheTickedLightsAgainstAnUntickedReference(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        int reference = RegisteredLights.indexIn(lights[0]);
        // The model column 0 is converted to its view index because JTable.setValueAt takes view
        // columns.
        SwingUtilities.invokeAndWait(() -> MainWindow.frameList.setValueAt(false, reference, MainWindow.frameList.convertColumnIndexToView(0)));
        RegisteredLights.waitForList();
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.normalizationModeComboBox.setSelectedItem(AstroPixelProcessor.normalizationModes[0]);
            AstroPixelProcessor.normalizationMethodComboBox.setSelectedItem("add-scale");
        });
        // Reset so the first wait ends only once this run sets the flag.
        NormalizationPanel.overrideA = false;
        RegisteredLights.click("5) NORMALIZE", "fixNormalization");
        String errors = RegisteredLights.waitFor(() -> NormalizationPanel.overrideA);
        // Only light 1's mark is awaited, not every light as normalize() does.
        errors += RegisteredLights.waitFor(() -> ((String) MainWindow.frameTable[RegisteredLights.indexIn(lights[1])][1]).contains(MainWindow.normalisedMark));
        RegisteredLights.waitForList();
        RegisteredLights.closeDialogs();
        assertEquals("", errors);
        // the ticked lights are brought to the unticked reference's background
        Object[][] table = (Object[][]) MainWindow.normalizationResults[0];
        double[][] parameters = (double[][]) table[RegisteredLights.indexIn(lights[1])][0];
        assertTrue(parameters != null && parameters[0] != null, "light 1 has normalization parameters");
        // Index 3 is the light's scale and index 1 the reference's, so for light 1 the ratio
        // should be near SCALE[1] = 1.2.
        assertEquals(RegisteredLights.SCALE[1], parameters[3][0] / parameters[1][0], 0.05);
    }
}
