/*
 * Performs the same per-sample correction, clamp and band-count dispatch as RowClampTask over rows
 * startRow to endRow. Any result below zero is counted in calibration.negativeCount when the
 * sample lies strictly inside the rectangle bounded by regionMinX, regionMaxX, regionMinY and
 * regionMaxY. Each increment is done while holding the calibrator's monitor. Corrected values go
 * back into pixels only when calibration.writeBack is true; otherwise the task just counts. The
 * region bounds, the writeBack flag and the counter are all read from the calibrator on every
 * sample that needs them.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Every task that shares one calibrator adds to its negativeCount, so the count sums over all the
 * row ranges processed. This class increments the count but never resets it.
 */
class RowCorrectionTask2 implements Runnable {

  /**
   * Corrected in place only when writeBack is true; when it is false the array is only read.
   */
  private final short[] pixels;
  private final short[] darkLevels;
  /**
   * A zero entry skips the matching samples entirely, so they are neither written nor counted.
   */
  private final short[] gains;
  /**
   * Besides geometry, band counts, scales, offset and maxValue, this supplies the region bounds,
   * the writeBack flag and the negativeCount that run updates under this object's monitor.
   */
  final BufferedImageCalibrator calibration;
  private final int startRow;
  private final int endRow;
  /**
   * Makes a widened short read as 0..65535 instead of a signed value.
   */
  private static final int SHORT_MASK = 0xFFFF;

  /**
   * A null calibrator fails here; the arrays are not checked, and startRow must not be negative
   * because it goes straight into indices.
   */
  RowCorrectionTask2(BufferedImageCalibrator calibration, int startRow, int endRow, short[] pixels, short[] darkLevels, short[] gains) {
    this.calibration = Objects.requireNonNull(calibration);
    this.startRow   = startRow;
    // Clipping to the image height means a startRow at or past the clipped end yields no work and
    // no counting.
    this.endRow = Math.min(endRow, calibration.height);
    this.pixels  = pixels;
    this.darkLevels = darkLevels;
    this.gains = gains;
  }

  /**
   * Band counts outside the eight handled combinations (each 1 or 3) lead to neither writes nor
   * counting.
   */
  @Override
  public void run() {
    float maxValue = (float)calibration.maxValue;
    float[] floatBandScales = calibration.floatBandScales;
    float dstOffset = (float)calibration.offset;

    // 1. All single-band
    if (calibration.rawBands == 1 && calibration.biasBands == 1 && calibration.flatBands == 1) {
      // Interruption is checked after each full row, so a stop leaves negativeCount covering only
      // the rows already finished.
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        // Computed once per row. The bounds are exclusive on both sides: regionMinY 10 and
        // regionMaxY 20 admit rows 11 to 19, and the x test that follows works the same way.
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          float gainVal = gains[idx] & SHORT_MASK;
          // Zero-gain pixels are neither corrected nor counted, even inside the region.
          if (gainVal != 0) {
            float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx] & SHORT_MASK);
            // Example: raw 100, dark 300, scale 1000, gain 2000 and offset 50 give -200 * 0.5 + 50
            // = -50. That result is counted if the pixel is inside the region and becomes 0.
            float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
            
            // Clamping inlined; negative results inside the region are counted
            if (newPixVal < 0) {
                if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) {
                    // Holding the calibrator's monitor keeps increments from tasks on different
                    // threads from overwriting each other. The lock is taken once per negative
                    // sample in the region, not once per row.
                    synchronized (calibration) { calibration.negativeCount++; }
                }
                newPixVal = 0;
            } else if (newPixVal > maxValue) {
                newPixVal = maxValue;
            }
            
