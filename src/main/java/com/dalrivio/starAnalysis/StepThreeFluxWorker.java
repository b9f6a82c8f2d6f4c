/*
 * Each worker scans rows rowStart to rowEnd - 1, in columns 6 to width - 7, and grows a region
 * from every pixel still marked -1 in starIdMap. It labels, judges and then counts or erases that
 * region while holding a lock shared by every instance. acceptedCount ends up as the number of
 * regions kept across all workers.
 */
package com.dalrivio.starAnalysis;

import java.util.Objects;

/**
 * Final-pass worker. It keeps regions of at least state.minimumRegionArea pixels whose summed
 * workBuffer reaches fluxThreshold, and removes every rejected region from starMask as well as
 * from starIdMap.
 */
class StepThreeFluxWorker implements Runnable {

    // Shared by all workers so that labelling a region on starIdMap is one atomic step.
    private static final Object REGION_LOCK = new Object();

    /**
     * Holds every pixel of the current region and doubles as the flood-fill queue. A region is
     * capped at 2000 pixels.
     */
    private final int[] regionPixels;
    private final int rowStart;
    private final int rowEnd;
    /**
     * A sum over the whole region, not a mean, so a larger region reaches it with fainter pixels.
     */
    private final float fluxThreshold;
    /**
     * Instance state shared by run and floodFill. It is reset for each new region.
     */
    private int regionSize;

    final StarCandidateFinder finder;

    public StepThreeFluxWorker(StarCandidateFinder finder, int rowStart, int rowEnd, float fluxThreshold) {
        this.finder = Objects.requireNonNull(finder);
        regionPixels = new int[2000];
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.fluxThreshold = fluxThreshold;
    }

    @Override
    public void run() {

        float sum = 0.0f;

        for (int j = rowStart; j < this.rowEnd; ++j) {

            // Checked once per row, so cancel(true) from the finder stops the worker at the next
            // row.
            if (Thread.currentThread().isInterrupted()) return;

            int row = finder.state.width * j;

            for (int i = 6; i < finder.state.width - 6; ++i) {

                int index = i + row;

                if (StarFieldAnalyzer.starIdMap[index] == -1) {
                    // The value is checked again under the lock because another worker's flood
                    // fill may claim the pixel between the unlocked test and getting the lock.
                    synchronized (REGION_LOCK) {
                    if (StarFieldAnalyzer.starIdMap[index] != -1) {
                        continue;
                    }

                    int id = finder.labelCounter.incrementAndGet();
                    StarFieldAnalyzer.starIdMap[index] = id;

                    regionSize = 0;
                    regionPixels[regionSize++] = index;

                    boolean outsize = floodFill(id);

                    boolean reject = false;
                    // Example: with minimumRegionArea 9, an 8-pixel region is rejected before any
                    // flux is summed.
                    if (regionSize < finder.state.minimumRegionArea || outsize) {
                        reject = true;
                    }
                    else {
                        sum = 0.0f;
                        for (int k = 0; k < regionSize; ++k) {
                            sum += StarFieldAnalyzer.workBuffer[regionPixels[k]];
                        }
                        if (sum < fluxThreshold) {
                            reject = true;
                        }
                    }

                    // Zeroing starMask as well drops the region from the mask for any later pass
                    // that rebuilds starIdMap from it.
                    if (reject) {
                        for (int k = 0; k < regionSize; ++k) {
                            int pos = regionPixels[k];
                            StarFieldAnalyzer.starIdMap[pos] = 0;
                            StarFieldAnalyzer.starMask[pos] = 0;
                        }
                    }
                    else {
                        finder.acceptedCount.incrementAndGet();
                    }
                    }
                }
            }
        }
    }

    // Grows the region from its seed pixel; returns true when it exceeds the buffer
    private boolean floodFill(int id) {

        // Breadth-first over the four neighbours, marking each one as it is queued so no pixel is
        // added twice. It reads width ± 1 without bounds checks, so mask pixels must not lie on
        // the image's outer rows.
        int i = 0, x, y;

        while (i < regionSize) {
            x = regionPixels[i];

            y = x - finder.state.width;

            if (StarFieldAnalyzer.starIdMap[y] == -1) {
                if (regionSize >= 2000) {
                    return true;
                }
                StarFieldAnalyzer.starIdMap[y] = id;
                regionPixels[regionSize++] = y;
            }

            y = x - 1;

            if (StarFieldAnalyzer.starIdMap[y] == -1) {
                if (regionSize >= 2000) {
                    return true;
                }
                StarFieldAnalyzer.starIdMap[y] = id;
                regionPixels[regionSize++] = y;
            }

            y = x + 1;

            if (StarFieldAnalyzer.starIdMap[y] == -1) {
                if (regionSize >= 2000) {
                    return true;
                }
                StarFieldAnalyzer.starIdMap[y] = id;
                regionPixels[regionSize++] = y;
            }

            y = x + finder.state.width;

            if (StarFieldAnalyzer.starIdMap[y] == -1) {
                if (regionSize >= 2000) {
                    return true;
                }
                StarFieldAnalyzer.starIdMap[y] = id;
                regionPixels[regionSize++] = y;
            }

            ++i;
        }

        return false;
    }
}
