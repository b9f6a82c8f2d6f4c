/*
 * Gathers every integration setting from the shared static Swing controls in AstroPixelProcessor
 * and MainWindow into fields of this panel, then checks the chosen integration mode against the
 * demosaic algorithm and the loaded frames. Several of those checks open modal dialogs that can
 * switch the mode, rewrite the algorithm label or set an abort flag. The settings are collected on
 * the "stackLights" action; then an object name is fixed and a new IntegrationWorker2 built around
 * this panel is submitted to AstroPixelProcessor.primaryExecutor. The panel also listens to that
 * worker, copying its progress into the static ProgressDialog and cancelling the worker when the
 * dialog is cancelled. checkMosaicComposition reads compositionChoice, so it relies on that action
 * having run first.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.LicenseSettingsDialog;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.exceptionHandlers.MessageConfirmDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.imageLoaders.DrizzleHelper;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.localNormalizationCorrection.LncFitTask;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.starAnalysis.StarAnalysisPanel;
import com.dalrivio.tools.ComboBoxTools;
import com.dalrivio.tools.StringSanitizer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel that collects the integration settings and starts the integration of
 * light frames.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class IntegrationPanel extends JPanel implements ActionListener, PropertyChangeListener {

    // Fixed serial version for the Serializable contract that JPanel carries.
    private static final long serialVersionUID = 1L;

    // Shared by every instance; propertyChange uses it without a null check, so it must be
    // assigned before the worker reports its first progress value.
    public static ProgressDialog progressMonitor;

    public static final int integrationMetaDataLength = 23;
    // Both hold the selected labels of lightIntegrationComboBox and normalizationMethodComboBox,
    // read afresh on each stackLights action.
    String stackingMethod, normalizationMethod;
    // rejectionEnabled is written as false on every stackLights action; mosaicMode is only read
    // here, by checkMosaicComposition.
    boolean rejectionEnabled, mosaicMode, integrationEnabled;
    // integrationSucceeded takes the return value of BusyStateSwitcher.setBusyState;
    // lightsAvailable becomes true when at least one checked light row exists;
    // integrationCancelled is set when the object-name dialog is cancelled.
    boolean integrationSucceeded, lightsAvailable, integrationCancelled;

    // Each scale is the matching RGB slider value divided by 1000, so a slider at 1000 gives 1.0
    // and one at 850 gives 0.85; 1 is the value until the first run.
    double redScale = 1;
    double greenScale = 1;
    double blueScale = 1;

    // Mirrors of cameraWhiteBalanceBox and highQualityCheckBox at the time integration starts.
    boolean useMultiChannelOption, useHighQualityOption;
    // May be replaced during the checks, either by demosaicModes[10] or by the label DrizzleHelper
    // returns for bayer drizzle; demosaicAlgorithmCopy keeps the user's choice.
    String demosaicAlgorithm;
    // True only when the chosen algorithm is one of demosaicModes[17] to [22].
    boolean drizzleNoInterpolation;
    // 1 for every algorithm except demosaicModes[17] to [22], which give 4.
    int debayerMethodIndex = 1;

    // demosaicAlgorithmCopy is taken before any remapping; rejectionAlgorithm is read from
    // cfaPatternComboBox.
    String demosaicAlgorithmCopy, rejectionAlgorithm, weightingMode;
    // Follows adaptivePedestalCheckBox and is set apart from the integration mode;
    // bayerDrizzleMode is what tracks the chosen mode.
    boolean useBayerDrizzle;
    // Public mirror of forceCfaBox.
    public boolean useNoiseReduction;
    boolean useOutlierOption, useWeightOption;
    // Read from coldColumnKappaComboBox; the cast needs that box to hold Double items.
    double dropletSize;
    boolean useSuperPixel, useScaleOption;
    // kernelSize comes from hotColumnKappaComboBox and integrationScale from
    // hotPixelCorrectionKappaComboBox, both cast to double.
    double kernelSize, integrationScale;
    String outputFormat;
    // Forced to false when the rejection filter is rejectionFilters[0], whatever the checkbox
    // says.
    boolean useLocalNormalization;

    // Read from the low and high kappa combo boxes; the float casts need those boxes to hold Float
    // items.
    float lowSigma, highSigma;
    String colorCombination;
    // True for both drizzle and bayer drizzle; false for interpolation.
    boolean drizzleMode = false;
    // True only for bayer drizzle, which always implies drizzleMode as well.
    boolean bayerDrizzleMode = false;
    // Taken from integrationScaleComboBox through a float cast and then widened to double.
    double pixelFraction;
    // Only refreshed in the two drizzle modes; an interpolation run keeps the last drizzle value,
    // or 1.0 if none was read.
    double dropSizeValue = 1.0;
    // Set by the validation dialogs; the object-name step below runs only while it is false.
    boolean integrationAborted = false;
    // compositionMode and compositionChoice both read compositionComboBox, but compositionChoice
    // can later be rewritten by checkMosaicComposition.
    String compositionMode, interpolationMode, compositionChoice, debayerChoice, channelChoice, sessionChoice;
    // useCalibration follows enableMbbCheckBox; useDrizzleWeights also needs
    // createDrizzleMapCheckBox plus drizzle mode or calibration.
    boolean useCalibration, useDrizzleWeights;
    // Slider value when calibration is enabled, otherwise 0.0.
    double calibrationValue;

    // Static, so it is shared by every instance; it is reset to an empty string at the start of
    // each stackLights action.
    public static String statusText;

    // useLocalNormalizationCorrection is true for any LNC degree other than
    // LncFitTask.degreeNames[0].
    boolean useAutoCrop, useFlatCorrection, useLocalNormalizationCorrection;
    // Degree label from lncDegreeComboBox; degreeNames[0] turns correction off.
    String normalizationChoice;
    // Boxed value from lncIterationsComboBox, which must hold Integer items.
    Integer iterationCount;
    // Defaults to true each run; only the multi-channel or multi-session dialog can turn it off.
    boolean useLncAgain;
    // Degree and iteration count for the final combined integration; they copy normalizationChoice
    // and iterationCount unless the dialog picks others.
    String lncDegreeChoice;
    Integer lncIterationCount;
    // The placeholders "noMultiChannel" and "noMultiSession" stay in place when the matching combo
    // box is disabled.
    String multiChannelChoice, multiSessionChoice;

    ArrayList selectedItems;
    double offsetValue = 0.0;
    String outputFileName = null;
    String outputFilePath = null;
    // Object name as typed or taken from objectNameField, after sanitizing and truncation;
    // "unknownObject" replaces an empty result or a lone underscore.
    String sanitizedObjectName = null;

    // Both static save-directory fields are cleared at the start of each stackLights action.
    public static boolean clearSaveDirectory = false;
    public static File saveDirectory;
    public static boolean integrationStarted;
    public static boolean integrationFinished;
    public static boolean integrationFailed;
    // Flag and directory come from ImageSaverWorker.chooseSaveDirectory, as elements [1] and [0]
    // of its result.
    public static boolean useIntegrationSource;
    public static File integrationSourceDirectory;
    public Object[] tableRows;

    static final Logger logger = Logger.getLogger(IntegrationPanel.class.getName());

    // Acts only on progress events from the worker: the new value, 0 to 100 for a SwingWorker,
    // goes to the bar and to the status line, so 42 shows as "Completed 42%". A user cancel in the
    // dialog takes priority and cancels the worker with interruption; otherwise the dialog closes
    // once the worker reports done. integrationTask is assigned before this listener is added, so
    // it is non-null for every event handled here.
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // SwingWorker sends progress boxed as Integer, so the cast and unboxing cannot fail
            // for this property.
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            progressMonitor.setStatus(message);
            // The outer test skips both branches while the task is still running and not
            // cancelled; the inner order makes cancellation win when both hold.
            if (progressMonitor.isCancelled() || integrationTask.isDone()) {
                if (progressMonitor.isCancelled()) {
                    integrationTask.cancel(true);
                } else if (integrationTask.isDone()) {
                    progressMonitor.close();
                }
            }
        }
    }

    // The worker currently tied to this panel; each new stackLights action cancels and detaches
    // the previous one before replacing it.
    private IntegrationWorker2 integrationTask;

    /**
     * Handles choosing the integration directory and starting the integration
     * with the selected options.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Only two action commands are handled; any other command leaves all state untouched.
        if ("setIntegrationDirectory".equals(e.getActionCommand())) {

            // here we are going to choose the output directory for the integrated files
            Object[] result = ImageSaverWorker.chooseSaveDirectory("LightFrameIntegrationSource");
            // The casts assume chooseSaveDirectory returns a File at index 0 and a Boolean at
            // index 1.
            integrationSourceDirectory = (File) result[0];
            useIntegrationSource = (boolean) result[1];

            // The tooltip changes only when the flag is false and a directory came back; otherwise
            // it keeps its earlier text.
            if (!useIntegrationSource) {
                if (integrationSourceDirectory != null) {
                    // The directory is inserted through File.toString, so the tooltip shows its
                    // path as held in the File.
                    AstroPixelProcessor.integrationsDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>"
                            + integrationSourceDirectory
                            + "</b><br><br>Click this button to choose where to save the integrations.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
                }
            }
        } else if ("stackLights".equals(e.getActionCommand())) { // we stack our lights

            // reset save directory
            IntegrationPanel.clearSaveDirectory = false;
            // Clearing both fields here keeps a directory chosen for an earlier run from being
            // reused by this one.
            IntegrationPanel.saveDirectory = null;

            // unlock all
            CalibrationPanel.calibrationReady = true;
            // Each flag is written the same way on every run, so a failed or cancelled earlier
            // stage leaves no failure value behind for this integration.
            CalibrationPanel.calibrationCancelled = false;
            StarAnalysisPanel.skipRegistration = true;
            StarAnalysisPanel.analysisFailed = false;
            RegistrationPanel.registrationStarted = true;
            RegistrationPanel.registrationFailed = false;
            NormalizationPanel.overrideA = true;
            NormalizationPanel.overrideB = false;

            // The stage label is shown before prepareForProcessing and the busy-state switch run.
            MainWindow.setStatus(new String("6) INTEGRATE"));
            MainWindow.prepareForProcessing();

            // set items properly
            integrationSucceeded = BusyStateSwitcher.setBusyState(false, false, false, true, true);

            // The refresh follows setBusyState, so the controls are redrawn after the busy state
            // has changed.
            MainWindow.refreshControls();

            // define a status text
            statusText = "";

            // define red, green and blue scale
            redScale = MainWindow.rgbSliderPanel.redSlider.getValue() / 1000D;
            // The D suffix forces floating division; integer division would turn a slider at 850
            // into 0 instead of 0.85.
            greenScale = MainWindow.rgbSliderPanel.greenSlider.getValue() / 1000D;
            blueScale = MainWindow.rgbSliderPanel.blueSlider.getValue() / 1000D;

            // determine if we use the multi-channel option
            if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() == true) {
                // Recomputed on every run, so unticking the box since the last run takes effect.
                useMultiChannelOption = true;
            } else {
                useMultiChannelOption = false;
            }

            // use high quality option
            if (AstroPixelProcessor.highQualityCheckBox.isSelected() == true) {
                // Same mirror pattern as the multi-channel option.
                useHighQualityOption = true;
            } else {
                useHighQualityOption = false;
            }

            // demosaic algorithm for debayering
            demosaicAlgorithm = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            // The copy is taken before the remapping below, which may overwrite demosaicAlgorithm.
            demosaicAlgorithmCopy = demosaicAlgorithm;
            // The modes fall into three groups: demosaicModes[12] to [16] keep their label with
            // index 1; [17] to [22] are replaced by demosaicModes[10] with drizzleNoInterpolation
            // and index 4; all others keep index 1. For example, choosing demosaicModes[18] leaves
            // demosaicAlgorithm equal to demosaicModes[10], while demosaicAlgorithmCopy still
            // holds [18].
            if (demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[12])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[13])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[14])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[15])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[16])) {
                // This group differs from the default branch only in which labels reach it; the
                // resulting values are the same.
                drizzleNoInterpolation = false;
                debayerMethodIndex = 1;
            } else if (demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[17])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[18])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[19])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[20])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[21])
                    || demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[22])) {
                //no interpolation
                demosaicAlgorithm = DemosaicWorker.demosaicModes[10];
                // Later checks against demosaicModes[0] and [4] see this remapped label, not the
                // user's choice.
                drizzleNoInterpolation = true;
                debayerMethodIndex = 4;
            } else {
                drizzleNoInterpolation = false;
                debayerMethodIndex = 1;
            }

            // rejectionAlgorithm and interpolationMode both read cfaPatternComboBox, so they
            // always hold the same label.
            rejectionAlgorithm = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

            // Reset to false first so that only a ticked box can set it.
            useWeightOption = false;
            if (AstroPixelProcessor.weightOptionCheckBox.isSelected() == true) {
                useWeightOption = true;
            }

            // A combo box holding anything but Double items would throw ClassCastException here.
            dropletSize = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());

            useSuperPixel = false;
            // Same reset-then-set pattern as useWeightOption.
            if (AstroPixelProcessor.superPixelCheckBox.isSelected() == true) {
                useSuperPixel = true;
            }

            // Same Double cast rule as dropletSize.
            kernelSize = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());

            useScaleOption = false;
            // Same reset-then-set pattern as the other options.
            if (AstroPixelProcessor.scaleOptionCheckBox.isSelected() == true) {
                useScaleOption = true;
            }

            // Same Double cast rule; this value is separate from pixelFraction, which comes from
            // integrationScaleComboBox.
            integrationScale = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

            //the adaptive pedestal the loaders hand the calibrator
            if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
                // The value depends only on adaptivePedestalCheckBox, not on the integration mode
                // checked further down.
                useBayerDrizzle = true;
            } else {
                useBayerDrizzle = false;
            }

            // Output format label, stored as shown in the combo box.
            outputFormat = AstroPixelProcessor.outputFormatBox.getItemAt(AstroPixelProcessor.outputFormatBox.getSelectedIndex());

            // The rejection filter label; the test against rejectionFilters[0] below depends on
            // it.
            colorCombination = AstroPixelProcessor.lightRejectionComboBox.getItemAt(AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());

            // A cast from Object to float needs Float items; any other number type throws
            // ClassCastException.
            lowSigma = (float) AstroPixelProcessor.lightKappaLowComboBox.getItemAt(AstroPixelProcessor.lightKappaLowComboBox.getSelectedIndex());
            highSigma = (float) AstroPixelProcessor.lightKappaHighComboBox.getItemAt(AstroPixelProcessor.lightKappaHighComboBox.getSelectedIndex());
            // First taken from the checkbox; the rejection filter check below may still override
            // it.
            if (AstroPixelProcessor.localNormalizationCheckBox.isSelected()) {
                useLocalNormalization = true;
            } else {
                useLocalNormalization = false;
            }

            // with no rejection filter there is no local normalization rejection
            if (colorCombination.equals(AstroPixelProcessor.rejectionFilters[0])) {
                // This override has to follow the checkbox read above, or the checkbox value would
                // replace it.
                useLocalNormalization = false;
            }

            // Same source as rejectionAlgorithm, read a second time.
            interpolationMode = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

            // The else branch writes the same false that the reset already set.
            useOutlierOption = false;
            if (AstroPixelProcessor.createOutlierMapCheckBox.isSelected() == true) {
                useOutlierOption = true;
            } else {
                useOutlierOption = false;
            }

            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                // Public field, so this value can be seen outside the panel.
                useNoiseReduction = true;
            } else {
                useNoiseReduction = false;
            }

            // determine the composition choice (might be overruled if mosaic
            // was selected)
            compositionChoice = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());

            // determine the debayer method
            String debayerSetting = AstroPixelProcessor.registrationInterpolationComboBox.getItemAt(AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
            // The "-NUOS" suffix is applied only when debayerPostfixCheckBox is ticked and the
            // setting is not one of the first two resampling filter names.
            String postFix = "";
            if (AstroPixelProcessor.debayerPostfixCheckBox.isSelected()) {
                postFix = "-NUOS";
            }
            // Both comparisons are always evaluated; either match keeps the setting as it is, so
            // only names past index 1 can get the suffix.
            if (debayerSetting.equals(AstroPixelProcessor.resamplingFilterNames[0])
                    | debayerSetting.equals(AstroPixelProcessor.resamplingFilterNames[1])) {
                // no postfix...
                debayerChoice = debayerSetting;
            } else {
                // With the checkbox ticked, a filter name N at index 2 or higher becomes N-NUOS;
                // unticked, it stays N.
                debayerChoice = (debayerSetting + postFix);
            }

            // integration scale, handed to each frame loader where every loader call gives the scale
            pixelFraction = ((float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex()));

            // get the kind of integration to do
            String selectedIntegrationMethod = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
            // reset the integration aborted flag
            integrationAborted = false;

            // if bayer drizzle was selected
            if (selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[2])) {

                // pre check if bayer drizzle can be used...
                // check if there are any selected light frames with CFA data
                boolean validFrames = false;

                // A ticked bayerDrizzleCheckBox counts as CFA data being present and skips the
                // frame scan.
                if (AstroPixelProcessor.bayerDrizzleCheckBox.isSelected() == true) {
                    validFrames = true;
                } else {
                    // A row counts when its type (column 1) contains frameTypes[0], it is checked
                    // (column 0) and column 18 holds something other than null or "no"; the first
                    // such row ends the scan. MainWindow.frameTable must be non-null here, because
                    // this loop reads its length directly.
                    for (int i = 0; i < MainWindow.frameTable.length; i++) {

                        String frameType = (String) MainWindow.frameTable[i][1];

                        if (frameType.contains(AstroPixelProcessor.frameTypes[0]) &&
                                ((boolean) MainWindow.frameTable[i][0]) == true &&
                                MainWindow.frameTable[i][18] != null &&
                                ((String) MainWindow.frameTable[i][18]).equals("no") == false) {
                            validFrames = true;
                            break;
                        }
                    }
                }

                // With no CFA light, OK moves the mode box to index 1 and reads the method back
                // from it, while CANCEL or closing the dialog sets integrationAborted.
                if (validFrames == false) {
                    // no CFA frames are loaded
                    JTextArea qMessage = new JTextArea();
                    qMessage.setFont(AstroPixelProcessor.dialogFont);
                    qMessage.setForeground(new Color(204, 255, 255));
                    qMessage.setBackground(Color.DARK_GRAY);
                    qMessage.setEditable(false);
                    qMessage.append(
                            "You have set the integration mode to Bayer Drizzle" + System.lineSeparator()
                            + "but no Bayer CFA data was loaded." + System.lineSeparator()
                            + System.lineSeparator()
                            + "Bayer Drizzle is only possible on Bayer CFA data." + System.lineSeparator()
                            + System.lineSeparator()
                            + "If you click on OK, APP will set the" + System.lineSeparator()
                            + "integration mode to Drizzle and will continue with" + System.lineSeparator()
                            + "the current Drizzle droplet size, kernel and integration scale settings." + System.lineSeparator()
                            + System.lineSeparator()
                            + "If you click on CANCEL, APP will not start the integration process."
                    );

                    // The dialog is modal, so the checks below wait for the user's answer.
                    int userChoice = JOptionPane.showConfirmDialog(
                            AstroPixelProcessor.mainFrame,
                            qMessage,
                            "Bayer Drizzle is not possible on non-Bayer CFA data...",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            AstroPixelProcessor.dialogIcon);

                    // Closing this dialog without a choice is handled like CANCEL and aborts the
                    // integration.
                    if (userChoice == JOptionPane.OK_OPTION) {
                        // change the integration mode to drizzle and continue 
                        // with current integration setting
                        // set the box to drizzle
                        AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
                        // we can continue, but will work with drizzle rather than
                        // bayer drizzle
                        selectedIntegrationMethod = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
                    } else {
                        // The method does not return here; the flag is read by the object-name
                        // step further down.
                        integrationAborted = true;
                    }

                } else {
                    // there are CFA frames loaded

                    // check if the demosaic algorithm is set to none...
                    if (demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[0])) {
                        // Checked only when CFA data is present; the label compared is the
                        // possibly remapped demosaicAlgorithm.
                        JTextArea qMessage = new JTextArea();
                        qMessage.setFont(AstroPixelProcessor.dialogFont);
                        qMessage.setForeground(new Color(204, 255, 255));
                        qMessage.setBackground(Color.DARK_GRAY);
                        qMessage.setEditable(false);
                        qMessage.append(
                                "You have set the integration mode to Bayer Drizzle" + System.lineSeparator()
                                + "and color/CFA data is loaded," + System.lineSeparator()
                                + "but the demosaic algorithm in menu 0) RAW/FITS" + System.lineSeparator()
                                + "has been set to \"no interpolation\"." + System.lineSeparator()
                                + System.lineSeparator()
                                + "No interpolation means that data will not be demosaiced" + System.lineSeparator()
                                + "and the raw monochrome CFA sensor data is loaded." + System.lineSeparator()
                                + System.lineSeparator()
                                + "The no interpolation algorithm is needed for users with OSC camera's" + System.lineSeparator()
                                + "that no longer have the CFA filters on the sensor." + System.lineSeparator()
                                + System.lineSeparator()
                                + "We will abort the integration process now. You can either:" + System.lineSeparator()
                                + " - change the demosaic algorithm in 0) RAW/FITS to another algorithm or" + System.lineSeparator()
                                + " - change the integration mode to interpolation or drizzle" + System.lineSeparator()
                                + "to be able to proceed with integration."
                        );

                        // A plain information dialog: no answer can avoid the abort set just after
                        // it.
                        JOptionPane.showMessageDialog(
                                AstroPixelProcessor.mainFrame,
                                qMessage,
                                "Bayer Drizzle is not possible when the demosaic algorithm is set to no interpolation.",
                                JOptionPane.INFORMATION_MESSAGE,
                                AstroPixelProcessor.dialogIcon);
                        // As with the CANCEL branch above, the code goes on and the flag is read
                        // later.
                        integrationAborted = true;

                    }
                }
            }

            // check if the selected debayer algorithm is Super Pixel and if selected integration mode is bayer drizzle
            if (demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[4]) && selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[2])) {

                // This test runs after the CFA checks, so a switch to drizzle made above means
                // selectedIntegrationMethod no longer matches integrationModes[2] and this dialog
                // is skipped.
                JTextArea qMessage = new JTextArea();
                qMessage.setFont(AstroPixelProcessor.dialogFont);
                qMessage.setForeground(new Color(204, 255, 255));
                qMessage.setBackground(Color.DARK_GRAY);
                qMessage.setEditable(false);
                qMessage.append(
                        "You have set the integration mode to Bayer Drizzle" + System.lineSeparator()
                        + "and the debayer algorithm on Super Pixel." + System.lineSeparator()
                        + System.lineSeparator()
                        + "The Super Pixel debayer algorithm does not allow" + System.lineSeparator()
                        + "Bayer Drizzle integration." + System.lineSeparator()
                        + System.lineSeparator()
                        + "If you want to perform Bayer Drizzle integration," + System.lineSeparator()
                        + "you first need to set the Bayer CFA algorithm to another algorithm" + System.lineSeparator()
                        + "and then restart all data processing steps." + System.lineSeparator()
                        + System.lineSeparator()
                        + "If you click on OK, APP will set the" + System.lineSeparator()
                        + "integration mode to Drizzle and will continue with" + System.lineSeparator()
                        + "the current Drizzle droplet size, kernel and integration scale settings." + System.lineSeparator()
                        + System.lineSeparator()
                        + "If you click on CANCEL, APP will not start the integration process."
                );

                // OK and CANCEL here lead to the same two outcomes as the first bayer drizzle
                // dialog.
                int userChoice = JOptionPane.showConfirmDialog(
                        AstroPixelProcessor.mainFrame,
                        qMessage,
                        "Bayer Drizzle is not possible when the Super Pixel Debayer Algorithm is used!",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);

                // OK again selects index 1 of the mode box and reads the method back from it, so
                // the label comes from the box and not from a literal.
                if (userChoice == JOptionPane.OK_OPTION) {
                    // change the integration mode to drizzle and continue 
                    // with current integration setting
                    // set the box to drizzle
                    AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
                    // we can continue, but will work with drizzle rather than
                    // bayer drizzle
                    selectedIntegrationMethod = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
                } else {
                    // Same rule as before: the flag only takes effect in the later steps that read
                    // it.
                    integrationAborted = true;
                }

            }

            // if drizzle selected, check if CFA frames are available
            if (selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[1])) {
                // drizzle integration was selected

                if (demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[4]) == false
                        && demosaicAlgorithm.equals(DemosaicWorker.demosaicModes[0]) == false) {

                    // check if there are any selected light frames with CFA data
                    boolean validFrames = false;

                    // The same CFA test as in the bayer drizzle block, reached only when the
                    // algorithm is neither demosaicModes[4] nor [0].
                    if (AstroPixelProcessor.bayerDrizzleCheckBox.isSelected() == true) {
                        validFrames = true;
                    } else {
                        // Same per-row test as the earlier scan, ending at the first match.
                        for (int i = 0; i < MainWindow.frameTable.length; i++) {

                            String frameType = (String) MainWindow.frameTable[i][1];

                            if (frameType.contains(AstroPixelProcessor.frameTypes[0]) &&
                                    ((boolean) MainWindow.frameTable[i][0]) == true &&
                                    MainWindow.frameTable[i][18] != null &&
                                    ((String) MainWindow.frameTable[i][18]).equals("no") == false) {
                                // One matching row is enough; the break skips the rest of the
                                // table.
                                validFrames = true;
                                break;
                            }
                        }
                    }

                    // With CFA data present, the user is advised to switch to bayer drizzle; NO or
                    // closing the dialog keeps drizzle.
                    if (validFrames == true) {

                        // CFA frames are loaded, so advise the user
                        // to perform Bayer Drizzle
                        JTextArea qMessage = new JTextArea();
                        // Same styling as the other dialogs; the text includes the current
                        // demosaicAlgorithm label.
                        qMessage.setFont(AstroPixelProcessor.dialogFont);
                        qMessage.setForeground(new Color(204, 255, 255));
                        qMessage.setBackground(Color.DARK_GRAY);
                        qMessage.setEditable(false);
                        qMessage.append(
                                "You are about to perform Drizzle integration on Bayer CFA data" + System.lineSeparator()
                                + "and you have set the integration mode to Drizzle." + System.lineSeparator()
                                + System.lineSeparator()
                                + "It is recommended that you use Bayer Drizzle integration instead." + System.lineSeparator()
                                + System.lineSeparator()
                                + "Otherwise, the data will first be debayered with the " + demosaicAlgorithm + " algorithm," + System.lineSeparator()
                                + "and then the debayered data will be integrated with Drizzle integration. " + System.lineSeparator()
                                + System.lineSeparator()
                                + "Performing Drizzle integration on debayered data is not the recommended integration mode," + System.lineSeparator()
                                + "because the debayer algorithm will reduce the effectiveness of performing Drizzle integration." + System.lineSeparator()
                                + System.lineSeparator()
                                + "Do you want to use Bayer Drizzle integration instead?"
                        );

                        // YES_NO_OPTION here, so closing the dialog is treated like NO.
                        int userChoice = JOptionPane.showConfirmDialog(
                                AstroPixelProcessor.mainFrame,
                                qMessage,
                                "Do you want to use Bayer Drizzle integration?",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                AstroPixelProcessor.dialogIcon);

                        // A switch made here comes after the bayer drizzle checks above, so those
                        // dialogs are not shown for it.
                        if (userChoice == JOptionPane.YES_OPTION) {
                            // set the box to bayer drizzle
                            AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(2);
                            // we can continue, but will work with bayer drizzle rather than
                            // traditional (debayered) drizzle
                            selectedIntegrationMethod = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
                        }

                    }
                }

            }

            // Maps the final method to flags: integrationModes[0] clears both, [1] sets drizzle
            // only, [2] sets both and relabels demosaicAlgorithm. A label matching none of the
            // three leaves the flags and dropSizeValue as they were.
            if (selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[0])) {
                // interpolation
                bayerDrizzleMode = false;
                // No drop size is read for interpolation.
                drizzleMode = false;
            } else if (selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[1])) {
                // drizzle
                bayerDrizzleMode = false;
                // The drop size comes from dropSizeComboBox, which must hold Double items.
                drizzleMode = true;
                // Same Double cast rule as the other combo box reads.
                dropSizeValue = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
            } else if (selectedIntegrationMethod.equals(AstroPixelProcessor.integrationModes[2])) {
                // bayer drizzle
                bayerDrizzleMode = true;
                // Bayer drizzle also sets drizzleMode, so code that tests only drizzleMode treats
                // both modes alike.
                drizzleMode = true;
                // Same drop size source as plain drizzle.
                dropSizeValue = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());

                // mark the demosaic algorithm for bayer drizzle
                demosaicAlgorithm = DrizzleHelper.drizzleModeLabel(demosaicAlgorithm);
            }

            // determine which color channels to use
            channelChoice = AstroPixelProcessor.channelIntegrationComboBox.getItemAt(AstroPixelProcessor.channelIntegrationComboBox.getSelectedIndex());
            // determine which sessions to use
            sessionChoice = AstroPixelProcessor.sessionIntegrationComboBox.getItemAt(AstroPixelProcessor.sessionIntegrationComboBox.getSelectedIndex());

            // The int slider value is widened to double.
            if (AstroPixelProcessor.enableMbbCheckBox.isSelected()) {
                // Read only when calibration is enabled.
                useCalibration = true;
                calibrationValue = AstroPixelProcessor.calibrationSlider.getValue();
            } else {
                // calibrationValue falls back to 0.0, so a value left from an earlier run is not
                // kept.
                useCalibration = false;
                calibrationValue = 0.0;
            }

            // Weights need the map checkbox plus drizzle or calibration: box ticked with drizzle
            // gives true, box ticked with interpolation and no calibration gives false, and an
            // unticked box always gives false.
            if (AstroPixelProcessor.createDrizzleMapCheckBox.isSelected()) {
                // overrule the drizzle weights if drizzle or calibration is not selected
                if (drizzleMode | useCalibration) {
                    // drizzleMode already covers bayer drizzle, since that mode sets it as well.
                    useDrizzleWeights = true;
                } else {
                    useDrizzleWeights = false;
                }
            } else {
                useDrizzleWeights = false;
            }

            // determine the compositionMode
            compositionMode = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());
            // determine the stacking method
            stackingMethod = AstroPixelProcessor.lightIntegrationComboBox.getItemAt(AstroPixelProcessor.lightIntegrationComboBox.getSelectedIndex());
            // determine the normalization method
            normalizationMethod = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
            // Always false at this point; nothing later in the method sets it.
            rejectionEnabled = false;
            // determine the weighting mode
            weightingMode = AstroPixelProcessor.weightsComboBox.getItemAt(AstroPixelProcessor.weightsComboBox.getSelectedIndex());

            // determine auto crop...
            if (AstroPixelProcessor.autoCropCheckBox.isSelected()) {
                // Mirror of autoCropCheckBox.
                useAutoCrop = true;
            } else {
                useAutoCrop = false;
            }

            // determine flat correction
            if (AstroPixelProcessor.flatCorrectionCheckBox.isSelected()) {
                // Mirror of flatCorrectionCheckBox.
                useFlatCorrection = true;
            } else {
                useFlatCorrection = false;
            }

            // determine local normalization correction
            normalizationChoice = AstroPixelProcessor.lncDegreeComboBox.getItemAt(AstroPixelProcessor.lncDegreeComboBox.getSelectedIndex());
            // The first degree name turns LNC off; any other label turns it on.
            if (normalizationChoice.equals(LncFitTask.degreeNames[0])) {
                useLocalNormalizationCorrection = false;
            } else {
                useLocalNormalizationCorrection = true;
            }
            // Boxed Integer taken from the combo box; it becomes the default for the final pass
            // below.
            iterationCount = AstroPixelProcessor.lncIterationsComboBox.getItemAt(AstroPixelProcessor.lncIterationsComboBox.getSelectedIndex());

            // by default LNC is applied again on the final integration
            // with the same degree and iterations
            useLncAgain = true;
            // Without the dialog, the final integration uses the same degree and iteration count
            // as the individual ones.
            lncDegreeChoice = normalizationChoice;
            lncIterationCount = iterationCount;

            // check if multi channel or multi-session is selected
            // and if local normalization correction is activated...
            multiChannelChoice = "noMultiChannel";
            // A disabled combo box leaves its placeholder, so that dimension cannot pass the
            // option [2] test below.
            multiSessionChoice = "noMultiSession";
            // Only an enabled combo box counts as a real multi-channel choice.
            if (AstroPixelProcessor.channelIntegrationComboBox.isEnabled()) {
                multiChannelChoice = AstroPixelProcessor.channelIntegrationComboBox.getItemAt(AstroPixelProcessor.channelIntegrationComboBox.getSelectedIndex());
            }
            // The same rule for the session combo box.
            if (AstroPixelProcessor.sessionIntegrationComboBox.isEnabled()) {
                multiSessionChoice = AstroPixelProcessor.sessionIntegrationComboBox.getItemAt(AstroPixelProcessor.sessionIntegrationComboBox.getSelectedIndex());
            }

            // The LNC question is asked only when option [2] is chosen for channels or sessions
            // and an LNC degree other than the first is set.
            if (multiChannelChoice.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                    | multiSessionChoice.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {

                // a multi-channel or multi-session was made (which means that we work with
                // individuals integrations and combine them for the final integration.
                if (useLocalNormalizationCorrection) {
                    // LNC was applied to the individual channels and sessions

                    // open a dialog to ask the user if he wants to use LNC 
                    // again on the final integration
                    String question = "Do you want to apply Local Normalization Correction again on the integration of all data?";
                    // Three parts stacked by JOptionPane: the text, the degree box and the
                    // iterations box.
                    Object[] message = new Object[3];

                    // add a text area
                    JTextArea qMessage = new JTextArea();
                    qMessage.setFont(AstroPixelProcessor.dialogFont);
                    qMessage.setBackground(Color.DARK_GRAY);
                    qMessage.setForeground(new Color(204, 255, 255));
                    // The text area is left editable here, unlike in the warning dialogs above.
                    qMessage.append(
                            "We are going to integrate individual" + System.lineSeparator()
                            + "channels and/or sessions." + System.lineSeparator()
                            + System.lineSeparator()
                            + "And we are going to apply Local Normalization Correction (LNC)" + System.lineSeparator()
                            + "on these individual integrations." + System.lineSeparator()
                            + System.lineSeparator()
                            + "The last step will be to integrate all data" + System.lineSeparator()
                            + "into one integration and this data is already" + System.lineSeparator()
                            + "corrected by LNC then." + System.lineSeparator()
                            + System.lineSeparator()
                            + "Do you want to apply LNC again on the final integration?"
                            + System.lineSeparator()
                            + System.lineSeparator()
                            + "If YES, provide the LNC degree and the number of iterations"
                            + System.lineSeparator()
                            + "for the integration of all data and click on YES."
                            + System.lineSeparator()
                            + System.lineSeparator()
                            + "If NO, click on NO."
                    );
                    // JOptionPane lays out each array element in order, so the text shows above
                    // the two combo boxes.
                    message[0] = qMessage;

                    // add the degrees
                    JComboBox daLnc = new JComboBox(LncFitTask.degreeNames);
                    // Built from LncFitTask.degreeNames, the same labels as the main degree box.
                    daLnc.setFont(AstroPixelProcessor.dialogFont);
                    daLnc.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose the degree of Local Normalization Correction (LNC)<br><br>LNC will correct the illumination in your frames in such a manner that the illumination differences of the separate frames in your stack will be matched locally instead of globally.<br><br>Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or photographers) then LNC should give a very clear improvement.<br><br>For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there.</font></td></tr></table></html>");
                    // Preselected with the main window's current index, so YES without changes
                    // repeats the current degree.
                    daLnc.setSelectedIndex(AstroPixelProcessor.lncDegreeComboBox.getSelectedIndex());

                    // provide amount of iterations
                    JComboBox iterLNC = new JComboBox(AstroPixelProcessor.lncIterations);
                    // Built from AstroPixelProcessor.lncIterations; its items must be Integer for
                    // the cast after YES.
                    iterLNC.setFont(AstroPixelProcessor.dialogFont);
                    iterLNC.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose the amount of Local Normalization Correction (LNC) iterations<br><br>LNC will correct the illumination in your frames in such a manner that the illumination differences of the separate frames in your stack will be matched locally instead of globally.<br><br>Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or photographers) then LNC should give a very clear improvement.<br><br>For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there.</font></td></tr></table></html>");
                    // Preselected the same way as the degree box.
                    iterLNC.setSelectedIndex(AstroPixelProcessor.lncIterationsComboBox.getSelectedIndex());
                    // The combo boxes are read only after the modal dialog returns.
                    message[1] = daLnc;
                    message[2] = iterLNC;

                    // show the JOption pane
                    int userChoice = JOptionPane.showConfirmDialog(
                            AstroPixelProcessor.mainFrame,
                            message,
                            question,
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            AstroPixelProcessor.dialogIcon);

                    // if yes is selected, we apply LNC on the integration of all channels and sessions
                    if (userChoice == JOptionPane.YES_OPTION) {
                        // record selected state
                        useLncAgain = true;
                        // record the degree
                        lncDegreeChoice = (String) daLnc.getItemAt(daLnc.getSelectedIndex());
                        // record the iterations
                        lncIterationCount = (Integer) iterLNC.getItemAt(iterLNC.getSelectedIndex());
                    } else {
                        //no was selected
                        useLncAgain = false;
                    }

                    //clear the dialog items
                    qMessage = null;
                    message = null;
                    userChoice = -9;
                    daLnc = null;
                    iterLNC = null;
                }
            }
            //done... and on to the integrations

            // get the amount of lights we have loaded
            boolean processedLightsAvailable = true;
            // processedLightsAvailable starts true and turns false if any checked light row lacks
            // " NORM" in its type or has "not selected" in column 7. With no checked lights it
            // stays true while lightsAvailable is false.
            lightsAvailable = false;
            // first check if our frame table is not null
            if (MainWindow.frameTable != null) {
                // now we know our frame table is not null

                // check if there are lights loaded that are registered
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    // Column 1 holds the frame type label, as in the CFA scans above.
                    String frameType = (String) MainWindow.frameTable[i][1];
                    // some operations are made on the selected frames, so we need to check if it is checked or not
                    if (frameType.contains(AstroPixelProcessor.frameTypes[0]) && ((boolean) MainWindow.frameTable[i][0]) == true) {
                        // Only checked rows whose type contains frameTypes[0] count as lights.
                        lightsAvailable = true;
                        // One unprocessed checked light is enough to trigger the preprocess click
                        // further down.
                        if (!frameType.contains(" NORM") || ((String) MainWindow.frameTable[i][7]).contains("not selected")) {
                            processedLightsAvailable = false;
                        }
                    }
                }
            }
            // reset flag
            integrationCancelled = false;

            // No checked light means only a warning is shown; the object-name step is skipped.
            if (lightsAvailable == false) {
                // no lights loaded yet
                WarningDialog noLightsDialog = new WarningDialog();
                // The warning text comes from AstroPixelProcessor.noLightsLoadedYet.
                noLightsDialog.showTextWarning(
                        "No lights available yet...",
                        AstroPixelProcessor.noLightsLoadedYet);
            } else {
                //we have lights in our table

                // check if object name was set...
                if (integrationAborted == false) {
                    // The name is asked for only when FitsHelper.objectNameSet is false; otherwise
                    // the current field text is cleaned up without a dialog.
                    if (FitsHelper.objectNameSet == false) {

                        // object name was not set, so we apply it now
                        FitsHelper.applyObjectName();

                        // ask the user for the object name
                        String previousObjectName = AstroPixelProcessor.objectNameField.getText();

                        // The question doubles as the dialog title; the text area spells out how
                        // the name is used.
                        String question = "What is the name of the astronomical object?";
                        JTextArea qMessage = new JTextArea();
                        qMessage.setFont(AstroPixelProcessor.dialogFont);
                        qMessage.setBackground(Color.DARK_GRAY);
                        qMessage.setForeground(new Color(204, 255, 255));
                        qMessage.append(
                                "What is the name of the astronomical object?" + System.lineSeparator()
                                + System.lineSeparator()
                        );
                        qMessage.append(
                                "For example: M27, IC1396 or Large Magellanic Cloud." + System.lineSeparator()
                                + System.lineSeparator()
                        );
                        qMessage.append(
                                "The object name will be used to give the final light frame" + System.lineSeparator()
                                + "integration(s)/stack(s) a suitable file name." + System.lineSeparator()
                                + System.lineSeparator()
                        );
                        qMessage.append(
                                "Enter the (file)name and click on OK to start processing..." + System.lineSeparator()
                                + System.lineSeparator()
                        );
                        qMessage.append(
                                "If you click on CANCEL, the processing will not start." + System.lineSeparator()
                        );

                        // A 32-column field, prefilled with the current objectNameField text so OK
                        // keeps it.
                        JTextField objectName = new JTextField(32);
                        objectName.setText(previousObjectName);
                        objectName.setFont(AstroPixelProcessor.dialogFont);

                        // Both components are shown stacked in the confirm dialog.
                        Object[] message = {qMessage, objectName};

                        int userChoice = JOptionPane.showConfirmDialog(
                                AstroPixelProcessor.mainFrame,
                                message,
                                question,
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                AstroPixelProcessor.dialogIcon);

                        // On OK the name goes through four steps: an empty entry becomes
                        // "unknownObject", it is sanitized, it is truncated (a failure is only
                        // logged), and a lone "_" becomes "unknownObject". The result is written
                        // back to objectNameField.
                        if (userChoice == JOptionPane.OK_OPTION) {
                            // ok was clicked...
                            sanitizedObjectName = objectName.getText();

                            if (sanitizedObjectName.equals("") || sanitizedObjectName.length() == 0) {
                                sanitizedObjectName = "unknownObject";
                            }
                            // reformat the object name so that it can be used as a filename
                            sanitizedObjectName = StringSanitizer.sanitizeName(sanitizedObjectName);
                            // make sure the name is not too long
                            try {
                                // If truncation throws, the name stays as sanitizeName returned
                                // it.
                                sanitizedObjectName = StringSanitizer.truncatePath(sanitizedObjectName);
                            } catch (Exception e2) {
                                ConsolePanel.writeLine("Error truncating file " + sanitizedObjectName);
                            }
                            // Checked after sanitizing, so input that sanitizes down to a single
                            // underscore also falls back.
                            if (sanitizedObjectName.equals("_")) {
                                sanitizedObjectName = "unknownObject";
                            }

                            // in case we used defaults, enter it in the 
                            //objectNameField
                            AstroPixelProcessor.objectNameField.setText(sanitizedObjectName);

                        } else {
                            // cancel was clicked...
                            integrationCancelled = true;
                        }

                        // clear dialog items
                        previousObjectName = null;
                        qMessage = null;
                        objectName = null;

                    } else {
                        // object name was set by the user
                        // recheck object field contents
                        sanitizedObjectName = AstroPixelProcessor.objectNameField.getText();
                        // The same empty, sanitize, truncate and underscore steps as the dialog
                        // path, applied to the field text.
                        if (sanitizedObjectName.equals("") || sanitizedObjectName.length() == 0) {
                            sanitizedObjectName = "unknownObject";
                        }
                        // reformat the object name so that it can be used as a filename
                        sanitizedObjectName = StringSanitizer.sanitizeName(sanitizedObjectName);
                        // make sure the name is not too long
                        try {
                            // On failure the sanitized but untruncated name is kept.
                            sanitizedObjectName = StringSanitizer.truncatePath(sanitizedObjectName);
                        } catch (Exception e2) {
                            ConsolePanel.writeLine("Error truncating file " + sanitizedObjectName);
                        }
                        // Same underscore fallback as the dialog path.
                        if (sanitizedObjectName.equals("_")) {
                            sanitizedObjectName = "unknownObject";
                        }
                        // in case we used defaults, enter it in the 
                        // objectNameField
                        AstroPixelProcessor.objectNameField.setText(sanitizedObjectName);
                    }
                }
            }

            // When the flag is set, the directory chooser opens again here, handled the same way
            // as the setIntegrationDirectory command.
            if (IntegrationPanel.useIntegrationSource) {
                Object[] result = ImageSaverWorker.chooseSaveDirectory("LightFrameIntegrationSource");
                integrationSourceDirectory = (File) result[0];
                useIntegrationSource = (boolean) result[1];

                if (!useIntegrationSource) {
                    if (integrationSourceDirectory != null) {
                        AstroPixelProcessor.integrationsDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>"
                                + integrationSourceDirectory
                                + "</b><br><br>Click this button to choose where to save the integrations.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
                    }
                }
            }

            // Preprocessing is triggered only when the user did not cancel, lights exist and at
            // least one checked light is still unprocessed.
            if (integrationCancelled == false && lightsAvailable == true && processedLightsAvailable == false) {
                // lights were loaded, but processed lights are not available

                // temporarily enable the button to trigger its action
                AstroPixelProcessor.preprocessButton.setEnabled(true);
                // doClick runs the button's listeners on the calling thread before returning, and
                // the button is disabled again afterwards whatever its earlier state.
                AstroPixelProcessor.preprocessButton.doClick();
                AstroPixelProcessor.preprocessButton.setEnabled(false);
            }

            // make sure previous integration task is cleaned up
            if (integrationTask != null) {
                // A still-running worker is cancelled with interruption; the listener is then
                // removed so its late events cannot reach the progress dialog.
                if (!integrationTask.isDone()) {
                    integrationTask.cancel(true);
                }
                integrationTask.removePropertyChangeListener(this);
                integrationTask = null;
            }

            // start a new integration task
            integrationTask = new IntegrationWorker2(this);
            integrationTask.addPropertyChangeListener(this);
            // The executor runs the worker off the event thread, so actionPerformed returns as
            // soon as it is queued.
            AstroPixelProcessor.primaryExecutor.submit(integrationTask);
        }
    }

    /**
     * Double-check the COMPOSITION option before integration.
     *
     * When the frames were registered in mosaic mode and the composition mode
     * is not set to full, we ask the user whether to switch it to full.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    final void checkMosaicComposition() {

        // Acts only when mosaicMode is true and the check is not disabled. compositionChoice must
        // already be set by the stackLights action, or the equals call throws
        // NullPointerException. When the composition is not compositionModes[0], the user is asked
        // to switch: agreeing selects that label in the combo box, and either answer is written to
        // the console.
        if (mosaicMode == true
                && AstroPixelProcessor.mosaicCheckDisabled == false) {
            // mosaic mode is enabled, and the selected 
            // composition mode is not equal to full...

            if (compositionChoice.equals(AstroPixelProcessor.compositionModes[0]) == false) {
                // ask the user if he wants to set the mode to full
                String question = "Do you want to use the full composition mode?";
                // The prompt is passed through LicenseSettingsDialog.withContinueOnErrorsHint
                // before it is shown.
                String message = LicenseSettingsDialog.withContinueOnErrorsHint(
                        "Your light frames were registered in the mosaic mode"
                        + System.lineSeparator()
                        + "and the integration composition mode isn't set to full."
                        + System.lineSeparator()
                        + System.lineSeparator()
                        + "To be able to integrate the whole Field OF View of your mosaic,"
                        + System.lineSeparator()
                        + "you will need to set the composition mode to full."
                        + System.lineSeparator()
                        + System.lineSeparator()
                        + "Do you want to change the setting to full?"
                );
                int userChoice = new MessageConfirmDialog().showTextConfirm(question, message, 0);
                // A return value of 0 is taken as agreement; any other value leaves the
                // composition unchanged.
                if (userChoice == 0) {
                    int listIndex = 0;

                    // select the correct mode using a label-based lookup
                    try {
                        // The index is looked up by label, so the right entry is found even if the
                        // box lists items in a different order.
                        listIndex = ComboBoxTools.findIndex(AstroPixelProcessor.compositionComboBox, AstroPixelProcessor.compositionModes[0]);

                    } catch (ItemNotFoundException e) {
                        // When the label is missing, index 0 is used.
                        listIndex = 0;
                    }
                    // compositionChoice is then read back from the box, so it holds what the box
                    // actually shows.
                    AstroPixelProcessor.compositionComboBox.setSelectedIndex(listIndex);

                    // record
                    compositionChoice = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());

                    // display in log
                    ConsolePanel.writeLine("6) INTEGRATE: composition mode was adjusted to: " + compositionChoice);
                } else {
                    // display the fact that nothing changed
                    // display in log
                    ConsolePanel.writeLine("6) INTEGRATE: composition mode was not adjusted: " + compositionChoice);
                }
            }
        }
    }

}
