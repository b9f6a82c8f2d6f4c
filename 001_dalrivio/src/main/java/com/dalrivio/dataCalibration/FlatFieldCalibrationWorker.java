/*
 * Calibrates a range of image rows on a SwingWorker background thread. The inputs, curve settings
 * and output array all live in one shared BiasDarkFlatCalibrator, and results are written back
 * into its lightFloats. The band count (1 or 3) of each of the light, bias, dark and flat arrays
 * picks one of sixteen nearly identical loops, which differ only in how each array is indexed. For
 * each pixel, the bias is subtracted from the dark value, that difference goes through a piecewise
 * response curve, and the result is subtracted from the light value together with the bias. The
 * remainder is scaled by biasOffsets over the flat value, shifted by maxPixel and clamped.
 * Progress runs from 1 to 100 and is updated after each row. Any exception thrown during the pass
 * is reported from done() on the event thread.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * The type arguments are Void, so nothing is returned or published; all output goes into
 * calibrationData.lightFloats, with processedCount also updated, and the only other signal is
 * progress.
 */
class FlatFieldCalibrationWorker extends SwingWorker <Void, Void>
{

    /**
     * These fields mark a half-open row range: rows from startRow up to, but not including, endRow
     * are processed. The constructor caps endRow at the image height, but startRow is used exactly
     * as given.
     */
    private int startRow, endRow;
    /**
     * This one object supplies the pixel arrays, band counts, width, height, curve parameters,
     * clip bounds and flags, and it receives the written pixels and the processedCount tally.
     */
    final BiasDarkFlatCalibrator calibrationData;

    FlatFieldCalibrationWorker(BiasDarkFlatCalibrator calibrationData,
                                        int firstRow, int lastRow)
    {
        super();
        // A null argument throws NullPointerException here, before any field is set, so no worker
        // exists without data.
        Objects.requireNonNull(calibrationData);
        this.calibrationData = calibrationData;
        this.startRow = firstRow;
        this.endRow = lastRow;

        // Capping endRow keeps the row loops inside the arrays. For example, with height 480 and
        // lastRow 500, endRow becomes 480. If firstRow is not below the capped endRow, every row
        // loop runs zero times and only progress 1 and 100 are reported.
        if (endRow > calibrationData.height) {
            this.endRow = calibrationData.height;
        }
    }

