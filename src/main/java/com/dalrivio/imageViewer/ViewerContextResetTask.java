/*
 * Clears the OpenGL viewer and frees its GPU objects. The GL4, GL3 or GL2 interface is chosen by
 * matching ImageCanvas.glProfile against three fixed strings. The matching branch turns off fit
 * mode, drops the shared pixel buffer and image, clears the buffers, deletes the viewer's textures
 * (and, for GL3 and GL4, its vertex arrays and buffers), then redraws. If there is no GL object or
 * no string matches, nothing happens.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;

import java.util.Objects;

class ViewerContextResetTask implements Runnable {
    final ImageCanvas viewer;
    ViewerContextResetTask(ImageCanvas outer) {
        Objects.requireNonNull(outer);
        viewer = outer;
    }
    @Override public void run() {
        GL2 gl2;
        GL3 gl3;
        GL4 gl4;
        if (MainWindow.imageCanvas.canvas.getGL() != null) {
            if (ImageCanvas.glProfile.equals("isOpenGL4String")) {
                gl4 = MainWindow.imageCanvas.canvas.getGL().getGL4();
                ImageCanvas.fitEnabled = false;
                ImageCanvas.pixelBuffer = null;
                ImageCanvas.image = null;
                // glClear runs before glClearColor, so this clear uses the clear colour set
                // earlier; black only takes effect for later clears.
                gl4.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
                gl4.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // Each count passed in is the IntBuffer's capacity.
                gl4.glDeleteTextures(viewer.textureIds.capacity(), viewer.textureIds);
                gl4.glDeleteVertexArrays(viewer.vertexArrayIds.capacity(), viewer.vertexArrayIds);
                gl4.glDeleteBuffers(viewer.bufferNames.capacity(), viewer.bufferNames);
                MainWindow.imageCanvas.display();
                gl4 = null;
            } else if (ImageCanvas.glProfile.equals("isOpenGL3String")) {
                gl3 = MainWindow.imageCanvas.canvas.getGL().getGL3();
                ImageCanvas.fitEnabled = false;
                ImageCanvas.pixelBuffer = null;
                ImageCanvas.image = null;
                gl3.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
                gl3.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl3.glDeleteTextures(viewer.textureIds.capacity(), viewer.textureIds);
                gl3.glDeleteVertexArrays(viewer.vertexArrayIds.capacity(), viewer.vertexArrayIds);
                gl3.glDeleteBuffers(viewer.bufferNames.capacity(), viewer.bufferNames);
                MainWindow.imageCanvas.display();
                gl3 = null;
            } else if (ImageCanvas.glProfile.equals("isOpenGL2String")) {
                gl2 = MainWindow.imageCanvas.canvas.getGL().getGL2();
                ImageCanvas.fitEnabled = false;
                ImageCanvas.pixelBuffer = null;
                ImageCanvas.image = null;
                gl2.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
                gl2.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // The GL2 path deletes only textures.
                gl2.glDeleteTextures(viewer.textureIds.capacity(), viewer.textureIds);
                MainWindow.imageCanvas.display();
                gl2 = null;
            }
        }
    }
}
