package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The multi-resolution noise estimate of a flat frame with known Gaussian noise.
 */
class GaussianNoiseEstimatorTest {

    @Test
    void estimatesTheSigmaOfGaussianNoise() {
        // the budget the start gives the analysis pool
        AnalysisBufferPool.memoryBudget = (long) 512 * 1024 * 1024 - 1;
        int width = 1200, height = 1000;
        float sigma = 12f;
        float[] frame = new float[width * height];
        Random random = new Random(5);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = 1000f + sigma * (float) random.nextGaussian();
        }
        Object[] result = new GaussianNoiseEstimator(null, frame, width, height, true).call();
        double estimate = ((double[]) result[0])[0];
        assertEquals(sigma, estimate, sigma * 0.15);
    }
}
