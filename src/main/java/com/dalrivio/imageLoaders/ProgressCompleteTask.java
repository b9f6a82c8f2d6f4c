package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * A Swing-side task that updates the UI.
 * @see FrameLoaderTask#run()
 */
    class ProgressCompleteTask implements Runnable {
    /**
     * The task must be non-null, but no reference to it is kept; run only fills the bar.
     */
    ProgressCompleteTask(FrameLoaderTask backgroundTask) {
        Objects.requireNonNull(backgroundTask);
    }

    @Override
    public void run() {
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
