package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Assigning masters to a light: of two master darks the one with the light's exposure is taken,
 * with the master bias and master flat of the same sensor size; a master of another size is not.
 */
class AssignMastersTest {

    private static Object[] row(String type, String name, double exposure, int width) {
        Object[] row = new Object[20];
        row[0] = true;
        row[1] = type;
        row[2] = new File(name);
        row[3] = exposure;
        row[4] = -10.0;
        row[15] = "L";
        row[17] = new int[] { width, 2000 };
        row[18] = "no";
        row[19] = "no";
        return row;
    }

    @Test
    void takesTheMastersThatFitTheLight() throws Exception {
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        AstroPixelProcessor.initialize();
        new NativeLibraryLoader2().execute();
        AstroPixelProcessor.launch();
        long end = System.currentTimeMillis() + 120_000;
        while (!ApplicationStartupWorker.launched && System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) window.dispose();
                }
            });
            Thread.sleep(200);
        }
        assertTrue(ApplicationStartupWorker.launched);
        StartedProgram.cancelWorkDirectoryChooser();
        String[] types = AstroPixelProcessor.frameTypes;
        MainWindow.frameTable = new Object[][] { row(types[0], "light.fits", 300, 3000),
                row(types[9], "bias.fits", 0, 3000), row(types[8], "dark60.fits", 60, 3000),
                row(types[8], "dark300.fits", 300, 3000), row(types[8], "dark300-small.fits", 300, 1500),
                row(types[7], "flat.fits", 1, 3000) };
        MainWindow.secondaryRows = null;
        MatchCalibrationMasters matcher = new MatchCalibrationMasters();
        MainWindow.lightCalibrationDetails = new Object[0][];
        matcher.execute();
        end = System.currentTimeMillis() + 30_000;
        while (MainWindow.lightCalibrationDetails.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object[] light = MainWindow.lightCalibrationDetails[0];
        assertEquals(new File("bias.fits"), light[1]);
        assertEquals(new File("dark300.fits"), light[3]);
        assertEquals(new File("flat.fits"), light[5]);
        assertEquals(null, light[7]);
    }

    /** Lights opened with a channel take the master dark opened with that channel. */
    @Test
    void takesTheMasterDarkOfTheLightsChannel() throws Exception {
        StartedProgram.start();
        // the frame list rebuild that an earlier match started writes its own table back when it ends
        for (int idle = 0; idle < 10; idle++) {
            Thread.sleep(50);
            if (FrameListUpdater.isRunning || MainWindow.lightsStackWorker != null && !MainWindow.lightsStackWorker.isDone()) idle = 0;
        }
        String[] types = AstroPixelProcessor.frameTypes;
        MainWindow.frameTable = new Object[][] { row(types[0], "light.fits", 300, 3000),
                row(types[8], "dark-red.fits", 300, 3000), row(types[8], "dark-lum.fits", 300, 3000) };
        // the channels the open prompts gave the frames
        MainWindow.secondaryRows = new Object[][] { { new File("light.fits"), new String[] { "Luminance" }, null },
                { new File("dark-red.fits"), new String[] { "Red" }, null }, { new File("dark-lum.fits"), new String[] { "Luminance" }, null } };
        MainWindow.lightCalibrationDetails = new Object[0][];
        new MatchCalibrationMasters().execute();
        long end = System.currentTimeMillis() + 30_000;
        while (MainWindow.lightCalibrationDetails.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(new File("dark-lum.fits"), MainWindow.lightCalibrationDetails[0][3]);
    }
}
