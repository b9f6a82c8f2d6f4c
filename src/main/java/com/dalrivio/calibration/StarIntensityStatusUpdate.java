/*
 * Run on the event thread to set the shared status text for the star intensity step, echo it to
 * the console area and reset the scroll position; the task is only null-checked.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StarIntensityStatusUpdate implements Runnable
{
    StarIntensityStatusUpdate(CalibrateStarColorsTask task)
    {
        Objects.requireNonNull(task);
    }
    
    @Override
    public void run()
    {
        CalibrationTaskPanel.statusText = "getting star intensity values per channel from current area select boxes" + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
