/*
 * Fits a colour transform to sample triples: a 3x3 mixing matrix and a bias vector, each entry
 * built from the sine of one of 12 parameters, are tuned so that magnitude differences between the
 * transformed channels follow two linear relations while one difference is pulled toward the
 * centre of a window. doInBackground hands off to calibrate. calibrate sets up the window, waits
 * on a task posted to the event dispatch thread, then runs a trust-region loop that builds
 * residuals and a central-difference Jacobian and chooses each step. computeCost and
 * computeResidual score a parameter vector, magnitudeDiff turns pairs of channel values into
 * magnitude differences, and a second posted task runs once the loop ends.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

/**
 * SwingWorker that fits a 3x3 colour mixing matrix plus an additive bias to a set of RGB
 * samples, using a dogleg trust-region optimizer.
 *
 * <p>Every matrix entry and bias component is driven by the sine of one of 12 parameters,
 * which keeps them bounded. The residuals compare magnitude differences between the
 * transformed channels with two linear relations, plus a soft penalty that pulls
 * {@code cMinusY} toward the centre of the window {@code [lowerBound, upperBound]}.</p>
 *
 * <p>On completion, {@link #doInBackground()} returns a two-element Object array containing:
 * <ul>
 *   <li>{@code [0]} — final 3x3 mixing matrix (double[][])</li>
 *   <li>{@code [1]} — final bias vector of length 3 (double[])</li>
 * </ul></p>
 */
public class ColorCalibrationTask extends SwingWorker {
    /** Slope of the linear relation bMinusY = slopeB * bMinusC + offsetB. */
    private double slopeB;

    /** Offset of the linear relation bMinusY = slopeB * bMinusC + offsetB. */
    private double offsetB;

    /** Slope of the linear relation cMinusY = slopeC * bMinusC + offsetC. */
    private double slopeC;

    /** Offset of the linear relation cMinusY = slopeC * bMinusC + offsetC. */
    private double offsetC;

    /** Lower boundary of the soft-bounds penalty on cMinusY. */
    private double lowerBound;

    /** Upper boundary of the soft-bounds penalty on cMinusY. */
    private double upperBound;

    /** Constant added to the mixing-matrix diagonal as the identity baseline. */
    public static final double identityAddition = 1.5;

    /** Sine amplitude for the diagonal (self-mixing) parameters. */
    public static final double identityMultiplier = 0.5;

    /** Sine amplitude for the off-diagonal (cross-mixing) parameters. */
    public static final double nonIdentityMultiplier = 0.5;

    /** Scale of the additive bias; each bias component lies between 0 and twice this value. */
    public double perturbation = 0.125;

    /** Reciprocal of the bounds range, 1 / (upperBound - lowerBound). */
    private double inverseRange;

    /** The RGB samples used for the optimization, one row per sample. */
    private double[][] samples;

    /** Initial value for slopeB. */
    private double initialSlopeB;

    /** Initial value for offsetB. */
    private double initialOffsetB;

    /** Initial value for slopeC. */
    private double initialSlopeC;

    /** Initial value for offsetC. */
    private double initialOffsetC;

    /** Shift of the bounds window centre, as a fraction of half the window width. */
    private double centerFactor;

    /** Two-element array: {lowCase, highCase}. */
    private double[] bounds;

    /** Line in the log text area that belongs to this run. */
    int lineIndex;

    /** Index of the last iteration that did not end the optimization loop. */
    private int lastIteration;

    /** True while waiting for the startup task on the event dispatch thread. */
    volatile boolean awaitingUi = false;

    /** Character offset in the log document where the line before lineIndex starts. */
    private int lineStartOffset;

    /** Number of points, as passed by the caller. */
    int pointCount;

    /** Root-mean-square residual of the starting parameters. */
    private double residual;

    /** RMS residual of the current parameters, updated on each accepted step. */
    double currentResidual;

    /**
     * Construct a ColorCalibrationTask with the samples and the initial model coefficients.
     *
     * @param samples         the RGB sample matrix
     * @param initialSlopeB   the initial slope of the bMinusY relation
     * @param initialOffsetB  the initial offset of the bMinusY relation
     * @param initialSlopeC   the initial slope of the cMinusY relation
     * @param initialOffsetC  the initial offset of the cMinusY relation
     * @param centerFactor    the shift of the bounds window centre
     * @param bounds          two-element array [lowCase, highCase]
     * @param pointCount      the number of points
     */
    public ColorCalibrationTask(double[][] samples, double initialSlopeB, double initialOffsetB, double initialSlopeC, double initialOffsetC, double centerFactor, double[] bounds, int pointCount) {
        // The sample array is stored as the same reference, with no copy and no checks; every row
        // that calibrate reads must have at least three columns, read as the x, y and z inputs of
        // the transform.
        this.samples = samples;
        this.initialSlopeB = initialSlopeB;
        this.initialOffsetB = initialOffsetB;
        this.initialSlopeC = initialSlopeC;
        this.initialOffsetC = initialOffsetC;
        // centerFactor is only read when calibrate derives lowerBound and upperBound, so changing
        // it after construction affects the next run.
        this.centerFactor = centerFactor;
        // bounds is also kept by reference and needs at least two elements: calibrate reads index
        // 0 as the low case and index 1 as the high case.
        this.bounds = bounds;
        // calibrate takes its point count from samples.length rather than from this field.
        this.pointCount = pointCount;
    }

