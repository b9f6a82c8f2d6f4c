package com.dalrivio.imageViewer;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Canvas that is its own GLEventListener. init picks a GL4, GL3 or GL2 setup from glCapability,
 * and dispose releases the matching objects.
 */
public class ImageViewerCanvas extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

    /**
     * Static, so one buffer and one image are shared by every canvas of this class.
     */
    public static Buffer pixelBuffer;
    public static BufferedImage image;

    // Full-screen quad, interleaved as x, y, s, t; texture coordinates flipped vertically.
    private static final float quadVertices[] = {
        -1.0f, -1.0f, 0.0f, 1.0f,
        1.0f, -1.0f, 1.0f, 1.0f,
        -1.0f, 1.0f, 0.0f, 0.0f,
        1.0f, 1.0f, 1.0f, 0.0f};

    // The same quad with unflipped texture coordinates.
    private static final float quadVertices2[] = {
        -1.0f, -1.0f, 0.0f, 0.0f,
        1.0f, -1.0f, 1.0f, 0.0f,
        -1.0f, 1.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Vertices are bottom-left 0, bottom-right 1, top-left 2 and top-right 3. Both triangles,
     * 0-1-3 and 3-2-0, wind counterclockwise and share the 0-3 diagonal.
     */
    private int quadIndices[] = {0, 1, 3, 3, 2, 0};
    private float modelMatrix[][] = new float[4][4];
    /**
     * Negating x and y equals a 180 degree turn about the z axis, with z and w untouched.
     */
    private float flipMatrix[][] = {
        {-1.0f, 0f, 0f, 0f},
        {0f, -1.0f, 0f, 0f},
        {0f, 0f, 1.0f, 0f},
        {0f, 0f, 0f, 1.0f}};
    private float rotationMatrix[][] = {
        {cosQuarterTurn, sinQuarterTurn, 0f, 0f},
        {-sinQuarterTurn, cosQuarterTurn, 0f, 0f},
        {0f, 0f, 1.0f, 0f},
        {0f, 0f, 0f, 1.0f}};

    int bufferName;
    int overlayProgram;
    IntBuffer vertexArrays = IntBuffer.allocate(2);
    IntBuffer elementBuffer = IntBuffer.allocate(1);
    IntBuffer vertexBuffers = IntBuffer.allocate(2);
    IntBuffer textures = IntBuffer.allocate(2);
    public static String glCapability;
    public static double canvasWidth;
    private boolean flipY;

    /**
     * Defaults used when the version digits cannot be parsed; only the GL3 branch parses them.
     */
    int glMajor = 1;
    int glMinor = 1;

    @Override
    public void init(GLAutoDrawable drawable) {

        // glCapability must be set before the canvas is initialized and is matched exactly against
        // three strings. Any other value leaves the context without programs, buffers or textures,
        // yet init still writes the console log. dispose uses the same tests, so the two must
        // agree.
        if (glCapability.equals("isOpenGL4String")) {
            // we have OpenGL 4
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();

            // These are new method not existing at GL2
            GL4 gl4 = drawable.getGL().getGL4();

            String glsl = gl4.glGetString(GL2ES2.GL_SHADING_LANGUAGE_VERSION);

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL Shading Language Version: " + glsl + System.lineSeparator();

            ShaderBuilder shader = null;

            // Pixel rows are tightly packed (alignment 1) for both upload and readback.
            gl4.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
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
            shader = new ShaderBuilder();
            // The GL4 path always loads the 400 shader files; the reported GLSL version is only
            // logged, not checked.
            int vertexShaderID = shader.loadShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int fragmentShaderID = shader.loadShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);

            // Read the compile logs of both shaders
            String vertexLogMsg = shader.getShaderLog(gl4, vertexShaderID);
            String fragmentLogMsg = shader.getShaderLog(gl4, fragmentShaderID);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
            // bufferName receives the program linked from the texture shaders, and prepareProgram
            // is applied to that program only. The selectbox program kept in overlayProgram gets
            // no such call.
            bufferName = shader.linkProgram(gl4, vertexShaderID, fragmentShaderID);

            // Set up the image texture program
            shader.prepareProgram(gl4, bufferName);

            //create selectbox shader
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
            // The shader ID variables are reused for the selectbox pair, so the texture shaders'
            // IDs are no longer held after this.
            vertexShaderID = shader.loadShader(gl4, "vertexSelectbox400.shader", ShaderType.VertexShader);
            fragmentShaderID = shader.loadShader(gl4, "fragmentSelectbox400.shader", ShaderType.FragmentShader);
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
            // Counts come from the capacities fixed at the fields (2 vertex arrays, 1 index
            // buffer, 2 vertex buffers, 2 textures), but only the first vertex array and vertex
            // buffer are filled here. dispose deletes by the same capacities, so resizing a field
            // changes both.
            gl4.glGenVertexArrays(vertexArrays.capacity(), vertexArrays);
            gl4.glGenBuffers(elementBuffer.capacity(), elementBuffer);
            gl4.glGenBuffers(vertexBuffers.capacity(), vertexBuffers);
            gl4.glGenTextures(textures.capacity(), textures);

            // The vertex array must stay bound while the attribute pointers and the element buffer
            // binding are set, since both are recorded in it. Binding another vertex array before
            // the index upload would attach the indices elsewhere.
            gl4.glBindVertexArray(vertexArrays.get(0));
            gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBuffers.get(0));
            // flipY is read only here, and the chosen quad is copied into the buffer, so changing
            // flipY afterwards leaves the uploaded coordinates as they are.
            if (flipY) {
                FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices);
                // 16 floats times 4 bytes gives 64 bytes.
                gl4.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices.length * 4, vertices, GL.GL_STATIC_DRAW);
            } else {
                FloatBuffer vertices = Buffers.newDirectFloatBuffer(quadVertices2);
                gl4.glBufferData(GL.GL_ARRAY_BUFFER, quadVertices2.length * 4, vertices, GL.GL_STATIC_DRAW);
            }
            // Set pointer to position and texture coordinates based on the new reserved memory area
            gl4.glVertexAttribPointer(0, 2, GL.GL_FLOAT, false, 4 * 4, 0);
            gl4.glEnableVertexAttribArray(0);
            gl4.glVertexAttribPointer(1, 2, GL.GL_FLOAT, false, 4 * 4, 2 * 4);
            gl4.glEnableVertexAttribArray(1);
            // Load the "Quad" as two triangles in the element buffer
            gl4.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, elementBuffer.get(0));
            // Upload the indices as a direct buffer
            IntBuffer quadBuffer = Buffers.newDirectIntBuffer(quadIndices);
            // 6 indices times 4 bytes gives 24 bytes.
            gl4.glBufferData(
                    GL.GL_ELEMENT_ARRAY_BUFFER, // Tells the rendering system our data are indices
                    quadIndices.length * 4, // Length in bytes of our indices
                    quadBuffer, // The indices we need buffered
                    GL.GL_STATIC_DRAW); // All vertex-data is expected to be immutable

            // Runs only after the texture names are generated and the quad buffers are in place.
            refreshImage();

            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // The limit is written into MainWindow.maxTextureSize[0] only after refreshImage, so
            // the first refreshImage of this context sees whatever the array held before.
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
            // Expects the trimmed version to start as digit, separator, digit, as in "3.30": index
            // 0 gives the major and index 2 the minor. A non-digit there leaves the value at 1,
            // and a string shorter than three characters makes substring throw.
            String major = glsl.substring(0, 1);
            glMajor = 1;
            try {
                glMajor = Integer.parseInt(major);
            } catch (NumberFormatException ex) {

            }

            // Only the first digit after the separator is read, so "3.30" gives minor 3 and "4.10"
            // gives minor 1.
            String minor = glsl.substring(2, 3);
            glMinor = 1;
            try {
                glMinor = Integer.parseInt(minor);
            } catch (NumberFormatException ex) {

            }

            ShaderBuilder shader = null;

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
            shader = new ShaderBuilder();

            // && binds tighter than ||, so this reads as (major 3 and minor at least 3) or major
            // above 3. "3.30" and "4.60" take the 330 shaders, while "1.50" or an unparsed version
            // (both left at 1) falls to the 130 shaders.
            if (glMajor == 3 && glMinor >= 3 || glMajor > 3) {
                // compile the shaders and create a shader program. Get ShaderID
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();

                int vertexShaderID = shader.loadShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
                int fragmentShaderID = shader.loadShader(gl3, "fragmentTexture330.shader", ShaderType.FragmentShader);

                // Read the compile logs of both shaders
                String vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                String fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                bufferName = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // Set up the image texture program
                shader.prepareProgram(gl3, bufferName);

                //create selectbox shader
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                vertexShaderID = shader.loadShader(gl3, "vertexSelectbox330.shader", ShaderType.VertexShader);
                fragmentShaderID = shader.loadShader(gl3, "fragmentSelectbox330.shader", ShaderType.FragmentShader);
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
            } else {
                // compile the shaders and create a shader program. Get ShaderID
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();

                int vertexShaderID = shader.loadShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
                int fragmentShaderID = shader.loadShader(gl3, "fragmentTexture130.shader", ShaderType.FragmentShader);

                // Read the compile logs of both shaders
                String vertexLogMsg = shader.getShaderLog(gl3, vertexShaderID);
                String fragmentLogMsg = shader.getShaderLog(gl3, fragmentShaderID);
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + vertexLogMsg + System.lineSeparator();
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + fragmentLogMsg + System.lineSeparator();
                bufferName = shader.linkProgram(gl3, vertexShaderID, fragmentShaderID);

                // Set up the image texture program
                shader.prepareProgram(gl3, bufferName);

                //create selectbox shader
                AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                vertexShaderID = shader.loadShader(gl3, "vertexSelectbox130.shader", ShaderType.VertexShader);
                fragmentShaderID = shader.loadShader(gl3, "fragmentSelectbox130.shader", ShaderType.FragmentShader);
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
            // With all three stacks at identity, coordinates from -1 to 1 cover the whole
            // viewport.
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glLoadIdentity();

            refreshImage();
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
            gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
            AstroPixelProcessor.consoleLog += "IMAGE VIEWER: GL2: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
        }
        // consoleLog keeps accumulating either way; it reaches the console panel only once startup
        // has launched.
        if (ApplicationStartupWorker.launched) {
            ConsolePanel.writeLine(AstroPixelProcessor.consoleLog);
        }
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        // These fields are static, so clearing them here empties them for every instance of this
        // class.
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

}
