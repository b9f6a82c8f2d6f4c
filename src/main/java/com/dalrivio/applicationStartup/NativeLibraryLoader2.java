/*
 * Runs startup native-library loading on a SwingWorker background thread: it creates the temp
 * directory, loads LibRaw, loads the OpenGL libraries, then initializes the OpenGL profile,
 * logging each stage to AstroPixelProcessor.startupLog. done() then reports any exception from
 * that work as a warning.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.OpenGlProfileSelector;

import javax.swing.SwingWorker;

public class NativeLibraryLoader2 extends SwingWorker {
    
    public static final boolean enableOpenGL = true;
    /**
     * Static, so every instance shares it. Each constructor resets it, and it becomes true only
     * when loadLibraries reaches its end, so an exception part-way leaves it false.
     */
    public static boolean initialized;
    
    private static String status;
    
    public NativeLibraryLoader2() {
        initialized = false;
    }
    
    protected Void loadLibraries() {
        
        ResourceChecker.createTempDirectory();
        LibRawLoader.loadLibRaw();
        status = "loaded LibRaw libs";
        AstroPixelProcessor.startupLog.appendLog(status);
        NativeLibraryLoader.loadOpenGLLibraries();
        status = "loaded OpenGL libs";
        AstroPixelProcessor.startupLog.appendLog(status);
        
        if (AstroPixelProcessor.openGlEnabled) {
            
            status = "starting OpenGL";
            AstroPixelProcessor.startupLog.appendLog(status);
            OpenGlProfileSelector.initOpenGlProfile(true);
            status = "OpenGl initialized";
            AstroPixelProcessor.startupLog.appendLog(status);
            
        } else {
            
            status = "disabled OpenGL";
            AstroPixelProcessor.startupLog.appendLog(status);
            // The profile is still initialized with false, so both branches finish with an
            // initOpenGlProfile call.
            OpenGlProfileSelector.initOpenGlProfile(false);
            
        }
        
        initialized = true;
        return null;
    }
    
    @Override
    public void done() {
        try {
            // rethrows any exception raised in the background task
            get();
        } catch (Exception e) {
            // The exception is only logged, not rethrown, so startup continues after a failed
            // background load.
            ApplicationStartupWorker.logger.warning("OpenGL initialization failed with exception " + e.getMessage());
        }
    }
    
    @Override
    protected Object doInBackground() {
        
        return loadLibraries();
        
    }
    
}
