/*
 * Loads one light frame as a linear image, calibrates it with its matched masters and then runs
 * star detection on it, all from a background thread. The constructor posts a loading status to
 * the Swing thread. run() then waits half a second and copies every needed setting from the static
 * UI controls into locals. Next it makes sure a master match exists, either by matching from
 * scratch or by verifying the current match and rematching if verification returns false. It then
 * looks up this file's masters, loads and calibrates the frame through a FrameLoader on the
 * secondary executor, stores the red sigma pair in the shared light-calibration table, and finally
 * runs a StarAnalysisWorker. Every wait polls in 1 ms steps so an interrupt can cancel the running
 * task. A failure sets the interrupt flag, which makes the later checks end run() early;
 * cancellation and failure also post status updaters such as LoadCancelledUpdater.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.starAnalysis.StarAnalysisWorker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * Loads one frame as a linear image, calibrates it with matched masters, then runs star analysis.
 * Runs off the Swing thread; all UI changes are posted with invokeLater.
 */
public class GeneralImageLoader implements Runnable {

    /**
     * Package-private rather than private, because the status updaters in this package read it to
     * show the path.
     */
    final File file;
    final private String frameName;
    /**
     * Frame table rows; run() reads only column 1 of row rowIndex, which holds the frame type text
     * passed to MainWindow.frameTypeOf.
     */
    final private Object[][] entries;
    final private int rowIndex;
    /**
     * When true, isMono is set to false whatever the image's band count.
     */
    final private boolean forceMono;

    /**
     * Posts the loading status at construction, before run() starts.
     */
    public GeneralImageLoader(String frameName, File file, Object[][] entries, int rowIndex, boolean forceMono) {

        // Nothing is checked here; a null file or an out-of-range rowIndex only fails later inside
        // run().
        this.frameName = frameName;
        this.file = file;
        this.entries = entries;
        this.rowIndex = rowIndex;
        this.forceMono = forceMono;

    /* set status to loading */
        SwingUtilities.invokeLater(new LoadingStatusUpdater(this));
    }

    /**
     * Meant to run on a worker thread, because it sleeps and blocks on get() calls that would
     * freeze the Swing thread.
     */
    @Override
    public void run() {

        // Returning here leaves the status posted by the constructor unchanged.
        try {

      /* short delay before loading */
            Thread.sleep(500);

        } catch (InterruptedException ex) {
            // An interrupt during the delay ends the load with no status update.
            return;
        }

        ConsolePanel.writeLine("IMAGE VIEWER: loading into Star Map image viewer - file: " + file.toString());

        // Throws ClassCastException if column 1 of the row is not a String.
        String displayName = MainWindow.frameTypeOf((String) entries[rowIndex][1]);

        /* RGB level values */
        double redLevel = (double) RgbSliderPanel.redSlider.getValue() / 1000;
        double greenLevel = (double) RgbSliderPanel.greenSlider.getValue() / 1000;
        double blueLevel = (double) RgbSliderPanel.blueSlider.getValue() / 1000;

        // This and the following flags copy each control's state once, when run() starts, so
        // changing the UI during the load does not affect this frame.
        boolean debayerFlip;
        if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()) {
            debayerFlip = true;
        } else {
            debayerFlip = false;
        }

        boolean reverseColors;
        if (AstroPixelProcessor.reverseCheckBox.isSelected()) {
            reverseColors = true;
        } else {
            reverseColors = false;
        }

        boolean cropBorders;
        if (AstroPixelProcessor.forceCfaBox.isSelected()) {
            cropBorders = true;
        } else {
            cropBorders = false;
        }

