/*
 * Computes, stores and applies screen positions and sizes for the main window, the detachable
 * frame list window, the console frame and the detachable image viewer window, which is either
 * OpenGL or CPU based. computeLayout fills the shared static geometry fields from the usable area
 * of the default screen, the load methods overwrite them from the live windows, and the create,
 * show and apply methods read them back to size and place frames. Screen data is gathered only on
 * the first computeLayout call and cached, so every show method calls computeLayout first while
 * screenBounds is still null. toggleListFrame and switchImageViewer raise layoutInProgress while
 * they move components between the main window and separate windows, and switchImageViewer carries
 * the displayed image and its display settings into the newly created viewer.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import com.dalrivio.applicationListeners.MainWindowListener2;
import com.dalrivio.applicationListeners.SecondaryWindowListener;
import com.dalrivio.applicationListeners.TertiaryWindowListener;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.imageViewer.ImageViewerManager;
import com.dalrivio.previewFilter.PreviewFilter;

/**
 * All members are static, so the class holds one global layout that every caller reads and writes.
 */
public class WindowLayout
{
    /**
     * Used by createMainFrame as both minimum and preferred size of the main frame, so the main
     * frame never shrinks below 800 by 600.
     */
    public static final int mainPanelWidthMinimum  = 800;
    public static final int mainPanelHeightMinimum = 600;
    public static final int leftPanelWidth         = 340;
    public static final int rightPanelWidth        = 300;
    public static final int middlePanelWidth       = 100;

    /**
     * Minimum size of both separate viewer frames, set in createCpuViewerFrame and
     * createGlViewerFrame.
     */
    public static final Dimension viewerMinimumSize = new Dimension(640, 400);
    /**
     * Minimum size of the frame list window, set when ensureListFrame first builds it.
     */
    public static final Dimension listPanelMinimumSize = new Dimension(640, 200);

    /**
     * Filled once by computeLayout; every screen index below (mainFrameScreen, listFrameScreen,
     * viewerScreen, frameScreen) is a position in this array.
     */
    public static GraphicsDevice[] screenDevices = null;
    public static GraphicsDevice defaultScreenDevice = null;
    public static int       screenCount         = 0;
    /**
     * Usable area of the default screen, minus insets. Null until the first computeLayout call,
     * and that null check is what decides whether screen data still has to be gathered.
     */
    public static Rectangle screenBounds        = null;
    /**
     * Bounding box of all attached screens, built by computeLayout as the union of each screen's
     * bounds.
     */
    public static Rectangle allScreensBounds    = null;
    /**
     * Main frame placement. computeLayout sets the position and size but not the screen index;
     * loadMainFrameState sets all five from the live frame.
     */
    public static int mainFrameScreen  = 0;
    public static int mainFrameX       = 0;
    public static int mainFrameY       = 0;
    public static int mainFrameWidth   = 0;
    public static int mainFrameHeight  = 0;
    /**
     * Frame list window placement, set by computeLayout and, while the list is detached, by
     * loadListFrameState.
     */
    public static int listFrameScreen  = 0;
    public static int listFrameX       = 0;
    public static int listFrameY       = 0;
    public static int listFrameWidth   = 0;
    public static int listFrameHeight  = 0;
    /**
     * Set by loadViewerFrameState and read by applyLayout, which moves neither viewer frame for
     * any value other than 0 or 1.
     */
    public static int viewerType       = 0;  // 0 = OpenGL viewer, 1 = CPU viewer
    /**
     * Viewer window placement. Width and height are 0 in layouts where the viewer is not shown.
     */
    public static int viewerScreen     = 0;
    public static int viewerX          = 0;
    public static int viewerY          = 0;
    public static int viewerWidth      = 0;
    public static int viewerHeight     = 0;
    /**
     * Console frame placement. computeLayout sets only width and height, and only when the console
     * is detached; loadFrameState reads all five from the live console frame.
     */
    public static int frameScreen      = 0;
    public static int frameX           = 0;
    public static int frameY           = 0;
    public static int frameWidth       = 0;
    public static int frameHeight      = 0;

    /**
     * Raised by toggleListFrame and switchImageViewer at their start and lowered again once they
     * finish rebuilding components.
     */
    public static boolean layoutInProgress = false;

    // bounds of the default screen without task bars and other screen insets
    private static Rectangle computeUsableScreenBounds()
    {

           // Only the default screen device is used, so a computed layout always lands on that
           // screen even when more screens are attached.
           GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
           GraphicsDevice gd = ge.getDefaultScreenDevice();
           GraphicsConfiguration gc = gd.getDefaultConfiguration();
           Rectangle bounds = gc.getBounds();

           // Insets are the space taken by task bars and similar desktop bars on each edge of this
           // screen.
           Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

           // Shrinks the rectangle by the insets on each side. Example: a 1920 by 1080 screen at
           // (0,0) with a 40 pixel bar at the bottom gives x 0, y 0, width 1920, height 1040.
           bounds.x += insets.left;
           bounds.y += insets.top;
           bounds.width -= (insets.left + insets.right);
           bounds.height -= (insets.top + insets.bottom);

           return bounds;
    }
// end method computeUsableScreenBounds()

