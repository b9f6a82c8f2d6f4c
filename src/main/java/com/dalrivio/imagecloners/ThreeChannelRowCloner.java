/*
 * Task that fills rows startRow to endRow-1 of the owner's single-band clone with a scaled mean of
 * the source's three bands, clamped to the owner's ceiling.
 */
package com.dalrivio.imagecloners;

import java.util.Objects;

import javax.swing.SwingWorker;

class ThreeChannelRowCloner extends SwingWorker<Void, Void> {
    
    final ThreeChannelMonochromeWorker owner;
    private int startRow;
    private int endRow;
    
    ThreeChannelRowCloner(ThreeChannelMonochromeWorker owner, int startRow, int endRow) {
        super();
        
        Objects.requireNonNull(owner);
        
        this.owner = owner;
        this.startRow=startRow;
        this.endRow=endRow;
        // Keep endRow within the owner's height.
        if(this.endRow>this.owner.height)this.endRow=this.owner.height;
    }
    
    protected Void cloneRows() {
        for(int y=this.startRow; y<this.endRow; y++) {
            
            // Checked once per row, so a cancel takes effect at the next row boundary.
            if(isCancelled())return null;
            
            for(int x=0; x<this.owner.width; x++) {
                // Bands 0, 1 and 2 are read directly; the owner only starts these tasks when the
                // source has exactly three bands.
                double redChannel=this.owner.sourceImage.getSampleModel().getSampleDouble(x, y, 0, this.owner.sourceImage.getRaster().getDataBuffer());
                double greenChannel=this.owner.sourceImage.getSampleModel().getSampleDouble(x, y, 1, this.owner.sourceImage.getRaster().getDataBuffer());
                double blueChannel=this.owner.sourceImage.getSampleModel().getSampleDouble(x, y, 2, this.owner.sourceImage.getRaster().getDataBuffer());
                
                //average only the non-zero channels
                double averageChannel=0.0;
                // Zero-valued bands are left out of both the sum and the count. For example, red
                // 100, green 0 and blue 50 with redScale 1.2 and blueScale 0.8 give (120+40)/2 =
                // 80.
                int colorChannelsToAverage=0;
                if (redChannel!=0.0) {
                    //scale the red channel
                    averageChannel=averageChannel+this.owner.redScale*redChannel;
                    colorChannelsToAverage++;
                }
                if (greenChannel!=0.0) {
                    averageChannel=averageChannel+greenChannel;
                    colorChannelsToAverage++;
                }
                if(blueChannel!=0.0) {
                    //scale the blue channel
                    averageChannel=averageChannel+this.owner.blueScale*blueChannel;
                    colorChannelsToAverage++;
                }
                // When all three bands are zero, nothing is written. Otherwise the mean passes
                // through the owner's clamp to the range 0 to maxValue.
                if(colorChannelsToAverage>0) this.owner.cloneImage.getSampleModel().setSample(x, y, 0, this.owner.clamp(averageChannel/colorChannelsToAverage), this.owner.cloneImage.getRaster().getDataBuffer());
                //a zero at the given pixel location in the clone will be set by default initialization
            }
        }  
        
        return null;
    }
    
    @Override
    protected Void doInBackground() {
        return cloneRows();
    }
}
