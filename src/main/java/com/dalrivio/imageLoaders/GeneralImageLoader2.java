/*
 * Loads one image file through a FrameLoader after a fixed 500 ms delay. The colour gains, white
 * balance, CFA and demosaic settings are read from the main window's controls at that moment. The
 * loader runs on the secondary executor while run polls it every millisecond, cancelling it if
 * this thread is interrupted. When the loaded frame is calibrated, the double[] in slot 42 of its
 * result goes into column 10 of the MainWindow.lightCalibrationDetails row with the same file
 * path. Completion, cancellation and failure are each reported by a small task queued on the Swing
 * event thread.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public class GeneralImageLoader2 implements Runnable {
  
    /**
     * Passed to FrameLoader as its task name.
     */
    private final String imageName;
  
    final File imageFile;

    private final Object[][] imageTable;  //null when constructed without an image table.
    /**
     * Row of imageTable that describes this file; -1 when there is no table, and read only when
     * imageTable is not null.
     */
    private final int index;
    
    /**
     * Milliseconds run waits before starting the load.
     */
    protected final static int loadDelay = 500;


    public GeneralImageLoader2 (String taskName, File imageFile, Object[][] imageTable, int index) {
        
        this.imageName = taskName;
        this.imageFile = imageFile;
        this.imageTable = imageTable;        
        this.index = index;        
    }

    
    /**
     * Without a table, run uses the frame type "Light".
     */
    public GeneralImageLoader2 (String taskName, File imageFile) {
        
        this.imageName = taskName;
        this.imageFile = imageFile;
        this.imageTable = null;
        this.index = -1;        
    }


    @Override
    public void run() { 

        try {
            // An interrupt during this wait ends run silently, with no console line and no
            // completion or cancel task.
            Thread.sleep(loadDelay);
        } catch (InterruptedException ex) {
            return;
        }

        // ---------------------  Start image load -------------------

        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Image Loader: " + imageFile.toString());
        
        
        // get frame type:
        String imageType;
        // Column 1 of the file's table row holds the text that frameTypeOf maps to a frame type.
        if (imageTable != null)
            imageType = MainWindow.frameTypeOf((String)imageTable[index][1]);
        else imageType = "Light";

        
        // Slider values are in thousandths, so a slider at 1000 gives a gain of 1.0.
        double redGain   = RgbSliderPanel.redSlider.getValue() / 1000.0D;
        double greenGain = RgbSliderPanel.greenSlider.getValue() / 1000.0D;
        double blueGain  = RgbSliderPanel.blueSlider.getValue() / 1000.0D; 

        boolean isLightRed = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
        
        String processedImageType = "linearImage";

        boolean forceBlackout = AstroPixelProcessor.secondOptionBox.isSelected();
        boolean wideFrame = AstroPixelProcessor.forceCfaBox.isSelected();   

        String demosaicMode = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());

        // Selections at indices 17 to 22 of demosaicModes are replaced by the mode at index 10
        // before the loader sees them.
        if (demosaicMode.equals (DemosaicWorker.demosaicModes[17]) ||
            demosaicMode.equals (DemosaicWorker.demosaicModes[18]) ||    
            demosaicMode.equals (DemosaicWorker.demosaicModes[19]) ||    
            demosaicMode.equals (DemosaicWorker.demosaicModes[20]) ||    
            demosaicMode.equals (DemosaicWorker.demosaicModes[21]) ||    
            demosaicMode.equals (DemosaicWorker.demosaicModes[22])
                )
            demosaicMode = DemosaicWorker.demosaicModes[10];
        
        String debayerPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

        FrameLoader loader = new FrameLoader(imageName, processedImageType, false, imageFile,
            redGain, greenGain, blueGain, isLightRed, demosaicMode, debayerPattern, wideFrame,
            true, false,
            null, null, false,
            null, null, false,
            null, null, false,
            null, null, false,
            null, 0, null,
            AstroPixelProcessor.normalizationMethods[0], null, false, false, false,
            1.0D, 1.0D,
            null, false,
            MainWindow.noBlurString, null, null,
            null, "getComposition", false, 0.0D, imageType,
            false, null, false, AstroPixelProcessor.defaultLevel, AstroPixelProcessor.defaultLevel, false, 
            1.0D, false, 1.0D, false, 1.0D, forceBlackout);                 

        // The loader runs on another executor so this thread stays free to watch for interrupts
        // and cancel it.
        Future loaderFuture = AstroPixelProcessor.secondaryExecutor.submit(loader);
        
        while (!loaderFuture.isDone())  {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Sleep clears the flag when it throws, so setting it again lets the check below
                // see the interrupt.
                Thread.currentThread().interrupt();
            }   
            if (Thread.currentThread().isInterrupted())  {
                // A cancelled future reports isDone, so the polling loop ends on its next test.
                loaderFuture.cancel(true);
                loader = null;                       
            }           
        }
        
        Object[] imageData = null;
        
        // Returns before any Swing task is queued, so an interrupt produces no cancel notice.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }        
        
        try {
            // Throws for a failed or cancelled load, which sends those cases to the catch blocks
            // before isCalibrated is read.
            loaderFuture.get();
            
            if (loader.isCalibrated()) {

                // Returns the same result as the previous get; only slot 42 is used.
                imageData = (Object[]) loaderFuture.get();

                double[] rmsVsMediansMap = null;
                // When slot 42 is null, the code still goes on and stores null in the matching
                // row.
                if (imageData[42] != null) 
                    rmsVsMediansMap = (double[]) imageData[42];
                
                imageData = null;
                
                File loadedFile = loader.getImageFile();
                
                int count = MainWindow.lightCalibrationDetails.length;  
                // Files are matched by path string. Only the first match gets column 10; no match
                // leaves the table unchanged.
                for (int i = 0; i < count; i++) { 
                    File currentFile = (File) MainWindow.lightCalibrationDetails[i][0];
                    if (loadedFile.toString().equals(currentFile.toString())) {
                        MainWindow.lightCalibrationDetails[i][10] = rmsVsMediansMap;
                        currentFile = null;
                        break;
                    }
                    currentFile = null;
                }
                
                count = 0;
                loadedFile = null;
            }
            
            // Reached for every successful load, calibrated or not, and sets the progress bar to
            // 100 on the event thread.
            SwingUtilities.invokeLater (new ProgressCompleter(this));
      
        }  catch (InterruptedException | CancellationException e) {
                // The cancel notice is shown on the event thread.
                SwingUtilities.invokeLater(new FrameLoadCancelTask(this));                
            } catch (ExecutionException e) {
                // The failure notice is queued before the error dialog is shown.
                SwingUtilities.invokeLater(new FrameLoadFailureTask(this));
                ModuleErrorDialog.showModuleError (e, "GeneralImageLoader");
                e = null;
            }
        
        imageData = null;
        loaderFuture = null;
    }
    
    
}
