/*
 * Starts the program with the OpenGL viewer, shows a 16-bit grey gradient through PreviewFilter
 * and measures the viewer's mean grey from a screen capture. It then saves the shown image
 * unstretched as 32-bit float FITS through the save dialog and measures again. The order matters:
 * the first capture waits for the preview task and the canvas image, and the file and second
 * capture are checked only after the save's filter task finishes. The test passes when the first
 * view is not dark (mean above 40) and the mean changes by fewer than 5 levels.
 */
package com.dalrivio.imageSavers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OpenGL viewer still shows the image after the shown image is saved unstretched. */
class OpenGlSaveShownImageTest {

    @TempDir
    Path dir;

    @Test
    void viewerKeepsTheImageAfterAnUnstretchedSave() throws Exception {
        StartedProgram.startWithOpenGl();
        // Values 1000 + 100x + y run up to 41199, within the unsigned 16-bit range.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) image.getRaster().setSample(x, y, 0, 1000 + 100 * x + y);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("m33.fits");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        Gui.waitFor(() -> ImageCanvas.image);
        double before = meanGrey();

        // UI changes go through invokeAndWait, so they run on the event thread and finish before
        // the next step starts.
        SwingUtilities.invokeAndWait(() -> PreviewFilter.stretchCheckBox.setSelected(false));
        SwingUtilities.invokeAndWait(() -> PreviewFilter.saveButton.doClick());
        FrameSaveProcessor panel = Gui.waitFor(() -> Gui.inWindows(FrameSaveProcessor.class, p -> true));
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) panel.getComponent(3)).setText(dir.toString());
            panel.formatComboBox.setSelectedItem("FITS");
            panel.bitDepthComboBox.setSelectedItem("32 bits floats");
            Gui.find((JDialog) SwingUtilities.getWindowAncestor(panel), JButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        MainWindow.filterTask.get(60, TimeUnit.SECONDS);
        // A 400×300 float image holds 480000 bytes of samples, so a longer file shows the data was
        // written. The name comes from the frame's file m33.fits plus the unstretched suffix
        // -NoSt.
        assertTrue(dir.resolve("m33-NoSt.fits").toFile().length() > 400 * 300 * 4);
        Gui.waitFor(() -> ImageCanvas.image);
        double after = meanGrey();
        assertTrue(before > 40 && Math.abs(after - before) < 5, "mean grey " + before + " before the save, " + after + " after");
    }

    /** Mean grey of the drawn viewer, read back from the screen. */
    private static double meanGrey() throws Exception {
        // The fixed pause gives the viewer time to redraw before the screen is read.
        Thread.sleep(1500);
        ImageCanvas canvas = MainWindow.imageCanvas;
        Point[] at = { null };
        SwingUtilities.invokeAndWait(() -> at[0] = canvas.getLocationOnScreen());
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(at[0].x, at[0].y, canvas.getWidth(), canvas.getHeight()));
        long sum = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            // (rgb >> 8) & 0xff takes the green byte of each pixel as its grey level.
            for (int x = 0; x < screen.getWidth(); x++) sum += (screen.getRGB(x, y) >> 8) & 0xff;
        }
        return sum / (double) (screen.getWidth() * screen.getHeight());
    }
}
