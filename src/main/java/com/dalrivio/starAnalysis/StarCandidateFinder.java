/*
 * Finds star candidates in the shared star mask in three parallel labelling passes and stores the
 * results on the StarFieldAnalyzer state. The first pass labels connected mask regions and fills
 * sizeHistogram through recordSize. The square roots of those areas give the FWHM estimate and
 * spread, and these set the minimum region area. A second pass by RegionLabeler runs before the
 * noise kappa is read from intensityHistogram, which recordIntensity fills. The last pass keeps
 * the regions that pass the area and flux tests. Each pass needs starIdMap reset to -1 on every
 * mask pixel first, because the workers label only pixels still at -1.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * call() returns the Boolean from identifyStars, or null when a worker pass was interrupted,
 * cancelled or failed.
 */
public class StarCandidateFinder implements Callable {

    /**
     * Indexed by region area in pixels. Workers reject regions that overflow their 2000-entry
     * buffer, so the largest area recorded is 2000, the last index.
     */
    private int[] sizeHistogram;
    private double[] starRadii;
    private float medianRadius;
    private float lowerFwhm;
    private double upperSpread;
    private double lowerSpread;
    private int minimumArea;
    /**
     * Hands out region ids across all worker threads. It is reset before each labelling pass so
     * ids restart at 1.
     */
    final AtomicInteger labelCounter;
    final AtomicInteger acceptedCount;

    private static final float starKappaLimit = 4.0f;

    /**
     * Bin h stands for a kappa of h / 10, as step 6 reads it back.
     */
    final int[] intensityHistogram;

    final StarFieldAnalyzer state;

    public StarCandidateFinder(StarFieldAnalyzer state) {
        this.state = Objects.requireNonNull(state);
        labelCounter = new AtomicInteger(0);
        acceptedCount = new AtomicInteger(0);
        sizeHistogram = new int[2001];
        intensityHistogram = new int[30_000];
    }

    /**
     * Turns each recorded area into a radius sqrt(area), keeping only areas from minimumArea up to
     * radiusCap squared (400, or 1600 once widened). Radii under 8 are pulled down by a quarter of
     * their distance to 8, with a floor of 1.5: area 16 gives 4 - 1 = 3, area 49 gives 6.75, and
     * area 6 gives about 1.06, which is raised to 1.5.
     */
    private void buildRadiusSample() {

        // This minimumArea is only the floor for the sample; refineSizeThreshold overwrites it
        // later.
        int radiusCap = 20;

        if (state.isColor) {
            minimumArea = 12;
        }
        else {
            minimumArea = 6;
        }

        int sampleSize = 0;
        int area;

        for (area = minimumArea; area < sizeHistogram.length; ++area) {
            if (Math.sqrt(area) <= radiusCap) {
                sampleSize += sizeHistogram[area];
            }
        }

        // too few samples: widen the radius cap
        if (sampleSize < 32) {

            radiusCap = 40;
            sampleSize = 0;

            for (area = minimumArea; area < sizeHistogram.length; ++area) {
                if (Math.sqrt(area) <= radiusCap) {
                    sampleSize += sizeHistogram[area];
                }
            }
        }

        starRadii = new double[sampleSize];
        int counter = 0;

        for (area = minimumArea; area < sizeHistogram.length; ++area) {
            if (Math.sqrt(area) <= radiusCap) {
                for (int f = 0; f < sizeHistogram[area]; ++f) {
                    starRadii[counter] = Math.sqrt(area);
                    if (starRadii[counter] < 8) {
                        starRadii[counter] = starRadii[counter] - (8 - starRadii[counter]) / 4;
                        if (starRadii[counter] < 1.5) {
                            starRadii[counter] = 1.5;
                        }
                    }
                    ++counter;
                }
            }
        }
    }

