/*
 * Refreshes the image view and then shows a per-frame progress line in the status area when run.
 * When an image is loaded and the display is ready, it draws whichever of the two displays the
 * shared flag selects; otherwise it repaints the plain panel. The status text is built in the
 * shared ImageStateUpdater.statusText field, and it reads the controller's frame label at run
 * time, not at construction.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.awt.Color;
import java.awt.Component;
import java.util.Objects;

class FrameStatusUpdateTask implements Runnable {

    final int frameIndex;
    final int frameCount;
    final RegistrationController controller;

    FrameStatusUpdateTask(RegistrationController controller, int frameIndex, int frameCount) {
        this.frameIndex = frameIndex;
        this.frameCount = frameCount;
        this.controller = Objects.requireNonNull(controller);
    }

    @Override
    public void run() {
        if ((AstroPixelProcessor.imageLoaded)
                && (AstroPixelProcessor.displayReady)) {

            if (AstroPixelProcessor.useFirstDisplay) {

                MainPanel.primaryDisplay.display();
            } else {

                MainPanel.secondaryDisplay.display();
            }
        } else {

            MainPanel.plainPanel.repaint();
        }

        boolean found = false;
        // If the status label is not in the container, the container is emptied and the label put
        // back, so any other status widgets are removed.
        for (Component component : AstroPixelProcessor.statusContainer.getComponents()) {
            if (AstroPixelProcessor.statusLabel == component) {
                found = true;
            }
        }

        if (!found) {
            AstroPixelProcessor.statusContainer.removeAll();
            AstroPixelProcessor.statusContainer.add(AstroPixelProcessor.statusLabel);
        }

        ImageStateUpdater.statusText = "frame " + this.frameIndex + " of " 
                + this.frameCount + " : "
                + this.controller.imageState.frameLabel;

        // pad the status text to a fixed width of 70 characters
        if (ImageStateUpdater.statusText.length() < 70) {
            // For example, a 52-character text gets 18 trailing spaces; text of 70 characters or
            // more is left as is.
            for (int k = ImageStateUpdater.statusText.length(); k < 70; k++) {
                ImageStateUpdater.statusText = ImageStateUpdater.statusText + " ";
            }
        }
        AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
        AstroPixelProcessor.statusLabel.setText(ImageStateUpdater.statusText);
        AstroPixelProcessor.statusContainer.revalidate();
        AstroPixelProcessor.statusContainer.repaint();
    }
}
