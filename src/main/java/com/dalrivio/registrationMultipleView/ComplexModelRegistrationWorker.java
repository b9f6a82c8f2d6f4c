package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * SwingWorker for the complex model projective mosaic distortion modelling registration.
 *
 * The parameter layout per image is: cx, cy, k1, k2, k3, k4, h00..h21 (14 params, h22 kept fixed).
 */
public class ComplexModelRegistrationWorker extends SwingWorker {

    // Console message prefix
    private static final String consoleStartString = "4) REGISTER: projective mosaic DDC: complex model: ";

    // Progress monitor message
    private String message;

    // Alignment data: [k][0], [k][1] = frame indices, [k][2]/[k][3] = dimensions of frame [k][0],
    // [k][4]/[k][5] = dimensions of frame [k][1], [k][6], [k][7] = matching point sets
    private Object[][] alignmentPoints;

    // Input parameters
    private int referenceIndex;  // index of reference frame in DDC
    private double[][][] initialHomographies; // initial 3x3 homographies per frame

    // Other
    private double stepSize = 0.001; // initial stepsize of gradient descent
    private final double unitValue = 1d; // scalar value
    private int fixedImageIndex;
    private double[] homographyScalars; // constant h22 parameter of homographies
    private int paramCount; // total number of parameters
    private int paramsPerImage; // number of parameters per camera
    /**
     * projectPoint reads these two fields as inputs, so every caller sets them for alignment k
     * first. Because of this shared state, one instance runs one computation at a time.
     */
    private int imageIndexA, imageIndexB; // model indices of the two images of the current alignment

    // Variables for parameter optimization
    private double[][] residuals; // two residual coordinate differences per alignment point
    private double[][] jacobian; // numerical derivatives of the projected points to all parameters
    private double[][] jacobianTranspose;  // transpose Jacobian
    private double[][] step; // Jacobian transpose * residuals
    private double[][] stepTranspose; // transpose of step
    private double[][] stepNorm; // squared norm of step
    private double[][] hessian; // approximate Hessian matrix
    private double[][] gradient; // step^T * hessian * step
    private double[][] update; // Update of parameters
    private double[][] cholesky; // inverse of the Hessian, null when singular
    private double[][] trialUpdate;
    private double[][] gradientDirection;
    private double[][] stepDifference;
    private double[][] updateTranspose;
    private double[][] predictedDecrease;
    private double[][] quadraticForm;
    private double[][] trialParams;

    private double xPlusDelta, yPlusDelta, xMinusDelta, yMinusDelta;

    // Variable for calculation of radial correction
    private double[] projectedPoint = new double[2]; // projected point
    private double[][] compositeHomography = new double[3][3];
    private double[][] homographyE = new double[3][3];
    private double[][] homographyF = new double[3][3];
    private double[][] inverseHomographyE = new double[3][3];
    private double rotatedX, rotatedY, denominator;

    private double[] scales; // scales per image
    private double deltaXF, deltaYF, scaleF, scaleE, deltaXE, deltaYE;
    private double radialF2, radialF4, radialE2, radialE4, radialFactorF, radialFactorE,
            radialF6, radialE6, radialF8, radialE8, radialF, radialE;

    /**
     * Arguments are stored, not copied; null entries of initialHomographies are replaced in place
     * during the run.
     */
    public ComplexModelRegistrationWorker(Object[][] alignmentPoints, int referenceIndex, double[][][] initialHomographies) {
        this.alignmentPoints = alignmentPoints;
        this.referenceIndex = referenceIndex;
        this.initialHomographies = initialHomographies;
    }

    // Compute nonlinear least squares registration of radially distorted images.
    // Each point is radially corrected in its own image (r = 1 - k1 - k2 - k3 - k4 + k1 rD^2 + k2 rD^4 + k3 rD^6 + k4 rD^8),
    // mapped with H_E^-1 * H_F and radially corrected back in the other image.
    protected Object[] computeRegistration() {

        /*****************************************************************************************************
         ***************************************** Initialisation ********************************************
         *****************************************************************************************************/
        message = "4) REGISTER: projective mosaic DDC: complex model: starting calculation... ";
        // Works in coordinates scaled by s = 1 / mean point distance. Returns null on cancellation
        // and a three-entry result when there are too few points.
        ConsolePanel.writeLine(message);
        if(RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,  message, null, 0, 0);
        }

        // frameIndexMapping holds 0 for frames outside the model and otherwise the model index
        // plus one; every use below subtracts 1.
        Object[] indexMapping = FrameRegistrar.computeFrameIndexMapping(alignmentPoints, referenceIndex);
        int[] frameIndexMapping = (int[]) indexMapping[0]; // indices of frames in DDC
        int mappedFrames = (int) indexMapping[1]; // number of mapped frames in DDC
        int lastFrameIndex = (int) indexMapping[2]; // highest frame index in DDC
        fixedImageIndex = (int) indexMapping[3]; // index in this model of frame of reference

        int pointCount = 0;
        for(int i=0; i<alignmentPoints.length; i++) {
            pointCount += ((double[][]) alignmentPoints[i][6]).length;
            // Every alignment needs at least 14 point pairs, or the run ends here. The returned
            // pointCount then only covers alignments up to and including this one.
            if (((double[][]) alignmentPoints[i][6]).length < 14) {
                Object[] result = new Object[3];
                // Every DDC frame gets a reference to the same identityCoeffsShort array.
                double[][] shortCoeffs = new double[lastFrameIndex + 1][];
                for (int j = 0; j <= lastFrameIndex; j++) {
                    shortCoeffs[j] = RadialDistortionMath.identityCoeffsShort;
                }
                result[0] = shortCoeffs;
                // 99999 in the RMS slot marks a failed fit. These early results have three entries
                // and no homographies, unlike the four-entry result at the end.
                result[1] = 99999d;
                result[2] = pointCount;
                message = consoleStartString + "number of alignment points is too low for this model !";
                ConsolePanel.writeLine(message);
                if (RegistrationPanel.progressMonitor != null) {
                    RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                }
                return result;
            }
        }

        paramsPerImage = 14; // cx, cy, k1, k2, k3, k4 and h00..h21. Note: h22 is kept fixed.
        // The last model image has no homography slots. Example: 3 mapped frames give 2*14 + 6 =
        // 34 parameters.
        paramCount = (mappedFrames -1) * paramsPerImage + 6; // the last image only has cx, cy, k1..k4

