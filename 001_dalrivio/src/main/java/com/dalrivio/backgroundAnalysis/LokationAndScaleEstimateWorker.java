package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.SampleFilter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Estimates the lokation and, unless disabled, the scale of an image or of a
 * one-dimensional data set. The data is divided into boxes whose statistics
 * are calculated in parallel; the result for each band is the median over
 * the boxes.
 */
public class LokationAndScaleEstimateWorker implements Callable {
/**
  * The number of elements in the array of kept results.
  */
public static final int dataArrayLength=13;

/**
  * Creates a worker for an image (imageData[1] holds a BufferedImage) or,
  * if imageData is null, for numeric data of the given width and height.
  */
public LokationAndScaleEstimateWorker(final Object[] imageData,final float[] numericData,
        final String query,final String queryCode,
        final boolean keepResults,final int minWindowSide,
        final int dataWidth,final int dataHeight,
        final boolean scaleFromFurnishedBoxes,final int boxSpacing,
        final int[][] furnishedBoxes,final boolean boxPlanningFlag){
    data=imageData;
    this.query=query;
    this.queryCode=queryCode;
    this.keepResults=keepResults;
    this.minWindowSide=minWindowSide;
    
    // imageData[1] must be a BufferedImage, and numericData is then ignored. Without an image the
    // numeric data is read as one band of dataWidth by dataHeight values.
    if(imageData!=null){
        imageAvailable=true;
        positions=null;
        width=((BufferedImage)imageData[1]).getWidth();
        height=((BufferedImage)imageData[1]).getHeight();
        numberBands= ((BufferedImage)imageData[1]).getRaster().getNumBands();
    } else{
        imageAvailable=false;
        positions=numericData;
        width=dataWidth;
        height=dataHeight;
        numberBands=1;
    }
    
    this.scaleFromFurnishedBoxes=scaleFromFurnishedBoxes;
    this.boxSpacing=boxSpacing;
    this.boxPlanningFlag=boxPlanningFlag;
    this.furnishedBoxes=furnishedBoxes;
}

/**
 * Estimates the lokation and, unless disabled, the scale of the data in
 * boxes processed in parallel.
 * @return The lokations per band in the first row and the scales per band,
 * or null, in the second; null if the calculation was interrupted.
 */
public double[][] compute(){
    // A fresh array on each call; when keepResults is false, output keeps whatever it held before.
    if(keepResults)
        output = new Object[dataArrayLength];
    
    double[][] fieldBackground=new double[2][numberBands];
    int[][] parallelogram;
    int firstXStartpoint,firstYStartpoint;
    int submissionsPerBatch;
    List<?> lokationMeanTuple,scaleMeanTuple;
    
    // With furnished boxes there is no grid: start points and side are -1, all boxes go in one
    // batch, and only 4 remaining samples are needed per box.
    if(furnishedBoxes!=null){
        parallelogram=furnishedBoxes;
        EstimateScheduler.prepareBoxes(furnishedBoxes);
        firstXStartpoint=-1;
        firstYStartpoint=-1;
        submissionsPerBatch=furnishedBoxes.length;
        lokationMeanTuple=EstimateScheduler.lokationCenters;
        scaleMeanTuple=EstimateScheduler.scaleCenters;
        parallelogramSide=-1;
        lokationCalculatorBoxStartpoint=4;
    }else{
        Object[] parallelBoxesTuple=
          EstimateScheduler.planBoxes(width,height,minWindowSide,boxSpacing,boxPlanningFlag);
        parallelogram=(int[][])parallelBoxesTuple[0];
        firstXStartpoint=(int)parallelBoxesTuple[1];
        firstYStartpoint=(int)parallelBoxesTuple[2];
        parallelogramSide=(int)parallelBoxesTuple[3];
        // Example: a box side of 64 gives 1024 for the LNC queries, the same as the default; a
        // side of 128 gives 4096.
        lokationCalculatorBoxStartpoint=1024;
        // LNC modes need a quarter of the box area
        if(query.equals("lokationForLNC") ||
                query.equals("lokationForLNCRejection"))
            lokationCalculatorBoxStartpoint =
                (int)(parallelogramSide*parallelogramSide*0.25f);
        submissionsPerBatch = EstimateScheduler.stepFor(parallelogramSide);
        lokationMeanTuple=EstimateScheduler.defaultCenters;
        scaleMeanTuple=EstimateScheduler.defaultScaleCenters;
    }

    // This is the number of boxes; locationsArray holds one value per band and box.
    int pixelCount = parallelogram.length;

    float[][] locationsArray = new float[numberBands][pixelCount];
    
    // calculate lokation for all boxes, one batch at a time
    for(int processedBoxes=0;processedBoxes<pixelCount;processedBoxes+=submissionsPerBatch){
        int limitXIndex=submissionsPerBatch;
        if(processedBoxes+submissionsPerBatch>pixelCount)
            limitXIndex=pixelCount-processedBoxes;
        final List<Future<?>> allSubmittedFutures = new ArrayList<>();
        for(int xIndex=0;xIndex<limitXIndex;xIndex++){
            int currentPixel=processedBoxes+xIndex;
            allSubmittedFutures.add(AstroPixelProcessor.tertiaryExecutor.submit(
              new CalculateLokationInCropWorker(this,currentPixel,parallelogram[currentPixel],
                      (float[])lokationMeanTuple.get(xIndex),lokationCalculatorBoxStartpoint,
                      locationsArray)));
        }
        // Interruption, cancellation or a failure cancels the rest of the batch and returns null;
        // a failure also leaves the calling thread interrupted.
        for(var f : allSubmittedFutures){
            if(f!=null){
                try {
                    f.get();
                } catch (InterruptedException w) {
                    Thread.currentThread().interrupt();
                } catch (final CancellationException w) {
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException w) {
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(w,"CalculateLokationInCropWorker");
                }
                if (Thread.currentThread().isInterrupted()) {
                    for(var f1 : allSubmittedFutures)
                        if (f1 != null && !f1.isDone())
                            f1.cancel(true);
                    return null;
                }
            }
        }
    }

    // the results of the calculation have been stored in the array
    double[] dl;
    // Boxes whose result is 0 are left out of the median; a band without any positive box result
    // gets 0.
    dl = medianLokation(locationsArray);
    
    if(keepResults){
        int j=0;
        // Boxes are xMin, xMax, yMin, yMax with exclusive upper bounds; a box from x 0 to 64 has
        // center x 32.
        final int[][] centers = new int[parallelogram.length][2];
        for(int[] parallelogram1 : parallelogram){
            centers[j][0] = parallelogram1[0]+
                            (parallelogram1[1]-parallelogram1[0])/2;
            centers[j++][1] = parallelogram1[2]+
                            (parallelogram1[3]-parallelogram1[2])/2;
        }
        output[0] = centers;
        // Needs at least one band.
        double[][] lokations = new double[locationsArray.length][locationsArray[0].length];
        for(int i=0;i<locationsArray.length;i++){
            for(int n=0;n<locationsArray[0].length;n++)
                lokations[i][n] = locationsArray[i][n];
        }

        // Layout: 0 centers, 1 lokations, 2 scales, 3 and 4 first start points, 5 and 6 box side,
        // 7 and 8 lower corner of the first box, 9 and 10 upper bounds of the last box, 11
        // lokation medians, 12 scale medians.
        output[1] = lokations;
        output[3] = firstXStartpoint;
        output[4] = firstYStartpoint;
        output[5] = parallelogramSide;
        output[6] = parallelogramSide;
        output[7] = parallelogram[0][0];
        output[8] = parallelogram[0][2];
        output[9] = parallelogram[parallelogram.length-1][1];
        output[10] = parallelogram[parallelogram.length-1][3];
        output[11] = dl;
    }
    
    double[] scaleMedians = null;
    // With scaleFromFurnishedBoxes the scale pass is skipped: row 1 of the result is null, and
    // output entries 2 and 12 stay null.
    if(!scaleFromFurnishedBoxes) {
        float[][] scaleBand = new float[numberBands][pixelCount];
        
        for(int processedBoxes=0;processedBoxes<pixelCount;processedBoxes+=submissionsPerBatch){
            int limitXIndex=submissionsPerBatch;
            if(processedBoxes+submissionsPerBatch>pixelCount)
                limitXIndex=pixelCount-processedBoxes;
            final List<Future<?>> allSubmittedFutures = new ArrayList<>();
            for(int xIndex=0;xIndex<limitXIndex;xIndex++){
                int currentPixel=processedBoxes+xIndex;
                // The scale pass uses the same batching and the same buffer reuse as the lokation
                // pass, and also receives the band lokation medians.
                allSubmittedFutures.add(AstroPixelProcessor.tertiaryExecutor.submit(
                  new BackgroundScaleWorker(this,dl,currentPixel,parallelogram[currentPixel],
                        (float[])lokationMeanTuple.get(xIndex),
                        (float[])scaleMeanTuple.get(xIndex),
                  lokationCalculatorBoxStartpoint,locationsArray,scaleBand)));
            }
            for(var f : allSubmittedFutures){
                if(f!=null){
                    try {
                        f.get();
                    } catch (InterruptedException w) {
                        Thread.currentThread().interrupt();
                    } catch (final CancellationException w) {
                        Thread.currentThread().interrupt();
                    } catch (final ExecutionException w) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(w,"CalculateScaleInCropWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for(var f1 : allSubmittedFutures)
                            if (f1 != null && !f1.isDone())
                                f1.cancel(true);
                        return null;
                    }
                }
            }
        }
        // A band with no value passing the filter gets 0.
        scaleMedians = medianScale(scaleBand);

        if(keepResults){
            double[][] scales = new double[scaleBand.length][scaleBand[0].length];
            for(int i=0;i<scaleBand.length;i++){
                for(int n=0;n<scaleBand[0].length;n++)
                    scales[i][n] = scaleBand[i][n];
            }
            output[2] = scales;
            output[12] = scaleMedians;
        }
    }
    fieldBackground[0] = dl;
    fieldBackground[1] = scaleMedians;
    return fieldBackground;
}

private Object[] output;

public Object[] getResults() {
    return output;
}

public void clearResults() {
    output=null;
}

/**
 * Collects the values that are not NaN and greater than 1E-6.
 *
 * @return The array itself if all values qualify, a new array with the
 * qualifying values if only some do, or null if none do.
 */
private static float[] positiveValues(float[] array){
    float[] validPixels;
    int sum=0;
    int arrayLength=array.length;
    for(int j1 = 0; j1 <arrayLength; j1++){
        if(!Float.isNaN(array[j1])){
            if(array[j1]>1E-6)
                sum++;
        }
    }
    // Counted first, then copied into an array of exactly that size. When every value qualifies
    // the input itself is returned, not a copy.
    if(sum>0 && sum!=array.length){
        validPixels = new float[sum];
        sum=0;
        for(int j1 = 0; j1 <arrayLength; j1++){
            if(!Float.isNaN(array[j1])){
                if(array[j1]>1E-6)
                    validPixels[sum++]=array[j1];
            }
        }
    }
    else if(sum>0 && sum==array.length)
        validPixels = array;
    else validPixels=null;
    
    return validPixels;
}

/**
 * Find the median value of each image channel.
 * @return An array of the median values.
 */
public double[] medianLokation(float[][] fullBandData){
    // take median of the positive values
    float temp1[];
    double w[] = new double[fullBandData.length];
    for(int u=0;u<fullBandData.length;u++){
        float[] paddedBandData = fullBandData[u];
        temp1 = positiveValues(paddedBandData);
        if(temp1==null)
            w[u]=0;
        else
            w[u] = Statistics.median(temp1,true);
    }
    return w;
}

/**
 * Find the median of the filtered values of each image channel.
 * @return An array of the median values.
 */
public double[] medianScale(float[][] fullBandData){
    float temp1[];
    double w[] = new double[fullBandData.length];
    for(int u=0;u<fullBandData.length;u++){
        temp1 = SampleFilter.filterValid(fullBandData[u]);
        if(temp1==null)
            w[u]=0;
        else
            w[u] = Statistics.median(temp1,true);
    }
    return w;
}

@Override
public Object call() {
    return compute();
}

final Object[] data;
final float[] positions;
final String query;
final String queryCode;
private final boolean scaleFromFurnishedBoxes;
final int width,numberBands;
private final int height,minWindowSide,boxSpacing;
final boolean imageAvailable;
private final boolean keepResults,boxPlanningFlag;
private int parallelogramSide;
private int lokationCalculatorBoxStartpoint;
private final int[][] furnishedBoxes;

}
