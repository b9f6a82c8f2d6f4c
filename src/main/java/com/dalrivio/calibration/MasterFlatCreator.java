/*
 * Builds master flats, bad pixel maps from flats, or both, as a background SwingWorker stage of
 * calibration. runCalibration waits on CalibrationPanel flags, groups the selected flats by
 * ISO/gain, size and shared channel or session names, then handles each group in turn: it matches
 * calibration frames, builds loaders, optionally normalizes the flats through a disk mapping with
 * medianFlats, integrates them and saves the processed master with an optional rejection map.
 * configureIntegration sets per-group rejection settings in fields that integration and saving
 * read. done() adds the saved files to the frame list, closes any open mapping and sets
 * masterCreationDone.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.MessageDialog;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.backgroundAnalysis.FlatFieldWorker;
import com.dalrivio.backgroundAnalysis.ImageBlurrer;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.demosaic.DemosaicerFAD;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.FileSystemUtil;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.io.MemoryToFileMapper;
import com.dalrivio.imageChannelReadWriteOperations.ByteChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.IntChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.ShortChannelLoader;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.integration.ImageFactory;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.integration.IntegrationTask;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RoundingUtil;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ImageOps;
import com.dalrivio.tools.NumberFormatter;
import com.dalrivio.tools.RasterImageFactory;
import com.dalrivio.vignetteModelling.VignetteModelWorker;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Purpose: This class runs the MasterFlat creator code in the background.
 *
 */
