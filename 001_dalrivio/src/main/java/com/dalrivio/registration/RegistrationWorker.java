/*
 * Holds the parameters and working arrays for registering one reference frame against one target
 * frame. configureScales runs computeTolerances first, then picks a descriptor family's required
 * star count, scale set, match tolerance and descriptor size from a star count. setBlockLimits
 * sets per-block star limits, and both methods dispatch on the same three descriptor strings. The
 * similarity helpers map points through a rotation, scale and shift fixed by two point pairs, and
 * the small static sorts order rows in place. restoreState loads shared inputs, buildRegisterState
 * and buildEmptyState package results into 16-slot arrays, and releaseData drops the array
 * references.
 */
package com.dalrivio.registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

public class RegistrationWorker {

    /**
     * The three family names below are compared with equals in computeTolerances, configureScales
     * and setBlockLimits; a string matching none of them leaves the fields those methods set
     * unchanged.
     */
    public static final String triangleDescriptorsString = "triangles";

    public static final String quadrilateralDescriptorsString = "quadrilaterals";

    public static final String pentagonDescriptorsString = "pentagons";

    public static final String automaticDescriptorString = "automatic";

    public static final int maximumNumberOfDescriptors = 1000000;

    public static final int maxDescriptorWorkersPerScale = 1000;

    public static final int maximumStarCountInBlockLimitReferenceTriangles = 24;

    public static final int maximumStarCountInBlockLimitReferenceQuads = 24;

    public static final int maximumStarCountInBlockLimitReferencePentagons = 24;

    //BELOW ARE SOME IMPORTANT PARAMETERS WITHOUT DDC

    public static final int minimumStarPairsNoDDCNormal = 4;

    public static final int minimumStarPairsNoDDCMosaic = 4;

    //BELOW ARE SOME IMPORTANT PARAMETERS WITH DDC

    public static final int starsRequiredForHypothesis = 7;

    public static final int minimumStarPairsDDCNormalSimple = 7;

    public static final int minimumStarPairsDDCNormalComplex = 12;

    public static final int minimumStarPairsDDCMosaicSimple = 7;

    public static final int minimumStarPairsDDCMosaicComplex = 14;

    public static final int minimumStarPairsDDCNormal = 7;

    public static final int minimumStarPairsDDCMosaic = 7;

    /**
     * Set by setBlockLimits to the same value as maxStarCount, minStarCountLimit and minStarCount.
     */
    int starCountLimit;

    int minStarCount;

    public static final int limitOfFramesToNicelyRegister = 8;

    public static final double rmsNoDDCThreshold = 0.25;

    public static final double rmsModelOneDDCThreshold = 0.30;

    public static final double rmsModelTwoDDCThreshold = 0.35;

    public static final double rmsModelThreeDDCThreshold = 0.40;

    public static final double rmsModelFourDDCThreshold = 0.45;

    public static final int maximumFramesNormalMode = 40;

    public static final int maximumNumberOfPairsNormalMode = 10000;

    public static final int maximumNumberOfPairsMosaicMode = 40000;

    private static final int minimumScale = 1;

    /**
     * Starts at 7 and is overwritten by computeTolerances with a value that is never below 7.
     */
    public int minimumStarPairs = 7;

    int neighborCount;

    private static final int numberRequiredTriangles = 6;

    private static final int numberRequiredQuads = 8;

    private static final int numberRequiredPentagons = 10;

    /**
     * Set by computeTolerances, clamped between minimumTolerance and a cap that depends on the
     * descriptor family.
     */
    double tolerance;

    double minimumTolerance;

    private static final double minimumOverLapPercentage = 0.0375;

    private static final double[] triangleScales = {0.004, 0.008, 0.016, 0.032};

    private static final double[] quadScales = {0.006, 0.012, 0.024, 0.048};

    private static final double[] pentagonScales = {0.008, 0.016, 0.032, 0.064};

    /**
     * After configureScales this points at one of the three shared static scale arrays, so writing
     * into it changes that array for every instance; it is null before the first call.
     */
    double[] activeScales;

