/*
 * Resamples a band of rows of an int-valued single-channel image onto a target grid. Each target
 * pixel is mapped back into the source by an inverse mapping and written as 0 when it lands
 * outside the cropped source area. For one transformation type it is also written as 0 when the
 * forward mapping does not return it to the same target pixel. Otherwise interpolate computes a
 * float average of the non-zero pixels under a separable kernel, clamped to the range of the four
 * nearest pixels, and run truncates it to int. Scratch arrays are created per run, so tasks
 * sharing a context with disjoint row ranges write disjoint rows.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * Covers target rows from startRow inclusive to endRow exclusive, and run writes every pixel of
 * those rows unless the thread is interrupted.
 */
class IntResampleTask2 implements Runnable
  {
      final MonoChromeResamplingTask context;
      /**
       * Turns a kernel tap distance in pixels into an index of context.kernelWeights, e.g.
       * distance 1.75 with scale 100 reads entry 175.
       */
      final float scale;
      final int startRow;
      final int endRow;
      /**
       * Both arrays are row-major: source uses context.sourceWidth pixels per row and destination
       * uses context.targetWidth.
       */
      final int[] source, destination;

      IntResampleTask2(MonoChromeResamplingTask context, int startRow, int endRow, float scale, int[] source, int[] destination)
      {
          this.context = Objects.requireNonNull(context);
          this.scale = scale;
          this.startRow = startRow;
          this.endRow = endRow;
          this.source = source;
          this.destination = destination;
      }

      @Override
      public void run()
      {
          double[] targetCoords = new double[2];
          double[] sourceCoords = new double[2];
          double[] directMappedCoords = new double[2];
          double[] cameraPose = new double[3];
          int[] kernelPixelShift = new int[context.kernelSize];
          kernelPixelShift[context.kernelHalfSize] = 0; //center of the kernel has no shift

          //fill in x and y pixel shift array;
          for(int index = context.kernelHalfSize - 1;index >= 0;index--)
              kernelPixelShift[index] = kernelPixelShift[index + 1] - 1;
          // Shifts grow by one to the right of the center, so with kernelSize 4 and kernelHalfSize
          // 2 the table is -2, -1, 0, 1.
          for(int index = context.kernelHalfSize + 1;index < context.kernelSize;index++)
              kernelPixelShift[index] = kernelPixelShift[index - 1] + 1;

          // Scratch buffers that interpolate refills for every pixel, allocated once so the pixel
          // loop does not allocate.
          int[] kernelYPixels = new int[context.kernelSize];
          int[] kernelXPixels = new int[context.kernelSize];
          float[] kernelXValues = new float[context.kernelSize];
          float[] kernelYValues = new float[context.kernelSize];

          // Both mappings use only the first entry of their parameter arrays and share the same
          // all-zero three-element pose array.
          ForwardMapping directTransform = TransformationBuilder.buildForwardMapping
                  (context.forwardTransformParams[0], context.projectionType, context.alignmentMatrixA, cameraPose, false, false, 0, 0, 1);
          InverseMapping inverseTransform = TransformationBuilder.buildInverseMapping
                  (context.inverseTransformParams[0], context.projectionType, context.outputBounds, context.alignmentMatrixB, cameraPose);
          boolean doDoubleTransform = TransformationUtils.getTransformationType(context.forwardTransformParams[0])
                  .equals("calibratedProjective radialUndistortion undistortionTransformation");

          //largest valid source coordinates after cropping
          int maxXValue = context.sourceWidth - 1 - (context.cropBounds[0] + context.cropBounds[1]),
                  maxYValue = context.sourceHeight - 1 -(context.cropBounds[2] + context.cropBounds[3]);

          // The interrupt check fires only on rows whose index is a multiple of 1024, so rows 100
          // to 900 never check. Thread.interrupted clears the flag, and returning leaves the later
          // rows unwritten.
          for(int targetYPixel = startRow;targetYPixel < endRow;targetYPixel++)
          {
              //check for interruption every 1024 rows
              if((targetYPixel & 0x3ff) == 0 && Thread.interrupted())
                  return;
              // Starts at the first pixel of this row and advances with targetXPixel.
              int targetPixelIndex = targetYPixel * context.targetWidth;
              // Target pixels are scaled and shifted before inverse mapping, e.g. row 3 with
              // inverseScale 2 and yShift 10 gives y = 16.
              targetCoords[1] = targetYPixel * context.inverseScale + context.yShift;
              // Adding 0.5 and truncating rounds a non-negative value, e.g. 16.5 gives 17; this is
              // done once per row because y is constant along it.
              int targetRoundedYCoord = (int) (targetCoords[1] + 0.5);

              for(int targetXPixel = 0;targetXPixel < context.targetWidth;targetXPixel++, targetPixelIndex++)
              {
                  targetCoords[0] = targetXPixel * context.inverseScale + context.xShift;
                  inverseTransform.apply(targetCoords, sourceCoords);
                  // The crop origin is added so the coordinate indexes the full source array;
                  // sourceCoords stays uncropped for the forward mapping.
                  double croppedSourceX = sourceCoords[0] + context.cropX;
                  double croppedSourceY = sourceCoords[1] + context.cropY;

                  // A pixel is accepted only when x lies in cropX to cropX + maxXValue and y lies
                  // in cropY to cropY + maxYValue, both ends inclusive.
                  if(croppedSourceX < context.cropX || croppedSourceX > maxXValue + context.cropX || croppedSourceY < context.cropY || croppedSourceY > maxYValue + context.cropY)
                       destination[targetPixelIndex] = 0;
                  else
                  {
                      int roundedSourceXCoord, roundedSourceYCoord;
                      // Here roundedSourceXCoord briefly holds the rounded target x and is
                      // overwritten before interpolation.
                      if(doDoubleTransform)
                      {
                           //map the source point back and drop it if it doesn't land on the same target pixel
                          roundedSourceXCoord = (int) (targetCoords[0] + 0.5);
                           directTransform.apply(sourceCoords, directMappedCoords);
                          if(roundedSourceXCoord != (int) (directMappedCoords[0] + 0.5) || targetRoundedYCoord != (int) (directMappedCoords[1] + 0.5))
                          {
                              destination[targetPixelIndex] = 0;
                              continue;
                          }
                      }
                      // Truncation gives the integer pixel, and the remainder is the fraction
                      // inside it, e.g. 12.3 gives pixel 12 and fraction 0.3.
                      roundedSourceXCoord = (int) croppedSourceX;
                      roundedSourceYCoord = (int) croppedSourceY;
                      // The cast drops the fraction toward zero, e.g. an interpolated 99.8 is
                      // stored as 99.
                      destination[targetPixelIndex] = (int) interpolate(roundedSourceXCoord, roundedSourceYCoord, croppedSourceX - roundedSourceXCoord, croppedSourceY - roundedSourceYCoord, kernelPixelShift, kernelXPixels, kernelYPixels, kernelXValues, kernelYValues);
                  }
              }
          }
      }

      /**
       * Returns the value at pixel (sourceX, sourceY) plus the fractions intraXCoord and
       * intraYCoord, or 0 when no non-zero pixel carries weight; it overwrites the kernel arrays
       * from run on each call.
       */
      private float interpolate(int sourceX, int sourceY, double intraXCoord, double intraYCoord, int[] kernelPixelShift, int[] kernelXPixels, int[] kernelYPixels, float[] kernelXValues, float[] kernelYValues)
      {
          // Taps start at index 1, so entry 0 of each array is unused; with a fraction in 0 to 1,
          // index - fraction stays positive.
          for (int index = 1; index < context.kernelSize; index++)
          {
              //kernel weights and clamped row offsets along y
              kernelYValues[index] = context.kernelWeights[(int) ((index - intraYCoord) * scale)];
              // The shift is clamped so the row stays in 0 to sourceHeight - 1, repeating the edge
              // row; the stored index already includes sourceX.
              kernelYPixels[index] = (sourceY + Math.min(Math.max(kernelPixelShift[index], -sourceY), context.sourceHeight - 1 - sourceY)) * context.sourceWidth + sourceX;
          }
          for(int index = 1;index < context.kernelSize;index++)
          {
              kernelXValues[index] = context.kernelWeights[(int) ((index - intraXCoord) * scale)];
              // Stores a column offset relative to sourceX, clamped so that sourceX plus the
              // offset stays in 0 to sourceWidth - 1.
              kernelXPixels[index] = Math.min(Math.max(kernelPixelShift[index], -sourceX), context.sourceWidth - 1 - sourceX);
          }

          //first pass through pixels: Get weighted sum of pixels
          float weightedSum = 0f, normalizeSum = 0f, currentPixelValue;
          // Zero pixels add nothing to weightedSum and their weights stay out of normalizeSum,
          // e.g. values 100 and 0 with weights 0.5 each give 50 / 0.5 = 100.
          for(int kernelY = 1, rowIndex;kernelY < context.kernelSize;kernelY++)
          {
              rowIndex = kernelYPixels[kernelY];
              float kernelYValue = kernelYValues[kernelY];
              for(int kernelX = 1;kernelX < context.kernelSize;kernelX++)
              {
                  // Each int is converted to float, so values beyond 16777216 in size are rounded
                  // to the nearest representable float.
                  currentPixelValue = source[rowIndex + kernelXPixels[kernelX]];
                  float kernelCombinedValue = kernelXValues[kernelX] * kernelYValue;
                  weightedSum += currentPixelValue * kernelCombinedValue;
                  //only non-zero pixels count towards the normalization
                  normalizeSum += kernelCombinedValue * (currentPixelValue != 0 ? 1f : 0);
              }
          }
          //no non-zero pixels under the kernel
          if(normalizeSum == 0)
              return 0f;
          weightedSum /= normalizeSum;

          float currentSourcePixelValue;
          // With pixels between 0 and context.maxImageValue, the first pixel read replaces both
          // starting bounds.
          float surroundingPixelMaxValue = 0, surroundingPixelMinValue = context.maxImageValue;

          //second pass through pixels: Guarantee value is within range of nearest pixels
          for(int kernelY = context.kernelHalfSize, rowIndex;kernelY <= context.kernelHalfSize + 1;kernelY++)
          {
              // Taps kernelHalfSize and kernelHalfSize + 1 carry shifts 0 and +1, so this reads
              // the clamped 2x2 block from (sourceX, sourceY) to (sourceX + 1, sourceY + 1).
              rowIndex = kernelYPixels[kernelY];
              for(int kernelX = context.kernelHalfSize;kernelX <= context.kernelHalfSize + 1;kernelX++)
              {
                  currentSourcePixelValue = source[rowIndex + kernelXPixels[kernelX]];
                  if(currentSourcePixelValue > surroundingPixelMaxValue)
                      surroundingPixelMaxValue = currentSourcePixelValue;
                  if(currentSourcePixelValue < surroundingPixelMinValue)
                      surroundingPixelMinValue = currentSourcePixelValue;
              }
          }

          // A zero among the four nearest pixels pulls the lower bound to 0, e.g. nearest values
          // 80, 90, 0 and 100 with a mean of 120 return 100.
          if(weightedSum > surroundingPixelMaxValue)
              return surroundingPixelMaxValue;
          if(weightedSum < surroundingPixelMinValue)
              return surroundingPixelMinValue;
          return weightedSum;
      }
  }
