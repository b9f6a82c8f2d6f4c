/*
 * Resamples an image into a new image of targetWidth by targetHeight, using a tabulated filter
 * kernel chosen by filter name. The constructor stores the geometry, the transform and distortion
 * specs, and the shift and zoom values, and builds the kernel table at once. resample, reached
 * through call, splits the output rows into contiguous ranges and submits one row worker per range
 * to AstroPixelProcessor.secondaryExecutor, handing each worker this object and the shared source
 * and output arrays. Pixel-interleaved rasters other than TYPE_SHORT are worked on in their raw
 * buffers; any other raster is copied into a float array, resampled float to float, then written
 * into the output image by a separate task. An interruption, a cancellation or a failed task makes
 * resample return null.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.RgbFloatLoader;
import com.dalrivio.imageChannelReadWriteOperations.SaveOneDFloatImageToRGBImageWorker;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implements the raw Callable, so call hands back the resampled BufferedImage typed as Object, or
 * null.
 */
public class ImageResampler5 implements Callable {

    private final BufferedImage image;
    /**
     * cropX is region[0] and cropY is region[2], the first of the two margins that resample adds
     * to the source width and to the source height.
     */
    final int cropX, cropY;
    final Object[][] transformSpecs, distortionSpecs;
    private final int channelCount;
    final double xShift, offsetY, inverseScale;
    final float maxImageValue;
    final double[] outputBounds;
    final String projectionType;
    final float[] kernelWeights;
    /**
     * kernelCenter is the whole number (kernelDiameter - 1) / 2 held as a float and passed to the
     * kernel builders. samplesPerUnit is fixed at 100000 and is given to the builders and to every
     * row worker.
     */
    private float kernelCenter, samplesPerUnit;
    final int[] region;
    final double[][] coefficientsA, coefficientsB;
    /**
     * sourceWidth and sourceHeight are not final because the interleaved path of resample adds the
     * region margins to them. Once a filter matches, kernelDiameter is odd and kernelHalfWidth is
     * (kernelDiameter - 1) / 2.
     */
    int sourceWidth, sourceHeight, kernelDiameter, kernelHalfWidth;
    final int targetWidth;
    private final int targetHeight;
    private final float sigma;
    /**
     * buildKernel matches this by substring, so it may carry other text around a filter name.
     */
    private final String filterType;

    /**
     * A null region becomes four zeros, so no margin is added. The zoomFactor argument is stored
     * as its reciprocal, e.g. 2.0 becomes 0.5.
     */
    public ImageResampler5(String type, BufferedImage image, int[] region, int channels, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, double xShift, double yShift, double zoomFactor, Object[][] transformSpec, Object[][] distortionSpec, String projectionType, float maxImageValue, double[] outputBounds, float sigma, double[][] coefficientsA, double[][] coefficientsB) {
        this.image = image;
        if (region == null) {
            this.region = new int[4];
        } else {
            this.region = region;
        }
        this.cropX=this.region[0];
        this.cropY=this.region[2];
        this.transformSpecs=transformSpec;
        this.distortionSpecs=distortionSpec;
        this.channelCount = channels;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.xShift = xShift;
        this.offsetY = yShift;
        this.inverseScale = 1.0 / zoomFactor;
        this.outputBounds = outputBounds;
        this.projectionType = projectionType;
        this.maxImageValue = maxImageValue;
        this.sigma = sigma;
        this.coefficientsA = coefficientsA;
        this.coefficientsB = coefficientsB;
        this.filterType = type;
        // buildKernel reads filterType, sigma and samplesPerUnit, so this call must stay after
        // those assignments.
        this.samplesPerUnit = 100000.f;
        // Left null when filterType contains none of the eight filter names.
        this.kernelWeights = buildKernel();
    }       
        

