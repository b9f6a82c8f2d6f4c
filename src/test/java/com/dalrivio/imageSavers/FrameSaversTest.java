/*
 * Writes small synthetic frames through the TIFF, PNG and JPEG savers into a JUnit temporary
 * directory. Each file is read back with ImageIO or Apache Commons Imaging, and its pixels and
 * metadata are compared with what was passed in. Each saver runs on the test thread through run(),
 * after which get() yields the written File. frame puts the image in slot 1 and gives every sample
 * a value that encodes its position, so one sample checks both value and placement.
 */
package com.dalrivio.imageSavers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.ExifParentTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TIFF, PNG and JPEG savers write the pixels and the metadata they are given. */
class FrameSaversTest {

    @TempDir
    Path dir;

    /**
     * Sample values are x*1000+y for 16-bit images (up to 15007) and x*10+y for 8-bit grey (up to
     * 157), both within range. So (5, 3) reads 5003 and (9, 2) reads 92.
     */
    private static Object[] frame(int type) {
        BufferedImage image = new BufferedImage(16, 8, type);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                image.getRaster().setSample(x, y, 0, type == BufferedImage.TYPE_BYTE_GRAY ? x * 10 + y : x * 1000 + y);
            }
        }
        Object[] frame = new Object[52];
        frame[1] = image;
        return frame;
    }

    @Test
    void tiffKeepsSixteenBitPixelsResolutionAndExif() throws Exception {
        String path = dir.resolve("m42.tiff").toString();
        TiffImageSaverTask task = new TiffImageSaverTask(path, "Linear Gray", 300, frame(BufferedImage.TYPE_USHORT_GRAY),
                null, null, null, "2024:01:02 03:04:05", 800, "cam", 0.5, null, null, null, null, null, null, false, false,
                new double[]{0.25});
        // run() performs the save on this thread, so get() returns at once with the saved file.
        task.run();
        File saved = (File) task.get();
        assertNotNull(saved);
        try (ImageInputStream in = ImageIO.createImageInputStream(saved)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            // A lossless 16-bit round trip must return the exact sample.
            assertEquals(5 * 1000 + 3, image.getRaster().getSample(5, 3, 0));
            IIOMetadata meta = reader.getImageMetadata(0);
            TIFFDirectory root = TIFFDirectory.createFromMetadata(meta);
            TIFFField xres = root.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION);
            // The 300 passed to the saver must come back as the X resolution tag.
            assertEquals(300.0, xres.getAsDouble(0), 1e-6);
            assertEquals("cam", root.getTIFFField(BaselineTIFFTagSet.TAG_MODEL).getAsString(0));
            // Only the presence of the EXIF directory pointer is checked, not the values inside
            // it.
            assertNotNull(root.getTIFFField(ExifParentTIFFTagSet.TAG_EXIF_IFD_POINTER), "EXIF directory written");
        }
    }

    @Test
    void pngAndJpegReadBack() throws Exception {
        String png = dir.resolve("m42.png").toString();
        PngFrameSaver pngSaver = new PngFrameSaver(png, 75, "Linear Gray", 300, frame(BufferedImage.TYPE_USHORT_GRAY),
                "t", "c", "light", "2024", 800, "cam", 60, null, null, null, null, null, null, false, false);
        pngSaver.run();
        BufferedImage pngImage = ImageIO.read((File) pngSaver.get());
        // Reading back exactly 7*1000+4 shows the PNG keeps all 16 bits.
        assertEquals(7 * 1000 + 4, pngImage.getRaster().getSample(7, 4, 0));
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(png))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            // 300 dpi is 300 / 0.0254 = 11811 pixels per metre
            assertEquals("11811", ((IIOMetadataNode) tree.getElementsByTagName("pHYs").item(0)).getAttribute("pixelsPerUnitXAxis"));
        }

        String jpg = dir.resolve("m42.jpg").toString();
        String tmp = dir.resolve("m42temp.jpg").toString();
        JpegFrameSaver jpegSaver = new JpegFrameSaver(jpg, tmp, 100, "Linear Gray", 300, frame(BufferedImage.TYPE_BYTE_GRAY),
                "t", "c", "light", "2024:01:02 03:04:05", 800, "cam", 60, null, null, null, null, null, null, false, false);
        jpegSaver.run();
        BufferedImage jpegImage = ImageIO.read((File) jpegSaver.get());
        assertEquals(16, jpegImage.getWidth());
        // JPEG is lossy, so the 92 at (9, 2) may drift by fewer than 8 levels.
        assertTrue(Math.abs(jpegImage.getRaster().getSample(9, 2, 0) - 92) < 8);
        String written = ((JpegImageMetadata) Imaging.getMetadata(new File(jpg)))
                .findEXIFValue(TiffTagConstants.TIFF_TAG_DATE_TIME).getStringValue();
        // Only the EXIF date format is checked (four-digit year, colon-separated fields), not the
        // value that was passed in.
        assertTrue(written.matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"), written);
    }

    @Test
    void pngAppliesTheProfileToAPackedIntRgbImage() throws Exception {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        // Red 0x96, green 0x64, blue 0x4d. After the sRGB profile is applied, bands 0 and 2 must
        // come back within one level of the red and blue values.
        image.setRGB(3, 2, 0x96644d);
        Object[] frame = new Object[52];
        frame[1] = image;
        PngFrameSaver saver = new PngFrameSaver(dir.resolve("rgb.png").toString(), 75, IccColorProfiles.sRGBV2ICCProfileLegacy, 300,
                frame, null, null, null, null, 0, null, 0, null, null, null, null, null, null, false, false);
        saver.run();
        BufferedImage back = ImageIO.read((File) saver.get());
        assertEquals(0x96, back.getRaster().getSample(3, 2, 0), 1);
        assertEquals(0x4d, back.getRaster().getSample(3, 2, 2), 1);
    }
}
