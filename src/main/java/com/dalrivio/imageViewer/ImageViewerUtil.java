package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

/**
 * Resets and redraws whichever image viewer is active: the OpenGL canvas in its own window, the
 * embedded OpenGL canvas, or the CPU panel.
 */
public class ImageViewerUtil {

    private ImageViewerUtil() {
    }

    /**
     * Prepares the viewers for a new image: the next display of either canvas goes back to zoom 1
     * (fit), and the flags set when a viewer is created are cleared.
     */
    public static void reset() {
        MainWindow.zoomResetRequested = true;
        MainWindow.resetPending = true;
        MainWindow.viewerReset = false;
        MainWindow.refreshView = false;
    }

    /** Lays the active viewer out again and redraws it, unless the program is busy. */
    public static void refreshViewer() {
        if (MainWindow.isBusy || MainWindow.isProcessing) {
            return;
        }
        if (AstroPixelProcessor.openGlViewerActive) {
            if (AstroPixelProcessor.imageViewerDetached && MainWindow.imageViewerCanvas != null) {
                MainWindow.imageViewerCanvas.scheduleRefresh(0);
            } else if (MainWindow.imageCanvas != null) {
                MainWindow.imageCanvas.setFrameDelay(0);
            }
        } else if (MainWindow.imagePanel != null) {
            MainWindow.imagePanel.updateLayout(true);
        }
    }
}
