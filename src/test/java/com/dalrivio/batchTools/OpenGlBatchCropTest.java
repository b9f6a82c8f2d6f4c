package com.dalrivio.batchTools;

import static com.dalrivio.astropixelprocessor.Gui.click;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageViewer.ImageCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch crop on the embedded OpenGL viewer: after a rectangle is dragged on the frame, the offset fields still set the crop's size;
 * on a frame shown turned, the region set is the one cut out.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)   // the crop that runs to its end first: the other leaves its crop panel open
class OpenGlBatchCropTest {

    @Test
    void offsetsSetTheCropAfterARectangleIsDrawn(@TempDir Path dir) throws Exception {
        StartedProgram.startWithOpenGl();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        AdjustPanel panel = BatchCropTest.openCropPanel(BatchCropTest.frame(dir, "m42.fits", 1000));
        ImageCanvas canvas = MainWindow.imageCanvas;
        SwingUtilities.invokeAndWait(() -> {
            int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x - 20, y - 20, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + 20, y + 20, 1, false, MouseEvent.NOBUTTON));
            canvas.display();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x + 20, y + 20, 1, false, MouseEvent.BUTTON1));
        });
        BatchCropTest.typeOffsets(panel);
    }

    /** A frame whose orientation code 3 the viewer keeps, so it is shown turned half round: the region set on the turned frame is the one cut out. */
    @Test
    void cropOfATurnedFrameCutsTheRegionShown(@TempDir Path dir) throws Exception {
        StartedProgram.startWithOpenGl();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        File out = dir.resolve("out").toFile();
        out.mkdirs();
        MainWindow.workDirectory = out;
        // a 40 x 30 JPEG, grey 5 x + 2 y, whose EXIF orientation is 3
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) image.setRGB(x, y, 0x010101 * (5 * x + 2 * y));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray(), exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0};
        File file = dir.resolve("m42.jpg").toFile();
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        withExif.write(plain, 0, 2);
        withExif.writeBytes(exif);
        withExif.write(plain, 2, plain.length - 2);
        Files.write(file.toPath(), withExif.toByteArray());
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.keepOrientationCheckBox.setSelected(true));
        try {
            AdjustPanel panel = BatchCropTest.openCropPanel(file);
            // columns 5..29 and rows 3..25 of the turned frame: columns 10..34 and rows 4..26 of the frame as it lies
            BatchCropTest.typeOffsets(panel);
            BatchCropTest.cropAndSave(panel, out);
            try (Fits fits = new Fits(BatchCropTest.saved(out, "m42-crop"))) {
                short[][][] data = (short[][][]) fits.getHDU(0).getKernel();
                assertEquals(23, data[0].length);
                assertEquals(25, data[0][0].length);
                // 16-bit values of grey 5 x + 2 y, JPEG-rounded
                assertEquals(257 * (5 * 10 + 2 * 4), data[0][0][0] + 32768, 3 * 257);
                assertEquals(257 * (5 * 34 + 2 * 26), data[0][22][24] + 32768, 3 * 257);
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.keepOrientationCheckBox.setSelected(false));
        }
    }
}
