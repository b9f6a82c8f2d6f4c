/*
 * Runs a multi-threaded demosaic of an X-Trans colour-filter raster on a SwingWorker background
 * thread. demosaic first fixes the image geometry and one of three 6x6 sample layouts as 36 array
 * offsets. It then splits the rows into 6-aligned spans that overlap by 6 rows and creates one
 * worker per span, of a class chosen by the raster's data-buffer type; each worker is given this
 * object, whose fields carry the offsets and the backing array. The background thread polls the
 * workers in order and reports progress from the first one; on interruption, failure or
 * cancellation it cancels every unfinished worker and stops. done then reports any failure and
 * drops the image references.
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
 *This class performs bilinear interpolation of XTrans images
 */
public class XTransDemosaicWorker extends SwingWorker{
    /**
     * 0xFF held as a short; ANDing a signed byte with it yields its unsigned value 0..255, e.g.
     * (byte) -1 & 0xFF is 255.
     */
    private static final short BYTE_MASK = 0xFF;   
    /**
     * 2^8 - 1 = 255, the top unsigned byte value; the double result is exact before the cast.
     */
    static final short BYTE_LEVEL = (short) ((Math.pow(2, 8)) - 1);    
    /**
     * ANDing a signed short with 0xFFFF yields its unsigned value 0..65535.
     */
    private static final int SHORT_MASK = 0xFFFF;  
    /**
     * 2^16 - 1 = 65535, the top unsigned short value.
     */
    static final int SHORT_LEVEL = (int) ((Math.pow(2, 16)) - 1);    
    /**
     * A long mask, so an int ANDed with it gives its unsigned value 0..4294967295 without sign
     * extension.
     */
    private static final long INTEGER_MASK = 0xFFFFFFFFL;    
    /**
     * 2^32 - 1 = 4294967295, which only fits in a long; the double result is exact before the
     * cast.
     */
    static final long INTEGER_LEVEL = (long) ((Math.pow(2, 32)) - 1);
    /**
     * Level for float samples, 1.0, set apart from the integer levels above.
     */
    private static final float FLOAT_LEVEL = 1.0f;     
    private static final double DOUBLE_LEVEL = 1.0d;    
    /**
     * Image to demosaic; demosaic takes its backing array and geometry from it, and done sets it
     * to null.
     */
    private WritableRaster raster;
    /**
     * Layout key; it must equal one of the three 16-letter strings tested in demosaic, or demosaic
     * throws.
     */
    private String pattern;
    private int width;
    /**
     * Raster's DataBuffer type code; it selects which array field is filled and which worker class
     * is created.
     */
    private int dataType;
    /**
     * Package-visible state that demosaic fills before any worker is created: height (rounded down
     * to even), channels (always 3), stride (values per row) and 36 offsets. Each offset is
     * column*channels + row*stride + channel index for one sample site in a 6x6 tile. For example,
     * pixelOffset1 in the first layout is 4*3 + 5*stride + 1, which is column 4, row 5, channel 1;
     * at width 6000 (stride 18000) it is 90013.
     */
    int height, channels, stride, pixelOffset1 = 0, pixelOffset2 = 0,
                pixelOffset3 = 0, pixelOffset4 = 0, pixelOffset5 = 0, pixelOffset6 = 0, pixelOffset7 = 0, 
                pixelOffset8 = 0, pixelOffset9 = 0, pixelOffset10 = 0, pixelOffset11 = 0, pixelOffset12 = 0, 
                pixelOffset13 = 0, pixelOffset14 = 0, pixelOffset15 = 0, pixelOffset16 = 0, pixelOffset17 = 0, 
                pixelOffset18 = 0, pixelOffset19 = 0, pixelOffset20 = 0, pixelOffset21 = 0, pixelOffset22 = 0, 
                pixelOffset23 = 0, pixelOffset24 = 0, pixelOffset25 = 0, pixelOffset26 = 0, pixelOffset27 = 0, 
                pixelOffset28 = 0, pixelOffset29 = 0, pixelOffset30 = 0, pixelOffset31 = 0, pixelOffset32 = 0,
                pixelOffset33 = 0, pixelOffset34 = 0, pixelOffset35 = 0, pixelOffset36 = 0; 
    
