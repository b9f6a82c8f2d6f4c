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
 * Loads the pixel data of a single channel into a one dimensional int
 * channelImageData through multi-threading. The image is taken from index 1
 * of the passed object array; its height and width need to match the size of
 * the channelImageData. The channelImageData is supposed to be empty; its
 * values are modified but not reset! Channel is the band number from which
 * the data will be taken, e.g. value 0 for red. Methods from the Raster (the
 * data part of the image) are used.
 */
public class IntChannelLoader extends SwingWorker
{
	/**
	 * Package-visible so the row tasks can read them. buffer must hold at least width * height
	 * entries.
	 */
	final int height, width, channel;

	final int [] buffer;

	final WritableRaster raster;

	public IntChannelLoader (int aChannel, int [] anImageData,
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
	 * Loads the pixel data of the assigned channel into the int[] passed in
	 * the constructor. Returns null if cancelled, the filled array otherwise.
	 * Used by doInBackground and uses the IntRowWorker class, whose tasks are
	 * submitted to AstroPixelProcessor.primaryExecutor.
	 */
	protected int [] loadInts ()
	{
		if (isCancelled ())
		{
			return null;
		}

		int n = AstroPixelProcessor.threadCount;
		// workerCount must be at least 1. For height 5 and 8 workers, chunk is 1. Tasks 5 to 7
		// then get [5,5) [6,5) [7,5), which are empty ranges.
		int chunk = (height / n) + 1; // rounded up; intervals are clamped
		// to the height below
		int[][] intervals = new int[n][2]; // allocate memory

		//compute the row interval of each task
		for (int i = 0; i < n; i++)
		{
			intervals [i][0] = i * chunk;
			intervals [i][1] = (i * chunk) + chunk;

			if (intervals [i][1] > height)
			{
				intervals [i][1] = height;
			}
		}

		IntRowWorker [] tasks = new IntRowWorker [n];
		for (int process = 0; process < n; process++)
		{
			tasks [process] = new IntRowWorker (this, intervals [process][0],
					intervals [process][1]);
			// Each task covers its own row interval of the shared buffer.
			AstroPixelProcessor.primaryExecutor.submit (tasks [process]);
		}

		//get the tasks done before finishing this method.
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
				// if task is cancelled through invoking cancel()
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
					except, new String ("LoadIntegrationLayerInt"));
		}
		catch (CancellationException except)
		{
		}
	}

	@Override
	protected Object doInBackground ()
	{
		return loadInts ();
	}
}
