/*
 * Demosaics a Bayer-pattern raster as a background SwingWorker, working on the raster's own
 * backing array. doInBackground calls runDemosaic, which reads the raster size and pattern, sets
 * the four offsets of a 2x2 Bayer cell in the three-channel interleaved data, and splits the rows
 * into overlapping bands. It then picks the backing array by data type, submits one task per band
 * to the shared executor, and waits for them in submission order while reporting progress. The
 * tasks receive this worker, so its fields must be filled before submission. done() reports any
 * failure and drops the raster and array references.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: runDemosaic returns null on every path, and done() uses get() only to surface
 * exceptions.
 */
public class DemosaicAdaptiveEdgeWorker extends SwingWorker
{
	private static final double beta = 1.0D;
	private static final double upper = 1.0D;
	private static final double lower = 0D;
	
	private static final short BYTE_MASK = (short)0xff;
	/**
	 * 2^8 - 1 = 255, the largest unsigned 8-bit sample; clampToByte caps at this.
	 */
	private static final short BYTE_LEVEL = (short)(Math.pow((double)2, (double)8) - 1);

	private static final int SHORT_MASK = 0xffff;
	/**
	 * 2^16 - 1 = 65535; clampToShort caps at this.
	 */
	private static final int SHORT_LEVEL = (int)(Math.pow(2.0, 16.0) - 1 );

	static private final long INTEGER_MASK = 0xffffffffL;
	/**
	 * 2^32 - 1 = 4294967295, beyond int range, so it is held as a long; clampToInt caps at this.
	 */
	static private final long INTEGER_LEVEL = (long)(Math.pow(2.0, 32.0) - 1);

	private static final float FLOAT_LEVEL = 1.0f;
	private static final double DOUBLE_LEVEL = 1.0D;
	
	private static final double alphaByte = 1.0D;
	private static final double alphaShort =  16.0D;
	/**
	 * Package-visible, unlike the other alphas; 2^32 / 4000 is about 1,073,741.8.
	 */
	static final double alphaInteger = Math.pow(2.0, 32.0)/4000;
	private static final double alphaFloat = 0.00025D;
	private static final double alphaDouble = 0.00025D;
	
	/**
	 * Set by the constructor and cleared in done(); runDemosaic reads its size, buffer type and
	 * backing array from it.
	 */
	private WritableRaster raster;
	private String bayerPattern;
	
