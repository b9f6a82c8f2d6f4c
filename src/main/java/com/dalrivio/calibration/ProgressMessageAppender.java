/*
 * Appends whatever CalibrationTaskPanel.statusText holds when run, so callers must set that shared
 * field first; the task argument is only null-checked.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ProgressMessageAppender implements Runnable {

    ProgressMessageAppender(CalibrateStarColorsTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);
        CalibrationTaskPanel.resetScrollPosition();
    }
}
