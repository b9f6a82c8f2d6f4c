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

import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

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

    /** Two 16-bit FITS frames saved as 16-bit TIFF into the work directory. */
    @Test
    void batchSaveConvertsFitsFramesToTiff() throws Exception {
        File[] frames = { frame("m31.fits", 1000), frame("m33.fits", 2000) };
        Gui.tool("batchSave");
        Gui.choose(frames);
        JDialog confirm = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Do you want to save these files?".equals(d.getTitle())));
        click(confirm, "Batch save files");
        SaveOptionsPanel options = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, SaveOptionsPanel.class, p -> true));
        Gui.select(options, "TIFF");
        Gui.select(options, "16 bits integers");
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
        }
    }

    /** A 20 x 10 16-bit frame rising from left to right. */
    private File frame(String name, int base) throws Exception {
        File file = dir.resolve(name).toFile();
        short[][] data = new short[10][20];
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 20; x++) data[y][x] = (short) (base + 500 * x - 32768);
        try (Fits fits = new Fits(); FitsFile f = new FitsFile(file, "rw")) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            fits.write(f);
        }
        return file;
    }
}
