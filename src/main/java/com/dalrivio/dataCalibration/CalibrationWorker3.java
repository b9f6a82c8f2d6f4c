/*
 * Calibrates one horizontal strip of rows in a float pixel buffer by subtracting bias data and
 * dividing by flat data. Because each worker holds its own row range over one shared calibrator,
 * several workers can split a frame. run reads the band counts from the calibrator and picks one
 * of eight loops, one for each mix of one-band or three-band raw, bias and flat data. Each value
 * becomes (raw − bias) × bandScale ÷ flat + offset and passes through clampPixel. Results are
 * stored only when the calibrator's writeBack flag is set, but negative results inside the region
 * still raise the calibrator's shared negative counter under its lock. Every loop checks for
 * interruption after each row, so a cancelled worker stops on a row boundary.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Calibrate the specified rows in the bands that need it
 */
class CalibrationWorker3 implements Runnable
{
   private final int startRow;
   private final int endRow;
   /**
    * Pixel buffer stored row by row, width pixels per row. With three bands, a pixel's values sit
    * side by side at index*3, index*3+1 and index*3+2.
    */
   private final float[] data;
   private final float[] reference;
   private final float[] scale;
   /**
    * Shared by all workers. It supplies the dimensions, band counts, per-band scales, offset,
    * upper limit, region bounds, writeBack flag and the negative counter.
    */
   final BufferedImageCalibrator frame;

   /**
    * Construct the worker for the specified rows
    *
    * @param frame     The calibrator holding the frame settings
    * @param startRow  First row to calibrate
    * @param endRow    Row after the last row to calibrate
    * @param data      Pixel data to calibrate
    * @param reference Bias data
    * @param scale     Flat data
    */
   CalibrationWorker3(final BufferedImageCalibrator frame, final int startRow, final int endRow, final float[] data,
                      final float[] reference, final float[] scale)
   {
      this.frame = Objects.requireNonNull(frame);
      this.startRow = startRow;
      // Capping at frame.height lets a caller pass a rounded-up end for the last strip. For
      // example, with height 1000 an endRow of 1024 becomes 1000.
      this.endRow = Math.min(endRow, frame.height);
      this.data = data;
      this.reference = reference;
      this.scale = scale;
   }

