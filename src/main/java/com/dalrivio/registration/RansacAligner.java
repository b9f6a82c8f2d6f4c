package com.dalrivio.registration;

import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Estimates the homography between two matched point sets with RANSAC and collects the inliers.
 */
public class RansacAligner implements Callable {

    // point sets
    private final double[] sourceX;
    private final double[] sourceY;
    private final double[] targetX;
    private final double[] targetY;

    // number of points in point sets
    private final int count;

    /* Size of the subset of matching points needed to compute the homography matrix
    that maps one point set onto the other.
     */
    private static final int sizeSubSet = 4;
    /**
     * Equal to 2PI
     */
    private static final double twoPI = Math.PI * 2;

    /**
     * Optional models for the optical distortion.
     */
    private final double[][] distortionModels;

    /**
     * True to apply the distortion models when they are available.
     */
    private final boolean useDistortion;

    /**
     * Normalizer passed to the homography solver.
     */
    private final PointNormalizer transform;

    /**
     * Reusable buffer passed to the homography solver.
     */
    private final double[][] matchParams;

    /**
     * Reusable buffer passed to the homography solver.
     */
    private final double[] matchWeights;

    /**
     * Reusable buffer receiving the 3x3 homography matrix.
     */
    private final double[][] homography;
    /**
     * Reusable buffer passed to the homography solver.
     */
    private final double[][] matchBuffer;
    /**
     * Reusable buffer passed to the homography solver.
     */
    private final double[] matchScratch;
    // buffers for points during the evaluation 
    private final double[] sampledX;
    private final double[] sampledY;
    private final double[] sampledRefX;
    private final double[] sampledRefY;

    private final double[] correctedX;
    private final double[] correctedY;
    private final double[] refX;
    private final double[] refY;

    // buffers for inliers during the evaluation 
    private final double[][] candidates;
    private final double[][] pointRows;
    private final double[][] bestInliers;

    // used to derive the residual threshold
    private final double sigmaFactor;
    private final double minRadius;

    // guard against false positive matches using image boundaries
    private final int imageWidth;
    private final int imageHeight;

    // used to select random subsets of the point matches
    private final Random random;

    private final int[] pointIds;

    /**
     * Select a random subset of sizeSubSet point matches with distinct reference points from the full set of matches.
     * These points are used to solve for the 3x3 homography matrix.
     *
     * <p>
     * Output: sampledX, sampledY, sampledRefX, and sampledRefY are filled with sizeSubSet entries.
     */
    private static void pickUniqueSample(int count, double[] sampledX, double[] sampledY,
            double[] sampledRefX, double[] sampledRefY, double[] correctedX,
            double[] correctedY, double[] refX, double[] refY, Random random) {
        // The loop ends only after sizeSubSet matches with distinct reference points are drawn, so
        // the matches must hold at least that many distinct reference points. Draws are with
        // replacement, and a repeated reference point is simply drawn again.
        int found = 0;
        while (true) {
            // count must be positive for nextInt; runRansac returns before sampling when count is
            // 0.
            int idx = random.nextInt(count);

            boolean duplicate = false;
            double refXValue = refX[idx];
            double refYValue = refY[idx];
            // Only reference points are compared, so two sampled matches may share the same
            // corrected source point.
            for (int k = 0; k < found; k++) {
                if (sampledRefX[k] == refXValue && sampledRefY[k] == refYValue) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                continue;
            }

            sampledX[found] = correctedX[idx];
            sampledY[found] = correctedY[idx];
            sampledRefX[found] = refXValue;
            sampledRefY[found] = refYValue;
            found++;
            if (found == sizeSubSet) {
                break;
            }
        }

    }

