/*
 * Corrects, in place, a horizontal strip of an image whose samples are unsigned 16-bit values held
 * in short arrays. For each sample it subtracts the dark level, multiplies by a band scale divided
 * by the gain, adds the offset and clamps the result to [0, maxValue]. The strip runs from
 * startRow up to endRow, with endRow clipped to the image height. run picks one of eight loops
 * according to whether each of the raw, bias and flat data has one or three interleaved bands per
 * pixel. Geometry, band counts, scales, offset and maxValue are read from the
 * BufferedImageCalibrator, and only the pixels array is written.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Writes only to indices of rows inside its own range, so tasks given non-overlapping row ranges
 * over the same arrays never write the same element.
 */
class RowClampTask implements Runnable {

  /**
   * Raw samples, read and then overwritten with the corrected value: one sample per pixel when
   * rawBands is 1, three interleaved samples per pixel when it is 3.
   */
  private final short[] pixels;
  private final short[] darkLevels;
  /**
   * Divisors of the band scale, laid out with flatBands samples per pixel; a zero entry makes run
   * leave the matching raw sample or samples unchanged.
   */
  private final short[] gains;
  /**
   * Supplies width, height, band counts, per-band scales, offset and maxValue, which are read at
   * the start of run and inside every loop.
   */
  final BufferedImageCalibrator calibration;
  /**
   * First row processed, inclusive; it must not be negative, because it goes straight into array
   * indices.
   */
  private final int startRow;
  private final int endRow;
  /**
   * Widening a short to int and masking it with this value reads it as 0..65535 instead of a
   * signed number; for example, (short)-1 & SHORT_MASK gives 65535.
   */
  private static final int SHORT_MASK = 0xFFFF;

  /**
   * A null calibrator is rejected at once; the arrays are stored without checks, so a size
   * mismatch only surfaces later as an index exception in run.
   */
  RowClampTask(BufferedImageCalibrator calibration, int startRow, int endRow, short[] pixels, short[] darkLevels, short[] gains) {
    this.calibration = Objects.requireNonNull(calibration);
    this.startRow   = startRow;
    // Clipping lets a caller pass a rough end, such as startRow plus a fixed strip height. If
    // startRow is at or past the clipped end, run processes nothing.
    this.endRow = Math.min(endRow, calibration.height);
    this.pixels  = pixels;
    this.darkLevels = darkLevels;
    this.gains = gains;
  }

