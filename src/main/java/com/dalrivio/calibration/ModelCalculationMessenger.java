/*
 * Logs to the console that the light-pollution model is now being calculated from the selected
 * area boxes, then resets the log's scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Posted by LightPollutionModelWorker through invokeLater. It sets the shared statusMessage, then
 * appends it.
 */
class ModelCalculationMessenger implements Runnable {

    ModelCalculationMessenger(LightPollutionModelWorker worker) {
        // The worker is only null-checked and no reference to it is kept.
        Objects.requireNonNull(worker);
    }

    @Override
    public void run() {
        // Overwriting the shared statusText also changes what any appender that reads it later
        // will print.
        CalibrationTaskPanel.statusText = "calculating light-pollution model from current area select boxes..." + System.lineSeparator();
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
