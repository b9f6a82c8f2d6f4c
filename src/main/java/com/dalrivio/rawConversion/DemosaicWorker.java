package com.dalrivio.rawConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.demosaic.DemosaicerFAD;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This class extends SwingWorker to run the demosaicing of a CFA image in the background
 * during raw conversion.
 */
public class DemosaicWorker extends SwingWorker<BufferedImage, Object> {
    private BufferedImage inputImage;
    final LibRawConverter converter;

    /**
     * Creates the worker and appends the conversion details to the converter's log.
     *
     * @param rawConverter    the converter that holds the CFA settings and the conversion log
     * @param image           the CFA image to demosaic
     */
    public DemosaicWorker(LibRawConverter rawConverter, BufferedImage image) {

        converter = rawConverter;
        inputImage = image;

        // This text is appended when the worker is constructed, so each new worker adds it to the
        // log again, even if the worker is never executed.
        rawConverter.conversionDetails += "RAW CONVERSION DETAILS : applied the camera color matrix to demosaiced RGB pixels and the" + System.lineSeparator()
            + "RAW CONVERSION DETAILS : CFA grid is restored to perform Bayer Drizzle on camera color matrix corrected CFA pixels" + System.lineSeparator() + System.lineSeparator();
    }

    
    /**
     * Demosaics the image on the shared thread pool while reporting progress.
     *
     *@return - the demosaiced image, the input image if interrupted, or NULL if cancelled or failed
     */
    protected BufferedImage runDemosaic() {

        BufferedImage redrawnImageStats;
        DemosaicerFAD demosaicer;
        
        if (isCancelled()) {
            return null;
        }

        // Progress starts at 1, so 0 is never reported once the demosaic has begun.
        setProgress(1);
        
        demosaicer = new DemosaicerFAD(converter.cfaPattern, inputImage, converter.bandCount);
        // The demosaicer runs on the shared pool rather than on this worker's thread. This worker
        // only polls it, so it can forward progress and react to interruption.
        AstroPixelProcessor.primaryExecutor.submit(demosaicer);
        
        while (!demosaicer.isDone()) {

            try {
                // Polls every millisecond. An interrupt during the sleep cancels the demosaicer
                // and hands back the untouched input image instead of null.
                Thread.sleep(1L);
            } 
            catch (InterruptedException x) {

                demosaicer.cancel(true);
                demosaicer = null;
                return inputImage;
            }
            // SwingWorker.setProgress rejects values outside 0..100, so getProgress must stay
            // within 0..100. For example, 50 maps to 1 + 49 = 50, and 100 maps to 99. The final
            // 100 is set only after get().
            setProgress((int) (1.0 + 0.98 * demosaicer.getProgress()));
        }
        
        redrawnImageStats = null;
        try {
            // If get() is interrupted, fails or is cancelled, the result stays null. A failure
            // also shows the error dialog, and the method still reaches setProgress(100) below.
            redrawnImageStats = demosaicer.get();
        } 
        catch (InterruptedException x) {
        } 
        catch (ExecutionException x) {
            ModuleErrorDialog.showModuleError(x, new String("CFAHoleFixxer"));
        }
        catch (CancellationException x) {
            // CANCELLED BY USER
        }
        
        demosaicer = null;

        // Cancellation of this worker wins over a finished result, so null is returned even though
        // the demosaic completed.
        if (isCancelled()) {

            return null;
        }
        
        setProgress(100);
        
        return redrawnImageStats;
    }
    
    
    
    /**
     * Reports a failure of the background work on the event dispatch thread and releases the image.
     */
    @Override
    public void done() {

        // get() rethrows whatever doInBackground threw, wrapped in ExecutionException. This is the
        // only place such a failure reaches the user. Interruption and cancellation are ignored.
        try {
            get();
        } 
        catch (java.lang.InterruptedException x1) {
        } 
        catch (java.util.concurrent.ExecutionException x2) {
            ModuleErrorDialog.showModuleError(x2, new String("CFAHoleFixxerStarter"));
        }
        catch (CancellationException x3) {
            // CANCELLED BY USER
        }
        // Drops the reference to the input image once the work is over. The result itself is still
        // held by the worker.
        inputImage = null;
    }
    
    

    /**
     * Runs the demosaicing off the event dispatch thread.
     *
     * @return - the result of 'runDemosaic()'
     */
    @Override
    protected BufferedImage doInBackground() {

        return runDemosaic();
    }

    
    
} // End of the 'DemosaicWorker' SwingWorker
