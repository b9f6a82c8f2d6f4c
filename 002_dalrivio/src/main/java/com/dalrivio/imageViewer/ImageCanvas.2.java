package com.dalrivio.imageViewer;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import javax.swing.SwingUtilities;

public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

    public static Buffer pixelBuffer;
    public static BufferedImage image;
    /**
     * The array holds four vertices of four floats each: x, y, u, v.
     */
    private static final float[] quadVertices = {
//Positions|TexCoords;
            -1.0f, -1.0f, 0.0f, 0.0f, // Bottom-left
            1.0f, -1.0f, 1.0f, 0.0f, // Bottom-right
            -1.0f, 1.0f, 0.0f, 1.0f, // Top-left
            1.0f, 1.0f, 1.0f, 1.0f // Top-right
    };
//Identity Matrix
    private float[][] identityMatrix = {{1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f}, {0.0f, 0.0f, 0.0f, 1.0f}};

    /**
     * applyViewport overwrites the diagonal with the X and Y scales.
     */
    private float[][] defaultMatrix = {{1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f}, {0.0f, 0.0f, 0.0f, 1.0f}};//scaling matrix combined with the identity matrix

    private float[][] defaultMatrix2 = {{1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f}, {0.0f, 0.0f, 0.0f, 1.0f}};

    private float[][] transformMatrix = new float[4][4];
    public static String glProfile;
    private int internalFormat;
    private int imageWidth3;
    private int imageHeight3;
    private int pixelFormat;
    private int pixelType;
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
    public static double zoomFactor = 1.0;
    static int offsetX;
    static int offsetY;
    public int orientation;
    private int clickY;
    GLJPanel canvas;
    private boolean isZoomed;
    private double dragX;
    private double dragY;
    public static int gridColumns;
    public static int gridRows;
    private double lastX;
    private double lastY;
    private float[] scaleFactors;

    public void updateViewport() {

        updateSurfaceScale();

        //Sanitize the orientation, if it was somehow corrupted.
        if (orientation < 1 || orientation > 8) {
            orientation = 1;
        }

        boolean scrollChanged = false;
        // Scroll bars are shown only when zoomed in past 1.01. Revalidation is posted to the event
        // thread only when their visibility actually changed.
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

        // columnCount holds the panel height.
        panelWidth = canvas.getWidth();
        columnCount = canvas.getHeight();

        // Fitting algebra core equations

        if (orientation <= 4) {
            panX = (double) panelWidth / imageWidth2;
            heightRatio = (double) columnCount / imageHeight2;
            // The smaller ratio fits the whole image in the panel. For an 800x600 panel and a
            // 1600x800 image, the ratios are 0.5 and 0.75, so zoomFactor is 0.5.
            zoomFactor = Math.min(panX, heightRatio);

            // A zero-sized panel gives 0 here. Returning leaves every later field at its previous
            // value and avoids the divisions by zoomFactor and by the panel size.
            if (zoomFactor <= 0) {
                return;
            }
            // Snapping applies only away from the fit level of 1. The closest snap scale is picked
            // by relative difference, not absolute difference.
            if (MainWindow.snapToScale && (MainWindow.zoomLevel < 0.99 | MainWindow.zoomLevel > 1.01)) {
                int bestIndex = -1;
                double bestDiff = Double.MAX_VALUE;
                for (int i = 0; i < AstroPixelProcessor.snapScales.length; i++) {
                    double diff = Math.abs((MainWindow.zoomLevel * zoomFactor - AstroPixelProcessor.snapScales[i]) / AstroPixelProcessor.snapScales[i]);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestIndex = i;
                    }
                }
                if (bestIndex != -1) {
                    // Rescales zoomLevel so that zoomFactor times zoomLevel equals the chosen snap
                    // scale exactly. For example, with zoomFactor 0.5 and zoomLevel 2.1 the
                    // effective scale is 1.05; snapping to 1.0 sets zoomLevel to 2.0.
                    MainWindow.zoomLevel = AstroPixelProcessor.snapScales[bestIndex] / zoomFactor;
                }
            }
            imageWidth = zoomFactor * MainWindow.zoomLevel * imageWidth2;
            imageHeight = zoomFactor * MainWindow.zoomLevel * imageHeight2;
        } else {
            // Orientations 5 to 8 swap the image's width and height before fitting.
            panX = (double) panelWidth / imageHeight2;
            heightRatio = (double) columnCount / imageWidth2;
            zoomFactor = Math.min(panX, heightRatio);
            if (zoomFactor <= 0) {
                return;
            }
            if (MainWindow.snapToScale && (MainWindow.zoomLevel < 0.99 | MainWindow.zoomLevel > 1.01)) {
                int bestIndex = -1;
                double bestDiff = Double.MAX_VALUE;
                for (int i = 0; i < AstroPixelProcessor.snapScales.length; i++) {
                    double diff = Math.abs((MainWindow.zoomLevel * zoomFactor - AstroPixelProcessor.snapScales[i]) / AstroPixelProcessor.snapScales[i]);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestIndex = i;
                    }
                }
                if (bestIndex != -1) {
                    MainWindow.zoomLevel = AstroPixelProcessor.snapScales[bestIndex] / zoomFactor;
                }
            }
            imageWidth = zoomFactor * MainWindow.zoomLevel * imageHeight2;
            imageHeight = zoomFactor * MainWindow.zoomLevel * imageWidth2;
        }

        // This shows the effective scale, the fit factor times the user zoom.
        MainWindow.zoomStatusText = "ZOOM: " + AstroPixelProcessor.percentFormat.format(zoomFactor * MainWindow.zoomLevel * 100.0) + "%";

        if (image != null && fitEnabled & MainWindow.drawEnabled && !MainWindow.paused) {
            SwingUtilities.invokeLater(new StatusLabelUpdateTask(this));
        }

