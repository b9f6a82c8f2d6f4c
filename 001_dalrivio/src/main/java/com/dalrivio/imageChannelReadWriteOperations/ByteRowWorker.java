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
class ByteRowWorker extends SwingWorker
{
	private int startRow, endRow;

	final ByteChannelLoader loader;

	/**
	 * Creates a new task. The loader cannot be null, otherwise a
	 * NullPointerException is thrown. If end row is larger than the raster
	 * height, end row is set to the raster height.
	 * 
	 * used by the outer class when invoking the background tasks to load the
	 * image
	 */
	ByteRowWorker (ByteChannelLoader byteChannelLoader, int start,
			int end)
	{
		super ();
		Objects.requireNonNull (byteChannelLoader);
		loader = byteChannelLoader;
		startRow = start;
		endRow = end;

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
		for (int y = startRow; y < endRow; y++)
		{
			// Row-major layout: with width 100, pixel (5,2) goes to index 205.
			int offsetValue = y * loader.width;
			for (int x = 0; x < loader.width; x++)
			{
				// getSample returns an int. The byte cast keeps the low 8 bits, so 200 is stored
				// as -56.
				loader.buffer [x + offsetValue] = (byte) loader.raster.getSample (x,
						y,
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
					except, new String ("LoadIntegrationLayerFloatWorker"));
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
