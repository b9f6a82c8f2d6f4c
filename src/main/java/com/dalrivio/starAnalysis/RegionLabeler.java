package com.dalrivio.starAnalysis;

import java.util.ArrayDeque;
import java.util.Objects;

// Scans rows [startRow, endRow) for unlabelled pixels (-1), flood-fills and labels each region,
// and records the luminosity class of regions that are large enough. Regions that are too small
// or exceed the stack capacity are cleared.
class RegionLabeler implements Runnable {
    final StarCandidateFinder owner;
    private final int[] stack;
    private int stackSize;
    // Shared by all labelers so that claiming and clearing pixels of a region is not interleaved.
    private static final Object FILL_LOCK = new Object();
    private final int startRow, endRow;

    public RegionLabeler(StarCandidateFinder owner, int startRow, int endRow) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        // The capacity of 2000 must match the limit checked in labelRegion. A region reaching it
        // counts as too large.
        stack = new int[2000];
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run() {
        int read, acceptedLocalCount = 0;
        for (int y = startRow; y < endRow; y++) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            read = y * owner.state.width;
            // The 6-pixel column margin keeps the s-1 and s+1 neighbour reads inside the same row
            // for seed pixels.
            for (int x = 6; x < owner.state.width - 6; x++) {
                int s = x + read;
                if (StarFieldAnalyzer.starIdMap[s] == -1) {
                    synchronized (FILL_LOCK) {
                    if (StarFieldAnalyzer.starIdMap[s] == -1) {
                    // The counter is shared across labelers and incremented atomically, so
                    // labelers working on different row bands never hand out the same label.
                    int label = owner.labelCounter.incrementAndGet();
                    StarFieldAnalyzer.starIdMap[s] = label;

                    stackSize = 0;
                    stack[stackSize++] = s;

                    boolean tooLarge = labelRegion(label);

                    if (stackSize >= owner.state.minimumRegionArea && !tooLarge) {
                        // Large enough island — compute luminosity class
                        float sum = 0;
                        for (int i = 0; i < stackSize; i++) {
                            sum += StarFieldAnalyzer.workBuffer[stack[i]];
                        }
                        // Luminosity class is ten times the region sum over noiseLevel, floored.
                        // For example, sum 37 and noiseLevel 100 give floor(3.7) = 3.
                        int lum = ((int) Math.floor(10.0F * (sum / owner.state.noiseLevel)));
                        // The class is clamped to the last histogram bucket, so very bright
                        // regions all land there.
                        if (lum > owner.intensityHistogram.length - 1) {
                            lum = owner.intensityHistogram.length - 1;
                        }
                        owner.recordIntensity(lum);
                        owner.acceptedCount.incrementAndGet();
                    } else {
                        // Too small or too large — clean up
                        if (tooLarge) {
                            clearOverflow();
                        }
                        for (int i = 0; i < stackSize; i++) {
                            int px = stack[i];
                            // The ids are reset to 0 rather than -1, so the scan never picks these
                            // pixels up again.
                            StarFieldAnalyzer.starIdMap[px] = 0;
                            StarFieldAnalyzer.starMask[px] = 0;
                        }
                    }
                    }
                    }
                }
            }
        }
    }
    // --- Floodfill labeling ---
    private boolean labelRegion(int label) {
        // This is a breadth-first fill that uses the stack array as a queue with a read cursor.
        // Each pixel is labelled when it is pushed, so it is never queued twice. The method
        // returns true as soon as a further pixel would exceed 2000 entries.
        int read = 0;
        while (read < stackSize) {
            int s = stack[read++];
            if (StarFieldAnalyzer.starIdMap[s - owner.state.width] == -1) {
                if (stackSize >= 2000) {
                    return true; // Too large
                }
                StarFieldAnalyzer.starIdMap[s - owner.state.width] = label;
                stack[stackSize++] = s - owner.state.width;
            }
            if (StarFieldAnalyzer.starIdMap[s - 1] == -1) {
                if (stackSize >= 2000) {
                    return true; // Too large
                }
                StarFieldAnalyzer.starIdMap[s - 1] = label;
                stack[stackSize++] = s - 1;
            }
            if (StarFieldAnalyzer.starIdMap[s + 1] == -1) {
                if (stackSize >= 2000) {
                    return true; // Too large
                }
                StarFieldAnalyzer.starIdMap[s + 1] = label;
                stack[stackSize++] = s + 1;
            }
            if (StarFieldAnalyzer.starIdMap[s + owner.state.width] == -1) {
                if (stackSize >= 2000) {
                    return true; // Too large
                }
                StarFieldAnalyzer.starIdMap[s + owner.state.width] = label;
                stack[stackSize++] = s + owner.state.width;
            }
        }
        return false;
    }  //end labelRegion

    // Clears the part of a too-large region that did not fit into the stack.
    private void clearOverflow() {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < stackSize; i++) {
            queue.add(stack[i]);
        }
        int w = owner.state.width;
        while (!queue.isEmpty()) {
            int s = queue.poll();
            for (int n : new int[] {s - w, s - 1, s + 1, s + w}) {
                if (StarFieldAnalyzer.starIdMap[n] == -1) {
                    StarFieldAnalyzer.starIdMap[n] = 0;
                    StarFieldAnalyzer.starMask[n] = 0;
                    queue.add(n);
                }
            }
        }
    }

}
