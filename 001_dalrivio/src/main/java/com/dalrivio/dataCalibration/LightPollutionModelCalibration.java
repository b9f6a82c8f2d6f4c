package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Corrects a specified light frame for light pollution using a light pollution model frame
 * 
 */

public class LightPollutionModelCalibration extends SwingWorker {
    /**
     * In each frame array, index 1 holds the BufferedImage, and index 5 of the calibration frame
     * holds the per-band means. The row workers read these package fields, so they must be set
     * before the workers are built.
     */
    Object[] calibrationFrame, lightFrame;
    int width, height;
    private int lightWidth, lightHeight;
    int bandCount;
    double maxValue;
    double[] bandMeans;
    

    /**
     * Class constructor
     * 
     * @param calibrationFrame Object[] - A light pollution model frame
     * @param lightFrame Object[] - A light frame to be corrected using the light pollution model frame
     * 
     */
    
    public LightPollutionModelCalibration(Object[] calibrationFrame, Object[] lightFrame) {
        this.calibrationFrame = calibrationFrame;
        this.lightFrame = lightFrame;
    }
    
    
    /**
     * Subtractively corrects a light frame for light pollution
     * 
     * @return null
     */
    
    protected Void calibrate() {
        if(isCancelled())
            return(null);                                               //bail if the user has cancelled the job
        
        setProgress(1);                                                 //flag job start
        
        // The row workers read the band means, so they are released only after every worker has
        // finished.
        bandMeans = (double[])calibrationFrame[5];
        
        // The size comes from the model and the band count from the light frame. Workers read the
        // model in every light band, so the model needs at least as many bands.
        width = ((BufferedImage)calibrationFrame[1]).getWidth();
        height = ((BufferedImage)calibrationFrame[1]).getHeight();
        
        lightWidth = ((BufferedImage)lightFrame[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage)lightFrame[1]).getRaster().getHeight();
            
        bandCount = ((BufferedImage)lightFrame[1]).getRaster().getNumBands();       
        
        // On a size mismatch the light frame is left unchanged, and the job ends with progress
        // still at 1.
        if((width != lightWidth) | (height != lightHeight)) {           //incompatible light frames
            JTextArea area = new JTextArea();
            
            area.append(" Light pollution correction is not possible due to different frame dimensions"
             + System.lineSeparator());    
            area.append(" the light to be calibrated has a dimension of: " + lightWidth + " x "
                    + lightHeight + System.lineSeparator());
            area.append(" the calibration frame has a dimension of: " + width + " x "
                    + height + System.lineSeparator());
            
            new WarningDialog().showWarningArea(area);
            
            return(null);
        }
        
        if(((BufferedImage)calibrationFrame[1]).getRaster().getNumBands() < bandCount) {   //too few model bands
            JTextArea area = new JTextArea();
            
            area.append(" Light pollution correction is not possible due to different band counts"
             + System.lineSeparator());
            
            new WarningDialog().showWarningArea(area);
            
            return(null);
        }
        
        maxValue = Statistics.maxImageValue(lightFrame);                //safety bounds for bit depths
        
        final int nTasks = AstroPixelProcessor.threadCount;             //establish number of tasks to be run
        // Adding one row makes the tiles cover the whole height despite integer division. Example:
        // height 1000 and 8 tasks give 126 rows per tile, and the last tile runs 882 to 1008,
        // capped to 1000.
        final int tileHeight = (height / nTasks) + 1;                   //determine how many rows to assign per task
        final int[][] tiles = new int[nTasks][2];                       //task array for first and last rows to process

        for(int index = 0; index < nTasks; index++) {                   //establish start and end row for each image task
            tiles[index][0] = index * tileHeight;
            tiles[index][1] = (index * tileHeight) + tileHeight;

            // With more tasks than rows, the trailing tiles start at or past the height and do no
            // work. Example: height 5 and 8 tasks give tiles 5..5, 6..5 and 7..5.
            if(tiles[index][1] > height)
                tiles[index][1] = height;
        }


        if(isCancelled()) {
            return(null);                                               //bail if the user has cancelled the job
        }
        
        LightPollutionModelCalibratorWorker[] channelWorkers = new LightPollutionModelCalibratorWorker[nTasks];        
        
        for(int i = 0; i < nTasks; i++) {                               //for each task
            //create the image worker
            channelWorkers[i] = new LightPollutionModelCalibratorWorker(this, tiles[i][0], tiles[i][1]);


            // All workers write to the same light raster, each in its own rows.
            AstroPixelProcessor.primaryExecutor.submit(channelWorkers[i]);  //start it running
        }


        for(int i = 0; i < nTasks; i++) {                               //for each task
            // Polling every millisecond, rather than blocking in get, lets the first task's
            // progress be relayed while it runs.
            while(!channelWorkers[i].isDone()) {                        //wait until the task is done
                try {
                    Thread.sleep(1);                                    //wait one millisecond
                } catch (InterruptedException e1) {
                    if(channelWorkers != null) {
                        for(int j = 0; j < nTasks; j++) {               //for each image channel worker
                            if(channelWorkers[j] != null) {
                                if(!channelWorkers[j].isDone())         //ask that it finish immediately if it is not done
                                    channelWorkers[j].cancel(true);
                                channelWorkers[j] = null;               //and kill it
                            }
                        }
                        
                        channelWorkers = null;
                    }
                    
                    return(null);
                }
                
                // Only the first task drives the shown progress, mapped from 0..100 onto 25..95.
                if(i == 0)
                    setProgress((int)((channelWorkers[i].getProgress() * 0.70) + 25.0));
            }

            
            try {
               // A failed or cancelled worker cancels this whole job, and the block below then
               // cancels the remaining workers.
               channelWorkers[i].get();                                 //throws an execution exception if the task threw an exception
               channelWorkers[i] = null;
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch(ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("LightPollutionModelCalibratorWorker"));
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }

            if(isCancelled()) {
                if(channelWorkers != null) {
                    for(int j = 0; j < nTasks; j++) {                   //for each image channel worker
                        if(channelWorkers[j] != null) {
                            if(!channelWorkers[j].isDone())             //ask that it finish immediately if it is not done
                                channelWorkers[j].cancel(true);
                            channelWorkers[j] = null;                   //and kill it
                        }
                    }
                    
                    channelWorkers = null;
                }
                    return(null);                                       //bail if the user has cancelled the job
            }
        }


        channelWorkers = null;
        bandMeans = null;

        if(isCancelled()) {
            return(null);                                               //bail if the user has cancelled the job
        }    
        
        setProgress(100);                                               //flag job completion
            
        return(null);
    }
    
    
    /**
     * Reports any exception thrown while calibrating and releases the frames
     * 
     */

    @Override
    public void done() {
        try {
            get();
	} catch (InterruptedException ignore) {
       } catch(ExecutionException e) {                                  //thread threw an exception
           ModuleErrorDialog.showModuleError(e, new String("LightPollutionModelCalibration"));
        } catch (CancellationException ignore) { /*cancelled, not a problem*/ } 

        // The frame references are dropped once the outcome is known, so the images can be
        // collected.
        calibrationFrame = null;
        lightFrame = null;
        bandMeans = null;
    }
    
    
    /**
     * Bounds a value to 0..maxValue. The row workers share this method.
     */
    static double clamp(double correctedPixel, double maxValue) {
        if(correctedPixel < 0)
            correctedPixel = 0;
        if(correctedPixel > maxValue)
            correctedPixel = maxValue;
        
        return(correctedPixel);
    }
    
    
    /**
     * Light pollution corrects a light frame
     * 
     * @return null
     */
     

    @Override
    protected Object doInBackground() {
        return(calibrate());
    }
    
}
