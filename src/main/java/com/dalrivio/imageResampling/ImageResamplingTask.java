package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Picks a resampler by band count, the options string and the number of vertical kernels, then
 * runs it on AstroPixelProcessor.tertiaryExecutor and blocks until it finishes. Returns null on
 * interrupt, cancellation, resampler failure or an unsupported band count.
 */
public class ImageResamplingTask implements Callable
{
  static final String consoleStringStart = " IMAGE RESAMPLER: starting ";
  static final String consoleStringEnd = " IMAGE RESAMPLER: finished ";
  final BufferedImage sourceImage;//set in constructor
  final int[] cropBounds;//set in constructor
  private final Object[][] forwardTransformParams;//set in constructor
  private final Object[][] inverseTransformParams;//set in constructor
  private final int sourceWidth;//set in constructor
  private final int sourceHeight;//set in constructor
  private final int targetWidth;//set in constructor
  private final int targetHeight;//set in constructor
  private final double xShift;//set in constructor
  private final double yShift;//set in constructor
  private final double zoomFactor;//set in constructor
  private final float maxImageValue;
  private final double[] outputBounds;//set in constructor
  private final String projectionType;//set in constructor
  private final float kernelRadius;//set in constructor
  private final double[][] alignmentMatrixA;//set in constructor
  private final double[][] alignmentMatrixB;//set in constructor  
  private final String options;


  /**
   Constructs an <code>ImageResamplingTask</code> object.
   @param i_outputBounds bounds for the inverse mapping
   */
  public ImageResamplingTask(String i_options, BufferedImage i_sourceImage, int[] i_cropBounds, int i_sourceWidth, int i_sourceHeight,
                             int i_targetWidth, int i_targetHeight, double i_xShift, double i_yShift, double i_zoomFactor, Object i_forwardTransformParams[][], Object i_inverseTransformParams[][], String i_projectionType, double i_maxImageValue, double[] i_outputBounds, double i_kernelRadius, double[][] i_alignmentMatrixA, double[][] i_alignmentMatrixB)
  {
    sourceImage = i_sourceImage;
    // A null crop array is replaced by four zeros, so every resampler gets a non-null array with
    // zero crop margins.
    if(i_cropBounds == null)
    {
      cropBounds = new int[4];
    }
    else
    {
      cropBounds = i_cropBounds;
    }

    forwardTransformParams = i_forwardTransformParams;
    inverseTransformParams = i_inverseTransformParams;

    sourceWidth = i_sourceWidth;
    sourceHeight = i_sourceHeight;

    targetWidth = i_targetWidth;
    targetHeight = i_targetHeight;

    xShift = i_xShift;
    yShift = i_yShift;

    zoomFactor = i_zoomFactor;

    // Sigma and radius are narrowed to float here because the resamplers take float values.
    maxImageValue = (float)i_maxImageValue;

    outputBounds = i_outputBounds;

    projectionType = i_projectionType;

    kernelRadius = (float)i_kernelRadius;

    alignmentMatrixA = i_alignmentMatrixA;
    alignmentMatrixB = i_alignmentMatrixB;

    options = i_options;

  }//end ImageResamplingTask::ImageResamplingTask()





