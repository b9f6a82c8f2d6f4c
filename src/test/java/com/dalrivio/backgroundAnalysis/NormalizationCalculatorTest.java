package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.statistics.sort.SortCalibration;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Location and scale of a frame with a known background, Gaussian noise and bright outliers (the
 * per-tile estimate that normalization and local normalization correction rest on).
 */
class NormalizationCalculatorTest {

    @Test
    void locationAndScaleIgnoreOutliers() {
        // what the start sets up before any analysis
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        int width = 800, height = 600;
        float background = 1000f, sigma = 12f;
        float[] frame = new float[width * height];
        Random random = new Random(7);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = background + sigma * (float) random.nextGaussian();
            if (random.nextInt(50) == 0) frame[i] = 60000f; // hot pixels and stars
        }
        double[][] estimate = new NormalizationCalculator(null, frame, "lokation", AstroPixelProcessor.scaleEstimators[1], true,
                128, width, height, false, 0, null, false).computeAll();
        assertEquals(background, estimate[0][0], 1.0);
        assertEquals(sigma, estimate[1][0], sigma * 0.1);
    }

    /** The black point's lower-side scale, on a frame with a bright right edge that holds one cold pixel. */
    @Test
    void lowerSideScaleOfACellWithOneDarkPixelIsFinite() {
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        SortCalibration.calibrateAndInstall(false);
        int width = 800, height = 600;
        float[] frame = new float[width * height];
        Random random = new Random(7);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (i % width < 600 ? 1000f : 3000f) + 12f * (float) random.nextGaussian();
        }
        frame[222 * width + 750] = 500f;
        NormalizationCalculator calculator = new NormalizationCalculator(null, frame, "lokation",
                "scaleNegativeSideForBlackPointCalculation", true, 128, width, height, false, 0, null, false);
        calculator.computeAll();
        for (double cellScale : ((double[][]) calculator.getResults()[2])[0]) {
            assertTrue(Double.isFinite(cellScale), "cell scale " + cellScale);
        }
    }
}
