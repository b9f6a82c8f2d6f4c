/*
 * Runs a demosaic pass over a three-channel raster in the background as a SwingWorker. The caller
 * passes a raster and a Bayer pattern name. demosaic trims the height to an even row count and
 * works out where each colour role sits inside a 2×2 block for that pattern. It then splits the
 * rows into overlapping bands and hands each band to a worker class chosen by the raster's
 * DataBuffer type. Each band worker gets this object, and the geometry, offsets and typed sample
 * array are all set before any band is submitted. Progress moves from 1, through 35–95 while band
 * 0 is awaited, to 100. done reports failures and drops all references.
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
 * Raw SwingWorker: doInBackground returns Object and demosaic always returns null, so get() yields
 * nothing and only serves to rethrow failures.
 */
public class DemosaicOIIIWorker extends SwingWorker
{
	private WritableRaster raster;
	private String bayerPattern;

	private int width;
	int height; // Trimmed to an even value.
	private int dataType;
	/**
	 * Set to 3 in demosaic whatever the raster's band count; rowStride and every offset are
	 * computed from it.
	 */
	int channels; 
	int rowStride; // Samples per row (channels * width).
	
	/**
	 * Only the array matching the raster's data type is filled. It is the raster's own backing
	 * array from getData, so any write through it changes the raster in place. TYPE_SHORT and
	 * TYPE_USHORT both use shortData.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;

    // Constants for data type levels.
	private static final short BYTE_MASK = (short) 0xFF;
	/**
	 * Full-scale levels are 255, 65535 and 4294967295. The last is held in a long because it
	 * exceeds Integer.MAX_VALUE.
	 */
	static final short BYTE_LEVEL = (short) (Math.pow(2,8) - 1.0);
	/**
	 * 0xFFFF recovers the unsigned value of a stored short, so a stored -1 reads as 65535;
	 * INTEGER_MASK does the same for an int through a long.
	 */
	private static final int SHORT_MASK = 0xFFFF;
	static final int SHORT_LEVEL = (int) (Math.pow(2,16) - 1.0);
	private static final long INTEGER_MASK = 0xffffffffL;
	static final long INTEGER_LEVEL = (long) (Math.pow(2,32) - 1.0);
	private static final float FLOAT_LEVEL = (float) (1.0);
	private static final double DOUBLE_LEVEL = 1.0;
	private static final double alphaByte = 1.0;
	private static final double alphaShort = 16.0;
	/**
	 * 2^32/4000, about 1073741.8, while the float and double entries are 1/4000.
	 */
	static final double alphaInteger = Math.pow(2,32)/4000.0;
	private static final double alphaFloat = 1.0/4000.0;
	private static final double alphaDouble = 1.0/4000.0;
	
	private static final double beta = 1.0;
	private static final double upper = 1.0;
	private static final double lower = 0.0;
	
	// Offsets of the Bayer sample positions.
 	int offsetBottomLeft = 0;
 	int offsetTopLeft    = 0;
 	int offsetTopRight   = 0;
 	int offsetBottomRight= 0;

	// Constructor.
	public DemosaicOIIIWorker(WritableRaster inputRaster,String inputBayerPattern)
	{
		// Only stores the inputs; geometry and offsets are computed when demosaic runs on the
		// background thread.
		raster = inputRaster;
		bayerPattern = inputBayerPattern;
	}
	
