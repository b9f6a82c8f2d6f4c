/*
 * Removes outlying star candidates before further analysis, in two stages that each run three
 * passes and recompute median-based statistics from the candidates still left. A multiplier taken
 * from the target star count sets how far above the median a value may lie; fewer target stars
 * give a wider allowance. Rejected candidates are set to null in a copy of the input array, so the
 * result keeps the input's length and positions. call() runs this filter on an executor.
 */
package com.dalrivio.starAnalysis;

import java.util.Objects;
import java.util.concurrent.Callable;

/*
 * Removes outlying star candidates, using median-based thresholds
 * whose width depends on the target star count.
 */
class StarCandidateFilter implements Callable {

    // Environmental parameters
    private final Object[][] candidates;
    /**
     * Target star count; it selects the threshold multiplier and is not changed after
     * construction.
     */
    private final int starCount;

    /**
     * requireNonNull throws NullPointerException for a null owner; the owner is not stored, and
     * candidates and the target count are kept as given.
     */
    StarCandidateFilter (StarCandidateFinder owner, Object[][] candidates, int targetStarCount){
        Objects.requireNonNull(owner);
        this.candidates = candidates;
        this.starCount = targetStarCount;
    }

    /** Drops candidates whose values lie too far above the median, in two
      * stages of three passes each.  Returns null if the thread is interrupted.
      */
    public Object[][] removeOutliers(){

        // Cancel if necessary
        if (Thread.currentThread().isInterrupted()) {
            // isInterrupted() leaves the interrupt flag set, so code that runs after this null
            // return still sees the interrupt.
            return null;
        }

        // Threshold multiplier, scaled by the target star count
        double targetCandidates;
        // Piecewise linear in the target star count and continuous at each boundary: 32 or fewer
        // gives 64, 48 gives 48, 64 gives 32, 96 gives 24, 128 gives 16, 256 gives 12, 384 gives
        // 10, and 512 or more gives 8.
        if (starCount <= 32)
        {
            targetCandidates = 64.0;
        }
        else if ((starCount > 32) && (starCount <= 64))
        {
            targetCandidates = 64.0 - 32.0 * ((((double) starCount) - 32.0) / 32.0);
        }
        else if ((starCount > 64) && (starCount <= 128))
        {
            targetCandidates = 32.0 - 16.0 * ((((double) starCount) - 64.0) / 64.0);
        }
        else if ((starCount > 128) && (starCount <= 256))
        {
            targetCandidates = 16.0 - 4.0 * ((((double) starCount) - 128.0) / 128.0);
        }
        else if ((starCount > 256) && (starCount <= 512))
        {
            targetCandidates = 12.0 - 4.0 * ((((double) starCount) - 256.0) / 256.0);
        }
        else
        {
            targetCandidates = 8.0;
        }

        // Create a working objects array
        Object[][] filteredCandidates;
        int validCount = 0;
        for (int x = 0; x < candidates.length; x ++)
        {
            if (candidates[x] != null)
            {
                validCount ++;
            }
        }

        // Make starter array
        filteredCandidates = new Object[candidates.length][];
        // Only the outer array is copied, so nulling a row in filteredCandidates leaves the
        // caller's candidates array unchanged while surviving rows are the same objects.
        for (int x = 0; x < candidates.length; x ++)
        {
            filteredCandidates[x] = candidates[x];
        }

        // Stage one: reject candidates whose value at index 1 lies far above the median
        for (int twoRuns = 0; twoRuns < 3; twoRuns ++)
        {
            // Cancel if necessary
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            // Each pass rebuilds its data set from the rows still present, so the median and
            // spread are recomputed on the survivors and the cut can tighten from pass to pass.
            int linearizedSize = 0;
            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    linearizedSize ++;
                }
            }
            double[] dataSet = new double[linearizedSize];
            int dataSetIndex = 0;
            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    dataSet[dataSetIndex] = (double) filteredCandidates[x][1];
                    dataSetIndex += 1;
                }
            }
            // Entry 1 of each candidate row must be a boxed Double, because the cast would fail
            // otherwise.
            double medianDev = com.dalrivio.statistics.Statistics.median(dataSet, false);
            double halfUpperSemideviation = com.dalrivio.statistics.Statistics.upperSemideviation(dataSet, medianDev, false);

            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    // With a median of 100, a halfUpperSemideviation of 5 and a multiplier of 64,
                    // values above 100 + 64 * 5 = 420 are dropped; values below the median are
                    // never rejected here.
                    if ((double) filteredCandidates[x][1] > (medianDev + (targetCandidates * halfUpperSemideviation)))
                    {
                        filteredCandidates[x] = null;
                    }
                    else
                    {
                        filteredCandidates[x] = filteredCandidates[x];
                    }
                }
            }
        }

        // Stage two: reject candidates whose values at indexes 4 or 5 of their info array lie far above the median
        for (int twoRuns = 0; twoRuns < 3; twoRuns ++){

            // Cancel if necessary
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            int linearizedSize = 0;
            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    linearizedSize ++;
                }
            }
            double[] dataSet1 = new double[linearizedSize];
            double[] dataSet2 = new double[linearizedSize]; // Keep in lock-step with data set
            int dataSetIndex = 0;
            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    // Entry 0 of each row is a double array whose values at indexes 4 and 5 are
                    // filtered separately, each against its own median and median absolute
                    // deviation.
                    double[] singlePositionPlusInfo = (double[]) filteredCandidates[x][0];
                    dataSet1[dataSetIndex] = singlePositionPlusInfo[4];
                    dataSet2[dataSetIndex] = singlePositionPlusInfo[5];
                    dataSetIndex += 1;
                }
            }

            double stdDev1;
            double medianDev1 = com.dalrivio.statistics.Statistics.median(dataSet1, false);
            stdDev1 = com.dalrivio.statistics.Statistics.medianAbsoluteDeviation(dataSet1, medianDev1);
            double stdDev2;
            double medianDev2 = com.dalrivio.statistics.Statistics.median(dataSet2, false);
            stdDev2 = com.dalrivio.statistics.Statistics.medianAbsoluteDeviation(dataSet2, medianDev2);
            double maxXStdDev;
            double maxYStdDev;
            maxXStdDev = medianDev1 + (targetCandidates * stdDev1);
            maxYStdDev = medianDev2 + (targetCandidates * stdDev2);
            for (int x = 0; x < filteredCandidates.length; x ++)
            {
                if (filteredCandidates[x] != null)
                {
                    double[] singlePositionPlusInfo = (double[]) filteredCandidates[x][0];
                    // A candidate is dropped when either value exceeds its limit; the
                    // non-short-circuit | evaluates both comparisons, which here has the same
                    // result as ||.
                    if (((singlePositionPlusInfo[4] > maxXStdDev) | (singlePositionPlusInfo[5] > maxYStdDev))){
                        filteredCandidates[x] = null;
                    }
                    else
                    {
                        filteredCandidates[x] = filteredCandidates[x];
                    }
                }
            }

        }

        // Return results
        return filteredCandidates;
    }

    @Override
    public Object call() {

        // Returns the filtered Object[][] with rejected rows set to null, or null if the thread
        // was interrupted.
        return removeOutliers();
    }
}
