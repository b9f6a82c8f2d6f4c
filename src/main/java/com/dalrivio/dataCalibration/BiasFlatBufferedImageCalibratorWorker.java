/*
 * Applies bias and flat-field calibration to one block of rows of the raw image held by a shared
 * BufferedImageCalibrator, running as a SwingWorker on an executor. For each pixel it subtracts
 * the bias sample, divides by the flat sample, multiplies by the band's scale and adds the offset.
 * It then clamps the value to [0, maxValue] and, when writeBack is set, stores it in the raw
 * raster. Each worker gets its own row range from the calibrator, and the one shared value it
 * changes besides its own pixels is the negative-pixel counter, updated while holding the
 * calibrator's lock.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BiasFlatBufferedImageCalibratorWorker extends SwingWorker<Void, Void> {
    
    /**
     * Supplies the images (each as element 1 of its Object array), the dimensions, band counts,
     * scales and region; run must set width, height and the band counts before this worker is
     * built.
     */
    final BufferedImageCalibrator calibrator;
    /**
     * Half-open row range [startRow, endRow); a start at or past the end leaves every loop empty.
     */
    private int startRow, endRow;
    
    BiasFlatBufferedImageCalibratorWorker(final BufferedImageCalibrator calibrator, final int startRow, final int endRow) {
        super();
        Objects.requireNonNull(calibrator);
        this.calibrator = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;
        // The calibrator's last chunk can reach past the image, e.g. rows 882 to 1008 when height
        // is 1000, so the end is cut to the height to keep reads inside the raster.
        if(this.endRow > this.calibrator.height) {
            this.endRow = this.calibrator.height;
        }
    }
    
    /**
     * Chooses one loop from the band counts. Single-band raw uses band 0 of all three images.
     * Three-band raw pairs each raw band with band 0 of a single-band bias or flat, or with the
     * same band of a three-band one. Raw band counts other than 1 or 3, or bias or flat counts
     * other than 1 or 3 with three-band raw, change no pixels.
     */
    protected Void calibrate() {
        double flatDiff0, bias0, raw0, multiply0, result;
        // A worker cancelled while still queued returns here without touching any pixel.
        if (this.isCancelled()) {
            return null;
        }   
        // Progress starts at 1 and per-row updates stay below 99, so 100 is reported only after
        // the last row.
        setProgress(1);
        if(this.calibrator.rawBands == 1){
            for(int y = this.startRow; y < this.endRow; ++y) {
                for(int width = 0; width < this.calibrator.width; ++width) {
                    flatDiff0 = ((BufferedImage)this.calibrator.flat[1]).getRaster().getSampleDouble(width, y, 0) ;
                    // A zero flat sample would divide by zero, so such pixels keep their raw
                    // value; unlike the three-band loops, a zero raw sample is still calibrated
                    // here.
                    if(flatDiff0 != 0) {                
                        bias0 = ((BufferedImage)this.calibrator.bias[1]).getRaster().getSampleDouble(width, y, 0);
                        raw0 = ((BufferedImage)this.calibrator.raw[1]).getRaster().getSampleDouble(width, y, 0) - bias0;
                        // Example: raw 1200, bias 200, scale 1.0, flat 0.5 and offset 0 give (1200
                        // - 200) * (1.0 / 0.5) + 0 = 2000 before clamping.
                        multiply0 = this.calibrator.bandScales[0] / flatDiff0;
                        flatDiff0 = raw0 * multiply0 + this.calibrator.offset;
                        // The loop variable named width is the column index, passed as x to the
                        // region test in clamp.
                        flatDiff0 = clamp(flatDiff0, this.calibrator.maxValue, this.calibrator.countNegatives, width, y);
                    
                        // Without writeBack the value is still computed and clamped, so negatives
                        // are counted, but the raster is left unchanged.
                        if(this.calibrator.writeBack){
                            ((BufferedImage)this.calibrator.raw[1]).getRaster().setSample(width, y, 0, flatDiff0);
                        }
                    }                    
                }
                // Cancellation is checked once per row, so a cancelled worker finishes its current
                // row and leaves the later rows untouched.
                if (this.isCancelled()) {
                    return null;
                }
                // Example: rows 0 to 100 at y = 49 give (int)(1 + 98 * 0.49) = 49; inside the loop
                // endRow exceeds startRow, so the divisor is never zero.
                this.setProgress((int)(1d + 98d * (((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
            }
        }else
        if(this.calibrator.rawBands == 3){
            if(this.calibrator.biasBands == 1){
                if(this.calibrator.flatBands == 1){
                    
                    for(int y = this.startRow; y < this.endRow; ++y) {
                        for(int width = 0; width < this.calibrator.width; ++width) {
                            bias0 = ((BufferedImage)this.calibrator.bias[1]).getRaster().getSampleDouble(width, y, 0);
                            // One flat sample divides all three bands, so it is tested once per
                            // pixel, before the band loop.
                            flatDiff0 = ((BufferedImage)this.calibrator.flat[1]).getRaster().getSampleDouble(width, y, 0);
                            if(flatDiff0 != 0) {
                                for(int band = 0; band < this.calibrator.rawBands; ++band) {
                                    raw0 = ((BufferedImage)this.calibrator.raw[1]).getRaster().getSampleDouble(width, y, band);
                                    // In the three-band loops a zero raw sample is skipped, so it
                                    // never becomes an offset value or adds to the negative count.
                                    if(raw0 != 0){
                                        multiply0 = this.calibrator.bandScales[band] / flatDiff0;
                                        // The result goes into result, not flatDiff0, because
                                        // flatDiff0 still holds this pixel's flat sample for the
                                        // remaining bands.
                                        result = (raw0 - bias0) * multiply0 + this.calibrator.offset;
                                        result = clamp(result, this.calibrator.maxValue, this.calibrator.countNegatives, width, y);
                                        if(this.calibrator.writeBack){
                                            ((BufferedImage)this.calibrator.raw[1]).getRaster().setSample(width, y, band, result);
                                        }
                                    }
                                }
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        this.setProgress((int)(1d + 98d * (((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
                    }                    
                    
                }else
                if(this.calibrator.flatBands == 3){
                    
                    for(int y = this.startRow; y < this.endRow; ++y) {
                        for(int width = 0; width < this.calibrator.width; ++width) {
                            bias0 = ((BufferedImage)this.calibrator.bias[1]).getRaster().getSampleDouble(width, y, 0);
                            for(int band = 0; band < this.calibrator.rawBands; ++band) {
                                // Each band reads its own flat sample again, so overwriting
                                // flatDiff0 with the result below does not affect later bands.
                                flatDiff0 = ((BufferedImage)this.calibrator.flat[1]).getRaster().getSampleDouble(width, y, band);                            
                                if(flatDiff0 != 0) {
                                    raw0 = ((BufferedImage)this.calibrator.raw[1]).getRaster().getSampleDouble(width, y, band);
                                    if(raw0 != 0){
                                        multiply0 = this.calibrator.bandScales[band] / flatDiff0;
                                        flatDiff0 = (raw0 - bias0) * multiply0 + this.calibrator.offset;
                                        flatDiff0 = clamp(flatDiff0, this.calibrator.maxValue, this.calibrator.countNegatives, width, y);
                                        if(this.calibrator.writeBack){
                                            ((BufferedImage)this.calibrator.raw[1]).getRaster().setSample(width, y, band, flatDiff0);
                                        }
                                    }                                
                                }
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        this.setProgress((int)(1d + 98d * (((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
                    }

                }
            }else
            if(this.calibrator.biasBands == 3){
                if(this.calibrator.flatBands == 1){
                    
                    for(int y = this.startRow; y < this.endRow; ++y) {
                        for(int width = 0; width < this.calibrator.width; ++width) {
                            flatDiff0 = ((BufferedImage)this.calibrator.flat[1]).getRaster().getSampleDouble(width, y, 0);
                            if(flatDiff0 != 0) {
                                for(int band = 0; band < this.calibrator.rawBands; ++band) {
                                    // Bias is read per band while the flat stays band 0, so result
                                    // again keeps flatDiff0 intact.
                                    bias0 = ((BufferedImage)this.calibrator.bias[1]).getRaster().getSampleDouble(width, y, band);
                                    raw0 = ((BufferedImage)this.calibrator.raw[1]).getRaster().getSampleDouble(width, y, band);
                                    if(raw0 != 0){
                                        multiply0 = this.calibrator.bandScales[band] / flatDiff0;
                                        result = (raw0 - bias0) * multiply0 + this.calibrator.offset;
                                        result = clamp(result, this.calibrator.maxValue, this.calibrator.countNegatives, width, y);
                                        if(this.calibrator.writeBack){
                                            ((BufferedImage)this.calibrator.raw[1]).getRaster().setSample(width, y, band, result);
                                        }
                                    }
                                }
                            }
                        }                        
                        if (this.isCancelled()) {
                            return null;
                        }
                        this.setProgress((int)(1d + 98d * (((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
                    }
                }else
                if(this.calibrator.flatBands == 3){
                    
                    for(int y = this.startRow; y < this.endRow; ++y) {
                        for(int width = 0; width < this.calibrator.width; ++width) {
                            for(int band = 0; band < this.calibrator.rawBands; ++band) {
                                // Raw is tested first, so bias and flat are read only for nonzero
                                // raw samples.
                                raw0 = ((BufferedImage)this.calibrator.raw[1]).getRaster().getSampleDouble(width, y, band);
                                if(raw0 != 0){
                                    bias0 = ((BufferedImage)this.calibrator.bias[1]).getRaster().getSampleDouble(width, y, band);
                                    flatDiff0 = ((BufferedImage)this.calibrator.flat[1]).getRaster().getSampleDouble(width, y, band);
                                    if(flatDiff0 != 0) {
                                        multiply0 = this.calibrator.bandScales[band] / flatDiff0;
                                        flatDiff0 = (raw0 - bias0) * multiply0 + this.calibrator.offset;
                                        flatDiff0 = clamp(flatDiff0, this.calibrator.maxValue, this.calibrator.countNegatives, width, y);
                                        if(this.calibrator.writeBack){
                                            ((BufferedImage)this.calibrator.raw[1]).getRaster().setSample(width, y, band, flatDiff0);
                                        }                                
                                    }
                                }
                            }                        
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        this.setProgress((int)(1d + 98d * (((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
                    }
                }
            }
        }
        if (this.isCancelled()) {
            return null;
        }
        this.setProgress(100);
        return null;
    }
    
    /**
     * SwingWorker calls done on the Swing event thread once calibrate ends or the worker is
     * cancelled; get rethrows an exception from calibrate wrapped in ExecutionException, which is
     * shown in a dialog, while interruption and cancellation produce no message.
     */
    @Override
    public void done() {
        try{
            this.get();
        }catch(InterruptedException e){
        }catch(ExecutionException e){
            ModuleErrorDialog.showModuleError(e, new String("BiasFlatBufferedImageCalibratorWorker"));
        }catch(CancellationException e){
        }
    }
    
    /** Clamps to [0, maxValue]; negatives inside the region are counted when requested. */
    private double clamp(final double val, final double maxValue, final boolean countNeg, final int x, final int y){
        double result = val;
        if(result < 0d){
            result = 0d;
            // The bounds are exclusive, so edge pixels are clamped but not counted; with
            // regionMinX 10, a pixel at x = 10 is not counted.
            if(countNeg && x > this.calibrator.regionMinX && x < this.calibrator.regionMaxX && y > this.calibrator.regionMinY && y < this.calibrator.regionMaxY){
                // Workers on other row ranges increment the same counter, so holding the
                // calibrator's lock keeps updates from being lost.
                synchronized (this.calibrator) {
                    ++this.calibrator.negativeCount;
                }
            }
        }else{
            // Values above maxValue are cut to it; 0, maxValue and everything between pass through
            // unchanged.
            if(result > maxValue){
                result = maxValue;
            }
        }
        return result;
    }
    @Override
    protected Void doInBackground() {
        return calibrate();
    }
}