    public static void computeLayout(boolean arg_listVisible, boolean arg_viewerVisible)
    {
        // Screen data is gathered only on the first call; later calls reuse the cached devices and
        // bounds even if screens were added or removed in between.
        if (screenBounds == null)
        {
            // A headless environment throws HeadlessException from these calls; the trace is
            // printed and the method carries on.
            try
            {
                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                defaultScreenDevice = environment.getDefaultScreenDevice();
                screenDevices       = environment.getScreenDevices();
                // screenCount is the loop bound for every device lookup in the load methods, so it
                // must be set before any of them runs.
                screenCount         = screenDevices.length;

                // Because the union starts from an empty rectangle at (0,0), the resulting box
                // always contains the origin.
                allScreensBounds = new Rectangle();

                for (int count = 0; count < screenCount; ++count)
                {
                    // Each screen contributes the bounds of its default configuration, in desktop
                    // coordinates, so the union spans the whole multi-screen desktop.
                    GraphicsConfiguration configuration = screenDevices[count].getDefaultConfiguration();
                    allScreensBounds = allScreensBounds.union(configuration.getBounds());
                }
            }

            catch (HeadlessException e)
            {
                e.printStackTrace();
            }

            screenBounds = computeUsableScreenBounds();
        }
        // end if (screenBounds == null)

        if (arg_listVisible && arg_viewerVisible)
        {
            // List and viewer both shown: the list spans the full width along the bottom quarter,
            // the main frame takes the top left half, the viewer the top right. Example with
            // screenBounds (0,0,1920,1040): list height 260 at y 780, main frame 960 by 780,
            // viewer 960 by 780 at x 960.
            listFrameHeight = (int) (0.25d * (double) screenBounds.height);

            // Floor for short screens: a usable height of 360 gives 90, which is raised to 100.
            if (listFrameHeight <= 100)
                listFrameHeight = 100;

            listFrameWidth  = screenBounds.width;
            listFrameX      = screenBounds.x;
            listFrameY      = screenBounds.y + screenBounds.height - listFrameHeight;
            mainFrameHeight = screenBounds.height - listFrameHeight;
            mainFrameWidth  = (int) (0.5d * (double) screenBounds.width);

            // Floor of 640 for narrow screens. On a 1000 wide screen half is 500, raised to 640,
            // so the viewer gets the remaining 360.
            if (mainFrameWidth < 640)
                mainFrameWidth = 640;

            mainFrameX  = screenBounds.x;
            mainFrameY  = screenBounds.y;
            viewerWidth = screenBounds.width - mainFrameWidth;
            viewerHeight = mainFrameHeight;
            // Measured back from the right edge, so the viewer starts exactly where the main frame
            // ends: with width 1000 and viewerWidth 360, viewerX is 640.
            viewerX = screenBounds.x + screenBounds.width - viewerWidth;
            viewerY = screenBounds.y;
        }

        else if (arg_listVisible && !arg_viewerVisible)
        {
            // Only the list shown: same bottom strip as above, and the main frame takes the full
            // width above it.
            listFrameHeight = (int) (0.25d * (double) screenBounds.height);

            if (listFrameHeight <= 100)
                listFrameHeight = 100;

            listFrameWidth = screenBounds.width;
            listFrameX     = screenBounds.x;
            listFrameY     = screenBounds.y + screenBounds.height - listFrameHeight;
            mainFrameHeight = screenBounds.height - listFrameHeight;
            mainFrameWidth  = screenBounds.width;

            if (mainFrameWidth < 640)
                mainFrameWidth = 640;

            mainFrameX  = screenBounds.x;
            mainFrameY  = screenBounds.y;
            // The hidden viewer gets a 0 by 0 size, so its x lands on the right edge of the usable
            // area.
            viewerWidth = 0;
            viewerHeight = 0;
            viewerX = screenBounds.x + screenBounds.width - viewerWidth;
            viewerY = screenBounds.y;
        }

        else if (!arg_listVisible && arg_viewerVisible)
        {
            // Only the viewer shown: the list is zero sized at the bottom edge, and the main frame
            // gets the full height and half the width.
            listFrameHeight = 0;
            listFrameWidth   = 0;
            listFrameX = screenBounds.x;
            listFrameY = screenBounds.y + screenBounds.height - listFrameHeight;
            mainFrameHeight = screenBounds.height - listFrameHeight;
            mainFrameWidth  = (int) (0.5d * (double) screenBounds.width);

            if (mainFrameWidth < 640)
                mainFrameWidth = 640;

            mainFrameX  = screenBounds.x;
            mainFrameY  = screenBounds.y;
            viewerWidth = screenBounds.width - mainFrameWidth;
            viewerHeight = mainFrameHeight;
            viewerX = screenBounds.x + screenBounds.width - viewerWidth;
            viewerY = screenBounds.y;
        }

        else if (!arg_listVisible && !arg_viewerVisible)
        {
            // Neither shown: the main frame fills the whole usable area. Together the four
            // branches cover every combination of the two flags, so every list, main and viewer
            // field is assigned on each call.
            listFrameHeight = 0;
            listFrameWidth = 0;
            listFrameX     = screenBounds.x;
            listFrameY     = screenBounds.y + screenBounds.height - listFrameHeight;
            mainFrameHeight = screenBounds.height - listFrameHeight;
            mainFrameWidth  = screenBounds.width;

            if (mainFrameWidth < 640)
                mainFrameWidth = 640;

            mainFrameX = screenBounds.x;
            mainFrameY = screenBounds.y;
            viewerWidth = 0;
            viewerHeight = 0;
            viewerX = screenBounds.x + screenBounds.width - viewerWidth;
            viewerY = screenBounds.y;
        }

        // Only the size of a detached console frame is fixed here; frameX and frameY keep whatever
        // values they already held.
        if (AstroPixelProcessor.consoleDetached)
        {
            frameWidth = 800;
            frameHeight = 400;
        }
    }
    // end computeLayout

