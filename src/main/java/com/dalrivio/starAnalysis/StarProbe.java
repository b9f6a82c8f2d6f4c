/*
 * Finds connected star clumps in the shared star mask, gives each a consecutive ID and stores the
 * brightest position of each in the analyzer's star list. run scans seed pixels inside a six-pixel
 * border. growStar then flood-fills each clump over its four neighbours through a fixed stack,
 * tracking the pixel with the largest 3x3 luminosity sum and leaving it in peakSum, peakX and
 * peakY on the analyzer. A clump that outgrows the stack is erased from both maps, and its ID is
 * reused. starIdMap, starMask and luminosity are static arrays of StarFieldAnalyzer, so run
 * changes state that any code reading them will see.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class StarProbe implements Runnable {
    /**
     * Worklist for one clump; its 2000 slots match MAX_SIZE in growStar, so stackSize never
     * exceeds the array.
     */
    private final int[] stack;
    private int stackSize;
    final StarFieldAnalyzer field;

    public StarProbe(StarFieldAnalyzer field) {
        Objects.requireNonNull(field);
        this.field = field;
        stack = new int[2000];
    }
    // --- PROBE STAR POSITIONS ---
    @Override
    public void run() {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + field.label + ": probing star positions and luminosities...");
        int globalStarCounter = 0;
        ArrayList<float[]> starList = new ArrayList<>();

        // Zero means unvisited in this pass, so labels left by any earlier pass are wiped first.
        Arrays.fill(StarFieldAnalyzer.starIdMap, 0);
        // Seeds stay at least six pixels from every edge, so the 3x3 sum around a seed stays
        // inside the image.
        for (int y = 6; y < field.height - 6; y++) {
            final int r = field.width * y;
            for (int x = 6; x < field.width - 6; x++) {
                final int s = x + r;

                // only consider pixels flagged as star bodies and not yet visited
                if (StarFieldAnalyzer.starMask[s] == 0) {
                    continue;
                }
                if (StarFieldAnalyzer.starIdMap[s] != 0) {
                    continue;
                } // already visited (maybe part of an earlier region)

                // --- start a new connected clump ---
                globalStarCounter++;
                // IDs start at 1 and run without gaps, because a rejected clump gives its number
                // back below.
                StarFieldAnalyzer.starIdMap[s] = globalStarCounter;

                // initial sum = 3x3 neighborhood around the first pixel
                float sum = 0f;
                for (int dy = -1; dy <= 1; dy++) {
                    int rDy = dy * field.width;
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += StarFieldAnalyzer.luminosity[s + dx + rDy];
                    }
                }
                // Seeds the peak with the first pixel; growStar reads peakSum as the value to beat
                // and writes back the final peak.
                field.peakSum = sum;
                field.peakX = x;
                field.peakY = y;

                // BFS over 4-neighborhood and only check 3x3 on candidates we add
                stackSize = 0;
                stack[stackSize++] = s;
                if (growStar(s, globalStarCounter)) {
                    // Region too large: clear starIdMap and starMask for its pixels
                    for (int k = 0; k < stackSize; k++) {
                        final int idx = stack[k];
                        StarFieldAnalyzer.starIdMap[idx] = 0;
                        StarFieldAnalyzer.starMask[idx] = 0;
                    }
                    // Example: if clump 2 is too large, the counter drops back to 1 and the next
                    // clump found becomes 2.
                    globalStarCounter--;
                } else {
                    // Only slots 0 to 4 are filled here; the other 28 stay zero.
                    final float[] rec = new float[33];
                    rec[0] = globalStarCounter; // starID
                    rec[1] = field.peakX; // star x position (peak)
                    rec[2] = field.peakY; // star y position (peak)
                    // Luminosity of the single peak pixel, unlike rec[4], which sums its 3x3
                    // block.
                    rec[3] = StarFieldAnalyzer.luminosity[field.peakX + field.peakY * field.width];
                    rec[4] = field.peakSum; // peak 3x3 luminosity sum
                    starList.add(rec);
                }
            }

            // Checked once per row; an interrupted run returns without touching starCount or
            // starList.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

        }

        field.starCount = globalStarCounter;
        field.starList = new float[field.starCount][33];
        for (int i = 0; i < field.starCount; i++) {
            final float[] rec = starList.get(i);
            // IDs are gapless and follow scan order, so list entry i holds ID i + 1 and each
            // record lands at its own index.
            field.starList[((int) rec[0]) - 1] = rec;
        }
    }

    /**
     * Returns true if the clump needs more than 2000 pixels; either way the best peak found so far
     * is written to the analyzer.
     */
    private boolean growStar(int s, int globalStarCounter) {
        // The peak starts at the seed pixel, whose 3x3 sum the caller left in peakSum.
        int peakIdx = s, read = 0;
        float bestSum = field.peakSum;
        final int width = field.width;
        final int[] starMask = StarFieldAnalyzer.starMask;
        final int[] starIdMap = StarFieldAnalyzer.starIdMap;
        final float[] luminosity = StarFieldAnalyzer.luminosity;
        final int[] stack = this.stack;
        // Same capacity as the stack array.
        final int MAX_SIZE = 2000;

        while (read < stackSize) {
            final int s2 = stack[read++];

            // Neighbors: up, left, right, down
            int ss = s2 - width;
            // A neighbour joins only if it is a star pixel not yet claimed by any clump; labelling
            // it when it is pushed keeps it from being queued twice.
            if (starMask[ss] != 0 && starIdMap[ss] == 0) {
                if (stackSize >= MAX_SIZE) {
                    field.peakSum = bestSum;
                    field.peakX = peakIdx % width;
                    field.peakY = peakIdx / width;
                    return true;
                }
                starIdMap[ss] = globalStarCounter;
                stack[stackSize++] = ss;
                // Inline 3x3 sum
                float sum = luminosity[ss - width - 1] + luminosity[ss - width] + luminosity[ss - width + 1]
                        + luminosity[ss - 1] + luminosity[ss] + luminosity[ss + 1]
                        + luminosity[ss + width - 1] + luminosity[ss + width] + luminosity[ss + width + 1];
                // The strict comparison keeps the earliest pixel on ties.
                if (sum > bestSum) {
                    bestSum = sum;
                    peakIdx = ss;
                }
            }

            ss = s2 - 1;
            if (starMask[ss] != 0 && starIdMap[ss] == 0) {
                if (stackSize >= MAX_SIZE) {
                    field.peakSum = bestSum;
                    field.peakX = peakIdx % width;
                    field.peakY = peakIdx / width;
                    return true;
                }
                starIdMap[ss] = globalStarCounter;
                stack[stackSize++] = ss;
                float sum = luminosity[ss - width - 1] + luminosity[ss - width] + luminosity[ss - width + 1]
                        + luminosity[ss - 1] + luminosity[ss] + luminosity[ss + 1]
                        + luminosity[ss + width - 1] + luminosity[ss + width] + luminosity[ss + width + 1];
                if (sum > bestSum) {
                    bestSum = sum;
                    peakIdx = ss;
                }
            }

            ss = s2 + 1;
            if (starMask[ss] != 0 && starIdMap[ss] == 0) {
                if (stackSize >= MAX_SIZE) {
                    field.peakSum = bestSum;
                    field.peakX = peakIdx % width;
                    field.peakY = peakIdx / width;
                    return true;
                }
                starIdMap[ss] = globalStarCounter;
                stack[stackSize++] = ss;
                float sum = luminosity[ss - width - 1] + luminosity[ss - width] + luminosity[ss - width + 1]
                        + luminosity[ss - 1] + luminosity[ss] + luminosity[ss + 1]
                        + luminosity[ss + width - 1] + luminosity[ss + width] + luminosity[ss + width + 1];
                if (sum > bestSum) {
                    bestSum = sum;
                    peakIdx = ss;
                }
            }

            ss = s2 + width;
            if (starMask[ss] != 0 && starIdMap[ss] == 0) {
                if (stackSize >= MAX_SIZE) {
                    field.peakSum = bestSum;
                    field.peakX = peakIdx % width;
                    field.peakY = peakIdx / width;
                    return true;
                }
                starIdMap[ss] = globalStarCounter;
                stack[stackSize++] = ss;
                float sum = luminosity[ss - width - 1] + luminosity[ss - width] + luminosity[ss - width + 1]
                        + luminosity[ss - 1] + luminosity[ss] + luminosity[ss + 1]
                        + luminosity[ss + width - 1] + luminosity[ss + width] + luminosity[ss + width + 1];
                if (sum > bestSum) {
                    bestSum = sum;
                    peakIdx = ss;
                }
            }
        }
        field.peakSum = bestSum;
        // Splits the flat index back into coordinates; with width 100, index 2537 gives row 25 and
        // column 37.
        field.peakY = peakIdx / width;
        field.peakX = peakIdx - field.peakY * width;
        return false;
    }
}
