package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Resamples a single-band image by splitting the target rows across workers on
 * AstroPixelProcessor.tertiaryExecutor. Pixel-interleaved rasters are read and written in
 * place through their data arrays. Any other layout goes through a float copy, which is the SAFE
 * path.
 */
public class MonoChromeResamplingTask implements Callable
{
  private final BufferedImage sourceImage;//set in constructor
  final int[] cropBounds;//set in constructor
  final int cropX;//set in constructor, x offset of the crop area(if any) within the middle of a larger image
  final int cropY;//set in constructor, y offset of the crop area(if any) within the middle of a larger image
  final Object[][] forwardTransformParams;//set in constructor
  final Object[][] inverseTransformParams;//set in constructor
  /**
   * These are not final because resampleImage widens them by the crop margins on the interleaved
   * path.
   */
  int sourceWidth;//set in constructor
  int sourceHeight;//set in constructor
  final int targetWidth;//set in constructor
  private final int targetHeight;//set in constructor
  final double xShift;//set in constructor
  final double yShift;//set in constructor
  final double inverseScale;//set in constructor
  final float maxImageValue;
  final double[] outputBounds;//set in constructor
  final String projectionType;//set in constructor
  final float[] kernelWeights;
  private float halfKernelSizeFloat;
  private float samplesPerUnit;
  int kernelSize;
  int kernelHalfSize;
  private final float kernelRadius;
  final double[][] alignmentMatrixA;//set in constructor
  final double[][] alignmentMatrixB;//set in constructor  
  private final String options;//set in constructor
  private static final int SHORT_MASK = 0xFFFF;//used to convert signed SHORT to unsigned SHORT


  /**
   Constructs an <code>MonoChromeResamplingTask</code> object.
   @param i_outputBounds bounds for the inverse mapping
   */
  public MonoChromeResamplingTask(String i_options, BufferedImage i_sourceImage, int[] i_cropBounds, int i_sourceWidth, int i_sourceHeight,
                                  int i_targetWidth, int i_targetHeight, double i_xShift, double i_yShift, double i_zoomFactor, Object i_forwardTransformParams[][],
                                  Object i_inverseTransformParams[][], String i_projectionType, float i_maxImageValue, double[] i_outputBounds, float i_kernelRadius,
                                  double[][] i_alignmentMatrixA, double[][] i_alignmentMatrixB)
  {
    sourceImage = i_sourceImage;
    // With a null array, the crop offsets below are zero and the interleaved path adds no margins.
    if(i_cropBounds == null)
    {
      cropBounds = new int[4];
    }
    else
    {
      cropBounds = i_cropBounds;
    }
    // Crop layout: [0] and [1] add to the width, and [2] and [3] add to the height. [0] and [2]
    // are the x and y offsets. A non-null array shorter than four elements throws
    // ArrayIndexOutOfBoundsException here.
    cropX = cropBounds[0];
    cropY = cropBounds[2];


    forwardTransformParams = i_forwardTransformParams;
    inverseTransformParams = i_inverseTransformParams;

    sourceWidth = i_sourceWidth;
    sourceHeight = i_sourceHeight;

    targetWidth = i_targetWidth;
    targetHeight = i_targetHeight;

    xShift = i_xShift;
    yShift = i_yShift;

    // A zoom of 2.0 gives 0.5. Because this is double division, a zoom of 0 gives Infinity instead
    // of throwing.
    inverseScale = 1.0/i_zoomFactor;

    maxImageValue = i_maxImageValue;

    outputBounds = i_outputBounds;

    projectionType = i_projectionType;

    kernelRadius = i_kernelRadius;

    alignmentMatrixA = i_alignmentMatrixA;
    alignmentMatrixB = i_alignmentMatrixB;

    options = i_options;


    // This must be set before buildKernel runs, because every kernel builder receives it.
    samplesPerUnit = 100000f;//kernel table entries per pixel of distance


    // This call must come last: buildKernel reads options, kernelRadius and samplesPerUnit. It also
    // sets kernelSize, kernelHalfSize and halfKernelSizeFloat. A null options string throws
    // NullPointerException here.
    kernelWeights = buildKernel();

  }//end MonoChromeResamplingTask::MonoChromeResamplingTask()







