package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 
 * Loads the pixel data of a single channel into a one dimensional float
 * channelImageData through multi-threading. The image is taken from index 1
 * of the passed object array; its height and width need to match the size of
 * the channelImageData. The channelImageData is supposed to be empty; its
 * values are modified but not reset! Channel is the band number from which
 * the data will be taken, e.g. value 0 for red. Methods from the Raster (the
 * data part of the image) are used.
 */
public class FloatChannelLoader implements Callable
{
	private final int height;

	/**
	 * Package-visible so FloatRowTask reads them directly. buffer must hold at least width *
	 * height entries.
	 */
	final int width, channel;
	
	final float [] buffer;
	
	private final WritableRaster raster;

	public FloatChannelLoader (int aChannel, float [] anImageData,
			Object[] dataArray)
	{
		super ();
		channel = aChannel;
		buffer = anImageData;
		// Only index 1 is used, and it must be a BufferedImage.
		raster = ((BufferedImage) dataArray [1]).getRaster ();
		height = ((BufferedImage) dataArray [1]).getHeight ();
		width = ((BufferedImage) dataArray [1]).getWidth ();
	}

	/**
	 * Loads the pixel data of the assigned channel into the float[] passed in
	 * the constructor. The rows are split over FloatRowTask runnables that are
	 * submitted to AstroPixelProcessor.tertiaryExecutor. Used by call; always returns
	 * null.
	 */
	
	public Void loadFloats ()
	{
		int n = AstroPixelProcessor.threadCount;
		
		// For height 10 and 4 workers: base 2, remainder 2, giving [0,3) [3,6) [6,8) [8,10).
		int baseAmount = height / n;
		int remainder = height % n;
		int[][] intervals = new int[n][2]; // allocate memory.
		int amountOfTasks = 1;

		//compute the row interval of each task
		for (int i = 0; i < n; i++)
		{
			if (i == 0)
			{
				intervals [i][0] = 0;
			}
			else
			{
				intervals [i][0] = intervals [i - 1][1];
			}

			// distribute remainders among the first processes: each of
			// them takes one extra row
			if (remainder > 0)
			{
				intervals [i][1] = intervals [i][0] + baseAmount + 1;
				remainder--;
			}
			else
			{
				intervals [i][1] = intervals [i][0] + baseAmount;
			}

			// Splitting stops at the first interval that reaches height. For height 2 and 4
			// workers, only [0,1) and [1,2) run. For height 0, one empty task runs.
			if (intervals [i][1] == height)
			{
				amountOfTasks = i + 1;
				break;
			}
		}

		List<Future<?>> futures = new ArrayList<>();

		for (int process = 0; process < amountOfTasks; process++)
		{
			// The raster is passed to each task explicitly. Each task writes disjoint rows.
			futures.add (AstroPixelProcessor.tertiaryExecutor.submit (
					new FloatRowTask (this, intervals [process][0],
					intervals [process][1], raster)));
		}

		//get the tasks done before finishing this method.
		for (Future<?> future : futures)
		{
			try
			{
				future.get ();
			}
			catch (InterruptedException | CancellationException exception)
			{
				// Restoring the interrupt flag makes the check below stop waiting. The flag stays
				// set for the caller.
				Thread.currentThread ().interrupt ();
			}
			catch (ExecutionException exception)
			{
				// A failed task is reported and then handled like an interruption.
				Thread.currentThread ().interrupt ();
				ModuleErrorDialog.showModuleError(exception,
						"LoadImageChannelToOneDFloatArray");
			}

			if (Thread.currentThread ().isInterrupted ())
			{
				for (int task = 0; task < amountOfTasks; task++)
				{
					Future<?> pending = futures.get (task);
					if (pending != null)
					{
						if (!pending.isDone ())
						{
							pending.cancel (true);
						}
					}
				}

				// Returns without waiting for the remaining futures.
				return null;
			}

			future = null;
		}

		return null;
	}
	
	@Override
	public Object call ()
	{
		// Always null. The result is the buffer passed to the constructor.
		return loadFloats ();
	}
}
