/*
 * Estimates one background location per band and, unless skipped, one scale per band, working crop
 * by crop. computeAll gets crop rectangles from the caller or from
 * AnalysisBufferPool.computeTileLayout. It runs an LncRowTask per crop on
 * AstroPixelProcessor.tertiaryExecutor, in groups no larger than the number of pooled worker
 * buffers, and reduces the per-crop locations to a median per band. Only after that does the scale
 * pass run a BackgroundScaleWorker per crop, because each is given both the band medians and the
 * per-crop locations. Worker slots share the static buffer lists of AnalysisBufferPool, and
 * results can keep the intermediate arrays for getResults.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.RadixSelector;
import com.dalrivio.statistics.sort.FloatBlockSort;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Computes per-tile location and scale values over a tiled
 * image / float array and reduces them to one value per band.
 *
 * <p>The per-tile statistics run on the shared executor of
 * {@link AstroPixelProcessor}.
 */
public class NormalizationCalculator implements Callable
{
    /**
     * Only element [1] is read, as a BufferedImage; a non-null array selects image mode, and the
     * constructor then ignores pixelData, pixelWidth and pixelHeight.
     */
    final Object[] imageData;
    /**
     * Used only when imageData is null, a mode that always has a single band.
     */
    final float[] pixelData;
    /**
     * Compared with fixed strings by LncRowTask and computeAll; the two LNC names also raise the
     * per-crop pixel minimum.
     */
    final String mode;
    final String scaleEstimator;
    final int numBands;
    final boolean hasImage;
    final int width;
    /**
     * Each row is read as {xMin, xMax, yMin, yMax} with exclusive maxima, since LncRowTask
     * subtracts one from bounds[1] and bounds[3]; null means the tile layout is computed instead.
     */
    private final int[][] cropBounds;
    private final int height;
    private final int kernelSize;
    private final boolean useSmoothing;
    private final int cropSize;
    private final boolean skipScale;
    private final boolean keepResults;
    /**
     * Filled only when keepResults is set: slot 0 holds crop centres, 1 and 2 per-crop locations
     * and scales, 3 to 10 layout values, and 11 and 12 the per-band location and scale; the scale
     * slots stay null when the scale is skipped.
     */
    private Object[] results;

    /** Number of slots in the {@code results} array written by
     * {@link #computeAll}. */
    public static final int dataArrayLength = 13;

	public NormalizationCalculator(final Object[] imageData, final float[] pixelData, final String mode, final String scaleEstimator, boolean keepResults,
								   final int cropSize, final int pixelWidth, final int pixelHeight, final boolean skipScale, final int kernelSize, final int[][] cropBounds, final boolean useSmoothing)
	{
		this.imageData = imageData;
		this.mode = mode;
		this.scaleEstimator = scaleEstimator;
        this.keepResults = keepResults;
		this.cropSize = cropSize;
        if (this.imageData != null) // 2D mode
        {
            hasImage = true;
            this.pixelData = null;
            width = ((BufferedImage)this.imageData[1]).getWidth();
            height = ((BufferedImage)this.imageData[1]).getHeight();
            numBands = ((BufferedImage)this.imageData[1]).getRaster().getNumBands();
        }
        else // 1D mode
        {
            hasImage = false;
            this.pixelData = pixelData;
            width = pixelWidth;
            height = pixelHeight;
            numBands = 1;
        }

		this.skipScale = skipScale;
		this.kernelSize = kernelSize;
		this.useSmoothing = useSmoothing;
        this.cropBounds = cropBounds;
	}

