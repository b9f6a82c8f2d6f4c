/*
 * Normalizes one image's pixel levels against a reference as a background SwingWorker. It works
 * either on an image array whose element 1 is a BufferedImage, or on a bare float buffer with a
 * given width and height. The constructor picks this file's parameter block and the image size.
 * normalize, run from doInBackground, converts a light frame to float, derives per-channel ratios,
 * gains and offsets, writes a report to the console, then splits the pixels into index ranges, row
 * ranges or CFA row bands and submits one range task per part to the shared executor with this
 * instance as argument, waiting for each in order. done reports failures and drops the large
 * arrays; the static helpers map one sample through a linear formula and clamp it between zero and
 * a maximum.
 */
package com.dalrivio.backgroundAnalysis;

import static java.lang.System.lineSeparator;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground returns whatever normalize returns, and done calls get only to
 * report a failure.
 */
public class ImageNormalizer extends SwingWorker
  {
    /**
     * Element 1 holds the BufferedImage used for size and pixel work, and element 24 is compared
     * with the first entry of frameTypes to decide on a float conversion; null in buffer mode.
     */
    private Object[] imageData = null; // for ImageObject input
    /**
     * Appears here only in the method description written to the console.
     */
    String normalizeMethod;
    
    /**
     * Starts as the caller's choice and may be switched off by the constructor for a one-entry
     * reference location, or by normalize, always before any range task is submitted.
     */
    boolean backgroundNeutralization;
    /**
     * Rows as read in normalize: 0 reference locations, 1 reference scales, 2 frame locations, 3
     * frame scales, 4 reference pedestals, 5 frame pedestals; the code handles rows 0 and 2 with
     * one or three entries.
     */
    private double[][] normalizationParams;
    /**
     * Clamp ceiling passed to the helpers: taken from the arguments in buffer mode, replaced by
     * the image maximum in normalize for image arrays.
     */
    double maxValue;
    /**
     * When false the constructor keeps only the image, method and neutralization flag, and
     * normalize stops after the optional float conversion.
     */
    private boolean isNormalizing;
    private boolean isCfa;
    String cfaPattern;
    private int height;
    int width;
  
    /**
     * Lengths of parameter rows 0 and 2; their pairing, 1 or 3 each, picks the branch that
     * corrects locations, writes the report and computes the factors.
     */
    private int referenceCount;
    int frameCount;

    /**
     * Largest pedestal-corrected reference location, the shared numerator of spreadRatio and
     * spreadRatioFrame.
     */
    private double locationSpread;
    double[] locationFrame;
    double[] locationReference;
    private double[] scaleFrame;
    private double[] scaleReference;
    /**
     * Locations minus element 0 of the matching pedestal row; only that element is used, even for
     * three channels.
     */
    private double[] actualLocationFrame;
    private double[] actualLocationReference;
    double[] pedestalReference;
    double[] pedestalFrame;
    
    /**
     * Per-channel factors filled in normalize before any task is submitted; each has
     * referenceCount entries when the counts match and frameCount entries otherwise, and this
     * instance is passed to every range task.
     */
    float[] scaleRatio;
    float[] gain;
    float[] spreadRatio;
    float[] spreadRatioFrame;
    float[] locationRatio;
    float[] pedestalOffset;
    /**
     * In buffer mode the caller's float pixels, returned wrapped in a one-element array; in the
     * float-raster path it briefly points at the raster's own data array.
     */
    float[] imageBuffer; // for FITS input
    /**
     * Static, so shared by every instance; built, written to the console and reset to null in one
     * step.
     */
    private static String normalizationReport = null;
    private static String methodDescription = null;
    
    /**
     * Public and static: once normalize clears it, later instances also run without
     * neutralization, since nothing in this class sets it back to true.
     */
    public static boolean neutralizationAllowed = true;
    public static boolean normalizeEnabled = true;

    /**
     * Only the isNormalizing case stores parameters and size; otherwise width, height and maxValue
     * stay zero and normalizationParams stays null.
     */
    public ImageNormalizer(Object[] imageData, boolean isNormalizing,
                           Object[][] normalizationParams, int fileIndex,
                           String normalizeMethod, boolean backgroundNeutralization,
                           boolean isCfa, String cfaPattern, float[] imageBuffer,
                           int width, int height, double maxValue
                          )
      {
        this.isNormalizing = isNormalizing;
        this.imageData = imageData;
        this.normalizeMethod = normalizeMethod;
        this.backgroundNeutralization = backgroundNeutralization;

        if (this.isNormalizing)
          {
            //
            // take the normalization arrays of this file
            //
            if (normalizationParams != null)
              {
                // fileIndex selects this file's row of the shared table, whose element 0 holds its
                // double[][] block; a null entry leaves normalizationParams unset.
                if (normalizationParams[fileIndex][0] != null)
                  {
                    this.normalizationParams = (double[][])normalizationParams[fileIndex][0];
                    if (this.normalizationParams[0].length == 1) //mono = GREY channel
                      this.backgroundNeutralization = false;
                  };
              };

            // CFA flag, pattern and buffer are kept in both modes; the buffer is what the CFA and
            // mono paths hand back.
            this.isCfa = isCfa;
            this.cfaPattern = cfaPattern;
            this.imageBuffer = imageBuffer;
            // For a float buffer without an image array, size and maxValue come from the arguments.
            if (this.imageData == null && this.imageBuffer != null) // FITS image
              {
                this.width = width;
                this.height = height;
                this.maxValue = maxValue;                
              }
            else // ImageObject
              {
                // In image mode the size comes from the BufferedImage in element 1, and maxValue
                // is filled later in normalize.
                this.height = ((BufferedImage) this.imageData[1]).getHeight();
                this.width = ((BufferedImage) this.imageData[1]).getWidth();
              };
            
          };
      }

    /**
     * Returns the image array in image mode, a one-element array holding imageBuffer in buffer
     * mode, or null when cancelled; progress goes 1, 5, 25 and then 100 on the row, CFA and mono
     * paths.
     */
    protected Object[] normalize() // not static
      {
        if (isCancelled()) return null;
        setProgress(1); // progress never equal zero
        
        // Number of parts each pass is split into; the divisions below need it to be at least one.
        int threadsAvailable = AstroPixelProcessor.threadCount;

        if (isCancelled()) return null;
        setProgress(5); 

        if (imageData != null) // ImageObject
          {
            // convert a light to float first
            if (imageData[24] != null && imageData[24].equals(AstroPixelProcessor.frameTypes[0]))
              {
                // The conversion runs on the same executor and is awaited here, so maxValue and
                // the normalization below see float data; interruption or converter failure
                // cancels this worker, and the isCancelled check after the maximum then ends the
                // run.
                Future iocFuture = AstroPixelProcessor.primaryExecutor.submit(
                                            new ImageObjectConverter(imageData,
                                                                     DataBuffer.TYPE_FLOAT,
                                                                     1.0d,
                                                                     true,
                                                                     true
                                                                    )
                                           );
                 try
                   {
                     iocFuture.get();
                   }
                 catch (InterruptedException | CancellationException ex)
                   {
                     cancel(true); // may call self again, nothing matters if ended 
                   }
                 catch (ExecutionException ex)
                   {
                     // The dialog gets the converter's name as the module label.
                     ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorker");
                     cancel(true); // may call self again, nothing matters if ended
                   };
                iocFuture = null;
              };

            // In ImageObject mode maxValue is set to the image's maximum value.
            // In buffer mode it keeps the value passed in.
            maxValue = Statistics.maxImageValue(imageData);
          };

        if (isCancelled()) return null;

        // Without normalization the work ends after conversion and maximum; in buffer mode
        // imageData is null, so null is returned.
        if (!this.isNormalizing) return imageData; // ImageObject
        setProgress(25);
        
        // From here normalizationParams must be set, which needs the constructor to have found a
        // block for this file.
        referenceCount = this.normalizationParams[0].length;
        frameCount = this.normalizationParams[2].length;

        locationFrame = this.normalizationParams[2];
        locationReference = this.normalizationParams[0];

        scaleFrame = this.normalizationParams[3];
        scaleReference = this.normalizationParams[1];

        pedestalReference = this.normalizationParams[4];
        pedestalFrame = this.normalizationParams[5];

        actualLocationFrame = new double[frameCount];
        actualLocationReference = new double[referenceCount];
        boolean applyPedestal = false;
        
        // Subtracting the pedestal gives the location above it. Example: location 0.05 with
        // pedestal 0.08 gives -0.03, and for a three-channel reference any such negative value
        // sets applyPedestal.
        if (referenceCount == frameCount)
          {
            for (int i=0; i<this.referenceCount; i++)
              {
                actualLocationFrame[i] = locationFrame[i] - this.pedestalFrame[0]; // mono
                actualLocationReference[i] = locationReference[i] - this.pedestalReference[0]; // mono/RGB
                if (actualLocationReference[i] < 0 && referenceCount == 3)
                  applyPedestal = true;
              };
          }
        else
          if (referenceCount == 3 && frameCount == 1)
            {
              // With one frame location only actualLocationFrame[0] is set, while all three
              // reference entries are corrected and checked.
              actualLocationFrame[0] = locationFrame[0] - this.pedestalFrame[0]; // mono
              for (int i=0; i<this.referenceCount; i++)
                {
                  actualLocationReference[i] = locationReference[i] - this.pedestalReference[0]; // mono/RGB
                  if (actualLocationReference[i] < 0 && referenceCount == 3)
                    applyPedestal = true;
                };
            }
          else
            if (referenceCount == 1 && frameCount == 3)
              {
                // Only reference entry 0 exists here, so applyPedestal stays false whatever the
                // signs.
                actualLocationReference[0] = locationReference[0] - this.pedestalReference[0]; // mono/RGB
                for (int i=0; i<this.frameCount; i++)
                  actualLocationFrame[i] = locationFrame[i] - this.pedestalFrame[0]; // mono
              };

        // A negative three-channel reference location turns neutralization off globally, but only
        // while the checkbox is ticked: the static flag, this run's flag, the checkbox, both
        // settings objects and cache slot 20 are cleared.
        if (applyPedestal && this.backgroundNeutralization)
          {
            if (AstroPixelProcessor.neutralizationCheckBox.isSelected())
              {
                ImageNormalizer.neutralizationAllowed = false;
                this.backgroundNeutralization = false;
                AstroPixelProcessor.neutralizationCheckBox.setSelected(false);
                MainWindow.normalizationSettings.neutralization = false;
                MainWindow.processSettings.neutralizationActive = false;
                if (MainWindow.processSettings.cache != null)
                  MainWindow.processSettings.cache[20] = null;
              };
          };

        // Honours a block set by this or any earlier instance, so every run after one that cleared
        // the flag also skips neutralization.
        if (!neutralizationAllowed)
          this.backgroundNeutralization = false;
        
        // With one reference channel the description leaves out the neutralization clause.
        if (this.backgroundNeutralization && referenceCount != 1)
          methodDescription = "5) NORMALIZE: normalize method: " + normalizeMethod + " with background neutralization";
        else
          if (!this.backgroundNeutralization && referenceCount != 1)
            methodDescription = "5) NORMALIZE: normalize method: " + normalizeMethod + " without background neutralization";
          else
            methodDescription = "5) NORMALIZE: normalize method: " + normalizeMethod;
            
        // One report per supported pairing of channel counts; any other pairing writes nothing.
        // Three-value lines list channels in index order, and each report is cleared right after
        // writing.
        if (referenceCount == 1 && frameCount == 1)
          {
            normalizationReport = methodDescription + lineSeparator() +
            "5) NORMALIZE: normalization details: lokation frame            : " + NumberFormatter.format(locationFrame[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: lokation reference        : " + NumberFormatter.format(locationReference[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: scale frame               : " + NumberFormatter.format(scaleFrame[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: scale reference           : " + NumberFormatter.format(scaleReference[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: pedestal frame            : " + NumberFormatter.format(pedestalFrame[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: pedestal reference        : " + NumberFormatter.format(pedestalReference[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: actual lokation frame     : " + NumberFormatter.format(actualLocationFrame[0], 11) + lineSeparator() +
            "5) NORMALIZE: normalization details: actual lokation reference : " + NumberFormatter.format(actualLocationReference[0], 11) + lineSeparator();
            ConsolePanel.writeLine(normalizationReport);
            normalizationReport = null;
          }
        else
          if (referenceCount == 1 && frameCount == 3)
            {
              normalizationReport = methodDescription + lineSeparator() +
              "5) NORMALIZE: normalization details: lokations frame           : " + NumberFormatter.format(locationFrame[0], 11) + " - " + NumberFormatter.format(locationFrame[1], 11) + " - " + NumberFormatter.format(locationFrame[2], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: lokation reference        : " + NumberFormatter.format(locationReference[0], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: scale frame               : " + NumberFormatter.format(scaleFrame[0], 11) + " - " + NumberFormatter.format(scaleFrame[1], 11) + " - " + NumberFormatter.format(scaleFrame[2], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: scale reference           : " + NumberFormatter.format(scaleReference[0], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: pedestal frame            : " + NumberFormatter.format(pedestalFrame[0], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: pedestal reference        : " + NumberFormatter.format(pedestalReference[0], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: actual lokation frame     : " + NumberFormatter.format(actualLocationFrame[0], 11) + " - " + NumberFormatter.format(actualLocationFrame[1], 11) + " - " + NumberFormatter.format(actualLocationFrame[2], 11) + lineSeparator() +
              "5) NORMALIZE: normalization details: actual lokation reference : " + NumberFormatter.format(actualLocationReference[0], 11) + lineSeparator();
              ConsolePanel.writeLine(normalizationReport);
              normalizationReport = null;
            }
          else
            if (referenceCount == 3 && frameCount == 3)
              {
                normalizationReport = methodDescription + lineSeparator() +
                "5) NORMALIZE: normalization details: lokations frame           : " + NumberFormatter.format(locationFrame[0], 11) + " - " + NumberFormatter.format(locationFrame[1], 11) + " - " + NumberFormatter.format(locationFrame[2], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: lokation reference        : " + NumberFormatter.format(locationReference[0], 11) + " - " + NumberFormatter.format(locationReference[1], 11) + " - " + NumberFormatter.format(locationReference[2], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: scale frame               : " + NumberFormatter.format(scaleFrame[0], 11) + " - " + NumberFormatter.format(scaleFrame[1], 11) + " - " + NumberFormatter.format(scaleFrame[2], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: scale reference           : " + NumberFormatter.format(scaleReference[0], 11) + " - " + NumberFormatter.format(scaleReference[1], 11) + " - " + NumberFormatter.format(scaleReference[2], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: pedestal frame            : " + NumberFormatter.format(pedestalFrame[0], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: pedestal reference        : " + NumberFormatter.format(pedestalReference[0], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: actual lokation frame     : " + NumberFormatter.format(actualLocationFrame[0], 11) + " - " + NumberFormatter.format(actualLocationFrame[1], 11) + " - " + NumberFormatter.format(actualLocationFrame[2], 11) + lineSeparator() +
                "5) NORMALIZE: normalization details: actual lokation reference : " + NumberFormatter.format(actualLocationReference[0], 11) + " - " + NumberFormatter.format(actualLocationReference[1], 11) + " - " + NumberFormatter.format(actualLocationReference[2], 11) + lineSeparator();
                ConsolePanel.writeLine(normalizationReport);
                normalizationReport = null;
              }
            else
              if (referenceCount == 3 && frameCount == 1)
                {
                  normalizationReport = methodDescription + lineSeparator() +
                  "5) NORMALIZE: normalization details: lokations frame           : " + NumberFormatter.format(locationFrame[0], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: lokation reference        : " + NumberFormatter.format(locationReference[0], 11) + " - " + NumberFormatter.format(locationReference[1], 11) + " - " + NumberFormatter.format(locationReference[2], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: scale frame               : " + NumberFormatter.format(scaleFrame[0], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: scale reference           : " + NumberFormatter.format(scaleReference[0], 11) + " - " + NumberFormatter.format(scaleReference[1], 11) + " - " + NumberFormatter.format(scaleReference[2], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: pedestal frame            : " + NumberFormatter.format(pedestalFrame[0], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: pedestal reference        : " + NumberFormatter.format(pedestalReference[0], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: actual lokation frame     : " + NumberFormatter.format(actualLocationFrame[0], 11) + lineSeparator() +
                  "5) NORMALIZE: normalization details: actual lokation reference : " + NumberFormatter.format(actualLocationReference[0], 11) + " - " + NumberFormatter.format(actualLocationReference[1], 11) + " - " + NumberFormatter.format(actualLocationReference[2], 11) + lineSeparator();
                  ConsolePanel.writeLine(normalizationReport);
                  normalizationReport = null;
                };


        // Taken from the corrected reference locations after the reports, so it reflects any
        // negative values seen above.
        locationSpread = Statistics.max(actualLocationReference);

        // Matching counts pair channel i with channel i. Example: scaleReference 0.02 and
        // scaleFrame 0.04 give scaleRatio 0.5; actual locations 0.1 and 0.2 give locationRatio
        // 0.5, so gain is 1.0; raw locations 0.15 and 0.25 give pedestalOffset -0.1. A zero actual
        // location makes a ratio infinite or NaN, since these are double divisions.
        if (referenceCount == frameCount)
          {
            scaleRatio = new float[referenceCount];
            gain = new float[referenceCount];
            spreadRatio = new float[referenceCount];
            spreadRatioFrame = new float[referenceCount];
            locationRatio = new float[referenceCount];
            pedestalOffset = new float[referenceCount];
            for (int i=0; i<referenceCount; i++)
              {
                scaleRatio[i] = (float) (this.scaleReference[i] / this.scaleFrame[i]);
                spreadRatio[i] = (float) (this.locationSpread/ this.actualLocationReference[i]);
                spreadRatioFrame[i] = (float) (this.locationSpread / this.actualLocationFrame[i]);
                locationRatio[i] = (float) (this.actualLocationReference[i] / this.actualLocationFrame[i]);
                pedestalOffset[i] = (float) (-this.locationFrame[i] + this.locationReference[i]);
                gain[i] = scaleRatio[i] / locationRatio[i];
              };
          }
        else
          if (referenceCount == 3 && frameCount == 1)
            {
              scaleRatio = new float[frameCount];
              gain = new float[frameCount];
              spreadRatio = new float[frameCount];
              spreadRatioFrame = new float[frameCount];
              locationRatio = new float[frameCount];
              pedestalOffset = new float[frameCount];
              scaleRatio[0] = (float) (this.scaleReference[1] / this.scaleFrame[0]);
              spreadRatio[0] = (float) (this.locationSpread/ this.actualLocationReference[1]);
              spreadRatioFrame[0] = (float) (this.locationSpread/ this.actualLocationFrame[0]);
              locationRatio[0] = (float) (this.actualLocationReference[1] / this.actualLocationFrame[0]);
              pedestalOffset[0] = (float) (-this.locationFrame[0] + this.locationReference[1]);
              gain[0] = scaleRatio[0] / locationRatio[0];
            }
          else
            if (referenceCount == 1 && frameCount == 3)
              {
                scaleRatio = new float[frameCount];
                gain = new float[frameCount];
                spreadRatio = new float[frameCount];
                spreadRatioFrame = new float[frameCount];
                locationRatio = new float[frameCount];
                pedestalOffset = new float[frameCount];
                for (int i=0; i<frameCount; i++)
                  {
                    scaleRatio[i] = (float) (this.scaleReference[0] / this.scaleFrame[i]);
                    spreadRatio[i] = (float) (this.locationSpread/ this.actualLocationReference[0]);
                    spreadRatioFrame[i] = (float) (this.locationSpread/ this.actualLocationFrame[i]);
                    locationRatio[i] = (float) (this.actualLocationReference[0] / this.actualLocationFrame[i]);
                    pedestalOffset[i] = (float) (-this.locationFrame[i] + this.locationReference[0]);
                    gain[i] = scaleRatio[i] / locationRatio[i];
                  };
              };

        if (imageData != null) // ImageObject
          {
           // The data type and sample model pick the path: only a float buffer with
           // pixel-interleaved layout is handled as one flat array.
           int pixelDepth =  ((BufferedImage) this.imageData[1]).getRaster().getDataBuffer().getDataType();
           boolean foundPixelInterleavedSampleModel = ((BufferedImage) this.imageData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
           // getData on DataBufferFloat returns the buffer's own bank array, so writes through
           // imageBuffer change the image itself.
           if (pixelDepth == DataBuffer.TYPE_FLOAT && foundPixelInterleavedSampleModel)
             {
               // work directly on the float data of the raster
               imageBuffer = ((DataBufferFloat) ((BufferedImage) this.imageData[1]).getRaster().getDataBuffer()).getData();
               // The first arrayLength % threads ranges get one extra element. Example: 10 samples
               // over 4 threads give part 2 and rest 2, so ranges 0-3, 3-6, 6-8 and 8-10.
               int arrayLength = imageBuffer.length;
               int arrayPartLength = arrayLength / threadsAvailable;
               int rest = arrayLength % threadsAvailable;

               int[][] indexForThread = new int[threadsAvailable][2];
               int usedThreadsAvailable = 1;

               for (int instance=0; instance<threadsAvailable; instance++)
                 {
                   if (instance == 0)
                     indexForThread[instance][0] = 0;
                   else
                     indexForThread[instance][0] = indexForThread[instance - 1][1];

                   if (rest > 0)
                     {
                       indexForThread[instance][1] = indexForThread[instance][0] + arrayPartLength + 1;
                       rest--;
                     }
                   else
                       indexForThread[instance][1] = indexForThread[instance][0] + arrayPartLength;

                   // Stops once a range reaches the end, so small arrays use fewer tasks: 3
                   // samples over 4 threads give part 0 and rest 3, ranges 0-1, 1-2, 2-3 and three
                   // tasks. An empty array yields one empty range.
                   if (indexForThread[instance][1] == arrayLength)
                     {
                       usedThreadsAvailable = instance + 1;
                       break;
                     };
                 };
               // Each task gets this instance and one start and end pair, each start equal to the
               // previous end.
               Future[] normFuture = new Future[usedThreadsAvailable];

               for (int instance=0; instance<usedThreadsAvailable; instance++)
                 {
                   normFuture[instance] = AstroPixelProcessor.primaryExecutor.submit(
                                                               new FloatBufferRangeTask(this,
                                                                                        indexForThread[instance][0],
                                                                                        indexForThread[instance][1]
                                                                                       )
                                                              );
                 };

               // Futures are awaited in submission order; interruption or a task failure cancels
               // this worker, after which each unfinished task is cancelled and null returned.
               for (int instance=0; instance<usedThreadsAvailable; instance++)
                 {
                   try
                     {
                       normFuture[instance].get();
                       normFuture[instance] = null;
                     }
                   catch (InterruptedException | CancellationException ex)
                     {
                       cancel(true); // may call self again, nothing matters if ended
                     }
                   catch (ExecutionException ex)
                     {
                       ModuleErrorDialog.showModuleError(ex, "NormalizeFloatBufferImageWorker");
                       cancel(true); // may call self again, nothing matters if ended
                     };
                   if (isCancelled()) // not need to do more work if canceled
                     {
                       if (normFuture != null)
                         {
                           for (int i=0; i<usedThreadsAvailable; i++)
                             {
                               if (normFuture[i] != null)
                                 {
                                   if (!normFuture[i].isDone()) normFuture[i].cancel(true);
                                   normFuture[i] = null;
                                 };
                             };
                           normFuture = null;
                        };
                       return null;
                     };
                 };
               normFuture = null;
               indexForThread = null;
               // Drops the alias to the raster's data array; the image array itself is returned
               // below.
               imageBuffer = null;
             }
           else
             {
               // Other rasters are split by rows with the same rule: height 10 over 4 threads
               // gives rows 0-3, 3-6, 6-8 and 8-10.
               int[][] indexForThread = new int[threadsAvailable][2];
               int normLine = this.height / threadsAvailable;
               int rest = height % threadsAvailable;

               int usedThreadsAvailable = 1;

               for (int instance=0; instance<threadsAvailable; instance++)
                 {
                   if (instance == 0)
                     indexForThread[instance][0] = 0;
                   else
                     indexForThread[instance][0] = indexForThread[instance - 1][1];

                   if (rest > 0)
                     {
                       indexForThread[instance][1] = indexForThread[instance][0] + normLine + 1;
                       rest--;
                     }
                   else
                     indexForThread[instance][1] = indexForThread[instance][0] + normLine;

                   if (indexForThread[instance][1] == height)
                     {
                       usedThreadsAvailable = instance + 1;
                       break;
                     };
                 };

               Future[] normFuture = new Future[usedThreadsAvailable];

               // All row tasks receive the same WritableRaster along with their row range.
               WritableRaster destRaster = ((BufferedImage) imageData[1]).getRaster();
               for (int instance=0; instance<usedThreadsAvailable; instance++)
                 {
                   normFuture[instance] = AstroPixelProcessor.primaryExecutor.submit(
                                                               new RasterRangeTask(this,
                                                                                   indexForThread[instance][0],
                                                                                   indexForThread[instance][1],
                                                                                   destRaster
                                                                                  )
                                                              );
                 };

               for (int instance=0; instance<usedThreadsAvailable; instance++)
                 {
                   try
                     {
                       normFuture[instance].get();
                       normFuture[instance] = null;
                     }
                   catch (InterruptedException | CancellationException ex)
                     {
                       cancel(true); // may call self again, nothing matters if ended
                     }
                   catch (ExecutionException ex)
                     {
                       ModuleErrorDialog.showModuleError(ex, "NormalizeBufferedImageWorker");
                       cancel(true); // may call self again, nothing matters if ended
                     };
                   if (isCancelled()) // not need to do more work if canceled
                     {
                       if (normFuture != null)
                         {
                           for (int i=0; i<usedThreadsAvailable; i++)
                             {
                               if (normFuture[i] != null)
                                 {
                                   if (!normFuture[i].isDone()) normFuture[i].cancel(true);
                                   normFuture[i] = null;
                                 };
                             };
                           normFuture = null;
                        };
                       return null;
                     };
                 };
               normFuture = null;
               indexForThread = null;

               if (isCancelled()) return null;
               // Progress reaches 100 only after every row task has finished without cancellation.
               setProgress(100);
             };

           return imageData;
          }
        else // cfa
          if (isCfa)
            {
              // CFA bands are rows, height / threads + 1 each, rounded up so every band starts on
              // a row that is a multiple of the pattern height: even for a four-letter pattern, a
              // multiple of 6 otherwise. Example: height 100 with 8 threads gives 13, raised to 14
              // or 18.
              int rowLength = this.height / threadsAvailable + 1;

              if (this.cfaPattern.length() == 4)
                {
                  if ((rowLength & 0x1) == 1) rowLength++;
                }
              else
                if (this.cfaPattern.length() == 16)
                  while (rowLength % 6 != 0) rowLength++;
                else
                  while (rowLength % 6 != 0) rowLength++;

              // Bands are plain multiples of rowLength and are not cut at height, so the last ones
              // can reach past the image: 14-row bands over 8 threads end at row 112. Each task
              // also gets width and height.
              int[][] cfaMarkersInColumn = new int[threadsAvailable][2];

              for (int instance=0; instance<threadsAvailable; instance++)
                {
                  cfaMarkersInColumn[instance][0] = instance * rowLength;
                  cfaMarkersInColumn[instance][1] = instance * rowLength + rowLength;
                };
              // Unlike the other paths, one task is started for every thread.
              Future[] normFuture = new Future[threadsAvailable];

              for (int instance=0; instance<threadsAvailable; instance++)
                {
                  normFuture[instance] = AstroPixelProcessor.primaryExecutor.submit(
                                                                new CfaChannelTask(this,
                                                                                   cfaMarkersInColumn[instance][0],
                                                                                   cfaMarkersInColumn[instance][1],
                                                                                   this.width,
                                                                                   this.height
                                                                                  )
                                                               );
                 };
  
               for (int instance=0; instance<threadsAvailable; instance++)
                 {
                   try
                     {
                       normFuture[instance].get();
                       normFuture[instance] = null;
                     }
                   catch (InterruptedException | CancellationException ex)
                     {
                       cancel(true); // may call self again, nothing matters if ended
                     }
                   catch (ExecutionException ex)
                     {
                       ModuleErrorDialog.showModuleError(ex, "NormalizeCFAChannel");
                       cancel(true); // may call self again, nothing matters if ended
                     };
                   if (isCancelled()) // not need to do more work if canceled
                     {
                       if (normFuture != null)
                         {
                           for (int i=0; i<threadsAvailable; i++)
                             {
                               if (normFuture[i] != null)
                                 {
                                   if (!normFuture[i].isDone()) normFuture[i].cancel(true);
                                   normFuture[i] = null;
                                 };
                             };
                           normFuture = null;
                        };
                       return null;
                     };
                 };
               normFuture = null;
               cfaMarkersInColumn = null;

               if (isCancelled()) return null;
               setProgress(100);

               // The result is the same array reference held in imageBuffer, wrapped in a
               // one-element array.
               Object[] product = new Object[1];

               product[0] = imageBuffer;
               return product;
            }
          else
            {
              // mono
              int arrayLength = imageBuffer.length;
              // Mono buffers use the flat index split of the float-raster path.
              int arrayPartLength = arrayLength / threadsAvailable;
              int rest = arrayLength % threadsAvailable;

              int[][] indexForThread = new int[threadsAvailable][2];
              int usedThreadsAvailable = 1;

              for (int instance=0; instance<threadsAvailable; instance++)
                {
                  if (instance == 0)
                    indexForThread[instance][0] = 0;
                  else
                    indexForThread[instance][0] = indexForThread[instance - 1][1];

                  if (rest > 0)
                    {
                      indexForThread[instance][1] = indexForThread[instance][0] + arrayPartLength + 1;
                      rest--;
                    }
                  else
                      indexForThread[instance][1] = indexForThread[instance][0] + arrayPartLength;

                  if (indexForThread[instance][1] == arrayLength)
                    {
                      usedThreadsAvailable = instance + 1;
                      break;
                    };
                };

              Future[] normFuture = new Future[usedThreadsAvailable];

              for (int instance=0; instance<usedThreadsAvailable; instance++)
                {
                  normFuture[instance] = AstroPixelProcessor.primaryExecutor.submit(
                                                              new ChannelRangeTask(this,
                                                                                   indexForThread[instance][0],
                                                                                   indexForThread[instance][1]
                                                                                  )
                                                             );
                };

              for (int instance=0; instance<usedThreadsAvailable; instance++)
                {
                  try
                    {
                      normFuture[instance].get();
                      normFuture[instance] = null;
                    }
                  catch (InterruptedException | CancellationException ex)
                    {
                      cancel(true); // may call self again, nothing matters if ended
                    }
                  catch (ExecutionException ex)
                    {
                      ModuleErrorDialog.showModuleError(ex, "NormalizeChannel");
                      cancel(true); // may call self again, nothing matters if ended
                    };
                  if (isCancelled()) // not need to do more work if canceled
                    {
                      if (normFuture != null)
                        {
                          for (int i=0; i<threadsAvailable; i++)
                            {
                              if (normFuture[i] != null)
                                {
                                  if (!normFuture[i].isDone()) normFuture[i].cancel(true);
                                  normFuture[i] = null;
                                };
                            };
                          normFuture = null;
                       };
                      return null;
                    };
                };
              normFuture = null;
              indexForThread = null;

              if (isCancelled()) return null;
              setProgress(100);

              // As in the CFA path, the caller's buffer reference is handed back in a one-element
              // array.
              Object[] product = new Object[1];

              product[0] = imageBuffer;
              return product;
            }
      };

    /**
     * Runs after normalize ends or is cancelled; get rethrows a failure from normalize, shown in a
     * dialog, while cancellation and interruption pass silently.
     */
    @Override
    public void done()
      {
        try
          {
            get(); 
          }
        catch (InterruptedException | CancellationException ex)
          {
          }
        catch (ExecutionException ex)
          {
            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
          };
        
        // Drops every large array reference so the pixel data can be collected while the worker
        // object itself is still referenced.
        imageData = null;
        normalizeMethod = null;
        normalizationParams = null;
        imageBuffer = null;
        cfaPattern = null;
        pedestalReference = null;
        pedestalFrame = null;
        locationFrame = null;
        locationReference = null;
        scaleFrame = null;
        scaleReference = null;
        actualLocationFrame = null;
        actualLocationReference = null;
        scaleRatio = null;
        gain = null;
        spreadRatio = null;
        spreadRatioFrame = null;
        locationRatio = null;
        pedestalOffset = null;
      };
    
    /**
     * Adds b to a and limits the result to 0..c; a sample at or below zero stays 0. Example: a
     * 0.3, b -0.1, c 1.0 gives 0.2, and b -0.5 gives 0. A NaN result fails both tests and is
     * returned as is.
     */
    static float addClamped(float a, float b, double c)
      {
        if (a<=0f) return 0f;
        float r = a + b;
        if (r < 0f) return 0f;
        else
          if (r > c) return (float) c;
        return r;
      };
    
    /**
     * Computes (a + b - e) * c + e, scaling the shifted sample about e. Example: a 0.4, b 0.1, e
     * 0.2, c 2 gives 0.3 * 2 + 0.2 = 0.8, then clamped to 0..d.
     */
    private static float scaleAddClamped(float a, float b, float c, double d, float e)
      {
        if (a<=0f) return 0f;
        float r =  (a + b - e) * c + e;
        if (r < 0f) return 0f;
        else
          if (r > d) return (float) d;
        return r;
      };

    /**
     * Computes (a - d) * b + e. Example: a 0.5, d 0.1, b 2, e 0.05 gives 0.85, and with c 0.8 the
     * result is clamped to 0.8.
     */
    private static float scaleOffsetClamped(float a, float b, double c, float d, float e)
      {
        if (a<=0f) return 0f;
        float r =  (a - d) * b + e;
        if (r < 0f) return 0f;
        else
          if (r > c) return (float) c;
        return r;
      };

    /**
     * Same formula, parameter order and clamping as scaleOffsetClamped, but visible to the
     * package.
     */
    static float offsetScaleClamped(float a, float b, double c, float d, float e)
      {
        if (a<=0f) return 0f;
        float r =  (a - d) * b + e;
        if (r < 0f) return 0f;
        else
          if (r > c) return (float) c;
        return r;
      };
      
    /**
     * Computes (a - f) * b * c + g, applying two factors to the distance from f. Example: a 0.3, f
     * 0.1, b 0.5, c 2, g 0.1 gives 0.3.
     */
    static float scaleGainClamped(float a, float b, float c, double e, float f, float g)
      {
        if (a<=0f) return 0f;
        float r =  (a - f) * b * c  + g;
        if (r < 0f) return 0f;
        else
          if (r > e) return (float) e;
        return r;
      };

    /**
     * Computes b * (a - c) + d, clamped to 0..e. Example: a 0.6, c 0.2, b 0.5, d 0.1 gives 0.3.
     */
    private static float scaledOffsetClamped(float a, float b, float c, float d, double e)
      {
        if (a<=0f) return 0f;
        float r = b * (a - c) + d;
        if (r < 0f) return 0f;
        else
          if (r > e) return (float) e;
        return r;
      };

    /**
     * Two stages: b * (a - c) + d, then its distance from g is scaled by e and g added back.
     * Example: a 0.5, c 0.1, b 1, d 0.2, g 0.2, e 2 gives (0.6 - 0.2) * 2 + 0.2 = 1.0, clamped to
     * f.
     */
    private static float biasScaleClamped(float a, float b, float c, float d, float e, double f, float g)
      {
        if (a<=0f) return 0f;
        float r =  (  b * (a - c) + d - g) * e + g;
        if (r < 0f) return 0f;
        else
          if (r > f) return (float) f;
        return r;
      };

    /**
     * Computes (c * (a - d) + d - f) * b + g, scaling a about d by c before subtracting f.
     * Example: a 0.5, d 0.1, c 2, f 0.1, b 1, g 0 gives 0.8.
     */
    private static float scaleBiasClamped(float a, float b, float c, float d, double e, float f, float g)
      {
        if (a<=0f) return 0f;
        float r =  (c * (a - d) + d - f) * b + g;
        if (r < 0f) return 0f;
        else
          if (r > e) return (float) e;
        return r;
      };

    /**
     * Computes (c * (a - e) + e - g) * b * d + h, scaling a about e by c, then applying both b and
     * d. Example: a 0.5, e 0.1, c 1, g 0.1, b 2, d 0.5, h 0.05 gives 0.45.
     */
    static float fullScaleClamped(float a, float b, float c, float d, float e, double f, float g, float h)
      {
        if (a<=0f) return 0f;
        float r =  (c * (a - e) + e - g) * b * d  + h;
        if (r < 0f) return 0f;
        else
          if (r > f) return (float) f;
        return r;
      };
      
    /**
     * Runs on a worker thread; its return value is what get in done receives.
     */
    @Override
    protected Object doInBackground()
      {
        return normalize();
      }
  }
