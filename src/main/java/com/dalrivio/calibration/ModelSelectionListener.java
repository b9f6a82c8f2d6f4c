/*
 * Item listener for the panel's show-model toggle. On each change it first waits for the current
 * light pollution or vignetting worker and takes its result. It then relabels and recolours the
 * toggle. When a result exists, it starts a fresh worker of the same kind with the panel as
 * listener. The task is chosen by comparing panel.taskName with two fixed strings. For any other
 * task only the toggle changes.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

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
        if (panel.taskName.equals("Remove Light Pollution/ Gradients Task"))
        {
            // get() blocks the calling thread, which for an item listener is the event dispatch
            // thread, until the worker finishes.
            if (panel.lightPollutionWorker != null)
            {
                panel.resultData = null;
                // Interruption and cancellation are ignored and leave resultData null. An
                // execution failure is shown in a module error dialog and also leaves it null.
                try {panel.resultData = panel.lightPollutionWorker.get(); }                             // blocks execution
                catch (InterruptedException ex) { }
                catch (ExecutionException ex) { com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("CreateLightPollutionModelAndShowResultTask")); }
                catch (java.util.concurrent.CancellationException ex) { }
            }
        }
        else if (panel.taskName.equals("Remove Vignetting Task"))
        {
            if (panel.vignetteWorker != null)
            {
                panel.resultData = null;
                // The vignetting result is cast to Object[] before it is stored.
                try {panel.resultData = (Object[]) panel.vignetteWorker.get(); }                                 // blocks execution
                catch (InterruptedException ex) { }
                catch (ExecutionException ex) { com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("CreateVignettModelAndShowResultTask")); }
                catch (java.util.concurrent.CancellationException ex) { }
            }
        }
        // SELECTED shows "SHOW MODEL" in white on dark green. The other state shows "SHOW
        // CORRECTED IMAGE" with the two colours swapped.
        if
        (
            event.getStateChange() == ItemEvent.SELECTED
        )
        {
            panel.showModelToggle.setText( "SHOW MODEL" );
            panel.showModelToggle.setForeground(Color.WHITE);
            panel.showModelToggle.setBackground(new Color(25, 100, 25));
        }
        else
        {
            panel.showModelToggle.setText( "SHOW CORRECTED IMAGE" );
            panel.showModelToggle.setForeground(new Color(25, 100, 25));
            panel.showModelToggle.setBackground(Color.WHITE);
        }

        if (panel.taskName.equals("Remove Light Pollution/ Gradients Task"))
        {
            // Without a result from the earlier worker no new worker starts, so only the toggle
            // label changes.
            if (panel.resultData == null)
                return;
            panel.progressBar.setValue(0);
            int gridPointCount = panel.flexibilitySlider.getValue();
            // The current text and colour are saved before the wait message replaces them, so they
            // can be put back later.
            panel.savedForeground = panel.infoArea.getForeground();
            panel.savedInfoText = panel.infoArea.getText();
            panel.infoArea.setFont(AstroPixelProcessor.highlightFont);
            panel.infoArea.setForeground(CalibrationTaskPanel.lightGray);
            panel.infoArea.setText(panel.waitMessage);
            // The old worker's listener is removed before its reference is replaced, so the panel
            // stops getting events from it.
            panel.lightPollutionWorker.removePropertyChangeListener(panel);
            panel.lightPollutionWorker = null;
            // The flexibility slider value is passed as the grid point count.
            panel.lightPollutionWorker = new LightPollutionModelWorker(panel, panel.imageData, gridPointCount, false);
            panel.lightPollutionWorker.addPropertyChangeListener(panel);
            panel.executor.submit(panel.lightPollutionWorker);
        }
        else if (panel.taskName.equals("Remove Vignetting Task"))
        {
            if (panel.resultData != null)
            {
                panel.progressBar.setValue(0);
                panel.savedForeground = panel.infoArea.getForeground();
                panel.savedInfoText = panel.infoArea.getText();
                panel.infoArea.setFont(AstroPixelProcessor.highlightFont);
                panel.infoArea.setForeground(CalibrationTaskPanel.lightGray);
                panel.infoArea.setText(panel.waitMessage);
                // The combo index counts from zero and models are numbered from one, so the first
                // entry gives model 1.
                int modelNumber = panel.vignetteModelCombo.getSelectedIndex() + 1;
                panel.vignetteWorker.removePropertyChangeListener(panel);
                panel.vignetteWorker = null;
                panel.vignetteWorker = new CalibrationWorker2(panel, panel.imageData, modelNumber, false);
                panel.vignetteWorker.addPropertyChangeListener(panel);
                panel.executor.submit(panel.vignetteWorker);
            }
        }
    }
}
