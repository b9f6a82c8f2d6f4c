/*
 * Runs the normalization step as a SwingWorker. doInBackground calls
 * computeNormalizationParameters on a worker thread, and done() reads the result through get() on
 * the event thread. The computation waits on static flags of the registration, frame-list and
 * calibration classes, and then works on copies of three MainWindow tables taken once. done()
 * stores the five-slot result in MainWindow.normalizationResults, and updateFrameTableRows turns
 * it into text in frame-table columns 7 to 10 and 13. Whatever the outcome, done() then clears
 * AlignmentTask.cachedComposition, starts a frame-list update, releases per-run settings, closes
 * the progress monitor and sets NormalizationPanel.overrideA.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.LicenseSettingsDialog;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;
import com.dalrivio.transformations.TransformationUtils;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Background task behind the 5) NORMALIZE step. It waits for registration and the frame list to
 * settle, checks the calibration masters and picks a reference frame. It then measures location,
 * scale, noise and SNR for the usable light frames in one of three ways. Regular mode compares
 * each frame with the whole reference. The advanced branches either follow the registration paths
 * or pair frames by overlap. Each executor stage is awaited before the next one starts; the only
 * exception is the one-frame preload in regular mode.
 */
class NormalizationWorker extends SwingWorker<Object[], Object[]> {
    /**
     * The panel supplies every setting read during the run, plus the progress monitor. done()
     * clears several of its fields and closes that monitor, so the panel has to provide fresh
     * values for each run.
     */
    final NormalizationPanel context;

    /**
     * Keeps the shared settings object; nothing is read from it until the task runs.
     */
    NormalizationWorker(NormalizationPanel context) {
        this.context = context;
    }

