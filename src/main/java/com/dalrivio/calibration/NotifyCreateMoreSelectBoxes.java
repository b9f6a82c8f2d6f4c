/*
 * Runnable that asks the user, in the shared console, to create more area select boxes, and then
 * resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NotifyCreateMoreSelectBoxes implements Runnable
{
    NotifyCreateMoreSelectBoxes(CalibrationTaskPanel parent)
    {
        // The parent is only checked for null and not kept.
        Objects.requireNonNull(parent);
    }



    @Override
    public void run()
    {
        AstroPixelProcessor.consoleArea.append("please create more area select boxes" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
