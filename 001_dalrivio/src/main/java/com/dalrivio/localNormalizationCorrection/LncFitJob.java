/*
 * Runs the fitter class that matches degreeName on the shared tertiary executor and blocks until
 * it finishes, handing back its Object[] result as is. Each branch follows the same order: build
 * the fitter from the stored frame parameters, image width, per-channel coefficients and channel,
 * frame and tile indices; submit it; wait; then return null if the thread ended up interrupted.
 * The static strings are the degree names that this job and the dispatcher compare against. The
 * static counts give the coefficient array length for each degree.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

// Runs the polynomial fit for the selected LNC degree (1st, 2nd or 4th) and returns the fitted parameters.
public class LncFitJob implements Callable<Object[]> {
    private final Object[][] frameParams;
    private final int imageWidth;
    private final double[][] coefficientsByChannel;
    private final int channel;
    private final int frameIndex;
    private final int tileIndex;
    private final String degreeName;

    public final static int maxNumberOfOverlapsNew = 10;
    public final static int maximumSamples = 100000;

    public final static String noLNCString = "no LNC";
    public final static String firstDegreeString = "1st degree LNC";
    public final static String secondDegreeString = "2nd degree LNC";
    public final static String fourthDegreeString = "4th degree LNC";
    public final static String eighthDegreeString = "8th degree LNC";
    /**
     * The selectable names. The 8th degree string is defined but not listed here, and no branch of
     * fit handles it.
     */
    public static final String[] degreeNames = {noLNCString, firstDegreeString, secondDegreeString, fourthDegreeString};

    /**
     * Each count is three leading values (read by the appliers as offsetX, offsetY and scale) plus
     * one coefficient per polynomial term. First degree has 3 terms, giving 6; second has 6,
     * giving 9; fourth has 1+2+3+4+5 = 15, giving 18; eighth has 45, giving 48.
     */
    public final static int firstDegreeNumParams = 6;
    public final static int secondDegreeNumParams = 9;
    public final static int fourthDegreeNumParams = 18;
    public final static int eighthDegreeNumParams = 48;

    public LncFitJob(Object[][] frameParams, int imageWidth, double[][] coefficientsByChannel, int channel, int frameIndex, int tileIndex, String degreeName) {
        this.frameParams = frameParams;
        this.imageWidth = imageWidth;
        this.coefficientsByChannel = coefficientsByChannel;
        this.channel = channel;
        this.frameIndex = frameIndex;
        this.tileIndex = tileIndex;
        this.degreeName = degreeName;
    }

    public Object[] fit() {
        // Stays null when the degree name matches no branch, so the no-LNC name also yields null.
        Object[] calc_result = null;
        if (this.degreeName.equals(firstDegreeString)) {
            LncFirstDegreeFitter s_o = new LncFirstDegreeFitter(this.frameParams, this.imageWidth, this.coefficientsByChannel, this.channel, this.frameIndex, this.tileIndex);
            Future<Object[]> s_o_f = AstroPixelProcessor.tertiaryExecutor.submit(s_o);
            try {
                calc_result = s_o_f.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // The fitter's exception is shown in a dialog and then turned into an interrupt.
                // This branch therefore returns null and leaves the flag set for the caller to
                // see.
                ModuleErrorDialog.showModuleError(e, "LNC2FirstDegree");
                Thread.currentThread().interrupt();
            }
            s_o_f = null;
            s_o = null;
            if (Thread.currentThread().isInterrupted()) return null;
        } else if (this.degreeName.equals(secondDegreeString)) {
            LncSecondDegreeFitter s_sd = new LncSecondDegreeFitter(this.frameParams, this.imageWidth, this.coefficientsByChannel, this.channel, this.frameIndex, this.tileIndex);
            Future<Object[]> s_sd_f = AstroPixelProcessor.tertiaryExecutor.submit(s_sd);
            try {
                calc_result = s_sd_f.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "LNC2SecondDegree");
                Thread.currentThread().interrupt();
            }
            s_sd_f = null;
            s_sd = null;
            if (Thread.currentThread().isInterrupted()) return null;
        } else if (this.degreeName.equals(fourthDegreeString)) {
            LncFourthDegreeFitter s_fodd = new LncFourthDegreeFitter(this.frameParams, this.imageWidth, this.coefficientsByChannel, this.channel, this.frameIndex, this.tileIndex);
            Future<Object[]> s_fodd_f = AstroPixelProcessor.tertiaryExecutor.submit(s_fodd);
            try {
                calc_result = s_fodd_f.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "LNC2FourthDegree");
                Thread.currentThread().interrupt();
            }
            s_fodd_f = null;
            s_fodd = null;
            if (Thread.currentThread().isInterrupted()) return null;
        }
        return calc_result;
    }

    @Override
    public Object[] call() {
        return this.fit();
    }
}
