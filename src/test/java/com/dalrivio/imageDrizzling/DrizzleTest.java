/*
 * Runs ImageDrizzler on small synthetic frames and checks where their samples land. Each test
 * builds a forward alignment as an Object array with "projective" in slot 0 and a 3x3 matrix in
 * slot 4. It puts the frame in slot 1 of a frame data array and calls call() directly. Afterwards
 * slot 1 holds the drizzled image, which the first test checks is a new image. The tests cover a
 * shift under each kernel, samples shifted off the image, and a flat frame that must stay flat.
 */
package com.dalrivio.imageDrizzling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;

import org.junit.jupiter.api.Test;

class DrizzleTest {

    static final double[][] identity = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    @Test
    void drizzlesShiftedFrameWithEachKernel() throws Exception {
        Object[] forward = new Object[16];
        forward[0] = "projective";
        // Shifts by +3 in x and -2 in y, so the bright sample at (12, 20) should peak at (15, 18)
        // in the output.
        forward[4] = new double[][] {{1, 0, 3}, {0, 1, -2}, {0, 0, 1}};
        for (String kernel : new String[] {ImageDrizzler.pointKernel, ImageDrizzler.squareKernel,
                ImageDrizzler.topHatKernel, ImageDrizzler.gaussKernel}) {
            BufferedImage frame = new BufferedImage(40, 32, BufferedImage.TYPE_USHORT_GRAY);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 40; x++) {
                    frame.getRaster().setSample(x, y, 0, 1000);
                }
            }
            // A single bright sample on a flat background of 1000 gives one clear maximum to
            // locate.
            frame.getRaster().setSample(12, 20, 0, 40000);
            Object[] frameData = new Object[24];
            frameData[1] = frame;
            new ImageDrizzler(0.5, kernel, frameData, 40, 32, 40, 32, 0.0, 0.0, 1.0,
                    new Object[][] {forward}, "Gnomonic/Rectilinear", identity).call();
            BufferedImage drizzled = (BufferedImage) frameData[1];
            assertNotSame(frame, drizzled, kernel);
            // Starting max at -1 lets the first sample, never negative in a ushort raster, set the
            // first best position.
            int bestX = -1, bestY = -1;
            double max = -1;
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 40; x++) {
                    double value = drizzled.getRaster().getSampleDouble(x, y, 0);
                    if (value > max) {
                        max = value;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            assertEquals(15, bestX, kernel);
            assertEquals(18, bestY, kernel);
        }
    }

    @Test
    void dropsPixelsShiftedPastTheLeftEdge() throws Exception {
        Object[] forward = new Object[16];
        forward[0] = "projective";
        forward[4] = new double[][] {{1, 0, -1}, {0, 1, 0}, {0, 0, 1}};
        // grey, RGB with one alignment, RGB with one alignment per channel
        for (int type : new int[] {BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_INT_RGB, -1}) {
            // The sentinel -1 selects an RGB image, which differs from the plain RGB case only by
            // the three forward transforms given next.
            BufferedImage frame = new BufferedImage(8, 6, type < 0 ? BufferedImage.TYPE_INT_RGB : type);
            Object[][] frames = type < 0 ? new Object[][] {forward, forward, forward} : new Object[][] {forward};
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 8; x++) {
                    for (int b = 0; b < frame.getRaster().getNumBands(); b++) {
                        // Column 0 gets 200 and every other column 100, so if column 0 leaked into
                        // output column 0, the ratio checked below would rise above 1.
                        frame.getRaster().setSample(x, y, b, x == 0 ? 200 : 100);
                    }
                }
            }
            Object[] frameData = new Object[24];
            frameData[1] = frame;
            new ImageDrizzler(0.5, ImageDrizzler.pointKernel, frameData, 8, 6, 8, 6, 0.0, 0.0, 1.0,
                    frames, "Gnomonic/Rectilinear", identity).call();
            BufferedImage drizzled = (BufferedImage) frameData[1];
            // column 0 maps to -1 and is dropped, so output column 0 holds input column 1 alone
            assertEquals(1.0, drizzled.getRaster().getSampleDouble(0, 3, 0)
                    / drizzled.getRaster().getSampleDouble(1, 3, 0), 1e-6, "type " + type);
        }
    }

    @Test
    void keepsAFlatFrameFlatWhereRowRangesMeet() throws Exception {
        Object[] forward = new Object[16];
        forward[0] = "projective";
        // The shift is half a pixel in both axes, so drops no longer line up with output pixels.
        // With every input sample at 0.25, each output sample must still come out 0.25.
        forward[4] = new double[][] {{1, 0, 0.5}, {0, 1, 0.5}, {0, 0, 1}};
        BufferedImage rgb = RasterImageFactory.createRGBImage(4000, 4, DataBuffer.TYPE_FLOAT);
        java.util.Arrays.fill(((DataBufferFloat) rgb.getRaster().getDataBuffer()).getData(), 0.25f);
        BufferedImage mono = RasterImageFactory.createSingleBandImage(4000, 4, DataBuffer.TYPE_FLOAT);
        java.util.Arrays.fill(((DataBufferFloat) mono.getRaster().getDataBuffer()).getData(), 0.25f);
        // the drops of neighbouring rows, drizzled by different workers, meet on one output row
        // mono, RGB with one alignment, RGB with one alignment per channel
        for (int run = 0; run < 150; run++) {
            Object[][] frames = run % 3 < 2 ? new Object[][] {forward} : new Object[][] {forward, forward, forward};
            Object[] frameData = new Object[24];
            frameData[1] = run % 3 == 0 ? mono : rgb;
            new ImageDrizzler(1.0, ImageDrizzler.squareKernel, frameData, 4000, 4, 4000, 4, 0.0, 0.0, 1.0,
                    frames, "Gnomonic/Rectilinear", identity).call();
            Raster drizzled = ((BufferedImage) frameData[1]).getRaster();
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4000; x++) {
                    for (int b = 0; b < drizzled.getNumBands(); b++) {
                        assertEquals(0.25f, drizzled.getSampleFloat(x, y, b), 1e-5f, "run " + run + " at " + x + "," + y);
                    }
                }
            }
        }
    }
}
