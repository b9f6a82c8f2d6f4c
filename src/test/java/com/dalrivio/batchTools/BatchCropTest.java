package com.dalrivio.batchTools;

import static com.dalrivio.astropixelprocessor.Gui.click;
import static com.dalrivio.astropixelprocessor.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.FrameSaveProcessor;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch crop from the tools tab: a region set in the crop panel's offset fields and moved with its move button, cut out of two frames. */
class BatchCropTest {

    @Test
    void batchCropCutsTheRegionOutOfEachFrame(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        File out = dir.resolve("out").toFile();
        out.mkdirs();
        MainWindow.workDirectory = out;
        File[] frames = { frame(dir, "m42.fits", 1000), frame(dir, "m43.fits", 3000) };

        AdjustPanel panel = openCropPanel(frames);
        // offsets from the left, right, top and bottom edge: columns 5..29, rows 3..25 are kept
        typeOffsets(panel);
        // the move button "left" held down moves the crop one column to the left: columns 4..28
        JButton left = Gui.find(panel, JButton.class, b -> "left".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> left.dispatchEvent(new MouseEvent(left, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> "4".equals(panel.leftField.getText()) && "11".equals(panel.rightField.getText()) ? true : null);
        SwingUtilities.invokeAndWait(() -> left.dispatchEvent(new MouseEvent(left, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        waitFor(() -> "[25,23]".equals(panel.dimensionsValue.getText()) ? true : null);
        cropAndSave(panel, out);

        int[] bases = { 1000, 3000 };
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "m42-crop" : "m43-crop";
            try (Fits fits = new Fits(saved(out, name))) {
                short[][] data = (short[][]) fits.getHDU(0).getKernel();
                assertEquals(23, data.length);
                assertEquals(25, data[0].length);
                for (int y = 0; y < 23; y++)
                    for (int x = 0; x < 25; x++)
                        assertEquals(value(bases[i], x + 4, y + 3), data[y][x] + 32768, name + " at " + x + "," + y);
            }
        }
    }

    /** The frame shown in the viewer, cropped as the current image: the region set in the offset fields is cut out of it. */
    @Test
    void cropOfTheShownImageCutsTheRegionOutOfIt(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        Gui.showInViewer(frame(dir, "m42.fits", 1000));
        Gui.tool("crop");
        Gui.answerYes("Crop current image?");
        AdjustPanel panel = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, AdjustPanel.class, p -> p.isShowing() && MainWindow.imageWidth == 40));
        typeOffsets(panel);   // columns 5..29, rows 3..25
        cropAndSave(panel, dir.toFile());
        try (Fits fits = new Fits(saved(dir.toFile(), "m42-crop"))) {
            short[][] data = (short[][]) fits.getHDU(0).getKernel();
            assertEquals(23, data.length);
            assertEquals(25, data[0].length);
            assertEquals(value(1000, 5, 3), data[0][0] + 32768);
            assertEquals(value(1000, 29, 25), data[22][24] + 32768);
        }
    }


    private static int value(int base, int x, int y) {
        return base + 37 * x + 500 * y;
    }

    /** Crop on the tools tab, the frames chosen, the first one taken as the reference: the crop panel shown on it. */
    static AdjustPanel openCropPanel(File... frames) throws Exception {
        Gui.tool("crop");
        Gui.choose(frames);
        JDialog reference = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Select the reference crop frame".equals(d.getTitle())));
        click(reference, "Select reference crop frame");
        return waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, AdjustPanel.class, p -> p.isShowing() && MainWindow.imageWidth == 40));
    }

    /** Offsets 5, 10, 3 and 4 typed into the panel's fields: the size label shows [25,23]. */
    static void typeOffsets(AdjustPanel panel) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            panel.leftField.setText("5");
            panel.rightField.setText("10");
            panel.topField.setText("3");
            panel.bottomField.setText("4");
        });
        waitFor(() -> "[25,23]".equals(panel.dimensionsValue.getText()) ? true : null);
    }

    /** The crop pressed and saved into that directory as 16-bit FITS. */
    static void cropAndSave(AdjustPanel panel, File directory) throws Exception {
        click(panel, "crop Ok");
        FrameSaveProcessor options = waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, c -> true));
        SwingUtilities.invokeAndWait(() -> ((JTextField) options.getComponent(3)).setText(directory.toString()));
        Gui.select(options, "FITS");
        Gui.select(options, "16 bits integers");
        click(SwingUtilities.getWindowAncestor(options), "OK");
    }

    /** The one FITS file in that directory whose name starts so, once it is written. */
    static File saved(File directory, String name) throws Exception {
        File saved = waitFor(() -> {
            File[] found = directory.listFiles((d, n) -> n.startsWith(name) && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        return saved;
    }

    /** A 40 x 30 16-bit frame whose every pixel tells its place. */
    static File frame(Path dir, String name, int base) throws Exception {
        File file = dir.resolve(name).toFile();
        short[][] data = new short[30][40];
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++) data[y][x] = (short) (value(base, x, y) - 32768);
        try (Fits fits = new Fits(); FitsFile f = new FitsFile(file, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            fits.write(f);
        }
        return file;
    }
}
