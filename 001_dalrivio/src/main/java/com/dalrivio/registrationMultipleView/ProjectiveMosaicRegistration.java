/*
 * Fits, as a Swing background task, per-camera intrinsic matrices, four radial distortion
 * coefficients and rotation angles for a set of images linked by matched point pairs.
 * computeRegistration scales all coordinates by one factor, fills a packed parameter vector from
 * the given matrices or from image-centre defaults, and then runs a dogleg trust-region loop. The
 * loop's residuals come from projectPoint, which takes each point through the source camera's
 * radial factor, a rotation homography and the target camera's inverse radial factor.
 * fillJacobianEntry, rmsError and halfSquaredError all call projectPoint and share its scratch
 * fields, so cameraA and cameraB must be set for the current pair before each call. The fitted
 * values are scaled back to pixels and returned per original image index.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.projections.RotationProjections;
import com.dalrivio.registration.RegistrationContext;
import com.dalrivio.registration.RegistrationSetup;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * The worker's result is the Object[5] built by computeRegistration; every array field below is
 * per-run scratch that done releases.
 */
public class ProjectiveMosaicRegistration extends SwingWorker {
    private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC, " +
            "    complex model: ";
    String message;
    /**
     * Each row is one image pair: columns 0 and 1 are original image indices, columns 2–3 and 4–5
     * are integer pairs handed to the centre helpers for the column-0 and column-1 images, and
     * columns 6 and 7 are matched x,y point lists in those two images. Column 7 must hold at least
     * as many points as column 6.
     */
    private Object[][] pointPairs;
    /**
     * Original image index whose rotation is not written into the parameter vector; it is also
     * passed to buildCameraIndexMap.
     */
    private int fixedIndex;
    private double[][][] intrinsicMatrices;
    private double[][][] rotationMatrices;
    private double[][] distortionParams;
    /**
     * Trust-region radius in normalised units. It starts at 1e-3, is halved after each rejected
     * step and doubled after a very good step while below 50, and the fit stops once it falls
     * under 1e-5. As a field, it carries over between outer iterations.
     */
    private double dampingFactor = 1.0e-3;
    /**
     * Bottom-right entry written into both intrinsic matrices, which keeps them in homogeneous
     * form.
     */
    private final double unitScale = 1.0;
    /**
     * Compact index of the reference camera, whose rotation is the identity; the parameter layout
     * gives the last compact camera no rotation slots, so the layout relies on this being that
     * camera.
     */
    private int fixedCamera;
    /**
     * Per-pair radius divisors: during the fit they are in normalised units, so a point this far
     * from the distortion centre has radius 1; after the fit they are divided back to pixels.
     */
    private double[] scaleA;
    private double[] scaleB;

    /**
     * Each camera takes 13 slots, except the last compact camera, which takes 10 (no rotation),
     * giving (cameraCount - 1) * 13 + 10.
     */
    private int paramCount;
    private int paramsPerImage;
    /**
     * Compact indices of the column-1 and column-0 images of the pair being evaluated. Every loop
     * sets them before calling projectPoint, which reads them instead of taking them as arguments.
     */
    private int cameraA;
    private int cameraB;

    /**
     * Two rows per point, x then y, each holding the observed column-7 point minus the projected
     * point.
     */
    private double[][] residualVector;

    /**
     * Holds derivatives of the projected point, not of the residual. That makes J^T r point
     * downhill in the loss, which is why trial steps are subtracted from the parameters.
     */
    private double[][] jacobian;
    private double[][] jacobianT;
    /**
     * stepSolve is J^T r (P by 1), gradient is its squared norm (1 by 1), and normalizer is
     * stepSolve^T * hessian * stepSolve; hessian is the P by P Gauss-Newton normal matrix built
     * from the Jacobian.
     */
    private double[][] stepSolve;
    private double[][] stepSolveT;
    private double[][] gradient;
    private double[][] hessian;
    private double[][] normalizer;
    private double[][] gaussNewtonStep;
    private double[][] hessianInverse;
    private double[][] candidateStep;
    private double[][] negGradient;
    private double[][] stepDelta;
    private double[][] stepT;
    private double[][] gradientDot;
    private double[][] curvatureTerm;
    private double[][] trialParams;

    /**
     * Projected coordinates at parameter+delta and parameter-delta, kept between the two
     * projectPoint calls of one finite difference.
     */
    private double projXPlus;
    private double projYPlus;
    private double projXMinus;
    private double projYMinus;

    /**
     * Output buffer of projectPoint, overwritten on every call, so callers must read it before the
     * next call.
     */
    private double[] projectedPoint = new double[2];
    private double[][] intrinsicA = new double[3][3];
    private double[][] intrinsicB = new double[3][3];

    private SimpleMatrix intrinsicBSimple;
    private SimpleMatrix intrinsicBInverse;
    private double[][] intrinsicBInverseArr;

    private double dxA;
    private double dyA;
    private double dxB;
    private double dyB;
    private double radiusB;
    private double radiusA;
    private double distortionFactorB;
    private double distortionFactorA;
    private double radial2B;
    private double radial2A;
    private double radial4B;
    private double radial4A;
    private double radial6B;
    private double radial6A;
    private double radial8B;
    private double radial8A;
    private double totalFactorB;
    private double totalFactorA;

    private double[] mappedPoint = new double[2];
    private double[] distortedPoint = new double[2];

    /**
     * projectPoint writes only the cosine and sine entries of these; the other entries stay at the
     * zero they got on allocation, which is what keeps each one an axis rotation.
     */
    private double[][] rotX = new double[3][3];
    private double[][] rotY = new double[3][3];
    private double[][] rotZ = new double[3][3];

    private double[][] compositeA;
    private double[][] compositeB;
    private double[][] fullTransformA;
    private double[][] homography;

    /**
     * Stores references only, so rotationMatrices may be written to: null entries for
     * non-reference images are replaced with the identity. All three arrays are indexed by
     * original image index.
     */
    public ProjectiveMosaicRegistration(Object[][] pointPairs, int fixedIndex, double[][][] intrinsicMatrices,
                                        double[][][] rotationMatrices, double[][] distortionParams) {
        this.pointPairs = pointPairs;
        this.fixedIndex = fixedIndex;
        this.intrinsicMatrices = intrinsicMatrices;
        this.rotationMatrices = rotationMatrices;
        this.distortionParams = distortionParams;
    }

