/*
 * Builds tiny raw files byte by byte, an uncompressed DNG and a Canon CR2 with a lossless JPEG
 * mosaic, then feeds the DNG through the native LibRaw converter. It checks that converter's size,
 * CFA pattern, make and the sample of one green site. The builders are public and static, so other
 * tests can make raw files the same way. A last test runs the camera-matrix worker on a 2 × 2
 * image without the native library.
 */
package com.dalrivio.rawConversion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LibRawConverterTest {

    /**
     * When this built library is missing, the native test is skipped, not failed.
     */
    public static final File NATIVE = new File("target/classes/libRawNatives/linux-amd64/libRawConverter.so");

    /** A minimal uncompressed 16 bits DNG: one RGGB CFA image, width x height, sample = 100 * (x + y * width), shot at neutral white balance. */
    public static byte[] dng(int width, int height) {
        return dng(width, height, "Test", "Test Camera", i -> 100 * i);
    }

    /** The same with this make and model and the sample of each site index x + y * width. */
    public static byte[] dng(int width, int height, String cameraMake, String cameraModel, java.util.function.IntUnaryOperator sample) {
        return dng(width, height, cameraMake, cameraModel, sample, 1);
    }

    /** The same lying as its TIFF Orientation says (6: shot in portrait, to be turned a quarter clockwise). */
    public static byte[] dng(int width, int height, String cameraMake, String cameraModel, java.util.function.IntUnaryOperator sample, int orientation) {
        // The 17 IFD entries written below, in ascending tag order as TIFF requires.
        int entries = 17;
        // 8 header bytes, then the IFD: a 2-byte count, 12 bytes per entry and a 4-byte next-IFD
        // offset, so data starts at 8 + 2 + 204 + 4 = 218.
        int ifd = 8, dataStart = ifd + 2 + entries * 12 + 4;
        byte[] make = (cameraMake + "\0").getBytes(), model = (cameraModel + "\0").getBytes();
        // Rounds up to an even offset: with "Test" and "Test Camera", make is at 218 and model at
        // 223, and (223 + 12 + 1) & ~1 = 236 for the three rationals; pixels start 24 bytes later
        // at 260.
        int makeAt = dataStart, modelAt = makeAt + make.length, neutralAt = (modelAt + model.length + 1) & ~1, pixelsAt = neutralAt + 24;
        ByteBuffer b = ByteBuffer.allocate(pixelsAt + width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian TIFF, 42 is its magic number, and the first IFD is at offset 8.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd);
        b.putShort((short) entries);
        entry(b, 254, 4, 1, 0);                 // NewSubfileType: main image
        entry(b, 256, 4, 1, width);
        entry(b, 257, 4, 1, height);
        entry(b, 258, 3, 1, 16);                // BitsPerSample
        entry(b, 259, 3, 1, 1);                 // no compression
        entry(b, 262, 3, 1, 32803);             // Photometric: CFA
        entry(b, 271, 2, make.length, makeAt);
        entry(b, 272, 2, model.length, modelAt);
        entry(b, 273, 4, 1, pixelsAt);          // StripOffsets
        entry(b, 274, 3, 1, orientation);
        entry(b, 277, 3, 1, 1);                 // SamplesPerPixel
        entry(b, 278, 4, 1, height);            // RowsPerStrip
        entry(b, 279, 4, 1, width * height * 2);
        // CFARepeatPatternDim, two SHORTs (2, 2) written inline because entry() inlines only a
        // single SHORT.
        b.putShort((short) 33421).putShort((short) 3).putInt(2).putShort((short) 2).putShort((short) 2);
        // CFAPattern as four bytes inline; in TIFF/EP codes 0, 1, 2 are red, green and blue, which
        // gives RGGB.
        b.putShort((short) 33422).putShort((short) 1).putInt(4).put(new byte[] {0, 1, 1, 2});
        b.putShort((short) 50706).putShort((short) 1).putInt(4).put(new byte[] {1, 4, 0, 0});
        entry(b, 50728, 5, 3, neutralAt);       // AsShotNeutral 1, 1, 1
        // A next-IFD offset of 0 ends the chain after this one IFD.
        b.putInt(0);
        b.position(makeAt); b.put(make); b.put(model);
        // Three rationals, each numerator 1 over denominator 1.
        b.position(neutralAt).putInt(1).putInt(1).putInt(1).putInt(1).putInt(1).putInt(1);
        b.position(pixelsAt);
        // The cast keeps the low 16 bits, so a sample such as 52700 (the last of 24 × 22) is
        // stored as its unsigned 16-bit pattern.
        for (int i = 0; i < width * height; i++) b.putShort((short) sample.applyAsInt(i));
        return b.array();
    }

    /**
     * A Canon CR2 raw file: the TIFF IFDs with the Exif IFD and its Canon maker note (sensor size,
     * colour space, white balance), and in the fourth IFD the mosaic, each site 100 * (1 + index), as a
     * one-component 16 bits lossless JPEG.
     */
    public static byte[] cr2(int width, int height) {
        // A generous bound: 4096 bytes of tags plus at most 4 coded bytes per site.
        ByteBuffer b = ByteBuffer.allocate(4096 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // After the TIFF header with IFD0 at 16 come "CR", version 2.0 and a 4-byte raw IFD
        // offset, written as 0.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(16).put((byte) 'C').put((byte) 'R').putShort((short) 2).putInt(0);
        int ifd0 = 16, exif = 200, maker = 300, ifd1 = 600, ifd2 = 610, ifd3 = 620, data = 700, jpeg = 1000;
        b.position(ifd0).putShort((short) 4);
        entry(b, 271, 2, 6, data);              // Make
        entry(b, 272, 2, 11, data + 8);         // Model
        entry(b, 274, 3, 1, 1);                 // Orientation
        entry(b, 34665, 4, 1, exif);            // Exif IFD
        // IFD0 chains to IFD1, and the empty IFD1 and IFD2 lead on to IFD3, the fourth IFD, which
        // holds the mosaic.
        b.putInt(ifd1);
        b.position(data).put("Canon\0".getBytes()).position(data + 8).put("Canon Test\0".getBytes());
        b.position(exif).putShort((short) 3);
        entry(b, 33434, 5, 1, data + 40);       // ExposureTime 30/1
        entry(b, 34855, 3, 1, 800);             // ISO
        // The maker note is typed UNDEFINED, and its count covers its whole IFD: 2 + 3 × 12 + 4 =
        // 42 bytes.
        entry(b, 37500, 7, 2 + 3 * 12 + 4, maker);
        b.putInt(0);
        b.position(data + 40).putInt(30).putInt(1);
        b.position(maker).putShort((short) 3);
        entry(b, 0xB4, 3, 1, 1);                // ColorSpace sRGB
        entry(b, 0xE0, 3, 17, data + 60);       // SensorInfo: sensor size, borders
        entry(b, 0x4001, 3, 67, data + 100);    // ColorData, white balance at 63..66
        b.putInt(0);
        // The first short is 34, the block size in bytes (17 × 2), then width and height; the four
        // border shorts span the whole sensor, from 0, 0 to width - 1, height - 1, and the other
        // shorts stay 0.
        b.position(data + 60).putShort((short) 34).putShort((short) width).putShort((short) height).putInt(0)
            .putShort((short) 0).putShort((short) 0).putShort((short) (width - 1)).putShort((short) (height - 1));
        b.position(data + 100 + 63 * 2).putShort((short) 2048).putShort((short) 1024).putShort((short) 1024).putShort((short) 1536);
        b.position(ifd1).putShort((short) 0).putInt(ifd2);
        b.position(ifd2).putShort((short) 0).putInt(ifd3);
        b.position(ifd3).putShort((short) 1);
        entry(b, 273, 4, 1, jpeg);              // StripOffset
        b.putInt(0);
        // the lossless JPEG: one Huffman table of 5 bits codes for the difference lengths 0 to 16
        b.order(ByteOrder.BIG_ENDIAN).position(jpeg).putShort((short) 0xFFD8);
        // DHT length 36 = 2 + 1 (table class and id) + 16 length counts + 17 symbols.
        b.putShort((short) 0xFFC4).putShort((short) 36).put((byte) 0);
        for (int length = 1; length <= 16; length++) b.put((byte) (length == 5 ? 17 : 0));
        // With all 17 codes 5 bits long and listed in order, the canonical code of each length L
        // is L itself in 5 bits.
        for (int symbol = 0; symbol <= 16; symbol++) b.put((byte) symbol);
        // SOF3 (lossless) of length 11: precision 16, height, width, one component with id 1,
        // sampling 1×1 and table 0.
        b.putShort((short) 0xFFC3).putShort((short) 11).put((byte) 16).putShort((short) height).putShort((short) width)
            .put((byte) 1).put((byte) 1).put((byte) 0x11).put((byte) 0);
        // SOS with one component on table 0, predictor 1 (left neighbour) and no point transform.
        b.putShort((short) 0xFFDA).putShort((short) 8).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 0);
        long bits = 0;
        // 2^15 is the lossless JPEG prediction at 16-bit precision for the very first pixel; after
        // that, first holds the previous row's first value, its prediction for the next row's
        // start.
        int count = 0, first = 1 << 15;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = 100 * (1 + x + width * y);
                // For width 4: (0, 0) is 100, diff 100 - 32768 = -32668; (1, 0) is 200, diff 100;
                // (0, 1) is 500, diff 500 - 100 = 400.
                int diff = value - (x == 0 ? first : value - 100);
                if (x == 0) first = value;
                // The bit length of |diff|, 0 for a zero diff, so 100 gives 7 and -32668 gives 15.
                int length = 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
                bits = (bits << 5) | length;
                // A negative diff is written as the low bits of diff - 1, so -5 becomes 010 in 3
                // bits; the mask is 0 when length is 0, so no extra bits are added.
                bits = (bits << length) | ((diff < 0 ? diff - 1 : diff) & ((1 << length) - 1));
                count += 5 + length;
                // At most 7 + 5 + 16 bits are pending, so the long never loses pending bits as
                // older ones shift out.
                while (count >= 8) {
                    int octet = (int) (bits >>> (count - 8)) & 0xFF;
                    b.put((byte) octet);
                    // A stuffed zero after 0xFF keeps the decoder from taking the byte as a
                    // marker.
                    if (octet == 0xFF) b.put((byte) 0);
                    count -= 8;
                }
            }
        }
        // The last partial byte is padded with 1 bits before EOI.
        if (count > 0) b.put((byte) ((bits << (8 - count)) | ((1 << (8 - count)) - 1)));
        b.putShort((short) 0xFFD9);
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * A single SHORT sits in the first two bytes of the 4-byte value field with two zero bytes
     * after it; any other value is written as 4 bytes, either inline or as an offset.
     */
    static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) b.putShort((short) value).putShort((short) 0);
        else b.putInt(value);
    }

    @Test
    void readsTheCfaMosaicOfAConstructedRawFile(@TempDir Path dir) throws Exception {
        Assumptions.assumeTrue(NATIVE.exists(), "libRawConverter.so not built");
        // The library is loaded before the converter's native methods are called.
        System.load(NATIVE.getAbsolutePath());
        File raw = dir.resolve("frame.dng").toFile();
        Files.write(raw.toPath(), dng(24, 22));

        // The calls follow one order: load, unpack, processImage, finishLoad, prepareCfa, then
        // getImage, finish and close.
        LibRawConverter converter = new LibRawConverter();
        converter.load(raw);
        converter.unpack();
        assertEquals(0, converter.getStatus());
        assertArrayEquals(new int[] {24, 22}, converter.getDimensions());
        assertEquals("RGGB", converter.getCfaPattern());
        assertEquals("Test", converter.getCameraMake());
        assertFalse(converter.getMetadata());                 // Bayer, not X-Trans
        assertEquals(0, converter.processImage("frame", false, false));
        converter.finishLoad();
        converter.prepareCfa();
        assertEquals(3, converter.getImage().getRaster().getNumBands());
        // (3, 2) is a green site of RGGB: its sample sits in band 1, the other bands stay empty
        assertEquals(100 * (3 + 2 * 24), converter.getImage().getRaster().getSample(3, 2, 1));
        assertEquals(0, converter.getImage().getRaster().getSample(3, 2, 0));
        converter.finish();
        converter.close();
    }

    @Test
    void cameraMatrixConvertsTheLastPixelOfEachRowToo() {
        LibRawConverter converter = new LibRawConverter();
        // Width 2 and 12 shorts give two rows of two pixels, three channels each.
        converter.imageWidth = 2;
        converter.pixels = new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        double[][] swapRedAndBlue = {{0, 0, 1}, {0, 1, 0}, {1, 0, 0}};
        new ColorSpaceShortWorker(converter, 0, 2, swapRedAndBlue, 0).run();
        // Every triple has its first and third channels swapped, the last pixel of each row
        // included: 1, 2, 3 becomes 3, 2, 1 and 10, 11, 12 becomes 12, 11, 10.
        assertArrayEquals(new short[] {3, 2, 1, 6, 5, 4, 9, 8, 7, 12, 11, 10}, converter.pixels);
    }
}
