/*
 * Handles panel buttons: the neutralization and invert commands only restart the preview, while
 * "saveImage" records the active lower and upper slider values and submits a PreviewFilter save
 * job on the primary executor. MainWindow.filterTask holds the one tracked job.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ProcessActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Either command only restarts the preview; no state is changed here.
        if ("applyBGNeutralization".equals(actionEvent.getActionCommand())
                | "invertLuminance".equals(actionEvent.getActionCommand())) {
            StretchControlPanel.startPreviewTask();
        }
        if ("saveImage".equals(actionEvent.getActionCommand())) {
            // The secondary pair is used only when secondary controls are enabled, active and
            // selected; every other case saves the primary pair.
            if (AstroPixelProcessor.secondaryControlsEnabled && AstroPixelProcessor.secondaryControlsActive) {
                if (AstroPixelProcessor.secondaryControlsSelected) {
                    AstroPixelProcessor.savedLowerValue = AstroPixelProcessor.secondaryLowerSlider.getValue();
                    AstroPixelProcessor.savedUpperValue = AstroPixelProcessor.secondaryUpperSlider.getValue();
                } else {
                    AstroPixelProcessor.savedLowerValue = AstroPixelProcessor.primaryLowerSlider.getValue();
                    AstroPixelProcessor.savedUpperValue = AstroPixelProcessor.primaryUpperSlider.getValue();
                }
            } else {
                AstroPixelProcessor.savedLowerValue = AstroPixelProcessor.primaryLowerSlider.getValue();
                AstroPixelProcessor.savedUpperValue = AstroPixelProcessor.primaryUpperSlider.getValue();
            }
            // A null or finished task is replaced directly; one still running is cancelled with
            // interruption before the save job is submitted in its place.
            if (MainWindow.filterTask == null) { // Submit Save Task
                MainWindow.filterTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(null, true, StretchControlPanel.imageFile, false));
            } else if (MainWindow.filterTask.isDone()) { // if Save Task is done submit
                MainWindow.filterTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(null, true, StretchControlPanel.imageFile, false));
            } else if (!MainWindow.filterTask.isDone()) { // cancel any task in progress before submitting Save Task
                MainWindow.filterTask.cancel(true);
                MainWindow.filterTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(null, true, StretchControlPanel.imageFile, false));
            }
        }
    }
}
