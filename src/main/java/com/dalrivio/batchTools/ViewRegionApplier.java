/*
 * Commits the margins computed in the worker to the main window's region bounds and refreshes the
 * view. While running is true, the four cell bounds are written from the margins. The owner's
 * margins, crop size and aspect ratio are then recomputed from those bounds and the dimension and
 * ratio labels updated; a region without positive width and height is reset to zero size and
 * deselected. When running is false, as ValueStepper leaves it after a field fails to parse, the
 * region is only deselected and redrawn.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.tools.RoundingUtil;

import java.util.Objects;

class ViewRegionApplier implements Runnable {

    final PreviewDrawWorker worker;

    ViewRegionApplier(PreviewDrawWorker worker) {
        this.worker = Objects.requireNonNull(worker);
    }

    @Override
    public void run() {

        // Set the width, height, and scale values of the saved region, and refresh canvas
        if (worker.running) {
            // With imageWidth 4000, leftMargin 100 and rightMargin 300, cellEndX becomes 3700,
            // regionRight 300 and regionWidth 3600.
            MainWindow.cellStartX = worker.leftMargin;
            MainWindow.cellEndX = MainWindow.imageWidth - worker.rightMargin;
            MainWindow.cellStartY = worker.topMargin;
            MainWindow.cellEndY = MainWindow.imageHeight - worker.bottomMargin;

            // Derived back from the stored bounds, so these equal the worker's margins and stay in
            // step with what MainWindow holds.
            worker.owner.leftMargin = MainWindow.cellStartX;
            worker.owner.rightMargin = MainWindow.imageWidth - MainWindow.cellEndX;
            worker.owner.topMargin = MainWindow.cellStartY;
            worker.owner.bottomMargin = MainWindow.imageHeight - MainWindow.cellEndY;

            worker.owner.cropWidth = MainWindow.cellEndX - MainWindow.cellStartX;

            worker.owner.cropHeight = MainWindow.cellEndY - MainWindow.cellStartY;

            // Both sides must be positive: imageWidth 4000 with leftMargin 2500 and rightMargin
            // 2000 gives cellEndX 2000 and cropWidth -500, which takes the reset branch.
            if ((worker.owner.cropWidth > 0) && (worker.owner.cropHeight > 0)) {
                // Aspect ratio of the region, the shorter side being 1
                if (worker.owner.cropWidth >= worker.owner.cropHeight) {
                    // A crop of 3600 by 2400 gives 1.5 before roundToPrecision, with heightRatio
                    // fixed at 1.
                    worker.owner.widthRatio = RoundingUtil.roundToPrecision((float) worker.owner.cropWidth / worker.owner.cropHeight);

                    worker.owner.heightRatio = 1.0F;

                } else {
                    worker.owner.heightRatio = RoundingUtil.roundToPrecision((float) worker.owner.cropHeight / worker.owner.cropWidth);

                    worker.owner.widthRatio = 1.0F;
                }

                MainWindow.regionSelected = true;

                // Redraws the OpenGL canvas, detached or embedded, when OpenGL is both available
                // and active; otherwise the Swing image panel is repainted.
                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                    if (AstroPixelProcessor.imageViewerDetached) {
                        MainWindow.imageViewerCanvas.display();
                    } else {
                        MainWindow.imageCanvas.display();
                    }
                } else {
                    MainWindow.imagePanel.repaint();
                }

                worker.owner.dimensionsValue.setText("[" + Integer.toString(worker.owner.cropWidth)
                        + "," + Integer.toString(worker.owner.cropHeight) + "]");

                worker.owner.aspectRatioValue.setText(AstroPixelProcessor.decimalFormat.format(worker.owner.widthRatio)
                        + ":" + AstroPixelProcessor.decimalFormat.format(worker.owner.heightRatio));

            } else {
                // A zero or negative extent is shown as [0,0] and a 1:1 ratio, while the cell
                // bounds in MainWindow keep the values written above.
                worker.owner.cropWidth = 0;
                worker.owner.cropHeight = 0;

                worker.owner.widthRatio = 1.0F;
                worker.owner.heightRatio = 1.0F;

                MainWindow.regionSelected = false;

                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                    if (AstroPixelProcessor.imageViewerDetached) {
                        MainWindow.imageViewerCanvas.display();
                    } else {
                        MainWindow.imageCanvas.display();
                    }
                } else {
                    MainWindow.imagePanel.repaint();
                }

                worker.owner.dimensionsValue.setText("[" + Integer.toString(worker.owner.cropWidth)
                        + "," + Integer.toString(worker.owner.cropHeight) + "]");

                worker.owner.aspectRatioValue.setText(AstroPixelProcessor.decimalFormat.format(worker.owner.widthRatio)
                        + ":" + AstroPixelProcessor.decimalFormat.format(worker.owner.heightRatio));
            }
        } else {
            // Cell bounds, owner fields and labels keep their previous values; only the selection
            // flag is cleared before redrawing.
            MainWindow.regionSelected = false;

            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                if (AstroPixelProcessor.imageViewerDetached) {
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
