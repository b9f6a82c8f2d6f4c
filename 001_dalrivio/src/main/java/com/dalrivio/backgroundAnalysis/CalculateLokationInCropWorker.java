package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.ArraySorter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.RegionCopier;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * A runnable class that calculates a clipped lokation of one box for each
 * channel.
 */
class CalculateLokationInCropWorker implements Runnable{
    final LokationAndScaleEstimateWorker owner;
    
    private final int index;
    private final float[] values;
    private final int[] cropRect;
    private final int minWindowSide;
    private final float[][] lokationHelper;
    
    /**
     * Initializes a CalculateLokationInCropWorker object.
     * @param rect4 Box corners coordinates.
     * @param buffer Buffer for the samples of the box.
     * @param minWindowSide Minimum number of remaining samples needed for a
     * result.
     * @param lokationHelper Receives the lokation of each box per channel.
     */
    CalculateLokationInCropWorker(final LokationAndScaleEstimateWorker
                                             owner,final int index,
                                             final int[] rect4,
                                             final float[] buffer,
                                             final int minWindowSide,final float[][] lokationHelper){
        this.owner=Objects.requireNonNull(owner);
        this.index=index;
        cropRect=rect4;
        values = buffer;
        this.minWindowSide=minWindowSide;
        this.lokationHelper = lokationHelper;
    }
    
    /**
     * Calculates the rms deviation of the values in a range about a center.
     * The sum of squares is divided by the number of elements in the range.
     */
    public static float rmsDeviationAround(float[] hits,float center,int firstIndex,int lastIndex,int aod){
        float sqSum = 0;
        // Equals lastIndex-firstIndex+1, since aod cancels out. Example: indexes 2 to 5 give 4.
        int aod0=(aod-firstIndex - (aod-1-lastIndex));// number of values in the range
        for(int n=firstIndex;n<=lastIndex;n++){
            float digit = hits[n]-center;
            sqSum = sqSum + digit*digit;
        }
        return (float)Math.sqrt(sqSum/aod0);
    }
 
    private static float clippedScale(float[] array,int arrayLength,int iterations, int interruptionThreshold) {
        int firstIndex=0;
        int lastIndex=arrayLength-1;
        float center,high,low;

        // Sorts the buffer in place; the scan from the end below steps over trailing NaNs.
        ArraySorter.sortIgnoringNaN(array,arrayLength);
        // first positive value
        for (int i=0;i<arrayLength;i++) {
            firstIndex=i;
            if(array[i]>0f)
                break;
        }
        // No positive value before the last element gives no result.
        if(firstIndex==arrayLength-1)
            return 0.0f;
        // last value that is not NaN
        for (int i=arrayLength-1;i>=0;i--) {
            lastIndex = i;
            if(!Float.isNaN(array[i]))
                break;
        }
        for(int i=0;i< iterations;i++){
            // Equals lastIndex-firstIndex+1.
            int remaining = arrayLength-firstIndex-(arrayLength-1-lastIndex);
            if(remaining<interruptionThreshold)
                return 0.0f;
            center=Statistics.medianRange(array,firstIndex,lastIndex);
            float rmsDeviation = rmsDeviationAround(array,center,firstIndex,lastIndex,arrayLength);
            // clip at 8 sigma below and 3 sigma above the center
            low = center-8.0f*rmsDeviation;
            high = center+3.0f*rmsDeviation;
            int l1=0;
            int h1=0;
            // The array is sorted, so values below low are exactly the first l1 of the range and
            // values above high the last h1; both counts use this iteration's bounds.
            for(int j=firstIndex;j<=lastIndex;j++){
                if(array[j]<low)
                    l1++;
                else if(array[j]>high)
                    h1++;
            }// new bounds only after the counting loop ends
            if(l1==0 && h1==0)
                break;

            // remove only one value if too few would remain
            if( lastIndex-h1-(firstIndex+l1)+1<interruptionThreshold){
                if(h1!=0){ h1=1; l1=0; }
                else if(l1!=0)l1=1;
            }

            firstIndex+=l1;
            lastIndex-=h1;
        }
        // A 0 result is dropped later by the owner's median, which keeps only values above 1E-6.
        if( lastIndex-firstIndex+1<interruptionThreshold)
            return 0.0f;
        // only valid if at least interruptionThreshold values remain
        return medianOfRange(array,arrayLength,firstIndex,lastIndex);
    }
    
