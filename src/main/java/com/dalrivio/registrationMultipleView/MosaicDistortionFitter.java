package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.algebra.ParallelGramTask;
import com.dalrivio.algebra.PivotedQrSolver;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Mosaic aligner that solves for camera intrinsics, rotation angles and radial distortion
 * across all frames of a mosaic layout simultaneously.
 *
 * <p>Parameters are packed as nine values per included frame (four intrinsics, two radial
 * distortion terms and three rotation angles). The last block has no rotation angles,
 * so the parameter vector holds {@code nImages * 9 - 3} values.</p>
 *
 * <p>The optimiser is a trust-region (dogleg) damped least-squares solver. The Gauss-Newton
 * step is found with a preconditioned least-squares solve of the normal equations.</p>
 *
 * <p>This class is designed to run in a background thread.</p>
 */
public class MosaicDistortionFitter implements Callable {


    /** Console log name */
    private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC, " +
            "     simple model: ";
    /** Last console message */
    private String message;

    /** Alignment point observations table
     [i][0] index of the first image
     [i][1] index of the second image
     [i][2] width of the first image
     [i][3] height of the first image
     [i][4] width of the second image
     [i][5] height of the second image
     [i][6] alignment points in the first image
     [i][7] alignment points in the second image
     */
    private Object[][] observations;

    /** Frame whose rotation parameters are not initialised; also passed to the frame index mapping */
    private int skipIndex;

    /**Primary intrinsic guesses */
    private double[][][] initialIntrinsics;
    /** Primary rotation matrices */
    private double[][][] initialRotations;
    /** Primary radial distortion coefficients */
    private double[][] initialRadial;

    /** Trust region radius, adapted after each step. */
    private double damping = .001;

    /**Unit scale */
    private final double unitScale = 1d;

    /** Compact index of the reference frame, which has no rotation parameters */
    private int referenceIndex;

    /**
     * sigmaX and sigmaY are the radius normalisers per observation for the column and row frames.
     * They are in scaled units during the fit and in pixels after it.
     */
    private final double[] sigmaX;
    private final double[] sigmaY;
    /**
     * weightX and weightY are 1/sigma², used to turn squared radii into normalised squared radii.
     */
    private final double[] weightX;
    private final double[] weightY;

    /**Total parameter count */
    private int paramCount;
    /** Parameters per image */
    private int paramsPerImage;

    /** Compact index of the column frame (observation [i][1]) being processed */
    private int colIndex;
    /** Compact index of the row frame (observation [i][0]) being processed */
    private int rowIndex;

    /**
     * projectedX and projectedY are the output of projectPoint. They are overwritten on every
     * call.
     */
    private double projectedX;
    private double projectedY;


    // ------------------------------------------------------------------ //
    //  Scratch buffers -- allocated once, reused across inner loops       //
    // ------------------------------------------------------------------ //

    /** Reusable 3x3 intrinsic scratch matrix for the column frame. */
    private final double[][] intrinsicsA = new double[3][3];

    /** Reusable 3x3 intrinsic scratch matrix for the row frame. */
    private final double[][] intrinsicsB = new double[3][3];

    /** Inverse of the row frame intrinsics. */
    private final double[][] rotationB = new double[3][3];

    /** Reusable 3x3 Rx rotation scratch matrix. */
    private final double[][] rotationX = new double[3][3];

    /** Reusable 3x3 Ry rotation scratch matrix. */
    private final double[][] rotationY = new double[3][3];

    /** Reusable 3x3 Rz rotation scratch matrix. */
    private final double[][] rotationZ = new double[3][3];

    /** Rotation from the row frame to the column frame. */
    private final double[][] rotationTotal = new double[3][3];

    /** Intermediate rotation product used before assembling the full 3x3 rotation. */
    private final double[][] tempRotation = new double[3][3];

    /** Inverse of the column frame rotation. */
    private final double[][] rotationA = new double[3][3];

    /** Homography mapping row frame points to column frame points. */
    private final double[][] homography = new double[3][3];

    /**
     * colOffset and rowOffset are the start of the parameter blocks of the pair being processed.
     * They must be set before calling projectPoint.
     */
    private int colOffset;
    private int rowOffset;



    /**
     * Constructs a new mosaic distortion fitter from previously loaded alignment points
     * and initial state estimates.
     *
     * <p>Some elements of the initial estimates may be {@code null} to indicate missing
     * initial estimates.</p>
     *
     * @param observations   alignment point observations
     * 
     * @param skipIndex  frame whose rotation parameters are not initialised
     * 
     * @param initialIntrinsics    primary intrinsic guesses per frame ({@code [frameIndex][3][3]}), may contain {@code null} entries
     * @param initialRotations     primary rotation matrices per frame ({@code [frameIndex][3][3]}), may contain {@code null} entries
     * @param initialRadial        radial distortion coefficients per frame ({@code [frameIndex][coefficient]}),
     *                             may contain {@code null} entries
     */
    public MosaicDistortionFitter(
            final Object[][] observations,
            final int skipIndex,
            final double[][][] initialIntrinsics,
            final double[][][] initialRotations,
            final double[][] initialRadial) {

        this.observations = observations;
        
            this.skipIndex = skipIndex;

        this.initialIntrinsics = initialIntrinsics;
        this.initialRotations = initialRotations;
        this.initialRadial = initialRadial;

        final int n = this.observations.length;

        this.sigmaX = new double[n];
        this.sigmaY = new double[n];
        this.weightX = new double[n];
        this.weightY = new double[n];

        // Cache constant scratch matrix entries
        rotationX[0][0] = 1d;
        // These constant entries of the axis rotations are never written again. projectPoint fills
        // only the cos and sin entries.
        rotationY[1][1] = 1d;
        rotationZ[2][2] = 1d;
        // The intrinsic scratch matrices keep zero skew and a bottom row of 0, 0, 1. Only the
        // focal and principal point entries change.
        intrinsicsA[2][2] = 1d;
        intrinsicsB[2][2] = 1d;
    }


    /**
     * Runs the optimisation and returns the combined result.
     * @return
     * <ul>
     *   <li>{@code [0]} – {@code double[nFrames][]} &minus; radial distortion
     *       coefficient vectors per frame, with the frame index as the last element.</li>
     *   <li>{@code [1]} – {@code double[nFrames][3][3]} &minus; camera intrinsic
     *       matrices per frame.</li>
     *   <li>{@code [2]} – {@code double[nFrames][3][3]} &minus; rotation matrices
     *       per frame, with the reference frame holding the initial rotation given at
     *       construction time.</li>
     *   <li>{@code [3]} – {@code double} &minus; RMS residual across all alignment
     *       points after the optimisation, in pixels.</li>
     *   <li>{@code [4]} – {@code Integer} &minus; total number of alignment points used.</li>
     * </ul>
     */
    public Object[] solve() {
 
            // solve returns one of three things. If the thread is interrupted at the top of an
            // iteration, it returns null. If there are too few points or the Gram task fails, it
            // returns a failure result with identity radial coefficients for every frame, null
            // intrinsics and rotations, and an RMS of 99999. Otherwise it returns the fitted
            // result.
            message = consoleStartString + "starting calculation... ";
        ConsolePanel.writeLine(message);
            if(RegistrationPanel.progressMonitor != null) {
                 RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                         0, 0, message, null, 0, 0);
            }
             
