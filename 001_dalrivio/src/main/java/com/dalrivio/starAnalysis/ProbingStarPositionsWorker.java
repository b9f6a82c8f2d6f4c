package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Labels each connected group of masked pixels with a four-neighbour flood fill. For each group it
 * records the pixel whose 3x3 luminosity sum is largest.
 */
public class ProbingStarPositionsWorker extends SwingWorker{

    final AnalysisData analysis;
    
    /**
     * Holds the image indices labelled by the current fill, so a rejected object can be
     * unlabelled. Its 2000 entries cap how large an object may be.
     */
    private final int[] floodStack = new int[2000];
    /**
     * Number of entries in floodStack. It is reset before each new seed.
     */
    private int stackSize;

    /**
     * This worker locates exact center of each star using flood fill method and then records it.
     * It also records luminosity of the detected star
     * 
     * If a star covers 2000 pixels or more, or the flood fill overflows or leaves the image,
     * the object is discarded and stays unrecorded.
     */
    public ProbingStarPositionsWorker(AnalysisData analysis){
        
        this.analysis = Objects.requireNonNull(analysis);
        
    }
    
    /**
     * Writes the static AnalysisData.labels and mask arrays, then fills analysis.stars with one
     * record per label at slot label-1. When cancelled it returns after the current row and leaves
     * analysis.starCount and analysis.stars unchanged.
     */
    protected Void probeStars(){
                
        ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probing star positions and luminosities...");
        
        //Labels start at 1 because 0 equals to background pixel
        int labelIndex = 0;
        
        ArrayList<float[]> starList = new ArrayList();
        
        //Set every pixel as not being part of a star
        Arrays.fill(AnalysisData.labels, 0);
        
        //Skip edge pixels
        int edge = 6;
        
        // Seeds come only from this inner window. The fill itself can walk past it, and an index
        // outside the arrays ends in the exception caught below. For example, a width of 100 gives
        // seed columns 6 to 93.
        int startX = edge;
        int endX = analysis.width - edge;
        
        int startY = edge;
        int endY = analysis.height - edge;
        
        
        // Pixels are stored row by row, so index = y*width + x. For example, (7,6) at width 100
        // gives 607.
        for(int y = startY; y < endY; y++){
            
            //Get y coordinate offset
            int yMultiplied = y * analysis.width;
            
            for(int x = startX; x < endX; x++){
                
                //Get pixel index
                int i = yMultiplied + x;
                
                //Skip pixel if it's not part of masked pixels or already belongs to a labelled star
                if(AnalysisData.mask[i] == 0 || AnalysisData.labels[i] != 0){
                    
                    continue;
                    
                }
                                
                //Star located, increase star counter
                labelIndex++;
                
                //Mark star as detected
                AnalysisData.labels[i] = labelIndex;
                
                // The seed's own 3x3 sum is the starting maximum, so the peak defaults to the seed
                // pixel.
                float total = 0;
                
                //Sum luminosity of the 3x3 area centered on the seed pixel
                for(int yOffset = -1; yOffset <= 1; yOffset++){
                    
                    int yOffsetCalculatedIndex = i+(yOffset*analysis.width);
                    
                    for(int xOffset = -1; xOffset <= 1; xOffset++){
                        
                        total += AnalysisData.luminosity[yOffsetCalculatedIndex+xOffset];
                        
                    }          
                                        
                }
                
                // These fields on analysis carry the running best value and position through every
                // level of the recursion.
                analysis.maxLuminosity = total;
                analysis.peakX = x;
                analysis.peakY = y;
                
                //Clear stack size
                stackSize = 0;
                
                //Add seed pixel as detected
                floodStack[stackSize++] = i;
                
                //If this boolean is set on true, there has been a stack overflow
                boolean stackOverflow = false;
                
                //Run flood fill method using recursive method
                try{
                    
                    // Recursion depth grows with object size. Running off the end of floodStack or
                    // the image arrays, or exhausting the thread stack, all mark the object for
                    // discarding.
                    floodFill(i, x, y, labelIndex);
                    
                }catch(ArrayIndexOutOfBoundsException | StackOverflowError soe){
                    
                    //Overflow or out-of-bounds access detected
                    stackOverflow = true;
                    
                }
                
                //STACK OVERFLOW CATCH
                //If stack size reached 2000, the star is too large to be recorded
                
                if(stackSize >= 2000){
                    
                    //Clamp stack size to the stack bounds
                    stackSize = 2000;
                    
                    //Set stack overflow to true
                    stackOverflow = true;
                    
                }
                
                // Clearing both labels and mask for every stacked pixel stops the scan from
                // seeding on them again. Decrementing the label keeps labels consecutive from 1,
                // and the copy into analysis.stars relies on that.
                if(stackOverflow){
                    
                    //The object is discarded
                    
                    //Reset pixels
                    for(int j = 0; j < stackSize; j++){
                        
                        //Get index
                        int index = floodStack[j];
                        
                        //Reset label and mask
                        AnalysisData.labels[index] = 0;
                        // Cleared mask pixels are skipped by every later seed and fill.
                        AnalysisData.mask[index] = 0;
                        
                    }
                    
                    //Decrease label
                    labelIndex--;
                    
                }else{
                                    
                    //Stack overflow was not reached
                    //Record star value and go to next iteration
                                        
                    float[] starRecord = new float[33];
                    
                    //Add label into star record
                    starRecord[0] = labelIndex;

                    //Add X coordinate
                    starRecord[1] = analysis.peakX;

                    //Add Y coordinate
                    starRecord[2] = analysis.peakY;

                    //Add value taken from luminosity array
                    starRecord[3] = AnalysisData.luminosity[analysis.peakX+(analysis.peakY*analysis.width)];
                    
                    //Add max recorded value
                    starRecord[4] = analysis.maxLuminosity;
                    
                    // Record layout: [0] label, [1] peak x, [2] peak y, [3] luminosity at the
                    // peak, [4] best 3x3 sum. Indices 5 to 32 stay zero here.
                    starList.add(starRecord);
                    
                    starRecord = null;
                    
                }
                
                //Clear stack
                Arrays.fill(floodStack, 0);
                
            }
            
            //Check once per row whether the task was cancelled
            if(isCancelled()){
                
                // Cancellation is checked once per row, never in the middle of a fill.
                return null;
                
            }
            
        }
        
        //Add found star count
        analysis.starCount = labelIndex;
        
        //Create star array
        analysis.stars = new float[analysis.starCount][33];
        
        //Add each star corresponding to their index
        for(int i = 0; i < analysis.starCount; i++){
            
            float[] star = starList.get(i);
            // Labels run 1..starCount without gaps, so star[0]-1 is a valid slot. For example,
            // label 3 goes to slot 2.
            analysis.stars[(int)star[0]-1] = star;
            star = null;
            
        }
        
        starList = null;
        
        return null;
        
    }

