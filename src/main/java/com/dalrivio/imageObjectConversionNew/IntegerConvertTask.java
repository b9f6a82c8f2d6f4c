package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Converts rows [startRow, endRow) of every band from source into target, dividing by scale and
 * clamping to 0..integerLevel. Zero samples stay zero. It reads and writes one row of one band at
 * a time.
 */
class IntegerConvertTask implements Runnable {
        private final int startRow;
        private final int endRow;
        final WritableRaster source;
        final WritableRaster target;
        private final int bandCount;
        private final int width;
        private final double scale;


    /**
     * Constructor to create instantiation of class IntegerConvertTask
     *
     * @param startRow  the start row of the pixels sub-set to process
     * @param endRow    the row after the last row of the pixels sub-set to process
     * @param source  the writable raster input to process pixels from
     * @param target the writable raster output to send processed pixels to
     * @param count  the number of image bands to process
     * @param width     the width boundary to constrain the pixel processing to
     * @param scale    divide source sample by this scale factor
     */
    public IntegerConvertTask(final IntegerImageConverter  r, final int startRow, final int endRow, final WritableRaster source, final WritableRaster target, final int count,
                              final int width, final double scale)
        {
            // r is only checked for null and is not stored.
            Objects.requireNonNull(r);
            this.startRow  = startRow;
            this.endRow    = endRow;
            this.source    = source;
            this.target    = target;
            this.bandCount = count;
            this.width     = width;
            this.scale     = scale;
        }


    /**
     * The central run() function of the IntegerConvertTask - processes the actual pixel samples
     */
    public void run() {
            float[] in    = new float[width];
            int[] out     = new int[width];
            for(int row = startRow; row < endRow; row++){
                // Checks only every 1024th row. Thread.interrupted() clears the flag, and
                // returning leaves the remaining rows of this block unwritten in target.
                if((row & 0x3ff) == 0 && Thread.interrupted()){
                    return;
                }
                for(int band = 0; band < bandCount; band++){
                    double sampleValue;
                    source.getSamples(0, row, width, 1, band, in);
                    for(int col = 0; col < width; col++){
                        if(in[col] != 0){
                            sampleValue = (in[col] / scale);
                            if (sampleValue < 0) {
                                sampleValue = 0;
                            } else if (sampleValue > IntegerImageConverter.integerLevel) {
                                sampleValue = IntegerImageConverter.integerLevel;
                            }
                            // values above the signed range are stored as their unsigned 32 bit pattern
                            if(sampleValue > Integer.MAX_VALUE){
                                sampleValue -= IntegerImageConverter.INTEGER_LEVEL2;
                            }
                            out[col] = (int) sampleValue;
                        } else {
                            out[col] = 0;
                        }
                    }
                    target.setSamples(0, row, width, 1, band, out);
                }
            }
        }
}