    /**
     * Returns null whenever the task was cancelled or a wait was interrupted. Otherwise it returns
     * five slots: [0] the normalization table, [1] quality data per frame, [2] location and scale
     * per frame, [3] true, and [4] whether both color and mono light frames are present. The early
     * debugB result has [3] false and only [4] filled, so callers must test [3] before reading
     * slots [0] to [2].
     */
    protected Object[] computeNormalizationParameters() {
        // With no light frames loaded there is nothing to normalize. cancel(true) marks the task
        // cancelled, and the test below returns at once.
        if (context.lightsLoaded == false) {
            cancel(true);
        }

        // This is the first of many isCancelled tests. Each long step below is followed by one, so
        // a cancel from any source ends the run with null rather than with a partly built result.
        if (isCancelled()) {
            return null;
        }

        // SwingWorker.setProgress throws for values outside 0 to 100. That is why every progress
        // value in this method is clamped with Math.min(..., 100).
        setProgress(Math.min(1, 100));

        // Blocks until registration has started, polling every 100 ms with no timeout. An
        // interrupt here, which cancel(true) on this worker causes, ends the task quietly with
        // null.
        while (RegistrationPanel.registrationStarted == false) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                // Returning here does not call cancel(true). The worker therefore ends normally
                // with a null result, and done() takes its success path with null;
                // updateFrameTableRows then changes nothing because of its null test.
                return null;
            }
        }

        // Polls until the executor's queue is empty. Work that had already left the queue is not
        // seen here; the fixed 100 ms sleep below is the only extra margin for it.
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                return null;
            }
        }

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            return null;
        }

        // All three conditions must hold together before the frame list is read: the list updater
        // is idle, the list panel is enabled, and FrameListPanel.getCount() is zero. Like the
        // waits above, this loop has no timeout.
        while (FrameListUpdater.isRunning == true || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                // Like the earlier waits, an interrupt here returns null without cancelling, so
                // done() sees a normal completion with a null result.
                return null;
            }
        }

        // When registration was stopped, normalization is cancelled as well.
        if (RegistrationPanel.registrationFailed == true) {
            // The console line is written before cancel(true), so the reason is logged even though
            // the task then returns null.
            ConsolePanel.writeLine("5) NORMALIZE:: REGISTER was stopped, cancelling normalization task as well");
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // debugA is recomputed on every run. It becomes true as soon as one light frame has both
        // starResults[i][6] and starResults[i][8] set. It is read only at the quality step at the
        // end, where true replaces the star-based values with a noise-only value.
        NormalizationPanel.debugA = false;

        // Either MainWindow array may be null; in that case debugA simply stays false.
        if (MainWindow.frameTable != null) {
            if (MainWindow.starResults != null) {
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    // Column 1 of a frame-table row holds its type text. frameTypes[0] is the
                    // light-frame type tested by every selection in this method. starResults is
                    // indexed with the same i, so it needs a row for every frame-table row that is
                    // scanned.
                    if (((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                        // Both star-result columns are unboxed from Boolean, so they must hold
                        // Boolean values for every light row scanned.
                        if ((Boolean) MainWindow.starResults[i][6] == true) {
                            if ((Boolean) MainWindow.starResults[i][8] == true) {
                                NormalizationPanel.debugA = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Verification runs as its own worker and is registered as its own property-change
        // listener. The listener is removed again after the result is read, so keep the add and
        // the removal paired.
        MasterVerificationTask mVT = new MasterVerificationTask();

        mVT.addPropertyChangeListener(mVT);
        // execute() starts verification on SwingWorker's own thread pool rather than on the
        // primary executor, so it can make progress while this task polls below.
        mVT.execute();

        // Waits until verification reports itself active and the frame list is idle again, polling
        // every millisecond. The interrupt caused by cancel(true) is swallowed, so the isCancelled
        // test right after the sleep decides whether to stop.
        while (FrameListUpdater.isRunning == true || MasterVerificationTask.verifyActive == false || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
            }

            if (isCancelled()) {
                // On cancellation, the listener is removed before the verification worker is
                // cancelled, so the add and remove stay paired on this early exit as well.
                mVT.removePropertyChangeListener(mVT);
                mVT.cancel(true);
                mVT = null;
                return null;
            }
        }

        // This stays false when get() fails. The run is cancelled in that case anyway, so the
        // rematch step below is never reached with a false value that came from a failure.
        boolean verificationResult = false;

        try {
            // get() blocks until verification finishes. Every failure path cancels normalization
            // too: an interrupt, an exception inside the task, or the task being cancelled. An
            // exception inside the task is also shown to the user.
            verificationResult = (Boolean) mVT.get();
        } catch (InterruptedException ex) {
            // An interrupt during get() becomes cancel(true). The polling waits above instead
            // return null directly.
            cancel(true);
        } catch (ExecutionException ex) {
            // The error dialog is shown from this worker thread before the run cancels itself.
            ModuleErrorDialog.showModuleError(ex, new String("VerifyCalibrationMasters"));
            cancel(true);
        } catch (CancellationException ex) {
            cancel(true);
        }

        // This runs after every outcome of get(), so the listener does not outlive this step.
        mVT.removePropertyChangeListener(mVT);
        mVT = null;

        if (isCancelled()) {
            return null;
        }

        // A false verification result starts MatchCalibrationMasters before normalization goes on;
        // a true result skips it. The same wait, get and cleanup pattern applies.
        if (verificationResult == false) {
            MatchCalibrationMasters mcm = new MatchCalibrationMasters();

            // The rematch worker is also registered as its own listener. It is removed after its
            // result is read, or on cancellation, in the same way as for verification.
            mcm.addPropertyChangeListener(mcm);
            // Runs on SwingWorker's pool like verification; this thread only polls its flag and
            // the frame-list state.
            mcm.execute();

            // As for verification, matchInProgress must have turned true and the frame list must
            // be idle before the result is read.
            while (FrameListUpdater.isRunning == true || MatchCalibrationMasters.matchInProgress == false || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                }

                if (isCancelled()) {
                    mcm.removePropertyChangeListener(mcm);
                    mcm.cancel(true);
                    mcm = null;
                    return null;
                }
            }

            try {
                // Only the outcome of the rematch matters; its return value is not used, and any
                // failure cancels normalization.
                mcm.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("ReMatchCalibrationMasters"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }

            mcm.removePropertyChangeListener(mcm);
            mcm = null;

            if (isCancelled()) {
                return null;
            }
        }

        // With debugB set, no frame is loaded or normalized. Only enabled light frames are
        // classified, using the text in frame-list columns 16 and 18, and the result goes to slot
        // [4].
        if (NormalizationPanel.debugB == true) {
            // only report whether both color and mono light frames are present
            Object[] debugA = new Object[5];
            debugA[3] = false;

            // isColor and isMono are set independently. One color light and one mono light among
            // the enabled frames are therefore enough to report true.
            boolean isColor = false;
            boolean isMono = false;

            // The scan reads a copy of the frame table rather than MainWindow.frameTable itself.
            Object[][] debugList = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);

            for (int i = 0; i < debugList.length; i++) {
                // Only light rows are classified. As everywhere in this method, the type text is
                // in column 1 and the test uses contains.
                if (((String) debugList[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                    // Column 0 is the enabled flag, so disabled lights count toward neither kind.
                    if ((Boolean) debugList[i][0] == true) {
                        String striColFound = (String) debugList[i][16];
                        String strMonoFound = (String) debugList[i][18];

                        // A GRAY frame counts as mono only when column 18 reads "no"; any other
                        // value there makes it color.
                        if (striColFound.contains("GRAY")) {
                            if (strMonoFound.equals("no")) {
                                isMono = true;
                            } else {
                                isColor = true;
                            }
                        } else if ((striColFound.contains("sRGB") | striColFound.contains("sRGB") | striColFound.contains("Adobe RGB"))
                                | striColFound.contains("RGB")) {
                            // Any color-space text containing "RGB" lands here. The "sRGB" and
                            // "Adobe RGB" tests both contain that string, so the last test alone
                            // decides this branch.
                            isColor = true;
                        }
                        striColFound = null;
                        strMonoFound = null;
                    }
                }
            }

            // True only when both kinds were seen; color alone or mono alone gives false.
            if (isColor) {
                if (isMono) {
                    debugA[4] = true;
                } else {
                    debugA[4] = false;
                }
            } else {
                debugA[4] = false;
            }

            debugList = null;

            // Returns before any reference is selected or any frame is loaded, so a debugB run
            // leaves progress at 1.
            return debugA;
        }

        ConsolePanel.writeLine("5) NORMALIZE: starting...");

        // The rotation and offset matrices are computed once and passed unchanged to every
        // FrameLoader in all three modes. context.scaleFactor is narrowed to float for this call
        // only; the advanced loaders still receive the double value.
        double[][][] dataMatrice2D = FrameRegistrar.computeProjectionMatrices((float) context.scaleFactor);
        // Index 0 of the returned array is used as the rotation matrices and index 1 as the
        // offsets. Every FrameLoader below receives both in the same argument positions.
        double[][] rotationMatrice2D = dataMatrice2D[0];
        double[][] offsetMatrice2D = dataMatrice2D[1];

        dataMatrice2D = null;

        MainWindow.currentProgress = 100;
        MainWindow.maxProgress = 100;
        context.progressMonitor.refreshLayout(false);
        // The progress monitor keeps its own console, so each message is sent there through
        // updateConsole as well as logged by ConsolePanel.
        context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: starting...", null, 0, 0);

        // From here on the method reads only these three arrays, apart from MainWindow.lightCalibrationDetails
        // and noBlurString. Every loop below indexes all three with one counter, so row t in each
        // must describe the same frame.
        Object[][] frameCopy = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        Object[][] flagCopy = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
        Object[][][] paramCopy = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);

        if (isCancelled()) {
            return null;
        }

        // bands is the band count of the converted reference. The per-frame arrays stay null until
        // the reference analysis allocates them at that size.
        int bands = 0;
        // per frame: location, scale, gaussian noise and SNR per band
        double[][] refLoc = null, refScale = null, allImagesSigma = null, allImagesQ = null;
        // Row layout, read by every ImageNormalizer call and returned in slot [0]. Column
        // [0] holds the double[6][] parameter block, or null when the frame got none. Column [1]
        // holds the frame's File. Block rows: 0 and 1 are the reference location and scale, 2 and
        // 3 this frame's location and scale, and 4 and 5 the per-band value from slot 48 of the
        // reference and of this frame.
        Object[][] normalizedData = new Object[frameCopy.length][2];

        if (isCancelled()) {
            return null;
        }

        //find reference frame

        int refFrame = -1;
        // refFileSrc names the reference file. The advanced direct passes compare each frame's
        // registration parent with it.
        File refFileSrc = null;

        // First choice is a valid registered light frame tagged "referenceFrameString" in
        // paramCopy[t][0][2]. The loop does not break, so if several frames carry the tag, the
        // last one wins. The enabled flag in frameCopy[t][0] is not tested here, unlike in the
        // fallback below.
        for (int t = 0; t < frameCopy.length; t++) {
            // The type test uses contains, so any type text that includes frameTypes[0] counts as
            // a light frame.
            if (((String) frameCopy[t][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                // flagCopy[t][6] and paramCopy[t][0][4] are the two validity flags tested together
                // throughout. A frame is treated as usable only when both are true.
                if ((Boolean) flagCopy[t][6] == true) {
                    if ((Boolean) paramCopy[t][0][4] == true) {
                        if (((String) paramCopy[t][0][2]).equals("referenceFrameString")) {
                            refFrame = t;
                            refFileSrc = (File) frameCopy[t][2];
                        }
                    }
                }
            }
        }

        if (refFrame == -1) {
            //no reference frame found, take the registered frame with the best quality score
            double biggestScore = 0.0;
            // Fallback choice: the largest flagCopy[t][1] score among enabled, valid, registered
            // light frames. The comparison is strict and starts from 0.0. Ties therefore keep the
            // earliest frame, and frames scoring 0 or less are never picked. If no frame scores
            // above 0, refFrame stays -1.
            float temp = 0;

            for (int t = 0; t < frameCopy.length; t++) {
                if (((String) frameCopy[t][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                    if ((Boolean) frameCopy[t][0] == true) {
                        if ((Boolean) flagCopy[t][6] == true) {
                            if ((Boolean) paramCopy[t][0][4] == true) {
                                //valid frame
                                temp = (Float) flagCopy[t][1];
                                // Example: scores 0.8, 1.2 and 1.2 on rows 0 to 2 pick row 1,
                                // because row 2 is not strictly larger. Scores of 0 and -0.5 pick
                                // nothing, so refFrame stays -1.
                                if (temp > biggestScore) {
                                    biggestScore = temp;
                                    refFrame = t;
                                }
                            }
                        }
                    }
                }
            }

            if (refFrame == -1) {
                //still no match
                ConsolePanel.writeLine("5) NORMALIZE: can't select a reference frame since no frames were successfully registered");
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: can't select a reference frame since no frames were successfully registered", null, 0, 0);
                // The user is told through a read-only text area shown in a warning dialog. The
                // task then cancels itself rather than going on with refFrame at -1.
                JTextArea badNews = new JTextArea();
                badNews.setEditable(false);
                badNews.setFont(AstroPixelProcessor.consoleFont);
                badNews.setBackground(Color.DARK_GRAY);
                badNews.setForeground(new Color(204, 255, 255));
                badNews.append(System.lineSeparator() + System.lineSeparator());
                badNews.append("There aren't any frames that were succesfully registered");
                badNews.append(System.lineSeparator() + System.lineSeparator());
                badNews.append("So APP won't start the normalization process.");
                badNews.append(System.lineSeparator() + System.lineSeparator());
                // showMessageDialog is modal and is called here from the worker thread, so the
                // task does not reach its own cancel(true) until the user closes the dialog.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, badNews, "Can't start normalization", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);

                badNews = null;

                cancel(true);
            } else {
                //found a reference frame
                refFileSrc = (File) frameCopy[refFrame][2];
                ConsolePanel.writeLine("5) NORMALIZE: selected reference frame based and quality parameter after 4)REGISTER: " + refFileSrc);
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: selected reference frame based and quality parameter after 4)REGISTER: " + ((File) frameCopy[refFrame][2]), null, 0, 0);
            }

            // Reached after either outcome of the fallback. When the warning path ran, this
            // returns null.
            if (isCancelled()) {
                return null;
            }
        } else {
            //found reference frame
            ConsolePanel.writeLine("5) NORMALIZE: reference frame found");
            context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: reference frame found: " + refFileSrc, null, 0, 0);
        }

        // normalizationModes[0] selects the regular mode and normalizationModes[1] the advanced
        // one. Under any other name, neither branch runs and no frame gets parameters.
        if (context.projectionName.equals(AstroPixelProcessor.normalizationModes[0]) == true) {
            //REGULAR NORMALIZATION MODE

            context.progressMonitor.setStatus("5) NORMALIZE: regular normalization mode: analyse reference");
            context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering regular normalization mode... " + refFileSrc, null, 0, 0);

            ConsolePanel.writeLine("5) NORMALIZE: entering regular normalization mode...");

            // Progress 5 marks the start of the reference analysis in this mode and in both
            // advanced branches.
            setProgress(Math.min(5, 100));

            // allImagesRefLoc will hold the reference's slot-48 value per band, used for rows 4
            // and 5 of the blocks. RefFrameQ is the level that the reference's SNR is measured
            // against.
            double[] allImagesRefLoc = null, RefFrameQ = null;

            //ANALYSIS OF REFERENCE FRAME

            if (((String) frameCopy[refFrame][1]).contains(AstroPixelProcessor.frameTypes[0])
                    && (Boolean) flagCopy[refFrame][6] && (Boolean) paramCopy[refFrame][0][4]) {
                if (isCancelled()) {
                    return null;
                }

                // Defaults of false and null load the frame without that master. The lookup below
                // switches on only the masters it finds.
                boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                boolean monoMasterDarkDeBayered = false;
                double[] monoCosmeticDark = null;
                // Color calibrator settings. They are filled as a group from slots 1 and 2 of the
                // lookup result.
                File calibrator1Color = null;
                String debayerMethodColor = null;
                boolean colorDarkPresent = false;

                // findCalibrationDetails gives null or an array read slot by slot. [1] and [2]
                // fill the color calibrator variables; [3], [4], [9] and [10] the mono dark ones;
                // [5] and [6] the flat; [7] and [8] the bias. A null result or an empty slot loads
                // the frame without that master.
                Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[refFrame][2]);

                // The details are read by position. Within each group, the tag or method string is
                // read only when the file slot is non-null.
                if (data != null) {
                    if (data[1] != null) {
                        calibrator1Color = (File) data[1];
                        debayerMethodColor = (String) data[2];
                        colorDarkPresent = true;
                    }
                    if (data[3] != null) {
                        monoDarkImage = (File) data[3];
                        monoDarkTag = (String) data[4];
                        // data[9] is unboxed only when a mono dark exists, so it may be null
                        // otherwise.
                        monoMasterDarkDeBayered = (Boolean) data[9];

                        if (data[10] != null) {
                            // The cosmetic dark data is optional even when a dark exists; it stays
                            // null when slot 10 is empty.
                            monoCosmeticDark = (double[]) data[10];
                        }

                        monoMasterDarkPresent = true;
                    }
                    if (data[5] != null) {
                        monoFlatImage = (File) data[5];
                        monoFlatTag = (String) data[6];
                        monoMasterFlatPresent = true;
                    }
                    if (data[7] != null) {
                        monoBiasImage = (File) data[7];
                        monoBiasTag = (String) data[8];
                        monoMasterBiasPresent = true;
                    }
                }

                data = null;

                if (isCancelled()) {
                    return null;
                }

                // The frame's own interpolation setting from column 19 is passed first;
                // context.interpolationMode is passed separately further on.
                String interpolationMode = frameCopy[refFrame][19].toString();

                // Regular mode passes false, null and -1 where the advanced loads pass true,
                // paramCopy and the frame's index. It passes 1.0 where they pass the scale factor,
                // nulls where they pass the overlap mode and projection settings, and false and
                // 0.0 where they pass the distortion settings. Every loader gets
                // normalizationMethods[0], which is the method that normalizeSample returns
                // unchanged.
                FrameLoader fl1 = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[refFrame][2],
                        context.blackPoint, context.whitePoint, context.midpoint,
                        context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                        false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                        monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                        monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                        false, null, -1, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                        false, false, 1.0, 1.0, null, false, MainWindow.noBlurString,
                        null, null, null, null, false, 0.0, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                        monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                        context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + ((File) frameCopy[refFrame][2]));
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: loading the reference frame : " + ((File) frameCopy[refFrame][2]) + refFileSrc, null, 0, 0);

                // The load is polled every millisecond so that a cancel request from the progress
                // monitor becomes cancel(true) while the file is still loading.
                Future loadFuture = AstroPixelProcessor.primaryExecutor.submit(fl1);
                while (loadFuture.isDone() == false) {
                    try {
                        // The interrupt that cancel(true) sends to this thread is swallowed here.
                        // The isCancelled test that follows is what reacts to it.
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }

                    // A cancel request from the progress monitor is turned into cancel(true) on
                    // this worker, which the next test then sees.
                    if (context.progressMonitor.isCancelled() == true) {
                        cancel(true);
                    }

                    if (isCancelled()) {
                        // The load is cancelled with interruption, so the thread running the
                        // loader is asked to stop as well.
                        loadFuture.cancel(true);
                        fl1 = null;
                        loadFuture = null;
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                Object[] monoData1 = null;
                try {
                    // monoData1 is the loaded image object. Every later stage of the reference
                    // analysis reads it: [1] holds the BufferedImage, and slots 28, 42 and 48 are
                    // read as shown below.
                    monoData1 = (Object[]) loadFuture.get();

                    // For calibrated loads, the FWHM values in slot 42 are written to column 10 of
                    // the MainWindow.lightCalibrationDetails row whose path string matches the loader's image
                    // file. Only the first match is updated, and an empty slot stores null.
                    if (fl1.isCalibrated() == true) {
                        //store the FWHM values of the calibrated frame
                        double[] fwhm = null;

                        if (monoData1[42] != null) {
                            fwhm = (double[]) monoData1[42];
                        }

                        // Matching uses the loader's image file rather than the frame-list path.
                        File debayeredFile = fl1.getImageFile();
                        // Column 0 of each row must be a File. Its path text is compared with the
                        // loader's file path text, so two spellings of the same path do not match.
                        int len = MainWindow.lightCalibrationDetails.length;

                        for (int i = 0; i < len; i++) {
                            File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                            if (debayeredFile.toString().equals(fTest.toString())) {
                                // Column 10 of the row receives the array object itself, or null
                                // when slot 42 was empty.
                                MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                break;
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    // Each of these failures cancels the task, and the isCancelled test after the
                    // cleanup below then returns null.
                    cancel(true);
                } catch (ExecutionException ex) {
                    // The error dialog comes first, so the user sees the loader's exception before
                    // the run ends.
                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                // The future and the loader are no longer needed once the result has been read.
                loadFuture = null;
                fl1 = null;

                if (isCancelled()) {
                    return null;
                }

                ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");

                // The converter's result is not used; later steps read monoData1 again. get() must
                // therefore return before the next step starts.
                Future ex2 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData1, 4, 1.0, true, true));

                // get() blocks this worker until the converter has finished on the primary
                // executor. There is no monitor polling during this wait.
                try {
                    ex2.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                    cancel(true);
                }

                ex2 = null;

                if (isCancelled()) {
                    return null;
                }

                // bands comes from the converted reference image, and every per-frame array below
                // is sized to it.
                bands = ((BufferedImage) monoData1[1]).getRaster().getNumBands();
                allImagesSigma = new double[frameCopy.length][bands];
                allImagesQ = new double[frameCopy.length][bands];
                refLoc = new double[frameCopy.length][bands];
                // All four per-frame tables share the reference's band count. Their rows start as
                // zeros and are replaced row by row as frames are measured.
                refScale = new double[frameCopy.length][bands];

                // This placeholder is replaced by the six-row block further down. Every failure in
                // between cancels the run and returns null first.
                normalizedData[refFrame][0] = new double[4][bands];

                // Column 1 gets the reference's File now. The final pass gives every other row its
                // File as well.
                normalizedData[refFrame][1] = (File) frameCopy[refFrame][2];

                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: analysing the reference frame...", null, 0, 0);

                // The calculator gives [0] a location and [1] a scale, one value per band.
                LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(monoData1, context.projection, context.projectionFilter, false);

                // The calculator runs on the primary executor while this thread blocks on get().
                Future ex3 = AstroPixelProcessor.primaryExecutor.submit(lsc1);

                double[][] locScaleRef = null;
                try {
                    locScaleRef = (double[][]) ex3.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                    cancel(true);
                }
                lsc1 = null;
                ex3 = null;

                if (isCancelled()) {
                    return null;
                }

                // The chained assignment stores the calculator's arrays in refLoc and refScale and
                // also keeps local names for the same arrays. A later reassignment of
                // refLoc[refFrame] therefore does not change what these locals point to.
                double[] refFrameLoc = refLoc[refFrame] = locScaleRef[0];
                double[] refFrameScale = refScale[refFrame] = locScaleRef[1];
                locScaleRef = null;

                // Sized by bands so that rows 4 and 5 line up with the location and scale rows.
                allImagesRefLoc = new double[bands];

                // Example: a slot-48 value of 0.25 in a three-band reference gives {0.25, 0.25,
                // 0.25}. Slot 48 must hold a Double.
                for (int i = 0; i < bands; i++) {
                    // Every band gets the same single value, taken from slot 48 of the loaded
                    // reference.
                    allImagesRefLoc[i] = (Double) monoData1[48];
                }

                //one per channel ref frame
                double[][] fasterData1 = new double[6][bands];
                // The reference row uses the same arrays as both its reference values and its
                // frame values; Java assigns references, so no copies are made. The row takes
                // refLoc[refFrame] and refScale[refFrame] as they are at this point.
                fasterData1[0] = refFrameLoc;
                fasterData1[1] = refFrameScale;
                fasterData1[2] = refFrameLoc;
                fasterData1[3] = refFrameScale;
                fasterData1[4] = allImagesRefLoc;
                fasterData1[5] = allImagesRefLoc;
                // The reference's own row therefore maps its values onto themselves, because its
                // reference rows and its frame rows are equal.
                normalizedData[refFrame][0] = fasterData1;
                fasterData1 = null;

                // Without keepOriginal, the reference's SNR is measured against its own location.
                // With keepOriginal, slot 28 of the neutralized frame replaces that value below.
                RefFrameQ = refFrameLoc;

                if (context.keepOriginal == true) {
                    //remove residual gradient by neutralizing background

                    BackgroundNeutralizer bc1 = new BackgroundNeutralizer(monoData1, refFrameLoc);

                    // Unlike the other waits, cancelling here cancels the neutralizer and returns
                    // at once.
                    Future ex4 = AstroPixelProcessor.primaryExecutor.submit(bc1);
                    while (ex4.isDone() == false) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex5) {
                        }

                        // The monitor is checked on each 1 ms poll, as in the load waits.
                        if (context.progressMonitor.isCancelled() == true) {
                            cancel(true);
                        }

                        if (isCancelled() == true) {
                            ex4.cancel(true);
                            // This wait returns at once instead of reaching the usual test after
                            // the loop, because the neutralizer is cancelled right here.
                            return null;
                        }
                    }

                    try {
                        // The neutralizer is already done, so get() only reports its outcome; its
                        // return value is not used.
                        ex4.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "BackGroundCalibraterWorker");
                        cancel(true);
                    }

                    ex4 = null;
                    bc1 = null;

                    //update RefFrameQ with adjusted value
                    RefFrameQ = (double[]) monoData1[28];

                    if (isCancelled()) {
                        return null;
                    }
                }

                //determine noise levels

                Future ex5 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData1, null, 0, 0, context.useCosmetic));

                // The estimator gives [0] a noise value per band, [1] a percentage per band and
                // [2] the number of scales used per band. All three are logged, and [0] is kept as
                // the frame's sigma.
                Object[] noiseResults = null;
                try {
                    // From the estimator's reduction, slot [0] is the median of the tile sigmas
                    // per band, [1] the mean tile percentage and [2] the rounded mean scale count.
                    noiseResults = (Object[]) ex5.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                    cancel(true);
                }

                ex5 = null;

                if (isCancelled()) {
                    return null;
                }

                // mad holds the per-band noise sigma from slot [0].
                double[] mad = (double[]) noiseResults[0];
                double[] percentage = (double[]) noiseResults[1];
                int[] scalesUsed = (int[]) noiseResults[2];

                // allImagesSigma feeds the quality step at the end. A frame that is never measured
                // keeps the zeros its row was allocated with.
                allImagesSigma[refFrame] = mad;

                //now get the Relative SNR
                Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData1, mad, RefFrameQ, context.useCosmetic));

                double[] snr = null;
                try {
                    snr = (double[]) snrFuture.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "RelativeSNREstimateWorker");
                    cancel(true);
                }

                snrFuture = null;

                if (isCancelled()) {
                    return null;
                }

                // This row goes unchanged into quality slot [3].
                allImagesQ[refFrame] = snr;

                //add to output text
                String output = "5) NORMALIZE: file: " + ((File) frameCopy[refFrame][2]).getName() + " : ";

                // tempo collects four lines per band: the reference's location and scale, this
                // frame's location and scale, the noise with its percentage and scale count, and
                // the SNR.
                String tempo = "";

                // For the reference, the "reference" and "this frame" lines print the same values.
                for (int d = 0; d < refFrameLoc.length; d++) {
                    tempo += output + " band " + (d + 1) + " reference location and scale : " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                    tempo += output + " band " + (d + 1) + " this frame location and scale: " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                    tempo += output + " band " + (d + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[d], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[d]) + " %" + ", scales used " + scalesUsed[d]) + System.lineSeparator();
                    tempo += output + " band " + (d + 1) + " SNR " + NumberFormatter.format(snr[d], 11) + System.lineSeparator();
                }

                // The same text goes to the main console and to the progress monitor's console.
                ConsolePanel.writeLine(tempo);
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, tempo, null, 0, 0);

                // The reference image is released here. Regular mode never loads it again, because
                // later frames only use its stored arrays.
                monoData1 = null;
                //end refFrame analysis
            }

            context.progressMonitor.setStatus("5) NORMALIZE: regular normalization mode: normalizing to reference frame");

            // Progress 15 ends the reference phase; the frame loop below spreads 15 to 95 across
            // all rows.
            setProgress(Math.min(15, 100));

            //NOW NORMALIZE ALL OTHER FRAMES

            int len = 0;

            // Loaders for every other usable light frame are built before any of them runs, so the
            // run loop below can stay one frame ahead. len counts them for the "frame x of len"
            // message.
            FrameLoader[] fl2 = new FrameLoader[frameCopy.length];
            // loadFutures stays parallel to fl2. A slot is set when that frame's load is submitted
            // and cleared once its result has been read.
            Future[] loadFutures = new Future[frameCopy.length];

            for (int i = 0; i < frameCopy.length; i++) {
                // The run loop below repeats these five conditions exactly, so every row it
                // processes has a loader built here; the two tests must change together. Unlike
                // the reference analysis, this test also requires the enabled flag.
                if (i != refFrame && ((String) frameCopy[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameCopy[i][0]
                        && (Boolean) flagCopy[i][6] && (Boolean) paramCopy[i][0][4]) {
                    // Each loader gets its own fresh set of calibration variables, reset for every
                    // row.
                    boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                    File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                    String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                    boolean monoMasterDarkDeBayered = false;
                    double[] monoCosmeticDark = null;
                    File calibrator1Color = null;
                    String debayerMethodColor = null;
                    boolean colorDarkPresent = false;

                    // Calibration details for every frame are looked up here, before any of the
                    // loads starts.
                    Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[i][2]);

                    if (data != null) {
                        if (data[1] != null) {
                            calibrator1Color = (File) data[1];
                            debayerMethodColor = (String) data[2];
                            colorDarkPresent = true;
                        }
                        if (data[3] != null) {
                            monoDarkImage = (File) data[3];
                            monoDarkTag = (String) data[4];
                            monoMasterDarkDeBayered = (Boolean) data[9];

                            if (data[10] != null) {
                                monoCosmeticDark = (double[]) data[10];
                            }

                            monoMasterDarkPresent = true;
                        }
                        if (data[5] != null) {
                            monoFlatImage = (File) data[5];
                            monoFlatTag = (String) data[6];
                            monoMasterFlatPresent = true;
                        }
                        if (data[7] != null) {
                            monoBiasImage = (File) data[7];
                            monoBiasTag = (String) data[8];
                            monoMasterBiasPresent = true;
                        }
                    }

                    data = null;

                    // A cancel while the loaders are being built returns before any of them is
                    // submitted.
                    if (isCancelled()) {
                        return null;
                    }

                    // Each frame passes its own interpolation text from column 19.
                    String interpolationMode = frameCopy[i][19].toString();

                    // The loader is only constructed here; nothing runs until the run loop submits
                    // it.
                    fl2[i] = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[i][2],
                            context.blackPoint, context.whitePoint, context.midpoint,
                            context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                            false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                            monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                            monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                            false, null, -1, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                            false, false, 1.0, 1.0, null, false, MainWindow.noBlurString,
                            null, null, null, null, false, 0.0, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                            monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                            context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                    len += 1;
                }
            }

            // counter2 numbers the finished frames for the running count, and counter records
            // whether the first load has been submitted.
            int counter2 = 0;
            int counter = 0;
            // Progress in this phase runs from 15 to 95 over all rows of frameCopy.
            double progressStart = 15, progressMax = 95;

            //run all loaders, preloading the next frame while the current one is processed
            for (int i = 0; i < frameCopy.length; i++) {
                // Rows that fail the test go straight to the progress update at the bottom of the
                // loop.
                if (i != refFrame && ((String) frameCopy[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameCopy[i][0]
                        && (Boolean) flagCopy[i][6] && (Boolean) paramCopy[i][0][4]) {

                    // Only the first usable frame is submitted here. Every later frame was already
                    // submitted by the preload step of the frame before it, so loadFutures[i] is
                    // set by the time it is awaited.
                    if (fl2[i] != null && counter == 0) {
                        loadFutures[i] = AstroPixelProcessor.primaryExecutor.submit(fl2[i]);
                        counter = 1;
                    }

                    // Preload step. This submits the next frame that has a loader, so it loads
                    // while the current frame is processed. At most two loads are in flight at
                    // once. The search always starts after i, so each frame is submitted exactly
                    // once.
                    if (i < frameCopy.length - 1) {
                        //start new task
                        for (int d = i + 1; d < frameCopy.length; d++) {
                            // The reference test and the null test together skip the reference and
                            // every row without a loader.
                            if (d != refFrame && fl2[d] != null) {
                                // Example with usable rows 2, 5 and 7: at row 2, row 2 is
                                // submitted and row 5 is preloaded; at row 5, row 7 is preloaded;
                                // at row 7 the search finds no later loader.
                                loadFutures[d] = AstroPixelProcessor.primaryExecutor.submit(fl2[d]);
                                break;
                            }
                        }
                    }

                    // Waits on this frame only. On cancellation, every load still held is
                    // cancelled and its loader dropped.
                    while (loadFutures[i].isDone() == false) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }

                        if (context.progressMonitor.isCancelled() == true) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            // All loads still held, including the preloaded one, are cancelled and
                            // their slots cleared.
                            for (int n = 0; n < frameCopy.length; n++) {
                                if (loadFutures[n] != null) {
                                    loadFutures[n].cancel(true);
                                    fl2[n] = null;
                                    loadFutures[n] = null;
                                }
                            }
                        }
                    }

                    // Cancels any preloaded frame before returning, so no load keeps running after
                    // this task ends.
                    if (isCancelled()) {
                        for (int n = 0; n < frameCopy.length; n++) {
                            if (loadFutures[n] != null) {
                                loadFutures[n].cancel(true);
                                fl2[n] = null;
                                loadFutures[n] = null;
                            }
                        }
                        return null;
                    }

                    Object[] monoData3 = null;
                    try {
                        monoData3 = (Object[]) loadFutures[i].get();

                        // fl2[i] is still set here. It is read for its calibration state and its
                        // file before being cleared below.
                        if (fl2[i].isCalibrated() == true) {
                            //store the FWHM values of the calibrated frame
                            double[] fwhm = null;

                            if (monoData3[42] != null) {
                                fwhm = (double[]) monoData3[42];
                            }

                            File debayeredFile = fl2[i].getImageFile();
                            int len1 = MainWindow.lightCalibrationDetails.length;

                            for (int n = 0; n < len1; n++) {
                                File fTest = (File) MainWindow.lightCalibrationDetails[n][0];

                                if (debayeredFile.toString().equals(fTest.toString())) {
                                    MainWindow.lightCalibrationDetails[n][10] = fwhm;
                                    break;
                                }
                            }
                        }

                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }

                    // Clearing both slots releases this frame's loader and its finished future.
                    // The preloaded frame's slots stay set.
                    fl2[i] = null;
                    loadFutures[i] = null;

                    if (isCancelled()) {
                        for (int n = 0; n < frameCopy.length; n++) {
                            if (loadFutures[n] != null) {
                                loadFutures[n].cancel(true);
                                fl2[n] = null;
                                loadFutures[n] = null;
                            }
                        }
                        return null;
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // Same conversion step as for the reference; later steps read monoData3 again.
                    Future ct = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData3, 4, 1.0, true, true));

                    try {
                        ct.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                        cancel(true);
                    }

                    ct = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // The calculator measures the whole converted frame, before it is normalized.
                    LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(monoData3, context.projection, context.projectionFilter, false);

                    Future lokat = AstroPixelProcessor.primaryExecutor.submit(lsc1);

                    double[][] data1 = null;
                    try {
                        data1 = (double[][]) lokat.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                        cancel(true);
                    }

                    lokat = null;
                    lsc1 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // This frame's whole-image location and scale are kept per frame and returned
                    // through slot [2].
                    double[] imageMedian = refLoc[i] = data1[0];
                    double[] imageScale = refScale[i] = data1[1];
                    data1 = null;

                    // allImagesScale is sized by the reference's band count and filled with this
                    // frame's slot-48 value, even when frameBands differs.
                    double[] allImagesScale = new double[bands];

                    for (int j = 0; j < bands; j++) {
                        // Example: a slot-48 value of 0.3 with a three-band reference gives {0.3,
                        // 0.3, 0.3} for row 5.
                        allImagesScale[j] = (Double) monoData3[48];
                    }

                    // frameBands can differ from bands when mono and color frames are mixed. The
                    // log below handles the 3-to-1 and 1-to-3 pairs and prints no band lines for
                    // any other pair.
                    int frameBands = imageMedian.length;

                    // Regular mode measures both images as a whole. Rows 0 and 1 are the
                    // reference's full-frame values; rows 4 and 5 are the slot-48 values of the
                    // reference and of this frame.
                    double[][] fasterData1 = new double[6][bands];
                    // Regular mode never reassigns refLoc[refFrame] or refScale[refFrame]. Rows 0
                    // and 1 of every block are therefore the reference's full-frame arrays, the
                    // same objects that sit in the reference's own row.
                    fasterData1[0] = refLoc[refFrame];
                    fasterData1[1] = refScale[refFrame];
                    // Rows 2 and 3 are the same arrays stored in refLoc[i] and refScale[i], so
                    // slot [2] of the result shows the values this block was built from.
                    fasterData1[2] = imageMedian;
                    fasterData1[3] = imageScale;
                    fasterData1[4] = allImagesRefLoc;
                    fasterData1[5] = allImagesScale;
                    normalizedData[i][0] = fasterData1;

                    normalizedData[i][1] = (File) frameCopy[i][2];

                    fasterData1 = null;

                    // The pipeline receives the whole table plus the index i, so row i must be
                    // filled before the pipeline is created.
                    ImageNormalizer ib1 = new ImageNormalizer(monoData3, true, normalizedData, i, context.projection, context.keepOriginal, false, null, null, 0, 0, 0.0);

                    // The pipeline object itself is polled and read below, so the Future returned
                    // by submit is not kept.
                    AstroPixelProcessor.primaryExecutor.submit(ib1);

                    // An interrupt here cancels the pipeline and ends the task. Unlike the load
                    // waits, this wait does not check the progress monitor, so a cancel request is
                    // only acted on at the next load wait.
                    while (ib1.isDone() == false) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            ib1.cancel(true);
                            return null;
                        }
                    }

                    try {
                        // monoData3 is replaced by the normalized image object. The noise and SNR
                        // below are therefore measured on the normalized frame, while the location
                        // and scale above were measured before normalization.
                        monoData3 = (Object[]) ib1.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }

                    ib1 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // The same estimator call as for the reference, now run on the normalized
                    // frame.
                    Future noiseFuture = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData3, null, 0, 0, context.useCosmetic));
                    Object[] noiseResults = null;
                    try {
                        noiseResults = (Object[]) noiseFuture.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                        cancel(true);
                    }

                    noiseFuture = null;

                    if (isCancelled()) {
                        return null;
                    }

                    double[] mad = (double[]) noiseResults[0];
                    double[] percentage = (double[]) noiseResults[1];
                    int[] scalesUsed = (int[]) noiseResults[2];

                    // Each frame's noise row replaces the zero row allocated for it. The quality
                    // step at the end takes its mean.
                    allImagesSigma[i] = mad;

                    // RefFrameQ is the reference's measured location, or slot 28 of the
                    // neutralized reference when keepOriginal is set.
                    double[] refFrameQ = null;

                    // Example: when projection equals normalizationMethods[0] or "noNorm",
                    // refFrameQ stays null and the SNR calculator receives null instead of a
                    // reference level.
                    if (!context.projection.equals(AstroPixelProcessor.normalizationMethods[0]) && !context.projection.equals("noNorm")) {
                        //only use the reference location if normalization was requested
                        refFrameQ = RefFrameQ;
                    }

                    //now get the Relative SNR
                    Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData3, mad, refFrameQ, context.useCosmetic));

                    double[] snr = null;
                    try {
                        snr = (double[]) snrFuture.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RelativeSNREstimateWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }

                    snrFuture = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // Kept for quality slot [3] of this frame.
                    allImagesQ[i] = snr;

                    String output = "5) NORMALIZE: file: " + ((File) frameCopy[i][2]).getName() + " : ";

                    String tempo = "";

                    // Example: a reference and a frame that both have 3 bands print 4 × 3 = 12
                    // lines.
                    if (bands == frameBands) {
                        //mono-mono or color-color
                        for (int band = 0; band < bands; band++) {
                            tempo += output + " band " + (band + 1) + " reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][band], 11) + " - " + NumberFormatter.format(refScale[refFrame][band], 11)) + System.lineSeparator();
                            tempo += output + " band " + (band + 1) + " this frame location and scale: " + (NumberFormatter.format(imageMedian[band], 11) + " - " + NumberFormatter.format(imageScale[band], 11)) + System.lineSeparator();
                            tempo += output + " band " + (band + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[band], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[band]) + " %" + ", scales used " + scalesUsed[band]) + System.lineSeparator();
                            tempo += output + " band " + (band + 1) + " SNR " + NumberFormatter.format(snr[band], 11) + System.lineSeparator();
                        }
                    } else if (bands == 3 && frameBands == 1) {
                        //color-mono
                        tempo += output + " band 2 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][1], 11) + " - " + NumberFormatter.format(refScale[refFrame][1], 11)) + System.lineSeparator();
                        // For a three-band reference and a one-band frame, the reference's second
                        // band, index 1, is printed against the frame's only band.
                        tempo += output + " band 1 this frame location and scale: " + (NumberFormatter.format(imageMedian[0], 11) + " - " + NumberFormatter.format(imageScale[0], 11)) + System.lineSeparator();
                        tempo += output + " band 1 MRS gaussian noise " + (NumberFormatter.format(mad[0], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[0]) + " %" + ", scales used " + scalesUsed[0]) + System.lineSeparator();
                        tempo += output + " band 1 SNR " + NumberFormatter.format(snr[0], 11) + System.lineSeparator();
                    } else if (bands == 1 && frameBands == 3) {
                        //mono-color
                        for (int c = 0; c < refLoc[refFrame].length; c++) {
                            // The loop bound is the reference's band count, which is 1 here. The
                            // loop therefore runs once and prints only the frame's first band.
                            tempo += output + " band 1 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][0], 11) + " - " + NumberFormatter.format(refScale[refFrame][0], 11)) + System.lineSeparator();
                            tempo += output + " band " + (c + 1) + " this frame location and scale: " + (NumberFormatter.format(imageMedian[c], 11) + " - " + NumberFormatter.format(imageScale[c], 11)) + System.lineSeparator();
                            tempo += output + " band " + (c + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[c], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[c]) + " %" + ", scales used " + scalesUsed[c]) + System.lineSeparator();
                            tempo += output + " band " + (c + 1) + " SNR " + NumberFormatter.format(snr[c], 11) + System.lineSeparator();
                        }
                    }

                    // The count line is written once and then replaced in place for each later
                    // frame, so the console shows a single running counter. counter2 only advances
                    // for frames that finished, while len counts every frame that got a loader.
                    String temp = "5) NORMALIZE: found normalization parameters for frame " + (counter2 + 1) + " of " + len;

                    // ConsolePanel receives the band lines and the count line together, while the
                    // progress monitor receives only the count line.
                    ConsolePanel.writeLine(tempo + temp);

                    if (counter2 == 0) {
                        context.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, temp, null, 0, 0);
                    } else {
                        context.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, temp, null, 0, 0);
                    }

                    counter2 += 1;
                    // Releases the normalized image before the next frame is awaited.
                    monoData3 = null;
                }

                // Skipped rows still advance progress. Example: with 10 rows, after row 4 the
                // value is 15 + 5/10 × 80 = 55.
                double progress = (double) (i + 1) / (double) frameCopy.length;
                progress *= (progressMax - progressStart);
                progress += progressStart;
                // The value never goes above 95 here, so the cap at 100 does not take effect.
                progress = Math.min(progress, 100);
                setProgress(Math.min((int) progress, 100));
            }

            // Equals the value the last row already set, since 15 + (n / n) × 80 = 95.
            setProgress(Math.min(95, 100));

            //Advanced Normalization
        } else if (context.projectionName.equals(AstroPixelProcessor.normalizationModes[1]) == true) {
            // Advanced mode needs at least one row tagged "referenceFrameString" anywhere in the
            // list, not necessarily the chosen refFrame.
            int counter = 0;

            // counter serves as a found flag here. All rows are scanned, regardless of frame type
            // or validity.
            for (int i = 0; i < frameCopy.length; i++) {
                if (((String) paramCopy[i][0][2]).equals("referenceFrameString")) {
                    counter = 1;
                    break;
                }
            }

            //the registration reference frame must still be in the frame list
            if (counter == 0) {
                JTextArea ta = new JTextArea();
                ta.append(System.lineSeparator());
                ta.append("Advanced normalization is not possible currently." + System.lineSeparator() + System.lineSeparator());
                ta.append("The frame that was used as a reference in integration " + System.lineSeparator());
                ta.append("has been removed from the frame list after registration." + System.lineSeparator() + System.lineSeparator());
                ta.append("Advanced normalization will be possible again, if you " + System.lineSeparator());
                ta.append("re-register the data with a new reference frame." + System.lineSeparator() + System.lineSeparator());
                new WarningDialog().showWarningArea(ta);
                ta = null;
                // cancel(true) ends the run at the isCancelled test just below, before any frame
                // is loaded.
                cancel(true);
            }

            if (isCancelled()) {
                return null;
            }

            // This flag turns false, not true, when a registration parent is missing from the
            // list. missingFile holds the first missing parent found, and the scan stops there.
            boolean fileNotExist = true;
            File missingFile = null;

            for (int i = 0; i < frameCopy.length; i++) {
                // Only valid, registered light frames not tagged as the reference are checked; the
                // enabled flag is not consulted.
                if (((String) paramCopy[i][0][2]).equals("referenceFrameString") == false) {
                    //not the reference frame

                    if (((String) frameCopy[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                        //is light frame
                        if ((Boolean) flagCopy[i][6] == true) {
                            //is valid
                            if ((Boolean) paramCopy[i][0][4] == true) {
                                // paramCopy[i][0][15] is the frame's registration parent. It must
                                // match one of the list's files under File.equals, which compares
                                // path names, not file contents.
                                File tempTar = (File) paramCopy[i][0][15];
                                boolean found = false;

                                for (int i1 = 0; i1 < frameCopy.length; i1++) {
                                    // Column 2 of each frame-list row is compared, and the inner
                                    // search stops at the first match.
                                    if (((File) frameCopy[i1][2]).equals(tempTar) == true) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (found == false) {
                                    //file does not exist anymore in filelist
                                    fileNotExist = false;
                                    missingFile = tempTar;
                                    // Breaking here leaves missingFile at the first missing parent
                                    // in list order, which is the file named in the warning.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            //every registration parent must still be in the frame list
            if (fileNotExist == false) {
                // The warning text includes the missing file's path.
                JTextArea ta = new JTextArea();
                ta.append(System.lineSeparator());
                ta.append("Advanced normalization is not possible currently." + System.lineSeparator() + System.lineSeparator());
                ta.append("The registration paths as found in registration" + System.lineSeparator());
                ta.append("aren't possible anymore since the following file" + System.lineSeparator());
                ta.append("has been removed from the frame list after registration: " + System.lineSeparator() + System.lineSeparator());
                ta.append(missingFile + System.lineSeparator() + System.lineSeparator());
                ta.append("Advanced normalization will be possible again, if you " + System.lineSeparator());
                ta.append("re-register the data and start advanced normalization" + System.lineSeparator());
                ta.append("with the same frames as used in registration." + System.lineSeparator() + System.lineSeparator());
                new WarningDialog().showWarningArea(ta);
                ta = null;
                cancel(true);
            }

            if (isCancelled()) {
                return null;
            }

            //check whether a valid frame carries the registration tag that disables the registration paths

            counter = 0;

            // This scan has no frame-type test, so any row with both validity flags set is
            // checked, light frame or not. paramCopy[a][0][8] is the same Object[] whose slot 4
            // the quality step reads later.
            for (int a = 0; a < paramCopy.length; a++) {
                if ((Boolean) flagCopy[a][6] == true) {
                    if ((Boolean) paramCopy[a][0][4] == true) {
                        //is valid frame

                        Object[] refFlagArray = (Object[]) paramCopy[a][0][8];

                        if (refFlagArray != null) {
                            // Only slot 14 of that array is compared, against
                            // registrationModeNames[3]. A null slot 14 leaves the flag unset.
                            if (refFlagArray[14] != null && ((String) refFlagArray[14]).equals(AstroPixelProcessor.registrationModeNames[3])) {
                                counter = 1;
                                break;
                            }
                        }
                    }
                }
            }

            // counter 0 means no valid frame carries the tag, so the registration paths are
            // followed. counter 1 goes to the else branch, which pairs frames by overlap.
            if (counter == 0) {
                ConsolePanel.writeLine("5) NORMALIZE: entering advanced normalization mode...");
                context.progressMonitor.setStatus("5) NORMALIZE: advanced normalization mode: analyse reference");
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering advanced normalization mode..." + refFileSrc, null, 0, 0);

                //ANALYSIS OF REFERENCE FRAME

                double[][] allImagesRefScale = null;

                setProgress(Math.min(5, 100));

                // As in the regular mode, the enabled flag in frameCopy is not required for the
                // reference here.
                if (((String) frameCopy[refFrame][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[refFrame][6]
                        && (Boolean) paramCopy[refFrame][0][4]) {
                    if (isCancelled()) {
                        return null;
                    }

                    boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                    File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                    String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                    boolean monoMasterDarkDeBayered = false;
                    double[] monoCosmeticDark = null;
                    File calibrator1Color = null;
                    String debayerMethodColor = null;
                    boolean colorDarkPresent = false;

                    Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[refFrame][2]);

                    if (data != null) {
                        if (data[1] != null) {
                            calibrator1Color = (File) data[1];
                            debayerMethodColor = (String) data[2];
                            colorDarkPresent = true;
                        }
                        if (data[3] != null) {
                            monoDarkImage = (File) data[3];
                            monoDarkTag = (String) data[4];
                            monoMasterDarkDeBayered = (Boolean) data[9];

                            if (data[10] != null) {
                                monoCosmeticDark = (double[]) data[10];
                            }

                            monoMasterDarkPresent = true;
                        }
                        if (data[5] != null) {
                            monoFlatImage = (File) data[5];
                            monoFlatTag = (String) data[6];
                            monoMasterFlatPresent = true;
                        }
                        if (data[7] != null) {
                            monoBiasImage = (File) data[7];
                            monoBiasTag = (String) data[8];
                            monoMasterBiasPresent = true;
                        }
                    }

                    data = null;

                    if (isCancelled()) {
                        return null;
                    }

                    ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + ((File) frameCopy[refFrame][2]));
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: loading the reference frame : " + ((File) frameCopy[refFrame][2]), null, 0, 0);

                    String interpolationMode = frameCopy[refFrame][19].toString();

                    // Every loader in the advanced branches is created with this field null, and
                    // it is cleared again after each reference load and at the end. Keep the reset
                    // in front of each new FrameLoader.
                    AlignmentTask.cachedComposition = null;

                    // Advanced loads pass true, paramCopy, the frame's own index and the double
                    // context.scaleFactor. This first reference load uses "overlap-reference"; the
                    // per-pair loads use "overlap".
                    FrameLoader fl2 = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[refFrame][2],
                            context.blackPoint, context.whitePoint, context.midpoint,
                            context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                            false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                            monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                            monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                            true, paramCopy, refFrame, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                            false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                            "overlap-reference", context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                            context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                            monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                            context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                    // Polled like the regular reference load: a cancel from the monitor becomes
                    // cancel(true) on this worker.
                    Future loadFuture = AstroPixelProcessor.primaryExecutor.submit(fl2);
                    while (loadFuture.isDone() == false) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }

                        if (context.progressMonitor.isCancelled() == true) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            loadFuture.cancel(true);
                            fl2 = null;
                            loadFuture = null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    Object[] monoData4 = null;
                    try {
                        monoData4 = (Object[]) loadFuture.get();

                        if (fl2.isCalibrated() == true) {
                            //store the FWHM values of the calibrated frame
                            double[] fwhm = null;

                            if (monoData4[42] != null) {
                                fwhm = (double[]) monoData4[42];
                            }

                            File debayeredFile = fl2.getImageFile();
                            int len = MainWindow.lightCalibrationDetails.length;

                            for (int i = 0; i < len; i++) {
                                File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                if (debayeredFile.toString().equals(fTest.toString())) {
                                    MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    loadFuture = null;
                    fl2 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // Cleared again once the reference load has finished, before any other loader
                    // is created.
                    AlignmentTask.cachedComposition = null;

                    ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: converting the reference frame to 32bits normalized floats...", null, 0, 0);

                    Future ex3 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData4, 4, 1.0, true, true));

                    try {
                        ex3.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                        cancel(true);
                    }

                    ex3 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // bands again comes from the converted reference.
                    bands = ((BufferedImage) monoData4[1]).getRaster().getNumBands();
                    // The same per-frame tables as in regular mode, plus allImagesRefScale, all
                    // sized to the reference's band count.
                    allImagesRefScale = new double[frameCopy.length][bands];
                    allImagesSigma = new double[frameCopy.length][bands];
                    allImagesQ = new double[frameCopy.length][bands];
                    refLoc = new double[frameCopy.length][bands];
                    refScale = new double[frameCopy.length][bands];

                    // A placeholder, replaced below by the six-row block as in regular mode.
                    normalizedData[refFrame][0] = new double[4][bands];

                    normalizedData[refFrame][1] = (File) frameCopy[refFrame][2];

                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: analyzing the reference frame...", null, 0, 0);

                    LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(monoData4, context.projection, context.projectionFilter, false);

                    Future ex4 = AstroPixelProcessor.primaryExecutor.submit(lsc1);

                    double[][] locScaleRef = null;
                    try {
                        locScaleRef = (double[][]) ex4.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                        cancel(true);
                    }
                    lsc1 = null;
                    ex4 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // refLoc[refFrame] starts as the full-frame measurement. The direct pass later
                    // overwrites that slot with each pair's overlap values, but these locals keep
                    // pointing to the full-frame arrays.
                    double[] refFrameLoc = refLoc[refFrame] = locScaleRef[0];
                    double[] refFrameScale = refScale[refFrame] = locScaleRef[1];
                    locScaleRef = null;

                    for (int i = 0; i < bands; i++) {
                        // The reference's slot-48 value fills its allImagesRefScale row. That row
                        // is rewritten each time the reference is reloaded for a pair below.
                        allImagesRefScale[refFrame][i] = (Double) monoData4[48];
                    }

                    //one per channel ref frame
                    double[][] paramRefArray = new double[6][bands];
                    paramRefArray[0] = refFrameLoc;
                    paramRefArray[1] = refFrameScale;
                    paramRefArray[2] = refFrameLoc;
                    paramRefArray[3] = refFrameScale;
                    paramRefArray[4] = allImagesRefScale[refFrame];
                    paramRefArray[5] = allImagesRefScale[refFrame];
                    normalizedData[refFrame][0] = paramRefArray;
                    paramRefArray = null;

                    // RefFrameQ is used here only for the reference's own SNR. Frames in the
                    // passes below use overlap locations instead.
                    double[] RefFrameQ = refFrameLoc;

                    if (context.keepOriginal == true) {
                        //remove residual gradient by neutralizing background

                        BackgroundNeutralizer bc2 = new BackgroundNeutralizer(monoData4, refFrameLoc);

                        Future ex5 = AstroPixelProcessor.primaryExecutor.submit(bc2);

                        while (ex5.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex20) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled() == true) {
                                ex5.cancel(true);
                                return null;
                            }
                        }

                        try {
                            ex5.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "BackGroundCalibraterWorker");
                            cancel(true);
                        }

                        ex5 = null;
                        bc2 = null;

                        //update RefFrameQ with adjusted value
                        RefFrameQ = (double[]) monoData4[28];

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    //determine noise levels

                    Future ex6 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData4, null, 0, 0, context.useCosmetic));

                    Object[] noiseResults = null;
                    try {
                        noiseResults = (Object[]) ex6.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                        cancel(true);
                    }

                    ex6 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    double[] mad = (double[]) noiseResults[0];
                    double[] percentage = (double[]) noiseResults[1];
                    int[] scalesUsed = (int[]) noiseResults[2];

                    allImagesSigma[refFrame] = mad;

                    //now get the Relative SNR
                    Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData4, mad, RefFrameQ, context.useCosmetic));

                    double[] snr = null;
                    try {
                        snr = (double[]) snrFuture.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RelativeSNREstimateWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }

                    snrFuture = null;

                    if (isCancelled()) {
                        return null;
                    }

                    allImagesQ[refFrame] = snr;

                    //add to output text
                    String output = "5) NORMALIZE: file: " + ((File) frameCopy[refFrame][2]).getName() + " : ";

                    String tempo = "";

                    for (int d = 0; d < refFrameLoc.length; d++) {
                        tempo += output + " band " + (d + 1) + " reference location and scale : " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " this frame location and scale: " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[d], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[d]) + " %" + ", scales used " + scalesUsed[d]) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " SNR " + NumberFormatter.format(snr[d], 11);
                    }

                    ConsolePanel.writeLine(tempo);
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, tempo, null, 0, 0);

                    // The full-frame reference image is released. The direct pass reloads the
                    // reference in overlap mode for every pair.
                    monoData4 = null;
                    //end refFrame analysis
                }

                context.progressMonitor.setStatus("5) NORMALIZE: advanced normalization mode: normalizing to reference frame");
                setProgress(Math.min(15, 100));

                //FRAMES REGISTERED DIRECTLY TO THE REFERENCE FRAME

                int len = 0;

                // lastFrame counts every valid light frame except the reference, so "frame x of
                // lastFrame" runs across both the direct pass and the path pass. The enabled flag
                // is not part of this count.
                for (int zz = 0; zz < frameCopy.length; zz++) {
                    // Counted once for both passes: every valid light frame except the reference,
                    // whether or not it ends up sharing an overlap with another frame.
                    if (zz != refFrame && ((String) frameCopy[zz][1]).contains(AstroPixelProcessor.frameTypes[0])
                            && (Boolean) flagCopy[zz][6] && (Boolean) paramCopy[zz][0][4]) {
                        len += 1;
                    }
                }

                // lastFrame keeps this total, and len is reused later as the loop flag of the path
                // pass.
                int lastFrame = len;
                // counter2 keeps counting across the direct and path passes, numbering each frame
                // that gets parameters.
                int counter2 = 0;

                for (int i = 0; i < frameCopy.length; i++) {
                    // Direct pass: only frames whose registration parent is the reference file.
                    // refFileSrc is set by either way of choosing the reference, so it is not null
                    // here.
                    if (i != refFrame && ((String) frameCopy[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[i][6]
                            && (Boolean) paramCopy[i][0][4] && refFileSrc.equals((File) paramCopy[i][0][15])) {
                        // The frame and the reference each need their own calibration variables,
                        // which is why a second set with the suffix 2 follows.
                        boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                        File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                        String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                        boolean monoMasterDarkDeBayered = false;
                        double[] monoCosmeticDark = null;
                        File calibrator1Color = null;
                        String debayerMethodColor = null;
                        boolean colorDarkPresent = false;

                        Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[i][2]);

                        if (data != null) {
                            if (data[1] != null) {
                                calibrator1Color = (File) data[1];
                                debayerMethodColor = (String) data[2];
                                colorDarkPresent = true;
                            }
                            if (data[3] != null) {
                                monoDarkImage = (File) data[3];
                                monoDarkTag = (String) data[4];
                                monoMasterDarkDeBayered = (Boolean) data[9];

                                if (data[10] != null) {
                                    monoCosmeticDark = (double[]) data[10];
                                }

                                monoMasterDarkPresent = true;
                            }
                            if (data[5] != null) {
                                monoFlatImage = (File) data[5];
                                monoFlatTag = (String) data[6];
                                monoMasterFlatPresent = true;
                            }
                            if (data[7] != null) {
                                monoBiasImage = (File) data[7];
                                monoBiasTag = (String) data[8];
                                monoMasterBiasPresent = true;
                            }
                        }

                        data = null;

                        if (isCancelled()) {
                            return null;
                        }

                        String interpolationMode = frameCopy[i][19].toString();

                        // Cleared before each new loader is created, as required on the reference
                        // load.
                        AlignmentTask.cachedComposition = null;

                        // The frame is loaded in "overlap" mode with its own index into paramCopy.
                        FrameLoader frameLoader = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[i][2],
                                context.blackPoint, context.whitePoint, context.midpoint,
                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                                monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                                monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                                true, paramCopy, i, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                "overlap", context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                                monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                        Future loadFuture = AstroPixelProcessor.primaryExecutor.submit(frameLoader);
                        while (loadFuture.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                loadFuture.cancel(true);
                                frameLoader = null;
                                loadFuture = null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Object[] frameData = null;
                        try {
                            frameData = (Object[]) loadFuture.get();

                            if (frameLoader.isCalibrated() == true) {
                                //store the FWHM values of the calibrated frame
                                double[] fwhm = null;

                                if (frameData[42] != null) {
                                    fwhm = (double[]) frameData[42];
                                }

                                File debayeredFile = frameLoader.getImageFile();
                                int len1 = MainWindow.lightCalibrationDetails.length;

                                for (int n = 0; n < len1; n++) {
                                    File fTest = (File) MainWindow.lightCalibrationDetails[n][0];

                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                        MainWindow.lightCalibrationDetails[n][10] = fwhm;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ct = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(frameData, 4, 1.0, true, true));

                        try {
                            ct.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                            cancel(true);
                        }

                        // This frame's slot-48 value fills its own row for every band.
                        for (int j = 0; j < bands; j++) {
                            // Filled for every band with this frame's single slot-48 value. This
                            // array becomes row 5 of the frame's block.
                            allImagesRefScale[i][j] = (Double) frameData[48];
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        //load the reference frame with the same overlap settings
                        boolean monoMasterDarkPresent2 = false, monoMasterFlatPresent2 = false, monoMasterBiasPresent2 = false;
                        File monoDarkImage2 = null, monoFlatImage2 = null, monoBiasImage2 = null;
                        String monoDarkTag2 = null, monoFlatTag2 = null, monoBiasTag2 = null;
                        boolean monoMasterDarkDeBayered2 = false;
                        double[] monoCosmeticDark2 = null;
                        File calibrator1Color2 = null;
                        String debayerMethodColor2 = null;
                        boolean colorDarkPresent2 = false;

                        // The reference is loaded again for each frame, in "overlap" mode with its
                        // own index, so its pixels can be cut to the overlap with this frame. The
                        // full-frame load from the analysis above is not reused.
                        data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[refFrame][2]);

                        if (data != null) {
                            if (data[1] != null) {
                                calibrator1Color2 = (File) data[1];
                                debayerMethodColor2 = (String) data[2];
                                colorDarkPresent2 = true;
                            }
                            if (data[3] != null) {
                                monoDarkImage2 = (File) data[3];
                                monoDarkTag2 = (String) data[4];
                                monoMasterDarkDeBayered2 = (Boolean) data[9];

                                if (data[10] != null) {
                                    monoCosmeticDark2 = (double[]) data[10];
                                }

                                monoMasterDarkPresent2 = true;
                            }
                            if (data[5] != null) {
                                monoFlatImage2 = (File) data[5];
                                monoFlatTag2 = (String) data[6];
                                monoMasterFlatPresent2 = true;
                            }
                            if (data[7] != null) {
                                monoBiasImage2 = (File) data[7];
                                monoBiasTag2 = (String) data[8];
                                monoMasterBiasPresent2 = true;
                            }
                        }

                        data = null;

                        if (isCancelled()) {
                            return null;
                        }

                        String interpolationMode2 = frameCopy[refFrame][19].toString();

                        // The reference is reloaded for this pair with its own index and in
                        // "overlap" mode, like the frame, rather than with the "overlap-reference"
                        // mode used for the analysis load.
                        FrameLoader referenceLoader = new FrameLoader(interpolationMode2, "linearImage", false, (File) frameCopy[refFrame][2],
                                context.blackPoint, context.whitePoint, context.midpoint,
                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                false, monoMasterDarkPresent2, monoDarkImage2, monoDarkTag2, monoMasterBiasPresent2,
                                monoBiasImage2, monoBiasTag2, colorDarkPresent2, calibrator1Color2, debayerMethodColor2,
                                monoMasterFlatPresent2, monoFlatImage2, monoFlatTag2,
                                true, paramCopy, refFrame, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                "overlap", context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered2,
                                monoCosmeticDark2, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                        Future referenceFuture = AstroPixelProcessor.primaryExecutor.submit(referenceLoader);
                        while (referenceFuture.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                referenceFuture.cancel(true);
                                referenceLoader = null;
                                referenceFuture = null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Object[] referenceData = null;
                        try {
                            // referenceData is a fresh image object for this pair, since the
                            // full-frame reference from the analysis has already been released.
                            referenceData = (Object[]) referenceFuture.get();

                            if (referenceLoader.isCalibrated() == true) {
                                //store the FWHM values of the calibrated frame
                                double[] fwhm = null;

                                if (referenceData[42] != null) {
                                    fwhm = (double[]) referenceData[42];
                                }

                                File debayeredFile = referenceLoader.getImageFile();
                                int len1 = MainWindow.lightCalibrationDetails.length;

                                for (int n = 0; n < len1; n++) {
                                    File fTest = (File) MainWindow.lightCalibrationDetails[n][0];

                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                        MainWindow.lightCalibrationDetails[n][10] = fwhm;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ct2 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(referenceData, 4, 1.0, true, true));

                        try {
                            ct2.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                            cancel(true);
                        }

                        for (int j = 0; j < bands; j++) {
                            // This writes into the same array that row 4 of every direct-pass
                            // block and rows 4 and 5 of the reference's block hold.
                            allImagesRefScale[refFrame][j] = (Double) referenceData[48];
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        //overlap of this frame with the reference frame
                        Object[] overlapData = null;
                        // The argument order decides which image is measured. (frame, reference)
                        // gives this frame's values, stored in refLoc[i]. The second call below,
                        // with the arguments swapped, gives the reference's values for the same
                        // pair.
                        Future overlapFuture = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(frameData, referenceData));
                        try {
                            overlapData = (Object[]) overlapFuture.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // Without an overlap, the frame gets no parameters, no log line and no
                        // count, and its row stays null. Any frame registered to it then keeps
                        // waiting in the path pass.
                        if (overlapData == null) {
                            // continue also skips the progress update at the bottom of the loop
                            // for this row. The row stays open, so the path pass below tries it
                            // again with the reference as its parent, because the reference's row
                            // is filled.
                            continue;
                        }

                        // Measured on this frame's overlap crop, before the frame is normalized.
                        LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(overlapData, context.projection, context.projectionFilter, false);
                        Future lokat = AstroPixelProcessor.primaryExecutor.submit(lsc1);
                        double[][] data1 = null;
                        try {
                            data1 = (double[][]) lokat.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // refLoc[i] and refScale[i] are set here, even if the second overlap below
                        // turns out null and the frame gets no block.
                        double[] tempRefLoc = refLoc[i] = data1[0];
                        double[] tempRefScale = refScale[i] = data1[1];

                        //overlap of the reference frame with this frame
                        Object[] overlapData2 = null;
                        Future overlapFuture2 = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(referenceData, frameData));
                        try {
                            overlapData2 = (Object[]) overlapFuture2.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (overlapData2 == null) {
                            // After this continue, refLoc[i] already holds this frame's overlap
                            // values but normalizedData[i][0] is still null, so the path pass
                            // treats the frame as still open.
                            continue;
                        }

                        LocationAndScaleCalculator lsc2 = new LocationAndScaleCalculator(overlapData2, context.projection, context.projectionFilter, false);
                        Future lokat2 = AstroPixelProcessor.primaryExecutor.submit(lsc2);
                        double[][] data2 = null;
                        try {
                            data2 = (double[][]) lokat2.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                            cancel(true);
                        }

                        // refLoc[refFrame] is replaced here by the reference's values measured on
                        // this pair's overlap, so the log below prints those overlap values.
                        // normalizedData[refFrame][0] still holds the full-frame values stored
                        // during the reference analysis. It keeps the array objects it was given
                        // then, not the refLoc slot, so this reassignment does not reach it.
                        double[] refOverlapLoc = refLoc[refFrame] = data2[0];
                        double[] refOverlapScale = refScale[refFrame] = data2[1];

                        // frameBands is this frame's band count on the overlap. It is used only to
                        // choose the log layout.
                        int frameBands = tempRefLoc.length;

                        // Unlike the regular mode, rows 0 and 1 here are the reference measured on
                        // its overlap with this frame, not on the whole reference. Rows 2 and 3
                        // are this frame measured on the same overlap.
                        double[][] fasterData1 = new double[6][bands];
                        // Rows 0 and 1 are the arrays just stored in refLoc[refFrame] and
                        // refScale[refFrame]. The next pair stores new arrays in those slots, so
                        // this block keeps the current ones.
                        fasterData1[0] = refOverlapLoc;
                        fasterData1[1] = refOverlapScale;
                        fasterData1[2] = tempRefLoc;
                        fasterData1[3] = tempRefScale;
                        fasterData1[4] = allImagesRefScale[refFrame];
                        // Row 5 is this frame's own slot-48 row, filled above from its overlap
                        // load.
                        fasterData1[5] = allImagesRefScale[i];
                        normalizedData[i][0] = fasterData1;
                        normalizedData[i][1] = (File) frameCopy[i][2];

                        fasterData1 = null;

                        // The whole frame is normalized, using parameters measured only on the
                        // overlap.
                        ImageNormalizer ib3 = new ImageNormalizer(frameData, true, normalizedData, i, context.projection, context.keepOriginal, false, null, null, 0, 0, 0.0);

                        // As in the regular mode, the pipeline object is polled directly. Here a
                        // cancel request from the monitor is also honoured while it runs.
                        AstroPixelProcessor.primaryExecutor.submit(ib3);

                        while (ib3.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                ib3.cancel(true);
                                return null;
                            }
                        }

                        try {
                            // frameData becomes the normalized whole frame used by the noise and
                            // SNR steps.
                            frameData = (Object[]) ib3.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ex7 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(frameData, null, 0, 0, context.useCosmetic));

                        Object[] noiseResults = null;
                        try {
                            noiseResults = (Object[]) ex7.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                            cancel(true);
                        }

                        ex7 = null;

                        if (isCancelled()) {
                            return null;
                        }

                        double[] mad = (double[]) noiseResults[0];
                        double[] percentage = (double[]) noiseResults[1];
                        int[] scalesUsed = (int[]) noiseResults[2];

                        allImagesSigma[i] = mad;

                        double[] refFrameQ = null;

                        // The SNR reference here is the reference's location on the overlap, not
                        // the neutralized level used when the reference itself was analysed.
                        if (!context.projection.equals(AstroPixelProcessor.normalizationMethods[0]) && !context.projection.equals("noNorm")) {
                            refFrameQ = refOverlapLoc;
                        }

                        //now get the Relative SNR
                        Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(frameData, mad, refFrameQ, context.useCosmetic));

                        double[] snr = null;
                        try {
                            snr = (double[]) snrFuture.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("RelativeSNREstimateWorker"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        snrFuture = null;

                        if (isCancelled()) {
                            return null;
                        }

                        allImagesQ[i] = snr;

                        String output = "5) NORMALIZE: file: " + ((File) frameCopy[i][2]).getName() + " : ";

                        String tempo = "";

                        // The reference columns print refLoc[refFrame], which for this pair holds
                        // the reference measured on their overlap.
                        if (bands == frameBands) {
                            //mono-mono color-color
                            for (int band = 0; band < bands; band++) {
                                tempo += output + " band " + (band + 1) + " reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][band], 11) + " - " + NumberFormatter.format(refScale[refFrame][band], 11)) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[band], 11) + " - " + NumberFormatter.format(tempRefScale[band], 11)) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[band], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[band]) + " %" + ", scales used " + scalesUsed[band]) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " SNR " + NumberFormatter.format(snr[band], 11) + System.lineSeparator();
                            }
                        } else if (bands == 3 && frameBands == 1) {
                            //color-mono
                            tempo += output + " band 2 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][1], 11) + " - " + NumberFormatter.format(refScale[refFrame][1], 11)) + System.lineSeparator();
                            tempo += output + " band 1 this frame location and scale: " + (NumberFormatter.format(tempRefLoc[0], 11) + " - " + NumberFormatter.format(tempRefScale[0], 11)) + System.lineSeparator();
                            tempo += output + " band 1 MRS gaussian noise " + (NumberFormatter.format(mad[0], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[0]) + " %" + ", scales used " + scalesUsed[0]) + System.lineSeparator();
                            tempo += output + " band 1 SNR " + NumberFormatter.format(snr[0], 11) + System.lineSeparator();
                        } else if (bands == 1 && frameBands == 3) {
                            //mono-color
                            for (int c = 0; c < refLoc[refFrame].length; c++) {
                                tempo += output + " band 1 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][0], 11) + " - " + NumberFormatter.format(refScale[refFrame][0], 11)) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[c], 11) + " - " + NumberFormatter.format(tempRefScale[c], 11)) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[c], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[c]) + " %" + ", scales used " + scalesUsed[c]) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " SNR " + NumberFormatter.format(snr[c], 11) + System.lineSeparator();
                            }
                        }

                        // The total is lastFrame, the count of all valid lights except the
                        // reference. The counter can therefore stop short of it when some frames
                        // find no overlap.
                        String temp = "5) NORMALIZE: found normalization parameters for frame " + (counter2 + 1) + " of " + lastFrame;

                        ConsolePanel.writeLine(tempo + temp);

                        if (counter2 == 0) {
                            context.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, temp, null, 0, 0);
                        } else {
                            context.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, temp, null, 0, 0);
                        }

                        counter2 += 1;
                    }

                    // Example: with 10 rows, after row 9 the value is 15 + 10/10 × 50 = 65,
                    // matching the fixed 65 set after this loop.
                    setProgress(Math.min((int) (15.0 + (i + 1.0) / frameCopy.length * 50.0), 100));
                }

                context.progressMonitor.setStatus("5) NORMALIZE: advanced normalization mode: following registration paths to normalize remaining frames");
                // Set to 65 after the direct pass, the value its last row has already reached.
                setProgress(Math.min(65, 100));

                //REGISTRATION PATH NORMALIZATION: normalize each frame against its registration parent, once that parent is normalized

                len = 1;

                // Counts passes; each pass adds 5 to the progress base.
                double satelliteProgress = 0.0;

                // Path pass. Each pass normalizes the frames whose registration parent already has
                // parameters. The reference's children from the direct pass seed the first pass,
                // and each pass reaches at least one level further down the paths. A frame that
                // comes after its parent in list order can be done in the same pass as that
                // parent. len goes back to 1 whenever a frame had to wait for its parent, which
                // forces another pass as long as this pass normalized at least one frame.
                while (len != 0) {
                    // Reset at the start of each pass; only a frame that is still waiting for its
                    // parent sets it again.
                    len = 0;
                    satelliteProgress += 1.0;
                    // Set when this pass gives any frame a block. A pass that gives none ends the
                    // loop even if frames are still waiting.
                    boolean normalizedInPass = false;

                    for (int tt = 0; tt < frameCopy.length; tt++) {
                        // Open rows are valid lights other than the reference whose block is still
                        // null. The enabled flag is not tested, so disabled lights are also
                        // normalized here.
                        if (tt != refFrame & normalizedData[tt][0] == null
                                && ((String) frameCopy[tt][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[tt][6]
                                && (Boolean) paramCopy[tt][0][4]) {
                            int location = -1;
                            // location stays -1 only when the parent file is absent from the list.
                            // The parent check at the start of advanced mode cancels the run when
                            // a valid frame's parent is missing.
                            File parentFile = (File) paramCopy[tt][0][15];

                            // The parent is found by File.equals on column 2, and the search stops
                            // at the first match.
                            for (int w1 = 0; w1 < frameCopy.length; w1++) {
                                if (((File) frameCopy[w1][2]).equals(parentFile)) {
                                    location = w1;
                                    break;
                                }
                            }

                            // Frames whose parent has no parameters yet are left for a later pass.
                            if (normalizedData[location][0] != null) {
                                if (isCancelled()) {
                                    return null;
                                }

                                boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                                File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                                String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                                boolean monoMasterDarkDeBayered = false;
                                double[] monoCosmeticDark = null;
                                File calibrator1Color = null;
                                String debayerMethodColor = null;
                                boolean colorDarkPresent = false;

                                Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[tt][2]);

                                if (data != null) {
                                    if (data[1] != null) {
                                        calibrator1Color = (File) data[1];
                                        debayerMethodColor = (String) data[2];
                                        colorDarkPresent = true;
                                    }
                                    if (data[3] != null) {
                                        monoDarkImage = (File) data[3];
                                        monoDarkTag = (String) data[4];
                                        monoMasterDarkDeBayered = (Boolean) data[9];

                                        if (data[10] != null) {
                                            monoCosmeticDark = (double[]) data[10];
                                        }

                                        monoMasterDarkPresent = true;
                                    }
                                    if (data[5] != null) {
                                        monoFlatImage = (File) data[5];
                                        monoFlatTag = (String) data[6];
                                        monoMasterFlatPresent = true;
                                    }
                                    if (data[7] != null) {
                                        monoBiasImage = (File) data[7];
                                        monoBiasTag = (String) data[8];
                                        monoMasterBiasPresent = true;
                                    }
                                }

                                data = null;

                                if (isCancelled()) {
                                    return null;
                                }

                                String interpolationMode = frameCopy[tt][19].toString();

                                // Reset before this frame's loader is created.
                                AlignmentTask.cachedComposition = null;

                                // Both the frame and its parent are loaded in "overlap" mode.
                                String overlapMode = "overlap";

                                // Frame tt is loaded with its own index, so its own registration
                                // entry in paramCopy is the one used.
                                FrameLoader fl5 = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[tt][2],
                                        context.blackPoint, context.whitePoint, context.midpoint,
                                        context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                        false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                                        monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                                        monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                                        true, paramCopy, tt, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                        false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                        overlapMode, context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                        context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                                        monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                        context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                                Future ex8 = AstroPixelProcessor.primaryExecutor.submit(fl5);

                                while (ex8.isDone() == false) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex20) {
                                    }

                                    if (context.progressMonitor.isCancelled() == true) {
                                        cancel(true);
                                    }

                                    if (isCancelled() == true) {
                                        ex8.cancel(true);
                                        fl5 = null;
                                        ex8 = null;
                                    }
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                Object[] monoData6 = null;
                                try {
                                    monoData6 = (Object[]) ex8.get();

                                    if (fl5.isCalibrated() == true) {
                                        //store the FWHM values of the calibrated frame
                                        double[] fwhm = null;

                                        if (monoData6[42] != null) {
                                            fwhm = (double[]) monoData6[42];
                                        }

                                        File debayeredFile = fl5.getImageFile();
                                        int len1 = MainWindow.lightCalibrationDetails.length;

                                        for (int i = 0; i < len1; i++) {
                                            File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                            if (debayeredFile.toString().equals(fTest.toString())) {
                                                MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                Future ex7 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData6, 4, 1.0, true, true));

                                try {
                                    ex7.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                                    cancel(true);
                                }

                                for (int j = 0; j < bands; j++) {
                                    // Row tt of allImagesRefScale is filled from this load and
                                    // becomes row 5 of the frame's block.
                                    allImagesRefScale[tt][j] = (Double) monoData6[48];
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                //load the registration parent
                                boolean monoMasterDarkPresent2 = false, monoMasterFlatPresent2 = false, monoMasterBiasPresent2 = false;
                                File monoDarkImage2 = null, monoFlatImage2 = null, monoBiasImage2 = null;
                                String monoDarkTag2 = null, monoFlatTag2 = null, monoBiasTag2 = null;
                                boolean monoMasterDarkDeBayered2 = false;
                                double[] monoCosmeticDark2 = null;
                                File calibrator1Color2 = null;
                                String debayerMethodColor2 = null;
                                boolean colorDarkPresent2 = false;

                                // The parent is reloaded from disk for every child, rather than
                                // kept from an earlier pass.
                                data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[location][2]);

                                if (data != null) {
                                    if (data[1] != null) {
                                        calibrator1Color2 = (File) data[1];
                                        debayerMethodColor2 = (String) data[2];
                                        colorDarkPresent2 = true;
                                    }
                                    if (data[3] != null) {
                                        monoDarkImage2 = (File) data[3];
                                        monoDarkTag2 = (String) data[4];
                                        monoMasterDarkDeBayered2 = (Boolean) data[9];

                                        if (data[10] != null) {
                                            monoCosmeticDark2 = (double[]) data[10];
                                        }

                                        monoMasterDarkPresent2 = true;
                                    }
                                    if (data[5] != null) {
                                        monoFlatImage2 = (File) data[5];
                                        monoFlatTag2 = (String) data[6];
                                        monoMasterFlatPresent2 = true;
                                    }
                                    if (data[7] != null) {
                                        monoBiasImage2 = (File) data[7];
                                        monoBiasTag2 = (String) data[8];
                                        monoMasterBiasPresent2 = true;
                                    }
                                }

                                data = null;

                                if (isCancelled()) {
                                    return null;
                                }

                                String interpolationMode2 = frameCopy[location][19].toString();

                                // The parent is loaded with its own index and the same overlap
                                // mode as the frame.
                                FrameLoader fl7 = new FrameLoader(interpolationMode2, "linearImage", false, (File) frameCopy[location][2],
                                        context.blackPoint, context.whitePoint, context.midpoint,
                                        context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                        false, monoMasterDarkPresent2, monoDarkImage2, monoDarkTag2, monoMasterBiasPresent2,
                                        monoBiasImage2, monoBiasTag2, colorDarkPresent2, calibrator1Color2, debayerMethodColor2,
                                        monoMasterFlatPresent2, monoFlatImage2, monoFlatTag2,
                                        true, paramCopy, location, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                        false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                        overlapMode, context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                        context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered2,
                                        monoCosmeticDark2, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                        context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                                Future ex11 = AstroPixelProcessor.primaryExecutor.submit(fl7);

                                while (ex11.isDone() == false) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex20) {
                                    }

                                    if (context.progressMonitor.isCancelled() == true) {
                                        cancel(true);
                                    }

                                    if (isCancelled() == true) {
                                        ex11.cancel(true);
                                        fl7 = null;
                                        ex11 = null;
                                    }
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                Object[] parentData = null;
                                try {
                                    parentData = (Object[]) ex11.get();

                                    if (fl7.isCalibrated() == true) {
                                        //store the FWHM values of the calibrated frame
                                        double[] fwhm = null;

                                        if (parentData[42] != null) {
                                            fwhm = (double[]) parentData[42];
                                        }

                                        File debayeredFile = fl7.getImageFile();
                                        int len1 = MainWindow.lightCalibrationDetails.length;

                                        for (int i = 0; i < len1; i++) {
                                            File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                            if (debayeredFile.toString().equals(fTest.toString())) {
                                                MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                Future ex12 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(parentData, 4, 1.0, true, true));

                                try {
                                    ex12.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                                    cancel(true);
                                }

                                // The parent's slot-48 row is refreshed from this load.
                                for (int j = 0; j < bands; j++) {
                                    allImagesRefScale[location][j] = (Double) parentData[48];
                                }

                                //overlap of the parent with this frame
                                Object[] overlapData = null;
                                // The argument order (parent, frame) gives the parent's pixels on
                                // their overlap.
                                Future ex12x = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(parentData, monoData6));
                                try {
                                    overlapData = (Object[]) ex12x.get();
                                } catch (InterruptedException | CancellationException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                if (overlapData == null) {
                                    // With a null overlap the frame keeps a null block and does
                                    // not set len, so it is retried only if another frame's wait
                                    // forces another pass. The progress update at the bottom is
                                    // also skipped.
                                    continue;
                                }

                                //normalize the parent overlap with the parent's own parameters
                                ImageNormalizer ib2 = new ImageNormalizer(overlapData, true, normalizedData, location, context.projection, context.useBias, false, null, null, 0, 0, 0.0);

                                // The Future is not kept; ib2 itself is polled.
                                AstroPixelProcessor.primaryExecutor.submit(ib2);

                                while (ib2.isDone() == false) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                    }

                                    if (context.progressMonitor.isCancelled() == true) {
                                        cancel(true);
                                    }

                                    if (isCancelled()) {
                                        ib2.cancel(true);
                                        return null;
                                    }
                                }

                                try {
                                    overlapData = (Object[]) ib2.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }

                                LocationAndScaleCalculator lsc2 = new LocationAndScaleCalculator(overlapData, context.projection, context.projectionFilter, false);
                                Future lokat = AstroPixelProcessor.primaryExecutor.submit(lsc2);

                                double[][] data1 = null;
                                try {
                                    data1 = (double[][]) lokat.get();
                                } catch (InterruptedException | CancellationException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                                    cancel(true);
                                }

                                // These are the parent's values after normalization. They become
                                // rows 0 and 1 for this frame and also serve as its SNR reference.
                                double[] parentLoc = data1[0];
                                double[] parentScale = data1[1];

                                //overlap of this frame with the parent
                                Object[] overlapData2 = null;
                                // The argument order (frame, parent) gives this frame's pixels on
                                // the same overlap. This crop is measured without being
                                // normalized.
                                Future ex13 = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(monoData6, parentData));
                                try {
                                    overlapData2 = (Object[]) ex13.get();
                                } catch (InterruptedException | CancellationException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                // A null overlap on the frame's side also leaves its row open,
                                // even though the parent's crop has already been normalized and
                                // measured.
                                if (overlapData2 == null) {
                                    continue;
                                }

                                LocationAndScaleCalculator lsc3 = new LocationAndScaleCalculator(overlapData2, context.projection, context.projectionFilter, false);
                                Future lokat2 = AstroPixelProcessor.primaryExecutor.submit(lsc3);
                                double[][] data2 = null;
                                try {
                                    data2 = (double[][]) lokat2.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                                    cancel(true);
                                }

                                // refLoc[tt] receives this frame's overlap values, which go to
                                // slot [2] of the result.
                                double[] tempRefLoc = refLoc[tt] = data2[0];
                                double[] tempRefScale = refScale[tt] = data2[1];
                                // bands is reassigned here from the parent's band count. The
                                // slot-48 loops and the later blocks in this branch use the new
                                // value from this point on.
                                bands = parentLoc.length;
                                int frameBands = tempRefLoc.length;

                                // Example: a three-band parent gives bands 3 and a six-row block
                                // whose rows 0 and 1 are the parent's normalized overlap values.
                                double[][] frontPathArray = new double[6][bands];
                                frontPathArray[0] = parentLoc;
                                frontPathArray[1] = parentScale;
                                frontPathArray[2] = tempRefLoc;
                                frontPathArray[3] = tempRefScale;
                                // Row 4 is the parent's slot-48 row, refreshed from the parent's
                                // load above.
                                frontPathArray[4] = allImagesRefScale[location];
                                frontPathArray[5] = allImagesRefScale[tt];
                                // The row is written before the pipeline is created, because the
                                // pipeline reads it through the index tt.
                                normalizedData[tt][0] = frontPathArray;
                                normalizedData[tt][1] = (File) frameCopy[tt][2];

                                ImageNormalizer ib3 = new ImageNormalizer(monoData6, true, normalizedData, tt, context.projection, context.keepOriginal, false, null, null, 0, 0, 0.0);

                                AstroPixelProcessor.primaryExecutor.submit(ib3);

                                while (ib3.isDone() == false) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                    }

                                    if (context.progressMonitor.isCancelled() == true) {
                                        cancel(true);
                                    }

                                    if (isCancelled()) {
                                        ib3.cancel(true);
                                        return null;
                                    }
                                }

                                try {
                                    monoData6 = (Object[]) ib3.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                Future ex14 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData6, null, 0, 0, context.useCosmetic));
                                Object[] noiseResults = null;
                                try {
                                    noiseResults = (Object[]) ex14.get();
                                } catch (InterruptedException | CancellationException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                double[] mad = (double[]) noiseResults[0];
                                double[] percentage = (double[]) noiseResults[1];
                                int[] scalesUsed = (int[]) noiseResults[2];

                                allImagesSigma[tt] = mad;

                                double[] refFramePrevQ = null;

                                // Here the SNR level is the parent's location after normalization,
                                // measured on the overlap.
                                if (!context.projection.equals(AstroPixelProcessor.normalizationMethods[0]) && !context.projection.equals("noNorm")) {
                                    refFramePrevQ = parentLoc;
                                }

                                //now get the Relative SNR
                                Future ex15 = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData6, mad, refFramePrevQ, context.useCosmetic));

                                double[] snr = null;
                                try {
                                    snr = (double[]) ex15.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("RelativeSNREstimateWorker"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    return null;
                                }

                                allImagesQ[tt] = snr;

                                String output = "5) NORMALIZE: file: " + ((File) frameCopy[tt][2]).getName() + " : ";

                                String tempo = "";

                                // The reference columns print refLoc[refFrame]. After the direct
                                // pass, that slot holds the reference's overlap values from the
                                // last pair that got that far, or its full-frame values if no pair
                                // did; it does not hold this frame's parent.
                                if (bands == frameBands) {
                                    //mono-mono or color-color
                                    for (int band = 0; band < bands; band++) {
                                        tempo += output + " band " + (band + 1) + " reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][band], 11) + " - " + NumberFormatter.format(refScale[refFrame][band], 11)) + System.lineSeparator();
                                        tempo += output + " band " + (band + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[band], 11) + " - " + NumberFormatter.format(tempRefScale[band], 11)) + System.lineSeparator();
                                        tempo += output + " band " + (band + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[band], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[band]) + " %" + ", scales used " + scalesUsed[band]) + System.lineSeparator();
                                        tempo += output + " band " + (band + 1) + " SNR " + NumberFormatter.format(snr[band], 11) + System.lineSeparator();
                                    }
                                } else if (bands == 3 && frameBands == 1) {
                                    //color-mono
                                    tempo += output + " band 2 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][1], 11) + " - " + NumberFormatter.format(refScale[refFrame][1], 11)) + System.lineSeparator();
                                    tempo += output + " band 1 this frame location and scale: " + (NumberFormatter.format(tempRefLoc[0], 11) + " - " + NumberFormatter.format(tempRefScale[0], 11)) + System.lineSeparator();
                                    tempo += output + " band 1 MRS gaussian noise " + (NumberFormatter.format(mad[0], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[0]) + " %" + ", scales used " + scalesUsed[0]) + System.lineSeparator();
                                    tempo += output + " band 1 SNR " + NumberFormatter.format(snr[0], 11) + System.lineSeparator();
                                } else if (bands == 1 && frameBands == 3) {
                                    //mono-color
                                    for (int c = 0; c < refLoc[refFrame].length; c++) {
                                        tempo += output + " band 1 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][0], 11) + " - " + NumberFormatter.format(refScale[refFrame][0], 11)) + System.lineSeparator();
                                        tempo += output + " band " + (c + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[c], 11) + " - " + NumberFormatter.format(tempRefScale[c], 11)) + System.lineSeparator();
                                        tempo += output + " band " + (c + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[c], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[c]) + " %" + ", scales used " + scalesUsed[c]) + System.lineSeparator();
                                        tempo += output + " band " + (c + 1) + " SNR " + NumberFormatter.format(snr[c], 11) + System.lineSeparator();
                                    }
                                }

                                String temp = "5) NORMALIZE: found normalization parameters for frame " + (counter2 + 1) + " of " + lastFrame;

                                ConsolePanel.writeLine(tempo + temp);
                                if (counter2 == 0) {
                                    context.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, temp, null, 0, 0);
                                } else {
                                    context.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, temp, null, 0, 0);
                                }

                                counter2 += 1;
                                monoData6 = null;
                                normalizedInPass = true;
                            } else {
                                //parent not normalized yet, try again in the next pass
                                len = 1;
                            }
                        }

                        // Example with 10 rows: in the first pass, row 9 gives 65 + 10/10 × 5 + 1
                        // × 5 = 75. In the fifth pass the last row reaches 95, and later passes
                        // stay capped there.
                        int progress = (int) (65.0 + (tt + 1.0) / frameCopy.length * 5.0 + satelliteProgress * 5.0);

                        // The cap applies from the fifth pass on, whatever the row.
                        if (progress > 95) {
                            progress = 95;
                        }

                        setProgress(Math.min(progress, 100));
                    }

                    // A pass in which every open frame was still waiting, or every overlap was
                    // null, ends the loop here even if len was set to 1. Those rows are left
                    // without a block.
                    if (normalizedInPass == false) {
                        len = 0;
                    }
                }
            } else {
                // This branch runs when a valid frame carries the registration tag found above.
                // Frames are then paired by overlap instead of by registration parent.
                setProgress(Math.min(5, 100));
                ConsolePanel.writeLine("5) NORMALIZE: entering no registration parameters advanced normalization mode...");
                context.progressMonitor.setStatus("5) NORMALIZE: no normalization mode");
                context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering no registration parameters advanced normalization mode...", null, 0, 0);

                // Per-frame slot-48 rows, as in the path branch.
                double[][] allImagesRefScale = null;

                //ANALYSIS OF REFERENCE FRAME

                if (((String) frameCopy[refFrame][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[refFrame][6]
                        && (Boolean) paramCopy[refFrame][0][4]) {
                    if (isCancelled()) {
                        return null;
                    }

                    boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                    File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                    String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                    boolean monoMasterDarkDeBayered = false;
                    double[] monoCosmeticDark = null;
                    File calibrator1Color = null;
                    String debayerMethodColor = null;
                    boolean colorDarkPresent = false;

                    Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[refFrame][2]);

                    if (data != null) {
                        if (data[1] != null) {
                            calibrator1Color = (File) data[1];
                            debayerMethodColor = (String) data[2];
                            colorDarkPresent = true;
                        }
                        if (data[3] != null) {
                            monoDarkImage = (File) data[3];
                            monoDarkTag = (String) data[4];
                            monoMasterDarkDeBayered = (Boolean) data[9];

                            if (data[10] != null) {
                                monoCosmeticDark = (double[]) data[10];
                            }

                            monoMasterDarkPresent = true;
                        }
                        if (data[5] != null) {
                            monoFlatImage = (File) data[5];
                            monoFlatTag = (String) data[6];
                            monoMasterFlatPresent = true;
                        }
                        if (data[7] != null) {
                            monoBiasImage = (File) data[7];
                            monoBiasTag = (String) data[8];
                            monoMasterBiasPresent = true;
                        }
                    }

                    data = null;

                    if (isCancelled()) {
                        return null;
                    }

                    String interpolationMode = frameCopy[refFrame][19].toString();

                    ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + ((File) frameCopy[refFrame][2]));

                    AlignmentTask.cachedComposition = null;

                    // The reference is loaded here with overlapModes[1], instead of the
                    // "overlap-reference" name used in the path branch.
                    String overlapMode = AstroPixelProcessor.overlapModes[1];

                    // The loader gets the same projection arguments as in the path branch; only
                    // the overlap mode string differs.
                    FrameLoader fl2 = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[refFrame][2],
                            context.blackPoint, context.whitePoint, context.midpoint,
                            context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                            false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                            monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                            monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                            true, paramCopy, refFrame, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                            false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                            overlapMode, context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                            context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                            monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                            context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                    Future loadFuture = AstroPixelProcessor.primaryExecutor.submit(fl2);
                    while (loadFuture.isDone() == false) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }

                        if (context.progressMonitor.isCancelled() == true) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            loadFuture.cancel(true);
                            fl2 = null;
                            loadFuture = null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    Object[] monoData4 = null;
                    try {
                        monoData4 = (Object[]) loadFuture.get();

                        if (fl2.isCalibrated() == true) {
                            //store the FWHM values of the calibrated frame
                            double[] fwhm = null;

                            if (monoData4[42] != null) {
                                fwhm = (double[]) monoData4[42];
                            }

                            File debayeredFile = fl2.getImageFile();
                            int len = MainWindow.lightCalibrationDetails.length;

                            for (int i = 0; i < len; i++) {
                                File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                if (debayeredFile.toString().equals(fTest.toString())) {
                                    MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    loadFuture = null;
                    fl2 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // Cleared after the reference load, as in the path branch.
                    AlignmentTask.cachedComposition = null;

                    ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");

                    Future ex3 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData4, 4, 1.0, true, true));

                    try {
                        ex3.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                        cancel(true);
                    }

                    ex3 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // bands comes from the converted reference here as well.
                    bands = ((BufferedImage) monoData4[1]).getRaster().getNumBands();
                    allImagesRefScale = new double[frameCopy.length][bands];
                    allImagesSigma = new double[frameCopy.length][bands];
                    allImagesQ = new double[frameCopy.length][bands];
                    refLoc = new double[frameCopy.length][bands];
                    refScale = new double[frameCopy.length][bands];

                    normalizedData[refFrame][0] = new double[4][bands];

                    normalizedData[refFrame][1] = (File) frameCopy[refFrame][2];

                    LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(monoData4, context.projection, context.projectionFilter, false);

                    Future ex4 = AstroPixelProcessor.primaryExecutor.submit(lsc1);

                    double[][] locScaleRef = null;
                    try {
                        locScaleRef = (double[][]) ex4.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    lsc1 = null;
                    ex4 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    double[] refFrameLoc = refLoc[refFrame] = locScaleRef[0];
                    double[] refFrameScale = refScale[refFrame] = locScaleRef[1];
                    locScaleRef = null;

                    // This is also the array shared by rows 4 and 5 of the reference's block and
                    // by row 4 of each direct-pass block.
                    for (int i = 0; i < bands; i++) {
                        allImagesRefScale[refFrame][i] = (Double) monoData4[48];
                    }

                    //one per channel ref frame
                    double[][] paramRefArray = new double[6][bands];
                    paramRefArray[0] = refFrameLoc;
                    paramRefArray[1] = refFrameScale;
                    paramRefArray[2] = refFrameLoc;
                    paramRefArray[3] = refFrameScale;
                    paramRefArray[4] = allImagesRefScale[refFrame];
                    paramRefArray[5] = allImagesRefScale[refFrame];
                    normalizedData[refFrame][0] = paramRefArray;
                    paramRefArray = null;

                    double[] RefFrameQ = refFrameLoc;

                    if (context.keepOriginal == true) {
                        //remove residual gradient by neutralizing background

                        BackgroundNeutralizer bc2 = new BackgroundNeutralizer(monoData4, refFrameLoc);

                        Future ex5 = AstroPixelProcessor.primaryExecutor.submit(bc2);

                        while (ex5.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex20) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled() == true) {
                                ex5.cancel(true);
                                return null;
                            }
                        }

                        try {
                            ex5.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "BackGroundCalibraterWorker");
                            cancel(true);
                        }

                        ex5 = null;
                        bc2 = null;

                        //update RefFrameQ with adjusted value
                        RefFrameQ = (double[]) monoData4[28];

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    //determine noise levels

                    Future ex6 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData4, null, 0, 0, context.useCosmetic));

                    Object[] noiseResults = null;
                    try {
                        noiseResults = (Object[]) ex6.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                        cancel(true);
                    }

                    ex6 = null;

                    if (isCancelled()) {
                        return null;
                    }

                    double[] mad = (double[]) noiseResults[0];
                    double[] percentage = (double[]) noiseResults[1];
                    int[] scalesUsed = (int[]) noiseResults[2];

                    allImagesSigma[refFrame] = mad;

                    //now get the Relative SNR
                    Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData4, mad, RefFrameQ, context.useCosmetic));

                    double[] snr = null;
                    try {
                        snr = (double[]) snrFuture.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "RelativeSNREstimateWorker");
                        cancel(true);
                    }

                    snrFuture = null;

                    if (isCancelled()) {
                        return null;
                    }

                    allImagesQ[refFrame] = snr;

                    //add to output text
                    String output = "5) NORMALIZE: file: " + ((File) frameCopy[refFrame][2]).getName() + " : ";

                    String tempo = "";

                    for (int d = 0; d < refFrameLoc.length; d++) {
                        tempo += output + " band " + (d + 1) + " reference location and scale : " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " this frame location and scale: " + (NumberFormatter.format(refFrameLoc[d], 11) + " - " + NumberFormatter.format(refFrameScale[d], 11)) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[d], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[d]) + " %" + ", scales used " + scalesUsed[d]) + System.lineSeparator();
                        tempo += output + " band " + (d + 1) + " SNR " + NumberFormatter.format(snr[d], 11);
                    }

                    ConsolePanel.writeLine(tempo);
                    context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, tempo, null, 0, 0);

                    // Released here; the direct pass reloads the reference for each pair.
                    monoData4 = null;
                    //end refFrame analysis
                }

                setProgress(Math.min(15, 100));

                //FRAMES REGISTERED DIRECTLY TO THE REFERENCE FRAME

                int len = 0;

                // The same count as in the path branch, shared by the direct pass and the overlap
                // pass.
                for (int zz = 0; zz < frameCopy.length; zz++) {
                    if (zz != refFrame && ((String) frameCopy[zz][1]).contains(AstroPixelProcessor.frameTypes[0])
                            && (Boolean) flagCopy[zz][6] && (Boolean) paramCopy[zz][0][4]) {
                        len += 1;
                    }
                }

                int lastFrame = len;
                int counter2 = 0;

                // Same direct pass as in the path branch: only frames registered straight to the
                // reference file.
                for (int i = 0; i < frameCopy.length; i++) {
                    // Only frames whose registration parent is the reference file take part here.
                    // The rest wait for the overlap pass.
                    if (i != refFrame && ((String) frameCopy[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[i][6]
                            && (Boolean) paramCopy[i][0][4] && refFileSrc.equals((File) paramCopy[i][0][15])) {
                        boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                        File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                        String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                        boolean monoMasterDarkDeBayered = false;
                        double[] monoCosmeticDark = null;
                        File calibrator1Color = null;
                        String debayerMethodColor = null;
                        boolean colorDarkPresent = false;

                        Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[i][2]);

                        if (data != null) {
                            if (data[1] != null) {
                                calibrator1Color = (File) data[1];
                                debayerMethodColor = (String) data[2];
                                colorDarkPresent = true;
                            }
                            if (data[3] != null) {
                                monoDarkImage = (File) data[3];
                                monoDarkTag = (String) data[4];
                                monoMasterDarkDeBayered = (Boolean) data[9];

                                if (data[10] != null) {
                                    monoCosmeticDark = (double[]) data[10];
                                }

                                monoMasterDarkPresent = true;
                            }
                            if (data[5] != null) {
                                monoFlatImage = (File) data[5];
                                monoFlatTag = (String) data[6];
                                monoMasterFlatPresent = true;
                            }
                            if (data[7] != null) {
                                monoBiasImage = (File) data[7];
                                monoBiasTag = (String) data[8];
                                monoMasterBiasPresent = true;
                            }
                        }

                        data = null;

                        if (isCancelled()) {
                            return null;
                        }

                        String interpolationMode = frameCopy[i][19].toString();

                        AlignmentTask.cachedComposition = null;

                        // The same "overlap" load as in the path branch's direct pass.
                        FrameLoader frameLoader = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[i][2],
                                context.blackPoint, context.whitePoint, context.midpoint,
                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                                monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                                monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                                true, paramCopy, i, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                "overlap", context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                                monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                        Future loadFuture = AstroPixelProcessor.primaryExecutor.submit(frameLoader);
                        while (loadFuture.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                loadFuture.cancel(true);
                                frameLoader = null;
                                loadFuture = null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Object[] frameData = null;
                        try {
                            frameData = (Object[]) loadFuture.get();

                            if (frameLoader.isCalibrated() == true) {
                                //store the FWHM values of the calibrated frame
                                double[] fwhm = null;

                                if (frameData[42] != null) {
                                    fwhm = (double[]) frameData[42];
                                }

                                File debayeredFile = frameLoader.getImageFile();
                                int len1 = MainWindow.lightCalibrationDetails.length;

                                for (int n = 0; n < len1; n++) {
                                    File fTest = (File) MainWindow.lightCalibrationDetails[n][0];

                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                        MainWindow.lightCalibrationDetails[n][10] = fwhm;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ct = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(frameData, 4, 1.0, true, true));

                        try {
                            ct.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                            cancel(true);
                        }

                        for (int j = 0; j < bands; j++) {
                            allImagesRefScale[i][j] = (Double) frameData[48];
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        //load the reference frame with the same overlap settings
                        boolean monoMasterDarkPresent2 = false, monoMasterFlatPresent2 = false, monoMasterBiasPresent2 = false;
                        File monoDarkImage2 = null, monoFlatImage2 = null, monoBiasImage2 = null;
                        String monoDarkTag2 = null, monoFlatTag2 = null, monoBiasTag2 = null;
                        boolean monoMasterDarkDeBayered2 = false;
                        double[] monoCosmeticDark2 = null;
                        File calibrator1Color2 = null;
                        String debayerMethodColor2 = null;
                        boolean colorDarkPresent2 = false;

                        // The reference is reloaded for each frame, as in the path branch.
                        data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[refFrame][2]);

                        if (data != null) {
                            if (data[1] != null) {
                                calibrator1Color2 = (File) data[1];
                                debayerMethodColor2 = (String) data[2];
                                colorDarkPresent2 = true;
                            }
                            if (data[3] != null) {
                                monoDarkImage2 = (File) data[3];
                                monoDarkTag2 = (String) data[4];
                                monoMasterDarkDeBayered2 = (Boolean) data[9];

                                if (data[10] != null) {
                                    monoCosmeticDark2 = (double[]) data[10];
                                }

                                monoMasterDarkPresent2 = true;
                            }
                            if (data[5] != null) {
                                monoFlatImage2 = (File) data[5];
                                monoFlatTag2 = (String) data[6];
                                monoMasterFlatPresent2 = true;
                            }
                            if (data[7] != null) {
                                monoBiasImage2 = (File) data[7];
                                monoBiasTag2 = (String) data[8];
                                monoMasterBiasPresent2 = true;
                            }
                        }

                        data = null;

                        if (isCancelled()) {
                            return null;
                        }

                        String interpolationMode2 = frameCopy[refFrame][19].toString();

                        FrameLoader referenceLoader = new FrameLoader(interpolationMode2, "linearImage", false, (File) frameCopy[refFrame][2],
                                context.blackPoint, context.whitePoint, context.midpoint,
                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                false, monoMasterDarkPresent2, monoDarkImage2, monoDarkTag2, monoMasterBiasPresent2,
                                monoBiasImage2, monoBiasTag2, colorDarkPresent2, calibrator1Color2, debayerMethodColor2,
                                monoMasterFlatPresent2, monoFlatImage2, monoFlatTag2,
                                true, paramCopy, refFrame, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                "overlap", context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered2,
                                monoCosmeticDark2, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                        Future referenceFuture = AstroPixelProcessor.primaryExecutor.submit(referenceLoader);
                        while (referenceFuture.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                referenceFuture.cancel(true);
                                referenceLoader = null;
                                referenceFuture = null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Object[] referenceData = null;
                        try {
                            referenceData = (Object[]) referenceFuture.get();

                            if (referenceLoader.isCalibrated() == true) {
                                //store the FWHM values of the calibrated frame
                                double[] fwhm = null;

                                if (referenceData[42] != null) {
                                    fwhm = (double[]) referenceData[42];
                                }

                                File debayeredFile = referenceLoader.getImageFile();
                                int len1 = MainWindow.lightCalibrationDetails.length;

                                for (int n = 0; n < len1; n++) {
                                    File fTest = (File) MainWindow.lightCalibrationDetails[n][0];

                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                        MainWindow.lightCalibrationDetails[n][10] = fwhm;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ct2 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(referenceData, 4, 1.0, true, true));

                        try {
                            ct2.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                            cancel(true);
                        }

                        for (int j = 0; j < bands; j++) {
                            allImagesRefScale[refFrame][j] = (Double) referenceData[48];
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        //overlap of this frame with the reference frame
                        Object[] overlapData = null;
                        // The argument order (frame, reference) gives this frame's pixels on their
                        // overlap.
                        Future overlapFuture = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(frameData, referenceData));
                        try {
                            overlapData = (Object[]) overlapFuture.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (overlapData == null) {
                            // This frame's row stays null, so the overlap pass below can still
                            // pair it with another normalized frame.
                            continue;
                        }

                        LocationAndScaleCalculator lsc1 = new LocationAndScaleCalculator(overlapData, context.projection, context.projectionFilter, false);
                        Future lokat = AstroPixelProcessor.primaryExecutor.submit(lsc1);
                        double[][] data1 = null;
                        try {
                            data1 = (double[][]) lokat.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        double[] tempRefLoc = refLoc[i] = data1[0];
                        double[] tempRefScale = refScale[i] = data1[1];

                        //overlap of the reference frame with this frame
                        Object[] overlapData2 = null;
                        // The argument order (reference, frame) gives the reference's pixels on
                        // the same overlap.
                        Future overlapFuture2 = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(referenceData, frameData));
                        try {
                            overlapData2 = (Object[]) overlapFuture2.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (overlapData2 == null) {
                            continue;
                        }

                        LocationAndScaleCalculator lsc2 = new LocationAndScaleCalculator(overlapData2, context.projection, context.projectionFilter, false);
                        Future lokat2 = AstroPixelProcessor.primaryExecutor.submit(lsc2);
                        double[][] data2 = null;
                        try {
                            data2 = (double[][]) lokat2.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleCalculator"));
                            cancel(true);
                        }

                        // As in the path branch, this replaces refLoc[refFrame] with the overlap
                        // values, while the reference's own row keeps its full-frame arrays.
                        double[] refOverlapLoc = refLoc[refFrame] = data2[0];
                        double[] refOverlapScale = refScale[refFrame] = data2[1];

                        int frameBands = tempRefLoc.length;

                        // The same block layout as in the path branch's direct pass: the
                        // reference's overlap values in rows 0 and 1, and this frame's in rows 2
                        // and 3.
                        double[][] fasterData1 = new double[6][bands];
                        fasterData1[0] = refOverlapLoc;
                        fasterData1[1] = refOverlapScale;
                        fasterData1[2] = tempRefLoc;
                        fasterData1[3] = tempRefScale;
                        fasterData1[4] = allImagesRefScale[refFrame];
                        fasterData1[5] = allImagesRefScale[i];
                        normalizedData[i][0] = fasterData1;
                        normalizedData[i][1] = (File) frameCopy[i][2];

                        fasterData1 = null;

                        ImageNormalizer ib3 = new ImageNormalizer(frameData, true, normalizedData, i, context.projection, context.keepOriginal, false, null, null, 0, 0, 0.0);

                        AstroPixelProcessor.primaryExecutor.submit(ib3);

                        while (ib3.isDone() == false) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ex) {
                            }

                            if (context.progressMonitor.isCancelled() == true) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                ib3.cancel(true);
                                return null;
                            }
                        }

                        try {
                            frameData = (Object[]) ib3.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        Future ex7 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(frameData, null, 0, 0, context.useCosmetic));

                        Object[] noiseResults = null;
                        try {
                            noiseResults = (Object[]) ex7.get();
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                            cancel(true);
                        }

                        ex7 = null;

                        if (isCancelled()) {
                            return null;
                        }

                        double[] mad = (double[]) noiseResults[0];
                        double[] percentage = (double[]) noiseResults[1];
                        int[] scalesUsed = (int[]) noiseResults[2];

                        allImagesSigma[i] = mad;

                        double[] refFrameQ = null;

                        if (!context.projection.equals(AstroPixelProcessor.normalizationMethods[0]) && !context.projection.equals("noNorm")) {
                            refFrameQ = refOverlapLoc;
                        }

                        //now get the Relative SNR
                        Future snrFuture = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(frameData, mad, refFrameQ, context.useCosmetic));

                        double[] snr = null;
                        try {
                            snr = (double[]) snrFuture.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("RelativeSNREstimateWorker"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }

                        snrFuture = null;

                        if (isCancelled()) {
                            return null;
                        }

                        allImagesQ[i] = snr;

                        String output = "5) NORMALIZE: file: " + ((File) frameCopy[i][2]).getName() + " : ";

                        String tempo = "";

                        if (bands == frameBands) {
                            //mono-mono color-color
                            for (int band = 0; band < bands; band++) {
                                tempo += output + " band " + (band + 1) + " reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][band], 11) + " - " + NumberFormatter.format(refScale[refFrame][band], 11)) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[band], 11) + " - " + NumberFormatter.format(tempRefScale[band], 11)) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[band], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[band]) + " %" + ", scales used " + scalesUsed[band]) + System.lineSeparator();
                                tempo += output + " band " + (band + 1) + " SNR " + NumberFormatter.format(snr[band], 11) + System.lineSeparator();
                            }
                        } else if (bands == 3 && frameBands == 1) {
                            //color-mono
                            tempo += output + " band 2 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][1], 11) + " - " + NumberFormatter.format(refScale[refFrame][1], 11)) + System.lineSeparator();
                            tempo += output + " band 1 this frame location and scale: " + (NumberFormatter.format(tempRefLoc[0], 11) + " - " + NumberFormatter.format(tempRefScale[0], 11)) + System.lineSeparator();
                            tempo += output + " band 1 MRS gaussian noise " + (NumberFormatter.format(mad[0], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[0]) + " %" + ", scales used " + scalesUsed[0]) + System.lineSeparator();
                            tempo += output + " band 1 SNR " + NumberFormatter.format(snr[0], 11) + System.lineSeparator();
                        } else if (bands == 1 && frameBands == 3) {
                            //mono-color
                            for (int c = 0; c < refLoc[refFrame].length; c++) {
                                tempo += output + " band 1 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][0], 11) + " - " + NumberFormatter.format(refScale[refFrame][0], 11)) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[c], 11) + " - " + NumberFormatter.format(tempRefScale[c], 11)) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[c], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[c]) + " %" + ", scales used " + scalesUsed[c]) + System.lineSeparator();
                                tempo += output + " band " + (c + 1) + " SNR " + NumberFormatter.format(snr[c], 11) + System.lineSeparator();
                            }
                        }

                        String temp = "5) NORMALIZE: found normalization parameters for frame " + (counter2 + 1) + " of " + lastFrame;

                        ConsolePanel.writeLine(tempo + temp);

                        if (counter2 == 0) {
                            context.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, temp, null, 0, 0);
                        } else {
                            context.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, temp, null, 0, 0);
                        }

                        counter2 += 1;
                    }

                    // Example with 8 rows: after row 3 the value is (int)(15 + 4/8 × 50) = 40.
                    setProgress(Math.min((int) (15.0 + (i + 1.0) / frameCopy.length * 50.0), 100));
                }

                setProgress(Math.min(65, 100));

                //remaining frames: normalize each against any already normalized frame that overlaps with it

                len = 1;

                // Counts the passes of the overlap loop for the progress value.
                double satelliteProgress = 0.0;

                // Overlap pass. Each remaining frame is paired with the first already normalized
                // frame, other than the reference, whose overlap with it is not null. The frame is
                // then normalized against that partner.
                while (len != 0) {
                    satelliteProgress += 1.0;

                    // normalizedInPass is what ends this loop. Some frames may never find an
                    // overlapping partner. With framesRemaining alone, those frames would keep the
                    // loop going without end.
                    boolean normalizedInPass = false;
                    // Set whenever an open row is met in this pass, even if that row is then
                    // normalized in the same pass.
                    boolean framesRemaining = false;

                    for (int tt = 0; tt < frameCopy.length; tt++) {
                        // The first two tests are joined with &, so both sides are always
                        // evaluated. Together with the rest, the test selects valid lights other
                        // than the reference that have no block yet.
                        if (tt != refFrame & normalizedData[tt][0] == null
                                && ((String) frameCopy[tt][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) flagCopy[tt][6]
                                && (Boolean) paramCopy[tt][0][4]) {
                            framesRemaining = true;

                            // The reference is never used as a partner here, so only frames
                            // normalized in the direct pass or in this loop can seed pairs. If the
                            // direct pass normalized nothing, the first pass finds no partner and
                            // the loop ends.
                            for (int bb = 0; bb < frameCopy.length; bb++) {
                                // Candidates are tried in list order, so a frame pairs with the
                                // earliest normalized frame for which both overlaps are non-null.
                                if (bb != refFrame & normalizedData[bb][0] != null) {
                                    // Frame tt is reloaded for every candidate partner that is
                                    // tried, so a frame with many failed partners is loaded many
                                    // times.
                                    int location = bb;

                                    if (normalizedData[location][0] != null) {
                                        if (isCancelled()) {
                                            return null;
                                        }

                                        boolean monoMasterDarkPresent = false, monoMasterFlatPresent = false, monoMasterBiasPresent = false;
                                        File monoDarkImage = null, monoFlatImage = null, monoBiasImage = null;
                                        String monoDarkTag = null, monoFlatTag = null, monoBiasTag = null;
                                        boolean monoMasterDarkDeBayered = false;
                                        double[] monoCosmeticDark = null;
                                        File calibrator1Color = null;
                                        String debayerMethodColor = null;
                                        boolean colorDarkPresent = false;

                                        // Frame tt's calibration details are looked up again for
                                        // each candidate.
                                        Object[] data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[tt][2]);

                                        if (data != null) {
                                            if (data[1] != null) {
                                                calibrator1Color = (File) data[1];
                                                debayerMethodColor = (String) data[2];
                                                colorDarkPresent = true;
                                            }
                                            if (data[3] != null) {
                                                monoDarkImage = (File) data[3];
                                                monoDarkTag = (String) data[4];
                                                monoMasterDarkDeBayered = (Boolean) data[9];

                                                if (data[10] != null) {
                                                    monoCosmeticDark = (double[]) data[10];
                                                }

                                                monoMasterDarkPresent = true;
                                            }
                                            if (data[5] != null) {
                                                monoFlatImage = (File) data[5];
                                                monoFlatTag = (String) data[6];
                                                monoMasterFlatPresent = true;
                                            }
                                            if (data[7] != null) {
                                                monoBiasImage = (File) data[7];
                                                monoBiasTag = (String) data[8];
                                                monoMasterBiasPresent = true;
                                            }
                                        }

                                        data = null;

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        String interpolationMode = frameCopy[tt][19].toString();

                                        AlignmentTask.cachedComposition = null;

                                        String overlapMode = "overlap";

                                        FrameLoader fl5 = new FrameLoader(interpolationMode, "linearImage", false, (File) frameCopy[tt][2],
                                                context.blackPoint, context.whitePoint, context.midpoint,
                                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                                false, monoMasterDarkPresent, monoDarkImage, monoDarkTag, monoMasterBiasPresent,
                                                monoBiasImage, monoBiasTag, colorDarkPresent, calibrator1Color, debayerMethodColor,
                                                monoMasterFlatPresent, monoFlatImage, monoFlatTag,
                                                true, paramCopy, tt, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                                overlapMode, context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered,
                                                monoCosmeticDark, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                                        Future ex8 = AstroPixelProcessor.primaryExecutor.submit(fl5);

                                        while (ex8.isDone() == false) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ex20) {
                                            }

                                            if (context.progressMonitor.isCancelled() == true) {
                                                cancel(true);
                                            }

                                            if (isCancelled() == true) {
                                                ex8.cancel(true);
                                                fl5 = null;
                                                ex8 = null;
                                            }
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        Object[] monoData6 = null;
                                        try {
                                            monoData6 = (Object[]) ex8.get();

                                            if (fl5.isCalibrated() == true) {
                                                //store the FWHM values of the calibrated frame
                                                double[] fwhm = null;

                                                if (monoData6[42] != null) {
                                                    fwhm = (double[]) monoData6[42];
                                                }

                                                File debayeredFile = fl5.getImageFile();
                                                int len1 = MainWindow.lightCalibrationDetails.length;

                                                for (int i = 0; i < len1; i++) {
                                                    File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                                        MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        Future ex7 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(monoData6, 4, 1.0, true, true));

                                        try {
                                            ex7.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                                            cancel(true);
                                        }

                                        for (int j = 0; j < bands; j++) {
                                            allImagesRefScale[tt][j] = (Double) monoData6[48];
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        //load the already normalized frame
                                        boolean monoMasterDarkPresent2 = false, monoMasterFlatPresent2 = false, monoMasterBiasPresent2 = false;
                                        File monoDarkImage2 = null, monoFlatImage2 = null, monoBiasImage2 = null;
                                        String monoDarkTag2 = null, monoFlatTag2 = null, monoBiasTag2 = null;
                                        boolean monoMasterDarkDeBayered2 = false;
                                        double[] monoCosmeticDark2 = null;
                                        File calibrator1Color2 = null;
                                        String debayerMethodColor2 = null;
                                        boolean colorDarkPresent2 = false;

                                        // The partner is reloaded from disk for each pairing.
                                        data = LightFrameCalibrator.findCalibrationDetails((File) frameCopy[location][2]);

                                        if (data != null) {
                                            if (data[1] != null) {
                                                calibrator1Color2 = (File) data[1];
                                                debayerMethodColor2 = (String) data[2];
                                                colorDarkPresent2 = true;
                                            }
                                            if (data[3] != null) {
                                                monoDarkImage2 = (File) data[3];
                                                monoDarkTag2 = (String) data[4];
                                                monoMasterDarkDeBayered2 = (Boolean) data[9];

                                                if (data[10] != null) {
                                                    monoCosmeticDark2 = (double[]) data[10];
                                                }

                                                monoMasterDarkPresent2 = true;
                                            }
                                            if (data[5] != null) {
                                                monoFlatImage2 = (File) data[5];
                                                monoFlatTag2 = (String) data[6];
                                                monoMasterFlatPresent2 = true;
                                            }
                                            if (data[7] != null) {
                                                monoBiasImage2 = (File) data[7];
                                                monoBiasTag2 = (String) data[8];
                                                monoMasterBiasPresent2 = true;
                                            }
                                        }

                                        data = null;

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        String interpolationMode2 = frameCopy[location][19].toString();

                                        // The partner is loaded with its own index and the overlap
                                        // mode.
                                        FrameLoader fl7 = new FrameLoader(interpolationMode2, "linearImage", false, (File) frameCopy[location][2],
                                                context.blackPoint, context.whitePoint, context.midpoint,
                                                context.removeOutliers, context.normalizationMethod, context.interpolationMode, context.useSmoothing,
                                                false, monoMasterDarkPresent2, monoDarkImage2, monoDarkTag2, monoMasterBiasPresent2,
                                                monoBiasImage2, monoBiasTag2, colorDarkPresent2, calibrator1Color2, debayerMethodColor2,
                                                monoMasterFlatPresent2, monoFlatImage2, monoFlatTag2,
                                                true, paramCopy, location, null, AstroPixelProcessor.normalizationMethods[0], null, context.useBias,
                                                false, false, context.scaleFactor, 1.0, null, false, MainWindow.noBlurString,
                                                overlapMode, context.projectionParameterA, context.projectionLabel, "getStackCompositionString",
                                                context.useDistortion, context.distortionStrength, AstroPixelProcessor.frameTypes[0], monoMasterDarkDeBayered2,
                                                monoCosmeticDark2, context.useDarkFrame, rotationMatrice2D, offsetMatrice2D, context.useFlat,
                                                context.kernelSize, context.useAverage, context.sigma, context.useMedian, context.threshold, context.useSigmaClip);

                                        Future ex11 = AstroPixelProcessor.primaryExecutor.submit(fl7);

                                        while (ex11.isDone() == false) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ex20) {
                                            }

                                            if (context.progressMonitor.isCancelled() == true) {
                                                cancel(true);
                                            }

                                            if (isCancelled() == true) {
                                                ex11.cancel(true);
                                                fl7 = null;
                                                ex11 = null;
                                            }
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        Object[] parentData = null;
                                        try {
                                            parentData = (Object[]) ex11.get();

                                            if (fl7.isCalibrated() == true) {
                                                //store the FWHM values of the calibrated frame
                                                double[] fwhm = null;

                                                if (parentData[42] != null) {
                                                    fwhm = (double[]) parentData[42];
                                                }

                                                File debayeredFile = fl7.getImageFile();
                                                int len1 = MainWindow.lightCalibrationDetails.length;

                                                for (int i = 0; i < len1; i++) {
                                                    File fTest = (File) MainWindow.lightCalibrationDetails[i][0];

                                                    if (debayeredFile.toString().equals(fTest.toString())) {
                                                        MainWindow.lightCalibrationDetails[i][10] = fwhm;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                            cancel(true);
                                        } catch (CancellationException ex) {
                                            cancel(true);
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        Future ex12 = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(parentData, 4, 1.0, true, true));

                                        try {
                                            ex12.get();
                                        } catch (InterruptedException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                                            cancel(true);
                                        }

                                        for (int j = 0; j < bands; j++) {
                                            allImagesRefScale[location][j] = (Double) parentData[48];
                                        }

                                        //overlap of the normalized frame with this frame
                                        Object[] overlapData = null;
                                        // The argument order (partner, frame) gives the partner's
                                        // pixels on their overlap.
                                        Future ex12x = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(parentData, monoData6));
                                        try {
                                            overlapData = (Object[]) ex12x.get();
                                        } catch (InterruptedException | CancellationException ex) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                            cancel(true);
                                        }

                                        if (isCancelled()) {
                                            return null;
                                        }

                                        // A null overlap moves on to the next candidate partner
                                        // instead of dropping the frame.
                                        if (overlapData != null) {
                                            // The partner's crop is normalized with the partner's
                                            // own block before it is measured, so this frame is
                                            // matched to the partner's normalized level.
                                            ImageNormalizer ib2 = new ImageNormalizer(overlapData, true, normalizedData, location, context.projection, context.useBias, false, null, null, 0, 0, 0.0);

                                            AstroPixelProcessor.primaryExecutor.submit(ib2);

                                            while (ib2.isDone() == false) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ex) {
                                                }

                                                if (context.progressMonitor.isCancelled() == true) {
                                                    cancel(true);
                                                }

                                                if (isCancelled()) {
                                                    ib2.cancel(true);
                                                    return null;
                                                }
                                            }

                                            try {
                                                overlapData = (Object[]) ib2.get();
                                            } catch (InterruptedException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                                cancel(true);
                                            } catch (CancellationException ex) {
                                                cancel(true);
                                            }

                                            // Measures the partner's normalized crop.
                                            LocationAndScaleCalculator lsc2 = new LocationAndScaleCalculator(overlapData, context.projection, context.projectionFilter, false);
                                            Future lokat = AstroPixelProcessor.primaryExecutor.submit(lsc2);
                                            double[][] data1 = null;
                                            try {
                                                data1 = (double[][]) lokat.get();
                                            } catch (InterruptedException | CancellationException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                ModuleErrorDialog.showModuleError(ex, "LokationAndScaleCalculator");
                                                cancel(true);
                                            }

                                            // parentLoc is the partner's normalized location on
                                            // the overlap. It becomes row 0 of this frame's block
                                            // and its SNR level.
                                            double[] parentLoc = data1[0];
                                            double[] parentScale = data1[1];

                                            //overlap of this frame with the normalized frame
                                            Object[] overlapData2 = null;
                                            Future ex13 = AstroPixelProcessor.primaryExecutor.submit(new OverlapCropCreator(monoData6, parentData));
                                            try {
                                                overlapData2 = (Object[]) ex13.get();
                                            } catch (InterruptedException | CancellationException ex) {
                                                cancel(true);
                                            } catch (ExecutionException ex) {
                                                ModuleErrorDialog.showModuleError(ex, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                                cancel(true);
                                            }

                                            if (isCancelled()) {
                                                return null;
                                            }

                                            // A null second overlap also moves on to the next
                                            // candidate, and the partner's normalization above is
                                            // discarded.
                                            if (overlapData2 != null) {
                                                LocationAndScaleCalculator lsc3 = new LocationAndScaleCalculator(overlapData2, context.projection, context.projectionFilter, false);
                                                Future lokat2 = AstroPixelProcessor.primaryExecutor.submit(lsc3);
                                                double[][] data2 = null;
                                                try {
                                                    data2 = (double[][]) lokat2.get();
                                                } catch (InterruptedException | CancellationException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    ModuleErrorDialog.showModuleError(ex, "LokationAndScaleCalculator");
                                                    cancel(true);
                                                }

                                                double[] tempRefLoc = refLoc[tt] = data2[0];
                                                double[] tempRefScale = refScale[tt] = data2[1];
                                                // bands follows the partner's band count, as in the
                                                // path pass. It sizes the block below and the later
                                                // slot-48 loops.
                                                bands = parentLoc.length;
                                                int frameBands = tempRefLoc.length;

                                                double[][] frontPathArray = new double[6][bands];
                                                frontPathArray[0] = parentLoc;
                                                frontPathArray[1] = parentScale;
                                                frontPathArray[2] = tempRefLoc;
                                                frontPathArray[3] = tempRefScale;
                                                // Row 4 is the partner's slot-48 row, written from
                                                // its load above.
                                                frontPathArray[4] = allImagesRefScale[location];
                                                frontPathArray[5] = allImagesRefScale[tt];
                                                // The row is filled before the pipeline reads it
                                                // through the index tt; only after this does the
                                                // frame count as normalized for later pairings.
                                                normalizedData[tt][0] = frontPathArray;
                                                normalizedData[tt][1] = (File) frameCopy[tt][2];

                                                ImageNormalizer ib3 = new ImageNormalizer(monoData6, true, normalizedData, tt, context.projection, context.keepOriginal, false, null, null, 0, 0, 0.0);

                                                AstroPixelProcessor.primaryExecutor.submit(ib3);

                                                while (ib3.isDone() == false) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ex) {
                                                    }

                                                    if (context.progressMonitor.isCancelled() == true) {
                                                        cancel(true);
                                                    }

                                                    if (isCancelled()) {
                                                        ib3.cancel(true);
                                                        return null;
                                                    }
                                                }

                                                try {
                                                    monoData6 = (Object[]) ib3.get();
                                                } catch (InterruptedException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                                    cancel(true);
                                                } catch (CancellationException ex) {
                                                    cancel(true);
                                                }

                                                if (isCancelled()) {
                                                    return null;
                                                }

                                                Future ex14 = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(monoData6, null, 0, 0, context.useCosmetic));
                                                Object[] noiseResults = null;
                                                try {
                                                    noiseResults = (Object[]) ex14.get();
                                                } catch (InterruptedException | CancellationException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    ModuleErrorDialog.showModuleError(ex, "MultiResolutionSupportGaussianNoiseEstimateWorker");
                                                    cancel(true);
                                                }

                                                if (isCancelled()) {
                                                    return null;
                                                }

                                                double[] mad = (double[]) noiseResults[0];
                                                double[] percentage = (double[]) noiseResults[1];
                                                int[] scalesUsed = (int[]) noiseResults[2];

                                                allImagesSigma[tt] = mad;

                                                double[] refFramePrevQ = null;

                                                if (!context.projection.equals(AstroPixelProcessor.normalizationMethods[0]) && !context.projection.equals("noNorm")) {
                                                    refFramePrevQ = parentLoc;
                                                }

                                                //now get the Relative SNR
                                                Future ex15 = AstroPixelProcessor.primaryExecutor.submit(new SignalToNoiseCalculator(monoData6, mad, refFramePrevQ, context.useCosmetic));

                                                double[] snr = null;
                                                try {
                                                    snr = (double[]) ex15.get();
                                                } catch (InterruptedException | CancellationException ex) {
                                                    cancel(true);
                                                } catch (ExecutionException ex) {
                                                    ModuleErrorDialog.showModuleError(ex, "RelativeSNREstimateWorker");
                                                    cancel(true);
                                                }

                                                if (isCancelled()) {
                                                    return null;
                                                }

                                                allImagesQ[tt] = snr;

                                                String output = "5) NORMALIZE: file: " + ((File) frameCopy[tt][2]).getName() + " : ";

                                                String tempo = "";

                                                // As in the path pass, the reference columns show
                                                // refLoc[refFrame] as the direct pass left it, not
                                                // the partner's values.
                                                if (bands == frameBands) {
                                                    //mono-mono or color-color
                                                    for (int band = 0; band < bands; band++) {
                                                        tempo += output + " band " + (band + 1) + " reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][band], 11) + " - " + NumberFormatter.format(refScale[refFrame][band], 11)) + System.lineSeparator();
                                                        tempo += output + " band " + (band + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[band], 11) + " - " + NumberFormatter.format(tempRefScale[band], 11)) + System.lineSeparator();
                                                        tempo += output + " band " + (band + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[band], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[band]) + " %" + ", scales used " + scalesUsed[band]) + System.lineSeparator();
                                                        tempo += output + " band " + (band + 1) + " SNR " + NumberFormatter.format(snr[band], 11) + System.lineSeparator();
                                                    }
                                                } else if (bands == 3 && frameBands == 1) {
                                                    //color-mono
                                                    tempo += output + " band 2 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][1], 11) + " - " + NumberFormatter.format(refScale[refFrame][1], 11)) + System.lineSeparator();
                                                    tempo += output + " band 1 this frame location and scale: " + (NumberFormatter.format(tempRefLoc[0], 11) + " - " + NumberFormatter.format(tempRefScale[0], 11)) + System.lineSeparator();
                                                    tempo += output + " band 1 MRS gaussian noise " + (NumberFormatter.format(mad[0], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[0]) + " %" + ", scales used " + scalesUsed[0]) + System.lineSeparator();
                                                    tempo += output + " band 1 SNR " + NumberFormatter.format(snr[0], 11) + System.lineSeparator();
                                                } else if (bands == 1 && frameBands == 3) {
                                                    //mono-color
                                                    for (int c = 0; c < refLoc[refFrame].length; c++) {
                                                        tempo += output + " band 1 reference location and scale : " + (NumberFormatter.format(refLoc[refFrame][0], 11) + " - " + NumberFormatter.format(refScale[refFrame][0], 11)) + System.lineSeparator();
                                                        tempo += output + " band " + (c + 1) + " this frame location and scale: " + (NumberFormatter.format(tempRefLoc[c], 11) + " - " + NumberFormatter.format(tempRefScale[c], 11)) + System.lineSeparator();
                                                        tempo += output + " band " + (c + 1) + " MRS gaussian noise " + (NumberFormatter.format(mad[c], 11) + " percentage of pixels " + AstroPixelProcessor.numberFormat.format(percentage[c]) + " %" + ", scales used " + scalesUsed[c]) + System.lineSeparator();
                                                        tempo += output + " band " + (c + 1) + " SNR " + NumberFormatter.format(snr[c], 11) + System.lineSeparator();
                                                    }
                                                }

                                                String temp = "5) NORMALIZE: found normalization parameters for frame " + (counter2 + 1) + " of " + lastFrame;

                                                ConsolePanel.writeLine(tempo + temp);
                                                if (counter2 == 0) {
                                                    context.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, temp, null, 0, 0);
                                                } else {
                                                    context.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, temp, null, 0, 0);
                                                }

                                                counter2 += 1;
                                                monoData6 = null;
                                                normalizedInPass = true;
                                                // Stops at the first partner that produced a result.
                                                // Without this break, the frame would be reloaded
                                                // and normalized again against every later partner.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Example with 10 rows in the second pass: after row 4, (int)(65 + 5/10 ×
                        // 5 + 2 × 5) = 77.
                        int progress = (int) (65.0 + (tt + 1.0) / frameCopy.length * 5.0 + satelliteProgress * 5.0);

                        if (progress > 95) {
                            progress = 95;
                        }

                        setProgress(Math.min(progress, 100));
                    }

                    //stop when nothing could be normalized in this pass or nothing is left
                    if (normalizedInPass == false) {
                        len = 0;
                        continue;
                    }

                    // Another pass runs only when this pass normalized something and rows were
                    // still open during it. A frame normalized in this pass can then act as a
                    // partner for the rest.
                    if (framesRemaining) {
                        len = 1;
                        continue;
                    }

                    len = 0;
                }
            }
        }

        // Leaves the composition field null for whatever runs after this task.
        AlignmentTask.cachedComposition = null;

        Object[] returnValues = new Object[5];
        // true here tells callers this is the full result, unlike the false returned by the debugB
        // branch.
        returnValues[3] = true;
        // These two flags classify every enabled light frame, and together they decide slot [4].
        boolean mono = false, color = false;

        //determine whether both color and mono frames are present
        for (int h = 0; h < frameCopy.length; h++) {
            // Every row leaves this method with a File in [1]. Rows without parameters keep [0]
            // null, so consumers must test [0] before using it.
            if (normalizedData[h][0] == null | normalizedData[h][1] == null) {
                // A row missing either entry ends up with a null block and its File.
                normalizedData[h][0] = null;
                normalizedData[h][1] = (File) frameCopy[h][2];
            }

            // Enabled light frames without parameters are classified from their color-space text.
            // Frames with parameters are classified by the band count of their own location row: 3
            // means color, 1 means mono.
            if (((String) frameCopy[h][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                if ((Boolean) frameCopy[h][0] == true) {
                    if (normalizedData[h][0] == null) {
                        // Columns 16 and 18 are read and tested the same way as in the debugB
                        // branch.
                        String strColFound = (String) frameCopy[h][16];
                        String strMonoFound = (String) frameCopy[h][18];
                        if (strColFound.contains("GRAY")) {
                            if (strMonoFound.equals("no")) {
                                mono = true;
                            } else {
                                color = true;
                            }
                        } else if ((strColFound.contains("sRGB") | strColFound.contains("sRGB") | strColFound.contains("Adobe RGB"))
                                | strColFound.contains("RGB")) {
                            color = true;
                        }
                        strColFound = null;
                        strMonoFound = null;
                    } else {
                        double[][] ex = (double[][]) normalizedData[h][0];
                        // ex[2] is row 2 of the block, this frame's location. Any length other
                        // than 1 or 3 sets neither flag.
                        if (ex[2].length == 3) {
                            color = true;
                        } else if (ex[2].length == 1) {
                            mono = true;
                        }
                    }
                }
            }
        }

        boolean result2 = false;
        if (color && mono) {
            result2 = true;
        } else {
            result2 = false;
        }

        returnValues[4] = result2;

        returnValues[0] = normalizedData;

        //location and scale per frame
        Object[][] modelData = new Object[frameCopy.length][5];

        // Slot [2] row layout: [0] location, [1] scale, [4] File; [2] and [3] are always null.
        // Rows of frames that got no values keep the zero-filled arrays they were allocated with.
        for (int t = 0; t < frameCopy.length; t++) {
            // Rows hold the same refLoc and refScale arrays, not copies, so they carry the values
            // last stored for each frame. In regular mode those are whole-frame values. In the
            // advanced modes they are overlap values, including for the reference once a pair has
            // been measured.
            modelData[t][0] = refLoc[t];
            modelData[t][1] = refScale[t];
            modelData[t][2] = null;
            modelData[t][3] = null;
            modelData[t][4] = (File) frameCopy[t][2];
        }

        returnValues[2] = modelData;

        // Cancellation is checked only after the whole result has been built.
        if (isCancelled()) {
            return null;
        }

        context.progressMonitor.setStatus("5) NORMALIZE: recalculating quality paraemters per frame...");
        context.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: recalculating quality paraemters per frame...", null, 0, 0);
        ConsolePanel.writeLine("5) NORMALIZE: recalculating quality paraemters per frame...");

        // Row layout: [0] the quality entry or null, [1] the frame's File.
        Object[][] qualityData = new Object[frameCopy.length][2];

        // These are the reference frame's dimensions. Every frame's star count and SNR are scaled
        // to this area.
        int rows = (Integer) flagCopy[refFrame][4];
        int columns = (Integer) flagCopy[refFrame][5];

        // Only enabled frames that are valid and registered get a quality entry. Enabled but
        // invalid frames keep null, the same as disabled ones.
        for (int t = 0; t < frameCopy.length; t++) {
            if ((Boolean) frameCopy[t][0] == true) {
                if ((Boolean) flagCopy[t][6] == true && (Boolean) paramCopy[t][0][4] == true) {
                    if (isCancelled()) {
                        return null;
                    }

                    // debugA was set at the start of the run from the star results. When it is
                    // true, every frame takes the noise-only branch below.
                    if (NormalizationPanel.debugA == false) {
                        // Slot 4 of the Object[] at paramCopy[t][0][8] must be a double[][]; it is
                        // the matrix from which distii is derived.
                        double[][] dummy = (double[][]) ((Object[]) paramCopy[t][0][8])[4];
                        // flagCopy[t][3] holds one float row per entry, and the loop below reads
                        // only indexes 18 and 19 of each row.
                        float[][] fwhm = (float[][]) flagCopy[t][3];
                        double[] mlReducedScales = new double[2];

                        int numberOfRows = (Integer) flagCopy[t][4];
                        int numberOfColumns = (Integer) flagCopy[t][5];

                        // distii scales this frame's star sizes and dimensions. It comes from the
                        // matrix at slot 4 of paramCopy[t][0][8] together with this frame's own
                        // row and column counts.
                        double distii = TransformationUtils.computeDistortionScale(dummy, numberOfRows, numberOfColumns);

                        double minor = 0.0;

                        // For each row of flagCopy[t][3], this adds the smaller of the two scaled
                        // sizes at columns 18 and 19, divided by the larger, times 3 over their
                        // mean. Example: sizes 2 and 4 give 0.5 × 3/3 = 0.5, and sizes 3 and 3
                        // give 1 × 1 = 1. Two zero sizes give NaN under double arithmetic, and the
                        // NaN then carries into the whole sum.
                        for (int i = 0; i < fwhm.length; i++) {
                            mlReducedScales[0] = fwhm[i][18] * distii;
                            mlReducedScales[1] = fwhm[i][19] * distii;

                            double min1;
                            double min2;
                            if (mlReducedScales[0] >= mlReducedScales[1]) {
                                min1 = mlReducedScales[0];
                                min2 = mlReducedScales[1];
                            } else {
                                min2 = mlReducedScales[0];
                                min1 = mlReducedScales[1];
                            }

                            minor += min2 / min1 * (3.0 / ((mlReducedScales[0] + mlReducedScales[1]) / 2.0));
                        }

                        // Example: minor = 50 with a mean noise of 0.001 gives Q = 50 / (0.001 ×
                        // 1000) = 50.
                        double Q = minor / (Statistics.mean(allImagesSigma[t]) * 1000.0);

                        //scale the frame's star sizes and count to the reference frame dimensions
                        float[] fromRef = (float[]) flagCopy[t][2];
                        // The first two values of fromRef are scaled by distii; the third is
                        // passed through unscaled.
                        mlReducedScales[0] = fromRef[0] * distii;
                        mlReducedScales[1] = fromRef[1] * distii;

                        // flagCopy[t][0] must hold an Integer. It is scaled below by the area
                        // ratio.
                        int starCount = (Integer) flagCopy[t][0];

                        // Example: 1000 rows at distii 1.5 count as 1500.
                        double scaledRows = numberOfRows * distii;
                        double scaledColumns = numberOfColumns * distii;
                        double referenceArea = rows * columns;
                        double frameArea = scaledRows * scaledColumns;
                        // The frame area uses the distii-scaled dimensions. Example: a reference
                        // of 2000 × 3000 and a frame of 1000 × 1500 with distii 2 give equal
                        // areas, so relativeSNR equals Q. With distii 1 the frame area is a
                        // quarter of the reference area, and relativeSNR = 4 × Q.
                        double relativeSNR = Q * referenceArea / frameArea;

                        Object[] data2 = new Object[5];
                        data2[0] = relativeSNR;
                        // Slot [1] holds the two distii-scaled values and fromRef[2] unscaled,
                        // with all float values widened to double.
                        data2[1] = new double[]{mlReducedScales[0], mlReducedScales[1], fromRef[2]};
                        // The star count is scaled to the reference area in the same way. Example:
                        // 120 stars with an area ratio of 1.5 give round(180.0) = 180.
                        data2[2] = (int) Math.round(starCount * (referenceArea / frameArea));
                        // Slots [3] and [4] are the per-band SNR and noise arrays, which
                        // updateFrameTableRows prints in columns 9 and 10.
                        data2[3] = allImagesQ[t];
                        data2[4] = allImagesSigma[t];

                        qualityData[t][0] = data2;
                    } else {
                        // This reduces to 1 over the mean noise. Example: a mean of 0.002 gives
                        // 1000 / 2 = 500. Slots [1] and [2] hold text instead of numbers here, so
                        // readers of the quality data must handle both types.
                        double d = 1000.0 / (Statistics.mean(allImagesSigma[t]) * 1000.0);

                        Object[] data2 = new Object[5];
                        data2[0] = d;
                        data2[1] = "star analysis disabled";
                        data2[2] = "star analysis disabled";
                        data2[3] = allImagesQ[t];
                        data2[4] = allImagesSigma[t];

                        qualityData[t][0] = data2;
                    }
                }
            } else {
                qualityData[t][0] = null;
            }

            // Every row, disabled ones included, ends with its File.
            qualityData[t][1] = (File) frameCopy[t][2];
        }

        returnValues[1] = qualityData;

        setProgress(Math.min(100, 100));

        return returnValues;
    }
	
	/**
	 * Called on the event dispatch thread once the background pass ends. The cleanup after the
	 * catch blocks runs on success, failure and cancellation alike.
	 */
	@Override
	public void done()
	{
		
		// get() returns whatever computeNormalizationParameters returned. That can be the short
		// debugB result, or null from an interrupted wait that did not cancel.
		try
		{
		
			// get() rethrows a failure from the background pass as ExecutionException, and a
			// cancelled worker throws CancellationException.
			Object[] normalizationResults=get();
			// The result is stored as it is. updateFrameTableRows changes nothing when it is null
			// and treats a result whose slot [3] is false as normalization disabled.
			MainWindow.normalizationResults=normalizationResults;
			
			
			// All five result graph series are switched on only after a successful run.
			ResultsGraphDialog.useSigma=true;
			ResultsGraphDialog.useSkew=true;
			ResultsGraphDialog.useMedian=true;
			ResultsGraphDialog.useKurtosis=true;
			ResultsGraphDialog.useResidual=true;
			
			updateFrameTableRows();
		
		}
		catch (InterruptedException ex)
		{
			// The interrupted and cancelled paths only write a console line; only the execution
			// failure also shows the error dialog.
			ConsolePanel.writeLine(
				"5) NORMALIZE: was interrupted..."
			);
			// overrideB is set on every failure path. updateFrameTableRows also sets it when it
			// warns about failed frames.
			NormalizationPanel.overrideB=true;
			// This status is replaced by the "finished" status set at the end of done().
			MainWindow.setStatus(
				new String(
					"5) NORMALIZE"));
		}
		catch (ExecutionException ex)
		{
			ConsolePanel.writeLine(
				"5) NORMALIZE: encountered an execution exception...");
			NormalizationPanel.overrideB=true;
			ModuleErrorDialog.showModuleError(
				ex,
				new String("NormalizationActionListener"));
			MainWindow.setStatus(
				new String(
					"5) NORMALIZE"));
		}
		catch(CancellationException ex) 
		{
			ConsolePanel.writeLine(
				"5) NORMALIZE: was cancelled...");
			NormalizationPanel.overrideB=true;
			MainWindow.setStatus(
				new String(
					"5) NORMALIZE"));
		}
		
		// Cleared after every run, whether it succeeded or not.
		AlignmentTask.cachedComposition=null;
		
		// Runs after every outcome. It is submitted to the primary executor from the event thread,
		// so the frame list is refreshed in the background after each run.
		FrameListUpdater frameListUpdater=
			new FrameListUpdater(
				false,
				null,
				null,
				context.useBiasFrames,
				false,
				false,
				true,
				null,
				null,
				false);
		// The updater listens to its own property changes.
		frameListUpdater.addPropertyChangeListener(frameListUpdater);
		AstroPixelProcessor.primaryExecutor.submit(frameListUpdater);
		
		// The channel settings are saved after every run, whether it succeeded or not.
		MainWindow.savedChannelOne=
			AstroPixelProcessor.channelOneSetting.getValue();
		MainWindow.savedChannelTwo=
			AstroPixelProcessor.channelTwoSetting.getValue();
		
		// These per-run references are dropped before System.gc() so they do not keep the run's
		// objects alive.
		context.normalizationMethod=null;
		context.interpolationMode=null;
		context.projection=null;
		context.normalizationTask=null;
		
		// System.gc() only requests a collection.
		System.gc();
		
		// The monitor is closed before it is nulled, because the reference is not used again.
		context.progressMonitor.close();
		context.progressMonitor=null;
		
		// This replaces the status the failure paths set, so every run ends showing the finished
		// status whatever its outcome.
		MainWindow.setStatus(
			new String(
				"5) NORMALIZE: finished"));
		
		// Set last, so anything waiting on this flag sees the cleanup already done.
		NormalizationPanel.overrideA=true;
		
	}
	
	/**
	 * Does nothing unless the frame table, the registration table and the results are all present. Row index i
	 * must match the index in both result arrays.
	 */
	@SuppressWarnings("unused")
	public static void updateFrameTableRows()
	{
		 
		if((MainWindow.frameTable!=null)
			&&(MainWindow.registrationTarget!=null)
			&&(MainWindow.normalizationResults!=null))
		{
			
			// Set by any selected light row that gets a "normalization failed" cell. It decides
			// whether the warning is shown at the end.
			boolean normalizationError=false;
			
			// [3] enabled flag, [1] per-frame statistics, [2] per-frame normalization parameters
			boolean normalizationStatus=
				(Boolean) MainWindow.normalizationResults[3];
	
			Object[][] normalizationData=null;
	
			Object[][] scalarBrightness=null;
	
			// Slot [3] is false for the debugB short result, so that result takes the
			// "normalization disabled" branch below.
			if(normalizationStatus==true)
			{
				// In results from computeNormalizationParameters, this is the quality table: row
				// [0] holds a five-slot Object[] or null, and row [1] holds the File.
				scalarBrightness=
					(Object[][]) 
						MainWindow.normalizationResults[1];
				// In results from computeNormalizationParameters, each row of this table holds the
				// location array at [0] and the scale array at [1], one value per band.
				normalizationData=
					(Object[][]) 
						MainWindow.normalizationResults[2];
			}
			
			if(normalizationStatus==true)
			{
			
				int i=0;
				while(i<MainWindow.frameTable.length)
				{
				
					String row1=
						(String) MainWindow.frameTable[i][1];
					
					// Only rows whose column 1 carries the first frame marker are touched. Column
					// 0 holds the Boolean selected flag.
					if(row1.contains(AstroPixelProcessor.frameTypes[0]))
					{
						
						// With no parameter data, selected frames are marked failed and unselected
						// ones "not selected".
						if(normalizationData==null)
						{
							if((Boolean) MainWindow.frameTable[i][0]==true)
							{
								normalizationError=true;
								MainWindow.frameTable[i][7]=new String("normalization failed");
								MainWindow.frameTable[i][8]=new String("normalization failed");
							}
							else
							{
								MainWindow.frameTable[i][7]=new String("not selected");
								MainWindow.frameTable[i][8]=new String("not selected");
							}
						}
						else
						{
							if(normalizationData[i]==null)
							{
								if((Boolean) MainWindow.frameTable[i][0]==true)
								{
									normalizationError=true;
									MainWindow.frameTable[i][7]=new String("normalization failed");
									MainWindow.frameTable[i][8]=new String("normalization failed");
								}
								else
								{
									MainWindow.frameTable[i][7]=new String("not selected");
									MainWindow.frameTable[i][8]=new String("not selected");
								}
							}
							else
							{
								// Row [0] is the location array and row [1] the scale array, so
								// column 7 shows locations and column 8 shows scales.
								double[] normalizationMethodParameterMatrix=
										(double[]) normalizationData[i][0];
								double[] normalizationMethodParameterSigmas=
										(double[]) normalizationData[i][1];
								
								// Both cells are reset to empty text before the bands are
								// appended.
								MainWindow.frameTable[i][7]=new String("");
								MainWindow.frameTable[i][8]=new String("");
								
								// Nonzero parameters go to column 7 and their sigmas to column 8,
								// joined by three spaces. For example, parameters {a, b} give "a
								// b".
								for(int j=0;
									j<normalizationMethodParameterMatrix.length;
									j++)
								{
									double parV=normalizationMethodParameterMatrix[j];
									// A zero parameter counts as a failure for a selected frame
									// and replaces the cell text.
									if(parV!=0.0)
									{
										// Only a selected frame shows numbers. An unselected frame
										// with nonzero values shows "not selected".
										if((Boolean) MainWindow.frameTable[i][0]==true)
										{
											String parVal=NumberFormatter.format(
												normalizationMethodParameterMatrix[j],
												11
											);
											String parSig=NumberFormatter.format(
												normalizationMethodParameterSigmas[j],
												11
											);
											if(j==0)
											{
												MainWindow.frameTable[i][7]=
													parVal;
												MainWindow.frameTable[i][8]=
													parSig;
											}
											else
											{
												MainWindow.frameTable[i][7]=
													(String) MainWindow.frameTable[i][7]
													+ "   "
													+ parVal;
												MainWindow.frameTable[i][8]=
													(String) MainWindow.frameTable[i][8]
													+ "   "
													+ parSig;
											}
											parVal=null;
											parSig=null;
										}
										else
										{
											MainWindow.frameTable[i][7]=new String("not selected");
											MainWindow.frameTable[i][8]=new String("not selected");
										}
									}
									else
									{
										if((Boolean) MainWindow.frameTable[i][0]==true)
										{
											normalizationError=true;
											MainWindow.frameTable[i][7]=new String("normalization failed");
											MainWindow.frameTable[i][8]=new String("normalization failed");
										}
										else
										{
											MainWindow.frameTable[i][7]=new String("not selected");
											MainWindow.frameTable[i][8]=new String("not selected");
										}
									}
								}
								normalizationMethodParameterMatrix=null;
								normalizationMethodParameterSigmas=null;
							}
						}
					
						// Statistics feed columns 9 and 10, and the relative weight feeds column
						// 13.
						if(scalarBrightness[i][0]==null)
						{
							
							
							if((Boolean) MainWindow.frameTable[i][0]==true)
							{
								normalizationError=true;
								MainWindow.frameTable[i][9]=new String("normalization failed");
								MainWindow.frameTable[i][10]=new String("normalization failed");
								MainWindow.frameTable[i][13]=new String("normalization failed");
							}
							else
							{
								MainWindow.frameTable[i][9]=new String("not selected");
								MainWindow.frameTable[i][10]=new String("not selected");
								MainWindow.frameTable[i][13]=new String("not selected");
							}
						}
						else
						{
							
							Object[] statistics=
								(Object[]) scalarBrightness[i][0];
							// Index 3 holds the statistics, index 4 their sigmas and index 0 the
							// frame's relative weight.
							double[] twoDimensionalStatistics=(double[]) statistics[3];
							double[] twoDimensionalStatisticSigmas=(double[]) statistics[4]; 
						
							MainWindow.frameTable[i][9]=new String("");
							MainWindow.frameTable[i][10]=new String("");
						
							// In results from computeNormalizationParameters, index 3 is the
							// per-band SNR and index 4 the per-band noise, so column 9 shows SNR
							// and column 10 shows noise.
							for(int j=0;j<twoDimensionalStatistics.length;j++)
							{
								double parV=twoDimensionalStatistics[j];
								// For a selected frame, a zero value in any band replaces the cell
								// text with the failure text.
								if(parV!=0.0)
								{
									if(j==0)
									{
										MainWindow.frameTable[i][9]=
												NumberFormatter.format(
												twoDimensionalStatistics[j],
												11
												);
											MainWindow.frameTable[i][10]=
												NumberFormatter.format(
												twoDimensionalStatisticSigmas[j],
												11
												);
									}
									else
									{
										MainWindow.frameTable[i][9]=
												(String)MainWindow.frameTable[i][9]
												+ "   "
												+ NumberFormatter.format(
												twoDimensionalStatistics[j],
												11
												);
											MainWindow.frameTable[i][10]=
												(String)MainWindow.frameTable[i][10]
												+ "   "
												+ NumberFormatter.format(
												twoDimensionalStatisticSigmas[j],
												11
												);
									}
								}
								else
								{
									if((Boolean) MainWindow.frameTable[i][0]==true)
									{
										normalizationError=true;
										MainWindow.frameTable[i][9]=new String("normalization failed");
										MainWindow.frameTable[i][10]=new String("normalization failed");
									}
									else
									{
										MainWindow.frameTable[i][9]=new String("not selected");
										MainWindow.frameTable[i][10]=new String("not selected");
									}
								}
							}
							twoDimensionalStatistics=null;
							twoDimensionalStatisticSigmas=null;
							
							// statistics[0] is the relative SNR, or the noise-only value when star
							// analysis is disabled. It must hold a Double.
							double frameRelativeWeight=
								(Double) statistics[0];
							statistics=null;
							
							// A zero weight is reported the same way as a failed frame.
							if(frameRelativeWeight!=0.0)
							{
								MainWindow.frameTable[i][13]=
									AstroPixelProcessor.decimalFormat.format(
									frameRelativeWeight	
								);
							}
							else
							{
								if((Boolean) MainWindow.frameTable[i][0]==true)
								{
									normalizationError=true;
									MainWindow.frameTable[i][13]=new String("normalization failed");
								}
								else
								{
									MainWindow.frameTable[i][13]=new String("not selected");
								}
							}
							frameRelativeWeight=0.0;
						}
						
					}
					i++;
				}
				normalizationData=null;
				scalarBrightness=null;
			}
			else
			{
				
				
				// With normalization disabled, columns 7-10 are labelled and column 13 is left
				// unchanged.
				int i=0;
				while(i<MainWindow.frameTable.length)
				{
				
					String row1=
						(String) MainWindow.frameTable[i][1];
					
					if(row1.contains(AstroPixelProcessor.frameTypes[0]))
					{
						MainWindow.frameTable[i][7]=
							new String("normalization disabled");
						MainWindow.frameTable[i][8]=
							new String("normalization disabled");
						MainWindow.frameTable[i][9]=
							new String("normalization disabled");
						MainWindow.frameTable[i][10]=
							new String("normalization disabled");
					}
					i++;
				}
			}
			// The warning dialog appears only when continue-on-errors is off. Otherwise failures
			// show only in the table cells.
			if(normalizationError==true
				&&(!AstroPixelProcessor.continueOnErrors))
			{
				// overrideB is set before the dialog is shown.
				NormalizationPanel.overrideB=true;
				showNormalizationFailureWarning();
			}
		
			// This line is written even when frames failed or normalization was disabled.
			ConsolePanel.writeLine(
				"5) NORMALIZE: received normalization parameters successfully");
							
		}
	}
	
	/**
	 * Builds the failure message in a text area, lets LicenseSettingsDialog add its
	 * continue-on-errors hint, and shows the returned area in a WarningDialog.
	 */
	public static void showNormalizationFailureWarning()
	{
		JTextArea log=new JTextArea();
		
		log.append("Normalization failed on some of the frames!" + System.lineSeparator() + System.lineSeparator());
		log.append("Please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
		log.append("support@vendor.example" + System.lineSeparator() + System.lineSeparator());
		
		// The returned area, not the original one, is the one shown.
		JTextArea hintedLog=LicenseSettingsDialog.appendContinueOnErrorsHint(log);
		
		WarningDialog warningDialog=new WarningDialog();
		
		// showWarningArea always receives the area returned with the hint, never the bare log.
		warningDialog.showWarningArea(hintedLog);
		
		warningDialog=null;
		
		log=null;
	}
	
	/**
	 * SwingWorker calls this once per execute(), and done() runs after it returns or throws.
	 */
	@Override
	protected Object[] doInBackground()
	{
		// Runs on a worker thread. Its return value is what done() reads through get().
		return computeNormalizationParameters();
	}

}
