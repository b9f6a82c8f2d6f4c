/*
 * Searches, RANSAC style, for a four-point homography between two point sets and returns the
 * matches it keeps in their input coordinates. fit measures the spread of the second set,
 * optionally maps both sets through RadialDistortionMath, and keeps raw and mapped coordinates
 * side by side in a residual table. Each iteration estimates a transform from four distinct pairs,
 * gathers projected first-set points that land near a second-set point in a KdTree, filters them
 * with ConsensusFilter and scores them. collectMatches maps the cheapest set back. All scratch
 * arrays sit in the shared workspace, so two concurrent tasks on one workspace would overwrite
 * each other.
 */
package com.dalrivio.registration;

import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.tools.KdTree;
import com.dalrivio.transformations.HomographyEstimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Raw Callable, so call hands back fit's ArrayList as a plain Object; a null result means the run
 * was interrupted or found no consensus set.
 */
class RansacTask implements Callable
{
    /**
     * Four correspondences per sample, the least that fixes a plane homography; it also sets the
     * early-stop threshold, while the iteration formula uses its own literal 4.
     */
    private final static int sizeSubSet = 4;
    /**
     * Row 0 is applied to the first point set and row 1 to the second; read only when
     * useDistortionModel is true.
     */
    private final double[][] radialParams;
    private final boolean useDistortionModel;
    private final int imageWidth;
    private final int imageHeight;
    private final double inlierProbability;

    /**
     * Each element is a double[] whose slots 0-1 are a first-image point and slots 2-3 its match;
     * fit replaces the list with its result.
     */
    private ArrayList matchPairs;
    /**
     * Scales the area per match before the match radius is taken as its square root.
     */
    private final double toleranceScale;
    /**
     * Caller-owned buffers that each estimate call writes into, so after fit they need not
     * describe the returned consensus set.
     */
    final double[][] transformMatrix;
    final double[] transformParams;

    /**
     * Shared scratch state: fit keeps its point arrays, tree, sorted sets and temporary pairs here
     * and nulls most of them before returning.
     */
    final RansacRegistrationTask workspace;

    RansacTask(final RansacRegistrationTask workspace, final ArrayList matchPairs, final boolean useDistortionModel,
               final double[][] radialParams, final int imageWidth, final int imageHeight, final double inlierProbability,
               final double toleranceScale, final double[][] transformMatrix, final double[] transformParams)
    {
        // A null workspace fails here with NullPointerException rather than deep inside fit.
        this.workspace = (RansacRegistrationTask)Objects.requireNonNull(workspace);
        this.matchPairs = matchPairs;
        this.useDistortionModel = useDistortionModel;
        this.radialParams = radialParams;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inlierProbability = inlierProbability;
        this.transformMatrix = transformMatrix;
        this.transformParams = transformParams;
        this.toleranceScale = toleranceScale;
    }

