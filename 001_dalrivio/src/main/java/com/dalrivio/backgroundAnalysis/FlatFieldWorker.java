/*
 * Computes per-colour statistics of a flat-field frame on a SwingWorker background thread. One
 * channel is read into a pixel buffer by a ReadImageChannelTask on the shared primaryExecutor and
 * split into sample sets. Each set goes to a SigmaClipStatsTask, whose first two results fill a
 * two-row table. When debayerFlag is "yes", the raw mosaic is split into red, green and blue
 * samples using a 2 x 2 or a 6 x 6 block layout chosen from bayerPattern. Otherwise every raster
 * band is read and measured whole. Static buffers are kept between runs and reallocated only when
 * their needed length changes, and progress goes to the application's static progressBar through
 * propertyChange.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.ReadImageChannelTask;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * The worker's result is the Object[][] from computeFlatField, or null when the worker was
 * cancelled at any checkpoint. propertyChange only acts once this object has been registered as a
 * listener on a worker.
 */
public class FlatFieldWorker extends SwingWorker implements PropertyChangeListener {
    
    //imageData[1] - image
    //imageData[15] - border widths; index 0 - left, index 1 - right, index 2 - bottom, index 3 - top
    protected String debayerFlag;
    /**
     * Read only when debayerFlag is "yes". A pattern containing GGGG or GBRGGBGR selects the 6 x 6
     * layout, and any other pattern selects the 2 x 2 layout.
     */
    protected String bayerPattern;
    /**
     * Entry 1 must be a BufferedImage. On the colour path, entry 15 must also be an int[] of at
     * least four border widths. The whole array is handed to every ReadImageChannelTask.
     */
    private Object[] imageData;
    
    /**
     * Package-visible static buffer that clearBuffers drops along with the private ones.
     */
    static double [] absDeviations;
    /**
     * Holds one full channel of width*height values. It is static, so a later run on an image of
     * the same size reuses the allocation, and it is replaced by the array the reader returns.
     */
    private static double [] channelBuffer;
    /**
     * Per-colour samples of the mosaic. In the 2 x 2 layout red and blue hold one value per block
     * and green holds two. In the 6 x 6 layout they hold eight, eight and twenty per block.
     */
    private static double [] redSamples;
    private static double [] greenSamples;
    private static double [] blueSamples;
    
    /**
     * Drops every static buffer so the memory can be reclaimed. The next computeFlatField call
     * allocates fresh arrays, because each buffer is built whenever it is null.
     */
    public static void clearBuffers() {
        absDeviations = null;
        channelBuffer = null;
        redSamples = null;
        greenSamples = null;
        blueSamples = null;
    }
    
    /**
     * Stores the references as given, with no copies or checks, so imageData must stay unchanged
     * until the worker finishes.
     */
    public FlatFieldWorker (Object[] imageData, String debayerFlag, String bayerPattern){
        this.imageData = imageData;
        this.debayerFlag = debayerFlag;
        this.bayerPattern = bayerPattern;
    }
    
    @Override
    public void propertyChange (PropertyChangeEvent evt) {
        // Only progress events are forwarded; their new value is the 0 to 100 integer passed to
        // setProgress. The colour path sends 5, 10, 15, 20, 25, 50, 95 and 100, while the band
        // path sends 5, 10, 15, 95 and 100.
        if ("progress" == evt.getPropertyName()) {
            int percentage = (Integer) evt.getNewValue();
            AstroPixelProcessor.progressBar.setValue(percentage);
        }
    }
    
