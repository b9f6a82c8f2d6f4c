/*
 * When run, it redraws the image area. If a preview is ready and an image is loaded, the active
 * primary or secondary view calls display; otherwise the canvas is repainted.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

class ResetSearchTask implements Runnable {

    @Override
    public void run() {
        if (AstroPixelProcessor.previewReady && AstroPixelProcessor.imageLoaded) {
            if (AstroPixelProcessor.primaryViewActive) {
                MainWindow.primaryView.display();
            } else {
                MainWindow.secondaryView.display();
            }
        } else {
            MainWindow.canvas.repaint();
        }

    }
}
