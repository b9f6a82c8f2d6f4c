/*
 * Loads one light frame into the image viewer on a background thread. run first reads the
 * processing choices from the shared AstroPixelProcessor controls and decides from the saved
 * settings and registration rows whether the frame counts as calibrated and registered. It then
 * makes sure calibration masters are matched or verified by polling Swing worker tasks, and builds
 * a FrameLoader with the masters found for the frame. It submits that loader to the secondary
 * executor and waits for it. On success it writes updated target areas back into
 * MainWindow.lightCalibrationDetails. It ends by queuing ProgressCompleteTask2,
 * CancelledLoadNotifier or FailedLoadNotifier, unless an interrupt makes run return early.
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
import com.dalrivio.registration.FrameRegistrar;

import java.awt.Color;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Loads a single light frame into the image viewer as a linear, calibrated and (if registration
 * parameters are found) registered image, using the integration mode selected in the user interface.
 */
public class FrameLoader2 implements Runnable
{

    private final String name;
    /**
     * Rows are indexed by frameIndex. Column 1 holds the frame type string, and column 2 holds the
     * File matched against the registration rows.
     */
    private final Object[][] frameRows;
    /**
     * Only column 6 of the frameIndex row is read, as a boolean that must be true for the frame to
     * count as calibrated.
     */
    private final Object[][] frameSettings;
    /**
     * Read as [frameIndex][0][4] for the registered flag and searched as [i][0][3] for the frame's
     * File; the whole array is also handed to FrameLoader.
     */
    private final Object[][][] registrationRows;
    /**
     * Indexes frameRows, frameSettings, registrationRows and MainWindow.frameTable alike, so all
     * four must have a row at this position.
     */
    private final int frameIndex;
    /**
     * Package-private so that CancelledLoadNotifier and FailedLoadNotifier can show its path.
     */
    final File frameFile;

    /**
     * @param name              name of the image to be loaded
     * @param frameFile         the frame to be loaded
     * @param frameRows         the frame table rows
     * @param frameSettings     the saved frame settings, optional (may be null)
     * @param registrationRows  the saved registration data, optional (may be null)
     * @param frameIndex        the row in the frame table to be loaded
     */
    public FrameLoader2(String name, File frameFile,
                        Object[][] frameRows, Object[][] frameSettings, Object[][][] registrationRows,
                        int frameIndex)
    {
        this.name = name;
        this.frameFile = frameFile;
        this.frameRows = frameRows;

        // Both branches store the argument unchanged. A null in either optional array just leaves
        // the frame uncalibrated in run.
        if (frameSettings != null)
        {
            this.frameSettings = frameSettings;
        }
        else
        {
            this.frameSettings = null;
        }
        if (registrationRows != null)
        {
            this.registrationRows = registrationRows;
        }
        else
        {
            this.registrationRows = null;
        }
        this.frameIndex = frameIndex;

        // Setting this shared flag is a side effect of construction alone, whether or not run is
        // ever executed.
        AstroPixelProcessor.imageViewerActive = true;
    }  //  FrameLoader2


    @Override
    public void run()
    {
        // Waits half a second before reading any controls. An interrupt during this wait ends run
        // with no message and no notifier.
        try {Thread.sleep(500L);}
        catch (InterruptedException iex){return;}

        ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Image Loader: "
                + frameFile.toString());

        // The type string from column 1 is mapped by MainWindow.frameTypeOf and handed to
        // FrameLoader as its path argument.
        String str1 = (String) frameRows[frameIndex][1];
        String path = MainWindow.frameTypeOf(str1);

        //rgb sliders
        double rmult = (double) RgbSliderPanel.redSlider.getValue()/1000D;
        // As with red above, each slider value is divided by 1000, so a slider at 1000 gives a
        // multiplier of 1.0 and one at 1250 gives 1.25.
        double gmult =  (double) RgbSliderPanel.greenSlider.getValue()/1000D;
        double bmult =  (double) RgbSliderPanel.blueSlider.getValue()/1000D;

