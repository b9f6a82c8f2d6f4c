package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.deepSky.MainWindow;
import com.jogamp.common.nio.Buffers;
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
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 *
 * @Purpose: Draws the image(s) and other object(s) over the canvas for given
 * GL profile.
 *
 */
public class ImageCanvas extends GLJPanel
        implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable {

    /**
     * Static and shared by all instances. dispose sets it to null.
     */
    public static Buffer pixelBuffer;
    public static BufferedImage image;
    /* quad corners as x, y, u, v; texture v is flipped */
    private static final float[] flippedQuadVertices = {-1.0F, -1.0F, 0.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F,
            0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F};
    /* quad corners as x, y, u, v */
    private static final float[] quadVertices = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F,
            1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    /* two triangles forming the quad */
    private int[] quadIndices = {0, 1, 3, 3, 2, 0};
    /**
     * Starts as all zeros. It is not an identity matrix until filled.
     */
    private float[][] transformMatrix = new float[4][4];
    /**
     * Negates x and y while keeping z and w, a 180-degree turn about z. For example, (0.5, -0.25)
     * maps to (-0.5, 0.25).
     */
    private float[][] rotation180Matrix = {{-1.0F, 0.0F, 0.0F, 0.0F}, {0.0F, -1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 1.0F}};
    /**
     * Holds the image program id from init. That program is the one made current there.
     */
    int hitTolerance;
    /**
     * Holds the selectbox program id from init. init creates this program but does not make it
     * current.
     */
    int height;
    IntBuffer vertexArrayIds = IntBuffer.allocate(2);
    IntBuffer elementBuffers = IntBuffer.allocate(1);
    IntBuffer bufferNames = IntBuffer.allocate(2);
    IntBuffer textureIds = IntBuffer.allocate(2);
    public static String glProfile;
    private int currentIndex;
    private boolean flipY;
    /**
     * Only the GL3 path overwrites these two. A value that cannot be parsed stays 1, which routes
     * the GL3 path to the 130 shaders.
     */
    int glMajorVersion = 1;
    int glMinorVersion = 1;

    /**
     * Sets up GL state for the profile named in glProfile. For GL4 and GL3 that means shaders, the
     * quad geometry and textures. For GL2 it means fixed-function textures and identity matrices.
     * Every path records the maximum texture size into MainWindow.maxTextureSize.
     */
    @Override
    public void init(GLAutoDrawable glad) {
        GL4 gl4;
        GL3 gl3;
        GL2 gl2;
        // glProfile is static and must be set before the panel initializes. A null value throws
        // here. A value matching none of the three strings skips all GL setup, but the log is
        // still written below.
        if (glProfile.equals("isOpenGL4String")) {
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: creating GL4 panel" + System.lineSeparator();
            gl4 = glad.getGL().getGL4();
            // The GL4 path only logs the version and always loads the 400 shaders. glMajorVersion
            // and glMinorVersion stay at their defaults here.
            String versionString = gl4.glGetString(GL4.GL_SHADING_LANGUAGE_VERSION);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL Shading Language Version: " + versionString + System.lineSeparator();
            /* byte alignment of 1 for pixel unpacking and packing */
            gl4.glPixelStorei(GL4.GL_UNPACK_ALIGNMENT, 1);
            gl4.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
            gl4.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            gl4.glClearColor(0f, 0f, 0f, 1f);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
            updateSurfaceScale();
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: using GL Shading Language Version: 4.00" + System.lineSeparator();
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: create image Vertex and Fragment shaders..." + System.lineSeparator();
            ShaderBuilder ShaderBuilder = new ShaderBuilder();
            int vertex_image_shader = ShaderBuilder.createShader(gl4, "vertexTexture400.shader", ShaderType.VertexShader);
            int fragment_image_shader = ShaderBuilder.createShader(gl4, "fragmentTexture400.shader", ShaderType.FragmentShader);
            String logSVT = ShaderBuilder.getShaderLog(gl4, vertex_image_shader);
            String logSFT = ShaderBuilder.getShaderLog(gl4, fragment_image_shader);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
            // The image program id goes into hitTolerance and is made current on the next line.
            // Everything after this in init runs with that program in use.
            hitTolerance = ShaderBuilder.createProgram(gl4, vertex_image_shader, fragment_image_shader);
            ShaderBuilder.useProgram(gl4, hitTolerance);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
            int vertex_select_shader = ShaderBuilder.createShader(gl4, "vertexSelectbox400.shader", ShaderType.VertexShader);
            int fragment_select_shader = ShaderBuilder.createShader(gl4, "fragmentSelectbox400.shader", ShaderType.FragmentShader);
            String logSVS = ShaderBuilder.getShaderLog(gl4, vertex_select_shader);
            String logSFS = ShaderBuilder.getShaderLog(gl4, fragment_select_shader);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
            IntBuffer intBuffer1 = null;
            IntBuffer intBuffer2 = null;
            // The selectbox program id is kept in height and is not made current. The image
            // program stays the one in use.
            height = ShaderBuilder.createProgram(gl4, vertex_select_shader, fragment_select_shader);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: creating buffers..." + System.lineSeparator();
            /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
            gl4.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
            // One element buffer and two array buffers are generated separately. Only index 0 of
            // each is bound in init.
            gl4.glGenBuffers(elementBuffers.capacity(), elementBuffers);
            gl4.glGenBuffers(bufferNames.capacity(), bufferNames);
            gl4.glGenTextures(textureIds.capacity(), textureIds);
            //select vertex array, vertex buffer, element buffer, texture
            gl4.glBindVertexArray(vertexArrayIds.get(0));
            /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
            gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, bufferNames.get(0));

            // The quad is uploaded once here with GL_STATIC_DRAW. Changing flipY after init does
            // not change the uploaded vertices.
            if (flipY) {
                FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                // 16 floats times 4 bytes gives 64 bytes: four corners of x, y, u and v.
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL4.GL_STATIC_DRAW);
            } else {
                FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                gl4.glBufferData(GL4.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL4.GL_STATIC_DRAW);
            }
            /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
            gl4.glVertexAttribPointer(0, 2, GL4.GL_FLOAT, false, 16, 0L);
            /* enable the position attribute */
            gl4.glEnableVertexAttribArray(0);
            /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
            gl4.glVertexAttribPointer(1, 2, GL4.GL_FLOAT, false, 16, 2 * 4L);
            gl4.glEnableVertexAttribArray(1);

            //select element buffer - INDICES ARRAY
            gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
            IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
            // 6 ints times 4 bytes gives 24 bytes, which is two triangles of three indices each.
            gl4.glBufferData(GL4.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL4.GL_STATIC_DRAW);

            // Runs with the vertex array object, the array buffer and the element buffer still
            // bound, and with the image program current.
            resetImage();

            //get the maximum texture size
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: getting maximum Texture size..." + System.lineSeparator();
            // Writes into element 0 of MainWindow.maxTextureSize, so that array needs at least one
            // element.
            gl4.glGetIntegerv(GL4.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
            AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL4: maximum texture size: " + MainWindow.maxTextureSize[0];
        } else {
            if (glProfile.equals("isOpenGL3String")) {
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: creating GL3 panel" + System.lineSeparator();
                gl3 = glad.getGL().getGL3();
                String versionString = gl3.glGetString(GL3.GL_SHADING_LANGUAGE_VERSION);
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL Shading Language Version: " + versionString + System.lineSeparator();
                // Assumes a trimmed version string of at least three characters whose first
                // character is the major digit and third the minor digit. "3.30 ..." gives major
                // 3, and "4.60" gives major 4. Only NumberFormatException is caught, so a shorter
                // string throws here.
                String majorVersion = versionString.trim().substring(0, 1);
                glMajorVersion = 1;
                try {
                    glMajorVersion = Integer.parseInt(majorVersion);
                } catch (NumberFormatException ex) {
                }
                // Reads only the single digit after the separator. "3.30" gives minor 3 and "1.50"
                // gives minor 5. A non-digit leaves the default of 1 set just above.
                String minorVersion = versionString.trim().substring(2, 3);
                glMinorVersion = 1;
                try {
                    glMinorVersion = Integer.parseInt(minorVersion);
                } catch (NumberFormatException ex) {
                }
                /* byte alignment of 1 for pixel unpacking and packing */
                gl3.glPixelStorei(GL3.GL_UNPACK_ALIGNMENT, 1);
                gl3.glPixelStorei(GL3.GL_PACK_ALIGNMENT, 1);
                gl3.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
                gl3.glClearColor(0f, 0f, 0f, 1f);
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
                updateSurfaceScale();
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: create image Vertex and Fragment shaders..." + System.lineSeparator();
                ShaderBuilder ShaderBuilder = new ShaderBuilder();

                //if GL version is 3.30 and grater, load 330> shaders
                if ((glMajorVersion == 3 && glMinorVersion >= 3) || glMajorVersion > 3) {
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 3.30" + System.lineSeparator();

                    int vertex_image_shader = ShaderBuilder.createShader(gl3, "vertexTexture330.shader", ShaderType.VertexShader);
                    int fragment_image_shader = ShaderBuilder.createShader(gl3, "fragmentTexture330.shader", ShaderType.FragmentShader);
                    String logSVT = ShaderBuilder.getShaderLog(gl3, vertex_image_shader);
                    String logSFT = ShaderBuilder.getShaderLog(gl3, fragment_image_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
                    hitTolerance = ShaderBuilder.createProgram(gl3, vertex_image_shader, fragment_image_shader);
                    ShaderBuilder.useProgram(gl3, hitTolerance);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                    int vertex_select_shader = ShaderBuilder.createShader(gl3, "vertexSelectbox330.shader", ShaderType.VertexShader);
                    int fragment_select_shader = ShaderBuilder.createShader(gl3, "fragmentSelectbox330.shader", ShaderType.FragmentShader);
                    String logSVS = ShaderBuilder.getShaderLog(gl3, vertex_select_shader);
                    String logSFS = ShaderBuilder.getShaderLog(gl3, fragment_select_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
                    IntBuffer intBuffer1 = null;
                    IntBuffer intBuffer2 = null;
                    height = ShaderBuilder.createProgram(gl3, vertex_select_shader, fragment_select_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                    /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
                    gl3.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                    gl3.glGenBuffers(elementBuffers.capacity(), elementBuffers);
                    gl3.glGenBuffers(bufferNames.capacity(), bufferNames);
                    gl3.glGenTextures(textureIds.capacity(), textureIds);

                    //select vertex array, vertex buffer, element buffer, texture
                    gl3.glBindVertexArray(vertexArrayIds.get(0));
                    /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
                    gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, bufferNames.get(0));

                    if (flipY) {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    } else {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    }
                    /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
                    gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 16, 0L);
                    /* enable the position attribute */
                    gl3.glEnableVertexAttribArray(0);
                    /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
                    gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 16, 2 * 4L);
                    gl3.glEnableVertexAttribArray(1);
                    //select element buffer - INDICES ARRAY
                    gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                    IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
                    gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL3.GL_STATIC_DRAW);

                    resetImage();

                    //get the maximum texture size
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                    gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
                } else { //load 130 shaders
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: using GL Shading Language Version: 1.30" + System.lineSeparator();

                    int vertex_image_shader = ShaderBuilder.createShader(gl3, "vertexTexture130.shader", ShaderType.VertexShader);
                    int fragment_image_shader = ShaderBuilder.createShader(gl3, "fragmentTexture130.shader", ShaderType.FragmentShader);
                    String logSVT = ShaderBuilder.getShaderLog(gl3, vertex_image_shader);
                    String logSFT = ShaderBuilder.getShaderLog(gl3, fragment_image_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: Texture VertexShader log: " + System.lineSeparator() + logSVT + System.lineSeparator();
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: Texture FragmentShader log: " + System.lineSeparator() + logSFT + System.lineSeparator();
                    hitTolerance = ShaderBuilder.createProgram(gl3, vertex_image_shader, fragment_image_shader);
                    ShaderBuilder.useProgram(gl3, hitTolerance);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: create selectbox Vertex and Fragment shaders..." + System.lineSeparator();
                    int vertex_select_shader = ShaderBuilder.createShader(gl3, "vertexSelectbox130.shader", ShaderType.VertexShader);
                    int fragment_select_shader = ShaderBuilder.createShader(gl3, "fragmentSelectbox130.shader", ShaderType.FragmentShader);
                    String logSVS = ShaderBuilder.getShaderLog(gl3, vertex_select_shader);
                    String logSFS = ShaderBuilder.getShaderLog(gl3, fragment_select_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: SelectBox VertexShader log: " + System.lineSeparator() + logSVS + System.lineSeparator();
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: SelectBox FragmentShader log: " + System.lineSeparator() + logSFS + System.lineSeparator();
                    IntBuffer intBuffer1 = null;
                    IntBuffer intBuffer2 = null;
                    height = ShaderBuilder.createProgram(gl3, vertex_select_shader, fragment_select_shader);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: creating buffers..." + System.lineSeparator();
                    /* vertex, element and array buffer NAMES\ID of the vertex, element and array buffer pool of OpenGL is genrated */
                    gl3.glGenVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                    gl3.glGenBuffers(elementBuffers.capacity(), elementBuffers);
                    gl3.glGenBuffers(bufferNames.capacity(), bufferNames);
                    gl3.glGenTextures(textureIds.capacity(), textureIds);

                    //select vertex array, vertex buffer, element buffer, texture
                    gl3.glBindVertexArray(vertexArrayIds.get(0));
                    /* binding operation tell openGL to change its current state to use this specific buffer id for operations */
                    gl3.glBindBuffer(GL3.GL_ARRAY_BUFFER, bufferNames.get(0));

                    if (flipY) {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(flippedQuadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, flippedQuadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    } else {
                        FloatBuffer vertex_buffer = Buffers.newDirectFloatBuffer(quadVertices);
                        gl3.glBufferData(GL3.GL_ARRAY_BUFFER, quadVertices.length * 4, vertex_buffer, GL3.GL_STATIC_DRAW);
                    }
                    /* stride - the offset (IN BYTES) between consecutive vertices (Position 2 + Texture 2 floats),
                    it tells how many bytes we have to jump over to get to the next vertex (point)*/
                    gl3.glVertexAttribPointer(0, 2, GL3.GL_FLOAT, false, 16, 0L);
                    /* enable the position attribute */
                    gl3.glEnableVertexAttribArray(0);
                    /* offset of 2 floats is provided to draw position and texture vertex data in that order in the vertex array*/
                    gl3.glVertexAttribPointer(1, 2, GL3.GL_FLOAT, false, 16, 2 * 4L);
                    gl3.glEnableVertexAttribArray(1);

                    //select element buffer - INDICES ARRAY
                    gl3.glBindBuffer(GL3.GL_ELEMENT_ARRAY_BUFFER, elementBuffers.get(0));
                    IntBuffer index_buffer = Buffers.newDirectIntBuffer(quadIndices);
                    gl3.glBufferData(GL3.GL_ELEMENT_ARRAY_BUFFER, quadIndices.length * 4, index_buffer, GL3.GL_STATIC_DRAW);

                    resetImage();

                    //get the maximum texture size
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: getting maximum Texture size..." + System.lineSeparator();
                    gl3.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                    AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL3: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
                }
            } else if (glProfile.equals("isOpenGL2String")) {
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: creating GL2 panel" + System.lineSeparator();
                gl2 = glad.getGL().getGL2();
                gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
                gl2.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
                gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
                gl2.glClearColor(0f, 0f, 0f, 1f);
                // The GL2 path uses fixed-function texturing. It builds no shaders, vertex arrays
                // or buffers and generates only the textures.
                gl2.glEnable(GL2.GL_TEXTURE_2D);//enable texture

                //generate all textures for OpenGL 2.0
                gl2.glGenTextures(textureIds.capacity(), textureIds);
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: getting display surface scale..." + System.lineSeparator();
                updateSurfaceScale();
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL2: setting projection matrices..." + System.lineSeparator();
                // Resets projection, modelview and texture matrices to identity. GL_TEXTURE is
                // left as the active matrix mode, so later matrix calls, including those in
                // resetImage, act on the texture matrix.
                gl2.glMatrixMode(GL2.GL_PROJECTION);
                gl2.glLoadIdentity();
                gl2.glMatrixMode(GL2.GL_MODELVIEW);
                gl2.glLoadIdentity();
                gl2.glMatrixMode(GL2.GL_TEXTURE);
                gl2.glLoadIdentity();
                resetImage();
                //get the maximum texture size
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL2: getting maximum Texture size..." + System.lineSeparator();
                gl2.glGetIntegerv(GL2.GL_MAX_TEXTURE_SIZE, MainWindow.maxTextureSize, 0);
                AstroPixelProcessor.startupLog += "IMAGE VIEWER: GL2: maximum texture size: " + MainWindow.maxTextureSize[0] + System.lineSeparator();
            }
        }
        // The whole accumulated startupLog is written, not just this call's lines. If init runs
        // again, earlier lines are printed again. Before launch the text stays only in startupLog.
        if (ApplicationStartupWorker.launched) {
            ConsolePanel.writeLine(AstroPixelProcessor.startupLog);
        }
    }

    /**
     * Clears the shared image data and frees the GL objects init created for the same profile.
     * glProfile must still match the value used in init, or the objects are left undeleted.
     */
    @Override
    public void dispose(GLAutoDrawable glad) {
        // pixelBuffer and image are static, so clearing them here clears them for every
        // ImageCanvas instance.
        pixelBuffer = null;
        image = null;
        GL4 gl4;
        GL3 gl3;
        GL2 gl2;

        if (glProfile.equals("isOpenGL4String")) {
            gl4 = glad.getGL().getGL4();
            gl4.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);
            //delete all buffers
            gl4.glDeleteTextures(textureIds.capacity(), textureIds);
            gl4.glDeleteVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
            gl4.glDeleteBuffers(bufferNames.capacity(), bufferNames);
            gl4.glDeleteBuffers(elementBuffers.capacity(), elementBuffers);
        } else {
            if (glProfile.equals("isOpenGL3String")) {
                gl3 = glad.getGL().getGL3();
                gl3.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);
                //delete all buffers
                gl3.glDeleteTextures(textureIds.capacity(), textureIds);
                gl3.glDeleteVertexArrays(vertexArrayIds.capacity(), vertexArrayIds);
                gl3.glDeleteBuffers(bufferNames.capacity(), bufferNames);
                gl3.glDeleteBuffers(elementBuffers.capacity(), elementBuffers);
            } else {
                // The GL2 path generated only textures in init, so textures are the only thing
                // deleted here.
                if (glProfile.equals("isOpenGL2String")) {
                    gl2 = glad.getGL().getGL2();
                    gl2.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
                    //delete all textures
                    gl2.glDeleteTextures(textureIds.capacity(), textureIds);
                }
            }
        }
    }
}