   @Override
   public void run ()
   {
      // Frame settings are read once into locals before the loops, so the per-pixel work does not
      // reread them.
      final float maxValue = (float) frame.maxValue;
      final float[] floatBandScales = frame.floatBandScales;
      final float offset = (float) frame.offset;

      // If the band counts match none of the eight combinations, no branch runs and the data is
      // left untouched.
      if(frame.rawBands == 1 && frame.biasBands == 1 && frame.flatBands == 1)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            // The bounds are strict, so a row equal to regionMinY or regionMaxY counts as outside
            // the region.
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               // A zero flat value skips the pixel, avoiding a division by zero and leaving the
               // raw value in place. For example, raw 1200, bias 200, scale 0.5, flat 0.25 and
               // offset 10 give 1000 × 2 + 10 = 2010.
               if (scale[index] != 0.0f)
               {
                  final float value = clampPixel((data[index] - reference[index])
                       * (floatBandScales[0] / scale[index]) + offset, maxValue, col, inRegion);
                  // When writeBack is false the value is still computed, so negatives are counted
                  // while the data stays unchanged.
                  if(frame.writeBack ) data[index] = value;
               }
            }
            // Interruption is checked once per row, so rows already done stay calibrated and later
            // rows keep their raw values.
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 1 && frame.biasBands == 1 && frame.flatBands == 3)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               // With mono raw data, only the first band of the three-band flat is read as the
               // divisor.
               if (scale[index * 3] != 0)
               {
                  final float value = clampPixel((data[index] - reference[index])
                       * (floatBandScales[0] / scale[index * 3]) + offset, maxValue, col, inRegion);
                  if(frame.writeBack ) data[index] = value;
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 1 && frame.biasBands == 3 && frame.flatBands == 1)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               if (scale[index] != 0.0f)
               {
                  // With mono raw data, only the first band of the three-band bias is subtracted.
                  final float value = clampPixel((data[index] - reference[index*3])
                       * (floatBandScales[0] / scale[index]) + offset, maxValue, col, inRegion);
                  if(frame.writeBack ) data[index] = value;
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 1 && frame.biasBands == 3 && frame.flatBands == 3)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               if (scale[rgbIndex] != 0.0f)
               {
                  final float value = clampPixel((data[index] - reference[rgbIndex])
                       * (floatBandScales[0] / scale[rgbIndex]) + offset, maxValue, col, inRegion);
                  if(frame.writeBack ) data[index] = value;
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 3 && frame.biasBands == 1 && frame.flatBands == 1)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // One flat value and one bias value serve all three colours, and each colour uses
               // its own entry of floatBandScales. A raw colour value of exactly zero is skipped
               // and stays zero.
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float red = clampPixel((data[rgbIndex] - biasValue)
                          * (floatBandScales[0] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex] = red;
                  }
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float green = clampPixel((data[rgbIndex + 1] - biasValue)
                          * (floatBandScales[1] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 1] = green;
                  }
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float blue = clampPixel((data[rgbIndex + 2] - biasValue)
                          * (floatBandScales[2] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 2] = blue;
                  }
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 3 && frame.biasBands == 1 && frame.flatBands == 3)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // Each colour tests its own flat band for zero, so one colour can be calibrated
               // while another is skipped.
               if (scale[rgbIndex] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float red = clampPixel((data[rgbIndex] - biasValue)
                          * (floatBandScales[0] / scale[rgbIndex]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex] = red;
                  }
               }
               if (scale[rgbIndex + 1] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float green = clampPixel((data[rgbIndex + 1] - biasValue)
                          * (floatBandScales[1] / scale[rgbIndex + 1]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 1] = green;
                  }
               }
               if (scale[rgbIndex + 2] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float blue = clampPixel((data[rgbIndex + 2] - biasValue)
                          * (floatBandScales[2] / scale[rgbIndex + 2]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 2] = blue;
                  }
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 3 && frame.biasBands == 3 && frame.flatBands == 1)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // The single flat value is shared by all colours, while the bias is taken per
               // colour from the three-band reference.
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[rgbIndex];
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float red = clampPixel((data[rgbIndex] - biasValue)
                          * (floatBandScales[0] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex] = red;
                  }
               }
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[rgbIndex + 1];
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float green = clampPixel((data[rgbIndex + 1] - biasValue)
                          * (floatBandScales[1] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 1] = green;
                  }
               }
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[rgbIndex + 2];
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float blue = clampPixel((data[rgbIndex + 2] - biasValue)
                          * (floatBandScales[2] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[rgbIndex + 2] = blue;
                  }
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 3 && frame.biasBands == 3 && frame.flatBands == 3)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            final boolean inRegion = (row > frame.regionMinY && row < frame.regionMaxY);
            for(int col = 0; col < frame.width; col++)
            {
               // Here index is already multiplied by three and points at the red value of the
               // pixel.
               final int index = (rowOffset + col) * 3;
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[index] != 0.0f)
                  {
                     final float red = clampPixel((data[index] - biasValue)
                          * (floatBandScales[0] / scale[index]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[index] = red;
                  }
               }
               if (scale[index + 1] != 0.0f)
               {
                  final float biasValue = reference[index + 1];
                  if (data[index + 1] != 0.0f)
                  {
                     final float green = clampPixel((data[index + 1] - biasValue)
                          * (floatBandScales[1] / scale[index + 1]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[index + 1] = green;
                  }
               }
               if (scale[index + 2] != 0.0f)
               {
                  final float biasValue = reference[index + 2];
                  if (data[index + 2] != 0.0f)
                  {
                     final float blue = clampPixel((data[index + 2] - biasValue)
                          * (floatBandScales[2] / scale[index + 2]) + offset, maxValue, col, inRegion);
                     if(frame.writeBack ) data[index + 2] = blue;
                  }
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
   }

   /**
    * Clamp a calibrated value to [0, max]; negative values strictly inside
    * the frame's region are counted.
    */
   private float clampPixel(final float value, final float max, final int col, final boolean inRegion)
   {
      // Negative results become 0 and are counted only when the pixel lies strictly inside the
      // region on both axes. For example, value −5 at col == regionMinX returns 0 but is not
      // counted.
      if (value < 0)
      {
         if ((inRegion) && (col > frame.regionMinX) && (col < frame.regionMaxX))
         {
            // Workers on other threads increment the same counter, so the lock on the calibrator
            // keeps increments from being lost.
            synchronized (frame)
            {
               frame.negativeCount++;
            }
         }
         return 0;
      }
      // Results above the calibrator's maxValue are capped to it; NaN passes through unchanged
      // because both comparisons are false.
      if (value > max)
         return max;
      return value;
   }
}