    /**
     * Largest active scale minus 0.01, set at the end of configureScales.
     */
    double scaleCutoff;

    /**
     * 6, 8 or 10 for triangles, quadrilaterals or pentagons; configureScales rejects star counts
     * at or below it, and limitToRequired truncates lists to it.
     */
    protected int requiredStarCount;

    /**
     * Chosen by configureScales from star-count bands, ranging from 5 to 10.
     */
    int starsPerDescriptor;

    int maxStarCount;

    int minStarCountLimit;

    protected static final double p1Ransac = 0.5;

    /**
     * This field and starPairs, frames, width and height come from the residual array passed to
     * restoreState.
     */
    double[][] starData;

    ArrayList frames;

    int width;

    int height;

    double[][] frameStarsA;

    double[][] frameStarsB;

    double[][] starPairs;

    double[][] matchedStars;

    double[][] residuals;

    String registrationLabel;

    final boolean mosaicMode;

    /**
     * Start and end indices come from slots 4 and 5 of the state array passed to restoreState.
     */
    int startIndex;

    int endIndex;

    final String referenceName;

    final String targetName;

    boolean finished;

    public boolean getFinished() {
        return finished;
    }

    public RegistrationWorker(boolean mosaicMode, String refName, String targName) {
        this.mosaicMode = mosaicMode;
        referenceName = refName;
        targetName = targName;
        finished = false;
    }

    /**
     * Casts each slot to its field type. The int slots must hold Integer values, since unboxing a
     * null throws NullPointerException and any other type throws ClassCastException. Only residual
     * slots 0 to 4 and state slots 4 and 5 are read.
     */
    public void restoreState(Object[] regState, Object[] residual) {
        starData = (double[][]) residual[0];
        starPairs = (double[][]) residual[1];
        frames = (ArrayList) residual[2];
        width = (int) residual[3];
        height = (int) residual[4];

        startIndex = (int) regState[4];
        endIndex = (int) regState[5];
    }

    // Copies to doubles, sorts by column 5 descending and optionally drops the first row
    private static double[][] sortAndTrim(float[][] frameFluxes, boolean removeBrightest) {
        // Needs at least one row, since the row width is taken from row 0, and no row may be
        // longer than row 0.
        double[][] fluxes = new double[frameFluxes.length][frameFluxes[0].length];
        for (int i = 0; i < frameFluxes.length; i++) {
            for (int k = 0; k < frameFluxes[i].length; k++) {
                fluxes[i][k] = frameFluxes[i][k];
            }
        }

        // Negating the comparison gives descending order on column 5, so values 3, 9, 5 end as 9,
        // 5, 3; only row references are moved.
        Arrays.parallelSort(fluxes, (a, b) -> -Double.compare(a[5], b[5]));

        if (removeBrightest == true) {
            // With a single input row this yields an empty array.
            double[][] updatedFluxes = new double[fluxes.length - 1][fluxes[0].length];

            for (int i = 1; i < fluxes.length; i++) {
                for (int k = 0; k < fluxes[i].length; k++) {
                    updatedFluxes[i - 1][k] = fluxes[i][k];//this makes the Array one smaller
                }
            }

            return updatedFluxes;
        } else {
            return fluxes;
        }

    }

