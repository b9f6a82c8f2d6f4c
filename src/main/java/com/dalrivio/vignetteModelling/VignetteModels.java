package com.dalrivio.vignetteModelling;

/**
 * The vignetting models that the fitters offer, and the geometry helpers they share. Model
 * numbers are one-based: model n is modelNames[n - 1].
 */
public class VignetteModels {

    public static final String[] modelNames = {
            KangWeissVignetteFitter.KangWeissWithGeometricFactor,
            KangWeissVignetteFitter2.KangWeissWithoutGeometricFactor,
            KangWeissVignetteFitter3.KangWeissWithoutGeometricFactorWithLinearLightPollution };

    public static double[] imageDimensions(int width, int height) {
        return new double[] { width, height };
    }

    public static double[] imageCenter(int width, int height) {
        return new double[] { width / 2.0, height / 2.0 };
    }

    public static double[] centerOf(int width, int height) {
        return imageCenter(width, height);
    }

    /**
     * The largest distance of the points ([x, y, ...] rows) from center.
     */
    public static double maxRadius(double[][] points, double[] center) {
        double max = 0.0;
        for (double[] point : points) {
            max = Math.max(max, Math.hypot(point[0] - center[0], point[1] - center[1]));
        }
        return max;
    }

    /**
     * The largest distance of the points from the centre of an image of the given dimensions.
     */
    public static double normalizationScale(double[][] points, double[] dimensions) {
        return maxRadius(points, new double[] { dimensions[0] / 2.0, dimensions[1] / 2.0 });
    }
}
