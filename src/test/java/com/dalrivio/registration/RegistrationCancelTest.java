package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.StarAnalysisStepTest;
import com.dalrivio.starAnalysis.StarAnalysisTest;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 4) REGISTER from the program's start, two lights in the frame list analysed and registered, then a start that is cancelled. */
class RegistrationCancelTest {

    /**
     * Cancel on the calibrated projective prompt (a start without distortion correction), after two lights in the frame list
     * were analysed and registered: the registration, its field of view and the frame list's values stay, no error shows, its
     * frames can be saved, and the next start registers again.
     */
    @Test
    void cancelOnCalibratedProjectivePromptKeepsTheRegistration(@TempDir Path dir) throws Exception {
        double[][] reference = StarAnalysisTest.randomStars(60, 11);
        double[][] shifted = new double[reference.length][];
        for (int i = 0; i < reference.length; i++) shifted[i] = new double[] {reference[i][0] + 12, reference[i][1] - 7, reference[i][2]};
        StarAnalysisStepTest.addLights(dir, StarAnalysisStepTest.writeLight(dir, "a.fits", reference, 1), StarAnalysisStepTest.writeLight(dir, "b.fits", shifted, 2));
        StarAnalysisStepTest.press("startStarAnalysis");
        Gui.waitFor(() -> MainWindow.starResults);
        assertNull(RegistrationModelsTest.start(0, 0, true, null));
        String fieldOfView = Gui.waitFor(() -> AstroPixelProcessor.fovLabel.getText().startsWith("FOV [4") ? AstroPixelProcessor.fovLabel.getText() : null);
        Object registration = MainWindow.registrationTarget[1][0][8];
        Object[] rms = {MainWindow.frameTable[0][14], MainWindow.frameTable[1][14]};
        assertTrue(((String) MainWindow.frameTable[1][1]).contains(" REG"), (String) MainWindow.frameTable[1][1]);
        assertNull(RegistrationModelsTest.start(0, 1, false, "Cancel"));
        assertSame(registration, MainWindow.registrationTarget[1][0][8]);
        assertArrayEquals(rms, new Object[] {MainWindow.frameTable[0][14], MainWindow.frameTable[1][14]});
        // the kept registration shows its field of view again and its frames can be saved
        Gui.waitFor(() -> AstroPixelProcessor.fovLabel.getText().equals(fieldOfView) ? true : null);
        java.io.File out = dir.resolve("registered").toFile();
        out.mkdirs();
        SaveRegisteredPanel.saveDirectory = out;
        SaveRegisteredPanel.saveDirIsDefault = false;
        StarAnalysisStepTest.press("saveRegisteredLights");
        for (long end = System.currentTimeMillis() + 60_000; out.list().length < 2 && System.currentTimeMillis() < end; Thread.sleep(200)) {
            StarAnalysisStepTest.accept("save image");   // the first frame asks for the file settings
        }
        assertEquals(2, out.list().length);
        // the saved frames join the frame list, which is then rebuilt
        Gui.waitFor(() -> MainWindow.frameTable.length == 4 && AstroPixelProcessor.primaryExecutor.getActiveCount() == 0
                && AstroPixelProcessor.primaryExecutor.getQueue().isEmpty() ? true : null);
        StarAnalysisStepTest.closeDialogs();
        assertNull(RegistrationModelsTest.start(0, 1, true, null));
        assertNotSame(registration, MainWindow.registrationTarget[1][0][8]);
        assertTrue((Boolean) MainWindow.registrationTarget[1][0][4]);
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
