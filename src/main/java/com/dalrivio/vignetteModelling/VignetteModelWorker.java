package com.dalrivio.vignetteModelling;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Fits one vignetting model (model number as in VignetteModels, one-based) to samples of
 * [x, y, value] with values above zero. The starting parameters come from a Gaussian
 * approximation: a least squares quadratic fitted to the log of the values, which gives the
 * log background, the centre and the xx, xy and yy terms. get() returns the model's parameters.
 */
public class VignetteModelWorker extends SwingWorker<Object, Object> {

    private final double[][] samples;
    private final int width;
    private final int height;
    private final int modelNumber;
    private String modelType;

    public VignetteModelWorker(double[][] samples, int width, int height, int modelNumber) {
        this.samples = samples;
        this.width = width;
        this.height = height;
        this.modelNumber = modelNumber;
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * The model over [minX, maxX) x [minY, maxY), row by row.
     */
    public double[] renderModel(int minX, int maxX, int minY, int maxY, double[][] params, String modelType) {
        return (double[]) evaluate(minX, maxX, minY, maxY, params, modelType)[0];
    }

    /**
     * The largest value of the model over the image.
     */
    public double getModelPeak(double[][] params, String modelType) {
        return (double) evaluate(0, width, 0, height, params, modelType)[2];
    }

    private static Object[] evaluate(int minX, int maxX, int minY, int maxY, double[][] params, String modelType) {
        if (KangWeissVignetteFitter.KangWeissWithGeometricFactor.equals(modelType)) {
            return KangWeissVignetteFitter.evaluateModelGrid(minX, maxX, minY, maxY, params);
        }
        if (KangWeissVignetteFitter2.KangWeissWithoutGeometricFactor.equals(modelType)) {
            return KangWeissVignetteFitter2.evaluateModel(minX, maxX, minY, maxY, params);
        }
        return KangWeissVignetteFitter3.renderModelGrid(minX, maxX, minY, maxY, params);
    }

    /**
     * Rows 0 to 5: log background, x0, y0, xx, xy, yy in pixel units.
     */
    private double[][] gaussianApproximation() {
        double centerX = width / 2.0;
        double centerY = height / 2.0;
        double scale = Math.max(1.0, Math.hypot(centerX, centerY));
        int n = samples.length;
        SimpleMatrix design = new SimpleMatrix(n, 6);
        SimpleMatrix logValues = new SimpleMatrix(n, 1);
        double maxLog = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            double u = (samples[i][0] - centerX) / scale;
            double v = (samples[i][1] - centerY) / scale;
            design.set(i, 0, 1.0);
            design.set(i, 1, u);
            design.set(i, 2, v);
            design.set(i, 3, u * u);
            design.set(i, 4, u * v);
            design.set(i, 5, v * v);
            double logValue = Math.log(samples[i][2]);
            logValues.set(i, 0, logValue);
            maxLog = Math.max(maxLog, logValue);
        }
        double[][] initial = new double[6][1];
        // Fallback: a wide symmetric falloff centred on the image.
        initial[0][0] = maxLog;
        initial[1][0] = centerX;
        initial[2][0] = centerY;
        initial[3][0] = 1.0 / (scale * scale);
        initial[5][0] = 1.0 / (scale * scale);
        try {
            SimpleMatrix a = design.solve(logValues);
            double a1 = a.get(1), a2 = a.get(2), a3 = a.get(3), a4 = a.get(4), a5 = a.get(5);
            double determinant = 4.0 * a3 * a5 - a4 * a4;
            // Only a peak (negative definite quadratic) has a vignetting centre.
            if (a3 < 0.0 && determinant > 0.0) {
                double u0 = (-2.0 * a5 * a1 + a4 * a2) / determinant;
                double v0 = (a4 * a1 - 2.0 * a3 * a2) / determinant;
                initial[0][0] = a.get(0) + a1 * u0 + a2 * v0 + a3 * u0 * u0 + a4 * u0 * v0 + a5 * v0 * v0;
                initial[1][0] = centerX + scale * u0;
                initial[2][0] = centerY + scale * v0;
                initial[3][0] = -2.0 * a3 / (scale * scale);
                initial[4][0] = -2.0 * a4 / (scale * scale);
                initial[5][0] = -2.0 * a5 / (scale * scale);
            }
        } catch (RuntimeException singular) {
            // keep the fallback
        }
        return initial;
    }

    @Override
    protected Object doInBackground() {
        double[][] initial = gaussianApproximation();
        if (isCancelled()) return null;
        switch (modelNumber) {
            case 1: {
                KangWeissVignetteFitter fitter = new KangWeissVignetteFitter(samples, width, height, initial);
                double[][] params = fitter.fitParameters();
                modelType = fitter.getModelName();
                return params;
            }
            case 2: {
                KangWeissVignetteFitter2 fitter = new KangWeissVignetteFitter2(samples, width, height, initial);
                double[][] params = fitter.fitParameters();
                modelType = fitter.getModelName();
                return params;
            }
            default: {
                KangWeissVignetteFitter3 fitter = new KangWeissVignetteFitter3(samples, width, height, initial);
                double[][] params = fitter.fitModel();
                modelType = fitter.getModelName();
                return params;
            }
        }
    }
}