  /**
   * Converts maxValue and offset to float once, then branches on the three band counts. Any
   * combination other than the eight handled (each count 1 or 3) leaves the pixels untouched.
   */
  @Override
  public void run() {
    float maxValue = (float)calibration.maxValue;
    float[] floatBandScales = calibration.floatBandScales;
    float dstOffset = (float)calibration.offset;

    // 1. All single-band
    if (calibration.rawBands == 1 && calibration.biasBands == 1 && calibration.flatBands == 1) {
      // The interruption check comes after each full row, so a stop takes effect only between
      // rows: finished rows stay corrected and later rows keep their raw values.
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          // Zero-gain pixels are skipped, which avoids dividing by zero and leaves the raw sample
          // as it was.
          float gainVal = gains[idx] & SHORT_MASK;
          if (gainVal != 0) {
            // The subtraction is done in float on unsigned values, so a dark level above the raw
            // sample gives a negative difference instead of wrapping.
            float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx] & SHORT_MASK);
            // Example: raw 1200, dark 200, scale 1000, gain 2000 and offset 100 give 1000 * 0.5 +
            // 100 = 600. With raw 100 and offset 0 the result is -50, which the clamp turns into
            // 0.
            float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
            // Clamp to [0, maxValue] (inlined)
            if (newPixVal < 0) newPixVal = 0;
            else if (newPixVal > maxValue) newPixVal = maxValue;
            // The cast truncates the fraction and keeps the low 16 bits. For example, 40000 is
            // stored as a negative short but reads back as 40000 through SHORT_MASK. The clamp
            // prevents wrapping as long as maxValue is at most 65535.
            pixels[idx] = (short)newPixVal;
          }
        }
        // Check for interruption once per row
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 2. Single-band Raw/Bias, 3-band Flat
    else if (calibration.rawBands == 1 && calibration.biasBands == 1 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          // With a single-band raw and a three-band flat, only the first flat band of each pixel
          // (index idx*3) is used, paired with floatBandScales[0].
          float gainVal = gains[idx*3] & SHORT_MASK;
          if (gainVal != 0) {
            float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx] & SHORT_MASK);
            float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
            if (newPixVal < 0) newPixVal = 0;
            else if (newPixVal > maxValue) newPixVal = maxValue;
            pixels[idx] = (short)newPixVal;
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 3. Single-band Raw/Flat, 3-band Bias
    else if (calibration.rawBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 1) {
        for (int y = startRow; y < endRow; y++) {
            int rowIndex = y * calibration.width;
            for (int x = 0; x < calibration.width; x++) {
                int idx = rowIndex + x;
                float gainVal = gains[idx] & SHORT_MASK;
                if (gainVal != 0) {
                    float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx*3] & SHORT_MASK);
                    float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                    if (newPixVal < 0) newPixVal = 0;
                    else if (newPixVal > maxValue) newPixVal = maxValue;
                    pixels[idx] = (short)newPixVal;
                }
            }
            if (Thread.currentThread().isInterrupted()) break;
        }
    }
    // 4. Single-band Raw, 3-band Bias/Flat
    else if (calibration.rawBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          // idx3 addresses the first of the pixel's three interleaved samples in both bias and
          // flat; their second and third bands are never read here.
          int idx3 = idx*3;
          float gainVal = gains[idx3] & SHORT_MASK;
          if (gainVal != 0) {
              float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx3] & SHORT_MASK);
              float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
              if (newPixVal < 0) newPixVal = 0;
              else if (newPixVal > maxValue) newPixVal = maxValue;
              pixels[idx] = (short)newPixVal;
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 5. Three-band Raw, Single-band Bias/Flat
    else if (calibration.rawBands == 3 && calibration.biasBands == 1 && calibration.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          // One gain and one dark level serve all three raw bands of the pixel; only the scale
          // differs per band.
          float gainVal = gains[idx] & SHORT_MASK;
          if (gainVal != 0) {
              float darkVal = darkLevels[idx] & SHORT_MASK;
              // In every three-band raw case a raw sample of zero stays zero, so it never receives
              // the offset; the single-band raw cases have no such test.
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                  // Each band divides its own scale by the shared gain. For example, scales 1000,
                  // 800 and 1200 with gain 2000 give factors 0.5, 0.4 and 0.6.
                  float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                  if (newPixVal < 0) newPixVal = 0;
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  pixels[idx3] = (short)newPixVal;
              }
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                  if (newPixVal < 0) newPixVal = 0;
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  pixels[idx3+1] = (short)newPixVal;
              }
              if ((pixels[idx3+2] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3+2] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                  if (newPixVal < 0) newPixVal = 0;
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  pixels[idx3+2] = (short)newPixVal;
              }
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 6. Three-band Raw/Flat, Single-band Bias
    else if (calibration.rawBands == 3 && calibration.biasBands == 1 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          {
            // Each raw band is paired with the flat band at the same interleaved position, and a
            // zero gain skips only that band.
            float gainVal = gains[idx3] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3] = (short)newPixVal;
              }
            }
          }
          {
            float gainVal = gains[idx3+1] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx] & SHORT_MASK;
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3+1] = (short)newPixVal;
              }
            }
          }
          {
            float gainVal = gains[idx3+2] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx] & SHORT_MASK;
              if ((pixels[idx3+2] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3+2] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3+2] = (short)newPixVal;
              }
            }
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 7. Three-band Raw/Bias, Single-band Flat
    else if (calibration.rawBands == 3 && calibration.biasBands == 3 && calibration.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          // A zero in the single flat sample skips all three bands of the pixel.
          float gainVal = gains[idx] & SHORT_MASK;
          if (gainVal != 0) {
            {
              // Dark levels are taken band by band from the three-band bias, at the same positions
              // idx3, idx3+1 and idx3+2 as the raw samples.
              float darkVal = darkLevels[idx3] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3] = (short)newPixVal;
              }
            }
            {
              float darkVal = darkLevels[idx3 + 1] & SHORT_MASK;
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3+1] = (short)newPixVal;
              }
            }
            {
              float darkVal = darkLevels[idx3 + 2] & SHORT_MASK;
              if ((pixels[idx3 + 2] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3 + 2] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3+2] = (short)newPixVal;
              }
            }
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 8. All Three-band
    else if (calibration.rawBands == 3 && calibration.biasBands == 3 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          {
            // Raw, bias and flat share one interleaved layout, so band b of a pixel uses entry
            // idx3+b from all three arrays together with floatBandScales[b].
            float gainVal = gains[idx3] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx3] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                  if (newPixVal < 0) newPixVal = 0;
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  pixels[idx3] = (short)newPixVal;
              }
            }
          }
          {
            float gainVal = gains[idx3+1] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx3 + 1] & SHORT_MASK;
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                if (newPixVal < 0) newPixVal = 0;
                else if (newPixVal > maxValue) newPixVal = maxValue;
                pixels[idx3+1] = (short)newPixVal;
              }
            }
          }
          {
            float gainVal = gains[idx3+2] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx3 + 2] & SHORT_MASK;
              if ((pixels[idx3 + 2] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3 + 2] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                  if (newPixVal < 0) newPixVal = 0;
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  pixels[idx3+2] = (short)newPixVal;
              }
            }
          }
        }
        // The interrupted flag is only read, not cleared, so the thread that ran this task still
        // sees it after run returns.
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
  }
}
