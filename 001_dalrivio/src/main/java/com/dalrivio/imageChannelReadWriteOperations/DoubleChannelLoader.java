package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * 
 * Loads the pixel data of a single channel into a one dimensional double
 * channelImageData through multi-threading. The image is taken from index 1
 * of the passed object array; its height and width need to match the size of
 * the channelImageData. The channelImageData is supposed to be empty; its
 * values are modified but not reset! Channel is the band number from which
 * the data will be taken, e.g. value 0 for red. Methods from the Raster (the
 * data part of the image) are used.
 */
public class DoubleChannelLoader extends SwingWorker
{
	/**
	 * Package-visible so DoubleRowWorker reads them directly. buffer must hold at least width *
	 * height entries.
	 */
	final int height, width, channel;

	final double [] buffer;

	final WritableRaster raster;

	public DoubleChannelLoader (int aChannel, double [] anImageData,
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
	 * Loads the pixel data of the assigned channel into the one-dimensional
	 * double array of this instance. Returns null if cancelled, the filled
	 * array otherwise. Used by doInBackground and uses the DoubleRowWorker class.
	 */
	protected double [] loadDoubles ()
	{
		if (isCancelled ())
		{
			return null;
		}

		int n = AstroPixelProcessor.threadCount;
		// workerCount must be at least 1. For height 10 and 3 workers, chunk is 4: [0,4) [4,8)
		// [8,10).
		int chunk = (height / n) + 1; // rounded up; intervals are clamped
										// to the height below
		int[][] intervals = new int[n][2]; // allocate memory

		for (int i = 0; i < n; i++)
		{
			intervals [i][0] = i * chunk;
			intervals [i][1] = (i * chunk) + chunk;

			if (intervals [i][1] > height)
			{
				intervals [i][1] = height;
			}
		}

		DoubleRowWorker [] tasks = new DoubleRowWorker [n];
		for (int process = 0; process < n; process++)
		{
			tasks [process] = new DoubleRowWorker (this, intervals [process][0],
					intervals [process][1]);
			// Each task writes disjoint rows of the shared buffer, so no locking is needed.
			AstroPixelProcessor.primaryExecutor.submit (tasks [process]);
		}

		for (int i = 0; i < n; i++)
		{

			try
			{
				// Tasks are awaited in submit order. Finished ones are nulled so the cleanup below
				// skips them.
				tasks [i].get ();
				tasks [i] = null;
			}
			catch (InterruptedException except)
			{
				// Interruption, task failure and task cancellation all cancel this loader, which
				// triggers the cleanup below.
				cancel (true);
			}
			catch (ExecutionException except)
			{
				cancel (true);
			}
			catch (CancellationException except)
			{
				cancel (true);
			}
			if (isCancelled ())
			{
				// Unfinished tasks are cancelled and null is returned instead of a partly filled
				// buffer.
				if (tasks != null)
				{
					for (int task = 0; task < n; task++)
					{
						if (tasks [task] != null)
						{
							if (!tasks [task].isDone ())
							{
								tasks [task].cancel (true);
							}
							tasks [task] = null;
						}
					}
				}
				tasks = null;
					return null;
			}

		}
		tasks = null;

		// This is the same array passed to the constructor, now filled.
		return buffer;
	}

	@Override
	public void done ()
	{
		try
		{
			// Cancellation and interruption are silent. Only an execution failure is reported.
			get ();
		}
		catch (InterruptedException except)
		{
		}
		catch (ExecutionException except)
		{
			ModuleErrorDialog.showModuleError (
					except, new String ("LoadIntegrationLayerDouble"));
		}
		catch (CancellationException except)
		{
		}
	}

	@Override
	protected Object doInBackground ()
	{
		return loadDoubles ();
	}
}
