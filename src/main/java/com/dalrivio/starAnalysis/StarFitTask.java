/*
 * Runs the Gaussian profile fit for every detected star of a StarFieldAnalyzer and writes the
 * fitted values back into its starList rows. analyseStars submits a GaussianFitTask to the shared
 * tertiary executor and blocks for its per-star results. It then takes one of two paths: it
 * refines the rows in place and drops stars near the image border, or it applies fit-status and
 * FWHM checks that clear failing rows and updates the analyser's removed, usable and star counts.
 * A set interrupt flag on the calling thread is the single abort signal: a missing star list, a
 * cancellation or an execution failure all set it, and the method then returns false.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Raw Callable meant to run on an executor; call delegates to analyseStars, so the Future yields a
 * Boolean.
 */
public class StarFitTask implements Callable {
    final StarFieldAnalyzer analyser;
    /**
     * Passed unchanged to GaussianFitTask; nothing else in this class reads it.
     */
    boolean iwCentroiding;
    /**
     * Selects the branch: true refines rows in place and trims border stars, false applies
     * pass/fail checks and recounts the stars.
     */
    boolean refine;

    public StarFitTask(StarFieldAnalyzer analyser, boolean iwCentroiding, boolean refine) {
        Objects.requireNonNull(analyser);
        this.analyser = analyser;
        this.iwCentroiding = iwCentroiding;
        this.refine = refine;
    }

