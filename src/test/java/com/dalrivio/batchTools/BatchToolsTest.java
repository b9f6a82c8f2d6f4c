package com.dalrivio.batchTools;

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

import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.FitsFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch tools of the tools tab, each on frames made for it. */
class BatchToolsTest {

    @TempDir
    Path dir;

    File out;

    @BeforeEach
    void start() throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        out = dir.resolve("out").toFile();
        out.mkdirs();
        MainWindow.workDirectory = out;
    }

    /** Two 16-bit FITS frames saved as 8-bit TIFF into the work directory: the second keeps the depth the first was given. */
    @Test
    void batchSaveConvertsFitsFramesToTiff() throws Exception {
        File[] frames = { frame("m31.fits", 1000), frame("m33.fits", 2000) };
        Gui.tool("batchSave");
        Gui.choose(frames);
        JDialog confirm = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Do you want to save these files?".equals(d.getTitle())));
        click(confirm, "Batch save files");
        SaveOptionsPanel options = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, SaveOptionsPanel.class, p -> p.isShowing()));
        Gui.select(options, "TIFF");
        Gui.select(options, "8 bits integers");
        click(options, "save");
        for (String name : new String[] { "m31", "m33" }) {
            File tiff = waitFor(() -> {
                File[] found = out.listFiles((d, n) -> n.startsWith(name) && n.endsWith(".tif") || n.startsWith(name) && n.endsWith(".tiff"));
                return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
            });
            Thread.sleep(300);
            Raster raster = ImageIO.read(tiff).getRaster();
            assertEquals(20, raster.getWidth());
            assertTrue(raster.getSample(19, 5, 0) > raster.getSample(0, 5, 0), tiff + " keeps the gradient");
            assertEquals(8, raster.getSampleModel().getSampleSize(0), tiff + " in the chosen bit depth");
        }
        // the frame list and console tabs are back below the viewer
        waitFor(() -> AstroPixelProcessor.tabbedPane.isShowing() ? true : null);
    }

    /** A 16-bit FITS frame multiplied by 2 and saved as a 32-bit FITS in the work directory chosen when the tool asked for one. */
    @Test
    void batchMultiplyDoublesTheData() throws Exception {
        File frame = frame("ngc7000.fits", 1000);
        withoutWorkDirectory("batchAddMultiply");
        Gui.choose(frame);
        JDialog confirm = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Do you want to add/multiply these files?".equals(d.getTitle())));
        click(confirm, "Add/Multiply files");
        BatchValuePanel values = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, BatchValuePanel.class, p -> p.isShowing()));
        SwingUtilities.invokeAndWait(() -> Gui.find(values, JTextField.class, f -> f.getParent() == values && f != Gui.find(values, JTextField.class, g -> true)).setText("2"));
        click(values, "multiply data");
        saveAs("FITS", "32 bits floats");
        File saved = waitFor(() -> {
            File[] found = out.listFiles((d, n) -> n.startsWith("ngc7000-am") && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        try (Fits fits = new Fits(saved)) {
            Object kernel = fits.getHDU(0).getKernel();
            float[][] data = (float[][]) kernel;
            // 1000 + 500 x over 65535, doubled
            assertEquals(2 * (1000 + 500 * 7) / 65535f, data[5][7], 1e-3f);
        }
    }

    /** The filter and exposure of a FITS frame set in its header, after the tool asked for a work directory. */
    @Test
    void batchHeaderModifySetsFilterAndExposure() throws Exception {
        File frame = frame("ic1396.fits", 1000);
        withoutWorkDirectory("modifyHeader");
        Gui.choose(frame);
        JDialog confirm = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Do you want to modify the FITS header for these files?".equals(d.getTitle())));
        click(confirm, "Modify FITS header");
        CfaMetadataPanel header = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, CfaMetadataPanel.class, p -> p.isShowing()));
        SwingUtilities.invokeAndWait(() -> {
            java.util.List<JTextField> fields = new java.util.ArrayList<>();
            collect(header, fields);
            fields.get(1).setText("300");
            fields.get(3).setText("Ha");
        });
        click(header, "modify header");
        saveAs("FITS", "32 bits floats");
        File saved = waitFor(() -> {
            File[] found = out.listFiles((d, n) -> n.startsWith("ic1396") && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        try (Fits fits = new Fits(saved)) {
            nom.tam.fits.Header cards = fits.getHDU(0).getHeader();
            assertEquals("Ha", cards.getStringValue("FILTER"), cards.toString());
            assertEquals(300.0, cards.getDoubleValue("EXPTIME"), 1e-9, cards.toString());
        }
    }

    /** Add CFA on a frame with FILTER=L writes the pattern; remove CFA on an RGGB mosaic gives back each site's own value. */
    @Test
    void batchHeaderModifyAddsAndRemovesTheCfa() throws Exception {
        String[][] runs = { { "m42.fits", "FILTER", "L" }, { "m8.fits", "BAYERPAT", "RGGB" } };
        for (String[] run : runs) {
            File frame = frame(run[0], 1000, run[1], run[2]);
            Gui.tool("modifyHeader");
            Gui.choose(frame);
            click(waitFor(() -> Gui.inWindows(JDialog.class, d -> "Do you want to modify the FITS header for these files?".equals(d.getTitle()))), "Modify FITS header");
            CfaMetadataPanel header = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, CfaMetadataPanel.class, p -> true));
            SwingUtilities.invokeAndWait((run[1].equals("FILTER") ? header.addCfaCheckBox : header.removeCfaCheckBox)::doClick);
            click(header, "modify header");
            saveAs("FITS", "32 bits floats");
            File saved = waitFor(() -> {
                File[] found = out.listFiles((d, n) -> n.startsWith(run[0].replace(".fits", "")) && n.endsWith(".fits"));
                return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
            });
            Thread.sleep(300);
            try (Fits fits = new Fits(saved)) {
                nom.tam.fits.Header cards = fits.getHDU(0).getHeader();
                if (run[1].equals("FILTER")) assertEquals("RGGB", cards.getStringValue("CFAIMAGE"), cards.toString());
                else {
                    for (int x = 0; x < 4; x++) assertEquals((1000 + 500 * x) / 65535f, ((float[][]) fits.getHDU(0).getKernel())[4 + x % 2][x], 1e-3f, "site " + x);
                    assertEquals(null, cards.getStringValue("BAYERPAT"));
                }
            }
        }
    }

    /** A 16-bit FITS frame resized to twice its size. */
    @Test
    void batchResizeDoublesTheFrameSize() throws Exception {
        File frame = frame("m51.fits", 1000);
        Gui.tool("batchRotateResize");
        Gui.choose(frame);
        JDialog reference = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Choose the reference for rotate/resize".equals(d.getTitle())));
        click(reference, "Use as rotate/resize reference");
        File saved = resizedToTwice("m51");
        // the name tells the rotation, scale and resampling algorithm used
        assertTrue(saved.getName().contains("-2.0x-Lanczos-3"), saved.getName());
    }

    /** The frame shown in the viewer, resized as the current image to twice its size. */
    @Test
    void resizeOfTheShownImageDoublesItsSize() throws Exception {
        Gui.showInViewer(frame("m101.fits", 1000));
        Gui.tool("batchRotateResize");
        Gui.answerYes("Rotate/resize current image?");
        resizedToTwice("m101");
    }

    /** The rotate/resize panel set to twice the size and saved as a 32-bit FITS: the saved frame of that name is twice the size, the frame's border pixels mapped onto the grid. */
    private File resizedToTwice(String name) throws Exception {
        RotateResizeSettings settings = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, RotateResizeSettings.class, p -> p.isShowing()));
        SwingUtilities.invokeAndWait(() -> Gui.find(settings, javax.swing.JSlider.class, s -> s.getMaximum() == 400).setValue(200));
        click(settings, "save");
        saveAs("FITS", "32 bits floats");
        File saved = waitFor(() -> {
            File[] found = out.listFiles((d, n) -> n.startsWith(name) && n.endsWith(".fits"));
            return found != null && found.length == 1 && found[0].length() > 0 ? found[0] : null;
        });
        Thread.sleep(300);
        try (Fits fits = new Fits(saved)) {
            float[][] data = (float[][]) fits.getHDU(0).getKernel();
            assertEquals(20, data.length, 1);
            assertEquals(40, data[0].length, 1);
            assertTrue(data[10][35] > data[10][4]);
        }
        return saved;
    }

    /** Presses the tool with no work directory (no to the viewer's image): it asks for one, and out is chosen in the directory chooser before the tool's own. */
    private void withoutWorkDirectory(String tool) throws Exception {
        MainWindow.workDirectory = null;
        Gui.tool(tool);
        JOptionPane prompt = waitFor(() -> {
            JOptionPane pane = Gui.inWindows(JOptionPane.class, p -> true);
            javax.swing.AbstractButton no = pane == null ? null : Gui.find(pane, javax.swing.AbstractButton.class, b -> "No".equals(b.getText()));
            if (no != null) no.doClick();
            return no == null ? pane : null;
        });
        click(prompt, "OK");   // "Please choose a working directory"
        Gui.choose(out);
    }

    /** Answers the save dialog: the work directory, the file type and the bit depth. */
    private void saveAs(String type, String bitDepth) throws Exception {
        FrameSaveProcessor options = waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, c -> true));
        SwingUtilities.invokeAndWait(() -> ((JTextField) options.getComponent(3)).setText(out.toString()));
        Gui.select(options, type);
        Gui.select(options, bitDepth);
        click(SwingUtilities.getWindowAncestor(options), "OK");
    }

    private static void collect(java.awt.Container c, java.util.List<JTextField> fields) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JTextField) fields.add((JTextField) k);
            else if (k instanceof java.awt.Container) collect((java.awt.Container) k, fields);
        }
    }

    /** A 20 x 10 16-bit frame rising from left to right, with the header cards given as key, value. */
    private File frame(String name, int base, String... cards) throws Exception {
        File file = dir.resolve(name).toFile();
        short[][] data = new short[10][20];
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 20; x++) data[y][x] = (short) (base + 500 * x - 32768);
        try (Fits fits = new Fits(); FitsFile f = new FitsFile(file, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            for (int i = 0; i < cards.length; i += 2) fits.getHDU(0).getHeader().addValue(cards[i], cards[i + 1], "");
            fits.write(f);
        }
        return file;
    }
}
