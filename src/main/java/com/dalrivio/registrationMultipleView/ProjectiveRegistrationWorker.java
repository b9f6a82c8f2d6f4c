/*
 * Fits a shared radial distortion model for the reference frame, plus a radial model and a
 * homography for each input view. It does this by shrinking the distance between each reference
 * point and its image point, after that point has been passed through the view's distortion, its
 * homography and the inverse reference distortion. computeRegistration scales coordinates by one
 * factor, seeds every parameter and then runs a trust-region loop that blends a steepest-descent
 * step with a Gauss-Newton step. The Jacobian for those steps comes from central differences in
 * fill_M_jacobian. Every point evaluation goes through fill_M_residual_deviations, which leaves
 * its result in the function_X and function_Y fields, so callers must read them before the next
 * evaluation. Once the loop stops, the parameters are mapped back to pixel units, and the
 * reference model is returned together with the final RMS.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Runs as a SwingWorker: doInBackground calls computeRegistration off the event thread, and done
 * drops the optimizer buffers afterwards. A SwingWorker executes only once, and this class keeps
 * all per-run state in fields, so each registration run needs a new instance.
 */
public class ProjectiveRegistrationWorker extends SwingWorker {
    private static final String consoleStartString
            = "4) REGISTER: normal registration: projective DDC: reference complex model: ";

    // Input geometry for the optimization problem.
    private double[][][] imagePoints;
    /**
     * Indexed [view][point][x or y], like imagePoints; point j of view i in one array is matched
     * with point j of view i in the other.
     */
    private double[][][] referencePoints;
    private int referenceWidth;
    private int referenceHeight;
    private int[] frameWidths;
    private int[] frameHeights;
    /**
     * Trust-region radius in normalized units. It is halved on each rejected step and doubled
     * after a very good step while it is still below 50. The run stops once it drops below
     * 0.00001: starting from 0.001, seven halvings with no doubling reach 0.0000078.
     */
    private double stepSize = 0.001;

    /**
     * Four shared reference parameters, then twelve per view. For 3 views that gives 4 + 36 = 40
     * parameters.
     */
    private int paramCount;
    private int paramsPerView;

    /**
     * Central-difference samples of the projected point, taken with one parameter nudged up and
     * then down.
     */
    private double forwardX;
    private double forwardY;
    private double backwardX;
    private double backwardY;

    /**
     * Offset of the point being evaluated from its view's distortion center. It is written both by
     * the seeding loop and by fill_M_residual_deviations.
     */
    private double imageDx;
    private double imageDy;

    /**
     * Per-view half diagonal in normalized units; dividing by it makes the radial variable roughly
     * 1 at a frame corner. maxRadius does the same for the reference frame.
     */
    private double[] radii;
    private double maxRadius;
    /**
     * Bottom-right homography entry for each view. It stays fixed at its starting value because it
     * is not part of the parameter vector; only its unit conversion at the end changes it.
     */
    private double[] homographyScales;

    /**
     * Stores the array references as given, without copying. Each view's frameWidths and
     * frameHeights entries must match that view's index in imagePoints.
     */
    public ProjectiveRegistrationWorker(double[][][] imagePoints, double[][][] referencePoints, int[] frameWidths, int[] frameHeights, int referenceWidth, int referenceHeight) {
        this.imagePoints = imagePoints;
        this.referencePoints = referencePoints;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
        this.frameWidths = frameWidths;
        this.frameHeights = frameHeights;
    }

