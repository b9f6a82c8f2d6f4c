/*
 * Builds BufferedImages from pixel data held in IntegrationTask's static file mappers: bytes from
 * the rejection mapper and sharedBufferB, and floats from the normalization mapper. Each method
 * reads the whole store into a new array of getPixelCount entries, then closes the mapper and sets
 * its static field to null. It then wraps the array in an interleaved raster of frameWidth by
 * frameHeight with channelCount samples per pixel. The color model comes from IntegrationTask's
 * color settings. Each method can succeed once per mapper, since a second call finds the field
 * null.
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

public class ImageFactory {

    public static BufferedImage createByteImage() {
        // wrap the 1D array in a raster instead of copying its values
        // return a BufferedImage backed by that 1D array
        byte[] pixels;
        pixels = new byte[IntegrationTask.getPixelCount()];
        // The read buffer is sized to the full array so that one read fills it.
        IntegrationTask.rejectionFileMapper.setReadBufferSize(pixels.length, false);

        // Reads pixels.length values starting at offset 0 of the mapped data.
        IntegrationTask.rejectionFileMapper.readBytes(0L, pixels.length, 0, pixels);

        // After closing, the data lives only in the returned image, and the shared field no longer
        // refers to the mapper.
        IntegrationTask.rejectionFileMapper.close();
        IntegrationTask.rejectionFileMapper = null;
        DataBufferByte dataBufferByte = new DataBufferByte(pixels, pixels.length);
        pixels = null;
        // frameWidth is the width and frameHeight the height, with channelCount interleaved
        // samples per pixel. The array needs at least width × height × channelCount entries.
        // Example: 100 × 50 × 3 = 15000.
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, IntegrationTask.frameWidth, IntegrationTask.frameHeight, IntegrationTask.channelCount, IntegrationTask.frameWidth * IntegrationTask.channelCount, IntegrationTask.bandIndices), dataBufferByte, null);
        dataBufferByte = null;

        // The data type is taken from the buffer, so the color model matches TYPE_BYTE here and
        // TYPE_FLOAT in createFloatImage.
        ColorModel colorModel = new ComponentColorModel(IntegrationTask.colorSpace, IntegrationTask.hasAlpha, IntegrationTask.alphaPremultiplied, IntegrationTask.transparency, raster.getDataBuffer().getDataType());
        BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, new Properties());
        colorModel = null;
        raster = null;
        return bufferedImage;
    }

    /**
     * Same steps as createByteImage, but reads from sharedBufferB and clears that field instead.
     */
    public static BufferedImage createSecondByteImage() {
        // wrap the 1D array in a raster instead of copying its values
        // return a BufferedImage backed by that 1D array
        byte[] pixels;
        pixels = new byte[IntegrationTask.getPixelCount()];
        IntegrationTask.sharedBufferB.setReadBufferSize(pixels.length, false);

        IntegrationTask.sharedBufferB.readBytes(0L, pixels.length, 0, pixels);

        IntegrationTask.sharedBufferB.close();
        IntegrationTask.sharedBufferB = null;
        DataBufferByte dataBufferByte = new DataBufferByte(pixels, pixels.length);
        pixels = null;
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, IntegrationTask.frameWidth, IntegrationTask.frameHeight, IntegrationTask.channelCount, IntegrationTask.frameWidth * IntegrationTask.channelCount, IntegrationTask.bandIndices), dataBufferByte, null);
        dataBufferByte = null;

        ColorModel colorModel = new ComponentColorModel(IntegrationTask.colorSpace, IntegrationTask.hasAlpha, IntegrationTask.alphaPremultiplied, IntegrationTask.transparency, raster.getDataBuffer().getDataType());
        BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, new Properties());
        colorModel = null;
        raster = null;
        return bufferedImage;
    }

    /**
     * Float variant: readFloats fills the array and a DataBufferFloat backs the raster, so the
     * image keeps the full float samples.
     */
    public static BufferedImage createFloatImage() {
        // wrap the 1D array in a raster instead of copying its values
        // return a BufferedImage backed by that 1D array
        float[] pixels;
        pixels = new float[IntegrationTask.getPixelCount()];
        IntegrationTask.normalizationFileMapper.setReadBufferSize(pixels.length, false);
        
        IntegrationTask.normalizationFileMapper.readFloats(0L, pixels.length, 0, pixels);
        
        IntegrationTask.normalizationFileMapper.close();
        IntegrationTask.normalizationFileMapper = null;
        DataBufferFloat dataBufferFloat = new DataBufferFloat(pixels, pixels.length);
        pixels = null;
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, IntegrationTask.frameWidth, IntegrationTask.frameHeight, IntegrationTask.channelCount, IntegrationTask.frameWidth * IntegrationTask.channelCount, IntegrationTask.bandIndices), dataBufferFloat, null);
        dataBufferFloat = null;

        ColorModel colorModel = new ComponentColorModel(IntegrationTask.colorSpace, IntegrationTask.hasAlpha, IntegrationTask.alphaPremultiplied, IntegrationTask.transparency, raster.getDataBuffer().getDataType());
        BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, new Properties());
        colorModel = null;
        raster = null;
        return bufferedImage;
    }
}
