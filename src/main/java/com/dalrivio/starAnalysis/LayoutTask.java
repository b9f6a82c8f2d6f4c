package com.dalrivio.starAnalysis;

import java.util.concurrent.Callable;

/**
 * Fits the rotated Gaussian profile of the stars in rows [from, to) of a GaussianFitTask: the
 * luminosity around each star (column 1 x, column 2 y, widths in columns 18 and 19, peak in 3 and
 * background in 6) is sampled relative to the star position and passed to fitRotated. One result
 * per row, {params, RMS, iterations}, or null where the fit did not converge.
 */
class LayoutTask implements Callable<Object[][]> {

    private final GaussianFitTask fit;
    private final int from;
    private final int to;

    LayoutTask(GaussianFitTask fit, int from, int to) {
        this.fit = fit;
        this.from = from;
        this.to = to;
    }

    @Override
    public Object[][] call() {
        Object[][] results = new Object[Math.max(0, to - from)][];
        int width = fit.width;
        int height = fit.height;
        for (int row = from; row < to; row++) {
            if (Thread.currentThread().isInterrupted()) {
                return results;
            }
            double[] star = fit.imageData[row];
            double fwhm = Math.max(star[18], star[19]);
            if (!(fwhm > 0.0)) {
                continue;
            }
            int radius = Math.min(20, Math.max(2, (int) Math.ceil(1.5 * fwhm)));
            int cx = (int) Math.round(star[1]);
            int cy = (int) Math.round(star[2]);
            if (cx - radius < 0 || cy - radius < 0 || cx + radius >= width || cy + radius >= height) {
                continue;
            }
            int side = 2 * radius + 1;
            int m = side * side;
            double[] x = new double[m];
            double[] y = new double[m];
            double[] z = new double[m];
            int n = 0;
            for (int py = cy - radius; py <= cy + radius; py++) {
                for (int px = cx - radius; px <= cx + radius; px++) {
                    x[n] = px - star[1];
                    y[n] = py - star[2];
                    z[n] = fit.luminosity[px + py * width] - star[6];
                    n++;
                }
            }
            results[row - from] = GaussianFitTask.fitRotated(m, x, y, z, star);
        }
        return results;
    }
}