  /** Builds the kernel according to the kernel specified in the options string and the kernelRadius
  *
  * @return the kernel outputBounds, <code>null</code> if no known kernel is specified
  *
  */
  private float[] buildKernel()
  {
    // Options are tested in kernelOptions order using substring matching, and the first match
    // wins. If nothing matches, the method returns null and kernelSize and kernelHalfSize stay 0.
    if(options.contains(AstroPixelProcessor.resamplingFilterNames[0]))
    {
      // The size is forced odd so the kernel has a centre tap and a whole-number half width. For a
      // box kernel with radius 1.25, ceil(2.5) = 3, so the half width is 1. Radius 1.0 gives
      // ceil(2.0) = 2, which is bumped to 3. Radius 0 still yields a size of 1.
      kernelSize = (int)Math.ceil(2*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      // This is integer division, and it is exact because kernelSize is odd. The result is then
      // widened to float.
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.boxKernel(kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[1]))
    {
      kernelSize = (int)Math.ceil(2*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.triangleKernel(kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[2]))
    {
      // The three bicubic branches differ only in B and C. Their width is 4 × radius: radius 1
      // gives ceil(4) = 4, bumped to 5, half width 2.
      float B = 1.0f;
      float C = 0.0f;
      kernelSize = (int)Math.ceil(4*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.bicubicKernel(B, C, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[3]))
    {
      float B = 0.33333334f;
      float C = 0.33333334f;
      kernelSize = (int)Math.ceil(4*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.bicubicKernel(B, C, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[4]))
    {
      float B = 0.0f;
      float C = 0.5f;
      kernelSize = (int)Math.ceil(4*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.bicubicKernel(B, C, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[5]))
    {
      // Lanczos width is 2 × lobes × radius. At radius 1, 3 lobes give 6, bumped to 7, half width
      // 3. 4 lobes give 9 (half 4), and 5 lobes give 11 (half 5).
      int lobes = 3;
      kernelSize = (int)Math.ceil(2.0*lobes*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.lanczosKernel(lobes, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[6]))
    {
      int lobes = 4;
      kernelSize = (int)Math.ceil(2.0*lobes*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.lanczosKernel(lobes, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }
    else if(options.contains(AstroPixelProcessor.resamplingFilterNames[7]))
    {
      int lobes = 5;
      kernelSize = (int)Math.ceil(2.0*lobes*kernelRadius);
      if((kernelSize & 1) == 0){kernelSize++;}
      halfKernelSizeFloat = (kernelSize - 1)/2;
      kernelHalfSize = (kernelSize - 1) /2;
      return KernelFunctions.lanczosKernel(lobes, kernelRadius, samplesPerUnit, (halfKernelSizeFloat));
    }

    return null;
  }//end MonoChromeResamplingTask::buildKernel()






  /**
   Resample the image represented by this <code>MonoChromeResamplingTask</code> object.
   @return <code>BufferedImage</code> object represented by this <code>MonoChromeResamplingTask</code> object, <code>null</code> otherwise.
   */
  public BufferedImage resampleImage()
  {

   //get the total number of threads to resample the image height
   int resamplingThreads = AstroPixelProcessor.threadCount;

   //get the chunk size.  If there is a remainder, it is spread over the first chunks, one row each
   int chunkSize = targetHeight/resamplingThreads;
   // threadCount must be positive, or the division above throws ArithmeticException. Each range
   // ends where the next one starts. For example, 10 rows on 4 threads gives chunk 2 and remainder
   // 2, producing ranges 0–3, 3–6, 6–8 and 8–10.
   int remainder = targetHeight % resamplingThreads;

   //the variable that holds the array [x][y] indices for the image chunks
   int[][] pixelValuesIndices = new int[resamplingThreads][2];

   //the flag which determines if the loop should be exited
   boolean breakLoop = false;

   /*Calculate the beginning row and end row
   Assign the beginning row and end row values to the 2D array as follows:
   [x][0] = "beginning row index for thread x"
   [x][1] = "ending row index for thread x"
   **/
   for(int j=0;j<resamplingThreads;j++)
   {
     //if we are at the beginning, then we assign the values as follows:
     if(j == 0)
     {
       //assign beginning y row index to 0
       pixelValuesIndices[j][0]=0;
     }
     //if we are in the middle
     else
     {
       //assign beginning y row index j to be the previous row's end y row index
       pixelValuesIndices[j][0]=pixelValuesIndices[j-1][1];
     }

     //if there is still a remainder, then add one to the end row value
     if(remainder > 0)
     {
       //assign row ending row index to be chunk size + one greater than the beginning row index j
       pixelValuesIndices[j][1]=pixelValuesIndices[j][0]+chunkSize+1;
       //decrement remainder
       remainder--;
     }
     //no remainder left, so do not increase row values
     else
     {
      //assign ending row index j to be chunk size plus beginning row j indices
      pixelValuesIndices[j][1]=pixelValuesIndices[j][0]+chunkSize;
     }//end if/else statement

     //check for quitting out of loop
     if(pixelValuesIndices[j][1]==targetHeight)
     {
       //set the actual number of threads used
       resamplingThreads = j+1;
       // The loop stops once the ranges reach targetHeight, so fewer rows than threads means fewer
       // workers. With 3 rows on 8 threads, chunk is 0 and remainder is 3, giving three one-row
       // ranges and resamplingThreads becomes 3. A target height of 0 leaves a single empty range.
       breakLoop = true;
     }//end ifV statement

     //true if we should exit the loop
     if(breakLoop)
     {
       //exit from the loop
       break;
     }//end ifV statement

   }//end j for loop = indices setup for pixel values


   // This buffer type is also used for the SAFE path output, so the result keeps the source's
   // buffer type.
   int imageBufferType = sourceImage.getRaster().getDataBuffer().getDataType();
   BufferedImage targetImage;


   // Only pixel-interleaved rasters are read through their raw data arrays. Every other sample
   // model takes the SAFE path below.
   if((sourceImage.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel))
   {
     // Adds the crop margins so the dimensions cover the whole source raster rather than just the
     // crop area. The SAFE path keeps the unwidened values.
     sourceWidth = sourceWidth + cropBounds[0] + cropBounds[1];
     sourceHeight = sourceHeight + cropBounds[2] + cropBounds[3];
     // The target is created with the source's buffer type. Each branch below casts the target's
     // buffer to the same DataBuffer class as the source's.
     targetImage = RasterImageFactory.createSingleBandImage(targetWidth, targetHeight, imageBufferType);
    /**
     *   DataBuffer.TYPE_BYTE  = 0;
     *   DataBuffer.TYPE_USHORT  = 1;
     *   DataBuffer.TYPE_SHORT  = 2;
     *   DataBuffer.TYPE_INT  = 3;
     *   DataBuffer.TYPE_FLOAT  = 4;
     *   DataBuffer.TYPE_DOUBLE = 5;
     *   DataBuffer.TYPE_UNDEFINED = 32;
     *
     */

    if(imageBufferType == DataBuffer.TYPE_BYTE)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome BYTE " + options);
      //array that will contain the entire source image
      byte[] pixelValues1D = ((DataBufferByte)sourceImage.getRaster().getDataBuffer()).getData();

      // getData returns the backing array, so workers write straight into targetImage and no
      // copy-back is needed.
      byte[] targetBytePixels = ((DataBufferByte)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        // All workers share the same source and target arrays. They receive disjoint row ranges
        // taken from pixelValuesIndices.
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ByteResampleTask3(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetBytePixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try
        {
          future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          // A worker failure is handled like an interrupt: the flag is set, waiting stops,
          // unfinished workers are cancelled and null is returned. The calling thread is left
          // interrupted.
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeDataBufferByteResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future

      // cancel(true) interrupts workers that are still running. Rows already written stay in
      // targetImage, which is discarded because null is returned.
      if (Thread.currentThread().isInterrupted())
      {
        for (Future<?> f : futures)
        {
          if (f != null)
          {
            if(!f.isDone())
            {
              f.cancel(true);
            }
            f = null;
          }
        }
        return null;
      }
      futures = null;

      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome BYTE " + options);
      pixelValues1D = null;
      targetBytePixels = null;

      return targetImage;
    }
    else if(imageBufferType == DataBuffer.TYPE_USHORT)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome USHORT " + options);
      //array that will contain the entire source image
      short[] pixelValues1D = ((DataBufferUShort)sourceImage.getRaster().getDataBuffer()).getData();

      short[] targetShortPixels = ((DataBufferUShort)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new UnsignedShortRowResampler(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetShortPixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try{
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeDataBufferUShortResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future


      if (Thread.currentThread().isInterrupted())
      {
        for (Future<?> f : futures)
        {
          if(f != null)
          {
            if(!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;



      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome USHORT " + options);
      pixelValues1D = null;
      targetShortPixels = null;

      return targetImage;
    }
    else if(imageBufferType == DataBuffer.TYPE_SHORT)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome SHORT " + options);
      //array that will contain the entire source image
      short[] pixelValues1D = ((DataBufferShort)sourceImage.getRaster().getDataBuffer()).getData();

      short[] targetShortPixels = ((DataBufferShort)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ShortRowResampler2(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetShortPixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try{
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeDataBufferShortResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future


      if (Thread.currentThread().isInterrupted())
      {
        for (Future<?> f : futures)
        {
          if (f != null)
          {
            if (!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;


      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome SHORT " + options);
      pixelValues1D = null;
      targetShortPixels = null;

      return targetImage;
    }
    else if(imageBufferType == DataBuffer.TYPE_INT)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome INT " + options);
      //array that will contain the entire source image
      int[] pixelValues1D = ((DataBufferInt)sourceImage.getRaster().getDataBuffer()).getData();

      int[] targetIntegerPixels = ((DataBufferInt)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new IntResampleTask2(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetIntegerPixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try
        {
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
         //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeDataBufferIntegerResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future

      if (Thread.currentThread().isInterrupted())
      {
        for(Future<?> f : futures)
        {
          if(f != null)
          {
            if(!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;


      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome INT " + options);
      pixelValues1D = null;
      targetIntegerPixels = null;

      return targetImage;
    }
    else if(imageBufferType == DataBuffer.TYPE_FLOAT)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome FLOAT " + options);
      //array that will contain the entire source image
      float[] pixelValues1D = ((DataBufferFloat)sourceImage.getRaster().getDataBuffer()).getData();

      float[] targetFloatPixels = ((DataBufferFloat)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatResampleTask2(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetFloatPixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try{
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeFloatResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future

      if (Thread.currentThread().isInterrupted())
      {
        for(Future<?> f : futures)
        {
          if(f != null)
          {
            if(!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;


      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome FLOAT " + options);
      pixelValues1D = null;
      targetFloatPixels = null;

      return targetImage;
    }
    else if(imageBufferType == DataBuffer.TYPE_DOUBLE)
    {
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome DOUBLE " + options);
      //array that will contain the entire source image
      double[] pixelValues1D = ((DataBufferDouble)sourceImage.getRaster().getDataBuffer()).getData();

      double[] targetDoublePixels = ((DataBufferDouble)targetImage.getRaster().getDataBuffer()).getData();

      // Submit tasks for each thread chunk
      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
      {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new DoubleResampleTask3(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D, targetDoublePixels)));
      }//end i for loop

      // Wait for all resampling threads to complete(blocks the current thread until these futures are finished);
      for(Future<?> future : futures)
      {
        try
        {
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeDataBufferDoubleResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future

      if (Thread.currentThread().isInterrupted())
      {
        for(Future<?> f : futures)
        {
          if(f != null)
          {
            if(!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;


      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome DOUBLE " + options);
      pixelValues1D = null;
      targetDoublePixels = null;

      return targetImage;
    }
    else
    {
      // TYPE_UNDEFINED and any other buffer type return null without logging or starting workers.
      return null;
    }//end if/elseif/else statement
   }
    else
    {
       //SAFE mode option resampling path
      ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome SAFE " + options);

      // The float copy works for every buffer type. sourceWidth × sourceHeight must fit in an int.
      // INT samples above 2^24 lose precision when stored as float.
      float[] pixelValues1D2 = new float[sourceWidth*sourceHeight];
      // Nothing widened the width and height on this path, so this reads the crop area alone.
      sourceImage.getRaster().getSamples(cropX, cropY, sourceWidth, sourceHeight, 0, pixelValues1D2);

      float[] targetPixels = new float[targetWidth*targetHeight];

      List<Future<?>> futures = new ArrayList<>(resamplingThreads);
      for(int i=0; i < resamplingThreads; i++)
       {
        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatRowResampler2(this, pixelValuesIndices[i][0], pixelValuesIndices[i][1], samplesPerUnit, pixelValues1D2, targetPixels)));
       }//end i for loop

      for(Future<?> future : futures)
      {
        try{
           future.get();
        }
        catch (InterruptedException | CancellationException ex)
        {
          //thread interrupted by executor
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex)
        {
          Thread.currentThread().interrupt();
          ModuleErrorDialog.showModuleError(ex, "MonoChromeSafeResamplerWorker");
        }
        if (Thread.currentThread().isInterrupted())
        {
          break;
        }
      }//end for each future

      if (Thread.currentThread().isInterrupted())
      {
        for (Future<?> f : futures)
        {
          if (f != null)
          {
            if(!f.isDone()){f.cancel(true);}
            f = null;
          }
        }
        return null;
      }
      futures = null;


      pixelValues1D2 = null;
      //create the target monochrome image and copy the resampled pixels into it
      BufferedImage image2 = RasterImageFactory.createSingleBandImage(targetWidth, targetHeight, imageBufferType);
      // Unlike the interleaved path, results live in a separate array and must be copied in.
      // setSamples converts the floats to the target's buffer type.
      image2.getRaster().setSamples(0, 0, targetWidth, targetHeight, 0, targetPixels);
      targetPixels = null;
      ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome SAFE " + options);
      return image2;
    }//end if/else statement

  }//end MonoChromeResamplingTask::resampleImage()





  /**
   * Returns the resampleImage result, which is null on interrupt, worker failure or an unsupported
   * buffer type.
   */
  @Override
  public Object call()
  {
    return resampleImage();
  }

}//end MonoChromeResamplingTask class
