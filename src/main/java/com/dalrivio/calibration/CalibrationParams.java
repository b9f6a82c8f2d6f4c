/*
 * Handles the save-calibrated-lights command from the calibration controls: it copies the current
 * settings into its fields and starts a background save task. actionPerformed handles two
 * commands. The directory command shows a chooser and updates the directory button's tooltip. The
 * save command checks the shared frame table for checked light rows, marks the UI busy and
 * snapshots the controls. It then triggers calibration if any checked light row lacks the " CA"
 * tag, opens a ProgressDialog and submits a SaveCalibratedLightsTask built from this panel.
 * propertyChange relays that task's progress to the dialog, cancelling or closing as needed.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Each save click overwrites every settings field before the task is built, so the task sees the
 * values of the most recent click; the directory fields are static and shared by all instances.
 */
public class CalibrationParams extends JPanel implements ActionListener,
        PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    /**
     * Recreated on every save before the task is submitted, because propertyChange dereferences it
     * on each progress event.
     */
    ProgressDialog progressMonitor;
    /**
     * Replaced on each save; progress events use this reference to test isDone and to cancel the
     * running task.
     */
    private SaveCalibratedLightsTask saveCalibratedLightsTask;

    /**
     * Holds the value setBusyState returned on the latest save.
     */
    boolean  calibrationEnabled;
    boolean  lightFramesFound;
    boolean saveWithProgress;

    boolean saveFitsEnabled;
    boolean  saveTiffEnabled;
    String outputSuffix;
    boolean useLocalNormalization;
    boolean useMasterFlat;
    double exposureTolerance;
    boolean useCosmeticCorrection;
    double temperatureTolerance;
    boolean useBiasFrames;
    double filterTolerance;
    double exposureSeconds;
    double darkExposureSeconds;
    double flatExposureSeconds;
    /**
     * The true default only lasts until the first save, which sets this from the camera white
     * balance box.
     */
    boolean useLightsFilter = true;
    boolean useDebayer = true;
    String selectedDebayerMode;
    String selectedAlignmentMode;
    boolean useHotPixelMap;
    Object[] selectedFrames;
    String defaultFilterName;
    String selectedFilterName;
    boolean useNoiseReduction;
    /**
     * Static, so the chosen flag persists across saves and instances; when it is true, the next
     * save shows the directory chooser again.
     */
    public static boolean saveDirectoryChosen;
    /**
     * Taken from element 0 of the chooser result and may be null; the tooltip is only rewritten
     * when it is non-null.
     */
    public static File calibratedLightsSaveDirectory;
    /**
     * Built once at class load from the first frame type.
     */
    public static final String calibratedLightString = "calibrated-" + AstroPixelProcessor.frameTypes[0];
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the "progress" property is handled; its new value is an Integer percentage, e.g. 42
        // sets the bar to 42 and the status to "Completed 42%".
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            progressMonitor.setStatus(message);
            message = null;
            // Cancellation wins: a cancelled dialog interrupts the task through cancel(true) and
            // the dialog is left open, while a finished task closes it. Both are checked only when
            // a progress event arrives.
            if (progressMonitor.isCancelled()
                    || saveCalibratedLightsTask.isDone()) {
                if (progressMonitor.isCancelled()) {
                    saveCalibratedLightsTask.cancel(true);
                } else if (saveCalibratedLightsTask.isDone()) {
                    progressMonitor.close();
                }
            }
        }

    }
    @Override
    public void actionPerformed(ActionEvent event) {
        // Element 0 of the chooser result is the directory and element 1 a Boolean flag; the
        // tooltip shows the new path only when the flag is false and a directory came back.
        if ("setSaveCalibratedLightsDirectory".equals(event.getActionCommand())) {
            Object[] objectArray = ImageSaverWorker.chooseSaveDirectory("calibratedFramesSaverSource");
            calibratedLightsSaveDirectory = (File) objectArray[0];
            saveDirectoryChosen = (Boolean) objectArray[1];
            if (!saveDirectoryChosen && calibratedLightsSaveDirectory != null) {
                //update save path string to the chosen dir
                AstroPixelProcessor.calibratedFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
                        "Current Save Directory:<br><br><b>" + calibratedLightsSaveDirectory + "</b><br><br>" +
                        "Click this button to choose where to save the calibrated frames.<br><br>" + "\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
            }
        } else if ("saveCalibratedFrames".equals(event.getActionCommand())) {


            // A null table means no frames are loaded, so a dialog is shown and the method returns
            // before the tabs or busy state are touched.
            if(MainWindow.frameTable == null) {
                JTextArea boilerArea = new JTextArea();
                boilerArea.setEditable(false);
                boilerArea.setFont(AstroPixelProcessor.dialogFont);
                boilerArea.setBackground(Color.DARK_GRAY);
                boilerArea.setForeground(new Color(204, 255, 255));
                boilerArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                boilerArea.append(("No frames available, so nothing to do..."));
                boilerArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        boilerArea, ("No frames available"),
                        JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.messageIcon);

                boilerArea = null;
                return;
            }

            // Column 0 of each row is the checked Boolean and column 1 the frame text; a row is a
            // light when its text contains the first frame type. The flag is reset first so a
            // previous click cannot leave it true.
            lightFramesFound = false;
            for (int i = 0; i < MainWindow.frameTable.length; i++) {
                if ((((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0]))
                        && ((Boolean) MainWindow.frameTable[i][0] == true)) {
                    lightFramesFound = true;
                }
            }
            if(!lightFramesFound) {
                JTextArea boilerArea = new JTextArea();
                boilerArea.setEditable(false);
                boilerArea.setFont(AstroPixelProcessor.dialogFont);
                boilerArea.setBackground(Color.DARK_GRAY);
                boilerArea.setForeground(new Color(204, 255, 255));
                boilerArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
                boilerArea.append(("No light frames available, so nothing to do"));
                boilerArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        boilerArea, ("No light frames available"),
                        JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.messageIcon);

                boilerArea = null;
                return;
            }

            // Tabs are disabled and the busy state set before the controls are read; nothing in
            // this method re-enables them.
            MainWindow.disableTabs();
            calibrationEnabled = BusyStateSwitcher.setBusyState(false, false, false, true, true);

            // Slider values are divided by 1000, so a value of 2500 gives 2.5 seconds.
            exposureSeconds = MainWindow.rgbSliderPanel.redSlider.getValue()/1000.0d;
            darkExposureSeconds = MainWindow.rgbSliderPanel.greenSlider.getValue()/1000.0d;
            flatExposureSeconds = MainWindow.rgbSliderPanel.blueSlider.getValue()/1000.0d;
            if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() == true) {
                useLightsFilter = true;
            } else {
                useLightsFilter = false;
            }
            if (AstroPixelProcessor.debayerCheckBox.isSelected() == true) {
                useDebayer = true;
            } else {
                useDebayer = false;
            }
            selectedDebayerMode = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());

            selectedAlignmentMode = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            useMasterFlat = false;
            if (AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected() == true) {
                useMasterFlat = true;
            }

            // The selected item is unboxed into a double, so the combo box holds numbers and needs
            // a selection; a null item would throw on unboxing.
            exposureTolerance = AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());

            useCosmeticCorrection = false;
            if (AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected() == true) {
                this.useCosmeticCorrection = true;
            }

            temperatureTolerance = AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());

            useBiasFrames = false;
            if (AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected() == true) {
                useBiasFrames = true;
            }

            filterTolerance = AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

            useLocalNormalization = false;
            if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() == true) {
                useLocalNormalization = true;
            } else {
                useLocalNormalization = false;
            }

            if (AstroPixelProcessor.forceCfaBox.isSelected() == true) {
                useHotPixelMap = true;
            } else {
                useHotPixelMap = false;
            }

            // Frame and filter choices are reset on every save: no specific frames or filter are
            // selected and the default filter is the first entry of MainWindow.filterNames.
            selectedFrames = null;
            defaultFilterName = MainWindow.filterNames[0];
            selectedFilterName = null;
            if (AstroPixelProcessor.saveWithProgressCheckBox.isSelected() == true) {
                saveWithProgress = true;
            } else {
                saveWithProgress = false;
            }
            if (AstroPixelProcessor.saveFitsCheckBox.isSelected() == true) {
                saveFitsEnabled = true;
            } else {
                saveFitsEnabled = false;
            }
            if (AstroPixelProcessor.saveTiffCheckBox.isSelected() == true) {
                saveTiffEnabled = true;
            } else {
                saveTiffEnabled = false;
            }
            if (AstroPixelProcessor.noiseReductionCheckBox.isSelected() == true) {
                useNoiseReduction = true;
            } else {
                useNoiseReduction = false;
            }
            // The suffix is the sixth resampling filter name followed by "-NUOS".
            outputSuffix = AstroPixelProcessor.resamplingFilterNames[5] + "-NUOS";
            // When the flag is already set, the chooser is shown again before saving and both
            // static values are replaced, with the same tooltip rule as the directory command.
            if (saveDirectoryChosen) {
                Object[] outDirectory = ImageSaverWorker.chooseSaveDirectory("calibratedFramesSaverSource");
                calibratedLightsSaveDirectory = (File) outDirectory[0];
                saveDirectoryChosen = (Boolean) outDirectory[1];
                if (!saveDirectoryChosen && calibratedLightsSaveDirectory != null) {
                    //update save path string to the chosen dir
                    AstroPixelProcessor.calibratedFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
                            "Current Save Directory:<br><br><b>" + calibratedLightsSaveDirectory + "</b><br><br>" +
                            "Click this button to choose where to save the calibrated frames.<br><br>" + "\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
                }
            }
            // if any selected light frame is not tagged " CA" yet, run the calibration first
            boolean readyForSave = true;
            // Example: a checked row whose text contains the light type but not " CA" makes
            // readyForSave false; unchecked rows and non-light rows never change it.
            for (int i = 0; i < MainWindow.frameTable.length; i++) {
                if ((((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0]))
                        && ((Boolean) MainWindow.frameTable[i][0] == true)
                        && (!((String) MainWindow.frameTable[i][1]).contains(" CA"))) {
                    readyForSave = false;
                }
            }
            if (!readyForSave) {
                // The button is enabled only for the programmatic click, since doClick on a
                // disabled button fires nothing, and it is disabled again right after. doClick
                // runs its listeners on this thread, so they run before the save task is created.
                AstroPixelProcessor.calibrateButton.setEnabled(true);
                AstroPixelProcessor.calibrateButton.doClick();
                AstroPixelProcessor.calibrateButton.setEnabled(false);
            }
            if (saveWithProgress) {
                progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame,
                        "2) CALIBRATE: Saving calibrated lights...", "2) CALIBRATE: Saving calibrated lights...", true,
                        AstroPixelProcessor.progressIcon);
            } else {
                progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame,
                        "2) CALIBRATE: Saving calibrated lights...", "2) CALIBRATE: Saving calibrated lights...", true,
                        AstroPixelProcessor.progressIcon);
            }
            // The task is given this panel and reports back through propertyChange. It runs on the
            // shared primary executor, so the event thread returns at once.
            saveCalibratedLightsTask = new SaveCalibratedLightsTask(this);
            saveCalibratedLightsTask.addPropertyChangeListener(this);
            AstroPixelProcessor.primaryExecutor.submit(saveCalibratedLightsTask);
        }
    }
}
