/*
 * Carries out one dispatched action command. ActionDispatcher posts it to the Swing event thread.
 * "applyBGNeutralization" and "invertLuminance" may mark a stretch override and then ask for a
 * preview filter. "saveImage" records the black and white points from the active slider pair, and
 * then starts a fresh PreviewFilterTask on the secondary executor when frame data is loaded. All
 * state is shared through static fields of PreviewFilterTask, MainPanel and AstroPixelProcessor.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.util.Objects;

class ActionCommandHandler implements Runnable {

    /**
     * The event whose action command picks the branch taken in run.
     */
    final ActionEvent e;

    /**
     * The dispatcher is only null-checked, so a null one throws NullPointerException; it is not
     * kept.
     */
    ActionCommandHandler(ActionDispatcher ad, ActionEvent evt) {
        e = evt;
        Objects.requireNonNull(ad);
    }

    @Override
    public void run() {
        // Both commands take this path, and calling equals on the literal makes a null command
        // simply fail to match.
        if ("applyBGNeutralization".equals(e.getActionCommand())
                | "invertLuminance".equals(e.getActionCommand())) {
           
            // hasStretchOverride is only set to true here when saturation is selected; this branch
            // never clears it.
            if (PreviewFilterTask.stretchModel.saturationBox.isSelected()) {
                PreviewFilterTask.hasStretchOverride = true;
            }

            PreviewFilterTask.scheduleFilter(true);
        }
        if ("saveImage".equals(e.getActionCommand())) {
            // The alternate pair is read only when dual sliders are in use, the dual flag is set
            // and useAltSliders is on; all other cases read the main pair.
            if (AstroPixelProcessor.useDualSliders && AstroPixelProcessor.dualSliderFlag) {
                if (AstroPixelProcessor.useAltSliders) {
                    AstroPixelProcessor.savedBlackPoint = AstroPixelProcessor.blackPointSliderAlt.getValue();
                    AstroPixelProcessor.savedWhitePoint = AstroPixelProcessor.whitePointSliderAlt.getValue();
                } else {
                    AstroPixelProcessor.savedBlackPoint = AstroPixelProcessor.blackPointSlider.getValue();
                    AstroPixelProcessor.savedWhitePoint = AstroPixelProcessor.whitePointSlider.getValue();
                }
            } else {
                AstroPixelProcessor.savedBlackPoint = AstroPixelProcessor.blackPointSlider.getValue();
                AstroPixelProcessor.savedWhitePoint = AstroPixelProcessor.whitePointSlider.getValue();
            }

            // With no frame data loaded, save still records the two points but starts no task.
            if (PreviewFilterTask.frameData != null) {
                
                if (MainPanel.previewTask == null) {

                    MainPanel.previewTask = new PreviewFilterTask(null, true, PreviewFilterTask.imageFile, false);
                    // The task is registered as its own property listener before submission, so it
                    // hears its own changes from the start.
                    MainPanel.previewTask.addPropertyChangeListener(MainPanel.previewTask);
                    AstroPixelProcessor.secondaryExecutor.submit(MainPanel.previewTask);
                } else if (MainPanel.previewTask != null) {

                    // A finished task is replaced by a new one built with the same arguments.
                    if (MainPanel.previewTask.isDone()) {
                        MainPanel.previewTask = new PreviewFilterTask(null, true, PreviewFilterTask.imageFile, false);
                        MainPanel.previewTask.addPropertyChangeListener(MainPanel.previewTask);
                        AstroPixelProcessor.secondaryExecutor.submit(MainPanel.previewTask);
                    } else if (!MainPanel.previewTask.isDone()) {
                        // a previous run is still busy: cancel it and start over
                        MainPanel.previewTask.cancel(true);
                        // The self-listener is detached from the cancelled task before the
                        // reference is overwritten.
                        MainPanel.previewTask.removePropertyChangeListener(MainPanel.previewTask);
                        MainPanel.previewTask = new PreviewFilterTask(null, true, PreviewFilterTask.imageFile, false);
                        MainPanel.previewTask.addPropertyChangeListener(MainPanel.previewTask);
                        AstroPixelProcessor.secondaryExecutor.submit(MainPanel.previewTask);
                    }
                }
            }
        }
    }
}
