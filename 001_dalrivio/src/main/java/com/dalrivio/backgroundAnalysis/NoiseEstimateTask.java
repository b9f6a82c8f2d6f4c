package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.SigmaClipper;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Splits the image into cells, runs a NoiseEstimateWorker per cell in batches, and reduces the
 * per-cell results to one value per band.
 */
public class NoiseEstimateTask implements Callable {

    final Object[] images;
    /**
     * Indexed [band][cell]. Each worker writes only its own cell column, and the array is released
     * after the reduction.
     */
    Object[][] results;

    final int bands; // number of bands
    final boolean hasImage; // true when working on the image object, false for the raw float array
    final float[] data;
    final int width;
    private final int height;
    private final int cropSize;
    private final boolean debayer;
      
    /**
     * Constructor for image and raw array inputs.
     *
     * @param images   Array containing the BufferedImage at index 1, or null
     * @param data     Raw pixel array, used when images is null
     * @param width    Width of the raw data
     * @param height   Height of the raw data
     * @param cropSize cell size passed to the cell layout
     * @param debayer  flag passed to the cell layout
     */
    public NoiseEstimateTask (final Object[] images, final float[] data, final int width, final int height, final int cropSize, final boolean debayer) {
        
        this.images = images;
     
        if (images != null) {
            this.hasImage = true;
            this.data = null;
            this.width = ((BufferedImage) images[1]).getWidth();
            this.height = ((BufferedImage) images[1]).getHeight();
            this.bands = ((BufferedImage) images[1]).getRaster().getNumBands();
        } 
        else {
            this.hasImage = false;
            this.data = data;
            this.width = width;
            this.height = height;
            // The raw float array is always handled as a single band.
            this.bands = 1;
        } 
        this.cropSize = cropSize;
        this.debayer = debayer;
    }
    
    /**
     * Runs the noise estimation on all cells and combines the results per band.
     *
     * @return an array of: the median of the cell means per band (double[]), the mean of the cell standard deviations per band (double[]),
     *         and the mean of the cell success counts per band (int[]); null when interrupted
     */
    public Object[] estimateNoise() {

        Object[] createCells = EstimateScheduler.createCells(width, height, -1, cropSize, debayer);
        final int[][] cells = (int[][]) createCells[0];
        // createCells returns the cell bounds at index 0 and the effective cell size at index 3.
        final int effectiveCropSize = (int) createCells[3];

        final int count = cells.length;
        results = new Object[bands][count];  // result per band and cell

        // The pooled buffer lists are indexed by position within a batch, so each must hold at
        // least nThreads entries.
        final int nThreads = EstimateScheduler.threadCount(effectiveCropSize);
        List<float[]> pooledPixelBuffers = EstimateScheduler.pixelBuffers;
        List<float[]> pooledScatteredFlux = EstimateScheduler.scatteredFluxBuffers;
        List<float[]> pooledIntegratedFlux = EstimateScheduler.integratedFluxBuffers;
        List<float[]> pooledCleanScatter = EstimateScheduler.cleanScatterBuffers;
        List<float[]> pooledGraySlope = EstimateScheduler.graySlopeBuffers;
        List<byte[]> pooledWorkMaskBuffer = EstimateScheduler.maskBuffers;

        // Process cells in batches, each worker of a batch using its own pooled buffers
        for (int batchStart = 0; batchStart < count; batchStart += nThreads) {
            // The last batch takes the remainder. Example: 10 cells with nThreads 4 run as 4, 4
            // and 2.
            int currentBatchSize = nThreads;
            if (batchStart + nThreads > count) { 
                currentBatchSize = count - batchStart; 
            }

            final List<Future<?>> batchFutures = new ArrayList<>();
            for (int batchIndex = 0; batchIndex < currentBatchSize; batchIndex++) {
                final int globalIndex = batchStart + batchIndex;
                batchFutures.add(AstroPixelProcessor.secondaryExecutor.submit(
                        new NoiseEstimateWorker(this, globalIndex, cells[globalIndex], pooledPixelBuffers.get(batchIndex), pooledScatteredFlux.get(batchIndex), pooledIntegratedFlux.get(batchIndex), pooledCleanScatter.get(batchIndex), pooledGraySlope.get(batchIndex), pooledWorkMaskBuffer.get(batchIndex))
                ));
            }
            // Wait for the batch to finish before its buffers are reused
            for (final Future<?> f : batchFutures) {
                if (f != null) {
                    try {
                        f.get();
                    } 
                    catch (InterruptedException | CancellationException _e) {
                        // The interrupt flag is restored so the check below ends the run.
                        Thread.currentThread().interrupt();
                    } 
                    catch (ExecutionException _e) {
                        // A failed worker is treated like an interrupt: it is reported, the batch
                        // is cancelled and null is returned.
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(_e, "MRSGaussianNoiseEstimateInCropWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (final Future<?> fut : batchFutures) {
                            if (fut != null && !fut.isDone()) {
                                fut.cancel(true);
                            }
                        }
                        return null;
                    }
                }
            }
        }

        // Collect the per-cell results per band
        float[][] meanOfMeansPerCellPerBand = new float[bands][count];
        float[][] averageStandardDeviationPerCellPerBand = new float[bands][count];
        int[][] noiseEstimateSuccessesPerCellPerBand = new int[bands][count];

        Object[] cellRes;
        for (int band = 0; band < bands; band++) {
            for (int cell = 0; cell < count; cell++) {
                cellRes = (Object[]) results[band][cell];
                
                // Missing results become zeros, which medianOfRows and medianOfIntRows then skip.
                if (cellRes == null) { // no result for this cell
                    meanOfMeansPerCellPerBand[band][cell] = 0f;
                    averageStandardDeviationPerCellPerBand[band][cell] = 0f;
                    noiseEstimateSuccessesPerCellPerBand[band][cell] = 0;
                }
                else {
                    // Clipper result layout as read here: [0] mean, [2] standard deviation, [3]
                    // success count. Index 1 is not read.
                    meanOfMeansPerCellPerBand[band][cell] = (float) cellRes[0];
                    averageStandardDeviationPerCellPerBand[band][cell] = (float) cellRes[2];
                    noiseEstimateSuccessesPerCellPerBand[band][cell] = (int) cellRes[3];
                }
                cellRes = null;
            }
        }
        results = null;
        // Order: per-band median of cell means, per-band mean of cell deviations, per-band integer
        // mean of success counts.
        return new Object[] { medianOfRows(meanOfMeansPerCellPerBand), meanOfRows(averageStandardDeviationPerCellPerBand), medianOfIntRows(noiseEstimateSuccessesPerCellPerBand) };
    }
    