public class MasterFlatCreator
    extends SwingWorker
    implements PropertyChangeListener {
    //<editor-fold defaultstate="collapsed" desc=" Private vars. ">
    private String mode;
    /**
     * Method handed to IntegrationTask and stored in integrationParams[6]. It equals the requested
     * method unless that is integrationMethods[3]; in that case configureIntegration sets it to
     * integrationMethods[1] on the first group, and it keeps that value for the rest of the run.
     */
    private String integrationMethod;
    /**
     * Only assigned in the constructor. configureIntegration tests this field rather than
     * integrationMethod, so the count-based choice of rejection method and kappas is made afresh
     * for every group, even after integrationMethod has been replaced.
     */
    private String requestedIntegrationMethod;
    /**
     * Rejection method for the current group. It feeds integrationParams[7], the integrator and
     * the rejection map decision. The value rejectionFilters[0] means no kappas are stored in
     * integrationParams and no rejection map is saved for that group.
     */
    private String rejectionFilter;
    /**
     * Low and high kappas for the current group. They start from the constructor and are rounded
     * by configureIntegration for every group. In the automatic mode they are first recalculated
     * from the group's flat count. Both go to IntegrationTask as arguments and, unless
     * rejectionFilters[0] is chosen, into slots 10 and 11 of integrationParams.
     */
    private float kappaLow;
    private float kappaHigh;
    /**
     * Keeps the rejection map request from the constructor untouched. A group whose rejection
     * method is rejectionFilters[0] therefore turns the map off only for itself, and a later group
     * with another method can still save one.
     */
    private boolean rejectionEnabled;
    /**
     * Recomputed by configureIntegration for each group. It is passed to IntegrationTask and, when
     * true, makes the save step write an extra rejection map next to the master and record it in
     * the fourth result slot of that group.
     */
    private boolean saveRejectionMap;
    /**
     * Chooses between the modelled path and the blur path for each integrated master, and is also
     * stored in integrationParams[22]. The individual flats are loaded with flatProcessingModes[0]
     * whatever this holds.
     */
    private String flatProcessingMode;
    /**
     * Flat normalization method for the whole run. It decides per group whether the flats go
     * through the file mapping, is passed to every ImageNormalizer, and is stored in
     * integrationParams[0] for the saver.
     */
    private String normalizeMethod;
    /**
     * Set per group when flats are normalized through a file mapping, and closed after integration
     * or in done().
     */
    private MemoryToFileMapper mappedFrames;
    /**
     * Integration settings of the current group, built by configureIntegration and passed to the
     * master's saver.
     */
    private Object[] integrationParams;
    /**
     * Handed unchanged to CfaMapCreator or MonochromeMapCreator when a bad pixel map is built;
     * nothing else in this class reads it.
     */
    private ArrayList frameFilters;
    /**
     * Also passed only to the two bad pixel map creators, alongside frameFilters.
     */
    private boolean useCfaHoles;
    /**
     * Target folder given to every ImageSaverWorker created here, both for the masters and for
     * their rejection maps.
     */
    private File outputDirectory;

    /**
     * Written to only when the filesystem type of the working directory cannot be read during the
     * FAT32 size check.
     */
    private static final Logger logger = Logger.getLogger(
        MasterFlatCreator.class.getName()
    );

    //</editor-fold>

    /**
     * Constructor, copy settings and parameters.
     *
     * @param MODE_ Flat frame creation mode: only create master flat frames,
     *     only collect cold pixels, or both.
     *
     * @param INTEGRATION_METHOD_ The integration method, one of integrationMethods;
     *     integrationMethods[3] lets configureIntegration choose per group.
     *
     * @param REJECTION_FILTER_ Integration rejection method.
     *
     * @param KAPPA_LOW_ Low rejection kappa.
     *
     * @param KAPPA_HIGH_ High rejection kappa.
     *
     * @param SAVE_REJECTION_MAP_ If true, the rejection map will be saved.
     *
     * @param FRAME_FILTERS ArrayList passed on to the BadPixelMap creators.
     *
     * @param USE_CFA_HOLES Passed on to the BadPixelMap creators.
     *
     * @param OUTPUT_DIRECTORY Directory where the frames should be saved.
     */
    public MasterFlatCreator(
        String MODE_,
        String INTEGRATION_METHOD_,
        String REJECTION_FILTER_,
        float KAPPA_LOW_,
        float KAPPA_HIGH_,
        boolean SAVE_REJECTION_MAP_,
        ArrayList FRAME_FILTERS,
        boolean USE_CFA_HOLES,
        File OUTPUT_DIRECTORY
    ) {
        // The mode is compared with the three CalibrationPanel mode keys. A value equal to none of
        // them still runs grouping, loading and integration, but shows no phase status, builds no
        // bad pixel map and saves no master.
        mode = MODE_;
        requestedIntegrationMethod = INTEGRATION_METHOD_;
        // integrationMethod starts equal to the requested method and may be replaced by
        // configureIntegration.
        integrationMethod = INTEGRATION_METHOD_;
        // These are only starting values. configureIntegration rounds both kappas for every group
        // and replaces the rejection method and kappas when the automatic method was requested.
        rejectionFilter = REJECTION_FILTER_;
        kappaLow = KAPPA_LOW_;
        kappaHigh = KAPPA_HIGH_;

        //Whether the rejection map gets saved.
        saveRejectionMap = SAVE_REJECTION_MAP_;
        // Both flags come from the same argument. rejectionEnabled keeps the requested value,
        // while saveRejectionMap is recomputed for each group.
        rejectionEnabled = SAVE_REJECTION_MAP_;

        // These are read from CalibrationPanel when the creator is built and are not read from the
        // panel again during this run.
        flatProcessingMode = CalibrationPanel.flatProcessingMode;

        // Other panel settings, such as normalizeEnabled, debayerEnabled, debayerPattern and
        // demosaicAlgorithm, are not copied here and are read directly from CalibrationPanel while
        // runCalibration works, so they take whatever value the panel holds at that moment.
        normalizeMethod = CalibrationPanel.flatNormalizationMethod;
        // This is cleared here and set again at the end of done(), on every path.
        CalibrationPanel.masterCreationDone = false;

        // The list is stored by reference and later handed as is to the bad pixel map creators.
        frameFilters = FRAME_FILTERS;
        useCfaHoles = USE_CFA_HOLES;
        outputDirectory = OUTPUT_DIRECTORY;
    }

    /**
     * Update the progress bar with the provided change event.
     *
     * @param EVENT Event with % completed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent EVENT) {
        //Set progressbar to the received percentage.
        if ("progress" == EVENT.getPropertyName()) {
            int progress = (Integer) EVENT.getNewValue();
            // The monitor receives the value passed to setProgress, which runCalibration caps at
            // 100. SwingWorker fires this event only when the progress value actually changes, so
            // repeated equal values do not reach the monitor.
            IntegrationPanel.progressMonitor.setProgress(progress);
            // Example: a progress value of 42 shows "Completed 42% " followed by a line break in
            // the monitor's status.
            String message = String.format("Completed %d%% \n", progress);
            IntegrationPanel.progressMonitor.setStatus(message);

            //Cancel if needed.
            if (IntegrationPanel.progressMonitor.isCancelled() || isDone()) {
                if (IntegrationPanel.progressMonitor.isCancelled()) {
                    // Cancelling the monitor cancels this worker, and the background loop notices
                    // through isCancelled.
                    cancel(true);
                } else if (isDone()) {
                }
            }
        }
    }

    /**
     * Fills the settings array for the integration of one MasterFlat,
     * depending on the amount of flats that will be integrated.
     *
     * @param AMOUNT_ Amount of flats that will be integrated.
     */
    private void configureIntegration(int AMOUNT_) {
        //Helps garbage collection, we set it to null before reuse.
        integrationParams = null;
        // The array has 23 slots. Only 0, 6, 7, 8, 10, 11, 19 and 22 are set here, and the rest
        // stay null.
        integrationParams = new Object[23];

        // Only integration method integrationMethods[3] has its method, rejection method and both
        // kappas chosen from the flat count; other methods keep the constructor values. The
        // choice overwrites the fields, so integrationMethod stays integrationMethods[1] for later
        // groups too.
        if (requestedIntegrationMethod.equals(
                AstroPixelProcessor.integrationMethods[3])
            ) {
            integrationMethod = AstroPixelProcessor.integrationMethods[1];

            // Up to 4 flats use rejectionFilters[0]. 5 to 16 flats use rejectionFilters[2], with
            // the second parameter rising from 2.0 to 2.2. More than 16 use rejectionFilters[4].
            if (AMOUNT_ <= 4) {
                // Example: a group of 3 flats gets rejectionFilters[0]. Its kappas are set to 6
                // and 2.0, but they are left out of integrationParams because that method stores
                // null in slots 10 and 11; IntegrationTask still receives them as arguments.
                rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
                kappaLow = 6f;
                kappaHigh = 2.0f;
            } else if (AMOUNT_ > 4 && AMOUNT_ <= 8) {
                // The upper bounds are inclusive: 8 flats land here with 2.0, 9 flats in the next
                // branch with 2.1, and 13 flats in the branch after that with 2.2.
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                kappaLow = 6f;
                kappaHigh = 2.0f;
            } else if (AMOUNT_ > 8 && AMOUNT_ <= 12) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                kappaLow = 6f;
                kappaHigh = 2.1f;
            } else if (AMOUNT_ > 12 && AMOUNT_ <= 16) {
                rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
                kappaLow = 6f;
                kappaHigh = 2.2f;
            } else {
                // Example: 17 flats give 6 + 2 x 1/16 = 6.125 and 2.5 + 1.5 x 1/16 = 2.59375
                // before rounding, a step up from the 6 and 2.2 used for 16 flats.
                rejectionFilter = AstroPixelProcessor.rejectionFilters[4];

                //Scale both values with the amount of frames up to 32 frames.
                if (AMOUNT_ < 32) {
                    // Both values are linear from 16 to 32 flats. 24 flats give 6 + 2 x 0.5 = 7
                    // and 2.5 + 1.5 x 0.5 = 3.25, and 32 or more give 8 and 4.
                    kappaLow = 6f + 2f * ((AMOUNT_ - 16f) / 16f);
                    kappaHigh = 2.5f + 1.5f * ((AMOUNT_ - 16f) / 16f);
                } else {
                    kappaLow = 8f;
                    kappaHigh = 4f;
                }
            }
        }

        //Round the values
        kappaLow = RoundingUtil.roundToPrecision(kappaLow);
        // Rounding runs for every requested method, not only the automatic one, so constructor
        // values are rounded as well. The rounded kappas are what both integrationParams and
        // IntegrationTask receive.
        kappaHigh = RoundingUtil.roundToPrecision(kappaHigh);

        //We never need a rejectionMap if we don't use clipping.
        if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            // saveRejectionMap follows the constructor flag, except that rejectionFilters[0]
            // always turns it off.
            if (rejectionEnabled) {
                saveRejectionMap = true;
            } else {
                saveRejectionMap = false;
            }
        } else {
            saveRejectionMap = false;
        }

        //Normalization method.
        integrationParams[0] = normalizeMethod;

        // Slot 19 is scaleEstimators[1] for every group and method. The modelled-flat path uses
        // the same estimator for its sample estimate.
        integrationParams[19] = AstroPixelProcessor.scaleEstimators[1];

        // Slot 22 carries the flat processing mode, so the saver that receives integrationParams
        // gets it together with the other settings of the group.
        integrationParams[22] = flatProcessingMode;

        //Set color and rejection method.
        integrationParams[6] = integrationMethod;
        integrationParams[7] = rejectionFilter;

        // With rejectionFilters[0] both parameters are null; otherwise they are stored as Float
        // objects.
        if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            integrationParams[8] = null;
            integrationParams[10] = kappaLow;
            integrationParams[11] = kappaHigh;
        } else {
            integrationParams[8] = null;
            integrationParams[9] = null;
            integrationParams[10] = null;
            integrationParams[11] = null;
        }
    }

    /**
     * This method will create all MasterFlat frames (and/or BadPixelMaps)
     * for the CalibrationPanel.
     *
     * @return Returns per MasterFlat group 4 entries: the saved MasterFlat,
     * its channels, its sessions and the saved rejection map, or null when
     * it was aborted.
     */
    protected Object[] runCalibration() {
        //Wait until the calibration is running.
        while (!CalibrationPanel.calibrationRunning) {
            try {
                // Polled every quarter second with no time limit. The method does nothing until
                // another part of the calibration sets calibrationRunning, or until the worker is
                // interrupted.
                Thread.sleep(250);
            } catch (InterruptedException ignore) {
                // An interrupt while waiting ends the task with null, which done() treats as no
                // result.
                return null;
            }
        }

        //Show the current calibration phase.
        if (mode.equals(CalibrationPanel.onlyFlatModeKey)) {
            // Only the status text differs between the modes here; every mode goes through the
            // same waiting, grouping, matching and integration steps below.
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Creating master flat frame(s)...");
        } else if (mode.equals(CalibrationPanel.onlyColdPixelModeKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Collecting cold pixels from flats");
        } else if (mode.equals(CalibrationPanel.bothFlatModesKey)) {
            IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: Collecting cold pixels from flats & creating master flat frame(s)...");
        }

        // An early null return reaches done() as a normal result with nothing to add. If the
        // worker was cancelled, get() in done() throws instead, and done() resets the calibration
        // stage.
        if (isCancelled()) {
            return null;
        }

        //Progress for this step
        CalibrationPanel.progressCounter++;
        // This step covers the range from (counter - 1) x step to counter x step, scaled by 90.
        // Example: progressStep 0.25 and progressCounter 2 give (0.0025 + 0.25) x 90 = 22 here and
        // 45 at the end of the method.
        int progress = (int) ((0.01 * CalibrationPanel.progressStep
            + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);
        // SwingWorker.setProgress only accepts 0 to 100, so every update is capped.
        setProgress(Math.min(progress, 100));
        int actualProgress = progress;

        // These waits block until other stages set the CalibrationPanel flags: first biasSkipped,
        // then bias, flat and dark enabled together.
        while (!CalibrationPanel.biasSkipped) {
            try {
                // Every wait in this block polls every half second and returns null when
                // interrupted. cancel(true) on this worker interrupts its thread, so cancelling
                // during a wait ends the method here.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        while (!CalibrationPanel.biasEnabled
            || !CalibrationPanel.flatEnabled
            || !CalibrationPanel.darkEnabled) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        //Wait for all frames to be added to the frameList.
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            // Loops until the primary executor reports an empty queue. done() also submits its
            // frame list updaters to this executor. A fixed extra pause and the frame list checks
            // follow.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        try {
            // One fixed half-second pause between the queue check and the frame list check, with
            // the same interrupt handling as the polls around it.
            Thread.sleep(500);
        } catch (InterruptedException ignore) {
            return null;
        }

        //Wait while the frame list is being updated.
        while (FrameListUpdater.isRunning
            || !FrameListPanel.enabled
            || FrameListPanel.getCount() != 0) {
            // All three conditions are tested together on each poll. Proceeding needs no running
            // FrameListUpdater, an enabled frame list panel and a count of zero at the same
            // moment.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        IntegrationPanel.progressMonitor.refreshLayout(false);

        //Get a frame list to work with
        Object[][] frames = MatrixUtils2.copyObjectArray2D(
            MainWindow.frameTable);

        //Get a channel/session list to work with
        Object[][] channelList = MatrixUtils2.copyObjectArray2D(
            MainWindow.secondaryRows);

        // Frame rows used below: [0] selected, [1] type, [2] file, [3] ISO/gain, [4] exposure,
        // [15] filter, [17] dimensions, [18] demosaic mode, [19] acquisition space.
        int flatCounter = 0;

        // Counting reads the local frames array; every later search in this method, for flats,
        // darks, biases and frames of type frameTypes[9], reads this same array rather than
        // MainWindow.frameTable. The same selection test picks rows in the next loop, so
        // flatCounter equals the number of rows filled there.
        for (int i = 0; i < frames.length; i++) {
            // Only selected frames whose type starts with frameTypes[1] count as flats.
            if (((String) frames[i][1]).startsWith(AstroPixelProcessor.frameTypes[1])
                && (Boolean) frames[i][0]) {
                flatCounter++;

                if (isCancelled()) {
                    return null;
                }
            }
        }

        // With no selected flats, nothing is created and done() receives null.
        if (flatCounter == 0) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        //Update progress
        int calibrationProgress = (int) ((0.03 * CalibrationPanel.progressStep
            + (CalibrationPanel.progressCounter - 1.0)
            * CalibrationPanel.progressStep) * 90.0);

        // Progress is only pushed when it changed and the gate lets it through. actualProgress
        // holds the last value sent.
        if (calibrationProgress != actualProgress
            && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            actualProgress = calibrationProgress;
            setProgress(Math.min(calibrationProgress, 100));
        }

        //One row per selected flat: frametype, file, ISO/gain, exposure,
        //group number, grouped flag, filter, demosaic mode, acquisition space,
        //channels, sessions, natural size X and Y.
        Object[][] flatframes = new Object[flatCounter][13];

        // Group numbers start at 1, and 0 marks a flat not yet grouped.
        int groupCounter = 0;

        // i walks over every table row while j only advances for a selected flat. Row j of
        // flatframes therefore holds the j-th selected flat in table order, and j ends equal to
        // flatCounter.
        for (int i = 0, j = 0; i < frames.length; i++) {
            //Gather the details of the flat frames
            if (((String) frames[i][1]).startsWith(AstroPixelProcessor.frameTypes[1])
                && (Boolean) frames[i][0]) {
                flatframes[j][0] = (String) frames[i][1]; //frameType
                flatframes[j][1] = (File) frames[i][2]; //file
                // The casts require ISO/gain in column 3 and exposure in column 4 to be stored as
                // Double for every selected flat; the later group and matcher steps read them back
                // as Double.
                flatframes[j][2] = ((Double) frames[i][3]).doubleValue(); //ISO/gain
                flatframes[j][3] = ((Double) frames[i][4]).doubleValue(); //exposure
                flatframes[j][4] = groupCounter; //group
                flatframes[j][5] = false; //grouped
                flatframes[j][6] = (String) frames[i][15]; //filter
                flatframes[j][7] = (String) frames[i][18]; //demosaic mode
                flatframes[j][8] = (String) frames[i][19]; //acquisition space

                String demosaicMode_ = (String) frames[i][18];
                String colorModeString_ = "";

                if (!demosaicMode_.equals("no")
                    && !demosaicMode_.equals("yes")) {
                    colorModeString_ = "yes";
                }

                if (CalibrationPanel.debayerEnabled) {
                    colorModeString_ = "yes";

                    if (CalibrationPanel.debayerPattern.equals(
                        DemosaicWorker.cfaPatternsWithSupported[0]
                    )) {
                        demosaicMode_ = "RGGB";
                    }
                }

                // Dimensions arrive either as {width, height} or as four values whose last two are
                // width and height. Anything else leaves 0 x 0, which only groups with other 0 x 0
                // flats.
                int[] acquisitionDimensions = (int[]) frames[i][17];

                flatframes[j][11] = 0; //natural size X
                flatframes[j][12] = 0; //natural size Y

                if (acquisitionDimensions != null) {
                    if (acquisitionDimensions.length == 2) {
                        flatframes[j][11] = acquisitionDimensions[0];
                        flatframes[j][12] = acquisitionDimensions[1];
                    } else if (acquisitionDimensions.length == 4) {
                        // Example: a four-value entry {a, b, 4144, 2822} gives a natural size of
                        // 4144 x 2822; only its last two values are used.
                        flatframes[j][11] = acquisitionDimensions[2];
                        flatframes[j][12] = acquisitionDimensions[3];
                    }
                }

                //Get the channels/sessions of this flat
                if (channelList != null) {
                    // Channel and session lists are found by comparing full path strings, and the
                    // first match wins.
                    String flatName = ((File) frames[i][2]).toString();

                    // A flat with no matching row keeps null in columns 9 and 10. Such a flat can
                    // still join a reference without lists, but it never joins a reference that
                    // has channel or session lists, because no shared name can be found.
                    for (int chan = 0; chan < channelList.length; chan++) {
                        if (flatName.equals(
                            ((File) channelList[chan][0]).toString()
                        )) {
                            if (channelList[chan][1] != null) {
                                flatframes[j][9]
                                    = (String[]) channelList[chan][1];
                            }

                            if (channelList[chan][2] != null) {
                                flatframes[j][10]
                                    = (String[]) channelList[chan][2];
                            }

                            break;
                        }
                    }
                }

                //Job done, next please
                j++;

                //Cancel if needed
                if (isCancelled()) {
                    return null;
                }
            }
        }

        //Group the different flats according to unique values
        String[] refChannels = null;
        String[] refSessions = null;

        // Each ungrouped flat becomes the reference of a new group. It claims every later
        // ungrouped flat with exactly the same ISO/gain (compared as doubles) and the same natural
        // size. When the reference has channel or session lists, at least one name in each list
        // must also be shared.
        for (int k = 0; k < flatframes.length; k++) {
            //Cancel if needed
            if (isCancelled()) {
                return null;
            }

            //Already grouped flats are skipped.
            if (!flatframes[k][5].equals(true)) {
                // The reference is marked grouped before the inner scan, and group numbers count
                // up from 1 in the order the references are met.
                flatframes[k][5] = true;
                groupCounter++;
                flatframes[k][4] = groupCounter;

                // Stays false unless some ungrouped later flat fails to match; it is what lets the
                // outer loop stop early below.
                boolean nextFrame = false;

                // ISO/gain is compared with ==, so 800.0 and 800.01 start separate groups; no
                // tolerance is applied.
                double flatframetype_1_ref = (Double) flatframes[k][2];

                //Channels and sessions
                if (flatframes[k][9] != null) {
                    // refChannels and refSessions are only replaced when the new reference has a
                    // list. A reference without one keeps the previous reference's list for its
                    // comparisons.
                    refChannels = (String[]) flatframes[k][9];
                }

                if (flatframes[k][10] != null) {
                    refSessions = (String[]) flatframes[k][10];
                }

                //width/height
                int naturalX = (Integer) flatframes[k][11];
                int naturalY = (Integer) flatframes[k][12];

                // Only flats after the reference are examined, because every earlier flat is
                // already grouped, either as a reference or as a member.
                for (int k_2 = k + 1; k_2 < flatframes.length; k_2++) {
                    // The branch is chosen only from which reference lists are non-null. A
                    // candidate's own lists matter only inside the branch.
                    if (refChannels == null && refSessions == null) {
                        // && binds tighter than ||, so an already grouped flat always takes this
                        // branch and keeps its group number.
                        if (((Double) flatframes[k_2][2]).doubleValue() == flatframetype_1_ref
                            && ((Integer) flatframes[k_2][11]).intValue() == naturalX
                            && ((Integer) flatframes[k_2][12]).intValue() == naturalY
                            || (Boolean) flatframes[k_2][5]) {
                            if (flatframes[k_2][5].equals(false)) {
                                flatframes[k_2][5] = true;
                                flatframes[k_2][4] = groupCounter;
                            }
                        } else {
                            // A non-matching flat only gets a provisional number here. It receives
                            // its real number when it becomes a reference itself.
                            flatframes[k_2][4] = groupCounter + 1;
                            nextFrame = true;
                        }
                    } else if (refChannels != null && refSessions == null) {
                        // Here the candidate must share at least one channel name with the
                        // reference. Sessions are not compared, and a candidate without a channel
                        // list cannot join.
                        boolean foundChannel = false;

                        if (flatframes[k_2][9] != null) {
                            String[] channels = (String[]) flatframes[k_2][9];

                            // The label lets the inner loop leave both loops at the first shared
                            // name instead of scanning every pair.
                            searchChannel:
                            for (int i = 0; i < channels.length; i++) {
                                for (int j = 0; j < refChannels.length; j++) {
                                    if (channels[i].equals(refChannels[j])) {
                                        foundChannel = true;
                                        break searchChannel;
                                    }
                                }
                            }
                        }

                        // Example: reference channels {R, G}, candidate {G, B}, same ISO/gain and
                        // size: G is shared, so the candidate joins this group.
                        if (((Double) flatframes[k_2][2]).doubleValue() == flatframetype_1_ref
                            && ((Integer) flatframes[k_2][11]).intValue() == naturalX
                            && ((Integer) flatframes[k_2][12]).intValue() == naturalY
                            && foundChannel
                            || (Boolean) flatframes[k_2][5]) {
                            if (flatframes[k_2][5].equals(false)) {
                                flatframes[k_2][5] = true;
                                flatframes[k_2][4] = groupCounter;
                            }
                        } else {
                            flatframes[k_2][4] = groupCounter + 1;
                            nextFrame = true;
                        }
                    } else if (refChannels == null && refSessions != null) {
                        // Mirror of the channel branch using session names; channel lists are
                        // ignored because the reference has none.
                        boolean foundSession = false;

                        if (flatframes[k_2][10] != null) {
                            String[] sessions = (String[]) flatframes[k_2][10];

                            searchSession:
                            for (int i = 0; i < sessions.length; i++) {
                                for (int j = 0; j < refSessions.length; j++) {
                                    if (sessions[i].equals(refSessions[j])) {
                                        foundSession = true;
                                        break searchSession;
                                    }
                                }
                            }
                        }

                        if (((Double) flatframes[k_2][2]).doubleValue() == flatframetype_1_ref
                            && ((Integer) flatframes[k_2][11]).intValue() == naturalX
                            && ((Integer) flatframes[k_2][12]).intValue() == naturalY
                            && foundSession
                            || (Boolean) flatframes[k_2][5]) {
                            if (flatframes[k_2][5].equals(false)) {
                                flatframes[k_2][5] = true;
                                flatframes[k_2][4] = groupCounter;
                            }
                        } else {
                            flatframes[k_2][4] = groupCounter + 1;
                            nextFrame = true;
                        }
                    } else if (refChannels != null && refSessions != null) {
                        // The candidate's channel list and session list must each share at least
                        // one name with the reference's; a candidate missing either list stays
                        // out.
                        boolean foundChannel = false;

                        if (flatframes[k_2][9] != null) {
                            String[] channels = (String[]) flatframes[k_2][9];

                            searchChannel:
                            for (int i = 0; i < channels.length; i++) {
                                for (int j = 0; j < refChannels.length; j++) {
                                    if (channels[i].equals(refChannels[j])) {
                                        foundChannel = true;
                                        break searchChannel;
                                    }
                                }
                            }
                        }

                        boolean foundSession = false;

                        if (flatframes[k_2][10] != null) {
                            String[] sessions = (String[]) flatframes[k_2][10];

                            searchSession:
                            for (int i = 0; i < sessions.length; i++) {
                                for (int j = 0; j < refSessions.length; j++) {
                                    if (sessions[i].equals(refSessions[j])) {
                                        foundSession = true;
                                        break searchSession;
                                    }
                                }
                            }
                        }

                        // Example: same ISO/gain and size and a shared channel but no shared
                        // session: the flat gets the provisional number and waits to become a
                        // reference itself later.
                        if (((Double) flatframes[k_2][2]).doubleValue() == flatframetype_1_ref
                            && ((Integer) flatframes[k_2][11]).intValue() == naturalX
                            && ((Integer) flatframes[k_2][12]).intValue() == naturalY
                            && foundSession
                            && foundChannel
                            || (Boolean) flatframes[k_2][5]) {
                            if (flatframes[k_2][5].equals(false)) {
                                flatframes[k_2][5] = true;
                                flatframes[k_2][4] = groupCounter;
                            }
                        } else {
                            flatframes[k_2][4] = groupCounter + 1;
                            nextFrame = true;
                        }
                    }
                }

                //Stop when all remaining flats belong to this group.
                if (!nextFrame) {
                    // Every flat after k is grouped at this point, so the remaining iterations
                    // would only skip rows; breaking ends the scan without changing any group.
                    break;
                }
            }
        }

        //We show some info about the MasterFlat frame creations.
        String initiationText
            = "2) CALIBRATE: will create "
            + groupCounter
            + " MasterFlat frames...";

        // Messages go both to the console panel and to the monitor's console through
        // updateConsole; the later messages in this method use the same pair of calls.
        ConsolePanel.writeLine(initiationText);
        IntegrationPanel.progressMonitor.updateConsole(
            "writeLineToConsoleString", 0, 0, initiationText, null, 0, 0);

        //Cancel if needed
        if (isCancelled()) {
            return null;
        }

        //Update progress
        calibrationProgress = (int) ((0.05 * CalibrationPanel.progressStep
            + (CalibrationPanel.progressCounter - 1.0)
            * CalibrationPanel.progressStep) * 90.0);

        if (calibrationProgress != actualProgress
            && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            actualProgress = calibrationProgress;
            setProgress(Math.min(calibrationProgress, 100));
        }

        // Placeholder, replaced by the integrator's result array for each group.
        Object[] results = new Object[5];

        //Per group: MasterFlat file, channels, sessions, rejection map file
        Object[] masterFiles = new Object[4 * groupCounter];
        // groupCounter is at least 1 here, because flatCounter is non-zero and every flat ends up
        // in a group.
        double groupShare = 1.0 / groupCounter;

        // Groups are handled strictly one after another. Each iteration matches, loads, integrates
        // and saves one master before the next group starts, and each fills its own four slots of
        // masterFiles.
        for (int group = 1; group <= groupCounter; group++) {
            double isoValue = 0.0;
            String flatFilter_ = "";
            double exposure = 0.0;
            String colorModeString = "";
            Boolean isCfa = false;
            String demosaicMode_ = "";
            String[] channels = null;
            String[] sessions = null;
            int naturalX = 0;
            int naturalY = 0;
            int numberOfFlats = 0;

            //Collect the details of the flats of the current group.
            for (int j = 0; j < flatframes.length; j++) {
                // Every member overwrites these values, so after the loop the ISO/gain, filter,
                // lists and size describe the group's last flat in flatframes order, while
                // numberOfFlats covers all members.
                if (((Integer) flatframes[j][4]).intValue() == group) {
                    numberOfFlats++;

                    isoValue = (Double) flatframes[j][2];
                    flatFilter_ = (String) flatframes[j][6];
                    colorModeString = (String) flatframes[j][7];

                    // A demosaic value other than "no" or "yes" is a CFA pattern name. It is kept
                    // as the pattern, and the flat is treated as colour.
                    if (!colorModeString.equals("no")
                        && !colorModeString.equals("yes")) {
                        // Once set, isCfa and demosaicMode_ stay for the rest of the group, while
                        // colorModeString is taken again from each later member.
                        demosaicMode_ = colorModeString;
                        colorModeString = "yes";
                        isCfa = true;
                    }

                    //When debayering is enabled all flats are treated as CFA.
                    if (CalibrationPanel.debayerEnabled) {
                        colorModeString = "yes";
                        isCfa = true;
                        demosaicMode_ = CalibrationPanel.debayerPattern;

                        if (demosaicMode_.equals(
                            DemosaicWorker.cfaPatternsWithSupported[0]
                        )) {
                            demosaicMode_ = "RGGB";
                        }
                    }

                    channels = (String[]) flatframes[j][9];
                    sessions = (String[]) flatframes[j][10];

                    naturalX = (Integer) flatframes[j][11];
                    naturalY = (Integer) flatframes[j][12];
                }
            }

            String channelText = null;

            if (channels != null) {
                // Joins the names with underscores, so {R, G, B} gives R_G_B. An empty array
                // leaves channelText null, the same as no list.
                for (int c = 0; c < channels.length; c++) {
                    if (c == 0) {
                        channelText = channels[c];
                    } else {
                        channelText = channelText + "_" + channels[c];
                    }
                }
            }

            String sessionText = null;

            if (sessions != null) {
                for (int c = 0; c < sessions.length; c++) {
                    if (c == 0) {
                        sessionText = sessions[c];
                    } else {
                        sessionText = sessionText + "_" + sessions[c];
                    }
                }
            }

            String outputString_;

            // This is the suffix for names and messages. Example: channels {"R","G"} with sessions
            // {"S1"} give "-R_G-S1", and neither list gives "".
            if (channelText == null && sessionText == null) {
                outputString_ = "";
            } else if (channelText != null && sessionText == null) {
                outputString_ = "-" + channelText;
            } else if (channelText == null && sessionText != null) {
                outputString_ = "-" + sessionText;
            } else {
                outputString_
                    = "-" + channelText
                    + "-" + sessionText;
            }

            //Stringify Dimension
            String natXAndY = Integer.toString(naturalX) + "x"
                + Integer.toString(naturalY);

            // Rounded value for the status line. The loader loop reassigns roundedIso per flat,
            // and that later value feeds the matcher and the saved master's name.
            double roundedIso = RoundingUtil.roundToPrecision(isoValue);

            // Example, if the rounded ISO/gain prints as 800.0: size 4144 x 2822 and channels {R}
            // give "2) CALIBRATE: creating MasterFlat, ISO/gain: 800.0 DIM: 4144x2822-R".
            String outputString = "2) CALIBRATE: creating MasterFlat, ISO/gain: "
                + roundedIso
                + " DIM: "
                + natXAndY
                + outputString_;

            IntegrationPanel.progressMonitor.setStatus(outputString);
            ConsolePanel.writeLine(outputString);
            IntegrationPanel.progressMonitor.updateConsole(
                "writeLineToConsoleString", 0, 0, outputString, null, 0, 0);

            // Kept for the statistics of the saved master, where it is written into row 0, column
            // 4 of the analysis result.
            int flatsInGroup = numberOfFlats;

            if (isCancelled()) {
                return null;
            }

            if (numberOfFlats < 1) {
                JOptionPane.showMessageDialog(
                    AstroPixelProcessor.mainFrame,
                    "Please supply at least 1 frame for stacking",
                    "We will not stack zero frames...",
                    JOptionPane.WARNING_MESSAGE);
            } else {
                // Counts only this group's flats, so flatCalibrationRows, frameLoader and future_
                // are filled from index 0 without gaps, even though group members are scattered
                // through flatframes.
                int indexNoGap = 0;

                if (isCancelled()) {
                    return null;
                }

                // Called once per group, before the first CalibrationFrameWorker for that group's
                // flats is created.
                CalibrationFrameWorker.resetState();

                Object[][] flatCalibrationRows = new Object[flatsInGroup][11];

                //Configure the integration settings for this group
                configureIntegration(numberOfFlats);

                // Set only on the normalization path, from the first loaded flat. On the direct
                // path, or when that flat has no header at index 51, the savers receive null.
                Header IntegrationHeader_ = null;

                // Both arrays hold one entry per group flat. On the normalization path the loaders
                // are submitted one at a time with a one-flat look-ahead; on the direct path the
                // whole loader array goes to IntegrationTask instead.
                FrameLoader[] frameLoader = new FrameLoader[numberOfFlats];
                Future[] future_ = new Future[numberOfFlats];

                // For every flat of the group: look up its own lists, collect candidate darks,
                // biases and frames of type frameTypes[9], let a CalibrationFrameWorker pick
                // masters, record them in the calibration row and build the flat's FrameLoader.
                for (int j = 0; j < flatframes.length; j++) {
                    //Cancel if needed
                    if (isCancelled()) {
                        return null;
                    }

                    if (((Integer) flatframes[j][4]).intValue() == group) {
                        // flatCalibrationRows: [0] file, [1]/[2] flat master file and name, [3]/[4]
                        // dark master, [7]/[8] bias master, [9] normalize flag, and [10] the flat
                        // dispersion filled in during loading.
                        flatCalibrationRows[indexNoGap][0] = (File) flatframes[j][1];

                        //Get the channels and sessions of this flat
                        String[] refChannels_ = null;
                        String[] refSessions_ = null;

                        if (channelList != null) {
                            // The flat's lists are looked up again in channelList by path, rather
                            // than read from columns 9 and 10 of flatframes, with the first
                            // matching row used.
                            String fileName_ = ((File) flatframes[j][1]).toString();

                            for (int l = 0; l < channelList.length; l++) {
                                if (fileName_.equals(
                                    ((File) channelList[l][0]).toString()
                                )) {
                                    if (channelList[l][1] != null) {
                                        refChannels_
                                            = (String[]) channelList[l][1];
                                    }

                                    if (channelList[l][2] != null) {
                                        refSessions_
                                            = (String[]) channelList[l][2];
                                    }

                                    break;
                                }
                            }
                        }

                        // Each correction starts off for this flat and is switched on only when a
                        // matching frame is listed below or the matcher returns a master of that
                        // type.
                        boolean darkEnabled_ = false;
                        boolean biasEnabled_ = false;
                        boolean flatEnabled_ = false;

                        File flatMasterFile_ = null;
                        File darkMasterFile_ = null;
                        File biasMasterFile_ = null;

                        String flatMasterName_ = null;
                        String darkMasterName_ = null;
                        String biasMasterName_ = null;

                        // Both the row flag and normalizeThis read the live panel value, so each
                        // flat uses whatever normalizeEnabled holds when its loader is built.
                        flatCalibrationRows[indexNoGap][9] = CalibrationPanel.normalizeEnabled;
                        flatCalibrationRows[indexNoGap][10] = null;

                        boolean normalizeThis = CalibrationPanel.normalizeEnabled;

                        // The loader gets no dispersion up front; the flat's own dispersion is
                        // stored in column 10 of its row after loading, when normalization is
                        // enabled.
                        double[] colDispersion = null;

                        // Every flat is loaded with flatProcessingModes[0], whatever the run's
                        // flatProcessingMode is; that mode only acts on the integrated master
                        // later.
                        String ModelMode = AstroPixelProcessor.flatProcessingModes[0];

                        // exposure, flatFilter_ and roundedIso are overwritten for every flat, so
                        // the names and messages after this loop use the group's last flat.
                        double isoTemp = (Double) flatframes[j][2];
                        exposure = (Double) flatframes[j][3];
                        flatFilter_ = (String) flatframes[j][6];

                        roundedIso = RoundingUtil.roundToPrecision(isoTemp);

                        // This flat's own size is passed to the matcher, not the size of the
                        // group's last flat.
                        int natXTemp = (Integer) flatframes[j][11];
                        int natYTemp = (Integer) flatframes[j][12];

                        //Cancel if needed
                        if (isCancelled()) {
                            return null;
                        }

                        //== get the list of darks for THIS flat ==
                        ArrayList CALFRAMETEMP_DARK = new ArrayList<>();

                        // Selected frames whose type starts with frameTypes[12] are dark
                        // candidates. The whole frames array is scanned once per flat, so the work
                        // grows with flats times table rows.
                        for (int darks_i = 0; darks_i < frames.length; darks_i++) {
                            if (((String) frames[darks_i][1]).startsWith(AstroPixelProcessor.frameTypes[12])
                                && (Boolean) frames[darks_i][0]) {
                                String[] chans = null;
                                String[] sess = null;

                                if (channelList != null) {
                                    String fileName = ((File) frames[darks_i][2]).toString();

                                    for (int q = 0; q < channelList.length; q++) {
                                        if (fileName.equals(((File) channelList[q][0]).toString())) {
                                            if (channelList[q][1] != null) {
                                                chans = (String[]) channelList[q][1];
                                            }

                                            if (channelList[q][2] != null) {
                                                sess = (String[]) channelList[q][2];
                                            }

                                            break;
                                        }
                                    }
                                }

                                // Darks are matched per flat. Without channel or session lists
                                // every selected dark qualifies. Otherwise at least one name must
                                // match, and "all channels" or "all sessions" on either side
                                // matches anything.
                                if (refChannels_ == null && refSessions_ == null) {
                                    // Without lists on the flat, every selected dark is taken,
                                    // even one that has channel or session lists of its own.
                                    darkEnabled_ = true;

                                    // Dark rows hold file, acquisition space, ISO/gain, exposure,
                                    // width and height.
                                    Object[] dark = new Object[6];
                                    dark[0] = (File) frames[darks_i][2];
                                    dark[1] = (String) frames[darks_i][19];
                                    dark[2] = ((Double) frames[darks_i][3]).doubleValue();
                                    dark[3] = ((Double) frames[darks_i][4]).doubleValue();

                                    int[] dimentionsTemp_ = (int[]) frames[darks_i][17];

                                    dark[4] = 0;
                                    dark[5] = 0;

                                    if (dimentionsTemp_ != null) {
                                        if (dimentionsTemp_.length == 2) {
                                            dark[4] = dimentionsTemp_[0];
                                            dark[5] = dimentionsTemp_[1];
                                        } else if (dimentionsTemp_.length == 4) {
                                            dark[4] = dimentionsTemp_[2];
                                            dark[5] = dimentionsTemp_[3];
                                        }
                                    }

                                    CALFRAMETEMP_DARK.add(dark);
                                } else if (refChannels_ != null && refSessions_ == null) {
                                    boolean chanFound = false;

                                    searchChannels:
                                    for (int p = 0; p < refChannels_.length; p++) {
                                        for (int q = 0; q < chans.length; q++) {
                                            // Example: a flat with {R} matches a dark with {all
                                            // channels} through the second test, and a flat with
                                            // {all channels} matches any non-empty dark list
                                            // through the third.
                                            if (refChannels_[p].equals(chans[q])
                                                | chans[q].equals("all channels")
                                                | refChannels_[p].equals("all channels")) {
                                                chanFound = true;
                                                break searchChannels;
                                            }
                                        }
                                    }

                                    if (chanFound) {
                                        darkEnabled_ = true;

                                        Object[] dark = new Object[6];
                                        dark[0] = (File) frames[darks_i][2];
                                        dark[1] = (String) frames[darks_i][19];
                                        dark[2] = ((Double) frames[darks_i][3]).doubleValue();
                                        dark[3] = ((Double) frames[darks_i][4]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[darks_i][17];

                                        dark[4] = 0;
                                        dark[5] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                dark[4] = dimentionsTemp_[0];
                                                dark[5] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                dark[4] = dimentionsTemp_[2];
                                                dark[5] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_DARK.add(dark);
                                    }
                                } else if (refChannels_ == null && refSessions_ != null) {
                                    boolean sessFound = false;

                                    searchSessions:
                                    for (int p = 0; p < refSessions_.length; p++) {
                                        for (int q = 0; q < sess.length; q++) {
                                            // Example: flat sessions {S1} and dark sessions {S1,
                                            // S2} match on S1; either side holding "all sessions"
                                            // matches as well.
                                            if (refSessions_[p].equals(sess[q])
                                                | sess[q].equals("all sessions")
                                                | refSessions_[p].equals("all sessions")) {
                                                sessFound = true;
                                                break searchSessions;
                                            }
                                        }
                                    }

                                    if (sessFound) {
                                        darkEnabled_ = true;

                                        Object[] dark = new Object[6];
                                        dark[0] = (File) frames[darks_i][2];
                                        dark[1] = (String) frames[darks_i][19];
                                        dark[2] = ((Double) frames[darks_i][3]).doubleValue();
                                        dark[3] = ((Double) frames[darks_i][4]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[darks_i][17];

                                        dark[4] = 0;
                                        dark[5] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                dark[4] = dimentionsTemp_[0];
                                                dark[5] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                dark[4] = dimentionsTemp_[2];
                                                dark[5] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_DARK.add(dark);
                                    }
                                } else if (refChannels_ != null && refSessions_ != null) {
                                    boolean chanFound = false;

                                    searchChannels:
                                    for (int p = 0; p < refChannels_.length; p++) {
                                        for (int q = 0; q < chans.length; q++) {
                                            if (refChannels_[p].equals(chans[q])
                                                | chans[q].equals("all channels")
                                                | refChannels_[p].equals("all channels")) {
                                                chanFound = true;
                                                break searchChannels;
                                            }
                                        }
                                    }

                                    boolean sessFound = false;

                                    searchSessions:
                                    for (int p = 0; p < refSessions_.length; p++) {
                                        for (int q = 0; q < sess.length; q++) {
                                            if (refSessions_[p].equals(sess[q])
                                                | sess[q].equals("all sessions")
                                                | refSessions_[p].equals("all sessions")) {
                                                sessFound = true;
                                                break searchSessions;
                                            }
                                        }
                                    }

                                    // Both tests must succeed: at least one shared or wildcard
                                    // channel and at least one shared or wildcard session.
                                    if (sessFound && chanFound) {
                                        darkEnabled_ = true;

                                        Object[] dark = new Object[6];
                                        dark[0] = (File) frames[darks_i][2];
                                        dark[1] = (String) frames[darks_i][19];
                                        dark[2] = ((Double) frames[darks_i][3]).doubleValue();
                                        dark[3] = ((Double) frames[darks_i][4]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[darks_i][17];

                                        dark[4] = 0;
                                        dark[5] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                dark[4] = dimentionsTemp_[0];
                                                dark[5] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                dark[4] = dimentionsTemp_[2];
                                                dark[5] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_DARK.add(dark);
                                    }
                                }
                            }
                        }

                        //== get the list of ALL biases for THIS flat ==
                        ArrayList CALFRAMETEMP_BIAS = new ArrayList<>();

                        // Biases are not filtered by channel or session. Rows hold file,
                        // acquisition space, filter, width and height.
                        for (int bias_i = 0; bias_i < frames.length; bias_i++) {
                            // Every selected frame whose type starts with frameTypes[6] is added
                            // for every flat. This list applies no ISO/gain, exposure, size or
                            // channel test; the matcher receives all of them.
                            if (((String) frames[bias_i][1]).startsWith(AstroPixelProcessor.frameTypes[6])
                                && (Boolean) frames[bias_i][0]) {
                                biasEnabled_ = true;

                                Object[] bias = new Object[5];
                                bias[0] = (File) frames[bias_i][2];
                                bias[1] = (String) frames[bias_i][19];
                                // Unlike the dark rows, bias rows keep the filter from column 15
                                // and no ISO/gain or exposure.
                                bias[2] = (String) frames[bias_i][15];

                                int[] dimentionsTemp_ = (int[]) frames[bias_i][17];

                                bias[3] = 0;
                                bias[4] = 0;

                                if (dimentionsTemp_ != null) {
                                    if (dimentionsTemp_.length == 2) {
                                        bias[3] = dimentionsTemp_[0];
                                        bias[4] = dimentionsTemp_[1];
                                    } else if (dimentionsTemp_.length == 4) {
                                        bias[3] = dimentionsTemp_[2];
                                        bias[4] = dimentionsTemp_[3];
                                    }
                                }

                                CALFRAMETEMP_BIAS.add(bias);
                            }
                        }

                        //== get the list of frames of the third type for THIS flat ==
                        ArrayList CALFRAMETEMP_FLAT = new ArrayList<>();

                        for (int flats_i = 0; flats_i < frames.length; flats_i++) {
                            // Frames of type frameTypes[9] follow the same channel and session
                            // rules as the darks. Rows hold file, acquisition space, ISO/gain,
                            // width and height.
                            if (((String) frames[flats_i][1]).startsWith(AstroPixelProcessor.frameTypes[9])
                                && (Boolean) frames[flats_i][0]) {
                                // The path lookup is the same as for darks: the first matching row
                                // in channelList supplies the lists.
                                String[] chans = null;
                                String[] sess = null;

                                if (channelList != null) {
                                    String fileName = ((File) frames[flats_i][2]).toString();

                                    for (int q = 0; q < channelList.length; q++) {
                                        if (fileName.equals(((File) channelList[q][0]).toString())) {
                                            if (channelList[q][1] != null) {
                                                chans = (String[]) channelList[q][1];
                                            }

                                            if (channelList[q][2] != null) {
                                                sess = (String[]) channelList[q][2];
                                            }

                                            break;
                                        }
                                    }
                                }

                                if (refChannels_ == null && refSessions_ == null) {
                                    flatEnabled_ = true;

                                    Object[] flat = new Object[5];
                                    flat[0] = (File) frames[flats_i][2];
                                    flat[1] = (String) frames[flats_i][19];
                                    // These rows keep ISO/gain but no exposure, and the size sits
                                    // at positions 3 and 4 instead of 4 and 5 as in dark rows.
                                    flat[2] = ((Double) frames[flats_i][3]).doubleValue();

                                    int[] dimentionsTemp_ = (int[]) frames[flats_i][17];

                                    flat[3] = 0;
                                    flat[4] = 0;

                                    if (dimentionsTemp_ != null) {
                                        if (dimentionsTemp_.length == 2) {
                                            flat[3] = dimentionsTemp_[0];
                                            flat[4] = dimentionsTemp_[1];
                                        } else if (dimentionsTemp_.length == 4) {
                                            flat[3] = dimentionsTemp_[2];
                                            flat[4] = dimentionsTemp_[3];
                                        }
                                    }

                                    CALFRAMETEMP_FLAT.add(flat);
                                } else if (refChannels_ != null && refSessions_ == null) {
                                    boolean chanFound = false;

                                    searchChannels:
                                    for (int p = 0; p < refChannels_.length; p++) {
                                        for (int q = 0; q < chans.length; q++) {
                                            if (refChannels_[p].equals(chans[q])
                                                | chans[q].equals("all channels")
                                                | refChannels_[p].equals("all channels")) {
                                                chanFound = true;
                                                break searchChannels;
                                            }
                                        }
                                    }

                                    if (chanFound) {
                                        flatEnabled_ = true;

                                        Object[] flat = new Object[5];
                                        flat[0] = (File) frames[flats_i][2];
                                        flat[1] = (String) frames[flats_i][19];
                                        flat[2] = ((Double) frames[flats_i][3]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[flats_i][17];

                                        flat[3] = 0;
                                        flat[4] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                flat[3] = dimentionsTemp_[0];
                                                flat[4] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                flat[3] = dimentionsTemp_[2];
                                                flat[4] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_FLAT.add(flat);
                                    }
                                } else if (refChannels_ == null && refSessions_ != null) {
                                    boolean sessFound = false;

                                    searchSessions:
                                    for (int p = 0; p < refSessions_.length; p++) {
                                        for (int q = 0; q < sess.length; q++) {
                                            if (refSessions_[p].equals(sess[q])
                                                | sess[q].equals("all sessions")
                                                | refSessions_[p].equals("all sessions")) {
                                                sessFound = true;
                                                break searchSessions;
                                            }
                                        }
                                    }

                                    if (sessFound) {
                                        flatEnabled_ = true;

                                        Object[] flat = new Object[5];
                                        flat[0] = (File) frames[flats_i][2];
                                        flat[1] = (String) frames[flats_i][19];
                                        flat[2] = ((Double) frames[flats_i][3]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[flats_i][17];

                                        flat[3] = 0;
                                        flat[4] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                flat[3] = dimentionsTemp_[0];
                                                flat[4] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                flat[3] = dimentionsTemp_[2];
                                                flat[4] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_FLAT.add(flat);
                                    }
                                } else if (refChannels_ != null && refSessions_ != null) {
                                    boolean chanFound = false;

                                    searchChannels:
                                    for (int p = 0; p < refChannels_.length; p++) {
                                        for (int q = 0; q < chans.length; q++) {
                                            if (refChannels_[p].equals(chans[q])
                                                | chans[q].equals("all channels")
                                                | refChannels_[p].equals("all channels")) {
                                                chanFound = true;
                                                break searchChannels;
                                            }
                                        }
                                    }

                                    boolean sessFound = false;

                                    searchSessions:
                                    for (int p = 0; p < refSessions_.length; p++) {
                                        for (int q = 0; q < sess.length; q++) {
                                            if (refSessions_[p].equals(sess[q])
                                                | sess[q].equals("all sessions")
                                                | refSessions_[p].equals("all sessions")) {
                                                sessFound = true;
                                                break searchSessions;
                                            }
                                        }
                                    }

                                    if (sessFound && chanFound) {
                                        flatEnabled_ = true;

                                        Object[] flat = new Object[5];
                                        flat[0] = (File) frames[flats_i][2];
                                        flat[1] = (String) frames[flats_i][19];
                                        flat[2] = ((Double) frames[flats_i][3]).doubleValue();

                                        int[] dimentionsTemp_ = (int[]) frames[flats_i][17];

                                        flat[3] = 0;
                                        flat[4] = 0;

                                        if (dimentionsTemp_ != null) {
                                            if (dimentionsTemp_.length == 2) {
                                                flat[3] = dimentionsTemp_[0];
                                                flat[4] = dimentionsTemp_[1];
                                            } else if (dimentionsTemp_.length == 4) {
                                                flat[3] = dimentionsTemp_[2];
                                                flat[4] = dimentionsTemp_[3];
                                            }
                                        }

                                        CALFRAMETEMP_FLAT.add(flat);
                                    }
                                }
                            }
                        }

                        //Find the matching master calibration frames for THIS flat
                        ArrayList CALFRAMETEMP_MASTER = new ArrayList<>();

                        // The matcher gets the three candidate lists, an empty list, this flat's
                        // rounded ISO/gain, exposure, filter, size and file, the flat type and the
                        // normalize flag; its result array supplies the masters read below.
                        CalibrationFrameWorker matcher = new CalibrationFrameWorker(
                            CALFRAMETEMP_FLAT,
                            CALFRAMETEMP_DARK,
                            CALFRAMETEMP_MASTER,
                            CALFRAMETEMP_BIAS,
                            roundedIso,
                            exposure,
                            flatFilter_,
                            natXTemp,
                            natYTemp,
                            (File) flatframes[j][1],
                            AstroPixelProcessor.frameTypes[1],
                            CalibrationPanel.normalizeEnabled
                        );
                        // execute() runs the matcher on SwingWorker's own executor, separate from
                        // secondaryExecutor; this thread then polls it every millisecond.
                        matcher.execute();

                        // Interrupts and the monitor's cancel only set the cancelled state. The
                        // check at the end of each pass then stops the matcher and ends the task.
                        while (!matcher.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            }

                            // A cancel pressed on the monitor while the matcher runs is turned
                            // into a cancel of this worker.
                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                matcher.cancel(true);
                                matcher = null;
                                return null;
                            }
                        }

                        Object[] res = null;

                        try {
                            res = matcher.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            // The dialog names the module for the user; the worker then cancels
                            // itself, so the check below returns null.
                            ModuleErrorDialog.showModuleError(ignore, "MasterCalibrationFrameMatcher");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // Any failure in get() cancels this worker, so the check above returns
                        // before res is read. The slots used are [0]/[1] flat master, [2]/[3] dark
                        // master and [6]/[7] bias master. A found master switches its correction
                        // on even when no frames of that type were listed.
                        if (res[0] != null) {
                            flatMasterFile_ = (File) res[0];
                            flatMasterName_ = (String) res[1];
                            flatEnabled_ = true;
                        }

                        if (res[2] != null) {
                            darkMasterFile_ = (File) res[2];
                            darkMasterName_ = (String) res[3];
                            darkEnabled_ = true;
                        }

                        if (res[6] != null) {
                            biasMasterFile_ = (File) res[6];
                            biasMasterName_ = (String) res[7];
                            biasEnabled_ = true;
                        }

                        // The row keeps the chosen masters next to the flat's file; the loader
                        // below gets the same files and names directly.
                        flatCalibrationRows[indexNoGap][1] = flatMasterFile_;
                        flatCalibrationRows[indexNoGap][2] = flatMasterName_;
                        flatCalibrationRows[indexNoGap][3] = darkMasterFile_;
                        flatCalibrationRows[indexNoGap][4] = darkMasterName_;
                        flatCalibrationRows[indexNoGap][7] = biasMasterFile_;
                        flatCalibrationRows[indexNoGap][8] = biasMasterName_;

                        // Column 8 holds the table's column 19, the acquisition space handed to
                        // the loader.
                        String acquisitionSpace = (String) flatframes[j][8];

                        //Prepare the loader of this flat.
                        frameLoader[indexNoGap] = new FrameLoader(acquisitionSpace, "rawLinearImage", false,
                            (File) flatframes[j][1], 1.0, 1.0, 1.0, false, CalibrationPanel.demosaicAlgorithm,
                            demosaicMode_, CalibrationPanel.debayerEnabled, false, darkEnabled_,
                            darkMasterFile_, darkMasterName_, biasEnabled_, biasMasterFile_, biasMasterName_,
                            flatEnabled_, flatMasterFile_, flatMasterName_, false, null, null, false, null, 0,
                            CalibrationPanel.emptyObjectArray, CalibrationPanel.normalizeMethod,
                            CalibrationPanel.scaleLightsMethod, false, false, false, 1.0, 1.0, null, false,
                            ModelMode, null, null, null, "getComposition", false, 0.0,
                            AstroPixelProcessor.frameTypes[1], normalizeThis, colDispersion, false,
                            AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting,
                            false, 1.0, false, 1.0, false, 1.0, false);

                        indexNoGap++;
                    }
                }

                // This is the number of loaders built. It serves as the flat count for both the
                // mapping and the integration.
                int loadedFlats = indexNoGap;

                // normalizeMethod holds CalibrationPanel.flatNormalizationMethod. Any value other
                // than normalizationMethods[0] sends the flats through the file mapping for
                // normalization before integration.
                if (!normalizeMethod.equals(AstroPixelProcessor.normalizationMethods[0])) {
                    int naturalX_s = -1;
                    int naturalY_s = -1;
                    int frameSizeInPixels_s = -1;
                    int bands_s = -1;
                    // These are placeholders; the real image properties are taken from the first
                    // loaded flat.
                    int dataType_s = DataBuffer.TYPE_DOUBLE;
                    String fileMode = "flats";
                    // Only the buffers matching the first flat's data type are allocated later;
                    // the others stay null for the whole group.
                    byte[] srcBufferByte_s = null;
                    short[] srcBufferUShort_s = null;
                    int[] srcBufferInt_s = null;
                    float[] srcBufferFloat_s = null;
                    double[] colorDispersion_s = null;
                    double maxRang_s = 0.0;
                    ColorSpace cs_s = null;
                    boolean hasAlpha_s = false;
                    boolean alphaPreMultiplicated_s = false;
                    int transparency_s = -1;
                    ComponentColorModel baseColorModel_s = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // Within a group, 100 is split into 5 for setup, 45 for analysis, 20 for
                    // normalizing and 25 for integration. The group total is then mapped onto
                    // 10..90 by * 0.8 + 10. Example with 2 groups, at the start of group 2: (5 x
                    // 0.5 + 50) x 0.8 + 10 = 52, so 52 % of this calibration step.
                    int flatProgress = (int) ((((5.0 * groupShare + (group - 1) * groupShare * 100.0) * 0.8 + 10.0)
                        / 100.0 * CalibrationPanel.progressStep
                        + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                    if (flatProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        actualProgress = flatProgress;
                        setProgress(Math.min(flatProgress, 100));
                    }

                    String loadingText = "2) CALIBRATE: loading and analysing " + loadedFlats
                        + " flats for flat normalization...";
                    ConsolePanel.writeLine(loadingText);
                    IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString", 0, 0, loadingText, null, 0, 0);

                    // FlatFieldWorker caches are cleared before this group's analyses and again
                    // after them.
                    FlatFieldWorker.clearCaches();

                    // Set from the first flat only and used for every flat's analysis copy and
                    // report, so later flats are expected to give the same count.
                    int bandCount = -1;

                    //Per flat: [location/dispersion][channel]
                    Object[][][] flatAnalysisResult = null;
                    // Share of one flat in the 45-unit analysis band; 4 flats give 0.25 each.
                    double flatShare = 1.0 / loadedFlats;
                    boolean firstSubmitted = false;
                    int flatIndex = 0;

                    for (int j = 0; j < flatframes.length; j++) {
                        if (((Integer) flatframes[j][4]).intValue() == group) {
                            // Only the group's first flat is submitted here. Each later flat was
                            // already submitted one step earlier as the look-ahead, so at most two
                            // loads are in flight.
                            if (!firstSubmitted) {
                                // flatIndex is still 0 here, so this submits the group's first
                                // loader.
                                future_[flatIndex] = AstroPixelProcessor.secondaryExecutor.submit(frameLoader[flatIndex]);
                                firstSubmitted = true;
                            }

                            //Already start loading the next flat of this group.
                            if (j < flatframes.length - 1) {
                                // frameLoader and future_ follow the order of the group's flats in
                                // flatframes, the same order the loaders were built in, so
                                // flatIndex + 1 is the next flat found here.
                                for (int k = j + 1; k < flatframes.length; k++) {
                                    if (((Integer) flatframes[k][4]).intValue() == group) {
                                        // For the group's last flat no later member exists, so
                                        // nothing is submitted and future_ is never indexed past
                                        // the group size.
                                        future_[flatIndex + 1] = AstroPixelProcessor.secondaryExecutor.submit(frameLoader[flatIndex + 1]);
                                        break;
                                    }
                                }
                            }

                            // Waits for this flat while the look-ahead load of the next flat
                            // continues in the background.
                            while (!future_[flatIndex].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                    future_[flatIndex].cancel(true);
                                    frameLoader[flatIndex] = null;
                                    future_[flatIndex] = null;
                                    return null;
                                }
                            }

                            Object[] imageAndMetadata = null;

                            try {
                                // The loader's result array is read by index: 1 the image, 4 a
                                // colour dispersion, 42 the flat dispersion and 51 the header.
                                imageAndMetadata = (Object[]) future_[flatIndex].get();

                                // The header of the group's first flat becomes the header passed
                                // to the master's saver. These three keys are removed so they are
                                // not carried over from that single flat.
                                if (flatIndex == 0 && imageAndMetadata[51] != null) {
                                    IntegrationHeader_ = (Header) imageAndMetadata[51];

                                    if (IntegrationHeader_.containsKey("CBG-1")) {
                                        IntegrationHeader_.deleteKey("CBG-1");
                                    }

                                    if (IntegrationHeader_.containsKey("CBG-2")) {
                                        IntegrationHeader_.deleteKey("CBG-2");
                                    }

                                    if (IntegrationHeader_.containsKey("CBG-3")) {
                                        IntegrationHeader_.deleteKey("CBG-3");
                                    }
                                }

                                // With normalization off on the panel, column 10 of every
                                // calibration row stays null.
                                if (CalibrationPanel.normalizeEnabled) {
                                    double[] flatDispersion = null;

                                    if (imageAndMetadata[42] != null) {
                                        flatDispersion = (double[]) imageAndMetadata[42];
                                    }

                                    File loadedFile = frameLoader[flatIndex].getImageFile();

                                    for (int k = 0; k < flatCalibrationRows.length; k++) {
                                        File listedFile = (File) flatCalibrationRows[k][0];

                                        // Files are matched by path string so the dispersion lands
                                        // in the right flatCalibrationRows row.
                                        if (loadedFile.toString().equals(listedFile.toString())) {
                                            // A null dispersion from the loader is stored as null;
                                            // the row search stops at the first path match.
                                            flatCalibrationRows[k][10] = flatDispersion;
                                            break;
                                        }
                                    }
                                }
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            // The slots are cleared once read, so a loaded flat is not held for
                            // the rest of the group.
                            frameLoader[flatIndex] = null;
                            future_[flatIndex] = null;

                            if (isCancelled()) {
                                return null;
                            }

                            // CFA flats are analysed as three colours even though their raster has
                            // one band. The result array is sized from the first flat only.
                            if (flatIndex == 0) {
                                // Example: a mono flat with one band gives 1, a three-band flat
                                // gives 3, and any flat with colour mode yes gives 3.
                                if (!colorModeString.equals("yes")) {
                                    bandCount = ((BufferedImage) imageAndMetadata[1]).getRaster().getNumBands();
                                } else {
                                    bandCount = 3;
                                }

                                flatAnalysisResult = new Object[loadedFlats][2][bandCount];
                            }

                            if (isCancelled()) {
                                return null;
                            }

                            // flatIndex + 1 is the 1-based number, as in "loaded flat 1 of 12
                            // flats".
                            String loadedText = "2) CALIBRATE: loaded flat " + (flatIndex + 1) + " of " + loadedFlats
                                + " flats, starting analysis...";
                            ConsolePanel.writeLine(loadedText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, loadedText, null, 0, 0);

                            //Analyse this flat in the background.
                            FlatFieldWorker aF_s = new FlatFieldWorker(
                                imageAndMetadata,
                                colorModeString,
                                demosaicMode_
                            );
                            aF_s.addPropertyChangeListener(aF_s);
                            // The analysis runs while this flat is written to the mapping. It is
                            // only waited for after all channels are stored.
                            AstroPixelProcessor.secondaryExecutor.submit(aF_s);

                            if (flatIndex == 0) {
                                String mapperText = "2) CALIBRATE: creating file mapper for flats...";
                                ConsolePanel.writeLine(mapperText);
                                IntegrationPanel.progressMonitor.updateConsole(
                                    "writeLineToConsoleString", 0, 0, mapperText, null, 0, 0);

                                // The first flat's geometry, type and colour model describe the
                                // whole mapping and are passed on to the integrator.
                                naturalX_s = ((BufferedImage) imageAndMetadata[1]).getWidth();
                                naturalY_s = ((BufferedImage) imageAndMetadata[1]).getHeight();
                                frameSizeInPixels_s = naturalX_s * naturalY_s;
                                bands_s = ((BufferedImage) imageAndMetadata[1]).getRaster().getNumBands();
                                // The raster's buffer type decides the mapping's element type and
                                // which channel loaders and read or write methods are used for the
                                // whole group.
                                dataType_s = ((BufferedImage) imageAndMetadata[1]).getRaster().getDataBuffer().getDataType();

                                int frameSizeAllBands = frameSizeInPixels_s * bands_s;

                                if (imageAndMetadata[4] != null) {
                                    colorDispersion_s = (double[]) imageAndMetadata[4];
                                } else {
                                    colorDispersion_s = null;
                                }

                                cs_s = ((BufferedImage) imageAndMetadata[1]).getColorModel().getColorSpace();
                                hasAlpha_s = ((BufferedImage) imageAndMetadata[1]).getColorModel().hasAlpha();
                                alphaPreMultiplicated_s = ((BufferedImage) imageAndMetadata[1]).getColorModel().isAlphaPremultiplied();
                                transparency_s = ((BufferedImage) imageAndMetadata[1]).getColorModel().getTransparency();
                                // A new colour model built from the first flat's colour space,
                                // alpha settings, transparency and type; it reaches the integrator
                                // through slot 17 of mappedFrameSettings.
                                baseColorModel_s = new ComponentColorModel(
                                    cs_s, hasAlpha_s, alphaPreMultiplicated_s, transparency_s, dataType_s);
                                // The first flat's maximum value is the range for every
                                // ImageNormalizer of the group and also goes to slot 18 of
                                // mappedFrameSettings.
                                maxRang_s = Statistics.maxImageValue(imageAndMetadata);

                                //Size in bytes of one flat
                                long frameBytes;

                                // Bytes per sample follow the DataBuffer type, and unlisted types
                                // count as 8 bytes. Example: 6000 x 4000 with one band of
                                // TYPE_USHORT is 48,000,000 bytes, which rounds to 46 MB.
                                if (dataType_s == DataBuffer.TYPE_BYTE) {
                                    // Byte samples take one byte each, so the byte size equals the
                                    // sample count across all bands.
                                    frameBytes = frameSizeAllBands;
                                } else if (dataType_s == DataBuffer.TYPE_USHORT | dataType_s == DataBuffer.TYPE_SHORT) {
                                    // The L suffix makes the product long. Example: 1000 x 1000
                                    // with one ushort band gives 2,000,000 bytes.
                                    frameBytes = frameSizeAllBands * 2L;
                                } else if (dataType_s == DataBuffer.TYPE_INT | dataType_s == DataBuffer.TYPE_FLOAT) {
                                    frameBytes = frameSizeAllBands * 4L;
                                } else if (dataType_s == DataBuffer.TYPE_DOUBLE) {
                                    frameBytes = frameSizeAllBands * 8L;
                                } else {
                                    frameBytes = frameSizeAllBands * 8L;
                                }

                                // 1.048576E06 is 1024 x 1024, so this converts bytes to mebibytes
                                // and rounds to the nearest whole number.
                                int frameMegaBytes = (int) Math.round(frameBytes / 1.048576E06);

                                String sizeText = "2) CALIBRATE:  got size of 1 flat frame: " + frameMegaBytes + " MegaBytes";
                                ConsolePanel.writeLine(sizeText);
                                IntegrationPanel.progressMonitor.updateConsole(
                                    "writeLineToConsoleString", 0, 0, sizeText, null, 0, 0);

                                // This is the GB needed for the whole mapping: 46 MB x 20 flats /
                                // 1024 is about 0.9 GB. The check below keeps 2 GB of free space
                                // in reserve on top of that.
                                CalibrationPanel.lightWeight = frameMegaBytes * loadedFlats / 1024.0;

                                // Example: 50 GB free and 0.9 GB needed passes; 2.5 GB free fails,
                                // because 2.5 - 2.0 = 0.5 is less than 0.9.
                                if (AstroPixelProcessor.freeSpaceGb - 2.0 < CalibrationPanel.lightWeight) {
                                    // Cancelled before and after the dialog. The dialog is shown
                                    // from this background thread and blocks it until the user
                                    // closes it.
                                    cancel(true);

                                    JTextArea message = new JTextArea();
                                    message.setEditable(false);
                                    message.setFont(AstroPixelProcessor.consoleFont);
                                    message.setBackground(Color.DARK_GRAY);
                                    message.setForeground(new Color(204, 255, 255));
                                    message.append(System.lineSeparator());
                                    message.append("There isn't enough free space on this harddisk partition");
                                    message.append(System.lineSeparator());
                                    message.append("for APP to perform it's task.");
                                    message.append(System.lineSeparator() + System.lineSeparator());
                                    message.append("Please make room on your harddrive or");
                                    message.append(System.lineSeparator() + System.lineSeparator());
                                    message.append("choose another harddisk partition with enough free space");
                                    message.append(System.lineSeparator() + System.lineSeparator());
                                    message.append("                      free space left in GBs: "
                                        + AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeSpaceGb));
                                    message.append(System.lineSeparator());
                                    message.append("harddisk space required for this task in GBs: "
                                        + AstroPixelProcessor.decimalFormat.format(CalibrationPanel.lightWeight));
                                    message.append(System.lineSeparator() + System.lineSeparator());

                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                        message,
                                        "Not enough free harddisk space",
                                        JOptionPane.WARNING_MESSAGE,
                                        AstroPixelProcessor.warningIcon);

                                    cancel(true);
                                } else {
                                    // On success a notice is queued for the event thread and this
                                    // thread carries on at once.
                                    SwingUtilities.invokeLater(new IntegrationSpaceNotice(this));
                                }

                                //Cancel if needed
                                if (isCancelled()) {
                                    aF_s.cancel(true);
                                    return null;
                                }

                                // The mapping is sized once, from the first flat: loadedFlats
                                // slots of frameSizeAllBands samples of dataType_s. Later flats of
                                // the group are written with the same size, so they must share the
                                // first flat's width, height, band count and type.
                                mappedFrames = new MemoryToFileMapper(
                                    fileMode,
                                    loadedFlats,
                                    frameSizeAllBands,
                                    dataType_s,
                                    false,
                                    null,
                                    1048576,
                                    false
                                );

                                // Each buffer holds one channel: byte flats get a byte and an int
                                // buffer, int flats an int buffer, float and double flats a float
                                // buffer, and ushort or short flats a short and an int buffer.
                                if (dataType_s == DataBuffer.TYPE_BYTE) {
                                    srcBufferByte_s = new byte[frameSizeInPixels_s];
                                    srcBufferInt_s = new int[frameSizeInPixels_s];
                                } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                                    if (dataType_s == DataBuffer.TYPE_INT) {
                                        srcBufferInt_s = new int[frameSizeInPixels_s];
                                    } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                        srcBufferFloat_s = new float[frameSizeInPixels_s];
                                    }
                                } else {
                                    srcBufferUShort_s = new short[frameSizeInPixels_s];
                                    srcBufferInt_s = new int[frameSizeInPixels_s];
                                }
                            }

                            // This is checked after every flat, so the task stops once free space
                            // drops under the 2 GB reserve while the mapping grows.
                            if (AstroPixelProcessor.freeSpaceGb - 2.0 < 0.0) {
                                cancel(true);

                                JTextArea message = new JTextArea();
                                message.setEditable(false);
                                message.setFont(AstroPixelProcessor.consoleFont);
                                message.setBackground(Color.DARK_GRAY);
                                message.setForeground(new Color(204, 255, 255));
                                message.append(System.lineSeparator());
                                message.append("There isn't enough free space on this harddisk partition");
                                message.append(System.lineSeparator());
                                message.append("for APP to perform it's task.");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("Please make room on your harddrive or");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("choose another harddisk partition with enough free space");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("                      free space left in GBs: "
                                    + AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeSpaceGb));
                                message.append(System.lineSeparator());
                                message.append("harddisk space required for this task in GBs: "
                                    + AstroPixelProcessor.decimalFormat.format(CalibrationPanel.lightWeight));
                                message.append(System.lineSeparator() + System.lineSeparator());

                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                    message,
                                    "Not enough free harddisk space",
                                    JOptionPane.WARNING_MESSAGE,
                                    AstroPixelProcessor.warningIcon);

                                cancel(true);
                            }

                            //Cancel if needed
                            if (isCancelled()) {
                                aF_s.cancel(true);
                                return null;
                            }

                            String writingText = "2) CALIBRATE: writing flat " + (flatIndex + 1) + " of " + loadedFlats
                                + " to flat file mapping...";
                            ConsolePanel.writeLine(writingText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, writingText, null, 0, 0);

                            //Write all channels of this flat to the file mapping.
                            if (dataType_s == DataBuffer.TYPE_BYTE) {
                                // Channels are copied out one at a time by a ByteChannelLoader on
                                // secondaryExecutor, and each is written to the mapping before the
                                // next starts.
                                for (int ci = 0; ci < bands_s; ci++) {
                                    ByteChannelLoader chanLoader = new ByteChannelLoader(
                                        ci,
                                        srcBufferByte_s,
                                        imageAndMetadata
                                    );
                                    AstroPixelProcessor.secondaryExecutor.submit(chanLoader);

                                    while (!chanLoader.isDone()) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException ignore) {
                                            chanLoader.cancel(true);
                                            cancel(true);
                                        }
                                    }

                                    try {
                                        // The loader's returned array replaces the buffer, so the
                                        // write below and the next channel both use that array.
                                        srcBufferByte_s = (byte[]) chanLoader.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException ignore) {
                                        cancel(true);
                                    } catch (CancellationException ccx_ignore) {
                                        cancel(true);
                                    }

                                    if (isCancelled()) {
                                        aF_s.cancel(true);
                                        return null;
                                    }

                                    // Channel ci of flat flatIndex lands at offset ci *
                                    // frameSizeInPixels_s inside that flat's slot.
                                    mappedFrames.writeBytes(
                                        ci * frameSizeInPixels_s,
                                        srcBufferByte_s.length,
                                        srcBufferByte_s,
                                        flatIndex
                                    );
                                }
                            } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                                if (dataType_s == DataBuffer.TYPE_INT) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        IntChannelLoader chanLoader = new IntChannelLoader(
                                            ci,
                                            srcBufferInt_s,
                                            imageAndMetadata
                                        );
                                        AstroPixelProcessor.secondaryExecutor.submit(chanLoader);

                                        while (!chanLoader.isDone()) {
                                            try {
                                                Thread.sleep(1);
                                            } catch (InterruptedException ignore) {
                                                chanLoader.cancel(true);
                                                cancel(true);
                                            }
                                        }

                                        try {
                                            srcBufferInt_s = (int[]) chanLoader.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException ignore) {
                                            cancel(true);
                                        } catch (CancellationException ccx_ignore) {
                                            cancel(true);
                                        }

                                        if (isCancelled()) {
                                            aF_s.cancel(true);
                                            return null;
                                        }

                                        mappedFrames.writeInts(
                                            ci * frameSizeInPixels_s,
                                            srcBufferInt_s.length,
                                            srcBufferInt_s,
                                            flatIndex
                                        );
                                    }
                                } else if (dataType_s == DataBuffer.TYPE_FLOAT) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        // This branch waits with Future.get instead of polling
                                        // isDone.
                                        Future chanFuture = AstroPixelProcessor.secondaryExecutor.submit(
                                            new FloatChannelLoader(ci, srcBufferFloat_s, imageAndMetadata));

                                        try {
                                            chanFuture.get();
                                        } catch (InterruptedException | CancellationException ignore) {
                                            // The interrupt flag is set again so that the
                                            // isInterrupted check below ends the task.
                                            Thread.currentThread().interrupt();
                                        } catch (ExecutionException ignore) {
                                            ModuleErrorDialog.showModuleError(ignore, "LoadImageChannelToOneDFloatArray");
                                            Thread.currentThread().interrupt();
                                        }

                                        // Unlike the other data types, this branch reacts to the
                                        // thread's interrupt flag rather than to isCancelled.
                                        if (Thread.currentThread().isInterrupted()) {
                                            chanFuture.cancel(true);
                                            aF_s.cancel(true);
                                            return null;
                                        }

                                        // The float loader fills srcBufferFloat_s itself; the
                                        // Future's value is not read, and the buffer is written
                                        // straight after.
                                        mappedFrames.writeFloats(
                                            ci * frameSizeInPixels_s,
                                            srcBufferFloat_s.length,
                                            srcBufferFloat_s,
                                            flatIndex
                                        );
                                    }
                                } else if (dataType_s == DataBuffer.TYPE_DOUBLE) {
                                    // Double rasters are read sample by sample and narrowed to
                                    // float, so the mapping holds them at float precision.
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        // Double rasters have no channel loader here and are
                                        // copied on this thread, row by row.
                                        for (int y = 0; y < naturalY_s; y++) {
                                            //Start of every row.
                                            int addant = y * naturalX_s;

                                            for (int x = 0; x < naturalX_s; x++) {
                                                // Example: with width 100, the sample at x 10, y 2
                                                // goes to index 210.
                                                srcBufferFloat_s[x + addant]
                                                    = (float) ((BufferedImage) imageAndMetadata[1]).
                                                    getRaster().getSampleDouble(x, y, ci);
                                            }
                                        }

                                        mappedFrames.writeFloats(
                                            ci * frameSizeInPixels_s,
                                            srcBufferFloat_s.length,
                                            srcBufferFloat_s,
                                            flatIndex
                                        );
                                    }
                                }
                            } else {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    ShortChannelLoader chanLoader = new ShortChannelLoader(
                                        ci,
                                        srcBufferUShort_s,
                                        imageAndMetadata
                                    );
                                    AstroPixelProcessor.secondaryExecutor.submit(chanLoader);

                                    while (!chanLoader.isDone()) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException ignore) {
                                            chanLoader.cancel(true);
                                            cancel(true);
                                        }
                                    }

                                    try {
                                        srcBufferUShort_s = (short[]) chanLoader.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException ignore) {
                                        cancel(true);
                                    } catch (CancellationException ccx_ignore) {
                                        cancel(true);
                                    }

                                    if (isCancelled()) {
                                        aF_s.cancel(true);
                                        return null;
                                    }

                                    mappedFrames.writeShorts(
                                        ci * frameSizeInPixels_s,
                                        srcBufferUShort_s.length,
                                        srcBufferUShort_s,
                                        flatIndex
                                    );
                                }
                            }

                            //Wait for the analysis of this flat.
                            while (!aF_s.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                    // On interrupt the analysis is cancelled and its self-listener
                                    // removed before returning null.
                                    aF_s.cancel(true);
                                    aF_s.removePropertyChangeListener(aF_s);
                                    return null;
                                }
                            }

                            // Taken before flatIndex moves on, so it marks the start of this
                            // flat's analysis. Example: 1 group, 4 flats, flatIndex 2: (5 + 45 x
                            // 0.5) x 0.8 + 10 = 32.
                            int analysisProgress = (int) ((((5.0 * groupShare + 45.0 * (flatIndex * flatShare) * groupShare
                                + (group - 1) * groupShare * 100.0) * 0.8 + 10.0)
                                / 100.0 * CalibrationPanel.progressStep
                                + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                            if (analysisProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                actualProgress = analysisProgress;
                                setProgress(Math.min(analysisProgress, 100));
                            }

                            try {
                                //resultSet[0][x] = location; resultSet[1][x] = dispersion
                                flatAnalysisResult[flatIndex] = (Object[][]) aF_s.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "AnalyseFlatTask");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                return null;
                            }

                            aF_s.removePropertyChangeListener(aF_s);

                            // Copied only for the console report; normalization later reads
                            // flatAnalysisResult through medianFlats.
                            double[] flatLocation = new double[bandCount];
                            double[] flatDispersion = new double[bandCount];

                            for (int b = 0; b < bandCount; b++) {
                                // The casts need the analysis to return boxed Double values in
                                // both rows.
                                flatLocation[b] = (Double) flatAnalysisResult[flatIndex][0][b];
                                flatDispersion[b] = (Double) flatAnalysisResult[flatIndex][1][b];
                            }

                            // Advanced after the analysis is stored, so the report below counts
                            // the flats done, as in "got analytical results of 3 of 12 flats".
                            flatIndex++;

                            if (isCancelled()) {
                                return null;
                            }

                            String DetailedLoadingText_s = "";

                            for (int b = 0; b < bandCount; b++) {
                                DetailedLoadingText_s = DetailedLoadingText_s + "2) CALIBRATE: location of flat "
                                    + NumberFormatter.format(flatLocation[b], 10) + " dispersion of flat "
                                    + NumberFormatter.format(flatDispersion[b], 10) + System.lineSeparator();
                            }

                            String resultsText = "2) CALIBRATE: got analytical results of " + flatIndex + " of "
                                + loadedFlats + " flats." + System.lineSeparator() + DetailedLoadingText_s;
                            ConsolePanel.writeLine(resultsText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, resultsText, null, 0, 0);
                        }
                    }

                    FlatFieldWorker.clearCaches();

                    String detailsText = "2) CALIBRATE: calculating normalization details of flats...";
                    ConsolePanel.writeLine(detailsText);
                    IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString", 0, 0, detailsText, null, 0, 0);

                    // For every flat, normalizationDetails[0] holds the median location and
                    // dispersion and that flat's own location and dispersion, per channel.
                    Object[] normalizationDetails = medianFlats(flatAnalysisResult);

                    if (isCancelled()) {
                        return null;
                    }

                    // Marks the end of analysis: 5 + 45 units of the group's 100.
                    int detailsProgress = (int) ((((5.0 * groupShare + 45.0 * groupShare
                        + (group - 1) * groupShare * 100.0) * 0.8 + 10.0)
                        / 100.0 * CalibrationPanel.progressStep
                        + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                    if (detailsProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        actualProgress = detailsProgress;
                        setProgress(Math.min(detailsProgress, 100));
                    }

                    String normalizingText = "2) CALIBRATE: normalizing all flats in file mapping...";
                    ConsolePanel.writeLine(normalizingText);
                    IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString", 0, 0, normalizingText, null, 0, 0);

                    //Two buffers, so one flat can be loaded while another is normalized.
                    float[] srcBufferFloat_s_cur = new float[frameSizeInPixels_s];
                    float[] srcBufferFloat_s_prev = new float[frameSizeInPixels_s];
                    // Holds the background normalizer of the odd flat from the previous pass; it
                    // is set back to null at the end of every pass.
                    ImageNormalizer normi_CopyTemp = null;

                    // Flats are handled two per pass. The even index frameCounter goes through
                    // srcBufferFloat_s_cur and the next odd index through srcBufferFloat_s_prev,
                    // so one flat is read from the mapping while the normalizer works on the
                    // other. For 5 flats the passes start at 0, 2 and 4.
                    for (int frameCounter = 0; frameCounter < loadedFlats; frameCounter += 2) {
                        // From the second pass on, the odd flat read into srcBufferFloat_s_prev
                        // during the previous pass is normalized here in the background as flat
                        // frameCounter - 1. On the first pass frameCounter - 1 is -1, so this is
                        // skipped.
                        if (frameCounter - 1 > 0 && frameCounter - 1 < loadedFlats) {
                            // At this point frameCounter equals the 1-based number of flat
                            // frameCounter - 1, so the message counts from 1 like the others.
                            String outputString__ = "2) CALIBRATE: normalizing flat " + frameCounter + " of "
                                + loadedFlats + " from flat file mapping...";
                            ConsolePanel.writeLine(outputString__);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, outputString__, null, 0, 0);

                            normi_CopyTemp = new ImageNormalizer(
                                null,
                                true,
                                (Object[][]) normalizationDetails[0],
                                frameCounter - 1,
                                normalizeMethod,
                                false,
                                isCfa,
                                demosaicMode_,
                                srcBufferFloat_s_prev,
                                naturalX_s,
                                naturalY_s,
                                maxRang_s
                            );
                            // Submitted before flat frameCounter is read from the mapping, so the
                            // read and this normalization overlap.
                            AstroPixelProcessor.secondaryExecutor.submit(normi_CopyTemp);
                        }

                        String loadText = "2) CALIBRATE: loading flat " + (frameCounter + 1) + " of " + loadedFlats
                            + " from flat file mapping...";
                        ConsolePanel.writeLine(loadText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, loadText, null, 0, 0);

                        // The mapping is read back as floats whatever type it stores; the read
                        // method is picked from dataType_s in the same way the write methods were.
                        if (dataType_s == DataBuffer.TYPE_BYTE) {
                            for (int ci = 0; ci < bands_s; ci++) {
                                if (isCancelled()) {
                                    return null;
                                }

                                mappedFrames.readBytesAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                    frameCounter, srcBufferFloat_s_cur);
                            }
                        } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                            if (dataType_s == DataBuffer.TYPE_INT) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    if (isCancelled()) {
                                        return null;
                                    }

                                    mappedFrames.readIntsAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                        frameCounter, srcBufferFloat_s_cur);
                                }
                            } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    if (isCancelled()) {
                                        return null;
                                    }

                                    mappedFrames.readFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                        frameCounter, srcBufferFloat_s_cur);
                                }
                            }
                        } else {
                            for (int ci = 0; ci < bands_s; ci++) {
                                if (isCancelled()) {
                                    return null;
                                }

                                mappedFrames.readShortsAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                    frameCounter, srcBufferFloat_s_cur);
                            }
                        }

                        //Wait for the normalizer of the previous flat.
                        if (frameCounter - 1 > 0 && frameCounter - 1 < loadedFlats) {
                            // normi_CopyTemp is only non-null when the same condition submitted it
                            // earlier in this pass, so both conditions have to stay identical.
                            while (!normi_CopyTemp.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                    // On interrupt the pending normalizer is cancelled and the
                                    // method returns without writing that flat back.
                                    normi_CopyTemp.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                srcBufferFloat_s_prev = (float[]) ((Object[]) normi_CopyTemp.get())[0];
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "ImageNormalizer");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                return null;
                            }

                            // The odd flat normalized in the background goes back into its own
                            // slot, frameCounter - 1, with the floats converted to the stored
                            // type.
                            if (dataType_s == DataBuffer.TYPE_BYTE) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloatsAsBytes(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter - 1);
                                }
                            } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                                if (dataType_s == DataBuffer.TYPE_INT) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        mappedFrames.writeFloatsAsInts(ci * frameSizeInPixels_s,
                                            srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter - 1);
                                    }
                                } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        mappedFrames.writeFloats(ci * frameSizeInPixels_s,
                                            srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter - 1);
                                    }
                                }
                            } else {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloatsAsShorts(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter - 1);
                                }
                            }
                        }

                        String normalizeText = "2) CALIBRATE: normalizing flat " + (frameCounter + 1) + " of "
                            + loadedFlats + " from flat file mapping...";
                        ConsolePanel.writeLine(normalizeText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, normalizeText, null, 0, 0);

                        ImageNormalizer normi = new ImageNormalizer(
                            null,
                            true,
                            (Object[][]) normalizationDetails[0],
                            frameCounter,
                            normalizeMethod,
                            false,
                            isCfa,
                            demosaicMode_,
                            srcBufferFloat_s_cur,
                            naturalX_s,
                            naturalY_s,
                            maxRang_s
                        );
                        // While normi runs, the next odd flat is read into srcBufferFloat_s_prev.
                        // It is handled either in the next pass or by the last-flat branch below.
                        AstroPixelProcessor.secondaryExecutor.submit(normi);

                        //Load the next flat while this one is normalized.
                        if (frameCounter + 1 < loadedFlats) {
                            String nextText = "2) CALIBRATE: loading flat " + (frameCounter + 1 + 1) + " of "
                                + loadedFlats + " from flat file mapping...";
                            // frameCounter + 2 is the 1-based number of flat frameCounter + 1.
                            ConsolePanel.writeLine(nextText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, nextText, null, 0, 0);

                            if (dataType_s == DataBuffer.TYPE_BYTE) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    if (isCancelled()) {
                                        return null;
                                    }

                                    // This read fills srcBufferFloat_s_prev, the buffer the next
                                    // pass normalizes as flat frameCounter + 1.
                                    mappedFrames.readBytesAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                        frameCounter + 1, srcBufferFloat_s_prev);
                                }
                            } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                                if (dataType_s == DataBuffer.TYPE_INT) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        if (isCancelled()) {
                                            return null;
                                        }

                                        mappedFrames.readIntsAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                            frameCounter + 1, srcBufferFloat_s_prev);
                                    }
                                } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        if (isCancelled()) {
                                            return null;
                                        }

                                        mappedFrames.readFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                            frameCounter + 1, srcBufferFloat_s_prev);
                                    }
                                }
                            } else {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    if (isCancelled()) {
                                        return null;
                                    }

                                    mappedFrames.readShortsAsFloats(ci * frameSizeInPixels_s, frameSizeInPixels_s,
                                        frameCounter + 1, srcBufferFloat_s_prev);
                                }
                            }
                        }

                        // The even flat must be finished before its buffer is written back and
                        // before the next pass reads into srcBufferFloat_s_cur again.
                        while (!normi.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                                normi.cancel(true);
                                return null;
                            }
                        }

                        try {
                            srcBufferFloat_s_cur = (float[]) ((Object[]) normi.get())[0];
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "ImageNormalizer");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        normi_CopyTemp = null;

                        if (isCancelled()) {
                            return null;
                        }

                        // Example: 1 group, 4 flats, end of the pass starting at 0: (5 + 45 + 20 x
                        // 0.25) x 0.8 + 10 = 54.
                        int correctFlatChannelProgress = (int) ((((5.0 * groupShare + 45.0 * groupShare
                            + 20.0 * ((frameCounter + 1) * flatShare) * groupShare
                            + (group - 1) * groupShare * 100.0) * 0.8 + 10.0)
                            / 100.0 * CalibrationPanel.progressStep
                            + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                        if (correctFlatChannelProgress != actualProgress
                            && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            actualProgress = correctFlatChannelProgress;
                            setProgress(Math.min(correctFlatChannelProgress, 100));
                        }

                        String writeBackText = "2) CALIBRATE: writing normalized flat " + (frameCounter + 1) + " of "
                            + loadedFlats + " back to flat file mapping...";
                        ConsolePanel.writeLine(writeBackText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, writeBackText, null, 0, 0);

                        // Normalized floats go back in the flat's stored type, at the same
                        // per-channel offsets used when the mapping was filled.
                        if (dataType_s == DataBuffer.TYPE_BYTE) {
                            for (int ci = 0; ci < bands_s; ci++) {
                                mappedFrames.writeFloatsAsBytes(ci * frameSizeInPixels_s,
                                    srcBufferFloat_s_cur.length, srcBufferFloat_s_cur, frameCounter);
                            }
                        } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                            if (dataType_s == DataBuffer.TYPE_INT) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloatsAsInts(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_cur.length, srcBufferFloat_s_cur, frameCounter);
                                }
                            } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloats(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_cur.length, srcBufferFloat_s_cur, frameCounter);
                                }
                            }
                        } else {
                            for (int ci = 0; ci < bands_s; ci++) {
                                mappedFrames.writeFloatsAsShorts(ci * frameSizeInPixels_s,
                                    srcBufferFloat_s_cur.length, srcBufferFloat_s_cur, frameCounter);
                            }
                        }

                        //The last flat of an even amount is normalized here.
                        if (frameCounter + 1 == loadedFlats - 1) {
                            // This is only reached when flat frameCounter + 1 is the final flat,
                            // which needs an even count. 4 flats trigger it on the pass starting
                            // at 2; 5 flats never do.
                            ImageNormalizer normiLast = new ImageNormalizer(
                                null,
                                true,
                                (Object[][]) normalizationDetails[0],
                                frameCounter + 1,
                                normalizeMethod,
                                false,
                                isCfa,
                                demosaicMode_,
                                srcBufferFloat_s_prev,
                                naturalX_s,
                                naturalY_s,
                                maxRang_s
                            );
                            // This completes the pattern for an even count. Traced for 4 flats:
                            // pass 0 normalizes 0 and reads 1; pass 2 normalizes 1 in the
                            // background and 2 in front, reads 3, and this branch normalizes 3, so
                            // each flat is handled once.
                            AstroPixelProcessor.secondaryExecutor.submit(normiLast);

                            while (!normiLast.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                    normiLast.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                srcBufferFloat_s_prev = (float[]) ((Object[]) normiLast.get())[0];
                            } catch (InterruptedException | CancellationException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "ImageNormalizer");
                                cancel(true);
                            }

                            normi_CopyTemp = null;

                            String lastWriteText = "2) CALIBRATE: writing normalized flat " + (frameCounter + 1 + 1)
                                + " of " + loadedFlats + " back to flat file mapping...";
                            ConsolePanel.writeLine(lastWriteText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, lastWriteText, null, 0, 0);

                            // Flat frameCounter + 1 goes back to its own slot, converted to the
                            // stored type like the others.
                            if (dataType_s == DataBuffer.TYPE_BYTE) {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloatsAsBytes(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter + 1);
                                }
                            } else if (dataType_s != DataBuffer.TYPE_USHORT && dataType_s != DataBuffer.TYPE_SHORT) {
                                if (dataType_s == DataBuffer.TYPE_INT) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        mappedFrames.writeFloatsAsInts(ci * frameSizeInPixels_s,
                                            srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter + 1);
                                    }
                                } else if (dataType_s == DataBuffer.TYPE_FLOAT | dataType_s == DataBuffer.TYPE_DOUBLE) {
                                    for (int ci = 0; ci < bands_s; ci++) {
                                        mappedFrames.writeFloats(ci * frameSizeInPixels_s,
                                            srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter + 1);
                                    }
                                }
                            } else {
                                for (int ci = 0; ci < bands_s; ci++) {
                                    mappedFrames.writeFloatsAsShorts(ci * frameSizeInPixels_s,
                                        srcBufferFloat_s_prev.length, srcBufferFloat_s_prev, frameCounter + 1);
                                }
                            }
                        }
                    }

                    // End of normalization: 5 + 45 + 20 units; integration fills the remaining 25
                    // of the group's 100.
                    int normalizedProgress = (int) ((((5.0 * groupShare + 45.0 * groupShare + 20.0 * groupShare
                        + (group - 1) * groupShare * 100.0) * 0.8 + 10.0) / 100.0
                        * CalibrationPanel.progressStep
                        + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                    if (normalizedProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        actualProgress = normalizedProgress;
                        setProgress(Math.min(normalizedProgress, 100));
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    //Describe the mapped flats for the integrator.
                    Object[] mappedFrameSettings = new Object[23];
                    // mappedFrameSettings describes the mapping: [1] data type, [2] flat count,
                    // [9]/[10] width and height, [11] pixels per channel, [12] bands, [13] to [17]
                    // the colour model parts, and [18] the maximum value from the first flat.
                    mappedFrameSettings[0] = null;
                    mappedFrameSettings[1] = dataType_s;
                    mappedFrameSettings[2] = loadedFlats;
                    mappedFrameSettings[3] = 0;
                    mappedFrameSettings[4] = false;
                    // Slot 8 gets a four-value int array of zeros; slots 5 to 7 stay null.
                    mappedFrameSettings[8] = new int[4];
                    mappedFrameSettings[9] = naturalX_s;
                    mappedFrameSettings[10] = naturalY_s;
                    mappedFrameSettings[11] = frameSizeInPixels_s;
                    mappedFrameSettings[12] = bands_s;
                    mappedFrameSettings[13] = cs_s;
                    mappedFrameSettings[14] = hasAlpha_s;
                    mappedFrameSettings[15] = alphaPreMultiplicated_s;
                    mappedFrameSettings[16] = transparency_s;
                    mappedFrameSettings[17] = baseColorModel_s;
                    mappedFrameSettings[18] = maxRang_s;
                    mappedFrameSettings[19] = null;
                    mappedFrameSettings[20] = null;
                    mappedFrameSettings[21] = null;
                    mappedFrameSettings[22] = null;

                    Object[][] mappedFrameIndex = new Object[loadedFlats][2];

                    // Every index entry points at slot f of the same mapping.
                    for (int f = 0; f < loadedFlats; f++) {
                        mappedFrameIndex[f][0] = f;
                        mappedFrameIndex[f][1] = mappedFrames.getMappingInfo();
                    }

                    // Here the integrator receives null loaders plus the mapping settings and
                    // mappedFrameIndex, with the same method, kappas, rejection method and
                    // rejection map flag as on the direct path.
                    IntegrationTask integrator = new IntegrationTask(null, false, mappedFrameSettings,
                        integrationMethod, CalibrationPanel.pixelCorrectionEnabled, kappaLow, kappaHigh, false, "none",
                        AstroPixelProcessor.frameTypes[1], rejectionFilter,
                        AstroPixelProcessor.integrationModes[0], null, false, saveRejectionMap, false, false,
                        false, -1, null, 0, outputString_, true, mappedFrameIndex,
                        false, null, 0.0);
                    Future future = AstroPixelProcessor.secondaryExecutor.submit(integrator);

                    // The disk space figure for the mapping is cleared once the integration is
                    // submitted.
                    CalibrationPanel.lightWeight = 0.0;

                    while (!future.isDone()) {
                        // Integration fills the last 25 units: an integrator progress of 100 adds
                        // 0.25 x 100 = 25.
                        int integrationProgress = (int) ((((5.0 * groupShare + 45.0 * groupShare + 20.0 * groupShare
                            + 0.25 * integrator.progressListener.getProgress() * groupShare
                            + (group - 1) * groupShare * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep
                            + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep)
                            * 90.0);

                        if (integrationProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            actualProgress = integrationProgress;
                            setProgress(Math.min(integrationProgress, 100));
                        }

                        // Interrupts are ignored here; cancellation is detected through the
                        // monitor and isCancelled below.
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                        }

                        if (IntegrationPanel.progressMonitor.isCancelled()) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            // The integrator is stopped through its own flag rather than through
                            // its Future.
                            integrator.setCancelled(true);
                            return null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    try {
                        results = (Object[]) future.get();
                    } catch (InterruptedException | CancellationException ignore) {
                        cancel(true);
                    } catch (ExecutionException ignore) {
                        ModuleErrorDialog.showModuleError(ignore, "Integrator");
                        cancel(true);
                    }

                    // A null result without an exception is treated as a failure and cancels the
                    // worker.
                    if (results == null) {
                        cancel(true);
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // The mapping is closed here only on success; on every early return done()
                    // closes it.
                    mappedFrames.close();
                    mappedFrames = null;
                    // The colour dispersion of the group's first flat is put into the master's
                    // result.
                    results[4] = colorDispersion_s;
                } else {
                    // Without normalization the loaders themselves go to the integrator, which
                    // loads the flats; no mapping is created on this path.
                    IntegrationTask integrator = new IntegrationTask(frameLoader, false, null, integrationMethod,
                        CalibrationPanel.pixelCorrectionEnabled, kappaLow, kappaHigh, false, "none",
                        AstroPixelProcessor.frameTypes[1], rejectionFilter, AstroPixelProcessor.integrationModes[0],
                        null, false, saveRejectionMap, false, false, false, -1, null, 0, outputString_, false, null,
                        false, null, 0.0);
                    Future future = AstroPixelProcessor.secondaryExecutor.submit(integrator);

                    // Reset before the integrator reports sizes; the check below fills it in once
                    // those are known.
                    CalibrationPanel.lightWeight = 0.0;

                    while (!future.isDone()) {
                        //Check the disk space once the frame sizes are known.
                        if (integrator.processed && !integrator.showProgress) {
                            // Example: 0.05 GB per flat and 30 flats give a 1.5 GB stack.
                            double stackSize = integrator.getByteSizeGb() * loadedFlats;

                            try {
                                // FAT32 cannot hold files over 4 GB, so a stack larger than that
                                // is stopped there. If the filesystem type cannot be read, the
                                // check is skipped and only a log entry is written.
                                if (stackSize > 4.0
                                    && Objects.equals(FileSystemUtil.getFileStoreType(MainWindow.workDirectory),
                                    "FAT32")) {
                                    new MessageDialog("Working directory uses FAT32 filesystem",
                                        "\nThe working directory is located on a FAT32 filesystem.\n\nPlease be aware that APP needs the possibility for each\nfile to be over 4GB, a FAT32 filesystem does not provide\nthis.\n\nPlease change the working directory to a different filesystem.\nDue to this, the stacking process will now be cancelled.\n\n")
                                        .show();
                                    integrator.setCancelled(true);
                                    integrator = null;
                                    return null;
                                }
                            } catch (IOException ignore) {
                                logger.warning("FileSystemType could not be determined, I/O error.");
                            }

                            double rejectionMapSize = 0.0;

                            if (saveRejectionMap) {
                                // The rejection map estimate is the per-flat pixel count in GB
                                // times the flat count; it stays 0 when no map is saved.
                                rejectionMapSize = integrator.getPixelCountGb() * loadedFlats;
                            }

                            // Example: a 1.5 GB stack plus 0.3 GB of rejection map needs 1.8 GB on
                            // top of the 2 GB reserve.
                            CalibrationPanel.lightWeight = stackSize + rejectionMapSize;

                            if (AstroPixelProcessor.freeSpaceGb - 2.0 < CalibrationPanel.lightWeight) {
                                // The integrator is flagged first, then the dialog blocks this
                                // thread until closed, then this worker cancels itself and the
                                // check at the end of the poll returns null.
                                integrator.setCancelled(true);

                                JTextArea message = new JTextArea();
                                message.setEditable(false);
                                message.setFont(AstroPixelProcessor.consoleFont);
                                message.setBackground(Color.DARK_GRAY);
                                message.setForeground(new Color(204, 255, 255));
                                message.append(System.lineSeparator());
                                message.append("There isn't enough free space on this harddisk partition");
                                message.append(System.lineSeparator());
                                message.append("for APP to perform it's task.");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("Please make room on your harddrive or");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("choose another harddisk partition with enough free space");
                                message.append(System.lineSeparator() + System.lineSeparator());
                                message.append("                      free space left in GBs: "
                                    + AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeSpaceGb));
                                message.append(System.lineSeparator());
                                message.append("harddisk space required for this task in GBs: "
                                    + AstroPixelProcessor.decimalFormat.format(CalibrationPanel.lightWeight));
                                message.append(System.lineSeparator() + System.lineSeparator());

                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                    message,
                                    "Not enough free harddisk space",
                                    JOptionPane.WARNING_MESSAGE,
                                    AstroPixelProcessor.warningIcon);

                                cancel(true);
                            } else {
                                // Marks the check as done so it runs once per integration.
                                integrator.showProgress = true;
                                SwingUtilities.invokeLater(new IntegrationSpaceNoticeTwo(this));
                            }
                        }

                        // Without normalization, the integrator gets 90 of the group's 100 after
                        // the 5 for setup. A finished integration of a single group gives (5 + 90)
                        // x 0.8 + 10 = 86.
                        int integrationProgress = (int) ((((5.0 * groupShare
                            + 0.9 * integrator.progressListener.getProgress() * groupShare
                            + (group - 1) * groupShare * 100.0) * 0.8 + 10.0)
                            / 100.0 * CalibrationPanel.progressStep
                            + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

                        if (integrationProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            actualProgress = integrationProgress;
                            setProgress(Math.min(integrationProgress, 100));
                        }

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                        }

                        // Checked on every poll, independent of the estimate, so a disk that fills
                        // during integration also stops the task.
                        if (AstroPixelProcessor.freeSpaceGb - 2.0 < 0.0) {
                            integrator.setCancelled(true);

                            JTextArea message = new JTextArea();
                            message.setEditable(false);
                            message.setFont(AstroPixelProcessor.consoleFont);
                            message.setBackground(Color.DARK_GRAY);
                            message.setForeground(new Color(204, 255, 255));
                            message.append(System.lineSeparator());
                            message.append("There isn't enough free space on this harddisk partition");
                            message.append(System.lineSeparator());
                            message.append("for APP to perform it's task.");
                            message.append(System.lineSeparator() + System.lineSeparator());
                            message.append("Please make room on your harddrive or");
                            message.append(System.lineSeparator() + System.lineSeparator());
                            message.append("choose another harddisk partition with enough free space");
                            message.append(System.lineSeparator() + System.lineSeparator());
                            message.append("                      free space left in GBs: "
                                + AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeSpaceGb));
                            message.append(System.lineSeparator());
                            message.append("harddisk space required for this task in GBs: "
                                + AstroPixelProcessor.decimalFormat.format(CalibrationPanel.lightWeight));
                            message.append(System.lineSeparator() + System.lineSeparator());

                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                message,
                                "Not enough free harddisk space",
                                JOptionPane.WARNING_MESSAGE,
                                AstroPixelProcessor.warningIcon);

                            cancel(true);
                        }

                        if (IntegrationPanel.progressMonitor.isCancelled()) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            integrator.setCancelled(true);
                            return null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    try {
                        results = (Object[]) future.get();
                    } catch (InterruptedException | CancellationException ignore) {
                        cancel(true);
                    } catch (ExecutionException ignore) {
                        ModuleErrorDialog.showModuleError(ignore, "Integrator");
                        cancel(true);
                    }

                    if (results == null) {
                        cancel(true);
                    }

                    if (isCancelled()) {
                        return null;
                    }
                }

                //Create a BadPixelMap from the integrated MasterFlat
                if (mode.equals(CalibrationPanel.onlyColdPixelModeKey) | mode.equals(CalibrationPanel.bothFlatModesKey)) {
                    // The BadPixelMap is built from the integrated master before the blur or model
                    // steps below change results[1].
                    String badPixelText = "2) CALIBRATE: creating BadPixelMap from masterflat...";
                    ConsolePanel.writeLine(badPixelText);
                    IntegrationPanel.progressMonitor.updateConsole(
                        "writeLineToConsoleString", 0, 0, badPixelText, null, 0, 0);

                    BufferedImage badPixelMap = null;

                    // Only "yes" and "no" are handled; any other value leaves badPixelMap null and
                    // nothing is added.
                    if (colorModeString.equals("yes")) {
                        // The CFA creator gets the integrated results, the group's pattern, the
                        // panel's hot pixel kappa and cold pixel fraction, and the stored frame
                        // filters and hole flag.
                        Future future = AstroPixelProcessor.secondaryExecutor.submit(new CfaMapCreator(
                            results, demosaicMode_, CalibrationPanel.hotPixelKappa,
                            CalibrationPanel.coldPixelFraction, false, true, frameFilters, useCfaHoles));

                        try {
                            badPixelMap = (BufferedImage) future.get();
                        } catch (InterruptedException | CancellationException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "BadPixelMapCFACreator");
                            cancel(true);
                        }

                        if (isCancelled()) {
                            future.cancel(true);
                            return null;
                        }
                    } else if (colorModeString.equals("no")) {
                        // The mono creator gets the same inputs without a pattern.
                        Future future = AstroPixelProcessor.secondaryExecutor.submit(new MonochromeMapCreator(
                            results, CalibrationPanel.hotPixelKappa, CalibrationPanel.coldPixelFraction,
                            false, true, frameFilters, useCfaHoles));

                        try {
                            badPixelMap = (BufferedImage) future.get();
                        } catch (InterruptedException | CancellationException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "BadPixelMapCreator");
                            cancel(true);
                        }

                        if (isCancelled()) {
                            future.cancel(true);
                            return null;
                        }
                    }

                    // A map is added only when one was built; a failed creator cancels the worker
                    // first, and the checks above return.
                    if (badPixelMap != null) {
                        // The entry holds the image data with the map as its image, then the
                        // filter, width and height.
                        Object[] badPixelEntry = new Object[4];
                        Object[] badPixelData = ImageDataCloner.cloneAndCrop(results, true);
                        badPixelData[1] = badPixelMap;
                        badPixelEntry[0] = badPixelData;
                        badPixelEntry[1] = flatFilter_;
                        badPixelEntry[2] = badPixelMap.getWidth();
                        badPixelEntry[3] = badPixelMap.getHeight();
                        // This method only appends to CalibrationPanel.pendingFrames; it does not
                        // read the list.
                        CalibrationPanel.pendingFrames.add(badPixelEntry);
                    }

                    if (mode.equals(CalibrationPanel.onlyColdPixelModeKey)) {
                        // In cold-pixel-only mode nothing is saved. masterFiles becomes null and
                        // the method returns null, leaving done() nothing to add to the frame
                        // list.
                        results = null;
                        masterFiles = null;
                    }
                }

                //Create and save the MasterFlat
                if (mode.equals(CalibrationPanel.onlyFlatModeKey) | mode.equals(CalibrationPanel.bothFlatModesKey)) {
                    // flatProcessingMode holds CalibrationPanel.flatProcessingMode.
                    // flatProcessingModes[6] selects the modelled flat, and every other value
                    // selects the blur path.
                    if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[6])) {
                        String modelText = "2) CALIBRATE: modelling integrated MasterFlat to Kang-Weiss model..";
                        ConsolePanel.writeLine(modelText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, modelText, null, 0, 0);

                        // CFA masters are demosaiced before modelling. After modelling they go
                        // through DemosaicerFAD and CfaImageCreator before the analysis.
                        if (colorModeString.equals("yes")) {
                            // The integrated CFA raster is demosaiced with the panel's algorithm
                            // and the group's pattern; results[50], when present, supplies a flag
                            // for the worker.
                            WritableRaster raster = ((BufferedImage) results[1]).getRaster();
                            boolean demosaicFlag = false;

                            if (results[50] != null) {
                                demosaicFlag = (Boolean) results[50];
                            }

                            DemosaicWorker demosaicWorker = new DemosaicWorker(raster,
                                CalibrationPanel.demosaicAlgorithm, demosaicMode_, true, demosaicFlag, false);
                            AstroPixelProcessor.secondaryExecutor.submit(demosaicWorker);

                            // Polled every millisecond; a cancel on the monitor or on this worker
                            // stops the demosaic.
                            while (!demosaicWorker.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    demosaicWorker.cancel(true);
                                    return null;
                                }
                            }

                            WritableRaster demosaicedRaster = null;

                            try {
                                demosaicedRaster = (WritableRaster) demosaicWorker.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "DemosaicRaster");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                return null;
                            }

                            // The demosaiced raster becomes an sRGB image and slot 3 is set to
                            // RGB, so the modelling below works per colour band.
                            results[1] = RasterImageFactory.createSRGBImage(demosaicedRaster);
                            results[3] = "RGB";
                        }

                        // Read after any demosaicing, so they describe the image that is actually
                        // modelled.
                        int numBands = ((BufferedImage) results[1]).getRaster().getNumBands();
                        int width = ((BufferedImage) results[1]).getWidth();
                        int height = ((BufferedImage) results[1]).getHeight();
                        String normalizationMode = AstroPixelProcessor.normalizationModes[1];
                        String orderMode = AstroPixelProcessor.scaleEstimators[1];

                        // The estimator works on results with normalizationModes[1] and
                        // scaleEstimators[1]; its getResults supplies the sample positions and
                        // per-band sample values used for the model.
                        NormalizationCalculator estimator = new NormalizationCalculator(results,
                            null, normalizationMode, orderMode, true, -1, -1, -1, true, 0, null, true);
                        Future future = AstroPixelProcessor.secondaryExecutor.submit(estimator);

                        try {
                            future.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "LokationAndScaleEstimateWorker");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // estimates[0] holds one x, y position per sample, and estimates[1] one
                        // value per band and sample.
                        Object[] estimates = estimator.getResults();
                        int[][] samplePositions = (int[][]) estimates[0];
                        double[][] sampleValues = (double[][]) estimates[1];
                        int sampleCount = samplePositions.length;

                        //Per band: x, y and value of each sample
                        double[][][] vignetteSamples = new double[numBands][sampleCount][3];

                        // All bands share the sample positions; only the value differs per band.
                        for (int b = 0; b < numBands; b++) {
                            for (int s = 0; s < sampleCount; s++) {
                                if (isCancelled()) {
                                    return null;
                                }

                                vignetteSamples[b][s][0] = samplePositions[s][0];
                                vignetteSamples[b][s][1] = samplePositions[s][1];
                                vignetteSamples[b][s][2] = sampleValues[b][s];
                            }
                        }

                        // Each band's model is written into image, the result of
                        // ImageOps.copyImage on the master; results[1] is not written by this
                        // loop.
                        BufferedImage image = ImageOps.copyImage((BufferedImage) results[1], true);
                        double[] modelPeaks = new double[numBands];
                        VignetteModelWorker[] models = new VignetteModelWorker[numBands];

                        // All band models run at once and are collected in band order below.
                        for (int b = 0; b < numBands; b++) {
                            models[b] = new VignetteModelWorker(vignetteSamples[b], width, height, 3);
                            // execute() starts every band's model at once on SwingWorker's own
                            // executor, not on secondaryExecutor.
                            models[b].execute();
                        }

                        for (int b = 0; b < numBands; b++) {
                            while (!models[b].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                // On cancel, every model still running is stopped before
                                // returning.
                                if (isCancelled()) {
                                    // Entries of bands already collected are null, hence the null
                                    // test before cancelling.
                                    for (int m = 0; m < numBands; m++) {
                                        if (models[m] != null) {
                                            if (!models[m].isDone()) {
                                                models[m].cancel(true);
                                            }

                                            models[m] = null;
                                        }
                                    }

                                    return null;
                                }
                            }

                            double[][] modelParameters = null;

                            try {
                                modelParameters = (double[][]) models[b].get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "ModelVignetteFunctionGaussianApproximation");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                for (int m = 0; m < numBands; m++) {
                                    if (models[m] != null && !models[m].isDone()) {
                                        models[m].cancel(true);
                                    }
                                }

                                return null;
                            }

                            String modelType = models[b].getModelType();
                            // The model is evaluated over the full width x height and replaces
                            // band b of image.
                            double[] modelValues = models[b].renderModel(0, width, 0, height, modelParameters, modelType);
                            image.getRaster().setSamples(0, 0, width, height, b, modelValues);
                            modelPeaks[b] = models[b].getModelPeak(modelParameters, modelType);
                            models[b] = null;
                        }

                        if (colorModeString.equals("yes")) {
                            DemosaicerFAD holeFixer = new DemosaicerFAD(demosaicMode_, image, 3);
                            AstroPixelProcessor.secondaryExecutor.submit(holeFixer);

                            while (!holeFixer.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    holeFixer.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                image = holeFixer.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "CFAHoleFixxer");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                return null;
                            }

                            CfaImageCreator cfaCreator = new CfaImageCreator(image);
                            AstroPixelProcessor.secondaryExecutor.submit(cfaCreator);

                            while (!cfaCreator.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    cfaCreator.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                image = cfaCreator.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "CFAImageCreator");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                return null;
                            }
                        }

                        // Only slots 1, 4, 5 and 15 are filled. The peaks are passed to the saver
                        // where the blur path passes channelLevels.
                        Object[] modelledFlat = new Object[52];
                        modelledFlat[1] = image;
                        modelledFlat[4] = results[4];
                        modelledFlat[5] = modelPeaks;
                        modelledFlat[15] = results[15];

                        String analyseText = "2) CALIBRATE: analysing modelled MasterFlat...";
                        ConsolePanel.writeLine(analyseText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, analyseText, null, 0, 0);

                        // The statistics come from the modelled data in modelledFlat, not from the
                        // integrated master.
                        FlatFrameAnalysisWorker analyser = new FlatFrameAnalysisWorker(modelledFlat, colorModeString, demosaicMode_);
                        AstroPixelProcessor.secondaryExecutor.submit(analyser);

                        while (!analyser.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }

                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                analyser.cancel(true);
                                return null;
                            }
                        }

                        Object[][] flatStatistics = null;

                        try {
                            flatStatistics = analyser.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "MasterFlatFrameAnalyser");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        // A null analysis without an exception is treated as a failure and cancels
                        // the worker.
                        if (flatStatistics == null) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // The statistics record how many flats went into this master.
                        if (flatsInGroup != 0) {
                            flatStatistics[0][4] = flatsInGroup;
                        }

                        // The tag marks modelled masters in the file name; masters from the blur
                        // path carry no tag.
                        String frameTag = "artificialFlat";
                        // Exposure is rounded to 6 decimals, so 0.12345678 s becomes 0.123457.
                        // Example name: ISO/gain 800.0, 0.5 s, filter L, 4144x2822 and no channels
                        // give "MF-IG_800.0-E_0.5s-L-4144x2822-artificialFlat".
                        double roundedExposure = Math.round(exposure * 1E06) / 1E06;
                        double isoForName = RoundingUtil.roundToPrecision(roundedIso);
                        String imgName = "MF-IG_" + isoForName + "-E_" + roundedExposure + "s-" + flatFilter_ + "-"
                            + natXAndY + "-" + frameTag + outputString_;

                        String savingText = "2) CALIBRATE: saving modelled MasterFlat: " + imgName;
                        ConsolePanel.writeLine(savingText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, savingText, null, 0, 0);

                        // Slot 15 gets a four-value int array of zeros just before saving; the
                        // rejection map save does the same.
                        modelledFlat[15] = new int[4];

                        // Saved as FITS of type frameTypes[7] with the peaks as levels, the
                        // statistics, the group's lists, integrationParams and the header taken
                        // from the first flat.
                        ImageSaverWorker imageSaverWorker = new ImageSaverWorker(false, false,
                            false, outputDirectory, false, imgName, false, "FITS", false, null, false, 0, false, null,
                            false, 72, true, modelledFlat, AstroPixelProcessor.frameTypes[7], colorModeString,
                            demosaicMode_, null, isoForName, flatFilter_, roundedExposure, modelPeaks, null, null, null,
                            null, null, null, flatStatistics, null, null, null, null, channels, sessions,
                            integrationParams, false, false, IntegrationHeader_);
                        imageSaverWorker.addPropertyChangeListener(imageSaverWorker);
                        AstroPixelProcessor.secondaryExecutor.submit(imageSaverWorker);

                        while (!imageSaverWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }

                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                imageSaverWorker.cancel(true);
                                return null;
                            }
                        }

                        // These settings were built for this group only; configureIntegration
                        // rebuilds them for the next one.
                        integrationParams = null;

                        try {
                            // Each group uses four slots: master file, channels, sessions and
                            // rejection map. done() reads them back in the same layout.
                            masterFiles[(group - 1) * 4] = imageSaverWorker.get();
                            masterFiles[(group - 1) * 4 + 1] = channels;
                            masterFiles[(group - 1) * 4 + 2] = sessions;
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        // The saver's results are cleared after its file is taken, and its
                        // listener is removed.
                        imageSaverWorker.clearResults();
                        imageSaverWorker.removePropertyChangeListener(imageSaverWorker);

                        if (isCancelled()) {
                            return null;
                        }

                        // The rejection map reuses the master's results array with the map as its
                        // image, so it has to be saved after the master.
                        if (saveRejectionMap) {
                            // Example: the master "MF-IG_800.0-E_0.5s-L-4144x2822-artificialFlat"
                            // gets the map "MF-IG_800.0-E_0.5s-L-4144x2822-artificialFlat-rm".
                            String rejectionMapName = imgName + "-rm";
                            // The image in results is replaced by ImageFactory.createByteImage,
                            // and the map is saved from results as type frameTypes[13] with colour
                            // mode no and an empty pattern.
                            results[1] = null;
                            results[1] = ImageFactory.createByteImage();

                            String rejectionText = "2) CALIBRATE: saving modelled MasterFlat RejectionMap: " + rejectionMapName;
                            ConsolePanel.writeLine(rejectionText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, rejectionText, null, 0, 0);

                            results[15] = new int[4];

                            ImageSaverWorker rejectionSaver = new ImageSaverWorker(false,
                                false, false, outputDirectory, false, rejectionMapName, false, "FITS", false, null,
                                false, 0, false, null, false, 72, true, results, AstroPixelProcessor.frameTypes[13],
                                "no", "", null, isoForName, flatFilter_, roundedExposure, null, null, null, null, null,
                                null, null, null, null, null, null, null, channels, sessions, null, false, false,
                                IntegrationHeader_);
                            rejectionSaver.addPropertyChangeListener(rejectionSaver);
                            AstroPixelProcessor.secondaryExecutor.submit(rejectionSaver);

                            while (!rejectionSaver.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    rejectionSaver.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                // Slot 3 of the group stays null when no rejection map is saved;
                                // done() tests for that before adding one.
                                masterFiles[(group - 1) * 4 + 3] = rejectionSaver.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "GeneralImageSaver");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            rejectionSaver.clearResults();
                            rejectionSaver.removePropertyChangeListener(rejectionSaver);

                            if (isCancelled()) {
                                return null;
                            }
                        }

                        results = null;

                        if (isCancelled()) {
                            return null;
                        }
                    } else if (!flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[6])) {
                        String blurText = "2) CALIBRATE: blur method on MasterFlat: " + flatProcessingMode;
                        ConsolePanel.writeLine(blurText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, blurText, null, 0, 0);

                        // flatProcessingModes[0] means no blur. [1] to [5] give blur levels 1 to
                        // 5, and any other value gives blur level 0.
                        if (!flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[0])) {
                            int blurLevel = 0;

                            if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[1])) {
                                blurLevel = 1;
                            } else if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[2])) {
                                blurLevel = 2;
                            } else if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[3])) {
                                blurLevel = 3;
                            } else if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[4])) {
                                blurLevel = 4;
                            } else if (flatProcessingMode.equals(AstroPixelProcessor.flatProcessingModes[5])) {
                                blurLevel = 5;
                            }

                            if (colorModeString.equals("yes")) {
                                // CFA masters use blurCfa with the group's pattern and mono
                                // masters use blur; any other colour mode leaves the master
                                // unblurred.
                                results[1] = new ImageBlurrer()
                                    .blurCfa((BufferedImage) results[1], demosaicMode_, blurLevel);
                            } else if (colorModeString.equals("no")) {
                                results[1] = new ImageBlurrer().blur((BufferedImage) results[1], blurLevel);
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        String analyseText = "2) CALIBRATE: analysing MasterFlat...";
                        ConsolePanel.writeLine(analyseText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, analyseText, null, 0, 0);

                        // The analysis runs on the blurred master held in results.
                        FlatFrameAnalysisWorker analyser = new FlatFrameAnalysisWorker(results, colorModeString, demosaicMode_);
                        AstroPixelProcessor.secondaryExecutor.submit(analyser);

                        while (!analyser.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }

                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                analyser.cancel(true);
                                return null;
                            }
                        }

                        Object[][] flatStatistics = null;

                        try {
                            flatStatistics = analyser.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "MasterFlatFrameAnalyser");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        if (flatStatistics == null) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        if (flatsInGroup != 0) {
                            flatStatistics[0][4] = flatsInGroup;
                        }

                        // These are the channel levels for the saved master: three values for a
                        // CFA master, one per band otherwise.
                        double[] channelLevels = null;

                        if (colorModeString.equals("yes")) {
                            // CFA levels come from the 2 x 2 or 6 x 6 sampling in
                            // getCfaChannelLocations; a colour mode other than yes or no leaves
                            // channelLevels null.
                            channelLevels = getCfaChannelLocations((BufferedImage) results[1], demosaicMode_);
                        } else if (colorModeString.equals("no")) {
                            channelLevels = getChannelLocations((BufferedImage) results[1]);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // Same six-decimal rounding of the last flat's exposure as on the modelled
                        // path.
                        double roundedExposure = Math.round(exposure * 1E06) / 1E06;
                        double isoForName = RoundingUtil.roundToPrecision(roundedIso);
                        // There is no tag here, so the name ends in "-" followed by the suffix,
                        // e.g. "MF-IG_800.0-E_0.5s-L-4144x2822-" without channels.
                        String imgName = "MF-IG_" + isoForName + "-E_" + roundedExposure + "s-" + flatFilter_ + "-"
                            + natXAndY + "-" + outputString_;

                        String savingText = "2) CALIBRATE: saving MasterFlat: " + imgName;
                        ConsolePanel.writeLine(savingText);
                        IntegrationPanel.progressMonitor.updateConsole(
                            "writeLineToConsoleString", 0, 0, savingText, null, 0, 0);

                        results[15] = new int[4];

                        ImageSaverWorker imageSaverWorker = new ImageSaverWorker(false, false,
                            false, outputDirectory, false, imgName, false, "FITS", false, null, false, 0, false, null,
                            false, 72, true, results, AstroPixelProcessor.frameTypes[7], colorModeString,
                            demosaicMode_, null, isoForName, flatFilter_, roundedExposure, channelLevels, null, null,
                            null, null, null, null, flatStatistics, null, null, null, null, channels, sessions,
                            integrationParams, false, false, IntegrationHeader_);
                        imageSaverWorker.addPropertyChangeListener(imageSaverWorker);
                        AstroPixelProcessor.secondaryExecutor.submit(imageSaverWorker);

                        while (!imageSaverWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }

                            if (IntegrationPanel.progressMonitor.isCancelled()) {
                                cancel(true);
                            }

                            if (isCancelled()) {
                                imageSaverWorker.cancel(true);
                                return null;
                            }
                        }

                        // Cleared after saving, as on the modelled path, so no group reuses
                        // another group's settings.
                        integrationParams = null;

                        try {
                            masterFiles[(group - 1) * 4] = imageSaverWorker.get();
                            masterFiles[(group - 1) * 4 + 1] = channels;
                            masterFiles[(group - 1) * 4 + 2] = sessions;
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException ignore) {
                            ModuleErrorDialog.showModuleError(ignore, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ccx_ignore) {
                            cancel(true);
                        }

                        imageSaverWorker.clearResults();
                        imageSaverWorker.removePropertyChangeListener(imageSaverWorker);

                        if (isCancelled()) {
                            return null;
                        }

                        if (saveRejectionMap) {
                            String rejectionMapName = imgName + "-rm";
                            results[1] = null;
                            results[1] = ImageFactory.createByteImage();

                            String rejectionText = "2) CALIBRATE: saving MasterFlat RejectionMap: " + rejectionMapName;
                            ConsolePanel.writeLine(rejectionText);
                            IntegrationPanel.progressMonitor.updateConsole(
                                "writeLineToConsoleString", 0, 0, rejectionText, null, 0, 0);

                            results[15] = new int[4];

                            ImageSaverWorker rejectionSaver = new ImageSaverWorker(false,
                                false, false, outputDirectory, false, rejectionMapName, false, "FITS", false, null,
                                false, 0, false, null, false, 72, true, results, AstroPixelProcessor.frameTypes[13],
                                "no", "", null, isoForName, flatFilter_, roundedExposure, null, null, null, null, null,
                                null, null, null, null, null, null, null, channels, sessions, null, false, false,
                                IntegrationHeader_);
                            rejectionSaver.addPropertyChangeListener(rejectionSaver);
                            AstroPixelProcessor.secondaryExecutor.submit(rejectionSaver);

                            while (!rejectionSaver.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ignore) {
                                }

                                if (IntegrationPanel.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }

                                if (isCancelled()) {
                                    rejectionSaver.cancel(true);
                                    return null;
                                }
                            }

                            try {
                                masterFiles[(group - 1) * 4 + 3] = rejectionSaver.get();
                            } catch (InterruptedException ignore) {
                                cancel(true);
                            } catch (ExecutionException ignore) {
                                ModuleErrorDialog.showModuleError(ignore, "GeneralImageSaver");
                                cancel(true);
                            } catch (CancellationException ccx_ignore) {
                                cancel(true);
                            }

                            rejectionSaver.clearResults();
                            rejectionSaver.removePropertyChangeListener(rejectionSaver);

                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        results = null;
                    }
                }
            }
        }

        // Final value of this step, e.g. (0.25 + 0.25) x 90 = 45 for progressStep 0.25 and
        // progressCounter 2.
        int finalProgress = (int) ((1.0 * CalibrationPanel.progressStep
            + (CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep) * 90.0);

        if (finalProgress != actualProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            actualProgress = finalProgress;
            setProgress(Math.min(finalProgress, 100));
        }

        // The result is null in cold-pixel-only mode. Otherwise it holds four entries per group,
        // with the rejection map entry null when none was saved.
        return masterFiles;
    }

    /**
     * Calculates the median location and dispersion of all flats per channel
     * and combines them with the values of each flat.
     *
     * @param flatAnalysisResult Per flat: [location/dispersion][channel].
     * @return Array with one entry: per flat a 6 x channels matrix.
     */
    private Object[] medianFlats(Object[][][] flatAnalysisResult) {
        // Only result[0] is used. Each perFlat row keeps its matrix in slot 0 and leaves slot 1
        // null.
        Object[] result = new Object[1];
        Object[][] perFlat = new Object[flatAnalysisResult.length][2];
        // At least one flat is required, and every flat must have as many channels as flat 0,
        // because flat 0 sizes these arrays.
        double[] medianLocation = new double[flatAnalysisResult[0][0].length];
        double[] medianDispersion = new double[flatAnalysisResult[0][0].length];

        // The channel count comes from flat 0, and each channel is sorted on its own.
        for (int c = 0; c < flatAnalysisResult[0][0].length; c++) {
            // Location and dispersion are kept as pairs, so sorting by location moves each
            // dispersion with its own flat.
            double[][] values = new double[flatAnalysisResult.length][2];

            for (int f = 0; f < flatAnalysisResult.length; f++) {
                values[f][0] = (Double) flatAnalysisResult[f][0][c];
                values[f][1] = (Double) flatAnalysisResult[f][1][c];
            }

            //Sort on location and take the middle flat
            Arrays.sort(values, Comparator.comparingDouble(value -> value[0]));
            // For an even flat count this takes the lower of the two middle flats, not their mean:
            // 4 flats give index 1 of 0..3, and 5 flats give index 2. The dispersion comes from
            // that same flat and is not sorted separately.
            int middle = (flatAnalysisResult.length - 1) / 2;

            if (middle < 0) {
                middle = 0;
            }

            // Location and dispersion of the chosen flat are taken together.
            medianLocation[c] = values[middle][0];
            medianDispersion[c] = values[middle][1];
        }

        for (int f = 0; f < flatAnalysisResult.length; f++) {
            // Rows 0 and 1 hold the median location and dispersion shared by all flats. Rows 2 and
            // 3 hold this flat's own values, and rows 4 and 5 stay zero.
            double[][] details = new double[6][flatAnalysisResult[0][0].length];

            for (int c = 0; c < flatAnalysisResult[0][0].length; c++) {
                details[0][c] = medianLocation[c];
                details[1][c] = medianDispersion[c];
                details[2][c] = (Double) flatAnalysisResult[f][0][c];
                details[3][c] = (Double) flatAnalysisResult[f][1][c];
                details[4] = new double[flatAnalysisResult[0][0].length];
                details[5] = new double[flatAnalysisResult[0][0].length];
            }

            // Example: 3 flats with locations 0.9, 0.7 and 0.8 in one channel give 0.8 in row 0
            // for every flat, while row 2 holds 0.9, 0.7 and 0.8 respectively.
            perFlat[f][0] = details;
        }

        result[0] = perFlat;
        return result;
    }

    /**
     * Runs after runCalibration ends. A null result adds nothing, and a cancelled or failed run
     * resets the calibration stage instead. The mapping is closed here because early returns skip
     * the close in runCalibration, and masterCreationDone is set on every path.
     */
    @Override
    public void done() {
        try {
            // get() returns the array from runCalibration, or throws CancellationException for a
            // cancelled worker and ExecutionException when runCalibration threw.
            Object[] masterFiles = (Object[]) get();

            // A null result, as in cold-pixel-only mode or after an early null return, adds
            // nothing to the frame list.
            if (masterFiles != null) {
                // Four entries per group, in the layout filled by runCalibration.
                int groups = masterFiles.length / 4;

                //Add the created MasterFlats and rejection maps to the frame list.
                for (int g = 0; g < groups; g++) {
                    // Each master is added on its own, as type frameTypes[7], with its group's
                    // channels and sessions.
                    File[] files = new File[1];
                    files[0] = (File) masterFiles[g * 4 + 0];
                    String[] channels = null;

                    if (masterFiles[g * 4 + 1] != null) {
                        channels = (String[]) masterFiles[g * 4 + 1];
                    }

                    String[] sessions = null;

                    if (masterFiles[g * 4 + 2] != null) {
                        sessions = (String[]) masterFiles[g * 4 + 2];
                    }

                    FrameListUpdater updater = new FrameListUpdater(false, files,
                        AstroPixelProcessor.frameTypes[7], false, false, false, false, channels, sessions, false);
                    updater.addPropertyChangeListener(updater);
                    // Each updater runs on the primary executor, the same executor whose queue
                    // runCalibration waits on before grouping.
                    AstroPixelProcessor.primaryExecutor.submit(updater);

                    // The rejection map is added as frameTypes[13], with the master's channels and
                    // sessions.
                    if (masterFiles[g * 4 + 3] != null) {
                        File[] rejectionFiles = new File[1];
                        rejectionFiles[0] = (File) masterFiles[g * 4 + 3];
                        FrameListUpdater rejectionUpdater = new FrameListUpdater(false, rejectionFiles,
                            AstroPixelProcessor.frameTypes[13], false, false, false, false, channels, sessions, false);
                        rejectionUpdater.addPropertyChangeListener(rejectionUpdater);
                        AstroPixelProcessor.primaryExecutor.submit(rejectionUpdater);
                    }
                }
            }
        } catch (InterruptedException ignore) {
            CalibrationPanel.masterCreationDone = true;
            // Any interrupted, failed or cancelled run also cancels the whole calibration stage
            // and resets the status.
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus("2) CALIBRATE");
        } catch (ExecutionException ignore) {
            CalibrationPanel.masterCreationDone = true;
            CalibrationPanel.cancelAllTasks();
            ModuleErrorDialog.showModuleError(ignore, "CreateMasterFlatTask");
            MainWindow.setStatus("2) CALIBRATE");
        } catch (CancellationException ccx_ignore) {
            CalibrationPanel.masterCreationDone = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus("2) CALIBRATE");
        }

        // Closes a mapping left open by an early return; after every group has finished normally
        // it is already null.
        if (mappedFrames != null) {
            mappedFrames.close();
            mappedFrames = null;
        }

        // Written after success, failure and cancellation alike.
        String finishedText = "2) CALIBRATE: MasterFlat creation is finished";
        ConsolePanel.writeLine(finishedText);

        // Skipped when the static monitor is null at this point; the console panel line above is
        // written either way.
        if (IntegrationPanel.progressMonitor != null) {
            IntegrationPanel.progressMonitor.updateConsole(
                "writeLineToConsoleString", 0, 0, finishedText, null, 0, 0);
        }

        CalibrationPanel.masterCreationDone = true;
    }

    /**
     * Calculates the location of the red, green and blue pixels of a CFA
     * image, for 2x2 Bayer patterns and 6x6 patterns.
     *
     * @param image The CFA image.
     * @param cfaPattern The CFA pattern of the image.
     * @return The locations of red, green and blue.
     */
    public static double[] getCfaChannelLocations(BufferedImage image, String cfaPattern) {
        // Only band 0 is read: the image is expected to hold the mosaic in one band. Each pixel is
        // sorted into red, green or blue by its place in the pattern, and
        // Statistics.maxBlockMedian then runs per colour.
        int width = image.getWidth();
        int height = image.getHeight();

        // Patterns containing "GGGG" or "GBRGGBGR" take the 6 x 6 path below; everything else is
        // treated as 2 x 2.
        if (!cfaPattern.contains("GGGG") && !cfaPattern.contains("GBRGGBGR")) {
            //2x2 Bayer pattern, offsets within one cell
            int secondGreenOffset = 0;
            int redOffset = 0;
            int firstGreenOffset = 0;
            int blueOffset = 0;

            // Offsets are flat sample indices within the cell, where + width means one row down.
            // RGGB with width 4 gives red 0, greens 1 and 4, and blue 5. An unknown 2 x 2 name
            // leaves all four at 0, so every colour reads the top-left pixel.
            if (cfaPattern.equals("RGGB")) {
                redOffset = 0;
                firstGreenOffset = 1;
                secondGreenOffset = width;
                blueOffset = width + 1;
            } else if (cfaPattern.equals("GBRG")) {
                // Example: GBRG with width 4 puts greens at 0 and 5, blue at 1 and red at 4.
                redOffset = width;
                firstGreenOffset = width + 1;
                secondGreenOffset = 0;
                blueOffset = 1;
            } else if (cfaPattern.equals("BGGR")) {
                redOffset = width + 1;
                firstGreenOffset = width;
                secondGreenOffset = 1;
                blueOffset = 0;
            } else if (cfaPattern.equals("GRBG")) {
                redOffset = 1;
                firstGreenOffset = 0;
                secondGreenOffset = width + 1;
                blueOffset = width;
            }

            // Example: 6000 x 4000 needs a 24,000,000-entry double buffer, about 183 MB.
            double[] samples = new double[width * height];
            image.getRaster().getSamples(0, 0, width, height, 0, samples);

            int evenHeight = height;

            // An odd last row or column is dropped so every cell is complete.
            if (height % 2 == 1) {
                // Example: 4001 rows become 4000, and the last row is not sampled.
                evenHeight--;
            }

            int evenWidth = width;

            if (width % 2 == 1) {
                evenWidth--;
            }

            // Example: 6000 x 4000 gives 6,000,000 cells. Red and blue are passed as 3000 x 2000,
            // and green, with two samples per cell, as 3000 x 4000.
            int cellCount = evenWidth * evenHeight / 4;
            double[] red = new double[cellCount];
            double[] green = new double[2 * cellCount];
            double[] blue = new double[cellCount];
            int cell = 0;

            // Cells start at even rows and columns, so the pattern is taken to begin at pixel 0,
            // 0.
            for (int y = 0; y < evenHeight; y += 2) {
                int rowStart = width * y;

                for (int x = 0; x < evenWidth; x += 2) {
                    // Example: width 4, cell at x 2, y 2: start 10, so RGGB reads red 10, greens
                    // 11 and 14, and blue 15.
                    int cellStart = x + rowStart;
                    int redIndex = cellStart + redOffset;
                    int firstGreenIndex = cellStart + firstGreenOffset;
                    int secondGreenIndex = cellStart + secondGreenOffset;
                    int blueIndex = cellStart + blueOffset;
                    red[cell] = samples[redIndex];
                    green[2 * cell] = samples[firstGreenIndex];
                    green[2 * cell + 1] = samples[secondGreenIndex];
                    blue[cell] = samples[blueIndex];
                    cell++;
                }
            }

            double[] locations = new double[3];
            // Green has two samples per cell, so it is passed with the full even height: 3000 x
            // 4000 for 6000 x 4000.
            locations[0] = Statistics.maxBlockMedian(red, evenWidth / 2, evenHeight / 2);
            locations[1] = Statistics.maxBlockMedian(green, evenWidth / 2, evenHeight);
            locations[2] = Statistics.maxBlockMedian(blue, evenWidth / 2, evenHeight / 2);
            return locations;
        }

        //6x6 pattern, offsets within one tile
        int greenOffset1 = 0;
        int greenOffset2 = 0;
        int greenOffset3 = 0;
        int greenOffset4 = 0;
        int greenOffset5 = 0;
        int greenOffset6 = 0;
        int greenOffset7 = 0;
        int greenOffset8 = 0;
        int greenOffset9 = 0;
        int greenOffset10 = 0;
        int greenOffset11 = 0;
        int greenOffset12 = 0;
        int greenOffset13 = 0;
        int greenOffset14 = 0;
        int greenOffset15 = 0;
        int greenOffset16 = 0;
        int greenOffset17 = 0;
        int greenOffset18 = 0;
        int greenOffset19 = 0;
        int greenOffset20 = 0;
        int redOffset1 = 0;
        int redOffset2 = 0;
        int redOffset3 = 0;
        int redOffset4 = 0;
        int redOffset5 = 0;
        int redOffset6 = 0;
        int redOffset7 = 0;
        int redOffset8 = 0;
        int blueOffset1 = 0;
        int blueOffset2 = 0;
        int blueOffset3 = 0;
        int blueOffset4 = 0;
        int blueOffset5 = 0;
        int blueOffset6 = 0;
        int blueOffset7 = 0;
        int blueOffset8 = 0;

        // These are offsets inside one 6 x 6 tile, as column + row x width. Each tile has 8 red,
        // 20 green and 8 blue pixels. An unlisted pattern leaves all offsets at 0.
        if (cfaPattern.equals("RBGGGGBRGGGGRBGG")) {
            // For this pattern row 0 of the tile reads R B G B R G from left to right, and the
            // offsets set here use each of the 36 tile positions exactly once.
            greenOffset1 = 4 + 5 * width;
            greenOffset2 = 5 * width;
            greenOffset3 = 1 + 5 * width;
            greenOffset4 = 3 + 5 * width;
            greenOffset5 = 5;
            greenOffset6 = 2;
            greenOffset7 = 4 + 1 * width;
            greenOffset8 = 1 * width;
            greenOffset9 = 1 + 1 * width;
            greenOffset10 = 3 + 1 * width;
            greenOffset11 = 4 + 2 * width;
            greenOffset12 = 2 * width;
            greenOffset13 = 1 + 2 * width;
            greenOffset14 = 3 + 2 * width;
            greenOffset15 = 5 + 3 * width;
            greenOffset16 = 2 + 3 * width;
            greenOffset17 = 4 + 4 * width;
            greenOffset18 = 4 * width;
            greenOffset19 = 1 + 4 * width;
            greenOffset20 = 3 + 4 * width;
            redOffset1 = 2 + 5 * width;
            redOffset2 = 4;
            redOffset3 = 0;
            redOffset4 = 2 + 1 * width;
            redOffset5 = 5 + 2 * width;
            redOffset6 = 1 + 3 * width;
            redOffset7 = 3 + 3 * width;
            redOffset8 = 5 + 4 * width;
            blueOffset1 = 5 + 5 * width;
            blueOffset2 = 1;
            blueOffset3 = 3;
            blueOffset4 = 5 + 1 * width;
            blueOffset5 = 2 + 2 * width;
            blueOffset6 = 4 + 3 * width;
            blueOffset7 = 3 * width;
            blueOffset8 = 2 + 4 * width;
        } else if (cfaPattern.equals("GBRGGBGRBGGRGBRG")) {
            // For this pattern row 0 of the tile reads G B G G R G from these offsets.
            greenOffset1 = 0;
            greenOffset2 = 2;
            greenOffset3 = 3;
            greenOffset4 = 5;
            greenOffset5 = 1 + 1 * width;
            greenOffset6 = 4 + 1 * width;
            greenOffset7 = 0 + 2 * width;
            greenOffset8 = 2 + 2 * width;
            greenOffset9 = 3 + 2 * width;
            greenOffset10 = 5 + 2 * width;
            greenOffset11 = 0 + 3 * width;
            greenOffset12 = 2 + 3 * width;
            greenOffset13 = 3 + 3 * width;
            greenOffset14 = 5 + 3 * width;
            greenOffset15 = 1 + 4 * width;
            greenOffset16 = 4 + 4 * width;
            greenOffset17 = 0 + 5 * width;
            greenOffset18 = 2 + 5 * width;
            greenOffset19 = 3 + 5 * width;
            greenOffset20 = 5 + 5 * width;
            redOffset1 = 4;
            redOffset2 = 1 * width;
            redOffset3 = 2 + 1 * width;
            redOffset4 = 4 + 2 * width;
            redOffset5 = 1 + 3 * width;
            redOffset6 = 3 + 4 * width;
            redOffset7 = 5 + 4 * width;
            redOffset8 = 1 + 5 * width;
            blueOffset1 = 1;
            blueOffset2 = 3 + 1 * width;
            blueOffset3 = 5 + 1 * width;
            blueOffset4 = 1 + 2 * width;
            blueOffset5 = 4 + 3 * width;
            blueOffset6 = 0 + 4 * width;
            blueOffset7 = 2 + 4 * width;
            blueOffset8 = 4 + 5 * width;
        } else if (cfaPattern.equals("GGGGBRGGGGRBGGGG")) {
            // For this pattern row 0 of the tile reads G G R G G B from these offsets.
            greenOffset1 = 4 + 4 * width;
            greenOffset2 = 4 * width;
            greenOffset3 = 1 + 4 * width;
            greenOffset4 = 3 + 4 * width;
            greenOffset5 = 5 + 5 * width;
            greenOffset6 = 2 + 5 * width;
            greenOffset7 = 4;
            greenOffset8 = 0;
            greenOffset9 = 1;
            greenOffset10 = 3;
            greenOffset11 = 4 + 1 * width;
            greenOffset12 = 1 * width;
            greenOffset13 = 1 + 1 * width;
            greenOffset14 = 3 + 1 * width;
            greenOffset15 = 5 + 2 * width;
            greenOffset16 = 2 + 2 * width;
            greenOffset17 = 4 + 3 * width;
            greenOffset18 = 3 * width;
            greenOffset19 = 1 + 3 * width;
            greenOffset20 = 3 + 3 * width;
            redOffset1 = 2 + 4 * width;
            redOffset2 = 4 + 5 * width;
            redOffset3 = 5 * width;
            redOffset4 = 2;
            redOffset5 = 5 + 1 * width;
            redOffset6 = 1 + 2 * width;
            redOffset7 = 3 + 2 * width;
            redOffset8 = 5 + 3 * width;
            blueOffset1 = 5 + 4 * width;
            blueOffset2 = 1 + 5 * width;
            blueOffset3 = 3 + 5 * width;
            blueOffset4 = 5;
            blueOffset5 = 2 + 1 * width;
            blueOffset6 = 4 + 2 * width;
            blueOffset7 = 2 * width;
            blueOffset8 = 2 + 3 * width;
        }

        //Skip a border around the image
        int leftMargin = 12;
        int rightMargin = 12;
        int topMargin = 12;
        int bottomMargin = 12;
        double[] samples = new double[width * height];
        image.getRaster().getSamples(0, 0, width, height, 0, samples);
        // Example: 6000 x 4000 leaves 5976 x 3976, trimmed to 5976 x 3972, which is 996 x 662
        // tiles. An image under 30 pixels wide or high yields no tiles and empty sample arrays.
        int usableHeight = height - bottomMargin - topMargin;
        // The usable area after the 12-pixel margins on each side.
        int usableWidth = width - rightMargin - leftMargin;
        int rows = usableHeight;

        if (rows % 6 != 0) {
            rows -= rows % 6;
        }

        int cols = usableWidth;

        if (cols % 6 != 0) {
            cols -= cols % 6;
        }

        int redCount = 0;
        int greenCount = 0;
        int blueCount = 0;

        // The first pass only counts samples, so the arrays get their exact size.
        for (int y = topMargin; y < topMargin + rows; y += 6) {
            int rowStart = width * y;

            for (int x = leftMargin; x < leftMargin + cols; x += 6) {
                int tileStart = x + rowStart;
                redCount += 8;
                greenCount += 20;
                blueCount += 8;
            }
        }

        // Sized from the counting pass; the filling pass below writes exactly this many samples.
        double[] red = new double[redCount];
        double[] green = new double[greenCount];
        double[] blue = new double[blueCount];
        int redPos = 0;
        int greenPos = 0;
        int bluePos = 0;

        // Tiles start at 12, a multiple of 6, so each tile lines up with the pattern origin at
        // pixel 0, 0.
        for (int y = topMargin; y < topMargin + rows; y += 6) {
            int rowStart = width * y;

            for (int x = leftMargin; x < leftMargin + cols; x += 6) {
                // Example: width 100, tile at x 12, y 18: start 1812, and offset 4 + 5 x width
                // gives 1812 + 504 = 2316.
                int tileStart = x + rowStart;
                int redPixel1 = tileStart + redOffset1;
                int redPixel2 = tileStart + redOffset2;
                int redPixel3 = tileStart + redOffset3;
                int redPixel4 = tileStart + redOffset4;
                int redPixel5 = tileStart + redOffset5;
                int redPixel6 = tileStart + redOffset6;
                int redPixel7 = tileStart + redOffset7;
                int redPixel8 = tileStart + redOffset8;
                int bluePixel1 = tileStart + blueOffset1;
                int bluePixel2 = tileStart + blueOffset2;
                int bluePixel3 = tileStart + blueOffset3;
                int bluePixel4 = tileStart + blueOffset4;
                int bluePixel5 = tileStart + blueOffset5;
                int bluePixel6 = tileStart + blueOffset6;
                int bluePixel7 = tileStart + blueOffset7;
                int bluePixel8 = tileStart + blueOffset8;
                int greenPixel1 = tileStart + greenOffset1;
                int greenPixel2 = tileStart + greenOffset2;
                int greenPixel3 = tileStart + greenOffset3;
                int greenPixel4 = tileStart + greenOffset4;
                int greenPixel5 = tileStart + greenOffset5;
                int greenPixel6 = tileStart + greenOffset6;
                int greenPixel7 = tileStart + greenOffset7;
                int greenPixel8 = tileStart + greenOffset8;
                int greenPixel9 = tileStart + greenOffset9;
                int greenPixel10 = tileStart + greenOffset10;
                int greenPixel11 = tileStart + greenOffset11;
                int greenPixel12 = tileStart + greenOffset12;
                int greenPixel13 = tileStart + greenOffset13;
                int greenPixel14 = tileStart + greenOffset14;
                int greenPixel15 = tileStart + greenOffset15;
                int greenPixel16 = tileStart + greenOffset16;
                int greenPixel17 = tileStart + greenOffset17;
                int greenPixel18 = tileStart + greenOffset18;
                int greenPixel19 = tileStart + greenOffset19;
                int greenPixel20 = tileStart + greenOffset20;
                red[redPos++] = samples[redPixel1];
                red[redPos++] = samples[redPixel2];
                red[redPos++] = samples[redPixel3];
                red[redPos++] = samples[redPixel4];
                red[redPos++] = samples[redPixel5];
                red[redPos++] = samples[redPixel6];
                red[redPos++] = samples[redPixel7];
                red[redPos++] = samples[redPixel8];
                green[greenPos++] = samples[greenPixel1];
                green[greenPos++] = samples[greenPixel2];
                green[greenPos++] = samples[greenPixel3];
                green[greenPos++] = samples[greenPixel4];
                green[greenPos++] = samples[greenPixel5];
                green[greenPos++] = samples[greenPixel6];
                green[greenPos++] = samples[greenPixel7];
                green[greenPos++] = samples[greenPixel8];
                green[greenPos++] = samples[greenPixel9];
                green[greenPos++] = samples[greenPixel10];
                green[greenPos++] = samples[greenPixel11];
                green[greenPos++] = samples[greenPixel12];
                green[greenPos++] = samples[greenPixel13];
                green[greenPos++] = samples[greenPixel14];
                green[greenPos++] = samples[greenPixel15];
                green[greenPos++] = samples[greenPixel16];
                green[greenPos++] = samples[greenPixel17];
                green[greenPos++] = samples[greenPixel18];
                green[greenPos++] = samples[greenPixel19];
                green[greenPos++] = samples[greenPixel20];
                blue[bluePos++] = samples[bluePixel1];
                blue[bluePos++] = samples[bluePixel2];
                blue[bluePos++] = samples[bluePixel3];
                blue[bluePos++] = samples[bluePixel4];
                blue[bluePos++] = samples[bluePixel5];
                blue[bluePos++] = samples[bluePixel6];
                blue[bluePos++] = samples[bluePixel7];
                blue[bluePos++] = samples[bluePixel8];
            }
        }

        double[] locations = new double[3];
        // Red is 8 of 36 pixels, i.e. 1/4.5, so dividing both sides by sqrt(4.5) gives dimensions
        // whose product is close to the sample count. Green is 20 of 36, i.e. 1/1.8. Example: 5976
        // x 3972 gives 5,274,816 red samples and red dimensions of 2817 x 1872.
        locations[0] = Statistics.maxBlockMedian(red, (int) Math.floor(cols / Math.sqrt(4.5)),
            (int) Math.floor(rows / Math.sqrt(4.5)));
        locations[1] = Statistics.maxBlockMedian(green, (int) Math.floor(cols / Math.sqrt(1.8)),
            (int) Math.floor(rows / Math.sqrt(1.8)));
        locations[2] = Statistics.maxBlockMedian(blue, (int) Math.floor(cols / Math.sqrt(4.5)),
            (int) Math.floor(rows / Math.sqrt(4.5)));
        return locations;
    }

    /**
     * Calculates the location of every band of an image.
     *
     * @param image The image.
     * @return The location per band.
     */
    public static double[] getChannelLocations(BufferedImage image) {
        // Every band is read into the same double buffer of width x height entries.
        int width = image.getWidth();
        int height = image.getHeight();
        double[] samples = new double[width * height];
        int numBands = image.getRaster().getNumBands();
        double[] locations = new double[numBands];

        for (int b = 0; b < numBands; b++) {
            // One buffer serves all bands; each band overwrites it before its estimate.
            image.getRaster().getSamples(0, 0, width, height, b, samples);
            // Each band is estimated over the full width and height, with no margin.
            locations[b] = Statistics.maxBlockMedian(samples, width, height);
        }

        return locations;
    }

    /**
     * Runs on the SwingWorker thread, and done() receives the returned array.
     */
    @Override
    protected Object doInBackground() {
        return runCalibration();
    }
}
