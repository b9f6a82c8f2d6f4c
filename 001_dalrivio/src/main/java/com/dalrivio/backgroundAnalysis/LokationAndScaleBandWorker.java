package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Objects;

/**
 * A runnable class to process the pixels of one band. The samples of the band
 * are copied into a one-dimensional array and sorted; the lokation is stored
 * in the owner's results and, unless only the lokation is wanted, the scale
 * selected by the owner's scale mode as well.
 */
public class LokationAndScaleBandWorker implements Runnable{
    /**
     * The worker that created this one and receives the results.
     */
    final LokationAndScaleCalculatorWorker owner;
    
    /**
     * Buffer for the samples of the band.
     */
    private final float[] samples;
    
    /**
     * The band to be analyzed.
     */
    private final int band;
    private final WritableRaster raster;
    
    /**
     * Initializes a LokationAndScaleBandWorker object.
     */
    LokationAndScaleBandWorker(final LokationAndScaleCalculatorWorker owner,
                               final WritableRaster r,
                               final float[] paddedSamples,final int b){
        this.owner=Objects.requireNonNull(owner);
        raster=r;
        samples = paddedSamples;
        band=b;
    }
       
    @Override
    public void run(){
        int lowGravityZone;
        int highGravityZone;
        int initialPixelCount,initialSafeCount,initialCenterIndex;
        
        // Fills the buffer with the whole band. All later statistics use samples.length, not
        // width*height, so the buffer length decides how many elements are sorted.
        raster.getSamples(0,0,owner.width,owner.height,band,samples);
        initialPixelCount = samples.length;
        
        initialSafeCount = initialPixelCount-1+1;
        if(owner.mode.equals("lokationForNormalizationMap")){
            float[] lokationCalculatorTuple = lokationStats(samples,initialPixelCount);
            // Indexes come back as floats; adding 0.25 before truncation keeps a value lying just
            // below an integer from dropping to the one below. When no positive value precedes the
            // last element, the center index is 0.
            lowGravityZone = (int)(lokationCalculatorTuple[1]+0.25f);
            highGravityZone = (int)(lokationCalculatorTuple[2]+0.25f);
            initialCenterIndex = (int)(lokationCalculatorTuple[3]+0.25f);
            owner.results[0][band]=lokationCalculatorTuple[0];
        }else{
            float[] tempTuple = scaleStats(samples,initialPixelCount);
            lowGravityZone = (int)(tempTuple[1]+0.25f);
            highGravityZone = (int)(tempTuple[2]+0.25f);
            initialCenterIndex = (int)(tempTuple[3]+0.25f);
            owner.results[0][band]=tempTuple[0];
        }

        // Keeps the upper index within the buffer.
        if(highGravityZone>initialPixelCount-1)
            highGravityZone=initialPixelCount-1;
        // Checked between the two steps; the lokation of this band is already stored by then.
        if (Thread.currentThread().isInterrupted())// user canceled calculation
            return;
        
        // Row 1 is left unchanged, 0 in a new results array, when only the lokation is wanted or
        // the scale mode matches none of the cases below.
        if(!owner.locationOnly){
            if(owner.scaleMode.equals(AstroPixelProcessor.scaleEstimators[0])){
                owner.results[1][band] = averageSemideviation(samples,lowGravityZone,
                            highGravityZone,initialCenterIndex);
            }else if(owner.scaleMode.equals(AstroPixelProcessor.scaleEstimators[1]))
                owner.results[1][band] = biweightMidvariance(samples,lowGravityZone,
                            highGravityZone,initialCenterIndex);
            else if (owner.scaleMode.equals("scaleForNormalizationMap")) {
                // Spread about the lokation just stored, over the index range left by the
                // statistics step.
                owner.results[1][band] = rmsDeviationAround(samples,lowGravityZone,
                                    highGravityZone,owner.results[0][band]);
            } else if (owner.scaleMode.equals("scaleNegativeSideForBlackPointCalculation")) {
                // With lokation 0 (no positive value before the last element) the center index is
                // 0, so the spread is taken above element 0 instead.
                if(owner.results[0][band]!=0)
                    owner.results[1][band] = madRange(samples,lowGravityZone,initialCenterIndex);
                else
                    owner.results[1][band] = upperMadRange(samples,initialCenterIndex,highGravityZone);
            }  
        }
    }

