package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Loads the pixel data of a single channel into a one dimensional byte
 * channelImageData through multi-threading. The image is taken from index 1
 * of the passed object array; its height and width need to match the size of
 * the channelImageData. The channelImageData is supposed to be empty; its
 * values are modified but not reset! Channel is the band number from which
 * the data will be taken, e.g. value 0 for red. Methods from the Raster
 * (the data part of the image) are used.
 */
public class ByteChannelLoader extends SwingWorker
{
	/**
	 * Package-visible so ByteRowWorker reads them directly. buffer must hold at least width *
	 * height entries.
	 */
	final int height, width, channel;

	final byte[] buffer;

	final WritableRaster raster;

	public ByteChannelLoader (int channelIndex, byte [] channelImageData,
			Object[] bufferedImage)
	{
		super ();
		channel = channelIndex;
		buffer = channelImageData;
		// Only index 1 is used, and it must be a BufferedImage.
		raster = ((BufferedImage) bufferedImage [1]).getRaster ();
		height = ((BufferedImage) bufferedImage [1]).getHeight ();
		width = ((BufferedImage) bufferedImage [1]).getWidth ();
	}

	/**
	 * Loads the pixel data of the assigned channel into the one-dimensional
	 * byte array of this instance. Returns null if cancelled, the filled array
	 * otherwise. Used by doInBackground and uses the ByteRowWorker class.
	 */
	protected byte [] loadBytes ()
	{
		if (isCancelled ())
		{
			return null;
		}

		int n = AstroPixelProcessor.threadCount;
		// workerCount must be at least 1. For height 10 and 4 workers, chunk is 3: [0,3) [3,6)
		// [6,9) [9,10). For height 8, the last interval is [9,8), which processes no rows.
		int chunk = (height / n) + 1; // rounded up; intervals are clamped to the height below
		int[][] intervals = new int[n][2]; // allocate memory

		//create the intervals that separate the threads' tasks
		for (int i = 0; i < n; i++)
		{
			intervals [i][0] = i * chunk;
			intervals [i][1] = (i * chunk) + chunk;

			if (intervals [i][1] > height)
			{
				intervals [i][1] = height;
			}
		}

		ByteRowWorker [] tasks = new ByteRowWorker [n];
		// start the tasks
		for (int process = 0; process < n; process++)
		{
			tasks [process] = new ByteRowWorker (this, intervals [process][0],
					intervals [process][1]);
			// Each task writes disjoint rows of the shared buffer, so no locking is needed.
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
			catch (InterruptedException | ExecutionException
					| CancellationException except)
			{
				// Any failure cancels this loader, which triggers the cleanup below.
				cancel (true);
			}

			if (isCancelled ())
			{
				// The remaining unfinished tasks are cancelled and null is returned instead of a
				// partly filled buffer.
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
		catch (InterruptedException | CancellationException except)
		{
		}
		catch (ExecutionException except)
		{
			ModuleErrorDialog.showModuleError (
					except, new String ("LoadIntegrationLayerByte"));
		}

	}

	@Override
	protected Object doInBackground ()
	{
		return loadBytes ();
	}

}
