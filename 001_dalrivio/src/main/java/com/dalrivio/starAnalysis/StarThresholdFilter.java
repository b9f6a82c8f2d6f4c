package com.dalrivio.starAnalysis;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The StarThresholdFilter scans the image once to eliminate regions of the mask 
 * that are smaller than the minimum star area or whose total flux is below
 * the threshold.
 */
class StarThresholdFilter implements Callable{

    // Shared by all band workers so that claiming and clearing the pixels of a region is one
    // atomic step.
    private static final Object REGION_LOCK=new Object();

    /**
     * used to remember flood-fill points, array values meaningless
     */
    private final int[] floodPixels;
    /**
     * number of tags used in current flood-fill
     */
    private int fillTags;
    /**
     * scan range
     */
    private final int rowStart;
    private final int rowEnd;
    final StarIdentifier owner;
    /**
     * acceptance threshold
     */
    private final float minFlux;
    
    /**
     * Constructor
     * @param starIdentifier calling class
     * @param startRow beginning of row range
     * @param endRow end of row range
     * @param sigmaFlux the minimum total flux of each region
     */
    public StarThresholdFilter(final StarIdentifier starIdentifier, final int startRow, final int endRow, final float sigmaFlux){
        owner=Objects.requireNonNull(starIdentifier);
        // Same 2000-pixel buffer as the pass-1 labeler. Overflow rejects the region.
        floodPixels=new int[2000];
        this.rowStart=startRow;
        this.rowEnd=endRow;
        minFlux=sigmaFlux;
    }
    
    
    /**
     * Do row scan
     * @return null
     */
    public Void scanRows(){
        for (int y=rowStart; y<rowEnd; y++) {
            // Lets cancel(true) stop the band between rows.
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            int len=owner.analysisData.width*y;
            for (int x=6; x<owner.analysisData.width-6; x++) {
                int idx=x+len;

                //only pixels set in the mask are considered
                if (AnalysisData.mask[idx]!=0) {                
                    //if idx pixel is not yet labeled then process it as a candidate
                    if (AnalysisData.labels[idx]==0) {
                        synchronized (REGION_LOCK) {
                        // Another band may have claimed, or rejected and unmasked, this pixel meanwhile.
                        if (AnalysisData.mask[idx]==0 || AnalysisData.labels[idx]!=0) {
                            continue;
                        }
                        //create tag as a distinct number for idx pixel
                        int tag=owner.candidateCount.incrementAndGet();
                        //tag idx pixel as new population
                        AnalysisData.labels[idx]=tag;
                        //Clear old buffer
                        fillTags=0;
                        floodPixels[fillTags++]=idx;
                        //begin flood fill with idx pixel, use x and y values as seed point
                        boolean bug=false;
                        try {
                            floodFill(idx,x,y,tag);
                        } catch (ArrayIndexOutOfBoundsException|StackOverflowError ex) {
                            bug=true;
                        }
                        //Force truncation of very long tags
                        if (fillTags>=2000) {
                            fillTags=floodPixels.length;
                            bug=true;
                        }
                        //throw out star if it's too small to be a star
                        if (fillTags<owner.analysisData.minStarArea || bug) {
                            //reject region and clear its labels and mask
                            for (int zed=0; zed<fillTags; zed++) {
                                final int p=floodPixels[zed];
                                AnalysisData.labels[p]=0;
                                AnalysisData.mask[p]=0;
                            }
                            //return tag to pool
                            owner.candidateCount.decrementAndGet();
                        } else {
                            //buffer should contain the marked pixels of this population
                            float parityFlux=0f;
                            // Sum of the region's flux, not its mean, so it is in the same units
                            // as minFlux.
                            for (int g=0; g<fillTags; g++) {
                                parityFlux+=AnalysisData.flux[floodPixels[g]];
                            }
                            // Example: minFlux 104.6 removes a region summing 100, even if its
                            // area passes.
                            if (parityFlux<minFlux) {
                                //total flux below threshold
                                //reject region and clear its labels and mask
                                for (int zed=0; zed<fillTags; zed++) {
                                    final int p=floodPixels[zed];
                                    AnalysisData.labels[p]=0;
                                    AnalysisData.mask[p]=0;
                                }
                                // Keeps candidateCount equal to the regions still labeled.
                                owner.candidateCount.decrementAndGet();
                            }
                            //else parityFlux>=minFlux, accept region
                        }
                        Arrays.fill(floodPixels,0);
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * recursive flood-fill of selected population
     * @param coValue index of the pixel
     * @param x column position of the pixel
     * @param y row position of the pixel
     * @param tag the label for the currently-selected candidate
     */
    private void floodFill(final int coValue, final int x, final int y, final int tag) {
        //up
        int utl=coValue-owner.analysisData.width;
        // 4-connected recursive fill. Each pixel is labeled before descending, so recursion stops
        // at labeled or unmasked pixels.
        if (AnalysisData.mask[utl]!=0) {
            if (AnalysisData.labels[utl]==0) {
                floodPixels[fillTags++]=utl;
                AnalysisData.labels[utl]=tag;
                floodFill(utl,x,y-1,tag);
            }
        }
        //left
        int utl3=coValue-1;
        if (AnalysisData.mask[utl3]!=0) {
            if (AnalysisData.labels[utl3]==0) {
                floodPixels[fillTags++]=utl3;
                AnalysisData.labels[utl3]=tag;
                floodFill(utl3,x-1,y,tag);
            }
        }
        //right  
        int utl5=coValue+1;
        if (AnalysisData.mask[utl5]!=0) {
            if (AnalysisData.labels[utl5]==0) {
                floodPixels[fillTags++]=utl5;
                AnalysisData.labels[utl5]=tag;
                floodFill(utl5,x+1,y,tag);
            }
        }
        //down
        int utl7=coValue+owner.analysisData.width;
        if (AnalysisData.mask[utl7]!=0) {
            if (AnalysisData.labels[utl7]==0) {
                floodPixels[fillTags++]=utl7;
                AnalysisData.labels[utl7]=tag;
                floodFill(utl7,x,y+1,tag);
            }
        }
    }
    
    /**
     * Callable call() method override
     * @return Object
     */
    @Override
    public Object call() {
        return scanRows();
    }        
    
}
