/*
 * Runnable that announces in the shared console that the interactive background selector is
 * starting, then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StartBackgroundSelectorTask implements Runnable
{
    StartBackgroundSelectorTask(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        // The text goes into the static statusText that every panel shares, so it replaces any
        // earlier status.
        CalibrationTaskPanel.statusText = "starting interactive background selector..." + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
