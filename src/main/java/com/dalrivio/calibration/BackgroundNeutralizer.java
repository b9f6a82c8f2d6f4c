/*
 * Rescales the colour channels of the image in args[1] in place so that every channel's sky
 * background rises to the level of the brightest one, while the pedestal read from args[48] stays
 * fixed. In calibration mode the caller supplies the per-band background levels. In neutralization
 * mode run measures them first with a NormalizationCalculator on the tertiary executor. For
 * three-band images run derives channelScales and multipliers, then splits the pixels into blocks
 * handled concurrently by FloatBufferNeutralizer, ShortBufferNeutralizer or RowBlockNeutralizer,
 * depending on the buffer layout. Those workers read bands, width, maxValue, pedestal,
 * channelScales and multipliers from this object, so these fields must all be set before any
 * worker is submitted.
 */
package com.dalrivio.calibration;

import java.awt.image.BufferedImage;

public class BackgroundNeutralizer implements Runnable{
	/**
	 * Shared argument array: index 1 holds the BufferedImage that is modified in place, index 48
	 * an optional Double pedestal, and index 28 receives the resulting background values in
	 * calibration mode.
	 */
	final Object[] args;
	/**
	 * Per-band background levels, indexed by band, so when bands is 3 the array needs at least
	 * three entries. In calibration mode the constructor fills it. Otherwise run fills it from the
	 * analysis results, and the row-block path clears it when it finishes.
	 */
	private double[] background;
	
	/**
	 * Band count of the image raster, set at the start of run and read by the workers.
	 */
	int bands;
        int width;
        private final boolean isBackgroundCalibration;
        /**
         * Upper clamp bound for every rescaled sample, taken from the image statistics.
         */
        double maxValue;
        /**
         * Per-band gains in double precision, used by RowBlockNeutralizer.
         */
        double[] channelScales;
        /**
         * The same gains computed in float arithmetic, used by the float and ushort buffer
         * workers; they can differ from channelScales in the last digits.
         */
        float[] multipliers;
        /**
         * Level that rescaling pivots on: each sample v becomes (v - pedestal) * gain + pedestal,
         * so a sample equal to the pedestal never moves.
         */
        double pedestal;
        float floatPedestal;
        private final String logPrefix;
		/**
		 * Progress of the whole operation, on a 1 to 100 scale.
		 */
		public final com.dalrivio.progresslistener.ProgressReporter progress;
	
	/**
	 * Neutralization mode: the background is measured during run.
	 */
	public BackgroundNeutralizer(final Object[] args){
                logPrefix = "TOOLS: Background Neutralizer: ";
		this.args = args;
		background = null;
		isBackgroundCalibration = false;
		progress = new com.dalrivio.progresslistener.ProgressReporter(
				new com.dalrivio.progresslistener.ConsoleProgressListener());
	}
	
	/**
	 * Calibration mode: the caller's background levels are used as given, and the results are
	 * saved into args[28].
	 */
	public BackgroundNeutralizer(final Object[] args, final double[] background){
                logPrefix = "TOOLS: Background Calibrator: ";
		this.args = args;
		this.background = background;
		isBackgroundCalibration = true;
		progress = new com.dalrivio.progresslistener.ProgressReporter(
				new com.dalrivio.progresslistener.ConsoleProgressListener());
	}

