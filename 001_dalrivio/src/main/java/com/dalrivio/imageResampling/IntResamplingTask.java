package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Worker task for resampling integer[] rasters.
 * Each task processes a horizontal slice (set of rows) of the output image.
 * 
 * <p>The task applies the specified geometric transformation to map output pixels 
 * back to source coordinates, then uses a tabulated interpolation kernel
 * to compute smooth pixel values. Special handling is provided for
 * transformations requiring round-trip accuracy checks.</p>
 * 
 * @see DoubleResamplingTask
 */
class IntResamplingTask implements Callable<Void> {
    /** Resampling parameters shared across all worker threads. */
    final ResamplingParameters parameters;
    
    /** Interpolation scale factor for kernel lookup table indexing. */
    final float scale;
    
    /** Starting row (inclusive) for this task's processing range. */
    final int startRow;
    
    /** Ending row (exclusive) for this task's processing range. */
    final int endRow;
    
    /** Flat source pixel array in row-major order (sourceHeight x sourceWidth). */
    final int[] source;
    
    /** Flat destination pixel array in row-major order (outputHeight x outputWidth). */
    final int[] destination;

    /**
     * Constructs a resampling task for a specific row range.
     * 
     * @param parameters Shared resampling parameters and configuration
     * @param startRow First row to process (inclusive)
     * @param endRow Last row to process (exclusive)
     * @param scale Interpolation scale factor for lookup table
     * @param source Source int[] pixel data
     * @param destination Output int[] pixel data
     * @throws NullPointerException if parameters is null
     */
    IntResamplingTask(ResamplingParameters parameters, int startRow, int endRow,
                     float scale, int[] source, int[] destination) {
        // parameters is the only argument checked for null.
        this.parameters = Objects.requireNonNull(parameters);
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.source = source;
        this.destination = destination;
    }

    /**
     * {@inheritDoc}
     * Delegates to {@link #resampleRows()} for actual work.
     * 
     * @return null always
     */
    @Override
    public Void call() {
        return resampleRows();
    }
    
