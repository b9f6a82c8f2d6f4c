/*
 * Runnable that tells the user, in the shared console area, that the background of the panel's
 * source image is being neutralized and the image forwarded to the image viewer, then resets the
 * scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ForwardBackgroundTask implements Runnable
{
    final CalibrationTaskPanel panel;



    ForwardBackgroundTask(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        // The message is stored in the static statusText, which every panel shares, before it is
        // appended. The source name is placed between two line separators.
        CalibrationTaskPanel.statusText =
              "neutralizing background of image "
            + System.lineSeparator()
            + panel.sourceName
            + System.lineSeparator()
            + "and forwarding to image viewer..."
            + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