        String debayerMethod = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());

    /* demosaic modes 17 to 22 are replaced by mode 10 here */
        if (debayerMethod.equals(DemosaicWorker.demosaicModes[17])
                || debayerMethod.equals(DemosaicWorker.demosaicModes[18])
                || debayerMethod.equals(DemosaicWorker.demosaicModes[19])
                || debayerMethod.equals(DemosaicWorker.demosaicModes[20])
                || debayerMethod.equals(DemosaicWorker.demosaicModes[21])
                || debayerMethod.equals(DemosaicWorker.demosaicModes[22])) {

            // The match is by string equality with entries 17 to 22 of
            // DemosaicWorker.demosaicModes, so that array needs at least 23 entries or the lookup
            // throws.
            debayerMethod = DemosaicWorker.demosaicModes[10];
        }

        String colorFilter = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

        boolean selectedAutoStretch = false;
        if (AstroPixelProcessor.autoStretchBox.isSelected()) {
            selectedAutoStretch = true;
        }

        double desiredAverage = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());

        boolean selectedCosmetic = false;
        if (AstroPixelProcessor.cosmeticBox.isSelected()) {
            selectedCosmetic = true;
        }

        double lowSigma = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());

        boolean selectedAlign = false;
        if (AstroPixelProcessor.alignBox.isSelected()) {
            selectedAlign = true;
        }

        double highSigma = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

        boolean selectedWhiteBalance = false;
        if (AstroPixelProcessor.whiteBalanceBox.isSelected()) {
            selectedWhiteBalance = true;
        }

        // Only the first filter name is passed on as the filter list.
        String shortList = MainWindow.filterNames[0];
        String intensityFileName = null;    // not needed here
        boolean selectedIntensity = false;  // not needed here

        boolean selectedDebug = false;
        if (AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected()) {
            selectedDebug = true;
        }

        // The outlier and star method settings come from the UI only while the outlier box is
        // enabled; otherwise outliers are off and method 4 is used.
        int maxStarsDetected = (int) AstroPixelProcessor.maximumStarTargetComboBox.getItemAt(AstroPixelProcessor.maximumStarTargetComboBox.getSelectedIndex());

        boolean selectedOutlier;
        int starMethodIndex;
        if (AstroPixelProcessor.cosmicRayReducerCheckBox.isEnabled()) {
            selectedOutlier = AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected();
            starMethodIndex = (int) AstroPixelProcessor.lowerLimitAreaSizeComboBox.getItemAt(AstroPixelProcessor.lowerLimitAreaSizeComboBox.getSelectedIndex());
        } else {
            selectedOutlier = false;
            starMethodIndex = 4;
        }

        /* dummy default values */
        File masterBiasFile = null;
        File masterDarkFile = null;
        File masterFlatFile = null;
        File masterLightFile = null;
        String masterLightName = null;

        // Each master flag below stays false, and its file and name stay null, unless the lookup
        // further down fills the matching slot.
        double[] masterBiasCfaData = null;

        boolean isMasterLightCalibrated = false;
        boolean isMasterCfa = false;
        boolean isMasterBiasCalibrated = false;
        boolean isMasterFlatCalibrated = false;
        boolean isMasterDarkCalibrated = false;

        String masterBiasName = null;
        String masterFlatName = null;
        String masterDarkName = null;

    /* check for current match */
        if (MainWindow.lightCalibrationDetails == null) {  // no current match

            // A null lightCalibrationDetails means no match exists yet, so a full match runs
            // before any per-file lookup.
            MatchCalibrationMasters matchTask = new MatchCalibrationMasters();
            matchTask.addPropertyChangeListener(matchTask);
            matchTask.execute();

          /* wait for completion */
            while (true) {
                // The loop ends only when all four conditions hold at the same time; until then it
                // sleeps 1 ms per pass.
                if (FrameListUpdater.isRunning == false && MatchCalibrationMasters.matchInProgress == true && FrameListPanel.enabled == true && FrameListPanel.getCount() == 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // Catching InterruptedException clears the flag, so it is set again here
                        // for the isInterrupted check just below to see.
                        Thread.currentThread().interrupt();
                    }

                    // On interrupt the task is cancelled and its listener removed.
                    if (Thread.currentThread().isInterrupted()) {

                        matchTask.removePropertyChangeListener(matchTask);
                        matchTask.cancel(true);
                        matchTask = null;
                        return;
                    }
                }
            }

            // get() blocks until the task finishes and rethrows its failure as ExecutionException.
            try {

                /* use get to throw any exceptions */
                matchTask.get();

            } catch (InterruptedException | CancellationException ex) {
                // Cancellation and failure both set the interrupt flag, so the check below ends
                // run().
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // The label names the failing step in the error dialog.
                ModuleErrorDialog.showModuleError(ex, "ReMatchCalibrationMasters");
                Thread.currentThread().interrupt();

            }

            matchTask.removePropertyChangeListener(matchTask);
            matchTask.cancel(true);
            matchTask = null;

            // Reached after a cancellation or failure, because both catch blocks set the flag.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

        } else {  // check current match

            // A match already exists, so the masters are first checked before this frame uses
            // them.
            MasterVerificationTask verifyTask = new MasterVerificationTask();
            verifyTask.addPropertyChangeListener(verifyTask);
            verifyTask.execute();

            // Same wait as for matching, but keyed on the verification flag.
            while (true) {
                if (FrameListUpdater.isRunning == false
                        && MasterVerificationTask.verifyActive == true && FrameListPanel.enabled == true
                        && FrameListPanel.getCount() == 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }

                    if (Thread.currentThread().isInterrupted()) {

                        verifyTask.removePropertyChangeListener(verifyTask);
                        verifyTask.cancel(true);
                        verifyTask = null;
                        return;
                    }
                }
            }

            // Starts as false, so only a successful get() that returns true skips the rematch.
            boolean verified = false;

            try {

                // True means the current match is still valid and no rematch is needed.
                verified = (boolean) verifyTask.get();

            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "VerifyCalibrationMasters");
                Thread.currentThread().interrupt();
            }

            verifyTask.removePropertyChangeListener(verifyTask);
            verifyTask = null;

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Verification failed or produced no result, so the masters are matched again.
            if (verified == false) {  // new match needed

                // Same match, poll and get sequence as the first branch.
                MatchCalibrationMasters matchTask = new MatchCalibrationMasters();
                matchTask.addPropertyChangeListener(matchTask);
                matchTask.execute();

                while (true) {
                    if (FrameListUpdater.isRunning == false && MatchCalibrationMasters.matchInProgress == true && FrameListPanel.enabled == true && FrameListPanel.getCount() == 0) {
                        break;
                    } else {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }

                        if (Thread.currentThread().isInterrupted()) {

                            matchTask.removePropertyChangeListener(matchTask);
                            matchTask.cancel(true);
                            matchTask = null;
                            return;
                        }
                    }
                }

                try {

                    /* use get to throw any exceptions */
                    matchTask.get();

                } catch (InterruptedException | CancellationException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // Failure uses the same label as the first match, so the dialog does not show
                    // which branch failed.
                    ModuleErrorDialog.showModuleError(ex, "ReMatchCalibrationMasters");
                    Thread.currentThread().interrupt();

                }

                matchTask.removePropertyChangeListener(matchTask);
                matchTask = null;

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }

    /* auto match this light frame's calibration masters */
        Object[] calibrationDetails = LightFrameCalibrator.findCalibrationDetails(file);

        // A null result leaves every master flag false, so FrameLoader gets no calibration files.
        if (calibrationDetails != null) {

            // Slot layout read here: 1 and 2 are the light master file and name, 3 and 4 bias, 5
            // and 6 flat, 7 and 8 dark, 9 the CFA flag and 10 the bias CFA data.
            if (calibrationDetails[1] != null) {
                isMasterLightCalibrated = true;
                masterLightFile = (File) calibrationDetails[1];
                masterLightName = (String) calibrationDetails[2];
            }

            // The CFA flag and bias CFA data are read only when a bias master is present.
            if (calibrationDetails[3] != null) {
                isMasterBiasCalibrated = true;
                masterBiasFile = (File) calibrationDetails[3];
                masterBiasName = (String) calibrationDetails[4];
                // Unboxing throws NullPointerException if slot 9 is null while a bias master is
                // present.
                isMasterCfa = (boolean) calibrationDetails[9];

                if (calibrationDetails[10] != null) {
                    masterBiasCfaData = (double[]) calibrationDetails[10];
                }
            }

            if (calibrationDetails[5] != null) {
                isMasterFlatCalibrated = true;
                masterFlatFile = (File) calibrationDetails[5];
                masterFlatName = (String) calibrationDetails[6];
            }

            if (calibrationDetails[7] != null) {
                isMasterDarkCalibrated = true;
                masterDarkFile = (File) calibrationDetails[7];
                masterDarkName = (String) calibrationDetails[8];
            }
        }

        Future calibrationResult = null;
        // Positional argument list; its order must match the FrameLoader constructor exactly.
        FrameLoader loader = new FrameLoader(frameName, "linearImage", false, file, redLevel, greenLevel, blueLevel, debayerFlip, debayerMethod, colorFilter, cropBorders, false, isMasterBiasCalibrated, masterBiasFile, masterBiasName, isMasterDarkCalibrated, masterDarkFile, masterDarkName, isMasterLightCalibrated, masterLightFile, masterLightName, isMasterFlatCalibrated, masterFlatFile, masterFlatName, false, null, 0, null, shortList, intensityFileName, selectedIntensity, false, false, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, displayName, isMasterCfa, masterBiasCfaData, selectedWhiteBalance, AstroPixelProcessor.defaultLevel, AstroPixelProcessor.defaultLevel, selectedAutoStretch, desiredAverage, selectedCosmetic, lowSigma, selectedAlign, highSigma, reverseColors);

        // Loading runs on the layout executor; this thread polls it every millisecond so an
        // interrupt can cancel it.
        calibrationResult = AstroPixelProcessor.secondaryExecutor.submit(loader);

        // Future.cancel makes isDone() true, so after an interrupt the loop leaves on its next
        // pass.
        while (true) {

            if (calibrationResult.isDone()) {
                break;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    // Cancelling with true also interrupts the loader's thread if it has started.
                    calibrationResult.cancel(true);
                    loader = null;
                }
            }
        }

        // Leaves before get() when the load was cancelled, since there is no result to use.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        Object[] returnArray = null;

        // Reached only when the load finished normally, so get() returns at once.
        try {

      /* file could fail to calibrate --> ExecutionException */
            returnArray = (Object[]) calibrationResult.get();

            // The sigma pair is stored only for calibrated frames; uncalibrated frames still post
            // progress as complete.
            if (loader.isCalibrated()) {

                /* store the returned values in the matching frame entry */
                Object[] result = (Object[]) calibrationResult.get();
                // Slot 42 of the result holds the red sigma pair, which may be null.
                double[] redSigmaPair = null;
                // Slot 42 may be null; a null pair is still written into the matching row.
                if (result[42] != null) {
                    redSigmaPair = (double[]) result[42];
                }

                // Stores the pair in column 10 of the first frame entry whose file path string
                // equals the loaded file's path.
                find_medians:
                {
                    File currentFile = loader.getImageFile();
                    // Rows are searched from the top, so the first row whose path matches gets the
                    // pair.
                    int entriesLen = MainWindow.lightCalibrationDetails.length;
                    for (int rowCount = 0; rowCount < entriesLen; rowCount++) {

                        File frameFile = (File) MainWindow.lightCalibrationDetails[rowCount][0];

                        // Compares the path strings as given; a relative and an absolute path to
                        // the same file do not match, and then nothing is stored.
                        if (currentFile.toString().equals(frameFile.toString())) {

                            MainWindow.lightCalibrationDetails[rowCount][10] = redSigmaPair;
                            // The local is cleared once the row holds the array.
                            redSigmaPair = null;  // clean up

                            break find_medians;
                        }
                    }
                }
            }

            /* show progress equal to done */
            SwingUtilities.invokeLater(new ProgressCompleteUpdater(this));

        } catch (InterruptedException | CancellationException ex) {

            // Sets the flag again so the check below ends run() before star analysis.
            Thread.currentThread().interrupt();
            // LoadCancelledUpdater shows the cancelled path in the error color and sets the
            // progress bar to 100.
            SwingUtilities.invokeLater(new LoadCancelledUpdater(this));

        } catch (ExecutionException ex) {

            // Calibration failure shows the error dialog, then the flag makes run() stop before
            // analysis.
            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
            Thread.currentThread().interrupt();
            // The failure status is posted after the dialog call; both updaters run later on the
            // Swing thread.
            SwingUtilities.invokeLater(new LoadFailedUpdater(this));

        }

        calibrationResult = null;   // clean up
        loader = null;

        // After this check returnArray is known to be non-null, because get() succeeded.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

    /* analyze and display results */
        boolean isMono;

        if (forceMono) {
            isMono = false;
        } else if (((BufferedImage) returnArray[1]).getRaster().getNumBands() != 1) {
            isMono = true;
        } else {
            isMono = false;
        }

        // getName() keeps only the last path element, so the analysis sees the name without its
        // directory.
        String fileName = file.getName().toString();

        // The whole calibration result array is passed on; the code here reads slot 1 as the
        // image.
        StarAnalysisWorker analysisWorker = new StarAnalysisWorker(returnArray, isMono, fileName, selectedDebug, maxStarsDetected, selectedOutlier, starMethodIndex);

        // The worker is registered as its own property listener, and the listener is removed again
        // on cancellation.
        analysisWorker.addPropertyChangeListener(analysisWorker);
        // Analysis runs on its own executor; this thread waits by polling so an interrupt can
        // cancel it.
        AstroPixelProcessor.secondaryExecutor.submit(analysisWorker);

        // Same 1 ms polling as the loader wait, so an interrupt cancels the analysis within a
        // pass.
        while (!analysisWorker.isDone()) {

            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                // Unlike the loader loop, this path returns right away after cancelling.
                analysisWorker.cancel(true);
                analysisWorker.removePropertyChangeListener(analysisWorker);
                analysisWorker = null;
                return;
            }
        }

        // get() here only rethrows a failure from the analysis; its result is not used.
        try {

      /* use get to throw any exceptions */
            analysisWorker.get();

        } catch (InterruptedException | CancellationException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            // The error is labelled ShowStarDetectionResultTask in the dialog.
            ModuleErrorDialog.showModuleError(ex, "ShowStarDetectionResultTask");
            Thread.currentThread().interrupt();
        }

        // Dropping these references at the end of run() lets the result arrays and image be
        // collected once the analysis is done.
        analysisWorker = null;
        returnArray = null;
    }
}
