package com.dalrivio.starAnalysis;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Pass-1 band worker. It labels 4-connected mask regions seeded in rows rowStart to rowEnd-1,
 * keeps those that are large and bright enough, and records their areas in owner.areaH.
 */
class CandidateLabeler implements Callable{
    
    // Shared by all band workers so that labelling a region is one atomic step.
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
    CandidateLabeler(final StarIdentifier starIdentifier, final int startRow, final int endRow){
        owner=Objects.requireNonNull(starIdentifier);
        // 2000 equals pixelsMax, and a region of 2000 or more pixels is always rejected, so an
        // accepted area always indexes areaH.
        floodPixels=new int[2000];
        this.rowStart=startRow;
        this.rowEnd=endRow;
    }
    
    /**
     * Do row-by-row scan
     * @return null
     */
    public Void scanRows(){
        float acceptedSum=0f;
        // The check runs once per row, so cancel(true) stops a band within one row.
        for (int y=rowStart; y<rowEnd; y++) {
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            int len=owner.analysisData.width*y;
            // Seeds come only from columns 6 to width-7. floodFill checks no columns, so a region
            // may extend into the border.
            for (int x=6; x<owner.analysisData.width-6; x++) {
                int idx=x+len;

                //only pixels set in the mask are considered
                if (AnalysisData.mask[idx]!=0) {                
                    //if idx pixel is not yet part of a labeled population, then process it as a candidate
                    if (AnalysisData.labels[idx]==0) {
                        synchronized (REGION_LOCK) {
                        if (AnalysisData.labels[idx]!=0) {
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
                        // A region too deep to recurse, or one that indexes outside an array, is
                        // flagged bug and always rejected below.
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
                        //throw out regions that are too small or too faint
                        if (owner.analysisData.isColor) {
                            //if this is a color frame, we discard a population
                            //having fewer than 10 pixels in a star
                            if (fillTags<10||bug) {
                                //reject region and return pixels to labeled=0
                                for (int zed=0; zed<fillTags; zed++) {
                                    AnalysisData.labels[floodPixels[zed]]=0;
                                }
                                //return tag to pool
                                owner.candidateCount.compareAndSet(tag, tag-1);
                            } else {
                                //buffer should contain the marked pixels of 
                                //this population. 
                                //Sum their values, then calculate the mean flux
                                float preliminarySum=0f;
                                for (int g=0; g<fillTags; g++) {
                                    preliminarySum+=AnalysisData.flux[floodPixels[g]];
                                }
                                //remember meanflux as ratio to noise
                                float meanFlux=(preliminarySum/fillTags)/owner.analysisData.noiseSigma;
                                if (meanFlux<4f) {
                                    //reject region and return pixels to labeled=0
                                    for (int zed=0; zed<fillTags; zed++) {
                                        AnalysisData.labels[floodPixels[zed]]=0;
                                    }
                                    //return tag to pool
                                    owner.candidateCount.compareAndSet(tag, tag-1);
                                } else {
                                    //mean at or above the kappa limit, accept region
                                    owner.incrementArea(fillTags);                       
                                }
                            }
                        } else {
                            //if this is a luminance frame, we discard any population
                            //having fewer than 3 pixels in a star                    
                            if (fillTags<3||bug) {
                                //reject region and return pixels to labeled=0
                                for (int zed=0; zed<fillTags; zed++) {
                                    AnalysisData.labels[floodPixels[zed]]=0;
                                }
                                //return tag to pool
                                owner.candidateCount.compareAndSet(tag, tag-1);
                            } else {
                                //buffer should contain the marked pixels of 
                                //this population. 
                                //Sum their values, then calculate the mean flux
                                float preliminarySum=0f;
                                for (int g=0; g<fillTags; g++) {
                                    preliminarySum+=AnalysisData.flux[floodPixels[g]];
                                }
                                //remember meanflux as ratio to noise
                                float meanFlux=(preliminarySum/fillTags)/owner.analysisData.noiseSigma;
                                if (meanFlux<4f) {
                                    //reject region and return pixels to labeled=0
                                    for (int zed=0; zed<fillTags; zed++) {
                                        AnalysisData.labels[floodPixels[zed]]=0;
                                    }
                                    //return tag to pool
                                    owner.candidateCount.compareAndSet(tag, tag-1);
                                } else {
                                    //mean at or above the kappa limit, accept region
                                    owner.incrementArea(fillTags);                       
                                }
                            }
                        }
                        Arrays.fill(floodPixels, 0);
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
        // 4-connected fill. Each pixel is labeled before recursing, so it is never queued twice.
        // Recursion depth can equal the region size.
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
