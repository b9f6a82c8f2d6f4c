package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.backgroundAnalysis.RegisteredLights;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.integration.IntegrateStepTest;
import com.dalrivio.integration.IntegrationPanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Integrate tab, composition "crop": the reference light is shown, the rectangle drawn on it becomes the crop, and the
 * integration of the normalized lights is that rectangle.
 */
class CompositionCropTest {

    @Test
    void cropDrawnOnTheReferenceFrameIsTheStack(@TempDir Path dir) throws Exception {
        File[] lights = RegisteredLights.make(dir);
        assertEquals("", RegisteredLights.normalize(lights));
        assertTrue(((String) MainWindow.frameTable[RegisteredLights.indexIn(lights[0])][13]).contains(MainWindow.referenceMark));

        // APPLY CROP pressed while the reference frame still loads ends the session; crop chosen again asks once
        CompositionState host = (CompositionState) MainWindow.compositionSelectorListener;
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
        answer("Draw a crop of the reference frame?", "Yes");
        Gui.waitFor(() -> host.cropSelectionActive ? true : null);
        Gui.click(AstroPixelProcessor.mainTabbedPane, "APPLY CROP");
        Gui.waitFor(() -> "full".equals(host.selectedComposition) && !host.cropSelectionActive ? true : null);
        chooseCrop();
        Thread.sleep(1000);
        assertNull(Gui.inWindows(JDialog.class, d -> "Select crop".equals(d.getTitle()) && d.isShowing()), "the ended session asks too");
        ImagePanel panel = MainWindow.imagePanel;
        Gui.waitFor(() -> Arrays.asList(panel.getMouseListeners()).contains(MainWindow.imageMouseHandler) && ImagePanel.imageWidth > 1 ? true : null);
        Gui.waitFor(() -> panel.processedImage);
        // the status bar stays in the main window once the frame is shown
        SwingUtilities.invokeAndWait(() -> assertTrue(AstroPixelProcessor.statusPanel.isShowing()));
        // drag from a quarter to three quarters of the shown image
        int[][] points = new int[2][];
        SwingUtilities.invokeAndWait(() -> {
            int x0 = Math.max(0, (ImagePanel.viewWidth - ImagePanel.imageWidth) / 2);
            int y0 = Math.max(0, (ImagePanel.viewHeight - ImagePanel.imageHeight) / 2);
            points[0] = new int[] {x0 + ImagePanel.imageWidth / 4, y0 + ImagePanel.imageHeight / 4};
            points[1] = new int[] {x0 + 3 * ImagePanel.imageWidth / 4, y0 + 3 * ImagePanel.imageHeight / 4};
            long t = System.currentTimeMillis();
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, points[0][0], points[0][1], 1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, points[1][0], points[1][1], 0, false, MouseEvent.NOBUTTON));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t, 0, points[1][0], points[1][1], 1, false, MouseEvent.BUTTON1));
        });
        // the CPU viewer draws the rectangle on the frame
        BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> panel.paint(shot.getGraphics()));
        int mid = (points[0][1] + points[1][1]) / 2, green = 0;
        for (int x = points[0][0] - 2; x <= points[0][0] + 2; x++) if ((shot.getRGB(x, mid) & 0xffffff) == 0x00ff00) green++;
        assertTrue(green > 0, "green left edge of the crop rectangle");
        // APPLY CROP beside the composition ends the selection
        Gui.click(AstroPixelProcessor.mainTabbedPane, "APPLY CROP");
        Gui.waitFor(() -> MainWindow.cropReferenceWidth > 0 ? true : null);
        assertEquals(RegisteredLights.WIDTH, MainWindow.cropReferenceWidth);
        assertEquals(RegisteredLights.HEIGHT, MainWindow.cropReferenceHeight);
        assertEquals(100, MainWindow.cropLeft, 2);
        assertEquals(300, MainWindow.cropRight, 2);
        assertEquals(100, MainWindow.cropTop, 2);
        assertEquals(300, MainWindow.cropBottom, 2);
        assertEquals("crop", AstroPixelProcessor.compositionComboBox.getSelectedItem());
        assertTrue(Arrays.asList(panel.getMouseListeners()).contains(panel));
        assertTrue(!Arrays.asList(panel.getMouseListeners()).contains(MainWindow.imageMouseHandler));

        // integrated, the stack is that rectangle of the reference frame
        FitsHelper.objectNameSet = true;
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.objectNameField.setText("crop"));
        RegisteredLights.click("6) INTEGRATE", "stackLights");
        assertEquals("", RegisteredLights.waitFor(() -> IntegrationPanel.integrationFinished));
        RegisteredLights.closeDialogs();
        File[] stack = IntegrationPanel.integrationSourceDirectory.listFiles((d, name) -> name.startsWith("crop-7-lights"));
        double[][] image = IntegrateStepTest.read(stack[0]);
        int left = (int) MainWindow.cropLeft, top = (int) MainWindow.cropTop;
        assertEquals((int) MainWindow.cropBottom - top, image.length);
        assertEquals((int) MainWindow.cropRight - left, image[0].length);
        // the stack joins the frame list selected and shows in the viewer
        Gui.waitFor(() -> stack[0].equals(com.dalrivio.previewFilter.PreviewFilter.imageFile) && ImagePanel.sourceWidth == image[0].length ? true : null);
        assertEquals(stack[0], MainWindow.frameTable[MainWindow.frameList.getSelectedRow()][2]);
        for (int[] p : new int[][] {{250, 190}, {120, 280}, {290, 110}}) {   // a star and the sky, in the reference frame
            double sky = RegisteredLights.sky(p[0], p[1]) / 65535;
            assertEquals(sky, image[p[1] - top][p[0] - left], sky * 0.01);
        }
    }

    /** Chooses crop and answers Yes and OK. */
    static void chooseCrop() throws Exception {
        SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
        answer("Draw a crop of the reference frame?", "Yes");
        answer("Select crop", "OK");
    }

    /** Waits for the dialog of that title and presses its button. */
    static void answer(String title, String button) throws Exception {
        JDialog dialog = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> title.equals(d.getTitle()) && d.isShowing()));
        // a worker thread shows it: its shown event, which resets the pane's answer, is posted before the tree lock is let go
        synchronized (dialog.getTreeLock()) {
        }
        SwingUtilities.invokeAndWait(() -> Gui.find(dialog, JButton.class, b -> button.equals(b.getText())).doClick());
    }
}