    /**
     * Sets minimumStarPairs to 3.75 percent of the star count, rounded, with a floor of 7. Sets
     * tolerance to a per-family constant divided by the star count, clamped to between 0.0001 and
     * a cap. For example 400 stars give 15 pairs, while 100 stars give 4, which is raised to 7. A
     * star count of zero makes the division yield Infinity, which the clamp turns into the cap.
     */
    private void computeTolerances(int starCount, String descriptor) {
        minimumTolerance = 0.0001;

        minimumStarPairs = (int) Math.round(0.0375 * starCount);
        if (minimumStarPairs < 7) {
            minimumStarPairs = 7;
        }

        if (descriptor.equals(triangleDescriptorsString)) {
            // 1000 * 0.001 / starCount is 1 / starCount: 100 stars give 0.01, which is cut to
            // 0.005, and 5000 stars give 0.0002; values fall below the floor only beyond 10000
            // stars.
            tolerance = 1000.0 / starCount * 0.001;

            if (tolerance > 0.005) {
                tolerance = 0.005;
            } else if (tolerance < minimumTolerance) {
                tolerance = minimumTolerance;
            }
        } else if (descriptor.equals(quadrilateralDescriptorsString)) {
            // Half the triangle value, 0.5 / starCount, capped at 0.0025; it falls below the floor
            // only beyond 5000 stars.
            tolerance = 1000.0 / starCount * 0.0005;

            if (tolerance > 0.0025) {
                tolerance = 0.0025;
            } else if (tolerance < minimumTolerance) {
                tolerance = minimumTolerance;
            }
        } else if (descriptor.equals(pentagonDescriptorsString)) {
            // 0.25 / starCount capped at 0.00125; it falls below the floor only beyond 2500 stars.
            tolerance = 1000.0 / starCount * 0.00025;

            if (tolerance > 0.00125) {
                tolerance = 0.00125;
            } else if (tolerance < minimumTolerance) {
                tolerance = minimumTolerance;
            }
        }
    }

