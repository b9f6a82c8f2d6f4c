/*
 * Shows a loading message in the status label, in the loading colour, and refreshes the image
 * panel.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class LoadingStatusUpdater implements Runnable {

    LoadingStatusUpdater(GeneralImageLoader loader) {

        // The loader is only checked for null and is not kept.
        Objects.requireNonNull(loader);
    }

    @Override
    public void run() {

        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.loadingColor);
        AstroPixelProcessor.statusLabel.setText("loading star map into image viewer...");
        AstroPixelProcessor.imagePanel.revalidate();
        AstroPixelProcessor.imagePanel.repaint();
    }
}
