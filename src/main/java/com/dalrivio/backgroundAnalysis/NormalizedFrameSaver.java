/*
 * Saves every qualifying light frame as a normalized (and, when chosen, registered) image file, as
 * a background Swing task. It first polls shared static flags and the shared executor until
 * normalization and queued frame-list work have settled. It then verifies the calibration masters,
 * re-matching them if verification fails. Next it picks the light rows that qualify, builds one
 * FrameLoader per frame and runs each loader and then an ImageSaverWorker one after another on
 * AstroPixelProcessor.primaryExecutor. Cancellation from the owner's progress monitor or from this
 * worker is checked between steps, and done() passes the saved files to FrameListUpdater tasks.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.registration.FrameRegistrar;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * The generic result is the array of saved files and header keyword arrays that done() reads back;
 * intermediate chunks are never published.
 */
class NormalizedFrameSaver extends SwingWorker<Object[], Object[]> {

    /**
     * Supplies the user's choices and the progress monitor; done() closes the monitor and sets the
     * owner's field to null, so one panel state serves one run.
     */
    final NormalizedFramesSavePanel owner;

    /**
     * requireNonNull throws a NullPointerException at construction, so owner is never null inside
     * the worker.
     */
    public NormalizedFrameSaver(NormalizedFramesSavePanel panel) {
        super();
        this.owner = Objects.requireNonNull(panel);
    }

