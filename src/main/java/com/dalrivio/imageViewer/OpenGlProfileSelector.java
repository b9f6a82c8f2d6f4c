package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;

/**
 * Tries profiles in this order: hardware programmable, software programmable, hardware fixed
 * function, software fixed function. The first GL4 or GL3 programmable profile, or GL2 fixed
 * function profile, sets openGlAvailable. Each step goes to the file logger and to startupLog.
 */
public class OpenGlProfileSelector {
    /**
     * Holds the latest log text; each step overwrites it before logging.
     */
    private static String lastMessage;
    /**
     * With use false, openGlProfile is cleared and openGlAvailable is left unchanged.
     */
    public static void initOpenGlProfile(boolean use) {
        // false turns off OpenGL usage entirely
        if (!use) {
            AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: openGL is permanently disabled in this version.");
            // release reference when it won't be used
            AstroPixelProcessor.openGlProfile = null;
        } else {
            AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: profiling system for OpenGL compatibility...");
            // A GLException is only logged. openGlProfile then keeps its earlier value, and the
            // null test below sees that value.
            try {
                // prepare message object
                lastMessage = "trying to get hardware OpenGL profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying to get hardware OpenGL profile");
                // get max available hardware programmable profile
                AstroPixelProcessor.openGlProfile = GLProfile.getMaxProgrammable(true);
            } catch (GLException glException) {
                // create/prepare message object
                lastMessage = "caught GLException " + glException.getMessage();
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
            }
            // A null profile, or one that is neither GL4 nor GL3, moves on to the second stage.
            if (AstroPixelProcessor.openGlProfile != null) {
                if (AstroPixelProcessor.openGlProfile.isGL4()) {
                    // prepare message object
                    lastMessage = "found hardware OpenGL 4 profile";
                    // use file logger object
                    AstroPixelProcessor.logger.info(lastMessage);
                    AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found hardware OpenGL 4 profile...");
                    AstroPixelProcessor.openGlAvailable = true;
                } else if (AstroPixelProcessor.openGlProfile.isGL3()) {
                    // prepare message object
                    lastMessage = "found hardware OpenGL 3 profile";
                    // use file logger object
                    AstroPixelProcessor.logger.info(lastMessage);
                    AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found hardware OpenGL 3 profile...");
                    AstroPixelProcessor.openGlAvailable = true;
                } else {
                    // prepare message object
                    lastMessage = "trying software profile";
                    // use file logger object
                    AstroPixelProcessor.logger.info(lastMessage);
                    // alternate path to software modern profiles to see if available, else try old hardware GL2 next
                    AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying software profile");
                    trySoftwareModernProfile();
                }
            } else {
                // prepare message object
                lastMessage = "trying software profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                // alternate path to software profiles to see if any available
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying software profile");
                trySoftwareModernProfile();
            }
        }
    }
    /**
     * Second stage, reached only when the first stage found no GL4 or GL3 profile.
     */
    private static void trySoftwareModernProfile() {
        // With false, getMaxProgrammable drops its preference for a hardware rasterizer.
        try {
            // fall back to software programmable profile
            AstroPixelProcessor.openGlProfile = GLProfile.getMaxProgrammable(false);
        } catch (GLException glException) {
            // create/prepare message object
            lastMessage = "caught GLException " + glException.getMessage();
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
        }
        // GL4 or GL3 ends the search; anything else moves to fixed function.
        if (AstroPixelProcessor.openGlProfile != null) {
            if (AstroPixelProcessor.openGlProfile.isGL4()) {
                // prepare message object
                lastMessage = "found software OpenGL 4 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found software OpenGL 4 profile...");
                AstroPixelProcessor.openGlAvailable = true;
            } else if (AstroPixelProcessor.openGlProfile.isGL3()) {
                // prepare message object
                lastMessage = "found software OpenGL 3 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found software OpenGL 3 profile...");
                AstroPixelProcessor.openGlAvailable = true;
            } else {
                // prepare message object
                lastMessage = "trying hardware OpenGL 2 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying hardware OpenGL 2 profile...");
                // fall back to hardware fixed function profile
                tryHardwareGl2Profile();
            }
        } else {
            // prepare message object
            lastMessage = "trying hardware OpenGL 2 profile";
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
            AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying hardware OpenGL 2 profile...");
            // fall back to hardware fixed function profile
            tryHardwareGl2Profile();
        }

    }
    /**
     * Third stage. Only isGL2 counts here, so a fixed function profile without GL2 moves on to the
     * last stage.
     */
    private static void tryHardwareGl2Profile() {
        try {
            AstroPixelProcessor.openGlProfile = GLProfile.getMaxFixedFunc(true);
        } catch (GLException glException) {
            // create/prepare message object
            lastMessage = "caught GLException " + glException.getMessage();
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
        }
        // A null result also moves on to the software GL2 attempt.
        if (AstroPixelProcessor.openGlProfile != null) {
            if (AstroPixelProcessor.openGlProfile.isGL2()) {
                // prepare message object
                lastMessage = "found hardware OpenGL 2 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found hardware OpenGL 2 profile...");
                AstroPixelProcessor.openGlAvailable = true;
            } else {
                // prepare message object
                lastMessage = "trying software OpenGL 2 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying software OpenGL 2 profile...");
                // alternate path to software profiles to see if available here, else finish with disabling openGL
                trySoftwareGl2Profile();
            }
        } else {
            // prepare message object
            lastMessage = "trying software OpenGL 2 profile";
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
            AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: trying software OpenGL 2 profile...");
            // alternate path to software profiles to see if available here, else finish with disabling openGL
            trySoftwareGl2Profile();
        }
    }
    /**
     * Last stage, and the only place that sets openGlAvailable to false.
     */
    private static void trySoftwareGl2Profile() {
        // last resort: software fixed function profile
        try {
            AstroPixelProcessor.openGlProfile = GLProfile.getMaxFixedFunc(false);
        } catch (GLException glException) {
            // create/prepare message object
            lastMessage = "caught GLException " + glException.getMessage();
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
        }
        // On failure openGlProfile is not cleared; openGlAvailable alone records the outcome.
        if (AstroPixelProcessor.openGlProfile != null) {
            if (AstroPixelProcessor.openGlProfile.isGL2()) {
                // prepare message object
                lastMessage = "found software OpenGL 2 profile";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: found software OpenGL 2 profile...");
                AstroPixelProcessor.openGlAvailable = true;
            } else {
                // prepare message object
                lastMessage = "did not find OpenGL support";
                // use file logger object
                AstroPixelProcessor.logger.info(lastMessage);
                // no profile found, disable OpenGL without throwing
                AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL");
                AstroPixelProcessor.openGlAvailable = false;
            }
        } else {
            // prepare message object
            lastMessage = "did not find OpenGL support";
            // use file logger object
            AstroPixelProcessor.logger.info(lastMessage);
            // no profile found, disable OpenGL without throwing
            AstroPixelProcessor.startupLog.appendLog("IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL");
            AstroPixelProcessor.openGlAvailable = false;
        }
    }
}
