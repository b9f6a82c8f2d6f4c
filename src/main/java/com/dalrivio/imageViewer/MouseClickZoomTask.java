/*
 * Animates one zoom step after a mouse click. The left button zooms in and the right button zooms
 * out, and the point under the cursor stays roughly fixed while the pan is kept inside the image.
 * The target is the current zoom times 1.3 or divided by 1.3, snapped to the nearest
 * AstroPixelProcessor.zoomLevels entry and pulled to 1 (the fit view) when the step would cross
 * it. The change is played over five display calls. Busy flags in ImageCanvas and MainWindow are
 * held for the whole run and then released, and the status text is rebuilt.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.MouseEvent;
import java.util.Objects;

class MouseClickZoomTask implements Runnable {
	final MouseEvent e;
	final ImageCanvas controller;

	MouseClickZoomTask(ImageCanvas outer, MouseEvent e) {
		this.e = e;
		Objects.requireNonNull(outer);
		controller	= outer;
	}

	@Override
	public void run() {
		int zoomDirection	= 0;
		// These busy flags are raised before any zoom or pan state changes, and they are lowered
		// only after the last frame.
		controller.isArmed = true;
		controller.isPanning	= true;
		MainWindow.interactionEnabled	= false;
		AstroPixelProcessor.mouseX = e.getX();
		AstroPixelProcessor.mouseY = e.getY();
		double clickX, clickY, zoomStep, previousZoom, scaledWidth, scaledHeight, previousWidth, previousHeight;
		double widthScale, heightScale, previousWidthScale, previousHeightScale, marginY, marginX;
		double relativeX, relativeY, shiftX, shiftY, newPanX, newPanY, maxPanX, maxPanY;
		int nearestIndex	= -1;
		// Absolute scale is the fit factor times the relative zoom, and zoomLevels entries are in
		// these same units.
		double fromValue = ImageCanvas.zoomFactor * MainWindow.zoomLevel;
		double minDiff = Double.MAX_VALUE;
		double thisDiff = 0;
		if (e.getButton() == MouseEvent.BUTTON1){
			// A click within 5 % of the last zoomLevels entry leaves zoomDirection at 0, so the
			// animation below is skipped.
			if (fromValue > 0.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]) {
				zoomDirection 	= 0;
			} else {
				zoomDirection 	= 1;
				controller.startZoom = MainWindow.zoomLevel;
				controller.targetZoom = MainWindow.zoomLevel * 1.3;
				minDiff = Double.MAX_VALUE;
				// The entry closest by relative difference wins. For example, a target scale of
				// 0.65 against entries 0.5 and 0.75 gives differences of 0.3 and 0.133, so 0.75 is
				// chosen.
				for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
					thisDiff = Math.abs((controller.targetZoom * ImageCanvas.zoomFactor - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
					if (thisDiff < minDiff) {
						minDiff = thisDiff;
						nearestIndex = i;
					}
				}
				controller.targetZoom = AstroPixelProcessor.zoomLevels[nearestIndex] / ImageCanvas.zoomFactor;
				// A step that would jump past the fit view lands on it. From 0.8, a snapped target
				// of 1.2 becomes 1, and from above 0.65, a target still under 1 is lifted to 1.
				if (controller.startZoom < 0.9999 & controller.targetZoom > 1) {
					controller.targetZoom = 1;
				} else if (controller.startZoom > 0.65 && controller.targetZoom < 1) {
					controller.targetZoom = 1;
				}
			}
		} else if (e.getButton() == MouseEvent.BUTTON3) {
			// A click within 5 % of the first zoomLevels entry does nothing.
			if (fromValue < 1.05 * AstroPixelProcessor.zoomLevels[0]) {
				zoomDirection 	= 0;
			} else {
				zoomDirection 	= 2;
				controller.startZoom = MainWindow.zoomLevel;
				controller.targetZoom = MainWindow.zoomLevel * 0.7692307692307692;
				minDiff = Double.MAX_VALUE;
				for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
					thisDiff = Math.abs((controller.targetZoom * ImageCanvas.zoomFactor - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
					if (thisDiff < minDiff) {
						minDiff = thisDiff;
						nearestIndex = i;
					}
				}
				controller.targetZoom = AstroPixelProcessor.zoomLevels[nearestIndex] / ImageCanvas.zoomFactor;
				// This mirrors the zoom-in rule: from above 1 the step stops at 1, and from below
				// 1.45 a target still above 1 is lowered to 1.
				if (controller.startZoom > 1.0001 & controller.targetZoom < 1) {
					controller.targetZoom = 1;
				} else if (controller.startZoom < 1.45 && controller.targetZoom > 1) {
					controller.targetZoom = 1;
				}
			}
		}
		// An orientation outside 1 to 8 is reset to 1 so that the fit calculation below always
		// takes a defined branch.
		if (controller.orientation < 1 || controller.orientation > 8) controller.orientation = 1;
		controller.panelWidth = controller.canvas.getWidth();
		controller.panelHeight = controller.canvas.getHeight();
		clickX	= 0;
		clickY	= 0;
		// The click is mapped to panel-centred coordinates. GL4 and GL3 span -1 to 1, so on an
		// 800-pixel panel x=600 gives 0.5, while GL2 spans -0.5 to 0.5 and gives 0.25. An unknown
		// profile keeps 0, so the zoom centres on the middle of the panel.
		if (ImageCanvas.glProfile.equals("isOpenGL4String")) {
			clickX	= (2.00 * (AstroPixelProcessor.mouseX - 0.5 * controller.panelWidth) / controller.panelWidth);
			clickY	= (2.00 * (AstroPixelProcessor.mouseY - 0.5 * controller.panelHeight) / controller.panelHeight);
		} else if (ImageCanvas.glProfile.equals("isOpenGL3String")) {
			clickX	= (2.00 * (AstroPixelProcessor.mouseX - 0.5 * controller.panelWidth) / controller.panelWidth);
			clickY	= (2.00 * (AstroPixelProcessor.mouseY - 0.5 * controller.panelHeight) / controller.panelHeight);
		} else if (ImageCanvas.glProfile.equals("isOpenGL2String")) {
			clickX	= (     1. * (AstroPixelProcessor.mouseX - 0.5 * controller.panelWidth) / controller.panelWidth);
			clickY	= (     1. * (AstroPixelProcessor.mouseY - 0.5 * controller.panelHeight) / controller.panelHeight);
		}
		if (zoomDirection != 0) {
			// Frame j sets the zoom to start plus j fifths of the change, so the fifth frame
			// reaches the target.
			zoomStep 			=  (controller.targetZoom - controller.startZoom) / 5.0;
			previousZoom 		=  controller.startZoom;
			for (int j = 1; j <= 5; j++){
				MainWindow.zoomAnimating		= true;
				MainWindow.refreshRequested	= true;
				MainWindow.zoomLevel 	= controller.startZoom + zoomStep * j;
				// Orientations above 4 swap image width and height in the fit, and the fit factor
				// is the smaller panel-to-image ratio.
				if (controller.orientation <= 4) {
					controller.widthRatio = (double) controller.panelWidth / (double) ImageCanvas.imageWidth2;
					controller.heightRatio = (double) controller.panelHeight / (double) ImageCanvas.imageHeight2;
					ImageCanvas.zoomFactor = Math.min(controller.widthRatio, controller.heightRatio);
					scaledWidth 		= ImageCanvas.zoomFactor * MainWindow.zoomLevel * ImageCanvas.imageWidth2;
					scaledHeight 		= ImageCanvas.zoomFactor * MainWindow.zoomLevel * ImageCanvas.imageHeight2;
					previousWidth 		= ImageCanvas.zoomFactor * previousZoom * ImageCanvas.imageWidth2;
					previousHeight 		= ImageCanvas.zoomFactor * previousZoom * ImageCanvas.imageHeight2;
				} else {
					controller.widthRatio = (double) controller.panelWidth / (double) ImageCanvas.imageHeight2;
					controller.heightRatio = (double) controller.panelHeight / (double) ImageCanvas.imageWidth2;
					ImageCanvas.zoomFactor = Math.min(controller.widthRatio, controller.heightRatio);
					scaledWidth 		= ImageCanvas.zoomFactor * MainWindow.zoomLevel * ImageCanvas.imageHeight2;
					scaledHeight 		= ImageCanvas.zoomFactor * MainWindow.zoomLevel * ImageCanvas.imageWidth2;
					previousWidth 		= ImageCanvas.zoomFactor * previousZoom * ImageCanvas.imageHeight2;
					previousHeight 		= ImageCanvas.zoomFactor * previousZoom * ImageCanvas.imageWidth2;
				}
				widthScale			= scaledWidth/controller.panelWidth;
				heightScale			= scaledHeight/controller.panelHeight;
				previousWidthScale	= previousWidth/controller.panelWidth;
				previousHeightScale	= previousHeight/controller.panelHeight;
				marginY				= 0.5 * (controller.panelHeight - scaledHeight);
				marginX				= 0.5 * (controller.panelWidth - scaledWidth);
				// The click is expressed in image units at the previous zoom, and the pan moves by
				// (1 - previous/new) of it. Going from 1 to 1.2 with a relative position of 0.5
				// shifts the pan by about 0.083.
				relativeX 			= clickX/previousWidthScale;
				relativeY 			= clickY/previousHeightScale; 	//does not take into account any vertical flipping
				shiftX 	= (1 - (previousZoom/MainWindow.zoomLevel))*relativeX;
				shiftY	= (1 - (previousZoom/MainWindow.zoomLevel))*relativeY;
				newPanX				= controller.panX + shiftX;
				newPanY				= controller.panY + shiftY;
				maxPanX				= 0;
				maxPanY				= 0;
				if (ImageCanvas.glProfile.equals("isOpenGL4String")) {
					// This simplifies to 1 - 1/widthScale. An image twice the panel width allows a
					// pan of 0.5, and an image that fits gives 0 or less.
					maxPanX			= (-1/widthScale)-(2.0*((marginX-(0.5*controller.panelWidth))/controller.panelWidth))/widthScale;
					maxPanY			= (-1/heightScale)-(2.0*((marginY-(0.5*controller.panelHeight))/controller.panelHeight))/heightScale;
				} else if (ImageCanvas.glProfile.equals("isOpenGL3String")) {
					maxPanX			= (-1/widthScale)-(2.0*((marginX-(0.5*controller.panelWidth))/controller.panelWidth))/widthScale;
					maxPanY			= (-1/heightScale)-(2.0*((marginY-(0.5*controller.panelHeight))/controller.panelHeight))/heightScale;
				} else if (ImageCanvas.glProfile.equals("isOpenGL2String")) {
					// For GL2's half-sized range this works out to 0.5 - 0.5/widthScale.
					maxPanX			= (-0.50/widthScale)-((marginX-(0.5*controller.panelWidth))/controller.panelWidth)/widthScale;
					maxPanY			= (-0.50/heightScale)-((marginY-(0.5*controller.panelHeight))/controller.panelHeight)/heightScale;
				}
				// The pan is held within plus or minus the limit, and it is forced to 0 when the
				// image does not overflow that axis.
				if (maxPanY <= 0) {
					newPanY 			= 0;
				} else {
					if (newPanY > maxPanY) {
						newPanY 			= maxPanY;
					} else if (-newPanY > maxPanY){
						newPanY 			= -maxPanY;
					}
				}
				if (maxPanX <= 0) {
					newPanX 			= 0;
				} else {
					if (newPanX > maxPanX) {
						newPanX 			= maxPanX;
					} else if (-newPanX > maxPanX) {
						newPanX 			= -maxPanX;
					}
				}
				controller.panX = newPanX;
				controller.panY	 = newPanY; 
				// Each frame's shift is measured from the zoom of the frame before it, so
				// previousZoom is advanced here.
				previousZoom 		= MainWindow.zoomLevel;
				MainWindow.imageCanvas.display();
			}
		}
		MainWindow.interactionEnabled			= true;
		controller.isArmed = false;
		controller.isPanning	= false;
		// The percentage shown is the absolute scale, so 1.0 displays as 100 %.
		MainWindow.zoomStatusText 			= "ZOOM: " + AstroPixelProcessor.zoomFormat.format(ImageCanvas.zoomFactor * MainWindow.zoomLevel * 100) + "%";
		MainWindow.imageCanvas.display();
		MainWindow.imageCanvas.setFrameDelay(0);
	}
}
