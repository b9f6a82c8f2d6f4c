package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * NeutralizeStatusTask.
 */
class NeutralizeStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    NeutralizeStatusTask(final CalibrationWorker2 parent) {

        /* the parent worker must not be null */
        Objects.requireNonNull(parent);

    }

    /**
     * methods to apply changes in the GUI.
     */
    @Override
    public void run() {

        /* update label to reflect process */
        CalibrationTaskPanel.statusText = "neutralizing background..." + lineSeparator();

        // Runs on the event dispatch thread. The shared static taskName is overwritten here and
        // then appended to the log.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