    /**
     * Per run, only the field matching the buffer type is set. It is the DataBuffer's own backing
     * array from getData, so it refers to the raster's pixel data itself.
     */
    byte[] bytes;
    short[] shorts;
    int[] ints;
    float[] floats;
    double[] doubles;
    
    /**
     *This constructor enables invocation of bilinear interpolation demosaicing
     * @param raster the WritableRaster object of the image to be processed
     * @param pattern the CFA pattern of the image 
     */
    public XTransDemosaicWorker(WritableRaster raster, String pattern){
        // Nothing is checked here: a null raster or pattern only fails once demosaic runs, as a
        // NullPointerException that done reports through the module error dialog.
        this.raster = raster;
        this.pattern = pattern;
    }
    /**
     *This method interpolates pixels pixel by pixel to convert CFA to RGB.
     */
    @SuppressWarnings("unchecked")
    protected Void demosaic() {
        // A task cancelled before it starts does nothing, not even the first progress step.
        if(isCancelled()){
            return null;
        }
        // Progress scale: 1 at the start, 35 to 95 while the workers run, and 100 on completion.
        setProgress(1);
        width = raster.getWidth();
        height = raster.getHeight();
        //enforces even height of image
        if(height % 2 == 1){
            // For example, a height of 4001 becomes 4000 and the spans below are sized from 4000;
            // the raster itself is not changed.
            height -= 1;
        }
        channels = 3;
        // The offsets treat the array as 3 interleaved samples per pixel, row after row, so moving
        // one row down adds stride; a width of 6000 gives a stride of 18000.
        stride = channels * width; 
        int threadSpan;
        //offsets of the samples within the 6x6 tile: 1-20 green, 21-28 red, 29-36 blue
        if(pattern.equals("RBGGGGBRGGGGRBGG")){
            pixelOffset1 = 4 * channels + 5 * stride + 1;
            pixelOffset2 = 5 * stride + 1;
            pixelOffset3 = 1 * channels + 5 * stride + 1;
            pixelOffset4 = 3 * channels + 5 * stride + 1;
            pixelOffset5 = 5 * channels + 1;
            pixelOffset6 = 2 * channels + 1;
            pixelOffset7 = 4 * channels + 1 * stride + 1;
            pixelOffset8 = 1 * stride + 1;
            pixelOffset9 = 1 * channels + 1 * stride + 1;
            pixelOffset10 = 3 * channels + 1 * stride + 1;
            pixelOffset11 = 4 * channels + 2 * stride + 1;
            pixelOffset12 = 2 * stride + 1;
            pixelOffset13 = 1 * channels + 2 * stride + 1;
            pixelOffset14 = 3 * channels + 2 * stride + 1;
            pixelOffset15 = 5 * channels + 3 * stride + 1;
            pixelOffset16 = 2 * channels + 3 * stride + 1;
            pixelOffset17 = 4 * channels + 4 * stride + 1;
            pixelOffset18 = 4 * stride + 1;
            pixelOffset19 = 1 * channels + 4 * stride + 1;
            pixelOffset20 = 3 * channels + 4 * stride + 1;
            pixelOffset21 = 2 * channels + 5 * stride;
            pixelOffset22 = 4 * channels;
            pixelOffset23 = 0;
            pixelOffset24 = 2 * channels + 1 * stride;
            pixelOffset25 = 5 * channels + 2 * stride;
            pixelOffset26 = 1 * channels + 3 * stride;
            pixelOffset27 = 3 * channels + 3 * stride;
            pixelOffset28 = 5 * channels + 4 * stride;
            pixelOffset29 = 5 * channels + 5 * stride + 2;
            pixelOffset30 = 1 * channels + 2;
            pixelOffset31 = 3 * channels + 2;
            pixelOffset32 = 5 * channels + 1 * stride + 2;
            pixelOffset33 = 2 * channels + 2 * stride + 2;
            pixelOffset34 = 4 * channels + 3 * stride + 2;
            pixelOffset35 = 3 * stride + 2;
            pixelOffset36 = 2 * channels + 4 * stride + 2;
        }
        else if(pattern.equals("GBRGGBGRBGGRGBRG")){
            pixelOffset1 = 1;
            pixelOffset2 = 2 * channels + 1;
            pixelOffset3 = 3 * channels + 1;
            pixelOffset4 = 5 * channels + 1;
            pixelOffset5 = 1 * channels + 1 * stride + 1;
            pixelOffset6 = 4 * channels + 1 * stride + 1;
            pixelOffset7 = 0 + 2 * stride + 1;
            pixelOffset8 = 2 * channels + 2 * stride + 1;
            pixelOffset9 = 3 * channels + 2 * stride + 1;
            pixelOffset10 = 5 * channels + 2 * stride + 1;
            pixelOffset11 = 0 + 3 * stride + 1;
            pixelOffset12 = 2 * channels + 3 * stride + 1;
            pixelOffset13 = 3 * channels + 3 * stride + 1;
            pixelOffset14 = 5 * channels + 3 * stride + 1;
            pixelOffset15 = 1 * channels + 4 * stride + 1;
            pixelOffset16 = 4 * channels + 4 * stride + 1;
            pixelOffset17 = 0 + 5 * stride + 1;
            pixelOffset18 = 2 * channels + 5 * stride + 1;
            pixelOffset19 = 3 * channels + 5 * stride + 1;
            pixelOffset20 = 5 * channels + 5 * stride + 1;
            pixelOffset21 = 4 * channels;
            pixelOffset22 = 1 * stride;
            pixelOffset23 = 2 * channels + 1 * stride;
            pixelOffset24 = 4 * channels + 2 * stride;
            pixelOffset25 = 1 * channels + 3 * stride;
            pixelOffset26 = 3 * channels + 4 * stride;
            pixelOffset27 = 5 * channels + 4 * stride;
            pixelOffset28 = 1 * channels + 5 * stride;
            pixelOffset29 = 1 * channels + 2;
            pixelOffset30 = 3 * channels + 1 * stride + 2;
            pixelOffset31 = 5 * channels + 1 * stride + 2;
            pixelOffset32 = 1 * channels + 2 * stride + 2;
            pixelOffset33 = 4 * channels + 3 * stride + 2;
            pixelOffset34 = 0 + 4 * stride + 2;
            pixelOffset35 = 2 * channels + 4 * stride + 2;
            pixelOffset36 = 4 * channels + 5 * stride + 2;
        }
        else if(pattern.equals("GGGGBRGGGGRBGGGG")){
            pixelOffset1 = 4 * channels + 4 * stride + 1;
            pixelOffset2 = 4 * stride + 1;
            pixelOffset3 = 1 * channels + 4 * stride + 1;
            pixelOffset4 = 3 * channels + 4 * stride + 1;
            pixelOffset5 = 5 * channels + 5 * stride + 1;
            pixelOffset6 = 2 * channels + 5 * stride + 1;
            pixelOffset7 = 4 * channels + 1;
            pixelOffset8 = 1;
            pixelOffset9 = 1 * channels + 1;
            pixelOffset10 = 3 * channels + 1;
            pixelOffset11 = 4 * channels + 1 * stride + 1;
            pixelOffset12 = 1 * stride + 1;
            pixelOffset13 = 1 * channels + 1 * stride + 1;
            pixelOffset14 = 3 * channels + 1 * stride + 1;
            pixelOffset15 = 5 * channels + 2 * stride + 1;
            pixelOffset16 = 2 * channels + 2 * stride + 1;
            pixelOffset17 = 4 * channels + 3 * stride + 1;
            pixelOffset18 = 3 * stride + 1;
            pixelOffset19 = 1 * channels + 3 * stride + 1;
            pixelOffset20 = 3 * channels + 3 * stride + 1;
            pixelOffset21 = 2 * channels + 4 * stride;
            pixelOffset22 = 4 * channels + 5 * stride;
            pixelOffset23 = 5 * stride;
            pixelOffset24 = 2 * channels;
            pixelOffset25 = 5 * channels + 1 * stride;
            pixelOffset26 = 1 * channels + 2 * stride;
            pixelOffset27 = 3 * channels + 2 * stride;
            pixelOffset28 = 5 * channels + 3 * stride;
            pixelOffset29 = 5 * channels + 4 * stride + 2;
            pixelOffset30 = 1 * channels + 5 * stride + 2;
            pixelOffset31 = 3 * channels + 5 * stride + 2;
            pixelOffset32 = 5 * channels + 2;
            pixelOffset33 = 2 * channels + 1 * stride + 2;
            pixelOffset34 = 4 * channels + 2 * stride + 2;
            pixelOffset35 = 2 * stride + 2;
            pixelOffset36 = 2 * channels + 3 * stride + 2;
        }
        else{
            // This is thrown on the background thread, so SwingWorker keeps it and done's get
            // receives it wrapped in an ExecutionException, which opens the module error dialog.
            // No worker has been started at this point.
            throw new IllegalArgumentException("Unsupported XTrans CFA pattern: " + pattern);
        }
        dataType = raster.getDataBuffer().getDataType();
        // threadCount is read once and must be positive, because zero makes the division below
        // throw ArithmeticException. The +1 after the integer division, together with the rounding
        // up, makes the workerCount spans cover at least height rows.
        int workerCount = AstroPixelProcessor.threadCount;
        //rows per worker
        threadSpan = (height / workerCount) + 1;
        //pad up to the next multiple of 6
        if(threadSpan % 6 != 0){
            // For example, a height of 4000 with 8 workers gives 4000/8 + 1 = 501; 501 % 6 = 3, so
            // 3 is added, giving 504. Every span then starts on a multiple of 6, in step with the
            // 6-row tile that the offsets describe.
            threadSpan += (6 - (threadSpan % 6));
        }
        // args[i] holds {start row, end row} for worker i: its span widened by 6 rows on each
        // side, so neighbouring spans overlap by 12 rows. With a span of 504, worker 0 gets
        // -6..510, worker 1 gets 498..1014 and worker 7 gets 3522..4038. The first range therefore
        // starts above row 0 and the last ends past height; this code does not clip them.
        int[][] args = new int[workerCount][2];
        for(int i = 0; i < workerCount; i++){
            int k = 0;
            args[i][k] = (i * threadSpan) - 6; k++;
            args[i][k] = ((i + 1) * threadSpan) + 6;
        } 
        // Byte branch. The four branches after it repeat the same submit, poll, collect and cancel
        // steps, each with its own array and worker class.
        if(dataType == DataBuffer.TYPE_BYTE){
            bytes = ((DataBufferByte) raster.getDataBuffer()).getData();
            ByteBilinearXTransWorker[] interpolateBytes = new ByteBilinearXTransWorker[workerCount];
            for(int i = 0; i < workerCount; i++) {
                interpolateBytes[i] = new ByteBilinearXTransWorker(this, args[i][0], args[i][1]);
                // Each worker receives this object and its row bounds. All workers are submitted
                // before any is awaited, so they run side by side.
                AstroPixelProcessor.primaryExecutor.submit(interpolateBytes[i]);
            }
            // Workers are awaited in index order; a later worker that finishes early simply waits
            // to be collected.
            for(int i = 0; i < workerCount; i++){
                // Polls every 1 ms instead of blocking in get, so progress can be posted while
                // waiting.
                while(!interpolateBytes[i].isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        if(interpolateBytes != null){
                            for(int k = 0; k < workerCount; k++){
                                if(interpolateBytes[k] != null){
                                    if(!interpolateBytes[k].isDone()){
                                        interpolateBytes[k].cancel(true);
                                    }
                                    interpolateBytes[k] = null;
                                }
                            }
                            interpolateBytes = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        // Only worker 0's progress is shown, mapped from 0..100 to 35..95; for
                        // example, a worker progress of 50 gives 35 + 30 = 65.
                        setProgress((int) (35 + ((double) interpolateBytes[i].getProgress() * 0.6)));
                    }
                }
                try{
                    // get rethrows a worker's failure. On success the slot is cleared, so the
                    // cleanup loops below skip that worker.
                    interpolateBytes[i].get();
                    interpolateBytes[i] = null;
                }catch(InterruptedException e){
                    cancel(true);
                }catch(ExecutionException e){
                    // A failing worker is reported once here; this task then cancels itself, so
                    // the block below stops the others.
                    ModuleErrorDialog.showModuleError(e, new String("ByteBilinearXTransDemosaicWorker"));
                    cancel(true);
                }catch(CancellationException e){
                    cancel(true);
                }
                // This is also true if the task was cancelled from elsewhere while waiting.
                // Unfinished workers are cancelled, while finished ones only have their references
                // dropped.
                if(isCancelled()){
                    if(interpolateBytes != null){
                        for(int k = 0; k < workerCount; k++){
                            if(interpolateBytes[k] != null){
                                if(!interpolateBytes[k].isDone()){
                                    interpolateBytes[k].cancel(true);
                                }
                                interpolateBytes[k] = null;
                            }
                        }
                        interpolateBytes = null;
                    }
                    return null;
                }
            }
            interpolateBytes = null;              
        }
        else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT){
            if(dataType == DataBuffer.TYPE_USHORT){
                shorts = ((DataBufferUShort) raster.getDataBuffer()).getData();
            }
            else if(dataType == DataBuffer.TYPE_SHORT){
                shorts = ((DataBufferShort) raster.getDataBuffer()).getData();
            }
            // Same submit, poll and collect steps as the byte branch, over the shorts array.
            ShortBilinearXTransWorker[] interpolateShorts = new ShortBilinearXTransWorker[workerCount];
            for(int i = 0; i < workerCount; i++){
                interpolateShorts[i] = new ShortBilinearXTransWorker(this, args[i][0], args[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(interpolateShorts[i]);
            }
            for(int i = 0; i < workerCount; i++){
                while(!interpolateShorts[i].isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        if(interpolateShorts != null){
                            for(int k = 0; k < workerCount; k++){
                                if(interpolateShorts[k] != null){
                                    if(!interpolateShorts[k].isDone()){
                                        interpolateShorts[k].cancel(true);
                                    }
                                    interpolateShorts[k] = null;
                                }
                            }
                            interpolateShorts = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        setProgress((int) (35 + ((double) interpolateShorts[i].getProgress() * 0.6)));
                    }
                }
                try{
                    interpolateShorts[i].get();
                    interpolateShorts[i] = null;
                }catch(InterruptedException e){
                    cancel(true);
                }catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e, new String("ShortBilinearXTransDemosaicWorker"));
                    cancel(true);
                }catch(CancellationException e){
                    cancel(true);
                }
                if(isCancelled()){
                    if(interpolateShorts != null){
                        for(int k = 0; k < workerCount; k++){
                            if(interpolateShorts[k] != null){
                                if(!interpolateShorts[k].isDone()){
                                    interpolateShorts[k].cancel(true);
                                }
                                interpolateShorts[k] = null;
                            }
                        }
                        interpolateShorts = null;
                    }
                    return null;
                }
            }
            interpolateShorts = null;               
        }
        else if(dataType == DataBuffer.TYPE_INT){
            // Same flow as the byte branch, over the int array and the integer worker class.
            ints = ((DataBufferInt) raster.getDataBuffer()).getData();
            IntegerBilinearXTransWorker[] interpolateIntegers = new IntegerBilinearXTransWorker[workerCount];
            for(int i = 0; i < workerCount; i++){
                interpolateIntegers[i] = new IntegerBilinearXTransWorker(this, args[i][0], args[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(interpolateIntegers[i]);
            }
            for(int i = 0; i < workerCount; i++){
                while(!interpolateIntegers[i].isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        if(interpolateIntegers != null){
                            for(int k = 0; k < workerCount; k++){
                                if(interpolateIntegers[k] != null){
                                    if(!interpolateIntegers[k].isDone()){
                                        interpolateIntegers[k].cancel(true);
                                    }
                                    interpolateIntegers[k] = null;
                                }
                            }
                            interpolateIntegers = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        setProgress((int) (35 + ((double) interpolateIntegers[i].getProgress() * 0.6)));
                    }      
                }
                try{
                    interpolateIntegers[i].get();
                    interpolateIntegers[i] = null;
                }catch(InterruptedException e){
                    cancel(true);
                }catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e, new String("IntegerBilinearXTransDemosaicWorker"));
                    cancel(true);
                }catch(CancellationException e){
                    cancel(true);
                }
                if(isCancelled()){
                    if(interpolateIntegers != null){
                        for(int k = 0; k < workerCount; k++){
                            if(interpolateIntegers[k] != null){
                                if(!interpolateIntegers[k].isDone()){
                                    interpolateIntegers[k].cancel(true);
                                }
                                interpolateIntegers[k] = null;
                            }
                        }
                        interpolateIntegers = null;
                    }
                    return null;
                }
            }
            interpolateIntegers = null;                              
        }
        else if(dataType == DataBuffer.TYPE_FLOAT){
            // Same flow as the byte branch, over the float array.
            floats = ((DataBufferFloat) raster.getDataBuffer()).getData();
            FloatBilinearXTransWorker[] interpolateFloats = new FloatBilinearXTransWorker[workerCount];
            for(int i = 0; i < workerCount; i++){
                interpolateFloats[i] = new FloatBilinearXTransWorker(this, args[i][0], args[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(interpolateFloats[i]);
            }
            for(int i = 0; i < workerCount; i++){
                while(!interpolateFloats[i].isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        if(interpolateFloats != null){
                            for(int k = 0; k < workerCount; k++){
                                if(interpolateFloats[k] != null){
                                    if(!interpolateFloats[k].isDone()){
                                        interpolateFloats[k].cancel(true);
                                    }
                                    interpolateFloats[k] = null;
                                }
                            }
                            interpolateFloats = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        setProgress((int) (35 + ((double) interpolateFloats[i].getProgress() * 0.6)));
                    }
                }        
                try{
                    interpolateFloats[i].get();
                    interpolateFloats[i] = null;
                }catch(InterruptedException e){
                    cancel(true);
                }catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e, new String("FloatBilinearXTransDemosaicWorker"));
                    cancel(true);
                }catch(CancellationException e){
                    cancel(true);
                }
                if(isCancelled()){
                    if(interpolateFloats != null){
                        for(int k = 0; k < workerCount; k++){
                            if(interpolateFloats[k] != null){
                                if(!interpolateFloats[k].isDone()){
                                    interpolateFloats[k].cancel(true);
                                }
                                interpolateFloats[k] = null;
                            }
                        }
                        interpolateFloats = null;
                    }
                    return null;
                }
            }
            interpolateFloats = null;                              
        }
        else if(dataType == DataBuffer.TYPE_DOUBLE){
            // Same flow as the byte branch, over the double array.
            doubles = ((DataBufferDouble) raster.getDataBuffer()).getData();
            DoubleBilinearXTransWorker[] interpolateDoubles = new DoubleBilinearXTransWorker[workerCount];
            for(int i = 0; i < workerCount; i++){
                interpolateDoubles[i] = new DoubleBilinearXTransWorker(this, args[i][0], args[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(interpolateDoubles[i]);
            }
            for(int i = 0; i < workerCount; i++){
                while(!interpolateDoubles[i].isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        if(interpolateDoubles != null){
                            for(int k = 0; k < workerCount; k++){
                                if(interpolateDoubles[k] != null){
                                    if(!interpolateDoubles[k].isDone()){
                                        interpolateDoubles[k].cancel(true);
                                    }
                                    interpolateDoubles[k] = null;
                                }
                            }
                            interpolateDoubles = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        setProgress((int) (35 + ((double) interpolateDoubles[i].getProgress() * 0.6)));
                    }
                }
                try{
                    interpolateDoubles[i].get();
                    interpolateDoubles[i] = null;
                }catch(InterruptedException e){
                    cancel(true);
                }catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e, new String("DoubleBilinearDemosaicWorker"));
                    cancel(true);
                }catch(CancellationException e){
                    cancel(true);
                }
                if(isCancelled()){
                    if(interpolateDoubles != null){
                        for(int k = 0; k < workerCount; k++){
                            if(interpolateDoubles[k] != null){
                                if(!interpolateDoubles[k].isDone()){
                                    interpolateDoubles[k].cancel(true);
                                }
                                interpolateDoubles[k] = null;
                            }
                        }
                        interpolateDoubles = null;
                    }
                    return null;
                }
            }
            interpolateDoubles = null;                
        }
        else{
            // Any other buffer type ends here: the task cancels itself and returns below. done
            // then swallows the resulting CancellationException, so no dialog appears.
            cancel(true);
        }
        // On a cancelled run, the array fields are left set here; done clears them afterwards.
        if(isCancelled()){
            return null;
        }
        // Every worker has finished by this point, so the array references can be dropped; done
        // clears them again on every path.
        bytes = null;
        shorts = null;
        ints = null;
        floats = null;
        doubles = null;
        // Catches a cancel that arrives after the last worker finished, so 100 is only posted for
        // a run that was not cancelled.
        if(isCancelled()){
            return null;
        }
        setProgress(100);
        // Every path returns null; the result only marks completion.
        return null;
    }
    
    /**
     *This method reports errors of the module and releases the image references.
     */
    @Override
    public void done(){  
        // Runs on the Swing event thread once the background work ends. get rethrows what demosaic
        // threw: an ExecutionException, such as one wrapping the unsupported-pattern exception,
        // opens the dialog, while interruption and cancellation pass silently.
        try{
            get();
        }catch(InterruptedException e){
            
        }catch(ExecutionException e){
            ModuleErrorDialog.showModuleError(e, new String("DemosaicBilinearXtrans"));
        }catch(CancellationException e){
            
        }
        // The references are dropped on every outcome, so this object no longer holds the image; a
        // SwingWorker runs only once in any case.
        raster = null;
        pattern = null;
        shorts = null;
        bytes = null;
        ints = null;
        floats = null;
        doubles = null;
    }
 
    /**
     * This method prevents a true byte wrap around bit shift.
     * @param value int data type.
     * @param maskedLevel short mask for the working byte value space
     * @return byte data type clamped between 0 and maskedLevel.
     */
    private static byte clampToByte(int value, short maskedLevel){
        // Clamps to 0..maskedLevel before the narrowing cast, which otherwise keeps only the low 8
        // bits, so 300 would become 44. With a level of 255, 300 gives 255, which casts to byte -1
        // and reads back as 255 through BYTE_MASK.
        if(value > maskedLevel){
            value = maskedLevel;
        }
        //value in interpolate is int, not signed byte type.
        if(value < 0){
            value = 0;
        }
        return (byte) value;       
    }
    
    /**
     * This method prevents a true short wrap around bit shift.
     * @param value int data type.
     * @param maskedLevel int mask for the working short value space
     * @return short data type clamped between 0 and maskedLevel.
     */
    private static short clampToShort(int value, int maskedLevel){
        // With a level of 65535, 70000 clamps to 65535, which casts to short -1 and reads back as
        // 65535 under SHORT_MASK. Unclamped, 70000 would keep only its low 16 bits, giving 4464;
        // negative values become 0.
        if(value > maskedLevel){
            value = maskedLevel;
        }
        //value in interpolate is int, not signed short type.
        if(value < 0){
            value = 0;
        }
        return (short) value;
    }

    /**
     * This method prevents a true integer wrap around bit shift.
     * @param value long data type.
     * @param maskedLevel long mask for the working integer value space
     * @return integer data type clamped between 0 and maskedLevel.
     */
    private static int clampToInt(long value, long maskedLevel){
        // Takes a long so that values beyond the int range can be seen: 5000000000 clamps to
        // 4294967295, which casts to int -1 and reads back unsigned through INTEGER_MASK. Negative
        // values become 0.
        if(value > maskedLevel){
            value = maskedLevel;
        }
        //value in interpolate is long, not signed int type.
        if(value < 0){
            value = 0;
        }
        return (int) value;      
    }

    /**
     * This method prevents a true float wrap around bit shift.
     * @param value float data type.
     * @param maskedLevel double mask for the working float value space
     * @return float data type clamped between 0 and maskedLevel.
     */
    private static float clampToFloat(float value, double maskedLevel){
        // The float is widened to double for both comparisons; with a level of 1.0, 1.2 becomes
        // 1.0 and -0.1 becomes 0. NaN fails both tests and is returned unchanged.
        if(value > maskedLevel){
            value = (float) maskedLevel;
        }
        if(value < 0f){
            value = 0f;
        }
        return value;
    }

    /**
     * This method prevents a true double wrap around bit shift.
     * @param value double data type.
     * @param maskedLevel double mask for the working double value space
     * @return double data type clamped between 0 and maskedLevel.
     */
    private static double clampToDouble(double value, double maskedLevel){
        // Same bounds for doubles; NaN again passes through unchanged, since both comparisons are
        // false for it.
        if(value > maskedLevel){
            value = maskedLevel;
        }
        if(value < 0.0d){
            value = 0.0d;
        }
        return value;
    }
    
    
    /**
     * In invocation of the doInBackground method from the superclass.
     * @return void object required by SwingWorker abstract class.
     */
    @Override
    protected Object doInBackground(){
        // SwingWorker calls this on a background thread after execute, and done's get receives the
        // null that demosaic returns.
        return demosaic();
    }
}
