/*
 * Calibrates and saves light frames on a background SwingWorker, then reports the saved files on
 * the event thread. calibrateLights waits on shared readiness flags and verifies or rematches the
 * calibration masters. For each selected calibrated light row in a copy of the frame table, it
 * then loads and calibrates the frame on the secondary executor, can channel-align it and run
 * light pollution calibration, and saves it whole or per band. Each saved file becomes a row that
 * done() passes to a FrameListUpdater. The runEnds counter runs releaseRunState once, after both
 * done() and doInBackground end.
 */
package com.dalrivio.calibration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * This background task calibrates each selected light frame and saves the results. It returns one
 * row per saved file: the file, its channel names and its session names. done() passes each row on
 * to a frame list updater.
 */
class SaveCalibratedLightsTask extends SwingWorker<Object[][],Void> {
     
    /**
     * The caller's parameter object, shared for the whole run. calibrateLights reads its options,
     * selections and progress monitor, and releaseRunState later nulls the selections and the
     * monitor. They must therefore be set before execute() and are gone once the run has ended.
     */
    final CalibrationParams parent;    
     
    // done() and the end of doInBackground each count down once; the later one releases the
    // per-run state.
    private final AtomicInteger runEnds = new AtomicInteger(2);

    /**
     * requireNonNull throws NullPointerException for a null argument, so parent is never null
     * afterwards.
     */
    SaveCalibratedLightsTask(CalibrationParams cp) {
        Objects.requireNonNull(cp);
        parent = cp;
    }

    /**
     * Runs on the event dispatch thread, either after doInBackground returns or, after cancel, as
     * soon as the cancellation is recorded, which can be while calibrateLights is still working.
     * It turns the returned rows into FrameListUpdater jobs, and when there is no result it still
     * queues one updater.
     */
    @Override
    public void done()
    {
        // Stays null on cancellation, interruption or a failed run, which selects the single empty
        // updater in the else branch below.
        Object[][] result = null;
        try {
            // get() does not wait here because done() runs only once the worker has finished or
            // been cancelled. A cancelled worker throws CancellationException instead of returning
            // rows.
            result = get();
        }
        catch (InterruptedException ignore)
        {
        }
        catch (java.util.concurrent.ExecutionException e) {
            // A failure inside calibrateLights arrives wrapped in ExecutionException and is shown
            // to the user, and result stays null.
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"SaveCalibratedLightsTask");
        }
        catch (java.util.concurrent.CancellationException ignore) {}
        
        // These per-run selections are cleared on every outcome, so the next run starts with none.
        // A cancelled run reaches done() while doInBackground may still be running, so whichever
        // of the two ends last clears them and closes the monitor.
        if (runEnds.decrementAndGet() == 0)
        {
            // done() runs on the event thread, so the state is released directly here. The
            // background branch instead posts the same call with invokeLater.
            releaseRunState();
        }
        
        if (result != null)
        {
            // One updater per saved file, in the order the files were saved. An empty array, which
            // calibrateLights returns when no row was saved, queues no updater at all.
            int len = result.length;

            for (int i = 0; i < len; i++)
            {
                // The updater takes an array of files, so each saved file is wrapped in a
                // one-element array. A null file leaves the only slot null.
                File[] savedLightImage = new File[1];
                if (result[i][0] != null)
                {
                    // Rows are built at the end of calibrateLights with a File in column 0 and
                    // String arrays in columns 1 and 2; these casts rely on that layout.
                    savedLightImage[0] = (File)result[i][0];
                }
                String[] channelNames = null;
                if (result[i][1] != null)
                {
                    channelNames = (String[])result[i][1];
                }
                String[] sessionNames = null;
                if (result[i][2] != null)
                {
                    sessionNames = (String[])result[i][2];
                }
                
                //only the last update moves on
                boolean moveOn = false;
                // For three rows, only i == 2 sets moveOn, so the first two updaters pass false.
                if (i == len-1)
                {
                    moveOn = true;
                }

                // frameTypes[4] is passed as the frame type of the saved file, together with the
                // row's channel and session names and the caller's calibrationEnabled flag.
                com.dalrivio.frameDetails.FrameListUpdater ul = new com.dalrivio.frameDetails.FrameListUpdater(
                        false, 
                        savedLightImage,
                        com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[4],
                        parent.calibrationEnabled, 
                        false, 
                        false, 
                        moveOn, 
                        channelNames, 
                        sessionNames,
                        false);

                // The updater listens to its own property changes, the same self-registration used
                // for the other workers in this file.
                ul.addPropertyChangeListener(ul);
                // The update does not run here. It is queued on the shared secondary executor, so
                // done() returns without waiting for the frame list.
                com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(ul);
            }
            // Drops the rows once all updaters are queued; each updater holds its own file array
            // and name arrays.
            result = null;
        }
        else
        {
            // Without rows, one updater with no files, no frame type and no names is still queued.
            // It gets moveOn true, the same value the last row gets in the branch above.
            com.dalrivio.frameDetails.FrameListUpdater ul = new com.dalrivio.frameDetails.FrameListUpdater(
                    false, 
                    null, 
                    null,
                    parent.calibrationEnabled, 
                    false, 
                    false, 
                    true, 
                    null, null,
                    false);

            ul.addPropertyChangeListener(ul);
            com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(ul);
            ul = null;
        }
        