    /**
     * Runs the full per-view projective refinement after normalizing point coordinates.
     */
    protected Object[] computeRegistration() {
        // Returns null when cancelled, when the scaling matrix is singular or when a starting
        // homography cannot be estimated. It returns the identity coefficients with RMS 99999 when
        // any view has fewer than 12 points or when the total point count does not exceed the
        // parameter count. Otherwise it returns the fitted coefficient array and the final RMS in
        // pixels.
        String message;
        double norm2D;
        final double unitScale = 1.0d;
        double normFactor;
        double[] referenceHalfSize;
        double[][][] referencePointsScaled;
        double[][][] inputPointsScaled;
        double[][] inputScale;
        SimpleMatrix Ri;
        double[][][] inputPointsHom;
        double[] frameHalfSize;
        double[][][] referencePointsHom;
        double[][] referenceScale;
        SimpleMatrix Re;
        double[] initialParams;
        double[][] initialHomography;
        double[][] cellReferencePoints;
        double[][] cellInputPoints;
        int i, j, k;

        message = consoleStartString + "starting calculation... ";
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

        // Safety check on input size.
        int totalPointsForAllViews = 0;
        // Both early exits are checked before anything else is allocated. One view with 11 points
        // rejects the whole run, even if every other view has plenty.
        for (i = 0; i < imagePoints.length; i++) {
            totalPointsForAllViews += imagePoints[i].length;
            // Too few points for this view.
            if (imagePoints[i].length < 12) {
                return new Object[]{RadialDistortionMath.identityCoeffsShort, 99999d};
            }
        }

        // Each camera has an individual projective model.
        paramsPerView = 12;

        // The check compares points with parameters, although each point gives two residual rows.
        // With 2 views, paramCount is 28, so at least 29 points in total are needed, even though
        // 24 would already pass the per-view minimum.
        paramCount = imagePoints.length * paramsPerView + 4;
        // Need more points than parameters.
        if (totalPointsForAllViews <= paramCount) {
            return new Object[]{RadialDistortionMath.identityCoeffsShort, 99999d};
        }

        // Parameter vector.
        double[][] P = new double[paramCount][1];

        double scaleFactor = unitScale;
        referenceHalfSize = DistortionMath.halfSize(referenceWidth, referenceHeight);
        // Coordinates are divided down so that the value meanDistanceNested returns for the
        // reference points maps to 1. For example, if it returns 500 pixels, normFactor is 0.002
        // and the point (1000, 600) becomes (2, 1.2).
        normFactor = scaleFactor / DistortionMath.meanDistanceNested(referencePoints, referenceHalfSize);

        // Uniform scale with zero translation, so the homogeneous w coordinate stays 1 and only x
        // and y shrink.
        inputScale = new double[3][3];
        inputScale[0][0] = normFactor;
        inputScale[1][1] = normFactor;
        inputScale[2][2] = unitScale;
        inputScale[0][2] = 0;
        inputScale[1][2] = 0;
        // Kept so the normalized homographies can be turned back into pixel units after the loop.
        Ri = new SimpleMatrix(inputScale);

        inputPointsHom = new double[imagePoints.length][][];
        inputPointsScaled = new double[imagePoints.length][][];
        for (i = 0; i < imagePoints.length; i++) {
            inputPointsHom[i] = new double[imagePoints[i].length][3];
            for (j = 0; j < imagePoints[i].length; j++) {
                inputPointsHom[i][j][0] = imagePoints[i][j][0];
                inputPointsHom[i][j][1] = imagePoints[i][j][1];
                inputPointsHom[i][j][2] = unitScale;
            }
            // Since the matrix is diagonal, each point simply has x and y multiplied by
            // normFactor.
            inputPointsScaled[i] = MatrixUtils2.multiplyRowsByMatrix(inputScale, inputPointsHom[i]);
        }
        // Only the scaled copies are needed from here on.
        inputPointsHom = null;

        referenceScale = new double[3][3];
        referenceScale[0][0] = normFactor;
        referenceScale[1][1] = normFactor;
        referenceScale[2][2] = unitScale;
        referenceScale[0][2] = 0;
        referenceScale[1][2] = 0;
        Re = new SimpleMatrix(referenceScale);
        try {
            // Holds the inverse of the reference scale, diag(1/normFactor, 1/normFactor, 1), for
            // the final conversion. With a nonzero normFactor the inversion cannot fail, but a
            // singular case returns null.
            Re = Re.invert();
        } catch (SingularMatrixException ex) {
            return null;
        }

        referencePointsHom = new double[referencePoints.length][][];
        referencePointsScaled = new double[referencePoints.length][][];
        for (i = 0; i < referencePoints.length; i++) {
            referencePointsHom[i] = new double[referencePoints[i].length][3];
            for (j = 0; j < imagePoints[i].length; j++) {
                referencePointsHom[i][j][0] = referencePoints[i][j][0];
                referencePointsHom[i][j][1] = referencePoints[i][j][1];
                referencePointsHom[i][j][2] = unitScale;
            }
            // Reference points are scaled by the same factor as image points, so both sets share
            // one normalized frame.
            referencePointsScaled[i] = MatrixUtils2.multiplyRowsByMatrix(referenceScale, referencePointsHom[i]);
        }
        referencePointsHom = null;

        // Radii are scaled with the half diagonal.
        maxRadius = normFactor * DistortionMath.halfDiagonal(referenceWidth, referenceHeight);
        // Scaling the radii with normFactor keeps the ratio distance / radius the same in pixel
        // and normalized units. That is why the radial coefficients need no conversion at the end.
        radii = new double[imagePoints.length];
        for (i = 0; i < imagePoints.length; i++) {
            radii[i] = normFactor * DistortionMath.halfDiagonal(frameWidths[i], frameHeights[i]);
        }

        // Initial estimate: small radial terms, centers at image center.
        P[0][0] = 0.00001d;
        // The two radial terms start at +0.00001 and −0.00001, so the affine term 1 − k1 − k2
        // starts at exactly 1 and the model starts almost as the identity. The reference center
        // starts at the scaled frame center.
        P[1][0] = -0.00001d;
        P[2][0] = normFactor * referenceHalfSize[0];
        P[3][0] = normFactor * referenceHalfSize[1];
        // Per-view radial terms and centers.
        for (i = 0; i < inputPointsScaled.length; i++) {
            // Per view, slots base..base+3 with base = 4 + 12·i hold two radial coefficients and a
            // center. Slots base+4..base+11 hold the first eight homography entries in row-major
            // order.
            frameHalfSize = DistortionMath.halfSize(frameWidths[i], frameHeights[i]);
            P[4 + i * paramsPerView][0] = 0.00001d;
            P[5 + i * paramsPerView][0] = -0.00001d;
            P[6 + i * paramsPerView][0] = normFactor * frameHalfSize[0];
            P[7 + i * paramsPerView][0] = normFactor * frameHalfSize[1];
            frameHalfSize = null;
        }

        // Homography initial estimate.
        homographyScales = new double[inputPointsScaled.length];
        // The initial homography is estimated between points already passed through the starting
        // distortion models. This matches the chain that fill_M_residual_deviations evaluates, so
        // the first RMS is consistent with the seeded parameters.
        refAffineScale = (1d - P[0][0] - P[1][0]);
        initialHomography = new double[3][3];
        initialParams = new double[8];
        for (i = 0; i < inputPointsScaled.length; i++) {
            // The scale factor is (1 − k1 − k2) + k1·r² + k2·r⁴. It equals 1 at r = 1 for any k1
            // and k2, so each frame's corner is held fixed while points inside move.
            imgAffineScale = (1d - P[4 + i * paramsPerView][0] - P[5 + i * paramsPerView][0]);
            cellInputPoints = new double[inputPointsScaled[i].length][2];
            cellReferencePoints = new double[referencePointsScaled[i].length][2];
            for (j = 0; j < inputPointsScaled[i].length; j++) {
                imageDx = inputPointsScaled[i][j][0] - P[6 + i * paramsPerView][0];
                imageDy = inputPointsScaled[i][j][1] - P[7 + i * paramsPerView][0];
                imgRadius = Math.sqrt(imageDx * imageDx + imageDy * imageDy) / radii[i];
                radial1 = P[4 + i * paramsPerView][0] * imgRadius * imgRadius;
                radial2 = P[5 + i * paramsPerView][0] * imgRadius * imgRadius * imgRadius * imgRadius;
                imgScale = imgAffineScale + radial1 + radial2;
                cellInputPoints[j][0] = imgScale * imageDx + P[6 + i * paramsPerView][0];
                cellInputPoints[j][1] = imgScale * imageDy + P[7 + i * paramsPerView][0];
                // The reference points get the reference model's forward distortion here, while
                // the residual function applies the inverse by dividing by refScale.
                dx = referencePointsScaled[i][j][0] - P[2][0];
                dy = referencePointsScaled[i][j][1] - P[3][0];
                refRadius = Math.sqrt(dx * dx + dy * dy) / maxRadius;
                radial1 = P[0][0] * refRadius * refRadius;
                radial2 = P[1][0] * refRadius * refRadius * refRadius * refRadius;
                refScale = refAffineScale + radial1 + radial2;
                cellReferencePoints[j][0] = refScale * dx + P[2][0];
                cellReferencePoints[j][1] = refScale * dy + P[3][0];
            }
            // Calculates initial homography matrix for this image.
            if (!HomographyEstimator.estimateHomography(cellInputPoints, cellReferencePoints,
                    initialHomography, null, null, null, initialParams))
                return null;
            // estimateHomography fills initialHomography and reports success; any failed view
            // aborts the whole run.
            cellReferencePoints = null;
            cellInputPoints = null;

            // Homography rows 0 and 1, then the first two entries of row 2, go into the eight
            // per-view slots.
            P[8 + i * paramsPerView][0] = initialHomography[0][0];
            P[9 + i * paramsPerView][0] = initialHomography[0][1];
            P[10 + i * paramsPerView][0] = initialHomography[0][2];
            P[11 + i * paramsPerView][0] = initialHomography[1][0];
            P[12 + i * paramsPerView][0] = initialHomography[1][1];
            P[13 + i * paramsPerView][0] = initialHomography[1][2];
            P[14 + i * paramsPerView][0] = initialHomography[2][0];
            P[15 + i * paramsPerView][0] = initialHomography[2][1];
            // The bottom-right entry is set aside and stays fixed during the optimization.
            homographyScales[i] = initialHomography[2][2];
        }
        initialParams = null;
        cellInputPoints = null;

        // The RMS is computed in normalized units; dividing by normFactor reports it in pixels,
        // e.g. 0.004 / 0.002 = 2 pixels.
        double rms_cur_avg_spot_sum_new = computeRms(inputPointsScaled, referencePointsScaled, P);
        message = "4) REGISTER: normal registration: projective DDC: reference complex model: initial RMS "
                +AstroPixelProcessor.rmsFormat.format(rms_cur_avg_spot_sum_new / normFactor);
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

        // Trust-region optimizer.
        double rms_cur_Avg_Spot_Sum_cur;
        double predictedImprovement;

        // Tracks the RMS of the currently accepted parameter vector.
        rms_cur_Avg_Spot_Sum_cur = rms_cur_avg_spot_sum_new;

        if (isCancelled())
            return null;
        // At most 10000 outer iterations. The loop is left through the convergence or step-size
        // breaks, or by cancellation.
        iterations:
        for (int iterationNum = 0; iterationNum < 10000; iterationNum++) {
            if (isCancelled())
                return null;
            // Snapshot of the RMS at the start of this iteration; the convergence test compares
            // the accepted RMS against it.
            rms_cur_avg_spot_sum_new = rms_cur_Avg_Spot_Sum_cur;

            // Running point offset, so each view's rows follow the previous view's rows in the
            // stacked residual vector.
            int k1 = 0;
            M_Residual_deviations = new double[2 * totalPointsForAllViews][1];
            for (i = 0; i < inputPointsScaled.length; i++) {
                for (j = 0; j < inputPointsScaled[i].length; j++) {
                    fill_M_residual_deviations(i, j, inputPointsScaled, referencePointsScaled, P);
                    // Residual is reference minus model, two rows per point: x at 2·row, y at
                    // 2·row + 1.
                    M_Residual_deviations[((j + k1) * 2)][0] = referencePointsScaled[i][j][0] - function_X;
                    M_Residual_deviations[((j + k1) * 2) + 1][0] = referencePointsScaled[i][j][1] - function_Y;
                }
                k1 += inputPointsScaled[i].length;
            }

            if (isCancelled())
                return null;
            // Rows: two per point, columns: parameters.
            M_Jacobian = new double[2 * totalPointsForAllViews][paramCount];
            // The Jacobian is rebuilt from scratch each iteration using the same row layout as the
            // residuals.
            k1 = 0;
            for (i = 0; i < inputPointsScaled.length; i++) {
                if (isCancelled())
                    return null;
                for (j = 0; j < inputPointsScaled[i].length; j++) {
                    // First of the two rows for this point; fill_M_jacobian writes this row and
                    // the next.
                    k = (k1 + j) * 2;
                    // Shared parameters first, then the parameters of this view.
                    for (int cellParam1 = 0; cellParam1 < 4; cellParam1++) {
                        // Shared reference parameters affect every point, so all views fill these
                        // four columns.
                        fill_M_jacobian(k, cellParam1, i, j, inputPointsScaled, referencePointsScaled, P);
                    }
                    for (int cellParam = 0; cellParam < paramsPerView; cellParam++) {
                        // Only this view's twelve columns are filled; the columns for other views
                        // stay zero for this point's rows.
                        fill_M_jacobian(k, 4 + cellParam + i * paramsPerView, i, j, inputPointsScaled, referencePointsScaled, P);
                    }
                }
                k1 += inputPointsScaled[i].length;
            }

            if (isCancelled())
                return null;
            // g = Jᵀr. Since r is reference minus model, the cost gradient is −g, and the code
            // subtracts its steps from P accordingly.
            M_jacobian_transpose = MatrixUtils2.transpose(M_Jacobian);
            M_m_J_tr_times_M_residual_deviations = MatrixOperations.multiplyChecked(M_jacobian_transpose, M_Residual_deviations, null, false, false, true);

            M_m_J_tr_r_i_P_transpose = MatrixUtils2.transpose(M_m_J_tr_times_M_residual_deviations);

            // Scalar gᵀg, the numerator of the Cauchy step length.
            Mæ_m_J_tr_r_i_P_s_i = MatrixOperations.multiplyChecked(M_m_J_tr_r_i_P_transpose, M_m_J_tr_times_M_residual_deviations, null, false, false, true);

            // Approximate Hessian.
            M_H_i_P = MatrixOperations.multiplyChecked(M_Jacobian, null, M_jacobian_transpose, true, false, true);

            // Scalar gᵀHg, the curvature of the quadratic model along g.
            Mæ_H_i_P_m_J_tr_r_i_s = MatrixOperations.multiplyChecked(M_m_J_tr_r_i_P_transpose,
                    MatrixOperations.multiplyChecked(M_H_i_P, M_m_J_tr_times_M_residual_deviations, null, false, false, true),
                    null, false, false, true);

            // Cauchy point −(gᵀg / gᵀHg)·g. Subtracting it from P moves along +g, which is
            // downhill. A zero curvature gives a zero step instead of dividing by zero.
            M_P_t_R_i = new double[P.length][1];

            // Steepest descent step.
            for (i = 0; i < P.length; i++) {
                // Avoid division by zero.
                if (Mæ_H_i_P_m_J_tr_r_i_s[0][0] == 0)
                    M_P_t_R_i[i][0] = 0;
                else
                    M_P_t_R_i[i][0] =
                            -(Mæ_m_J_tr_r_i_P_s_i[0][0] / Mæ_H_i_P_m_J_tr_r_i_s[0][0]) * M_m_J_tr_times_M_residual_deviations[i][0];
            }
            // Calculate norm.
            norm2D = DistortionMath.norm2D(M_P_t_R_i);

            // When H cannot be inverted, the Gauss-Newton step is unavailable and only the Cauchy
            // step is used.
            boolean decompositionSucceed = true;
            M_H_i_P_Inverse = MatrixUtils2.invert(M_H_i_P);
            if (M_H_i_P_Inverse == null)
                decompositionSucceed = false;

            // Starting at 0 forces at least one pass. The inner loop retries with a halved radius
            // while the actual-to-predicted ratio stays below 0.25.
            double r_i = 0;
            M_P_i = new double[P.length][1];
            while (r_i < 0.25d) {
                double mu;
                if (decompositionSucceed) {
                    // Gauss-Newton step −H⁻¹g, stored with the same sign convention as the Cauchy
                    // step.
                    M_R_i = MatrixOperations.multiplyChecked(M_H_i_P_Inverse, M_m_J_tr_times_M_residual_deviations, null, false, false, true);
                    for (i = 0; i < P.length; i++)
                        M_R_i[i][0] = -M_R_i[i][0];
                    // If cancelled, return.
                    if (isCancelled())
                        return null;

                    // When the Cauchy point already lies outside the radius, it is shortened to
                    // the boundary. For example, with norm 0.004 and radius 0.001, mu = 0.25.
                    if (norm2D >= stepSize) {
                        // Trust region hit.
                        mu = stepSize / norm2D;
                        for (i = 0; i < P.length; i++)
                            M_P_i[i][0] = mu * M_P_t_R_i[i][0];
                    } else {
                        M_R_i_minus_M_P_t_R_i = new double[P.length][1];
                        for (i = 0; i < P.length; i++)
                            M_R_i_minus_M_P_t_R_i[i][0] =
                                    M_R_i[i][0] - M_P_t_R_i[i][0];
                        // Calculate norm.
                        double norm = DistortionMath.norm2D(M_R_i_minus_M_P_t_R_i);
                        // Moves from the Cauchy point toward the Gauss-Newton point. With radius
                        // 0.001, Cauchy norm 0.0006 and gap norm 0.0008, mu = 1.5, so the step
                        // goes halfway along the gap. The cap of 2 limits the step to the full
                        // Gauss-Newton point.
                        mu = ((stepSize - norm2D) / norm) + 1;
                        // anti divergence rule (max doubling).
                        if (mu > 2)
                            mu = 2;
                        // With mu − 1 = 1 this reproduces the Gauss-Newton step exactly.
                        for (i = 0; i < P.length; i++)
                            M_P_i[i][0] = M_P_t_R_i[i][0] + (mu - 1) * M_R_i_minus_M_P_t_R_i[i][0];
                    }
                } else {
                    // If cancelled, return.
                    if (isCancelled())
                        return null;

                    // Without a Gauss-Newton step, the Cauchy point is clipped to the radius or
                    // used as is.
                    if (norm2D >= stepSize) {
                        // Trust region hit.
                        mu = stepSize / norm2D;
                        for (i = 0; i < P.length; i++)
                            M_P_i[i][0] = mu * M_P_t_R_i[i][0];
                    } else {
                        mu = 1;
                        for (i = 0; i < P.length; i++)
                            M_P_i[i][0] = mu * M_P_t_R_i[i][0];
                    }
                }

                // Predicted reduction of the cost.
                M_P_i_transpose = MatrixUtils2.transpose(M_P_i);
                // Terms of the quadratic model for the step: pᵀg and pᵀHp.
                M_P_i_transpose_times_R_i = MatrixOperations.multiplyChecked(M_P_i_transpose, M_m_J_tr_times_M_residual_deviations, null, false, false, true);
                M_P_i_transpose_times_H_i_times_M_P_i = MatrixOperations.multiplyChecked(M_P_i_transpose,
                        MatrixOperations.multiplyChecked(M_H_i_P, M_P_i, null, false, false, true), null, false, false, true);
                // Predicted drop in half squared error when P moves by −p: −pᵀg − ½·pᵀHp. It is
                // the denominator of the acceptance ratio.
                predictedImprovement = -M_P_i_transpose_times_R_i[0][0] - 0.5d * M_P_i_transpose_times_H_i_times_M_P_i[0][0];

                // Candidate parameters.
                P_i_plus_1_half = new double[P.length][P[0].length];
                // Candidate vector; P itself is not changed until the step is accepted.
                for (i = 0; i < M_P_i.length; i++) {
                    P_i_plus_1_half[i][0] = P[i][0] - M_P_i[i][0];
                }

                // If cancelled, return.
                if (isCancelled())
                    return null;

                // Ratio of actual to predicted reduction.
                r_i = (computeHalfSquaredError(inputPointsScaled, referencePointsScaled, P)
                        - computeHalfSquaredError(inputPointsScaled, referencePointsScaled, P_i_plus_1_half)) / predictedImprovement;
                // The acceptance test needs the ratio to be at least 0.25, the RMS to fall
                // strictly and the new RMS to be a number. If the ratio passes but the RMS does
                // not fall, the radius is halved and the inner loop ends, so the next outer
                // iteration retries from the same P.
                double rms_cur_Avg_Spot_Sum_new = computeRms(inputPointsScaled, referencePointsScaled, P_i_plus_1_half);
                if (!(r_i < 0.25d) && !(rms_cur_Avg_Spot_Sum_new >= rms_cur_Avg_Spot_Sum_cur)
                        && !Double.isNaN(rms_cur_Avg_Spot_Sum_new)) {
                    rms_cur_Avg_Spot_Sum_cur = rms_cur_Avg_Spot_Sum_new;
                    // Very good agreement (ratio above 0.75) widens the radius, but only while it
                    // is below 50.
                    if (r_i > 0.75d && stepSize < 50)
                        stepSize *= 2;
                    message = "4) REGISTER: normal registration: projective DDC: reference complex model: iteration "
                            + AstroPixelProcessor.integerFormat.format(iterationNum) +
                            " RMS " + AstroPixelProcessor.rmsFormat.format(rms_cur_Avg_Spot_Sum_cur / normFactor);
                    // The first iteration writes a new console line and marks it; later iterations
                    // overwrite that line, so progress shows on one line.
                    if (iterationNum == 0) {
                        ConsolePanel.writeLineAndMarkStart(message);
                        if (RegistrationPanel.progressMonitor != null)
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                    } else {
                        ConsolePanel.replaceLastLine(message);
                        if (RegistrationPanel.progressMonitor != null)
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                    }
                    // The candidate array becomes the new P; the next candidate is allocated
                    // fresh, so the two never share storage.
                    P = P_i_plus_1_half;

                    // Check for convergence.
                    if (Math.abs((rms_cur_Avg_Spot_Sum_cur - rms_cur_avg_spot_sum_new) / rms_cur_Avg_Spot_Sum_cur) < 0.0001) {
                        // Reached when the accepted RMS changed by less than 0.01% relative to the
                        // iteration's starting RMS. For example, going from 0.0100000 to 0.0099995
                        // is a 0.005% change, so the run stops.
                        message = "4) REGISTER: normal registration: projective DDC: reference complex model: iteration "
                                + AstroPixelProcessor.integerFormat.format(iterationNum) + " too little improvement, convergence criterium reached";
                        if (iterationNum == 0) {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if (RegistrationPanel.progressMonitor != null)
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                        } else {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationPanel.progressMonitor != null)
                                RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                        break iterations;
                    }
                } else {
                    // Step rejected: shrink the trust region.
                    stepSize /= 2d;
                    // Repeated rejections shrink the radius; below 0.00001 the run is treated as
                    // converged and keeps the last accepted P.
                    if (stepSize < 0.00001d) {
                        message = "4) REGISTER: normal registration: projective DDC: reference complex model: iteration "
                                + AstroPixelProcessor.integerFormat.format(iterationNum) + " stepsize too small, convergence criterium reached";
                        if (iterationNum == 0) {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if (RegistrationPanel.progressMonitor != null)
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                        } else {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationPanel.progressMonitor != null)
                                RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                        break iterations;
                    }
                }
            }
        }

        // Calculate real units.
        P_i_plus_1_half = new double[P.length][1];

        // Undo the coordinate normalization.
        maxRadius /= normFactor;
        // Radii are converted back before the final RMS, because that RMS is evaluated on the
        // pixel-unit points.
        for (i = 0; i < inputPointsScaled.length; i++) {
            radii[i] = radii[i] / normFactor;
        }

        // Radial coefficients act on distance / radius, which is the same in both unit systems, so
        // they are copied unchanged.
        P_i_plus_1_half[0][0] = P[0][0];
        P_i_plus_1_half[1][0] = P[1][0];
        // Centers are positions, so they are divided by normFactor; e.g. 2.0 / 0.002 = 1000
        // pixels.
        P_i_plus_1_half[2][0] = P[2][0] / normFactor;
        P_i_plus_1_half[3][0] = P[3][0] / normFactor;

        double[][] t;
        SimpleMatrix homography;
        for (i = 0; i < inputPointsScaled.length; i++) {
            P_i_plus_1_half[4 + i * paramsPerView][0] = P[4 + i * paramsPerView][0];
            P_i_plus_1_half[5 + i * paramsPerView][0] = P[5 + i * paramsPerView][0];
            // Per-view centers are converted the same way as the reference center.
            P_i_plus_1_half[6 + i * paramsPerView][0] = P[6 + i * paramsPerView][0] / normFactor;
            P_i_plus_1_half[7 + i * paramsPerView][0] = P[7 + i * paramsPerView][0] / normFactor;
            t = new double[3][3];

            // Rebuilds the full 3×3 normalized homography, including the fixed bottom-right entry.
            t[0][0] = P[8 + i * paramsPerView][0];
            t[0][1] = P[9 + i * paramsPerView][0];
            t[0][2] = P[10 + i * paramsPerView][0];
            t[1][0] = P[11 + i * paramsPerView][0];
            t[1][1] = P[12 + i * paramsPerView][0];
            t[1][2] = P[13 + i * paramsPerView][0];
            t[2][0] = P[14 + i * paramsPerView][0];
            t[2][1] = P[15 + i * paramsPerView][0];
            t[2][2] = homographyScales[i];

            // Homography in real units: Re^-1 * T * Ri.
            homography = new SimpleMatrix(t);
            // The normalized map is Sref·x ↦ T·Sin·x, so in pixels it becomes Sref⁻¹·T·Sin. Re
            // holds Sref⁻¹ and Ri holds Sin.
            homography = Re.mult(homography);
            homography = homography.mult(Ri);
            t = MatrixUtils2.toDoubleArray2D(homography);
            P_i_plus_1_half[8 + i * paramsPerView][0] = t[0][0];
            P_i_plus_1_half[9 + i * paramsPerView][0] = t[0][1];
            P_i_plus_1_half[10 + i * paramsPerView][0] = t[0][2];
            P_i_plus_1_half[11 + i * paramsPerView][0] = t[1][0];
            P_i_plus_1_half[12 + i * paramsPerView][0] = t[1][1];
            P_i_plus_1_half[13 + i * paramsPerView][0] = t[1][2];
            P_i_plus_1_half[14 + i * paramsPerView][0] = t[2][0];
            P_i_plus_1_half[15 + i * paramsPerView][0] = t[2][1];
            // With this diagonal scaling, the bottom-right entry comes out unchanged, but it is
            // still stored from the product.
            homographyScales[i] = t[2][2];
        }
        // Evaluated on the original pixel points with converted parameters, so no division by
        // normFactor is needed here.
        rms_cur_Avg_Spot_Sum_cur = computeRms(imagePoints, referencePoints, P_i_plus_1_half);
        message = "4) REGISTER: normal registration: projective DDC: reference complex model: final RMS "
                +AstroPixelProcessor.rmsFormat.format(rms_cur_Avg_Spot_Sum_cur);

        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

        // Drops the worker's references to the inputs; the caller's arrays are unaffected.
        imagePoints = null;
        referencePoints = null;

        // Result in the layout of the radial distortion model coefficients.
        double[] projectedValidationImagePoints = new double[RadialDistortionMath.identityCoeffsShort.length];
        // Only the reference model goes into the returned array. Index 0–1 hold the center, 2 the
        // radius, 3 the affine term 1 − k1 − k2, 5 k1, 7 k2, and the other slots are zero. The
        // identity array must therefore have at least 12 entries.
        projectedValidationImagePoints[0] = P_i_plus_1_half[2][0];
        projectedValidationImagePoints[1] = P_i_plus_1_half[3][0];
        projectedValidationImagePoints[2] = maxRadius;
        projectedValidationImagePoints[3] = 1d - P_i_plus_1_half[0][0] - P_i_plus_1_half[1][0];
        projectedValidationImagePoints[5] = P_i_plus_1_half[0][0];
        projectedValidationImagePoints[7] = P_i_plus_1_half[1][0];
        // The unused odd and higher-order slots are zeroed explicitly, so the layout does not
        // depend on array defaults.
        projectedValidationImagePoints[4] = projectedValidationImagePoints[6] = 0;
        projectedValidationImagePoints[8] = 0;
        projectedValidationImagePoints[9] = 0;
        projectedValidationImagePoints[10] = 0;
        projectedValidationImagePoints[11] = 0;
        P_i_plus_1_half = null;
        return new Object[]{projectedValidationImagePoints, rms_cur_Avg_Spot_Sum_cur};
    }
    /** Working matrices of the optimizer. */
    private double[][] M_Residual_deviations;

