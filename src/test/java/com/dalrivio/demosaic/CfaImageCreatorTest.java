/*
 * Checks the demosaic classes on small synthetic 16-bit frames, each filled either from a position
 * formula or with one flat level per CFA colour. Every task is started with execute and read back
 * with get, which waits for its result. The expected values are worked out with CfaPatternParser,
 * so one indexing rule ties each site to its band. The tests cover the round trip from a mono CFA
 * to three bands and back, fill-in and frame size for several demosaic modes, and CfaLayout
 * keeping only each site's own colour.
 */
package com.dalrivio.demosaic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

class CfaImageCreatorTest {

    /** The Bayer CFA of a frame spread over three bands and rebuilt gives the frame back. */
    @Test
    void threeBandedCfaGoesBackToTheMosaic() throws Exception {
        // Each sample is 1000 + 10x + 100y, so every pixel is distinct and its value gives its
        // position; for example, (1,0) holds 1010.
        BufferedImage mosaic = new BufferedImage(6, 4, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = mosaic.getRaster();
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 6; x++)
                raster.setSample(x, y, 0, 1000 + 10 * x + 100 * y);

        MonochromeCfaToThreeBandedRasterWorker spread = new MonochromeCfaToThreeBandedRasterWorker(raster, "RGGB");
        spread.execute();
        WritableRaster threeBanded = (WritableRaster) spread.get();
        assertEquals(3, threeBanded.getNumBands());
        // In RGGB, (1,0) sits in an even row and an odd column, a green site, so band 0 (red) is 0
        // and band 1 (green) carries the mosaic value 1010.
        assertEquals(0, threeBanded.getSample(1, 0, 0));        // a green site holds no red
        assertEquals(1010, threeBanded.getSample(1, 0, 1));

        // Wraps the three-banded raster in an opaque sRGB image with unsigned-short samples, so
        // CfaImageCreator gets a BufferedImage over the same data.
        BufferedImage rgb = new BufferedImage(new java.awt.image.ComponentColorModel(
                java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB), false, false,
                java.awt.Transparency.OPAQUE, DataBuffer.TYPE_USHORT), threeBanded, false, null);
        CfaImageCreator creator = new CfaImageCreator(rgb);
        creator.execute();
        BufferedImage back = creator.get();
        assertEquals(1, back.getRaster().getNumBands());
        assertEquals(DataBuffer.TYPE_USHORT, back.getRaster().getDataBuffer().getDataType());
        // The rebuilt frame must match the formula at every site, which shows that each site's
        // value was read back from its own band.
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 6; x++)
                assertEquals(1000 + 10 * x + 100 * y, back.getRaster().getSample(x, y, 0));
    }

    /** A flat-coloured Bayer frame demosaics to that colour at every pixel, edges included. */
    @Test
    void bilinearDemosaicFillsEveryPixel() throws Exception {
        WritableRaster raster = new BufferedImage(8, 6, BufferedImage.TYPE_USHORT_GRAY).getRaster();
        int[] level = {1000, 2000, 3000};
        // The parsed pattern is indexed by (y%2)*2 + x%2 and gives the band of that site; with
        // RGGB, (0,0) gets level 1000, (1,0) and (0,1) get 2000, and (1,1) gets 3000.
        int[] rggb = CfaPatternParser.parse("RGGB");
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                raster.setSample(x, y, 0, level[rggb[(y % 2) * 2 + x % 2]]);
        // Each colour is flat over the frame, so any interpolation that averages same-colour
        // neighbours returns that colour's level; a mismatch on an edge pixel therefore points at
        // the border handling.
        DemosaicWorker worker = new DemosaicWorker(raster, DemosaicWorker.demosaicModes[1], "RGGB", true, false, false);
        worker.execute();
        WritableRaster rgb = (WritableRaster) worker.get();
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(level[b], rgb.getSample(x, y, b), "pixel " + x + "," + y + " band " + b);
    }

    /** The two-line Multi-NB extract modes demosaic a Bayer frame as Multi-NB color does, instead of leaving its CFA holes. */
    @Test
    void twoLineExtractModesDemosaicAsMultiNarrowbandColor() throws Exception {
        int[] level = {1000, 2000, 3000};
        int[] rggb = CfaPatternParser.parse("RGGB");
        // Indexed by mode number: mode 10 runs first in the loop and becomes the reference that
        // each later mode is compared with, and 23 slots reach index 22.
        int[][] pixels = new int[23][];
        for (int mode : new int[] {10, 17, 18, 19, 20, 21, 22}) {
            WritableRaster raster = new BufferedImage(8, 6, BufferedImage.TYPE_USHORT_GRAY).getRaster();
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 8; x++)
                    raster.setSample(x, y, 0, level[rggb[(y % 2) * 2 + x % 2]]);
            DemosaicWorker worker = new DemosaicWorker(raster, DemosaicWorker.demosaicModes[mode], "RGGB", true, false, false);
            worker.execute();
            pixels[mode] = ((WritableRaster) worker.get()).getPixels(0, 0, 8, 6, (int[]) null);
            // On the first pass, mode 10 is compared with itself.
            assertArrayEquals(pixels[10], pixels[mode], DemosaicWorker.demosaicModes[mode]);
        }
    }

    /** Super Pixel makes one pixel of each 2x2 cell of a Bayer frame whose width is odd, the last column left out. */
    @Test
    void superPixelHalvesAFrameOfOddWidth() throws Exception {
        // With width 7, the 2x2 cells cover columns 0 to 5 and give 3 output columns, and the 6
        // rows give 3 output rows; each output pixel must carry the three levels of its cell.
        WritableRaster raster = new BufferedImage(7, 6, BufferedImage.TYPE_USHORT_GRAY).getRaster();
        int[] level = {1000, 2000, 3000};
        int[] rggb = CfaPatternParser.parse("RGGB");
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 7; x++)
                raster.setSample(x, y, 0, level[rggb[(y % 2) * 2 + x % 2]]);
        DemosaicWorker worker = new DemosaicWorker(raster, DemosaicWorker.demosaicModes[4], "RGGB", true, false, false);
        worker.execute();
        // The 60-second limit on get makes a hanging worker fail the test with a TimeoutException
        // instead of blocking it.
        WritableRaster rgb = (WritableRaster) worker.get(60, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, rgb.getWidth());
        assertEquals(3, rgb.getHeight());
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(level[b], rgb.getSample(x, y, b), x + "," + y + "," + b);
    }

    /** Restoring the CFA grid of an RGB frame keeps only each site's own colour. */
    @Test
    void cfaLayoutClearsTheOtherColoursOfEachSite() throws Exception {
        BufferedImage rgb = com.dalrivio.tools.RasterImageFactory.createRGBImage(8, 6, DataBuffer.TYPE_USHORT);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                for (int b = 0; b < 3; b++)
                    rgb.getRaster().setSample(x, y, b, 1000 * (b + 1));
        // Every pixel starts with bands 1000, 2000 and 3000; for GBRG, site (0,0) keeps only green
        // 2000, and its red and blue are expected to be 0.
        CfaLayout layout = new CfaLayout("GBRG", rgb, 3);
        layout.execute();
        WritableRaster holes = layout.get().getRaster();
        int[] gbrg = CfaPatternParser.parse("GBRG");
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(b == gbrg[(y % 2) * 2 + x % 2] ? 1000 * (b + 1) : 0, holes.getSample(x, y, b), x + "," + y + "," + b);
    }
}
