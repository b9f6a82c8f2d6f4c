package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Worker task for resampling double[] rasters.
 * Each task processes a horizontal slice (set of rows) of the output image.
 * 
 * <p>The task applies the specified geometric transformation to map output pixels 
 * back to source coordinates, then uses a tabulated interpolation kernel
 * to compute smooth pixel values. Special handling is provided for
 * transformations requiring round-trip accuracy checks.</p>
 */
class DoubleResamplingTask implements Callable<Void> {
    /** Resampling parameters shared across all worker threads. */
    final ResamplingParameters parameters;
    
    /** Interpolation scale factor for kernel lookup table indexing. */
    final float scale;
    
    /** Starting row (inclusive) for this task's processing range. */
    final int startRow;
    
    /** Ending row (exclusive) for this task's processing range. */
    final int endRow;
    
    /** Flat source pixel array in row-major order (sourceHeight x sourceWidth). */
    final double[] source;
    
    /** Flat destination pixel array in row-major order (outputHeight x outputWidth). */
    final double[] destination;

    /**
     * Constructs a resampling task for a specific row range.
     * 
     * @param parameters Shared resampling parameters and configuration
     * @param startRow First row to process (inclusive)
     * @param endRow Last row to process (exclusive)
     * @param scale Interpolation scale factor for lookup table
     * @param source Source double[] pixel data
     * @param destination Output double[] pixel data
     * @throws NullPointerException if parameters is null
     */
    DoubleResamplingTask(ResamplingParameters parameters, int startRow, int endRow,
                        float scale, double[] source, double[] destination) {
        // Only parameters is checked here. A null source or destination fails only when a pixel is
        // first read or written.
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
        // Returns null both when every row is done and when an interrupt stopped the loop early,
        // so the result does not tell the two apart.
        return resampleRows();
    }
    