    /**
     * Sorts the values and takes the median of those between the first
     * positive value and the last value that is not NaN.
     * @param   values  An array of pixel values.
     * @param   numberValues The number of elements in the input array.
     * @return  An array of four floats with the median, the first and last
     * index of the range and its central index.
     */
    private static float[] lokationStats(float[] values, int numberValues){
        int centralIndex;
        float centralTendency;
        float[] returnTuple = new float[4];
        // Sorts the caller's buffer in place. Arrays.parallelSort puts NaN after all numbers, so
        // NaNs collect at the top end.
        Arrays.parallelSort(values);
        
        // locate the index of the first positive element, if any, and the last index
        int firstNonzeroIndex=0;
        int lastIndex=numberValues-1;
        // If nothing is positive the loop ends at the last index, which triggers the early return
        // below; NaN > 0 is false, so NaNs never count as positive.
        for(int ux = 0; ux<numberValues; ux++){
            firstNonzeroIndex = ux;
            if(values[ux]>0)
                break;
        }
        
        // no positive element before the last one: lokation 0
        if(firstNonzeroIndex==lastIndex) {
            // Index 3 stays 0 in this case.
            returnTuple[0] = 0;
            returnTuple[1] = firstNonzeroIndex;
            returnTuple[2] = lastIndex;
            return returnTuple;
        }
        // move to the last value that is not NaN
        for(int ux = numberValues-1; ux>=0; ux--){
            lastIndex = ux;
            if(!Float.isNaN(values[ux]))
                break;
        }
        
        // values has been sorted, lower to higher, therefore the
        // value at centralIndex is the median of valid values.
        int validElements = lastIndex - firstNonzeroIndex + 1;
        // Example: firstNonzeroIndex 10 and lastIndex 19 give 10 valid values and centralIndex 14;
        // medianRange then averages elements 14 and 15.
        centralIndex = firstNonzeroIndex + (validElements-1)/2;
        centralTendency = medianRange(values,validElements,centralIndex);
        returnTuple[0] = centralTendency;
        returnTuple[1] = firstNonzeroIndex;
        returnTuple[2] = lastIndex;
        returnTuple[3] = centralIndex;

        return returnTuple;
    }
    
    /**
     * Sorts the values and narrows the range of valid values step by step to
     * within three minimal semideviations of its median, until the median
     * no longer changes or too few values remain.
     * @param   values  An array of pixel values.
     * @param   numberValues The number of elements in the input array.
     * @return  An array of four floats with the median, the first and last
     * index of the range and its central index.
     */
    private static float[] scaleStats(float[] values, int numberValues){
        float[] returnTuple = new float[4];
        // In-place sort; NaNs end up above all numbers.
        Arrays.parallelSort(values);
        
        int firstIndex=0;
        int lastIndex=numberValues-1;
        for(int ux = 0; ux<numberValues; ux++){
            firstIndex = ux;
            if(values[ux]>0)
                break;
        }
        
        if(firstIndex==lastIndex) {
            returnTuple[0] = 0;
            returnTuple[1] = firstIndex;
            returnTuple[2] = lastIndex;
            return returnTuple;
        }
        for(int ux = numberValues-1; ux>=0; ux--){
            lastIndex = ux;
            if(!Float.isNaN(values[ux]))
                break;
        }
        
        // stop narrowing when fewer than 1% of the values, but at least 8192, remain
        int boxValue = (int)(0.01*(lastIndex-firstIndex+1));
        // Example: 4,000,000 valid values give 40,000; 500,000 give 5,000, which is raised to
        // 8192.
        if(boxValue<8192)
            boxValue=8192;
        
        float previousMedian = 0.0f;
        for(int k=0;k<100;k++){
            // coarse steps in the first iterations
            int chunkSize;
            if(k<3)
                chunkSize = 100;
            else
                chunkSize = 10;
            int numberPixels = lastIndex-firstIndex+1;
            // Checked before narrowing, so the last narrowing may leave fewer than boxValue
            // values, and the final median is taken over that smaller range.
            if(numberPixels<boxValue)
                break;
            int centralIndex = firstIndex+(numberPixels-1)/2;
            float algebraicMedian = medianRange(values,numberPixels,centralIndex);
            float beta = minSemideviation(values,algebraicMedian,
                                          firstIndex,lastIndex,centralIndex);
            // Seeding with 1.1 times the median makes the first relative change about 0.09, so the
            // convergence test never stops the first iteration.
            if(k==0)
                previousMedian = algebraicMedian*1.1f;
            
            // Example: median 100 and minimal semideviation 5 keep values between 85 and 115.
            beta = 3.0f*beta;
            float highLimit = algebraicMedian+beta;
            float lowLimit = algebraicMedian-beta;
            
            // go through the upper half from high to low to find the
            // first element less than the limit
            for(int index=lastIndex;index>centralIndex;index-=chunkSize){
                if(values[index]<highLimit){
                    lastIndex = index;
                    break;
                }
            }
            for(int index=firstIndex;index<=centralIndex;index+=chunkSize){
                if(values[index]>lowLimit){
                    firstIndex = index;
                    break;
                }
            }
            // When previousMedian is 0 the quotient is NaN or infinite, the test fails and the
            // loop continues.
            if(Math.abs(previousMedian-algebraicMedian)/previousMedian
                    <LokationAndScaleCalculatorWorker.epsilon)
                break;
            previousMedian = algebraicMedian;
        }
        
        int numberPixels = lastIndex-firstIndex+1;
        int centralIndex = firstIndex+(numberPixels-1)/2;
        returnTuple[0] = medianRange(values,numberPixels,centralIndex);
        returnTuple[1] = firstIndex;
        returnTuple[2] = lastIndex;
        returnTuple[3] = centralIndex;
        return returnTuple;
    }
    
