package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import static java.lang.System.lineSeparator;

/**
 * SendToViewerStatusTask.
 */
class SendToViewerStatusTask implements Runnable {

    /**
     * Constructor.
     *
     * @param parent the parent worker
     */
    SendToViewerStatusTask(final CalibrationWorker2 parent) {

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
        CalibrationTaskPanel.statusText = "sending calibrated image to image viewer..." + lineSeparator();

        // Posted through invokeLater to run on the event dispatch thread. The parent is only
        // null-checked and is not kept.
        AstroPixelProcessor.consoleArea.append(CalibrationTaskPanel.statusText);

        CalibrationTaskPanel.resetScrollPosition();

    }
}
