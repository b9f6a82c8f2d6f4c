package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.integration.IntegrateStepTest;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;

/**
 * Tab 2 from the program's start: the master frames directory button shows the folder chosen, a
 * master dark is made from darks with no flats in the list and a master flat from flats with no darks,
 * each flat normalized before they are averaged, and a master bias from bias frames of 64-bit floating point samples.
 */
class MastersOfOneTypeTest {

    @Test
    void makesEachMasterFromItsOwnFrames() throws Exception {
        File dir = startInMasterFramesDirectory("masters");
        Random random = new Random(5);
        String[][] types = { { AstroPixelProcessor.frameTypes[2], "MD-" }, { AstroPixelProcessor.frameTypes[1], "MF-" } };
        for (String[] type : types) {
            MainWindow.frameTable = null;
            FrameListUpdater opener = new FrameListUpdater(false, MasterFramesTest.write(dir, type[0], 3, 64, 48, 1, random), type[0],
                    false, false, false, false, null, null, false);
            opener.run();
            opener.get();
            MasterFramesTest.waitForFrameList();
            Gui.click(AstroPixelProcessor.mainTabbedPane, "createCalibrationFrames");
            // the step ends once the masters are made and assigned
            Gui.waitFor(() -> CalibrationPanel.calibrationReady ? true : null);
            MasterFramesTest.waitForFrameList();
            assertEquals(1, dir.list((d, name) -> name.startsWith(type[1])).length, type[0]);
            assertEquals("", MasterFramesTest.errorShown());
        }
    }

    @Test
    void averagesTheFlatsEachNormalizedToTheSameLevel() throws Exception {
        File dir = startInMasterFramesDirectory("flats");
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.flatIntegrationComboBox.setSelectedItem("average"));
        MainWindow.frameTable = null;
        File[] flats = MasterFramesTest.write(dir, AstroPixelProcessor.frameTypes[1], 3, 64, 48, 1, new Random(5));
        // the second flat twice as bright
        try (Fits in = new Fits(flats[1])) {
            BasicHDU<?> hdu = in.readHDU();
            for (Object row : (Object[]) hdu.getKernel()) {
                short[] pixels = (short[]) row;
                for (int x = 0; x < pixels.length; x++) pixels[x] = (short) (2 * (pixels[x] + 32768) - 32768);
            }
            try (Fits out = new Fits()) {
                out.addHDU(hdu);
                flats[1].delete();
                out.write(flats[1]);
            }
        }
        FrameListUpdater opener = new FrameListUpdater(false, flats, AstroPixelProcessor.frameTypes[1], false, false, false, false, null, null, false);
        opener.run();
        opener.get();
        MasterFramesTest.waitForFrameList();
        Gui.click(AstroPixelProcessor.mainTabbedPane, "createCalibrationFrames");
        Gui.waitFor(() -> CalibrationPanel.calibrationReady ? true : null);
        MasterFramesTest.waitForFrameList();
        assertEquals(MasterFramesTest.value(dir, "Flat0", 32, 24), MasterFramesTest.value(dir, "MF-", 32, 24), 200);
    }

    /** A master bias from bias frames of 64-bit floating point samples (TIFF) is their average, not the first frame. */
    @Test
    void averagesBiasFramesOfDoubleSamples() throws Exception {
        File dir = startInMasterFramesDirectory("doubles");
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.biasIntegrationComboBox.setSelectedItem("average"));
        MainWindow.frameTable = null;
        File[] bias = new File[3];
        for (int f = 0; f < bias.length; f++) {
            double[] samples = new double[64 * 48];
            Arrays.fill(samples, 500 + 100 * f);
            WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, 64, 48, 1, 64,
                new int[] {0}), new DataBufferDouble(samples, samples.length), null);
            bias[f] = new File(dir, "Bias" + f + ".tif");
            ImageIO.write(new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE,
                DataBuffer.TYPE_DOUBLE), raster, false, null), "TIFF", bias[f]);
        }
        FrameListUpdater opener = new FrameListUpdater(false, bias, AstroPixelProcessor.frameTypes[3], false, false, false, false, null, null, false);
        opener.run();
        opener.get();
        MasterFramesTest.waitForFrameList();
        Gui.click(AstroPixelProcessor.mainTabbedPane, "createCalibrationFrames");
        Gui.waitFor(() -> CalibrationPanel.calibrationReady ? true : null);
        MasterFramesTest.waitForFrameList();
        assertEquals(600, IntegrateStepTest.read(dir.listFiles((d, name) -> name.startsWith("MB-"))[0])[24][32], 1);
    }

    /** Starts the program behind the licence check and chooses a new folder, named from prefix, as the master frames directory. */
    private static File startInMasterFramesDirectory(String prefix) throws Exception {
        FrameLoader.licensed = true;
        StartedProgram.start();
        File dir = Files.createTempDirectory(prefix).toFile();
        MainWindow.workDirectory = dir;
        MainWindow.applyWorkDirectory();
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.masterFramesDirectoryButton.doClick());
        Gui.choose(dir);
        Gui.waitFor(() -> AstroPixelProcessor.masterFramesDirectoryButton.getToolTipText().contains(dir.toString()) ? true : null);
        return dir;
    }
}
