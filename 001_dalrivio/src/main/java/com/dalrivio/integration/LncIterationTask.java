/*
 * Runs the iterative local normalization correction over all lights and is meant to be submitted
 * to an executor as a Callable. Each pass estimates the background of every light and passes those
 * estimates to an LncFitJob, which returns correction coefficients per light and band. The
 * coefficients are then applied band by band through LncDispatcher, and the corrected bands are
 * written back into the shared FrameBuffer. Background estimates of the corrected bands are cached
 * per light, so the next pass does not have to read and analyse the lights again. When one band
 * needs less than 30% of maximum memory, reading overlaps with analysis or correction through a
 * second working image or a second band buffer; otherwise every step runs in turn.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.LokationAndScaleEstimateWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.fileio.FrameBuffer;
import com.dalrivio.localNormalizationCorrection.LncDispatcher;
import com.dalrivio.localNormalizationCorrection.LncFitJob;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ScientificFormatter;
import console.ConsoleDispatcher;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

// Runs the iterative local normalization correction (LNC) of all lights as a Callable.
// Each iteration performs background estimation -> LNC fit -> band adjustment.

class LncIterationTask implements Callable {

    /**
     * Shared integration job. It supplies the frame count, buffer size, rejection iterations,
     * normalization value and the cancellation flag that is polled between almost every step; its
     * localNormalization flag is cleared here once model downgrading runs out.
     */
    final IntegrationTask2 job;

    /**
     * Working image bundle. Element 1 is cast to BufferedImage, and its raster is overwritten band
     * by band with the light about to be analysed; the estimate workers receive the whole bundle.
     */
    private final Object[] imageData;
    /**
     * Handed unchanged to every LncFitJob created in the fit phase.
     */
    private final double[][] coefficients;
    /**
     * Frame buffer with all lights. writeSamples fills a float array with one band of one light,
     * as its use right before setSamples shows; readSamples stores an array back, which is how
     * corrected bands are persisted.
     */
    private final FrameBuffer imageReader;
    /**
     * Not final: when a fit returns no coefficients this is stepped down through
     * LncFitJob.degreeNames, so later fits, later passes and all log prefixes use the lower model.
     */
    private String modelName;
    /**
     * Upper bound on passes; in the last pass corrected bands are only stored and their background
     * is not re-estimated.
     */
    private final int iterationCount;
    /**
     * Bytes one band may occupy before the read-ahead paths are ruled out.
     */
    private final double memoryThreshold;


    //---------------------------------------------------------------------

    LncIterationTask(IntegrationTask2 job, Object[] imageData, double[][] coefficients,
                     FrameBuffer imageReader, String modelName, int iterationCount) {
        this.job = Objects.requireNonNull(job);
        // Example: with 8 GB maximum memory the threshold is 2.4 GB, so a 6 GB buffer of 3 bands
        // (2 GB per band) enables the overlapped paths.
        this.memoryThreshold = .3 * AstroPixelProcessor.maxMemoryInBytes;
        this.imageData = imageData;
        this.coefficients = coefficients;
        this.imageReader = imageReader;
        this.modelName = modelName;
        this.iterationCount = iterationCount;
    }

    //---------------------------------------------------------------------

    // Returns {rms errors per band, IC model, iteration of the lowest rms errors},
    // or null if cancelled or no LNC result was accepted.

    public Object[] runLncIterations() {

        // Checked before any console output, so a job cancelled before it starts leaves no trace
        // in the log.
        if (job.isCancelled()) return null;

        // Best RMS error per band so far; the first fit is compared against these values.
        double[] rmsErrors = new double[IntegrationTask2.bandCount];
        for (int band = 0; band < IntegrationTask2.bandCount; band++) {

            // MAX_VALUE makes the first fit count as an improvement: summed over several bands it
            // becomes Infinity, and any finite sum is lower than 0.995 times Infinity.
            rmsErrors[band] = Double.MAX_VALUE;

        }

        // Slots stay null until a fit is accepted, and the final check returns this array only
        // when slots 0 and 2 have been set.
        Object[] result = new Object[3];
        // 0 rmsErrors[]
        // 1 IC mode
        // 2 number of the iteration where lowest rms errors were reached

        boolean allowFullParallel = false;

        // a band smaller than 30% of max memory allows reading and analysing at the same time
        if ((job.bufferBytes / IntegrationTask2.bandCount) < memoryThreshold) allowFullParallel = true;

        String msg;

        // Logged to the local console panel and mirrored through ConsoleDispatcher with the same
        // text, the pattern every message below follows.
        msg = IntegrationTask2.logPrefix + " " + modelName + ": Starting Local Normalization Corrections with " + iterationCount + " iterations..." + System.lineSeparator();
        msg += IntegrationTask2.logPrefix + " " + modelName + ": allow simultaneous read/write/analyse = " + allowFullParallel;
        ConsolePanel.writeLine(msg);
        ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, msg, null, 0, 0);

        if (job.isCancelled()) return null;

        // keep temporarily in memory so we can apply LNC corrections
        float[] lightBandBuffer = new float[IntegrationTask2.pixelCount2];

        // background estimates of corrected lights, reused in the next iteration
        Object[][] lightsReadFromBuffer = new Object[job.frameCount][];


        // All reads in the estimation phase go into this raster in place, so it must never be
        // written while a worker still analyses imageData.
        BufferedImage imresult = ((BufferedImage) imageData[1]);
        WritableRaster imresraster = (imresult).getRaster();


        // Label lets the fit phase end every remaining pass from inside its while loop, both when
        // LNC is switched off and when the RMS error no longer improves.
        iterations:
        for (int k = 0; k < iterationCount; k++) {

            if (job.isCancelled()) return null;

            // The same command and worker mode are given to every background estimate worker in
            // this pass, whether it reads an image bundle or a single band buffer.
            String command = "lokationForLNC", mode = AstroPixelProcessor.workerModes[1];

            boolean applyCalculatedEstimatesToImageFile = true;

            boolean showDetailedConsoleMessages = false;

            // One estimate record per light, filled either from the cache or by a worker, and
            // handed to LncFitJob.
            Object[][] bgResultsEntry = new Object[job.frameCount][2];

            // Box grid size given to every estimate worker, including the single-band re-estimates
            // of the correction phase.
            int boxesPerColumn = 128;

            // Sequential path: each light is read completely and then analysed, with nothing
            // overlapping.
            if (allowFullParallel == false) {

                // sequential loop

                for (int light = 0; light < job.frameCount; light++) {

                    if (job.isCancelled()) return null;

                    // A cached record exists only when the previous pass corrected this light and
                    // re-estimated it. Clearing it after use means each record feeds exactly one
                    // fit.
                    if (lightsReadFromBuffer[light] != null) {

                        // use cached

                        bgResultsEntry[light] = lightsReadFromBuffer[light];

                        lightsReadFromBuffer[light] = null;

                        String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light + 1);

                        // The first light opens a new console line and marks its start; later
                        // lights overwrite that line, so progress stays on one line.
                        if (light == 0) {

                            ConsolePanel.writeLineAndMarkStart(s);
                            ConsoleDispatcher.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0, 0);

                        } else {

                            ConsolePanel.replaceLastLine(s);
                            ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                        }

                    } else {

                        // copy all bands of the light into the working image
                        for (int band = 0; band < IntegrationTask2.bandCount; band++) {

                            if (job.isCancelled()) return null;

                            // Offset band * pixelCount2 selects the band inside the light; the
                            // buffer then replaces that band of the working raster.
                            imageReader.writeSamples(band * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, light, lightBandBuffer);

                            imresraster.setSamples(0, 0, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight, band, lightBandBuffer);

                        }

                        // background estimate of the current light
                        LokationAndScaleEstimateWorker worker = new LokationAndScaleEstimateWorker(imageData, null, command,
                                mode, true, boxesPerColumn, -1, -1, applyCalculatedEstimatesToImageFile,
                                0, null, showDetailedConsoleMessages);

                        // Submitted to the secondary executor and awaited at once, so the working
                        // image is not touched again until the estimate is complete.
                        Future worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker);

                        try {

                            worker_future.get();

                            String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light + 1);

                            if (light == 0) {

                                ConsolePanel.writeLineAndMarkStart(s);
                                ConsoleDispatcher.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0, 0);

                            } else {

                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                            }


                        } catch (InterruptedException | CancellationException ex) {

                            // Re-asserts the interrupt flag instead of throwing; whether to stop
                            // is then decided by the isCancelled check after this catch.
                            Thread.currentThread().interrupt();

                        } catch (ExecutionException ex) {

                            // Shows the failure to the user and marks the thread interrupted; the
                            // loop then continues unless the job reports cancellation.
                            ModuleErrorDialog.showModuleError(ex, "LokationAndScaleEstimateWorker");

                            Thread.currentThread().interrupt();

                        }

                        if (job.isCancelled()) return null;

                        // The result is taken before release, because release is the worker's last
                        // use here.
                        bgResultsEntry[light] = worker.getResult();

                        worker.release();

                    }

                }
                // end of for lights ...

            } else {

                // parallel loop

                boolean found = false;
                // Overlapped path, step one: takes every cached record. found is set when any
                // light had one.
                for (int light = 0; light < job.frameCount; light++) {

                    if (lightsReadFromBuffer[light] != null) {

                        // use cached

                        bgResultsEntry[light] = lightsReadFromBuffer[light];

                        lightsReadFromBuffer[light] = null;

                        String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light + 1);

                        if (light == 0) {

                            ConsolePanel.writeLineAndMarkStart(s);
                            ConsoleDispatcher.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0, 0);

                        } else {

                            ConsolePanel.replaceLastLine(s);
                            ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                        }

                        found = true;

                    }

                }

                // Pipelined estimation runs only when no light had a cached record, which is the
                // case in the first pass.
                if (found == false) {

                    // second working image: one light is analysed while the next one is read into the other
                    Object[] copy = ImageDataCloner.cloneAndCrop(imageData, false);
                    // Cropped clone of the working bundle, used as a second image: one image is
                    // analysed while the next light is read into the other.
                    BufferedImage iresult = ((BufferedImage) copy[1]);
                    WritableRaster raster = (iresult).getRaster();


                    LokationAndScaleEstimateWorker worker = null;
                    Future worker_future = null;

                    // Lights are handled in pairs. Example with 4 lights: at light 0, light 0 is
                    // read into the main image and analysed while light 1 goes into the copy. At
                    // light 2, the copy (light 1) is analysed while light 2 is read, then light 2
                    // is analysed while light 3 goes into the copy. The special case at the end
                    // then analyses light 3.
                    for (int light = 0; light < job.frameCount; light += 2) {

                        // light is even, so light - 1 > 0 holds from light 2 on; the copy then
                        // holds light - 1, read ahead in the previous step.
                        if (light - 1 > 0 && light - 1 < job.frameCount) {

                            // launch light-1, read into the copy before

                            worker = new LokationAndScaleEstimateWorker(copy, null, command,
                                    mode, true, boxesPerColumn, -1, -1, applyCalculatedEstimatesToImageFile,
                                    0, null, showDetailedConsoleMessages);

                            worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker);

                        }

                        if (job.isCancelled()) return null;

                        // read current light
                        for (int channel = 0; channel < IntegrationTask2.bandCount; channel++) {

                            if (job.isCancelled()) return null;

                            // The main image is free at this point: its previous worker was
                            // awaited in the last step, while the copy is being analysed by the
                            // worker just launched.
                            imageReader.writeSamples(channel * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, light, lightBandBuffer);

                            imresraster.setSamples(0, 0, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight, channel, lightBandBuffer);

                        }

                        if (light - 1 > 0 && light - 1 < job.frameCount) {

                            // wait for light-1
                            try {

                                // The copy must be finished before the next read-ahead overwrites
                                // it further below.
                                worker_future.get();

                                // The label is light rather than light + 1 because this result
                                // belongs to light - 1 (1-based: light).
                                String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light);

                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);


                            } catch (InterruptedException | CancellationException ex) {
                                Thread.currentThread().interrupt();
                            } catch (ExecutionException ex) {

                                ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));

                                Thread.currentThread().interrupt();
                            }

                            if (job.isCancelled()) return null;

                            // The estimate of the read-ahead light goes into the slot of light -
                            // 1.
                            bgResultsEntry[light - 1] = worker.getResult();

                            worker.release();

                        }

                        // launch work for the current light --------------------------------------------
                        worker = new LokationAndScaleEstimateWorker(imageData, null, command,
                                mode, true, boxesPerColumn, -1, -1, applyCalculatedEstimatesToImageFile,
                                0, null, showDetailedConsoleMessages);

                        // The current light is analysed from the main image while the next light
                        // is read into the copy, which is idle after the wait above.
                        worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker);

                        // read next light into the copy ------------------------------------------------
                        if ((light + 1) < job.frameCount) {

                            for (int channel = 0; channel < IntegrationTask2.bandCount; channel++) {

                                if (job.isCancelled()) return null;

                                // Reads light + 1 into the clone's raster, not the main one, so
                                // the running worker's image is left untouched.
                                imageReader.writeSamples(channel * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, (light + 1), lightBandBuffer);

                                raster.setSamples(0, 0, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight, channel, lightBandBuffer);

                            }

                        }


                        // wait --------------------------------------------------------
                        try {

                            // Awaits the current light before the loop advances and starts
                            // overwriting the main image again.
                            worker_future.get();

                            String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light + 1);

                            if (light == 0) {

                                ConsolePanel.writeLineAndMarkStart(s);
                                ConsoleDispatcher.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0, 0);

                            } else {

                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                            }


                        } catch (InterruptedException | CancellationException ex) {
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException ex) {

                            ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));

                            Thread.currentThread().interrupt();
                        }

                        if (job.isCancelled()) return null;

                        bgResultsEntry[light] = worker.getResult();

                        worker.release();
                        // Nulled so that the special case below, or the next step, starts from a
                        // fresh worker.
                        worker = null;

                        // This case fires when the read-ahead light is the last one and no next
                        // step would analyse it. With 4 lights it fires at light 2 (3 == 3); with
                        // 5 lights light 4 is even and is read directly, so it never fires.
                        if ((light + 1) == (job.frameCount - 1)) {

                            // special case: the last light was read ahead into the copy -> analyse it

                            worker = new LokationAndScaleEstimateWorker(copy, null, command,
                                    mode, true, boxesPerColumn, -1, -1, applyCalculatedEstimatesToImageFile,
                                    0, null, showDetailedConsoleMessages);

                            worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker);

                            try {

                                worker_future.get();

                                // light + 2 is the 1-based number of the read-ahead light light +
                                // 1.
                                String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " analysed light " + (light + 2);

                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);


                            } catch (InterruptedException | CancellationException ex) {
                                Thread.currentThread().interrupt();
                            } catch (ExecutionException ex) {

                                ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));

                                Thread.currentThread().interrupt();
                            }

                            if (job.isCancelled()) return null;

                            // Fills the last slot; after this every light in bgResultsEntry has an
                            // estimate.
                            bgResultsEntry[light + 1] = worker.getResult();


                            worker.release();
                            worker = null;

                        }


                    }
                    // end of for lights ...

                }

            }

            // bg estimating done, ready to perform local normalization corrections
            String s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " performing LNC calculation...";
            ConsolePanel.writeLine(s);
            ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

            if (job.isCancelled()) return null;


            // Coefficients per light and band from the accepted fit; it stays null when LNC fails
            // or is switched off, and then the correction phase is skipped.
            double[][][] lncResult = null;

            // Model name reported by the fit itself. This one, not the field, is given to
            // LncDispatcher.
            String modelName_2 = null;

            double[] rmsErrors_2 = null;

            boolean coeffsMetadataAvailable = false;

            // Repeats the fit with lower models until one returns coefficients or LNC is disabled;
            // the non-short-circuit & still evaluates both sides, which here only reads two
            // booleans.
            while (coeffsMetadataAvailable == false & job.localNormalization) {

                // A new fit job is built on each retry, so the downgraded modelName is used.
                LncFitJob lncCoefficients = new LncFitJob(bgResultsEntry, job.rejectionIterations,
                        coefficients, IntegrationTask2.bandCount, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight, modelName);

                Future worker_future = AstroPixelProcessor.secondaryExecutor.submit(lncCoefficients);

                Object[] result_ = null;

                try {

                    // result[0] = LNC coefficients per light and band
                    // result[1] = doubles for rms
                    // result[2] = modeName
                    result_ = (Object[]) worker_future.get();

                } catch (InterruptedException | CancellationException ex) {

                    Thread.currentThread().interrupt();

                } catch (ExecutionException ex) {

                    ModuleErrorDialog.showModuleError(ex, "LocalNormalizationCorrectionWorker");

                    Thread.currentThread().interrupt();

                }


                if (job.isCancelled()) return null;

                // result_ stays null when the wait failed, and then lncResult stays null, which is
                // handled like a fit without a result.
                if (result_ != null) {

                    lncResult = (double[][][]) result_[0];
                    modelName_2 = (String) result_[2];

                }


                // No coefficients, so the model is stepped down by one entry in degreeNames and
                // the fit is retried.
                if (lncResult == null) {

                    s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " no LNC result, trying to downgrade model";
                    ConsolePanel.writeLine(s);
                    ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                    if (job.isCancelled()) return null;

                    // downgrade to the next lower IC model
                    for (int i = 0; i < LncFitJob.degreeNames.length; i++) {

                        // Finds the current model's index. The break after a downgrade stops the
                        // scan, so each retry lowers the model by exactly one step.
                        if (modelName.equals(LncFitJob.degreeNames[i])) {

                            if (i > 0) {

                                modelName = LncFitJob.degreeNames[i - 1];

                                s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " downgrade IC model to " + modelName;
                                ConsolePanel.writeLine(s);
                                ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                                break;

                            }

                        }

                    }

                    // lowest model reached: give up on LNC
                    if (modelName.equals(LncFitJob.degreeNames[0])) {

                        // This check follows the downgrade in the same pass, so stepping down to
                        // degreeNames[0] ends LNC at once, without a fit using that model; the
                        // loop also ends here when the model was already degreeNames[0].
                        s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " LNC turned of";
                        ConsolePanel.writeLine(s);
                        ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                        // Written to the shared job, so code outside this task sees that local
                        // normalization was switched off.
                        job.localNormalization = false;

                        // Leaves all passes. result keeps whatever an earlier pass accepted, so
                        // earlier results can still be returned.
                        break iterations;

                    }

                }

                else {

                    if (job.isCancelled()) return null;

                    coeffsMetadataAvailable = true;

                    s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " received LNC result";
                    ConsolePanel.writeLine(s);
                    ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                    boolean lessAverageError = false;

                    // Per-band RMS of the new fit, indexed like rmsErrors.
                    rmsErrors_2 = (double[]) result_[1];

                    // These are sums over bands, not averages; both are scaled the same way, so
                    // the comparison below holds either way.
                    double avgOld = 0, avgNew = 0;

                    for (int g = 0; g < IntegrationTask2.bandCount; g++) {

                        avgOld += rmsErrors[g];
                        avgNew += rmsErrors_2[g];

                    }

                    // At least 0.5% improvement is required. Example: old sum 2.0 gives a limit of
                    // 1.99; a new sum of 1.995 stops the loop, while 1.98 is accepted.
                    if (avgNew < 0.995 * avgOld) lessAverageError = true;

                    if (lessAverageError == false) {

                        // no improvement of the rms error: stop iterating

                        s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " no further improvement in LNC RMS error, so quitting...";
                        ConsolePanel.writeLine(s);
                        ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                        // Leaves before the correction phase, so this fit's coefficients are never
                        // applied and the frame buffer keeps the corrections of earlier passes.
                        break iterations;

                    }

                    // The accepted errors become the baseline the next pass must beat.
                    rmsErrors = rmsErrors_2;

                    result[0] = (double[]) result_[1];
                    result[1] = (String) result_[2];
                    // 1-based number of the pass whose fit was accepted last.
                    result[2] = k + 1;

                }

            }
            // result requesting end


            if (job.isCancelled()) return null;


            // Correction phase: applies the accepted coefficients to every light and band and
            // writes the results back.
            if (lncResult != null) {

                if (job.isCancelled()) return null;

                String s2 = "";

                // The number of bands is taken from light 0's coefficients; one RMS line is logged
                // per band.
                for (int band = 0; band < lncResult[0].length; band++) {

                    s2 += IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " channel " + (band + 1) + " RMS " + ScientificFormatter.formatScientific(rmsErrors_2[band], 10) + System.lineSeparator();

                }

                ConsolePanel.writeLine(s2);
                ConsoleDispatcher.send("writeLineToConsoleString", 0, 0, s2, null, 0, 0);

                s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " applying LNC...";
                // Marks the line so the per-light and per-band progress below can overwrite it.
                ConsolePanel.writeLineAndMarkStart(s);
                ConsoleDispatcher.send("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, s, null, 0, 0);


                // Sequential correction: one buffer, and each band is read, corrected, stored and
                // optionally re-estimated before the next starts.
                if (allowFullParallel == false) {

                    // sequential: per light and band correct, write back and re-estimate the background

                    for (int light = 0; light < lncResult.length; light++) {

                        // background estimates per band of the corrected light
                        Object[][] result_findme = new Object[lncResult[light].length][];

                        for (int channel = 0; channel < lncResult[light].length; channel++) {

                            if (job.isCancelled()) return null;

                            s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " applying LNC...  light " + (light + 1) + " channel " + (channel + 1);
                            ConsolePanel.replaceLastLine(s);
                            ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                            // Loads the uncorrected band of this light into the shared buffer.
                            imageReader.writeSamples(channel * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, light, lightBandBuffer);

                            // Corrects the buffer for this light and band using the coefficients
                            // and the fit's model; after it completes, the buffer is what gets
                            // stored as the corrected band.
                            LncDispatcher lncDispatcher = new LncDispatcher(lightBandBuffer,
                                    IntegrationTask2.imageWidth, lncResult, light, channel, modelName_2, job.normalizationValue);

                            Future worker_future = AstroPixelProcessor.secondaryExecutor.submit(lncDispatcher);

                            try {

                                worker_future.get();


                            } catch (InterruptedException | CancellationException ex) {

                                Thread.currentThread().interrupt();

                            } catch (ExecutionException ex) {

                                ModuleErrorDialog.showModuleError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));

                                Thread.currentThread().interrupt();

                            }


                            if (job.isCancelled()) return null;


                            // Re-estimation happens only when another pass follows, because its
                            // only consumer is the cache read in the next estimation phase.
                            if (k < iterationCount - 1) {

                                // re-estimate the background of the corrected band for the next iteration

                                LokationAndScaleEstimateWorker worker2 = new LokationAndScaleEstimateWorker
                                        (null, lightBandBuffer, command,
                                                mode, true, boxesPerColumn, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight,
                                                applyCalculatedEstimatesToImageFile, 0, null, showDetailedConsoleMessages);

                                // The estimate worker and the store below both use the same buffer
                                // at the same time; the buffer is not refilled until the worker
                                // has been awaited.
                                worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker2);

                                // store the corrected band
                                imageReader.readSamples(channel * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer, light);

                                try {

                                    worker_future.get();

                                } catch (InterruptedException | CancellationException ex) {

                                    Thread.currentThread().interrupt();

                                } catch (ExecutionException ex) {

                                    ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));

                                    Thread.currentThread().interrupt();

                                }

                                if (job.isCancelled()) return null;

                                // The estimate of the corrected band, kept per band until the
                                // light is complete.
                                result_findme[channel] = worker2.getResult();

                                worker2.release();


                            } else {

                                // last iteration: only store the corrected band
                                imageReader.readSamples(channel * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer, light);

                            }

                            if (job.isCancelled()) return null;


                        }

                        if (k < iterationCount - 1) {

                            // cache the estimate of the first band, completed with the values of the other bands
                            lightsReadFromBuffer[light] = result_findme[0];

                            // For several bands, slots 1 and 11 of the band-0 record are replaced
                            // by arrays with one entry per band, taken from each band's
                            // single-band estimate.
                            if (lncResult[light].length != 1) {

                                double[][] postLNCCoeffsToStore = new double[lncResult[light].length][];
                                double[] postNLCCoeffsNorm = new double[lncResult[light].length];

                                for (int band = 0; band < lncResult[light].length; band++) {

                                    // Takes element 0 of slot 1, which is a double[][], and
                                    // element 0 of slot 11, which is a double[]; the single-band
                                    // estimate carries its one band there.
                                    postLNCCoeffsToStore[band] = ((double[][]) result_findme[band][1])[0];

                                    postNLCCoeffsNorm[band] = ((double[]) result_findme[band][11])[0];

                                }

                                lightsReadFromBuffer[light][1] = postLNCCoeffsToStore;
                                lightsReadFromBuffer[light][11] = postNLCCoeffsNorm;

                            }

                        }

                    }
                    // end of for i lights ...


                }
                // end of processSequentially

                else {
                    // performsSimultaneously: correct one light while the next one is read

                    float[] lightBandBuffer2 = new float[IntegrationTask2.pixelCount2];

                    // Shared handle that is reused for correction and estimate tasks alike; each
                    // is awaited before the handle is replaced.
                    Future worker_future = null;

                    // background estimates per light and band
                    Object[][][] result_findme = new Object[lncResult.length][lncResult[0].length][];

                    // Bands run in the outer loop and lights in the inner loop, so every light is
                    // revisited once per band.
                    for (int band = 0; band < lncResult[0].length; band++) {

                        // Same pairing as in the estimation pipeline. Example with 4 lights: light
                        // 0 is corrected in the first buffer while light 1 is read into the
                        // second; at light 2, light 1 is corrected in the second buffer while
                        // light 2 is read; the special case then finishes light 3.
                        for (int light = 0; light < lncResult.length; light += 2) {

                            // The second buffer holds light - 1, read ahead in the previous step.
                            if (light - 1 > 0 && light - 1 < job.frameCount) {

                                // start applying correction to light-1, read ahead before

                                LncDispatcher lncDispatcher = new LncDispatcher(lightBandBuffer2,
                                        IntegrationTask2.imageWidth, lncResult, light - 1,
                                        band, modelName_2, job.normalizationValue);

                                worker_future = AstroPixelProcessor.secondaryExecutor.submit(lncDispatcher);

                                s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " applying LNC...  light " + (light) + " channel " + (band + 1);
                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                            }

                            if (job.isCancelled()) return null;

                            // Fills the first buffer while light - 1 is being corrected in the
                            // second.
                            imageReader.writeSamples(band * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, light, lightBandBuffer);

                            if (light - 1 > 0 && light - 1 < job.frameCount) {

                                // wait for light-1 to finish

                                try {

                                    // light - 1 must be finished before its buffer is stored and
                                    // later reused for the next read-ahead.
                                    worker_future.get();

                                } catch (InterruptedException | CancellationException ex) {

                                    Thread.currentThread().interrupt();

                                } catch (ExecutionException ex) {

                                    ModuleErrorDialog.showModuleError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));

                                    Thread.currentThread().interrupt();

                                }

                                if (job.isCancelled()) return null;


                                if (k < iterationCount - 1) {

                                    // re-estimate the background of corrected light-1 for the next iteration
                                    LokationAndScaleEstimateWorker worker2 = new LokationAndScaleEstimateWorker
                                            (null, lightBandBuffer2,
                                                    command, mode, true,
                                                    boxesPerColumn, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight,
                                                    applyCalculatedEstimatesToImageFile, 0, null, showDetailedConsoleMessages);

                                    worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker2);

                                    // The second buffer is stored as light - 1 while the worker
                                    // estimates it. The length argument is that of the first
                                    // buffer; both buffers have pixelCount2 entries.
                                    imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer2, light - 1);

                                    try {

                                        worker_future.get();

                                    } catch (InterruptedException | CancellationException ex) {

                                        Thread.currentThread().interrupt();

                                    } catch (ExecutionException ex) {

                                        ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));

                                        Thread.currentThread().interrupt();

                                    }

                                    if (job.isCancelled()) return null;

                                    // Estimates are stored per light and band and bundled per
                                    // light only after all bands are done.
                                    result_findme[light - 1][band] = worker2.getResult();

                                    worker2.release();

                                } else {

                                    imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer2, light - 1);

                                }

                                if (job.isCancelled()) return null;

                            }
                            // end of iterate over past twin img


                            // iterate over current twin img -------------------------------------------------

                            LncDispatcher lncDispatcher = new LncDispatcher(lightBandBuffer,
                                    IntegrationTask2.imageWidth, lncResult, light,
                                    band, modelName_2, job.normalizationValue);

                            // Corrects the current light in the first buffer.
                            worker_future = AstroPixelProcessor.secondaryExecutor.submit(lncDispatcher);

                            s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " applying LNC...  light " + (light + 1) + " channel " + (band + 1);
                            ConsolePanel.replaceLastLine(s);
                            ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);


                            // read ahead next light
                            if ((light + 1) < job.frameCount) {

                                // Read-ahead into the second buffer is possible because light - 1
                                // was stored above and that buffer is no longer used.
                                imageReader.writeSamples(band * IntegrationTask2.pixelCount2, IntegrationTask2.pixelCount2, (light + 1), lightBandBuffer2);

                            }


                            try {

                                worker_future.get();

                            } catch (InterruptedException | CancellationException ex) {

                                Thread.currentThread().interrupt();

                            } catch (ExecutionException ex) {

                                ModuleErrorDialog.showModuleError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));

                                Thread.currentThread().interrupt();

                            }

                            if (job.isCancelled()) return null;


                            // Same store and optional re-estimate as above, here for the current
                            // light in the first buffer.
                            if (k < iterationCount - 1) {

                                // re-estimate the background of the corrected light for the next iteration
                                LokationAndScaleEstimateWorker worker2 = new LokationAndScaleEstimateWorker
                                        (null, lightBandBuffer, command,
                                                mode, true, boxesPerColumn, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight,
                                                applyCalculatedEstimatesToImageFile, 0, null, showDetailedConsoleMessages);

                                worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker2);

                                imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer, light);

                                try {

                                    worker_future.get();

                                } catch (InterruptedException | CancellationException ex) {

                                    Thread.currentThread().interrupt();

                                } catch (ExecutionException ex) {

                                    ModuleErrorDialog.showModuleError(ex, "LokationAndScaleEstimateWorker");

                                    Thread.currentThread().interrupt();

                                }

                                if (job.isCancelled()) return null;

                                result_findme[light][band] = worker2.getResult();

                                worker2.release();

                            } else {

                                imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer, light);

                            }

                            if (job.isCancelled()) return null;


                            // Fires when the read-ahead light is the last one; with 4 lights it
                            // fires at light 2, and with an odd count it never fires.
                            if ((light + 1) == (job.frameCount - 1)) {

                                // special case: the last light was read ahead and still has to be corrected

                                worker_future = AstroPixelProcessor.secondaryExecutor.submit(new LncDispatcher(lightBandBuffer2,
                                        IntegrationTask2.imageWidth, lncResult, (light + 1), band, modelName_2, job.normalizationValue));

                                // light + 2 is the 1-based number of light + 1.
                                s = IntegrationTask2.logPrefix + " " + modelName + ": iter " + (k + 1) + " applying LNC...  light " + (light + 2) + " channel " + (band + 1);
                                ConsolePanel.replaceLastLine(s);
                                ConsoleDispatcher.send("replaceLastLineOfConsoleString", 0, 0, s, null, 0, 0);

                                try {

                                    worker_future.get();

                                } catch (InterruptedException | CancellationException ex) {

                                    Thread.currentThread().interrupt();

                                } catch (ExecutionException ex) {

                                    ModuleErrorDialog.showModuleError(ex, new String("LocalNormalizationCorrectionBandAdjusterWorker"));

                                    Thread.currentThread().interrupt();

                                }

                                if (job.isCancelled()) return null;

                                if (k < iterationCount - 1) {

                                    LokationAndScaleEstimateWorker worker2 = new LokationAndScaleEstimateWorker
                                            (null, lightBandBuffer2, command,
                                                    mode, true, boxesPerColumn, IntegrationTask2.imageWidth, IntegrationTask2.imageHeight,
                                                    applyCalculatedEstimatesToImageFile, 0, null, showDetailedConsoleMessages);

                                    worker_future = AstroPixelProcessor.secondaryExecutor.submit(worker2);

                                    // Stores the corrected last light from the second buffer.
                                    imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer2, light + 1);

                                    try {

                                        worker_future.get();

                                    } catch (InterruptedException | CancellationException ex) {

                                        Thread.currentThread().interrupt();

                                    } catch (ExecutionException ex) {

                                        ModuleErrorDialog.showModuleError(ex, "LokationAndScaleEstimateWorker");

                                        Thread.currentThread().interrupt();

                                    }

                                    if (job.isCancelled()) return null;

                                    result_findme[light + 1][band] = worker2.getResult();

                                    worker2.release();

                                } else {

                                    imageReader.readSamples(band * IntegrationTask2.pixelCount2, lightBandBuffer.length, lightBandBuffer2, light + 1);

                                }

                                if (job.isCancelled()) return null;

                            }

                        }
                        // end of for lights ...


                    }
                    // end of for bands

                    // re-bundle bg estimates; cached data is per light
                    if (k < iterationCount - 1) {

                        // Builds one cache entry per light from its per-band estimates, with the
                        // same slot 1 and 11 merging as the sequential path.
                        for (int light = 0; light < lncResult.length; light++) {

                            lightsReadFromBuffer[light] = result_findme[light][0];

                            if (lncResult[light].length != 1) {

                                double[][] postLNCCoeffsToStore = new double[lncResult[light].length][];
                                double[] postLNCCoeffsNorm = new double[lncResult[light].length];

                                for (int band = 0; band < lncResult[light].length; band++) {

                                    postLNCCoeffsToStore[band] = ((double[][]) result_findme[light][band][1])[0];

                                    postLNCCoeffsNorm[band] = ((double[]) result_findme[light][band][11])[0];

                                }

                                lightsReadFromBuffer[light][1] = postLNCCoeffsToStore;
                                lightsReadFromBuffer[light][11] = postLNCCoeffsNorm;

                            }

                        }

                    }

                }

            }

            // make sure the collector runs and we have enough memory for the next iteration
            System.gc();

        }
        // end of for iterations loop

        if (result[2] != null && result[0] != null) {

            // Returned only when at least one pass accepted a fit; a later shutdown of LNC does
            // not discard it.
            return result;

        }

        // Null when no fit was accepted or the loop ended before any pass was accepted.
        return null;

    }

    /**
     * Entry point for executors; it just runs the iterations.
     */
    @Override
    public Object call() {
        return runLncIterations();
    }

}
