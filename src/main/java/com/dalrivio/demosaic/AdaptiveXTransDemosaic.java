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

/*This Class adaptively demosaics X-Trans 
  Color Filter Arrays using Class:ByteAdaptiveXTransGreenDemosaicWorker2,
  Class:ShortAdaptiveXTransGreenDemosaicWorker2, 
  Class:IntegerAdaptiveXTransGreenDemosaicWorker2, 
  Class:FloatAdaptiveXTransGreenDemosaicWorker2, 
  Class:DoubleAdaptiveXTransGreenDemosaicWorker2, 
  Class:ByteAdaptiveXTransRedBlueDemosaicWorker2, 
  Class:ShortAdaptiveXTransRedBlueDemosaicWorker2, 
  Class:IntegerAdaptiveXTransRedBlueDemosaicWorker2, 
  Class:FloatAdaptiveXTransRedBlueDemosaicWorker2 
  and Class:DoubleAdaptiveXTransRedBlueDemosaicWorker2.*/
public class AdaptiveXTransDemosaic extends SwingWorker
{

  //Constants
  private static final float FLOAT_LEVEL = 1.0f;
  private static final double DOUBLE_LEVEL = 1d;
  private static final double upper = 1.0d;
  private static final double lower = 0.0d;
  private static final double alphaByte = 1.0d;
  private static final double alphaShort = 16.0d;
  /**
   * 2^32/4000 is about 1,073,741.8.
   */
  static final double alphaInteger = Math.pow(2d, 32d)/4000d;
  private static final double alphaFloat = 2.5E-4d;
  private static final double alphaDouble = 2.5E-4d;
  /**
   * The masks read signed storage back as unsigned values: b & 0xff, s & 0xffff, i & 0xffffffffL.
   */
  private static final short BYTE_MASK = 0xff;
  /**
   * 255 is kept in a short because byte only reaches 127. Likewise 65535 and 4294967295 below need
   * int and long.
   */
  static final short BYTE_LEVEL = (short)(Math.pow(2d,8d) - 1d);
  private static final int SHORT_MASK = 0xffff;
  static final int SHORT_LEVEL = (int)(Math.pow(2d,16d) - 1d);
  private static final long INTEGER_MASK = 0xffffffffl;
  static final long INTEGER_LEVEL = (long)(Math.pow(2d,32d) - 1d);
  private static final double beta = 1.0d;

  //Variables for workers.
  private WritableRaster raster;
  private String cfaPattern;
  private int width;
  int height;
  private int dataType;
  int channels,rowStride;
  byte[] byteData;
  short[] shortData;
  int[] intData;
  float[] floatData;
  double[] doubleData;
  int     offset01 = 0,
          offset02 = 0,
          offset03 = 0,
          offset04 = 0,
          offset05 = 0,
          offset06 = 0,
          offset07 = 0,
          offset08 = 0,
          offset09 = 0,
          offset10 = 0,
          offset11 = 0,
          offset12 = 0,
          offset13 = 0,
          offset14 = 0,
          offset15 = 0,
          offset16 = 0,
          offset17 = 0,
          offset18 = 0,
          offset19 = 0,
          offset20 = 0,
          offset21 = 0,
          offset22 = 0,
          offset23 = 0,
          offset24 = 0,
          offset25 = 0,
          offset26 = 0,
          offset27 = 0,
          offset28 = 0,
          offset29 = 0,
          offset30 = 0,
          offset31 = 0,
          offset32 = 0,
          offset33 = 0,
          offset34 = 0,
          offset35 = 0,
          offset36 = 0;

  //Constructor
  public AdaptiveXTransDemosaic(WritableRaster raster, String cfaPattern)
  {
    this.raster = raster;
    // cfaPattern must not be null, because demosaic() calls equals on it. A string other than the
    // three matched there, compared exactly and case included, ends the work with an
    // IllegalArgumentException.
    this.cfaPattern = cfaPattern;
  }//End of constructor
  