  /**
   Resample the image represented by this <code>ImageResamplingTask</code> object.
   @return <code>BufferedImage</code> object represented by this <code>ImageResamplingTask</code> object, <code>null</code> otherwise.
   */
  public BufferedImage resampleImage()
  {
    //check the number of image bands
    int numBands = sourceImage.getRaster().getNumBands();
    BufferedImage image2 = null;
    Future<BufferedImage> future;
    // The inverse transform count selects the RGB variant: a count of 1 picks the one-alignment
    // resampler, any other count picks the full-alignment one. A null transform array throws
    // NullPointerException here, before the band check.
    int transformCount = inverseTransformParams.length;

    if(numBands == 1)
    {
      // This path is taken only when options contains "-NUOS" and neither kernelOptions[0] nor
      // kernelOptions[1] is present. Those two options select the box and triangle kernels in the
      // monochrome buildKernel. Any other combination falls through to MonoChromeResampler.
      if(options.contains("-NUOS") && !options.contains(AstroPixelProcessor.resamplingFilterNames[0]) && !options.contains(AstroPixelProcessor.resamplingFilterNames[1]))
      {
        future = AstroPixelProcessor.tertiaryExecutor.submit(new MonoChromeResamplingTask(options, sourceImage, cropBounds, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
        try
        {
          image2 = future.get();
        }
        catch (InterruptedException | CancellationException e)
        {
          // Catching InterruptedException clears the interrupt flag. Setting it again lets the
          // check below see it and leaves the caller's thread interrupted.
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
          ModuleErrorDialog.showModuleError(e, "MonoChromeNUOSResampler");
          // A failed resampler returns null directly. Its future has already completed, and the
          // caller's thread is left uninterrupted.
          return null;
        }

        // cancel(true) has no effect on a future that has already completed, so it is safe
        // whichever exception led here.
        if(Thread.currentThread().isInterrupted())
        {
         future.cancel(true);
         return null;
        }
        future = null;

        return image2;
      }
      future = AstroPixelProcessor.tertiaryExecutor.submit(new ImageResampler3(options, sourceImage, cropBounds, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
      try
      {
        image2 = future.get();
      }
      catch (InterruptedException | CancellationException e)
      {
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e)
      {
        ModuleErrorDialog.showModuleError(e, "MonoChromeResampler");
        return null;
      }

      if(Thread.currentThread().isInterrupted())
      {
        future.cancel(true);
        return null;
      }
      future = null;

      return image2;
    }
    else if(numBands == 3)
    {
      if(options.contains("-NUOS") && !options.contains(AstroPixelProcessor.resamplingFilterNames[0]) && !options.contains(AstroPixelProcessor.resamplingFilterNames[1]))
      {
        if(transformCount == 1)
        {
         future = AstroPixelProcessor.tertiaryExecutor.submit(new ImageResampler2(options, sourceImage, cropBounds, numBands, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
         try
         {
           image2 = future.get();
         }
         catch (InterruptedException | CancellationException e)
         {
           Thread.currentThread().interrupt();
         }
         catch (ExecutionException e)
         {
           ModuleErrorDialog.showModuleError(e, "RGBNUOSResamplerOneAlignment");
           return null;
         }

         if(Thread.currentThread().isInterrupted())
         {
          future.cancel(true);
          return null;
         }
         future = null;

         return image2;
        }
        // Unlike the one-alignment variants, the full-alignment resamplers are not given the crop
        // bounds.
        future = AstroPixelProcessor.tertiaryExecutor.submit(new ImageResampler4(options, sourceImage, numBands, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
        try
        {
          image2 = future.get();
        }
        catch (InterruptedException | CancellationException e)
        {
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
          ModuleErrorDialog.showModuleError(e, "RGBNUOSResamplerFullAlignment");
          return null;
        }

        if(Thread.currentThread().isInterrupted())
        {
          future.cancel(true);
          return null;
        }
        future = null;

        return image2;
      }

      if(transformCount == 1)
      {
        future = AstroPixelProcessor.tertiaryExecutor.submit(new ImageResampler5(options, sourceImage, cropBounds, numBands, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
        try
        {
          image2 = future.get();
        }
        catch (InterruptedException | CancellationException e)
        {
          Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
          ModuleErrorDialog.showModuleError(e, "RGBResamplerOneAlignment");
          return null;
        }

        if (Thread.currentThread().isInterrupted())
        {
          future.cancel(true);
          return null;
        }
        future = null;

        return image2;
      }
      future = AstroPixelProcessor.tertiaryExecutor.submit(new ImageResampler(options, sourceImage, numBands, sourceWidth, sourceHeight, targetWidth, targetHeight, xShift, yShift, zoomFactor, forwardTransformParams, inverseTransformParams, projectionType, maxImageValue, outputBounds, kernelRadius, alignmentMatrixA, alignmentMatrixB));
      try
      {
        image2 = future.get();
      }
      catch (InterruptedException | CancellationException e)
      {
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e)
      {
        ModuleErrorDialog.showModuleError(e, "RGBResamplerFullAlignment");
        return null;
      }

      if(Thread.currentThread().isInterrupted())
      {
        future.cancel(true);
        return null;
      }
      future = null;

      return image2;
    }
    else
    {
      //only images with 1 or 3 bands are resampled
      return null;
    }//end if/elseif/else statement
  }//end ImageResamplingTask::resampleImage()




  /**
   * Returns the resampleImage result unchanged, which may be null.
   */
  @Override
  public Object call()
  {
    return resampleImage();
  }

}//end ImageResamplingTask class
