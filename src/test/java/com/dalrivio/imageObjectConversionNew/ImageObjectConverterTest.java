/*
 * Converts a 16-bit grey frame held in a frame array to float and to byte samples, and checks the
 * rescaled values. imageObject puts the image in slot 1, which is also where the test reads the
 * result. Each conversion therefore gets its own array, so the second run still starts from the
 * original 16-bit image.
 */
package com.dalrivio.imageObjectConversionNew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class ImageObjectConverterTest {

    static Object[] imageObject(BufferedImage image) {
        Object[] data = new Object[52];
        data[1] = image;
        return data;
    }

    /** A 16 bits frame goes to 32 bits normalized floating point and to 8 bits, as the loaders and savers ask. */
    @Test
    void convertsSixteenBitsToFloatAndToEightBits() {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_USHORT_GRAY);
        // Full scale 65535 must land on 1.0 as float and on 255 as byte, while 32768 sits just
        // over half scale.
        image.getRaster().setSample(1, 1, 0, 65535);
        image.getRaster().setSample(2, 1, 0, 32768);

        Object[] asFloat = imageObject(image);
        new ImageObjectConverter(asFloat, DataBuffer.TYPE_FLOAT, 1.0, true, false).run();
        BufferedImage floating = (BufferedImage) asFloat[1];
        assertEquals(DataBuffer.TYPE_FLOAT, floating.getRaster().getDataBuffer().getDataType());
        assertEquals(1.0f, floating.getRaster().getSampleFloat(1, 1, 0), 1e-6f);
        assertEquals(32768f / 65535f, floating.getRaster().getSampleFloat(2, 1, 0), 1e-6f);

        Object[] asByte = imageObject(image);
        new ImageObjectConverter(asByte, DataBuffer.TYPE_BYTE, 0.0, true, false).run();
        BufferedImage bytes = (BufferedImage) asByte[1];
        assertEquals(DataBuffer.TYPE_BYTE, bytes.getRaster().getDataBuffer().getDataType());
        assertEquals(255, bytes.getRaster().getSample(1, 1, 0));
        // 32768 × 255 / 65535 ≈ 127.5002, so expecting 128 requires the byte conversion to round
        // rather than truncate.
        assertEquals(128, bytes.getRaster().getSample(2, 1, 0));
    }
}
