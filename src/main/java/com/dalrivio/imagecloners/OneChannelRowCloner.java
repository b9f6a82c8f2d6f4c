/*
 * Task that copies one band of the owner's source image into band 0 of the owner's clone for rows
 * startRow to endRow-1. It takes the width, the channel and both images from the owner.
 */
package com.dalrivio.imagecloners;

import java.util.Objects;

import javax.swing.SwingWorker;

class OneChannelRowCloner extends SwingWorker<Void, Void> {
    final OneChannelMonochromeCloner owner;
    private int startRow;
    private int endRow;
    
    OneChannelRowCloner(OneChannelMonochromeCloner owner, int startRow, int endRow) {
        super();
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow=startRow;
        this.endRow=endRow;
        // Keep endRow within the owner's height so that no row past the image is touched.
        if(this.endRow>this.owner.height)this.endRow=this.owner.height;
    }
    
    protected Void cloneRows() {
        for(int y=this.startRow; y<this.endRow; y++) {
            
            // Cancellation is checked once per row, so a cancel takes effect at the next row
            // boundary.
            if(isCancelled())return null;
            
            for(int x=0; x<this.owner.width; x++) {
                double px=this.owner.sourceImage.getSampleModel().getSampleDouble(x, y, this.owner.channel, this.owner.sourceImage.getRaster().getDataBuffer());
                this.owner.cloneImage.getSampleModel().setSample(x, y, 0, px, this.owner.cloneImage.getRaster().getDataBuffer());
            }
        }  
        
        return null;
    }
    
    @Override
    protected Void doInBackground() {
        return cloneRows();
    }
}