    /**
     * Finds the median of the values between two indexes, taking the mean of
     * the two central elements for an even count.
     * @param array A sorted array.
     * @param arrayLength The number of elements in the array.
     * @param firstIndex The first index of the range.
     * @param lastIndex The last index of the range.
     * @return The median, or 0 for an empty range.
     */
    public static 
            float medianOfRange(float[] array,int arrayLength,int firstIndex,int lastIndex) {
        float median = 0f;
        // Equals lastIndex-firstIndex+1. Example: indexes 3 to 6 give 4 values and the mean of
        // elements 4 and 5.
        int arraySliceLength = arrayLength-firstIndex-(arrayLength-1-lastIndex);
        if(arraySliceLength>=2) {
            if((arraySliceLength &1)==0)//even count
                median = (array[firstIndex+(arraySliceLength-1)/2] +
                          array[firstIndex+(arraySliceLength-1)/2+1])/2;
            else
                median = array[firstIndex+(arraySliceLength-1)/2];
        } else if(arraySliceLength==2)
            median = (array[firstIndex]+array[1+firstIndex])/2;
        else if(arraySliceLength==1)
            median = array[firstIndex];
        
        return median;
    }

    /**
     * Replaces each zero whose neighbours are both positive by the mean of
     * the neighbours.
     * @param array The values.
     * @param arrayLength The number of values to consider.
     */
    public static 
            void interpolateZeros(float[] array, int arrayLength) {
        // Works left to right in place and never changes the end elements. Runs of two or more
        // zeros stay, because each zero has a zero neighbour when checked: 5, 0, 0, 7 is
        // unchanged.
        for (int k=1;k<arrayLength-1;k++) {
            if (array[k]==0f) {
                float previous = array[k-1];
                float next = array[k+1];
                if (previous>0f && next>0f)
                    array[k]=(previous+next)/2f;
            }
        }
    }
    
    @Override
    public void run(){
        final int clipIterations=3;
        final int lncClipIterations=10;
        float[] samples = null;
        WritableRaster raster=null;
        int sampleArrayLb;
        int cropXMin,cropXMax,cropYMin,cropYMax;
        
        if(owner.imageAvailable)
            raster = ((BufferedImage)owner.data[1]).getRaster();
        else
            samples = owner.positions;
        // The whole buffer length is sorted and clipped, whatever the box size; the same buffer is
        // reused for every band.
        sampleArrayLb = values.length;
        float[] bandValues = values;
        
        cropXMin=cropRect[0];
        // Box upper bounds are exclusive; the copy takes inclusive ones.
        cropXMax=cropRect[1]-1;
        cropYMin=cropRect[2];
        cropYMax=cropRect[3]-1;

        for(int band = 0; band<owner.numberBands; band++){
            boolean allZero;
            if(owner.imageAvailable){
                allZero = RegionCopier.copyRegionAllZero(cropXMin,cropXMax,cropYMin,cropYMax,
                                                       raster,band,bandValues);
            }else // called with numeric data
                allZero = RegionCopier.copyIndexedRegionAllZero(cropXMin,cropXMax,
                                            cropYMin,cropYMax,owner.width,samples,bandValues);
                        
            // An all-zero band gives 0 and the later bands of this box are still computed.
            if(allZero){
                lokationHelper[band][index]=0f;
                continue;
            }
            
            float result;
            // Both LNC queries fill isolated zeros and clip up to 10 times; other queries clip up
            // to 3 times without filling.
            if(owner.query.equals("lokationForLNC")){
                interpolateZeros(bandValues,sampleArrayLb);
                result = clippedScale(bandValues, sampleArrayLb, lncClipIterations, minWindowSide);
                lokationHelper[band][index]=result;
            } else if(owner.query.equals("lokationForLNCRejection")) {
                interpolateZeros(bandValues,sampleArrayLb);
                result = clippedScale(bandValues, sampleArrayLb, lncClipIterations, minWindowSide);
                lokationHelper[band][index]=result;
            }else{
                result = clippedScale(bandValues, sampleArrayLb, clipIterations, minWindowSide);
                lokationHelper[band][index]=result;
            }
        }
    }
}
