package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Worker task for resampling signed short[] rasters.
 * Each task processes a horizontal slice (set of rows) of the output image.
 * 
 * <p>This task handles signed short data using native Java short operations.
 * Values are stored and interpolated as-is without bit masking.</p>
 * 
 * <p>See {@link DoubleResamplingTask} for detailed algorithm description.</p>
 * 
 * @see DoubleResamplingTask
 * @see UnsignedShortResamplingTask
 */
class ShortResamplingTask implements Callable<Void> {
    /** Resampling parameters shared across all worker threads. */
    final ResamplingParameters parameters;
    
    /** Interpolation scale factor for kernel lookup table indexing. */
    final float scale;
    
    /** Starting row (inclusive) for this task's processing range. */
    final int startRow;
    
    /** Ending row (exclusive) for this task's processing range. */
    final int endRow;
    
    /** Flat source pixel array in row-major order (sourceHeight x sourceWidth). */
    final short[] source;
    
    /** Flat destination pixel array in row-major order (outputHeight x outputWidth). */
    final short[] destination;

    /**
     * Constructs a resampling task for a specific row range.
     * 
     * @param parameters Shared resampling parameters and configuration
     * @param startRow First row to process (inclusive)
     * @param endRow Last row to process (exclusive)
     * @param scale Interpolation scale factor for lookup table
     * @param source Source signed short[] pixel data
     * @param destination Output signed short[] pixel data
     * @throws NullPointerException if parameters is null
     */
    ShortResamplingTask(ResamplingParameters parameters, int startRow, int endRow,
                       float scale, short[] source, short[] destination) {
        // Only parameters is null-checked.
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
     * Same row loop as the other resampling tasks, writing the clamped result narrowed to short.
     * Returns null both on completion and on interruption.
     */
    public Void resampleRows() {
        double[] p1 = new double[2];
        double[] p2 = new double[2];
        double[] p3 = new double[2];
        final double[] params = new double[3];
        final int[] sourcePixelOffsetY = new int[parameters.tapCount];
        // centerIndex must lie in [0, tapCount). Entries become i - centerIndex and are used for
        // rows and columns alike.
        sourcePixelOffsetY[parameters.centerIndex] = 0;
        for (int i = parameters.centerIndex-1; i >= 0; i--)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i+1] - 1;
        for (int i = parameters.centerIndex + 1; i < parameters.tapCount; i++)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i-1] + 1;
        // rowOffset receives flat row-start indices including x. The arrays are reused for every
        // pixel.
        int[] rowOffset = new int[parameters.tapCount];
        int[] columnOffset = new int[parameters.tapCount];
        float[] columnKernel = new float[parameters.tapCount];
        float[] rowKernel = new float[parameters.tapCount];
        
        final ForwardMapping pointTransform = TransformationFactory.createForwardTransform(
            parameters.forwardTransforms[0], parameters.transformName, 
            parameters.forwardMatrix, params, false, false, 0d, 0d, 1d);
        // Both mappings are built per call and share one params array. Only element 0 of each
        // transform array is read.
        final InverseMapping inversePointTransform = TransformationFactory.createInverseTransform(
            parameters.inverseTransforms[0], parameters.transformName, 
            parameters.inverseParams, parameters.inverseMatrix, params);
        
        boolean roundTripCheckNeeded = TransformationNames.getName(parameters.forwardTransforms[0])
            .equals("calibratedProjective radialUndistortion undistortionTransformation");
        
        final int maxSourceX = parameters.sourceWidth - 1;
        final int maxSourceY = parameters.sourceHeight - 1;

        final double offsetX = parameters.sourceOffsetX;
        final double offsetY = parameters.sourceOffsetY;

        for (int y = startRow; y < endRow; y++) {
            // This clears the interrupt flag. Checks happen only at absolute rows divisible by
            // 1024, and unreached rows keep their old values.
            if ((y & 1023) == 0 && Thread.interrupted()) {
                return null;
            }
            
            // The absolute row index means destination is the full output image, so tasks need
            // disjoint row ranges.
            int rowOffset2 = y * parameters.outputWidth;
            p1[1] = y * parameters.sampleStep + parameters.originY;
            
            for (int x = 0; x < parameters.outputWidth; x++) {
                final int dstIndex = rowOffset2 + x;
                p1[0] = x * parameters.sampleStep + parameters.originX;
               
                // Rounds to nearest only for non-negative values: -0.7 gives 0. p3 is rounded the
                // same way.
                final int currXint = (int) (p1[0] + 0.5);
                final int currYint = (int) (p1[1] + 0.5);

                inversePointTransform.apply(p1, p2);
                // The offset is added after inversion. The round-trip test maps p2 back without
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
                    
                // sourceX is at least 0 here, so the cast is floor.
                int xInt = (int) sourceX;
                int yInt = (int) sourceY;
                // Narrowing float to short goes through int and keeps the low 16 bits, so 40000
                // would be stored as -25536. The value is already limited to [0, maxValue].
                destination[dstIndex] = (short) interpolatePixel(
                    xInt, yInt, sourceX-xInt, sourceY-yInt,
                    sourcePixelOffsetY, columnOffset, rowOffset, rowKernel, columnKernel);
            }
        }
        
        return null;
    }

    private float interpolatePixel(int x, int y, double dx, double dy, int[] sourcePixelRowOffset, int[] sourcePixelColumnOffset,
                                    int[] sourcePixelIndex, float[] rowKernel, float[] columnKernel) {
        for (int i = 1; i < parameters.tapCount; i++) {
            // The lookup index reaches (int)((tapCount - 1) * scale) when dy = 0, so
            // alignmentOffsets must be at least that long plus one.
            rowKernel[i] = parameters.alignmentOffsets[(int)((i - dy) * scale)];
            sourcePixelIndex[i] = (y + Math.min(Math.max(sourcePixelRowOffset[i], -y), parameters.sourceHeight - 1 - y)) * parameters.sourceWidth + x;
        }
        for (int i = 1; i < parameters.tapCount; i++) {
            columnKernel[i] = parameters.alignmentOffsets[(int)((i - dx) * scale)];
            // Column offsets reuse the row tap offsets, clamped so the column stays in [0,
            // sourceWidth - 1].
            sourcePixelColumnOffset[i] = Math.min(Math.max(sourcePixelRowOffset[i], -x), parameters.sourceWidth-1 - x);
        }
        
        float sum = 0;
        float totalWeight = 0;

        for (int j = 1; j < parameters.tapCount; j++) {
            final int bbase = sourcePixelIndex[j];
            final float dyval = rowKernel[j];
            for (int k = 1; k < parameters.tapCount; k++) {
                // The signed short widens with its sign, so -5 reads as -5.0 and, being non-zero,
                // adds its weight.
                final float sourcePixel = source[bbase + sourcePixelColumnOffset[k]];
                final float weight = columnKernel[k] * dyval;
                sum += sourcePixel * weight;
                // Only non-zero pixels add weight, so zeros count as missing data. Pixels 10 and 0
                // with weights 0.6 and 0.4 give 10.
                totalWeight += weight * (sourcePixel != 0 ? 1 : 0);
            }
        }

        if (totalWeight == 0)
            return 0;
        float interpolatedValue = sum/totalWeight;
        
        if (interpolatedValue < 0) return 0;
        // Together with the negative check above, results are held in [0, maxValue], so negative
        // averages become 0 even though the data is signed.
        return interpolatedValue>parameters.maxValue ? parameters.maxValue : interpolatedValue;
    }
}
