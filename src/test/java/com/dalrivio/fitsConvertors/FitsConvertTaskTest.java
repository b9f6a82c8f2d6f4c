/*
 * Writes small FITS images of 8-bit, 16-bit, 32-bit float and 64-bit float data with nom.tam.fits.
 * Each is read back and its kernel converted with FitsConvertTask, then the raster type and the
 * sample values of the resulting BufferedImage are checked.
 */
package com.dalrivio.fitsConvertors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

class FitsConvertTaskTest {

    /** Writes a 3 x 2 FITS image of the given kernel and converts it with the flags FitsImageLoader2 passes. */
    static BufferedImage convert(Path dir, Object kernel, int bitPix, double bZero) throws Exception {
        // The file name carries bitPix, so each call within a test writes its own file in the
        // temporary folder.
        File file = dir.resolve("frame" + bitPix + ".fits").toFile();
        try (Fits out = new Fits()) {
            BasicHDU<?> hdu = FitsFactory.hduFactory(kernel);
            // BZERO is added only when it is nonzero; 0 leaves the header without it.
            if (bZero != 0) hdu.addValue("BZERO", bZero, "");
            out.addHDU(hdu);
            out.write(file);
        }
        try (Fits in = new Fits(file)) {
            BasicHDU<?> hdu = in.readHDU();
            Object raw = hdu.getKernel();
            // BZERO and BSCALE are taken from the header that was read, so the conversion applies
            // the scaling the file declares; element 0 of the result is the image.
            Object[] result = new FitsConvertTask(raw, hdu.getBZero(), hdu.getBScale(), 2, bitPix, true, false, false, file).convert();
            return (BufferedImage) result[0];
        }
    }

    @Test
    void convertsEightSixteenThirtyTwoBitAndFloatingPointFits(@TempDir Path dir) throws Exception {
        BufferedImage eight = convert(dir, new byte[][] {{1, 2, 3}, {4, 5, (byte) 200}}, 8, 0);
        assertEquals(DataBuffer.TYPE_BYTE, eight.getRaster().getDataBuffer().getDataType());
        // (byte) 200 is stored as -56 in Java, so reading back 200 shows that 8-bit data is
        // treated as unsigned.
        assertEquals(200, eight.getRaster().getSample(2, 1, 0));

        // unsigned 16 bits: BZERO 32768 moves -32768..32767 to 0..65535
        BufferedImage sixteen = convert(dir, new short[][] {{-32768, 0, 100}, {1, 2, 32767}}, 16, 32768);
        assertEquals(DataBuffer.TYPE_USHORT, sixteen.getRaster().getDataBuffer().getDataType());
        assertEquals(0, sixteen.getRaster().getSample(0, 0, 0));
        // 100 + 32768 = 32868; likewise -32768 maps to 0 and 32767 to 65535.
        assertEquals(32868, sixteen.getRaster().getSample(2, 0, 0));
        assertEquals(65535, sixteen.getRaster().getSample(2, 1, 0));

        BufferedImage floating = convert(dir, new float[][] {{0.5f, 1.5f, 2f}, {3f, 4f, 5f}}, -32, 0);
        assertEquals(DataBuffer.TYPE_FLOAT, floating.getRaster().getDataBuffer().getDataType());
        // 1.5 is exactly representable as a float, so exact equality holds.
        assertEquals(1.5f, floating.getRaster().getSampleFloat(1, 0, 0));

        BufferedImage doubles = convert(dir, new double[][] {{0.25, 1, 2}, {3, 4, 5}}, -64, 0);
        // The 64-bit data also comes back as a float raster; 0.25 converts to float exactly.
        assertEquals(DataBuffer.TYPE_FLOAT, doubles.getRaster().getDataBuffer().getDataType());
        assertEquals(0.25f, doubles.getRaster().getSampleFloat(0, 0, 0));
    }
}
