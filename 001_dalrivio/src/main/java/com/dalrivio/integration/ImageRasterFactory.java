/*
 * Turns the integration results held in IntegrationTask2's frame buffers into BufferedImages. Each
 * method reads getPixelCount() values from one buffer into an array, releases the buffer and
 * clears its static field. It then wraps the array in a pixel-interleaved raster sized and banded
 * from IntegrationTask2's image settings, and pairs it with a ComponentColorModel built from its
 * colour settings. Buffers A and B give byte images, and buffer C gives a float image.
 */
package com.dalrivio.integration;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

public class ImageRasterFactory {

    public static BufferedImage createByteImageFromBufferA() {
        // prepare must come before the read and release after it. Once the field is set to null,
        // this method cannot run again until frameBufferA is assigned anew.
        byte[] bytes = new byte[IntegrationTask2.getPixelCount()];
        IntegrationTask2.frameBufferA.prepare(bytes.length, false);
        IntegrationTask2.frameBufferA.readBytes((long) 0, bytes.length, 0, bytes);
        IntegrationTask2.frameBufferA.release();
        IntegrationTask2.frameBufferA = null;
        int w = IntegrationTask2.imageWidth;
        int h = IntegrationTask2.imageHeight;
        int numBands = IntegrationTask2.bandCount;
        int bands[] = IntegrationTask2.bandIndices;
        DataBuffer db = new DataBufferByte(bytes, bytes.length);
        bytes = null;
        // In the interleaved layout, the sample for band b at pixel (x, y) sits at index y * w *
        // numBands + x * numBands + bands[b]. For example, with w = 4, three bands and offsets 0,
        // 1, 2, band 2 of pixel (1, 2) is at index 29.
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, numBands, w * numBands, bands), db, null);
        db = null;
        bands = null;
        // The colour space, alpha flags and depth come from IntegrationTask2, and the transfer
        // type matches the buffer's data type.
        ColorModel cm = new ComponentColorModel(IntegrationTask2.colorSpace, IntegrationTask2.hasAlpha, IntegrationTask2.alphaPremultiplied, IntegrationTask2.bitDepth, wr.getDataBuffer().getDataType());
        
        // The raster is marked as not premultiplied, and the image gets an empty property set.
        BufferedImage bufferedImage = new BufferedImage(cm, wr, false, new Properties());
        cm = null;
        wr = null;
        return bufferedImage;
    }

    public static BufferedImage createByteImageFromBufferB() {
        byte[] bytes = new byte[IntegrationTask2.getPixelCount()];
        // Same sequence as for buffer A, reading from buffer B and clearing that field.
        IntegrationTask2.frameBufferB.prepare(bytes.length, false);
        IntegrationTask2.frameBufferB.readBytes((long) 0, bytes.length, 0, bytes);
        IntegrationTask2.frameBufferB.release();
        IntegrationTask2.frameBufferB = null;
        int w = IntegrationTask2.imageWidth;
        int h = IntegrationTask2.imageHeight;
        int numBands = IntegrationTask2.bandCount;
        int bands[] = IntegrationTask2.bandIndices;
        DataBuffer db = new DataBufferByte(bytes, bytes.length);
        bytes = null;
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, numBands, w * numBands, bands), db, null);
        db = null;
        bands = null;
        ColorModel cm = new ComponentColorModel(IntegrationTask2.colorSpace, IntegrationTask2.hasAlpha, IntegrationTask2.alphaPremultiplied, IntegrationTask2.bitDepth, wr.getDataBuffer().getDataType());
        BufferedImage bufferedImage = new BufferedImage(cm, wr, false, new Properties());
        cm = null;
        wr = null;
        return bufferedImage;
    }

    public static BufferedImage createFloatImage() {
        // Same steps with floats: readFloats fills the array from buffer C, and the raster uses a
        // float data buffer.
        float[] samples = new float[IntegrationTask2.getPixelCount()];
        IntegrationTask2.frameBufferC.prepare(samples.length, false);
        IntegrationTask2.frameBufferC.readFloats((long) 0, samples.length, 0, samples);
        IntegrationTask2.frameBufferC.release();
        IntegrationTask2.frameBufferC = null;
        int w = IntegrationTask2.imageWidth;
        int h = IntegrationTask2.imageHeight;
        int numBands = IntegrationTask2.bandCount;
        int bands[] = IntegrationTask2.bandIndices;
        DataBuffer db = new DataBufferFloat(samples, samples.length);
        samples = null;
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, w, h, numBands, w * numBands, bands), db, null);
        db = null;
        bands = null;
        ColorModel cm = new ComponentColorModel(IntegrationTask2.colorSpace, IntegrationTask2.hasAlpha, IntegrationTask2.alphaPremultiplied, IntegrationTask2.bitDepth, wr.getDataBuffer().getDataType());
        BufferedImage bufferedImage = new BufferedImage(cm, wr, false, new Properties());
        cm = null;
        wr = null;
        return bufferedImage;
    }
}
