package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * VignetteModelStatusTask.
 */
class VignetteModelStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    VignetteModelStatusTask(final CalibrationWorker2 parent) {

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
        CalibrationTaskPanel.statusText = "calculating vignette model from current area select boxes..." + lineSeparator();

        // Runs on the event dispatch thread via invokeLater. It sets the shared static taskName
        // before appending it to the log.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
