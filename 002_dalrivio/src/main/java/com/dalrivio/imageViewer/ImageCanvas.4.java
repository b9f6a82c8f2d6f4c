package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.RegistrationPanel;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Draws the image texture and its selection, point-box and comet overlays inside a GLJPanel.
 * display picks one of three render paths by glProfile and draws nothing once glFailed is set.
 */
public class ImageCanvas extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {
    /**
     * Shared image data, uploaded as a texture on each frame where fitEnabled is false.
     */
    public static Buffer pixelBuffer;
    /**
     * Four vertices of x, y, u, v: a full-screen quad from -1 to 1 with texture coordinates from 0
     * to 1.
     */
    private static final float[] quadVertices = {
            -1.0f, -1.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 1.0f, 1.0f
    };
    /**
     * Identity matrix, row by row.
     */
    private float[][] defaultMatrix2 = {{1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f},
            {0.0f, 0.0f, 0.0f, 1.0f}};
    /**
     * Identity with x negated.
     */
    private float[][] flipXMatrix = {{-1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, 1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f},
            {0.0f, 0.0f, 0.0f, 1.0f}};
    /**
     * Identity with y negated.
     */
    private float[][] flipYMatrix = {{1.0f, 0.0f, 0.0f, 0.0f}, {0.0f, -1.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f},
            {0.0f, 0.0f, 0.0f, 1.0f}};
    private float[][] rotate90Matrix = {{cosQuarter, sinQuarter, 0.0f, 0.0f}, {-sinQuarter, cosQuarter, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f, 0.0f},
            {0.0f, 0.0f, 0.0f, 1.0f}};
    /**
     * A flat 16-float matrix sent as the "transform" uniform with transpose false, so it must be
     * in column-major order.
     */
    private float[] glMatrix = new float[16];
    int imageProgram;
    int lineProgram;
    IntBuffer vertexArrayIds = IntBuffer.allocate(2); // [0]: image quad, [1]: selection and overlay lines
    /**
     * Names the element buffer holding the six indices of the image quad.
     */
    IntBuffer elementBuffers = IntBuffer.allocate(1);
    /**
     * Index 0 holds the quad vertices and index 1 the line vertices, which are replaced every
     * frame.
     */
    IntBuffer bufferNames = IntBuffer.allocate(2);
    /**
     * Two texture names, always deleted and regenerated together. Only index 0 holds the image.
     */
    IntBuffer textureIds = IntBuffer.allocate(2);
    /**
     * Serves as both the texture unit offset and the sampler value.
     */
    int textureId = 0;
    /**
     * Reallocated for each overlay draw; its length sets the bytes uploaded.
     */
    private float[] floatScratch;
    /**
     * Holds one RGB row per rectangle, indexed the same way as the 8-float slots in floatScratch.
     */
    private float[][] lineColors;
    public static String glProfile;
    private int internalFormat;
    private int imageWidth3;
    private int imageHeight3;
    private int pixelFormat;
    private int pixelType;
    /**
     * False means an upload is due. It is set to true after a successful upload.
     */
    public static boolean fitEnabled;
    public static double imageWidth;
    public static double imageHeight;
    /**
     * A value of 1 turns on the grey swizzle in the GL3 and GL4 paths.
     */
    public static int channelMode;
    /**
     * The second value of each overlay pair is capped one pixel short of cropLeft + offsetX.
     */
    public static int cropLeft;
    public static int cropTop;
    public static double zoomFactor = 1.0;
    /**
     * The pan shift on an axis applies only while that axis's offset is 0.
     */
    static int offsetX;
    static int offsetY;
    private int pendingFlags;
    private boolean isZoomed;
    private boolean flipY;
    private double dragX;
    private double dragY;
    double panX2;
    double panY2;
    public static int gridColumns;
    public static int gridRows;
    private double lastX;
    private double lastY;

