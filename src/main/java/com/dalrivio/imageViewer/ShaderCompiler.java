package com.dalrivio.imageViewer;

import com.jogamp.opengl.GL3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds GL3 shader programs from classpath sources. No method here checks compile or link status;
 * callers read the logs.
 */
public class ShaderCompiler {

    /**
     * Compile a shader
     * @param resourceName file name of shader source
     * @param type ShaderType. vertex or fragment
     * @return the new shader
     */
    protected int compileShader(GL3 gl, String resourceName, ShaderType type) {
        // read shader to string
        String shaderSource = readResourceText(resourceName);

        // create shader
        int shaderType = type == ShaderType.VertexShader ? GL3.GL_VERTEX_SHADER : GL3.GL_FRAGMENT_SHADER;
        // Any type other than VertexShader yields a fragment shader.
        int shader = gl.glCreateShader(shaderType);

        // compile shader
        gl.glShaderSource(shader, 1, new String[]{shaderSource}, null);
        // A failed compile raises nothing here; it shows only in getShaderLog.
        gl.glCompileShader(shader);

        return shader;
    }

    /**
     * Read text file from resource folder
     * @param filename the file name
     * @return file contents as string
     */
    protected String readResourceText(String filename) {
    	// Resolves through the context class loader, so filename is a classpath resource path, not
    	// a file system path.
    	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String text = "";
        InputStream is = classLoader.getResourceAsStream(filename);
        // Bytes are decoded with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String nextLine;
        try {
            nextLine = br.readLine();
            while(nextLine!= null) {
                // Every line, including the last, ends in "\n", whatever line endings the source
                // used.
                sb.append(nextLine + "\n");
                nextLine = br.readLine();
            }
            br.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } 
        text = sb.toString();
        return text;
    }

    /**
     * Get compilation log
     * @param shader shader
     * @return compilation log readable as string.
     */
    protected String getShaderLog(GL3 gl, int shader) {
        String message =  "";

        int logLen = getShaderParam(gl, shader, GL3.GL_INFO_LOG_LENGTH);
        // No log gives an empty string, without the "ShaderLog:" prefix.
        if(logLen <= 0)
            return "";

        //get log
        int[] written = new int[1];
        // One byte more than the reported length, which already counts the terminating null.
        byte[] log = new byte[logLen+1];
        gl.glGetShaderInfoLog(shader, logLen, written, 0,
                log, 0);

        message = new String(log);
        return String.format("ShaderLog: %s", message);
    }

    /**
     * Get shader value
     * @param shader shader
     * @param name name of value
     * @return shader value
     */
    private int getShaderParam(GL3 gl, int shader, int name) {
        int[] temp = new int[1];
        gl.glGetShaderiv(shader, name, temp, 0);

        return temp[0];
    }

    /**
     * Attach shaders and link
     * @param vert vertex shader
     * @param frag fragment shader
     * @return final program
     */
    protected int linkProgram(GL3 gl, int vert, int frag) {
        // The shaders stay attached and are neither detached nor deleted here.
        int prog = gl.glCreateProgram();

        gl.glAttachShader(prog, vert);
        gl.glAttachShader(prog, frag);

        // A failed link raises nothing here; it shows only in getProgramLog.
        gl.glLinkProgram(prog);

        return prog;
    }

    /**
     * Get program compile/link log
     * @param programId the program to get log from
     * @return process log in string format
     */
    protected String getProgramLog(GL3 gl, int programId) {
        String message =  "";

        int logLen = getProgramParam(gl, programId, GL3.GL_INFO_LOG_LENGTH);
        if(logLen <= 0)
            return "";

        //get log
        int[] written = new int[1];
        byte[] log = new byte[logLen+1];
        gl.glGetProgramInfoLog(programId, logLen, written, 0,
                log, 0);

        message = new String(log);
        // Unlike getShaderLog, no prefix is added.
        return message;
    }

    /**
     * Get program parameter value
     * @param programId the program
     * @param name parameter name/type
     * @return parameter values
     */
    private int getProgramParam(GL3 gl, int programId, int name) {
        int[] temp = new int[1];
        gl.glGetProgramiv(programId, name, temp, 0);

        return temp[0];
    }

    /** Makes the linked program the current one. */
    protected void useProgram(GL3 gl, int programId) {
        gl.glUseProgram(programId);
    }
}
