/*
 * Resets zoom to 1 when zoom-to-fit is selected or a one-shot reset was requested, then redraws
 * the canvas. Unless statusLocked is set, it restores the default status text.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ViewerRefreshTask implements Runnable {
    ViewerRefreshTask(ImageCanvas outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        if (AstroPixelProcessor.zoomFitToggle.isSelected()) {
            MainWindow.zoomLevel = 1.000D;
        } else {
            if (!AstroPixelProcessor.zoomFitToggle.isSelected()) {}
        }
        // a pending zoom reset is applied once and then cleared
        if (MainWindow.zoomResetRequested) {
            MainWindow.zoomLevel = 1.000D;
            MainWindow.zoomResetRequested = false;
        }
        MainWindow.imageCanvas.display();
        if (!MainWindow.statusLocked) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
            AstroPixelProcessor.statusLabel.setText(ImageCanvas.defaultStatusText);
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
        // The delay is set after the redraw. ScrollBarListener sets it back to 0 while scrolling.
        MainWindow.imageCanvas.setFrameDelay(4);
    }
}
