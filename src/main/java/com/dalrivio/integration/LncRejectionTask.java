/*
 * Gathers per-channel location and scale estimates for every light frame, as input to LNC outlier
 * rejection, and returns them packed into one array. Each frame is read channel by channel from
 * the MemoryToFileMapper into the raster of the image at inputs[1]. A NormalizationCalculator run
 * on the tertiary executor then analyses it, and the result block it returns is kept per frame.
 * When params.bufferBytes is below 30% of the maximum memory, frames are handled in pairs: one
 * frame is read into a cloned second image while the other is analysed. Otherwise frames are read
 * and analysed one after another. The frame whose index equals params.localNormalizationScale also
 * sets params.doubleFactors and params.doubleWeights, and an interrupt seen at any of the checks
 * makes the method return null.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.io.MemoryToFileMapper;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Run on an executor through call, which only delegates to runRejection and returns its array or
 * null.
 */
class LncRejectionTask implements Callable {
    final IntegrationTask params;
    /**
     * Fixed in the constructor at 30% of AstroPixelProcessor.maxMemoryInBytes; for example, 10 GB
     * of maximum memory gives a 3 GB limit.
     */
    private double memoryLimit;
    /**
     * Slot 1 must hold a BufferedImage, whose raster receives each frame's channels; the whole
     * array is what the non-paired workers analyse.
     */
    private final Object[] inputs;
    /**
     * Supplies the frames: readFloats(offset, count, frame, buffer) fills the buffer with count
     * floats of the given frame.
     */
    private final MemoryToFileMapper reader;
    
    LncRejectionTask(IntegrationTask p, Object[] in, MemoryToFileMapper r) {
        Objects.requireNonNull(p);
        params = p;
        memoryLimit = AstroPixelProcessor.maxMemoryInBytes * 0.3D;
        inputs = in;
        reader = r;
    }
    
    public Object[] runRejection() {
        String lastLn;
        // Paired mode needs a second, cloned image, so it is chosen only while the task's buffer
        // stays under the memory limit.
        boolean enable2Plus2DirectToBuffer = params.bufferBytes < memoryLimit;
        lastLn = IntegrationTask.frameLabel + " LNC rejection parameters: starting Local Normalization Correction outlier rejection integration..."
                    + System.lineSeparator() + IntegrationTask.frameLabel + " LNC rejection parameters: allow simultaneous read/analyse = " + enable2Plus2DirectToBuffer;
        ConsolePanel.writeLineAndMarkStart(lastLn);
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, lastLn, null, 0, 0);
        if(Thread.currentThread().isInterrupted())
            return null;
        
