/*
 * Checks that ticking the toolbar's keep-orientation box makes the viewer show a frame turned by
 * its orientation value. A 40 by 20 frame with orientation 6 is run through the preview filter on
 * the primary executor, and the test waits for it. The shown raster must then be 20 wide and 40
 * tall, with the bright band along the top. The box is ticked before the preview runs and clicked
 * again afterwards.
 */
package com.dalrivio.imageViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** With the toolbar's keep-orientation box ticked, a frame is shown turned as its orientation says. */
class ImageOrientationTest {

    @Test
    void keptOrientationTurnsTheView() throws Exception {
        StartedProgram.start();
        JCheckBox keep = AstroPixelProcessor.keepOrientationCheckBox;
        // The box must be inside the main frame, on the visible toolbar, or the click below would
        // test nothing a user sees.
        assertTrue(SwingUtilities.isDescendingFrom(keep, AstroPixelProcessor.mainFrame));
        // a bright band along the left edge; orientation 6 turns it a quarter clockwise, to the top
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) image.getRaster().setSample(x, y, 0, x < 5 ? 200 : 20 + y);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 6;
        frame[16] = new File("m42.tif");
        SwingUtilities.invokeAndWait(keep::doClick);
        try {
            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
            MainWindow.previewTask.get(60, TimeUnit.SECONDS);
            // An empty task run with invokeAndWait flushes the event queue, so display updates
            // posted by the preview are done before displayImage is read.
            SwingUtilities.invokeAndWait(() -> { });
            Raster shown = ImagePanel.displayImage.getRaster();
            assertEquals(20, shown.getWidth());
            assertEquals(40, shown.getHeight());
            assertTrue(shown.getSample(10, 1, 0) > shown.getSample(10, 30, 0));
            // A quarter turn clockwise takes source row 19 - x to shown column x. Shown column 2
            // comes from row 17 (value 37) and column 17 from row 2 (value 22), so this fails if
            // the turn goes the other way.
            assertTrue(shown.getSample(2, 30, 0) > shown.getSample(17, 30, 0));
        } finally {
            // Clicks the box again even when an assertion fails, returning it to the state it was
            // in before the test.
            SwingUtilities.invokeAndWait(keep::doClick);
        }
    }
}