    /**
     * Jacobian with two rows per point and one column per parameter, e.g. 200 points and 40
     * parameters gives 400 × 40.
     */
    private double[][] M_Jacobian;
    private double[][] M_jacobian_transpose;

    private double[][] M_m_J_tr_times_M_residual_deviations;
    private double[][] M_m_J_tr_r_i_P_transpose;
    private double[][] Mæ_m_J_tr_r_i_P_s_i;
    /**
     * Approximate Hessian, as built from the Jacobian and its transpose by multiplyChecked.
     */
    private double[][] M_H_i_P;
    private double[][] Mæ_H_i_P_m_J_tr_r_i_s;
    /**
     * Cauchy point of the current iteration; it is reused unchanged by every retry of the inner
     * loop.
     */
    private double[][] M_P_t_R_i;
    private double[][] M_H_i_P_Inverse;
    /**
     * Gauss-Newton step, valid only when the Hessian inverse exists.
     */
    private double[][] M_R_i;
    private double[][] M_R_i_minus_M_P_t_R_i;
    /**
     * Step actually tried, either the clipped Cauchy point or the blended step.
     */
    private double[][] M_P_i;
    private double[][] M_P_i_transpose;
    private double[][] M_P_i_transpose_times_R_i;
    private double[][] M_P_i_transpose_times_H_i_times_M_P_i;
    /**
     * First holds each candidate parameter vector, then the pixel-unit result; done clears it.
     */
    private double[][] P_i_plus_1_half;

