package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * BackgroundDataStatusTask.
 */
class BackgroundDataStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    BackgroundDataStatusTask(final CalibrationWorker2 parent) {

        /* the parent worker must not be null */
        Objects.requireNonNull(parent);

    }

    /* methods to apply changes in the GUI */
    /**
     * run.
     */
    @Override
    public void run() {

        /* update label to reflect process */
        CalibrationTaskPanel.statusText = "getting background data from current area select boxes..." + lineSeparator();

        // Posted through invokeLater, so this runs on the event dispatch thread. The parent is
        // only checked for null, never stored or used.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