    /**
     * Runs computeTolerances first, then sets requiredStarCount, activeScales and
     * starsPerDescriptor for the family. It returns false when the star count is not above
     * requiredStarCount, and in that case starsPerDescriptor keeps its previous value. A
     * descriptor string matching no family leaves activeScales as before, and if it was never set,
     * the scaleCutoff line throws NullPointerException.
     */
    final boolean configureScales(int starCount, String descriptors) {
        boolean enoughStars = true;

        computeTolerances(starCount, descriptors);

        if (descriptors.equals(triangleDescriptorsString)) {
            requiredStarCount = 6;

            activeScales = triangleScales;

            //IMPOSE THESE STAR COUNTS LIMITS ON TRIANGLES
            if (starCount <= requiredStarCount) {
                enoughStars = false;
            } else if (starCount > requiredStarCount && starCount <= 24) {
                // Band upper bounds are requiredStarCount times k squared for k from 2 to 14 (24 =
                // 6*4, 54 = 6*9, up to 1176 = 6*196). The descriptor size is 5 through k = 6, then
                // rises by one every two bands, reaching 10 above the last bound. For example, 300
                // triangle stars fall in the 294 to 384 band and get 6.
                starsPerDescriptor = 5;
            } else if (starCount > 24 && starCount <= 54) {
                starsPerDescriptor = 5;
            } else if (starCount > 54 && starCount <= 96) {
                starsPerDescriptor = 5;
            } else if (starCount > 96 && starCount <= 150) {
                starsPerDescriptor = 5;
            } else if (starCount > 150 && starCount <= 216) {
                starsPerDescriptor = 5;
            } else if (starCount > 216 && starCount <= 294) {
                starsPerDescriptor = 6;
            } else if (starCount > 294 && starCount <= 384) {
                starsPerDescriptor = 6;
            } else if (starCount > 384 && starCount <= 486) {
                starsPerDescriptor = 7;
            } else if (starCount > 486 && starCount <= 600) {
                starsPerDescriptor = 7;
            } else if (starCount > 600 && starCount <= 726) {
                starsPerDescriptor = 8;
            } else if (starCount > 726 && starCount <= 864) {
                starsPerDescriptor = 8;
            } else if (starCount > 864 && starCount <= 1014) {
                starsPerDescriptor = 9;
            } else if (starCount > 1014 && starCount <= 1176) {
                starsPerDescriptor = 9;
            } else if (starCount > 1176) {
                starsPerDescriptor = 10;
            }

        } else if (descriptors.equals(quadrilateralDescriptorsString)) {
            requiredStarCount = 8;

            activeScales = quadScales;

            if (starCount <= requiredStarCount) {
                enoughStars = false;
            } else if (starCount > requiredStarCount && starCount <= 32) {
                // Same band scheme with bounds of 8 times k squared, so 300 stars fall in the 288
                // to 392 band and get 6.
                starsPerDescriptor = 5;
            } else if (starCount > 32 && starCount <= 72) {
                starsPerDescriptor = 5;
            } else if (starCount > 72 && starCount <= 128) {
                starsPerDescriptor = 5;
            } else if (starCount > 128 && starCount <= 200) {
                starsPerDescriptor = 5;
            } else if (starCount > 200 && starCount <= 288) {
                starsPerDescriptor = 5;
            } else if (starCount > 288 && starCount <= 392) {
                starsPerDescriptor = 6;
            } else if (starCount > 392 && starCount <= 512) {
                starsPerDescriptor = 6;
            } else if (starCount > 512 && starCount <= 648) {
                starsPerDescriptor = 7;
            } else if (starCount > 648 && starCount <= 800) {
                starsPerDescriptor = 7;
            } else if (starCount > 800 && starCount <= 968) {
                starsPerDescriptor = 8;
            } else if (starCount > 968 && starCount <= 1152) {
                starsPerDescriptor = 8;
            } else if (starCount > 1152 && starCount <= 1352) {
                starsPerDescriptor = 9;
            } else if (starCount > 1352 && starCount <= 1568) {
                starsPerDescriptor = 9;
            } else if (starCount > 1568) {
                starsPerDescriptor = 10;
            }

        } else if (descriptors.equals(pentagonDescriptorsString)) {
            requiredStarCount = 10;

            activeScales = pentagonScales;

            if (starCount <= requiredStarCount) {
                enoughStars = false;
            } else if (starCount > requiredStarCount && starCount <= 40) {
                // Bounds are 10 times k squared, so 300 stars fall in the 250 to 360 band and get
                // 5.
                starsPerDescriptor = 5;
            } else if (starCount > 40 && starCount <= 90) {
                starsPerDescriptor = 5;
            } else if (starCount > 90 && starCount <= 160) {
                starsPerDescriptor = 5;
            } else if (starCount > 160 && starCount <= 250) {
                starsPerDescriptor = 5;
            } else if (starCount > 250 && starCount <= 360) {
                starsPerDescriptor = 5;
            } else if (starCount > 360 && starCount <= 490) {
                starsPerDescriptor = 6;
            } else if (starCount > 490 && starCount <= 640) {
                starsPerDescriptor = 6;
            } else if (starCount > 640 && starCount <= 810) {
                starsPerDescriptor = 7;
            } else if (starCount > 810 && starCount <= 1000) {
                starsPerDescriptor = 7;
            } else if (starCount > 1000 && starCount <= 1210) {
                starsPerDescriptor = 8;
            } else if (starCount > 1210 && starCount <= 1440) {
                starsPerDescriptor = 8;
            } else if (starCount > 1440 && starCount <= 1690) {
                starsPerDescriptor = 9;
            } else if (starCount > 1690 && starCount <= 1960) {
                starsPerDescriptor = 9;
            } else if (starCount > 1960) {
                starsPerDescriptor = 10;
            }
        }

        // Gives 0.022 for triangles, 0.038 for quadrilaterals and 0.054 for pentagons.
        scaleCutoff = activeScales[activeScales.length - 1] - 0.01;

        return enoughStars;
    }

