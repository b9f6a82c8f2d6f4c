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
 * Runs a vignette calibration of a light frame against a calibration frame in the background. In
 * both frames element 1 must be a BufferedImage; in the calibration frame element 5 must be a
 * double[] model.
 */
public class VignetteCalibrationWorker extends SwingWorker {
    
    Object[] calibrationFrame;
    Object[] lightFrame;
    int calibrationWidth;
    int calibrationHeight;
    private int lightWidth;
    private int lightHeight;
    int lightBands;    
    double referenceLevel;    
    double[] calibrationModel;
    
    public VignetteCalibrationWorker(Object[] calibrationFrame, Object[] lightFrame) {
        this.calibrationFrame = calibrationFrame;
        this.lightFrame = lightFrame;
    }
    
    /**
     * This method carries the work of the worker: it checks the frame dimensions,
     * obtains the reference level of the light and runs the row workers
     */
    protected Void calibrate() {
        
        // we check if the thread needs to be canceled.
        if (isCancelled()) {
            return null;
        }
        // We set the initial progress.
        setProgress(1);
        
        // We detect the dimension of the model..
        calibrationModel = (double[]) calibrationFrame[5];
        calibrationWidth = ((BufferedImage) calibrationFrame[1]).getWidth();
        calibrationHeight = ((BufferedImage) calibrationFrame[1]).getHeight();
        
        lightWidth = ((BufferedImage) lightFrame[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage) lightFrame[1]).getRaster().getHeight();
        lightBands = ((BufferedImage) lightFrame[1]).getRaster().getNumBands();
                
        // if light and flat dimensions don' match.. we can't calibrate..
        if (calibrationWidth != lightWidth | calibrationHeight != lightHeight) {
            JTextArea calibrationWarning;
            calibrationWarning = new JTextArea();
            calibrationWarning.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
            calibrationWarning.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
            calibrationWarning.append(" the calibration frame has a dimension of: " + calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
            WarningDialog wd = new WarningDialog();
            wd.showWarningArea(calibrationWarning);  
            calibrationWarning = null;
            wd = null;
            return null;
        }
                
        // we detect the maximum pixel value..
        referenceLevel = Statistics.maxImageValue(lightFrame);
        
        // The rows are split into one contiguous block per worker.
        // we get the number of workers to be used..
        int WORKERS = AstroPixelProcessor.threadCount;
        // The +1 makes the WORKERS blocks always cover every row. Example: 1000 rows over 8
        // workers gives size 126, and the last block is clamped to 882–1000. With few rows,
        // trailing blocks can start past the end (10 rows over 8 workers: block 6 is 12–10) and
        // then hold no rows. workerCount must be at least 1.
        int size = calibrationHeight / WORKERS + 1;
        
        int[][] WORKERS_lines = new int [WORKERS][2];
        
        for (int i = 0; i < WORKERS; i++) {
            WORKERS_lines[i][0] = i * size;
            WORKERS_lines[i][1] = i * size + size;
            if (WORKERS_lines[i][1] > calibrationHeight) {
                WORKERS_lines[i][1] = calibrationHeight;
            }
        }
        
        // we check if the thread needs to be canceled.
        if (isCancelled()) {
            return null;
        }
                
        VignetteRowWorker[] workers = new VignetteRowWorker [WORKERS];
                
        for (int i = 0; i < WORKERS; i++) {           
            workers[i] = new VignetteRowWorker(this, WORKERS_lines[i][0], WORKERS_lines[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(workers[i]);
                        
        }
                        
        // we wait for each thread to have finished to join and finish all..
        int workProgress;
        // Workers are joined in submission order, polling every millisecond. Only worker 0 drives
        // the progress bar: a worker progress p is shown as 25 + 0.7·p, so 100 shows as 95.
        for (int i = 0; i < WORKERS; i++) {
            while (!workers[i].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Interrupted while waiting: every unfinished worker is cancelled and the
                    // method returns without reaching 100.
                    if (workers != null) {
                        for (int k = 0; k < WORKERS; k++) {
                            if (workers[k] != null) {
                                if (!workers[k].isDone()) {
                                    workers[k].cancel(true);
                                }
                                workers[k] = null;
                            }
                        }
                        workers = null;
                    }
                    return null;
                }
                if (i ==0) {
                    workProgress = (int) (workers[i].getProgress() * 0.7);
                    setProgress(25 + workProgress);
                }                
            }
            
            // get() surfaces a worker's failure. Any failure or cancellation cancels this worker,
            // and the check below then cancels the remaining ones.
            try {
                workers[i].get();
                workers[i] = null;
            }
            catch (InterruptedException ign) {
                cancel(true);
            }
            catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("VignetteModelCalibratorWorker"));
                cancel(true);
            }
            catch (CancellationException ignore) {
                cancel(true);
            }
            if (isCancelled()) {
                if (workers != null) {
                    for (int k = 0; k < WORKERS; k++) {
                        if (workers[k] != null) {
                            if (!workers[k].isDone()) {
                                workers[k].cancel(true);
                            }
                            workers[k] = null;
                        }
                    }
                    workers = null;
                }
                return null;
            }
		}
        
        workers = null;
        // The model reference is held only while the row workers run.
        calibrationModel = null;
        if (isCancelled()) {
            return null;
        }
        else {
            setProgress(100);
            return null;
        }
    }
    
    
    /**
     * this override the done() method to report errors of the background work and
     * release the frame references
     */
    @Override
    public void done() {
        
        // get() rethrows a failure from doInBackground so it reaches the error dialog;
        // cancellation and interruption are ignored. The frame references are dropped in every
        // case.
        try {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("VignetteModelCalibration"));
        }
        catch (CancellationException ignore) {}
        
        calibrationFrame = null;
        lightFrame = null;
        calibrationModel = null;
    }
    
    /**
     * This method clamp the values to be non negative and not exceed the maximum value.
     */
    static double clamp(double v, double maximum) {
        // NaN passes through unchanged because both comparisons are false. If maximum is negative,
        // the result is maximum.
        if (v < 0) {
            v = 0;
        }
        if (v > maximum) {
            v = maximum; 
        }
        return v;
    }
    
    @Override
    protected Object doInBackground() {
        return calibrate();
    }
}