    /**
     * Root mean square distance between the reference points and the projected image points.
     */
    private double computeRms(double[][][] p_X_i, double[][][] p_x_i, double[][] P) {
        // Evaluates every point through fill_M_residual_deviations and averages the squared
        // distances over all points.
        double sum = 0.0;
        int count = 0;
        for (int i = 0; i < p_X_i.length; i++) {
            for (int j = 0; j < p_X_i[i].length; j++) {
                fill_M_residual_deviations(i, j, p_X_i, p_x_i, P);
                double deltaX = p_x_i[i][j][0] - function_X;
                double deltaY = p_x_i[i][j][1] - function_Y;
                sum += deltaX * deltaX + deltaY * deltaY;
            }
            count += p_X_i[i].length;
        }
        // With no points, count is 0, so the result is NaN, which rejects any candidate step.
        return Math.sqrt(sum / count);
    }

    /**
     * Half of the sum of squared distances between the reference points and the projected image points.
     */
    private double computeHalfSquaredError(double[][][] p_X_i, double[][][] p_x_i, double[][] P) {
        // Same sum as computeRms without the averaging; the acceptance ratio compares two of these
        // values.
        double sum = 0.0;
        for (int i = 0; i < p_X_i.length; i++) {
            for (int j = 0; j < p_X_i[i].length; j++) {
                fill_M_residual_deviations(i, j, p_X_i, p_x_i, P);
                double deltaX = p_x_i[i][j][0] - function_X;
                double deltaY = p_x_i[i][j][1] - function_Y;
                sum = sum + deltaX * deltaX + deltaY * deltaY;
            }
        }
        // The factor one half matches the quadratic model behind the predicted improvement.
        return 0.5 * sum;
    }

