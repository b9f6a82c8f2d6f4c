package com.dalrivio.imageSavers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The save button writes the shown image, stretched as TIFF, PNG or JPEG or unstretched as FITS, where the save dialog says. */
class SaveShownImageTest {

    @TempDir
    Path dir;

    @Test
    void saveButtonWritesStretchedTiffPngJpegAndUnstretchedFits() throws Exception {
        StartedProgram.start();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) image.getRaster().setSample(x, y, 0, 1000 + 50 * x + y);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("m42.fits");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);

        SwingUtilities.invokeAndWait(() -> PreviewFilter.saveButton.doClick());
        answerSaveDialog("TIFF", "16 bits integers");
        MainWindow.filterTask.get(60, TimeUnit.SECONDS);
        BufferedImage tiff = ImageIO.read(dir.resolve("m42-St.tiff").toFile());
        assertEquals(40, tiff.getWidth());
        assertTrue(tiff.getRaster().getSample(39, 15, 0) > tiff.getRaster().getSample(0, 15, 0));

        for (String type : new String[] {"PNG", "JPEG"}) {
            SwingUtilities.invokeAndWait(() -> PreviewFilter.saveButton.doClick());
            answerSaveDialog(type, "8 bits integers");
            MainWindow.filterTask.get(60, TimeUnit.SECONDS);
            BufferedImage saved = ImageIO.read(dir.resolve("m42-St." + ("PNG".equals(type) ? "png" : "jpg")).toFile());
            assertEquals(40, saved.getWidth());
            assertTrue(saved.getRaster().getSample(39, 15, 0) > saved.getRaster().getSample(0, 15, 0));
        }

        SwingUtilities.invokeAndWait(() -> PreviewFilter.stretchCheckBox.setSelected(false));
        SwingUtilities.invokeAndWait(() -> PreviewFilter.saveButton.doClick());
        answerSaveDialog("FITS", "32 bits floats");
        MainWindow.filterTask.get(60, TimeUnit.SECONDS);
        try (Fits fits = new Fits(dir.resolve("m42-NoSt.fits").toFile())) {
            float[][] data = (float[][]) fits.getHDU(0).getKernel();
            assertEquals(30, data.length);
            assertTrue(data[15][39] > data[15][0]);
        }
    }

    /** Waits for the save dialog, sets the directory, the file type and the bit depth, and accepts it. */
    private void answerSaveDialog(String type, String bitDepth) throws Exception {
        JDialog dialog = null;
        for (long end = System.currentTimeMillis() + 30_000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && find((JDialog) window, FrameSaveProcessor.class) != null) dialog = (JDialog) window;
            }
        }
        JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            FrameSaveProcessor panel = find(shown, FrameSaveProcessor.class);
            ((JTextField) panel.getComponent(3)).setText(dir.toString());
            panel.formatComboBox.setSelectedItem(type);
            panel.bitDepthComboBox.setSelectedItem(bitDepth);
            for (JButton button : buttons(shown)) if ("OK".equals(button.getText())) button.doClick();
        });
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static java.util.List<JButton> buttons(Container container) {
        java.util.List<JButton> list = new java.util.ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JButton) list.add((JButton) component);
            if (component instanceof Container) list.addAll(buttons((Container) component));
        }
        return list;
    }
}
