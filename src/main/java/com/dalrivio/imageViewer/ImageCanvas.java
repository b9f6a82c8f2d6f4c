/*
 * Shows a BufferedImage as an OpenGL texture inside a Swing GLJPanel, with fit-to-panel scaling,
 * zoom, pan, eight orientations and outline overlays drawn on top. openImage or resetImage call
 * loadImage, which records the raster size and upload format, points pixelBuffer at the raster
 * data and clears fitEnabled. The next display call then runs updateViewport, applyViewport and
 * applyTransform to build the viewport and matrices, uploads the texture once, and draws the quad
 * followed by one overlay: a drag rectangle, selection boxes, a stored region or a comet marker.
 * GL4 and GL3 share a shader-and-buffer design, while GL2 draws with glBegin and glEnd and carries
 * orientation and pan in the texture matrix. Much of the state is static or lives in MainWindow
 * and AstroPixelProcessor, and the mouse handlers and the preview-filter loop in run share it with
 * display.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.HistogramTask;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import com.dalrivio.algebra.MatrixUtils;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.jogamp.common.nio.Buffers;
import com.dalrivio.registration.RegistrationPanel;
import com.jogamp.opengl.GL;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.deepSky.ImageMouseHandler;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

	// Buffer to store the pixel data
	public static Buffer pixelBuffer;
    /**
     * Static image currently shown. openImage stores it after loadImage has run, resetImage
     * reloads from it, run only starts the preview filter while it is set, and mouseMoved reads
     * pixel samples from its raster for the value readout.
     */
    public static BufferedImage image;
    
	// Vertex data for the quad (2D plane for the image)
	private static final float[] FLIPPED_QUAD_VERTICES = { 
			-1.0f, -1.0f,  0.0f, 1.0f,  // Bottom-left
			 1.0f, -1.0f,  1.0f, 1.0f,  // Bottom-right
			-1.0f,  1.0f,  0.0f, 0.0f,  // Top-left (flipped Y)
			 1.0f,  1.0f,  1.0f, 0.0f   // Top-right (flipped Y)
		};
	private static final float[] QUAD_VERTICES = { 
			-1.0f, -1.0f,  0.0f, 0.0f,  // Bottom-left
			1.0f, -1.0f,  1.0f, 0.0f,  // Bottom-right
			-1.0f,  1.0f,  0.0f, 1.0f,  // Top-left
			1.0f,  1.0f,  1.0f, 1.0f   // Top-right
		};
	private int[] QUAD_INDICES = { 0, 1, 3, 3, 2, 0 }; // Two triangles forming a square
	/**
	 * Unit matrix. applyViewport and applyTransform pass it as the second argument of
	 * multiplyCheckedFloat, and nothing in this class writes to it.
	 */
	private float[][] identityMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	/**
	 * Scale matrix for the GL4 and GL3 paths. applyViewport writes only its diagonal entries
	 * [0][0] and [1][1], with quadScaleX and quadScaleY (swapped for orientations 5 to 8), and
	 * derives transformMatrix from it; every other entry stays as in the unit matrix.
	 */
	private float[][] defaultMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	/**
	 * Pan matrix for the GL4 and GL3 paths. Only its translation column, [0][3] and [1][3], is
	 * written, by applyTransform while zoomLevel is above 1.0001. The values persist from frame to
	 * frame until the next write, so a frame that neither zooms nor pans reuses the last pan.
	 */
	private float[][] defaultMatrix2 = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	/**
	 * Scale part of the transform. applyViewport replaces this reference with the array returned
	 * by multiplyCheckedFloat, so the zero-filled array created here only matters until the first
	 * applyViewport.
	 */
	private float[][] transformMatrix = new float[4][4];
	/**
	 * Orientation applied to the scale. For orientation 1 applyTransform makes it the very same
	 * array object as transformMatrix; for the others it is a new array returned by
	 * multiplyCheckedFloat.
	 */
	private float[][] transformMatrix2 = new float[4][4];
	/**
	 * Mirror of the x axis, (x, y) to (-x, y). applyTransform uses it for orientation 2 and, after
	 * the quarter turn, for orientation 5.
	 */
	private float[][] flipXMatrix = {
		    { -1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	/**
	 * Mirror of the y axis, (x, y) to (x, -y). Used for orientation 4 and, after the quarter turn,
	 * for orientation 7.
	 */
	private float[][] flipYMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, -1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	/**
	 * Negates both axes, which is the same as a half turn; used for orientation 3.
	 */
	private float[][] flipMatrix = {
		    { -1, 0, 0, 0 },
		    { 0, -1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private double quarterTurn = Math.PI / 2.0;
	/**
	 * The float casts keep cos(pi/2) as a tiny nonzero value (about 6e-17) rather than exactly 0,
	 * while the sine is 1, so the matrix below is a quarter turn up to that rounding.
	 */
	private float cosQuarter = (float) Math.cos(quarterTurn);
	private float sinQuarter = (float) Math.sin(quarterTurn);
	/**
	 * Read as acting on a column vector, row 0 gives x' = y and row 1 gives y' = -x, so the corner
	 * (1, 0) lands on (0, -1). applyTransform uses it for orientations 5, 6 and 7.
	 */
	private float[][] rotate90Matrix = {
		    {  cosQuarter, sinQuarter, 0, 0 },
		    { -sinQuarter, cosQuarter, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private double negQuarterTurn = -Math.PI / 2.0;
	private float cosNegQuarter = (float) Math.cos(negQuarterTurn);
	private float sinNegQuarter = (float) Math.sin(negQuarterTurn);
	/**
	 * With sin(-pi/2) = -1 the rows give x' = -y and y' = x, so (1, 0) lands on (0, 1), the
	 * opposite turn to rotate90Matrix; used for orientation 8.
	 */
	private float[][] rotate270Matrix = {
		    {  cosNegQuarter, sinNegQuarter, 0, 0 },
		    { -sinNegQuarter, cosNegQuarter, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	
	/**
	 * Final matrix sent to the image program as the "transform" uniform in GL4 and GL3.
	 * applyTransform assigns it either the product that includes the pan or, at zoom 1,
	 * transformMatrix2 itself, so it may be the same array object as transformMatrix2 or even
	 * transformMatrix.
	 */
	private float[][] modelViewMatrix = new float[4][4];
	/**
	 * Sixteen-float copy of modelViewMatrix in the column order GL expects; updateGlMatrix refills
	 * it just before each glUniformMatrix4fv call.
	 */
	private float[] glMatrix = new float[16];
	/**
	 * Two vertex array names: index 0 keeps the image quad layout set up in init, index 1 holds
	 * the overlay line vertices rebuilt in display.
	 */
	IntBuffer vertexArrayIds = IntBuffer.allocate(2);
    /**
     * One element buffer, filled in init with quadIndices and recorded in vertex array 0.
     */
    IntBuffer elementBuffers = IntBuffer.allocate(1);
	/**
	 * Two array buffers: index 0 holds the quad's x, y, u, v floats from init, index 1 is refilled
	 * with overlay corner points on every frame that draws an overlay.
	 */
	IntBuffer bufferNames = IntBuffer.allocate(2);
	/**
	 * Two texture names are generated, deleted and regenerated together, but only index 0 receives
	 * the image upload and is bound for drawing.
	 */
	IntBuffer textureIds = IntBuffer.allocate(2);
	/**
	 * Texture unit number. display activates GL_TEXTURE0 plus this value and writes the same
	 * number into the "tex" sampler uniform, so both always refer to the same unit.
	 */
	int textureId = 0;
	/**
	 * Overlay vertex staging array, reallocated on each overlay draw: 8 floats (four x, y corners)
	 * per rectangle, or 2008 for a comet marker, which is 1000 circle points plus two 2-point
	 * crosshair strokes.
	 */
	private float[] floatScratch;
	/**
	 * One red, green, blue row per selection box (plus one for a live drag rectangle), filled
	 * beside floatScratch and read back by the per-rectangle draw loop.
	 */
	private float[][] lineColors;
	
	public static final String isOpenGL4String = "isOpenGL4String";
	public static final String isOpenGL3String = "isOpenGL3String";
	public static final String isOpenGL2String = "isOpenGL2String";
	/**
	 * Chosen once in the constructor from AstroPixelProcessor.openGlProfile, trying GL4, then GL3,
	 * then GL2. init, dispose, display, updateViewport and loadImage compare it against literal
	 * strings equal to the three constants above, so it has to hold one of them before any of
	 * those run.
	 */
	public static String glProfile;

	/**
	 * Together with textureWidth, textureHeight, pixelFormat and pixelType this fully describes
	 * the next glTexImage2D upload. loadImage sets them from the raster and display only reads
	 * them.
	 */
	private int internalFormat;
	private int textureWidth;
	private int textureHeight;

	private int pixelFormat;
	private int pixelType;

	/**
	 * True between mousePressed and mouseReleased; mouseDragged scrolls only while it is set.
	 */
	private boolean dragging;

	/**
	 * Press position in panel pixels (dragStart) and scroll bar values at press time (dragOrigin).
	 * mouseDragged subtracts the movement from the press point from these origins, so the scroll
	 * follows the total movement since the press instead of adding up small per-event steps.
	 */
	private int dragStartX;
	private int dragStartY;
	private int dragOriginX;
	private int dragOriginY;
	/**
	 * Static scroll bar listener built with this canvas. mouseDragged calls it directly after
	 * moving a bar, and each new ImageCanvas replaces it.
	 */
	public static ScrollBarListener renderer;
	/**
	 * False means the current image has not yet been uploaded as a texture. display uploads while
	 * it is false and then sets it true; openImage, resetImage and the constructor set it false.
	 * The mouse handlers act only while it is true, so input is ignored until the first upload
	 * finishes.
	 */
	public static boolean fitEnabled;
	/**
	 * Size of the image as displayed, in panel pixels, set by updateViewport: fit scale times
	 * zoomLevel times the raster size, with the raster's height used as width and its width as
	 * height for orientations 5 to 8.
	 */
	public static double imageWidth;
	public static double imageHeight;
	/**
	 * These four describe the loaded raster. dataType holds java.awt.image.DataBuffer type codes
	 * (0 byte, 1 unsigned short, 2 short, 3 int, 4 float) and channelMode is the raster's band
	 * count; loadImage and mouseMoved branch on both.
	 */
	public static int bitsPerPixel;
	public static int colorComponents;
	public static int dataType;
	public static int channelMode;
	/**
	 * Displayed size rounded up to whole pixels; the scroll ranges, centring offsets and the caps
	 * on overlay coordinates are all computed from it.
	 */
	public static int fitWidth;
	public static int fitHeight;
	/**
	 * Raster size of the loaded image before any rotation. Starting at 1 keeps the ratios in
	 * updateViewport finite if it runs before any image has been loaded.
	 */
	public static int imageWidth2 = 1;
	public static int imageHeight2 = 1;
	/**
	 * Logical panel size captured by updateViewport; glViewport multiplies it by the surface scale
	 * to get device pixels.
	 */
	public int panelWidth;
	public int panelHeight;
	double widthRatio;
	double heightRatio;
	/**
	 * Fit scale: the largest uniform scale at which the oriented image fits the panel. The
	 * effective display scale used everywhere is zoomFactor times MainWindow.zoomLevel, so a
	 * zoomLevel of 1 means fit to panel.
	 */
	public static double zoomFactor = 1;
	public static double zoomY = 1;
	/**
	 * Letterbox margin in panel pixels when the displayed image is narrower (or shorter) than the
	 * panel, otherwise 0. The pan, overlay and drag code treat an offset of 0 as meaning this axis
	 * overflows and can scroll.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * Orientation code passed to openImage; togglePageMode switches the displayed orientation
	 * between 1 and this value.
	 */
	public static int transformCode;
	/**
	 * Orientation code 1 to 8 currently displayed, numbered as in buildOrientationTransform. Every
	 * method that reads it first resets anything outside 1 to 8 to 1.
	 */
	public int orientation;
	public static int displayMode;
	public static String filterName;
	private Point lastMousePoint;
	/**
	 * Raster pixel under the cursor, set by mouseMoved after the orientation has been undone.
	 * mouseClicked uses this last value, not the click event's own position.
	 */
	private int clickX;
	private int clickY;
	
	public boolean isDragging = false;
	boolean isArmed = false;

	private static final int zoomSteps = 5;
	private static final double zoomFractionIn = 1.3;
	private static final double zoomFractionOut = 1/zoomFractionIn;
	GLJPanel canvas;
	/**
	 * Set by reshape; the next display rebuilds the viewport and clears it.
	 */
	private boolean isZoomed;
	/**
	 * Taken from isGLOriented in the constructor. It chooses which vertex set init uploads and
	 * whether every overlay negates its y coordinates.
	 */
	private boolean flipY;
	/**
	 * Displayed image size divided by panel size, for example 2000 / 800 = 2.5. The shader paths
	 * scale the unit quad by it, the GL2 path narrows the glOrtho window by it, and the GL4 and
	 * GL3 overlay mapping multiplies by it.
	 */
	private double quadScaleX;
	private double quadScaleY;
	double startZoom = 0;
	double targetZoom = 0;
	/**
	 * Current pan, in quad units for GL4 and GL3 and in texture units for GL2, running from
	 * -maxPanX to +maxPanX. applyTransform takes it from the scroll bars while isZooming is set
	 * and writes it back to them while isPanning is set.
	 */
	double panX;
	double panY;
	/**
	 * How far the displayed image exceeds the panel, in pixels (fitWidth minus panelWidth);
	 * negative when it fits. When positive it equals the scroll bar's usable range, so a scroll
	 * value runs from 0 to overflowWidth.
	 */
	public static int overflowWidth;
	public static int overflowHeight;
	/**
	 * Pan that brings an image edge exactly to the panel edge, set per profile in updateViewport.
	 * For GL4 and GL3 it works out to about 1 - 1 / quadScaleX, for example 0.6 at quadScaleX 2.5.
	 */
	private double maxPanX;
	private double maxPanY;
	/**
	 * Surface scale from JOGL as [x, y]: 1 on an ordinary display and, for example, 2 on a
	 * high-density one. glViewport multiplies the panel size by it.
	 */
	private float[] scaleFactors;

	/**
	 * State for the preview-filter delay in run. setFrameDelay sets both flags and seeds
	 * frameCounter; run adds 1 each 100 ms tick and fires once the counter has passed 3, clearing
	 * both flags.
	 */
	private int frameCounter = 0;
	private boolean isUpdatePending = false;
	private boolean isRenderReady = false;
	/**
	 * Loop flag for run; set in the constructor and cleared on interrupt or when a viewer restart
	 * is requested.
	 */
	public boolean isRunning;
	/**
	 * Status text given to openImage; mouseExited puts it back on the status label.
	 */
	public static String defaultStatusText;
	/**
	 * Read by each applyTransform overload to decide which way pan and scroll bars are synced:
	 * isZooming takes the pan from the bars and is cleared afterwards, isPanning pushes the pan to
	 * the bars and is left as it is.
	 */
	boolean isPanning;
	boolean isZooming;
	/**
	 * Cursor position converted by mouseMoved from panel pixels into displayed-image pixels.
	 */
	private double mouseX;
	private double mouseY;
	/**
	 * Gate for mouseWheelMoved: set true as a zoom task is queued, and while it stays true later
	 * wheel events are dropped.
	 */
	boolean isInitialized;
	/**
	 * Parsed from the shading language version string in init's GL3 path to choose the shader
	 * files; they stay 1 until then.
	 */
	int glMajorVersion = 1;
	int glMinorVersion = 1;

	/**
	 * Transposes modelViewMatrix into glMatrix. The Java array is row-major ([i][j] is row i,
	 * column j) and glUniformMatrix4fv is called with transpose false, which reads the 16 floats
	 * column by column, so row 0 must land in indices 0, 4, 8 and 12. A pan stored at
	 * modelViewMatrix[0][3] therefore ends up in glMatrix[12], where GL expects the x translation.
	 */
	private void updateGlMatrix() {
	    // Copy modelViewMatrix to the column-major OpenGL matrix (glMatrix)
	    glMatrix[0] = modelViewMatrix[0][0]; glMatrix[1] = modelViewMatrix[1][0]; glMatrix[2] = modelViewMatrix[2][0]; glMatrix[3] = modelViewMatrix[3][0];
	    glMatrix[4] = modelViewMatrix[0][1]; glMatrix[5] = modelViewMatrix[1][1]; glMatrix[6] = modelViewMatrix[2][1]; glMatrix[7] = modelViewMatrix[3][1];
	    glMatrix[8] = modelViewMatrix[0][2]; glMatrix[9] = modelViewMatrix[1][2]; glMatrix[10] = modelViewMatrix[2][2]; glMatrix[11] = modelViewMatrix[3][2];
	    glMatrix[12] = modelViewMatrix[0][3]; glMatrix[13] = modelViewMatrix[1][3]; glMatrix[14] = modelViewMatrix[2][3]; glMatrix[15] = modelViewMatrix[3][3];
	}

    /**
     * Makes newImage the image on display. Resetting imageLoading, previewFilterApplied and
     * fitEnabled makes the next display rebuild the viewport and upload a new texture, and the
     * orientation follows the keep-orientation box. With a null image only these flags and the
     * status, transform code, display mode and filter name change; nothing is loaded or redrawn. A
     * redraw is requested through display() before the status reset task is queued on the event
     * thread.
     */
    public void openImage(BufferedImage newImage, int newTransformCode, String statusText, int newDisplayMode, String newFilterName) {
    	/*******************************************************************
    	 * Load BufferedImage into the viewer
    	 ********************************************************************/
        MainWindow.imageLoading = true;
        MainWindow.previewFilterApplied = false;
        fitEnabled = false;
        MainWindow.zoomedPanels = null;
        defaultStatusText = statusText;
        transformCode = newTransformCode;
        displayMode = newDisplayMode;
        filterName = newFilterName;
        // When the keep-orientation box is ticked, transformCode is used as the orientation value.
        if (!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
        	orientation = 1; // Default top-left orientation
		} else {
	        orientation = transformCode;
		}
        if (newImage != null) {
        	// loadImage works only from its parameter, so it can run before the static image field
        	// changes; image still names the previous image until the next line.
        	loadImage(newImage);
        	image = newImage;
            MainWindow.imageLoaded = true;
            // A ticked reset-scale box returns zoomLevel to 1, which updateViewport treats as fit
            // to panel; resetDisplayScale on the following line does the same once and then clears
            // itself.
            if(AstroPixelProcessor.resetScaleCheckBox.isSelected()){
            	MainWindow.zoomLevel = 1;  
            } else if (!AstroPixelProcessor.resetScaleCheckBox.isSelected()) { 
			}
            if(MainWindow.resetDisplayScale) {MainWindow.zoomLevel = 1; MainWindow.resetDisplayScale = false;}
            // Goes through the canvas held by MainWindow rather than this, so the redraw is
            // requested on whichever ImageCanvas MainWindow currently holds.
            MainWindow.imageCanvas.display();
            SwingUtilities.invokeLater(new StatusResetTask(this));
        }
    }
    
	/** Rebuilds the shown image from the loaded one, in the orientation the keep-orientation box asks for. */
	public void loadPreview() {
		resetImage();
	}

    /**
     * Rebuilds the view from the stored image: it recomputes the orientation, reruns loadImage to
     * refresh size, upload format and pixelBuffer, and clears fitEnabled so the next display
     * uploads the texture afresh. init calls it right after creating the GL objects, which is how
     * a new GL context gets the image back. With no stored image it clears the pixel data and
     * queues the no-image message instead.
     */
    private void resetImage() {
    	
		/**************************************************************************
		 * Reset image viewer to original orientation
		 *************************************************************************/
		if (!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
			orientation = 1; // Default top-left orientation
		} else {
			orientation = transformCode;
		}
		if (image != null) {
			MainWindow.imageLoading = true;
			MainWindow.previewFilterApplied = false;
			fitEnabled = false;
			
			// Reloading the same image refreshes pixelBuffer from its raster, so changes made to
			// the raster's data since the last upload are picked up by the next texture upload.
			loadImage(image);
			
			MainWindow.imageLoaded = true;
			
            // The refresh runs later on the Swing event thread; this method itself requests no
            // redraw.
            SwingUtilities.invokeLater(new ViewerRefreshTask(this));
		} else {
			// With pixelBuffer null and fitEnabled false, display skips all drawing until another
			// image is loaded.
			pixelBuffer = null;
			image = null;
			fitEnabled = false;
			SwingUtilities.invokeLater(new NoImageMessageTask(this));
		}
	}
	
	/**
	 * Switches between orientation 1 and the image's own transformCode. From 1 it always moves to
	 * transformCode; it goes back to 1 only when the orientation equals transformCode and the
	 * keep-orientation box is unticked, so with the box ticked further calls leave it at
	 * transformCode. Drawn shapes and the selection are moved along by applyTransform, and a
	 * repaint is requested in every case.
	 */
	public void togglePageMode() {
		
		/*******************************************************************************
		 * Toggle between the default orientation and the image's own orientation
		 ******************************************************************************/
		if (orientation == 1) {
			
			orientation = transformCode;
			
			// Forward mapping from orientation 1 into transformCode; the branch below maps back
			// with the inverse of the same code, so a toggle there and back returns shapes to
			// where they were, up to rounding of the selection.
			applyTransform(transformCode, false);
			
		} else if (orientation == transformCode && !AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
			orientation = 1; 
			
			applyTransform(transformCode, true); // Invert the transform to return to orientation 1
		}
		
		/*******************************************************************************
		 * Update viewer
		 ******************************************************************************/
		MainWindow.refreshRequested = true;
		SwingUtilities.invokeLater(new ViewerRepaintTask(this));
	}
	
	/**
	 * Moves the stored drawn shapes, the selection rectangle and the clip rectangle between the
	 * unrotated frame and orientation orientationValue, with the same AffineTransform as
	 * buildOrientationTransform. MainWindow.currentOrientation records which frame they are in
	 * now, and the early returns stop the same mapping being applied twice. Nothing happens while
	 * MainWindow's image width or height is zero.
	 */
	private void applyTransform(int orientationValue, boolean inverse) {
		/************************************************************************************
		 * Apply current orientation to list of drawn shapes to display correctly
		 ***********************************************************************************/
		if (MainWindow.imageWidth != 0 && MainWindow.imageHeight != 0) {
			if (inverse) {
				if (MainWindow.currentOrientation == 1) return;
				MainWindow.currentOrientation = 1;
			} else {
				if (MainWindow.currentOrientation == orientationValue) return; 
				MainWindow.currentOrientation = orientationValue;
			}
			// The size used here is MainWindow's imageWidth and imageHeight, not this class's
			// imageWidth2 and imageHeight2.
			AffineTransform transform = buildOrientationTransform(orientationValue, MainWindow.imageWidth, MainWindow.imageHeight, inverse);

			if (MainWindow.drawnShapes != null) {
				double[] matrix = new double[6];
				// getMatrix fills {m00, m10, m01, m11, m02, m12}, so each point below is x' =
				// m00·x + m01·y + m02 and y' = m10·x + m11·y + m12.
				transform.getMatrix(matrix);
				for (int i = 0; i < MainWindow.drawnShapes.size(); i++) {
					// Each record is a double[] whose columns 4 and 5 hold the x extent and
					// columns 6 and 7 the y extent; it is changed in place, so the list itself
					// ends up with the new coordinates.
					double[] record = (double[]) MainWindow.drawnShapes.get(i);
					
					// Only the two opposite corners (x1, y1) and (x2, y2) are mapped. For the
					// mirrors and quarter turns used here they still land on opposite corners, so
					// the sort below recovers the whole box.
					double scX1 = matrix[0] * record[4] + matrix[2] * record[6] + matrix[4];
					double scY1 = matrix[1] * record[4] + matrix[3] * record[6] + matrix[5];
					
					double scX2 = matrix[0] * record[5] + matrix[2] * record[7] + matrix[4];
					double scY2 = matrix[1] * record[5] + matrix[3] * record[7] + matrix[5];
					
					double temp = 0;
					// Sorting restores x1 ≤ x2 and y1 ≤ y2. With orientation 2 and width 100, the
					// x extent 10..30 maps to 90..70 and is stored as 70..90.
					if (scX2 < scX1) {temp = scX2; scX2 = scX1; scX1 = temp;}
					if (scY2 < scY1) {temp = scY2; scY2 = scY1; scY1 = temp;}
					
					record[4]= scX1;
					record[5]= scX2;
					record[6]= scY1;
					record[7]= scY2;
					
					record = null;
				}
			matrix = null;
			}

			/*****************************************************************
			 * Transform the selection rectangles
			 *****************************************************************/
			if (!MainWindow.selectionCleared && MainWindow.selectionActive) {
				double[] matrix = new double[6];
				transform.getMatrix(matrix);
				double scX1 = matrix[0] * MainWindow.selectionX1 + matrix[2] * MainWindow.selectionY1 + matrix[4];
				double scY1 = matrix[1] * MainWindow.selectionX1 + matrix[3] * MainWindow.selectionY1 + matrix[5];
								
				double scX2 = matrix[0] * MainWindow.selectionX2 + matrix[2] * MainWindow.selectionY2 + matrix[4];
				double scY2 = matrix[1] * MainWindow.selectionX2 + matrix[3] * MainWindow.selectionY2 + matrix[5];
				
				double temp = 0;
				if (scX2 < scX1) {temp = scX2; scX2 = scX1; scX1 = temp;}
				if (scY2 < scY1) {temp = scY2; scY2 = scY1; scY1 = temp;}
				
				MainWindow.selectionX1= (int) Math.round(scX1);
				MainWindow.selectionX2= (int) Math.round(scX2);
				MainWindow.selectionY1= (int) Math.round(scY1);
				MainWindow.selectionY2= (int) Math.round(scY2);
				
				// The clip rectangle goes through the same matrix and the same min/max sort as the
				// selection.
				scX1 = matrix[0] * MainWindow.clipX1 + matrix[2] * MainWindow.clipY1 + matrix[4];
				scY1 = matrix[1] * MainWindow.clipX1 + matrix[3] * MainWindow.clipY1 + matrix[5];
				
				scX2 = matrix[0] * MainWindow.clipX2 + matrix[2] * MainWindow.clipY2 + matrix[4];
				scY2 = matrix[1] * MainWindow.clipX2 + matrix[3] * MainWindow.clipY2 + matrix[5];
				
				temp = 0;
				if (scX2 < scX1) {temp = scX2; scX2 = scX1; scX1 = temp;}
				if (scY2 < scY1) {temp = scY2; scY2 = scY1; scY1 = temp;}
				
				MainWindow.clipX1= (int) Math.round(scX1);
				MainWindow.clipX2= (int) Math.round(scX2);
				MainWindow.clipY1= (int) Math.round(scY1);
				MainWindow.clipY2= (int) Math.round(scY2);
				
				matrix = null;
			}
		}
	}
	
	/**
	 * Returns the AffineTransform that takes pixel coordinates of a width by height image into
	 * orientation 1 to 8, or its inverse; codes outside that range act as 1. Each AffineTransform
	 * call appends on the right, so the last call listed in a case is the first to act on a point.
	 * For orientations 5 to 8 the result is height wide and width tall.
	 */
	public static AffineTransform buildOrientationTransform(int orientation, int width, int height, boolean inverse) {

		/**************************************************************************************************
		 * Get orientation transform used or the inverse transform when parameter is true
		 **************************************************************************************************/
		AffineTransform transform = new AffineTransform();
		if (orientation < 1 || orientation > 8) {
			orientation = 1;
		}

		switch (orientation) {
		case 1:
			break;
		// Mirrors left to right: (x, y) goes to (width - x, y), so with width 100 the point (10,
		// 5) goes to (90, 5).
		case 2:
			transform.scale(-1.0, 1.0);
			transform.translate(-width, 0.0);
			break;
		// Half turn about the image centre: (x, y) goes to (width - x, height - y).
		case 3:
			transform.translate(width, height);
			transform.rotate(Math.PI);
			break;
		// Mirrors top to bottom: (x, y) goes to (x, height - y).
		case 4:
			transform.scale(1.0, -1.0);
			transform.translate(0.0, -height);
			break;
		// Swaps the axes: the mirror turns (x, y) into (-x, y) and the -90° turn then gives (y,
		// x), so (10, 20) goes to (20, 10).
		case 5:
			transform.rotate(-Math.PI / 2.0);
			transform.scale(-1.0, 1.0);
			break;
		// (x, y) goes to (height - y, x). With width 400 and height 300, (0, 0) goes to (300, 0)
		// and (400, 300) to (0, 400), so the result is 300 wide and 400 tall.
		case 6:
			transform.translate(height, 0.0);
			transform.rotate(Math.PI / 2.0);
			break;
		// The 270° turn acts first, then both shifts, then the mirror, giving (x, y) to (height -
		// y, width - x).
		case 7:
			transform.scale(-1.0, 1.0);
			transform.translate(-height, 0.0);
			transform.translate(0.0, width);
			transform.rotate(3.0 * Math.PI / 2.0);
			break;
		// (x, y) goes to (y, width - x); with width 400, (0, 0) goes to (0, 400) and (400, 300) to
		// (300, 0).
		case 8:
			transform.translate(0.0, width);
			transform.rotate(3.0 * Math.PI / 2.0);
			break;
		default:
			break;
		}

		// Every case is built from unit mirrors, quarter or half turns and shifts, so the
		// determinant is ±1 and createInverse succeeds; if it ever threw, the forward transform
		// would be returned unchanged.
		if (inverse) {
			try {
				transform = transform.createInverse();
			} catch (NoninvertibleTransformException ignored) {
			}
		}
		return transform;
	}

	/**
	 * Creates the panel with the given capabilities, picks the profile string, registers itself
	 * for GL and mouse events, and starts the preview-filter loop. The loop is handed to
	 * viewerExecutor wrapped in a Thread object that is never started; the executor calls its run,
	 * which calls this class's run, so the loop runs on whatever thread viewerExecutor uses.
	 */
	public ImageCanvas(GLCapabilities capabilities) {
		
		
		
		super(capabilities);
		canvas = this;
		canvas.setOpaque(true);
		canvas.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Checked from newest to oldest. If none matches, glProfile keeps whatever value it
		// already held, which is null before any canvas has set it.
		if (AstroPixelProcessor.openGlProfile.isGL4()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator();
			glProfile = isOpenGL4String;
		} else if (AstroPixelProcessor.openGlProfile.isGL3()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator();
			glProfile = isOpenGL3String;
		} else if (AstroPixelProcessor.openGlProfile.isGL2()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator();
			glProfile = isOpenGL2String;
		}
		// flipY chooses the vertex set with v flipped in init and makes every overlay negate its y
		// coordinates.
		flipY = canvas.isGLOriented();
		setFocusable(false);
		scaleFactors = new float[2];
		scaleFactors[0] = 1;
		scaleFactors[1] = 1;
		canvas.addMouseListener(this);
		canvas.addGLEventListener(this);
		canvas.addMouseMotionListener(this);
		canvas.addMouseWheelListener(this);
		// With the shared mouse handler enabled it receives the same press, release, click and
		// motion events as this canvas; mouseDragged then leaves left-button drags to it.
		if(com.dalrivio.deepSky.ImageMouseHandler.enabled){
			canvas.addMouseListener(MainWindow.imageMouseHandler);
			canvas.addMouseMotionListener(MainWindow.imageMouseHandler);
		}
		fitEnabled = false;
		canvas.setBackground(Color.BLACK);
		// Static, so the listener of the newest canvas replaces any earlier one.
		renderer = new ScrollBarListener(this);
		isInitialized = false;
		// viewerReady true together with imageLoading false lets run start counting as soon as an
		// image exists and an update has been requested.
		MainWindow.viewerReady = true;
		MainWindow.imageLoading = false;
		isRunning = true;
		Thread thread = new Thread(this);
		AstroPixelProcessor.viewerExecutor.execute(thread);
	}
	
	/**
	 * Arms a preview-filter run. run tests the counter before adding 1 on each 100 ms tick and
	 * fires once it exceeds 3, so a delay of 0 fires on the fifth tick (about 500 ms), a delay of
	 * 3 on the second, and anything above 3 on the first. Calling it again before it fires starts
	 * the wait over.
	 */
	public void setFrameDelay(int delay) {
		/*******************************************************************
		 * Request a preview filter run once the image has been idle for a few ticks.
		 *******************************************************************/
		isUpdatePending = true;
		frameCounter = delay;
		isRenderReady = true;
	}
	
	/**
	 * Polls every 100 ms while isRunning holds. The counter advances only while no image is
	 * loading, the viewer is ready, an image exists and an update is pending, so a load in
	 * progress pauses the countdown without resetting it.
	 */
	@Override
	public void run() {
		/**************************************************************************************
		 * Preview filter: rest for 100ms per tick and start the preview filter once the
		 * frame counter has passed 3 since the last image update
		 *************************************************************************************/
		while(isRunning) {
			// An interrupt stops the loop, but the rest of this pass still runs once before the
			// while condition is checked again.
			try {Thread.sleep(100);} catch (InterruptedException e) {isRunning = false;}
			if (!MainWindow.imageLoading && MainWindow.viewerReady) {
				if (image != null && isUpdatePending) {
					if (isRenderReady) {
						// Both flags are cleared before the filter starts, so a further run needs
						// another setFrameDelay; the increment below still runs on this tick.
						if (frameCounter > 3) {
							isRenderReady = false;
							isUpdatePending = false;
							MainWindow.previewFilterApplied = false;
							startPreviewFilter();
						}
						frameCounter++;
					}
				}
			}
			// A restart request ends this loop after starting a new viewer on the event thread;
			// restartViewer itself is not cleared here.
			if (AstroPixelProcessor.restartViewer) {
				isRunning = false;
				ImageViewerManager.startViewerOnEventThread();
			}
		}
	}
	
	/**
	 * Submits a new HistogramTask on secondaryExecutor when the preview mode equals entry 0, 1, 2
	 * or 3 of previewFilterModes; entry 4 and any other value submit nothing. A previous task that
	 * has not finished is cancelled with interruption first, so MainWindow.previewFuture always
	 * refers to the newest submission.
	 */
	private void startPreviewFilter() {
        if(!MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[4])){
            if (MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[0]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[1]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[2]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[3])){
                if(MainWindow.previewFuture == null){
                    MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
                } else if(MainWindow.previewFuture != null){
                    if(MainWindow.previewFuture.isDone()){
                        MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
                    } else if (!MainWindow.previewFuture.isDone()){
                        MainWindow.previewFuture.cancel(true);
                        MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
					}
				}
			}
		}
	}

	/**
	 * Requests a redraw with a freshly computed viewport. The optional zoom reset matches
	 * openImage, and refreshRequested makes the next display run updateViewport and applyViewport
	 * before clearing it.
	 */
	public void updateView() {
		if(AstroPixelProcessor.resetScaleCheckBox.isSelected()){
			MainWindow.zoomLevel = 1;  
		} else if (!AstroPixelProcessor.resetScaleCheckBox.isSelected()) { 
		}
		if(MainWindow.resetDisplayScale) {MainWindow.zoomLevel = 1; MainWindow.resetDisplayScale = false;}
		MainWindow.refreshRequested = true;
		SwingUtilities.invokeLater(new ViewerRepaintFallbackTask(this));
	}
	
	

    /**
     * Each row is x, y, u, v for one corner. Texture coordinate v is 0 on the bottom corners (y =
     * -1), where GL places the first uploaded row; init uploads this set when flipY is false and
     * flippedQuadVertices otherwise.
     */
    private static final float[] quadVertices = {
//Positions|TexCoords;
            -1.0f, -1.0f, 0.0f, 0.0f, // Bottom-left
            1.0f, -1.0f, 1.0f, 0.0f, // Bottom-right
            -1.0f, 1.0f, 0.0f, 1.0f, // Top-left
            1.0f, 1.0f, 1.0f, 1.0f // Top-right
    };

    /**
     * Recomputes the fit scale, displayed size, scroll bar ranges, letterbox offsets and maximum
     * pan from the panel size, raster size, orientation and MainWindow.zoomLevel. display calls it
     * whenever the viewport is stale, just before applyViewport, which reads quadScaleX and
     * quadScaleY from here. It also refreshes the zoom status text and may queue status and
     * revalidate tasks on the event thread.
     */
    public void updateViewport() {

        // The surface scale is read first so the glViewport call that follows uses the current
        // device-pixel ratio, for example after the window moves to another display.
        updateSurfaceScale();

        //Sanitize the orientation, if it was somehow corrupted.
        if (orientation < 1 || orientation > 8) {
            orientation = 1;
        }

        boolean scrollChanged = false;
        // The bars appear above zoomLevel 1.01 and hide at or below it; the revalidate task is
        // queued only when their visibility actually changes.
        if (MainWindow.zoomLevel > 1.01) {
            if (!AstroPixelProcessor.horizontalScrollBar.isVisible()) {
                AstroPixelProcessor.horizontalScrollBar.setVisible(true);
                AstroPixelProcessor.verticalScrollBar.setVisible(true);
                scrollChanged = true;
            }
        } else if (AstroPixelProcessor.horizontalScrollBar.isVisible()) {
            AstroPixelProcessor.horizontalScrollBar.setVisible(false);
            AstroPixelProcessor.verticalScrollBar.setVisible(false);
            scrollChanged = true;
        }

        if (scrollChanged) {
            SwingUtilities.invokeLater(new ViewerPanelRevalidateTask(this));
        }

        // panelHeight holds the panel height.
        panelWidth = canvas.getWidth();
        panelHeight = canvas.getHeight();

        // Fitting algebra core equations

        if (orientation <= 4) {
            widthRatio = (double) panelWidth / imageWidth2;
            heightRatio = (double) panelHeight / imageHeight2;
            zoomFactor = Math.min(widthRatio, heightRatio);

            // A zero or negative fit scale, as before the panel has been laid out, returns before
            // any displayed size, scroll range or pan limit is touched, so they keep their
            // previous values.
            if (zoomFactor <= 0) {
                return;
            }
            // Picks the preset in AstroPixelProcessor.zoomLevels closest in relative terms to the
            // effective scale zoomLevel × zoomFactor, then rewrites zoomLevel so the effective
            // scale equals that preset. With zoomFactor 0.2 and zoomLevel 2.6 the effective 0.52
            // snaps to a preset of 0.5 if that is the closest, giving zoomLevel 2.5. Levels within
            // 1% of 1 are left at fit.
            if (MainWindow.snapToScale && (MainWindow.zoomLevel < 0.99 | MainWindow.zoomLevel > 1.01)) {
                int bestIndex = -1;
                double bestDiff = Double.MAX_VALUE;
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
                    double diff = Math.abs((MainWindow.zoomLevel * zoomFactor - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestIndex = i;
                    }
                }
                if (bestIndex != -1) {
                    MainWindow.zoomLevel = AstroPixelProcessor.zoomLevels[bestIndex] / zoomFactor;
                }
            }
            // Displayed size is fit scale × zoom × raster size, for example 0.2 × 2.5 × 4000 =
            // 2000 pixels wide.
            imageWidth = zoomFactor * MainWindow.zoomLevel * imageWidth2;
            imageHeight = zoomFactor * MainWindow.zoomLevel * imageHeight2;
        } else {
            // Rotated orientations take the displayed width from the raster height; the same
            // snapping follows as in the branch above.
            widthRatio = (double) panelWidth / imageHeight2;
            heightRatio = (double) panelHeight / imageWidth2;
            zoomFactor = Math.min(widthRatio, heightRatio);
            if (zoomFactor <= 0) {
                return;
            }
            if (MainWindow.snapToScale && (MainWindow.zoomLevel < 0.99 | MainWindow.zoomLevel > 1.01)) {
                int bestIndex = -1;
                double bestDiff = Double.MAX_VALUE;
                for (int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++) {
                    double diff = Math.abs((MainWindow.zoomLevel * zoomFactor - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestIndex = i;
                    }
                }
                if (bestIndex != -1) {
                    MainWindow.zoomLevel = AstroPixelProcessor.zoomLevels[bestIndex] / zoomFactor;
                }
            }
            // Displayed width and height come from the raster height and width, so imageWidth is
            // always the on-screen width whatever the orientation.
            imageWidth = zoomFactor * MainWindow.zoomLevel * imageHeight2;
            imageHeight = zoomFactor * MainWindow.zoomLevel * imageWidth2;
        }

        // The percentage is the effective scale, so fit at zoomFactor 0.2 formats 0.2 × 1 × 100 =
        // 20.
        MainWindow.zoomStatusText = "ZOOM: " + AstroPixelProcessor.percentFormat.format(zoomFactor * MainWindow.zoomLevel * 100.0) + "%";

        // The status label task is queued only for a loaded, uploaded image with drawing enabled
        // and not paused.
        if (image != null && fitEnabled & MainWindow.drawEnabled && !MainWindow.paused) {
            SwingUtilities.invokeLater(new StatusLabelUpdateTask(this));
        }

//Find the new scroll bars dimensions.
        fitWidth = (int) Math.ceil(imageWidth);
        fitHeight = (int) Math.ceil(imageHeight);

//Overflow of the zoomed image beyond the viewport dimensions.
        overflowWidth = (fitWidth - panelWidth);
        overflowHeight = (fitHeight - panelHeight);
//Scrollbar settings
        int visibleH;
        if (overflowWidth > 0) {//The zoomed image is overflowing the viewer space.
            // The visible amount is the panel's share of the image applied to the overflow, and
            // the maximum is overflow plus that amount, so the usable range (maximum minus visible
            // amount) is exactly the overflow. Panel 800 and fitWidth 2000 give overflow 1200,
            // visible amount floor(0.4 × 1200) = 480 and maximum 1680, so values run from 0 to
            // 1200.
            visibleH = (int) Math.floor((double) panelWidth / fitWidth * overflowWidth);
            AstroPixelProcessor.horizontalScrollBar.setVisibleAmount(visibleH);
            AstroPixelProcessor.horizontalScrollBar.setMaximum(overflowWidth + visibleH);
        } else {
            // No overflow on this axis: a maximum of 0 collapses the range and holds the bar at 0.
            AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        }

        int visibleV;
        if (overflowHeight > 0) {//The zoomed image is overflowing the viewer space.
            visibleV = (int) Math.floor((double) panelHeight / fitHeight * overflowHeight);
            AstroPixelProcessor.verticalScrollBar.setVisibleAmount(visibleV);
            AstroPixelProcessor.verticalScrollBar.setMaximum(overflowHeight + visibleV);
        } else {
            AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        }

        // With displayed width 2000 and panel width 800 this is 2.5: the image spans 2.5 panel
        // widths.
        quadScaleX = imageWidth / panelWidth;
        quadScaleY = imageHeight / panelHeight;

        // Centres an image that is smaller than the panel: panel height 600 and fitHeight 400 give
        // offsetY 100. When it overflows the offset is 0, which the pan and overlay code take to
        // mean this axis can scroll.
        if (panelHeight > fitHeight) {
            offsetY = (int) (0.5 * (panelHeight - fitHeight));
        } else {
            offsetY = 0;
        }
        if (panelWidth > fitWidth) {
            offsetX = (int) (0.5 * (panelWidth - fitWidth));
        } else {
            offsetX = 0;
        }

        // Same half-margin before truncation; it is negative when the image overflows and feeds
        // maxPanX below.
        double inX = 0.5 * ((double) panelWidth - (double) fitWidth);
        double inY = 0.5 * ((double) panelHeight - (double) fitHeight);

        // Here the scale is applied to the quad itself, so inX - 0.5 × panelWidth equals -0.5 ×
        // fitWidth and maxPanX reduces to (fitWidth / panelWidth - 1) / quadScaleX, about 1 - 1 /
        // quadScaleX. At quadScaleX 2.5 that is 0.6, and 0.6 × 2.5 = 1.5 clip units, which is how
        // far the quad's edge at 2.5 must move to reach the panel edge at 1.
        if (glProfile.equals("isOpenGL4String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -1 / quadScaleX;
            double normPY = -1 / quadScaleY;

            maxPanX = normPX - (((inX - 0.5 * panelWidth) / panelWidth) * 2) / quadScaleX;
            maxPanY = normPY - (((inY - 0.5 * panelHeight) / panelHeight) * 2) / quadScaleY;
        } else if (glProfile.equals("isOpenGL3String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -1 / quadScaleX;
            double normPY = -1 / quadScaleY;

            maxPanX = normPX - (((inX - 0.5 * panelWidth) / panelWidth) * 2) / quadScaleX;
            maxPanY = normPY - (((inY - 0.5 * panelHeight) / panelHeight) * 2) / quadScaleY;
        } else if (glProfile.equals("isOpenGL2String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -0.5 / quadScaleX;
            double normPY = -0.5 / quadScaleY;

            maxPanX = normPX - ((inX - 0.5 * panelWidth) / panelWidth) / quadScaleX;
            maxPanY = normPY - ((inY - 0.5 * panelHeight) / panelHeight) / quadScaleY;
        }
        // Restores a scroll position given as a fraction of the range: horizontalRatio 0.5 with
        // maximum 1680 and visible amount 480 gives 0.5 × 1200 = 600. The request flag is one-shot
        // and is cleared here.
        if (image != null && MainWindow.syncScrollRequested) {
            int hValue = (int) (MainWindow.horizontalRatio * (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.horizontalScrollBar.setValue(hValue);
            int vValue = (int) (MainWindow.verticalRatio * (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.verticalScrollBar.setValue(vValue);
            MainWindow.syncScrollRequested = false;
        }

    }

    /**
     * Sets the GL viewport in device pixels and builds the scale part of the transform: a panel of
     * 800 x 600 at surface scale 2 gives a 1600 x 1200 viewport. For orientations 5 to 8 the
     * quad's own x axis ends up vertical after the quarter turn applied in applyTransform, so it
     * is scaled by quadScaleY and its y axis by quadScaleX.
     */
    private void applyViewport(GL4 gl) {
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * panelHeight));
        if (orientation <= 4) {
            defaultMatrix[0][0] = (float) quadScaleX;
            defaultMatrix[1][1] = (float) quadScaleY;
        } else {
            defaultMatrix[0][0] = (float) quadScaleY;
            defaultMatrix[1][1] = (float) quadScaleX;
        }
        //combine the default transformation matrix with the identity matrix
        transformMatrix = MatrixOperations.multiplyCheckedFloat(defaultMatrix, identityMatrix, false, false, false);

        // applyTransform has to follow, since it builds transformMatrix2 and modelViewMatrix from
        // the transformMatrix just written.
        applyTransform(gl);
    }

    /**
     * Same steps as the GL4 overload; both shader paths use the same scale and pan matrices, so
     * their images line up the same way.
     */
    private void applyViewport(GL3 gl) {
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * panelHeight));
        if (orientation <= 4) {
            defaultMatrix[0][0] = (float) quadScaleX;
            defaultMatrix[1][1] = (float) quadScaleY;
        } else {
            defaultMatrix[0][0] = (float) quadScaleY;
            defaultMatrix[1][1] = (float) quadScaleX;
        }
        //combine the default transformation matrix with the identity matrix
        transformMatrix = MatrixOperations.multiplyCheckedFloat(defaultMatrix, identityMatrix, false, false, false);

        applyTransform(gl);
    }

    /**
     * Fixed-pipeline version. Instead of scaling the quad it narrows the projection to ±1 /
     * quadScale so the [-1, 1] quad spills past the viewport, and it resets the model-view matrix
     * to identity. Orientation is applied to texture coordinates in applyTransform(GL2), so the
     * quad stays screen-aligned and the two scales need no swap.
     */
    private void applyViewport(GL2 gl) {
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * panelHeight));

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The ortho window is 2/quadScaleX wide, so the unit quad covers quadScaleX times the viewport. With
        // quadScaleX = 2 the quad is twice the panel.
        gl.glOrtho(-1 / quadScaleX, 1 / quadScaleX, -1 / quadScaleY, 1 / quadScaleY, -1.0, 1.0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // applyTransform(GL2) switches the matrix mode to GL_TEXTURE and leaves it there for the
        // drawing that follows in display.
        applyTransform(gl);
    }

    /**
     * Records the raster size, sample layout and GL upload format of image and points pixelBuffer
     * at its data. GL4 and GL3 send one-band rasters as GL_RED and display adds a swizzle so they
     * show as grey; GL2 uses GL_LUMINANCE, which the fixed pipeline already shows as grey.
     * Three-band rasters go up as GL_RGB with the sample type matching the data buffer. It also
     * builds the size and bit-depth text for MainWindow.
     */
    private void loadImage(BufferedImage image) {
        imageWidth2 = image.getRaster().getWidth();
        imageHeight2 = image.getRaster().getHeight();
        textureWidth = image.getRaster().getWidth();
        textureHeight = image.getRaster().getHeight();
        // Determine bits per pixel based on the image type
        bitsPerPixel = image.getColorModel().getPixelSize();
        colorComponents = image.getColorModel().getNumColorComponents();
        dataType = image.getRaster().getDataBuffer().getDataType();
        channelMode = image.getRaster().getNumBands();
        // Cleared before the branches choose a new buffer, so no buffer from the previous image
        // carries over.
        pixelBuffer = null;
        MainWindow.bitDepthText = "";
        ByteBuffer byteBuffer;
        ShortBuffer shortBuffer;
        FloatBuffer floatBuffer;
        // Type 0 is DataBuffer.TYPE_BYTE, so the data buffer can be read as a DataBufferByte
        // below.
        if (dataType == 0) {//byte
            if (channelMode == 1) {//1 channel
                if (glProfile.equals("isOpenGL4String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                } else if (glProfile.equals("isOpenGL3String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                } else if (glProfile.equals("isOpenGL2String")) {
                    internalFormat = GL2.GL_LUMINANCE;

                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }
                // wrap shares the raster's backing array; GL only reads it at the next
                // glTexImage2D.
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
                byteBuffer = null;

                MainWindow.bitDepthText = "8bits";
            } else if (channelMode == 3) {//3 channels
                internalFormat = GL2.GL_RGB; //Matched with pixel format
                // Three interleaved bytes per pixel make each row 3 × width bytes long, which is
                // why init sets unpack alignment to 1: at width 101 a row is 303 bytes, not a
                // multiple of 4.
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_BYTE;
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
                byteBuffer = null;

                MainWindow.bitDepthText = "8bits";
            }
        } else if (dataType == 1) {//unsigned short
            if (channelMode == 1) {//1 channel
                if (glProfile.equals("isOpenGL4String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                } else if (glProfile.equals("isOpenGL3String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                } else if (glProfile.equals("isOpenGL2String")) {
                    internalFormat = GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort) image.getRaster().getDataBuffer()).getData());
                shortBuffer = null;

                MainWindow.bitDepthText = "16bits";
            } else if (channelMode == 3) {//3 channels
                internalFormat = GL2.GL_RGB; //Matched with pixel format
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_SHORT;
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort) image.getRaster().getDataBuffer()).getData());
                shortBuffer = null;

                MainWindow.bitDepthText = "16bits";
            }
        } else if (dataType == 2) {//signed short
            if (channelMode == 1) {//1 channel
                if (glProfile.equals("isOpenGL4String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_SHORT;
                } else if (glProfile.equals("isOpenGL3String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_SHORT;
                } else if (glProfile.equals("isOpenGL2String")) {
                    internalFormat = GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_SHORT;
                }
                pixelBuffer = ShortBuffer.wrap(((DataBufferShort) image.getRaster().getDataBuffer()).getData());
                shortBuffer = null;

                MainWindow.bitDepthText = "16bits";
            } else if (channelMode == 3) {//3 channels
                internalFormat = GL2.GL_RGB; //Matched with pixel format
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_SHORT;
                pixelBuffer = ShortBuffer.wrap(((DataBufferShort) image.getRaster().getDataBuffer()).getData());
                shortBuffer = null;

                MainWindow.bitDepthText = "16bits";
            }
        } else if (dataType == 3) {//int, not handled
        } else if (dataType == 4) {//float
            if (channelMode == 1) {//1 channel
                if (glProfile.equals("isOpenGL4String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                } else if (glProfile.equals("isOpenGL3String")) {
                    internalFormat = GL2.GL_RED;
                    pixelFormat = GL2.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                } else if (glProfile.equals("isOpenGL2String")) {
                    internalFormat = GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_FLOAT;
                }
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat) image.getRaster().getDataBuffer()).getData());
                floatBuffer = null;
                MainWindow.bitDepthText = "32bits";
            } else if (channelMode == 3) {//3 channels
                internalFormat = GL2.GL_RGB; //Matched with pixel format
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_FLOAT;
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat) image.getRaster().getDataBuffer()).getData());
                floatBuffer = null;
                MainWindow.bitDepthText = "32bits";
            }
        }
        // Produces text such as "4000x3000 16bits"; when no branch set a depth it is the size
        // alone.
        MainWindow.bitDepthText = imageWidth2 + "x" + imageHeight2 + " " + MainWindow.bitDepthText;
    }

    /**
     * Only marks the viewport as stale. updateViewport reads the new size from the panel itself,
     * so the width and height given here are not used.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        //Set flag to true when reshaping
        isZoomed = true;
    }

    /**
     * Fills scaleFactors with the current pixel scale of the drawing surface.
     */
    public void updateSurfaceScale() {
        this.getCurrentSurfaceScale(scaleFactors);
    }

    /* quad corners as x, y, u, v; texture v is flipped */
    private static final float[] flippedQuadVertices = {-1.0F, -1.0F, 0.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F,
            0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F};
    /* two triangles forming the quad */
    private int[] quadIndices = {0, 1, 3, 3, 2, 0};
    private float[][] rotation180Matrix = {{-1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, -1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 1.0F}};
    private int currentIndex;

    /**
     * Runs when the GL context is created, for the profile chosen in the constructor. GL4 and GL3
     * compile and link the image and selectbox programs, create two vertex arrays, three buffers
     * and two textures, load the quad and its indices into vertex array 0, reload the image
     * through resetImage and read the largest texture size. GL2 only sets up textures and its
     * three matrix stacks. The log built along the way goes to the console once the application
     * has launched.
     */
    @Override
    public void init(GLAutoDrawable glad) {
        GL4 gl4;
        GL3 gl3;
        GL2 gl2;
        if (glProfile.equals("isOpenGL4String")) {
            AstroPixelProcessor.log += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();
            gl4 = glad.getGL().getGL4();
            String versionString = gl4.glGetString(GL4.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL Shading Language Version: " + versionString + System.lineSeparator();
            /* byte alignment of 1 for pixel unpacking and packing */
            gl4.glPixelStorei(GL4.GL_UNPACK_ALIGNMENT, 1);
            gl4.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
            // The clear runs before the clear colour is set, so this first clear uses GL's default
            // colour; every later clear uses the black set on the next line.
            gl4.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            gl4.glClearColor(0f, 0f, 0f, 1f);
            AstroPixelProcessor.log += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: using GL Shading Language Version: 4.00" + System.lineSeparator();
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: create image Vertex and Fragment shaders..." + System.lineSeparator();
            // One compiler object serves every compile, log and link call of this pass.
            ShaderCompiler ShaderCompiler = new ShaderCompiler();
            int vertex_image_shader = ShaderCompiler.compileShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int fragment_image_shader = ShaderCompiler.compileShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);
            String logSVT = ShaderCompiler.getShaderLog(gl4, vertex_image_shader);
            String logSFT = ShaderCompiler.getShaderLog(gl4, fragment_image_shader);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
            // The image program id goes into imageProgram and is made current on the next line.
            // Everything after this in init runs with that program in use.
            imageProgram = ShaderCompiler.linkProgram(gl4, vertex_image_shader, fragment_image_shader);
            ShaderCompiler.useProgram(gl4, imageProgram);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
            int vertex_select_shader = ShaderCompiler.compileShader(gl4, "vertexSelectbox400.shader", ShaderType.VertexShader);
            int fragment_select_shader = ShaderCompiler.compileShader(gl4, "fragmentSelectbox400.shader", ShaderType.FragmentShader);
            String logSVS = ShaderCompiler.getShaderLog(gl4, vertex_select_shader);
            String logSFS = ShaderCompiler.getShaderLog(gl4, fragment_select_shader);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
            IntBuffer intBuffer1 = null;
            IntBuffer intBuffer2 = null;
            // The selectbox program id is kept in lineProgram and is not made current. The image
            // program stays the one in use.
            lineProgram = ShaderCompiler.linkProgram(gl4, vertex_select_shader, fragment_select_shader);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: creating buffers..." + System.lineSeparator();
            /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
            gl4.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
            gl4.glGenBuffers(elementBuffers.capacity(), elementBuffers);
            gl4.glGenBuffers(bufferNames.capacity(), bufferNames);
            // Both texture names are created here, but display deletes and regenerates them before
            // its first upload.
            gl4.glGenTextures(textureIds.capacity(), textureIds);
            //select vertex array, vertex buffer, element buffer, texture
            gl4.glBindVertexArray(vertexArrayIds.get(0));
            /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
            gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));

            // flipY selects the vertex set whose v runs top-down; each set is 16 floats, 64 bytes.
            if (flipY) {
                FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL4.GL_STATIC_DRAW);
            } else {
                FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL4.GL_STATIC_DRAW);
            }
            /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
            gl4.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 16, 0L);
            /* enable the position attribute */
            gl4.glEnableVertexAttribArray(0);
            /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
            gl4.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 16, 2 * 4L);
            gl4.glEnableVertexAttribArray(1);

            //select element buffer - INDICES ARRAY
            gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
            // The element buffer binding is recorded in vertex array 0, which is still bound, so
            // binding that array later brings these six indices back with it.
            IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
            gl4.glBufferData(GL4.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL4.GL_STATIC_DRAW);

            // resetImage clears fitEnabled, so the first display after a new or recreated context
            // uploads the image into the objects just made.
            resetImage();

            //get the maximum texture size
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // Stores GL_MAX_TEXTURE_SIZE in MainWindow.maxTextureSize[0]. An upload wider or
            // taller than this gives GL_INVALID_VALUE, which display turns into glFailed.
            gl4.glGetIntegerv(GL4.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
            AstroPixelProcessor.log += "IMAGE VIEWER: GL4: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
        } else {
            if (glProfile.equals("isOpenGL3String")) {
                AstroPixelProcessor.log += "IMAGE VIEWER: creating GL3 panel" + System.lineSeparator();
                gl3 = glad.getGL().getGL3();
                String versionString = gl3.glGetString(GL3.GL_SHADING_LANGUAGE_VERSION);
                AstroPixelProcessor.log += "IMAGE VIEWER: GL Shading Language Version: " + versionString + System.lineSeparator();
                // Major and minor are read from character positions 0 and 2 of the version string,
                // so "3.30" gives 3 and 3 and "1.50" gives 1 and 5; a character that is not a
                // digit leaves the default of 1.
                String majorVersion = versionString.trim().substring(0, 1);
                glMajorVersion = 1;
                try {
                    glMajorVersion = Integer.parseInt(majorVersion);
                } catch (NumberFormatException ex) {
                }
                String minorVersion = versionString.trim().substring(2, 3);
                glMinorVersion = 1;
                try {
                    glMinorVersion = Integer.parseInt(minorVersion);
                } catch (NumberFormatException ex) {
                }
                /* byte alignment of 1 for pixel unpacking and packing */
                gl3.glPixelStorei(GL3.GL_UNPACK_ALIGNMENT, 1);
                gl3.glPixelStorei(GL3.GL_PACK_ALIGNMENT, 1);
                gl3.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
                gl3.glClearColor(0f, 0f, 0f, 1f);
                AstroPixelProcessor.log += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
                updateSurfaceScale();
                AstroPixelProcessor.log += "IMAGE VIEWER: GL3: create image Vertex and Fragment shaders..." + System.lineSeparator();
                ShaderCompiler ShaderCompiler = new ShaderCompiler();

                //if GL version is 3.30 and grater, load 330> shaders
                if ((glMajorVersion == 3 && glMinorVersion >= 3) || glMajorVersion > 3) {
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();

                    int vertex_image_shader = ShaderCompiler.compileShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
                    int fragment_image_shader = ShaderCompiler.compileShader(gl3, "fragmentTexture330.shader", ShaderType.FragmentShader);
                    String logSVT = ShaderCompiler.getShaderLog(gl3, vertex_image_shader);
                    String logSFT = ShaderCompiler.getShaderLog(gl3, fragment_image_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
                    imageProgram = ShaderCompiler.linkProgram(gl3, vertex_image_shader, fragment_image_shader);
                    ShaderCompiler.useProgram(gl3, imageProgram);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                    int vertex_select_shader = ShaderCompiler.compileShader(gl3, "vertexSelectbox330.shader", ShaderType.VertexShader);
                    int fragment_select_shader = ShaderCompiler.compileShader(gl3, "fragmentSelectbox330.shader", ShaderType.FragmentShader);
                    String logSVS = ShaderCompiler.getShaderLog(gl3, vertex_select_shader);
                    String logSFS = ShaderCompiler.getShaderLog(gl3, fragment_select_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
                    IntBuffer intBuffer1 = null;
                    IntBuffer intBuffer2 = null;
                    lineProgram = ShaderCompiler.linkProgram(gl3, vertex_select_shader, fragment_select_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                    /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
                    gl3.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                    gl3.glGenBuffers(elementBuffers.capacity(), elementBuffers);
                    gl3.glGenBuffers(bufferNames.capacity(), bufferNames);
                    gl3.glGenTextures(textureIds.capacity(), textureIds);

                    //select vertex array, vertex buffer, element buffer, texture
                    gl3.glBindVertexArray(vertexArrayIds.get(0));
                    /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
                    gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, bufferNames.get(0));

                    if (flipY) {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    } else {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    }
                    /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
                    gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 16, 0L);
                    /* enable the position attribute */
                    gl3.glEnableVertexAttribArray(0);
                    /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
                    gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 16, 2 * 4L);
                    gl3.glEnableVertexAttribArray(1);
                    //select element buffer - INDICES ARRAY
                    gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                    IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
                    gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL3.GL_STATIC_DRAW);

                    // As in the GL4 path, this reloads the image so the new context gets a fresh
                    // texture on the first frame.
                    resetImage();

                    //get the maximum texture size
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                    gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
                } else { //load 130 shaders
                    // Older shading language: identical setup with the 130 shader files.
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();

                    int vertex_image_shader = ShaderCompiler.compileShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
                    int fragment_image_shader = ShaderCompiler.compileShader(gl3, "fragmentTexture130.shader", ShaderType.FragmentShader);
                    String logSVT = ShaderCompiler.getShaderLog(gl3, vertex_image_shader);
                    String logSFT = ShaderCompiler.getShaderLog(gl3, fragment_image_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
                    imageProgram = ShaderCompiler.linkProgram(gl3, vertex_image_shader, fragment_image_shader);
                    ShaderCompiler.useProgram(gl3, imageProgram);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                    int vertex_select_shader = ShaderCompiler.compileShader(gl3, "vertexSelectbox130.shader", ShaderType.VertexShader);
                    int fragment_select_shader = ShaderCompiler.compileShader(gl3, "fragmentSelectbox130.shader", ShaderType.FragmentShader);
                    String logSVS = ShaderCompiler.getShaderLog(gl3, vertex_select_shader);
                    String logSFS = ShaderCompiler.getShaderLog(gl3, fragment_select_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
                    IntBuffer intBuffer1 = null;
                    IntBuffer intBuffer2 = null;
                    lineProgram = ShaderCompiler.linkProgram(gl3, vertex_select_shader, fragment_select_shader);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                    /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
                    gl3.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                    gl3.glGenBuffers(elementBuffers.capacity(), elementBuffers);
                    gl3.glGenBuffers(bufferNames.capacity(), bufferNames);
                    gl3.glGenTextures(textureIds.capacity(), textureIds);

                    //select vertex array, vertex buffer, element buffer, texture
                    gl3.glBindVertexArray(vertexArrayIds.get(0));
                    /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
                    gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, bufferNames.get(0));

                    if (flipY) {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    } else {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    }
                    /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
                    gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 16, 0L);
                    /* enable the position attribute */
                    gl3.glEnableVertexAttribArray(0);
                    /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
                    gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 16, 2 * 4L);
                    gl3.glEnableVertexAttribArray(1);

                    //select element buffer - INDICES ARRAY
                    gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                    IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
                    gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL3.GL_STATIC_DRAW);

                    resetImage();

                    //get the maximum texture size
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                    gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                    AstroPixelProcessor.log += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
                }
            } else if (glProfile.equals("isOpenGL2String")) {
                AstroPixelProcessor.log += "IMAGE VIEWER: creating GL2 panel" + System.lineSeparator();
                gl2 = glad.getGL().getGL2();
                // GL2 sets the same alignment and clear, enables fixed-pipeline texturing and
                // names the textures. It creates no buffers, because display draws with glBegin
                // and glEnd.
                gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
                gl2.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
                gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
                gl2.glClearColor(0f, 0f, 0f, 1f);
                gl2.glEnable(GL2.GL_TEXTURE_2D);//enable texture

                //generate all textures for OpenGL 2.0
                gl2.glGenTextures(textureIds.capacity(), textureIds);
                AstroPixelProcessor.log += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
                updateSurfaceScale();
                AstroPixelProcessor.log += "IMAGE VIEWER: GL2: setting projection matrices..." + System.lineSeparator();
                // Loads identity into the projection, model-view and texture stacks in that order;
                // GL_TEXTURE is the mode left current.
                gl2.glMatrixMode(GL2.GL_PROJECTION);
                gl2.glLoadIdentity();
                gl2.glMatrixMode(GL2.GL_MODELVIEW);
                gl2.glLoadIdentity();
                gl2.glMatrixMode(GL2.GL_TEXTURE);
                gl2.glLoadIdentity();
                // Same reload as the shader paths, so the first frame in this context uploads the
                // texture.
                resetImage();
                //get the maximum texture size
                AstroPixelProcessor.log += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
                gl2.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                AstroPixelProcessor.log += "IMAGE VIEWER: GL2: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
            }
        }
        // The whole accumulated log is written, not just this call's lines. If init runs
        // again, earlier lines are printed again. Before launch the text stays only in log.
        if (ApplicationStartupWorker.launched) {
            ConsolePanel.writeLine(AstroPixelProcessor.log);
        }
    }

    @Override
    public void dispose(GLAutoDrawable glad) {
        // pixelBuffer is static, so clearing it here clears it for every ImageCanvas instance. The
        // image stays: a panel taken out and put back is disposed and initialized again, and init
        // loads the image anew.
        pixelBuffer = null;
        GL4 gl4;
        GL3 gl3;
        GL2 gl2;

        // Deletes the GL objects that init created for this profile; GL2 created only textures.
        // The names stay in the IntBuffers, and a later init overwrites them with new ones.
        if (glProfile.equals("isOpenGL4String")) {
            gl4 = glad.getGL().getGL4();
            gl4.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            //delete all buffers
            gl4.glDeleteTextures(textureIds.capacity(), textureIds);
            gl4.glDeleteVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
            gl4.glDeleteBuffers(bufferNames.capacity(), bufferNames);
            gl4.glDeleteBuffers(elementBuffers.capacity(), elementBuffers);
        } else {
            if (glProfile.equals("isOpenGL3String")) {
                gl3 = glad.getGL().getGL3();
                gl3.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
                //delete all buffers
                gl3.glDeleteTextures(textureIds.capacity(), textureIds);
                gl3.glDeleteVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                gl3.glDeleteBuffers(bufferNames.capacity(), bufferNames);
                gl3.glDeleteBuffers(elementBuffers.capacity(), elementBuffers);
            } else {
                if (glProfile.equals("isOpenGL2String")) {
                    gl2 = glad.getGL().getGL2();
                    gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
                    //delete all textures
                    gl2.glDeleteTextures(textureIds.capacity(), textureIds);
                }
            }
        }
    }

    /**
     * Program ids stored by init: imageProgram draws the textured quad and lineProgram draws every
     * overlay in the shader paths.
     */
    int imageProgram;
    int lineProgram;
    private int pendingFlags;
    double panY2;

    /**
     * Draws one frame for the chosen profile, unless a GL error has set glFailed or software
     * rendering is on. A stale viewport is rebuilt with updateViewport and applyViewport;
     * otherwise only applyTransform runs, so pan changes still reach the matrix. While fitEnabled
     * is false it first uploads pixelBuffer as a new texture with mipmaps. Then it draws the image
     * quad and one overlay, chosen in order: a live drag rectangle, the stored region for the
     * selected frame, the selection boxes, or the saved rectangle with an optional comet marker.
     */
    @Override
    public void display(GLAutoDrawable drawable) {
        // Once glFailed is set, every later frame skips drawing entirely.
        if (!AstroPixelProcessor.glFailed) {
            if (glProfile.equals("isOpenGL4String")) {
                if (!MainWindow.softwareRendering) {
                    GL4 gl = drawable.getGL().getGL4();
                    // Reads, and so clears, one pending error flag, so the checks after the upload
                    // report errors from the upload rather than from earlier calls.
                    gl.glGetError();
                    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
                    // Nothing is drawn until there is either pixel data to upload or a texture
                    // already uploaded.
                    if ((pixelBuffer != null | fitEnabled)) {
                        // Any of these forces a full viewport rebuild. fitEnabled false is among
                        // them, so a new image always gets a fresh fit before its upload.
                        if ((isZoomed | MainWindow.refreshRequested | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            applyViewport(gl);
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.refreshRequested = false;
                        } else {
                            applyTransform(gl);
                        }
                        if (!fitEnabled) {
                            // Deleting and regenerating both names releases the previous image's
                            // texture storage before the new upload.
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL4.GL_TEXTURE_2D, textureIds.get(0));
                            gl.glGetError();
                            // The upload takes its size from textureWidth and textureHeight and its
                            // layout from internalFormat, pixelFormat and pixelType. pixelBuffer
                            // must hold at least that many pixels in that layout.
                            gl.glTexImage2D(
                                    GL4.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    textureWidth,
                                    textureHeight,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            int error = gl.glGetError();
                            if (error != GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error);
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            // The minification filter set below samples mipmap levels, so without
                            // them the texture would be incomplete and sample as black.
                            gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
                            error = gl.glGetError();
                            if (error != com.jogamp.opengl.GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error + System.lineSeparator());
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            // Mipmaps smooth shrunken views, GL_NEAREST magnification shows each
                            // image pixel as a sharp block when zoomed in, and clamping keeps edge
                            // texels from wrapping round to the opposite side.
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                            // A GL_RED texture would otherwise show only in red. The swizzle
                            // copies red into green and blue and forces alpha to 1, so one-band
                            // images appear grey.
                            if (channelMode == 1) {
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
                            }
                            // After a successful upload fitEnabled stays true, so later frames
                            // skip straight to drawing until openImage or resetImage clears it
                            // again.
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            MainWindow.imageLoading = false;
                            gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
                        }
                        // The image program has to be current before the uniforms are written,
                        // because glUniform1i and glUniformMatrix4fv act on the program in use.
                        gl.glUseProgram(imageProgram);
                        gl.glActiveTexture(GL4.GL_TEXTURE0 + textureId);
                        gl.glBindTexture(GL4.GL_TEXTURE_2D, textureIds.get(0));
                        int texLocation = gl.glGetUniformLocation(imageProgram, "tex");
                        gl.glUniform1i(texLocation, textureId);
                        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
                        // glMatrix is refreshed from the modelViewMatrix built earlier in this
                        // frame just before it is sent.
                        updateGlMatrix();
                        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
                        // The attribute layout from init is stated again after binding: position
                        // at offset 0, texture coordinate at byte 8, 16-byte stride.
                        gl.glBindVertexArray(vertexArrayIds.get(0));
                        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));
                        gl.glVertexAttribPointer(
                                0,
                                2,
                                GL4.GL_FLOAT,
                                false,
                                4 * 4,
                                0
                        );
                        gl.glEnableVertexAttribArray(0);
                        gl.glVertexAttribPointer(
                                1,
                                2,
                                GL4.GL_FLOAT,
                                false,
                                4 * 4,
                                4 * 2
                        );
                        gl.glEnableVertexAttribArray(1);
                        gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                        // Six unsigned-int indices from vertex array 0's element buffer draw the
                        // two triangles 0-1-3 and 3-2-0.
                        gl.glDrawElements(
                                GL4.GL_TRIANGLES,
                                6,
                                GL4.GL_UNSIGNED_INT,
                                0
                        );
                        // The location is looked up in lineProgram while imageProgram is still in
                        // use, which is allowed for a lookup; each branch below makes lineProgram
                        // current before it calls glUniform3f.
                        int inputColorLoc = gl.glGetUniformLocation(lineProgram, "inputColor");
                        // The branch order decides what is drawn. First the live selection while
                        // point boxes are hidden. Then a stored region on a light.
                        // Then the point boxes. Last, the saved rectangle or the comet marker.
                        if (MainWindow.dragPoint != null && !MainWindow.selectionMode) {
                            MainWindow.savedStartX = MainWindow.cellStartX;
                            MainWindow.savedStartY = MainWindow.cellEndX;
                            MainWindow.savedEndX = MainWindow.cellStartY;
                            MainWindow.savedEndY = MainWindow.cellEndY;
                            // Marking a region as stored lets the stored-region and
                            // saved-coordinate branches keep drawing a rectangle once the drag
                            // point is gone.
                            MainWindow.hasStoredRegion = true;
                            // The four stored values are scaled by zoomFactor and MainWindow.zoomLevel
                            // into displayed pixels. The crop cap and the pan shift below work in
                            // these units, so both must run before the clip-space mapping.
                            MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            // Only the second value of each pair is capped, and only from above.
                            // It is kept one pixel short of fitWidth past offsetX: with fitWidth
                            // 500 and offsetX 20, any value from 520 up becomes 519.
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    // With scale above 1.0001 and a zero offset on this axis, both
                                    // values on the axis move back by half of (panX / maxPanX)
                                    // times overflowWidth. For example, panX 100, maxPanX 400 and
                                    // overflowWidth 800 give 0.5 * 0.25 * 800 = 100 scaled pixels. A
                                    // maxPanX of 0 makes the shift infinite or NaN.
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Maps a scaled pixel value to clip space. It subtracts half the image
                            // width, divides by the width, doubles the result and multiplies by
                            // quadScaleX. With imageWidth 1000, quadScaleX 1 and a value of 750 this gives 2
                            // * (250 / 1000) = 0.5. A value of 0 gives -1 and 1000 gives +1. If
                            // imageWidth is 0 the quotient is infinite or NaN.
                            MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            // Clamping each value to [-1, 1] keeps every edge inside the viewport,
                            // so a rectangle reaching beyond the view is drawn along the panel
                            // border.
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            // Polygon mode is set to lines and back to fill after the draw; if it
                            // stayed on lines, the next frame's image triangles would be drawn as
                            // outlines.
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                            //Selection Rect
                            floatScratch = new float[8];
                            // Corners go round in the order (x1, y1), (x2, y1), (x2, y2), (x1,
                            // y2). With flipY each y is negated, and the loop starts from y2
                            // because negation swaps which edge is on top.
                            if (flipY) { // Mirror vertically
                                floatScratch[0] = MainWindow.drawX1;
                                floatScratch[1] = -MainWindow.drawY2;
                                floatScratch[2] = MainWindow.drawX2;
                                floatScratch[3] = -MainWindow.drawY2;
                                floatScratch[4] = MainWindow.drawX2;
                                floatScratch[5] = -MainWindow.drawY1;
                                floatScratch[6] = MainWindow.drawX1;
                                floatScratch[7] = -MainWindow.drawY1;
                            } else {
                                floatScratch[0] = MainWindow.drawX1;
                                floatScratch[1] = MainWindow.drawY1;
                                floatScratch[2] = MainWindow.drawX2;
                                floatScratch[3] = MainWindow.drawY1;
                                floatScratch[4] = MainWindow.drawX2;
                                floatScratch[5] = MainWindow.drawY2;
                                floatScratch[6] = MainWindow.drawX1;
                                floatScratch[7] = MainWindow.drawY2;
                            }
                            // Overlays switch to lineProgram and vertex array 1, so the image
                            // quad's layout recorded in vertex array 0 stays untouched.
                            gl.glUseProgram(lineProgram);
                            gl.glBindVertexArray(vertexArrayIds.get(1));
                            gl.glBindBuffer(
                                    GL4.GL_ARRAY_BUFFER,
                                    bufferNames.get(1)
                            );
                            // The corner array is uploaded fresh each frame into array buffer 1 as
                            // two floats per vertex with an 8-byte stride.
                            FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                            gl.glBufferData(
                                    GL4.GL_ARRAY_BUFFER,
                                    floatScratch.length * 4,
                                    vertexBuffer,
                                    GL4.GL_STATIC_DRAW
                            );
                            gl.glVertexAttribPointer(
                                    0,
                                    2,
                                    GL4.GL_FLOAT,
                                    false,
                                    2 * 4,
                                    0
                            );
                            gl.glEnableVertexAttribArray(0);
                            gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                            // GL_LINE_LOOP joins the four corners and closes back to the first.
                            gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
                            gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                        } else if (!MainWindow.regionLocked && !MainWindow.selectionMode && MainWindow.hasStoredRegion
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // The index is range-checked before the array read, so an out-of-range
                            // selectedFrameIndex skips drawing instead of throwing. Column 1 of the row
                            // is cast to String and must be a non-null String.
                            if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
                                    && ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                // Reads the saved fields written by the drag branch, so the stored
                                // region reappears at the current zoom and pan.
                                MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                // Same cap, pan shift, clip mapping and clamp as the drag
                                // rectangle, so stored and live rectangles line up on screen.
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                                //Selection Rect
                                floatScratch = new float[8];
                                if (flipY) { // Mirror vertically
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = -MainWindow.drawY2;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = -MainWindow.drawY2;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = -MainWindow.drawY1;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = MainWindow.drawY1;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = MainWindow.drawY1;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = MainWindow.drawY2;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = MainWindow.drawY2;
                                }
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                                gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                            }
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.selectionMode || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.dragPoint != null & MainWindow.selectionMode) {
                                // Room for one rectangle (8 floats) and one colour per stored box,
                                // plus one extra for the live drag rectangle at the end.
                                floatScratch = new float[(8 * MainWindow.selectionBoxes.size()) + 8];
                                lineColors = new float[MainWindow.selectionBoxes.size() + 1][3];
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        // Each box record holds its extents in columns 4 to 7,
                                        // scaled below by the effective display scale, and a value
                                        // in column 8 that chooses its colour.
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        // The int cast truncates after scaling, so box edges fall
                                        // on whole displayed pixels (123.7 becomes 123), whereas
                                        // the drag rectangle keeps its fractions.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * quadScaleX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * quadScaleY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * quadScaleX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * quadScaleY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        // Writes the clipped clip-space box back into columns 0 to
                                        // 3 of the same array held in selectionBoxes. After each frame
                                        // the list carries the box as last drawn.
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        // Box i fills floats i × 8 to i × 8 + 7, which are
                                        // vertices i × 4 to i × 4 + 3 in the draw loop below.
                                        if (flipY) {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = -MainWindow.boxY1;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = -MainWindow.boxY1;
                                        } else {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = MainWindow.boxY2;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = MainWindow.boxY2;
                                        }
                                        // Colour from column 8: above 2 red, above 1 up to 2
                                        // yellow, 1 or less green. A NaN fails every test and
                                        // leaves the row at its initial 0, so that box is drawn
                                        // black.
                                        if (point[8] > 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 0.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] <= 1) {
                                            lineColors[i][0] = 0.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        }
                                        point = null;
                                    }
                                }
                                // The live drag rectangle is built with the same steps and stored
                                // after the boxes, in slot selectionBoxes.size(), always in green.
                                MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                if (flipY) {
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 1] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 3] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 5] = -MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 1] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 3] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 5] = MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 7] = MainWindow.drawY2;
                                }
                                lineColors[MainWindow.selectionBoxes.size()][0] = 0.0f; // Red channel
                                lineColors[MainWindow.selectionBoxes.size()][1] = 1.0f; // Green channel
                                lineColors[MainWindow.selectionBoxes.size()][2] = 0.0f; // Blue channel
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                                // One draw per rectangle so each gets its own colour uniform;
                                // rectangle i uses vertices i × 4 to i × 4 + 3.
                                for (int i = 0; i < MainWindow.selectionBoxes.size() + 1; i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL4.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                            } else if (MainWindow.dragPoint == null && MainWindow.selectionMode) {
                                // Without a drag point only the stored boxes are drawn, so the
                                // arrays have no extra slot.
                                floatScratch = new float[(8 * MainWindow.selectionBoxes.size())];
                                lineColors = new float[MainWindow.selectionBoxes.size()][3];
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * quadScaleX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * quadScaleY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * quadScaleX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * quadScaleY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        if (flipY) {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = -MainWindow.boxY1;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = -MainWindow.boxY1;
                                        } else {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = MainWindow.boxY2;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = MainWindow.boxY2;
                                        }
                                        if (point[8] > 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 0.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] <= 1) {
                                            lineColors[i][0] = 0.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        }
                                        point = null;
                                    }
                                }
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                                for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL4.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                            }
                        } else { // Render using saved coordinates
                            // Reached when the comet marker is on, or when a stored region is
                            // locked outside selection mode. It draws the saved rectangle in
                            // green, or with comet tracking a magenta circle and crosshair
                            // instead.
                            MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // The comet radius is 0.66 of the saved rectangle's displayed width,
                            // measured before clip mapping; the pan shift cancels in the
                            // difference. A rectangle 100 pixels wide gives radius 66.
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // The circle centre comes from RegistrationPanel.cropMinX and
                                // cropMinY scaled to displayed pixels by the same effective scale.
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                // 1000 points, 2π / 1000 radians apart; each goes through the same
                                // cap, pan shift, clip mapping and clamp as a rectangle corner.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= fitWidth) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (fitWidth + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= fitHeight) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (fitHeight + offsetY) - 1;
                                    }
                                    if (MainWindow.zoomLevel > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                            MainWindow.cometPoints[(i * 2) + 1] -= y;
                                        }
                                    }
                                    MainWindow.cometPoints[(i * 2) + 0] = (float) (2.0 * quadScaleX * ((MainWindow.cometPoints[(i * 2) + 0] - 0.5 * imageWidth) / (float) imageWidth));
                                    MainWindow.cometPoints[(i * 2) + 1] = (float) (2.0 * quadScaleY * ((MainWindow.cometPoints[(i * 2) + 1] - 0.5 * imageHeight) / (float) imageHeight));
                                    if (MainWindow.cometPoints[(i * 2) + 0] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 0] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = 1.0f;
                                    }
                                    if (MainWindow.cometPoints[(i * 2) + 1] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 1] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = 1.0f;
                                    }
                                }
                                // The centre is mapped only after the circle points, because they
                                // were built from its unshifted displayed-pixel value.
                                if ((MainWindow.cometCenterX - offsetX) >= fitWidth) {
                                    MainWindow.cometCenterX = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= fitHeight) {
                                    MainWindow.cometCenterY = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * quadScaleX * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * quadScaleY * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // The crosshair reaches half the rectangle's size past each side,
                                // computed from the clip values before they are clamped below: x1
                                // -0.2 and x2 0.2 give left -0.4 and right 0.4.
                                MainWindow.cometLeft = MainWindow.drawX1 - 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometRight = MainWindow.drawX2 + 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometTop = MainWindow.drawY1 - 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                MainWindow.cometBottom = MainWindow.drawY2 + 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                if (MainWindow.cometCenterX < -1) {
                                    MainWindow.cometCenterX = -1.0f;
                                } else if (MainWindow.cometCenterX > 1) {
                                    MainWindow.cometCenterX = 1.0f;
                                }
                                if (MainWindow.cometCenterY < -1) {
                                    MainWindow.cometCenterY = -1.0f;
                                } else if (MainWindow.cometCenterY > 1) {
                                    MainWindow.cometCenterY = 1.0f;
                                }
                                if (MainWindow.cometLeft < -1) {
                                    MainWindow.cometLeft = -1.0f;
                                } else if (MainWindow.cometLeft > 1) {
                                    MainWindow.cometLeft = 1.0f;
                                }
                                if (MainWindow.cometRight > 1) {
                                    MainWindow.cometRight = 1.0f;
                                } else if (MainWindow.cometRight < -1) {
                                    MainWindow.cometRight = -1.0f;
                                }
                                if (MainWindow.cometTop < -1) {
                                    MainWindow.cometTop = -1.0f;
                                } else if (MainWindow.cometTop > 1) {
                                    MainWindow.cometTop = 1.0f;
                                }
                                if (MainWindow.cometBottom > 1) {
                                    MainWindow.cometBottom = 1.0f;
                                } else if (MainWindow.cometBottom < -1) {
                                    MainWindow.cometBottom = -1.0f;
                                }
                            }
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                            //Selection Rect
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // 2000 floats for the circle plus 8 for the crosshair's two
                                // 2-point strokes: vertical at vertices 1000 and 1001, horizontal
                                // at 1002 and 1003.
                                floatScratch = new float[2008];
                                if (flipY) {
                                    for (int i = 0; i < 1000; i++) {
                                        floatScratch[(i * 2) + 0] = MainWindow.cometPoints[(i * 2) + 0];
                                        floatScratch[(i * 2) + 1] = -MainWindow.cometPoints[(i * 2) + 1];
                                    }
                                    floatScratch[2000 + 0] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 1] = -MainWindow.cometTop;
                                    floatScratch[2000 + 2] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 3] = -MainWindow.cometBottom;
                                    floatScratch[2000 + 4] = MainWindow.cometLeft;
                                    floatScratch[2000 + 5] = -MainWindow.cometCenterY;
                                    floatScratch[2000 + 6] = MainWindow.cometRight;
                                    floatScratch[2000 + 7] = -MainWindow.cometCenterY;
                                } else {
                                    for (int i = 0; i < 1000; i++) {
                                        floatScratch[(i * 2) + 0] = MainWindow.cometPoints[(i * 2) + 0];
                                        floatScratch[(i * 2) + 1] = MainWindow.cometPoints[(i * 2) + 1];
                                    }
                                    floatScratch[2000 + 0] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 1] = MainWindow.cometTop;
                                    floatScratch[2000 + 2] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 3] = MainWindow.cometBottom;
                                    floatScratch[2000 + 4] = MainWindow.cometLeft;
                                    floatScratch[2000 + 5] = MainWindow.cometCenterY;
                                    floatScratch[2000 + 6] = MainWindow.cometRight;
                                    floatScratch[2000 + 7] = MainWindow.cometCenterY;
                                }
                            } else {
                                floatScratch = new float[8];
                                if (flipY) {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = -MainWindow.drawY2;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = -MainWindow.drawY2;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = -MainWindow.drawY1;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = MainWindow.drawY1;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = MainWindow.drawY1;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = MainWindow.drawY2;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = MainWindow.drawY2;
                                }
                            }
                            gl.glUseProgram(lineProgram);
                            gl.glBindVertexArray(vertexArrayIds.get(1));
                            gl.glBindBuffer(
                                    GL4.GL_ARRAY_BUFFER,
                                    bufferNames.get(1)
                            );
                            FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                            gl.glBufferData(
                                    GL4.GL_ARRAY_BUFFER,
                                    floatScratch.length * 4,
                                    vertexBuffer,
                                    GL4.GL_STATIC_DRAW
                            );
                            gl.glVertexAttribPointer(
                                    0,
                                    2,
                                    GL4.GL_FLOAT,
                                    false,
                                    2 * 4,
                                    0
                            );
                            gl.glEnableVertexAttribArray(0);
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                gl.glUniform3f(inputColorLoc, 1.0f, 0.0f, 1.0f); //Magenta
                                // The line loop closes the circle, and each 2-vertex loop draws
                                // one crosshair stroke.
                                gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 1000);
                                gl.glDrawArrays(GL4.GL_LINE_LOOP, 1000, 2);
                                gl.glDrawArrays(GL4.GL_LINE_LOOP, 1002, 2);
                            } else {
                                gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                                gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
                            }
                            gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                        }
                    }
                    // Discards any error left over from this frame so it cannot be mistaken for an
                    // upload error on a later frame.
                    gl.glGetError();
                }
            } else if (glProfile.equals("isOpenGL3String")) {
                if (!MainWindow.softwareRendering) {
                    GL3 gl = drawable.getGL().getGL3();
                    gl.glGetError();
                    gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
                    // Same entry test as GL4: draw once there is data to upload or a texture
                    // already uploaded.
                    if (pixelBuffer != null | fitEnabled) {
                        // Any of these flags rebuilds the viewport and matrices; otherwise only
                        // the pan and orientation are brought up to date.
                        if ((isZoomed | MainWindow.refreshRequested | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            applyViewport(gl);
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.refreshRequested = false;
                        } else {
                            applyTransform(gl);
                        }
                        if (!fitEnabled) {
                            // A full delete and regenerate of both names, as in the GL4 path, so
                            // the new upload always goes into a fresh texture object.
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL3.GL_TEXTURE_2D, textureIds.get(0));
                            gl.glGetError();
                            // The upload reads textureWidth × textureHeight pixels in the layout
                            // loadImage chose, straight from the raster's array.
                            gl.glTexImage2D(
                                    GL3.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    textureWidth,
                                    textureHeight,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            int error = gl.glGetError();
                            if (error != GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error);
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            // Mipmaps are needed because the minification filter set just below
                            // samples them.
                            gl.glGenerateMipmap(GL3.GL_TEXTURE_2D);
                            error = gl.glGetError();
                            if (error != com.jogamp.opengl.GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error);
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            // Same filtering and edge clamping as the GL4 path, so both profiles
                            // show zoomed pixels as sharp blocks.
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL3.GL_LINEAR_MIPMAP_LINEAR);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                            // One-band images are turned grey by copying red into green and blue
                            // and setting alpha to 1.
                            if (channelMode == 1) {
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_R, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_G, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_B, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_A, GL3.GL_ONE);
                            }
                            // Marks the texture as uploaded; later frames go straight to the draw
                            // below.
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            MainWindow.imageLoading = false;
                            gl.glBindTexture(GL3.GL_TEXTURE_2D, 0);
                        }
                        // The image program must be current before its sampler and transform
                        // uniforms are set.
                        gl.glUseProgram(imageProgram);
                        gl.glActiveTexture(GL3.GL_TEXTURE0 + textureId);
                        gl.glBindTexture(GL3.GL_TEXTURE_2D, textureIds.get(0));
                        int texLocation = gl.glGetUniformLocation(imageProgram, "tex");
                        gl.glUniform1i(texLocation, textureId);
                        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
                        // The column-major copy is refreshed from the matrix built earlier this
                        // frame.
                        updateGlMatrix();
                        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
                        gl.glBindVertexArray(vertexArrayIds.get(0));
                        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));
                        gl.glVertexAttribPointer(
                                0,
                                2,
                                GL4.GL_FLOAT,
                                false,
                                4 * 4,
                                0
                        );
                        gl.glEnableVertexAttribArray(0);
                        gl.glVertexAttribPointer(
                                1,
                                2,
                                GL4.GL_FLOAT,
                                false,
                                4 * 4,
                                4 * 2
                        );
                        gl.glEnableVertexAttribArray(1);
                        gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                        // Draws the two triangles of the image quad from vertex array 0's indices.
                        gl.glDrawElements(
                                GL3.GL_TRIANGLES,
                                6,
                                GL3.GL_UNSIGNED_INT,
                                0
                        );
                        // The colour location belongs to lineProgram; it is used only after
                        // lineProgram becomes current in the branches below.
                        int inputColorLoc = gl.glGetUniformLocation(lineProgram, "inputColor");
                        // Live drag outside selection mode: the rectangle is also stored, so it
                        // stays drawn after the drag ends.
                        if (MainWindow.dragPoint != null && !MainWindow.selectionMode) {
                            MainWindow.savedStartX = MainWindow.cellStartX;
                            MainWindow.savedStartY = MainWindow.cellEndX;
                            MainWindow.savedEndX = MainWindow.cellStartY;
                            MainWindow.savedEndY = MainWindow.cellEndY;
                            MainWindow.hasStoredRegion = true;
                            MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            // Caps the second value one pixel short of fitWidth + offsetX. With
                            // fitWidth 500 and offsetX 20, values from 520 up become 519.
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    // The shift is 0.5 * (panX / maxPanX) * overflowWidth. For
                                    // example, 100, 400 and 800 give 100.
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Maps to clip space with quadScaleX: imageWidth 1000, quadScaleX 1 and 750 give
                            // 0.5.
                            MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            // The outline is drawn with polygon mode on lines, then fill is
                            // restored for the next frame's quad.
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_LINE);
                            //Selection Rect
                            floatScratch = new float[8];
                            if (flipY) { // Mirror vertically
                                floatScratch[0] = MainWindow.drawX1;
                                floatScratch[1] = -MainWindow.drawY2;
                                floatScratch[2] = MainWindow.drawX2;
                                floatScratch[3] = -MainWindow.drawY2;
                                floatScratch[4] = MainWindow.drawX2;
                                floatScratch[5] = -MainWindow.drawY1;
                                floatScratch[6] = MainWindow.drawX1;
                                floatScratch[7] = -MainWindow.drawY1;
                            } else {
                                floatScratch[0] = MainWindow.drawX1;
                                floatScratch[1] = MainWindow.drawY1;
                                floatScratch[2] = MainWindow.drawX2;
                                floatScratch[3] = MainWindow.drawY1;
                                floatScratch[4] = MainWindow.drawX2;
                                floatScratch[5] = MainWindow.drawY2;
                                floatScratch[6] = MainWindow.drawX1;
                                floatScratch[7] = MainWindow.drawY2;
                            }
                            // Overlay vertices go into vertex array 1 and array buffer 1, leaving
                            // the quad's state alone.
                            gl.glUseProgram(lineProgram);
                            gl.glBindVertexArray(vertexArrayIds.get(1));
                            gl.glBindBuffer(
                                    GL4.GL_ARRAY_BUFFER,
                                    bufferNames.get(1)
                            );
                            FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                            gl.glBufferData(
                                    GL4.GL_ARRAY_BUFFER,
                                    floatScratch.length * 4,
                                    vertexBuffer,
                                    GL4.GL_STATIC_DRAW
                            );
                            gl.glVertexAttribPointer(
                                    0,
                                    2,
                                    GL4.GL_FLOAT,
                                    false,
                                    2 * 4,
                                    0
                            );
                            gl.glEnableVertexAttribArray(0);
                            gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                            gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
                            gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                        } else if (!MainWindow.regionLocked && !MainWindow.selectionMode && MainWindow.hasStoredRegion
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // Draws the stored region only when the selected frame index is in
                            // range and column 1 of its row contains frameTypes[0].
                            if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
                                    && ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                // Reads the stored fields so the region tracks the current zoom
                                // and pan like the live rectangle.
                                MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_LINE);
                                //Selection Rect
                                floatScratch = new float[8];
                                if (flipY) { // Mirror vertically
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = -MainWindow.drawY2;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = -MainWindow.drawY2;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = -MainWindow.drawY1;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = MainWindow.drawY1;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = MainWindow.drawY1;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = MainWindow.drawY2;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = MainWindow.drawY2;
                                }
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                                gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                            }
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.selectionMode || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.dragPoint != null & MainWindow.selectionMode) {
                                // One 8-float rectangle and one colour row per box, plus one slot
                                // for the live drag rectangle.
                                floatScratch = new float[(8 * MainWindow.selectionBoxes.size()) + 8];
                                lineColors = new float[MainWindow.selectionBoxes.size() + 1][3];
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        // Scaled by the effective display scale and truncated to
                                        // whole displayed pixels, as in the GL4 path.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * quadScaleX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * quadScaleY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * quadScaleX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * quadScaleY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        // The clipped, clamped box is kept in columns 0 to 3 of
                                        // the record, the same as in the other two profiles.
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        if (flipY) {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = -MainWindow.boxY1;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = -MainWindow.boxY1;
                                        } else {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = MainWindow.boxY2;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = MainWindow.boxY2;
                                        }
                                        // Red above 2, yellow above 1 up to 2, green at 1 or
                                        // below; a NaN leaves the colour black.
                                        if (point[8] > 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 0.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] <= 1) {
                                            lineColors[i][0] = 0.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        }
                                        point = null;
                                    }
                                }
                                // The live drag rectangle goes into the last slot, always green.
                                MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                if (flipY) {
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 1] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 3] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 5] = -MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 1] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 3] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 5] = MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.selectionBoxes.size()) + 7] = MainWindow.drawY2;
                                }
                                lineColors[MainWindow.selectionBoxes.size()][0] = 0.0f; // Red channel
                                lineColors[MainWindow.selectionBoxes.size()][1] = 1.0f; // Green channel
                                lineColors[MainWindow.selectionBoxes.size()][2] = 0.0f; // Blue channel
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_LINE);
                                // Each rectangle is drawn separately so the colour uniform can
                                // change between them.
                                for (int i = 0; i < MainWindow.selectionBoxes.size() + 1; i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL3.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                            } else if (MainWindow.dragPoint == null && MainWindow.selectionMode) {
                                // No drag point: only the boxes, with no extra slot.
                                floatScratch = new float[(8 * MainWindow.selectionBoxes.size())];
                                lineColors = new float[MainWindow.selectionBoxes.size()][3];
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * quadScaleX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * quadScaleY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * quadScaleX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * quadScaleY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        if (flipY) {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = -MainWindow.boxY2;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = -MainWindow.boxY1;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = -MainWindow.boxY1;
                                        } else {
                                            floatScratch[(i * 8) + 0] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 1] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 2] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 3] = MainWindow.boxY1;
                                            floatScratch[(i * 8) + 4] = MainWindow.boxX2;
                                            floatScratch[(i * 8) + 5] = MainWindow.boxY2;
                                            floatScratch[(i * 8) + 6] = MainWindow.boxX1;
                                            floatScratch[(i * 8) + 7] = MainWindow.boxY2;
                                        }
                                        if (point[8] > 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 0.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            lineColors[i][0] = 1.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        } else if (point[8] <= 1) {
                                            lineColors[i][0] = 0.0f; // Red channel
                                            lineColors[i][1] = 1.0f; // Green channel
                                            lineColors[i][2] = 0.0f; // Blue channel
                                        }
                                        point = null;
                                    }
                                }
                                gl.glUseProgram(lineProgram);
                                gl.glBindVertexArray(vertexArrayIds.get(1));
                                gl.glBindBuffer(
                                        GL4.GL_ARRAY_BUFFER,
                                        bufferNames.get(1)
                                );
                                FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                                gl.glBufferData(
                                        GL4.GL_ARRAY_BUFFER,
                                        floatScratch.length * 4,
                                        vertexBuffer,
                                        GL4.GL_STATIC_DRAW
                                );
                                gl.glVertexAttribPointer(
                                        0,
                                        2,
                                        GL4.GL_FLOAT,
                                        false,
                                        2 * 4,
                                        0
                                );
                                gl.glEnableVertexAttribArray(0);
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_LINE);
                                for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL3.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                            }
                        } else { // Render using saved coordinates
                            // Comet marker or locked stored region: the saved rectangle, or the
                            // comet circle and crosshair when tracking.
                            MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Radius from the saved rectangle's displayed width before clip
                            // mapping, 0.66 of it.
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * quadScaleX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * quadScaleY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * quadScaleX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * quadScaleY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                // The 1000 circle points each get the cap, pan shift, clip mapping
                                // and clamp used for rectangle corners.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= fitWidth) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (fitWidth + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= fitHeight) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (fitHeight + offsetY) - 1;
                                    }
                                    if (MainWindow.zoomLevel > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                            MainWindow.cometPoints[(i * 2) + 1] -= y;
                                        }
                                    }
                                    MainWindow.cometPoints[(i * 2) + 0] = (float) (2.0 * quadScaleX * ((MainWindow.cometPoints[(i * 2) + 0] - 0.5 * imageWidth) / (float) imageWidth));
                                    MainWindow.cometPoints[(i * 2) + 1] = (float) (2.0 * quadScaleY * ((MainWindow.cometPoints[(i * 2) + 1] - 0.5 * imageHeight) / (float) imageHeight));
                                    if (MainWindow.cometPoints[(i * 2) + 0] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 0] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = 1.0f;
                                    }
                                    if (MainWindow.cometPoints[(i * 2) + 1] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 1] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = 1.0f;
                                    }
                                }
                                if ((MainWindow.cometCenterX - offsetX) >= fitWidth) {
                                    MainWindow.cometCenterX = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= fitHeight) {
                                    MainWindow.cometCenterY = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * quadScaleX * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * quadScaleY * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // Crosshair ends sit half a rectangle width or height beyond the
                                // rectangle, from the unclamped clip values.
                                MainWindow.cometLeft = MainWindow.drawX1 - 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometRight = MainWindow.drawX2 + 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometTop = MainWindow.drawY1 - 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                MainWindow.cometBottom = MainWindow.drawY2 + 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                if (MainWindow.cometCenterX < -1) {
                                    MainWindow.cometCenterX = -1.0f;
                                } else if (MainWindow.cometCenterX > 1) {
                                    MainWindow.cometCenterX = 1.0f;
                                }
                                if (MainWindow.cometCenterY < -1) {
                                    MainWindow.cometCenterY = -1.0f;
                                } else if (MainWindow.cometCenterY > 1) {
                                    MainWindow.cometCenterY = 1.0f;
                                }
                                if (MainWindow.cometLeft < -1) {
                                    MainWindow.cometLeft = -1.0f;
                                } else if (MainWindow.cometLeft > 1) {
                                    MainWindow.cometLeft = 1.0f;
                                }
                                if (MainWindow.cometRight > 1) {
                                    MainWindow.cometRight = 1.0f;
                                } else if (MainWindow.cometRight < -1) {
                                    MainWindow.cometRight = -1.0f;
                                }
                                if (MainWindow.cometTop < -1) {
                                    MainWindow.cometTop = -1.0f;
                                } else if (MainWindow.cometTop > 1) {
                                    MainWindow.cometTop = 1.0f;
                                }
                                if (MainWindow.cometBottom > 1) {
                                    MainWindow.cometBottom = 1.0f;
                                } else if (MainWindow.cometBottom < -1) {
                                    MainWindow.cometBottom = -1.0f;
                                }
                            }
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_LINE);
                            //Selection Rect
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // 1000 circle vertices followed by two 2-vertex crosshair strokes,
                                // 2008 floats in all.
                                floatScratch = new float[2008];
                                if (flipY) {
                                    for (int i = 0; i < 1000; i++) {
                                        floatScratch[(i * 2) + 0] = MainWindow.cometPoints[(i * 2) + 0];
                                        floatScratch[(i * 2) + 1] = -MainWindow.cometPoints[(i * 2) + 1];
                                    }
                                    floatScratch[2000 + 0] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 1] = -MainWindow.cometTop;
                                    floatScratch[2000 + 2] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 3] = -MainWindow.cometBottom;
                                    floatScratch[2000 + 4] = MainWindow.cometLeft;
                                    floatScratch[2000 + 5] = -MainWindow.cometCenterY;
                                    floatScratch[2000 + 6] = MainWindow.cometRight;
                                    floatScratch[2000 + 7] = -MainWindow.cometCenterY;
                                } else {
                                    for (int i = 0; i < 1000; i++) {
                                        floatScratch[(i * 2) + 0] = MainWindow.cometPoints[(i * 2) + 0];
                                        floatScratch[(i * 2) + 1] = MainWindow.cometPoints[(i * 2) + 1];
                                    }
                                    floatScratch[2000 + 0] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 1] = MainWindow.cometTop;
                                    floatScratch[2000 + 2] = MainWindow.cometCenterX;
                                    floatScratch[2000 + 3] = MainWindow.cometBottom;
                                    floatScratch[2000 + 4] = MainWindow.cometLeft;
                                    floatScratch[2000 + 5] = MainWindow.cometCenterY;
                                    floatScratch[2000 + 6] = MainWindow.cometRight;
                                    floatScratch[2000 + 7] = MainWindow.cometCenterY;
                                }
                            } else {
                                floatScratch = new float[8];
                                if (flipY) {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = -MainWindow.drawY2;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = -MainWindow.drawY2;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = -MainWindow.drawY1;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[0] = MainWindow.drawX1;
                                    floatScratch[1] = MainWindow.drawY1;
                                    floatScratch[2] = MainWindow.drawX2;
                                    floatScratch[3] = MainWindow.drawY1;
                                    floatScratch[4] = MainWindow.drawX2;
                                    floatScratch[5] = MainWindow.drawY2;
                                    floatScratch[6] = MainWindow.drawX1;
                                    floatScratch[7] = MainWindow.drawY2;
                                }
                            }
                            gl.glUseProgram(lineProgram);
                            gl.glBindVertexArray(vertexArrayIds.get(1));
                            gl.glBindBuffer(
                                    GL4.GL_ARRAY_BUFFER,
                                    bufferNames.get(1)
                            );
                            FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                            gl.glBufferData(
                                    GL4.GL_ARRAY_BUFFER,
                                    floatScratch.length * 4,
                                    vertexBuffer,
                                    GL4.GL_STATIC_DRAW
                            );
                            gl.glVertexAttribPointer(
                                    0,
                                    2,
                                    GL4.GL_FLOAT,
                                    false,
                                    2 * 4,
                                    0
                            );
                            gl.glEnableVertexAttribArray(0);
                            // Magenta circle as one closed loop, then the vertical and horizontal
                            // strokes.
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                gl.glUniform3f(inputColorLoc, 1.0f, 0.0f, 1.0f); //Magenta
                                gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 1000);
                                gl.glDrawArrays(GL3.GL_LINE_LOOP, 1000, 2);
                                gl.glDrawArrays(GL3.GL_LINE_LOOP, 1002, 2);
                            } else {
                                gl.glUniform3f(inputColorLoc, 0.0f, 1.0f, 0.0f); //Green
                                gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
                            }
                            gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                        }
                    }
                    // Discards any error left from this frame.
                    gl.glGetError();
                }
            } else if (glProfile.equals("isOpenGL2String")) {
                if (!MainWindow.softwareRendering) {
                    GL2 gl = drawable.getGL().getGL2();
                    gl.glGetError();
                    gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
                    // Same entry test as the shader paths.
                    if (pixelBuffer != null | fitEnabled) {
                        if ((isZoomed | MainWindow.refreshRequested | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            // applyViewport gets the GL2 interface fresh from the drawable; it is
                            // the same context as gl.
                            applyViewport(drawable.getGL().getGL2());
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.refreshRequested = false;
                        } else {
                            applyTransform(gl);
                        }
                        // Texturing is enabled again every frame before the quad is drawn.
                        gl.glEnable(GL.GL_TEXTURE_2D);
                        if (!fitEnabled) {
                            // Deleting and regenerating the names releases the previous image's
                            // texture before the new upload.
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds.get(0));
                            gl.glGetError();
                            gl.glTexImage2D(
                                    GL3.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    textureWidth,
                                    textureHeight,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            int error = gl.glGetError();
                            if (error != GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error);
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            // Mipmaps are built because the minification filter set below samples
                            // them.
                            gl.glGenerateMipmap(GL3.GL_TEXTURE_2D);
                            error = gl.glGetError();
                            if (error != com.jogamp.opengl.GL.GL_NO_ERROR) {
                                if (error == com.jogamp.opengl.GL.GL_OUT_OF_MEMORY) {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: " + error);
                                } else {
                                    ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: " + error);
                                }
                                AstroPixelProcessor.glFailed = true;
                                return;
                            }
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL3.GL_LINEAR_MIPMAP_LINEAR);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                            // No swizzle here: GL_LUMINANCE already shows one-band images as grey.
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            MainWindow.imageLoading = false;
                            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                        }
                        gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds.get(0));
                        // White leaves the texels unchanged under the default modulate texture
                        // mode. It has to be set every frame because the overlays below leave the
                        // current colour green, red, yellow or magenta.
                        gl.glColor3f(1.0f, 1.0f, 1.0f);
                        gl.glBegin(GL2.GL_QUADS);
                        // With flipY texture coordinate t = 0 goes to the top corners, otherwise
                        // to the bottom ones, matching the two vertex sets used by the shader
                        // paths.
                        if (flipY) {
                            gl.glTexCoord2d(0.0, 0.0);
                            gl.glVertex2d(-1.0, +1.0);
                            gl.glTexCoord2d(1.0, 0.0);
                            gl.glVertex2d(+1.0, +1.0);
                            gl.glTexCoord2d(1.0, 1.0);
                            gl.glVertex2d(+1.0, -1.0);
                            gl.glTexCoord2d(0.0, 1.0);
                            gl.glVertex2d(-1.0, -1.0);
                        } else {
                            gl.glTexCoord2d(0.0, 0.0);
                            gl.glVertex2d(-1.0, -1.0);
                            gl.glTexCoord2d(1.0, 0.0);
                            gl.glVertex2d(+1.0, -1.0);
                            gl.glTexCoord2d(1.0, 1.0);
                            gl.glVertex2d(+1.0, +1.0);
                            gl.glTexCoord2d(0.0, 1.0);
                            gl.glVertex2d(-1.0, +1.0);
                        }
                        gl.glEnd();
                        // Binding 0 leaves the default texture, which is incomplete, so the
                        // overlays below are drawn in plain colour even with texturing still
                        // enabled.
                        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                        // Live drag outside selection mode: stored and drawn in green, as in the
                        // shader paths.
                        if (MainWindow.dragPoint != null && !MainWindow.selectionMode) {
                            MainWindow.savedStartX = MainWindow.cellStartX;
                            MainWindow.savedStartY = MainWindow.cellEndX;
                            MainWindow.savedEndX = MainWindow.cellStartY;
                            MainWindow.savedEndY = MainWindow.cellEndY;
                            MainWindow.hasStoredRegion = true;
                            MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            // Pan shift in displayed pixels, the same amount as the scroll
                            // position away from the middle of its range.
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // This path has no quadScaleX or quadScaleY factor. imageWidth 1000 and a value
                            // of 750 map to 0.5 whatever the drag.
                            MainWindow.drawX1 = (float) (2 * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2 * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2 * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2 * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                            //Selection Rect
                            gl.glColor3f(0.0f, 1.0f, 0.0f); //Green
                            // GL_POLYGON with polygon mode on lines draws the rectangle's outline;
                            // fill is restored after glEnd so the next frame's quad is filled.
                            gl.glBegin(GL2.GL_POLYGON);
                            // Mirror vertically
                            if (flipY) {
                                gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY2);
                                gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY2);
                                gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY1);
                                gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY1);
                            } else {
                                gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY1);
                                gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY1);
                                gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY2);
                                gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY2);
                            }
                            gl.glEnd();
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                        } else if (!MainWindow.regionLocked && !MainWindow.selectionMode && MainWindow.hasStoredRegion
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // Same frame-table check as the shader paths before the stored region
                            // is drawn.
                            if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
                                    && ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                // Mapped without the quad scale, because the projection set in
                                // applyViewport(GL2) already applies it.
                                MainWindow.drawX1 = (float) (2.0 * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                                //Selection Rect
                                gl.glColor3f(0.0f, 1.0f, 0.0f); //Green
                                gl.glBegin(GL2.GL_POLYGON);
                                if (flipY) {
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY2);
                                }
                                gl.glEnd();
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                            }
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.selectionMode || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.dragPoint != null & MainWindow.selectionMode) {
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        // Box extents scaled by the effective display scale and
                                        // truncated to whole displayed pixels.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        // As with the drag rectangle in this path, the clip
                                        // mapping leaves out quadScaleX and quadScaleY because
                                        // glOrtho supplies them.
                                        MainWindow.boxX1 = (float) (2.0 * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        // Each box is sent as its own glBegin and glEnd polygon
                                        // with its colour set just before, so no staging arrays
                                        // are built.
                                        gl.glLineWidth(2.0f);
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                                        // Red above 2, yellow above 1 up to 2, green at 1 or
                                        // below; a NaN sets no colour, so the previous one stays
                                        // current.
                                        if (point[8] > 2) {
                                            gl.glColor3f(1.0f, 0.0f, 0.0f); // Red
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            gl.glColor3f(1.0f, 1.0f, 0.0f); // Yellow
                                        } else if (point[8] <= 1) {
                                            gl.glColor3f(0.0f, 1.0f, 0.0f); // Green
                                        }
                                        gl.glBegin(GL2.GL_POLYGON);
                                        if (flipY) {
                                            gl.glVertex2d(MainWindow.boxX1, -MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX2, -MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX2, -MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX1, -MainWindow.boxY1);
                                        } else {
                                            gl.glVertex2d(MainWindow.boxX1, MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX2, MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX2, MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX1, MainWindow.boxY2);
                                        }
                                        gl.glEnd();
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                                        point = null;
                                    }
                                }
                                // After the boxes the live drag rectangle is drawn in green on top
                                // of them.
                                MainWindow.drawX1 = (float) ((float) MainWindow.cellStartX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawX2 = (float) ((float) MainWindow.cellEndX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY1 = (float) ((float) MainWindow.cellStartY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.drawY2 = (float) ((float) MainWindow.cellEndY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                    MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                    MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                                if (MainWindow.drawX1 < -1) {
                                    MainWindow.drawX1 = -1.0f;
                                } else if (MainWindow.drawX1 > 1) {
                                    MainWindow.drawX1 = 1.0f;
                                }
                                if (MainWindow.drawX2 > 1) {
                                    MainWindow.drawX2 = 1.0f;
                                } else if (MainWindow.drawX2 < -1) {
                                    MainWindow.drawX2 = -1.0f;
                                }
                                if (MainWindow.drawY1 < -1) {
                                    MainWindow.drawY1 = -1.0f;
                                } else if (MainWindow.drawY1 > 1) {
                                    MainWindow.drawY1 = 1.0f;
                                }
                                if (MainWindow.drawY2 > 1) {
                                    MainWindow.drawY2 = 1.0f;
                                } else if (MainWindow.drawY2 < -1) {
                                    MainWindow.drawY2 = -1.0f;
                                }
                                gl.glLineWidth(2.0f);
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                                //Selection Rect
                                gl.glColor3f(0.0f, 1.0f, 0.0f); //Green
                                gl.glBegin(GL2.GL_POLYGON);
                                if (flipY) {
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY2);
                                }
                                gl.glEnd();
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                            } else if (MainWindow.dragPoint == null && MainWindow.selectionMode) {
                                if (MainWindow.selectionBoxes != null) {
                                    for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                                        double[] point = (double[]) MainWindow.selectionBoxes.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.zoomLevel);
                                        if ((MainWindow.boxX2 - offsetX) >= fitWidth) {
                                            MainWindow.boxX2 = (fitWidth + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= fitHeight) {
                                            MainWindow.boxY2 = (fitHeight + offsetY) - 1;
                                        }
                                        if (MainWindow.zoomLevel > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        // Same clip mapping without quad scale as the other GL2
                                        // overlays.
                                        MainWindow.boxX1 = (float) (2.0 * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
                                        if (MainWindow.boxX1 < -1) {
                                            MainWindow.boxX1 = -1.0f;
                                        } else if (MainWindow.boxX1 > 1) {
                                            MainWindow.boxX1 = 1.0f;
                                        }
                                        if (MainWindow.boxX2 > 1) {
                                            MainWindow.boxX2 = 1.0f;
                                        } else if (MainWindow.boxX2 < -1) {
                                            MainWindow.boxX2 = -1.0f;
                                        }
                                        if (MainWindow.boxY1 < -1) {
                                            MainWindow.boxY1 = -1.0f;
                                        } else if (MainWindow.boxY1 > 1) {
                                            MainWindow.boxY1 = 1.0f;
                                        }
                                        if (MainWindow.boxY2 > 1) {
                                            MainWindow.boxY2 = 1.0f;
                                        } else if (MainWindow.boxY2 < -1) {
                                            MainWindow.boxY2 = -1.0f;
                                        }
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        gl.glLineWidth(2.0f);
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                                        if (point[8] > 2) {
                                            gl.glColor3f(1.0f, 0.0f, 0.0f); // Red
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            gl.glColor3f(1.0f, 1.0f, 0.0f); // Yellow
                                        } else if (point[8] <= 1) {
                                            gl.glColor3f(0.0f, 1.0f, 0.0f); // Green
                                        }
                                        gl.glBegin(GL2.GL_POLYGON);
                                        if (flipY) {
                                            gl.glVertex2d(MainWindow.boxX1, -MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX2, -MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX2, -MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX1, -MainWindow.boxY1);
                                        } else {
                                            gl.glVertex2d(MainWindow.boxX1, MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX2, MainWindow.boxY1);
                                            gl.glVertex2d(MainWindow.boxX2, MainWindow.boxY2);
                                            gl.glVertex2d(MainWindow.boxX1, MainWindow.boxY2);
                                        }
                                        gl.glEnd();
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                                        point = null;
                                    }
                                }
                            }
                        } else { // Render using saved coordinates
                            // Comet marker or locked stored region, drawn from the saved fields.
                            MainWindow.drawX1 = (float) (MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawX2 = (float) (MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY1 = (float) (MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            MainWindow.drawY2 = (float) (MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.zoomLevel);
                            if ((MainWindow.drawX2 - offsetX) >= fitWidth) {
                                MainWindow.drawX2 = (fitWidth + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= fitHeight) {
                                MainWindow.drawY2 = (fitHeight + offsetY) - 1;
                            }
                            if (MainWindow.zoomLevel > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Radius is 0.66 of the saved rectangle's displayed width, before clip
                            // mapping.
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.zoomLevel);
                                // 1000 circle points, each capped, shifted, mapped and clamped
                                // like a rectangle corner.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= fitWidth) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (fitWidth + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= fitHeight) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (fitHeight + offsetY) - 1;
                                    }
                                    if (MainWindow.zoomLevel > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                            MainWindow.cometPoints[(i * 2) + 1] -= y;
                                        }
                                    }
                                    MainWindow.cometPoints[(i * 2) + 0] = (float) (2.0 * ((MainWindow.cometPoints[(i * 2) + 0] - 0.5 * imageWidth) / (float) imageWidth));
                                    MainWindow.cometPoints[(i * 2) + 1] = (float) (2.0 * ((MainWindow.cometPoints[(i * 2) + 1] - 0.5 * imageHeight) / (float) imageHeight));
                                    if (MainWindow.cometPoints[(i * 2) + 0] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 0] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 0] = 1.0f;
                                    }
                                    if (MainWindow.cometPoints[(i * 2) + 1] < -1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = -1.0f;
                                    } else if (MainWindow.cometPoints[(i * 2) + 1] > 1) {
                                        MainWindow.cometPoints[(i * 2) + 1] = 1.0f;
                                    }
                                }
                                if ((MainWindow.cometCenterX - offsetX) >= fitWidth) {
                                    MainWindow.cometCenterX = (fitWidth + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= fitHeight) {
                                    MainWindow.cometCenterY = (fitHeight + offsetY) - 1;
                                }
                                if (MainWindow.zoomLevel > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX) / maxPanX) * (overflowWidth));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / maxPanY) * (overflowHeight));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // Crosshair ends half a rectangle width or height beyond the
                                // rectangle, taken from the unclamped values.
                                MainWindow.cometLeft = MainWindow.drawX1 - 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometRight = MainWindow.drawX2 + 0.5f * (MainWindow.drawX2 - MainWindow.drawX1);
                                MainWindow.cometTop = MainWindow.drawY1 - 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                MainWindow.cometBottom = MainWindow.drawY2 + 0.5f * (MainWindow.drawY2 - MainWindow.drawY1);
                                if (MainWindow.cometCenterX < -1) {
                                    MainWindow.cometCenterX = -1.0f;
                                } else if (MainWindow.cometCenterX > 1) {
                                    MainWindow.cometCenterX = 1.0f;
                                }
                                if (MainWindow.cometCenterY < -1) {
                                    MainWindow.cometCenterY = -1.0f;
                                } else if (MainWindow.cometCenterY > 1) {
                                    MainWindow.cometCenterY = 1.0f;
                                }
                                if (MainWindow.cometLeft < -1) {
                                    MainWindow.cometLeft = -1.0f;
                                } else if (MainWindow.cometLeft > 1) {
                                    MainWindow.cometLeft = 1.0f;
                                }
                                if (MainWindow.cometRight > 1) {
                                    MainWindow.cometRight = 1.0f;
                                } else if (MainWindow.cometRight < -1) {
                                    MainWindow.cometRight = -1.0f;
                                }
                                if (MainWindow.cometTop < -1) {
                                    MainWindow.cometTop = -1.0f;
                                } else if (MainWindow.cometTop > 1) {
                                    MainWindow.cometTop = 1.0f;
                                }
                                if (MainWindow.cometBottom > 1) {
                                    MainWindow.cometBottom = 1.0f;
                                } else if (MainWindow.cometBottom < -1) {
                                    MainWindow.cometBottom = -1.0f;
                                }
                            }
                            if (MainWindow.drawX1 < -1) {
                                MainWindow.drawX1 = -1.0f;
                            } else if (MainWindow.drawX1 > 1) {
                                MainWindow.drawX1 = 1.0f;
                            }
                            if (MainWindow.drawX2 > 1) {
                                MainWindow.drawX2 = 1.0f;
                            } else if (MainWindow.drawX2 < -1) {
                                MainWindow.drawX2 = -1.0f;
                            }
                            if (MainWindow.drawY1 < -1) {
                                MainWindow.drawY1 = -1.0f;
                            } else if (MainWindow.drawY1 > 1) {
                                MainWindow.drawY1 = 1.0f;
                            }
                            if (MainWindow.drawY2 > 1) {
                                MainWindow.drawY2 = 1.0f;
                            } else if (MainWindow.drawY2 < -1) {
                                MainWindow.drawY2 = -1.0f;
                            }
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                            //Selection Rect
                            gl.glBegin(GL2.GL_POLYGON);
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // With polygon mode on lines the 1000-point polygon shows as the
                                // circle's outline; the crosshair then goes as two separate
                                // GL_LINES pairs.
                                gl.glColor3f(1.0f, 0.0f, 1.0f); //Magenta
                                if (flipY) {
                                    for (int i = 0; i < 1000; i++) {
                                        gl.glVertex2d(MainWindow.cometPoints[(i * 2) + 0], -MainWindow.cometPoints[(i * 2) + 1]);
                                    }
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d(MainWindow.cometCenterX, -MainWindow.cometTop);
                                    gl.glVertex2d(MainWindow.cometCenterX, -MainWindow.cometBottom);
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d(MainWindow.cometLeft, -MainWindow.cometCenterY);
                                    gl.glVertex2d(MainWindow.cometRight, -MainWindow.cometCenterY);
                                    gl.glEnd();
                                } else {
                                    for (int i = 0; i < 1000; i++) {
                                        gl.glVertex2d(MainWindow.cometPoints[(i * 2) + 0], MainWindow.cometPoints[(i * 2) + 1]);
                                    }
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d(MainWindow.cometCenterX, MainWindow.cometTop);
                                    gl.glVertex2d(MainWindow.cometCenterX, MainWindow.cometBottom);
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d(MainWindow.cometLeft, MainWindow.cometCenterY);
                                    gl.glVertex2d(MainWindow.cometRight, MainWindow.cometCenterY);
                                    gl.glEnd();
                                }
                            } else {
                                // Without comet tracking the same open polygon takes the four
                                // rectangle corners in green.
                                gl.glColor3f(0.0f, 1.0f, 0.0f); //Green
                                if (flipY) {
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX2, -MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX1, -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY1);
                                    gl.glVertex2d(MainWindow.drawX2, MainWindow.drawY2);
                                    gl.glVertex2d(MainWindow.drawX1, MainWindow.drawY2);
                                }
                                gl.glEnd();
                            }
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                        }
                    }
                    // Discards any error left from this frame.
                    gl.glGetError();
                }
            }
        }
    }


    /**
     * Queues a ViewerPanelRevalidateTask on the Swing event thread; no GL drawing happens here.
     */
    public void scheduleRepaint()
    {
    	SwingUtilities.invokeLater(new ViewerPanelRevalidateTask(this));
    }
 
    /**
     * Clears the static image and pixel data for every canvas. fitEnabled and the uploaded texture
     * are left alone, so display keeps drawing the last texture while fitEnabled is true.
     */
    public void clearImage()
    {
    	pixelBuffer = null;
    	image = null;
    }
    
    // Apply operation transforms
    private void applyTransform(GL4 gl) {
        // Builds modelViewMatrix from transformMatrix (the scale from applyViewport), the
        // orientation and, when zoomed past 1.0001, the pan. The switch picks the orientation
        // factor and two sign factors; the zoom block then syncs panX and panY with the scroll
        // bars in the direction set by isZooming or isPanning and writes them into defaultMatrix2.
        double adjX;
        double adjY;
       
        if (orientation < 1 || orientation > 8)
        {
        	orientation = 1;               // Just in case things get hosed
        }
        // scaleX and scaleY carry the sign each orientation gives the quad's axes, and flip marks
        // the quarter turns (5 to 8) whose pan axes trade places.
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        int flip = 0;
        switch (orientation)
        { 
            case 1:       // Rotate 0
            	// No copy is made: transformMatrix2 becomes the same array object as
            	// transformMatrix.
            	transformMatrix2 = transformMatrix;
            	scaleX = 1.0f;
            	scaleY = 1.0f;
            	flip = 0;
            	break;

            case 2:       // Flip X
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipXMatrix, transformMatrix, false, false, false);
            	scaleX = -1.0f;
            	scaleY = 1.0f;
            	flip = 0;
            	break;

            case 3:       // Rotate 180
            	// Negating both axes gives the half turn for orientation 3.
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipMatrix, transformMatrix, false, false, false);
               	scaleX = -1.0f;
               	scaleY = -1.0f;
            	flip = 0;
            	break;

            case 4:       // Flip Y
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipYMatrix, transformMatrix, false, false, false);
            	scaleX = 1.0f;
            	scaleY = -1.0f;
            	flip = 0;
            	break;

            case 5:       // Rotate 90 then flip X
            	// The mirror is applied after the quarter turn, as the first argument of the
            	// second call.
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipXMatrix, transformMatrix2, false, false, false);
               	scaleX = 1.0f;
               	scaleY = 1.0f;
            	flip = 1;
            	break;

            case 6:       // Rotate 90
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);  
            	scaleX = 1.0f;
            	scaleY = -1.0f;
            	flip = 1;
            	break;

            case 7:       // Rotate 90 then flip Y
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipYMatrix, transformMatrix2, false, false, false);
               	scaleX = -1.0f;
               	scaleY = -1.0f;
            	flip = 1;
            	break;

            case 8:       // Rotate 270 (90 counterclockwise)
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate270Matrix, transformMatrix, false, false, false);
               	scaleX = -1.0f;
               	scaleY = 1.0f;
            	flip = 1;
            	break;
        }
      		
    	// Apply pan and zoom translation by adjusting default view matrix
        if(MainWindow.zoomLevel > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                // Only an axis without a letterbox margin (offset 0) can pan; the other axis stays
                // centred with pan 0.
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.horizontalScrollValue ;
                    // Scroll value to pan: half the grid is the centre. With overflowWidth 200 and
                    // maxPanX 1, a scroll of 100 gives panX 0, 200 gives 1 and 0 gives -1.
                    // overflowWidth must be above zero.
                    double nx = ((double)ix) / (0.5 * overflowWidth);
                    panX = (nx - 1) * maxPanX;
                }
                else {
                    panX = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.verticalScrollValue;
                    // Vertical counterpart of the mapping above: scroll value 0 gives -maxPanY and
                    // overflowHeight gives +maxPanY.
                    double ny = ((double)iy) / (0.5 * overflowHeight);
                    panY = (ny - 1) * maxPanY;
                }
                else {
                    panY = 0;
                }
                // isZooming is one-shot, cleared here so later frames keep the pan they already
                // have.
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                // isPanning is not cleared here, so while it stays set every frame writes the
                // rounded pan back to the bars.
                if (offsetX == 0) {
                    // Inverse of the zoom mapping, so a pan followed by a zoom gives back the same
                    // scroll. With panX 0.5, maxPanX 1 and overflowWidth 200 the bar gets 150. maxPanX
                    // must not be zero.
                    adjX = 0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth);
                    int j1 = (int) Math.round(adjX);
                    // The bar and horizontalScrollValue are set together so both hold the same rounded value.
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.horizontalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.verticalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }       
            
            // Put the pan offset into the translation column of the default matrix
            if(flip == 0)
            {
            	// The orientation matrix is the left factor of the product built from this matrix,
            	// so its mirroring also hits this translation column, and scaleX and scaleY undo
            	// it. Orientation 2 writes +panX here and flipXMatrix turns it back into -panX,
            	// the value orientation 1 writes.
            	defaultMatrix2[0][3] = (float) -panX * scaleX;
                defaultMatrix2[1][3] = (float) panY * scaleY;
            }
            else	// Reversed for rotation flips
            {
            	// For quarter turns the quad's x axis is vertical on screen, so panY goes into the
            	// x column and panX into the y column. Orientation 6 with panX 0.3 and panY 0
            	// writes 0 to [0][3] and 0.3 × -1 = -0.3 to [1][3].
            	defaultMatrix2[0][3] = (float) -panY * scaleX;
                defaultMatrix2[1][3] = (float) panX * scaleY;
            }
                  
            // Combine orientation, pan and identity matrices into the model view matrix
 
            modelViewMatrix = (MatrixOperations.multiplyCheckedFloat(transformMatrix2, MatrixOperations.multiplyCheckedFloat(defaultMatrix2, identityMatrix, false, false, false), false, false, false));
        }
        else modelViewMatrix = transformMatrix2;	// No zoom
     }

    // Apply operation transforms
    private void applyTransform(GL3 gl) {
        // Same construction as the GL4 overload; the two must stay identical for both shader
        // profiles to orient and pan the image alike.
        double adjX;
        double adjY;
       
        if (orientation < 1 || orientation > 8)
        {
        	orientation = 1;               // Just in case things get hosed
        }
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        int flip = 0;
        switch (orientation)
        { 
            case 1:       // Rotate 0
            	transformMatrix2 = transformMatrix;
            	scaleX = 1.0f;
            	scaleY = 1.0f;
            	flip = 0;
            	break;

            case 2:       // Flip X
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipXMatrix, transformMatrix, false, false, false);
            	scaleX = -1.0f;
            	scaleY = 1.0f;
            	flip = 0;
            	break;

            case 3:       // Rotate 180
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipMatrix, transformMatrix, false, false, false);
               	scaleX = -1.0f;
               	scaleY = -1.0f;
            	flip = 0;
            	break;

            case 4:       // Flip Y
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipYMatrix, transformMatrix, false, false, false);
            	scaleX = 1.0f;
            	scaleY = -1.0f;
            	flip = 0;
            	break;

            case 5:       // Rotate 90 then flip X
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipXMatrix, transformMatrix2, false, false, false);
               	scaleX = 1.0f;
               	scaleY = 1.0f;
            	flip = 1;
            	break;

            case 6:       // Rotate 90
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);  
            	scaleX = 1.0f;
            	scaleY = -1.0f;
            	flip = 1;
            	break;

            case 7:       // Rotate 90 then flip Y
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate90Matrix, transformMatrix, false, false, false);
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(flipYMatrix, transformMatrix2, false, false, false);
               	scaleX = -1.0f;
               	scaleY = -1.0f;
            	flip = 1;
            	break;

            case 8:       // Rotate 270 (90 counterclockwise)
            	transformMatrix2 = MatrixOperations.multiplyCheckedFloat(rotate270Matrix, transformMatrix, false, false, false);
               	scaleX = -1.0f;
               	scaleY = 1.0f;
            	flip = 1;
            	break;
        }
      		
    	// Apply pan and zoom translation by adjusting default view matrix
        if(MainWindow.zoomLevel > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.horizontalScrollValue ;
                    // Scroll value over half the overflow, minus 1, gives -1 to +1, which is then
                    // scaled to the pan range.
                    double nx = ((double)ix) / (0.5 * overflowWidth);
                    panX = (nx - 1) * maxPanX;
                }
                else {
                    panX = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.verticalScrollValue;
                    double ny = ((double)iy) / (0.5 * overflowHeight);
                    panY = (ny - 1) * maxPanY;
                }
                else {
                    panY = 0;
                }
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                if (offsetX == 0) {
                    // Inverse of the zoom mapping, so the bar position and the pan agree after
                    // either direction of sync.
                    adjX = 0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth);
                    int j1 = (int) Math.round(adjX);
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.horizontalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.verticalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }       
            
            // Put the pan offset into the translation column of the default matrix
            if(flip == 0)
            {
            	// Same translation column and sign rules as the GL4 overload.
            	defaultMatrix2[0][3] = (float) -panX * scaleX;
                defaultMatrix2[1][3] = (float) panY * scaleY;
            }
            else	// Reversed for rotation flips
            {
            	defaultMatrix2[0][3] = (float) -panY * scaleX;
                defaultMatrix2[1][3] = (float) panX * scaleY;
            }
                  
            // Combine orientation, pan and identity matrices into the model view matrix
 
            modelViewMatrix = (MatrixOperations.multiplyCheckedFloat(transformMatrix2, MatrixOperations.multiplyCheckedFloat(defaultMatrix2, identityMatrix, false, false, false), false, false, false));
        }
        else modelViewMatrix = transformMatrix2;	// No zoom
     }

    /**
     * Loads orientation and pan for the fixed pipeline into the texture matrix, so the quad stays
     * put and its texture coordinates are rotated, mirrored and shifted. Each case starts from
     * identity, and since the calls multiply on the right the last call acts first on a
     * coordinate.
     */
    private void applyTransform(GL2 gl) {
       double adjX;
       double adjY;
       
        if (orientation < 1 || orientation > 8)
        {
        	orientation = 1;               // Just in case things get hosed
        }
        switch (orientation)
        { 
            case 1:       // Rotate 0
 	           	gl.glMatrixMode(GL2.GL_TEXTURE);
	            gl.glLoadIdentity();
               break;

            // s becomes 1 - s, so a corner that would read s = 0.25 reads 0.75.
            case 2:       // Flip X
            	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glScalef(-1.0f, 1.0f, 1.0f);
                gl.glTranslated(-1, 0, 0);
               break;

            // Half turn about the texture centre: (s, t) becomes (1 - s, 1 - t).
            case 3:       // Rotate 180
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glTranslated(0.5, 0.5, 0);
                gl.glRotatef(180, 0, 0, 1);
                gl.glTranslated(-0.5,-0.5,0);
               break;

            // t becomes 1 - t.
            case 4:  // Flip Y
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslated(0, -1, 0);
               break;

            // The mirror acts first and then the -90° turn, so (s, t) becomes (t, s), a transpose.
            case 5:       // Rotate -90, flip X
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1);
                gl.glScalef(-1.0f, 1.0f, 1.0f);
               break;

            // (s, t) becomes (t, 1 - s).
            case 6:       // Rotate -90
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1);
                gl.glTranslated(-1, 0, 0);
               break;

            // (s, t) becomes (1 - t, 1 - s).
            case 7:       // Rotate -90, flip Y
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1);
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslated(-1, -1, 0);
               break;

            // (s, t) becomes (1 - t, s).
            case 8:       // Rotate 90
             	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(90, 0, 0, 1);
                gl.glTranslated(0, -1, 0);
               break;
        }
      		
    	// Apply pan and zoom translation
        if(MainWindow.zoomLevel > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.horizontalScrollValue ;
                    double nx = ((double)ix) / (0.5 * overflowWidth);
                    panX = (nx - 1) * maxPanX;
                }
                else {
                    panX = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.verticalScrollValue;
                    double ny = ((double)iy) / (0.5 * overflowHeight);
                    panY = (ny - 1) * maxPanY;
                }
                else {
                    panY = 0;
                }
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                if (offsetX == 0) {
                    adjX = 0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth);
                    int j1 = (int) Math.round(adjX);
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.horizontalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.verticalScrollValue = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }       
            
            // The translation is the last matrix multiplied into the texture matrix, so it shifts
            // coordinates before the orientation above acts on them; its unit is the full image
            // width of 1, matching the GL2 maxPanX.
            gl.glTranslated(panX, panY, 0);        // Pan
        }      
     }

    // Mouse click
    @Override
    public void mouseClicked(MouseEvent event) {

        // Only handle clicks in fit mode and when no blocking activity is running
        if (fitEnabled && !MainWindow.focusActive && !MainWindow.videoActive && !MainWindow.registrationActive) {
        	// In comet search mode this mouse click selects the comet coords
        	if(MainWindow.cometMode)
        	{
        		// In comet mode a click defines a search box cropBoxSize wide on each side of the
        		// pixel last found under the cursor by mouseMoved: clickX 500 with size 32 gives
        		// 468 to 532.
        		MainWindow.cometFixed = false;
        		MainWindow.cometMinX = clickX - com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMaxX = clickX + com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMinY = clickY - com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMaxY = clickY + com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometSelected = true;
        		com.dalrivio.registration.RegistrationPanel.resetSearchRadius();
           		com.dalrivio.registration.RegistrationPanel.cometStatusText = "COMET: X:" + AstroPixelProcessor.coordinateFormat.format(clickX) + " Y: " + AstroPixelProcessor.coordinateFormat.format(clickY);
           		// The comet status text is padded with spaces to 70 characters so the label keeps
           		// a steady width.
           		if (com.dalrivio.registration.RegistrationPanel.cometStatusText.length() < 70)
           		{
           			for (int i = com.dalrivio.registration.RegistrationPanel.cometStatusText.length(); i < 70; i++)		// Justify status text
           			{
           				com.dalrivio.registration.RegistrationPanel.cometStatusText += " ";
           			}
           		}
           		AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
           		AstroPixelProcessor.statusLabel.setText(com.dalrivio.registration.RegistrationPanel.cometStatusText);
           		AstroPixelProcessor.mainPanel.revalidate();
        		AstroPixelProcessor.mainPanel.repaint();
             	// Both refresh flags are set before the redraw is requested on the shared canvas.
             	MainWindow.refreshPending = true;
           		MainWindow.redrawRequested = true;
           		MainWindow.imageCanvas.display();
        	}
        	else
        	{
        		// Outside comet mode the click is handed, with its original event, to
        		// MouseClickZoomTask on the event thread.
        		SwingUtilities.invokeLater(new MouseClickZoomTask(this, event));
        	}
        		
        }

    }
 
    // Mouse pressed. Used for starting drags too
    @Override
    public void mousePressed(MouseEvent event) {
    	// Records where a drag starts: the scroll bar values and the press point. mouseDragged
    	// measures against these, so the view follows the total movement since the press.
    	MainWindow.mouseActive = true;
   		dragOriginX = AstroPixelProcessor.horizontalScrollBar.getValue();
		dragOriginY = AstroPixelProcessor.verticalScrollBar.getValue();
        dragStartX = event.getX();
        dragStartY = event.getY(); 
        dragging = true;
         
    }
    
    // Mouse released
    @Override
    public void mouseReleased(MouseEvent event) {
    	// Ends the drag that mousePressed started; once dragging is false mouseDragged no longer
    	// moves the bars.
    	MainWindow.mouseActive = true;
		dragOriginX = AstroPixelProcessor.horizontalScrollBar.getValue();
		dragOriginY = AstroPixelProcessor.verticalScrollBar.getValue();
        dragStartX = event.getX();
        dragStartY = event.getY(); 
        dragging = false;
   }

    // Mouse entered the GL canvas
    @Override
    public void mouseEntered(MouseEvent event) {
        // mouseDragged only pans while mouseActive is true, and entering the canvas sets it.
        MainWindow.mouseActive = true;
    }


    // Mouse left canvas
    @Override
    public void mouseExited(MouseEvent event) {
            	
    	// Restores the default status text on the event thread when the cursor leaves, unless
    	// there is no image or comet mode is showing its own status.
    	if(image == null) return;
        if(fitEnabled && !MainWindow.cometMode)
        {
        	SwingUtilities.invokeLater(()->{
        		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.defaultStatusColor);
        		AstroPixelProcessor.statusLabel.setText(defaultStatusText);
        		AstroPixelProcessor.mainPanel.revalidate();
        		AstroPixelProcessor.mainPanel.repaint();
        	});
        }
    }

    // Drag panning
    //////////////////////////////////////////////////////////////////
    @Override			
    public void mouseDragged(MouseEvent event) {
        int mouseX;        // Current dragged mouse position
        int mouseY;

        boolean isMouse;    // Whether this drag pans the image
        
        // When the mouse handler is enabled, left-button drags do not pan
        if (ImageMouseHandler.enabled)
        {
        	// With the shared mouse handler on, left-button drags are left to it and only other
        	// buttons pan the image.
        	isMouse = SwingUtilities.isLeftMouseButton(event) ? false : true;
        }
        else
        {
        	isMouse = true;
        }
        if (image != null && fitEnabled && isMouse && MainWindow.mouseActive) {

            if (dragging) {
                mouseX = event.getX();
                mouseY = event.getY();
                // An axis scrolls only when fitWidth or fitHeight exceeds the canvas size on that
                // axis.
                if (fitWidth > canvas.getWidth()) {        // If horizontal scroll allowed
                    // Dragging right by 60 pixels from a press at scroll value 300 sets 240, so
                    // the content follows the mouse. JScrollBar keeps the value within its range,
                    // 0 to overflowWidth.
                    AstroPixelProcessor.horizontalScrollBar.setValue(dragOriginX - (mouseX - dragStartX));
                    // The renderer listener is called directly with an ADJUSTMENT_VALUE_CHANGED
                    // (601) TRACK event carrying the bar's value after clamping.
                    renderer.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.horizontalScrollBar, 601, AdjustmentEvent.TRACK, AstroPixelProcessor.horizontalScrollBar.getValue(), true));   
                }
                if (fitHeight > canvas.getHeight()) {        // If vertical scroll allowed
                    AstroPixelProcessor.verticalScrollBar.setValue(dragOriginY - (mouseY - dragStartY));
                    renderer.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.verticalScrollBar, 601, AdjustmentEvent.TRACK, AstroPixelProcessor.verticalScrollBar.getValue(), true));
                }
            }

        }
    }

	private float[] matrixValues;

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Converts the cursor position to a raster pixel and builds the coordinate and value
		// readouts. Panel pixels become displayed-image pixels, then display-scale pixels clamped
		// to the oriented size, then raster pixels by undoing the orientation.
		if((image != null) && fitEnabled && MainWindow.trackingEnabled)
		{
			lastMousePoint = e.getPoint();
			mouseX = lastMousePoint.getX();
			mouseY = lastMousePoint.getY();

			// On a letterboxed axis the margin is subtracted; on an overflowing axis the scroll
			// value is added, since it equals how far the view has moved into the displayed image.
			if(offsetX > 0)
				mouseX -= offsetX;
			else
				if(imageWidth > panelWidth)
					mouseX += AstroPixelProcessor.horizontalScrollBar.getValue();
			if(offsetY > 0)
				mouseY -= offsetY;
			else
				if(imageHeight > panelHeight)
					mouseY += AstroPixelProcessor.verticalScrollBar.getValue();
			
			// Math.round(v - 0.5) equals floor(v) here, so the pixel that contains the point is
			// chosen: at effective scale 0.5, mouseX 101.4 gives 202.8 and pixel 202.
			clickX = (int) Math.round(-.5 + mouseX / (zoomFactor * MainWindow.zoomLevel));
			clickY = (int) Math.round(-.5 + mouseY / (zoomFactor * MainWindow.zoomLevel));
						
			if(clickX < 0)
				clickX = 0;
			if(clickY < 0)
				clickY = 0;
				
			// Orientations 5 and above clamp X against imageHeight2 and Y against imageWidth2.
			if(MainWindow.imageCanvas.orientation <= 4)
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
				// The first line and the later subtraction cancel, so (x, y) becomes (y, x),
				// undoing case 5's transpose.
				clickX = imageHeight2 - 1 - clickX;
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 6)
			{
				// Inverse of (x, y) to (H - 1 - y, x), H being the raster height: with H 300,
				// displayed (10, 20) comes from raster (20, 289).
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 7)
			{
				// Inverse of (x, y) to (H - 1 - y, W - 1 - x), W and H being the raster width and
				// height.
				clickY = imageWidth2 - 1 - clickY;
				int tmp = clickX;
				clickX = clickY;
				clickY = imageHeight2 - 1 - tmp;
			}
			else if(MainWindow.imageCanvas.orientation == 8)
			{
				// Inverse of (x, y) to (y, W - 1 - x): with raster width 400, displayed (10, 20)
				// comes from raster (379, 10).
				int tmp = clickY;
				clickY = clickX;
				clickX = imageWidth2 - 1 - tmp;
			}

			// Final clamp to the raster size keeps the sample reads below within bounds.
			if(clickX < 0)
				clickX = 0;
			if(clickY < 0)
				clickY = 0;
			if(clickX > imageWidth2 - 1)
				clickX = imageWidth2 - 1;
			if(clickY > imageHeight2 - 1)
				clickY = imageHeight2 - 1;
		
			// Samples are read as floats at (clickX, clickY) and formatted by dataType: one format
			// for bytes, one for 16-bit, one for int and one for float and wider. Three-band
			// rasters label bands 0, 1 and 2 as R, G and B.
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
			
			// The readout task is queued only when infoUpdatePending is false, so moves in between
			// only overwrite the readout strings.
			if(!MainWindow.infoUpdatePending)
			{
				SwingUtilities.invokeLater(new ReadoutUpdater(this));
			}
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		// Wheel zoom needs an uploaded image, no scroll lock, no modal dialog, no load in
		// progress, and no earlier wheel task still holding isInitialized.
		if(fitEnabled && !MainWindow.scrollLocked)
			if(!MainWindow.modalOpen && !MainWindow.loading && !isInitialized)
			{
				isInitialized = true;
				SwingUtilities.invokeLater(new MouseWheelZoomTask(this, mwe));
			}
	}

	/**
	 * Clears the last selection before a tool takes area select boxes on this viewer, and redraws.
	 */
	public void prepareForSelection() {
		// Zeroing the cell values before the redraw shrinks any live drag rectangle to zero size.
		MainWindow.cellStartX = 0;
		MainWindow.cellStartY = 0;
		MainWindow.cellEndX = 0;
		MainWindow.cellEndY = 0;
		display();
	}
}
