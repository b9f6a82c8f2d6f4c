package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

//sets the progress bar to complete after a frame was loaded
class ProgressCompleteTask2 implements Runnable
{

    /**
     * The loader is only checked for null and is not kept.
     */
    ProgressCompleteTask2(FrameLoader2 load)
    {
        Objects.requireNonNull(load);
    }

    @Override
    public void run()
    {
        // Completion is shown as a full bar, at 100.
        AstroPixelProcessor.progressBar.setValue(100);

    }  //  ProgressCompleteTask2.run

}
