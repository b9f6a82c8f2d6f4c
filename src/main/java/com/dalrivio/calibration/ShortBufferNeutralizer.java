/*
 * Same pivot-and-scale step as the float worker, applied to an interleaved unsigned 16-bit RGB
 * array. Each slice [startIndex, endIndex) is rescaled in place with owner.multipliers, and each
 * result is clamped to between 0 and owner.maxValue and then stored as a short.
 */
package com.dalrivio.calibration;

import java.util.Objects;

class ShortBufferNeutralizer implements Runnable
{
  private final int startIndex;
  private final int endIndex;
  final short[]                samples;
  public final com.dalrivio.progresslistener.ProgressReporter 
      progress;
  final BackgroundNeutralizer owner;
  
  public ShortBufferNeutralizer(final BackgroundNeutralizer owner,
          final int startIndex, final int endIndex, final short[] samples){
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
    // Starts on a pixel boundary, so each step covers exactly one RGB pixel.
    for( int index = startIndex; index < endIndex; index += 3 )
    {
      // Because index steps by 3 from a multiple of 3, this runs only at multiples of 3000.
      if( (index % 1000) == 0 )
      {
        if( Thread.currentThread().isInterrupted() )
          return;
        i = (int)(1 + ( 98.0f * (index-startIndex) / len));
        progress.setProgress( i );
      }
      multiplier1 = owner.multipliers[0];
      multiplier2 = owner.multipliers[1];
      multiplier3 = owner.multipliers[2];
      // Masking reads the stored short as unsigned: a stored -1 becomes 65535 before the pedestal
      // is subtracted.
      value = (((samples[index] & SHORT_MASK)-pedestal)*multiplier1)+pedestal;
      samples[index] = BackgroundNeutralizer.clampShort( value, owner.maxValue );
      value = (((samples[index+1] & SHORT_MASK)-pedestal)*multiplier2)+pedestal;
      samples[index+1] = BackgroundNeutralizer.clampShort( value, owner.maxValue );
      value = (((samples[index+2] & SHORT_MASK)-pedestal)*multiplier3)+pedestal;
      samples[index+2] = BackgroundNeutralizer.clampShort( value, owner.maxValue );
    }
    progress.setProgress( i );
  }
  /**
   * Keeps the low 16 bits, turning a signed short into its unsigned value.
   */
  private static final int SHORT_MASK = 0x0000FFFF;
}
