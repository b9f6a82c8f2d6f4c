package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Converts rows [startRow, endRow) of every band from source into target as floats, so no rounding
 * takes place. It reads and writes one row of one band at a time.
 */
class FloatConvertTask implements Runnable {
    private final int startRow;
    private final int endRow;
    final WritableRaster source;
    final WritableRaster target;
    private final int bandCount;
    private final int width;
    private final float scale;
    private final float maxLevel;




    /**
     * Constructor to create instantiation of class
     * @param startRow       the start row of the pixels sub-set to process
     * @param endRow         the row after the last row of the pixels sub-set to process
     * @param source         the writable raster input to process pixels from
     * @param target         the writable raster output to send processed pixels to
     * @param count          the number of image bands to process
     * @param width          the width boundary to constrain the pixel processing to
     * @param scale          divide source sample by this scale factor
     * @param maxLevel       the maximum allowable pixel sample level value, float
     */
    FloatConvertTask(final FloatImageConverter  r, final int startRow, final int endRow, final WritableRaster source, final WritableRaster target,
                     final int count, final int width, final float scale, final float maxLevel)
    {
        // r is only checked for null and is not stored.
        Objects.requireNonNull(r);
        this.startRow      = startRow;
        this.endRow        = endRow;
        this.source        = source;
        this.target        = target;
        this.bandCount     = count;
        this.width         = width;
        this.scale         = scale;
        this.maxLevel      = maxLevel;
    }



    /**
     * The central run() function of the FloatConvertTask - processes the actual pixel samples
     */
    public void run() {
        float[] in    = new float[width];
        float[] out   = new float[width];
        for(int row = startRow; row < endRow; row++){
            // Checks only every 1024th row. Thread.interrupted() clears the flag, and returning
            // leaves the rest of this block unwritten in target.
            if((row & 0x3ff) == 0 && Thread.interrupted()){
                return;
            }
            for(int band = 0; band < bandCount; band++){
                float sampleValue;
                source.getSamples(0, row, width, 1, band, in);
                for(int col = 0; col < width; col++){
                    // Zero samples are written as zero without dividing. All other samples are
                    // divided by scale and clamped to 0..maxLevel.
                    if(in[col] != 0){
                        sampleValue = (in[col] / scale);
                        if (sampleValue < 0) {
                            sampleValue = 0;
                        } else if (sampleValue > maxLevel) {
                            sampleValue = maxLevel;
                        }
                        out[col] = sampleValue;
                    } else {
                        out[col] = 0;
                    }
                }
                target.setSamples(0, row, width, 1, band, out);
            }
        }
    }

}