    @Override
    public void display(GLAutoDrawable drawable) {
        // After an upload failure, every later frame draws nothing, not even a clear.
        if (!AstroPixelProcessor.glFailed) {
            // glProfile is matched against three literal strings. Any other value draws nothing,
            // and a null value throws here.
            if (glProfile.equals("isOpenGL4String")) {
                // With software rendering on, this path does nothing.
                if (!MainWindow.softwareRendering) {
                    GL4 gl = drawable.getGL().getGL4();
                    // Drains errors left over from earlier calls.
                    gl.glGetError();
                    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
                    // Draws only when a pixel buffer exists or a texture has already been
                    // uploaded. With neither, the frame is only cleared.
                    if ((pixelBuffer != null | fitEnabled)) {
                        // The viewport step runs after a zoom, when either dirty flag is set, or
                        // when an upload is due. The flags are cleared afterwards, so steady
                        // frames take applyTransform instead. Because fitEnabled is false on an
                        // upload frame, the viewport step always runs before an upload.
                        if ((isZoomed | MainWindow.imageDirty | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            applyViewport(gl);
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.imageDirty = false;
                        } else {
                            applyTransform(gl);
                        }
                        if (!fitEnabled) {
                            // Both texture names are deleted and regenerated on every upload, so
                            // the old image storage is released before the new one is allocated.
                            // Only name 0 is ever bound for drawing.
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL4.GL_TEXTURE_2D, textureIds.get(0));
                            // Drains any pending error, so the check after the upload reports only
                            // the upload itself.
                            gl.glGetError();
                            // The upload takes its size from imageWidth3 and imageHeight3 and its
                            // layout from internalFormat, pixelFormat and pixelType. pixelBuffer
                            // must hold at least that many pixels in that layout.
                            gl.glTexImage2D(
                                    GL4.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    imageWidth3,
                                    imageHeight3,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            // On any error, out of memory or otherwise, glFailed is set and the
                            // frame returns. The outer check then makes every later call to this
                            // method draw nothing. fitEnabled stays false and the pending flags
                            // stay as they were.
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
                            // Mipmaps must exist for the LINEAR_MIPMAP_LINEAR min filter set
                            // below; without them the texture cannot be sampled.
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
                            // Mipmaps are used when zoomed out. The nearest texel is used when
                            // zoomed in, so single pixels stay sharp. Clamping keeps the edges
                            // from wrapping around.
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                            // For channelMode 1, the red channel is copied into green and blue and
                            // alpha is forced to 1, so a single-channel image shows as grey.
                            if (channelMode == 1) {
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
                            }
                            // Marks the texture as current, so later frames skip the upload until
                            // fitEnabled is cleared again.
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
                        }
                        gl.glUseProgram(imageProgram);
                        // The texture unit picked here and the value given to the "tex" sampler
                        // both come from textureId. They must stay equal, or the shader samples an
                        // unbound unit.
                        gl.glActiveTexture(GL4.GL_TEXTURE0 + textureId);
                        gl.glBindTexture(GL4.GL_TEXTURE_2D, textureIds.get(0));
                        // Uniform locations are looked up by name every frame. A name the shader
                        // lacks gives -1, and uniform calls with -1 are silently ignored.
                        int texLocation = gl.glGetUniformLocation(imageProgram, "tex");
                        gl.glUniform1i(texLocation, textureId);
                        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
                        // glMatrix must be refreshed before it is sent. With transpose false it
                        // must be in column-major order.
                        updateGlMatrix();
                        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
                        gl.glBindVertexArray(vertexArrayIds.get(0));
                        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));
                        // Attribute 0 is the x,y position at byte 0 and attribute 1 the u,v
                        // coordinate at byte 8, within a 16-byte stride. This matches four floats
                        // per vertex in quadVertices.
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
                        // The six unsigned-int indices in the element buffer draw the quad as two
                        // triangles.
                        gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                        gl.glDrawElements(
                                GL4.GL_TRIANGLES,
                                6,
                                GL4.GL_UNSIGNED_INT,
                                0
                        );
                        // The location is looked up on lineProgram, and it is only used after
                        // glUseProgram(lineProgram) has made that program current.
                        int inputColorLoc = gl.glGetUniformLocation(lineProgram, "inputColor");
                        // The branch order decides what is drawn. First the live selection while
                        // point boxes are hidden. Then a stored region for a matching overlay row.
                        // Then the point boxes. Last, the saved rectangle or the comet marker.
                        if (MainWindow.selectedRegion != null && !MainWindow.showSelection) {
                            // Copies the live selection into the saved fields and raises
                            // hasStoredRegion. Later frames that take the branches reading the
                            // saved fields then draw this same rectangle.
                            MainWindow.savedStartX = MainWindow.startX;
                            MainWindow.savedStartY = MainWindow.startY;
                            MainWindow.savedEndX = MainWindow.endX;
                            MainWindow.savedEndY = MainWindow.endY;
                            MainWindow.hasStoredRegion = true;
                            // The four stored values are scaled by zoomFactor and MainWindow.scale
                            // into displayed pixels. The crop cap and the pan shift below work in
                            // these units, so both must run before the clip-space mapping.
                            MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                    * zoomFactor
                                    * MainWindow.scale);
                            // Only the second value of each pair is capped, and only from above.
                            // It is kept one pixel short of cropLeft past offsetX: with cropLeft
                            // 500 and offsetX 20, any value from 520 up becomes 519.
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            // The 1.0001 margin stops a scale that equals 1 apart from rounding
                            // from triggering the pan shift.
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    // With scale above 1.0001 and a zero offset on this axis, both
                                    // values on the axis move back by half of (panX2 / lastX)
                                    // times gridColumns. For example, panX2 100, lastX 400 and
                                    // gridColumns 800 give 0.5 * 0.25 * 800 = 100 scaled pixels. A
                                    // lastX of 0 makes the shift infinite or NaN.
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Maps a scaled pixel value to clip space. It subtracts half the image
                            // width, divides by the width, doubles the result and multiplies by
                            // dragX. With imageWidth 1000, dragX 1 and a value of 750 this gives 2
                            // * (250 / 1000) = 0.5. A value of 0 gives -1 and 1000 gives +1. If
                            // imageWidth is 0 the quotient is infinite or NaN.
                            MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            // Clip space spans only -1 to 1, so each coordinate is pinned to that
                            // range. A rectangle that leaves the view collapses onto the border
                            // instead of running off-screen. Every comparison with NaN is false,
                            // so a NaN passes through unchanged.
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
                            // Polygon mode is set to lines here and set back to fill after the
                            // draw, so the next frame's image quad is filled.
                            gl.glLineWidth(2.0f);
                            gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
                            //Selection Rect
                            floatScratch = new float[8];
                            // Each y is negated and the two y values swap places, giving the
                            // vertical mirror of the four corners below.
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
                            // The vertex data is rebuilt every frame. glBufferData replaces buffer
                            // 1's storage with floatScratch.length * 4 bytes.
                            FloatBuffer vertexBuffer = Buffers.newDirectFloatBuffer(floatScratch);
                            gl.glBufferData(
                                    GL4.GL_ARRAY_BUFFER,
                                    floatScratch.length * 4,
                                    vertexBuffer,
                                    GL4.GL_STATIC_DRAW
                            );
                            // Line vertices are tightly packed x,y pairs with an 8-byte stride and
                            // no texture coordinate.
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
                        } else if (!MainWindow.regionLocked && !MainWindow.showSelection && MainWindow.hasStoredRegion
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // The index is range-checked before the array read, so an out-of-range
                            // selectedIndex skips drawing instead of throwing. Column 1 of the row
                            // is cast to String and must be a non-null String.
                            if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.overlayRows.length
                                    && ((String) MainWindow.overlayRows[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.filterNames[0])) {
                                MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.showSelection || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.selectedRegion != null & MainWindow.showSelection) {
                                // Each point box takes one 8-float slot: four x,y vertices. One
                                // extra slot at the end holds the selection rectangle, and
                                // lineColors gets a matching extra row. Three points give 32
                                // floats and 4 colour rows.
                                floatScratch = new float[(8 * MainWindow.pointList.size()) + 8];
                                lineColors = new float[MainWindow.pointList.size() + 1][3];
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        // Columns 4 to 7 of each point array are the source box
                                        // values. The int cast truncates the scaled product, so
                                        // 10.7 becomes 10.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * dragX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * dragY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * dragX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * dragY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                        // 3 of the same array held in pointList. After each frame
                                        // the list carries the box as last drawn.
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
                                        // Column 8 picks the outline colour: above 2 is red, above
                                        // 1 up to 2 is yellow, and 1 or below is green. A NaN
                                        // matches none of the tests and leaves the row at 0,0,0
                                        // from the fresh array.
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
                                MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                    // The selection rectangle goes into the last slot, after all
                                    // point boxes. The draw loop below reaches it at index size()
                                    // with the green row.
                                    floatScratch[(8 * MainWindow.pointList.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 1] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 3] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 5] = -MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[(8 * MainWindow.pointList.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 1] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 3] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 5] = MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 7] = MainWindow.drawY2;
                                }
                                lineColors[MainWindow.pointList.size()][0] = 0.0f; // Red channel
                                lineColors[MainWindow.pointList.size()][1] = 1.0f; // Green channel
                                lineColors[MainWindow.pointList.size()][2] = 0.0f; // Blue channel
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
                                // Each pass sets one colour uniform and draws four vertices
                                // starting at i * 4. The bound includes the extra selection slot.
                                for (int i = 0; i < MainWindow.pointList.size() + 1; i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL4.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                            } else if (MainWindow.selectedRegion == null && MainWindow.showSelection) {
                                // Without a selection there is no extra slot, only 8 floats and
                                // one colour row per point. An empty list uploads a zero-length
                                // buffer and draws nothing.
                                floatScratch = new float[(8 * MainWindow.pointList.size())];
                                lineColors = new float[MainWindow.pointList.size()][3];
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * dragX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * dragY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * dragX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * dragY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL4.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_FILL);
                            }
                        } else { // Render using saved coordinates
                            // This branch is reached, once the branches above have failed, when
                            // comet mode is on or when a locked stored region is not being shown.
                            MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.scale);
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // The radius is 0.66 of the rectangle width, measured in scaled
                                // pixels before the clip-space mapping. It is in the same units as
                                // the centre it is added to. A width of 100 gives a radius of 66.
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // The comet centre comes from the RegistrationPanel crop minimum,
                                // scaled like the rectangle. The circle points are built from this
                                // unshifted value first. The centre itself goes through the crop
                                // cap, pan shift and mapping afterwards.
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.scale);
                                // Builds 1000 evenly spaced points, two floats each. The angle
                                // step is 2π / 1000 radians.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    // Each circle point is capped, shifted, mapped and clamped on
                                    // its own. Per-axis clamping flattens any part of the circle
                                    // that leaves the view onto the border.
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= cropLeft) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (cropLeft + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= cropTop) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (cropTop + offsetY) - 1;
                                    }
                                    if (MainWindow.scale > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                            MainWindow.cometPoints[(i * 2) + 1] -= y;
                                        }
                                    }
                                    MainWindow.cometPoints[(i * 2) + 0] = (float) (2.0 * dragX * ((MainWindow.cometPoints[(i * 2) + 0] - 0.5 * imageWidth) / (float) imageWidth));
                                    MainWindow.cometPoints[(i * 2) + 1] = (float) (2.0 * dragY * ((MainWindow.cometPoints[(i * 2) + 1] - 0.5 * imageHeight) / (float) imageHeight));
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
                                if ((MainWindow.cometCenterX - offsetX) >= cropLeft) {
                                    MainWindow.cometCenterX = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= cropTop) {
                                    MainWindow.cometCenterY = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * dragX * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * dragY * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // The crosshair arms reach half the rectangle's width or height
                                // beyond each side. They are taken from the mapped but not yet
                                // clamped draw values. For example, drawX1 -0.2 and drawX2 0.2
                                // give left -0.4 and right 0.4.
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
                            // The draw values are clamped only after the crosshair has been
                            // derived, so the arms follow the unclamped extent.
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
                                // Holds 2008 floats: 1000 circle vertices (2000 floats), then two
                                // 2-vertex segments (8 floats) for the crosshair.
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
                                // Draws the circle as a closed loop of vertices 0 to 999. A
                                // LINE_LOOP of two vertices is a single segment, so the loops at
                                // 1000 and 1002 give the vertical and horizontal arms.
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
                    // Discards any error raised during this frame, so the next upload check is not
                    // tripped by it.
                    gl.glGetError();
                }
            } else if (glProfile.equals("isOpenGL3String")) {
                if (!MainWindow.softwareRendering) {
                    // Follows the same steps and rules as the GL4 path, through the GL3 interface.
                    GL3 gl = drawable.getGL().getGL3();
                    gl.glGetError();
                    gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
                    if (pixelBuffer != null | fitEnabled) {
                        if ((isZoomed | MainWindow.imageDirty | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            applyViewport(gl);
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.imageDirty = false;
                        } else {
                            applyTransform(gl);
                        }
                        if (!fitEnabled) {
                            // Both names are regenerated and only name 0 is used, as in the GL4
                            // path.
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL3.GL_TEXTURE_2D, textureIds.get(0));
                            // Drains stale errors, so the check after the upload reports only the
                            // upload.
                            gl.glGetError();
                            gl.glTexImage2D(
                                    GL3.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    imageWidth3,
                                    imageHeight3,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            // A failure sets glFailed and returns, so every later frame draws
                            // nothing.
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
                            // Mipmaps are needed for the LINEAR_MIPMAP_LINEAR min filter below.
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
                            // Copies red into green and blue with alpha 1 for channelMode 1.
                            if (channelMode == 1) {
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_R, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_G, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_B, GL3.GL_RED);
                                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL3.GL_TEXTURE_SWIZZLE_A, GL3.GL_ONE);
                            }
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            gl.glBindTexture(GL3.GL_TEXTURE_2D, 0);
                        }
                        gl.glUseProgram(imageProgram);
                        // The texture unit and the "tex" sampler value must both come from
                        // textureId.
                        gl.glActiveTexture(GL3.GL_TEXTURE0 + textureId);
                        gl.glBindTexture(GL3.GL_TEXTURE_2D, textureIds.get(0));
                        int texLocation = gl.glGetUniformLocation(imageProgram, "tex");
                        gl.glUniform1i(texLocation, textureId);
                        int transformLoc = gl.glGetUniformLocation(imageProgram, "transform");
                        updateGlMatrix();
                        gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
                        gl.glBindVertexArray(vertexArrayIds.get(0));
                        gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));
                        // Uses a 16-byte stride: position at byte 0, texture coordinate at byte 8.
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
                        gl.glDrawElements(
                                GL3.GL_TRIANGLES,
                                6,
                                GL3.GL_UNSIGNED_INT,
                                0
                        );
                        int inputColorLoc = gl.glGetUniformLocation(lineProgram, "inputColor");
                        if (MainWindow.selectedRegion != null && !MainWindow.showSelection) {
                            // Saves the live selection for the saved-coordinate branches, as in
                            // the GL4 path.
                            MainWindow.savedStartX = MainWindow.startX;
                            MainWindow.savedStartY = MainWindow.startY;
                            MainWindow.savedEndX = MainWindow.endX;
                            MainWindow.savedEndY = MainWindow.endY;
                            MainWindow.hasStoredRegion = true;
                            MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                    * zoomFactor
                                    * MainWindow.scale);
                            // Caps the second value one pixel short of cropLeft + offsetX. With
                            // cropLeft 500 and offsetX 20, values from 520 up become 519.
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    // The shift is 0.5 * (panX2 / lastX) * gridColumns. For
                                    // example, 100, 400 and 800 give 100.
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // Maps to clip space with dragX: imageWidth 1000, dragX 1 and 750 give
                            // 0.5.
                            MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                        } else if (!MainWindow.regionLocked && !MainWindow.showSelection && MainWindow.hasStoredRegion
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // The range check must come before the read; column 1 must be a
                            // non-null String.
                            if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.overlayRows.length
                                    && ((String) MainWindow.overlayRows[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.filterNames[0])) {
                                MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.showSelection || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.selectedRegion != null & MainWindow.showSelection) {
                                // One 8-float slot per point, plus one for the selection
                                // rectangle.
                                floatScratch = new float[(8 * MainWindow.pointList.size()) + 8];
                                lineColors = new float[MainWindow.pointList.size() + 1][3];
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        // Columns 4 to 7 are the source box; the int cast
                                        // truncates the product.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * dragX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * dragY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * dragX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * dragY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                        // Writes the clipped box back into columns 0 to 3 of the
                                        // list's own array.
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
                                        // Above 2 is red, above 1 up to 2 is yellow, 1 or below is
                                        // green; a NaN leaves 0,0,0.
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
                                MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.drawY1 -= y;
                                        MainWindow.drawY2 -= y;
                                    }
                                }
                                MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                                MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                    // The selection rectangle fills the last slot and is drawn
                                    // with the last colour row.
                                    floatScratch[(8 * MainWindow.pointList.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 1] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 3] = -MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 5] = -MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 7] = -MainWindow.drawY1;
                                } else {
                                    floatScratch[(8 * MainWindow.pointList.size()) + 0] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 1] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 2] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 3] = MainWindow.drawY1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 4] = MainWindow.drawX2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 5] = MainWindow.drawY2;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 6] = MainWindow.drawX1;
                                    floatScratch[(8 * MainWindow.pointList.size()) + 7] = MainWindow.drawY2;
                                }
                                lineColors[MainWindow.pointList.size()][0] = 0.0f; // Red channel
                                lineColors[MainWindow.pointList.size()][1] = 1.0f; // Green channel
                                lineColors[MainWindow.pointList.size()][2] = 0.0f; // Blue channel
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
                                // Each rectangle is four vertices starting at i * 4, and the bound
                                // includes the selection slot.
                                for (int i = 0; i < MainWindow.pointList.size() + 1; i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL3.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                            } else if (MainWindow.selectedRegion == null && MainWindow.showSelection) {
                                // No selection slot here: 8 floats and one colour row per point.
                                floatScratch = new float[(8 * MainWindow.pointList.size())];
                                lineColors = new float[MainWindow.pointList.size()][3];
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
                                        MainWindow.boxX1 = (float) (2.0 * dragX * ((MainWindow.boxX1 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY1 = (float) (2.0 * dragY * ((MainWindow.boxY1 - 0.5 * imageHeight) / (float) imageHeight));
                                        MainWindow.boxX2 = (float) (2.0 * dragX * ((MainWindow.boxX2 - 0.5 * imageWidth) / (float) imageWidth));
                                        MainWindow.boxY2 = (float) (2.0 * dragY * ((MainWindow.boxY2 - 0.5 * imageHeight) / (float) imageHeight));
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
                                for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                    gl.glUniform3f(inputColorLoc, lineColors[i][0], lineColors[i][1], lineColors[i][2]);
                                    gl.glDrawArrays(GL3.GL_LINE_LOOP, (i * 4), 4);
                                }
                                gl.glPolygonMode(GL3.GL_FRONT_AND_BACK, GL3.GL_FILL);
                            }
                        } else { // Render using saved coordinates
                            MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.scale);
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // The radius is 0.66 of the width in scaled pixels, taken before
                                // the mapping.
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * dragX * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * dragY * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * dragX * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * dragY * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.scale);
                                // Holds 1000 circle points spaced 2π / 1000 radians apart.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= cropLeft) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (cropLeft + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= cropTop) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (cropTop + offsetY) - 1;
                                    }
                                    if (MainWindow.scale > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                            MainWindow.cometPoints[(i * 2) + 1] -= y;
                                        }
                                    }
                                    MainWindow.cometPoints[(i * 2) + 0] = (float) (2.0 * dragX * ((MainWindow.cometPoints[(i * 2) + 0] - 0.5 * imageWidth) / (float) imageWidth));
                                    MainWindow.cometPoints[(i * 2) + 1] = (float) (2.0 * dragY * ((MainWindow.cometPoints[(i * 2) + 1] - 0.5 * imageHeight) / (float) imageHeight));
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
                                if ((MainWindow.cometCenterX - offsetX) >= cropLeft) {
                                    MainWindow.cometCenterX = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= cropTop) {
                                    MainWindow.cometCenterY = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * dragX * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * dragY * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // The arms extend half the width or height past each side, taken
                                // before the clamp below.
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
                                // 2000 circle floats followed by 8 crosshair floats.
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
                                // Each two-vertex loop at 1000 and 1002 draws one crosshair arm.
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
                    // Discards this frame's errors before the next frame.
                    gl.glGetError();
                }
            } else if (glProfile.equals("isOpenGL2String")) {
                if (!MainWindow.softwareRendering) {
                    // Fixed-function path: the quad and the overlays use glBegin and glEnd instead
                    // of shaders and buffers.
                    GL2 gl = drawable.getGL().getGL2();
                    gl.glGetError();
                    gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
                    if (pixelBuffer != null | fitEnabled) {
                        if ((isZoomed | MainWindow.imageDirty | !fitEnabled | MainWindow.textureDirty)) {
                            updateViewport();
                            applyViewport(drawable.getGL().getGL2());
                            MainWindow.textureDirty = false;
                            isZoomed = false;
                            MainWindow.imageDirty = false;
                        } else {
                            applyTransform(gl);
                        }
                        // Fixed-function texturing must be enabled for the quad to take the
                        // texture.
                        gl.glEnable(GL.GL_TEXTURE_2D);
                        if (!fitEnabled) {
                            gl.glDeleteTextures(textureIds.capacity(), textureIds);
                            gl.glGenTextures(textureIds.capacity(), textureIds);
                            gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds.get(0));
                            // Drains stale errors, so the check after the upload reports only the
                            // upload.
                            gl.glGetError();
                            gl.glTexImage2D(
                                    GL3.GL_TEXTURE_2D,
                                    0,
                                    internalFormat,
                                    imageWidth3,
                                    imageHeight3,
                                    0,
                                    pixelFormat,
                                    pixelType,
                                    pixelBuffer
                            );
                            // A failure sets glFailed and returns, so every later frame draws
                            // nothing.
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
                            // The mipmaps built above make this min filter usable.
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL3.GL_LINEAR_MIPMAP_LINEAR);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
                            fitEnabled = true;
                            MainWindow.textureUploadPending = false;
                            MainWindow.mipmapPending = false;
                            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                        }
                        gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds.get(0));
                        // A white vertex colour leaves the texture colours unchanged under the
                        // default modulate mode.
                        gl.glColor3f(1.0f, 1.0f, 1.0f);
                        gl.glBegin(GL2.GL_QUADS);
                        // With flipY, texture row 0 goes to the top edge of the quad.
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
                        // Unbinds the texture, so the overlay lines below are plain colour and not
                        // sampled from the image.
                        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                        if (MainWindow.selectedRegion != null && !MainWindow.showSelection) {
                            // Saves the live selection for the saved-coordinate branches.
                            MainWindow.savedStartX = MainWindow.startX;
                            MainWindow.savedStartY = MainWindow.startY;
                            MainWindow.savedEndX = MainWindow.endX;
                            MainWindow.savedEndY = MainWindow.endY;
                            MainWindow.hasStoredRegion = true;
                            MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                    * zoomFactor
                                    * MainWindow.scale);
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            // This path has no dragX or dragY factor. imageWidth 1000 and a value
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
                            // Under line polygon mode, GL_POLYGON draws only the outline through
                            // the four corners.
                            gl.glBegin(GL2.GL_POLYGON);
                            // Mirror vertically
                            if (flipY) {
                                gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY2);
                                gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY2);
                                gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY1);
                                gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY1);
                            } else {
                                gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY1);
                                gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY1);
                                gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY2);
                                gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY2);
                            }
                            gl.glEnd();
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                        } else if (!MainWindow.regionLocked && !MainWindow.showSelection && MainWindow.hasStoredRegion
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[2])
                                && !MainWindow.currentMode.equals(AstroPixelProcessor.viewModes[3])) {
                            // The range check must come before the read; column 1 must be a
                            // non-null String.
                            if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.overlayRows.length
                                    && ((String) MainWindow.overlayRows[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.filterNames[0])) {
                                MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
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
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY2);
                                }
                                gl.glEnd();
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                            }
                        } else if (!MainWindow.cometEnabled && (!MainWindow.regionLocked || MainWindow.showSelection || !MainWindow.hasStoredRegion)) {
                            if (MainWindow.selectedRegion != null & MainWindow.showSelection) {
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        // Columns 4 to 7 are the source box; the int cast
                                        // truncates the product.
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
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
                                        // Writes the clipped box back into columns 0 to 3 of the
                                        // list's own array.
                                        point[0] = MainWindow.boxX1;
                                        point[1] = MainWindow.boxY1;
                                        point[2] = MainWindow.boxX2;
                                        point[3] = MainWindow.boxY2;
                                        // Each box sets line mode and its colour, draws its own
                                        // polygon, and restores fill afterwards.
                                        gl.glLineWidth(2.0f);
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                                        // Above 2 is red, above 1 up to 2 is yellow, 1 or below is
                                        // green. A NaN sets no colour and keeps the last one set.
                                        if (point[8] > 2) {
                                            gl.glColor3f(1.0f, 0.0f, 0.0f); // Red
                                        } else if (point[8] > 1 && point[8] <= 2) {
                                            gl.glColor3f(1.0f, 1.0f, 0.0f); // Yellow
                                        } else if (point[8] <= 1) {
                                            gl.glColor3f(0.0f, 1.0f, 0.0f); // Green
                                        }
                                        gl.glBegin(GL2.GL_POLYGON);
                                        if (flipY) {
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) -MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) -MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) -MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) -MainWindow.boxY1);
                                        } else {
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) MainWindow.boxY2);
                                        }
                                        gl.glEnd();
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                                        point = null;
                                    }
                                }
                                // The selection rectangle is drawn after all point boxes, so it
                                // lies on top of them.
                                MainWindow.drawX1 = (float) ((float) MainWindow.startX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawX2 = (float) ((float) MainWindow.startY
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY1 = (float) ((float) MainWindow.endX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.drawY2 = (float) ((float) MainWindow.endY
                                        * zoomFactor
                                        * MainWindow.scale);
                                if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                    MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                    MainWindow.drawY2 = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.drawX1 -= x;
                                        MainWindow.drawX2 -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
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
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY2);
                                }
                                gl.glEnd();
                                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                            } else if (MainWindow.selectedRegion == null && MainWindow.showSelection) {
                                // Draws the point boxes only; there is no selection rectangle in
                                // this case.
                                if (MainWindow.pointList != null) {
                                    for (int i = 0; i < MainWindow.pointList.size(); i++) {
                                        double[] point = (double[]) MainWindow.pointList.get(i);
                                        MainWindow.boxX1 = (int) (point[4]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxX2 = (int) (point[5]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY1 = (int) (point[6]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        MainWindow.boxY2 = (int) (point[7]
                                                * zoomFactor
                                                * MainWindow.scale);
                                        if ((MainWindow.boxX2 - offsetX) >= cropLeft) {
                                            MainWindow.boxX2 = (cropLeft + offsetX) - 1;
                                        }
                                        if ((MainWindow.boxY2 - offsetY) >= cropTop) {
                                            MainWindow.boxY2 = (cropTop + offsetY) - 1;
                                        }
                                        if (MainWindow.scale > 1.0001) {
                                            float x = 0;
                                            float y = 0;
                                            if (offsetX == 0) {
                                                x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                                MainWindow.boxX1 -= x;
                                                MainWindow.boxX2 -= x;
                                            }
                                            if (offsetY == 0) {
                                                y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                                MainWindow.boxY1 -= y;
                                                MainWindow.boxY2 -= y;
                                            }
                                        }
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
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) -MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) -MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) -MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) -MainWindow.boxY1);
                                        } else {
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) MainWindow.boxY1);
                                            gl.glVertex2d((float) MainWindow.boxX2, (float) MainWindow.boxY2);
                                            gl.glVertex2d((float) MainWindow.boxX1, (float) MainWindow.boxY2);
                                        }
                                        gl.glEnd();
                                        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                                        point = null;
                                    }
                                }
                            }
                        } else { // Render using saved coordinates
                            MainWindow.drawX1 = (float) ((float) MainWindow.savedStartX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawX2 = (float) ((float) MainWindow.savedStartY
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY1 = (float) ((float) MainWindow.savedEndX
                                    * zoomFactor
                                    * MainWindow.scale);
                            MainWindow.drawY2 = (float) ((float) MainWindow.savedEndY
                                    * zoomFactor
                                    * MainWindow.scale);
                            if ((MainWindow.drawX2 - offsetX) >= cropLeft) {
                                MainWindow.drawX2 = (cropLeft + offsetX) - 1;
                            }
                            if ((MainWindow.drawY2 - offsetY) >= cropTop) {
                                MainWindow.drawY2 = (cropTop + offsetY) - 1;
                            }
                            if (MainWindow.scale > 1.0001) {
                                float x = 0;
                                float y = 0;
                                if (offsetX == 0) {
                                    x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                    MainWindow.drawX1 -= x;
                                    MainWindow.drawX2 -= x;
                                }
                                if (offsetY == 0) {
                                    y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                    MainWindow.drawY1 -= y;
                                    MainWindow.drawY2 -= y;
                                }
                            }
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                // The radius is 0.66 of the width in scaled pixels, taken before
                                // the mapping.
                                MainWindow.cometRadius = 0.66f * (MainWindow.drawX2 - MainWindow.drawX1);
                            }
                            MainWindow.drawX1 = (float) (2.0 * ((MainWindow.drawX1 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY1 = (float) (2.0 * ((MainWindow.drawY1 - 0.5 * imageHeight) / (float) imageHeight));
                            MainWindow.drawX2 = (float) (2.0 * ((MainWindow.drawX2 - 0.5 * imageWidth) / (float) imageWidth));
                            MainWindow.drawY2 = (float) (2.0 * ((MainWindow.drawY2 - 0.5 * imageHeight) / (float) imageHeight));
                            if (MainWindow.cometEnabled && MainWindow.cometTracking) {
                                MainWindow.cometCenterX = (float) ((float) RegistrationPanel.cropMinX
                                        * zoomFactor
                                        * MainWindow.scale);
                                MainWindow.cometCenterY = (float) ((float) RegistrationPanel.cropMinY
                                        * zoomFactor
                                        * MainWindow.scale);
                                // Holds 1000 circle points spaced 2π / 1000 radians apart.
                                MainWindow.cometPoints = new float[2000];
                                for (int i = 0; i < 1000; i++) {
                                    float angle = 2.0f * (float) Math.PI * (i / 1000.0f);
                                    float cx = (float) (MainWindow.cometRadius * Math.cos(angle));
                                    float cy = (float) (MainWindow.cometRadius * Math.sin(angle));
                                    MainWindow.cometPoints[(i * 2) + 0] = MainWindow.cometCenterX + cx;
                                    MainWindow.cometPoints[(i * 2) + 1] = MainWindow.cometCenterY + cy;
                                    if ((MainWindow.cometPoints[(i * 2) + 0] - offsetX) >= cropLeft) {
                                        MainWindow.cometPoints[(i * 2) + 0] = (cropLeft + offsetX) - 1;
                                    }
                                    if ((MainWindow.cometPoints[(i * 2) + 1] - offsetY) >= cropTop) {
                                        MainWindow.cometPoints[(i * 2) + 1] = (cropTop + offsetY) - 1;
                                    }
                                    if (MainWindow.scale > 1.0001) {
                                        float x = 0;
                                        float y = 0;
                                        if (offsetX == 0) {
                                            x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                            MainWindow.cometPoints[(i * 2) + 0] -= x;
                                        }
                                        if (offsetY == 0) {
                                            y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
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
                                if ((MainWindow.cometCenterX - offsetX) >= cropLeft) {
                                    MainWindow.cometCenterX = (cropLeft + offsetX) - 1;
                                }
                                if ((MainWindow.cometCenterY - offsetY) >= cropTop) {
                                    MainWindow.cometCenterY = (cropTop + offsetY) - 1;
                                }
                                if (MainWindow.scale > 1.0001) {
                                    float x = 0;
                                    float y = 0;
                                    if (offsetX == 0) {
                                        x = (float) (0.5 * ((panX2) / lastX) * (gridColumns));
                                        MainWindow.cometCenterX -= x;
                                    }
                                    if (offsetY == 0) {
                                        y = (float) (0.5 * ((panY2) / lastY) * (gridRows));
                                        MainWindow.cometCenterY -= y;
                                    }
                                }
                                MainWindow.cometCenterX = (float) (2.0 * ((MainWindow.cometCenterX - 0.5 * imageWidth) / (float) imageWidth));
                                MainWindow.cometCenterY = (float) (2.0 * ((MainWindow.cometCenterY - 0.5 * imageHeight) / (float) imageHeight));
                                // The arms extend half the width or height past each side, taken
                                // before the clamp below.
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
                                gl.glColor3f(1.0f, 0.0f, 1.0f); //Magenta
                                // The circle vertices go into the polygon begun above, which glEnd
                                // then closes. Each crosshair arm is its own GL_LINES pair.
                                if (flipY) {
                                    for (int i = 0; i < 1000; i++) {
                                        gl.glVertex2d((float) MainWindow.cometPoints[(i * 2) + 0], (float) -MainWindow.cometPoints[(i * 2) + 1]);
                                    }
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d((float) MainWindow.cometCenterX, (float) -MainWindow.cometTop);
                                    gl.glVertex2d((float) MainWindow.cometCenterX, (float) -MainWindow.cometBottom);
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d((float) MainWindow.cometLeft, (float) -MainWindow.cometCenterY);
                                    gl.glVertex2d((float) MainWindow.cometRight, (float) -MainWindow.cometCenterY);
                                    gl.glEnd();
                                } else {
                                    for (int i = 0; i < 1000; i++) {
                                        gl.glVertex2d((float) MainWindow.cometPoints[(i * 2) + 0], (float) MainWindow.cometPoints[(i * 2) + 1]);
                                    }
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d((float) MainWindow.cometCenterX, (float) MainWindow.cometTop);
                                    gl.glVertex2d((float) MainWindow.cometCenterX, (float) MainWindow.cometBottom);
                                    gl.glEnd();
                                    gl.glBegin(GL2.GL_LINES);
                                    gl.glVertex2d((float) MainWindow.cometLeft, (float) MainWindow.cometCenterY);
                                    gl.glVertex2d((float) MainWindow.cometRight, (float) MainWindow.cometCenterY);
                                    gl.glEnd();
                                }
                            } else {
                                // In the rectangle case the four corners go into the polygon begun
                                // above.
                                gl.glColor3f(0.0f, 1.0f, 0.0f); //Green
                                if (flipY) {
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) -MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) -MainWindow.drawY1);
                                } else {
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY1);
                                    gl.glVertex2d((float) MainWindow.drawX2, (float) MainWindow.drawY2);
                                    gl.glVertex2d((float) MainWindow.drawX1, (float) MainWindow.drawY2);
                                }
                            }
                            gl.glEnd();
                            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                        }
                    }
                    // Discards this frame's errors before the next frame.
                    gl.glGetError();
                }
            }
        }
    }

}
