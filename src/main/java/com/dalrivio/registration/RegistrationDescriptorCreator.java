/*
 * Holds tuning constants and working state for matching star patterns between a source and a
 * target frame, along with the geometric and sorting helpers that work uses. setupShapeLimits
 * derives the required star count, minimum overlap and kd-tree depth from a star count and a shape
 * name, and configureStarLimits sets per-block star limits from a scale and the same name. The
 * similarity-transform methods map points through the scale, rotation and shift fixed by two
 * source points and their reference counterparts. addOrUpdatePoint keeps one row per (s, t) key.
 * saveState, emptyState, restoreState and releaseData move state through positional Object arrays.
 */
package com.dalrivio.registration;

import com.dalrivio.KDtrees.KdTree;

import java.util.Arrays;

public class RegistrationDescriptorCreator {

    /**
     * These shape names are compared with equals in setupShapeLimits and configureStarLimits. A
     * name matching none of the first three, automaticDescriptorString included, leaves the
     * shape-dependent fields of both methods unchanged.
     */
    public static final String triangleDescriptorsString = "triangles";
    public static final String quadrilateralDescriptorsString = "quadrilaterals";
    public static final String pentagonDescriptorsString = "pentagons";
    public static final String automaticDescriptorString = "automatic";


    public static final int maximumNumberOfDescriptors = 10000000;
    public static final int maxDescriptorWorkersPerScale = 1000;

    // Star selection parameters
    public static final int maximumStarCountInBlock = 25;
    /**
     * These are the scale-1 per-block limits for configureStarLimits. Triangles and quadrilaterals
     * drop by 4 at scale 2 and by 8 from scale 3, and pentagons by 5 and 10, so the limits span 12
     * to 20 and 15 to 25.
     */
    public static final int maximumStarCountInBlockLimitReferenceTriangles = 20;
    public static final int maximumStarCountInBlockLimitReferenceQuads = 20;
    public static final int maximumStarCountInBlockLimitReferencePentagons = 25;



    // normal mode minimum star pairs
    public static final int minimumStarPairsNoDDCNormal = 4;
    public static final int minimumStarPairsNoDDCMosaic = 4;

    public static final int starsRequiredForHypothesis = 7;
    public static final int minimumStarPairsDDCNormalSimple = 7;
    public static final int minimumStarPairsDDCNormalComplex = 12;
    public static final int minimumStarPairsDDCMosaicSimple = 7;
    public static final int minimumStarPairsDDCMosaicComplex = 14;


    public static final int minimumStarPairsDDCNormal = 7;
    public static final int minimumStarPairsDDCMosaic = 7;

    // Fine Registration parameters
    public static final int limitOfFramesToNicelyRegister = 8;
    /**
     * restoreState fills kdTree, referencePoints and the start and end indices from its state
     * array, and releaseData nulls the first two.
     */
    KdTree kdTree;
    double[][] referencePoints;
    int startIndex;
    int endIndex;
    /**
     * blockIndex and blockCount come from restoreState's manager array, not its state array.
     */
    int blockIndex;
    int blockCount;
    final boolean mosaicMode;

    private static final int minimumScale = 1;
    /**
     * configureStarLimits sets each of these to the same value it gives the matching starLimit
     * field.
     */
    int maxStarsInBlockB, maxStarsInBlockA;
    int pointsPerShape;
    /**
     * setupShapeLimits sets this from 5 to 10 as the source star count grows, and leaves it
     * unchanged when it returns false.
     */
    int kdTreeDepth;

    // threshold for enhanced registration
    public static final double rmsNoDDCThreshold = 0.25; // for No DDC
    /**
     * Each DDC model's threshold is 0.05 above the one before, running from 0.25 without DDC to
     * 0.45 for model four.
     */
    public static final double rmsModelOneDDCThreshold = 0.30; // DDC Model One
    public static final double rmsModelTwoDDCThreshold = 0.35; // DDC Model Two
    public static final double rmsModelThreeDDCThreshold = 0.40; // DDC Model Three
    public static final double rmsModelFourDDCThreshold = 0.45; // DDC Model Four

    // upper limit for Normal mode
    public static final int maximumFramesNormalMode = 40;

    public static final int maximumNumberOfPairsNormalMode = 10000;
    public static final int maximumNumberOfPairsMosaicMode = 40000;

