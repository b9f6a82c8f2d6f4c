/*
 * Jointly refines each image's intrinsics, radial distortion and rotation angles for a set of
 * overlapping frames by reducing the reprojection error of matched point pairs. solve() first
 * scales all coordinates by one global factor and seeds a packed parameter vector from the initial
 * guesses. It then runs a trust-region loop: each pass builds a central-difference Jacobian,
 * combines a gradient (Cauchy) step with a preconditioned QR step, and accepts or rejects the
 * trial by comparing the actual cost reduction with the predicted one. point() is the model that
 * every cost, RMS and Jacobian routine calls; it reads the current pair's image offsets from
 * fields the caller must set first, and it leaves its prediction in dx and dy. After the loop the
 * parameters are rescaled to pixels and unpacked into per-frame distortion vectors, intrinsic
 * matrices and rotation matrices.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implements Callable so that solve() can run on an executor. An instance keeps scratch matrices
 * and per-pair fields that point() reads and overwrites, so its private methods depend on the
 * order of calls and not only on their arguments.
 */
public class ProjectiveMosaicSolver implements Callable
{
    /**
     * One row per image pair. Entries 0 and 1 are frame indices looked up in frameIdxMap, entries
     * 2 to 5 are Integer image sizes, and entries 6 and 7 are the matched point lists of the two
     * frames.
     */
    private Object[][] alignments;
    private int fixedImageIndex;
    /**
     * Indexed by frame index. A null entry means there is no guess, and solve() then falls back to
     * defaults. These are the caller's arrays, so solve() can replace null rotation entries in
     * place.
     */
    private double[][][] initialIntrinsics;
    private double[][][] initialRotations;
    /**
     * Read at slots 0 and 1 for the distortion center and at slots 5, 7, 9 and 11 for the radial
     * coefficients, the same layout that solve() writes into the distortion vectors it returns.
     */
    private double[][] initialDistortions;
    String message;
    /**
     * Trust-region radius in normalized units. It is halved on rejected steps and kept or grown on
     * accepted ones. solve() never resets it, so a second solve on the same instance starts from
     * the last radius.
     */
    private double lambda = 0.001;
    private final double unity = 1.0;
    private int localFixedIndex;
    /**
     * These arrays are indexed by alignment row, not by image. During the solve they hold half
     * sizes in normalized units. The Sq arrays hold the reciprocal of the squared half size, which
     * point() multiplies into the squared radius.
     */
    private final double []halfWidths;
    private final double []halfHeights;
    private final double []halfWidthsSq;
    private final double []halfHeightsSq;

    /**
     * Parameters is the length of the packed vector and ParamsPerImage the stride between image
     * blocks. imgI and imgJ are the solver indices of the current pair; they must be set, together
     * with ioffset and joffset, before each call to point().
     */
    private int Parameters, ParamsPerImage, imgI, imgJ;
    /**
     * Written by point(): the predicted coordinates that are compared with the pair's second point
     * list.
     */
    private double dx, dy;
    /**
     * Scratch 3x3 matrices reused by every point() call, so no allocation happens per residual. K
     * holds image I's intrinsics, E holds image J's and Kinv holds the inverse of E.
     */
    private final double[][] K = new double[3][3];
    private final double[][] E = new double[3][3];
    private final double[][] Kinv = new double[3][3];
    private final double[][] Rx = new double[3][3];
    private final double[][] Ry = new double[3][3];
    private final double[][] Rz = new double[3][3];
    private final double[][] E2 = new double[3][3];
    private final double[][] tmp = new double[3][3];
    private final double[][] tmpInv = new double[3][3];
    /**
     * The homography built in point(). Inside solve() a local array with the same name shadows
     * this field.
     */
    private final double[][] H = new double[3][3];
    /**
     * Start of image I's and image J's blocks in the packed vector, that is ParamsPerImage times
     * imgI and times imgJ.
     */
    private int ioffset, joffset;
    
    /**
     * Prefix for every console line this solver writes.
     */
    private final static String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC, "+
    "    complex model: ";

    /**
     * Stores references to the caller's arrays, not copies. Writes the constant entries of the
     * rotation and camera matrices once. point() assigns only the entries that vary, so the
     * remaining ones keep these ones and zeros for the life of the instance.
     */
    public ProjectiveMosaicSolver(Object[][] alignments, int fixedImageIndex,
            double[][][] initialK, double[][][] initialR, double[][] initialDistortion)
    {
        this.alignments = alignments;
        this.fixedImageIndex = fixedImageIndex;
        this.initialIntrinsics = initialK;
        this.initialRotations = initialR;
        this.initialDistortions = initialDistortion;
        int numIm = this.alignments.length;
        this.halfWidths = new double[numIm];
        this.halfHeights = new double[numIm];
        this.halfWidthsSq = new double[numIm];
        this.halfHeightsSq = new double[numIm];
        this.Rx[0][0] = unity;
        this.Ry[1][1] = unity;
        this.Rz[2][2] = unity;
        this.K[2][2] = unity;
        this.E[2][2] = unity;
    }

