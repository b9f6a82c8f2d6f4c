package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class ImageViewerCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {	
static public BufferedImage image;
	
	/**
	 * This is a 4x4 rotation about z; the last two rows and columns leave z and w unchanged.
	 */
	private float[][] rotationMatrix = new float[][] { { cosQuarterTurn, sinQuarterTurn, 0.0f, 0.0f },
			{ -sinQuarterTurn, cosQuarterTurn, 0.0f, 0.0f }, { 0.0f, 0.0f, 1.0f, 0.0f }, { 0.0f, 0.0f, 0.0f, 1.0f } };

	private int count;

	public static boolean exportEnabled;

	static public double canvasWidth;
	static public double baseScale;
	static public int dataType;
	static public int channelCount;
	static public int imageWidth = 1;
	static public int imageHeight = 1;
	public int canvasWidth2;
	public int canvasHeight;

	static public double fitScale = 1;

	// Default image display offset on the canvas
	static int offsetX;
	static int offsetY;

	private Point lastMousePoint;

	private int clickX;
	private int clickY;

	private double canvasX;
	private double canvasY;

	boolean isInitialized;
	
	int downsample = 1;

@Override
public void mouseMoved(MouseEvent e) {
	
// No work is done unless an image is loaded and both export and tracking are on.
if (image == null || !exportEnabled || !MainWindow.trackingEnabled)
	return;
		
// Get the mouse coordinates on the canvas and convert them into image coordinates
lastMousePoint = e.getPoint();
canvasX = (lastMousePoint.getX());
canvasY = (lastMousePoint.getY());

// A positive offset means the image is inset on the canvas, so that margin is removed. Otherwise
// the scroll offset is added, but only when canvasWidth exceeds canvasWidth2.
if (offsetX > 0)
	canvasX = canvasX - offsetX;
else
if (canvasWidth > this.canvasWidth2) {
	canvasX = canvasX + AstroPixelProcessor.canvasOffsetX.getValue();
}

if (offsetY > 0)
	canvasY = canvasY - offsetY;
else
if (baseScale > this.canvasHeight) {
	canvasY = canvasY + AstroPixelProcessor.canvasOffsetY.getValue();
}

// Math.round(q - 0.5) equals floor(q), so any point inside a displayed pixel maps to that pixel.
// For example, canvasX 25 at a combined scale of 2 gives 12.5, which becomes 12.
clickX = (int)Math.round(-0.5 + canvasX / (fitScale * MainWindow.displayScale));
clickY = (int)Math.round(-0.5 + canvasY / (fitScale * MainWindow.displayScale));

if (clickX < 0)
	clickX = 0;
if (clickY < 0)
	clickY = 0;

// For orientation 4 and above, displayed x is clamped against imageHeight and displayed y against
// imageWidth.
if (MainWindow.imageInfo.orientation < 4) {
	if (clickX > imageWidth - 1)
		clickX = imageWidth - 1;
	if (clickY > imageHeight - 1)
		clickY = imageHeight - 1;
}
else {
	if (clickX > imageHeight - 1)
		clickX = imageHeight - 1;
	if (clickY > imageWidth - 1)
		clickY = imageWidth - 1;	
}

// The shown position is 1-based and uses displayed coordinates, before they are mapped back to the
// raster.
MainWindow.mouseInfo = "X:" + AstroPixelProcessor.formatStandard.format(clickX + 1) + " Y:" + AstroPixelProcessor.formatStandard.format(clickY + 1);

// Return to original image orientation for pixel info display
if (MainWindow.imageInfo.orientation == 1) {
}
else
if (MainWindow.imageInfo.orientation == 2)
	clickX = imageWidth - 1 - clickX;
else
if (MainWindow.imageInfo.orientation == 3) {
	clickX = imageWidth - 1 - clickX;
	clickY = imageHeight - 1 - clickY;
}
else
if (MainWindow.imageInfo.orientation == 4)
	clickY = imageHeight - 1 - clickY;
else
if (MainWindow.imageInfo.orientation == 5) {
	int temp = clickX;
	clickX = imageHeight - 1 - temp;
	temp = clickX;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageInfo.orientation == 6) {
	// With imageHeight 100, displayed (10,20) maps to raster (20,89).
	int temp = clickX;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageInfo.orientation == 7) {
	int temp = clickX;
	clickY = imageWidth - 1 - clickY;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageInfo.orientation == 8) {
	int temp = clickY;
	clickY = clickX;
	clickX = imageWidth - 1 - temp;
}

// The raster is clamped again after remapping, because getSampleFloat throws for coordinates
// outside the raster.
if (clickX < 0)
	clickX = 0;
if (clickY < 0)
	clickY = 0;

if (clickX > imageWidth - 1)
	clickX = imageWidth - 1;
if (clickY > imageHeight - 1)
	clickY = imageHeight - 1;

// Get astro image pixel value at the mouse coordinates
if (channelCount == 1) {
	if (dataType == 0) {
		MainWindow.pixelInfo = "M:" + AstroPixelProcessor.formatPrecise.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
	}
	else
	if ((dataType == 1) | (dataType == 2))
		MainWindow.pixelInfo = "M:" + AstroPixelProcessor.formatStandard.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
	else
	if (dataType == 3)
		MainWindow.pixelInfo = "M:" + AstroPixelProcessor.formatShort.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
	else
	if (dataType >= 4)
		MainWindow.pixelInfo = "M:" + AstroPixelProcessor.formatCompact.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
}
else
if (channelCount == 3) {
	if (dataType == 0) {
		MainWindow.pixelInfo = "R:" + AstroPixelProcessor.formatPrecise.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
		MainWindow.pixelInfo += " G:" + AstroPixelProcessor.formatPrecise.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
		MainWindow.pixelInfo += " B:" + AstroPixelProcessor.formatPrecise.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
	}
	else
	if ((dataType == 1) | (dataType == 2)) {
		MainWindow.pixelInfo = "R:" + AstroPixelProcessor.formatStandard.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
		MainWindow.pixelInfo += " G:" + AstroPixelProcessor.formatStandard.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
		MainWindow.pixelInfo += " B:" + AstroPixelProcessor.formatStandard.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
	}
	else
	if (dataType == 3) {
		MainWindow.pixelInfo = "R:" + AstroPixelProcessor.formatShort.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
		MainWindow.pixelInfo += " G:" + AstroPixelProcessor.formatShort.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
		MainWindow.pixelInfo += " B:" + AstroPixelProcessor.formatShort.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
	}
	else
	if (dataType >= 4) {
		MainWindow.pixelInfo = "R:" + AstroPixelProcessor.formatCompact.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
		MainWindow.pixelInfo += " G:" + AstroPixelProcessor.formatCompact.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
		MainWindow.pixelInfo += " B:" + AstroPixelProcessor.formatCompact.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
	}
}

// mouseInfo and pixelInfo are still updated while paused; only the label refresh is skipped. Swing
// components are touched only on the event dispatch thread.
if (!MainWindow.isUpdatePaused)
	SwingUtilities.invokeLater(() -> {
	AstroPixelProcessor.infoLabel.setForeground(Color.WHITE);
	AstroPixelProcessor.infoLabel.setText(MainWindow.fileName + " - " + MainWindow.sizeInfo + " - " + MainWindow.mouseInfo + " " + MainWindow.pixelInfo);
	AstroPixelProcessor.mainPanel.revalidate();
	AstroPixelProcessor.mainPanel.repaint();
	});

}

@Override
public void mouseWheelMoved(MouseWheelEvent e) {

	// Wheel events are dropped while the main window is busy, processing or saving.
	if (!exportEnabled || MainWindow.isBusy || MainWindow.isProcessing || MainWindow.isSaving)
		return;

// Only the first event schedules a zoom task; later ones are ignored while isInitialized stays
// true.
if (!isInitialized) {
	isInitialized = true;
	SwingUtilities.invokeLater(new ZoomOnWheelTask(this, e));
}

}

}
