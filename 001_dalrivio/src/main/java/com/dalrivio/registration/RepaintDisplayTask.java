/*
 * Redraws the primary or secondary display, chosen by the shared flag, once an image is loaded and
 * the display is ready, and otherwise repaints the plain panel; the controller is only
 * null-checked and not kept.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.util.Objects;

class RepaintDisplayTask implements Runnable {

    RepaintDisplayTask(RegistrationController controller) {
        Objects.requireNonNull(controller);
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
        }
        else {

            MainPanel.plainPanel.repaint();
        }
    }
}
