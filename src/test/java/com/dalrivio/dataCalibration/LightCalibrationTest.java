/*
 * Tests the dark-frame calibration code on synthetic frames whose right answer is known:
 * CalibrationRunner with bias, dark and flat on float lights, BiasDarkCalibrator with a scaled
 * dark on 16-bit lights, clipped-pixel counting on banded rasters, and HotPixelCorrector on a
 * height that leaves a partial row band. The frame helpers wrap each pixel array directly in a
 * raster, so the assertions read the caller's arrays after the run to see what was written back.
 * Each frame is an Object[60] with its BufferedImage at slot 1.
 */
package com.dalrivio.dataCalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

/**
 * Calibrating a light with master bias, dark and flat: the light is made of a known bias
 * offset, dark current with hot pixels and a uniform sky seen through a vignetting flat.
 */
class LightCalibrationTest {

    private static final int width = 64;
    private static final int height = 48;

    /**
     * Builds a single-band float raster with pixel stride 1 and scanline stride width, so pixel
     * (x, y) is pixels[x + y * width]. DataBufferFloat keeps the given array, so calibrated values
     * land in it.
     */
    private static Object[] frame(float[] pixels) {
        PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, 1, width, new int[] { 0 });
        WritableRaster raster = Raster.createWritableRaster(model, new DataBufferFloat(pixels, pixels.length), null);
        ComponentColorModel colors = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        // Only slot 1 is filled; callers add any other slot they need, as the flat does with slot
        // 5.
        Object[] data = new Object[60];
        data[1] = new BufferedImage(colors, raster, false, null);
        return data;
    }

    @Test
    void biasDarkAndFlatAreRemoved() {
        float bias = 100f, sky = 500f, flatLevel = 20000f;
        float[] light = new float[width * height];
        float[] masterBias = new float[width * height];
        float[] masterDark = new float[width * height];
        float[] masterFlat = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = x + y * width;
                // Squared distance from the centre (32, 24), scaled by 40 squared. At corner (0,
                // 0) this is (1024 + 576) / 1600 = 1.0, so vignetting is 0.6 there and 1.0 at the
                // centre.
                double r2 = ((x - 32.0) * (x - 32.0) + (y - 24.0) * (y - 24.0)) / (40.0 * 40.0);
                float vignetting = (float) (1.0 - 0.4 * r2);
                // Every index divisible by 97 (0, 97, 194 and so on) gets a dark current of 3000
                // instead of 20.
                float darkCurrent = (i % 97 == 0) ? 3000f : 20f; // hot pixels
                masterBias[i] = bias;
                masterDark[i] = bias + darkCurrent;
                masterFlat[i] = flatLevel * vignetting;
                // Worked corner pixel: 100 + 20 + 500 * 0.6 = 420. Subtracting the dark of 120
                // leaves 300, and dividing by 12000 / 20000 = 0.6 gives back the sky of 500.
                light[i] = bias + darkCurrent + sky * vignetting;
            }
        }
        Object[] flatData = frame(masterFlat);
        // Slot 5 holds the flat's level, so the flat divided by it is exactly the vignetting
        // factor.
        flatData[5] = new double[] { flatLevel };
        // The trailing 0, width, 0, height span the whole frame, so every pixel is checked below.
        CalibrationRunner runner = new CalibrationRunner(frame(light), frame(masterBias), frame(masterDark), flatData,
                false, null, false, true, 0.0, 65535.0, 0, width, 0, height);
        runner.run();
        for (int i = 0; i < light.length; i++) {
            // The tolerance of 0.05 allows for float rounding in the subtraction and division.
            assertEquals(sky, light[i], 0.05f, "pixel " + i);
        }
    }

    @Test
    void scaledDarkIsRemovedFromSixteenBitLights() {
        // 16-bit light, bias and dark, the dark scaled by 0.5: 1000 - 100 - 0.5 * (300 - 100) = 800.
        for (boolean countClipped : new boolean[] { true, false }) {
            // The light is calibrated once with the clip-count flag set and once with it cleared.
            // Both passes must give 800, so the flag may not change pixel values.
            short[] light = new short[width * height];
            java.util.Arrays.fill(light, (short) 1000);
            short[] masterBias = new short[width * height];
            java.util.Arrays.fill(masterBias, (short) 100);
            short[] masterDark = new short[width * height];
            java.util.Arrays.fill(masterDark, (short) 300);
            // The first entry of the double array is the 0.5 dark scale named in the test's
            // comment.
            new BiasDarkCalibrator(shortFrame(light), shortFrame(masterBias), shortFrame(masterDark), true,
                    new double[] { 0.5, 0.0, 65535.0, 65535.0 }, countClipped, true, 0.0, 65535.0, 0, width, 0, height).run();
            for (int i = 0; i < light.length; i++) {
                assertEquals(800, light[i], "pixel " + i);
            }
        }
    }

    /**
     * Same layout as frame, but with 16-bit samples held in a Java short array.
     */
    private static Object[] shortFrame(short[] pixels) {
        PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, 1, width, new int[] { 0 });
        WritableRaster raster = Raster.createWritableRaster(model, new DataBufferUShort(pixels, pixels.length), null);
        ComponentColorModel colors = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        Object[] data = new Object[60];
        data[1] = new BufferedImage(colors, raster, false, null);
        return data;
    }

    @Test
    void clippedPixelsAreCountedInsideTheCropOnBandedLights() {
        // A dark above the light clips every pixel; those strictly inside the crop are counted.
        float[] light = new float[width * height];
        java.util.Arrays.fill(light, 100f);
        float[] masterBias = new float[width * height];
        java.util.Arrays.fill(masterBias, 100f);
        float[] masterDark = new float[width * height];
        java.util.Arrays.fill(masterDark, 300f);
        float[] masterFlat = new float[width * height];
        java.util.Arrays.fill(masterFlat, 1f);
        Object[] flatData = bandedFrame(masterFlat);
        flatData[5] = new double[] { 1.0 };
        // Light 100 minus dark 300 falls below zero at every pixel, so all are clipped. The
        // expected count is 63 * 47 = 2961, read back through getProgress.
        CalibrationRunner runner = new CalibrationRunner(bandedFrame(light), bandedFrame(masterBias), bandedFrame(masterDark), flatData,
                false, null, true, true, 0.0, 65535.0, 0, width, 0, height);
        runner.run();
        assertEquals((width - 1) * (height - 1), runner.getProgress());
    }

    private static Object[] bandedFrame(float[] pixels) {
        // A one-band BandedSampleModel keeps the same pixel order as frame but goes through the
        // banded raster path.
        WritableRaster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, width, height, 1), new DataBufferFloat(pixels, pixels.length), null);
        ComponentColorModel colors = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        Object[] data = new Object[60];
        data[1] = new BufferedImage(colors, raster, false, null);
        return data;
    }

    @Test
    void hotPixelsInTheBottomRowsAreCorrected() {
        // 100 rows are not a multiple of the 32 row bands: rows 96 and 97 belong to the last band.
        com.dalrivio.backgroundAnalysis.AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        // Installs the sort calibration before the corrector runs, after the analysis memory
        // budget is set just below 512 MiB.
        com.dalrivio.statistics.sort.SortCalibration.calibrateAndInstall(false);
        // 100 rows make three full 32-row bands (rows 0 to 95) and a partial band of rows 96 to
        // 99. Row 40 falls in the second band and row 97 in the last.
        int w = 128, h = 100;
        java.util.Random noise = new java.util.Random(7);
        float[] pixels = new float[w * h];
        // A sky of 1000 with Gaussian noise of sigma 10, seeded so every run sees the same pixels.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 1000f + (float) (10.0 * noise.nextGaussian());
        pixels[20 + 40 * w] = 30000f;
        pixels[20 + 97 * w] = 30000f;
        PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, w, h, 1, w, new int[] { 0 });
        WritableRaster raster = Raster.createWritableRaster(model, new DataBufferFloat(pixels, pixels.length), null);
        ComponentColorModel colors = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        Object[] data = new Object[60];
        data[1] = new BufferedImage(colors, raster, false, null);
        Object[] result = new HotPixelCorrector(data, 3f).correctHotPixels();
        BufferedImage corrected = (BufferedImage) result[1];
        // The tolerance of 50 is five noise sigmas, while a pixel left at 30000 would fail by far.
        assertEquals(1000f, corrected.getRaster().getSampleFloat(20, 40, 0), 50f);
        assertEquals(1000f, corrected.getRaster().getSampleFloat(20, 97, 0), 50f);
    }
}
