package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The step tabs' settings, the frame list divider and the console off, stored by an earlier session, come back at the start; the first two are stored again at exit. */
class SettingsSavedTest {

    @Test
    void startRestoresAndExitStoresTheStepTabSettings() throws Exception {
        // what an earlier session left in the store
        Preferences root = Preferences.userRoot().node("astropixelprocessor");
        root.node("Tab2").putInt("masterdark.integrate.index", 2);
        root.node("Tab2").putBoolean("adaptive.pedestalactive", true);
        root.node("Tab6").putBoolean("create.outliermap.active", true);
        root.node("Tab6").putBoolean("integrate.localnorm.active", true);
        root.node("Tab0").put("demosaic.algorithm", "Bilinear");
        root.putInt("topBottomSplitPane.divider.location", 300);
        root.putBoolean("console.mode", false);
        root.flush();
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
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, AstroPixelProcessor.darkIntegrationComboBox.getSelectedIndex());
            assertTrue(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected());
            assertTrue(AstroPixelProcessor.createOutlierMapCheckBox.isSelected());
            assertTrue(AstroPixelProcessor.localNormalizationCheckBox.isSelected());
            assertEquals("Bilinear", AstroPixelProcessor.demosaicComboBox.getSelectedItem());
            // the frame list divider where the last session left it, then moved
            assertEquals(300, AstroPixelProcessor.mainSplitPane.getDividerLocation());
            AstroPixelProcessor.mainSplitPane.setDividerLocation(250);
            // the console off: no console tab
            assertEquals(-1, AstroPixelProcessor.tabbedPane.indexOfTab("CONSOLE OUTPUT"));
            AstroPixelProcessor.darkIntegrationComboBox.setSelectedIndex(1);
            AstroPixelProcessor.lightKappaLowComboBox.setSelectedIndex(12);
            AstroPixelProcessor.normalizedInterpolationComboBox.setSelectedIndex(2);
        });
        // what the exit confirmation runs before System.exit
        AstroPixelProcessor.saveSettings();
        assertEquals(1, root.node("Tab2").getInt("masterdark.integrate.index", -1));
        assertEquals(12, root.node("Tab6").getInt("outlier.rejkappalow.index", -1));
        assertEquals(2, root.node("Tab5").getInt("savenormalized.interpolation.index", -1));
        assertEquals(250, root.getInt("topBottomSplitPane.divider.location", -1));
        // the next test starts from an empty store
        root.removeNode();
    }
}
