package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.previewFilter.HistogramTask;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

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

import javax.swing.SwingUtilities;

public class ImageViewerCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

	private static final int zoomSteps = 5;
	private static final double zoomFractionIn = 1.3;
	/**
	 * Exactly 1/1.3, so one step in followed by one step out returns to the same scale.
	 */
	private static final double zoomFractionOut = 0.7692307692307692; // (1.0/1.3)
	
    /**
     * Static, so these values are shared by every viewer instance and outlive a restart.
     */
    public static Buffer pixelBuffer;
    public static BufferedImage image;

    /**
     * Four values per vertex: two in -1..1, then two in 0..1. It differs from quadVertices2 only
     * in the fourth value of each vertex, which is reversed.
     */
    private static final float[] quadVertices = { -1f, -1f, 0f, 1f,
													1f, -1f, 1f, 1f,
													-1f, 1f, 0f, 0f,
													1f, 1f, 1f, 0f
													};
    private static final float[] quadVertices2 = { -1f, -1f, 0f, 0f,
													1f, -1f, 1f, 0f,
													-1f, 1f, 0f, 1f,
													1f, 1f, 1f, 1f
													};
    /**
     * Two triangles over the four vertices that share the 0-3 diagonal.
     */
    private int[] quadIndices = {0, 1, 3, 
            								3, 2, 0
    									};
    
    private float[][] identity= {{1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] scaleMatrix= {{1  , 0, 0, 0 }, { 0, 1,  0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] identityMatrix = {{1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
    				{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] modelMatrix = new float[4][4];
    private float[][] combined= new float[4][4];
    private float[][] flipXMatrix = {{-1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] flipYMatrix = {{1, 0, 0, 0 }, { 0, -1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] flipMatrix = {{-1, 0, 0, 0 }, { 0, -1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
	private double quarterTurn= Math.PI / 2.0;
	/**
	 * In float, cos(PI/2) is about 6.1e-17, not exactly 0, and sin is 1.
	 */
	private float cosQuarterTurn= (float)Math.cos(quarterTurn);
	private float sinQuarterTurn= (float)Math.sin(quarterTurn);
	private float[][] rotationMatrix = {{cosQuarterTurn, sinQuarterTurn, 0, 0 }, { -sinQuarterTurn, cosQuarterTurn, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
	private double negQuarterTurn= (Math.PI / 2.0) * -1;
	private float cosNegQuarterTurn= (float)Math.cos(negQuarterTurn);
	private float sinNegQuarterTurn= (float)Math.sin(negQuarterTurn);
	private float[][] rotateCounterClockwiseMatrix = {{cosNegQuarterTurn, sinNegQuarterTurn, 0, 0 }, { -sinNegQuarterTurn, cosNegQuarterTurn, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] finalMatrix= new float[4][4]; 
    private float[] glMatrix= new float[16]; 
    
    int bufferName;
    int overlayProgram;
    
	IntBuffer vertexArrays= IntBuffer.allocate(2);
	IntBuffer elementBuffer= IntBuffer.allocate(1);
	IntBuffer vertexBuffers= IntBuffer.allocate(2);
	IntBuffer textures= IntBuffer.allocate(2);
    int renderCount = 0;
    private float[] pixelFloats; 
    private float[][] colors;
    
    public static final String isOpenGL4String = "isOpenGL4String";
    public static final String isOpenGL3String = "isOpenGL3String";
    public static final String isOpenGL2String = "isOpenGL2String";
    public static String glCapability;
     
    private int drawWidth, drawHeight;
    private int imageHeight2;
    private int imageHeight3;
    private int pixelType;

    private boolean dragging;
    
    private int pressX;
    private int pendingWidth, pendingHeight;
    private int lastMouseX;

    public static ScrollbarListener canvasController;

    public static boolean exportEnabled;
    public static double canvasWidth;
    public static double baseScale;
    public static int bitsPerPixel;
    public static int numColorComponents;
    public static int dataType;
    public static int channelCount;
    public static int fitWidth, fitHeight;
    public static int imageWidth = 1;
    public static int imageHeight = 1;

    public int canvasWidth2, canvasHeight;
    
    double dragStartX, dragStartY;
    public static double fitScale = 1.0;
    public static double scaleY = 1.0;
    
    static int offsetX;
	static int offsetY;

    public static int orientationCount;
    public int currentOrientation;
    public static int rotationDegrees;
    public static String imagePath;
    
    private Point lastMousePoint;

	private int clickX;
	private int clickY;

    public boolean isFitToWindow = false;
    
    boolean isAnimating = false;
    
    GLCanvas canvas;
	
    private boolean dirty;
    private boolean flipY;

	private double scaleX;
	private double scaleY2;

	double dragOffsetX = 0;
	double dragOffsetY = 0;
	
	double dragLastX;
	double dragLastY;
	
	public static int viewWidth;
	public static int viewHeight;
	
	private double contentWidth;
	private double contentHeight;
	
	private float[] scaleFactors;
	private int waitTicks = 0;
	private boolean isReadyToRefresh = false;
	private boolean isRefreshPending = false;
	public boolean isRunning;
	public static String defaultStatusText;
	boolean isMirroredH;
	boolean isMirroredV;
	private double canvasX;
	private double canvasY;
	
	boolean isInitialized;
	int glMajor = 1;
	int glMinor = 1;

	// Copies finalMatrix into glMatrix in column-major order
	private void copyToGlMatrix() {
	glMatrix[0]= finalMatrix[0][0];
	glMatrix[1]= finalMatrix[1][0];
	glMatrix[2]= finalMatrix[2][0];
	glMatrix[3]= finalMatrix[3][0];
	glMatrix[4]= finalMatrix[0][1];
	glMatrix[5]= finalMatrix[1][1];
	glMatrix[6]= finalMatrix[2][1];
	glMatrix[7]= finalMatrix[3][1];
	glMatrix[8]= finalMatrix[0][2];
	glMatrix[9]= finalMatrix[1][2];
	glMatrix[10]= finalMatrix[2][2];
	glMatrix[11]= finalMatrix[3][2];
	glMatrix[12]= finalMatrix[0][3];
	glMatrix[13]= finalMatrix[1][3];
	glMatrix[14]= finalMatrix[2][3];
	glMatrix[15]= finalMatrix[3][3];
	}
	
	public void openImage(BufferedImage img, int orientations, String defaultStatus, int rotation, String path) {
		MainWindow.imageLoading = true;
		MainWindow.previewRendered = false;
		exportEnabled = false;
		MainWindow.cachedPreview = null;
        defaultStatusText = defaultStatus;
        orientationCount = orientations;
        rotationDegrees = rotation;
        imagePath = path;

        // With the box cleared, the view starts unrotated (1). Otherwise it starts at the image's
        // own orientation.
        if(!AstroPixelProcessor.applyOrientationCheckBox.isSelected()) {
        	currentOrientation = 1;
        } else {
        	currentOrientation = orientationCount;
        }
        
        // image is assigned only after loadImage returns, so during loadImage the static field
        // still holds the previous image. For a null img, imageLoading is left true, and run()
        // skips refreshes until it is cleared.
        if (img != null) {
            loadImage(img);
            image = img;
            MainWindow.imageLoaded = true;
            if(AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
        		MainWindow.zoomFactor = 1.0;
        	} else if(!AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
        	}
        	// One-shot flag: it is cleared after use, so it resets zoom for only the next load.
        	if (MainWindow.resetZoomOnLoad) {
        		MainWindow.zoomFactor = 1.0;
        		MainWindow.resetZoomOnLoad = false;
        	}

            MainWindow.imageCanvas.display();
            SwingUtilities.invokeLater(new StatusUpdateTask2(this));
        }
    }
    
	private void refreshImage() {
        if(!AstroPixelProcessor.applyOrientationCheckBox.isSelected()) {
        	currentOrientation = 1;
        } else {
        	currentOrientation = orientationCount;
        }

        if (image != null) {
    		MainWindow.imageLoading = true;
    		MainWindow.previewRendered = false;
        	exportEnabled = false;
            loadImage(image);
            MainWindow.imageLoaded = true;
            SwingUtilities.invokeLater(new ResetZoomTask(this));
        } else {
        	// With no image, the pixel data is dropped as well, so a stale buffer is not drawn.
        	pixelBuffer = null;
            image = null;
            exportEnabled = false;
            SwingUtilities.invokeLater(new NoImageViewerRefreshTask(this));
        } 
	}

    public void toggleOrientation() {
        // Switches only between 1 and orientationCount. With the apply-orientation box selected,
        // the view stays at orientationCount. Any other current value changes nothing, but the
        // change flag and the refresh below still happen.
        if (currentOrientation == 1) {
            currentOrientation = orientationCount;
            applyTransform(orientationCount, false); // only forward
        } else if (currentOrientation == orientationCount) {
            if (!AstroPixelProcessor.applyOrientationCheckBox.isSelected()) {
                currentOrientation = 1;
                applyTransform(orientationCount, true); // invert back
            }
        }
        MainWindow.orientationChanged = true;
        SwingUtilities.invokeLater(new ImageViewerRefreshTask(this));
    }
    
    /**
     * Returns without touching regions or selections when the original size is unknown.
     * appliedOrientation makes repeated calls no-ops: a forward call for an orientation already
     * applied, or an inverse call when already back at 1, changes nothing. This keeps coordinates
     * from being flipped twice.
     */
    private void applyTransform(int orientation, boolean inverse) {
        if (MainWindow.originalWidth == 0 || MainWindow.originalHeight == 0) return;

        // Prevent double-inverting
        if (inverse) {
            if (MainWindow.appliedOrientation == 1) return; // already inverted
            MainWindow.appliedOrientation = 1;
        } else {
            if (MainWindow.appliedOrientation == orientation) return; // already applied
            MainWindow.appliedOrientation = orientation;
        }

        AffineTransform transform = ImageViewerCanvas.orientationTransform(orientation, MainWindow.originalWidth, MainWindow.originalHeight, inverse);

        // Map each stored region (x1, x2, y1, y2 at indices 4..7) through the transform
        if (MainWindow.regionList != null) {
            double[] matrix = new double[6];
            transform.getMatrix(matrix);
            // getMatrix fills {m00,m10,m01,m11,m02,m12}, so x' = m[0]x + m[2]y + m[4]. A flip or
            // rotation can reverse the order of the corners. With width 100, x1=10, x2=30 map to
            // 90, 70 and are swapped to 70, 90, which keeps x1<=x2 and y1<=y2.
            for (int index = 0; index < MainWindow.regionList.size(); index++) {
                double[] region = (double[]) MainWindow.regionList.get(index);
                double x1 = matrix[0] * region[4] + matrix[2] * region[6] + matrix[4];
                double y1 = matrix[1] * region[4] + matrix[3] * region[6] + matrix[5];
                double x2 = matrix[0] * region[5] + matrix[2] * region[7] + matrix[4];
                double y2 = matrix[1] * region[5] + matrix[3] * region[7] + matrix[5];
                if (x2 < x1) {
                    double swap = x2;
                    x2 = x1;
                    x1 = swap;
                }
                if (y2 < y1) {
                    double swap = y2;
                    y2 = y1;
                    y1 = swap;
                }
                region[4] = x1;
                region[5] = x2;
                region[6] = y1;
                region[7] = y2;
            }
        }

        // Map both selection rectangles through the transform
        if (!MainWindow.selectionLocked && MainWindow.selectionActive) {
            double[] matrix = new double[6];
            transform.getMatrix(matrix);
            double x1 = matrix[0] * MainWindow.selectionX1 + matrix[2] * MainWindow.selectionY1 + matrix[4];
            double y1 = matrix[1] * MainWindow.selectionX1 + matrix[3] * MainWindow.selectionY1 + matrix[5];
            double x2 = matrix[0] * MainWindow.selectionX2 + matrix[2] * MainWindow.selectionY2 + matrix[4];
            double y2 = matrix[1] * MainWindow.selectionX2 + matrix[3] * MainWindow.selectionY2 + matrix[5];
            if (x2 < x1) {
                double swap = x2;
                x2 = x1;
                x1 = swap;
            }
            if (y2 < y1) {
                double swap = y2;
                y2 = y1;
                y1 = swap;
            }
            MainWindow.selectionX1 = (int) Math.round(x1);
            MainWindow.selectionX2 = (int) Math.round(x2);
            MainWindow.selectionY1 = (int) Math.round(y1);
            MainWindow.selectionY2 = (int) Math.round(y2);
            double savedX1 = matrix[0] * MainWindow.savedSelectionX1 + matrix[2] * MainWindow.savedSelectionY1 + matrix[4];
            double savedY1 = matrix[1] * MainWindow.savedSelectionX1 + matrix[3] * MainWindow.savedSelectionY1 + matrix[5];
            double savedX2 = matrix[0] * MainWindow.savedSelectionX2 + matrix[2] * MainWindow.savedSelectionY2 + matrix[4];
            double savedY2 = matrix[1] * MainWindow.savedSelectionX2 + matrix[3] * MainWindow.savedSelectionY2 + matrix[5];
            if (savedX2 < savedX1) {
                double swap = savedX2;
                savedX2 = savedX1;
                savedX1 = swap;
            }
            if (savedY2 < savedY1) {
                double swap = savedY2;
                savedY2 = savedY1;
                savedY1 = swap;
            }
            MainWindow.savedSelectionX1 = (int) Math.round(savedX1);
            MainWindow.savedSelectionX2 = (int) Math.round(savedX2);
            MainWindow.savedSelectionY1 = (int) Math.round(savedY1);
            MainWindow.savedSelectionY2 = (int) Math.round(savedY2);
        }
    }
    
    /**
     * Orientation codes 1..8; any other value falls back to 1, the identity. width and height are
     * the unrotated size, so codes 5..8 map into a height-by-width area. AffineTransform applies
     * concatenated steps to points last-first. Case 2, width 100: x=10 becomes -(10-100)=90. Case
     * 6, height 50: point (10,20) is rotated to (-20,10), then shifted to (30,10).
     */
    public static AffineTransform orientationTransform(int orientation, int width, int height, boolean inverse) {
	    AffineTransform baseTransform = new AffineTransform();
	    if (orientation < 1 || orientation > 8) {
	        orientation = 1; // fallback to default
	    }
	
	    switch (orientation) {
	        case 2: // Horizontal flip
	            baseTransform.scale(-1.0, 1.0);
	            baseTransform.translate(-width, 0.0);
	            break;
	        case 3: // 180 rotation
	            baseTransform.translate(width, height);
	            baseTransform.rotate(Math.PI);
	            break;
	        case 4: // Vertical flip
	            baseTransform.scale(1.0, -1.0);
	            baseTransform.translate(0.0, -height);
	            break;
	        // No translation is needed: scaling gives (-x,y), and rotating by -PI/2 turns that
	        // into (y,x), which stays in range.
	        case 5: // Transpose (main diagonal flip)
	            baseTransform.rotate(-Math.PI / 2);
	            baseTransform.scale(-1.0, 1.0);
	            break;
	        case 6: // 90 degree CW rotation
	            baseTransform.translate(height, 0.0);
	            baseTransform.rotate(Math.PI / 2);
	            break;
	        // Read last-first: (x,y) becomes (y,-x), then (y,w-x), then (y-h,w-x), and finally
	        // (h-y,w-x).
	        case 7: // Transverse (anti-diagonal flip)
	            baseTransform.scale(-1.0, 1.0);
	            baseTransform.translate(-height, 0.0);
	            baseTransform.translate(0.0, width);
	            baseTransform.rotate(3 * Math.PI / 2);
	            break;
	        case 8: // 90 degree CCW rotation
	            baseTransform.translate(0.0, width);
	            baseTransform.rotate(3 * Math.PI / 2);
	            break;
	        default:
	            break;
	    }

	    // Invert if needed
	    if (inverse) {
	        try {
	            baseTransform = baseTransform.createInverse();
	        } catch (NoninvertibleTransformException e) {
	            // should never happen for a full-rank affine matrix
	        }
	    }

	    return baseTransform;
	}

	public ImageViewerCanvas(GLCapabilities capabilities) {
    	super(capabilities);
		canvas = this;
        if(AstroPixelProcessor.glProfile.isGL4()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator();
        	glCapability = isOpenGL4String;
        } else if(AstroPixelProcessor.glProfile.isGL3()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator();
            glCapability = isOpenGL3String;
        } else if(AstroPixelProcessor.glProfile.isGL2()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator();
            glCapability = isOpenGL2String;
        }

		// Records whether this canvas uses the OpenGL bottom-left origin.
		flipY = canvas.isGLOriented();
    	
        setFocusable(false);
        
        scaleFactors = new float[2];
        scaleFactors[0] = 1.0f;
        scaleFactors[1] = 1.0f;
        
        canvas.addMouseListener(this);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);

        // The shared mouse handler listens alongside this canvas's own listeners, and only when
        // enabled.
        if(ImageMouseHandler.enabled) {
			canvas.addMouseListener(MainWindow.imageMouseHandler);
			canvas.addMouseMotionListener(MainWindow.imageMouseHandler);
        }
        exportEnabled = false;
        canvas.setBackground(Color.BLACK);
        canvasController = new ScrollbarListener(this);
        // Scrollbars stay hidden, with an empty 0..0 range, until an image sets real extents.
        AstroPixelProcessor.horizontalScrollBar.setVisible(false);
        AstroPixelProcessor.verticalScrollBar.setVisible(false);
        AstroPixelProcessor.horizontalScrollBar.setMinimum(0);
        AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        AstroPixelProcessor.verticalScrollBar.setMinimum(0);
        AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        isInitialized = false;
        // run() requires viewerReady true and imageLoading false before it refreshes.
        MainWindow.viewerReady = true;
        MainWindow.imageLoading = false;

        isRunning = true;
        Thread thread = new Thread(this);
        // The pool executes the Thread as a Runnable, so run() executes on a pool thread.
        AstroPixelProcessor.secondaryExecutor.execute(thread);
	}
	
	/**
	 * Restarts the countdown on every call, so a burst of calls gives one refresh. run() adds 1
	 * every 100 ms and fires once the count exceeds 3. Starting from 0, the filter runs on the
	 * fifth tick, about 500 ms later.
	 */
	public void scheduleRefresh(int tick) {
		isReadyToRefresh = true;
		this.waitTicks = tick;
		isRefreshPending = true;
	}
	
	@Override
	public void run() {
		while (isRunning) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				isRunning = false;
			}
			if (MainWindow.imageLoading == false && MainWindow.viewerReady == true) {
				if (ImageViewerCanvas.image != null) {
					if (isReadyToRefresh) {
						if (isRefreshPending) {
						    if (waitTicks > 3) {
								MainWindow.previewRendered = false;
					    	    submitPreviewFilter();
					    	    isRefreshPending = false;
					    	    isReadyToRefresh = false;
						    }
						    waitTicks++;
						}
					}
				}
			}
			// Stops this loop before a replacement viewer is started on the event thread, so two
			// loops do not keep polling.
			if (AstroPixelProcessor.restartViewer == true) {
				isRunning = false;
				ImageViewerManager.startViewerOnEventThread();
			}
		}
	}
	
	/**
	 * Nothing happens in previewModes[4] or for any mode outside indices 0..3. At most one
	 * HistogramTask is outstanding: an unfinished one is cancelled with interruption before the
	 * new one is submitted.
	 */
	private void submitPreviewFilter() {
        if (!MainWindow.previewMode.equals(AstroPixelProcessor.previewModes[4])) {
        	if (MainWindow.previewMode.equals(AstroPixelProcessor.previewModes[0]) || 
        			MainWindow.previewMode.equals(AstroPixelProcessor.previewModes[1]) ||
        			MainWindow.previewMode.equals(AstroPixelProcessor.previewModes[2]) ||
        			MainWindow.previewMode.equals(AstroPixelProcessor.previewModes[3])) {
        		if (MainWindow.previewFuture == null) {
        			MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
        		} else if (MainWindow.previewFuture != null) {
        			if (MainWindow.previewFuture.isDone()) {
            			MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
        			} else {
        				if (MainWindow.previewFuture.isDone() == false) {
    						MainWindow.previewFuture.cancel(true);
    						MainWindow.previewFuture = AstroPixelProcessor.secondaryExecutor.submit(new HistogramTask());
    					}
        			}
        		}
        	}
        }
	}

	public void updateView(){
    	if(AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
    		MainWindow.zoomFactor = 1.0;
    	} else if(!AstroPixelProcessor.resetZoomCheckBox.isSelected()) {

    	}
		if (MainWindow.resetZoomOnLoad) {
			MainWindow.zoomFactor = 1.0;
			MainWindow.resetZoomOnLoad = false;
		}
        // The flag is set before the task is queued so the task sees the request.
        MainWindow.redrawRequested = true;
        SwingUtilities.invokeLater(new ImageViewerRedrawTask(this));
	}
}
