package com.dalrivio.dataCalibration;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * A swing worker class that handles either RGB color or mono light frames. This is the worker that actually
 * does the work of light pollution modelling calibration
 * 
 */

class LightPollutionRowWorker extends SwingWorker {
    /**
     * Rows are half-open: startRow is included and endRow is not. The light raster is written in
     * place, so the workers' rows must not overlap.
     */
    private int startRow, endRow;
    final LightPollutionCalibrationWorker owner;

    /**
     * Light pollution calibration frame worker constructor
     * 
     * @param owner the LightPollutionCalibrationWorker we are in
     * @param startRow int - the start row to process
     * @param endRow int - the ending row to process
     * 
     */

    LightPollutionRowWorker(LightPollutionCalibrationWorker owner, int startRow, int endRow) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;

        // Capping at the owner's height keeps the last task inside the frame, so the owner's
        // height must be set before this is built.
        if(this.endRow > owner.height)
            this.endRow = owner.height;
    }


    /**
     * Light pollution calibrates a light frame using the LightPollutionCalibrationWorker data
     *
     *
     * @return null
     */

    protected Void calibrate() {
        if(isCancelled())                                               //bail if the user has cancelled
            return(null);

        setProgress(1);

        for(int y = startRow; y < endRow; y++) {                        //row loop from start row to the end row
            for(int x = 0; x < owner.width; x++) {                      //column loop from first column to the last column
                double msb, v;

                for(int band = 0; band < owner.calibBands; band++) {
                    // Samples are read and written through the raster as doubles, whatever its
                    // storage type.
                    msb = ((BufferedImage)owner.calibration[1]).getRaster().getSampleDouble(x, y, band);     //target pixel in current band
                    
                    // Zero light samples stay zero rather than taking the model's correction.
                    if(msb == 0.0)                                      //skip empty pixels
                        continue;
                    
                    v = ((BufferedImage)owner.target[1]).getRaster().getSampleDouble(x, y, band); //calibration pixel in current band                
                    
                    // Subtracting the model removes its pattern, and adding the band mean keeps
                    // the overall level. Example: 500 - 120 + 100 = 480.
                    msb = msb - v + owner.weights[band];
                    msb = LightPollutionCalibrationWorker.clamp(msb, owner.scale);
                    
                    ((BufferedImage)owner.calibration[1]).getRaster().setSample(x, y, band, msb);
                }
            }

            // Cancellation is only checked between rows, so a cancelled job leaves the frame
            // partly corrected.
            if(isCancelled())                                           //bail if the user has cancelled
                return(null);
            // Example: rows 0 to 100 at row 50 give 1 + 98 * 0.5 = 50. The final 100 is set after
            // the loop.
            setProgress((int) (1 + (98.0 * (((double)y - startRow) / ((double)endRow - startRow)))));
        }


        if(isCancelled())                                               //bail if the user has cancelled
            return(null);

        setProgress(100);                                               //flag the job as completed
        return(null);
    }



    /**
     * Called when the task has completed. Reports any exception it threw.
     *
     */

    @Override
    public void done() {
        try {
            get();
	} catch (InterruptedException ignore) {                         //thread was interrupted while waiting
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("LightPollutionModelCalibratorWorker"));
        } catch (CancellationException ignore) {}
    }


    /**
     * Does the light pollution calibration
     *
     * @return null
     */

    @Override
    protected Object doInBackground() {
        return(calibrate());
    }

}
