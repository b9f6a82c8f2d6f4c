package com.dalrivio.vignetteModelling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Modelling the vignetting of a master flat, as the master flat job does (model 3), from
 * samples of a flat with known falloff.
 */
class VignetteModelWorkerTest {

    @Test
    void modelReproducesAKnownVignetting() throws Exception {
        int width = 600, height = 400;
        double peak = 20000.0, curvature = 4.0e-6;
        double[][] samples = new double[15 * 10][3];
        int s = 0;
        for (int j = 0; j < 10; j++) {
            for (int i = 0; i < 15; i++) {
                double x = 20 + i * 40, y = 20 + j * 40;
                double r2 = curvature * ((x - 300) * (x - 300) + (y - 200) * (y - 200));
                samples[s][0] = x;
                samples[s][1] = y;
                samples[s][2] = peak / ((1 + r2 / 4) * (1 + r2 / 4));
                s++;
            }
        }
        VignetteModelWorker worker = new VignetteModelWorker(samples, width, height, 3);
        worker.execute();
        double[][] params = (double[][]) worker.get();
        double[] model = worker.renderModel(0, width, 0, height, params, worker.getModelType());
        for (double[] sample : samples) {
            double modelled = model[(int) sample[0] + (int) sample[1] * width];
            assertEquals(sample[2], modelled, sample[2] * 0.02);
        }
        assertEquals(peak, worker.getModelPeak(params, worker.getModelType()), peak * 0.02);
    }

    /** Model 3 on a flat whose light falls off linearly across it, so the fitted level must move. */
    @Test
    void modelFitsAVignettingWithALinearGradient() throws Exception {
        int width = 600, height = 400;
        double[][] samples = new double[15 * 10][];
        for (int s = 0; s < samples.length; s++) {
            double x = 20 + s % 15 * 40, y = 20 + s / 15 * 40;
            double r2 = 4.0e-6 * ((x - 300) * (x - 300) + (y - 200) * (y - 200));
            samples[s] = new double[] {x, y, 20000.0 * Math.exp(3.0e-4 * x + 2.0e-4 * y) / ((1 + r2 / 4) * (1 + r2 / 4))};
        }
        assertFits(samples, width, height, 3);
    }

    /** Models 1 and 2 on a background that rises outward, so the fit starts from xy = 0. */
    @Test
    void ellipticalModelsFitABackgroundRisingOutward() throws Exception {
        int width = 600, height = 400;
        double[][] samples = new double[15 * 10][];
        for (int s = 0; s < samples.length; s++) {
            double x = 20 + s % 15 * 40, y = 20 + s / 15 * 40;
            samples[s] = new double[] {x, y, 20000.0 * (1 + 1.0e-6 * ((x - 300) * (x - 300) + (y - 200) * (y - 200)))};
        }
        for (int modelNumber = 1; modelNumber <= 2; modelNumber++) assertFits(samples, width, height, modelNumber);
    }

    /** The model of that number, fitted to the samples, renders each within 2 %. */
    private static void assertFits(double[][] samples, int width, int height, int modelNumber) throws Exception {
        VignetteModelWorker worker = new VignetteModelWorker(samples, width, height, modelNumber);
        worker.execute();
        double[][] params = (double[][]) worker.get();
        double[] model = worker.renderModel(0, width, 0, height, params, worker.getModelType());
        for (double[] sample : samples) {
            assertEquals(sample[2], model[(int) sample[0] + (int) sample[1] * width], sample[2] * 0.02, "model " + modelNumber);
        }
    }
}
