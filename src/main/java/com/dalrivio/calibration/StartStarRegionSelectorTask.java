/*
 * Runnable that announces in the shared console that the interactive star region selector is
 * starting, then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StartStarRegionSelectorTask implements Runnable
{
    StartStarRegionSelectorTask(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        // The text goes into the static statusText that every panel shares, so it replaces any
        // earlier status.
        CalibrationTaskPanel.statusText = "starting interactive star region selector..." + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