    /**
     * Sets state.fwhmEstimate and state.fwhmSpread. lowerFwhm is
     * the plain median and medianRadius the median after outlier removal.
     */
    private void estimateFwhm() {

        lowerFwhm = (float) Statistics.median(starRadii);
        medianRadius = (float) Statistics.medianAfterOutlierRemoval(starRadii);
        upperSpread = Statistics.upperSemideviation(starRadii, medianRadius, true);
        lowerSpread = Statistics.lowerSemideviation(starRadii, medianRadius, true);

        // Applies when the spread above the median is under half the spread below it and the plain
        // median sits well under the cleaned median. It takes the larger of medianRadius - 1.5 *
        // upperSpread and the mean of the two medians.
        if ((upperSpread < 0.5 * lowerSpread) && (lowerFwhm < (medianRadius - 1.5 * upperSpread))) {
            state.fwhmEstimate = (float) (medianRadius - 1.5 * upperSpread);

            if ((medianRadius + lowerFwhm) / 2.0f > state.fwhmEstimate) {
                state.fwhmEstimate = (medianRadius + lowerFwhm) / 2.0f;
            }

            state.fwhmSpread = (float) ((2.0 * upperSpread + lowerSpread) / 3.0);
        }
        else if (upperSpread >= lowerSpread) {
            float term1 = (float) (medianRadius + (upperSpread - lowerSpread) / 2.0);
            float term2 = medianRadius;
            float term3 = (medianRadius + lowerFwhm) / 2.0f;
            float term4 = (float) (lowerFwhm + (upperSpread - lowerSpread) / 2.0);
            state.fwhmEstimate = (term1 + term2 + term3 + term4) / 4.0f;
            state.fwhmSpread = 0.25f * state.fwhmEstimate;
        }
        else {
            state.fwhmEstimate = (medianRadius + lowerFwhm) / 2.0f;
            state.fwhmSpread = (float) ((upperSpread + lowerSpread) / 2.0);
        }

        // Caps the spread at a quarter of the estimate whichever branch ran.
        if (state.fwhmSpread > 0.25f * state.fwhmEstimate) {
            state.fwhmSpread = 0.25f * state.fwhmEstimate;
        }
    }

    /**
     * Sets minimumArea from the FWHM estimate, then lowers it while too few regions reach it. The
     * floor is 10 pixels for colour and 3 for mono.
     */
    private void refineSizeThreshold() {

        float badFactor;

        if (state.fwhmEstimate >= 5.0f) {
            // For estimates of 5 or more, badFactor * fwhm^2 reduces to 5 * fwhm, so fwhm 8 gives
            // 40 rather than 64. Fwhm 3 gives 9.
            badFactor = (5.0f / state.fwhmEstimate);
        }
        else {
            badFactor = 1.0f;
        }

        // Seed from the sigma-derived lower bound
        minimumArea = (int) Math.floor(badFactor * Math.pow(state.fwhmEstimate, 2.0));

        // Secondary converge-up candidates
        float converge1 = ((int) Math.floor(Math.pow(state.fwhmEstimate - (state.fwhmEstimate / 2), 2))) + 1;
        // Example: fwhm 3 and spread 0.75 give floor(2.25^2) + 1 = 6.
        float converge2 = ((int) Math.floor(Math.pow(state.fwhmEstimate - 1.0 * state.fwhmSpread, 2))) + 1;

        // Use the converge value, but no higher than the seed or 20
        float resolvedConverge = converge2;

        if (resolvedConverge > minimumArea) {
            resolvedConverge = minimumArea;
        }

        if (resolvedConverge > 20.0f) {
            resolvedConverge = 20.0f;
        }

        boolean converge = true;

        // Each round counts the regions with area at or above minimumArea. If there are fewer than
        // extendedStarLimit, it steps down by one. With the values above, 9 falls to 5, drops
        // below 6, and goes back up to 6. If the count is reached first, the loop stops there.
        while (converge) {

            int starCount = 0;

            for (int g = minimumArea; g < sizeHistogram.length; ++g) {
                starCount += sizeHistogram[g];
            }

            if (starCount < state.extendedStarLimit) {
                --minimumArea;
                if (state.isColor) {
                    if (minimumArea < 10) {
                        converge = false;
                        minimumArea = 10;
                    }
                    else {
                        converge = true;
                    }
                }
                else {
                    if (minimumArea < 3) {
                        converge = false;
                        minimumArea = 3;
                    }
                    else {
                        converge = true;
                    }
                }

                if ((minimumArea < resolvedConverge) && (minimumArea < 20)) {
                    converge = false;
                    ++minimumArea;
                }
            }
            else {
                converge = false;
            }
        }

        if (state.isColor) {
            if (minimumArea < 10) {
                minimumArea = 10;
            }
        }
        else {
            if (minimumArea < 3) {
                minimumArea = 3;
            }
        }
    }