    /**
     * Perform the non-linear colour calibration using a dogleg trust-region optimizer.
     *
     * <p>The 3x3 mixing matrix and the bias are parameterized via 12 sinusoidal parameters
     * (9 mixing + 3 bias). The optimizer minimizes the residuals across up to 5000
     * iterations with adaptive trust-region size.</p>
     *
     * @return an Object array containing {@code [final3x3Matrix, finalBiasVector]}
     * @throws InterruptedException if the thread is interrupted
     * @throws BadLocationException if the log document offset is invalid
     */
    protected Object[] calibrate() throws InterruptedException, BadLocationException {
        // The working coefficients are reset from the initial values at the start of every run;
        // computeResidual and computeCost read these fields, so they must be set before either one
        // is called.
        this.slopeB = initialSlopeB;
        this.offsetB = initialOffsetB;
        this.slopeC = initialSlopeC;
        this.offsetC = initialOffsetC;
        // Every loop below runs over samples.length rows; an empty samples array gives zero rows
        // in residualVector and jacobian.
        int numberOfDataPoints = samples.length;
        double lowCase = bounds[0];
        double highCase = bounds[1];
        // The window width is twice the bounds span: bounds {0.0, 1.0} gives sumCase 2.0, and
        // reversed bounds {1.0, 0.0} give -2.0, which swaps the roles of the two window edges.
        double sumCase = highCase - lowCase;
        sumCase *= 2;
        // The window is centred on 0.5 * sumCase * centerFactor with half-width 0.5 * sumCase;
        // with sumCase 2.0 and centerFactor 0 the window is [-1, 1], and with centerFactor 0.5 it
        // moves to [-0.5, 1.5].
        lowerBound = -0.5 * sumCase + 0.5 * sumCase * centerFactor;
        upperBound = +0.5 * sumCase + 0.5 * sumCase * centerFactor;

        // Scales the two window residuals so their size is measured in window widths; equal bounds
        // give sumCase 0, and the double division then yields Infinity here.
        inverseRange = 1.0 / sumCase;

        // Parameter layout: indexes 0 to 8 drive the mixing matrix in row-major order (0, 4 and 8
        // on the diagonal) and indexes 9 to 11 drive the three bias components.
        int variableCount = 12;
        double[][] mixingMatrix = new double[3][3];
        double[] bias = new double[3];
        double[][] jacobian;
        double[][] transposedJacobian;
        double[][] residualVector;
        double costOld;
        double rho;
        // One three-element buffer is reused for every sample and every derivative block; the
        // Jacobian code depends on which channels it leaves untouched between blocks.
        double[] rawOutputs = new double[3];
        // Start close to the identity matrix with a small bias
        double[][] params = new double[variableCount][1];
        // Sine of this value is about -1, so the diagonal starts near 1.5 + 0.5 * (-1) = 1.0.
        params[0][0] = 4.71238898038469;
        // sin(-0.01) is about -0.01, so each off-diagonal entry starts near 0.5 * -0.01 = -0.005.
        params[1][0] = -0.01;
        params[2][0] = -0.01;
        params[3][0] = -0.01;
        params[4][0] = 4.71238898038469;
        params[5][0] = -0.01;
        params[6][0] = -0.01;
        params[7][0] = -0.01;
        params[8][0] = 4.71238898038469;
        // Sine of this value is about -0.988, so each bias starts near 0.125 + 0.125 * -0.988,
        // roughly 0.0015.
        params[9][0] = 4.5553093477052;
        params[10][0] = 4.5553093477052;
        params[11][0] = 4.5553093477052;

        // The flag is raised before the task is posted, so the wait loop below cannot pass before
        // that task has had a chance to run.
        awaitingUi = true;
        // StartupLogMarker is given this task so it can reach its fields from the event dispatch
        // thread.
        SwingUtilities.invokeLater(new StartupLogMarker(this));
        // Polls every millisecond until another thread sets awaitingUi to false; the field is
        // volatile, so that write becomes visible here. Running calibrate on the event dispatch
        // thread would keep the posted task from running while this thread waits.
        while (awaitingUi) {
            Thread.sleep(1);
        }
        // Read after the wait so that lineIndex holds whatever value it has once the posted task
        // is done; the offset of the line before it is kept in lineStartOffset.
        lineStartOffset = AstroPixelProcessor.consoleArea.getLineStartOffset(lineIndex - 1);

        // residual records the RMS score of the starting parameters.
        this.residual = computeResidual(samples, params, numberOfDataPoints);
        // Trust-region radius: it starts at 1e-3, doubles after a very good step and halves after
        // a rejected one; the loop also stops once it drops below 1e-6.
        double dampingDeltaCap = 1.0E-3;
        // currentResidual starts equal to the starting RMS and then follows each accepted step;
        // the convergence test compares it with its value at the start of the iteration.
        this.currentResidual = residual;
        Object[] returnValues = new Object[2];
        // The parameters are set again to the same starting values before the loop, so the loop
        // begins from the point whose RMS was just recorded.
        params[0][0] = 4.71238898038469;
        params[1][0] = -0.01;
        params[2][0] = -0.01;
        params[3][0] = -0.01;
        params[4][0] = 4.71238898038469;
        params[5][0] = -0.01;
        params[6][0] = -0.01;
        params[7][0] = -0.01;
        params[8][0] = 4.71238898038469;
        params[9][0] = 4.5553093477052;
        params[10][0] = 4.5553093477052;
        params[11][0] = 4.5553093477052;
        // Recomputed from identical parameters, so residual keeps the starting RMS.
        this.residual = computeResidual(samples, params, numberOfDataPoints);
        // At most 5000 iterations; the breaks below end the loop earlier on a small relative
        // change in RMS or on a radius below 1e-6.
        for (int j = 0; j < 5000; j++) {
            // costOld is an RMS value, not a cost from computeCost, which is why the convergence
            // test compares it with currentResidual.
            costOld = this.currentResidual;
            // Four rows per sample: row 4i holds the bMinusY relation, 4i+1 the cMinusY relation,
            // and 4i+2 and 4i+3 the lower and upper window terms.
            residualVector = new double[numberOfDataPoints * 4][1];
            for (int i = 0; i < numberOfDataPoints; i++) {
                double x = samples[i][0];
                double y = samples[i][1];
                double z = samples[i][2];
                // The matrix and bias depend only on params, which does not change inside this
                // loop, so each sample rebuilds the same values.
                mixingMatrix[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
                mixingMatrix[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
                mixingMatrix[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);
                mixingMatrix[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
                mixingMatrix[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
                mixingMatrix[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);
                mixingMatrix[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
                mixingMatrix[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
                mixingMatrix[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]);
                bias[0] = perturbation + perturbation * Math.sin(params[9][0]);
                bias[1] = perturbation + perturbation * Math.sin(params[10][0]);
                bias[2] = perturbation + perturbation * Math.sin(params[11][0]);

                // Each output channel is a row of the mixing matrix dotted with the sample (x, y,
                // z), plus that channel's bias.
                rawOutputs[0] = mixingMatrix[0][0] * x + mixingMatrix[0][1] * y + mixingMatrix[0][2] * z + bias[0];
                rawOutputs[1] = mixingMatrix[1][0] * x + mixingMatrix[1][1] * y + mixingMatrix[1][2] * z + bias[1];
                rawOutputs[2] = mixingMatrix[2][0] * x + mixingMatrix[2][1] * y + mixingMatrix[2][2] * z + bias[2];

                // magnitudeDiff(a, b) is 2.5 * log10(b / a): bMinusY compares channel 1 against
                // channel 2, cMinusY channel 0 against channel 2, and bMinusC channel 0 against
                // channel 1.
                double bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                double cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                double bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);

                // Both relations predict from bMinusC, so every parameter that moves channel 0 or
                // channel 1 changes both predictions as well as the measured differences.
                double predCY = slopeC * bMinusC + offsetC;
                double predBY = slopeB * bMinusC + offsetB;

                double residualCY = cMinusY - predCY;
                double residualBY = bMinusY - predBY;

                // Entries are stored as zero minus the residual, so their signs are opposite to
                // those in computeResidual and computeCost; the gradient below pairs these negated
                // values with a Jacobian of the non-negated residuals.
                residualVector[i * 4 + 0][0] = 0.0 - residualBY;
                residualVector[i * 4 + 1][0] = 0.0 - residualCY;
                // The two window terms are inverseRange * (lowerBound - cMinusY) and inverseRange
                // * (upperBound - cMinusY); the sum of their squares is least at the window
                // midpoint. With window [-1, 1] and inverseRange 0.5, cMinusY 0.3 gives -0.65 and
                // 0.35.
                residualVector[i * 4 + 2][0] = inverseRange * lowerBound - inverseRange * cMinusY;
                residualVector[i * 4 + 3][0] = inverseRange * upperBound - inverseRange * cMinusY;
            }
            // Central-difference Jacobian of the residuals whose negation is residualVector
            jacobian = new double[numberOfDataPoints * 4][variableCount];
            // For each sample the baseline outputs are computed first; each derivative block then
            // changes only the channels its parameter feeds and puts back any channel the previous
            // block left perturbed, so the twelve blocks must stay in this order.
            for (int i = 0; i < numberOfDataPoints; i++) {
                double x = samples[i][0];
                double y = samples[i][1];
                double z = samples[i][2];
                mixingMatrix[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
                mixingMatrix[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
                mixingMatrix[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);
                mixingMatrix[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
                mixingMatrix[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
                mixingMatrix[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);
                mixingMatrix[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
                mixingMatrix[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
                mixingMatrix[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]);
                bias[0] = perturbation + perturbation * Math.sin(params[9][0]);
                bias[1] = perturbation + perturbation * Math.sin(params[10][0]);
                bias[2] = perturbation + perturbation * Math.sin(params[11][0]);

                rawOutputs[0] = mixingMatrix[0][0] * x + mixingMatrix[0][1] * y + mixingMatrix[0][2] * z + bias[0];
                rawOutputs[1] = mixingMatrix[1][0] * x + mixingMatrix[1][1] * y + mixingMatrix[1][2] * z + bias[1];
                rawOutputs[2] = mixingMatrix[2][0] * x + mixingMatrix[2][1] * y + mixingMatrix[2][2] * z + bias[2];

                double bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                double cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                double bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);

                double step;
                double forwardBY;
                double forwardCY;
                double forwardLow;
                double forwardHigh;
                double backBY;
                double backCY;
                double backLow;
                double backHigh;

                // Derivative 0
                step = params[0][0] * 1e-05;
                // The step is relative to the parameter, about 4.7e-5 for a starting diagonal
                // value; a parameter of exactly zero falls back to 1e-5, since a zero step would
                // divide by zero below.
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Parameter 0 sits in row 0, so only channel 0 is recomputed with the forward
                // perturbation; channels 1 and 2 keep their baseline values from above.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0] + step)) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                // Forward values of the non-negated residuals, using the same relations as the
                // residual vector.
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                // The constant lowerBound and upperBound terms cancel in the central difference,
                // so only inverseRange * cMinusY is kept, and rows 4i+2 and 4i+3 receive the same
                // derivative.
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                // The backward value overwrites channel 0 and leaves it there; the next block
                // recomputes that channel before using it.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0] - step)) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                // Central difference (forward - back) / (2 * step): forward 0.52, back 0.50 and
                // step 1e-5 give 0.02 / 2e-5 = 1000. A negative step flips both numerator and
                // denominator, so the quotient keeps its meaning.
                jacobian[i * 4 + 0][0] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][0] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][0] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][0] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 1
                step = params[1][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 0 is fully rebuilt from params, which also replaces the backward value
                // left by the previous block.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0] + step) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0] - step) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][1] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][1] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][1] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][1] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 2
                step = params[2][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // As for parameter 1, the full rebuild of channel 0 drops the previous backward
                // perturbation.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0] + step) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0] - step) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][2] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][2] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][2] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][2] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 3
                step = params[3][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 0 is put back to its baseline first, because the previous block left it
                // at its backward value and all three differences read it.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                // Parameter 3 is the first entry of row 1, so channel 1 now carries the
                // perturbation while channels 0 and 2 stay at baseline.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0] + step) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                // Only channel 1 is rebuilt for the backward value; channel 0 is already back at
                // baseline.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0] - step) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][3] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][3] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][3] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][3] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 4
                step = params[4][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 1 is fully rebuilt here, which also replaces the backward value left by
                // the block for parameter 3.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0] + step)) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0] - step)) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][4] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][4] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][4] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][4] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 5
                step = params[5][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 1 is rebuilt again, replacing the backward value left by the block for
                // parameter 4.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0] + step) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0] - step) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][5] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][5] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][5] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][5] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 6
                step = params[6][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 1 returns to baseline before row 2 is perturbed, since bMinusY and
                // bMinusC both read it.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                // Parameter 6 feeds row 2, which enters only through bMinusY and cMinusY, not
                // through bMinusC.
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0] + step) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0] - step) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][6] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][6] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][6] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][6] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 7
                step = params[7][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 2 is rebuilt in full, replacing the backward value left by the block for
                // parameter 6.
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0] + step) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0] - step) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][7] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][7] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][7] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][7] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 8
                step = params[8][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 2 is rebuilt again, replacing the backward value left by the block for
                // parameter 7.
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0] + step)) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0] - step)) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][8] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][8] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][8] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][8] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 9
                step = params[9][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 0 is rebuilt without its bias so that the perturbed bias can be added on
                // the next lines, and channel 2 is put back to baseline after the previous block.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                // A bias parameter enters its channel only as an added offset, so the matrix part
                // of the channel is unchanged by the step.
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0] + step);
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0]);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                // The backward pass rebuilds only channel 0; channel 2 is already at baseline and
                // is not touched again.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0] - step);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][9] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][9] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][9] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][9] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 10
                step = params[10][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 0 goes back to baseline after the bias-0 block, then channel 1 is
                // rebuilt without its bias so the perturbed bias can be added.
                rawOutputs[0] = (identityAddition + identityMultiplier * Math.sin(params[0][0])) * x
                        + nonIdentityMultiplier * Math.sin(params[1][0]) * y
                        + nonIdentityMultiplier * Math.sin(params[2][0]) * z;
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[0] += perturbation + perturbation * Math.sin(params[9][0]);
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0] + step);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0] - step);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][10] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][10] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][10] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][10] = (forwardHigh - backHigh) / (2.0 * step);

                // Derivative 11
                step = params[11][0] * 1e-05;
                if (step == 0.0) {
                    step = 1e-05;
                }
                // Channel 0 is already at baseline after the block for parameter 10; channel 1 is
                // restored here and channel 2 takes the perturbed bias.
                rawOutputs[1] = nonIdentityMultiplier * Math.sin(params[3][0]) * x
                        + (identityAddition + identityMultiplier * Math.sin(params[4][0])) * y
                        + nonIdentityMultiplier * Math.sin(params[5][0]) * z;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[1] += perturbation + perturbation * Math.sin(params[10][0]);
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0] + step);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                forwardBY = bMinusY - (slopeB * bMinusC + offsetB);
                forwardCY = cMinusY - (slopeC * bMinusC + offsetC);
                forwardLow = inverseRange * cMinusY;
                forwardHigh = inverseRange * cMinusY;
                rawOutputs[2] = nonIdentityMultiplier * Math.sin(params[6][0]) * x
                        + nonIdentityMultiplier * Math.sin(params[7][0]) * y
                        + (identityAddition + identityMultiplier * Math.sin(params[8][0])) * z;
                rawOutputs[2] += perturbation + perturbation * Math.sin(params[11][0] - step);
                bMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[1]);
                cMinusY = magnitudeDiff(rawOutputs[2], rawOutputs[0]);
                bMinusC = magnitudeDiff(rawOutputs[1], rawOutputs[0]);
                backBY = bMinusY - (slopeB * bMinusC + offsetB);
                backCY = cMinusY - (slopeC * bMinusC + offsetC);
                backLow = inverseRange * cMinusY;
                backHigh = inverseRange * cMinusY;
                jacobian[i * 4 + 0][11] = (forwardBY - backBY) / (2.0 * step);
                jacobian[i * 4 + 1][11] = (forwardCY - backCY) / (2.0 * step);
                jacobian[i * 4 + 2][11] = (forwardLow - backLow) / (2.0 * step);
                jacobian[i * 4 + 3][11] = (forwardHigh - backHigh) / (2.0 * step);
            }

            // The transpose is reused both for the gradient and for the curvature matrix below.
            transposedJacobian = MatrixUtils2.transpose(jacobian);
            // gradient is a 12x1 column pairing each Jacobian column with the negated residuals;
            // its sign convention is what the step and reduction formulas below are written
            // against.
            double[][] gradient = MatrixOperations.multiplyChecked(transposedJacobian, residualVector, null, false, false, true);

            double[][] gradientTransposed = MatrixUtils2.transpose(gradient);
            // gradient transposed times gradient is a 1x1 matrix holding the squared length of the
            // gradient.
            double[][] numeratorLM = MatrixOperations.multiplyChecked(gradientTransposed, gradient, null, false, false, true);
            // Gauss-Newton approximation of the Hessian
            double[][] hessian = MatrixOperations.multiplyChecked(jacobian, null, transposedJacobian, true, false, true);
            // Curvature of the model along the gradient, as a 1x1 matrix: gradient transposed
            // times hessian times gradient.
            double[][] denominatorLM = MatrixOperations.multiplyChecked(gradientTransposed, MatrixOperations.multiplyChecked(hessian, gradient, null, false, false, true), null, false, false, true);
            // Steepest-descent (Cauchy) step
            double[][] steepestStep = new double[params.length][1];
            for (int i = 0; i < params.length; i++) {
                // Cauchy step -(g.g / g.H.g) * g: with g.g = 4 and g.H.g = 2 each entry is -2
                // times the gradient entry. A zero curvature along the gradient makes this ratio
                // infinite or NaN under double arithmetic.
                steepestStep[i][0] = -(numeratorLM[0][0] / denominatorLM[0][0]) * gradient[i][0];
            }

            // Length of the Cauchy step, compared with the trust-region radius to choose between
            // the branches below.
            double magnitudeVW = DistortionMath.norm2D(steepestStep);
            int inverseStatus = 1;
            // A null result from invert is taken as a curvature matrix that cannot be inverted,
            // and the fallback branch then uses only the Cauchy step.
            double[][] inverseHessian = MatrixUtils2.invert(hessian);
            if (inverseHessian == null) {
                inverseStatus = 0;
            }

            double[][] stepVector = new double[params.length][1];
            if (inverseStatus != 0) {
                // Gauss-Newton step
                double[][] gaussNewtonStep = MatrixOperations.multiplyChecked(inverseHessian, gradient, null, false, false, true);

                // Negating gives -H^-1 g, the full Gauss-Newton step in the same sign convention
                // as the Cauchy step.
                for (int i = 0; i < params.length; i++) {
                    gaussNewtonStep[i][0] = -gaussNewtonStep[i][0];
                }
                // When the Cauchy step already reaches the radius, the Gauss-Newton step is not
                // used and the Cauchy direction is cut back to the radius.
                if (magnitudeVW >= dampingDeltaCap) {

                    // Cauchy length 0.004 with radius 0.001 gives a factor of 0.25.
                    double normalizationFactor = dampingDeltaCap / magnitudeVW;

                    for (int i = 0; i < params.length; i++) {
                        stepVector[i][0] = normalizationFactor * steepestStep[i][0];
                    }
                } else // Hybrid Case: Dogleg
                {
                    // Direction from the steepest-descent step towards the Gauss-Newton step
                    double[][] doglegDirection = new double[params.length][1];
                    for (int i = 0; i < params.length; i++) {
                        // Direction from the Cauchy step to the Gauss-Newton step; moving the
                        // whole way along it lands on the Gauss-Newton step.
                        doglegDirection[i][0] = gaussNewtonStep[i][0] - steepestStep[i][0];
                    }
                    // With radius 0.001, Cauchy length 0.0004 and direction length 0.0012, alpha
                    // is 0.0006 / 0.0012 + 1 = 1.5, so the step goes halfway from the Cauchy point
                    // toward the Gauss-Newton point.
                    double alpha = (dampingDeltaCap - magnitudeVW) / DistortionMath.norm2D(doglegDirection) + 1.0;
                    if (alpha > 2.0) {
                        // The cap at 2 stops the step at the Gauss-Newton point instead of moving
                        // past it.
                        alpha = 2.0;
                    }
                    for (int i = 0; i < params.length; i++) {
                        stepVector[i][0] = steepestStep[i][0] + (alpha - 1.0) * doglegDirection[i][0];
                    }
                }
            } else // Fallback Case
            {
                // Without an inverse, only the Cauchy direction is available; it is cut back to
                // the radius when it is longer.
                if (magnitudeVW >= dampingDeltaCap) {
                    double normalizationFactor = dampingDeltaCap / magnitudeVW;

                    for (int i = 0; i < params.length; i++) {
                        stepVector[i][0] = normalizationFactor * steepestStep[i][0];
                    }
                } else // Simple Case
                {
                    // A Cauchy step shorter than the radius is taken in full.
                    double normalizationFactor = 1;

                    for (int i = 0; i < params.length; i++) {
                        stepVector[i][0] = normalizationFactor * steepestStep[i][0];
                    }
                }
            }
            // The step is scored against the quadratic model built from the gradient and curvature
            // matrix.
            double[][] stepTransposed = MatrixUtils2.transpose(stepVector);
            double[][] stepGradient = MatrixOperations.multiplyChecked(stepTransposed, gradient, null, false, false, true);
            double[][] stepCurvature = MatrixOperations.multiplyChecked(stepTransposed, MatrixOperations.multiplyChecked(hessian, stepVector, null, false, false, true), null, false, false, true);
            // Predicted drop in cost is -(s.g) - 0.5 * s.H.s for step s; a zero value makes rho
            // infinite or NaN below.
            double predictedReduction = -stepGradient[0][0] - 0.5 * stepCurvature[0][0];
            // Candidate parameters go in a new array, so params stays unchanged if the step is
            // rejected.
            double[][] candidateParams = new double[params.length][params[0].length];
            for (int i = 0; i < stepVector.length; i++) {
                // The step is subtracted from the current parameters to form the candidate.
                candidateParams[i][0] = params[i][0] - stepVector[i][0];
            }
            // Both costs come from computeCost, so the actual drop is measured on the same
            // half-sum-of-squares scale as the prediction.
            double actualReduction = this.computeCost(samples, params, numberOfDataPoints) - this.computeCost(samples, candidateParams, numberOfDataPoints);
            // rho compares the actual drop with the predicted one: 0.8 means the cost fell by 80
            // percent of what the model expected.
            rho = actualReduction / predictedReduction;

            // A step is accepted only if the cost really fell and rho exceeds 0.25; a NaN rho
            // fails the comparison and sends the step to the rejection branch.
            if (rho > 0.25 & actualReduction > 0.0) {
                // The accepted candidate's RMS becomes currentResidual before the convergence test
                // reads it.
                this.currentResidual = this.computeResidual(samples, candidateParams, numberOfDataPoints);
                if (rho > 0.75) {
                    // A step that matched the model well (rho above 0.75) doubles the radius, for
                    // example from 0.001 to 0.002.
                    dampingDeltaCap = 2.0 * dampingDeltaCap;
                }
                // The accepted candidate array becomes the working parameters for the next
                // iteration.
                params = candidateParams;

                // Stops when the RMS changed by less than 0.01 percent: going from 0.10000 to
                // 0.09995 is a relative change of about 0.0005, so the loop continues. An RMS of
                // exactly zero makes this quotient infinite or NaN, and the test then fails.
                if (Math.abs((this.currentResidual - costOld) / this.currentResidual) < 0.0001) {
                    break;
                }
            } else {
                // Starting from 0.001, ten halvings with no expansion in between give about
                // 9.8e-7, which is below 1e-6 and ends the loop.
                dampingDeltaCap = dampingDeltaCap / 2.0;
                if (dampingDeltaCap < 1E-6) {
                    break;
                }
            }

            // Reached only by iterations that did not break, so an iteration that ends the loop
            // through either break leaves the previous index here.
            lastIteration = j;
        }
        // Posted after the loop ends; it runs later on the event dispatch thread and receives this
        // task, with currentResidual and lastIteration holding their final values.
        SwingUtilities.invokeLater(new IterationRmsLogger(this));

        // 1. Extract 3x3 Matrix (mixingMatrix)

        mixingMatrix = new double[3][3];

        // Rebuilt from the last accepted parameters into a new array, using the same mapping as
        // the loop; each diagonal entry stays within [1.0, 2.0] and each off-diagonal entry within
        // [-0.5, 0.5].
        mixingMatrix[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
        mixingMatrix[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
        mixingMatrix[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);

        mixingMatrix[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
        mixingMatrix[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
        mixingMatrix[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);

        mixingMatrix[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
        mixingMatrix[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
        mixingMatrix[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]);

        // 2. Extract Bias Vector (bias)
        bias = new double[3];
        // Each bias component stays within [0, 0.25], since the sine term ranges from -0.125 to
        // 0.125 around 0.125.
        bias[0] = perturbation + perturbation * Math.sin(params[9][0]);
        bias[1] = perturbation + perturbation * Math.sin(params[10][0]);
        bias[2] = perturbation + perturbation * Math.sin(params[11][0]);

        // 3. Return Array
        returnValues[0] = mixingMatrix;
        returnValues[1] = bias;
        // The first element is the 3x3 matrix and the second the length-3 bias; doInBackground
        // returns this array unchanged.
        return returnValues;

    }

    /**
     * Compute the root-mean-square residual across all data points and constraints.
     *
     * @param samples  the RGB sample matrix
     * @param params   the current 12-element parameter vector as a 12x1 matrix
     * @param nData    the number of data points
     * @return the RMS residual value
     */
    private double computeResidual(double[][] samples, double[][] params, int nData) {
        // Adds the squares of the same four terms the loop builds for each sample; their sign does
        // not matter once squared.
        double sumSq = 0.0;
        // One output buffer is reused for every sample, and outBuffer2 refers to that same array.
        double[] outC = new double[3];
        // Loops over nData rows rather than samples.length, so nData must not exceed the number of
        // sample rows.
        for (int i = 0; i < nData; i++) {
            double xc = samples[i][0];
            double yc = samples[i][1];
            double zc = samples[i][2];
            double[] outBuffer2 = outC;
            // The matrix and bias are rebuilt for each sample, although they depend only on
            // params.
            double[][] matParams = new double[3][3];
            matParams[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
            matParams[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
            matParams[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);
            matParams[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
            matParams[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
            matParams[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);
            matParams[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
            matParams[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
            matParams[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]);
            double[] vecParams = new double[3];
            vecParams[0] = perturbation + perturbation * Math.sin(params[9][0]);
            vecParams[1] = perturbation + perturbation * Math.sin(params[10][0]);
            vecParams[2] = perturbation + perturbation * Math.sin(params[11][0]);
            outBuffer2[0] = matParams[0][0] * xc + matParams[0][1] * yc + matParams[0][2] * zc + vecParams[0];
            outBuffer2[1] = matParams[1][0] * xc + matParams[1][1] * yc + matParams[1][2] * zc + vecParams[1];
            outBuffer2[2] = matParams[2][0] * xc + matParams[2][1] * yc + matParams[2][2] * zc + vecParams[2];
            // Same channel pairings as in calibrate: channel 1 against channel 2, channel 0
            // against channel 2, and channel 0 against channel 1.
            double bMinusY = magnitudeDiff(outBuffer2[2], outBuffer2[1]);
            double cMinusY = magnitudeDiff(outBuffer2[2], outBuffer2[0]);
            double bMinusC = magnitudeDiff(outBuffer2[1], outBuffer2[0]);
            double predBY = slopeB * bMinusC + offsetB;
            double predCY = slopeC * bMinusC + offsetC;
            double rBY = bMinusY - predBY;
            double rCY = cMinusY - predCY;
            // The window terms use the lowerBound, upperBound and inverseRange fields, so
            // calibrate must set these first.
            double rLo = inverseRange * lowerBound - inverseRange * cMinusY;
            double rHi = inverseRange * upperBound - inverseRange * cMinusY;
            sumSq += rBY * rBY + rCY * rCY + rLo * rLo + rHi * rHi;
        }
        // Divides by the number of samples, not by four times that number: two samples with a
        // summed square of 0.08 give sqrt(0.04) = 0.2. nData of 0 gives 0.0 / 0 and returns NaN.
        return Math.sqrt(sumSq / nData);
    }

    /**
     * Compute the total cost function (half sum of squared residuals).
     *
     * @param samples  the RGB sample matrix
     * @param params   the current 12-element parameter vector as a 12x1 matrix
     * @param nData    the number of data points
     * @return the total cost value
     */
    private double computeCost(double[][] samples, double[][] params, int nData) {
        // Sums the same four squared terms per sample as computeResidual, but returns half the
        // plain sum instead of a root-mean-square.
        double sumSq = 0.0;
        // One output buffer is reused for every sample.
        double[] outC = new double[3];

        // Loops over nData rows, which calibrate takes from samples.length.
        for (int i = 0; i < nData; i++) {
            double xc = samples[i][0];
            double yc = samples[i][1];
            double zc = samples[i][2];

            double[][] matParams = new double[3][3];
            matParams[0][0] = identityAddition + identityMultiplier * Math.sin(params[0][0]);
            matParams[0][1] = nonIdentityMultiplier * Math.sin(params[1][0]);
            matParams[0][2] = nonIdentityMultiplier * Math.sin(params[2][0]);
            matParams[1][0] = nonIdentityMultiplier * Math.sin(params[3][0]);
            matParams[1][1] = identityAddition + identityMultiplier * Math.sin(params[4][0]);
            matParams[1][2] = nonIdentityMultiplier * Math.sin(params[5][0]);
            matParams[2][0] = nonIdentityMultiplier * Math.sin(params[6][0]);
            matParams[2][1] = nonIdentityMultiplier * Math.sin(params[7][0]);
            matParams[2][2] = identityAddition + identityMultiplier * Math.sin(params[8][0]);

            double[] vecParams = new double[3];
            vecParams[0] = perturbation + perturbation * Math.sin(params[9][0]);
            vecParams[1] = perturbation + perturbation * Math.sin(params[10][0]);
            vecParams[2] = perturbation + perturbation * Math.sin(params[11][0]);

            outC[0] = matParams[0][0] * xc + matParams[0][1] * yc + matParams[0][2] * zc + vecParams[0];
            outC[1] = matParams[1][0] * xc + matParams[1][1] * yc + matParams[1][2] * zc + vecParams[1];
            outC[2] = matParams[2][0] * xc + matParams[2][1] * yc + matParams[2][2] * zc + vecParams[2];

            // mAB, mAC and mBC are the same differences that calibrate names bMinusY, cMinusY and
            // bMinusC.
            double mAB = magnitudeDiff(outC[2], outC[1]);
            double mAC = magnitudeDiff(outC[2], outC[0]);
            double mBC = magnitudeDiff(outC[1], outC[0]);

            // Residual of each difference from its linear prediction based on mBC.
            double rBY = mAB - (slopeB * mBC + offsetB);
            double rCY = mAC - (slopeC * mBC + offsetC);

            // Window terms with the same scaling as in calibrate, both measured from mAC.
            double rLo = (inverseRange * lowerBound) - (inverseRange * mAC);
            double rHi = (inverseRange * upperBound) - (inverseRange * mAC);

            sumSq += rBY * rBY + rCY * rCY + rLo * rLo + rHi * rHi;
        }

        // Cost is 0.5 times the summed squares, so it equals 0.5 * nData * RMS squared: two
        // samples with RMS 0.2 give 0.5 * 0.08 = 0.04.
        return 0.5 * sumSq;
    }

    /**
     * Compute the magnitude difference between two flux values using the
     * logarithmic stellar magnitude formula.
     *
     * @param s1  the first flux value
     * @param s2  the second flux value
     * @return 2.5 * log10(s2 / s1), or 0.0 unless both inputs are positive
     */
    private static double magnitudeDiff(double s1, double s2) {
        // Both values must be positive for the logarithm; zero, negative or NaN inputs give 0.0,
        // so such samples contribute a flat difference and no derivative along it.
        if (s1 > 0.0d && s2 > 0.0d) {
            // With s1 = 1 and s2 = 10 this is 2.5 * log10(10) = 2.5; swapping the arguments gives
            // -2.5.
            return 2.5d * Math.log10(s2 / s1);
        }
        return 0.0d;
    }

    /**
     * SwingWorker background task entry point.
     *
     * @return the {@code [mixingMatrix, biasVector]} calibration result
     * @throws InterruptedException if the thread is interrupted during optimization
     * @throws BadLocationException if the log document offset is invalid
     */
    @Override
    protected Object doInBackground() throws InterruptedException, BadLocationException {
        // SwingWorker runs this on a worker thread once execute is called; the returned array, or
        // any exception thrown here, is reported through get.
        return calibrate();
    }
}
