/*
 * Runs bias and dark-frame calibration on one horizontal band of rows of a light image held as
 * BufferedImage rasters, as a Swing background task. For each sample, the worker subtracts the
 * bias, passes the dark minus bias through a piecewise curve, subtracts the result, adds the
 * offset and clamps the value. All inputs, the curve, the ROI fields and the clamp counter are
 * read from the shared BiasDarkCalibrator. Results are written into the target raster only when
 * applyResult is set. Progress runs from 1 to 100, and done() reports any failure raised in the
 * background.
 */
package com.dalrivio.dataCalibration;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Several workers can share one calibrator, each given its own row range; they write disjoint rows
 * of target[1] but share clampedTotal.
 */
class BufferedImageBiasDarkWorker extends SwingWorker<Void, Void>
{
  /**
   * Rows processed form the half-open range [startRow, endRow).
   */
  private int startRow;
  private int endRow;
  @SuppressWarnings("javadoc")
  final BiasDarkCalibrator calibrator;

  /**
   * Constructor for BufferedImageBiasDarkWorker.
   * @param bdc BiasDarkCalibrator our outer class; used to access object properties
   * @param startRow int starting row to apply for this thread
   * @param endRow int ending row to apply for this calibration thread
   */
  BufferedImageBiasDarkWorker(final BiasDarkCalibrator bdc, final int startRow,
                              final int endRow)
  {
    super();
    // The calibrator supplies every image, size and parameter, so a null one is rejected here
    // rather than deep inside the loops.
    this.calibrator = Objects.requireNonNull(bdc);
    this.startRow = startRow;
    this.endRow = endRow;
    // Trims an over-long range to the image height, e.g. height 1000, startRow 900, endRow 1200
    // gives rows 900..999.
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
    int y;
    int x;
    // linearize() assigns a new value on every branch, so the value passed back in never reaches
    // the result.
    double linearize = 0.0D;
    double dLight;
    double dBias;
    double dResult;

    // A worker cancelled before it starts leaves the image and progress untouched.
    if (this.isCancelled()) {
      return null;
    }

    // Starting at 1 rather than 0 makes the progress listener see a change as soon as work begins.
    this.setProgress(1);                          // resets the progress bar
    // In the mono branch, band 0 of target, bias and dark is read; unlike the RGB branches, zero
    // light samples are still calibrated here.
    if (calibrator.targetBands == 1) {                            // mono
      for (y = startRow; y < endRow; y++) {
        for (x = 0; x < calibrator.width; x++) {
          dLight = ((BufferedImage) calibrator.target[1]).getRaster()
                                                         .getSampleDouble(x, y, 0);
          dBias = ((BufferedImage) calibrator.bias[1]).getRaster().getSampleDouble(x, y, 0);

          // The bias is removed from the dark before the curve is applied, so the curve sees only
          // the dark signal itself.
          linearize = linearize(((BufferedImage) calibrator.dark[1]).getRaster()
                                                                    .getSampleDouble(x, y, 0)
                                - dBias, linearize);
          // Example: light 500, bias 100, linearized dark 50, offset 20 gives 500 - 100 - 50 + 20
          // = 370.
          dResult = dLight - dBias - linearize + calibrator.offset;
          // clamps result to the range [0, maxValue]
          dResult = clampSample(dResult, calibrator.maxValue, calibrator.countClamps, x, y);
          // With applyResult off, samples are still computed and clamped (so clamps are still
          // counted) but the target is left unchanged.
          if (calibrator.applyResult) {
            ((BufferedImage) calibrator.target[1]).getRaster().setSample(x, y, 0, dResult);
          }
        }
        // Cancellation is polled once per row, so a cancel takes effect after the current row
        // finishes.
        if (this.isCancelled()) {
          return null;
        }
        // Calculates the percentage of the range (98%). Adds 1 so the progress bar doesn't seem idle.
        this.setProgress((int) (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
      }
    }   // end monochrome processing loop
    else {                                      // RGB target
      // A target with a band count other than 1 or 3 matches no branch, so no pixels change and
      // progress jumps to 100.
      if (calibrator.targetBands == 3) {
        // For an RGB target, the bias and dark band counts decide whether band 0 or the matching
        // band is read; counts other than 1 or 3 process nothing.
        if (calibrator.biasBands == 1) {
          if (calibrator.darkBands == 1) {
            // mono bias/mono dark, RGB target
            for (y = startRow; y < endRow; y++) {
              for (x = 0; x < calibrator.width; x++) {
                // With both bias and dark mono, the linearized dark depends only on the pixel, so
                // it is computed once and reused for all three bands.
                dBias = ((BufferedImage) calibrator.bias[1]).getRaster()
                                                            .getSampleDouble(x, y, 0);
                linearize = linearize(((BufferedImage) calibrator.dark[1]).getRaster()
                                                                          .getSampleDouble(x, y, 0)
                                      - dBias, linearize);
                for (int band = 0; band < calibrator.targetBands; band++) {
                  dLight = ((BufferedImage) calibrator.target[1]).getRaster()
                                                                 .getSampleDouble(x, y, band);
                  if (dLight != 0.0) {           // skip, do nothing here...guarantees null pixels are untouched even if offset adds to them
                    dResult =
                            dLight - dBias - linearize + calibrator.offset;
                    dResult = clampSample(dResult, calibrator.maxValue, calibrator.countClamps, x, y);
                    if (calibrator.applyResult) {
                      ((BufferedImage) calibrator.target[1]).getRaster()
                                                            .setSample(x, y, band, dResult);
                    }
                  }
                }
              }
              if (this.isCancelled()) {
                return null;
              }
              // Example: rows 0 to 100, after row 49 this sets 1 + 98 * 0.49 = 49; the last row
              // gives 98, and 100 is set only on completion.
              this.setProgress((int) (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
            }                       // end for consuming rows in each band
          }   // end bias mono, dark mono
          else {
            // bias mono, dark RGB
            if (calibrator.darkBands == 3) {
              // Mono bias is taken from band 0, while the dark is linearized per band from the
              // matching dark band.
              for (y = startRow; y < endRow; y++) {
                for (x = 0; x < calibrator.width; x++) {
                  dBias = ((BufferedImage) calibrator.bias[1]).getRaster().getSampleDouble(x, y, 0);          //mono
                  for (int band = 0; band < calibrator.targetBands; band++) {
                    dLight = ((BufferedImage) calibrator.target[1]).getRaster()
                                                                   .getSampleDouble(x, y, band);
                    if (dLight != 0.0D) {
                      linearize = linearize(((BufferedImage) calibrator.dark[1]).getRaster()
                                                                                .getSampleDouble(x, y, band)
                                            - dBias, linearize);
                      dResult =
                              dLight - dBias - linearize + calibrator.offset;
                      dResult = clampSample(dResult, calibrator.maxValue, calibrator.countClamps, x, y);
                      if (calibrator.applyResult) {
                        ((BufferedImage) calibrator.target[1]).getRaster()
                                                              .setSample(x, y, band, dResult);
                      }
                    }
                  }
                }
                if (this.isCancelled()) {
                  return null;
                }
                this.setProgress((int) (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
              }                   // end for consuming rows in each band
            }   // end bias mono, dark RGB
          }
        }   // end of bias mono
        else {
          // bias = RGB
          if (calibrator.biasBands == 3) {
            // RGB bias with a mono dark: bias is read per band, and each band's dark input is the
            // single dark band 0 minus that band's bias.
            if (calibrator.darkBands == 1) {
              for (y = startRow; y < endRow; y++) {
                for (x = 0; x < calibrator.width; x++) {
                  for (int band = 0; band < calibrator.targetBands; band++) {
                    double dLight2 =
                            ((BufferedImage) calibrator.target[1]).getRaster()
                                                                  .getSampleDouble(x, y, band);
                    // The bias read and the curve are skipped for zero light samples, which are
                    // neither calibrated nor counted as clamps.
                    if (dLight2 != 0.0D) {
                      dBias = ((BufferedImage) calibrator.bias[1]).getRaster()
                                                                  .getSampleDouble(x, y, band);
                      dLight = dLight2;
                      // linearize from mono dark
                      linearize = linearize(((BufferedImage) calibrator.dark[1]).getRaster()
                                                                                .getSampleDouble(x, y, 0)
                                            - dBias, linearize);
                      dResult = dLight - dBias - linearize + calibrator.offset;
                      dResult = clampSample(dResult, calibrator.maxValue, calibrator.countClamps, x, y);
                      if (calibrator.applyResult) {
                        ((BufferedImage) calibrator.target[1]).getRaster()
                                                              .setSample(x, y, band, dResult);
                      }
                    }
                  }
                }
                if (this.isCancelled()) {
                  return null;
                }
                this.setProgress((int) (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
              }
            }   // end target = RGB / bias = RGB and dark = mono
            else {
              // bias = RGB, target = RGB
              if (calibrator.darkBands == 3) {
                // All three images are RGB, so every term comes from the same band of the same
                // pixel.
                for (y = startRow; y < endRow; y++) {
                  for (x = 0; x < calibrator.width; x++) {
                    for (int band = 0; band < calibrator.targetBands; band++) {
                      double dLight2 =
                              ((BufferedImage) calibrator.target[1]).getRaster()
                                                                    .getSampleDouble(x, y, band);
                      if (dLight2 != 0.0) {
                        dBias = ((BufferedImage) calibrator.bias[1]).getRaster()
                                                                    .getSampleDouble(x, y, band);
                        dLight = dLight2;
                        // linearize from the matching dark band
                        linearize =
                                linearize(((BufferedImage) calibrator.dark[1]).getRaster()
                                                                              .getSampleDouble(x, y, band)
                                          - dBias, linearize);
                        dResult =
                                dLight - dBias - linearize + calibrator.offset;
                        dResult = clampSample(dResult, calibrator.maxValue, calibrator.countClamps, x, y);
                        if (calibrator.applyResult) {
                          ((BufferedImage) calibrator.target[1]).getRaster()
                                                                .setSample(x, y, band, dResult);
                        }
                      }
                    }
                  }
                  if (this.isCancelled()) {
                    return null;
                  }
                  this.setProgress((int) (1 + 98 * (((double) y - startRow) / ((double) endRow - startRow))));
                }
              }   // end target = RGB / bias = RGB and dark = RGB
            }
          }       // end bias RGB
        }
      }           // end of target == 3
    }             // end of master light mono or RGB

    // A cancel during the final row stops before progress is marked complete.
    if (this.isCancelled()) {
      return null;
    }
    // Reaching 100 tells listeners this row range is finished.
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
      // get() is called only to rethrow any exception from doInBackground; the value is always
      // null.
      @SuppressWarnings("unused") Void dummy = this.get();
    } catch (InterruptedException e) {
      // Do nothing if interrupted
    } catch (ExecutionException e) {
      // A failure inside calibrate() arrives wrapped in ExecutionException and is shown in a
      // module error dialog naming this worker.
      ModuleErrorDialog.showModuleError(e, new String("BiasDarkCalibratorBufferedImageWorker"));
    } catch (CancellationException e) {
      // Do nothing if cancelled
    } // End try - catch block
  }

  /**
   * Piecewise curve on dark minus bias: linear with slope curve[0] up to curve[2], plus a
   * quadratic term curve[1]*(d - curve[2])^2 up to curve[3], then linear. Example with curve 1,
   * 0.5, 10, 20: 5 gives 5, 15 gives 15 + 0.5*25 = 27.5.
   */
  private double linearize(final double dArg, double dRet)
  {
    if (dArg <= calibrator.curve[2]) {
      dRet = calibrator.curve[0] * dArg;
    } else if (dArg > calibrator.curve[2] && dArg <= calibrator.curve[3]) {
      dRet = calibrator.curve[0] * dArg
             + calibrator.curve[1] * (dArg - calibrator.curve[2]) * (dArg
                                                                     - calibrator.curve[2]);
    }
    // beyond curve[3] the curve continues linearly with slope curveScale
    else {
      // The first two terms equal the quadratic segment's value at curve[3], so the curve stays
      // continuous; with curveScale 2 and the values above, 25 gives 20 + 50 + 10 = 80.
      dRet = calibrator.curve[0] * calibrator.curve[3]
             + calibrator.curve[1] * (calibrator.curve[3] - calibrator.curve[2])
             * (calibrator.curve[3] - calibrator.curve[2])
             + calibrator.curveScale * (dArg - calibrator.curve[3]);
    }
    return dRet;
  }

  /**
   * Keeps a sample within [0, dMaxValue]; x and y are used only to decide whether a low clamp is
   * counted.
   */
  private double clampSample(double dRet, final double dMaxValue, final boolean countClamps, final int x, final int y)
  {
    // Only clamps at the low end are counted; values above dMaxValue are cut silently.
    if (dRet < 0.0D) {
      dRet = 0.0D;
      if (countClamps) {
        if (x > calibrator.roiX0 && x < calibrator.roiY0 && y > calibrator.roiY1 && y < calibrator.clampedCount) {
          // count clamps within the ROI
          synchronized (calibrator) {
            // Workers on other rows update this counter concurrently, so the increment is locked
            // on the shared calibrator.
            calibrator.clampedTotal++;
          }
        }
      }
    } else if (dRet > dMaxValue) {
      // For example, with maxValue 65535 a result of 70000 becomes 65535.
      dRet = dMaxValue;
    }
    return dRet;
  }

  @Override
  protected Void doInBackground() {
    // Runs off the event thread; progress updates from calibrate() are sent to listeners through
    // SwingWorker.
    return this.calibrate();
  }
}
