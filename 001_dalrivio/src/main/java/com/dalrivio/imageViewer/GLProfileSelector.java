/*
 * Chooses an OpenGL profile for the image viewer through a fixed fallback chain and stores the
 * result in AstroPixelProcessor's shared static fields. The chain runs programmable favouring
 * hardware, then programmable favouring software, then fixed-function hardware, then
 * fixed-function software. A step accepts a profile only if it reports GL4 or GL3 (programmable)
 * or GL2 (fixed-function); it then sets openGlEnabled to true and stops, and otherwise calls the
 * next step. Each step writes its progress to both the logger and logText.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;

public class GLProfileSelector {

	/**
	 * Scratch text for the current message; each step overwrites it before logging, so it carries
	 * nothing between calls.
	 */
	private static String logMessage;
	
	/**
	 * With false, only glProfile is cleared and openGlEnabled keeps its earlier value; with true,
	 * the chain runs until a step accepts a profile or the last one gives up.
	 */
	public static void initOpenGL(boolean enableOpenGL) {
		if(enableOpenGL == false) {
			AstroPixelProcessor.logText += "IMAGE VIEWER: openGL is permanently disabled in this version." + System.lineSeparator();
			AstroPixelProcessor.glProfile = null;
		}
		else {
			AstroPixelProcessor.logText += "IMAGE VIEWER: profiling system for OpenGL compatibility..." + System.lineSeparator();
			try {
				// First try to find best profile for hardware GL
				logMessage = "trying to get hardware OpenGL profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + System.lineSeparator(); 
				// The argument true asks JOGL to favour a hardware rasterizer when it picks the
				// highest programmable profile.
				AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(true);
			}
			catch(GLException e) {
				logMessage = "caught GLException " +
		                e.getMessage();
				AstroPixelProcessor.logger.log(logMessage);
			}
			// A programmable profile below GL3 counts as a failure, the same as null, and hands
			// over to the software attempt.
			if(AstroPixelProcessor.glProfile != null) {	
				if(AstroPixelProcessor.glProfile.isGL4()) {
					logMessage = "found hardware OpenGL 4 profile";
					AstroPixelProcessor.logger.log(logMessage);
					AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
					AstroPixelProcessor.openGlEnabled = true;
				}
				else if(AstroPixelProcessor.glProfile.isGL3()) {
					logMessage = "found hardware OpenGL 3 profile";
					AstroPixelProcessor.logger.log(logMessage);
					AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
					AstroPixelProcessor.openGlEnabled = true;
				}
				else {
					// Try for software GL
					logMessage = "trying software profile";
					AstroPixelProcessor.logger.log(logMessage);
					AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + System.lineSeparator(); 
					trySoftwareGL34Profile();
				}
			}
			else {
				// Try for software GL
				logMessage = "trying software profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + System.lineSeparator(); 
				trySoftwareGL34Profile();
			}
		}
	}

	/**
	 * Second step: the same GL4/GL3 test, but with false so that JOGL may pick a software
	 * rasterizer; on failure it moves to the fixed-function steps.
	 */
	private static void trySoftwareGL34Profile() {
		try {
			AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(false);
		}
		catch(GLException e) {
			logMessage = "caught GLException " +
	                e.getMessage();
			AstroPixelProcessor.logger.log(logMessage);
		}
		if(AstroPixelProcessor.glProfile != null) {
			if(AstroPixelProcessor.glProfile.isGL4()) {
				logMessage = "found software OpenGL 4 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				AstroPixelProcessor.openGlEnabled = true;
			}
			else if(AstroPixelProcessor.glProfile.isGL3()) {
				logMessage = "found software OpenGL 3 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				AstroPixelProcessor.openGlEnabled = true;
			}
			else {
				logMessage = "trying hardware OpenGL 2 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				tryHardwareGL2Profile();
			}	
		}
		else {
			logMessage = "trying hardware OpenGL 2 profile";
			AstroPixelProcessor.logger.log(logMessage);
			AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
			tryHardwareGL2Profile();
		}
	}

	/**
	 * Third step: asks for the highest fixed-function profile favouring hardware and accepts it
	 * only if it reports GL2.
	 */
	private static void tryHardwareGL2Profile() {
		try {
			AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(true);
		}
		catch(GLException e) {
			logMessage = "caught GLException " +
	                e.getMessage();
			AstroPixelProcessor.logger.log(logMessage);
		}
		if(AstroPixelProcessor.glProfile != null) {
			if(AstroPixelProcessor.glProfile.isGL2()) {
				logMessage = "found hardware OpenGL 2 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				AstroPixelProcessor.openGlEnabled = true;
			}
			else {
				logMessage = "trying software OpenGL 2 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				trySoftwareGL2Profile();
			}
		}
		else {
			logMessage = "trying software OpenGL 2 profile";
			AstroPixelProcessor.logger.log(logMessage);
			AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
			trySoftwareGL2Profile();
		}
	}

	/**
	 * Last step, and the only place that sets openGlEnabled to false; that happens when this
	 * software fixed-function attempt also fails.
	 */
	private static void trySoftwareGL2Profile() {
		try {
			AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(false);
		}
		catch(GLException e) {
			logMessage = "caught GLException " +
	                e.getMessage();
			AstroPixelProcessor.logger.log(logMessage);
		}
		if(AstroPixelProcessor.glProfile != null) {
			if(AstroPixelProcessor.glProfile.isGL2()) {
				logMessage = "found software OpenGL 2 profile";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: " + logMessage + "..." + System.lineSeparator(); 
				AstroPixelProcessor.openGlEnabled = true;
			}
			else {
				// The logger gets this short text while logText gets a longer sentence, so the two
				// logs word the failure differently.
				logMessage = "did not find OpenGL support";
				AstroPixelProcessor.logger.log(logMessage);
				AstroPixelProcessor.logText += "IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL" + System.lineSeparator(); 
				AstroPixelProcessor.openGlEnabled = false;
			}
		}
		else {
			logMessage = "did not find OpenGL support";
			AstroPixelProcessor.logger.log(logMessage);
			AstroPixelProcessor.logText += "IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL" + System.lineSeparator(); 
			AstroPixelProcessor.openGlEnabled = false;
		}
	}

}
