package com.dalrivio.backgroundAnalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * A frame with twice the reference's background dispersion and a higher background, normalized to
 * the reference by each normalization method of the normalize tab.
 */
class ImageNormalizerTest {

    @Test
    void bringsBackgroundAndDispersionToTheReference() {
        int width = 120, height = 100;
        float[] frame = new float[width * height];
        Random random = new Random(2);
        for (int i = 0; i < frame.length; i++) frame[i] = 1200f + 20f * (float) random.nextGaussian();
        // reference location and scale, this frame's location and scale, reference and frame pedestal
        Object[][] parameters = { { new double[][] { { 1000 }, { 10 }, { 1200 }, { 20 }, { 0 }, { 0 } }, null } };
        double[][] expected = { { 1200, 20 }, { 1000, 20 }, { 1000, 20 * 1000 / 1200.0 }, { 1000, 10 }, { 1000, 10 } };
        for (int method = 0; method < expected.length; method++) {
            float[] buffer = frame.clone();
            new ImageNormalizer(null, true, parameters, 0, AstroPixelProcessor.normalizationMethods[method], false, false, null, buffer,
                    width, height, 65535).normalize();
            double mean = 0, square = 0;
            for (float v : buffer) mean += v / buffer.length;
            for (float v : buffer) square += (v - mean) * (v - mean) / buffer.length;
            String name = AstroPixelProcessor.normalizationMethods[method];
            assertEquals(expected[method][0], mean, 1.0, name + " background");
            assertEquals(expected[method][1], Math.sqrt(square), 0.5, name + " dispersion");
        }
    }
}
