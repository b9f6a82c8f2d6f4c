package com.dalrivio.combineRGB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.FrameSaveProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dalrivio.astropixelprocessor.Gui.click;
import static com.dalrivio.astropixelprocessor.Gui.find;
import static com.dalrivio.astropixelprocessor.Gui.waitFor;

/** Three mono channels, each with its own star, combined from the tools tab into one colour image, shown and saved. */
class CombineRgbTest {

    @TempDir
    Path dir;

    @Test
    void threeMonoChannelsCombineIntoColourShownAndSaved() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        File[] channels = { star(dir.resolve("r.fits").toFile(), 8, 8), star(dir.resolve("g.fits").toFile(), 20, 15),
                star(dir.resolve("b.fits").toFile(), 32, 22) };

        Gui.tool("combineRGB");
        JFrame window = waitFor(() -> frame("Combine RGB"));
        click(window, "add");
        Gui.choose(channels);
        // the composite formula of each file: red, green, blue
        for (int formula = 1; formula <= 3; formula++) answer(formula);

        // the combine is shown: each star in its own colour over a grey background
        Raster shown = waitFor(() -> PreviewFilter.imageData != null && "temporary result of RGB combine".equals(PreviewFilter.imageData[0])
                ? ((java.awt.image.BufferedImage) PreviewFilter.imageData[1]).getRaster() : null);
        assertEquals(3, shown.getNumBands());
        assertStarColours(shown::getSampleFloat);

        click(window, "save");
        // the save dialog: this directory, FITS, 32 bits floats
        FrameSaveProcessor options = waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, c -> true));
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JTextField) options.getComponent(3)).setText(dir.toString()));
        Gui.select(options, "FITS");
        Gui.select(options, "32 bits floats");
        click(SwingUtilities.getWindowAncestor(options), "OK");
        File saved = dir.resolve("combine-RGB-image.fits").toFile();
        waitFor(() -> saved.length() > 0 ? true : null);
        Thread.sleep(500);
        try (Fits fits = new Fits(saved)) {
            float[][][] data = (float[][][]) fits.getHDU(0).getKernel();
            assertEquals(3, data.length);
            assertStarColours((x, y, band) -> data[band][y][x]);
        }
        // the saved combine joins the frame list under its file name
        waitFor(() -> {
            Object[][] rows = MainWindow.frameTable;
            return rows != null && java.util.Arrays.stream(rows).anyMatch(row -> row != null && row[2] instanceof File && saved.getName().equals(((File) row[2]).getName())) ? true : null;
        });
        click(window, "close");
        waitFor(() -> MainWindow.combineRgbListener.workState == null ? true : null);
    }

    /** A file already in four channels is added once more: each of its four channels is offered again. */
    @Test
    void aFileInFourChannelsIsOfferedAgain() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;
        MainWindow.workDirectory = dir.toFile();
        File red = star(dir.resolve("r.fits").toFile(), 8, 8);
        Gui.tool("combineRGB");
        JFrame window = waitFor(() -> frame("Combine RGB"));
        ChannelController controller = waitFor(() -> MainWindow.combineRgbListener.workState);
        // the file as red, then again as green, then its two channels again as blue and luminance
        int[][] rounds = { { 1 }, { 2 }, { 3, 4 } };
        int[] channels = { 1, 2, 4 };
        for (int round = 0; round < rounds.length; round++) {
            click(window, "add");
            Gui.choose(red);
            for (int formula : rounds[round]) answer(formula);
            int expected = channels[round];
            waitFor(() -> controller.rows.size() == expected && find(window, AbstractButton.class, b -> "add".equals(b.getActionCommand())).isEnabled() ? true : null);
        }
        click(window, "add");
        Gui.choose(red);
        for (int channel = 0; channel < 4; channel++) answer(-1);
        assertEquals(4, controller.rows.size());
        click(window, "close");
        waitFor(() -> MainWindow.combineRgbListener.workState == null ? true : null);
    }

    /** Answers the next composite formula dialog with the formula at that index, or cancels it when the index is negative. */
    private static void answer(int formula) throws Exception {
        JFrame dialog = waitFor(() -> frame("Choose a composite formula and assign the used filter"));
        SwingUtilities.invokeAndWait(() -> {
            if (formula >= 0) find(dialog, JComboBox.class, c -> "custom".equals(c.getItemAt(0))).setSelectedIndex(formula);
            find(dialog, AbstractButton.class, b -> (formula >= 0 ? "Ok" : "cancel").equals(b.getActionCommand())).doClick();
        });
        waitFor(() -> dialog.isDisplayable() ? null : true);
    }

    interface Pixels {
        float at(int x, int y, int band);
    }

    private static void assertStarColours(Pixels p) {
        int[][] stars = { { 8, 8 }, { 20, 15 }, { 32, 22 } };
        for (int s = 0; s < 3; s++) {
            for (int band = 0; band < 3; band++) {
                float star = p.at(stars[s][0], stars[s][1], band), sky = p.at(2, 28, band);
                if (band == s) assertTrue(star > sky + 0.3f, "star " + s + " band " + band + ": " + star + " over " + sky);
                else assertEquals(sky, star, 0.05f, "star " + s + " band " + band);
            }
        }
    }

    /** A 40 x 30 32-bit channel: a sky of 0.1 with a little noise, and one star of 0.8 at (x, y). */
    private static File star(File file, int sx, int sy) throws Exception {
        float[][] data = new float[30][40];
        java.util.Random random = new java.util.Random(sx);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                data[y][x] = 0.1f + 0.005f * (float) random.nextGaussian() + 0.8f * (float) Math.exp(-((x - sx) * (x - sx) + (y - sy) * (y - sy)) / 2.0);
        try (Fits fits = new Fits(); FitsFile out = new FitsFile(file, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.write(out);
        }
        return file;
    }

    private static JFrame frame(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) return (JFrame) w;
        return null;
    }
}
