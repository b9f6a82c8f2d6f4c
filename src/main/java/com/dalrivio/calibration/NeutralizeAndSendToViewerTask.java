/*
 * Shows a cropped clone of the given images in the viewer, after neutralizing its background when
 * neutralize is set. The constructor hides the previewer and clears the stats. doInBackground
 * clones the images, runs a BackgroundNeutralizer on the primary executor if asked, submits the
 * result to ImageLoadTask2 and waits until PreviewFilter.finished turns true. done only reports a
 * failure in an error dialog and drops the image reference.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * NeutralizeAndSendToViewerTask.
 */
class NeutralizeAndSendToViewerTask extends SwingWorker {

    /* the input images */
    private Object[] images;
    /**
     * When false, the clone goes to the viewer untouched.
     */
    private boolean neutralize;

    /**
     * Constructor.
     *
     * @param panel the parent panel
     * @param images the input images
     * @param neutralize whether to neutralize the background
     */
    NeutralizeAndSendToViewerTask(final CalibrationTaskPanel panel, final Object[] images, final boolean neutralize) {

        super();

        /* the parent panel must not be null */
        Objects.requireNonNull(panel);

        this.images = images;

        this.neutralize = neutralize;

        /* hide and clear the previewer */
        PreviewFilter.setPreviewVisible(false);

        MainWindow.clearStats();

    }

    /**
     * Returns null in every case, so the caller learns of a failure only through the get call in
     * done.
     */
    protected Void neutralizeAndSend() {

        /* show the view */
        PreviewFilter.finished = false;

        // The neutralizer and the viewer receive this clone and never the images field, which is
        // dropped right after.
        Object[] neutralizedImages = ImageDataCloner.cloneAndCrop(images, false);

        /* clear the input images */
        images = null;

        if (neutralize) {

            /* background neutralize the result */
            BackgroundNeutralizer backgroundNeutralizerWorker = new BackgroundNeutralizer(neutralizedImages);

            /* submit to executor */
            final Future backgroundNeutralizerWorkerFuture
                    = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizerWorker);

            /* wait for thread */
            while (!backgroundNeutralizerWorkerFuture.isDone()) {

                // Polls every millisecond; an interrupted sleep is ignored, and only cancellation
                // of this task ends the wait, which also cancels the neutralizer.
                try {

                    Thread.sleep(1);

                } catch (InterruptedException e) {
                }

                if (isCancelled()) {

                    backgroundNeutralizerWorkerFuture.cancel(true);

                    backgroundNeutralizerWorker = null;

                    neutralizedImages = null;

                    return null;

                }

            }

            try {

                // Each failure path cancels this task, so the isCancelled check below returns
                // before anything is sent to the viewer.
                backgroundNeutralizerWorkerFuture.get();

            } catch (InterruptedException | CancellationException ex) {
                cancel(true);
            } catch (ExecutionException eex) {
                ModuleErrorDialog.showModuleError(eex,
                        "BackgroundNeutralizerWorker");
                cancel(true);
            }

        backgroundNeutralizerWorker = null;
        if (isCancelled()) {

            return null;

        }

        }

        /* show the result */
        ImageLoadTask2.submitAndShowPanel(neutralizedImages);

        neutralizedImages = null;

        /* wait */
        while (!PreviewFilter.finished) {

            // finished was cleared at the start of this method, before the load was submitted, so
            // only this load can end the wait.
            try {

                Thread.sleep(1);

            } catch (InterruptedException e) {

                return null;

            }

        }

        return null;

    }

    /**
     * On finish.
     */
    @Override
    public void done() {

        // Runs on the event thread after any outcome; only an ExecutionException is reported, and
        // an interruption or a cancellation passes silently.
        try {

            get();

        } catch (InterruptedException e) {
        } catch (ExecutionException eex) {
            ModuleErrorDialog.showModuleError(eex,
                    new String("NeutralizeBackgroundOfImageAndSendToViewerTask"));
        } catch (CancellationException cex) {
        }

        images = null;

        System.gc();

    }

    @Override
    protected Object doInBackground() {

        return neutralizeAndSend();

    }
}