	@Override
	public void run() {
		progress.setProgress( 1 );

		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "starting...");
		bands = ((BufferedImage)args[1]).getRaster().getNumBands();
		final double[] backgroundValues = new double[bands];
		pedestal = 0.0d;
		// A missing pedestal means 0. A non-null entry must be a Double, or the cast throws
		// ClassCastException.
		if(  args[48] != null ) 
                    pedestal = (Double)args[48];
                floatPedestal = (float)pedestal;
		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "adaptive pedestal " + com.dalrivio.tools.RoundingUtil.roundToPrecision(pedestal) );
		if( isBackgroundCalibration == false ){
                final String locationEstimator,scaleEstimator;
			locationEstimator = com.dalrivio.astropixelprocessor.AstroPixelProcessor.locationEstimators[1];
			scaleEstimator = com.dalrivio.astropixelprocessor.AstroPixelProcessor.scaleEstimators[0];
                        
			progress.setProgress( 5 );
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "analysing for location/sky background...");
			// Blocks until the analysis finishes; only row 0 of its result is used, as one
			// background level per band.
			final java.util.concurrent.Future<double[][]> future = 
					com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit( 
					new com.dalrivio.backgroundAnalysis.NormalizationCalculator(
                                                args,null, locationEstimator, scaleEstimator, false, -1, -1, -1, true, 32, null, true)
                                                        );
			double[][] results = null;
			// Every failure sets the interrupt flag, so the check just below returns before
			// results, which is still null, can be read.
			try{
				results = future.get();
			}
			catch( java.util.concurrent.CancellationException e ){
				Thread.currentThread().interrupt();
			}
			catch( InterruptedException e ){
				Thread.currentThread().interrupt();
			}
			catch( java.util.concurrent.ExecutionException e ){
				com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LokationAndScaleEstimateWorker");
                                Thread.currentThread().interrupt();
			}
			final double[] locationValues = null;
			if( Thread.currentThread().isInterrupted() ) return;
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "found location/sky background values...");
			background = results[0];
			final double[] skyValues = null;
		}

		// Only three-band images are rescaled. A single band just records its background, and any
		// other band count leaves backgroundValues all zero.
		if( bands == 3 ){
			final int height;

			height = ((BufferedImage)args[1]).getHeight();
			width = ((BufferedImage)args[1]).getWidth();
			maxValue = com.dalrivio.statistics.Statistics.maxImageValue(args);
			progress.setProgress( 50 );

			//find h, the highest "location" of the image, then  
			//find the multipliers for the three bands, that will
			// bring all three to the value of h
			double h;
			// Example: background {120, 100, 80} with pedestal 20 gives h = 100 and gains 1.0,
			// 1.25 and about 1.667. Every band's background then becomes 120, so the brightest
			// band keeps a gain of 1. A band whose background equals the pedestal would divide by
			// zero.
			h = findMax(background) - pedestal;
			channelScales = new double[3];
			for( int i = 0; i < bands; i++ ){
				channelScales[i] = h/( background[i] - pedestal );
                                // Each band's background after rescaling is h + pedestal, which
                                // equals the highest original background.
                                backgroundValues[i] = h + pedestal;
			}
			multipliers = new float[3];
			for( int i = 0; i < bands; i++ )
				multipliers[i] = (float)h/( ((float)background[i]) - floatPedestal );

			if( isBackgroundCalibration ){
                            if( pedestal == 0.0d )
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "applying background calibration...");
                            else
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "applying background calibration with correction for adaptive pedestal...");
                        }
			else{
                            if( pedestal == 0.0d )
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "applying background neutralization...");
                            else
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "applying background neutralization with correction for adaptive pedestal...");
                        }
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "multipliers: " + 
				com.dalrivio.astropixelprocessor.AstroPixelProcessor.numberFormat.format(multipliers[0]) + " " +
   				com.dalrivio.astropixelprocessor.AstroPixelProcessor.numberFormat.format(multipliers[1]) + " " +
   				com.dalrivio.astropixelprocessor.AstroPixelProcessor.numberFormat.format(multipliers[2]) );

			final int cores = com.dalrivio.astropixelprocessor.AstroPixelProcessor.noProcAvailable;

			// In java.awt.image.DataBuffer, type 4 is TYPE_FLOAT and type 1 is TYPE_USHORT. The
			// pixel-interleaved model keeps the three samples of each pixel next to each other in
			// one array, which is what the buffer workers rely on.
			final int sampleFormat = ((BufferedImage)args[1]).getRaster().getDataBuffer().getDataType();
			final boolean hasInterleavedSamples = ((BufferedImage)args[1]).getRaster().getSampleModel() 
					instanceof 
					java.awt.image.PixelInterleavedSampleModel;

			if( (sampleFormat == 4) && true == hasInterleavedSamples ){
				final float[] samples = ((java.awt.image.DataBufferFloat)
						((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
				// Example: 30 samples over 4 cores gives 30/4 + 1 = 8, which is rounded up to 9.
				// The ranges are then [0,9], [9,18], [18,27] and [27,30]. Every block starts on a
				// pixel boundary, and blocks past the end are clamped to the array length, so they
				// can be empty.
				int blockLen = samples.length;
				blockLen = blockLen/cores + 1;
				// keep whole RGB pixels inside each block
                                while( (blockLen % 3) != 0 )
					blockLen++;

				final int[][] ranges = new int[cores][2];
				for( int i = 0; i < cores; i++ ){
					ranges[i][0] = i*blockLen;
					ranges[i][1] = i*blockLen + blockLen;
					if( ranges[i][0] > samples.length ) ranges[i][0] = samples.length;
					if( ranges[i][1] > samples.length ) ranges[i][1] = samples.length;
				}
				final FloatBufferNeutralizer[] findFloatMinMaxAverageWorkers =
						new FloatBufferNeutralizer[cores];
				final java.util.concurrent.Future[] findFloatMinMaxAverage =
						new java.util.concurrent.Future[cores];
				for( int i = 0; i < cores; i++ ){
					findFloatMinMaxAverageWorkers[i] = new FloatBufferNeutralizer(this,ranges[i][0],ranges[i][1],samples);
					findFloatMinMaxAverage[i] = com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(
									findFloatMinMaxAverageWorkers[i] );
				}
				// Polls each future every millisecond. Only the first worker's progress is shown,
				// mapped onto 50 to 99. An interrupt while sleeping cancels all unfinished workers
				// and returns without saving anything.
				for( int i = 0; i < cores; i++ ){
					while( findFloatMinMaxAverage[i].isDone() == false ){
						try { Thread.sleep( 1 ); }
						catch( InterruptedException e ){
							if( findFloatMinMaxAverage != null ){
								for( int k = 0; k < cores; k++ )
									if( findFloatMinMaxAverage[k] != null ){
										if( findFloatMinMaxAverage[k].isDone() == false )
											findFloatMinMaxAverage[k].cancel( true );
										findFloatMinMaxAverageWorkers[k] = null;
										findFloatMinMaxAverage[k] = null;
									}
							}
							return;
						}
						if( i == 0 ){
							final int p = (int)(50.0d+( 0.49d * (double)
									findFloatMinMaxAverageWorkers[i].progress.getProgress() ) );
							progress.setProgress( p );
						}
					}
					// get rethrows a worker failure. The interrupt flag set here makes the next
					// sleep throw at once if a later worker is still running, which cancels the
					// rest, and the final check in run also returns early.
					try{ findFloatMinMaxAverage[i].get();
					findFloatMinMaxAverageWorkers[i] = null;
					findFloatMinMaxAverage[i] = null;
					}
					catch( java.util.concurrent.CancellationException e ){
						Thread.currentThread().interrupt();
					}
					catch( InterruptedException e ){
						Thread.currentThread().interrupt();
					}
					catch( java.util.concurrent.ExecutionException e ){
						com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "NormalizeFloatBufferImageWorker");
                                                Thread.currentThread().interrupt();
					}
				}
			}
			else if( (sampleFormat == 1) && true == hasInterleavedSamples ){
				final short[] samples = ((java.awt.image.DataBufferUShort)
						((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
				int blockLen = samples.length;
				blockLen = blockLen/cores + 1;
				while( (blockLen % 3) != 0 )
					blockLen++;

				final int[][] ranges = new int[cores][2];
				for( int i = 0; i < cores; i++ ){
					ranges[i][0] = i*blockLen;
					ranges[i][1] = i*blockLen + blockLen;
					if( ranges[i][0] > samples.length ) ranges[i][0] = samples.length;
					if( ranges[i][1] > samples.length ) ranges[i][1] = samples.length;
				}
				final ShortBufferNeutralizer[] findShortMinMaxAverageWorkers =
						new ShortBufferNeutralizer[cores];
				final java.util.concurrent.Future[] findShortMinMaxAverage =
						new java.util.concurrent.Future[cores];
				for( int i = 0; i < cores; i++ ){
					findShortMinMaxAverageWorkers[i] = new ShortBufferNeutralizer(this,ranges[i][0],ranges[i][1],samples);
					findShortMinMaxAverage[i] = com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(
							findShortMinMaxAverageWorkers[i] );
				}
				for( int i = 0; i < cores; i++ ){
					while( findShortMinMaxAverage[i].isDone() == false ){
						try { Thread.sleep( 1 ); }
						catch( InterruptedException e ){
							if( findShortMinMaxAverage != null ){
								for( int k = 0; k < cores; k++ )
									if( findShortMinMaxAverage[k] != null ){
										if( findShortMinMaxAverage[k].isDone() == false )
											findShortMinMaxAverage[k].cancel( true );
										findShortMinMaxAverage[k] = null;
									}
							}
							return;
						}
						if( i == 0 ){
							final int p = (int)(50.0d+( 0.49d * (double)
									findShortMinMaxAverageWorkers[i].progress.getProgress() ) );
							progress.setProgress( p );
						}
					}
					try{ findShortMinMaxAverage[i].get();
					findShortMinMaxAverageWorkers[i] = null;
					}
					catch( java.util.concurrent.CancellationException e ){
						Thread.currentThread().interrupt();
					}
					catch( InterruptedException e ){
						Thread.currentThread().interrupt();
					}
					catch( java.util.concurrent.ExecutionException e ){
						com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "NeutralizeOnShortBufferWorker");
                                                Thread.currentThread().interrupt();
					}
				}
			}
			else{
				// Splits rows as evenly as possible, giving one extra row to the first h_rem
				// blocks. Example: height 10 over 4 cores gives [0,3], [3,6], [6,8] and [8,10].
				int h_cores, h_rem;
				h_cores = height/cores;
				h_rem = height % cores;
				final int[][] ranges = new int[cores][2];
				// The loop stops at the first block that reaches the last row, so no empty workers
				// are created. Example: height 2 over 4 cores gives [0,1] and [1,2], so
				// neededCores is 2.
				int neededCores = 1;
				for( int i = 0; i < cores;i++ ){
					if( i == 0 ) ranges[i][0] = 0;
					else ranges[i][0] = ranges[i-1][1];
					if( h_rem > 0 ){
						ranges[i][1] = ranges[i][0] + h_cores + 1;
						h_rem--;
					}
					else ranges[i][1] = ranges[i][0] + h_cores;
					if( ranges[i][1] == height ){
						neededCores = i+1; break;
					}
				}
				progress.setProgress( 55 );
				final RowBlockNeutralizer[] findMinMaxAverageWorkers = 
						new RowBlockNeutralizer[neededCores];
				final java.util.concurrent.Future[] findMinMaxAverage =
						new java.util.concurrent.Future[neededCores];
				for( int i = 0; i < neededCores; i++ ){
					findMinMaxAverageWorkers[i] = new RowBlockNeutralizer(this,ranges[i][0],ranges[i][1]);
					findMinMaxAverage[i] = com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(
							findMinMaxAverageWorkers[i] );
				}
				for( int i = 0; i < neededCores; i++ ){
					// Unlike the buffer paths, an interrupt during sleep is re-flagged and then
					// checked, and that check cancels every unfinished worker.
					while( findMinMaxAverage[i].isDone() == false ){
						try { Thread.sleep( 1 ); }
						catch( InterruptedException e ){ Thread.currentThread().interrupt(); }
						if( Thread.currentThread().isInterrupted() ){
							for( int k = 0; k < neededCores; k++ ){
								if( (findMinMaxAverage[k] != null) && (findMinMaxAverage[k].isDone() == false) )
									findMinMaxAverage[k].cancel( true );
								findMinMaxAverageWorkers[k] = null;
								findMinMaxAverage[k] = null;
							}
							return;
						}
						if( i == 0 ){
							final int p = (int)(50.0d+( 0.49d * (double)
									findMinMaxAverageWorkers[i].progress.getProgress() ) );
							progress.setProgress( p );
						}
					}
					try{ findMinMaxAverage[i].get();
					findMinMaxAverageWorkers[i] = null;
					}
					catch( java.util.concurrent.CancellationException e ){
						Thread.currentThread().interrupt();
					}
					catch( InterruptedException e ){
						Thread.currentThread().interrupt();
					}
					catch( java.util.concurrent.ExecutionException e ){
						com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "NeutralizeInBlockWorker");
                                                Thread.currentThread().interrupt();
					}
				}
				background = null;
			}
		}
		else if( bands == 1 ){
			// Single-band images are not rescaled; their recorded background is simply the band's
			// own level.
			backgroundValues[0] = findMax(background) - pedestal + pedestal;
		}

		// Interrupted or failed runs return here, so args[28] keeps its previous value.
		if( Thread.currentThread().isInterrupted() ) return;
		if( isBackgroundCalibration ){
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "saving calibrated background values in metadata...");
			args[28] = backgroundValues;
		}

		progress.setProgress( 100 );
		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(logPrefix + "finished successfully...");
	}
        
	/**
	 * Limits a sample to the range 0 to maxColorComponentValue. NaN fails both comparisons, so it
	 * is returned unchanged.
	 */
	static float clampFloat( float colorComponentValue, final double maxColorComponentValue ){
            final float totalValue;
            if( colorComponentValue > maxColorComponentValue )
                colorComponentValue = (float)maxColorComponentValue;
            else if( colorComponentValue < 0.0f )
                colorComponentValue = 0.0f;
            totalValue = colorComponentValue;
            return totalValue;
	}
        
        /**
         * Clamps the value, then narrows it to short by truncation. Values above 32767 wrap to
         * negative shorts, which the unsigned mask reads back as the original value: 40000 is
         * stored as -25536 and reads back as 40000.
         */
        static short clampShort( float colorComponentValue, final double maxColorComponentValue ){
            final short totalValue;
            if( colorComponentValue > maxColorComponentValue )
                colorComponentValue = (short)maxColorComponentValue;
            else if( colorComponentValue < 0.0f )
                colorComponentValue = (short)0;
            totalValue = (short)colorComponentValue;
            return totalValue;
        }
	
	/**
	 * Linear scan for the largest entry. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	private static double findMax(final double[] values)
	{
	  int length = values.length;
	  double highest = values[0];
	  int i = 1;
	  while (i < length)
	  {
	    if (values[i] > highest) {
	      highest = values[i];
	    }
	    i++;
	  }
	  return highest;
	}
}
