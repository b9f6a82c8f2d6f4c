package com.dalrivio.imageChannelReadWriteOperations;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Copies rows [startRow, endRow) of one band into owner.data at row * width + col. The loader's
 * ranges never overlap. An exception reaches the loader through its Future as ExecutionException.
 */
class FloatChannelRowTask implements Runnable{

    //declare variables
    private final int startRow, endRow;
    private final WritableRaster raster;
    //reference to parent object
    final FloatChannelLoader owner;

    /**
     * Constructor
     * @param owner, the reference to the parent object
     * @param startRow, the start row the worker must compute.
     * @param endRow, the end row the worker must compute.
     * @param raster, Reference to an image raster from BufferImage class.
     */
    FloatChannelRowTask(FloatChannelLoader owner, int startRow, int endRow, WritableRaster raster) {

        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
        // The loader passes its own raster, so the owner's width and channel describe this raster.
        this.raster = raster;
    }

    /**
     * Actual run function for using the FloatChannelRowTask class.
     * This function extracts pixel data from the assigned rows and loads them into memory.
     */
    @Override
    public void run() {

        //loop through assigned rows
        for(int row = startRow; row < endRow; row++) {
            //get row position
            int rowPosition = row * owner.width;
            //loop through row of pixels
            for(int col = 0; col < owner.width; col++) {

                owner.data[col + rowPosition] = raster.getSampleFloat(col, row, owner.channel);
            }
        }
    }
}