    public Boolean identifyStars() {

        ConsolePanel.writeLine("3) ANALYSE STARS: " + state.label + ": identifying star candidates...");

        // split the rows into sections for the workers

        int availHeight = state.height - StarFieldAnalyzer.border - StarFieldAnalyzer.border;
        // Splits availHeight rows among the threads, giving the first rem sections one extra row.
        // With 10 rows and 4 threads, the sections are 3, 3, 2 and 2 rows. With 2 rows and 4
        // threads, the split ends after two sections and actual becomes 2.
        int rem = availHeight % AstroPixelProcessor.threadCount;
        int rowYs = (availHeight / AstroPixelProcessor.threadCount) + 1;
        int actual = 1;
        int[][] sections = new int[AstroPixelProcessor.threadCount][2];

        for (int b = 0; b < AstroPixelProcessor.threadCount; ++b) {
            if (b == 0) {
                sections[b][0] = StarFieldAnalyzer.border;
            }
            else {
                sections[b][0] = sections[b - 1][1];
            }
            if (rem > 0) {
                sections[b][1] = sections[b][0] + rowYs;
                --rem;
            }
            else {
                sections[b][1] = sections[b][0] + rowYs - 1;
            }

            // Stops once a section reaches the last usable row, so actual counts only the sections
            // that are not empty.
            if (sections[b][1] == (state.height - StarFieldAnalyzer.border)) {
                actual = b + 1;
                break;
            }
        }

        // STEP 1: Measure the areas of the bright connected regions in the star mask

        // Clear histogram

        sizeHistogram = new int[2001];

        // Clear star area maps

        Arrays.fill(StarFieldAnalyzer.starIdMap, 0);

        // Mark the pixels of the star mask with -1 so the workers can label them
        for (int u = 0; u < state.pixelCount; ++u) {
            // Workers claim only pixels at -1, so every pass needs this reset after the ids or
            // zeros left by the pass before.
            if (StarFieldAnalyzer.starMask[u] != 0) {
                StarFieldAnalyzer.starIdMap[u] = -1;
            }
        }

        List<Future<?>> futures = new ArrayList<>();

        for (int o = 0; o < actual; ++o) {
            Runnable r = new StepOneRegionWorker(this, sections[o][0], sections[o][1]);
            futures.add(AstroPixelProcessor.secondaryExecutor.submit(r));
        }

        Future<?> f = null, ffb = null;
        // Waits on the futures in order. An interruption, cancellation or worker exception sets
        // the interrupt flag, cancels the workers still running and returns null.
        for (Future<?> rt : futures) {
            try {
                ffb = f;
                f = rt;
                f.get();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (CancellationException ce) {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ee) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ee, "IdentifyStarsWorkerStepOneWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                for (Future<?> c : futures) {
                    if (!c.isDone()) {
                        c.cancel(true);
                    }
                }
                return null;
            }
            rt = null;
        }
        f = null;
        ffb = null;

        // Get the number of accepted regions

        int artifactCount = acceptedCount.get();

        // STEP 2: Build a radius sample from the area histogram

        buildRadiusSample();

        // Six or more radii are needed before the medians and semideviations are computed.
        if (starRadii.length <= 5) {
            return false; // insufficient sample size to estimate star FWHM
        }

        // STEP 3: Estimate star FWHM

        estimateFwhm();

        // STEP 4: Estimate star sizes from the initial FWHM estimate

        ConsolePanel.writeLine("3) ANALYSE STARS: " + state.label
                + ": identifying star candidates: initial FWHM estimate: "
                + AstroPixelProcessor.fwhmFormat.format(state.fwhmEstimate) + " +- "
                + AstroPixelProcessor.fwhmFormat.format(state.fwhmSpread) + " pixels");

        refineSizeThreshold();
        // Drops the arrays. recordSize cannot be called until the next identifyStars run reassigns
        // sizeHistogram.
        starRadii = null;
        sizeHistogram = null;

        // StepThreeFluxWorker rejects regions with fewer
        // pixels than this.
        state.minimumRegionArea = minimumArea;

        // Fast mode rescales the area limit. Between areas 10 and 40 the factor falls linearly
        // from 1.5 to 0.75, so area 20 gives 1.25 * 20 = 25. Above 40 the factor is 0.75, and
        // below 10 the limit is minimumStarArea, which is also the minimum in every case.
        if (state.fastMode) {

            if (minimumArea > 40) {
                state.minimumRegionArea = Math.round(0.75f * minimumArea);
            }
            else if (minimumArea < 10) {
                state.minimumRegionArea = state.minimumStarArea;
            }
            else {
                float brightFactor = 0.75f + 0.75f * (1.0f - (minimumArea - 10.0f) / 30.0f);
                state.minimumRegionArea = Math.round(brightFactor * minimumArea);
            }

            if (state.minimumRegionArea < state.minimumStarArea) {
                state.minimumRegionArea = state.minimumStarArea;
            }

            ConsolePanel.writeLine("3) ANALYSE STARS: " + state.label
                    + ": cosmic ray reducer : setting lower area-limit for star detection to : " + state.minimumRegionArea);
        }

        // STEP 5: Find all possible star candidates

        // Clear id map

        Arrays.fill(StarFieldAnalyzer.starIdMap, 0);

        // Mark the pixels of the star mask with -1

