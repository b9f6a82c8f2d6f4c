/*
 * Checks that TiffDirectory reads the width, length and bit depth of the first directory from a
 * TIFF that ImageIO wrote, through a SeekableInputStream. The header has to be read first, because
 * the byte order it yields is passed to every later read.
 */
package com.dalrivio.headers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.io.OrderedRandomAccessReader;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

class TiffDirectoryTest {

    /** The TIFF details reader's own parser reads size and bit depth of a 16 bits TIFF. */
    @Test
    void readsTheFirstDirectoryOfA16BitTiff(@TempDir Path dir) throws Exception {
        File tiff = dir.resolve("frame.tif").toFile();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_USHORT_GRAY), "TIFF", tiff);
        try (RandomAccessFile file = new RandomAccessFile(tiff, "r");
                FileImageInputStream stream = new FileImageInputStream(file);
                SeekableInputStream in = new OrderedRandomAccessReader(stream)) {
            // A TIFF header holds the byte order in bytes 0 and 1 and the offset of the first
            // directory in bytes 4 to 7, so each read needs its own seek.
            in.seek(0);
            short order = TiffHeaders.readByteOrder(in);
            in.seek(4);
            int offset = TiffHeaders.readIfdOffset(in, order);
            TiffDirectory directory = new TiffDirectory(in, order, 0, offset, 0, "IFD");
            assertEquals(7, directory.imageWidth);
            assertEquals(5, directory.imageLength);
            assertEquals(16, directory.bitsPerSample[0]);
            assertTrue(directory.report.startsWith("IFD 1 contains"));
        }
    }
}
