/*
 * Converts a single-band raster whose samples follow a colour filter array into a new
 * pixel-interleaved three-band raster of the same size and sample type, as a SwingWorker whose
 * result is that raster or null. convert parses the pattern into a lookup of band per tile
 * position, splits the rows into one range per thread, allocates the output array for the source
 * data type and submits one row-copy worker per range to a shared executor. The workers read
 * raster, patternLookup, patternSize, width, rowStride, bandCount and the array through their
 * owner reference. convert waits on each worker in turn, stops them all on interruption, failure
 * or cancellation, and wraps the filled array in the new raster.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Converts a monochrome CFA raster to a three banded interleaved raster.
 */
public class MonochromeCfaToThreeBandedRasterWorker extends SwingWorker
{
  /**
   * Holds the source until every worker has finished, because the workers read band 0 from it;
   * only then is it replaced by the three-band result.
   */
  WritableRaster raster;
  
  private String pattern;
  
  int width;
  
  private int height;
  
  /**
   * Band for each tile position, indexed row-major as (y % patternSize) * patternSize + x %
   * patternSize; set by convert before any worker exists.
   */
  int[] patternLookup;
  
  /**
   * Set in convert to 3 and 3 * width before the workers start; a sample of pixel (x, y) in band b
   * lives at y * rowStride + x * bandCount + b.
   */
  int bandCount, rowStride;
  
  /**
   * Only one of the following raster data arrays is allocated at a time.
   * Only the member corresponding to the data type is allocated.
   */
  byte[] byteData;
  short[] shortData;
  int[] intData;
  float[] floatData;
  double[] doubleData;
  
  int patternSize; // sqrt of patternLookup array length!
  
  /**
   * @param raster
   * @param pattern
   */
  public MonochromeCfaToThreeBandedRasterWorker(WritableRaster raster, String pattern)
  {
    // Only stores its arguments; the pattern is parsed and the raster measured later, when convert
    // runs in the background.
    super();
    this.raster= raster;
    this.pattern= pattern;
  }
  
