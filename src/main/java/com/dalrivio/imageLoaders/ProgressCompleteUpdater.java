/*
 * Sets the shared progress bar to 100 to mark the load as finished.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ProgressCompleteUpdater implements Runnable {

    ProgressCompleteUpdater(GeneralImageLoader loader) {

        // The loader is only checked for null and is not stored.
        Objects.requireNonNull(loader);
    }

    @Override
    public void run() {

        AstroPixelProcessor.progressBar.setValue(100);
    }
}
