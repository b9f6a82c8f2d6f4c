/*
 * Posted with invokeLater by LightPollutionModelWorker before the image is sent to the viewer;
 * stores the message in the shared status text, appends it and resets scrolling.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ViewerSendMessenger implements Runnable {

    ViewerSendMessenger(LightPollutionModelWorker worker) {
        Objects.requireNonNull(worker);
    }
    @Override
    public void run() {
        CalibrationTaskPanel.statusText = "sending calibrated image to image viewer..." + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