    public boolean isComplete() {
        return complete;
    }

    /**
     * setupShapeLimits copies these counts into requiredStarCount, and a source needs strictly
     * more stars than the count to build.
     */
    private static final int numberRequiredTriangles = 6;
    private static final int numberRequiredQuads = 8;
    private static final int numberRequiredPentagons = 10;
    /**
     * This is the fraction of source stars demanded as overlap. setupShapeLimits rounds the
     * product and raises any result below 7 to 7.
     */
    private static final double minimumOverLapPercentage = 0.0375;

    public int minimumOverlapStars = 7;





    protected static final double linearChanceOfFindingAStar = 0.0025; // for initial dMin

    protected static final double nonlinearChanceOfFindingAStar = 0.00125; // finer search

    /**
     * Each array extends the one before it by two entries at the same 0.004 step. All three open
     * with 0.001, 0.002, 0.004, 0.008; short stops at 0.020, medium at 0.028 and long at 0.036.
     */
    static final double[] shortChances = {0.001, // 1
            0.002, 0.004, 0.008, 0.012, 0.016, 0.020}; // 20

    static final double[] mediumChances = {0.001, // 1
            0.002, 0.004, 0.008, 0.012, 0.016, 0.020, 0.024, 0.028}; // 28

    static final double[] longChances = {0.001, // 1
            0.002, 0.004, 0.008, 0.012, 0.016, 0.020, 0.024, 0.028, 0.032, 0.036}; // 36


    double currentRms;
    protected int requiredStarCount;
    int starLimitA, starLimitB;

    protected static final double p1Ransac = 0.5;
    /**
     * saveState puts frameStars and matchedStars into slots 0 and 1 by reference, and releaseData
     * nulls them.
     */
    double[][] frameStars;
    double[][] matchedStars;

    double[][] transform;
    String descriptorType;
    final String sourceName;
    final String targetName;
    boolean complete;

    /**
     * Only the mode, the two names and complete are set; every array and the kd-tree stay null.
     * Until frameStars is assigned, saveState throws NullPointerException on frameStars.length.
     */
    public RegistrationDescriptorCreator(boolean mosaicMode, String sourceName, String targetName) {
        this.mosaicMode = mosaicMode;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.complete = false;
    }

    /**
     * Reads state[0] as the reference points, state[2] as the kd-tree, state[3] and state[4] as
     * the start and end indices, and manager[4] and manager[5] as block index and count; all other
     * slots are ignored. The (int) casts unbox Integer objects, so a null there throws
     * NullPointerException and another type throws ClassCastException. state needs at least 5
     * slots and manager at least 6.
     */
    public void restoreState(Object[] manager, Object[] state) {
        referencePoints = (double[][]) state[0];
        kdTree = (KdTree) state[2];
        startIndex = (int) state[3];
        endIndex = (int) state[4];
        blockIndex = (int) manager[4];
        blockCount = (int) manager[5];
    }
    /**
     * Copies a float star table into doubles and sorts the copy's rows by column 5, largest first.
     * When trimTopRow is set, it returns the rows without the first sorted one. The source array
     * is never reordered.
     */
    private static double[][] sortAndTrim(float[][] source, boolean trimTopRow)
    {
        // convert to double
        double[][] target = new double[source.length][source[0].length];
        // Row width is taken from source[0], so source must be non-empty, no later row may be
        // longer than the first, and rows need at least six columns for the sort key.
        for (int i = 0; i < source.length; i++)
        {
            for (int j = 0; j < source[i].length; j++)
            {
                target[i][j] = source[i][j];
            }
        }

        // Sort rows in descending order by column 5
        Arrays.parallelSort(target, (r1, r2) -> -Double.compare(r1[5], r2[5]));

        // The negated Double.compare gives descending order, and a NaN in column 5 counts as
        // largest and sorts first. Example: column-5 values 3, 9, 5 sort to 9, 5, 3, and trimming
        // leaves 5, 3. A one-row input trims to an empty array.
        if(trimTopRow)
        {
            double[][] trimmed = new double[target.length - 1][target[0].length];

            for(int y = 1; y < target.length; y++)
            {
                for(int x = 0; x < target[y].length; x++)
                {
                    trimmed[y-1][x] = target[y][x];
                }
            }
            target=null;
            return trimmed;
        }
        else {
            return target;
        }
    }

