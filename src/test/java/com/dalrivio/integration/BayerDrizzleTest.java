package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fitsConvertors.FitsHelper;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 6) INTEGRATE in Bayer drizzle mode: CFA lights, tab 0 set to their pattern, stacked into colour. */
class BayerDrizzleTest {

    @Test
    void bayerDrizzlesCfaLightsIntoColour(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.cfaPatternComboBox.setSelectedItem("RGGB");
            AstroPixelProcessor.demosaicComboBox.setSelectedItem("Bilinear");
        });
        File[] lights = RegisteredLights.make(dir, "RGGB");
        assertEquals("", RegisteredLights.normalize(lights));   // the demosaiced lights have noise in each colour
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.objectNameField.setText("bayer");
            AstroPixelProcessor.lightRejectionComboBox.setSelectedItem(AstroPixelProcessor.rejectionFilters[3]);
            AstroPixelProcessor.integrationModeComboBox.setSelectedItem(AstroPixelProcessor.integrationModes[2]);
        });
        File stack = IntegrateOptionsTest.integrate("bayer-")[0];
        float[][][] rgb;
        try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits(stack)) {
            rgb = (float[][][]) fits.getHDU(0).getKernel();   // a colour stack of the CFA lights, not a mosaic
        }
        // each colour where its sites are (the lights are not dithered): red and green the sky, the hot row rejected;
        // blue, half the sky, neutralized onto the red background of the reference light
        String[] location = ((String) MainWindow.frameTable[RegisteredLights.indexIn(lights[0])][7]).trim().split("\\s+");
        double neutral = Double.parseDouble(location[0]) - Double.parseDouble(location[2]);
        double[][] expected = {{200, 200, 0, 1}, {200, RegisteredLights.HOT_ROW, 0, 1}, {201, RegisteredLights.HOT_ROW, 1, 1}, {201, 201, 2, 0.5}};
        for (double[] e : expected) {
            int x = (int) e[0], y = (int) e[1];
            double value = e[3] * RegisteredLights.sky(x, y) / 65535 + (e[2] == 2 ? neutral : 0);
            assertEquals(value, rgb[(int) e[2]][y][x], value * 0.005, x + "," + y);
        }
    }
}
