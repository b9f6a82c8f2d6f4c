/*
 * Switches the image viewer between the OpenGL and CPU renderers when the renderer toggle changes,
 * then keeps the toggle disabled until the redraw has had time to finish. All of the switching
 * happens in the constructor on the caller's thread. It records the scroll position as ratios in
 * MainWindow, replaces one viewer with the other, updates the flags and the toggle's look, and
 * resubmits the current preview to the primary executor. doInBackground only waits for that
 * preview, and done saves the window mode and re-enables the toggle. When openGlAvailable is false
 * nothing is switched, but the wait and re-enable still follow.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.PreferenceSaver;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ViewerToggleWorker extends SwingWorker {


    public ViewerToggleWorker(ItemEvent ie) {
        // The toggle is disabled from here until done, which blocks further clicks while a switch
        // is under way.
        AstroPixelProcessor.rendererToggle.setEnabled(false);
        itemEvent = ie;
        // Preferences are loaded before the switch; done later saves the window mode.
        PreferenceSaver.loadPreferences();

        if (AstroPixelProcessor.openGlAvailable) {
            File tmpFile = null;
            Object[] tmpObjectArray = null;
            // The preview data and file are captured only when image data exists, and only then is
            // a preview resubmitted after the switch.
            if (PreviewFilter.imageData != null) {
                tmpFile = PreviewFilter.imageFile;
                tmpObjectArray = PreviewFilter.imageData;
            }

            //remember the scroll position of the current viewer
            if (AstroPixelProcessor.openGlViewerActive) {
                if (AstroPixelProcessor.imageViewerDetached) {
                    if (ImageViewerCanvas.exportEnabled) {
                        // The ratio is value / (maximum - visible amount), so value 250, maximum
                        // 1000 and visible 500 give 0.5. The detached OpenGL window uses its own
                        // scrollbars, and only when exportEnabled is set.
                        MainWindow.sliderRatioX = (double) AstroPixelProcessor.glHorizontalScrollbar.getValue() / (AstroPixelProcessor.glHorizontalScrollbar.getMaximum() - AstroPixelProcessor.glHorizontalScrollbar.getVisibleAmount());
                        MainWindow.sliderRatioY = (double) AstroPixelProcessor.glVerticalScrollbar.getValue() / (AstroPixelProcessor.glVerticalScrollbar.getMaximum() - AstroPixelProcessor.glVerticalScrollbar.getVisibleAmount());
                    }
                } else {
                    if (ImageCanvas.fitEnabled) {
                        // The docked OpenGL viewer reads the main scrollbars, and only when
                        // fitEnabled is set.
                        MainWindow.sliderRatioX = (double) AstroPixelProcessor.horizontalScrollBar.getValue() / (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount());
                        MainWindow.sliderRatioY = (double) AstroPixelProcessor.verticalScrollBar.getValue() / (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount());
                    }
                }
            } else {
                if (MainWindow.imagePanel.image != null) {
                    // The CPU viewer records ratios only while its panel holds an image.
                    MainWindow.sliderRatioX = (double) AstroPixelProcessor.horizontalScrollBar.getValue() / (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount());
                    MainWindow.sliderRatioY = (double) AstroPixelProcessor.verticalScrollBar.getValue() / (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount());
                }
            }

            // An empty range with value 0 gives 0/0 = NaN, so the view falls back to the centre,
            // 0.5.
            if (Double.isNaN(MainWindow.sliderRatioX)) {
                MainWindow.sliderRatioX = .5;
            }
            if (Double.isNaN(MainWindow.sliderRatioY)) {
                MainWindow.sliderRatioY = .5;
            }

            // A SELECTED state switches to OpenGL; any other state change switches to the CPU
            // viewer.
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) //open gl
            {
                // The OpenGL switch runs only when OpenGL is neither enabled nor active. Otherwise
                // only the wait and the re-enable follow.
                if (!AstroPixelProcessor.openGlEnabled && !AstroPixelProcessor.openGlViewerActive) {
                    // The current viewer is detached before the OpenGL viewer is created.
                    ImageViewerManager.detachCurrentViewer();
                    ImageViewerManager.createOpenGlViewer();
                    AstroPixelProcessor.openGlViewerActive = true;
                    AstroPixelProcessor.openGlEnabled = true;
                    ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");

                    AstroPixelProcessor.rendererToggle.setForeground(AstroPixelProcessor.highlightColor);
                    AstroPixelProcessor.rendererToggle.setBackground(new Color(20, 20, 20));
                    AstroPixelProcessor.rendererToggle.repaint();
                    MainWindow.refreshRequested = true;
                    MainWindow.needsRefresh = true;
                    // Re-run the preview on the new viewer. A still-running preview is cancelled
                    // with interrupt first, so previewTask tracks a single job. With no captured
                    // image, nothing is submitted and any existing future is left alone.
                    if (MainWindow.previewTask == null) {
                        if (tmpObjectArray != null) {
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                        }
                    } else {
                        if (tmpObjectArray != null) {
                            if (MainWindow.previewTask.isDone()) {
                                MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                            } else if (!MainWindow.previewTask.isDone()) {
                                MainWindow.previewTask.cancel(true);
                                MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                            }
                        }
                    }
                }
            } else  //cpu
            {
                // This branch checks no current flags before switching, unlike the OpenGL branch.
                ImageViewerManager.destroyOpenGlViewer();
                ImageViewerManager.createCpuViewer();
                AstroPixelProcessor.openGlViewerActive = false;
                AstroPixelProcessor.openGlEnabled = false;
                ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer");

                // The default text colour marks the toggle as off; the OpenGL branch uses the
                // highlight colour instead.
                AstroPixelProcessor.rendererToggle.setForeground(AstroPixelProcessor.defaultTextColor);
                AstroPixelProcessor.rendererToggle.setBackground(new Color(20, 20, 20));
                AstroPixelProcessor.rendererToggle.repaint();
                MainWindow.refreshRequested = true;
                MainWindow.needsRefresh = true;
                // Mirrors the preview resubmission in the OpenGL branch.
                if (MainWindow.previewTask == null) {
                    if (tmpObjectArray != null) {
                        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                    }
                } else {
                    if (tmpObjectArray != null) {
                        if (MainWindow.previewTask.isDone()) {
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                        } else if (!MainWindow.previewTask.isDone()) {
                            MainWindow.previewTask.cancel(true);
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(tmpObjectArray, false, tmpFile, false));
                        }
                    }
                }
            }

            tmpFile = null;
            tmpObjectArray = null;
        }

    }

    /**
     * Runs on the event thread after the wait. Interrupted and execution failures from get() are
     * dropped, so those cases still save the window mode and re-enable the toggle.
     */
    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
        }
        PreferenceSaver.saveImageViewerWindowMode();
        AstroPixelProcessor.rendererToggle.setEnabled(true);
    }

    @Override
    protected Object doInBackground() {
        // Only the wait runs off the event thread; the switch itself already happened in the
        // constructor.
        return waitForImageLoad();
    }

    /**
     * Waits 500 ms. If a preview is pending, it waits another 500 ms, then polls every 500 ms
     * until the preview is done, then waits 1 s more, so at least 2 s in total. previewTask is
     * re-read on each poll, so a replaced future is followed. An interrupt ends the wait early.
     */
    protected Void waitForImageLoad() {
        int delaySP = 500;
        try {
            Thread.sleep(delaySP);
        } catch (InterruptedException ex) {
            return null;
        }
        // With no preview submitted, the whole wait is the first 500 ms.
        if (MainWindow.previewTask != null) {
            try {
                Thread.sleep(delaySP);
            } catch (InterruptedException ex) {
                return null;
            }
            while (!MainWindow.previewTask.isDone()) {
                try {
                    Thread.sleep(delaySP);
                } catch (InterruptedException ex) {
                    return null;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * The toggle event passed to the constructor. Only its state change is read, to choose OpenGL
     * (SELECTED) or CPU.
     */
    private ItemEvent itemEvent;
}
