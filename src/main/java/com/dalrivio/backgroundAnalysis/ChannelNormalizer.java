/*
 * Computes the median of an array of samples and a biweight midvariance spread around it, as a
 * Callable so it can run on an executor. The owning worker's isCancelled is checked between steps,
 * and null means cancellation. Absolute deviations are sorted in a static scratch array on
 * FlatFieldWorker that is reallocated only when the sample count changes.
 */
package com.dalrivio.backgroundAnalysis;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

class ChannelNormalizer implements Callable{
    
    /**
     * Sorted in place by computeStatistics, so the caller's array loses its original order.
     */
    private double [] values;
    final FlatFieldWorker worker;
    
    ChannelNormalizer(FlatFieldWorker destructable,double [] values){
        // Only the worker is checked for null.
        Objects.requireNonNull(destructable);
        worker = destructable;
        
        this.values = values;
    }
    
    //returns the median and a biweight midvariance estimate of the spread; sorts the input in place
    public double [] computeStatistics(){
        if (worker.isCancelled()){
            return null;
        }
        
        Arrays.parallelSort(values);
        
        if (worker.isCancelled()){
            return null;
        }
        
        int centerIndex;
        int valLength = values.length;
        
        double kMedian = 0;
        
        // centerIndex is (n - 1) / 2, so n = 4 averages indices 1 and 2 and n = 5 takes index 2.
        // Empty input leaves the median at 0.
        if (valLength >= 2) {
            // if even number of items, average the two center values
            if ((valLength & 1) == 0){
                centerIndex = (valLength-1)/2;
                kMedian=(values[centerIndex]+values[centerIndex+1])/2;
            }else{
                centerIndex = (valLength-1)/2;
                kMedian=values[centerIndex];
            }
        }else if (valLength == 2){
            kMedian=(values[0]+values[1])/2;
        }else if (valLength == 1){
            kMedian=values[0];
        }

        if (worker.isCancelled()){
            return null;
        }

        //median absolute deviation
        double absDev = 0;

        if (valLength == 0){
            absDev = 0;
        } else {
            if (FlatFieldWorker.cachedBuffer == null){
                FlatFieldWorker.cachedBuffer = new double[valLength];
            }else if (FlatFieldWorker.cachedBuffer.length != valLength){
                FlatFieldWorker.cachedBuffer = null;
                FlatFieldWorker.cachedBuffer = new double[valLength];
            }

            // Deviation of each sample from the median. The median of these values is the MAD that
            // scales u below.
            for (int deviationIndex = 0; deviationIndex < valLength; deviationIndex++){
                FlatFieldWorker.cachedBuffer[deviationIndex] = Math.abs(values[deviationIndex]-kMedian);
            }

            if (worker.isCancelled()){
                return null;
            }

            Arrays.parallelSort(FlatFieldWorker.cachedBuffer);

            if (worker.isCancelled()){
                return null;
            }

            if (valLength >= 2) {
                // if even number of items, average the two center values
                if ((valLength & 1) == 0){
                    centerIndex = (valLength-1)/2;
                    absDev=(FlatFieldWorker.cachedBuffer[centerIndex]+FlatFieldWorker.cachedBuffer[centerIndex+1])/2;
                }else{
                    centerIndex = (valLength-1)/2;
                    absDev=FlatFieldWorker.cachedBuffer[centerIndex];
                }
            }else if (valLength == 2){
                absDev=(FlatFieldWorker.cachedBuffer[0]+FlatFieldWorker.cachedBuffer[1])/((double)2);
            }else if (valLength == 1){
                absDev=FlatFieldWorker.cachedBuffer[0];
            }
        }
        
        if (worker.isCancelled()){
            return null;
        }

        int n = valLength;
        double num = 0.0;
        double denom = 0.0;

        for (int i = 0; i < n; i++)
        {
            if (worker.isCancelled()){
                return null;
            }

            double p = values[i] - kMedian;
            // Samples with |u| of 1 or more, meaning at least 9 MADs from the median, get d = 0
            // and add nothing. With median 100 and MAD 2, values from 118 up and from 82 down are
            // excluded.
            double u = p/(9.0*absDev);
            double u2 = u*u;
            double v = (1.0-u2);
            double v2 = (1.0-5.0*u2);
            double d;
            if (Math.abs(u) < 1.0)
            {
                d = 1.0;
            }
            else
            {
                d = 0.0;
            }
            num = num+d*p*p*v*v*v*v;
            denom = denom+d*v*v2;
        }

        // Equals sqrt(n*num)/|denom|.
        double sigmaEstimate = Math.sqrt((n*num)/(denom*denom));
        
        if (worker.isCancelled()){
            return null;
        }

        double [] meanAndSigma = new double[2];
        meanAndSigma[0] = kMedian;
        meanAndSigma[1] = sigmaEstimate;

        // NaN arises when the MAD is 0: u is then NaN or infinite, and d times such a term is NaN.
        // It also arises for empty input, which gives 0/0. Both cases report a spread of 0.
        if (Double.isNaN(meanAndSigma[1])){
            meanAndSigma[1] = 0;
        }
        
        return meanAndSigma;
    }

    @Override
    public Object call(){
        return computeStatistics();
    }
}