        // The run needs more than twice paramCount point pairs. With 34 parameters, that is at
        // least 69 points.
        if(pointCount <= 2 * paramCount) {
            Object[] result = new Object[3];
            double[][] shortCoeffs = new double[lastFrameIndex + 1][];
            for (int j = 0; j <= lastFrameIndex; j++) {
                shortCoeffs[j] = RadialDistortionMath.identityCoeffsShort;
            }
            result[0] = shortCoeffs;
            result[1] = 99999d;
            result[2] = pointCount;
            message = consoleStartString + "number of alignment points is too low for this model !";
            ConsolePanel.writeLine(message);
            if (RegistrationPanel.progressMonitor != null) {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }
            return result;
        }

        // Initialise all parameters as 0
        double[][] params = new double[paramCount][1];

        // Standardisation scale for numerical stability: inverse of the mean distance of the alignment points
        double standardisationScale = unitValue / DistortionMath.meanDistanceObjects(alignmentPoints);

        // Standardisation matrix first image
        double[][] standardisation = new double[3][3];
        // Scaling only, with no translation. Points are multiplied by s = 1 / mean distance, so
        // cx, cy and scales scale by s, while the radial coefficients, which act on the ratio rD,
        // are unaffected.
        standardisation[0][0] = standardisationScale;
        standardisation[1][1] = standardisationScale;
        standardisation[2][2] = unitValue;
        standardisation[0][2] = 0;
        standardisation[1][2] = 0;
        SimpleMatrix standardisationMatrix = new SimpleMatrix(standardisation);

        // Normalize points and store
        double[][][] pointsECopy = new double[alignmentPoints.length][][];
        double[][][] pointsENorm = new double[alignmentPoints.length][][];
        for(int i=0; i<alignmentPoints.length; i++) {
            double[][] pointsE = ((double[][]) alignmentPoints[i][6]);
            pointsECopy[i] = new double[pointsE.length][3];
            for (int j = 0; j < pointsE.length; j++) {
                pointsECopy[i][j][0] = pointsE[j][0]; // X
                pointsECopy[i][j][1] = pointsE[j][1]; // Y
                pointsECopy[i][j][2] = unitValue; // W hom. coord
            }
            pointsE = null;
            pointsENorm[i] = MatrixUtils2.multiplyRowsByMatrix(standardisation, pointsECopy[i]);
        }
        pointsECopy = null;

        // Standardisation matrix second image
        double[][] standardisationF = new double[3][3];
        standardisationF[0][0] = standardisationScale;
        standardisationF[1][1] = standardisationScale;
        standardisationF[2][2] = unitValue;
        standardisationF[0][2] = 0;
        standardisationF[1][2] = 0;
        SimpleMatrix standardisationMatrixF = new SimpleMatrix(standardisationF);
        SimpleMatrix standardisationMatrixInverse;
        try {
            standardisationMatrixInverse = standardisationMatrixF.invert(); // Always succeeds, since it is a scaling matrix
        } catch (SingularMatrixException e) {
            return null;
        }

        // And normalize points and store
        double[][][] pointsFCopy = new double[alignmentPoints.length][][];
        double[][][] pointsFNorm = new double[alignmentPoints.length][][];
        for(int i=0; i<alignmentPoints.length; i++) {
            double[][] pointsF = ((double[][]) alignmentPoints[i][7]);
            pointsFCopy[i] = new double[pointsF.length][3];
            for (int j = 0; j < pointsF.length; j++) {
                pointsFCopy[i][j][0] = pointsF[j][0]; // X
                pointsFCopy[i][j][1] = pointsF[j][1]; // Y
                pointsFCopy[i][j][2] = unitValue; // W hom. coord
            }
            pointsF = null;
            pointsFNorm[i] = MatrixUtils2.multiplyRowsByMatrix(standardisationF, pointsFCopy[i]);
        }
        pointsFCopy = null;

        homographyScalars = new double[mappedFrames - 1];
        scales = new double[mappedFrames];