    /**
     * Each isCancelled checkpoint returns null, so null means cancellation rather than an empty
     * image. The returned table has two rows: row 0 takes element 0 and row 1 takes element 1 of
     * each stats result. Each cell holds a boxed Double.
     */
    protected Object[][] computeFlatField() {
        
        if (isCancelled()){
            return null;
        }
        this.setProgress(5);
        
        int width = (((BufferedImage) imageData[1]).getWidth());
        int height = (((BufferedImage) imageData[1]).getHeight());
        
        // Used only by the band path to size channelBuffer; a 4000 x 3000 image gives 12,000,000.
        int totalPixels = width*height;
        
        if (isCancelled()){
            return null;
        }
        this.setProgress(10);
        
        Object [][] flatFieldBandAverages;
        //row 0 holds the median, row 1 the spread estimate
        //mono - one column per band
        //color - red at index 0, green index 1, blue index 2
        if (debayerFlag.equals("yes")){
            flatFieldBandAverages = new Object[2][3];
            // Patterns containing GGGG or GBRGGBGR take the 6 x 6 branch. Every other string,
            // including the four 2 x 2 names below, uses 2 x 2 blocks.
            if(!bayerPattern.contains("GGGG") && !bayerPattern.contains("GBRGGBGR")){
                //2 x 2 Bayer matrix

                int [] rotBounds = ((int []) imageData[15]);  // left, right, bottom, top

                // left and bottom are rounded up to an even count so they span whole 2 x 2 blocks:
                // 3 becomes 3 + (2 - 1) = 4 and 5 becomes 6. right and top are not rounded; any
                // odd leftover in the sampled area is trimmed further down.
                int left = rotBounds[0];
                if ((left % 2) != 0){
                    left+=(2-(left % 2));
                }
                int right = rotBounds[1];
                int bottom = rotBounds[2];
                if ((bottom % 2) != 0){
                    bottom+=(2-(bottom % 2));
                }
                int top = rotBounds[3];
                
                rotBounds = null;
                
                //keep a minimum border on every side
                if (left < 4){
                    left = 4;
                }
                if (right < 4){
                    right = 4;
                }
                if (bottom < 4){
                    bottom = 4;
                }
                if (top < 4){
                    top = 4;
                }
                
                //offsets within each 2 x 2 block: red (ulTop), green (urTop, ulBottom), blue (urBottom)
                int ulBottomInMem = 0;
                int ulTopInMem = 0;
                int urTopInMem = 0;
                int urBottomInMem = 0;
            
                if (isCancelled()){
                    return null;
                }
                this.setProgress(15);
                // Each offset is a column (0 or 1) plus a row (0 or width) inside the block. For
                // BGGR, red is at width + 1, the lower-right pixel, and blue is at 0. A pattern
                // matching none of the four names leaves every offset at 0, so all four samples
                // come from each block's first pixel.
                if (bayerPattern.equals("RGGB")) {
                    ulTopInMem = 0;
                    urTopInMem = 1;
                    ulBottomInMem = width;
                    urBottomInMem = width+1;
                    
                } else if (bayerPattern.equals("GBRG")) {
                    ulTopInMem = width;
                    urTopInMem = width+1;
                    ulBottomInMem = 0;
                    urBottomInMem = 1;
                    
                } else if (bayerPattern.equals("BGGR")) {
                    ulTopInMem = width+1;
                    urTopInMem = width;
                    ulBottomInMem = 1;
                    urBottomInMem = 0;
                    
                } else if (bayerPattern.equals("GRBG")) {
                    ulTopInMem = 1;
                    urTopInMem = 0;
                    ulBottomInMem = width+1;
                    urBottomInMem = width;
                }
                
                if (isCancelled()){
                    return null;
                }
                this.setProgress(20);
                
                // Reallocated only when the pixel count changes, so repeated runs on frames of the
                // same size reuse the array.
                if (channelBuffer == null){
                    channelBuffer = new double[width*height];
                } else if (channelBuffer.length != (width*height)){
                    channelBuffer = null;
                    channelBuffer = new double[width*height];
                }
                
                // The colour path splits its colours out of band 0 alone. The read runs on the
                // shared primaryExecutor, not on this worker's thread.
                ReadImageChannelTask reader = new ReadImageChannelTask (0,channelBuffer, imageData);
                AstroPixelProcessor.primaryExecutor.submit(reader);

                // Polls in 1 ms sleeps until the task reports done. On interruption both the
                // reader and this worker are cancelled, and the loop still runs until isDone
                // returns true.
                while (!reader.isDone()) {
                    //wait for the reader to finish before proceeding to the next step
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        reader.cancel(true);
                        this.cancel(true);
                    }
                }
                
                try {
                    // The returned array replaces channelBuffer. Any failure of the read cancels
                    // this worker, and a later isCancelled check then returns null.
                    channelBuffer = (double[]) reader.get();
                }catch(InterruptedException e){
                    this.cancel(true);
                }catch(ExecutionException ex){
                    this.cancel(true);
                }catch(CancellationException ex){
                    this.cancel(true);
                }
                
                reader = null;

                // The area left after removing all four borders, trimmed to even so it holds only
                // whole blocks. For example, height 3001 with top 4 and bottom 4 gives 2993, which
                // is trimmed to 2992.
                int integerHeight = height-top-bottom;
                int integerWidth = width-right-left;
                
                if ((integerHeight % 2) != 0){  // if odd
                    integerHeight-=1;
                }
                if ((integerWidth % 2) != 0){
                    integerWidth-=1;
                }
                
                //one red, two green and one blue pixel per 2 x 2 block
                int blockCount = integerWidth*integerHeight/4;

                // A 3992 x 2992 area gives 3992*2992/4 = 2,986,016 blocks, so red and blue each
                // hold 2,986,016 values and green holds twice that. An array already of the right
                // length is reused as is.
                if (redSamples == null){
                    redSamples = new double[blockCount];
                }else if (redSamples.length != blockCount){
                    redSamples = null;
                    redSamples = new double [blockCount];
                }
                
                if (greenSamples == null){
                    greenSamples = new double[2*blockCount];
                }else if (greenSamples.length != (2*blockCount)){
                    greenSamples = null;
                    greenSamples = new double [2*blockCount];
                }
                    
                if (blueSamples == null){
                    blueSamples = new double[blockCount];
                }else if (blueSamples.length != blockCount){
                    blueSamples = null;
                    blueSamples = new double [blockCount];
                }

                if (isCancelled()){
                    return null;
                }
                this.setProgress(25);
                
                int x;
                int y;
                int blockCounter = 0;
                // Blocks are read starting at buffer index 0, stepping two pixels across and two
                // rows down. The border sizes decide how many blocks are read, not where reading
                // starts. blockCounter advances once per block, so red and blue are indexed by
                // blockCounter and green by 2*blockCounter and 2*blockCounter+1.
                for (y=0;y<integerHeight;y+=2){
                    int yWidth = width*y;
                    int currentPosInMem;
                    for (x=0; x<integerWidth;x+=2){
                        // Row-major index of the block's first pixel. With width 4000, x 10 and y
                        // 6 it is 24,010.
                        currentPosInMem = x+yWidth;
                        //inner loop; repeat for each 2 x 2 block
                        int redPos = currentPosInMem+ulTopInMem;
                        int greenTopPos = currentPosInMem+urTopInMem;
                        int greenBottomPos = currentPosInMem+ulBottomInMem;
                        int bluePos = currentPosInMem+urBottomInMem;
                        
                        redSamples[blockCounter] = channelBuffer[redPos];
                        greenSamples[2*blockCounter] = channelBuffer[greenTopPos];
                        greenSamples[2*blockCounter+1] = channelBuffer[greenBottomPos];
                        blueSamples[blockCounter] = channelBuffer[bluePos];

                        blockCounter=blockCounter+1;
                    }

                    // Cancellation is checked once per row of blocks, not per block.
                    if (isCancelled()){
                        return null;
                    }
                }
            }else{
                //6 x 6 colour filter matrix
                
                int [] rotBounds = ((int []) imageData[15]);  // left, right, bottom, top

                int left = rotBounds[0];
                // Rounds left and bottom up to a multiple of 6, so 7 becomes 7 + (6 - 1) = 12 and
                // 13 becomes 18. The floor of 12 below is applied afterwards.
                if ((left % 6) != 0){
                    left+=(6-(left % 6));
                }
                int right = rotBounds[1];
                int bottom = rotBounds[2];
                if ((bottom % 6) != 0){
                    bottom+=(6-(bottom % 6));
                }
                int top = rotBounds[3];
                
                rotBounds = null;
                
                //keep a minimum border on every side
                if (left < 12){
                    left = 12;
                }
                if (right < 12){
                    right = 12;
                }
                if (bottom < 12){
                    bottom = 12;
                }
                if (top < 12){
                    top = 12;
                }
                
                //offsets within each 6 x 6 block: 20 green, 8 red and 8 blue pixels
                int greenOffset0 = 0;
                // Each offset is column + row*width of one pixel inside the 6 x 6 block, with
                // columns and rows 0 to 5. In each of the three patterns below, the 20 green, 8
                // red and 8 blue positions together cover all 36 pixels exactly once. A pattern
                // matching none of the three names leaves every offset at 0, so every sample reads
                // the block's first pixel.
                int greenOffset1 = 0;
                int greenOffset2 = 0;
                int greenOffset3 = 0;
                int greenOffset4 = 0;
                int greenOffset5 = 0;
                int greenOffset6 = 0;
                int greenOffset7 = 0;
                int greenOffset8 = 0;
                int greenOffset9 = 0;
                int greenOffset10 = 0;
                int greenOffset11 = 0;
                int greenOffset12 = 0;
                int greenOffset13 = 0;
                int greenOffset14 = 0;
                int greenOffset15 = 0;
                int greenOffset16 = 0;
                int greenOffset17 = 0;
                int greenOffset18 = 0;
                int greenOffset19 = 0;
                int redOffset0 = 0;
                int redOffset1 = 0;
                int redOffset2 = 0;
                int redOffset3 = 0;
                int redOffset4 = 0;
                int redOffset5 = 0;
                int redOffset6 = 0;
                int redOffset7 = 0;
                int blueOffset0 = 0;
                int blueOffset1 = 0;
                int blueOffset2 = 0;
                int blueOffset3 = 0;
                int blueOffset4 = 0;
                int blueOffset5 = 0;
                int blueOffset6 = 0;
                int blueOffset7 = 0;
            
                if (isCancelled()){
                    return null;
                }
                this.setProgress(15);
                
                if(bayerPattern.equals("RBGGGGBRGGGGRBGG")){
                    greenOffset0 = 4+5*width;
                    greenOffset1 = 5*width;
                    greenOffset2 = 1+5*width;
                    greenOffset3 = 3+5*width;
                    greenOffset4 = 5;
                    greenOffset5 = 2;
                    greenOffset6 = 4+1*width;
                    greenOffset7 = 1*width;
                    greenOffset8 = 1+1*width;
                    greenOffset9 = 3+1*width;
                    greenOffset10 = 4+2*width;
                    greenOffset11 = 2*width;
                    greenOffset12 = 1+2*width;
                    greenOffset13 = 3+2*width;
                    greenOffset14 = 5+3*width;
                    greenOffset15 = 2+3*width;
                    greenOffset16 = 4+4*width;
                    greenOffset17 = 4*width;
                    greenOffset18 = 1+4*width;
                    greenOffset19 = 3+4*width;
                    redOffset0 = 2+5*width;
                    redOffset1 = 4;
                    redOffset2 = 0;
                    redOffset3 = 2+1*width;
                    redOffset4 = 5+2*width;
                    redOffset5 = 1+3*width;
                    redOffset6 = 3+3*width;
                    redOffset7 = 5+4*width;
                    blueOffset0 = 5+5*width;
                    blueOffset1 = 1;
                    blueOffset2 = 3;
                    blueOffset3 = 5+1*width;
                    blueOffset4 = 2+2*width;
                    blueOffset5 = 4+3*width;
                    blueOffset6 = 3*width;
                    blueOffset7 = 2+4*width;
                    
                }else if(bayerPattern.equals("GBRGGBGRBGGRGBRG")){
                    greenOffset0 = 0;
                    greenOffset1 = 2;
                    greenOffset2 = 3;
                    greenOffset3 = 5;
                    greenOffset4 = 1+1*width;
                    greenOffset5 = 4+1*width;
                    greenOffset6 = 0+2*width;
                    greenOffset7 = 2+2*width;
                    greenOffset8 = 3+2*width;
                    greenOffset9 = 5+2*width;
                    greenOffset10 = 0+3*width;
                    greenOffset11 = 2+3*width;
                    greenOffset12 = 3+3*width;
                    greenOffset13 = 5+3*width;
                    greenOffset14 = 1+4*width;
                    greenOffset15 = 4+4*width;
                    greenOffset16 = 0+5*width;
                    greenOffset17 = 2+5*width;
                    greenOffset18 = 3+5*width;
                    greenOffset19 = 5+5*width;
                    redOffset0 = 4;
                    redOffset1 = 1*width;
                    redOffset2 = 2+1*width;
                    redOffset3 = 4+2*width;
                    redOffset4 = 1+3*width;
                    redOffset5 = 3+4*width;
                    redOffset6 = 5+4*width;
                    redOffset7 = 1+5*width;
                    blueOffset0 = 1;
                    blueOffset1 = 3+1*width;
                    blueOffset2 = 5+1*width;
                    blueOffset3 = 1+2*width;
                    blueOffset4 = 4+3*width;
                    blueOffset5 = 0+4*width;
                    blueOffset6 = 2+4*width;
                    blueOffset7 = 4+5*width;
                    
                }else if(bayerPattern.equals("GGGGBRGGGGRBGGGG")){
                    greenOffset0 = 4+4*width;
                    greenOffset1 = 4*width;
                    greenOffset2 = 1+4*width;
                    greenOffset3 = 3+4*width;
                    greenOffset4 = 5+5*width;
                    greenOffset5 = 2+5*width;
                    greenOffset6 = 4;
                    greenOffset7 = 0;
                    greenOffset8 = 1;
                    greenOffset9 = 3;
                    greenOffset10 = 4+1*width;
                    greenOffset11 = 1*width;
                    greenOffset12 = 1+1*width;
                    greenOffset13 = 3+1*width;
                    greenOffset14 = 5+2*width;
                    greenOffset15 = 2+2*width;
                    greenOffset16 = 4+3*width;
                    greenOffset17 = 3*width;
                    greenOffset18 = 1+3*width;
                    greenOffset19 = 3+3*width;
                    redOffset0 = 2+4*width;
                    redOffset1 = 4+5*width;
                    redOffset2 = 5*width;
                    redOffset3 = 2;
                    redOffset4 = 5+1*width;
                    redOffset5 = 1+2*width;
                    redOffset6 = 3+2*width;
                    redOffset7 = 5+3*width;
                    blueOffset0 = 5+4*width;
                    blueOffset1 = 1+5*width;
                    blueOffset2 = 3+5*width;
                    blueOffset3 = 5;
                    blueOffset4 = 2+1*width;
                    blueOffset5 = 4+2*width;
                    blueOffset6 = 2*width;
                    blueOffset7 = 2+3*width;
                }
                
                if (isCancelled()){
                    return null;
                }
                this.setProgress(20);
                
                if (channelBuffer == null){
                    channelBuffer = new double[width*height];
                } else if (channelBuffer.length != (width*height)){
                    channelBuffer = null;
                    channelBuffer = new double[width*height];
                }
                
                // Same band-0 read and polling wait as in the 2 x 2 branch, with the same
                // cancellation on failure.
                ReadImageChannelTask reader = new ReadImageChannelTask (0,channelBuffer, imageData);
                AstroPixelProcessor.primaryExecutor.submit(reader);

                while (!reader.isDone()) {
                    //wait for the reader to finish before proceeding to the next step
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException e){
                        reader.cancel(true);
                        this.cancel(true);
                    }
                }

                try {
                    channelBuffer = (double[]) reader.get();
                }catch(InterruptedException e){
                    this.cancel(true);
                }catch(ExecutionException ex){
                    this.cancel(true);
                }catch(CancellationException ex){
                    this.cancel(true);
                }
                
                reader = null;
                
                if (isCancelled()){
                    return null;
                }
                
                // Trimmed down to a multiple of 6, so a width of 3992 becomes 3992 - 2 = 3990.
                int integerHeight = height-top-bottom;
                int integerWidth = width-right-left;
                
                if((integerHeight % 6) != 0){
                    integerHeight-=(integerHeight % 6);
                }
                if((integerWidth % 6) != 0){
                    integerWidth-=(integerWidth % 6);
                }

                //each 6 x 6 block holds 8 red, 20 green and 8 blue pixels
                int redBluePixels = integerWidth*integerHeight/36*8;
                int greenPixels = integerWidth*integerHeight/36*20;

                // The division by 36 comes before the multiplication, and it is exact because both
                // sides are multiples of 6. A 12 x 12 area is 4 blocks, which gives 32 red, 32
                // blue and 80 green samples.
                if (redSamples == null){
                    redSamples = new double[redBluePixels];
                }else if (redSamples.length != redBluePixels){
                    redSamples = null;
                    redSamples = new double [redBluePixels];
                }
                
                if (greenSamples == null){
                    greenSamples = new double[greenPixels];
                }else if (greenSamples.length != greenPixels){
                    greenSamples = null;
                    greenSamples = new double [greenPixels];
                }
                
                if (blueSamples == null){
                    blueSamples = new double[redBluePixels];
                }else if (blueSamples.length != redBluePixels){
                    blueSamples = null;
                    blueSamples = new double [redBluePixels];
                }
                
                if (isCancelled()){
                    return null;
                }
                this.setProgress(25);
                    
                int x;
                int y;
                int blockCounter = 0;
                // Steps six pixels at a time starting from index 0. Block k writes red and blue at
                // 8k to 8k+7 and green at 20k to 20k+19, so the arrays fill without gaps.
                for (y=0;y<integerHeight;y+=6){
                    int yWidth = width*y;
                    int currentPosInMem;
                    for (x=0; x<integerWidth;x+=6){
                        currentPosInMem = x+yWidth;
                        //inner loop; repeat for each 6 x 6 block
                        
                        redSamples[8*blockCounter] = channelBuffer[currentPosInMem+redOffset0];
                        redSamples[8*blockCounter+1] = channelBuffer[currentPosInMem+redOffset1];
                        redSamples[8*blockCounter+2] = channelBuffer[currentPosInMem+redOffset2];
                        redSamples[8*blockCounter+3] = channelBuffer[currentPosInMem+redOffset3];
                        redSamples[8*blockCounter+4] = channelBuffer[currentPosInMem+redOffset4];
                        redSamples[8*blockCounter+5] = channelBuffer[currentPosInMem+redOffset5];
                        redSamples[8*blockCounter+6] = channelBuffer[currentPosInMem+redOffset6];
                        redSamples[8*blockCounter+7] = channelBuffer[currentPosInMem+redOffset7];
                        
                        greenSamples[20*blockCounter] = channelBuffer[currentPosInMem+greenOffset0];
                        greenSamples[20*blockCounter+1] = channelBuffer[currentPosInMem+greenOffset1];
                        greenSamples[20*blockCounter+2] = channelBuffer[currentPosInMem+greenOffset2];
                        greenSamples[20*blockCounter+3] = channelBuffer[currentPosInMem+greenOffset3];
                        greenSamples[20*blockCounter+4] = channelBuffer[currentPosInMem+greenOffset4];
                        greenSamples[20*blockCounter+5] = channelBuffer[currentPosInMem+greenOffset5];
                        greenSamples[20*blockCounter+6] = channelBuffer[currentPosInMem+greenOffset6];
                        greenSamples[20*blockCounter+7] = channelBuffer[currentPosInMem+greenOffset7];
                        greenSamples[20*blockCounter+8] = channelBuffer[currentPosInMem+greenOffset8];
                        greenSamples[20*blockCounter+9] = channelBuffer[currentPosInMem+greenOffset9];
                        greenSamples[20*blockCounter+10] = channelBuffer[currentPosInMem+greenOffset10];
                        greenSamples[20*blockCounter+11] = channelBuffer[currentPosInMem+greenOffset11];
                        greenSamples[20*blockCounter+12] = channelBuffer[currentPosInMem+greenOffset12];
                        greenSamples[20*blockCounter+13] = channelBuffer[currentPosInMem+greenOffset13];
                        greenSamples[20*blockCounter+14] = channelBuffer[currentPosInMem+greenOffset14];
                        greenSamples[20*blockCounter+15] = channelBuffer[currentPosInMem+greenOffset15];
                        greenSamples[20*blockCounter+16] = channelBuffer[currentPosInMem+greenOffset16];
                        greenSamples[20*blockCounter+17] = channelBuffer[currentPosInMem+greenOffset17];
                        greenSamples[20*blockCounter+18] = channelBuffer[currentPosInMem+greenOffset18];
                        greenSamples[20*blockCounter+19] = channelBuffer[currentPosInMem+greenOffset19];
                        
                        blueSamples[8*blockCounter] = channelBuffer[currentPosInMem+blueOffset0];
                        blueSamples[8*blockCounter+1] = channelBuffer[currentPosInMem+blueOffset1];
                        blueSamples[8*blockCounter+2] = channelBuffer[currentPosInMem+blueOffset2];
                        blueSamples[8*blockCounter+3] = channelBuffer[currentPosInMem+blueOffset3];
                        blueSamples[8*blockCounter+4] = channelBuffer[currentPosInMem+blueOffset4];
                        blueSamples[8*blockCounter+5] = channelBuffer[currentPosInMem+blueOffset5];
                        blueSamples[8*blockCounter+6] = channelBuffer[currentPosInMem+blueOffset6];
                        blueSamples[8*blockCounter+7] = channelBuffer[currentPosInMem+blueOffset7];
                        
                        blockCounter=blockCounter+1;
                    }

                    if (isCancelled()){
                        return null;
                    }
                }
            }
            
