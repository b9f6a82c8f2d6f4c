package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

/** The step tabs' settings, the frame list divider and column order, the thread count and the console off, stored by an earlier session, come back at the start; the first two are stored again at exit. */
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
        root.putInt("number.cpu.threads", 2);
        byte[] columnOrder = {2, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        root.putByteArray("framelist.column.order", columnOrder);
        root.node("Tab6").putInt("integrate.method.index", 1);
        root.node("Tab6").putInt("mbb.percentage", 17);
        root.node("Tab1").putBoolean("multi.channel.processingactive", true);
        root.node("Tab1").putBoolean("multi.session.processingactive", true);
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
            // the thread count reaches the pools and the math library, the column order the frame list
            assertEquals(2, AstroPixelProcessor.primaryExecutor.getMaximumPoolSize());
            assertEquals(2, org.ejml.concurrency.EjmlConcurrency.getMaxThreads());
            assertEquals(2, com.dalrivio.deepSky.MainWindow.frameList.getColumnModel().getColumn(0).getModelIndex());
            assertEquals(1, AstroPixelProcessor.lightIntegrationComboBox.getSelectedIndex());
            assertEquals(17, AstroPixelProcessor.calibrationSlider.getValue());
            assertTrue(AstroPixelProcessor.multiChannelCheckBox.isSelected());
            assertTrue(AstroPixelProcessor.multiSessionCheckBox.isSelected());
            AstroPixelProcessor.calibrationSlider.setValue(23);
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
        assertEquals(23, root.node("Tab6").getInt("mbb.percentage", -1));
        assertEquals(1, root.node("Tab6").getInt("integrate.method.index", -1));
        assertArrayEquals(columnOrder, root.getByteArray("framelist.column.order", null));
        // the next test starts from an empty store
        root.removeNode();
    }
}
