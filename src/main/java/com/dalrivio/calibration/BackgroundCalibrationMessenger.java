/*
 * Posted with SwingUtilities.invokeLater by LightPollutionModelWorker before background
 * neutralization; stores its status line in the shared CalibrationTaskPanel.statusText, appends it
 * to the console and resets scrolling.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class BackgroundCalibrationMessenger implements Runnable {

    BackgroundCalibrationMessenger(LightPollutionModelWorker worker) {
        Objects.requireNonNull(worker);
    }
    @Override
    public void run() {
        CalibrationTaskPanel.statusText = "calibrating background using model values..." + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
