package com.dalrivio.astropixelprocessor;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

// Stores the window layout and the console detached state in the user preferences,
// so that they can be restored in a next Astro Pixel Processor session.
public class PreferenceSaver {

    /**
     * This prefix starts every console line written here; each message after it begins with its
     * own space.
     */
    public static String logPrefix = "USER PREFERENCES : ";
    
    // initialize our preference node
    private static final Preferences appPrefs = Preferences.userRoot().node("astropixelprocessor");
    
    private static int cachedIntSetting;
        
    private static Boolean cachedFlag3;
    private static Boolean cachedFlag4;
    private static Boolean cachedFlag5;
    private static Boolean cachedFlag6;
    private static Boolean cosmeticCorrectionHotColKappaActiveDefault;

    // save the current app main window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveMainWindowState() {
        // Every value saved below is read from WindowLayout's static fields after this call, so it
        // has to stay ahead of the first put.
        WindowLayout.loadLayoutState();
        
        // Each value gets its own try block and its own flush. A failure on one key is logged and
        // the remaining keys are still attempted, and nothing is rethrown to the caller.
        // IllegalStateException comes from a removed node, and IllegalArgumentException from a key
        // over the Preferences length limit.
        try {
            // The screen ID is stored as its own key beside the coordinates, so a later session
            // can read it without the x, y, width and height keys.
            appPrefs.putInt("app.main.frame.screenID", WindowLayout.mainFrameScreen);
            // The put only changes the in-memory node; flush pushes pending changes to the backing
            // store and is where BackingStoreException comes from. If this flush fails, the value
            // can still reach the store through a later flush that succeeds, even though a failure
            // line was logged for it.
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window screen ID: "
                    + WindowLayout.mainFrameScreen
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            // The failure line carries the value that was meant to be stored, so the log shows
            // what the next session will not find.
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window screen ID: "
                    + WindowLayout.mainFrameScreen
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.location.x", WindowLayout.mainFrameX);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window x-location: "
                    + WindowLayout.mainFrameX
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window x-location: "
                    + WindowLayout.mainFrameX
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.location.y", WindowLayout.mainFrameY);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window y-location: "
                    + WindowLayout.mainFrameY
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window y-location: "
                    + WindowLayout.mainFrameY
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.width", WindowLayout.mainFrameWidth);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window width: "
                    + WindowLayout.mainFrameWidth
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window width: "
                    + WindowLayout.mainFrameWidth
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.height", WindowLayout.mainFrameHeight);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window height: "
                    + WindowLayout.mainFrameHeight
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window height: "
                    + WindowLayout.mainFrameHeight
                    + " for a next Astro Pixel Processor session.");
        }
        
    }
    
    // save the current APP frame list window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveFrameListWindowState() {
        // Nothing is written while the frame list is not detached. The stored keys are not removed
        // either, so they keep the values from the last detached save.
        if (AstroPixelProcessor.frameListDetached) {
            // This is called only inside the detached branch, so the layout load is skipped
            // entirely when the frame list is not detached.
            WindowLayout.loadLayoutState();
            
            try {
                // The frame list keys start with "frame.list.frame" and have no "app." prefix,
                // unlike the main window and console keys.
                appPrefs.putInt("frame.list.frame.screenID", WindowLayout.listFrameScreen);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window screen ID: "
                        + WindowLayout.listFrameScreen
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window screen ID: "
                        + WindowLayout.listFrameScreen
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.location.x", WindowLayout.listFrameX);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window x-location: "
                        + WindowLayout.listFrameX
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window x-location: "
                        + WindowLayout.listFrameX
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.location.y", WindowLayout.listFrameY);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window y-location: "
                        + WindowLayout.listFrameY
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window y-location: "
                        + WindowLayout.listFrameY
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.width", WindowLayout.listFrameWidth);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window width: "
                        + WindowLayout.listFrameWidth
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window width: "
                        + WindowLayout.listFrameWidth
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.height", WindowLayout.listFrameHeight);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window height: "
                        + WindowLayout.listFrameHeight
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window height: "
                        + WindowLayout.listFrameHeight
                        + " for a next Astro Pixel Processor session.");
            }
        }
    }
    
    // save the current APP console window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveConsoleWindowState() {
        // The console follows the same rule as the frame list. Geometry is stored only while the
        // console is detached, and keys from an earlier detached save stay in place otherwise.
        if (AstroPixelProcessor.consoleDetached) {
            WindowLayout.loadLayoutState();

            try {
                // The console geometry keys use the "app.console.frame" prefix, while the detached
                // flag is stored under "console.frame.detached" by saveConsoleDetachedState.
                appPrefs.putInt("app.console.frame.screenID", WindowLayout.frameScreen);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window screen ID: "
                        + WindowLayout.frameScreen
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window screen ID: "
                        + WindowLayout.frameScreen
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.location.x", WindowLayout.frameX);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window x-location: "
                        + WindowLayout.frameX
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window x-location: "
                        + WindowLayout.frameX
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.location.y", WindowLayout.frameY);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window y-location: "
                        + WindowLayout.frameY
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window y-location: "
                        + WindowLayout.frameY
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.width", WindowLayout.frameWidth);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window width: "
                        + WindowLayout.frameWidth
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window width: "
                        + WindowLayout.frameWidth
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.height", WindowLayout.frameHeight);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window height: "
                        + WindowLayout.frameHeight
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window height: "
                        + WindowLayout.frameHeight
                        + " for a next Astro Pixel Processor session.");
            }
        }
    }
    
    // save the current APP image viewer window state (viewertype/screen/x/y/width/height) parameters
    // for a new session restore. A viewer type of 1 is logged as the CPU viewer, any other as OpenGL.
    public static void saveImageViewerWindowState() {
        // Unlike the frame list and console, the viewer state is saved with no detached check, so
        // these keys are rewritten on every call.
        WindowLayout.loadLayoutState();
            
        // The label is used only in the log lines; the preferences get the raw integer. For
        // example, viewerType 1 logs "CPU", while 0, 2 or any other value logs "OpenGL".
        String viewerType = "OpenGL";
        if (WindowLayout.viewerType == 1) {
            viewerType = "CPU";
        }
        
        try {
            // The mode is stored as the raw int, so a value other than 1 is kept as it is and not
            // reduced to a single OpenGL code.
            appPrefs.putInt("image.viewer.frame.mode", WindowLayout.viewerType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window mode: "
                    + viewerType
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window mode: "
                    + viewerType
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.screenID", WindowLayout.viewerScreen);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window screen ID: "
                    + WindowLayout.viewerScreen
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window screen ID: "
                    + WindowLayout.viewerScreen
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.location.x", WindowLayout.viewerX);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window x-location: "
                    + WindowLayout.viewerX
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window x-location: "
                    + WindowLayout.viewerX
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.location.y", WindowLayout.viewerY);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window y-location: "
                    + WindowLayout.viewerY
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window y-location: "
                    + WindowLayout.viewerY
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.width", WindowLayout.viewerWidth);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window width: "
                    + WindowLayout.viewerWidth
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window width: "
                    + WindowLayout.viewerWidth
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.height", WindowLayout.viewerHeight);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window height: "
                    + WindowLayout.viewerHeight
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window height: "
                    + WindowLayout.viewerHeight
                    + " for a next Astro Pixel Processor session.");
        }
    }

    // saving the "detached" state or not of the console window.
    public static void saveConsoleDetachedState() {
        // Only the flag is stored here, with no layout load and no geometry.
        // saveConsoleWindowState writes geometry only while this flag is true, and neither method
        // calls the other, so each has to be called for its own part to be saved.
        try {
            appPrefs.putBoolean("console.frame.detached", AstroPixelProcessor.consoleDetached);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current console window detached status: "
                    + AstroPixelProcessor.consoleDetached
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current console window detached status: "
                    + AstroPixelProcessor.consoleDetached
                    + " for a next Astro Pixel Processor session.");
        }
    }
    
}
