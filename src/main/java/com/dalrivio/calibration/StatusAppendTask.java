package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * StatusAppendTask.
 */
class StatusAppendTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    StatusAppendTask(final LocalBackgroundWorker parent) {

        Objects.requireNonNull(parent);

    }

    /**
     * methods to apply changes in the GUI.
     */
    @Override
    public void run() {

        // Appends taskName as it stands when this runs on the event dispatch thread. It does not
        // set taskName itself.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
