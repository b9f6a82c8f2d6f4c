/*
 * Drives the real save button on a shown preview. Each test starts the program, submits a
 * PreviewFilter for a synthetic frame and waits for it. It then clicks save, fills the dialog
 * through answerSaveDialog, and waits for the filter task before reading the file from the
 * temporary directory. The first test checks that stretched TIFF, PNG and JPEG and unstretched
 * FITS keep the left-to-right brightness order. The second saves a red field as PNG in two ICC
 * profiles, checking the embedded profile and the converted red value. The profile field carries
 * the choice into answerSaveDialog, and methods run in name order.
 */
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
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Node;
import org.junit.jupiter.api.io.TempDir;

/** The save button writes the shown image, stretched as TIFF, PNG or JPEG or unstretched as FITS, where and in the ICC profile the save dialog says. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SaveShownImageTest {

    @TempDir
    Path dir;

    @Test
    void saveButtonWritesStretchedTiffPngJpegAndUnstretchedFits() throws Exception {
        StartedProgram.start();
        // Values 1000 + 50x + y rise along x, so every format must keep the sample at x = 39 above
        // the one at x = 0 on row 15.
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
        // The saved name is the frame's base name m42 plus -St for a stretched save, and plus
        // -NoSt once stretching is turned off.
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
            // The FITS primary data comes back as float rows indexed [y][x], 30 rows for the
            // 30-pixel height.
            float[][] data = (float[][]) fits.getHDU(0).getKernel();
            assertEquals(30, data.length);
            assertTrue(data[15][39] > data[15][0]);
        }
    }

    @Test
    void savesTheColourImageInTheChosenIccProfile() throws Exception {
        StartedProgram.start();
        // a red field with a grey gradient below it
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            // Rows 0 to 14 are pure red; below them grey rises as x*6 in each channel, reaching
            // 234 at x = 39.
            for (int x = 0; x < 40; x++) image.setRGB(x, y, y < 15 ? 0xff0000 : (x * 6) * 0x010101);
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        frame[2] = 1;
        frame[16] = new File("m45.png");
        MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(new PreviewFilter(frame, false, (File) frame[16], false));
        MainWindow.previewTask.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> PreviewFilter.stretchCheckBox.setSelected(true));
        int[] red = new int[2];
        int[] green = new int[2];
        ICC_Profile embedded;
        String[] profiles = {IccColorProfiles.sRGBV2ICCProfile2014, IccColorProfiles.adobeRGB1998ICCProfile};
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(() -> PreviewFilter.saveButton.doClick());
            // Set before the dialog is answered, because answerSaveDialog reads this field to pick
            // the profile.
            profile = profiles[i];
            answerSaveDialog("PNG", "8 bits integers");
            MainWindow.filterTask.get(60, TimeUnit.SECONDS);
            File saved = dir.resolve("m45-St.png").toFile();
            BufferedImage back = ImageIO.read(saved);
            // (20, 5) lies in the red field.
            red[i] = back.getRaster().getSample(20, 5, 0);
            green[i] = back.getRaster().getSample(20, 5, 1);
            // the profile in the file's iCCP chunk
            ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(saved)) {
                reader.setInput(in);
                // Walks the PNG native metadata tree to the iCCP node, whose user object holds the
                // zlib-compressed profile; it is inflated here into an ICC_Profile.
                Node iccp = reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0").getFirstChild();
                while (!"iCCP".equals(iccp.getNodeName())) iccp = iccp.getNextSibling();
                embedded = ICC_Profile.getInstance(new InflaterInputStream(new ByteArrayInputStream((byte[]) ((IIOMetadataNode) iccp).getUserObject())));
            }
            // Reads 16 ASCII bytes from offset 12 of the description tag data and compares their
            // start with the chosen profile's name.
            String description = new String(embedded.getData(ICC_Profile.icSigProfileDescriptionTag), 12, 16, java.nio.charset.StandardCharsets.US_ASCII);
            assertTrue(description.startsWith(i == 0 ? "sRGB v2 2014" : "Adobe RGB (1998)"), description);
            // Renaming moves the first file aside, so the second save writes a fresh m45-St.png.
            saved.renameTo(new File(saved.getParentFile(), "kept" + i + ".png"));
        }
        // the same colour in Adobe RGB: linear red = 0.7152 R + 0.2848 G of linear sRGB, gamma 563/256
        double linear = 0.7152 * linearSrgb(red[0]) + 0.2848 * linearSrgb(green[0]);
        assertEquals(255 * Math.pow(linear, 256 / 563.0), red[1], 3);
        // The same colour must have a lower red coordinate in Adobe RGB than in sRGB.
        assertTrue(red[1] < red[0]);
        // Cleared so later calls to answerSaveDialog leave the compression box untouched.
        profile = null;
    }

    private String profile;

    /**
     * Inverse sRGB transfer function: 255 gives 1.0 and 0 gives 0, and values at or below 0.04045
     * after scaling use the linear segment.
     */
    private static double linearSrgb(int value) {
        double v = value / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** Waits for the save dialog, sets the directory, the file type and the bit depth, and accepts it. */
    private void answerSaveDialog(String type, String bitDepth) throws Exception {
        JDialog dialog = null;
        // Polls every 100 ms for up to 30 s for a showing dialog that contains a
        // FrameSaveProcessor. If none appears, dialog stays null and the lookup in the lambda
        // below fails.
        for (long end = System.currentTimeMillis() + 30_000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && find((JDialog) window, FrameSaveProcessor.class) != null) dialog = (JDialog) window;
            }
        }
        // An effectively final copy of dialog, so the lambda can use it.
        JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            FrameSaveProcessor panel = find(shown, FrameSaveProcessor.class);
            ((JTextField) panel.getComponent(3)).setText(dir.toString());
            panel.formatComboBox.setSelectedItem(type);
            panel.bitDepthComboBox.setSelectedItem(bitDepth);
            // The profile choice goes through the panel's compression combo box.
            if (profile != null) panel.compressionComboBox.setSelectedItem(profile);
            // Clicks every button labelled OK found anywhere in the dialog.
            for (JButton button : buttons(shown)) if ("OK".equals(button.getText())) button.doClick();
        });
    }

    /**
     * Depth-first search that returns the first component of the given type, or null when there is
     * none.
     */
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

    /**
     * Collects every JButton at any depth, in component order.
     */
    private static java.util.List<JButton> buttons(Container container) {
        java.util.List<JButton> list = new java.util.ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JButton) list.add((JButton) component);
            if (component instanceof Container) list.addAll(buttons((Container) component));
        }
        return list;
    }
}
