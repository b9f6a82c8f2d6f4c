/*
 * Thins the star list held on the analysis data when detections exceed the configured limit,
 * spreading the kept stars over a 3x3 grid of image slices. A first pass copies each live star
 * record into a fixed-capacity bucket for its slice. A deficiency tally then raises the per-slice
 * allowance when some slices run short, and each bucket is sorted by its index-5 value to fix a
 * threshold. A second pass over analysis.stars keeps, per slice, stars at or above the threshold
 * up to the allowance, and replaces every other row with an all-zero record. doInBackground runs
 * this, and done() logs the outcome.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground always returns null, so get() in done() is called only to
 * surface cancellation or a thrown exception.
 */
public class RemoveStarsThatAreTooCloseWorker extends SwingWorker{
    
    /**
     * Shared analysis state. This worker reads width, height, starLimit, detectedStars,
     * closeStarFilter, name, expectedCount and stars, and replaces discarded rows of stars in
     * place rather than building a new array.
     */
    final AnalysisData analysis;
        
    /**
     * Fails fast with NullPointerException on a null analysis, before the worker can be executed.
     */
    public RemoveStarsThatAreTooCloseWorker(AnalysisData analysis){
        
        this.analysis = Objects.requireNonNull(analysis);
        
    }
    
    /**
     * Returns null in every case; the result lives in analysis.stars. Rows whose index 0 is 0 are
     * treated as empty both here and by the final tally, so a discarded star disappears by being
     * replaced with a fresh all-zero row.
     */
    protected Void removeTooCloseStars(){
        
        if(analysis.closeStarFilter){
            
            // Filtering runs only when closeStarFilter is set and detectedStars is above
            // starLimit. Otherwise the method skips to the tally and log at the end, leaving stars
            // untouched.
            if((analysis.closeStarFilter && analysis.detectedStars > analysis.starLimit) || (analysis.closeStarFilter && analysis.detectedStars > analysis.starLimit)){
                
                // The image is split into sizeInt by sizeInt slices; the nine counters, buckets,
                // limits and thresholds below are written out for exactly 3.
                int sizeInt = 3;
                
                // Integer division sets the slice borders. With width 100, xSlice is 33, so x <=
                // 33 is the left column, 33 < x <= 66 the middle and x > 66 the right; remainder
                // pixels fall into the last column and row.
                int xSlice = (int)(analysis.width/sizeInt);
                int ySlice = (int)(analysis.height/sizeInt);
                
                // Each counter holds how many rows of its bucket are filled and never exceeds the
                // bucket capacity. In each name the first digit is the column and the second the
                // row, so star10Count is the middle column's top slice.
                int star00Count = 0;
                int star10Count = 0;
                int star20Count = 0;
                int star01Count = 0;
                int star11Count = 0;
                int star21Count = 0;
                int star02Count = 0;
                int star12Count = 0;
                int star22Count = 0;
                
                //Calculate how many stars should be in each slice
                int expectedStarCountPerSlice = (int)Math.ceil(analysis.starLimit/9.0);
                
                // starLimit/9.0 is rounded up. For example, 100 gives 12 and each bucket holds up
                // to 600 records. A starLimit from 1 to 9 gives 1.
                float[][] array00 = new float[expectedStarCountPerSlice*50][33];
                float[][] array10 = new float[expectedStarCountPerSlice*50][33];
                float[][] array20 = new float[expectedStarCountPerSlice*50][33];
                float[][] array01 = new float[expectedStarCountPerSlice*50][33];
                float[][] array11 = new float[expectedStarCountPerSlice*50][33];
                float[][] array21 = new float[expectedStarCountPerSlice*50][33];
                float[][] array02 = new float[expectedStarCountPerSlice*50][33];
                float[][] array12 = new float[expectedStarCountPerSlice*50][33];
                float[][] array22 = new float[expectedStarCountPerSlice*50][33];
                
                // First pass: each live record is copied into the bucket of its slice, chosen from
                // its stored coordinates; records whose index 0 is 0 are skipped.
                for(int i = 0; i < analysis.stars.length; i++){

                    //Check, if current array is not empty 
                    if(analysis.stars[i][0] != 0){

                        // Index 1 and 2 hold the x and y written by the probing step; the slice
                        // tests compare these floats with the integer slice borders.
                        float x = analysis.stars[i][1];
                        float y = analysis.stars[i][2];                    

                        //Sort star to corresponding array
                        if(x <= xSlice){
                            
                            //First row
                            if(y <= ySlice){
                                
                                // Once a bucket is full, a later star replaces its faintest
                                // record when it is brighter.
                                if(star00Count >= expectedStarCountPerSlice*50){
                                    // At capacity the star competes with the bucket's faintest row
                                    // instead of being appended, so the bucket ends up holding the
                                    // highest index-5 values seen for this slice.
                                    keepBrightest(array00, analysis.stars[i]);
                                }else{

                                    // Copying the 33 values into the preallocated row keeps the
                                    // bucket independent of analysis.stars. The later sort
                                    // reorders only bucket rows, and the second pass's row
                                    // replacement does not reach the bucket.
                                    for(int j = 0; j < 33; j++){

                                        array00[star00Count][j] = analysis.stars[i][j];

                                    }

                                    star00Count++;

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //Second row
                                if(star01Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array01, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array01[star01Count][j] = analysis.stars[i][j];

                                    }

                                    star01Count++;

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //Third row
                                if(star02Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array02, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array02[star02Count][j] = analysis.stars[i][j];

                                    }

                                    star02Count++;

                                }
                                
                            }
                            
                        }else if(x > xSlice && x <= xSlice*2){
                            
                            //YFirst row
                            if(y <= ySlice){
                                
                                // Middle column, x in (xSlice, 2*xSlice]. The three row tests
                                // split y the same way, and a y exactly on a border belongs to the
                                // lower-numbered row.
                                if(star10Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array10, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array10[star10Count][j] = analysis.stars[i][j];

                                    }

                                    star10Count++;

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //YSecond row
                                if(star11Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array11, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array11[star11Count][j] = analysis.stars[i][j];

                                    }

                                    star11Count++;

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //Third row
                                if(star12Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array12, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array12[star12Count][j] = analysis.stars[i][j];

                                    }

                                    star12Count++;

                                }
                                
                            }
                                                      
                            
                        }else if(x > xSlice*2){
                            
                            //XFirst row
                            if(y <= ySlice){
                                
                                //First row
                                if(star20Count >= expectedStarCountPerSlice*50){
                                    // Right column, x above 2*xSlice, which also takes the
                                    // remainder pixels when width is not a multiple of 3.
                                    keepBrightest(array20, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array20[star20Count][j] = analysis.stars[i][j];

                                    }

                                    star20Count++;

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //XSecond row
                                if(star21Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array21, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array21[star21Count][j] = analysis.stars[i][j];

                                    }

                                    star21Count++;

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //XThird row
                                if(star22Count >= expectedStarCountPerSlice*50){
                                    keepBrightest(array22, analysis.stars[i]);
                                }else{

                                    for(int j = 0; j < 33; j++){

                                        array22[star22Count][j] = analysis.stars[i][j];

                                    }

                                    star22Count++;

                                }
                                
                            }
                            
                        }

                    }

                }
                
                //Count slices with fewer stars than expected and their total deficiency
                int deficiency = 0;
                // fullArrays counts the slices whose bucket holds fewer than
                // expectedStarCountPerSlice records, and deficiency sums how many each is short;
                // both feed the leeway below.
                int fullArrays = 0;
                
                if(star00Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star00Count;
                    fullArrays++;
                    
                }
                    
                if(star10Count < expectedStarCountPerSlice){
    
                    deficiency += expectedStarCountPerSlice-star10Count;
                     fullArrays++;
                    
                }
                    
                if(star20Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star20Count;
                    fullArrays++;
                    
                }
                    
                if(star01Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star01Count;
                    fullArrays++;
                    
                }
                    
                if(star11Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star11Count;
                    fullArrays++;
                    
                }
                    
                if(star21Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star21Count;
                    fullArrays++;
                    
                }
                    
                if(star02Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star02Count;
                    fullArrays++;
                    
                }
                    
                if(star12Count < expectedStarCountPerSlice){
                    
                    deficiency += expectedStarCountPerSlice-star12Count;
                    fullArrays++;
                    
                }
                    
                if(star22Count < expectedStarCountPerSlice){
    
                    deficiency += expectedStarCountPerSlice-star22Count;
                    fullArrays++;
                    
                }
                
                // The shortfall is shared among the slices that met expectation, plus one.
                // Example: expectedStarCountPerSlice 12 and two slices holding 3 and 7 give
                // deficiency 9+5=14 and fullArrays 2, so leeway is 14/7+1 = 3 and every slice may
                // keep 15. With no short slices leeway is 1.
                int leeway = (int)((deficiency/(9-fullArrays)))+1;
                
                // All nine limits hold the same value, expectedStarCountPerSlice plus leeway.
                int limit00 = expectedStarCountPerSlice+leeway;
                int limit10 = expectedStarCountPerSlice+leeway;
                int limit20 = expectedStarCountPerSlice+leeway;
                int limit01 = expectedStarCountPerSlice+leeway;;
                int limit11 = expectedStarCountPerSlice+leeway;;
                int limit21 = expectedStarCountPerSlice+leeway;;
                int limit02 = expectedStarCountPerSlice+leeway;;
                int limit12 = expectedStarCountPerSlice+leeway;;
                int limit22 = expectedStarCountPerSlice+leeway;
                
                // A threshold stays 0 when its counter is 0. In the second pass any star of that
                // slice with a non-negative index-5 value then passes the threshold test, and only
                // the limit caps it.
                float luminosityLimit00 = 0;
                float luminosityLimit10 = 0;
                float luminosityLimit20 = 0;
                float luminosityLimit01 = 0;
                float luminosityLimit11 = 0;
                float luminosityLimit21 = 0;
                float luminosityLimit02 = 0;
                float luminosityLimit12 = 0;
                float luminosityLimit22 = 0;              
                
                //Sort array00
                if(star00Count != 0){

                    // parallelSort runs over the whole bucket, including the unused all-zero rows
                    // beyond star00Count, ordering by index 5 from highest to lowest.
                    Arrays.parallelSort(array00, new StarLuminosityComparator1(this));

                    //Get record
                    if(star00Count > limit00){

                        // With more stored stars than the limit, the threshold is the limit-th
                        // highest value; for example, limit 15 reads row 14. Otherwise it is row
                        // star00Count-1, the lowest of the counted rows after sorting.
                        luminosityLimit00 = array00[limit00-1][5];

                    }else{

                        luminosityLimit00 = array00[star00Count-1][5];

                    }

                }

                //Sort array10
                if(star10Count != 0){

                    Arrays.parallelSort(array10, new StarLuminosityComparator2(this));

                    //Get record
                    if(star10Count > limit10){

                        luminosityLimit10 = array10[limit10-1][5];

                    }else{

                        luminosityLimit10 = array10[star10Count-1][5];

                    }

                }

                //Sort array20
                if(star20Count != 0){

                    Arrays.parallelSort(array20, new StarLuminosityComparator3(this));

                    //Get record
                    if(star20Count > limit20){

                        luminosityLimit20 = array20[limit20-1][5];

                    }else{

                        luminosityLimit20 = array20[star20Count-1][5];

                    }

                }

                //Sort array01
                if(star01Count != 0){

                    Arrays.parallelSort(array01, new StarLuminosityComparator4(this));

                    //Get record
                    if(star01Count > limit01){

                        luminosityLimit01 = array01[limit01-1][5];

                    }else{

                        luminosityLimit01 = array01[star01Count-1][5];

                    }

                }

                //Sort array11
                if(star11Count != 0){

                    Arrays.parallelSort(array11, new StarLuminosityComparator5(this));

                    //Get record
                    if(star11Count > limit11){

                        luminosityLimit11 = array11[limit11-1][5];

                    }else{

                        luminosityLimit11 = array11[star11Count-1][5];

                    }

                }

                //Sort array21
                if(star21Count != 0){

                    Arrays.parallelSort(array21, new StarLuminosityComparator6(this));

                    //Get record
                    if(star21Count > limit21){

                        luminosityLimit21 = array21[limit21-1][5];

                    }else{

                        luminosityLimit21 = array21[star21Count-1][5];

                    }

                }

                //Sort array02
                if(star02Count != 0){

                    Arrays.parallelSort(array02, new StarLuminosityComparator7(this));

                    //Get record
                    if(star02Count > limit02){

                        luminosityLimit02 = array02[limit02-1][5];

                    }else{

                        luminosityLimit02 = array02[star02Count-1][5];

                    }

                }

                //Sort array12
                if(star12Count != 0){

                    Arrays.parallelSort(array12, new StarLuminosityComparator8(this));

                    //Get record
                    if(star12Count > limit12){

                        luminosityLimit12 = array12[limit12-1][5];

                    }else{

                        luminosityLimit12 = array12[star12Count-1][5];

                    }

                }

                //Sort array22
                if(star22Count != 0){

                    Arrays.parallelSort(array22, new StarLuminosityComparator9(this));

                    //Get record
                    if(star22Count > limit22){

                        luminosityLimit22 = array22[limit22-1][5];

                    }else{

                        luminosityLimit22 = array22[star22Count-1][5];

                    }
                    
                }
                
                // The buckets are not read again once the nine thresholds are known. Dropping the
                // references lets up to nine times capacity rows of 33 floats be reclaimed before
                // the second pass.
                array00 = null;
                array10 = null;
                array20 = null;
                array01 = null;
                array11 = null;
                array21 = null;
                array02 = null;
                array12 = null;
                array22 = null;

                // Second-pass counters of stars kept per slice; unlike the first-pass counters,
                // they are compared against the limits rather than the bucket capacity.
                int count00 = 0;
                int count10 = 0;
                int count20 = 0;
                int count01 = 0;
                int count11 = 0;
                int count21 = 0;
                int count02 = 0;
                int count12 = 0;
                int count22 = 0;

                //Discard stars that exceed the limits of their slice
                for(int i = 0; i < analysis.stars.length; i++){

                    //Check, if current array is not empty 
                    if(analysis.stars[i][0] != 0){

                        // Slice assignment repeats the first-pass tests, so each star is judged
                        // against the threshold and limit computed for its own slice.
                        float x = analysis.stars[i][1];
                        float y = analysis.stars[i][2];  

                        //Find slice of the star
                        if(x <= xSlice){
                            
                            //First row
                            if(y <= ySlice){
                                
                                // A star is kept only if its index-5 value reaches the slice
                                // threshold and the slice still has room. Stars are taken in
                                // analysis.stars order, so among values equal to the threshold the
                                // earlier rows win; the rest become all-zero rows that index 0
                                // marks as empty.
                                if(analysis.stars[i][5] >= luminosityLimit00 && count00 < limit00){

                                    count00++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //Second row
                                if(analysis.stars[i][5] >= luminosityLimit01 && count01 < limit01){

                                    count01++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //Third row
                                if(analysis.stars[i][5] >= luminosityLimit02 && count02 < limit02){

                                    count02++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }
                            
                        }else if(x > xSlice && x <= xSlice*2){
                            
                            //First row
                            if(y <= ySlice){
                                
                                if(analysis.stars[i][5] >= luminosityLimit10 && count10 < limit10){

                                    count10++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //Second row
                                if(analysis.stars[i][5] >= luminosityLimit11 && count11 < limit11){

                                    count11++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //Third row
                                if(analysis.stars[i][5] >= luminosityLimit12 && count12 < limit12){

                                    count12++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }
                            
                        }else if(x > xSlice*2){
                            
                            //First row
                            if(y <= ySlice){
                                
                                // Right-column slices use the thresholds and limits of array20,
                                // array21 and array22, matching the buckets filled by the same x
                                // and y tests.
                                if(analysis.stars[i][5] >= luminosityLimit20 && count20 < limit20){

                                    count20++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice && y <= ySlice*2){
                                
                                //Second row
                                if(analysis.stars[i][5] >= luminosityLimit21 && count21 < limit21){

                                    count21++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }else if(y > ySlice*2){
                                
                                //Third row
                                if(analysis.stars[i][5] >= luminosityLimit22 && count22 < limit22){

                                    count22++;

                                }else{

                                    //Reset values
                                    analysis.stars[i] = new float[33];

                                }
                                
                            }
                            
                        }

                    }

                }
                
            }
            
        }

        // Runs whether or not filtering happened: it counts every row whose index 0 is below 1,
        // covering rows cleared above and rows that were already empty.
        int count = 0;
        
        for(int i = 0; i < analysis.stars.length; i++){
            
            if(analysis.stars[i][0] < 1){
                
                count++;
                
            }
            
        }
        
        // The logged removal figure is the empty-row count minus analysis.expectedCount; for
        // example, 40 empty rows with expectedCount 25 prints 15.
        ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": removed stars that are too close to each other successffully: " + (count-analysis.expectedCount) + " stars removed");
        
        return null;
        
    }

    /**
     * Runs on the event dispatch thread after doInBackground finishes or the task is cancelled,
     * and only logs; nothing further is done to stars here.
     */
    @Override
    public void done(){

        // get() does not block because the work has ended. It rethrows a failure from
        // removeTooCloseStars wrapped in ExecutionException, or throws CancellationException if
        // the worker was cancelled.
        try{

            get();

            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probed local background, noise and FWHM for all stars successfully");

        }catch(InterruptedException | CancellationException e){

            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probing local background, noise and FWHM for all stars was cancelled");

        }catch(ExecutionException e){

            ConsolePanel.writeLine("3) ANALYSE STARS: "+ this.analysis.name + ": probing local background, noise and FWHM for all stars encountered an execution exception");
            // Besides the log line, the wrapped exception goes to the module error dialog together
            // with this worker's class name.
            ModuleErrorDialog.showModuleError(e, new String("RemoveStarsThatAreTooCloseWorker"));

        }

    }

    /**
     * Replaces the row with the smallest index-5 value when the incoming value is strictly
     * greater, so equal values keep the stored row. Example: stored 4, 2, 9 and an incoming 3
     * overwrite the 2, while an incoming 2 changes nothing. An empty bucket, as when starLimit 0
     * gives capacity 0, is left unchanged.
     */
    private static void keepBrightest(float[][] bucket, float[] star){
        int faintest = 0;
        // Linear scan over every row, relying on all rows being filled, which holds because the
        // worker calls this only once the counter has reached capacity. The strict comparison
        // keeps the first of equal minimums.
        for(int k = 1; k < bucket.length; k++){
            if(bucket[k][5] < bucket[faintest][5]){
                faintest = k;
            }
        }
        if(bucket.length > 0 && star[5] > bucket[faintest][5]){
            // The incoming values are copied into the existing row rather than storing the star
            // array itself, so the bucket holds no reference into analysis.stars.
            System.arraycopy(star, 0, bucket[faintest], 0, 33);
        }
    }

    /**
     * SwingWorker calls this on a background thread; the null returned by removeTooCloseStars is
     * what get() yields in done().
     */
    @Override
    protected Object doInBackground(){
    
        return removeTooCloseStars();
        
    }
    
}
