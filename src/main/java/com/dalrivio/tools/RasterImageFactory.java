package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static factory for BufferedImages backed by pixel-interleaved rasters. Only 1-band (gray) and
 * 3-band (RGB) layouts are built, over byte, short, int, float or double sample storage.
 */
public class RasterImageFactory {
    //holds a references for the supported color space of this app
    private static final ColorSpace grayColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    private static final ColorSpace sRGBColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    //creates a gray Immutable BufferedImage from an existing WriteableRaster object using a default gray color profile and no override properties inserted
    public static BufferedImage createGrayImage(WritableRaster raster) {//the input raster should match the width,height,numBands,and bits per sample for its data bank
        // The colour model takes its transfer type from the raster's own data buffer so the two
        // agree. The model has no alpha, is not premultiplied and is opaque. BufferedImage rejects
        // a model that does not fit the raster with an IllegalArgumentException.
        return new BufferedImage(new ComponentColorModel(grayColorSpace, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType()), raster, false, new Properties());
    }

    public static BufferedImage createGrayImageWithModel(WritableRaster raster, ColorModel colorModel) {//the input raster should match the width,height,numBands,and bits per sample for its data bank
        // The caller's model is used as given, so it must match the raster's band count and data
        // type.
        return new BufferedImage(colorModel, raster, false, new Properties());
    }

    public static BufferedImage createSRGBImage(WritableRaster raster) {//the input raster should match the width,height,numBands,and bits per sample for its data bank
        // Same as createGrayImage but with the built-in sRGB space, so the raster must carry
        // exactly three bands.
        return new BufferedImage(new ComponentColorModel(sRGBColorSpace, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType()), raster, false, new Properties());
    }

    public static BufferedImage createSRGBImageWithModel(WritableRaster raster, ColorModel colorModel) {//the input raster should match the width,height,numBands,and bits per sample for its data bank
        return new BufferedImage(colorModel, raster, false, new Properties());
    }

