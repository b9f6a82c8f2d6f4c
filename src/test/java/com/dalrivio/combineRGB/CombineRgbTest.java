package com.dalrivio.combineRGB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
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

        SwingUtilities.invokeAndWait(() -> find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> "combineRGB".equals(b.getActionCommand())).doClick());
        JFrame window = waitFor(() -> frame("Combine RGB"));
        click(window, "add");
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, c -> true) : null;
                if (chooser == null) continue;
                chooser.setSelectedFiles(channels);
                chooser.approveSelection();
                return true;
            }
            return null;
        });
        // the composite formula of each file: red, green, blue
        for (int formula = 1; formula <= 3; formula++) {
            JFrame dialog = waitFor(() -> frame("Choose a composite formula and assign the used filter"));
            int chosen = formula;
            SwingUtilities.invokeAndWait(() -> {
                find(dialog, JComboBox.class, c -> "custom".equals(c.getItemAt(0))).setSelectedIndex(chosen);
                find(dialog, AbstractButton.class, b -> "Ok".equals(b.getActionCommand())).doClick();
            });
            waitFor(() -> dialog.isDisplayable() ? null : true);
        }

        // the combine is shown: each star in its own colour over a grey background
        Raster shown = waitFor(() -> PreviewFilter.imageData != null && "temporary result of RGB combine".equals(PreviewFilter.imageData[0])
                ? ((java.awt.image.BufferedImage) PreviewFilter.imageData[1]).getRaster() : null);
        assertEquals(3, shown.getNumBands());
        assertStarColours(shown::getSampleFloat);

        click(window, "save");
        // the save dialog: this directory, FITS, 32 bits floats
        FrameSaveProcessor options = waitFor(() -> {
            for (Window w : Window.getWindows()) if (w.isShowing() && find(w, FrameSaveProcessor.class, c -> true) != null) return find(w, FrameSaveProcessor.class, c -> true);
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            ((javax.swing.JTextField) options.getComponent(3)).setText(dir.toString());
            find(options, JComboBox.class, c -> holds(c, "FITS")).setSelectedItem("FITS");
            find(options, JComboBox.class, c -> holds(c, "32 bits floats")).setSelectedItem("32 bits floats");
            find(SwingUtilities.getWindowAncestor(options), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        File saved = dir.resolve("combine-RGB-image.fits").toFile();
        waitFor(() -> saved.length() > 0 ? true : null);
        Thread.sleep(500);
        try (Fits fits = new Fits(saved)) {
            float[][][] data = (float[][][]) fits.getHDU(0).getKernel();
            assertEquals(3, data.length);
            assertStarColours((x, y, band) -> data[band][y][x]);
        }
        click(window, "close");
        waitFor(() -> MainWindow.combineRgbListener.workState == null ? true : null);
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

    private static boolean holds(JComboBox<?> box, String item) {
        for (int i = 0; i < box.getItemCount(); i++) if (item.equals(box.getItemAt(i))) return true;
        return false;
    }

    private static void click(Container window, String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick());
    }

    private static JFrame frame(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) return (JFrame) w;
        return null;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Polls (on the event thread) up to 60 s until the probe answers. */
    private static <T> T waitFor(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Object[] answer = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    answer[0] = probe.get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (answer[0] != null) {
                @SuppressWarnings("unchecked")
                T found = (T) answer[0];
                return found;
            }
        }
        throw new AssertionError("timed out");
    }

    static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
