package com.dalrivio.imageViewer;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.IntBuffer;
import javax.swing.SwingUtilities;

public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable

{
    /**
     * Static, so shared by every ImageCanvas; the same holds for image, renderer, fitEnabled and
     * the crop and grid fields.
     */
    public static Buffer pixelBuffer;

    public static BufferedImage image;     // BufferedImage to be drawn
    /**
     * Four vertices of four floats each: clip-space x, y from -1 to 1 and texture u, v from 0 to
     * 1, covering the whole view.
     */
    private static final float[] quadVertices = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};
    private float[][] identityMatrix={ 
    		{1,0,0,0}, 
    		{0,1,0,0},
    		{0,0,1,0}, 
    		{0,0,0,1}};
    /**
     * Only the translation entries [0][3] and [1][3] are rewritten, by the pan step; the rest
     * stays identity.
     */
    private float[][] defaultMatrix2={ 
    		{1,0,0,0}, 
    		{0,1,0,0},
    		{0,0,1,0}, 
    		{0,0,0,1}};
    private float[][] transformMatrix = new float[4][4];
    private float[][] transformMatrix2 = new float[4][4];
    private float[][] flipXMatrix = {
    		{-1,0,0,0},
    		{0,1,0,0},
    		{0,0,1,0},
    		{0,0,0,1}};
    private float[][] flipYMatrix = {
    		{1,0,0,0},
    		{0,-1,0,0},
    		{0,0,1,0},
    		{0,0,0,1}};
    private float[][] flipMatrix = {
    		{-1,0,0,0},
    		{0,-1,0,0},
    		{0,0,1,0},
    		{0,0,0,1}};
    private float[][] rotate90Matrix = {
    		{cosQuarter, sinQuarter, 0, 0}, 
    		{-sinQuarter, cosQuarter, 0, 0}, 
    		{0,0,1,0},
    		{0,0,0,1}};
    private float[][] rotate270Matrix = {
    		{cosNegQuarter, sinNegQuarter, 0, 0}, 
    		{-sinNegQuarter, cosNegQuarter, 0, 0}, 
    		{0,0,1,0},
    		{0,0,0,1}};
  	private float[][] modelViewMatrix = new float[4][4];
    private float[] glMatrix = new float[16];
    int hitTolerance;

    IntBuffer elementBuffers = IntBuffer.allocate(1);
    /**
     * Room for two texture ids; elementBuffers holds one.
     */
    IntBuffer textureIds = IntBuffer.allocate(2);
    private int pixelFormat;
    private int pixelType;
    private boolean dragging;    // Mouse drag in progress
    private int dragStartX;
    private int dragStartY;
    private int dragOriginX;
    private int dragOriginY;
    public static ScrollBarListener renderer;    // Notified of scroll bar changes made by drag panning
    public static boolean fitEnabled;
    public static int cropLeft;
    public static int cropTop;
    public static int imageWidth2 = 1;
    static int offsetX;
    static int offsetY;
    public int orientation;        // Orientation (flipping/rotation etc)
    private int clickX;            // Coordinates of detected mouse click
    private int clickY;
    GLJPanel canvas;                // GL panel object
    double panX2;                    // Pan X offset
    double panY;                    // Pan Y offset
    public static int gridColumns;
    public static int gridRows;
    private double lastX;
    private double lastY;
    private int frameCounter = 0;

    public static String defaultStatusText;    // Default status text (restored when the mouse leaves the canvas)
    boolean isPanning;
    boolean isZooming;
    private double mouseX;
    private double mouseY;

    public void scheduleRepaint()
    {
    	// Posts a repaint task to the event thread, so a caller on another thread does not touch
    	// Swing directly.
    	SwingUtilities.invokeLater(new RepaintTask(this));
    }
 
    public void clearImage()
    {
    	// Both fields are static, so this clears the image for every instance.
    	pixelBuffer = null;
    	image = null;
    }
    
    // Apply operation transforms
    private void applyTransform(GL4 gl) {
        // Builds modelViewMatrix from orientation, then from pan only when zoomFactor exceeds
        // 1.0001. At or near 1 the model view is the orientation matrix alone, and any stored pan
        // is ignored.
        double adjX;
        double adjY;
       
        // Out-of-range codes are written back to the field as 1, so the correction persists beyond
        // this frame.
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
            	// Shares the array rather than copying it. When unzoomed, modelViewMatrix is then
            	// the same array as transformMatrix, and writing into any one of them changes all.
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
            	// Order matters: the flip is the left factor, so it is applied after the rotation.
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
        if(MainWindow.zoomFactor > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                // A nonzero offset forces pan and scroll to zero on that axis.
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.scrollX ;
                    // Scroll value to pan: half the grid is the centre. With gridColumns 200 and
                    // lastX 1, a scroll of 100 gives panX2 0, 200 gives 1 and 0 gives -1.
                    // gridColumns must be above zero.
                    double nx = ((double)ix) / (0.5 * gridColumns);
                    panX2 = (nx - 1) * lastX;
                }
                else {
                    panX2 = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.scrollY;
                    double ny = ((double)iy) / (0.5 * gridRows);
                    panY = (ny - 1) * lastY;
                }
                else {
                    panY = 0;
                }
                // Cleared so the recomputed pan holds for later frames until the next zoom. A zoom
                // frame skips the pan step.
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                if (offsetX == 0) {
                    // Inverse of the zoom mapping, so a pan followed by a zoom gives back the same
                    // scroll. With panX2 0.5, lastX 1 and gridColumns 200 the bar gets 150. lastX
                    // must not be zero.
                    adjX = 0.5 * gridColumns + (panX2 / lastX) * (0.5 * gridColumns);
                    int j1 = (int) Math.round(adjX);
                    // The bar and scrollX are set together so both hold the same rounded value.
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollX = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollX = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * gridRows + (panY / lastY) * (0.5 * gridRows);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollY = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollY = 0;
                }
            }       
            
            // Put the pan offset into the translation column of the default matrix
            if(flip == 0)
            {
            	// The orientation matrix is the left factor of the product built from this matrix,
            	// so its mirroring also hits this translation column, and scaleX and scaleY undo
            	// it. Orientation 2 writes +panX2 here and flipXMatrix turns it back into -panX2,
            	// the value orientation 1 writes.
            	defaultMatrix2[0][3] = (float) -panX2 * scaleX;
                defaultMatrix2[1][3] = (float) panY * scaleY;
            }
            else	// Reversed for rotation flips
            {
            	// Orientations 5 to 8 swap the image axes, so the vertical pan fills the x slot
            	// and the horizontal pan fills the y slot.
            	defaultMatrix2[0][3] = (float) -panY * scaleX;
                defaultMatrix2[1][3] = (float) panX2 * scaleY;
            }
                  
            // Combine orientation, pan and identity matrices into the model view matrix
 
            modelViewMatrix = (MatrixOperations.multiplyCheckedFloat(transformMatrix2, MatrixOperations.multiplyCheckedFloat(defaultMatrix2, identityMatrix, false, false, false), false, false, false));
        }
        else modelViewMatrix = transformMatrix2;	// No zoom
     }

    // Apply operation transforms
    private void applyTransform(GL3 gl) {
        // Same steps as the GL4 variant; keep both in step.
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
        if(MainWindow.zoomFactor > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.scrollX ;
                    double nx = ((double)ix) / (0.5 * gridColumns);
                    panX2 = (nx - 1) * lastX;
                }
                else {
                    panX2 = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.scrollY;
                    double ny = ((double)iy) / (0.5 * gridRows);
                    panY = (ny - 1) * lastY;
                }
                else {
                    panY = 0;
                }
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                if (offsetX == 0) {
                    adjX = 0.5 * gridColumns + (panX2 / lastX) * (0.5 * gridColumns);
                    int j1 = (int) Math.round(adjX);
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollX = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollX = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * gridRows + (panY / lastY) * (0.5 * gridRows);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollY = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollY = 0;
                }
            }       
            
            // Put the pan offset into the translation column of the default matrix
            if(flip == 0)
            {
            	defaultMatrix2[0][3] = (float) -panX2 * scaleX;
                defaultMatrix2[1][3] = (float) panY * scaleY;
            }
            else	// Reversed for rotation flips
            {
            	defaultMatrix2[0][3] = (float) -panY * scaleX;
                defaultMatrix2[1][3] = (float) panX2 * scaleY;
            }
                  
            // Combine orientation, pan and identity matrices into the model view matrix
 
            modelViewMatrix = (MatrixOperations.multiplyCheckedFloat(transformMatrix2, MatrixOperations.multiplyCheckedFloat(defaultMatrix2, identityMatrix, false, false, false), false, false, false));
        }
        else modelViewMatrix = transformMatrix2;	// No zoom
     }

    /**
     * Fixed-function variant: orientation and pan go into the GL texture matrix, and
     * modelViewMatrix is left as it was. The zoom and pan block here, in the GL3 and in the GL4
     * variant must stay identical, or the backends will pan differently.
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

            case 2:       // Flip X
            	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Each call multiplies onto the texture matrix, so the last call applies first to
                // a coordinate: translate by -1, then negate, giving u to 1 - u. u 0 becomes 1 and
                // u 1 becomes 0, so coordinates stay in 0..1.
                gl.glScalef(-1.0f, 1.0f, 1.0f);
                gl.glTranslated(-1, 0, 0);
               break;

            case 3:       // Rotate 180
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Rotates about the texture centre (0.5, 0.5) rather than the origin, so u becomes
                // 1 - u and v becomes 1 - v; (0, 0) maps to (1, 1).
                gl.glTranslated(0.5, 0.5, 0);
                gl.glRotatef(180, 0, 0, 1);
                gl.glTranslated(-0.5,-0.5,0);
               break;

            case 4:  // Flip Y
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Maps v to 1 - v, as the X flip does for u.
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslated(0, -1, 0);
               break;

            case 5:       // Rotate -90, flip X
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Maps (u, v) to (v, u), an axis swap that stays inside 0..1 with no translate.
                gl.glRotatef(-90, 0, 0, 1);
                gl.glScalef(-1.0f, 1.0f, 1.0f);
               break;

            case 6:       // Rotate -90
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Maps (u, v) to (v, 1 - u).
                gl.glRotatef(-90, 0, 0, 1);
                gl.glTranslated(-1, 0, 0);
               break;

            case 7:       // Rotate -90, flip Y
               	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Maps (u, v) to (1 - v, 1 - u).
                gl.glRotatef(-90, 0, 0, 1);
                gl.glScalef(1.0f, -1.0f, 1.0f);
                gl.glTranslated(-1, -1, 0);
               break;

            case 8:       // Rotate 90
             	gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Maps (u, v) to (1 - v, u).
                gl.glRotatef(90, 0, 0, 1);
                gl.glTranslated(0, -1, 0);
               break;
        }
      		
    	// Apply pan and zoom translation
        if(MainWindow.zoomFactor > 1.0001)		// A little tolerance
        {
            // Zooming operation
            if (isZooming) {
                if (offsetX == 0) {
                    int ix;
                    ix = AstroPixelProcessor.scrollX ;
                    double nx = ((double)ix) / (0.5 * gridColumns);
                    panX2 = (nx - 1) * lastX;
                }
                else {
                    panX2 = 0;
                }

                if (offsetY == 0)
                {
                    int iy = AstroPixelProcessor.scrollY;
                    double ny = ((double)iy) / (0.5 * gridRows);
                    panY = (ny - 1) * lastY;
                }
                else {
                    panY = 0;
                }
                isZooming = false;
            }

            // Pan operation    
            else if (isPanning)    {
                if (offsetX == 0) {
                    adjX = 0.5 * gridColumns + (panX2 / lastX) * (0.5 * gridColumns);
                    int j1 = (int) Math.round(adjX);
                    AstroPixelProcessor.horizontalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollX = j1;
                }
                else {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollX = 0;
                }
                if (offsetY == 0) {
                    adjY = 0.5 * gridRows + (panY / lastY) * (0.5 * gridRows);
                    int j1 = (int) Math.round(adjY);
                    AstroPixelProcessor.verticalScrollBar.setValue(j1);
                    AstroPixelProcessor.scrollY = j1;
                }
                else {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollY = 0;
                }
            }       
            
            // Matrix mode is still GL_TEXTURE from the switch, so this shifts texture coordinates.
            // Being multiplied on last, it acts on them before the orientation step.
            gl.glTranslated(panX2, panY, 0);        // Pan
        }      
     }

    // Mouse click
    @Override
    public void mouseClicked(MouseEvent event) {

        // Only handle clicks in fit mode and when no blocking activity is running
        if (fitEnabled && !MainWindow.focusActive && !MainWindow.videoActive && !MainWindow.registrationActive) {
        	// In comet search mode this mouse click selects the comet coords
        	if(MainWindow.cometSearchActive)
        	{
        		MainWindow.cropBoxValid = false;
        		// The comet box spans cropBoxSize either side of the click: a click at x 500 with
        		// size 50 gives 450 to 550.
        		MainWindow.cometMinX = clickX - com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMaxX = clickX + com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMinY = clickY - com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometMaxY = clickY + com.dalrivio.registration.RegistrationPanel.cropBoxSize;
        		MainWindow.cometSelected = true;
        		com.dalrivio.registration.RegistrationPanel.resetSearchRadius();
           		com.dalrivio.registration.RegistrationPanel.cometStatusText = "COMET: X:" + AstroPixelProcessor.coordinateFormat.format(clickX) + " Y: " + AstroPixelProcessor.coordinateFormat.format(clickY);
           		// Pads with spaces to exactly 70 characters; text already 70 or longer is left
           		// unchanged.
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
             	MainWindow.refreshPending = true;
           		MainWindow.redrawRequested = true;
           		// Both flags are set before the direct redraw so it picks up the new comet box.
           		MainWindow.glDisplay.display();
        	}
        	else
        	{
        		// Other clicks are handed to the event thread as a zoom task.
        		SwingUtilities.invokeLater(new MouseClickZoomTask(this, event));
        	}
        		
        }

    }
 
    // Mouse pressed. Used for starting drags too
    @Override
    public void mousePressed(MouseEvent event) {
    	MainWindow.mouseActive = true;
   		// Scroll positions at press time are the origin that drag deltas are subtracted from.
   		dragOriginX = AstroPixelProcessor.horizontalScrollBar.getValue();
		dragOriginY = AstroPixelProcessor.verticalScrollBar.getValue();
        dragStartX = event.getX();
        dragStartY = event.getY(); 
        dragging = true;
         
    }
    
    // Mouse released
    @Override
    public void mouseReleased(MouseEvent event) {
    	MainWindow.mouseActive = true;
		dragOriginX = AstroPixelProcessor.horizontalScrollBar.getValue();
		dragOriginY = AstroPixelProcessor.verticalScrollBar.getValue();
        dragStartX = event.getX();
        dragStartY = event.getY(); 
        // Clearing dragging stops drag events from panning until the next press.
        dragging = false;
   }

    // Mouse entered the GL canvas
    @Override
    public void mouseEntered(MouseEvent event) {
        MainWindow.mouseActive = true;
    }


    // Mouse left canvas
    @Override
    public void mouseExited(MouseEvent event) {
            	
    	// Nothing is restored while no image is loaded.
    	if(image == null) return;
        // During comet search the comet coordinates stay in the status label after the mouse
        // leaves.
        if(fitEnabled && !MainWindow.cometSearchActive)
        {
        	// Label changes are posted to the event thread.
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
        	// With ImageMouseHandler enabled the left button is left to it and only other buttons
        	// pan; otherwise any button pans.
        	isMouse = SwingUtilities.isLeftMouseButton(event) ? false : true;
        }
        else
        {
        	isMouse = true;
        }
        // Panning needs an image, fit mode and mouseActive, and only proceeds between a press and
        // a release.
        if (image != null && fitEnabled && isMouse && MainWindow.mouseActive) {

            if (dragging) {
                mouseX = event.getX();
                mouseY = event.getY();
                // An axis scrolls only when cropLeft or cropTop exceeds the canvas size on that
                // axis.
                if (cropLeft > canvas.getWidth()) {        // If horizontal scroll allowed
                    // Moving the mouse right by 30 pixels lowers the scroll value by 30 from its
                    // value at press time, so the image follows the cursor.
                    AstroPixelProcessor.horizontalScrollBar.setValue(dragOriginX - (mouseX - dragStartX));
                    // 601 is AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED. renderer gets the value
                    // read back from the bar after setValue, which the bar's model keeps in range,
                    // not the raw difference. renderer must be set before any drag.
                    renderer.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.horizontalScrollBar, 601, AdjustmentEvent.TRACK, AstroPixelProcessor.horizontalScrollBar.getValue(), true));   
                }
                if (cropTop > canvas.getHeight()) {        // If vertical scroll allowed
                    AstroPixelProcessor.verticalScrollBar.setValue(dragOriginY - (mouseY - dragStartY));
                    renderer.adjustmentValueChanged(new AdjustmentEvent(AstroPixelProcessor.verticalScrollBar, 601, AdjustmentEvent.TRACK, AstroPixelProcessor.verticalScrollBar.getValue(), true));
                }
            }

        }
    }
}
