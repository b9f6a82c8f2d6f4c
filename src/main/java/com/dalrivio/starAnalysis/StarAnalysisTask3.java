/*
 * Runs the star-analysis step as a Swing background worker and returns one nine-column result row
 * per frame-table row. It first polls shared static flags until calibration, the executor queue
 * and the frame list are idle. It then runs master verification, and rematching if the masters no
 * longer match, and waits for each by polling. In save mode it fills placeholder rows with frame
 * sizes. Otherwise it creates a loader for each analysable row, runs the loads one at a time with
 * the next one prefetched, and passes each loaded image to a StarAnalysisTask2. done() publishes
 * the rows on the event thread, records failures and refreshes the frame list.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.registration.FrameRegistrar;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

class StarAnalysisTask3 extends SwingWorker<Object[][], String> {

    /**
     * Supplies every analysis setting and the progress monitor; done() closes that monitor and
     * sets the panel's field to null.
     */
    final StarAnalysisPanel parent;

    StarAnalysisTask3(StarAnalysisPanel parent) {
        super();
        Objects.requireNonNull(parent);
        this.parent = parent;
    }

    /**
     * Does all the work on the worker thread and returns null whenever it stops early. The 100 ms
     * waits return on interrupt. The 1 ms polling loops discard interrupts and stop only through
     * isCancelled().
     */
    protected Object[][] analyseStars() {
        // When parent.lightsSelected is false the worker cancels itself, so the check below
        // returns null and done() takes its cancelled branch.
        if (!parent.lightsSelected) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }
        // Progress is set to 1 here and to 5 before loading begins; Math.min only caps values at
        // 100.
        setProgress(Math.min(1, 100));
        //Wait until the calibration module is ready
        while (!CalibrationPanel.calibrationReady) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupt) {
                // An interrupt during these 100 ms waits ends the analysis with a null result,
                // without calling cancel.
                return null;
            }
        }
        //Wait until the task executor has no more queued tasks
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupt) {
                return null;
            }
        }
        //Also wait a few ms so recently submitted tasks have had time to begin
        try {
            Thread.sleep(100);
        } catch (InterruptedException interrupt) {
            return null;
        }
        //Wait until the frame list is no longer being updated
        while (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupt) {
                return null;
            }
        }
        //If calibration was stopped, stop the star analysis as well
        if (CalibrationPanel.calibrationCancelled) {
            ConsolePanel.writeLine("3) ANALYSE STARS: CALIBRATE was stopped, cancelling star analysis task as well");
            cancel(true);
        }
        //Verify that the calibration masters still match the light frames
        MasterVerificationTask verifyCalibrationMasters = new MasterVerificationTask();
        // Each helper task is registered as its own property-change listener. That listener is
        // removed on every exit path below.
        verifyCalibrationMasters.addPropertyChangeListener(verifyCalibrationMasters);
        verifyCalibrationMasters.execute();
        // Spins at 1 ms until verifyActive has been raised and the frame list is idle, enabled and
        // at a zero count. Interrupts are discarded, so only cancellation ends this wait early.
        while (FrameListUpdater.isRunning || !MasterVerificationTask.verifyActive || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException interrupt) {
                //discard interrupt status
            }
            if (isCancelled()) {
                verifyCalibrationMasters.removePropertyChangeListener(verifyCalibrationMasters);
                verifyCalibrationMasters.cancel(true);
                verifyCalibrationMasters = null;
                return null;
            }
        }
        boolean alreadyMatched = false;
        try {
            // get() blocks until verification finishes. Any failure kind cancels this worker, and
            // an execution failure is also shown in an error dialog.
            alreadyMatched = (Boolean) verifyCalibrationMasters.get();
        } catch (InterruptedException interrupt) {
            cancel(true);
        } catch (ExecutionException exec) {
            ModuleErrorDialog.showModuleError(exec, "VerifyCalibrationMasters");
            cancel(true);
        } catch (CancellationException cancel) {
            cancel(true);
        }
        verifyCalibrationMasters.removePropertyChangeListener(verifyCalibrationMasters);
        verifyCalibrationMasters = null;
        if (isCancelled()) {
            return null;
        }
        // Rematching runs only when verification reports a mismatch. It is awaited the same way as
        // verification, but waits for matchInProgress instead of verifyActive.
        if (!alreadyMatched) {
            //Perform calibration master to light frame matching
            MatchCalibrationMasters rematchCalibrationMasters = new MatchCalibrationMasters();
            rematchCalibrationMasters.addPropertyChangeListener(rematchCalibrationMasters);
            rematchCalibrationMasters.execute();
            while (FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException interrupt) {
                    //discard interrupt status
                }
                if (isCancelled()) {
                    rematchCalibrationMasters.removePropertyChangeListener(rematchCalibrationMasters);
                    rematchCalibrationMasters.cancel(true);
                    rematchCalibrationMasters = null;
                    return null;
                }
            }
            try {
                // The rematch result is discarded; get() only waits for completion and surfaces
                // failures.
                rematchCalibrationMasters.get();
            } catch (InterruptedException interrupt) {
                cancel(true);
            } catch (ExecutionException exec) {
                ModuleErrorDialog.showModuleError(exec, "ReMatchCalibrationMasters");
                cancel(true);
            } catch (CancellationException cancel) {
                cancel(true);
            }
            rematchCalibrationMasters.removePropertyChangeListener(rematchCalibrationMasters);
            rematchCalibrationMasters = null;
            if (isCancelled()) {
                return null;
            }
        }
        parent.progressMonitor.refreshLayout(false);
        // Each status line is sent both to the progress monitor and to the console panel.
        parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: starting...", null, 0, 0);
        ConsolePanel.writeLine("3) ANALYSE STARS: starting...");
        if (isCancelled()) {
            return null;
        }
        Object[][] starResults;
        // make a copy of Table data for inspection in background thread
        Object[][] data = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        // The copied secondary rows are used only for choosing the reference frame at the end of
        // the analysis branch.
        final Object[][] ref = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);
        // Columns read from each copied row are: 0 checked flag, 1 type text, 2 frame file, 17
        // size as int[]{width, height}, 18 mosaic pattern or "no", and 19 loader mode. Every
        // result row has nine slots: star count, quality, FWHM range, FWHM mean, width, height,
        // success flag, file and save flag.
        starResults = new Object[data.length][9];
        // With saveResults set, no image is loaded. Analysable rows get fixed placeholder values
        // plus the frame size the analysis would work on.
        if (parent.saveResults) {
            for (int x = 0; x < data.length; x++) {
                // Only checked rows whose type contains frameTypes[0] are treated as
                // analysable. The same test is repeated in both loops of the analysis branch.
                if (((String) data[x][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) data[x][0])) {
                    starResults[x][0] = -1;                //number of stars
                    starResults[x][1] = (float) 1.0;       //image quality
                    starResults[x][2] = new float[]{-1, -1};   //FWHM range
                    starResults[x][3] = "not available";    //FWHM mean
                    int[] size = (int[]) data[x][17];
                    String mosaic = (String) data[x][18];
                    // && binds tighter than ||. Full frame size is therefore used when subframes
                    // are off and the frame is not a mosaic, or whenever size is not a two-element
                    // array.
                    if (!parent.useSubframes && mosaic.equals("no") || size.length != 2) {
                        // Non-mosaic frames keep their size. Others are halved by integer division
                        // when detectionMode equals demosaicModes[4]; for example, 6001x4000
                        // becomes 3000x2000.
                        if (!mosaic.equals("no") && parent.detectionMode.equals(DemosaicWorker.demosaicModes[4])) {
                            starResults[x][4] = size[0] / 2;     //width of the frame
                            starResults[x][5] = size[1] / 2;     //height of the frame
                        } else {
                            starResults[x][4] = size[0];     //width of the frame
                            starResults[x][5] = size[1];     //height of the frame
                        }
                    } else {
                        // The margin is twice borderSize[0], one border per side. The three listed
                        // 16-character patterns use twice cropMargins[12] instead. The four 2x2
                        // patterns and any unlisted pattern keep isXTrans false.
                        int mosaicMargins = 2 * AstroPixelProcessor.borderSize[0];
                        boolean isXTrans = false;
                        if (mosaic.equals("RGGB") || mosaic.equals("GBRG") || mosaic.equals("BGGR") || mosaic.equals("GRBG")) {
                            isXTrans = false;
                        } else if (mosaic.equals("RBGGGGBRGGGGRBGG")) {
                            isXTrans = true;
                        } else if (mosaic.equals("GBRGGBGRBGGRGBRG")) {
                            isXTrans = true;
                        } else if (mosaic.equals("GGGGBRGGGGRBGGGG")) {
                            isXTrans = true;
                        }
                        if (isXTrans) {
                            mosaicMargins = 2 * AstroPixelProcessor.cropMargins[12];
                        }
                        // Example: size {6024, 4024} with borderSize[0] = 12 gives mosaicMargins
                        // 24. The result is 3000x2000 in demosaicModes[4] mode and 6000x4000
                        // otherwise.
                        if (parent.detectionMode.equals(DemosaicWorker.demosaicModes[4])) {
                            starResults[x][4] = (size[0] - mosaicMargins) / 2;     //width of the frame
                            starResults[x][5] = (size[1] - mosaicMargins) / 2;     //height of the frame
                        } else {
                            starResults[x][4] = size[0] - mosaicMargins;     //width of the frame
                            starResults[x][5] = size[1] - mosaicMargins;     //height of the frame
                        }
                    }
                    starResults[x][6] = true;  //analysis completed successfully
                } else {
                    starResults[x][0] = "-";                //number of stars
                    starResults[x][1] = "-";            //image quality
                    starResults[x][2] = "-";            //FWHM range
                    starResults[x][3] = "-";            //FWHM mean
                    starResults[x][4] = "-";        //width of the frame (unused here)
                    starResults[x][5] = "-";        //height of the frame (unused here)
                    starResults[x][6] = false;  //not analysed
                    if (isCancelled()) {
                        return null;
                    }
                }
                // Columns 7 and 8 are written for every row, whether or not it is analysable.
                starResults[x][7] = (File) data[x][2];     //full path of the frame
                starResults[x][8] = true;                  //save results
                if (isCancelled()) {
                    return null;
                }
            }
            // In this mode the first table row's file becomes the reference frame, whether or not
            // that row is analysable.
            MainWindow.referenceFile = (File) data[0][2];
            FitsHelper.applyObjectName();
        } else {   //perform star analysis
            // numProcessed counts frames whose analysis result has been read. It feeds the
            // progress formula below.
            int numProcessed = 0;   //current number of star analysis processes finished
            final double weight = (1.0 / (MainWindow.totalFrames));
            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(5, 100));
            // Both arrays are indexed by table row, so rows that are not analysed keep null
            // entries.
            final FrameLoader[] imageLoaders = new FrameLoader[data.length];
            Future[] imageLoadResults = new Future[data.length];
            int count = 0;
            // The first pass only builds loaders. count tallies them for the console message and
            // for max.
            for (int x = 0; x < data.length; x++) {
                if (((String) data[x][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) data[x][0])) {
                    if (isCancelled()) {
                        return null;
                    }
                    File darkFile = null;
                    String darkCompression = null;
                    boolean useDark = false;
                    boolean scaleDark = false;
                    double[] noiseDark = null;
                    File defectFile = null;
                    String defectCompression = null;
                    boolean useDefect = false;
                    File biasFile = null;
                    String biasCompression = null;
                    boolean useBias = false;
                    File darkFlatFile = null;
                    String darkFlatCompression = null;
                    boolean useDarkFlat = false;
                    // The master details are laid out as follows: 1/2 dark file and compression,
                    // 3/4 defect file and compression, 5/6 bias, 7/8 dark flat. A null array or a
                    // null file leaves that master unused.
                    Object[] calibrationMasters = LightFrameCalibrator.findCalibrationDetails((File) data[x][2]);
                    if (calibrationMasters != null) {
                        if (calibrationMasters[1] != null) {
                            darkFile = (File) calibrationMasters[1];
                            darkCompression = (String) calibrationMasters[2];
                            useDark = true;
                        }
                        if (calibrationMasters[3] != null) {
                            defectFile = (File) calibrationMasters[3];
                            defectCompression = (String) calibrationMasters[4];
                            // The dark-scaling flag at 9 and the noise levels at 10 are read only
                            // when a defect master exists.
                            scaleDark = (Boolean) calibrationMasters[9];
                            if (calibrationMasters[10] != null) {
                                noiseDark = (double[]) calibrationMasters[10];
                            }
                            useDefect = true;
                        }
                        if (calibrationMasters[5] != null) {
                            biasFile = (File) calibrationMasters[5];
                            biasCompression = (String) calibrationMasters[6];
                            useBias = true;
                        }
                        if (calibrationMasters[7] != null) {
                            darkFlatFile = (File) calibrationMasters[7];
                            darkFlatCompression = (String) calibrationMasters[8];
                            useDarkFlat = true;
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // Column 19 may hold any object; its toString() becomes the loader mode.
                    String mode = data[x][19].toString();
                    count++;
                    // Loaders are only built here, not submitted. The second loop keeps at most
                    // the current load and the next one in flight.
                    imageLoaders[x] = new FrameLoader(
                            mode,
                            "linearImage",
                            false,
                            (File) data[x][2],
                            parent.starThresholdLow,
                            parent.starThresholdMid,
                            parent.starThresholdHigh,
                            parent.detectNoise,
                            parent.detectionMode,
                            parent.referenceMode,
                            parent.useSubframes,
                            false,
                            useDefect,
                            defectFile,
                            defectCompression,
                            useDarkFlat,
                            darkFlatFile,
                            darkFlatCompression,
                            useDark,
                            darkFile,
                            darkCompression,
                            useBias,
                            biasFile,
                            biasCompression,
                            false,
                            null,
                            0,
                            parent.frameData,
                            parent.filterName,
                            parent.referenceName,
                            parent.alignFrames,
                            false,
                            false,
                            1.0,
                            1.0,
                            null,
                            false,
                            MainWindow.noBlurString,
                            null,
                            null,
                            null,
                            "getComposition",
                            false,
                            0.0,
                            AstroPixelProcessor.frameTypes[0],
                            scaleDark,
                            noiseDark,
                            parent.autoCalibrate,
                            AstroPixelProcessor.defaultPath,
                            AstroPixelProcessor.defaultPath,
                            parent.ignoreOutliers,
                            parent.pixelScale,
                            parent.useSecondPass,
                            parent.focalLength,
                            parent.useSkyMask,
                            parent.apertureSize,
                            parent.detectTrailed
                    );
                }
            }
            ConsolePanel.writeLine("3) ANALYSE STARS: " + count + " image loaders created...");
            parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: " + count + " image loaders created...", null, 0, 0);
            // max is the denominator in the "received n of max" messages.
            final int max = count;
            int stackCount = 0;
            int results = 0;
            // Frames are handled strictly in table order. Each analysable row waits for its own
            // load and then runs its analysis. stackCount lets only the first analysable row
            // submit its own loader. Every later row's load was already submitted as the prefetch
            // from the row before, so imageLoadResults[x] is set for each analysable row.
            for (int x = 0; x < data.length; x++) {
                if (((String) data[x][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) data[x][0])) {
                    if (imageLoaders[x] != null && stackCount == 0) {
                        imageLoadResults[x] = AstroPixelProcessor.primaryExecutor.submit(imageLoaders[x]);
                        stackCount = 1;
                    }
                    // The search for the next loader starts at x+1, and the loaders of finished
                    // rows are set to null, so each loader is submitted exactly once.
                    if (x < data.length - 1) {
                        //start loading the next image while this one is being analysed
                        for (int y = x + 1; y < data.length; y++) {    //find the next image to submit to the image loader
                            if (imageLoaders[y] != null) {
                                imageLoadResults[y] = AstroPixelProcessor.primaryExecutor.submit(imageLoaders[y]);
                                break;
                            }
                        }
                    }
                    // Polling at 1 ms lets a cancel from the progress monitor become cancel(true)
                    // on this worker. On cancellation every pending load future, including the
                    // prefetched one, is cancelled and dropped.
                    while (!imageLoadResults[x].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interrupt) {
                            //discard interrupt status
                        }
                        if (parent.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            for (int y = 0; y < data.length; y++) {
                                if (imageLoadResults[y] != null) {
                                    imageLoadResults[y].cancel(true);
                                    imageLoadResults[y] = null;
                                }
                            }
                            return null;
                        }
                    }
                    if (isCancelled()) {
                        for (int y = 0; y < data.length; y++) {
                            if (imageLoadResults[y] != null) {
                                imageLoadResults[y].cancel(true);
                                imageLoadResults[y] = null;
                            }
                        }
                        return null;
                    }
                    Object[] imageData = null;
                    try {
                        // Element 42 of the loaded array is read as optional custom noise levels,
                        // and only when the loader reports that it calibrated the frame.
                        imageData = (Object[]) imageLoadResults[x].get();
                        if (imageLoaders[x].isCalibrated()) {
                            //Load custom noise levels if they exist
                            double[] customNoiseLevels = null;
                            if (imageData[42] != null) {
                                customNoiseLevels = (double[]) imageData[42];
                            }
                            final File path = imageLoaders[x].getImageFile();
                            final int length = MainWindow.lightCalibrationDetails.length;
                            // The levels are stored in column 10 of the first
                            // lightCalibrationDetails row whose path string equals this frame's. A
                            // null element 42 stores null there. A frame with no matching row
                            // leaves the table unchanged.
                            for (int y = 0; y < length; y++) {
                                final File pathOld = (File) MainWindow.lightCalibrationDetails[y][0];
                                if (path.toString().equals(pathOld.toString())) {
                                    MainWindow.lightCalibrationDetails[y][10] = customNoiseLevels;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException interrupt) {
                        cancel(true);
                    } catch (ExecutionException exec) {
                        ModuleErrorDialog.showModuleError(exec, "GeneralImageLoader");
                        cancel(true);
                    } catch (CancellationException cancel) {
                        cancel(true);
                    }
                    // Both slots are cleared before the analysis, so the cancel loops skip this
                    // row and the loader's data is no longer held here.
                    imageLoaders[x] = null;
                    imageLoadResults[x] = null;
                    if (isCancelled()) {
                        for (int y = 0; y < data.length; y++) {
                            if (imageLoadResults[y] != null) {
                                imageLoadResults[y].cancel(true);
                                imageLoadResults[y] = null;
                            }
                        }
                        return null;
                    }
                    final String message00 = "3) ANALYSE STARS: " + ((File) data[x][2]).getName() + " : starting analysis of stars in frame ";
                    ConsolePanel.writeLine(message00);
                    parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message00, null, 0, 0);
                    String frameName = ((File) data[x][2]).getName();
                    frameName = frameName.toString();
                    // The task receives the loaded image array and the panel's star-limit and mode
                    // settings. Its first result row replaces this frame's row below.
                    StarAnalysisTask2 star = new StarAnalysisTask2(
                            imageData,
                            parent.dualChannel,
                            frameName,
                            parent.limitStars,
                            parent.maxStars,
                            parent.fastMode,
                            parent.minimumStarArea
                    );
                    star.addPropertyChangeListener(star);
                    // The Future returned by submit is not kept. Completion, progress and
                    // cancellation are all read from the task object itself.
                    AstroPixelProcessor.primaryExecutor.submit(star);
                    while (!star.isDone()) {
                        // Progress = 5 + weight * (15 + 0.75 * taskProgress + 90 * numProcessed),
                        // capped at 100. Example: 10 frames give weight 0.1. With two frames done
                        // and the task at 50, the sum is 5 + 1.5 + 3.75 + 18 = 28.25, shown as 28.
                        setProgress(Math.min((int) (weight * 15.0 + star.getProgress() * weight * 0.75 + numProcessed * weight * 90.0 + 5.0), 100));
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interrupt) {
                            //discard interrupt status
                        }
                        //logs the cancel request if the user clicks the cancel button
                        if (parent.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        //Once the cancel request has been sent, cancel this task
                        if (isCancelled()) {
                            star.cancel(true);
                            star.removePropertyChangeListener(star);
                            star = null;
                            return null;
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // results counts every analysis that finished without cancellation, including
                    // ones that report "analysis failed".
                    results++;
                    try {
                        // Columns 0, 1, 2 and 6 of the returned row must hold Integer, Float,
                        // float[] and Boolean. A mismatch throws ClassCastException, which is not
                        // caught here and ends the worker with an execution failure.
                        starResults[x] = ((Object[][]) star.get())[0];
                        int stars = (Integer) starResults[x][0];
                        float quality = (Float) starResults[x][1];
                        // Despite its name, mean holds the FWHM pair, printed as minimum and then
                        // maximum.
                        float[] mean = (float[]) starResults[x][2];
                        boolean done = (Boolean) starResults[x][6];
                        String message0 = "";
                        if (done) {
                            message0 = "3) ANALYSE STARS: " + "# stars " + stars + System.lineSeparator() +
                                    "3) ANALYSE STARS: " + "quality score " + AstroPixelProcessor.qualityFormat.format(quality) + System.lineSeparator() +
                                    "3) ANALYSE STARS: " + "Full Width at Half Maximum of the average analyzed star" + System.lineSeparator() +
                                    "3) ANALYSE STARS: " + "FWHM minimum: " + AstroPixelProcessor.qualityFormat.format(mean[0]) + System.lineSeparator() +
                                    "3) ANALYSE STARS: " + "FWHM maximum: " + AstroPixelProcessor.qualityFormat.format(mean[1]);
                        } else {
                            message0 = "3) ANALYSE STARS: " + "analysis failed";
                        }
                        String text0 = "3) ANALYSE STARS: " + ((File) data[x][2]).getName() + " : received star analysis results of frame " + System.lineSeparator() +
                                message0 + System.lineSeparator() +
                                "3) ANALYSE STARS: " + "received " + results + " of " + max + " frames to analyse" + System.lineSeparator() + "3) ANALYSE STARS:";
                        ConsolePanel.writeLine(text0);
                        parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, text0, null, 0, 0);
                    } catch (InterruptedException interrupt) {
                        cancel(true);
                    } catch (ExecutionException exec) {
                        ModuleErrorDialog.showModuleError(exec, "StarAnalysisTask");
                        cancel(true);
                    } catch (CancellationException cancel) {
                        cancel(true);
                    }
                    star.removePropertyChangeListener(star);
                    star = null;
                    // numProcessed grows only after the task's result has been handled, so the
                    // progress formula counts completed frames.
                    numProcessed++;
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    starResults[x][0] = "-";                //number of stars
                    starResults[x][1] = "-";            //image quality
                    starResults[x][2] = "-";            //FWHM range
                    starResults[x][3] = "-";            //FWHM mean
                    starResults[x][4] = "-";        //width of the frame (unused here)
                    starResults[x][5] = "-";        //height of the frame (unused here)
                    starResults[x][6] = false;  //not analysed
                    if (isCancelled()) {
                        return null;
                    }
                }
                starResults[x][7] = (File) data[x][2];     //full path of the frame
                starResults[x][8] = false;            //no save
                if (isCancelled()) {
                    return null;
                }
            }
            // FrameRegistrar picks the reference from candidates grouped from the copied table,
            // the copied secondary rows and the result rows. Element 0 of its result is the
            // reference file.
            MainWindow.referenceFile = (File) FrameRegistrar.findReferenceFrame(FrameRegistrar.groupReferenceCandidates(data, ref, starResults), data, ref, starResults)[0];
            FitsHelper.applyObjectName();
        }
        ConsolePanel.writeLine("3) ANALYSE STARS: finished");
        // The shared static analysis buffers are released once, after all rows, in both modes.
        StarFieldAnalyzer.freeBuffers();
        parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: finished", null, 0, 0);
        setProgress(Math.min(100, 100));
        return starResults;
    }

    /**
     * Runs on the event dispatch thread after analyseStars returns or the worker is cancelled.
     * Success publishes the rows and switches on all four graph series. Each failure kind sets
     * analysisFailed and reports the step as failed. Both outcomes then refresh the frame list,
     * close the monitor and set skipRegistration.
     */
    @Override
    public void done() {
        try {
            // get() throws CancellationException once the worker has been cancelled, so every
            // early cancel in analyseStars ends in the cancelled branch.
            MainWindow.starResults = get();
            ResultsGraphDialog.useMean = true;
            ResultsGraphDialog.useMin = true;
            ResultsGraphDialog.useMax = true;
            ResultsGraphDialog.useResidual = true;
            StarAnalysisPanel.applyStarResults();
            parent.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "3) ANALYSE STARS: received all results", null, 0, 0);
        } catch (InterruptedException interrupt) {
            ConsolePanel.writeLine("3) ANALYSE STARS: was interrupted");
            StarAnalysisPanel.analysisFailed = true;  //monitors whether star analysis failed
            MainWindow.reportFailure("3) ANALYSE STARS");
        } catch (ExecutionException exec) {
            ConsolePanel.writeLine("3) ANALYSE STARS: encountered an execution exception");
            StarAnalysisPanel.analysisFailed = true;
            ModuleErrorDialog.showModuleError(exec, "StarAnalysisActionListener");
            MainWindow.reportFailure("3) ANALYSE STARS");
        } catch (CancellationException cancel) {
            ConsolePanel.writeLine("3) ANALYSE STARS: was cancelled");
            StarAnalysisPanel.analysisFailed = true;
            MainWindow.reportFailure("3) ANALYSE STARS");
        }
        // The frame-list refresh is submitted on success and on failure alike, with
        // parent.analysisSucceeded passed as it reads at this moment.
        FrameListUpdater loadFrameList = new FrameListUpdater(false, null, null, parent.analysisSucceeded, false, false, true, null, null, false);
        loadFrameList.addPropertyChangeListener(loadFrameList);
        AstroPixelProcessor.primaryExecutor.submit(loadFrameList);
        System.gc();
        // The panel's monitor is set to null after closing, so a new monitor must be assigned to
        // parent.progressMonitor before another run, because analyseStars uses it.
        parent.progressMonitor.close();
        parent.progressMonitor = null;
        MainWindow.showStatus("3) ANALYSE STARS: finished...");
        StarAnalysisPanel.skipRegistration = true;
    }

    /**
     * SwingWorker calls this on a worker thread after execute(); done() follows on the event
     * thread.
     */
    @Override
    protected Object[][] doInBackground() {
        return analyseStars();
    }
}
