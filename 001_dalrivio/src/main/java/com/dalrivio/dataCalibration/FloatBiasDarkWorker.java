package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Float-array counterpart of BufferedImageBiasDarkWorker, with all pixel arithmetic in float.
 * Arrays are row-major: a mono sample is at y * width + x, and RGB is interleaved at (y * width +
 * x) * 3 + band. Example: width 100, x 5, y 2 gives mono index 205 and RGB indices 615, 616, 617.
 */
class FloatBiasDarkWorker extends SwingWorker<Void, Void>
{
  private int startRow;
  private int endRow;
  @SuppressWarnings("javadoc")
  final BiasDarkCalibrator calibrator;

  /**
   * Constructor for FloatBiasDarkWorker.
   * @param bdc BiasDarkCalibrator our outer class; used to access object properties
   * @param startRow int starting row to apply for this thread
   * @param endRow int ending row to apply for this calibration thread
   */
  FloatBiasDarkWorker(final BiasDarkCalibrator bdc, final int startRow, final int endRow)
  {
    super();
    this.calibrator = Objects.requireNonNull(bdc);
    this.startRow = startRow;
    this.endRow = endRow;
    // A range running past the image is cut to the height. A start at or beyond it processes
    // nothing and reports 100.
    if (this.endRow > bdc.height) {
      this.endRow = bdc.height;
    }
  }