    /**
     * Computes the location and, unless skipped, the scale per band.
     *
     * @return location per band in [0], scale per band in [1] (null when the
     * scale is skipped), or null when interrupted
     */
    public double[][] computeAll()
    {
        int colStart, rowStart, colTotal, maxPixelBlocks, pixelNum, blockLength;
        double[] lokationForNormalizationMap, scaleForNormalizationMap;
        double[][] normalizationData;
        // A new array on each call, so anyone still holding the array from an earlier getResults
        // keeps the old values.
        if (keepResults) results = new Object[dataArrayLength];
        normalizationData = new double[2][numBands];
        final int[][] coordinatesCropBounded;

        // per-worker pixel buffers
        List<float[]> imageBlocks, secondBlocks;
        // per-worker sort buffers
        List<float[]> thirdBlocks;
        // minimum number of pixels a crop needs
        int minPixelsInImageCrop;
        // With caller-supplied crops, the pixel minimum drops to 4 and rowStart, colStart and
        // pixelNum are recorded as -1.
        if (cropBounds != null)
        {
            coordinatesCropBounded = cropBounds;
            AnalysisBufferPool.resizeMultiCoreBlocks(cropBounds);
            rowStart = -1;
            colStart = -1;
            // One worker slot per crop, so the group loop below runs once and crop i uses buffer
            // i.
            maxPixelBlocks = cropBounds.length;
            imageBlocks = AnalysisBufferPool.multiCoreA;
            secondBlocks = AnalysisBufferPool.multiCoreB;
            thirdBlocks = AnalysisBufferPool.multiCoreC;
            pixelNum = -1;
            minPixelsInImageCrop = 4;
        }
        else
        {
            // The returned array carries, in order, the crop bounds, rowStart, colStart and
            // pixelNum.
            Object[] coordinatesCropWidthMinimumHeightMinimum = AnalysisBufferPool.computeTileLayout(
                    width, height, cropSize, kernelSize, useSmoothing);
            coordinatesCropBounded = (int[][]) coordinatesCropWidthMinimumHeightMinimum[0];
            rowStart = (int) coordinatesCropWidthMinimumHeightMinimum[1];
            colStart = (int) coordinatesCropWidthMinimumHeightMinimum[2];
            pixelNum = (int) coordinatesCropWidthMinimumHeightMinimum[3];
            minPixelsInImageCrop = 1024;
            // For the LNC modes the minimum becomes a quarter of pixelNum², e.g. pixelNum 64 gives
            // 1024 and 128 gives 4096; other modes keep 1024.
            if (mode.equals("lokationForLNC") || mode.equals("lokationForLNCRejection"))
                minPixelsInImageCrop = (int) (pixelNum * pixelNum * 0.25f);
            // The returned slot count sets the size of each task group below.
            maxPixelBlocks = AnalysisBufferPool.allocateBlocks(pixelNum, true);
            imageBlocks = AnalysisBufferPool.multiCoreA;
            secondBlocks = AnalysisBufferPool.multiCoreB;
            thirdBlocks = AnalysisBufferPool.multiCoreC;
        }
        colTotal = coordinatesCropBounded.length;

        // allocate buffers for multicore
        final FloatBlockSort[] sortObjects = new FloatBlockSort[maxPixelBlocks];
        final RadixSelector[] radixSelectObjects = new RadixSelector[maxPixelBlocks];
        if (cropBounds != null)
        {
            // Caller crops can differ in size, so each sorter is sized from its own buffer; no
            // RadixSelector is made in this branch, so the scale tasks receive null for it.
            for (int workerIndex = 0; workerIndex < maxPixelBlocks; workerIndex++)
            {
                blockLength = imageBlocks.get(workerIndex).length;
                sortObjects[workerIndex] = new FloatBlockSort(blockLength, thirdBlocks.get(workerIndex));
            }
        } else
        {
            // Tiles share one buffer length, so the first buffer sizes every sorter; a
            // RadixSelector is built only when the scale pass will run, and it wraps the same
            // third buffer as that slot's sorter.
            blockLength = imageBlocks.getFirst().length;
            for (int workerIndex = 0; workerIndex < maxPixelBlocks; workerIndex++)
            {
                sortObjects[workerIndex] = new FloatBlockSort(blockLength, thirdBlocks.get(workerIndex));
                if (!skipScale)
                {
                    radixSelectObjects[workerIndex] = new RadixSelector
                            (blockLength, thirdBlocks.get(workerIndex));
                }
            }
        }

        // Indexed [band][crop]; each task writes only its own crop's column.
        float[][] mainLocationResults = new float[numBands][colTotal];
        final int WORKER_BLOCK_SIZE = maxPixelBlocks;
        // Example: 10 crops with 4 slots run as crops 0-3, 4-7 and 8-9, the last group using slots
        // 0 and 1; each group is awaited in full before the next starts, which lets the slot
        // buffers be reused.
        for (int startCol = 0; startCol < colTotal; startCol += WORKER_BLOCK_SIZE)
        {
            final int thisGroupSize = Math.min(WORKER_BLOCK_SIZE, colTotal - startCol);
            List<Future> imageCropWorkerFuture = new ArrayList<>();

            // lokationForNormalizationMap
            for (int workerIndex = 0; workerIndex < thisGroupSize; ++workerIndex)
            {
                int imageCrop = startCol + workerIndex;
                final LncRowTask tile = new LncRowTask
                        (this, imageCrop, coordinatesCropBounded[imageCrop]
                                , imageBlocks.get(workerIndex), minPixelsInImageCrop, mainLocationResults
                    ,  sortObjects[workerIndex]);
                Future future = AstroPixelProcessor.tertiaryExecutor.submit(tile);
                imageCropWorkerFuture.add(future);
            }
            for (Future future : imageCropWorkerFuture)
            {
                if (future == null) continue;
                try
                {
                    // An interrupt, cancellation or task failure leaves this thread's interrupt
                    // flag set; the check below then cancels this group's unfinished tasks, and
                    // computeAll returns null with the flag still set.
                    future.get(); // wait
                }
                catch (InterruptedException | CancellationException ex)
                {
                    // Restore the interrupted status for the check below
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ex)
                {
                    // Handle actual task failure (e.g., NullPointerException)
                    Thread.currentThread().interrupt(); // Ensure interruption is noticed
                    // A task failure is also reported through a dialog before the group is
                    // cancelled.
                    ModuleErrorDialog.showModuleError(ex, "CalculateLokationInCropWorker");
                }
                if (Thread.currentThread().isInterrupted())
                {
                    if (!imageCropWorkerFuture.isEmpty())
                    {
                        for (Future oFuture : imageCropWorkerFuture)
                        {
                            if (oFuture != null)
                            {
                                if (!oFuture.isDone()) oFuture.cancel(true);
                            }
                        }
                    }
                    return null;
                }
            }
        }
        // Per band, NaN values and values not above 1e-6, which include the 0 written for all-zero
        // crops or crops with too few pixels, are dropped before the median is taken; a band with
        // nothing left gets 0.
        lokationForNormalizationMap = computeRowStatistics(mainLocationResults);
        if (keepResults)
        {
            int[][] coordinatesOfCropCenters = new int[coordinatesCropBounded.length][2];
            for (int i = 0; i < coordinatesCropBounded.length; i++)
            {
                // Integer midpoint of the exclusive bounds, e.g. x from 0 to 64 gives 32.
                coordinatesOfCropCenters[i][0] = coordinatesCropBounded[i][0]
                        + (coordinatesCropBounded[i][1] - coordinatesCropBounded[i][0]) / 2;
                coordinatesOfCropCenters[i][1] = coordinatesCropBounded[i][2]
                        + (coordinatesCropBounded[i][3] - coordinatesCropBounded[i][2]) / 2;
            }
            results[0] = coordinatesOfCropCenters;
            // Widens the per-crop locations to double; the inner length comes from band 0, which
            // every band shares.
            double[][] oLokationForNormalizationMap = new double[mainLocationResults.length][mainLocationResults[0].length];
            for (int i = 0; i < mainLocationResults.length; i++)
            {
                for (int j = 0; j < mainLocationResults[0].length; j++)
                {
                    oLokationForNormalizationMap[i][j] = mainLocationResults[i][j];
                }
            }
            results[1] = oLokationForNormalizationMap;
            results[3] = rowStart;
            results[4] = colStart;
            results[5] = pixelNum;
            results[6] = pixelNum;
            // Slots 7 to 10 take xMin and yMin of the first crop and xMax and yMax of the last, in
            // the order the layout lists them.
            results[7] = coordinatesCropBounded[0][0];
            results[8] = coordinatesCropBounded[0][2];
            results[9] = coordinatesCropBounded[coordinatesCropBounded.length - 1][1];
            results[10] = coordinatesCropBounded[coordinatesCropBounded.length - 1][3];
            results[11] = lokationForNormalizationMap;
        }
        // Stays null when skipScale is set, so normalizationData[1] is then null too.
        scaleForNormalizationMap = null;
        if (!skipScale)
        {
            float[][] oneSecondResult;
            oneSecondResult = new float[numBands][colTotal];
            for (int startCol = 0; startCol < colTotal; startCol += WORKER_BLOCK_SIZE)
            {
                final int thisGroupSize = Math.min(WORKER_BLOCK_SIZE, colTotal - startCol);
                List<Future> imageCropWorkerFuture = new ArrayList<>();
                for (int workerIndex = 0; workerIndex < thisGroupSize; ++workerIndex)
                {
                    int imageCrop = startCol + workerIndex;
                    // Each scale task gets the band locations, the per-crop locations, both pixel
                    // buffers of its slot and that slot's sorter and selector, which the location
                    // pass already used.
                    final BackgroundScaleWorker tile = new BackgroundScaleWorker
                            (this, lokationForNormalizationMap, imageCrop, coordinatesCropBounded[imageCrop], imageBlocks.get(workerIndex),
                                secondBlocks.get(workerIndex), minPixelsInImageCrop, mainLocationResults,
                                oneSecondResult, sortObjects[workerIndex], radixSelectObjects[workerIndex]);
                    Future future = AstroPixelProcessor.tertiaryExecutor.submit(tile);
                    imageCropWorkerFuture.add(future);
                }
                for (Future future : imageCropWorkerFuture) {
                    if (future == null) continue;
                    try {
                        future.get(); // wait
                    } catch (InterruptedException | CancellationException ex) {
                        // Restore the interrupted status for the check below
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex) {
                        // Handle actual task failure (e.g., NullPointerException)
                        Thread.currentThread().interrupt(); // Ensure interruption is noticed
                        // Same handling as the location pass: the error is shown, the group's
                        // unfinished tasks are cancelled and null is returned.
                        ModuleErrorDialog.showModuleError(ex, "CalculateScaleInCropWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        if (!imageCropWorkerFuture.isEmpty()) {
                            for (Future oFuture : imageCropWorkerFuture) {
                                if (oFuture != null) {
                                    if (!oFuture.isDone()) oFuture.cancel(true);
                                }
                            }
                        }
                        return null;
                    }
                }
            }

            // Scales are filtered by SigmaClipping.removeZeroAndNaNFloats rather than
            // validPositiveValues before the per-band median; a null result gives 0.
            scaleForNormalizationMap
                    = computeRowStatisticsAlt(oneSecondResult);
            if (keepResults)
            {
                double[][] oScaleForNormalizationMap = new double[oneSecondResult.length][oneSecondResult[0].length];
                for (int i = 0; i < oneSecondResult.length; i++)
                {
                    for (int j = 0; j < oneSecondResult[0].length; j++)
                    {
                        oScaleForNormalizationMap[i][j] = oneSecondResult[i][j];
                    }
                }
                results[2] = oScaleForNormalizationMap;
                results[12] = scaleForNormalizationMap;
            }
        }
        // Drops the per-slot sorters and selectors; the pooled buffers they wrapped stay in
        // AnalysisBufferPool.
        for (int i = 0; i < maxPixelBlocks; i++)
        {
            sortObjects[i] = null;
            radixSelectObjects[i] = null;
        }

        normalizationData[0] = lokationForNormalizationMap;
        normalizationData[1] = scaleForNormalizationMap;
        return normalizationData;
	}

