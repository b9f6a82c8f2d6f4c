/*
 * Runnable that asks the user, in the shared console, to wait for the current calculation, and
 * then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NotifyCalculationBusy implements Runnable
{
    NotifyCalculationBusy(CalibrationTaskPanel parent)
    {
        // The parent is only checked for null and not kept.
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        AstroPixelProcessor.consoleArea.append("please wait for the current calculation to be finished" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
