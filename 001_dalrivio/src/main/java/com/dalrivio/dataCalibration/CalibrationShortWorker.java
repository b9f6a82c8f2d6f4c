/*
 * Calibrates a range of rows of a 16-bit light frame in place on a SwingWorker background thread,
 * using bias, dark and flat frames and settings read from a shared BiasDarkFlatCalibrator.
 * doInBackground calls calibrate, which picks one of sixteen loops by whether each of the four
 * frames has one band or three interleaved bands. For each sample the loop subtracts the bias,
 * subtracts the dark-minus-bias value after applyToneCurve has bent it, scales by a biasOffsets
 * entry over the flat value, adds maxPixel and limits the result with clampPixel, which may also
 * bump the shared processedCount under a lock. Results overwrite lightShorts only when writeResult
 * is set, progress climbs row by row and ends at 100, and cancellation is polled after each row.
 * done then calls get so that an exception from calibrate reaches ModuleErrorDialog.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * The worker holds no pixel data itself: frames, curve parameters and flags are read from
 * calibrationData as the loops run, so they must be filled in before execute is called, and a
 * change made while the worker runs takes effect part way through the image.
 */
class CalibrationShortWorker extends SwingWorker {
/**
 * Half-open row range: rows startRow up to endRow - 1 are processed. endRow is capped at the image
 * height in the constructor, and a range with endRow not above startRow makes calibrate do no
 * pixel work, just report progress 1 and then 100.
 */
private int startRow, endRow;
/**
 * Shared calibration state; lightShorts is both the light input and the output, and because work
 * is limited to this worker's rows, workers given non-overlapping row ranges write non-overlapping
 * parts of it.
 */
final BiasDarkFlatCalibrator calibrationData;
	
  /**
   * Fails fast with NullPointerException on a null calibrator. startRow is stored as given, so it
   * must lie within 0..height; a negative start would produce negative array indices inside
   * calibrate.
   */
  CalibrationShortWorker(BiasDarkFlatCalibrator data, int _startRow, int _endRow) {
	Objects.requireNonNull(data);
    this.calibrationData = data;
    startRow = _startRow;
    endRow = _endRow;
    // Capping lets a caller hand out a block end past the last row: with height 1000, rows 900 to
    // 1100 become 900 to 1000. It needs calibrationData.height to be set before the worker is
    // built.
    if (endRow > calibrationData.height) endRow = calibrationData.height;
  }
	  
