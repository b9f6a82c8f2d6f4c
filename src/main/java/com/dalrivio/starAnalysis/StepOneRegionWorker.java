package com.dalrivio.starAnalysis;

import java.util.ArrayDeque;
import java.util.Objects;

/**
 * First-pass worker. It labels the star-mask regions seeded in rows [rowStart, rowEnd) and columns
 * 6 to width - 7, and records the area of each kept region.
 */
class StepOneRegionWorker implements Runnable {

    // Shared by all workers so that labelling a region on starIdMap is one atomic step.
    private static final Object REGION_LOCK = new Object();

    private final int[] regionPixels;
    private final int rowStart;
    private final int rowEnd;
    private int regionSize;

    final StarCandidateFinder finder;

    StepOneRegionWorker(StarCandidateFinder finder, int rowStart, int rowEnd) {
        this.finder = Objects.requireNonNull(finder);
        regionPixels = new int[2000];
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
    }

    @Override
    public void run() {

        float sum = 0;
        // Smallest kept area, 10 for colour and 3 for mono, the same floors refineSizeThreshold
        // applies.
        int minReject = finder.state.isColor ? 10 : 3;

        for (int j = rowStart; j < this.rowEnd; ++j) {

            if (Thread.currentThread().isInterrupted()) return;

            int row = finder.state.width * j;

            for (int i = 6; i < finder.state.width - 6; ++i) {

                int index = i + row;

                if (StarFieldAnalyzer.starIdMap[index] == -1) {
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
                    if (regionSize < minReject || outsize) {
                        reject = true;
                    }
                    else {
                        sum = 0;
                        for (int k = 0; k < regionSize; ++k) {
                            sum += StarFieldAnalyzer.workBuffer[regionPixels[k]];
                        }
                        // Mean pixel value in units of noiseLevel; a region needs a mean of at
                        // least 4 to be kept.
                        sum = (sum / regionSize) / finder.state.noiseLevel;
                        if (sum < 4.0f) {
                            reject = true;
                        }
                    }

                    if (reject) {
                        if (outsize) {
                            clearOverflow();
                        }
                        for (int k = 0; k < regionSize; ++k) {
                            // Rejected pixels go to 0, not -1, so later scans do not seed from
                            // them again.
                            StarFieldAnalyzer.starIdMap[regionPixels[k]] = 0;
                        }
                    }
                    else {
                        finder.recordSize(regionSize);
                        finder.acceptedCount.incrementAndGet();
                    }
                    }
                }
            }
        }
    }

    // Grows the region from its seed pixel; returns true when it exceeds the buffer
    private boolean floodFill(int id) {

        // Breadth-first over 4-neighbours, using regionPixels as the queue. On overflow the caller
        // rejects the whole region, its unvisited pixels included. Neighbour indices are not
        // checked against the image edge, so marked pixels must stay off the first and last rows.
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

    // Clears the part of a too-large region that did not fit into regionPixels.
    private void clearOverflow() {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int k = 0; k < regionSize; ++k) {
            queue.add(regionPixels[k]);
        }
        int w = finder.state.width;
        while (!queue.isEmpty()) {
            int s = queue.poll();
            for (int n : new int[] {s - w, s - 1, s + 1, s + w}) {
                if (StarFieldAnalyzer.starIdMap[n] == -1) {
                    StarFieldAnalyzer.starIdMap[n] = 0;
                    queue.add(n);
                }
            }
        }
    }
}
