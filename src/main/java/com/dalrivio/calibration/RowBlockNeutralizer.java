/*
 * Rescales rows [startRow, endRow) of the owner's image one band at a time through the
 * WritableRaster API. It is used when the buffer is not interleaved float or ushort, and it
 * applies owner.channelScales around the pedestal with the same clamp as the buffer workers.
 */
package com.dalrivio.calibration;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

class RowBlockNeutralizer implements Runnable
{
  private final int startRow;
  private final int endRow;
  public final com.dalrivio.progresslistener.ProgressReporter 
          progress;
  final BackgroundNeutralizer owner;
  
  RowBlockNeutralizer(final BackgroundNeutralizer owner, 
          final int startRow, final int endRow)
  {
    Objects.requireNonNull(owner);
    this.owner = owner;
    this.startRow = startRow;
    this.endRow = endRow;
    progress = new com.dalrivio.progresslistener.ProgressReporter(
      new com.dalrivio.progresslistener.ConsoleProgressListener());
  }
  
  @Override
  public void run()
  {
    WritableRaster raster = ((BufferedImage)owner.args[1]).getRaster();
    // One band of one row, reused for every row and band in this block.
    float[]        samples = new float[owner.width];
    float          pedestal = (float)owner.pedestal;
    
    progress.setProgress( 1 );
    for( int y = startRow; y < endRow; y++ )
    {
      if( Thread.currentThread().isInterrupted() )
        return;
      for( int b = 0; b < owner.bands; b++ )
      {
        float multiplier = (float)owner.channelScales[b];
        // getSamples returns the band's values converted to float, whatever the underlying sample
        // type. setSample then writes each corrected value back.
        raster.getSamples(0,y,owner.width,1, b,samples);
        for( int x = 0; x < owner.width; x++ ) 
          raster.setSample( x, y, b,
            BackgroundNeutralizer.clampFloat( 
              multiplier*(samples[x]-pedestal) 
                    + pedestal, owner.maxValue) );
      }
      // Example: rows 100 to 200 at y = 150 report 1 + 98 * 0.5 = 50.
      progress.setProgress( (int)(1.0d + (98.0d * 
        (((double)(y-startRow))/((double)(endRow - startRow))))) );
    }
    progress.setProgress( 100 );
  }
}
