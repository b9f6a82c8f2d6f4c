package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Appends a fixed color-failure line to the console and resets scrolling; the
 * CalibrateStarColorsTask argument is only null-checked and not kept.
 */
class ColorFailureNotifier implements Runnable {

    ColorFailureNotifier(CalibrateStarColorsTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        AstroPixelProcessor.consoleArea.append("could not get color of stars..." + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
