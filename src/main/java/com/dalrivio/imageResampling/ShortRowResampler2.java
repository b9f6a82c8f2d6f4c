package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * 16-bit integer row resampler.  Takes care of mapping the target pixel rows
 * and columns onto the source.  Interpolated values are clamped to the range
 * of the nearest 2x2 source pixels.
 */
class ShortRowResampler2 implements Runnable {
  final float scale;             // sub-sampling rate of the kernel
  final int startRow;            // first target row to resample
  final int endRow;              // last target row to resample (exclusive)
  final short[] srcPixels;       // source pixels
  final short[] dstPixels;       // resampled pixels
  final MonoChromeResamplingTask context;
  
  
  /**
   * Covers target rows startRow (inclusive) to endRow (exclusive). run() writes only the dstPixels
   * indices in those rows, so instances with disjoint row ranges never write the same element.
   */
  ShortRowResampler2(MonoChromeResamplingTask context, 
                    int startRow,
                    int endRow,
                    float scale,
                    short[] srcPixels,  
                    short[] dstPixels) {
    // A null context fails here, in the caller's thread, rather than later inside run().
    this.context = Objects.requireNonNull(context);
    this.scale = scale;
    this.startRow = startRow;
    this.endRow = endRow;
    this.srcPixels = srcPixels;
    this.dstPixels = dstPixels;
  } // end constructor()(+9)
  
  
  @Override
  public void run() {
    // All scratch arrays are local to run(), so instances share no mutable state beyond the pixel
    // arrays.
    final double[] gridPoint = new double[2];      // a point in the target grid
    final double[] mappedPoint = new double[2];    // gridPoint mapped into the source raster
    final double[] inversePoint = new double[2];   // gridPoint mapped into the source raster then
                                                   // back into the target raster
    final double[] mappingParams = new double[3];
    // Tap offsets around the center tap kernelHalfSize; with kernelSize 4 and kernelHalfSize 1
    // they are {-1, 0, 1, 2}.
    final int[] offsets = new int[context.kernelSize];         // kernel tap offsets relative to the center tap
    offsets[ context.kernelHalfSize] = 0;
    for (int i = context.kernelHalfSize - 1; i >= 0; --i) {
      offsets[i] = offsets[i + 1] - 1;
    } // end for
    for (int i = context.kernelHalfSize + 1; i < context.kernelSize; ++i) {
      offsets[i] = offsets[i - 1] + 1;
    } // end for
    final int[] rowIndices = new int[context.kernelSize];      // source image start indices of every
                                                   // row contributing to a pixel
    final int[] columnOffsets = new int[context.kernelSize];
    final float[] columnWeights = new float[context.kernelSize];
    final float[] rowWeights = new float[context.kernelSize];
    // maps a source raster point back into the target grid:
    final ForwardMapping inverseTransform = TransformationBuilder.buildForwardMapping(context.forwardTransformParams[0],
                                                             context.projectionType, context.alignmentMatrixA,
                                                             mappingParams, false, false, 0.0, 0.0, 1.0);
    // maps a target grid point into the source raster:
    final InverseMapping forwardTransform = TransformationBuilder.buildInverseMapping(context.inverseTransformParams[0],
                                                                    context.projectionType, context.outputBounds,
                                                                    context.alignmentMatrixB, mappingParams);
    // for undistortion transformations, pixels whose inverse mapping does not return to the same
    // target pixel are discarded
    final boolean isUndistortion = TransformationUtils.getTransformationType(context.forwardTransformParams[0]).equals(
                                                                             "calibratedProjective radialUndistortion undistortionTransformation");
    // Last usable source coordinate after removing both crop margins; with sourceWidth 100 and
    // cropBounds[0] and cropBounds[1] of 5 and 3, maxX is 91.
    final int maxX = context.sourceWidth - 1 - (context.cropBounds[0] + context.cropBounds[1]);
    final int maxY = context.sourceHeight - 1 - (context.cropBounds[2] + context.cropBounds[3]);
    
    for (int row = startRow; row < endRow; ++row) {
      // Interruption is checked only on rows that are multiples of 1024 to keep the test cheap.
      // Thread.interrupted() clears the flag, and rows not yet reached keep whatever dstPixels
      // already held.
      if ((row & 1023) == 0) {
        if (Thread.interrupted()) {
          return;
        } // end if
      } // end if
      // Computed in int, so row * targetWidth must stay within Integer.MAX_VALUE.
      int rowBase = row * context.targetWidth;
      gridPoint[1] = row * context.inverseScale + context.yShift;
      // Rounded once per row for the round-trip test. Adding 0.5 before the cast rounds to nearest
      // only for non-negative values, since the cast truncates toward zero.
      int gridRow = (int) (gridPoint[1] + 0.5);
      for (int column = 0; column < context.targetWidth; column++) {
        int index = rowBase + column;
        gridPoint[0] = column * context.inverseScale + context.xShift;
        forwardTransform.apply(gridPoint, mappedPoint);
        double xS = mappedPoint[0] + context.cropX;
        double yS = mappedPoint[1] + context.cropY; 
        // Points mapping outside the cropped source area become 0, the same value interpolation
        // treats as blank.
        if (xS < context.cropX || xS > maxX + context.cropX || yS < context.cropY || yS > maxY + context.cropY) {
          dstPixels[index] = 0;
          continue;
        } // end if
        if (isUndistortion) {                             // round to the nearest target pixel
          int gridColumn = (int) (gridPoint[0] + 0.5);
          inverseTransform.apply(mappedPoint, inversePoint);
          // A source point that maps back to a different target pixel is written as 0 instead of
          // being interpolated.
          if (gridColumn != (int) (inversePoint[0] + 0.5) || gridRow != (int) (inversePoint[1] + 0.5)) {
            dstPixels[index] = 0;
            continue;
          } // end if
        } // end if
        // For non-negative xS the cast equals floor, so xS - xLevel is a fraction in [0, 1).
        int xLevel = (int) xS;                  // nearest source column left of the mapped point
        int row2 = (int) (yS);                  // nearest source row above the mapped point
        // The result lies between the smallest nearest source value and the larger of zero and the
        // largest, so it fits in a short; the int cast truncates toward zero.
        dstPixels[index] = (short) (int) interpolatePixel(xLevel, row2, xS - xLevel, yS - row2, offsets, columnOffsets,
                                           rowIndices, columnWeights, rowWeights);
      } // end for 
    } // end for
  } // end run()

    
  
