package com.dalrivio.starAnalysis;

import java.util.Objects;

/**
 * Horizontal pass: convolves each row of {@code imageData} with the
 * {@code kernel[]} and writes the result into {@code secondData}.
 *
 * <p>Three regions per row:
 * <ul>
 *   <li><b>Left border (0..halfLen-1):</b> partial kernel starting past
 *       the left image edge, then multiplied by
 *       {@code leftWeights[x]}.</li>
 *   <li><b>Interior (halfLen..width-halfLen-1):</b> full-width dot product
 *       (no weight multiplication).</li>
 *   <li><b>Right border (width-halfLen..width-1):</b> partial kernel
 *       tapering from {@code kernelLen-1} taps downwards,
 *       then multiplied by {@code rightWeights}.</li>
 * </ul>
 *
 * <p>The weight multiplication is applied directly to each sum — no
 * partial sum buffer, no separate multiply pass over the image.
 */
class RowConvolutionTask implements Runnable {
    /** Shared workspace holding kernel, data arrays, and per-dimension weights. */
    final ConvolutionTask workspace;
    /** Starting row (inclusive) of this worker's slice. */
    private final int start;
    /** Ending row (exclusive) of this worker's slice. */
    private final int end;

    /**
     * Create a horizontal convolution task for the given row range.
     *
     * @param workspace shared convolution workspace and scratch buffers
     * @param start start row inclusive
     * @param end end row exclusive
     */
    RowConvolutionTask(final ConvolutionTask workspace, final int start, final int end) {
        this.workspace = Objects.requireNonNull(workspace);
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        final float[] d = workspace.imageData;
        final float[] t = workspace.secondData;
        final float[] k = workspace.kernel;
        final int width = workspace.width;
        final int half = workspace.halfLength;
        final int kernelLen = workspace.kernelLength;
        // Output columns from here on need taps past the right edge.
        final int rightBorderStart = width - half;

        for (int r = start; r < end; r++) {
            // Interrupts are checked every 32 rows.
            if ((r & 0x1F) == 0 && Thread.currentThread().isInterrupted()) return;
            final int rowOff = r * width;

            // ── Left border: one-sided overlap, then scale ──────────────
            // Edge position x: kernel taps 0..half-x-1 lie to the left of
            // the image and are skipped; the dot product starts at
            // image column 0 for every edge position.
            for (int x = 0, kOff = half; x < half; x++, kOff--) {
                // Column x uses taps half-x..kernelLen-1 on columns from 0. Example: half=3,
                // kernelLen=7, x=0 gives taps 3..6 on columns 0..3.
                float sum = 0;
                for (int pSrc = rowOff, kk = kOff; kk < kernelLen; pSrc++, kk++)
                    sum += k[kk] * d[pSrc];
                // leftWeights must have at least half entries.
                t[rowOff + x] = sum * workspace.leftWeights[x];
            }

            // ── Interior: full kernel overlap, no scaling ───────────────
            int pSrc = rowOff, pDst = rowOff + half;
            // Output column x reads columns x-half..x+half, so the source pointer starts half
            // columns behind the destination.
            for (int x = half; x < rightBorderStart; x++, pSrc++, pDst++) {
                float sum = 0;
                for (int i = 0, p = pSrc; i < kernelLen; i++, p++)
                    sum += k[i] * d[p];
                t[pDst] = sum;
            }

            // ── Right border: right-side tapering overlap, then scale ──
            // Partial kernel: taps kernel[0..len-2-tailIndex] against
            // image windows that extend past the right edge.
            for (int x = rightBorderStart; x < width; x++) {
                final int tailIndex = x - rightBorderStart;
                // The last column read is width-half+kernelLen-2-half, which is width-1 only when
                // kernelLen is 2*half+1. Example: width=100, half=3, x=99 gives tailIndex 2 and
                // taps 0..3 on columns 96..99.
                final int maxTap = kernelLen - 2 - tailIndex;
                pSrc = rowOff + x - half;
                float sum = 0;
                for (int kk = 0; kk <= maxTap; kk++, pSrc++)
                    sum += k[kk] * d[pSrc];
                // rightWeights needs at least half entries, one for each tailIndex.
                t[rowOff + x] = sum * workspace.rightWeights[tailIndex];
            }
        }
    }
}
