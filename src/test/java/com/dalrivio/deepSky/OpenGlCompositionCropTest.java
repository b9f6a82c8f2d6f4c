/*
 * Starts the program with the embedded OpenGL viewer and registers sample lights. It opens one of
 * them by a double click in the frame list, then drags a crop rectangle across the shown image and
 * checks the crop coordinates stored in MainWindow. Next it captures the canvas from the screen
 * with Robot to find the green edge the viewer draws. Last, it selects the crop composition and
 * checks that the committed crop bounds match the drag. Swing work runs on the event thread
 * through invokeAndWait or invokeLater, while each wait condition, polled from the test thread,
 * returns null until it is met.
 */
package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The composition crop drawn on the embedded OpenGL viewer: the canvas shows the green rectangle where it was dragged. */
class OpenGlCompositionCropTest {

    @Test
    void cropRectangleIsDrawnOnTheOpenGlViewer(@TempDir Path dir) throws Exception {
        StartedProgram.startWithOpenGl();
        assertTrue(AstroPixelProcessor.openGlViewerActive && !AstroPixelProcessor.imageViewerDetached);
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));

        // light 1 opened by a double click in the frame list: shown on the canvas, with no error dialog
        int row = FrameListControlsTest.rowOf(lights[1]);
        // Sends a synthetic left-button press 5 pixels inside the corner of the light's cell in
        // column 3; sending it twice makes the double click.
        Runnable press = () -> {
            Rectangle cell = MainWindow.frameList.getCellRect(row, 3, true);
            MainWindow.frameList.dispatchEvent(new MouseEvent(MainWindow.frameList, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
        };
        SwingUtilities.invokeAndWait(press);
        // The second press goes out only once the frame list's mouse handler reports delayActive
        // after the first one.
        Gui.waitFor(() -> MainWindow.frameListMouseHandler.delayActive ? Boolean.TRUE : null);
        SwingUtilities.invokeAndWait(press);
        StringBuilder errors = new StringBuilder();
        // While waiting for the load, the text of any error dialog is collected and its window
        // disposed, so a failed load shows up in the assertion below instead of a modal dialog
        // staying open through the wait.
        Gui.waitFor(() -> {
            JOptionPane error = Gui.inWindows(JOptionPane.class, p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE);
            if (error != null) {
                errors.append(Gui.find(error, javax.swing.JTextArea.class, t -> true).getText());
                SwingUtilities.getWindowAncestor(error).dispose();
            }
            return MainWindow.lightLoadTask != null && MainWindow.lightLoadTask.isDone() && lights[1].equals(PreviewFilter.imageFile)
                    && ImageCanvas.image != null ? true : null;
        });
        assertEquals("", errors.toString());

        CompositionCropTest.chooseCrop();
        ImageCanvas canvas = MainWindow.imageCanvas;
        // The drag is sent only after the image mouse handler is attached and the fitted image
        // width is known, because the drag points are computed from the fitted size.
        Gui.waitFor(() -> Arrays.asList(canvas.getMouseListeners()).contains(MainWindow.imageMouseHandler)
                && ImageCanvas.image != null && ImageCanvas.fitWidth > 1 ? true : null);
        // drag from a quarter to three quarters of the shown image
        int[][] points = new int[2][];
        SwingUtilities.invokeAndWait(() -> {
            // x0 and y0 are the top-left corner of the image centred in the panel, clamped to 0
            // when the image is larger than the panel; for example, a 600-wide panel with a
            // 400-wide fit gives x0 = 100 and a drag from x 200 to x 400.
            int x0 = Math.max(0, (canvas.panelWidth - ImageCanvas.fitWidth) / 2);
            int y0 = Math.max(0, (canvas.panelHeight - ImageCanvas.fitHeight) / 2);
            points[0] = new int[] {x0 + ImageCanvas.fitWidth / 4, y0 + ImageCanvas.fitHeight / 4};
            points[1] = new int[] {x0 + 3 * ImageCanvas.fitWidth / 4, y0 + 3 * ImageCanvas.fitHeight / 4};
            long t = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, points[0][0], points[0][1], 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, points[1][0], points[1][1], 0, false, MouseEvent.NOBUTTON));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t, 0, points[1][0], points[1][1], 1, false, MouseEvent.BUTTON1));
        });
        // Checks the stored crop start x and end y against the quarter and three-quarter points of
        // the drag, within 2 pixels.
        assertEquals(100, MainWindow.cellStartX, 2);
        assertEquals(300, MainWindow.cellEndY, 2);
        // read back from the screen (the software renderer may take seconds under load): green on the left edge of the
        // rectangle, just below its top
        SwingUtilities.invokeAndWait(canvas::repaint);
        Point[] at = {null};
        SwingUtilities.invokeAndWait(() -> at[0] = canvas.getLocationOnScreen());
        // Samples seven pixels centred on the rectangle's left edge, 10 pixels below its top edge
        // so that the top edge itself is not sampled; a pixel counts as green when its green byte
        // is over 200 and its red and blue bytes are both under 60.
        int below = points[0][1] + 10, green = 0;
        // Captures again every 500 ms for up to 15 seconds until a green pixel turns up; the
        // loop's update step does the sleep.
        for (long end = System.currentTimeMillis() + 15_000; green == 0 && System.currentTimeMillis() < end; Thread.sleep(500)) {
            BufferedImage screen = new Robot().createScreenCapture(new Rectangle(at[0].x, at[0].y, canvas.getWidth(), canvas.getHeight()));
            for (int x = points[0][0] - 3; x <= points[0][0] + 3; x++) {
                int rgb = screen.getRGB(x, below);
                if (((rgb >> 8) & 0xff) > 200 && ((rgb >> 16) & 0xff) < 60 && (rgb & 0xff) < 60) green++;
            }
        }
        assertTrue(green > 0, "green left edge of the crop rectangle");
        // Selecting crop in the composition combo box commits the drawn rectangle. The wait ends
        // once a crop reference width is set, and then the crop's left and bottom are checked
        // against the same drag points.
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
        Gui.waitFor(() -> MainWindow.cropReferenceWidth > 0 ? true : null);
        assertEquals(100, MainWindow.cropLeft, 2);
        assertEquals(300, MainWindow.cropBottom, 2);
    }
}
