/*
 * Measures every detected star in parallel by splitting the star index range across
 * StarProfileTask jobs on the shared executor, then judges the probe by how many stars came back
 * usable. Each task gets this worker and the sample array, and the analysis fields are reached
 * through the worker. probeBackground runs off the Swing event thread and waits for all tasks
 * before counting, so the count sees their finished work. At least six usable stars counts as
 * success and sets minStarArea from starSizeArea. done then reports the outcome on the console.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class StarBackgroundProbeWorker extends SwingWorker <Boolean, Void> {
	
    final AnalysisData analysis;
    private final double[] samples;
    
    

    /**
     * The star data must not be null; samples is not checked and is passed unchanged to every
     * task.
     */
    public StarBackgroundProbeWorker(final AnalysisData analysis1, double samples[]) {
        Objects.requireNonNull(analysis1);
        analysis = analysis1;
        this.samples = samples;
    }

    protected Boolean probeBackground(){
        ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": probing local background, noise and FWHM for all stars...");

        int perCount;
        int leftCount;
        int threadCount = AstroPixelProcessor.threadCount;

        // solve workload for worker pool
        if(threadCount < 1) {
            threadCount = 1;
        }

        // With 10 stars and 4 threads, leftCount is 2 and perCount is 2, so the rows become 0-3,
        // 3-6, 6-8 and 8-10.
        leftCount = analysis.starCount % threadCount;
        perCount = analysis.starCount/threadCount;

        // Each row holds a start and an end star index, and each start equals the previous end, so
        // the ranges are contiguous.
        int[] [] workloadMatrix = new int[threadCount][2];

        for(int startIn = 0; startIn < threadCount; startIn++) {
            if(startIn == 0){
                workloadMatrix[startIn][0] = 0;
            }
            else{
                workloadMatrix[startIn][0] = workloadMatrix[startIn - 1][1];
            }

            if(leftCount > 0){
                workloadMatrix[startIn][1] = workloadMatrix[startIn][0] + perCount + 1;
                leftCount = leftCount - 1;
            }
            else{
                workloadMatrix[startIn][1] = workloadMatrix[startIn][0] + perCount;
            }

            // When there are fewer stars than threads the loop stops early and later rows stay
            // 0-0; for example, 2 stars on 4 threads gives 0-1, 1-2, 0-0, 0-0.
            if(workloadMatrix[startIn][1] == analysis.starCount) {
                break;
            }
        }

        List<Future<?>> tasks = new ArrayList<Future<?>>();

        for(int taskCount = 0; taskCount < threadCount; taskCount++) {
            // One task is submitted per row, including the 0-0 rows left by an early break.
            tasks.add(AstroPixelProcessor.primaryExecutor.submit(new StarProfileTask(this,workloadMatrix[taskCount][0], workloadMatrix[taskCount][1],samples)));
        }

        boolean interrupted = false;

        for(Future<?> task : tasks) {
            try {
                task.get();
            }
            catch (InterruptedException | CancellationException e1) {
                // A failed or interrupted task only records the interruption; waiting continues
                // on the rest, and only isCancelled ends the loop early.
                interrupted = true;
            }
            catch (ExecutionException e) {
                interrupted = true;
                // The error dialog is labelled with a name that differs from the one used in done.
                ModuleErrorDialog.showModuleError(e, "IdentifyStarsWorkerStepThreeWorker");
            }

            if(isCancelled()) {
                // stop every task that is still running
                for(Future<?> pending : tasks) {
                    if(pending != null) {
                        if(!pending.isDone()) {
                            pending.cancel(true);
                        }
                    }
                }
                tasks = null;
                workloadMatrix = null;
                // Returning null here is not seen as a result, because a cancelled worker makes
                // get throw CancellationException in done.
                return null;
            }
        }

        if(interrupted) {
            // Restores the interrupt status that the catch blocks absorbed, so code further up can
            // still see it.
            Thread.currentThread().interrupt();
        }

        tasks = null;
        workloadMatrix = null;
        
        ArrayList<float[]> starNoiseFWHMs = new ArrayList<float[]>();

        for(int startIn = 0; startIn < analysis.starCount; startIn++) {
            // Rows whose first column is zero are skipped.
            if(analysis.stars[startIn][0] != 0) {
                float[] ensembleStarStats = new float[2];
                // Takes the mean of columns 16 and 17; a star whose mean is zero is not counted.
                ensembleStarStats[0] = (float) ((double) (analysis.stars[startIn][16] + analysis.stars[startIn][17]) / 2d);

                if(ensembleStarStats[0] != 0) {
                    ensembleStarStats[1] = analysis.stars[startIn][5];
                    starNoiseFWHMs.add(ensembleStarStats);
                    ensembleStarStats = null;
                }
            }

        }

        // Only the size of the list is used; at least six stars is the success threshold.
        if(starNoiseFWHMs.size() >= 6) { // probe successful
            analysis.minStarArea = analysis.starSizeArea;

            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": estimated Full Width at Half Maximum (FWHM) of star profiles  : " +
                    AstroPixelProcessor.decimalFormat.format(analysis.fwhm) + " +- " + AstroPixelProcessor.decimalFormat.format(analysis.fwhmError) + " pixels..." + System.lineSeparator()
                    + "3) ANALYSE STARS: " + analysis.name + ": analysing all stars candidates with star size areas equal to or larger than " + analysis.minStarArea + "  pixels...   ");

            starNoiseFWHMs = null;

            return true;
        }
        else{

            starNoiseFWHMs = null;

            return false;
        }
    }

    @Override
    public void done(){
        try{
            // Comparing with Boolean.TRUE avoids unboxing a null result.
            if(Boolean.TRUE.equals(get())) {
                ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": probed local background, noise and FWHM for all stars successfully");
            }
            else {
                ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": probing local background, noise and FWHM for all stars failed, fewer than 6 usable stars");
            }
        }
        catch(InterruptedException | CancellationException eie){
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": probing local background, noise and FWHM for all stars was cancelled");
        }
        catch (ExecutionException ee){
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analysis.name + ": probing local background, noise and FWHM for all stars encountered an execution exception");
            ModuleErrorDialog.showModuleError(ee, new String("StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));

        }

        
    }

    @Override
    protected Boolean doInBackground() {
        // Runs on a background thread; the result is picked up by done on the event thread.
        return probeBackground();
    }
}