  /**
   * calibrate() implements the light frame calibration; subtracts bias and
   * the linearized dark, then adds the offset
   *
   * @return always null
   */
  protected Void calibrate()
  {

    int y; // row
    int x; // column
    int lightRowYLoc;
    float Result;
    float bias;
    float linearize = 0.0F;
    // Narrowed to float once so the inner loops add a float.
    float dOffset = (float) calibrator.offset;

    if (this.isCancelled()) {
      return null;
    }

    // Progress runs 1 while starting, up to 98 per row, then 100. Only a worker that finishes
    // uncancelled reaches 100.
    this.setProgress(1);                          // resets the progress bar
    // levels: mono, mono bias and dark
    if (calibrator.targetBands == 1 && calibrator.biasBands == 1 && calibrator.darkBands == 1) {
      // Mono targets never skip zero samples, so every pixel, including zeros, gets the offset.
      for (y = startRow; y < endRow; y++) {
        // int arithmetic, so width * height, and three times that for RGB data, must stay below
        // Integer.MAX_VALUE or the index wraps negative.
        lightRowYLoc = y * calibrator.width;
        for (x = 0; x < calibrator.width; x++) {
          float lightVal = calibrator.targetFloats[lightRowYLoc + x];
          bias = calibrator.biasFloats[lightRowYLoc + x];
          linearize = linearize(calibrator.darkFloats[lightRowYLoc + x] - bias, linearize);
          Result = lightVal - bias - linearize + dOffset;
          Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
          // With applyResult false the pass computes and counts clamps but leaves targetFloats
          // unchanged.
          if (calibrator.applyResult) {
            calibrator.targetFloats[lightRowYLoc + x] = Result;
          }
        }
        // Cancellation is polled once per row. Rows finished before the cancel keep their new
        // values.
        if (this.isCancelled()) {
          return null;
        }
        // Calculates the percentage of the range (98%). Adds 1 so the progress
        // bar doesn't seem idle.
        this.setProgress((int)
                (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
      }                 // end for consuming rows in this thread's range
    }   // end of mono master, mono bias, mono dark
    else {                                      // bias mono, dark RGB
      if (calibrator.targetBands == 1 && calibrator.biasBands == 1 && calibrator.darkBands == 3) {
        // Mono master, dark RGB, bias Mono
        for (y = startRow; y < endRow; y++) {
          lightRowYLoc = y * calibrator.width;
          for (x = 0; x < calibrator.width; x++) {
            float lightVal = calibrator.targetFloats[lightRowYLoc + x];
            bias = calibrator.biasFloats[lightRowYLoc + x];
            // Index * 3 selects only the first band of the RGB dark for this mono target.
            linearize = linearize(calibrator.darkFloats[(lightRowYLoc + x) * 3] - bias, linearize);
            Result = lightVal - bias - linearize + dOffset;
            Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
            if (calibrator.applyResult) {
              calibrator.targetFloats[lightRowYLoc + x] = Result;
            }
          }
          if (this.isCancelled()) {
            return null;
          }
          // Calculates the percentage of the range (98%). Adds 1 so the
          // progress bar doesn't seem idle.
          this.setProgress((int)
                  (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
        }
        // end for consuming rows in this thread's range
      }   // end of Mono master, dark RGB, bias Mono
      else {
        if (calibrator.targetBands == 1 && calibrator.biasBands == 3 && calibrator.darkBands == 1) { // Mono master, dark mono, bias RGB
          for (y = startRow; y < endRow; y++) {
            lightRowYLoc = y * calibrator.width;
            for (x = 0; x < calibrator.width; x++) {
              float lightVal = calibrator.targetFloats[lightRowYLoc + x];
              // Only the first band of the RGB bias is used.
              bias = calibrator.biasFloats[(lightRowYLoc + x) * 3];
              linearize = linearize(calibrator.darkFloats[lightRowYLoc + x] - bias, linearize);
              Result = lightVal - bias - linearize + dOffset;
              Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
              if (calibrator.applyResult) {
                calibrator.targetFloats[lightRowYLoc + x] = Result;
              }
            }
            if (this.isCancelled()) {
              return null;
            }
            // Calculates the percentage of the range (98%). Adds 1 so the
            // progress bar doesn't seem idle.
            this.setProgress((int)
                    (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
          }
          // consuming rows in this thread's range
        }   // end of Mono master, dark mono, bias RGB
        else {
          if (calibrator.targetBands == 1 && calibrator.biasBands == 3 && calibrator.darkBands == 3) {  // Mono master, dark RGB, bias RGB
            for (y = startRow; y < endRow; y++) {
              lightRowYLoc = y * calibrator.width;
              for (x = 0; x < calibrator.width; x++) {
                float lightVal = calibrator.targetFloats[lightRowYLoc + x];
                bias = calibrator.biasFloats[(lightRowYLoc + x) * 3];
                linearize = linearize(calibrator.darkFloats[(lightRowYLoc + x) * 3] - bias, linearize);
                Result = lightVal - bias - linearize + dOffset;
                Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
                if (calibrator.applyResult) {
                  calibrator.targetFloats[lightRowYLoc + x] = Result;
                }
              }
              if (this.isCancelled()) {
                return null;
              }
              // Calculates the percentage of the range (98%). Adds 1 so the
              // progress bar doesn't seem idle.
              this.setProgress((int)
                      (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
            }
            // end for consuming rows in this thread's range
          }   // end of Mono master, dark RGB, bias RGB
          else {
            if (calibrator.targetBands == 3 && calibrator.biasBands == 1 && calibrator.darkBands == 1) { // RGB master, dark mono, bias mono
              for (y = startRow; y < endRow; y++) {
                lightRowYLoc = y * calibrator.width;
                for (x = 0; x < calibrator.width; x++) {
                  bias = calibrator.biasFloats[lightRowYLoc + x];
                  // The mono dark is linearized once per pixel, before the band loop, and shared
                  // by all three bands. This happens even when every band is zero.
                  linearize = linearize(calibrator.darkFloats[lightRowYLoc + x] - bias, linearize);
                  for (int band = 0; band < calibrator.targetBands; band++) {
                    float lightVal =
                            calibrator.targetFloats[(lightRowYLoc + x) * 3 + band];
                    // Zero samples are left untouched, so the offset never raises a zero pixel,
                    // and a skipped band is never counted as clamped.
                    if (lightVal != 0.0F) {
                      Result = lightVal - bias - linearize + dOffset;
                      Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
                      if (calibrator.applyResult) {
                        calibrator.targetFloats[(lightRowYLoc + x) * 3 + band] = Result;
                      }
                    }
                  }
                }
                if (this.isCancelled()) {
                  return null;
                }
                // Calculates the percentage of the range (98%). Adds 1 so the
                // progress bar doesn't seem idle.
                this.setProgress((int)
                        (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
              }
              // end for consuming rows in this thread's range
            }   // end of RGB master, dark mono, bias mono
            else {
              if (calibrator.targetBands == 3 && calibrator.biasBands == 1 && calibrator.darkBands == 3) { // RGB master, dark RGB, bias mono
                for (y = startRow; y < endRow; y++) {
                  lightRowYLoc = y * calibrator.width;
                  for (x = 0; x < calibrator.width; x++) {
                    bias = calibrator.biasFloats[lightRowYLoc + x];
                    for (int band = 0; band < calibrator.targetBands; band++) {
                      float lightVal =
                              calibrator.targetFloats[(lightRowYLoc + x) * 3 + band];
                      if (lightVal != 0.0F) {
                        // Mono bias shared across bands, dark taken from the matching band.
                        linearize = linearize(calibrator.darkFloats[(lightRowYLoc + x) * 3 + band] - bias, linearize);
                        Result = lightVal - bias - linearize + dOffset;
                        Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
                        if (calibrator.applyResult) {
                          calibrator.targetFloats[(lightRowYLoc + x) * 3 +
                                                  band] = Result;
                        }
                      }
                    }
                  }
                  if (this.isCancelled()) {
                    return null;
                  }
                  // Calculates the percentage of the range (98%). Adds 1 so the
                  // progress bar doesn't seem idle.
                  this.setProgress((int)
                          (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
                }
              }   // end of RGB master, RGB dark, bias mono
              else {
                if (calibrator.targetBands == 3 && calibrator.biasBands == 3 && calibrator.darkBands == 1) { // RGB master, dark mono, bias RGB
                  for (y = startRow; y < endRow; y++) {
                    lightRowYLoc = y * calibrator.width;
                    for (x = 0; x < calibrator.width; x++) {
                      for (int band = 0; band < calibrator.targetBands; band++) {
                        float lightVal =
                                calibrator.targetFloats[(lightRowYLoc + x) * 3 + band];
                        if (lightVal != 0.0F) {
                          // Bias per band, but the mono dark is indexed without the * 3 since it
                          // has one value per pixel.
                          bias = calibrator.biasFloats[(lightRowYLoc + x) * 3 + band];
                          linearize = linearize(calibrator.darkFloats[lightRowYLoc + x] - bias, linearize);
                          Result = lightVal - bias - linearize + dOffset;
                          Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
                          if (calibrator.applyResult) {
                            calibrator.targetFloats[(lightRowYLoc + x) * 3 + band] = Result;
                          }
                        }
                      }
                    }
                    if (this.isCancelled()) {
                      return null;
                    }
                    // Calculates the percentage of the range (98%). Adds 1 so
                    // the progress bar doesn't seem idle.
                    this.setProgress((int)
                            (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
                  }
                  // end for consuming rows in this thread's range
                }         // end of RGB master, dark mono, bias RGB
                else {                  // RGB master, RGB dark, RGB bias
                  if (calibrator.targetBands == 3 && calibrator.biasBands == 3 && calibrator.darkBands == 3) { // RGB master, RGB dark, bias RGB
                    for (y = startRow; y < endRow; y++) {
                      lightRowYLoc = y * calibrator.width;
                      for (x = 0; x < calibrator.width; x++) {
                        for (int band = 0; band < calibrator.targetBands; band++) {
                          float lightVal =
                                  calibrator.targetFloats[(lightRowYLoc + x) * 3 + band];
                          if (lightVal != 0.0F) {
                            bias = calibrator.biasFloats[(lightRowYLoc + x) * 3 + band];
                            linearize = linearize(calibrator.darkFloats[(lightRowYLoc + x) * 3 + band] - bias, linearize);
                            Result = lightVal - bias - linearize + dOffset;
                            Result = clampSample(Result, calibrator.maxValue, calibrator.countClamps, x, y);
                            if (calibrator.applyResult) {
                              calibrator.targetFloats[(lightRowYLoc + x) * 3 + band] = Result;
                            }
                          }
                        }
                      }
                      if (this.isCancelled()) {
                        return null;
                      }
                      // Calculates the percentage of the range (98%). Adds 1 so
                      // the progress bar doesn't seem idle.
                      this.setProgress((int)
                              (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
                    }
                    // end for consuming rows in this thread's range
                  } // end of RGB master, RGB dark, RGB bias
                }
              }
            }
          }
        }
      }
    }

    // A cancel during the last row returns here, leaving progress below 100.
    if (this.isCancelled()) {
      return null;
    }
    this.setProgress(100);    // Done
    return null;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.SwingWorker#done()
   */
  @Override
  public void done()
  {
    try {
      // get() rethrows any exception from calibrate() wrapped in ExecutionException, which is
      // handed to the reporter. Interruption and cancellation end silently.
      @SuppressWarnings("unused")
      Void dummy = this.get();
    } catch (InterruptedException e) {
      // Do nothing if interrupted
    } catch (ExecutionException e) {
      ModuleErrorDialog.showModuleError(e, new String(
              "BiasDarkCalibratorFloatWorker"));
    } catch (CancellationException e) {
      // Do nothing if canceled
    } // End try - catch block
  }

  /**
   * Same piecewise curve as the BufferedImage worker, evaluated in float, with the curve values
   * narrowed on every call. Example with curve = {1.0, 0.01, 100, 200}: 150 -> 175 and 200 -> 300.
   * Above 200 the slope is curveScale.
   */
  private float linearize(final float fArg, float fRet) {
    if (fArg <= (float) calibrator.curve[2]) {
      fRet = (float) calibrator.curve[0] * fArg;
    } else if (fArg > (float) calibrator.curve[2] && fArg <= (float) calibrator.curve[3]) {
      fRet = (float) calibrator.curve[0] * fArg + (float) calibrator.curve[1] * (fArg
                                                                                 - (float) calibrator.curve[2])
                                                                            * (fArg
                                                                               - (float) calibrator.curve[2]);
    }
    // beyond curve[3] the curve continues linearly with slope curveScale
    else {
      fRet = (float) calibrator.curve[0] * (float) calibrator.curve[3] + (float) calibrator.curve[1]
                                                                         * ((float) calibrator.curve[3]
                                                                            - (float) calibrator.curve[2])
                                                                         * ((float) calibrator.curve[3]
                                                                            - (float) calibrator.curve[2])
             + (float) calibrator.curveScale * (fArg - (float) calibrator.curve[3]);
    }
    return fRet;
  }

  /**
   * Limits a result to [0, fMaxValue]. The upper test compares in double and the maximum is
   * narrowed to float when used. Only low clamps can be counted, and a NaN passes through
   * unchanged.
   */
  private float clampSample(float fRet, final double fMaxValue, final boolean countClamps, final int x, final int y) {
    if (fRet < 0.0F) {
      fRet = 0.0F;
      if (countClamps) {
        if (x > calibrator.roiX0 && x < calibrator.roiY0 && y > calibrator.roiY1 && y < calibrator.clampedCount) {
          // count clamps within the ROI
          synchronized (calibrator) {
            calibrator.clampedTotal++;
          }
        }
      }
    } else if (fRet > fMaxValue) {
      fRet = (float) fMaxValue;
    }
    return fRet;
  }

  /**
   * Runs on the SwingWorker background thread. Progress and done() arrive on the event dispatch
   * thread.
   */
  @Override
  protected Void doInBackground() {
    return this.calibrate();
  }
}
