package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * notify user task.
 */
class LocalBackgroundStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    LocalBackgroundStatusTask(final LocalBackgroundWorker parent) {

        Objects.requireNonNull(parent);

    }

    /* methods to apply changes in the GUI */
    /**
     * run.
     */
    @Override
    public void run() {

        /* update label to reflect process */
        CalibrationTaskPanel.statusText = "getting local background data from current area select boxes..." + lineSeparator();

        // Posted through invokeLater, so this runs on the event dispatch thread. The
        // LocalBackgroundWorker parent is only null-checked, not stored.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
