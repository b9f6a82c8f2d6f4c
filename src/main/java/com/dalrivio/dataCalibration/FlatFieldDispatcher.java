/*
 * Applies a flat-field calibration frame to a target image. It splits the rows into one contiguous
 * range per configured thread, runs the ranges on the shared secondary executor, and blocks until
 * all of them finish. Both inputs are Object arrays whose element 1 holds the BufferedImage, and
 * the calibration array's element 5 holds the per-band weights. run() first fills the
 * package-visible width, height and band-count fields that every row task reads, so tasks must
 * only be created after that. Interleaved float or unsigned-short images go to array-based row
 * tasks, and any other layout goes to Raster-based SwingWorkers. An interrupt or a failed task
 * cancels the rest and ends run() early.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class FlatFieldDispatcher implements Runnable
{
	private static final int SHORT_MASK = 0xFFFF;
	/**
	 * Shared with every row task and worker; the target image in element 1 is modified in place.
	 */
	final Object target[], calibration[];
	/**
	 * Set by run(), not the constructor, so they stay zero until run() starts.
	 */
	int width, height, bandsTarget, bandsCalibration;
	final double scale;
	final double weights[];
	/**
	 * Float copy of the weights for the array-based tasks, made once here rather than per pixel.
	 */
	final float[] floatWeights;
	
	@SuppressWarnings("exports")
	public FlatFieldDispatcher(Object[] target, Object[] calibration, double scale)
	{
		this.target = target;
		this.calibration = calibration;
		
		weights = (double[]) calibration[5];
		floatWeights = new float[weights.length];
		for (int index = 0; index < weights.length; index++)
			floatWeights[index] = (float) weights[index];
		this.scale = scale;
	}

	@Override
	public void run()
	{
		int dataType = ((BufferedImage) target[1]).getRaster().getDataBuffer().getDataType();
		boolean targetInterleaved = ((BufferedImage) target[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean calibInterleaved = ((BufferedImage) calibration[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
			
		width = ((BufferedImage) target[1]).getSampleModel().getWidth();
		height = ((BufferedImage) target[1]).getSampleModel().getHeight();
		bandsTarget = ((BufferedImage)target[1]).getRaster().getNumBands();
		bandsCalibration = ((BufferedImage)calibration[1]).getRaster().getNumBands();
		
		int threadCount = AstroPixelProcessor.threadCount;
		// The +1 makes chunk * threadCount cover every row. Example: height 1000 on 8 threads
		// gives chunk 126, so the last range is 882..1008, cut to 1000. With height 10 on 16
		// threads, every range from 10 on has an end at or below its start and does nothing.
		int chunk = (height / threadCount)+1;
		final int[][] ranges = new int[threadCount][2];
		for (int t = 0; t < threadCount; t++)
		{
			ranges[t][0] = t * chunk;
			ranges[t][1] = (t * chunk) + chunk;
			if (ranges[t][1] > height)
				ranges[t][1] = height;
		}
		
		// The float path also requires a float calibration buffer; the ushort path tests only the
		// target's data type and casts the calibration buffer to the same class. Both arrays are
		// indexed as interleaved, with a row stride of width times bands.
		if (dataType == DataBuffer.TYPE_FLOAT && targetInterleaved && calibInterleaved
				&& ((BufferedImage) calibration[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT)
		{
			// getData returns the buffer's backing array, so the tasks write straight into the
			// target image.
			float[] targetData = ((DataBufferFloat)((BufferedImage) target[1]).getRaster().getDataBuffer()).getData();
			float[] calibData = ((DataBufferFloat)((BufferedImage) calibration[1]).getRaster().getDataBuffer()).getData();
			
			List<Future<?>> futures = new ArrayList<>();
			for (int t = 0; t < threadCount; t++)
			{
				futures.add(AstroPixelProcessor.secondaryExecutor.submit(new FloatFlatRowTask(this, ranges[t][0], ranges[t][1],targetData, calibData)));
			}

			// Wait until all tasks finish
			for (Future<?> future : futures)
			{
				// Tasks are awaited in submission order. Any exception here, whether a task error,
				// a cancellation or an interrupt of this thread, sets this thread's interrupt
				// flag. That flag then cancels every unfinished task and returns without waiting
				// further; rows already finished stay corrected.
				try
				{
					future.get(); // blocks until the task is done
				}
				catch (InterruptedException | CancellationException | ExecutionException e)
				{
					// The flag stays set when run() returns, so the calling thread still reports
					// the interrupt.
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted())
				{
					for (Future<?> nestedFuture : futures)
					{
						if (nestedFuture != null)
						{
							if (!nestedFuture.isDone())
								nestedFuture.cancel(true);
							nestedFuture = null;
						}
					}
					return;
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_USHORT && targetInterleaved && calibInterleaved)
		{
			// The samples are signed Java shorts; the row task masks them with 0xFFFF to read them
			// as 0..65535.
			short[] targetData = ((DataBufferUShort)((BufferedImage) target[1]).getRaster().getDataBuffer()).getData();
			short[] calibData = ((DataBufferUShort)((BufferedImage) calibration[1]).getRaster().getDataBuffer()).getData();
			
			List<Future<?>> futures = new ArrayList<>();
			for (int t = 0; t < threadCount; t++)
			{
				futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ShortFlatRowTask(this, ranges[t][0], ranges[t][1],targetData, calibData)));
			}

			// Wait until all tasks finish
			for (Future<?> future : futures)
			{
				try
				{
					future.get(); // blocks until the task is done
				}
				catch (InterruptedException | CancellationException | ExecutionException e)
				{
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted())
				{
					for (Future<?> nestedFuture : futures)
					{
						if (nestedFuture != null)
						{
							if (!nestedFuture.isDone())
								nestedFuture.cancel(true);
							nestedFuture = null;
						}
					}
					return;
				}
			}
		}
		else
		{
			// Raster-based fallback. Each SwingWorker is submitted as a Runnable and then awaited
			// through its own Future methods.
			BufferedImageFlatWorker workers[] = new BufferedImageFlatWorker[threadCount];
			for (int t = 0; t < threadCount; t++)
			{
				workers[t] = new BufferedImageFlatWorker(this, ranges[t][0], ranges[t][1]);
				AstroPixelProcessor.secondaryExecutor.submit(workers[t]);
			}
			for (int t = 0; t < threadCount; t++)
			{
				// Polls each worker in order with 1 ms sleeps. An interrupt during the sleep
				// cancels every unfinished worker, restores the interrupt flag that the exception
				// cleared, and returns.
				while (!workers[t].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException IE)
					{
						if (workers != null)
						{
							for (int k = 0; k < threadCount; k++)
							{
								if (workers[k] != null)
								{
									if (!workers[k].isDone())
										workers[k].cancel(true);
									workers[k] = null;
								}
							}
							workers = null;
						}
						Thread.currentThread().interrupt();
						return;
					}
				}
				try
				{
					// Worker errors surface here as ExecutionException; any exception sets the
					// interrupt flag and leads to the cancel-all below.
					workers[t].get();
					workers[t] = null;
				}
				catch (InterruptedException | CancellationException | ExecutionException e)
				{
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted())
				{
					if (workers != null)
					{
						for (int k = 0; k < threadCount; k++)
						{
							if (workers[k] != null)
							{
								if (!workers[k].isDone())
									workers[k].cancel(true);
								workers[k] = null;
							}
						}
						workers = null;
					}
					return;
				}
			}
			workers = null;
		}
	}
}
