package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * A swing worker class that corrects a range of rows of a float image frame for flat frames
 * 
 */

class FlatCalibratorFloatWorker extends SwingWorker {
    /**
     * Rows are half-open: startRow is included and endRow is not. The owner's arrays are corrected
     * in place, so the workers must be given rows that do not overlap.
     */
    private int startRow, endRow;
     final FlatCalibrator owner;
    

    /**
     * Class constructor. Corrects an image for flat frames
     * 
     * @param owner the FlatCalibrator we are in
     * @param startRow int - the start row to correct
     * @param endRow int - the ending row to correct
     */
    
    FlatCalibratorFloatWorker(FlatCalibrator owner, int startRow, int endRow) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow; 

        // Capping at the owner's height keeps the last task inside the frame. A start at or past
        // the height gives an empty range and no work.
        if(this.endRow > owner.height)
            this.endRow = owner.height;
    }
    
    
    /**
     * Corrects the lightFrame for flat frames
     * 
     * @return null
     */

    protected Void calibrate() {
        float sourcePixel;                                              //a brief store for the source pixel correction
        float flatPixel;                                                //a brief store for the flat field pixel correction
        float correctedPixel;
        
        if(isCancelled())
            return(null);                                               //bail if the user has cancelled the job

        // Progress goes from 1 at the start to 100 at the end. The rows fill the range from 1 to
        // 99.
        setProgress(1);                                                 //flag job start
        
        
        // Samples are stored row by row: one value per pixel for mono, three interleaved values
        // per pixel for RGB. Any other band pairing matches no branch, leaves the frame untouched
        // and still reports 100.
        if(owner.bandCount == 1 & owner.flatBandCount == 1) {           //mono target and mono flat
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;
                
                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    // Example: width 4000, row 2, column 5 gives index 8005. The RGB sample for
                    // band 1 there is at 8005 * 3 + 1 = 24016.
                    final int ij = iOffset + j;                         //translate to a single element index
                    
                    sourcePixel = owner.sourceFloats[ij];               //the source light frame
                    flatPixel = owner.flatFloats[ij];                   //the flat field

                    // A pixel under a zero flat is left as it was, not zeroed.
                    if(flatPixel == 0.0f)                               //avoid x/0
                        continue;

                    // Example: source 1000, scale 2000, flat 1600 gives 1000 * 1.25 = 1250, which
                    // is then bounded to 0..maxValue.
                    correctedPixel = sourcePixel * ((float)owner.scales[0] / flatPixel);
                    correctedPixel = clamp(correctedPixel, owner.maxValue);

                    owner.sourceFloats[ij] = correctedPixel;            //store into raster
                }

                // Cancellation is only checked between rows, so a cancelled job leaves the frame
                // partly corrected.
                if(isCancelled())                                       //bail if the user has canceled the job
                    return(null);
                // Example: rows 0 to 100 at row 50 give 1 + 98 * 0.5 = 50, and the last row
                // reports 98. The division cannot be by zero, because an empty range never enters
                // the loop.
                setProgress((int)(1.0 + 98.0 * (((double)i - startRow) / ((double)endRow - startRow))));
            }
        }

        else if(owner.bandCount == 1 & owner.flatBandCount == 3) {      //mono target and rgb flat 
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;

                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    final int ij = iOffset + j;                         //translate to a single element index

                    sourcePixel = owner.sourceFloats[ij];
                    // The first of the three interleaved flat values stands in for the whole
                    // pixel.
                    flatPixel = owner.flatFloats[ij * 3];

                    if(flatPixel == 0.0f)                               //avoid x/0
                        continue;

                    correctedPixel = sourcePixel * ((float)owner.scales[0] / flatPixel);
                    correctedPixel = clamp(correctedPixel, owner.maxValue);

                    owner.sourceFloats[ij] = correctedPixel;
                }

                if(isCancelled())                                       //bail if the user has canceled the job
                    return(null);
                setProgress((int)(1.0 + 98.0 * (((double)i - startRow) / ((double)endRow - startRow))));
            }
        }

        else if(owner.bandCount == 3 && owner.flatBandCount == 1) {     //monochromatic flat
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;

                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    final int ij = iOffset + j;                         //translate to a single element number

                    // One flat value divides all three bands of the pixel, and each band uses its
                    // own scale.
                    flatPixel = owner.flatFloats[ij];                   //a brief store for the flat field correction

                    if(flatPixel == 0.0f)
                        continue;

                    for(int band = 0; band < owner.bandCount; band++) { //for each band
                        sourcePixel = owner.sourceFloats[ij * 3 + band];

                        // A zero sample would stay zero anyway, so it is skipped.
                        if(sourcePixel == 0.0f)
                            continue;

                        correctedPixel = sourcePixel * ((float)owner.scales[band] / flatPixel);
                        correctedPixel = clamp(correctedPixel, owner.maxValue);
                        
                        owner.sourceFloats[ij * 3 + band] = correctedPixel;
                    }
                }


                if(isCancelled())
                    return(null);   
                setProgress((int)(1.0 + 98.0 * (((double)i - startRow) / ((double)endRow - startRow))));
            }
        }


        else if(owner.bandCount == 3 && owner.flatBandCount == 3) {
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;

                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    final int ij = iOffset + j;                         //translate to a single element number

                    for(int band = 0; band < owner.bandCount; band++) { //for each band
                        flatPixel = owner.flatFloats[ij * 3 + band];
                        
                        // Each band is tested on its own, so a zero in one flat band leaves only
                        // that band of the pixel unchanged.
                        if(flatPixel == 0.0f)
                            continue;
                        
                        sourcePixel = owner.sourceFloats[ij * 3 + band];
                        
                        if(sourcePixel == 0.0f)
                            continue;
                        
                        correctedPixel = sourcePixel * ((float)owner.scales[band] / flatPixel);
                        correctedPixel = clamp(correctedPixel, owner.maxValue);
                        
                        owner.sourceFloats[ij * 3 + band] = correctedPixel;
                    }
                }

                if(isCancelled())
                    return(null);
                setProgress((int)(1.0 + 98.0 * (((double)i - startRow) / ((double)endRow - startRow))));
            }
        }



        if(isCancelled())                                               //bail if the user has canceled the job
            return(null);

        setProgress(100);                                               //flag job completion

        return(null);
    }

    
        
    /**
     * Reports any exception thrown while calibrating
     * 
     */
    
    @Override
    public void done() {
        // get() rethrows whatever calibrate threw, wrapped in an ExecutionException. Interruption
        // and cancellation are not reported.
        try {
            get();
	} catch (InterruptedException ignore) {                         //thread was interrupted while waiting
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("FlatCalibratorFloatWorker"));
        } catch (CancellationException ignore) {}

    }
    
    
    /**
     * Bounds a corrected value to 0..maxValue. Values in between are returned unchanged.
     */
    private float clamp(float correctedPixel, double maxValue) {
        if(correctedPixel < 0.0f)
            correctedPixel = 0.0f;
        else
            if(correctedPixel > maxValue)
                correctedPixel = (float)maxValue;

        return(correctedPixel);
    }
    
    
    /**
     * Flatfield corrects a target float frame. Supports either mono or rgb flats and any supported targets
     * 
     * @return null
     */
     
    
    @Override
    protected Object doInBackground() {
        return(calibrate());
    }
    
}
