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
 *
 * This class aligns frames using a projective mosaic model
 * with radial distortion correction.
 *
 */
public class SimpleModelRegistrationWorker extends SwingWorker
{
    private static final String consoleStartString = "4) REGISTER: projective mosaic DDC:  simple model: ";

    //Local data.
    private Object[][] alignmentPoints = null;
    /**
     * Compared against raw frame indexes, not image indexes, to skip taking over an initial
     * homography for that frame.
     */
    private int referenceIndex;
    /**
     * Initial 3x3 homographies indexed by frame index; the field holds the caller's array, so null
     * entries replaced by identity during setup are also visible to the caller.
     */
    private double[][][] initialHomographies = null;

    //Variables.
    private double stepSize = 0.001;
    private final double unitValue = 1d;
    /**
     * Image index for which computePointResidual uses the homography of image B alone and for
     * which the returned correction matrix is the identity; it is read from the fourth entry of
     * the frame index mapping.
     */
    private int identityIndex;

    //Homography [2][2] elements per image.
    private double[] scaleFactors = null;

    /**
     * Length of the parameter column: ten slots for each image index below nrOfImageFrames - 1,
     * plus two radial slots for the last one; e.g. 3 images give 2*10+2 = 22.
     */
    private int paramCount = 0;
    /**
     * Slot layout per image block: offsets 0 and 1 hold the r^2 and r^4 radial coefficients, and
     * offsets 2 to 9 hold the homography row-major without its [2][2] entry, which is kept fixed
     * in scaleFactors and never optimized.
     */
    private int paramsPerImage = 0;
    /**
     * Image indexes of the two images of the pair being evaluated; imageIndexA comes from column 1
     * of a pair and imageIndexB from column 0, and the loops set both before each
     * computePointResidual or perturbJacobian call.
     */
    private int imageIndexA;
    private int imageIndexB;
    /**
     * Residuals of all points, two rows per point (x then y), ordered like the Jacobian rows.
     */
    private double[][] residualVector = null;
    /**
     * Central-difference derivatives of the modelled point (not of the residual) with respect to
     * each parameter; rows match residualVector, columns match the parameter column, and
     * perturbJacobian writes into it directly.
     */
    private double[][] jacobian = null;

    /**
     * Scratch matrices rebuilt on each iteration and released in done().
     */
    private double[][] jacobianTranspose = null;
    private double[][] stepVector = null;
    private double[][] stepTranspose = null;
    private double[][] gradientDotStep = null;
    private double[][] hessian = null;
    private double[][] hessianDenominator = null;
    private double[][] stepUpdate = null;
    private double[][] hessianInverse = null;
    private double[][] trialStep = null;
    private double[][] candidateStep = null;
    private double[][] stepDifference = null;
    private double[][] trialStepTranspose = null;
    private double[][] predictedChange = null;
    private double[][] predictedQuadratic = null;
    private double[][] trialResidual = null;

    /**
     * Modelled coordinates recorded by perturbJacobian at the plus and minus parameter offsets.
     */
    private double plusX = 0;
    private double plusY = 0;
    private double minusX = 0;
    private double minusY = 0;
    /**
     * Output of computePointResidual holding the modelled x and y; every call overwrites it, so
     * callers read it straight after the call.
     */
    private double[] currentPoint = new double[2];
    /**
     * Reusable 3x3 buffers for the composite homography; compositeMatrix is replaced by a new
     * product or made the same array as matrixB on each call.
     */
    private double[][] compositeMatrix = new double[3][3];
    private double[][] matrixA = new double[3][3];
    private double[][] matrixB = new double[3][3];
    private double[][] inverseMatrixA = new double[3][3];

    /**
     * Point of image B after its radial correction, in the same units as the centers.
     */
    private double mappedX = 0;
    private double mappedY = 0;
    private double projectiveDenominator = 0d;
    /**
     * Per-image center and half-diagonal, indexed by image index; they are in normalized units
     * while iterating and divided back to pixels after the loop.
     */
    private double[] centerX = null;
    private double[] centerY = null;
    private double[] radiusScale = null;

    private double deltaX = 0;
    private double deltaY = 0;

    private double deltaXB = 0;
    private double deltaYB = 0;
    /**
     * Radial intermediates of computePointResidual; the A-suffixed values belong to image
     * imageIndexB and the B-suffixed ones to imageIndexA, matching how that method pairs them.
     */
    private double radialNormA = 0;
    private double radialNormB = 0;
    private double linearFactorA = 0;
    private double linearFactorB = 0;

    private double radialTermA = 0;
    private double radialTermA4 = 0;
    private double radialTermB = 0;
    private double radialTermB4 = 0;
    private double distortionFactorA = 0;
    private double distortionFactorB = 0;

    //Last console message.
    private String message = null;


    /**
     * Stores the three arguments by reference without copying; the work runs later in
     * doInBackground. Each pair row is read as: columns 0 and 1 frame indexes, 2 to 5 image sizes
     * passed to DistortionMath.halfSize and halfDiagonal, 6 and 7 the matched point arrays.
     */
    public SimpleModelRegistrationWorker(Object[][] frameMatchData, int refIndex,
                                         double[][][] initHomographies)
    {
        this.alignmentPoints = frameMatchData;
        this.referenceIndex = refIndex;
        this.initialHomographies = initHomographies;
    }


