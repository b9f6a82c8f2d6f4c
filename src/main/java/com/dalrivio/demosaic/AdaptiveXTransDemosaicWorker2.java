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
 * The <code>AdaptiveXTransDemosaicWorker2</code> demosaics
 * the X-Trans data held in a raster.
 * It demosaics by first calculating all green values, then all red and
 * blue values for a new RGB data set. The rows are split between
 * multiple workers.
 */
public class AdaptiveXTransDemosaicWorker2
                                extends SwingWorker
{
 /**
  * The constant <code>FLOAT_LEVEL</code> defines the
  * upper limit of valid float data.
  */
 private static final float FLOAT_LEVEL = 1f;
 
 /**
  * The constant <code>DOUBLE_LEVEL</code> defines the
  * upper limit of valid double data.
  */
 private static final double DOUBLE_LEVEL = 1.0;
 
 /**
  * The constant <code>beta</code> defines the
  * value beta = 1 for the generalized mean computation.
  */
 private static final double beta = 1.0;

 /**
  * The constant <code>upper</code> defines the upper
  * limit of the adaptation
  */
 private static final double upper = 1.0;

 /**
  * The constant <code>lower</code> defines the
  * lower limit of the adaptation
  */
 private static final double lower = 0.0;

 /**
  * The constant <code>alphaByte</code> defines the
  * constant to adapt byte data to double.
  */
 private static final double alphaByte = 1.0;

 /**
  * The constant <code>alphaShort</code> defines the
  * constant to adapt short data to double.
  */
 private static final double alphaShort = 16.0;
 
 /**
  * The constant <code>alphaInteger</code> defines the
  * constant to adapt integer data to double.
  */
 static final double alphaInteger = Math.pow(2.0, 32.0)/4000.0;

 /**
  * The constant <code>alphaFloat</code> defines the
  * constant to adapt float data to double.
  */
 private static final double alphaFloat = 0.00025;

 /**
  * The constant <code>alphaDouble</code> defines the
  * constant to adapt double data to double.
  */
 private static final double alphaDouble = 0.00025;
 
 /**
  * The constant <code>BYTE_MASK</code> defines a 
  * short mask for retrieving bytes from data.
  */
 private static final short BYTE_MASK = 0xff;

 /**
  * The constant <code>BYTE_LEVEL</code> defines the
  * upper limit of valid short data converted from
  * byte data.
  */
 static final short BYTE_LEVEL = (short)(Math.pow(2.0, 8.0) - 1);

 /**
  * The constant <code>SHORT_MASK</code> defines an
  * integer mask for retrieving shorts from data.
  */
 private static final int SHORT_MASK = 0xffff;

 /**
  * The constant <code>SHORT_LEVEL</code> defines the
  * upper limit of valid integer data converted from
  * short data.
  */
 static final int SHORT_LEVEL = (int)(Math.pow(2.0, 16.0) - 1);

 /**
  * The constant <code>INTEGER_MASK</code> defines a
  * long mask for retrieving integers from data.
  */
 private static final long INTEGER_MASK = 0xffffffffL;

 /**
  * The constant <code>INTEGER_LEVEL</code> defines the
  * upper limit of valid long data converted from
  * integer data.
  */
 static final long INTEGER_LEVEL = (long)(Math.pow(2.0, 32.0) - 1);
 
 /**
  * The <code>raster</code> variable stores the raster
  * to operate upon.
  */
 private WritableRaster raster;
 
 /**
  * The <code>pattern</code> variable stores the pattern
  * used.
  */
 private String pattern;
 
 /**
  * The <code>width</code> variable stores the width of
  * the raster.
  */
 private int width;
 
 /**
  * The <code>height</code> variable stores the height of
  * the raster.
  */
 int height;
 
 /**
  * The <code>dataType</code> variable stores the type of
  * data stored.
  */
 private int dataType;
 
 /**
  * The <code>step</code> variable stores the amount
  * of bands per pixel.
  */
 int step;
 
 /**
  * The <code>rowStride</code> variable stores the
  * stride of each row.
  */
 int rowStride;

 /**
  * The <code>byteData</code> variable stores the data from
  * the byte raster.
  */
 byte[] byteData;
 
 /**
  * The <code>shortData</code> variable stores the data from
  * the short raster.
  */
 short[] shortData;

 /**
  * The <code>intData</code> variable stores the data from
  * the integer raster.
  */
 int[] intData;

 /**
  * The <code>floatData</code> variable stores the data from
  * the float raster.
  */
 float[] floatData;

 /**
  * The <code>doubleData</code> variable stores the data from
  * the double raster.
  */
 double[] doubleData;

 /**
  * The <code>offset</code> variables store the sample
  * offsets within a 6x6 tile of the pattern.
  */
 int offset1 = 0;
 /**
  * All 36 offsets stay 0 until demosaic() sets them from the pattern. A string matching none of
  * the three patterns ends demosaic() with an IllegalArgumentException.
  */
 int offset2 = 0;
 int offset3 = 0;
 int offset4 = 0;
 int offset5 = 0;
 int offset6 = 0;
 int offset7 = 0;
 int offset8 = 0;
 int offset9 = 0;
 int offset10 = 0;
 int offset11 = 0;
 int offset12 = 0;
 int offset13 = 0;
 int offset14 = 0;
 int offset15 = 0;
 int offset16 = 0;
 int offset17 = 0;
 int offset18 = 0;
 int offset19 = 0;
 int offset20 = 0;
 int offset21 = 0;
 int offset22 = 0;
 int offset23 = 0;
 int offset24 = 0;
 int offset25 = 0;
 int offset26 = 0;
 int offset27 = 0;
 int offset28 = 0;
 int offset29 = 0;
 int offset30 = 0;
 int offset31 = 0;
 int offset32 = 0;
 int offset33 = 0;
 int offset34 = 0;
 int offset35 = 0;
 int offset36 = 0;

 /**
  * The constructor <code>AdaptiveXTransDemosaicWorker2</code>
  * creates a new <code>AdaptiveXTransDemosaicWorker2</code> intent
  * on interpolating X-Trans data. The data is held in the
  * given raster <code>_raster</code>, while the filter pattern is
  * described by the given string <code>_pattern</code>
  * 
  * @see #raster
  * @see WritableRaster
  * 
  * @param _raster The <code>WritableRaster</code> that you wish
  *            to interpolate.
  * @param _pattern The <code>String</code> that defines the
  *            filter pattern used by the entire
  *            <code>_raster</code>. Pattern refers to any of
  *            the following: <br>
  *            "<code>GGGGBRGGGGRBGGGG</code>", <br>
  *            "<code>GBRGGBGRBGGRGBRG</code>", or <br>
  *            "<code>RBGGGGBRGGGGRBGG</code>"
  */
 public AdaptiveXTransDemosaicWorker2(
   WritableRaster _raster, String _pattern)
 {
  super();

  // Only the reference is kept. demosaic() later takes the raster's backing array and hands it to
  // the workers.
  raster = _raster;
  // pattern must be non-null by the time demosaic() runs. It is compared with equals, so null
  // throws NullPointerException there.
  pattern = _pattern;
 }

 /**
  * The <code>demosaic()</code> method demosaics the
  * <code>DataBuffer</code>. The data type is chosen
  * by the raster information.
  * 
  *  @return Returns a <code>null</code>.
  */
 protected Void demosaic()
 {
  /***** CHECK IF CANCELLED *****/
  if(isCancelled() == true) return null;

  /***** INITIALIZE *****/
  // set the progress
  setProgress(1);

  // store the size of the raster
  width = raster.getWidth();
  // For an odd height the last row is dropped from height, and the workers read that reduced
  // field. For example, 4001 becomes 4000.
  height = raster.getHeight();

  // use an even height
  if ((height % 2) == 1) height--;

  // store the step and rowStride
  step = 3;
  // step is fixed at 3, not read from the raster, so the raster must hold exactly three
  // pixel-interleaved samples per pixel. rowStride counts array elements, not pixels: width 6000
  // gives 18000.
  rowStride = step * width;

  // get the pattern
  String underPattern = pattern;
  // decide the offset for RBGGGGBRGGGGRBGG pattern
  if (underPattern.equals("RBGGGGBRGGGGRBGG") == true)
  {
   // Each offset is band + column * step + row * rowStride inside one 6x6 tile, counted from the
   // tile's top-left sample. Offsets 1 to 20 sit in band 1, 21 to 28 in band 0 and 29 to 36 in
   // band 2, the 20/8/8 split of an X-Trans tile. With width 6000, rowStride is 18000, so offset1
   // here is 1 + 12 + 90000 = 90013: column 4, row 5, band 1.
   offset1 = 1 + (4 * step) + (5 * rowStride);
   offset2 = 1 + (5 * rowStride);
   offset3 = 1 + (1 * step) + (5 * rowStride);
   offset4 = 1 + (3 * step) + (5 * rowStride);

   offset5 = 1 + (5 * step);
   offset6 = 1 + (2 * step);
   offset7 = 1 + (4 * step) + (1 * rowStride);
   offset8 = 1 + (1 * rowStride);
   offset9 = 1 + (1 * step) + (1 * rowStride);
   offset10 = 1 + (3 * step) + (1 * rowStride);

   offset11 = 1 + (4 * step) + (2 * rowStride);
   offset12 = 1 + (2 * rowStride);
   offset13 = 1 + (1 * step) + (2 * rowStride);

   offset14 = 1 + (3 * step) + (2 * rowStride);
   offset15 = 1 + (5 * step) + (3 * rowStride);
   offset16 = 1 + (2 * step) + (3 * rowStride);

   offset17 = 1 + (4 * step) + (4 * rowStride);
   offset18 = 1 + (4 * rowStride);
   offset19 = 1 + (1 * step) + (4 * rowStride);

   offset20 = 1 + (3 * step) + (4 * rowStride);
   offset21 = (2 * step) + (5 * rowStride);

   offset22 = 4 * step;
   offset23 = 0;

   offset24 = (2 * step) + (1 * rowStride);
   offset25 = (5 * step) + (2 * rowStride);

   offset26 = (1 * step) + (3 * rowStride);
   offset27 = (3 * step) + (3 * rowStride);

   offset28 = (5 * step) + (4 * rowStride);

   offset29 = 2 + (5 * step) + (5 * rowStride);
   offset30 = 2 + (1 * step);
   offset31 = 2 + (3 * step);

   offset32 = 2 + (5 * step) + (1 * rowStride);
   offset33 = 2 + (2 * step) + (2 * rowStride);
   offset34 = 2 + (4 * step) + (3 * rowStride);

   offset35 = 2 + (3 * rowStride);
   offset36 = 2 + (2 * step) + (4 * rowStride);
  }
  // decide the offset for GBRGGBGRBGGRGBRG pattern
  else if (underPattern.equals("GBRGGBGRBGGRGBRG") == true)
  {
   // Same numbering as the first pattern with other positions. Every offsetN keeps its band across
   // all three patterns (1 to 20 in band 1, 21 to 28 in band 0, 29 to 36 in band 2), so a new
   // pattern must keep that split.
   offset1 = 1 + 0;
   offset2 = 1 + (2 * step);
   offset3 = 1 + (3 * step);
   offset4 = 1 + (5 * step);

   offset5 = 1 + (1 * step) + (1 * rowStride);
   offset6 = 1 + (4 * step) + (1 * rowStride);
   offset7 = 1 + 0 + (2 * rowStride);
   offset8 = 1 + (2 * step) + (2 * rowStride);
   offset9 = 1 + (3 * step) + (2 * rowStride);
   offset10 = 1 + (5 * step) + (2 * rowStride);

   offset11 = 1 + 0 + (3 * rowStride);
   offset12 = 1 + (2 * step) + (3 * rowStride);
   offset13 = 1 + (3 * step) + (3 * rowStride);
   offset14 = 1 + (5 * step) + (3 * rowStride);
   offset15 = 1 + (1 * step) + (4 * rowStride);
   offset16 = 1 + (4 * step) + (4 * rowStride);
   offset17 = 1 + 0 + (5 * rowStride);
   offset18 = 1 + (2 * step) + (5 * rowStride);
   offset19 = 1 + (3 * step) + (5 * rowStride);
   offset20 = 1 + (5 * step) + (5 * rowStride);

   offset21 = 0 + (4 * step);

   offset22 = 0 + (1 * rowStride);
   offset23 = (2 * step) + (1 * rowStride);

   offset24 = (4 * step) + (2 * rowStride);
   offset25 = (1 * step) + (3 * rowStride);

   offset26 = (3 * step) + (4 * rowStride);
   offset27 = (5 * step) + (4 * rowStride);

   offset28 = (1 * step) + (5 * rowStride);

   offset29 = 2 + (1 * step);
   offset30 = 2 + (3 * step) + (1 * rowStride);
   offset31 = 2 + (5 * step) + (1 * rowStride);

   offset32 = 2 + (1 * step) + (2 * rowStride);
   offset33 = 2 + (4 * step) + (3 * rowStride);
   offset34 = 2 + 0 + (4 * rowStride);

   offset35 = 2 + (2 * step) + (4 * rowStride);
   offset36 = 2 + (4 * step) + (5 * rowStride);
  }
  // decide the offset for GGGGBRGGGGRBGGGG pattern
  else if (underPattern.equals("GGGGBRGGGGRBGGGG") == true)
  {
   // Here offset8 is 1: band 1 of the tile's top-left pixel. Columns and rows stay within 0 to 5,
   // so no offset reaches past one tile.
   offset1 = 1 + (4 * step) + (4 * rowStride);
   offset2 = 1 + (4 * rowStride);
   offset3 = 1 + (1 * step) + (4 * rowStride);
   offset4 = 1 + (3 * step) + (4 * rowStride);
   offset5 = 1 + (5 * step) + (5 * rowStride);
   offset6 = 1 + (2 * step) + (5 * rowStride);

   offset7 = 1 + (4 * step);
   offset8 = 1;
   offset9 = 1 + (1 * step);
   offset10 = 1 + (3 * step);
   offset11 = 1 + (4 * step) + (1 * rowStride);
   offset12 = 1 + (1 * rowStride);
   offset13 = 1 + (1 * step) + (1 * rowStride);
   offset14 = 1 + (3 * step) + (1 * rowStride);

   offset15 = 1 + (5 * step) + (2 * rowStride);
   offset16 = 1 + (2 * step) + (2 * rowStride);
   offset17 = 1 + (4 * step) + (3 * rowStride);
   offset18 = 1 + (3 * rowStride);
   offset19 = 1 + (1 * step) + (3 * rowStride);
   offset20 = 1 + (3 * step) + (3 * rowStride);

   offset21 = (2 * step) + (4 * rowStride);
   offset22 = (4 * step) + (5 * rowStride);
   offset23 = (5 * rowStride);

   offset24 = 2 * step;
   offset25 = (5 * step) + (1 * rowStride);
   offset26 = (1 * step) + (2 * rowStride);
   offset27 = (3 * step) + (2 * rowStride);

   offset28 = (5 * step) + (3 * rowStride);

   offset29 = 2 + (5 * step) + (4 * rowStride);
   offset30 = 2 + (1 * step) + (5 * rowStride);
   offset31 = 2 + (3 * step) + (5 * rowStride);

   offset32 = 2 + (5 * step);
   offset33 = 2 + (2 * step) + (1 * rowStride);
   offset34 = 2 + (4 * step) + (2 * rowStride);

   offset35 = 2 + (2 * rowStride);
   offset36 = 2 + (2 * step) + (3 * rowStride);
  }
  else
  {
   throw new IllegalArgumentException("Unsupported XTrans CFA pattern: " + underPattern);
  }

  // store the data type
  dataType = raster.getDataBuffer().getDataType();

  // decide the number of workers
  int threads = AstroPixelProcessor.threadCount;
  // threadCount must be at least 1, or the division throws ArithmeticException. size is at least
  // height / threads + 1, so threads * size always exceeds height and the ranges cover every row.
  // For example, height 4000 and 8 threads give 501, which is rounded up to 504.
  int size = (height / threads) + 1;

  // make the size a multiple of 6
  if ((size % 6) != 0) size = size + (6 - (size % 6));

  // create a 2d array to store the size of each worker
  // [thread][0 = min, 1 = max]
  int[][] dataSize = new int[threads][2];
  // A multiple-of-6 size keeps every range start, i * size - 6, a multiple of 6, so each range
  // begins in step with the 6x6 tile the offsets describe.
  for (int i = 0; i < threads; i++)
  {
   // store the minimums and maximums
   dataSize[i][0] = (i * size) - 6;
   // Each range reaches 6 rows past its share on both sides, so neighbouring ranges overlap by 12
   // rows. The first can start below 0 and the last can end past height. With size 504 and 8
   // threads, range 0 is -6 to 510 and range 7 is 3522 to 4038. The workers receive these values
   // unclipped.
   dataSize[i][1] = ((i + 1) * size) + 6;
  }

  /***** PREPARE *****/
  if (dataType == DataBuffer.TYPE_BYTE)
  {
   // get the byte data
   DataBufferByte dataBuffer = (DataBufferByte)raster.getDataBuffer();
   // getData returns the buffer's own array, not a copy, so workers given this field work on the
   // raster's samples directly.
   byteData = dataBuffer.getData();

   dataBuffer = null;

   // create an array of workers to use
   ByteAdaptiveXTransGreenWorker[] worker =
                       new ByteAdaptiveXTransGreenWorker[threads];
   // start demosaicking green parts using workers
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker[i] = new ByteAdaptiveXTransGreenWorker(
                            this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    // Workers are awaited in index order by polling every millisecond, so this thread can still
    // react to interruption and report progress while it waits.
    while (worker[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker != null)
      {
       // Thread.sleep throws here when this thread is interrupted, for example by cancel(true) on
       // this SwingWorker. Every unfinished green worker is cancelled before leaving.
       for (int j = 0; j < threads; j++)
       {
        if (worker[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker[j].isDone() == false) worker[j].cancel(true);
         worker[j] = null;
        }
       }
       worker = null;
      }

      // This returns without calling cancel, so this worker ends as completed with progress below
      // 100, and done() reports nothing.
      return null;
     }

     // set the progress
     // the calculation is from 1 -> 40
     if (i == 0)
     {
      // Only worker 0's progress is shown, mapped onto 1 to 40. For example, 50 gives 50 * 0.39 +
      // 1 = 20.5, shown as 20, and 100 gives 40.
      setProgress(
        (int)((worker[i].getProgress() * 0.39) + 1));
     }
    }

    try
    {
     // get() rethrows a failure inside the worker as ExecutionException, or CancellationException
     // if that worker was cancelled.
     worker[i].get();
     worker[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(ex, new String(
                      "ByteAdaptiveXTransGreenDemosaicWorker"));
     // Cancelling this worker here makes the check below cancel the remaining green workers before
     // returning.
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     // The workers already awaited are null, so only later ones still running are cancelled.
     if (worker != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker[j].isDone() == false) worker[j].cancel(true);
        worker[j] = null;
       }
      }
      worker = null;
     }

     return null;
    }
   }
   worker = null;

   // create an array of workers to use
   ByteAdaptiveXTransRedBlueWorker[] worker2 =
                             new ByteAdaptiveXTransRedBlueWorker[threads];
   // Red and blue start only after every green worker has finished, following the class's
   // green-then-red/blue order. Because the ranges overlap, an early start could read rows another
   // green worker has not yet filled.
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker2[i] = new ByteAdaptiveXTransRedBlueWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker2[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker2[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker2 != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker2[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker2[j].isDone() == false) worker2[j].cancel(true);
         worker2[j] = null;
        }
       }
       worker2 = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 40 -> 99
     if (i == 0)
     {
      // Worker 0's progress is mapped onto 40 to 99: 0 gives 40 and 100 gives 100 * 0.59 + 40 =
      // 99. The final 100 is set only after all phases succeed.
      setProgress(
        (int)((worker2[i].getProgress() * 0.59) + 40));
     }
    }

    try
    {
     worker2[i].get();
     worker2[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(ex, new String(
                      "ByteAdaptiveXTransRedBlueDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker2 != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker2[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker2[j].isDone() == false) worker2[j].cancel(true);
        worker2[j] = null;
       }
      }
      worker2 = null;
     }

     return null;
    }
   }
   worker2 = null;
  }
  // decide the type of interpolation to use from the type of of the data
  else if ((dataType == DataBuffer.TYPE_USHORT) |
    (dataType == DataBuffer.TYPE_SHORT))
  {
   // get the data from the buffer
   DataBuffer dataBuffer = null;

   // Signed and unsigned shorts both land in shortData and go through the same two-phase flow as
   // the byte branch.
   if (dataType == DataBuffer.TYPE_USHORT)
   {
    dataBuffer = (DataBufferUShort)raster.getDataBuffer();
    shortData = ((DataBufferUShort)dataBuffer).getData();

    dataBuffer = null;
   }
   else if (dataType == DataBuffer.TYPE_SHORT)
   {
    dataBuffer = (DataBufferShort)raster.getDataBuffer();
    shortData = ((DataBufferShort)dataBuffer).getData();

    dataBuffer = null;
   }

   // create an array of workers to use
   ShortAdaptiveXTransGreenWorker[] worker =
                         new ShortAdaptiveXTransGreenWorker[threads];
   // The same green-then-red/blue flow, waiting, progress mapping and cancellation as the byte
   // branch, using the short workers.
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker[i] = new ShortAdaptiveXTransGreenWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker[j].isDone() == false) worker[j].cancel(true);
         worker[j] = null;
        }
       }
       worker = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 1 -> 40
     if (i == 0)
     {
      setProgress(
        (int)((worker[i].getProgress() * 0.39) + 1));
     }
    }

    try
    {
     worker[i].get();
     worker[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(ex, new String(
                      "ShortAdaptiveXTransGreenDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker[j].isDone() == false) worker[j].cancel(true);
        worker[j] = null;
       }
      }
      worker = null;
     }

     return null;
    }
   }
   worker = null;

   ShortAdaptiveXTransRedBlueWorker[] worker2 =
                   new ShortAdaptiveXTransRedBlueWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker2[i] = new ShortAdaptiveXTransRedBlueWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker2[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker2[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker2 != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker2[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker2[j].isDone() == false) worker2[j].cancel(true);
         worker2[j] = null;
        }
       }
       worker2 = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 40 -> 99
     if (i == 0)
     {
      setProgress(
        (int)((worker2[i].getProgress() * 0.59) + 40));
     }
    }

    try
    {
     worker2[i].get();
     worker2[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(
                          ex, new String(
                                         "ShortAdaptiveXTransRedBlueDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker2 != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker2[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker2[j].isDone() == false) worker2[j].cancel(true);
        worker2[j] = null;
       }
      }
      worker2 = null;
     }

     return null;
    }
   }
   worker2 = null;
  }
  else if (dataType == DataBuffer.TYPE_INT)
  {
   // get the integer data
   DataBufferInt dataBuffer = (DataBufferInt)raster.getDataBuffer();
   // The same two-phase flow as the byte branch, using the int array and the integer workers.
   intData = dataBuffer.getData();

   dataBuffer = null;

   // create an array of workers to use
   IntegerAdaptiveXTransGreenWorker[] worker =
                             new IntegerAdaptiveXTransGreenWorker[threads];
   // start demosaicking green parts using workers
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker[i] = new IntegerAdaptiveXTransGreenWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker[j].isDone() == false) worker[j].cancel(true);
         worker[j] = null;
        }
       }
       worker = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 1 -> 40
     if (i == 0)
     {
      setProgress(
        (int)((worker[i].getProgress() * 0.39) + 1));
     }
    }

    try
    {
     worker[i].get();
     worker[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(
                          ex, new String(
                                         "IntegerAdaptiveXTransGreenDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker[j].isDone() == false) worker[j].cancel(true);
        worker[j] = null;
       }
      }
      worker = null;
     }

     return null;
    }
   }
   worker = null;

   // create an array of workers to use
   IntegerAdaptiveXTransRedBlueWorker[] worker2 =
                             new IntegerAdaptiveXTransRedBlueWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker2[i] = new IntegerAdaptiveXTransRedBlueWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker2[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker2[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker2 != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker2[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker2[j].isDone() == false) worker2[j].cancel(true);
         worker2[j] = null;
        }
       }
       worker2 = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 40 -> 99
     if (i == 0)
     {
      setProgress(
        (int)((worker2[i].getProgress() * 0.59) + 40));
     }
    }

    try
    {
     worker2[i].get();
     worker2[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(
                          ex, new String(
                                         "IntegerAdaptiveXTransRedBlueDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker2 != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker2[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker2[j].isDone() == false) worker2[j].cancel(true);
        worker2[j] = null;
       }
      }
      worker2 = null;
     }

     return null;
    }
   }
   worker2 = null;
  }
  else if (dataType == DataBuffer.TYPE_FLOAT)
  {
   // get the data from the buffer
   DataBufferFloat dataBuffer = (DataBufferFloat)raster.getDataBuffer();
   // The same two-phase flow as the byte branch, using the float array and the float workers.
   floatData = dataBuffer.getData();

   dataBuffer = null;

   // create an array of workers to use
   FloatAdaptiveXTransGreenWorker[] worker =
                         new FloatAdaptiveXTransGreenWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker[i] = new FloatAdaptiveXTransGreenWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker[j].isDone() == false) worker[j].cancel(true);
         worker[j] = null;
        }
       }
       worker = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 1 -> 40
     if (i == 0)
     {
      setProgress(
        (int)((worker[i].getProgress() * 0.39) + 1));
     }
    }

    try
    {
     worker[i].get();
     worker[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(ex, new String(
                      "FloatAdaptiveXTransGreenDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker[j].isDone() == false) worker[j].cancel(true);
        worker[j] = null;
       }
      }
      worker = null;
     }

     return null;
    }
   }
   worker = null;

   FloatAdaptiveXTransRedBlueWorker[] worker2 =
                   new FloatAdaptiveXTransRedBlueWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker2[i] = new FloatAdaptiveXTransRedBlueWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker2[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker2[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker2 != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker2[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker2[j].isDone() == false) worker2[j].cancel(true);
         worker2[j] = null;
        }
       }
       worker2 = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 40 -> 99
     if (i == 0)
     {
      setProgress(
        (int)((worker2[i].getProgress() * 0.59) + 40));
     }
    }

    try
    {
     worker2[i].get();
     worker2[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(
                          ex, new String(
                                         "FloatAdaptiveXTransRedBlueDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker2 != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker2[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker2[j].isDone() == false) worker2[j].cancel(true);
        worker2[j] = null;
       }
      }
      worker2 = null;
     }

     return null;
    }
   }
   worker2 = null;
  }
  else if (dataType == DataBuffer.TYPE_DOUBLE)
  {
   // get the data from the buffer
   DataBufferDouble dataBuffer = (DataBufferDouble)raster.getDataBuffer();
   // The same two-phase flow as the byte branch, using the double array and the double workers.
   doubleData = dataBuffer.getData();

   dataBuffer = null;

   // create an array of workers to use
   DoubleAdaptiveXTransGreenWorker[] worker =
                             new DoubleAdaptiveXTransGreenWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker[i] = new DoubleAdaptiveXTransGreenWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker[j].isDone() == false) worker[j].cancel(true);
         worker[j] = null;
        }
       }
       worker = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 1 -> 40
     if (i == 0)
     {
      setProgress(
        (int)((worker[i].getProgress() * 0.39) + 1));
     }
    }

    try
    {
     worker[i].get();
     worker[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(ex, new String(
                      "DoubleAdaptiveXTransGreenDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker[j].isDone() == false) worker[j].cancel(true);
        worker[j] = null;
       }
      }
      worker = null;
     }

     return null;
    }
   }
   worker = null;

   DoubleAdaptiveXTransRedBlueWorker[] worker2 =
                   new DoubleAdaptiveXTransRedBlueWorker[threads];
   for (int i = 0; i < threads; i++)
   {
    // instantiate a new worker
    worker2[i] = new DoubleAdaptiveXTransRedBlueWorker(
      this, dataSize[i][0], dataSize[i][1]);

    // add the worker to the pool
    AstroPixelProcessor.primaryExecutor.submit(worker2[i]);
   }

   // wait for all workers to complete
   for (int i = 0; i < threads; i++)
   {
    while (worker2[i].isDone() == false)
    {
     try
     {
      // sleep to allow other threads to finish
      Thread.sleep(1);
     }
     catch (InterruptedException ex)
     {
      // this will cancel all workers if this is interrupted
      if (worker2 != null)
      {
       for (int j = 0; j < threads; j++)
       {
        if (worker2[j] != null)
        {
         // cancel the worker if it isn't done, then null it
         if (worker2[j].isDone() == false) worker2[j].cancel(true);
         worker2[j] = null;
        }
       }
       worker2 = null;
      }

      return null;
     }

     // set the progress
     // the calculation is from 40 -> 99
     if (i == 0)
     {
      setProgress(
        (int)((worker2[i].getProgress() * 0.59) + 40));
     }
    }

    try
    {
     worker2[i].get();
     worker2[i] = null;
    }
    catch (InterruptedException ex) { cancel(true); }
    catch (ExecutionException ex)
    {
     // report the error of the worker
     ModuleErrorDialog.showModuleError(
                          ex, new String(
                                         "DoubleAdaptiveXTransRedBlueDemosaicWorker"));
     cancel(true);
    }
    catch (CancellationException ex) { cancel(true); }

    // this will cancel all workers if this is cancelled
    if (isCancelled() == true)
    {
     if (worker2 != null)
     {
      for (int j = 0; j < threads; j++)
      {
       if (worker2[j] != null)
       {
        // cancel the worker if it isn't done, then null it
        if (worker2[j].isDone() == false) worker2[j].cancel(true);
        worker2[j] = null;
       }
      }
      worker2 = null;
     }

     return null;
    }
   }
   worker2 = null;
  }
  else cancel(true);

  // This is reached as cancelled for any data type not handled above, and after any worker
  // failure, interruption-free cancel or user cancel. done() then shows no error for it.
  if (isCancelled() == true)
  {
   return null;
  }

  /***** LAST STEPS *****/
  // null the data
  byteData = null;
  // Only these references are dropped. The raster still holds the demosaicked samples.
  shortData = null;
  intData = null;
  floatData = null;
  doubleData = null;

  if (isCancelled() == true)
  {
   return null;
  }

  // finish
  setProgress(100);

  return null;
 }// end demosaic() method

 /**
  * The <code>done()</code> method wraps up things once
  * the <code>demosaic()</code> method is complete.
  */
 @Override
 public void done()
 {
  // see if there are any exceptions that can be caught
  try { get(); }
  catch (InterruptedException ex) { }
  catch (ExecutionException ex)
  {
   // report the error of this worker
   ModuleErrorDialog.showModuleError(ex, new String("DemosaicAdaptiveXTrans"));
  }
  catch (CancellationException ex) { }

  // null all data
  raster = null;
  // done() runs on the event dispatch thread after demosaic() returns. Only an ExecutionException
  // from this worker is shown; cancellation and interruption stay silent. With raster and pattern
  // gone, this instance cannot demosaic again, and a SwingWorker runs only once in any case.
  pattern = null;
  byteData = null;
  shortData = null;
  intData = null;
  floatData = null;
  doubleData = null;
 }// end done() method

 /**
  * The static <code>clampToByte</code> method clamps any
  * value <code>_double</code> to a valid byte precision and
  * returns the corresponding byte value. Every returned byte is
  * a valid precision within specified bounds.
  * 
  * @param _double The <code>double</code> that may represent a
  *            byte in the future.
  * 
  * @return Returns a clamped value that represents a valid byte.
  * 
  * @see #BYTE_LEVEL
  * @see #lower
  */
 static byte clampToByte(double _double)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > BYTE_LEVEL) _double = BYTE_LEVEL;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // Casting truncates toward zero and then keeps the low 8 bits, so 200.7 becomes 200 and is
  // stored as -56. Reading it back with BYTE_MASK gives 200. NaN fails both tests and casts to 0.
  return (byte)_double;
 }// end clampToByte() method


 /**
  * The static <code>clampToShort</code> method clamps any
  * value <code>_double</code> to a valid short precision and
  * returns the corresponding short value. Every returned
  * short is valid precision within specified bounds.
  * 
  * @param _double The <code>double</code> that represents a
  *            short in the future.
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>short</code>
  * 
  * @see #SHORT_LEVEL
  * @see #lower
  */
 static short clampToShort(double _double)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > SHORT_LEVEL) _double = SHORT_LEVEL;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // 65535 is stored as (short) -1 and reads back as 65535 through SHORT_MASK. 1234.9 becomes 1234,
  // and NaN becomes 0.
  return (short)_double;
 }// end clampToShort() method

 /**
  * The static <code>clampToInt</code> method clamps any
  * value <code>_double</code> to a valid integer precision and
  * returns the corresponding integer value.
  * 
  * @param _double The <code>double</code> that represents a
  *            <code>int</code> in the future.
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>int</code>
  * 
  * @see #INTEGER_LEVEL
  * @see #lower
  */
 static int clampToInt(double _double)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > INTEGER_LEVEL) _double = INTEGER_LEVEL;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // The upper test compares against INTEGER_LEVEL, 4294967295, as a double. NaN fails both tests
  // and casts to 0.
  return (int)(long)_double;
 }// end clampToInt() method

 /**
  * The static <code>clampToFloat</code> method clamps any
  * value <code>_double</code> to a valid float precision and
  * returns the corresponding float value. Every returned
  * float is valid precision within specified bounds.
  * 
  * @param _double The <code>double</code> that represents a
  *            float in the future.
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>float</code>
  * 
  * @see #FLOAT_LEVEL
  * @see #lower
  */
 static float clampToFloat(double _double)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > FLOAT_LEVEL) _double = FLOAT_LEVEL;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // The result lies in 0 to 1, the float range set by FLOAT_LEVEL. NaN fails both tests and comes
  // back as NaN.
  return (float)_double;
 }// end clampToFloat() method

 /**
  * The static <code>clampToDouble</code> method clamps any
  * value <code>_double</code> to a valid double precision and
  * returns the corresponding <code>double</code>. Every
  * returned <code>double</code> is valid precision within
  * specified bounds.
  * 
  * @param _double The <code>double</code> that represents a
  *            <code>double</code> in the future.
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>double</code>
  * 
  * @see #DOUBLE_LEVEL
  * @see #lower
  */
 static double clampToDouble(double _double)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > DOUBLE_LEVEL) _double = DOUBLE_LEVEL;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // The result lies in 0 to 1, the range set by DOUBLE_LEVEL. NaN fails both tests and is returned
  // unchanged.
  return _double;
 }// end clampToDouble() method

 /**
  * The static <code>clampIntToByte</code> method clamps any
  * value <code>_int</code> to a valid byte precision and
  * returns the corresponding byte value. Every returned byte is
  * valid precision within specified bounds.
  * 
  * @param _int The <code>integer</code> that represents a
  *            byte in the future.
  * 
  * @param _bound The maximum <code>short</code> bound.
  * 
  * @return Returns a clamped value that represents a valid byte.
  */
 private static byte clampIntToByte(int _int, short _bound)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_int > _bound) _int = _bound;
  // set data to 0 if negative
  if (_int < 0) _int = 0;

  // With _bound BYTE_LEVEL, 300 becomes 255, stored as -1, and -5 becomes 0. The result reads back
  // unsigned through BYTE_MASK.
  return (byte)_int;
 }// end clampIntToByte() method

 /**
  * The static <code>clampIntToShort</code> method clamps any
  * value <code>_int</code> to a valid short precision and
  * returns the corresponding short value. Every returned
  * short is valid precision within specified bounds.
  * 
  * @param _int The <code>int</code> that represents a
  *            short in the future.
  *            
  * @param _bound The maximum <code>int</code> bound.        
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>short</code>
  */
 private static short clampIntToShort(int _int, int _bound)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_int > _bound) _int = _bound;
  // set data to 0 if negative
  if (_int < 0) _int = 0;

  // With _bound SHORT_LEVEL, 70000 becomes 65535, stored as -1, which reads back as 65535 through
  // SHORT_MASK.
  return (short)_int;
 }// end clampIntToShort() method

 /**
  * The static <code>clampLongToInt</code> method clamps any
  * value <code>_long</code> to a valid integer precision and
  * returns the corresponding integer value.
  * 
  * @param _long The <code>long</code> that represents a
  *            <code>int</code> in the future.
  *            
  * @param _bound The maximum <code>long</code> bound.           
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>int</code>
  */
 private static int clampLongToInt(long _long, long _bound)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_long > _bound) _long = _bound;
  // set data to 0 if negative
  if (_long < 0L) _long = 0L;

  // The cast keeps the low 32 bits, so INTEGER_LEVEL, 4294967295L, is stored as -1 and reads back
  // through INTEGER_MASK as 4294967295.
  return (int)_long;
 }// end clampLongToInt() method

 /**
  * The static <code>clampFloat</code> method clamps any
  * value <code>_float</code> to a valid float precision and
  * returns the corresponding float value. Every returned
  * float is valid precision within specified bounds.
  * 
  * @param _float The <code>float</code> that represents a
  *            <code>float</code> in the future.
  *            
  * @param _bound The maximum <code>float</code> bound.           
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>float</code>
  */
 private static float clampFloat(float _float, double _bound)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_float > _bound) _float = (float)_bound;
  // set data to 0 if negative
  if (_float < 0.0f) _float = 0.0f;

  // _bound is narrowed to float only when used. NaN fails both tests and is returned unchanged.
  return _float;
 }// end clampFloat() method

 /**
  * The static <code>clampDouble</code> method clamps any
  * value <code>_double</code> to a valid double precision and
  * returns the corresponding <code>double</code>. Every
  * returned <code>double</code> is valid precision within
  * specified bounds.
  * 
  * @param _double The <code>double</code> that represents a
  *            <code>double</code> in the future.
  *            
  * @param _bound The maximum <code>double</code> bound.           
  * 
  * @return Returns a clamped value that represents a valid
  *            <code>double</code>
  * 
  * @see #lower
  */
 private static double clampDouble(double _double, double _bound)
 {
  /***** MAKE SURE THE DATA IS SPECIFIED BY THE PRECISION *****/
  // set the data to the max if larger
  if (_double > _bound) _double = _bound;
  // set data to 0 if negative
  if (_double < lower) _double = lower;

  // The lower limit is lower (0.0), and the upper limit is whatever the caller passes. NaN is
  // returned unchanged.
  return _double;
 }// end clampDouble() method

 /**
  * The <code>doInBackground()</code> method is automatically
  * called by the <code>SwingWorker</code>. It calls the
  * <code>demosaic()</code> method, which returns <code>null</code>.
  * 
  * @return Returns <code>null</code> by the
  *            <code>demosaic()</code> method.
  */
 @Override
 protected Object doInBackground()
 {
  // This runs on a background thread, so setProgress calls in demosaic() reach listeners later on
  // the event dispatch thread.
  return demosaic();
 }// end doInBackground() method
}// end class AdaptiveXTransDemosaicWorker2