    //creates a new BufferedImage with an initial value of black for every pixel
    public static BufferedImage createRGBImage(int width, int height, int dataType) {
        // Builds a zero-filled 3-band interleaved raster in the requested DataBuffer type and
        // wraps it with a default sRGB model. Java zero-fills new arrays, so every sample starts
        // at 0. Returns null on a bad size or an unsupported type.
        BufferedImage bufferedImage;
        //define the sample model
        WritableRaster writableRaster;
        // Band offsets 0,1,2 place R, G and B next to each other in every pixel, so the samples
        // run R G B R G B along a row.
        int[] Bands = {0, 1, 2};
        //bandOffsets (array with indexes for each band) --> {0,1,2},{0,1,2}...
        int numColorSpaceBands = Bands.length;
        // One row holds three samples per pixel, for example width 4000 gives a stride of 12000
        // elements.
        int scanLineStride = numColorSpaceBands * width;
        int numPixels = (width * height);
        // Total sample count, for example 4000 x 3000 gives 12,000,000 pixels and 36,000,000
        // elements.
        int imageSize = numColorSpaceBands * numPixels;

        // A zero width or height, or a product that overflows an int, is logged and returns null
        // instead of throwing.
        if (imageSize <= 0 || (long) numColorSpaceBands * width * height != imageSize) {//check that the image size is a positive number
            ConsolePanel.writeLine("sRGB IMAGE CREATOR: !!! warning, failed to create image !!!" + System.lineSeparator() + "sRGB IMAGE CREATOR: sRGB image would be larger than current image size limit!");
            bufferedImage = null;
            return bufferedImage;
        }
        ConsolePanel.writeLine("sRGB IMAGE CREATOR: creating sRGB image");
        DataBuffer dataBuffer = null;
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                byte[] bytes = new byte[imageSize]; // create an array to hold each bytes worth of data for the images pixels, initialized to hold one byte for each pixel
                dataBuffer = new DataBufferByte(bytes, imageSize);
                PixelInterleavedSampleModel byteSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(byteSampleModel, dataBuffer, null);
                // The raster keeps its own reference to the buffer, so clearing these locals does
                // not release the pixel data.
                dataBuffer = null;
                byteSampleModel = null;
                break;
            case DataBuffer.TYPE_USHORT:
                short[] uShorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one unsigned short for each pixel
                dataBuffer = new DataBufferUShort(uShorts, imageSize);
                PixelInterleavedSampleModel uShortSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(uShortSampleModel, dataBuffer, null);
                dataBuffer = null;
                uShortSampleModel = null;
                break;
            case DataBuffer.TYPE_SHORT:
                short[] shorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one signed short for each pixel
                // Signed shorts stay signed on the 3-band path. The single-band path converts them
                // to unsigned unless given a signed-short model.
                dataBuffer = new DataBufferShort(shorts, imageSize);
                PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_SHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);
                sampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_INT:
                int[] ints = new int[imageSize];
                dataBuffer = new DataBufferInt(ints, imageSize);
                PixelInterleavedSampleModel intSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(intSampleModel, dataBuffer, null);
                intSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_FLOAT:
                float[] floats = new float[imageSize];
                dataBuffer = new DataBufferFloat(floats, imageSize);
                PixelInterleavedSampleModel floatSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(floatSampleModel, dataBuffer, null);
                floatSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_DOUBLE:
                double[] doubles = new double[imageSize];
                dataBuffer = new DataBufferDouble(doubles, imageSize);
                PixelInterleavedSampleModel doubleSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(doubleSampleModel, dataBuffer, null);
                doubleSampleModel = null;
                dataBuffer = null;
                break;
            default:
                // Any other data type returns null and, unlike the size check, writes nothing to
                // the console.
                writableRaster = null;
                return null;
        }

        dataBuffer = null;
        //create the image
        bufferedImage = RasterImageFactory.createSRGBImage(writableRaster);

        //image is returned unused fields (except data in image) are cleared upon return
        return bufferedImage;
    }

    //creates a new BufferedImage with an initial value of black for every pixel
    public static BufferedImage createRGBImageWithModel(int width, int height, int dataType, ColorModel colorModel) {
        // Same layout and checks as createRGBImage, but the caller's model must have three
        // components and a transfer type equal to dataType, or image creation throws.
        BufferedImage bufferedImage;
        //define the sample model
        WritableRaster writableRaster;
        int[] Bands = {0, 1, 2};
        //bandOffsets (array with indexes for each band) --> {0,1,2},{0,1,2}...
        int numColorSpaceBands = Bands.length;
        int scanLineStride = numColorSpaceBands * width;
        int numPixels = (width * height);
        int imageSize = numColorSpaceBands * numPixels;

        if (imageSize <= 0 || (long) numColorSpaceBands * width * height != imageSize) {//check that the image size is a positive number
            ConsolePanel.writeLine("sRGB IMAGE CREATOR: !!! warning, failed to create image !!!" + System.lineSeparator() + "sRGB IMAGE CREATOR: sRGB image would be larger than current image size limit!");
            bufferedImage = null;
            return bufferedImage;
        }
        ConsolePanel.writeLine("sRGB IMAGE CREATOR: creating sRGB image");
        DataBuffer dataBuffer = null;
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                byte[] bytes = new byte[imageSize]; // create an array to hold each bytes worth of data for the images pixels, initialized to hold one byte for each pixel
                dataBuffer = new DataBufferByte(bytes, imageSize);
                PixelInterleavedSampleModel byteSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(byteSampleModel, dataBuffer, null);
                dataBuffer = null;
                byteSampleModel = null;
                break;
            case DataBuffer.TYPE_USHORT:
                short[] uShorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one unsigned short for each pixel
                dataBuffer = new DataBufferUShort(uShorts, imageSize);
                PixelInterleavedSampleModel uShortSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(uShortSampleModel, dataBuffer, null);
                dataBuffer = null;
                uShortSampleModel = null;
                break;
            case DataBuffer.TYPE_SHORT:
                short[] shorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one signed short for each pixel
                dataBuffer = new DataBufferShort(shorts, imageSize);
                PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_SHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(sampleModel, dataBuffer, null);
                sampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_INT:
                int[] ints = new int[imageSize];
                dataBuffer = new DataBufferInt(ints, imageSize);
                PixelInterleavedSampleModel intSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(intSampleModel, dataBuffer, null);
                intSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_FLOAT:
                float[] floats = new float[imageSize];
                dataBuffer = new DataBufferFloat(floats, imageSize);
                PixelInterleavedSampleModel floatSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(floatSampleModel, dataBuffer, null);
                floatSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_DOUBLE:
                double[] doubles = new double[imageSize];
                dataBuffer = new DataBufferDouble(doubles, imageSize);
                PixelInterleavedSampleModel doubleSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(doubleSampleModel, dataBuffer, null);
                doubleSampleModel = null;
                dataBuffer = null;
                break;
            default:
                writableRaster = null;
                return null;
        }

        dataBuffer = null;
        //create the image
        bufferedImage = RasterImageFactory.createSRGBImageWithModel(writableRaster, colorModel);

        //image is returned unused fields (except data in image) are cleared upon return
        return bufferedImage;
    }

    //creates a new BufferedImage with an initial value of black for every pixel
    public static BufferedImage createSingleBandImage(int width, int height, int dataType) {
        // Builds a zero-filled single-band interleaved raster with a default gray model. There is
        // no size check on this path: a negative product fails at array allocation and a zero
        // width or height fails in the sample model, both as exceptions rather than a null return.
        BufferedImage bufferedImage;
        //define the sample model
        WritableRaster writableRaster;
        // A single band at offset 0, so the stride equals the width and each element is one pixel.
        int[] Bands = {0};
        //bandOffsets (array with indexes for each band) --> {0,},{0,}..
        int numColorSpaceBands = Bands.length;
        int scanLineStride = numColorSpaceBands * width;
        int numPixels = (width * height);
        int imageSize = numColorSpaceBands * numPixels;
        DataBuffer dataBuffer = null;
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                byte[] bytes = new byte[imageSize]; // create an array to hold each bytes worth of data for the images pixels, initialized to hold one byte for each pixel
                dataBuffer = new DataBufferByte(bytes, numPixels);
                PixelInterleavedSampleModel byteSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(byteSampleModel, dataBuffer, null);
                dataBuffer = null;
                byteSampleModel = null;
                break;
            case DataBuffer.TYPE_USHORT:
            // TYPE_SHORT falls through to an unsigned-short buffer, so a stored -1 reads back as
            // 65535 and the image reports TYPE_USHORT.
            case DataBuffer.TYPE_SHORT:
                short[] shorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one unsigned short for each pixel
                dataBuffer = new DataBufferUShort(shorts, numPixels);
                PixelInterleavedSampleModel uShortSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(uShortSampleModel, dataBuffer, null);
                dataBuffer = null;
                uShortSampleModel = null;
                break;
            case DataBuffer.TYPE_INT:
                int[] ints = new int[imageSize];
                dataBuffer = new DataBufferInt(ints, numPixels);
                PixelInterleavedSampleModel intSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(intSampleModel, dataBuffer, null);
                intSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_FLOAT:
                float[] floats = new float[imageSize];
                dataBuffer = new DataBufferFloat(floats, numPixels);
                PixelInterleavedSampleModel floatSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(floatSampleModel, dataBuffer, null);
                floatSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_DOUBLE:
                double[] doubles = new double[imageSize];
                dataBuffer = new DataBufferDouble(doubles, numPixels);
                PixelInterleavedSampleModel doubleSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(doubleSampleModel, dataBuffer, null);
                doubleSampleModel = null;
                dataBuffer = null;
                break;
            default:
                // Unsupported data types return null without logging.
                writableRaster = null;
                return null;
        }

        dataBuffer = null;
        //create the image
        bufferedImage = RasterImageFactory.createGrayImage(writableRaster);

        //image is returned unused fields (except data in image) are cleared upon return
        return bufferedImage;
    }

    //creates a new BufferedImage with an initial value of black for every pixel
    public static BufferedImage createSingleBandImageWithModel(int width, int height, int dataType, ColorModel colorModel) {
        // Same raster as createSingleBandImage, but the caller's model must fit a single-band
        // raster of the resulting type. A TYPE_SHORT request produces a USHORT raster unless the
        // model's transfer type is TYPE_SHORT.
        BufferedImage bufferedImage;
        //define the sample model
        WritableRaster writableRaster;
        int[] Bands = {0};
        //bandOffsets (array with indexes for each band) --> {0,},{0,}..
        int numColorSpaceBands = Bands.length;
        int scanLineStride = numColorSpaceBands * width;
        int numPixels = (width * height);
        int imageSize = numColorSpaceBands * numPixels;
        DataBuffer dataBuffer = null;
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                byte[] bytes = new byte[imageSize]; // create an array to hold each bytes worth of data for the images pixels, initialized to hold one byte for each pixel
                dataBuffer = new DataBufferByte(bytes, numPixels);
                PixelInterleavedSampleModel byteSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(byteSampleModel, dataBuffer, null);
                dataBuffer = null;
                byteSampleModel = null;
                break;
            case DataBuffer.TYPE_SHORT:
                if (colorModel.getTransferType() == DataBuffer.TYPE_SHORT) {
                    dataBuffer = new DataBufferShort(new short[imageSize], numPixels);
                    writableRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_SHORT, width, height, numColorSpaceBands, scanLineStride, Bands), dataBuffer, null);
                    break;
                }
            case DataBuffer.TYPE_USHORT:
                short[] shorts = new short[imageSize]; // create an array to hold each pixels worth of data for the images pixels initialized to hold one unsigned short for each pixel
                dataBuffer = new DataBufferUShort(shorts, numPixels);
                PixelInterleavedSampleModel uShortSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(uShortSampleModel, dataBuffer, null);
                dataBuffer = null;
                uShortSampleModel = null;
                break;
            case DataBuffer.TYPE_INT:
                int[] ints = new int[imageSize];
                dataBuffer = new DataBufferInt(ints, numPixels);
                PixelInterleavedSampleModel intSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(intSampleModel, dataBuffer, null);
                intSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_FLOAT:
                float[] floats = new float[imageSize];
                dataBuffer = new DataBufferFloat(floats, numPixels);
                PixelInterleavedSampleModel floatSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(floatSampleModel, dataBuffer, null);
                floatSampleModel = null;
                dataBuffer = null;
                break;
            case DataBuffer.TYPE_DOUBLE:
                double[] doubles = new double[imageSize];
                dataBuffer = new DataBufferDouble(doubles, numPixels);
                PixelInterleavedSampleModel doubleSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, numColorSpaceBands, scanLineStride, Bands);
                writableRaster = WritableRaster.createWritableRaster(doubleSampleModel, dataBuffer, null);
                doubleSampleModel = null;
                dataBuffer = null;
                break;
            default:
                writableRaster = null;
                return null;
        }

        dataBuffer = null;
        //create the image
        bufferedImage = RasterImageFactory.createGrayImageWithModel(writableRaster, colorModel);

        //image is returned unused fields (except data in image) are cleared upon return
        return bufferedImage;
    }

    //creates a match of an existing image (same dimensions and type) with black backgrounds or zeroed data rasters
    public static BufferedImage createMatchingImage(BufferedImage image, boolean oldImage) {
        // Returns a zero-filled image with the source's band count, data type and colour model.
        // Only 1- or 3-band sources are handled.
        BufferedImage matchingImage;
        //get image dimensions
        int width = 0;
        int height = 0;
        // When oldImage is set the size is read from the sample model instead of from the image
        // itself.
        if (oldImage) {
            width = image.getSampleModel().getWidth();//get the width of the old image
            height = image.getSampleModel().getHeight();//get the height of the old image
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }
        //get image type
        int numColorSpaceBands = image.getRaster().getNumBands();
        // The type comes from the data buffer, not from BufferedImage.getType(), so custom-model
        // images still map to a storage type.
        int dataType = image.getRaster().getDataBuffer().getDataType();
        // The source model is reused, so it must suit the new raster. A signed-short gray source
        // gets an unsigned-short raster here unless its model uses signed shorts.
        ColorModel colorModel = image.getColorModel();
        if (numColorSpaceBands == 1) {
            matchingImage = RasterImageFactory.createSingleBandImageWithModel(width, height, dataType, colorModel);
        } else if (numColorSpaceBands == 3) {
            matchingImage = RasterImageFactory.createRGBImageWithModel(width, height, dataType, colorModel);
        } else {
            // Any other band count, such as an RGBA raster with four bands, gives null.
            matchingImage = null;
        }
        return matchingImage;
    }

    //creates a match of an existing image (same dimensions and type) with black backgrounds or zeroed data rasters
    public static BufferedImage createMatchingBlankImage(BufferedImage image, boolean oldImage) {
        // Like createMatchingImage but uses the default gray or sRGB model instead of copying the
        // source model. Existing comment aside, no pixel data is copied.
        BufferedImage matchingImage;
        //get image dimensions
        int width = 0;
        int height = 0;
        if (oldImage) {
            width = image.getSampleModel().getWidth();//get the width of the old image
            height = image.getSampleModel().getHeight();//get the height of the old image
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }
        //get image type
        int numColorSpaceBands = image.getRaster().getNumBands();
        int dataType = image.getRaster().getDataBuffer().getDataType();
        if (numColorSpaceBands == 1) {
            // A zero or negative size throws on this path rather than returning null.
            matchingImage = RasterImageFactory.createSingleBandImage(width, height, dataType);
        } else if (numColorSpaceBands == 3) {
            matchingImage = RasterImageFactory.createRGBImage(width, height, dataType);
        } else {
            matchingImage = null;
        }
        return matchingImage;
    }

    //creates a match of an existing image (same type) with new dimensions and with a black background
    public static BufferedImage createResizedImage(BufferedImage image, int newWidth, int newHeight) {
        //set new image dimensions
        BufferedImage resizedImage;
        // Only band count and data type are taken from the source. No pixels are copied or scaled
        // into the new image.
        int width = newWidth;
        int height = newHeight;
        //get image type
        int numColorSpaceBands = image.getRaster().getNumBands();
        int dataType = image.getRaster().getDataBuffer().getDataType();
        if (numColorSpaceBands == 1) {
            resizedImage = RasterImageFactory.createSingleBandImage(width, height, dataType);
        } else if (numColorSpaceBands == 3) {
            resizedImage = RasterImageFactory.createRGBImage(width, height, dataType);
        } else {
            // Band counts other than 1 or 3 yield null.
            resizedImage = null;
        }
        return resizedImage;
    }

    //creates a new BufferedImage from an existing WriteableRaster object using the requested color profile
    public static BufferedImage createProfiledImage(WritableRaster raster, String profile) {
        // Wraps an existing raster with a model for the named profile. Matching is exact and
        // case-sensitive, and profile must not be null. An unrecognised name returns null and
        // leaves the raster unused.
        BufferedImage bufferedImage = null;
        if (profile.equals("sRGB") || profile.equals("sRGB")) {
            ColorSpace cs = null;
            ComponentColorModel componentColorModel = null;
            String iccProfileName = "sRGB_v4_ICC_preference.icc";
            // The profile file is looked up on the context class loader's classpath by bare name,
            // so it must sit at the resource root.
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(iccProfileName);
            ICC_Profile icc_profile;
            try {
                icc_profile = ICC_Profile.getInstance(inputStream);
                cs = new ICC_ColorSpace(icc_profile);
                inputStream.close();
                inputStream = null;
                icc_profile = null;
                ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : sRGB v4 Preference");
            } catch (IOException e) {
                ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : sRGB v4 Preference");
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                }
                // If reading the profile fails, the image still gets a colour space, the built-in
                // sRGB one.
                cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            }
            componentColorModel = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType());
            Properties p = new Properties();
            bufferedImage = new BufferedImage(componentColorModel, raster, false, p);
        } else if (profile.equals("Adobe RGB") || profile.equals("Adobe RGB")) {
            ColorSpace cs = null;
            ComponentColorModel componentColorModel = null;
            String iccProfileName = "AdobeRGB1998.icc";
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(iccProfileName);
            ICC_Profile icc_profile;
            try {
                icc_profile = ICC_Profile.getInstance(inputStream);
                cs = new ICC_ColorSpace(icc_profile);
                inputStream.close();
                inputStream = null;
                icc_profile = null;
                ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : Adobe RGB 1998");
            } catch (IOException e) {
                ConsolePanel.writeLine("ICC COLOR PROFILE : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : Adobe RGB 1998");
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                }
                // The Adobe RGB path also falls back to built-in sRGB, so a read failure silently
                // changes the colour space and only the console line records it.
                cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            }
            componentColorModel = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType());
            Properties p = new Properties();
            bufferedImage = new BufferedImage(componentColorModel, raster, false, p);
        } else if (profile.equals("Linear RGB")) {
            ICC_Profile iccProfile;
            ICC_ColorSpace linear_rgb = null;
            ComponentColorModel componentColorModel = null;
            // Linear RGB uses the platform's built-in profile, so no file is read and there is no
            // fallback branch.
            iccProfile = ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB);
            linear_rgb = new ICC_ColorSpace(iccProfile);
            ConsolePanel.writeLine("ICC COLOR PROFILE : successfully loaded icc color profile : Linear RGB");
            componentColorModel = new ComponentColorModel(linear_rgb, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType());
            Properties p = new Properties();
            bufferedImage = new BufferedImage(componentColorModel, raster, false, p);
        }
        // Null when the profile name matched none of the three branches.
        return bufferedImage;
    }
}