        // Initialise parameters
        for(int k=0; k<alignmentPoints.length; k++) {
            // Frame [k][1] is image A, whose points in column 7 are the targets. Frame [k][0] is
            // image B, whose points in column 6 are projected. This order must match projectPoint
            // and every residual loop.
            imageIndexA = frameIndexMapping[(int) alignmentPoints[k][1]] - 1;
            imageIndexB = frameIndexMapping[(int) alignmentPoints[k][0]] - 1;
            // Distortion centers start at the image midpoints, scale at the half diagonal (standardised)
            double[] halfSizeE = DistortionMath.halfSize(((Integer) alignmentPoints[k][4]).intValue(), ((Integer) alignmentPoints[k][5]).intValue());
            // Centres and scales are rewritten for each alignment a frame appears in.
            params[0+imageIndexA*paramsPerImage][0] = standardisationScale*halfSizeE[0]; // Cx_E starts with image midpoint X
            params[1+imageIndexA*paramsPerImage][0] = standardisationScale*halfSizeE[1]; // Cy_E starts with image midpoint Y
            // The scale is the half diagonal in standardised units, so rD = 1 at that distance
            // from the centre. It is not a fitted parameter and only changes at denormalisation.
            scales[imageIndexA] = standardisationScale*DistortionMath.halfDiagonal(((Integer) alignmentPoints[k][4]).intValue(), ((Integer) alignmentPoints[k][5]).intValue());
            double[] halfSizeF = DistortionMath.halfSize(((Integer) alignmentPoints[k][2]).intValue(), ((Integer) alignmentPoints[k][3]).intValue());
            params[0+imageIndexB*paramsPerImage][0] = standardisationScale*halfSizeF[0]; // Cx_F starts with image midpoint X
            params[1+imageIndexB*paramsPerImage][0] = standardisationScale*halfSizeF[1]; // Cy_F starts with image midpoint Y
            scales[imageIndexB] = standardisationScale*DistortionMath.halfDiagonal(((Integer) alignmentPoints[k][2]).intValue(), ((Integer) alignmentPoints[k][3]).intValue());
        }
        for(int index=0; index<frameIndexMapping.length; index++) {
            int mappedIndex = frameIndexMapping[index] - 1;
            if (mappedIndex >= 0) {
                // homographyScalars has one slot fewer than there are mapped frames, so every
                // non-reference frame must have a mapped index below mappedFrames - 1.
                if (index != referenceIndex) {
                    // A missing initial homography is replaced by the identity in the caller's own
                    // array.
                    if(initialHomographies[index] == null) {
                        message = consoleStartString + "WARNING initial homography is null...";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }
                        // Fall back to the identity homography
                        double[][] identityHomography = new double[3][3];
                        identityHomography[0][0] = unitValue;
                        identityHomography[1][1] = unitValue;
                        identityHomography[2][2] = unitValue;
                        initialHomographies[index] = identityHomography;
                    }
                    // Express the initial homography in standardised coordinates
                    SimpleMatrix tempMatrix = standardisationMatrix.mult(new SimpleMatrix(initialHomographies[index]));
                    // The conjugation S * H * S^-1 expresses H in standardised coordinates. With S
                    // = diag(s, s, 1), h02 and h12 are multiplied by s, h20 and h21 are divided by
                    // s, and h22 is left as is.
                    SimpleMatrix homography3_F = tempMatrix.mult(standardisationMatrixInverse);
                    tempMatrix = null;
                    double[][] H = MatrixUtils2.toDoubleArray2D(homography3_F);
                    homography3_F = null;
                    // Set all H3_F values as input params
                    params[6 + mappedIndex * paramsPerImage][0] = H[0][0];
                    params[7 + mappedIndex * paramsPerImage][0] = H[0][1];
                    params[8 + mappedIndex * paramsPerImage][0] = H[0][2];
                    params[9 + mappedIndex * paramsPerImage][0] = H[1][0];
                    params[10 + mappedIndex * paramsPerImage][0] = H[1][1];
                    params[11 + mappedIndex * paramsPerImage][0] = H[1][2];
                    params[12 + mappedIndex * paramsPerImage][0] = H[2][0];
                    params[13 + mappedIndex * paramsPerImage][0] = H[2][1];
                    // Because the conjugation leaves h22 unchanged, it keeps the same fixed value
                    // in both coordinate systems. Fixing it removes the free overall scale of a
                    // homography.
                    homographyScalars[mappedIndex] = H[2][2]; // Note: constant (h22)
                }
                // small initial distortion parameters
                params[2 + mappedIndex * paramsPerImage][0] = 0.00001d; // k1 is >0
                // Small non-zero starting values that sum to 0, so the constant term 1 - k1 - k2 -
                // k3 - k4 starts at 1 and the correction is close to identity. Their relative
                // finite-difference step is 1e-10.
                params[3 + mappedIndex * paramsPerImage][0] = -0.00001d; // k2 is <0
                params[4 + mappedIndex * paramsPerImage][0] = 0.00001d; // k3 is >0
                params[5 + mappedIndex * paramsPerImage][0] = -0.00001d; // k4 is <0
            }
        }

        double oldRms;
        // This RMS is in standardised units; dividing by standardisationScale in the messages
        // converts it back to pixels.
        double rms = computeRms(pointsENorm, pointsFNorm, params, alignmentPoints, frameIndexMapping); // Normalized
        message = consoleStartString + "initial RMS " + AstroPixelProcessor.decimalFormat.format(rms/standardisationScale);
        ConsolePanel.writeLine(message);
        if(RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,  message, null, 0, 0);
        }
        oldRms = rms; // initialise

        if(isCancelled()) {
            return null;
        }

        /*****************************************************************************************************
         ************************************** Calculate parameters... **************************************
         *****************************************************************************************************/
        optimization:
        for(int iter = 0; iter < 10000; iter++) {
            // Trial step size is halved when a step is rejected and doubled when the gain is > 0.75
            // Stopcriterium: stepSize < 1e-5 or too little relative improvement of the RMS

            if(isCancelled()) {
                return null;
            }

            // oldRms stays fixed while the while loop retries with smaller radii.
            oldRms = rms; // Save RMS of last iteration

            /************************************** Set residuals **************************************/
            int count = 0;
            // Row 2i holds the x residual and row 2i+1 the y residual of the i-th point counted
            // over all alignments; the Jacobian uses the same rows. Column 7 needs at least as
            // many points as column 6 in each alignment.
            residuals = new double[pointCount * 2][1];

            for (int k = 0; k < pointsENorm.length; k++) {
                imageIndexA = frameIndexMapping[(int) alignmentPoints[k][1]] - 1;
                imageIndexB = frameIndexMapping[(int) alignmentPoints[k][0]] - 1;

                for (int j = 0; j < pointsENorm[k].length; j++) {
                    // Project point
                    projectPoint(k, j, pointsENorm, pointsFNorm, params);

                    // residual = target point - projected point
                    residuals[(count + j) * 2][0] = pointsFNorm[k][j][0] - projectedPoint[0];
                    residuals[(count + j) * 2 + 1][0] = pointsFNorm[k][j][1] - projectedPoint[1];
                }
                count += pointsENorm[k].length;
            }

            if(isCancelled()) {
                return null;
            }

            // Set Jacobian by central differences of the projected points
            jacobian = new double[pointCount * 2][paramCount];
            count = 0;

            for (int k = 0; k < pointsENorm.length; k++) {
                if(isCancelled()) {
                    return null;
                }

                imageIndexA = frameIndexMapping[(int) alignmentPoints[k][1]] - 1;
                imageIndexB = frameIndexMapping[(int) alignmentPoints[k][0]] - 1;

                for (int j = 0; j < pointsENorm[k].length; j++) {
                    int row = (count + j) * 2;

                    // Calculate partial derivatives for the parameters of both images
                    for (int i = 0; i < paramsPerImage; i++) {
                        fillJacobianEntry(row, i + imageIndexA * paramsPerImage, k, j, pointsENorm, pointsFNorm, params);
                        // Both images of the alignment get columns; parameters of other images
                        // keep a zero derivative for this point.
                        fillJacobianEntry(row, i + imageIndexB * paramsPerImage, k, j, pointsENorm, pointsFNorm, params);
                    }
                }
                count += pointsENorm[k].length; // increase group index
            } /* of for jacobian */

            if(isCancelled()) {
                return null;
            }

            /**************** Trust region step (dogleg between steepest descent and Gauss-Newton) ****************/
            jacobianTranspose = MatrixUtils2.transpose(jacobian);
            // step = J^T * r. Residuals are target minus projected, and J is the derivative of the
            // projected point, so step is minus the gradient of the cost 0.5*|r|^2. Every update
            // below is therefore subtracted from params.
            step = MatrixOperations.multiplyChecked(jacobianTranspose, residuals, null, false, false, true);
            stepTranspose = MatrixUtils2.transpose(step);

            stepNorm = MatrixOperations.multiplyChecked(stepTranspose, step, null, false, false, true);
            hessian = MatrixOperations.multiplyChecked(jacobian, null, jacobianTranspose, true, false, true);
            gradient = MatrixOperations.multiplyChecked(stepTranspose, MatrixOperations.multiplyChecked(hessian, step, null, false, false, true), null, false, false, true);

            // Calculate steepest descent change of parameters
            update = new double[params.length][1];
            for (int i = 0; i < params.length; i++) {
                // The steepest descent length is |g|^2 / (g^T H g) along g = step. When the
                // curvature g^T H g is exactly 0, this division gives infinity or NaN, so the
                // update is overwritten with 0.
                update[i][0] = -1 * (stepNorm[0][0] / gradient[0][0]) * step[i][0];
                if (gradient[0][0] == 0) {
                    update[i][0] = 0;
                }
            }

            // Norm of the change of parameters
            double n2DUpdate = DistortionMath.norm2D(update);

            // Inverse of the Hessian for the Gauss-Newton step
            boolean choleskyOk = true;

            // When invert gives null, only the steepest descent branch is used. The inverse and
            // the Hessian stay fixed inside the while loop, which only varies stepSize.
            cholesky = MatrixUtils2.invert(hessian);
            if(cholesky == null) {
                choleskyOk = false;
            }
            trialUpdate = new double[params.length][1]; // trial parameter change vector
            double midGain = 0;

            /********************** Step acceptance... **********************/
            while (midGain < 0.250) {
                if (choleskyOk) {
                    // Gauss-Newton step
                    gradientDirection = MatrixOperations.multiplyChecked(cholesky, step, null, false, false, true);
                    for(int i=0; i<params.length; i++) {
                        // Negated so that params - gradientDirection equals params + H^-1 * J^T *
                        // r, the Gauss-Newton point, in the same subtract convention as update.
                        gradientDirection[i][0] = -1 * gradientDirection[i][0]; // Note: h = -h
                    }
                    if(isCancelled()) {
                        return null;
                    }
                    // The steepest descent step already reaches the trust radius, so it is scaled
                    // to length stepSize. Example: a norm of 0.004 with stepSize 0.001 gives
                    // reduceFactor 0.25.
                    if (n2DUpdate >= stepSize) {
                        double reduceFactor = stepSize / n2DUpdate;
                        for (int i = 0; i < params.length; i++) {
                            trialUpdate[i][0] = reduceFactor * update[i][0];
                        }
                    } else {
                        // Move along the segment from the steepest descent step towards the Gauss-Newton step
                        stepDifference = new double[params.length][1];
                        for (int i = 0; i < params.length; i++) {
                            stepDifference[i][0] = gradientDirection[i][0] - update[i][0];
                        }
                        // Moves a distance (stepSize - n2DUpdate) along the difference from the
                        // steepest descent point, so by the triangle inequality the trial norm
                        // stays at most stepSize. The cap at 2 stops at the Gauss-Newton point
                        // itself. Example: n2DUpdate 0.0005, stepSize 0.001 and a difference norm
                        // of 0.002 give lambdaD 1.25, a quarter of the way to the Gauss-Newton
                        // point.
                        double lambdaD = 1d + (stepSize - n2DUpdate) / DistortionMath.norm2D(stepDifference);
                        if (lambdaD > 2d) {
                            lambdaD = 2d;
                        }
                        for (int i = 0; i < params.length; i++) {
                            trialUpdate[i][0] = update[i][0] + (lambdaD - 1d) * stepDifference[i][0];
                        }
                    }
                } else {
                    // Hessian not invertible: steepest descent step only
                    if(isCancelled()) {
                        return null;
                    }
                    if (n2DUpdate >= stepSize) {
                        double reduceFactor = stepSize / n2DUpdate;
                        for (int i = 0; i < params.length; i++) {
                            trialUpdate[i][0] = reduceFactor * update[i][0];
                        }
                    } else {
                        // Inside the radius, the full steepest descent step is taken.
                        double reduceFactor = 1d;
                        for (int i = 0; i < params.length; i++) {
                            trialUpdate[i][0] = reduceFactor * update[i][0];
                        }
                    }
                }

                updateTranspose = MatrixUtils2.transpose(trialUpdate);

                predictedDecrease = MatrixOperations.multiplyChecked(updateTranspose, step, null, false, false, true);
                // Quadratic model with b = step and h = trialUpdate. Subtracting h changes the
                // residuals by J*h, so the cost becomes 0.5|r|^2 + b.h + 0.5 h^T H h. The
                // predicted reduction computed next is therefore -b.h - 0.5 h^T H h.
                quadraticForm = MatrixOperations.multiplyChecked(updateTranspose, MatrixOperations.multiplyChecked(hessian, trialUpdate, null, false, false, true), null, false, false, true);

                // predicted gain = -b.h - 1/2 * h.t * H * h
                double predictedGain = -1 * predictedDecrease[0][0] - 0.5 * quadraticForm[0][0];

                // New trial parameters
                trialParams = new double[params.length][params[0].length];
                for (int i = 0; i < trialUpdate.length; i++)  {
                    trialParams[i][0] = params[i][0] - trialUpdate[i][0];
                }

                if(isCancelled()) {
                    return null;
                }

                // Gain = actual cost reduction / predicted gain
                double chi2Trial = computeCost(pointsENorm, pointsFNorm, trialParams, alignmentPoints, frameIndexMapping);
                double chi2 = computeCost(pointsENorm, pointsFNorm, params, alignmentPoints, frameIndexMapping);
                // Ratio of the actual to the predicted cost reduction. computeCost uses the same
                // 0.5 factor as the model, so the two are comparable. A ratio below 0.25 keeps the
                // while loop going with a halved radius; above 0.75 the radius is doubled on
                // acceptance.
                midGain = (chi2 - chi2Trial) / predictedGain;

                double rmsTrial = computeRms(pointsENorm, pointsFNorm, trialParams, alignmentPoints, frameIndexMapping);

                // Acceptance also needs a strictly lower RMS that is a number. When midGain is at
                // least 0.25 but the RMS does not drop, the else branch halves stepSize and the
                // while loop still ends, so the outer loop rebuilds the Jacobian with params
                // unchanged. A NaN midGain also ends the while loop, since comparisons with NaN
                // are false.
                if(!(midGain < 0.25) && !(rmsTrial >= rms) && (!Double.isNaN(rmsTrial))) {
                    // New parameters are a better match, so continue with new fit parameters
                    rms = rmsTrial;
                    if(midGain > 0.75) {
                        // stepSize is always 0.001 times a power of two and is only doubled from
                        // below 50, so its largest value is 65.536.
                        if(stepSize < 50) {
                            stepSize = stepSize * 2d;
                        }
                    }
                    message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(iter) + " RMS " + AstroPixelProcessor.decimalFormat.format(rms/standardisationScale);
                    // The first accepted iteration starts a console line that later iterations
                    // replace, so progress shows as one updating line.
                    if(iter == 0) {
                        ConsolePanel.writeLineAndMarkStart(message);
                        if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                        }
                    } else {
                        ConsolePanel.replaceLastLine(message);
                        if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                    }
                    params = trialParams;
                    // Compares with the RMS at the start of this outer iteration. Example: 2.0
                    // falling to 1.9999 is a relative change of 5e-5 and stops the run.
                    if(Math.abs((rms - oldRms)/rms) < 1E-4) {  // relative RMS improvement below 0.01 percent, stop registration
                        message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(iter) + " too little improvement, convergence criterium reached";
                        // At iteration 0 this is written as a new line, so the RMS line just
                        // written stays visible.
                        if(iter == 0) {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if(RegistrationPanel.progressMonitor != null) {
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                            }
                            break optimization;
                        }
                        ConsolePanel.replaceLastLine(message);
                        if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                        break optimization;
                    }
                } else {
                    // Parameters are not a better match, so continue in while loop to calculate new parameters
                    stepSize = 0.5 * stepSize; // Decrease stepsize

                    // From 0.001, seven halvings without a doubling reach 7.8e-6 and stop the run.
                    // stepSize is a field: it carries over between outer iterations and is not
                    // reset when computeRegistration runs again.
                    if(stepSize < 1E-5 ) {
                        // Stop optimization
                        message = consoleStartString + "iteration " + AstroPixelProcessor.integerFormat.format(iter) + " stepsize too small, convergence criterium reached";
                        if(iter == 0) {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if(RegistrationPanel.progressMonitor != null) {
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                            }
                            break optimization;
                        }
                        ConsolePanel.replaceLastLine(message);
                        if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                        break optimization;
                    }
                }
            } /* of while midGain < 0.25 */
        } /* of for (int iter = 0... */
        /********************************************** End of least squares **********************************************/

        double[][] denormalizedParams = new double[params.length][1];
        // Denormalize...
        for (int i = 0; i < mappedFrames; i++) {
            // cx and cy are divided by s to return to pixels. k1..k4 are copied unchanged because
            // rD is a ratio of two lengths that were both scaled by s.
            denormalizedParams[0 + i * paramsPerImage][0] = params[0 + i * paramsPerImage][0] / standardisationScale;
            denormalizedParams[1 + i * paramsPerImage][0] = params[1 + i * paramsPerImage][0] / standardisationScale;
            // Converted in place; scales is in pixel units only after this loop.
            scales[i] = scales[i] / standardisationScale; // Denormalize scales as well
            denormalizedParams[2 + i * paramsPerImage][0] = params[2 + i * paramsPerImage][0];
            denormalizedParams[3 + i * paramsPerImage][0] = params[3 + i * paramsPerImage][0];
            denormalizedParams[4 + i * paramsPerImage][0] = params[4 + i * paramsPerImage][0];
            denormalizedParams[5 + i * paramsPerImage][0] = params[5 + i * paramsPerImage][0];
            if (i != mappedFrames - 1) {
                double[][] H = new double[3][3];
                H[0][0] = params[6 + i * paramsPerImage][0];
                H[0][1] = params[7 + i * paramsPerImage][0];
                H[0][2] = params[8 + i * paramsPerImage][0];
                H[1][0] = params[9 + i * paramsPerImage][0];
                H[1][1] = params[10 + i * paramsPerImage][0];
                H[1][2] = params[11 + i * paramsPerImage][0];
                H[2][0] = params[12 + i * paramsPerImage][0];
                H[2][1] = params[13 + i * paramsPerImage][0];
                H[2][2] = homographyScalars[i];
                SimpleMatrix homography3_F = new SimpleMatrix(H);
                // S^-1 * H * S undoes the conjugation made during initialisation.
                SimpleMatrix tempMatrix = standardisationMatrixInverse.mult(homography3_F);
                SimpleMatrix homography = tempMatrix.mult(standardisationMatrix);
                homography3_F = null;
                tempMatrix = null;
                H = MatrixUtils2.toDoubleArray2D(homography);
                homography = null;
                denormalizedParams[6 + i * paramsPerImage][0] = H[0][0]; // h0
                denormalizedParams[7 + i * paramsPerImage][0] = H[0][1]; // h1
                denormalizedParams[8 + i * paramsPerImage][0] = H[0][2]; // h2
                denormalizedParams[9 + i * paramsPerImage][0] = H[1][0]; // h3
                denormalizedParams[10 + i * paramsPerImage][0] = H[1][1]; // h4
                denormalizedParams[11 + i * paramsPerImage][0] = H[1][2]; // h5
                denormalizedParams[12 + i * paramsPerImage][0] = H[2][0]; // h6
                denormalizedParams[13 + i * paramsPerImage][0] = H[2][1]; // h7
                homographyScalars[i] = H[2][2]; // h22
                H = null;
            }
        }

        // Calculate residuals
        double[][][] pointsNonNormalizedE = new double[alignmentPoints.length][][];
        double[][][] pointsNonNormalizedF = new double[alignmentPoints.length][][];
        for (int k=0; k<alignmentPoints.length; k++) {
            pointsNonNormalizedE[k] = (double[][]) alignmentPoints[k][6];
            pointsNonNormalizedF[k] = (double[][]) alignmentPoints[k][7];
        }
        pointsENorm = null;
        pointsFNorm = null;
        // The final RMS is in pixels, computed from the original points and the denormalised
        // parameters, and this is the value returned.
        rms = computeRms(pointsNonNormalizedE, pointsNonNormalizedF, denormalizedParams, alignmentPoints, frameIndexMapping);
        message = consoleStartString + "final RMS " + AstroPixelProcessor.decimalFormat.format(rms);
        ConsolePanel.writeLine(message);
        if(RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
        pointsNonNormalizedE = null;
        pointsNonNormalizedF = null;

        // Result layout: [0] radial coefficients per DDC frame, [1] final RMS, [2] number of point
        // pairs, [3] homography per DDC frame.
        Object ret_array[] = new Object[4];
        double[][] coeffs = new double[lastFrameIndex + 1][]; // save in DDC space
        double[][][] homographies = new double[lastFrameIndex + 1][][]; // save in DDC space
        for(int k0=0; k0<=lastFrameIndex; k0++) {
            // Frames outside the model get identity coefficients and an identity homography. In
            // both branches the DDC frame index is appended as the last entry.
            if(frameIndexMapping[k0] == 0) {
                // Not mapped: identity coefficients
                coeffs[k0] = new double[RadialDistortionMath.identityCoeffsShort.length+1];
                for(int i=0; i<RadialDistortionMath.identityCoeffsShort.length; i++) {
                    coeffs[k0][i] = RadialDistortionMath.identityCoeffsShort[i];
                }
                coeffs[k0][RadialDistortionMath.identityCoeffsShort.length] = k0; // frame index DDC
                homographies[k0] = MatrixUtils2.identity(3);
            } else {
                int mappedIndex = frameIndexMapping[k0] - 1;
                coeffs[k0] = new double[RadialDistortionMath.identityCoeffsShort.length+1];
                coeffs[k0][0] = denormalizedParams[0+mappedIndex*paramsPerImage][0]; // Cx
                coeffs[k0][1] = denormalizedParams[1+mappedIndex*paramsPerImage][0]; // Cy
                coeffs[k0][2] = scales[mappedIndex]; // scale
                // This constant term makes the correction factor exactly 1 at rD = 1, whatever
                // k1..k4 are. Example: k1 = 0.1, k2 = -0.05 and k3 = k4 = 0 give 0.95 + 0.1 - 0.05
                // = 1.
                coeffs[k0][3] = 1d - denormalizedParams[2+mappedIndex*paramsPerImage][0] - denormalizedParams[3+mappedIndex*paramsPerImage][0] - denormalizedParams[4+mappedIndex*paramsPerImage][0] - denormalizedParams[5+mappedIndex*paramsPerImage][0]; // Fixed = 1 - sum of others
                coeffs[k0][4] = 0d; // Fixed
                // k1..k4 sit in every second slot, and the slots between are written as 0.
                coeffs[k0][5] = denormalizedParams[2+mappedIndex*paramsPerImage][0]; // k1
                coeffs[k0][6] = 0d; // Fixed
                coeffs[k0][7] = denormalizedParams[3+mappedIndex*paramsPerImage][0]; // k2
                coeffs[k0][8] = 0d; // Fixed
                coeffs[k0][9] = denormalizedParams[4+mappedIndex*paramsPerImage][0]; // k3
                coeffs[k0][10] = 0d; // Fixed
                coeffs[k0][11] = denormalizedParams[5+mappedIndex*paramsPerImage][0]; // k4
                coeffs[k0][RadialDistortionMath.identityCoeffsShort.length] = k0; // frame index DDC
                // The fixed image has no homography parameters and is reported with the identity.
                if(mappedIndex != fixedImageIndex) {
                    homographies[k0] = new double[3][3];
                    homographies[k0][0][0] = denormalizedParams[6+mappedIndex*paramsPerImage][0]; // h0
                    homographies[k0][0][1] = denormalizedParams[7+mappedIndex*paramsPerImage][0]; // h1
                    homographies[k0][0][2] = denormalizedParams[8+mappedIndex*paramsPerImage][0]; // h2
                    homographies[k0][1][0] = denormalizedParams[9+mappedIndex*paramsPerImage][0]; // h3
                    homographies[k0][1][1] = denormalizedParams[10+mappedIndex*paramsPerImage][0]; // h4
                    homographies[k0][1][2] = denormalizedParams[11+mappedIndex*paramsPerImage][0]; // h5
                    homographies[k0][2][0] = denormalizedParams[12+mappedIndex*paramsPerImage][0]; // h6
                    homographies[k0][2][1] = denormalizedParams[13+mappedIndex*paramsPerImage][0]; // h7
                    homographies[k0][2][2] = homographyScalars[mappedIndex]; // h22
                } else {
                    homographies[k0] = new double[3][3];
                    homographies[k0][0][0] = unitValue; // h0
                    homographies[k0][0][1] = 0; // h1
                    homographies[k0][0][2] = 0; // h2
                    homographies[k0][1][0] = 0; // h3
                    homographies[k0][1][1] = unitValue; // h4
                    homographies[k0][1][2] = 0; // h5
                    homographies[k0][2][0] = 0; // h6
                    homographies[k0][2][1] = 0; // h7
                    homographies[k0][2][2] = unitValue; // h22
                }
            }

        }

        indexMapping = null;

        for(int i=0; i<coeffs.length; i++) {
            if(homographies[i] == null) {
                homographies[i] = MatrixUtils2.identity(3);
            }
        }
        ret_array[0] = coeffs;
        ret_array[1] = rms;
        ret_array[2] = pointCount;
        ret_array[3] = homographies;
        coeffs = null;
        return ret_array;
    } /* of computeRegistration function */


    // Calculate the RMS of the residuals for the given parameters
    // pointsENorm = points that are projected
    // pointsFNorm = target points
    // alignmentData = frame indices per alignment
    private double computeRms(double[][][] pointsENorm, double[][][] pointsFNorm, double[][] params, Object[][] alignmentData, int[] frameIndexMapping) {
        // Root of the mean squared Euclidean distance per point pair, dividing by points, not
        // coordinates. It also sets imageIndexA and imageIndexB as a side effect. Example: offsets
        // (3,4) and (0,0) give sqrt(25/2) = 3.54.
        double chi2 = 0;
        int total = 0;
        for(int k=0; k<pointsENorm.length; k++) {
            imageIndexA = frameIndexMapping[(int) alignmentData[k][1]] - 1;
            imageIndexB = frameIndexMapping[(int) alignmentData[k][0]] - 1;
            for(int j=0; j<pointsENorm[k].length; j++) {
                // Project point
                projectPoint(k, j, pointsENorm, pointsFNorm, params);

                double xDiff = pointsFNorm[k][j][0] - projectedPoint[0]; // difference between x coordinates
                double yDiff = pointsFNorm[k][j][1] - projectedPoint[1]; // difference between y coordinates
                chi2 += xDiff * xDiff + yDiff * yDiff;
            }
            total += pointsENorm[k].length;
        }
        chi2 = chi2 / total; // normalize on number of points
        chi2 = Math.sqrt(chi2); // RMS error per alignment point
        return chi2;
    }

    // Calculate half the sum of squared residuals
    private double computeCost(double[][][] pointsENorm, double[][][] pointsFNorm, double[][] params, Object[][] alignmentData, int[] frameIndexMapping) {
        // Half the sum of squared residuals, the same 0.5*|r|^2 as the quadratic model, so the
        // gain ratio compares like quantities. Unlike computeRms, it is not averaged.
        double chi2 = 0;
        for(int k=0; k<pointsENorm.length; k++) {
            imageIndexA = frameIndexMapping[(int) alignmentData[k][1]] - 1;
            imageIndexB = frameIndexMapping[(int) alignmentData[k][0]] - 1;
            for(int j=0; j<pointsENorm[k].length; j++) {
                projectPoint(k, j, pointsENorm, pointsFNorm, params);

                double xDiff = pointsFNorm[k][j][0] - projectedPoint[0]; // difference between x coordinates
                double yDiff = pointsFNorm[k][j][1] - projectedPoint[1]; // difference between y coordinates
                chi2 += xDiff * xDiff;
                chi2 += yDiff * yDiff;
            }
        }
        chi2 = 0.5d * chi2;
        return chi2;
    }

    // Fill two Jacobian entries by central differences
    private void fillJacobianEntry(int rowOfEquation, int columnOfParameter, int k, int j, double[][][] pointsENorm, double[][][] pointsFNorm, double[][] params) {
        // Only columns below paramCount exist. The last model image has 6 parameters instead of
        // 14, so its columns 6..13, which the Jacobian loop still asks for, fall past the end and
        // are skipped here.
        if(columnOfParameter < paramCount) {

            double parameter = params[columnOfParameter][0];
            // The step is relative to the parameter, with a fixed 1e-5 when the parameter is
            // exactly 0. Example: a parameter of 0.5 gives delta 5e-6. A negative parameter gives
            // a negative delta, which the division by 2*delta handles the same way.
            double delta = parameter * 1E-5;
            if (delta == 0) {
                delta = 1E-5;
            }

            // params is the live iterate and is perturbed in place. It is set back to orgValue
            // after both projections; otherwise every later column and the residuals would see the
            // shifted value.
            double orgValue = parameter;

            // Determine plus first
            params[columnOfParameter][0] = orgValue + delta;

            projectPoint(k, j, pointsENorm, pointsFNorm, params);
            xPlusDelta = projectedPoint[0];
            yPlusDelta = projectedPoint[1];

            // Then minus
            params[columnOfParameter][0] = orgValue - delta;

            projectPoint(k, j, pointsENorm, pointsFNorm, params);
            xMinusDelta = projectedPoint[0];
            yMinusDelta = projectedPoint[1];
            // Central difference over 2*delta. The x derivative goes to row and the y derivative
            // to row + 1, matching the residual layout. Entries for images outside alignment k
            // stay 0 from the fresh array.
            jacobian[rowOfEquation][columnOfParameter] = (xPlusDelta - xMinusDelta) / (2d * delta);
            jacobian[rowOfEquation + 1][columnOfParameter] = (yPlusDelta - yMinusDelta) / (2d * delta);

            // Restore parameter
            params[columnOfParameter][0] = orgValue;
        }
    }

    // Project point j of alignment k (from pointsENorm, in image B) into image A; result in projectedPoint
    private void projectPoint(int k, int j, double[][][] pointsENorm, double[][][] pointsFNorm, double[][] params) {
        // Radial distortion correction factors: r = 1 - k1 - k2 - k3 - k4 + k1 rD^2 + k2 rD^4 + k3 rD^6 + k4 rD^8
        radialFactorE = 1d - params[2+imageIndexA*paramsPerImage][0] - params[3+imageIndexA*paramsPerImage][0] - params[4+imageIndexA*paramsPerImage][0] - params[5+imageIndexA*paramsPerImage][0];
        // Reads the model indices from imageIndexA and imageIndexB, which the caller must set for
        // alignment k first. Writes its result into projectedPoint, which the next call
        // overwrites. Point j of column 6 is corrected with image B's distortion and mapped by
        // H_E^-1 * H_F, and then image A's correction is undone around A's centre. These constant
        // terms make each factor exactly 1 at rD = 1.
        radialFactorF = 1d - params[2+imageIndexB*paramsPerImage][0] - params[3+imageIndexB*paramsPerImage][0] - params[4+imageIndexB*paramsPerImage][0] - params[5+imageIndexB*paramsPerImage][0];

        // compositeHomography = H_E^-1 * H_F, or H_F when image A is the fixed image
        if(imageIndexA != fixedImageIndex) {
            homographyE[0][0] = params[6 + imageIndexA * paramsPerImage][0]; // h0
            homographyE[0][1] = params[7 + imageIndexA * paramsPerImage][0]; // h1
            homographyE[0][2] = params[8 + imageIndexA * paramsPerImage][0]; // h2
            homographyE[1][0] = params[9 + imageIndexA * paramsPerImage][0]; // h3
            homographyE[1][1] = params[10 + imageIndexA * paramsPerImage][0]; // h4
            homographyE[1][2] = params[11 + imageIndexA * paramsPerImage][0]; // h5
            homographyE[2][0] = params[12 + imageIndexA * paramsPerImage][0]; // h6
            homographyE[2][1] = params[13 + imageIndexA * paramsPerImage][0]; // h7
            homographyE[2][2] = homographyScalars[imageIndexA]; // h22 (scalar)
            // H_E is inverted again for every projected point and every finite difference.
            inverseHomographyE = MatrixUtils2.invert(homographyE);

            homographyF[0][0] = params[6 + imageIndexB * paramsPerImage][0]; // h0
            homographyF[0][1] = params[7 + imageIndexB * paramsPerImage][0]; // h1
            homographyF[0][2] = params[8 + imageIndexB * paramsPerImage][0]; // h2
            homographyF[1][0] = params[9 + imageIndexB * paramsPerImage][0]; // h3
            homographyF[1][1] = params[10 + imageIndexB * paramsPerImage][0]; // h4
            homographyF[1][2] = params[11 + imageIndexB * paramsPerImage][0]; // h5
            homographyF[2][0] = params[12 + imageIndexB * paramsPerImage][0]; // h6
            homographyF[2][1] = params[13 + imageIndexB * paramsPerImage][0]; // h7
            homographyF[2][2] = homographyScalars[imageIndexB]; // h22 (scalar)
            compositeHomography = MatrixOperations.multiplyChecked(inverseHomographyE, homographyF, null, false, false, true);
        } else {
            homographyF[0][0] = params[6 + imageIndexB * paramsPerImage][0]; // h0
            homographyF[0][1] = params[7 + imageIndexB * paramsPerImage][0]; // h1
            homographyF[0][2] = params[8 + imageIndexB * paramsPerImage][0]; // h2
            homographyF[1][0] = params[9 + imageIndexB * paramsPerImage][0]; // h3
            homographyF[1][1] = params[10 + imageIndexB * paramsPerImage][0]; // h4
            homographyF[1][2] = params[11 + imageIndexB * paramsPerImage][0]; // h5
            homographyF[2][0] = params[12 + imageIndexB * paramsPerImage][0]; // h6
            homographyF[2][1] = params[13 + imageIndexB * paramsPerImage][0]; // h7
            homographyF[2][2] = homographyScalars[imageIndexB]; // h22 (scalar)
            // Image A is the fixed image, so H_F is used directly, and compositeHomography then
            // refers to the homographyF array itself.
            compositeHomography = homographyF;
        }

        deltaXF = pointsENorm[k][j][0] - params[0 + imageIndexB * paramsPerImage][0]; // x - cx_F (coordinate rel to cx)
        deltaYF = pointsENorm[k][j][1] - params[1 + imageIndexB * paramsPerImage][0]; // y - cy_F (coordinate rel to cy)
        // rD is the distance from the distortion centre divided by the image scale. Example: 0.5
        // scale units away gives rD = 0.5 and rD^8 = 0.0039.
        scaleF = Math.sqrt(deltaXF * deltaXF + deltaYF * deltaYF)/scales[imageIndexB];
        radialF2 = params[2 + imageIndexB * paramsPerImage][0] * scaleF*scaleF; // k1 * rD^2
        radialF4 = params[3 + imageIndexB * paramsPerImage][0] * scaleF*scaleF*scaleF*scaleF; // k2 * rD^4
        radialF6 = params[4 + imageIndexB * paramsPerImage][0] * scaleF*scaleF*scaleF*scaleF*scaleF*scaleF; // k3 * rD^6
        radialF8 = params[5 + imageIndexB * paramsPerImage][0] * scaleF*scaleF*scaleF*scaleF*scaleF*scaleF*scaleF*scaleF; // k4 * rD^8
        radialF = radialFactorF + radialF2 + radialF4 + radialF6 + radialF8;
        // rotatedX and rotatedY hold image B's point after its radial correction, scaled by r_F
        // about its centre.
        rotatedX = radialF * deltaXF + params[0+imageIndexB*paramsPerImage][0]; // r_F * coordinate + cx_F
        rotatedY = radialF * deltaYF + params[1+imageIndexB*paramsPerImage][0]; // r_F * coordinate + cy_F

        deltaXE = pointsFNorm[k][j][0] - params[0 + imageIndexA * paramsPerImage][0]; // x - cx_E (coordinate rel to cx)
        deltaYE = pointsFNorm[k][j][1] - params[1 + imageIndexA * paramsPerImage][0]; // y - cy_E (coordinate rel to cy)
        // The division below uses this factor taken at the target point's radius, not at the
        // mapped point's radius.
        scaleE = Math.sqrt(deltaXE * deltaXE + deltaYE * deltaYE)/scales[imageIndexA];
        radialE2 = params[2 + imageIndexA * paramsPerImage][0] * scaleE*scaleE; // k1 * rD^2
        radialE4 = params[3 + imageIndexA * paramsPerImage][0] * scaleE*scaleE*scaleE*scaleE; // k2 * rD^4
        radialE6 = params[4 + imageIndexA * paramsPerImage][0] * scaleE*scaleE*scaleE*scaleE*scaleE*scaleE; // k3 * rD^6
        radialE8 = params[5 + imageIndexA * paramsPerImage][0] * scaleE*scaleE*scaleE*scaleE*scaleE*scaleE*scaleE*scaleE; // k4 * rD^8
        radialE = radialFactorE + radialE2 + radialE4 + radialE6 + radialE8;

        // Apply the homography to the corrected point, then undo the radial correction of image A
        denominator = (compositeHomography[2][0] * rotatedX + compositeHomography[2][1] * rotatedY + compositeHomography[2][2]);
        // Divides by the homogeneous w first, then scales the offset from A's centre by 1/radialE.
        // A zero denominator or a zero radialE yields infinite or NaN coordinates, and a trial
        // producing them fails the RMS checks and is rejected.
        projectedPoint[0] = ( ( (compositeHomography[0][0] * rotatedX + compositeHomography[0][1] * rotatedY + compositeHomography[0][2])/ denominator ) - params[0 + imageIndexA * paramsPerImage][0] ) / radialE + params[0 + imageIndexA * paramsPerImage][0];
        projectedPoint[1] = ( ( (compositeHomography[1][0] * rotatedX + compositeHomography[1][1] * rotatedY + compositeHomography[1][2])/ denominator ) - params[1 + imageIndexA * paramsPerImage][0] ) / radialE + params[1 + imageIndexA * paramsPerImage][0];
    }

    /**
     * Runs on the event dispatch thread after doInBackground. Clearing these fields does not
     * change the value that get() returns.
     */
    @Override
    public void done() {
        // Free up memory
        alignmentPoints = null;
        jacobian = null;
        residuals = null;
        jacobianTranspose = null;
        step = null;
        stepTranspose = null;
        stepNorm = null;
        hessian = null;
        gradient = null;
        update = null;
        cholesky = null;
        trialUpdate = null;
        gradientDirection = null;
        stepDifference = null;
        updateTranspose = null;
        predictedDecrease = null;
        quadraticForm = null;
        trialParams = null;
    }

    @Override
    protected Object doInBackground() {
        // Runs off the event dispatch thread; returns null when cancelled.
        return computeRegistration();
    }

}
