/*
 * Applies the owner's three float multipliers in place to one slice [startIndex, endIndex) of an
 * interleaved float RGB sample array. Each sample v becomes (v - pedestal) * m + pedestal, clamped
 * to between 0 and owner.maxValue. BackgroundNeutralizer runs several of these on disjoint slices
 * at once and polls the progress field.
 */
package com.dalrivio.calibration;

import java.util.Objects;

class FloatBufferNeutralizer implements Runnable
{
  private final int startIndex;
  private final int endIndex;
  final float[]                samples;
  public final com.dalrivio.progresslistener.ProgressReporter 
      progress;
  final BackgroundNeutralizer owner;

  public FloatBufferNeutralizer(final BackgroundNeutralizer owner,
          final int startIndex, final int endIndex, final float[] samples){
    Objects.requireNonNull(owner);
    this.owner = owner;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.samples = samples;
    progress = new com.dalrivio.progresslistener.ProgressReporter(
      new com.dalrivio.progresslistener.ConsoleProgressListener());
  }

  @Override
  public void run()
  {
    
    int i = 1;
    progress.setProgress( i );
    final float pedestal = owner.floatPedestal;
    final float len = endIndex-startIndex;
    float value;
    float multiplier1 = 0.0f;
    float multiplier2 = 0.0f;
    float multiplier3 = 0.0f;
    // startIndex is a multiple of 3, so index, index+1 and index+2 are always the three channels
    // of one pixel.
    for( int index = startIndex; index < endIndex; index += 3 )
    {
      // Because index is always a multiple of 3, this condition is true only at multiples of 3000.
      // The interrupt check and the progress update are limited to those points.
      if( (index % 1000) == 0 )
      {
        if( Thread.currentThread().isInterrupted() )
          return;
         // Maps the position within the slice onto 1 to 99.
         i =	(int)( 1 + ( 98.0f * (index-startIndex) / len));
         progress.setProgress( i );
      }

      multiplier1 = owner.multipliers[0];
      multiplier2 = owner.multipliers[1];
      multiplier3 = owner.multipliers[2];

      value = ((samples[index]-pedestal)*multiplier1)+pedestal;
      samples[index] = BackgroundNeutralizer.clampFloat( value, owner.maxValue );
      value = ((samples[index+1]-pedestal)*multiplier2)+pedestal;
      samples[index+1] = BackgroundNeutralizer.clampFloat( value, owner.maxValue );
      value = ((samples[index+2]-pedestal)*multiplier3)+pedestal;
      samples[index+2] = BackgroundNeutralizer.clampFloat( value, owner.maxValue );
    }
    // Reports the last computed value, not 100.
    progress.setProgress( i );
  }

}