	// This is the primary routine for the debayer, it delegates tasks to the appropriate
	// worker class by data type.
	protected Void demosaic()
	{
		// A worker cancelled before it starts does nothing and returns null.
		if (!isCancelled())
		{	
			setProgress(1);
		    width = raster.getWidth();
		    height = raster.getHeight();

		    // An odd last row is left out so every 2×2 block is complete, e.g. 1001 rows become
		    // 1000. The raster itself keeps its real height.
		    if (height % 2 == 1)
		    	{ height = height - 1; }

		    channels = 3;
		    rowStride = channels * width;
		    // Names that match none of the four, including lowercase ones, keep this RGGB default.
		    // A null name throws NullPointerException below, which done sees as an
		    // ExecutionException.
		    String pattern = "RGGB";
		    
		    // Map patterns below.
		    if (bayerPattern.equals("RGGB"))
		    	{ pattern = "RGGB"; }
		    else if (bayerPattern.equals("GBRG")) 
		    	{ pattern = "GBRG"; }
		    else if (bayerPattern.equals("BGGR")) 
		    	{ pattern = "BGGR"; }
		    else if (bayerPattern.equals("GRBG")) 
		    	{ pattern = "GRBG"; }

			// Each offset is row*rowStride + column*channels + channel within the 2×2 block. The
			// names mark the channel role, not the position: TopLeft always lands on channel 0,
			// TopRight and BottomLeft on channel 1, BottomRight on channel 2. For RGGB with width
			// 100 (rowStride 300) they are 0, 4, 301 and 305.
			if (pattern.equals("RGGB"))
			{
			    offsetTopLeft = 0;
			    offsetTopRight = channels + 1;
			    offsetBottomLeft = rowStride + 1;
			    offsetBottomRight = rowStride + channels + 2;
			}
			else if (pattern.equals("GBRG"))
			  {
			    // GBRG uses channel 0 at pixel (0,1), channel 1 at (1,1) and (0,0), and channel 2
			    // at (1,0), as (column,row).
			    offsetTopLeft = rowStride;
			    offsetTopRight = rowStride + channels + 1;
			    offsetBottomLeft = 1;
			    offsetBottomRight = channels + 2;
			  }
			else if (pattern.equals("BGGR"))
			  {
			    // BGGR uses channel 0 at (1,1), channel 1 at (0,1) and (1,0), and channel 2 at
			    // (0,0).
			    offsetTopLeft = rowStride + channels;
			    offsetTopRight = rowStride + 1;
			    offsetBottomLeft = channels + 1;
			    offsetBottomRight = 2;
			  }
			else if (pattern.equals("GRBG"))
			  {
			    // GRBG uses channel 0 at (1,0), channel 1 at (0,0) and (1,1), and channel 2 at
			    // (0,1).
			    offsetTopLeft = channels;
			    offsetTopRight = 1;
			    offsetBottomLeft = rowStride + channels + 1;
			    offsetBottomRight = rowStride + 2;
			  }
			// Read once here to pick both the typed array and the worker class.
			dataType = raster.getDataBuffer().getDataType();

			// Build the subViews
			int maxWorkerNumber = AstroPixelProcessor.threadCount;
			// The +1 makes threadCount bands reach past the last row, and rounding up to even
			// keeps each band on a Bayer row pair. With 1000 rows and 4 threads, 1000/4+1 = 251,
			// which rounds to 252.
			int linesToProcess  = ((height) / maxWorkerNumber) + 1;
			if ((linesToProcess % 2) != 0)
				{ linesToProcess += 1; }
			int[][] subViews = new int[maxWorkerNumber][2];
			for (int i=0;i<maxWorkerNumber;i++)
			{
				// Each band is widened by 2 rows on each side, so neighbours overlap by 4 rows and
				// the outer ends fall outside the image. With 252 lines and 1000 rows the bands
				// are [-2,254], [250,506], [502,758] and [754,1010]. Starts stay even because
				// linesToProcess is even.
				subViews[i][0] = (i)*(linesToProcess) - 2;
				subViews[i][1] = (i+1)*(linesToProcess)+ 2;
			}

			if (dataType == DataBuffer.TYPE_BYTE)
			{
			  byteData = ((DataBufferByte) raster.getDataBuffer()).getData();
			  ByteDemosaicWorker[] bdw   = new ByteDemosaicWorker[maxWorkerNumber];
			  
			  for (int i=0;i<maxWorkerNumber;i++)
			  {
				  bdw[i] = new ByteDemosaicWorker(this,subViews[i][0],subViews[i][1]);
				  // Every band is queued before any is awaited, so the bands run in parallel on
				  // the shared executor.
				  AstroPixelProcessor.primaryExecutor.submit(bdw[i]);
			  }
			  
			  for (int i=0;i<maxWorkerNumber;i++)
			  {
					// Bands are joined in order by polling isDone every millisecond. Only band 0's
					// progress is shown, mapped from 0–100 to 35–95, so 50 gives 65.
					while (bdw[i].isDone()==false)
					{ 
						try { Thread.sleep(1); }
						catch (InterruptedException e)
						{
							// An interrupt during the sleep cancels every unfinished band and
							// returns at once, without marking this worker cancelled.
							if (bdw != null)
							{
								for (int j=0;j<maxWorkerNumber;j++)
								{
									if (bdw[j] != null)
									{
										if (bdw[j].isDone()==false) { bdw[j].cancel(true); }
										bdw[j] = null;
									}
								}
								bdw = null;
							}
							return null; 
						}
						if (i == 0)
							{ setProgress((int)(35.0 + (0.60 * (double)(bdw[i].getProgress())))); } //Map from 35 to 95.
					}
					// get rethrows a band's failure or cancellation. Either one cancels this
					// worker, and an ExecutionException also shows a dialog naming the band type.
					try { bdw[i].get();
					// Clearing the slot releases the finished band and makes the cleanup below
					// skip it.
					bdw[i] = null; }
					catch (InterruptedException e) { this.cancel(true); }
					catch (ExecutionException e) 
					{ ModuleErrorDialog.showModuleError(e, new String("ByteOIIIDemosaicWorker")); 
					this.cancel(true); 
					}
					catch (CancellationException e) {this.cancel(true); }
					// Checked after every join, so a cancel of this worker, from here or from
					// outside, stops the remaining bands before they are awaited.
					if (isCancelled() == true)
					{
						if (bdw != null) 
						{ 
							for (int j=0;j<maxWorkerNumber;j++)
							{
								if (bdw[j] != null)
								{
									if (bdw[j].isDone()==false) { bdw[j].cancel(true); }
									bdw[j] = null;
								}
							}
							bdw = null; 
						}
						return null; 
					}
			  }
			}
			else if ( (dataType == DataBuffer.TYPE_USHORT) |
					  (dataType == DataBuffer.TYPE_SHORT) )
			{
			  // Signed and unsigned shorts share one array and one worker class.
			  if (dataType == DataBuffer.TYPE_USHORT)
			  {
			    shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
			  }
			  else if (dataType == DataBuffer.TYPE_SHORT)
			  {
			    shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
			  }

			  ShortDemosaicWorker2[] sdw = new ShortDemosaicWorker2[maxWorkerNumber];
			  
			  for (int i=0;i<maxWorkerNumber;i++)
			  {
				  sdw[i] = new ShortDemosaicWorker2(this,subViews[i][0],subViews[i][1]);
				  AstroPixelProcessor.primaryExecutor.submit(sdw[i]);
			  }
			  
			  for (int i=0;i<maxWorkerNumber;i++)
			  {
					// Join, progress and cancel handling here and in the int, float and double
					// branches matches the byte branch.
					while (sdw[i].isDone()==false)
					{ 
						try { Thread.sleep(1); }
						catch (InterruptedException e) 
						{
							if (sdw != null)
							{
								for (int j=0;j<maxWorkerNumber;j++)
								{
									if (sdw[j] != null)
									{
										if (sdw[j].isDone()==false) { sdw[j].cancel(true); }
										sdw[j] = null;
									}
								}
								sdw = null;
							}
							return null; 
						}
						if (i == 0)
							{ setProgress((int)(35.0 + (0.60 * (double)(sdw[i].getProgress())))); } //Map from 35 to 95.
					}
					try { sdw[i].get();
					sdw[i] = null; }
					catch (InterruptedException e) { this.cancel(true); }
					catch (ExecutionException e) 
					{ ModuleErrorDialog.showModuleError(e, new String("ShortOIIIDemosaicWorker")); 
					this.cancel(true); 
					}
					catch (CancellationException e) {this.cancel(true); }
					if (isCancelled() == true)
					{
						if (sdw != null) 
						{ 
							for (int j=0;j<maxWorkerNumber;j++)
							{
								if (sdw[j] != null)
								{
									if (sdw[j].isDone()==false) { sdw[j].cancel(true); }
									sdw[j] = null;
								}
							}
							sdw = null; 
						}
						return null; 
					}
			  }
			}
			else if (dataType == DataBuffer.TYPE_INT)
			{
				  intData = ((DataBufferInt)raster.getDataBuffer()).getData();
				  IntegerDemosaicWorker2[] idw = new IntegerDemosaicWorker2[maxWorkerNumber];
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
					  idw[i] = new IntegerDemosaicWorker2(this,subViews[i][0],subViews[i][1]);
					  AstroPixelProcessor.primaryExecutor.submit(idw[i]);
				  }
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
						while (idw[i].isDone()==false)
						{ 
							try { Thread.sleep(1); }
							catch (InterruptedException e) 
							{
								if (idw != null)
								{
									for (int j=0;j<maxWorkerNumber;j++)
									{
										if (idw[j] != null)
										{
											if (idw[j].isDone()==false) { idw[j].cancel(true); }
											idw[j] = null;
										}
									}
									idw = null;
								}
								return null; 
							}
							if (i == 0)
								{ setProgress((int)(35.0 + (0.60 * (double)(idw[i].getProgress())))); } //Map from 35 to 95.
						}
						try { idw[i].get();
						idw[i] = null; }
						catch (InterruptedException e) { this.cancel(true); }
						catch (ExecutionException e) 
						{ ModuleErrorDialog.showModuleError(e, new String("IntegerOIIIDemosaicWorker")); 
						this.cancel(true); 
						}
						catch (CancellationException e) {this.cancel(true); }
						if (isCancelled() == true)
						{
							if (idw != null) 
							{ 
								for (int j=0;j<maxWorkerNumber;j++)
								{
									if (idw[j] != null)
									{
										if (idw[j].isDone()==false) { idw[j].cancel(true); }
										idw[j] = null;
									}
								}
								idw = null; 
							}
							return null; 
						}
				  }
			}
			else if (dataType == DataBuffer.TYPE_FLOAT)
			{
				  floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
				  FloatDemosaicWorker[] fdw = new FloatDemosaicWorker[maxWorkerNumber];
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
					  fdw[i] = new FloatDemosaicWorker(this,subViews[i][0],subViews[i][1]);
					  AstroPixelProcessor.primaryExecutor.submit(fdw[i]);
				  }
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
						while (fdw[i].isDone()==false)
						{ 
							try { Thread.sleep(1); }
							catch (InterruptedException e) 
							{
								if (fdw != null)
								{
									for (int j=0;j<maxWorkerNumber;j++)
									{
										if (fdw[j] != null)
										{
											if (fdw[j].isDone()==false) { fdw[j].cancel(true); }
											fdw[j] = null;
										}
									}
									fdw = null;
								}
								return null; 
							}
							if (i == 0)
								{ setProgress((int)(35.0 + (0.60 * (double)(fdw[i].getProgress())))); } //Map from 35 to 95.
						}
						try { fdw[i].get();
						fdw[i] = null; }
						catch (InterruptedException e) { this.cancel(true); }
						catch (ExecutionException e) 
						{ ModuleErrorDialog.showModuleError(e, new String("FloatOIIIDemosaicWorker")); 
						this.cancel(true); 
						}
						catch (CancellationException e) {this.cancel(true); }
						if (isCancelled() == true)
						{
							if (fdw != null) 
							{ 
								for (int j=0;j<maxWorkerNumber;j++)
								{
									if (fdw[j] != null)
									{
										if (fdw[j].isDone()==false) { fdw[j].cancel(true); }
										fdw[j] = null;
									}
								}
								fdw = null; 
							}
							return null; 
						}
				  }
			}
			else if (dataType == DataBuffer.TYPE_DOUBLE)
			{
				  doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
				  DoubleDemosaicWorker[] ddw = new DoubleDemosaicWorker[maxWorkerNumber];
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
					  ddw[i] = new DoubleDemosaicWorker(this,subViews[i][0],subViews[i][1]);
					  AstroPixelProcessor.primaryExecutor.submit(ddw[i]);
				  }
				  
				  for (int i=0;i<maxWorkerNumber;i++)
				  {
						while (ddw[i].isDone()==false)
						{ 
							try { Thread.sleep(1); }
							catch (InterruptedException e) 
							{
								if (ddw != null)
								{
									for (int j=0;j<maxWorkerNumber;j++)
									{
										if (ddw[j] != null)
										{
											if (ddw[j].isDone()==false) { ddw[j].cancel(true); }
											ddw[j] = null;
										}
									}
									ddw = null;
								}
								return null; 
							}
							if (i == 0)
								{ setProgress((int)(35.0 + (0.60 * (double)(ddw[i].getProgress())))); } //Map from 35 to 95.
						}
						try { ddw[i].get();
						ddw[i] = null; }
						catch (InterruptedException e) { this.cancel(true); }
						catch (ExecutionException e) 
						{ ModuleErrorDialog.showModuleError(e, new String("DoubleOIIIDemosaicWorker")); 
						this.cancel(true); 
						}
						catch (CancellationException e) {this.cancel(true); }
						if (isCancelled() == true)
						{
							if (ddw != null) 
							{ 
								for (int j=0;j<maxWorkerNumber;j++)
								{
									if (ddw[j] != null)
									{
										if (ddw[j].isDone()==false) { ddw[j].cancel(true); }
										ddw[j] = null;
									}
								}
								ddw = null; 
							}
							return null; 
						}

				  }
			}
			else { this.cancel(true); }
			// Any other buffer type was cancelled just above, so it returns here with the raster
			// untouched.
			if (isCancelled() == true) { return null; }
			// These are only references into the raster's buffer, so clearing them loses no
			// results.
			byteData = null;
			shortData = null;
			intData = null;
			floatData = null;
			doubleData = null;
			
			// Last step.
			if (isCancelled() == true) { return null; }
			// 100 is reached only when every band was joined without cancellation.
			setProgress(100);
		}
		return null;	
	}

	@Override
	public void done()
	{
	    // done runs on the event dispatch thread after doInBackground. get rethrows what demosaic
	    // threw, so only an ExecutionException shows a dialog, while cancellation and interruption
	    // end silently.
	    try 
	    	{ get(); }
	    catch (InterruptedException e) {
	    	} 
	    catch (ExecutionException e) { 
	    	ModuleErrorDialog.showModuleError(e,new String("DemosaicOIII"));
	    	}
	    catch (CancellationException e) {
	    	 }

	  // Drops the raster and arrays once the worker is finished so they can be collected.
	  raster = null;
	  bayerPattern = null;
	  shortData = null;
	  byteData = null;
	  intData = null;
	  floatData = null;
	  doubleData = null;
	}
	
	// Converter and clamping methods.
	static byte clampDoubleToByte(double level)
	{
		// Caps to 0..255 and then narrows, so values above 127 come out negative. For example,
		// 200.0 becomes -56, which reads back as 200 through a 0xFF mask. NaN fails both tests and
		// casts to 0.
		if (level > BYTE_LEVEL) { level = BYTE_LEVEL; }
		if (level < 0.0) { level = 0.0; }
	    
		return (byte) level;
	}

	static short clampDoubleToShort(double level) 
	{ 
		// After capping, 65535.0 narrows to -1, the 0xFFFF bit pattern.
		if (level > SHORT_LEVEL) { level = SHORT_LEVEL; }
		if (level < 0.0) { level = 0.0; }
	    
		return (short) level; 
	}
	
	static int clampDoubleToInt(double level) 
	{ 
		if (level > INTEGER_LEVEL) { level = INTEGER_LEVEL; }
		if (level < 0.0) { level = 0.0; }
	    
		// The cast goes through long because a direct int cast would saturate at
		// Integer.MAX_VALUE. Through long, 4294967295.0 keeps all 32 bits and becomes -1.
		return (int) (long) level;
	}
	
	@SuppressWarnings("unused")
	private static float clampDoubleToFloat(double level,double maximum) 
	{ 
		// Caps to [0, maximum] in double before narrowing to float.
		if (level > maximum) { level = maximum; }
		if (level < 0.0) { level = 0.0; }
	    
		return (float) level;
	}
	
	static double clampDouble(double level,double maximum) 
	{ 
		// NaN passes through unchanged, since both comparisons are false.
		if (level > maximum) { level = maximum; }
		if (level < 0.0) { level = 0.0; }
	    
		return level;
	}
	
	private static byte clampIntToByte(int level,short maximum)
	{
		// The byte cast keeps only the low 8 bits, so a capped value of 300 would come out as 44.
		if (level > maximum) { level = maximum; }
		if (level < 0) { level = 0; }
	    
		return (byte) level;
	}

	@SuppressWarnings("unused")
	private static short clampIntToShort(int level,int maximum) 
	{ 
		// The short cast keeps the low 16 bits, so 65535 becomes -1.
		if (level > maximum) { level = maximum; }
		if (level < 0) { level = 0; }
	    
		return (short) level; 
	}
	
	@SuppressWarnings("unused")
	private static int clampLongToInt(long level,long maximum) 
	{ 
		// Caps in long before narrowing, so 4294967295 becomes -1 as an int.
		if (level > maximum) { level = maximum; }
		if (level < 0) { level = 0; }
	    
		return (int) level;
	}
	
	@SuppressWarnings("unused")
	private static float clampFloatToFloat(float level,double maximum) 
	{ 
		// level is widened to double for the comparison, and maximum is narrowed to float only
		// when it is applied.
		if (level > maximum) { level = (float)maximum; }
		if (level < 0.0f) { level = 0.0f; }
	    
		return level;
	}
	
	static double clampDoubleBounded(double level,double maximum) 
	{ 
		// The zero test runs last, so a negative maximum yields 0; for example, level 5 with
		// maximum -1 gives 0.
		if (level > maximum) { level = maximum; }
		if (level < 0.0) { level = 0.0; }
	    
		return level;
	}

	/**
	 * Runs demosaic on the SwingWorker background thread; its null result is what done retrieves.
	 */
	@Override
	protected Object doInBackground() 
	{ return demosaic(); }	
}