        for (int u = 0; u < state.pixelCount; ++u) {
            if (StarFieldAnalyzer.starMask[u] != 0) {
                StarFieldAnalyzer.starIdMap[u] = -1;
            }
        }

        // Ids restart at 1 and the accepted count at 0 for this pass.
        labelCounter.set(0);
        acceptedCount.set(0);

        futures = new ArrayList<>();

        for (int o = 0; o < actual; ++o) {
            Runnable r = new RegionLabeler(this, sections[o][0], sections[o][1]);
            futures.add(AstroPixelProcessor.secondaryExecutor.submit(r));
        }

        f = null;
        ffb = null;
        for (Future<?> rt : futures) {
            try {
                ffb = f;
                f = rt;
                f.get();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (CancellationException ce) {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ee) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ee, "IdentifyStarsWorkerStepTwoWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                for (Future<?> c : futures) {
                    if (!c.isDone()) {
                        c.cancel(true);
                    }
                }
                return null;
            }
            rt = null;
        }
        f = null;
        ffb = null;

        int stepAccepted = acceptedCount.get();

        // STEP 6: Find noise limit

        int g = 0;
        float pixelNoiseLimit = 1.0f;
        // Adds up bin counts from the top bin down. At the first bin where the total exceeds
        // extendedStarLimit, the kappa becomes h / 10; if that never happens above bin 10, it
        // stays 1. Example: exceeding the limit at bin 52 gives kappa 5.2.
        for (int h = intensityHistogram.length - 1; h >= 10.0f * pixelNoiseLimit; --h) {
            g += intensityHistogram[h];
            if (g > state.extendedStarLimit) {
                pixelNoiseLimit = h / 10.0f;
                break;
            }
        }

        // Converts the kappa into a total flux that StepThreeFluxWorker compares with each
        // region's summed workBuffer values.
        float starLuminosityLimit = pixelNoiseLimit * state.noiseLevel;

        ConsolePanel.writeLine("3) ANALYSE STARS: " + state.label
                + ": identifying star candidates: target noise level is at kappa "
                + AstroPixelProcessor.kappaFormat.format(pixelNoiseLimit) + System.lineSeparator()
                + "3) ANALYSE STARS: " + state.label
                + ": identifying star candidates: target luminosity of stars is "
                + NumberFormatter.format(starLuminosityLimit, 10));

        // STEP 7: Find all stars that fall above the area threshold and are
        // above the pixel flux noise limit

        // Clear id map

        Arrays.fill(StarFieldAnalyzer.starIdMap, 0);

        // Mark the pixels of the star mask with -1

        for (int u = 0; u < state.pixelCount; ++u) {
            if (StarFieldAnalyzer.starMask[u] != 0) {
                StarFieldAnalyzer.starIdMap[u] = -1;
            }
        }

        labelCounter.set(0);
        acceptedCount.set(0);

        futures = new ArrayList<>();

        for (int o = 0; o < actual; ++o) {
            Runnable r = new StepThreeFluxWorker(this, sections[o][0], sections[o][1], starLuminosityLimit);
            futures.add(AstroPixelProcessor.secondaryExecutor.submit(r));
        }

        f = null;
        ffb = null;
        for (Future<?> rt : futures) {
            try {
                ffb = f;
                f = rt;
                f.get();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (CancellationException ce) {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ee) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ee, "IdentifyStarsWorkerStepThreeWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                for (Future<?> c : futures) {
                    if (!c.isDone()) {
                        c.cancel(true);
                    }
                }
                return null;
            }
            rt = null;
        }
        f = null;
        ffb = null;

        state.starCount = acceptedCount.get();
        // The cast to int leaves the value unchanged, so pendingCount equals minimumRegionArea,
        // raised to at least 2.
        state.pendingCount = (int) Math.floor((float) state.minimumRegionArea);

        if (state.pendingCount < 2) {
            state.pendingCount = 2;
        }

        ConsolePanel.writeLine("3) ANALYSE STARS: " + state.label
                + ": identifying star candidates: initially identified " + state.starCount
                + " of possible star candidates");

        // Returns false when fewer regions than requiredNumberOfStars passed the last pass.
        if (state.starCount < StarFieldAnalyzer.requiredNumberOfStars) {
            return false; // too few star candidates
        }
        return true;
    }

    /**
     * Synchronized because workers on several threads record sizes at once. s must be between 0
     * and 2000.
     */
    final synchronized void recordSize(int s) {
        sizeHistogram[s]++;
    }

    /**
     * Synchronized for the same reason as recordSize. in must be below 30000.
     */
    final synchronized void recordIntensity(int in) {
        intensityHistogram[in]++;
    }

    @Override
    public Object call() {
        return identifyStars();
    }
}