    /**
     * Calculates the rms deviation of data from a given value.
     * The sum of the squares is divided by the number of elements in the range.
     * @param values The values to be analyzed.
     * @param firstIndex The first index value to be considered.
     * @param lastIndex The last index value to be considered.
     * @param centralValue The value about which the squared sum is 
     * to be taken.
     * @return The square root of the mean of the squared differences between
     * the values in the range and the given value.
     */
    private static 
      float rmsDeviationAround(float[] values,int firstIndex,int lastIndex,
                                                        double centralValue){
        // Accumulated in double to limit rounding over many terms.
        double sqSum = 0;
        // number of values includes firstIndex and lastIndex indexes
        int numberValues = lastIndex-firstIndex+1;
        for(int n=firstIndex;n<=lastIndex;n++){
            double digit = centralValue-values[n];
            sqSum = sqSum + digit*digit;
        }
        
        // Example: values 1, 2, 3 about 2 give sqrt(2/3), about 0.816. An empty range gives NaN.
        sqSum = sqSum * (1.0/numberValues);
        return (float)Math.sqrt(sqSum);
    }

    /**
     * Calculates 1.4826 times the difference between the value at the last
     * index and the median of the range below it.
     * @param values A sorted array of float values.
     * @param firstIndex The lowest index of the range.
     * @param lastIndex The highest index of the range.
     * @return The scaled difference.
     */
    private static float madRange(float[] values, int firstIndex,int lastIndex){
        // Example: firstIndex 0 and lastIndex 10 give numberValues 10 and coreRegion 4, so the
        // result is 1.4826*(values[10]-values[4]). 1.4826 scales a median absolute deviation to
        // the standard deviation of a normal distribution.
        int numberValues = lastIndex-firstIndex;
        
        float norm = 1.48260f;
        float temp;
        int coreRegion = (numberValues-1)/2;
        float algebraicMedian = values[firstIndex+coreRegion];
        temp = norm*(values[lastIndex]-algebraicMedian);
        return (temp);
    }
    
    /**
     * Calculates 1.4826 times the difference between the median of the range
     * above the first index and the value at the first index.
     * @param values A sorted array of float values.
     * @param firstIndex The lowest index of the range.
     * @param lastIndex The highest index of the range.
     * @return The scaled difference.
     */
    private static 
             float upperMadRange(float[] values,int firstIndex,int lastIndex){
     
        // Example: firstIndex 0 and lastIndex 9 give coreRegion 11, so element 6 is used as the
        // median.
        int coreRegion = lastIndex-firstIndex+2;
        float algebraicMedian = values[firstIndex+1+(coreRegion-1)/2];
        float temp = 1.48260f*(algebraicMedian-values[firstIndex]);
        return temp;
    }
    
