/*
 * Appends a fixed no-stars line to the console and resets the panel's scroll position; the
 * CalibrateStarColorsTask argument is only null-checked, never stored.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NoStarsNotifier implements Runnable {

    NoStarsNotifier(CalibrateStarColorsTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        AstroPixelProcessor.consoleArea.append("no stars detected..." + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
    }
}
