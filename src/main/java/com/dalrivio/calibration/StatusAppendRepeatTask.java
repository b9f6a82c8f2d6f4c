package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * StatusAppendRepeatTask.
 */
class StatusAppendRepeatTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    StatusAppendRepeatTask(final LocalBackgroundWorker parent) {

        Objects.requireNonNull(parent);

    }

    /**
     * methods to apply changes in the GUI.
     */
    @Override
    public void run() {

        // Same body as StatusAppendTask. It appends the current taskName without changing it.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
