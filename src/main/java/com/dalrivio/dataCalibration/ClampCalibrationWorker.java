/*
 * Calibrates one horizontal strip of rows in a float pixel buffer by subtracting bias data,
 * dividing by flat data, adding the calibrator's offset and clamping into [0, maxValue]. Unlike
 * the writeBack-controlled worker, it always writes each result back into data and keeps no count
 * of negative values. run picks one of eight loops from the raw, bias and flat band counts, each
 * either one or three. A pixel whose flat value is zero, or a colour value that is already zero,
 * is left as it is. Interruption is checked after each row, so a cancelled worker stops on a row
 * boundary.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Calibrate the specified rows in the bands that need it,
 * clamping every calibrated value to the range [0, max].
 */
class ClampCalibrationWorker implements Runnable
{
   private final int startRow;
   private final int endRow;
   private final float[] data;
   private final float[] reference;
   private final float[] scale;
   /**
    * Supplies the width, height, band counts, per-band scales, offset and maxValue. Its fields are
    * only read here.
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
   ClampCalibrationWorker(final BufferedImageCalibrator frame, final int startRow, final int endRow,
         final float[] data, final float[] reference, final float[] scale)
   {
      this.frame = Objects.requireNonNull(frame);
      this.startRow = startRow;
      // The end row is capped at the frame height, so a rounded-up end for the last strip cannot
      // run past the image.
      this.endRow = Math.min(endRow, frame.height);
      this.data = data;
      this.reference = reference;
      this.scale = scale;
   }

   @Override
   public void run ()
   {
      // The settings are copied to locals once, so each pixel reads them without going back to the
      // calibrator.
      final float maxValue = (float) frame.maxValue;
      final float[] floatBandScales = frame.floatBandScales;
      final float offset = (float) frame.offset;

      // If the band counts match none of the eight combinations, run returns without changing any
      // data.
      if(frame.rawBands == 1 && frame.biasBands == 1 && frame.flatBands == 1)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               // A zero flat value skips the pixel and keeps the raw value. For example, raw 500,
               // bias 100, scale 1, flat 2 and offset 0 give 400 ÷ 2 = 200, which is stored if it
               // does not exceed maxValue.
               if (scale[index] != 0.0f)
               {
                  final float calibrated = (data[index] - reference[index])
                        * (floatBandScales[0] / scale[index]);
                  // The offset is added before clamping, so a negative calibrated value can be
                  // lifted back into range by a positive offset.
                  data[index] = clamp(calibrated + offset, maxValue);
               }
            }
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
      else if(frame.rawBands == 1 && frame.biasBands == 1 && frame.flatBands == 3)
      {
         for(int row = startRow; row < endRow; row++)
         {
            final int rowOffset = row * frame.width;
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               // Mono raw data divides only by the first band of the interleaved three-band flat.
               if (scale[index * 3] != 0)
               {
                  final float calibrated = (data[index] - reference[index])
                        * (floatBandScales[0] / scale[index * 3]);
                  data[index] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               if (scale[index] != 0.0f)
               {
                  // Mono raw data subtracts only the first band of the interleaved three-band
                  // bias.
                  final float calibrated = (data[index] - reference[index*3])
                        * (floatBandScales[0] / scale[index]);
                  data[index] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // Both the flat and the bias are read from their first band, at three times the
               // mono index.
               if (scale[rgbIndex] != 0.0f)
               {
                  final float calibrated = (data[index] - reference[rgbIndex])
                        * (floatBandScales[0] / scale[rgbIndex]);
                  data[index] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // One flat value serves all three colours, so a zero flat skips the whole pixel.
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[index];
                  // A raw colour value of zero is skipped and stays zero instead of becoming
                  // clamp(offset − bias…).
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex] - biasValue)
                           * (floatBandScales[0] / scale[index]);
                     data[rgbIndex] = clamp(calibrated + offset, maxValue);
                  }
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 1] - biasValue)
                           * (floatBandScales[1] / scale[index]);
                     data[rgbIndex + 1] = clamp(calibrated + offset, maxValue);
                  }
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 2] - biasValue)
                           * (floatBandScales[2] / scale[index]);
                     data[rgbIndex + 2] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               // The single-band bias is read once per pixel and shared by all three colours,
               // whatever their flat values.
               final float biasValue = reference[index];
               // Each colour tests its own flat band, so a zero in one band skips only that
               // colour.
               if (scale[rgbIndex] != 0.0f)
               {
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex] - biasValue)
                           * (floatBandScales[0] / scale[rgbIndex]);
                     data[rgbIndex] = clamp(calibrated + offset, maxValue);
                  }
               }
               if (scale[rgbIndex + 1] != 0.0f)
               {
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 1] - biasValue)
                           * (floatBandScales[1] / scale[rgbIndex + 1]);
                     data[rgbIndex + 1] = clamp(calibrated + offset, maxValue);
                  }
               }
               if (scale[rgbIndex + 2] != 0.0f)
               {
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 2] - biasValue)
                           * (floatBandScales[2] / scale[rgbIndex + 2]);
                     data[rgbIndex + 2] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               final int index = rowOffset + col;
               final int rgbIndex = index * 3;
               if (scale[index] != 0.0f)
               {
                  // The flat is shared, but each colour subtracts its own bias band from the
                  // three-band reference.
                  final float biasValue = reference[rgbIndex];
                  if (data[rgbIndex] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex] - biasValue)
                           * (floatBandScales[0] / scale[index]);
                     data[rgbIndex] = clamp(calibrated + offset, maxValue);
                  }
                  // The green bias is read even when the green raw value is zero; only the
                  // calculation is skipped.
                  final float editor_bias1 = reference[rgbIndex + 1];
                  if (data[rgbIndex + 1] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 1] - editor_bias1)
                           * (floatBandScales[1] / scale[index]);
                     data[rgbIndex + 1] = clamp(calibrated + offset, maxValue);
                  }
                  final float editor_bias2 = reference[rgbIndex + 2];
                  if (data[rgbIndex + 2] != 0.0f)
                  {
                     final float calibrated = (data[rgbIndex + 2] - editor_bias2)
                           * (floatBandScales[2] / scale[index]);
                     data[rgbIndex + 2] = clamp(calibrated + offset, maxValue);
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
            for(int col = 0; col < frame.width; col++)
            {
               // The index already points at the red value, three floats per pixel, so +1 and +2
               // reach green and blue in all three buffers.
               final int index = (rowOffset + col) * 3;
               if (scale[index] != 0.0f)
               {
                  final float biasValue = reference[index];
                  if (data[index] != 0.0f)
                  {
                     final float calibrated = (data[index] - biasValue)
                           * (floatBandScales[0] / scale[index]);
                     data[index] = clamp(calibrated + offset, maxValue);
                  }
               }
               // Green and blue are each guarded by their own flat value, independent of the red
               // test above.
               if (scale[index + 1] != 0.0f)
               {
                  final float editor_bias1 = reference[index + 1];
                  if (data[index + 1] != 0.0f)
                  {
                     final float calibrated = (data[index + 1] - editor_bias1)
                           * (floatBandScales[1] / scale[index + 1]);
                     data[index + 1] = clamp(calibrated + offset, maxValue);
                  }
               }
               if (scale[index + 2] != 0.0f)
               {
                  final float editor_bias2 = reference[index + 2];
                  if (data[index + 2] != 0.0f)
                  {
                     final float calibrated = (data[index + 2] - editor_bias2)
                           * (floatBandScales[2] / scale[index + 2]);
                     data[index + 2] = clamp(calibrated + offset, maxValue);
                  }
               }
            }
            // Checking after each row leaves every finished row fully calibrated when the thread
            // is interrupted.
            if (Thread.currentThread().isInterrupted()) return;
         }
      }
   }

   /**
    * Because both tests fail for NaN, a NaN value is returned unchanged.
    */
   private static float clamp(final float value, final float max)
   {
      if(value < 0.0f)
         return 0.0f; // Policy is to set calibrated values that are negative to zero
      else if(value > max)
         return max; // Values above max are set to max
      else
         return value;
   }
}
