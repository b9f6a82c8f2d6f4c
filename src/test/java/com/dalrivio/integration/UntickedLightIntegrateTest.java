package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 6) INTEGRATE pressed again once a light that registration leaves out is unticked; a class of its own, so it starts from an empty frame list. */
class UntickedLightIntegrateTest {

    /** The star-less light, whose star analysis failed, unticked in the frame list: integrate pressed again stacks the four others. */
    @Test
    void integratesTheTickedLightsOnceAFailedLightIsUnticked(@TempDir Path dir) throws Exception {
        File[] lights = IntegrateChainTest.lights(dir, 4);
        StarAnalysisStepTest.addLights(dir, lights);
        RegisteredLights.waitForList();
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.objectNameField.setText("unticked"));
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        Gui.waitFor(() -> {   // the star analysis warns for the star-less light: OK, as the user does
            JOptionPane warning = Gui.inWindows(JOptionPane.class, pane -> true);
            if (warning != null) warning.setValue(JOptionPane.OK_OPTION);
            return IntegrationPanel.integrationFinished ? true : null;
        });
        RegisteredLights.waitForList();
        assertTrue(IntegrationPanel.integrationFailed);
        int row = RegisteredLights.indexIn(lights[4]);
        SwingUtilities.invokeAndWait(() -> MainWindow.frameList.setValueAt(false, row, MainWindow.frameList.convertColumnIndexToView(0)));
        RegisteredLights.waitForList();
        IntegrationPanel.integrationFinished = false;
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        assertTrue(!IntegrationPanel.integrationFailed);
        assertEquals(1, IntegrationPanel.integrationSourceDirectory.listFiles((d, name) -> name.startsWith("unticked-4-lights-integration")).length);
    }
}