    /**
     * All arrays are kept by reference and runRansac writes into them. correctedX, correctedY,
     * refX and refY need count entries and the sampled arrays sizeSubSet. candidates and
     * bestInliers need count rows of 6 and pointRows count rows of 8. Instances sharing these
     * buffers must not run at the same time.
     */
    public RansacAligner(
            int count,
            double[] sourceX,
            double[] sourceY,
            double[] targetX,
            double[] targetY,
            boolean useDistortion,
            double[][] distortionModels,
            double sigmaFactor,
            PointNormalizer transform,
            double[][] matchParams,
            double[] matchWeights,
            double[][] homography,
            double[][] matchBuffer,
            double[] matchScratch,
            double[] sampledX,
            double[] sampledY,
            double[] sampledRefX,
            double[] sampledRefY,
            double[] correctedX,
            double[] correctedY,
            double[] refX,
            double[] refY,
            double[][] candidates,
            double[][] pointRows,
            double[][] bestInliers,
            double minRadius,
            int imageWidth, int imageHeight, Random random, int[] pointIds) {

        this.count = count;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.useDistortion = useDistortion;
        this.distortionModels = distortionModels;
        this.transform = transform;
        this.matchParams = matchParams;
        this.matchWeights = matchWeights;
        this.homography = homography;
        this.matchBuffer = matchBuffer;
        this.matchScratch = matchScratch;
        this.sampledX = sampledX;
        this.sampledY = sampledY;
        this.sampledRefX = sampledRefX;
        this.sampledRefY = sampledRefY;
        this.correctedX = correctedX;
        this.correctedY = correctedY;
        this.refX = refX;
        this.refY = refY;
        this.candidates = candidates;
        this.pointRows = pointRows;
        this.bestInliers = bestInliers;
        this.sigmaFactor = sigmaFactor;
        this.minRadius = minRadius;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.random = random;
        this.pointIds = pointIds;
    }

    /**
     * Separates the point correspondences into inliers and outliers with RANSAC.
     * <ol>
     * <li>Correct the point correspondences for distortion if requested.
     * <li>Derive the residual threshold from the area covered by the points.
     * <li>Randomly sample a subset of correspondences and estimate a homography matrix.
     * <li>Score the homography against all correspondences and keep the best inliers.
     * </ol>
     * The best inliers are finally mapped back to the original, uncorrected coordinates.
     *
     * @return the number of inliers, or -1 if there are no points, fewer than sizeSubSet distinct
     * reference points, or the thread was interrupted
     */
    public Integer runRansac() {
        // The formula below gives log(1e-7) / log(1 - 0.5^4) = -16.118 / -0.0645 ≈ 249.7,
        // truncated to 249 iterations whatever the point count.
        int max_iterations;
        double enclosingArea;
        // Accepted probability that no sample made only of inliers is ever drawn.
        double failureProbability = 0.0000001;
        // Returns before any buffer is touched or random sampling is attempted.
        if (count == 0) {
            return (-1);
        }

        double xtmax, ytmax;

        /* Estimate the area covered by the target points
			*/
        double SCOREMIN;
        {
            // find the min/max of the target x and y coordinates
            xtmax = ytmax = 0.;
            double xmin = Double.MAX_VALUE;
            double ymin = Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                double x1 = targetX[i];
                double y1 = targetY[i];
                if (x1 > xtmax) {
                    xtmax = x1;
                }
                if (x1 < xmin) {
                    xmin = x1;
                }
                if (y1 > ytmax) {
                    ytmax = y1;
                }
                if (y1 < ymin) {
                    ymin = y1;
                }
            }

            /* Half extents of the bounding box; the area is that of the circle
			   with the larger half extent as radius
				*/
            double f = 0.5 * (xtmax - xmin);
            double g = 0.5 * (ytmax - ymin);
            // A 200 by 100 box gives f = 100 and g = 50, so enclosingArea = PI * 100 * 100 ≈
            // 31416.
            if (f >= g) {
                enclosingArea = Math.PI * f * f;
            }
            else {
                enclosingArea = Math.PI * g * g;
            }
        }

        /* Correct matches due to distortions
			   
			   Correcting for sensor distortion is extra work yet allows to better estimate
			   the coordinate positions for each matching point.  These point correspondences
			   are then used in the summation of the residual values. 
			*/
		if (useDistortion  & distortionModels != null) {
            // Model 0 corrects the source points and model 1 the target points, so
            // distortionModels needs at least two entries.
            RadialDistortionMath.distortPoints(count, distortionModels[0],
                    sourceX, sourceY, correctedX, correctedY);
            RadialDistortionMath.distortPoints(count, distortionModels[1],
                    targetX, targetY, refX, refY);
        } else {
            // Without correction the raw points are copied, so the rest of the method always reads
            // the corrected and ref arrays.
            System.arraycopy(sourceX, 0, correctedX, 0, count);
            System.arraycopy(sourceY, 0, correctedY, 0, count);
            System.arraycopy(targetX, 0, refX, 0, count);
            System.arraycopy(targetY, 0, refY, 0, count);
        }

