package com.dalrivio.imageChannelReadWriteOperations;

import java.util.Objects;

/**
 * Fills rows [startRow, endRow) of the owner's interleaved array, reading raster bands 0 to
 * channels - 1. channels must not exceed the raster's band count.
 */
class RgbFloatRowTask implements Runnable{

    //declare variables
    private final int startRow, endRow, stride;

    //reference to parent object
    final RgbFloatLoader owner;

    /**
     * Constructor
     * @param owner, the reference to the parent object
     * @param startRow, the start row the worker must compute.
     * @param endRow, the end row the worker must compute.
     * @param stride, the number of floats per row (width * channels).
     */
    RgbFloatRowTask(RgbFloatLoader owner, int startRow, int endRow, int stride) {

        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
        this.stride = stride;
    }

    /**
     * With width 100 and 3 channels, pixel (2, 1) starts at 1 * 300 + 2 * 3 = 306, and its bands
     * fill indexes 306 to 308.
     */
    @Override
    public void run() {

        //loop through assigned rows
        for(int row = startRow; row < endRow; row++) {

            //row base for data array
            int base = row * stride;
            //loop through pixel on row
            for(int col = 0; col < owner.width; col++) {
                //pixel position in data array
                int pixel = base + col * owner.channels;
                //cycle through the image channels
                for(int ch = 0; ch < owner.channels; ch++) {
                    //load pixel into data array
                    owner.data[pixel + ch] = owner.raster.getSampleFloat(col, row, ch);
                }
            }
        }
    }
}
