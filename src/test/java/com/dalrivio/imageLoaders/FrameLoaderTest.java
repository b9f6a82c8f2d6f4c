package com.dalrivio.imageLoaders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.rawConversion.LibRawConverterTest;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;

import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.header.Compression;
import nom.tam.image.compression.hdu.CompressedImageHDU;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameLoaderTest {

    /** A frame loaded as the viewer's loaders ask: the CFA pattern and demosaic mode are tab 0's settings. */
    static Raster load(String type, String mode, File file, String pattern, String demosaic) throws Exception {
        return load(type, mode, file, pattern, demosaic, null, "");
    }

    /** The same with a master dark, as a light is loaded with the one master it has assigned. */
    static Raster load(String type, String mode, File file, String pattern, String demosaic, File dark, String darkType) throws Exception {
        return ((BufferedImage) frame(type, mode, file, pattern, demosaic, dark, darkType)[1]).getRaster();
    }

    static Object[] frame(String type, String mode, File file, String pattern, String demosaic, File dark, String darkType) {
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        FrameLoader loader = new FrameLoader(type, mode, false, file, 1.0, 1.0, 1.0, false, demosaic, pattern, false, false,
                dark != null, dark, darkType, false, null, "", false, null, "", false, null, "", false, null, 0, null, "", "", false,
                false, false, 0.0, 0.0, "", false, "", "", "", "", "", false, 0.0, "", false, null, false, null,
                null, false, 0.0, false, 0.0, false, 0.0, false);
        return (Object[]) loader.call();
    }

    /** A file that can't be decoded ends its load without an image: a JPEG or PNG with a warning, a cut raw file with its reader's error. */
    @Test
    void endsTheLoadOfAFileThatCantBeDecoded(@TempDir Path dir) throws Exception {
        List<String> titles = new CopyOnWriteArrayList<>();
        Set<Window> seen = new HashSet<>();
        Thread closer = new Thread(() -> {   // closes each warning and error dialog the loads show, keeping its title, once it has shown a while (a loader shows it off the event thread)
            while (true) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog d && d.isShowing() && (d.getTitle().contains("error in module") || d.getTitle().equals("Warning!")) && !seen.add(d))
                        SwingUtilities.invokeLater(() -> {
                            if (d.isShowing()) titles.add(d.getTitle());
                            d.dispose();
                        });
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        boolean loaded = AstroPixelProcessor.libRawLoaded;
        AstroPixelProcessor.libRawLoaded = false;
        try {
            String[][] cases = {{"JPEG image", "jpg", "Warning!"}, {"PNG image", "png", "Warning!"},
                {"Canon CR2 image", "cr2", " Encountered error in module CanonCr2Reader"}, {"Nikon NEF image", "nef", " Encountered error in module RawConverter"}};
            for (String[] c : cases) {
                File file = dir.resolve("broken." + c[1]).toFile();
                byte[] raw = c[1].equals("cr2") ? LibRawConverterTest.cr2(24, 22) : LibRawConverterTest.dng(24, 22);
                Files.write(file.toPath(), c[2].equals("Warning!") ? "no image in here".getBytes() : Arrays.copyOf(raw, c[1].equals("cr2") ? 200 : 100));
                for (String mode : new String[] {"linearImage", "rawLinearImage"}) {
                    titles.clear();
                    Thread.interrupted();   // a load that failed leaves the loading thread interrupted
                    assertNull(frame(c[0], mode, file, "", "", null, ""), c[0] + " " + mode);
                    assertEquals(List.of(c[2]), titles.stream().distinct().toList(), c[0] + " " + mode);
                    assertFalse(held(file), c[0] + " " + mode + " left the file open");
                }
            }
        } finally {
            AstroPixelProcessor.libRawLoaded = loaded;
            closer.interrupt();
        }
    }

    /** A raw type that only LibRaw reads, on a machine without LibRaw, ends its load without an image. */
    @Test
    void endsTheLoadOfARawTypeNoReaderTakesWithoutLibRaw(@TempDir Path dir) throws Exception {
        File file = dir.resolve("frame.arw").toFile();
        Files.write(file.toPath(), LibRawConverterTest.dng(24, 22));
        boolean loaded = AstroPixelProcessor.libRawLoaded;
        AstroPixelProcessor.libRawLoaded = false;
        try {
            for (String mode : new String[] {"linearImage", "rawLinearImage"})
                assertNull(frame("Sony ARW image", mode, file, "", "", null, ""), mode);
        } finally {
            AstroPixelProcessor.libRawLoaded = loaded;
        }
    }

    /** 16 bits mono and a Bayer FITS frame, the latter demosaiced bilinearly to its flat colours. */
    @Test
    void loadsMonoAndBayerFitsFrames(@TempDir Path dir) throws Exception {
        short[][] mono = new short[6][8], bayer = new short[6][8];
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++) {
                mono[y][x] = (short) (100 * (x + 8 * y) - 32768);
                bayer[y][x] = (short) (1000 * (1 + y % 2 + x % 2) - 32768);   // R 1000, G 2000, B 3000 (RGGB)
            }
        File monoFile = write(dir, "mono.fits", mono, null), bayerFile = write(dir, "bayer.fits", bayer, "RGGB");

        Raster m = load("FITS image", "rawLinearImage", monoFile, "", "");
        assertEquals(1, m.getNumBands());
        assertEquals(900, m.getSample(1, 1, 0));
        // the same frame tile compressed
        Raster z = load("FITS image", "rawLinearImage", compressed(dir, mono), "", "");
        assertEquals(900, z.getSample(1, 1, 0));

        Raster rgb = load("FITS image", "linearImage", bayerFile, "RGGB", "Bilinear");
        assertEquals(3, rgb.getNumBands());
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                for (int b = 0; b < 3; b++) assertEquals(1000 * (b + 1), rgb.getSample(x, y, b), x + "," + y + "," + b);
    }

    /** An X-Trans FITS frame laid out as the program's 6x6 tile gives its flat sky back in each X-Trans demosaic mode. */
    @Test
    void demosaicsAnXTransFitsFrameToItsFlatSky(@TempDir Path dir) throws Exception {
        String tile = "RBGBRGGGRGGBGGBGGRBRGRBGGGBGGRGGRGGB";
        int[] level = {800, 1200, 600};   // the sky's R, G and B
        short[][] sky = new short[48][60];
        java.util.Random random = new java.util.Random(3);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 60; x++)
                sky[y][x] = (short) (level["RGB".indexOf(tile.charAt(y % 6 * 6 + x % 6))] + 5 * random.nextGaussian() - 32768);
        File file = write(dir, "xtrans.fits", sky, "RBGGGGBRGGGGRBGG");
        for (int mode = 1; mode <= 16; mode++) {
            String name = com.dalrivio.demosaic.DemosaicWorker.demosaicModes[mode];
            Raster rgb = load("FITS image", "linearImage", file, "RBGGGGBRGGGGRBGG", name);
            for (int b = 0; b < rgb.getNumBands(); b++) {
                double[] s = rgb.getSamples(6, 6, rgb.getWidth() - 12, rgb.getHeight() - 12, b, (double[]) null);
                java.util.Arrays.sort(s);
                if (rgb.getNumBands() == 3) assertEquals(level[b], s[s.length / 2], 10, name + " " + b);
                assertEquals(s[s.length / 2], s[0], 60, name + " " + b);   // no lattice of empty sites
            }
        }
    }

    /** A FITS and a JPEG light with only a master dark assigned come out less the dark. */
    @Test
    void subtractsTheMasterDarkAloneFromFitsAndJpegLights(@TempDir Path dir) throws Exception {
        short[][] light = new short[48][64], dark = new short[48][64], jpegDark = new short[48][64];
        BufferedImage jpeg = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++) {
                light[y][x] = (short) (1600 - 32768);
                dark[y][x] = (short) (600 - 32768);
                jpegDark[y][x] = (short) (50 - 32768);
                jpeg.getRaster().setSample(x, y, 0, 150);
            }
        File fitsLight = write(dir, "light.fits", light, null), masterDark = write(dir, "MD.fits", dark, null);
        File jpegLight = dir.resolve("light.jpg").toFile(), jpegMasterDark = write(dir, "MD-jpeg.fits", jpegDark, null);
        javax.imageio.ImageIO.write(jpeg, "jpeg", jpegLight);
        // the lights and their master darks in the frame list, as opening them leaves them
        StartedProgram.start();
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        String[] types = AstroPixelProcessor.frameTypes;
        new FrameListUpdater(false, new File[] {fitsLight, jpegLight}, types[0], false, false, false, false, null, null, false).run();
        new FrameListUpdater(false, new File[] {masterDark, jpegMasterDark}, types[8], false, false, false, false, null, null, false).run();
        assertEquals(1000, load("FITS image", "linearImage", fitsLight, "", "", masterDark, "FITS image").getSampleDouble(10, 10, 0), 1);
        Raster uncalibrated = load("JPEG image", "linearImage", jpegLight, "", "");
        Raster calibrated = load("JPEG image", "linearImage", jpegLight, "", "", jpegMasterDark, "FITS image");
        assertEquals(100.0 / 150, calibrated.getSampleDouble(10, 10, 0) / uncalibrated.getSampleDouble(10, 10, 0), 0.02);
    }

    /** A FITS light opened in the viewer with the calibrate tab's hot pixel correction on comes out without its hot pixel. */
    @Test
    void removesTheHotPixelOfAFitsLightWithCosmeticCorrectionOn(@TempDir Path dir) throws Exception {
        short[][] light = new short[192][256];
        java.util.Random random = new java.util.Random(5);
        for (int y = 0; y < 192; y++)
            for (int x = 0; x < 256; x++) light[y][x] = (short) (500 + 10 * random.nextGaussian() - 32768);
        light[90][100] = (short) (9000 - 32768);
        File file = write(dir, "hot.fits", light, null);
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        new FrameListUpdater(false, new File[] {file}, AstroPixelProcessor.frameTypes[0], false, false, false, false, null, null, false).run();
        LightViewerLoadTest.listShown();
        MainWindow.selectedFrameIndex = Gui.waitFor(() -> {
            for (int row = 0; MainWindow.frameTable != null && row < MainWindow.frameTable.length; row++)
                if (file.equals(MainWindow.frameTable[row][2])) return row;
            return null;
        });
        javax.swing.JCheckBox hotPixels = AstroPixelProcessor.cosmeticHotPixelCheckBox;
        SwingUtilities.invokeAndWait(() -> hotPixels.setSelected(true));
        try {
            // as the frame list's double click loads a light
            MainWindow.submitLoadForType(file, MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), AstroPixelProcessor.frameTypes[0]);
            assertEquals("", LightViewerLoadTest.finish(MainWindow.lightFilterTask));
            Raster shown = Gui.waitFor(() -> file.equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null
                    ? ((BufferedImage) PreviewFilter.imageData[1]).getRaster() : null);
            assertEquals(shown.getSampleDouble(101, 90, 0), shown.getSampleDouble(100, 90, 0), 0.1 * shown.getSampleDouble(101, 90, 0));
        } finally {
            SwingUtilities.invokeAndWait(() -> hotPixels.setSelected(false));
        }
    }

    /** A master dark with the CALFRAME card the savers write opens in the viewer from the frame list. */
    @Test
    void showsASavedMasterFromTheFrameList(@TempDir Path dir) throws Exception {
        File master = dir.resolve("MasterDark.fits").toFile();
        try (Fits fits = new Fits()) {
            fits.addHDU(FitsFactory.hduFactory(new short[12][16]));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            fits.getHDU(0).getHeader().addValue("CALFRAME", AstroPixelProcessor.frameTypes[8], "master dark frame");
            fits.write(master);
        }
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        new FrameListUpdater(false, new File[] {master}, AstroPixelProcessor.frameTypes[8], false, false, false, false, null, null, false).run();
        LightViewerLoadTest.listShown();
        MainWindow.selectedFrameIndex = Gui.waitFor(() -> {
            for (int row = 0; MainWindow.frameTable != null && row < MainWindow.frameTable.length; row++)
                if (master.equals(MainWindow.frameTable[row][2])) return row;
            return null;
        });
        // as the frame list's double click loads a frame other than a light
        MainWindow.submitImageLoad(master, MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString());
        assertEquals("", LightViewerLoadTest.finish(MainWindow.lightLoadTask));
        assertEquals(16, Gui.waitFor(() -> master.equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null
                ? ((BufferedImage) PreviewFilter.imageData[1]).getWidth() : null));
    }

    /** A raw frame through LibRaw and, with LibRaw switched off, through the pure-Java readers (a CR2 with its lossless JPEG, a NEF). */
    @Test
    void loadsRawFramesWithAndWithoutLibRaw(@TempDir Path dir) throws Exception {
        File dng = dir.resolve("frame.dng").toFile(), nef = dir.resolve("frame.nef").toFile();
        Files.write(dng.toPath(), LibRawConverterTest.dng(24, 22));
        Files.write(nef.toPath(), LibRawConverterTest.dng(24, 22));

        boolean loaded = AstroPixelProcessor.libRawLoaded;   // as the start left it
        AstroPixelProcessor.libRawLoaded = false;
        File cr2 = dir.resolve("frame.cr2").toFile();
        Files.write(cr2.toPath(), LibRawConverterTest.cr2(24, 22));
        Raster canon = load("Canon CR2 image", "rawLinearImage", cr2, "", "");
        assertEquals(1, canon.getNumBands());
        assertEquals(100 * (2 + 24), canon.getSample(1, 1, 0));   // the CFA mosaic
        // and its details for the frame list: its size, its exposure (what the list shows in column 4) and its ISO
        AstroPixelProcessor.useLibRawForAllRaw = false;
        FrameDetailsLoader details = new FrameDetailsLoader();
        assertEquals(true, details.loadFrameDetails(cr2, "Canon CR2 image")[0]);
        assertArrayEquals(new int[] {24, 22}, details.getDimensions());
        assertEquals(30.0, details.getGain());
        assertEquals(800.0, details.getExposure());
        // a NEF or CR2 gone from its folder: a failure result that the frame list shows, not a crash
        assertEquals(false, details.loadFrameDetails(dir.resolve("gone.nef").toFile(), "Nikon NEF image")[0]);
        assertEquals(false, details.loadFrameDetails(dir.resolve("gone.cr2").toFile(), "Canon CR2 image")[0]);
        Raster java = load("Nikon NEF image", "rawLinearImage", nef, "", "");
        assertEquals(100 * (1 + 24), java.getSample(1, 1, 0));   // the CFA mosaic, one band
        assertEquals(100 * (1 + 24), load("Nikon NEF image", "linearImage", nef, "", "Bilinear").getSample(1, 1, 0));   // red of a blue site, demosaiced with tab 0's mode

        Assumptions.assumeTrue(LibRawConverterTest.NATIVE.exists(), "libRawConverter.so not built");
        System.load(LibRawConverterTest.NATIVE.getAbsolutePath());
        AstroPixelProcessor.libRawLoaded = true;
        Raster libRaw = load("Adobe DNG image", "rawLinearImage", dng, "", "");
        assertEquals(100 * (1 + 24), libRaw.getSample(1, 1, 0));
        AstroPixelProcessor.libRawLoaded = loaded;
    }

    /** Whether this process still holds the file open (Linux lists each open descriptor's file). */
    static boolean held(File file) throws Exception {
        Path real = file.toPath().toRealPath();
        try (java.util.stream.Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try { return Files.readSymbolicLink(fd).equals(real); } catch (Exception e) { return false; }
            });
        }
    }

    static File compressed(Path dir, short[][] data) throws Exception {
        File file = dir.resolve("mono.fits.fz").toFile();
        try (Fits fits = new Fits()) {
            ImageHDU image = (ImageHDU) FitsFactory.hduFactory(data);
            image.getHeader().addValue("BZERO", 32768, "");
            CompressedImageHDU hdu = CompressedImageHDU.fromImageHDU(image, 8, 6);
            hdu.setCompressAlgorithm(Compression.ZCMPTYPE_RICE_1);
            hdu.compress();
            fits.addHDU(hdu);
            fits.write(file);
        }
        return file;
    }

    static File write(Path dir, String name, short[][] data, String bayerPattern) throws Exception {
        File file = dir.resolve(name).toFile();
        try (Fits fits = new Fits()) {
            fits.addHDU(FitsFactory.hduFactory(data));
            fits.getHDU(0).getHeader().addValue("BZERO", 32768, "");
            if (bayerPattern != null) fits.getHDU(0).getHeader().addValue("BAYERPAT", bayerPattern, "");
            fits.write(file);
        }
        return file;
    }
}
