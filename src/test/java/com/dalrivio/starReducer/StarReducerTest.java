package com.dalrivio.starReducer;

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
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A star field made smaller from the tools tab, by a new user asked for a work directory first: the stars' peaks drop, the sky stays; the work directory can be changed after the save. */
class StarReducerTest {

    @TempDir
    Path dir;

    static final int[][] STARS = { { 20, 20 }, { 60, 25 }, { 40, 50 }, { 100, 40 }, { 25, 90 }, { 80, 85 }, { 105, 100 }, { 60, 110 } };

    @Test
    void starReducerLowersTheStarsAndSavesTheFrame() throws Exception {
        // a new user: no work directory stored by another test class
        java.util.prefs.Preferences.userRoot().node("astropixelprocessor").removeNode();
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        float[][] sky = new float[128][128];
        Random random = new Random(7);
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++) {
                sky[y][x] = 0.1f + 0.003f * (float) random.nextGaussian();
                for (int[] s : STARS) sky[y][x] += 0.7f * (float) Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / (2 * 2.0 * 2.0));
            }
        File field = dir.resolve("field.fits").toFile();
        try (Fits fits = new Fits(); FitsFile out = new FitsFile(field, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(sky));
            fits.write(out);
        }

        Gui.tool("starReduce");
        click(waitFor(() -> Gui.inWindows(JOptionPane.class, p -> true)), "OK");   // "Please choose a working directory"
        Gui.choose(dir.toFile());
        Gui.choose(field);
        StarReducerPanel panel = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, StarReducerPanel.class, p -> p.isShowing()));
        // the frame is loaded and shown first (the loader's done() enables calculate again); calculate analyses the stars and reduces them
        waitFor(() -> panel.actions.fallbackFrames != null && panel.actions.browseButton.isEnabled() ? true : null);
        click(panel, "calculate");
        waitFor(() -> panel.actions.startButton.isEnabled() ? true : null);
        click(panel, "Ok");
        FrameSaveProcessor options = waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, c -> true));
        SwingUtilities.invokeAndWait(() -> ((JTextField) options.getComponent(3)).setText(dir.toString()));
        Gui.select(options, "FITS");
        Gui.select(options, "32 bits floats");
        click(SwingUtilities.getWindowAncestor(options), "OK");
        File saved = waitFor(() -> {
            File[] found = dir.toFile().listFiles((d, n) -> n.startsWith("field-sr") && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        try (Fits fits = new Fits(saved)) {
            float[][] reduced = (float[][]) fits.getHDU(0).getKernel();
            for (int[] s : STARS) assertTrue(reduced[s[1]][s[0]] < sky[s[1]][s[0]] - 0.2f, "star at " + s[0] + "," + s[1] + ": " + reduced[s[1]][s[0]]);
            assertEquals(sky[5][120], reduced[5][120], 0.02f);
        }
        File other = java.nio.file.Files.createDirectory(dir.resolve("other")).toFile();
        waitFor(() -> AstroPixelProcessor.workingDirectoryButton.isEnabled() ? true : null);
        SwingUtilities.invokeLater(AstroPixelProcessor.workingDirectoryButton::doClick);
        Gui.choose(other);
        waitFor(() -> other.equals(MainWindow.workDirectory) ? true : null);
    }

    /** Cancel on the question whether to take the shown image opens nothing: no work directory question, no file chooser. */
    @Test
    void cancelOnTheImportQuestionStartsNothing() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;
        MainWindow.workDirectory = dir.toFile();   // one that exists: the resource monitor asks nothing
        Object[] shown = PreviewFilter.imageData;
        PreviewFilter.imageData = new Object[50];   // an image is shown in the viewer
        try {
            Gui.tool("starReduce");
            JOptionPane question = waitFor(() -> Gui.inWindows(JOptionPane.class, p -> p.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION));
            List<Window> before = new ArrayList<>(), after = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> before.addAll(Arrays.asList(Window.getWindows())));
            SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.CANCEL_OPTION));
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) if (w.isShowing() && !before.contains(w)) after.add(w);
            });
            assertEquals(List.of(), after);
        } finally {
            PreviewFilter.imageData = shown;
        }
    }
}
