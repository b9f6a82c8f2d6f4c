/*
 * Runs native-library and OpenGL start-up on a SwingWorker background thread. doInBackground
 * delegates to initializeNatives, which creates the temporary directory, loads LibRaw and the
 * OpenGL libraries, then initializes OpenGL enabled or disabled according to
 * AstroPixelProcessor.openGLEnabled, appending a line to the startup log after each step. done()
 * then runs on the event thread and reports any failure.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.GLProfileSelector;

import javax.swing.SwingWorker;

public class StartupWorker extends SwingWorker
{
	//***********************************************************************************************
	//
	// Data members
	//
	//***********************************************************************************************
	public final static boolean enableOpenGL = true;
	/**
	 * Static, so shared by all workers; set true only at the end of initializeNatives, after
	 * OpenGL setup has returned without throwing.
	 */
	public static boolean initialized = false;
	private  static String statusMessage;
	
	
	
	//***********************************************************************************************
	//
	// Constructor
	//
	//***********************************************************************************************
	public StartupWorker()
	{
		// Each new worker clears the flag, so it reflects only the most recent run.
		StartupWorker.initialized = false;
	}
	
	
	
	//***********************************************************************************************
	//
	// Native library initialization
	//
	//***********************************************************************************************
	protected Void initializeNatives()
	{
		// Created first, because the LibRaw step copies its libraries before loading them.
		NativeLibraryLoader.createTempDirectory();
		LibRawLoader.loadLibRaw();
		
		statusMessage = "loaded LibRaw libs";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
		
		GLLibraryLoader.loadGLLibraries();
		
		statusMessage = "loaded OpenGL libs";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
		
		if(AstroPixelProcessor.openGLEnabled)
		{
			statusMessage = "starting OpenGL";
			AstroPixelProcessor.startupLog.appendLog(statusMessage);
			
			// OpenGL setup runs in both branches; only the flag passed differs, and enableOpenGL
			// is the constant true.
			GLProfileSelector.initOpenGL(StartupWorker.enableOpenGL);
			statusMessage = "OpenGl initialized";
			AstroPixelProcessor.startupLog.appendLog(statusMessage);
		}
		else
		{
			statusMessage = "disabled OpenGL";
			AstroPixelProcessor.startupLog.appendLog(statusMessage);
			GLProfileSelector.initOpenGL(false);
		}
		
		initialized = true;
		return null;
	}
	

	
	//***********************************************************************************************
	//
	// SwingWorker work methods
	//
	//***********************************************************************************************
	@Override
	public void done()
	{
	    // get() rethrows any exception from doInBackground wrapped in an ExecutionException;
	    // without this call such a failure would go unreported. The warning names OpenGL whichever
	    // step actually failed.
	    try
	    {
	       get();
	    }
	    catch (Exception e)
	    {
	       AppLogger.logger.warning("OpenGL initialization failed with exception " + e.getMessage());
	    }
	}
	
	@Override
	protected Void doInBackground()
	{
		return initializeNatives();
	}

}
