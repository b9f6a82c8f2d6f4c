package com.dalrivio.imageViewer;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.RegistrationPanel;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;

import javax.swing.SwingUtilities;

/**
 * A GL canvas that draws the image with an orientation and pan, and turns mouse drags into scroll
 * bar changes.
 */
public class ImageViewerCanvas extends GLCanvas
        implements GLEventListener, MouseListener, MouseMotionListener,
        MouseWheelListener, Runnable
{
    public static Buffer pixelBuffer;
    public static BufferedImage image;

    // Full-screen quad: position vec2, texcoord vec2
    // Triangle strip order: BL, BR, TL, TR
    private static final float[] quadVertices2 =
      {
        -1, -1,   0, 0,     // bottom-left
         1, -1,   1, 0,     // bottom-right
        -1,  1,   0, 1,     // top-left
         1,  1,   1, 1      // top-right
    };


    /**
     * This matrix is never written; it is only the right operand of the pan product.
     */
    private float[][] identity =
      {
        { 1, 0, 0, 0},
        { 0, 1, 0, 0},
        { 0, 0, 1, 0},
        { 0, 0, 0, 1}
    };

    // Starts as identity; its translation column receives the pan offset
    private float[][] identityMatrix =
      {
        { 1, 0, 0, 0},
        { 0, 1, 0, 0},
        { 0, 0, 1, 0},
        { 0, 0, 0, 1}
    };

    private float[][] modelMatrix = new float[4][4];

    private float[][] combined = new float[4][4];

    // Flip matrices
    private float[][] flipXMatrix =
      {
        { -1, 0, 0, 0},   // mirror left-right
        {  0, 1, 0, 0},
        {  0, 0, 1, 0},
        {  0, 0, 0, 1}
        
    };

    private float[][] flipYMatrix =
      {
        {  1, 0, 0, 0},
        {  0, -1, 0, 0},  // flip top-bottom
        {  0, 0, 1, 0},
        {  0, 0, 0, 1}
    };
    
    /**
     * Negating both axes is the same as a half turn.
     */
    private float[][] flipMatrix = 
            {
        {-1,  0, 0, 0},
        { 0, -1, 0, 0},
        { 0,  0, 1, 0},
        { 0,  0, 0, 1}
            };

    // Rotation matrix
    private float[][] rotationMatrix =
      {
        {cosQuarterTurn, sinQuarterTurn, 0, 0},
        {-sinQuarterTurn, cosQuarterTurn, 0, 0},
        {0, 0, 1, 0},
        {0, 0, 0, 1}
    };

    private float[][] rotateCounterClockwiseMatrix =
      {
        {cosNegQuarterTurn, sinNegQuarterTurn, 0, 0},
        {-sinNegQuarterTurn, cosNegQuarterTurn, 0, 0},
        {0, 0, 1, 0},
        {0, 0, 0, 1}
    };

    private float[][] finalMatrix = new float[4][4];

    private int drawWidth;

    private boolean dragging;

    private int pressX;

    private int pendingWidth;

    private int pendingHeight;

    private int lastMouseX;

    public static ScrollbarListener canvasController;

    public static boolean exportEnabled;

    public static int fitWidth;

    public static int fitHeight;

    static int offsetX;

    static int offsetY;

    public int currentOrientation;

    private int clickX;

    private int clickY;

    GLCanvas canvas;

    double dragLastX;

    double dragLastY;

    public static int viewWidth;

    public static int viewHeight;

    private double contentWidth;

    private double contentHeight;

    public static String defaultStatusText;
    
    boolean isMirroredH;
    boolean isMirroredV;

    int stepSize = 1;
    
    public void queueRefresh() 
    {
        // GlResetTask runs later on the event dispatch thread, not within this call.
        SwingUtilities.invokeLater(new GlResetTask(this));
    }
    
    public void clearImages()
    {
        // These fields are static, so this clears the image for every canvas instance.
        pixelBuffer = null;
        image = null;
    }
    
    /**
     * Builds finalMatrix from the orientation and the pan; nothing is sent to GL here. Only
     * columns [0][3] and [1][3] of identityMatrix are written, so they keep the last pan while not
     * zoomed. The zoom threshold 1.0001 leaves a zoom of exactly 1 unpanned.
     */
    private void applyTransform(GL4 gl)
    {
        // The clamp persists in the field and makes the default branch unreachable.
        if (currentOrientation < 1 || currentOrientation > 8) currentOrientation = 1;

        float scaleX = 1f, scaleY = 1f;
        int swapAxes = 0;

        switch (currentOrientation)
        {
            case 1:
                // This aliases modelMatrix rather than copying it. When not zoomed, finalMatrix is
                // the same array too, so writing into combined or finalMatrix in place would
                // change modelMatrix.
                combined = modelMatrix;
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 2:
                combined = MatrixUtils.multiply(flipXMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 3:
                combined = MatrixUtils.multiply(flipMatrix,modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 4:
                combined = MatrixUtils.multiply(flipYMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 5:
                combined = MatrixUtils.multiply(rotationMatrix,modelMatrix, false, false, false);
                combined = MatrixUtils.multiply(flipXMatrix,combined, false, false, false);
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            case 6:
                combined = MatrixUtils.multiply(rotationMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 7:
                combined = MatrixUtils.multiply(rotationMatrix, modelMatrix, false, false, false);
                combined = MatrixUtils.multiply(flipYMatrix, combined, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 8:
                combined = MatrixUtils.multiply(rotateCounterClockwiseMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            default:
                break;
        }

        // Pan translation (same for all orientations)
        if (MainWindow.zoomFactor > 1.0001)
        {            
            // isMirroredV wins over isMirroredH. It derives the pan from the scroll bars, and it
            // is cleared here, so it acts only for one frame. isMirroredH instead pushes the
            // current pan back into the scroll bars.
            if (isMirroredV)
            {
                // A non-zero offsetX forces the horizontal pan to 0.
                if (offsetX == 0)
                {
                     // Maps the scroll position to a pan offset, with the view centre mapping to
                     // 0. With viewWidth 1000 and scrollPosX 750, this gives (750 / 500 - 1) *
                     // contentWidth = 0.5 * contentWidth.
                     dragLastX = ((AstroPixelProcessor.scrollPosX / (0.5 * viewWidth) - 1.0) * contentWidth);
                }
                else dragLastX = 0.0;

                if (offsetY == 0)
                {
                    dragLastY = ((AstroPixelProcessor.scrollPosY / (0.5 * viewHeight) - 1.0) * contentHeight);
                }
                else dragLastY = 0.0;
                
                isMirroredV = false;
            }
            else
            if (isMirroredH)
            {
                if (offsetX == 0)
                {
                    // This is the inverse of the mapping used when isMirroredV is set. With
                    // viewWidth 1000 and dragLastX = 0.5 * contentWidth, it gives 500 + 0.5 * 500
                    // = 750.
                    int scrollValue = (int) Math.round(0.5 * viewWidth + (dragLastX / contentWidth) * (0.5 * viewWidth));
                    AstroPixelProcessor.horizontalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosX = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosX = 0;
                }

                // Vertical: center if zoomed out vertically

                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * viewHeight + (dragLastY / contentHeight) * (0.5 * viewHeight));
                    AstroPixelProcessor.verticalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosY = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosY = 0;
                }
            }
            
            // Orientations 5 to 8 turn the image a quarter turn, so the x pan feeds the y
            // translation and the y pan feeds the x translation. The scale signs give the
            // direction. With orientation 2, scaleX is -1, so the x translation becomes
            // +dragLastX.
            if (swapAxes == 0)
            {
                identityMatrix[0][3] = -((float)dragLastX) * scaleX;
                identityMatrix[1][3] = (float)dragLastY * scaleY;
            }
            else
            {
                identityMatrix[0][3] = -((float)dragLastY) * scaleX;
                identityMatrix[1][3] = (float)dragLastX * scaleY;
            }
            
            // Apply drag translation
            finalMatrix = MatrixUtils.multiply(combined, MatrixUtils.multiply(identityMatrix, identity, false, false, false), false, false, false);
        }
        else
        {
            // Not zoomed in: no pan translation
            finalMatrix = combined;
        }
    }
    
    /**
     * Same steps as the GL4 overload; the two must be kept in step.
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
                combined = MatrixUtils.multiply(flipXMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 0;
                break;
            case 3:
                combined = MatrixUtils.multiply(flipMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 4:
                combined = MatrixUtils.multiply(flipYMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 0;
                break;
            case 5:
                combined = MatrixUtils.multiply(rotationMatrix, modelMatrix, false, false, false);
                combined = MatrixUtils.multiply(flipXMatrix, combined, false, false, false);
                scaleX = 1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            case 6:
                combined = MatrixUtils.multiply(rotationMatrix, modelMatrix, false, false, false);
                scaleX = 1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 7:
                combined = MatrixUtils.multiply(rotationMatrix, modelMatrix, false, false, false);
                combined = MatrixUtils.multiply(flipYMatrix, combined, false, false, false);
                scaleX = -1f;
                scaleY = -1f;
                swapAxes = 1;
                break;
            case 8:
                combined = MatrixUtils.multiply(rotateCounterClockwiseMatrix, modelMatrix, false, false, false);
                scaleX = -1f;
                scaleY = 1f;
                swapAxes = 1;
                break;
            default:
                break;
        }

        // Pan translation (same for all orientations)
        if (MainWindow.zoomFactor > 1.0001)
        {
            if (isMirroredV)
            {
                if (offsetX == 0)
                {
                   dragLastX = ((AstroPixelProcessor.scrollPosX / (0.5 * viewWidth) - 1.0) * contentWidth);
                }
                else dragLastX = 0.0;

                if (offsetY == 0)
                {
                    dragLastY = ((AstroPixelProcessor.scrollPosY / (0.5 * viewHeight) - 1.0) * contentHeight);
                }
                else dragLastY = 0.0;
                
                isMirroredV = false;

            }
            else
            if (isMirroredH)
            {
                if (offsetX == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * viewWidth + (dragLastX / contentWidth) * (0.5 * viewWidth));
                    AstroPixelProcessor.horizontalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosX = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosX = 0;
                }

                // Vertical: center if zoomed out vertically

                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * viewHeight + (dragLastY / contentHeight) * (0.5 * viewHeight));
                    AstroPixelProcessor.verticalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosY = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosY = 0;
                }
            }
            
            
          if (swapAxes == 0)
            {
                identityMatrix[0][3] = -((float)dragLastX) * scaleX;
                identityMatrix[1][3] = (float)dragLastY * scaleY;
            }
            else
            {
                identityMatrix[0][3] = -((float)dragLastY) * scaleX;
                identityMatrix[1][3] = (float)dragLastX * scaleY;
            } 
            
            // Apply drag translation
            finalMatrix = MatrixUtils.multiply(combined, MatrixUtils.multiply(identityMatrix, identity, false, false, false), false, false, false);
        }
        else
        {
            // Not zoomed in: no pan translation
            finalMatrix = combined;
        }
    }

    /**
     * Orientation is applied to the texture matrix, not the vertices. On return the matrix mode is
     * left as GL_TEXTURE. Each case starts from glLoadIdentity, so no earlier pan survives.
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
                // GL multiplies the calls in order, so the texture coordinate is translated first
                // and then scaled: s becomes -(s - 1) = 1 - s, so 0 maps to 1 and 1 maps to 0. The
                // translate keeps the coordinates within 0..1.
                gl.glScalef(-1, 1, 1);
                gl.glTranslated(-1.0, 0, 0);
                break;
            case 3:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // This is a half turn about the texture centre: (0,0) maps to (1,1) and (1,0) maps
                // to (0,1).
                gl.glTranslated(0.5, 0.5, 0);
                gl.glRotatef(180, 0, 0, 1);
                gl.glTranslated(-0.5, -0.5, 0);
                break;
            case 4:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glScalef(1, -1, 1);
                gl.glTranslated(0, -1.0, 0);
                break;
            case 5:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // Mirroring and then turning by -90 degrees maps (s,t) to (t,s). The result
                // already lies in 0..1, so no translate is needed.
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                gl.glScalef(-1, 1, 1);
                break;
            case 6:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                // This case maps (s,t) to (t, 1 - s).
                gl.glTranslated(-1.0, 0, 0);
                break;
            case 7:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glRotatef(-90, 0, 0, 1); // Rotate CW by 90
                // This case maps (s,t) to (1 - t, 1 - s).
                gl.glScalef(1, -1, 1);
                gl.glTranslated(-1.0, -1.0, 0);
                break;
            case 8:
                gl.glMatrixMode(GL2.GL_TEXTURE);
                gl.glLoadIdentity();
                // This case maps (s,t) to (1 - t, s).
                gl.glRotatef(90, 0, 0, 1);
                gl.glTranslated(0, -1.0, 0);
                break;
            default:
                break;
        }

        // Pan translation when zoomed in
        if (MainWindow.zoomFactor > 1.0001)
        {
            // Unlike the GL3/GL4 overloads, the pan is not swapped or sign-adjusted for the
            // orientation. It is issued last, so it shifts the texture coordinates before the
            // orientation acts on them.
            if (isMirroredV)
            {
                if (offsetX == 0)
                {
                    dragLastX = AstroPixelProcessor.scrollPosX / (0.5 * viewWidth) - 1.0;
                    dragLastX *= contentWidth;
                }
                else
                {
                    dragLastX = 0.0;
                }

                if (offsetY == 0)
                {
                    dragLastY = AstroPixelProcessor.scrollPosY / (0.5 * viewHeight) - 1.0;
                    dragLastY *= contentHeight;
                }
                else
                {
                    dragLastY = 0.0;
                }

                isMirroredV = false;
            }
            else
            if (isMirroredH)
            {
                // Horizontal: center if zoomed out horizontally
                if (offsetX == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * viewWidth + (dragLastX / contentWidth) * (0.5 * viewWidth));
                    AstroPixelProcessor.horizontalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosX = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.horizontalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosX = 0;
                }

                // Vertical: center if zoomed out vertically
                if (offsetY == 0)
                {
                    int scrollValue = (int) Math.round(0.5 * viewHeight + (dragLastY / contentHeight) * (0.5 * viewHeight));
                    AstroPixelProcessor.verticalScrollBar.setValue(scrollValue);
                    AstroPixelProcessor.scrollPosY = scrollValue;
                }
                else
                {
                    AstroPixelProcessor.verticalScrollBar.setValue(0);
                    AstroPixelProcessor.scrollPosY = 0;
                }
            }
            
            // Apply the drag translation
            gl.glTranslated(dragLastX, dragLastY, 0);
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e)
    {
        // Clicks are ignored while a modal is open, an image is loading or processing runs.
        if (exportEnabled && !MainWindow.modalOpen && !MainWindow.loadingImage && !MainWindow.processing)
        {
            if (MainWindow.cometMode)
            {
                MainWindow.cometFixed = false;
                // The crop box is centred on the click, cropBoxSize on each side, so it spans 2 *
                // cropBoxSize.
                MainWindow.cometMinX = clickX - RegistrationPanel.cropBoxSize;
                MainWindow.cometMaxX = clickX + RegistrationPanel.cropBoxSize;
                MainWindow.cometMinY = clickY - RegistrationPanel.cropBoxSize;
                MainWindow.cometMaxY = clickY + RegistrationPanel.cropBoxSize;
                MainWindow.cropBoxShown = true;
                RegistrationPanel.resetSearchRadius();

                RegistrationPanel.cometStatusText = "COMET: X:" + AstroPixelProcessor.coordFormat.format(clickX)
                  + " Y: " + AstroPixelProcessor.coordFormat.format(clickY);

                int len = RegistrationPanel.cometStatusText.length();

                // The text is padded with spaces to at least 70 characters; longer text is left
                // unchanged.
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
                MainWindow.viewCanvas.display();
            }
            else SwingUtilities.invokeLater(new ZoomOnClickTask(this, e));
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        MainWindow.mouseInCanvas = true;
        // The names do not match the contents: pendingHeight holds the horizontal scroll value,
        // lastMouseX the vertical scroll value, pressX the press x and pendingWidth the press y.
        // mouseDragged relies on exactly this mapping.
        pendingHeight = AstroPixelProcessor.horizontalScrollBar.getValue();
        lastMouseX = AstroPixelProcessor.verticalScrollBar.getValue();
        pressX = e.getX();
        pendingWidth = e.getY();
        dragging = true;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Clearing dragging makes mouseDragged ignore any later drag events until the next press.
        MainWindow.mouseInCanvas = true;
        pendingHeight = AstroPixelProcessor.horizontalScrollBar.getValue();
        lastMouseX = AstroPixelProcessor.verticalScrollBar.getValue();
        pressX = e.getX();
        pendingWidth = e.getY();
        dragging = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) 
    {
        MainWindow.mouseInCanvas = true;
    }

    @Override
    public void mouseExited(MouseEvent e) 
    {
        MainWindow.mouseInCanvas = false;
        
        // In comet mode the comet status text is kept rather than replaced by the default.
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

    @Override
    public void mouseDragged(MouseEvent e)
    {
        boolean processDrag;
        
        // When ImageMouseHandler is enabled, the left button belongs to it, so only other buttons
        // pan the view.
        if (ImageMouseHandler.enabled) processDrag = !SwingUtilities.isLeftMouseButton(e);
        else processDrag = true;
                
        if (processDrag && image != null && exportEnabled && MainWindow.mouseInCanvas && dragging)
        {
            int x = e.getX();
            int y = e.getY();

            // Horizontal scroll if image is wider than view
            if (fitWidth > canvas.getWidth())
            {
                int deltaX = x - pressX;
                // The delta is measured from the press point, not from the previous drag event, so
                // each event sets an absolute value. With a press-time value of 300 and the
                // pointer moved 40 px right, the value becomes 260, so the content moves with the
                // pointer.
                int newHVal = pendingHeight - deltaX;
                AstroPixelProcessor.horizontalScrollBar.setValue(newHVal);

                // The value is read back after setValue, so the controller gets the value as the
                // scroll bar clamped it. The type argument 5 equals AdjustmentEvent.TRACK, and
                // isAdjusting is true.
                AdjustmentEvent adjustmentEvent = new AdjustmentEvent(AstroPixelProcessor.horizontalScrollBar,
                  AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, 5, AstroPixelProcessor.horizontalScrollBar.getValue(), true);
                canvasController.adjustmentValueChanged(adjustmentEvent);
            }

            // Vertical scroll if image is taller than view
            if (fitHeight > canvas.getHeight())
            {
                // The y axis grows downward, so the difference is taken press minus current. With
                // a press-time value of 200 and the pointer moved 30 px down, deltaY is -30 and
                // the value becomes 170.
                int deltaY = pendingWidth - y;
                int newVVal = lastMouseX + deltaY;
                AstroPixelProcessor.verticalScrollBar.setValue(newVVal);

                AdjustmentEvent adjustmentEvent = new AdjustmentEvent(AstroPixelProcessor.verticalScrollBar,
                  AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, 5, AstroPixelProcessor.verticalScrollBar.getValue(), true);
                canvasController.adjustmentValueChanged(adjustmentEvent);
            }
        }
    }

}
