/*
 * Estimates the noise of every band by measuring image tiles separately and then combining the
 * tile values per band. The constructor fixes the sample source: the raster's own float or short
 * array, a float copy made by getPixels for any other buffer type, or a caller's single float
 * plane. call() lays out the tiles and runs one row task per tile, in batches no larger than the
 * number of pooled buffer sets. Each batch is awaited before the next one reuses the same buffers.
 * The tasks fill results per band and tile, and call() reduces those entries to one sigma, one
 * percentage and one scale count per band.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.RadixSelector;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Multi-resolution Gaussian noise estimate of an image (Object[] with the BufferedImage at index
 * 1) or of one float plane. The image is cut into tiles by AnalysisBufferPool.computeTileLayout;
 * each tile and band is estimated by a FloatRowNormalizer or ShortRowNormalizer through the
 * WaveletNoiseEstimator, and the tile results are reduced per band.
 * Returns {double[] noise sigma per band, double[] percentage per band, int[] scales used per band}.
 */
public class GaussianNoiseEstimator implements Callable<Object[]> {

    /**
     * Requested tile edge in pixels. computeTileLayout may return a different edge at layout index
     * 3, and that effective edge, not this constant, sizes the pooled buffers and each task's
     * scratch arrays.
     */
    private static final int tileSize = 512;

    final int numBands;
    final int width;
    private final int height;
    private final boolean hasFrame;
    /**
     * After construction exactly one of floatSamples and shortSamples is non-null. call() relies
     * on this to choose between ShortRowNormalizer and FloatRowNormalizer.
     */
    private final float[] floatSamples;
    private final short[] shortSamples;
    /** Indexed [band][tile]; each row task writes its own tile column. */
    Object[][] results;

    /**
     * When image is non-null, the data, width and height arguments are ignored and everything is
     * read from the raster at image[1]. When image is null, data is taken as one band of width ×
     * height samples. hasFrame is only passed on to the tile layout.
     */
    public GaussianNoiseEstimator(Object[] image, float[] data, int width, int height, boolean hasFrame) {
        this.hasFrame = hasFrame;
        if (image != null) {
            WritableRaster raster = ((BufferedImage) image[1]).getRaster();
            this.width = raster.getWidth();
            this.height = raster.getHeight();
            this.numBands = raster.getNumBands();
            DataBuffer dataBuffer = raster.getDataBuffer();
            // DataBufferFloat.getData and the two short variants return the buffer's own backing
            // array, so the tasks read the image's samples where they are and nothing is copied.
            if (dataBuffer instanceof DataBufferFloat) {
                this.floatSamples = ((DataBufferFloat) dataBuffer).getData();
                this.shortSamples = null;
            } else if (dataBuffer instanceof DataBufferUShort) {
                this.floatSamples = null;
                this.shortSamples = ((DataBufferUShort) dataBuffer).getData();
            } else if (dataBuffer instanceof DataBufferShort) {
                this.floatSamples = null;
                this.shortSamples = ((DataBufferShort) dataBuffer).getData();
            } else {
                // Any other buffer type, such as byte or int data, is read through getPixels into
                // a new float array. That array holds all bands interleaved per pixel and is width
                // × height × numBands long.
                this.floatSamples = raster.getPixels(0, 0, this.width, this.height, (float[]) null);
                this.shortSamples = null;
            }
        } else {
            this.width = width;
            this.height = height;
            this.numBands = 1;
            this.floatSamples = data;
            this.shortSamples = null;
        }
    }