    /**
     * Runs on the event dispatch thread. get() rethrows anything thrown in the background work, so
     * the outcome is logged here.
     */
    @Override
    public void done(){
        
        try{
            
            get();          
            
            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probed star positions and luminosities successfully");
            
        }catch(InterruptedException | CancellationException e){
            
            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probing star positions and luminosities was cancelled");
            
        }catch(ExecutionException e){
            
            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probing star positions and luminosities encountered an execution exception");
            ModuleErrorDialog.showModuleError(e, new String("ProbingStarPositionsWorker"));
            
        }
        
    }
    
    /**
     * Visits the four neighbours in the order north, west, east, south. Each newly labelled
     * neighbour is pushed, then its 3x3 sum replaces the best only if strictly greater, so ties
     * keep the earlier pixel. x and y track the coordinates of i. North and south indices are not
     * range-checked; a step past the left or right edge throws, like leaving the arrays.
     */
    private void floodFill(int i, int x, int y, int label){
                
        float total = 0;
        
        //Center pixel North
        int centerNorth = i-analysis.width;
        
        // Testing mask and label before pushing means each pixel enters floodStack at most once
        // per fill.
        if(AnalysisData.mask[centerNorth] != 0){
            if(AnalysisData.labels[centerNorth] == 0){

                //Add north
                floodStack[stackSize++] = centerNorth;

                //Mark north as detected
                AnalysisData.labels[centerNorth] = label; 
                
                //Sum luminosity of the 3x3 area centered on the pixel
                for(int yOffset = -1; yOffset <= 1; yOffset++){
                    
                    int yOffsetCalculatedIndex = centerNorth+(yOffset*analysis.width);
                    
                    for(int xOffset = -1; xOffset <= 1; xOffset++){
                        
                        total += AnalysisData.luminosity[yOffsetCalculatedIndex+xOffset];
                        
                    }          
                                        
                }

                //Check record
                if(total > analysis.maxLuminosity){
                    
                    // The coordinates are the neighbour's, offset from the current x and y.
                    analysis.maxLuminosity = total;
                    analysis.peakX = x;
                    analysis.peakY = y-1;
                    
                }
               
                //Move to north
                y--;

                //Run floodfill from north pixel
                floodFill(centerNorth, x, y, label);

                //Move back to current pixel
                y++; 
                
            } 

        } 

        // The sum restarts for each direction. x and y were restored after the north call, so
        // later offsets stay relative to i.
        total = 0;

        //Pixel West
        int west = i-1;
        
        if(x == 0){
            throw new ArrayIndexOutOfBoundsException(west);
        }
        
        if(AnalysisData.mask[west] != 0){
            if(AnalysisData.labels[west] == 0){

                //Add pixel to a stack
                floodStack[stackSize++] = west;

                //Mark pixel as detected
                AnalysisData.labels[west] = label;
                
                //Sum luminosity of the 3x3 area centered on the pixel
                for(int yOffset = -1; yOffset <= 1; yOffset++){
                    
                    int yOffsetCalculatedIndex = west+(yOffset*analysis.width);
                    
                    for(int xOffset = -1; xOffset <= 1; xOffset++){
                        
                        total += AnalysisData.luminosity[yOffsetCalculatedIndex+xOffset];
                        
                    }          
                                        
                }

                //Check record
                if(total > analysis.maxLuminosity){
                    
                    analysis.maxLuminosity = total;
                    analysis.peakX = x-1;
                    analysis.peakY = y;
                    
                }
               
                //Move to West
                x--;

                //Run floodfill from West pixel
                floodFill(west, x, y, label);
               
                //Move back to current pixel
                x++;
                
            }
        }

        total = 0;

        //Pixel East
        int east = i+1;
        
        if(x == analysis.width - 1){
            throw new ArrayIndexOutOfBoundsException(east);
        }
        
        if(AnalysisData.mask[east] != 0){
            if(AnalysisData.labels[east] == 0){

                //Add East pixel to a stack
                floodStack[stackSize++] = east;

                //Mark east pixel as detected
                AnalysisData.labels[east] = label;
                
                //Sum luminosity of the 3x3 area centered on the pixel
                for(int yOffset = -1; yOffset <= 1; yOffset++){
                    
                    int yOffsetCalculatedIndex = east+(yOffset*analysis.width);
                    
                    for(int xOffset = -1; xOffset <= 1; xOffset++){
                        
                        total += AnalysisData.luminosity[yOffsetCalculatedIndex+xOffset];
                        
                    }          
                                        
                }
                
                //Check record
                if(total > analysis.maxLuminosity){
                    
                    analysis.maxLuminosity = total;
                    analysis.peakX = x+1;
                    analysis.peakY = y;
                    
                }

                //Move to east
                x++;

                //Run floodfill from East pixel
                floodFill(east, x, y, label);

                //Move back to current pixel
                x--;
                
            }
        }

        total = 0;

        //Pixel South
        int centerSouth = i+analysis.width;
        
        if(AnalysisData.mask[centerSouth] != 0){
            if(AnalysisData.labels[centerSouth] == 0){

                //Add pixel to a stack
                floodStack[stackSize++] = centerSouth;

                //Mark pixel as detected
                AnalysisData.labels[centerSouth] = label;
                
                //Sum luminosity of the 3x3 area centered on the pixel
                for(int yOffset = -1; yOffset <= 1; yOffset++){
                    
                    int yOffsetCalculatedIndex = centerSouth+(yOffset*analysis.width);
                    
                    for(int xOffset = -1; xOffset <= 1; xOffset++){
                        
                        total += AnalysisData.luminosity[yOffsetCalculatedIndex+xOffset];
                        
                    }          
                                        
                }
                
                //Check record
                if(total > analysis.maxLuminosity){
                    
                    analysis.maxLuminosity = total;
                    analysis.peakX = x;
                    analysis.peakY = y+1;
                    
                }
               
                //Move to south
                y++;

                //Run floodfill from south pixel
                floodFill(centerSouth, x, y, label);

                //Move back to current pixel
                y--;
                
            }
        }

    }

    /**
     * Runs on the worker thread. The result is always null.
     */
    @Override
    protected Object doInBackground(){
    
        return probeStars();
        
    }
    
}
