/*
 * Starts the normalization step from a GUI action and reports its progress. On the
 * "fixNormalization" command, actionPerformed resets the shared step flags and copies the current
 * controls into this panel's fields. It then checks the file table for selected lights, triggers
 * registration when one is not registered, and submits a NormalizationTask built with this panel
 * to the primary executor. The panel listens to that task: propertyChange moves the progress
 * dialog, cancels the task when the dialog's Cancel is pressed, or closes the dialog once the task
 * is done.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationSettings;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.deepSky.AppCleanup;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.myProgressMonitor.ProgressMonitorDialog;
import com.dalrivio.registration.RegistrationContext;
import com.dalrivio.starAnalysis.StarAnalysisSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class NormalizationPanel extends JPanel implements ActionListener, PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    ProgressMonitorDialog progressMonitor;
    /**
     * Static step flags shared across the application; actionPerformed sets both to false before a
     * new run, together with the flags of the earlier steps.
     */
    public static boolean done;
    public static boolean upToDate;
    /**
     * Holds the value returned by AppCleanup.cleanUp at the start of each run.
     */
    boolean cancelled;
    /**
     * True once the file table holds at least one selected row whose type text contains the first
     * frame type.
     */
    boolean started;
    // threshold parameters set by user via GUI
    double lowerThreshold;
    double middleThreshold;
    double upperThreshold;
    boolean scaleEnabled;
    boolean neutralizeEnabled;
    String demosaicAlgorithm;
    String bayerPattern;
    boolean correctionEnabled;
    String correctionMethod;
    String blendingMethod;
    boolean optionalStepEnabled;
    protected boolean blendingEnabled;
    boolean optionalOutputEnabled;
    boolean linearModelEnabled;
    boolean lowerBoundEnabled;
    double lowerBound;
    boolean upperBoundEnabled;
    double upperBound;
    boolean stepEnabled;
    double step;
    String mode;
    double modeWeight;
    String modeOption;
    String modeFunction;
    boolean modeAdjusted;
    double modeOffset;
    public static boolean showDetails;
    public static boolean saveResults;
    /**
     * Replaced on every run, so propertyChange always acts on the most recently submitted task.
     */
    public NormalizationTask normalizationTask;

    
    /**
     * property listener callback for updating the progress bar in the progressMonitor.
     *
     * @param event the incoming property change event.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Only "progress" events are handled; the new value is the percentage shown on the bar and
        // in the note, so 40 gives "Completed 40%".
        if ("progress" == event.getPropertyName()) {
            final int progressValue = (Integer) event.getNewValue();            
            progressMonitor.setProgress(progressValue);            
            final String message
            = String.format("Completed %d%% \n", progressValue);
            progressMonitor.setNote(message);
            Object o = null;
            
            // cancel the task or close the monitor when appropriate
            if (progressMonitor.isCanceled() || normalizationTask.isDone()) {
                // if Cancel Button was triggered
                if (progressMonitor.isCanceled()) {
                    // Passing true lets a running task be interrupted; the dialog is not closed on
                    // this path.
                    normalizationTask.cancel(true);
                }
                // if task is finished and cancel button was not triggered first
                else if (normalizationTask.isDone()) {
                    // Cancel takes precedence: the dialog closes only when the task is done and
                    // Cancel was not pressed.
                    progressMonitor.close();
                }
            }
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent event) {

        // Every other action command is ignored.
        if ("fixNormalization".equals(event.getActionCommand())) {
                          
            // set the step flags
            CalibrationSettings.done = true;
            // Calibration, star analysis and registration stay marked done but outdated, while
            // normalization is marked not done.
            CalibrationSettings.upToDate = false;
            StarAnalysisSettings.done = true;
            StarAnalysisSettings.upToDate = false;
            RegistrationContext.done = true;
            RegistrationContext.upToDate = false;
            NormalizationPanel.done = false;
            NormalizationPanel.upToDate = false;
            
            MainPanel.setCurrentStep("5) NORMALIZE");
            MainPanel.refresh();
                        
            // Clean-up runs before any setting is read; its return value is stored in cancelled.
            cancelled = AppCleanup.cleanUp(false, false, false, true, true);
            MainPanel.currentSelection = null;
            ImageNormalizer.normalizeRequested = true;
            
            // obtain threshold parameters; the sliders hold thousandths
            lowerThreshold = (double) MainPanel.parameters.lowerThresholdSlider.getValue() / 1000d;
            // For example, a slider value of 250 becomes 0.25.
            middleThreshold = (double) MainPanel.parameters.middleThresholdSlider.getValue() / 1000d;
            upperThreshold = (double) MainPanel.parameters.upperThresholdSlider.getValue() / 1000d;
            
            if (AstroPixelProcessor.scaleCheckBox.isSelected()) {
                scaleEnabled = true;
            } else {
                scaleEnabled = false;
            }

            if (AstroPixelProcessor.neutralizeCheckBox.isSelected()) {
                neutralizeEnabled = true;
            } else {
                neutralizeEnabled = false;
            }
            
            demosaicAlgorithm = (String) AstroPixelProcessor.demosaicAlgorithmComboBox.getItemAt(AstroPixelProcessor.demosaicAlgorithmComboBox.getSelectedIndex());
            // Choosing any of the algorithms at positions 17 to 22 of DemosaicWorker.algorithms
            // stores the one at position 10 instead.
            if (demosaicAlgorithm.equals(DemosaicWorker.algorithms[17]) || demosaicAlgorithm.equals(DemosaicWorker.algorithms[18]) || demosaicAlgorithm.equals(DemosaicWorker.algorithms[19]) || demosaicAlgorithm.equals(DemosaicWorker.algorithms[20]) || demosaicAlgorithm.equals(DemosaicWorker.algorithms[21]) || demosaicAlgorithm.equals(DemosaicWorker.algorithms[22])) { 
                demosaicAlgorithm = DemosaicWorker.algorithms[10];
            }
            bayerPattern = (String) AstroPixelProcessor.bayerPatternComboBox.getItemAt(AstroPixelProcessor.bayerPatternComboBox.getSelectedIndex()); 
            lowerBoundEnabled = false;
            if (AstroPixelProcessor.lowerBoundCheckBox.isSelected()) {
                lowerBoundEnabled = true;
            }
            // Bound and step values are read even when their check boxes are off, so the fields
            // always hold the current combo box selection.
            lowerBound = (double) AstroPixelProcessor.lowerBoundComboBox.getItemAt(AstroPixelProcessor.lowerBoundComboBox.getSelectedIndex());
            upperBoundEnabled = false;
            if (AstroPixelProcessor.upperBoundCheckBox.isSelected()) {
                upperBoundEnabled = true;
            }
            upperBound = (double) AstroPixelProcessor.upperBoundComboBox.getItemAt(AstroPixelProcessor.upperBoundComboBox.getSelectedIndex());
            stepEnabled = false;
            if (AstroPixelProcessor.stepCheckBox.isSelected()) {
                stepEnabled = true;
            }
            step = (double) AstroPixelProcessor.stepComboBox.getItemAt(AstroPixelProcessor.stepComboBox.getSelectedIndex());
            linearModelEnabled = false;
            if (AstroPixelProcessor.linearModelCheckBox.isSelected()) {
                linearModelEnabled = true;
            } else {
                linearModelEnabled = false;
            }
            if (AstroPixelProcessor.correctionCheckBox.isSelected()) {
                correctionEnabled = true;
            } else {
                correctionEnabled = false;
            }

            mode = (String) AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
            correctionMethod = (String) AstroPixelProcessor.correctionMethodComboBox.getItemAt(AstroPixelProcessor.correctionMethodComboBox.getSelectedIndex());
            // These two flags are always false after this handler, whatever the controls show.
            optionalStepEnabled = false;
            optionalOutputEnabled = false;
            if (AstroPixelProcessor.blendingCheckBox.isSelected()) {
                blendingEnabled = true;
            } else {
                blendingEnabled = false;
            }
            blendingMethod = (String) AstroPixelProcessor.blendingMethodComboBox.getItemAt(AstroPixelProcessor.blendingMethodComboBox.getSelectedIndex());
            if (AstroPixelProcessor.saveResultsCheckBox.isSelected()) {
                saveResults = true;
            } else {
                saveResults = false;
            }

            // In the second mode the mode settings are fixed: weight 1, a sinusoidal function, the
            // first mode option, no adjustment and zero offset. In any other mode these fields
            // keep their earlier values.
            if (mode.equals(AstroPixelProcessor.modes[1])) {
                modeWeight = 1d;
                modeFunction = "Sinusoidal";
                modeOption = AstroPixelProcessor.modeOptions[0];
                modeAdjusted = false;
                modeOffset = 0d;
            }

            AlignmentTask.cachedComposition = null;
            started = false;
            // Stays 1 unless a selected light lacks " REG" in its type column or has "not
            // selected" in column 14; then it drops to 0 for the rest of the scan.
            int filtersCounter = 1;
            if (MainPanel.fileTable != null) {
                for (int i = 0; i < MainPanel.fileTable.length; i++) {
                    // Column 0 holds the selection flag and column 1 the frame type text.
                    if (((String) MainPanel.fileTable[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (boolean) MainPanel.fileTable[i][0]) {
                        started = true;
                        if (!((String) MainPanel.fileTable[i][1]).contains(" REG") || ((String) MainPanel.fileTable[i][14]).contains("not selected")) {
                            // a selected light is not registered
                            filtersCounter = 0;
                        }
                    }
                }
            }
            if (!started) {
                WarningDialog warningDialog = new WarningDialog();
                warningDialog.showTextWarning("No lights available yet...", AstroPixelProcessor.noLightsLoadedYet);
            }

            // Registration is started by clicking the register button in code; the button is
            // enabled only for that click and disabled again.
            if (started && filtersCounter == 0) {
                AstroPixelProcessor.registerButton.setEnabled(true);
                AstroPixelProcessor.registerButton.doClick();
                AstroPixelProcessor.registerButton.setEnabled(false);
            }
            // The dialog, task and listener are set up on every run, including after the no-lights
            // warning. The listener is attached before submission so that no progress event from
            // the task is lost.
            progressMonitor = new ProgressMonitorDialog(AstroPixelProcessor.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, AstroPixelProcessor.windowIcon);
            normalizationTask = new NormalizationTask(this);
            normalizationTask.addPropertyChangeListener(this);
            AstroPixelProcessor.primaryExecutor.submit(normalizationTask);
        }
    }
}