        // Holds one channel of one frame; it is reused for every channel and frame and is fully
        // overwritten before each setSamples.
        float[] simdOutputBuffer = new float[IntegrationTask.pixelsPerChannel];
        // Slot i ends up holding the result block of frame i; indices 3 to 10 of that block are
        // read below, so a block must have at least 11 entries.
        Object[][] loketeAndScaleEstimateDataBlocks = new Object[params.frameCount][2];
        // The eight counts come only from frame 0's block and are used for all frames; len0 sizes
        // columnPositions and len1 sizes rowPositions.
        int len0=0, len1=0, len2=0, len3=0, len4=0, len5=0, len6=0, len7=0;
        NormalizationCalculator lokaterAndScaler;
        if(!enable2Plus2DirectToBuffer) {
            //calculate lokation and scale estimates for all lights, one after another
            WritableRaster inputRaster = ((BufferedImage)inputs[1]).getRaster();
            for(int i=0;i<params.frameCount;i++) {
                if(Thread.currentThread().isInterrupted())
                    return null;
                lastLn = IntegrationTask.frameLabel + " LNC rejection parameters: analysing light " + (i+1);
                ConsolePanel.replaceLastLine(lastLn);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, lastLn, null, 0, 0);
                
                for(int channel=0;channel<IntegrationTask.channelCount;channel++) {
                    // Channels are stored one after another, so channel c starts at c times
                    // pixelsPerChannel; for 1,000,000 pixels, channel 2 starts at 2,000,000. The
                    // long cast keeps this product from overflowing int.
                    reader.readFloats((long)channel*IntegrationTask.pixelsPerChannel,
                            IntegrationTask.pixelsPerChannel, i, simdOutputBuffer);
                    inputRaster.setSamples(0, 0, IntegrationTask.frameWidth,
                            IntegrationTask.frameHeight, channel, simdOutputBuffer);
                }
                
                // A new calculator is made for each frame and reads inputs, whose raster now holds
                // frame i.
                lokaterAndScaler = new NormalizationCalculator(inputs, null, "lokationForLNCRejection", "scaleForLNCRejection",
                        true, 128, -1, -1, false, 0, null, false);
                Future loketeAndScaleEstimateDataBlocksLoader = AstroPixelProcessor.tertiaryExecutor.submit(lokaterAndScaler);
                try {
                    // Blocks until frame i is analysed, so the raster is not overwritten by the
                    // next frame while the worker still reads it.
                    double[][] lncd=(double[][])loketeAndScaleEstimateDataBlocksLoader.get();
                    if(i==params.localNormalizationScale) {
                        params.doubleFactors = lncd[0];
                        params.doubleWeights = lncd[1];
                    }
                    Object[] inputDataBlocks = lokaterAndScaler.getResults();
                    loketeAndScaleEstimateDataBlocks[i]=inputDataBlocks;
                    lokaterAndScaler.clearResults();
                    inputDataBlocks=null;
                } catch (InterruptedException | CancellationException exc) {
                    // Restores the interrupt flag so that the check just below returns null.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exe) {
                    // A failed worker is shown to the user and then handled like an interrupt, so
                    // the method returns null.
                    ModuleErrorDialog.showModuleError(exe, String.valueOf("LokationAndScaleEstimateWorker"));
                    Thread.currentThread().interrupt();
                }
                if(Thread.currentThread().isInterrupted())
                    return null;
                if(i==0) {
                    len0=(Integer)loketeAndScaleEstimateDataBlocks[i][3];
                    len1=(Integer)loketeAndScaleEstimateDataBlocks[i][4];
                    len2=(Integer)loketeAndScaleEstimateDataBlocks[i][5];
                    len3=(Integer)loketeAndScaleEstimateDataBlocks[i][6];
                    len4=(Integer)loketeAndScaleEstimateDataBlocks[i][7];
                    len5=(Integer)loketeAndScaleEstimateDataBlocks[i][8];
                    len6=(Integer)loketeAndScaleEstimateDataBlocks[i][9];
                    len7=(Integer)loketeAndScaleEstimateDataBlocks[i][10];
                }
            }
        } else {
            //the workers analyse one light while the main thread reads the next light into a second buffer
            WritableRaster rsx = ((BufferedImage)inputs[1]).getRaster();
            // Second image, cloned from inputs, whose raster rs receives the odd frames while rsx,
            // the raster of inputs[1], receives the even frames.
            Object[] inputsWithConvertedWhiteLights = ImageDataCloner.cloneAndCropConverted(inputs, false);
            WritableRaster rs = ((BufferedImage)inputsWithConvertedWhiteLights[1]).getRaster();
            
            NormalizationCalculator lncWorker = null;
            Future loketeAndScaleEstimateDataBlocksLoader = null;
            // Each pass handles even frame i, read into rsx, and reads odd frame i+1 into rs for
            // analysis at the start of the next pass.
            for(int i=0;i<params.frameCount;i+=2) {
                //analyse light i-1, read into the second buffer during the previous pass, while light i is read
                if(((i-1>0)&&(i-1<params.frameCount))) {
                    lncWorker = new NormalizationCalculator(inputsWithConvertedWhiteLights, null, "lokationForLNCRejection", "scaleForLNCRejection", 
                            true, 128, -1, -1, false, 0, null, false);
                    loketeAndScaleEstimateDataBlocksLoader = AstroPixelProcessor.tertiaryExecutor.submit(lncWorker);
                }
                lastLn = IntegrationTask.frameLabel + " LNC rejection parameters: analysing light " + (i+1);
                ConsolePanel.replaceLastLine(lastLn);
                IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, lastLn, null, 0, 0);
                for(int channel=0;channel<IntegrationTask.channelCount;channel++) {
                    reader.readFloats(channel*IntegrationTask.pixelsPerChannel,
                            IntegrationTask.pixelsPerChannel, i, simdOutputBuffer);
                    rsx.setSamples(0, 0, IntegrationTask.frameWidth,
                            IntegrationTask.frameHeight, channel, simdOutputBuffer);
                }
                // The wait comes only after frame i has been written to rsx, so that read overlaps
                // the analysis of frame i-1.
                if(((i-1>0)&&(i-1<params.frameCount))) {
                    try {
                        double[][] lncd=(double[][])loketeAndScaleEstimateDataBlocksLoader.get();
                        if((i-1)==params.localNormalizationScale) {
                            params.doubleFactors = lncd[0];
                            params.doubleWeights = lncd[1];
                        }
                        Object[] inputDataBlocks = lncWorker.getResults();
                        loketeAndScaleEstimateDataBlocks[i-1]=inputDataBlocks;
                        inputDataBlocks=null;
                        lncWorker.clearResults();
                    } catch (InterruptedException | CancellationException exc) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException exe) {
                        ModuleErrorDialog.showModuleError(exe, String.valueOf("LokationAndScaleEstimateWorker"));
                        Thread.currentThread().interrupt();
                    }
                    if(i==0) {
                        len0=(Integer)loketeAndScaleEstimateDataBlocks[i][3];
                        len1=(Integer)loketeAndScaleEstimateDataBlocks[i][4];
                        len2=(Integer)loketeAndScaleEstimateDataBlocks[i][5];
                        len3=(Integer)loketeAndScaleEstimateDataBlocks[i][6];
                        len4=(Integer)loketeAndScaleEstimateDataBlocks[i][7];
                        len5=(Integer)loketeAndScaleEstimateDataBlocks[i][8];
                        len6=(Integer)loketeAndScaleEstimateDataBlocks[i][9];
                        len7=(Integer)loketeAndScaleEstimateDataBlocks[i][10];
                    }
                }
                // Analyses frame i, whose channels were just written to rsx.
                lncWorker = new NormalizationCalculator(inputs, null, "lokationForLNCRejection", "scaleForLNCRejection", 
                        true, 128, -1, -1, false, 0, null, false);
                loketeAndScaleEstimateDataBlocksLoader = AstroPixelProcessor.tertiaryExecutor.submit(lncWorker);
                //read the next light into the second buffer while light i is analysed
                if((i+1)<params.frameCount) {
                    // Shows i+2, the 1-based number of frame i+1.
                    lastLn = IntegrationTask.frameLabel + " LNC rejection parameters: analysing light " + (i+1+1);
                    ConsolePanel.replaceLastLine(lastLn);
                    IntegrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, lastLn, null, 0, 0);
                    for(int channel=0;channel<IntegrationTask.channelCount;channel++) {
                        reader.readFloats(channel*IntegrationTask.pixelsPerChannel,
                                IntegrationTask.pixelsPerChannel, i+1, simdOutputBuffer);
                        rs.setSamples(0, 0, IntegrationTask.frameWidth,
                                IntegrationTask.frameHeight, channel, simdOutputBuffer);
                    }
                }
                
                try {
                    // Waits for frame i before the next pass can write a new frame into rsx.
                    double[][] lncd=(double[][])loketeAndScaleEstimateDataBlocksLoader.get();
                    if(i==params.localNormalizationScale) {
                        params.doubleFactors = lncd[0];
                        params.doubleWeights = lncd[1];
                    }
                    Object[] inputDataBlocks = lncWorker.getResults();
                    loketeAndScaleEstimateDataBlocks[i]=inputDataBlocks;
                    inputDataBlocks=null;
                    lncWorker.clearResults();
                    lncWorker = null;
                } catch (InterruptedException | CancellationException exc) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exe) {
                    ModuleErrorDialog.showModuleError(exe, String.valueOf("LokationAndScaleEstimateWorker"));
                    Thread.currentThread().interrupt();
                }
                if(Thread.currentThread().isInterrupted())
                    return null;
                if(i==0) {
                    len0=(Integer)loketeAndScaleEstimateDataBlocks[i][3];
                    len1=(Integer)loketeAndScaleEstimateDataBlocks[i][4];
                    len2=(Integer)loketeAndScaleEstimateDataBlocks[i][5];
                    len3=(Integer)loketeAndScaleEstimateDataBlocks[i][6];
                    len4=(Integer)loketeAndScaleEstimateDataBlocks[i][7];
                    len5=(Integer)loketeAndScaleEstimateDataBlocks[i][8];
                    len6=(Integer)loketeAndScaleEstimateDataBlocks[i][9];
                    len7=(Integer)loketeAndScaleEstimateDataBlocks[i][10];
                }
                //the last light of an even number of lights is analysed on its own
                if(i+1==(params.frameCount-1)) {
                    lncWorker = new NormalizationCalculator(inputsWithConvertedWhiteLights, null, "lokationForLNCRejection", "scaleForLNCRejection", 
                            true, 128, -1, -1, false, 0, null, false);
                    loketeAndScaleEstimateDataBlocksLoader = AstroPixelProcessor.tertiaryExecutor.submit(lncWorker);
                    try {
                        double[][] lncd=(double[][])loketeAndScaleEstimateDataBlocksLoader.get();
                        if((i+1)==params.localNormalizationScale) {
                            params.doubleFactors = lncd[0];
                            params.doubleWeights = lncd[1];
                        }
                        Object[] inputDataBlocks = lncWorker.getResults();
                        loketeAndScaleEstimateDataBlocks[i+1]=inputDataBlocks;
                        inputDataBlocks=null;
                        lncWorker.clearResults();
                        lncWorker = null;
                    } catch (InterruptedException | CancellationException exc) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException exe) {
                        ModuleErrorDialog.showModuleError(exe, String.valueOf("LokationAndScaleEstimateWorker"));
                        Thread.currentThread().interrupt();
                    }
                    if(params.isCancelled()) {
                        return null;
                    }
                    if(i==0) {
                        len0=(Integer)loketeAndScaleEstimateDataBlocks[i][3];
                        len1=(Integer)loketeAndScaleEstimateDataBlocks[i][4];
                        len2=(Integer)loketeAndScaleEstimateDataBlocks[i][5];
                        len3=(Integer)loketeAndScaleEstimateDataBlocks[i][6];
                        len4=(Integer)loketeAndScaleEstimateDataBlocks[i][7];
                        len5=(Integer)loketeAndScaleEstimateDataBlocks[i][8];
                        len6=(Integer)loketeAndScaleEstimateDataBlocks[i][9];
                        len7=(Integer)loketeAndScaleEstimateDataBlocks[i][10];
                    }
                }
            }
            // Drops the last worker and future now that every frame's block is stored.
            loketeAndScaleEstimateDataBlocksLoader = null;
            lncWorker = null;
        }
        
        if(Thread.currentThread().isInterrupted())
            return null;
        //collect the sample positions and the per-channel lokation and scale estimates of all lights
        Object[] out = new Object[5];
        int[] locke=new int[8];
        locke[0] = len0;
        locke[1] = len1;
        locke[2] = len2;
        locke[3] = len3;
        locke[4] = len4;
        locke[5] = len5;
        locke[6] = len6;
        locke[7] = len7;
        out[0] = locke;
        // h is the number of sample positions in frame 0; positions[j][0] is sample j's column and
        // positions[j][1] its row.
        final int h=((int[][])loketeAndScaleEstimateDataBlocks[0][0]).length;
        double[] columnPositions = new double[len0];
        double[] rowPositions = new double[len1];
        double[][][] locations = new double[IntegrationTask.channelCount][params.frameCount][h];
        double[][][] scales = new double[IntegrationTask.channelCount][params.frameCount][h];
        for(int i=0;i<params.frameCount;i++) {
            Object[] dataBlock = loketeAndScaleEstimateDataBlocks[i];
            int[][] positions = (int[][])dataBlock[0];
            double[][] location = (double[][])dataBlock[1];
            double[][] scale = (double[][])dataBlock[2];
            for(int channel=0;channel<IntegrationTask.channelCount;channel++) {
                // Columns come from the first len0 samples of frame 0 only; each channel writes
                // the same values again.
                for(int j=0;j<len0;j++) {
                    if(i==0) {
                        columnPositions[j] = positions[j][0];
                    }
                }
                // A row is recorded each time it differs from the previous sample's row, so the
                // samples must be grouped by row; rows 0, 0, 128, 128 give rowPositions {0, 128}.
                // The count restarts for each channel, which rewrites the same entries.
                int rowCount = 0;
                int previousRow = -1;
                for(int j=0;j<h;j++) {
                    if(i==0) {
                        int row = positions[j][1];
                        if(previousRow!=row) {
                            rowPositions[rowCount] = row;
                            rowCount++;
                            previousRow = row;
                        }
                    }
                    // Each frame's location[channel] and scale[channel] must have at least h
                    // entries, frame 0's sample count.
                    locations[channel][i][j] = location[channel][j];
                    scales[channel][i][j] = scale[channel][j];
                }
            }
        }
        out[1] = columnPositions;
        out[2] = rowPositions;
        out[3] = locations;
        out[4] = scales;
        return out;
    }
    
    @Override
    public Object call() {
        return runRejection();
    }
}