        // Requests a collection now that the large buffers of calibrateLights are unreachable; the
        // JVM may ignore the request.
        System.gc();
    }

    //implementation of doInBackground()
    @Override
    protected Object[][] doInBackground()
    {
        // Runs on a SwingWorker pool thread. The returned rows, or null after cancellation, become
        // the value that get() in done() reads.
        try
        {
            return calibrateLights();
        }
        finally
        {
            // finally runs on a normal return, on every early null return and when calibrateLights
            // throws, so the counter is decremented in every case. In a normal run this decrement
            // goes from 2 to 1 and done() later goes from 1 to 0. After a cancel, done() may go
            // first and this one reaches 0.
            if (runEnds.decrementAndGet() == 0)
            {
                // This thread is not the event thread, so the release is posted there, keeping
                // every releaseRunState call on the same thread as done().
                SwingUtilities.invokeLater(this::releaseRunState);
            }
        }
    }

    // Clears the per-run selections and closes the monitor.
    private void releaseRunState()
    {
        // Reached once per run, through whichever of done() or doInBackground brings runEnds from
        // 1 to 0, since each of them decrements exactly once.
        parent.selectedDebayerMode = null;
        parent.selectedAlignmentMode = null;
        parent.selectedFrames = null;
        parent.defaultFilterName = null;
        parent.outputSuffix = null;
        // The monitor is closed before the field is nulled; once nulled, it can no longer be
        // reached through parent.
        parent.progressMonitor.close();
        parent.progressMonitor = null;
    }

    /**
     * Does the whole run on the worker thread and returns one row per saved file, or null when the
     * run is cancelled or a step ends it early. Each long step is handed to another worker or
     * executor and polled, with a cancellation check after every wait. A cancel from the progress
     * monitor or from a failed step therefore ends the run at the next check.
     */
    protected Object[][] calibrateLights()
    {
        // saveDirectoryChosen is a static flag on CalibrationParams. When it is set, or when
        // parent reports no light frames, the run cancels itself before doing any work.
        if (!parent.lightFramesFound || CalibrationParams.saveDirectoryChosen)
        {
            // cancel(true) from this thread marks the worker cancelled, schedules done() on the
            // event thread and sets this thread's interrupt flag, so the next sleep throws at
            // once. The check below then returns null.
            SaveCalibratedLightsTask.this.cancel(true);
        }
        if (this.isCancelled())
        {
            return null;
        }

        // Math.min(1, 100) is 1, so the progress property starts at 1; setProgress accepts only
        // values from 0 to 100.
        this.setProgress(Math.min(1, 100));
        // Polls every half second until the calibration panel reports it is ready. There is no
        // time limit, so this thread stays here until the flag is set or an interrupt arrives.
        while (!CalibrationPanel.calibrationReady)
        {
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ignore)
            {
                // An interrupt, such as the one cancel(true) delivers, ends the run with no
                // result.
                return null;
            }
        }

        //wait for frame list additions to finish
        while (com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor.getQueue().size() > 0)
        {
            // An executor's queue holds only tasks waiting to start, so an empty queue still
            // allows one task to be running. The check repeats every 500 ms until nothing is
            // waiting.
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ignore)
            {
                return null;
            }
        }
        // give the last job in the queue time to start
        try
        {
            Thread.sleep(500L);
        }
        catch (InterruptedException ignore)
        {
            return null;
        }

        //wait for frame list update from calibration
        while (com.dalrivio.frameDetails.FrameListUpdater.isRunning
                || !com.dalrivio.frameDetails.FrameListPanel.enabled
                || com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
        {
            // Waits until no FrameListUpdater is running, the frame list panel is enabled and its
            // count is zero; all three must hold at the same check.
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ignore)
            {
                return null;
            }
        }

        // A cancel requested from the calibration panel while the waits above ran becomes
        // cancellation of this worker.
        if (CalibrationPanel.calibrationCancelled)
        {
            SaveCalibratedLightsTask.this.cancel(true);
        }
        if (this.isCancelled())
        {
            return null;
        }

        //<editor-fold desc="VERIFY EXTERNAL CALIBRATION MASTERS">
        boolean masterVerified = false;
        // The verifier is started with execute() and registered as its own listener. Its Boolean
        // result decides below whether the masters are rematched.
        MasterVerificationTask mvt = new MasterVerificationTask();
        mvt.addPropertyChangeListener(mvt);
        mvt.execute();
        /*
         * Wait for frame list update for master data to be completed.
         */
        while (com.dalrivio.frameDetails.FrameListUpdater.isRunning || !MasterVerificationTask.verifyActive 
               || !com.dalrivio.frameDetails.FrameListPanel.enabled || com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
        {
            try
            {
                // This loop waits until verification has become active and the frame list is idle,
                // not until the verifier is done; the get() below does the rest of the waiting.
                // Interrupts during the 1 ms sleep are swallowed, and the cancellation check right
                // after handles them.
                Thread.sleep(1L);
            }
            catch (InterruptedException ignore){}
            // On cancel the verifier is detached and cancelled too, so it does not keep running
            // after this run has ended.
            if (this.isCancelled())
            {
                mvt.removePropertyChangeListener(mvt);
                mvt.cancel(true);
                mvt = null;
                return null;
            }
        }

        try
        {
            // Blocks until the verifier finishes and unboxes its Boolean. masterVerified keeps its
            // false default when get() fails, but every catch below also cancels, so the check
            // after them returns before any rematching.
            masterVerified = (Boolean)mvt.get();
        }
        catch (InterruptedException e)
        {
            cancel(true);
        }
        catch (java.util.concurrent.ExecutionException e) 
        {
            // The wrapped failure is shown under the "VerifyCalibrationMasters" label, and the run
            // is cancelled.
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"VerifyCalibrationMasters");
            cancel(true);
        }
        catch (java.util.concurrent.CancellationException ignore)
        {
            //in case of cancellation, don't allow light frames to load
            cancel(true);
        }             

        // Detached after a completed wait, matching the detach on the cancel path above.
        mvt.removePropertyChangeListener(mvt);
        mvt = null;
        if (this.isCancelled())
        {
            return null;
        }
        //</editor-fold>

        //<editor-fold desc="REMATCH ALL CALIBRATION MASTERS">
        if (!masterVerified)
        {
            // Rematching runs only when verification returned false. It follows the verifier's
            // pattern: execute, wait until matchInProgress is set and the frame list is idle, then
            // block in get().
            MatchCalibrationMasters mcm = new MatchCalibrationMasters();
            mcm.addPropertyChangeListener(mcm);
            mcm.execute();
            while (com.dalrivio.frameDetails.FrameListUpdater.isRunning 
                   || !MatchCalibrationMasters.matchInProgress || !com.dalrivio.frameDetails.FrameListPanel.enabled
                   || com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
            {
                try
                {
                    // Same 1 ms poll as the verification wait; a swallowed interrupt is followed
                    // at once by the cancellation check.
                    Thread.sleep(1L);
                }
                catch (InterruptedException ignore){}
                if (this.isCancelled())
                {
                    mcm.removePropertyChangeListener(mcm);
                    mcm.cancel(true);
                    mcm = null;
                    return null;
                }
            }

            // The rematch result is not used; get() only waits for completion and surfaces a
            // failure.
            try {mcm.get();}
            catch (InterruptedException e)
            {
                cancel(true);
            }
            catch (java.util.concurrent.ExecutionException e) 
            {
                // Shown under the "ReMatchCalibrationMasters" label, and the run is then
                // cancelled.
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"ReMatchCalibrationMasters");
                cancel(true);
            }
            catch (java.util.concurrent.CancellationException ignore)
            {
                //in case of cancellation, don't allow light frames to load
                cancel(true);
            }             

            mcm.removePropertyChangeListener(mcm);
            mcm = null;
            if (this.isCancelled())
            {
                return null;
            }
        }
        //</editor-fold>

        //the parent progress bar must be reset to 0
        parent.progressMonitor.refreshLayout(false);
        
        //this shallow copy can be used as long as it is only used for reading
        Object[][] shallowCopy = com.dalrivio.algebra.MatrixUtils2.copyObjectArray2D(com.dalrivio.deepSky.MainWindow.frameTable);

        // Reassigned for every processed row and nulled after its result is read, so no loader
        // outlives its row.
        com.dalrivio.imageLoaders.FrameLoader loader;     
        Future<?> task;
        
        // Each saved row adds this fraction of the bar. With lightCount 8 it is 0.125, so after
        // three rows progress is 3 × 0.125 × 100 = 37.5, which is set as 37.
        final double progressTotal = (1.0/com.dalrivio.deepSky.MainWindow.lightCount);
        int saveCount = 0;
        // The message and the progress step use lightCount from the main window, not the number of
        // rows that pass the filter below.
        parent.progressMonitor.setStatus("2) CALIBRATE: Saving " + com.dalrivio.deepSky.MainWindow.lightCount + " calibrated lights");
        this.parent.progressMonitor.updateConsole("writeLineToConsoleString",0, 0, "2) CALIBRATE: Saving " + com.dalrivio.deepSky.MainWindow.lightCount + " calibrated lights", null, 0, 0);                                        
      
        // Settings for the first ImageSaverWorker. After each save they are replaced by the values
        // that saver reports, and the flags normalizeImage through bitDepthFlag turn false. Every
        // later save in the run therefore reuses what the first save settled on.
        String fileType = "FITS";
        int jpegCompression = 100;
        String colorProfile = null;
        String bitDepthConversion = "32 bits floats";
        int bitsPerSample = 72;
        
        boolean metaDataWritten = false;
        boolean normalizeImage = true;
        boolean embedICCProfile = true;
        boolean keepRaw = true;
        boolean useSubfolders = true;
        boolean framingFlag = true;
        boolean saveTypeFlag = true;
        boolean bitDepthFlag = true;
        
        // Holds the file name the latest saver reported, which the console line shows after each
        // row.
        String currentName = null;
        //save the Group 2 and Group 3 frame details for each image
        ArrayList<Object[]> groupFrameList = new ArrayList<>();
        
        // Work buffers for ChannelAligner, declared together and released together at the end of
        // the method.
        double[][] ch1_2AlignmentPoints_shallowCopy = null;
        ArrayList<double[][]> globalRotTrianglesList = null;
        ArrayList<double[][]> ch1_2_RotTrianglesList = null;
        ArrayList<double[][]> ch1_3_RotTrianglesList = null;
        ArrayList<double[][]> ch1_2_TrianglesList = null;
        ArrayList<double[][]> ch1_3_TrianglesList = null;
        ArrayList<double[]> trianglesAnglesFluxRatiosList = null;
        
        // Allocated once before the frame loop, whatever the options, and passed to every
        // ChannelAligner. Alignments of successive frames therefore share the same 10,000,000 by
        // 11 array.
        ch1_2AlignmentPoints_shallowCopy = new double[10000000][11];
        // The 1000 is a capacity hint; the loop below fills each list with 1000 entries.
        globalRotTrianglesList = new ArrayList<>(1000);
        ch1_2_RotTrianglesList = new ArrayList<>(1000);
        ch1_3_RotTrianglesList = new ArrayList<>(1000);
        ch1_2_TrianglesList = new ArrayList<>(1000);
        ch1_3_TrianglesList = new ArrayList<>(1000);
        trianglesAnglesFluxRatiosList = new ArrayList<>(1000);

        //reusable buffers for the channel alignment
        for (int len = 0; len < 1000; len++)
        {
            // Fills each list with 1000 preallocated arrays of a fixed shape: 25 by 4, 25 by 25,
            // 10 by 6, 3 by 2, 3 by 3 and length 10, in the order of these lines.
            globalRotTrianglesList.add(len, new double[25][4]);
            ch1_2_TrianglesList.add(len, new double[25][25]);
            ch1_3_TrianglesList.add(len, new double[10][6]);
            ch1_2_RotTrianglesList.add(len, new double[3][2]);
            ch1_3_RotTrianglesList.add(len, new double[3][3]);
            trianglesAnglesFluxRatiosList.add(len, new double[10]);
        }        
        
        File lightFile = null;
        File matchedDark = null;
        boolean hotPixelMapFound;
        boolean biasCorrect;
        double[] calibrationCoefficients;
        File matchedBias = null;
        String matchedBiasName = null;
        boolean bfffFound;
        File matchedFlat = null;
        String matchedFlatName = null;
        boolean cosmeticFound;
        File cosmeticFile = null;
        String cosmeticFileName = null;
        boolean darkFound;
        String matchedDarkName = null;
        // Rows are read from shallowCopy, not from the main frame table, for the whole loop.
        int len = shallowCopy.length;
        Object[] calibrationData = null;
        for (int i = 0; i < len; i++)
        {
            // Per-row values are reset so nothing from the previous row reaches this row's loader.
            // darkFound, bfffFound and cosmeticFound need no reset because both branches below
            // assign them.
            hotPixelMapFound = false;
            biasCorrect = false;
            matchedBias = null;
            matchedBiasName = null;
            matchedFlat = null;
            matchedFlatName = null;
            matchedDark = null;
            matchedDarkName = null;
            cosmeticFile = null;
            cosmeticFileName = null;
            calibrationCoefficients = null;
            // A row is processed only when column 0 is true and column 1 contains both
            // frameTypes[0] and " CA". Column 0 must hold a Boolean for the unboxing to work.
            if (((String)shallowCopy[i][1]).contains(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[0]) && (Boolean)shallowCopy[i][0]
                    && ((String)shallowCopy[i][1]).contains(" CA"))
            {
                // Checked before each selected row, so a cancel between rows ends the run before
                // the next lookup.
                if (this.isCancelled())
                {
                    return null;
                }
                // Column 2 holds the light frame's File; the file names below read it again.
                lightFile = (File)shallowCopy[i][2];
                //****************************************************************************************************************************************************************
                //FIND MATCHING CALIBRATION FRAMES
                
                calibrationData = com.dalrivio.dataCalibration.LightFrameCalibrator.findCalibrationDetails(lightFile);
                
                // The details array carries pairs of file and name: slots 1 and 2 for the dark, 3
                // and 4 for the bias, 5 and 6 for the flat, and 7 and 8 for the cosmetic file.
                // Slot 9 holds a Boolean and slot 10 coefficients, and both are read only when a
                // bias is present.
                if (calibrationData != null)
                {
                    if (calibrationData[1] != null)
                    {
                        matchedDark = (File)calibrationData[1];
                        matchedDarkName = (String)calibrationData[2];
                        darkFound = true;
                    }
                    else
                    {
                        darkFound = false;
                    }
                    
                    if (calibrationData[3] != null)
                    {
                        matchedBias = (File)calibrationData[3];
                        matchedBiasName = (String)calibrationData[4];
                                                
                        // Unboxed without a null check, so slot 9 must hold a Boolean whenever
                        // slot 3 is set.
                        biasCorrect = (Boolean)calibrationData[9];
                        if (calibrationData[10] != null)
                        {
                            // A null slot 10 leaves calibrationCoefficients null, as reset at the
                            // top of the row.
                            calibrationCoefficients = (double[])calibrationData[10];
                        }
                        bfffFound = true;
                    }
                    else
                    {
                        bfffFound = false;
                    }
                    
                    if (calibrationData[5] != null)
                    {
                        matchedFlat = (File)calibrationData[5];
                        matchedFlatName = (String)calibrationData[6];
                        // cosmeticFound follows slot 5, the flat, and goes to the loader next to
                        // matchedFlat; hotPixelMapFound follows slot 7.
                        cosmeticFound = true;
                    }
                    else
                    {
                        cosmeticFound = false;
                    }
                    
                    if (calibrationData[7] != null)
                    {
                        cosmeticFile = (File)calibrationData[7];
                        cosmeticFileName = (String)calibrationData[8];
                        hotPixelMapFound = true;
                    }
                    else
                    {
                        hotPixelMapFound = false;
                    }
                }
                else
                {
                    // With no details all flags are false, and every matched file and name stays
                    // null from the reset above.
                    hotPixelMapFound = false;
                    darkFound = false;
                    bfffFound = false;
                    calibrationCoefficients = null;
                    cosmeticFound = false;
                }
                
                // Dropped as soon as its slots have been copied into locals.
                calibrationData = null;
                
                //****************************************************************************************************************************************************************
                if (this.isCancelled())
                {
                    return null;
                }
 
                //use the first demosaic mode when no post-processing option is selected
                if (!parent.saveFitsEnabled && !parent.saveWithProgress && !parent.saveTiffEnabled && !parent.useNoiseReduction)
                {
                    // Written into parent, so the first demosaic mode stays selected for the rest
                    // of the run and is cleared only by releaseRunState.
                    parent.selectedDebayerMode = com.dalrivio.demosaic.DemosaicWorker.demosaicModes[0];
                }
                // MAIN CALIBRATION PROCESSING STEP
                Object stash = shallowCopy[i][19];
                // Column 19 is converted with toString, so it must be non-null for every processed
                // row. The loader receives the light, all matched files with their found flags,
                // the frame type frameTypes[0] and the caller's tolerances and switches.
                loader = new com.dalrivio.imageLoaders.FrameLoader(
                                               stash.toString(), 
                                               "linearImage", 
                                               false, 
                                               lightFile, 
                                               parent.exposureSeconds, 
                                               parent.darkExposureSeconds, 
                                               parent.flatExposureSeconds, 
                                               parent.useLightsFilter, 
                                               parent.selectedDebayerMode, 
                                               parent.selectedAlignmentMode,
                                               parent.useHotPixelMap, 
                                               false, 
                                               bfffFound,
                                               matchedBias, matchedBiasName, 
                                               hotPixelMapFound, cosmeticFile, cosmeticFileName, 
                                               darkFound, matchedDark, matchedDarkName, 
                                               cosmeticFound, matchedFlat, matchedFlatName, 
                                               false,
                                               null, 0, 
                                               parent.selectedFrames, 
                                               parent.defaultFilterName, parent.selectedFilterName, 
                                               false, false, false, 
                                               1.0, 1.0, null, false,
                                               com.dalrivio.deepSky.MainWindow.noBlurString, null, null, null, 
                                               "getComposition", false, 0.0,
                                               com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[0], 
                                               biasCorrect, calibrationCoefficients,
                                               parent.useLocalNormalization, 
                                               com.dalrivio.astropixelprocessor.AstroPixelProcessor.defaultLoaderSetting, 
                                               com.dalrivio.astropixelprocessor.AstroPixelProcessor.defaultLoaderSetting,
                                               parent.useMasterFlat,
                                               parent.exposureTolerance,
                                               parent.useCosmeticCorrection,
                                               parent.temperatureTolerance,
                                               parent.useBiasFrames,
                                               parent.filterTolerance,
                                               parent.useDebayer);
                
                // Runs on the shared secondary executor. The Future is polled rather than blocked
                // on, so a cancel on the progress monitor can be noticed.
                task = com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(loader);
                
                // Loops every 1 ms until the loader finishes, turning a cancel on the progress
                // monitor into cancellation of this worker.
                while(!task.isDone())
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ignore){}
                    if (this.parent.progressMonitor.isCancelled())
                    {
                        SaveCalibratedLightsTask.this.cancel(true);
                    }
                    if (this.isCancelled())
                    {
                        // cancel(true) on the Future interrupts the loader if it is running; the
                        // matched references are dropped before returning.
                        task.cancel(true);
                        task = null;
                        loader = null;
                        cosmeticFile = null;
                        cosmeticFileName = null;
                        matchedDark = null;
                        matchedDarkName = null;
                        matchedBias = null;
                        matchedBiasName = null;
                        matchedFlat = null;
                        matchedFlatName = null;
                        return null;
                    }
                }
                // A cancel can arrive on the same pass that the loader finishes; this check keeps
                // its result from being used.
                if (this.isCancelled())
                {
                    return null;
                }
                
                Object[] calibratedImageBlob = null;
                
                try
                {
                    // Slots of the blob used below: 1 holds the image, 42 the values stored per
                    // frame, 43 and 44 the channel and session names, and 51 the FITS header.
                    calibratedImageBlob = (Object[])task.get();
                    
                    //if calibrated, store the values of index 42 in the matching frame list row
                    if (loader.isCalibrated())
                    {
                        // When slot 42 is null, the matching row's column 10 is set to null.
                        double[] savings = null;
                        if (calibratedImageBlob[42] != null)
                        {
                            savings = (double[])calibratedImageBlob[42]; 
                        }
                        File frameFile = loader.getImageFile();
                        
                        // Scans the loaded frame rows for the first one whose path string equals
                        // the loaded file's, and stores the slot 42 values in its column 10. Paths
                        // are compared as text, so /data/a.fits matches only a row whose column 0
                        // prints exactly as /data/a.fits.
                        int frameListCount = com.dalrivio.deepSky.MainWindow.loadedFrameRows.length;
                        for (int row = 0; row < frameListCount; row++)
                        {
                            // Column 0 of each loaded row must hold a File, whose string form is
                            // compared.
                            File checkFile = (File)com.dalrivio.deepSky.MainWindow.loadedFrameRows[row][0];
                            if (frameFile.toString().equals(checkFile.toString()))
                            {
                                com.dalrivio.deepSky.MainWindow.loadedFrameRows[row][10] = savings;
                                break;
                            }
                            checkFile = null;
                        }
                        savings = null;
                    }
                }
                catch (InterruptedException e) {cancel(true);}
                catch (java.util.concurrent.ExecutionException e) 
                {
                    // On any failure the blob stays null, but each catch cancels, so the
                    // isCancelled check below returns before the blob is used.
                    com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"GeneralImageLoader");
                    cancel(true);
                }
                catch (java.util.concurrent.CancellationException ignore)
                {
                    cancel(true);
                }            
                // Releases the row's matched calibration references whether or not get()
                // succeeded.
                cosmeticFile = null;
                cosmeticFileName = null;
                matchedDark = null;
                matchedDarkName = null; 
                matchedBias = null;
                matchedBiasName = null;
                matchedFlat = null;
                matchedFlatName = null; 
                loader = null;
                task = null;
                if (this.isCancelled())
                {
                    return null;
                }

                //********************************************************************************************************************************************************
                //CALL CHANNEL ALIGNMENT
                if (parent.saveFitsEnabled)
                {
                    // Used only as the file name handed to the aligner.
                    String fileName = ((File)shallowCopy[i][2]).getName();
                
                    //only images with more than one band are channel aligned
                    if ((((BufferedImage)calibratedImageBlob[1]).getRaster().getNumBands() != 1))
                    {
                        // Frames whose raster has a single band skip alignment. The aligner gets
                        // the calibrated blob, the output suffix, the name and the shared buffers
                        // allocated before the loop.
                        com.dalrivio.alignment.ChannelAligner aligner = new com.dalrivio.alignment.ChannelAligner(
                                calibratedImageBlob,
                                parent.outputSuffix,
                                fileName,
                                ch1_2AlignmentPoints_shallowCopy,      
                                //<editor-fold desc="image point output holders">
                                globalRotTrianglesList,
                                ch1_2_TrianglesList,          
                                ch1_3_TrianglesList,          
                                ch1_2_RotTrianglesList,                       
                                ch1_3_RotTrianglesList,     
                                trianglesAnglesFluxRatiosList
                                //</editor-fold>                
                                );
                        // Started with execute(), then polled every 1 ms with the same
                        // cancellation checks as the loader.
                        aligner.execute();
                        
                        //wait for channel alignment to finish
                        while (!aligner.isDone())
                        {
                            try
                            {
                                Thread.sleep(1L);
                            }
                            catch (InterruptedException ignore){}
                            if (this.parent.progressMonitor.isCancelled())
                            {
                                SaveCalibratedLightsTask.this.cancel(true);
                            }
                            if (this.isCancelled())
                            {
                                // Cancels the aligner and ends the run.
                                aligner.cancel(true);
                                aligner = null;
                                return null;
                            }
                        }
                        aligner = null;
                    }
                }

                //********************************************************************************************************************************************************
                //CALL LIGHT POLLUTION REMOVAL/GRADIENT REMOVAL CALIBRATION
                if (parent.saveWithProgress)
                {
                    //<editor-fold desc="Custom calibration">
                    String frameName = ((File)shallowCopy[i][2]).toString();
                    // The panel is built for this frame and blob, and its result data drives the
                    // light pollution worker. A null result ends the whole run: the panel is
                    // disposed and null is returned without cancelling. done() then gets a null
                    // result, and files saved for earlier rows are not reported.
                    CalibrationTaskPanel pbt = new CalibrationTaskPanel(
                            frameName, 
                            calibratedImageBlob, 
                            "Remove Light Pollution/ Gradients Task", 
                            2,
                            false,
                            false,
                            true,
                            null);

                    Object[] calibrationParams = pbt.getResultData();
                    if (calibrationParams == null)
                    {
                        pbt.dispose();
                        pbt = null;
                        return null;
                    }
                    // The worker takes the panel's parameters and the blob and runs on the
                    // secondary executor.
                    com.dalrivio.dataCalibration.LightPollutionCalibrationWorker worker2 = new com.dalrivio.dataCalibration.LightPollutionCalibrationWorker(
                            calibrationParams,
                            calibratedImageBlob);
                    com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(worker2);

                    // Polls every 1 ms, turning a cancel on the progress monitor into cancellation
                    // of this worker.
                    while (!worker2.isDone())
                    {
                        try
                        {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException ignore){}
                        if (this.parent.progressMonitor.isCancelled())
                        {
                            SaveCalibratedLightsTask.this.cancel(true);
                        }
                        if (this.isCancelled())
                        {
                            worker2.cancel(true);
                            worker2 = null;                                    
                            return null;
                        }
                    }
                    // Waits for the worker's outcome; the returned value is not used.
                    try {worker2.get();}
                    catch (InterruptedException e) {cancel(true);}
                    catch (java.util.concurrent.ExecutionException e) 
                    {
                        // Shown under the "LightPollutionModelCalibration" label, and the run is
                        // then cancelled.
                        com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"LightPollutionModelCalibration");
                        cancel(true);
                    }
                    catch (java.util.concurrent.CancellationException ignore)
                    {
                        //in case of cancellation, don't allow light frames to load
                        cancel(true);
                    }
                    worker2 = null;
                    calibrationParams = null;
                    // The panel is disposed after the worker's outcome is known and before the
                    // cancellation check.
                    pbt.dispose();
                    pbt = null;
                    frameName = null;
                    if (this.isCancelled())
                    {
                        return null;
                    }
                    //</editor-fold>
                }
                //******************************************************************************************************************************************************** 
                //NOW SAVE THE CALIBRATED LIGHT
                
                //create file name
                String fileName = com.dalrivio.frameDetails.ImageFileUtils.stripExtension(((File)shallowCopy[i][2]).getName());

                // With useHotPixelMap off, the mode comes from column 18 of the row. With it on,
                // the mode comes from the caller's selectedAlignmentMode, and "supported" is
                // stored as "RGGB".
                String saveDemosaicMode;
                if (!parent.useHotPixelMap)
                {
                    saveDemosaicMode = (String)shallowCopy[i][18];
                }
                else
                {
                    saveDemosaicMode = parent.selectedAlignmentMode;
                    // selectedAlignmentMode must be non-null here, since equals is called on it.
                    if (saveDemosaicMode.equals("supported"))
                    {
                        saveDemosaicMode = "RGGB";
                    }
                }

                String saveCalibrationMode;
                // A mode of "no" keeps both values at "no". Otherwise, saving FITS, saving with
                // progress or saving TIFF forces both to "no"; only with all three off is
                // calibration "yes" with the demosaic mode kept. Example: "RGGB" with all three
                // off saves as "yes" and "RGGB", while with TIFF on it saves "no" and "no".
                if (saveDemosaicMode.equals("no"))
                {
                    saveCalibrationMode = saveDemosaicMode;
                }
                else
                {
                    if (parent.saveFitsEnabled | parent.saveWithProgress | parent.saveTiffEnabled)
                    {
                        saveCalibrationMode = "no";
                        saveDemosaicMode = "no";
                    }
                    else
                    {
                        saveCalibrationMode = "yes";
                    }
                }

                // Columns 3 and 4 are unboxed as Double for exposure and temperature, so they must
                // be non-null. Column 15 is the filter and column 5 the camera.
                double saveExposure = (Double)shallowCopy[i][3];
                String saveFilter = (String)shallowCopy[i][15];
                double saveTemp = (Double)shallowCopy[i][4];
                String saveCamera = (String)shallowCopy[i][5];
                // A camera of "N/A" is passed to the saver as null.
                if (saveCamera.equals("N/A"))
                {
                    saveCamera = null;
                }
                String filterName = null;
                String sessionName = null;
                // Slots 43 and 44 of the blob are read as they are. Either may be null, which
                // leaves the matching joined name null.
                String[] channelNames = (String[])calibratedImageBlob[43];
                String[] sessionNames = (String[])calibratedImageBlob[44];
                if (channelNames != null)
                {
                    // Joins the names with underscores: {"L", "R"} gives "L_R", and a single name
                    // stays as it is. An empty array leaves the name null.
                    for (int x = 0; x < channelNames.length; x++)
                    {
                        if (x == 0)
                        {
                            filterName = channelNames[x];
                        }
                        else
                        {
                            filterName = filterName + "_" + channelNames[x];
                        }
                    }
                }
                if (sessionNames != null)
                {
                    for (int x = 0; x < sessionNames.length; x++)
                    {
                        if (x == 0)
                        {
                            sessionName = sessionNames[x];
                        }
                        else
                        {
                            sessionName = sessionName + "_" + sessionNames[x];
                        }
                    }
                }
                String result;
                // With filterName "L_R" and sessionName "a_b", a base name "img" becomes
                // "img-L_R-a_b-cal". With neither present it becomes "img-cal".
                if (filterName == null && sessionName == null)
                {
                    result = "";
                }
                else if (filterName != null && sessionName == null)
                {
                    result = "-" + filterName;
                }
                else if (filterName == null && sessionName != null)
                {
                    result = "-" + sessionName;
                }
                else
                {
                    result = "-" + filterName + "-" + sessionName;
                }

                fileName = fileName + result + "-cal";
                result = null;

                /////////////////////////////////////////////////////////////////////////////////////////////////////////////
                if (this.isCancelled())
                {
                    return null;
                }

                // With saveTiffEnabled off, the whole blob is saved as one file. With it on, the
                // blob is split by band and each band is saved separately.
                if (!parent.saveTiffEnabled)
                {
                    //create and run background thread to save image
                    //<editor-fold desc="GeneralImageSaver/SaveWorker Image save task">
                    //reuse the original FITS header
                    Header fitsHeader = null;
                    // Slot 51 holds the header read with the frame. The CBG keys are deleted from
                    // that same Header object, so the blob carries the edited header too. A header
                    // without these keys is passed on unchanged.
                    if (calibratedImageBlob[51] != null)
                    {
                        fitsHeader = (Header)calibratedImageBlob[51];
                        //drop the CBG keys from the original header
                        if (fitsHeader.containsKey("CBG-1"))
                        {
                            fitsHeader.deleteKey("CBG-1");
                        }
                        if (fitsHeader.containsKey("CBG-2"))
                        {
                            fitsHeader.deleteKey("CBG-2");
                        }
                        if (fitsHeader.containsKey("CBG-3"))
                        {
                            fitsHeader.deleteKey("CBG-3");
                        }
                    }
                    // The saver gets the carried-over settings, the static save directory, the
                    // name built above and the whole blob. It also gets the calibration and
                    // demosaic modes, the frame's exposure, filter, temperature and camera, both
                    // name arrays and the edited header.
                    com.dalrivio.imageSavers.ImageSaverWorker saveWorker = new com.dalrivio.imageSavers.ImageSaverWorker(
                                    metaDataWritten,
                                    normalizeImage, 
                                    embedICCProfile, 
                                    CalibrationParams.calibratedLightsSaveDirectory, 
                                    false,
                                    fileName, 
                                    keepRaw, 
                                    fileType, 
                                    useSubfolders, 
                                    bitDepthConversion, 
                                    bitDepthFlag, 
                                    jpegCompression, 
                                    framingFlag, 
                                    colorProfile, 
                                    saveTypeFlag, 
                                    bitsPerSample,
                                    true,
                                    calibratedImageBlob, 
                                    CalibrationParams.calibratedLightString, 
                                    saveCalibrationMode, saveDemosaicMode, saveCamera, saveExposure, saveFilter, saveTemp,
                                    null, null, 
                                    null, null, 
                                    null, null, 
                                    null, null, 
                                    null, null,  
                                    null, null, 
                                    channelNames,
                                    sessionNames, 
                                    null, 
                                    true,
                                    false,
                                    fitsHeader);
                    //</editor-fold>

                    saveWorker.addPropertyChangeListener(saveWorker);
                    // Queued on the secondary executor and polled like the loader.
                    com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(saveWorker);

                    while (!saveWorker.isDone())
                    {
                        try
                        {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException ignore){}
                        if (this.parent.progressMonitor.isCancelled())
                        {
                            SaveCalibratedLightsTask.this.cancel(true);
                        }
                        // Cancelling here stops the saver. Rows already in groupFrameList are not
                        // returned, since the method returns null.
                        if (SaveCalibratedLightsTask.this.isCancelled())
                        {
                            saveWorker.cancel(true);
                            saveWorker = null;
                            return null;
                        }
                    }

                    try
                    {
                        // Each saved file is recorded with its channel and session names and later
                        // becomes one result row.
                        File savedFile= (File)saveWorker.get();
                        Object[] savedRow = new Object[3];
                        savedRow[0] = savedFile;
                        savedRow[1] = channelNames;
                        savedRow[2] = sessionNames;
                        groupFrameList.add(savedRow);
                        savedFile = null;
                        savedRow = null;
                    }
                    catch (InterruptedException e2) {cancel(true);}
                    catch (java.util.concurrent.ExecutionException e) 
                    {
                        // Shown under the "GeneralImageSaver" label. Every failure here cancels
                        // the run, but the settings below are still read from the saver before the
                        // cancellation check ends the method.
                        com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"GeneralImageSaver");
                        cancel(true);
                    }
                    catch (java.util.concurrent.CancellationException ignore)
                    {
                        cancel(true);
                    }
                    fitsHeader = null;

                    // From here on the saver's results replace the local settings, so the next
                    // save starts from them.
                    normalizeImage = false;
                    embedICCProfile = false;
                    keepRaw = false;
                    useSubfolders = false;
                    framingFlag = false;
                    saveTypeFlag = false;
                    bitDepthFlag = false;
                    metaDataWritten = saveWorker.getOverwrite();
                    // calibratedLightsSaveDirectory is static, so the location the saver reports
                    // stays set after this run ends.
                    CalibrationParams.calibratedLightsSaveDirectory = saveWorker.getSavedFile();
                    fileType = saveWorker.getFileType();
                    bitDepthConversion = saveWorker.getBitDepthConversion();
                    colorProfile = saveWorker.getColorProfile();
                    jpegCompression = saveWorker.getCompressionLevel();
                    bitsPerSample = saveWorker.getResolution();

                    currentName = saveWorker.getFileName();

                    // The saver's results are cleared and its self-listener removed once the
                    // needed values have been copied out.
                    saveWorker.clearResults();
                    saveWorker.removePropertyChangeListener(saveWorker);
                    saveWorker = null;   
                    if (this.isCancelled())
                    {
                        return null;
                    }                            
                }
                //******************************************************************************************************************************************************** 
                //save channels separately
                else
                {
                    //<editor-fold desc="ChannelSaver load">
                    Object[][] channels = com.dalrivio.tools.ParallelBandSplitter.splitByBand(calibratedImageBlob);     
                    
                    //reuse the original FITS header
                    Header fitsHeader = null;
                    // The same header object is given to every band's saver below.
                    if (calibratedImageBlob[51] != null)
                    {
                        fitsHeader = (Header)calibratedImageBlob[51];
                        //drop the CBG keys from the original header
                        if (fitsHeader.containsKey("CBG-1"))
                        {
                            fitsHeader.deleteKey("CBG-1");
                        }
                        if (fitsHeader.containsKey("CBG-2"))
                        {
                            fitsHeader.deleteKey("CBG-2");
                        }
                        if (fitsHeader.containsKey("CBG-3"))
                        {
                            fitsHeader.deleteKey("CBG-3");
                        }
                    }                    
                    
                    // Null channels are skipped. Names default to "-ch1", "-ch2" and so on; with
                    // exactly three channels they become "-Red", "-Green" and "-Blue", and the
                    // channel names are replaced by that single colour name.
                    int len1 = channels.length;
                    String newFileName;
                    for (int x = 0; x < len1; x++)
                    {
                        // A null band produces no file and no result row. Names still follow the
                        // index, so for three bands with the second null the files end in "-Red"
                        // and "-Blue".
                        if (channels[x] != null)
                        {
                            newFileName = fileName + "-ch" + (x+1);
                            //with three channels, they are named Red, Green and Blue
                            if (len1 == 3)
                            {
                                // A new one-element array replaces channelNames for this band's
                                // saver and result row. With any other band count, every band
                                // keeps the blob's channel names. The next row reads channelNames
                                // fresh from slot 43.
                                channelNames = new String[1];
                                if (x == 0)
                                {
                                    channelNames[0] = "Red";
                                    newFileName = fileName + "-Red";
                                }
                                else if (x == 1)
                                {
                                    channelNames[0] = "Green";
                                    newFileName = fileName + "-Green";
                                }
                                else if (x == 2)
                                {
                                    channelNames[0] = "Blue";
                                    newFileName = fileName + "-Blue";
                                }
                            }

                            //create and run background thread to save image
                            //<editor-fold desc="GeneralImageSaver/SaveWorker Image save task">
                            com.dalrivio.imageSavers.ImageSaverWorker saveWorker = new com.dalrivio.imageSavers.ImageSaverWorker(
                                            metaDataWritten,
                                            normalizeImage, 
                                            embedICCProfile, 
                                            CalibrationParams.calibratedLightsSaveDirectory, 
                                            false,
                                            newFileName, 
                                            keepRaw, 
                                            fileType, 
                                            useSubfolders, 
                                            bitDepthConversion, 
                                            bitDepthFlag, 
                                            jpegCompression, 
                                            framingFlag, 
                                            colorProfile, 
                                            saveTypeFlag, 
                                            bitsPerSample,
                                            true,
                                            channels[x], 
                                            CalibrationParams.calibratedLightString, 
                                            saveCalibrationMode, saveDemosaicMode, saveCamera, saveExposure, saveFilter, saveTemp,
                                            null, null, 
                                            null, null, 
                                            null, null, 
                                            null, null, 
                                            null, null,  
                                            null, null, 
                                            channelNames,
                                            sessionNames, 
                                            null,
                                            true,
                                            false,
                                            fitsHeader);
                            //</editor-fold>
                            
                            saveWorker.addPropertyChangeListener(saveWorker);
                            // Bands are saved one at a time; the next band's saver starts only
                            // after this one has finished.
                            com.dalrivio.astropixelprocessor.AstroPixelProcessor.secondaryExecutor.submit(saveWorker);
                            

                            while (!saveWorker.isDone())
                            {
                                try
                                {
                                    Thread.sleep(1L);
                                }
                                catch (InterruptedException ignore){}
                                if (this.parent.progressMonitor.isCancelled())
                                {
                                    SaveCalibratedLightsTask.this.cancel(true);
                                }
                                if (SaveCalibratedLightsTask.this.isCancelled())
                                {
                                    saveWorker.cancel(true);
                                    saveWorker = null;
                                    // Remaining bands are dropped with the array, and bands saved
                                    // earlier in this row are not returned.
                                    channels = null;
                                    return null;
                                }
                            }

                            try
                            {
                                File savedFile = (File)saveWorker.get();
                                Object[] savedRow = new Object[3];
                                savedRow[0] = savedFile;
                                savedRow[1] = channelNames;
                                savedRow[2] = sessionNames;
                                groupFrameList.add(savedRow);
                                savedFile = null;
                                savedRow = null;
                            }
                            catch (InterruptedException e2) {cancel(true);}
                            catch (java.util.concurrent.ExecutionException e) 
                            {
                                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e,"GeneralImageSaver");
                                cancel(true);
                            }
                            catch (java.util.concurrent.CancellationException ignore)
                            {
                                cancel(true);
                            }
                            
                            // The same carry-over as the whole-image path: the first band's saver
                            // settles the settings for every later band and row.
                            normalizeImage = false;
                            embedICCProfile = false;
                            keepRaw = false;
                            useSubfolders = false;
                            framingFlag = false;
                            saveTypeFlag = false;
                            bitDepthFlag = false;
                            metaDataWritten = saveWorker.getOverwrite();
                            CalibrationParams.calibratedLightsSaveDirectory = saveWorker.getSavedFile();
                            fileType = saveWorker.getFileType();
                            bitDepthConversion = saveWorker.getBitDepthConversion();
                            colorProfile = saveWorker.getColorProfile();
                            jpegCompression = saveWorker.getCompressionLevel();
                            bitsPerSample = saveWorker.getResolution();

                            currentName = saveWorker.getFileName();

                            saveWorker.clearResults();
                            saveWorker.removePropertyChangeListener(saveWorker);
                            saveWorker = null;
                            // The band is released as soon as its file is saved.
                            channels[x] = null;      
                            if (this.isCancelled())
                            {
                                return null;
                            }
                        }
                    }
                    //</editor-fold>
                }
                //******************************************************************************************************************************************************** 

                saveCount++;
                // saveCount counts rows, not files, so a row split into three bands advances the
                // bar once. With lightCount 4, the third row gives 3 × 0.25 × 100 = 75.
                final double total = (saveCount*progressTotal*100);
                setProgress(Math.min((int) total, 100));
                // The console line names the latest saved file, which for a split row is its last
                // band.
                this.parent.progressMonitor.updateConsole("writeLineToConsoleString",0, 0, "2) CALIBRATE: Saved " + saveCount + " of " +
                    com.dalrivio.deepSky.MainWindow.lightCount + " calibrated lights - " + currentName, null, 0, 0);

                if (this.isCancelled())
                {
                    return null;
                }
            }
            //**********************************************************************************************************************************************
        }
        
        // Copies the saved records into a fixed array of rows holding file, channel names and
        // session names, in save order. With nothing saved the array has length zero, not null.
        int stashSize = groupFrameList.size();
        Object[][] result = new Object[stashSize][3];
        Object[] savedRow = null;
        File thisFile = null;
        String[] channelNames = null;
        String[] sessionNames = null;
        // put channel and session names in new array - result - for return
        for (int i = 0; i < stashSize; i++)
        {
            savedRow = groupFrameList.get(i);
            
            thisFile = (File)savedRow[0];
            result[i][0] = thisFile;
            
            channelNames = (String[])savedRow[1];
            result[i][1] = channelNames;
            
            sessionNames = (String[])savedRow[2];
            result[i][2] = sessionNames;
            
            thisFile = null;
            channelNames = null;
            sessionNames = null;
            savedRow = null;
        }
        
        //release anything left in all lists, arrays and ArrayLists
        shallowCopy = null;
        // All alignment buffers are dropped before returning, so the collection requested in
        // done() can reclaim them.
        ch1_2AlignmentPoints_shallowCopy = null;
        globalRotTrianglesList = null;
        ch1_2_RotTrianglesList = null;
        ch1_3_RotTrianglesList = null;
        ch1_2_TrianglesList = null;
        ch1_3_TrianglesList = null;
        trianglesAnglesFluxRatiosList = null;

        // Math.min(100, 100) is 100, so the bar is set full only on a run that reaches the end.
        setProgress(Math.min(100, 100));
        return result;
    }
}