    /**
     * Estimates one Jacobian component by perturbing a single parameter and measuring the change in
     * projected residuals.
     */
    private void fill_M_jacobian(int kj, int k, int i, int j, double[][][] p_X_i, double[][][] p_x_i, double[][] P) {
        // Columns at or beyond paramCount are ignored.
        if (k >= paramCount)
            return;

        // The step is relative to the parameter, e.g. 2.0 uses 0.00002. A parameter of exactly 0
        // uses 0.00001 instead. A negative parameter gives a negative step, which cancels in the
        // quotient.
        double deviations = P[k][0] * 0.00001d;
        if (deviations == 0)
            deviations = 0.00001;

        double varIntermediate = P[k][0];
        // P is changed in place and restored at the end; the residual evaluation reads P directly,
        // so the perturbation must be applied to this array.
        P[k][0] = P[k][0] + deviations;
        // function_? is set in the following call.
        fill_M_residual_deviations(i, j, p_X_i, p_x_i, P);
        forwardX = function_X;
        forwardY = function_Y;
        P[k][0] = varIntermediate - deviations;
        // function_? is set in the following call.
        fill_M_residual_deviations(i, j, p_X_i, p_x_i, P);
        // The slope is (f(p + h) − f(p − h)) / 2h for the x and y rows. For example, outputs
        // 3.00004 and 2.99996 with h = 0.00002 give 2.
        backwardX = function_X;
        backwardY = function_Y;
        // Calculation of Jacobain deviations by central difference.
        M_Jacobian[kj][k] = (forwardX - backwardX) / (2 * deviations);
        M_Jacobian[kj + 1][k] = (forwardY - backwardY) / (2 * deviations);
        // Return to its initial value.
        P[k][0] = varIntermediate;
    }


