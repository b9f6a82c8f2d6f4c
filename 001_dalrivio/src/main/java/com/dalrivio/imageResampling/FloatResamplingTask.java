package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Worker task for resampling float[] rasters.
 * Each task processes a horizontal slice (set of rows) of the output image.
 * Note that all data is still stored in a 1D array,
 * and converted to 2D positions inside the class
 * 
 * <p>The task applies the specified geometric transformation to map output pixels 
 * back to source coordinates, then uses a tabulated interpolation kernel
 * to compute smooth pixel values. Special handling is provided for
 * transformations requiring round-trip accuracy checks.</p>
 * 
 * <p>Implementation note: This class is nearly identical to {@link DoubleResamplingTask}
 * except it operates on float[] instead of double[]. The core algorithm is the same.</p>
 * 
 * @see DoubleResamplingTask
 */
class FloatResamplingTask implements Callable<Void> {
    /** Resampling parameters shared across all worker threads. */
    final ResamplingParameters parameters;
    
    /** Interpolation scale factor for kernel lookup table indexing. */
    final float scale;
    
    /** Starting row (inclusive) for this task's processing range. */
    final int startRow;
    
    /** Ending row (exclusive) for this task's processing range. */
    final int endRow;
    
    /** Flat source pixel array in row-major order (sourceHeight x sourceWidth). */
    final float[] source;
    
    /** Flat destination pixel array in row-major order (outputHeight x outputWidth). */
    final float[] destination;

    /**
     * Constructs a resampling task for a specific row range.
     * 
     * @param parameters Shared resampling parameters and configuration
     * @param startRow First row to process (inclusive)
     * @param endRow Last row to process (exclusive)
     * @param scale Interpolation scale factor for lookup table
     * @param source Source float[] pixel data
     * @param destination Output float[] pixel data
     * @throws NullPointerException if parameters is null
     */
    FloatResamplingTask(ResamplingParameters parameters, int startRow, int endRow,
                       float scale, float[] source, float[] destination) {
        // Only parameters is checked. Null pixel arrays surface only on the first read or write.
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
        // Gives null whether the rows finished or an interrupt ended the loop early.
        return resampleRows();
    }
    