    /**
     * Returns true after a completed refine, or in check mode when the usable count reaches
     * StarFieldAnalyzer.requiredNumberOfStars, and returns false whenever the thread ends up
     * interrupted. Both branches index results by star position, so the fit result array must
     * cover starCount entries.
     */
    public Boolean analyseStars() {
        // A null list is turned into an interrupt so the shared check below handles it; the flag
        // stays set on this thread afterwards.
        if (analyser.starList == null) {
            Thread.currentThread().interrupt();
        }

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        // The fit runs on another pool thread while this one blocks on get. Results are indexed
        // like starList, and each entry is either null or {double[] params, double residual, int
        // status}.
        Future future = AstroPixelProcessor.tertiaryExecutor.submit(new GaussianFitTask(analyser.starList, StarFieldAnalyzer.luminosity, analyser.width, analyser.height, analyser.detectionCount, iwCentroiding)); // get all star data and collect it
        Object[][] results = null;

        try {
            results = (Object[][]) future.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": performed & collecting 2D general gaussian star profile regression and IW centroiding on all stars successfully");
        } catch (InterruptedException | CancellationException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": performing 2D general gaussian star profile regression and centroiding on all stars was cancelled");
            // Setting the interrupt flag makes the check after the try return false instead of
            // reading null results.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": performing 2D general gaussian star profile regression and centroiding on all stars encountered an execution exception");
            ModuleErrorDialog.showModuleError(e, "StarAnalyser");
            // Same as the cancellation case: the flag routes control to the early return below,
            // after the error dialog is shown.
            Thread.currentThread().interrupt();
        }

        future = null;

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        if (refine) {
            // Rows with a null result or status 0 are left untouched here and keep their detection
            // values.
            for (int i = 0; i < analyser.starCount; i++) { // refine star data with results
                if (results[i] != null) {
                    double[] params = (double[]) results[i][0];
                    double residual = (double) results[i][1];
                    int status = (int) results[i][2];

                    // A nonzero status marks a usable fit. params[1] and params[2] are offsets
                    // added onto the coordinates at indices 1 and 2; for example, x 120.0 plus an
                    // offset of -0.4 gives 119.6.
                    if (status != 0) {
                        analyser.starList[i][10] = (float) params[0];
                        analyser.starList[i][11] = (float) params[1]; // XOFFSET
                        analyser.starList[i][12] = (float) params[2]; // YOFFSET
                        analyser.starList[i][1] += analyser.starList[i][11]; // deltaX offset
                        analyser.starList[i][2] += analyser.starList[i][12]; // deltaY offset
                        analyser.starList[i][13] = 0;
                        analyser.starList[i][14] = 0;
                        analyser.starList[i][15] = 0;
                        // Widths are replaced only when the fit is tighter. Existing FWHMs of 3.0
                        // and 3.4 (mean 3.2) are kept against a fit averaging 3.5, but are
                        // replaced by one averaging 2.9.
                        float meanFWHM = (analyser.starList[i][18] + analyser.starList[i][19]) / 2f;

                        float fitFWHM = ((float) (Math.sqrt(params[4]) * StarFieldAnalyzer.sigmaToFWHM) + (float) (Math.sqrt(params[5]) * StarFieldAnalyzer.sigmaToFWHM)) / 2f;

                        if (fitFWHM < meanFWHM) {
                            // params[4] and params[5] are square-rooted, so they are treated as
                            // variances: indices 16-17 get the sigmas and 18-19 the FWHMs.
                            analyser.starList[i][16] = (float) Math.sqrt(params[4]);
                            analyser.starList[i][17] = (float) Math.sqrt(params[5]);
                            analyser.starList[i][18] = (float) (Math.sqrt(params[4]) * StarFieldAnalyzer.sigmaToFWHM); // x FWHM
                            analyser.starList[i][19] = (float) (Math.sqrt(params[5]) * StarFieldAnalyzer.sigmaToFWHM); // y FWHM
                        }

                        analyser.starList[i][20] = (float) params[3];
                        analyser.starList[i][21] = (float) residual; // RESIDUAL
                        analyser.starList[i][22] = (float) status; // STATUS
                    }
                }
            }

            // keep only stars whose fitted centroid lies at least 5 pixels inside the image border

            ArrayList keepableStars = new ArrayList();

            // Scans starList.length rather than starCount, so every row is tested at its current
            // coordinates, whether or not it was fitted. With width 100 a star is kept for 4 < x <
            // 95.
            for (int i = 0; i < analyser.starList.length; i++) { // filter out by new 2D general gaussian star profile fitted centroid
                float x = analyser.starList[i][1];
                float y = analyser.starList[i][2];

                if (x > 4 && x < analyser.width - 5) {
                    if (y > 4 && y < analyser.height - 5) {
                        keepableStars.add(analyser.starList[i]);
                    }
                }
            }

            analyser.starList = null;
            // Kept rows are reused by reference, so the 33-float rows allocated here are replaced
            // straight away. starCount is not updated in this branch.
            analyser.starList = new float[keepableStars.size()][33];

            for (int i = 0; i < keepableStars.size(); i++) {
                float[] u = (float[]) keepableStars.get(i);
                analyser.starList[i] = u;
                u = null;
            }

            keepableStars = null;
            results = null;

            return true;
        } else {
            int removedCount = 0; // number of removed star candidates
            int usableStarCount = 0; // total number of usable stars


            // Every rejection clears the row to a new float[33] and counts it in removedCount;
            // the list is not compacted, so cleared rows stay where they were.
            for (int i = 0; i < analyser.starCount; i++) { // determine pass-fail
                // A missing fit result counts as a rejection.
                if (results[i] == null) {
                    analyser.starList[i] = new float[33];
                    removedCount++;
                } else {
                    boolean pass = true;

                    double[] params = (double[]) results[i][0];
                    double residual = (double) results[i][1];
                    int status = (int) results[i][2];

                    // Status 0 means the fit failed, so the row is cleared before any width check.
                    if (status == 0) {
                        pass = false;
                        analyser.starList[i] = new float[33];
                        removedCount++;
                    } else {
                        // Unlike the refine branch, sigma and FWHM at indices 16-19 are always
                        // overwritten with the fitted values.
                        analyser.starList[i][10] = (float) params[0];
                        analyser.starList[i][11] = (float) params[1]; // XOFFSET
                        analyser.starList[i][12] = (float) params[2]; // YOFFSET
                        analyser.starList[i][1] += analyser.starList[i][11]; // deltaX offset
                        analyser.starList[i][2] += analyser.starList[i][12]; // deltaY offset
                        analyser.starList[i][13] = 0;
                        analyser.starList[i][14] = 0;
                        analyser.starList[i][15] = 0;
                        analyser.starList[i][16] = (float) Math.sqrt(params[4]);
                        analyser.starList[i][17] = (float) Math.sqrt(params[5]);
                        analyser.starList[i][18] = (float) (Math.sqrt(params[4]) * StarFieldAnalyzer.sigmaToFWHM); // x FWHM
                        analyser.starList[i][19] = (float) (Math.sqrt(params[5]) * StarFieldAnalyzer.sigmaToFWHM); // y FWHM
                        analyser.starList[i][20] = (float) params[3];
                        analyser.starList[i][21] = (float) residual; // RESIDUAL
                        analyser.starList[i][22] = (float) status; // STATUS
                    }

                    if (pass) { // fwhm mandatory check against super high fwhm and stars of ultra low fwhm

                        float minfwhm;
                        float maxfwhm;

                        // Orders the x and y FWHM so the checks below work on the narrower and the
                        // wider axis.
                        if (analyser.starList[i][18] >= analyser.starList[i][19]) {
                            maxfwhm = analyser.starList[i][18];
                            minfwhm = analyser.starList[i][19];
                        } else {
                            minfwhm = analyser.starList[i][18];
                            maxfwhm = analyser.starList[i][19];
                        }

                        // The non-short-circuit | evaluates both sides; since minfwhm <= maxfwhm,
                        // the test amounts to minfwhm < 1.1.
                        if (minfwhm < 1.1 | maxfwhm < 1.1) {
                            pass = false;
                            analyser.starList[i] = new float[33];
                            removedCount++;
                        } else {
                            if (maxfwhm > 40) {
                                pass = false;
                                analyser.starList[i] = new float[33];
                                removedCount++;
                            } else {
                                float meanFWHM = (float) ((analyser.starList[i][18] + analyser.starList[i][19]) / 2.0);
                                // Example: FWHMs of 3.0 and 2.4 give a mean of 2.7 and a ratio of
                                // 0.8, so the stored value is 0.8 * 3 / 2.7 ≈ 0.889. Rounder and
                                // narrower stars score higher.
                                analyser.starList[i][9] = (minfwhm / maxfwhm) * (float) (3.0 / meanFWHM); // fwhm ratio scaled by 3 / mean fwhm

                                // A NaN FWHM gets this far because the comparisons above are false
                                // for NaN, and it then yields NaN here.
                                if (Float.isNaN(analyser.starList[i][9])) {
                                    pass = false;
                                    analyser.starList[i] = new float[33];
                                    removedCount++;
                                } else {
                                    if (meanFWHM < 1) { // can't be below 1f
                                        pass = false;
                                        analyser.starList[i] = new float[33];
                                        removedCount++;
                                    } else {
                                        if (pass) {
                                            usableStarCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            results = null;

            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": removed " + removedCount + " star candidates stars from the initial star candidates" + System.lineSeparator() + "3) ANALYSE STARS: " + analyser.label + ": " + usableStarCount + " star candidates left");

            // StarProximityFilter reads these counters: usableStarCount gates its zoning, and
            // removedCount is subtracted from its cleared-row tally.
            analyser.removedCount = removedCount;
            analyser.usableStarCount = usableStarCount;
            // starCount now counts only passing stars, while starList keeps its original length
            // with the cleared rows in place.
            analyser.starCount = analyser.usableStarCount;

            // Failure is reported after starList and the counters have already been modified.
            if (analyser.starCount < StarFieldAnalyzer.requiredNumberOfStars) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Invoked by the executor; the Boolean result is returned as Object because the Callable is
     * raw.
     */
    @Override
    public Object call() {
        return analyseStars();
    }
}