        boolean alignVal;
        if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected())
        {
            alignVal = true;
        }
        else
        {
            alignVal = false;
        }

        boolean stackvalue;
        if (AstroPixelProcessor.stackCheckBox.isSelected())
        {
            stackvalue = true;
        }
        else
        {
            stackvalue = false;
        }

        // Read from forceCfaBox, the same box that later forces doDrizzle to 1.
        boolean drizzleChecked;
        if (AstroPixelProcessor.forceCfaBox.isSelected())
        {
            drizzleChecked = true;
        }
        else
        {
            drizzleChecked = false;
        }

        //selected demosaic method
        String demosaicMethodSelected = AstroPixelProcessor.demosaicComboBox.getItemAt
                (AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
        // Selections equal to modes 17 through 22 are replaced by mode 10 here. The
        // no-interpolation check and DrizzleHelper.drizzleModeLabel further down therefore only
        // ever see mode 10 in their place.
        if (demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[17]) ||
                demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[18]) ||
                demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[19]) ||
                demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[20]) ||
                demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[21]) ||
                demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[22]))
        {
            demosaicMethodSelected = DemosaicWorker.demosaicModes[10];
        }


        //selected frame filter
        String filterSelected;
        filterSelected = AstroPixelProcessor.cfaPatternComboBox.getItemAt
                (AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

        boolean denoise = false;
        if (AstroPixelProcessor.denoiseCheckBox.isSelected())
        {
            denoise = true;
        }
        // exposure, gamma and stretchFactor come from the cold-column, hot-column and hot-pixel
        // kappa combo boxes respectively, and go to FrameLoader under these names.
        double exposure = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt
                (AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
        boolean gainVal = false;
        if (AstroPixelProcessor.gainCheckBox.isSelected())
        {
            gainVal = true;
        }
        double gamma = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt
                (AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());
        boolean thresholded = false;
        if (AstroPixelProcessor.thresholdCheckBox.isSelected())
        {
            thresholded = true;
        }
        double stretchFactor = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt
                (AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

        int inputChannel = 0;

        //flip the image upside down if flag is set in the viewer
        boolean doFlip;
        if (AstroPixelProcessor.flipCheckBox.isSelected())
        {
            doFlip = true;
        }
        else
        {
            doFlip = false;
        }

        // chopMode, bayerPattern, raggedEdge and rawTent are fixed values passed straight through
        // to FrameLoader.
        String chopMode = AstroPixelProcessor.normalizationMethods[0];
        String bayerPattern = null;
        boolean raggedEdge = false;
        Object[] rawTent = null;

        //the frame counts as calibrated only if it was saved as calibrated and registered
        boolean isCalibrated = false;
        // Both optional arrays must be present; otherwise isCalibrated stays false and no
        // registration search or drizzle mode is applied.
        if (frameSettings != null && registrationRows != null)
        {
            // Each pass reads the same two cells, so only they decide the result. Both true gives
            // true; either false gives false and breaks. An empty settings row leaves false.
            for (int i = 0; i < frameSettings[frameIndex].length; i++)
            {
                if ((boolean) frameSettings[frameIndex][6] == true)
                {
                    if ((boolean) registrationRows[frameIndex][0][4] == true)
                    {
                        isCalibrated = true;
                    }
                    else
                    {
                        isCalibrated = false;
                        break;

                    }
                }
                else
                {
                    isCalibrated = false;
                    break;
                }
            }
        }

        // The mode from projectionComboBox is passed on as is; the integration mode that controls drizzle
        // comes from integrationModeComboBox below.
        String integrationMode = AstroPixelProcessor.projectionComboBox.getItemAt
                (AstroPixelProcessor.projectionComboBox.getSelectedIndex());
        // weightMode comes from the drizzle kernel combo box and is only passed on.
        String weightMode = AstroPixelProcessor.drizzleKernelComboBox.getItemAt
                (AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
        int frameRegisteredIndexVal = 0;
        boolean isThisImageRegistered = false;

        String rotSubModeSelected = AstroPixelProcessor.compositionComboBox.getItemAt
                (AstroPixelProcessor.compositionComboBox.getSelectedIndex());
        // Quick preview mode overrides the composition mode, resampling filter, integration mode
        // and enlarge factor with fixed entries, whatever the combo boxes show.
        if (AstroPixelProcessor.quickPreviewMode)
        {
            rotSubModeSelected = AstroPixelProcessor.compositionModes[0];
        }

        String resamplingFilter = AstroPixelProcessor.registrationInterpolationComboBox.getItemAt
                (AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
        if (AstroPixelProcessor.quickPreviewMode)
        {
            resamplingFilter = AstroPixelProcessor.resamplingFilterNames[1];
        }
        String nuosTechnique = "";
        if (AstroPixelProcessor.nuosCheckBox.isSelected())
        {
            nuosTechnique = "-NUOS";
        }
        // The NUOS suffix is only added to filters other than the first two names. For example, a
        // third filter "X" with NUOS ticked becomes "X-NUOS". Quick preview forces names[1], so it
        // is never suffixed.
        if (resamplingFilter.equals(AstroPixelProcessor.resamplingFilterNames[0]) | resamplingFilter.equals(AstroPixelProcessor.resamplingFilterNames[1]))
        {
            resamplingFilter = resamplingFilter;
        }
        else
        {
            resamplingFilter = resamplingFilter + nuosTechnique;
        }

        String integrationSelected;
        integrationSelected = AstroPixelProcessor.integrationModeComboBox.getItemAt
                (AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
        if (AstroPixelProcessor.quickPreviewMode)
        {
            integrationSelected = AstroPixelProcessor.integrationModes[0];
        }

        //drizzle is on if selected, or if the frame table shows a drizzle value for this frame
        int doDrizzle = 0;
        // doDrizzle is 1 when forceCfaBox is ticked, or when column 18 of the frame table row
        // holds anything but "no".
        if (AstroPixelProcessor.forceCfaBox.isSelected())
        {
            doDrizzle = 1;
        }
        else if (!((String) MainWindow.frameTable[frameIndex][18]).equals("no"))
        {
            doDrizzle = 1;
        }

        //bayer drizzle cannot be combined with the "no interpolation" demosaic algorithm
        if (doDrizzle != 0 && demosaicMethodSelected.equals(DemosaicWorker.demosaicModes[0]) &&
                integrationSelected.equals(AstroPixelProcessor.integrationModes[2]))
        {
            // Reached when drizzle data meets demosaic mode 0 and integration mode 2. The dialog
            // is shown directly from this thread and blocks it until dismissed. Then run returns,
            // so nothing is loaded, no notifier runs and the progress bar is left as it was.
            JTextArea area1 = new JTextArea();
            area1.setFont(AstroPixelProcessor.dialogFont);
            area1.setForeground(new Color(204, 255, 255));
            area1.setBackground(Color.DARK_GRAY);
            area1.setEditable(false);

            area1.append("You have set the integration mode to Bayer Drizzle"+System.lineSeparator());
            area1.append("and color/CFA data is loaded,"+System.lineSeparator());
            area1.append("but the demosaic algorithm in menu 0) RAW/FITS"+System.lineSeparator());
            area1.append("has been set to \"no interpolation\"."+System.lineSeparator());
            area1.append(System.lineSeparator());
            area1.append("No interpolation means that data will not be demosaiced"+System.lineSeparator());
            area1.append("and the raw monochrome CFA sensor data will be loaded."+System.lineSeparator());
            area1.append(System.lineSeparator());
            area1.append("The no interpolation algorithm is needed for users with OSC camera's"+System.lineSeparator());
            area1.append("that no longer have the CFA filters on the sensor."+System.lineSeparator());
            area1.append(System.lineSeparator());
            area1.append("We will abort the image loading now. You can either:"+System.lineSeparator());
            area1.append(" - change the demosaic algorithm in 0) RAW/FITS to another algorithm or"+System.lineSeparator());
            area1.append(" - change the integration mode to interpolation or drizzle"+System.lineSeparator());
            area1.append("to be able to load this image with registration parameters");

            String message1 = "Bayer Drizzle is not possible when the demosaic algorithm is set to no interpolation.";

            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area1,
                    message1, JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.icon);
            return;
        }

        // Both drizzle flags stay false unless the frame is calibrated and a drizzle integration
        // mode is chosen.
        boolean drizzle = false;
        boolean bayerDrizzle = false;
        double enlargeFactor;
        double scalingFactor;

        // The integration scale combo holds Float items; a Double there would fail the cast.
        enlargeFactor = (float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex());
        // In quick preview the preview loader's fixed enlarge factor replaces the combo box value.
        if (AstroPixelProcessor.quickPreviewMode)
        {
            enlargeFactor = QuickProjectionPreviewImageLoader.quickPreviewEnlargeFactor;
        }

        // Stays 1 unless a drizzle mode below replaces it with the selected drop size.
        scalingFactor = 1D;

        if (isCalibrated)
        {
            //find the registration row of this frame
            for (int i = 0; i < registrationRows.length; i++)
            {
                // Every registration row is compared by its File at [i][0][3]. If several match,
                // the last one wins. Objects.equals also matches when both files are null.
                // Registration is only looked for when isCalibrated is true.
                if (Objects.equals((File) registrationRows[i][0][3], (File) frameRows[frameIndex][2]))
                {
                    frameRegisteredIndexVal = i;
                    isThisImageRegistered = true;
                }
            }

            // Mode 0 loads without drizzle, mode 1 drizzles with the drop size, and mode 2 also
            // sets bayerDrizzle and relabels the demosaic method. Any other mode leaves both flags
            // false and scalingFactor at 1.
            if (integrationSelected.equals(AstroPixelProcessor.integrationModes[0]))
            {
                drizzle = false;
                bayerDrizzle = false;
            }
            else if (integrationSelected.equals(AstroPixelProcessor.integrationModes[1]))
            {
                drizzle = true;
                bayerDrizzle = false;
                scalingFactor = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
            }
            else if (integrationSelected.equals(AstroPixelProcessor.integrationModes[2]))
            {
                drizzle = true;
                bayerDrizzle = true;
                scalingFactor = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
                demosaicMethodSelected = DrizzleHelper.drizzleModeLabel(demosaicMethodSelected);
            }
        }

        // Both matrices default to the shared registrationMatrices and are only replaced when the
        // frame's registration row was found.
        double[][] frameToStructureMatrix = AstroPixelProcessor.registrationMatrices;
        double[][] zeroMatrix = AstroPixelProcessor.registrationMatrices;

        if (isThisImageRegistered)
        {
            ConsolePanel.writeLine("IMAGE VIEWER: registration parameters were found for: "+frameFile.toString());

            //returns the projection matrices for the enlargement factor
            double[][][] frameToMedianPositionMatrices;
            // The branches differ only in where the enlargement factor comes from.
            // computeProjectionMatrices returns an array whose element 0 becomes
            // frameToStructureMatrix and element 1 becomes zeroMatrix.
            if (!AstroPixelProcessor.quickPreviewMode)
            {
                float gfactor = (float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex());
                frameToMedianPositionMatrices = FrameRegistrar.computeProjectionMatrices(gfactor);
                frameToStructureMatrix = frameToMedianPositionMatrices[0];
                zeroMatrix = frameToMedianPositionMatrices[1];
                frameToMedianPositionMatrices = null;
            }
            else
            {
                float gfactor = QuickProjectionPreviewImageLoader.quickPreviewEnlargeFactor;
                frameToMedianPositionMatrices = FrameRegistrar.computeProjectionMatrices(gfactor);
                frameToStructureMatrix = frameToMedianPositionMatrices[0];
                zeroMatrix = frameToMedianPositionMatrices[1];
                frameToMedianPositionMatrices = null;
            }
        }
        else
        {
            ConsolePanel.writeLine("IMAGE VIEWER: NOT FOUND registration parameters for: "+frameFile.toString());
        }

        //calibration masters of this frame
        boolean loadBias = false;
        File biasFile = null;
        String biasFrameType = null;
        boolean loadDark = false;
        boolean darkScaleVal = false;
        double[] targetAreas = null;
        File darkFile = null;
        String darkFrameType = null;
        boolean loadFlat = false;
        File flatFile = null;
        String flatFrameType = null;
        boolean loadOffset = false;
        File offsetFile = null;
        String offsetFrameType = null;

        // With no calibration details yet, masters are matched outright. Otherwise they are
        // verified first and only re-matched if verification returns false.
        if (MainWindow.lightCalibrationDetails == null)
        {
            MatchCalibrationMasters reConfStars = new MatchCalibrationMasters();
            reConfStars.addPropertyChangeListener(reConfStars);
            reConfStars.execute();

            //wait until the frame list is idle and the matching has finished
            while (com.dalrivio.frameDetails.FrameListUpdater.isRunning ||
                    !MatchCalibrationMasters.matchInProgress ||
                    !com.dalrivio.frameDetails.FrameListPanel.enabled ||
                    com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
            {
                // The loop keeps sleeping 1 ms while the frame list updater runs, matchInProgress
                // is false, the frame list panel is disabled or its count is nonzero. It exits
                // only once all four conditions clear.
                try
                {
                    Thread.sleep(1L);
                }
                catch (InterruptedException ex)
                {
                    // Thread.sleep clears the interrupt flag when it throws, so it is set again
                    // for the check below, which cancels the task and ends run.
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted())
                {
                    reConfStars.removePropertyChangeListener(reConfStars);
                    reConfStars.cancel(true);
                    reConfStars = null;
                    return;
                }
            }
            try
            {
                // get rethrows any failure of the task. Every catch sets the interrupt flag, so
                // any failure ends run at the check below.
                reConfStars.get();
            }
            catch (InterruptedException ignore)
            {
                Thread.currentThread().interrupt();
            }
            catch (final CancellationException ignore)
            {
                Thread.currentThread().interrupt();
            }
            catch (final ExecutionException e)
            {
                ModuleErrorDialog.showModuleError(e, "ReMatchCalibrationMasters");
                Thread.currentThread().interrupt();
            }
            reConfStars.removePropertyChangeListener(reConfStars);
            reConfStars.cancel(true);
            reConfStars = null;

            // Stops before any loading when matching failed or the thread was interrupted.
            if (Thread.currentThread().isInterrupted())
            {
                return;
            }

        }
        else
        {
            //verify the calibration masters, re-match them if the verification fails
            MasterVerificationTask verifyCalMasters = new MasterVerificationTask();
            verifyCalMasters.addPropertyChangeListener(verifyCalMasters);
            verifyCalMasters.execute();

            // Same polling as for matching, but waiting on verifyActive instead of
            // matchInProgress.
            while (com.dalrivio.frameDetails.FrameListUpdater.isRunning ||
                    !MasterVerificationTask.verifyActive ||
                    !com.dalrivio.frameDetails.FrameListPanel.enabled ||
                    com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted())
                {
                    verifyCalMasters.removePropertyChangeListener(verifyCalMasters);
                    verifyCalMasters.cancel(true);
                    verifyCalMasters = null;
                    return;
                }
            }
            // Stays false if get fails; in that case the interrupt flag is already set and run
            // returns before the re-match.
            boolean goodVerify = false;
            try
            {
                goodVerify = (boolean) verifyCalMasters.get();
            }
            catch (InterruptedException ignore)
            {
                Thread.currentThread().interrupt();
            }
            catch (final CancellationException ignore)
            {
                Thread.currentThread().interrupt();
            }
            catch (final ExecutionException e)
            {
                ModuleErrorDialog.showModuleError(e, "VerifyCalibrationMasters");
                Thread.currentThread().interrupt();
            }
            verifyCalMasters.removePropertyChangeListener(verifyCalMasters);
            verifyCalMasters = null;

            if (Thread.currentThread().isInterrupted())
            {
                return;
            }
            // A failed verification triggers a full re-match, waited on in the same way.
            if (goodVerify == false)
            {
                MatchCalibrationMasters reConfStars = new MatchCalibrationMasters();
                reConfStars.addPropertyChangeListener(reConfStars);
                reConfStars.execute();

                while (com.dalrivio.frameDetails.FrameListUpdater.isRunning ||
                        !MatchCalibrationMasters.matchInProgress ||
                        !com.dalrivio.frameDetails.FrameListPanel.enabled ||
                        com.dalrivio.frameDetails.FrameListPanel.getCount() != 0)
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ex)
                    {
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        reConfStars.removePropertyChangeListener(reConfStars);
                        reConfStars.cancel(true);
                        reConfStars = null;
                        return;
                    }
                }
                try
                {
                    reConfStars.get();
                }
                catch (InterruptedException ignore)
                {
                    Thread.currentThread().interrupt();
                }
                catch (final CancellationException ignore)
                {
                    Thread.currentThread().interrupt();
                }
                catch (final ExecutionException e)
                {
                    ModuleErrorDialog.showModuleError(e, "ReMatchCalibrationMasters");
                    Thread.currentThread().interrupt();
                }
                reConfStars.removePropertyChangeListener(reConfStars);
                reConfStars = null;

                if (Thread.currentThread().isInterrupted())
                {
                    return;
                }


            }
        }

        //find the calibration masters assigned to this frame
        Object[] calibrationData = LightFrameCalibrator.findCalibrationDetails(frameFile);
        // Layout read here: 1 and 2 are the bias file and type, 3 and 4 the dark, 5 and 6 the
        // flat, 7 and 8 the offset, 9 the dark scaling flag, and 10 the target areas. A null
        // result or a null file leaves that master unloaded.
        if (calibrationData != null)
        {
            if (calibrationData[1] != null)
            {
                loadBias = true;
                biasFile = (File) calibrationData[1];
                biasFrameType = (String) calibrationData[2];
            }
            if (calibrationData[3] != null)
            {
                loadDark = true;
                darkFile = (File) calibrationData[3];
                darkFrameType = (String) calibrationData[4];
                darkScaleVal = (boolean) calibrationData[9];
                if (calibrationData[10] != null)
                {
                    targetAreas = (double[]) calibrationData[10];
                }
            }
            if (calibrationData[5] != null)
            {
                loadFlat = true;
                flatFile = (File) calibrationData[5];
                flatFrameType = (String) calibrationData[6];
            }
            if (calibrationData[7] != null)
            {
                loadOffset = true;
                offsetFile = (File) calibrationData[7];
                offsetFrameType = (String) calibrationData[8];
            }
        }

        // Arguments are positional, and many neighbouring ones share a type (runs of booleans,
        // doubles and Strings). A swapped pair still compiles, so the order must follow
        // FrameLoader's constructor exactly.
        FrameLoader loader = new FrameLoader
                (
                    name,
                    "linearImage", false,
                    frameFile,
                    rmult, gmult, bmult,
                    alignVal, demosaicMethodSelected,  filterSelected,
                    drizzleChecked,
                    true, loadDark, darkFile,  darkFrameType,
                    loadOffset, offsetFile,  offsetFrameType,
                    loadBias, biasFile,  biasFrameType,
                    loadFlat, flatFile,  flatFrameType,
                    isThisImageRegistered, registrationRows,  frameRegisteredIndexVal,
                    rawTent,
                    chopMode,  bayerPattern, raggedEdge,
                    drizzle,  bayerDrizzle,
                    enlargeFactor, scalingFactor, weightMode, false,
                    MainWindow.noBlurString, rotSubModeSelected, resamplingFilter, integrationMode,
                    "getComposition", false, 0.0, path,
                    darkScaleVal, targetAreas,
                    doFlip,  frameToStructureMatrix, zeroMatrix,
                    denoise,  exposure,  gainVal, gamma,  thresholded,
                    stretchFactor, stackvalue);

        // The loader runs on the shared secondary executor; its result is later read as an
        // Object[].
        Future futureLoader = AstroPixelProcessor.secondaryExecutor.submit(loader);

        // Polls every 1 ms until the load finishes. An interrupt cancels the future, which makes
        // isDone true, so the loop ends after the cancel.
        while (!futureLoader.isDone())
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted())
            {
                futureLoader.cancel(true);
                loader = null;
            }
        }

        // An interrupted wait ends run here without queuing any notifier.
        if (Thread.currentThread().isInterrupted())
        {
            return;
        }

        try
        {
            // The first get rethrows a cancellation or a failure of the load, which sends control
            // to the catch blocks below.
            futureLoader.get();
            if (loader.isCalibrated())
            {
                //store the updated target areas against the matching calibration table row
                Object[] results = (Object[]) futureLoader.get();
                double[] updatedTargetAreas = null;
                if (results[42] != null)
                {
                    updatedTargetAreas = (double[]) results[42];
                }
                File calibrationFile = loader.getImageFile();
                int length = MainWindow.lightCalibrationDetails.length;
                // The row is matched by comparing path strings with the loader's image file, and
                // only the first match is updated. If no row matches, nothing is stored.
                for (int i = 0; i < length; i++)
                {
                    File tableFile = (File) MainWindow.lightCalibrationDetails[i][0];
                    if (calibrationFile.toString().equals(tableFile.toString()))
                    {
                        MainWindow.lightCalibrationDetails[i][10] = updatedTargetAreas;
                        break;
                    }
                }
            }
            // All three outcomes are handed to the event dispatch thread, because the notifiers
            // change Swing components.
            SwingUtilities.invokeLater(new ProgressCompleteTask2(this));
        }
        catch (InterruptedException | CancellationException ex)
        {
            Thread.currentThread().interrupt();
            // Cancellation and interruption show the cancel notice and set the progress bar to
            // 100.
            SwingUtilities.invokeLater(new CancelledLoadNotifier(this));
        }
        catch (ExecutionException ex)
        {
            ModuleErrorDialog.showModuleError(ex, "GeneralImageLoader");
            Thread.currentThread().interrupt();
            // A failure inside the load shows the module error dialog first, then the failure
            // notice in the status bar.
            SwingUtilities.invokeLater(new FailedLoadNotifier(this));
        }

    }  //  FrameLoader2.run()

}  //  class FrameLoader2
