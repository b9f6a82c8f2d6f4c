/*
 * Redraws the primary or secondary display, chosen by the shared flag, when an image is loaded and
 * the display is ready; otherwise it only repaints the plain panel.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

class RefreshDisplayTask implements Runnable {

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