  /**
   * Separable kernel interpolation. Weights come from kernelWeights at sub-sample index (tap -
   * fraction) * scale, taps are clamped to the source edges, zero pixels are left out of the
   * normalization, and the result is clamped to the nearest 2x2 range.
   */
  private float interpolatePixel(final int xLevel,     // nearest pixel column to the left of the mapped point (xS, yS)
                        final int yLevel,      // nearest pixel row above the mapped point
                        final double xI,       // fraction beyond the xLevel column to the right
                        final double yS,       // fraction beyond the yLevel row to the bottom
                        // scratch space:
                        final int[] offsets, 
                        final int[] columnOffsets,
                        final int[] rowSpans,  // kernelSize-long scratch space, 
                        final float[] columnWeights,
                        final float[] rowWeights) {
    // For each kernel row, get its weight and the clamped source index of its left pixel:
    for (int j = 1; j < context.kernelSize; ++j) {
      // With scale 16, j 2 and yS 0.25 the index is (int) (1.75 * 16) = 28; kernelWeights must
      // hold at least (kernelSize - 1) * scale + 1 entries.
      rowWeights[j] = context.kernelWeights[(int) ((j - yS) * scale)];
      // Clamping the offset keeps the row in [0, sourceHeight - 1], so edge rows repeat: yLevel 0
      // with offset -1 reads row 0.
      int rowPos = (yLevel + Math.min(Math.max(offsets[j], -yLevel), context.sourceHeight - 1 - yLevel)) * context.sourceWidth + xLevel;
      rowSpans[j] = rowPos;
    } // end for
    for (int i = 1; i < context.kernelSize; ++i) {
      columnWeights[i] = context.kernelWeights[(int) ((i - xI) * scale)];
      // Stored relative to xLevel because rowSpans already includes xLevel; xLevel 0 with offset
      // -1 gives 0.
      int columnPos =  Math.min(Math.max(offsets[i], -xLevel), context.sourceWidth - 1 - xLevel);
      columnOffsets[i] = columnPos;
    } // end for
    // Here we find the interpolated pixel by convoluting the kernel over the surrounding pixels:
    float sum = 0;
    float weightingSum = 0;             // sum of kernel weights of non-zero pixels
    float band;                         // combined kernel weight of a pixel
    for (int i = 1; i < context.kernelSize; ++i) {   // Here i indexes rows
      int rowPos = rowSpans[i];
      float rowKernelWeight = rowWeights[i];
      for (int j = 1; j < context.kernelSize; ++j) { // Here, j indexes columns
        float pixel = srcPixels[rowPos + columnOffsets[j]];
        band = columnWeights[j] * rowKernelWeight;
        sum += (pixel * band);
        // zero-valued pixels are treated as blank and left out of the weight sum
        weightingSum += (band * ((pixel == 0) ? 0 : 1));
      } // end for
    } // end for
    if (weightingSum == 0) {
      return 0;                    // all contributing pixels are blank
    } // end if
    sum /= weightingSum;                // divide the sum to re-normalize it

    // determine max and min of the nearest 2x2 pixel values:
    float maxPixel = 0;
    float minPixel = Float.MAX_VALUE;
    // Taps kernelHalfSize and kernelHalfSize + 1 have offsets 0 and +1, the source pixels at and
    // just beyond the mapped point.
    for (int i = context.kernelHalfSize; i <= context.kernelHalfSize + 1; ++i) {
      int row = rowSpans[i];
      for (int j = context.kernelHalfSize; j <= context.kernelHalfSize + 1; ++j) {
        float pixel = srcPixels[row + columnOffsets[j]];
        if (pixel > maxPixel) {
          maxPixel = pixel;
        } // end if
        if (pixel < minPixel) {
          minPixel = pixel;
        } // end if
      } // end for
    } // end for
    // The clamp keeps kernel overshoot from producing values outside the local 2x2 range.
    return (sum > maxPixel) ? maxPixel : ((sum < minPixel) ? minPixel : sum);
  } // end interpolatePixel()(+7)

} // end class ShortRowResampler2
