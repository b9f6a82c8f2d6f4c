package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.swing.SwingUtilities;

/**
 * OpenGL canvas that shows one image at the current zoom and orientation and keeps the window's
 * scrollbars in step with how far the image overflows.
 */
public class ImageViewerCanvas extends GLCanvas
                                 implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable{
    
    public static Buffer pixelBuffer = null;
    public static BufferedImage image = null;    
    
    /**
     * Clip-space square in triangle-strip order, with texture coordinates covering the whole
     * texture and v = 0 on the bottom row.
     */
    private static final float[] quadVertices2 = {            
            // positions   // texCoords
            -1.0f, -1.0f,  0.0f, 0.0f,
             1.0f, -1.0f,  1.0f, 0.0f,
            -1.0f,  1.0f,  0.0f, 1.0f,
             1.0f,  1.0f,  1.0f, 1.0f,
    };
    
    //Transform matrices...
    private float[][] identity = new float[][]{{1,0,0,0},
                                               {0,1,0,0},
                                               {0,0,1,0},
                                               {0,0,0,1}};
            
    private float[][] scaleMatrix = new float[][]{{1,0,0,0},
                                                  {0,1,0,0},
                                                  {0,0,1,0},
                                                  {0,0,0,1}};
    
    private float[][] identityMatrix=new float[][]{{1,0,0,0},
                                                   {0,1,0,0},
                                                   {0,0,1,0},
                                                   {0,0,0,1}};
    
    private float[][] modelMatrix = new float[4][4];
  
    public static String glCapability;   
    
    private int drawWidth;
    private int drawHeight;
    private int imageHeight2;
    private int imageHeight3;
    private int pixelType;
       
    private int pendingWidth;
    private int pendingHeight;
    
    public static boolean exportEnabled = false;
    
    public static double canvasWidth;
    public static double baseScale;
    
    public static int bitsPerPixel=0;
    public static int numColorComponents=0;
    public static int dataType=0;
    public static int channelCount=0;
    
    public static int fitWidth;
    public static int fitHeight;
    
    /**
     * These start at 1 so the fit divisions in updateLayout never divide by zero before an image
     * is loaded.
     */
    public static int imageWidth=1;
    public static int imageHeight=1;
    
    public int canvasWidth2;
    public int canvasHeight;
    
    double dragStartX;
    double dragStartY;
    
    public static double fitScale=1.0;
    
    static int offsetX = 0;
    static int offsetY = 0;
    
    public int currentOrientation;
    
    GLCanvas canvas;
    
    private boolean dirty=false; 
    private double scaleX=0;
    private double scaleY2=0;
    
    public static int viewWidth=0;
    public static int viewHeight=0;
    
    private double contentWidth=0;
    private double contentHeight=0;
    
    private float[] scaleFactors;
    
    public void updateLayout() {
        
        updateSurfaceScale();
        
        // Orientation codes run from 1 to 8; anything else falls back to 1.
        if ((currentOrientation < 1)||(currentOrientation > 8)) {
            currentOrientation = 1;// Reset 
        }
        
        // Show the scrollbars only while zoomed in
        boolean stateChanged = false;
        // The 1.01 threshold keeps floating drift around 1.0 from toggling the scrollbars.
        if (MainWindow.viewerRefZoom > 1.01) {
            if (!AstroPixelProcessor.horizontalScrollBar.isVisible()) {
                AstroPixelProcessor.horizontalScrollBar.setVisible(true);
                AstroPixelProcessor.verticalScrollBar.setVisible(true);
                stateChanged = true;
            }
        } else {
            if (AstroPixelProcessor.horizontalScrollBar.isVisible()) {
                AstroPixelProcessor.horizontalScrollBar.setVisible(false);
                AstroPixelProcessor.verticalScrollBar.setVisible(false);
                stateChanged = true;
            }
        }
        
        // The repaint is queued only when visibility actually flipped, because showing or hiding
        // the bars changes the available area.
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
            dragStartX = (double)canvasWidth2 / (double)imageWidth;
            dragStartY = (double)canvasHeight / (double)imageHeight;
            fitScale = Math.min(dragStartX, dragStartY);
            
            // A canvas with zero width or height gives fitScale 0. Returning here leaves the
            // scrollbars, offsets and geometry from the previous pass untouched.
            if(fitScale <= 0.0){
                return;
            }             
            
            // Snap the zoom to the nearest preset zoom level
            if(MainWindow.viewerZoomConstraintEnabled){
                // The 0.99 to 1.01 band leaves fit-to-window unsnapped, so the image still fills
                // the canvas exactly.
                if((MainWindow.viewerRefZoom<0.99)|(MainWindow.viewerRefZoom>1.01)){//zoom != 1.0, not near, continue...         
                    
                    //closest value, in array...     
                    int index = -1;
                    double minDiff = Double.MAX_VALUE;                                                  
                    for(int i = 0; i< AstroPixelProcessor.zoomLevels.length; i++){
                        // The snap works on the effective zoom (viewerRefZoom times fitScale) and
                        // measures the relative distance to each preset. For example, with
                        // fitScale 0.25 and viewerRefZoom 4.2 the effective zoom is 1.05; a 1.0
                        // preset is 5% away, so viewerRefZoom becomes 1.0 / 0.25 = 4.0. An empty
                        // preset array leaves index at -1 and the zoom unchanged.
                        double diff = Math.abs(((MainWindow.viewerRefZoom*fitScale)-AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                        if(diff < minDiff){
                            minDiff = diff;
                            index = i;
                        }                
                    }   
                    
                    if(index != -1){                        
                        double newValue = (AstroPixelProcessor.zoomLevels[index]/fitScale);
                        MainWindow.viewerRefZoom = newValue;
                    }
                }
            }
                        
            // canvasWidth and baseScale receive the displayed image width and height in pixels at
            // the current zoom.
            canvasWidth = fitScale * MainWindow.viewerRefZoom * (double)imageWidth;
            baseScale   = fitScale * MainWindow.viewerRefZoom * (double)imageHeight;
        } else {
            // Swapped orientations (5, 6, 7, 8)
            dragStartX = (double)canvasWidth2 / (double)imageHeight;
            dragStartY = (double)canvasHeight / (double)imageWidth;
            fitScale = Math.min(dragStartX, dragStartY);

            if(fitScale <= 0.0){
                return;
            }   

            // Snap the zoom to the nearest preset zoom level
            if(MainWindow.viewerZoomConstraintEnabled){
                if((MainWindow.viewerRefZoom<0.99)|(MainWindow.viewerRefZoom>1.01)){//zoom != 1.0, not near, continue...    
                    
                    //closest value, in array...     
                    int index = -1;
                    double minDiff = Double.MAX_VALUE;                                                  
                    for(int i = 0; i< AstroPixelProcessor.zoomLevels.length; i++){
                        double diff = Math.abs(((MainWindow.viewerRefZoom*fitScale)-AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
                        if(diff < minDiff){
                            minDiff = diff;
                            index = i;
                        }                
                    }   
                    
                    if(index != -1){                        
                        double newValue = (AstroPixelProcessor.zoomLevels[index]/fitScale);
                        MainWindow.viewerRefZoom = newValue;
                    }  
                }
            }
           
            canvasWidth = fitScale * MainWindow.viewerRefZoom * (double)imageHeight;
            baseScale   = fitScale * MainWindow.viewerRefZoom * (double)imageWidth;
        }
        
        //Update Subtitle to reflect zoom %
        MainWindow.viewerSubtitleDefaultText = "ZOOM: " + AstroPixelProcessor.numberFormat.format(fitScale * MainWindow.viewerRefZoom * 100) + "%";
        
        // Status updates are queued only while exporting and not while flipping.
        if(((image!=null))&&(exportEnabled & MainWindow.viewerRefExportData==true)&&(MainWindow.viewerRefExportFlipping==false)){
            SwingUtilities.invokeLater(new StatusUpdateTask(this));
        }
                 
        // 3. Full dimensions of the scaled image
        fitWidth =  (int)Math.ceil(canvasWidth);
        // The size is rounded up so that a fractional pixel still counts as overflow and produces
        // a scrollbar range.
        fitHeight = (int)Math.ceil(baseScale);    
        
        // 4. Calculate Scrollbar Range based on overflow
        // If fitWidth <= canvasWidth2, viewWidth will be <= 0 (no horizontal scroll needed)
        viewWidth  = fitWidth - canvasWidth2;
        viewHeight = fitHeight - canvasHeight;

        // 5. Update Scrollbar Model
        // Only update if values are positive.
        if (viewWidth > 0) {
            // The visible amount is sized so that the scroll value runs 1:1 over the overflow
            // pixels. For example, canvas 800 and image 2000 give overflow 1200, visible floor(0.4
            // * 1200) = 480, maximum 1680, and values 0 to 1200.
            int visAmount = (int)Math.floor(((double)canvasWidth2 / (double)fitWidth) * viewWidth);
            AstroPixelProcessor.horizontalScrollBar.setVisibleAmount(visAmount);
            AstroPixelProcessor.horizontalScrollBar.setMaximum(viewWidth + visAmount); // Range is [0, Maximum - VisibleAmount]
        } else {
            // A maximum of 0 leaves no scroll range when the image fits along this axis.
            AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        }

        if (viewHeight > 0) {
            int visAmount = (int)Math.floor(((double)canvasHeight / (double)fitHeight) * viewHeight);
            AstroPixelProcessor.verticalScrollBar.setVisibleAmount(visAmount);
            AstroPixelProcessor.verticalScrollBar.setMaximum(viewHeight + visAmount);     
        } else {
            AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        }
        
        // scaleX and scaleY2 are the displayed size divided by the canvas size; they exceed 1 when
        // the image overflows.
        scaleX = (double)canvasWidth / (double)canvasWidth2;
        scaleY2 = (double)baseScale / (double)canvasHeight;
            
        if (canvasHeight > fitHeight) {
            // This centres an image smaller than the canvas: canvas 1000 and image 600 give an
            // offset of 200.
            offsetY = (int)(((canvasHeight - fitHeight) * 0.5));
        } else {
            offsetY = 0;
        }            
        
        if (canvasWidth2 > fitWidth) {
            offsetX = (int)(((canvasWidth2 - fitWidth)*0.5));
        } else {
            offsetX = 0;
        }   
        
        // This origin is negative when the image overflows, unlike offsetX and offsetY, which are
        // clamped at 0.
        double contentOriginX = (canvasWidth2 - fitWidth) * 0.5;
        double contentOriginY = (canvasHeight - fitHeight) * 0.5;

        // glCapability must be set before layout runs. If it matches none of the three strings,
        // contentWidth and contentHeight keep their old values.
        if (glCapability.equals("isOpenGL4String")) {
            double geometryOriginX = (-1.0 / scaleX);
            double geometryOriginY = (-1.0 / scaleY2);

            // With canvas 800, displayed width 2000 and scaleX 2.5, the origin is -600. That gives
            // -0.4 - ((-1000 / 800) * 0.8) = 0.6. The GL2 branch below uses half-sized terms and
            // yields exactly half, 0.3.
            contentWidth = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * (2.0 / scaleX));
            contentHeight = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * (2.0 / scaleY2));
        } else if (glCapability.equals("isOpenGL3String")) {
            double geometryOriginX = (-1.0 / scaleX);
            double geometryOriginY = (-1.0 / scaleY2);

            contentWidth = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * (2.0 / scaleX));
            contentHeight = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * (2.0 / scaleY2));
        } else if (glCapability.equals("isOpenGL2String")) {
            double geometryOriginX = (-0.5 / scaleX);
            double geometryOriginY = (-0.5 / scaleY2);

            contentWidth = geometryOriginX - (((contentOriginX - (0.5 * canvasWidth2)) / canvasWidth2) * ((2.0 * 0.5) / scaleX));
            contentHeight = geometryOriginY - (((contentOriginY - (0.5 * canvasHeight)) / canvasHeight) * ((2.0 * 0.5) / scaleY2));
        }
        
        // Restore the scrollbar positions from the stored ratios when requested
        if ((image != null)&&(MainWindow.viewerRefRepositionImage)){
            // The stored scroll ratio is multiplied by the scrollable range (maximum minus visible
            // amount), so a ratio of 0.5 with 1200 px of overflow gives 600. The flag is cleared
            // so this restore runs once per request.
            int x2 = (int)((MainWindow.viewerRefScrollX * (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount())));
            AstroPixelProcessor.horizontalScrollBar.setValue(x2);

            int y2 = (int)((MainWindow.viewerRefScrollY * (AstroPixelProcessor.verticalScrollBar.getMaximum()- AstroPixelProcessor.verticalScrollBar.getVisibleAmount())));
            AstroPixelProcessor.verticalScrollBar.setValue(y2);

            //reset
            MainWindow.viewerRefRepositionImage = false;

         }
    }
    
    private void setupViewport(GL4 gl){
        // The viewport is in surface pixels, so the logical canvas size is multiplied by the
        // surface scale (800 wide at factor 2.0 gives 1600). scaleFactors must already hold two
        // entries, which updateSurfaceScale fills.
        gl.glViewport(0, 0, Math.round(scaleFactors[0]*canvasWidth2), Math.round(scaleFactors[1]*canvasHeight));
        // Orientations 5 to 8 rotate the quad by 90 degrees, so its x axis lies along the screen's
        // vertical and the two scales trade places.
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
    
    private void setupViewport(GL2 gl){        
        gl.glViewport(0, 0, Math.round(scaleFactors[0]*canvasWidth2), Math.round(scaleFactors[1]*canvasHeight));
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The ortho bounds shrink as the scale grows: scaleX 2.5 shows only -0.4 to 0.4, so the
        // unit quad appears 2.5 times wider.
        gl.glOrtho(-1.0/scaleX, 1.0/scaleX, -1.0/scaleY2, 1.0/scaleY2, -1.0, 1.0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        //update view
        applyTransform(gl);			
    }   
    
    /**
     * Records the raster size and picks the GL format and component type from the buffer type and
     * band count. Single-band data uses RED on the GL3 and GL4 paths because core profiles have no
     * LUMINANCE.
     */
    private void loadImage(BufferedImage image){
        imageWidth = image.getRaster().getWidth();
        imageHeight = image.getRaster().getHeight();  
        drawHeight = image.getRaster().getWidth();  
        imageHeight2 = image.getRaster().getHeight();

        bitsPerPixel = image.getColorModel().getPixelSize();
        numColorComponents = image.getColorModel().getNumColorComponents();
        dataType = image.getRaster().getDataBuffer().getDataType();
        channelCount = image.getRaster().getNumBands();

        //Load in the image
        pixelBuffer = null; 
        if(dataType == DataBuffer.TYPE_BYTE){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    drawWidth =   GL4.GL_RED;
                    imageHeight3 = GL4.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    drawWidth =   GL3.GL_RED;
                    imageHeight3 = GL3.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    drawWidth =   GL2.GL_LUMINANCE;
                    imageHeight3 = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_BYTE;
                }
                // wrap shares the raster's backing array instead of copying it, so the raster's
                // pixels and the upload buffer are the same memory.
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                // This clears only the parameter; the static image field keeps its value.
                image=null;
                MainWindow.viewerRefImageBitDepth = "8bits";
            }else if(channelCount == 3){
                // Three-band data uses RGB on every GL path.
                drawWidth =   GL2.GL_RGB;
                imageHeight3 = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_BYTE;
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte)image.getRaster().getDataBuffer()).getData());
                image=null;
                MainWindow.viewerRefImageBitDepth = "8bits";
            }
        }else if(dataType == DataBuffer.TYPE_USHORT){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    drawWidth =   GL4.GL_RED;
                    imageHeight3 = GL4.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    drawWidth =   GL3.GL_RED;
                    imageHeight3 = GL3.GL_RED;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    drawWidth =   GL2.GL_LUMINANCE;
                    imageHeight3 = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_UNSIGNED_SHORT;
                }                
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort)image.getRaster().getDataBuffer()).getData());    
                image=null;                
                MainWindow.viewerRefImageBitDepth = "16bits";
            }else if(channelCount == 3){
                drawWidth =   GL2.GL_RGB;
                imageHeight3 = GL2.GL_RGB;
                pixelType = GL2.GL_UNSIGNED_SHORT;
                pixelBuffer = ShortBuffer.wrap(((DataBufferUShort)image.getRaster().getDataBuffer()).getData());  
                image=null;
                MainWindow.viewerRefImageBitDepth = "16bits";
            }
        }else if(dataType == DataBuffer.TYPE_SHORT){
            if(channelCount == 1){
                if(glCapability.equals("isOpenGL4String")){
                    drawWidth =   GL4.GL_RED;
                    imageHeight3 = GL4.GL_RED;
                    pixelType = GL2.GL_SHORT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    drawWidth =   GL3.GL_RED;
                    imageHeight3 = GL3.GL_RED;
                    pixelType = GL2.GL_SHORT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    drawWidth =   GL2.GL_LUMINANCE;
                    imageHeight3 = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_SHORT;
                }                                
                pixelBuffer = ShortBuffer.wrap(((DataBufferShort)image.getRaster().getDataBuffer()).getData());  
                image=null;
                MainWindow.viewerRefImageBitDepth = "16bits";
            }else if(channelCount == 3){
                drawWidth =   GL2.GL_RGB;
                imageHeight3 = GL2.GL_RGB;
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
                    drawWidth =   GL4.GL_RED;
                    imageHeight3 = GL4.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                }else 
                if(glCapability.equals("isOpenGL3String")){
                    drawWidth =   GL3.GL_RED;
                    imageHeight3 = GL3.GL_RED;
                    pixelType = GL2.GL_FLOAT;
                }else 
                if(glCapability.equals("isOpenGL2String")){
                    drawWidth =   GL2.GL_LUMINANCE;
                    imageHeight3 = GL2.GL_LUMINANCE;
                    pixelType = GL2.GL_FLOAT;
                }                                
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat)image.getRaster().getDataBuffer()).getData());      
                image=null;
                MainWindow.viewerRefImageBitDepth = "32bits";
            }else if(channelCount == 3){
                drawWidth =   GL2.GL_RGB;
                imageHeight3 = GL2.GL_RGB;
                pixelType = GL2.GL_FLOAT;
                pixelBuffer = FloatBuffer.wrap(((DataBufferFloat)image.getRaster().getDataBuffer()).getData());      
                image=null;
                MainWindow.viewerRefImageBitDepth = "32bits";
            }
        }

        // This yields text such as "4000x3000 16bits". For raster types not handled above, the
        // previous text follows the size.
        MainWindow.viewerRefImageBitDepth = imageWidth + "x" + imageHeight + " " + (MainWindow.viewerRefImageBitDepth);
    } 
    
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {       
        // Only marks the canvas dirty; no GL calls or layout happen in this callback.
        dirty = true;
    }
    
    public void updateSurfaceScale(){
        // Fills scaleFactors in place with the current surface scale.
        getCurrentSurfaceScale (scaleFactors);
    }
    
    int glMajor = 1;
}