    /**
     * Core resampling loop that processes assigned rows.
     * Works on one dimensional arrays of all the data, but internally converts
     * 1D array positions to 2D positions.
     * Pixel (x, y) is stored at index:
     * index = y * width + x
     * 
     * <p>See {@link DoubleResamplingTask#resampleRows()} for detailed algorithm description.</p>
     * 
     * @return null always
     */
    public Void resampleRows() {
        // Working arrays for coordinate transformation (reused to avoid allocation)
        double[] p1 = new double[2];    // Input point (x, y)
        double[] p2 = new double[2];    // Transformed source point
        double[] p3 = new double[2];    // Round-trip test point (for validation)
        double[] params = new double[3];
        
        // Pre-compute source pixel offsets for each tap
        // For a 12-tap filter centered at tap 6: offsets are [-6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5]
        // Index 0 is unused (taps are 1-indexed)
        int[] sourcePixelOffsetY = new int[parameters.tapCount];
        // centerIndex must be in [0, tapCount). Entry i ends up as i - centerIndex. The same
        // offsets are used for both row and column taps.
        sourcePixelOffsetY[parameters.centerIndex] = 0;
        for (int i = parameters.centerIndex-1; i >= 0; i--)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i+1] - 1;
        for (int i = parameters.centerIndex + 1; i < parameters.tapCount; i++)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i-1] + 1;
        // Scratch arrays for interpolation indices and kernel
        int[] rowOffset = new int[parameters.tapCount];
        // rowOffset is filled by interpolatePixel with flat row-start indices that include x, not
        // offsets. These scratch arrays are reused for every pixel in the task.
        int[] columnOffset = new int[parameters.tapCount];
        float[] columnKernel = new float[parameters.tapCount];
        float[] rowKernel = new float[parameters.tapCount];
        
        // Create transformation objects for this task (forward for validation, inverse for mapping)
        final ForwardMapping pointTransform = TransformationFactory.createForwardTransform(
            parameters.forwardTransforms[0], parameters.transformName, 
            parameters.forwardMatrix, params, false, false, 0d, 0d, 1d);
        // Mappings are built on every call, and both factory calls share one params array. Only
        // element 0 of the transform arrays is read.
        final InverseMapping inversePointTransform = TransformationFactory.createInverseTransform(
            parameters.inverseTransforms[0], parameters.transformName, 
            parameters.inverseParams, parameters.inverseMatrix, params);
        
        // Check if round-trip validation needed (for undistortion transformations)
        boolean roundTripCheckNeeded = TransformationNames.getName(parameters.forwardTransforms[0])
            .equals("calibratedProjective radialUndistortion undistortionTransformation");
        
        // sourceX equal to maxSourceX is accepted below and truncates to maxSourceX with a
        // fraction of 0.
        final int maxSourceX = parameters.sourceWidth - 1;    // Maximum valid source X (width - 1)
        final int maxSourceY = parameters.sourceHeight - 1;   // Maximum valid source Y (height - 1)

        // Offsets added to the mapped source coordinates
        final double offsetX = parameters.sourceOffsetX;
        final double offsetY = parameters.sourceOffsetY;

        // Process assigned row range
        for (int y = startRow; y < endRow; y++) {
            // Check for interruption every 1024 rows (efficient check at power-of-2 intervals)
            if ((y & 1023) == 0 && Thread.interrupted()) {
                // The interrupt flag is cleared by this test. Checks happen only at absolute rows
                // divisible by 1024, so startRow 1500 first checks at 2048. Unreached rows of
                // destination are left untouched.
                return null;
            }
            
            // The absolute row is used, so destination holds the full output image. Concurrent
            // tasks need non-overlapping row ranges.
            int rowOffset2 = y * parameters.outputWidth;
            // Example: sampleStep 0.5 and originY 4 map output row 6 to 7.
            p1[1] = y * parameters.sampleStep + parameters.originY;
            
            for (int x = 0; x < parameters.outputWidth; x++) {
                final int dstIndex = rowOffset2 + x;
                p1[0] = x * parameters.sampleStep + parameters.originX;
                
                // Rounding by +0.5 and truncation is nearest-integer only for non-negative
                // coordinates: -0.7 becomes 0. p3 is rounded the same way below.
                final int currXint = (int) (p1[0] + 0.5);
                final int currYint = (int) (p1[1] + 0.5);
               
                // Apply inverse transformation
                inversePointTransform.apply(p1, p2);
                // The offset is applied after the inverse mapping. The forward mapping in the
                // round-trip test receives p2 without it.
                final double sourceX = p2[0] + offsetX;
                final double sourceY = p2[1] + offsetY;
                
                // Bounds check: output pixels mapping outside source image area are set to zero
                if (sourceX < 0 || sourceX > maxSourceX
                  || sourceY < 0 || sourceY > maxSourceY) {
                    destination[dstIndex] = 0;
                    continue;
                }

                // For undistortion transformations: verify round-trip accuracy
                // (detects pixels that went through distortion/undistortion cycle incorrectly)
                if (roundTripCheckNeeded) {
                    pointTransform.apply(p2, p3);
                    // If round-trip doesn't return to output position, the pixel is invalid
                    if (currXint != (int) (p3[0] + 0.5) || currYint != (int) (p3[1] + 0.5)){
                        destination[dstIndex] = 0;
                        continue;
                    }
                }
                    
                // sourceX is at least 0 here, so truncation equals floor. 2.25 splits into 2 and
                // 0.25.
                int xInt = (int) sourceX;
                int yInt = (int) sourceY;
                // Perform interpolation at this source coordinate
                destination[dstIndex] = interpolatePixel(
                    xInt, yInt, sourceX-xInt, sourceY-yInt,
                    sourcePixelOffsetY, columnOffset, rowOffset, rowKernel, columnKernel);
            }
        }
        
        return null;
    }

    /**
     * Performs kernel interpolation at a specific source pixel location.
     * See {@link DoubleResamplingTask#interpolatePixel} for detailed algorithm description.
     * 
     * @param x Source X coordinate (integer part)
     * @param y Source Y coordinate (integer part)
     * @param dx Source X coordinate (fractional part, [0, 1))
     * @param dy Source Y coordinate (fractional part, [0, 1))
     * @param sourcePixelRowOffset Tap offsets relative to the center tap
     * @param sourcePixelColumnOffset Scratch array for clamped column offsets
     * @param sourcePixelIndex Scratch array for source row indices
     * @param rowKernel Scratch array for row kernel weights
     * @param columnKernel Scratch array for column kernel weights
     * @return Interpolated pixel value
     */
    private float interpolatePixel(int x, int y, double dx, double dy, int[] sourcePixelRowOffset, int[] sourcePixelColumnOffset,
                                    int[] sourcePixelIndex, float[] rowKernel, float[] columnKernel) {
        // Compute row kernel weights and source row indices for this pixel
        // Taps that would exceed image bounds are clamped to valid range [0, sourceHeight)
        for (int i = 1; i < parameters.tapCount; i++) {
            // Position (i - dy) is the tap distance from the sample plus centerIndex. With dy = 0,
            // tap tapCount - 1 reads index (int)((tapCount - 1) * scale), which alignmentOffsets
            // must contain.
            rowKernel[i] = parameters.alignmentOffsets[(int)((i - dy) * scale)];
            // Clamping keeps the row in [0, sourceHeight - 1]. With y = 1, offset -3 reads row 0.
            sourcePixelIndex[i] = (y + Math.min(Math.max(sourcePixelRowOffset[i], -y), parameters.sourceHeight - 1 - y)) * parameters.sourceWidth + x;
        }
        // Compute column kernel weights and column offsets for this pixel
        // Column offsets are clamped to valid range [0, sourceWidth)
        for (int i = 1; i < parameters.tapCount; i++) {
            columnKernel[i] = parameters.alignmentOffsets[(int)((i - dx) * scale)];
            // Row offsets are reused for columns, clamped to keep the column in [0, sourceWidth -
            // 1].
            sourcePixelColumnOffset[i] = Math.min(Math.max(sourcePixelRowOffset[i], -x), parameters.sourceWidth-1 - x);
        }
        
        // Accumulate weighted sum and weight total
        float sum = 0;
        // Both sums are float here, unlike the double accumulation in DoubleResamplingTask.
        float totalWeight = 0;

        for (int j = 1; j < parameters.tapCount; j++) {
            final int bbase = sourcePixelIndex[j];
            final float dyval = rowKernel[j];
            for (int k = 1; k < parameters.tapCount; k++) {
                final float sourcePixel = source[bbase + sourcePixelColumnOffset[k]];
                final float weight = columnKernel[k] * dyval;
                
                // For weighted averaging: only non-zero pixels contribute to the weight total
                sum += sourcePixel * weight;
                // Weights of zero pixels are left out, so zeros act as missing data. Pixels 10 and
                // 0 with weights 0.6 and 0.4 average to 10.
                totalWeight += weight * (sourcePixel != 0 ? 1 : 0);
            }
        }

        // If no non-zero pixels contributed, return zero
        if (totalWeight == 0)
            return 0;
        
        // Compute weighted average: sum / total_weight
        float interpolatedValue = sum/totalWeight;
        
        // Clamp to valid range [0, maxValue]
        if (interpolatedValue < 0) return 0;
        // The output is limited to [0, maxValue]. Negative averages have already returned 0.
        return interpolatedValue>parameters.maxValue ? parameters.maxValue : interpolatedValue;
    }
}
