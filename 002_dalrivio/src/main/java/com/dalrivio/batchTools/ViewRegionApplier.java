package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.tools.RoundingUtil;

import java.util.Objects;

/**
 * Stores the values ValueStepper left in the worker as the crop region, recomputes the size and
 * aspect labels and redraws the active view.
 */
class ViewRegionApplier implements Runnable {

    final PreviewDrawWorker worker;

    ViewRegionApplier(PreviewDrawWorker worker) {
        this.worker = Objects.requireNonNull(worker);
    }

    @Override
    public void run() {

        // Set the width, height, and scale values of the saved region, and refresh canvas
        if (worker.running) {
            // With imageWidth 4000, startX 100 and startY 300, cropStartYOffset becomes 3700,
            // regionRight 300 and regionWidth 3600.
            MainWindow.cropStartX = worker.startX;
            MainWindow.cropStartYOffset = MainWindow.imageWidth - worker.startY;
            MainWindow.cropEndX = worker.endX;
            MainWindow.cropEndYOffset = MainWindow.imageHeight - worker.endY;

            worker.owner.regionLeft = MainWindow.cropStartX;
            worker.owner.regionRight = MainWindow.imageWidth - MainWindow.cropStartYOffset;
            worker.owner.regionTop = MainWindow.cropEndX;
            worker.owner.regionBottom = MainWindow.imageHeight - MainWindow.cropEndYOffset;

            worker.owner.regionWidth = MainWindow.cropStartYOffset - MainWindow.cropStartX;

            worker.owner.regionHeight = MainWindow.cropEndYOffset - MainWindow.cropEndX;

            // A zero or negative size deselects the region and shows [0,0] at scale 1:1; the crop
            // values assigned above are kept.
            if ((worker.owner.regionWidth > 0) && (worker.owner.regionHeight > 0)) {
                // Aspect ratio of the region, the shorter side being 1
                if (worker.owner.regionWidth >= worker.owner.regionHeight) {
                    // Both sides are positive here, so the division is safe; 3600 by 2400 gives
                    // 1.5:1.
                    worker.owner.scaleX = RoundingUtil.roundToPrecision((float) worker.owner.regionWidth / worker.owner.regionHeight);

                    worker.owner.scaleY = 1.0F;

                } else {
                    worker.owner.scaleY = RoundingUtil.roundToPrecision((float) worker.owner.regionHeight / worker.owner.regionWidth);

                    worker.owner.scaleX = 1.0F;
                }

                MainWindow.regionSelected = true;

                // The native viewer is redrawn only when both native display and native rendering
                // are on; otherwise the Swing canvas repaints.
                if (AstroPixelProcessor.glViewerEnabled && AstroPixelProcessor.glViewerReady) {
                    if (AstroPixelProcessor.useFirstGlViewer) {
                        MainWindow.imageViewerCanvas.display();
                    } else {
                        MainWindow.imageCanvas.display();
                    }
                } else {
                    MainWindow.imagePanel.repaint();
                }

                worker.owner.regionLabel.setText("[" + Integer.toString(worker.owner.regionWidth)
                        + "," + Integer.toString(worker.owner.regionHeight) + "]");

                worker.owner.scaleLabel.setText(AstroPixelProcessor.decimalFormat.format(worker.owner.scaleX)
                        + ":" + AstroPixelProcessor.decimalFormat.format(worker.owner.scaleY));

            } else {
                worker.owner.regionWidth = 0;
                worker.owner.regionHeight = 0;

                worker.owner.scaleX = 1.0F;
                worker.owner.scaleY = 1.0F;

                MainWindow.regionSelected = false;

                if (AstroPixelProcessor.glViewerEnabled && AstroPixelProcessor.glViewerReady) {
                    if (AstroPixelProcessor.useFirstGlViewer) {
                        MainWindow.imageViewerCanvas.display();
                    } else {
                        MainWindow.imageCanvas.display();
                    }
                } else {
                    MainWindow.imagePanel.repaint();
                }

                worker.owner.regionLabel.setText("[" + Integer.toString(worker.owner.regionWidth)
                        + "," + Integer.toString(worker.owner.regionHeight) + "]");

                worker.owner.scaleLabel.setText(AstroPixelProcessor.decimalFormat.format(worker.owner.scaleX)
                        + ":" + AstroPixelProcessor.decimalFormat.format(worker.owner.scaleY));
            }
        } else {
            // With running cleared by a field that failed to parse, the crop values and labels
            // stay as they were; only the selection flag drops and the view is redrawn.
            MainWindow.regionSelected = false;

            if (AstroPixelProcessor.glViewerEnabled && AstroPixelProcessor.glViewerReady) {
                if (AstroPixelProcessor.useFirstGlViewer) {
                    MainWindow.imageViewerCanvas.display();
                } else {
                    MainWindow.imageCanvas.display();
                }
            } else {
                MainWindow.imagePanel.repaint();
            }
        }
    }
}
