/*
 * Maps a 2 or 3 dimensional byte array into one interleaved byte array, row by row, then wraps it
 * in a raster and a gray or sRGB image. convert does the work and doInBackground only calls it. A
 * cancelled run or an unsupported layout gives null.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Converts the data of an 8 bits (BITPIX 8, unsigned) FITS image to an 8 bits image, as
 * SixteenBitFitsConverter does for 16 bits: each sample becomes offset + scale * value, clamped to
 * 0..255, and is divided by the scale when applyInverseScale is set. Returns the image and 255.
 */
public class EightBitsFitsConverter extends SwingWorker<Object, Void> {

    private static final int BYTE_LEVEL = 255;

    private final Object data;
    final float offset;
    final float scale;
    private final int channelCount;
    final boolean applyInverseScale;
    private final boolean grayscale;

    /**
     * offset and scale arrive as doubles and are narrowed to float once, here.
     */
    protected EightBitsFitsConverter(Object data, double offset, double scale, int channels, boolean inverse, boolean grayscaleImage) {
        super();
        this.data = data;
        this.offset = (float) offset;
        this.scale = (float) scale;
        this.channelCount = channels;
        this.applyInverseScale = inverse;
        this.grayscale = grayscaleImage;
    }

    public Object[] convert() {
        byte[][][] planes;
        if (this.channelCount == 2) { // Mono
            planes = new byte[][][] {(byte[][]) data};
        } else if (this.channelCount == 3) { // Color
            planes = (byte[][][]) data;
        } else { // unsupported data layout
            return null;
        }
        int width = planes[0][0].length;
        int height = planes[0].length;
        // Only exactly 3 planes with grayscale off keep 3 bands; any other case uses plane 0
        // alone.
        int bands = (this.grayscale || planes.length != 3) ? 1 : planes.length;
        byte[] pixels = new byte[width * height * bands];
        int[] bandsOffset = new int[bands];
        for (int k = 0; k < bands; k++) {
            bandsOffset[k] = k;
        }
        for (int row = 0; row < height; row++) {
            if (isCancelled()) {
                return null;
            }
            for (int k = 0; k < bands; k++) {
                byte[] line = planes[k][row];
                for (int j = 0; j < width; j++) {
                    // The & 0xff reads each FITS byte as unsigned, so a stored -1 counts as 255.
                    float value = this.offset + this.scale * (line[j] & 0xff);
                    value = value < 0.0f ? 0.0f : value > BYTE_LEVEL ? BYTE_LEVEL : value;
                    if (this.applyInverseScale) {
                        // The clamped value is truncated to int before the division: offset 0,
                        // scale 2 and raw 200 give 400, which is clamped to 255; 255 / 2 = 127.5
                        // is then stored as 127.
                        value = (int) value / this.scale;
                    }
                    // Values 128 to 255 wrap to negative bytes here; a TYPE_BYTE raster reads them
                    // back as unsigned.
                    pixels[(row * width + j) * bands + k] = (byte) (int) value;
                }
            }
            setProgress((int) (99.0 * row / height));
        }
        WritableRaster raster = WritableRaster.createWritableRaster(
                new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, bands * width, bandsOffset),
                new DataBufferByte(pixels, pixels.length), null);
        BufferedImage newImage = bands == 3 ? RasterImageFactory.createSRGBImage(raster) : RasterImageFactory.createGrayImage(raster);
        setProgress(100);
        // The peak is always 255, boxed as a Double, whatever the samples hold.
        return new Object[] {newImage, (double) BYTE_LEVEL};
    }

    @Override
    protected Object doInBackground() {
        return convert();
    }
}