    /**
     * Returns null when cancelled or when the normalization matrix cannot be inverted, and a
     * three-element array when there are too few points. Otherwise it returns a four-element
     * array: coefficient rows, final pixel RMS, point count and 3x3 corrections.
     */
    protected Object[] computeRegistration()
    {
        //Write progress.
        message = consoleStartString + "starting calculation... ";
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message,
                                                          null, 0, 0);
        }

        //Set up frame index maps.
        Object[] indexMaps = FrameRegistrar.computeFrameIndexMapping(this.alignmentPoints,
                                                                     this.referenceIndex);

        // Entry f maps frame index f to image index + 1, with 0 treated as a frame outside the
        // fit; the image indexes used below are this value minus one.
        int[] frameIndexToImageIndexMap = (int[]) indexMaps[0];
        int nrOfImageFrames = ((Integer) indexMaps[1]).intValue();
        // Result arrays get nrOfExternalFrames + 1 rows, one per frame index 0 to
        // nrOfExternalFrames.
        int nrOfExternalFrames = ((Integer) indexMaps[2]).intValue();
        this.identityIndex = ((Integer) indexMaps[3]).intValue();

        //Set up parameter counts.
        int nrOfValidAlignmentPoints = 0;
        for (int i = 0; i < this.alignmentPoints.length; i++)
        {
            // The total is increased before the check below, so an early return reports only the
            // points counted up to and including the failing pair.
            nrOfValidAlignmentPoints += ((double[][]) this.alignmentPoints[i][6]).length;

            //Check if enough points available.
            if (((double[][]) this.alignmentPoints[i][6]).length < 7)
            {
                // Any single pair with fewer than seven matches aborts the fit. Every row then
                // references the same shared identityCoeffsShort array without an appended frame
                // index, RMS 99999 marks the failure, and no corrections element is returned.
                Object[] returnObject = new Object[3];
                double[][] invalidResult = new double[nrOfExternalFrames + 1][];
                for (int a = 0; a <= nrOfExternalFrames; a++)
                {
                    invalidResult[a] = RadialDistortionMath.identityCoeffsShort;
                }

                returnObject[0] = invalidResult;
                returnObject[1] = new Double(99999d);
                returnObject[2] = new Integer(nrOfValidAlignmentPoints);

                //Write progress.
                message = consoleStartString + "number of alignment points is too low " +
                          "for this model !";
                ConsolePanel.writeLine(message);
                if (RegistrationPanel.progressMonitor != null)
                {
                    RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                                                                  message, null, 0, 0);
                }

                return returnObject;
            }
        }

        //Set up parameter counts: 2 radial and 8 homography parameters per image.
        this.paramsPerImage = 10;
        // With n images paramCount = (n-1)*10 + 2, so 3 images need 22 parameters and at least 23
        // points overall to pass the next check.
        this.paramCount = (nrOfImageFrames - 1) * this.paramsPerImage + 2;
        // The comparison counts points, not the two residual rows each point contributes.
        if (nrOfValidAlignmentPoints <= this.paramCount)
        {
            Object[] returnObject = new Object[3];
            double[][] invalidResult = new double[nrOfExternalFrames + 1][];
            for (int a = 0; a <= nrOfExternalFrames; a++)
            {
                invalidResult[a] = RadialDistortionMath.identityCoeffsShort;
            }

            returnObject[0] = invalidResult;
            returnObject[1] = new Double(99999d);
            returnObject[2] = new Integer(nrOfValidAlignmentPoints);

            //Write progress.
            message = consoleStartString + "number of alignment points is too low " +
                      "for this model !";
            ConsolePanel.writeLine(message);
            if (RegistrationPanel.progressMonitor != null)
            {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                                                              message, null, 0, 0);
            }

            return returnObject;
        }
        // Parameter column (paramCount x 1); the loop replaces it wholesale on each accepted step.
        double[][] p = new double[this.paramCount][1];

        //Set up normalization matrices.
        double normFactor = 1d / DistortionMath.meanDistanceObjects(this.alignmentPoints);

        // Scaling matrix diag(f, f, 1), where f is the inverse of the mean distance from
        // DistortionMath.meanDistanceObjects, with no translation part; e.g. a mean of 500 gives f
        // = 0.002, so pixel (1000, 400) becomes (2, 0.8).
        double[][] rawNormMatrix = new double[3][3];
        rawNormMatrix[0][0] = normFactor;
        rawNormMatrix[1][1] = normFactor;
        rawNormMatrix[2][2] = unitValue;
        rawNormMatrix[0][2] = 0d;
        rawNormMatrix[1][2] = 0d;
        // The same scaling as a SimpleMatrix for normalizing homographies; image and reference use
        // the same factor.
        SimpleMatrix normMatrixThis = new SimpleMatrix(rawNormMatrix);

        //Set up alignment points arrays in homogenous coordinates and normalized.
        double[][][] frameThisAlignmentPointsNorm = new double[alignmentPoints.length][][];
        double[][][] frameThisAlignmentPointsNormHomogenous = new double[alignmentPoints.length][][];
        double[][] frameThisAlignmentPoints = null;
        for (int i = 0; i < this.alignmentPoints.length; i++)
        {
            // Column 6 holds the points of the frame in column 0 (image imageIndexB); only x and y
            // are copied, and a homogeneous 1 is appended.
            frameThisAlignmentPoints = (double[][]) alignmentPoints[i][6];

            frameThisAlignmentPointsNorm[i] = new double[frameThisAlignmentPoints.length][3];
            for (int j = 0; j < frameThisAlignmentPoints.length; j++)
            {
                frameThisAlignmentPointsNorm[i][j][0] = frameThisAlignmentPoints[j][0];
                frameThisAlignmentPointsNorm[i][j][1] = frameThisAlignmentPoints[j][1];
                frameThisAlignmentPointsNorm[i][j][2] = unitValue;
            }
            frameThisAlignmentPoints = null;

            // Each x, y, 1 row goes through MatrixUtils2.multiplyRowsByMatrix with the scaling
            // matrix; only columns 0 and 1 of the result are read later.
            frameThisAlignmentPointsNormHomogenous[i] =
                    MatrixUtils2.multiplyRowsByMatrix(rawNormMatrix,
                                                      frameThisAlignmentPointsNorm[i]);
        }
        frameThisAlignmentPoints = null;
        frameThisAlignmentPointsNorm = null;

        //Set up normalization matrices.
        double[][] rawNormMatrixRef = new double[3][3];
        rawNormMatrixRef[0][0] = normFactor;
        rawNormMatrixRef[1][1] = normFactor;
        rawNormMatrixRef[2][2] = unitValue;
        rawNormMatrixRef[0][2] = 0d;
        rawNormMatrixRef[1][2] = 0d;
        // Equal to rawNormMatrix; its inverse is needed both to normalize and to denormalize
        // homographies.
        SimpleMatrix normMatrixRef = new SimpleMatrix(rawNormMatrixRef);
        SimpleMatrix invNormMatrixRef = null;
        try
        {
            invNormMatrixRef = normMatrixRef.invert();
        }
        catch (SingularMatrixException e)
        {
            // diag(f, f, 1) is singular only when f is zero; in that case the worker returns null
            // instead of a result array.
            return null;
        }

        //Set up alignment points arrays in homogenous coordinates and normalized.
        double[][][] frameRefAlignmentPointsNorm = new double[alignmentPoints.length][][];
        double[][][] frameRefAlignmentPointsNormHomogenous =
            new double[alignmentPoints.length][][];
        double[][] frameRefAlignmentPoints = null;
        for (int i = 0; i < this.alignmentPoints.length; i++)
        {
            // Column 7 holds the matching points in the frame of column 1 (image imageIndexA), in
            // the same order as column 6.
            frameRefAlignmentPoints = (double[][]) alignmentPoints[i][7];

            frameRefAlignmentPointsNorm[i] = new double[frameRefAlignmentPoints.length][3];
            for (int j = 0; j < frameRefAlignmentPoints.length; j++)
            {
                frameRefAlignmentPointsNorm[i][j][0] = frameRefAlignmentPoints[j][0];
                frameRefAlignmentPointsNorm[i][j][1] = frameRefAlignmentPoints[j][1];
                frameRefAlignmentPointsNorm[i][j][2] = unitValue;
            }
            frameRefAlignmentPoints = null;

            frameRefAlignmentPointsNormHomogenous[i] =
                    MatrixUtils2.multiplyRowsByMatrix(rawNormMatrixRef,
                                                      frameRefAlignmentPointsNorm[i]);
        }
        frameRefAlignmentPoints = null;
        frameRefAlignmentPointsNorm = null;

        //Compute image center coordinates and radii.
        this.scaleFactors = new double[nrOfImageFrames - 1];
        // scaleFactors has one entry per image that owns a homography block, i.e. nrOfImageFrames
        // - 1; centers and radii have one entry per image.
        this.centerX = new double[nrOfImageFrames];
        this.centerY = new double[nrOfImageFrames];
        this.radiusScale = new double[nrOfImageFrames];

        double[] imageCenter = null;
        for (int i = 0; i < alignmentPoints.length; i++)
        {
            //Get image indexes of both frames.
            this.imageIndexA =
                    frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][1]).intValue()] -
                    1;
            this.imageIndexB =
                    frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][0]).intValue()] -
                    1;

            //Center.
            imageCenter =
                    DistortionMath.halfSize(((Integer) this.alignmentPoints[i][4]).intValue(),
                                            ((Integer) this.alignmentPoints[i][5]).intValue());
            // Center of image A from the sizes in columns 4 and 5, in normalized units; an image
            // that appears in several pairs is overwritten by each of them, so the last pair sets
            // it.
            centerX[imageIndexA] = normFactor * imageCenter[0];
            centerY[imageIndexA] = normFactor * imageCenter[1];
            imageCenter = null;

            // Half-diagonal in normalized units; dividing the distance from the center by it makes
            // the radial variable equal 1 at this distance.
            radiusScale[imageIndexA] = normFactor *
                                       DistortionMath.halfDiagonal(((Integer) this.alignmentPoints[i][4]).intValue(),
                                                                   ((Integer) this.alignmentPoints[i][5]).intValue());

            //Center.
            imageCenter =
                    DistortionMath.halfSize(((Integer) this.alignmentPoints[i][2]).intValue(),
                                            ((Integer) this.alignmentPoints[i][3]).intValue());
            // Same for image B, using the sizes in columns 2 and 3.
            centerX[imageIndexB] = normFactor * imageCenter[0];
            centerY[imageIndexB] = normFactor * imageCenter[1];
            imageCenter = null;

            radiusScale[imageIndexB] = normFactor *
                                       DistortionMath.halfDiagonal(((Integer) this.alignmentPoints[i][2]).intValue(),
                                                                   ((Integer) this.alignmentPoints[i][3]).intValue());
        }

        //Take over homographies and initialize CC / DDC parameters.
        for (int i = 0; i < frameIndexToImageIndexMap.length; i++)
        {
            //Translate index.
            int imgIndex = frameIndexToImageIndexMap[i] - 1;

            // Frames mapped to 0 are outside the fit and receive no parameters.
            if (imgIndex >= 0)
            {
                //Check not reference index.
                if (i != referenceIndex)
                {
                    //Check initial hom not null.
                    if (this.initialHomographies[i] == null)
                    {
                        //Write warning to console panel.
                        message = consoleStartString + "WARNING initial homography is null...";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0,
                                                                          0, message, null, 0, 0);
                        }

                        //Set initial homography to identity.
                        double[][] m0 = new double[3][3];
                        m0[0][0] = unitValue;
                        m0[1][1] = unitValue;
                        m0[2][2] = unitValue;
                        // The identity is written into the caller's initialHomographies array, so
                        // it persists after this call.
                        this.initialHomographies[i] = m0;
                        m0 = null;
                    }

                    //Normalize the homography.
                    SimpleMatrix thisHomography =
                        normMatrixThis.mult(new SimpleMatrix(this.initialHomographies[i]));
                    // Normalized homography N·H·N⁻¹ in the scaled coordinates of the points; e.g.
                    // a pixel translation of 100 with f = 0.002 becomes 0.2.
                    SimpleMatrix thisHomographyNormInverse =
                        thisHomography.mult(invNormMatrixRef);

                    //Take over data from invNormMatrix to simpleHoms.
                    double[][] simpleHoms =
                        MatrixUtils2.toDoubleArray2D(thisHomographyNormInverse);

                    //Set up homography parameters.
                    p[2 + imgIndex * this.paramsPerImage][0] = simpleHoms[0][0];
                    // Eight entries go into this image's block starting at offset 2 + imgIndex*10;
                    // e.g. image index 1 fills slots 12 to 19.
                    p[3 + imgIndex * this.paramsPerImage][0] = simpleHoms[0][1];
                    p[4 + imgIndex * this.paramsPerImage][0] = simpleHoms[0][2];
                    p[5 + imgIndex * this.paramsPerImage][0] = simpleHoms[1][0];
                    p[6 + imgIndex * this.paramsPerImage][0] = simpleHoms[1][1];
                    p[7 + imgIndex * this.paramsPerImage][0] = simpleHoms[1][2];
                    p[8 + imgIndex * this.paramsPerImage][0] = simpleHoms[2][0];
                    p[9 + imgIndex * this.paramsPerImage][0] = simpleHoms[2][1];
                    // N and N⁻¹ both have 1 at [2][2], so this value equals the [2][2] entry of
                    // the original homography.
                    this.scaleFactors[imgIndex] = simpleHoms[2][2];
                    simpleHoms = null;
                }
                //Initialize CC / DDC parameters.
                p[0 + imgIndex * this.paramsPerImage][0] = 0.00001d;
                p[1 + imgIndex * this.paramsPerImage][0] = -0.00001d;
            }
        }


        //Compute initial RMS.
        double currentRMS = computeRms(frameThisAlignmentPointsNormHomogenous,
                                       frameRefAlignmentPointsNormHomogenous, p,
                                       this.alignmentPoints,
                                       frameIndexToImageIndexMap);

        //Write initial RMS.
        message = consoleStartString + "initial RMS " +
                  AstroPixelProcessor.rmsFormat.format(currentRMS / normFactor);
        // The RMS is computed in normalized units; dividing by normFactor reports it in pixels,
        // e.g. 0.001 with f = 0.002 gives 0.5.
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message,
                                                          null, 0, 0);
        }

        //Initialize minimum RMS to inital value.
        double bestRMS = currentRMS;

        // Cancellation is polled before each costly phase, and a cancelled worker returns null
        // rather than a partial result.
        if (isCancelled())
        {
            return null;
        }

        //Main iteration loop.
        mainLoop:
        for (int iteration = 0; iteration < 10000; iteration++)
        {
            if (isCancelled())
            {
                return null;
            }

            //Keep former best state.
            double currentBestRMS = bestRMS;

            //Initialize data arrays.
            int offset = 0;
            // Residuals are rebuilt on each outer iteration. currentBestRMS above keeps the RMS at
            // the start of this iteration for the relative-improvement test.
            residualVector = new double[nrOfValidAlignmentPoints * 2][1];

            // Compute the residuals for each point in the reference frame coordinates.
            for (int i = 0; i < frameThisAlignmentPointsNormHomogenous.length; i++)
            {
                //Get image indexes of both frames.
                this.imageIndexA =
                        frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][1]).intValue()] -
                        1;
                this.imageIndexB =
                        frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][0]).intValue()] -
                        1;

                //Compute model coordinates for each point.
                for (int j = 0; j < frameThisAlignmentPointsNormHomogenous[i].length; j++)
                {
                    // Uses the imageIndexA and imageIndexB set just above for this pair.
                    computePointResidual(i, j, frameThisAlignmentPointsNormHomogenous,
                                         frameRefAlignmentPointsNormHomogenous, p);
                    // The residual is reference point minus modelled point, so the model Jacobian
                    // enters the gradient with the opposite sign.
                    double xRes = frameRefAlignmentPointsNormHomogenous[i][j][0] - currentPoint[0];
                    double yRes = frameRefAlignmentPointsNormHomogenous[i][j][1] - currentPoint[1];
                    // Rows are interleaved: point k of the whole list uses rows 2k and 2k+1, where
                    // offset counts the points of earlier pairs.
                    residualVector[(offset + j) * 2][0] = xRes;
                    residualVector[(offset + j) * 2 + 1][0] = yRes;
                }
                offset += frameThisAlignmentPointsNormHomogenous[i].length;
            }

            //Check if stop requested.
            if (isCancelled())
            {
                return null;
            }

            //Compute the numerical derivatives of all points to the parameters of both frames.
            jacobian = new double[nrOfValidAlignmentPoints * 2][paramCount];
            offset = 0;
            for (int i = 0; i < frameThisAlignmentPointsNormHomogenous.length; i++)
            {
                //Check if stop requested.
                if (isCancelled())
                {
                    return null;
                }

                //Get frame index.
                this.imageIndexA =
                        frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][1]).intValue()] -
                        1;
                this.imageIndexB =
                        frameIndexToImageIndexMap[((Integer) this.alignmentPoints[i][0]).intValue()] -
                        1;

                //Compute model coordinates for each point.
                for (int j = 0; j < frameThisAlignmentPointsNormHomogenous[i].length; j++)
                {
                    // Row of the x derivative; the y derivative goes to the next row.
                    int a = (offset + j) * 2;
                    for (int k = 0; k < this.paramsPerImage; k++)
                    {
                        // Only the blocks of this pair's two images are perturbed, so the other
                        // columns of the row stay zero. Indexes at or above paramCount, which
                        // occur in the short last block, are skipped inside perturbJacobian.
                        perturbJacobian(a, k + this.imageIndexA * this.paramsPerImage, i, j, frameThisAlignmentPointsNormHomogenous,
                                        frameRefAlignmentPointsNormHomogenous, p);
                        perturbJacobian(a, k + this.imageIndexB * this.paramsPerImage, i, j, frameThisAlignmentPointsNormHomogenous,
                                        frameRefAlignmentPointsNormHomogenous, p);
                    }
                }

                offset = offset + frameThisAlignmentPointsNormHomogenous[i].length;
            }

            //Check if stop requested.
            if (isCancelled())
            {
                return null;
            }

            //Compute Gradient.
            jacobianTranspose = MatrixUtils2.transpose(jacobian);
            // stepVector g = Jᵀ·r; because r is reference minus model, g is the negative of the
            // cost gradient.
            stepVector =
                    MatrixOperations.multiplyChecked(jacobianTranspose, residualVector, null, false,
                                                     false, true);
            stepTranspose = MatrixUtils2.transpose(stepVector);
            // gradientDotStep is the 1x1 product gᵀg, the squared length of g.
            gradientDotStep =
                    MatrixOperations.multiplyChecked(stepTranspose, stepVector, null, false, false,
                                                     true);

            //Compute Hessian.
            hessian =
                    MatrixOperations.multiplyChecked(jacobian, null, jacobianTranspose, true, false,
                                                     true);
            // The hessian built above from the Jacobian is used as the paramCount x paramCount
            // Gauss-Newton matrix H = JᵀJ; hessianDenominator is gᵀ·H·g, the curvature along g.
            hessianDenominator =
                    MatrixOperations.multiplyChecked(stepTranspose,
                                                     MatrixOperations.multiplyChecked(hessian,
                                                                                      stepVector,
                                                                                      null, false,
                                                                                      false,
                                                                                      true), null,
                    false, false, true);

            //Compute step update.
            stepUpdate = new double[p.length][1];
            for (int i = 0; i < p.length; i++)
            {
                // Cauchy step c = -(gᵀg / gᵀHg)·g. Trial parameters are later p − step, so this
                // moves p by +(gᵀg / gᵀHg)·g, which is downhill; e.g. gᵀg = 4 and gᵀHg = 8 give a
                // factor of 0.5.
                stepUpdate[i][0] =
                        -(gradientDotStep[0][0] / hessianDenominator[0][0]) * stepVector[i][0];
                // Zero curvature would make the quotient infinite or NaN, so the step is forced to
                // zero instead.
                if (hessianDenominator[0][0] == 0)
                {
                    stepUpdate[i][0] = 0d;
                }
            }
            // Length of the Cauchy step from DistortionMath.norm2D, compared below with the trust
            // radius stepSize.
            double stepUpdateNorm = DistortionMath.norm2D(stepUpdate);

            //Compute Hessian inverse.
            boolean hessianHasInverse = true;
            // MatrixUtils2.invert returns null when it cannot invert; then only Cauchy steps are
            // tried in this iteration.
            hessianInverse = MatrixUtils2.invert(hessian);
            if (hessianInverse == null)
            {
                hessianHasInverse = false;
            }

            // ratio starts at 0 and is recomputed on each pass; the inner loop repeats while it
            // stays below 0.25.
            double ratio = 0d;
            trialStep = new double[p.length][1];
            // Inner loop: build a trial step within radius stepSize and evaluate it, then either
            // accept it or halve stepSize and retry with the same Jacobian.
            do
            {
                //Compute trial step with simple logic in case of null hessian inverse.
                if (!hessianHasInverse)
                {
                    //Check if stop requested.
                    if (isCancelled())
                    {
                        return null;
                    }

                    //If the norm of the step is larger than the stepsize, take over an identical
                    //distance in steepest descent direction. Else, take over the full step update
                    //step.
                    if (stepUpdateNorm >= stepSize)
                    {
                        // The Cauchy step is cut back to length stepSize; e.g. norm 0.004 with
                        // stepSize 0.001 gives a factor of 0.25.
                        double adjustFactor = stepSize / stepUpdateNorm;
                        for (int i = 0; i < p.length; i++)
                        {
                            trialStep[i][0] = adjustFactor * stepUpdate[i][0];
                        }
                    }
                    else
                    {
                        for (int i = 0; i < p.length; i++)
                        {
                            // A Cauchy step shorter than the radius is used in full.
                            trialStep[i][0] = unitValue * stepUpdate[i][0];
                        }
                    }
                }
                //Normal case: inverse has been obtained.
                else
                {
                    // Gauss-Newton step candidateStep = -H⁻¹·g, so p − candidateStep = p + H⁻¹Jᵀr.
                    candidateStep =
                            MatrixOperations.multiplyChecked(hessianInverse, stepVector, null,
                                                             false,
                                                             false, true);
                    for (int i = 0; i < p.length; i++)
                    {
                        candidateStep[i][0] = -candidateStep[i][0];
                    }

                    //Check if stop requested.
                    if (isCancelled())
                    {
                        return null;
                    }

                    //If the steepest descent step is larger than the step size, scale it down to
                    //the step size.
                    if (stepUpdateNorm >= stepSize)
                    {
                        // Even when the Gauss-Newton step is available, a Cauchy step longer than
                        // the radius is only shortened and not blended.
                        double adjustFactor = stepSize / stepUpdateNorm;
                        for (int i = 0; i < p.length; i++)
                        {
                            trialStep[i][0] = adjustFactor * stepUpdate[i][0];
                        }
                    }
                        //Else move towards the candidate step to reach the step size, but without
                        //exceeding double the step difference.
                    else //stepUpdateNorm < stepSize
                    {
                        //Compute step difference.
                        stepDifference = new double[p.length][1];
                        // stepDifference d is the segment from the Cauchy step c to the
                        // Gauss-Newton step.
                        for (int i = 0; i < p.length; i++)
                        {
                            stepDifference[i][0] = candidateStep[i][0] - stepUpdate[i][0];
                        }
                        double stepDifferenceNorm = DistortionMath.norm2D(stepDifference);

                        //Compute scalefactor but limit it to 2.
                        double adjustFactor = ((stepSize - stepUpdateNorm) / stepDifferenceNorm) +
                                              unitValue;
                        // The trial step moves the fraction (stepSize − |c|)/|d| along d from c,
                        // capped at 1 so it never passes the Gauss-Newton step. E.g. stepSize
                        // 0.01, |c| 0.004 and |d| 0.012 give 0.5, while |d| 0.003 gives 3, which
                        // is capped. A zero-length d gives an infinite factor, and the cap then
                        // yields c + d = c.
                        if (adjustFactor > 2d)
                        {
                            adjustFactor = 2d;
                        }

                        //Compute final trial step update.
                        for (int i = 0; i < p.length; i++)
                        {
                            trialStep[i][0] = stepUpdate[i][0] +
                                              (adjustFactor - unitValue) * stepDifference[i][0];
                        }
                    }
                }

                //Compute simple predictions for rho computation.
                trialStepTranspose = MatrixUtils2.transpose(trialStep);
                // predictedChange is sᵀg and predictedQuadratic is sᵀHs for the trial step s, both
                // 1x1.
                predictedChange =
                        MatrixOperations.multiplyChecked(trialStepTranspose, stepVector, null,
                                                         false, false, true);
                predictedQuadratic =
                        MatrixOperations.multiplyChecked(trialStepTranspose,
                                                         MatrixOperations.multiplyChecked(hessian,
                                                                                          trialStep,
                                                                                          null,
                                                                                          false,
                                                                                          false,
                                                                                          true),
                                                         null, false, false, true);
                // The quadratic model puts the cost at p − s near cost + sᵀg + ½·sᵀHs, so the
                // predicted decrease is −sᵀg − ½·sᵀHs.
                double predictedDecrease = -predictedChange[0][0] - 0.5 * predictedQuadratic[0][0];
                trialResidual =
                        new double[p.length][p[0].length];
                for( int a = 0; a < trialStep.length; a ++)
                {
                    // Candidate parameters are p − trialStep, built in a fresh array so p stays
                    // intact if the step is rejected.
                    trialResidual[a][0] = p[a][0] - trialStep[a][0];
                }                                

                //Check if stop requested.
                if (isCancelled())
                {
                    return null;
                }

                //Compute ratio rho of actual to predicted cost decrease.
                double residualCurrentSquaredSum =
                    computeCost(frameThisAlignmentPointsNormHomogenous,
                                frameRefAlignmentPointsNormHomogenous, p, this.alignmentPoints,
                                frameIndexToImageIndexMap);
                // Both costs are half the sum of squared residuals, the same scale as the
                // predicted decrease.
                double residualNewSquaredSum =
                        computeCost(frameThisAlignmentPointsNormHomogenous,
                                    frameRefAlignmentPointsNormHomogenous, trialResidual,
                                    this.alignmentPoints,
                                    frameIndexToImageIndexMap);
                // Actual over predicted decrease; a value near 1 means the quadratic model matched
                // the true cost change.
                ratio =
                        (residualCurrentSquaredSum - residualNewSquaredSum) / predictedDecrease;

                //Compute new RMS.
                double newRMS =
                        computeRms(frameThisAlignmentPointsNormHomogenous,
                                   frameRefAlignmentPointsNormHomogenous, trialResidual,
                                   this.alignmentPoints,
                                   frameIndexToImageIndexMap);

                //Accept the step if: rho is not smaller than 0.25 and the RMS improved.
                if (!(ratio < 0.25d) && !(newRMS >= bestRMS) && !Double.isNaN(newRMS))
                {
                    // A step is kept only when ratio is not below 0.25 (a NaN ratio also passes
                    // this form of the test), the RMS drops strictly below the best so far, and
                    // the new RMS is a number.
                    bestRMS = newRMS;

                    //Enlarge step size if rho is larger than 0.75.
                    if (ratio > 0.75d)
                    {
                        //Limit stepsize increase to 50.
                        if (stepSize < 50d)
                        {
                            // Good agreement (ratio > 0.75) doubles the radius while it is below
                            // 50, so it can reach just under 100; e.g. 0.001 becomes 0.002.
                            stepSize = 2d * stepSize;
                        }
                    }

                    //Write progress.
                    message = consoleStartString + "iteration " + AstroPixelProcessor.indexFormat.format(iteration) +
                              " RMS " + AstroPixelProcessor.rmsFormat.format(bestRMS / normFactor);
                    // On iteration 0 a new console line is written and marked; on later iterations
                    // the message replaces the last console line.
                    if (iteration == 0)
                    {
                        ConsolePanel.writeLineAndMarkStart(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                                                                          message,
                                                                          null, 0, 0);
                        }
                    }
                    else
                    {
                        ConsolePanel.replaceLastLine(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0,
                                                                          message,
                                                                          null, 0, 0);
                        }
                    }

                    //Accept the new parameter set.
                    p = trialResidual;

                    //If the relative improvement is too small, no further iterations are needed.
                    if (Math.abs((bestRMS - currentBestRMS) / bestRMS) < 1e-4)
                    {
                        //Write progress.
                        message = consoleStartString + "iteration " +
                                  AstroPixelProcessor.indexFormat.format(iteration) + " too little improvement, convergence criterium reached";
                        // p already holds the accepted parameters, so breaking keeps them. The fit
                        // stops when the RMS changed by less than 0.01 % of the new value: 0.10000
                        // to 0.09999 gives 1e-5 / 0.09999 ≈ 1.0001e-4, just above the limit, so
                        // the loop continues.
                        if (iteration == 0)
                        {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if (RegistrationPanel.progressMonitor != null)
                            {
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                                                                              message,
                                                                              null, 0, 0);
                            }
                        }
                        else
                        {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationPanel.progressMonitor != null)
                            {
                                RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0,
                                                                              message, null, 0, 0);
                            }
                        }

                        //Break out of the main loop.
                        break mainLoop;
                    }
                }
                //Else, make step size smaller and try again.
                else
                {
                    //Halve the step size.
                    stepSize = stepSize / 2d;

                    //Check if convergence is reached.
                    if (stepSize < 0.00001)
                    {
                        //Write progress.
                        message = consoleStartString + "iteration " +
                                  AstroPixelProcessor.indexFormat.format(iteration) + " stepsize too small, convergence criterium reached";
                        // After a rejection the radius was halved, and below 1e-5 the fit stops
                        // with the current p; from 0.001, seven halvings in a row reach about
                        // 7.8e-6. A rejection with ratio still ≥ 0.25 leaves the inner loop, and
                        // the outer loop then rebuilds the Jacobian at the same p.
                        if (iteration == 0)
                        {
                            ConsolePanel.writeLineAndMarkStart(message);
                            if (RegistrationPanel.progressMonitor != null)
                            {
                                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                                                                              message, null, 0, 0);
                            }
                        }
                        else
                        {
                            ConsolePanel.replaceLastLine(message);
                            if (RegistrationPanel.progressMonitor != null)
                            {
                                RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0,
                                                                              message, null, 0, 0);
                            }
                        }

                        break mainLoop;
                    }
                }
            } while (ratio < 0.25d);
        }

        //Recover the original coordinates from the normalized counterparts by correcting with
        //the inverse of the normalization matrix.
        double[][] recoveredParams = new double[p.length][1];
        // Denormalization covers each image index; centers and radii go back to pixels by dividing
        // by normFactor.
        for( int a = 0; a <nrOfImageFrames; a ++)
        {
            centerX[a] = centerX[a] / normFactor;
            centerY[a] = centerY[a] / normFactor;
            radiusScale[a] = radiusScale[a] / normFactor;

            //Take over parameters CC / DDC.
            recoveredParams[0 + a * this.paramsPerImage][0] = p[0 + a * this.paramsPerImage][0];
            // Radial coefficients need no conversion, because the radial variable is a distance
            // divided by the half-diagonal and both were scaled by the same factor.
            recoveredParams[1 + a * this.paramsPerImage][0] = p[1 + a * this.paramsPerImage][0];

            //Recover homographies.
            if (a != nrOfImageFrames - 1)
            {
                // Only image indexes below nrOfImageFrames − 1 have a homography block to recover.
                double[][] normHom = new double[3][3];
                normHom[0][0] = p[2 + a * this.paramsPerImage][0];
                normHom[0][1] = p[3 + a * this.paramsPerImage][0];
                normHom[0][2] = p[4 + a * this.paramsPerImage][0];
                normHom[1][0] = p[5 + a * this.paramsPerImage][0];
                normHom[1][1] = p[6 + a * this.paramsPerImage][0];
                normHom[1][2] = p[7 + a * this.paramsPerImage][0];
                normHom[2][0] = p[8 + a * this.paramsPerImage][0];
                normHom[2][1] = p[9 + a * this.paramsPerImage][0];
                normHom[2][2] = scaleFactors[a];
                SimpleMatrix simpleHom = new SimpleMatrix(normHom);
                // N⁻¹·H·N undoes the normalization; with f = 0.002 a normalized translation of 0.2
                // becomes 100 pixels, and entries [2][0] and [2][1] are multiplied by f.
                SimpleMatrix simpleHomRecovered =
                    invNormMatrixRef.mult(simpleHom).mult(normMatrixThis);

                //Take over data from invNormMatrix to simpleHoms.
                double[][] homRecovered =
                    MatrixUtils2.toDoubleArray2D(simpleHomRecovered);
                recoveredParams[2 + a * this.paramsPerImage][0] = homRecovered[0][0];
                recoveredParams[3 + a * this.paramsPerImage][0] = homRecovered[0][1];
                recoveredParams[4 + a * this.paramsPerImage][0] = homRecovered[0][2];
                recoveredParams[5 + a * this.paramsPerImage][0] = homRecovered[1][0];
                recoveredParams[6 + a * this.paramsPerImage][0] = homRecovered[1][1];
                recoveredParams[7 + a * this.paramsPerImage][0] = homRecovered[1][2];
                recoveredParams[8 + a * this.paramsPerImage][0] = homRecovered[2][0];
                recoveredParams[9 + a * this.paramsPerImage][0] = homRecovered[2][1];
                // The [2][2] entry comes back unchanged, since both scaling matrices have 1 there.
                scaleFactors[a] = homRecovered[2][2];
            }
        }

        //Compute true RMS with unnormalized data.
        double[][][] frameImageAlignmentPoints = new double[alignmentPoints.length][][];
        double[][][] frameReferenceAlignmentPoints =
            new double[alignmentPoints.length][][];
        for (int i = 0; i < alignmentPoints.length; i++)
        {
            // The raw pixel point arrays are used as they are; computeRms reads only their x and y
            // columns.
            frameImageAlignmentPoints[i] = (double[][]) this.alignmentPoints[i][6];
            frameReferenceAlignmentPoints[i] = (double[][]) this.alignmentPoints[i][7];
        }
        // This RMS is computed from pixel data, so unlike the iteration messages it is not divided
        // by normFactor.
        currentRMS = computeRms(frameImageAlignmentPoints, frameReferenceAlignmentPoints,
                                recoveredParams, this.alignmentPoints, frameIndexToImageIndexMap);

        //Write final RMS.
        message = consoleStartString + "final RMS " +
                  AstroPixelProcessor.rmsFormat.format(currentRMS);
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message,
                                                          null, 0, 0);
        }

        frameImageAlignmentPoints = null;
        frameReferenceAlignmentPoints = null;

        //Prepare multi functional return object. Map back the frame indexes so they get a 1:1
        //mapping with the input data.
        Object[] returnObject = new Object[4];

        //Prepare processed arrays data for output return object.
        double[][] transformCoeffs = new double[nrOfExternalFrames + 1][];
        // One row per frame index 0 to nrOfExternalFrames, whether or not the frame took part in
        // the fit.
        double[][][] corrections = new double[nrOfExternalFrames + 1][][];
        double[] thisCorrectionCoeffs = null;
        double[][] thisK = null;

        for (int i = 0; i <= nrOfExternalFrames; i++)
        {
            // Frames outside the fit get a copy of the identity coefficients with the frame index
            // appended, plus an identity matrix.
            if (frameIndexToImageIndexMap[i] == 0)
            {
                thisCorrectionCoeffs =
                        new double[RadialDistortionMath.identityCoeffsShort.length + 1];
                for (int j = 0; j < RadialDistortionMath.identityCoeffsShort.length; j++)
                {
                    thisCorrectionCoeffs[j] = RadialDistortionMath.identityCoeffsShort[j];
                }
                // The extra last element stores the frame index; e.g. frame 4 ends with 4.0.
                thisCorrectionCoeffs[RadialDistortionMath.identityCoeffsShort.length] = i;
                transformCoeffs[i] = thisCorrectionCoeffs;
                thisCorrectionCoeffs = null;
                corrections[i] = MatrixUtils2.identity(3);
            }
            else
            {
                //Recover frame index from mapping input data and image data.
                int correctedIndex = frameIndexToImageIndexMap[i] - 1;

                thisCorrectionCoeffs =
                        new double[RadialDistortionMath.identityCoeffsShort.length + 1];

                //Convert to distortion correction parameters.
                thisCorrectionCoeffs[0] = centerX[correctedIndex];
                // The coefficient row starts with center x, center y and the half-diagonal, all in
                // pixels.
                thisCorrectionCoeffs[1] = centerY[correctedIndex];
                thisCorrectionCoeffs[2] = radiusScale[correctedIndex];

                //Compute radial coefficients.
                thisCorrectionCoeffs[3] =
                        1d - recoveredParams[0 + correctedIndex * this.paramsPerImage][0] -
                        recoveredParams[1 + correctedIndex * this.paramsPerImage][0];
                // Radial slots: 3 = 1 − k1 − k2, 5 = k1 (the r² coefficient in
                // computePointResidual), 7 = k2 (the r⁴ coefficient), the rest 0. The factor is
                // therefore 1 at r = 1; e.g. k1 = 0.01 and k2 = 0 give 0.99 + 0.01·r², which is
                // 0.9925 at r = 0.5.
                thisCorrectionCoeffs[4] = 0;
                thisCorrectionCoeffs[5] =
                        recoveredParams[0 + correctedIndex * this.paramsPerImage][0];
                thisCorrectionCoeffs[6] = 0;
                thisCorrectionCoeffs[7] =
                        recoveredParams[1 + correctedIndex * this.paramsPerImage][0];
                thisCorrectionCoeffs[8] = 0;
                thisCorrectionCoeffs[9] = 0;
                thisCorrectionCoeffs[10] = 0;
                thisCorrectionCoeffs[11] = 0;

                //Store the frame index after the coefficients.
                thisCorrectionCoeffs[RadialDistortionMath.identityCoeffsShort.length] = i;
                transformCoeffs[i] = thisCorrectionCoeffs;

                //Only belongs to frames different from the identity frame.
                if (correctedIndex != identityIndex)
                {
                    // Other images return their recovered pixel homography, with [2][2] taken from
                    // scaleFactors.
                    thisK = new double[3][3];
                    thisK[0][0] = recoveredParams[2 + correctedIndex * this.paramsPerImage][0];
                    thisK[0][1] = recoveredParams[3 + correctedIndex * this.paramsPerImage][0];
                    thisK[0][2] = recoveredParams[4 + correctedIndex * this.paramsPerImage][0];
                    thisK[1][0] = recoveredParams[5 + correctedIndex * this.paramsPerImage][0];
                    thisK[1][1] = recoveredParams[6 + correctedIndex * this.paramsPerImage][0];
                    thisK[1][2] = recoveredParams[7 + correctedIndex * this.paramsPerImage][0];
                    thisK[2][0] = recoveredParams[8 + correctedIndex * this.paramsPerImage][0];
                    thisK[2][1] = recoveredParams[9 + correctedIndex * this.paramsPerImage][0];
                    thisK[2][2] = this.scaleFactors[correctedIndex];
                }
                else //identityIndex
                {
                    // The identity image returns the identity matrix whatever its block contains.
                    thisK = new double[3][3];
                    thisK[0][0] = 1d;
                    thisK[0][1] = 0d;
                    thisK[0][2] = 0d;
                    thisK[1][0] = 0d;
                    thisK[1][1] = 1d;
                    thisK[1][2] = 0d;
                    thisK[2][0] = 0d;
                    thisK[2][1] = 0d;
                    thisK[2][2] = 1d;
                }

                //Store 3 x3 matrix.
                corrections[i] = thisK;

                thisCorrectionCoeffs = null;
                thisK = null;
            }
        }

        //Safeguard every image has a non null correction.
        for (int i = 0; i < corrections.length; i++)
        {
            // Fills any entry that is still null with the identity, so each frame index has a 3x3
            // matrix.
            if (corrections[i] == null)
            {
                corrections[i] = MatrixUtils2.identity(3);
            }
        }

        //Fill the return object.
        returnObject[0] = transformCoeffs;
        // Element 1 is the pixel RMS, and element 2 is the total number of matched points over all
        // pairs.
        returnObject[1] = new Double(currentRMS);
        returnObject[2] = new Integer(nrOfValidAlignmentPoints);
        returnObject[3] = corrections;

        recoveredParams = null;

        return returnObject;
    }


    /**
     * Function to compute the root mean square of the fit.
     *
     *
     * @param theseAlignmentPointsImages              double[][][]
     * @param theseAlignmentPointsReferences          double[][][]
     * @param params                               double[][]
     * @param alignmentData                             Object[][]
     * @param frameIndexMap                           int[]
     *
     * @return double
     */
    private double computeRms(double[][][] theseAlignmentPointsImages,
                              double[][][] theseAlignmentPointsReferences, double[][] params,
                              Object[][] alignmentData, int[] frameIndexMap)
    {
        // Sets imageIndexA and imageIndexB for each pair, overwriting the caller's values. It sums
        // squared x and y distances between reference and modelled points and divides by the
        // number of points, not by twice that; e.g. squared errors 0.5 and 1.5 give sqrt(2/2) = 1.
        double errorSum = 0;
        int totalAlignmentPoints = 0;
        for (int i = 0; i < theseAlignmentPointsImages.length; i++)
        {
            //Get frame index.
            this.imageIndexA =
                    frameIndexMap[((Integer) alignmentData[i][1]).intValue()] -
                    1;
            this.imageIndexB =
                    frameIndexMap[((Integer) alignmentData[i][0]).intValue()] -
                    1;

            //Image points.
            for (int j = 0; j < theseAlignmentPointsImages[i].length; j++)
            {
                computePointResidual(i, j, theseAlignmentPointsImages,
                                     theseAlignmentPointsReferences,
                                     params);

                // These locals shadow the deltaX and deltaY fields, so the field values written
                // inside computePointResidual are left untouched.
                double deltaX = theseAlignmentPointsReferences[i][j][0] - currentPoint[0];
                double deltaY = theseAlignmentPointsReferences[i][j][1] - currentPoint[1];

                errorSum = errorSum + (deltaX * deltaX) + (deltaY * deltaY);
            }

            //Update counter of total data points.
            totalAlignmentPoints = totalAlignmentPoints + theseAlignmentPointsImages[i].length;
        }

        //Compute RMS.
        double rms = Math.sqrt(errorSum / totalAlignmentPoints);

        // With no points at all the division is 0/0, and the result is NaN.
        return rms;
    }


    /**
     * Function to compute half the sum of squared residuals of the fit.
     *
     *
     * @param theseAlignmentPointsImages              double[][][]
     * @param theseAlignmentPointsReferences          double[][][]
     * @param params                               double[][]
     * @param alignmentData                             Object[][]
     * @param frameIndexMap                           int[]
     *
     * @return double
     */
    private double computeCost(double[][][] theseAlignmentPointsImages,
                               double[][][] theseAlignmentPointsReferences, double[][] params,
                               Object[][] alignmentData, int[] frameIndexMap)
    {
        // Same sum as computeRms, but it returns half of it without averaging, matching the ½‖r‖²
        // cost whose decrease the quadratic model predicts; squared errors 0.5 and 1.5 give 1.0.
        double errorSum = 0d;
        for (int i = 0; i < theseAlignmentPointsImages.length; i++)
        {
            //Get frame index.
            this.imageIndexA =
                    frameIndexMap[((Integer) alignmentData[i][1]).intValue()] -
                    1;
            this.imageIndexB =
                    frameIndexMap[((Integer) alignmentData[i][0]).intValue()] -
                    1;

            //Image points.
            for (int j = 0; j < theseAlignmentPointsImages[i].length; j++)
            {
                computePointResidual(i, j, theseAlignmentPointsImages,
                                     theseAlignmentPointsReferences,
                                     params);

                double deltaX = theseAlignmentPointsReferences[i][j][0] - currentPoint[0];
                double deltaY = theseAlignmentPointsReferences[i][j][1] - currentPoint[1];

                errorSum = errorSum + (deltaX * deltaX) + (deltaY * deltaY);
            }
        }

        return 0.5d * errorSum;
    }



    /**
     * Private function for perturbing a single parameter in model.
     *
     *
     * @param cellIndex                        int
     * @param varIndex                         int
     * @param frameIndex                       int
     * @param rowPosInFrame                    int
     * @param imageCoordXs           double[][][]
     * @param imageCoordYs           double[][][]
     * @param ps                     double[][]
     *
     */
    private void perturbJacobian(int cellIndex, int varIndex, int frameIndex, int rowPosInFrame,
                                 double[][][] imageCoordXs,
                                 double[][][] imageCoordYs, double[][] ps)
    {
        // Indexes at or beyond paramCount arise for the last image, whose block has only two
        // slots; they are ignored and leave those Jacobian entries zero.
        if (varIndex < this.paramCount)
        {
            // Relative step of 1e-5 of the parameter value, or an absolute 1e-5 when the value is
            // zero; e.g. 0.5 gives dP = 5e-6. A negative value gives a negative dP, which the
            // division by 2·dP accounts for.
            double dP = ps[varIndex][0] * 0.00001d;
            if (dP == 0)
            {
                dP = 0.00001d;
            }

            // The parameter is changed in place in ps and restored afterwards, so ps must be the
            // live parameter column and must not be used elsewhere meanwhile.
            double pB = ps[varIndex][0];
            ps[varIndex][0] = ps[varIndex][0] + dP;
            computePointResidual(frameIndex, rowPosInFrame, imageCoordXs, imageCoordYs, ps);
            plusX = currentPoint[0];
            plusY = currentPoint[1];

            ps[varIndex][0] = pB - dP;
            computePointResidual(frameIndex, rowPosInFrame, imageCoordXs, imageCoordYs, ps);
            minusX = currentPoint[0];
            minusY = currentPoint[1];

            // Central difference (model(p+dP) − model(p−dP)) / (2·dP): x goes in row cellIndex and
            // y in row cellIndex + 1.
            jacobian[cellIndex][varIndex] = (plusX - minusX) / (2d * dP);
            jacobian[cellIndex + 1][varIndex] = (plusY - minusY) / (2d * dP);
            // Restoring the saved value, rather than adding dP back, returns p exactly to its
            // former bits.
            ps[varIndex][0] = pB;
        }
    }

    /**
     * Function to compute the modelled position of a single point, after application of the
     * distortion model and the homographies. The result is stored in currentPoint.
     *
     *
     * @param frame                             int
     * @param rowPosInFrame                     int
     * @param points                   double[][][]
     * @param modelPointsUndistort     double[][][]
     * @param p                          double[][]
     *
     */
    private void computePointResidual(int frame, int rowPosInFrame, double[][][] points,
                                      double[][][] modelPointsUndistort,
                                      double[][] p)
    {        
        //Linear radial factors of both frames.
        linearFactorB = unitValue -
                        p[0 + this.imageIndexA * this.paramsPerImage][0] -
                        p[1 + this.imageIndexA * this.paramsPerImage][0];
        // A point of image imageIndexB gets B's radial factor about B's center and is mapped by
        // inv(H_A)·H_B, or by H_B alone when A is the identity image. It is then divided by A's
        // radial factor taken at the observed point. linearFactorB uses A's coefficients and
        // linearFactorA uses B's.
        linearFactorA = unitValue -
                        p[0 + this.imageIndexB * this.paramsPerImage][0] -
                        p[1 + this.imageIndexB * this.paramsPerImage][0];

        //Compute homography composite matrix.
        if( this.imageIndexA != this.identityIndex)
        {
            // H_A is rebuilt from A's block, with [2][2] from scaleFactors.
            matrixA[0][0] = p[2 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[0][1] = p[3 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[0][2] = p[4 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[1][0] = p[5 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[1][1] = p[6 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[1][2] = p[7 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[2][0] = p[8 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[2][1] = p[9 + this.imageIndexA * this.paramsPerImage][0];
            matrixA[2][2] = this.scaleFactors[this.imageIndexA];

            // The composite inv(H_A)·H_B maps B's corrected point into A's coordinates.
            this.inverseMatrixA = MatrixUtils2.invert(matrixA);
            matrixB[0][0] = p[2 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[0][1] = p[3 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[0][2] = p[4 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][0] = p[5 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][1] = p[6 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][2] = p[7 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][0] = p[8 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][1] = p[9 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][2] = this.scaleFactors[this.imageIndexB];
            compositeMatrix =
                    MatrixOperations.multiplyChecked(this.inverseMatrixA, matrixB, null, false, false,
                                                     true);
        }
        else //imageIndexA refers to identity frame.
        {
            //Composite matrix = matrixB only in this case.
            matrixB[0][0] = p[2 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[0][1] = p[3 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[0][2] = p[4 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][0] = p[5 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][1] = p[6 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[1][2] = p[7 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][0] = p[8 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][1] = p[9 + this.imageIndexB * this.paramsPerImage][0];
            matrixB[2][2] = this.scaleFactors[this.imageIndexB];
            // compositeMatrix becomes the same array as matrixB, so it stays valid only until a
            // later call rewrites matrixB.
            compositeMatrix = matrixB;
        }

        //Apply the radial correction of its frame to the point.
        deltaX =
                points[frame][rowPosInFrame][0] - centerX[this.imageIndexB];
        deltaY =
                points[frame][rowPosInFrame][1] - centerY[this.imageIndexB];
        // r is the distance from the center divided by the half-diagonal. The factor (1 − k1 − k2)
        // + k1·r² + k2·r⁴ is therefore exactly 1 at r = 1.
        radialNormA =
                Math.sqrt(deltaX * deltaX + deltaY * deltaY) /
                this.radiusScale[this.imageIndexB];
        radialTermA = p[0 + this.imageIndexB * this.paramsPerImage][0] * radialNormA * radialNormA;
        radialTermA4 =
                p[1 + this.imageIndexB * this.paramsPerImage][0] * radialNormA * radialNormA * radialNormA *
                radialNormA;
        distortionFactorA = linearFactorA + radialTermA + radialTermA4;

        //Compute corrected coordinates.
        mappedX =
                (distortionFactorA * deltaX) + centerX[this.imageIndexB];
        // Example: point (2, 1), center (1, 1), half-diagonal 1.25, k1 = 0.01 and k2 = 0 give r =
        // 0.8 and factor 0.99 + 0.0064 = 0.9964, so the corrected point is (1.9964, 1).
        mappedY =
                (distortionFactorA * deltaY) + centerY[this.imageIndexB];

        //Compute the radial factor of the other frame.
        deltaXB =
                modelPointsUndistort[frame][rowPosInFrame][0] - centerX[this.imageIndexA];
        deltaYB =
                modelPointsUndistort[frame][rowPosInFrame][1] - centerY[this.imageIndexA];
        // A's radial factor is evaluated at the observed point in A, from modelPointsUndistort,
        // not at the projected point.
        radialNormB =
                Math.sqrt(deltaXB * deltaXB + deltaYB * deltaYB) /
                this.radiusScale[this.imageIndexA];
        radialTermB = p[0 + this.imageIndexA * this.paramsPerImage][0] * radialNormB * radialNormB;
        radialTermB4 =
                p[1 + this.imageIndexA * this.paramsPerImage][0] * radialNormB * radialNormB * radialNormB *
                radialNormB;
        distortionFactorB = linearFactorB + radialTermB + radialTermB4;

        // Homogeneous divisor of the projected point; zero yields infinite or NaN coordinates.
        // After projection, the offset from A's center is divided by A's radial factor and the
        // center is added back.
        projectiveDenominator =
                compositeMatrix[2][0] * mappedX + compositeMatrix[2][1] * mappedY +
                compositeMatrix[2][2];

        //Put coordinates in the first element of the vector of model points.
        currentPoint[0] =((((compositeMatrix[0][0] * mappedX + compositeMatrix[0][1] * mappedY +
                             compositeMatrix[0][2]) / projectiveDenominator) -
                           centerX[this.imageIndexA]) / distortionFactorB) + centerX[this.imageIndexA];

        //Put coordinates in the second element of the vector of model points.
        currentPoint[1] =
                ((((compositeMatrix[1][0] * mappedX + compositeMatrix[1][1] * mappedY +
                   compositeMatrix[1][2]) / projectiveDenominator) -
                  centerY[this.imageIndexA]) / distortionFactorB) +
                centerY[this.imageIndexA];
    }


    /**
     * Overridden function from SwingWorker. Releases the working arrays.
     *
     */
    @Override
    public void done()
    {
        // Runs after doInBackground finishes or is cancelled. It clears the inputs and scratch
        // matrices so they can be collected, which leaves the instance unusable for another run;
        // the result held by the SwingWorker is not affected.
        this.alignmentPoints = null;

        residualVector = null;
        jacobian = null;
        jacobianTranspose = null;
        stepVector = null;
        stepTranspose = null;
        gradientDotStep = null;
        hessian = null;
        hessianDenominator = null;
        stepUpdate = null;
        hessianInverse = null;
        trialStep = null;
        candidateStep = null;
        stepDifference = null;
        trialStepTranspose = null;
        predictedChange = null;
        predictedQuadratic = null;
        trialResidual = null;
    }


    /**
     * Runs the registration in the background.
     *
     */
    @Override
    protected Object doInBackground()
    {
        // SwingWorker calls this on a worker thread; the returned array, or null, becomes the
        // value of get().
        return computeRegistration();
    }
}
