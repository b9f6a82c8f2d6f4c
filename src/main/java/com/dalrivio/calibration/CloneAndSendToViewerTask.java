package com.dalrivio.calibration;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * CloneAndSendToViewerTask.
 */
class CloneAndSendToViewerTask extends SwingWorker {

    /* the input images */
    private Object[] images;

    /**
     * Constructor.
     *
     * @param panel the parent panel
     * @param images the input images
     */
    CloneAndSendToViewerTask(final CalibrationTaskPanel panel, final Object[] images) {

        super();

        /* the parent panel must not be null */
        Objects.requireNonNull(panel);

        this.images = images;

        /* hide and clear the previewer */
        PreviewFilter.setPreviewVisible(false);

        MainWindow.clearStats();

    }

    /**
     * Shows a clone of the images and blocks this background thread until the previewer sets
     * PreviewFilter.finished.
     */
    protected Void cloneAndSend() {

        /* show the view */
        PreviewFilter.finished = false;

        // finished is cleared just above. A true left over from an earlier display would otherwise
        // end the wait loop immediately.
        ImageLoadTask2.submitAndShowPanel(ImageDataCloner.cloneAndCrop(images, false));

        /* wait */
        while (!PreviewFilter.finished) {

            try {

                Thread.sleep(1);

            } catch (InterruptedException e) {

                // An interrupted wait ends the task without error, so get() in done() returns
                // null.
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

        // Runs on the event dispatch thread. Only ExecutionException is reported; interruption and
        // cancellation are silent.
        try {

            get();

        } catch (InterruptedException e) {
        } catch (ExecutionException eex) {
            ModuleErrorDialog.showModuleError(eex, new String("MakeCloneOfImageAndSendToViewerTask"));
        } catch (CancellationException cex) {
        }

        /* clear the input images */
        images = null;

        System.gc();

    }

    @Override
    protected Object doInBackground() {

        return cloneAndSend();

    }
}
