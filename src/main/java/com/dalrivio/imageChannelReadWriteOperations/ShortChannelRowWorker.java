package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Copies rows [startRow, endRow) of the owner's band into the owner's short array. getSample
 * returns an int, and the cast keeps its low 16 bits, so values above 32767 come out negative.
 * Workers write disjoint index ranges.
 */
class ShortChannelRowWorker extends SwingWorker {

    //declare variables
    private int startRow, endRow;

    //reference to owning object
    final ShortChannelLoader owner;

    /**
     * Constructor
     * @param owner, the parent object.
     * @param start, the start row of the image.
     * @param end, the end row of the image.
     */
    ShortChannelRowWorker(ShortChannelLoader owner, int start, int end) {

        this.owner = Objects.requireNonNull(owner);
        this.startRow = start;
        this.endRow = end;
        // Keeps the end inside the image. The start is not clamped, so start >= end gives an empty
        // pass.
        if(this.endRow > owner.height)
            this.endRow = owner.height;
    }



    /**
     * Method readRows - reads data from the assigned rows.
     * @return Void.
     */
    protected Void readRows() {

        //Loop through each row
        for (int row = startRow; row < endRow; row++) {
            //Calculate row start
            int rowPos = row * owner.width;
            //Read each pixel in the row
            for (int col = 0; col < owner.width; col++) {
                //Extract data
                owner.data[col + rowPos] = (short)owner.raster.getSample(col, row, owner.channel);
            }
        }

        return null;
    }



    /**
     * Method done - indicates worker thread finished work.
     */
    @Override
    public void done() {

        try {

            get();
        }
        catch(InterruptedException th) {

        }
        catch(ExecutionException th) {

            // An exception thrown in readRows arrives here wrapped in ExecutionException.
            ModuleErrorDialog.showModuleError(th, new String("LoadIntegrationLayerShortWorker"));
        }
        catch(CancellationException th) {

        }
    }



    /**
     * Method doInBackground - starts worker thread.
     * @return Void.
     */
    @Override
    protected Object doInBackground() {

        return readRows();
    }
}
