/*
 * Refreshes what is on screen when run. With previewReady and imageLoaded both true, the view
 * chosen by primaryViewActive redraws through display; in every other case only the canvas
 * repaints.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

class ViewRefresherTask implements Runnable {

    ViewRefresherTask(RegistrationTask2 task) {
    }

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
