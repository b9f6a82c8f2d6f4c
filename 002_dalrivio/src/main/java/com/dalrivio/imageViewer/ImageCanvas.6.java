package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import javax.swing.SwingUtilities;

/**
 * OpenGL image panel that maps mouse position to image pixels for the readouts and hands wheel
 * zooming to the event thread.
 */
public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable
{
	private float[][] rotate90Matrix = {{cosQuarter, sinQuarter, 0.0F, 0.0F}, {-sinQuarter, cosQuarter, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	private float[] glMatrix = new float[16];
	IntBuffer pixelBuffer = IntBuffer.allocate(1);
	private float[] matrixValues;
	private float[][] transformMatrix;
	public static BufferedImage image;
	public static ScrollBarListener renderer;
	public static double imageWidth, imageHeight;
	/**
	 * Defaults of 1 keep imageWidth2 - 1 and imageHeight2 - 1 at zero or above in the clamps.
	 */
	public static int imageWidth2 = 1, imageHeight2 = 1;
	public static double zoomFactor = 1;
	public static String imageTitle;
	
	static int offsetX = 0;
	static int offsetY = 0;
	public int panelWidth;
	public int columnCount;
	
	private Point lastMousePoint;
	private double mouseX, mouseY;
	
	public int orientation;

	private int clickX, clickY;
	public static boolean fitEnabled;
	public static int dataType = 0;
	public static int channelMode = 0;
	public static int cropLeft;
	boolean isInitialized;

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Tracking runs only with an image loaded, fit enabled and tracking switched on.
		if((image != null) && fitEnabled && MainWindow.trackingEnabled)
		{
			lastMousePoint = e.getPoint();
			mouseX = lastMousePoint.getX();
			mouseY = lastMousePoint.getY();

			// A positive offset means the image is inset in the panel. Otherwise, when the image
			// is larger than the panel, the scroll gap is added.
			if(offsetX > 0)
				mouseX -= offsetX;
			else
				if(imageWidth > panelWidth)
					mouseX += AstroPixelProcessor.horizontalGap.getValue();
			if(offsetY > 0)
				mouseY -= offsetY;
			else
				if(imageHeight > columnCount)
					mouseY += AstroPixelProcessor.verticalGap.getValue();
			
			// Converts panel pixels to image pixels. For positive values round(v - 0.5) acts as
			// floor: with zoom times scale 4, mouse 10 gives round(2.0) = 2 and mouse 11 gives
			// round(2.25) = 2.
			clickX = (int) Math.round(-.5 + mouseX / (zoomFactor * MainWindow.displayScale));
			clickY = (int) Math.round(-.5 + mouseY / (zoomFactor * MainWindow.displayScale));
						
			if(clickX < 0)
				clickX = 0;
			if(clickY < 0)
				clickY = 0;
				
			// Orientations 4 and above clamp X against imageHeight2 and Y against imageWidth2.
			if(MainWindow.imageCanvas.orientation < 4)
			{
				if(clickX > imageWidth2 - 1)
					clickX = imageWidth2 - 1;
				if(clickY > imageHeight2 - 1)
					clickY = imageHeight2 - 1;
			}
			else
			{
				if(clickX > imageHeight2 - 1)
					clickX = imageHeight2 - 1;
				if(clickY > imageWidth2 - 1)
					clickY = imageWidth2 - 1;
			}
		
			// Position readout in displayed coordinates
			MainWindow.positionReadout = "X:" + AstroPixelProcessor.coordFormat.format(clickX + 1) + " Y:" + AstroPixelProcessor.coordFormat.format(clickY + 1);

			// Correct for rotation/flip
			if(MainWindow.imageCanvas.orientation == 1); // None
			else if(MainWindow.imageCanvas.orientation == 2) // Flipped W-E
				clickX = imageWidth2 - 1 - clickX;
			else if(MainWindow.imageCanvas.orientation == 3) // Rotate 180
			{
				clickX = imageWidth2 - 1 - clickX;
				clickY = imageHeight2 - 1 - clickY;
			}
			else if(MainWindow.imageCanvas.orientation == 4) // Flipped N-S
				clickY = imageHeight2 - 1 - clickY;
			else if(MainWindow.imageCanvas.orientation == 5)
			{
				clickX = imageHeight2 - 1 - clickX;
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 6)
			{
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 7)
			{
				clickY = imageWidth2 - 1 - clickY;
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 8)
			{
				int tmp = clickY;
				clickY = clickX;
				clickX = imageWidth2 - 1 - tmp;
			}

			// The position readout above stays in displayed coordinates and is 1-based; only the
			// sample lookup below uses these mapped raster coordinates.
			if(clickX < 0)
				clickX = 0;
			if(clickY < 0)
				clickY = 0;
			// Clamp again to raster bounds after mapping back, because getSampleFloat throws for
			// coordinates outside the raster.
			if(clickX > imageWidth2 - 1)
				clickX = imageWidth2 - 1;
			if(clickY > imageHeight2 - 1)
				clickY = imageHeight2 - 1;
		
			// Only channel modes 1 and 3 write mouseReadout, and any other mode keeps the previous
			// text. Mode 1 reads band 0, and mode 3 reads bands 0 to 2. dataType picks the number
			// format.
			if(channelMode == 1)
			{
				if(dataType == 0)
					MainWindow.mouseReadout = "M:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
				else if(dataType == 1 | dataType == 2)
					MainWindow.mouseReadout = "M:" + AstroPixelProcessor.coordFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
				else if(dataType == 3)
					MainWindow.mouseReadout = "M:" + AstroPixelProcessor.doubleFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
				else if(dataType >= 4)
					MainWindow.mouseReadout = "M:" + AstroPixelProcessor.wideFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
			}
			else if(channelMode == 3)
			{
				if(dataType == 0)
				{
					MainWindow.mouseReadout = "R:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
					MainWindow.mouseReadout += " G:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
					MainWindow.mouseReadout += " B:" + AstroPixelProcessor.fullPrecisionFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
				}
				else if(dataType == 1 | dataType == 2)
				{
					MainWindow.mouseReadout = "R:" + AstroPixelProcessor.coordFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
					MainWindow.mouseReadout += " G:" + AstroPixelProcessor.coordFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
					MainWindow.mouseReadout += " B:" + AstroPixelProcessor.coordFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
				}
				else if(dataType == 3)
				{
					MainWindow.mouseReadout = "R:" + AstroPixelProcessor.doubleFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
					MainWindow.mouseReadout += " G:" + AstroPixelProcessor.doubleFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
					MainWindow.mouseReadout += " B:" + AstroPixelProcessor.doubleFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
				}
				else if(dataType >= 4)
				{
					MainWindow.mouseReadout = "R:" + AstroPixelProcessor.wideFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 0));
					MainWindow.mouseReadout += " G:" + AstroPixelProcessor.wideFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 1));
					MainWindow.mouseReadout += " B:" + AstroPixelProcessor.wideFormat.format(image.getRaster().getSampleFloat(clickX, clickY, 2));
				}
			}
			
			// Queue a readout update only when none is pending, so rapid mouse moves don't stack
			// tasks on the event thread.
			if(!MainWindow.infoUpdatePending)
			{
				SwingUtilities.invokeLater(new ReadoutUpdater(this));
			}
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		if(fitEnabled && !MainWindow.scrollLocked)
			if(!MainWindow.modalOpen && !MainWindow.loading && !isInitialized)
			{
				// Set before queueing, so further wheel events are ignored until the flag is
				// cleared again.
				isInitialized = true;
				SwingUtilities.invokeLater(new MouseWheelZoomTask(this, mwe));
			}
	}
}