        // Sampling needs sizeSubSet distinct reference points, compared as pickUniqueSample does.
        int[] distinctIdx = new int[sizeSubSet];
        int distinct = 0;
        for (int i = 0; i < count && distinct < sizeSubSet; i++) {
            boolean seen = false;
            for (int k = 0; k < distinct; k++) {
                if (refX[distinctIdx[k]] == refX[i] && refY[distinctIdx[k]] == refY[i]) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                distinctIdx[distinct++] = i;
            }
        }
        if (distinct < sizeSubSet) {
            return -1;
        }

        // Columns 0 to 3 keep the original coordinates and 4 to 7 the corrected ones, so
        // restoreCoordinates can map inliers back.
        for (int i = 0; i < count; i++) {
            double[] row = pointRows[i];
            row[0] = sourceX[i];
            row[1] = sourceY[i];
            row[2] = targetX[i];
            row[3] = targetY[i];
            row[4] = correctedX[i];
            row[5] = correctedY[i];
            row[6] = refX[i];
            row[7] = refY[i];
        }

        // inlier count above which the search stops early
        int max_xp = count - sizeSubSet;

        /* Calculate the number of needed iterations for a failure
		   probability of failureProbability at an inlier ratio of 0.5. */
        max_iterations = (int) (Math.log(failureProbability)
                / Math.log(1. - Math.pow(0.5, sizeSubSet)));

        /* Estimate the distance threshold to treat a match as an inlier from the
			area covered by the points
		*/
        SCOREMIN = Math.sqrt(sigmaFactor * enclosingArea / (twoPI * count));

        // floor min possible SCOREMIN
        if (SCOREMIN < 0.5 * minRadius) {
            SCOREMIN = 0.5 * minRadius;
        }
        if (SCOREMIN < 1) {
            SCOREMIN = 1;
        }

        // The threshold is compared with squared distances, so no square root is taken per point.
        // With sigmaFactor 1, the area above and 50 matches, SCOREMIN = sqrt(31416 / (2 * PI *
        // 50)) = 10, so errThreshold = 100.
        double errThreshold = SCOREMIN * SCOREMIN;

        // used as the quality score of each iteration
        double errTest;
        double sqrtBest = Double.MAX_VALUE;

        // best number of inliers
        int numBest = -1;
        // penalty added for each point that is not an inlier
        double sigma2 = SCOREMIN * SCOREMIN + SCOREMIN * SCOREMIN;
        // This equals 2048 * SCOREMIN^2, which is 204800 for SCOREMIN 10. An inlier adds at most
        // SCOREMIN^4, which is 10000 here. While SCOREMIN is below about 45, keeping one more
        // inlier always lowers the score.
        double missPenalty = 1024.0 * sigma2;

