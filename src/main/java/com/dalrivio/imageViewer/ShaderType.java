package com.dalrivio.imageViewer;

/**
 * Selects the GL shader kind in compileShader; only VertexShader maps to GL_VERTEX_SHADER.
 */
enum ShaderType {

    /**
     * Vertex shader. Gets run on each point that gets sent to the GPU to render
     */
    VertexShader,

    /**
     * Fragment shader. Gets run on each pixel. Takes colored pixels from the vertex shader
     * as input and outputs the final color
     */
    FragmentShader
}
