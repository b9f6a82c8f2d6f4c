package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Lays the active image viewer out again when its window or panel is resized, moved, shown or
 * hidden, unless the program is busy.
 */
public class ViewerComponentListener implements ComponentListener {

    private void refreshView() {
        if (MainWindow.isBusy || MainWindow.isProcessing) {
            return;
        }
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlEnabled) {
            if (AstroPixelProcessor.separateViewerWindow && MainWindow.imageViewerCanvas != null) {
                MainWindow.imageViewerCanvas.scheduleRefresh(0);
            } else if (MainWindow.imageCanvas != null) {
                MainWindow.imageCanvas.setFrameDelay(0);
            }
        } else if (MainWindow.imagePanel != null) {
            MainWindow.imagePanel.updateLayout(true);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) { refreshView(); }

    @Override
    public void componentMoved(ComponentEvent e) { refreshView(); }

    @Override
    public void componentShown(ComponentEvent e) { refreshView(); }

    @Override
    public void componentHidden(ComponentEvent e) { refreshView(); }
}