	private int width;
	/**
	 * Package-visible, and trimmed to an even count in runDemosaic before the row bands are
	 * computed.
	 */
	int height;
	private int dataType;
	int channels;
	/**
	 * Samples per image row: three interleaved channels times width, e.g. 3 * 4000 = 12000; the
	 * offsets below add it to step down one row.
	 */
	int rowStride;
	/**
	 * At most one of these arrays is set per run, matching the buffer type; each is the raster's
	 * backing array, and runDemosaic and done() null them afterwards.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	
	// Offsets of the Bayer cell's pixels in the interleaved RGB data
	int thirdOffset = 0;	// green
	int firstOffset = 0;	// red
	int secondOffset = 0;	// green
	int fourthOffset = 0;		// blue
	
	/**
	 * Only stores the raster and pattern name; sizes and offsets are computed when the worker
	 * runs.
	 */
	public DemosaicAdaptiveEdgeWorker(
			WritableRaster r, String bayer)
	{
		raster = r;
		bayerPattern = bayer;
	}
	/**
	 * Results live in the raster's data, and cancellation is signalled through isCancelled()
	 * rather than through the return value.
	 */
	protected Void runDemosaic()
	{
		if(isCancelled()) return null;
		setProgress(1);
		
		width = raster.getWidth();
		height = raster.getHeight();
		
		// Interpolation works on row pairs, so an odd height loses its last row.
		if(height % 2 == 1) height--;
		
		channels = 3;
		rowStride = (channels * width);
		// Any string other than the four listed leaves bPattern as RGGB, so an unknown or
		// differently cased name is demosaiced as RGGB; a null bayerPattern throws at the first
		// equals call.
		String bPattern = "RGGB";
		if( bayerPattern.equals("RGGB") ) bPattern = "RGGB";
		else if( bayerPattern.equals("GBRG") ) bPattern = "GBRG";
		else if( bayerPattern.equals("BGGR") ) bPattern = "BGGR";
		else if( bayerPattern.equals("GRBG") ) bPattern = "GRBG";
		
		if(bPattern.equals("RGGB"))                   //Parameters for RGGB
		{
			// Each offset picks a pixel and its channel: for RGGB, red is 0 (pixel 0, channel 0),
			// green is 4 (pixel 1, channel 1), green is rowStride+1 (next row, pixel 0) and blue
			// is rowStride+5 (next row, pixel 1, channel 2).
			firstOffset  = 0;
			secondOffset = channels+1;
			thirdOffset  = rowStride+1;
			fourthOffset = rowStride+channels+2;
		}
		else if(bPattern.equals("GBRG"))              //Parameters for GBRG
		{
			// GBRG puts red on the cell's second row, first pixel, and blue on the first row,
			// second pixel.
			firstOffset  = rowStride;
			secondOffset = rowStride+channels+1;
			thirdOffset  = 1;
			fourthOffset = channels+2;
		}
		else if(bPattern.equals("BGGR"))              //Parameters for BGGR
		{
			firstOffset  = rowStride+channels;
			secondOffset = rowStride+1;
			thirdOffset  = channels+1;
			fourthOffset = 2;
		}
		else if(bPattern.equals("GRBG"))              //Parameters for GRBG
		{
			firstOffset  = channels;
			secondOffset = 1;
			thirdOffset  = rowStride+channels+1;
			fourthOffset = rowStride+2;
		}
		// Chooses which backing array and task class are used below; a type outside the five
		// handled branches cancels the worker.
		dataType = raster.getDataBuffer().getDataType();
		
		int threadCount = AstroPixelProcessor.threadCount;
		// Rounded up to an even height so every band starts on a Bayer row pair: height 1000 with
		// 4 threads gives 1000/4+1 = 251, bumped to 252.
		int cellSize = (height / threadCount)+1;
		if( cellSize % 2 != 0 ) cellSize++;
		int rows[][] = new int[threadCount][2];	// Start, Stop Pairs
		for(int currThread = 0; currThread < threadCount; currThread++)
		{
			// Bands overlap by two rows on each side: with cellSize 252 they are [-2,254],
			// [250,506], [502,758] and [754,1010], so the first start is negative and the last
			// stop passes the height.
			rows[currThread][0] = currThread*cellSize-2;
			rows[currThread][1] = (currThread+1)*cellSize+2;
		}
		
		if(dataType == DataBuffer.TYPE_BYTE)
		{
			// getData() returns the buffer's live array, so the tasks work directly on the
			// raster's samples.
			byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
			ByteDemosaicTask tasks[] = null;
			tasks = new ByteDemosaicTask[threadCount];
			
			// Submit one task per band of rows
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				tasks[currThread] =
					new ByteDemosaicTask(this, rows[currThread][0], rows[currThread][1]);
				// Submission only queues the task; its completion, result, progress and
				// cancellation are then tracked through the task object itself.
				AstroPixelProcessor.primaryExecutor.submit(tasks[currThread]);
			}
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				// Waits in submission order, polling every millisecond; a later task that finishes
				// first is only collected once every earlier one is done.
				while( tasks[currThread].isDone() == false )
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// Cancel all of the worker threads and exit
						if(tasks != null)
						{
							for(int i = 0; i < threadCount; i++)
							{
								if(tasks[i] != null)
								{
									if(tasks[i].isDone() == false) tasks[i].cancel(true);
									tasks[i] = null;
								}
							}
							tasks = null;
						}
						return null;
					}
					// Only the first band drives the bar, mapped onto 35 to 95: task progress 50
					// gives 35 + 30 = 65.
					if(currThread == 0)
						setProgress((int)(35 + (tasks[currThread].getProgress() * .60)) );
				}
				try
				{
					// get() rethrows a task's failure as ExecutionException, and clearing the slot
					// afterwards keeps the cleanup loops from cancelling finished tasks.
					tasks[currThread].get();
					tasks[currThread] = null;
				}
				catch(InterruptedException e) { cancel(true); }
				catch(ExecutionException e)
				{
					// The error is shown before cancelling, so the later isCancelled() check stops
					// the remaining tasks.
					ModuleErrorDialog.showModuleError(
						e, new String("ByteAdaptiveEdgeDemosaicWorker") );
					cancel(true);
				}
				catch(CancellationException e) { cancel(true); }
				// Reached both after a task failure and after an outside cancel of this worker;
				// either way the unfinished bands are cancelled and the loop stops.
				if(isCancelled())
				{
					if(tasks != null)
					{
						for(int i = 0; i < threadCount; i++)
						{
							if(tasks[i] != null)
							{
								if(tasks[i].isDone() == false) tasks[i].cancel(true);
								tasks[i] = null;
							}
						}
						tasks = null;
					}
					return null;
				}
			}
			tasks = null;
		}
		else if((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT) )
		{
			
			// TYPE_USHORT and TYPE_SHORT both back onto a short[], so both go to
			// ShortDemosaicTask.
			if(dataType == DataBuffer.TYPE_USHORT)
				shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
			else if(dataType == DataBuffer.TYPE_SHORT)
				shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
			ShortDemosaicTask tasks[] = null;
			tasks = new ShortDemosaicTask[threadCount];
			
			// Submit one task per band of rows
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				tasks[currThread] = new ShortDemosaicTask(this, rows[currThread][0], rows[currThread][1]);
				AstroPixelProcessor.primaryExecutor.submit(tasks[currThread]);
			}
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				while( tasks[currThread].isDone() == false )
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// Cancel all of the worker threads and exit
						if(tasks != null)
						{
							for(int i = 0; i < threadCount; i++)
							{
								if(tasks[i] != null)
								{
									if(tasks[i].isDone() == false) tasks[i].cancel(true);
									tasks[i] = null;
								}
							}
							tasks = null;
						}
						return null;
					}
					if(currThread == 0)
						setProgress((int)(35 + (tasks[currThread].getProgress() * .60)) );
				}
				try
				{
					tasks[currThread].get();
					tasks[currThread] = null;
				}
				catch(InterruptedException e) { cancel(true); }
				catch(ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(
						e, new String("ShortAdaptiveEdgeDemosaicWorker") );
					cancel(true);
				}
				catch(CancellationException e) { cancel(true); }
				if(isCancelled())
				{
					if(tasks != null)
					{
						for(int i = 0; i < threadCount; i++)
						{
							if(tasks[i] != null)
							{
								if(tasks[i].isDone() == false) tasks[i].cancel(true);
								tasks[i] = null;
							}
						}
						tasks = null;
					}
					return null;
				}
			}
			tasks = null;
		}
		else if(dataType == DataBuffer.TYPE_INT)
		{
			// Same submit-and-wait sequence as the byte branch, with the int[] array and
			// IntegerDemosaicTask.
			intData = ((DataBufferInt)raster.getDataBuffer()).getData();
			IntegerDemosaicTask tasks[] = null;
			tasks = new IntegerDemosaicTask[threadCount];
			
			// Submit one task per band of rows
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				tasks[currThread] = new IntegerDemosaicTask(this, rows[currThread][0], rows[currThread][1]);
				AstroPixelProcessor.primaryExecutor.submit(tasks[currThread]);
			}
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				while( tasks[currThread].isDone() == false )
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// Cancel all of the worker threads and exit
						if(tasks != null)
						{
							for(int i = 0; i < threadCount; i++)
							{
								if(tasks[i] != null)
								{
									if(tasks[i].isDone() == false) tasks[i].cancel(true);
									tasks[i] = null;
								}
							}
							tasks = null;
						}
						return null;
					}
					if(currThread == 0)
						setProgress((int)(35 + (tasks[currThread].getProgress() * .60)) );
				}
				try
				{
					tasks[currThread].get();
					tasks[currThread] = null;
				}
				catch(InterruptedException e) { cancel(true); }
				catch(ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(
						e, new String("IntegerAdaptiveEdgeDemosaicWorker") );
					cancel(true);
				}
				catch(CancellationException e) { cancel(true); }
				if(isCancelled())
				{
					if(tasks != null)
					{
						for(int i = 0; i < threadCount; i++)
						{
							if(tasks[i] != null)
							{
								if(tasks[i].isDone() == false) tasks[i].cancel(true);
								tasks[i] = null;
							}
						}
						tasks = null;
					}
					return null;
				}
			}
			tasks = null;
		}
		else if(dataType == DataBuffer.TYPE_FLOAT)
		{
			// Same sequence for float[] samples with FloatDemosaicTask.
			floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
			FloatDemosaicTask tasks[] = null;
			tasks = new FloatDemosaicTask[threadCount];
			
			// Submit one task per band of rows
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				tasks[currThread] =
					new FloatDemosaicTask(this, rows[currThread][0], rows[currThread][1]);
				AstroPixelProcessor.primaryExecutor.submit(tasks[currThread]);
			}
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				while( tasks[currThread].isDone() == false )
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// Cancel all of the worker threads and exit
						if(tasks != null)
						{
							for(int i = 0; i < threadCount; i++)
							{
								if(tasks[i] != null)
								{
									if(tasks[i].isDone() == false) tasks[i].cancel(true);
									tasks[i] = null;
								}
							}
							tasks = null;
						}
						return null;
					}
					if(currThread == 0)
						setProgress((int)(35 + (tasks[currThread].getProgress() * .60)) );
				}
				try
				{
					tasks[currThread].get();
					tasks[currThread] = null;
				}
				catch(InterruptedException e) { cancel(true); }
				catch(ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(
						e, new String("FloatAdaptiveEdgeDemosaicWorker") );
					cancel(true);
				}
				catch(CancellationException e) { cancel(true); }
				if(isCancelled())
				{
					if(tasks != null)
					{
						for(int i = 0; i < threadCount; i++)
						{
							if(tasks[i] != null)
							{
								if(tasks[i].isDone() == false) tasks[i].cancel(true);
								tasks[i] = null;
							}
						}
						tasks = null;
					}
					return null;
				}
			}
			tasks = null;
		}
		else if(dataType == DataBuffer.TYPE_DOUBLE)
		{
			// Same sequence for double[] samples with DoubleDemosaicTask.
			doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
			DoubleDemosaicTask tasks[] = null;
			tasks = new DoubleDemosaicTask[threadCount];
			
			// Submit one task per band of rows
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				tasks[currThread] =
					new DoubleDemosaicTask(this, rows[currThread][0], rows[currThread][1]);
				AstroPixelProcessor.primaryExecutor.submit(tasks[currThread]);
			}
			for(int currThread = 0; currThread < threadCount; currThread++)
			{
				while( tasks[currThread].isDone() == false )
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// Cancel all of the worker threads and exit
						if(tasks != null)
						{
							for(int i = 0; i < threadCount; i++)
							{
								if(tasks[i] != null)
								{
									if(tasks[i].isDone() == false) tasks[i].cancel(true);
									tasks[i] = null;
								}
							}
							tasks = null;
						}
						return null;
					}
					if(currThread == 0)
						setProgress((int)(35 + (tasks[currThread].getProgress() * .60)) );
				}
				try
				{
					tasks[currThread].get();
					tasks[currThread] = null;
				}
				catch(InterruptedException e) { cancel(true); }
				catch(ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(
						e, new String("DoubleAdaptiveEdgeDemosaicWorker") );
					cancel(true);
				}
				catch(CancellationException e) { cancel(true); }
				if(isCancelled())
				{
					if(tasks != null)
					{
						for(int i = 0; i < threadCount; i++)
						{
							if(tasks[i] != null)
							{
								if(tasks[i].isDone() == false) tasks[i].cancel(true);
								tasks[i] = null;
							}
						}
						tasks = null;
					}
					return null;
				}
			}
			tasks = null;
		}
		else cancel(true);
		
		// Also catches the unsupported-type case, which cancelled above without submitting any
		// task.
		if(isCancelled()) return null;
		// Drops the array references once every task has been collected, so the worker no longer
		// holds the raster's data.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;
		
		if(isCancelled()) return null;
		// Reached only when every band completed without cancellation.
		setProgress(100);
		
		return null;
	}
	// Routines for clamping values to the data type's range and converting them
	
	static byte clampToByte(double value)
	{
		// Clamps into 0..255, then narrows through int: 200 becomes the byte -56, whose low eight
		// bits still read back as 200.
		if(value > BYTE_LEVEL) value = (double)BYTE_LEVEL;
		if(value < 0) value = 0;
		return (byte)(int)value;
	}
	static short clampToShort(double value)
	{
		// Same pattern for 0..65535: 40000 narrows to the short -25536, whose 16 bits read back
		// unsigned as 40000.
		if(value > SHORT_LEVEL) value = (double)SHORT_LEVEL;
		if(value < 0) value = 0;
		return (short)(int)value;
	}
	static int clampToInt(double value)
	{
		// The long cast keeps values up to 4294967295 intact before narrowing: 3e9 becomes the int
		// -1294967296, whose 32 bits read back unsigned as 3000000000.
		if(value > INTEGER_LEVEL) value = (double)INTEGER_LEVEL;
		if(value < 0) value = 0;
		return (int)(long)value;
	}
	static float clampToFloat(double value, double maxLevel)
	{
		// The float and double variants take the upper bound from the caller instead of a fixed
		// level.
		if(value > maxLevel) value = maxLevel;
		if(value < 0) value = 0;
		return ((float)value);
	}
	static double clampToDouble(double value, double maxLevel)
	{
		if(value > maxLevel) value = maxLevel;
		if(value < 0) value = 0;
		return (value);
	}
	
	@Override
	protected Object doInBackground()
	{
		// Runs off the Swing event thread; progress updates from runDemosaic reach listeners
		// through setProgress.
		return runDemosaic();
	}
	
	@Override
	public void done()
	{
		// get() rethrows any exception from doInBackground; interruption and cancellation are
		// ignored here, and only an ExecutionException opens the error dialog.
		try { get(); }
		catch(InterruptedException e) { }
		catch(ExecutionException e)
		{
			ModuleErrorDialog.showModuleError(
			e, new String("DemosaicAdaptiveEdge") );
		}
		catch(CancellationException e) { }
		// Releases the raster and the arrays in every outcome, including the cancelled paths that
		// returned before the clearing in runDemosaic.
		raster = null;
		bayerPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}
}
