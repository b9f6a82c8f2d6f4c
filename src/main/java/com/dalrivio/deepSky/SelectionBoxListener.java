package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImagePanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The viewer's listener while a tool panel takes area select boxes: a drag gives the box in
 * viewer coordinates (canvasX1..canvasY2) and in image pixels (selectionX1..selectionY2), sets
 * boxCompleted, and each mouse event sets eventReceived so that the panel's loop wakes up.
 */
public class SelectionBoxListener implements MouseListener, MouseMotionListener {

	public volatile boolean eventReceived;
	private int pressX;
	private int pressY;

	@Override
	public void mousePressed(MouseEvent e) {
		pressX = e.getX();
		pressY = e.getY();
		MainWindow.boxCompleted = false;
		if (AstroPixelProcessor.openGlViewerActive) MainWindow.imageMouseHandler.mousePressed(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		MainWindow.drawX1 = Math.min(pressX, e.getX());
		MainWindow.drawX2 = Math.max(pressX, e.getX());
		MainWindow.drawY1 = Math.min(pressY, e.getY());
		MainWindow.drawY2 = Math.max(pressY, e.getY());
		if (AstroPixelProcessor.openGlViewerActive) MainWindow.imageMouseHandler.mouseDragged(e);
		eventReceived = true;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!MainWindow.selectionMode) return;
		MainWindow.canvasX1 = Math.min(pressX, e.getX());
		MainWindow.canvasX2 = Math.max(pressX, e.getX());
		MainWindow.canvasY1 = Math.min(pressY, e.getY());
		MainWindow.canvasY2 = Math.max(pressY, e.getY());
		if (AstroPixelProcessor.openGlViewerActive) {
			// the OpenGL viewers' drag in image cells, as the mouse handler maps it on their canvas
			MainWindow.imageMouseHandler.mouseReleased(e);
			if (!MainWindow.imageMouseHandler.released) {
				eventReceived = true;
				return;
			}
			MainWindow.selectionX1 = MainWindow.cellStartX;
			MainWindow.selectionX2 = MainWindow.cellEndX;
			MainWindow.selectionY1 = MainWindow.cellStartY;
			MainWindow.selectionY2 = MainWindow.cellEndY;
		} else {
			// the image is centred in the view when it is smaller than the view
			int offsetX = ImagePanel.viewWidth > ImagePanel.imageWidth ? (ImagePanel.viewWidth - ImagePanel.imageWidth) / 2 : 0;
			int offsetY = ImagePanel.viewHeight > ImagePanel.imageHeight ? (ImagePanel.viewHeight - ImagePanel.imageHeight) / 2 : 0;
			double scale = ImagePanel.fitScale * (MainWindow.zoomLevel > 0 ? MainWindow.zoomLevel : 1.0);
			MainWindow.selectionX1 = toImage(MainWindow.canvasX1 - offsetX, scale, MainWindow.imageWidth);
			MainWindow.selectionX2 = toImage(MainWindow.canvasX2 - offsetX, scale, MainWindow.imageWidth);
			MainWindow.selectionY1 = toImage(MainWindow.canvasY1 - offsetY, scale, MainWindow.imageHeight);
			MainWindow.selectionY2 = toImage(MainWindow.canvasY2 - offsetY, scale, MainWindow.imageHeight);
		}
		MainWindow.boxCompleted = true;
		eventReceived = true;
	}

	private static int toImage(double viewCoordinate, double scale, int size) {
		int value = (int) (viewCoordinate / scale);
		return Math.max(0, size > 0 ? Math.min(size, value) : value);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
