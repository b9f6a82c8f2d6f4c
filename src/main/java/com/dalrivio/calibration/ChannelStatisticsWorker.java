/*
 * Computes the mean, median, standard deviation and a noise estimate for each colour channel of a
 * rectangle inside an image, and returns one row per channel. doInBackground runs
 * computeStatistics on the SwingWorker thread. That method reads the image from inputs[1] and the
 * edge margins from inputs[15], then takes one of three paths: split a 2x2 colour-filter mosaic
 * into four sub-channels, split a 6x6 mosaic into red, green and blue, or read each raster band
 * directly. Pixel loading and noise estimation go to shared executors of AstroPixelProcessor, and
 * the worker thread blocks on each Future in turn, so the steps run strictly one after another. A
 * cancelled or failed step makes computeStatistics return null, and done reports failures before
 * dropping the references held in the fields.
 */
package com.dalrivio.calibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * ChannelStatisticsWorker computes the mean, median, standard deviation, and
 * multi-resolution gaussian noise values for the image channels.
 *
 */
public class ChannelStatisticsWorker extends SwingWorker {

    /**
     * Parameter array from the caller. Only index 1, a BufferedImage, and index 15, an int[4]
     * holding minX, stopWidth, minY and stopHeight, are read here; the whole array is also handed
     * to FloatChannelLoader. done sets it to null.
     */
    Object[] inputs;
    /**
     * Chooses the path in computeStatistics: "yes" splits a colour-filter mosaic and "no" reads
     * raster bands. With any other value no table is built and null is returned.
     */
    String debayerMode;
    /**
     * Layout of the mosaic, read only when debayerMode is "yes". A string containing "GGGG" or
     * "GBRGGBGR" takes the 6x6 path; every other string takes the 2x2 path, where only RGGB, GBRG,
     * BGGR and GRBG set pixel offsets.
     */
    String bayerPattern;

    /**
     * Stores the three arguments without checking them. Nothing is computed until the worker is
     * executed, and done later clears all three fields.
     */
    public ChannelStatisticsWorker(Object[] inputs, String debayerMode, String bayerPattern) {
        this.inputs = inputs;
        this.debayerMode = debayerMode;
        this.bayerPattern = bayerPattern;
    }

