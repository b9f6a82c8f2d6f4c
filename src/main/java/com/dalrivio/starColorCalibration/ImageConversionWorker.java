/*
 * Background task that splits the image held in frames[1] into chunks, submits one chunk worker
 * per chunk to the shared primary executor, and polls them until all finish, reporting progress as
 * it goes. A float-typed, pixel-interleaved raster is split by flat array index in whole
 * three-value pixels and handed to FloatBufferChunkWorker; any other raster is split by row and
 * handed to PixelChunkWorker. Each chunk worker is given this object, so it can read the fields
 * set here. On success the same frames array is returned; cancellation or a chunk failure yields
 * null.
 */
package com.dalrivio.starColorCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageConversionWorker extends SwingWorker {

  /**
   * frames[1] must be a BufferedImage; only that element is read here.
   */
  Object[] frames;
  double[][] coefficients;
  double[] offsets;
  double[] backgrounds;
  double scale;
  int width;
  /**
   * Set to the raster's backing array only on the float path and cleared once that path finishes.
   */
  float[] floatData;

  public ImageConversionWorker(Object[] frames, double[][] coefficients, double[] offsets, double[] backgrounds, double scale){
    this.frames = frames;
    this.coefficients=coefficients;
    this.offsets=offsets;
    this.backgrounds=backgrounds;
    this.scale=scale;
  }

  protected Object[] convertImage(){
    if(isCancelled()) return null;
    setProgress(1);
    // Size, data type and sample layout are all taken from frames[1].
    final int imageHeight = ((BufferedImage) frames[1]).getHeight();
    width = ((BufferedImage) frames[1]).getWidth();

    // At most one chunk per configured thread; fewer are used when there are fewer pixels or rows
    // than threads.
    int numChunks = AstroPixelProcessor.threadCount;
    int pixelType = ((BufferedImage) frames[1]).getRaster().getDataBuffer().getDataType();
    boolean isInterleaved = ((BufferedImage) frames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
    if(pixelType == DataBuffer.TYPE_FLOAT && isInterleaved){
      floatData = ((DataBufferFloat) ((BufferedImage) frames[1]).getRaster().getDataBuffer()).getData();
      //for interleaved sample model with 3 color planes, actual number of pixels is float data array's length divided by 3.

      int floatDataPixelLength = floatData.length / 3;

      //the workers process ranges of array indexes, so each range covers whole pixels (3 values each);
      //the remainder of the pixel count is spread over the first chunks, one extra pixel each.
      int numPerChunkFloatBuffer = floatDataPixelLength / numChunks;
      int remainderFloatBuffer = floatDataPixelLength % numChunks;

      int[][] chunkRangesFloatBuffer = new int[numChunks][2];
      int numChunksFloatBuffer = 1;

      // Example: 10 pixels over 4 chunks gives 2 per chunk with remainder 2, so chunks of 3, 3, 2
      // and 2 pixels cover indexes [0,9), [9,18), [18,24), [24,30). The loop stops at the first
      // chunk whose end reaches the full length, so with 2 pixels and 4 chunks only [0,3) and
      // [3,6) are used.
      for(int i = 0; i < numChunks; ++i){
        if(i == 0)chunkRangesFloatBuffer[i][0]=0;
        else chunkRangesFloatBuffer[i][0]=chunkRangesFloatBuffer[i-1][1];
        if(remainderFloatBuffer > 0){
          chunkRangesFloatBuffer[i][1] = chunkRangesFloatBuffer[i][0] + ((numPerChunkFloatBuffer + 1) * 3);
          --remainderFloatBuffer;
        }
        else {
          chunkRangesFloatBuffer[i][1]=chunkRangesFloatBuffer[i][0] + (numPerChunkFloatBuffer * 3);
        }

        if(chunkRangesFloatBuffer[i][1]  == floatDataPixelLength * 3){
          numChunksFloatBuffer = i + 1;
          break;
        }
      }
      // Sized for numChunks though only the first numChunksFloatBuffer slots are filled; the
      // cleanup loops skip empty slots by their null check.
      FloatBufferChunkWorker[] convPixelsFloatChunked = new FloatBufferChunkWorker[numChunks];

      for(int i = 0; i < numChunksFloatBuffer; ++i){
        convPixelsFloatChunked[i] = new FloatBufferChunkWorker(this, chunkRangesFloatBuffer[i][0], chunkRangesFloatBuffer[i][1]);
        AstroPixelProcessor.primaryExecutor.submit(convPixelsFloatChunked[i]);
      }

      // Chunks are awaited in submission order by polling isDone every millisecond; only chunk 0's
      // own progress drives the reported value, mapped into 50 to 99.
      for(int i = 0; i < numChunksFloatBuffer; ++i){
        while(!convPixelsFloatChunked[i].isDone()){
          try{
            Thread.sleep(1);
          }catch(InterruptedException ie){
            // An interrupt while waiting cancels every unfinished chunk and gives up with null.
            if(convPixelsFloatChunked != null){
              for(int j = 0; j < numChunks; ++j){
                if(convPixelsFloatChunked[j] != null){
                  if(!convPixelsFloatChunked[j].isDone())
                    convPixelsFloatChunked[j].cancel(true);
                  convPixelsFloatChunked[j] = null;
                }
              }
              convPixelsFloatChunked = null;
            }
            return null;
          }
          //progress between 50 and 99, 50 +...
          if(i==0)setProgress(50 + (int)(0.49 * convPixelsFloatChunked[i].getProgress()));
        }
        try{
          // get rethrows a chunk's failure; any failure cancels this worker, which the check below
          // turns into cancelling the remaining chunks and returning null.
          convPixelsFloatChunked[i].get();
          convPixelsFloatChunked[i] = null;
        }catch(InterruptedException ie){
          this.cancel(true);
        } catch (java.util.concurrent.ExecutionException ee){
          ModuleErrorDialog.showModuleError(ee, new String("StarColorCalibrationFloatBufferWorker"));
          this.cancel(true);
        } catch (java.util.concurrent.CancellationException ce){
          this.cancel(true);
        }
        if(isCancelled()){
          if(convPixelsFloatChunked != null){
            for(int j = 0; j < numChunks; ++j){
              if(convPixelsFloatChunked[j] != null){
                if(!convPixelsFloatChunked[j].isDone())
                  convPixelsFloatChunked[j].cancel(true);
                convPixelsFloatChunked[j] = null;
              }
            }
            convPixelsFloatChunked = null;
          }
          return null;
        }
      }

      // Drops the references so this worker no longer holds the raster's array or the chunk
      // workers.
      convPixelsFloatChunked = null;
      chunkRangesFloatBuffer = null;
      floatData = null;
    }
    else{

      // Rows are split like the pixels above, without the factor 3; for example 10 rows over 4
      // chunks gives row ranges [0,3), [3,6), [6,8), [8,10).
      int numPer = imageHeight / numChunks;
      int remainder2 = imageHeight % numChunks;
      int[][] chunkRanges2 = new int[numChunks][2];
      int numChunks2 = 1;

      for(int i = 0; i < numChunks; i++)
      {
        if(i == 0)chunkRanges2[i][0]=0;
        else chunkRanges2[i][0]=chunkRanges2[i-1][1];
        if (remainder2 > 0) {
          chunkRanges2[i][1] = chunkRanges2[i][0] + (numPer + 1);
          --remainder2;
        }
        else {
          chunkRanges2[i][1]=chunkRanges2[i][0] + numPer;
        }
        if (chunkRanges2[i][1] == imageHeight) {
          numChunks2 = i + 1;
          break;
        }
      }

      if(isCancelled()) return null;

      PixelChunkWorker[] convPixelsChunks = new PixelChunkWorker[numChunks2];
      for(int i = 0; i < numChunks2; ++i){
        convPixelsChunks[i] = new PixelChunkWorker(this, chunkRanges2[i][0], chunkRanges2[i][1]);
        AstroPixelProcessor.primaryExecutor.submit(convPixelsChunks[i]);
      }

      // Progress while waiting on chunk i is 5 + 90*(i+1)/numChunks; with 4 chunks, waiting on
      // chunk 1 reports 50.
      for(int i = 0; i < numChunks2; ++i){

        // Interrupts are swallowed on this path; only isCancelled ends the wait early, cancelling
        // the unfinished chunks.
        while(!convPixelsChunks[i].isDone()){
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie){
            //ignored
          }

          if(isCancelled()){
            for(int j = 0; j < convPixelsChunks.length; ++j){
              if(convPixelsChunks[j] != null){
                if(!convPixelsChunks[j].isDone()) convPixelsChunks[j].cancel(true);
                convPixelsChunks[j] = null;
              }
            }
            convPixelsChunks = null;
            return null;
          }
          //progress between 5 and 95, 5 + ...
          setProgress(5+(int)(90.0 * (((double)i + 1)/(double)numChunks)));
        }
        try{
          convPixelsChunks[i].get();
          convPixelsChunks[i] = null;
        }catch(InterruptedException ie){
          this.cancel(true);
        } catch (java.util.concurrent.ExecutionException ee){
          ModuleErrorDialog.showModuleError(ee, new String("ConvertPixelsWorker"));
          this.cancel(true);
        } catch (java.util.concurrent.CancellationException ce){
          this.cancel(true);
        }
      }
      // After a chunk failure cancels this worker, the wait loop returns null on its next poll, or
      // this check does if every remaining chunk had already finished.
      if(isCancelled()) return null;
      convPixelsChunks = null;
      chunkRanges2 = null;
    }
    // The same frames array passed in is returned.
    return frames;
  }

  @Override
  public void done(){
    // Calling get surfaces an exception thrown by convertImage as an ExecutionException for the
    // error dialog; cancellation is ignored.
    try{
      get();
    }catch(InterruptedException ie){
      //not expected once the task has finished
    } catch (java.util.concurrent.ExecutionException ee){
      ModuleErrorDialog.showModuleError(ee, new String("StarColorCalibrationImageConverter"));
    } catch (java.util.concurrent.CancellationException ce){
      //do nothing
    }
    // References are cleared whether the task succeeded, failed or was cancelled.
    frames = null;
    coefficients = null;
    offsets = null;
    backgrounds = null;
  }

  /**
   * Clamps value to [0, max]; for example -2 gives 0 and 7 with max 5 gives 5. NaN passes through
   * unchanged since both comparisons are false.
   */
  private static double constrain(double value, double max)
  {
    double constrainedValue = value;

    if (value > max)
        constrainedValue = max;
    else if (value < 0)
        constrainedValue = 0;

    return constrainedValue;
  }

  /**
   * Float version of the same clamp; max is cast to float when it wins.
   */
  private static float constrain(float value, double max)
  {
    float constrainedValue = value;

    if (value > max)
        constrainedValue = (float) max;
    else if (value < 0)
        constrainedValue = 0;

    return constrainedValue;
  }

  /**
   * Runs on the SwingWorker background thread; done runs afterwards on the event dispatch thread.
   */
  @Override
  protected Object doInBackground(){
    return convertImage();
  }

}
