/*
 * Writes a 24 x 22 test raw from LibRawConverterTest.dng into a temporary file and drives
 * RawConverter through open, readHeader, identify, decode, buildImage and close, checking the
 * identified pattern, make and size and then the mosaic samples.
 */
package com.dalrivio.rawConversion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawConverterTest {

    /** Without LibRaw, an uncompressed TIFF based raw is read into the three band CFA layout. */
    @Test
    void readsTheMosaicWithoutLibRaw(@TempDir Path dir) throws Exception {
        File raw = dir.resolve("frame.nef").toFile();
        Files.write(raw.toPath(), LibRawConverterTest.dng(24, 22));

        RawConverter converter = new RawConverter();
        converter.open(raw);
        converter.readHeader();
        converter.identify();
        assertEquals("RGGB", converter.getCfaPattern());
        assertEquals("Test", converter.getCameraMake());
        assertArrayEquals(new int[] {24, 22}, converter.getDimensions());
        converter.setRawMode(true);
        converter.decode("frame");
        converter.buildImage();
        var pixels = converter.getImage().getRaster();
        assertEquals(3, pixels.getNumBands());
        // Each expected sample is 100 times the pixel's row-major index in the 24-pixel-wide
        // frame, so (2, 2) gives 100 * 50 = 5000.
        assertEquals(100 * (2 + 2 * 24), pixels.getSample(2, 2, 0));   // red site
        assertEquals(100 * (3 + 2 * 24), pixels.getSample(3, 2, 1));   // green site
        assertEquals(100 * (3 + 3 * 24), pixels.getSample(3, 3, 2));   // blue site
        // Each site fills only its own colour's band, so the blue site at (3, 3) reads 0 in the
        // red band.
        assertEquals(0, pixels.getSample(3, 3, 0));
        converter.close();
    }
}