    /**
     * Runs the whole pass for this worker's rows in one method. Exactly one branch is taken,
     * chosen by lightBands, biasBands, darkBands and flatBands each being 1 or 3. Any other
     * combination matches no branch, leaving lightFloats untouched while progress goes straight
     * from 1 to 100. The method returns null in every case, including after cancellation.
     */
    protected Void computeCalibration()
    {
        //All calibration options are processed in the same method.

        if (this.isCancelled()) {
            // Cancellation before the start returns before progress is set and before any pixel is
            // touched.
            return null;
        }

        // Progress is set to 1 first, so listeners see that work has begun. Later row updates stay
        // between 1 and 99, and 100 is reserved for a completed pass.
        this.setProgress(1);
        // The response variable is carried across pixels and passed back into applyResponseCurve,
        // but every branch of that method assigns it again, so no value leaks from one pixel to
        // the next.
        int x,y, lightImageIndex, scaledIndex, projectedIndex;
        float response = 0.0f;

        //----Master checkerboard of all settings common to bias dark flat----
        if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1)
        {  //Gray Light-Bias-Dark-Flat (LBDF)
            // Every branch uses this same row loop. Single-band arrays are addressed as width * y
            // + x, while three-band arrays are interleaved and addressed as (width * y + x) * 3 +
            // band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                // All columns of a row are processed before the cancellation check, so cancelling
                // never stops a row halfway.
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // A zero flat value skips the pixel completely, so its light value stays as it
                    // was. In this all-single-band branch, the light value itself is not checked
                    // for zero.
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        float bias = calibrationData.biasFloats[projectedIndex];
                        // The dark value minus the bias is mapped through the response curve. The
                        // result, not the raw dark value, is what gets subtracted from the light
                        // value.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                        // For example, take light 1200, bias 100, a response of 50, biasOffsets[0]
                        // of 1000, flat 2000 and maxPixel 10. The result is 1200 - 100 - 50 =
                        // 1050, then 1050 * 0.5 = 525, then 525 + 10 = 535. The clamp to the range
                        // 0 to pivotLevel comes after that.
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        // The pivotLevel value is passed as clampPixel's upper limit, enableCurve
                        // turns on its counting step, and x and y are used for its bound checks.
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        // When writeResult is false, the computed value is thrown away. However,
                        // clampPixel has already run, so processedCount can still rise even though
                        // no pixel changes.
                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                // Cancellation is checked once per finished row. Rows already written by this
                // point stay modified in the shared lightFloats.
                if (isCancelled()) {
                    return null;
                }
                // Progress is 1 plus 98 times the fraction of rows before y. For example, with
                // startRow 0, endRow 100 and y 50, the value is 1 + 49 = 50; at the last row, y
                // 99, it is 98. The division never sees zero, because the loop body does not run
                // when endRow equals startRow.
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3)
        {  //Flat Colored        
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // The flat array has three interleaved bands here, but the light is
                    // single-band, so only band 0 of the flat (offset projectedIndex * 3) is used
                    // as the divisor. Bands 1 and 2 are never read.
                    float denominator = calibrationData.flatFloats[projectedIndex * 3];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        float bias = calibrationData.biasFloats[projectedIndex];
                        // Bias and dark are single-band in this branch, so they share the light's
                        // plain index.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                // The progress update is the same as in the first branch: 1 plus 98 times the
                // fraction of rows done.
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1)
        {  //Dark Colored        
            // This branch matches the first one except for the dark lookup.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        float bias = calibrationData.biasFloats[projectedIndex];
                        // Only band 0 of the three-band dark array (offset projectedIndex * 3)
                        // feeds the response curve; its other two bands are unused.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex * 3] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3)
        {  //Colored Dark and Colored Flat        
            // Both the dark and the flat are three-band here, but since the light is single-band,
            // only band 0 of each is read.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // The divisor is band 0 of the interleaved flat.
                    float denominator = calibrationData.flatFloats[projectedIndex * 3];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        float bias = calibrationData.biasFloats[projectedIndex];
                        // The response input is band 0 of the interleaved dark minus the
                        // single-band bias.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex * 3] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1)
        {  //Colored Bias        
            // Only the bias is three-band in this branch.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        // Band 0 of the three-band bias is used in two places: it is subtracted
                        // from the dark value before the curve, and it is subtracted from the
                        // light value afterwards.
                        float bias = calibrationData.biasFloats[projectedIndex * 3];
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1)
        {  //Colored Bias and Colored Dark        
            // Bias and dark are three-band here, while the light and flat stay single-band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        // The bias is band 0 of the interleaved bias.
                        float bias = calibrationData.biasFloats[projectedIndex * 3];
                        // The curve input is band 0 of the dark minus band 0 of the bias.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex * 3] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3)
        {  //Colored Bias and Colored Flat        
            // Bias and flat are three-band here, while the light and dark are single-band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // The divisor is band 0 of the interleaved flat.
                    float denominator = calibrationData.flatFloats[projectedIndex * 3];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        // The bias is band 0 of the interleaved bias, and it is paired with the
                        // single-band dark in the curve input.
                        float bias = calibrationData.biasFloats[projectedIndex * 3];
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 1 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3)
        {  //Colored Bias, Colored Dark, and Colored Flat        
            // Bias, dark and flat are all three-band, but the light is single-band, so band 0 of
            // each is used and one value is written per pixel.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // If band 0 of the flat is zero, the pixel is skipped, whatever the other flat
                    // bands hold.
                    float denominator = calibrationData.flatFloats[projectedIndex * 3];
                    if (denominator != 0.0f) {  //Avoid division by zero by guarding each pixel
                        float numerator = calibrationData.lightFloats[projectedIndex];
                        float bias = calibrationData.biasFloats[projectedIndex * 3];
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex * 3] - bias, response);
                        float pixelValue = (numerator - bias - response);
                        pixelValue *= ((float)calibrationData.biasOffsets[0] / denominator);
                        pixelValue += (float)calibrationData.maxPixel;
                        pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);

                        if (calibrationData.writeResult) {
                            calibrationData.lightFloats[projectedIndex] = pixelValue;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }            
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1)
        {  //Colored Light
            // From here on the light is three-band: each pixel is corrected once per band, and
            // each band is written at its own interleaved position. In this branch the bias, dark
            // and flat are all single-band, so one flat value, bias and response serve all three
            // bands.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    // A zero flat skips all three light bands of this pixel together.
                    if (denominator != 0.0f) {
                        float bias = calibrationData.biasFloats[projectedIndex];
                        // The response is computed once per pixel, before the band loop, and
                        // reused by each band.
                        response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);

                        // The band loop runs up to lightBands, which is 3 in every colored-light
                        // branch. This means biasOffsets must hold at least three entries.
                        for (int band = 0; band < calibrationData.lightBands; band++) {
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            // Light samples that are exactly zero are skipped and left at zero.
                            // This check exists only in the three-band light branches.
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      // Each band is scaled by its own biasOffsets entry but
                                      // divided by the same single flat value.
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                // Progress is still reported per row, not per band or per pixel.
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3)
        {  //Colored Light and Colored Flat
            // The flat is three-band here, so the zero check moves inside the band loop. Each band
            // is kept or skipped on its own flat value.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    // The bias and response are computed before any flat check. They are therefore
                    // evaluated even for pixels where all three flat bands are zero.
                    float bias = calibrationData.biasFloats[projectedIndex];
                    response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);

                    for (int band = 0; band < calibrationData.lightBands; band++) {
                        // The flat offset equals the light offset, so band b of the light is
                        // divided by band b of the flat.
                        float denominator = calibrationData.flatFloats[(projectedIndex * 3) + band];
                        if (denominator != 0.0f) {
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      // The per-band offset is paired with the per-band flat
                                      // value. For example, band 2 uses biasOffsets[2] divided by
                                      // flatFloats[pixel * 3 + 2].
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1)
        {  //Colored Light and Colored Dark
            // The dark is three-band here, while the flat and bias are single-band, so one flat
            // check covers all bands.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {
                        // A single-band bias is shared by all three light bands and all three dark
                        // bands.
                        float bias = calibrationData.biasFloats[projectedIndex];
                        for (int band = 0; band < calibrationData.lightBands; band++) {
                            // The response is recomputed for each band from that band's dark
                            // value. This happens before the zero-light check, so it runs even for
                            // bands that end up skipped.
                            response = applyResponseCurve(calibrationData.darkFloats[(projectedIndex * 3) + band] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 1 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3)
        {  //Colored Light, Dark, and Flat
            // Light, dark and flat are three-band here, with one single-band bias per pixel.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float bias = calibrationData.biasFloats[projectedIndex];
                    for (int band = 0; band < calibrationData.lightBands; band++) {
                        float denominator = calibrationData.flatFloats[(projectedIndex * 3) + band];
                        // A band whose flat value is zero is skipped before its response is
                        // computed, so that curve step is saved too.
                        if (denominator != 0.0f) {
                            // The dark and the flat use the same interleaved offset as the light
                            // band being corrected.
                            response = applyResponseCurve(calibrationData.darkFloats[(projectedIndex * 3) + band] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 1)
        {  //Colored Light and Colored Bias
            // Light and bias are three-band here, while the dark and flat are single-band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    if (denominator != 0.0f) {
                        for (int band = 0; band < calibrationData.lightBands; band++) {
                            // The bias changes per band, so the same single-band dark value gives
                            // a different curve input, and therefore a different response, for
                            // each band.
                            float bias = calibrationData.biasFloats[(projectedIndex * 3) + band];
                            // The response input is the pixel's one dark value minus this band's
                            // bias.
                            response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 1 && calibrationData.flatBands == 3)
        {  //Colored Light, Colored Bias, and Colored Flat
            // Light, bias and flat are three-band here, and the dark is single-band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    for (int band = 0; band < calibrationData.lightBands; band++) {
                        float denominator = calibrationData.flatFloats[(projectedIndex * 3) + band];
                        // The flat check happens per band, before that band's bias and response
                        // are read, so a skipped band costs only the flat read.
                        if (denominator != 0.0f) {
                            float bias = calibrationData.biasFloats[(projectedIndex * 3) + band];
                            // The single-band dark value is paired with each band's own bias.
                            response = applyResponseCurve(calibrationData.darkFloats[projectedIndex] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                      pixelValue -= bias;
                                      pixelValue -= response;
                                      pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                      pixelValue += (float)calibrationData.maxPixel;
                                      pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                      if (calibrationData.writeResult) {
                                          calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                      }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 1)
        {  //Colored Light, Colored Bias, and Colored Dark
            // Light, bias and dark are three-band here, with a single-band flat shared by all
            // bands.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    float denominator = calibrationData.flatFloats[projectedIndex];
                    // A zero flat value skips all three bands of this pixel.
                    if (denominator != 0.0f) {
                        for (int band = 0; band < calibrationData.lightBands; band++) {
                            float bias = calibrationData.biasFloats[(projectedIndex * 3) + band];
                            // The dark and bias for each band come from the same interleaved
                            // offset.
                            response = applyResponseCurve(calibrationData.darkFloats[(projectedIndex * 3) + band] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                pixelValue -= bias;
                                pixelValue -= response;
                                pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                pixelValue += (float)calibrationData.maxPixel;
                                pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                if (calibrationData.writeResult) {
                                    calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }
        else if (calibrationData.lightBands == 3 && calibrationData.biasBands == 3 && calibrationData.darkBands == 3 && calibrationData.flatBands == 3)
        {  //Colored Light, Colored Bias, Dark, and Flat
            // All four arrays are three-band here, so every lookup uses the interleaved offset of
            // the current band.
            for (y = startRow; y < endRow; y++) {  //Key:  x = column, y = row
                //Array is indexed by rows
                scaledIndex = calibrationData.width * y;
                for (x = 0; x < calibrationData.width; x++) {
                    projectedIndex = scaledIndex + x;
                    for (int band = 0; band < calibrationData.lightBands; band++) {
                        float denominator = calibrationData.flatFloats[(projectedIndex * 3) + band];
                        // Each band is skipped on its own zero flat value, independently of the
                        // other two bands.
                        if (denominator != 0.0f) {
                            float bias = calibrationData.biasFloats[(projectedIndex * 3) + band];
                            // The response input is this band's dark value minus this band's bias.
                            response = applyResponseCurve(calibrationData.darkFloats[(projectedIndex * 3) + band] - bias, response);
                            lightImageIndex = (projectedIndex * 3) + band;
                            float numerator = calibrationData.lightFloats[lightImageIndex];
                            if (numerator != 0.0f) {
                                float pixelValue = numerator;
                                pixelValue -= bias;
                                pixelValue -= response;
                                pixelValue *= ((float)calibrationData.biasOffsets[band] / denominator);
                                pixelValue += (float)calibrationData.maxPixel;
                                pixelValue = clampPixel(pixelValue, calibrationData.pivotLevel, calibrationData.enableCurve, x, y);
                                if (calibrationData.writeResult) {
                                    calibrationData.lightFloats[lightImageIndex] = pixelValue;
                                }
                            }
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }
                this.setProgress((int) (1.0d + (98d * (((double)y - (double)startRow) / ((double)endRow - (double)startRow)))));
            }
        }


        // A cancellation that arrives after the last row still causes an early return, and then
        // progress stays below 100.
        if (this.isCancelled()) {
            return null;
        }
        // Progress reaches 100 only when the selected branch finished all of its rows without
        // being cancelled.
        setProgress(100);
        return null;
    }  //Void computeCalibration()


    /**
     * The done() method runs on the event dispatch thread once the background work has ended,
     * whether it finished normally, threw an exception or was cancelled. Calling get() rethrows
     * any failure: an exception from computeCalibration, such as an array index out of bounds,
     * arrives wrapped in ExecutionException and is shown in a module error dialog under a fixed
     * label. Interruption and cancellation are ignored without any message.
     */
    @Override
    public void done() {  //Overrides SwingWorker.done()
        try {
            get();
        }
        catch (InterruptedException e) {
        }
        catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BiasDarkFlatCalibratorFloatWorker"));
        }
        catch (CancellationException e) {
        }
    }

    /**
     * Maps a dark-minus-bias value through a curve of three pieces. With a = curveParams[0], b =
     * curveParams[1], c = curveParams[2] and d = curveParams[3], the result is a*v up to c, then
     * a*v + b*(v-c)^2 up to d, and beyond d it continues as a straight line with slope
     * curveTailSlope. Every path assigns response again, so the result depends only on v and the
     * curve settings.
     */
    private float applyResponseCurve(float primaryData, float response)
    {
        if (primaryData <= calibrationData.curveParams[2]) {
              // For values at or below curveParams[2], the response is linear. For example, with a
              // = 1, c = 10 and v = 5, the response is 5.
              response = (float)calibrationData.curveParams[0] * primaryData;
        }
        else if (primaryData > calibrationData.curveParams[2] && primaryData <= calibrationData.curveParams[3]) {
              // Between curveParams[2] and curveParams[3], a squared term is added on top of the
              // linear term. For example, with a = 1, b = 0.5, c = 10 and v = 14, the response is
              // 14 + 0.5 * 16 = 22.
              response = (float)calibrationData.curveParams[0] * primaryData;
              response += ((float)calibrationData.curveParams[1] * (primaryData - (float)calibrationData.curveParams[2])
                                                               * (primaryData - (float)calibrationData.curveParams[2]));  //Squared offset term
        }
        else {
              // Beyond curveParams[3], the curve starts from its own value at d, which keeps it
              // continuous there, and then adds curveTailSlope times the distance past d. For
              // example, with a = 1, b = 0.5, c = 10, d = 20, curveTailSlope = 2 and v = 25, the
              // response is 20 + 50 + 10 = 80.
              response = (float)calibrationData.curveParams[0] * (float)calibrationData.curveParams[3];
              response += (float)calibrationData.curveParams[1] * ((float)calibrationData.curveParams[3] - (float)calibrationData.curveParams[2])
                                                                * ((float)calibrationData.curveParams[3] - (float)calibrationData.curveParams[2]);  //Squared offset term
              response += (float)calibrationData.curveTailSlope * (primaryData - (float)calibrationData.curveParams[3]);
        }
        return response;
    }  //float applyResponseCurve()


    /**
     * Clamps a corrected value to the range from 0 to maxPixel, which callers fill from
     * pivotLevel. A NaN input fails both comparisons and is returned unchanged. When clipRing
     * (callers pass enableCurve) is true, a value clamped from below is counted if tenPercent (the
     * column x) and ultraLowVoltage (the row y) both lie strictly inside the bounds tested below.
     */
    private float clampPixel(float primaryData, double maxPixel, boolean clipRing,
                                 int tenPercent, int ultraLowVoltage)
    {
        if (primaryData < 0) {
            // Negative values become 0. Only this branch can reach the counting step, so values
            // clamped at the top are never counted.
            primaryData = 0;
            //Count negative pixels clipped inside the bounded region
            if (clipRing) {
                // Both comparisons are strict, so a column exactly equal to clipXMax or to
                // clipYMin is not counted.
                if (tenPercent > calibrationData.clipXMax && tenPercent < calibrationData.clipYMin) {
                    // The row must lie strictly above clipYMax and strictly below clippedCount,
                    // which are the two fields this check compares against.
                    if (ultraLowVoltage > calibrationData.clipYMax && ultraLowVoltage < calibrationData.clippedCount) {
                        // The count is kept on the shared calibrationData rather than on this
                        // worker, and it rises even when writeResult is false.
                        ++calibrationData.processedCount;
                    }
                }
            }
        }
        else if (primaryData > maxPixel) {
            // Values above the limit are set to maxPixel, narrowed to float, while values inside
            // the range pass through unchanged.
            primaryData = (float)maxPixel;
        }

        return primaryData;
    }

    /**
     * SwingWorker calls this method on its worker thread after execute(). It hands off to
     * computeCalibration, whose null result is what get() later returns in done().
     */
    @Override
    protected Void doInBackground() {
        return computeCalibration();
    }

}  //class FlatFieldCalibrationWorker extends SwingWorker <Void, Void>