    /**
     * Calculates the smaller of the upper and the lower semideviation of the
     * values about the median, each taken as 1.4826 times the distance between
     * the median and the median of that side.
     * @param values A sorted array of float values.
     * @param median The median of the range.
     * @param lowIndex The lowest index of the range.
     * @param highIndex The highest index of the range.
     * @param medianIndex Index of the median
     * @return The smaller semideviation.
     */
    public static 
      float minSemideviation(float[] values,float median,int lowIndex, 
                             int highIndex,int medianIndex){
        int upperElements,lowerElements;
        // Example: lowIndex 0, medianIndex 10 and highIndex 20 take elements 16 and 4 as the side
        // medians. Enough elements must lie on each side of the median for these indexes to stay
        // inside the range.
        upperElements = (highIndex-medianIndex+1)/2;
        float oneSideMedian = values[medianIndex+1+upperElements];
        float upperMadRange = 1.4826f*(oneSideMedian-median);
        
        lowerElements = (medianIndex-lowIndex-1)/2;
        oneSideMedian = values[lowIndex+lowerElements];
        float lowerMadRange = 1.4826f*(median-oneSideMedian);
        if(upperMadRange<lowerMadRange)
            lowerMadRange=upperMadRange;
        median=lowerMadRange;
        return median;
    }
    
    /**
     * Calculates the median of the values, averaging the two central
     * elements for an even element count.
     * @param values A sorted array of float values.
     * @param elementCount The number of elements in the range.
     * @param medianIndex Index of the median element, or, for arrays of even
     * length, the lower median element
     * @return The median.
     */
    public static float medianRange(float[] values, int elementCount,int medianIndex){
        float algebraicMedian;
        // Example: 4 elements with medianIndex 1 give the mean of elements 1 and 2.
        if((elementCount & 1)==0){// even element count
            algebraicMedian = 
              (values[medianIndex]+values[medianIndex+1])/2.0f;
        }else{
            algebraicMedian = values[medianIndex];
        }
        return algebraicMedian;
    }
    
    /**
    * Finds the dispersion of the values about the lokation, taking half the
    * sum of the upper and lower semideviation.
    * @param values A sorted array of float values.
    * @param firstIndex The lowest index of the range.
    * @param lastIndex The highest index of the range.
    * @param centralIndex The index of the median.
    * @return The number described, or 0 if fewer than 4096 values are in the range.
    */
    private static 
    float averageSemideviation(float[] values,
                int firstIndex,int lastIndex,int centralIndex){
        // Below 4096 values 0 is returned; biweightMidvariance then returns 0 as well.
        if(lastIndex-firstIndex+1<4096)
            return 0.0f;
        float algebraicMedian = values[centralIndex];
        // Example: firstIndex 0, centralIndex 10 and lastIndex 20 use elements 16 and 4, as
        // minSemideviation does.
        float positiveSide0 = 1.4826f*(values[centralIndex+1+(lastIndex-centralIndex+2-1)/2]
                                       -algebraicMedian);
        return (1.4826f*(algebraicMedian-values[firstIndex+(centralIndex-firstIndex-1)/2])
                +positiveSide0)/2.0f;
    }

    /**
     * Finds the biweight midvariance of the array.
     * @param values An array of floating-point values.
     * @param firstIndex First index of the range to use for the calculation.
     * @param lastIndex The last index of the range to use for the calculation.
     * @param centralIndex The median of the range.
     * @return The biweight midvariance, or 0 if it cannot be calculated.
     */
    public static 
       float biweightMidvariance(float[] values,int firstIndex,int lastIndex, 
                                                          int centralIndex){
        int elementCount = lastIndex - firstIndex + 1;
        if (elementCount < 4096)
             return 0.0f;
        float median = values[centralIndex];
        float semideviation = averageSemideviation(values,firstIndex,lastIndex,centralIndex);
        if (semideviation == 0.0f)
           return 0.0f;

        // Values 9 or more semideviations from the median get weight 0.
        float j = 1.0f/(9*semideviation);// reciprocal of normalizing factor

        /* Estimate weighted standard deviation */
        
        double bigSum,smallSum;      
        // Kept in double; each term is weighted by (1-Z²)^4 in bigSum and by (1-Z²)(1-5Z²) in
        // smallSum.
        bigSum=smallSum = 0.0;
        for(int k = firstIndex; k <= lastIndex; k++){
            float deviation = values[k]-median;
            float Z = deviation*j;
            float Z2 = Z*Z;
            if(Z2<1){
                float O = 1.0f - Z2;
                float O2 = O*O;
                bigSum = bigSum+deviation*deviation*(O2*O2);
                smallSum = smallSum + O*(1-5*Z2);
            }
        } 
        // The result is sqrt(elementCount*bigSum)/|smallSum|, the square root of the biweight
        // midvariance.
        smallSum = 1.0/(smallSum * smallSum);
        bigSum = elementCount * bigSum * smallSum;
        return (float)Math.sqrt(bigSum);
    }
}