    /**
     * Returns five objects: per-frame distortion vectors, intrinsic matrices, rotation matrices,
     * the final RMS in pixels, and the point count. Too few points, or a failed normal-matrix
     * task, give identity distortions, null matrices and an error of 99999.0. An interrupt seen at
     * the start of an iteration returns null instead.
     */
    public Object[] solve()
    {
        // Upper bound on outer iterations. In practice the loop ends earlier, on a small relative
        // change in RMS or on a collapsed radius.
        int iterToRegister = 10000;
        message = consoleStartString+"starting calculation... ";
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole(
                    "writeLineToConsoleString",
                    0, 0, message, null,
                    0, 0);
        }
        // frameIdxMap maps a frame index to its solver index plus one, and zero marks a frame left
        // out of the solve. The other entries give the number of solved images, the largest frame
        // index and the solver index of the fixed image.
        Object[] res = FrameRegistrar.computeFrameIndexMapping(alignments, fixedImageIndex);
        int[] frameIdxMap = (int[]) res[0];
        int numOfImages = (int) res[1];
        int maxImageIdx = (int) res[2];
        this.localFixedIndex = ( int) res[3];
        int NrOfPoints = 0;
        for (int i = 0; i < alignments.length; i++)
        {
            // The check runs inside the accumulation loop. If one pair has fewer than 14 matches,
            // solve() returns at once, and the NrOfPoints it reports counts only the rows seen up
            // to and including that pair.
            NrOfPoints += ((double[][]) alignments[i][6]).length;
            if (((double[][]) alignments[i][6]).length < 14)
            {
                Object[] result = new Object[5];
                double[][] newDistortion = new double[maxImageIdx + 1][];
                for (int h = 0; h <= maxImageIdx; h++)
                {
                    // Every entry refers to the same identity coefficient array; it is not copied
                    // per frame.
                    newDistortion[h] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort;
                }
                result[0] = newDistortion;
                result[1] = null;
                result[2] = null;
                result[3] = 99999.0;
                result[4] = NrOfPoints;
                message = consoleStartString+
                        "number of alignment points is too low for this model !";
                ConsolePanel.writeLine(message);
                if (RegistrationPanel.progressMonitor != null)
                {
                    RegistrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString",
                            0, 0, message,
                            null, 0, 0);
                }
                return result;
            }
        }
        // projection-relative parameters
        // fx
        // fy
        // cx
        // cy

        // distortion-relative parameters
        // Cdx
        // Cdy
        // C1 q^2
        // C2 q^4
        // C3 q^6
        // C4 q^8

        // at rotation-only relative parameters
        // rotX
        // rotY
        // rotZ
        // 13 parameters per image, the last image has no rotation parameters
        ParamsPerImage = 13;
        // Worked example: with 3 images, Parameters = 2 * 13 + 10 = 36. Image 2's block starts at
        // 26, and its rotation slots would be 36 to 38, which lie outside the vector.
        Parameters = ((numOfImages - 1) * ParamsPerImage) + 10;
        double[] g = new double[Parameters];
        // Parameters-by-Parameters normal matrix for the quadratic model. It shadows the 3x3 field
        // H, which point() keeps using.
        double[][] H = new double[Parameters][Parameters];
        double[] Hg = new double[Parameters];
        double[] pc1 = new double[Parameters];
        double[] pc2 = new double[Parameters];
        double[] step = new double[Parameters];
        double[] Hstep = new double[Parameters];
        double[] pnew = new double[Parameters];
        double[] DiffVec = new double[Parameters];
        // Each match gives two residuals, so this requires more than four residuals per parameter.
        // Example: 36 parameters need at least 73 matches, which is 146 residuals.
        if (NrOfPoints <= 2 * Parameters)
        {
            Object[] result = new Object[5];
            double[][] newDistortion = new double[maxImageIdx + 1][];
            for (int h = 0; h <= maxImageIdx; h++)
            {
                newDistortion[h] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort;
            }
            result[0] = newDistortion;
            result[1] = null;
            result[2] = null;
            result[3] = 99999.0;
            result[4] = NrOfPoints;
            message = consoleStartString+
                    "number of alignment points is too low for this model !";
            ConsolePanel.writeLine(message);
            if (RegistrationPanel.progressMonitor != null)
            {
                RegistrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString",
                        0, 0, message,
                        null, 0, 0);
            }
            return result;
        }

        double[] parameters = new double[Parameters];
        int i, j;

        // s is the reciprocal of the mean distance returned by meanDistanceObjects. All solver
        // arithmetic uses coordinates multiplied by s, and RMS values are divided by s when
        // printed to return to pixels.
        double s = 1.0 / com.dalrivio.registrationDistortionModelling.DistortionMath.meanDistanceObjects(alignments);
        double[][] S = new double[3][3];
        S[0][0] = s;
        S[1][1] = s;
        S[2][2] = unity;
        S[0][2] = 0;
        S[1][2] = 0;
        double[][][] alignedPoints1 = new double[alignments.length][][];
        double[][][] alignedOriPoints1 = new double[alignments.length][][];
        // Points are lifted to homogeneous rows (x, y, 1). The diagonal matrix then scales x and y
        // by s and leaves the third column at one.
        for (i = 0; i < alignments.length; i++)
        {
            double[][] alignedPoints = (double[][]) alignments[i][6];
            alignedOriPoints1[i] = new double[alignedPoints.length][3];
            for (j = 0; j < alignedPoints.length; j++)
            {
                alignedOriPoints1[i][j][0] = alignedPoints[j][0];
                alignedOriPoints1[i][j][1] = alignedPoints[j][1];
                alignedOriPoints1[i][j][2] = unity;
            }
            alignedPoints = null;
            alignedPoints1[i] = com.dalrivio.algebra.MatrixUtils2.multiplyRowsByMatrix(S, alignedOriPoints1[i]);
        }
        alignedOriPoints1 = null;
        S = null;

        double[][] S2 = new double[3][3];
        S2[0][0] = s;
        S2[1][1] = s;
        S2[2][2] = unity;
        S2[0][2] = 0;
        S2[1][2] = 0;
        double[][][] alignedPoints2 = new double[alignments.length][][];
        double[][][] alignedOriPoints2 = new double[alignments.length][][];
        // Same scaling for the second point list of each pair, so both sides of every residual
        // share the same units.
        for (i = 0; i < alignments.length; i++)
        {
            double[][] alignedOriPoints = (double[][]) alignments[i][7];
            alignedOriPoints2[i] = new double[alignedOriPoints.length][3];

            for (j = 0; j < alignedOriPoints.length; j++)
            {
                alignedOriPoints2[i][j][0] = alignedOriPoints[j][0];
                alignedOriPoints2[i][j][1] = alignedOriPoints[j][1];
                alignedOriPoints2[i][j][2] = unity;
            }
            alignedOriPoints = null;
            alignedPoints2[i] = com.dalrivio.algebra.MatrixUtils2.multiplyRowsByMatrix(S2, alignedOriPoints2[i]);
        }
        alignedOriPoints2 = null;
        S2 = null;

        // Half sizes are scaled by s to match the normalized points. Caching the reciprocal
        // squares lets point() multiply instead of divide for every residual.
        for (i = 0; i < alignments.length; i++)
        {
            halfWidths[i] = s * com.dalrivio.registrationDistortionModelling.DistortionMath.halfDiagonal(
                            (int) alignments[i][4], (int) alignments[i][5]);
            halfHeights[i] = s * com.dalrivio.registrationDistortionModelling.DistortionMath.halfDiagonal(
                            ( int) alignments[i][2], (int) alignments[i][3]);
            halfWidthsSq[i] = 1.0 / (halfWidths[i] * halfWidths[i]);
            halfHeightsSq[i] = 1.0 / (halfHeights[i] * halfHeights[i]);
        }

        // Indexed by solver image. These values are used only by the extra per-image terms that
        // are added to the normal equations and to the cost.
        double[] halfWidthsScaledBackOneImage = new double[numOfImages];
        double[] halfHeightsScaledBackOneImage = new double[numOfImages];
        double[] rhoCutoffOneImage = new double[numOfImages];

        // Seeds each solved image's 13-slot block, either from the caller's guesses or from
        // defaults taken from the first alignment row that involves the frame.
        for (i = 0; i < frameIdxMap.length; i++)
        {
            int realImageIndex = frameIdxMap[i] - 1;
            if (realImageIndex >= 0)
            {
                double[] halfSize = null;
                double defaultFocalLength = 5000.0;
                int lowestNrOfPoints = -1;
                // The first row that names this frame supplies its half size, a default focal
                // length of twice the first size value on that side, and the smaller of the row's
                // two point counts.
                for (int pairIdx = 0; pairIdx < alignments.length; pairIdx++)
                {
                    int realIdxJ = frameIdxMap[((Integer) alignments[pairIdx][1]).intValue()] - 1;
                    int realIdxI = frameIdxMap[((Integer) alignments[pairIdx][0]).intValue()] - 1;
                    if (realIdxI == realImageIndex)
                    {
                        halfSize = com.dalrivio.registrationDistortionModelling.DistortionMath.halfSize((Integer) alignments[pairIdx][2], (Integer) alignments[pairIdx][3]);
                        defaultFocalLength = 2 * ((Integer) alignments[pairIdx][2]).intValue();
                        int min = Math.min(alignedPoints1[pairIdx].length, alignedPoints2[pairIdx].length);
                        lowestNrOfPoints = min;
                        break;
                    }
                    else if (realIdxJ == realImageIndex)
                    {
                        halfSize = com.dalrivio.registrationDistortionModelling.DistortionMath.halfSize((Integer) alignments[pairIdx][4], (Integer) alignments[pairIdx][5]);
                        defaultFocalLength = 2 * ((Integer) alignments[pairIdx][4]).intValue();
                        int min = Math.min(alignedPoints1[pairIdx].length, alignedPoints2[pairIdx].length);
                        lowestNrOfPoints = min;
                        break;
                    }
                }
                // Rotation angles are seeded only for frames other than the fixed one; otherwise
                // the three rotation slots stay zero.
                if (i != fixedImageIndex)
                {
                    double[] r;
                    if (initialRotations[i] == null)
                    {

                        // Because initialRotations is the caller's array, the identity substitute
                        // stays there after solve() returns.
                        initialRotations[i] = com.dalrivio.algebra.MatrixUtils2.identity(3);
                        message = consoleStartString+
                                "WARNING initial rotation matrix is null...";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor.updateConsole(
                                    "writeLineToConsoleString",
                                    0, 0,
                                    message, null, 0,
                                    0);
                        }
                        r = com.dalrivio.projections.ProjectionMatrix.matrixToAngles(com.dalrivio.algebra.MatrixUtils2.identity(3), true);
                    }
                    else
                    {
                        r = com.dalrivio.projections.ProjectionMatrix.matrixToAngles(initialRotations[i], true);
                    }
                    parameters[10 + (realImageIndex * ParamsPerImage)] = r[0]; // Rx
                    parameters[11 + (realImageIndex * ParamsPerImage)] = r[1]; // Ry
                    parameters[12 + (realImageIndex * ParamsPerImage)] = r[2]; // Rz
                }
                double[][] K = initialIntrinsics[i];
                if (initialIntrinsics[i] == null)
                {
                    // Without an initial intrinsic matrix, both focal lengths default to the value
                    // found above and the principal point defaults to the half size, all
                    // multiplied by s.
                    parameters[0 + (realImageIndex * ParamsPerImage)] = s * defaultFocalLength;
                    parameters[1 + (realImageIndex * ParamsPerImage)] = s * defaultFocalLength;
                    parameters[2 + (realImageIndex * ParamsPerImage)] = s * halfSize[0];
                    parameters[3 + (realImageIndex * ParamsPerImage)] = s * halfSize[1];
                }
                else
                {
                    parameters[0 + (realImageIndex * ParamsPerImage)] = s * K[0][0];
                    parameters[1 + (realImageIndex * ParamsPerImage)] = s * K[1][1];
                    parameters[2 + (realImageIndex * ParamsPerImage)] = s * K[0][2];
                    parameters[3 + (realImageIndex * ParamsPerImage)] = s * K[1][2];
                }
                if (initialDistortions[i] == null)
                {
                    // Without an initial distortion, the center defaults to the half size and the
                    // four coefficients to tiny values of alternating sign whose sum is zero. The
                    // model therefore starts close to no distortion.
                    parameters[4 + (realImageIndex * ParamsPerImage)] = s * halfSize[0];
                    parameters[5 + (realImageIndex * ParamsPerImage)] = s * halfSize[1];
                    parameters[6 + (realImageIndex * ParamsPerImage)] = 1.0 * (1.0/100000.0);
                    parameters[7 + (realImageIndex * ParamsPerImage)] = -1.0 * (1.0/100000.0);
                    parameters[8 + (realImageIndex * ParamsPerImage)] = 1.0 * (1.0/100000.0);
                    parameters[9 + (realImageIndex * ParamsPerImage)] = -1.0 * (1.0/100000.0);
                }
                else
                {
                    // The center is multiplied by s. The coefficients are not, because the
                    // polynomial variable is the squared radius over the squared half size, and
                    // that ratio does not change when both are scaled by s.
                    parameters[4 + (realImageIndex * ParamsPerImage)] = s * initialDistortions[i][0];
                    parameters[5 + (realImageIndex * ParamsPerImage)] = s * initialDistortions[i][1];
                    parameters[6 + (realImageIndex * ParamsPerImage)] = initialDistortions[i][5];
                    parameters[7 + (realImageIndex * ParamsPerImage)] = initialDistortions[i][7];
                    parameters[8 + (realImageIndex * ParamsPerImage)] = initialDistortions[i][9];
                    parameters[9 + (realImageIndex * ParamsPerImage)] = initialDistortions[i][11];
                }
                halfWidthsScaledBackOneImage[realImageIndex] = s * halfSize[0];
                halfHeightsScaledBackOneImage[realImageIndex] = s * halfSize[1];
                // When no row is found, the cutoff falls back to the value for 10 points.
                if (lowestNrOfPoints == -1) lowestNrOfPoints = 10;
                rhoCutoffOneImage[realImageIndex] = com.dalrivio.algebra.SolverMath.scaleForSize(lowestNrOfPoints);
                // re-express the distortion coefficients in the basis used by the solver
                double newC4 = 0.017857142857142856 * parameters[9 + (realImageIndex * ParamsPerImage)];
                double newC3 = 0.06666666666666667 * parameters[8 + (realImageIndex * ParamsPerImage)]
                        + 0.125 * parameters[9 + (realImageIndex * ParamsPerImage)];
                double newC2 = 0.25 * parameters[7 + (realImageIndex * ParamsPerImage)]
                        + 0.3333333333333333 * parameters[8 + (realImageIndex * ParamsPerImage)]
                        + 0.35714285714285715 * parameters[9 + (realImageIndex * ParamsPerImage)];
                double newC1 = parameters[6 + (realImageIndex * ParamsPerImage)]
                        + 0.75 * parameters[7 + (realImageIndex * ParamsPerImage)]
                        + 0.6 * parameters[8 + (realImageIndex * ParamsPerImage)]
                        + 0.5 * parameters[9 + (realImageIndex * ParamsPerImage)];
                parameters[6 + (realImageIndex * ParamsPerImage)] = newC1;
                parameters[7 + (realImageIndex * ParamsPerImage)] = newC2;
                parameters[8 + (realImageIndex * ParamsPerImage)] = newC3;
                parameters[9 + (realImageIndex * ParamsPerImage)] = newC4;
            }
        }

        double oldError;
        // Cost at the seeded parameters, in normalized units; it also serves as the first
        // reference for the acceptance test.
        double error = computeRms(alignedPoints1, alignedPoints2, parameters, alignments, frameIdxMap);
        message = consoleStartString+
                "initial RMS "+AstroPixelProcessor.rmsFormat.format(error / s);
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole(
                    "writeLineToConsoleString",
                    0, 0, message, null,
                    0, 0);
        }
        double jTj;
        double g2;
        int iter;
        // Each match contributes an x residual and a y residual. Rows 2k and 2k+1 of the Jacobian
        // belong to match k, counted across all pairs in row order.
        int p2 = 2 * NrOfPoints;
        double[] residuals = new double[p2];
        double[][] Jacobian = new double[p2][Parameters];
        double[][] JT = new double[Parameters][p2];
        // Buffers for the QR solve, the preconditioner and the trial point are allocated once and
        // reused on every iteration.
        double[][] qrMatrix = new double[Parameters][Parameters];
        double[] qrDiag = new double[Parameters];
        double[] qrWork = new double[Parameters];
        int[] pivots = new int[Parameters];
        double[] rhs = new double[Parameters];
        double[][] Hessian = new double[Parameters][Parameters];
        double[] gradient = new double[Parameters];
        double[] scaling = new double[Parameters];
        double[] pnewScaled = new double[Parameters];
        double[] trialParams = new double[Parameters];
        double[] errorAndError = new double[2];
        // The label lets the inner step loop end the whole optimization when the radius collapses
        // or progress stalls.
        optimization:
        for (iter = 0; iter < iterToRegister; iter++)
        {
            // Checked once per outer iteration. Returning null here differs from the failure
            // result built after the task below.
            if (Thread.currentThread().isInterrupted())
            {
                return null;
            }
            oldError = error;
            int offsetPoints = 0;
            // Residuals are observed minus predicted. The rows are zeroed because the Jacobian
            // pass writes only the columns of the pair's two images.
            for (int pair = 0; pair < alignedPoints1.length; pair++)
            {
                // imgI comes from row entry 1 and imgJ from entry 0, the same assignment used by
                // computeRms, computeResiduals and computeCost, so point() always sees consistent
                // offsets.
                imgI = frameIdxMap[((Integer) alignments[pair][1]).intValue()] - 1;
                imgJ = frameIdxMap[((Integer) alignments[pair][0]).intValue()] - 1;
                ioffset = ParamsPerImage * imgI;
                joffset = ParamsPerImage * imgJ;
                double[][] xi = alignedPoints1[pair];
                double[][] xj = alignedPoints2[pair];
                for (int pt = 0; pt < alignedPoints1[pair].length; pt++, offsetPoints++)
                {
                    int k = 2 * offsetPoints;
                    residuals[k] = 0.0;
                    residuals[k + 1] = 0.0;
                    Arrays.fill(Jacobian[k], 0.0);
                    Arrays.fill(Jacobian[k + 1], 0.0);
                    double[] xiL = xi[pt];
                    double[] xjL = xj[pt];
                    point(pair, xiL[0], xiL[1], xjL[0], xjL[1], parameters);
                    residuals[k] = xjL[0] - dx;
                    residuals[k + 1] = xjL[1] - dy;
                }
            }
            offsetPoints = 0;
            for (int pair = 0; pair < alignedPoints1.length; pair++)
            {
                double[][] xi = alignedPoints1[pair];
                double[][] xj = alignedPoints2[pair];
                imgI = frameIdxMap[((Integer) alignments[pair][1]).intValue()] - 1;
                imgJ = frameIdxMap[((Integer) alignments[pair][0]).intValue()] - 1;
                ioffset = ParamsPerImage * imgI;
                joffset = ParamsPerImage * imgJ;
                for (int pt = 0; pt < alignedPoints1[pair].length; pt++, ++offsetPoints)
                {
                    // Derivatives of the residuals w.r.t. the parameters A
                    double[] xiL = xi[pt];
                    double[] xjL = xj[pt];
                    int k = 2 * offsetPoints;
                    // All 13 slots of both images are perturbed. Indices past the end of the
                    // vector, such as the last image's rotation slots, are skipped inside
                    // numericalJacobian.
                    for (int param = 0; param < ParamsPerImage; param++)
                    {
                        numericalJacobian(k, param + (imgI * ParamsPerImage), pair, xiL[0], xiL[1], xjL[0], xjL[1], parameters, Jacobian);
                        numericalJacobian(k, param + (imgJ * ParamsPerImage), pair, xiL[0], xiL[1], xjL[0], xjL[1], parameters, Jacobian);
                    }
                } // for all points
            }  // for all image pairs
            // The task receives the Jacobian, a transpose buffer, the residuals and the H and g
            // buffers. The code below reads H as the curvature and g as the gradient of the
            // quadratic model. future.get() blocks, so H and g are complete before they are used.
            Future future
                    = com.dalrivio.algebra.MatrixUtils2.singleExecutor.submit(
                            new com.dalrivio.algebra.ParallelGramTask(
                                    p2, Parameters, Jacobian, JT, residuals, H, g,
                                    AstroPixelProcessor.threadCount));
            try
            {
                future.get();
            }
            catch (InterruptedException | CancellationException | ExecutionException ex)
            {
                // Any failure of the task is turned into the interrupt flag, so the single check
                // below handles interrupts and exceptions alike.
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted())
            {
                Object[] result = new Object[5];
                double[][] newDistortion = new double[maxImageIdx + 1][];
                for (int h = 0; h <= maxImageIdx; h++)
                {
                    newDistortion[h] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort;
                }
                result[0] = newDistortion;
                result[1] = null;
                result[2] = null;
                result[3] = 99999.0;
                result[4] = NrOfPoints;
                message = consoleStartString+
                        " CalculateHessianAndGradientMT encountered an execution exception ! ";
                ConsolePanel.writeLine(message);
                if (RegistrationPanel.progressMonitor != null)
                {
                    RegistrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString",
                            0, 0, message,
                            null, 0, 0);
                }
                return result;
            }
            // For each solved image, adds one term per principal-point and distortion-center slot
            // (5, 6, 3 and 4 in one-based terms), weighted by that image's scaled half size and
            // cutoff.
            for (i = 0; i < frameIdxMap.length; i++)
            {
                int imI = frameIdxMap[i] - 1;
                if (imI >= 0)
                {
                    com.dalrivio.algebra.SolverMath.accumulateNormalEquation(H, g, parameters, 4 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                    com.dalrivio.algebra.SolverMath.accumulateNormalEquation(H, g, parameters, 5 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                    com.dalrivio.algebra.SolverMath.accumulateNormalEquation(H, g, parameters, 2 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                    com.dalrivio.algebra.SolverMath.accumulateNormalEquation(H, g, parameters, 3 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                }
            }

            // alpha = g2 / jTj is the step length that minimizes the quadratic model along g.
            // Example: g = (3, 4) and H = 2I give g2 = 25, jTj = 50 and alpha = 0.5. pc2 equals H
            // times pc1 and is kept for the predicted reduction.
            g2 = com.dalrivio.algebra.VectorMath.dot(g, g);
            com.dalrivio.algebra.VectorMath.multiply(H, g, Hg);
            jTj = com.dalrivio.algebra.VectorMath.dot(g, Hg);
            double alpha, beta;
            double qnorm = 0.0;
            // Compute unlimited step size
            if ((jTj > 0.0) && Double.isFinite(jTj))
            {
                alpha = g2 / jTj;
                for (i = 0; i < Parameters; i++)
                {
                    pc1[i] = -alpha * g[i];
                    pc2[i] = -alpha * Hg[i];
                }
                qnorm = com.dalrivio.registrationDistortionModelling.DistortionMath.norm(pc1);
            }
            else
            {
                // When the curvature along g is not positive, or not finite, the Cauchy step is
                // zero and qnorm stays 0.
                Arrays.fill(pc1, 0.0);
                Arrays.fill(pc2, 0.0);
            }
            // Produces a rescaled matrix and gradient plus a per-parameter scaling. The QR solve
            // works in the scaled variables, and pnew multiplies back by scaling.
            com.dalrivio.algebra.SolverMath.buildJacobiPreconditioner(
                    Parameters, H, g, scaling, Hessian, gradient);
            for (i = 0; i < Parameters; i++)
            {
                rhs[i] = -gradient[i];
            }
            // A rank of zero means the solve gave no usable step, and the gradient-only branch
            // below is then used.
            int rank = com.dalrivio.algebra.PivotedQrSolver.solveLeastSquares(
                    Parameters, Parameters, Hessian, rhs, qrMatrix, qrDiag, pnewScaled, qrWork, pivots);
            // Half the sum of squared residuals at the current parameters, the same measure
            // computeResiduals returns for the trial point.
            double e = computeCost(alignedPoints1, alignedPoints2, parameters, alignments, frameIdxMap);
            double pu_norm = Double.MAX_VALUE, rho = 0.0;
            // The step is rebuilt with a smaller radius until the gain ratio reaches 0.25 or the
            // radius drops below its floor.
            while ((rho < 0.25))
            {
                if (rank > 0)
                {
                    for (int k = 0; k < Parameters; k++)
                    {
                        pnew[k] = scaling[k] * pnewScaled[k];
                    }
                    pu_norm = com.dalrivio.registrationDistortionModelling.DistortionMath.norm(pnew);
                    // The full QR step fits inside the radius. Hstep is set to -g, which is what H
                    // times pnew equals when pnew solves H * pnew = -g exactly.
                    if (pu_norm <= lambda)
                    {
                        System.arraycopy(pnew, 0, step, 0, Parameters);
                        for (i = 0; i < Parameters; i++)
                        {
                            Hstep[i] = -g[i];
                        }
                    }
                    else if (qnorm >= lambda)
                    {
                        // The Cauchy step alone already reaches past the radius, so it is
                        // shortened. Scaling pc1 and pc2 by the same ratio keeps Hstep equal to H
                        // times step. Example: lambda 0.001 and qnorm 0.004 give a ratio of 0.25.
                        double ratio = lambda / qnorm;
                        for (i = 0; i < Parameters; i++)
                        {
                            step[i] = ratio * pc1[i];
                            Hstep[i] = ratio * pc2[i];
                        }
                    }
                    else
                    {
                        // find alpha to ensure quadratic solution at the trust region edge
                        for (i = 0; i < Parameters; i++)
                        {
                            DiffVec[i] = pnew[i] - pc1[i];
                        }
                        // The step lies on the segment from pc1 toward pnew. Hstep blends pc2 and
                        // -g with the same weights, so it stays H times step under the same
                        // assumption as the full-step case.
                        alpha = com.dalrivio.algebra.SolverMath.lineSearchStep(pc1, DiffVec, lambda);
                        for (i = 0; i < Parameters; i++)
                        {
                            step[i] = (1.0 - alpha) * pc1[i] + alpha * pnew[i];
                            Hstep[i] = (1.0 - alpha) * pc2[i] - alpha * g[i];
                        }
                    }
                }
                else
                {
                    // no solution from the solver, use the gradient step
                    if (qnorm > lambda)
                    {
                        // Example: qnorm 0.004 and lambda 0.001 give alpha 0.25. When qnorm is at
                        // or below the radius, the full Cauchy step is used.
                        alpha = lambda / qnorm;
                    }
                    else
                    {
                        alpha = 1.0;
                    }
                    for (i = 0; i < Parameters; i++)
                    {
                        step[i] = alpha * pc1[i];
                        Hstep[i] = alpha * pc2[i];
                    }
                }
                beta = -com.dalrivio.algebra.VectorMath.dot(step, g);
                // Predicted reduction of the quadratic model, -step·g - 0.5 step·H·step. The gain
                // ratio below divides the actual reduction by this value.
                double predictedErrorReduction = beta - 0.5 * com.dalrivio.algebra.VectorMath.dot(step, Hstep);
                for (i = 0; i < Parameters; i++)
                {
                    // The trial point subtracts the step from the current parameters, following
                    // the sign convention of g and Hstep above.
                    trialParams[i] = parameters[i] - step[i];
                }
                // errorAndError receives half the squared sum in slot 0 and the RMS in slot 1.
                computeResiduals(alignedPoints1, alignedPoints2, trialParams, alignments,
                        frameIdxMap, errorAndError);
                double newError = errorAndError[0];
                double tempError = errorAndError[1];
                double rho1 = 0.0, rho3 = 0.0;
                for (i = 0; i < frameIdxMap.length; i++)
                {
                    int imI = frameIdxMap[i] - 1;
                    if (imI >= 0)
                    {
                        // rho1 and rho3 evaluate the same extra terms that
                        // accumulateNormalEquation added, at the current and at the trial
                        // parameters, so the actual and predicted reductions cover the same cost.
                        rho1 += com.dalrivio.algebra.SolverMath.squaredResidual(parameters, 4 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(parameters, 5 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(parameters, 2 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(parameters, 3 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                        rho3 += com.dalrivio.algebra.SolverMath.squaredResidual(trialParams, 4 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(trialParams, 5 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(trialParams, 2 + (imI * ParamsPerImage), halfWidthsScaledBackOneImage[imI], rhoCutoffOneImage[imI])
                                + com.dalrivio.algebra.SolverMath.squaredResidual(trialParams, 3 + (imI * ParamsPerImage), halfHeightsScaledBackOneImage[imI], rhoCutoffOneImage[imI]);
                    }
                }
                // Actual reduction. Example: e + rho1 = 10, newError + rho3 = 9 and a predicted
                // reduction of 2 give rho = 0.5, and the step is accepted if the RMS also fell.
                double rho4 = (e + rho1) - (newError + rho3);
                rho = rho4 / predictedErrorReduction;
                // A ratio of at least 0.25 with an RMS that did not fall still halves the radius.
                // The while loop then ends, because rho is not below 0.25, and the next outer
                // iteration rebuilds the Jacobian at the same parameters.
                if ((rho < 0.25) || (tempError >= error) || Double.isNaN(tempError))
                {
                    // shrink the trust region, stop when it gets too small
                    lambda /= 2.0;
                    // Radius floor: once the radius falls below it, no further steps are tried and
                    // the unpacking below runs with the last accepted parameters.
                    if (lambda < 1e-05)
                        break optimization;
                }
                else
                {
                    // From here error holds the accepted RMS in normalized units; it is divided by
                    // s only for display.
                    error = tempError;
                    message = consoleStartString+
                            "iteration " + AstroPixelProcessor.iterationFormat.format(iter)
                            + " RMS " + AstroPixelProcessor.rmsFormat.format(error / s);
                    // The first report marks a console line, and later reports overwrite the last
                    // line so progress stays on one line.
                    if (iter == 0)
                    {
                        ConsolePanel.writeLineAndMarkStart(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor
                                    .updateConsole(
                                            "writeLineToConsoleAndGetStartOfLastLineString",
                                            0,
                                            0, message, null,
                                            0,
                                            0);
                        }
                    }
                    else
                    {
                        ConsolePanel.replaceLastLine(message);
                        if (RegistrationPanel.progressMonitor != null)
                        {
                            RegistrationPanel.progressMonitor.updateConsole(
                                    "replaceLastLineOfConsoleString",
                                    0, 0,
                                    message, null, 0,
                                    0);
                        }
                    }
                    if (rho > 0.75)
                    {
                        // Worked example: lambda 0.001, rho 0.9 and a QR step length of 0.5 give
                        // min(1024, min(0.5, 0.002)) = 0.002. When rank was zero, pu_norm is still
                        // Double.MAX_VALUE, so only the 1024 cap applies.
                        lambda = Math.min(1024.0, Math.min(pu_norm, lambda * 2.0));
                    }
                    else
                    {
                        lambda = Math.min(1024.0, Math.min(pu_norm, lambda));
                    }
                    System.arraycopy(trialParams, 0, parameters, 0, Parameters);
                    // Relative change in RMS over this outer iteration. Example: oldError 1.0 and
                    // error 0.99995 give -5e-5, below 1e-4, so the optimization stops.
                    double deltaError = (error - oldError) / error;
                    e = newError;
                    if (Math.abs(deltaError) < 0.0001)
                        break optimization;
                }
            }
        }
        double[] tempparams = new double[parameters.length];
        for (i = 0; i < alignedPoints1.length; i++)
        {
            // Half sizes are divided by s and their reciprocal squares recomputed, so point()
            // matches the pixel-scale points and parameters used for the final RMS.
            halfWidths[i] = halfWidths[i] / s;
            halfHeights[i] = halfHeights[i] / s;
            halfWidthsSq[i] = 1.0 / (halfWidths[i] * halfWidths[i]);
            halfHeightsSq[i] = 1.0 / (halfHeights[i] * halfHeights[i]);
        }

        // Transform the parameters back to pixel scale: intrinsics and distortion center are rescaled
        for (int oneImg = 0; oneImg < numOfImages; oneImg++)
        {
            // Slots 0 to 5 hold lengths and are divided by s. Slots 6 to 9 are left as they are,
            // because the normalized squared radius does not depend on the scale.
            tempparams[0 + (oneImg * ParamsPerImage)] = parameters[0 + (oneImg * ParamsPerImage)] / s;
            tempparams[1 + (oneImg * ParamsPerImage)] = parameters[1 + (oneImg * ParamsPerImage)] / s;
            tempparams[2 + (oneImg * ParamsPerImage)] = parameters[2 + (oneImg * ParamsPerImage)] / s;
            tempparams[3 + (oneImg * ParamsPerImage)] = parameters[3 + (oneImg * ParamsPerImage)] / s;
            tempparams[4 + (oneImg * ParamsPerImage)] = parameters[4 + (oneImg * ParamsPerImage)] / s;
            tempparams[5 + (oneImg * ParamsPerImage)] = parameters[5 + (oneImg * ParamsPerImage)] / s;
            tempparams[6 + (oneImg * ParamsPerImage)] = parameters[6 + (oneImg * ParamsPerImage)];
            tempparams[7 + (oneImg * ParamsPerImage)] = parameters[7 + (oneImg * ParamsPerImage)];
            tempparams[8 + (oneImg * ParamsPerImage)] = parameters[8 + (oneImg * ParamsPerImage)];
            tempparams[9 + (oneImg * ParamsPerImage)] = parameters[9 + (oneImg * ParamsPerImage)];
            
            // The last solver image has no rotation slots. Worked example with 3 images: oneImg 2
            // would write slots 36 to 38 of a 36-element vector.
            if (oneImg != numOfImages - 1)
            {
                tempparams[10 + (oneImg * ParamsPerImage)] = parameters[10 + (oneImg * ParamsPerImage)];
                tempparams[11 + (oneImg * ParamsPerImage)] = parameters[11 + (oneImg * ParamsPerImage)];
                tempparams[12 + (oneImg * ParamsPerImage)] = parameters[12 + (oneImg * ParamsPerImage)];
            }
        }

        double[][][] alignPos1 = new double[alignments.length][][];
        double[][][] alignPos2 = new double[alignments.length][][];
        for (i = 0; i < alignments.length; i++)
        {
            // The original pixel point lists. Only their first two columns are read by point().
            alignPos1[i] = (double[][]) alignments[i][6];
            alignPos2[i] = (double[][]) alignments[i][7];
        }
        alignedPoints1 = null;
        alignedPoints2 = null;

        // Final RMS in pixels, returned as result[3].
        error = computeRms(alignPos1, alignPos2, tempparams, alignments, frameIdxMap);

        message = consoleStartString+
                "final RMS " + AstroPixelProcessor.rmsFormat.format(error);
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null)
        {
            RegistrationPanel.progressMonitor.updateConsole(
                    "writeLineToConsoleString",
                    0, 0, message, null,
                    0, 0);
        }
        alignPos1 = null;
        alignPos2 = null;
        Object[] result = new Object[5];

        // Results are sized and indexed by frame index, and solver indices are looked up through
        // frameIdxMap.
        double[][] distortions = new double[maxImageIdx + 1][];
        double[][][] intrinsics = new double[maxImageIdx + 1][3][3];
        double[][][] rotations = new double[maxImageIdx + 1][3][3];
        for (i = 0; i <= maxImageIdx; i++)
        {
            if (frameIdxMap[i] != 0)
            {
                double halfSizeRestored = -1.0;
                // The first row naming this frame gives its half size: halfHeights when the frame
                // is entry 0, halfWidths when it is entry 1. The value stays -1 if no row names
                // it.
                for (int pair = 0; pair < alignments.length; pair++)
                {
                    if (((int) alignments[pair][0]) == i)
                    {
                        halfSizeRestored = halfHeights[pair];
                        break;
                    } 
                    if (((int) alignments[pair][1]) == i)
                    {
                        halfSizeRestored = halfWidths[pair];
                        break;
                    }
                }
                int imgIdx = frameIdxMap[i] - 1;
                double solverC1 = tempparams[6 + (imgIdx * ParamsPerImage)];
                double solverC2 = tempparams[7 + (imgIdx * ParamsPerImage)];
                double solverC3 = tempparams[8 + (imgIdx * ParamsPerImage)];
                double solverC4 = tempparams[9 + (imgIdx * ParamsPerImage)];
                // back to the radial polynomial coefficients
                double radialC1 = solverC1 - 3.0 * solverC2 + 6.0 * solverC3 - 10.0 * solverC4;
                double radialC2 = 4.0 * solverC2 - 20.0 * solverC3 + 60.0 * solverC4;
                double radialC3 = 15.0 * solverC3 - 105.0 * solverC4;
                double radialC4 = 56.0 * solverC4;
                // One slot longer than the identity coefficient array; the extra last slot stores
                // the frame index. Slots not assigned here stay zero.
                distortions[i] = new double[com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort.length + 1];
                distortions[i][0] = tempparams[4 + (imgIdx * ParamsPerImage)];
                distortions[i][1] = tempparams[5 + (imgIdx * ParamsPerImage)];
                distortions[i][2] = halfSizeRestored;
                // Slot 3 is one minus the four radial coefficients.
                distortions[i][3] = 1.0 - radialC1 - radialC2 - radialC3 - radialC4;
                distortions[i][5] = radialC1;
                distortions[i][7] = radialC2;
                distortions[i][9] = radialC3;
                distortions[i][11] = radialC4;
                distortions[i][com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort.length] = i;
                intrinsics[i][0][0] = tempparams[0 + (imgIdx * ParamsPerImage)];
                intrinsics[i][1][1] = tempparams[1 + (imgIdx * ParamsPerImage)];
                intrinsics[i][2][2] = unity;
                intrinsics[i][0][2] = tempparams[2 + (imgIdx * ParamsPerImage)];
                intrinsics[i][1][2] = tempparams[3 + (imgIdx * ParamsPerImage)];
                // The fixed image keeps its initial rotation, because its angles are not used in
                // point() when it is image I. The other images are rebuilt from the refined
                // angles.
                if (imgIdx != localFixedIndex)
                {
                    double[] r = new double[3];
                    r[0] = tempparams[10 + (imgIdx * ParamsPerImage)];
                    r[1] = tempparams[11 + (imgIdx * ParamsPerImage)];
                    r[2] = tempparams[12 + (imgIdx * ParamsPerImage)];
                    double[][] R = com.dalrivio.projections.ProjectionMatrix.anglesToMatrix(r);
                    r = null;
                    rotations[i] = R;
                    R = null;
                }
                else
                {
                    rotations[i] = initialRotations[i];
                }
            }
            else
            {
                // Frames outside the solve get an element-wise copy of the identity coefficients
                // and pass their initial matrices through, which may be null.
                distortions[i] = new double[com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort.length + 1];
                for (int idx = 0; idx < com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort.length; ++idx)
                {
                    distortions[i][idx] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort[idx];
                }
                distortions[i][com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort.length] = i;
                intrinsics[i] = initialIntrinsics[i];
                rotations[i] = initialRotations[i];
            }
        }
        tempparams = null;
        // Null matrices, such as those of frames outside the solve that had no initial guess, are
        // replaced with zero-filled 3x3 matrices, so a successful result carries no null matrices.
        for (i = 0; i < distortions.length; i++)
        {
            if (intrinsics[i] == null)
            {
                intrinsics[i] = new double[3][3];
            }
            if (rotations[i] == null)
            {
                rotations[i] = new double[3][3];
            }
        }
        result[0] = distortions;
        result[1] = intrinsics;
        result[2] = rotations;
        result[3] = error;
        
        result[4] = NrOfPoints;
        return result;
    }
    
    /**
     * Root mean square of the Euclidean residual over every match. Example: residual lengths 3 and
     * 4 give sqrt((9 + 16) / 2), about 3.54. k counts matches, so empty input gives 0 / 0, which
     * is NaN. Sets imgI, imgJ and both offsets per pair, as point() requires.
     */
    private double computeRms(double[][][] alignedPoints1, double[][][] alignedPoints2, double[] parameters, Object[][] topology, int[] frameIdxMap) 
    {
        double RMSTotal = 0; 
        int i, j;
        int k = 0;
        for (i = 0; i < alignedPoints1.length; i++)
        {
            double[][] x0 = alignedPoints1[i];
            double[][] x1  = alignedPoints2[i];
            imgI = frameIdxMap[((int) topology[i][1]) ] - 1;
            imgJ = frameIdxMap[((int) topology[i][0]) ] - 1;
            ioffset = ParamsPerImage * imgI;
            joffset = ParamsPerImage * imgJ;
            for (j = 0; j < alignedPoints1[i].length; j++, ++k)
            {
                point(i, x0[j][0], x0[j][1], x1[j][0], x1[j][1], parameters);
                double resX = alignedPoints2[i][j][0] - dx;
                double resY = alignedPoints2[i][j][1] - dy;
                double rmsij = resX * resX + resY * resY; 
                RMSTotal += rmsij;
            }
        }
        RMSTotal = Math.sqrt(RMSTotal / k);
	    return RMSTotal;
    }
    
    /**
     * Same residual sum as computeRms, with two outputs. Slot 0 holds half the squared sum, for
     * the gain ratio. Slot 1 holds the RMS, for the acceptance test and the progress line.
     */
    private void computeResiduals(double[][][] alignedPoints1, double[][][] alignedPoints2, double[] parameters, Object[][] topology
    		, int[] frameIdxMap, double[] errorAndError)
    {
        double RMSTotal = 0.0, sumErrorSQ = 0.0;
        int i, j;
        int k = 0;
        for (i = 0; i < alignedPoints1.length; i++)
        {
            double[][] x0 = alignedPoints1[i];
            double[][] x1 = alignedPoints2[i];
            imgI = frameIdxMap[((int) topology[i][1]) ] - 1;
            imgJ = frameIdxMap[((int) topology[i][0]) ] - 1;
            ioffset = ParamsPerImage * imgI;
            joffset = ParamsPerImage * imgJ;
            for (j = 0; j < alignedPoints1[i].length; j++, ++k)
            {
                point(i, x0[j][0], x0[j][1], x1[j][0], x1[j][1], parameters);
                double resX = alignedPoints2[i][j][0] - dx;
                double resY = alignedPoints2[i][j][1] - dy; 
                sumErrorSQ += resX * resX + resY * resY; 
            }
        }
        RMSTotal = Math.sqrt(sumErrorSQ / (k));
        errorAndError[0] = 0.5 * sumErrorSQ;
        errorAndError[1] = RMSTotal;
    }
    
    /**
     * Half the sum of squared residuals. This matches errorAndError[0], so the actual reduction in
     * solve() compares like with like.
     */
    private double computeCost(double[][][] alignedPoints1, double[][][] alignedPoints2, double[] parameters
    		, Object[][] topology, int[] frameIdxMap) 
    {
        double e = 0.0;
        int i, j;
        for (i = 0; i < alignedPoints1.length; i++)
        {
            double[][] x0 = alignedPoints1[i];
            double[][] x1 = alignedPoints2[i];
            imgI = frameIdxMap[((int) topology[i][1]) ] - 1;
            imgJ = frameIdxMap[((int) topology[i][0]) ] - 1;
            ioffset = ParamsPerImage * imgI;
            joffset = ParamsPerImage * imgJ;
            for (j = 0; j < alignedPoints1[i].length; j++)
            {
                point(i, x0[j][0], x0[j][1], x1[j][0], x1[j][1], parameters);
                double resX = alignedPoints2[i][j][0] - dx;
                double resY = alignedPoints2[i][j][1] - dy; 
                e = e + resX * resX + resY * resY; 
            }
        }
	    return (0.5 * e); // Return half the SSE
    }
    
    /**
     * Central difference. Shifts A[p1] by plus and minus dk, calls point() at each value, and
     * stores the slope of dx in row k and of dy in row k + 1. A is modified during the call and
     * restored at the end. Indices at or past Parameters are ignored.
     */
    private void numericalJacobian(int k, int p1, int pp
            , double x, double y, double X, double Y, double[] A, double[][] Jacobian) 
    {
        if (p1 < Parameters)
        {
            // The step is relative to the parameter's size. Example: A[p1] = 2.0 gives dk = 2e-5,
            // and the slope is the difference of the two predictions divided by 4e-5. A zero
            // parameter gets an absolute step of 1e-5.
            double dk = A[p1] * 1e-5;
            double R2;
            if (dk == 0) dk = 1e-5;
            double A_p1Temp = A[p1];
            A[p1] = A_p1Temp + dk;
            point(pp, x, y, X, Y, A);
            double a_x = dx; double a_y = dy;
            A[p1] = A_p1Temp - dk;
            point(pp, x, y, X, Y, A);
            R2 = 0.5 / dk;
            Jacobian[k][p1] =(a_x - dx) * R2; Jacobian[k + 1][p1] = (a_y - dy) * R2;
            A[p1] = A_p1Temp;
        }
    }
  
    /**
     * Predicts where point (x, y) of image J lands in image I. It removes J's radial distortion
     * around J's center, maps the result through H, built from I's intrinsics, the rotations and
     * the inverse of J's intrinsics, then applies I's distortion factor. X and Y are used only to
     * evaluate that factor.
     */
    private void point(int pair, double x, double y, double X, double Y, double[] A) 
    {
        // Solver coefficients of both images. The constant term of each polynomial is one minus
        // their sum.
        double Ci1 = A[6 + ioffset]; double Ci2 = A[7 + ioffset]; double Ci3 = A[8 + ioffset]; double Ci4 = A[9 + ioffset];
        double Cj1 = A[6 + joffset]; double Cj2 = A[7 + joffset]; double Cj3 = A[8 + joffset]; double Cj4 = A[9 + joffset];
        double Ci0 = 1.0 - Ci1 - Ci2 - Ci3 - Ci4;
        double Cj0 = 1.0 - Cj1 - Cj2 - Cj3 - Cj4;
        
        int index0 = 10 + joffset; int index1 = 11 + joffset; int index2 = 12 + joffset;
        if (imgI != localFixedIndex)
        {
            int indexI0 = 10 + ioffset; int indexI1 = 11 + ioffset; int indexI2 = 12 + ioffset;
            K[0][0] = A[ioffset];
            K[1][1] = A[1 + ioffset];
            K[0][2] = A[2 + ioffset];
            K[1][2] = A[3 + ioffset];
            E[0][0] = A[joffset];
            E[1][1] = A[1 + joffset];
            E[0][2] = A[2 + joffset];
            E[1][2] = A[3 + joffset];
            
            double angle = A[indexI0];
            double r, s;
            r = Math.cos(angle); s = Math.sin(angle);
            // Only the entries that depend on the angle are written; the diagonal one and the
            // zeros come from the constructor.
            Rx[1][1] = r; Rx[2][2] = r; Rx[1][2] = s; Rx[2][1] = -s;
            angle = A[indexI1];
            r = Math.cos(angle); s = Math.sin(angle);
            Ry[0][0] = r; Ry[2][2] = r; Ry[0][2] = -s; Ry[2][0] = s;
            angle = A[indexI2];
            r = Math.cos(angle); s = Math.sin(angle);
            Rz[0][0] = r; Rz[1][1] = r; Rz[0][1] = s; Rz[1][0] = -s;
            
            com.dalrivio.algebra.MatrixOperations.multiply3x3Into(Rz, Rx, Ry, tmp);
            com.dalrivio.algebra.MatrixInverter.invert3x3(tmp, tmpInv);
            
            // tmp is reused for J's rotation only after tmpInv has saved the inverse of I's
            // rotation, so these steps must stay in this order.
            angle = A[index0];
            r = Math.cos(angle); s = Math.sin(angle);
            Rx[1][1] = r; Rx[2][2] = r; Rx[1][2] = s; Rx[2][1] = -s;
            angle = A[index1];
            r = Math.cos(angle); s = Math.sin(angle);
            Ry[0][0] = r; Ry[2][2] = r; Ry[0][2] = -s; Ry[2][0] = s;
            angle = A[index2];
            r = Math.cos(angle); s = Math.sin(angle);
            Rz[0][0] = r; Rz[1][1] = r; Rz[0][1] = s; Rz[1][0] = -s;
            com.dalrivio.algebra.MatrixOperations.multiply3x3Into(Rz, Rx, Ry, tmp);
        
            com.dalrivio.algebra.MatrixOperations.multiply3x3Into(tmpInv, tmp, E2);
        }
        else
        {
            K[0][0] = A[ioffset];
            K[1][1] = A[1 + ioffset];
            K[0][2] = A[2 + ioffset];
            K[1][2] = A[3 + ioffset];
            E[0][0] = A[joffset];
            E[1][1] = A[1 + joffset];
            E[0][2] = A[2 + joffset];
            E[1][2] = A[3 + joffset];
            
            double angle = A[index0];
            double r, s;
            r = Math.cos(angle); s = Math.sin(angle);
            Rx[1][1] = r; Rx[2][2] = r; Rx[1][2] = s; Rx[2][1] = -s;
            angle = A[index1];
            r = Math.cos(angle); s = Math.sin(angle);
            Ry[0][0] = r; Ry[2][2] = r; Ry[0][2] = -s; Ry[2][0] = s;
            angle = A[index2];
            r = Math.cos(angle); s = Math.sin(angle);
            Rz[0][0] = r; Rz[1][1] = r; Rz[0][1] = s; Rz[1][0] = -s;
            com.dalrivio.algebra.MatrixOperations.multiply3x3Into(Rz, Rx, Ry, E2);
        }
        
        // Kinv is the inverse of image J's intrinsics. Combined with I's intrinsics K and the
        // rotation E2, it gives the pixel-to-pixel homography H.
        com.dalrivio.algebra.MatrixInverter.invert3x3(E, Kinv);
        
        com.dalrivio.algebra.MatrixOperations.multiply3x3Into(K, E2, Kinv, H);
        
        // undistort the point of image j, map it through the homography and redistort it for image i
        double cxJ = A[4 + joffset];
        double cyJ = A[5 + joffset];
        double ddx = x - cxJ;
        double ddy = y - cyJ;
        // rd2 is the squared radius over the squared half size stored for this pair. Cd is the
        // radial polynomial in rd2. Example: with all four coefficients zero, Cd is 1 and the
        // point is unchanged.
        double rd2 = (ddx * ddx + ddy * ddy) * halfHeightsSq[pair];
        double Cd = Cj0 + (Cj1 - 3.0 * Cj2 + 6.0 * Cj3 - 10.0 * Cj4) * rd2
                + (4.0 * Cj2 - 20.0 * Cj3 + 60.0 * Cj4) * rd2 * rd2 + (15.0 * Cj3 - 105.0 * Cj4) * rd2 * rd2 * rd2
                + 56.0 * Cj4 * rd2 * rd2 * rd2 * rd2;
        double xu = Cd * ddx + cxJ;
        double yu = Cd * ddy + cyJ;
        
        double cxI = A[4 + ioffset];
        double cyI = A[5 + ioffset];
        double dxI = X - cxI;
        double dyI = Y - cyI;
        double rd2_1 = (dxI * dxI + dyI * dyI) * halfWidthsSq[pair];
        // Image I's factor is evaluated at the observed point (X, Y), not at the projected one,
        // and it is applied by division.
        double inverseCd = 1.0 / (Ci0 + (Ci1 - 3.0 * Ci2 + 6.0 * Ci3 - 10.0 * Ci4) * rd2_1
                + (4.0 * Ci2 - 20.0 * Ci3 + 60.0 * Ci4) * rd2_1 * rd2_1 + (15.0 * Ci3 - 105.0 * Ci4) * rd2_1 * rd2_1 * rd2_1
                + 56.0 * Ci4 * rd2_1 * rd2_1 * rd2_1 * rd2_1);
        // Homogeneous division of the mapped point.
        double w = 1.0 / (H[2][0] * xu + H[2][1] * yu + H[2][2]);
        double x_1 = (H[0][0] * xu + H[0][1] * yu + H[0][2]) * w;
        double y_1 = (H[1][0] * xu + H[1][1] * yu + H[1][2]) * w;
        
        // The result is written to fields instead of returned, so callers read dx and dy right
        // after the call, before the next point() call overwrites them.
        dx = (x_1 - cxI) * inverseCd + cxI;
        dy = (y_1 - cyI) * inverseCd + cyI;
    } 
    
    /**
     * Runs solve() when the instance is submitted to an executor. A null return means the thread
     * was interrupted at the start of an iteration.
     */
    @Override
    public Object call()
    {
        return solve();
    }
}
