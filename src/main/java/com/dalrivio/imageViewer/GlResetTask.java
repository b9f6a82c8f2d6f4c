/*
 * Blanks the image viewer and releases its GL objects, choosing the GL4, GL3 or GL2 interface by
 * the string in ImageViewerCanvas.glCapability. Each branch first clears the static export flag,
 * pixel buffer and image. It then clears the colour, depth and stencil buffers, sets the clear
 * colour to opaque black, deletes the renderer's GL handles and asks the shared canvas to display.
 * Nothing runs when the canvas has no GL yet or when the capability string matches none of the
 * three.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;

import java.util.Objects;

class GlResetTask implements Runnable {
	final ImageViewerCanvas renderer;

	GlResetTask(ImageViewerCanvas renderer) {
		Objects.requireNonNull(renderer);
		this.renderer	= renderer;
	}

	@Override
	public void run() {
		// The GL object comes from MainWindow.imageViewerCanvas, while the handles to delete come from
		// the renderer passed in.
		if (MainWindow.imageViewerCanvas.canvas.getGL() != null) {
			if (ImageViewerCanvas.glCapability.equals("isOpenGL4String")) {
				GL4 gl4 = MainWindow.imageViewerCanvas.canvas.getGL().getGL4();
				ImageViewerCanvas.exportEnabled = false;
				ImageViewerCanvas.pixelBuffer = null;
				ImageViewerCanvas.image = null;
				// glClear runs before glClearColor, so this clear uses whatever colour was set
				// earlier, and black applies only to later clears.
				gl4.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT );
				gl4.glClearColor( 0, 0, 0, 1 );
				// The count passed is capacity(), so every slot of each handle buffer is deleted,
				// not just the elements remaining after its position.
				gl4.glDeleteTextures(renderer.textures.capacity(), renderer.textures);
				gl4.glDeleteVertexArrays( renderer.vertexArrays.capacity(), renderer.vertexArrays );
				gl4.glDeleteBuffers( renderer.vertexBuffers.capacity(), renderer.vertexBuffers );
				MainWindow.imageViewerCanvas.display();
				gl4 = null;
			} else if (ImageViewerCanvas.glCapability.equals("isOpenGL3String")) {
				GL3  gl3 = MainWindow.imageViewerCanvas.canvas.getGL().getGL3();
				ImageViewerCanvas.exportEnabled = false;
				ImageViewerCanvas.pixelBuffer = null;
				ImageViewerCanvas.image = null;
				gl3.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT );
				gl3.glClearColor( 0, 0, 0, 1 );
				gl3.glDeleteTextures(renderer.textures.capacity(), renderer.textures);
				gl3.glDeleteVertexArrays( renderer.vertexArrays.capacity(), renderer.vertexArrays );
				gl3.glDeleteBuffers( renderer.vertexBuffers.capacity(), renderer.vertexBuffers );
				MainWindow.imageViewerCanvas.display();
				gl3 = null;
			} else if (ImageViewerCanvas.glCapability.equals("isOpenGL2String")) {
				GL2  gl2 = MainWindow.imageViewerCanvas.canvas.getGL().getGL2();
				ImageViewerCanvas.exportEnabled = false;
				ImageViewerCanvas.pixelBuffer = null;
				ImageViewerCanvas.image = null;
				gl2.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT );
				gl2.glClearColor( 0, 0, 0, 1 );
				// The GL2 branch deletes textures only and leaves vertex arrays and vertex buffers
				// alone.
				gl2.glDeleteTextures(renderer.textures.capacity(), renderer.textures);
				MainWindow.imageViewerCanvas.display();
				gl2 = null;
			}
		}
	}
}