    /**
     * Returns the kept matches as 5-element arrays with raw coordinates in slots 0-3, or null when
     * interrupted or when no iteration produced a consensus set.
     */
    public ArrayList fit() {
        // Bounding box of the second-image points only (slots 2 and 3); it feeds just the area
        // estimate behind the match radius.
        double xMin = Double.MAX_VALUE;
        double xMax = 0;
        double yMin = Double.MAX_VALUE;
        double yMax = 0;

        for(int i = 0; i < this.matchPairs.size(); ++i) {
            this.workspace.currentPair = (double[])this.matchPairs.get(i);
            if (this.workspace.currentPair[2] > xMax) {
                xMax = this.workspace.currentPair[2];
            }

            if (this.workspace.currentPair[2] < xMin) {
                xMin = this.workspace.currentPair[2];
            }

            if (this.workspace.currentPair[3] > yMax) {
                yMax = this.workspace.currentPair[3];
            }

            if (this.workspace.currentPair[3] < yMin) {
                yMin = this.workspace.currentPair[3];
            }

            this.workspace.currentPair = null;
        }

        double modelArea;
        double halfwidth = (xMax - xMin) * (double)0.5F;
        double halfheight = (yMax - yMin) * (double)0.5F;
        // Area of a circle whose radius is the larger half-extent: a 1000 by 600 box gives radius
        // 500 and about 785398 square pixels.
        if (halfwidth >= halfheight) {
            modelArea = (double)Math.PI * halfwidth * halfwidth;
        } else {
            modelArea = (double)Math.PI * halfheight * halfheight;
        }

        int numberOfMatches = this.matchPairs.size();
        this.workspace.pointsA = new double[numberOfMatches][2];
        this.workspace.pointsB = new double[numberOfMatches][2];

        for(int k = 0; k < numberOfMatches; ++k) {
            this.workspace.currentPair = (double[])this.matchPairs.get(k);
            this.workspace.pointsA[k][0] = this.workspace.currentPair[0];
            this.workspace.pointsA[k][1] = this.workspace.currentPair[1];
            this.workspace.pointsB[k][0] = this.workspace.currentPair[2];
            this.workspace.pointsB[k][1] = this.workspace.currentPair[3];
            this.workspace.currentPair = null;
        }

        this.workspace.undistortedA = new double[numberOfMatches][2];
        this.workspace.undistortedB = new double[numberOfMatches][2];
        // With the model, each set goes through distortPoints with its own parameter row;
        // otherwise the mapped arrays are plain copies, so the rest of fit works on undistortedA
        // and undistortedB either way.
        if (this.useDistortionModel & this.radialParams != null) {
            RadialDistortionMath.distortPoints(this.radialParams[0], this.workspace.pointsA, this.workspace.undistortedA);
            RadialDistortionMath.distortPoints(this.radialParams[1], this.workspace.pointsB, this.workspace.undistortedB);
        } else {
            for(int i = 0; i < numberOfMatches; ++i) {
                this.workspace.undistortedA[i][0] = this.workspace.pointsA[i][0];
                this.workspace.undistortedA[i][1] = this.workspace.pointsA[i][1];
                this.workspace.undistortedB[i][0] = this.workspace.pointsB[i][0];
                this.workspace.undistortedB[i][1] = this.workspace.pointsB[i][1];
            }
        }

        this.workspace.outliers = new ArrayList();
        // Columns 0-3 hold raw A and B coordinates and 4-7 the mapped ones; collectMatches uses it
        // to turn mapped pairs back into raw pairs.
        this.workspace.residualTable = new double[numberOfMatches][8];

        for(int i = 0; i < numberOfMatches; ++i) {
            this.workspace.residualTable[i][0] = this.workspace.pointsA[i][0];
            this.workspace.residualTable[i][1] = this.workspace.pointsA[i][1];
            this.workspace.residualTable[i][2] = this.workspace.pointsB[i][0];
            this.workspace.residualTable[i][3] = this.workspace.pointsB[i][1];
            this.workspace.residualTable[i][4] = this.workspace.undistortedA[i][0];
            this.workspace.residualTable[i][5] = this.workspace.undistortedA[i][1];
            this.workspace.residualTable[i][6] = this.workspace.undistortedB[i][0];
            this.workspace.residualTable[i][7] = this.workspace.undistortedB[i][1];
            // The sampling pool holds mapped coordinates with slot 4 left at zero; it does not
            // shrink, so every iteration draws from all pairs.
            this.workspace.currentPair = new double[5];
            this.workspace.currentPair[0] = this.workspace.undistortedA[i][0];
            this.workspace.currentPair[1] = this.workspace.undistortedA[i][1];
            this.workspace.currentPair[2] = this.workspace.undistortedB[i][0];
            this.workspace.currentPair[3] = this.workspace.undistortedB[i][1];
            this.workspace.outliers.add(this.workspace.currentPair);
            this.workspace.currentPair = null;
        }

        this.workspace.pointsA = null;
        this.workspace.pointsB = null;
        // The early-stop test below, size - 4 > numberOfMatches - 4, reduces to the consensus set
        // holding more entries than there are matches.
        int earlyStop = numberOfMatches - sizeSubSet;
        // Draws needed so that, with probability 1 - 1e-7, some four-pair sample is all inliers: p
        // = 0.5 gives ln(1e-7) / ln(0.9375), about 249.7, truncated to 249. With p = 1 the
        // denominator is negative infinity, the count is 0, and fit returns null.
        int interationsNeeded = (int)(Math.log(1.0E-7) / Math.log((double)1.0F - Math.pow(this.inlierProbability, 4.0D)));
        this.workspace.inlierTracker = new KdTree(2);
        double[] point = new double[2];
        double[] nearest = new double[2];
        ArrayList subset = new ArrayList(8);
        double[][] xa = new double[2][2];
        double[][] matche = new double[2][2];
        // The tree indexes only the mapped second-image points; their array is dropped afterwards
        // and candidates take the coordinates the tree returns.
        this.workspace.inlierTracker.build(this.workspace.undistortedB);
        this.workspace.undistortedB = null;
        // Match radius, at least one pixel: with an area of 785398, 100 matches and a scale of 1
        // it is sqrt(785398 / 400), about 44.3 pixels.
        double pixelsPerPoolBall = Math.sqrt(this.toleranceScale * modelArea / (4.0 * numberOfMatches));
        if (pixelsPerPoolBall < (double)1.0F) {
            pixelsPerPoolBall = (double)1.0F;
        }

        // Cost per unmatched point, 2048 times the squared radius; a radius of 44.3 gives about
        // 4.02 million.
        double penalty = (double)1024.0F * (pixelsPerPoolBall * pixelsPerPoolBall + pixelsPerPoolBall * pixelsPerPoolBall);
        double lowestCost = Double.MAX_VALUE;
        double cost = Double.MAX_VALUE;
        ArrayList optimumConsensusSet = null;
        double[][] sample = new double[sizeSubSet][2];
        double[][] imageB = new double[sizeSubSet][2];

        for(int iterationCounter1 = 0; iterationCounter1 < interationsNeeded; ++iterationCounter1) {
            this.workspace.sortedOutliers = new TreeSet(this.workspace.pairComparator);

            // Draws with replacement until the set holds four pairs distinct under pairComparator,
            // giving up after numberOfMatches draws.
            for(int i = 0; i < numberOfMatches; ++i) {
                double[] randomPair = (double[])this.workspace.outliers.get(ThreadLocalRandom.current().nextInt(this.workspace.outliers.size()));
                this.workspace.sortedOutliers.add(randomPair);
                if (this.workspace.sortedOutliers.size() == sizeSubSet) {
                    break;
                }
            }

            int k = 0;

            // Sample rows are filled in pairComparator order, not draw order.
            for(double[] value : (TreeSet<double[]>)this.workspace.sortedOutliers) {
                sample[k][0] = value[0];
                sample[k][1] = value[1];
                imageB[k][0] = value[2];
                imageB[k][1] = value[3];
                ++k;
            }

            this.workspace.sortedOutliers = null;
            // Fits the transform taking the four first-image points onto their partners; a failed
            // fit skips scoring and moves to the next sample.
            boolean transformFound = HomographyEstimator.estimate(sample, imageB, this.transformMatrix, null, null, null, this.transformParams);

            if (!transformFound) {
                continue;
            }

            // Checked once per successful sample so an interrupted run stops before the projection
            // pass.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            this.workspace.sortedCandidates = new TreeSet(this.workspace.pairComparator);

            for(int u = 0; u < this.workspace.undistortedA.length; ++u) {
                HomographyEstimator.project(this.transformMatrix, this.workspace.undistortedA[u], this.workspace.projectedPoint);
                // Only projections strictly inside the second image, between 0 and width - 1 or
                // height - 1, are looked up; others cannot count toward consensus.
                if (this.workspace.projectedPoint[0] > (double)0.0F && this.workspace.projectedPoint[0] < (double)(this.imageWidth - 1) && this.workspace.projectedPoint[1] > (double)0.0F && this.workspace.projectedPoint[1] < (double)(this.imageHeight - 1)) {
                    // Searches within the match radius; matche[0] receives the neighbour's
                    // coordinates, which become slots 2-3 of the candidate.
                    if (this.workspace.inlierTracker.findNearest(this.workspace.projectedPoint, pixelsPerPoolBall, point, nearest, subset, xa, matche)) {
                        this.workspace.currentPair = new double[5];
                        this.workspace.currentPair[0] = this.workspace.undistortedA[u][0];
                        this.workspace.currentPair[1] = this.workspace.undistortedA[u][1];
                        this.workspace.currentPair[2] = matche[0][0];
                        this.workspace.currentPair[3] = matche[0][1];
                        // Slot 4 takes matche[1][0], which the cost below squares as this
                        // candidate's residual.
                        this.workspace.currentPair[4] = matche[1][0];
                        this.workspace.sortedCandidates.add(this.workspace.currentPair);
                        this.workspace.currentPair = null;
                    }
                }
            }

            // A null filter result becomes a self-interrupt so the check below abandons the whole
            // run with null.
            ArrayList consensusSet = ConsensusFilter.filter(this.workspace.sortedCandidates);
            if (consensusSet == null) {
                Thread.currentThread().interrupt();
            }

            this.workspace.sortedCandidates = null;
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            double residualSum = (double)0.0F;

            Iterator iterator = consensusSet.iterator();
            while (iterator.hasNext()) {
                this.workspace.currentPair = (double[])iterator.next();
                // Residuals below 0.001 are left out of the sum; larger ones add their square.
                if (!(this.workspace.currentPair[4] < 0.001)) {
                    residualSum += this.workspace.currentPair[4] * this.workspace.currentPair[4];
                }

                this.workspace.currentPair = null;
            }

            // unmatched points are charged a fixed penalty
            double candidateCost = residualSum + (double)(this.workspace.undistortedA.length - consensusSet.size()) * penalty;
            // Strictly lower cost wins, so among equal costs the earliest set stays. Example: 80
            // of 100 points matched, squared residuals summing to 500, penalty 4.02 million: 500 +
            // 20 × 4.02 million, about 80.4 million.
            if (candidateCost < cost) {
                cost = candidateCost;
                optimumConsensusSet = consensusSet;
                if (consensusSet.size() - sizeSubSet > earlyStop) {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    // Early exit: maps this set back to raw coordinates at once and releases the
                    // workspace arrays, skipping the remaining iterations.
                    this.matchPairs = new ArrayList(consensusSet);

                    this.matchPairs = this.collectMatches(this.matchPairs, this.workspace.residualTable);
                    this.workspace.outliers = null;
                    this.workspace.undistortedA = null;
                    this.workspace.residualTable = null;
                    return this.matchPairs;
                }
            }
        }

        // No iteration produced a consensus set, because every estimate failed or none ran; the
        // self-interrupt makes the next check return null.
        if (optimumConsensusSet == null) {
            Thread.currentThread().interrupt();
        }

        if (Thread.currentThread().isInterrupted()) {
            return null;
        } else {
            this.workspace.currentPair = null;
            if (optimumConsensusSet == null) {
                Thread.currentThread().interrupt();
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            }

            this.matchPairs = new ArrayList(optimumConsensusSet);
            this.workspace.inlierTracker = null;
            if (Thread.currentThread().isInterrupted()) {
                return null;
            } else {
                this.matchPairs = this.collectMatches(this.matchPairs, this.workspace.residualTable);
                this.workspace.outliers = null;
                this.workspace.undistortedA = null;
                this.workspace.residualTable = null;
                return this.matchPairs;
            }
        }
    }

