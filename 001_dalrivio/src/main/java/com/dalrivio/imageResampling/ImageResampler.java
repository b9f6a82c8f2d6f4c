/*
 * Picks a resampling task for one image from its band count, its option string and the length of
 * extraB, then runs the task on AstroPixelProcessor.tertiaryExecutor and blocks until it returns.
 * The constructor stores every parameter; resample passes them on unchanged, apart from the
 * narrowed filter width and radial parameter. Each branch handles its outcome the same way: an
 * ExecutionException shows a module error dialog and sets the interrupt flag, and a set flag
 * cancels the future and makes resample return null. call delegates to resample, so this object
 * can itself be submitted to an executor.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ImageResampler  implements Callable
{
static final String consoleStringStart = " IMAGE RESAMPLER: starting ";
static final String consoleStringEnd = " IMAGE RESAMPLER: finished ";

    /**
     * Extra parameters passed through to the selected resampler.
     */
    private final Object[][] extraA;

    /**
     * Extra parameters passed through to the selected resampler.<br>
     * For RGB images its length selects between the one-alignment and the full-alignment resamplers.
     */
    private final Object[][] extraB;

    /**
     * The image to resample; its band count selects the resampler.
     */
    final BufferedImage image;

    /**
     * Alignment offsets passed to the monochrome resamplers; four zeros when none are given.
     */
    final int[] alignmentOffsets;

    private final int outputWidth;

    private final int outputHeight;

    private final int sourceWidth;

    private final int sourceHeight;

    private final double sampleStep;

    private final double originX;

    private final double originY;

    /**
     * Held as float because the constructor narrows the double it receives.
     */
    private final float filterWidth;

    private final double[] filterParams;

    private final String filterName;

    private final float radialParam;

    private final double[][] coefficients;

    private final double[][] inverseCoefficients;

    /**
     * Option string; checked for the NUOS marker.
     */
    private final String options;




    /**
     * Constructor with image initialization.
     * A null alignmentOffsets is replaced by an array of four zeros.
     */
    public ImageResampler(final String options, BufferedImage image, int[] alignmentOffsets,
                          final int outputWidth, final int outputHeight, final int sourceWidth,
                          final int sourceHeight, final double originX, final double originY, final double sampleStep,
                          final Object[][] extraA, final Object[][] extraB,
                          final String filterName, final double filterWidth, double[] filterParams,
                          final double radialParam, final double[][] coefficients, final double[][] inverseCoefficients)
    {
        this.image = image;

        // A non-null array is stored by reference, not copied, so later changes by the caller are
        // seen by the resampler.
        if (alignmentOffsets == null) {this.alignmentOffsets = new int[4];}
        else {this.alignmentOffsets = alignmentOffsets;}

        this.extraA = extraA;

        this.extraB = extraB;

        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        this.originX = originX;
        this.originY = originY;

        this.sampleStep = sampleStep;

        this.filterParams = filterParams;

        this.filterName = filterName;
        // The double arguments are narrowed to float here, so precision beyond float is lost
        // before any resampler sees them.
        this.filterWidth = (float)filterWidth;

        this.radialParam = (float)radialParam;

        this.coefficients = coefficients;
        this.inverseCoefficients = inverseCoefficients;

        this.options = options;
    }

    /**
     * Picks a resampler by band count, the NUOS option and the number of alignments,
     * runs it on the shared executor and waits for its result.
     *
     * @return
     * the resampled image, or null if interrupted, failed or the band count is neither 1 nor 3
     */
    public BufferedImage resample()
    {
        // The band count is read from the raster, so an image with an alpha channel reports 4
        // bands and matches no branch.
        final int numBands = image.getRaster().getNumBands(); // 1 if Monochrome, 3 if RGB
        // Holds the same value as extraB.length, which the NUOS RGB branch below reads directly; a
        // null extraB fails here before anything is submitted.
        int extraLength = extraB.length;
        BufferedImage resampled = null;

        if (numBands == 1)  // 1 if Monochrome
        {
            // NUOS is used only when the option string contains "-NUOS" and contains neither of
            // the first two entries of AstroPixelProcessor.resamplingFilterNames; if either entry
            // appears, the plain monochrome task runs even with -NUOS.
            if (options.contains("-NUOS") && (!(options.contains(AstroPixelProcessor.resamplingFilterNames[0]) ||
                    (options.contains(AstroPixelProcessor.resamplingFilterNames[1])))))
            {
                // The arguments are positional and must keep this order to match the task's
                // constructor; the monochrome tasks receive alignmentOffsets where the RGB tasks
                // receive numBands.
                Future result = AstroPixelProcessor.tertiaryExecutor.submit(new ResampleParams(options, image,
                    alignmentOffsets, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY, sampleStep,
                    extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
                // get blocks the calling thread until the task finishes; an interruption or
                // cancellation only re-sets the flag, and the check below handles it.
                try {resampled = (BufferedImage) result.get();}
                catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
                catch(ExecutionException e)
                {
                    // The label names the resampler that failed in the error dialog; the interrupt
                    // that follows makes the flag check return null instead of a partial result.
                    ModuleErrorDialog.showModuleError(e, new String("MonoChromeNUOSResampler"));
                    Thread.currentThread().interrupt();
                }
                // isInterrupted does not clear the flag, so the caller still sees the
                // interruption; cancel(true) may interrupt the worker if it is still running.
                if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

                return resampled;
            }
            // Reached when the NUOS condition fails, for example when the options lack "-NUOS" or
            // name one of the first two filters.
            Future result = AstroPixelProcessor.tertiaryExecutor.submit(new ResamplingParameters(options, image,
                    alignmentOffsets, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY, sampleStep,
                    extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
            try {resampled = (BufferedImage) result.get();}
            catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
            catch(ExecutionException e)
            {
                ModuleErrorDialog.showModuleError(e, new String("MonoChromeResampler"));
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

            return resampled;
        }
        else if (numBands == 3)
        {
                // Same NUOS test as the monochrome branch, applied to three-band images.
                if (options.contains("-NUOS") && (!((options.contains(AstroPixelProcessor.resamplingFilterNames[0]) ||
                        (options.contains(AstroPixelProcessor.resamplingFilterNames[1]))))))
                {
                    // Exactly one entry in extraB selects the one-alignment task; a length of 0,
                    // or of 2 or more, falls through to the full-alignment task.
                    if (extraB.length==1)
                    {
                        Future result = AstroPixelProcessor.tertiaryExecutor.submit(new ResampleContext2(options, image,
                                numBands, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY, sampleStep,
                                extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
                        try {resampled = (BufferedImage) result.get();}
                        catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
                        catch(ExecutionException e)
                        {
                            ModuleErrorDialog.showModuleError(e, new String("RGBNUOSResamplerOneAlignment"));
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

                        return resampled;
                    }

                    // Gets the same arguments as the one-alignment task; only the task class and
                    // the error label differ.
                    Future result = AstroPixelProcessor.tertiaryExecutor.submit(new NuosRgbFullAlignmentResampler(options,
                            image, numBands, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY, sampleStep,
                            extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
                    try{resampled = (BufferedImage) result.get();}
                    catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
                    catch(ExecutionException e)
                    {
                        ModuleErrorDialog.showModuleError(e, new String("RGBNUOSResamplerFullAlignment"));
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

                    return resampled;
                }
                else
                {
                    // Same length split as the NUOS branch: 1 selects one alignment, any other
                    // length selects full alignment.
                    if (extraLength==1)
                    {
                        // Same argument list as the NUOS one-alignment task, so both stay
                        // interchangeable from this method's side.
                        Future result = AstroPixelProcessor.tertiaryExecutor.submit(new ResampleContext(options,
                                image, numBands, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY,
                                sampleStep, extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
                        try {resampled = (BufferedImage) result.get();}
                        catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
                        catch(ExecutionException e)
                        {
                            ModuleErrorDialog.showModuleError(e, new String("RGBResamplerOneAlignment"));
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

                        return resampled;
                    }
                    // Non-NUOS path for an extraB length other than 1, for example 3 entries.
                    Future result = AstroPixelProcessor.tertiaryExecutor.submit(new RgbFullAlignmentResampler(options,
                            image, numBands, outputWidth, outputHeight, sourceWidth, sourceHeight, originX, originY, sampleStep,
                            extraA, extraB, filterName, filterWidth, filterParams, radialParam, coefficients, inverseCoefficients));
                    try {resampled = (BufferedImage) result.get();}
                    catch(InterruptedException | CancellationException e) {Thread.currentThread().interrupt();}
                    catch(ExecutionException e)
                    {
                        ModuleErrorDialog.showModuleError(e, new String("RGBResamplerFullAlignment"));
                        Thread.currentThread().interrupt();
                    }
                    // As in the other branches, a failure or interruption yields null, so the
                    // caller cannot tell a failure from a cancellation by the return value alone.
                    if (Thread.currentThread().isInterrupted()) {result.cancel(true); return null;}

                    return resampled;
                }
        }

        // Band counts other than 1 or 3, such as 2 or 4, submit nothing and return null.
        return null;
    }

    @Override
    public Object call()
    {
        // Lets the resampler run as a task of its own; the result is the BufferedImage from
        // resample, or null.
        return resample();
    }
}