    public static void loadWindowStates()
    {
        // Reads the current state of the live windows into the layout fields. computeLayout must
        // have run first, since with screenCount 0 the device loops never match and the screen
        // indices keep their old values.
        loadMainFrameState();
        loadListFrameState();
        loadViewerFrameState();
        loadFrameState();
    }
    // end loadWindowStates()

    private static void loadFrameState()
    {
        int count;

        // Only a detached console that already has a frame is read; otherwise all frame fields
        // stay unchanged.
        if (AstroPixelProcessor.consoleDetached)
        {
            if (AstroPixelProcessor.consolePanel.getFrame() != null)
            {
                // The console frame's device is matched by ID string against the cached
                // screenDevices; if no entry matches, frameScreen keeps its previous value.
                String frameID = AstroPixelProcessor.consolePanel.getFrame().getGraphicsConfiguration().getDevice().getIDstring();

                for (count = 0; count < screenCount; ++count)
                {
                    if (screenDevices[count].getIDstring().equals(frameID))
                    {
                        frameScreen = count;
                        break;
                    }
                }
                // end for loop

                frameWidth = AstroPixelProcessor.consolePanel.getFrame().getWidth();
                frameHeight = AstroPixelProcessor.consolePanel.getFrame().getHeight();
                frameX = AstroPixelProcessor.consolePanel.getFrame().getLocation().x;
                frameY = AstroPixelProcessor.consolePanel.getFrame().getLocation().y;
                return;
            }
        }
    }
    // end loadFrameState()

    private static void loadMainFrameState()
    {
        int count;

        // mainFrame must already exist, because it is dereferenced without a check.
        String frameID = AstroPixelProcessor.mainFrame.getGraphicsConfiguration().getDevice().getIDstring();

        for (count = 0; count < screenCount; ++count)
        {
            if (screenDevices[count].getIDstring().equals(frameID))
            {
                mainFrameScreen = count;
                break;
            }
        }
        // end for

        mainFrameWidth  = AstroPixelProcessor.mainFrame.getWidth();
        // These live values replace the ones computeLayout produced, so a later createMainFrame or
        // applyLayout reproduces the window's current placement.
        mainFrameHeight = AstroPixelProcessor.mainFrame.getHeight();
        mainFrameX      = AstroPixelProcessor.mainFrame.getLocation().x;
        mainFrameY      = AstroPixelProcessor.mainFrame.getLocation().y;

    }
    // end loadMainFrameState()

    private static void loadListFrameState()
    {
        int count;

        // Only read while the list lives in its own window; when docked, the list fields keep what
        // computeLayout set.
        if (AstroPixelProcessor.frameListDetached)
        {
            // Matched against the cached devices the same way as the main frame; no match leaves
            // listFrameScreen unchanged.
            String frameID = AstroPixelProcessor.frameListFrame.getGraphicsConfiguration().getDevice().getIDstring();

            for (count = 0; count < screenCount; ++count)
            {
                if (screenDevices[count].getIDstring().equals(frameID))
                {
                    listFrameScreen = count;
                    break;
                }
            }
            // end for loop

            listFrameWidth  = AstroPixelProcessor.frameListFrame.getWidth();
            listFrameHeight = AstroPixelProcessor.frameListFrame.getHeight();
            listFrameX      = AstroPixelProcessor.frameListFrame.getLocation().x;
            listFrameY      = AstroPixelProcessor.frameListFrame.getLocation().y;
            return;
        }
    }
    // end loadListFrameState()

    private static void loadViewerFrameState()
    {
        int count;

        String frameID;
        GraphicsConfiguration configuration = null;

        if (AstroPixelProcessor.imageViewerDetached)
        {
            // The frame read depends on openGlViewerActive, so the matching viewer frame must exist while
            // the viewer is detached.
            if (AstroPixelProcessor.openGlViewerActive)
                configuration = AstroPixelProcessor.openGlViewerFrame.getGraphicsConfiguration();
            else
                configuration = AstroPixelProcessor.cpuViewerFrame.getGraphicsConfiguration();

            // The ID comes from whichever viewer frame was chosen above, so viewerScreen always
            // refers to the active viewer's screen.
            frameID = configuration.getDevice().getIDstring();

            for (count = 0; count < screenCount; ++count)
            {
                if (screenDevices[count].getIDstring().equals(frameID))
                {
                    viewerScreen = count;
                    break;
                }
            }
            // end for loop

            if (AstroPixelProcessor.openGlViewerActive)
            {
                // Type 0 tells applyLayout to move openGlViewerFrame; type 1 below selects
                // cpuViewerFrame.
                viewerType = 0;
                viewerWidth = AstroPixelProcessor.openGlViewerFrame.getWidth();
                viewerHeight = AstroPixelProcessor.openGlViewerFrame.getHeight();
                viewerX = AstroPixelProcessor.openGlViewerFrame.getLocation().x;
                viewerY = AstroPixelProcessor.openGlViewerFrame.getLocation().y;
            }

            else
            {
                viewerType = 1;
                viewerWidth = AstroPixelProcessor.cpuViewerFrame.getWidth();
                viewerHeight = AstroPixelProcessor.cpuViewerFrame.getHeight();
                viewerX = AstroPixelProcessor.cpuViewerFrame.getLocation().x;
                viewerY = AstroPixelProcessor.cpuViewerFrame.getLocation().y;
            }
        }

        else if (AstroPixelProcessor.openGlViewerActive)
            viewerType = 0;
        else
            viewerType = 1;
    }
    // end loadViewerFrameState()

