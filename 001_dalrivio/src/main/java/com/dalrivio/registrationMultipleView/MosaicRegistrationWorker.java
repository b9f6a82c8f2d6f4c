/*
 * Fits one camera model per mosaic image so that matched star positions of each image pair map
 * onto each other: two focal terms, a principal point, two radial distortion coefficients and
 * three rotation angles. computeRegistration runs on the SwingWorker thread and first scales every
 * coordinate by the inverse mean star distance. It then seeds the parameter vector and runs a
 * trust-region dogleg loop whose residuals and numerical Jacobian both come from predict_value.
 * predict_value reads the instance fields indexFirst, indexSecond, scaleFirst and scaleSecond, so
 * every caller sets the pair indices of a match before asking for predictions. After the loop the
 * scaling is undone and the RMS is measured in pixels. Per-image distortion arrays, calibration
 * matrices and rotation matrices are returned, and done() then drops every buffer.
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

@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class MosaicRegistrationWorker extends SwingWorker {

    // Prefix put before every console line this worker writes.
    private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC,      simple model: ";
    // Reused buffer for the latest console text; each status write reassigns it and then sends it
    // to both outputs.
    private String message;
    // One row per matched image pair. As read here, [0] and [1] are original image indices.
    // [2],[3] and [4],[5] are integer pairs belonging to the images in [0] and [1]; they feed
    // center points and start focal lengths. [6] holds the points in the first image and [7] their
    // matches in the second.
    private Object[][] alignmentPoints;
    // Original index of the image that gets no rotation start values.
    private int referenceIndex;
    // Per original image index, optional start calibration and start rotation matrices; a null
    // entry selects defaults. A null rotation is replaced in place by the identity, and because
    // only the reference is stored, that also changes the caller's array.
    private double[][][] initialCorrections, rotations;
    // Per original image index, optional earlier distortion coefficient arrays; only entries 5 and
    // 7 are read, as start values of the two radial terms.
    private double[][] initialDistortionTerms;

    // Trust-region radius in scaled coordinates. It is halved after each rejected trial and
    // doubled (while below 50) after a trial whose gain exceeds 0.75. The fit stops once it drops
    // under 1E-5.
    private double damping = 0.001;
    // Homogeneous coordinate and third diagonal entry of the scaling matrix, so scaling only
    // touches x and y.
    private final double unitScale = 1.0;

    // Compact (0-based) index of the fixed image, taken from RegistrationSetup; when the target
    // image of a match equals it, only the source image's rotation is used.
    private int fixedIndex;
    // Per match, the radius that normalises distances to the principal point before the polynomial
    // terms apply. scaleSecond is used in the first image of the match and scaleFirst in the
    // second. Both stay in scaled units during the fit and are divided by mean afterwards.
    private double[] scaleFirst, scaleSecond;
    // paramsPerImage is set to 9 before use. indexFirst and indexSecond are the compact indices of
    // the current match's two images and must be set before every predict_value call, since that
    // method reads them instead of taking them as arguments.
    private int paramCount, paramsPerImage, indexSecond, indexFirst;
    
    // Work matrices of one dogleg step, kept as fields so done() can release them; deltaParams is
    // the transposed Jacobian times the residuals, and projectedJacobian serves as the model
    // Hessian.
    private double[][] residuals, jacobian, jacobianInverse, deltaParams, deltaParamsTransposed,
    		normSquared, projectedJacobian, curvature, gaussNewtonStep, hessianInverse, dampedStep,
    		gradientStep, stepDifference, dampedStepTransposed, linearTerm, quadraticTerm, trialParams;
    
    // Predictions with one parameter moved up and down by its perturbation, used by
    // jacobian_value.
    private double plusX, plusY, minusX, minusY;
    // Output of predict_value: predicted x and y of the current point in the second image,
    // overwritten by every call, so callers read it out right away.
    private double[] predictedPoint = new double[2];
    // Reusable 3x3 intrinsics of the second (E) and first (F) image of a match; only the focal
    // entries, the principal point and [2][2] are ever written, so the other entries keep their
    // zeros from allocation.
    private double[][] intrinsicsE = new double[3][3], intrinsicsF = new double[3][3];
    // EJML matrices used only to invert the intrinsics of F.
    private SimpleMatrix matrixT, matrixTInverse;
    private double[][] inverseTransform;
    // Scratch values of the radial model for F and E: offsets from the principal point, normalised
    // radius, base term 1 - k1 - k2, the k1 r² and k2 r⁴ terms, and the resulting scale factor.
    private double offsetXF, offsetYF, offsetXE, offsetYE, radiusF, radiusE, radialBaseF, radialBaseE,
		radialTermF, quarticTermF, radialTermE, quarticTermE, radialFactorF, radialFactorE;
    // distortedPoint is the source point after F's radial factor; rotatedPoint is that point after
    // the composite homography.
    private double[] rotatedPoint = new double[2], distortedPoint = new double[2];
    // Axis rotations about x (A), y (B) and z (C). Only the entries of each axis block are written
    // and the rest stay zero from allocation, so each stays a single-axis rotation across reuse.
    // Because all of these are shared fields, predict_value is not reentrant.
    private double[][] rotationA = new double[3][3], rotationB = new double[3][3],
    		rotationC = new double[3][3], transformF, transformE, inverseTransformE, compositeHomography;
    
    // Stores references only; no work happens until the SwingWorker runs doInBackground.
    public MosaicRegistrationWorker(Object[][] alignmentPoints, int referenceIndex,
            double[][][] initialCorrections, double[][][] rotations, double[][] initialDistortionTerms) {
        this.alignmentPoints = alignmentPoints;
        this.referenceIndex = referenceIndex;
        this.initialCorrections = initialCorrections;
        this.rotations = rotations;
        this.initialDistortionTerms = initialDistortionTerms;
    }

    // Returns {distortion arrays, calibration matrices, rotation matrices, RMS, point count}, each
    // array indexed by original image index, or null when cancelled at any checkpoint. With too
    // few points it returns the same identity coefficient array in every slot, null matrices and
    // RMS 99999.0.
    protected Object[] computeRegistration(){
        message = consoleStartString + "starting calculation... ";
        // Each status line goes to the local console panel and, when a remote console is attached,
        // is also sent there with the matching command name.
        ConsolePanel.writeLineToConsole(message);
        if(RegistrationContext.console!=null){
          RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
        // setup mapReferenceIndices, number of images, highest image index and fixed image
        Object[] setup = RegistrationSetup.mapImageIndices(alignmentPoints, referenceIndex);
        // mapReferenceIndices maps an original image index to compact index plus one, with 0
        // meaning the image takes no part; every lookup below subtracts 1.
        int[] mapReferenceIndices = (int[]) setup[0];
        int imageCount = (Integer) setup[1];
        int maxImageIndex = (Integer) setup[2];
        fixedIndex = (Integer) setup[3];
        // count total alignment points
        int totalN = 0;
        // Sums point counts and bails out at the first match with fewer than 7 points; in that
        // case results[4] holds the count summed up to and including that match.
        for (int m = 0; m < alignmentPoints.length; m++) {
            totalN += ((double[][]) alignmentPoints[m][6]).length;
            if (((double[][]) alignmentPoints[m][6]).length < 7) {
                // too few alignment points in this match
                Object[] results = new Object[5];
                double[][] identityParams = new double[maxImageIndex + 1][];
                for (int i = 0; i <= maxImageIndex; i++) {
                    identityParams[i] = RadialDistortionMath.identityCoefficients;
                }
                results[0] = identityParams;
                results[1] = null; // DDCs
                results[2] = null; // rectifications
                results[3] = 99999.0;
                results[4] = totalN;
                message = consoleStartString + "number of alignment points is too low for this model !";
                ConsolePanel.writeLineToConsole(message);
                if(RegistrationContext.console!=null){
                  RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                }
                return results;
            }
        }
        paramsPerImage = 9;                                                                                             // 6 camera calibration parameters + 3 orientation angles
        paramCount = (imageCount - 1) * paramsPerImage + 6;                                                             // 9 * (no. of light frames - 1) + 6
        // Needs strictly more points than unknowns. Example: 3 images give 2*9+6 = 24 parameters,
        // so at least 25 points are needed; each point yields two residuals, but the test counts
        // points.
        if (totalN <= paramCount) {
            // too few alignment points for given number of unknown parameters
            Object[] results = new Object[5];
            double[][] identityParams = new double[maxImageIndex + 1][];
            for (int i = 0; i <= maxImageIndex; i++) {
                identityParams[i] = RadialDistortionMath.identityCoefficients;
            }
            results[0] = identityParams;
            results[1] = null; // DDCs
            results[2] = null; // rectifications
            results[3] = 99999.0;
            results[4] = totalN;
            message = consoleStartString + "number of alignment points is too low for this model !";
            ConsolePanel.writeLineToConsole(message);
            if(RegistrationContext.console!=null){
              RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }
            return results;
        }
        // Only the last compact index has 6 slots, because its rotation slots would start at
        // paramCount; rotation angles therefore exist for compact indices 0 to imageCount-2 only.
        double[][] startParams = new double[paramCount][1];
        // scale all coordinates by the inverse of the mean star distance
        double mean = 1.0 / DistortionUtils.meanDistanceToStars(alignmentPoints);
        double[][] scalingMatrix = new double[3][3];
        scalingMatrix[0][0] = mean;
        scalingMatrix[1][1] = mean;
        scalingMatrix[2][2] = unitScale;
        scalingMatrix[0][2] = 0.0;
        scalingMatrix[1][2] = 0.0;
        // Each first-image point becomes (x, y, 1) with x and y scaled by mean; below the result
        // is indexed as sourcePoints[match][point][coordinate].
        double[][][] sourceHomog = new double[alignmentPoints.length][][];
        double[][][] sourcePoints = new double[alignmentPoints.length][][];
        for (int m = 0; m < alignmentPoints.length; m++) {
            double[][] distCoords = (double[][]) alignmentPoints[m][6];
            sourceHomog[m] = new double[distCoords.length][3];                                                        // new array for homogenous coordinates
            for (int i = 0; i < distCoords.length; i++) {                                                             // create homogenous coordinates 
                sourceHomog[m][i][0] = distCoords[i][0];
                sourceHomog[m][i][1] = distCoords[i][1];
                sourceHomog[m][i][2] = unitScale;
            }
            sourcePoints[m] = MatrixOps.multiply(scalingMatrix, sourceHomog[m]);                                     // scale values of homogenous coordinates
        }
        // Same scaling for the second-image points of each match.
        scalingMatrix = new double[3][3];
        scalingMatrix[0][0] = mean;
        scalingMatrix[1][1] = mean;
        scalingMatrix[2][2] = unitScale;
        scalingMatrix[0][2] = 0.0;
        scalingMatrix[1][2] = 0.0;
        double[][][] targetHomog = new double[alignmentPoints.length][][];
        double[][][] targetPoints = new double[alignmentPoints.length][][];
        for (int m = 0; m < alignmentPoints.length; m++) {
            double[][] distCoords = (double[][]) alignmentPoints[m][7];
            targetHomog[m] = new double[distCoords.length][3];                                                        // new array for homogenous coordinates
            for (int i = 0; i < distCoords.length; i++) {                                                             // create homogenous coordinates 
                targetHomog[m][i][0] = distCoords[i][0];
                targetHomog[m][i][1] = distCoords[i][1];
                targetHomog[m][i][2] = unitScale;
            }
            targetPoints[m] = MatrixOps.multiply(scalingMatrix, targetHomog[m]);                                     // scale values of homogenous coordinates
        }
        // calculate scaling factors
        scaleFirst = new double[alignmentPoints.length];
        scaleSecond = new double[alignmentPoints.length];
        // Radii carry the same factor mean, so the normalised radius r = distance / scale is
        // unitless and the distortion coefficients need no rescaling later. Example: 0.5 over 0.8
        // in scaled units gives r = 0.625, the same as 500 px over 800 px.
        for (int i = 0; i < alignmentPoints.length; i++) {
            scaleFirst[i] = mean * DistortionUtils.centerDistance(((Integer) alignmentPoints[i][4]).intValue(), ((Integer) alignmentPoints[i][5]).intValue());
            scaleSecond[i] = mean * DistortionUtils.centerDistance(((Integer) alignmentPoints[i][2]).intValue(), ((Integer) alignmentPoints[i][3]).intValue());
        }
        // calculate start values for parameters
        for (int i = 0; i < mapReferenceIndices.length; i++) {
            int image = mapReferenceIndices[i] - 1;                                                                     // get mapped image index
            if (image >= 0) {
                // startVals and initialFocalLength come from the first match listing this image:
                // the center point of that image's integer pair and twice its first integer. 5000
                // stays if no match lists it.
                double[] startVals = null;
                double initialFocalLength = 5000.0;
                for (int k = 0; k < alignmentPoints.length; k++) {
                    indexSecond = mapReferenceIndices[((Integer) alignmentPoints[k][1]).intValue()] - 1;
                    indexFirst = mapReferenceIndices[((Integer) alignmentPoints[k][0]).intValue()] - 1;
                    if (indexFirst == image) {
                        startVals = DistortionUtils.centerPoint((Integer) alignmentPoints[k][2], (Integer) alignmentPoints[k][3]);
                        initialFocalLength = 2 * ((Integer) alignmentPoints[k][2]).intValue();
                        break;
                    }
                    if (indexSecond == image) {
                        startVals = DistortionUtils.centerPoint((Integer) alignmentPoints[k][4], (Integer) alignmentPoints[k][5]);
                        initialFocalLength = 2 * ((Integer) alignmentPoints[k][4]).intValue();
                        break;
                    }
                }
                // The reference image gets no rotation start values, so its slots stay 0. The
                // writes stay in bounds only when no other image maps to the last compact index.
                if (i != referenceIndex) {
                    double[] rotationVector;
                    // A null start rotation is replaced by the identity in the shared array, with
                    // a warning.
                    if(rotations[i]==null){
                      rotations[i] = MatrixOps.identity(3);
                      message = consoleStartString + "WARNING initial rotation matrix is null...";
                      ConsolePanel.writeLineToConsole(message);
                      if(RegistrationContext.console!=null){
                        RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                      }
                      rotationVector = RotationProjections.toRotationVector(MatrixOps.identity(3), true);      // rotation vector of the identity matrix
                    } else {
                      rotationVector = RotationProjections.toRotationVector(rotations[i], true);               // rotation vector from initial rotation matrix
                    }
                    startParams[6 + image * paramsPerImage][0] = rotationVector[0];
                    startParams[7 + image * paramsPerImage][0] = rotationVector[1];
                    startParams[8 + image * paramsPerImage][0] = rotationVector[2];
                }
                // initial camera calibration parameters
                double[][] distArray = initialCorrections[i];
                if(initialCorrections[i]==null){
                    startParams[0 + image * paramsPerImage][0] = mean * initialFocalLength;
                    startParams[1 + image * paramsPerImage][0] = mean * initialFocalLength;
                    startParams[2 + image * paramsPerImage][0] = mean * startVals[0];
                    startParams[3 + image * paramsPerImage][0] = mean * startVals[1];
                } else {
                    startParams[0 + image * paramsPerImage][0] = mean * distArray[0][0];
                    startParams[1 + image * paramsPerImage][0] = mean * distArray[1][1];
                    startParams[2 + image * paramsPerImage][0] = mean * distArray[0][2];
                    startParams[3 + image * paramsPerImage][0] = mean * distArray[1][2];
                }
                // initial distortion parameters
                if(initialDistortionTerms[i]==null){
                  startParams[4 + image * paramsPerImage][0] = 1E-5;
                  startParams[5 + image * paramsPerImage][0] = -1E-5;
                } else {
                  startParams[4 + image * paramsPerImage][0] = initialDistortionTerms[i][5];
                  startParams[5 + image * paramsPerImage][0] = initialDistortionTerms[i][7];
                }
            }
        }
        // The RMS is in scaled units; dividing by mean turns it back into pixels for display.
        // Example: mean 0.001 and RMS 0.002 print as 2.
        double initialRMS = rms(sourcePoints, targetPoints, startParams, alignmentPoints, mapReferenceIndices);
        message = consoleStartString + "initial RMS " + AstroPixelProcessor.rmsFormat.format(initialRMS / mean);
        ConsolePanel.writeLineToConsole(message);
        if(RegistrationContext.console!=null){
          RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
        // bestRMS is the RMS of the accepted parameters and only ever decreases.
        double bestRMS = initialRMS;
        // Cancellation is checked between every costly stage, and each check returns null as the
        // result.
        if(isCancelled()){
          return null;
        }
        // trust region (dogleg) iterations
        int iter = 0;
        // Each outer pass rebuilds residuals and Jacobian at the current parameters, and the inner
        // loop then tries steps of shrinking radius on that data. Passes advance through 'continue
        // iterations'. The outer loop ends after 10000 passes or when the inner loop breaks.
        iterations:
        while (iter < 10000) {
            if(isCancelled()){
              return null;
            }
            // Kept to measure the RMS change over one pass for the convergence test.
            double lastRMSE = bestRMS;
            // calculate residuals
            int offset = 0;
            // Residuals are stacked as x then y per point, matches in order, so point k of a match
            // with offset o fills rows 2(o+k) and 2(o+k)+1.
            residuals = new double[totalN * 2][1];
            for (int m = 0; m < sourcePoints.length; m++) {
                // The pair indices must be set before predict_value, which reads them.
                indexSecond = mapReferenceIndices[((Integer) alignmentPoints[m][1]).intValue()] - 1;
                indexFirst = mapReferenceIndices[((Integer) alignmentPoints[m][0]).intValue()] - 1;
                for (int k = 0; k < sourcePoints[m].length; k++) {
                    predict_value(m, k, sourcePoints, targetPoints, startParams);
                    residuals[(offset + k) * 2][0] = targetPoints[m][k][0] - predictedPoint[0]; 
                    residuals[(offset + k) * 2 + 1][0] = targetPoints[m][k][1] - predictedPoint[1]; 
                }
                offset += sourcePoints[m].length;
            }
            if(isCancelled()){
              return null;
            }
            // calculate jacobian
            jacobian = new double[totalN * 2][paramCount];
            offset = 0;
            for (int m = 0; m < sourcePoints.length; m++) {
                if(isCancelled()){
                  return null;
                }
                indexSecond = mapReferenceIndices[((Integer) alignmentPoints[m][1]).intValue()] - 1;
                indexFirst = mapReferenceIndices[((Integer) alignmentPoints[m][0]).intValue()] - 1;
                for (int k = 0; k < sourcePoints[m].length; k++) {
                    int row = (offset + k) * 2;
                    for (int p = 0; p < paramsPerImage; p++) {
                        // Columns at or past paramCount, the absent rotation slots of the last
                        // compact image, are skipped inside jacobian_value.
                        jacobian_value(row, p + indexSecond * paramsPerImage, m, k, sourcePoints, targetPoints, startParams);
                        jacobian_value(row, p + indexFirst * paramsPerImage, m, k, sourcePoints, targetPoints, startParams);
                    }
                }
                offset += sourcePoints[m].length;
            }
            if(isCancelled()){
              return null;
            }
            // Transpose of the Jacobian, written J^T in the comments below.
            jacobianInverse = MatrixOps.transpose(jacobian); 
            // With residual r = target - prediction, g = J^T r is minus the gradient of the cost
            // ½|r|², so moving the parameters along +g lowers the cost.
            deltaParams = MatrixOps.multiplyFlags(jacobianInverse, residuals, null, false, false, true);
            deltaParamsTransposed = MatrixOps.transpose(deltaParams);
            normSquared = MatrixOps.multiplyFlags(deltaParamsTransposed, deltaParams, null, false, false, true);  
            // projectedJacobian acts as the model Hessian H: it forms the curvature g·Hg, it is
            // inverted for the full step, and it enters the predicted reduction.
            projectedJacobian = MatrixOps.multiplyFlags(jacobian, null, jacobianInverse, true, false, true);
            curvature = MatrixOps.multiplyFlags(deltaParamsTransposed, MatrixOps.multiplyFlags(projectedJacobian, deltaParams, null, false, false, true), null, false, false, true);
            // Minimiser of the quadratic model along g, with step length g·g / g·Hg. The minus
            // sign is there because trial steps are subtracted from the parameters. Example: g·g =
            // 4 and g·Hg = 8 give -0.5 g.
            gaussNewtonStep = new double[startParams.length][1];
            for (int j = 0; j < startParams.length; j++) {
                gaussNewtonStep[j][0] = -(normSquared[0][0] / curvature[0][0]) * deltaParams[j][0];
                // Zero curvature makes the division above infinite or NaN, so the step is zeroed
                // afterwards.
                if (curvature[0][0] == 0.0) {                                                                         // avoid division by zero
                    gaussNewtonStep[j][0] = 0.0;
                }
            }
            double stepNorm = DistortionUtils.columnNorm(gaussNewtonStep);
            // Without an inverse, the inner loop can only use the scaled gradient-direction step.
            int hasInverse = 1;
            hessianInverse = MatrixOps.invert(projectedJacobian);
            if (hessianInverse == null) {                                                                              // if Hessian is singular
                hasInverse = 0;
            }
            dampedStep = new double[startParams.length][1];
            // gain starts at 0 so the first inner pass builds a step; afterwards it is the ratio
            // of actual to predicted cost reduction of the last trial.
            double gain = 0.0;
            while (true) {
                // A gain of at least 0.25 ends the inner loop and starts a new outer pass. That
                // includes a trial with enough gain whose RMS did not drop: there the radius was
                // halved and the parameters stay unchanged.
                if (!(gain < 0.25)) {
                    iter++;
                    continue iterations;
                }
                if (hasInverse != 0) {
                    // Full model step H⁻¹g with a minus sign, matching the sign convention of
                    // gaussNewtonStep.
                    gradientStep = MatrixOps.multiplyFlags(hessianInverse, deltaParams, null, false, false, true);
                    for (int j = 0; j < startParams.length; j++) {
                        gradientStep[j][0] = -gradientStep[j][0];
                    }
                    if(isCancelled()){
                      return null;
                    }
                    // If the gradient-direction step already reaches the radius, it is scaled to
                    // length damping. Example: stepNorm 0.004 and damping 0.001 give scale 0.25.
                    if (stepNorm >= damping) {
                        double stepScale = damping / stepNorm;
                        for (int j = 0; j < startParams.length; j++) {
                            dampedStep[j][0] = stepScale * gaussNewtonStep[j][0];
                        }
                    } else {
                        // calculate difference column matrix
                        stepDifference = new double[startParams.length][1];
                        for (int j = 0; j < startParams.length; j++) {
                            stepDifference[j][0] = gradientStep[j][0] - gaussNewtonStep[j][0];
                        }
                        double differenceNorm = DistortionUtils.columnNorm(stepDifference);
                        double blend = (damping - stepNorm) / differenceNorm + 1.0;
                        if (blend > 2.0) {
                            blend = 2.0;
                        }
                        for (int j = 0; j < startParams.length; j++) {
                            dampedStep[j][0] = gaussNewtonStep[j][0] + (blend - 1.0) * stepDifference[j][0];
                        }
                    }
                } else {
                    if(isCancelled()){
                      return null;
                    }
                    // Same clipping as above; inside the radius the gradient-direction step is
                    // used whole.
                    if (stepNorm >= damping) {
                        double stepScale = damping / stepNorm;
                        for (int j = 0; j < startParams.length; j++) {
                            dampedStep[j][0] = stepScale * gaussNewtonStep[j][0];
                        }
                    } else {
                        double stepScale = 1.0;
                        for (int j = 0; j < startParams.length; j++) {
                            dampedStep[j][0] = stepScale * gaussNewtonStep[j][0];
                        }
                    }
                }
                // predicted reduction of the quadratic model
                dampedStepTransposed = MatrixOps.transpose(dampedStep);
                linearTerm = MatrixOps.multiplyFlags(dampedStepTransposed, deltaParams, null, false, false, true);
                quadraticTerm = MatrixOps.multiplyFlags(dampedStepTransposed, MatrixOps.multiplyFlags(projectedJacobian, dampedStep, null, false, false, true), null, false, false, true);
                double predictedReduction = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];
                // A fresh array on every trial, so a rejected trial never touches startParams.
                trialParams = new double[startParams.length][startParams[0].length];
                for (int j = 0; j < dampedStep.length; j++) {
                    trialParams[j][0] = startParams[j][0] - dampedStep[j][0];
                }
                if(isCancelled()){
                  return null;
                }
                // ratio of actual to predicted reduction
                gain = (computeCost2(sourcePoints, targetPoints, startParams, alignmentPoints, mapReferenceIndices)
                        - computeCost2(sourcePoints, targetPoints, trialParams, alignmentPoints, mapReferenceIndices)) / predictedReduction;
                // Gain near 1 means the quadratic model fits, and a negative gain means the trial
                // raised the cost. Acceptance needs gain of at least 0.25 and also a strictly
                // lower, non-NaN RMS.
                double trialRMS = rms(sourcePoints, targetPoints, trialParams, alignmentPoints, mapReferenceIndices);
                if (!(gain < 0.25) && !(trialRMS >= bestRMS) && !Double.isNaN(trialRMS)) {
                    bestRMS = trialRMS;
                    // Close agreement (gain > 0.75) doubles the radius, up to about 50 in scaled
                    // units.
                    if (gain > 0.75 && damping < 50.0) {
                        damping *= 2.0;
                    }
                    message = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iter) + " RMS " + AstroPixelProcessor.rmsFormat.format(bestRMS / mean);
                    // The first logged iteration starts a new console line; later ones overwrite
                    // it, so progress stays on one line.
                    if (iter == 0) {
                        ConsolePanel.writeLineToConsoleAndGetStartOfLastLine(message);
                        if(RegistrationContext.console!=null){
                          RegistrationContext.console.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                        }
                    } else {
                        ConsolePanel.replaceLastLineOfConsole(message);
                        if(RegistrationContext.console!=null){
                          RegistrationContext.console.send("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                        }
                    }
                    // set startParams to current values for next iteration
                    startParams = trialParams;
                    // break if RMS changes too little between iterations
                    if (Math.abs((bestRMS - lastRMSE) / bestRMS) < 0.0001) {
                        // Convergence means the relative RMS change over this pass is below 1e-4.
                        // Example: 0.0020000 to 0.0019999 is a change of 5e-5, so the fit stops.
                        // The break leaves the inner loop, and the break after it leaves the outer
                        // one.
                        message = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iter) + " too little improvement, convergence criterium reached";
                        if (iter == 0) {
                            ConsolePanel.writeLineToConsoleAndGetStartOfLastLine(message);
                            if(RegistrationContext.console!=null){
                              RegistrationContext.console.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                            }
                        } else {
                            ConsolePanel.replaceLastLineOfConsole(message);
                            if(RegistrationContext.console!=null){
                              RegistrationContext.console.send("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                            }
                        }
                        break;
                    }
                } else {
                    // Rejected trial: halve the radius and retry on the same Jacobian, unless the
                    // radius has fallen below 1E-5.
                    damping /= 2.0;
                    if (damping < 1E-5) {
                        message = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iter) + " stepsize too small, convergence criterium reached";
                        if (iter == 0) {
                            ConsolePanel.writeLineToConsoleAndGetStartOfLastLine(message);
                            if(RegistrationContext.console!=null){
                              RegistrationContext.console.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
                            }
                        } else {
                            ConsolePanel.replaceLastLineOfConsole(message);
                            if(RegistrationContext.console!=null){
                              RegistrationContext.console.send("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                            }
                        }
                        break;
                    }
                }
            }
            // Reached only after one of the two breaks above; every other exit from the inner loop
            // continues the outer one.
            break;
        }
        // undo the coordinate scaling
        double[][] finalParams = new double[startParams.length][1];
        // The scale arrays are divided by mean before the final RMS, because predict_value reads
        // them and the final evaluation works in raw pixels.
        for (int scaleFactorIndex = 0; scaleFactorIndex < sourcePoints.length; scaleFactorIndex++) {
            scaleFirst[scaleFactorIndex] = scaleFirst[scaleFactorIndex] / mean;
            scaleSecond[scaleFactorIndex] = scaleSecond[scaleFactorIndex] / mean;
        }
        // Slots 4 and 5 multiply powers of the unitless normalised radius and rotation slots are
        // angles, so only focal and principal point slots are unscaled.
        for (int i = 0; i < imageCount; i++) {
            finalParams[0 + i * paramsPerImage][0] = startParams[0 + i * paramsPerImage][0] / mean;             // scale
            finalParams[1 + i * paramsPerImage][0] = startParams[1 + i * paramsPerImage][0] / mean;             // scale
            finalParams[2 + i * paramsPerImage][0] = startParams[2 + i * paramsPerImage][0] / mean;             // translation
            finalParams[3 + i * paramsPerImage][0] = startParams[3 + i * paramsPerImage][0] / mean;             // translation
            finalParams[4 + i * paramsPerImage][0] = startParams[4 + i * paramsPerImage][0];             		  // no scale, no translation
          	finalParams[5 + i * paramsPerImage][0] = startParams[5 + i * paramsPerImage][0];             		  // no scale, no translation
            // the last image has no rotation parameters
            if (i != imageCount - 1) {
                finalParams[6 + i * paramsPerImage][0] = startParams[6 + i * paramsPerImage][0];
                finalParams[7 + i * paramsPerImage][0] = startParams[7 + i * paramsPerImage][0];                
                finalParams[8 + i * paramsPerImage][0] = startParams[8 + i * paramsPerImage][0];                
            } 
        }
        // Unscaled point sets from the input, for the pixel-space RMS.
        double[][][] rawSourcePoints = new double[alignmentPoints.length][][];
        double[][][] rawTargetPoints = new double[alignmentPoints.length][][];
        for (int i = 0; i < alignmentPoints.length; i++) {
            rawSourcePoints[i] = (double[][]) alignmentPoints[i][6];
            rawTargetPoints[i] = (double[][]) alignmentPoints[i][7];
        }
        // finalRMS is directly in pixels and becomes results[3].
        double finalRMS = rms(rawSourcePoints, rawTargetPoints, finalParams, alignmentPoints, mapReferenceIndices);
        message = consoleStartString + "final RMS " + AstroPixelProcessor.rmsFormat.format(finalRMS);
        ConsolePanel.writeLineToConsole(message);
        if(RegistrationContext.console!=null){
          RegistrationContext.console.send("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
        Object[] results = new Object[5];
        // Outputs are indexed by original image index 0..maxImageIndex, including images outside
        // the mosaic.
        double[][] distortionParams = new double[maxImageIndex + 1][];
        double[][][] calibrations = new double[maxImageIndex + 1][3][3];
        double[][][] rotationMatrices = new double[maxImageIndex + 1][3][3];
        for (int i = 0; i <= maxImageIndex; i++) {
            if (mapReferenceIndices[i] != 0) {
                // Radius normaliser of the first match listing this image, chosen as predict_value
                // used it: scaleSecond when the image is a match's first image, scaleFirst when it
                // is the second. -1 remains if no match lists it.
                double normDistance = -1.0;
                for (int k = 0; k < alignmentPoints.length; k++) {
                    if (((Integer) alignmentPoints[k][0]).intValue() == i) {
                        normDistance = scaleSecond[k];
                        break;
                    }
                    if (((Integer) alignmentPoints[k][1]).intValue() == i) {
                        normDistance = scaleFirst[k];
                        break;
                    }
                }
                int image = mapReferenceIndices[i] - 1;
                distortionParams[i] = new double[RadialDistortionMath.identityCoefficients.length + 1];
                // Layout: [0],[1] principal point, [2] radius normaliser, [3] constant 1 - k1 -
                // k2, [5] k1, [7] k2, other coefficients 0, last slot the original image index.
                // With that constant, the factor at normalised radius 1 is exactly 1, so points at
                // distance normDistance from the principal point do not move.
                distortionParams[i][0] = finalParams[2 + image * paramsPerImage][0];
                distortionParams[i][1] = finalParams[3 + image * paramsPerImage][0];
                distortionParams[i][2] = normDistance;
                distortionParams[i][3] = 1.0 - finalParams[4 + image * paramsPerImage][0] - finalParams[5 + image * paramsPerImage][0];
                distortionParams[i][4] = 0.0;
                // startParams and finalParams hold the same values in slots 4 and 5, since those
                // were copied unscaled.
                distortionParams[i][5] = startParams[4 + image * paramsPerImage][0];
                distortionParams[i][6] = 0.0;
                distortionParams[i][7] = startParams[5 + image * paramsPerImage][0];
                distortionParams[i][8] = 0.0;
                distortionParams[i][9] = 0.0;
                distortionParams[i][10] = 0.0;
                distortionParams[i][11] = 0.0;
                distortionParams[i][RadialDistortionMath.identityCoefficients.length] = i;
                // Calibration matrix in pixels, with focal terms on the diagonal and the principal
                // point in the last column.
                calibrations[i][0][0] = finalParams[0 + image * paramsPerImage][0];
                calibrations[i][1][1] = finalParams[1 + image * paramsPerImage][0];
                calibrations[i][2][2] = 1.0;
                calibrations[i][0][2] = finalParams[2 + image * paramsPerImage][0];
                calibrations[i][1][2] = finalParams[3 + image * paramsPerImage][0];
                // The fixed image has no fitted rotation and keeps its input matrix; every other
                // image turns slots 6..8 into a matrix with toRotationMatrix.
                if (image != fixedIndex) {
                    double[] rotationVector = new double[3];
                    rotationVector[0] = finalParams[6 + image * paramsPerImage][0];
                    rotationVector[1] = finalParams[7 + image * paramsPerImage][0];
                    rotationVector[2] = finalParams[8 + image * paramsPerImage][0];
                    rotationMatrices[i] = RotationProjections.toRotationMatrix(rotationVector);
                } else {
                    rotationMatrices[i] = rotations[i];
                }
            } else {
                // image not part of the mosaic: identity distortion and initial values
                distortionParams[i] = new double[RadialDistortionMath.identityCoefficients.length + 1];
                for (int k = 0; k < RadialDistortionMath.identityCoefficients.length; k++) {
                    distortionParams[i][k] = RadialDistortionMath.identityCoefficients[k];
                }
                distortionParams[i][RadialDistortionMath.identityCoefficients.length] = i;
                // Images outside the mosaic keep their input calibration and rotation, which may
                // be null until the loop below.
                calibrations[i] = initialCorrections[i];
                rotationMatrices[i] = rotations[i];
            }
        }
        // Null matrices become all-zero 3x3 matrices, so results[1] and results[2] contain no null
        // entries.
        for (int i = 0; i < distortionParams.length; i++) {
            if (calibrations[i] == null) {
                calibrations[i] = new double[3][3];
            }
            if (rotationMatrices[i] == null) {
                rotationMatrices[i] = new double[3][3];
            }
        }
        results[0] = distortionParams; 
        results[1] = calibrations;
        results[2] = rotationMatrices;
        results[3] = finalRMS;
        results[4] = totalN;
        return results;
    }
    
    // Sums squared x and y errors over all points, divides by the number of points (not
    // coordinates) and takes the root. It also sets indexFirst and indexSecond per match as a side
    // effect. Example: errors (3,4) and (0,0) give sqrt(25/2) ≈ 3.54.
    private double rms(double[][][] sourcePoints, double[][][] targetPoints, double[][] startParams,
    		Object[][] alignmentPoints, int[] mapReferenceIndices) {
    	double sum = 0.0;
    	int totalN = 0;
        for (int matchIndex = 0; matchIndex < sourcePoints.length; matchIndex++) {
            indexSecond = mapReferenceIndices[((Integer) alignmentPoints[matchIndex][1]).intValue()] - 1;
            indexFirst = mapReferenceIndices[((Integer) alignmentPoints[matchIndex][0]).intValue()] - 1;
            for (int k = 0; k < sourcePoints[matchIndex].length; k++) {
                predict_value(matchIndex, k, sourcePoints, targetPoints, startParams);
                double dx = targetPoints[matchIndex][k][0] - predictedPoint[0];
                double dy = targetPoints[matchIndex][k][1] - predictedPoint[1];
                sum += dx * dx + dy * dy;
            }
            totalN += sourcePoints[matchIndex].length;
        }
        return Math.sqrt(sum / totalN);
    }
    
    // Half the summed squared error, the cost the dogleg model approximates, equal to ½·N·rms²;
    // the gain uses it as a difference between two parameter vectors.
    private double computeCost2(double[][][] sourcePoints, double[][][] targetPoints, double[][] startParams,
    		Object[][] alignmentPoints, int[] mapReferenceIndices) {
    	double sum = 0.0;
        for (int matchIndex = 0; matchIndex < sourcePoints.length; matchIndex++) {
            indexSecond = mapReferenceIndices[((Integer) alignmentPoints[matchIndex][1]).intValue()] - 1;
            indexFirst = mapReferenceIndices[((Integer) alignmentPoints[matchIndex][0]).intValue()] - 1;
            for (int k = 0; k < sourcePoints[matchIndex].length; k++) {
                predict_value(matchIndex, k, sourcePoints, targetPoints, startParams);
                double dx = targetPoints[matchIndex][k][0] - predictedPoint[0];
                double dy = targetPoints[matchIndex][k][1] - predictedPoint[1];
                sum = sum + dx * dx + dy * dy;
            }
        }
        return 0.5 * sum;
    }

    // Central difference for column p at rows k1 and k1+1, for point index2 of match index1. The
    // step is 1e-5 times the current value, or 1e-5 when the value is zero, and a negative step
    // works unchanged. Example: value 2.0 gives delta 2e-5 and slope (plus - minus) / 4e-5.
    private void jacobian_value(int k1, int p, int index1, int index2, double[][][] sourcePoints,
            double[][][] targetPoints, double[][] startParams) {
        // get numerical central derivative in [x, y][p]
        if (p < paramCount) {
            double delta = startParams[p][0] * 1E-5;
            if (delta == 0.0) {
                delta = 1E-5;
            }
            // The parameter is changed in place and restored at the end, because the same array is
            // perturbed again for every other column.
            double val_orig = startParams[p][0];
            startParams[p][0] = startParams[p][0] + delta;
            predict_value(index1, index2, sourcePoints, targetPoints, startParams);
            plusX = predictedPoint[0];
            plusY = predictedPoint[1];
            startParams[p][0] = val_orig - delta;
            predict_value(index1, index2, sourcePoints, targetPoints, startParams);
            minusX = predictedPoint[0];
            minusY = predictedPoint[1];
            jacobian[k1][p] = (plusX - minusX) / (2.0 * delta);
            jacobian[k1 + 1][p] = (plusY - minusY) / (2.0 * delta);
            startParams[p][0] = val_orig;
        }
    }

    // Predicts where point index2 of match index1 lands in E = indexSecond, starting from F =
    // indexFirst. It builds H = K_E·R·K_F⁻¹, where R is R_E⁻¹R_F, or just R_F when E is the fixed
    // image. F's radial factor is applied to the source point before H, and the result is divided
    // by E's factor after it.
    private void predict_value(int index1, int index2, double[][][] sourcePoints, double[][][] targetPoints,
            double[][] startParams){
        // Base term 1 - k1 - k2 per image, so each factor equals 1 at normalised radius 1.
        radialBaseE = 1.0 - startParams[4 + indexSecond * paramsPerImage][0] - startParams[5 + indexSecond * paramsPerImage][0];
        radialBaseF = 1.0 - startParams[4 + indexFirst * paramsPerImage][0] - startParams[5 + indexFirst * paramsPerImage][0];

        if(indexSecond!=fixedIndex){
        	intrinsicsE[0][0]=startParams[0 + indexSecond * paramsPerImage][0];
        	intrinsicsE[1][1]=startParams[1 + indexSecond * paramsPerImage][0]; intrinsicsE[2][2]=1.0d;
        	intrinsicsE[0][2]=startParams[2 + indexSecond * paramsPerImage][0];
        	intrinsicsE[1][2]=startParams[3 + indexSecond * paramsPerImage][0];
        	
        	intrinsicsF[0][0]=startParams[0 + indexFirst * paramsPerImage][0];
        	intrinsicsF[1][1]=startParams[1 + indexFirst * paramsPerImage][0]; intrinsicsF[2][2]=1.0d;
        	intrinsicsF[0][2]=startParams[2 + indexFirst * paramsPerImage][0];
        	intrinsicsF[1][2]=startParams[3 + indexFirst * paramsPerImage][0];

        // Rotation about x by slot 6, about y by slot 7 and about z by slot 8, combined as
        // C·(A·B).
        rotationA[0][0]=1.0d;
        rotationA[1][1]=Math.cos(startParams[6 + indexSecond * paramsPerImage][0]); rotationA[2][2]=Math.cos(startParams[6 + indexSecond * paramsPerImage][0]);
        rotationA[1][2]=Math.sin(startParams[6 + indexSecond * paramsPerImage][0]); rotationA[2][1]=-Math.sin(startParams[6 + indexSecond * paramsPerImage][0]);
        
        rotationB[1][1]=1.0d;
        rotationB[0][0]=Math.cos(startParams[7 + indexSecond * paramsPerImage][0]); rotationB[2][2]=Math.cos(startParams[7 + indexSecond * paramsPerImage][0]);
        rotationB[0][2]=-Math.sin(startParams[7 + indexSecond * paramsPerImage][0]); rotationB[2][0]=Math.sin(startParams[7 + indexSecond * paramsPerImage][0]);
        
        rotationC[2][2]=1.0d; 
        rotationC[0][0]=Math.cos(startParams[8 + indexSecond * paramsPerImage][0]); rotationC[1][1]=Math.cos(startParams[8 + indexSecond * paramsPerImage][0]);
        rotationC[0][1]=Math.sin(startParams[8 + indexSecond * paramsPerImage][0]); rotationC[1][0]=-Math.sin(startParams[8 + indexSecond * paramsPerImage][0]);
        
        transformE =  MatrixOps.multiplyFlags(rotationC,  MatrixOps.multiplyFlags(rotationA, rotationB, null, false, false, true), null, false, false, true);
        
        // inverse of the rotation of E
        inverseTransformE = MatrixOps.invert(transformE);
        // free memory
        transformE = null;
        
        // The same three matrices are refilled for F, which is why E's product was built and
        // inverted first.
        rotationA[0][0]=1.0d;
        rotationA[1][1]=Math.cos(startParams[6 + indexFirst * paramsPerImage][0]); rotationA[2][2]=Math.cos(startParams[6 + indexFirst * paramsPerImage][0]);
        rotationA[1][2]=Math.sin(startParams[6 + indexFirst * paramsPerImage][0]); rotationA[2][1]=-Math.sin(startParams[6 + indexFirst * paramsPerImage][0]);
        
        rotationB[1][1]=1.0d;
        rotationB[0][0]=Math.cos(startParams[7 + indexFirst * paramsPerImage][0]); rotationB[2][2]=Math.cos(startParams[7 + indexFirst * paramsPerImage][0]);
        rotationB[0][2]=-Math.sin(startParams[7 + indexFirst * paramsPerImage][0]); rotationB[2][0]=Math.sin(startParams[7 + indexFirst * paramsPerImage][0]);
        
        rotationC[2][2]=1.0d; 
        rotationC[0][0]=Math.cos(startParams[8 + indexFirst * paramsPerImage][0]); rotationC[1][1]=Math.cos(startParams[8 + indexFirst * paramsPerImage][0]);
        rotationC[0][1]=Math.sin(startParams[8 + indexFirst * paramsPerImage][0]); rotationC[1][0]=-Math.sin(startParams[8 + indexFirst * paramsPerImage][0]);
        
        // transformE now holds F's rotation, not E's.
        transformE =  MatrixOps.multiplyFlags(rotationC,  MatrixOps.multiplyFlags(rotationA, rotationB, null, false, false, true), null, false, false, true);
        
        // transform into world of E
        transformF = MatrixOps.multiplyFlags(inverseTransformE, transformE, null, false, false, true);
        } else {
        	// When E is fixed it adds no rotation, so R_F alone maps F into E's frame and E's
        	// rotation slots are never read.
        	intrinsicsE[0][0]=startParams[0 + indexSecond * paramsPerImage][0];
        	intrinsicsE[1][1]=startParams[1 + indexSecond * paramsPerImage][0]; intrinsicsE[2][2]=1.0d;
        	intrinsicsE[0][2]=startParams[2 + indexSecond * paramsPerImage][0];
        	intrinsicsE[1][2]=startParams[3 + indexSecond * paramsPerImage][0];
        	
        	intrinsicsF[0][0]=startParams[0 + indexFirst * paramsPerImage][0];
        	intrinsicsF[1][1]=startParams[1 + indexFirst * paramsPerImage][0]; intrinsicsF[2][2]=1.0d;
        	intrinsicsF[0][2]=startParams[2 + indexFirst * paramsPerImage][0];
        	intrinsicsF[1][2]=startParams[3 + indexFirst * paramsPerImage][0];

        	rotationA[0][0]=1.0d;
            rotationA[1][1]=Math.cos(startParams[6 + indexFirst * paramsPerImage][0]); rotationA[2][2]=Math.cos(startParams[6 + indexFirst * paramsPerImage][0]);
            rotationA[1][2]=Math.sin(startParams[6 + indexFirst * paramsPerImage][0]); rotationA[2][1]=-Math.sin(startParams[6 + indexFirst * paramsPerImage][0]);
            
            rotationB[1][1]=1.0d;
            rotationB[0][0]=Math.cos(startParams[7 + indexFirst * paramsPerImage][0]); rotationB[2][2]=Math.cos(startParams[7 + indexFirst * paramsPerImage][0]);
            rotationB[0][2]=-Math.sin(startParams[7 + indexFirst * paramsPerImage][0]); rotationB[2][0]=Math.sin(startParams[7 + indexFirst * paramsPerImage][0]);
            
            rotationC[2][2]=1.0d; 
            rotationC[0][0]=Math.cos(startParams[8 + indexFirst * paramsPerImage][0]); rotationC[1][1]=Math.cos(startParams[8 + indexFirst * paramsPerImage][0]);
            rotationC[0][1]=Math.sin(startParams[8 + indexFirst * paramsPerImage][0]); rotationC[1][0]=-Math.sin(startParams[8 + indexFirst * paramsPerImage][0]);
            
            // E is the fixed image, so only the rotation of F applies
            transformF = MatrixOps.multiplyFlags(rotationC,  MatrixOps.multiplyFlags(rotationA, rotationB, null, false, false, true), null, false, false, true);
        }
        
        // K_F is inverted through EJML and converted back to an array.
        matrixT = new SimpleMatrix(intrinsicsF);
        matrixTInverse = matrixT.invert();
        // free memory
        matrixT = null;
        // build up inverse transform for F
        inverseTransform = MatrixOps.toArray(matrixTInverse);
        // free memory
        matrixTInverse = null;
        
        // H maps a pixel of F through its camera ray and relative rotation to a pixel of E.
        compositeHomography = MatrixOps.multiplyFlags(intrinsicsE, MatrixOps.multiplyFlags(transformF, inverseTransform, null, false, false, true), null, false, false, true);
        // free memory
        transformF = null;
        inverseTransform = null;
        
        // Offset from F's principal point; the radius is divided by this match's scaleSecond, so r
        // = 1 at that distance.
        offsetXF = sourcePoints[index1][index2][0] - startParams[2 + indexFirst * paramsPerImage][0];
        offsetYF = sourcePoints[index1][index2][1] - startParams[3 + indexFirst * paramsPerImage][0];
        radiusF = Math.sqrt(offsetXF * offsetXF + offsetYF * offsetYF) / scaleSecond[index1];
        radialTermF = startParams[4 + indexFirst * paramsPerImage][0] * radiusF * radiusF;
        quarticTermF = startParams[5 + indexFirst * paramsPerImage][0] * radiusF * radiusF * radiusF * radiusF;
        // Example: k1 = 1e-5, k2 = -1e-5 and r = 2 give 1 + 4e-5 - 16e-5 = 0.99988.
        radialFactorF = radialBaseF + radialTermF + quarticTermF;
        // remove radial distortion
        distortedPoint[0] = radialFactorF * offsetXF + startParams[2 + indexFirst * paramsPerImage][0];
        distortedPoint[1] = radialFactorF * offsetYF + startParams[3 + indexFirst * paramsPerImage][0];
        // E's factor is evaluated at the observed target point rather than at the mapped point, so
        // it does not depend on the prediction.
        offsetXE = targetPoints[index1][index2][0] - startParams[2 + indexSecond * paramsPerImage][0];
        offsetYE = targetPoints[index1][index2][1] - startParams[3 + indexSecond * paramsPerImage][0];
        radiusE = Math.sqrt(offsetXE * offsetXE + offsetYE * offsetYE) / scaleFirst[index1];
        radialTermE = startParams[4 + indexSecond * paramsPerImage][0] * radiusE * radiusE;
        quarticTermE = startParams[5 + indexSecond * paramsPerImage][0] * radiusE * radiusE * radiusE * radiusE;
        radialFactorE = radialBaseE + radialTermE + quarticTermE;
        // map the undistorted position into E
        HomographyEstimator.apply(compositeHomography, distortedPoint, rotatedPoint);
        // add radial distortion back to position
        predictedPoint[0] = (rotatedPoint[0] - startParams[2 + indexSecond * paramsPerImage][0]) / radialFactorE + startParams[2 + indexSecond * paramsPerImage][0];
        predictedPoint[1] = (rotatedPoint[1] - startParams[3 + indexSecond * paramsPerImage][0]) / radialFactorE + startParams[3 + indexSecond * paramsPerImage][0];
    }

    // SwingWorker calls done() on the event dispatch thread after doInBackground ends or is
    // cancelled. It drops every buffer, including the fixed-size scratch arrays, so predictions
    // cannot run afterwards. The computed result is held by SwingWorker, not by these fields.
    @Override
    public void done() {
      // reset buffers
      alignmentPoints = null;
      initialCorrections =  null;
      rotations = null;
      initialDistortionTerms = null;
      jacobian = null;
      residuals = null;
      jacobianInverse = null;
      deltaParams= null;
      deltaParamsTransposed = null;
      normSquared = null;
      projectedJacobian = null;
      curvature = null;
      gaussNewtonStep = null;
      hessianInverse = null;
      dampedStep = null;
      gradientStep = null;
      stepDifference = null;
      dampedStepTransposed = null;
      linearTerm = null;
      quadraticTerm = null;
      trialParams = null;
      intrinsicsE = null;
      intrinsicsF = null;
      matrixT = null;
      matrixTInverse = null;
      inverseTransform = null;
      rotatedPoint = null;
      distortedPoint = null;
      rotationA = null;
      rotationB = null;
      rotationC = null;
      transformF = null;
      transformE = null;
      inverseTransformE = null;
      compositeHomography = null;
    }

    // Runs the whole fit on the worker thread; a null return means it was cancelled.
    @Override
    protected Object doInBackground() {
      return computeRegistration();
    }

}