  /**
   * Spreads the CFA samples of the monochrome raster over three interleaved bands.
   */
  protected WritableRaster convert()
  {
    if (this.isCancelled())
      return null;
    super.setProgress(1);
    // Parsing happens inside the background task, so an exception from parse reaches done as an
    // ExecutionException and opens the error dialog instead of reaching the constructor's caller.
    this.patternLookup= CfaPatternParser.parse(pattern);
    // A 4-entry lookup gives 2 and a 36-entry lookup gives 6; the workers use this value for the
    // modulo and for rounding the columns.
    this.patternSize= (int)Math.round(Math.sqrt(this.patternLookup.length));
    this.width= this.raster.getWidth();
    this.height= this.raster.getHeight();
    // Pixel count; every output array holds size * bandCount entries, so three per pixel.
    final int size= this.width * this.height;
        
    /* Create row ranges. For an odd number of rows the last row is left out. */
    final int coreCount= AstroPixelProcessor.threadCount;
    // The extra row lets coreCount ranges cover every row: height 1001 and 4 threads give 251 rows
    // each, so the ranges are 0-251, 251-502, 502-753 and 753-1004, the last clamped to 1000.
    final int rowsPerBand= (height / coreCount) + 1;
    final int[][] rowRanges= new int[coreCount][2];
    for (int i= 0; i < coreCount; ++i)
    {
        rowRanges[i][0]= i * rowsPerBand;
        rowRanges[i][1]= (i * rowsPerBand) + rowsPerBand;
        if (this.height % 2 == 1) // odd number of rows
        {
            // With more threads than rows, later ranges come out empty or start past their end:
            // height 3 and 8 threads give 0-1, 1-2, 2-2, then 3-2 and so on, and those workers
            // copy nothing.
            if (rowRanges[i][1] > (this.height - 1))
                rowRanges[i][1]= this.height - 1;
        }
        else if (rowRanges[i][1] > this.height)
            rowRanges[i][1]= height;
    }
        
    // Picks one of five branches; they differ only in array type, worker class and the kind of
    // data buffer they build at the end.
    final int dataType= this.raster.getDataBuffer().getDataType();
    // Bands 0, 1 and 2 sit next to each other in each pixel, giving a pixel stride of three
    // entries.
    final int[] bandOffsets= {0, 1, 2};
    this.bandCount= bandOffsets.length;
    this.rowStride= this.bandCount * this.width;
    // The new array is zero-filled, so each pixel keeps 0 in the two bands its pattern position
    // does not select, and so do the skipped edge columns and the dropped last row.
    if (dataType == DataBuffer.TYPE_BYTE)
    {
        /* Allocate new raster and copy in band(s) of source raster. */
        this.byteData= new byte[size * bandCount];
        ByteThreeBandedRasterWorker[] executingWorkers= new ByteThreeBandedRasterWorker[coreCount];
        for (int i= 0; i < coreCount; ++i)
        {
            executingWorkers[i]= new ByteThreeBandedRasterWorker(this, rowRanges[i][0], rowRanges[i][1]);
            // All workers are submitted before any waiting starts, so every range runs at once;
            // the executor runs each worker as a Runnable, and the worker's own done still runs
            // when it ends.
            AstroPixelProcessor.primaryExecutor.submit(executingWorkers[i]);
        }
        for (int i= 0; i < coreCount; ++i)
        {
            // Waits on the workers in index order with 1 ms sleeps; a later worker that finishes
            // early is found already done when its turn comes. Only worker 0 drives this
            // converter's progress, as 1 + 0.99 * p, so p 50 gives 50.
            while (!executingWorkers[i].isDone())
            {
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    // Interruption of this thread while sleeping cancels every worker that is not
                    // done and gives up with null, leaving the partly filled array to be dropped.
                    if (executingWorkers != null)
                    {
                        for (int j= 0; j < coreCount; ++j )
                        {
                            if (executingWorkers[j] != null)
                            {
                                if (!executingWorkers[j].isDone())
                                    executingWorkers[j].cancel(true);
                                executingWorkers[j]= null;
                            }
                        }
                        executingWorkers= null;
                    }   
                    return null;
                }
                
                /* Poll for done and track progress on first thread */
                if (i == 0)
                    super.setProgress((int)(1.0 + (0.99 * executingWorkers[i].getProgress())));
            }
            try
            {
                // get() rethrows a worker's failure and also makes the worker's writes to the
                // array visible to this thread before the array is wrapped.
                executingWorkers[i].get(); // signals exceptions thrown from doInBackground()
                executingWorkers[i]= null;
            }
            catch (InterruptedException interruptEx) { super.cancel(true); }
            catch (ExecutionException execEx)
            {
                ModuleErrorDialog.showModuleError(execEx, new String("ByteThreeBandedRasterWorker"));
                // A failed worker is reported here and this converter cancels itself, so the check
                // below stops the remaining workers.
                super.cancel(true);
            }
            catch (CancellationException cancelEx) { super.cancel(true); }
            // Also catches a cancel of this converter made from outside while it was waiting.
            if (this.isCancelled())
            {
                if (executingWorkers != null)
                {
                    for (int j= 0; j < coreCount; ++j )
                    {
                        if (executingWorkers[j] != null)
                        {
                            if (!executingWorkers[j].isDone())
                                executingWorkers[j].cancel(true);
                            executingWorkers[j]= null;
                        }
                    }
                    executingWorkers= null;
                }   
                return null;
            }
        }
        executingWorkers= null;
        // Wraps the filled array without copying it; the buffer keeps the array alive after
        // byteData is cleared.
        final DataBufferByte buffer= new DataBufferByte(byteData, size * bandCount);
        this.byteData= null; // free memory
        this.raster= null; // free memory if previously allocated
        // Interleaved model with pixel stride 3, scanline stride rowStride and band offsets 0, 1,
        // 2, which matches the index the workers wrote to.
        this.raster= Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                this.width, this.height, this.bandCount, this.rowStride, bandOffsets), buffer, null);
    }
    else if (dataType == DataBuffer.TYPE_SHORT | dataType == DataBuffer.TYPE_USHORT) {
        // Signed TYPE_SHORT sources land in this branch as well and come out as TYPE_USHORT, so
        // their stored bit patterns are read as unsigned values.
        this.shortData= new short[size * bandCount];
        // Same submit, wait and cancel sequence as the byte branch, with
        // ShortThreeBandedRasterWorker filling shortData.
        ShortThreeBandedRasterWorker[] executingWorkers= new ShortThreeBandedRasterWorker[coreCount];
        for (int i= 0; i < coreCount; ++i)
        {
            executingWorkers[i]= new ShortThreeBandedRasterWorker(this, rowRanges[i][0], rowRanges[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(executingWorkers[i]);
        }
        for (int i= 0; i < coreCount; ++i)
        {
            while (!executingWorkers[i].isDone())
            {
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    if (executingWorkers != null)
                    {
                        for (int j= 0; j < coreCount; ++j )
                        {
                            if (executingWorkers[j] != null)
                            {
                                if (!executingWorkers[j].isDone())
                                    executingWorkers[j].cancel(true);
                                executingWorkers[j]= null;
                            }
                        }
                        executingWorkers= null;
                    }   
                    return null;
                }
                
                /* Poll for done and track progress on first thread */
                if (i == 0)
                    super.setProgress((int)(1.0 + (0.99 * executingWorkers[i].getProgress())));
            }
            try
            {
                // As in the byte branch, get() surfaces the worker's failure and publishes its
                // writes before the array is wrapped.
                executingWorkers[i].get(); // signals exceptions thrown from doInBackground()
                executingWorkers[i]= null;
            }
            catch (InterruptedException interruptEx) { super.cancel(true); }
            catch (ExecutionException execEx)
            {
                ModuleErrorDialog.showModuleError(execEx, new String("ShortThreeBandedRasterWorker"));
                super.cancel(true);
            }
            catch (CancellationException cancelEx) { super.cancel(true); }
            if (this.isCancelled())
            {
                if (executingWorkers != null)
                {
                    for (int j= 0; j < coreCount; ++j )
                    {
                        if (executingWorkers[j] != null)
                        {
                            if (!executingWorkers[j].isDone())
                                executingWorkers[j].cancel(true);
                            executingWorkers[j]= null;
                        }
                    }
                    executingWorkers= null;
                }   
                return null;
            }
        }
        executingWorkers= null;
        final DataBufferUShort buffer= new DataBufferUShort(shortData, size * bandCount);
        this.shortData= null; // free memory
        this.raster= null; // free memory if previously allocated
        this.raster= Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                this.width, this.height, this.bandCount, this.rowStride, bandOffsets), buffer, null);
    }
    else if (dataType == DataBuffer.TYPE_INT)
    {
        this.intData= new int[size * bandCount];
        // Same sequence for int samples; IntegerThreeBandedRasterWorker fills intData.
        IntegerThreeBandedRasterWorker[] executingWorkers= new IntegerThreeBandedRasterWorker[coreCount];
        for (int i= 0; i < coreCount; ++i)
        {
            executingWorkers[i]= new IntegerThreeBandedRasterWorker(this, rowRanges[i][0], rowRanges[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(executingWorkers[i]);
        }
        for (int i= 0; i < coreCount; ++i)
        {
            while (!executingWorkers[i].isDone())
            {
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    if (executingWorkers != null)
                    {
                        for (int j= 0; j < coreCount; ++j )
                        {
                            if (executingWorkers[j] != null)
                            {
                                if (!executingWorkers[j].isDone())
                                    executingWorkers[j].cancel(true);
                                executingWorkers[j]= null;
                            }
                        }
                        executingWorkers= null;
                    }
                    return null;
                }
                
                /* Poll for done and track progress on first thread */
                if (i == 0)
                    super.setProgress((int)(1.0 + (0.99 * executingWorkers[i].getProgress())));
            }
            try
            {
                executingWorkers[i].get(); // signals exceptions thrown from doInBackground()
                executingWorkers[i]= null;
            }
            catch (InterruptedException interruptEx) { super.cancel(true); }
            catch (ExecutionException execEx)
            {
                ModuleErrorDialog.showModuleError(execEx, new String("IntegerThreeBandedRasterWorker"));
                super.cancel(true);
            }
            catch (CancellationException cancelEx) { super.cancel(true); }
            if (this.isCancelled())
            {
                if (executingWorkers != null)
                {
                    for (int j= 0; j < coreCount; ++j )
                    {
                        if (executingWorkers[j] != null)
                        {
                            if (!executingWorkers[j].isDone())
                                executingWorkers[j].cancel(true);
                            executingWorkers[j]= null;
                        }
                    }
                    executingWorkers= null;
                }
                return null;
            }
        }
        executingWorkers= null;
        final DataBufferInt buffer= new DataBufferInt(intData, size * bandCount);
        this.intData= null; // free memory
        this.raster= null; // free memory if previously allocated
        this.raster= Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT,
                this.width, this.height, this.bandCount, this.rowStride, bandOffsets), buffer, null);
    }
    else if (dataType == DataBuffer.TYPE_FLOAT)
    {
        this.floatData= new float[size * bandCount];
        // Same sequence for float samples; FloatThreeBandedRasterWorker fills floatData.
        FloatThreeBandedRasterWorker[] executingWorkers= new FloatThreeBandedRasterWorker[coreCount];
        for (int i= 0; i < coreCount; ++i)
        {
            executingWorkers[i]= new FloatThreeBandedRasterWorker(this, rowRanges[i][0], rowRanges[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(executingWorkers[i]);
        }
        for (int i= 0; i < coreCount; ++i)
        {
            while (!executingWorkers[i].isDone())
            {
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    if (executingWorkers != null)
                    {
                        for (int j= 0; j < coreCount; ++j )
                        {
                            if (executingWorkers[j] != null)
                            {
                                if (!executingWorkers[j].isDone())
                                    executingWorkers[j].cancel(true);
                                executingWorkers[j]= null;
                            }
                        }
                        executingWorkers= null;
                    }   
                    return null;
                }
                
                /* Poll for done and track progress on first thread */
                if (i == 0)
                    super.setProgress((int)(1.0 + (0.99 * executingWorkers[i].getProgress())));
            }
            try
            {
                executingWorkers[i].get(); // signals exceptions thrown from doInBackground()
                executingWorkers[i]= null;
            }
            catch (InterruptedException interruptEx) { super.cancel(true); }
            catch (ExecutionException execEx)
            {
                ModuleErrorDialog.showModuleError(execEx, new String("FloatThreeBandedRasterWorker"));
                super.cancel(true);
            }
            catch (CancellationException cancelEx) { super.cancel(true); }
            if (this.isCancelled())
            {
                if (executingWorkers != null)
                {
                    for (int j= 0; j < coreCount; ++j )
                    {
                        if (executingWorkers[j] != null)
                        {
                            if (!executingWorkers[j].isDone())
                                executingWorkers[j].cancel(true);
                            executingWorkers[j]= null;
                        }
                    }
                    executingWorkers= null;
                }
                return null;
            }
        }
        executingWorkers= null;
        final DataBufferFloat buffer= new DataBufferFloat(floatData, size * bandCount);
        this.floatData= null; // free memory
        this.raster= null; // free memory if previously allocated
        this.raster= Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                this.width, this.height, this.bandCount, this.rowStride, bandOffsets), buffer, null);
    }
    else if (dataType == DataBuffer.TYPE_DOUBLE)
    {
        this.doubleData= new double[size * bandCount];
        // Same sequence for double samples; DoubleThreeBandedRasterWorker fills doubleData, read
        // with getSampleDouble.
        DoubleThreeBandedRasterWorker[] executingWorkers= new DoubleThreeBandedRasterWorker[coreCount];
        for (int i= 0; i < coreCount; ++i)
        {
            executingWorkers[i]= new DoubleThreeBandedRasterWorker(this, rowRanges[i][0], rowRanges[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(executingWorkers[i]);
        }
        for (int i= 0; i < coreCount; ++i)
        {
            while (!executingWorkers[i].isDone())
            {
                try { Thread.sleep(1); }
                catch (InterruptedException e)
                {
                    if (executingWorkers != null)
                    {
                        for (int j= 0; j < coreCount; ++j )
                        {
                            if (executingWorkers[j] != null)
                            {
                                if (!executingWorkers[j].isDone())
                                    executingWorkers[j].cancel(true);
                                executingWorkers[j]= null;
                            }
                        }
                        executingWorkers= null;
                    }   
                    return null;
                }
                
                /* Poll for done and track progress on first thread */
                if (i == 0)
                    super.setProgress((int)(1.0 + (0.99 * executingWorkers[i].getProgress())));
            }
            try
            {
                executingWorkers[i].get(); // signals exceptions thrown from doInBackground()
                executingWorkers[i]= null;
            }
            catch (InterruptedException interruptEx) { super.cancel(true); }
            catch (ExecutionException execEx)
            {
                ModuleErrorDialog.showModuleError(execEx, new String("DoubleThreeBandedRasterWorker"));
                super.cancel(true);
            }
            catch (CancellationException cancelEx) { super.cancel(true); }
            if (this.isCancelled())
            {
                if (executingWorkers != null)
                {
                    for (int j= 0; j < coreCount; ++j )
                    {
                        if (executingWorkers[j] != null)
                        {
                            if (!executingWorkers[j].isDone())
                                executingWorkers[j].cancel(true);
                            executingWorkers[j]= null;
                        }
                    }
                    executingWorkers= null;
                }
                return null;
            }
        }
        executingWorkers= null;
        final DataBufferDouble buffer= new DataBufferDouble(doubleData, size * bandCount);
        this.doubleData= null; // free memory
        this.raster= null; // free memory if previously allocated
        this.raster= Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE,
                this.width, this.height, this.bandCount, this.rowStride, bandOffsets), buffer, null);
    }
    else // unsupported data type
    {
        // Any other data type cancels this converter without touching the raster, so the result is
        // null and done sees a CancellationException instead of an error.
        super.cancel(true);
        if (this.isCancelled())
            return null;
    }
    // Only one of the following will have allocated data.
    this.byteData= null;
    // Each successful branch has already cleared its own array; clearing all five again means none
    // of them outlives convert.
    this.shortData= null;
    this.intData= null;
    this.floatData= null;
    this.doubleData= null;
    // A cancel that arrives after the new raster was built still turns the result into null.
    if (this.isCancelled())
        return null;
    super.setProgress(100);
    // The return value becomes the task result that get() hands back, even though done later
    // clears this.raster.
    return this.raster;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.SwingWorker#done()
   */
  @Override
  public void done()
  {
      // Runs after convert ends and drops every reference the converter holds, so the worker
      // object keeps no image data; callers still get the raster through get(), because the task
      // result is kept apart from these fields.
      try
      {
          get(); // signals exceptions thrown from doInBackground()
      }
      catch (InterruptedException interruptEx) { }
      catch (ExecutionException execEx)
      {
          // Only a failure inside convert, parse included, opens the dialog; a cancelled or
          // interrupted run ends silently with a null result.
          ModuleErrorDialog.showModuleError(execEx, new String("ConvertMonochromeCFAToThreeBandedRaster"));
      }
      catch (CancellationException cancelEx) { }
      
      // clear members to help with garbage collection
      this.raster= null;
      this.pattern= null;
      this.patternLookup= null;
      this.byteData= null;
      this.shortData= null;
      this.intData= null;
      this.floatData= null;
      this.doubleData= null;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.SwingWorker#doInBackground()
   */
  @Override
  protected Object doInBackground()
  {
      return this.convert();
  }
}
