package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * On toggle, waits for the selected task's current worker and swaps the button look. If that
 * worker produced results, it restarts the worker with the current settings.
 */
class ModelSelectionListener implements ItemListener
{
    final CalibrationTaskPanel panel;



    ModelSelectionListener(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void itemStateChanged(ItemEvent event)
    {
        if (panel.selectedTask.equals("Remove Light Pollution/ Gradients Task"))
        {
            if (panel.lightPollutionWorker != null)
            {
                // Cleared first, so an interrupted, failed or cancelled worker leaves results null
                // and the restart below is skipped.
                panel.results = null;
                try {panel.results = (Object[]) panel.lightPollutionWorker.get(); }                             // blocks execution
                catch (InterruptedException ex) { }
                catch (ExecutionException ex) { com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("CreateLightPollutionModelAndShowResultTask")); }
                catch (java.util.concurrent.CancellationException ex) { }
            }
        }
        else if (panel.selectedTask.equals("Remove Vignetting Task"))
        {
            if (panel.vignettingWorker != null)
            {
                panel.results = null;
                try {panel.results = (Object[]) panel.vignettingWorker.get(); }                                 // blocks execution
                catch (InterruptedException ex) { }
                catch (ExecutionException ex) { com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("CreateVignettModelAndShowResultTask")); }
                catch (java.util.concurrent.CancellationException ex) { }
            }
        }
        // Selected and deselected states swap the label and exchange green and white between
        // foreground and background.
        if
        (
            event.getStateChange() == ItemEvent.SELECTED
        )
        {
            panel.toggleButton.setText( "SHOW MODEL" );
            panel.toggleButton.setForeground(Color.WHITE);
            panel.toggleButton.setBackground(new Color(25, 100, 25));
        }
        else
        {
            panel.toggleButton.setText( "SHOW CORRECTED IMAGE" );
            panel.toggleButton.setForeground(new Color(25, 100, 25));
            panel.toggleButton.setBackground(Color.WHITE);
        }

        if (panel.selectedTask.equals("Remove Light Pollution/ Gradients Task"))
        {
            // Without a finished result there is nothing to recompute.
            if (panel.results == null)
                return;
            panel.progressBar.setValue(0);
            int gridPointCount = panel.valueSlider.getValue();
            // The current text and colour are saved before the busy text replaces them.
            panel.savedForeground = panel.resultsArea.getForeground();
            panel.savedText = panel.resultsArea.getText();
            panel.resultsArea.setFont(AstroPixelProcessor.highlightFont);
            panel.resultsArea.setForeground(CalibrationTaskPanel.busyColor);
            panel.resultsArea.setText(panel.busyText);
            // A SwingWorker runs only once, so a new instance is built. The progress listener
            // moves with it, so only the running worker reports progress.
            panel.lightPollutionWorker.removePropertyChangeListener(com.dalrivio.deepSky.MainWindow.calibrationTab.listeners.progressListener);
            panel.lightPollutionWorker = null;
            panel.lightPollutionWorker = new LightPollutionModelWorker(panel, panel.inputFrames, gridPointCount, false);
            panel.lightPollutionWorker.addPropertyChangeListener(com.dalrivio.deepSky.MainWindow.calibrationTab.listeners.progressListener);
            panel.workerExecutor.submit(panel.lightPollutionWorker);
        }
        else if (panel.selectedTask.equals("Remove Vignetting Task"))
        {
            if (panel.results != null)
            {
                panel.progressBar.setValue(0);
                panel.savedForeground = panel.resultsArea.getForeground();
                panel.savedText = panel.resultsArea.getText();
                panel.resultsArea.setFont(AstroPixelProcessor.highlightFont);
                panel.resultsArea.setForeground(CalibrationTaskPanel.busyColor);
                panel.resultsArea.setText(panel.busyText);
                // The combo index is zero-based and the worker takes a one-based value, so index 0
                // gives 1.
                int val = panel.modelCombo.getSelectedIndex() + 1;
                panel.vignettingWorker.removePropertyChangeListener(com.dalrivio.deepSky.MainWindow.calibrationTab.listeners.progressListener);
                panel.vignettingWorker = null;
                panel.vignettingWorker = new CalibrationWorker2(panel, panel.inputFrames, val, false);
                panel.vignettingWorker.addPropertyChangeListener(com.dalrivio.deepSky.MainWindow.calibrationTab.listeners.progressListener);
                panel.workerExecutor.submit(panel.vignettingWorker);
            }
        }
    }
}
