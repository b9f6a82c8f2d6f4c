/*
 * Runnable that asks the user, in the shared console, to click calculate to calibrate the
 * background, and then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NotifyCalibrateBackgroundFirst implements Runnable
{
    NotifyCalibrateBackgroundFirst(CalibrationTaskPanel parent)
    {
        // The parent is only checked for null and not kept.
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        AstroPixelProcessor.consoleArea.append("please click on calculate to calibrate background" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
