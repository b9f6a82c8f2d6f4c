package com.dalrivio.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.SortCalibration;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * One pixel stack as the stacking engine combines it: average integration with each outlier
 * rejection filter of the integrate tab and kappa 3 (no rejection, sigma, winsorized, MAD,
 * adaptive), an empty (zero) sample from a frame that does not cover the pixel, and one outlier.
 */
class RejectionFiltersTest {

    @Test
    void everyRejectionFilterDropsTheOutlierThatNoRejectionKeeps() {
        SortCalibration.calibrateAndInstall(false);
        int n = 21;
        float[] stack = new float[n];
        Random random = new Random(11);
        for (int i = 0; i < n; i++) stack[i] = 1000f + 10f * (float) random.nextGaussian();
        stack[3] = 0f; // outside this frame's area
        stack[7] = 5000f; // satellite trail
        float cleanMean = 0;
        for (int i = 0; i < n; i++) if (i != 3 && i != 7) cleanMean += stack[i] / (n - 2);
        for (int filter = 0; filter <= 4; filter++) {
            float[] samples = stack.clone();
            float[] result = new float[3];
            SigmaClipping.clipStatisticsInPlace(result, 0, filter, samples, 3f, 3f, true, new float[n], new float[n], true, true, n,
                    new FloatBlockSort(n, new float[n]));
            if (filter == 0) {
                assertEquals(cleanMean + (5000f - cleanMean) / (n - 1), result[0], 1f, "no rejection keeps the outlier");
                assertEquals(0f, result[2]);
            } else {
                assertEquals(cleanMean, result[0], 8f, "filter " + filter);
                assertTrue(result[2] >= 1f, "filter " + filter + " counts the rejected outlier");
            }
        }
    }
}