    /**
     * Maps image point j of view i through the view's radial distortion, then its homography, then
     * the inverse reference distortion, and stores the result in function_X and function_Y. It
     * overwrites the shared intermediate fields on each call.
     */
    private void fill_M_residual_deviations(int i, int j, double[][][] p_X_i, double[][][] p_x_i, double[][] P) {
        // Affine terms are recomputed each call because P may be a candidate or a perturbed
        // vector.
        refAffineScale = (1d - P[0][0] - P[1][0]);
        imgAffineScale = (1d - P[4 + i * paramsPerView][0] - P[5 + i * paramsPerView][0]);

        // Distance from the view's center, divided by its radius, drives the scale factor; points
        // at the center keep their position.
        imageDx = p_X_i[i][j][0] - P[6 + i * paramsPerView][0];
        imageDy = p_X_i[i][j][1] - P[7 + i * paramsPerView][0];
        imgRadius = Math.sqrt(imageDx * imageDx + imageDy * imageDy) / radii[i];
        radial1 = P[4 + i * paramsPerView][0] * imgRadius * imgRadius;
        radial2 = P[5 + i * paramsPerView][0] * imgRadius * imgRadius * imgRadius * imgRadius;
        imgScale = imgAffineScale + radial1 + radial2;
        distortedX = imgScale * imageDx + P[6 + i * paramsPerView][0];
        distortedY = imgScale * imageDy + P[7 + i * paramsPerView][0];

        dx = p_x_i[i][j][0] - P[2][0];
        dy = p_x_i[i][j][1] - P[3][0];
        // The reference radial scale is taken at the reference point itself, not at the projected
        // point, so the inverse distortion needs no iteration.
        refRadius = Math.sqrt(dx * dx + dy * dy) / maxRadius;
        radial1 = P[0][0] * refRadius * refRadius;
        radial2 = P[1][0] * refRadius * refRadius * refRadius * refRadius;
        refScale = refAffineScale + radial1 + radial2;

        // Homography applied to the distorted image point, then the reference distortion removed.
        findMatrixSize = (P[14 + i * paramsPerView][0] * distortedX + P[15 + i * paramsPerView][0] * distortedY + homographyScales[i]);
        // Projective division by the third homogeneous coordinate, which uses the fixed
        // bottom-right entry.
        function_X = (P[8 + i * paramsPerView][0] * distortedX + P[9 + i * paramsPerView][0] * distortedY
                + P[10 + i * paramsPerView][0]) / findMatrixSize;
        // Dividing the offset from the reference center by refScale undoes the reference
        // distortion.
        function_X = (function_X - P[2][0]) / refScale + P[2][0];

        function_Y = (P[11 + i * paramsPerView][0] * distortedX + P[12 + i * paramsPerView][0] * distortedY
                + P[13 + i * paramsPerView][0]) / findMatrixSize;
        function_Y = (function_Y - P[3][0]) / refScale + P[3][0];
    }