  //The Demosaic method.
  protected Void demosaic()
  {
  //If cancel variable is true, return null.
    if(this.isCancelled() == true)
    {
      // This check comes before any raster access, so a task cancelled before it starts reads
      // nothing.
      return null;
    }//End of if(isCancelled()
    //Set Progress
    this.setProgress(1);
    //Get Raster Data
    this.width = this.raster.getWidth();
    this.height = this.raster.getHeight();
  //If height is odd, make it even.
    if((this.height%2) == 1)
    {
      // An odd height loses its last row here, so the height the workers see is always even; for
      // example, 4001 becomes 4000.
      this.height-=1;
    }
    this.channels = 3;
    // Samples are interleaved three per pixel, so one row spans width*3 array entries. Channel c
    // of pixel (x,y) is at y*rowStride + x*3 + c; with width 6000, rowStride is 18000.
    this.rowStride = this.width*this.channels;
//Set up offsets
//Within each pixel, red is at 0, green is at 1, blue is at 2.
    //RBGGGGBRGGGGRBGG
    if(this.cfaPattern.equals("RBGGGGBRGGGGRBGG"))
    {
// Each offset locates one sample of a 6x6 tile, measured from channel 0 of the tile's top-left
// pixel. Offsets 01-20 end in +1 and address the 20 green sites, 21-28 have no channel term and
// address the 8 red sites, and 29-36 end in +2 and address the 8 blue sites, 36 in all. With
// rowStride 18000, offset01 here is 12 + 90000 + 1 = 90013, the green sample at column 4, row 5 of
// the tile.
offset01 = this.channels*4 + this.rowStride*5 + 1;
offset02 = this.rowStride*5 + 1;
offset03 = this.channels*1 + this.rowStride*5 + 1;
offset04 = this.channels*3 + this.rowStride*5 + 1;
offset05 = this.channels*5 + 1;
offset06 = this.channels*2 + 1;
offset07 = this.channels*4 + this.rowStride*1 + 1;
offset08 = this.rowStride*1 + 1;
offset09 = this.channels*1 + this.rowStride*1 + 1;
offset10 = this.channels*3 + this.rowStride*1 + 1;
offset11 = this.channels*4 + this.rowStride*2 + 1;
offset12 = this.rowStride*2 + 1;
offset13 = this.channels*1 + this.rowStride*2 + 1;
offset14 = this.channels*3 + this.rowStride*2 + 1;
offset15 = this.channels*5 + this.rowStride*3 + 1;
offset16 = this.channels*2 + this.rowStride*3 + 1;
offset17 = this.channels*4 + this.rowStride*4 + 1;
offset18 = this.rowStride*4 + 1;
offset19 = this.channels*1 + this.rowStride*4 + 1;
offset20 = this.channels*3 + this.rowStride*4 + 1;
offset21 = this.channels*2 + this.rowStride*5;
offset22 = this.channels*4;
offset23 = 0;
offset24 = this.channels*2 + this.rowStride*1;
offset25 = this.channels*5 + this.rowStride*2;
offset26 = this.channels*1 + this.rowStride*3;
offset27 = this.channels*3 + this.rowStride*3;
offset28 = this.channels*5 + this.rowStride*4;
offset29 = this.channels*5 + this.rowStride*5 + 2;
offset30 = this.channels*1 + 2;
offset31 = this.channels*3 + 2;
offset32 = this.channels*5 + this.rowStride*1 + 2;
offset33 = this.channels*2 + this.rowStride*2 + 2;
offset34 = this.channels*4 + this.rowStride*3 + 2;
offset35 = this.rowStride*3 + 2;
offset36 = this.channels*2 + this.rowStride*4 + 2;
    }
    //GBRGGBGRBGGRGBRG
    else if(this.cfaPattern.equals("GBRGGBGRBGGRGBRG"))
    {
// Same 20 green, 8 red and 8 blue split as the branch above, with the sites placed to match this
// pattern string. The branch only sets offsets.
offset01 = 1;
offset02 = this.channels*2 + 1;
offset03 = this.channels*3 + 1;
offset04 = this.channels*5 + 1;
offset05 = this.channels*1 + this.rowStride*1 + 1;
offset06 = this.channels*4 + this.rowStride*1 + 1;
offset07 = this.channels*0 + this.rowStride*2 + 1;
offset08 = this.channels*2 + this.rowStride*2 + 1;
offset09 = this.channels*3 + this.rowStride*2 + 1;
offset10 = this.channels*5 + this.rowStride*2 + 1;
offset11 = this.channels*0 + this.rowStride*3 + 1;
offset12 = this.channels*2 + this.rowStride*3 + 1;
offset13 = this.channels*3 + this.rowStride*3 + 1;
offset14 = this.channels*5 + this.rowStride*3 + 1;
offset15 = this.channels*1 + this.rowStride*4 + 1;
offset16 = this.channels*4 + this.rowStride*4 + 1;
offset17 = this.channels*0 + this.rowStride*5 + 1;
offset18 = this.channels*2 + this.rowStride*5 + 1;
offset19 = this.channels*3 + this.rowStride*5 + 1;
offset20 = this.channels*5 + this.rowStride*5 + 1;
offset21 = this.channels*4;
offset22 = this.rowStride*1;
offset23 = this.channels*2 + this.rowStride*1;
offset24 = this.channels*4 + this.rowStride*2;
offset25 = this.channels*1 + this.rowStride*3;
offset26 = this.channels*3 + this.rowStride*4;
offset27 = this.channels*5 + this.rowStride*4;
offset28 = this.channels*1 + this.rowStride*5;
offset29 = this.channels*1 + 2;
offset30 = this.channels*3 + this.rowStride*1 + 2;
offset31 = this.channels*5 + this.rowStride*1 + 2;
offset32 = this.channels*1 + this.rowStride*2 + 2;
offset33 = this.channels*4 + this.rowStride*3 + 2;
offset34 = this.channels*0 + this.rowStride*4 + 2;
offset35 = this.channels*2 + this.rowStride*4 + 2;
offset36 = this.channels*4 + this.rowStride*5 + 2;
    }
    //GGGGBRGGGGRBGGGG
    else if(this.cfaPattern.equals("GGGGBRGGGGRBGGGG"))
    {
// Same 20/8/8 split again, laid out for this pattern string.
offset01 = this.channels*4 + this.rowStride*4 + 1;
offset02 = this.rowStride*4 + 1;
offset03 = this.channels*1 + this.rowStride*4 + 1;
offset04 = this.channels*3 + this.rowStride*4 + 1;
offset05 = this.channels*5 + this.rowStride*5 + 1;
offset06 = this.channels*2 + this.rowStride*5 + 1;
offset07 = this.channels*4 + 1;
offset08 = 1;
offset09 = this.channels*1 + 1;
offset10 = this.channels*3 + 1;
offset11 = this.channels*4 + this.rowStride*1 + 1;
offset12 = this.rowStride*1 + 1;
offset13 = this.channels*1 + this.rowStride*1 + 1;
offset14 = this.channels*3 + this.rowStride*1 + 1;
offset15 = this.channels*5 + this.rowStride*2 + 1;
offset16 = this.channels*2 + this.rowStride*2 + 1;
offset17 = this.channels*4 + this.rowStride*3 + 1;
offset18 = this.rowStride*3 + 1;
offset19 = this.channels*1 + this.rowStride*3 + 1;
offset20 = this.channels*3 + this.rowStride*3 + 1;
offset21 = this.channels*2 + this.rowStride*4;
offset22 = this.channels*4 + this.rowStride*5;
offset23 = this.rowStride*5;
offset24 = this.channels*2;
offset25 = this.channels*5 + this.rowStride*1;
offset26 = this.channels*1 + this.rowStride*2;
offset27 = this.channels*3 + this.rowStride*2;
offset28 = this.channels*5 + this.rowStride*3;
offset29 = this.channels*5 + this.rowStride*4 + 2;
offset30 = this.channels*1 + this.rowStride*5 + 2;
offset31 = this.channels*3 + this.rowStride*5 + 2;
offset32 = this.channels*5 + 2;
offset33 = this.channels*2 + this.rowStride*1 + 2;
offset34 = this.channels*4 + this.rowStride*2 + 2;
offset35 = this.rowStride*2 + 2;
offset36 = this.channels*2 + this.rowStride*3 + 2;
    }
    else
    {
      throw new IllegalArgumentException("Unsupported XTrans CFA pattern: " + this.cfaPattern);
    }

  //Determine Data Type of image
    this.dataType = this.raster.getDataBuffer().getDataType();

  // t comes from a shared static. It must be at least 1, because height/t divides by it and it
  // sizes every worker array.
  int t = AstroPixelProcessor.threadCount;
  // The +1 lets t bands cover at least height rows when height/t rounds down. For example, height
  // 4000 with t 8 gives 500 + 1 = 501. With more threads than rows this is 1, and it rounds up to
  // 6 below.
  int thisHeight = this.height/t + 1;
  //If thisHeight is not a multiple of 6, make it so.
  if((thisHeight%6)!=0)
  {
    // Rounding up to a multiple of 6 makes every band start on a row divisible by 6, in step with
    // the 6-row tile. 501 becomes 504, and 8*504 = 4032 covers 4000 rows; later bands can lie
    // wholly past the last row.
    thisHeight = thisHeight + (6 - (thisHeight%6));
  }//End of if((thisHeight%6)!=0)
  // These ranges are computed once and reused for both passes. Each band is widened by 6 rows on
  // both sides: with thisHeight 504, band 0 spans -6 to 510 and band 1 spans 498 to 1014.
  // Neighbouring bands therefore overlap by 12 rows, the first start is negative, and the last end
  // passes height. The workers receive these values as they are.
  int[][] startsEnds = new int[t][2];

  for(int j=0; j<t; j++)
  { 
    //Top row.
    startsEnds[j][0] = j*thisHeight - 6;
    //Last row
    startsEnds[j][1] = (j+1)*thisHeight + 6;
  }//End of for(int j=0; j<t; j++)

  //ByteData
  if(this.dataType == DataBuffer.TYPE_BYTE)
  {
      // getData() hands back the buffer's own backing array, so the workers write results straight
      // into the raster.
      this.byteData = ((DataBufferByte)(this.raster.getDataBuffer())).getData();

      // Each worker gets this instance plus a row range. The data arrays, height, channels,
      // rowStride and offsets are package-private fields, so they can be reached through that
      // reference.
      ByteAdaptiveXTransGreenDemosaicWorker2[] workers = new 
                    ByteAdaptiveXTransGreenDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers[j] = new ByteAdaptiveXTransGreenDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        // Every band is submitted before any is waited on, so the bands run side by side as far as
        // the pool allows.
        AstroPixelProcessor.primaryExecutor.submit(workers[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        // Polling isDone() every millisecond, rather than blocking in get(), lets this thread
        // refresh progress from band 0 while it waits. Bands are waited on in index order, so a
        // later band that finishes early is simply picked up when its turn comes.
        while(notDone)
        {
        //If the thread has finished ...
          if(workers[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  // An interrupt during this sleep cancels every unfinished worker of the current pass and
	 	  // returns null at once. This task's own cancelled flag is not set on this path, and
	 	  // progress stays where it was.
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers[k] != null)
		      {
		        if(workers[k].isDone() == false)
		        {
			  workers[k].cancel(true);
		        }//End of if(workers[k].isDone() == false)
		        workers[k] = null;
		      }//End of if(workers[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers = null;
		  }//End of if(workers != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              // Only band 0 drives progress. The green pass maps its 0-100 onto 1-40, since
              // 100*0.39 + 1 = 40.
              this.setProgress((int)(workers[j].getProgress()*0.39d + 1));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          // isDone() was already true, so get() does not wait here; it is called to rethrow a
          // failure or cancellation from the worker. Nulling the slot marks it finished for the
          // cleanup loops.
          workers[j].get();
          workers[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          // An interrupt while joining cancels this task, and the check below then cancels the
          // remaining bands and returns.
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          // A worker failure is reported once under the worker's name. This task then cancels
          // itself, which the check below turns into cancelling the other bands and returning.
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("ByteAdaptiveXTransGreenDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers != null)
	  {
	    // All slots are walked. Finished ones were already nulled; only unfinished ones are
	    // cancelled, with interruption, and every slot is cleared.
	    for(int k=0; k<t; k++)
	    {
	      if(workers[k] != null)
	      {
	        if(workers[k].isDone() == false)
	        {
		  workers[k].cancel(true);
	        }//End of if(workers[k].isDone() == false)
	        workers[k] = null;
	      }//End of if(workers[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers = null;
	  }//End of if(workers != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    // Every green worker has been joined by this point. No red/blue worker can therefore start
    // while a green worker may still be writing the shared array.
    workers = null;

  //Do the red and blue bands ....

    ByteAdaptiveXTransRedBlueDemosaicWorker2[] 
                workers2 = new 
                ByteAdaptiveXTransRedBlueDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers2[j] = new ByteAdaptiveXTransRedBlueDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        // The red/blue pass reuses the same band ranges and the same sequence of submit, poll,
        // join and cancel as the green pass.
        AstroPixelProcessor.primaryExecutor.submit(workers2[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers2[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers2[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers2 != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers2[k] != null)
		      {
		        if(workers2[k].isDone() == false)
		        {
			  workers2[k].cancel(true);
		        }//End of if(workers2[k].isDone() == false)
		        workers2[k] = null;
		      }//End of if(workers2[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers2 = null;
		  }//End of if(workers2 != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              // The second pass maps band 0's progress onto 40-99, since 100*0.59 + 40 = 99.
              // Progress reaches 100 only after both passes finish.
              this.setProgress((int)(workers2[j].getProgress()*.59d + 40d));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers2[j].get();
          workers2[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("ByteAdaptiveXTransRedBlueDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers2 != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers2[k] != null)
	      {
	        if(workers2[k].isDone() == false)
	        {
		  workers2[k].cancel(true);
	        }//End of if(workers2[k].isDone() == false)
	        workers2[k] = null;
	      }//End of if(workers2[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers2 = null;
	  }//End of if(workers2 != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers2 = null;

  }//End of if(this.dataType == DataBuffer.TYPE_BYTE)
  else if(((this.dataType == DataBuffer.TYPE_USHORT)|
         (this.dataType == DataBuffer.TYPE_SHORT)) == true)
  {
    // TYPE_USHORT and TYPE_SHORT share the short workers. Both buffers expose a short[], so a
    // single field serves either.
    if(this.dataType == DataBuffer.TYPE_USHORT)
    {
      this.shortData = ((DataBufferUShort)(this.raster.getDataBuffer()))
                                                    .getData();
    }//End of if(this.dataType == DataBuffer.TYPE_USHORT)
    else if(this.dataType == DataBuffer.TYPE_SHORT)
    {
      this.shortData = ((DataBufferShort)(this.raster.getDataBuffer()))
                                                    .getData();
    }//End of else if(this.dataType == DataBuffer.TYPE_SHORT)

    // Same two-pass sequence as for byte data, using the short workers.
    ShortAdaptiveXTransGreenDemosaicWorker2[] workers = new 
                    ShortAdaptiveXTransGreenDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers[j] = new ShortAdaptiveXTransGreenDemosaicWorker2
        (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers[k] != null)
		      {
		        if(workers[k].isDone() == false)
		        {
			  workers[k].cancel(true);
		        }//End of if(workers[k].isDone() == false)
		        workers[k] = null;
		      }//End of if(workers[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers = null;
		  }//End of if(workers != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers[j].getProgress()*0.39d + 1));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers[j].get();
          workers[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("ShortAdaptiveXTransGreenDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers[k] != null)
	      {
	        if(workers[k].isDone() == false)
	        {
		  workers[k].cancel(true);
	        }//End of if(workers[k].isDone() == false)
	        workers[k] = null;
	      }//End of if(workers[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers = null;
	  }//End of if(workers != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers = null;

  //Do the red and blue bands ....

    ShortAdaptiveXTransRedBlueDemosaicWorker2[] 
                workers2 = new 
                ShortAdaptiveXTransRedBlueDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers2[j] = new ShortAdaptiveXTransRedBlueDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers2[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers2[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers2[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers2 != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers2[k] != null)
		      {
		        if(workers2[k].isDone() == false)
		        {
			  workers2[k].cancel(true);
		        }//End of if(workers2[k].isDone() == false)
		        workers2[k] = null;
		      }//End of if(workers2[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers2 = null;
		  }//End of if(workers2 != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers2[j].getProgress()*.59d + 40d));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers2[j].get();
          workers2[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("ShortAdaptiveXTransRedBlueDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers2 != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers2[k] != null)
	      {
	        if(workers2[k].isDone() == false)
	        {
		  workers2[k].cancel(true);
	        }//End of if(workers2[k].isDone() == false)
	        workers2[k] = null;
	      }//End of if(workers2[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers2 = null;
	  }//End of if(workers2 != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers2 = null;

  }//End of else if(this.dataType == DataBuffer.TYPE_USHORT)
  //IntegerData
  else if(this.dataType == DataBuffer.TYPE_INT)
  {
      // Same two-pass sequence as for byte data, using the int workers.
      this.intData = ((DataBufferInt)(this.raster.getDataBuffer())).getData();
      IntegerAdaptiveXTransGreenDemosaicWorker2[] workers = new 
                    IntegerAdaptiveXTransGreenDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers[j] = new IntegerAdaptiveXTransGreenDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers[k] != null)
		      {
		        if(workers[k].isDone() == false)
		        {
			  workers[k].cancel(true);
		        }//End of if(workers[k].isDone() == false)
		        workers[k] = null;
		      }//End of if(workers[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers = null;
		  }//End of if(workers != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers[j].getProgress()*0.39d + 1));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers[j].get();
          workers[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("IntegerAdaptiveXTransGreenDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers[k] != null)
	      {
	        if(workers[k].isDone() == false)
	        {
		  workers[k].cancel(true);
	        }//End of if(workers[k].isDone() == false)
	        workers[k] = null;
	      }//End of if(workers[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers = null;
	  }//End of if(workers != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers = null;

  //Do the red and blue bands ....

    IntegerAdaptiveXTransRedBlueDemosaicWorker2[] 
                workers2 = new 
                IntegerAdaptiveXTransRedBlueDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers2[j] = new IntegerAdaptiveXTransRedBlueDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers2[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers2[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers2[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers2 != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers2[k] != null)
		      {
		        if(workers2[k].isDone() == false)
		        {
			  workers2[k].cancel(true);
		        }//End of if(workers2[k].isDone() == false)
		        workers2[k] = null;
		      }//End of if(workers2[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers2 = null;
		  }//End of if(workers2 != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers2[j].getProgress()*.59d + 40d));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers2[j].get();
          workers2[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers2 != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers2[k] != null)
	      {
	        if(workers2[k].isDone() == false)
	        {
		  workers2[k].cancel(true);
	        }//End of if(workers2[k].isDone() == false)
	        workers2[k] = null;
	      }//End of if(workers2[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers2 = null;
	  }//End of if(workers2 != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers2 = null;

  }//End of else if(this.dataType == DataBuffer.TYPE_INT)
  //FloatData
  else if(this.dataType == DataBuffer.TYPE_FLOAT)
  {
      // Same two-pass sequence as for byte data, using the float workers.
      this.floatData = ((DataBufferFloat)(this.raster.getDataBuffer())).getData();
      FloatAdaptiveXTransGreenDemosaicWorker2[] workers = new 
                    FloatAdaptiveXTransGreenDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers[j] = new FloatAdaptiveXTransGreenDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers[k] != null)
		      {
		        if(workers[k].isDone() == false)
		        {
			  workers[k].cancel(true);
		        }//End of if(workers[k].isDone() == false)
		        workers[k] = null;
		      }//End of if(workers[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers = null;
		  }//End of if(workers != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers[j].getProgress()*0.39d + 1));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers[j].get();
          workers[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("FloatAdaptiveXTransGreenDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers[k] != null)
	      {
	        if(workers[k].isDone() == false)
	        {
		  workers[k].cancel(true);
	        }//End of if(workers[k].isDone() == false)
	        workers[k] = null;
	      }//End of if(workers[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers = null;
	  }//End of if(workers != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers = null;

  //Do the red and blue bands ....

    FloatAdaptiveXTransRedBlueDemosaicWorker2[] 
                workers2 = new 
                FloatAdaptiveXTransRedBlueDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers2[j] = new FloatAdaptiveXTransRedBlueDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers2[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers2[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers2[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers2 != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers2[k] != null)
		      {
		        if(workers2[k].isDone() == false)
		        {
			  workers2[k].cancel(true);
		        }//End of if(workers2[k].isDone() == false)
		        workers2[k] = null;
		      }//End of if(workers2[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers2 = null;
		  }//End of if(workers2 != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers2[j].getProgress()*.59d + 40d));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers2[j].get();
          workers2[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("FloatAdaptiveXTransRedBlueDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers2 != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers2[k] != null)
	      {
	        if(workers2[k].isDone() == false)
	        {
		  workers2[k].cancel(true);
	        }//End of if(workers2[k].isDone() == false)
	        workers2[k] = null;
	      }//End of if(workers2[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers2 = null;
	  }//End of if(workers2 != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers2 = null;

  }//End of else if(this.dataType == DataBuffer.TYPE_FLOAT)
  //DoubleData
  else if(this.dataType == DataBuffer.TYPE_DOUBLE)
  {
      // Same two-pass sequence as for byte data, using the double workers.
      this.doubleData = ((DataBufferDouble)(this.raster.getDataBuffer())).getData();
      DoubleAdaptiveXTransGreenDemosaicWorker2[] workers = new 
                    DoubleAdaptiveXTransGreenDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers[j] = new DoubleAdaptiveXTransGreenDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers[k] != null)
		      {
		        if(workers[k].isDone() == false)
		        {
			  workers[k].cancel(true);
		        }//End of if(workers[k].isDone() == false)
		        workers[k] = null;
		      }//End of if(workers[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers = null;
		  }//End of if(workers != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers[j].getProgress()*0.39d + 1));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers[j].get();
          workers[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("DoubleAdaptiveXTransGreenDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers[k] != null)
	      {
	        if(workers[k].isDone() == false)
	        {
		  workers[k].cancel(true);
	        }//End of if(workers[k].isDone() == false)
	        workers[k] = null;
	      }//End of if(workers[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers = null;
	  }//End of if(workers != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers = null;

  //Do the red and blue bands ....

    DoubleAdaptiveXTransRedBlueDemosaicWorker2[] 
                workers2 = new 
                DoubleAdaptiveXTransRedBlueDemosaicWorker2[t];


      //Create thread at worker.
      for(int j=0; j<t; j++)
      {
        //Create the worker for this band of rows.
        workers2[j] = new DoubleAdaptiveXTransRedBlueDemosaicWorker2
                (this,startsEnds[j][0],startsEnds[j][1]);
        
        AstroPixelProcessor.primaryExecutor.submit(workers2[j]);

      }//End of for(int j=0l j<t; j++)  


    //Wait for each worker to finish, in order.
      for(int j=0; j<t; j++)
      {
        //Set a boolean so that we continue to check to see if each thread is
        //done.
        boolean notDone = true;
        while(notDone)
        {
        //If the thread has finished ...
          if(workers2[j].isDone() == true)
          {
            //Set the boolean for this thread so we don't continue to loop.
            notDone = false;
    
          }//End of if(workers2[j].isDone() == true)
	      //Otherwise ...
          else
          {
	  //Wait 1 millisecond then check again.
	        try
	 	{
	 	  Thread.sleep(1);
	        }//End of try
	        catch(InterruptedException ie)
	        {
	 	  //If any threads have been started, cancel them.
		  if(workers2 != null)
		  {
		    for(int k=0; k<t; k++)
		    {
		      if(workers2[k] != null)
		      {
		        if(workers2[k].isDone() == false)
		        {
			  workers2[k].cancel(true);
		        }//End of if(workers2[k].isDone() == false)
		        workers2[k] = null;
		      }//End of if(workers2[k] != null)
		    }//End of for(int k=0; k<t; k++)
		    workers2 = null;
		  }//End of if(workers2 != null)
		  return null;
	        }//End of catch(InterruptedException ie)

          //Update your progress on the first band.
            if(j == 0)
            {
              this.setProgress((int)(workers2[j].getProgress()*.59d + 40d));
            }//End of if(j == 0)

          }//End of else
        }//End of while(notDone)

      //Get the thread by calling the Future.get() method.
        try
        {
          workers2[j].get();
          workers2[j] = null;  
        }//End of try
        catch(InterruptedException ie)
        {
          this.cancel(true);
        }//End of catch(InterruptedException ie)
        catch(ExecutionException ee)
        {
          ModuleErrorDialog.showModuleError(ee,new String
                                        ("DoubleAdaptiveXTransRedBlueDemosaicWorker"));
          this.cancel(true);
        }//End of catch(ExecutionException ee)
        catch(CancellationException ce)
        {
          //Cancel this task.
          this.cancel(true);
        } //End of catch(CancelationException ce)

      //If cancel flag has been set, shut down threads.
        if(this.isCancelled() == true)
        {
          //If any threads have been started, cancel them.
	  if(workers2 != null)
	  {
	    for(int k=0; k<t; k++)
	    {
	      if(workers2[k] != null)
	      {
	        if(workers2[k].isDone() == false)
	        {
		  workers2[k].cancel(true);
	        }//End of if(workers2[k].isDone() == false)
	        workers2[k] = null;
	      }//End of if(workers2[k] != null)
	    }//End of for(int k=0; k<t; k++)
	    workers2 = null;
	  }//End of if(workers2 != null)
          return null;
        }//End of if(this.isCancelled() == true)
      }//End of for(int j=0; j<t; j++)

    workers2 = null;

  }//End of else if(this.dataType == DataBuffer.TYPE_DOUBLE)
  else
  {
    // Any other buffer type is not processed. The task cancels itself and leaves at the check
    // below with the raster unchanged.
    this.cancel(true);
  }

  //If cancel flag has been set, shut down threads.
    if(this.isCancelled() == true)
    {
      // A cancellation from either pass, or an unsupported type, ends here without setting
      // progress to 100.
      return null;
    }//End of if(this.isCancelled() == true)

  //Raster Data
    this.byteData = null;
    // Dropping these array references leaves the pixel data held only by the raster.
    this.shortData = null;
    this.intData = null;
    this.floatData = null;
    this.doubleData = null;
    //If cancel flag has been set, shut down threads.
      if(this.isCancelled() == true)
      {
        return null;
      }//End of if(this.isCancelled() == true)

    //Set Progress
      this.setProgress(100);
      // Progress reaches 100 only on this path; every cancelled or interrupted path has already
      // returned.
      return null;
  
  }//End of demosaic().

//done
  @Override
  public void done()
  {
    // done() runs on the event dispatch thread once doInBackground ends. get() rethrows a failure
    // from demosaic as an ExecutionException, which is shown once. A cancelled task throws
    // CancellationException instead, and that is ignored.
    try
    {
      this.get();
    }//End of try
    catch(InterruptedException ie)
    {
      //Don't do anything here.
    }//End of catch(InterruptedException ie)
    catch(ExecutionException ee)
    {
      ModuleErrorDialog.showModuleError(ee,new String("DemosaicAdaptiveXTrans"));
    }//End of catch(ExecutionException ee)
    catch(CancellationException ce)
    {
      //Don't do anything here.
    }//End of catch(CancellationException ce)

    //Raster Data
    this.raster = null;
    // References are cleared whatever the outcome, so a finished task no longer holds the raster
    // or its arrays.
    this.cfaPattern = null;
    this.shortData = null;
    this.byteData = null;
    this.intData = null;
    this.floatData = null;
    this.doubleData = null;

    return;
  }//End of done

//Utility method to clip pixel data of type byte to fit between 
//BYTE_LEVEL and zero.
  static byte clampToByte(double doubleC)
  {
    //Clamp double data to fit between BYTE_LEVEL and zero.
//Clamp out high end.
    if(doubleC>BYTE_LEVEL)
    {
      doubleC=BYTE_LEVEL;
    }//End of if(doubleC>BYTE_LEVEL)
//Clamp out low end.
    if(doubleC<0d)
    {
      doubleC = 0d;
    }//End of if(doubleC<0d)
    // Values above 127 wrap to negative bytes, which masking with 0xff turns back: 200.0 becomes
    // -56, and -56 & 0xff is 200. Fractions are cut toward zero, so 12.7 gives 12. A NaN input
    // fails both tests and casts to 0.
    return (byte)doubleC;
  }//End of clampToByte(double doubleC)
//Utility method to clip pixel data of type short to fit between 
//SHORT_LEVEL and zero.  
  static short clampToShort(double doubleC)
  {
    //Clamp double data to fit between SHORT_LEVEL and zero.
//Clamp out high end.
    if(doubleC>SHORT_LEVEL)
    {
      doubleC=SHORT_LEVEL;
    }//End of if(doubleC>SHORT_LEVEL)
//Clamp out low end.
    if(doubleC<0d)
    {
      doubleC = 0d;
    }//End of if(doubleC<0d)
    // Same wrap for short: 65535.0 becomes -1, and -1 & 0xffff is 65535.
    return (short)doubleC;
  }//End of clampToShort(double doubleC)
//Utility method to clip pixel data of type int to fit between 
//INTEGER_LEVEL and zero.
  static int clampToInt(double doubleC)
  {
    //Clamp double data to fit between INTEGER_LEVEL and zero.
//Clamp out high end.
    if(doubleC>INTEGER_LEVEL)
    {
      // The upper bound is the unsigned 32-bit maximum, 4294967295.
      doubleC=INTEGER_LEVEL;
    }//End of if(doubleC>INTEGER_LEVEL)
//Clamp out low end.
    if(doubleC<0d)
    {
      doubleC = 0d;
    }//End of if(doubleC<0d)
    return (int)(long)doubleC;
  }//End of clampToInt(double doubleC)
//Utility method to clip pixel data of float to fit between float LEVEL and zero.
  static float clampToUnitFloat(double doubleC)
  {
    //Clamp doubleC to fit between FLOAT_LEVEL and 0d
// Clamp out high end
    if(doubleC>FLOAT_LEVEL)
    {
      doubleC=FLOAT_LEVEL;
    }//End of if(doubleC>FLOAT_LEVEL)
    //Clamp out low end
    if(doubleC<0d)
    {
    doubleC = 0d;
    }//End of if(doubleC<0d)
  // The result is limited to 0..1. A NaN input fails both comparisons and comes back as NaN.
  return (float)doubleC;
  }//End of clampToUnitFloat(double doubleC)

  //Utility method to clip pixel data of type double to fit between 
  //DOUBLE_LEVEL and zero.
  static double clampToUnitDouble(double doubleC)
  {
    //Clamp double data to fit between DOUBLE_ LEVEL and zero.
    //Clamp out high end.
    if(doubleC>DOUBLE_LEVEL)
    {
      doubleC=DOUBLE_LEVEL;
    }//End of if(doubleC>DOUBLE_LEVEL)
    //Clamp out low end.
    if(doubleC<0d)
    {
      doubleC = 0d;
    }//End of if(doubleC<0d)
     // Same range as the float version; NaN is likewise returned unchanged.
     return doubleC;
  }//End of clampToUnitDouble(double doubleC)

//Utility method to clip int pixel data to fit between 
//byteLevel and zero.
  private static byte clampIntToByte(int intC, short byteLevel)
  {
    //Clamp int data to fit between byteLevel and zero.
//Clamp out high end.
    if(intC>byteLevel)
    {
      intC = (int)byteLevel;
    }//End of if(intC>byteLevel)
//Clamp out low end.
    if(intC<0)
    {
      intC = 0;
    }//End of if(intC<0)
    // The bound is passed in rather than fixed. Results above 127 come out as negative bytes, to
    // be masked with 0xff.
    return (byte)intC;
  }//End of private static byte clampIntToByte(int intC)
//Utility method to clip int pixel data to fit between 
//shortLevel and zero.  
  private static short clampIntToShort(int intC, int shortLevel)
  {
    //Clamp int data to fit between shortLevel and zero.
//Clamp out high end.
    if(intC>shortLevel)
    {
      intC=shortLevel;
    }//End of if(intC>shortLevel)
//Clamp out low end.
    if(intC<0)
    {
      intC = 0;
    }//End of if(intC<0)
    return (short)intC;
  }//End of private static short clampIntToShort(int intC)
//Utility method to clip long pixel data to fit between 
//intLevel and zero.
  private static int clampLongToInt(long longC, long intLevel)
  {
    //Clamp long data to fit between intLevel and zero.
//Clamp out high end.
    if(longC>intLevel)
    {
      longC=intLevel;
    }//End of if(longC>intLevel)
//Clamp out low end.
    if(longC<0l)
    {
      longC = 0l;
    }//End of if(longC<0l)
    // Narrowing a long keeps its low 32 bits: 4294967295 becomes -1, and -1 & 0xffffffffL gives
    // 4294967295 again.
    return (int)longC;
  }//End of private static int clampLongToInt(long longC)
//Utility method to clip pixel data of float to fit between floatLimit and zero.
  private static float clampFloatToLimit(float floatC, double floatLimit)
  {
    //Clamp floatC to fit between floatLimit and 0f
// Clamp out high end
    if(floatC>floatLimit)
    {
      // The comparison widens the float to double; the limit is narrowed to float only when it
      // replaces the value.
      floatC=(float)floatLimit;
    }//End of if(floatC>floatLimit)
    //Clamp out low end
    if(floatC<0f)
    {
    floatC = 0f;
    }//End of if(floatC<0f)
  return floatC;
  }//End of private static float clampFloatToLimit(float floatC)

  //Utility method to clip pixel data of type double to fit between 
  //doubleLimit and zero.
  private static double clampDoubleToLimit(double doubleC, double doubleLimit)
  {
    //Clamp double data to fit between doubleLimit and zero.
    //Clamp out high end.
    if(doubleC>doubleLimit)
    {
      doubleC=doubleLimit;
    }//End of if(doubleC>doubleLimit)
    //Clamp out low end.
    if(doubleC<0d)
    {
      doubleC = 0d;
    }//End of if(doubleC<0d)
     return doubleC;
  }//End of private static double clampDoubleToLimit(double doubleC)

//doInBackground.
  @Override
  protected Object doInBackground()
  {
    // SwingWorker calls this on a background thread. All the work is in demosaic, and its null
    // return is what done() receives from get().
    return this.demosaic();
  }

} // End of AdaptiveXTransDemosaic class
