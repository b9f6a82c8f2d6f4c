/*
 * Writes a 40x30 16-bit greyscale TIFF to a temporary file with ImageIO, loads it into a FrameInfo
 * and checks the details it reports for the frame list.
 */
package com.dalrivio.frameDetails;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The details the frame list shows for a TIFF frame: size and bit depth with colour mode. */
class FrameInfoTest {

    @Test
    void readsSizeAndBitDepthOfA16BitMonoTiff() throws Exception {
        File file = Files.createTempFile("frame", ".tif").toFile();
        // ImageIO.write returns false when no TIFF writer is found, so this assertion stops the
        // test before FrameInfo reads an empty file.
        assertTrue(ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY), "TIFF", file));
        FrameInfo info = new FrameInfo();
        info.load(file);
        assertTrue(info.isValid());
        assertArrayEquals(new int[] {40, 30}, info.getFrameCount());
        assertEquals("16b GRAY", info.getColorMode());
        assertEquals("no", info.getIccProfile());
    }
}