            // The value is computed and counted whatever writeBack says; the flag only decides
            // whether pixels changes.
            if (calibration.writeBack) pixels[idx] = (short)newPixVal;
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 2. Single-band Raw/Bias, 3-band Flat
    else if (calibration.rawBands == 1 && calibration.biasBands == 1 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          // With a three-band flat and a single-band raw, only the first flat band (idx*3) is
          // used, together with floatBandScales[0].
          float gainVal = gains[idx*3] & SHORT_MASK;
          if (gainVal != 0) {
            float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx] & SHORT_MASK);
            float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
            if (newPixVal < 0) {
                if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                newPixVal = 0;
            } else if (newPixVal > maxValue) {
                newPixVal = maxValue;
            }
            if (calibration.writeBack) pixels[idx] = (short)newPixVal;
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 3. Single-band Raw/Flat, 3-band Bias
    else if (calibration.rawBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 1) {
        for (int y = startRow; y < endRow; y++) {
            int rowIndex = y * calibration.width;
            boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
            for (int x = 0; x < calibration.width; x++) {
                int idx = rowIndex + x;
                float gainVal = gains[idx] & SHORT_MASK;
                if (gainVal != 0) {
                    // Only the first band of the three-band bias is read.
                    float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx*3] & SHORT_MASK);
                    float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                    if (newPixVal < 0) {
                        if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                        newPixVal = 0;
                    } else if (newPixVal > maxValue) {
                        newPixVal = maxValue;
                    }
                    if (calibration.writeBack) pixels[idx] = (short)newPixVal;
                }
            }
            if (Thread.currentThread().isInterrupted()) break;
        }
    }
    // 4. Single-band Raw, 3-band Bias/Flat
    else if (calibration.rawBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          // idx3 selects the first interleaved band in both the flat and the bias arrays.
          float gainVal = gains[idx3] & SHORT_MASK;
          if (gainVal != 0) {
              float pixelVal = (pixels[idx] & SHORT_MASK) - (darkLevels[idx3] & SHORT_MASK);
              float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
              if (newPixVal < 0) {
                  if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                  newPixVal = 0;
              } else if (newPixVal > maxValue) {
                  newPixVal = maxValue;
              }
              if (calibration.writeBack) pixels[idx] = (short)newPixVal;
          }
        }
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
    // 5. Three-band Raw, Single-band Bias/Flat
    else if (calibration.rawBands == 3 && calibration.biasBands == 1 && calibration.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        int rowIndex = y * calibration.width;
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          // One gain and one dark level are shared by all three raw bands of the pixel.
          float gainVal = gains[idx] & SHORT_MASK;
          if (gainVal != 0) {
              float darkVal = darkLevels[idx] & SHORT_MASK;
              // A raw sample of zero is neither corrected nor counted; this test exists only in
              // the three-band raw cases.
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                  // Counting happens per band, so one pixel can add up to three to negativeCount.
                  if (newPixVal < 0) { if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; } newPixVal = 0; }
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  // Each band is a separate array element, so writing this band back cannot change
                  // the zero tests for the other bands.
                  if (calibration.writeBack) pixels[idx3] = (short)newPixVal;
              }
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                  if (newPixVal < 0) { if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; } newPixVal = 0; }
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  if (calibration.writeBack) pixels[idx3+1] = (short)newPixVal;
              }
              if ((pixels[idx3+2] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3+2] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                  if (newPixVal < 0) { if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; } newPixVal = 0; }
                  else if (newPixVal > maxValue) newPixVal = maxValue;
                  if (calibration.writeBack) pixels[idx3+2] = (short)newPixVal;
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
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          {
            // Each band has its own gain, so a zero flat value skips only that band.
            float gainVal = gains[idx3] & SHORT_MASK;
            if (gainVal != 0) {
              // The single bias sample at the pixel index is shared by all three bands.
              float darkVal = darkLevels[idx] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3] = (short)newPixVal;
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
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3+1] = (short)newPixVal;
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
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3+2] = (short)newPixVal;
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
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          // A zero in the single flat sample skips all three bands, and none of them is counted.
          float gainVal = gains[idx] & SHORT_MASK;
          if (gainVal != 0) {
            {
              // The dark level comes from the bias band at the same interleaved position as the
              // raw band.
              float darkVal = darkLevels[idx3] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3] = (short)newPixVal;
              }
            }
            {
              float darkVal = darkLevels[idx3 + 1] & SHORT_MASK;
              if ((pixels[idx3+1] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3+1] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[1] / gainVal) + dstOffset;
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3+1] = (short)newPixVal;
              }
            }
            {
              float darkVal = darkLevels[idx3 + 2] & SHORT_MASK;
              if ((pixels[idx3 + 2] & SHORT_MASK) != 0) {
                float pixelVal = (pixels[idx3 + 2] & SHORT_MASK) - darkVal;
                float newPixVal = pixelVal * (floatBandScales[2] / gainVal) + dstOffset;
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3+2] = (short)newPixVal;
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
        boolean rowInRegion = y > calibration.regionMinY && y < calibration.regionMaxY;
        for (int x = 0; x < calibration.width; x++) {
          int idx = rowIndex + x;
          int idx3 = idx*3;
          {
            // Raw, bias and flat share the interleaved index, so band b uses entry idx3+b from
            // every array and floatBandScales[b].
            float gainVal = gains[idx3] & SHORT_MASK;
            if (gainVal != 0) {
              float darkVal = darkLevels[idx3] & SHORT_MASK;
              if ((pixels[idx3] & SHORT_MASK) != 0) {
                  float pixelVal = (pixels[idx3] & SHORT_MASK) - darkVal;
                  float newPixVal = pixelVal * (floatBandScales[0] / gainVal) + dstOffset;
                  if (newPixVal < 0) {
                      if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                      newPixVal = 0;
                  } else if (newPixVal > maxValue) {
                      newPixVal = maxValue;
                  }
                  if (calibration.writeBack) pixels[idx3] = (short)newPixVal;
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
                if (newPixVal < 0) {
                    if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                    newPixVal = 0;
                } else if (newPixVal > maxValue) {
                    newPixVal = maxValue;
                }
                if (calibration.writeBack) pixels[idx3+1] = (short)newPixVal;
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
                  if (newPixVal < 0) {
                      if (rowInRegion && x > calibration.regionMinX && x < calibration.regionMaxX) synchronized (calibration) { calibration.negativeCount++; }
                      newPixVal = 0;
                  } else if (newPixVal > maxValue) {
                      newPixVal = maxValue;
                  }
                  if (calibration.writeBack) pixels[idx3+2] = (short)newPixVal;
              }
            }
          }
        }
        // The interrupted flag is only read, not cleared, so the thread that ran this task still
        // sees it afterwards.
        if (Thread.currentThread().isInterrupted()) break;
      }
    }
  }
}
