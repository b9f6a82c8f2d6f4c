package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Unticking keep orientation while a preview of a turned view is under way restarts it, and the frame is shown as it lies; ticking it turns the shown frame. */
class AdjustOrientationTest {

    @Test
    void keepOrientationRestartsTheRunningPreview() throws Exception {
        StartedProgram.start();
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) image.getRaster().setSample(x, y, 0, x < 5 ? 200 : 20 + y);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 6;
        frame[16] = new File("m42.tif");
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(40, ImagePanel.displayImage.getHeight());
        // a preview still under way when the box is unticked
        FutureTask<Object> running = new FutureTask<>(() -> null);
        MainWindow.previewTask = running;
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        assertTrue(running.isCancelled());
        assertNotSame(running, MainWindow.previewTask);
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(40, ImagePanel.displayImage.getWidth());
        assertEquals(1, ImagePanel.transformCode);
        // ticked again with the preview done, the shown frame turns at once
        SwingUtilities.invokeAndWait(AstroPixelProcessor.keepOrientationCheckBox::doClick);
        assertEquals(6, ImagePanel.transformCode);
        assertEquals(40, ImagePanel.displayImage.getHeight());
    }
}
