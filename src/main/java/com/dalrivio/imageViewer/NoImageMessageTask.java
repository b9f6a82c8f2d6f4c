/*
 * Redraws the image canvas, then, unless MainWindow.statusLocked is set, shows "no image in image
 * viewer" in the status colour.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class NoImageMessageTask implements Runnable {
    NoImageMessageTask(ImageCanvas outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        // A NullPointerException from the redraw, such as when there is no canvas, is swallowed so
        // the status update still runs.
        try { MainWindow.imageCanvas.display(); } catch (NullPointerException ignore) {}
        if (!MainWindow.statusLocked) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
            AstroPixelProcessor.statusLabel.setText("no image in image viewer");
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
    }
}