            if (isCancelled()){
                return null;
            }
            this.setProgress(50);

            // Colours are measured one after another. Each get blocks this thread until its task
            // ends, and the task's first two values go to rows 0 and 1 of that colour's column.
            Future redStats = AstroPixelProcessor.primaryExecutor.submit(new SigmaClipStatsTask(this, redSamples));
            try{
                double[] scStats = (double[]) redStats.get();
                
                flatFieldBandAverages[0][0] = scStats[0];
                flatFieldBandAverages[1][0] = scStats[1];
            }catch(InterruptedException | CancellationException ie){
                this.cancel(true);
            }catch(ExecutionException e){
                // An execution failure shows an error dialog with a fixed module label before
                // cancelling. Interruption or cancellation only cancels.
                ModuleErrorDialog.showModuleError(e,new String("MakeFlatLuminanceFloat"));
                this.cancel(true);
            }

            if (isCancelled()){
                // Cancelling a future that has already completed has no effect; this only stops a
                // task still running.
                redStats.cancel(true);
                return null;
            }

            Future greenStats = AstroPixelProcessor.primaryExecutor.submit(new SigmaClipStatsTask(this, greenSamples));
            try{
                double[] scStats = (double[]) greenStats.get();
                
                flatFieldBandAverages[0][1] = scStats[0];
                flatFieldBandAverages[1][1] = scStats[1];
            }catch(InterruptedException | CancellationException ie){
                this.cancel(true);
            }catch(ExecutionException e){
                ModuleErrorDialog.showModuleError(e,new String("MakeFlatLuminanceFloat"));
                this.cancel(true);
            }
            
