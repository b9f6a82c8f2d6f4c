/*
 * Checks that the embedded OpenGL viewer draws a frame, then that the settings dialog can move it
 * to its own window. The viewer-frame preference is stored before the program starts with OpenGL.
 * A 400 by 300 frame goes through the preview filter, and waitForImage polls until the canvas
 * holds it. A screen capture then checks that the bar is drawn, and a wheel step must raise the
 * zoom. The settings menu item is clicked, the dialog is found by polling, and its separate-window
 * box is saved. The same screen check then runs on the separate window's canvas. The preferences
 * node is removed at the end.
 */
package com.dalrivio.imageViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * With OpenGL found at the start, the image is drawn by the embedded OpenGL viewer; the settings
 * dialog's separate-window box moves it to the OpenGL viewer in its own window.
 */
class OpenGlViewerTest {

    @Test
    void openGlViewerShowsTheImageEmbeddedAndInItsOwnWindow() throws Exception {
        // Stored before the start so the program reads this mode as it starts.
        Preferences.userRoot().node("astropixelprocessor").putInt("image.viewer.frame.mode", 0);
        StartedProgram.startWithOpenGl();
        assertTrue(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive);
        // dark sky with a bright upright bar at four fifths of the width
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 300; y++) {
            // The bar covers columns 300 to 339, so 4/5 of the width (column 320) falls inside it.
            // The sky stays between 20 and 26.
            for (int x = 0; x < 400; x++) image.getRaster().setSample(x, y, 0, x >= 300 && x < 340 ? 250 : 20 + (x + y) % 7);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("m31.png");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        assertEquals(400, waitForImage(false).getWidth());
        assertBarOnTheRight(MainWindow.imageCanvas);
        ImageCanvas canvas = MainWindow.imageCanvas;
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 300, 400, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        // The loop body is empty; it sleeps 100 ms per pass and gives the zoom up to 30 s to rise
        // above 1.01.
        for (long stop = System.currentTimeMillis() + 30_000; MainWindow.zoomLevel <= 1.01 && System.currentTimeMillis() < stop; Thread.sleep(100)) { }
        assertTrue(MainWindow.zoomLevel > 1.01, "wheel zooms in");

        // invokeLater, so the test thread does not block on the menu click; the dialog is found by
        // the polling below.
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        JDialog[] dialog = { null };
        // Polls every 200 ms for up to 30 s, scanning every window on the event thread for a
        // showing dialog with the settings title.
        for (long stop = System.currentTimeMillis() + 30_000; dialog[0] == null && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog d && d.isShowing() && d.getTitle().endsWith("LICENSE & SETTINGS")) dialog[0] = d;
                }
            });
        }
        assertNotNull(dialog[0]);
        SwingUtilities.invokeAndWait(() -> {
            // setSelected changes the box without firing its action; only the Save click below
            // acts on the dialog.
            button(dialog[0], "image viewer in separate window").setSelected(true);
            button(dialog[0], "Save").doClick();
        });
        assertEquals(400, waitForImage(true).getWidth());
        assertTrue(AstroPixelProcessor.openGlViewerFrame.isShowing());
        assertBarOnTheRight(MainWindow.imageViewerCanvas);
        // Removes the whole node, including the mode set above and whatever Save stored, so a
        // later start does not inherit them.
        Preferences.userRoot().node("astropixelprocessor").removeNode();
    }

    /**
     * Polls every 200 ms for up to 60 s, flushing the event queue before each read. For the
     * separate window, the canvas must also exist and be showing, not just hold an image. It
     * throws AssertionError on timeout.
     */
    private static BufferedImage waitForImage(boolean separate) throws Exception {
        for (long stop = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < stop; Thread.sleep(200)) {
            SwingUtilities.invokeAndWait(() -> { });
            BufferedImage shown = separate ? ImageViewerCanvas.image : ImageCanvas.image;
            if (shown != null && (!separate || MainWindow.imageViewerCanvas != null && MainWindow.imageViewerCanvas.isShowing())) return shown;
        }
        throw new AssertionError("no image in the OpenGL viewer");
    }

    /** Reads the drawn viewer back from the screen: the bright bar at four fifths of the width, the sky dark. */
    private static void assertBarOnTheRight(Component canvas) throws Exception {
        // Gives the viewer time to render before the screen is captured.
        Thread.sleep(1500);
        Point[] at = { null };
        SwingUtilities.invokeAndWait(() -> at[0] = canvas.getLocationOnScreen());
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(at[0].x, at[0].y, canvas.getWidth(), canvas.getHeight()));
        int y = screen.getHeight() / 2;
        // Takes the green byte of the packed RGB value. For a grey frame this stands for
        // brightness.
        int bar = (screen.getRGB(screen.getWidth() * 4 / 5, y) >> 8) & 0xff;
        int sky = (screen.getRGB(screen.getWidth() / 4, y) >> 8) & 0xff;
        assertTrue(bar > 200 && sky < 120, "bar " + bar + ", sky " + sky);
    }

    /**
     * Searches depth first and returns the first button whose text matches, or null. A matching
     * button is returned before its own children are searched.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (component instanceof Container child) {
                AbstractButton inner = button(child, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
