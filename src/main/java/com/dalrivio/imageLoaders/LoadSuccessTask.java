/*
 * Posted to the Swing event thread after a successful load; it only sets the progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class LoadSuccessTask implements Runnable {


    LoadSuccessTask(LinearImageLoader linearImageLoader) {
        // The loader is checked for null but not kept, since run() does not use it.
        Objects.requireNonNull(linearImageLoader);
    }

    @Override
    public void run() {
        AstroPixelProcessor.progressBar.setValue(100);

    }

}
