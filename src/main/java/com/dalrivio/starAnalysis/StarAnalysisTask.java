/*
 * Measures every star of a StarFieldAnalyzer image in parallel, then decides whether enough of
 * them were measured. analyseStars splits the star indices into contiguous ranges and submits one
 * StarProfileWorker per range to the shared secondary executor. It then waits for all of them,
 * while each worker writes its results into the starList rows of its own range. After the wait it
 * counts the stars that are still kept and whose two measured widths average to non-zero, and
 * returns true only when that count reaches StarFieldAnalyzer.requiredNumberOfStars. Interruption
 * or a worker failure cancels the unfinished workers and yields null.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Measures local background, noise, full width at half maximum and flux of every detected star. The star list is
 * split into ranges that are processed in parallel by <code>StarProfileWorker</code> instances.
 */
public class StarAnalysisTask implements Callable {
                                      
        /**
         * Passed unchanged to every worker, which indexes it 0 to 2 when the image uses
         * precomputed channel data.
         */
        private final double [] channelBackground;
        /**
         * Shared by all workers of one run; a worker writes only the starList rows inside its own
         * range, so the ranges must not overlap.
         */
        final StarFieldAnalyzer image;

    /**
     * 
     * @param image the image/channel being measured
     * @param channelBackground the per-channel background levels used for the per-channel star flux
     */
    public StarAnalysisTask (StarFieldAnalyzer image , double[] channelBackground) {
            this.image = Objects.requireNonNull(image);
            this.channelBackground = channelBackground;
        }
    
    /**
     * Hands back the Boolean from analyseStars, so a Future on this task yields true, false or
     * null.
     */
    @Override
    public Object call() {
            return analyseStars();
        }
    
    /**
     * This method measures star profile properties: local background, noise, FWHM and flux.
     * @return true if the image contains at least six analyzable stars, false otherwise, null when interrupted.
     */
    public Boolean analyseStars() {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + image.label + ": probing local background, noise and FWHM for all stars...");

            // A configured thread count below one still gets one range, so the division and modulo
            // below never divide by zero.
            int archToRun=AstroPixelProcessor.threadCount;
            if (archToRun<1) archToRun=1;

            // Each row holds a half-open range [start, end) of star indices, and the first
            // starCount % archToRun ranges get one extra star; for example 10 stars on 4 threads
            // give [0,3), [3,6), [6,8) and [8,10).
            int [][] indices = new int [archToRun][2];
            int remainder,quotient,i;
            remainder = image.starCount % archToRun;
            quotient = image.starCount / archToRun;
            for (i=0;i<archToRun;i++) {
                    if (i==0) indices[i][0]=0; else
                            indices[i][0] = indices[i-1][1];
                    if (remainder>0)
                    {
                            indices[i][1]=indices[i][0]+quotient +1;
                            remainder--;
                    } else
                            indices[i][1]=indices[i][0]+quotient;
                    // Stops once every star is assigned; with 2 stars on 4 threads it stops after
                    // [0,1) and [1,2), rows 2 and 3 stay [0,0), and their workers run an empty
                    // range.
                    if (indices[i][1]==image.starCount) break;
            }
            List<Future> ret = new ArrayList<>();
            for (i=0;i<archToRun;i++) {
                    StarProfileWorker w = new StarProfileWorker(this,indices[i][0],indices[i][1],channelBackground);
                    ret.add(AstroPixelProcessor.secondaryExecutor.submit(w));
            }
            // Waits in submission order; the interrupt flag set by either catch is what triggers
            // the cancel-and-return below.
            for (Future ret_item : ret) {
                    try {
                            ret_item.get();
                    }   catch (InterruptedException | CancellationException e) {
                            Thread.currentThread().interrupt();
                    }   catch (ExecutionException e) {
                            // A failed worker is reported through the error dialog and also sets
                            // the interrupt flag, so the other workers are cancelled and the
                            // method returns null instead of a partial result.
                            Thread.currentThread().interrupt();
                            ModuleErrorDialog.showModuleError(e, "IdentifyStarsWorkerStepThreeWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                            for (i=0;i<archToRun;i++) {
                                    Future pending = ret.get(i);
                                    if (pending != null) {
                                            if (!pending.isDone()) pending.cancel(true);
                                    }
                            }
                            return null;
                    }
            }
            // Workers zero column 0 of rejected stars and store the two measured widths in columns
            // 16 and 17; only stars that pass both tests are added, and the size of the list is
            // what decides the result.
            ArrayList<float[]> values= new ArrayList<>();
            boolean useablestars=false;
            for (i=0;i<image.starCount;i++)
                    if (image.starList[i][0]!=0) {
                            float [] starprop = new float[2];
                            starprop[0]=(float)((image.starList[i][16]+image.starList[i][17])/2.0);
                            if (starprop[0]!=0) {
                                    starprop[1]=image.starList[i][5];
                                    values.add(starprop);
                            }
                    }
            if (values.size()>=StarFieldAnalyzer.requiredNumberOfStars) useablestars=true;
            if (useablestars) {
                    // On success the detection count is set to the minimum region area and
                    // reported together with the FWHM estimate and spread that the image already
                    // holds.
                    image.detectionCount=image.minimumRegionArea;
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + image.label + ": estimated Full Width at Half Maximum (FWHM) of star profiles  : " + AstroPixelProcessor.decimalFormat.format(image.fwhmEstimate) + " +- " + AstroPixelProcessor.decimalFormat.format(image.fwhmSpread) + " pixels..." +
                            System.lineSeparator() + "3) ANALYSE STARS: " + image.label + ": analysing all stars candidates with star size areas equal to or larger than " + image.detectionCount + "  pixels...   ");
                    return true;
            }   else {
                    return false;
            }
        }
}
