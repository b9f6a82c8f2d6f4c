/*
 * Builds a rectangular selection in image cells from left-button gestures and shares it through
 * MainWindow's static fields. A press records the point and maps it into image space. A drag
 * copies that mapped point into the anchor, maps the pointer to currentX/currentY, derives ordered
 * and clamped cell bounds and redraws the active viewer. A release after a drag repeats that
 * computation and sets rectValid. Each event picks one of three mappings from
 * AstroPixelProcessor's viewer flags, so the anchor and current point share a space only if the
 * flags do not change mid-gesture. The press must come first: pressed gates dragging and dragged
 * gates the release.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.imageViewer.ImageCanvas;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Turns a left-button press, drag and release into a selection rectangle held in MainWindow's
 * static fields. Screen points are mapped to image cells for whichever viewer is active: the OpenGL
 * canvas in its own window or the embedded one, or the CPU ImagePanel.
 */
public class ImageMouseHandler implements MouseListener, MouseMotionListener
	{
	/**
	 * Raw component coordinates of the left press; the press branch derives startX and startY from
	 * them.
	 */
	private int pressX;
	
	private int pressY;
	
	/**
	 * Raw coordinates of the release that ends a drag, mapped into currentX/currentY.
	 */
	private int releaseX;
	
	private int releaseY;
	
	/**
	 * Raw coordinates of the latest drag event, mapped into currentX/currentY.
	 */
	private int dragX;
	
	private int dragY;
	
	/**
	 * How far the fitted image sits in from the component's edge when the view is larger than the
	 * image, so the image is centred. It is zero otherwise, and the scroll value is added instead.
	 */
	private int offsetX;
	
	private int offsetY;
	
	/**
	 * Set true only when a release ends a drag; the next press resets it.
	 */
	public boolean released = false;
	
	/**
	 * Set by the first drag after a press. Release changes the selection only when this is true,
	 * so a plain click leaves the rectangle invalid.
	 */
	public boolean dragged = false;
	
	/**
	 * Scroll positions are read fresh at each event, so scrolling between press and release is
	 * taken into account.
	 */
	private int scrollX;
	
	private int scrollY;
	
	/**
	 * The press point mapped into image space. The first drag copies it into anchorX/anchorY,
	 * replacing the raw press coordinates stored there on press.
	 */
	private int startX;
	
	private int startY;
	
	/**
	 * Raw press point, published as dragPoint during a drag and cleared from there on release.
	 */
	private Point dragStart;
	
	/**
	 * Screen pixels per image cell for the active viewer, a fit scale times the zoom level; cell
	 * indices are mapped coordinates divided by it.
	 */
	private double scale;
	
	/**
	 * Gates mouseDragged; only a left press sets it and any left release clears it.
	 */
	private boolean pressed = false;
	
	/**
	 * Static, so every handler shares one flag; enable and disable only set it.
	 */
	public static boolean enabled = false;
	
	public static void enable()
		{
		enabled = true;
		}
	
	public static void disable()
		{
		enabled = false;
		}
	
	/** Handle mouse click event. Mouse button is not clicked - it is pressed and then released. */
	@Override
	public void mouseClicked(MouseEvent e)
		{
		}
	
	/** Handle mouse press event. Press event comes first when left mouse button is pressed */
	@Override
	public void mousePressed(MouseEvent e)
		{
		// Only the left button starts a selection; other buttons leave every field as it was.
		if (SwingUtilities.isLeftMouseButton(e))
			{
			pressed = true;
			released = false;
			// Any earlier rectangle is invalidated at once, so a press with no drag leaves no
			// selection.
			MainWindow.rectValid = false;
			dragged = false;
			dragStart = e.getPoint();
			startX = e.getX();
			startY = e.getY();
			// Anchor and current start as raw component coordinates; the first drag replaces the
			// anchor with the mapped startX/startY.
			MainWindow.anchorX = e.getX();
			MainWindow.anchorY = e.getY();
			MainWindow.currentX = e.getX();
			MainWindow.currentY = e.getY();
			pressX = e.getX();
			pressY = e.getY();
			// The active viewer decides which sizes are compared and which scrollbars count. The
			// detached OpenGL window uses its own scrollbars with canvasWidth2/canvasHeight, the
			// embedded canvas the main scrollbars with panel sizes.
			if (AstroPixelProcessor.openGlViewerActive)
				{
				if (AstroPixelProcessor.imageViewerDetached)
					{
					scrollX = AstroPixelProcessor.glHorizontalScrollbar.getValue();
					scrollY = AstroPixelProcessor.glVerticalScrollbar.getValue();
					// When the canvas is taller than the fitted image, half the spare height is
					// subtracted: canvasHeight 800 and fitHeight 600 give offsetY 100, and a press
					// at y 150 maps to 50. Otherwise the scroll value is added: scroll 200 and a
					// press at 150 give 350.
					if (MainWindow.imageViewerCanvas.canvasHeight > ImageViewerCanvas.fitHeight)
						{
						offsetY = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasHeight - ImageViewerCanvas.fitHeight));
						startY = pressY - offsetY;
						}
					else
						{
						offsetY = 0;
						startY = scrollY + pressY;
						}
					if (MainWindow.imageViewerCanvas.canvasWidth2 > ImageViewerCanvas.fitWidth)
						{
						offsetX = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasWidth2 - ImageViewerCanvas.fitWidth));
						startX = pressX - offsetX;
						}
					else
						{
						offsetX = 0;
						startX = scrollX + pressX;
						}
					}
				else
					{
					scrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
					scrollY = AstroPixelProcessor.verticalScrollBar.getValue();
					// The right pane uses the same rule, comparing panelHeight with fitHeight and
					// panelWidth with fitWidth.
					if (MainWindow.imageCanvas.panelHeight > ImageCanvas.fitHeight)
						{
						offsetY = (int) (0.5 * (MainWindow.imageCanvas.panelHeight - ImageCanvas.fitHeight));
						startY = pressY - offsetY;
						}
					else
						{
						offsetY = 0;
						startY = scrollY + pressY;
						}
					if (MainWindow.imageCanvas.panelWidth > ImageCanvas.fitWidth)
						{
						offsetX = (int) (0.5 * (MainWindow.imageCanvas.panelWidth - ImageCanvas.fitWidth));
						startX = pressX - offsetX;
						}
					else
						{
						offsetX = 0;
						startX = scrollX + pressX;
						}
					}
				}
			else
				{
				// The CPU panel only subtracts the centring offset; no scroll value is read in
				// this branch.
				if (ImagePanel.viewWidth > ImagePanel.imageWidth)
					{
					offsetX = (int) (0.5 * (ImagePanel.viewWidth - ImagePanel.imageWidth));
					}
				else
					{
					offsetX = 0;
					}
				if (ImagePanel.viewHeight > ImagePanel.imageHeight)
					{
					offsetY = (int) (0.5 * (ImagePanel.viewHeight - ImagePanel.imageHeight));
					}
				else
					{
					offsetY = 0;
					}
				startX = (pressX - offsetX);
				startY = (pressY - offsetY);
				}
			}
		}
	
	/** Handle mouse release event. Release event comes second when left mouse button is pressed */
	@Override
	public void mouseReleased(MouseEvent e)
		{
		if (SwingUtilities.isLeftMouseButton(e))
			{
			// A release with no drag since the press leaves the cell fields untouched, and
			// rectValid stays false from the press.
			if (dragged)
				{
				// get current mouse position
				releaseX = e.getX();
				releaseY = e.getY();
	
				// The release point is mapped the same way as on press. The scale is chosen per
				// viewer, and the embedded canvas uses its zoomFactor where the others use
				// fitScale.
				if (AstroPixelProcessor.openGlViewerActive)
					{
					if (AstroPixelProcessor.imageViewerDetached)
						{
						scrollX = AstroPixelProcessor.glHorizontalScrollbar.getValue();
						scrollY = AstroPixelProcessor.glVerticalScrollbar.getValue();
						if (MainWindow.imageViewerCanvas.canvasHeight > ImageViewerCanvas.fitHeight)
							{
							offsetY = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasHeight - ImageViewerCanvas.fitHeight));
							MainWindow.currentY = releaseY - offsetY;
							}
						else
							{
							offsetY = 0;
							MainWindow.currentY = scrollY + releaseY;
							}
						if (MainWindow.imageViewerCanvas.canvasWidth2 > ImageViewerCanvas.fitWidth)
							{
							offsetX = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasWidth2 - ImageViewerCanvas.fitWidth));
							MainWindow.currentX = releaseX - offsetX;
							}
						else
							{
							offsetX = 0;
							MainWindow.currentX = scrollX + releaseX;
							}
						scale = ImageViewerCanvas.fitScale * MainWindow.zoomLevel;
						}
					else
						{
						scrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
						scrollY = AstroPixelProcessor.verticalScrollBar.getValue();
						if (MainWindow.imageCanvas.panelHeight > ImageCanvas.fitHeight)
							{
							offsetY = (int) (0.5 * (MainWindow.imageCanvas.panelHeight - ImageCanvas.fitHeight));
							MainWindow.currentY = releaseY - offsetY;
							}
						else
							{
							offsetY = 0;
							MainWindow.currentY = scrollY + releaseY;
							}
						if (MainWindow.imageCanvas.panelWidth > ImageCanvas.fitWidth)
							{
							offsetX = (int) (0.5 * (MainWindow.imageCanvas.panelWidth - ImageCanvas.fitWidth));
							MainWindow.currentX = releaseX - offsetX;
							}
						else
							{
							offsetX = 0;
							MainWindow.currentX = scrollX + releaseX;
							}
						scale = ImageCanvas.zoomFactor * MainWindow.zoomLevel;
						}
					}
				else
					{
					if (ImagePanel.viewWidth > ImagePanel.imageWidth)
						{
						offsetX = (int) (0.5 * (ImagePanel.viewWidth - ImagePanel.imageWidth));
						}
					else
						{
						offsetX = 0;
						}
					if (ImagePanel.viewHeight > ImagePanel.imageHeight)
						{
						offsetY = (int) (0.5 * (ImagePanel.viewHeight - ImagePanel.imageHeight));
						}
					else
						{
						offsetY = 0;
						}
					MainWindow.currentX = (releaseX - offsetX);
					MainWindow.currentY = (releaseY - offsetY);
					scale = (ImagePanel.fitScale * MainWindow.zoomLevel);
					}
	
				// Ordering makes start the smaller bound whatever the drag direction. Anchor 250
				// and current 50 at scale 0.5 give cells 100 to 500; the int cast truncates toward
				// zero.
				if (MainWindow.currentX >= MainWindow.anchorX)
					{
					MainWindow.cellStartX = (int) (MainWindow.anchorX / scale);
					MainWindow.cellEndX = (int) (MainWindow.currentX / scale);
					}
				else
					{
					MainWindow.cellEndX = (int) (MainWindow.anchorX / scale);
					MainWindow.cellStartX = (int) (MainWindow.currentX / scale);
					}
	
				if (MainWindow.currentY >= MainWindow.anchorY)
					{
					MainWindow.cellStartY = (int) (MainWindow.anchorY / scale);
					MainWindow.cellEndY = (int) (MainWindow.currentY / scale);
					}
				else
					{
					MainWindow.cellEndY = (int) (MainWindow.anchorY / scale);
					MainWindow.cellStartY = (int) (MainWindow.currentY / scale);
					}
	
				// Pointer positions left of or above a centred image map to negative values, so
				// start bounds are clamped to 0.
				if (MainWindow.cellStartX < 0) MainWindow.cellStartX = 0;
				if (MainWindow.cellStartY < 0) MainWindow.cellStartY = 0;
	
				// End bounds are clamped to the image size. When the orientation value is above 4,
				// the image height bounds X and the image width bounds Y.
				if (AstroPixelProcessor.openGlViewerActive)
					{
					if (AstroPixelProcessor.imageViewerDetached)
						{
						if (MainWindow.imageViewerCanvas.currentOrientation <= 4)
							{
							if (MainWindow.cellEndX > ImageViewerCanvas.imageWidth) MainWindow.cellEndX = ImageViewerCanvas.imageWidth;
							if (MainWindow.cellEndY > ImageViewerCanvas.imageHeight) MainWindow.cellEndY = ImageViewerCanvas.imageHeight;
							}
						else
							{
							if (MainWindow.cellEndX > ImageViewerCanvas.imageHeight) MainWindow.cellEndX = ImageViewerCanvas.imageHeight;
							if (MainWindow.cellEndY > ImageViewerCanvas.imageWidth) MainWindow.cellEndY = ImageViewerCanvas.imageWidth;
							}
						}
					else
						{
						if (MainWindow.imageCanvas.orientation <= 4)
							{
							if (MainWindow.cellEndX > ImageCanvas.imageWidth2) MainWindow.cellEndX = ImageCanvas.imageWidth2;
							if (MainWindow.cellEndY > ImageCanvas.imageHeight2) MainWindow.cellEndY = ImageCanvas.imageHeight2;
							}
						else
							{
							if (MainWindow.cellEndX > ImageCanvas.imageHeight2) MainWindow.cellEndX = ImageCanvas.imageHeight2;
							if (MainWindow.cellEndY > ImageCanvas.imageWidth2) MainWindow.cellEndY = ImageCanvas.imageWidth2;
							}
						}
					}
				else
					{
					if (MainWindow.cellEndX > ImagePanel.sourceWidth) MainWindow.cellEndX = ImagePanel.sourceWidth;
					if (MainWindow.cellEndY > ImagePanel.sourceHeight) MainWindow.cellEndY = ImagePanel.sourceHeight;
					}
	
				// Zero cells wide or high is rejected. Anchor 10 and current 11 at scale 2 both
				// truncate to cell 5, so rectValid is false.
				if ((MainWindow.cellStartX == MainWindow.cellEndX) || (MainWindow.cellStartY == MainWindow.cellEndY))
					{
					MainWindow.rectValid = false;
					}
				else
					{
					MainWindow.rectValid = true;
					}
				// Clearing dragPoint and dragged ends the live rubber band; released marks that
				// the cell fields hold a finished drag.
				MainWindow.dragPoint = null;
				released = true;
				dragged = false;
				}
			// Cleared on any left release, so a later drag without a new press changes nothing.
			pressed = false;
			}
		}
	
	/** Handle mouse entered event. */
	@Override
	public void mouseEntered(MouseEvent e)
		{
		}
	
	/** Handle mouse exited event. */
	@Override
	public void mouseExited(MouseEvent e)
		{
		}
	
	/** Handle mouse drag events (update the selection rectangle). */
	@Override
	public void mouseDragged(MouseEvent e)
		{
		// Only drags after a left press, and before its release, update the rectangle.
		if (pressed)
			{
			dragged = true;
			// Every drag event republishes the press point and resets the anchor to the mapped
			// press coordinates, so the rectangle always runs from the press to the pointer.
			MainWindow.dragPoint = dragStart;
			MainWindow.anchorX = startX;
			MainWindow.anchorY = startY;
			MainWindow.mousePoint = e.getPoint();
	
			dragX = e.getX();
			dragY = e.getY();
	
			// Mapping, ordering and clamping repeat mouseReleased's steps, so the live rectangle
			// equals what a release at the same point commits.
			if (AstroPixelProcessor.openGlViewerActive)
				{
				if (AstroPixelProcessor.imageViewerDetached)
					{
					scrollX = AstroPixelProcessor.glHorizontalScrollbar.getValue();
					scrollY = AstroPixelProcessor.glVerticalScrollbar.getValue();
					if (MainWindow.imageViewerCanvas.canvasHeight > ImageViewerCanvas.fitHeight)
						{
						offsetY = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasHeight - ImageViewerCanvas.fitHeight));
						MainWindow.currentY = dragY - offsetY;
						}
					else
						{
						offsetY = 0;
						MainWindow.currentY = scrollY + dragY;
						}
					if (MainWindow.imageViewerCanvas.canvasWidth2 > ImageViewerCanvas.fitWidth)
						{
						offsetX = (int) (0.5 * (MainWindow.imageViewerCanvas.canvasWidth2 - ImageViewerCanvas.fitWidth));
						MainWindow.currentX = dragX - offsetX;
						}
					else
						{
						offsetX = 0;
						MainWindow.currentX = scrollX + dragX;
						}
					scale = ImageViewerCanvas.fitScale * MainWindow.zoomLevel;
					}
				else
					{
					scrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
					scrollY = AstroPixelProcessor.verticalScrollBar.getValue();
					if (MainWindow.imageCanvas.panelHeight > ImageCanvas.fitHeight)
						{
						offsetY = (int) (0.5 * (MainWindow.imageCanvas.panelHeight - ImageCanvas.fitHeight));
						MainWindow.currentY = dragY - offsetY;
						}
					else
						{
						offsetY = 0;
						MainWindow.currentY = scrollY + dragY;
						}
					if (MainWindow.imageCanvas.panelWidth > ImageCanvas.fitWidth)
						{
						offsetX = (int) (0.5 * (MainWindow.imageCanvas.panelWidth - ImageCanvas.fitWidth));
						MainWindow.currentX = dragX - offsetX;
						}
					else
						{
						offsetX = 0;
						MainWindow.currentX = scrollX + dragX;
						}
					scale = ImageCanvas.zoomFactor * MainWindow.zoomLevel;
					}
				}
			else
				{
				if (ImagePanel.viewWidth > ImagePanel.imageWidth)
					{
					offsetX = (int) (0.5 * (ImagePanel.viewWidth - ImagePanel.imageWidth));
					}
				else
					{
					offsetX = 0;
					}
				if (ImagePanel.viewHeight > ImagePanel.imageHeight)
					{
					offsetY = (int) (0.5 * (ImagePanel.viewHeight - ImagePanel.imageHeight));
					}
				else
					{
					offsetY = 0;
					}
				MainWindow.currentX = (dragX - offsetX);
				MainWindow.currentY = (dragY - offsetY);
				scale = (ImagePanel.fitScale * MainWindow.zoomLevel);
				}

			if (MainWindow.currentX >= MainWindow.anchorX)
				{
				MainWindow.cellStartX = (int) (MainWindow.anchorX / scale);
				MainWindow.cellEndX = (int) (MainWindow.currentX / scale);
				}
			else
				{
				MainWindow.cellEndX = (int) (MainWindow.anchorX / scale);
				MainWindow.cellStartX = (int) (MainWindow.currentX / scale);
				}

			if (MainWindow.currentY >= MainWindow.anchorY)
				{
				MainWindow.cellStartY = (int) (MainWindow.anchorY / scale);
				MainWindow.cellEndY = (int) (MainWindow.currentY / scale);
				}
			else
				{
				MainWindow.cellEndY = (int) (MainWindow.anchorY / scale);
				MainWindow.cellStartY = (int) (MainWindow.currentY / scale);
				}

			if (MainWindow.cellStartX < 0) MainWindow.cellStartX = 0;
			if (MainWindow.cellStartY < 0) MainWindow.cellStartY = 0;

			if (AstroPixelProcessor.openGlViewerActive)
				{
				if (AstroPixelProcessor.imageViewerDetached)
					{
					if (MainWindow.imageViewerCanvas.currentOrientation <= 4)
						{
						if (MainWindow.cellEndX > ImageViewerCanvas.imageWidth) MainWindow.cellEndX = ImageViewerCanvas.imageWidth;
						if (MainWindow.cellEndY > ImageViewerCanvas.imageHeight) MainWindow.cellEndY = ImageViewerCanvas.imageHeight;
						}
					else
						{
						if (MainWindow.cellEndX > ImageViewerCanvas.imageHeight) MainWindow.cellEndX = ImageViewerCanvas.imageHeight;
						if (MainWindow.cellEndY > ImageViewerCanvas.imageWidth) MainWindow.cellEndY = ImageViewerCanvas.imageWidth;
						}
					}
				else
					{
					if (MainWindow.imageCanvas.orientation <= 4)
						{
						if (MainWindow.cellEndX > ImageCanvas.imageWidth2) MainWindow.cellEndX = ImageCanvas.imageWidth2;
						if (MainWindow.cellEndY > ImageCanvas.imageHeight2) MainWindow.cellEndY = ImageCanvas.imageHeight2;
						}
					else
						{
						if (MainWindow.cellEndX > ImageCanvas.imageHeight2) MainWindow.cellEndX = ImageCanvas.imageHeight2;
						if (MainWindow.cellEndY > ImageCanvas.imageWidth2) MainWindow.cellEndY = ImageCanvas.imageWidth2;
						}
					}
				}
			else
				{
				if (MainWindow.cellEndX > ImagePanel.sourceWidth) MainWindow.cellEndX = ImagePanel.sourceWidth;
				if (MainWindow.cellEndY > ImagePanel.sourceHeight) MainWindow.cellEndY = ImagePanel.sourceHeight;
				}
			// Only the active viewer is redrawn: OpenGL canvases through display(), the CPU panel
			// through repaint().
			if (AstroPixelProcessor.openGlViewerActive)
				{
				if (AstroPixelProcessor.imageViewerDetached)
					{
					MainWindow.imageViewerCanvas.display();
					}
				else
					{
					MainWindow.imageCanvas.display();
					}
				}
			else
				{
				MainWindow.imagePanel.repaint();
				}
			}
		}
	
	/** Handle mouse move events (store the current mouse position). */
	@Override
	public void mouseMoved(MouseEvent e)
		{
		// Tracks the pointer with no button held; mouseDragged writes the same field during drags.
		MainWindow.mousePoint = e.getPoint();
		}
	}