        // -------------------------------------------------------------- //
        //  Build compact frame index                                     //
        // -------------------------------------------------------------- //
        final Object p[] = FrameRegistrar.computeFrameIndexMapping(observations, skipIndex);
        // framesToInclude is indexed by original frame index. An entry of 0 excludes that frame;
        // any other entry is the compact block index plus one. Every later lookup subtracts one,
        // so a result of -1 means the frame has no parameter block.
        final int[] framesToInclude = (int[]) p[0];
        final int nIncludedFrames = (Integer) p[1];
        final int originalNumberOfImages = (Integer) p[2];
        // The block at referenceIndex contributes no column rotation in projectPoint, and its
        // rotation is copied from initialRotations in the result.
        referenceIndex = (Integer) p[3];

        // Only the first-image point arrays are counted. The residual and Jacobian loops index the
        // second-image array with the same k, so observations[i][6] and [i][7] must have equal
        // length and be paired by position.
        int numberOfObservations = 0;
        for(int i = 0; i < observations.length; i++) {
            numberOfObservations += ((double[][])(observations[i][6])).length;
            
            // Any single pair with fewer than 7 points aborts the whole fit. In that case pp[4]
            // holds only the points counted up to and including this pair.
            if(((double[][])(observations[i][6])).length < 7) {
                final Object[] pp = new Object[5];
            double[][] radial = new double[originalNumberOfImages + 1][];
            for(int j = 0; j <= originalNumberOfImages; j++) {
                // Every entry refers to the same shared identity coefficient array. Unlike the
                // successful result, it carries no trailing frame index.
                radial[j] = RadialDistortionMath.identityCoeffsShort;
            }
            pp[0] = radial;
            pp[1] = null;
            pp[2] = null;
            pp[3] = 99999d;
            pp[4] = numberOfObservations;
    
            message = consoleStartString + "number of alignment points is too low for this model !";
            ConsolePanel.writeLine(message);
        if(RegistrationPanel.progressMonitor != null) {
             RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                     0, 0, message, null, 0, 0);
        }  
            
            return pp;
            }
        }


        // -------------------------------------------------------------- //
        //  Allocate working arrays                                       //
        // -------------------------------------------------------------- //
        paramsPerImage = 9;
        // The last block has no rotation angles, so the count is 6 + 9 per other frame. For
        // example, 4 included frames give 6 + 27 = 33 parameters.
        paramCount = 6 + ((nIncludedFrames - 1) * paramsPerImage);


        final double[] gradient = new double[paramCount];
        final double[][] hessian = new double[paramCount][paramCount];
        final double[] dhVector = new double[paramCount];
        final double[] dxSd = new double[paramCount];
        final double[] dxMd = new double[paramCount];
        final double[] step = new double[paramCount];
        final double[] hStep = new double[paramCount];
        final double[] dxGn = new double[paramCount];
        final double[] diffdx = new double[paramCount];

        
        // The number of points, not residuals, must exceed the parameter count. With 4 frames that
        // means at least 34 points.
        if(numberOfObservations <= paramCount) {
            final Object[] pp = new Object[5];
            double[][] radial = new double[originalNumberOfImages + 1][];
            for(int i = 0; i <= originalNumberOfImages; i++) {
                radial[i] = RadialDistortionMath.identityCoeffsShort;
            }
            pp[0] = radial;
            pp[1] = null;
            pp[2] = null;
            pp[3] = 99999d;
            pp[4] = numberOfObservations;
    
            message = consoleStartString + "number of alignment points is too low for this model !";
            ConsolePanel.writeLine(message);
        if(RegistrationPanel.progressMonitor != null) {
             RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                     0, 0, message, null, 0, 0);
        }  
            
            return pp;
        }

        // Parameter vector, for each included frame:
        //   [fx, fy, cx, cy, k1, k2, rx, ry, rz]
        // the last block has no rotation angles.
        final double[] params = new double[paramCount];

        // All point coordinates are divided by the mean point distance, so that intrinsics and
        // angles have comparable magnitudes in the solver. For example, a mean distance of 500 px
        // gives a scale of 0.002.
        final double scale = unitScale / DistortionMath.meanDistanceObjects(observations);
        final double[][] scaleA = new double[3][3];
        scaleA[0][0] = scale; scaleA[1][1] = scale; scaleA[2][2] = 1d;
        // Only x and y are scaled. The homogeneous coordinate stays 1, so the scaled points are
        // still valid for the homography.
        scaleA[0][2] = 0d; scaleA[1][2] = 0d;
        
        final double[][][] objA = new double[observations.length][][];
        final double[][][] objTA = new double[observations.length][][];
        for(int i = 0; i < observations.length; i++) {
            double[][] obj = (double[][])(observations[i][6]);
            objA[i] = new double[obj.length][3];
            for(int j = 0; j < obj.length; j++) {
                objA[i][j][0] = obj[j][0];
                objA[i][j][1] = obj[j][1];
                objA[i][j][2] = 1d;
            }
            // objTA holds the first-image points in scaled coordinates. These are the row-frame
            // points mapped through the homography.
            objTA[i] = MatrixUtils2.multiplyRowsByMatrix(scaleA, objA[i]);
        }
        
        final double[][] scaleB = new double[3][3];
        scaleB[0][0] = scale; scaleB[1][1] = scale; scaleB[2][2] = 1d;
        scaleB[0][2] = 0d; scaleB[1][2] = 0d;
        
        final double[][][] objB = new double[observations.length][][];
        final double[][][] objTB = new double[observations.length][][];
        for(int i = 0; i < observations.length; i++) {
            double[][] obj = (double[][])(observations[i][7]);
            objB[i] = new double[obj.length][3];
            for(int j = 0; j < obj.length; j++) {
                objB[i][j][0] = obj[j][0];
                objB[i][j][1] = obj[j][1];
                objB[i][j][2] = 1d;
            }
            // objTB holds the second-image points in scaled coordinates. These are the
            // column-frame targets that the residuals compare against.
            objTB[i] = MatrixUtils2.multiplyRowsByMatrix(scaleB, objB[i]);
        }
        
        // Precompute the radial error scale constants used during optimisation
        for(int i = 0; i < observations.length; i++) {
            // sigmaX comes from the second image size and normalises column-frame radii. sigmaY
            // comes from the first image size and normalises row-frame radii. Both are in scaled
            // units here.
            sigmaX[i] = scale * DistortionMath.halfDiagonal(((Integer)(observations[i][4])).intValue(),
                    ((Integer)(observations[i][5])).intValue());
            sigmaY[i] = scale * DistortionMath.halfDiagonal(((Integer)(observations[i][2])).intValue(),
                    ((Integer)(observations[i][3])).intValue());
            // With weight = 1/sigma², the normalised squared radius r2 is 1 at a distance of sigma
            // from the principal point. The distortion polynomial is built so that its factor is
            // exactly 1 there.
            weightX[i] = 1d / (sigmaX[i] * sigmaX[i]);
            weightY[i] =  1d / (sigmaY[i] * sigmaY[i]);
        }
        
        
        // Prior terms that keep each principal point near the image centre
        final double[] modeledErrorScalesXArray = new double[nIncludedFrames];
        final double[] modeledErrorScalesYArray = new double[nIncludedFrames];
        final double[] modeledAlignmentPointsCountArray = new double[nIncludedFrames];
        
        
        // i runs over original frame indices and j is the compact block index. initialIntrinsics,
        // initialRotations and initialRadial are therefore all indexed by i.
        for(int i = 0; i < framesToInclude.length; i++) {
            final int j = framesToInclude[i] - 1;
            if(j >= 0) { 
                double[] halfSizes = null;
                double defaultFocalLength = 5000d;
                int modeledAlignmentPointsCount = -1;
            // This takes the image size and point count from the first observation that contains
            // frame j. defaultFocalLength becomes twice that image's width and serves as the
            // default focal length guess.
            for(int k = 0; k < observations.length; k++) {
                // These writes reuse the shared colIndex and rowIndex fields only as locals. The
                // residual, Jacobian and cost loops set them again before each projectPoint call.
                colIndex = framesToInclude[((Integer)(observations[k][1])).intValue()] - 1;
                rowIndex = framesToInclude[((Integer)(observations[k][0])).intValue()] - 1;
                if(rowIndex == j) {
                        halfSizes = DistortionMath.halfSize(
                                ((Integer)(observations[k][2])).intValue(),
                                ((Integer)(observations[k][3])).intValue());
                                    defaultFocalLength = 2 * ((Integer)(observations[k][2])).intValue();
                                            modeledAlignmentPointsCount = objTA[k].length;
                        final int l = objTB[k].length;
                                        if(l < modeledAlignmentPointsCount) {
                                            modeledAlignmentPointsCount = l;
                                        }
                        break;
                }
                if(colIndex == j) {
                        halfSizes = DistortionMath.halfSize(
                                ((Integer)(observations[k][4])).intValue(),
                                ((Integer)(observations[k][5])).intValue());
                                    defaultFocalLength = 2 * ((Integer)(observations[k][4])).intValue();
                                           modeledAlignmentPointsCount = objTA[k].length;
                        final int l = objTB[k].length;
                                        if(l < modeledAlignmentPointsCount) {
                                            modeledAlignmentPointsCount = l;
                                        }
                        break;
                }
            } 
           
            // Rotation angles go in slots 6-8 of block j. The last block has no such slots,
            // because 6 + (n - 1) * 9 equals paramCount. Only skipIndex may therefore map to the
            // last block, or the write falls past the end of params.
            if(i != skipIndex) {
            // Initialise rotation parameters (indices 6-8 in every frame block)
            final double[] rot;
            // A null entry is replaced in the caller's array. The identity written here is what
            // the result later returns for this frame if it is excluded or is the reference.
            if(initialRotations[i] == null) {
                initialRotations[i] = MatrixUtils2.identity(3);  
     
                message = consoleStartString + "WARNING initial rotation matrix is null...";
                ConsolePanel.writeLine(message);
              if(RegistrationPanel.progressMonitor != null) {
                   RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                           0, 0, message, null, 0, 0);
              }    
                
                rot = ProjectionMatrix.rotationToVector(
                        MatrixUtils2.identity(3), true);
            } else {
                rot = ProjectionMatrix.rotationToVector(initialRotations[i], true); 
            }
            params[6 + (j * paramsPerImage)] = rot[0];
            params[7 + (j * paramsPerImage)] = rot[1];
            params[8 + (j * paramsPerImage)] = rot[2];
            }
            final double[][] k = initialIntrinsics[i];
            
            
            // Use scene centre as initial principal point.
            if(initialIntrinsics[i] == null) {
                // The default focal length is twice the image width in both axes. For a 6000 px
                // wide image this gives 12000 px, which is 24 after scaling by 0.002.
                params[0 + (j * paramsPerImage)] =  scale * defaultFocalLength;
                params[1 + (j * paramsPerImage)] =  scale * defaultFocalLength;
                // halfSizes comes from the search above, so this frame must appear in at least one
                // observation.
                params[2 + (j * paramsPerImage)] =  scale * halfSizes[0];
                params[3 + (j * paramsPerImage)] =  scale * halfSizes[1];
            } else {
                params[0 + (j * paramsPerImage)] =  scale * k[0][0];
                params[1 + (j * paramsPerImage)] =  scale * k[1][1];
                params[2 + (j * paramsPerImage)] =  scale * k[0][2];
                params[3 + (j * paramsPerImage)] =  scale * k[1][2];
           }
            
            
            // Slots 5 and 7 are the same slots that the result uses for the r² and r⁴
            // coefficients.
            if(initialRadial[i] == null) {
                params[4 + (j * paramsPerImage)] =  0.00001d;
                params[5 + (j * paramsPerImage)] =  -0.00001d;
            } else { 
                params[4 + (j * paramsPerImage)] =  initialRadial[i][5];
                params[5 + (j * paramsPerImage)] =  initialRadial[i][7];
            }
            
            modeledErrorScalesXArray[j] = scale * halfSizes[0];
            modeledErrorScalesYArray[j] = scale * halfSizes[1];
            // If no observation supplied a point count, 10 is used when sizing the principal point
            // prior.
            if(modeledAlignmentPointsCount == -1) {
                modeledAlignmentPointsCount = 10;
            }
            modeledAlignmentPointsCountArray[j] =
                    SolverMath.scaleForSize(
                    modeledAlignmentPointsCount);
            
            // Convert the two radial terms into the form used by the model.

            final double shareb = 0.25 * params[5  + (j * paramsPerImage)];
            // This re-expresses (a, b) as (a + 0.75b, 0.25b), the form projectPoint uses. For the
            // defaults a = 1e-5 and b = -1e-5, this gives 2.5e-6 and -2.5e-6.
            final double share = params[4 + (j * paramsPerImage)]
                    + (0.75 * params[5 + (j * paramsPerImage)]);

            params[4 + (j * paramsPerImage)] = share;
            params[5 + (j * paramsPerImage)] = shareb;   
        }
        }
       

        // Get initial RMS
        double rms = computeRms(objTA, objTB, params, observations, framesToInclude);
        
        message = consoleStartString + "initial RMS " +
                AstroPixelProcessor.decimalFormat.format(rms/scale);
          ConsolePanel.writeLine(message);
          if(RegistrationPanel.progressMonitor != null) {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                        0, 0, message, null, 0, 0);
          }
          
        double ddRms = rms;

        // Each point gives two residuals, x then y, at rows 2p and 2p+1. The dense Jacobian grows
        // with points times parameters; for example, 500 points and 33 parameters give a 1000 x 33
        // matrix.
        final int residualCount = numberOfObservations * 2;
        final double[] residuals = new double[residualCount];
        final double[][] jacobian = new double[residualCount][paramCount];
        final double[][] jacobianT = new double[paramCount][residualCount];
        final double[][] qrFactor = new double[paramCount][paramCount];
        final double[] qrCoefficients = new double[paramCount];
        final double[] qrWorkspace = new double[paramCount];
        final int[] pivotsA = new int[paramCount];
        final double[] rhs = new double[paramCount];
        // Preconditioned Hessian solved by the QR least-squares solver
        final double[][] fullHessian = new double[paramCount][paramCount];
        final double[] scaledGradient = new double[paramCount];
        final double[] jacobiScale = new double[paramCount];
        final double[] gnSolution = new double[paramCount];
        final double[] newX = new double[paramCount];
        final double[] residRms = new double[2];

        // The outer loop has a hard cap of 10000 iterations. It normally ends through the relative
        // RMS test or when the trust radius collapses.
        iterationsLoop: for(int iter = 0; iter < 10_000; iter++) {
            if(Thread.currentThread().isInterrupted()) {
                // Returning null here is different from the failure result, so callers must handle
                // both.
                return null;
            }

            final double previousRms = ddRms; 

                int objOffset = 0;
                // This loop also zeroes each Jacobian row. The finite-difference loop below fills
                // only the columns of the two frames in the pair, so every other column must
                // already be zero.
                for(int i = 0; i < objTA.length; i++) {
                    colIndex = framesToInclude[((Integer)(observations[i][1])).intValue()] - 1;
                    rowIndex = framesToInclude[((Integer)(observations[i][0])).intValue()] - 1;
                    colOffset = colIndex * paramsPerImage;
                    rowOffset = rowIndex * paramsPerImage;
                    
                    final double[][] obj1 = objTA[i];
                    final double[][] obj2 = objTB[i];
                    for(int k = 0; k < objTA[i].length; k++) {
                        final int l = (objOffset + k) * 2;
                        residuals[l] = 0d;
                        residuals[l+1] = 0d;
                        Arrays.fill(jacobian[l], 0d);
                        Arrays.fill(jacobian[l+1], 0d);
                      
                        final double[] obj1Element0 = obj1[k];
                        final double[] obj2Element0 = obj2[k];
                        projectPoint(i, obj1Element0[0], obj1Element0[1],
                                obj2Element0[0], obj2Element0[1], params);
                            
                        // The residual is observed minus projected. The Jacobian below holds
                        // derivatives of the projection, which are the negation of the residual's
                        // derivatives.
                        residuals[l] = obj2Element0[0] - projectedX;
                        residuals[l+1] = obj2Element0[1] - projectedY;         
                    } 
                    objOffset += objTA[i].length;
                }
                
                
                // Evaluate Jacobian numerically via central finite differences.
                objOffset = 0;
                for(int i = 0; i < objTA.length; i++) {
              
                    colIndex = framesToInclude[((Integer)(observations[i][1])).intValue()] - 1;
                    rowIndex = framesToInclude[((Integer)(observations[i][0])).intValue()] - 1;
                    colOffset = colIndex * paramsPerImage;
                    rowOffset = rowIndex * paramsPerImage;
                    final double[][] obj1 = objTA[i];
                    final double[][] obj2 = objTB[i];
                    for(int k = 0; k < objTA[i].length; k++) {
                        final double[] obj1Element = obj1[k];
                        final double[] obj2Element = obj2[k];
                        
                        final int l = (objOffset + k) * 2;
                       
                        // kk runs over all 9 slots of both blocks. numericalJacobian ignores
                        // columns at or beyond paramCount, which covers the missing angle slots of
                        // the last block.
                        for(int kk = 0; kk < paramsPerImage; kk++) {
                            numericalJacobian(l, kk + (colIndex * paramsPerImage), 
                                    i, obj1Element[0], obj1Element[1], obj2Element[0], obj2Element[1],
                                    params, jacobian);
                            numericalJacobian(l, kk + (rowIndex * paramsPerImage), 
                                    i, obj1Element[0], obj1Element[1], obj2Element[0], obj2Element[1],
                                    params, jacobian);
                        }         
                    } 
                    objOffset += objTA[i].length;
                } 

          
                final Future future = MatrixUtils2.singleExecutor.submit( 
                             new ParallelGramTask(
                             residualCount,
                             paramCount,
                             jacobian,
                             jacobianT,
                             residuals,
                             hessian,
                             gradient,
                             AstroPixelProcessor.threadCount));
                try {
                    // The Gram task runs on the single-thread executor, and this thread blocks
                    // until it finishes. The Hessian and gradient must be complete before the
                    // prior terms are added to them.
                    future.get();
                } catch(InterruptedException |
                        CancellationException |
                        ExecutionException e) {
                    // The interrupt flag is set again so that the check below takes the failure
                    // path. The flag is still set when solve returns.
                    Thread.currentThread().interrupt();
                }
                if(Thread.currentThread().isInterrupted()) {
                final Object[] pp = new Object[5];
                double[][] radial = new double[originalNumberOfImages + 1][];
                for(int i = 0; i <= originalNumberOfImages; i++) {
                    radial[i] = RadialDistortionMath.identityCoeffsShort;
                }
                pp[0] = radial;
                pp[1] = null;
                pp[2] = null;
                pp[3] = 99999d;
                pp[4] = numberOfObservations;

                message = consoleStartString +
                        " CalculateHessianAndGradientMT encountered an execution exception ! ";
                ConsolePanel.writeLine(message);
              if(RegistrationPanel.progressMonitor != null) {
                    RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                            0, 0, message, null, 0, 0);
              }   
                
                return pp;  
            }
            
            
            // Add the principal point prior terms
            for(int i = 0; i < framesToInclude.length; i++) {
                final int j = framesToInclude[i] - 1;
                if(j >= 0) { 
                    // The principal point prior terms go directly into the normal equations for
                    // slots 2 and 3 of every block. The same terms are added to both costs used in
                    // the gain ratio, so the model and the measured cost describe the same
                    // objective.
                    SolverMath.accumulateNormalEquation(hessian, gradient, params, 2 + (j * paramsPerImage),
                            modeledErrorScalesXArray[j], modeledAlignmentPointsCountArray[j]);
                    SolverMath.accumulateNormalEquation(hessian, gradient, params, 3 + (j * paramsPerImage),
                            modeledErrorScalesYArray[j],  modeledAlignmentPointsCountArray[j]);
                }
            }
            double gradSq = VectorMath.dot(gradient, gradient);
            VectorMath.multiply(hessian, gradient, dhVector);
            // step1Denom is g·Hg. If it is not positive or not finite there is no usable Cauchy
            // step. The Cauchy direction is then zero, and unJumpDirMag stays 0.
            double step1Denom = VectorMath.dot(gradient, dhVector);
 

            // Build Cauchy step direction: cs = -(|g|^2 / D) * g
            double unJumpDirMag = 0d;
            if(step1Denom <= 0d || !Double.isFinite(step1Denom)) {
                Arrays.fill(dxSd, 0d); Arrays.fill(dxMd, 0d);
            } else {
                final double step1numerator = gradSq / step1Denom;
                for(int i = 0; i < paramCount; i++) {
                    dxSd[i] = -step1numerator * gradient[i];
                    // dxMd is H·dxSd, because dhVector is H·g scaled by the same factor.
                    dxMd[i] =  -step1numerator * dhVector[i];
                    
                }
                unJumpDirMag = DistortionMath.norm(dxSd);
            }  

            // Build Jacobi diagonal preconditioner for QR least-squares solve
            SolverMath.buildJacobiPreconditioner(
                    paramCount, hessian, gradient,
                    jacobiScale, fullHessian, scaledGradient);
            // rhs is the negated scaled gradient, so gnSolution holds the Gauss-Newton step in
            // preconditioned coordinates.
            for(int i = 0; i < paramCount; i ++) {     
                rhs[i] = -scaledGradient[i];
            }

            // Solve the preconditioned system for the Gauss-Newton step
            final int rank = PivotedQrSolver.solveLeastSquares(paramCount, paramCount,
                    fullHessian, rhs, qrFactor, qrCoefficients, gnSolution, qrWorkspace, pivotsA);
            
            // This is the data cost at the current params. The prior cost for params is added
            // separately inside the loop.
            double costStartLevenberg = computeCost(
                    objTA, objTB, params, observations, framesToInclude);

            // MAX_VALUE makes the min in the radius update ignore this value when there is no
            // Gauss-Newton step.
            double system1Size = Double.MAX_VALUE;
            double r = 0d;


            // Marquardt inner loop: find a step scale that reduces cost
            do {
                
                if(rank > 0) {
                    for(int i = 0; i < paramCount; i++) {
                        // Multiplying by jacobiScale undoes the Jacobi preconditioning and brings
                        // the step back to parameter units.
                        dxGn[i] = gnSolution[i] * jacobiScale[i];
                    } 
                    // System size
                    system1Size = DistortionMath.norm(dxGn);
               
                    // Select step type based on trust region radius vs damping
                    if(system1Size <= damping) {
                        // In every branch, hStep is kept equal to H·step, so the predicted
                        // reduction needs no further matrix product. In this branch H·dxGn = -g.
                        System.arraycopy(dxGn, 0, step, 0, paramCount);
                        for(int i = 0; i < paramCount; i++) {
                            hStep[i] = -gradient[i];
                        }
                    }
                    else if(unJumpDirMag >= damping) {
                        // Start dx inside trust region
                        final double shrink = damping / unJumpDirMag;
                        for(int i = 0; i < paramCount; i++) {
                            step[i] = shrink * dxSd[i];
                            hStep[i] = shrink * dxMd[i];
                        } 
                    } else {
                        // Interpolate step inside TR
                        for(int i = 0; i < paramCount; i++) {
                            diffdx[i] = dxGn[i] - dxSd[i];
                        }
                        // at blends the Cauchy step with the Gauss-Newton step. The blended step
                        // is built on the line from dxSd to dxGn.
                        final double at = SolverMath.lineSearchStep(dxSd,
                               diffdx, damping); 
                        
                        // Interpolated step
                        for(int i = 0; i < paramCount; i++) {
                            step[i] = (1d - at) * dxSd[i] + at * dxGn[i];
                            hStep[i] = (1d - at) * dxMd[i] - at * gradient[i];
                        }
                    }
                } else {
                    // Without a Gauss-Newton step, use the clamped steepest descent step
                    final double shrink;
                    // Without a Gauss-Newton step, the Cauchy step is limited to the trust radius.
                    if(unJumpDirMag > damping) {
                        shrink = damping / unJumpDirMag;
                    } else {
                        shrink = 1d;
                    }

                    for(int i = 0; i < paramCount; i++) {
                        step[i] = shrink * dxSd[i];
                        hStep[i] = shrink * dxMd[i];
                    } 
                }

                // Predicted cost reduction from quadratic model
                double pcr = (-VectorMath.dot(step, gradient))
                            - (0.5 * (VectorMath.dot(step, hStep))); 

                for(int i = 0; i < paramCount; i++) {
                    // The step is applied by subtraction.
                    newX[i] = params[i] - step[i];
                }
  
                computeResiduals(objTA, objTB, newX, observations, framesToInclude, residRms);

                
                final double ddCost = residRms[0];
                final double ddXrms = residRms[1];

                double costNewton = 0d;
                double costNewtonLevenberg = 0d;
                for(int i = 0; i < framesToInclude.length; i++) {
                    final int j = framesToInclude[i] - 1;
                    if(j >= 0) { 
                        costNewton = costNewton + 
                                SolverMath.squaredResidual(params, 2 + (j * paramsPerImage),
                                modeledErrorScalesXArray[j], modeledAlignmentPointsCountArray[j]) +
                                SolverMath.squaredResidual(params, 3 + (j * paramsPerImage),
                                modeledErrorScalesYArray[j], modeledAlignmentPointsCountArray[j]);
                        costNewtonLevenberg = costNewtonLevenberg +
                                SolverMath.squaredResidual(newX, 2 + (j * paramsPerImage),
                                modeledErrorScalesXArray[j], modeledAlignmentPointsCountArray[j]) +
                                SolverMath.squaredResidual(newX, 3 + (j * paramsPerImage),
                                modeledErrorScalesYArray[j], modeledAlignmentPointsCountArray[j]);
                    }

                }
                 
                  // r is the actual cost reduction, data plus prior, divided by the predicted
                  // reduction. A zero pcr makes r infinite or NaN.
                  r = (costStartLevenberg + costNewton - (ddCost + costNewtonLevenberg)) / pcr;
                  
                // `!(r < 0.25)` is false for NaN, so a NaN ratio is rejected. The step must also
                // lower the RMS.
                if(!(r < 0.25d) && (ddXrms < ddRms)
                        && !Double.isNaN(ddXrms) ) {

                    ddRms = ddXrms;
                    
                    message = consoleStartString + "iteration " +
                 AstroPixelProcessor.integerFormat.format(iter) + " RMS " +
                        AstroPixelProcessor.decimalFormat.format(ddRms/scale);
                
                    if(iter == 0) {
                      ConsolePanel.writeLineAndMarkStart(message);
                      if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString",
                                    0, 0, message, null, 0, 0);
                      } 
                    } else {
                      ConsolePanel.replaceLastLine(message);	
                      if(RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString",
                                    0, 0, message, null, 0, 0);
                      }
                    }
    
                    if(r > 0.75D) {
                        // When the gain is good the radius doubles; otherwise it stays the same.
                        // In both cases it is capped by the Gauss-Newton step length and by 1024.
                        // For example, damping 0.1, r = 0.9 and a step length of 0.05 give a new
                        // radius of 0.05.
                        damping = Math.min((1024d), Math.min(system1Size, 2 * damping));
                    } else {
                        damping = Math.min((1024d), Math.min(system1Size, damping));
                    }

                    // ---- Accept step ----
                    System.arraycopy(newX, 0, params, 0, paramCount);
                    // An accepted step has r of at least 0.25, so the do-while ends after it.
                    costStartLevenberg = ddCost;

                    // The test is on relative RMS change against the start of this outer
                    // iteration. For example, going from 0.5 to 0.49996 is a change of 8e-5, which
                    // stops the fit.
                    if (Math.abs((ddRms - previousRms) / ddRms) < .0001)
                                break iterationsLoop;
                } else {
                    damping /= 2d;
                    // The negated comparison also stops the fit if damping becomes NaN.
                    if (!(damping >= .00001d)) {
                          break iterationsLoop;
                    }
                } 
            } while (r < 0.25d) ;

        }

        // Undo the coordinate scaling
        final double[] result = new double[params.length];
         
        // The weights must be converted back to pixel units before the final RMS and the result
        // coefficients are computed. The normalised radius then matches the unscaled points and
        // parameters.
        for(int i = 0; i < observations.length; i++) {
            sigmaX[i] = sigmaX[i] / scale;
            sigmaY[i] = sigmaY[i] / scale;
            weightX[i] =  1d / (sigmaX[i] * sigmaX[i]);
            weightY[i] =  1d / (sigmaY[i] * sigmaY[i]);
        }
        for(int i = 0; i < nIncludedFrames; i++) {
            // Focal lengths and principal points return to pixels. The radial terms are relative
            // to the normalised radius, and angles are in radians, so neither needs rescaling.
            result[0 + (i * paramsPerImage)] =  params[0 + (i * paramsPerImage)] / scale;
            result[1 + (i * paramsPerImage)] =  params[1 + (i * paramsPerImage)] / scale;
            result[2 + (i * paramsPerImage)] =  params[2 + (i * paramsPerImage)] / scale;
            result[3 + (i * paramsPerImage)] =  params[3 + (i * paramsPerImage)] / scale;
            result[4 + (i * paramsPerImage)] =  params[4 + (i * paramsPerImage)];
            result[5 + (i * paramsPerImage)] =  params[5 + (i * paramsPerImage)];
            
            // The last block has no angles, so its rotation slots in result stay 0.
            if(i != (nIncludedFrames - 1)) {
                result[6 + (i * paramsPerImage)] = params[6 + (i * paramsPerImage)];
                result[7 + (i * paramsPerImage)] = params[7 + (i * paramsPerImage)];
                result[8 + (i * paramsPerImage)] = params[8  + (i * paramsPerImage)];
            }
        } 
        final double[][][] obj1 = new double[observations.length][][];
        final double[][][] obj2 = new double[observations.length][][];
        for(int i = 0; i < observations.length; i++) {
            obj1[i] = ((double[][])(observations[i][6]));
            obj2[i] = ((double[][])(observations[i][7]));
        }
 
        
        // The final RMS is computed on the original pixel points with unscaled parameters, so it
        // is in pixels.
        double rmsNormal = computeRms(obj1, obj2, result, observations, framesToInclude);
        
        message = consoleStartString + "final RMS " +
                AstroPixelProcessor.decimalFormat.format(rmsNormal);
        ConsolePanel.writeLine(message);
      if(RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0, 0, message, null, 0, 0);
      }  
        
        
        final Object[] pp = new Object[5];
        final double[][] k = new double[originalNumberOfImages + 1][];
        final double[][][] kk = new double[originalNumberOfImages + 1][3][3];
        final double[][][] r = new double[originalNumberOfImages + 1][3][3];
        for(int i = 0; i <= originalNumberOfImages; i++) {
            // Excluded frames get the identity coefficients with the frame index appended, plus
            // the caller's initial matrices.
            if(framesToInclude[i] == 0) {
                k[i] = new double[RadialDistortionMath.identityCoeffsShort.length + 1];
                for(int j = 0; j < RadialDistortionMath.identityCoeffsShort.length; j++) {
                    k[i][j] = RadialDistortionMath.identityCoeffsShort[j];
                }
                k[i][RadialDistortionMath.identityCoeffsShort.length] = i;
                kk[i] = initialIntrinsics[i];
                r[i] = initialRotations[i];
                continue;
            }
            double modeledErrorScale = -1d;
            // observations hold original frame indices. The normaliser is the sigma of whichever
            // side of the first matching pair the frame occupies, which is now in pixels.
            for(int j = 0; j < observations.length; j++) {
                if(((Integer)(observations[j][0])).intValue() == i) {
                    modeledErrorScale = sigmaY[j];
                    break;
                } else if(((Integer)(observations[j][1])).intValue() == i) {
                    modeledErrorScale = sigmaX[j];
                    break;
                }
            }
            
            final int j = framesToInclude[i] - 1;
                        
            double shareb = result[5  + (j * paramsPerImage)];
            double share = result[4 + (j * paramsPerImage)];
            
            // These are the coefficients of the factor that projectPoint evaluates. c0 is the r²
            // term and c1 is the r⁴ term, and k[3] makes the three terms sum to 1. For example,
            // share = 0.01 and shareb = 0.002 give c0 = 0.004, c1 = 0.008 and k[3] = 0.988.
            final double c0 = share - (3 * shareb);
            final double c1 = 4 * shareb;
            // Indices up to 11 are written explicitly, so identityCoeffsShort must have at least
            // 12 entries. The frame index goes in the extra last slot.
            k[i] = new double[RadialDistortionMath.identityCoeffsShort.length + 1];
            k[i][0] = result[2 + (j * paramsPerImage)];
            k[i][1] = result[3 + (j * paramsPerImage)];
            // k[2] is the radius normaliser in pixels; at that distance the distortion factor is
            // 1.
            k[i][2] = modeledErrorScale;
            k[i][3] = 1d - c0 - c1;
            k[i][4] = 0d;
            k[i][5] = c0;
            k[i][6] = 0d;
            k[i][7] = c1;
            k[i][8] = 0d;
            k[i][9] = 0d;
            k[i][10] = 0d;
            k[i][11] = 0d;
            k[i][RadialDistortionMath.identityCoeffsShort.length] = i;
            

            kk[i][0][0] = result[0 + (j * paramsPerImage)];
            kk[i][1][1] = result[1 + (j * paramsPerImage)];
            kk[i][2][2] = 1.0d;
            kk[i][0][2] = result[2 + (j * paramsPerImage)];
            kk[i][1][2] = result[3 + (j * paramsPerImage)];
            if(j == referenceIndex) {
                r[i] = initialRotations[i];
            } else {
                // Convert the rotation angles back to a rotation matrix
                final double[] rot = new double[3];
                rot[0] = result[6 + (j * paramsPerImage)];
                rot[1] = result[7 + (j * paramsPerImage)];
                rot[2] = result[8 + (j * paramsPerImage)];
                    final double[][] rotI = ProjectionMatrix.vectorToRotation(rot);
                r[i] = rotI;
            } 
        }
        // Replace missing matrices with empty ones
        for(int i = 0; i < k.length; i++) {
            // Missing matrices become all-zero matrices, not identity.
            if(kk[i] == null) {
                kk[i] = new double[3][3];
            }
            if(r[i] == null) {
                r[i] = new double[3][3];
            }
        }
        
        pp[0] = k;
        pp[1] = kk;
        pp[2] = r;
        pp[3] = rmsNormal;
        pp[4] = numberOfObservations;
          
        return pp; 
    }
 
 
  
    /**
     * Computes the RMS reprojection residual across all observations.
     *
     * @param params current parameter vector
     *
     * @return RMS residual in the units of the given points
     */
    private double computeRms(double[][][] obj1, double[][][] obj2,
            double[] params, Object[][] observations, int[] frameToIndex) {

        double errXandY = 0d;

        int countObservations = 0;
        for(int i = 0; i < obj1.length; i++) {
            final double[][] obj1a = obj1[i];
            final double[][] obj2a = obj2[i];
                colIndex = frameToIndex[((Integer)(observations[i][1])).intValue()] - 1;
                rowIndex = frameToIndex[((Integer)(observations[i][0])).intValue()] - 1;
                colOffset = colIndex * paramsPerImage;
                rowOffset = rowIndex * paramsPerImage;
            for(int j = 0; j < obj1[i].length; j++) { 
                final double[] obj1Element = obj1a[j];
                final double[] obj2Element = obj2a[j];

                projectPoint(i, obj1Element[0], obj1Element[1],
                        obj2Element[0], obj2Element[1], params);
                final double dX = obj2[i][j][0] - projectedX;
                final double dY = obj2[i][j][1] - projectedY;
                
                errXandY = errXandY + (dX * dX) + (dY * dY);
            }
            countObservations += obj1[i].length;
        }

        // If there are no points, this divides by zero and gives NaN.
        return Math.sqrt(errXandY / (double) countObservations);
    }


    /**
     * Evaluates residual vector, then computes cost and RMS in one pass.
     * 
     * @param out must have length of 2
     * out[0] = cost
     * out[1] = RMS
     */
    private void computeResiduals(
            final double [][][] obj1, final double[][][] obj2,
            final double[] params,
            final Object[][] observations, int[] frameToIndex,
            double[] out) {

        double errXandY = 0d;

        int countObservations = 0;
        for(int i = 0; i < obj1.length; i++) {
            final double[][] obj1a = obj1[i];
            final double[][] obj2a = obj2[i];
                colIndex = frameToIndex[((Integer)(observations[i][1])).intValue()] - 1;
                rowIndex = frameToIndex[((Integer)(observations[i][0])).intValue()] - 1;
                colOffset = colIndex * paramsPerImage;
                rowOffset = rowIndex * paramsPerImage;
            for(int j = 0; j < obj1[i].length; j++) { 
                final double[] obj1Element = obj1a[j];
                final double[] obj2Element = obj2a[j];

                projectPoint(i, obj1Element[0], obj1Element[1],
                        obj2Element[0], obj2Element[1], params);
                final double dX = obj2[i][j][0] - projectedX;
                final double dY = obj2[i][j][1] - projectedY;
                
                errXandY = errXandY + (dX * dX) + (dY * dY);
            }
            countObservations += obj1[i].length;
        }
 
        out[0] = 0.5 * errXandY;
        out[1] = Math.sqrt(errXandY / (double) countObservations);
    }

    /**
     * Evaluates cost alone (half the sum of squared residuals).  Used when the separate
     * RMS scalar is not required.
     *
     * @param params current parameter vector
     *
     * @return cost
     */
    private double computeCost(final double[][][] obj1,
            final double[][][] obj2,
            final double[] params, Object[][] observations, int[] frameToIndex) {

        double errXandY = 0d;

        for(int i = 0; i < obj1.length; i++) {
            final double[][] obj1a = obj1[i];
            final double[][] obj2a = obj2[i];
            colIndex = frameToIndex[((Integer)(observations[i][1])).intValue()] - 1;
            rowIndex = frameToIndex[((Integer)(observations[i][0])).intValue()] - 1;
            colOffset = colIndex * paramsPerImage;
            rowOffset = rowIndex * paramsPerImage;
            for(int j = 0; j < obj1[i].length; j++) { 
                final double[] obj1Element = obj1a[j];
                final double[] obj2Element = obj2a[j]; 

                 projectPoint(i, obj1Element[0], obj1Element[1],
                        obj2Element[0], obj2Element[1], params);
                final double dX = obj2[i][j][0] - projectedX;
                final double dY = obj2[i][j][1] - projectedY; 

                errXandY = errXandY + (dX * dX) + (dY * dY);
            }
        }
         
        return 0.5 * errXandY;
    }


    /**
     * Computes one column of the Jacobian by perturbing the parameter at {@code column}
     * by a small relative step and evaluating the finite difference.
     *
     * @param rowStart   first row of the observation block to fill
     * @param column     parameter index to perturb
     * @param params    current parameter vector
     * @param j          output Jacobian
     */
    private void numericalJacobian(final int rowStart, final int column,
            final int frame,
            final double cameraX, final double cameraY,
            final double x2, final double y2,
            final double[] params, final double[][] j) {

        // Skip columns outside the parameter vector
        if(column < paramCount) {
            // The finite-difference step is relative, 1e-5 of the parameter. For example, a value
            // of 2.0 gives dP = 2e-5. A negative parameter gives a negative dP, and the central
            // difference is still correct.
            double dP = params[column] * .00001d;
            
            // If the parameter is zero
            // Assign dP to a very small absolute value
            if(dP == 0d) {
                dP = .00001d;
            }

            final double p1 = params[column];

            params[column] = p1 + dP;
            // projectPoint reads colOffset and rowOffset from fields, so the caller must have set
            // them for this observation.
            projectPoint(frame, cameraX, cameraY,
                   x2, y2, params);
            final double px = projectedX;
            final double py = projectedY;

            params[column] = p1 - dP;
            projectPoint(frame, cameraX, cameraY,
                    x2, y2, params);
            final double pxdm = projectedX;
            final double pydm = projectedY;

            // A 2-point numerical approximation to the first derivative
            // of the residuals function is calculated, and stored in the j matrix
            final double dpi = 0.5d / dP;
            j[rowStart][column] =  (px - pxdm) * dpi;
            j[rowStart + 1][column] =  (py - pydm) * dpi;

            // The parameter must be restored exactly, because the same params array is perturbed
            // for every column.
            params[column] = p1;
        }

    }

    /**
     * Projects a single 2-D point of the row frame into the column frame under the mosaic
     * model and stores the result in {@code projectedX} and {@code projectedY}.
     *
     * @param frame    index of the observation whose radial weights are used
     * @param cameraX   observed X coordinate in the row frame
     * @param cameraY   observed Y coordinate in the row frame
     * @param x2   observed X coordinate in the column frame
     * @param y2   observed Y coordinate in the column frame
     * @param params     parameter vector
     */
    private void projectPoint(final int frame,
            final double cameraX, final double cameraY,
            final double x2, final double y2,
            final double[] params) {

   // Radial terms of the column frame (k2, k3) and of the row frame (k4, k5)
   final double k2 = params[4 + colOffset];
   final double k3 = params[5 + colOffset];
   final double k4 = params[4 + rowOffset];
   final double k5 = params[5 + rowOffset];

   // r2 and r2b are the constant terms. They make the factor 1 + c0 (r2 - 1) + c1 (r2² - 1), which
   // equals 1 at a normalised radius of 1.
   final double r2 = 1d - k2 - k3;
   final double r2b = 1d - k4 - k5; 

   // Rotation angles of the row frame
   final int offset7 = 6 + rowOffset;
   final int offset8 = 7 + rowOffset;
   final int offset9 = 8 + rowOffset;

    // When the column frame is the reference it has no angles, and the total rotation is just the
    // row rotation.
    if(colIndex != referenceIndex) {
        // Rotation angles of the column frame
        final int offset4 = 6 + colOffset;
        final int offset5 = 7 + colOffset;
        final int offset6 = 8 + colOffset;

        intrinsicsA[0][0] = params[0 + colOffset];
        intrinsicsA[1][1] = params[1 + colOffset];
        intrinsicsA[0][2] = params[2 + colOffset];
        intrinsicsA[1][2] = params[3 + colOffset];
        
        intrinsicsB[0][0] = params[0 + rowOffset];
        intrinsicsB[1][1] = params[1 + rowOffset];
        intrinsicsB[0][2] = params[2 + rowOffset];
        intrinsicsB[1][2] = params[3 + rowOffset];
        
            double angle = params[offset4];
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // Only the cos and sin entries are written. The 1s and 0s set in the constructor must
            // stay untouched.
            rotationX[1][1] = cos;
            rotationX[2][2] = cos;

            rotationX[1][2] = sin;
            rotationX[2][1] = -sin;

            angle = params[offset5];
            cos = Math.cos(angle);
            sin = Math.sin(angle);

            rotationY[0][0] = cos;
            rotationY[2][2] = cos;

            rotationY[0][2] = -sin;
            rotationY[2][0] = sin;

            angle = params[offset6];
            cos = Math.cos(angle);
            sin = Math.sin(angle);

            rotationZ[0][0] = cos;
            rotationZ[1][1] = cos;

            rotationZ[0][1] = sin;
            rotationZ[1][0] = -sin;

        MatrixOperations.sandwich3x3Into(rotationZ, rotationX, rotationY,
                tempRotation);

        // rotationA is the inverse of the column rotation, so the total rotation is R_col⁻¹ ·
        // R_row.
        MatrixInverter.invert3x3(tempRotation, rotationA);
        
                angle = params[offset7];
                cos = Math.cos(angle);
                sin = Math.sin(angle);

                rotationX[1][1] = cos;
                rotationX[2][2] = cos;

                rotationX[1][2] = sin;
                rotationX[2][1] = -sin;

                angle = params[offset8];
                cos = Math.cos(angle);
                sin = Math.sin(angle);

                rotationY[0][0] = cos;
                rotationY[2][2] = cos;

                rotationY[0][2] = -sin;
                rotationY[2][0] = sin;

                angle = params[offset9];
                cos = Math.cos(angle);
                sin = Math.sin(angle);

                rotationZ[0][0] = cos;
                rotationZ[1][1] = cos;

                rotationZ[0][1] = sin;
                rotationZ[1][0] = -sin;

        MatrixOperations.sandwich3x3Into(rotationZ, rotationX, rotationY,
                tempRotation);

        MatrixOperations.multiply3x3Into(rotationA, tempRotation,
                rotationTotal);
    } else {
        intrinsicsA[0][0] = params[0 + colOffset];
        intrinsicsA[1][1] = params[1 + colOffset];
        intrinsicsA[0][2] = params[2 + colOffset];
        intrinsicsA[1][2] = params[3 + colOffset];
        intrinsicsB[0][0] = params[0 + rowOffset];
        intrinsicsB[1][1] = params[1 + rowOffset];
        intrinsicsB[0][2] = params[2 + rowOffset];
        intrinsicsB[1][2] = params[3 + rowOffset];

        // The reference frame has no rotation; only the row frame rotation is used
        double angle = params[offset7];
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

            rotationX[1][1] = cos;
            rotationX[2][2] = cos;

            rotationX[1][2] = sin;
            rotationX[2][1] = -sin;

            angle = params[offset8];
            cos = Math.cos(angle);
            sin = Math.sin(angle);

            rotationY[0][0] = cos;
            rotationY[2][2] = cos;

            rotationY[0][2] = -sin;
            rotationY[2][0] = sin;

            angle = params[offset9];
            cos = Math.cos(angle);
            sin = Math.sin(angle);

            rotationZ[0][0] = cos;
            rotationZ[1][1] = cos;

            rotationZ[0][1] = sin;
            rotationZ[1][0] = -sin;

        MatrixOperations.sandwich3x3Into(rotationZ, rotationX, rotationY,
                rotationTotal);
    }
    
    // rotationB holds the inverse of the row intrinsics.
    MatrixInverter.invert3x3(intrinsicsB, rotationB);

        // The homography is K_col · R · K_row⁻¹, taking row-frame pixels to column-frame pixels.
        MatrixOperations.sandwich3x3Into(intrinsicsA, rotationTotal, rotationB,
                homography);

   // Distort the row frame point about its principal point
   final double centerXk = params[2 + rowOffset];
   final double centerYk = params[3 + rowOffset];

   final double dxk = cameraX - centerXk;
   final double dyk = cameraY - centerYk;
   
   // frame here is the observation index, so the weights come from that pair's image sizes.
   final double r2k = (dxk * dxk + dyk * dyk) * weightY[frame];

   // This is the forward distortion factor of the row frame, applied about its principal point.
   final double distMultkXk = r2b + (k4 - 3d * k5) * r2k + 4d * k5 * r2k * r2k;

   final double xk = distMultkXk * dxk + centerXk;
   final double yk = distMultkXk * dyk + centerYk;

   // Inverse distortion factor of the column frame, evaluated at the observed column point
   final double centerXt = params[2 + colOffset];
   final double centerYt = params[3 + colOffset];

   final double dxt = x2 - centerXt;
   final double dyt = y2 - centerYt;

   final double r2t = (dxt * dxt + dyt * dyt) * weightX[frame];
   // The column factor is evaluated at the observed column point, not at the projection, and then
   // inverted. The projected point therefore depends on x2 and y2, which the finite differences
   // hold fixed.
   final double r2nt = 1d / (r2 + (k2 - 3d * k3) * r2t + 4d * k3 * r2t * r2t);

   // Map the distorted row point through the homography
   final double tempACp11 = 1d / (homography[2][0] * xk +
           homography[2][1] * yk + homography[2][2]);

   final double hx = (homography[0][0] * xk +
           homography[0][1] * yk +
           homography[0][2]) * tempACp11;
   final double hy = (homography[1][0] * xk +
           homography[1][1] * yk +
           homography[1][2]) * tempACp11;

       projectedX = (hx - centerXt) * r2nt + centerXt;
       projectedY = (hy - centerYt) * r2nt + centerYt;

    }
   

    /**
     * solve writes shared instance fields, including the offsets, scratch matrices, sigmas and
     * damping. One instance must not run two solves at the same time.
     */
    @Override
    public Object call() {
        return solve();
    }

}