    /**
     * Same row loop as the other resampling tasks, storing the clamped interpolation result
     * truncated to int. Returns null on completion and on interruption alike.
     */
    public Void resampleRows() {
        double[] p1 = new double[2];
        double[] p2 = new double[2];
        double[] p3 = new double[2];
        final double[] params = new double[3];
        final int[] sourcePixelOffsetY = new int[parameters.tapCount];
        // centerIndex must be in [0, tapCount). Offsets become tap index minus centerIndex and
        // serve for both axes.
        sourcePixelOffsetY[parameters.centerIndex] = 0;
        for (int i = parameters.centerIndex-1; i >= 0; i--)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i+1] - 1;
        for (int i = parameters.centerIndex + 1; i < parameters.tapCount; i++)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i-1] + 1;
        // rowOffset receives flat row-start indices including x. The scratch arrays are shared by
        // every pixel in the task.
        int[] rowOffset = new int[parameters.tapCount];
        int[] columnOffset = new int[parameters.tapCount];
        float[] columnKernel = new float[parameters.tapCount];
        float[] rowKernel = new float[parameters.tapCount];
        
        final ForwardMapping pointTransform = TransformationFactory.createForwardTransform(
            parameters.forwardTransforms[0], parameters.transformName, 
            parameters.forwardMatrix, params, false, false, 0d, 0d, 1d);
        // Both mappings are requested per call with one shared params array. Only transform
        // element 0 is used.
        final InverseMapping inversePointTransform = TransformationFactory.createInverseTransform(
            parameters.inverseTransforms[0], parameters.transformName, 
            parameters.inverseParams, parameters.inverseMatrix, params);
        
        // The round-trip test is enabled by an exact match on the name of forwardTransforms[0].
        boolean roundTripCheckNeeded = TransformationNames.getName(parameters.forwardTransforms[0])
            .equals("calibratedProjective radialUndistortion undistortionTransformation");
        
        final int maxSourceX = parameters.sourceWidth - 1;
        final int maxSourceY = parameters.sourceHeight - 1;

        final double offsetX = parameters.sourceOffsetX;
        final double offsetY = parameters.sourceOffsetY;

        for (int y = startRow; y < endRow; y++) {
            // Thread.interrupted() clears the flag. Only absolute rows that are multiples of 1024
            // are checked, and rows left unprocessed stay as they were.
            if ((y & 1023) == 0 && Thread.interrupted()) {
                return null;
            }
            
            // Indexing by absolute row means destination is the whole output, so tasks must not
            // share rows.
            int rowOffset2 = y * parameters.outputWidth;
            p1[1] = y * parameters.sampleStep + parameters.originY;
            
            for (int x = 0; x < parameters.outputWidth; x++) {
                final int dstIndex = rowOffset2 + x;
                p1[0] = x * parameters.sampleStep + parameters.originX;
               
                // The +0.5 truncation rounds to nearest only for non-negative values: -0.7 gives
                // 0. p3 is rounded identically.
                final int currXint = (int) (p1[0] + 0.5);
                final int currYint = (int) (p1[1] + 0.5);

                inversePointTransform.apply(p1, p2);
                // The offset comes after the inverse mapping. The forward check uses p2 without
                // it.
                final double sourceX = p2[0] + offsetX;
                final double sourceY = p2[1] + offsetY;
                
                if (sourceX < 0 || sourceX > maxSourceX
                  || sourceY < 0 || sourceY > maxSourceY) {
                    destination[dstIndex] = 0;
                    continue;
                }

                // Round-trip check: pixel is invalid if the forward mapping does not return to the output position
                if (roundTripCheckNeeded) {
                    pointTransform.apply(p2, p3);
                    if (currXint != (int) (p3[0] + 0.5) || currYint != (int) (p3[1] + 0.5)){
                        destination[dstIndex] = 0;
                        continue;
                    }
                }
                    
                // sourceX is non-negative here, so the cast is floor and the fraction lies in [0,
                // 1).
                int xInt = (int) sourceX;
                int yInt = (int) sourceY;
                // The float result is already in [0, maxValue], so the cast drops the fraction:
                // 12.9 is stored as 12.
                destination[dstIndex] = (int) interpolatePixel(
                    xInt, yInt, sourceX-xInt, sourceY-yInt,
                    sourcePixelOffsetY, columnOffset, rowOffset, rowKernel, columnKernel);
            }
        }
        
        return null;
    }

    private float interpolatePixel(int x, int y, double dx, double dy, int[] sourcePixelRowOffset, int[] sourcePixelColumnOffset,
                                    int[] sourcePixelIndex, float[] rowKernel, float[] columnKernel) {
        for (int i = 1; i < parameters.tapCount; i++) {
            // Index (i - dy) * scale must stay inside alignmentOffsets. Its largest value is
            // (int)((tapCount - 1) * scale) when dy = 0.
            rowKernel[i] = parameters.alignmentOffsets[(int)((i - dy) * scale)];
            sourcePixelIndex[i] = (y + Math.min(Math.max(sourcePixelRowOffset[i], -y), parameters.sourceHeight - 1 - y)) * parameters.sourceWidth + x;
        }
        for (int i = 1; i < parameters.tapCount; i++) {
            columnKernel[i] = parameters.alignmentOffsets[(int)((i - dx) * scale)];
            // The same tap offsets are used for columns, clamped so the column stays inside the
            // image. Edge pixels repeat.
            sourcePixelColumnOffset[i] = Math.min(Math.max(sourcePixelRowOffset[i], -x), parameters.sourceWidth-1 - x);
        }
        
        float sum = 0;
        // Int pixels are summed in float.
        float totalWeight = 0;

        for (int j = 1; j < parameters.tapCount; j++) {
            final int bbase = sourcePixelIndex[j];
            final float dyval = rowKernel[j];
            for (int k = 1; k < parameters.tapCount; k++) {
                final float sourcePixel = source[bbase + sourcePixelColumnOffset[k]];
                final float weight = columnKernel[k] * dyval;
                sum += sourcePixel * weight;
                // Zero pixels add no weight, so they count as missing data. Weights 0.6 and 0.4
                // over pixels 10 and 0 give 10.
                totalWeight += weight * (sourcePixel != 0 ? 1 : 0);
            }
        }

        if (totalWeight == 0)
            return 0;
        float interpolatedValue = sum/totalWeight;
        
        if (interpolatedValue < 0) return 0;
        // The result is held in [0, maxValue]. Negatives have already returned 0.
        return interpolatedValue>parameters.maxValue ? parameters.maxValue : interpolatedValue;
    }
}