    /**
     * Returns {distortion arrays, intrinsic matrices, rotation matrices, final RMS in pixels,
     * total point count}, each array indexed by original image index, or null when cancelled. Too
     * few points yields identity coefficients, null matrices and 99999.0 in the RMS slot.
     */
    protected Object[] computeRegistration() {
        message = consoleStartString + "starting calculation... ";
        ConsolePanel.writeLine(message);
        if(RegistrationContext.commandListener!=null) {
            RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                    0, 0);
        }

        // Gives an int[] from original index to compact index + 1 (0 marks an image that is not in
        // any pair), the camera count, the largest original index and the compact index of the
        // fixed camera.
        Object[] rsR = RegistrationSetup.buildCameraIndexMap(pointPairs, fixedIndex);
        int[] indexMap = (int[]) rsR[0];
        int cameraCount = (int) rsR[1];
        int maxIndex = (int) rsR[2];
        fixedCamera = (int) rsR[3];

        int totalPoints = 0;
        for (int i = 0; i < pointPairs.length; i++) {
            totalPoints += ((double[][]) pointPairs[i][6]).length;
            // Any pair with fewer than 14 points aborts the fit. result[4] then holds only the
            // points counted up to and including this pair.
            if (((double[][]) pointPairs[i][6]).length < 14) {
                Object[] result = new Object[5];
                double[][] outParams1 = new double[maxIndex + 1][];
                for (int k = 0; k <= maxIndex; k++) {
                    // Every entry refers to the same identityCoefficients array, not a copy.
                    outParams1[k] = RadialDistortionMath.identityCoefficients;
                }
                result[0] = outParams1;
                double[][][] identityIntrinsics = null;
                result[1] = identityIntrinsics;
                double[][][] identityRotations = null;
                result[2] = identityRotations;
                result[3] = 99999.0;
                result[4] = totalPoints;
                message = consoleStartString + "number of alignment points is too low for this model !";
                ConsolePanel.writeLine(message);
                if(RegistrationContext.commandListener!=null) {
                    RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                            0, 0);
                }
                return result;
            }
        }

        paramsPerImage = 13;
        // Example: 3 cameras give 2 * 13 + 10 = 36 parameters.
        paramCount = (cameraCount - 1) * paramsPerImage + 10;
        // Each point gives two residuals, so this requires more than four residuals per unknown.
        // With 36 parameters, at least 73 points are needed in total.
        if (totalPoints <= 2 * paramCount) {
            Object[] result = new Object[5];
            double[][] outParams1 = new double[maxIndex + 1][];
            for (int k = 0; k <= maxIndex; k++) {
                outParams1[k] = RadialDistortionMath.identityCoefficients;
            }
            result[0] = outParams1;
            double[][][] identityIntrinsics = null;
            result[1] = identityIntrinsics;
            double[][][] identityRotations = null;
            result[2] = identityRotations;
            result[3] = 99999.0;
            result[4] = totalPoints;
            message = consoleStartString + "number of alignment points is too low for this model !";
            ConsolePanel.writeLine(message);
            if(RegistrationContext.commandListener!=null) {
                RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                        0, 0);
            }
            return result;
        }

        double[][] params = new double[paramCount][1];

        // All fitting runs in these normalised units. For example, a mean distance of 500 px gives
        // scale 0.002, so pixel (1000, 400) becomes (2.0, 0.8).
        double scale = 1.0 / DistortionUtils.meanDistanceToStars(pointPairs);
        double[][] normMatrix = new double[3][3];
        normMatrix[0][0] = scale;
        normMatrix[1][1] = scale;
        normMatrix[2][2] = 1;
        normMatrix[0][2] = 0;
        normMatrix[1][2] = 0;

        double[][][] pointsHomogA = new double[pointPairs.length][][];
        double[][][] pointsNormA = new double[pointPairs.length][][];
        // Each point is lifted to (x, y, 1) so the 3x3 scaling matrix can be applied; only the
        // scaled copies are kept.
        for (int n = 0; n < pointPairs.length; n++) {
            double[][] pointsA = (double[][]) pointPairs[n][6];
            pointsHomogA[n] = new double[pointsA.length][3];
            for (int k = 0; k < pointsA.length; k++) {
                pointsHomogA[n][k][0] = pointsA[k][0];
                pointsHomogA[n][k][1] = pointsA[k][1];
                pointsHomogA[n][k][2] = 1;
            }
            pointsA = null;
            pointsNormA[n] = MatrixOps.transformPoints(normMatrix, pointsHomogA[n]);
        }
        pointsHomogA = null;
        normMatrix = null;
        // Second, identical scaling matrix, applied to the column-7 points.
        double[][] normMatrixB = new double[3][3];
        normMatrixB[0][0] = scale;
        normMatrixB[1][1] = scale;
        normMatrixB[2][2] = 1;
        normMatrixB[0][2] = 0;
        normMatrixB[1][2] = 0;

        double[][][] pointsHomogB = new double[pointPairs.length][][];
        double[][][] pointsNormB = new double[pointPairs.length][][];
        for (int n = 0; n < pointPairs.length; n++) {
            double[][] pointsB = (double[][]) pointPairs[n][7];
            pointsHomogB[n] = new double[pointsB.length][3];
            for (int k = 0; k < pointsB.length; k++) {
                pointsHomogB[n][k][0] = pointsB[k][0];
                pointsHomogB[n][k][1] = pointsB[k][1];
                pointsHomogB[n][k][2] = 1;
            }
            pointsB = null;
            pointsNormB[n] = MatrixOps.transformPoints(normMatrixB, pointsHomogB[n]);
        }
        pointsHomogB = null;
        normMatrixB = null;

        // scaleA uses the column 4–5 integers (column-1 image) and scaleB uses columns 2–3
        // (column-0 image). For example, a centre distance of 1500 px with scale 0.002 gives 3.0.
        scaleA = new double[pointPairs.length];
        scaleB = new double[pointPairs.length];
        for (int n = 0; n < pointPairs.length; n++) {
            scaleA[n] = scale * DistortionUtils.centerDistance((Integer) pointPairs[n][4],
                    (Integer) pointPairs[n][5]);
            scaleB[n] = scale * DistortionUtils.centerDistance((Integer) pointPairs[n][2],
                    (Integer) pointPairs[n][3]);
        }

        // Seeds each used camera's 13-slot block; i is the original index and cam is the compact
        // index, and unused images (cam = -1) are skipped.
        for (int i = 0; i < indexMap.length; i++) {
            int cam = indexMap[i] - 1;
            if (cam >= 0) {
                double[] center = null;
                double fallbackScale = 5000;
                // The first pair that contains this image supplies its centre and a fallback focal
                // value of twice the first integer of its 2–3 or 4–5 column pair; 5000 is kept
                // only if no pair matches.
                for (int n = 0; n < pointPairs.length; n++) {
                    int camA = indexMap[(Integer) pointPairs[n][1]] - 1;
                    if (indexMap[(Integer) pointPairs[n][0]] - 1 == cam) {
                        center = DistortionUtils.centerPoint((Integer) pointPairs[n][2], (Integer) pointPairs[n][3]);
                        fallbackScale = 2 * (Integer) pointPairs[n][2];
                        break;
                    } else if (camA == cam) {
                        center = DistortionUtils.centerPoint((Integer) pointPairs[n][4], (Integer) pointPairs[n][5]);
                        fallbackScale = 2 * (Integer) pointPairs[n][4];
                        break;
                    }
                }

                // The reference image gets no rotation angles, matching the missing slots of the
                // last compact camera.
                if (i != fixedIndex) {
                    double[] rotI;
                    // A missing rotation is replaced in the caller's array with the identity, and
                    // the angles start at those of the identity.
                    if (rotationMatrices[i] == null) {
                        rotationMatrices[i] = MatrixOps.identity(3);
                        message = consoleStartString + "WARNING initial rotation matrix is null...";
                        ConsolePanel.writeLine(message);
                        if(RegistrationContext.commandListener!=null) {
                            RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                                    0, 0);
                        }
                        rotI = RotationProjections.matrixToAngles(MatrixOps.identity(3), true);
                    } else {
                        rotI = RotationProjections.matrixToAngles(rotationMatrices[i], true);
                    }
                    // Slots 10–12 hold the three angles from matrixToAngles; projectPoint turns
                    // them back into rotations about x, y and z.
                    params[10 + cam * paramsPerImage][0] = rotI[0];
                    params[11 + cam * paramsPerImage][0] = rotI[1];
                    params[12 + cam * paramsPerImage][0] = rotI[2];
                }

                // Slots 0–3 hold the focal entries [0][0], [1][1] and the principal-point entries
                // [0][2], [1][2], all multiplied by scale.
                double[][] intrinsic = intrinsicMatrices[i];
                if (intrinsicMatrices[i] == null) {
                    params[0 + cam * paramsPerImage][0] = scale * fallbackScale;
                    params[1 + cam * paramsPerImage][0] = scale * fallbackScale;
                    params[2 + cam * paramsPerImage][0] = scale * center[0];
                    params[3 + cam * paramsPerImage][0] = scale * center[1];
                } else {
                    params[0 + cam * paramsPerImage][0] = scale * intrinsic[0][0];
                    params[1 + cam * paramsPerImage][0] = scale * intrinsic[1][1];
                    params[2 + cam * paramsPerImage][0] = scale * intrinsic[0][2];
                    params[3 + cam * paramsPerImage][0] = scale * intrinsic[1][2];
                }

                // With no prior distortion, the centre is the image centre and the coefficients
                // alternate in sign at 1e-5. These sum to zero, so the constant term starts at
                // exactly 1.
                if (distortionParams[i] == null) {
                    params[4 + cam * paramsPerImage][0] = scale * center[0];
                    params[5 + cam * paramsPerImage][0] = scale * center[1];
                    params[6 + cam * paramsPerImage][0] = 1.0e-5;
                    params[7 + cam * paramsPerImage][0] = -1.0e-5;
                    params[8 + cam * paramsPerImage][0] = 1.0e-5;
                    params[9 + cam * paramsPerImage][0] = -1.0e-5;
                } else {
                    // Reads the same slots (0, 1, 5, 7, 9, 11) that the output distortion arrays
                    // are written to, so a previous result can seed a new run. The coefficients
                    // are not scaled because radii are unit-free.
                    params[4 + cam * paramsPerImage][0] = scale * distortionParams[i][0];
                    params[5 + cam * paramsPerImage][0] = scale * distortionParams[i][1];
                    params[6 + cam * paramsPerImage][0] = distortionParams[i][5];
                    params[7 + cam * paramsPerImage][0] = distortionParams[i][7];
                    params[8 + cam * paramsPerImage][0] = distortionParams[i][9];
                    params[9 + cam * paramsPerImage][0] = distortionParams[i][11];
                }
                center = null;
            }
        }

        // RMS in normalised units; dividing by scale reports it in pixels.
        double initialRms = rmsError(pointsNormA, pointsNormB, params, pointPairs, indexMap);
        message = consoleStartString + "initial RMS " + AstroPixelProcessor.decimalFormat.format(initialRms / scale);
        ConsolePanel.writeLine(message);
        if(RegistrationContext.commandListener!=null) {
            RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                    0, 0);
        }
        double rms = initialRms;

        if(isCancelled()) {
            return null;
        }

        // trust-region (dogleg) optimisation of all camera parameters
        int i = 0;
        // At most 10 000 outer iterations. The label lets both convergence tests leave from inside
        // the trust-region loop.
        iterations:
        while (i < 10_000) {
            if(isCancelled()) {
                return null;
            }
            double oldRms = rms;
            int index = 0;
            // Residuals are rebuilt from the current params on every outer iteration, after the
            // previous accepted step.
            residualVector = new double[totalPoints * 2][1];
            for (int n = 0; n < pointsNormA.length; n++) {
                cameraA = indexMap[(Integer) pointPairs[n][1]] - 1;
                cameraB = indexMap[(Integer) pointPairs[n][0]] - 1;
                for (int k = 0; k < pointsNormA[n].length; k++) {
                    projectPoint(n, k, pointsNormA, pointsNormB, params);
                    residualVector[(index + k) * 2][0] = pointsNormB[n][k][0] - projectedPoint[0];
                    residualVector[(index + k) * 2 + 1][0] = pointsNormB[n][k][1] - projectedPoint[1];
                }
                index += pointsNormA[n].length;
            }
            if(isCancelled()) {
                return null;
            }

            // For each pair, only the 26 columns of its two cameras are filled and the rest stay
            // zero. Columns at or beyond paramCount (the last camera's absent rotation) are
            // skipped inside fillJacobianEntry.
            jacobian = new double[totalPoints * 2][paramCount];
            index = 0;
            for (int n = 0; n < pointsNormA.length; n++) {
                if(isCancelled()) {
                    return null;
                }
                cameraA = indexMap[(Integer) pointPairs[n][1]] - 1;
                cameraB = indexMap[(Integer) pointPairs[n][0]] - 1;
                for (int k = 0; k < pointsNormA[n].length; k++) {
                    int row = (index + k) * 2;
                    for (int p = 0; p < paramsPerImage; p++) {
                        fillJacobianEntry(row, p + cameraA * paramsPerImage, n, k, pointsNormA, pointsNormB, params);
                        fillJacobianEntry(row, p + cameraB * paramsPerImage, n, k, pointsNormA, pointsNormB, params);
                    }
                }
                index += pointsNormA[n].length;
            }
            if(isCancelled()) {
                return null;
            }

            jacobianT = MatrixOps.transpose(jacobian);

            stepSolve = MatrixOps.multiply(jacobianT, residualVector, null,
                    false, false, true);
            stepSolveT = MatrixOps.transpose(stepSolve);
            gradient = MatrixOps.multiply(stepSolveT, stepSolve, null,
                    false, false, true);
            hessian = MatrixOps.multiply(jacobian, null, jacobianT,
                    true, false, true);
            normalizer = MatrixOps.multiply(stepSolveT, MatrixOps.multiply(hessian, stepSolve, null,
                    false, false, true), null,
                    false, false, true);

            // Despite its name, this is the steepest-descent (Cauchy) point: stepSolve scaled by
            // |g|^2 / (g^T H g), which minimises the quadratic model along that direction.
            gaussNewtonStep = new double[params.length][1];
            for (int k = 0; k < params.length; k++) {
                gaussNewtonStep[k][0] = -(gradient[0][0] / normalizer[0][0]) * stepSolve[k][0];
                // A zero curvature along g makes the division above infinite or NaN, so the step
                // is overwritten with zero afterwards.
                if (normalizer[0][0] == 0) {
                    gaussNewtonStep[k][0] = 0;
                }
            }
            double stepNorm = DistortionUtils.columnNorm(gaussNewtonStep);

            boolean good = true;
            // A singular normal matrix leaves only the Cauchy-point branch available.
            hessianInverse = MatrixOps.invert(hessian);
            if (hessianInverse == null) {
                good = false;
            }

            double deltaLoss = 0;
            candidateStep = new double[params.length][1];
            // shrink the trust region until the step gives enough of the predicted reduction
            while (deltaLoss < 0.25) {
                // Dogleg with an invertible normal matrix: choose between the truncated Cauchy
                // point and a point on the segment toward the Gauss-Newton point.
                if (good) {
                    // After the negation below, this is -H^-1 g, the Gauss-Newton step in the same
                    // subtract-from-params convention as the Cauchy point.
                    negGradient = MatrixOps.multiply(hessianInverse, stepSolve, null,
                            false, false, true);

                    for (int k = 0; k < params.length; k++) {
                        negGradient[k][0] = -negGradient[k][0];
                    }

                    if (isCancelled()) return null;

                    // If the Cauchy point lies outside the radius, it is shortened to the radius.
                    // For example, a norm of 4e-3 with radius 1e-3 scales it by 0.25.
                    if (stepNorm >= dampingFactor) {
                        double s = dampingFactor / stepNorm;
                        for (int k = 0; k < params.length; k++) {
                            candidateStep[k][0] = s * gaussNewtonStep[k][0];
                        }
                    } else {
                        // Otherwise the step moves from the Cauchy point toward the Gauss-Newton
                        // point by the remaining radius.
                        stepDelta = new double[params.length][1];
                        for (int k = 0; k < params.length; k++) {
                            stepDelta[k][0] = negGradient[k][0] - gaussNewtonStep[k][0];
                        }
                        double nNorm = DistortionUtils.columnNorm(stepDelta);
                        // Example: radius 1e-3, Cauchy norm 4e-4 and segment length 1.2e-3 give
                        // theta 1.5, halfway along the segment. A segment length of 3e-4 gives
                        // 3.0, which is capped below.
                        double thetaFactor = (dampingFactor - stepNorm) / nNorm + 1.0;
                        // theta = 2 means the full Gauss-Newton step; the cap keeps the step from
                        // going past it.
                        if (thetaFactor > 2.0) {
                            thetaFactor = 2.0;
                        }
                        for (int k = 0; k < params.length; k++) {
                            candidateStep[k][0] = gaussNewtonStep[k][0] + (thetaFactor - 1.0) * stepDelta[k][0];
                        }
                    }
                } else {
                    // Without an inverse, only the Cauchy point is used, shortened to the radius
                    // when it is longer.
                    if (isCancelled()) return null;

                    if (stepNorm >= dampingFactor) {
                        double s = dampingFactor / stepNorm;
                        for (int k = 0; k < params.length; k++) {
                            candidateStep[k][0] = s * gaussNewtonStep[k][0];
                        }
                    } else {
                        double s = 1.0;
                        for (int k = 0; k < params.length; k++) {
                            candidateStep[k][0] = s * gaussNewtonStep[k][0];
                        }
                    }
                }
                stepT = MatrixOps.transpose(candidateStep);
                gradientDot = MatrixOps.multiply(stepT, stepSolve, null,
                        false, false, true);

                curvatureTerm = MatrixOps.multiply(stepT, MatrixOps.multiply(hessian, candidateStep, null,
                        false, false, true), null,
                        false, false, true);

                // From the quadratic model of the loss at params - s, where the gradient is -g:
                // reduction = -g^T s - 0.5 s^T H s.
                double predictedReduction = -gradientDot[0][0] - 0.5 * curvatureTerm[0][0];

                trialParams = new double[params.length][params[0].length];
                for (int k = 0; k < candidateStep.length; k++) {
                    // Subtracted because both candidate directions were built from J^T r, the
                    // negative of the loss gradient.
                    trialParams[k][0] = params[k][0] - candidateStep[k][0];
                }

                if (isCancelled()) return null;

                // Ratio of actual to predicted reduction of the half squared error; 1 means the
                // model was exact.
                deltaLoss = (halfSquaredError(pointsNormA, pointsNormB, params, pointPairs, indexMap)
                        - halfSquaredError(pointsNormA, pointsNormB, trialParams, pointPairs, indexMap))
                        / predictedReduction;
                double newRms = rmsError(pointsNormA, pointsNormB, trialParams, pointPairs, indexMap);
                // A step is rejected for a poor ratio, for no RMS improvement, or for a NaN error.
                // The inner loop then retries with a smaller radius.
                if (deltaLoss < 0.25 || newRms >= rms || Double.isNaN(newRms)) {
                    // From the starting 1e-3, seven rejections in a row (down to about 7.8e-6) end
                    // the fit.
                    dampingFactor = dampingFactor / 2.0;
                    if (dampingFactor < 1.0e-5) {
                        message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(i) + " stepsize too small, convergence criterium reached";
                        // The first iteration opens a new console line; later ones overwrite it,
                        // so progress stays on one line.
                        if (i == 0) {
                            ConsolePanel.writeLineAndGetStartOfLastLine(message);
                            if (RegistrationContext.commandListener != null) {
                                RegistrationContext.commandListener.handleCommand("writeLineToConsoleAndGetStartOfLastLineString", 0,
                                        0, message, null, 0, 0);
                            }
                        } else {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationContext.commandListener != null) {
                                RegistrationContext.commandListener.handleCommand("replaceLastLineOfConsoleString", 0, 0, message, null,
                                        0, 0);
                            }
                        }
                        break iterations;
                    }
                } else {
                    // Accepted step; a ratio above 0.75 grows the radius, up to doubling from
                    // below 50.
                    rms = newRms;
                    if (deltaLoss > 0.75 && dampingFactor < 50) {
                        dampingFactor = 2 * dampingFactor;
                    }

                    message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(i) + " RMS " +
                            AstroPixelProcessor.decimalFormat.format(rms / scale);
                    if (i == 0) {
                        ConsolePanel.writeLineAndGetStartOfLastLine(message);
                        if (RegistrationContext.commandListener != null) {
                            RegistrationContext.commandListener.handleCommand("writeLineToConsoleAndGetStartOfLastLineString", 0,
                                    0, message, null, 0, 0);
                        }
                    } else {
                        ConsolePanel.replaceLastLine(message);
                        if (RegistrationContext.commandListener != null) {
                            RegistrationContext.commandListener.handleCommand("replaceLastLineOfConsoleString", 0, 0, message, null,
                                    0, 0);
                        }
                    }

                    // trialParams is freshly allocated for each trial, so this alias is never
                    // overwritten by the next trial.
                    params = trialParams;

                    // Relative RMS change test. For example, 0.0100000 to 0.0099995 changes by
                    // about 5e-5, which is below 1e-4 and stops the fit.
                    if (Math.abs((rms - oldRms) / rms) < 1.0e-4) {
                        message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(i) +
                                " too little improvement, convergence criterium reached";
                        if (i == 0) {
                            ConsolePanel.writeLineAndGetStartOfLastLine(message);
                            if (RegistrationContext.commandListener != null) {
                                RegistrationContext.commandListener.handleCommand("writeLineToConsoleAndGetStartOfLastLineString", 0,
                                        0, message, null, 0, 0);
                            }
                        } else {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationContext.commandListener != null) {
                                RegistrationContext.commandListener.handleCommand("replaceLastLineOfConsoleString", 0, 0, message, null,
                                        0, 0);
                            }
                        }
                        break iterations;
                    }
                }
            }
            // Reached only after the inner loop has accepted a step.
            i++;
        }

        double[][] paramsDeNormalized = new double[params.length][1];
        // The per-pair divisors go back to pixels before the final RMS, which uses them with pixel
        // coordinates.
        for (int n = 0; n < pointsNormA.length; n++) {
            scaleA[n] = scaleA[n] / scale;
            scaleB[n] = scaleB[n] / scale;
        }

        for (int n = 0; n < cameraCount; n++) {
            // Slots 0–5 are lengths and are divided by scale to give pixels.
            paramsDeNormalized[0 + n * paramsPerImage][0] = params[0 + n * paramsPerImage][0] / scale;
            paramsDeNormalized[1 + n * paramsPerImage][0] = params[1 + n * paramsPerImage][0] / scale;
            paramsDeNormalized[2 + n * paramsPerImage][0] = params[2 + n * paramsPerImage][0] / scale;
            paramsDeNormalized[3 + n * paramsPerImage][0] = params[3 + n * paramsPerImage][0] / scale;
            paramsDeNormalized[4 + n * paramsPerImage][0] = params[4 + n * paramsPerImage][0] / scale;
            paramsDeNormalized[5 + n * paramsPerImage][0] = params[5 + n * paramsPerImage][0] / scale;
            // Coefficients 6–9 are unchanged, because the radius is divided by scaleA or scaleB in
            // the same units as the offsets, which makes it unit-free.
            paramsDeNormalized[6 + n * paramsPerImage][0] = params[6 + n * paramsPerImage][0];
            paramsDeNormalized[7 + n * paramsPerImage][0] = params[7 + n * paramsPerImage][0];
            paramsDeNormalized[8 + n * paramsPerImage][0] = params[8 + n * paramsPerImage][0];
            paramsDeNormalized[9 + n * paramsPerImage][0] = params[9 + n * paramsPerImage][0];

            // The last compact camera has no rotation slots, so its rows 10–12 stay zero.
            if (n != cameraCount - 1) {
                paramsDeNormalized[10 + n * paramsPerImage][0] = params[10 + n * paramsPerImage][0];
                paramsDeNormalized[11 + n * paramsPerImage][0] = params[11 + n * paramsPerImage][0];
                paramsDeNormalized[12 + n * paramsPerImage][0] = params[12 + n * paramsPerImage][0];
            }
        }

        double[][][] pointsA = new double[pointPairs.length][][];
        double[][][] pointsB = new double[pointPairs.length][][];
        for (int n = 0; n < pointPairs.length; n++) {
            pointsA[n] = (double[][]) pointPairs[n][6];
            pointsB[n] = (double[][]) pointPairs[n][7];
        }
        pointsNormA = null;
        pointsNormB = null;
        // Evaluated in pixels on the original points with the denormalised parameters, so it is
        // not divided by scale when printed.
        double finalRms = rmsError(pointsA, pointsB, paramsDeNormalized, pointPairs, indexMap);
        message = consoleStartString + "final RMS " + AstroPixelProcessor.decimalFormat.format(finalRms);
        ConsolePanel.writeLine(message);
        if(RegistrationContext.commandListener!=null) {
            RegistrationContext.commandListener.handleCommand("writeLineToConsoleString", 0, 0, message, null,
                    0, 0);
        }
        pointsA = null;
        pointsB = null;

        Object[] result = new Object[5];
        double[][] outParams = new double[maxIndex + 1][];
        double[][][] outIntrinsics = new double[maxIndex + 1][3][3];
        double[][][] outRotations = new double[maxIndex + 1][3][3];
        for (int n = 0; n <= maxIndex; n++) {
            if (indexMap[n] != 0) {
                // Taken from the first pair that contains this image: scaleB when the image is in
                // column 0, scaleA when it is in column 1.
                double sensorScale = -1;
                for (int k = 0; k < pointPairs.length; k++) {
                    if ((int) pointPairs[k][0] == n) {
                        sensorScale = scaleB[k];
                        break;
                    } else if ((int) pointPairs[k][1] == n) {
                        sensorScale = scaleA[k];
                        break;
                    }
                }
                int cam = indexMap[n] - 1;

                outParams[n] = new double[RadialDistortionMath.identityCoefficients.length + 1];
                // The layout is 0–1 distortion centre in pixels, 2 radius divisor, 3 constant
                // term, 5/7/9/11 coefficients for r^2, r^4, r^6, r^8; the slot after the identity
                // length holds the original index.
                outParams[n][0] = paramsDeNormalized[4 + cam * paramsPerImage][0];
                outParams[n][1] = paramsDeNormalized[5 + cam * paramsPerImage][0];
                outParams[n][2] = sensorScale;
                // The constant term makes the radial factor equal 1 at radius 1, matching the
                // model used in projectPoint.
                outParams[n][3] = 1 - paramsDeNormalized[6 + cam * paramsPerImage][0]
                        - paramsDeNormalized[7 + cam * paramsPerImage][0]
                        - paramsDeNormalized[8 + cam * paramsPerImage][0]
                        - paramsDeNormalized[9 + cam * paramsPerImage][0];
                // These read the normalised params, which for these slots equal the denormalised
                // values.
                outParams[n][5] = params[6 + cam * paramsPerImage][0];
                outParams[n][7] = params[7 + cam * paramsPerImage][0];
                outParams[n][9] = params[8 + cam * paramsPerImage][0];
                outParams[n][11] = params[9 + cam * paramsPerImage][0];
                outParams[n][RadialDistortionMath.identityCoefficients.length] = n;

                double[][] intrinsic = new double[3][3];
                intrinsic[0][0] = paramsDeNormalized[0 + cam * paramsPerImage][0];
                intrinsic[1][1] = paramsDeNormalized[1 + cam * paramsPerImage][0];
                intrinsic[2][2] = 1.0;
                intrinsic[0][2] = paramsDeNormalized[2 + cam * paramsPerImage][0];
                intrinsic[1][2] = paramsDeNormalized[3 + cam * paramsPerImage][0];

                outIntrinsics[n] = intrinsic;
                intrinsic = null;

                // The fixed camera keeps the rotation it was given, because it had no angles to
                // fit.
                if (cam != fixedCamera) {
                    double[] rotVector = new double[3];
                    rotVector[0] = paramsDeNormalized[10 + cam * paramsPerImage][0];
                    rotVector[1] = paramsDeNormalized[11 + cam * paramsPerImage][0];
                    rotVector[2] = paramsDeNormalized[12 + cam * paramsPerImage][0];

                    double[][] rotation = RotationProjections.anglesToMatrix(rotVector);
                    rotVector = null;
                    outRotations[n] = rotation;
                    rotation = null;
                } else {
                    outRotations[n] = rotationMatrices[n];
                }
            } else {
                // Images that are not in any pair get identity coefficients and keep whatever
                // matrices were passed in.
                outParams[n] = new double[RadialDistortionMath.identityCoefficients.length + 1];
                for (int k = 0; k < RadialDistortionMath.identityCoefficients.length; k++) {
                    outParams[n][k] = RadialDistortionMath.identityCoefficients[k];
                }
                outParams[n][RadialDistortionMath.identityCoefficients.length] = n;

                outIntrinsics[n] = intrinsicMatrices[n];
                outRotations[n] = rotationMatrices[n];
            }
        }
        paramsDeNormalized = null;

        for (int n = 0; n < outParams.length; n++) {
            // Null matrices become all-zero 3x3 arrays, so every result entry is non-null.
            if (outIntrinsics[n] == null) {
                outIntrinsics[n] = new double[3][3];
            }
            if (outRotations[n] == null) {
                outRotations[n] = new double[3][3];
            }
        }

        result[0] = outParams;
        result[1] = outIntrinsics;
        result[2] = outRotations;
        result[3] = finalRms;
        result[4] = totalPoints;
        return result;
    }

    // central-difference derivative of the projected point with respect to one parameter
    private void fillJacobianEntry(int row, int col, int n, int k, double[][][] pointsA, double[][][] pointsB,
                                   double[][] params) {
        // Columns at or beyond paramCount would be the last camera's missing rotation slots and
        // are skipped.
        if (col < paramCount) {
            // Relative central difference. For a parameter of 0.8, delta is 8e-6; a zero parameter
            // uses an absolute 1e-5.
            double delta = 1.0e-5 * params[col][0];
            if (delta == 0) {
                delta = 1.0e-5;
            }

            double p = params[col][0];
            // The parameter is changed in place, so it must be restored at the end; otherwise
            // later entries and residuals would see a shifted value.
            params[col][0] = params[col][0] + delta;
            projectPoint(n, k, pointsA, pointsB, params);
            projXPlus = projectedPoint[0];
            projYPlus = projectedPoint[1];

            params[col][0] = p - delta;
            projectPoint(n, k, pointsA, pointsB, params);
            projXMinus = projectedPoint[0];
            projYMinus = projectedPoint[1];

            // The derivative of the projected x and y: (f(p + d) - f(p - d)) / 2d.
            jacobian[row][col] = (projXPlus - projXMinus) / (2.0 * delta);
            jacobian[row + 1][col] = (projYPlus - projYMinus) / (2.0 * delta);
            params[col][0] = p;
        }
    }

    /**
     * Maps point k of pair n from the column-0 image into the column-1 image. It applies the
     * source radial factor about the source distortion centre, then the homography K_A * R *
     * K_B^-1, then divides by the target factor taken at the observed column-7 point.
     */
    private void projectPoint(int n, int k, double[][][] pointsA, double[][][] pointsB, double[][] params) {
        // Despite the suffixes, distortionFactorA is the constant term of the column-0 camera
        // (cameraB) and distortionFactorB that of the column-1 camera (cameraA).
        distortionFactorA = 1.0 - params[6 + cameraB * paramsPerImage][0]
                - params[7 + cameraB * paramsPerImage][0] - params[8 + cameraB * paramsPerImage][0]
                - params[9 + cameraB * paramsPerImage][0];
        distortionFactorB = 1.0 - params[6 + cameraA * paramsPerImage][0]
                - params[7 + cameraA * paramsPerImage][0] - params[8 + cameraA * paramsPerImage][0]
                - params[9 + cameraA * paramsPerImage][0];

        // R is the inverse of cameraA's rotation times cameraB's rotation, with the fixed camera
        // taken as the identity; the three branches build that product.
        if (cameraA != fixedCamera) {
            intrinsicA[0][0] = params[0 + cameraA * paramsPerImage][0];
            intrinsicA[1][1] = params[1 + cameraA * paramsPerImage][0];
            intrinsicA[2][2] = unitScale;
            intrinsicA[0][2] = params[2 + cameraA * paramsPerImage][0];
            intrinsicA[1][2] = params[3 + cameraA * paramsPerImage][0];

            intrinsicB[0][0] = params[0 + cameraB * paramsPerImage][0];
            intrinsicB[1][1] = params[1 + cameraB * paramsPerImage][0];
            intrinsicB[2][2] = unitScale;
            intrinsicB[0][2] = params[2 + cameraB * paramsPerImage][0];
            intrinsicB[1][2] = params[3 + cameraB * paramsPerImage][0];

            // rotX, rotY and rotZ are rotations about x, y and z by angles in slots 10, 11 and 12.
            rotX[0][0] = 1.0;
            rotX[1][1] = Math.cos(params[10 + cameraA * paramsPerImage][0]);
            rotX[2][2] = Math.cos(params[10 + cameraA * paramsPerImage][0]);
            rotX[1][2] = Math.sin(params[10 + cameraA * paramsPerImage][0]);
            rotX[2][1] = -Math.sin(params[10 + cameraA * paramsPerImage][0]);

            rotY[1][1] = 1.0;
            rotY[0][0] = Math.cos(params[11 + cameraA * paramsPerImage][0]);
            rotY[2][2] = Math.cos(params[11 + cameraA * paramsPerImage][0]);
            rotY[0][2] = -Math.sin(params[11 + cameraA * paramsPerImage][0]);
            rotY[2][0] = Math.sin(params[11 + cameraA * paramsPerImage][0]);

            rotZ[2][2] = 1.0;
            rotZ[0][0] = Math.cos(params[12 + cameraA * paramsPerImage][0]);
            rotZ[1][1] = Math.cos(params[12 + cameraA * paramsPerImage][0]);
            rotZ[0][1] = Math.sin(params[12 + cameraA * paramsPerImage][0]);
            rotZ[1][0] = -Math.sin(params[12 + cameraA * paramsPerImage][0]);

            // A camera's rotation is rotZ * rotX * rotY; it is inverted to give the target side.
            compositeB = MatrixOps.multiply(rotZ, MatrixOps.multiply(rotX, rotY, null,
                    false, false, true), null,
                    false, false, true);
            fullTransformA = MatrixOps.invert(compositeB);
            compositeB = null;

            // The fixed camera has no rotation slots; its rotation is the identity.
            if (cameraB == fixedCamera) {
                compositeA = fullTransformA;
            } else {
            rotX[0][0] = 1.0;
            rotX[1][1] = Math.cos(params[10 + cameraB * paramsPerImage][0]);
            rotX[2][2] = Math.cos(params[10 + cameraB * paramsPerImage][0]);
            rotX[1][2] = Math.sin(params[10 + cameraB * paramsPerImage][0]);
            rotX[2][1] = -Math.sin(params[10 + cameraB * paramsPerImage][0]);

            rotY[1][1] = 1.0;
            rotY[0][0] = Math.cos(params[11 + cameraB * paramsPerImage][0]);
            rotY[2][2] = Math.cos(params[11 + cameraB * paramsPerImage][0]);
            rotY[0][2] = -Math.sin(params[11 + cameraB * paramsPerImage][0]);
            rotY[2][0] = Math.sin(params[11 + cameraB * paramsPerImage][0]);

            rotZ[2][2] = 1.0;
            rotZ[0][0] = Math.cos(params[12 + cameraB * paramsPerImage][0]);
            rotZ[1][1] = Math.cos(params[12 + cameraB * paramsPerImage][0]);
            rotZ[0][1] = Math.sin(params[12 + cameraB * paramsPerImage][0]);
            rotZ[1][0] = -Math.sin(params[12 + cameraB * paramsPerImage][0]);

            compositeB = MatrixOps.multiply(rotZ, MatrixOps.multiply(rotX, rotY, null,
                    false, false, true), null,
                    false, false, true);
            compositeA = MatrixOps.multiply(fullTransformA, compositeB,
                    null, false, false, true);
            }
        } else {
            // The target camera is the fixed one, so R is just the source camera's rotation.
            intrinsicA[0][0] = params[0 + cameraA * paramsPerImage][0];
            intrinsicA[1][1] = params[1 + cameraA * paramsPerImage][0];
            intrinsicA[2][2] = unitScale;
            intrinsicA[0][2] = params[2 + cameraA * paramsPerImage][0];
            intrinsicA[1][2] = params[3 + cameraA * paramsPerImage][0];

            intrinsicB[0][0] = params[0 + cameraB * paramsPerImage][0];
            intrinsicB[1][1] = params[1 + cameraB * paramsPerImage][0];
            intrinsicB[2][2] = unitScale;
            intrinsicB[0][2] = params[2 + cameraB * paramsPerImage][0];
            intrinsicB[1][2] = params[3 + cameraB * paramsPerImage][0];

            rotX[0][0] = 1.0;
            rotX[1][1] = Math.cos(params[10 + cameraB * paramsPerImage][0]);
            rotX[2][2] = Math.cos(params[10 + cameraB * paramsPerImage][0]);
            rotX[1][2] = Math.sin(params[10 + cameraB * paramsPerImage][0]);
            rotX[2][1] = -Math.sin(params[10 + cameraB * paramsPerImage][0]);

            rotY[1][1] = 1.0;
            rotY[0][0] = Math.cos(params[11 + cameraB * paramsPerImage][0]);
            rotY[2][2] = Math.cos(params[11 + cameraB * paramsPerImage][0]);
            rotY[0][2] = -Math.sin(params[11 + cameraB * paramsPerImage][0]);
            rotY[2][0] = Math.sin(params[11 + cameraB * paramsPerImage][0]);

            rotZ[2][2] = 1.0;
            rotZ[0][0] = Math.cos(params[12 + cameraB * paramsPerImage][0]);
            rotZ[1][1] = Math.cos(params[12 + cameraB * paramsPerImage][0]);
            rotZ[0][1] = Math.sin(params[12 + cameraB * paramsPerImage][0]);
            rotZ[1][0] = -Math.sin(params[12 + cameraB * paramsPerImage][0]);
            compositeA = MatrixOps.multiply(rotZ, MatrixOps.multiply(rotX, rotY, null,
                    false, false, true), null,
                    false, false, true);
        }

        // K_B is inverted with EJML and turned back into an array for MatrixOps.
        intrinsicBSimple = new SimpleMatrix(intrinsicB);
        intrinsicBInverse = (SimpleMatrix) intrinsicBSimple.invert();
        intrinsicBSimple = null;
        intrinsicBInverseArr = MatrixOps.toArray(intrinsicBInverse);
        intrinsicBInverse = null;

        // The homography takes source pixels through K_B^-1 to rays, through R to the target frame
        // and through K_A to target pixels.
        homography = MatrixOps.multiply(intrinsicA, MatrixOps.multiply(compositeA, intrinsicBInverseArr, null,
                false, false, true), null,
                false, false, true);

        compositeA = null;
        intrinsicBInverseArr = null;

        // The source offset from cameraB's distortion centre, normalised by scaleB into a
        // unit-free radius.
        dxA = pointsA[n][k][0] - params[4 + cameraB * paramsPerImage][0];
        dyA = pointsA[n][k][1] - params[5 + cameraB * paramsPerImage][0];

        radiusB = Math.sqrt(dxA * dxA + dyA * dyA) / scaleB[n];
        radial2B = params[6 + cameraB * paramsPerImage][0] * radiusB * radiusB;
        radial4B = params[7 + cameraB * paramsPerImage][0] * radiusB * radiusB * radiusB * radiusB;
        radial6B = params[8 + cameraB * paramsPerImage][0] * radiusB * radiusB * radiusB * radiusB * radiusB * radiusB;
        radial8B = params[9 + cameraB * paramsPerImage][0] * radiusB * radiusB * radiusB * radiusB * radiusB * radiusB * radiusB * radiusB;

        // Example: with default coefficients ±1e-5 and radius 2, the factor is 1 + 1e-5 * (4 - 16
        // + 64 - 256) = 0.99796. At radius 1 it is always 1.
        totalFactorB = distortionFactorA + radial2B + radial4B + radial6B + radial8B;
        distortedPoint[0] = totalFactorB * dxA + params[4 + cameraB * paramsPerImage][0];
        distortedPoint[1] = totalFactorB * dyA + params[5 + cameraB * paramsPerImage][0];

        // The target factor uses the observed target point's radius, so no iterative inversion is
        // needed.
        dxB = pointsB[n][k][0] - params[4 + cameraA * paramsPerImage][0];
        dyB = pointsB[n][k][1] - params[5 + cameraA * paramsPerImage][0];

        radiusA = Math.sqrt(dxB * dxB + dyB * dyB) / scaleA[n];
        radial2A = params[6 + cameraA * paramsPerImage][0] * radiusA * radiusA;
        radial4A = params[7 + cameraA * paramsPerImage][0] * radiusA * radiusA * radiusA * radiusA;
        radial6A = params[8 + cameraA * paramsPerImage][0] * radiusA * radiusA * radiusA * radiusA * radiusA * radiusA;
        radial8A = params[9 + cameraA * paramsPerImage][0] * radiusA * radiusA * radiusA * radiusA * radiusA * radiusA * radiusA * radiusA;

        totalFactorA = distortionFactorB + radial2A + radial4A + radial6A + radial8A;
        HomographyEstimator.applyToPoint(homography, distortedPoint, mappedPoint);
        // Dividing the offset from cameraA's centre by the target factor gives the predicted
        // observed position.
        projectedPoint[0] = (mappedPoint[0] - params[4 + cameraA * paramsPerImage][0]) / totalFactorA + params[4 + cameraA * paramsPerImage][0];
        projectedPoint[1] = (mappedPoint[1] - params[5 + cameraA * paramsPerImage][0]) / totalFactorA + params[5 + cameraA * paramsPerImage][0];
    }

    /**
     * Sets cameraA and cameraB for each pair before projecting, and leaves them set to the last
     * pair. The result is in the same units as the points passed in.
     */
    private double rmsError(double[][][] pointsA, double[][][] pointsB, double[][] params, Object[][] pairs,
                            int[] indexMap) {
        double sumError = 0;
        int index = 0;
        for (int n = 0; n < pointsA.length; n++) {
            cameraA = indexMap[(Integer) pairs[n][1]] - 1;
            cameraB = indexMap[(Integer) pairs[n][0]] - 1;
            for (int k = 0; k < pointsA[n].length; k++) {
                projectPoint(n, k, pointsA, pointsB, params);
                double rx = pointsB[n][k][0] - projectedPoint[0];
                double ry = pointsB[n][k][1] - projectedPoint[1];
                sumError += rx * rx + ry * ry;
            }
            index += pointsA[n].length;
        }
        // index counts points, not coordinates. For example, squared errors 0.5 and 1.5 give
        // sqrt(2 / 2) = 1. With no points the result is NaN.
        return Math.sqrt(sumError / index);
    }

    /**
     * Half the sum of squared residuals, without the point count, so the trust-region ratio
     * compares losses on the same scale as the quadratic model.
     */
    private double halfSquaredError(double[][][] pointsA, double[][][] pointsB, double[][] params, Object[][] pairs,
                                    int[] indexMap) {
        double sumError = 0;
        for (int n = 0; n < pointsA.length; n++) {
            cameraA = indexMap[(Integer) pairs[n][1]] - 1;
            cameraB = indexMap[(Integer) pairs[n][0]] - 1;
            for (int k = 0; k < pointsA[n].length; k++) {
                projectPoint(n, k, pointsA, pointsB, params);
                double rx = pointsB[n][k][0] - projectedPoint[0];
                double ry = pointsB[n][k][1] - projectedPoint[1];
                sumError += rx * rx + ry * ry;
            }
        }
        return 0.5 * sumError;
    }

    /**
     * SwingWorker calls this after the background work ends; it drops the working arrays, while
     * the returned result array stays reachable through the worker.
     */
    @Override
    public void done() {
        pointPairs = null;
        intrinsicMatrices = null;
        rotationMatrices = null;
        distortionParams = null;
        jacobian = null;
        residualVector = null;
        jacobianT = null;
        stepSolve = null;
        stepSolveT = null;
        gradient = null;
        hessian = null;
        normalizer = null;
        gaussNewtonStep = null;
        hessianInverse = null;
        candidateStep = null;
        negGradient = null;
        stepDelta = null;
        stepT = null;
        gradientDot = null;
        curvatureTerm = null;
        trialParams = null;
        scaleA = null;
        scaleB = null;
        intrinsicA = null;
        intrinsicB = null;
        intrinsicBSimple = null;
        intrinsicBInverse = null;
        intrinsicBInverseArr = null;
        mappedPoint = null;
        distortedPoint = null;
        rotX = null;
        rotY = null;
        rotZ = null;
        compositeA = null;
        compositeB = null;
        fullTransformA = null;
        homography = null;
    }

    /**
     * Returns null when cancelled, because computeRegistration checks isCancelled throughout.
     */
    @Override
    protected Object doInBackground() {
        return computeRegistration();
    }
}