            if (isCancelled()){
                greenStats.cancel(true);
                return null;
            }

            Future blueStats = AstroPixelProcessor.primaryExecutor.submit(new SigmaClipStatsTask(this, blueSamples));
            try{
                double[] scStats = (double[]) blueStats.get();
                
                flatFieldBandAverages[0][2] = scStats[0];
                flatFieldBandAverages[1][2] = scStats[1];
            }catch(InterruptedException | CancellationException ie){
                this.cancel(true);
            }catch(ExecutionException e){
                ModuleErrorDialog.showModuleError(e,new String("MakeFlatLuminanceFloat"));
                this.cancel(true);
            }
            
            if (isCancelled()){
                blueStats.cancel(true);
                return null;
            }

            this.setProgress(95);
        }else{
            //one column per band of the image
            
            if (isCancelled()){
               return null;
            }
            this.setProgress(15);
            // Number of raster bands, for example 1 for greyscale or 3 for an RGB raster. Each
            // band gets its own column in the table.
            int numChannels = (((BufferedImage) imageData[1]).getRaster().getNumBands());
            
            flatFieldBandAverages = new Object[2][numChannels];
            
            if (channelBuffer == null){
                channelBuffer = new double[totalPixels];
            }else if (channelBuffer.length != totalPixels){
                channelBuffer = null;
                channelBuffer = new double[totalPixels];
            }
            
            // Each band is read into the same buffer and measured before the next band overwrites
            // it, so one full-size buffer serves every band.
            for (int bandNum = 0; bandNum < numChannels; bandNum++){
                
                ReadImageChannelTask reader = new ReadImageChannelTask (bandNum,channelBuffer, imageData);
                AstroPixelProcessor.primaryExecutor.submit(reader);

                while (!reader.isDone()) {
                    //wait for the reader to finish before proceeding to the next step
                    try{
                        Thread.sleep(1);
                    } catch(InterruptedException e){
                        reader.cancel(true);
                        this.cancel(true);
                    }
                }
                
                try {
                    channelBuffer = (double[]) reader.get();
                }catch(InterruptedException e){
                    this.cancel(true);
                }catch(ExecutionException ex){
                    this.cancel(true);
                }catch(CancellationException ex){
                    this.cancel(true);
                }
                
                reader = null;

                if (isCancelled()){
                    return null;
                }
                
                // On this path the whole channel, borders included, is measured.
                Future sFuture = AstroPixelProcessor.primaryExecutor.submit(new SigmaClipStatsTask(this,channelBuffer));

                try{
                    double[] scStats = (double[]) sFuture.get();

                    flatFieldBandAverages[0][bandNum] = scStats[0];
                    flatFieldBandAverages[1][bandNum] = scStats[1];
                }catch(InterruptedException | CancellationException ie){
                    this.cancel(true);
                }catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e,new String("MakeFlatLuminanceFloat"));
                    this.cancel(true);
                }
                
                if (isCancelled()){
                    sFuture.cancel(true);
                    return null;
                }
            }

            if (isCancelled()){
                return null;
            }
            this.setProgress(95);
        }
        
        // A failed stats task always cancels the worker, so a run that reaches this point has
        // filled every cell it allocated.
        if (isCancelled()){
            return null;
        }
        this.setProgress(100);
        
        return flatFieldBandAverages;
    }
    
    @Override
    protected Object doInBackground(){
        // Runs on SwingWorker's background thread; get() later returns this value.
        return computeFlatField();
    }
}
