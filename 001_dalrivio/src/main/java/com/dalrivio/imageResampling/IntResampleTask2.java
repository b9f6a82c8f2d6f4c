/*
 * Resamples rows startRow to endRow - 1 of an int image under a transformation taken from
 * ResampleParams. Output pixels get zero when their source point falls outside the source or, for
 * one transformation type, fails a forward round trip. Each accepted point is interpolated by
 * interpolatePixel with a separable kernel computed in float. The float result is then truncated
 * into the int target. The task runs through call, which only forwards to resample.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Objects;
import java.util.concurrent.Callable;

class IntResampleTask2 implements Callable {
   final ResampleParams plan;
   final float scale;
   final int startRow;
   final int endRow;
   /**
    * source is read row-major with plan.sourceWidth samples per row and plan.sourceHeight rows.
    */
   final int[] source;
   final int[] target;

   IntResampleTask2(final ResampleParams plan, final int startRow, final int endRow, final float scale, final int[] source, final int[] target) {
      Objects.requireNonNull(plan);
      this.plan = plan;
      this.scale = scale;
      this.startRow = startRow;
      this.endRow = endRow;
      this.source = source;
      this.target = target;
   }

   public Void resample() {
      double[] outputPoint = new double[2];
      double[] sourcePoint = new double[2];
      double[] roundTripPoint = new double[2];
      double[] scratch = new double[3];
      int[] offsets = new int[this.plan.kernelSize];
      int[] columnOffsets = new int[this.plan.kernelSize];
      int[] rowIndices = new int[this.plan.kernelSize];
      float[] columnWeights = new float[this.plan.kernelSize];
      float[] rowWeights = new float[this.plan.kernelSize];
      offsets[this.plan.kernelCenter] = 0;

      int k;
      for(k = this.plan.kernelCenter - 1; k >= 0; --k) {
         offsets[k] = offsets[k + 1] - 1;
      }

      for(k = this.plan.kernelCenter + 1; k < this.plan.kernelSize; ++k) {
         offsets[k] = offsets[k - 1] + 1;
      }

      ForwardMapping forward = TransformationFactory.createForwardTransform(this.plan.forwardSpecs[0], this.plan.transformName, this.plan.forwardCoefficients, scratch, false, false, 0.0, 0.0, 1.0);
      InverseMapping inverse = TransformationFactory.createInverseTransform(this.plan.inverseSpecs[0], this.plan.transformName, this.plan.coefficients, this.plan.inverseCoefficients, scratch);
      // the round trip test runs only when the forward spec's type string equals this exact value;
      // every other type skips it.
      boolean checkRoundTrip = TransformationNames.typeOf(this.plan.forwardSpecs[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
      int lastColumn = this.plan.sourceWidth - 1;
      int lastRow = this.plan.sourceHeight - 1;

      for(int row = this.startRow; row < this.endRow; ++row) {
         if ((row & 1023) == 0) {
            if (Thread.interrupted()) {
               return null;
            }
         }

         int rowStart = row * this.plan.outputWidth;
         outputPoint[1] = (double)((float)row * this.plan.sampleStep + this.plan.startY);

         for(int column = 0; column < this.plan.outputWidth; ++column) {
            int index = column + rowStart;
            outputPoint[0] = (double)((float)column * this.plan.sampleStep + this.plan.startX);
            int pixelX = (int)(outputPoint[0] + 0.5);
            int pixelY = (int)(outputPoint[1] + 0.5);
            inverse.apply(outputPoint, sourcePoint);
            double sourceX = sourcePoint[0] + this.plan.offsetX;
            double sourceY = sourcePoint[1] + this.plan.offsetY;
            if (!(sourceX < 0.0) && !(sourceX > (double)lastColumn) && !(sourceY < 0.0) && !(sourceY > (double)lastRow)) {
               int cellX;
               int cellY;
               if (checkRoundTrip) {
                  // the undistortion is only trusted where mapping back lands on the same output pixel
                  forward.apply(sourcePoint, roundTripPoint);
                  cellX = (int)(roundTripPoint[0] + 0.5);
                  cellY = (int)(roundTripPoint[1] + 0.5);
                  if (pixelX != cellX || pixelY != cellY) {
                     this.target[index] = 0;
                     continue;
                  }
               }

               cellX = (int)sourceX;
               cellY = (int)sourceY;
               // the int cast truncates toward zero, so an interpolated 12.9 is stored as 12 and
               // -3.7 as -3.
               this.target[index] = (int)this.interpolatePixel(cellX, cellY, sourceX - (double)cellX, sourceY - (double)cellY, offsets, columnOffsets, rowIndices, columnWeights, rowWeights);
            } else {
               this.target[index] = 0;
            }
         }
      }

      return null;
   }

   /**
    * returns the weighted mean of the non-zero samples under taps 1 to kernelSize - 1, bounded by
    * the 2x2 cell at kernelCenter, or 0 when no weight remains.
    */
   private float interpolatePixel(final int column, final int row, final double fractionX, final double fractionY, final int[] offsets, final int[] columnOffsets, final int[] rowIndices, final float[] columnWeights, final float[] rowWeights) {
      for(int k = 1; k < this.plan.kernelSize; ++k) {
         // the table index depends only on the tap's distance from the point, so tap k uses
         // distance k - fraction and a point exactly on a cell puts tap 1 at distance 1.
         rowWeights[k] = this.plan.weightTable[(int)(((double)k - fractionY) * (double)this.scale)];
         rowIndices[k] = (row + Math.min(Math.max(offsets[k], -row), this.plan.sourceHeight - 1 - row)) * this.plan.sourceWidth + column;
      }

      for(int k = 1; k < this.plan.kernelSize; ++k) {
         columnWeights[k] = this.plan.weightTable[(int)(((double)k - fractionX) * (double)this.scale)];
         // a negative offset at column 0 is clamped to 0, so the left edge sample is reused
         // instead of reading the previous row.
         columnOffsets[k] = Math.min(Math.max(offsets[k], -column), this.plan.sourceWidth - 1 - column);
      }

      float weightedSum = 0.0F;
      float weightTotal = 0.0F;

      for(int j = 1; j < this.plan.kernelSize; ++j) {
         int rowIndex = rowIndices[j];
         float rowWeight = rowWeights[j];

         for(int k = 1; k < this.plan.kernelSize; ++k) {
            int value = this.source[rowIndex + columnOffsets[k]];
            float weight = columnWeights[k] * rowWeight;
            // each int is converted to float, so samples beyond 16,777,216 in magnitude are
            // rounded before weighting and clamping.
            weightedSum += (float)value * weight;
            // zero samples count as missing and carry no weight
            float mask = value != 0 ? 1.0F : 0.0F;
            weightTotal += weight * mask;
         }
      }

      // if only zero samples or zero weights are under the kernel, the output is 0.
      if (weightTotal == 0.0F) {
         return 0.0F;
      } else {
         float result = weightedSum / weightTotal;
         float highest = 0.0F;
         // lowest starts at plan.minValue, so the lower bound never exceeds it even when all four
         // neighbours are larger.
         float lowest = this.plan.minValue;

         // clamp to the range of the four nearest source samples
         for(int j = this.plan.kernelCenter; j <= this.plan.kernelCenter + 1; ++j) {
            int rowIndex = rowIndices[j];

            for(int k = this.plan.kernelCenter; k <= this.plan.kernelCenter + 1; ++k) {
               // taps kernelCenter and kernelCenter + 1 have offsets 0 and +1, so these reads
               // cover the floor cell and its right and lower neighbours, edge-clamped.
               float candidate = (float)this.source[rowIndex + columnOffsets[k]];
               if (candidate > highest) {
                  highest = candidate;
               }

               if (candidate < lowest) {
                  lowest = candidate;
               }
            }
         }

         if (result > highest) {
            return highest;
         } else if (result < lowest) {
            return lowest;
         } else {
            return result;
         }
      }
   }

   @Override
   public Object call() {
      // always returns null, from resample.
      return this.resample();
   }
}