    /**
     * Returns null whenever the worker is cancelled, interrupted or finds no qualifying light;
     * otherwise it returns three slots per frame, which done() reads in that layout.
     */
    protected Object[] saveNormalizedFrames() {

        // Abort if the lights are not ready for saving
        if (!owner.lightsAvailable || !owner.allLightsNormalized || NormalizedFramesSavePanel.hasSaveDirectory) {
            // cancel(true) only marks the worker; the isCancelled() check just below is what stops
            // the run.
            this.cancel(true);
        }
        if (this.isCancelled()) {
            return null;
        }

        // setProgress accepts only 0 to 100, hence the Math.min cap; progress rises to 3, then 5,
        // then by frames toward 95, and ends at 98 and 100.
        setProgress(Math.min(1, 100));

        // Wait for normalization and the queued tasks to settle
        while (!NormalizationPanel.overrideA) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e1) {
                return null;
            }
        }
        // Waits until nothing is queued on the shared executor, because this worker later submits
        // its own loaders and savers to that same executor.
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e1) {
                return null;
            }
        }
        try {
            Thread.sleep(500);
        } catch (final InterruptedException e1) {
            return null;
        }
        // The extra 500 ms sleep above comes before this wait, which requires the frame list
        // updater to be idle, the frame list enabled and its count to be zero.
        while (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e1) {
                return null;
            }
        }
        // overrideB is read only after the waits, so a normalization cancel that arrived while
        // waiting still stops the save.
        if (NormalizationPanel.overrideB) {
            ConsolePanel.writeLine("5) NORMALIZE: cancelling the saving of normalized frames because normalization was cancelled");
            this.cancel(true);
        }
        if (this.isCancelled()) {
            return null;
        }

        // Verify the calibration masters
        MasterVerificationTask verifier = new MasterVerificationTask();
        // The verifier is its own property-change listener; the listener is removed on each exit
        // path below so the task is not kept registered.
        verifier.addPropertyChangeListener(verifier);
        verifier.execute();
        // Loops in 1 ms steps until the verifier reports verifyActive and the frame list is idle;
        // interrupts are ignored here, but a cancel stops and discards the verifier.
        while (FrameListUpdater.isRunning || !MasterVerificationTask.verifyActive || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(1);
            } catch (final InterruptedException e1) {
            }
            if (this.isCancelled()) {
                verifier.removePropertyChangeListener(verifier);
                verifier.cancel(true);
                verifier = null;
                return null;
            }
        }
        boolean verified = false;
        try {
            // If get() throws, verified stays false, but each catch also cancels this worker, so
            // the re-match branch is not reached in that case.
            verified = (boolean) verifier.get();
        } catch (final InterruptedException e1) {
            this.cancel(true);
        } catch (final ExecutionException e1) {
            ModuleErrorDialog.showModuleError(e1, new String("VerifyCalibrationMasters"));
            this.cancel(true);
        } catch (final CancellationException e1) {
            this.cancel(true);
        }
        verifier.removePropertyChangeListener(verifier);
        if (this.isCancelled()) {
            return null;
        }

        // Re-match the calibration masters if verification failed
        if (!verified) {
            // Runs only when verification returned false, with the same wait, cancel and cleanup
            // pattern as the verifier, keyed on matchInProgress.
            MatchCalibrationMasters matcher = new MatchCalibrationMasters();
            matcher.addPropertyChangeListener(matcher);
            matcher.execute();
            while (FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException e1) {
                }
                if (this.isCancelled()) {
                    matcher.removePropertyChangeListener(matcher);
                    matcher.cancel(true);
                    matcher = null;
                    return null;
                }
            }
            try {
                matcher.get();
            } catch (final InterruptedException e1) {
                this.cancel(true);
            } catch (final ExecutionException e1) {
                ModuleErrorDialog.showModuleError(e1, new String("ReMatchCalibrationMasters"));
                this.cancel(true);
            } catch (final CancellationException e1) {
                this.cancel(true);
            }
            matcher.removePropertyChangeListener(matcher);
            if (this.isCancelled()) {
                return null;
            }
        }

        // Reset the progress monitor and compute the projection matrices for the image loaders
        owner.progressMonitor.refreshLayout(false);
        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: start saving normalized frames...", null, 0, 0);
        ConsolePanel
                .writeLine("5) NORMALIZE: start saving normalized frames...");
        // The scale comes from the combo box's selected item; the two returned matrices are passed
        // unchanged to every loader as buffer and secondBuffer.
        double[][][] matrices = FrameRegistrar.computeProjectionMatrices(
                AstroPixelProcessor.normalizedScaleComboBox.getItemAt(AstroPixelProcessor.normalizedScaleComboBox.getSelectedIndex()).floatValue());
        double[][] buffer = matrices[0];
        double[][] secondBuffer = matrices[1];

        // Work on copies of the global frame tables
        Object[][] lightsCopy = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        Object[][] flagsCopy = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
        Object[][][] optsCopy = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
        Object[] configCopy = MatrixUtils2.copyObjectArray(MainWindow.normalizationResults);
        Object[][][] registeredCopy;
        // With registration off, every loader receives null for the registered table.
        if (owner.applyRegistration) {
            registeredCopy = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
        } else {
            registeredCopy = null;
        }

        // First determine how may lights qualify for saving
        int count = 0;
        for (int idx = 0; idx < lightsCopy.length; idx++) {
            if (((String) lightsCopy[idx][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((boolean) lightsCopy[idx][0]) && ((boolean) flagsCopy[idx][6]) && ((boolean) optsCopy[idx][0][4])) {
                count++;
                if (this.isCancelled()) {
                    return null;
                }
            }
        }

        // Abort if none of the loaded data qualifies
        if (count == 0) {
            return null;
        }

        if (owner.progressMonitor.isCancelled()) {
            this.cancel(true);
        }
        if (this.isCancelled()) {
            return null;
        }

        setProgress(Math.min(3, 100));

        // Properties written with the saved frames
        Object[] saveConfig = new Object[23];
        saveConfig[1] = MainWindow.referenceFile.getName().toString();

        // Registration details taken from the copied calibration rows
        if (owner.applyRegistration) {
            String cropHint = null;
            String creatorHint = null;
            // Scans every row whose flags qualify, not only the lights; each hint keeps the last
            // non-null value found, so the two hints may come from different rows.
            for (int idx = 0; idx < optsCopy.length; idx++) {
                if (((boolean) flagsCopy[idx][6]) && ((boolean) optsCopy[idx][0][4])) {
                    Object[] instDetails = (Object[]) optsCopy[idx][0][8];
                    if (instDetails != null) {
                        if (instDetails[14] != null) {
                            cropHint = (String) instDetails[14];
                        }
                        if (instDetails[0] != null) {
                            creatorHint = (String) instDetails[0];
                        }
                    }
                }
            }
            saveConfig[2] = owner.compositionMode;
            saveConfig[3] = cropHint;
            saveConfig[4] = creatorHint;
            // equals is called on the default name, so a null creatorHint is allowed and falls
            // through to owner.projection.
            if (AstroPixelProcessor.defaultNames[0].equals(creatorHint)) {
                saveConfig[17] = AstroPixelProcessor.defaultValues[0];
            } else {
                saveConfig[17] = owner.projection;
            }
            // Scale rounded to three decimals
            float scaleFactor = (int) Math.round(owner.scale * 1000.0) / 1000f;
            saveConfig[12] = AstroPixelProcessor.defaultTypes[0];
            saveConfig[13] = owner.interpolationMethod;
            saveConfig[14] = null;
            saveConfig[15] = null;
            saveConfig[16] = scaleFactor;
        }
        saveConfig[0] = owner.normalizeMethod;
        saveConfig[19] = owner.scaleMethod;
        if (owner.neutralizeBackground) {
            saveConfig[20] = "neutralize bg";
        }

        saveConfig[21] = owner.rejectionMethod;

        // Collect the qualifying light frames
        Object[][] data = new Object[count][6];
        // count is reused as the write index, so after the loop it again equals the number of
        // qualifying lights.
        count = 0;
        for (int idx = 0; idx < lightsCopy.length; idx++) {
            if (((String) lightsCopy[idx][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((boolean) lightsCopy[idx][0]) && ((boolean) flagsCopy[idx][6]) && ((boolean) optsCopy[idx][0][4])) {
                data[count][0] = (String) lightsCopy[idx][1];
                data[count][1] = (File) lightsCopy[idx][2];
                data[count][2] = (double) lightsCopy[idx][3];
                data[count][3] = (double) lightsCopy[idx][4];
                data[count][4] = (String) lightsCopy[idx][15];
                data[count][5] = (String) lightsCopy[idx][19];
                count++;
                if (this.isCancelled()) {
                    return null;
                }
            }
        }

        // Report the number of frames to save
        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: " + count + " normalized frames to save", null, 0, 0);
        ConsolePanel.writeLine("5) NORMALIZE: " + count + " normalized frames to save");

        // Saved files and their header keywords, three entries per frame, handed to the frame list
        Object[] dumped = null;

        if (owner.progressMonitor.isCancelled()) {
            this.cancel(true);
        }
        if (this.isCancelled()) {
            return null;
        }

        setProgress(Math.min(5, 100));

        if (data.length < 1) {
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please supply more than 0 frames for saving", "No frames selected...",
                        JOptionPane.WARNING_MESSAGE);
            setProgress(Math.min(10, 100));

        } else {

            // Create one image loader per frame, then load and save the frames one by one
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: creating image loaders...");
            owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: creating image loaders...", null, 0, 0);
            owner.progressMonitor.setStatus("5) NORMALIZE: saving normalized frames: creating image loaders...");

            // All loaders are built first; the job slots are filled one at a time as each loader
            // is submitted in the second loop.
            FrameLoader[] ldrArr = new FrameLoader[data.length];
            Future[] job = new Future[data.length];

            // Saver options; after the first frame the options returned by the saver are reused
            String outFmt = "FITS";
            int compressLevel = 100;
            String colorSpace = null;
            String bitDepth = "32 bits floats";
            int actInt = 72;
            boolean metadataWritten = false;
            boolean convData = true;
            boolean clearDir = true;
            boolean createSubfolder = true;
            boolean fmtStrict = true;
            boolean verChk = true;
            boolean interp = true;
            boolean direct = true;

            for (int idx = 0; idx < data.length; idx++) {

                if (owner.progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }

                // Calibration files recorded for this light
                boolean recalibrated = false;
                File file = null;
                String target = null;
                boolean noDist = false;
                boolean updateOnly = false;
                double[] extraData = null;
                File profile = null;
                String cropHint = null;
                boolean meta = false;
                File folder = null;
                String part = null;
                boolean loadInfo = false;
                File location = null;
                String tagName = null;
                // Detail slots map as: 1 and 2 a recalibration file and target; 3, 4, 9 and 10 a
                // profile, crop hint, update flag and optional extra data; 5 and 6 a folder and
                // part; 7 and 8 a location and tag name. Each group is used only when its first
                // slot is non-null.
                Object[] calDetails = LightFrameCalibrator.findCalibrationDetails((File) data[idx][1]);
                if (calDetails != null) {
                    if (calDetails[1] != null) {
                        file = (File) calDetails[1];
                        target = (String) calDetails[2];
                        recalibrated = true;
                    }
                    if (calDetails[3] != null) {
                        profile = (File) calDetails[3];
                        cropHint = (String) calDetails[4];
                        updateOnly = (boolean) calDetails[9];
                        if (calDetails[10] != null) {
                            extraData = (double[]) calDetails[10];
                        }
                        // noDist is tied to the presence of the profile group, not to a separate
                        // field of the details.
                        noDist = true;
                    }
                    if (calDetails[5] != null) {
                        folder = (File) calDetails[5];
                        part = (String) calDetails[6];
                        meta = true;
                    }
                    if (calDetails[7] != null) {
                        location = (File) calDetails[7];
                        tagName = (String) calDetails[8];
                        loadInfo = true;
                    }
                }

                if (owner.progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }

                // Index of the calibration row that belongs to this light
                String creatorHint = (String) data[idx][5];
                int outEnd = 0;
                // Compares with ==, so only the same File object matches; the last matching row
                // wins and, with no match, row 0 is passed to the loader.
                for (int row = 0; row < optsCopy.length; row++) {
                    if ((File) optsCopy[row][0][3] == (File) data[idx][1]) {
                        outEnd = row;
                    }
                }
                // Create image loader wrapper
                ldrArr[idx] = new FrameLoader(creatorHint, "linearImage", false, (File) data[idx][1], owner.firstSliderValue,
                        owner.secondSliderValue, owner.thirdSliderValue, owner.firstOptionEnabled, owner.firstComboChoice, owner.secondComboChoice,
                        owner.thirdOptionEnabled, false, noDist, profile, cropHint, loadInfo, location, tagName, recalibrated, file, target, meta, folder, part, owner.applyRegistration, registeredCopy,
                                outEnd, configCopy, owner.normalizeMethod, owner.scaleMethod, owner.neutralizeBackground, owner.resetFlagOne, owner.resetFlagTwo, owner.scale, owner.weight, owner.alignmentFile, true, MainWindow.noBlurString, owner.compositionMode,
                                owner.interpolationMethod, owner.projection, "getStackCompositionString", false, 0d, AstroPixelProcessor.frameTypes[0], updateOnly, extraData, owner.fourthOptionEnabled, buffer, secondBuffer, owner.fifthOptionEnabled, owner.firstNumericChoice, owner.sixthOptionEnabled,
                                owner.secondNumericChoice, owner.seventhOptionEnabled, owner.thirdNumericChoice, owner.secondOptionEnabled);
            }

            // Release the cached composition
            AlignmentTask.cachedComposition = null;
            owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                    "5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...", null, 0, 0);
            owner.progressMonitor.setStatus("5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...");

            // Slots of frames whose loading or saving fails stay null, and done() then hands a
            // null file for that position.
            dumped = new Object[3 * data.length];
            for (int idx = 0; idx < data.length; idx++) {

                if (owner.progressMonitor.isCancelled()) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " frames", null, 0, 0);
                ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " frames");

                Object[] result;
                try {
                    // Run the loader and wait for it
                    job[idx] = AstroPixelProcessor.primaryExecutor.submit(ldrArr[idx]);
                    while (!job[idx].isDone()) {
                        if (owner.progressMonitor.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            job[idx].cancel(true);
                            ldrArr[idx] = null;
                            job[idx] = null;
                            return null;
                        }
                        Thread.sleep(1);
                    }
                    result = (Object[]) job[idx].get();
                    // For a loader that reports calibration, result slot 42 is written into
                    // frameTable column 10 of the row whose file path text equals the loader's
                    // file; this writes the global table, not the copy.
                    if (ldrArr[idx].isCalibrated()) {
                        // Store the loader's values in the matching frame table row
                        double[] extraData = null;
                        if (result[42] != null) {
                            extraData = (double[]) result[42];
                        }
                        File file = ldrArr[idx].getImageFile();
                        int tagIdx = MainWindow.frameTable.length;
                        for (int row = 0; row < tagIdx; row++) {
                            File rowFile = (File) MainWindow.frameTable[row][2];
                            if (file.toString().equals(rowFile.toString())) {
                                MainWindow.frameTable[row][10] = extraData;
                                break;
                            }
                        }
                    }
                    // Dropping the loader and future after use lets each frame's data be released
                    // before the next frame loads.
                    ldrArr[idx] = null;
                    job[idx] = null;

                } catch (final InterruptedException e1) {
                    continue;
                } catch (final ExecutionException e1) {
                    ModuleErrorDialog.showModuleError(e1, new String("GeneralImageLoader"));
                    continue;
                } catch (final CancellationException e1) {
                    continue;
                }

                // Output name and metadata for the saver
                String creatorHint = ImageFileUtils.stripExtension(((File) data[idx][1]).getName());
                String pathCand;
                if (owner.applyRegistration) {
                    pathCand = creatorHint + "-reg-norm";
                } else {
                    pathCand = creatorHint + "-norm";
                }

                // Result slots 17 to 20 are unboxed or cast directly, so the loader must fill them
                // for every frame it returns.
                double secInt = (double) result[17];
                String loaderLabel = (String) result[20];
                String sensorName = (String) result[19];
                double secLimit = (double) result[18];

                String[] templateData = (String[]) result[43];
                String[] templateOrder = (String[]) result[44];
                Header description = null;
                // Removes only the CBG-1, CBG-2 and CBG-3 keywords; every other keyword of the
                // loader's header goes to the saver unchanged.
                if (result[51] != null) {
                    // Drop the CBG keywords from the header
                    description = (Header) result[51];
                    if (description.containsKey("CBG-1")) {
                        description.deleteKey("CBG-1");
                    }
                    if (description.containsKey("CBG-2")) {
                        description.deleteKey("CBG-2");
                    }
                    if (description.containsKey("CBG-3")) {
                        description.deleteKey("CBG-3");
                    }
                }

                // Save the frame
                ImageSaverWorker sworker = new ImageSaverWorker(metadataWritten, convData, clearDir, NormalizedFramesSavePanel.saveDirectory, false, pathCand, createSubfolder, outFmt, fmtStrict,
                        bitDepth, direct, compressLevel, verChk, colorSpace, interp, actInt, true, result, AstroPixelProcessor.frameTypes[4], "no", "", loaderLabel, secInt, sensorName,
                        secLimit, null, null, null, null, null, null,
                        null, null, null, null, null, null,
                        templateData, templateOrder, saveConfig, true, false, description);
                sworker.addPropertyChangeListener(sworker);
                AstroPixelProcessor.primaryExecutor.submit(sworker);

                // Loop until image saver is done
                while (!sworker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException e1) {
                    }
                    if (owner.progressMonitor.isCancelled()) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        sworker.cancel(true);
                        return null;
                    }
                }

                // Reset before get() so that a failing saver leaves this frame's three slots null.
                dumped[3 * idx] = null;
                dumped[3 * idx + 1] = null;
                dumped[3 * idx + 2] = null;
                try {
                    dumped[3 * idx] = sworker.get();
                    dumped[3 * idx + 1] = templateData;
                    dumped[3 * idx + 2] = templateOrder;

                } catch (final InterruptedException e1) {
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " encountered an interruption...");
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " encountered an interruption...",
                                null, 0, 0);
                    continue;
                } catch (final ExecutionException e1) {
                    ModuleErrorDialog.showModuleError(e1, new String("GeneralImageSaver"));
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " encountered an execution exception...");
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                                "5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " encountered an execution exception...", null, 0, 0);
                    continue;
                } catch (final CancellationException e1) {
                    ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " was cancelled...");
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " was cancelled...", null, 0, 0);
                    this.cancel(true);
                }

                // Reuse the options chosen for this frame for the following frames
                convData = false;
                clearDir = false;
                createSubfolder = false;
                fmtStrict = false;
                verChk = false;
                interp = false;
                direct = false;
                metadataWritten = sworker.getOverwrite();
                NormalizedFramesSavePanel.saveDirectory = sworker.getSavedFile();
                outFmt = sworker.getFileType();
                bitDepth = sworker.getBitDepthConversion();
                colorSpace = sworker.getColorProfile();
                compressLevel = sworker.getCompressionLevel();
                actInt = sworker.getResolution();
                String tagName = sworker.getFileName();
                sworker.clearResults();
                sworker.removePropertyChangeListener(sworker);
                if (this.isCancelled()) {
                    return null;
                }
                ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " was saved succesfully - " + tagName);
                owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (idx + 1) + " of " + data.length + " was saved succesfully - " + tagName,
                            null, 0, 0);
                if (this.isCancelled()) {
                    return null;
                }
                // Spreads 90 points over the frames after the first 5; for example with 4 frames,
                // finishing the second frame sets 5 + 90 × 2 / 4 = 50, and the last frame sets 95.
                setProgress(Math.min((int) (5 + (90 * ((double) (idx + 1) / (double) data.length))), 100));
            }
            if (owner.progressMonitor.isCancelled()) {
                this.cancel(true);
            }
            if (this.isCancelled()) {
                return null;
            }
            // Release the cached composition
            AlignmentTask.cachedComposition = null;
        }
        // Reached also when no frame was saved; in that case dumped stays null.
        setProgress(Math.min(98, 100));
        setProgress(Math.min(100, 100));
        return dumped;
    }

    /**
     * Runs after doInBackground ends, including after a cancel; get() then throws and dumped stays
     * null.
     */
    @Override
    public void done() {

        Object[] dumped = null;
        try {
            dumped = this.get();
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames finished successfully");

        } catch (final InterruptedException e1) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an interruption...");
            MainWindow.setStatus(new String("5) NORMALIZE : save normalized frames"));
        } catch (final ExecutionException e1) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an execution exception...");
            ModuleErrorDialog.showModuleError(e1, new String("SaveNormalisedLightsActionListener"));
            MainWindow.setStatus(new String("5) NORMALIZE : save normalized frames"));
        } catch (final CancellationException e1) {
            ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames was cancelled...");
            MainWindow.setStatus(new String("5) NORMALIZE : save normalized frames"));
        }

        // Release the cached composition
        AlignmentTask.cachedComposition = null;

        // Clear/reset the progress monitor
        owner.progressMonitor.close();
        // The owner's monitor is closed and its field set to null, so nothing else may use
        // owner.progressMonitor after this worker finishes.
        owner.progressMonitor = null;

        // Hand the saved files to the frame list updater; the last one is flagged
        if (dumped != null) {

            // One updater is submitted per three-slot group; for 3 frames, k runs 0 to 2 and only
            // the updater for k = 2 gets lastFrame true.
            int count = dumped.length / 3;
            int k = 0;
            while (k < count) {
                // The saved file, to be appended to the frame list:
                File[] outFile = new File[1];
                // A frame that was not saved still gets an updater, with a one-element array
                // holding null.
                if (dumped[3 * k] != null) {
                    outFile[0] = (File) dumped[3 * k];
                }
                String[] optWeights = null;
                if (dumped[3 * k + 1] != null) {
                    optWeights = (String[]) dumped[3 * k + 1];
                }
                String[] inputKeys = null;
                if (dumped[3 * k + 2] != null) {
                    inputKeys = (String[]) dumped[3 * k + 2];
                }

                boolean lastFrame = false;
                if (k == count - 1) {
                    lastFrame = true;
                }
                FrameListUpdater updater = new FrameListUpdater(false, outFile,
                        AstroPixelProcessor.frameTypes[4], owner.saveResult, false, false, lastFrame, optWeights, inputKeys, false);
                updater.addPropertyChangeListener(updater);
                AstroPixelProcessor.primaryExecutor.submit(updater);
                k++;
            }
        } else {
            // With no result, a single updater is still submitted with the last-frame flag set, so
            // its final-frame handling still runs.
            FrameListUpdater updater = new FrameListUpdater(false, null, null, owner.saveResult, false, false, true, null, null, false);
            updater.addPropertyChangeListener(updater);
            AstroPixelProcessor.primaryExecutor.submit(updater);
        }
        System.gc();
    }

    /**
     * Delegates so the whole run executes on the worker thread and its return value becomes the
     * result read by done().
     */
    @Override
    protected Object[] doInBackground() {
        return this.saveNormalizedFrames();
    }
}
