package com.dalrivio.batchTools;

import static com.dalrivio.astropixelprocessor.Gui.waitFor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageViewer.ImageCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JDialog;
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
        Gui.tool("crop");
        Gui.choose(BatchCropTest.frame(dir, "m42.fits", 1000));
        JDialog reference = waitFor(() -> Gui.inWindows(JDialog.class, d -> "Select the reference crop frame".equals(d.getTitle())));
        Gui.click(reference, "Select reference crop frame");
        AdjustPanel panel = waitFor(() -> Gui.find(AstroPixelProcessor.toolContainer, AdjustPanel.class, p -> p.isShowing() && MainWindow.imageWidth == 40));
        ImageCanvas canvas = MainWindow.imageCanvas;
        SwingUtilities.invokeAndWait(() -> {
            int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x - 20, y - 20, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + 20, y + 20, 1, false, MouseEvent.NOBUTTON));
            canvas.display();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x + 20, y + 20, 1, false, MouseEvent.BUTTON1));
        });
        SwingUtilities.invokeAndWait(() -> {
            panel.leftField.setText("5");
            panel.topField.setText("10");
            panel.rightField.setText("3");
            panel.bottomField.setText("4");
        });
        waitFor(() -> "[25,23]".equals(panel.dimensionsValue.getText()) ? true : null);
    }
}