    /**
     * Tests the names in resamplingFilterNames in index order and uses the first one that
     * filterType contains, so if one name is a substring of another, the lower index wins. Each
     * branch sets the diameter to the ceiling of a multiple of sigma, makes it odd, and derives
     * the centre and half width from it before building the table.
     */
    private float[] buildKernel() {
        // Check kernel type and dispatch to specific builder
        
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[0])){
            // Box and triangle use a support of 2 * sigma: sigma 1.0 gives ceil(2.0) = 2.
            this.kernelDiameter=(int) Math.ceil(2.0 * sigma);
            // An even diameter such as 2 is raised to 3, so a centre tap has (3 - 1) / 2 = 1 tap
            // on each side.
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.boxKernel(sigma, samplesPerUnit, kernelCenter);
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[1])){
            this.kernelDiameter=(int) Math.ceil(2.0 * sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.triangleKernel( sigma, samplesPerUnit, kernelCenter);
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[2])){
            // The three bicubic branches use a 4 * sigma support: sigma 1.5 gives ceil(6.0) = 6,
            // raised to 7, with centre 3.
            this.kernelDiameter=(int) Math.ceil(4.0 * sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            // Indices 2, 3 and 4 all call bicubicKernel and differ only in the two leading
            // parameters.
            return KernelFunctions.bicubicKernel(1.0f,0.0f, sigma, samplesPerUnit,kernelCenter);
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[3])){
            this.kernelDiameter=(int) Math.ceil(4.0 * sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.bicubicKernel(0.333333333f,0.333333333f, sigma, samplesPerUnit,kernelCenter);
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[4])){
            this.kernelDiameter=(int) Math.ceil(4.0 * sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.bicubicKernel(0f,0.5f, sigma, samplesPerUnit,kernelCenter);
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[5])){
            // n scales the support to 2 * n * sigma and is also passed to lanczosKernel. With n =
            // 3 and sigma 1.0 the diameter is ceil(6.0) = 6, raised to 7. Indices 6 and 7 repeat
            // this with n = 4 and n = 5, giving 9 and 11 taps at sigma 1.0.
            int n=3;
            this.kernelDiameter=(int) Math.ceil(2.0 *n* sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.lanczosKernel(n, sigma, samplesPerUnit,kernelCenter);
        }
        
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[6])){
            int n=4;
            this.kernelDiameter=(int) Math.ceil(2.0 *n* sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.lanczosKernel(n, sigma, samplesPerUnit,kernelCenter); 
        }
        if(filterType.contains(AstroPixelProcessor.resamplingFilterNames[7])){
            int n=5;
            this.kernelDiameter=(int) Math.ceil(2.0 *n* sigma);
            if ((kernelDiameter & 1) == 0) kernelDiameter++;
            this.kernelCenter=(((kernelDiameter-1)/2));
            this.kernelHalfWidth=(kernelDiameter-1)/2;    
            return KernelFunctions.lanczosKernel(n, sigma, samplesPerUnit ,kernelCenter);
        }
        
        // No name matched, so kernelDiameter, kernelCenter and kernelHalfWidth keep their default
        // of zero.
        return null;
    }
            
    /**
     * Returns the filled output image. It returns null when an interleaved raster's data type has
     * no branch, or when any wait is interrupted, cancelled or sees its task fail. The row ranges
     * it builds are disjoint and together cover rows 0 to targetHeight - 1.
     */
    public BufferedImage resample() {

        
        //chunk rows
        final int cores = AstroPixelProcessor.threadCount;
        // The rows are split into threadCount ranges of chunkSize rows, and the first targetHeight
        // % threadCount ranges take one extra row. For example, 10 rows on 4 threads give
        // chunkSize 2 and remainder 2, so the ranges are [0,3), [3,6), [6,8) and [8,10).
        final int chunkSize = this.targetHeight / cores;
        int[][] rowRanges = new int[cores][2];
        int r = this.targetHeight % cores;     
        int chunkIndex=0;
        for (int q = 0; q < cores; q++) {
            if (q == 0) {
                rowRanges[q][0] = 0;
            } else {
                rowRanges[q][0] = rowRanges[q - 1][1];
            }
            if (r > 0) {
                rowRanges[q][1] = rowRanges[q][0] + chunkSize + 1;
                r--;
            } else {
                rowRanges[q][1] = rowRanges[q][0] + chunkSize;
            }
            // The loop stops at the first range that ends at targetHeight, so with fewer rows than
            // threads the trailing ranges are never used. For example, 3 rows on 4 threads give
            // [0,1), [1,2) and [2,3), so chunkCount is 3. With 0 rows the first range [0,0)
            // already matches and chunkCount is 1.
            if (rowRanges[q][1] == this.targetHeight) {
                chunkIndex = q;
                break;
            } 
                
            
        }
        int chunkCount=chunkIndex+1;
        
        // The output image gets the same DataBuffer type as the source, and that type selects both
        // the branch and the worker class below.
        int imageType=this.image.getRaster().getDataBuffer().getDataType();
        BufferedImage resampledImage=null;

        int h;
        
        // Interleaved rasters of any type except TYPE_SHORT go to typed workers that use the raw
        // buffer arrays directly. All other rasters take the float path in the else branch.
        if (this.image.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel && imageType!=DataBuffer.TYPE_SHORT) {  

            // The margins are added only on this path, before the workers receive a reference to
            // this object. The float path below sizes its array from the values given to the
            // constructor.
            this.sourceWidth +=this.region[0]+this.region[1];
            this.sourceHeight +=this.region[2]+this.region[3];
            
           
            resampledImage = RasterImageFactory.createRGBImage(this.targetWidth, this.targetHeight,imageType);
                                
                   
            if (imageType == DataBuffer.TYPE_BYTE) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB BYTE "+this.filterType);
                // sP is the output buffer and pP the source buffer. Every worker gets the same two
                // arrays and differs only in its row range.
                byte[] sP = ((DataBufferByte) resampledImage.getRaster().getDataBuffer()).getData();
                byte[] pP = ((DataBufferByte) this.image.getRaster().getDataBuffer()).getData();
                List<Future> futures = new ArrayList();
                for (h = 0; h < chunkCount; h++) {
                    ByteRowResampler oxMR = new ByteRowResampler(this, rowRanges[h][0], rowRanges[h][1], this.samplesPerUnit,  pP, sP);
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
                }

                // Futures are awaited in submission order. An interrupt, a cancellation or a
                // failed task sets this thread's interrupt flag, which makes the check below
                // cancel the unfinished futures and return null instead of a partly filled image.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        // The interrupt flag set here is what triggers the cancellation below. The
                        // worker's exception is reported through ModuleErrorDialog under the given
                        // label.
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferByteResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        // Futures that are still running are cancelled with interruption, and
                        // finished ones are left as they are.
                        for (Future futureTwo : futures) {
                            if(futureTwo!=null){
                                if (!futureTwo.isDone()) {
                                    futureTwo.cancel(true);
                                }
                                futureTwo=null;
                            }
                        }
                        future=null;
                        futures=null;
                        return null;
                    }
                    future=null;
                }
                futures=null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB BYTE "+this.filterType);
                return resampledImage;
            }

            // Same fan-out and wait as the byte branch, with ResampleRowsShort on the unsigned
            // short buffers.
            if (imageType == DataBuffer.TYPE_USHORT) {

                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SHORT "+this.filterType);

                short[] sP = ((DataBufferUShort) resampledImage.getRaster().getDataBuffer()).getData(); 
                short[] pP = ((DataBufferUShort) this.image.getRaster().getDataBuffer()).getData();
                List<Future> futures = new ArrayList();
                for (h = 0; h < chunkCount; h++) {
                    ResampleRowsShort oxMR = new ResampleRowsShort(this, rowRanges[h][0], rowRanges[h][1], this.samplesPerUnit, pP, sP);
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
                }

                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferUShortResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future futureTwo : futures) {
                            if (futureTwo != null) {
                                if (!futureTwo.isDone()) {
                                    futureTwo.cancel(true);
                                }
                                futureTwo = null;
                            }
                        }
                        future = null;
                        futures = null;
                        return null;
                    }
                    future = null;
                }
                futures = null;

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB SHORT "+this.filterType);

                return resampledImage;
            }

            // Same fan-out and wait, with ResampleRowsInt on int buffers. Only the log text and
            // the error label differ.
            if (imageType == DataBuffer.TYPE_INT) {

                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB INT "+this.filterType);

                int[] sP = ((DataBufferInt) resampledImage.getRaster().getDataBuffer()).getData();
                int[] pP = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
                List<Future> futures = new ArrayList();
                for (h = 0; h < chunkCount; h++) {
                            ResampleRowsInt oxMR = new ResampleRowsInt(this, rowRanges[h][0], rowRanges[h][1],
                                    this.samplesPerUnit, pP, sP);
                            futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
                }

                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                        
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferIntegerResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future futureTwo : futures) {
                            if(futureTwo!=null){
                                if (!futureTwo.isDone()) {
                                    futureTwo.cancel(true);
                                }
                                futureTwo=null;
                            }
                        }
                        future=null;
                        futures=null;
                        return null;
                    }
                    future=null;
                }
                futures=null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB INT "+this.filterType);

                return resampledImage;
            }

            // Same fan-out and wait, with ResampleRowsFloat on float buffers. Failures here carry
            // the same error label as the float path further down.
            if (imageType == DataBuffer.TYPE_FLOAT) {

                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB FLOAT "+this.filterType);
               

                float[] sP = ((DataBufferFloat) resampledImage.getRaster().getDataBuffer()).getData();
                float[] pP = ((DataBufferFloat) this.image.getRaster().getDataBuffer()).getData();
                List<Future> futures = new ArrayList();
                for (h = 0; h < chunkCount; h++) {
                            ResampleRowsFloat oxMR = new ResampleRowsFloat(this, rowRanges[h][0], rowRanges[h][1],
                                    this.samplesPerUnit, pP, sP);
                            futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
                }

                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentSafeResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future futureTwo : futures) {
                            if(futureTwo!=null){
                                if (!futureTwo.isDone()) {
                                    futureTwo.cancel(true);
                                }
                                futureTwo=null;
                            }
                        }
                        future=null;
                        futures=null;
                        return null;
                    }
                    future=null;
                }
                futures=null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB FLOAT "+this.filterType);

                return resampledImage;
            }

            // Same fan-out and wait, with DoubleRowResampler on double buffers.
            if (imageType == DataBuffer.TYPE_DOUBLE) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB DOUBLE "+this.filterType);

                double[] sP = ((DataBufferDouble) resampledImage.getRaster().getDataBuffer()).getData();
                double[] pP = ((DataBufferDouble) this.image.getRaster().getDataBuffer()).getData();
                List<Future> futures = new ArrayList();
                for (h = 0; h < chunkCount; h++) {
                    DoubleRowResampler oxMR = new DoubleRowResampler(this, rowRanges[h][0], rowRanges[h][1], this.samplesPerUnit,   pP, sP);
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
                }

                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferDoubleResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future futureTwo : futures) {
                            if(futureTwo!=null){
                                if (!futureTwo.isDone()) {
                                    futureTwo.cancel(true);
                                }
                                futureTwo=null;
                            }
                        }
                        future=null;
                        futures=null;
                        return null;
                    }
                    future=null;
                }
                futures=null;

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB DOUBLE "+this.filterType);

                return resampledImage;
            }
            // Reached when the data type matched none of the branches above, so no workers run.
            return null;  
            
            
        } else { 

            // Holds sourceWidth * sourceHeight * channelCount floats, for example 1000 * 800 * 3 =
            // 2,400,000. RgbFloatLoader fills it on the executor.
            final float[] pixels = new float[this.sourceWidth * this.sourceHeight  * this.channelCount];
            Future future = AstroPixelProcessor.secondaryExecutor.submit(new RgbFloatLoader(this.sourceHeight, this.sourceWidth, this.channelCount, pixels, this.image));
            // The output image is created while the loader runs, and nothing writes to it until
            // resampling has finished.
            resampledImage = RasterImageFactory.createRGBImage(targetWidth, targetHeight,imageType);

            try {
                future.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "LoadRGBImageToOneDFloatArray");
                Thread.currentThread().interrupt();
            }
            // A failed or interrupted load returns null before any resampling task is submitted.
            if (Thread.currentThread().isInterrupted()) {
                future = null;
                return null;
            }
            future = null;



        
            ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SAFE "+this.filterType);

            // Float results for the whole output, targetWidth * targetHeight * channelCount
            // values, shared by every RowResamplerTask.
            final float[] out = new float[this.targetWidth * this.targetHeight * this.channelCount];
            
            List<Future> futures = new ArrayList();
            for (h = 0; h < chunkCount; h++) {
                RowResamplerTask oxMR = new RowResamplerTask(this, rowRanges[h][0], rowRanges[h][1], this.samplesPerUnit,  pixels, out);
                futures.add(AstroPixelProcessor.secondaryExecutor.submit(oxMR));
            }

            // Same wait-and-cancel loop as the typed branches, here over RowResamplerTask futures.
            for (Future futM : futures) {
                try {
                    futM.get();
                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentSafeResamplerWorker");
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (Future futureTwo : futures) {
                        if(futureTwo!=null) {
                            if(!futureTwo.isDone()) {
                            futureTwo.cancel(true);
                            }
                            futureTwo=null;
                        }
                    }
                    futM = null;
                    futures = null;
                    return null;
                }
                futM = null;
            }
            futures = null;

            
            // out is copied into resampledImage only after every row worker has finished, so the
            // save task reads complete rows.
            future = AstroPixelProcessor.secondaryExecutor.submit(new SaveOneDFloatImageToRGBImageWorker(this.targetHeight, this.targetWidth, this.channelCount, out, resampledImage));
            
            
            try {
                future.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "SaveOneDFloatImageToRGBImage");
                Thread.currentThread().interrupt();
            }
            // Only one task is pending at this point, so there is nothing left to cancel and the
            // method just returns null.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            future = null;
            ConsolePanel.writeLine(" IMAGE RESAMPLER: finished "+" RGB SAFE "+this.filterType);
            return resampledImage;
             
           
        }
    }

    /**
     * Runs resample on the executor thread that calls it, so the same null results apply.
     */
    @Override
    public Object call() {
        return this.resample();
    }
    
}
