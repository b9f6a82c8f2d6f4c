/*
 * Builds synthetic 16-bit star fields from seeded Random generators, so every run sees the same
 * pixels, and checks what the star analysis reports on them. starField and randomStars are also
 * used by the step test to write FITS lights. Each test that runs a StarAnalysisTask2 first sets
 * the buffer pool budget and sort calibration, then submits the task to the primary executor,
 * blocks on get() and reads the first row of the returned Object[][]. One test calls
 * refineStarList on a StarFieldAnalyzer directly, without the executor.
 */
package com.dalrivio.starAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.AnalysisBufferPool;
import com.dalrivio.statistics.sort.SortCalibration;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class StarAnalysisTest {

    /** A 16-bit frame of Gaussian stars (sigma 1.6 pixels, so FWHM 3.77) on a noisy background. */
    public static BufferedImage starField(double[][] stars, long seed) {
        // Each star is {x, y, peak}; pixels are indexed y * width + x.
        int width = 400, height = 300;
        double[] pixels = new double[width * height];
        Random random = new Random(seed);
        // The seed fixes the background noise, so two lights written with seeds 5 and 6 differ
        // only in their noise.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 1000 + 20 * random.nextGaussian();
        for (double[] star : stars) {
            // A 17 by 17 box around the centre holds the Gaussian; at 8 pixels it has fallen to
            // exp(-64/5.12), about 4e-6 of the peak.
            for (int y = (int) star[1] - 8; y <= star[1] + 8; y++) {
                for (int x = (int) star[0] - 8; x <= star[0] + 8; x++) {
                    double d2 = (x - star[0]) * (x - star[0]) + (y - star[1]) * (y - star[1]);
                    // The bounds check lets a box reach past the frame edge, as the strip test's
                    // stars at y = 15 do near the top.
                    if (x >= 0 && y >= 0 && x < width && y < height) pixels[y * width + x] += star[2] * Math.exp(-d2 / (2 * 1.6 * 1.6));
                }
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        // Index i maps to x = i % width and y = i / width, so i = 401 is pixel (1, 1); values are
        // clipped at 65535 and truncated to int.
        for (int i = 0; i < pixels.length; i++) image.getRaster().setSample(i % width, i / width, 0, (int) Math.min(65535, pixels[i]));
        return image;
    }

    /**
     * The margins keep every 8-pixel star box inside a 400 by 300 frame: x lies in [20, 380), y in
     * [20, 280) and the peak in [3000, 33000).
     */
    public static double[][] randomStars(int count, long seed) {
        Random random = new Random(seed);
        double[][] stars = new double[count][];
        for (int i = 0; i < count; i++) stars[i] = new double[] {20 + random.nextDouble() * 360, 20 + random.nextDouble() * 260, 3000 + random.nextDouble() * 30000};
        return stars;
    }

    @Test
    void findsStarsAndTheirWidth() throws Exception {
        // what the program's start sets up
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        Object[] frameData = new Object[50];
        frameData[1] = starField(randomStars(60, 3), 5);
        StarAnalysisTask2 task = new StarAnalysisTask2(frameData, false, "stars.fits", false, 1000, false, 4);
        AstroPixelProcessor.primaryExecutor.submit(task);
        // get() waits for the executor to finish the task.
        Object[] result = ((Object[][]) task.get())[0];
        assertTrue((Boolean) result[6]);
        assertTrue((Integer) result[0] >= 20, "stars found: " + result[0]);
        // With sigma 1.6 the expected FWHM is 2.3548 * 1.6 = 3.77, allowed to be off by 0.3.
        assertEquals(3.77, ((float[]) result[2])[0], 0.3);
        assertEquals(400, result[4]);
        assertEquals(300, result[5]);
    }

    @Test
    void analysesAFrameUnder32RowsTall() throws Exception {
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        double[][] stars = new double[12][];
        for (int i = 0; i < stars.length; i++) stars[i] = new double[] {20 + 30 * i, 15, 20000};
        // the top 30 rows of a star field
        BufferedImage strip = new BufferedImage(400, 30, BufferedImage.TYPE_USHORT_GRAY);
        // setRect copies only where the rasters overlap, so the strip keeps rows 0 to 29, with the
        // twelve stars centred on row 15 at x = 20, 50, ..., 350.
        strip.getRaster().setRect(starField(stars, 5).getRaster());
        Object[] frameData = new Object[50];
        frameData[1] = strip;
        StarAnalysisTask2 task = new StarAnalysisTask2(frameData, false, "strip.fits", false, 1000, false, 4);
        AstroPixelProcessor.primaryExecutor.submit(task);
        Object[] result = ((Object[][]) task.get())[0];
        assertTrue((Boolean) result[6]);
        assertTrue((Integer) result[0] >= 10, "stars found: " + result[0]);
        assertEquals(30, result[5]);
    }

    @Test
    void measuresAStarRunningIntoABarAtLeastAsWideAsTheStar() throws Exception {
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        BufferedImage image = starField(randomStars(60, 3), 5);
        // a star at (200, 150) whose row runs on to the right as a bar brighter than its half maximum
        for (int y = 142; y <= 158; y++) {
            for (int x = 192; x < 240; x++) {
                double star = 20000 * Math.exp(-((x - 200.0) * (x - 200.0) + (y - 150.0) * (y - 150.0)) / (2 * 1.6 * 1.6));
                // The bar covers rows 149 to 151 for x from 201 to 239 at 25000 above the sky,
                // more than half the 20000 peak; taking the max never darkens a pixel.
                double bar = x > 200 && Math.abs(y - 150) <= 1 ? 25000 : 0;
                image.getRaster().setSample(x, y, 0, (int) Math.max(image.getRaster().getSample(x, y, 0), 1000 + bar + star));
            }
        }
        Object[] frameData = new Object[50];
        frameData[1] = image;
        StarAnalysisTask2 task = new StarAnalysisTask2(frameData, false, "bar.fits", false, 1000, false, 4);
        AstroPixelProcessor.primaryExecutor.submit(task);
        Object[] result = ((Object[][]) task.get())[0];
        float[] barStar = null;
        // The last star within 3 rows of 150 and between x 195 and 240 is the one checked.
        for (float[] star : (float[][]) result[3]) if (Math.abs(star[2] - 150) < 3 && star[1] > 195 && star[1] < 240) barStar = star;
        assertTrue(barStar[16] >= 3.77, "width along the bar: " + barStar[16]);
    }

    @Test
    void refiningAStarListWithNoStarLeftGivesFalse() {
        Object[] frameData = new Object[50];
        frameData[1] = new BufferedImage(40, 40, BufferedImage.TYPE_USHORT_GRAY);
        StarFieldAnalyzer analyzer = new StarFieldAnalyzer(frameData, false, "none.fits", false, 1000, false, false, 4);
        // one detection, rejected (element 0 is 0)
        analyzer.starList = new float[1][StarFieldAnalyzer.starDetailsLength];
        // Only the analyzer is built here, on a blank 40 by 40 frame, with no task submitted.
        assertFalse(analyzer.refineStarList(true));
    }

    @Test
    void findsNoStarsInsideALargeBrightRegion() throws Exception {
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        BufferedImage image = starField(randomStars(60, 3), 5);
        // a bright flat disc of radius 40 at (200, 150), far more than 2000 pixels
        for (int y = 110; y <= 190; y++) {
            for (int x = 160; x <= 240; x++) {
                // The flat 30000 value overwrites any random stars that fall inside the disc.
                if ((x - 200) * (x - 200) + (y - 150) * (y - 150) <= 1600) image.getRaster().setSample(x, y, 0, 30000);
            }
        }
        Object[] frameData = new Object[50];
        frameData[1] = image;
        StarAnalysisTask2 task = new StarAnalysisTask2(frameData, false, "disc.fits", false, 1000, false, 4);
        AstroPixelProcessor.primaryExecutor.submit(task);
        Object[] result = ((Object[][]) task.get())[0];
        int inside = 0;
        // A squared distance under 1200 (about 34.6 px) counts only detections well inside the
        // radius-40 disc, not stars near its rim.
        for (float[] star : (float[][]) result[3]) if ((star[1] - 200) * (star[1] - 200) + (star[2] - 150) * (star[2] - 150) < 1200) inside++;
        assertEquals(0, inside);
    }
}
