/*
 * Runnable that asks the user, in the shared console, to click calculate to calibrate star
 * colours, and then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NotifyCalibrateStarColorsFirst implements Runnable
{
    NotifyCalibrateStarColorsFirst(CalibrationTaskPanel parent)
    {
        // The parent is only checked for null and not kept.
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        AstroPixelProcessor.consoleArea.append("please click on calculate to calibrate star colors" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
