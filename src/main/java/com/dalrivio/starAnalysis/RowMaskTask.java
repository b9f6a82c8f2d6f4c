package com.dalrivio.starAnalysis;

/**
 * Scans a band of rows in the preview image and marks pixels above threshold.
 *
 */
class RowMaskTask implements Runnable {

    /**
     * Rows startRow up to endRow, excluding endRow. The mask index is y * width + x, so pixels
     * must be row-major with this width.
     */
    private final int startRow;
    private final int endRow;
    private final int width;
    private final float[] pixels;
    private final float threshold;

    public RowMaskTask(int startRow, int endRow, int width, float[] pixels, float threshold) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.pixels = pixels;
        this.threshold = threshold;
        this.width = width;
    }

    @Override
    public void run() {
        // Scan the requested row band for pixels above the star threshold.
        for (int y = startRow; y < endRow; y++) {
            // Checked once per row, so a cancelled task stops within one row. Pixels already
            // marked stay marked.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            int rowIndex = width * y;
            // Skip a six-pixel border on both sides of the row.
            for (int x = 6; x < width - 6; x++) {
                int idx = x + rowIndex;
                if (pixels[idx] > threshold) {
                    // Only ever sets 255 and never clears a mark. Tasks with separate row bands
                    // write separate elements of the shared array.
                    StarFieldAnalyzer.starMask[idx] = 255;
                }
            }
        }
    }
}