    /**
     * Builds the table that doInBackground returns. In every row, column 0 holds the mean, 1 the
     * median, 2 the standard deviation, 3 the noise value and 4 a channel suffix; column 5 is
     * allocated but never written. The row count is 4 on the 2x2 path, 3 on the 6x6 path and the
     * band count otherwise. Returns null when the worker is cancelled, when pixel loading fails or
     * is interrupted, or when debayerMode is neither "yes" nor "no".
     */
    protected Object[][] computeStatistics() {
        // Lets a cancel issued before the thread started skip all work; progress is then never
        // set.
        if(isCancelled()) {
            return null;
        }
        
        // Fires a "progress" property change so listeners see that work has begun; the only other
        // value set is 100, just before a normal return.
        setProgress(1);
        
        // Stays null if debayerMode matches neither branch, and that null is what gets returned,
        // still with progress 100.
        Object[][] returnObj = null;
        
        if(debayerMode.equals("yes") == true) {
            // The two substrings pick out the 6x6 patterns handled in the else branch; everything
            // else is treated as a four-letter 2x2 mosaic.
            if(bayerPattern.contains("GGGG") == false && bayerPattern.contains("GBRGGBGR") == false) {
                // Get the user defined bounding box for statistics calculation.
                int minX = ((int[])inputs[15])[0];
                // Ensure that the x offset is a multiple of 2.
                if(minX % 2 != 0) {
                    // Rounds an odd column up to the next even one, so each sampled cell starts on
                    // the image's 2x2 grid and the offsets below land on the intended colours; for
                    // example minX 5 becomes 5 + (2 - 1) = 6. The clamp to 4 comes afterwards and
                    // 4 is even, so evenness survives it.
                    minX += (2 - (minX % 2));
                }
                
                // A margin kept free at the right edge, not an end coordinate; the used width
                // below is imageWidthActual - stopWidth - minX. It is not rounded here because
                // that width is made even separately.
                int stopWidth = ((int[])inputs[15])[1];

                // Top margin, handled like minX.
                int minY = ((int[])inputs[15])[2];
                // Ensure that the y offset is a multiple of 2.
                if(minY % 2 != 0) {
                    // For example minY 3 becomes 3 + (2 - 1) = 4.
                    minY += (2 - (minY % 2));
                }
                
                int stopHeight = ((int[])inputs[15])[3];

                // Every margin is raised to at least 4, so at least four pixels on each side of
                // the image stay outside the measured region.
                if(minX < 4) {
                    minX = 4;
                }
                
                if(stopWidth < 4) {
                    stopWidth = 4;
                }
                
                if(minY < 4) {
                    minY = 4;
                }
                
                if(stopHeight < 4) {
                    stopHeight = 4;
                }
                
                // One row per channel: Mean, Median, Std, Noise, channel suffix.
                // Rows: Red, Green1, Green2, Blue.
                returnObj = new Object[4][6];
                
                // Also the row stride of the flat pixel array filled below, so a pixel one row
                // down is imageWidthActual entries further on.
                final int imageWidthActual = ((BufferedImage)inputs[1]).getWidth();
                final int imageHeightActual = ((BufferedImage)inputs[1]).getHeight();

                // Offsets of each channel within a 2x2 Bayer cell.
                int g2Offset = 0;
                // Offsets are flat-array distances from a cell's top-left pixel: +1 is the next
                // column and +imageWidthActual the next row. If bayerPattern matches none of the
                // four names below, all four stay 0 and every channel reads the cell's top-left
                // pixel.
                int rOffset = 0;
                int g1Offset = 0;
                int bOffset = 0;

                // Red top-left, G1 top-right, G2 bottom-left, blue bottom-right.
                if(bayerPattern.equals("RGGB") == true) {
                    rOffset = 0;
                    g1Offset = 1;
                    g2Offset = imageWidthActual;
                    bOffset = imageWidthActual + 1;
                }
                else if(bayerPattern.equals("GBRG") == true) {
                    // G2 top-left, blue top-right, red bottom-left, G1 bottom-right.
                    rOffset = imageWidthActual;
                    g1Offset = imageWidthActual + 1;
                    g2Offset = 0;
                    bOffset = 1;
                }
                else if(bayerPattern.equals("BGGR") == true) {
                    // Blue top-left, G2 top-right, G1 bottom-left, red bottom-right.
                    rOffset = imageWidthActual + 1;
                    g1Offset = imageWidthActual;
                    g2Offset = 1;
                    bOffset = 0;
                }
                else if(bayerPattern.equals("GRBG") == true) {
                    // G1 top-left, red top-right, blue bottom-left, G2 bottom-right.
                    rOffset = 1;
                    g1Offset = 0;
                    g2Offset = imageWidthActual + 1;
                    bOffset = imageWidthActual;
                }

                // Determine the number of pixels of interest for each color channel.
                int usedHeight = imageHeightActual - stopHeight - minY;
                // Ensure that the height of the image channel is a multiple of 2.
                if(usedHeight % 2 != 0) {
                    // Dropping one row keeps the region made of whole 2x2 cells; for example a
                    // height of 81 with margins 4 and 4 gives 73, which becomes 72. A zero or
                    // negative height leaves the loops below empty.
                    usedHeight--;
                }
                
                int usedWidth = imageWidthActual - stopWidth - minX;
                // Ensure that the width of the image channel is a multiple of 2.
                if(usedWidth % 2 != 0) {
                    // For example width 101 with minX 4 and stopWidth 6 gives 91, which becomes
                    // 90.
                    usedWidth--;
                }
                
                // Instantiate the image channel variables.
                float[] inputImageChannelPixels;
                
                // Fill the image channel variables.
                // Submit a request to concurrently fill the color channels from
                // the source image.
                inputImageChannelPixels = new float[imageWidthActual * imageHeightActual];
                // FloatChannelLoader gets channel index 0, the width-by-height array and the whole
                // inputs array. The extraction below reads that array, so the loader must be
                // finished before it starts, which is why the thread waits on get() straight away.
                Future f1 = AstroPixelProcessor.tertiaryExecutor.submit(new com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader(0, inputImageChannelPixels, inputs));
                
                try {
                    // Blocks this worker thread until the load ends; the value returned by get()
                    // is not used.
                    f1.get();
                } catch (InterruptedException | CancellationException e) {
                    // Restore the interrupt flag.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // A failed load shows a dialog and then sets the interrupt flag so the check
                    // below returns null. The worker is not marked cancelled in this case, so
                    // done's get() receives null rather than an exception.
                    ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }
                
                // Perform cancellation check.
                if(Thread.currentThread().isInterrupted()) {
                    // Cleanup.
                    f1.cancel(true);
                    
                    // Leaves before any statistic is computed, so progress stays at 1.
                    return null;
                }
                
                // Determine the number of 2x2 cells.
                int arraySize = 0;
                // Counts one entry per 2x2 cell, giving (usedHeight / 2) * (usedWidth / 2); for
                // example usedWidth 92 and usedHeight 72 give 46 * 36 = 1656. j2 plays no part in
                // the count.
                for(int i = minY, n = minY + usedHeight, j; i < n; i+=2) {
                    j = imageWidthActual * i;
                    
                    for(int i2 = minX, n2 = minX + usedWidth, j2; i2 < n2; i2+=2) {
                        j2 = i2 + j;
                        
                        arraySize++;
                    }
                }

                // Each cell yields exactly one sample per channel, so all four arrays share one
                // size and one write index.
                float[] rPixelValues = new float[arraySize];
                float[] g1PixelValues = new float[arraySize];
                float[] g2PixelValues = new float[arraySize];
                float[] bPixelValues = new float[arraySize];
                
                // Cells are visited row by row, left to right, so each array is a (usedWidth / 2)
                // by (usedHeight / 2) picture of its channel in row-major order, which is the
                // shape later passed to the noise estimator.
                int index = 0;
                for(int i = minY, n = minY + usedHeight, j; i < n; i+=2) {
                    j = imageWidthActual * i;
                    
                    for(int i2 = minX, n2 = minX + usedWidth, j2; i2 < n2; i2+=2) {
                        j2 = i2 + j;
        
                        // j2 is the flat index of the cell's top-left pixel. The largest read, j2
                        // + imageWidthActual + 1, stays inside the image because the last cell
                        // ends at least stopWidth columns and stopHeight rows before the image
                        // edges.
                        rPixelValues[index] = inputImageChannelPixels[j2 + rOffset];
                        g1PixelValues[index] = inputImageChannelPixels[j2 + g1Offset];
                        g2PixelValues[index] = inputImageChannelPixels[j2 + g2Offset];
                        bPixelValues[index] = inputImageChannelPixels[j2 + bOffset];
                        index++;
                    }
                }

                // Release objects to gc for resource cleanup.
                inputImageChannelPixels = null;

                // Red
                // Compute the mean.
                double mean = Statistics.mean(rPixelValues);
                // Compute the median.
                double median = Statistics.median(rPixelValues, true);
                // Compute the standard deviation.
                double std = Statistics.standardDeviationAbout(rPixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                Future noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, rPixelValues, usedWidth / 2, usedHeight / 2, true));
                // Stays null if get() fails, so the isCancelled check below has to run before this
                // array is read.
                Object[] noiseValues1 = null;
                try {
                    // The estimator returns an Object[] whose first element is a double[]; only
                    // element 0 of that double[] is stored as the channel's noise value.
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException | CancellationException ex) {
                    // cancel(true) on this worker marks it cancelled and interrupts its own
                    // thread. The isCancelled check below then returns null, and done's get()
                    // throws CancellationException, which done ignores.
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                rPixelValues = null;
                
                // Perform cancellation check.
                if(isCancelled()) {
                    // Returning here discards the whole table, including any rows already filled.
                    return null;
                }
                
                returnObj[0][0] = mean;
                returnObj[0][1] = median;
                returnObj[0][2] = std;
                returnObj[0][3] = ((double[]) noiseValues1[0])[0];
                returnObj[0][4] = "-R";
                
                // Cleanup.
                noiseEstimationWorker = null;
                noiseValues1 = null;

                // Green1
                // Compute the mean.
                mean = Statistics.mean(g1PixelValues);
                // Compute the median.
                median = Statistics.median(g1PixelValues, true);
                // Compute the standard deviation.
                std = Statistics.standardDeviationAbout(g1PixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, g1PixelValues, usedWidth / 2, usedHeight / 2, true));
                noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException e) {
                    // Same outcome as the combined catch used for red; the three catch blocks here
                    // differ only in layout.
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                g1PixelValues = null;

                // Must stay ahead of the reads of noiseValues1 below, which is null whenever get()
                // failed.
                if(isCancelled()) {
                    return null;
                }

                returnObj[1][0] = mean;
                returnObj[1][1] = median;
                returnObj[1][2] = std;
                returnObj[1][3] = ((double[]) noiseValues1[0])[0];
                returnObj[1][4] = "-G1";
                
                // Cleanup.
                noiseEstimationWorker = null;
                noiseValues1 = null;

                // Green2
                // Compute the mean.
                mean = Statistics.mean(g2PixelValues);
                // Compute the median.
                median = Statistics.median(g2PixelValues, true);
                // Compute the standard deviation.
                std = Statistics.standardDeviationAbout(g2PixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, g2PixelValues, usedWidth / 2, usedHeight / 2, true));
                noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                g2PixelValues = null;

                // Same guard as for G1, protecting the G2 row.
                if(isCancelled()) {
                    return null;
                }

                returnObj[2][0] = mean;
                returnObj[2][1] = median;
                returnObj[2][2] = std;
                returnObj[2][3] = ((double[]) noiseValues1[0])[0];
                returnObj[2][4] = "-G2";
                
                // Cleanup.
                noiseEstimationWorker = null;
                noiseValues1 = null;

                // Blue
                // Compute the mean.
                mean = Statistics.mean(bPixelValues);
                // Compute the median.
                median = Statistics.median(bPixelValues, true);
                // Compute the standard deviation.
                std = Statistics.standardDeviationAbout(bPixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, bPixelValues, usedWidth / 2, usedHeight / 2, true));
                noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                bPixelValues = null;
                
