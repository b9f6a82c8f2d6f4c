/*
 * Collects column 1 of every non-null row as a residual, then nulls the rows whose residual
 * exceeds median + 3 × Statistics.madToSigma × the median absolute deviation. The result is a new
 * outer array; the input is returned as is when fewer than three rows hold a fit.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.statistics.Statistics;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Drops the outlying fits of a GaussianFitTask: a fit whose RMS residual lies more than three
 * scaled median absolute deviations above the median of all fits becomes null.
 */
class ConsoleUpdater implements Callable<Object[][]> {

    private final Object[][] fits;
    private final int rows;

    ConsoleUpdater(GaussianFitTask fit, Object[][] fits, int rows) {
        this.fits = fits;
        this.rows = rows;
    }

    @Override
    public Object[][] call() {
        double[] residuals = new double[rows];
        int count = 0;
        for (int i = 0; i < rows; i++) {
            if (fits[i] != null) {
                residuals[count++] = (Double) fits[i][1];
            }
        }
        if (count < 3) {
            return fits;
        }
        // The copy is required because median() sorts its argument in place; it also trims the
        // unused tail of residuals.
        double median = median(Arrays.copyOf(residuals, count));
        double[] deviations = new double[count];
        for (int i = 0; i < count; i++) {
            deviations[i] = Math.abs(residuals[i] - median);
        }
        // Example: residuals 1, 2, 3, 10 give median 2.5 and deviations 1.5, 0.5, 0.5, 7.5 with
        // median 1.0, so the limit is 2.5 + 3 × madToSigma.
        double limit = median + 3.0 * Statistics.madToSigma * median(deviations);
        // A shallow clone: the row arrays are shared, and only the outer array differs, so nulling
        // here leaves fits untouched.
        Object[][] kept = fits.clone();
        for (int i = 0; i < rows; i++) {
            if (kept[i] != null && (Double) kept[i][1] > limit) {
                kept[i] = null;
            }
        }
        return kept;
    }

    private static double median(double[] values) {
        Arrays.sort(values);
        int half = values.length / 2;
        return values.length % 2 == 1 ? values[half] : (values[half - 1] + values[half]) / 2.0;
    }
}