    /**
     * Core resampling loop that processes assigned rows.
     * 
     * <p>For each output pixel:
     * <ul>
     *   <li>Transforms output coordinates to source coordinates</li>
     *   <li>Applies bounds checking</li>
     *   <li>For special transformations, verifies round-trip accuracy</li>
     *   <li>Interpolates pixel value using the kernel lookup table</li>
     * </ul>
     * 
     * <p>The task checks for interruption every 1024 rows to support early cancellation.</p>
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
        // centerIndex must lie in [0, tapCount) or this store throws. Each entry ends up as its
        // tap index minus centerIndex, and interpolatePixel uses the same offsets for both rows
        // and columns.
        sourcePixelOffsetY[parameters.centerIndex] = 0;
        for (int i = parameters.centerIndex-1; i >= 0; i--)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i+1] - 1;
        for (int i = parameters.centerIndex + 1; i < parameters.tapCount; i++)
            sourcePixelOffsetY[i] = sourcePixelOffsetY[i-1] + 1;
        // Scratch arrays for interpolation indices and kernel
        int[] rowOffset = new int[parameters.tapCount];
        // rowOffset is passed to interpolatePixel as sourcePixelIndex and is filled with flat
        // indices (row * sourceWidth + x), not offsets. All four arrays are reused for every pixel
        // of this task.
        int[] columnOffset = new int[parameters.tapCount];
        float[] columnKernel = new float[parameters.tapCount];
        float[] rowKernel = new float[parameters.tapCount];
        
        // Create transformation objects for this task (forward for validation, inverse for mapping)
        final ForwardMapping pointTransform = TransformationFactory.createForwardTransform(
            parameters.forwardTransforms[0], parameters.transformName, 
            parameters.forwardMatrix, params, false, false, 0d, 0d, 1d);
        // Both mappings are requested on every call rather than kept in fields, and both receive
        // the same params scratch array. Only element 0 of forwardTransforms and inverseTransforms
        // is used.
        final InverseMapping inversePointTransform = TransformationFactory.createInverseTransform(
            parameters.inverseTransforms[0], parameters.transformName, 
            parameters.inverseParams, parameters.inverseMatrix, params);
        
        // Check if round-trip validation needed (for undistortion transformations)
        boolean roundTripCheckNeeded = TransformationNames.getName(parameters.forwardTransforms[0])
            .equals("calibratedProjective radialUndistortion undistortionTransformation");
        
        // A coordinate equal to the maximum passes the bounds test below. It then truncates to
        // maxSourceX with a fraction of 0.
        final int maxSourceX = parameters.sourceWidth - 1;    // Maximum valid source X (width - 1)
        final int maxSourceY = parameters.sourceHeight - 1;   // Maximum valid source Y (height - 1)

        // Offsets added to the mapped source coordinates
        final double offsetX = parameters.sourceOffsetX;
        final double offsetY = parameters.sourceOffsetY;

        // Process assigned row range
        for (int y = startRow; y < endRow; y++) {
            // Check for interruption every 1024 rows (efficient check at power-of-2 intervals)
            if ((y & 1023) == 0 && Thread.interrupted()) {
                // Thread.interrupted() clears the flag. The test fires on absolute row numbers
                // that are multiples of 1024, so a task with startRow 1500 first checks at row
                // 2048. Rows not reached keep whatever destination already held.
                return null;
            }
            
            // dstIndex uses the absolute row, so destination is the whole output image. Tasks
            // sharing it must cover disjoint row ranges.
            int rowOffset2 = y * parameters.outputWidth;
            // Example: sampleStep 2 and originY 10 place output row 3 at 16 in the mapping's input
            // space.
            p1[1] = y * parameters.sampleStep + parameters.originY;
            
            for (int x = 0; x < parameters.outputWidth; x++) {
                final int dstIndex = rowOffset2 + x;
                p1[0] = x * parameters.sampleStep + parameters.originX;
                
                // Adding 0.5 and then truncating rounds to nearest only for non-negative values:
                // -0.7 gives (int)(-0.2) = 0. The round-trip test rounds p3 with the same formula,
                // so both sides round alike.
                final int currXint = (int) (p1[0] + 0.5);
                final int currYint = (int) (p1[1] + 0.5);
                
                // Apply inverse transformation
                inversePointTransform.apply(p1, p2);
                // The source offset is added after the inverse mapping. The round-trip test below
                // feeds p2 to the forward mapping without this offset.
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
                    
                // sourceX is non-negative here, so the cast equals floor and the fraction stays in
                // [0, 1). For example, 3.75 gives 3 and 0.75.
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
     * 
     * <p>This method uses a separable 2D interpolation approach:
     * <ol>
     *   <li>Compute row kernel weights and clamped source row indices</li>
     *   <li>Compute column kernel weights and clamped column offsets</li>
     *   <li>Accumulate weighted pixel values</li>
     * </ol>
     * 
     * <p>Only non-zero source pixels contribute to the result. The final value is the
     * weighted average: {@code sum(pixel * weight) / sum(weight)}.</p>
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
    private double interpolatePixel(int x, int y, double dx, double dy, int[] sourcePixelRowOffset, int[] sourcePixelColumnOffset,
                                    int[] sourcePixelIndex, float[] rowKernel, float[] columnKernel) {
        // Compute row kernel weights and source row indices for this pixel
        // Taps that would exceed image bounds are clamped to valid range [0, sourceHeight)
        for (int i = 1; i < parameters.tapCount; i++) {
            // Table position (i - dy) is the tap's distance from the sample point plus
            // centerIndex. Example: centerIndex 6, i 6 and dy 0.3 give tap row y at position 5.7,
            // which is distance -0.3. alignmentOffsets needs at least (int)((tapCount - 1) *
            // scale) + 1 entries, because dy = 0 reaches that index.
            rowKernel[i] = parameters.alignmentOffsets[(int)((i - dy) * scale)];  // Look up row kernel weight
            // Compute source row index: clamp below by -yInt, clamp above by (sourceHeight-1-yInt)
            sourcePixelIndex[i] = (y + Math.min(Math.max(sourcePixelRowOffset[i], -y), parameters.sourceHeight - 1 - y)) * parameters.sourceWidth + x;
        }
        // Compute column kernel weights and column offsets for this pixel
        // Column offsets are clamped to valid range [0, sourceWidth)
        for (int i = 1; i < parameters.tapCount; i++) {
            columnKernel[i] = parameters.alignmentOffsets[(int)((i - dx) * scale)];  // Look up column kernel weight
            // These are the same tap offsets as the rows, clamped so that x + offset stays in [0,
            // sourceWidth - 1]. With x = 1, offset -3 reads column 0, so edge pixels are reused.
            sourcePixelColumnOffset[i] = Math.min(Math.max(sourcePixelRowOffset[i], -x), parameters.sourceWidth-1 - x);
        }
        
        // Accumulate weighted sum and weight total
        double sum = 0;
        // Zero pixels add nothing to sum, and their weight is left out of totalWeight, so zeros
        // count as missing data. Example: weights 0.6 and 0.4 over pixels 10 and 0 give 6 / 0.6 =
        // 10, not 6.
        double totalWeight = 0;

        for (int j = 1; j < parameters.tapCount; j++) {
            // bbase already includes x, so adding a column offset yields the flat source index
            // directly.
            final int bbase = sourcePixelIndex[j];                    // Source row start index for this row tap
            final float dyval = rowKernel[j];        // Row kernel weight
            for (int k = 1; k < parameters.tapCount; k++) {
                // Read source pixel at (x+colOffset[k], y+rowOffset[j])
                // Using 1D indexing: index = row*sourceWidth + col
                final double sourcePixel = source[bbase + sourcePixelColumnOffset[k]];
                
                // Compute combined weight: row_weight * column_weight
                final double weight = columnKernel[k] * dyval;
                
                // For weighted averaging: only non-zero pixels contribute to the weight total
                sum += sourcePixel * weight;
                totalWeight += weight * (sourcePixel != 0 ? 1 : 0);
            }
        }

        // If no non-zero pixels contributed, return zero
        if (totalWeight == 0)
            return 0;
        
        // Compute weighted average: sum / total_weight
        double interpolatedValue = sum/totalWeight;
        
        // Clamp to valid range [0, maxValue]
        if (interpolatedValue < 0) return 0;
        // The result is kept in [0, maxValue]. A negative average has already returned 0 above.
        return interpolatedValue>parameters.maxValue ? parameters.maxValue : interpolatedValue;
    }
}
