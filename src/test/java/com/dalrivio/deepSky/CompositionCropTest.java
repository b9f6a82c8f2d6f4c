package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageViewer.ImagePanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Integrate tab, composition "crop": the reference light is shown and the rectangle drawn on it becomes the crop. */
class CompositionCropTest {

    @Test
    void cropDrawnOnTheReferenceFrame(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flag a passed licence check sets
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        File light = dir.resolve("ref.fits").toFile();
        short[][] pixels = new short[60][80];
        for (short[] row : pixels) Arrays.fill(row, (short) 1000);
        try (Fits fits = new Fits()) {
            fits.addHDU(FitsFactory.hduFactory(pixels));
            fits.write(light);
        }
        AstroPixelProcessor.primaryExecutor.submit(new FrameListUpdater(false, new File[] {light}, AstroPixelProcessor.frameTypes[0],
                true, false, false, true, null, null, true));
        long end = System.currentTimeMillis() + 60_000;
        do Thread.sleep(200);
        while ((FrameListUpdater.isRunning || MainWindow.frameTable == null || !FrameListPanel.enabled || FrameListPanel.getCount() > 0)
            && System.currentTimeMillis() < end);
        // as star analysis and the choice of the reference frame leave the row (again, should the list be rebuilt meanwhile)
        for (int stable = 0; stable < 3; Thread.sleep(300)) {
            Object[] row = null;
            for (Object[] r : MainWindow.frameTable) if (light.equals(r[2])) row = r;
            stable = ((String) row[1]).contains(" STAR") ? stable + 1 : 0;
            if (stable == 0) {
                row[1] = row[1] + " STAR";
                row[13] = row[13] + " REF";
            }
        }

        SwingUtilities.invokeLater(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
        answer("Draw a crop of the reference frame?", "Yes");
        answer("Select crop", "OK");
        ImagePanel panel = MainWindow.imagePanel;
        Gui.waitFor(() -> Arrays.asList(panel.getMouseListeners()).contains(MainWindow.imageMouseHandler) && ImagePanel.imageWidth > 1 ? true : null);
        // drag from a quarter to three quarters of the shown image
        SwingUtilities.invokeAndWait(() -> {
            int x0 = Math.max(0, (ImagePanel.viewWidth - ImagePanel.imageWidth) / 2);
            int y0 = Math.max(0, (ImagePanel.viewHeight - ImagePanel.imageHeight) / 2);
            int[][] points = {{x0 + ImagePanel.imageWidth / 4, y0 + ImagePanel.imageHeight / 4},
                {x0 + 3 * ImagePanel.imageWidth / 4, y0 + 3 * ImagePanel.imageHeight / 4}};
            long t = System.currentTimeMillis();
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, points[0][0], points[0][1], 1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, points[1][0], points[1][1], 0, false, MouseEvent.NOBUTTON));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t, 0, points[1][0], points[1][1], 1, false, MouseEvent.BUTTON1));
        });
        // choosing crop again ends the selection
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
        Gui.waitFor(() -> MainWindow.cropReferenceWidth > 0 ? true : null);
        assertEquals(80, MainWindow.cropReferenceWidth);
        assertEquals(60, MainWindow.cropReferenceHeight);
        assertEquals(20, MainWindow.cropLeft, 2);
        assertEquals(60, MainWindow.cropRight, 2);
        assertEquals(15, MainWindow.cropTop, 2);
        assertEquals(45, MainWindow.cropBottom, 2);
        assertEquals("crop", AstroPixelProcessor.compositionComboBox.getSelectedItem());
        assertTrue(Arrays.asList(panel.getMouseListeners()).contains(panel));
        assertTrue(!Arrays.asList(panel.getMouseListeners()).contains(MainWindow.imageMouseHandler));
    }

    /** Waits for the dialog of that title and presses its button. */
    private static void answer(String title, String button) throws Exception {
        JDialog dialog = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> title.equals(d.getTitle())));
        SwingUtilities.invokeAndWait(() -> Gui.find(dialog, JButton.class, b -> button.equals(b.getText())).doClick());
    }
}
