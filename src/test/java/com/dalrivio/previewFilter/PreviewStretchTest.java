package com.dalrivio.previewFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImagePanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.Test;

/** A new image goes through the preview stretch into the viewer. */
class PreviewStretchTest {

    @Test
    void newImageIsStretchedAndShown() throws Exception {
        StartedProgram.start();
        System.out.println("GL available " + AstroPixelProcessor.openGlAvailable + " active " + AstroPixelProcessor.openGlViewerActive + " panel " + MainWindow.imagePanel + " canvas " + MainWindow.imageCanvas);

        // a faint 16-bit mono frame: background 1000, a ramp to 3000 across it
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) image.getRaster().setSample(x, y, 0, 1000 + x * 16 + (x * 7 + y * 13) % 50);
        }
        Object[] frame = new Object[52];
        frame[0] = "ramp";
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("ramp.fits");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        Thread.sleep(500);
        System.out.println(com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleArea == null ? "" : "");
        System.out.println("stats " + java.util.Arrays.toString(PreviewFilter.stretchStats) + " panelimg " + MainWindow.imagePanel.image.getRaster().getSample(60,40,0));
        BufferedImage shown = ImagePanel.displayImage;
        assertNotNull(shown);
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
        System.out.println("shown " + shown.getType() + " left " + shown.getRaster().getSample(2, 40, 0) + " right " + shown.getRaster().getSample(117, 40, 0));
        AstroPixelProcessor.resourceMonitorTask.cancel();
    }
}