    /**
     * Sets neighborCount (8 for triangles, 4 otherwise) and four star-count limits that all take
     * one value: 24, 20 or 16 for one to three blocks, and 12 for four or more. All three families
     * use these same values. A blockCount of zero or less sets only neighborCount, and an unknown
     * family string changes nothing.
     */
    final void setBlockLimits(int blockCount, String descriptors) {
        if (descriptors.equals(triangleDescriptorsString)) {
            neighborCount = 8;

            if (blockCount == 1) {
                maxStarCount = 24;
                starCountLimit = maxStarCount;
                minStarCountLimit = 24;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 2) {
                maxStarCount = 20;
                starCountLimit = maxStarCount;
                minStarCountLimit = 20;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 3) {
                maxStarCount = 16;
                starCountLimit = maxStarCount;
                minStarCountLimit = 16;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 4) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            } else if (blockCount >= 5) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            }
        } else if (descriptors.equals(quadrilateralDescriptorsString)) {
            neighborCount = 4;

            if (blockCount == 1) {
                maxStarCount = 24;
                starCountLimit = maxStarCount;
                minStarCountLimit = 24;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 2) {
                maxStarCount = 20;
                starCountLimit = maxStarCount;
                minStarCountLimit = 20;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 3) {
                maxStarCount = 16;
                starCountLimit = maxStarCount;
                minStarCountLimit = 16;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 4) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            } else if (blockCount >= 5) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            }
        } else if (descriptors.equals(pentagonDescriptorsString)) {
            neighborCount = 4;

            if (blockCount == 1) {
                maxStarCount = 24;
                starCountLimit = maxStarCount;
                minStarCountLimit = 24;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 2) {
                maxStarCount = 20;
                starCountLimit = maxStarCount;
                minStarCountLimit = 20;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 3) {
                maxStarCount = 16;
                starCountLimit = maxStarCount;
                minStarCountLimit = 16;
                minStarCount = minStarCountLimit;
            } else if (blockCount == 4) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            } else if (blockCount >= 5) {
                maxStarCount = 12;
                starCountLimit = maxStarCount;
                minStarCountLimit = 12;
                minStarCount = minStarCountLimit;
            }
        }
    }

    // Similarity transform mapping the two reference points onto the two target points, applied to one point
    final boolean computeSimilarityPoint(double refX, double refY, double refX2, double refY2, double targetX, double targetY, double targetX2, double targetY2, double targetXF, double targetYF, double[] targetResult) {
        // Let (dx, dy) be the reference difference and (tx, ty) the target difference. Then a and
        // b are their dot and cross products over dx*dx + dy*dy, giving the rotation-and-scale
        // part, and c, d shift the result so the first reference point lands on the first target
        // point. Example: reference (0,0)-(1,0) and target (2,3)-(2,4) give a = 0, b = 1, c = 2, d
        // = 3, so point (1,0) maps to (2,4).
        double refXDiff = refX2 - refX;
        double refYDiff = refY2 - refY;
        double denom = refXDiff * refXDiff + refYDiff * refYDiff;

        // Coincident reference points give a zero denominator; the method then returns false and
        // writes nothing to the output.
        if (denom == 0) {
            return false;
        }

        double targetXDiff = targetX2 - targetX;
        double targetYDiff = targetY2 - targetY;
        double a = (refXDiff * targetXDiff + refYDiff * targetYDiff) / denom;
        double b = (refXDiff * targetYDiff - refYDiff * targetXDiff) / denom;
        double c = targetX - (a * refX - b * refY);
        double d = targetY - (b * refX + a * refY);

        // targetResult needs at least two slots: x goes to slot 0 and y to slot 1.
        targetResult[0] = a * targetXF - b * targetYF + c;
        targetResult[1] = b * targetXF + a * targetYF + d;

        return true;
    }

    // Same transform as computeSimilarityPoint, applied to two points
    final boolean computeSimilarityPair(double refX, double refY, double refX2, double refY2, double targetX, double targetY, double targetX2, double targetY2, double refTargetXF, double refTargetYF, double refTargetXF2, double refTargetYF2, double[][] transformMatrix) {
        // Same coefficients as computeSimilarityPoint; on success, rows 0 and 1 of transformMatrix
        // receive the first and second mapped points, and each row needs two columns.
        double refXDiff = refX2 - refX;
        double refYDiff = refY2 - refY;
        double denom = refXDiff * refXDiff + refYDiff * refYDiff;

        if (denom == 0) {
            return false;
        }

        double targetXDiff = targetX2 - targetX;
        double targetYDiff = targetY2 - targetY;
        double a = (refXDiff * targetXDiff + refYDiff * targetYDiff) / denom;
        double b = (refXDiff * targetYDiff - refYDiff * targetXDiff) / denom;

        double c = targetX - (a * refX - b * refY);
        double d = targetY - (b * refX + a * refY);

        transformMatrix[0][0] = a * refTargetXF - b * refTargetYF + c;
        transformMatrix[0][1] = b * refTargetXF + a * refTargetYF + d;

        transformMatrix[1][0] = a * refTargetXF2 - b * refTargetYF2 + c;
        transformMatrix[1][1] = b * refTargetXF2 + a * refTargetYF2 + d;

        return true;
    }

    // Same transform as computeSimilarityPoint, applied to three points
    final boolean computeSimilarityTriple(double refX, double refY, double refX2, double refY2, double targetX, double targetY, double targetX2, double targetY2, double refTargetX, double refTargetY, double refTargetXF2, double refTargetYF2, double refTargetXF3, double refTargetYF3, double[][] transformMatrix) {
        // Same coefficients again; rows 0 to 2 of transformMatrix, each with two columns, receive
        // the three mapped points, and nothing is written when the reference points coincide.
        double refXDiff = refX2 - refX;
        double refYDiff = refY2 - refY;
        double denom = refXDiff * refXDiff + refYDiff * refYDiff;

        if (denom == 0) {
            return false;
        }

        double targetXDiff = targetX2 - targetX;
        double targetYDiff = targetY2 - targetY;
        double a = (refXDiff * targetXDiff + refYDiff * targetYDiff) / denom;
        double b = (refXDiff * targetYDiff - refYDiff * targetXDiff) / denom;

        double c = targetX - (a * refX - b * refY);
        double d = targetY - (b * refX + a * refY);

        transformMatrix[0][0] = a * refTargetX - b * refTargetY + c;
        transformMatrix[0][1] = b * refTargetX + a * refTargetY + d;

        transformMatrix[1][0] = a * refTargetXF2 - b * refTargetYF2 + c;
        transformMatrix[1][1] = b * refTargetXF2 + a * refTargetYF2 + d;

        transformMatrix[2][0] = a * refTargetXF3 - b * refTargetYF3 + c;
        transformMatrix[2][1] = b * refTargetXF3 + a * refTargetYF3 + d;

        return true;
    }

    /**
     * Three compare-and-swap steps order three rows ascending by column 2. The first two push the
     * largest row to index 2, and the last orders the remaining pair, swapping row references
     * rather than values.
     */
    private static void sortThreeByZ(double[][] heapMin) {
        if (heapMin[0][2] > heapMin[1][2]) {
            double[] est = heapMin[0];
            heapMin[0] = heapMin[1];
            heapMin[1] = est;
        }

        if (heapMin[1][2] > heapMin[2][2]) {
            double[] est = heapMin[1];
            heapMin[1] = heapMin[2];
            heapMin[2] = est;
        }

        if (heapMin[0][2] > heapMin[1][2]) {
            double[] est = heapMin[0];
            heapMin[0] = heapMin[1];
            heapMin[1] = est;
        }
    }

    // Sorting network for six rows, ordered by column 2
    static void sortSixByZ(double[][] descriptor) {
        // The six keys are read once into locals, and each swap exchanges both the rows and their
        // cached keys, so later comparisons see the moved values. Rows past index 5 are untouched.
        double z0 = descriptor[0][2];
        double z1 = descriptor[1][2];
        double z2 = descriptor[2][2];
        double z3 = descriptor[3][2];
        double z4 = descriptor[4][2];
        double z5 = descriptor[5][2];

        // The first six steps sort rows 0 to 2 and rows 3 to 5, each as a group of three.
        if (z1 > z2) {
            double[] tmp = descriptor[1];
            descriptor[1] = descriptor[2];
            descriptor[2] = tmp;
            double tmpZ = z1;
            z1 = z2;
            z2 = tmpZ;
        }

        if (z4 > z5) {
            double[] tmp = descriptor[4];
            descriptor[4] = descriptor[5];
            descriptor[5] = tmp;
            double tmpZ = z4;
            z4 = z5;
            z5 = tmpZ;
        }

        if (z0 > z2) {
            double[] tmp = descriptor[0];
            descriptor[0] = descriptor[2];
            descriptor[2] = tmp;
            double tmpZ = z0;
            z0 = z2;
            z2 = tmpZ;
        }

        if (z3 > z5) {
            double[] tmp = descriptor[3];
            descriptor[3] = descriptor[5];
            descriptor[5] = tmp;
            double tmpZ = z3;
            z3 = z5;
            z5 = tmpZ;
        }

        if (z0 > z1) {
            double[] tmp = descriptor[0];
            descriptor[0] = descriptor[1];
            descriptor[1] = tmp;
            double tmpZ = z0;
            z0 = z1;
            z1 = tmpZ;
        }

        if (z3 > z4) {
            double[] tmp = descriptor[3];
            descriptor[3] = descriptor[4];
            descriptor[4] = tmp;
            double tmpZ = z3;
            z3 = z4;
            z4 = tmpZ;
        }

        // The remaining six steps merge the two sorted triples, leaving rows 0 to 5 ascending by
        // column 2.
        if (z2 > z5) {
            double[] tmp = descriptor[2];
            descriptor[2] = descriptor[5];
            descriptor[5] = tmp;
            double tmpZ = z2;
            z2 = z5;
            z5 = tmpZ;
        }

        if (z0 > z3) {
            double[] tmp = descriptor[0];
            descriptor[0] = descriptor[3];
            descriptor[3] = tmp;
            double tmpZ = z0;
            z0 = z3;
            z3 = tmpZ;
        }

        if (z1 > z4) {
            double[] tmp = descriptor[1];
            descriptor[1] = descriptor[4];
            descriptor[4] = tmp;
            double tmpZ = z1;
            z1 = z4;
            z4 = tmpZ;
        }

        if (z2 > z4) {
            double[] tmp = descriptor[2];
            descriptor[2] = descriptor[4];
            descriptor[4] = tmp;
            double tmpZ = z2;
            z2 = z4;
            z4 = tmpZ;
        }

        if (z1 > z3) {
            double[] tmp = descriptor[1];
            descriptor[1] = descriptor[3];
            descriptor[3] = tmp;
            double tmpZ = z1;
            z1 = z3;
            z3 = tmpZ;
        }

        if (z2 > z3) {
            double[] tmp = descriptor[2];
            descriptor[2] = descriptor[3];
            descriptor[3] = tmp;
            double tmpZ = z2;
            z2 = z3;
            z3 = tmpZ;
        }
    }

    // Insertion sort of the first ten rows by column 2, keeping the keys in hashTarget
    private static void insertionSortRows(double[][] queue, double[] hashTarget) {
        // queue and hashTarget each need at least ten entries, and rows beyond index 9 are
        // ignored. On return, hashTarget holds the ten keys in the same sorted order as the rows.
        for (int i = 0; i < 10; i++) {
            hashTarget[i] = queue[i][2];
        }

        for (int i = 1; i < 10; i++) {
            double[] currentRow = queue[i];
            double currentKey = hashTarget[i];
            int j = i - 1;

            // The strict comparison stops at equal keys, so rows with equal column 2 keep their
            // original order.
            while (j >= 0 && hashTarget[j] > currentKey) {
                queue[j + 1] = queue[j];
                hashTarget[j + 1] = hashTarget[j];

                j = j - 1;
            }

            queue[j + 1] = currentRow;
            hashTarget[j + 1] = currentKey;
        }
    }

    /**
     * Swaps only when row 0 has a strictly larger column 0, so rows with equal column 0 stay as
     * given.
     */
    static void sortPairByX(double[][] heapMin) {
        if (heapMin[0][0] > heapMin[1][0]) {
            double[] tmp = heapMin[0];
            heapMin[0] = heapMin[1];
            heapMin[1] = tmp;
        }
    }

    /**
     * Three compare-and-swap steps order three rows ascending by column 0, the same pattern as
     * sortThreeByZ.
     */
    static void sortTripleByX(double[][] heapMin) {
        if (heapMin[0][0] > heapMin[1][0]) {
            double[] tmp = heapMin[0];
            heapMin[0] = heapMin[1];
            heapMin[1] = tmp;
        }

        if (heapMin[1][0] > heapMin[2][0]) {
            double[] tmp = heapMin[1];
            heapMin[1] = heapMin[2];
            heapMin[2] = tmp;
        }

        if (heapMin[0][0] > heapMin[1][0]) {
            double[] tmp = heapMin[0];
            heapMin[0] = heapMin[1];
            heapMin[1] = tmp;
        }
    }

    /**
     * Walks the set in its comparator's order and drops an entry when its columns 2 and 3 both
     * equal those of the entry just before it. Only adjacent repeats are removed, so the set's
     * ordering must place such entries next to each other. The check uses the previous entry even
     * when that entry was dropped. The starting previous entry is all zeros, so a first entry with
     * 0.0 in both columns is also dropped.
     */
    protected static ArrayList removeDuplicates(TreeSet pairSet){
        //Removing duplicates
        ArrayList finishedPairs = new ArrayList();

        Iterator pairIterator = pairSet.iterator();

        double[] prevPair = new double[5];

        while(pairIterator.hasNext()){
            double[] currentPair = (double[])pairIterator.next();

            if(currentPair[2] != prevPair[2] || currentPair[3] != prevPair[3]){
                finishedPairs.add(currentPair);
            }

            prevPair = currentPair;
            currentPair = null;
        }

        prevPair = null;

        pairIterator = null;

        pairSet = null;

        return finishedPairs;
    }

    // Keeps at most requiredStarCount entries from the start of the list
    private ArrayList limitToRequired(ArrayList origList){
        // The returned list holds the same array references as the input, not copies. The size is
        // checked only after adding, so a requiredStarCount of zero or less never matches and the
        // whole list is kept.
        ArrayList restrictedArray = new ArrayList();

        Iterator restrictIt = origList.iterator();

        while(restrictIt.hasNext()){
            double[] currentStar = (double[])restrictIt.next();
            restrictedArray.add(currentStar);
            currentStar = null;

            if(restrictedArray.size() == requiredStarCount){
                break;
            }
        }

        restrictIt = null;

        return restrictedArray;
    }

    /**
     * Fills a 16-slot result with the two frame star arrays, a fixed tag string, true in slot 4,
     * the label, residuals, 0 in slot 10 and the row count of frameStarsA in slot 11; other slots
     * are null. frameStarsA must be non-null, and the arrays are stored by reference.
     */
    public Object[] buildRegisterState(){
        Object[] returnObjects = new Object[16];

        returnObjects[0] = frameStarsA;

        returnObjects[1] = frameStarsB;

        returnObjects[2] = "registerFrameString";

        returnObjects[3] = null;

        returnObjects[4] = true;

        returnObjects[5] = null;

        returnObjects[6] = registrationLabel;

        returnObjects[7] = residuals;

        returnObjects[8] = null;

        returnObjects[9] = null;

        returnObjects[10] = 0;

        returnObjects[11] = frameStarsA.length;

        returnObjects[12] = null;

        returnObjects[13] = null;

        returnObjects[14] = null;

        returnObjects[15] = null;

        return returnObjects;
    }

    /**
     * Same 16-slot layout with every slot null except slot 4, which holds false where
     * buildRegisterState puts true.
     */
    public Object[] buildEmptyState(){
        Object[] returnObjects = new Object[16];

        returnObjects[0] = null;

        returnObjects[1] = null;

        returnObjects[2] = null;

        returnObjects[3] = null;

        returnObjects[4] = false;

        returnObjects[5] = null;

        returnObjects[6] = null;

        returnObjects[7] = null;

        returnObjects[8] = null;

        returnObjects[9] = null;

        returnObjects[10] = null;

        returnObjects[11] = null;

        returnObjects[12] = null;

        returnObjects[13] = null;

        returnObjects[14] = null;

        returnObjects[15] = null;

        return returnObjects;
    }

    /**
     * Drops the references to the frame data, star arrays, residuals and label; configuration
     * fields, indices and finished keep their values. A later call to buildRegisterState throws
     * NullPointerException on frameStarsA.
     */
    public void releaseData(){
        frames = null;

        starData = null;

        frameStarsA = null;

        frameStarsB = null;

        starPairs = null;

        matchedStars = null;

        residuals = null;

        registrationLabel = null;
    }
}
