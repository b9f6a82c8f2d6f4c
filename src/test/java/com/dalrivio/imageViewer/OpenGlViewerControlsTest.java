package com.dalrivio.imageViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;

/** The embedded OpenGL viewer's controls: histogram, wheel zoom, drag pan, scale to fit, keep orientation, the renderer box. */
class OpenGlViewerControlsTest {

    @Test
    void zoomPanFitHistogramAndRendererSwitch() throws Exception {
        Preferences.userRoot().node("astropixelprocessor").putInt("image.viewer.frame.mode", 0);
        StartedProgram.startWithOpenGl();
        // dark sky with a bright upright bar through the centre, in a frame that lies turned (orientation 6)
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) image.getRaster().setSample(x, y, 0, x >= 190 && x < 210 ? 250 : 20 + (x + y) % 7);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 6;
        frame[16] = new File("m42.png");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        Gui.waitFor(() -> ImageCanvas.image);
        Gui.waitFor(() -> Gui.find(MainWindow.histogramPanel, ChartPanel.class, c -> true));
        ImageCanvas canvas = MainWindow.imageCanvas;
        int[] fitted = bar(canvas);

        // zoomed in twice with the wheel and once with a click
        for (int i = 0; i < 3; i++) {
            boolean wheel = i < 2;
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(wheel ? new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
                    System.currentTimeMillis(), 0, canvas.getWidth() / 2, canvas.getHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)
                    : new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
            SwingUtilities.invokeAndWait(() -> { });
        }
        int[] zoomed = bar(canvas);
        double zoom = ImageCanvas.zoomFactor * MainWindow.zoomLevel;
        assertEquals(20 * zoom, zoomed[1], 3, "drawn bar width at zoom " + zoom + ", fitted " + fitted[1]);

        // a drag to the right pans the image with it
        int y = canvas.getHeight() / 2;
        SwingUtilities.invokeAndWait(() -> {
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 100, y, 1, false, MouseEvent.BUTTON3));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 140, y, 0, false, MouseEvent.BUTTON3));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 140, y, 1, false, MouseEvent.BUTTON3));
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(zoomed[0] + 40, bar(canvas)[0], 3, "bar moved with the drag");

        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.scaleToFitCheckBox.setSelected(false);
            AstroPixelProcessor.scaleToFitCheckBox.doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, MainWindow.zoomLevel, 1e-9);
        int[] back = bar(canvas);
        assertEquals(fitted[0], back[0], 2);
        assertEquals(fitted[1], back[1], 2);

        // keep orientation turns the frame as it lies, the bar across the middle; unticked, it stands again
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        assertTrue(bar(canvas)[1] > 100, "turned bar across the middle row");
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        assertEquals(fitted[1], bar(canvas)[1], 2);

        // the renderer box switches to the CPU viewer, which shows the same image
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.rendererToggle.doClick());
        Gui.waitFor(() -> !AstroPixelProcessor.openGlViewerActive && ImagePanel.displayImage != null ? true : null);
        assertFalse(AstroPixelProcessor.openGlViewerActive);
        assertEquals(400, ImagePanel.displayImage.getWidth());
        assertTrue(MainWindow.imagePanel.isShowing());
        // and back to the OpenGL viewer, once the box takes clicks again
        Gui.waitFor(() -> AstroPixelProcessor.rendererToggle.isEnabled() ? true : null);
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.rendererToggle.doClick());
        Gui.waitFor(() -> AstroPixelProcessor.openGlViewerActive && ImageCanvas.image != null && MainWindow.imageCanvas.isShowing() ? true : null);
        // the switch is done (and the OpenGL viewer stored for the next start) when the box takes clicks again
        Gui.waitFor(() -> AstroPixelProcessor.rendererToggle.isEnabled() ? true : null);
    }

    /** A float frame's histogram spreads its samples over the bins, not half of them into the top bin. */
    @Test
    void floatFrameHistogramSpreadsOverTheBins() throws Exception {
        Preferences.userRoot().node("astropixelprocessor").putInt("image.viewer.frame.mode", 0);
        StartedProgram.startWithOpenGl();
        // a mono float ramp, dark on the left to bright on the right
        BufferedImage image = com.dalrivio.tools.RasterImageFactory.createSingleBandImage(100, 60, java.awt.image.DataBuffer.TYPE_FLOAT);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) image.getRaster().setSample(x, y, 0, x / 100f);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("flat.fits");
        java.util.concurrent.Future<?> before = MainWindow.previewFuture;
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        Gui.waitFor(() -> MainWindow.previewFuture != before && MainWindow.previewFuture.isDone() ? true : null);
        MainWindow.previewFuture.get();
        SwingUtilities.invokeAndWait(() -> { });
        // the chart plots the log of each bin's count; the top bin is at x 100
        org.jfree.data.xy.XYDataset bins = Gui.find(MainWindow.histogramPanel, ChartPanel.class, c -> true).getChart().getXYPlot().getDataset();
        for (int i = 0; i < bins.getItemCount(0); i++) {
            if (bins.getXValue(0, i) == 100) assertTrue(Math.exp(bins.getYValue(0, i)) < 600, "samples in the top bin: " + Math.exp(bins.getYValue(0, i)));
        }
    }

    /** Left edge and width, in screen pixels, of the bright bar across the middle row of the drawn viewer. */
    private static int[] bar(ImageCanvas canvas) throws Exception {
        Thread.sleep(1000);
        Point[] at = { null };
        SwingUtilities.invokeAndWait(() -> at[0] = canvas.getLocationOnScreen());
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(at[0].x, at[0].y, canvas.getWidth(), canvas.getHeight()));
        int left = -1, width = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            if (((screen.getRGB(x, screen.getHeight() / 2) >> 8) & 0xff) > 200) {
                if (left < 0) left = x;
                width++;
            }
        }
        return new int[] { left, width };
    }
}
