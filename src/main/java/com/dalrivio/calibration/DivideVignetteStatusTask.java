package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * DivideVignetteStatusTask.
 */
class DivideVignetteStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    DivideVignetteStatusTask(final CalibrationWorker2 parent) {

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
        CalibrationTaskPanel.statusText = "dividing image with vignette model..." + lineSeparator();

        // Posted with invokeLater, so it runs on the event dispatch thread. The constructor only
        // null-checks the parent and does not keep it.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