//Find the new scroll bars dimensions.
        cropLeft = (int) Math.ceil(imageWidth);
        cropTop = (int) Math.ceil(imageHeight);

//Overflow of the zoomed image beyond the viewport dimensions.
        gridColumns = (cropLeft - panelWidth);
        gridRows = (cropTop - columnCount);
//Scrollbar settings
        int visibleH;
        if (gridColumns > 0) {//The zoomed image is overflowing the viewer space.
            // The visible amount is the panel's share of the overflow, and the maximum is the
            // overflow plus that amount, so the value runs from 0 to the overflow. For a 800 px
            // panel and a 1600 px zoomed width: overflow 800, visible 400, maximum 1200.
            visibleH = (int) Math.floor((double) panelWidth / cropLeft * gridColumns);
            AstroPixelProcessor.horizontalScrollBar.setVisibleAmount(visibleH);
            AstroPixelProcessor.horizontalScrollBar.setMaximum(gridColumns + visibleH);
        } else {
            // When the image fits, a maximum of 0 leaves nothing to scroll.
            AstroPixelProcessor.horizontalScrollBar.setMaximum(0);
        }

        int visibleV;
        if (gridRows > 0) {//The zoomed image is overflowing the viewer space.
            visibleV = (int) Math.floor((double) columnCount / cropTop * gridRows);
            AstroPixelProcessor.verticalScrollBar.setVisibleAmount(visibleV);
            AstroPixelProcessor.verticalScrollBar.setMaximum(gridRows + visibleV);
        } else {
            AstroPixelProcessor.verticalScrollBar.setMaximum(0);
        }

        // This is the ratio of the zoomed image to the panel, and it is used as the scale on the
        // quad. A 1600 px zoomed width in an 800 px panel gives 2.
        dragX = imageWidth / panelWidth;
        dragY = imageHeight / columnCount;

        // A smaller image is centred in the panel, and an overflowing one starts at 0.
        if (columnCount > cropTop) {
            offsetY = (int) (0.5 * (columnCount - cropTop));
        } else {
            offsetY = 0;
        }
        if (panelWidth > cropLeft) {
            offsetX = (int) (0.5 * (panelWidth - cropLeft));
        } else {
            offsetX = 0;
        }

        // This is negative when the zoomed image overflows the panel.
        double inX = 0.5 * ((double) panelWidth - (double) cropLeft);
        double inY = 0.5 * ((double) columnCount - (double) cropTop);

        if (glProfile.equals("isOpenGL4String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -1 / dragX;
            double normPY = -1 / dragY;

            lastX = normPX - (((inX - 0.5 * panelWidth) / panelWidth) * 2) / dragX;
            lastY = normPY - (((inY - 0.5 * columnCount) / columnCount) * 2) / dragY;
        } else if (glProfile.equals("isOpenGL3String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -1 / dragX;
            double normPY = -1 / dragY;

            lastX = normPX - (((inX - 0.5 * panelWidth) / panelWidth) * 2) / dragX;
            lastY = normPY - (((inY - 0.5 * columnCount) / columnCount) * 2) / dragY;
        } else if (glProfile.equals("isOpenGL2String")) {
//Shifting pixel grid coordinate offset to locate the viewport center in the surface.
            double normPX = -0.5 / dragX;
            double normPY = -0.5 / dragY;

            lastX = normPX - ((inX - 0.5 * panelWidth) / panelWidth) / dragX;
            lastY = normPY - ((inY - 0.5 * columnCount) / columnCount) / dragY;
        }
        if (image != null && MainWindow.syncScrollRequested) {
            // This must run after the maxima and visible amounts are set above, so the stored
            // ratio maps onto the new scroll range. The flag is cleared so the restore happens
            // once per request.
            int hValue = (int) (MainWindow.horizontalRatio * (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.horizontalScrollBar.setValue(hValue);
            int vValue = (int) (MainWindow.verticalRatio * (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount()));
            AstroPixelProcessor.verticalScrollBar.setValue(vValue);
            MainWindow.syncScrollRequested = false;
        }

    }

    private void applyViewport(GL4 gl) {
        // The viewport is in device pixels, so panel sizes are multiplied by the surface scale.
        // updateSurfaceScale must have filled scaleFactors first.
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * columnCount));
        // For orientations 5 to 8 the axes are swapped, so the X and Y scales trade places.
        if (orientation <= 4) {
            defaultMatrix[0][0] = (float) dragX;
            defaultMatrix[1][1] = (float) dragY;
        } else {
            defaultMatrix[0][0] = (float) dragY;
            defaultMatrix[1][1] = (float) dragX;
        }
        //combine the default transformation matrix with the identity matrix
        transformMatrix = MatrixUtils.multiply(defaultMatrix, identityMatrix, false, false, false);

        applyTransform(gl);
    }

    private void applyViewport(GL3 gl) {
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * columnCount));
        if (orientation <= 4) {
            defaultMatrix[0][0] = (float) dragX;
            defaultMatrix[1][1] = (float) dragY;
        } else {
            defaultMatrix[0][0] = (float) dragY;
            defaultMatrix[1][1] = (float) dragX;
        }
        //combine the default transformation matrix with the identity matrix
        transformMatrix = MatrixUtils.multiply(defaultMatrix, identityMatrix, false, false, false);

        applyTransform(gl);
    }

    private void applyViewport(GL2 gl) {
        gl.glViewport(0, 0, Math.round(scaleFactors[0] * panelWidth), Math.round(scaleFactors[1] * columnCount));

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // The ortho window is 2/dragX wide, so the unit quad covers dragX times the viewport. With
        // dragX = 2 the quad is twice the panel.
        gl.glOrtho(-1 / dragX, 1 / dragX, -1 / dragY, 1 / dragY, -1.0, 1.0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        applyTransform(gl);
    }

    private void loadImage(BufferedImage image) {
        imageWidth2 = image.getRaster().getWidth();
        imageHeight2 = image.getRaster().getHeight();
        imageWidth3 = image.getRaster().getWidth();
        imageHeight3 = image.getRaster().getHeight();
        // Determine bits per pixel based on the image type
        bitsPerPixel = image.getColorModel().getPixelSize();
        colorComponents = image.getColorModel().getNumColorComponents();
        dataType = image.getRaster().getDataBuffer().getDataType();
        channelMode = image.getRaster().getNumBands();
        // This is cleared first so that int data or a band count other than 1 or 3 leaves
        // pixelBuffer null rather than holding the previous image's data.
        pixelBuffer = null;
        ByteBuffer byteBuffer;
        ShortBuffer shortBuffer;
        FloatBuffer floatBuffer;
        // dataType follows the DataBuffer type codes: 0 byte, 1 unsigned short, 2 short, 3 int, 4
        // float. Each cast below matches its code.
        if (dataType == 0) {//byte
            if (channelMode == 1) {//1 channel
                // Core profiles take single-channel data as GL_RED, and GL2 as GL_LUMINANCE.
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
                // wrap shares the raster's array, so the buffer reads the image's pixels directly
                // without a copy.
                pixelBuffer = ByteBuffer.wrap(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
                byteBuffer = null;

                MainWindow.bitDepthText = "8bits";
            } else if (channelMode == 3) {//3 channels
                internalFormat = GL2.GL_RGB; //Matched with pixel format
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
        // The size is prepended after the branches set the depth, giving text such as "4000x3000
        // 16bits".
        MainWindow.bitDepthText = imageWidth2 + "x" + imageHeight2 + " " + MainWindow.bitDepthText;
    }

    /**
     * This only flags the change, and the viewport is recomputed elsewhere.
     */
    public void reshape(GLAutoDrawable gad, int i, int i1, int i2, int i3) {
        //Set flag to true when reshaping
        isZoomed = true;
    }

    public void updateSurfaceScale() {
        // Fills scaleFactors with the panel's current pixel scale, which applyViewport needs
        // before it sizes the viewport.
        this.getCurrentSurfaceScale(scaleFactors);
    }

}
