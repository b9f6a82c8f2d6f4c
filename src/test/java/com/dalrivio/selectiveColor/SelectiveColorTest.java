package com.dalrivio.selectiveColor;

import static com.dalrivio.astropixelprocessor.Gui.click;
import static com.dalrivio.astropixelprocessor.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.FrameSaveProcessor;

import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A red and a blue patch on a grey sky: a hue shift of the reds, saved from the tools tab, changes the red patch only. */
class SelectiveColorTest {

    @TempDir
    Path dir;

    @Test
    void hueShiftOfTheRedsChangesTheRedPatchOnly() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        float[][][] rgb = new float[3][48][64];
        Random random = new Random(3);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                for (int band = 0; band < 3; band++) {
                    rgb[band][y][x] = 0.1f + 0.002f * (float) random.nextGaussian();
                    if (x >= 8 && x < 24 && y >= 8 && y < 40) rgb[band][y][x] = band == 0 ? 0.45f : 0.12f;   // red patch
                    if (x >= 40 && x < 56 && y >= 8 && y < 40) rgb[band][y][x] = band == 2 ? 0.45f : 0.12f; // blue patch
                }
        File image = written(rgb, "patches.fits");

        Gui.tool("selectiveColor");
        Gui.choose(image);
        SelectiveColorPanel panel = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, SelectiveColorPanel.class, p -> p.isShowing()));
        assertEquals(0.1, panel.skyLevel, 0.01);
        // the combo box shows one group's controls at a time
        SwingUtilities.invokeAndWait(() -> panel.channelCombo.setSelectedIndex(4));
        assertTrue(panel.shiftSliders[4].getParent() == panel && panel.shiftSliders[0].getParent() == null);
        SwingUtilities.invokeAndWait(() -> panel.channelCombo.setSelectedIndex(0));
        // the reds (group 0) get a hue shift of +1
        SwingUtilities.invokeAndWait(() -> panel.shiftSliders[0].setValue(100));
        assertEquals(1.0, panel.hueShift[0], 1e-9);
        // reset, with another group shown, clears the reds' shift too
        SwingUtilities.invokeAndWait(() -> panel.channelCombo.setSelectedIndex(4));
        click(panel, "reset");
        assertEquals(0.0, panel.hueShift[0], 1e-9);
        SwingUtilities.invokeAndWait(() -> panel.channelCombo.setSelectedIndex(0));
        SwingUtilities.invokeAndWait(() -> panel.shiftSliders[0].setValue(100));
        click(panel, "save");
        FrameSaveProcessor options = waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, c -> true));
        SwingUtilities.invokeAndWait(() -> ((JTextField) options.getComponent(3)).setText(dir.toString()));
        Gui.select(options, "FITS");
        Gui.select(options, "32 bits floats");
        click(SwingUtilities.getWindowAncestor(options), "OK");
        File saved = waitFor(() -> {
            File[] found = dir.toFile().listFiles((d, n) -> n.startsWith("patches-SC") && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        try (Fits fits = new Fits(saved)) {
            float[][][] out = (float[][][]) fits.getHDU(0).getKernel();
            assertTrue(out[0][24][16] < rgb[0][24][16] - 0.1f, "red patch, red: " + out[0][24][16]);
            for (int band = 0; band < 3; band++) assertEquals(rgb[band][24][48], out[band][24][48], 1e-4f, "blue patch, band " + band);
        }
        // OK & save closes the tool
        waitFor(() -> panel.ready ? true : null);
    }

    /** The image shown in the CPU viewer, taken as the current image: the tool opens on it and reads its sky. */
    @Test
    void theShownImageOpensInTheTool() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        float[][][] rgb = new float[3][48][64];
        for (float[][] band : rgb) for (float[] row : band) java.util.Arrays.fill(row, 0.1f);
        File image = written(rgb, "sky.fits");
        Gui.showInViewer(image);
        Gui.tool("selectiveColor");
        Gui.answerYes("HSL selective color?");
        SelectiveColorPanel panel = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, SelectiveColorPanel.class, p -> p.isShowing()));
        assertEquals(0.1, panel.skyLevel, 0.01);
        click(panel, "cancel");
    }

    /** The colour image written as a FITS file of that name. */
    private File written(float[][][] rgb, String name) throws Exception {
        File image = dir.resolve(name).toFile();
        try (Fits fits = new Fits(); FitsFile out = new FitsFile(image, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(rgb));
            fits.write(out);
        }
        return image;
    }
}