    public static void createMainFrame()
    {
        // Needs computeLayout or a load to have run first, since screenDevices must be filled and
        // mainFrameScreen must be below screenCount. The frame opens on that screen's default
        // configuration.
        AstroPixelProcessor.mainFrame = new JFrame(screenDevices[mainFrameScreen].getDefaultConfiguration());
        // Because a window's size is enlarged to at least its minimum, a computed width of 640
        // still opens the frame 800 wide.
        AstroPixelProcessor.mainFrame.setMinimumSize(new Dimension(WindowLayout.mainPanelWidthMinimum, WindowLayout.mainPanelHeightMinimum));
        AstroPixelProcessor.mainFrame.setPreferredSize(new Dimension(WindowLayout.mainPanelWidthMinimum, WindowLayout.mainPanelHeightMinimum));
        AstroPixelProcessor.mainFrame.setSize(new Dimension(WindowLayout.mainFrameWidth, WindowLayout.mainFrameHeight));
        AstroPixelProcessor.mainFrame.setLocation(WindowLayout.mainFrameX, WindowLayout.mainFrameY);
    }
    // end createMainFrame()

    public static void createMainPanel(boolean alwaysOnTop)
    {
        // Builds the console panel; loadFrameState later reads the frame of this panel when the
        // console is detached.
        AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleOwner, AstroPixelProcessor.consoleDetached, null, alwaysOnTop);
    }
    // end createMainPanel()

    private static void ensureListFrame()
    {
		// The list window is built once and reused until toggleListFrame hides it, which disposes
		// it and clears this reference so the next call builds a new one.
		if (AstroPixelProcessor.frameListFrame == null)
		{
            // Opens on the screen given by listFrameScreen, which must be a valid index into
            // screenDevices.
            AstroPixelProcessor.frameListFrame = new JFrame("Astro Pixel Processor frame list panel", WindowLayout.screenDevices[WindowLayout.listFrameScreen].getDefaultConfiguration());
            // Closing the window does nothing by itself. Any reaction
            // is left to the listeners added below.
            AstroPixelProcessor.frameListFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            AstroPixelProcessor.frameListFrame.setMinimumSize(listPanelMinimumSize);
            AstroPixelProcessor.frameListFrame.setIconImage(AstroPixelProcessor.iconImage);
            // One listener object receives window, focus and state events of the list window.
            MainWindowListener2 listener = new MainWindowListener2();
            AstroPixelProcessor.frameListFrame.addWindowListener(listener);
            AstroPixelProcessor.frameListFrame.addWindowFocusListener(listener);
            AstroPixelProcessor.frameListFrame.addWindowStateListener(listener);
		}

		// Size and location are reapplied on every call, also to an existing frame, from the
		// current list fields.
		AstroPixelProcessor.frameListFrame.setSize(new Dimension(listFrameWidth, listFrameHeight));
		AstroPixelProcessor.frameListFrame.setLocation(listFrameX, listFrameY);
    }
    // end ensureListFrame()

    public static void arrangeListPanel()
    {
        // Detached: rightPanel moves into the separate list window, and the split pane shows a
        // placeholder with its divider pushed fully right and shrunk to zero width so the empty
        // side is hidden.
        if (AstroPixelProcessor.frameListDetached)
        {
            ensureListFrame();
            // Adding a component to a container removes it from any previous parent, so rightPanel
            // leaves the split pane here.
            AstroPixelProcessor.frameListFrame.add(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0D);
            AstroPixelProcessor.mainSplitPane.setDividerSize(0);
            AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.frameListPlaceholder);
        }

        else
        {
            // Docked: rightPanel returns to the split pane and the divider goes back to the saved
            // topBottomSplitLocation.
            AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.topBottomSplitLocation);
        }
    }
    // end arrangeListPanel()

    public static void toggleListFrame(boolean listFrameVisible)
    {
        // Raised for the whole rebuild and lowered at the end of both branches.
        layoutInProgress = true;

        if (listFrameVisible)
        {
            // rightPanel is taken out of the split pane before it is added to the list window.
            AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
            ensureListFrame();
            AstroPixelProcessor.frameListFrame.add(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0D);
            AstroPixelProcessor.mainSplitPane.setDividerSize(0);
            AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.frameListPlaceholder);
            // Revalidated before showing so the moved panel is laid out inside its new window.
            AstroPixelProcessor.frameListFrame.revalidate();
            AstroPixelProcessor.frameListFrame.setVisible(true);
            AstroPixelProcessor.frameListFrame.repaint();
        }

        else
        {
            // Hide path: frameListFrame must exist here. Removing all children first detaches
            // rightPanel from the window before it is disposed; the reference is then cleared so
            // ensureListFrame builds a fresh window next time.
            AstroPixelProcessor.frameListFrame.removeAll();
            AstroPixelProcessor.frameListFrame.dispose();
            AstroPixelProcessor.frameListFrame = null;

            // While shuttingDown is set, rightPanel is not put back into the split pane.
            if (!AstroPixelProcessor.shuttingDown)
            {
                AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
                AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.topBottomSplitLocation);
                // Restores the 24 pixel divider that was shrunk to zero while the list was
                // detached.
                AstroPixelProcessor.mainSplitPane.setDividerSize(24);
            }
        }
        // end else

        layoutInProgress = false;
    }
    // end toggleListFrame()

    public static void switchImageViewer(boolean imageViewerVisible)
    {
        // Set only for a preview that is neither saving images nor returning data; such a preview
        // is started again at the end.
        boolean previewWasActive            = false;

        if (MainWindow.previewTask != null && !MainWindow.previewTask.isDone())
        {
            if (!PreviewFilter.saveImages && !PreviewFilter.returnData)
                previewWasActive = true;

            // cancel(true) interrupts the running preview so it does not draw into a viewer being
            // torn down.
            MainWindow.previewTask.cancel(true);
        }
        // end if (previewTask != null && !previewTask.isDone())

        BufferedImage origImage = null;
        // Defaults used when no image is loaded; openImage is skipped in that case anyway.
        int transformCode   = 1;
        String statusText   = null;
        int displayMode     = 0;
        String filterName   = null;

        // Raised for the whole switch and lowered at the very end.
        layoutInProgress = true;

        // When imageViewerVisible is true, the viewer inside imageViewerPanel (imageCanvas or imagePanel)
        // is torn down. Otherwise the viewer held in its own frame (viewerCanvas or the CPU panel
        // frame) is torn down. Either way, a new viewer is then created, and the saved image is
        // reloaded into it.
        if (imageViewerVisible)
        {
            // The OpenGL path is taken only when OpenGL is both available and active; every other
            // case uses the CPU viewer.
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
            {
                // The current image and its transform, status text, display mode and filter are
                // saved before teardown so the new viewer can reopen the same view.
                if (ImageCanvas.image != null)
                {
                    origImage     = ImageCanvas.image;
                    transformCode = ImageCanvas.transformCode;
                    statusText    = ImageCanvas.defaultStatusText;
                    displayMode   = ImageCanvas.displayMode;
                    filterName    = ImageCanvas.filterName;
                }
                // end if (ImageCanvas.image != null)

                if (MainWindow.imageCanvas != null)
                {
                    // The canvas is registered as its own mouse, motion, wheel and GL listener;
                    // removing these stops events reaching the old instance.
                    MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeGLEventListener(MainWindow.imageCanvas);

                    if (ImageMouseHandler.enabled)
                    {
                        MainWindow.imageCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                        MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                    }
                    // end if (ImageMouseHandler.enabled)

                    if (ImageCanvas.renderer != null && AstroPixelProcessor.verticalScrollBar != null)
                    {
                        // The scroll bars only lose the renderer listener when both exist, and
                        // each bar reference is cleared once detached.
                        AstroPixelProcessor.verticalScrollBar.removeAdjustmentListener(ImageCanvas.renderer);
                        AstroPixelProcessor.verticalScrollBar = null;
                    }
                    // end if (ImageCanvas.renderer != null && verticalScrollBar != null)

                    if (ImageCanvas.renderer != null && AstroPixelProcessor.horizontalScrollBar != null)
                    {
                        AstroPixelProcessor.horizontalScrollBar.removeAdjustmentListener(ImageCanvas.renderer);
                        AstroPixelProcessor.horizontalScrollBar = null;
                    }
                    // end if (ImageCanvas.renderer != null && horizontalScrollBar != null)

                    if (ImageCanvas.renderer != null)
                        ImageCanvas.renderer = null;

                    // Saves the split position as a ratio of divider location to pane width minus
                    // divider size. Example: width 1224, divider at 600, divider size 24 gives 600
                    // / 1200 = 0.5, which showMainFrame turns back into 600.
                    AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
                    AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
                    AstroPixelProcessor.imageViewerSplitRatio = (double) AstroPixelProcessor.imageSplitDividerPosition / (double) (AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize());
                    AstroPixelProcessor.imageViewerPanel.removeComponentListener(AstroPixelProcessor.viewerComponentListener);
                    AstroPixelProcessor.imageViewerPanel.removeAll();
                    MainWindow.imageCanvas = null;
                    AstroPixelProcessor.verticalScrollBar = null;
                    AstroPixelProcessor.horizontalScrollBar = null;


                }
                // end if (imageCanvas != null)

                ImageViewerManager.createOpenGlViewer();

                // The saved image is reopened in imageViewerCanvas, the same field the branch for
                // a separate OpenGL window tears down.
                if (origImage != null)
                    MainWindow.imageViewerCanvas.openImage(origImage, transformCode, statusText, displayMode, filterName);
            }
            // end if (openGlAvailable && openGlViewerActive)

            else
            {
                // CPU path: the same state is saved from the static fields of ImagePanel.
                if (ImagePanel.displayImage != null)
                {
                    origImage     = ImagePanel.displayImage;
                    transformCode = ImagePanel.transformCode;
                    statusText    = ImagePanel.statusText;
                    displayMode   = ImagePanel.displayMode;
                    filterName    = ImagePanel.filterName;
                }
                // end if(ImagePanel.displayImage != null)

                if (MainWindow.imagePanel != null)
                {
                    // The panel is its own mouse, motion and wheel listener; these are removed
                    // together with the optional shared mouse handler.
                    MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);

                    if (ImageMouseHandler.enabled)
                    {
                        MainWindow.imagePanel.removeMouseListener(MainWindow.imageMouseHandler);
                        MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imageMouseHandler);
                    }
                    // end if (ImageMouseHandler.enabled)

                    AstroPixelProcessor.verticalScrollBar.removeAdjustmentListener(MainWindow.scrollAdjustmentListener);
                    // Both scroll bars are dereferenced without a check, so the CPU viewer must
                    // have created them before this branch runs.
                    AstroPixelProcessor.horizontalScrollBar.removeAdjustmentListener(MainWindow.scrollAdjustmentListener);
                    AstroPixelProcessor.imageViewerPanel.removeAll();
                    AstroPixelProcessor.verticalScrollBar = null;
                    AstroPixelProcessor.horizontalScrollBar = null;
                    AstroPixelProcessor.imageViewerScrollPane = null;
                    // Clearing running asks the panel's worker to stop, and the image references
                    // are dropped so the worker has nothing left to draw.
                    MainWindow.imagePanel.running = false;
                    ImagePanel.displayImage = null;
                    MainWindow.imagePanel.processedImage = null;

                    // wait until the panel's worker has stopped
                    for (; !MainWindow.imagePanel.stopped; )
                    {
                        try
                        {
                            // Polls every millisecond until the worker sets stopped, blocking the
                            // calling thread meanwhile; an interrupt is ignored and the wait
                            // simply continues.
                            Thread.sleep(1L);
                        }

                        catch (InterruptedException exception)
                        {
                            // do nothing
                        }
                    }
                    // end for loop

                    MainWindow.imagePanel = null;
                    // Once the worker has stopped, the component listener is removed and the panel
                    // is cleared again.
                    AstroPixelProcessor.imageViewerPanel.removeComponentListener(AstroPixelProcessor.viewerComponentListener);
                    AstroPixelProcessor.imageViewerPanel.removeAll();
                    // Same ratio as in the OpenGL path; if width equals divider size the division
                    // yields an infinite or NaN value, which the range check in showMainFrame
                    // rejects.
                    AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
                    AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
                    AstroPixelProcessor.imageViewerSplitRatio = (double) AstroPixelProcessor.imageSplitDividerPosition / (double) (AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize());
                }
                // end if (imagePanel != null)

                ImageViewerManager.createCpuViewer();

                // The image goes into the newly created imagePanel with the saved settings.
                if (origImage != null)
                    MainWindow.imagePanel.openImage(origImage, transformCode, statusText, displayMode, filterName);
            }
            // end else
        }

        else if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
        {
            // The viewer in its own OpenGL window is torn down, and its state saved from
            // ImageViewerCanvas.
            if (ImageViewerCanvas.image != null)
            {
                origImage     = ImageViewerCanvas.image;
                transformCode = ImageViewerCanvas.transformCode;
                statusText    = ImageViewerCanvas.defaultStatusText;
                displayMode   = ImageViewerCanvas.displayMode;
                filterName    = ImageViewerCanvas.filterName;
            }
            // end if (ImageViewerCanvas.image != null)

            if (MainWindow.imageViewerCanvas != null)
            {
                // Same listener removal as for the embedded canvas, here on the separate window's
                // canvas.
                MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                MainWindow.imageViewerCanvas.removeGLEventListener(MainWindow.imageViewerCanvas);

                if (ImageMouseHandler.enabled)
                {
                    MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageMouseHandler);
                }
                // end if (ImageMouseHandler.enabled)

                if (ImageViewerCanvas.canvasController != null && AstroPixelProcessor.viewerVerticalScrollBar != null)
                {
                    // Each viewer scroll bar loses the controller listener only when both exist,
                    // and its reference is then cleared.
                    AstroPixelProcessor.viewerVerticalScrollBar.removeAdjustmentListener(ImageViewerCanvas.canvasController);
                    AstroPixelProcessor.viewerVerticalScrollBar = null;
                }
                // end if (ImageViewerCanvas.canvasController != null && viewerVerticalScrollBar != null)

                if (ImageViewerCanvas.canvasController != null && AstroPixelProcessor.viewerHorizontalScrollBar != null)
                {
                    AstroPixelProcessor.viewerHorizontalScrollBar.removeAdjustmentListener(ImageViewerCanvas.canvasController);
                    AstroPixelProcessor.viewerHorizontalScrollBar = null;
                }
                // end if (ImageViewerCanvas.canvasController != null && viewerHorizontalScrollBar != null)

                if (ImageViewerCanvas.canvasController != null)
                    ImageViewerCanvas.canvasController = null;

                // destroy is called on the canvas before the reference is dropped, and the viewer
                // window is emptied and disposed after it.
                AstroPixelProcessor.imageViewerPanel.removeAll();
                MainWindow.imageViewerCanvas.destroy();
                MainWindow.imageViewerCanvas = null;
                AstroPixelProcessor.openGlViewerFrame.removeComponentListener(AstroPixelProcessor.viewerComponentListener);
                AstroPixelProcessor.openGlViewerFrame.removeAll();
                AstroPixelProcessor.viewerVerticalScrollBar = null;
                AstroPixelProcessor.viewerHorizontalScrollBar = null;
                AstroPixelProcessor.openGlViewerFrame.dispose();
            }

            // The new viewer is created, and the saved image is then opened in imageCanvas, the
            // embedded canvas torn down by the first branch.
            ImageViewerManager.createOpenGlViewer();

            if (origImage != null)
                MainWindow.imageCanvas.openImage(origImage, transformCode, statusText, displayMode, filterName);
        }
        // end if (openGlAvailable && openGlViewerActive)

        else
        {
            // The viewer in its own CPU window is torn down, and its state saved from ImagePanel.
            if (ImagePanel.displayImage != null)
            {
                origImage     = ImagePanel.displayImage;
                transformCode = ImagePanel.transformCode;
                statusText    = ImagePanel.statusText;
                displayMode   = ImagePanel.displayMode;
                filterName    = ImagePanel.filterName;
            }
            // end if (ImagePanel.displayImage != null)

            if (MainWindow.imagePanel != null)
            {
                MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);

                if (ImageMouseHandler.enabled)
                {
                    MainWindow.imagePanel.removeMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imageMouseHandler);
                }
                // end if (ImageMouseHandler.enabled)

                AstroPixelProcessor.verticalScrollBar.removeAdjustmentListener(MainWindow.scrollAdjustmentListener);
                // As in the embedded CPU path, both scroll bars must exist because neither is
                // checked.
                AstroPixelProcessor.horizontalScrollBar.removeAdjustmentListener(MainWindow.scrollAdjustmentListener);
                AstroPixelProcessor.imageViewerPanel.removeAll();
                AstroPixelProcessor.verticalScrollBar = null;
                AstroPixelProcessor.horizontalScrollBar = null;
                AstroPixelProcessor.imageViewerScrollPane = null;
                // Stops the panel's worker and drops its images; the loop below waits for the
                // worker to confirm.
                MainWindow.imagePanel.running = false;
                ImagePanel.displayImage = null;
                MainWindow.imagePanel.processedImage = null;

                // wait until the panel's worker has stopped
                for (; !MainWindow.imagePanel.stopped; )
                {
                    try
                    {
                        // Same one millisecond poll, ignoring interrupts, until the worker reports
                        // stopped.
                        Thread.sleep(1L);
                    }

                    catch (InterruptedException exception2)
                    {
                        // do nothing
                    }
                }
                // end for loop

                MainWindow.imagePanel = null;
                // The CPU viewer window is emptied and disposed once the panel is gone.
                AstroPixelProcessor.cpuViewerFrame.removeComponentListener(AstroPixelProcessor.viewerComponentListener);
                AstroPixelProcessor.cpuViewerFrame.removeAll();
                AstroPixelProcessor.cpuViewerFrame.dispose();
            }
            // end if (imagePanel != null)

            ImageViewerManager.createCpuViewer();

            // Reopens the saved image in the newly created CPU panel.
            if (origImage != null)
                MainWindow.imagePanel.openImage(origImage, transformCode, statusText, displayMode, filterName);
        }
        // end else

        if (previewWasActive)
            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(PreviewFilter.imageData, false, PreviewFilter.imageFile, false));

        // Lowered only after the interrupted preview, if any, has been resubmitted to
        // primaryExecutor with the stored imageData and imageFile.
        layoutInProgress = false;
    }
    // end switchImageViewer()

    public static void showMainFrame()
    {
        // Lets showMainFrame run without an earlier computeLayout call, using the detached flags
        // as the visibility of list and viewer.
        if (screenBounds == null)
            computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);

        // Revalidated before becoming visible so the first paint uses a complete layout.
        AstroPixelProcessor.mainFrame.revalidate();
        AstroPixelProcessor.mainFrame.setVisible(true);
        AstroPixelProcessor.mainFrame.repaint();

        if (!AstroPixelProcessor.frameListDetached)
            AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.topBottomSplitLocation);

		else
        {
			if (AstroPixelProcessor.frameListDetached)
			{
				// The docked side of the split pane is hidden the same way as in arrangeListPanel:
				// zero divider size, divider fully right, placeholder as the right component.
				AstroPixelProcessor.mainSplitPane.setDividerSize(0);
				AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0D);
				AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.frameListPlaceholder);
			}
	
			// frameListFrame is used without a check, so arrangeListPanel or toggleListFrame must
			// have built it before this point.
			AstroPixelProcessor.frameListFrame.revalidate();
			AstroPixelProcessor.frameListFrame.setVisible(true);
			AstroPixelProcessor.frameListFrame.repaint();
        }
        // end else

        if (AstroPixelProcessor.imageViewerDetached)
        {
            // With a detached viewer the image split pane hides its right side with a placeholder,
            // zero divider size and divider fully right.
            AstroPixelProcessor.imageSplitPane.setDividerSize(0);
            AstroPixelProcessor.imageSplitPane.setDividerLocation(1.0D);
            AstroPixelProcessor.imageSplitPane.setRightComponent(AstroPixelProcessor.imageViewerPlaceholder);

            if (AstroPixelProcessor.openGlViewerActive)
            {
                // Requires the OpenGL viewer window and imageViewerCanvas to exist; the window is
                // sized, placed and shown before the canvas is asked to display.
                WindowLayout.showGlViewerFrame();
                MainWindow.imageViewerCanvas.display();
            }

            else
                WindowLayout.showCpuViewerFrame();
        }

        else
        {
            // With OpenGL active the embedded imageCanvas must exist, since display is called on
            // it without a check.
            if (AstroPixelProcessor.openGlViewerActive)
                MainWindow.imageCanvas.display();

            // Restores the 24 pixel divider that is zero while the viewer is detached.
            AstroPixelProcessor.imageSplitPane.setDividerSize(24);

            // Only a ratio between 0 and 1 is applied; an infinite or NaN ratio fails both
            // comparisons, so the divider is left where the split pane placed it.
            if (AstroPixelProcessor.imageViewerSplitRatio >= 0.0D && AstroPixelProcessor.imageViewerSplitRatio <= 1.0D)
                AstroPixelProcessor.imageSplitPane.setDividerLocation(AstroPixelProcessor.imageViewerSplitRatio);
        }
        // end else
    }
    // end showMainFrame()

    // CPU viewer frame
    public static void createCpuViewerFrame()
    {
        // One listener object receives window, focus and state events of the CPU viewer window.
        SecondaryWindowListener secondaryListener = new SecondaryWindowListener();

        // The viewer frame opens on viewerScreen, which must be a valid index into screenDevices.
        // Closing does nothing unless the listener acts.
        AstroPixelProcessor.cpuViewerFrame = new JFrame("Astro Pixel Processor CPU image viewer", screenDevices[viewerScreen].getDefaultConfiguration());
        AstroPixelProcessor.cpuViewerFrame.setIconImage(AstroPixelProcessor.iconImage);
        AstroPixelProcessor.cpuViewerFrame.setLayout(new BorderLayout());
        AstroPixelProcessor.cpuViewerFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        AstroPixelProcessor.cpuViewerFrame.setMinimumSize(viewerMinimumSize);
        AstroPixelProcessor.cpuViewerFrame.addWindowListener(secondaryListener);
        AstroPixelProcessor.cpuViewerFrame.addWindowFocusListener(secondaryListener);
        AstroPixelProcessor.cpuViewerFrame.addWindowStateListener(secondaryListener);
    }
    // end createCpuViewerFrame()

    public static void showCpuViewerFrame()
    {
        // Computes the layout first if it has not been computed yet.
        if (screenBounds == null)
            computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);

        // In layouts without a viewer the size is 0 by 0, and the 640 by 400 minimum then enlarges
        // the window to that size.
        AstroPixelProcessor.cpuViewerFrame.setSize(viewerWidth, viewerHeight);
        AstroPixelProcessor.cpuViewerFrame.setLocation(viewerX, viewerY);
        AstroPixelProcessor.cpuViewerFrame.revalidate();
        AstroPixelProcessor.cpuViewerFrame.setVisible(true);
        AstroPixelProcessor.cpuViewerFrame.repaint();
        // The main content panel is laid out again after the viewer has moved into its own window.
        AstroPixelProcessor.mainContentPanel.revalidate();
        AstroPixelProcessor.mainContentPanel.repaint();
    }
    // end showCpuViewerFrame()

    // OpenGL viewer frame
    public static void createGlViewerFrame()
    {
        // One listener object receives window, focus and state events of the OpenGL viewer window.
        TertiaryWindowListener tertiaryListener = new TertiaryWindowListener();

        // A plain AWT Frame ignores a close request unless a listener handles it, so closing
        // depends on the listener added below.
        AstroPixelProcessor.openGlViewerFrame = new Frame("Astro Pixel Processor OpenGL image viewer", screenDevices[viewerScreen].getDefaultConfiguration());
        AstroPixelProcessor.openGlViewerFrame.setLayout(new BorderLayout());
        AstroPixelProcessor.openGlViewerFrame.setIconImage(AstroPixelProcessor.iconImage);
        AstroPixelProcessor.openGlViewerFrame.setMinimumSize(viewerMinimumSize);
        AstroPixelProcessor.openGlViewerFrame.addWindowListener(tertiaryListener);
        AstroPixelProcessor.openGlViewerFrame.addWindowFocusListener(tertiaryListener);
        AstroPixelProcessor.openGlViewerFrame.addWindowStateListener(tertiaryListener);
    }
    // end createGlViewerFrame()

    public static void showGlViewerFrame()
    {
        // Computes the layout first if it has not been computed yet.
        if (screenBounds == null)
            computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);

        // Same sizing as the CPU viewer window, with the minimum size enlarging a zero size to 640
        // by 400.
        AstroPixelProcessor.openGlViewerFrame.setSize(viewerWidth, viewerHeight);
        AstroPixelProcessor.openGlViewerFrame.setLocation(WindowLayout.viewerX, WindowLayout.viewerY);
        AstroPixelProcessor.openGlViewerFrame.revalidate();
        AstroPixelProcessor.openGlViewerFrame.setVisible(true);
        AstroPixelProcessor.openGlViewerFrame.repaint();
        AstroPixelProcessor.mainContentPanel.revalidate();
        AstroPixelProcessor.mainContentPanel.repaint();
    }
    // end showGlViewerFrame()

    public static void applyLayout(boolean checkListFrame, boolean checkViewerFrame)
    {
        // Applies the current layout fields to the existing windows without recreating them; the
        // main frame is always moved.
        AstroPixelProcessor.mainFrame.setSize(new Dimension(mainFrameWidth, mainFrameHeight));
        AstroPixelProcessor.mainFrame.setLocation(mainFrameX, mainFrameY);

        if (checkListFrame)
            if (AstroPixelProcessor.frameListFrame != null)
            {
                // The list window is moved only when requested and only if it currently exists.
                AstroPixelProcessor.frameListFrame.setSize(new Dimension(listFrameWidth, listFrameHeight));
                AstroPixelProcessor.frameListFrame.setLocation(listFrameX, listFrameY);
            }
            // end if (frameListFrame != null)

        if (checkViewerFrame)
            if (viewerType == 0)
            {
                // viewerType chooses which viewer window to move, and that window is moved only if
                // it exists.
                if (AstroPixelProcessor.openGlViewerFrame != null)
                {
                    AstroPixelProcessor.openGlViewerFrame.setSize(viewerWidth, viewerHeight);
                    AstroPixelProcessor.openGlViewerFrame.setLocation(viewerX, viewerY);
                }
                // end if (openGlViewerFrame != null)
            }

            else if (viewerType == 1)
            {
                if (AstroPixelProcessor.cpuViewerFrame != null)
                {
                    // Type 1 moves the CPU viewer window with the same viewer fields.
                    AstroPixelProcessor.cpuViewerFrame.setSize(viewerWidth, viewerHeight);
                    AstroPixelProcessor.cpuViewerFrame.setLocation(viewerX, viewerY);
                }
                // end if (cpuViewerFrame != null)
            }
    }
    // end applyLayout()
}
