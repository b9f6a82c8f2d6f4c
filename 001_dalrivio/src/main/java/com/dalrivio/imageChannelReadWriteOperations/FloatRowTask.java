package com.dalrivio.imageChannelReadWriteOperations;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * A Runnable that reads through raster rows, extracts the data,
 * and stores it in a one dimensional array (not published anywhere, read by
 * this task's parent).
 */
class FloatRowTask implements Runnable
{
	/**
	 * endRow is not clamped here. The intervals from FloatChannelLoader never exceed height.
	 */
	private final int startRow, endRow;
	
	private final WritableRaster raster;

	final FloatChannelLoader loader;

	/**
	 * Creates a new task. The loader cannot be null, otherwise a
	 * NullPointerException is thrown.
	 * 
	 * used by the outer class when invoking the background tasks to load the
	 * image
	 */
	FloatRowTask (FloatChannelLoader floatChannelLoader, int low,
			int high, WritableRaster wr)
	{
		super ();
		Objects.requireNonNull (floatChannelLoader);
		loader = floatChannelLoader;
		startRow = low;
		endRow = high;
		raster = wr;
	}

	/*
	 * Processes raster rows from {@code startRow} to {@code endRow}. Does
	 * nothing if start row is not less than end row.
	 */
	@Override
	public void run ()
	{
		for (int y = startRow; y < endRow; y++)
		{
			// Row-major layout: with width 8, pixel (1,2) goes to index 17.
			int yRow = y * loader.width;
			for (int x = 0; x < loader.width; x++)
			{
				loader.buffer [x + yRow] = raster.getSampleFloat (x, y,
						loader.channel);
			}
		}	
	}
	
}
