/*
 * Runnable that tells the user, in the shared console area, that the panel's current source image
 * is being cloned and forwarded to the image viewer, then resets the console scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class CloneAndForwardTask implements Runnable
{
    final CalibrationTaskPanel panel;



    CloneAndForwardTask(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        // The message goes into the static statusText, which every panel shares, so the next task
        // that sets it replaces this text. The source name sits on a line of its own.
        CalibrationTaskPanel.statusText =
              "Cloning and forwarding "
            + System.lineSeparator()
            + panel.sourceName
            + System.lineSeparator()
            + " to image viewer..."
            + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