    /**
     * Releases temporary optimizer buffers after the worker finishes.
     */
    @Override
    public void done() {
        // Free memory.
        M_Jacobian = null;
        // SwingWorker calls done on the event thread after doInBackground ends, including after
        // cancellation, so the large matrices are released either way.
        M_Residual_deviations = null;
        M_jacobian_transpose = null;
        M_m_J_tr_times_M_residual_deviations = null;
        M_m_J_tr_r_i_P_transpose = null;
        Mæ_m_J_tr_r_i_P_s_i = null;
        M_H_i_P = null;
        Mæ_H_i_P_m_J_tr_r_i_s = null;
        M_P_t_R_i = null;
        M_H_i_P_Inverse = null;
        M_R_i = null;
        M_R_i_minus_M_P_t_R_i = null;
        M_P_i = null;
        M_P_i_transpose = null;
        M_P_i_transpose_times_R_i = null;
        M_P_i_transpose_times_H_i_times_M_P_i = null;
        P_i_plus_1_half = null;
    }

    /** Projected x coordinate of the last evaluated point. */
    private double function_X;
    /** Projected y coordinate of the last evaluated point. */
    private double function_Y;

    // Intermediate values of the last point evaluation.
    private double dx;
    /**
     * Scratch values of the last point evaluation, kept as fields and shared by the seeding loop
     * and fill_M_residual_deviations.
     */
    private double dy;
    private double distortedX;
    private double distortedY;
    private double refRadius;
    private double findMatrixSize;

    private double imgAffineScale;
    private double refAffineScale;
    private double imgRadius;
    private double imgScale;
    private double refScale;
    private double radial1;
    private double radial2;

    /**
     * Runs on the SwingWorker background thread; the result array, or null, becomes the worker's
     * result.
     */
    @Override
    protected Object doInBackground() {
        return computeRegistration();
    }
}
