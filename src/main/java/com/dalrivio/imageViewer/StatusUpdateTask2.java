/*
 * Restores the default status text in the highlight colour unless MainWindow.statusSuppressed is
 * set. It then schedules a refresh with argument 4 on the shared canvas, if that canvas exists.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class StatusUpdateTask2 implements Runnable {


    StatusUpdateTask2(ImageViewerCanvas outer) {
        Objects.requireNonNull(outer);
    }

    @Override
    public void run() {
        if (!MainWindow.statusSuppressed) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.highlightColor);
            AstroPixelProcessor.statusLabel.setText(ImageViewerCanvas.defaultStatusText);
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
        // The canvas is looked up on MainWindow at run time, and the refresh is skipped while that
        // field is null.
        if (MainWindow.imageViewerCanvas != null) {
            MainWindow.imageViewerCanvas.scheduleRefresh(4);
        }
    }

}
