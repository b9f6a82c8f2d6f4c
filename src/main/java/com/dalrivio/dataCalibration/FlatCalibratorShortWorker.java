package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * A swing worker class that corrects a range of rows of a short image frame for flat frames
 * 
 */

class FlatCalibratorShortWorker extends SwingWorker {
    /**
     * Rows are half-open: startRow is included and endRow is not. The owner's arrays are corrected
     * in place, so the workers must be given rows that do not overlap.
     */
    private int startRow, endRow;
     final FlatCalibrator owner;
    

    /**
     * Class constructor
     * @param owner the FlatCalibrator we are in
     * @param startRow int - the start row to correct
     * @param endRow int - the ending row to correct
     * 
     */
    
    FlatCalibratorShortWorker(FlatCalibrator owner, int startRow, int endRow) {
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
     *  Corrects the lightFrame for flat frames
     * 
     * @return null
     */
    
    protected Void calibrate() {
        int sourcePixel;                                                //a brief store for the source pixel correction
        int flatPixel;                                                  //a brief store for the flat field pixel correction
        int correctedPixel;
        
        if(isCancelled())
            return(null);                                               //bail if the user has cancelled the job

        // Progress goes from 1 at the start to 100 at the end. The rows fill the range from 1 to
        // 99.
        setProgress(1);                                                 //flag job start
        
        
        // Samples are stored row by row: one value per pixel for mono, three interleaved values
        // per pixel for RGB. Any other band pairing matches no branch, leaves the frame untouched
        // and still reports 100.
        if(owner.bandCount == 1 && owner.flatBandCount == 1) {          //one band flat and target
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;
                
                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    // Example: width 4000, row 2, column 5 gives index 8005. The RGB sample for
                    // band 1 there is at 8005 * 3 + 1 = 24016.
                    final int ij = iOffset + j;                         //translate to a single element index
                    
                    // Java shorts are signed. Masking with 0xffff reads them as unsigned 0..65535,
                    // so a stored -25536 reads as 40000.
                    sourcePixel = owner.sourceShorts[ij] & 0xffff;      //the source light frame
                    flatPixel = owner.flatShorts[ij] & 0xffff;          //the flat field

                    // A pixel under a zero flat is left as it was, not zeroed.
                    if(flatPixel == 0)                                  //avoid x/0
                        continue;

                    // The ratio is computed in double and then truncated toward zero. Source 1000,
                    // scale 2000, flat 1600 gives 1250; source 1001 gives 1251.25, which is stored
                    // as 1251.
                    correctedPixel = (int)(sourcePixel * (owner.scales[0] / flatPixel));
                    correctedPixel = clamp(correctedPixel, owner.maxValue);
                    
                    // The cast keeps the low 16 bits, so 40000 is stored as -25536 and reads back
                    // as 40000 through the mask.
                    owner.sourceShorts[ij] = (short)correctedPixel;     //store into raster
                }

                // Cancellation is only checked between rows, so a cancelled job leaves the frame
                // partly corrected.
                if(isCancelled())                                       //bail if the user has canceled the job
                    return(null);
                // Example: rows 0 to 100 at row 50 give 1 + 98 * 0.5 = 50, and the last row
                // reports 98.
                setProgress((int)(1.0 + 98.0 * (((double)i - startRow) / ((double)endRow - startRow))));
            }
        }

        else if(owner.bandCount == 1 & owner.flatBandCount == 3) {      //mono target and rgb flat 
            for(int i = startRow; i < endRow; i++) {                    //for each row
                final int iOffset = owner.width * i;

                for(int j = 0; j < owner.width; j++) {                  //for each column in each row
                    final int ij = iOffset + j;                         //translate to a single element index

                    sourcePixel = owner.sourceShorts[ij] & 0xffff;
                    flatPixel = owner.flatShorts[ij * 3] & 0xffff;      //just use the red band as a proxy for mono

                    if(flatPixel == 0)                                  //avoid x/0
                        continue;

                    correctedPixel = (int)(sourcePixel * (owner.scales[0] / flatPixel));
                    correctedPixel = clamp(correctedPixel, owner.maxValue);

                    owner.sourceShorts[ij] = (short)correctedPixel;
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
                    flatPixel = owner.flatShorts[ij] & 0xffff;          //a brief store for the flat field correction

                    if(flatPixel == 0)
                        continue;

                    for(int band = 0; band < owner.bandCount; band++) { //for each band
                        sourcePixel = owner.sourceShorts[ij * 3 + band] & 0xffff;

                        // A zero sample would stay zero anyway, so it is skipped.
                        if(sourcePixel == 0)
                            continue;

                        correctedPixel = (int)(sourcePixel * (owner.scales[band] / flatPixel));
                        correctedPixel = clamp(correctedPixel, owner.maxValue);

                        owner.sourceShorts[ij * 3 + band] = (short)correctedPixel;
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
                        flatPixel = owner.flatShorts[ij * 3 + band] & 0xffff;
                        
                        // Each band is tested on its own, so a zero in one flat band leaves only
                        // that band of the pixel unchanged.
                        if(flatPixel == 0)
                            continue;
                        
                        sourcePixel = owner.sourceShorts[ij * 3 + band] & 0xffff;
                        
                        if(sourcePixel == 0)
                            continue;
                        
                        correctedPixel = (int)(sourcePixel * (owner.scales[band] / flatPixel));
                        correctedPixel = clamp(correctedPixel, owner.maxValue);
                        
                        owner.sourceShorts[ij * 3 + band] = (short)correctedPixel;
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
	} catch (InterruptedException e) {                              //thread was interrupted while waiting
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("FlatCalibratorShortWorker"));
        } catch (CancellationException ignore) {}

    }
    
    
    /**
     * Bounds a corrected value to 0..maxValue. The comparison is made in double, and the cast
     * drops any fraction of maxValue.
     */
    private int clamp(int correctedPixel, double maxValue) {
        if(correctedPixel < 0)
            correctedPixel = 0;
        else
            if(correctedPixel > maxValue)
                correctedPixel = (int)maxValue;

        return(correctedPixel);
    }
    
    
    /**
     * Flatfield corrects a target short frame. Supports either mono or rgb flats and any supported targets
     * 
     * @return null
     */
     
    
    @Override
    protected Object doInBackground() {
        return(calibrate());
    }
    
}
