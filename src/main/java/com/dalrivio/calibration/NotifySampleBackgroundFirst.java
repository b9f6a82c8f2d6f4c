/*
 * Runnable that asks the user, in the shared console, to click calculate to sample background and
 * dispersion, and then resets the scroll.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NotifySampleBackgroundFirst implements Runnable
{
    NotifySampleBackgroundFirst(CalibrationTaskPanel parent)
    {
        // The parent is only checked for null and not kept.
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        AstroPixelProcessor.consoleArea.append("please click on calculate to sample background and dispersion" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
