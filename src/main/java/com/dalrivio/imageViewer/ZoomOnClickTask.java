/*
 * Animates a mouse-click zoom on the image canvas: the left button zooms in, the right button
 * zooms out, and any other button only redraws. The target is the current zoom multiplied by 1.3
 * or by its reciprocal, snapped to the nearest entry of AstroPixelProcessor.zoomLevels, and pulled
 * to exactly 1 when it would cross the fit level. Five equal steps then each set
 * MainWindow.zoomLevel, recompute the fit scale, shift the pan so the clicked point stays put,
 * clamp the pan to the image edges, and redraw. State is shared through static fields of
 * MainWindow, ImageViewerCanvas and AstroPixelProcessor and through the viewer's fields.
 * isAnimating and syncScrollFromPan are set on entry and cleared at the end.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.MouseEvent;
import java.util.Objects;

class ZoomOnClickTask implements Runnable {


    /**
     * The click that started the zoom: its button picks the direction, and its x and y give the
     * anchor point.
     */
    final MouseEvent event;
    /**
     * The canvas whose pan, zoom, orientation and size fields this task reads and writes.
     */
    final ImageViewerCanvas viewer;

    ZoomOnClickTask(ImageViewerCanvas outer, MouseEvent event) {
        this.event = event;

        // The event is stored first, but a null canvas still throws NullPointerException at
        // construction.
        Objects.requireNonNull(outer);
        viewer = outer;
    }

    @Override
    public void run() {
        // These flags are cleared together at the end. zoomBusy is held false until the animation
        // finishes.
        viewer.isAnimating = true;
        viewer.syncScrollFromPan = true;
        MainWindow.zoomBusy = false;

        // The click point goes into the shared last-mouse fields, which the anchor calculation
        // below reads.
        AstroPixelProcessor.lastMouseX = event.getX();
        AstroPixelProcessor.lastMouseY = event.getY();

        int zoomInOut = 0;
        // This is the magnification shown on screen: fit scale times the relative zoom, for
        // example 0.5 × 1.5 = 0.75.
        double fitLevel = ImageViewerCanvas.fitScale * MainWindow.zoomLevel;
        int index;
        double delta, min_delta;
        double zoomX, zoomY;
        double scaledWidth, scaledHeight, oldScaledWidth, oldScaledHeight;
        double zoomRatioX, zoomRatioY, oldZoomRatioX, oldZoomRatioY;
        double panX, panY;
        double zoomCenterX, zoomCenterY;
        double fudgeX, fudgeY;
        double paddedEdgePanX, paddedEdgePanY;
        double nPoints = 5.;
        double delX, oldDelX;
        double offset;

        // Start values for the nearest-entry search; each loop replaces them with the closest
        // table entry found so far.
        min_delta = Double.MAX_VALUE;
        index = -1;

        if (event.getButton() == MouseEvent.BUTTON1) {//zoom in left

            // Zooming in stops once the magnification exceeds 95% of the last table entry. With
            // zoomInOut left at 0, the animation is skipped but the final label update and redraw
            // still run.
            if (fitLevel > .95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]) {
                zoomInOut = 0;
            } else {
                zoomInOut = 1;
                viewer.startZoom = MainWindow.zoomLevel;
                viewer.targetZoom = MainWindow.zoomLevel * 1.3;
                //snap to the nearest predefined zoom level
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
                    delta = Math.abs((viewer.targetZoom * ImageViewerCanvas.fitScale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                    if (delta < min_delta) {
                        min_delta = delta;
                        index = i;
                    }
                }

                // The chosen entry is converted back to a zoom relative to fit: 0.75 / 0.5 = 1.5.
                viewer.targetZoom = AstroPixelProcessor.zoomLevels[index] / ImageViewerCanvas.fitScale;

                //prevent drift
                if (viewer.startZoom < 0.9999 & viewer.targetZoom > 1) {
                    // Crossing fit from below lands on exactly 1; for example, a start of 0.8
                    // snapped to 1.2 becomes 1. From a start above 0.65, a snap that would stay
                    // below fit also becomes 1.
                    viewer.targetZoom = 1;
                } else if (viewer.startZoom > 0.65 & viewer.targetZoom < 1) {
                    viewer.targetZoom = 1;
                }
            }
        } else if (event.getButton() == MouseEvent.BUTTON3) {//zoom out right

            // Zooming out stops below 105% of the first table entry.
            if (fitLevel < 1.05 * AstroPixelProcessor.zoomLevels[0]) {
                zoomInOut = 0;
            } else {
                zoomInOut = 2;
                viewer.startZoom = MainWindow.zoomLevel;
                // 0.7692307692307692 is 1/1.3, so one step out undoes one step in before snapping.
                viewer.targetZoom = MainWindow.zoomLevel * .7692307692307692;
                //snap to the nearest predefined zoom level
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
                    // Uses the same relative-distance snap as zooming in.
                    delta = Math.abs((viewer.targetZoom * ImageViewerCanvas.fitScale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                    if (delta < min_delta) {
                        min_delta = delta;
                        index = i;
                    }
                }

                viewer.targetZoom = AstroPixelProcessor.zoomLevels[index] / ImageViewerCanvas.fitScale;

                //prevent drift
                if (viewer.startZoom > 1.0001 & viewer.targetZoom < 1) {
                    // Crossing fit from above lands on 1. From a start under 1.45, a snap that
                    // would stay above fit also becomes 1.
                    viewer.targetZoom = 1;
                } else if (viewer.startZoom < 1.45 & viewer.targetZoom > 1) {
                    viewer.targetZoom = 1;
                }
            }
        }

        // Orientation must be 1 to 8; any other value is treated as 1, the unswapped case.
        if (viewer.currentOrientation < 1 || viewer.currentOrientation > 8) {
            viewer.currentOrientation = 1;
        }

        // The canvas size is read on each run, so the calculations below use the current size.
        viewer.canvasWidth = viewer.canvas.getWidth();
        viewer.canvasHeight = viewer.canvas.getHeight();

        //mouse position relative to the canvas centre
        zoomX = 0;
        zoomY = 0;
        // For OpenGL 3 and 4 the mouse maps to -1..1 from the centre: x 750 on a 1000 px canvas
        // gives 0.5. OpenGL 2 uses half that range, giving 0.25. If no level matches, the anchor
        // stays at the centre.
        if (ImageViewerCanvas.glCapability.equals("isOpenGL4String")) {
            zoomX = 2. * (AstroPixelProcessor.lastMouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            zoomY = 2. * (AstroPixelProcessor.lastMouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        } else if (ImageViewerCanvas.glCapability.equals("isOpenGL3String")) {
            zoomX = 2. * (AstroPixelProcessor.lastMouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            zoomY = 2. * (AstroPixelProcessor.lastMouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        } else if (ImageViewerCanvas.glCapability.equals("isOpenGL2String")) {
            zoomX = (AstroPixelProcessor.lastMouseX - .5 * viewer.canvasWidth) / viewer.canvasWidth;
            zoomY = (AstroPixelProcessor.lastMouseY - .5 * viewer.canvasHeight) / viewer.canvasHeight;
        }


        if (zoomInOut != 0) {
            //animate the zoom in nPoints steps
            delX = (viewer.targetZoom - viewer.startZoom) / nPoints;
            // Five equal steps run from start to target; for example, 1 to 1.5 gives 1.1, 1.2,
            // 1.3, 1.4 and 1.5. oldDelX holds the previous step's zoom.
            oldDelX = viewer.startZoom;
            for (int i = 1; i <= (int) nPoints; i++) {

                MainWindow.refreshRequested = true;

                MainWindow.zoomLevel = viewer.startZoom + delX * i;
                // Orientations 5 to 8 swap image width and height when fitting to the canvas.
                if (viewer.currentOrientation <= 4) {
                    viewer.widthRatio = viewer.canvasWidth / ImageViewerCanvas.imageWidth;
                    viewer.heightRatio = (double) viewer.canvasHeight / ImageViewerCanvas.imageHeight;
                    // fitScale is recomputed as the smaller canvas-to-image ratio, so at zoom 1
                    // the whole image fits.
                    ImageViewerCanvas.fitScale = Math.min(viewer.widthRatio, viewer.heightRatio);
                    scaledWidth = ImageViewerCanvas.fitScale * MainWindow.zoomLevel * ImageViewerCanvas.imageWidth;
                    scaledHeight = ImageViewerCanvas.fitScale * MainWindow.zoomLevel * ImageViewerCanvas.imageHeight;
                    oldScaledWidth = ImageViewerCanvas.fitScale * oldDelX * ImageViewerCanvas.imageWidth;
                    oldScaledHeight = ImageViewerCanvas.fitScale * oldDelX * ImageViewerCanvas.imageHeight;
                } else {
                    viewer.widthRatio = viewer.canvasWidth / ImageViewerCanvas.imageHeight;
                    viewer.heightRatio = (double) viewer.canvasHeight / ImageViewerCanvas.imageWidth;
                    ImageViewerCanvas.fitScale = Math.min(viewer.widthRatio, viewer.heightRatio);
                    scaledWidth = ImageViewerCanvas.fitScale * MainWindow.zoomLevel * ImageViewerCanvas.imageHeight;
                    scaledHeight = ImageViewerCanvas.fitScale * MainWindow.zoomLevel * ImageViewerCanvas.imageWidth;
                    oldScaledWidth = ImageViewerCanvas.fitScale * oldDelX * ImageViewerCanvas.imageHeight;
                    oldScaledHeight = ImageViewerCanvas.fitScale * oldDelX * ImageViewerCanvas.imageWidth;
                }

                // A ratio above 1 means the scaled image is larger than the canvas on that axis.
                zoomRatioX = scaledWidth / viewer.canvasWidth;
                zoomRatioY = scaledHeight / viewer.canvasHeight;
                oldZoomRatioX = oldScaledWidth / viewer.canvasWidth;
                oldZoomRatioY = oldScaledHeight / viewer.canvasHeight;

                // This is the top-left offset of the centred image, negative once the image
                // overflows the canvas.
                zoomCenterY = .5 * (viewer.canvasHeight - scaledHeight);
                zoomCenterX = .5 * (viewer.canvasWidth - scaledWidth);

                //shift the pan so the point under the mouse stays in place
                offset = (1 - oldDelX / MainWindow.zoomLevel);
                // offset is the share of the view gained in this step; going from 1 to 1.1 gives 1
                // - 1/1.1 ≈ 0.091. The pan moves toward the mouse by that share of its normalised
                // distance.
                panX = viewer.panX + offset * (zoomX / oldZoomRatioX);
                panY = viewer.panY + offset * (zoomY / oldZoomRatioY);
                // The edge limits default to 0, which pins the pan at 0 when no OpenGL level
                // matches.
                paddedEdgePanX = 0;
                paddedEdgePanY = 0;

                if (ImageViewerCanvas.glCapability.equals("isOpenGL4String")) {
                    // This works out to 1 - 1/zoomRatio, so there is no room to pan while the
                    // image fits. A ratio of 2 allows 0.5 either way.
                    fudgeX = -1. / zoomRatioX;
                    fudgeY = -1. / zoomRatioY;
                    paddedEdgePanX = fudgeX - 2. * ((zoomCenterX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / zoomRatioX;
                    paddedEdgePanY = fudgeY - 2. * ((zoomCenterY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / zoomRatioY;
                } else if (ImageViewerCanvas.glCapability.equals("isOpenGL3String")) {
                    fudgeX = -1. / zoomRatioX;
                    fudgeY = -1. / zoomRatioY;
                    paddedEdgePanX = fudgeX - 2. * ((zoomCenterX - .5 * viewer.canvasWidth) / viewer.canvasWidth) / zoomRatioX;
                    paddedEdgePanY = fudgeY - 2. * ((zoomCenterY - .5 * viewer.canvasHeight) / viewer.canvasHeight) / zoomRatioY;
                } else if (ImageViewerCanvas.glCapability.equals("isOpenGL2String")) {
                    // OpenGL 2 uses half the scale: 0.5 - 0.5/zoomRatio, which is 0.25 at ratio 2.
                    fudgeX = -.5 / zoomRatioX;
                    fudgeY = -.5 / zoomRatioY;
                    paddedEdgePanX = fudgeX - (zoomCenterX - .5 * viewer.canvasWidth) / viewer.canvasWidth / zoomRatioX;
                    paddedEdgePanY = fudgeY - (zoomCenterY - .5 * viewer.canvasHeight) / viewer.canvasHeight / zoomRatioY;
                }

                //vertical prescribed up-down------------------
                if (paddedEdgePanY <= 0) {
                    // A non-positive limit means the image fits vertically, so it stays centred;
                    // otherwise panY is clamped to ±limit.
                    panY = 0;
                } else if (panY > paddedEdgePanY) {
                    panY = paddedEdgePanY;
                } else if (-panY > paddedEdgePanY) {
                    panY = -paddedEdgePanY;
                }
                //---------------------------------------------
                //horizontal prescribed right-left--------------
                if (paddedEdgePanX <= 0) {
                    // The same clamp is applied horizontally.
                    panX = 0;
                } else if (panX > paddedEdgePanX) {
                    panX = paddedEdgePanX;
                } else if (-panX > paddedEdgePanX) {
                    panX = -paddedEdgePanX;
                }
                //---------------------------------------------

                viewer.panX = panX;
                viewer.panY = panY;
                // This step's zoom is kept so that the next pan shift is measured from it.
                oldDelX = MainWindow.zoomLevel;
                // Each step redraws, which makes the zoom appear as an animation.
                MainWindow.imageViewerCanvas.display();
            }
        }
        // The flags are restored even when no zoom happened.
        MainWindow.zoomBusy = true;
        viewer.isAnimating = false;
        viewer.syncScrollFromPan = false;
        // The label shows the on-screen magnification, for example fitScale 0.5 × zoom 1.5 gives
        // 75%.
        MainWindow.zoomText = "ZOOM: " + AstroPixelProcessor.percentFormat.format(ImageViewerCanvas.fitScale * MainWindow.zoomLevel * 100.) + "%";
        MainWindow.imageViewerCanvas.display();
        // The refresh with argument 0 is scheduled after the final redraw.
        MainWindow.imageViewerCanvas.scheduleRefresh(0);

    }

}
