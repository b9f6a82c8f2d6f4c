/*
 * Normalizes every sample in rows startRow up to endRow of the given raster, band by band. Each
 * row of one band is read into a float buffer, every value is passed through
 * ChannelRangeTask.normalizeSample with the owner and band index, and the buffer is written back.
 * Rows outside the range are left untouched.
 */
package com.dalrivio.backgroundAnalysis;

import java.awt.image.WritableRaster;

/**
 * Normalizes the rows [startRow, endRow) of an {@link ImageNormalizer}'s image through its raster,
 * for rasters that are not pixel-interleaved floats.
 */
class RasterRangeTask implements Runnable {

    private final ImageNormalizer owner;
    private final int startRow;
    /**
     * Exclusive: the loop stops before this row.
     */
    private final int endRow;
    private final WritableRaster raster;

    RasterRangeTask(ImageNormalizer owner, int startRow, int endRow, WritableRaster raster) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.raster = raster;
    }

    @Override
    public void run() {
        int width = raster.getWidth();
        // One buffer is reused for every row and band, sized to the width because each read covers
        // one full row of a single band.
        float[] row = new float[width];
        for (int y = startRow; y < endRow; y++) {
            for (int band = 0; band < raster.getNumBands(); band++) {
                // A height of 1 fills the buffer with this band's samples from row y, converted to
                // float.
                raster.getSamples(0, y, width, 1, band, row);
                for (int x = 0; x < width; x++) {
                    row[x] = ChannelRangeTask.normalizeSample(owner, band, row[x]);
                }
                raster.setSamples(0, y, width, 1, band, row);
            }
        }
    }
}
