package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageViewer.ImageCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch crop on the embedded OpenGL viewer: after a rectangle is dragged on the frame, the offset fields still set the crop's size. */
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
}
