package com.dalrivio.starAnalysis;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The StarHistogramCollector scans the image once, removes regions smaller than
 * the minimum star area and collects a histogram of the total flux (relative
 * to the noise level) of the remaining regions.
 */
class StarHistogramCollector implements Callable{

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
     * Constructor
     * @param starIdentifier calling class
     * @param startRow beginning of row range
     * @param endRow end of row range
     */
    public StarHistogramCollector(final StarIdentifier starIdentifier, final int startRow, final int endRow){
        owner=Objects.requireNonNull(starIdentifier);
        // Same 2000-pixel buffer as the other band workers. Overflow sends the region to the
        // rejection branch.
        floodPixels=new int[2000];
        this.rowStart=startRow;
        this.rowEnd=endRow;
    }
    
    
    /**
     * Do row scan
     * @return null
     */
    public Void scanRows(){
        int acceptedSum=0;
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
                    //if idx pixel is not yet part of a labeled population, then process it as a candidate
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
                            fillTags=2000;
                            bug=true;
                        }
                        //throw out star if it's too small to be a star
                        if (fillTags>=owner.analysisData.minStarArea && !bug) { 
                            //buffer should contain the marked pixels of this population
                            float parityFlux=0f;
                            for (int g=0; g<fillTags; g++) {
                                final int bm=floodPixels[g];
                                parityFlux+=AnalysisData.flux[bm];
                            }
                            // Bins are 0.1 noise sigma of total flux. Example: a total of 125 with
                            // noiseSigma 2 gives bin 625.
                            int bi=(int)Math.floor(10f*(parityFlux/owner.analysisData.noiseSigma));
                            //clip index to data length
                            if (bi>owner.noiseH.length-1) {
                                // Very bright regions all land in the top bin, 29999.
                                bi=owner.noiseH.length-1;
                            }
                            owner.incrementNoise(bi);
                        } else {
                            //if it contains too few pixels to be any star,
                            //reject region and clear its labels and mask
                            if (bug) {
                                clearOverflow();
                            }
                            for (int zed=0; zed<fillTags; zed++) {
                                // The mask is cleared too, so pass 3 never reconsiders these
                                // pixels.
                                final int p=floodPixels[zed];
                                AnalysisData.labels[p]=0;
                                AnalysisData.mask[p]=0;
                            }
                            owner.candidateCount.compareAndSet(tag, tag-1);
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
     * Clears from the mask the part of a rejected region that the fill did not reach, so that
     * no later seed takes the rest of it for a smaller star.
     */
    private void clearOverflow() {
        ArrayDeque<Integer> queue=new ArrayDeque<>();
        for (int zed=0; zed<fillTags; zed++) {
            queue.add(floodPixels[zed]);
        }
        final int w=owner.analysisData.width;
        while (!queue.isEmpty()) {
            final int p=queue.poll();
            for (int n : new int[] {p-w, p-1, p+1, p+w}) {
                if (n>=0 && n<AnalysisData.mask.length && AnalysisData.mask[n]!=0 && AnalysisData.labels[n]==0) {
                    AnalysisData.mask[n]=0;
                    queue.add(n);
                }
            }
        }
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
        // 4-connected recursive fill. Each pixel is labeled before descending, so no pixel is
        // added to floodPixels twice.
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