  /**
   * Returns null on every path; the result is the side effect on calibrationData.lightShorts and
   * processedCount, not a value for get.
   */
  protected Void calibrate() {
    // A cancel before the work starts skips even the first progress report.
    if (isCancelled( )) return null;
    setProgress(1);

    // bandPixels is the index of the first pixel of row y in a single-band layout (y * width).
    // curvePixel is shared across the branches; in the two three-band-light branches where bias
    // and dark are both single-band it ends up holding the tone-curved dark value, not the raw
    // difference.
    int bandPixels = 0;
    int curvePixel = 0;

    // Exactly one branch runs, chosen by the band counts of light, bias, dark and flat in that
    // order. Only counts of 1 and 3 are handled, so any other count matches none of the sixteen
    // branches: no pixel changes and progress goes straight to 100. Three-band frames are
    // interleaved, with band c of pixel p at index p * 3 + c. Here every frame has one band, so
    // each is read at the same index.
    if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;
          // Samples are unsigned 16-bit: widening to int and masking with 0xFFFF turns a stored
          // short of -1 into 65535, so values above 32767 stay positive in the arithmetic.
          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          // A zero flat sample would put a division by zero in the scale step, so such pixels are
          // skipped and keep their light value. The single-band-light branches have no matching
          // check on a zero light value.
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            // The difference is signed and can be negative, e.g. dark 150 and bias 200 give -50,
            // which is passed to applyToneCurve as is.
            curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            // The second argument is only a zero placeholder; applyToneCurve assigns it on every
            // path and only its return value is used.
            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            // Worked example: light 1200, bias 200 and a tone-curved dark of 100 leave 900; with
            // biasOffsets[0] 30000 and flat 15000 the factor is 2.0, giving 1800, plus maxPixel
            // 100 gives 1900. The float result is cast to int before clampPixel limits it to
            // 0..pivotLevel.
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            // With writeResult false the whole pass still runs, including processedCount updates
            // in clampPixel, but lightShorts is left as it was. The short cast keeps the low 16
            // bits, so 65535 is stored as -1 and read back as 65535 through the mask.
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        // Cancellation is polled once per row, so a cancel takes effect at the next row boundary
        // and rows already written stay written.
        if (isCancelled( )) return null;
        // Maps finished rows onto 1..98 for setProgress, which accepts only 0..100: with rows 0 to
        // 200, row 100 gives 1 + 98 * 100 / 200 = 50 and the last row gives 98, leaving 100 for
        // the end. The loop only runs when endRow > startRow, so the divisor is never zero here.
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          // Light is single-band but flat has three bands, so only band 0 of each flat pixel, at
          // pixel * 3, is used.
          int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            // Dark has three bands here; only its band 0 is read, and the result still feeds the
            // one light band.
            curvePixel = (int) calibrationData.darkShorts[pixel * 3] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          // Both dark and flat are three-band here and both contribute only their band 0.
          int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel * 3] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            // Bias has three bands; its band 0 is used both for the dark difference and for the
            // light subtraction.
            int biasPixel = (int) calibrationData.biasShorts[pixel * 3] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            // Bias and flat are three-band here and both contribute band 0; dark is single-band.
            int biasPixel = (int) calibrationData.biasShorts[pixel * 3] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            // Bias and dark are three-band and contribute band 0; flat is single-band.
            int biasPixel = (int) calibrationData.biasShorts[pixel * 3] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel * 3] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;
            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          // All frames but light are three-band; each contributes band 0 only, with biasOffsets[0]
          // as the scale numerator.
          int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int lightPixel = (int) calibrationData.lightShorts[pixel] & 0xFFFF;
            int biasPixel = (int) calibrationData.biasShorts[pixel * 3] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel * 3] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            outputPixel = applyToneCurve(curvePixel, outputPixel);

            // Subtract the bias, scaled dark pixel from the light pixel 
            outputPixel = lightPixel - biasPixel - outputPixel;

            // Scale by the flat pixel and add the output offset
            outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[0] / rawFlatPixel) + (float) calibrationData.maxPixel);
            outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
            if (calibrationData.writeResult) calibrationData.lightShorts[pixel] = (short) outputPixel;
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          // From here on the light frame has three bands and each pixel is processed per colour,
          // with biasOffsets indexed by colour, so it needs at least three entries. In this branch
          // bias, dark and flat are single-band, so one flat test and one tone-curved dark value
          // serve all three colours.
          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
            curvePixel = curvePixel - biasPixel;

            // The scaled dark pixel is shared by all colour bands
            curvePixel = applyToneCurve(curvePixel, outputPixel);

            // lightBands is 3 in this branch, matching the pixel * 3 + color indexing.
            for (int color = 0; color < calibrationData.lightBands; color++) {
              int lightPixel = (int)calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              // A zero light sample is skipped and stays zero, so empty samples are not lifted by
              // maxPixel; this check appears only in the three-band-light branches.
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - curvePixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;
          int outputPixel = 0;

          // Subtract the bias from the dark pixel
          int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

          // Here the dark value is curved before any flat test, since the flat is checked per
          // colour below; a pixel whose three flat samples are all zero still costs the curve call
          // but is not changed.
          curvePixel = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
          curvePixel = curvePixel - biasPixel;

          // The scaled dark pixel is shared by all colour bands
          curvePixel = applyToneCurve(curvePixel, outputPixel);

          for (int color = 0; color < calibrationData.lightBands; color++) {
            // With a three-band flat the zero test is per colour, so one colour of a pixel can be
            // calibrated while another is left unchanged.
            int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3 + color] & 0xFFFF;
            if (rawFlatPixel != 0) {
              int lightPixel = (int)calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - curvePixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Subtract the bias from the dark pixel
            int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;

            for (int color = 0; color < calibrationData.lightBands; color++) {
              // Dark has three bands, so each colour gets its own dark sample minus the shared
              // bias, curved separately.
              int curvePixel2 = (int) calibrationData.darkShorts[pixel * 3 + color] & 0xFFFF;
              curvePixel2 = curvePixel2 - biasPixel;

              int outputPixel = 0;
              outputPixel = applyToneCurve(curvePixel2, outputPixel);

              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          // Subtract the bias from the dark pixel
          int biasPixel = (int) calibrationData.biasShorts[pixel] & 0xFFFF;
          // Bias is single-band and read once per pixel; dark and flat are per colour, and as in
          // the other single-bias three-band-flat branch the curve is evaluated before the flat
          // test.
          for (int color = 0; color < calibrationData.lightBands; color++) {
            int curvePixel2 = (int) calibrationData.darkShorts[pixel * 3 + color] & 0xFFFF;
            curvePixel2 = curvePixel2 - biasPixel;

            int outputPixel = 0;
            outputPixel = applyToneCurve(curvePixel2, outputPixel);

            int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3 + color] & 0xFFFF;
            if (rawFlatPixel != 0) {
              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Bias is per colour while dark is single-band, so the same dark sample is reduced by
            // each colour's bias and curved separately: dark 500 with biases 100, 120 and 140
            // gives differences 400, 380 and 360.
            for (int color = 0; color < calibrationData.lightBands; color++) {
              // Subtract the bias from the dark pixel
              int biasPixel = (int) calibrationData.biasShorts[pixel * 3 + color] & 0xFFFF;

              int curvePixel1 = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
              curvePixel1 = curvePixel1 - biasPixel;

              int outputPixel = 0;
              outputPixel = applyToneCurve(curvePixel1, outputPixel);

              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          // Flat and bias are both per colour, so the zero-flat test and the bias read sit inside
          // the colour loop.
          for (int color = 0; color < calibrationData.lightBands; color++) {
            int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3 + color] & 0xFFFF;
            if (rawFlatPixel != 0) {
              // Subtract the bias from the dark pixel
              int biasPixel = (int) calibrationData.biasShorts[pixel * 3 + color] & 0xFFFF;

              int curvePixel1 = (int) calibrationData.darkShorts[pixel] & 0xFFFF;
              curvePixel1 = curvePixel1 - biasPixel;

              int outputPixel = 0;
              outputPixel = applyToneCurve(curvePixel1, outputPixel);

              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          int rawFlatPixel = (int) calibrationData.flatShorts[pixel] & 0xFFFF;
          if (rawFlatPixel != 0) {
            // Bias and dark are per colour; the single-band flat is tested once per pixel and its
            // value divides all three colours.
            for (int color = 0; color < calibrationData.lightBands; color++) {
              // Subtract the bias from the dark pixel
              int biasPixel = (int) calibrationData.biasShorts[pixel * 3 + color] & 0xFFFF;

              int curvePixel1 = (int) calibrationData.darkShorts[pixel * 3 + color] & 0xFFFF;
              curvePixel1 = curvePixel1 - biasPixel;

              int outputPixel = 0;
              outputPixel = applyToneCurve(curvePixel1, outputPixel);

              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } } else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3) {
      for (int y = startRow; y < endRow; y++) {
        bandPixels = y * calibrationData.width;
        for (int x = 0; x < calibrationData.width; x++) {
          int pixel = bandPixels + x;

          // Every frame is three-band, so each colour is an independent calibration of its own
          // samples at pixel * 3 + color, scaled by biasOffsets[color].
          for (int color = 0; color < calibrationData.lightBands; color++) {
            int rawFlatPixel = (int) calibrationData.flatShorts[pixel * 3 + color] & 0xFFFF;
            if (rawFlatPixel != 0) {
              // Subtract the bias from the dark pixel
              int biasPixel = (int) calibrationData.biasShorts[pixel * 3 + color] & 0xFFFF;

              int curvePixel1 = (int) calibrationData.darkShorts[pixel * 3 + color] & 0xFFFF;
              curvePixel1 = curvePixel1 - biasPixel;

              int outputPixel = 0;
              outputPixel = applyToneCurve(curvePixel1, outputPixel);

              int lightPixel = (int) calibrationData.lightShorts[pixel * 3 + color] & 0xFFFF;
              if (lightPixel != 0) {
                // Subtract the bias, scaled dark pixel from the light pixel 
                outputPixel = lightPixel - biasPixel - outputPixel;

                // Scale by the flat pixel and add the output offset
                outputPixel = (int) (outputPixel * ((float) calibrationData.biasOffsets[color] / rawFlatPixel) + (float) calibrationData.maxPixel);
                outputPixel = clampPixel(outputPixel, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                if (calibrationData.writeResult) calibrationData.lightShorts[pixel * 3 + color] = (short) outputPixel;
              }
            }
          }
        }
        if (isCancelled( )) return null;
        setProgress((int) (1 + 98 * (((double)y - startRow) / ((double)endRow - startRow))));
      } }

    // Also the only cancellation check on the paths where no branch matched or the row range was
    // empty, which never reach the per-row checks.
    if (isCancelled( )) return null;
    // 100 is set only after the chosen loop, if any, has covered every row; SwingWorker passes it
    // to listeners as a "progress" property change.
    setProgress(100);
    return null;
  }

  /**
   * Three-piece curve on the dark-minus-bias value d, with p0 to p3 standing for curveParams[0] to
   * curveParams[3]: p0 * d up to p2, p0 * d + p1 * (d - p2)^2 up to p3, and beyond p3 the middle
   * piece's value at p3 plus curveTailSlope * (d - p3). When p3 is not below p2 each piece starts
   * where the previous one ends, so the curve has no jumps. Example with p0 1, p1 0.01, p2 100, p3
   * 200 and tail slope 3: d 50 gives 50, d 150 gives 175, d 250 gives 300 + 150 = 450.
   */
  private int applyToneCurve(int curvePixel, int outputPixel) { 
    // The outputPixel argument is never read; each of the three pieces assigns it.
    if (curvePixel <= calibrationData.curveParams[2]) { 
      outputPixel = (int) (calibrationData.curveParams[0] * curvePixel); 
    } else if (curvePixel > calibrationData.curveParams[2] && curvePixel <= calibrationData.curveParams[3]) { 
      // Quadratic piece: at d = p2 it equals p0 * p2, where the linear piece ends, and adds p1
      // times the squared distance past p2, so a negative p1 bends it down.
      outputPixel = (int) ((float) calibrationData.curveParams[0] * curvePixel + (float) calibrationData.curveParams[1] * ((float)curvePixel - (float)calibrationData.curveParams[2]) * ((float)curvePixel - (float) calibrationData.curveParams[2])); 
    } else { 
      // Tail: a straight line of slope curveTailSlope starting from the quadratic piece's value at
      // p3, so values far above p3 grow linearly instead of quadratically.
      outputPixel = (int) ((float) calibrationData.curveParams[0] * (float) calibrationData.curveParams[3] + (float) calibrationData.curveParams[1] * ((float) calibrationData.curveParams[3] - (float) calibrationData.curveParams[2]) * ((float) calibrationData.curveParams[3] - (float) calibrationData.curveParams[2]) + (float) calibrationData.curveTailSlope * ((float) curvePixel - (float) calibrationData.curveParams[3])); 
    } 
    return outputPixel; 
  }

  /**
   * Limits the calibrated value to 0..clamp. At every call here clamp is pivotLevel and
   * eliminateClippedPixels is enableCurve; x and y only decide whether a negative value is
   * counted.
   */
  private int clampPixel(int outputPixel, double clamp, boolean eliminateClippedPixels, int x, int y) { 
    // Only values below zero are counted; values above clamp are cut without counting.
    if (outputPixel < 0) { 
      outputPixel = 0; 
      if (eliminateClippedPixels) { 
        // Counts a pixel only when it lies strictly inside clipXMax < x < clipYMin and clipYMax <
        // y < clippedCount, using those fields as the bounds as written; e.g. with clipXMax 10 and
        // clipYMin 20, x 10 and x 20 are outside and 11 through 19 inside.
        if (x > calibrationData.clipXMax && x < calibrationData.clipYMin && y > calibrationData.clipYMax && y < calibrationData.clippedCount) { 
          // The lock is on calibrationData because ++ on a shared field is a separate read and
          // write; without it, increments from other threads locking the same object could be
          // lost.
          synchronized (calibrationData) { calibrationData.processedCount++; } 
        } 
      } 
    } else if (outputPixel > clamp) { 
      // clamp is a double cast to int, dropping any fraction: 65535.7 becomes 65535.
      outputPixel = (int) (clamp); 
    } 
    return outputPixel; 
  }

  // This method is called when the SwingWorker completes. It must
  // call get( ) if it wants to see if any checked exception (such
  // as InterruptedException) occurred
  @Override
  public void done( )
  {
    // get rethrows whatever ended the background work: an exception thrown by calibrate arrives
    // wrapped in ExecutionException and is shown in a module error dialog, while an interrupt or a
    // cancel is swallowed, so cancelling gives no dialog. done runs on the event dispatch thread,
    // so the dialog is built on the Swing thread.
    try { get( ); }
    catch (InterruptedException ignore) {}
    catch (ExecutionException e)
    {
      // The string is a fixed label naming the worker in the dialog; the cause of e is the
      // exception calibrate threw.
      ModuleErrorDialog.showModuleError(e, new String("BiasDarkFlatCalibratorShortWorker"));
    } 
    catch (CancellationException ignore) { }
  }

  // This SwingWorker asynchronously runs this method.
  @Override
  protected Object doInBackground( )
  {
    // Runs on the worker thread; calibrate's null return is what get hands back in done.
    return calibrate();
  }
}
