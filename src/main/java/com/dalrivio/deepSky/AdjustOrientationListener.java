package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * ActionListener for adjusting orientation of the displayed frame.
 * <p>
 * If both {@link AstroPixelProcessor#flipEnabled} and
 * {@link AstroPixelProcessor#rotateEnabled} are {@code true}, the flipped state
 * is evaluated and the appropriate orientation is applied:
 * </p>
 * <ul>
 * <li>If {@link AstroPixelProcessor#flipped} is {@code true},
 *     {@link MainWindow#flippedOrientation} is applied.</li>
 * <li>Otherwise, {@link MainWindow#normalOrientation} is applied.</li>
 * </ul>
 *
 * <p>
 * Otherwise, with no preview under way, the viewer in use turns the shown frame
 * (its toggle between orientation 1 and the frame's own); unless the image panel's
 * transform code is 1, a running preview task is cancelled and resubmitted, and the
 * redraw-pending flag is set.
 * </p>
 */
public class AdjustOrientationListener implements ActionListener {

    /**
     * Creates a new AdjustOrientationListener.
     *
     * @param mw the main window instance; must not be {@code null}
     */
    public AdjustOrientationListener(MainWindow mw) {
        // The instance is only checked for null and is not kept. The listener works solely on
        // static fields.
        Objects.requireNonNull(mw);
    }

    /**
     * Handles the "adjustOrientation" action.
     *
     * <ol>
     * <li>Check if the action command is {@code "adjustOrientation"}.</li>
     * <li>If both rotation and flip are enabled:
     *     <ul>
     *       <li>Apply flipped orientation if flipped.</li>
     *       <li>Apply normal orientation otherwise.</li>
     *     </ul>
     * </li>
     * <li>Otherwise, if the transform code is not 1:
     *     <ul>
     *       <li>Cancel and resubmit a running preview task.</li>
     *       <li>Flag that the preview needs to be redrawn.</li>
     *     </ul>
     * </li>
     * </ol>
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other action command is ignored.
        if ("adjustOrientation".equals(e.getActionCommand())) {
            /*
             * If rotation and flipping are enabled then apply the applicable transformation to the image:
             * normalOrientation or flippedOrientation.
             */
            if (AstroPixelProcessor.flipEnabled && AstroPixelProcessor.rotateEnabled) {
                // When both flip and rotate are enabled, the chosen orientation object does the
                // work. The preview task and the redraw flag are not touched on this path.
                if (AstroPixelProcessor.flipped) {
                    MainWindow.flippedOrientation.apply();
                } else {
                    MainWindow.normalOrientation.apply();
                }
            } else {
                // A frame already shown turns at once: the viewer in use toggles between
                // orientation 1 and the frame's own orientation.
                if (MainWindow.previewTask == null || MainWindow.previewTask.isDone()) {
                    if (!AstroPixelProcessor.openGlViewerActive) MainWindow.imagePanel.toggleOrientation();
                    else if (AstroPixelProcessor.imageViewerDetached) MainWindow.imageViewerCanvas.toggleOrientation();
                    else MainWindow.imageCanvas.togglePageMode();
                }
                // With transform code 1, nothing more is done on this path, not even setting the
                // redraw flag.
                if (ImagePanel.transformCode != 1){
                    /*
                     * If there is no preview task yet, just setting the redrawPending flag will do.
                     */
                    if (MainWindow.previewTask != null) {
                        // The running task is cancelled before a new one is submitted and stored.
                        // previewTask therefore always refers to the newest preview task.
                        if (!MainWindow.previewTask.isDone()) {
                            /*
                             * Cancel the active preview task.
                             */
                            MainWindow.cancelPreviewTask();
                            /*
                             * Flag that preview needs to be redrawn.
                             */
                            MainWindow.redrawPending = true;
                            /*
                             * Resubmit the preview task.
                             */
                            PreviewFilter filter = new PreviewFilter(
                                    null,
                                    false,
                                    PreviewFilter.imageFile,
                                    false);
                            // The resubmitted task reuses the static PreviewFilter.imageFile, so
                            // it previews the same image as the cancelled task.
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(filter);
                            /*
                             * Task has completed, flag that preview needs to be redrawn.
                             */
                        } else if (MainWindow.previewTask.isDone()) {
                            // A finished task is not resubmitted. It is only flagged for redraw.
                            MainWindow.redrawPending = true;
                        }
                        /*
                         * No preview task, flag that preview needs to be redrawn.
                         */
                    } else {
                        MainWindow.redrawPending = true;
                    }
                }
            }
        }
    }
}