                // Same guard, protecting the blue row.
                if(isCancelled()) {
                    return null;
                }

                returnObj[3][0] = mean;
                returnObj[3][1] = median;
                returnObj[3][2] = std;
                returnObj[3][3] = ((double[]) noiseValues1[0])[0];
                returnObj[3][4] = "-B";
                
                // Cleanup.
                noiseEstimationWorker = null;
                noiseValues1 = null;
            }
            else {
                // Get the user defined bounding box for statistics calculation.
                int minX = ((int[])inputs[15])[0];
                // Ensure that the x offset is a multiple of 6.
                if(minX % 6 != 0) {
                    // Rounds up to a multiple of 6 so each cell starts where the 6x6 pattern
                    // repeats; for example 7 becomes 7 + (6 - 1) = 12 and 13 becomes 18.
                    minX += (6 - (minX % 6));
                }
                
                int stopWidth = ((int[])inputs[15])[1];

                int minY = ((int[])inputs[15])[2];
                // Ensure that the y offset is a multiple of 6.
                if(minY % 6 != 0) {
                    // Same rounding for rows, e.g. minY 20 becomes 24.
                    minY += (6 - (minY % 6));
                }
                
                int stopHeight = ((int[])inputs[15])[3];

                // Margins are at least 12, two whole cells, on every side. 12 is itself a multiple
                // of 6, so the alignment from the rounding above is kept.
                if(minX < 12) {
                    minX = 12;
                }
                
                if(stopWidth < 12) {
                    stopWidth = 12;
                }
                
                if(minY < 12) {
                    minY = 12;
                }
                
                if(stopHeight < 12) {
                    stopHeight = 12;
                }
                
                // One row per channel: Mean, Median, Std, Noise, channel suffix.
                // 1st row = Red; 2nd row = Green; 3rd row = Blue.
                returnObj = new Object[3][6];

                // Row stride of the flat pixel array, used in every offset below.
                final int imageWidthActual = ((BufferedImage)inputs[1]).getWidth();
                final int imageHeightActual = ((BufferedImage)inputs[1]).getHeight();

                // Offsets of the green, red and blue pixels within a 6x6 cell.
                int greenOffset1 = 0;
                // Each offset is column + row * imageWidthActual, with column and row between 0
                // and 5, measured from the cell's top-left pixel. Each pattern assigns 20 green, 8
                // red and 8 blue positions. If bayerPattern passed the 6x6 test but equals none of
                // the three strings below, all offsets stay 0 and every sample is the cell's
                // top-left pixel.
                int greenOffset2 = 0;
                int greenOffset3 = 0;
                int greenOffset4 = 0;
                int greenOffset5 = 0;
                int greenOffset6 = 0;
                int greenOffset7 = 0;
                int greenOffset8 = 0;
                int greenOffset9 = 0;
                int greenOffset10 = 0;
                int greenOffset11 = 0;
                int greenOffset12 = 0;
                int greenOffset13 = 0;
                int greenOffset14 = 0;
                int greenOffset15 = 0;
                int greenOffset16 = 0;
                int greenOffset17 = 0;
                int greenOffset18 = 0;
                int greenOffset19 = 0;
                int greenOffset20 = 0;
                int redOffset1 = 0;
                int redOffset2 = 0;
                int redOffset3 = 0;
                int redOffset4 = 0;
                int redOffset5 = 0;
                int redOffset6 = 0;
                int redOffset7 = 0;
                int redOffset8 = 0;
                int blueOffset1 = 0;
                int blueOffset2 = 0;
                int blueOffset3 = 0;
                int blueOffset4 = 0;
                int blueOffset5 = 0;
                int blueOffset6 = 0;
                int blueOffset7 = 0;
                int blueOffset8 = 0;

                // With these offsets the top row of a cell reads red, blue, green, blue, red,
                // green from column 0 to column 5.
                if(bayerPattern.equals("RBGGGGBRGGGGRBGG") == true) {
                    greenOffset1 = 4 + 5 * imageWidthActual;
                    greenOffset2 = 5 * imageWidthActual;
                    greenOffset3 = 1 + 5 * imageWidthActual;
                    greenOffset4 = 3 + 5 * imageWidthActual;
                    greenOffset5 = 5;
                    greenOffset6 = 2;
                    greenOffset7 = 4 + 1 * imageWidthActual;
                    greenOffset8 = 1 * imageWidthActual;
                    greenOffset9 = 1 + 1 * imageWidthActual;
                    greenOffset10 = 3 + 1 * imageWidthActual;
                    greenOffset11 = 4 + 2 * imageWidthActual;
                    greenOffset12 = 2 * imageWidthActual;
                    greenOffset13 = 1 + 2 * imageWidthActual;
                    greenOffset14 = 3 + 2 * imageWidthActual;
                    greenOffset15 = 5 + 3 * imageWidthActual;
                    greenOffset16 = 2 + 3 * imageWidthActual;
                    greenOffset17 = 4 + 4 * imageWidthActual;
                    greenOffset18 = 4 * imageWidthActual;
                    greenOffset19 = 1 + 4 * imageWidthActual;
                    greenOffset20 = 3 + 4 * imageWidthActual;
                    redOffset1 = 2 + 5 * imageWidthActual;
                    redOffset2 = 4;
                    redOffset3 = 0;
                    redOffset4 = 2 + 1 * imageWidthActual;
                    redOffset5 = 5 + 2 * imageWidthActual;
                    redOffset6 = 1 + 3 * imageWidthActual;
                    redOffset7 = 3 + 3 * imageWidthActual;
                    redOffset8 = 5 + 4 * imageWidthActual;
                    blueOffset1 = 5 + 5 * imageWidthActual;
                    blueOffset2 = 1;
                    blueOffset3 = 3;
                    blueOffset4 = 5 + 1 * imageWidthActual;
                    blueOffset5 = 2 + 2 * imageWidthActual;
                    blueOffset6 = 4 + 3 * imageWidthActual;
                    blueOffset7 = 3 * imageWidthActual;
                    blueOffset8 = 2 + 4 * imageWidthActual;
                }
                else if(bayerPattern.equals("GBRGGBGRBGGRGBRG") == true) {
                    // With these offsets the top row of a cell reads green, blue, green, green,
                    // red, green from column 0 to column 5.
                    greenOffset1 = 0;
                    greenOffset2 = 2;
                    greenOffset3 = 3;
                    greenOffset4 = 5;
                    greenOffset5 = 1 + 1 * imageWidthActual;
                    greenOffset6 = 4 + 1 * imageWidthActual;
                    greenOffset7 = 0 + 2 * imageWidthActual;
                    greenOffset8 = 2 + 2 * imageWidthActual;
                    greenOffset9 = 3 + 2 * imageWidthActual;
                    greenOffset10 = 5 + 2 * imageWidthActual;
                    greenOffset11 = 0 + 3 * imageWidthActual;
                    greenOffset12 = 2 + 3 * imageWidthActual;
                    greenOffset13 = 3 + 3 * imageWidthActual;
                    greenOffset14 = 5 + 3 * imageWidthActual;
                    greenOffset15 = 1 + 4 * imageWidthActual;
                    greenOffset16 = 4 + 4 * imageWidthActual;
                    greenOffset17 = 0 + 5 * imageWidthActual;
                    greenOffset18 = 2 + 5 * imageWidthActual;
                    greenOffset19 = 3 + 5 * imageWidthActual;
                    greenOffset20 = 5 + 5 * imageWidthActual;
                    redOffset1 = 4;
                    redOffset2 = 1 * imageWidthActual;
                    redOffset3 = 2 + 1 * imageWidthActual;
                    redOffset4 = 4 + 2 * imageWidthActual;
                    redOffset5 = 1 + 3 * imageWidthActual;
                    redOffset6 = 3 + 4 * imageWidthActual;
                    redOffset7 = 5 + 4 * imageWidthActual;
                    redOffset8 = 1 + 5 * imageWidthActual;
                    blueOffset1 = 1;
                    blueOffset2 = 3 + 1 * imageWidthActual;
                    blueOffset3 = 5 + 1 * imageWidthActual;
                    blueOffset4 = 1 + 2 * imageWidthActual;
                    blueOffset5 = 4 + 3 * imageWidthActual;
                    blueOffset6 = 0 + 4 * imageWidthActual;
                    blueOffset7 = 2 + 4 * imageWidthActual;
                    blueOffset8 = 4 + 5 * imageWidthActual;
                }
                else if(bayerPattern.equals("GGGGBRGGGGRBGGGG") == true) {
                    // With these offsets the top row of a cell reads green, green, red, green,
                    // green, blue from column 0 to column 5.
                    greenOffset1 = 4 + 4 * imageWidthActual;
                    greenOffset2 = 4 * imageWidthActual;
                    greenOffset3 = 1 + 4 * imageWidthActual;
                    greenOffset4 = 3 + 4 * imageWidthActual;
                    greenOffset5 = 5 + 5 * imageWidthActual;
                    greenOffset6 = 2 + 5 * imageWidthActual;
                    greenOffset7 = 4;
                    greenOffset8 = 0;
                    greenOffset9 = 1;
                    greenOffset10 = 3;
                    greenOffset11 = 4 + 1 * imageWidthActual;
                    greenOffset12 = 1 * imageWidthActual;
                    greenOffset13 = 1 + 1 * imageWidthActual;
                    greenOffset14 = 3 + 1 * imageWidthActual;
                    greenOffset15 = 5 + 2 * imageWidthActual;
                    greenOffset16 = 2 + 2 * imageWidthActual;
                    greenOffset17 = 4 + 3 * imageWidthActual;
                    greenOffset18 = 3 * imageWidthActual;
                    greenOffset19 = 1 + 3 * imageWidthActual;
                    greenOffset20 = 3 + 3 * imageWidthActual;
                    redOffset1 = 2 + 4 * imageWidthActual;
                    redOffset2 = 4 + 5 * imageWidthActual;
                    redOffset3 = 5 * imageWidthActual;
                    redOffset4 = 2;
                    redOffset5 = 5 + 1 * imageWidthActual;
                    redOffset6 = 1 + 2 * imageWidthActual;
                    redOffset7 = 3 + 2 * imageWidthActual;
                    redOffset8 = 5 + 3 * imageWidthActual;
                    blueOffset1 = 5 + 4 * imageWidthActual;
                    blueOffset2 = 1 + 5 * imageWidthActual;
                    blueOffset3 = 3 + 5 * imageWidthActual;
                    blueOffset4 = 5;
                    blueOffset5 = 2 + 1 * imageWidthActual;
                    blueOffset6 = 4 + 2 * imageWidthActual;
                    blueOffset7 = 2 * imageWidthActual;
                    blueOffset8 = 2 + 3 * imageWidthActual;
                }

                // Determine the number of pixels of interest for each color channel.
                int usedHeight = imageHeightActual - stopHeight - minY;
                // Ensure that the height of the image channel is a multiple of 6.
                if(usedHeight % 6 != 0) {
                    // Trims the height to whole cells; for example 1000 - 12 - 12 = 976 and 976 %
                    // 6 = 4, giving 972. Unlike the 2x2 path, which drops at most one row, this
                    // can drop up to five.
                    usedHeight -= (usedHeight % 6);
                }
                
                int usedWidth = imageWidthActual - stopWidth - minX;
                // Ensure that the width of the image channel is a multiple of 6.
                if(usedWidth % 6 != 0) {
                    // Same trim for the width, e.g. 605 becomes 600.
                    usedWidth -= (usedWidth % 6);
                }
                
                // Instantiate the image channel variables.
                float[] inputImageChannelPixels;
                
                // Fill the image channel variables.
                // Submit a request to concurrently fill the color channels from
                // the source image.
                inputImageChannelPixels = new float[imageWidthActual * imageHeightActual];
                // Same loader call as on the 2x2 path. The extraction below reads the array it
                // fills, so the thread waits for it first.
                Future f1 = AstroPixelProcessor.tertiaryExecutor.submit(new com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader(0, inputImageChannelPixels, inputs));
                
                try {
                    f1.get();
                } catch (InterruptedException | CancellationException e) {
                    // Restore the interrupt flag.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }
                
                // Perform cancellation check.
                if(Thread.currentThread().isInterrupted()) {
                    // Cleanup.
                    f1.cancel(true);
                    
                    // Leaves before any statistic is computed; progress stays at 1.
                    return null;
                }
                
                // Each 6x6 cell holds 8 red, 20 green and 8 blue pixels.
                int arraySize1 = 0;
                // Each cell adds 8 red, 20 green and 8 blue samples. For example usedWidth 600 and
                // usedHeight 396 give 100 * 66 = 6600 cells, so 52800 red, 132000 green and 52800
                // blue samples.
                int arraySize2 = 0;
                int arraySize3 = 0;
                for(int i = minY, n = minY + usedHeight, j; i < n; i+=6) {
                    j = imageWidthActual * i;
                    
                    for(int i2 = minX, n2 = minX + usedWidth, j2; i2 < n2; i2+=6) {
                        j2 = i2 + j;
                        
                        arraySize1 += 8;
                        arraySize2 += 20;
                        arraySize3 += 8;
                    }
                }

                // Sized exactly for the fill loop below, which walks the same cells in the same
                // order.
                float[] rPixelValues = new float[arraySize1];
                float[] gPixelValues = new float[arraySize2];
                float[] bPixelValues = new float[arraySize3];
                
                int rIndex = 0;
                int gIndex = 0;
                int bIndex = 0;
                // Samples are grouped cell by cell, so unlike the 2x2 path these arrays are not
                // row-major pictures of their channel.
                for(int i = minY, n = minY + usedHeight, j; i < n; i+=6) {
                    j = imageWidthActual * i;
                    
                    for(int i2 = minX, n2 = minX + usedWidth, j2; i2 < n2; i2+=6) {
                        j2 = i2 + j;
        
                        // Within a cell, samples are taken in offset-number order, not in
                        // left-to-right position order.
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset1];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset2];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset3];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset4];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset5];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset6];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset7];
                        rPixelValues[rIndex++] = inputImageChannelPixels[j2 + redOffset8];
                        
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset1];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset2];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset3];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset4];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset5];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset6];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset7];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset8];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset9];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset10];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset11];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset12];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset13];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset14];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset15];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset16];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset17];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset18];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset19];
                        gPixelValues[gIndex++] = inputImageChannelPixels[j2 + greenOffset20];
                        
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset1];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset2];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset3];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset4];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset5];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset6];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset7];
                        bPixelValues[bIndex++] = inputImageChannelPixels[j2 + blueOffset8];
                    }
                }

                // Release objects to gc for resource cleanup.
                inputImageChannelPixels = null;

                // Red
                // Compute the mean.
                double mean = Statistics.mean(rPixelValues);
                // Compute the median.
                double median = Statistics.median(rPixelValues, true);
                // Compute the standard deviation.
                double std = Statistics.standardDeviationAbout(rPixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                int r = (int)Math.floor(((double)usedWidth / Math.sqrt(4.5d)));
                int c = (int)Math.floor(((double)usedHeight / Math.sqrt(4.5d)));
                // r and c split the red sample count into two factors. Red holds 8 of every 36
                // pixels, so there are usedWidth * usedHeight / 4.5 samples, and dividing each
                // side by sqrt(4.5) keeps r * c at or below that count. Example: 600 and 396 give
                // r = floor(282.84) = 282 and c = floor(186.68) = 186, and 282 * 186 = 52452 of
                // the 52800 samples.
                Future noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, rPixelValues, 
                        r, c, true));
                Object[] noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException | CancellationException ex) {
                    // Marks this worker cancelled so the isCancelled check below returns null
                    // before the null noiseValues1 is read.
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                rPixelValues = null;
                noiseEstimationWorker = null;
                
                // Perform cancellation check.
                if(isCancelled()) {
                    // Must come before the reads of noiseValues1 below.
                    return null;
                }
                
                returnObj[0][0] = mean;
                returnObj[0][1] = median;
                returnObj[0][2] = std;
                returnObj[0][3] = ((double[]) noiseValues1[0])[0];
                returnObj[0][4] = "-R";
                
                // Cleanup.
                noiseValues1 = null;

                // Green
                // Compute the mean.
                mean = Statistics.mean(gPixelValues);
                // Compute the median.
                median = Statistics.median(gPixelValues, true);
                // Compute the standard deviation.
                std = Statistics.standardDeviationAbout(gPixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                r = (int)Math.floor(((double)usedWidth / Math.sqrt(1.8d)));
                // Green holds 20 of every 36 pixels, so there are usedWidth * usedHeight / 1.8
                // samples; hence sqrt(1.8). For 600 and 396 this gives 447 * 295 = 131865 of the
                // 132000 samples.
                c = (int)Math.floor(((double)usedHeight / Math.sqrt(1.8d)));
                noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, gPixelValues, 
                        r, c, true));
                noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                gPixelValues = null;
                noiseEstimationWorker = null;
                
                // Same guard as for red, protecting the green row.
                if(isCancelled()) {
                    return null;
                }

                returnObj[1][0] = mean;
                returnObj[1][1] = median;
                returnObj[1][2] = std;
                returnObj[1][3] = ((double[]) noiseValues1[0])[0];
                // A single combined green row, whereas the 2x2 path reports "-G1" and "-G2"
                // separately.
                returnObj[1][4] = "-G";
                
                // Cleanup.
                noiseValues1 = null;

                // Blue
                // Compute the mean.
                mean = Statistics.mean(bPixelValues);
                // Compute the median.
                median = Statistics.median(bPixelValues, true);
                // Compute the standard deviation.
                std = Statistics.standardDeviationAbout(bPixelValues, (float)mean, false);

                // Compute the multi-resolution gaussian noise estimate.
                r = (int)Math.floor(((double)usedWidth / Math.sqrt(4.5d)));
                // Blue has the same 8-in-36 share as red, so the sqrt(4.5) split is reused.
                c = (int)Math.floor(((double)usedHeight / Math.sqrt(4.5d)));
                noiseEstimationWorker = AstroPixelProcessor.primaryExecutor.
                        submit(new GaussianNoiseEstimator(null, bPixelValues, 
                        r, c, true));
                noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                
                // Release objects to gc for resource cleanup.
                bPixelValues = null;
                noiseEstimationWorker = null;
                
                // Same guard, protecting the blue row.
                if(isCancelled()) {
                    return null;
                }

                returnObj[2][0] = mean;
                returnObj[2][1] = median;
                returnObj[2][2] = std;
                returnObj[2][3] = ((double[]) noiseValues1[0])[0];
                returnObj[2][4] = "-B";
                
                // Cleanup.
                noiseValues1 = null;
            }
        }
        else if(debayerMode.equals("no") == true) {
            final int imageWidth = ((BufferedImage)inputs[1]).getWidth();
            final int imageHeight = ((BufferedImage)inputs[1]).getHeight();
            
            // Sets the row count, one per raster band; for example a one-band image gives one row
            // and a three-band image gives three.
            final int bandCount = ((BufferedImage)inputs[1]).getRaster().getNumBands();
            
            // One row per band: Mean, Median, Std, Noise, channel suffix.
            returnObj = new Object[bandCount][6];
            
            // Get the user defined bounding box for statistics calculation.
            final int minX = ((int[])inputs[15])[0];
            // Unlike the mosaic paths, these margins are used as given, with no rounding and no
            // minimum.
            final int stopWidth = ((int[])inputs[15])[1];

            final int minY = ((int[])inputs[15])[2];
            final int stopHeight = ((int[])inputs[15])[3];

            // Determine the number of pixels of interest for each color channel.
            final int usedWidth = imageWidth - stopWidth - minX;
            // These equal the loop extents below and are later passed to the noise estimator as
            // the grid shape.
            final int usedHeight = imageHeight - stopHeight - minY;

            // Determine the statistical metrics for each color channel.
            int arraySize = 0;
            // Ends at usedHeight * usedWidth when both are positive, and 0 otherwise; for example
            // a 4000-wide image with minX 10 and stopWidth 10 contributes 3980 samples per row.
            for(int y = minY; y < imageHeight - stopHeight; y++) {
                for(int x = minX; x < imageWidth - stopWidth; x++) {
                    arraySize++;
                }
            }

            // Each band is copied, summarised and estimated before the next one starts, so only
            // one band's array is alive at a time.
            for(int i = 0; i < bandCount; i++) {
                float[] pixelValues = new float[arraySize];

                int counter = 0;
                for(int y = minY; y < imageHeight - stopHeight; y++) {
                    for(int x = minX; x < imageWidth - stopWidth; x++) {
                        // Samples go in row by row, left to right, so pixelValues is a row-major
                        // usedWidth by usedHeight picture matching the shape passed to the
                        // estimator.
                        pixelValues[counter] = ((BufferedImage)inputs[1]).getRaster().getSampleFloat(x, y, i);
                        counter++;
                    }
                }

                // Compute the mean.
                double mean = Statistics.mean(pixelValues);
                // Compute the median.
                double median = Statistics.median(pixelValues, true);
                // Compute the standard deviation.
                double std = Statistics.standardDeviationAbout(pixelValues, (float)mean, false);

                // Sent to tertiaryExecutor here, whereas both mosaic paths send noise estimation
                // to primaryExecutor.
                Future noiseEstimationWorker = AstroPixelProcessor.tertiaryExecutor.submit(new GaussianNoiseEstimator(null, pixelValues, usedWidth, usedHeight, true));
                Object[] noiseValues1 = null;
                try {
                    noiseValues1 = (Object[]) noiseEstimationWorker.get();
                } catch (InterruptedException | CancellationException ex) {
                    // Marks this worker cancelled so the check below returns null before
                    // noiseValues1 is read.
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                
                // Cleanup.
                noiseEstimationWorker = null;
                
                // Must come before the read of noiseValues1 below, which is null whenever get()
                // failed.
                if(isCancelled()) {
                    return null;
                }

                returnObj[i][0] = mean;
                returnObj[i][1] = median;
                returnObj[i][2] = std;
                returnObj[i][3] = ((double[]) noiseValues1[0])[0];
                
                // Cleanup.
                noiseValues1 = null;
                
                // A suffix is set only for one or three bands; with any other band count, column 4
                // of every row stays null.
                if(bandCount == 1) {
                    returnObj[i][4] = "";
                }
                else if(bandCount == 3) {
                    if(i == 0) {
                        returnObj[i][4] = "-R";
                    }
                    else if(i == 1) {
                        returnObj[i][4] = "-G";
                    }
                    else if(i == 2) {
                        returnObj[i][4] = "-B";
                    }
                }
                
                // Cleanup.
                pixelValues = null;
            }
        }

        // Also reached when debayerMode matched neither branch, in which case returnObj is still
        // null.
        if(isCancelled()) {
            return null;
        }
        
        // Signals completion to progress listeners; it is reached only when no earlier step
        // returned null.
        setProgress(100);
        
        return returnObj;
    }
    
    /**
     * Runs after doInBackground ends and calls get() only to learn how it ended; the returned
     * table is not used here. An exception thrown out of computeStatistics arrives as
     * ExecutionException and shows an error dialog, while cancellation and interruption pass
     * silently. Failures handled inside computeStatistics already showed their own dialog and
     * arrive here as a null result or a cancellation, so no second dialog appears. Afterwards all
     * three fields are set to null.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
            // Present no dialog. The cancellation of processing is expected behavior. No need for user notification.
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("MasterBiasDarkFrameAnalyser"));
        } catch(CancellationException ex) {
            // Present no dialog. The cancellation of processing is expected behavior. No need for user notification.
        }
        
        // Runs after the get() handling, so the references are dropped on every outcome.
        inputs = null;
        debayerMode = null;
        bayerPattern = null;
    }
    
    /**
     * Entry point SwingWorker runs on its background thread; returns computeStatistics's table, or
     * null on cancellation or failure.
     */
    @Override
    protected Object doInBackground() {
        return computeStatistics();
    }
}
