package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Runs on the event dispatch thread. Restarts the image viewer after its loop ended on a restart
 * request: the current viewer is taken down and the one the settings ask for is built again.
 */
class ImageViewerTask implements Runnable {

    @Override
    public void run() {
        AstroPixelProcessor.restartViewer = false;
        ImageViewerManager.detachCurrentViewer();
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlEnabled) {
            ImageViewerManager.createOpenGlViewer();
        } else {
            ImageViewerManager.createCpuViewer();
        }
    }
}