    /**
     * Maps each mapped-coordinate pair back to raw coordinates by a linear scan of residualTable,
     * costing pairs × rows comparisons; results keep the order of transformedPairs and slot 4
     * stays zero.
     */
    private ArrayList collectMatches(ArrayList transformedPairs, double[][] residualTable) {
        ArrayList matches = new ArrayList();

        for(int j = 0; j < transformedPairs.size(); ++j) {
            this.workspace.currentPair = (double[])transformedPairs.get(j);

            for(int i = 0; i < residualTable.length; ++i) {
                // Exact == comparison of all four mapped coordinates; the first equal row wins,
                // and a pair with no equal row is left out.
                if (this.workspace.currentPair[0] == residualTable[i][4] && this.workspace.currentPair[1] == residualTable[i][5] && this.workspace.currentPair[2] == residualTable[i][6] && this.workspace.currentPair[3] == residualTable[i][7]) {
                    this.workspace.mappedPair = new double[5];
                    this.workspace.mappedPair[0] = residualTable[i][0];
                    this.workspace.mappedPair[1] = residualTable[i][1];
                    this.workspace.mappedPair[2] = residualTable[i][2];
                    this.workspace.mappedPair[3] = residualTable[i][3];
                    matches.add(this.workspace.mappedPair);
                    this.workspace.mappedPair = null;
                    break;
                }
            }

            this.workspace.currentPair = null;
        }

        return matches;
    }

    /**
     * Lets an executor run the search; it returns whatever fit returns, including null.
     */
    @Override
    public Object call()
    {
        return this.fit();
    }
}