    /**
     * Gets the results kept by the last {@link #computeAll} call.
     *
     * @return results array, or null when not kept.
     */
    public Object[] getResults()
    {
        return results;
    }

    /**
     * Clears the kept results.
     */
    public void clearResults()
    {
        results = null;
    }

    /**
     * Returns the input itself when every value passes, a shorter copy when some fail and null
     * when none pass; e.g. {0, 5, NaN, 3} gives {5, 3}.
     */
    private static float[] validPositiveValues(final float[] values) {
        int validCount = 0;
        for (float v : values) {
            if (!Float.isNaN(v) && v > 0.000001) {
                validCount++;
            }
        }

        if (validCount <= 0) {
            return null;
        }
        if (validCount == values.length) {
            return values;
        }

        float[] oValues = new float[validCount];
        int index = 0;
        for (float v : values) {
            if (!Float.isNaN(v) && v > 0.000001) {
                oValues[index++] = v;
            }
        }
        return oValues;
    }

    public double[] computeRowStatistics(final float[][] bandedValues) {
		final double[] output = new double[bandedValues.length];

		for (int bandIndex = 0; bandIndex < bandedValues.length; bandIndex++) {
			final float[] bandValues = validPositiveValues(bandedValues[bandIndex]);
			output[bandIndex] = (bandValues == null) ? 0 : Statistics.median(bandValues, true);
		}

		return output;
	}

    public double[] computeRowStatisticsAlt(final float[][] bandedValues) {
        final double[] output = new double[bandedValues.length];

        for (int bandIndex = 0; bandIndex < bandedValues.length; bandIndex++) {
            final float[] bandValues =
                    SigmaClipping.removeZeroAndNaNFloats(bandedValues[bandIndex]);
            output[bandIndex] = (bandValues == null) ? 0 : Statistics.median(bandValues, true);
        }

        return output;
    }

    /**
     * @return same as computeAll
     */
    @Override
    public Object call()
    {
        // Lets the calculator be submitted to an executor; its Future yields the same double[][]
        // as computeAll, or null.
        return this.computeAll();
    }
}
