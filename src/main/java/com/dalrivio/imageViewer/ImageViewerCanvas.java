/*
 * Shows one image as an OpenGL texture and keeps its zoom, pan, orientation and overlay outlines
 * in step with the main window. openImage or refreshImage wraps the raster as pixelBuffer and
 * clears exportEnabled. The next display call then runs updateLayout and setupViewport, uploads
 * the texture, builds the transform in applyTransform, draws the image quad, and finally draws
 * whichever boxes, circle or selection outlines apply. GL4 and GL3 draw with shader programs and
 * vertex arrays, GL2 with fixed-function matrices, chosen by the static glCapability string. Mouse
 * handlers pan through the scrollbars and report pixel values, and a polling thread submits
 * preview histogram work after a short delay.
 */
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
import com.dalrivio.algebra.MatrixOperations;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.algebra.MatrixUtils;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * One instance is the drawable and also its own GL, mouse and Runnable listener. Much of its state
 * is static or lives on MainWindow and AstroPixelProcessor, so other classes read and change it
 * directly, and the GL callbacks pick those changes up on the next frame.
 */
public class ImageViewerCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

	private static final int zoomSteps = 5;
	private static final double zoomFractionIn = 1.3;
	/**
	 * The out factor is the reciprocal of the in factor (1 / 1.3 ≈ 0.769). One step in followed by
	 * one step out therefore returns the zoom to where it started, apart from floating-point
	 * rounding.
	 */
	private static final double zoomFractionOut = 0.7692307692307692; // (1.0/1.3)
	
    /**
     * Static, so every caller shares the same pixel data. loadImage fills it by wrapping the
     * raster's backing array. display passes it to glTexImage2D only while exportEnabled is false.
     * It is set to null when no image is held and on dispose.
     */
    public static Buffer pixelBuffer;
    /**
     * Kept after the upload because mouseMoved samples pixel values from its raster and
     * refreshImage reloads from it. A null value makes refreshImage clear the view instead.
     */
    public static BufferedImage image;

    /**
     * Four vertices of a full-screen quad, each stored as x, y, u, v. The texture v coordinate is
     * 1 on the bottom edge and 0 on the top, and init uploads this set when flipY is true. With a
     * 16-byte stride, the position sits at byte 0 and the texture coordinate at byte 8.
     */
    private static final float[] quadVertices = { -1f, -1f, 0f, 1f,
													1f, -1f, 1f, 1f,
													-1f, 1f, 0f, 0f,
													1f, 1f, 1f, 0f
													};
    /**
     * Same positions as quadVertices, but v runs from 0 at the bottom to 1 at the top. init
     * uploads this set when flipY is false.
     */
    private static final float[] quadVertices2 = { -1f, -1f, 0f, 0f,
													1f, -1f, 1f, 0f,
													-1f, 1f, 0f, 1f,
													1f, 1f, 1f, 1f
													};
    /**
     * The vertices are ordered bottom-left, bottom-right, top-left, top-right. Triangles 0-1-3 and
     * 3-2-0 share the diagonal from bottom-left to top-right and together cover the quad with six
     * indices, the count passed to glDrawElements.
     */
    private int[] quadIndices = {0, 1, 3, 
            								3, 2, 0
    									};
    
    /**
     * Never written in this class. It serves as the right-hand operand where a product only needs
     * to reproduce the other matrix, such as scaleMatrix times identity in setupViewport.
     */
    private float[][] identity= {{1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    /**
     * setupViewport overwrites diagonal entries [0][0] and [1][1] with the zoomed image size over
     * the canvas size, swapped for quarter-turn orientations. The rest stays identity.
     */
    private float[][] scaleMatrix= {{1  , 0, 0, 0 }, { 0, 1,  0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    /**
     * Although it starts as identity, this holds the pan translation. applyTransform writes
     * entries [0][3] and [1][3] on every frame while zoomed in. At zoom 1 or below, finalMatrix is
     * taken from combined without it.
     */
    private float[][] identityMatrix = {{1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
    				{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    /**
     * The scale-only matrix built by setupViewport. applyTransform multiplies the orientation
     * matrices onto its left to form combined.
     */
    private float[][] modelMatrix = new float[4][4];
    private float[][] combined= new float[4][4];
    /**
     * These negate x, y, or both. flipMatrix equals a half turn, so orientation 3 uses it
     * directly.
     */
    private float[][] flipXMatrix = {{-1, 0, 0, 0 }, { 0, 1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] flipYMatrix = {{1, 0, 0, 0 }, { 0, -1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    private float[][] flipMatrix = {{-1, 0, 0, 0 }, { 0, -1, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
	private double quarterTurn= Math.PI / 2.0;
	private float cosQuarterTurn= (float)Math.cos(quarterTurn);
	private float sinQuarterTurn= (float)Math.sin(quarterTurn);
	/**
	 * With a quarter turn the cosine is about zero after float rounding and the sine is 1. The
	 * upper-left block is then {{0, 1}, {−1, 0}}, which maps a column vector (x, y) to (y, −x).
	 */
	private float[][] rotationMatrix = {{cosQuarterTurn, sinQuarterTurn, 0, 0 }, { -sinQuarterTurn, cosQuarterTurn, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
	private double negQuarterTurn= (Math.PI / 2.0) * -1;
	private float cosNegQuarterTurn= (float)Math.cos(negQuarterTurn);
	private float sinNegQuarterTurn= (float)Math.sin(negQuarterTurn);
	/**
	 * The negative quarter turn gives {{0, −1}, {1, 0}}, mapping (x, y) to (−y, x). applyTransform
	 * uses it only for orientation 8.
	 */
	private float[][] rotateCounterClockwiseMatrix = {{cosNegQuarterTurn, sinNegQuarterTurn, 0, 0 }, { -sinNegQuarterTurn, cosNegQuarterTurn, 0, 0 }, 
			{ 0, 0, 1, 0 }, { 0, 0, 0, 1 }};
    /**
     * finalMatrix is the row-indexed result of applyTransform. glMatrix holds the same sixteen
     * values laid out column by column for glUniformMatrix4fv.
     */
    private float[][] finalMatrix= new float[4][4]; 
    private float[] glMatrix= new float[16]; 
    
    /**
     * Program id of the linked image shader. linkProgram returns it in init, and it is made
     * current before the image quad is drawn.
     */
    int bufferName;
    /**
     * Program id of the outline shader. Its inputColor uniform sets the colour of each box, circle
     * or cross line drawn over the image.
     */
    int overlayProgram;
    
	/**
	 * Each buffer holds two names. Index 0 is the image quad's vertex array and buffer, set up
	 * once in init. Index 1 is used for overlay outlines, whose buffer is refilled with new
	 * vertices on every frame that draws one.
	 */
	IntBuffer vertexArrays= IntBuffer.allocate(2);
	IntBuffer elementBuffer= IntBuffer.allocate(1);
	IntBuffer vertexBuffers= IntBuffer.allocate(2);
	/**
	 * Texture index 0 carries the image. display deletes and regenerates both names before every
	 * upload.
	 */
	IntBuffer textures= IntBuffer.allocate(2);
    /**
     * Serves both as the offset from GL_TEXTURE0 and as the value given to the tex sampler
     * uniform. The shader reads the unit the texture was bound to only while the two stay equal.
     */
    int renderCount = 0;
    /**
     * Scratch arrays rebuilt inside display. pixelFloats holds overlay vertices as x, y pairs in
     * normalized device coordinates, and colors holds one RGB triple per selection box.
     */
    private float[] pixelFloats; 
    private float[][] colors;
    
    /**
     * The GL branches compare glCapability with string literals equal to these values, not with
     * the constants themselves. Changing a value here therefore breaks every branch test.
     */
    public static final String isOpenGL4String = "isOpenGL4String";
    public static final String isOpenGL3String = "isOpenGL3String";
    public static final String isOpenGL2String = "isOpenGL2String";
    /**
     * Set in the constructor from the chosen profile. init, display, dispose, updateLayout and
     * loadImage all pick their code path by comparing it.
     */
    public static String glCapability;
     
    /**
     * internalFormat, pixelFormat and pixelType come from loadImage and go unchanged to
     * glTexImage2D. The texture size equals the raster size, with no tiling or downscaling.
     */
    private int internalFormat, textureWidth;
    private int textureHeight;
    private int pixelFormat;
    private int pixelType;

    /**
     * True between a press and a release. mouseDragged pans only while it is set.
     */
    private boolean dragging;
    
    /**
     * Drag anchors stored by mousePressed: pressX is the press x, pendingWidth the press y,
     * pendingHeight the horizontal scrollbar value and lastMouseX the vertical scrollbar value at
     * that moment.
     */
    private int pressX;
    private int pendingWidth, pendingHeight;
    private int lastMouseX;

    /**
     * The scroll listener that mouseDragged calls directly with constructed adjustment events.
     * Drag panning therefore goes through the same listener as moving a scrollbar.
     */
    public static ScrollbarListener canvasController;

    /**
     * Marks that the current pixels have reached the GPU. openImage and refreshImage clear it, and
     * display uploads the texture while it is false and then sets it. Mouse tracking, clicks,
     * wheel zoom and drag panning all require it to be true.
     */
    public static boolean exportEnabled;
    /**
     * Width in screen pixels of the zoomed image as displayed, computed in updateLayout as
     * fitScale × zoomLevel × displayed width. The displayed width is imageHeight for orientations
     * 5 to 8.
     */
    public static double canvasWidth;
    /**
     * Height in screen pixels of the zoomed image as displayed, the counterpart of canvasWidth.
     * The overlay conversions divide by it.
     */
    public static double baseScale;
    public static int bitsPerPixel;
    public static int numColorComponents;
    /**
     * dataType holds a DataBuffer type constant and channelCount the raster's band count. Both are
     * read from the loaded image, and display and mouseMoved branch on them.
     */
    public static int dataType;
    public static int channelCount;
    /**
     * canvasWidth and baseScale rounded up to whole pixels. updateLayout compares them with the
     * canvas size to get the overflow and the letterbox offsets.
     */
    public static int fitWidth, fitHeight;
    /**
     * Starting at 1 means the ratios in updateLayout divide by a non-zero size before any image
     * has been loaded.
     */
    public static int imageWidth = 1;
    public static int imageHeight = 1;

    /**
     * The canvas component's own width and height in layout units, refreshed at the start of
     * updateLayout.
     */
    public int canvasWidth2, canvasHeight;
    
    /**
     * Canvas size over image size per axis. fitScale is the smaller of the two, the scale at which
     * the whole image fits, and zoomLevel multiplies it.
     */
    double widthRatio, heightRatio;
    public static double fitScale = 1.0;
    public static double scaleY = 1.0;
    
    /**
     * Letterbox margins: half the unused canvas space on an axis where the zoomed image is
     * smaller, otherwise 0. Pan shifts and scroll offsets apply only on an axis whose offset is 0.
     */
    static int offsetX;
	static int offsetY;

    /**
     * transformCode is the orientation code that came with the image, 1 to 8 as in
     * orientationTransform. currentOrientation is what is shown now, either 1 or transformCode.
     */
    public static int transformCode;
    public int currentOrientation;
    public static int displayMode;
    public static String filterName;
    
    private Point lastMousePoint;

	/**
	 * The image pixel under the cursor at the last mouseMoved, in raw image orientation.
	 * mouseClicked uses it in comet mode, so a click acts on the last tracked hover position.
	 */
	private int clickX;
	private int clickY;

    public boolean isFitToWindow = false;
    
    boolean isAnimating = false;
    
    GLCanvas canvas;
	
    /**
     * Set by reshape. The next display rebuilds layout and viewport, then clears it.
     */
    private boolean dirty;
    /**
     * The isGLOriented result captured at construction. It chooses quadVertices or quadVertices2
     * and decides whether overlay y coordinates are negated in every draw branch.
     */
    private boolean flipY;

	/**
	 * Zoomed image size over canvas size per axis. A value of 2 means the image spans twice the
	 * canvas, so the quad is scaled out to ±2 in normalized device coordinates.
	 */
	private double scaleX;
	private double scaleY2;

	double startZoom = 0;
	double targetZoom = 0;
	
	/**
	 * Current pan in the units of the active GL path, running from −maxPanX to maxPanX, with 0
	 * meaning the view is centred.
	 */
	double panX;
	double panY;
	
	/**
	 * How many screen pixels the zoomed image exceeds the canvas by on each axis. A value of 0 or
	 * less means no scrolling on that axis.
	 */
	public static int overflowWidth;
	public static int overflowHeight;
	
	/**
	 * The pan at which the image edge meets the canvas edge, computed in updateLayout. For GL3 and
	 * GL4 it works out to 1 − 1/scaleX, for example 0.5 when the image is twice the canvas width.
	 * GL2 uses half of that.
	 */
	private double maxPanX;
	private double maxPanY;
	
	/**
	 * Surface pixels per layout unit for x and y, filled by updateSurfaceScale. The viewport
	 * multiplies the canvas size by these so a high-density screen is fully covered.
	 */
	private float[] scaleFactors;
	/**
	 * Settle-delay state for preview rendering. scheduleRefresh arms it, and run fires
	 * submitPreviewFilter once waitTicks has counted past 3.
	 */
	private int waitTicks = 0;
	private boolean isReadyToRefresh = false;
	private boolean isRefreshPending = false;
	/**
	 * Keeps the polling loop in run alive. It is cleared on interruption or when the viewer
	 * restarts.
	 */
	public boolean isRunning;
	public static String defaultStatusText;
	/**
	 * Requests read by applyTransform. syncPanFromScroll recomputes the pan from the stored scroll
	 * values and is then cleared. syncScrollFromPan pushes the pan into the scrollbars and is left
	 * set.
	 */
	boolean syncScrollFromPan;
	boolean syncPanFromScroll;
	/**
	 * Cursor position in zoomed-image pixels, after the letterbox offset is removed or the scroll
	 * value is added.
	 */
	private double canvasX;
	private double canvasY;
	
	/**
	 * Gate for wheel zoom. mouseWheelMoved queues a zoom task only while this is false and sets it
	 * at once, so later wheel events are dropped until it is cleared again. Within this class only
	 * the constructor clears it.
	 */
	boolean isInitialized;
	/**
	 * Digits parsed from the shading language version string in the GL3 branch of init. They stay
	 * 1 when parsing fails.
	 */
	int glMajor = 1;
	int glMinor = 1;

	// Copies finalMatrix into glMatrix in column-major order
	private void copyToGlMatrix() {
	// Entry [r][c] goes to index 4 × c + r. The pan translation in column 3 therefore lands at
	// indices 12 and 13, where glUniformMatrix4fv with transpose false expects a translation.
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
	
	/**
	 * Entry point for a newly loaded image. Flags are cleared first so the polling thread and
	 * display treat the viewer as loading and the texture as stale. The orientation follows the
	 * keep-orientation box. With a non-null image the raster is wrapped, the zoom may be reset,
	 * and the canvas is asked to render before a status update is queued on the event thread. A
	 * null image only updates the flags and names.
	 */
	public void openImage(BufferedImage img, int newTransformCode, String defaultStatus, int newDisplayMode, String newFilterName) {
		MainWindow.imageLoading = true;
		MainWindow.previewRendered = false;
		exportEnabled = false;
		MainWindow.cachedPreview = null;
        defaultStatusText = defaultStatus;
        transformCode = newTransformCode;
        displayMode = newDisplayMode;
        filterName = newFilterName;

        // With the box unselected the image is shown as stored, orientation 1. With it selected
        // the image is shown turned by transformCode.
        if(!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
        	currentOrientation = 1;
        } else {
        	currentOrientation = transformCode;
        }
        
        if (img != null) {
            // loadImage receives img directly. Its assignments of null to image only change its
            // own parameter, so the field is set just after and stays available for mouse
            // tracking.
            loadImage(img);
            image = img;
            MainWindow.imageLoaded = true;
            // Either check can set the zoom to 1. The box does so on every load, while
            // resetZoomOnLoad does so once and is then cleared.
            if(AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
        		MainWindow.zoomLevel = 1.0;
        	} else if(!AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
        	}
        	if (MainWindow.resetZoomOnLoad) {
        		MainWindow.zoomLevel = 1.0;
        		MainWindow.resetZoomOnLoad = false;
        	}

            // Asks the canvas to render while exportEnabled is still false, so the texture upload
            // happens in that frame. The status text follows later on the event thread.
            MainWindow.imageViewerCanvas.display();
            SwingUtilities.invokeLater(new StatusUpdateTask2(this));
        }
    }
    
	/** Rebuilds the shown image from the loaded one, in the orientation the keep-orientation box asks for. */
	public void loadPreview() {
		refreshImage();
	}

	/**
	 * Reloads the stored image into the texture path and leaves the zoom handling to
	 * ResetZoomTask. With no stored image it drops the pixel data and queues a refresh of the
	 * empty view. init calls this method, so a newly created GL context receives the current
	 * image.
	 */
	private void refreshImage() {
        if(!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
        	currentOrientation = 1;
        } else {
        	currentOrientation = transformCode;
        }

        if (image != null) {
    		MainWindow.imageLoading = true;
    		MainWindow.previewRendered = false;
        	exportEnabled = false;
            // exportEnabled was just cleared, so the next display uploads this buffer as a fresh
            // texture.
            loadImage(image);
            MainWindow.imageLoaded = true;
            SwingUtilities.invokeLater(new ResetZoomTask(this));
        } else {
        	pixelBuffer = null;
            image = null;
            exportEnabled = false;
            SwingUtilities.invokeLater(new NoImageViewerRefreshTask(this));
        } 
	}

    /**
     * Switches the view between stored and oriented display. applyTransform keeps the region list
     * and selection rectangles on the same image places, and then a refresh is queued on the event
     * thread.
     */
    public void toggleOrientation() {
        // Switches only between 1 and transformCode. With the apply-orientation box selected,
        // the view stays at transformCode. Any other current value changes nothing, but the
        // change flag and the refresh below still happen.
        if (currentOrientation == 1) {
            currentOrientation = transformCode;
            applyTransform(transformCode, false); // only forward
        } else if (currentOrientation == transformCode) {
            if (!AstroPixelProcessor.keepOrientationCheckBox.isSelected()) {
                currentOrientation = 1;
                applyTransform(transformCode, true); // invert back
            }
        }
        // refreshRequested makes the next display rebuild layout and viewport, which picks up the
        // swapped width and height of a quarter-turn orientation.
        MainWindow.refreshRequested = true;
        SwingUtilities.invokeLater(new ImageViewerRefreshTask(this));
    }
    
    /**
     * Moves stored image-space rectangles between raw and oriented coordinates.
     * MainWindow.appliedOrientation records which mapping the coordinates are currently in, so a
     * repeated forward or inverse call returns without changing anything. Nothing moves until the
     * original image size is known.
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

        // Width and height are the unoriented ones. The forward transform sends raw coordinates to
        // displayed ones, and the inverse sends them back.
        AffineTransform transform = ImageViewerCanvas.orientationTransform(orientation, MainWindow.originalWidth, MainWindow.originalHeight, inverse);

        // Map each stored region (x1, x2, y1, y2 at indices 4..7) through the transform
        if (MainWindow.regionList != null) {
            double[] matrix = new double[6];
            // getMatrix fills {m00, m10, m01, m11, m02, m12}. So x' = matrix[0]·x + matrix[2]·y +
            // matrix[4] and y' = matrix[1]·x + matrix[3]·y + matrix[5], as used below.
            transform.getMatrix(matrix);
            for (int index = 0; index < MainWindow.regionList.size(); index++) {
                double[] region = (double[]) MainWindow.regionList.get(index);
                double x1 = matrix[0] * region[4] + matrix[2] * region[6] + matrix[4];
                double y1 = matrix[1] * region[4] + matrix[3] * region[6] + matrix[5];
                double x2 = matrix[0] * region[5] + matrix[2] * region[7] + matrix[4];
                double y2 = matrix[1] * region[5] + matrix[3] * region[7] + matrix[5];
                // Flips and turns can reverse an axis, so the corners are reordered to keep x1 ≤
                // x2 and y1 ≤ y2. For orientation 2 with width 100, x from 10 to 30 maps to 90 to
                // 70 and is stored as 70 to 90.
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
            // The live selection is held in ints, so each corner is rounded. A locked or inactive
            // selection keeps its old coordinates.
            MainWindow.selectionX1 = (int) Math.round(x1);
            MainWindow.selectionX2 = (int) Math.round(x2);
            MainWindow.selectionY1 = (int) Math.round(y1);
            MainWindow.selectionY2 = (int) Math.round(y2);
            // The saved selection goes through the same mapping and reordering, so both rectangles
            // stay in one orientation.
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
     * Builds the transform from raw image coordinates to displayed ones for orientation codes 1 to
     * 8, for an image of the given width and height; codes outside that range give identity.
     * AffineTransform calls compose so the last call acts first on a point. Every case combines
     * flips, quarter or half turns and translations, so the determinant is ±1 and the inverse
     * exists.
     */
    public static AffineTransform orientationTransform(int orientation, int width, int height, boolean inverse) {
	    AffineTransform baseTransform = new AffineTransform();
	    if (orientation < 1 || orientation > 8) {
	        orientation = 1; // fallback to default
	    }
	
	    switch (orientation) {
	        case 2: // Horizontal flip
	            // The point is shifted by −width and then negated, giving x' = width − x.
	            baseTransform.scale(-1.0, 1.0);
	            baseTransform.translate(-width, 0.0);
	            break;
	        case 3: // 180 rotation
	            // The half turn comes first, then the shift: (x, y) → (width − x, height − y).
	            baseTransform.translate(width, height);
	            baseTransform.rotate(Math.PI);
	            break;
	        case 4: // Vertical flip
	            // The y axis is mirrored: y' = height − y.
	            baseTransform.scale(1.0, -1.0);
	            baseTransform.translate(0.0, -height);
	            break;
	        case 5: // Transpose (main diagonal flip)
	            // The scale acts first, then the −π/2 turn: (x, y) → (−x, y) → (y, x). This is a
	            // plain swap with no translation.
	            baseTransform.rotate(-Math.PI / 2);
	            baseTransform.scale(-1.0, 1.0);
	            break;
	        case 6: // 90 degree CW rotation
	            // The quarter turn sends (x, y) to (−y, x), and the shift by height gives (height
	            // − y, x). With width 100 and height 50, (0, 0) maps to (50, 0) and (100, 50) to
	            // (0, 100), so the result is height wide and width tall.
	            baseTransform.translate(height, 0.0);
	            baseTransform.rotate(Math.PI / 2);
	            break;
	        case 7: // Transverse (anti-diagonal flip)
	            // Read from the last call back: the 3π/2 turn gives (y, −x), the two shifts give
	            // (y − height, width − x), and the x negation gives (height − y, width − x).
	            baseTransform.scale(-1.0, 1.0);
	            baseTransform.translate(-height, 0.0);
	            baseTransform.translate(0.0, width);
	            baseTransform.rotate(3 * Math.PI / 2);
	            break;
	        case 8: // 90 degree CCW rotation
	            // (x, y) → (y, −x) → (y, width − x).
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

	/**
	 * Sets up the canvas for the profile the application chose. It wires its own listeners and the
	 * optional ImageMouseHandler, hides the scrollbars with an empty range, marks the viewer ready
	 * and starts the polling loop. init follows later, once the GL context exists.
	 */
	public ImageViewerCanvas(GLCapabilities capabilities) {
    	super(capabilities);
		canvas = this;
        // glCapability is static, so it keeps its earlier value when the profile matches none of
        // these three.
        if(AstroPixelProcessor.openGlProfile.isGL4()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 4" + System.lineSeparator();
        	glCapability = isOpenGL4String;
        } else if(AstroPixelProcessor.openGlProfile.isGL3()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 3" + System.lineSeparator();
            glCapability = isOpenGL3String;
        } else if(AstroPixelProcessor.openGlProfile.isGL2()){
            AstroPixelProcessor.logText = AstroPixelProcessor.logText + "IMAGE VIEWER: initializing OpenGL 2" + System.lineSeparator();
            glCapability = isOpenGL2String;
        }

		// Read once here. init uses it to choose the quad's texture coordinates, and every overlay
		// draw uses it to choose the sign of y.
		flipY = canvas.isGLOriented();
    	
        // The canvas does not take keyboard focus, so clicks on the image leave focus with other
        // controls.
        setFocusable(false);
        
        scaleFactors = new float[2];
        scaleFactors[0] = 1.0f;
        scaleFactors[1] = 1.0f;
        
        canvas.addMouseListener(this);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseWheelListener(this);

        // With the handler enabled it receives the same press and move events. mouseDragged then
        // leaves left-button drags to it.
        if(ImageMouseHandler.enabled) {
			canvas.addMouseListener(MainWindow.imageMouseHandler);
			canvas.addMouseMotionListener(MainWindow.imageMouseHandler);
        }
        exportEnabled = false;
        canvas.setBackground(Color.BLACK);
        canvasController = new ScrollbarListener(this);
        AstroPixelProcessor.glHorizontalScrollbar.setVisible(false);
        AstroPixelProcessor.glVerticalScrollbar.setVisible(false);
        // A minimum and maximum of 0 give an empty range until updateLayout sets the real
        // overflow.
        AstroPixelProcessor.glHorizontalScrollbar.setMinimum(0);
        AstroPixelProcessor.glHorizontalScrollbar.setMaximum(0);
        AstroPixelProcessor.glVerticalScrollbar.setMinimum(0);
        AstroPixelProcessor.glVerticalScrollbar.setMaximum(0);
        isInitialized = false;
        MainWindow.viewerReady = true;
        MainWindow.imageLoading = false;

        isRunning = true;
        // The executor runs the Thread object as a plain Runnable, and a Thread's run calls its
        // target. The polling loop therefore runs on the executor's worker.
        Thread thread = new Thread(this);
        AstroPixelProcessor.viewerExecutor.execute(thread);
	}
	
	/**
	 * Arms a delayed preview render. The tick sets the starting count, and run adds one per 100 ms
	 * pass and fires once the count exceeds 3. With tick 0 the passes see 0, 1, 2 and 3 and fire
	 * on the fifth, about half a second later. Calling again before then restarts the count, so a
	 * burst of calls yields one render.
	 */
	public void scheduleRefresh(int tick) {
		isReadyToRefresh = true;
		this.waitTicks = tick;
		isRefreshPending = true;
	}
	
	@Override
	public void run() {
		// Polls every 100 ms. The preview countdown advances only while no image is loading, the
		// viewer is ready and an image is held. The restart flag is checked on every pass
		// regardless.
		while (isRunning) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop after the current pass finishes.
				isRunning = false;
			}
			if (MainWindow.imageLoading == false && MainWindow.viewerReady == true) {
				if (ImageViewerCanvas.image != null) {
					if (isReadyToRefresh) {
						if (isRefreshPending) {
						    if (waitTicks > 3) {
					    	    // Both flags clear before the task is submitted, so one
					    	    // scheduleRefresh call yields one render. waitTicks keeps counting
					    	    // afterwards but has no effect until the flags are armed again.
					    	    isRefreshPending = false;
					    	    isReadyToRefresh = false;
								MainWindow.previewRendered = false;
					    	    submitPreviewFilter();
						    }
						    waitTicks++;
						}
					}
				}
			}
			// This loop ends, and the replacement viewer is started on the event thread.
			if (AstroPixelProcessor.restartViewer == true) {
				isRunning = false;
				ImageViewerManager.startViewerOnEventThread();
			}
		}
	}
	
	/**
	 * Nothing happens in previewFilterModes[4] or for any mode outside indices 0..3. At most one
	 * HistogramTask is outstanding: an unfinished one is cancelled with interruption before the
	 * new one is submitted.
	 */
	private void submitPreviewFilter() {
        if (!MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[4])) {
        	if (MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[0]) || 
        			MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[1]) ||
        			MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[2]) ||
        			MainWindow.previewFilterMode.equals(AstroPixelProcessor.previewFilterModes[3])) {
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

	/**
	 * Resets the zoom to 1 when either rule asks for it and queues a redraw on the event thread.
	 * Unlike openImage, it does not wrap new pixel data itself.
	 */
	public void updateView(){
    	if(AstroPixelProcessor.resetZoomCheckBox.isSelected()) {
    		MainWindow.zoomLevel = 1.0;
    	} else if(!AstroPixelProcessor.resetZoomCheckBox.isSelected()) {

    	}
		if (MainWindow.resetZoomOnLoad) {
			MainWindow.zoomLevel = 1.0;
			MainWindow.resetZoomOnLoad = false;
		}
        MainWindow.redrawRequested = true;
        SwingUtilities.invokeLater(new ImageViewerRedrawTask(this));
	}

    
    /**
     * Recomputes everything that depends on canvas size, image size, orientation and zoom: fit
     * scale, optional zoom snap, zoomed size, scrollbar ranges, letterbox offsets and pan limits.
     * display calls it before setupViewport whenever the layout is stale or a texture upload is
     * due.
     */
    public void updateLayout() {
        
        // scaleFactors is refreshed first so the viewport set up afterwards uses the current
        // screen density.
        updateSurfaceScale();
        
        // Values outside 1 to 8 fall back to 1, matching what applyTransform and
        // orientationTransform do.
        if ((currentOrientation < 1)||(currentOrientation > 8)) {
            currentOrientation = 1;// Reset 
        }
        
        // Show the scrollbars only while zoomed in
        boolean stateChanged = false;
        // The 1.01 threshold leaves a small band above 1 in which no scrollbars appear. A repaint
        // task is queued only when the visibility actually changes.
        if (MainWindow.zoomLevel > 1.01) {
            if (!AstroPixelProcessor.glHorizontalScrollbar.isVisible()) {
                AstroPixelProcessor.glHorizontalScrollbar.setVisible(true);
                AstroPixelProcessor.glVerticalScrollbar.setVisible(true);
                stateChanged = true;
            }
        } else {
            if (AstroPixelProcessor.glHorizontalScrollbar.isVisible()) {
                AstroPixelProcessor.glHorizontalScrollbar.setVisible(false);
                AstroPixelProcessor.glVerticalScrollbar.setVisible(false);
                stateChanged = true;
            }
        }
        
        if (stateChanged) {
            SwingUtilities.invokeLater(new RepaintTask(this));
        }

        // 1. Get current dimensions
        canvasWidth2 =  canvas.getWidth();
        canvasHeight =  canvas.getHeight();
      
        // 2. Determine orientation dependent parameters
        // For orientations where width/height are swapped, we swap the image dimensions used in aspect ratio calculation
        if (currentOrientation <= 4) {
            // Unswapped orientations (1, 2, 3, 4)
            widthRatio = (double)canvasWidth2 / (double)imageWidth;
            heightRatio = (double)canvasHeight / (double)imageHeight;
            // Example: a 1000 × 800 canvas and a 4000 × 2000 image give ratios 0.25 and 0.4.
            // fitScale is 0.25, and the image fills the width with 300 pixels to spare in height.
            fitScale = Math.min(widthRatio, heightRatio);
            
            // A zero-sized canvas gives fitScale 0. The method returns before anything divides by
            // it, leaving the earlier layout and scrollbar values in place.
            if(fitScale <= 0.0){
                return;
            }             
            
            // Snap the zoom to the nearest preset zoom level
            if(MainWindow.viewerZoomConstraintEnabled){
                if((MainWindow.zoomLevel<0.99)|(MainWindow.zoomLevel>1.01)){//zoom != 1.0, not near, continue...         
                    
                    //closest value, in array...     
                    int index = -1;
                    double minDiff = Double.MAX_VALUE;                                                  
                    for(int i = 0; i< AstroPixelProcessor.zoomLevels.length; i++){
                        // The snap works on the effective zoom (zoomLevel times fitScale) and
                        // measures the relative distance to each preset. For example, with
                        // fitScale 0.25 and zoomLevel 4.2 the effective zoom is 1.05; a 1.0
                        // preset is 5% away, so zoomLevel becomes 1.0 / 0.25 = 4.0. An empty
                        // preset array leaves index at -1 and the zoom unchanged.
                        double diff = Math.abs(((MainWindow.zoomLevel*fitScale)-AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                        if(diff < minDiff){
                            minDiff = diff;
                            index = i;
                        }                
                    }   
                    
                    // newValue is the zoomLevel that makes fitScale × zoomLevel equal the chosen
                    // preset exactly.
                    if(index != -1){                        
                        double newValue = (AstroPixelProcessor.zoomLevels[index]/fitScale);
                        MainWindow.zoomLevel = newValue;
                    }
                }
            }
                        
            // Continuing the example at zoom 2: canvasWidth is 0.25 × 2 × 4000 = 2000 and
            // baseScale is 0.25 × 2 × 2000 = 1000 screen pixels.
            canvasWidth = fitScale * MainWindow.zoomLevel * (double)imageWidth;
            baseScale   = fitScale * MainWindow.zoomLevel * (double)imageHeight;
        } else {
            // Swapped orientations (5, 6, 7, 8)
            widthRatio = (double)canvasWidth2 / (double)imageHeight;
            heightRatio = (double)canvasHeight / (double)imageWidth;
            // Orientations 5 to 8 show the image turned a quarter, so the displayed width is
            // imageHeight and the canvas width is paired with it.
            fitScale = Math.min(widthRatio, heightRatio);

            if(fitScale <= 0.0){
                return;
            }   

            // Snap the zoom to the nearest preset zoom level
            if(MainWindow.viewerZoomConstraintEnabled){
                // Same preset snap as the unswapped branch, but with fitScale taken from the
                // swapped sizes.
                if((MainWindow.zoomLevel<0.99)|(MainWindow.zoomLevel>1.01)){//zoom != 1.0, not near, continue...    
                    
                    //closest value, in array...     
                    int index = -1;
                    double minDiff = Double.MAX_VALUE;                                                  
                    for(int i = 0; i< AstroPixelProcessor.zoomLevels.length; i++){
                        double diff = Math.abs(((MainWindow.zoomLevel*fitScale)-AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                        if(diff < minDiff){
                            minDiff = diff;
                            index = i;
                        }                
                    }   
                    
                    if(index != -1){                        
                        double newValue = (AstroPixelProcessor.zoomLevels[index]/fitScale);
                        MainWindow.zoomLevel = newValue;
                    }  
                }
            }
           
            // Width and height here are the displayed ones, so canvasWidth is built from
            // imageHeight.
            canvasWidth = fitScale * MainWindow.zoomLevel * (double)imageHeight;
            baseScale   = fitScale * MainWindow.zoomLevel * (double)imageWidth;
        }
        
        //Update Subtitle to reflect zoom %
        MainWindow.viewerSubtitleDefaultText = "ZOOM: " + AstroPixelProcessor.numberFormat.format(fitScale * MainWindow.zoomLevel * 100) + "%";
        
        // The non-short-circuit & still needs both exportEnabled and viewerRefExportData to be
        // true, and flipping must be off. The status task then runs on the event thread.
        if(((image!=null))&&(exportEnabled & MainWindow.viewerRefExportData==true)&&(MainWindow.viewerRefExportFlipping==false)){
            SwingUtilities.invokeLater(new StatusUpdateTask(this));
        }
                 
        // 3. Full dimensions of the scaled image
        fitWidth =  (int)Math.ceil(canvasWidth);
        fitHeight = (int)Math.ceil(baseScale);    
        
        // 4. Calculate Scrollbar Range based on overflow
        // If fitWidth <= canvasWidth2, overflowWidth will be <= 0 (no horizontal scroll needed)
        overflowWidth  = fitWidth - canvasWidth2;
        overflowHeight = fitHeight - canvasHeight;

        // 5. Update Scrollbar Model
        // Only update if values are positive.
        if (overflowWidth > 0) {
            // visAmount is the canvas share of the zoomed size, times the overflow. In the example
            // 1000 / 2000 × 1000 gives 500, and the maximum becomes 1500, so the value runs from 0
            // to 1000, one unit per overflow pixel.
            int visAmount = (int)Math.floor(((double)canvasWidth2 / (double)fitWidth) * overflowWidth);
            AstroPixelProcessor.glHorizontalScrollbar.setVisibleAmount(visAmount);
            AstroPixelProcessor.glHorizontalScrollbar.setMaximum(overflowWidth + visAmount); // Range is [0, Maximum - VisibleAmount]
        } else {
            // With no overflow the maximum drops to 0, so the scrollbar has no range. The old
            // visible amount is left as it was.
            AstroPixelProcessor.glHorizontalScrollbar.setMaximum(0);
        }

        if (overflowHeight > 0) {
            // Vertically the example gives floor(800 / 1000 × 200) = 160 and a maximum of 360, so
            // the values run from 0 to 200.
            int visAmount = (int)Math.floor(((double)canvasHeight / (double)fitHeight) * overflowHeight);
            AstroPixelProcessor.glVerticalScrollbar.setVisibleAmount(visAmount);
            AstroPixelProcessor.glVerticalScrollbar.setMaximum(overflowHeight + visAmount);     
        } else {
            AstroPixelProcessor.glVerticalScrollbar.setMaximum(0);
        }
        
        // Zoomed size over canvas size, the factor by which the quad is scaled in normalized
        // device coordinates. The example gives 2000 / 1000 = 2 and 1000 / 800 = 1.25.
        scaleX = canvasWidth / (double)canvasWidth2;
        scaleY2 = baseScale / (double)canvasHeight;
            
        if (canvasHeight > fitHeight) {
            // Centring margin: a 500-pixel-tall image on an 800-pixel canvas gets offsetY 150. The
            // int cast drops the half pixel of an odd margin.
            offsetY = (int)(((canvasHeight - fitHeight) * 0.5));
        } else {
            offsetY = 0;
        }            
        
        if (canvasWidth2 > fitWidth) {
            offsetX = (int)(((canvasWidth2 - fitWidth)*0.5));
        } else {
            offsetX = 0;
        }   
        
        // Position of the zoomed image's left and top edges when centred. It is negative when the
        // image overflows: −500 in the example.
        double contentOriginX = (canvasWidth2 - fitWidth) * 0.5;
        double contentOriginY = (canvasHeight - fitHeight) * 0.5;

        // glCapability must be set before layout runs. If it matches none of the three strings,
        // maxPanX and maxPanY keep their old values.
        if (glCapability.equals("isOpenGL4String")) {
            // The algebra reduces to maxPanX = 1 − 1/scaleX, up to the rounding in fitWidth. The
            // centred edge lies fitWidth/2 left of the canvas centre, which is scaleX/2 canvas
            // widths, and multiplying by 2/scaleX gives −1. The example gives 1 − 1/2 = 0.5. With
            // no overflow, scaleX is near 1 and the limit is near 0.
            double geometryOriginX = (-1.0 / scaleX);
            double geometryOriginY = (-1.0 / scaleY2);

            maxPanX = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * (2.0 / scaleX));
            maxPanY = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * (2.0 / scaleY2));
        } else if (glCapability.equals("isOpenGL3String")) {
            double geometryOriginX = (-1.0 / scaleX);
            double geometryOriginY = (-1.0 / scaleY2);

            maxPanX = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * (2.0 / scaleX));
            maxPanY = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * (2.0 / scaleY2));
        } else if (glCapability.equals("isOpenGL2String")) {
            // In the GL2 path the pan shifts texture coordinates, whose 0 to 1 span is half the
            // quad's −1 to 1. The limit comes out at half: 0.5 × (1 − 1/scaleX), which is 0.25 in
            // the example.
            double geometryOriginX = (-0.5 / scaleX);
            double geometryOriginY = (-0.5 / scaleY2);

            maxPanX = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * ((2.0 * 0.5) / scaleX));
            maxPanY = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * ((2.0 * 0.5) / scaleY2));
        }
        
        // Restore the scrollbar positions from the stored ratios when requested
        if ((image != null)&&(MainWindow.viewerRefRepositionImage)){
            // viewerRefScrollX is a fraction of the scroll range, so 0.5 over a range of 1000
            // gives the value 500. The flag is cleared so the restore happens once per request.
            int x2 = (int)((MainWindow.viewerRefScrollX * (AstroPixelProcessor.glHorizontalScrollbar.getMaximum() - AstroPixelProcessor.glHorizontalScrollbar.getVisibleAmount())));
            AstroPixelProcessor.glHorizontalScrollbar.setValue(x2);

            int y2 = (int)((MainWindow.viewerRefScrollY * (AstroPixelProcessor.glVerticalScrollbar.getMaximum()- AstroPixelProcessor.glVerticalScrollbar.getVisibleAmount())));
            AstroPixelProcessor.glVerticalScrollbar.setValue(y2);

            //reset
            MainWindow.viewerRefRepositionImage = false;

         }
    }
    
    /**
     * Sets the viewport to the full surface in device pixels, for example 2000 × 1600 for a 1000 ×
     * 800 canvas at surface scale 2. It then builds the scale-only model matrix and lets
     * applyTransform add orientation and pan.
     */
    private void setupViewport(GL4 gl){
        gl.glViewport(0, 0, Math.round(scaleFactors[0]*canvasWidth2), Math.round(scaleFactors[1]*canvasHeight));
        if(currentOrientation <= 4){
            scaleMatrix[0][0] = (float)scaleX;
            scaleMatrix[1][1] = (float)scaleY2;
        }else{
            // The scale acts before the quarter turn, so the model's x ends up vertical on screen.
            // Giving it scaleY2 keeps the turned image at its displayed size.
            scaleMatrix[0][0] = (float)scaleY2;
            scaleMatrix[1][1] = (float)scaleX;
        }        
        
        modelMatrix = MatrixOperations.multiplyCheckedFloat(scaleMatrix, identity, false, false, false);   

        applyTransform(gl);
    }
    
    /**
     * Same steps as the GL4 version through the GL3 interface.
     */
    private void setupViewport(GL3 gl){
        gl.glViewport(0, 0, Math.round(scaleFactors[0]*canvasWidth2), Math.round(scaleFactors[1]*canvasHeight));
        if(currentOrientation <= 4){
            scaleMatrix[0][0] = (float)scaleX;
            scaleMatrix[1][1] = (float)scaleY2;
        }else{        
            scaleMatrix[0][0] = (float)scaleY2;
            scaleMatrix[1][1] = (float)scaleX;
        }   

        modelMatrix = MatrixOperations.multiplyCheckedFloat(scaleMatrix, identity, false, false, false); 

        applyTransform(gl);
    }
    
    /**
     * Fixed-function version. Instead of a scale matrix, the orthographic projection spans
     * ±1/scaleX and ±1/scaleY2, so the quad's ±1 corners land at ±scaleX and ±scaleY2 on screen.
     * No swap is needed for orientations 5 to 8, because GL2 turns the texture coordinates rather
     * than the quad.
     */
    private void setupViewport(GL2 gl){        
        gl.glViewport(0, 0, Math.round(scaleFactors[0]*canvasWidth2), Math.round(scaleFactors[1]*canvasHeight));
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(-1.0/scaleX, 1.0/scaleX, -1.0/scaleY2, 1.0/scaleY2, -1.0, 1.0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        //update view
        applyTransform(gl);			
    }   
    
    /**
     * Records the image's size and sample layout, wraps its backing array as pixelBuffer without
     * copying, and picks GL formats from data type and band count. One-band data uses GL_RED on
     * GL3 and GL4, whose core profiles have no luminance format, and GL_LUMINANCE on GL2.
     * Three-band data uses GL_RGB everywhere.
     */
    private void loadImage(BufferedImage image){
        imageWidth = image.getRaster().getWidth();
        imageHeight = image.getRaster().getHeight();  
        textureWidth = image.getRaster().getWidth();  
        textureHeight = image.getRaster().getHeight();

        bitsPerPixel = image.getColorModel().getPixelSize();
        numColorComponents = image.getColorModel().getNumColorComponents();
        dataType = image.getRaster().getDataBuffer().getDataType();
        channelCount = image.getRaster().getNumBands();

        //Load in the image
        pixelBuffer = null; 
        // Combinations not handled below leave pixelBuffer null and the format fields at their
        // previous values. These include TYPE_INT rasters and band counts other than 1 or 3. With
        // exportEnabled cleared by the caller, display then draws nothing but the cleared
        // background.
        if(dataType == DataBuffer.TYPE_BYTE){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    internalFormat =   GL4.GL_RED;
                    pixelFormat = GL4.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    internalFormat =   GL3.GL_RED;
                    pixelFormat = GL3.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    internalFormat =   GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }
                // ByteBuffer.wrap shares the raster's array, so later writes to the raster appear
                // in the next upload.
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                // Only the parameter is cleared. The static field of the same name is untouched.
                image=null;
                MainWindow.viewerRefImageBitDepth = "8bits";
            }else if(channelCount == 3){
                internalFormat =   GL2.GL_RGB;
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_BYTE;
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                image=null;
                MainWindow.viewerRefImageBitDepth = "8bits";
            }
        }else if(dataType == DataBuffer.TYPE_USHORT){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    internalFormat =   GL4.GL_RED;
                    pixelFormat = GL4.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    internalFormat =   GL3.GL_RED;
                    pixelFormat = GL3.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    internalFormat =   GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }                
                // Unsigned 16-bit samples go up as GL_UNSIGNED_SHORT, which GL normalises from
                // 0..65535 to 0..1.
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort)image.getRaster().getDataBuffer()).getData());    
                image=null;                
                MainWindow.viewerRefImageBitDepth = "16bits";
            }else if(channelCount == 3){
                internalFormat =   GL2.GL_RGB;
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_SHORT;
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort)image.getRaster().getDataBuffer()).getData());  
                image=null;
                MainWindow.viewerRefImageBitDepth = "16bits";
            }
        }else if(dataType == DataBuffer.TYPE_SHORT){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    internalFormat =   GL4.GL_RED;
                    pixelFormat = GL4.GL_RED;
                    pixelType = GL2.GL_SHORT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    internalFormat =   GL3.GL_RED;
                    pixelFormat = GL3.GL_RED;
                    pixelType = GL2.GL_SHORT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    internalFormat =   GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_SHORT;
                }                                
                // GL_SHORT tells GL that these 16-bit samples are signed.
                pixelBuffer = ShortBuffer.wrap(((DataBufferShort)image.getRaster().getDataBuffer()).getData());  
                image=null;
                MainWindow.viewerRefImageBitDepth = "16bits";
            }else if(channelCount == 3){
                internalFormat =   GL2.GL_RGB;
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_SHORT;
                pixelBuffer = ShortBuffer.wrap(((DataBufferShort)image.getRaster().getDataBuffer()).getData());  
                image = null;
                MainWindow.viewerRefImageBitDepth = "16bits";
            }
        }else if(dataType == DataBuffer.TYPE_INT){
            // integer rasters are not uploaded
        }else if(dataType == DataBuffer.TYPE_FLOAT){
            if(channelCount == 1){//gray
                if(glCapability.equals("isOpenGL4String")){
                    internalFormat =   GL4.GL_RED;
                    pixelFormat = GL4.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    internalFormat =   GL3.GL_RED;
                    pixelFormat = GL3.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    internalFormat =   GL2.GL_LUMINANCE;
                    pixelFormat = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_FLOAT;
                }                                
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat)image.getRaster().getDataBuffer()).getData());      
                image=null;
                MainWindow.viewerRefImageBitDepth = "32bits";
            }else if(channelCount == 3){
                internalFormat =   GL2.GL_RGB;
                pixelFormat = GL2.GL_RGB;
                pixelType = GL2.GL_FLOAT;
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat)image.getRaster().getDataBuffer()).getData());      
                image=null;
                MainWindow.viewerRefImageBitDepth = "32bits";
            }
        }

        // The size is put in front of the depth label, so a 4000 × 3000 float image yields
        // "4000x3000 32bits".
        MainWindow.viewerRefImageBitDepth = imageWidth + "x" + imageHeight + " " + (MainWindow.viewerRefImageBitDepth);
    } 
    
    /**
     * Only marks the layout stale. The next display recomputes layout and viewport, since the GL
     * context is current there.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {       
        dirty = true;
    }
    
    /**
     * getCurrentSurfaceScale writes the current pixel scale into scaleFactors, which the viewport
     * calls read.
     */
    public void updateSurfaceScale(){
        getCurrentSurfaceScale (scaleFactors);
    }


    /**
     * Runs when the GL context is created. For the profile in glCapability it compiles and links
     * the image and outline shader programs (GL3 and GL4 only), creates vertex arrays, buffers and
     * texture names, uploads the quad, reloads the stored image through refreshImage, and records
     * GL_MAX_TEXTURE_SIZE in MainWindow.maxTextureSize[0]. Log lines collect in consoleLog.
     */
    @Override
    public void init(GLAutoDrawable drawable) {

        if (glCapability.equals("isOpenGL4String")) {
            // we have OpenGL 4
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();

            // These are new method not existing at GL2
            GL4 gl4 = drawable.getGL().getGL4();

            String glsl = gl4.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION);

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL Shading Language Version: " + glsl + System.lineSeparator();

            ShaderCompiler shader = null;

            // Pixel rows are tightly packed (alignment 1) for both upload and readback.
            gl4.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            // Alignment 1 matters for RGB bytes: a 1001-pixel row is 3003 bytes, which the default
            // alignment of 4 would read as 3004 and so shear the image.
            gl4.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

            // 0.initialize Canvas
            // clear color, depth and stencil buffers
            gl4.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            // use black (Default)
            gl4.glClearColor(0, 0, 0, 1);
            // Determine the display surface scale
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();

            // 1. Configure Shader for the image rendering run:
            // compile the shaders and create a shader program. Get ShaderID
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: using GL Shading Language Version: 4.00" + System.lineSeparator();

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: create image Vertex and Fragment shaders..." + System.lineSeparator();
            shader = new ShaderCompiler();
            // The 400 shader set is used for GL4 without checking the reported version, unlike the
            // GL3 branch.
            int vertexShaderID = shader.compileShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int fragmentShaderID = shader.compileShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);

            // Read the compile logs of both shaders
            String vertexLogMsg = shader.getShaderLog(gl4, vertexShaderID);
            String fragmentLogMsg = shader.getShaderLog(gl4, fragmentShaderID);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
            // The logs are read before linking, so compile messages reach the console even if
            // linking then fails.
            bufferName = shader.linkProgram(gl4, vertexShaderID, fragmentShaderID);

            // Set up the image texture program
            shader.useProgram(gl4, bufferName);

            //create selectbox shader
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
            // The same compiler instance and id variables are reused for the outline shaders,
            // whose program goes into overlayProgram.
            vertexShaderID = shader.compileShader(gl4, "vertexSelectbox400.shader", ShaderType.VertexShader);
            fragmentShaderID = shader.compileShader(gl4, "fragmentSelectbox400.shader", ShaderType.FragmentShader);
            // Read the compile logs of both shaders
            vertexLogMsg = shader.getShaderLog(gl4, vertexShaderID);
            fragmentLogMsg = shader.getShaderLog(gl4, fragmentShaderID);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: SelectBox VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: SelectBox FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
            vertexLogMsg = null;
            fragmentLogMsg = null;
            overlayProgram = shader.linkProgram(gl4, vertexShaderID, fragmentShaderID);

            // 2. Initialize buffers for image:
            // Buffer datas will be stored in this Vertex Array Objects (VAO)
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: creating buffers..." + System.lineSeparator();
            // Each call creates as many names as its IntBuffer holds: two vertex arrays, one
            // element buffer, two vertex buffers and two textures.
            gl4.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glGenBuffers(elementBuffer.capacity(), elementBuffer);
            gl4.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
            gl4.glGenTextures(textures.capacity(), textures);

            // Only vertex array 0 is configured here. Array 1 and buffer 1 receive their contents
            // and attribute pointer each frame in display, when an outline is drawn.
            gl4.glBindVertexArray(vertexArrays.get(0));
            gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBuffers.get(0));
            if (flipY) {
                FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices);
                gl4.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices.length * 4, vertices, GL.GL_STATIC_DRAW);
            } else {
                FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices2);
                gl4.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices2.length * 4, vertices, GL.GL_STATIC_DRAW);
            }
            // Set pointer to position and texture coordinates based on the new reserved memory area
            gl4.glVertexAttribPointer(0, 2, GL.GL_FLOAT, false, 4 * 4, 0);
            gl4.glEnableVertexAttribArray(0);
            // Attribute 1 starts 8 bytes into each 16-byte vertex, after the two position floats.
            // Vertex array 0 records both pointers and the element buffer bound next.
            gl4.glVertexAttribPointer(1, 2, GL.GL_FLOAT, false, 4 * 4, 2 * 4);
            gl4.glEnableVertexAttribArray(1);
            // Load the "Quad" as two triangles in the element buffer
            gl4.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
            // Upload the indices as a direct buffer
            IntBuffer quadBuffer = Buffers.newDirectIntBuffer(quadIndices);
            gl4.glBufferData(
                    GL.GL_ELEMENT_ARRAY_BUFFER, // Tells the rendering system our data are indices
                    quadIndices.length * 4, // Length in bytes of our indices
                    quadBuffer, // The indices we need buffered
                    GL.GL_STATIC_DRAW); // All vertex-data is expected to be immutable

            // refreshImage runs once the buffers exist. It clears exportEnabled, so the first
            // display uploads the image into this new context.
            refreshImage();

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // The limit is stored for other code. An upload larger than it is reported through
            // glGetError in display.
            gl4.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
        } else if (glCapability.equals("isOpenGL3String")) {
            // we have at least OpenGL 3
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: creating GL3 panel" + System.lineSeparator();

            // These are new method not existing at GL2
            GL3 gl3 = drawable.getGL().getGL3();

            String glsl = gl3.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION);

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL Shading Language Version: " + glsl + System.lineSeparator();

            // Autodetect Version
            glsl = glsl.trim();
            // The version string begins with major.minor: "3.30 …" yields 3 and 3, and "1.50 …"
            // yields 1 and 5. A non-digit leaves the value at 1, which selects the 130 shaders.
            String major = glsl.substring(0, 1);
            glMajor = 1;
            try {
                glMajor = Integer.parseInt(major);
            } catch (NumberFormatException ex) {

            }

            String minor = glsl.substring(2, 3);
            glMinor = 1;
            try {
                glMinor = Integer.parseInt(minor);
            } catch (NumberFormatException ex) {

            }

            ShaderCompiler shader = null;

            // Pixel rows are tightly packed (alignment 1) for both upload and readback.
            gl3.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            gl3.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

            // 0.initialize Canvas
            // clear color, depth and stencil buffers
            gl3.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            // use black (Default)
            gl3.glClearColor(0, 0, 0, 1);
            // Determine the display surface scale
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();

            // 1. Configure Shader for the image rendering run:
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: create image Vertex and Fragment shaders..." + System.lineSeparator();
            shader = new ShaderCompiler();

            // && binds tighter than ||, so this reads as 3.3 or later within major 3, or any major
            // above 3. Version 4.10 picks the 330 shaders and 1.50 the 130 set.
            if (glMajor == 3 && glMinor >= 3 || glMajor > 3) {
                // compile the shaders and create a shader program. Get ShaderID
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();

                int vertexShaderID = shader.compileShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
                int fragmentShaderID = shader.compileShader(gl3, "fragmentTexture330.shader", ShaderType.FragmentShader);

                // Read the compile logs of both shaders
                String vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                String fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                bufferName = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // Set up the image texture program
                shader.useProgram(gl3, bufferName);

                //create selectbox shader
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                vertexShaderID = shader.compileShader(gl3, "vertexSelectbox330.shader", ShaderType.VertexShader);
                fragmentShaderID = shader.compileShader(gl3, "fragmentSelectbox330.shader", ShaderType.FragmentShader);
                // Read the compile logs of both shaders
                vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                vertexLogMsg = null;
                fragmentLogMsg = null;
                overlayProgram = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // 2. Initialize buffers for image:
                // Buffer datas will be stored in this Vertex Array Objects (VAO)
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                gl3.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
                gl3.glGenBuffers(elementBuffer.capacity(), elementBuffer);
                gl3.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
                gl3.glGenTextures(textures.capacity(), textures);

                gl3.glBindVertexArray(vertexArrays.get(0));
                gl3.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBuffers.get(0));
                if (flipY) {
                    FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices);
                    gl3.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices.length * 4, vertices, GL.GL_STATIC_DRAW);
                } else {
                    FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices2);
                    gl3.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices2.length * 4, vertices, GL.GL_STATIC_DRAW);
                }
                // Set pointer to position and texture coordinates based on the new reserved memory area
                gl3.glVertexAttribPointer(0, 2, GL.GL_FLOAT, false, 4 * 4, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL.GL_FLOAT, false, 4 * 4, 2 * 4);
                gl3.glEnableVertexAttribArray(1);
                // Load the "Quad" as two triangles in the element buffer
                gl3.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
                // Upload the indices as a direct buffer
                IntBuffer quadBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(
                        GL.GL_ELEMENT_ARRAY_BUFFER, // Tells the rendering system our data are indices
                        quadIndices.length * 4, // Length in bytes of our indices
                        quadBuffer, // The indices we need buffered
                        GL.GL_STATIC_DRAW); // All vertex-data is expected to be immutable

                // As in the GL4 branch, the image is reloaded once the buffers exist, and the
                // texture size limit is then recorded.
                refreshImage();

                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                gl3.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
            } else {
                // compile the shaders and create a shader program. Get ShaderID
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();

                // The 1.30 shader set serves any version below 3.3. The buffers and programs are
                // otherwise set up exactly as in the 3.30 branch.
                int vertexShaderID = shader.compileShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
                int fragmentShaderID = shader.compileShader(gl3, "fragmentTexture130.shader", ShaderType.FragmentShader);

                // Read the compile logs of both shaders
                String vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                String fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                bufferName = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // Set up the image texture program
                shader.useProgram(gl3, bufferName);

                //create selectbox shader
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                vertexShaderID = shader.compileShader(gl3, "vertexSelectbox130.shader", ShaderType.VertexShader);
                fragmentShaderID = shader.compileShader(gl3, "fragmentSelectbox130.shader", ShaderType.FragmentShader);
                // Read the compile logs of both shaders
                vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                vertexLogMsg = null;
                fragmentLogMsg = null;
                overlayProgram = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // 2. Initialize buffers for image:
                // Buffer datas will be stored in this Vertex Array Objects (VAO)
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                gl3.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
                gl3.glGenBuffers(elementBuffer.capacity(), elementBuffer);
                gl3.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
                gl3.glGenTextures(textures.capacity(), textures);

                gl3.glBindVertexArray(vertexArrays.get(0));
                gl3.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBuffers.get(0));
                if (flipY) {
                    FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices);
                    gl3.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices.length * 4, vertices, GL.GL_STATIC_DRAW);
                } else {
                    FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices2);
                    gl3.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices2.length * 4, vertices, GL.GL_STATIC_DRAW);
                }
                // Set pointer to position and texture coordinates based on the new reserved memory area
                gl3.glVertexAttribPointer(0, 2, GL.GL_FLOAT, false, 4 * 4, 0);
                gl3.glEnableVertexAttribArray(0);
                gl3.glVertexAttribPointer(1, 2, GL.GL_FLOAT, false, 4 * 4, 2 * 4);
                gl3.glEnableVertexAttribArray(1);
                // Load the "Quad" as two triangles in the element buffer
                gl3.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
                // Upload the indices as a direct buffer
                IntBuffer quadBuffer = Buffers.newDirectIntBuffer(quadIndices);
                gl3.glBufferData(
                        GL.GL_ELEMENT_ARRAY_BUFFER, // Tells the rendering system our data are indices
                        quadIndices.length * 4, // Length in bytes of our indices
                        quadBuffer, // The indices we need buffered
                        GL.GL_STATIC_DRAW); // All vertex-data is expected to be immutable

                refreshImage();

                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                gl3.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();

            }
        } else if (glCapability.equals("isOpenGL2String")) {
            // No shaders or vertex arrays here. The quad is drawn in immediate mode in display,
            // and orientation and pan go into the texture matrix, so only texture names are
            // created.
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: creating GL2 panel" + System.lineSeparator();
            GL2 gl = drawable.getGL().getGL2();

            // Pixel rows are tightly packed (alignment 1) for both upload and readback.
            gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
            gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

            // 0.initialize Canvas
            // clear color, depth and stencil buffers
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            // use black (Default)
            gl.glClearColor(0, 0, 0, 1);

            // 1. Configure texture for the image rendering 
            // Enable 2D texture
            gl.glEnable(GL.GL_TEXTURE_2D);
            // Generate the texture names
            gl.glGenTextures(textures.capacity(), textures);

            // Determine the display surface scale
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();

            // Reset the projection, modelview and texture matrix stacks to identity.
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL2: setting projection matrices..." + System.lineSeparator();
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glLoadIdentity();

            // The texture is loaded after the matrix stacks are reset, so the first frame starts
            // from identity texture coordinates plus the orientation applyTransform sets.
            refreshImage();
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
            gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL2: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
        }
        // The accumulated log goes to the console panel only once startup has launched. Before
        // that the text stays in consoleLog.
        if (ApplicationStartupWorker.launched) {
            ConsolePanel.writeLine(AstroPixelProcessor.consoleLog);
        }
    }

    /**
     * Runs when the GL context goes away. The static pixel references are dropped so the raster
     * arrays can be collected, then the GL objects created in init are deleted. GL2 created only
     * textures, so only they are deleted there.
     */
    @Override
    public void dispose(GLAutoDrawable drawable) {
        pixelBuffer = null;
        image = null;
        if (glCapability.equals("isOpenGL4String")) {
            GL4 gl4 = drawable.getGL().getGL4();
            // clear color, depth and stencil buffers
            gl4.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            gl4.glDeleteTextures(textures.capacity(), textures);
            // Delete vertex arrays and vertex buffers
            gl4.glDeleteVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glDeleteBuffers(vertexBuffers.capacity(), vertexBuffers);
            // Delete index buffer
            gl4.glDeleteBuffers(elementBuffer.capacity(), elementBuffer);
        } else if (glCapability.equals("isOpenGL3String")) {
            GL3 gl3 = drawable.getGL().getGL3();
            // clear color, depth and stencil buffers
            gl3.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            gl3.glDeleteTextures(textures.capacity(), textures);
            // Delete vertex arrays and vertex buffers
            gl3.glDeleteVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl3.glDeleteBuffers(vertexBuffers.capacity(), vertexBuffers);
            // Delete index buffer
            gl3.glDeleteBuffers(elementBuffer.capacity(), elementBuffer);
        } else if (glCapability.equals("isOpenGL2String")) {
            GL2 gl = drawable.getGL().getGL2();
            // clear color, depth and stencil buffers
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            gl.glDeleteTextures(textures.capacity(), textures);
        }
    }

	/**
	 * Same values as flipXMatrix and flipYMatrix.
	 */
	private float[][] mirrorXMatrix = {{-1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	private float[][] mirrorYMatrix = {{1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, -1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	int multiplier = 1;

	/**
	 * Draws one frame. Nothing is drawn after a GL failure or while the renderer is disabled. With
	 * pixels loaded or a texture already up, the method rebuilds layout or only reapplies the
	 * transform, uploads the texture when exportEnabled is false, and draws the image quad. It
	 * then runs one overlay branch: a live drag rectangle, a saved box, a circle or shape outline,
	 * or selection boxes with or without the current drag box.
	 */
	@Override
	public void display(GLAutoDrawable drawable) {
		if (!AstroPixelProcessor.glFailed) {
			if (glCapability.equals("isOpenGL4String")) {
				if (!MainWindow.rendererDisabled) {
					GL4 gl = drawable.getGL().getGL4();
					// Reading the error here clears anything left by other code, so the checks
					// after the upload see only the upload's own errors.
					gl.glGetError();
					gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
					// Non-short-circuit |: a frame draws when there are pixels waiting for upload
					// or a texture is already on the GPU. With neither, only the clear above
					// happens.
					if (pixelBuffer != null | exportEnabled) {
						// exportEnabled == false is one of the triggers, so every upload frame
						// also recomputes the layout. Later frames only reapply orientation and
						// pan unless reshape, a refresh request or a stale texture asks for more.
						if (dirty | MainWindow.refreshRequested | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							setupViewport(gl);
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.refreshRequested = false;
						} else {
							applyTransform(gl);
						}
						if (exportEnabled == false) {
							// Both texture names are deleted and recreated, so each upload goes
							// into a fresh texture object.
							gl.glDeleteTextures(textures.capacity(), textures);
							gl.glGenTextures(textures.capacity(), textures);

							gl.glBindTexture(GL4.GL_TEXTURE_2D, textures.get(0));
							gl.glGetError();
							// glTexImage2D takes target, level, internal format, width, height,
							// border, format, type and data in that order.
							gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0,
									pixelFormat, pixelType, pixelBuffer);
							// 1285 is GL_OUT_OF_MEMORY. Any error sets glFailed, which stops all
							// later drawing at the top of this method, and returns before the
							// texture is marked as uploaded.
							int error = gl.glGetError();
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							// Mipmaps are built because the minifying filter below samples them.
							// With a mipmap filter and only level 0 present, the texture would be
							// incomplete.
							gl.glGenerateMipmap(GL4.GL_TEXTURE_2D);
							error = gl.glGetError();
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error+System.lineSeparator());
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							// Trilinear filtering when shrinking smooths zoomed-out views, while
							// nearest sampling when magnifying shows each image pixel as a sharp
							// block at high zoom. Clamping keeps edge texels from wrapping to the
							// opposite side.
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR); // linear interpolation
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

							// single channel images are shown as gray
							if(channelCount == 1) {
								// The red channel is copied into green and blue and alpha is fixed
								// at 1. Without this, a GL_RED texture would show in red only.
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
								}
							// exportEnabled now marks the texture as uploaded. Later frames skip
							// the upload, keep drawing even when pixelBuffer is null, and rebuild
							// the layout only when dirty, refreshRequested or textureStale is set.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							// The texture is unbound after setup and bound again below for the
							// draw.
							gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
						}
						// The sampler uniform tex receives renderCount, the same unit number that
						// was just activated before binding.
						gl.glUseProgram(bufferName);
						gl.glActiveTexture(GL4.GL_TEXTURE0 + renderCount);
						gl.glBindTexture(GL4.GL_TEXTURE_2D, textures.get(0));
						gl.glUniform1i(gl.glGetUniformLocation(bufferName, "tex"), renderCount);
						int transformLoc = gl.glGetUniformLocation(bufferName, "transform");
						// glMatrix is column-major, which is what glUniformMatrix4fv expects with
						// transpose false.
						copyToGlMatrix();
						gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
						// Vertex array 0 with its 16-byte stride pointers. Six unsigned-int
						// indices from the element buffer draw the two triangles of the quad.
						gl.glBindVertexArray(vertexArrays.get(0));
						gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
						gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
						gl.glEnableVertexAttribArray(0);
						gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
						gl.glEnableVertexAttribArray(1);
						gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
						gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
						// colorLoc is looked up in overlayProgram. glUniform3f writes to the
						// program in use, so each colour is set only after
						// glUseProgram(overlayProgram) below.
						int colorLoc = gl.glGetUniformLocation(overlayProgram, "inputColor");
						if (MainWindow.dragPoint != null && MainWindow.selectionMode == false) {
							// The box is saved and boxVisible set so the idle branch can redraw it
							// after dragPoint is cleared.
							MainWindow.lastX1 = MainWindow.cellStartX;
							// The last* fields keep this pairing: lastY1 holds cellEndX and lastX2
							// holds cellStartY. The idle branch reads them back in the same slots,
							// so both places must change together.
							MainWindow.lastY1 = MainWindow.cellEndX;
							MainWindow.lastX2 = MainWindow.cellStartY;
							MainWindow.lastY2 = MainWindow.cellEndY;
							MainWindow.boxVisible = true;
							// Multiplying image pixels by fitScale × zoomLevel gives positions in
							// zoomed-image pixels, measured from the image's left and top edges.
							MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
							MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
							MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
							MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								// Right and bottom are held to the last pixel of the zoomed image,
								// so with fitWidth 1000 and offsetX 0 a right edge at 1200 becomes
								// 999. Left and top are not limited here. The clamp to −1..1 below
								// bounds them.
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							if (MainWindow.zoomLevel > 1.0001) {
								float factorX = 0;
								float factorY = 0;
								// The pan shift applies only on an axis whose offset is zero.
								// factorX = panX / maxPanX * 0.5 * overflowWidth, so 200 /
								// 2000 * 0.5 * 1000 moves both edges left by 50 canvas pixels.
								if (offsetX == 0) {
									factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							// Each value is measured from the zoomed image centre and scaled by 2
							// × scaleX / canvasWidth. With canvasWidth 2000 and scaleX 2, position
							// 1500 gives (1500 − 1000) / 2000 × 4 = 1, and the centre 1000 gives
							// 0.
							MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
							MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
							MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
							// Values outside −1..1 are clamped, so an outline that leaves the view
							// runs along the border instead of beyond it.
							if (MainWindow.left < -1) {
								MainWindow.left = -1;
							} else if (MainWindow.left > 1) {
								MainWindow.left = 1;
							}
							if (MainWindow.right > 1) {
								MainWindow.right = 1;
							} else if (MainWindow.right < -1) {
								MainWindow.right = -1;
							}

							if (MainWindow.top < -1) {
								MainWindow.top = -1;
							} else if (MainWindow.top > 1) {
								MainWindow.top = 1;
							}
							if (MainWindow.bottom > 1) {
								MainWindow.bottom = 1;
							} else if (MainWindow.bottom < -1) {
								MainWindow.bottom = -1;
							}

							// Outlines are 2 pixels wide. The polygon mode goes back to fill after
							// the draw, so the image quad of the next frame is filled.
							gl.glLineWidth(2);
					  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);

					  		pixelFloats = new float[8];
							// With flipY set, the y coordinates are negated, matching the quad
							// uploaded from quadVertices.
							if (flipY) {
								pixelFloats[0] = MainWindow.left;
								pixelFloats[1] = -MainWindow.bottom;
								pixelFloats[2] = MainWindow.right;
								pixelFloats[3] = -MainWindow.bottom;
								pixelFloats[4] = MainWindow.right;
								pixelFloats[5] = -MainWindow.top;
								pixelFloats[6] = MainWindow.left;
								pixelFloats[7] = -MainWindow.top;
							} else {

								pixelFloats[0] = MainWindow.left;
								pixelFloats[1] = MainWindow.top;
								pixelFloats[2] = MainWindow.right;
								pixelFloats[3] = MainWindow.top;
								pixelFloats[4] = MainWindow.right;
								pixelFloats[5] = MainWindow.bottom;
								pixelFloats[6] = MainWindow.left;
								pixelFloats[7] = MainWindow.bottom;

							}
							gl.glUseProgram(overlayProgram);
							gl.glBindVertexArray(vertexArrays.get(1));
							gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
							// The overlay buffer is refilled every frame with the current corners.
							// Attribute 0 takes two floats per vertex with an 8-byte stride.
							FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
							gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
							gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
							gl.glEnableVertexAttribArray(0);
							gl.glUniform3f(colorLoc, 0.0f, 1.0f, 0.0f);
							// LINE_LOOP joins the fourth vertex back to the first, closing the
							// rectangle.
							gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
							gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

						} else if (MainWindow.shapeDragging == false && MainWindow.selectionMode == false && MainWindow.boxVisible
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2]) == false
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3]) == false) {
							// The index is range-checked before the lookup. The stored box is
							// redrawn only for a frame list row whose type (column 1) contains
							// frameTypes[0], a light.
							if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
									&& ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
								// The saved box is placed at the current zoom and pan, so it
								// follows zooming and scrolling after the drag has ended.
								MainWindow.left = (float) (MainWindow.lastX1 * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) (MainWindow.lastY1 * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) (MainWindow.lastX2 * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) (MainWindow.lastY2 * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);

						  		pixelFloats = new float[8];
								if (flipY) {
									pixelFloats[0] = MainWindow.left;
									pixelFloats[1] = -MainWindow.bottom;
									pixelFloats[2] = MainWindow.right;
									pixelFloats[3] = -MainWindow.bottom;
									pixelFloats[4] = MainWindow.right;
									pixelFloats[5] = -MainWindow.top;
									pixelFloats[6] = MainWindow.left;
									pixelFloats[7] = -MainWindow.top;
								} else {

									pixelFloats[0] = MainWindow.left;
									pixelFloats[1] = MainWindow.top;
									pixelFloats[2] = MainWindow.right;
									pixelFloats[3] = MainWindow.top;
									pixelFloats[4] = MainWindow.right;
									pixelFloats[5] = MainWindow.bottom;
									pixelFloats[6] = MainWindow.left;
									pixelFloats[7] = MainWindow.bottom;

								}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glUniform3f(colorLoc, 0.0f, 1.0f, 0.0f);
								gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
								gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						} else {
							// circle or rectangle outline
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.selectionMode || MainWindow.boxVisible == false)) {
								// The test is true in circle mode, or while a shape is being
								// dragged outside selection mode with the box visible. The shape
								// box comes from the current cell coordinates.
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The radius is taken in zoomed-image pixels before the NDC
									// conversion, as 0.66 of the box width. A 100-pixel-wide box
									// gives a radius of 66.
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The circle centre comes from RegistrationPanel.cropMinX and
									// cropMinY, not from the box, scaled the same way as the box
									// corners.
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoomLevel);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoomLevel);
									MainWindow.circlePoints = new float[2000];
									// 1000 points spaced 2π/1000 apart. Each goes through the same
									// edge hold, pan shift, NDC conversion and clamp as the box
									// corners, so points beyond the view collect on its border.
									for (int i = 0; i < 1000; i++) {
										float theta = (float) (2 * Math.PI) * (i / 1000.0f);
										float x_ = (float) (MainWindow.radius * Math.cos(theta));
										float y_ = (float) (MainWindow.radius * Math.sin(theta));
										MainWindow.circlePoints[(i) * 2 + 0] = MainWindow.centerX + x_;
										MainWindow.circlePoints[(i) * 2 + 1] = MainWindow.centerY + y_;
										// if the x was outside the image to the right
										if (MainWindow.circlePoints[(i) * 2 + 0] - offsetX >= fitWidth) {
											MainWindow.circlePoints[(i) * 2 + 0] = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.circlePoints[(i) * 2 + 1] - offsetY >= fitHeight) {
											MainWindow.circlePoints[(i) * 2 + 1] = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.circlePoints[(i) * 2 + 1] -= factorY;
											}
										}
										MainWindow.circlePoints[(i) * 2 + 0] = (float) ((2 * scaleX) * ((MainWindow.circlePoints[(i) * 2 + 0]
												- (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.circlePoints[(i) * 2 + 1] = (float) ((2 * scaleY2) * ((MainWindow.circlePoints[(i) * 2 + 1]
												- (0.5 * baseScale)) / (float) baseScale));
										if (MainWindow.circlePoints[(i) * 2 + 0] < -1) {
											MainWindow.circlePoints[(i) * 2 + 0] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 0] > 1) {
											MainWindow.circlePoints[(i) * 2 + 0] = 1;
										}

										if (MainWindow.circlePoints[(i) * 2 + 1] < -1) {
											MainWindow.circlePoints[(i) * 2 + 1] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 1] > 1) {
											MainWindow.circlePoints[(i) * 2 + 1] = 1;
										}


									}

									// if the x was outside the image to the right
									if (MainWindow.centerX - offsetX >= fitWidth) {
										MainWindow.centerX = fitWidth + offsetX - 1;
									}
									// if the y was outside the image to the bottom
									if (MainWindow.centerY - offsetY >= fitHeight) {
										MainWindow.centerY = fitHeight + offsetY - 1;
									}
									if (MainWindow.zoomLevel > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
											MainWindow.centerY -= factorY;
										}
									}
									MainWindow.centerX = (float) ((2 * scaleX) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2 * scaleY2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									// The cross-hair handles reach half the box size beyond each
									// side. With left −0.2 and right 0.2, handleLeft is −0.4 and
									// handleRight 0.4.
									MainWindow.handleLeft = (float) (MainWindow.left
											- (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleRight = (float) (MainWindow.right
											+ (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleTop = (float) (MainWindow.top
											- (0.5 * (MainWindow.bottom - MainWindow.top)));
									MainWindow.handleBottom = (float) (MainWindow.bottom
											+ (0.5 * (MainWindow.bottom - MainWindow.top)));

									if (MainWindow.centerX < -1) {
										MainWindow.centerX = -1;
									} else if (MainWindow.centerX > 1) {
										MainWindow.centerX = 1;
									}
									if (MainWindow.centerY < -1) {
										MainWindow.centerY = -1;
									} else if (MainWindow.centerY > 1) {
										MainWindow.centerY = 1;
									}

									if (MainWindow.handleLeft < -1) {
										MainWindow.handleLeft = -1;
									} else if (MainWindow.handleLeft > 1) {
										MainWindow.handleLeft = 1;
									}
									if (MainWindow.handleRight > 1) {
										MainWindow.handleRight = 1;
									} else if (MainWindow.handleRight < -1) {
										MainWindow.handleRight = -1;
									}

									if (MainWindow.handleTop < -1) {
										MainWindow.handleTop = -1;
									} else if (MainWindow.handleTop > 1) {
										MainWindow.handleTop = 1;
									}
									if (MainWindow.handleBottom > 1) {
										MainWindow.handleBottom = 1;
									} else if (MainWindow.handleBottom < -1) {
										MainWindow.handleBottom = -1;
									}
								}

								// The box corners are clamped after the handles were derived from
								// them, so the handles come from the unclamped box.
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		if(MainWindow.circleMode && MainWindow.showCircle) {
						  			// 1000 circle points followed by the two cross hair lines
						  			pixelFloats = new float[2 * 1000 + 4 * 2];
						  			if (flipY) {
						  				for(int i = 0; i < 1000; i++) {
						  					pixelFloats[i*2+0] = MainWindow.circlePoints[i*2+0];
						  					pixelFloats[i*2+1] = -MainWindow.circlePoints[i*2+1];
						  				}


										// Slots 2000 to 2007 hold the two cross-hair segments: the
										// vertical one at centerX from handleTop to handleBottom,
										// and the horizontal one at centerY from handleLeft to
										// handleRight.
										pixelFloats[2000] = MainWindow.centerX;
										pixelFloats[2001] = -MainWindow.handleTop;
										pixelFloats[2002] = MainWindow.centerX;
										pixelFloats[2003] = -MainWindow.handleBottom;

										pixelFloats[2004] = MainWindow.handleLeft;
										pixelFloats[2005] = -MainWindow.centerY;
										pixelFloats[2006] = MainWindow.handleRight;
										pixelFloats[2007] = -MainWindow.centerY;
									} else {
										for(int i = 0; i < 1000; i++) {
						  					pixelFloats[i*2+0] = MainWindow.circlePoints[i*2+0];
						  					pixelFloats[i*2+1] = MainWindow.circlePoints[i*2+1];
						  				}
										pixelFloats[2000] = MainWindow.centerX;
										pixelFloats[2001] = MainWindow.handleTop;
										pixelFloats[2002] = MainWindow.centerX;
										pixelFloats[2003] = MainWindow.handleBottom;

										pixelFloats[2004] = MainWindow.handleLeft;
										pixelFloats[2005] = MainWindow.centerY;
										pixelFloats[2006] = MainWindow.handleRight;
										pixelFloats[2007] = MainWindow.centerY;
									}

						  		} else {
						  			pixelFloats = new float[8];
									if (flipY) {
										pixelFloats[0] = MainWindow.left;
										pixelFloats[1] = -MainWindow.bottom;
										pixelFloats[2] = MainWindow.right;
										pixelFloats[3] = -MainWindow.bottom;
										pixelFloats[4] = MainWindow.right;
										pixelFloats[5] = -MainWindow.top;
										pixelFloats[6] = MainWindow.left;
										pixelFloats[7] = -MainWindow.top;
									} else {

										pixelFloats[0] = MainWindow.left;
										pixelFloats[1] = MainWindow.top;
										pixelFloats[2] = MainWindow.right;
										pixelFloats[3] = MainWindow.top;
										pixelFloats[4] = MainWindow.right;
										pixelFloats[5] = MainWindow.bottom;
										pixelFloats[6] = MainWindow.left;
										pixelFloats[7] = MainWindow.bottom;

									}
						  		}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								if(MainWindow.circleMode && MainWindow.showCircle) {
									gl.glUniform3f(colorLoc, 1.0f, 0.0f,
											1.0f);
							  		// Magenta loop over the first 1000 vertices. Each cross-hair
							  		// is a two-vertex loop, which draws as a single segment.
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 1000);

							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 1000, 2);
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 1002, 2);
								}else {
									gl.glUniform3f(colorLoc, 0.0f, 1.0f,
												0.0f);
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
								}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) & MainWindow.dragPoint != null & MainWindow.selectionMode) {

								// Selection mode with a drag in progress: one rectangle per stored
								// box plus the current drag box at the end, so both arrays get one
								// extra slot.
								pixelFloats = new float[8 * MainWindow.selectionBoxes.size() + 8];
								colors = new float[MainWindow.selectionBoxes.size() + 1][3];
								if (MainWindow.selectionBoxes != null) {
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										// Stored boxes keep image coordinates in d[4] to d[7] as
										// x1, x2, y1, y2. The int cast truncates the zoomed
										// position before the pan shift.
										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2 * scaleX) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2 * scaleY2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2 * scaleX) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2 * scaleY2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										// The clamped NDC corners are written back into d[0] to
										// d[3], so each stored box also carries the screen
										// position it was last drawn at.
										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;
										if (flipY) {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = -MainWindow.sy2;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = -MainWindow.sy2;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = -MainWindow.sy1;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = -MainWindow.sy1;
										} else {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = MainWindow.sy1;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = MainWindow.sy1;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = MainWindow.sy2;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = MainWindow.sy2;
										}
										// d[8] picks the colour: red above 2, yellow above 1 up to
										// 2, green at 1 or below. A NaN matches none of these and
										// leaves the row at zero, which is black.
										if (d[8] > 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										d = null;
									}
								}
								// The current drag box goes into the extra last slot and is always
								// green.
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}
								if (flipY) {
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 1] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 3] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 5] = -MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 7] = -MainWindow.top;
								} else {

									pixelFloats[8 * MainWindow.selectionBoxes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 1] = MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 3] = MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 5] = MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 7] = MainWindow.bottom;
								}
								colors[MainWindow.selectionBoxes.size()][0] = 0.0f;
								colors[MainWindow.selectionBoxes.size()][1] = 1.0f;
								colors[MainWindow.selectionBoxes.size()][2] = 0.0f;
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		// Each box is its own four-vertex loop starting at vertex 4 × i,
						  		// drawn after its colour is set.
						  		for(int i = 0; i < MainWindow.selectionBoxes.size()+1; i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL4.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) && MainWindow.dragPoint == null
									&& MainWindow.selectionMode) {
								// Without a drag only the stored boxes are drawn, so the arrays
								// have no extra slot.
								pixelFloats = new float[8 * MainWindow.selectionBoxes.size()];
								colors = new float[MainWindow.selectionBoxes.size()][3];
								if (MainWindow.selectionBoxes != null) {
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2 * scaleX) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2 * scaleY2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2 * scaleX) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2 * scaleY2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;
										if (flipY) {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = -MainWindow.sy2;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = -MainWindow.sy2;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = -MainWindow.sy1;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = -MainWindow.sy1;
										} else {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = MainWindow.sy1;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = MainWindow.sy1;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = MainWindow.sy2;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = MainWindow.sy2;
										}
										if (d[8] > 2.0) {

											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										d = null;
									}
								}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		for(int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL4.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						}
					}
					// Clears any error left by the overlay draws, so it does not show up in the
					// next frame's upload check.
					gl.glGetError();
				}
			} else if (glCapability.equals("isOpenGL3String")) {
				if (!MainWindow.rendererDisabled) {
					// Same frame sequence as the GL4 branch, through the GL3 interface.
					GL3 gl = drawable.getGL().getGL3();
					gl.glGetError();
					gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
					// A frame draws when there are pixels to upload or a texture from an earlier
					// upload exists. Layout runs on every upload frame and on reshape or refresh
					// requests.
					if (pixelBuffer != null | exportEnabled) {
						if (dirty | MainWindow.refreshRequested | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							setupViewport(gl);
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.refreshRequested = false;
						} else {
							applyTransform(gl);
						}
						if (exportEnabled == false) {
								gl.glDeleteTextures(textures.capacity(), textures);
								gl.glGenTextures(textures.capacity(), textures);


							gl.glBindTexture(GL3.GL_TEXTURE_2D, textures.get(0));
							gl.glGetError();
							// The whole raster goes up in one call at level 0. The other mipmap
							// levels come from glGenerateMipmap below.
							gl.glTexImage2D(GL3.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0,
									pixelFormat, pixelType, pixelBuffer);
							int error = gl.glGetError();
							// An error after the upload sets glFailed and returns with
							// exportEnabled still false. The glFailed check at the top then keeps
							// this method from drawing again.
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							gl.glGenerateMipmap(GL3.GL_TEXTURE_2D);
							error = gl.glGetError();
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_MIN_FILTER, GL3.GL_LINEAR_MIPMAP_LINEAR); // linear interpolation
							gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_MAG_FILTER, GL3.GL_NEAREST);
							gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_WRAP_S, GL3.GL_CLAMP_TO_EDGE);
							gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_WRAP_T, GL3.GL_CLAMP_TO_EDGE);

							// single channel images are shown as gray
							if(channelCount == 1) {
								gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_R, GL3.GL_RED);
								gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_G, GL3.GL_RED);
								gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_B, GL3.GL_RED);
								gl.glTexParameteri(GL3.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_A, GL3.GL_ONE);
								}
							// The texture now counts as uploaded, so later frames go straight to
							// the draw calls.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							gl.glBindTexture(GL3.GL_TEXTURE_2D, 0);
						}
						gl.glUseProgram(bufferName);
						gl.glActiveTexture(GL3.GL_TEXTURE0 + renderCount);
						gl.glBindTexture(GL3.GL_TEXTURE_2D, textures.get(0));
						gl.glUniform1i(gl.glGetUniformLocation(bufferName, "tex"), renderCount);
						int transformLoc = gl.glGetUniformLocation(bufferName, "transform");
						copyToGlMatrix();
						gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
						gl.glBindVertexArray(vertexArrays.get(0));
						gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(0));
						gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 0);
						gl.glEnableVertexAttribArray(0);
						gl.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
						gl.glEnableVertexAttribArray(1);
						gl.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
						gl.glDrawElements(GL3.GL_TRIANGLES, 6, GL3.GL_UNSIGNED_INT, 0);
						int colorLoc = gl.glGetUniformLocation(overlayProgram, "inputColor");
						// Live drag rectangle: the current cell coordinates are saved for the idle
						// redraw and drawn in green.
						if (MainWindow.dragPoint != null && MainWindow.selectionMode == false) {
							MainWindow.lastX1 = MainWindow.cellStartX;
							MainWindow.lastY1 = MainWindow.cellEndX;
							MainWindow.lastX2 = MainWindow.cellStartY;
							MainWindow.lastY2 = MainWindow.cellEndY;
							MainWindow.boxVisible = true;
							MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
							MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
							MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
							MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							// Pan shifts here are in zoomed-image pixels. panX / maxPanX is the
							// pan fraction in −1..1 and half the overflow is the largest shift, so
							// full pan moves the box by overflowWidth / 2.
							if (MainWindow.zoomLevel > 1.0001) {
								float factorX = 0;
								float factorY = 0;

								if (offsetX == 0) {
									factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
							MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
							MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
							if (MainWindow.left < -1) {
								MainWindow.left = -1;
							} else if (MainWindow.left > 1) {
								MainWindow.left = 1;
							}
							if (MainWindow.right > 1) {
								MainWindow.right = 1;
							} else if (MainWindow.right < -1) {
								MainWindow.right = -1;
							}

							if (MainWindow.top < -1) {
								MainWindow.top = -1;
							} else if (MainWindow.top > 1) {
								MainWindow.top = 1;
							}
							if (MainWindow.bottom > 1) {
								MainWindow.bottom = 1;
							} else if (MainWindow.bottom < -1) {
								MainWindow.bottom = -1;
							}

							gl.glLineWidth(2);
					  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);

					  		pixelFloats = new float[8];
							if (flipY) {
								pixelFloats[0] = MainWindow.left;
								pixelFloats[1] = -MainWindow.bottom;
								pixelFloats[2] = MainWindow.right;
								pixelFloats[3] = -MainWindow.bottom;
								pixelFloats[4] = MainWindow.right;
								pixelFloats[5] = -MainWindow.top;
								pixelFloats[6] = MainWindow.left;
								pixelFloats[7] = -MainWindow.top;
							} else {

								pixelFloats[0] = MainWindow.left;
								pixelFloats[1] = MainWindow.top;
								pixelFloats[2] = MainWindow.right;
								pixelFloats[3] = MainWindow.top;
								pixelFloats[4] = MainWindow.right;
								pixelFloats[5] = MainWindow.bottom;
								pixelFloats[6] = MainWindow.left;
								pixelFloats[7] = MainWindow.bottom;

							}
							gl.glUseProgram(overlayProgram);
							gl.glBindVertexArray(vertexArrays.get(1));
							gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
							FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
							gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
							gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
							gl.glEnableVertexAttribArray(0);
							gl.glUniform3f(colorLoc, 0.0f, 1.0f, 0.0f);
							gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
							gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);


						} else if (MainWindow.shapeDragging == false && MainWindow.selectionMode == false && MainWindow.boxVisible
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2]) == false
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3]) == false) {
							// Column 1 of each frameTable row is cast to String, so that column
							// must hold strings for the saved box check to run.
							if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
									&& ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
								MainWindow.left = (float) (MainWindow.lastX1 * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) (MainWindow.lastY1 * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) (MainWindow.lastX2 * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) (MainWindow.lastY2 * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);

						  		pixelFloats = new float[8];
								if (flipY) {
									pixelFloats[0] = MainWindow.left;
									pixelFloats[1] = -MainWindow.bottom;
									pixelFloats[2] = MainWindow.right;
									pixelFloats[3] = -MainWindow.bottom;
									pixelFloats[4] = MainWindow.right;
									pixelFloats[5] = -MainWindow.top;
									pixelFloats[6] = MainWindow.left;
									pixelFloats[7] = -MainWindow.top;
								} else {

									pixelFloats[0] = MainWindow.left;
									pixelFloats[1] = MainWindow.top;
									pixelFloats[2] = MainWindow.right;
									pixelFloats[3] = MainWindow.top;
									pixelFloats[4] = MainWindow.right;
									pixelFloats[5] = MainWindow.bottom;
									pixelFloats[6] = MainWindow.left;
									pixelFloats[7] = MainWindow.bottom;

								}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glUniform3f(colorLoc, 0.0f, 1.0f, 0.0f);
								gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
								gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						} else {
							// circle or rectangle outline
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.selectionMode || MainWindow.boxVisible == false)) {
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoomLevel);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoomLevel);
									// circlePoints is a new array each frame. After the loop it
									// holds 1000 x, y pairs already in NDC.
									MainWindow.circlePoints = new float[2000];
									for (int i = 0; i < 1000; i++) {
										float theta = (float) (2 * Math.PI) * (i / 1000.0f);
										float x_ = (float) (MainWindow.radius * Math.cos(theta));
										float y_ = (float) (MainWindow.radius * Math.sin(theta));
										MainWindow.circlePoints[(i) * 2 + 0] = MainWindow.centerX + x_;
										MainWindow.circlePoints[(i) * 2 + 1] = MainWindow.centerY + y_;
										// if the x was outside the image to the right
										if (MainWindow.circlePoints[(i) * 2 + 0] - offsetX >= fitWidth) {
											MainWindow.circlePoints[(i) * 2 + 0] = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.circlePoints[(i) * 2 + 1] - offsetY >= fitHeight) {
											MainWindow.circlePoints[(i) * 2 + 1] = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.circlePoints[(i) * 2 + 1] -= factorY;
											}
										}
										MainWindow.circlePoints[(i) * 2 + 0] = (float) ((2 * scaleX) * ((MainWindow.circlePoints[(i) * 2 + 0]
												- (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.circlePoints[(i) * 2 + 1] = (float) ((2 * scaleY2) * ((MainWindow.circlePoints[(i) * 2 + 1]
												- (0.5 * baseScale)) / (float) baseScale));
										if (MainWindow.circlePoints[(i) * 2 + 0] < -1) {
											MainWindow.circlePoints[(i) * 2 + 0] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 0] > 1) {
											MainWindow.circlePoints[(i) * 2 + 0] = 1;
										}

										if (MainWindow.circlePoints[(i) * 2 + 1] < -1) {
											MainWindow.circlePoints[(i) * 2 + 1] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 1] > 1) {
											MainWindow.circlePoints[(i) * 2 + 1] = 1;
										}


									}

									// if the x was outside the image to the right
									if (MainWindow.centerX - offsetX >= fitWidth) {
										MainWindow.centerX = fitWidth + offsetX - 1;
									}
									// if the y was outside the image to the bottom
									if (MainWindow.centerY - offsetY >= fitHeight) {
										MainWindow.centerY = fitHeight + offsetY - 1;
									}
									if (MainWindow.zoomLevel > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
											MainWindow.centerY -= factorY;
										}
									}
									MainWindow.centerX = (float) ((2 * scaleX) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2 * scaleY2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									MainWindow.handleLeft = (float) (MainWindow.left
											- (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleRight = (float) (MainWindow.right
											+ (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleTop = (float) (MainWindow.top
											- (0.5 * (MainWindow.bottom - MainWindow.top)));
									MainWindow.handleBottom = (float) (MainWindow.bottom
											+ (0.5 * (MainWindow.bottom - MainWindow.top)));
									if (MainWindow.centerX < -1) {
										MainWindow.centerX = -1;
									} else if (MainWindow.centerX > 1) {
										MainWindow.centerX = 1;
									}
									if (MainWindow.centerY < -1) {
										MainWindow.centerY = -1;
									} else if (MainWindow.centerY > 1) {
										MainWindow.centerY = 1;
									}

									if (MainWindow.handleLeft < -1) {
										MainWindow.handleLeft = -1;
									} else if (MainWindow.handleLeft > 1) {
										MainWindow.handleLeft = 1;
									}
									if (MainWindow.handleRight > 1) {
										MainWindow.handleRight = 1;
									} else if (MainWindow.handleRight < -1) {
										MainWindow.handleRight = -1;
									}

									if (MainWindow.handleTop < -1) {
										MainWindow.handleTop = -1;
									} else if (MainWindow.handleTop > 1) {
										MainWindow.handleTop = 1;
									}
									if (MainWindow.handleBottom > 1) {
										MainWindow.handleBottom = 1;
									} else if (MainWindow.handleBottom < -1) {
										MainWindow.handleBottom = -1;
									}
								}

								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		if(MainWindow.circleMode && MainWindow.showCircle) {
						  			// 1000 circle points followed by the two cross hair lines
						  			pixelFloats = new float[2 * 1000 + 4 * 2];
						  			if (flipY) {
						  				for(int i = 0; i < 1000; i++) {
						  					pixelFloats[i*2+0] = MainWindow.circlePoints[i*2+0];
						  					pixelFloats[i*2+1] = -MainWindow.circlePoints[i*2+1];
						  				}


										pixelFloats[2000] = MainWindow.centerX;
										pixelFloats[2001] = -MainWindow.handleTop;
										pixelFloats[2002] = MainWindow.centerX;
										pixelFloats[2003] = -MainWindow.handleBottom;

										pixelFloats[2004] = MainWindow.handleLeft;
										pixelFloats[2005] = -MainWindow.centerY;
										pixelFloats[2006] = MainWindow.handleRight;
										pixelFloats[2007] = -MainWindow.centerY;
									} else {
										for(int i = 0; i < 1000; i++) {
						  					pixelFloats[i*2+0] = MainWindow.circlePoints[i*2+0];
						  					pixelFloats[i*2+1] = MainWindow.circlePoints[i*2+1];
						  				}
										pixelFloats[2000] = MainWindow.centerX;
										pixelFloats[2001] = MainWindow.handleTop;
										pixelFloats[2002] = MainWindow.centerX;
										pixelFloats[2003] = MainWindow.handleBottom;

										pixelFloats[2004] = MainWindow.handleLeft;
										pixelFloats[2005] = MainWindow.centerY;
										pixelFloats[2006] = MainWindow.handleRight;
										pixelFloats[2007] = MainWindow.centerY;
									}

						  		} else {
						  			pixelFloats = new float[8];
									if (flipY) {
										pixelFloats[0] = MainWindow.left;
										pixelFloats[1] = -MainWindow.bottom;
										pixelFloats[2] = MainWindow.right;
										pixelFloats[3] = -MainWindow.bottom;
										pixelFloats[4] = MainWindow.right;
										pixelFloats[5] = -MainWindow.top;
										pixelFloats[6] = MainWindow.left;
										pixelFloats[7] = -MainWindow.top;
									} else {

										pixelFloats[0] = MainWindow.left;
										pixelFloats[1] = MainWindow.top;
										pixelFloats[2] = MainWindow.right;
										pixelFloats[3] = MainWindow.top;
										pixelFloats[4] = MainWindow.right;
										pixelFloats[5] = MainWindow.bottom;
										pixelFloats[6] = MainWindow.left;
										pixelFloats[7] = MainWindow.bottom;

									}
						  		}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								// Magenta is used for the circle and cross, green for the plain
								// shape box.
								if(MainWindow.circleMode && MainWindow.showCircle) {
									gl.glUniform3f(colorLoc, 1.0f, 0.0f,
											1.0f);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 1000);

							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 1000, 2);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 1002, 2);
								}else {
									gl.glUniform3f(colorLoc, 0.0f, 1.0f,
												0.0f);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
								}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) & MainWindow.dragPoint != null & MainWindow.selectionMode) {

								// Same index layout as the GL4 branch: 8 floats per stored box,
								// then 8 for the live drag box.
								pixelFloats = new float[8 * MainWindow.selectionBoxes.size() + 8];
								colors = new float[MainWindow.selectionBoxes.size() + 1][3];
								if (MainWindow.selectionBoxes != null) {
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2 * scaleX) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2 * scaleY2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2 * scaleX) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2 * scaleY2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;
										if (flipY) {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = -MainWindow.sy2;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = -MainWindow.sy2;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = -MainWindow.sy1;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = -MainWindow.sy1;
										} else {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = MainWindow.sy1;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = MainWindow.sy1;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = MainWindow.sy2;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = MainWindow.sy2;
										}
										if (d[8] > 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										d = null;
									}
								}
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}
								if (flipY) {
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 1] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 3] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 5] = -MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 7] = -MainWindow.top;
								} else {

									pixelFloats[8 * MainWindow.selectionBoxes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 1] = MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 3] = MainWindow.top;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 5] = MainWindow.bottom;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.selectionBoxes.size() + 7] = MainWindow.bottom;
								}
								colors[MainWindow.selectionBoxes.size()][0] = 0.0f;
								colors[MainWindow.selectionBoxes.size()][1] = 1.0f;
								colors[MainWindow.selectionBoxes.size()][2] = 0.0f;
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		for(int i = 0; i < MainWindow.selectionBoxes.size()+1; i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL3.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) && MainWindow.dragPoint == null
									&& MainWindow.selectionMode) {
								pixelFloats = new float[8 * MainWindow.selectionBoxes.size()];
								colors = new float[MainWindow.selectionBoxes.size()][3];
								if (MainWindow.selectionBoxes != null) {
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2 * scaleX) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2 * scaleY2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2 * scaleX) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2 * scaleY2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;
										if (flipY) {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = -MainWindow.sy2;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = -MainWindow.sy2;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = -MainWindow.sy1;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = -MainWindow.sy1;
										} else {
											pixelFloats[i * 8 + 0] = MainWindow.sx1;
											pixelFloats[i * 8 + 1] = MainWindow.sy1;
											pixelFloats[i * 8 + 2] = MainWindow.sx2;
											pixelFloats[i * 8 + 3] = MainWindow.sy1;
											pixelFloats[i * 8 + 4] = MainWindow.sx2;
											pixelFloats[i * 8 + 5] = MainWindow.sy2;
											pixelFloats[i * 8 + 6] = MainWindow.sx1;
											pixelFloats[i * 8 + 7] = MainWindow.sy2;
										}
										if (d[8] > 2.0) {

											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if (d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										d = null;
									}
								}
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		for(int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL3.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						}
					}
					gl.glGetError();
				}
			} else if (glCapability.equals("isOpenGL2String")) {
				// Fixed-function path with no programs or vertex buffers. The image and outlines
				// are drawn between glBegin and glEnd, with colours set by glColor3f.
				if (!MainWindow.rendererDisabled) {
					GL2 gl2 = drawable.getGL().getGL2();
					gl2.glGetError();
					gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
					if (pixelBuffer != null | exportEnabled) {
						if (dirty | MainWindow.refreshRequested | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							// setupViewport receives a GL2 handle taken again from the drawable,
							// for the same context as gl2.
							setupViewport(drawable.getGL().getGL2());
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.refreshRequested = false;
						} else {
							applyTransform(gl2);
						}

						gl2.glEnable(GL2.GL_TEXTURE_2D);
						if (exportEnabled == false) {
								gl2.glDeleteTextures(textures.capacity(), textures);
								gl2.glGenTextures(textures.capacity(), textures);
							gl2.glBindTexture(GL2.GL_TEXTURE_2D, textures.get(0));
							gl2.glGetError();
							gl2.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0,
									pixelFormat, pixelType, pixelBuffer);
							int error = gl2.glGetError();
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							gl2.glGenerateMipmap(GL2.GL_TEXTURE_2D);
							error = gl2.glGetError();
							if (error != 0) {
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								AstroPixelProcessor.glFailed = true;
								return;
							}
							gl2.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR_MIPMAP_LINEAR); // linear interpolation
							gl2.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
							gl2.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
							gl2.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

							// No swizzle is set here. GL_LUMINANCE textures already show a single
							// band as gray in the fixed-function path.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							gl2.glBindTexture(GL2.GL_TEXTURE_2D, 0);
						}

						gl2.glBindTexture(GL2.GL_TEXTURE_2D, textures.get(0));
						// A white vertex colour leaves the texture colours unchanged under the
						// default modulate mode. The quad spans ±1, and the projection stretches
						// it to the zoomed size.
						gl2.glColor3f(1.0f, 1.0f, 1.0f);
						gl2.glBegin(GL2.GL_QUADS);
						// With flipY the texture's first row goes to the top vertices, otherwise
						// to the bottom ones.
						if (flipY) {
							gl2.glTexCoord2d(0.0, 0.0);
							gl2.glVertex2d(-1.0, 1.0);
							gl2.glTexCoord2d(1.0, 0.0);
							gl2.glVertex2d(1.0, 1.0);
							gl2.glTexCoord2d(1.0, 1.0);
							gl2.glVertex2d(1.0, -1.0);
							gl2.glTexCoord2d(0.0, 1.0);
							gl2.glVertex2d(-1.0, -1.0);
						} else {
							gl2.glTexCoord2d(0.0, 0.0);
							gl2.glVertex2d(-1.0, -1.0);
							gl2.glTexCoord2d(1.0, 0.0);
							gl2.glVertex2d(1.0, -1.0);
							gl2.glTexCoord2d(1.0, 1.0);
							gl2.glVertex2d(1.0, 1.0);
							gl2.glTexCoord2d(0.0, 1.0);
							gl2.glVertex2d(-1.0, 1.0);

						}
						gl2.glEnd();

						// Texture 0 is bound, so the outlines that follow are drawn without the
						// image.
						gl2.glBindTexture(GL2.GL_TEXTURE_2D, 0);
						if (MainWindow.dragPoint != null && MainWindow.selectionMode == false) {
							MainWindow.lastX1 = MainWindow.cellStartX;
							MainWindow.lastY1 = MainWindow.cellEndX;
							MainWindow.lastX2 = MainWindow.cellStartY;
							MainWindow.lastY2 = MainWindow.cellEndY;
							MainWindow.boxVisible = true;
							MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
							MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
							MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
							MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							if (MainWindow.zoomLevel > 1.0001) {
								float factorX = 0;
								float factorY = 0;
								if (offsetX == 0) {
									factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							// There is no scaleX factor here, because the orthographic projection
							// from setupViewport already multiplies by scaleX and scaleY2.
							// Applying it again would double the scale.
							MainWindow.top = (float) ((2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
							MainWindow.right = (float) ((2) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
							MainWindow.bottom = (float) ((2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
							if (MainWindow.left < -1) {
								MainWindow.left = -1;
							} else if (MainWindow.left > 1) {
								MainWindow.left = 1;
							}
							if (MainWindow.right > 1) {
								MainWindow.right = 1;
							} else if (MainWindow.right < -1) {
								MainWindow.right = -1;
							}

							if (MainWindow.top < -1) {
								MainWindow.top = -1;
							} else if (MainWindow.top > 1) {
								MainWindow.top = 1;
							}
							if (MainWindow.bottom > 1) {
								MainWindow.bottom = 1;
							} else if (MainWindow.bottom < -1) {
								MainWindow.bottom = -1;
							}

							gl2.glLineWidth(2);
					  		gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
					  		gl2.glColor3f(0.0f, 1.0f, 0.0f);
							// GL_POLYGON in line mode draws the closed outline through the four
							// corners.
							gl2.glBegin(GL2.GL_POLYGON);
							if (flipY) {
								gl2.glVertex2d(MainWindow.left, -MainWindow.bottom);
								gl2.glVertex2d(MainWindow.right, -MainWindow.bottom);
								gl2.glVertex2d(MainWindow.right, -MainWindow.top);
								gl2.glVertex2d(MainWindow.left, -MainWindow.top);

							} else {
								gl2.glVertex2d(MainWindow.left, MainWindow.top);
								gl2.glVertex2d(MainWindow.right, MainWindow.top);
								gl2.glVertex2d(MainWindow.right, MainWindow.bottom);
								gl2.glVertex2d(MainWindow.left, MainWindow.bottom);
							}
							gl2.glEnd();
							gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);


						} else if (MainWindow.shapeDragging == false && MainWindow.selectionMode == false && MainWindow.boxVisible
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2]) == false
								&& MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3]) == false) {
							if (MainWindow.frameTable != null && MainWindow.selectedFrameIndex >= 0 && MainWindow.selectedFrameIndex < MainWindow.frameTable.length
									&& ((String) MainWindow.frameTable[MainWindow.selectedFrameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {
								MainWindow.left = (float) (MainWindow.lastX1 * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) (MainWindow.lastY1 * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) (MainWindow.lastX2 * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) (MainWindow.lastY2 * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl2.glLineWidth(2);
						  		gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
						  		gl2.glColor3f(0.0f, 1.0f, 0.0f);
								gl2.glBegin(GL2.GL_POLYGON);
								if (flipY) {
									gl2.glVertex2d(MainWindow.left, -MainWindow.bottom);
									gl2.glVertex2d(MainWindow.right, -MainWindow.bottom);
									gl2.glVertex2d(MainWindow.right, -MainWindow.top);
									gl2.glVertex2d(MainWindow.left, -MainWindow.top);

								} else {
									gl2.glVertex2d(MainWindow.left, MainWindow.top);
									gl2.glVertex2d(MainWindow.right, MainWindow.top);
									gl2.glVertex2d(MainWindow.right, MainWindow.bottom);
									gl2.glVertex2d(MainWindow.left, MainWindow.bottom);
								}
								gl2.glEnd();
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);

							}
						} else {
							// circle or rectangle outline
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.selectionMode || MainWindow.boxVisible == false)) {
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoomLevel);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoomLevel);
									MainWindow.circlePoints = new float[2000];
									for (int i = 0; i < 1000; i++) {
										float theta = (float) (2 * Math.PI) * (i / 1000.0f);
										float x_ = (float) (MainWindow.radius * Math.cos(theta));
										float y_ = (float) (MainWindow.radius * Math.sin(theta));
										MainWindow.circlePoints[(i) * 2 + 0] = MainWindow.centerX + x_;
										MainWindow.circlePoints[(i) * 2 + 1] = MainWindow.centerY + y_;
										// if the x was outside the image to the right
										if (MainWindow.circlePoints[(i) * 2 + 0] - offsetX >= fitWidth) {
											MainWindow.circlePoints[(i) * 2 + 0] = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.circlePoints[(i) * 2 + 1] - offsetY >= fitHeight) {
											MainWindow.circlePoints[(i) * 2 + 1] = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.circlePoints[(i) * 2 + 1] -= factorY;
											}
										}
										MainWindow.circlePoints[(i) * 2 + 0] = (float) ((2) * ((MainWindow.circlePoints[(i) * 2 + 0]
												- (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.circlePoints[(i) * 2 + 1] = (float) ((2) * ((MainWindow.circlePoints[(i) * 2 + 1]
												- (0.5 * baseScale)) / (float) baseScale));
										if (MainWindow.circlePoints[(i) * 2 + 0] < -1) {
											MainWindow.circlePoints[(i) * 2 + 0] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 0] > 1) {
											MainWindow.circlePoints[(i) * 2 + 0] = 1;
										}

										if (MainWindow.circlePoints[(i) * 2 + 1] < -1) {
											MainWindow.circlePoints[(i) * 2 + 1] = -1;
										} else if (MainWindow.circlePoints[(i) * 2 + 1] > 1) {
											MainWindow.circlePoints[(i) * 2 + 1] = 1;
										}


									}

									// if the x was outside the image to the right
									if (MainWindow.centerX - offsetX >= fitWidth) {
										MainWindow.centerX = fitWidth + offsetX - 1;
									}
									// if the y was outside the image to the bottom
									if (MainWindow.centerY - offsetY >= fitHeight) {
										MainWindow.centerY = fitHeight + offsetY - 1;
									}
									if (MainWindow.zoomLevel > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
											MainWindow.centerY -= factorY;
										}
									}
									MainWindow.centerX = (float) ((2) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									MainWindow.handleLeft = (float) (MainWindow.left
											- (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleRight = (float) (MainWindow.right
											+ (0.5 * (MainWindow.right - MainWindow.left)));
									MainWindow.handleTop = (float) (MainWindow.top
											- (0.5 * (MainWindow.bottom - MainWindow.top)));
									MainWindow.handleBottom = (float) (MainWindow.bottom
											+ (0.5 * (MainWindow.bottom - MainWindow.top)));
									if (MainWindow.centerX < -1) {
										MainWindow.centerX = -1;
									} else if (MainWindow.centerX > 1) {
										MainWindow.centerX = 1;
									}
									if (MainWindow.centerY < -1) {
										MainWindow.centerY = -1;
									} else if (MainWindow.centerY > 1) {
										MainWindow.centerY = 1;
									}

									if (MainWindow.handleLeft < -1) {
										MainWindow.handleLeft = -1;
									} else if (MainWindow.handleLeft > 1) {
										MainWindow.handleLeft = 1;
									}
									if (MainWindow.handleRight > 1) {
										MainWindow.handleRight = 1;
									} else if (MainWindow.handleRight < -1) {
										MainWindow.handleRight = -1;
									}

									if (MainWindow.handleTop < -1) {
										MainWindow.handleTop = -1;
									} else if (MainWindow.handleTop > 1) {
										MainWindow.handleTop = 1;
									}
									if (MainWindow.handleBottom > 1) {
										MainWindow.handleBottom = 1;
									} else if (MainWindow.handleBottom < -1) {
										MainWindow.handleBottom = -1;
									}
								}

								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}

								gl2.glLineWidth(2);
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
								// The polygon is begun before the colour and vertices are given.
								// In circle mode it ends after the 1000 points, and the cross
								// lines follow as separate GL_LINES pairs.
								gl2.glBegin(GL2.GL_POLYGON);
						  		if(MainWindow.circleMode && MainWindow.showCircle) {
						  			gl2.glColor3f(1.0f, 0.0f, 1.0f);
						  			if (flipY) {
						  				for(int i = 0; i < 1000; i++) {
						  					gl2.glVertex2d(MainWindow.circlePoints[i*2+0],-MainWindow.circlePoints[i*2+1]);
						  				}
										gl2.glEnd();
										gl2.glBegin(GL2.GL_LINES);
										gl2.glVertex2d(MainWindow.centerX, -MainWindow.handleTop);
										gl2.glVertex2d(MainWindow.centerX, -MainWindow.handleBottom);
										gl2.glEnd();
										gl2.glBegin(GL2.GL_LINES);
										gl2.glVertex2d(MainWindow.handleLeft, -MainWindow.centerY);
										gl2.glVertex2d(MainWindow.handleRight, -MainWindow.centerY);
										gl2.glEnd();
									} else {
										for(int i = 0; i < 1000; i++) {
						  					gl2.glVertex2d(MainWindow.circlePoints[i*2+0],MainWindow.circlePoints[i*2+1]);
						  				}
										gl2.glEnd();
										gl2.glBegin(GL2.GL_LINES);
										gl2.glVertex2d(MainWindow.centerX, MainWindow.handleTop);
										gl2.glVertex2d(MainWindow.centerX, MainWindow.handleBottom);
										gl2.glEnd();
										gl2.glBegin(GL2.GL_LINES);
										gl2.glVertex2d(MainWindow.handleLeft, MainWindow.centerY);
										gl2.glVertex2d(MainWindow.handleRight, MainWindow.centerY);
										gl2.glEnd();
									}

						  		} else {
						  			gl2.glColor3f(0.0f, 1.0f, 0.0f);

									if (flipY) {
										gl2.glVertex2d(MainWindow.left, -MainWindow.bottom);
										gl2.glVertex2d(MainWindow.right, -MainWindow.bottom);
										gl2.glVertex2d(MainWindow.right, -MainWindow.top);
										gl2.glVertex2d(MainWindow.left, -MainWindow.top);


									} else {
										gl2.glVertex2d(MainWindow.left, MainWindow.top);
										gl2.glVertex2d(MainWindow.right, MainWindow.top);
										gl2.glVertex2d(MainWindow.right, MainWindow.bottom);
										gl2.glVertex2d(MainWindow.left, MainWindow.bottom);

									}
									gl2.glEnd();
						  		}
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);




							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) & MainWindow.dragPoint != null & MainWindow.selectionMode) {
								if (MainWindow.selectionBoxes != null) {

									// Each stored box is drawn at once with its own colour, rather
									// than being collected into a buffer as in the shader paths.
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;

										gl2.glLineWidth(2);
										gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
										// Same thresholds as the shader paths: red above 2, yellow
										// above 1 up to 2, otherwise green. A NaN makes no
										// glColor3f call, so the previous colour stays current.
										if (d[8] > 2.0) {

											gl2.glColor3f(1.0f, 0.0f, 0.0f);
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											gl2.glColor3f(1.0f, 1.0f, 0.0f);
										} else if (d[8] <= 1.0) {
											gl2.glColor3f(0.0f, 1.0f, 0.0f);
										}
										gl2.glBegin(GL2.GL_POLYGON);
										if (flipY) {
											gl2.glVertex2d(MainWindow.sx1, -MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx2, -MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx2, -MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx1, -MainWindow.sy1);

										} else {
											gl2.glVertex2d(MainWindow.sx1, MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx2, MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx2, MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx1, MainWindow.sy2);
										}
										gl2.glEnd();
										gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);

										d = null;
									}
								}
								// The live drag box follows the stored ones and is drawn in green.
								MainWindow.left = (float) ((float) MainWindow.cellStartX * fitScale * MainWindow.zoomLevel);
								MainWindow.right = (float) ((float) MainWindow.cellEndX * fitScale * MainWindow.zoomLevel);
								MainWindow.top = (float) ((float) MainWindow.cellStartY * fitScale * MainWindow.zoomLevel);
								MainWindow.bottom = (float) ((float) MainWindow.cellEndY * fitScale * MainWindow.zoomLevel);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoomLevel > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
								if (MainWindow.left < -1) {
									MainWindow.left = -1;
								} else if (MainWindow.left > 1) {
									MainWindow.left = 1;
								}
								if (MainWindow.right > 1) {
									MainWindow.right = 1;
								} else if (MainWindow.right < -1) {
									MainWindow.right = -1;
								}

								if (MainWindow.top < -1) {
									MainWindow.top = -1;
								} else if (MainWindow.top > 1) {
									MainWindow.top = 1;
								}
								if (MainWindow.bottom > 1) {
									MainWindow.bottom = 1;
								} else if (MainWindow.bottom < -1) {
									MainWindow.bottom = -1;
								}
								gl2.glLineWidth(2);
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
								gl2.glColor3f(0.0f, 1.0f, 0.0f);
								gl2.glBegin(GL2.GL_POLYGON);
								if (flipY) {
									gl2.glVertex2d(MainWindow.left, -MainWindow.bottom);
									gl2.glVertex2d(MainWindow.right, -MainWindow.bottom);
									gl2.glVertex2d(MainWindow.right, -MainWindow.top);
									gl2.glVertex2d(MainWindow.left, -MainWindow.top);

								} else {
									gl2.glVertex2d(MainWindow.left, MainWindow.top);
									gl2.glVertex2d(MainWindow.right, MainWindow.top);
									gl2.glVertex2d(MainWindow.right, MainWindow.bottom);
									gl2.glVertex2d(MainWindow.left, MainWindow.bottom);
								}
								gl2.glEnd();
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);

							} else if ((MainWindow.shapeDragging == false || MainWindow.selectionMode
									|| MainWindow.boxVisible == false) && MainWindow.dragPoint == null
									&& MainWindow.selectionMode) {
								// Stored boxes only, with no drag box.
								if (MainWindow.selectionBoxes != null) {
									for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
										double[] d = (double[]) MainWindow.selectionBoxes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoomLevel);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoomLevel);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoomLevel);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoomLevel > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((panX) / (maxPanX) * 0.5) * overflowWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((panY) / maxPanY * 0.5) * overflowHeight);
												MainWindow.sy1 -= factorY;
												MainWindow.sy2 -= factorY;
											}
										}
										MainWindow.sx1 = (float) ((2) * ((MainWindow.sx1 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy1 = (float) ((2) * ((MainWindow.sy1 - (0.5 * baseScale)) / (float) baseScale));
										MainWindow.sx2 = (float) ((2) * ((MainWindow.sx2 - (0.5 * canvasWidth)) / (float) canvasWidth));
										MainWindow.sy2 = (float) ((2) * ((MainWindow.sy2 - (0.5 * baseScale)) / (float) baseScale));

										if (MainWindow.sx1 < -1) {
											MainWindow.sx1 = -1;
										} else if (MainWindow.sx1 > 1) {
											MainWindow.sx1 = 1;
										}
										if (MainWindow.sx2 > 1) {
											MainWindow.sx2 = 1;
										} else if (MainWindow.sx2 < -1) {
											MainWindow.sx2 = -1;
										}

										if (MainWindow.sy1 < -1) {
											MainWindow.sy1 = -1;
										} else if (MainWindow.sy1 > 1) {
											MainWindow.sy1 = 1;
										}
										if (MainWindow.sy2 > 1) {
											MainWindow.sy2 = 1;
										} else if (MainWindow.sy2 < -1) {
											MainWindow.sy2 = -1;
										}

										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;
										gl2.glLineWidth(2);
										gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
										if (d[8] > 2.0) {

											gl2.glColor3f(1.0f, 0.0f, 0.0f);
										} else if (d[8] > 1.0 && d[8] <= 2.0) {
											gl2.glColor3f(1.0f, 1.0f, 0.0f);
										} else if (d[8] <= 1.0) {
											gl2.glColor3f(0.0f, 1.0f, 0.0f);
										}
										gl2.glBegin(GL2.GL_POLYGON);
										if (flipY) {
											gl2.glVertex2d(MainWindow.sx1, -MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx2, -MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx2, -MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx1, -MainWindow.sy1);

										} else {
											gl2.glVertex2d(MainWindow.sx1, MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx2, MainWindow.sy1);
											gl2.glVertex2d(MainWindow.sx2, MainWindow.sy2);
											gl2.glVertex2d(MainWindow.sx1, MainWindow.sy2);
										}
										gl2.glEnd();
										gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);

										d = null;
									}
								}
							}
						}
					}
					gl2.glGetError();
				}
			}
		}
	}


    int stepSize = 1;
    
    /**
     * Queues a GL reset task on the event thread. Nothing is drawn from the caller's thread.
     */
    public void queueRefresh() 
    {
        SwingUtilities.invokeLater(new GlResetTask(this));
    }
    
    /**
     * Drops both static pixel references without touching the GPU texture. Once exportEnabled is
     * set, display keeps drawing the texture already uploaded.
     */
    public void clearImages()
    {
        pixelBuffer = null;
        image = null;
    }
    
    /**
     * Builds finalMatrix from modelMatrix, the orientation and, above zoom 1, the pan. combined
     * puts the orientation matrices to the left of the scale, so for column vectors the scale acts
     * first and the flip or turn after. The pan translation goes on the right and acts before the
     * scale, so the pan limits are in unscaled units.
     */
    private void applyTransform(GL4 gl)
    {
        if (currentOrientation < 1 || currentOrientation > 8) currentOrientation = 1;

        // These locals shadow the fields and hold only each orientation's flip signs, which keep
        // the pan translation pointing the same way on screen.
        float scaleX = 1f, scaleY = 1f;
        int swapAxes = 0;

        switch (currentOrientation)
        {
            case 1:
                combined = modelMatrix;
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 2:
                combined = MatrixOperations.multiplyCheckedFloat(flipXMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 3:
                combined = MatrixOperations.multiplyCheckedFloat(flipMatrix,modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 4:
                combined = MatrixOperations.multiplyCheckedFloat(flipYMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 5:
                // Orientation 5 is the quarter turn followed by an x flip: (x, y) → (y, −x) → (−y,
                // −x).
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix,modelMatrix, false, false, false);
                combined = MatrixOperations.multiplyCheckedFloat(flipXMatrix,combined, false, false, false);
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            case 6:
                // Orientation 6 is the quarter turn alone.
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 7:
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix, modelMatrix, false, false, false);
                // Orientation 7 adds a y flip after the quarter turn, so (y, −x) becomes (y, x).
                combined = MatrixOperations.multiplyCheckedFloat(flipYMatrix, combined, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 8:
                // Orientation 8 uses the opposite quarter turn, (x, y) → (−y, x).
                combined = MatrixOperations.multiplyCheckedFloat(rotateCounterClockwiseMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            default:
                break;
        }

        // Pan translation (same for all orientations)
        if (MainWindow.zoomLevel > 1.0001)
        {            
            // syncPanFromScroll wins over syncScrollFromPan. It derives the pan from the scroll bars, and it
            // is cleared here, so it acts only for one frame. syncScrollFromPan instead pushes the
            // current pan back into the scroll bars.
            if (syncPanFromScroll)
            {
                if (offsetX == 0)
                {
                     // Maps the scroll position to a pan offset, with the view centre mapping to
                     // 0. With overflowWidth 1000 and horizontalScrollValue 750, this gives (750 / 500 - 1) *
                     // maxPanX = 0.5 * maxPanX.
                     panX = ((AstroPixelProcessor.horizontalScrollValue / (0.5 * overflowWidth) - 1.0) * maxPanX);
                }
                else panX = 0.0;

                if (offsetY == 0)
                {
                    panY = ((AstroPixelProcessor.verticalScrollValue / (0.5 * overflowHeight) - 1.0) * maxPanY);
                }
                else panY = 0.0;
                
                syncPanFromScroll = false;
            }
            else
            if (syncScrollFromPan)
            {
                if (offsetX == 0)
                {
                    // This is the inverse of the mapping used when syncPanFromScroll is set. With
                    // overflowWidth 1000 and panX = 0.5 * maxPanX, it gives 500 + 0.5 * 500
                    // = 750.
                    int scrollValue = (int) Math.round(0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth));
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.horizontalScrollValue = scrollValue;
                }
                else
                {
                    // Without overflow on this axis the scrollbar is parked at 0.
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }

                // Vertical: center if zoomed out vertically

                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight));
                    AstroPixelProcessor.glVerticalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.verticalScrollValue = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.glVerticalScrollbar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }
            
            // Orientations 5 to 8 turn the image a quarter turn, so the x pan feeds the y
            // translation and the y pan feeds the x translation. The scale signs give the
            // direction. With orientation 2, scaleX is -1, so the x translation becomes
            // +panX.
            if (swapAxes == 0)
            {
                identityMatrix[0][3] = -((float)panX) * scaleX;
                identityMatrix[1][3] = (float)panY * scaleY;
            }
            else
            {
                // For orientation 6 the translation (−panY, −panX) passes through the quarter turn
                // (x, y) → (y, −x). It appears on screen as (−panX, panY), the same direction as
                // orientation 1.
                identityMatrix[0][3] = -((float)panY) * scaleX;
                identityMatrix[1][3] = (float)panX * scaleY;
            }
            
            // Apply drag translation
            finalMatrix = MatrixOperations.multiplyCheckedFloat(combined, MatrixOperations.multiplyCheckedFloat(identityMatrix, identity, false, false, false), false, false, false);
        }
        else
        {
            // Not zoomed in: no pan translation
            finalMatrix = combined;
        }
    }
    
    /**
     * The body matches the GL4 version line for line apart from the parameter type, so a change to
     * one needs the same change in the other.
     */
    private void applyTransform(GL3 gl)
    {
        if (currentOrientation < 1 || currentOrientation > 8) currentOrientation = 1;

        float scaleX = 1f, scaleY = 1f;

        int swapAxes = 0;

        switch (currentOrientation)
        {
            case 1:
                combined = modelMatrix;
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 2:
                combined = MatrixOperations.multiplyCheckedFloat(flipXMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 3:
                combined = MatrixOperations.multiplyCheckedFloat(flipMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 4:
                combined = MatrixOperations.multiplyCheckedFloat(flipYMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 5:
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix, modelMatrix, false, false, false);
                combined = MatrixOperations.multiplyCheckedFloat(flipXMatrix, combined, false, false, false);
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            case 6:
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 7:
                combined = MatrixOperations.multiplyCheckedFloat(rotationMatrix, modelMatrix, false, false, false);
                combined = MatrixOperations.multiplyCheckedFloat(flipYMatrix, combined, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 8:
                combined = MatrixOperations.multiplyCheckedFloat(rotateCounterClockwiseMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            default:
                break;
        }

        // Pan translation (same for all orientations)
        if (MainWindow.zoomLevel > 1.0001)
        {
            if (syncPanFromScroll)
            {
                if (offsetX == 0)
                {
                   // Scroll value 0 gives −maxPanX and the full range overflowWidth gives
                   // +maxPanX. The middle of the range gives no pan.
                   panX = ((AstroPixelProcessor.horizontalScrollValue / (0.5 * overflowWidth) - 1.0) * maxPanX);
                }
                else panX = 0.0;

                if (offsetY == 0)
                {
                    panY = ((AstroPixelProcessor.verticalScrollValue / (0.5 * overflowHeight) - 1.0) * maxPanY);
                }
                else panY = 0.0;
                
                syncPanFromScroll = false;

            }
            else
            if (syncScrollFromPan)
            {
                if (offsetX == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth));
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.horizontalScrollValue = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }

                // Vertical: center if zoomed out vertically

                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight));
                    AstroPixelProcessor.glVerticalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.verticalScrollValue = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.glVerticalScrollbar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }
            
            
          if (swapAxes == 0)
            {
                identityMatrix[0][3] = -((float)panX) * scaleX;
                identityMatrix[1][3] = (float)panY * scaleY;
            }
            else
            {
                identityMatrix[0][3] = -((float)panY) * scaleX;
                identityMatrix[1][3] = (float)panX * scaleY;
            } 
            
            // Apply drag translation
            finalMatrix = MatrixOperations.multiplyCheckedFloat(combined, MatrixOperations.multiplyCheckedFloat(identityMatrix, identity, false, false, false), false, false, false);
        }
        else
        {
            // Not zoomed in: no pan translation
            finalMatrix = combined;
        }
    }

    /**
     * Puts orientation and pan on the texture matrix instead of the geometry. Every case leaves
     * GL_TEXTURE as the current matrix mode, so the final pan translation also lands there and
     * shifts texture coordinates.
     */
    private void applyTransform(GL2 gl)
    {
        if (currentOrientation < 1 || currentOrientation > 8) currentOrientation = 1;

        switch (currentOrientation)
        {
            case 1: // No rotation or flip
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                break;
            case 2:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Texture s maps to 1 − s, mirroring left and right.
                gl.glScalef(-1, 1, 1);
                gl.glTranslated(-1.0, 0, 0);
                break;
            case 3:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // A half turn about the texture centre (0.5, 0.5): (s, t) → (1 − s, 1 − t).
                gl.glTranslated(0.5, 0.5, 0);
                gl.glRotatef(180, 0, 0, 1);
                gl.glTranslated(-0.5, -0.5, 0);
                break;
            case 4:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Texture t maps to 1 − t.
                gl.glScalef(1, -1, 1);
                gl.glTranslated(0, -1.0, 0);
                break;
            case 5:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                // The scale acts first, then the −90° turn: (s, t) → (−s, t) → (t, s), a
                // transpose.
                gl.glScalef(-1, 1, 1);
                break;
            case 6:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                // (s, t) → (s − 1, t) → (t, 1 − s).
                gl.glTranslated(-1.0, 0, 0);
                break;
            case 7:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                gl.glScalef(1, -1, 1);
                // (s, t) → (s − 1, t − 1) → (s − 1, 1 − t) → (1 − t, 1 − s).
                gl.glTranslated(-1.0, -1.0, 0);
                break;
            case 8:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(90, 0, 0, 1);
                // (s, t) → (s, t − 1) → (1 − t, s).
                gl.glTranslated(0, -1.0, 0);
                break;
            default:
                break;
        }

        // Pan translation when zoomed in
        if (MainWindow.zoomLevel > 1.0001)
        {
            if (syncPanFromScroll)
            {
                if (offsetX == 0)
                {
                    // Same scroll-to-pan mapping as the shader paths, using GL2's maxPanX, which
                    // is half as large.
                    panX = AstroPixelProcessor.horizontalScrollValue / (0.5 * overflowWidth) - 1.0;
                    panX *= maxPanX;
                }
                else
                {
                    panX = 0.0;
                }

                if (offsetY == 0)
                {
                    panY = AstroPixelProcessor.verticalScrollValue / (0.5 * overflowHeight) - 1.0;
                    panY *= maxPanY;
                }
                else
                {
                    panY = 0.0;
                }

                syncPanFromScroll = false;
            }
            else
            if (syncScrollFromPan)
            {
                // Horizontal: center if zoomed out horizontally
                if (offsetX == 0)
                {
                    // The pan is turned back into scroll units. panX equal to maxPanX gives
                    // overflowWidth, the end of the range.
                    int scrollValue = (int) Math.round(0.5 * overflowWidth + (panX / maxPanX) * (0.5 * overflowWidth));
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.horizontalScrollValue = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.glHorizontalScrollbar.setValue(0);
                    AstroPixelProcessor.horizontalScrollValue = 0;
                }

                // Vertical: center if zoomed out vertically
                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * overflowHeight + (panY / maxPanY) * (0.5 * overflowHeight));
                    AstroPixelProcessor.glVerticalScrollbar.setValue(scrollValue);
                    AstroPixelProcessor.verticalScrollValue = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.glVerticalScrollbar.setValue(0);
                    AstroPixelProcessor.verticalScrollValue = 0;
                }
            }
            
            // Apply the drag translation
            gl.glTranslated(panX, panY, 0);
        }
    }

    /**
     * Clicks act only once a texture is up and no dialog, load or processing is running. In comet
     * mode the click fixes a square of half-size cropBoxSize around the last tracked pixel:
     * cropBoxSize 20 and clickX 500 give x from 480 to 520. Otherwise a zoom task is queued on the
     * event thread.
     */
    @Override
    public void mouseClicked(final MouseEvent e)
    {
        if (exportEnabled && !MainWindow.modalOpen && !MainWindow.loadingImage && !MainWindow.processing)
        {
            if (MainWindow.cometMode)
            {
                MainWindow.cometFixed = false;
                MainWindow.cometMinX = clickX - RegistrationPanel.cropBoxSize;
                MainWindow.cometMaxX = clickX + RegistrationPanel.cropBoxSize;
                MainWindow.cometMinY = clickY - RegistrationPanel.cropBoxSize;
                MainWindow.cometMaxY = clickY + RegistrationPanel.cropBoxSize;
                MainWindow.cometSelected = true;
                RegistrationPanel.resetSearchRadius();

                RegistrationPanel.cometStatusText = "COMET: X:" + AstroPixelProcessor.coordFormat.format(clickX)
                  + " Y: " + AstroPixelProcessor.coordFormat.format(clickY);

                int len = RegistrationPanel.cometStatusText.length();

                // Shorter status texts are padded with spaces to 70 characters. Longer ones are
                // left as they are.
                if (len < 70)
                {
                    for (int i = len; i< 70; i++) RegistrationPanel.cometStatusText += " ";
                }

                AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
                AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);
                AstroPixelProcessor.mainContainer.revalidate();
                AstroPixelProcessor.mainContainer.repaint();
                MainWindow.needsRepaint = true;
                MainWindow.needsRedisplay = true;
                // display is asked for a frame directly, so the comet state just set is drawn.
                MainWindow.imageViewerCanvas.display();
            }
            else SwingUtilities.invokeLater(new ZoomOnClickTask(this, e));
        }
    }

    /**
     * Stores the drag anchor: the press position and both scrollbar values at that moment.
     * mouseDragged measures all movement from these values.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        MainWindow.mouseInCanvas = true;
        pendingHeight = AstroPixelProcessor.glHorizontalScrollbar.getValue();
        lastMouseX = AstroPixelProcessor.glVerticalScrollbar.getValue();
        pressX = e.getX();
        pendingWidth = e.getY();
        dragging = true;
    }

    /**
     * Ends panning by clearing dragging. The anchors are overwritten with the release state, and
     * the next press sets them again before any drag uses them.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        MainWindow.mouseInCanvas = true;
        pendingHeight = AstroPixelProcessor.glHorizontalScrollbar.getValue();
        lastMouseX = AstroPixelProcessor.glVerticalScrollbar.getValue();
        pressX = e.getX();
        pendingWidth = e.getY();
        dragging = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) 
    {
        MainWindow.mouseInCanvas = true;
    }

    /**
     * Leaving the canvas puts the default status text back, except in comet mode, where the comet
     * coordinates stay in the status line.
     */
    @Override
    public void mouseExited(MouseEvent e) 
    {
        MainWindow.mouseInCanvas = false;
        
        if (image != null)
        {
            if (exportEnabled && !MainWindow.cometMode)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run() 
                    {
                        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.defaultStatusColor);
                        AstroPixelProcessor.statusLabel.setText(defaultStatusText);
                        AstroPixelProcessor.mainContainer.revalidate();
                        AstroPixelProcessor.mainContainer.repaint();
                    }
                });
            }
        }
    }

    /**
     * Pans by moving the scrollbars. With ImageMouseHandler enabled, left-button drags belong to
     * it and only other buttons pan here.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
        boolean processDrag;
        
        if (ImageMouseHandler.enabled) processDrag = !SwingUtilities.isLeftMouseButton(e);
        else processDrag = true;
                
        if (processDrag && image != null && exportEnabled && MainWindow.mouseInCanvas && dragging)
        {
            int x = e.getX();
            int y = e.getY();

            // Horizontal scroll if image is wider than view
            if (fitWidth > canvas.getWidth())
            {
                // The content follows the mouse: dragging 50 pixels right from a press at scroll
                // value 400 sets 350. setValue keeps the value within the scrollbar's range, and
                // the event carries the clamped value.
                int deltaX = x - pressX;
                int newHVal = pendingHeight - deltaX;
                AstroPixelProcessor.glHorizontalScrollbar.setValue(newHVal);

                AdjustmentEvent adjustmentEvent = new AdjustmentEvent(AstroPixelProcessor.glHorizontalScrollbar,
                  AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, 5, AstroPixelProcessor.glHorizontalScrollbar.getValue(), true);
                // The new value goes through the same listener the scrollbar itself uses.
                canvasController.adjustmentValueChanged(adjustmentEvent);
            }

            // Vertical scroll if image is taller than view
            if (fitHeight > canvas.getHeight())
            {
                // The vertical delta is press y minus current y, so dragging down by 30 pixels
                // lowers the value by 30.
                int deltaY = pendingWidth - y;
                int newVVal = lastMouseX + deltaY;
                AstroPixelProcessor.glVerticalScrollbar.setValue(newVVal);

                AdjustmentEvent adjustmentEvent = new AdjustmentEvent(AstroPixelProcessor.glVerticalScrollbar,
                  AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, 5, AstroPixelProcessor.glVerticalScrollbar.getValue(), true);
                canvasController.adjustmentValueChanged(adjustmentEvent);
            }
        }
    }


	private int count;
	
	int downsample = 1;

/**
 * Turns the cursor position into an image pixel and shows its coordinates and sample values in the
 * info label. Coordinates are reported 1-based in displayed orientation. The pixel is then mapped
 * back through the orientation to the raw raster before sampling. Nothing happens without a
 * texture, an image, or tracking enabled.
 */
