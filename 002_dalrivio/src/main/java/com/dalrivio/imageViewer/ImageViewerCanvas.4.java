package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.RegistrationPanel;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * OpenGL canvas that shows the current image as a textured quad and draws on top of it a selection
 * box, a circle with cross hair, or lasso shapes. display picks a GL4, GL3 or fixed-function GL2
 * path from glCapability.
 */
public class ImageViewerCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener,
		Runnable {
	/**
	 * Pixel data for the next texture upload. It is read only while exportEnabled is false and may
	 * be null once the texture exists.
	 */
	public static Buffer pixelBuffer;
	// x, y, u, v of each corner of the image quad
	private static final float[] quadVertices = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F,
			1.0F, 1.0F, 1.0F};
	/**
	 * The matrices are written as rows of four. mirrorXMatrix negates x and mirrorYMatrix negates
	 * y.
	 */
	private float[][] identityMatrix = {{1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	private float[][] mirrorXMatrix = {{-1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	private float[][] mirrorYMatrix = {{1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, -1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
			{0.0F, 0.0F, 0.0F, 1.0F}};
	/**
	 * A 2D rotation whose cosine and sine entries are cosQuarterTurn and sinQuarterTurn; z and w
	 * pass through unchanged.
	 */
	private float[][] rotationMatrix = {{cosQuarterTurn, sinQuarterTurn, 0.0F, 0.0F}, {-sinQuarterTurn, cosQuarterTurn, 0.0F, 0.0F},
			{0.0F, 0.0F, 1.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 1.0F}};
	/**
	 * The 16 floats sent to the "transform" uniform with transpose false, so they are read
	 * column-major.
	 */
	private float[] glMatrix = new float[16];
	/**
	 * Used as the shader program for the image quad.
	 */
	int bufferName;
	/**
	 * Draws every outline; its "inputColor" uniform sets the line color.
	 */
	int overlayProgram;
	/**
	 * Slot 0 holds the image quad and slot 1 the overlay outlines. vertexBuffers follows the same
	 * order.
	 */
	IntBuffer vertexArrays = IntBuffer.allocate(2);
	/**
	 * Holds the quad indices, drawn as six unsigned ints.
	 */
	IntBuffer elementBuffer = IntBuffer.allocate(1);
	IntBuffer vertexBuffers = IntBuffer.allocate(2);
	/**
	 * Both names are regenerated on each upload; only the first is bound for drawing.
	 */
	IntBuffer textures = IntBuffer.allocate(2);
	/**
	 * The texture unit index. It must equal the value given to the "tex" uniform.
	 */
	int renderCount = 0;
	/**
	 * Overlay vertices in normalized device coordinates, rebuilt every frame.
	 */
	private float[] pixelFloats;
	/**
	 * One RGB row per rectangle, in the same order as the rectangles in pixelFloats.
	 */
	private float[][] colors;
	public static String glCapability;
	private int drawWidth;
	private int drawHeight;
	private int imageHeight2;
	private int imageHeight3;
	private int pixelType;
	/**
	 * While false, the next frame rebuilds the layout and uploads pixelBuffer; it is set true once
	 * the upload succeeds.
	 */
	public static boolean exportEnabled;
	/**
	 * Divides every x conversion to device coordinates, so it must be nonzero whenever an outline
	 * is drawn.
	 */
	public static double canvasWidth;
	/**
	 * Used as the height in every y conversion, so it must be nonzero whenever an outline is
	 * drawn.
	 */
	public static double baseScale;
	/**
	 * A value of 1 makes the GL4 and GL3 paths show the texture as gray.
	 */
	public static int channelCount;
	/**
	 * fitWidth and fitHeight, together with the offsets, set the far-edge limits for outlines.
	 */
	public static int fitWidth;
	public static int fitHeight;
	/**
	 * Outline coordinates are multiplied by fitScale and MainWindow.zoom; it defaults to 1.
	 */
	public static double fitScale = 1.0;
	/**
	 * The far-edge limits add offsetX and offsetY, and the pan shift applies only on an axis whose
	 * offset is zero.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * Forces updateLayout and setupViewport on the next frame and is cleared there.
	 */
	private boolean dirty;
	/**
	 * Negates every overlay y and swaps the rows of the GL2 quad.
	 */
	private boolean flipY;
	/**
	 * scaleX and scaleY2 scale the conversion to device coordinates in the GL4 and GL3 paths only.
	 */
	private double scaleX;
	private double scaleY2;
	/**
	 * dragLastX and dragLastY drive the pan shift of outlines when zoom is above 1.
	 */
	double dragLastX;
	double dragLastY;
	/**
	 * viewWidth and viewHeight multiply the pan shift.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * contentWidth and contentHeight divide the drag distance in the pan shift. They must be
	 * nonzero when zoom is above 1, or the shift becomes infinite or NaN.
	 */
	private double contentWidth;
	private double contentHeight;
	int multiplier = 1;

	/**
	 * Draws one frame with the GL context current. It clears, uploads the texture when
	 * exportEnabled is false, draws the image quad, then draws at most one overlay group.
	 */
	@Override
	public void display(GLAutoDrawable drawable) {
		if (!AstroPixelProcessor.glFailed) {
			// glCapability is compared literally against these three strings and must be set
			// before the first frame, since a null value throws here. Any other value skips the
			// frame entirely, including the clear.
			if (glCapability.equals("isOpenGL4String")) {
				if (!MainWindow.rendererDisabled) {
					GL4 gl = drawable.getGL().getGL4();
					// Reading the error discards flags left over from earlier use of the context,
					// so the checks below see only this frame's calls.
					gl.glGetError();
					gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT | GL4.GL_STENCIL_BUFFER_BIT);
					// The non-short-circuit | evaluates both sides. A null pixelBuffer is drawn
					// past only once exportEnabled shows a texture is already uploaded.
					if (pixelBuffer != null | exportEnabled) {
						// Layout and viewport are rebuilt on any change flag, and always before an
						// upload, because exportEnabled is false then. Otherwise only the current
						// transform is reapplied.
						if (dirty | MainWindow.imageChanged | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							setupViewport(gl);
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.imageChanged = false;
						} else {
							applyTransform(gl);
						}
						if (exportEnabled == false) {
							// The old names are deleted before new ones are generated, so each
							// reload frees the previous texture. OpenGL ignores the zero names
							// present on the first call. Both names are replaced, though only the
							// first is drawn from.
							gl.glDeleteTextures(textures.capacity(), textures);
							gl.glGenTextures(textures.capacity(), textures);

							gl.glBindTexture(GL4.GL_TEXTURE_2D, textures.get(0));
							// Reading the error here clears any flag left by earlier calls, so the
							// check after the upload reports only the upload itself.
							gl.glGetError();
							// glTexImage2D takes target, level, internal format, width, height,
							// border, format, type and data in that order. So drawWidth is passed
							// as the internal format, drawHeight as the width, imageHeight2 as the
							// height, imageHeight3 as the pixel format and pixelType as the data
							// type. Whatever their names, these fields must hold those values when
							// an upload runs.
							gl.glTexImage2D(GL4.GL_TEXTURE_2D, 0, drawWidth, drawHeight, imageHeight2, 0,
									imageHeight3, pixelType, pixelBuffer);
							int error = gl.glGetError();
							if (error != 0) {
								// 1285 is GL_OUT_OF_MEMORY; any other nonzero code is reported as
								// a general error.
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								// Setting glFailed stops every later display call at the first
								// check, so after one failed upload the canvas draws nothing, not
								// even a cleared frame. The return leaves this frame without the
								// image quad or any outline.
								AstroPixelProcessor.glFailed = true;
								return;
							}
							// The minification filter set below samples mipmaps, so the levels
							// must exist. Without them the texture is incomplete and samples as
							// black.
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
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_LINEAR_MIPMAP_LINEAR); // linear interpolation
							// Nearest magnification keeps each image pixel a sharp square when
							// zoomed past 1:1, while minification still blends through the
							// mipmaps.
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
							// Clamping stops samples at the quad border from wrapping around to
							// texels on the opposite edge.
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_S, GL4.GL_CLAMP_TO_EDGE);
							gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_WRAP_T, GL4.GL_CLAMP_TO_EDGE);

							// single channel images are shown as gray
							if(channelCount == 1) {
								// Without the swizzle, a one-channel texture samples as red with
								// zero green and blue. Copying red into green and blue, with alpha
								// forced to one, shows it as gray.
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_R, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_G, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_B, GL4.GL_RED);
								gl.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_SWIZZLE_A, GL4.GL_ONE);
								}
							// exportEnabled now marks the texture as uploaded. Later frames skip
							// the upload, keep drawing even when pixelBuffer is null, and rebuild
							// the layout only when dirty, imageChanged or textureStale is set.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
						}
						gl.glUseProgram(bufferName);
						// The active texture unit and the "tex" sampler uniform below must both
						// use renderCount. If they differ, the shader samples whatever is bound on
						// another unit.
						gl.glActiveTexture(GL4.GL_TEXTURE0 + renderCount);
						gl.glBindTexture(GL4.GL_TEXTURE_2D, textures.get(0));
						gl.glUniform1i(gl.glGetUniformLocation(bufferName, "tex"), renderCount);
						int transformLoc = gl.glGetUniformLocation(bufferName, "transform");
						// glMatrix is passed with transpose false, so OpenGL reads its 16 floats
						// as column-major.
						copyToGlMatrix();
						gl.glUniformMatrix4fv(transformLoc, 1, false, glMatrix, 0);
						gl.glBindVertexArray(vertexArrays.get(0));
						gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(0));
						// The quad buffer is interleaved x, y, u, v like quadVertices: a stride of
						// four floats, with position at offset 0 and texture coordinates two
						// floats in.
						gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 0);
						gl.glEnableVertexAttribArray(0);
						gl.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 4 * Float.BYTES, 2 * Float.BYTES);
						gl.glEnableVertexAttribArray(1);
						gl.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
						// Six unsigned int indices from the element buffer draw the quad as two
						// triangles.
						gl.glDrawElements(GL4.GL_TRIANGLES, 6, GL4.GL_UNSIGNED_INT, 0);
						// The location is looked up by program name, so it is valid before
						// overlayProgram is made current further down.
						int colorLoc = gl.glGetUniformLocation(overlayProgram, "inputColor");
						// Overlay groups are tried in this order: a live selection box outside
						// lasso mode, then the last stored box redrawn while idle, then the
						// circle, the dragged rectangle or the lasso shapes. At most one group is
						// drawn per frame.
						if (MainWindow.activeSelection != null && MainWindow.lassoMode == false) {
							// The box is saved and boxVisible set so the idle branch can redraw it
							// after activeSelection is cleared.
							MainWindow.lastX1 = MainWindow.x1;
							MainWindow.lastY1 = MainWindow.y1;
							MainWindow.lastX2 = MainWindow.x2;
							MainWindow.lastY2 = MainWindow.y2;
							MainWindow.boxVisible = true;
							// left and right come from x1 and y1, top and bottom from x2 and y2,
							// and every branch keeps this pairing. Values are scaled by fitScale
							// times zoom, so 400 with fitScale 0.5 and zoom 2 stays 400.
							MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
							MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
							MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
							MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								// Only the far edges are pulled in. An edge at or beyond fitWidth
								// past offsetX lands on the last column, so fitWidth 900 and
								// offsetX 50 turn 1000 into 949. Left and top are limited only by
								// the clamp after conversion.
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							// The small tolerance treats a float zoom that is only nearly 1 as
							// unzoomed, so no pan shift is applied.
							if (MainWindow.zoom > 1.0001) {
								float factorX = 0;
								float factorY = 0;
								// The pan shift applies only on an axis whose offset is zero.
								// factorX = dragLastX / contentWidth * 0.5 * viewWidth, so 200 /
								// 2000 * 0.5 * 1000 moves both edges left by 50 canvas pixels.
								if (offsetX == 0) {
									factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							// Canvas pixels map to normalized device coordinates around the canvas
							// centre: x' = 2 * scaleX * (x - canvasWidth / 2) / canvasWidth. A
							// width of 1000, x of 750 and scaleX of 1 give 0.5. The vertical axis
							// uses baseScale and scaleY2 the same way, so a baseScale of 800 turns
							// y 200 into -0.5.
							MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
							MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
							MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));
							// Edges outside the clip range are pinned to -1 or 1, so the outline
							// runs along the view border instead of being cut away.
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
							// With flipY every y is negated and the loop starts from the bottom
							// edge, matching the flipped image.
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
							// The vertex data is rebuilt and uploaded every frame, because the box
							// moves with zoom, pan and the mouse.
							FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
							// glBufferData replaces the whole store, so the size is the float
							// count times four bytes: 8 floats give 32.
							gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
							// Overlay vertices are plain x, y pairs, so the stride is two floats
							// and only attribute 0 is read.
							gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
							gl.glEnableVertexAttribArray(0);
							gl.glUniform3f(colorLoc, 0.0f, 1.0f, 0.0f);
							// The count is in vertices, not floats; LINE_LOOP closes the four
							// corners into a rectangle.
							gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
							// Polygon mode goes back to FILL so the next frame's image triangles
							// are filled.
							gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

						} else if (MainWindow.shapeDragging == false && MainWindow.lassoMode == false && MainWindow.boxVisible
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[2]) == false
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[3]) == false) {
							// The index is range-checked before the lookup. The stored box is
							// redrawn only for an entry whose second column contains
							// overlayTags[0].
							if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.entries.length
									&& ((String) MainWindow.entries[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.overlayTags[0])) {
								// The corners saved from the last live selection are used, so the
								// box follows zoom and pan after the selection ends.
								MainWindow.left = (float) ((float) MainWindow.lastX1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.lastY1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.lastX2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.lastY2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.lassoMode || MainWindow.boxVisible == false)) {
								// This branch is entered in circle mode, or while a shape is being
								// dragged outside lasso mode with the box visible.
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The radius is 0.66 times the box width in canvas pixels,
									// taken after the pan shift and before conversion, so a box
									// 300 pixels wide gives 198.
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The circle centre comes from RegistrationPanel.cropMinX and
									// cropMinY, scaled like the box corners, not from the box
									// itself.
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoom);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoom);
									// 1000 points need 2000 floats. Each step is 2π / 1000
									// radians, so point 250 lies a quarter turn round.
									MainWindow.circlePoints = new float[2000];
									for (int i = 0; i < 1000; i++) {
										float theta = (float) (2 * Math.PI) * (i / 1000.0f);
										float x_ = (float) (MainWindow.radius * Math.cos(theta));
										float y_ = (float) (MainWindow.radius * Math.sin(theta));
										// Every point then goes through the same far-edge limit,
										// pan shift, conversion and clamp as the box corners.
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
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
										// The centre is shifted and converted only after the loop,
										// because every circle point above is built from it in
										// canvas pixels.
										MainWindow.centerX = fitWidth + offsetX - 1;
									}
									// if the y was outside the image to the bottom
									if (MainWindow.centerY - offsetY >= fitHeight) {
										MainWindow.centerY = fitHeight + offsetY - 1;
									}
									if (MainWindow.zoom > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
											MainWindow.centerY -= factorY;
										}
									}
									MainWindow.centerX = (float) ((2 * scaleX) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2 * scaleY2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									// The cross hair arms reach half the box width or height past
									// each side. They are computed from the converted box before
									// its edges are clamped, so left -0.2 and right 0.2 give arms
									// from -0.4 to 0.4.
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

								// The box edges are clamped only now, after the cross hair arms
								// were derived from the unclamped values.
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


										// Floats 2000 to 2003 hold the vertical arm through
										// centerX and floats 2004 to 2007 the horizontal arm
										// through centerY. The draw calls below address them as
										// vertices 1000 and 1002.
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
								// Colors and draw ranges must match the layout built above:
								// magenta for the circle and its arms, green for a plain
								// rectangle.
								if(MainWindow.circleMode && MainWindow.showCircle) {
									gl.glUniform3f(colorLoc, 1.0f, 0.0f,
											1.0f);
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 1000);

							  		// A LINE_LOOP of only two vertices draws a single segment, one
							  		// for each cross hair arm.
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 1000, 2);
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 1002, 2);
								}else {
									gl.glUniform3f(colorLoc, 0.0f, 1.0f,
												0.0f);
							  		gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, 4);
								}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) & MainWindow.activeSelection != null & MainWindow.lassoMode) {

								// Each shape gets 8 floats for one rectangle, with 8 more at the
								// end for the selection box. colors gets the matching extra row.
								pixelFloats = new float[8 * MainWindow.shapes.size() + 8];
								colors = new float[MainWindow.shapes.size() + 1][3];
								if (MainWindow.shapes != null) {
									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										// Each entry is a double array of at least nine values.
										// Slots 4 to 7 hold sx1, sx2, sy1 and sy2 in the same
										// units as x1 to y2, and slot 8 picks the color.
										double[] d = (double[]) MainWindow.shapes.get(i);

										// The int cast drops the fraction of the scaled value
										// before it is stored.
										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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

										// The converted, clamped corners are written back into
										// slots 0 to 3 of the shared entry, in the order sx1, sy1,
										// sx2, sy2. Anything reading shapes afterwards sees the
										// positions drawn in this frame.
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
										// A d[8] above 2 draws red, above 1 up to 2 draws yellow,
										// and 1 or below draws green. A NaN matches none of these
										// and leaves the row at its zero default, which draws
										// black.
										if ((double) d[8] > 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										// Clearing the local has no effect on the entry held in
										// shapes.
										d = null;
									}
								}
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
								// The selection box takes the last 8 floats, after all shapes.
								if (flipY) {
									pixelFloats[8 * MainWindow.shapes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 1] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 3] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 5] = -MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 7] = -MainWindow.top;
								} else {

									pixelFloats[8 * MainWindow.shapes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 1] = MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 3] = MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 5] = MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 7] = MainWindow.bottom;
								}
								// The selection box is always green, whatever the shape colors.
								colors[MainWindow.shapes.size()][0] = 0.0f;
								colors[MainWindow.shapes.size()][1] = 1.0f;
								colors[MainWindow.shapes.size()][2] = 0.0f;
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL4.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		for(int i = 0; i < MainWindow.shapes.size()+1; i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									// Each rectangle is four vertices, so shape i starts at vertex
									// i * 4. The loop runs one past the shape count to include the
									// selection box in the last slot.
									gl.glDrawArrays(GL4.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) && MainWindow.activeSelection == null
									&& MainWindow.lassoMode) {
								// Without a selection only the shapes are drawn, so there is no
								// extra rectangle or color row. An empty list uploads nothing and
								// the draw loop does not run.
								pixelFloats = new float[8 * MainWindow.shapes.size()];
								colors = new float[MainWindow.shapes.size()][3];
								if (MainWindow.shapes != null) {
									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										double[] d = (double[]) MainWindow.shapes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
										if ((double) d[8] > 2.0) {

											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] <= 1.0) {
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
						  		for(int i = 0; i < MainWindow.shapes.size(); i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL4.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						}
					}
					// Any error raised during the frame is read and discarded here.
					gl.glGetError();
				}
			} else if (glCapability.equals("isOpenGL3String")) {
				if (!MainWindow.rendererDisabled) {
					// The same sequence as the GL4 path, through the GL3 interface.
					GL3 gl = drawable.getGL().getGL3();
					gl.glGetError();
					gl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT | GL3.GL_STENCIL_BUFFER_BIT);
					if (pixelBuffer != null | exportEnabled) {
						if (dirty | MainWindow.imageChanged | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							setupViewport(gl);
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.imageChanged = false;
						} else {
							applyTransform(gl);
						}
						if (exportEnabled == false) {
								gl.glDeleteTextures(textures.capacity(), textures);
								gl.glGenTextures(textures.capacity(), textures);


							gl.glBindTexture(GL3.GL_TEXTURE_2D, textures.get(0));
							gl.glGetError();
							// The argument order is the same as in the GL4 path: drawWidth is the
							// internal format, drawHeight the width, imageHeight2 the height,
							// imageHeight3 the format and pixelType the type.
							gl.glTexImage2D(GL3.GL_TEXTURE_2D, 0, drawWidth, drawHeight, imageHeight2, 0,
									imageHeight3, pixelType, pixelBuffer);
							int error = gl.glGetError();
							if (error != 0) {
								// 1285 is GL_OUT_OF_MEMORY.
								if(error == 1285) {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 has run out of memory... Errorcode: "+error);
								}else {
									ConsolePanel.writeLine("OpenGL IMAGE VIEWER: GL4 experienced an error, Errorcode: "+error);
								}
								// Once glFailed is set, every later frame is skipped.
								AstroPixelProcessor.glFailed = true;
								return;
							}
							// Mipmaps are required by the LINEAR_MIPMAP_LINEAR filter set below.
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
							// Marks the texture as uploaded, so later frames skip the upload.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							gl.glBindTexture(GL3.GL_TEXTURE_2D, 0);
						}
						gl.glUseProgram(bufferName);
						// The texture unit and the "tex" uniform must both use renderCount.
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
						if (MainWindow.activeSelection != null && MainWindow.lassoMode == false) {
							MainWindow.lastX1 = MainWindow.x1;
							MainWindow.lastY1 = MainWindow.y1;
							MainWindow.lastX2 = MainWindow.x2;
							MainWindow.lastY2 = MainWindow.y2;
							MainWindow.boxVisible = true;
							MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
							MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
							MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
							MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							if (MainWindow.zoom > 1.0001) {
								float factorX = 0;
								float factorY = 0;

								if (offsetX == 0) {
									factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							// The same conversion to normalized device coordinates as in the GL4
							// path, using scaleX and scaleY2.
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


						} else if (MainWindow.shapeDragging == false && MainWindow.lassoMode == false && MainWindow.boxVisible
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[2]) == false
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[3]) == false) {
							if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.entries.length
									&& ((String) MainWindow.entries[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.overlayTags[0])) {
								// The stored corners let the box follow zoom and pan after the
								// selection ends.
								MainWindow.left = (float) ((float) MainWindow.lastX1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.lastY1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.lastX2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.lastY2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.lassoMode || MainWindow.boxVisible == false)) {
								// Entered in circle mode, or while dragging outside lasso mode
								// with the box visible.
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The radius is 0.66 of the box width in canvas pixels,
									// measured before conversion.
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2 * scaleX) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2 * scaleY2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2 * scaleX) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2 * scaleY2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoom);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoom);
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
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
									if (MainWindow.zoom > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
											MainWindow.centerY -= factorY;
										}
									}
									// The centre is converted only after the loop, because the
									// points need it in canvas pixels.
									MainWindow.centerX = (float) ((2 * scaleX) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2 * scaleY2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									// The arms are derived from the unclamped box; the edges are
									// clamped afterwards.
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
								if(MainWindow.circleMode && MainWindow.showCircle) {
									gl.glUniform3f(colorLoc, 1.0f, 0.0f,
											1.0f);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 1000);

							  		// The two-vertex loops draw one segment for each cross hair
							  		// arm.
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 1000, 2);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 1002, 2);
								}else {
									gl.glUniform3f(colorLoc, 0.0f, 1.0f,
												0.0f);
							  		gl.glDrawArrays(GL3.GL_LINE_LOOP, 0, 4);
								}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) & MainWindow.activeSelection != null & MainWindow.lassoMode) {

								// Each shape gets one rectangle, with one more for the selection
								// box at the end.
								pixelFloats = new float[8 * MainWindow.shapes.size() + 8];
								colors = new float[MainWindow.shapes.size() + 1][3];
								if (MainWindow.shapes != null) {
									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										double[] d = (double[]) MainWindow.shapes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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

										// Writes the drawn corners back into the shared entry.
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
										// Red above 2, yellow above 1 up to 2, green at 1 or
										// below. A NaN leaves the row black.
										if ((double) d[8] > 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] <= 1.0) {
											colors[i][0] = 0.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										}

										d = null;
									}
								}
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
									pixelFloats[8 * MainWindow.shapes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 1] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 3] = -MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 5] = -MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 7] = -MainWindow.top;
								} else {

									pixelFloats[8 * MainWindow.shapes.size() + 0] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 1] = MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 2] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 3] = MainWindow.top;
									pixelFloats[8 * MainWindow.shapes.size() + 4] = MainWindow.right;
									pixelFloats[8 * MainWindow.shapes.size() + 5] = MainWindow.bottom;
									pixelFloats[8 * MainWindow.shapes.size() + 6] = MainWindow.left;
									pixelFloats[8 * MainWindow.shapes.size() + 7] = MainWindow.bottom;
								}
								colors[MainWindow.shapes.size()][0] = 0.0f;
								colors[MainWindow.shapes.size()][1] = 1.0f;
								colors[MainWindow.shapes.size()][2] = 0.0f;
								gl.glUseProgram(overlayProgram);
								gl.glBindVertexArray(vertexArrays.get(1));
								gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vertexBuffers.get(1));
								FloatBuffer buff = Buffers.newDirectFloatBuffer(pixelFloats);
								gl.glBufferData(GL3.GL_ARRAY_BUFFER, pixelFloats.length * Float.BYTES, buff, gl.GL_STATIC_DRAW);
								gl.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 2 * Float.BYTES, 0);
								gl.glEnableVertexAttribArray(0);
								gl.glLineWidth(2);
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_LINE);
						  		// The loop runs one past the shape count to include the selection
						  		// box.
						  		for(int i = 0; i < MainWindow.shapes.size()+1; i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL3.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) && MainWindow.activeSelection == null
									&& MainWindow.lassoMode) {
								// Without a selection only the shapes are drawn.
								pixelFloats = new float[8 * MainWindow.shapes.size()];
								colors = new float[MainWindow.shapes.size()][3];
								if (MainWindow.shapes != null) {
									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										double[] d = (double[]) MainWindow.shapes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
										if ((double) d[8] > 2.0) {

											colors[i][0] = 1.0f;
											colors[i][1] = 0.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											colors[i][0] = 1.0f;
											colors[i][1] = 1.0f;
											colors[i][2] = 0.0f;
										} else if ((double) d[8] <= 1.0) {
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
						  		for(int i = 0; i < MainWindow.shapes.size(); i++) {
									gl.glUniform3f(colorLoc, colors[i][0],
												colors[i][1],
												colors[i][2]);
									gl.glDrawArrays(GL3.GL_LINE_LOOP, i*4, 4);
						  		}
						  		gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);

							}
						}
					}
					// Errors raised during the frame are discarded here.
					gl.glGetError();
				}
			} else if (glCapability.equals("isOpenGL2String")) {
				if (!MainWindow.rendererDisabled) {
					// This is the fixed-function path: immediate mode with glBegin and glEnd, with
					// no shader program, vertex array or uniform.
					GL2 gl2 = drawable.getGL().getGL2();
					gl2.glGetError();
					gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
					if (pixelBuffer != null | exportEnabled) {
						if (dirty | MainWindow.imageChanged | exportEnabled == false | MainWindow.textureStale) {
							updateLayout();
							setupViewport(drawable.getGL().getGL2());
							MainWindow.textureStale = false;
							dirty = false;
							MainWindow.imageChanged = false;
						} else {
							applyTransform(gl2);
						}

						// Texturing must be enabled for the fixed-function quad to sample the
						// bound texture.
						gl2.glEnable(GL2.GL_TEXTURE_2D);
						if (exportEnabled == false) {
								gl2.glDeleteTextures(textures.capacity(), textures);
								gl2.glGenTextures(textures.capacity(), textures);
							gl2.glBindTexture(GL2.GL_TEXTURE_2D, textures.get(0));
							gl2.glGetError();
							// The argument order is the same as in the shader paths: drawWidth is
							// passed as the internal format and imageHeight3 as the format.
							gl2.glTexImage2D(GL2.GL_TEXTURE_2D, 0, drawWidth, drawHeight, imageHeight2, 0,
									imageHeight3, pixelType, pixelBuffer);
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
							// Mipmaps are required by the LINEAR_MIPMAP_LINEAR filter set below.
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

							// Marks the texture as uploaded, so later frames skip the upload.
							exportEnabled = true;
							MainWindow.textureReload = false;
							MainWindow.overlayReload = false;
							gl2.glBindTexture(GL2.GL_TEXTURE_2D, 0);
						}

						gl2.glBindTexture(GL2.GL_TEXTURE_2D, textures.get(0));
						// A white vertex color leaves the texture colors unchanged under the
						// default modulate texture environment.
						gl2.glColor3f(1.0f, 1.0f, 1.0f);
						gl2.glBegin(GL2.GL_QUADS);
						// With flipY the texture row at v = 0 goes to the top of the view;
						// otherwise it goes to the bottom.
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

						// The outlines are drawn with texture 0 bound, so they take the flat color
						// set by glColor3f.
						gl2.glBindTexture(GL2.GL_TEXTURE_2D, 0);
						if (MainWindow.activeSelection != null && MainWindow.lassoMode == false) {
							MainWindow.lastX1 = MainWindow.x1;
							MainWindow.lastY1 = MainWindow.y1;
							MainWindow.lastX2 = MainWindow.x2;
							MainWindow.lastY2 = MainWindow.y2;
							MainWindow.boxVisible = true;
							MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
							MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
							MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
							MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
							// if the x was outside the image to the right
							if (MainWindow.right - offsetX >= fitWidth) {
								MainWindow.right = fitWidth + offsetX - 1;
							}
							// if the y was outside the image to the bottom
							if (MainWindow.bottom - offsetY >= fitHeight) {
								MainWindow.bottom = fitHeight + offsetY - 1;
							}
							if (MainWindow.zoom > 1.0001) {
								float factorX = 0;
								float factorY = 0;
								if (offsetX == 0) {
									factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
									MainWindow.left -= factorX;
									MainWindow.right -= factorX;
								}
								if (offsetY == 0) {
									factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
									MainWindow.top -= factorY;
									MainWindow.bottom -= factorY;
								}
							}
							// convert to normalized device coordinates
							MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
							// Unlike the shader paths, no scaleX or scaleY2 factor is applied
							// here: x' = 2 * (x - canvasWidth / 2) / canvasWidth, so 250 on a 1000
							// wide canvas gives -0.5.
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
							// A polygon drawn in LINE mode gives a closed outline of the four
							// corners, like LINE_LOOP in the shader paths.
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
							// FILL is restored so the next frame's image quad is filled.
							gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);


						} else if (MainWindow.shapeDragging == false && MainWindow.lassoMode == false && MainWindow.boxVisible
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[2]) == false
								&& MainWindow.mode.equals(AstroPixelProcessor.excludedModes[3]) == false) {
							if (MainWindow.selectedIndex >= 0 && MainWindow.selectedIndex < MainWindow.entries.length
									&& ((String) MainWindow.entries[MainWindow.selectedIndex][1]).contains(AstroPixelProcessor.overlayTags[0])) {
								// The stored corners let the box follow zoom and pan after the
								// selection ends.
								MainWindow.left = (float) ((float) MainWindow.lastX1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.lastY1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.lastX2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.lastY2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
							if (MainWindow.circleMode == true || !(MainWindow.shapeDragging == false || MainWindow.lassoMode || MainWindow.boxVisible == false)) {
								// Entered in circle mode, or while dragging outside lasso mode
								// with the box visible.
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);

								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
										MainWindow.top -= factorY;
										MainWindow.bottom -= factorY;
									}
								}
								if (MainWindow.circleMode && MainWindow.showCircle) {
									// The radius is 0.66 of the box width in canvas pixels,
									// measured before conversion.
									MainWindow.radius = 0.66f * (MainWindow.right - MainWindow.left);
								}
								MainWindow.left = (float) ((2) * ((MainWindow.left - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.top = (float) ((2) * ((MainWindow.top - (0.5 * baseScale)) / (float) baseScale));
								MainWindow.right = (float) ((2) * ((MainWindow.right - (0.5 * canvasWidth)) / (float) canvasWidth));
								MainWindow.bottom = (float) ((2) * ((MainWindow.bottom - (0.5 * baseScale)) / (float) baseScale));

								if (MainWindow.circleMode && MainWindow.showCircle) {
									MainWindow.centerX = (float) ((float) RegistrationPanel.cropMinX * fitScale
											* MainWindow.zoom);
									MainWindow.centerY = (float) ((float) RegistrationPanel.cropMinY * fitScale
											* MainWindow.zoom);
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
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.circlePoints[(i) * 2 + 0] -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
									if (MainWindow.zoom > 1.0001) {
										float factorX = 0;
										float factorY = 0;
										if (offsetX == 0) {
											factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
											MainWindow.centerX -= factorX;
										}
										if (offsetY == 0) {
											factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
											MainWindow.centerY -= factorY;
										}
									}
									// The centre is converted after the loop, because the points
									// were built from it in canvas pixels.
									MainWindow.centerX = (float) ((2) * ((MainWindow.centerX - (0.5 * canvasWidth)) / (float) canvasWidth));
									MainWindow.centerY = (float) ((2) * ((MainWindow.centerY - (0.5 * baseScale)) / (float) baseScale));
									// The arms reach half the box size past each side and are
									// computed before the box edges are clamped.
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
								gl2.glBegin(GL2.GL_POLYGON);
						  		// In circle mode the 1000 points form one outline polygon, and
						  		// each cross hair arm is its own two-vertex GL_LINES batch.
						  		if(MainWindow.circleMode && MainWindow.showCircle) {
						  			// glColor3f is allowed between glBegin and glEnd; it applies
						  			// to the vertices that follow.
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
						  		}
								gl2.glEnd();
								gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_FILL);




							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) & MainWindow.activeSelection != null & MainWindow.lassoMode) {
								// Here each shape is drawn as its own polygon right after
								// conversion, with no vertex buffer; the selection box follows
								// after the loop.
								if (MainWindow.shapes != null) {

									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										double[] d = (double[]) MainWindow.shapes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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

										// Writes the drawn corners back into the shared entry, in
										// the order sx1, sy1, sx2, sy2.
										d[0] = MainWindow.sx1;
										d[1] = MainWindow.sy1;
										d[2] = MainWindow.sx2;
										d[3] = MainWindow.sy2;

										gl2.glLineWidth(2);
										gl2.glPolygonMode(gl2.GL_FRONT_AND_BACK, gl2.GL_LINE);
										// The color is set before glBegin. A NaN in d[8] matches
										// no case and keeps the color of the previous shape.
										if ((double) d[8] > 2.0) {

											gl2.glColor3f(1.0f, 0.0f, 0.0f);
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											gl2.glColor3f(1.0f, 1.0f, 0.0f);
										} else if ((double) d[8] <= 1.0) {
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
								MainWindow.left = (float) ((float) MainWindow.x1 * fitScale * MainWindow.zoom);
								MainWindow.right = (float) ((float) MainWindow.y1 * fitScale * MainWindow.zoom);
								MainWindow.top = (float) ((float) MainWindow.x2 * fitScale * MainWindow.zoom);
								MainWindow.bottom = (float) ((float) MainWindow.y2 * fitScale * MainWindow.zoom);
								// if the x was outside the image to the right
								if (MainWindow.right - offsetX >= fitWidth) {
									MainWindow.right = fitWidth + offsetX - 1;
								}
								// if the y was outside the image to the bottom
								if (MainWindow.bottom - offsetY >= fitHeight) {
									MainWindow.bottom = fitHeight + offsetY - 1;
								}
								if (MainWindow.zoom > 1.0001) {
									float factorX = 0;
									float factorY = 0;
									if (offsetX == 0) {
										factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
										MainWindow.left -= factorX;
										MainWindow.right -= factorX;
									}
									if (offsetY == 0) {
										factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
								// The selection box is drawn green after all shapes, so it lies on
								// top of them.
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

							} else if ((MainWindow.shapeDragging == false || MainWindow.lassoMode
									|| MainWindow.boxVisible == false) && MainWindow.activeSelection == null
									&& MainWindow.lassoMode) {
								// Without a selection only the shapes are drawn; an empty or null
								// list draws nothing.
								if (MainWindow.shapes != null) {
									for (int i = 0; i < MainWindow.shapes.size(); i++) {
										double[] d = (double[]) MainWindow.shapes.get(i);

										MainWindow.sx1 = (int) (d[4] * fitScale * MainWindow.zoom);
										MainWindow.sx2 = (int) (d[5] * fitScale * MainWindow.zoom);
										MainWindow.sy1 = (int) (d[6] * fitScale * MainWindow.zoom);
										MainWindow.sy2 = (int) (d[7] * fitScale * MainWindow.zoom);

										// if the x was outside the image to the right
										if (MainWindow.sx2 - offsetX >= fitWidth) {
											MainWindow.sx2 = fitWidth + offsetX - 1;
										}
										// if the y was outside the image to the bottom
										if (MainWindow.sy2 - offsetY >= fitHeight) {
											MainWindow.sy2 = fitHeight + offsetY - 1;
										}
										if (MainWindow.zoom > 1.0001) {
											float factorX = 0;
											float factorY = 0;
											if (offsetX == 0) {
												factorX = (float) (((dragLastX) / (contentWidth) * 0.5) * viewWidth);
												MainWindow.sx1 -= factorX;
												MainWindow.sx2 -= factorX;
											}
											if (offsetY == 0) {
												factorY = (float) (((dragLastY) / contentHeight * 0.5) * viewHeight);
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
										if ((double) d[8] > 2.0) {

											gl2.glColor3f(1.0f, 0.0f, 0.0f);
										} else if ((double) d[8] > 1.0 && (double) d[8] <= 2.0) {
											gl2.glColor3f(1.0f, 1.0f, 0.0f);
										} else if ((double) d[8] <= 1.0) {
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
					// Errors raised during the frame are discarded here.
					gl2.glGetError();
				}
			}
		}
	}
}
