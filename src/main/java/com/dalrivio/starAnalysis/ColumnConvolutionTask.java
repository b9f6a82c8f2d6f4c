package com.dalrivio.starAnalysis;

import java.util.Objects;

/**
 * Vertical pass: convolves each column of the horizontal-pass output
 * ({@code secondData}) with the {@code kernel[]} and writes
 * the final result into {@code thirdData}.
 *
 * <p>Each output row is built by whole-row passes: one pass per kernel
 * tap over the corresponding source row using a pointer-increment inner
 * loop.  This gives stride-1 access within each (kernel tap, row) pair.
 *
 * <p>Three regions:
 * <ul>
 *   <li><b>Top border (0..halfLen-1):</b> partial vertical overlap,
 *       then per-row weight scaling.</li>
 *   <li><b>Interior (halfLen..height-halfLen-1):</b> full vertical
 *       kernel overlap, no scaling.</li>
 *   <li><b>Bottom border (height-halfLen..height-1):</b> partial
 *       overlap, then per-row weight scaling.</li>
 * </ul>
 */
class ColumnConvolutionTask implements Runnable {
    final ConvolutionTask workspace;
    private final int start, end;

    /**
     * @param workspace shared workspace
     * @param start     first row (inclusive) to process
     * @param end       one past the last row (exclusive)
     */
    ColumnConvolutionTask(final ConvolutionTask workspace, final int start, final int end) {
        this.workspace = Objects.requireNonNull(workspace);
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        final float[] s = workspace.secondData;
        final float[] o = workspace.thirdData;
        final float[] k = workspace.kernel;
        final int width = workspace.width;
        final int height = workspace.height;
        final int half = workspace.halfLength;
        final int kernelLen = workspace.kernelLength;

        // Clip this slice to each region; a region it does not touch is an empty range and its
        // loop is skipped.
        final int topEnd = Math.min(end, half);
        final int midStart = Math.max(start, half);
        final int midEnd = Math.min(end, height - half);
        final int botStart = Math.max(start, height - half);

        // ── Top border: partial vertical kernel, then per-row weight ─────
        for (int y = start; y < topEnd; y++) {
            // Interrupts are checked every 32 rows; on return, the rows that are left keep their
            // earlier contents.
            if ((y & 0x1F) == 0 && Thread.currentThread().isInterrupted()) return;
            // Row y uses taps half-y..kernelLen-1 on rows from 0. Example: half=3, y=1 gives taps
            // 2..6 on rows 0..4.
            convolveBlock(s, o, k, 0, y * width, half - y, kernelLen, workspace.leftWeights[y], width);
        }

        // ── Middle: full vertical kernel, no scaling ─────────────────────
        for (int y = midStart; y < midEnd; y++) {
            if ((y & 0x1F) == 0 && Thread.currentThread().isInterrupted()) return;
            // Rows y-half..y+half, the whole kernel.
            convolveBlock(s, o, k, (y - half) * width, y * width, 0, kernelLen, 1, width);
        }

        // ── Bottom border: partial vertical kernel, then per-row weight ──
        for (int y = botStart; y < end; y++) {
            if ((y & 0x1F) == 0 && Thread.currentThread().isInterrupted()) return;
            final int tailIndex = y - (height - half);
            // tapEnd is exclusive, so taps 0..kernelLen-2-tailIndex are used, the same taps the
            // row pass uses. Example: height=100, half=3, y=99 gives taps 0..3 on rows 96..99.
            convolveBlock(s, o, k, (y - half) * width, y * width, 0,
                    kernelLen - 1 - tailIndex, workspace.rightWeights[tailIndex], width);
        }
    }

    /**
     * convolve kernel taps from {@code tapStart} to {@code tapEnd},
     * matching the horizontal pass in {@link RowConvolutionTask}'s pattern.
     * writes directly to {@code dst} — no partial sum buffer.
     * the row weight is applied in a final pass over the output row.
     */
    private void convolveBlock(final float[] src, final float[] dst,
                               final float[] kernel,
                               final int srcBase, final int dstBase,
                               final int tapStart, final int tapEnd,
                               final float rowWeight, final int width) {
        // ── first tap: write product directly ──
        final float k0 = kernel[tapStart];
        // The first tap overwrites dst, so the output row need not be cleared first. This needs
        // tapStart < tapEnd.
        int pd = dstBase;
        final int pdEnd = dstBase + width;
        int ps = srcBase;
        while (pd < pdEnd) dst[pd++] = k0 * src[ps++];
        ps = srcBase + width;

        // ── remaining taps: accumulate one source row per tap ──
        for (int kk = tapStart + 1; kk < tapEnd; kk++) {
            final float kv = kernel[kk];
            // ps is not reset: each tap loop moves it on by one row, so tap kk reads row
            // srcBase/width + (kk - tapStart).
            int pds = dstBase;
            while (pds < pdEnd) dst[pds++] += kv * src[ps++];
        }

        // ── final per-row weight multiply ─────────────────────────────
        if (rowWeight == 1)
            for (int p = dstBase; p < pdEnd; p++) dst[p] = dst[p];
        else
            for (int p = dstBase; p < pdEnd; p++) dst[p] *= rowWeight;
    }
}