    /**
     * Calculates the median of each row in a 2D float array.
     * Skips non-positive and NaN values.
     *
     * @param dataGrid 2D float array containing values across [row, column]; rows are sorted in place
     * @return 1D double array containing the calculated median for each row
     */
    public double[] medianOfRows(float[][] dataGrid) {
        double[] rowMedians = new double[dataGrid.length];

        for (int row = 0; row < dataGrid.length; row++) {
            float[] rowData = dataGrid[row];
            
            // Sort the individual row slice in place
            Arrays.sort(rowData);

            int lowIdx = 0;
            int highIdx = rowData.length - 1;

            // Skip leading non-positive values
            for (int i = 0; i < rowData.length; i++) {
                lowIdx = i + 1;
                if (rowData[i] > 0f) {
                    lowIdx = i;
                    break;
                }
            }

            // Skip trailing NaN values
            for (int i = rowData.length - 1; i >= 0; i--) {
                highIdx = i;
                if (!Float.isNaN(rowData[i])) {
                    break;
                }
            }

            int availableSamples = (highIdx - lowIdx + 1);
            // An empty row gives 0.
            if (availableSamples < 1) {
                rowMedians[row] = 0f;
                continue;
            }

            double rawMedian = Statistics.medianRange(rowData, lowIdx, highIdx);

            rowMedians[row] = rawMedian;
        }

        return rowMedians;
    }
    
    /**
     * Per-row mean of the values kept by SigmaClipper.filterValidFloats, or 0 when it returns
     * null.
     */
    public double[] meanOfRows(float[][] dataGrid) {
        double[] rowMeans = new double[dataGrid.length];

        for (int row = 0; row < dataGrid.length; row++) {
            float[] filteredRow = SigmaClipper.filterValidFloats(dataGrid[row]);
            if(filteredRow != null) {
                rowMeans[row] = Statistics.mean(filteredRow);
            }
            else {
                rowMeans[row] = 0.0;
            }
            filteredRow = null;
        }

        return rowMeans;
    }
    
    /**
     * Per-row integer mean of the nonzero entries, or 0 when filterNonZeroInts returns null.
     */
    public int[] medianOfIntRows(int[][] data) {
        int[] rowMeans = new int[data.length];

        for (int row = 0; row < data.length; row++) {
            int[] filteredRow = SigmaClipper.filterNonZeroInts(data[row]);
            if(filteredRow != null) {
                rowMeans[row] = Statistics.intMean(filteredRow);
            }
            else {
                rowMeans[row] = 0;
            }
            filteredRow = null;
        }

        return rowMeans;
    }
    
    
    @Override
    public Object call() {
        return estimateNoise();
    }
}
