/*
 * Background job that loads one frame into the linear calibrated image loader. After a short pause
 * it reads colour, demosaic and cosmetic settings from Swing controls, then makes sure calibration
 * masters are ready. It runs MatchCalibrationMasters when MainWindow.lightCalibrationDetails is
 * null; otherwise it runs MasterVerificationTask, and MatchCalibrationMasters as well if
 * verification returns false. It then looks up this frame's master files, runs a FrameLoader on
 * the secondary executor and copies its correction values back into lightCalibrationDetails. The
 * outcome is reported by posting ProgressCompleteTask, CancelledLoadTask or FailedLoadTask, while
 * an interrupt seen during any wait returns without posting anything.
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

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * Loads a frame into the linear calibrated image loader, making sure the
 * calibration masters are matched first.
 */
public class FrameLoaderTask implements Runnable {
    /**
     * Passed unchanged as the first FrameLoader argument.
     */
    private final String loadName;
    /**
     * Package-private because CancelledLoadTask and FailedLoadTask read it to build their
     * messages.
     */
    final File frameFile;
    /**
     * Column 1 of row frameIndex must hold a String, because run casts it before calling
     * MainWindow.frameTypeOf.
     */
    private final Object[][] frameTable;
    private final int frameIndex;
    /**
     * Only stores the arguments; nothing is read or checked until run.
     */
    public FrameLoaderTask(String loadName, File inputFile, Object[][] linearFrames, int index) {
        this.loadName = loadName;
        this.frameFile = inputFile;
        this.frameTable = linearFrames;
        this.frameIndex = index;
    }
    @Override
    public void run() {
        try {
            // The pause comes before any console output or task start, so an interrupt here ends
            // the run with no side effects.
            Thread.sleep(500L);
        } catch (InterruptedException interruptedException) {
            return;
        }
        // Console feedback
        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Image Loader: " + this.frameFile.toString());
        // The type key looked up from this row is handed to the FrameLoader further down.
        String key = MainWindow.frameTypeOf((String) this.frameTable[this.frameIndex][1]);
        // Slider positions are scaled by 1/1000, so a red slider at 1250 gives 1.25.
        double rValue = RgbSliderPanel.redSlider.getValue() / 1000.0;
        double gValue = RgbSliderPanel.greenSlider.getValue() / 1000.0;
        double bValue = RgbSliderPanel.blueSlider.getValue() / 1000.0;
        boolean biasEnabled = false;
        // Each checkbox and combo box below is read once at this point, so changing them later
        // does not affect this run.
        if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()) {
            biasEnabled = true;
        }
        boolean darkEnabled = false;
        if (AstroPixelProcessor.darkCheckBox.isSelected()) {
            darkEnabled = true;
        }
        boolean useDrizzle = false;
        // useDrizzle follows forceCfaBox.
        if (AstroPixelProcessor.forceCfaBox.isSelected()) {
            useDrizzle = true;
        }
        String filter = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
        // If the chosen mode equals any of entries 17 to 22 of DemosaicWorker.demosaicModes, entry
        // 10 is used instead; every other mode passes through unchanged.
        if (filter.equals(DemosaicWorker.demosaicModes[17]) | filter.equals(DemosaicWorker.demosaicModes[18]) | filter.equals(DemosaicWorker.demosaicModes[19]) | filter.equals(DemosaicWorker.demosaicModes[20]) | filter.equals(DemosaicWorker.demosaicModes[21]) | filter.equals(DemosaicWorker.demosaicModes[22])) {
            filter = DemosaicWorker.demosaicModes[10];
        }
        String secondaryMode = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
        boolean debayer = false;
        if (AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected()) {
            debayer = true;
        }
        // The kappa values are unboxed from the combo items, so each combo box needs a selection.
        double gammaValue = AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
        boolean calibrateImages = false;
        if (AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected()) {
            calibrateImages = true;
        }
        double sharpenValue = AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());
        boolean saveAlways = false;
        if (AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected()) {
            saveAlways = true;
        }
        double denoiseValue = AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());
        boolean neutralizeEnabled;
        if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
            neutralizeEnabled = true;
        } else {
            neutralizeEnabled = false;
        }
        // These defaults leave every master off, with null file and filter name, unless the lookup
        // after the master checks fills them in.
        boolean calibrationLoaded = false;
        File calibrationFile = null;
        String calibrationFilterName = null;
        boolean loadBiasFile = false;
        boolean applyCorrection = false;
        double[] momentCorrection = null;
        File biasFile = null;
        String biasFilterName = null;
        boolean loadDarkFile = false;
        File darkFile = null;
        String darkFilterName = null;
        boolean loadFlatFile = false;
        File flatFile = null;
        String flatFilterName = null;
        // Wait until the frame list is idle and the calibration masters are matched
        if (MainWindow.lightCalibrationDetails == null) {

            // The task listens to its own property changes; every exit from this branch removes
            // that listener again.
            MatchCalibrationMasters matchTask = new MatchCalibrationMasters();
            matchTask.addPropertyChangeListener(matchTask);
            matchTask.execute();
            // Polls every millisecond and stops only when FrameListUpdater is idle,
            // matchInProgress is true, the frame list panel is enabled and its count is zero.
            while (FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException interrupt) {
                    // Catching the exception clears the interrupt flag, so it is set again for the
                    // check just below to see.
                    Thread.currentThread().interrupt();
                }
                // On interrupt the task is cancelled and the loader returns without
                // loading.
                if (Thread.currentThread().isInterrupted()) {
                    matchTask.removePropertyChangeListener(matchTask);
                    matchTask.cancel(true);
                    matchTask = null;
                    return;
                }
            }
            try {
                // The match result itself is discarded. An interrupt, cancellation or execution
                // failure leaves the thread interrupted, so after the listener is removed the run
                // returns.
                matchTask.get();
            } catch (InterruptedException | CancellationException interrupt) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, "ReMatchCalibrationMasters");
                Thread.currentThread().interrupt();
            }
            matchTask.removePropertyChangeListener(matchTask);
            matchTask.cancel(true);
            matchTask = null;
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        } else {
            // When details already exist, they are verified first, using the same wait as matching
            // but on verifyActive.
            MasterVerificationTask verifyTask = new MasterVerificationTask();
            verifyTask.addPropertyChangeListener(verifyTask);
            verifyTask.execute();
            while (FrameListUpdater.isRunning || !MasterVerificationTask.verifyActive || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException interrupt) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    verifyTask.removePropertyChangeListener(verifyTask);
                    verifyTask.cancel(true);
                    verifyTask = null;
                    return;
                }
            }
            boolean mastersVerified = false;
            try {
                // The Boolean result is unboxed. If get throws, mastersVerified stays false, but
                // the interrupt set in the handler makes the run return before the value is used.
                mastersVerified = (Boolean) verifyTask.get();
            } catch (InterruptedException | CancellationException interrupt) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, "VerifyCalibrationMasters");
                Thread.currentThread().interrupt();
            }
            verifyTask.removePropertyChangeListener(verifyTask);
            verifyTask = null;
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Failed verification falls back to the same start, wait and cleanup sequence used
            // when no details exist.
            if (!mastersVerified) {
                MatchCalibrationMasters matchTask = new MatchCalibrationMasters();
                matchTask.addPropertyChangeListener(matchTask);
                matchTask.execute();
                while (FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException interrupt) {
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        matchTask.removePropertyChangeListener(matchTask);
                        matchTask.cancel(true);
                        matchTask = null;
                        return;
                    }
                }
                try {
                    matchTask.get();
                } catch (InterruptedException | CancellationException interrupt) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException executionException) {
                    ModuleErrorDialog.showModuleError(executionException, "ReMatchCalibrationMasters");
                    Thread.currentThread().interrupt();
                }
                matchTask.removePropertyChangeListener(matchTask);
                matchTask = null;
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }
        // Slots 1, 3, 5 and 7 of the result hold the calibration, bias, dark and flat files, each
        // followed by its filter name. A null file leaves that master disabled, and a null array
        // leaves all four off.
        Object[] linearPackageInformation = LightFrameCalibrator.findCalibrationDetails(frameFile);
        if (linearPackageInformation != null) {
            if (linearPackageInformation[1] != null) {
                calibrationFile = (File) linearPackageInformation[1];
                calibrationFilterName = (String) linearPackageInformation[2];
                calibrationLoaded = true;
            }
            if (linearPackageInformation[3] != null) {
                biasFile = (File) linearPackageInformation[3];
                biasFilterName = (String) linearPackageInformation[4];
                // Slot 9 is unboxed whenever a bias file is present, so it must then be non-null;
                // slot 10 is optional and leaves momentCorrection null.
                applyCorrection = (Boolean) linearPackageInformation[9];
                if (linearPackageInformation[10] != null) {
                    momentCorrection = (double[]) linearPackageInformation[10];
                }
                loadBiasFile = true;
            }
            if (linearPackageInformation[5] != null) {
                darkFile = (File) linearPackageInformation[5];
                darkFilterName = (String) linearPackageInformation[6];
                loadDarkFile = true;
            }
            if (linearPackageInformation[7] != null) {
                flatFile = (File) linearPackageInformation[7];
                flatFilterName = (String) linearPackageInformation[8];
                loadFlatFile = true;
            }
        }
        // Every variable argument comes from the settings and lookup above; the remaining ones are
        // literals or shared defaults from AstroPixelProcessor and MainWindow.
        FrameLoader linearCalibrationLoadWorker = new FrameLoader(
                loadName, "linearImage", false, frameFile,
                rValue, gValue, bValue,
                biasEnabled, filter, secondaryMode,
                useDrizzle, true,
                loadBiasFile, biasFile, biasFilterName,
                loadFlatFile, flatFile, flatFilterName,
                calibrationLoaded, calibrationFile, calibrationFilterName,
                loadDarkFile, darkFile, darkFilterName,
                false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null,
                false, false, false, 1.0, 1.0, null, false,
                MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0,
                key, applyCorrection, momentCorrection, neutralizeEnabled,
                AstroPixelProcessor.defaultMatrix, AstroPixelProcessor.defaultMatrix,
                debayer, gammaValue, calibrateImages, sharpenValue, saveAlways, denoiseValue,
                darkEnabled);
        // The worker runs on the secondary executor while this thread polls its Future every
        // millisecond.
        Future<?> linearCalibrationLoadFuture = AstroPixelProcessor.secondaryExecutor.submit(linearCalibrationLoadWorker);
        while (!linearCalibrationLoadFuture.isDone()) {
            try {
                // Sleep for 1 millisecond to reduce CPU usage while polling the task.
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // After cancel(true) the Future reports done, so the loop ends and the check below
            // returns without posting any UI task.
            if (Thread.currentThread().isInterrupted()) {
                // Cancels the task immediately if the thread is interrupted
                linearCalibrationLoadFuture.cancel(true);
                linearCalibrationLoadWorker = null;
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            // The first get raises any failure of the worker. The second returns the same
            // completed result, and is read only when the worker reports isCalibrated.
            linearCalibrationLoadFuture.get();
            if (linearCalibrationLoadWorker.isCalibrated()) {
                Object[] matchedWorkerResults = (Object[]) linearCalibrationLoadFuture.get();
                double[] momentCorrectionFrame = null;
                // A null in slot 42 leaves momentCorrectionFrame null, and that null is still
                // written to the matching row.
                if (matchedWorkerResults[42] != null) {
                    momentCorrectionFrame = (double[]) matchedWorkerResults[42];
                }
                File imageFile = linearCalibrationLoadWorker.getImageFile();
                // MainWindow.lightCalibrationDetails must be non-null here. Rows are matched by path string,
                // and only the first match receives slot 42 in column 10.
                int frameCount = MainWindow.lightCalibrationDetails.length;
                // If no row's path matches the loaded image file, nothing is written.
                for (int j = 0; j < frameCount; j++) {
                    File loadedFile = (File) MainWindow.lightCalibrationDetails[j][0];
                    if (imageFile.toString().equals(loadedFile.toString())) {
                        // the multipliers used for calibration
                        MainWindow.lightCalibrationDetails[j][10] = momentCorrectionFrame;
                        break;
                    }
                }
            }
            // Notify the UI that loading is done
            SwingUtilities.invokeLater(new ProgressCompleteTask(this));
        }
        catch (InterruptedException | CancellationException interrupt) {
            // The interrupt flag is restored before the cancellation message is queued for the
            // event thread.
            Thread.currentThread().interrupt();
            // Notify the UI that loading was cancelled
            SwingUtilities.invokeLater(new CancelledLoadTask(this));
        } catch (ExecutionException executionException) {
            // The failure is shown under the label GeneralImageLoader and the thread is marked
            // interrupted before the failure message is posted.
            ModuleErrorDialog.showModuleError(executionException, "GeneralImageLoader");
            Thread.currentThread().interrupt();
            // Notify the UI that loading failed
            SwingUtilities.invokeLater(new FailedLoadTask(this));
        }
    }
}
