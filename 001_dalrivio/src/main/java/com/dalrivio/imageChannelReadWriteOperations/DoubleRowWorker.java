package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A simple SwingWorker task that reads through raster rows, extracts the data,
 * and stores it in a one dimensional array (not published anywhere, read by
 * this task's parent).
 */
class DoubleRowWorker extends SwingWorker
{
	private int startRow, endRow;

	final DoubleChannelLoader loader;

	/**
	 * Creates a new task. The loader cannot be null, otherwise a
	 * NullPointerException is thrown. If end row is larger than the raster
	 * height, end row is set to the raster height.
	 * 
	 * used by the outer class when invoking the background tasks to load the
	 * image
	 */
	DoubleRowWorker (DoubleChannelLoader byteChannelLoader, int low,
			int high)
	{
		super ();
		Objects.requireNonNull (byteChannelLoader);
		loader = byteChannelLoader;
		startRow = low;
		endRow = high;

		// Only end is clamped. A start at or beyond end gives an empty range.
		if (endRow > loader.height)
		{
			endRow = loader.height;
		}
	}

	/*
	 * Processes raster rows called by doInBackground from {@code startRow} to
	 * {@code endRow}. Does nothing if start row is not less than end row.
	 */
	protected Void processRows ()
	{
		// called by doInBackground
		for (int y = startRow; y < endRow; y++)
		{

			// Row-major layout: with width 50, pixel (3,4) goes to index 203.
			int offsetValue = y * loader.width;
			for (int x = 0; x < loader.width; x++)
			{
				// getSampleDouble needs no narrowing, so samples are stored as read.
				loader.buffer [x + offsetValue] = loader.raster.getSampleDouble (x, y,
						loader.channel);
			}
		}
		return null;
	}

	@Override
	public void done ()
	{

		try
		{
			// Cancellation and interruption are silent. A failure inside processRows is reported.
			get ();
		}
		catch (InterruptedException except)
		{
		}
		catch (ExecutionException except)
		{
			ModuleErrorDialog.showModuleError (
					except, new String ("LoadIntegrationLayerDoubleWorker"));
		}
		catch (CancellationException except)
		{
		}

	}

	@Override
	protected Object doInBackground ()
	{
		return processRows ();
	}
}
