package com.dalrivio.rawConversion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LibRawConverterTest {

    public static final File NATIVE = new File("target/classes/libRawNatives/linux-amd64/libRawConverter.so");

    /** A minimal uncompressed 16 bits DNG: one RGGB CFA image, width x height, sample = 100 * (x + y * width). */
    public static byte[] dng(int width, int height) {
        int entries = 15;
        int ifd = 8, dataStart = ifd + 2 + entries * 12 + 4;
        byte[] make = "Test\0".getBytes(), model = "Test Camera\0".getBytes();
        int makeAt = dataStart, modelAt = makeAt + make.length, pixelsAt = (modelAt + model.length + 1) & ~1;
        ByteBuffer b = ByteBuffer.allocate(pixelsAt + width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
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
        entry(b, 277, 3, 1, 1);                 // SamplesPerPixel
        entry(b, 278, 4, 1, height);            // RowsPerStrip
        entry(b, 279, 4, 1, width * height * 2);
        b.putShort((short) 33421).putShort((short) 3).putInt(2).putShort((short) 2).putShort((short) 2);
        b.putShort((short) 33422).putShort((short) 1).putInt(4).put(new byte[] {0, 1, 1, 2});
        b.putShort((short) 50706).putShort((short) 1).putInt(4).put(new byte[] {1, 4, 0, 0});
        b.putInt(0);
        b.position(makeAt); b.put(make); b.put(model);
        b.position(pixelsAt);
        for (int i = 0; i < width * height; i++) b.putShort((short) (100 * i));
        return b.array();
    }

    static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) b.putShort((short) value).putShort((short) 0);
        else b.putInt(value);
    }

    @Test
    void readsTheCfaMosaicOfAConstructedRawFile(@TempDir Path dir) throws Exception {
        Assumptions.assumeTrue(NATIVE.exists(), "libRawConverter.so not built");
        System.load(NATIVE.getAbsolutePath());
        File raw = dir.resolve("frame.dng").toFile();
        Files.write(raw.toPath(), dng(24, 22));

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
}