    @Override
    public Object[] call() {
        // layout[0] is the tile list, each tile in the same four-int form as the single-tile
        // fallback below, {0, width, 0, height}. layout[3] is the edge the buffers are sized for.
        Object[] layout = AnalysisBufferPool.computeTileLayout(width, height, tileSize, 0, hasFrame);
        int[][] tiles = (int[][]) layout[0];
        int effectiveTileSize = (int) layout[3];
        // The wavelet estimate needs 20000 pixels inside its third plane's border of 14: a frame too small for such tiles is one tile.
        if ((effectiveTileSize - 28) * (effectiveTileSize - 28) < 20000) {
            // Example: an effective edge of 512 leaves 484 × 484 = 234256 inner pixels, so the
            // tiling is kept. An edge of 160 leaves 132 × 132 = 17424, which is below 20000, so
            // the whole frame becomes one tile and the buffers are sized for its longer side.
            tiles = new int[][] { { 0, width, 0, height } };
            effectiveTileSize = Math.max(width, height);
        }
        int tileCount = tiles.length;
        // An entry stays null for any tile and band that no task fills. The reduction below skips
        // null entries, which leaves zeros that are then dropped.
        results = new Object[numBands][tileCount];

        // The pool buffers are shared, so one estimate at a time uses them.
        synchronized (AnalysisBufferPool.class) {
            // allocateBlocks returns how many buffer sets of edge × edge are available, and that
            // count caps each batch. Example: 10 tiles and 4 buffer sets give batches starting at
            // tiles 0, 4 and 8, with sizes 4, 4 and 2.
            int buffers = AnalysisBufferPool.allocateBlocks(effectiveTileSize, false);
            int length = effectiveTileSize * effectiveTileSize;
            for (int offset = 0; offset < tileCount; offset += buffers) {
                int batchSize = Math.min(buffers, tileCount - offset);
                List<Future<?>> futures = new ArrayList<>();
                for (int i = 0; i < batchSize; i++) {
                    int tile = offset + i;
                    // Task i of every batch uses buffer set i, so each set serves one task per
                    // batch. That is why a batch must be fully awaited before the next one is
                    // submitted.
                    float[] buffer = (float[]) AnalysisBufferPool.planeA.get(i);
                    float[] smoothed = (float[]) AnalysisBufferPool.planeB.get(i);
                    float[] residual = (float[]) AnalysisBufferPool.planeC.get(i);
                    float[] workBuffer = (float[]) AnalysisBufferPool.planeD.get(i);
                    float[] coarse = (float[]) AnalysisBufferPool.planeE.get(i);
                    byte[] mask = (byte[]) AnalysisBufferPool.byteBlocks.get(i);
                    // Each task gets its own selector with a fresh scratch array the size of one
                    // tile, so selectors are never shared between tasks.
                    RadixSelector selector = new RadixSelector(length, new float[length]);
                    Runnable task = shortSamples != null
                            ? new ShortRowNormalizer(this, shortSamples, tile, tiles[tile], buffer, smoothed, residual, workBuffer, coarse, mask, selector)
                            : new FloatRowNormalizer(this, floatSamples, tile, tiles[tile], buffer, smoothed, residual, workBuffer, coarse, mask, selector);
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(task));
                }
                for (Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        // The interrupt flag is set again here so the check after the batch sees
                        // it. A cancelled task is handled the same way as an interrupt.
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "GaussianNoiseEstimator");
                        Thread.currentThread().interrupt();
                    }
                }
                // After an interruption or a task failure, the batch's futures are cancelled and
                // call returns null instead of the result array, so callers must be ready for
                // null.
                if (Thread.currentThread().isInterrupted()) {
                    for (Future<?> future : futures) {
                        future.cancel(true);
                    }
                    return null;
                }
            }
        }

        // Tile result layout: [0] sigma, [1] unmasked pixel count, [2] percentage, [3] scales used.
        double[] sigmas = new double[numBands];
        double[] percentages = new double[numBands];
        int[] scales = new int[numBands];
        // For each band, tiles with a zero or NaN value are dropped first. Sigma is the median of
        // the remaining values, the percentage their mean, and the scale count their rounded mean.
        // Example: tile sigmas 0.010, 0.012, 0 and 0.011 leave three values with median 0.011. A
        // null result from the filter gives 0 for that band.
        for (int band = 0; band < numBands; band++) {
            float[] bandSigmas = new float[tileCount];
            float[] bandPercentages = new float[tileCount];
            float[] bandScales = new float[tileCount];
            for (int tile = 0; tile < tileCount; tile++) {
                Object[] tileResult = (Object[]) results[band][tile];
                if (tileResult != null) {
                    bandSigmas[tile] = (float) tileResult[0];
                    bandPercentages[tile] = (float) tileResult[2];
                    bandScales[tile] = (int) tileResult[3];
                }
            }
            float[] valid = SigmaClipping.removeZeroAndNaNFloats(bandSigmas);
            sigmas[band] = valid != null ? Statistics.median(valid, false) : 0.0;
            valid = SigmaClipping.removeZeroAndNaNFloats(bandPercentages);
            percentages[band] = valid != null ? Statistics.mean(valid) : 0.0;
            valid = SigmaClipping.removeZeroAndNaNFloats(bandScales);
            scales[band] = valid != null ? Math.round(Statistics.mean(valid)) : 0;
        }
        // results is cleared once it has been reduced, so the estimator does not keep the per-tile
        // objects after call returns.
        results = null;
        return new Object[] { sigmas, percentages, scales };
    }
}
