package com.dalrivio.imageViewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The CPU viewer shows its toolbar from the start, the stretched image, zooms with the wheel and a click about the mouse and scales back to fit. */
class ImageViewerTest {

    @Test
    void wheelZoomsInAndScaleToFitReturns() throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(com.dalrivio.astropixelprocessor.StartTest::assertToolbarAboveViewer);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) image.getRaster().setSample(x, y, 0, 20 + x / 4);
        }
        show(image);
        assertEquals(400, ImagePanel.displayImage.getWidth());

        ImagePanel panel = MainWindow.imagePanel;
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        assertEquals(1.25, MainWindow.zoomLevel, 1e-9);
        // the drawn size is the fitted size times the zoom (the fit follows the visible area)
        assertEquals(Math.round(400 * ImagePanel.fitScale * 1.25), ImagePanel.imageWidth, 1);
        // a click zooms in twice as far
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        assertEquals(2.5, MainWindow.zoomLevel, 1e-9);

        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.scaleToFitCheckBox.doClick());
        assertTrue(AstroPixelProcessor.scaleToFitCheckBox.isSelected());
        assertEquals(1, MainWindow.zoomLevel, 1e-9);
        assertTrue(ImagePanel.imageWidth <= ImagePanel.viewWidth && ImagePanel.imageHeight <= ImagePanel.viewHeight);
        assertTrue(ImagePanel.imageWidth == ImagePanel.viewWidth || ImagePanel.imageHeight == ImagePanel.viewHeight);
    }

    /** A click on the fitted view, then a wheel step on the zoomed one, keep the frame's point under the mouse. */
    @Test
    void zoomKeepsThePointUnderTheMouse() throws Exception {
        StartedProgram.start();
        show(new BufferedImage(320, 256, BufferedImage.TYPE_BYTE_GRAY));
        ImagePanel panel = MainWindow.imagePanel;
        double[] clicked = pointUnder(300, 300);
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 300, 300, 1, false, MouseEvent.BUTTON1)));
        assertArrayEquals(clicked, pointUnder(300, 300), 1);
        double[] wheeled = pointUnder(200, 200);
        Point view = ((JViewport) panel.getParent()).getViewPosition();
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 200 + view.x, 200 + view.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        assertEquals(2.5, MainWindow.zoomLevel, 1e-9);
        assertArrayEquals(wheeled, pointUnder(200, 200), 1);
    }

    /** Zoomed to 64, the drawn image is past what memory or an image can hold: its failure is shown, not lost. */
    @Test
    void aZoomTooLargeToDrawShowsItsError() throws Exception {
        StartedProgram.start();
        ImagePanel panel = MainWindow.imagePanel;
        // a view wide enough that 64 times its fit holds more pixels than any image can, whatever the heap
        java.awt.Window window = SwingUtilities.getWindowAncestor(panel);
        java.awt.Dimension size = window.getSize();
        SwingUtilities.invokeAndWait(() -> {
            window.setSize(size.width * 2, size.height);
            window.validate();
        });
        show(new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY));
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.zoomLevel = 32;
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(64, MainWindow.zoomLevel, 1e-9);
        JDialog error = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> String.valueOf(d.getTitle()).endsWith("module ImagePanel")));
        SwingUtilities.invokeAndWait(() -> {
            error.dispose();
            window.setSize(size);
            window.validate();
            panel.scaleToFit();
        });
    }

    /** The point of the frame, in its pixels, under that point of the visible area once the viewer has settled. */
    private static double[] pointUnder(int x, int y) throws Exception {
        double[] point = new double[2];
        SwingUtilities.invokeAndWait(() -> {
            ImagePanel panel = MainWindow.imagePanel;
            Point view = ((JViewport) panel.getParent()).getViewPosition();
            point[0] = (x + view.x - Math.max(0, (panel.getWidth() - ImagePanel.imageWidth) / 2)) * ImagePanel.sourceWidth / (double) ImagePanel.imageWidth;
            point[1] = (y + view.y - Math.max(0, (panel.getHeight() - ImagePanel.imageHeight) / 2)) * ImagePanel.sourceHeight / (double) ImagePanel.imageHeight;
        });
        return point;
    }

    /** Shows the frame in the viewer as a loaded light is shown. */
    private static void show(BufferedImage image) throws Exception {
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("ngc7000.png");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> { });
    }
}
