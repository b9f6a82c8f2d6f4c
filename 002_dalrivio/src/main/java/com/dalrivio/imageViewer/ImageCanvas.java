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

public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

	// Buffer to store the pixel data
	public static Buffer pixelBuffer;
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
	/**
	 * Triangles are bottom-left, bottom-right, top-right and then top-right, top-left,
	 * bottom-left.
	 */
	private int[] QUAD_INDICES = { 0, 1, 3, 3, 2, 0 }; // Two triangles forming a square
	private float[][] identityMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private float[][] defaultMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private float[][] defaultMatrix2 = {
		    { 1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private float[][] transformMatrix = new float[4][4];
	private float[][] transformMatrix2 = new float[4][4];
	private float[][] flipXMatrix = {
		    { -1, 0, 0, 0 },
		    { 0, 1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private float[][] flipYMatrix = {
		    { 1, 0, 0, 0 },
		    { 0, -1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private float[][] flipMatrix = {
		    { -1, 0, 0, 0 },
		    { 0, -1, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private double quarterTurn = Math.PI / 2.0;
	/**
	 * cos(PI/2) is a tiny nonzero value rather than exactly 0, so this rotation carries a
	 * negligible skew term.
	 */
	private float cosQuarter = (float) Math.cos(quarterTurn);
	private float sinQuarter = (float) Math.sin(quarterTurn);
	private float[][] rotate90Matrix = {
		    {  cosQuarter, sinQuarter, 0, 0 },
		    { -sinQuarter, cosQuarter, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	private double negQuarterTurn = -Math.PI / 2.0;
	private float cosNegQuarter = (float) Math.cos(negQuarterTurn);
	private float sinNegQuarter = (float) Math.sin(negQuarterTurn);
	private float[][] rotate270Matrix = {
		    {  cosNegQuarter, sinNegQuarter, 0, 0 },
		    { -sinNegQuarter, cosNegQuarter, 0, 0 },
		    { 0, 0, 1, 0 },
		    { 0, 0, 0, 1 }
		};
	
	private float[][] modelViewMatrix = new float[4][4];
	private float[] glMatrix = new float[16];
	int hitTolerance;
	int height;
	IntBuffer vertexArrayIds = IntBuffer.allocate(2);
    IntBuffer elementBuffers = IntBuffer.allocate(1);
	IntBuffer bufferNames = IntBuffer.allocate(2);
	IntBuffer textureIds = IntBuffer.allocate(2);
	int textureId = 0;
	private float[] floatScratch;
	private float[][] lineColors;
	
	public static final String isOpenGL4String = "isOpenGL4String";
	public static final String isOpenGL3String = "isOpenGL3String";
	public static final String isOpenGL2String = "isOpenGL2String";
	public static String glProfile;

	private int internalFormat;
	private int imageWidth3;
	private int imageHeight3;

	private int pixelFormat;
	private int pixelType;

	private boolean dragging;

	private int dragStartX;
	private int dragStartY;
	private int dragOriginX;
	private int dragOriginY;
	public static ScrollBarListener renderer;
	public static boolean fitEnabled;
	public static double imageWidth;
	public static double imageHeight;
	public static int bitsPerPixel;
	public static int colorComponents;
	public static int dataType;
	public static int channelMode;
	public static int cropLeft;
	public static int cropTop;
	public static int imageWidth2 = 1;
	public static int imageHeight2 = 1;
	public int panelWidth;
	public int columnCount;
	double panX;
	double heightRatio;
	public static double zoomFactor = 1;
	public static double zoomY = 1;
	static int offsetX;
	static int offsetY;
	public static int pageCount;
	public int orientation;
	public static int pageNumber;
	public static String imageTitle;
	private Point lastMousePoint;
	private int clickX;
	private int clickY;
	
	public boolean isDragging = false;
	boolean isArmed = false;

	private static final int zoomSteps = 5;
	private static final double zoomFractionIn = 1.3;
	/**
	 * This is the exact reciprocal of the zoom-in step, so one step in followed by one step out
	 * restores the zoom factor (1.3 * 0.769... = 1).
	 */
	private static final double zoomFractionOut = 1/zoomFractionIn;
	GLJPanel canvas;
	private boolean isZoomed;
	private boolean flipY;
	private double dragX;
	private double dragY;
	double clipLeft = 0;
	double clipTop = 0;
	double panX2;
	double panY;
	public static int gridColumns;
	public static int gridRows;
	private double lastX;
	private double lastY;
	private float[] scaleFactors;

	private int frameCounter = 0;
	private boolean isUpdatePending = false;
	private boolean isRenderReady = false;
	public boolean isRunning;
	public static String defaultStatusText;
	boolean isPanning;
	boolean isZooming;
	private double mouseX;
	private double mouseY;
	boolean isInitialized;
	int glMajorVersion = 1;
	int glMinorVersion = 1;

	/**
	 * Copies the row-major modelViewMatrix transposed into column-major order, so the translation
	 * column modelViewMatrix[0..2][3] ends up in glMatrix[12..14].
	 */
	private void updateGlMatrix() {
	    // Copy modelViewMatrix to the column-major OpenGL matrix (glMatrix)
	    glMatrix[0] = modelViewMatrix[0][0]; glMatrix[1] = modelViewMatrix[1][0]; glMatrix[2] = modelViewMatrix[2][0]; glMatrix[3] = modelViewMatrix[3][0];
	    glMatrix[4] = modelViewMatrix[0][1]; glMatrix[5] = modelViewMatrix[1][1]; glMatrix[6] = modelViewMatrix[2][1]; glMatrix[7] = modelViewMatrix[3][1];
	    glMatrix[8] = modelViewMatrix[0][2]; glMatrix[9] = modelViewMatrix[1][2]; glMatrix[10] = modelViewMatrix[2][2]; glMatrix[11] = modelViewMatrix[3][2];
	    glMatrix[12] = modelViewMatrix[0][3]; glMatrix[13] = modelViewMatrix[1][3]; glMatrix[14] = modelViewMatrix[2][3]; glMatrix[15] = modelViewMatrix[3][3];
	}

    /**
     * loadImage runs before the static image field is replaced. A null image leaves image,
     * imageLoaded and the display scale untouched.
     */
    public void openImage(BufferedImage newImage, int pages, String statusText, int page, String title) {
    	/*******************************************************************
    	 * Load BufferedImage into the viewer
    	 ********************************************************************/
        MainWindow.imageLoading = true;
        MainWindow.previewFilterApplied = false;
        fitEnabled = false;
        MainWindow.zoomedPanels = null;
        defaultStatusText = statusText;
        pageCount = pages;
        pageNumber = page;
        imageTitle = title;
        // When the keep-orientation box is ticked, pageCount is used as the orientation value.
        if (!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
        	orientation = 1; // Default top-left orientation
		} else {
	        orientation = pageCount;
		}
        if (newImage != null) {
        	loadImage(newImage);
        	image = newImage;
            MainWindow.imageLoaded = true;
            if(AstroPixelProcessor.resetScaleCheckBox.isSelected()){
            	MainWindow.displayScale = 1;  
            } else if (!AstroPixelProcessor.resetScaleCheckBox.isSelected()) { 
			}
            // resetDisplayScale is a one-shot request that is cleared once applied.
            if(MainWindow.resetDisplayScale) {MainWindow.displayScale = 1; MainWindow.resetDisplayScale = false;}
            MainWindow.overviewCanvas.display();
            // The status reset is queued on the Swing event thread after the overview has been
            // displayed.
            SwingUtilities.invokeLater(new StatusResetTask(this));
        }
    }
    
    private void resetImage() {
    	
		/**************************************************************************
		 * Reset image viewer to original orientation
		 *************************************************************************/
		if (!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
			orientation = 1; // Default top-left orientation
		} else {
			orientation = pageCount;
		}
		if (image != null) {
			MainWindow.imageLoading = true;
			MainWindow.previewFilterApplied = false;
			fitEnabled = false;
			
			loadImage(image);
			
			MainWindow.imageLoaded = true;
			
            SwingUtilities.invokeLater(new ViewerRefreshTask(this));
		} else {
			// With no image, the pixel buffer is dropped as well, so nothing stale can be drawn
			// before the message appears.
			pixelBuffer = null;
			image = null;
			fitEnabled = false;
			SwingUtilities.invokeLater(new NoImageMessageTask(this));
		}
	}
	
	public void togglePageMode() {
		
		/*******************************************************************************
		 * Toggle between the default orientation and the image's own orientation
		 ******************************************************************************/
		if (orientation == 1) {
			
			orientation = pageCount;
			
			applyTransform(pageCount, false);
			
		} else if (orientation == pageCount && !AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
			orientation = 1; 
			
			// The inverse is built from the same orientation value, which undoes the earlier
			// forward transform.
			applyTransform(pageCount, true); // Invert the transform to return to orientation 1
		}
		
		/*******************************************************************************
		 * Update viewer
		 ******************************************************************************/
		MainWindow.orientationChanged = true;
		SwingUtilities.invokeLater(new ViewerRepaintTask(this));
	}
	
	/**
	 * Rewrites drawn shapes and the selection in place. The currentOrientation guard stops a
	 * second call for the same orientation from transforming the coordinates twice. Nothing is
	 * changed while either image dimension is 0.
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
			AffineTransform transform = buildOrientationTransform(orientationValue, MainWindow.imageWidth, MainWindow.imageHeight, inverse);

			if (MainWindow.drawnShapes != null) {
				double[] matrix = new double[6];
				// getMatrix yields {m00, m10, m01, m11, m02, m12}, so x' = m[0]*x + m[2]*y + m[4]
				// and y' = m[1]*x + m[3]*y + m[5].
				transform.getMatrix(matrix);
				for (int i = 0; i < MainWindow.drawnShapes.size(); i++) {
					double[] record = (double[]) MainWindow.drawnShapes.get(i);
					
					// Each record holds x1, x2 at indexes 4 and 5 and y1, y2 at indexes 6 and 7.
					double scX1 = matrix[0] * record[4] + matrix[2] * record[6] + matrix[4];
					double scY1 = matrix[1] * record[4] + matrix[3] * record[6] + matrix[5];
					
					double scX2 = matrix[0] * record[5] + matrix[2] * record[7] + matrix[4];
					double scY2 = matrix[1] * record[5] + matrix[3] * record[7] + matrix[5];
					
					double temp = 0;
					// A flip or rotation can reverse corner order, so the values are swapped back
					// to keep x1 <= x2 and y1 <= y2.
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
				
				// Selection and clip corners are rounded back to whole pixels, so repeated turns
				// can drift by rounding.
				MainWindow.selectionX1= (int) Math.round(scX1);
				MainWindow.selectionX2= (int) Math.round(scX2);
				MainWindow.selectionY1= (int) Math.round(scY1);
				MainWindow.selectionY2= (int) Math.round(scY2);
				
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
	 * Maps orientation codes 1 to 8 to a transform in image pixel space, and codes outside that
	 * range are treated as 1. AffineTransform applies the last concatenated step to a point first,
	 * so in case 6 a point (x, y) is rotated to (-y, x) and then shifted to (height - y, x). For
	 * example, with width 100 and height 50, (0, 0) maps to (50, 0) and (100, 50) maps to (0,
	 * 100). Cases 5 to 8 swap width and height.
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
		case 2:
			transform.scale(-1.0, 1.0);
			transform.translate(-width, 0.0);
			break;
		case 3:
			transform.translate(width, height);
			transform.rotate(Math.PI);
			break;
		case 4:
			transform.scale(1.0, -1.0);
			transform.translate(0.0, -height);
			break;
		case 5:
			transform.rotate(-Math.PI / 2.0);
			transform.scale(-1.0, 1.0);
			break;
		case 6:
			transform.translate(height, 0.0);
			transform.rotate(Math.PI / 2.0);
			break;
		case 7:
			transform.scale(-1.0, 1.0);
			transform.translate(-height, 0.0);
			transform.translate(0.0, width);
			transform.rotate(3.0 * Math.PI / 2.0);
			break;
		case 8:
			transform.translate(0.0, width);
			transform.rotate(3.0 * Math.PI / 2.0);
			break;
		default:
			break;
		}

		// If inversion fails, the exception is swallowed and the forward transform is returned.
		if (inverse) {
			try {
				transform = transform.createInverse();
			} catch (NoninvertibleTransformException ignored) {
			}
		}
		return transform;
	}

	public ImageCanvas(GLCapabilities capabilities) {
		
		
		
		super(capabilities);
		canvas = this;
		canvas.setOpaque(true);
		canvas.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// glProfile stays null when the profile is none of GL4, GL3 or GL2.
		if (AstroPixelProcessor.openGLProfile.isGL4()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator();
			glProfile = isOpenGL4String;
		} else if (AstroPixelProcessor.openGLProfile.isGL3()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator();
			glProfile = isOpenGL3String;
		} else if (AstroPixelProcessor.openGLProfile.isGL2()) {
			AstroPixelProcessor.log += "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator();
			glProfile = isOpenGL2String;
		}
		// Records whether the panel's GL origin is bottom-left, which decides which quad variant
		// matches the image rows.
		flipY = canvas.isGLOriented();
		setFocusable(false);
		scaleFactors = new float[2];
		scaleFactors[0] = 1;
		scaleFactors[1] = 1;
		canvas.addMouseListener(this);
		canvas.addGLEventListener(this);
		canvas.addMouseMotionListener(this);
		canvas.addMouseWheelListener(this);
		// The shared mouse handler is registered after this canvas's own listeners.
		if(com.dalrivio.deepSky.ImageMouseHandler.enabled){
			canvas.addMouseListener(MainWindow.imageMouseHandler);
			canvas.addMouseMotionListener(MainWindow.imageMouseHandler);
		}
		fitEnabled = false;
		canvas.setBackground(Color.BLACK);
		renderer = new ScrollBarListener(this);
		isInitialized = false;
		// These flags are set before the preview loop starts so that its first ticks are not
		// blocked by a stale loading state.
		MainWindow.viewerReady = true;
		MainWindow.imageLoading = false;
		isRunning = true;
		Thread thread = new Thread(this);
		// The preview loop runs on the viewer executor until isRunning is cleared.
		AstroPixelProcessor.secondaryExecutor.execute(thread);
	}
	
	public void setFrameDelay(int delay) {
		/*******************************************************************
		 * Request a preview filter run once the image has been idle for a few ticks.
		 *******************************************************************/
		isUpdatePending = true;
		frameCounter = delay;
		isRenderReady = true;
	}
	
	/**
	 * Debounced preview trigger. With setFrameDelay(0), the counter reaches 4 on the fifth 100 ms
	 * tick, so the filter starts about 500 ms after the last request. Each new request resets the
	 * counter, and a delay above 3 fires on the next tick. The loop only counts while an image
	 * exists and no load is in progress.
	 */
	@Override
	public void run() {
		/**************************************************************************************
		 * Preview filter: rest for 100ms per tick and start the preview filter once the
		 * frame counter has passed 3 since the last image update
		 *************************************************************************************/
		while(isRunning) {
			// An interrupt ends the loop instead of being ignored.
			try {Thread.sleep(100);} catch (InterruptedException e) {isRunning = false;}
			if (!MainWindow.imageLoading && MainWindow.viewerReady) {
				if (image != null && isUpdatePending) {
					if (isRenderReady) {
						if (frameCounter > 3) {
							MainWindow.previewFilterApplied = false;
							startPreviewFilter();
							isRenderReady = false;
							isUpdatePending = false;
						}
						frameCounter++;
					}
				}
			}
			// Restart ends this loop first so that only the replacement viewer's loop keeps
			// polling.
			if (AstroPixelProcessor.restartViewer) {
				isRunning = false;
				ImageViewerManager.startViewerOnEventThread();
			}
		}
	}
	
	/**
	 * Mode index 4 disables the filter, and only modes 0 to 3 submit a HistogramTask. A task still
	 * running is cancelled with interruption before the new one is submitted, so only the latest
	 * request keeps a live task reference.
	 */
	private void startPreviewFilter() {
        if(!MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[4])){
            if (MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[0]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[1]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[2]) || MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[3])){
                if(MainWindow.previewFilterTask == null){
                    MainWindow.previewFilterTask = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
                } else if(MainWindow.previewFilterTask != null){
                    if(MainWindow.previewFilterTask.isDone()){
                        MainWindow.previewFilterTask = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
                    } else if (!MainWindow.previewFilterTask.isDone()){
                        MainWindow.previewFilterTask.cancel(true);
                        MainWindow.previewFilterTask = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
					}
				}
			}
		}
	}

	public void updateView() {
		if(AstroPixelProcessor.resetScaleCheckBox.isSelected()){
			MainWindow.displayScale = 1;  
		} else if (!AstroPixelProcessor.resetScaleCheckBox.isSelected()) { 
		}
		// This scale handling matches openImage. refreshRequested is set before the fallback
		// repaint is queued so that the repaint sees it.
		if(MainWindow.resetDisplayScale) {MainWindow.displayScale = 1; MainWindow.resetDisplayScale = false;}
		MainWindow.refreshRequested = true;
		SwingUtilities.invokeLater(new ViewerRepaintFallbackTask(this));
	}
	
	
}
