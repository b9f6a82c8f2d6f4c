/*
 * Builds bad pixel maps on a SwingWorker background thread as one step of the calibration run.
 * createBadPixelMaps first waits for the calibration run to start and for the frame list to
 * settle, then copies the frame table. If the matching flags are set, it loads each enabled dark
 * row and each enabled flat row with a FrameLoader on AstroPixelProcessor.secondaryExecutor, turns
 * the loaded frame into a map with CfaMapCreator or MonochromeMapCreator, and queues that map in
 * CalibrationPanel.pendingFrames. When a final map is requested, it waits for
 * CalibrationPanel.masterCreationDone and passes the queue and the shared counters to
 * CreateTheActualBPMsTask, whose files done() loads back into the frame list. Progress is reported
 * through setProgress and forwarded to IntegrationPanel.progressMonitor, and most of the shared
 * state lives in static CalibrationPanel fields.
 */
package com.dalrivio.calibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.integration.IntegrationPanel;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * The worker is also its own PropertyChangeListener, so one object both produces progress values
 * and forwards them to the shared progress monitor.
 */
public class BadPixelMapTask extends SwingWorker
    implements PropertyChangeListener {

    /**
     * When true, enabled dark rows become maps. When false, enabled rows of frame type 2 are only
     * counted into CalibrationPanel.processedCount.
     */
    private boolean useDarks;
    private boolean useFlats;
    /**
     * Controls whether createBadPixelMaps waits for master creation and then runs
     * CreateTheActualBPMsTask. When it is false the worker returns null, and done() loads nothing.
     */
    private boolean buildFinalMap;
    /**
     * Mirrors buildFinalMap, because done() reads it to decide whether
     * CalibrationPanel.darkOnlySkipped is set.
     */
    private boolean finalMapRequested;
    /**
     * Passed unchanged to every CfaMapCreator and MonochromeMapCreator this worker starts.
     */
    private ArrayList al_frameList;
    /**
     * Passed unchanged to each map creator together with al_frameList.
     */
    private boolean bKeepIntermediates;
    File file_outputDir;
   
    /**
     * Only stores the settings and resets shared flags. No waiting or loading starts until the
     * executor runs doInBackground.
     */
    public BadPixelMapTask(boolean useDarks, boolean useFlats, boolean buildFinalMap,
            ArrayList al_frameList, boolean bKeepIntermediates, File file_outputDir) {
        super();
        // Resets the shared flag only when no final map is requested. done() sets it back to true
        // once the worker has finished.
        if (!buildFinalMap) CalibrationPanel.biasSkipped = false;
        this.useDarks = useDarks;
        this.useFlats = useFlats;
        this.buildFinalMap = buildFinalMap;
        if (!buildFinalMap) finalMapRequested = false;
        else finalMapRequested = true;
        this.al_frameList = al_frameList;
        this.bKeepIntermediates = bKeepIntermediates;
        this.file_outputDir = file_outputDir;
    }
    
    //forward progress changes to the progress monitor
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Only progress events are handled. The monitor gets the new percentage together with a
        // matching status text.
        if ("progress" == pce.getPropertyName()) {
            int progress = (Integer) pce.getNewValue();
            IntegrationPanel.progressMonitor.setProgress(progress);
            String message =
                    String.format(
                    "Completed %d%% \n", progress);
            IntegrationPanel.progressMonitor.setStatus(message);
            // If the user cancels the monitor, this worker is cancelled with interruption, which
            // stops the sleep polling in createBadPixelMaps. A finished worker needs no action
            // here.
            if (IntegrationPanel.progressMonitor.isCancelled()
                    || isDone()) {
                if (IntegrationPanel.progressMonitor.isCancelled()) cancel(true);
                else if (isDone()) {
                    
                }
            } 
        } 
    }
    
    
    /**
     * Runs on the background thread and returns the final map files, or null when no final map is
     * built, when the run is cancelled, or when any wait is interrupted. It first polls every 250
     * ms until CalibrationPanel.calibrationRunning becomes true, so the worker can be started
     * before the calibration run that it reports into.
     */
    protected File[] createBadPixelMaps() {
        
        //wait for the calibration run to start
        while (!CalibrationPanel.calibrationRunning) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ie) {
                // An interrupt during this first wait ends the worker quietly with null, before
                // any shared counter has been touched.
                return null;
            }
        }
        
        File[] file_badPixelMaps = null;
        
        // Every cancellation check below returns null. done() then gets a CancellationException
        // from get() and cancels the other calibration tasks.
        IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Creating bad pixel map(s)...");
        if (isCancelled()) return null;
        
        //set progress
        CalibrationPanel.progressCounter++;
        // Progress maps a fraction f of the current calibration step onto a 0 to 90 scale:
        // ((progressCounter-1)*progressStep + f*progressStep)*90. Example: with the counter at 2
        // and a step of 0.5, f = 0.01 gives (0.5 + 0.005)*90 = 45.45, which is truncated to 45.
        int progress = (int)(((CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep +
                    0.01d*CalibrationPanel.progressStep)*90);
        // SwingWorker.setProgress accepts only 0 to 100, so the value is capped at 100.
        // previousProgress remembers the last value sent, so later updates can be skipped when
        // nothing changed.
        setProgress(Math.min(progress, 100));
        int previousProgress = progress;
        
        //wait for the frame list executor queue to empty
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        //short pause before checking the frame list state
        try {
            // The pause gives a task just taken off the queue time to set the FrameListUpdater and
            // FrameListPanel flags that the next loop checks.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return null;
        }

        //wait for the frame loading to be done
        while (
            FrameListUpdater.isRunning || 
            (!FrameListPanel.enabled) ||
            FrameListPanel.getCount() != 0) {
            // The loop only ends when no FrameListUpdater is running, the panel is enabled and
            // FrameListPanel.getCount() is 0. Each check comes 500 ms after the last.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }
        }
        IntegrationPanel.progressMonitor.refreshLayout(false);
        
        //Get a current complete copy of the MainWindow frame table data

        Object[][] om_frameTable = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        
        if (isCancelled()) return null;
        // Same formula with f = 0.05. With the earlier example numbers this gives (0.5 + 0.025)*90
        // = 47.
        progress = (int)(((CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep +
                    0.05d*CalibrationPanel.progressStep)*90);
        if (progress != previousProgress) {
            // A value is only sent and recorded when the throttle allows it. A skipped value is
            // not lost, because previousProgress keeps its old value and the next change is
            // compared against that.
            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                previousProgress = progress;
                setProgress(Math.min(progress, 100));
            } else {
                
            }
        } else {
           
        }
        
        // Dark rows are handled one at a time: load the frame, build its map, queue it. Each step
        // waits for its future before the next row starts.
        if (useDarks) {
            String writeLineToConsoleString = "2) CALIBRATE: "
                        + "creating Bad Pixel Map from MasterDarks...";
            ConsolePanel.writeLine(writeLineToConsoleString);
            
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0,
                    0,
                    writeLineToConsoleString, null,
                    0,
                    0);
            
            //=========================================================
            //FIRST, calculate the number of darks
            //=========================================================
            int numberOfDarks = 0;
            // The count is taken first so that the per-dark progress below can be shown as a
            // fraction of the whole.
            boolean darkEnabled;
            
            // A dark row is one whose column 1 starts with frameTypes[8] and does not contain
            // frameTypes[12]. Only rows with column 0 set to true are counted.
            for (int i = 0; i < om_frameTable.length; i++) {
                if (
                (((String) om_frameTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[8])) && 
                (!((String) om_frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[12]))) {
                    darkEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (darkEnabled) {
                        numberOfDarks++;
                    }
                }
            }

            // Counts processed darks. It is raised after each progress update, so the first dark
            // reports 0 of its share.
            int currentDark = 0;
            
            // This loop uses exactly the same row test as the counting loop, so currentDark never
            // goes beyond numberOfDarks.
            for (int i = 0; i < om_frameTable.length; i++) {
                if (
                (((String) om_frameTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[8])) && 
                (!((String) om_frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[12]))) {
                    
                    //darks
                    darkEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (darkEnabled) {
                        if (isCancelled()) return null;
                        String filePath = (String)om_frameTable[i][19];
                        String debayer = (String)om_frameTable[i][18];
                        String frameColorFilter = "";
                        // The shape ID is stored with the queued map so that later stages can
                        // match the map to its source frame.
                        String darkFrameShapeID = (String)om_frameTable[i][15];
                        // Column 18 holds "no", "yes" or any other string. Any other string is
                        // taken as the colour filter pattern, and debayer becomes "yes". After
                        // this step debayer is always either "yes" or "no".
                        if ((!debayer.equals("no")) && 
                            (!debayer.equals("yes"))) {
                            frameColorFilter = debayer;
                            debayer = "yes";
                        }
                        // When the panel's debayer option is on, it overrides the row: debayer is
                        // forced to "yes" and the panel pattern replaces the one taken from the
                        // row.
                        if (CalibrationPanel.debayerEnabled) {
                            debayer = "yes";
                            frameColorFilter = CalibrationPanel.debayerPattern;
                            // When the panel pattern equals cfaPatternsWithSupported[0], the
                            // loader and map creator are given "RGGB" in its place.
                            if (frameColorFilter.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
                                frameColorFilter = "RGGB";
                            } else {
                                
                            }
                        } else {
                            
                        }
                        // The loader is asked for a raw linear image of the frame with the frame
                        // type at index 8. Its result array is read below at indexes 1 and 32 and
                        // then passed whole to the map creator.
                        FrameLoader
                                frameLoader = new FrameLoader(filePath,
                                "rawLinearImage", false, (File) om_frameTable[i][2],
                                1.0d, 1.0d, 1.0d, false, 
                                CalibrationPanel.demosaicAlgorithm, frameColorFilter, 
                                CalibrationPanel.debayerEnabled,
                                false, false, null, null, 
                                false, null, null, false, null, null, false, null, null, 
                                false, null, 0,
                                CalibrationPanel.emptyObjectArray, 
                                CalibrationPanel.normalizeMethod, CalibrationPanel.scaleLightsMethod, 
                                false, false, 
                                false, 
                                1.0d, 1.0d, 
                                null, false,
                                MainWindow.noBlurString, null, null, null, 
                                "getComposition", 
                                false, 0.0d, AstroPixelProcessor.frameTypes[8],
                     false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting,
                     false, 1.0d,
                     false, 1.0d,
                     false, 1.0d,
                     false);
          
                        // The load runs on the secondary executor while this thread polls it. This
                        // lets a cancel from the monitor stop the load part-way.
                        Future future = AstroPixelProcessor.secondaryExecutor.submit(frameLoader);

                        while (!future.isDone()) {
                        try {
                            // An interrupt here comes from cancel(true) and is ignored. The
                            // isCancelled() check just below then ends the worker, so the
                            // interrupt is not lost.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            ;
                        }
                            // The monitor's cancel state is copied onto this worker first, so one
                            // check covers both ways of cancelling. The pending load is also
                            // cancelled before returning.
                            if (IntegrationPanel.progressMonitor.isCancelled()) cancel(true);
                            if (isCancelled()) {
                                future.cancel(true);
                                future = null;
                                frameLoader = null;
                                return null;
                            }
                        }

                        Object[] om = null;
                        try {
                            // The future is already done at this point, so get() returns at once
                            // or throws the loader's failure. A failure shows an error dialog and
                            // ends the worker with null.
                            om = (Object[]) future.get();
                        } catch (InterruptedException e1) {
                            return null;
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            return null;
                        } catch (CancellationException ex) {
                            return null;
                        }

                        future = null;
                        frameLoader = null;

                        // Any count the loader reports at index 32 is added to the shared
                        // CalibrationPanel.processedCount.
                        if (om[32] != null) {
                            (CalibrationPanel.processedCount) += ((Integer)om[32]).intValue();
                        }
            
                        //increase the subprogress
                        progress = (int) (((int) (10 + 40 * 
                                    (((double) currentDark) / ((double) numberOfDarks))) / 100.0d *
                                    CalibrationPanel.progressStep +
                                    (CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep)
                                    *90);
                        // Dark progress uses f = (int)(10 + 40*currentDark/numberOfDarks)/100, so
                        // darks fill 10% to 50% of the step. Example: dark 1 of 4 with a counter
                        // of 2 and a step of 0.5 gives (int)20 = 20, so (0.2*0.5 + 0.5)*90 = 54.
                        if (progress != previousProgress) {
                            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                previousProgress = progress;
                                setProgress(Math.min(progress, 100));
                            } else {
                                
                            }
                        } else {
                            
                        }
                        // Incremented after the progress update, so the last dark reports 10 +
                        // 40*(n-1)/n percent and never a full 50.
                        currentDark++;
                        
                        BufferedImage bufferedImage_bpm = null;
                        
                        // Frames with colour filter data go to CfaMapCreator along with the
                        // resolved filter pattern. Monochrome frames go to MonochromeMapCreator.
                        // In both cases the two flags are set to true, false, the reverse of the
                        // flat branch.
                        if (debayer.equals("yes")) {
                            CfaMapCreator bpmCreator = new CfaMapCreator(om, frameColorFilter,
                                    CalibrationPanel.hotPixelKappa, CalibrationPanel.coldPixelFraction, 
                                    true, false, al_frameList, bKeepIntermediates);

                            // Unlike the frame load, this get() blocks with no polling. A cancel
                            // issued meanwhile only takes effect once the creator has finished or
                            // been interrupted.
                            Future bpmCreatorFuture = AstroPixelProcessor.secondaryExecutor.submit(bpmCreator);

                            // Each failure, including an interrupt, is turned into cancel(true) on
                            // this worker, so the isCancelled() check that follows handles all of
                            // them in one place.
                            try { bufferedImage_bpm = (BufferedImage) bpmCreatorFuture.get(); } 
                            catch (InterruptedException | CancellationException e) { cancel(true); } 
                            catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapCFACreator")); cancel(true); } 

                            if (isCancelled()) {
                                bpmCreatorFuture.cancel(true);
                                bpmCreatorFuture = null;
                                bpmCreator = null;
                                return null;
                            }
                            bpmCreatorFuture = null;
                        } else if (debayer.equals("no")) {
                            // Monochrome branch, with the same true, false flag pair and the same
                            // cancel handling as the colour branch.
                            MonochromeMapCreator bpmCreator = new MonochromeMapCreator(om,
                                    CalibrationPanel.hotPixelKappa, CalibrationPanel.coldPixelFraction, 
                                    true, false, al_frameList, bKeepIntermediates);

                            Future bpmCreatorFuture = AstroPixelProcessor.secondaryExecutor.submit(bpmCreator);

                            try { bufferedImage_bpm = (BufferedImage) bpmCreatorFuture.get(); } 
                            catch (InterruptedException | CancellationException e) { cancel(true); } 
                            catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapCreator")); cancel(true); } 

                            if (isCancelled()) { 
                                bpmCreatorFuture.cancel(true);
                                bpmCreatorFuture = null;
                                bpmCreator = null;
                                return null;
                            }
                            bpmCreatorFuture = null;
                        }
                        
                        //put the map in the CalibrationPanel.pendingFrames
                        if (bufferedImage_bpm != null) {

                            // Each queued entry holds four items: the loader result with index 1
                            // replaced by the map image, the shape ID, and the map width and
                            // height as Integers. A null map queues nothing.
                            Object[] loaderProcessed = new Object[4];
                            (om)[1] = bufferedImage_bpm;
                            loaderProcessed[0] = om;
                            loaderProcessed[1] = darkFrameShapeID;
                            loaderProcessed[2] = Integer.valueOf(bufferedImage_bpm.getWidth());//width
                            loaderProcessed[3] = Integer.valueOf(bufferedImage_bpm.getHeight());//height
                            // CalibrationPanel.pendingFrames is the hand-off to
                            // CreateTheActualBPMsTask, which gets this same list when a final map
                            // is built.
                            CalibrationPanel.pendingFrames.add(loaderProcessed);
                            loaderProcessed = null;
                        } else {
                            
                        }
                        
                        bufferedImage_bpm = null;
                    } else {
                        
                    }
                } else {
                    
                }
            
                // Checked after every row, whether or not that row was used, so a cancel takes
                // effect between rows.
                if (isCancelled()) return null;
            }
            
        } else {
            // With darks turned off, no map is built. Each enabled row whose ID starts with
            // frameTypes[2] still adds one to CalibrationPanel.processedCount.
            for (int i = 0; i < om_frameTable.length; i++) {
                String shapeFileID = (String) om_frameTable[i][1];

                if (shapeFileID.startsWith(AstroPixelProcessor.frameTypes[2]))
                {
                    boolean biasEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (biasEnabled) {
                        CalibrationPanel.processedCount++;
                        if (isCancelled()) return null;
                    }
                } else {
                    
                }
            }
        }
        
        // Midpoint between the dark phase and the flat phase: f = 0.5.
        if (isCancelled()) return null;
        progress = (int)(((CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep +
                    0.5d*CalibrationPanel.progressStep)*90);
        if (progress != previousProgress) {
            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                previousProgress = progress;
                setProgress(Math.min(progress, 100));
            } else {
                
            }
        } else {
            
        }

        // Flat rows follow the same load, build and queue sequence as the darks, with their own
        // type and progress share.
        if (useFlats) {
            String writeLineToConsoleString = "2) CALIBRATE: "
                        + "creating Bad Pixel Map from MasterFlats...";
            ConsolePanel.writeLine(writeLineToConsoleString);
            
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0,
                    0,
                    writeLineToConsoleString, null,
                    0,
                    0);
            
            //=========================================================
            //FIRST, calculate the number of flats
            //=========================================================
            int numberOfFlats = 0;
            boolean flatEnabled;
            
            // A flat row is any row whose column 1 starts with frameTypes[7]. Unlike darks, no
            // second type is excluded.
            for (int i = 0; i < om_frameTable.length; i++) {
                if (((String) om_frameTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[7])) {
                    flatEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (flatEnabled) {
                        numberOfFlats++;
                    }
                }
            }

            int currentFlat = 0;
            for (int i = 0; i < om_frameTable.length; i++) {
                if (((String) om_frameTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[7])) {
                    
                    //flats
                    flatEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (flatEnabled) {
                        if (isCancelled()) return null;
                        // The same columns are read as for darks. The shape ID comes from column
                        // 15.
                        String filePath = (String)om_frameTable[i][19];
                        String debayer = (String)om_frameTable[i][18];
                        String frameColorFilter = "";
                        String flatFrameShapeID = (String) om_frameTable[i][15];

                            // Same debayer resolution as for darks: an unknown value becomes the
                            // filter pattern, and the panel setting, when on, overrides it.
                            if ((!debayer.equals("no")) && 
                                (!debayer.equals("yes"))) {
                                frameColorFilter = debayer;
                                debayer = "yes";
                            }
                            if (CalibrationPanel.debayerEnabled) {
                                debayer = "yes";
                                frameColorFilter = CalibrationPanel.debayerPattern;
                                if (frameColorFilter.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
                                    frameColorFilter = "RGGB";
                                } else {
                                }
                            } else {
                            }
                            // The only difference from the dark loader call is the frame type
                            // passed, here frameTypes[7].
                            FrameLoader
                                    frameLoader = new FrameLoader(filePath,
                                    "rawLinearImage", false, (File) om_frameTable[i][2],
                                    1.0d, 1.0d, 1.0d, false, 
                                    CalibrationPanel.demosaicAlgorithm, frameColorFilter,
                                    CalibrationPanel.debayerEnabled, false, false, null, null, 
                                    false, null, null, false, null, null, false, null, null, 
                                    false, null, 0,
                                    CalibrationPanel.emptyObjectArray,
                                    CalibrationPanel.normalizeMethod, CalibrationPanel.scaleLightsMethod, 
                                    false, false, 
                                    false, 
                                    1.0d, 1.0d,
                                    null, 
                                    false,
                                    MainWindow.noBlurString, null, null, null, 
                                    "getComposition",
                                    false, 
                                    0.0d, 
                                    AstroPixelProcessor.frameTypes[7],
                         false, null, false, 
                         AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting,
                         false, 1.0d,
                         false, 1.0d,
                         false, 1.0d,
                         false);
                            
                            // Polled in the same way as the dark load, so a cancel from the
                            // monitor stops it part-way.
                            Future future = AstroPixelProcessor.secondaryExecutor.submit(frameLoader);

                            while (!future.isDone()) {
                            try {
                                // An interrupt from cancel(true) is ignored here on purpose. The
                                // isCancelled() check below ends the loop.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                ;
                            }
                                if (IntegrationPanel.progressMonitor.isCancelled()) cancel(true);
                                if (isCancelled()) {
                                    future.cancel(true);
                                    future = null;
                                    frameLoader = null;
                                    return null;
                                }
                            }

                            // Same error handling as for darks: a loader failure shows a dialog
                            // and returns null.
                            Object[] om = null;
                            try {
                                om = (Object[]) future.get();
                            } catch (InterruptedException e1) {
                                return null;
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                return null;
                            } catch (CancellationException ex) {
                                return null;
                            }

                            future = null;
                            frameLoader = null;

                            // For flats, the loader's index 33 is read and added to
                            // CalibrationPanel.failedCount, while darks read index 32 into
                            // processedCount.
                            if (om[33] != null) {
                                (CalibrationPanel.failedCount) += ((Integer)om[33]).intValue();
                            }
                        
                            //increase the subprogress
                            progress = (int) (((int) (50 + 40 * 
                                        (((double) currentFlat) / ((double) numberOfFlats))) / 100.0d *
                                        CalibrationPanel.progressStep +
                                        (CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep)
                                        *90);
                            // Flat progress uses f = (int)(50 + 40*currentFlat/numberOfFlats)/100,
                            // so flats fill 50% to 90% of the step. Example: flat 2 of 5 gives
                            // (int)66 = 66, which is 0.66 of the step.
                            if (progress != previousProgress) {
                                if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                    previousProgress = progress;
                                    setProgress(Math.min(progress, 100));
                                } else {
                                    
                                }
                            } else {
                                
                            }
                            currentFlat++;
                            
                            BufferedImage bufferedImage_bpm = null;
                            
                            // The flags passed to the creators here are false, true, the reverse
                            // of the dark branch, so each creator knows which kind of frame it was
                            // given.
                            if (debayer.equals("yes")) {
                                // The colour branch uses the same blocking get() and the same path
                                // from failure to cancel as the dark colour branch.
                                CfaMapCreator bpmCreator = new CfaMapCreator(om, frameColorFilter,
                                        CalibrationPanel.hotPixelKappa, CalibrationPanel.coldPixelFraction, 
                                        false, true, al_frameList, bKeepIntermediates);
                                
                                Future bpmCreatorFuture = AstroPixelProcessor.secondaryExecutor.submit(bpmCreator);
                                
                                try {
                                    bufferedImage_bpm = (BufferedImage) bpmCreatorFuture.get();
                                } catch (InterruptedException | CancellationException e) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapCFACreator"));
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    bpmCreatorFuture.cancel(true);
                                    bpmCreatorFuture = null;
                                    bpmCreator = null;
                                    return null;
                                }
                                bpmCreatorFuture = null;
                            } else if (debayer.equals("no")) {
                                // The monochrome flat map uses the same kappa and fraction
                                // settings as the dark maps.
                                MonochromeMapCreator bpmCreator = new MonochromeMapCreator(om, CalibrationPanel.hotPixelKappa,
                                        CalibrationPanel.coldPixelFraction, false, true, al_frameList,
                                        bKeepIntermediates);
                                
                                Future bpmCreatorFuture = AstroPixelProcessor.secondaryExecutor.submit(bpmCreator);
                                
                                try {
                                    bufferedImage_bpm = (BufferedImage) bpmCreatorFuture.get();
                                } catch (InterruptedException | CancellationException e) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapCreator"));
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    bpmCreatorFuture.cancel(true);
                                    bpmCreatorFuture = null;
                                    bpmCreator = null;
                                    return null;
                                }
                                bpmCreatorFuture = null;
                            }
                            
                            //put the map in the CalibrationPanel.pendingFrames
                            if (bufferedImage_bpm != null) {

                                // Same four-item entry layout as the dark maps, with the flat
                                // shape ID.
                                Object[] loaderProcessed = new Object[4];
                                (om)[1] = bufferedImage_bpm;
                                loaderProcessed[0] = om;
                                loaderProcessed[1] = flatFrameShapeID;
                                loaderProcessed[2] = Integer.valueOf(bufferedImage_bpm.getWidth());//width
                                loaderProcessed[3] = Integer.valueOf(bufferedImage_bpm.getHeight());//height
                                CalibrationPanel.pendingFrames.add(loaderProcessed);
                                loaderProcessed = null;
                            } else {
                            
                            }
                            bufferedImage_bpm = null;
                        } else {
                        
                        }
                } else {
                
                }
                if (isCancelled()) return null;
            }
        } else {
            // With flats turned off, each enabled row whose ID starts with frameTypes[1] adds one
            // to CalibrationPanel.failedCount.
            for (int i = 0; i < om_frameTable.length; i++) {
                String shapeFileID = (String) om_frameTable[i][1];
                if (shapeFileID.startsWith(AstroPixelProcessor.frameTypes[1])) {
                    boolean flatEnabled = ((Boolean) om_frameTable[i][0]).booleanValue();
                    if (flatEnabled) {
                        CalibrationPanel.failedCount++;
                        if (isCancelled()) return null;
                    }
                } else {
                    
                }
            }
        }
        
        if (isCancelled()) return null;
        // f = 0.95 marks that both per-frame phases are complete, just before the optional final
        // build.
        progress = (int)(((CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep +
                    0.95d*CalibrationPanel.progressStep)*90);
        if (progress != previousProgress) {
            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                previousProgress = progress;
                setProgress(Math.min(progress, 100));
            } else {
                
            }
        } else {
            
        }
        
        //if final Bad Pixel Maps are requested, build them here
        if (buildFinalMap) {

            // CreateTheActualBPMsTask reads the shared queue and counters, so the code waits here,
            // checking every 10 ms, until CalibrationPanel.masterCreationDone is set.
            while (!CalibrationPanel.masterCreationDone) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return null;
                }                
            }
            String writeLineToConsoleString = "2) CALIBRATE: "
                        + "constructing the final Bad Pixel Map...";
            ConsolePanel.writeLine(writeLineToConsoleString);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0,
                    0,
                    writeLineToConsoleString, null,
                    0,
                    0);
            //build the final bad pixel maps
            CreateTheActualBPMsTask bpmCreator =
                new CreateTheActualBPMsTask(this, CalibrationPanel.pendingFrames,
                CalibrationPanel.failedCount, CalibrationPanel.processedCount
                );
            
            // The task receives this worker together with the queued maps and the current values
            // of failedCount and processedCount. The Future returned by submit is not kept; the
            // task itself is polled and read below.
            AstroPixelProcessor.secondaryExecutor.submit(bpmCreator);

            // Polled every 10 ms. The same interrupt-ignoring and monitor-cancel handling as for
            // the loads lets a cancel stop the final build too.
            while (!bpmCreator.isDone()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    ;
                }
                if (IntegrationPanel.progressMonitor.isCancelled()) cancel(true);
                if (isCancelled()) {
                    bpmCreator.cancel(true);
                    bpmCreator = null;
                    return null;
                }
            }                        
            // The final task's result, the files of the built maps, becomes this worker's result.
            // Any failure becomes cancel(true) and so a null return.
            try { 
                file_badPixelMaps = bpmCreator.get(); }
            catch (InterruptedException e) { cancel(true); }
            catch (ExecutionException ex) { 
                ModuleErrorDialog.showModuleError(ex, new String("CreateTheActualBPMsTask")); 
                cancel(true); 
            }
            catch (CancellationException ex) { cancel(true); }
            bpmCreator = null;
            if (isCancelled()) return null;
        } else  

            file_badPixelMaps = null;
        
        // Final progress with f = 1.0, the end of this calibration step on the 0 to 90 scale.
        if (isCancelled()) return null;
        progress = (int)(((CalibrationPanel.progressCounter-1.0d)*CalibrationPanel.progressStep +
                    1.0d*CalibrationPanel.progressStep)*90);
        if (progress != previousProgress) {
            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                previousProgress = progress;
                setProgress(Math.min(progress, 100));
            } else {
                
            }
        } else {
            
        }

        // null unless buildFinalMap was set and the final task finished without cancellation.
        return file_badPixelMaps;
    }
                                       
    @Override
    protected Object doInBackground() {
        // The executor runs the whole sequence on its own thread. The return value is read again
        // by done() through get().
        return createBadPixelMaps();
    }

    /**
     * Called on the Swing event thread after doInBackground ends. get() either returns the file
     * array or throws the reason the work stopped.
     */
    @Override
    public void done() {
        File[] file_bpm = null;
        try {
            file_bpm = (File[])get();
            if (file_bpm != null) {
                // The built map files are sent to a FrameListUpdater with frame type 6 on the
                // primary executor, so they show up in the frame list.
                FrameListUpdater frameListUpdater = new
                FrameListUpdater(false, file_bpm, 
                AstroPixelProcessor.frameTypes[6],
                false, false, false, false, null, null, false);
                // The updater is registered as a listener on itself, so it receives its own
                // property changes.
                frameListUpdater.addPropertyChangeListener(frameListUpdater);

                AstroPixelProcessor.primaryExecutor.submit(frameListUpdater);

            } else {

            }
        } catch (InterruptedException ex) {
            // Each failure path marks both skip flags, cancels all calibration tasks and resets
            // the window status. The ExecutionException path also shows an error dialog.
            CalibrationPanel.biasSkipped = true;
            CalibrationPanel.darkOnlySkipped = true;

            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));

        } catch (ExecutionException ex) {
            CalibrationPanel.biasSkipped = true;
            CalibrationPanel.darkOnlySkipped = true;
            CalibrationPanel.cancelAllTasks();
            ModuleErrorDialog.showModuleError(ex, new String("CreateBadPixelMapTask"));
            MainWindow.setStatus(new String("2) CALIBRATE"));
        } catch (CancellationException ex) {
            CalibrationPanel.biasSkipped = true;
            CalibrationPanel.darkOnlySkipped = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));
        }
        // These run on every path, success included: biasSkipped always ends up true, and
        // darkOnlySkipped is also set when a final map was requested.
        CalibrationPanel.biasSkipped = true;
        if (finalMapRequested) CalibrationPanel.darkOnlySkipped = true;
    }
}