        /* Run the RANSAC to find which pairs are inliers and outliers */
        for (int iter = 0; iter < max_iterations; iter++) {
            /* Get 4 random points */
            pickUniqueSample(count, sampledX, sampledY, sampledRefX, sampledRefY,
                    correctedX, correctedY, refX, refY, random);

            // create the Homography Matrix estimate
            boolean ok = HomographySolver.solveHomographyFromVectors(
                    sampledX,
                    sampledY,
                    sampledRefX,
                    sampledRefY,
                    transform,
                    matchParams,
                    matchWeights,
                    homography,
                    matchBuffer,
                    matchScratch);
            // A failed solve leaves the buffer unused for this iteration, and the iteration still
            // counts toward max_iterations.
            if (!ok) {
                // no estimate from this sample, skip to next RANSAC iteration 
                continue;
            }

            // candidates is refilled from row 0 on every iteration, so it holds only this
            // homography's inliers.
            int numKeep = 0;

            double Hn00 = homography[0][0];
            double Hn01 = homography[0][1];
            double Hn02 = homography[0][2];
            double Hn10 = homography[1][0];
            double Hn11 = homography[1][1];
            double Hn12 = homography[1][2];
            double Hn20 = homography[2][0];
            double Hn21 = homography[2][1];
            double Hn22 = homography[2][2];

            /* Calculated the residual set and check to see if it is best so far */
            for (int i = 0; i < count; i++) {
                double m1x = correctedX[i];
                double m1y = correctedY[i];
                {
                    // A zero denominator gives infinite or NaN coordinates. Every comparison with
                    // NaN is false, so the boundary test drops such points.
                    double xto = 1.0 / (Hn20 * m1x + Hn21 * m1y + Hn22);
                    double xt = (Hn00 * m1x + Hn01 * m1y + Hn02) * xto;
                    double yt = (Hn10 * m1x + Hn11 * m1y + Hn12) * xto;

                    // remove points that are mapped outside the image boundaries
                    // because they will result in false positive ref star matches
                    if (!(xt > 0.0 && xt < imageWidth && yt > 0.0 && yt < imageHeight)) {
                        // Points mapped exactly onto 0 or onto the width or height are rejected
                        // too.
                        continue;
                    }
                    double x2 = refX[i] - xt;
                    double y2 = refY[i] - yt;
                    errTest = x2 * x2 + y2 * y2;
                }

                // The negated form also rejects a NaN residual.
                if (!(errTest < errThreshold)) {
                    continue;
                }
                else {
                    double[] row = candidates[numKeep];
                    row[0] = m1x;
                    row[1] = m1y;
                    row[2] = refX[i];
                    row[3] = refY[i];
                    row[4] = errTest;
                    // The point id is stored as a double alongside the coordinates.
                    row[5] = pointIds[i];
                    numKeep++;
                }
            }

            {
                errTest = 0.;
                for (int i = 0; i < numKeep; i++) {
                    double val = candidates[i][4];

                    // Near-exact fits, such as the sampled points themselves, add nothing. Other
                    // residuals are squared distances squared again, so they weigh as distance to
                    // the fourth power.
                    if (val < 0.001) {
                        // do nothing
                    }
                    else {
                        errTest += val * val;
                    }
                }

                // Every match that is out of bounds or over the threshold costs missPenalty, so
                // more inliers dominate a smaller residual sum.
                errTest += (count - numKeep) * missPenalty;
                // Strict comparison keeps the earlier homography on ties.
                if (errTest < sqrtBest) {
                    // Values are copied because candidates is overwritten on the next iteration.
                    for (int il = 0; il < numKeep; il++) {
                        // save the nth subpoint
                        double[] dest = bestInliers[il];
                        double[] src = candidates[il];
                        dest[0] = src[0];
                        dest[1] = src[1];
                        dest[2] = src[2];
                        dest[3] = src[3];
                        dest[4] = src[4];
                        dest[5] = src[5];

                    }
                    sqrtBest = errTest;
                    numBest = numKeep;
                    if (numBest - sizeSubSet > max_xp) {
                        // enough inliers, stop early
                        if (Thread.currentThread().isInterrupted()) {
                            return -1;
                        }
                        restoreCoordinates(numBest, bestInliers, pointRows);
                        return numBest;
                    }
                }
            }
        }

        if (bestInliers == null) {
            Thread.currentThread().interrupt();
        }
        if (Thread.currentThread().isInterrupted()) {
            return -1;
        }
        /* Map the corrected coordinates of the best inliers back to the original coordinates.
         */
        restoreCoordinates(numBest, bestInliers, pointRows);
        // numBest stays -1 when no sample produced a homography, so -1 is returned then too.
        // restoreCoordinates does nothing for that count.
        return numBest;
    }

    /**
     * The best inliers hold the corrected coordinates, so they are mapped back to the original coordinates.
     */
    private void restoreCoordinates(int numBest, double[][] bestInliers, double[][] pointRows) {

        // Only columns 0 to 3 are replaced; the residual and id in columns 4 and 5 stay as scored.
        for (int row = 0; row < numBest; row++) {
            double[] inlier = bestInliers[row];
            double sourceXValue = inlier[0];
            double sourceYValue = inlier[1];
            double targetXValue = inlier[2];
            double targetYValue = inlier[3];
            for (int idx = 0; idx < pointRows.length; idx++) {
                double[] pointRow = pointRows[idx];
                // Matching uses exact equality on the corrected coordinates, which were copied
                // unchanged from pointRows, and the first equal row wins.
                if (sourceXValue == pointRow[4]
                        && sourceYValue == pointRow[5]
                        && targetXValue == pointRow[6]
                        && targetYValue == pointRow[7]) {
                    inlier[0] = pointRow[0];
                    inlier[1] = pointRow[1];
                    inlier[2] = pointRow[2];
                    inlier[3] = pointRow[3];
                    break;
                }
            }
        }
    }

    /**
     * Call the runRansac method used to align images to a reference image.
     *
     * @return number of inliers from RANSAC
     */
    @Override
    public Object call() {
        // The Integer result is returned as Object; -1 means no result.
        return runRansac();
    }

}
