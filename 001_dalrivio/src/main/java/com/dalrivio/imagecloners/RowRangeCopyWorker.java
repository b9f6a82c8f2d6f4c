/*
 * Copies one band of the owner's source image into band 0 of the owner's clone for the rows from
 * startRow up to endRow, reading width, height, band and both images from the owner, which must
 * have set them before this worker is built.
 */
package com.dalrivio.imagecloners;

import javax.swing.SwingWorker;

class RowRangeCopyWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    final OneChannelMonochromeCloneWorker owner;

    // constructor
    RowRangeCopyWorker(
            OneChannelMonochromeCloneWorker owner,
            int startRow,
            int endRow 
    ) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        // Clamps the end to the image height; a start row past the end leaves the row loop empty.
        if (this.endRow > owner.height) {
            this.endRow = owner.height;
        }
    }

    protected Void copyRows() {

        // copy over the rows listed for this instance
        for (int i = startRow; i < endRow; i++) {
            // Cancellation is checked once per row, so a cancelled worker stops only after
            // finishing the current row.
            if (isCancelled()) {
                return null;
            }
            for (int j = 0; j < owner.width; j++) {
                double value
                        = owner.source
                                .getSampleModel()
                                .getSampleDouble(
                                        j, i,
                                        owner.band,
                                        owner.source
                                                .getRaster()
                                                .getDataBuffer()
                                );
                owner.clone
                        .getSampleModel()
                        .setSample(
                                j, i,
                                0,
                                (double) value,
                                owner.clone
                                        .getRaster()
                                        .getDataBuffer()
                        );
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground() {
        return copyRows();
    }
}