@Override
public void mouseMoved(MouseEvent e) {
	
if (image == null || !exportEnabled || !MainWindow.trackingEnabled)
	return;
		
// Get the mouse coordinates on the canvas and convert them into image coordinates
lastMousePoint = e.getPoint();
canvasX = (lastMousePoint.getX());
canvasY = (lastMousePoint.getY());

// On a letterboxed axis the margin is removed. On an overflowing axis the scrollbar value, one
// unit per zoomed pixel, is added to reach the position within the whole zoomed image.
if (offsetX > 0)
	canvasX = canvasX - offsetX;
else
if (canvasWidth > this.canvasWidth2) {
	canvasX = canvasX + AstroPixelProcessor.glHorizontalScrollbar.getValue();
}

if (offsetY > 0)
	canvasY = canvasY - offsetY;
else
if (baseScale > this.canvasHeight) {
	canvasY = canvasY + AstroPixelProcessor.glVerticalScrollbar.getValue();
}

// Math.round(v − 0.5) equals floor(v), so any point inside a pixel's span picks that pixel. With
// offsetX 100, fitScale × zoom 0.25 and mouse x 350, v is 1000 and clickX is 1000.
clickX = (int)Math.round(-0.5 + canvasX / (fitScale * MainWindow.zoomLevel));
clickY = (int)Math.round(-0.5 + canvasY / (fitScale * MainWindow.zoomLevel));

if (clickX < 0)
	clickX = 0;
if (clickY < 0)
	clickY = 0;

// For orientation 5 and above, displayed x is clamped against imageHeight and displayed y against
// imageWidth.
if (MainWindow.imageViewerCanvas.currentOrientation <= 4) {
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

// The label shows displayed coordinates counted from 1, so the top-left pixel reads X:1 Y:1 before
// the orientation is undone.
MainWindow.mouseInfo = "X:" + AstroPixelProcessor.formatStandard.format(clickX + 1) + " Y:" + AstroPixelProcessor.formatStandard.format(clickY + 1);

// Return to original image orientation for pixel info display
if (MainWindow.imageViewerCanvas.currentOrientation == 1) {
}
else
if (MainWindow.imageViewerCanvas.currentOrientation == 2)
	clickX = imageWidth - 1 - clickX;
else
if (MainWindow.imageViewerCanvas.currentOrientation == 3) {
	clickX = imageWidth - 1 - clickX;
	clickY = imageHeight - 1 - clickY;
}
else
if (MainWindow.imageViewerCanvas.currentOrientation == 4)
	clickY = imageHeight - 1 - clickY;
else
if (MainWindow.imageViewerCanvas.currentOrientation == 5) {
	// The two reflections cancel, leaving the plain swap (clickY, clickX).
	int temp = clickX;
	clickX = imageHeight - 1 - temp;
	temp = clickX;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageViewerCanvas.currentOrientation == 6) {
	// This is the inverse of orientationTransform case 6: displayed (x, y) comes from raw (y,
	// imageHeight − 1 − x). With imageHeight 3000, displayed (10, 20) reads raw pixel (20, 2989).
	int temp = clickX;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageViewerCanvas.currentOrientation == 7) {
	// The result is (imageWidth − 1 − y, imageHeight − 1 − x) of the displayed point, undoing the
	// anti-diagonal flip.
	int temp = clickX;
	clickY = imageWidth - 1 - clickY;
	clickX = clickY;
	clickY = imageHeight - 1 - temp;
}
else
if (MainWindow.imageViewerCanvas.currentOrientation == 8) {
	// The result is (imageWidth − 1 − y, x) of the displayed point.
	int temp = clickY;
	clickY = clickX;
	clickX = imageWidth - 1 - temp;
}

// A final clamp to the raw raster keeps the sample read inside the image whatever the mapping
// produced.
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
	// dataType values are DataBuffer constants: 0 byte, 1 unsigned short, 2 short, 3 int, 4 float
	// and 5 double. Each group gets its own number format.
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

// The label text is built on the event thread from the shared strings. While updates are paused,
// the values above are still computed but not shown.
if (!MainWindow.isUpdatePaused)
	SwingUtilities.invokeLater(() -> {
	AstroPixelProcessor.infoLabel.setForeground(Color.WHITE);
	AstroPixelProcessor.infoLabel.setText(MainWindow.fileName + " - " + MainWindow.sizeInfo + " - " + MainWindow.mouseInfo + " " + MainWindow.pixelInfo);
	AstroPixelProcessor.mainPanel.revalidate();
	AstroPixelProcessor.mainPanel.repaint();
	});

}

/**
 * Wheel zoom is ignored without a texture, or while busy, processing or saving. Only the first
 * wheel event after the isInitialized gate opens queues a zoom task.
 */
@Override
public void mouseWheelMoved(MouseWheelEvent e) {

	if (!exportEnabled || MainWindow.isBusy || MainWindow.isProcessing || MainWindow.isSaving)
		return;

if (!isInitialized) {
	isInitialized = true;
	SwingUtilities.invokeLater(new ZoomOnWheelTask(this, e));
}

}

	/**
	 * Clears the last selection before a tool takes area select boxes on this viewer, and redraws.
	 */
	public void prepareForSelection() {
		MainWindow.cellStartX = 0;
		MainWindow.cellStartY = 0;
		MainWindow.cellEndX = 0;
		MainWindow.cellEndY = 0;
		// display is called directly, so the next render reads the zeroed cell coordinates.
		display();
	}
}
