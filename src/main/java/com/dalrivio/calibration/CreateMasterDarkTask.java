/*
 * Builds master dark or master dark-flat frames, and optionally bad-pixel maps, from the frames
 * selected in the shared frame table, working on a SwingWorker thread. runCalibration first waits
 * on static flags in CalibrationPanel, on the primary executor's queue and on the frame list. It
 * then copies the table, picks the selected dark or dark-flat rows and splits them into groups by
 * ISO/gain, pixel dimensions, light keys and, in strict mode, exposure. For each group it
 * configures headers and rejection settings through configureForFrameCount, integrates with
 * IntegrationTask, optionally builds a hot/cold pixel map, computes channel statistics and saves
 * FITS files. The files come back in an array with four slots per group, which done() reads on the
 * event thread to add them to the frame list and to restore the panel flags the constructor
 * cleared.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.MessageDialog;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.FileSystemUtil;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.integration.ImageFactory;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.integration.IntegrationTask;
import com.dalrivio.tools.RoundingUtil;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The background work is runCalibration, reached through doInBackground, and done() runs
 * afterwards on the event dispatch thread. As a PropertyChangeListener it copies this worker's
 * progress value to the shared IntegrationPanel progress monitor.
 */
public class CreateMasterDarkTask extends SwingWorker implements
        PropertyChangeListener {

    /**
     * mode selects which outputs are produced: hot-pixel data, master darks, both, or master dark
     * flats. stackMode, algorithmName and the two thresholds feed each group's IntegrationTask,
     * and configureForFrameCount may overwrite them for every group.
     */
    private String mode, stackMode, frameType, algorithmName;
    private float thresholdLow, thresholdHigh;
    /**
     * strictMatch adds a ±5% exposure window to the grouping rules and makes file names carry one
     * exposure value instead of the overall range. saveRejectionMap is the per-group decision used
     * when building and saving the integration.
     */
    private boolean rejectionMapRequested, saveRejectionMap, strictMatch;
    /**
     * Header values for the current group's master file, rebuilt by configureForFrameCount and set
     * to null after the master is saved.
     */
    private Object[] fitsHeaders;
    /**
     * extraData and keepIntermediate are not read here; they are handed unchanged to the CFA and
     * monochrome map creators.
     */
    private ArrayList extraData;
    private boolean keepIntermediate;
    private static final Logger log
            = Logger.getLogger(CreateMasterDarkTask.class.getName());

    /**
     * Directory passed to both ImageSaverWorker instances, for the master file and the rejection
     * map.
     */
    private File outputDirectory;

    /**
     * Only stores settings and changes shared panel flags; no frames are read until the worker
     * runs. masterCreationDone is reset, and flatEnabled or biasEnabled is cleared depending on
     * mode. done() sets these flags back, on both the normal and the exception path.
     */
    public CreateMasterDarkTask(String mode,
                                String stackMode, String algorithmName,
                                float thresholdLow, float thresholdHigh,
                                boolean saveRejectionMap, boolean strictMatch,
                                ArrayList extraData, boolean keepIntermediate,
                                File outputDirectory) {

        this.mode = mode;
        // frameType keeps the value as given. stackMode starts equal to it but may be replaced per
        // group by configureForFrameCount.
        this.frameType = stackMode;
        this.stackMode = stackMode;
        this.algorithmName = algorithmName;
        this.thresholdLow = thresholdLow;
        this.thresholdHigh = thresholdHigh;
        this.saveRejectionMap = saveRejectionMap;
        // saveRejectionMap is recomputed per group by configureForFrameCount. This copy keeps the
        // caller's request, so a group that turns it off does not turn it off for every later
        // group.
        this.rejectionMapRequested = this.saveRejectionMap;
        // Set back to true in done(), and there only when the flat task fields it checks are null.
        CalibrationPanel.masterCreationDone = false;
        this.strictMatch = strictMatch;

        // Each of the three dark modes clears flatEnabled. darkFlatModeKey clears biasEnabled
        // instead. Any other mode string changes neither flag here, but done() still sets
        // flatEnabled to true for it.
        if (mode.equals(CalibrationPanel.onlyHotPixelModeKey)) {
            CalibrationPanel.flatEnabled = false;
        } else if (mode.equals(CalibrationPanel.onlyDarkModeKey)) {
            CalibrationPanel.flatEnabled = false;
        } else if (mode.equals(CalibrationPanel.bothDarkModesKey)) {
            CalibrationPanel.flatEnabled = false;
        } else {
            if (mode.equals(CalibrationPanel.darkFlatModeKey)) {
                CalibrationPanel.biasEnabled = false;
            }
        }

        // Stored only to be passed to the map creators; this class never reads their contents.
        this.extraData = extraData;
        this.keepIntermediate = keepIntermediate;
        this.outputDirectory = outputDirectory;

    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The property name is compared by reference, so only events whose name is that exact
        // String object pass. The new value is shown on the monitor both as a progress value and
        // as "Completed N%" status text.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            IntegrationPanel.progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            IntegrationPanel.progressMonitor.setStatus(message);

            // A cancel on the monitor becomes cancel(true) on this worker. The polling loops in
            // runCalibration check isCancelled() and return null, which ends the run and leads
            // done() into its CancellationException branch.
            if (IntegrationPanel.progressMonitor.isCancelled() || this.isDone()) {
                if (IntegrationPanel.progressMonitor.isCancelled()) {
                    this.cancel(true);
                } else {
                    if (this.isDone()) {
                    }

                }
            }

        }

    }

    /**
     * Called once per group with the group's frame count. Stack mode, algorithm and thresholds are
     * only changed when frameType equals frameTypes[3]; otherwise the constructor values stay.
     * 1–4 frames: rejectionFilters[0], 6/2. 5–8: rejectionFilters[2], 6/2. 9–12: rejectionFilters[2], 6/2.1.
     * 13–16: rejectionFilters[2], 6/2.2. 17–31: rejectionFilters[4], interpolated. 32 and up:
     * rejectionFilters[4], 8/4. The stack mode switches from frameTypes[1] to frameTypes[0] at 8
     * frames.
     */
    private void configureForFrameCount(int frameCount) {
        // A fresh 23-slot array is made on every call, so values left by an earlier group cannot
        // appear in this group's headers.
        if (this.fitsHeaders != null) {
            fitsHeaders = null;
        }
        fitsHeaders = new Object[23];

        // With any other frameType, the constructor's stack mode, algorithm and thresholds are
        // kept for every group, and only the rounding, the rejection-map decision and the header
        // slots below apply.
        if (this.frameType.equals(AstroPixelProcessor.frameTypes[3])) {
            if (frameCount < 8) {
                this.stackMode = AstroPixelProcessor.frameTypes[1];
            } else {
                this.stackMode = AstroPixelProcessor.frameTypes[0];
            }

            if (frameCount <= 4) {
                this.algorithmName = AstroPixelProcessor.rejectionFilters[0];
                this.thresholdLow = 6.f;
                this.thresholdHigh = 2.f;

            } else if (frameCount > 4 && frameCount <= 8) {
                this.algorithmName = AstroPixelProcessor.rejectionFilters[2];
                this.thresholdLow = 6.f;
                this.thresholdHigh = 2.f;
            } else if (frameCount > 8 && frameCount <= 12) {
                this.algorithmName = AstroPixelProcessor.rejectionFilters[2];
                this.thresholdLow = 6.f;
                this.thresholdHigh = 2.1f;
            } else if (frameCount > 12 && frameCount <= 16) {
                this.algorithmName = AstroPixelProcessor.rejectionFilters[2];
                this.thresholdLow = 6.f;
                this.thresholdHigh = 2.2f;

            } else {
                this.algorithmName = AstroPixelProcessor.rejectionFilters[4];

                if (frameCount < 32) {
                    // Linear interpolation between 16 and 32 frames. For 24 frames: low = 6 + 2 ×
                    // 8/16 = 7, high = 2.5 + 1.5 × 0.5 = 3.25. At 17 frames low is 6.125 and high
                    // about 2.594, so high jumps from 2.2 at 16 frames, and the 8/4 pair is
                    // reached only from 32 frames on.
                    this.thresholdLow  = 6.f + 2.0f*((frameCount - 16.f) / 16.f);
                    this.thresholdHigh = 2.5f+ 1.5f*((frameCount - 16.f) / 16.f);
                } else {
                    this.thresholdLow  = 8.f;
                    this.thresholdHigh = 4.f;
                    
                }
            
            }

        }

        // Rounding is applied for every frame type, so thresholds passed to the constructor are
        // rounded as well before they reach the headers and IntegrationTask.
        this.thresholdLow  = RoundingUtil.roundToPrecision(this.thresholdLow);
        this.thresholdHigh = RoundingUtil.roundToPrecision(this.thresholdHigh);
	
        // a rejection map is only saved when an algorithm other than the first one is used
        if (!this.algorithmName.equals(AstroPixelProcessor.rejectionFilters[0])) {
            // Beyond the algorithm rule, the map also has to have been requested by the caller.
            // rejectionMapRequested keeps that choice across groups.
            if (this.rejectionMapRequested) {
                this.saveRejectionMap = true;
            } else {
                this.saveRejectionMap = false;
            }
        } else {
            this.saveRejectionMap = false;
        }

        // Slot 6 holds the stack mode and slot 7 the algorithm. Slots 10 and 11 get the thresholds
        // only outside rejectionFilters[0]. All other slots stay null.
        this.fitsHeaders[6] = this.stackMode;
        this.fitsHeaders[7] = this.algorithmName;

        // Slot 9 is written only in the else branch, but because the array is newly created on
        // each call it is null in both cases.
        if (!this.algorithmName.equals(AstroPixelProcessor.rejectionFilters[0])) {
            this.fitsHeaders[8] = null;
            this.fitsHeaders[10] = this.thresholdLow;
            this.fitsHeaders[11] = this.thresholdHigh;
        } else {
            this.fitsHeaders[8] = null;
            this.fitsHeaders[9] = null;
            this.fitsHeaders[10] = null;
            this.fitsHeaders[11] = null;
        }
    }

    /**
     * Returns null on cancel, on an interrupt during any wait, when no matching row is selected,
     * and in hot-pixel-only mode. Otherwise it returns fileSet, four slots per group: master file,
     * primary light keys, secondary light keys, and rejection-map file or null. Every step ends
     * early on isCancelled(), so any cancel(true) below leads straight to a null return.
     */
    protected Object[] runCalibration() {
        int progress, oldProgress;
        double minExposure, maxExposure;
        boolean stop;
        String msg;

        // Polls every 250 ms until another part of the panel sets calibrationRunning. An interrupt
        // here returns null instead of continuing with a partial setup.
        while (CalibrationPanel.calibrationRunning == false) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        // A mode that matches none of the four keys leaves the monitor status unchanged.
        if (this.mode.equals(CalibrationPanel.onlyHotPixelModeKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Collecting hot pixel information from darks...");
        } else if (this.mode.equals(CalibrationPanel.onlyDarkModeKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Creating master dark frame(s)...");
        } else if (this.mode.equals(CalibrationPanel.bothDarkModesKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Collecting hot pixel information from darks"
                    + " & creating master dark frame(s)...");
        } else if (this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Creating master dark flat frame(s)...");
        }

        if (isCancelled()) {
            return null;
        }

        // progressCounter is shared by the calibration stages, and each stage takes one
        // progressStep of a 0–90 bar. Example with progressStep 0.25 and the counter now 2:
        // (0.0025 + 0.25) × 90 = 22.7, so 22 is reported.
        CalibrationPanel.progressCounter++;
        // compute progress
        progress = (int) ((0.01 * CalibrationPanel.progressStep
                + (CalibrationPanel.progressCounter - 1.0)
                * CalibrationPanel.progressStep)
                * 90.0);
        setProgress(Math.min(progress, 100));
        oldProgress = progress;

        // Blocks in 500 ms steps until biasSkipped is true. There is no time limit, so the task
        // waits until the flag is set or the thread is interrupted.
        stop = false;
        while (!stop) {
            if (CalibrationPanel.biasSkipped == true) {
                stop = true;
            } else {
                try {
                    Thread.sleep(5 * 100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // Second gate, also without a time limit: darkEnabled must be true before any frame is
        // read.
        stop = false;
        while (!stop) {
            if (CalibrationPanel.darkEnabled == true) {
                stop = true;
            } else {
                try {
                    Thread.sleep(5 * 100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            }
        }

        // Dark-flat mode also waits for flatEnabled. The constructor left flatEnabled alone in
        // this mode, so the wait depends only on other code setting it.
        if (this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            stop = false;
            while (!stop) {
                if (CalibrationPanel.flatEnabled == true) {
                    stop = true;
                } else {
                    try {
                        Thread.sleep(5 * 100);
                    } catch (InterruptedException ignore) {
                        return null;
                    }
                }
            }
        }

        // Waits until the primary executor has no queued jobs; running jobs are not counted. A
        // further 500 ms pause follows before the frame list is checked.
        stop = false;
        while (!stop) {
            if (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
                try {
                    Thread.sleep(5 * 100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            } else {
                stop = true;
            }
        }

        try {
            Thread.sleep(5 * 100);
        } catch (InterruptedException ignore) {
            return null;
        }

        // wait until the frame list is no longer being updated
        stop = false;
        while (!stop) {
            // Continues waiting while an updater is running, while the frame list panel is
            // disabled, or while its getCount() is not zero. All three must clear at the same
            // poll.
            if (FrameListUpdater.isRunning
                    || (FrameListPanel.enabled == false)
                    || (FrameListPanel.getCount() != 0)) {
                try {
                    Thread.sleep(5 * 100);
                } catch (InterruptedException ignore) {
                    return null;
                }
            } else {
                stop = true;
            }
        }

        IntegrationPanel.progressMonitor.refreshLayout(false);

        // Works on arrays returned by copyObjectArray2D rather than on the shared tables. Frame
        // table columns used: 0 selected flag, 1 type text, 2 File, 3 ISO/gain, 4 exposure, 15
        // sensor model, 17 resolution array, 18 signature, 19 file-type text. Secondary rows hold
        // File, primary keys and secondary keys in columns 0–2.
        Object subTable[][] = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        Object lightTable[][] = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);
        // This first pass only counts matching rows to size the frames array. The filling pass
        // below uses the same filters and must stay in step, or frames gets empty rows or an index
        // overflow.
        int size = 0;

        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            // Darks are selected rows whose type starts with frameTypes[2] and does not contain
            // frameTypes[11].
            for (int i = 0; i < subTable.length; i++) {
                // darks
                if (((String) subTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[2])) {
                    // not dark flats
                    if (!((String) subTable[i][1]).contains(AstroPixelProcessor.frameTypes[11])) {
                        if ((Boolean) subTable[i][0]) {
                            size++;
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
            }
        } else {
            // Dark flats are selected rows whose type starts with frameTypes[11].
            for (int i = 0; i < subTable.length; i++) {
                // dark flats
                if (((String) subTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[11])) {
                    if ((Boolean) subTable[i][0]) {
                        size++;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            }
        }

        // With nothing selected the method returns null, so done() registers nothing and only
        // restores flags and prints the finish message.
        if (size == 0) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // Column positions inside each frames row. The dark-flat filling branch writes columns 0–5
        // with literal numbers, and the group loop later reads columns 2, 3, 4 and 7 by number, so
        // these values must not be renumbered alone.
        int isoGainIndex = 2, exposureIndex = 3;
        int groupIdIndex = 4;
        int used = 5;
        int sensorModelIndex = 6, signatureIndex = 7, filenameIndex = 8;
        int primaryLightKeysindex = 9, secondaryLightKeysindex = 10;
        int bigPixelCountIndex = 11;
        int smallPixelCountIndex = 12;

        // progress computations
        progress = (int) ((0.03 * CalibrationPanel.progressStep
                + (CalibrationPanel.progressCounter - 1.0)
                * CalibrationPanel.progressStep)
                * 90.0);
        if ((progress != oldProgress) && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            oldProgress = progress;
            setProgress(Math.min(progress, 100));
        }

        // one row per selected frame with the attributes used for grouping
        Object frames[][] = new Object[size][13];

        // Every row is first given group 0. Real group numbers start at 1 and are assigned in the
        // grouping loop.
        int groupCount = 0;
        int j = 0;
        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            for (int i = 0; i < subTable.length; i++) {
                // darks
                if (((String) subTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[2])) {
                    // not dark flats
                    if (!((String) subTable[i][1]).contains(AstroPixelProcessor.frameTypes[11])) {
                        if ((Boolean) subTable[i][0]) {
                            // Type text and File are kept in columns 0 and 1. The File is also
                            // what later goes to the FrameLoader.
                            frames[j][0] = (String) subTable[i][1];
                            frames[j][1] = (File) subTable[i][2];
                            frames[j][isoGainIndex] = ((Double) subTable[i][3]).doubleValue();
                            frames[j][exposureIndex] = ((Double) subTable[i][4]).doubleValue();
                            frames[j][groupIdIndex] = groupCount;
                            frames[j][used] = false;
                            frames[j][sensorModelIndex] = (String) subTable[i][15];
                            frames[j][signatureIndex] = (String) subTable[i][18];
                            frames[j][filenameIndex] = (String) subTable[i][19];

                            // A 2-element resolution uses entries 0 and 1, a 4-element one uses
                            // entries 2 and 3. A null array or any other length leaves 0x0, and
                            // such frames still match each other on size.
                            int resolution[] = (int[]) subTable[i][17];
                            frames[j][bigPixelCountIndex] = 0;
                            frames[j][smallPixelCountIndex] = 0;
                            if (resolution != null) {
                                if (resolution.length == 2) {
                                    frames[j][bigPixelCountIndex] = resolution[0];
                                    frames[j][smallPixelCountIndex] = resolution[1];
                                } else if (resolution.length == 4) {
                                    frames[j][bigPixelCountIndex] = resolution[2];
                                    frames[j][smallPixelCountIndex] = resolution[3];
                                }
                            }

                            // store the light keys of this frame
                            if (lightTable != null) {
                                // Light keys are found by comparing File.toString paths with the
                                // secondary rows, and the first matching row wins. A frame without
                                // a match keeps null keys in columns 9 and 10.
                                String currentFilename = ((File) subTable[i][2]).toString();
                                for (int id = 0; id < lightTable.length; id++) {
                                    if (currentFilename.equals(((File) lightTable[id][0]).toString())) {
                                        if (lightTable[id][1] != null) {
                                            frames[j][primaryLightKeysindex] = (String[]) lightTable[id][1];
                                        }
                                        if (lightTable[id][2] != null) {
                                            frames[j][secondaryLightKeysindex] = (String[]) lightTable[id][2];
                                        }
                                        break;
                                    }
                                }

                            }

                            j++;
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }

            }
        } else {
            // Same filling as the dark branch but for rows whose type starts with frameTypes[11].
            // j again counts only selected matches, so it ends equal to size.
            for (int i = 0; i < subTable.length; i++) {
                // dark flats
                if (((String) subTable[i][1]).startsWith(AstroPixelProcessor.frameTypes[11])) {
                    if ((Boolean) subTable[i][0]) {
                        frames[j][0] = (String) subTable[i][1];
                        frames[j][1] = (File) subTable[i][2];
                        frames[j][2] = ((Double) subTable[i][3]).doubleValue();
                        frames[j][3] = ((Double) subTable[i][4]).doubleValue();
                        frames[j][4] = groupCount;
                        frames[j][5] = false;
                        frames[j][sensorModelIndex] = (String) subTable[i][15];
                        frames[j][signatureIndex] = (String) subTable[i][18];
                        frames[j][filenameIndex] = (String) subTable[i][19];

                        int resolution[] = (int[]) subTable[i][17];
                        frames[j][bigPixelCountIndex] = 0;
                        frames[j][smallPixelCountIndex] = 0;
                        if (resolution != null) {
                            if (resolution.length == 2) {
                                frames[j][bigPixelCountIndex] = resolution[0];
                                frames[j][smallPixelCountIndex] = resolution[1];
                            } else if (resolution.length == 4) {
                                frames[j][bigPixelCountIndex] = resolution[2];
                                frames[j][smallPixelCountIndex] = resolution[3];
                            }
                        }

                        // store the light keys of this frame
                        if (lightTable != null) {
                            String currentFilename = ((File) subTable[i][2]).toString();
                            for (int id = 0; id < lightTable.length; id++) {
                                if (currentFilename.equals(((File) lightTable[id][0]).toString())) {
                                    if (lightTable[id][1] != null) {
                                        frames[j][primaryLightKeysindex] = (String[]) lightTable[id][1];
                                    }
                                    if (lightTable[id][2] != null) {
                                        frames[j][secondaryLightKeysindex] = (String[]) lightTable[id][2];
                                    }
                                    break;
                                }

                            }

                        }

                        j++;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }

            }
        }

        // Minimum and maximum exposure are taken over all selected frames, not per group. In
        // non-strict mode every group's label shows this overall range: with exposures 60, 120 and
        // 300 s, every file gets E60.0s-300.0s.
        minExposure = Double.MAX_VALUE;
        maxExposure = 0.0;

        for (int i = 0; i < frames.length; i++) {
            double currentExposure = ((Double) frames[i][exposureIndex]).doubleValue();
            if (currentExposure > maxExposure) {
                maxExposure = currentExposure;
            }
            if (currentExposure < minExposure) {
                minExposure = currentExposure;
            }

        }

        // Relative exposure tolerance for strict matching. For a 120 s starter the window is 114 s
        // to 126 s, inclusive at both ends.
        double exposureLimit = 0.05;
        double lowerExpLimit, upperExpLimit;
        boolean lightKeysSame;

        // primary and secondary light keys of the current group
        String primaryKeys[] = null;
        String secondaryKeys[] = null;

        if (isCancelled()) {
            return null;
        }

        // progress computations
        progress = (int) ((0.05 * CalibrationPanel.progressStep
                + (CalibrationPanel.progressCounter - 1.0)
                * CalibrationPanel.progressStep)
                * 90.0);
        // Third checkpoint, at 5% of the step.
        if ((progress != oldProgress) && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            oldProgress = progress;
            setProgress(Math.min(progress, 100));
        }

        // Greedy grouping. The first unused frame starts group groupCount, and each later unused
        // frame that matches it is marked used and given that number. A non-matching unused frame
        // gets groupCount + 1 provisionally and clears stop. Example, non-strict, no keys: A(ISO
        // 100), B(ISO 100), C(ISO 200) gives A and B group 1; C is marked 2 and then starts group
        // 2.
        for (int i = 0; i < frames.length; i++) {
            if (!(((Boolean) frames[i][used]))) {
                // Marking the starter used before the scan keeps it out of every later group.
                frames[i][used] = true;
                // Start a new group

                groupCount++;
                frames[i][groupIdIndex] = groupCount;
                stop = true;
                double currentIsoGain = ((Double) frames[i][isoGainIndex]);
                double currentExposure = ((Double) frames[i][exposureIndex]);

                // The window is computed from the starter's exposure only, so a group can hold
                // frames up to 10% apart at most, the starter sitting in the middle.
                lowerExpLimit = ((1.0 - exposureLimit)
                        * currentExposure);
                upperExpLimit = ((1.0 + exposureLimit)
                        * currentExposure);

                if (frames[i][primaryLightKeysindex] != null) {
                    primaryKeys = (String[]) frames[i][primaryLightKeysindex];
                } else {
                    primaryKeys = null;
                }

                if (frames[i][secondaryLightKeysindex] != null) {
                    secondaryKeys = (String[]) frames[i][secondaryLightKeysindex];
                } else {
                    secondaryKeys = null;
                }

                // Dimensions and ISO/gain are compared exactly. ISO/gain uses double equality, so
                // values that differ only in tiny decimals form separate groups.
                int dimWidth = ((Integer) frames[i][bigPixelCountIndex]);
                int dimHeight = ((Integer) frames[i][smallPixelCountIndex]);

                for (j = i + 1; j < frames.length; j++) {

                    // The key rule comes from the starter. If the starter has no keys, candidates
                    // are compared without keys even if they have some.
                    if (primaryKeys == null && secondaryKeys == null) {
                        if (this.strictMatch) {
                            // Frames already used fall into this mismatch branch but are skipped
                            // by the inner test, so a frame's group never changes once set.
                            if ((((Double) frames[j][exposureIndex]) < lowerExpLimit)
                                    || (((Double) frames[j][exposureIndex]) > upperExpLimit)
                                    || (((Double) frames[j][isoGainIndex]).doubleValue() != currentIsoGain)
                                    || (((Integer) frames[j][bigPixelCountIndex]) != dimWidth)
                                    || (((Integer) frames[j][smallPixelCountIndex]) != dimHeight)
                                    || ((Boolean) frames[j][used])) {
                                if (!(((Boolean) frames[j][used]))) {
                                    stop = false;
                                    // This provisional number is overwritten when the frame later
                                    // starts its own group or joins one. Only unused frames clear
                                    // stop and so keep the outer loop going.
                                    frames[j][groupIdIndex] = groupCount + 1;
                                }
                            } else {
                                // this one may be used
                                if (!(((Boolean) frames[j][used]))) {
                                    frames[j][used] = true;
                                    frames[j][groupIdIndex] = groupCount;
                                }
                            }
                        } else { // dark exposures may vary within the group
                            // Non-strict matching ignores exposure entirely. Already-used frames
                            // enter the match branch but are left unchanged by the inner test.
                            if (((((Double) frames[j][isoGainIndex]).doubleValue() == currentIsoGain)
                                    && (((Integer) frames[j][bigPixelCountIndex]) == dimWidth)
                                    && (((Integer) frames[j][smallPixelCountIndex]) == dimHeight))
                                    || ((Boolean) frames[j][used])) {
                                if (!(((Boolean) frames[j][used]))) {
                                    frames[j][used] = true;
                                    frames[j][groupIdIndex] = groupCount;
                                }
                            } else {
                                // it does not match
                                // search for other group
                                frames[j][groupIdIndex] = groupCount + 1;
                                stop = false;
                            }
                        }
                    } else {
                        // light keys matching is active
                        if ((primaryKeys != null) && (secondaryKeys == null)) {
                            // we need to compare primary keys
                            lightKeysSame = false;
                            // A candidate with no primary keys never matches a starter that has
                            // them.
                            if (frames[j][primaryLightKeysindex] != null) {
                                String primaryKeysmatch[]
                                        = (String[]) frames[j][primaryLightKeysindex];

                                // One shared string between the two key lists is enough. Order
                                // does not matter, and the labelled break stops at the first hit.
                                outer:
                                for (int k = 0; k < primaryKeysmatch.length; k++) {
                                    for (int l = 0; l < primaryKeys.length; l++) {
                                        if (primaryKeysmatch[k].equals(primaryKeys[l])) {
                                            lightKeysSame = true;
                                            break outer;
                                        }

                                    }
                                }
                            }

                            // The same strict and non-strict rules as above, with a primary-key
                            // overlap added as one more condition.
                            if (this.strictMatch) {
                                if ((((Double) frames[j][exposureIndex]) < lowerExpLimit)
                                        || (((Double) frames[j][exposureIndex]) > upperExpLimit)
                                        || (((Double) frames[j][isoGainIndex]).doubleValue() != currentIsoGain)
                                        || (((Integer) frames[j][bigPixelCountIndex]) != dimWidth)
                                        || (((Integer) frames[j][smallPixelCountIndex]) != dimHeight)
                                        || (lightKeysSame == false)
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        stop = false;
                                        frames[j][groupIdIndex] = groupCount + 1;
                                    }
                                } else {
                                    // this one may be used
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                }
                            } else { // dark exposures may vary within the group
                                if (((((Double) frames[j][isoGainIndex]).doubleValue() == currentIsoGain)
                                        && (((Integer) frames[j][bigPixelCountIndex]) == dimWidth)
                                        && (((Integer) frames[j][smallPixelCountIndex]) == dimHeight)
                                        && (lightKeysSame == true))
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                } else {
                                    // it does not match
                                    // search for other group
                                    frames[j][groupIdIndex] = groupCount + 1;
                                    stop = false;
                                }
                            }

                        } else if ((primaryKeys == null) && (secondaryKeys != null)) {
                            // we need to compare secondary keys
                            lightKeysSame = false;
                            // Mirror of the primary-key case for secondary keys. A missing list on
                            // the candidate again means no match.
                            if (frames[j][secondaryLightKeysindex] != null) {
                                String secondaryKeysMatch[] = (String[]) frames[j][secondaryLightKeysindex];

                                outer:
                                for (int k = 0; k < secondaryKeysMatch.length; k++) {
                                    for (int l = 0; l < secondaryKeys.length; l++) {
                                        if (secondaryKeysMatch[k].equals(secondaryKeys[l])) {
                                            lightKeysSame = true;
                                            break outer;
                                        }

                                    }

                                }

                            }

                            if (this.strictMatch) {
                                if ((((Double) frames[j][exposureIndex]) < lowerExpLimit)
                                        || (((Double) frames[j][exposureIndex]) > upperExpLimit)
                                        || (((Double) frames[j][isoGainIndex]).doubleValue() != currentIsoGain)
                                        || (((Integer) frames[j][bigPixelCountIndex]) != dimWidth)
                                        || (((Integer) frames[j][smallPixelCountIndex]) != dimHeight)
                                        || (lightKeysSame == false)
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        stop = false;
                                        frames[j][groupIdIndex] = groupCount + 1;
                                    }
                                } else {
                                    // this one may be used
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                }

                            } else { // dark exposures may vary within the group
                                if (((((Double) frames[j][isoGainIndex]).doubleValue() == currentIsoGain)
                                        && (((Integer) frames[j][bigPixelCountIndex]) == dimWidth)
                                        && (((Integer) frames[j][smallPixelCountIndex]) == dimHeight)
                                        && (lightKeysSame == true))
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                } else {
                                    // it does not match
                                    // search for other group
                                    frames[j][groupIdIndex] = groupCount + 1;
                                    stop = false;
                                }
                            }
                        } else if ((primaryKeys != null) && (secondaryKeys != null)) {
                            // both primary and secondary keys have to match
                            lightKeysSame = false;
                            // When the starter has both lists, the candidate must overlap on both.
                            // lightKeysSame covers primary keys and lightKeysSame2 secondary ones.
                            if (frames[j][primaryLightKeysindex] != null) {
                                String primaryKeysmatch[] = (String[]) frames[j][primaryLightKeysindex];

                                outer:
                                for (int k = 0; k < primaryKeysmatch.length; k++) {
                                    for (int l = 0; l < primaryKeys.length; l++) {
                                        if (primaryKeysmatch[k].equals(primaryKeys[l])) {
                                            lightKeysSame = true;
                                            break outer;
                                        }

                                    }
                                }
                            }

                            // now search for secondary keys match
                            boolean lightKeysSame2 = false;
                            if (frames[j][secondaryLightKeysindex] != null) {
                                String secondaryKeysMatch[] = (String[]) frames[j][secondaryLightKeysindex];

                                outer:
                                for (int k = 0; k < secondaryKeysMatch.length; k++) {
                                    for (int l = 0; l < secondaryKeys.length; l++) {
                                        if (secondaryKeysMatch[k].equals(secondaryKeys[l])) {
                                            lightKeysSame2 = true;
                                            break outer;
                                        }

                                    }
                                }

                            }

                            if (this.strictMatch) {
                                if ((((Double) frames[j][exposureIndex]) < lowerExpLimit)
                                        || (((Double) frames[j][exposureIndex]) > upperExpLimit)
                                        || (((Double) frames[j][isoGainIndex]).doubleValue() != currentIsoGain)
                                        || (((Integer) frames[j][bigPixelCountIndex]) != dimWidth)
                                        || (((Integer) frames[j][smallPixelCountIndex]) != dimHeight)
                                        || (lightKeysSame2 == false)
                                        || (lightKeysSame == false)
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        stop = false;
                                        frames[j][groupIdIndex] = groupCount + 1;
                                    }
                                } else {
                                    // this one may be used
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                }

                            } else { // dark exposures may vary within the group
                                if (((((Double) frames[j][isoGainIndex]).doubleValue() == currentIsoGain)
                                        && (((Integer) frames[j][bigPixelCountIndex]) == dimWidth)
                                        && (((Integer) frames[j][smallPixelCountIndex]) == dimHeight)
                                        && (lightKeysSame2 == true) && (lightKeysSame == true))
                                        || ((Boolean) frames[j][used])) {
                                    if (!(((Boolean) frames[j][used]))) {
                                        frames[j][used] = true;
                                        frames[j][groupIdIndex] = groupCount;
                                    }
                                } else {
                                    // it does not match
                                    // search for other group
                                    frames[j][groupIdIndex] = groupCount + 1;
                                    stop = false;
                                }

                            }
                        }
                    }

                }

                // no frame left outside the groups found so far
                if (stop) {
                    // stop is still true only if no later unused frame failed to match, so every
                    // frame now has a final group and the scan ends early.
                    break;
                }
            }

            // The cancel check runs once per outer step, whether or not a new group was started
            // there.
            if (isCancelled()) {
                return null;
            }
        }

        if (isCancelled()) {
            return null;
        }

        // progress computations
        progress = (int) ((0.1 * CalibrationPanel.progressStep
                + (CalibrationPanel.progressCounter - 1.0)
                * CalibrationPanel.progressStep)
                * 90.0);
        if ((progress != oldProgress) && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            oldProgress = progress;
            setProgress(Math.min(progress, 100));
        }

        // groupCount is at least 1 here, because size was greater than zero and the first frame
        // always starts a group.
        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            msg = "2) CALIBRATE: will create " + groupCount + " MasterDark frames...";
            ConsolePanel.writeLine(msg);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0, 0, msg, null, 0, 0);

        } else {
            msg = "2) CALIBRATE: will create " + groupCount + " MasterDarkFlat frames...";
            ConsolePanel.writeLine(msg);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                    0, 0, msg, null, 0, 0);

        }

        // integrate and save one master per group
        Object[] currentDarkFrame = null;
        // Layout per group g, counted from 0: [4g] master File, [4g+1] primary keys, [4g+2]
        // secondary keys, [4g+3] rejection-map File. Slots stay null for skipped parts.
        Object fileSet[] = new Object[4 * groupCount];

        // Each group's share of the integration progress. With 4 groups each one covers a quarter
        // of the 10–90% range.
        final double completed = 1.0F / groupCount;

        // Group numbers run from 1 to groupCount, matching the numbers written into column 4
        // during grouping.
        for (int i = 1; i <= groupCount; i++) {
            double isoGain = 0.0;
            String modelName = "";
            double exposure = 0.0;
            String colorFilterCfa = "";
            String cfaPattern = "";
            String primaryLightKeys[] = null;
            String secondaryLightKeys[] = null;

            String exposureText = "EXP: ";
            String fileKeyExposureLimit = "exp:";
            int smallestDimensionX = 0;
            int smallestDimensionY = 0;

            // find the frames of this group
            int count = 0;
            // Metadata comes from the group's last matching row, because every match overwrites
            // it. Gain and dimensions are equal within a group, but model name, CFA column and
            // keys are not compared, so the last row's values win.
            for (j = 0; j < frames.length; j++) {
                if (((Integer) frames[j][4]).intValue() == i) {
                    count++;
                    isoGain = (Double) frames[j][2];
                    modelName = (String) frames[j][sensorModelIndex];
                    if (strictMatch) {
                        // Strict mode names the group after one frame's exposure, rounded to 6
                        // decimals. For example, 59.9999996 × 1E6 rounds to 60000000, which gives
                        // 60.0 and the key E60.0s.
                        exposure = Math.round(((Double) frames[j][3]).doubleValue() * 1E6) / 1E6;
                        exposureText = "EXP: " + exposure + "s";
                        fileKeyExposureLimit = "E" + exposure + "s";
                    } else {
                        // Non-strict mode uses the overall range from above, and the exposure
                        // passed to the saver is the overall maximum.
                        minExposure = Math.round(minExposure * 1E6) / 1E6;
                        maxExposure = Math.round(maxExposure * 1E6) / 1E6;
                        exposure = maxExposure;
                        exposureText = "EXP: " + minExposure + "s" + " to " + maxExposure + "s";
                        fileKeyExposureLimit = "E" + minExposure + "s-" + maxExposure + "s";
                    }
                    // Column 7 holds the raw CFA value. Anything other than "no" or "yes" is taken
                    // as a pattern string and recorded as "yes", so only those two values remain.
                    colorFilterCfa = (String) frames[j][7];
                    if (!colorFilterCfa.equals("no") && !colorFilterCfa.equals("yes")) {
                        // the column holds the CFA pattern itself
                        cfaPattern = colorFilterCfa;
                        colorFilterCfa = "yes";
                    }
                    // A forced debayer overrides both the flag and the pattern. The first entry of
                    // cfaPatternsWithSupported is replaced by "RGGB".
                    if (CalibrationPanel.debayerEnabled) { // user forced debayer to be used
                        colorFilterCfa = "yes";
                        cfaPattern = CalibrationPanel.debayerPattern;
                        if (cfaPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
                            cfaPattern = "RGGB";
                        }
                    }
                    primaryLightKeys = (String[]) frames[j][primaryLightKeysindex];
                    secondaryLightKeys = (String[]) frames[j][secondaryLightKeysindex];
                    smallestDimensionX = (Integer) frames[j][bigPixelCountIndex];
                    smallestDimensionY = (Integer) frames[j][smallPixelCountIndex];
                }

            }

            if (isCancelled()) {
                return null;
            }

            // Keys are joined with "_". For example, {"L","R"} becomes "L_R", giving the signature
            // "-L_R", or "-L_R-Ha" when secondary keys {"Ha"} exist too.
            String primaryKeyString = null;
            if (primaryLightKeys != null) {
                for (int k = 0; k < primaryLightKeys.length; k++) {
                    if (k == 0) {
                        primaryKeyString = primaryLightKeys[k];
                    } else {
                        primaryKeyString = primaryKeyString + "_" + primaryLightKeys[k];
                    }
                }
            }
            String secondaryKeyString = null;
            if (secondaryLightKeys != null) {
                for (int k = 0; k < secondaryLightKeys.length; k++) {
                    if (k == 0) {
                        secondaryKeyString = secondaryLightKeys[k];
                    } else {
                        secondaryKeyString = secondaryKeyString + "_" + secondaryLightKeys[k];
                    }
                }
            }
            String signature;
            if (primaryKeyString == null && secondaryKeyString == null) {
                signature = "";
            } else if (primaryKeyString != null && secondaryKeyString == null) {
                signature = "-" + primaryKeyString;
            } else if (primaryKeyString == null && secondaryKeyString != null) {
                signature = "-" + secondaryKeyString;
            } else {
                signature = "-" + primaryKeyString + "-" + secondaryKeyString;
            }
            // Text such as "4144x2822", built from the two pixel counts, which are 0x0 when the
            // resolution was unknown.
            String dimensions = Integer.toString(smallestDimensionX) + "x"
                    + Integer.toString(smallestDimensionY);
            // The rounded value is used in messages, file names and saver arguments. The unrounded
            // isoGain is not used after this point.
            double isoGainRounded = RoundingUtil.roundToPrecision(isoGain);

            if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
                msg = "2) CALIBRATE: creating MasterDark, ISO/gain: " + isoGainRounded + " "
                        + exposureText + " DIM: " + dimensions + signature;
                IntegrationPanel.progressMonitor.setStatus(msg);
                ConsolePanel.writeLine(msg);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                        0, 0, msg, null, 0, 0);
            } else {
                msg = "2) CALIBRATE: creating MasterDarkFlat, ISO/gain: " + isoGainRounded + " "
                        + exposureText + " DIM: " + dimensions + signature;
                IntegrationPanel.progressMonitor.setStatus(msg);
                ConsolePanel.writeLine(msg);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                        0, 0, msg, null, 0, 0);
            }

            String filename = null;

            // A group with no frames only shows a warning and is skipped, which leaves its four
            // fileSet slots null.
            if (count < 1) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        "Please supply more than 0 frame for stacking",
                        "We will not stack zero frame...",
                        JOptionPane.WARNING_MESSAGE);
            } else {

                // setup fits headers
                this.configureForFrameCount(count);

                // loaders is sized to count and filled in frame order. Both the count and this
                // loop select rows by group number i, so added ends at exactly count.
                FrameLoader loaders[] = new FrameLoader[count];
                int added = 0;
                for (j = 0; j < frames.length; j++) {
                    if (((Integer) frames[j][4]).intValue() == i) { // match for group number
                        if (isCancelled()) {
                            return null;
                        }
                        // Column 8, filled from frame table column 19, is passed as the loader's
                        // first argument.
                        String extension = (String) frames[j][filenameIndex];

                        // Each loader is built for a raw linear read of one file with the group's
                        // CFA pattern and the panel's demosaic and debayer settings. Here it is
                        // only constructed and handed to IntegrationTask.
                        loaders[added] = new FrameLoader(extension,
                                "rawLinearImage",
                                false, (File) frames[j][1], 1.0, 1.0,
                                1.0, false,
                                CalibrationPanel.demosaicAlgorithm, cfaPattern,
                                CalibrationPanel.debayerEnabled,
                                false, false, null, null, false, null, null, false,
                                null, null, false, null, null,
                                false, null, 0,
                                CalibrationPanel.emptyObjectArray,
                                CalibrationPanel.normalizeMethod,
                                CalibrationPanel.scaleLightsMethod, false, false, false,
                                1.0, 1.0, null, false, MainWindow.noBlurString, null,
                                null, null,
                                "getComposition",
                                false, 0.0, AstroPixelProcessor.frameTypes[2], false,
                                null, false, AstroPixelProcessor.defaultLoaderSetting,
                                AstroPixelProcessor.defaultLoaderSetting, false, 1.0, false,
                                1.0, false, 1.0, false
                        );
                        added++;

                    }
                    if (isCancelled()) {
                        return null;
                    }
                }

                // Used to scale per-frame sizes from the integration task into a total disk-space
                // need.
                int loaderCount = loaders.length;

                // The integration runs with the dark or dark-flat type. The saved master later
                // gets frameTypes[8] or frameTypes[12] instead.
                String suffix = AstroPixelProcessor.frameTypes[2];
                
                // Dark-flat mode integrates with frameTypes[11], every other mode with
                // frameTypes[2].
                if (this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
                    suffix = AstroPixelProcessor.frameTypes[11];
                }

                // stackMode, thresholds, algorithmName and saveRejectionMap were set just above by
                // configureForFrameCount for this group's frame count, so that call must stay
                // before this task is built.
                IntegrationTask task = new IntegrationTask(loaders,
                        false, null,
                        this.stackMode,
                        CalibrationPanel.pixelCorrectionEnabled,
                        thresholdLow, thresholdHigh,
                        false, "none", suffix, this.algorithmName,
                        AstroPixelProcessor.integrationModes[0],
                        null, false,
                        this.saveRejectionMap, false, false, false, -1,
                        null,
                        0, signature, false, null, false, null, 0.0);

                // Reset before each group so the space figure shown in the dialog belongs to this
                // integration.
                CalibrationPanel.lightWeight = 0.0;

                // The integration runs on the secondary executor while this thread polls it every
                // 1 ms for space limits, progress and cancel.
                Future future = AstroPixelProcessor.secondaryExecutor.submit(task);
                while (!future.isDone()) {
                    // checks for enough space on harddrives, done once per integration
                    if (task.processed && !task.showProgress) {
                        // Example: 0.1 GB per frame × 50 frames = 5 GB, which is above the 4 GB
                        // limit, so the filesystem type is checked.
                        double requiredGb = task.getByteSizeGb() * loaderCount;

                        // first check for FAT32 filesystem, APP has a limitation where
                        // it needs the ability to have a file larger than 4GB
                        try {
                            // A store reported as FAT32 ends the run at once with null. An
                            // IOException while reading the type is only logged, and the
                            // integration goes on.
                            if ((requiredGb > 4.0) && Objects.equals(FileSystemUtil.getFileStoreType(
                                    MainWindow.workDirectory), "FAT32")) {
                                new MessageDialog(
                                        "Working directory uses FAT32 filesystem",
                                        "\nThe working directory is located on "
                                        + "a FAT32 filesystem."
                                        + "\n\nPlease be aware that APP needs the "
                                        + "possibility for each\nfile to be over 4GB"
                                        + ", a FAT32 filesystem does not provide"
                                        + "\nthis."
                                        + "\n\nPlease change the working "
                                        + "directory to a different filesystem."
                                        + "\nDue to this, the stacking process will"
                                        + " now be cancelled."
                                        + "\n\n").show();
                                // The integration task is flagged and dropped, and null is
                                // returned without calling this.cancel. get() in done() then
                                // yields null and nothing is registered.
                                task.setCancelled(true);
                                task = null;

                                // bail out...
                                return null;
                            }
                        } catch (IOException e) {
                            log.warning(
                                    "FileSystemType could not be determined, "
                                    + "I/O error.");
                        }

                        // A requested rejection map adds getPixelCountGb per frame to the
                        // estimate.
                        double rejectionGb = 0.0;
                        if (this.saveRejectionMap) {
                            rejectionGb = task.getPixelCountGb() * loaderCount;
                        }

                        CalibrationPanel.lightWeight = requiredGb + rejectionGb;

                        // At least 2 GB must remain beyond the estimate. Example: 6 GB free and 5
                        // GB needed gives 4 < 5, so the run is cancelled.
                        if ((AstroPixelProcessor.freeSpaceGb - 2.0
                                < CalibrationPanel.lightWeight)) {
                            // not enough space left on the partition
                            // cancel the integration
                            task.setCancelled(true);

                            // Read-only text area used as the dialog body, showing free and
                            // required space in the shared GB format.
                            JTextArea ta = new JTextArea();
                            //Set attributes of the text area.
                            ta.setEditable(false);
                            ta.setFont(AstroPixelProcessor.consoleFont);
                            ta.setBackground(Color.DARK_GRAY);
                            ta.setForeground(
                                    new Color(204, 255, 255));
                            ta.append(System.lineSeparator());
                            ta.append("There isn't enough free space on this "
                                    + "harddisk partition");
                            ta.append(System.lineSeparator());
                            ta.append("for APP to perform it's task.");
                            ta.append(System.lineSeparator()
                                    + System.lineSeparator());
                            ta.append("Please make room on your harddrive or");
                            ta.append(System.lineSeparator()
                                    + System.lineSeparator());
                            ta.append("choose another harddisk partition "
                                    + "with enough free space");
                            ta.append(System.lineSeparator()
                                    + System.lineSeparator());
                            ta.append("                      "
                                    + "free space left in GBs: "
                                    + AstroPixelProcessor.gbFormat.format(AstroPixelProcessor.freeSpaceGb));
                            ta.append(System.lineSeparator());
                            ta.append("harddisk space required for this task "
                                    + "in GBs: "
                                    + AstroPixelProcessor.gbFormat.format(
                                            CalibrationPanel.lightWeight));
                            ta.append(System.lineSeparator()
                                    + System.lineSeparator());

                            JOptionPane.showMessageDialog(
                                    AstroPixelProcessor.mainFrame,
                                    ta,
                                    "Not enough free harddisk space",
                                    JOptionPane.WARNING_MESSAGE,
                                    AstroPixelProcessor.warningIcon);

                            // Cancels this worker, so the isCancelled check at the end of this
                            // poll flags the integration task and returns null.
                            this.cancel(true);
                        } else {
                            task.showProgress = true;
                            // Enough space, so StackSpaceNotice is queued on the event thread with
                            // this worker as its argument.
                            SwingUtilities.invokeLater(
                                    new StackSpaceNotice(this));
                        }

                    }

                    // Progress while integrating, assuming getProgress runs on a 0–100 scale:
                    // groups share 10–90% of this task's step. With 2 groups (completed = 0.5),
                    // group 1 at fraction 50 gives (25 + 0) × 0.8 + 10 = 30%. Group 2 starts at
                    // 50% and ends at 90%. That share is then placed in the overall bar as below.
                    progress = (int) ((((task.progressListener.getProgress() * completed
                            + (i - 1.0) * completed * 100.0) * 0.8 + 10.0) / 100.0
                            * CalibrationPanel.progressStep
                            + (CalibrationPanel.progressCounter - 1.0)
                            * CalibrationPanel.progressStep)
                            * 90.0);
                    if ((progress != oldProgress) && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        oldProgress = progress;
                        setProgress(Math.min(progress, 100));
                    }

                    try {
                        // An interrupt from cancel(true) is swallowed here. The isCancelled check
                        // below is what stops the loop.
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }

                    // Checked on every poll, not only once. If freeSpaceGb, updated elsewhere,
                    // drops below 2 GB during integration, the run is cancelled with the same
                    // dialog.
                    if ((AstroPixelProcessor.freeSpaceGb - 2.0
                            < 0.0)) {
                        // not enough space left on the partition
                        // cancel the integration
                        task.setCancelled(true);

                        JTextArea ta = new JTextArea();
                        //Set attributes of the text area.
                        ta.setEditable(false);
                        ta.setFont(AstroPixelProcessor.consoleFont);
                        ta.setBackground(Color.DARK_GRAY);
                        ta.setForeground(
                                new Color(204, 255, 255));
                        ta.append(System.lineSeparator());
                        ta.append("There isn't enough free space on this "
                                + "harddisk partition");
                        ta.append(System.lineSeparator());
                        ta.append("for APP to perform it's task.");
                        ta.append(System.lineSeparator() + System.lineSeparator());
                        ta.append("Please make room on your harddrive or");
                        ta.append(System.lineSeparator() + System.lineSeparator());
                        ta.append("choose another harddisk partition "
                                + "with enough free space");
                        ta.append(System.lineSeparator() + System.lineSeparator());
                        ta.append("                      "
                                + "free space left in GBs: "
                                + AstroPixelProcessor.gbFormat.format(AstroPixelProcessor.freeSpaceGb));
                        ta.append(System.lineSeparator());
                        ta.append("harddisk space required for this task in GBs: "
                                + AstroPixelProcessor.gbFormat.format(CalibrationPanel.lightWeight));
                        ta.append(System.lineSeparator() + System.lineSeparator());

                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                ta,
                                "Not enough free harddisk space",
                                JOptionPane.WARNING_MESSAGE,
                                AstroPixelProcessor.warningIcon);

                        this.cancel(true);
                    }

                    if (IntegrationPanel.progressMonitor.isCancelled()) {
                        // cancel background task
                        this.cancel(true);
                    }

                    // Every abort path calls task.setCancelled(true) before dropping the integration
                    // task.
                    if (isCancelled()) {
                        // The integration task is flagged before the reference is dropped, so the
                        // executor job can stop too.
                        task.setCancelled(true);
                        task = null;
                        return null;
                    }

                }

                if (isCancelled()) {
                    return null;
                }

                try {
                    // get() should return at once because the loop waited for isDone. Interrupt,
                    // cancel and execution errors all cancel this worker, and the check below
                    // returns null.
                    currentDarkFrame = (Object[]) future.get();

                } catch (InterruptedException | CancellationException ignore) {
                    this.cancel(true);

                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "Integrator");
                    this.cancel(true);

                }

                task = null;
                future = null;

                // A null result is treated like a failure: the worker is cancelled and the group
                // loop ends.
                if (null == currentDarkFrame) {
                    this.cancel(true);

                }

                if (isCancelled()) {
                    return null;
                }

                // create bad pixel map
                if (this.mode.equals(CalibrationPanel.bothDarkModesKey) | this.mode.equals(CalibrationPanel.onlyHotPixelModeKey)) {

                    BufferedImage badPixelsMap = null;
                    Future futureMap;

                    // The CFA creator also gets the pattern. Both creators receive the integrated
                    // frame, the panel's hot-pixel kappa and cold-pixel fraction, and the
                    // unchanged extraData and keepIntermediate.
                    if (colorFilterCfa.equals("yes")) {
                        futureMap = AstroPixelProcessor.secondaryExecutor.submit(
                                new CfaMapCreator(currentDarkFrame, cfaPattern,
                                        CalibrationPanel.hotPixelKappa,
                                        CalibrationPanel.coldPixelFraction,
                                        true, false, extraData, keepIntermediate));

                        try {
                            // A blocking get without polling, so a cancel from the monitor during
                            // map creation is noticed only after it returns.
                            badPixelsMap = (BufferedImage) futureMap.get();

                        } catch (InterruptedException | CancellationException ignore) {
                            this.cancel(true);

                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e,
                                    new String("BadPixelMapCFACreator"));
                            this.cancel(true);

                        }

                        if (isCancelled()) {
                            futureMap.cancel(true);
                            futureMap = null;
                            return null;
                        }
                    } else {
                        if (colorFilterCfa.equals("no")) {
                            futureMap = AstroPixelProcessor.secondaryExecutor.submit(
                                    new MonochromeMapCreator(currentDarkFrame,
                                            CalibrationPanel.hotPixelKappa,
                                            CalibrationPanel.coldPixelFraction,
                                            true, false, extraData,
                                            keepIntermediate));

                            try {
                                badPixelsMap = (BufferedImage) futureMap.get();
                            } catch (InterruptedException | CancellationException ignore) {
                                this.cancel(true);

                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e,
                                        new String("BadPixelMapCreator"));
                                this.cancel(true);

                            }

                            if (isCancelled()) {
                                futureMap.cancel(true);
                                futureMap = null;
                                return null;
                            }
                        }
                    }

                    futureMap = null;

                    // Queued entry: a converted copy of the integrated frame with slot 1 replaced
                    // by the map, then the model name, width and height. A failed or missing map
                    // queues nothing.
                    if (badPixelsMap != null) {

                        Object obj[] = new Object[4];
                        Object imageData[] = ImageDataCloner.cloneAndCropConverted(
                                currentDarkFrame, true);
                        imageData[1] = badPixelsMap;
                        obj[0] = imageData;
                        obj[1] = modelName;
                        obj[2] = badPixelsMap.getWidth();
                        obj[3] = badPixelsMap.getHeight();

                        // add data to pending frames
                        CalibrationPanel.pendingFrames.add(obj);
                    }

                    // Hot-pixel-only mode ends each group here. The save block below excludes this
                    // mode, and the null fileSet makes the method return null, so done() registers
                    // no files.
                    if (this.mode.equals(CalibrationPanel.onlyHotPixelModeKey)) {
                        // no master darks are saved in this mode
                        currentDarkFrame = null;
                        fileSet = null;

                    }

                    if (isCancelled()) {
                        return null;
                    }
                }

                // compute statistics and save the master
                if (this.mode.equals(CalibrationPanel.onlyDarkModeKey) | this.mode.equals(CalibrationPanel.darkFlatModeKey) | this.mode.equals(CalibrationPanel.bothDarkModesKey)) {
                    // Statistics are computed on the secondary executor and polled every 1 ms,
                    // with the same cancel handling as the integration loop.
                    ChannelStatisticsWorker channelStatWorker
                            = new ChannelStatisticsWorker(
                                    currentDarkFrame,
                                    colorFilterCfa,
                                    cfaPattern);

                    AstroPixelProcessor.secondaryExecutor.submit(
                            channelStatWorker);

                    while (!channelStatWorker.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                        }

                        if (IntegrationPanel.progressMonitor.isCancelled()) {
                            // cancel background task
                            this.cancel(true);

                        }

                        if (isCancelled()) {
                            channelStatWorker.cancel(true);
                            channelStatWorker = null;
                            return null;

                        }
                    }

                    Object statBufferList[][] = null;

                    try {
                        statBufferList
                                = (Object[][]) channelStatWorker.get();

                    } catch (InterruptedException ignore) {
                        this.cancel(true);

                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e,
                                new String("MasterBiasDarkFrameAnalyser"));
                        this.cancel(true);

                    } catch (CancellationException ignore) {
                        this.cancel(true);

                    }

                    // Missing statistics cancel the worker, so the null array is never indexed.
                    if (statBufferList == null) {
                        this.cancel(true);
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // The group's frame count is written into the first statistics row before it
                    // is passed to the saver.
                    statBufferList[0][5] = count;

                    // The suffixes frameTypes[8] and frameTypes[12] must match the types done() uses
                    // when adding the saved files to the frame list.
                    if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
                        suffix = AstroPixelProcessor.frameTypes[8];
                        // Example name: MD-IG__800.0-E60.0s-CAM-4144x2822-L_R. The gain prints as
                        // a double, and an empty signature adds nothing at the end.
                        filename = "MD-IG__"
                                + isoGainRounded
                                + "-" + fileKeyExposureLimit + "-" + modelName
                                + "-"
                                + dimensions
                                + signature;
                        msg = "2) CALIBRATE: saving MasterDark " + filename;
                        ConsolePanel.writeLine(msg);
                        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                                0, 0, msg, null, 0, 0);

                    } else {
                        suffix = AstroPixelProcessor.frameTypes[12];
                        filename = "MDF-IG__"
                                + isoGainRounded
                                + "-" + fileKeyExposureLimit + "-" + modelName
                                + "-"
                                + dimensions
                                + signature;
                        msg = "2) CALIBRATE: saving MasterDarkFlat " + filename;
                        ConsolePanel.writeLine(msg);
                        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                                0, 0, msg, null, 0, 0);

                    }

                    // Slot 15 of the frame array gets a new 4-element int array before each save.
                    // The rejection-map save repeats this.
                    currentDarkFrame[15] = new int[4];

                    ImageSaverWorker saveTask
                            = new ImageSaverWorker(
                                    false, false, false, outputDirectory,
                                    false, filename, false, "FITS",
                                    false, null, false, 0, false,
                                    null, false, 72, true,
                                    currentDarkFrame,
                                    suffix,
                                    colorFilterCfa, cfaPattern, null,
                                    isoGainRounded,
                                    modelName, exposure,
                                    null, null, null, null, null, null,
                                    statBufferList,
                                    null, null, null, null, null,
                                    primaryLightKeys, secondaryLightKeys,
                                    this.fitsHeaders,
                                    false, false, null
                            );

                    // The saver is its own listener and runs on the secondary executor, while this
                    // thread polls it every 1 ms for cancel.
                    saveTask.addPropertyChangeListener(saveTask);
                    AstroPixelProcessor.secondaryExecutor.submit(saveTask);

                    // wait until job stops
                    while (!saveTask.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                        }

                        if (IntegrationPanel.progressMonitor.isCancelled()) {
                            // cancel background task
                            this.cancel(true);

                        }

                        if (isCancelled()) {
                            saveTask.cancel(true);
                            saveTask = null;
                            return null;

                        }
                    }

                    // Headers belong to one group. The next group gets a new array from
                    // configureForFrameCount, and the rejection map save passes null headers.
                    this.fitsHeaders = null;

                    try {
                        // Slot 4(i−1) takes the saver's result, and the next two slots take this
                        // group's light keys for done().
                        fileSet[(i - 1) * 4]
                                = saveTask.get();
                        fileSet[((i - 1) * 4) + 1]
                                = primaryLightKeys;
                        fileSet[((i - 1) * 4) + 2]
                                = secondaryLightKeys;

                    } catch (InterruptedException ignore) {
                        this.cancel(true);

                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e,
                                new String("GeneralImageSaver"));
                        this.cancel(true);

                    } catch (CancellationException ignore) {
                        this.cancel(true);

                    }

                    // Results are cleared and the listener removed only after get(), so the
                    // returned File is already stored in fileSet.
                    saveTask.clearResults();
                    saveTask.removePropertyChangeListener(saveTask);
                    saveTask = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // save rejection map if requested
                    if (this.saveRejectionMap) {
                        // The map is saved under the master's name plus "-rm", with type
                        // frameTypes[13], CFA "no" and an empty pattern.
                        String rejectionFilename = filename + "-rm";

                        // Slot 1 of the same frame array is replaced before the map is saved, so
                        // the master save above must finish first.
                        currentDarkFrame[1] = null;
                        currentDarkFrame[1] = ImageFactory.createByteImage();

                        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
                            // The console line shows the master's filename; the file is written as
                            // rejectionFilename.
                            msg = "2) CALIBRATE: saving MasterDark Rejection Map "
                                    + filename;
                            ConsolePanel.writeLine(msg);
                            IntegrationPanel.progressMonitor.updateConsole(
                                    "writeLineToConsoleString",
                                    0,
                                    0, msg, null, 0, 0);

                        } else {
                            msg = "2) CALIBRATE: saving MasterDarkFlat Rejection Map "
                                    + filename;
                            ConsolePanel.writeLine(msg);
                            IntegrationPanel.progressMonitor.updateConsole(
                                    "writeLineToConsoleString",
                                    0,
                                    0, msg, null, 0, 0);

                        }

                        currentDarkFrame[15] = new int[4];

                        // Saved with no statistics and no headers, using the rejection-map type
                        // and the same gain, model, exposure and keys as the master.
                        saveTask = new ImageSaverWorker(false, false, false,
                                outputDirectory, false,
                                rejectionFilename, false,
                                "FITS", false, null, false, 0, false,
                                null, false, 72, true,
                                currentDarkFrame,
                                AstroPixelProcessor.frameTypes[13],
                                "no", "",
                                null,
                                isoGainRounded,
                                modelName,
                                exposure,
                                null, null, null, null, null, null,
                                null, null, null, null, null, null,
                                primaryLightKeys, secondaryLightKeys,
                                null, false, false, null);

                        saveTask.addPropertyChangeListener(saveTask);

                        AstroPixelProcessor.secondaryExecutor.submit(saveTask);

                        // wait until job stops
                        while (!saveTask.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }

                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                // cancel background task
                                this.cancel(true);

                            }

                            if (isCancelled()) {
                                saveTask.cancel(true);
                                saveTask = null;
                                return null;

                            }
                        }

                        try {
                            // Slot 4(i−1)+3 is filled only here. A group without a map leaves it
                            // null, and done() then skips the second updater.
                            fileSet[((i - 1) * 4) + 3]
                                    = saveTask.get();

                        } catch (InterruptedException ignore) {
                            this.cancel(true);

                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e,
                                    new String("GeneralImageSaver"));
                            this.cancel(true);

                        } catch (CancellationException ignore) {
                            this.cancel(true);

                        }

                        saveTask.clearResults();
                        saveTask.removePropertyChangeListener(saveTask);

                        saveTask = null;

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    // References are cleared so the group's image data is not kept while the next
                    // group is integrated.
                    filename = null;
                    currentDarkFrame = null;

                }

                if (isCancelled()) {
                    return null;
                }

            } // end of else

        } // end of groups

        // progress computations
        progress = (int) ((1.0 * CalibrationPanel.progressStep
                + (CalibrationPanel.progressCounter - 1.0)
                * CalibrationPanel.progressStep)
                * 90.0);
        if ((progress != oldProgress) && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            setProgress(Math.min(progress, 100));
        }

        // fileSet is null in hot-pixel-only mode; otherwise it holds four slots per group.
        return fileSet;
    }

    /**
     * Executed in event dispatching thread
     */
    @Override
    public void done() {
        // Runs on the event thread after runCalibration. For each group it queues a
        // FrameListUpdater on the primary executor for the master file, plus one for a rejection
        // map when present. Any exception from get() restores both bias and flat flags and cancels
        // the panel's tasks. The normal path restores only the flag its mode cleared, then updates
        // masterCreationDone and prints a finish line.
        Object[] set;
        File[] events;
        int i, size;
        String[] primaryLightKeyFields, secondaryLightKeyFields;
        String msg;
        try {
            // A cancelled worker makes get() throw CancellationException, which is handled by the
            // last catch below.
            set = (Object[]) get();
            if (set != null) {
                if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
                    // Four slots per group, so this equals runCalibration's groupCount.
                    size = set.length / 4;
                    for (i = 0; i < size; i++) {

                        events = new File[1];
                        // A skipped empty group leaves this slot null, and the null is passed on
                        // inside events.
                        events[0] = (File) set[(i * 4) + 0];

                        primaryLightKeyFields = null;
                        if (set[(i * 4) + 1] != null) {
                            primaryLightKeyFields = (String[]) set[(i * 4) + 1];
                        }
                        secondaryLightKeyFields = null;
                        if (set[(i * 4) + 2] != null) {
                            secondaryLightKeyFields = (String[]) set[(i * 4) + 2];
                        }

                        // Master darks are registered as frameTypes[8], the same type used when
                        // saving them. Dark flats use frameTypes[12], and rejection maps
                        // frameTypes[13].
                        FrameListUpdater u = new FrameListUpdater(false,
                                events, AstroPixelProcessor.frameTypes[8], false,
                                false, false, false, primaryLightKeyFields,
                                secondaryLightKeyFields, false);

                        u.addPropertyChangeListener(u);

                        AstroPixelProcessor.primaryExecutor.submit(u);

                        // The second updater for the rejection map is queued only when its slot
                        // holds a file.
                        if (set[(i * 4) + 3] != null) {
                            events = new File[1];
                            events[0] = (File) set[(i * 4) + 3];

                            u = new FrameListUpdater(false, events,
                                    AstroPixelProcessor.frameTypes[13], false,
                                    false, false, false, primaryLightKeyFields,
                                    secondaryLightKeyFields, false);

                            u.addPropertyChangeListener(u);

                            AstroPixelProcessor.primaryExecutor.submit(u);
                        }

                    }

                } else {
                    size = set.length / 4;
                    for (i = 0; i < size; i++) {

                        events = new File[1];
                        events[0] = (File) set[(i * 4) + 0];

                        primaryLightKeyFields = null;
                        if (set[(i * 4) + 1] != null) {
                            primaryLightKeyFields = (String[]) set[(i * 4) + 1];
                        }
                        secondaryLightKeyFields = null;
                        if (set[(i * 4) + 2] != null) {
                            secondaryLightKeyFields = (String[]) set[(i * 4) + 2];
                        }

                        // Same as the dark branch, but masters are registered as frameTypes[12].
                        FrameListUpdater u = new FrameListUpdater(false,
                                events, AstroPixelProcessor.frameTypes[12], false,
                                false, false, false, primaryLightKeyFields,
                                secondaryLightKeyFields, false);

                        u.addPropertyChangeListener(u);

                        AstroPixelProcessor.primaryExecutor.submit(u);

                        if (set[(i * 4) + 3] != null) {
                            events = new File[1];
                            events[0] = (File) set[(i * 4) + 3];

                            u = new FrameListUpdater(false, events,
                                    AstroPixelProcessor.frameTypes[13], false,
                                    false, false, false, primaryLightKeyFields,
                                    secondaryLightKeyFields, false);

                            u.addPropertyChangeListener(u);

                            AstroPixelProcessor.primaryExecutor.submit(u);
                        }

                    }

                }
            }

        } catch (InterruptedException ignore) {
            // Failure and cancel paths set both flags true, unlike the normal path, and ask the
            // panel to cancel all its tasks.
            CalibrationPanel.flatEnabled = true;
            CalibrationPanel.biasEnabled = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));
        } catch (ExecutionException e) {
            CalibrationPanel.flatEnabled = true;
            CalibrationPanel.biasEnabled = true;
            CalibrationPanel.cancelAllTasks();
            ModuleErrorDialog
                    .showModuleError(e, new String("CreateMasterDarkTask"));
            MainWindow.setStatus(new String("2) CALIBRATE"));
        } catch (CancellationException ignore) {
            CalibrationPanel.flatEnabled = true;
            CalibrationPanel.biasEnabled = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));
        }

        // In dark modes, completion is marked only when both flat task fields are null; in
        // dark-flat mode only the flat correction task must be null.
        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            if ((CalibrationPanel.flatCorrectionTask == null)
                    && (CalibrationPanel.flatMasterTask == null)) {
                CalibrationPanel.masterCreationDone = true;
            }
        } else {
            if (CalibrationPanel.flatCorrectionTask == null) {
                CalibrationPanel.masterCreationDone = true;
            }
        }

        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            msg = "2) CALIBRATE: MasterDark creation is finished";
            ConsolePanel.writeLine(msg);
            // The monitor may be null at this point, so only the console write is unconditional.
            if (IntegrationPanel.progressMonitor != null) {
                IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString",
                        0, 0, msg, null, 0, 0);
            }

        } else {
            msg = "2) CALIBRATE: MasterDarkFlat creation is finished";
            ConsolePanel.writeLine(msg);
            if (IntegrationPanel.progressMonitor != null) {
                IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString",
                        0, 0, msg, null, 0, 0);
            }

        }

        // Restores the flag the constructor cleared for this mode. For mode strings outside the
        // four keys, flatEnabled is set true even though the constructor did not clear it.
        if (!this.mode.equals(CalibrationPanel.darkFlatModeKey)) {
            CalibrationPanel.flatEnabled = true;
        } else {
            CalibrationPanel.biasEnabled = true;
        }
    }

    /**
     * Runs on the worker thread. The returned array, or null, is what get() gives done().
     */
    @Override
    protected Object doInBackground() {
        return this.runCalibration();

    }
}
