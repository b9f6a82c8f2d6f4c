/*
 * Sets the zoom back to 1 when the zoom-reset checkbox is ticked or MainWindow.resetPending is
 * set, and clears that flag. It then redraws the shared canvas, restores the default status text
 * in the highlight colour unless status is suppressed, and schedules a refresh with argument 4.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ResetZoomTask implements Runnable {

    ResetZoomTask(ImageViewerCanvas outer) {
        // A null canvas throws NullPointerException at construction rather than when the task
        // runs.
        Objects.requireNonNull(outer);
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.zoomResetCheckBox.isSelected()) {
            MainWindow.zoomLevel = 1;
        } else if (!AstroPixelProcessor.zoomResetCheckBox.isSelected()) {
            //keep the current zoom
        }
        // A pending reset applies even when the checkbox is clear, and it is consumed here so it
        // takes effect once.
        if (MainWindow.resetPending) {
            MainWindow.zoomLevel = 1.;
            MainWindow.resetPending = false;
        }
        MainWindow.imageViewerCanvas.display();
        if (!MainWindow.statusSuppressed) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.highlightColor);
            AstroPixelProcessor.statusLabel.setText(ImageViewerCanvas.defaultStatusText);
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
        MainWindow.imageViewerCanvas.scheduleRefresh(4);
    }

}