    /**
     * Returns whether descriptors can be built: the result is false when sourceStarCount does not
     * exceed the shape's required count. minimumOverlapStars is recomputed on every call, before
     * the shape name is checked.
     */
    private boolean setupShapeLimits(int sourceStarCount, String shapeChoice) {

        // calculate required overlap
        minimumOverlapStars = (int) Math.round(minimumOverLapPercentage * sourceStarCount);
        // Example: 400 stars give round(15.0) = 15, and 100 stars give round(3.75) = 4, raised to
        // 7. Every count up to 199 ends at 7, because 0.0375 × 199 rounds to 7.
        if (minimumOverlapStars < 7) minimumOverlapStars = 7;
        boolean build = true;
        // In all three ladders each band edge is requiredStarCount × k² for k = 2 to 14. The depth
        // stays 5 through k = 6, rises by one every two bands up to 9, and is 10 above the last
        // edge. Example: 300 triangle stars lie in (294, 384], that is 6 × 49 to 6 × 64, so the
        // depth is 6.
        if (shapeChoice.equals(triangleDescriptorsString)) {
            // requires 6 stars
            requiredStarCount = numberRequiredTriangles;

            // With 6 or fewer stars, build becomes false and kdTreeDepth keeps its earlier value,
            // but requiredStarCount is still updated.
            if (sourceStarCount <= requiredStarCount) {
                build = false;
            } else if (sourceStarCount > requiredStarCount && sourceStarCount <= 24) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 24 && sourceStarCount <= 54) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 54 && sourceStarCount <= 96) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 96 && sourceStarCount <= 150) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 150 && sourceStarCount <= 216) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 216 && sourceStarCount <= 294) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 294 && sourceStarCount <= 384) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 384 && sourceStarCount <= 486) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 486 && sourceStarCount <= 600) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 600 && sourceStarCount <= 726) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 726 && sourceStarCount <= 864) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 864 && sourceStarCount <= 1014) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1014 && sourceStarCount <= 1176) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1176) {
                kdTreeDepth = 10;
            }
        } else if (shapeChoice.equals(quadrilateralDescriptorsString)) {
            // 8 points
            requiredStarCount = numberRequiredQuads;
            if (sourceStarCount <= requiredStarCount) {
                build = false;
            } else if (sourceStarCount > requiredStarCount && sourceStarCount <= 32) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 32 && sourceStarCount <= 72) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 72 && sourceStarCount <= 128) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 128 && sourceStarCount <= 200) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 200 && sourceStarCount <= 288) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 288 && sourceStarCount <= 392) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 392 && sourceStarCount <= 512) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 512 && sourceStarCount <= 648) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 648 && sourceStarCount <= 800) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 800 && sourceStarCount <= 968) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 968 && sourceStarCount <= 1152) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 1152 && sourceStarCount <= 1352) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1352 && sourceStarCount <= 1568) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1568) {
                kdTreeDepth = 10;
            }
        } else if (shapeChoice.equals(pentagonDescriptorsString)) {
            // 10 points
            requiredStarCount = numberRequiredPentagons;

            // Exactly 10 stars equals requiredStarCount and returns false, while 11 stars already
            // build at depth 5.
            if (sourceStarCount <= requiredStarCount) {
                build = false;
            } else if (sourceStarCount > requiredStarCount && sourceStarCount <= 40) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 40 && sourceStarCount <= 90) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 90 && sourceStarCount <= 160) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 160 && sourceStarCount <= 250) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 250 && sourceStarCount <= 360) {
                kdTreeDepth = 5;
            } else if (sourceStarCount > 360 && sourceStarCount <= 490) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 490 && sourceStarCount <= 640) {
                kdTreeDepth = 6;
            } else if (sourceStarCount > 640 && sourceStarCount <= 810) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 810 && sourceStarCount <= 1000) {
                kdTreeDepth = 7;
            } else if (sourceStarCount > 1000 && sourceStarCount <= 1210) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 1210 && sourceStarCount <= 1440) {
                kdTreeDepth = 8;
            } else if (sourceStarCount > 1440 && sourceStarCount <= 1690) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1690 && sourceStarCount <= 1960) {
                kdTreeDepth = 9;
            } else if (sourceStarCount > 1960) {
                // Above 1960 (10 × 196) the depth is 10, the same cap the other two shapes reach.
                kdTreeDepth = 10;
            }
        }
        // The result is also true for a shape name that matches no branch, because build starts
        // true.
        return build;
    }

    /**
     * Sets pointsPerShape and one shared value for both block limits and their maxStarsInBlock
     * copies, taken from the shape's base limit and the scale. The A and B limits never differ
     * here.
     */
    final void configureStarLimits(int scale, String shapeChoice)
    {
        // optimal star limits

        if (shapeChoice.equals(triangleDescriptorsString)) {
            pointsPerShape = 8;
            if (scale == 1) {
                starLimitA = maximumStarCountInBlockLimitReferenceTriangles;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceTriangles;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 2) {

                // Example: triangles at scale 2 get 20 - 4 = 16 for both blocks.
                starLimitA = maximumStarCountInBlockLimitReferenceTriangles - 4;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceTriangles - 4;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 3) {
                starLimitA = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 4) {
                starLimitA = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockB = starLimitB;
            } else if (scale >= 5) {
                starLimitA = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceTriangles - 8;
                maxStarsInBlockB = starLimitB;
            }
        } else if (shapeChoice.equals(quadrilateralDescriptorsString)) {
            pointsPerShape = 4;
            if (scale == 1) {
                starLimitA = maximumStarCountInBlockLimitReferenceQuads;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceQuads;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 2) {

                starLimitA = maximumStarCountInBlockLimitReferenceQuads - 4;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceQuads - 4;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 3) {
                starLimitA = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 4) {
                starLimitA = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockB = starLimitB;
            } else if (scale >= 5) {
                starLimitA = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferenceQuads - 8;
                maxStarsInBlockB = starLimitB;
            }
        } else if (shapeChoice.equals(pentagonDescriptorsString)) {
            pointsPerShape = 4;
            if (scale == 1) {
                starLimitA = maximumStarCountInBlockLimitReferencePentagons;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferencePentagons;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 2) {
                // Pentagons step down by 5 instead of 4, giving 25, then 20, then 15 from scale 3
                // up.
                starLimitA = maximumStarCountInBlockLimitReferencePentagons - 5;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferencePentagons - 5;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 3) {
                starLimitA = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockB = starLimitB;
            } else if (scale == 4) {
                starLimitA = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockB = starLimitB;
            } else if (scale >= 5) {
                starLimitA = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockA = starLimitA;
                starLimitB = maximumStarCountInBlockLimitReferencePentagons - 10;
                maxStarsInBlockB = starLimitB;
            }
        }
    }

    /**
     * Builds the similarity (uniform scale, rotation and shift) that carries (srcA, srcB) to
     * (refA, refB) and (srcC, srcD) to (refC, refD). It writes the image of (targetP, targetQ)
     * into transformedPoint[0] and [1]. It returns false, writing nothing, when the two source
     * points coincide.
     */
    final boolean similarityTransform(
            double srcA, double srcB, double srcC, double srcD,
            double refA, double refB, double refC, double refD,
            double targetP, double targetQ,
            double[] transformedPoint) {
        // Vector difference for the two sets of points
        double deltaSrcX = srcC - srcA;
        double deltaSrcY = srcD - srcB;
        double deltaRefX = refC - refA;
        double deltaRefY = refD - refB;

        // Calculate scaling and rotation
        double magnitudeSquared = deltaSrcX * deltaSrcX + deltaSrcY * deltaSrcY;
        // Only exact coincidence is rejected; source points a hair apart pass and can yield huge
        // factors.
        if (magnitudeSquared == 0) return false; // Avoid division by zero

        // scaleFactor and rotationFactor are s·cosθ and s·sinθ: the real and imaginary parts of
        // the reference delta divided by the source delta as complex numbers.
        double scaleFactor = (deltaSrcX * deltaRefX + deltaSrcY * deltaRefY) / magnitudeSquared;
        double rotationFactor = (deltaSrcX * deltaRefY - deltaSrcY * deltaRefX) / magnitudeSquared;

        // Calculate translation components
        double translationX = refA - (scaleFactor * srcA - rotationFactor * srcB);
        // The shift makes the first source point land exactly on the first reference point.
        // Example: source (0,0)-(1,0) and reference (2,3)-(2,5) give factors 0 and 2 (a quarter
        // turn at double size) and shift (2,3). Then (1,0) maps to (2,5) and (0,1) maps to (0,3).
        double translationY = refB - (rotationFactor * srcA + scaleFactor * srcB);

        // Transform targetP and targetQ
        transformedPoint[0] = scaleFactor * targetP - rotationFactor * targetQ + translationX;
        transformedPoint[1] = rotationFactor * targetP + scaleFactor * targetQ + translationY;
        return true;
    }

    // Same transform, applied to two points
    final boolean similarityTransformPairs(
            double srcA, double srcB, double srcC, double srcD,
            double refA, double refB, double refC, double refD,
            double point1P, double point1Q,
            double point2P, double point2Q,
            double[][] transformedPoints) {
        // Calculate scale and rotation
        double deltaSrcX = srcC - srcA;
        double deltaSrcY = srcD - srcB;
        double deltaRefX = refC - refA;
        double deltaRefY = refD - refB;

        double magnitudeSquared = deltaSrcX * deltaSrcX + deltaSrcY * deltaSrcY;
        // On false neither output row is written; otherwise transformedPoints needs at least two
        // rows of two entries.
        if (magnitudeSquared == 0) return false; // Avoid division by zero

        double scaleFactor = (deltaSrcX * deltaRefX + deltaSrcY * deltaRefY) / magnitudeSquared;
        double rotationFactor = (deltaSrcX * deltaRefY - deltaSrcY * deltaRefX) / magnitudeSquared;

        // Calculate translation
        double translationX = refA - (scaleFactor * srcA - rotationFactor * srcB);
        double translationY = refB - (rotationFactor * srcA + scaleFactor * srcB);

        // Transform both points
        transformedPoints[0][0] = scaleFactor * point1P - rotationFactor * point1Q + translationX;
        transformedPoints[0][1] = rotationFactor * point1P + scaleFactor * point1Q + translationY;

        transformedPoints[1][0] = scaleFactor * point2P - rotationFactor * point2Q + translationX;
        transformedPoints[1][1] = rotationFactor * point2P + scaleFactor * point2Q + translationY;
        return true;
    }

    /**
     * Works like similarityTransformPairs, but transformedPoints needs three rows of at least two
     * entries.
     */
    final boolean similarityTransformTriples(
            double srcA, double srcB, double srcC, double srcD,
            double refA, double refB, double refC, double refD,
            double point1P, double point1Q,
            double point2P, double point2Q,
            double point3P, double point3Q,
            double[][] transformedPoints) {
        // Calculate scale and rotation
        double deltaSrcX = srcC - srcA;
        double deltaSrcY = srcD - srcB;
        double deltaRefX = refC - refA;
        double deltaRefY = refD - refB;

        double magnitudeSquared = deltaSrcX * deltaSrcX + deltaSrcY * deltaSrcY;
        if (magnitudeSquared == 0) return false; // Avoid division by zero

        double scaleFactor = (deltaSrcX * deltaRefX + deltaSrcY * deltaRefY) / magnitudeSquared;
        double rotationFactor = (deltaSrcX * deltaRefY - deltaSrcY * deltaRefX) / magnitudeSquared;

        // Calculate translation
        double translationX = refA - (scaleFactor * srcA - rotationFactor * srcB);
        double translationY = refB - (rotationFactor * srcA + scaleFactor * srcB);

        // Transform the three points
        transformedPoints[0][0] = scaleFactor * point1P - rotationFactor * point1Q + translationX;
        transformedPoints[0][1] = rotationFactor * point1P + scaleFactor * point1Q + translationY;

        transformedPoints[1][0] = scaleFactor * point2P - rotationFactor * point2Q + translationX;
        transformedPoints[1][1] = rotationFactor * point2P + scaleFactor * point2Q + translationY;

        transformedPoints[2][0] = scaleFactor * point3P - rotationFactor * point3Q + translationX;
        transformedPoints[2][1] = rotationFactor * point3P + scaleFactor * point3Q + translationY;
        return true;
    }

    // Sorts the first three rows by the third element (index 2)
    static void sortThreeByZ(double[][] matrix) {

        // Three compare-swaps: the first two rows, then the next two, then the first two again.
        // Example: keys 3, 1, 2 become 1, 3, 2 and then 1, 2, 3. Whole row references move, equal
        // keys never swap, and rows past the third are untouched.
        if (matrix[0][2] > matrix[1][2]) {
            double[] temp = matrix[0];
            matrix[0] = matrix[1];
            matrix[1] = temp;
        }

        if (matrix[1][2] > matrix[2][2]) {
            double[] temp = matrix[1];
            matrix[1] = matrix[2];
            matrix[2] = temp;
        }
        if (matrix[0][2] > matrix[1][2]) {
            double[] temp = matrix[0];
            matrix[0] = matrix[1];
            matrix[1] = temp;
        }
    }

    // Sorts the first six rows by the third element (index 2) with a sorting network
    static void sortSixByZ(double[][] m) {
        // Keys are cached in locals and swapped along with the rows, so later tests see the moved
        // values. The first six compare-swaps sort rows 0-2 and 3-5 separately, and the last six
        // merge the two sorted triples. Each test is a strict greater-than, so ties never swap.
        double z0 = m[0][2], z1 = m[1][2], z2 = m[2][2], z3 = m[3][2], z4 = m[4][2], z5 = m[5][2];

        // Sorting network for 6 elements
        if (z1 > z2) {
            double[] t = m[1];
            m[1] = m[2];
            m[2] = t;
            double zt = z1;
            z1 = z2;
            z2 = zt;
        }

        if (z4 > z5) {
            double[] t = m[4];
            m[4] = m[5];
            m[5] = t;
            double zt = z4;
            z4 = z5;
            z5 = zt;
        }

        if (z0 > z2) {
            double[] t = m[0];
            m[0] = m[2];
            m[2] = t;
            double zt = z0;
            z0 = z2;
            z2 = zt;
        }

        if (z3 > z5) {
            double[] t = m[3];
            m[3] = m[5];
            m[5] = t;
            double zt = z3;
            z3 = z5;
            z5 = zt;
        }

        if (z0 > z1) {
            double[] t = m[0];
            m[0] = m[1];
            m[1] = t;
            double zt = z0;
            z0 = z1;
            z1 = zt;
        }

        if (z3 > z4) {
            double[] t = m[3];
            m[3] = m[4];
            m[4] = t;
            double zt = z3;
            z3 = z4;
            z4 = zt;
        }

        if (z2 > z5) {
            double[] t = m[2];
            m[2] = m[5];
            m[5] = t;
            double zt = z2;
            z2 = z5;
            z5 = zt;
        }

        if (z0 > z3) {
            double[] t = m[0];
            m[0] = m[3];
            m[3] = t;
            double zt = z0;
            z0 = z3;
            z3 = zt;
        }

        if (z1 > z4) {
            double[] t = m[1];
            m[1] = m[4];
            m[4] = t;
            double zt = z1;
            z1 = z4;
            z4 = zt;
        }

        if (z2 > z4) {
            double[] t = m[2];
            m[2] = m[4];
            m[4] = t;
            double zt = z2;
            z2 = z4;
            z4 = zt;
        }

        if (z1 > z3) {
            double[] t = m[1];
            m[1] = m[3];
            m[3] = t;
            double zt = z1;
            z1 = z3;
            z3 = zt;
        }

        if (z2 > z3) {
            double[] t = m[2];
            m[2] = m[3];
            m[3] = t;
            double zt = z2;
            z2 = z3;
            z3 = zt;
        }
    }

    /**
     * Insertion sort of the first ten rows by column 2. keys is caller-supplied scratch of at
     * least ten entries and holds the sorted keys on return. Strict greater-than shifts keep equal
     * keys in their original order. Example: leading keys 5, 2, 8 become 2, 5, 8, with the row for
     * 2 moved ahead of the row for 5.
     */
    private static void sortTenByZ(double[][] m, double[] keys) {
        // Extract z-values
        for (int i = 0; i < 10; i++) {
            keys[i] = m[i][2];
        }

        // Insertion sort
        for (int i = 1; i < 10; i++) {
            double[] temp = m[i];
            double zTemp = keys[i];
            int j = i - 1;

            while (j >= 0 && keys[j] > zTemp) {
                m[j + 1] = m[j];
                keys[j + 1] = keys[j];
                j--;
            }

            m[j + 1] = temp;
            keys[j + 1] = zTemp;
        }
    }

    // Orders the first two rows by the first element (index 0)
    static void orderPairByX(double[][] matrix) {

        // The two row references swap only when the first x is strictly larger; equal x values
        // keep the given order.
        if (matrix[0][0] > matrix[1][0]) {
            double[] temp = matrix[0];
            matrix[0] = matrix[1];
            matrix[1] = temp;
        }
    }

    // Sorts the first three rows by the first element (index 0)
    static void sortThreeByX(double[][] matrix) {

        // Uses the same three compare-swaps as sortThreeByZ, keyed on column 0 instead of column
        // 2.
        if (matrix[0][0] > matrix[1][0]) {
            double[] temp = matrix[0];
            matrix[0] = matrix[1];
            matrix[1] = temp;
        }

        if (matrix[1][0] > matrix[2][0]) {
            double[] temp = matrix[1];
            matrix[1] = matrix[2];
            matrix[2] = temp;
        }
        if (matrix[0][0] > matrix[1][0]) {
            double[] temp = matrix[0];
            matrix[0] = matrix[1];
            matrix[1] = temp;
        }
    }

    /**
     * Searches linearly for a row whose columns 2 and 3 equal (s, t). If there is none, it writes
     * (p, q, s, t, found) at row matchedStarCount and returns the count plus one. Otherwise it
     * replaces that row only when found is strictly below its column 4 and returns the count
     * unchanged. Example: with rows keyed (10,20) and (30,40) and count 2, a call for (30,40) with
     * found 0.5 against a stored 0.8 overwrites row 1 and returns 2. A call for (50,60) fills row
     * 2 and returns 3. Row matchedStarCount must exist, with five columns.
     */
    protected static int addOrUpdatePoint(double p, double q, double s, double t, double found, int matchedStarCount, double[][] matchedStarSubPixelData) {
        int currentIndexStars = -1;
        for (int l = 0; l < matchedStarCount; l++) {
            double checkRefQ = matchedStarSubPixelData[l][2];
            double checkRefR = matchedStarSubPixelData[l][3];

            // This is exact double equality, so keys match only when identical values are passed.
            // A NaN in s or t never matches, so that point is always appended.
            if (checkRefQ == s && checkRefR == t) {
                currentIndexStars = l;
                break;
            }
        }

        // Add if new, or update if found and this distance is smaller
        if (currentIndexStars < 0) {
            // New ID - add it

            matchedStarSubPixelData[matchedStarCount][0] = p;
            matchedStarSubPixelData[matchedStarCount][1] = q;
            matchedStarSubPixelData[matchedStarCount][2] = s;
            matchedStarSubPixelData[matchedStarCount][3] = t;
            matchedStarSubPixelData[matchedStarCount][4] = found;
            matchedStarCount++;

        } else if (found < matchedStarSubPixelData[currentIndexStars][4]) {
            // Existing ID but better distance - update it

            matchedStarSubPixelData[currentIndexStars][0] = p;
            matchedStarSubPixelData[currentIndexStars][1] = q;
            matchedStarSubPixelData[currentIndexStars][2] = s;
            matchedStarSubPixelData[currentIndexStars][3] = t;
            matchedStarSubPixelData[currentIndexStars][4] = found;

        }
        // Callers must keep this count, because the array does not record how many rows are in
        // use.
        return matchedStarCount;
    }

    /**
     * Packs a 16-slot array: slot 0 holds frameStars, 1 matchedStars, 2 a fixed string, 4 true, 6
     * descriptorType, 7 transform, 10 zero and 11 frameStars.length, and every other slot is null.
     * The arrays go in by reference, so later changes to them show through the saved state.
     */
    public Object[] saveState() {


        Object[] currentState;
        currentState = new Object[]{frameStars, matchedStars, "registerFrameString",

                null, true, null, descriptorType, transform,
                null, null, 0, frameStars.length,
                null, null, null, null};
        return currentState;

    }


    /**
     * Has the same 16-slot shape as saveState's array, but slot 4 holds false and every other slot
     * is null. A new array is built on each call.
     */
    public Object[] emptyState() {
        Object[] currentState;
        currentState = new Object[]{null, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null};
        return currentState;
    }

    /**
     * Drops the references to the tree and the star and transform arrays, and keeps the indices,
     * limits, names, mode and complete. Afterwards saveState throws NullPointerException until
     * frameStars is set again.
     */
    public void releaseData()
    {
        kdTree = null;
        referencePoints = null;
        frameStars = null;
        matchedStars = null;
        transform = null;
        descriptorType = null;
    }
}
