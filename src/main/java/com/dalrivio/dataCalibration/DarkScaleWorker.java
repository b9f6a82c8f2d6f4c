/*
 * Estimates how far a master dark must be scaled to match a light frame, as a SwingWorker whose
 * doInBackground calls computeDarkScale. The constructor reads sizes, band counts and the light
 * frame's maximum, and fixes a centred sampling window of about 1024 by 1024. For seven dark
 * thresholds from 3 to 24 noise sigmas, computeDarkScale gathers {light, bias, dark} triples, caps
 * them with selectSamples and searches powers of two around an exposure/ISO estimate for the
 * factor with the lowest residual spread. The factors then feed a weighted least-squares fit
 * returned as {linear, quadratic, lower break, upper break}. done clears the statistic arrays, so
 * it must come last.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.statistics.BackgroundSubtractor;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Every field is set once in the constructor and read by computeDarkScale. The only later change
 * is in done, which nulls the three per-channel statistic arrays, so a worker instance computes
 * one result.
 */
public class DarkScaleWorker extends SwingWorker
{
    /**
     * This class only ever indexes element 1 of each frame array and casts it to BufferedImage.
     * The whole light array is also handed to Statistics.maxImageValue.
     */
    private Object[] biasFrame;
    private Object[] darkFrame;
    private Object[] lightFrame;
    /**
     * Indexed by band, like darkMedians and darkNoises. The matching-band path reads index 0 or 1.
     * The mono path reads index 0 for red CFA data, or averages indices 1 and 2 for green.
     */
    private double[] biasLevels;
    private double[] darkMedians;
    private double[] darkNoises;
    /**
     * An exposure or ISO/gain of zero or below counts as unknown when computeDarkScale picks its
     * exposure mode and initial estimate.
     */
    private double darkExposure;
    private double frameExposure;
    private double darkIso;
    private double frameIso;
    /**
     * Taken from the light frame only. The dark and bias rasters are read at the same coordinates
     * inside the sampling window, so they must be at least as large as that window.
     */
    private int width;
    private int height;
    /**
     * The three band counts choose the path in computeDarkScale. If all are equal, one shared band
     * is used. If the dark and bias are mono, the CFA pattern picks the light band. Any other mix
     * returns an identity model.
     */
    private int frameBands;
    private int darkBands;
    private int biasBands;
    /**
     * Size of the sampling window. It is the full frame unless both sides are at least 1024, in
     * which case it is between 1024 and 1027 pixels per side.
     */
    private int cropWidth;
    private int cropHeight;
    /**
     * Largest value in the whole light frame, not just the window. It is the top of the last
     * threshold range, anchors level bins 11 to 14, and is used as both break levels in the
     * fallback models.
     */
    private double saturationLevel;
    /**
     * Compared by string equality against entries of DemosaicWorker.demosaicModes, and read only
     * on the path where the dark and bias have one band.
     */
    private String cfaPattern;
    /**
     * The window is half-open: columns cropX0 up to but not including cropX1, rows cropY0 up to
     * but not including cropY1. The defaults set below cover the whole frame.
     */
    private int cropX0;
    private int cropX1;
    private int cropY0;
    private int cropY1;

    /**
     * Stores the inputs, then derives the frame size and band counts from the index-1 rasters. It
     * logs the exposure and ISO settings and chooses the sampling window. The saturation level is
     * computed here once and reused by every threshold pass.
     */
    public DarkScaleWorker(Object[] bias, Object[] dark, Object[] frame, double[] biasLevels, double[] darkMedians, double[] darkNoises, double darkExposureI, double frameExposureI, double darkIsoI, double frameIsoI, String cfaPatternI)
    {
        biasFrame = bias;
        darkFrame = dark;
        lightFrame = frame;
        this.biasLevels = biasLevels;
        this.darkMedians = darkMedians;
        this.darkNoises = darkNoises;
        this.darkExposure = darkExposureI;
        this.darkIso = darkIsoI;
        this.frameExposure = frameExposureI;
        this.frameIso = frameIsoI;
        cfaPattern = cfaPatternI;

        // Taken over the light frame as a whole. A hot pixel outside the window still raises the
        // level used for the top bins and the fallback breaks.
        saturationLevel = Statistics.maxImageValue(lightFrame);
        width = ((BufferedImage)lightFrame[1]).getRaster().getWidth();
        height = ((BufferedImage)lightFrame[1]).getRaster().getHeight();

        frameBands = ((BufferedImage)lightFrame[1]).getRaster().getNumBands();
        biasBands = ((BufferedImage)biasFrame[1]).getRaster().getNumBands();
        darkBands = ((BufferedImage)darkFrame[1]).getRaster().getNumBands();

        ConsolePanel.writeLine("DARK SCALER: starting with settings: " + System.lineSeparator()
            + "DARK SCALER: frame ISO/gain: " + frameIso + System.lineSeparator()
            + "DARK SCALER: dark ISO/gain: " + darkIso + System.lineSeparator()
            + "DARK SCALER: frame exposure: " + frameExposure + System.lineSeparator()
            + "DARK SCALER: dark exposure: " + darkExposure);

        cropWidth = width;
        cropHeight = height;

        cropX0 = 0;
        cropX1 = cropWidth;
        cropY0 = 0;
        cropY1 = cropHeight;

        // A frame below 1024 in either direction keeps the full-frame window set just above.
        if((width >= 1024) && (height >= 1024))
        {// limit the sampled area to roughly 1024 by 1024
            // Worked example: width 3002 gives startX 989, which is odd and becomes 988, so
            // cropWidth is 3002 - 1976 = 1026. Width 4000 gives startX 1488 and a cropWidth of
            // exactly 1024.
            int startX = (width-1024)/2;
            int startY = (height-1024)/2;
            // Lowering an odd offset by one makes the window start on an even column and row. It
            // also widens the window by two pixels in that direction, since the offset is removed
            // from both sides.
            if((startX & 0x00000001) == 1)
            {// keep the offset even
                startX--;
            }
            if((startY & 0x00000001) == 1)
            {// keep the offset even
                startY--;
            }
            // The same offset is taken off both edges, so the window stays centred. Its side is
            // 1024 plus the remainder of (side - 1024) / 2, plus 2 if the offset was lowered, so
            // it ends between 1024 and 1027.
            cropWidth = width-(2*startX);
            cropHeight = height-(2*startY);

            // The window starts at pixel startX,startY, so sampling covers the centred
            // cropWidth by cropHeight block.
            cropX0 = startX;
            // The window ends are the start plus the size, keeping the half-open ranges that the
            // sampling loops iterate over.
            cropX1 = startX + cropWidth;
            cropY0 = startY;
            cropY1 = startY + cropHeight;
        }
    }

    /**
     * Caps a sample list at 5% of the crop area. The cap is scaled by 0.5 when both flags are true
     * and by 0.25 when only the first is. Each entry is {light, bias, dark}. The same list
     * instance is returned; when it is over the cap it is cleared and refilled with the first
     * targetSize entries after sorting by DescendingThirdComparator.
     */
    private ArrayList selectSamples(ArrayList samples, boolean darkIsGreenPixelOnly, boolean pickFirstHalfGreen)
    {
        double[][] valueSet = null;
        // The incoming size is taken once, before any reordering. Only when it exceeds the cap is
        // the list copied, sorted and cut back.
        int valueSetSize = samples.size();
        int mientryonly = -1;
        int targetSize;

        // With a 1024 by 1024 window, the int cast rounds the caps down to 52428 entries for the
        // full case, 26214 for the half case and 13107 for the quarter case.
        if(!darkIsGreenPixelOnly)
        {
            targetSize = (int)(cropWidth*cropHeight*0.05);
        }
        else
        {
            if(pickFirstHalfGreen)
            {
                targetSize = (int)(0.5*cropWidth*cropHeight*0.05);
            }
            else
            {
                targetSize = (int)(0.25*cropWidth*cropHeight*0.05);
            }
        }

        // A list at or below the cap is returned untouched, still in the raster scan order the
        // caller built it in.
        if(valueSetSize > targetSize)
        {// too many samples, keep only the first targetSize after sorting
            // The entries go into a plain two-dimensional array so Arrays.sort can reorder them
            // with the comparator. Sorting an object array is stable, so entries that compare
            // equal keep their scan order.
            valueSet = new double[valueSetSize][3];
            for(int pos=0; pos < valueSetSize; pos++)
            {
                double[] val = (double[]) samples.get(pos);

                valueSet[pos][0] = val[0];
                valueSet[pos][1] = val[1];
                valueSet[pos][2] = val[2];

                val = null;
            }

            Arrays.sort(valueSet, new DescendingThirdComparator(this));

            // The caller's own list is cleared and refilled, so the returned reference and the
            // argument are the same object. Every entry past targetSize after sorting is dropped.
            samples.clear();

            // targetSize is below valueSetSize here, so every index read from valueSet is in
            // range.
            for(int k=0; k < targetSize; k++)
            {
                double[] newv = new double[3];
                newv[0] = valueSet[k][0];
                newv[1] = valueSet[k][1];
                newv[2] = valueSet[k][2];
                samples.add(newv);
                newv = null;
            }
        }// too many samples

        return samples;
    }

    /**
     * Returns {linear coefficient, quadratic coefficient, lower break level, upper break level}.
     * It returns null as soon as any cancellation check sees the task cancelled. Progress is set
     * to 1 at the start and 100 at the end, with nothing in between. The least-squares fallbacks
     * return before reaching 100.
     */
    protected double[] computeDarkScale()
    {
        double unityGainChange = 1.0;// initial estimate from exposure and ISO/gain
        double[] coeffs = null;
        double scale3 = 1.0;
        double lastLowNonFactorZoneAduLimit = 0.0;
        // This factor is the centre for the fine search passes. The first coarse trial of each
        // threshold replaces it whenever that trial's spread is a number below infinity, because
        // bestSigma restarts at infinity for every threshold.
        double bestFactor = 0.0;// best scale factor found so far, carried over between ADU ranges

        if(isCancelled() == true)
        {
            coeffs = null;
            return coeffs;
        }

        // This is the only progress step before the final 100, so the progress bar stays at 1 for
        // the whole search.
        this.setProgress(1);

        int x = 0;
        int y = 0;

        double levels[] = null;// 0-3: 0.6, 1.2, 1.8 and 2.4 sigma over the dark median minus bias
        // 4: 3 sigma, 5: 4 sigma, 6: 6 sigma, 7: 8 sigma, 8: 12 sigma, 9: 16 sigma, 10: 24 sigma
        // 11-14: bins from 24 sigma level to saturation
        double[] scales = null;
        // Receives the best factor of each threshold pass before it is stored in scales.
        double lowScale = 1.0;
        int backgroundTries = 0;

        double bestSigma = Double.POSITIVE_INFINITY;

        int exposureMode = 0;// 0: exposure and ISO, 1: neither usable, 2: ISO only, 3: exposure only

        String channel = null;

        // The modes are tested in this order. If one exposure and one ISO value are both unusable,
        // neither the ISO-only nor the exposure-only test passes, so the mode is 1 and the
        // estimate stays 1.0.
        if((darkExposure > 0.0) && (frameExposure > 0.0) && (darkIso > 0.0) && (frameIso > 0.0))
        {
            exposureMode = 0;
        }
        else if(((darkExposure <= 0.0) | (frameExposure <= 0.0)) && (darkIso > 0.0) && (frameIso > 0.0))
        {
            exposureMode = 2;
        }
        else if((darkExposure > 0.0) && (frameExposure > 0.0) && ((darkIso <= 0.0) | (frameIso <= 0.0)))
        {
            exposureMode = 3;
        }
        else
        {
            exposureMode = 1;
        }

        // Worked example: a dark at 600 s and ISO 800 with a light at 300 s and ISO 1600 is mode
        // 0, giving 0.5 times 2 = 1.0.
        switch ( exposureMode )
        {// initial scaling factor guess from the exposure and ISO information
            case 3: unityGainChange *= (frameExposure / darkExposure); break;// exposure only
            case 2: unityGainChange *= (frameIso / darkIso); break;// ISO only
            case 0: unityGainChange *= ( (frameExposure / darkExposure) * (frameIso / darkIso) ); break;// both exposure and ISO
            default: break;// don't scale
        }
        ConsolePanel.writeLine("DARK SCALER: initial 1 factor dark scale estimate: " + AstroPixelProcessor.factorFormat.format(unityGainChange));// verbose

        if(isCancelled() == true)
        {
            coeffs = null;
            return coeffs;
        }

        // Path for a light frame whose band count matches both the dark and the bias. All three
        // frames are read in the same single band.
        if((darkBands == frameBands) && (biasBands == frameBands))// all frames have same number of channels
        {
            // Band 1 is used for three-band frames and band 0 for one band. Any other band count
            // also stays on band 0.
            int monoColor = 0;

            if(frameBands == 1)
            {
                monoColor = 0;
            }
            else if(frameBands == 3)
            {
                monoColor = 1;
            }

            // The thresholds are in the dark's own units, before bias removal. For example, median
            // 520 and noise 10 put 3 sigma at 550 and 24 sigma at 760.
            double threeSigma = (darkMedians[monoColor] + (3.0*darkNoises[monoColor]));
            ConsolePanel.writeLine("DARK SCALER: median of dark frame: " + AstroPixelProcessor.decimalFormat.format(darkMedians[monoColor]));// verbose
            ConsolePanel.writeLine("DARK SCALER: noise of dark frame: " + AstroPixelProcessor.decimalFormat.format(darkNoises[monoColor]));// verbose

            double fourSigma = (darkMedians[monoColor] + (4.0*darkNoises[monoColor]));
            double sixSigma = (darkMedians[monoColor] + (6.0*darkNoises[monoColor]));
            double eightSigma = (darkMedians[monoColor] + (8.0*darkNoises[monoColor]));
            double twelveSigma = (darkMedians[monoColor] + (12.0*darkNoises[monoColor]));
            double sixteenSigma = (darkMedians[monoColor] + (16.0*darkNoises[monoColor]));
            double twentyFourSigma = (darkMedians[monoColor] + (24.0*darkNoises[monoColor]));

            // Both arrays have fifteen slots. Only scales 4 to 10 are ever written, one per
            // threshold. Slots 0 to 3 and 11 to 14 stay 0.0 and are not read, because the target
            // rows for those levels use the endpoint factors instead.
            scales = new double[15];
            levels = new double[15];

            // Seven passes, one per threshold. Each pass sets levels[backgroundTries+4] and
            // scales[backgroundTries+4] at the same index, so level and factor stay paired.
            for(backgroundTries=0; backgroundTries < 7; backgroundTries++)
            {
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                double lo = 0.0;
                double hi = 0.0;

                // The four sub-threshold levels, 0.6 to 2.4 sigma, are filled only on the first
                // pass. No factor is searched for them; the fit later gives them the low-ADU
                // endpoint factor.
                if(backgroundTries == 0)// 3 sigma
                {
                    lo = threeSigma;
                    hi = fourSigma;

                    levels[0] = (darkMedians[monoColor] + (0.6*darkNoises[monoColor]) - biasLevels[monoColor]);
                    levels[1] = (darkMedians[monoColor] + (1.2*darkNoises[monoColor]) - biasLevels[monoColor]);
                    levels[2] = (darkMedians[monoColor] + (1.8*darkNoises[monoColor]) - biasLevels[monoColor]);
                    levels[3] = (darkMedians[monoColor] + (2.4*darkNoises[monoColor]) - biasLevels[monoColor]);
                }// 3 sigma
                else if(backgroundTries == 1)// 4 sigma
                {
                    lo = fourSigma;
                    hi = sixSigma;
                }
                else if(backgroundTries == 2)// 6 sigma
                {
                    lo = sixSigma;
                    hi = eightSigma;
                }
                else if(backgroundTries == 3)// 8 sigma
                {
                    lo = eightSigma;
                    hi = twelveSigma;
                }
                else if(backgroundTries == 4)// 12 sigma
                {
                    lo = twelveSigma;
                    hi = sixteenSigma;
                }
                else if(backgroundTries == 5)// 16 sigma
                {
                    lo = sixteenSigma;
                    hi = twentyFourSigma;
                }
                else// 24 sigma, plus the bins up to saturation
                {
                    lo = twentyFourSigma;
                    hi = saturationLevel;

                    // The bins lie at 1/16, 1/8, 1/4 and 3/4 of the way from the 24 sigma
                    // threshold to saturation, with bias removed. For example, threshold 760,
                    // saturation 16760 and bias 500 give 1260, 2260, 4260 and 12260.
                    levels[11] = lo + ((saturationLevel - lo)/16.0) - biasLevels[monoColor];
                    levels[12] = lo + ((saturationLevel - lo)/8.0) - biasLevels[monoColor];
                    levels[13] = lo + ((saturationLevel - lo)/4.0) - biasLevels[monoColor];
                    levels[14] = lo + ((3.0*(saturationLevel - lo))/4.0) - biasLevels[monoColor];
                }

                // The level is the threshold minus the bias, for example 550 - 500 = 50. This is
                // the height, above bias, at which this pass's factor is measured.
                levels[(backgroundTries+4)] = (lo - biasLevels[monoColor]);

                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                // A new list is built for each threshold, so samples from one pass never mix with
                // another.
                ArrayList samples = new ArrayList();

                hist_pass1_y_loop:
                for(y=cropY0; y < cropY1; y++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    hist_pass1_x_loop:
                    for(x=cropX0; x < cropX1; x++)
                    {
                        double idVal = ((BufferedImage)darkFrame[1]).getRaster().getSampleDouble(x, y, monoColor);// samples from master dark

                        // Only a lower bound is tested. Each pass therefore takes every dark pixel
                        // from its threshold up to saturation, and with positive noise each higher
                        // pass samples a subset of the pixels of the one before it.
                        if(idVal >= lo)
                        {
                            double[] sample = new double[3];
                            // All three values come from the same pixel and band, so each triple
                            // pairs a light value with the bias and dark values at that position.
                            sample[0] = ((BufferedImage)lightFrame[1]).getRaster().getSampleDouble(x, y, monoColor);// sample from master frame
                            sample[1] = ((BufferedImage)biasFrame[1]).getRaster().getSampleDouble(x, y, monoColor);// sample from master bias
                            sample[2] = idVal;// sample from master dark

                            samples.add(sample);
                            sample = null;
                        }
                    }// hist_pass1_x_loop:
                }// hist_pass1_y_loop:

                int samsize = samples.size();
                // On this path the cap is the full 5% of the window area.
                samples = selectSamples(samples, false, false);

                // The samples are trimmed to the largest square. For example, 52428 entries give
                // actSize 228, so only the first 51984 are used. An empty list gives actSize 0 and
                // empty grids.
                int actSize =  (int)Math.floor(Math.sqrt(samples.size()));

                double[][] sciData = new double[actSize][actSize];
                double[][] biasData = new double[actSize][actSize];
                double[][] darkSubCandidate = new double[actSize][actSize];

                // Entry k*actSize+m fills row k, column m, in list order. After a capped list, the
                // kept triples follow the comparator's order rather than their image positions.
                for(int k=0; k < actSize; k++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    for(int m=0; m < actSize; m++)
                    {
                        double[] sample = (double[]) samples.get(m+(k*actSize));

                        sciData[k][m] = sample[0];
                        biasData[k][m] = sample[1];
                        darkSubCandidate[k][m] = sample[2];

                        sample = null;
                    }
                }

                samples = null;

                // bestSigma restarts for every threshold, and baseFactor is the same exposure/ISO
                // estimate every time. Each threshold's coarse search therefore starts from the
                // same point.
                bestSigma = Double.POSITIVE_INFINITY;
                double baseFactor = unityGainChange;
                double tryfactor = baseFactor;

                // This buffer is reused by every trial of this threshold. A slot is rewritten only
                // when its light value is non-zero.
                double[] workSubArray = new double[actSize*actSize];
                Object[] subStats = null;
                double work = 0.0;
                double target = 2.0;// the tried factors are powers of 2.0 around the estimate

                // Counts consecutive trials without a lower spread. A pass stops once the count
                // exceeds 8, that is after nine misses in a row, and the count is reset before the
                // next pass.
                int slack = 0;

                // Pass 1 steps down from the estimate in half powers of two, trying base times
                // 2^(-p/2) for p from 0 to 32, down to base/65536. For example, base 0.5 tries
                // 0.5, 0.354, 0.25 and so on.
                macro_try_loop_1_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/2.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= baseFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_1_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_1_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            // A light value of exactly 0 is treated as no data. Its slot is not
                            // written for this trial.
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_1_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            // The residual is (light - bias) - f * (dark - bias). For example,
                            // light 1200, bias 500, dark 900 and f 0.5 give 700 - 200 = 500.
                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    // The buffer is handed over as an actSize by actSize grid. The Double at index
                    // 0 of the returned array is the spread this search minimises.
                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    // The comparison is strictly less-than, so an equal spread never replaces the
                    // current best. Repeating an earlier factor therefore counts as a miss.
                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_1_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_1_three_sigma:
                slack = 0;

                // Pass 2 steps up from the same estimate, trying base times 2^(p/2) up to
                // base*65536. Its p = 0 trial repeats pass 1's first factor, so it begins with a
                // miss.
                macro_try_loop_2_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/2.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= baseFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_2_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_2_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_2_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_2_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_2_three_sigma:
                slack = 0;

                // Pass 3 refines downward around the best factor so far, in steps of 2^(-p/32).
                // Because bestFactor is updated inside the loop, each trial after an improvement
                // multiplies the new best, so the steps compound instead of staying on a fixed
                // grid. The p = 0 trial repeats the current best and counts as a miss.
                macro_try_loop_3_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/32.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_3_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_3_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_3_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_3_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_3_three_sigma:
                slack = 0;

                // Pass 4 mirrors pass 3 upward with 2^(p/32). It also compounds on each
                // improvement and opens with a repeat of the current best.
                macro_try_loop_4_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    tryfactor = tryPower/32.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_4_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_4_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_4_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_4_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_4_three_sigma:
                slack = 0;

                // Passes 5 and 6 refine once more, down and then up, with steps from 2^(1/256) to
                // 2^(1/8) per trial. They use the same compounding update on bestFactor.
                macro_try_loop_5_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/256.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_5_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_5_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_5_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_5_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_5_three_sigma:
                slack = 0;

                // Upward counterpart of pass 5. After it, bestFactor holds the factor with the
                // lowest spread found by any of the six passes for this threshold.
                macro_try_loop_6_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/256.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_6_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

                        inner_contest_6_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_6_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_6_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_6_three_sigma:

                lowScale = bestFactor;

                // The factor is stored next to levels[backgroundTries+4], pairing each threshold
                // height with its measured factor.
                scales[(backgroundTries+4)] = lowScale;

                // The range is reported as running from the threshold to saturation, because the
                // sampling above set no upper bound.
                ConsolePanel.writeLine("DARK SCALER: for ADU range: " + AstroPixelProcessor.decimalFormat.format(lo) + " to " + AstroPixelProcessor.decimalFormat.format(saturationLevel) + ", estimate of linear dark scale factor: " + AstroPixelProcessor.decimalFormat.format(lowScale));// verbose

            }// for-scalefactor-calculation

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // The seven searched factors are sorted to find the extremes and the middle value. For
            // example, {0.9, 1.0, 1.1, 1.0, 1.2, 0.4, 1.05} sorts with median 1.0, so both 0.4 and
            // 1.2 become 1.0.
            double[] scalesToSort = new double[7];
            scalesToSort[0] = scales[4];
            scalesToSort[1] = scales[5];
            scalesToSort[2] = scales[6];
            scalesToSort[3] = scales[7];
            scalesToSort[4] = scales[8];
            scalesToSort[5] = scales[9];
            scalesToSort[6] = scales[10];

            Arrays.sort(scalesToSort);

            double minScale = scalesToSort[0];// minimum factor
            double maxScale = scalesToSort[6];// maximum factor
            double medianScale = scalesToSort[3];// median factor, replaces the minimum and maximum

            for(backgroundTries=4; backgroundTries < 11; backgroundTries++)
            {// replace the minimum and the maximum scale with the median scale
                // Entries are matched by exact value, so every entry tied with the minimum or
                // maximum is replaced. If all seven are equal, they stay as they were.
                if( scales[backgroundTries] == minScale )
                {
                    scales[backgroundTries] = medianScale;
                }
                if( scales[backgroundTries] == maxScale )
                {
                    scales[backgroundTries] = medianScale;
                }
            }

            scalesToSort = null;

            // The lower break is the median of the six levels from 3 to 16 sigma. The upper break,
            // below, is the median of the six from 4 to 24 sigma, the same window shifted up one
            // threshold.
            double[] lowBreakDstArray = new double[6];
            lowBreakDstArray[0] = levels[4];// 4: 3 sigma
            lowBreakDstArray[1] = levels[5];// 5: 4 sigma
            lowBreakDstArray[2] = levels[6];// 6: 6 sigma
            lowBreakDstArray[3] = levels[7];// 7: 8 sigma
            lowBreakDstArray[4] = levels[8];// 8: 12 sigma
            lowBreakDstArray[5] = levels[9];// 9: 16 sigma
            double lowerBreakLevel = Statistics.median(lowBreakDstArray,false);// lower break level
            lowBreakDstArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // The low-ADU endpoint factor is the median of the trimmed factors for 3 to 16 sigma.
            // It becomes the target factor for the four sub-threshold rows.
            double[] lowBreakSrcArray = new double[6];
            lowBreakSrcArray[0] = scales[4];
            lowBreakSrcArray[1] = scales[5];
            lowBreakSrcArray[2] = scales[6];
            lowBreakSrcArray[3] = scales[7];
            lowBreakSrcArray[4] = scales[8];
            lowBreakSrcArray[5] = scales[9];
            double lowLevelLinearEndpoint = Statistics.median(lowBreakSrcArray,false);// low-ADU scaling factor
            lowBreakSrcArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            double[] highBreakDstArray = new double[6];
            highBreakDstArray[0] = levels[5];
            highBreakDstArray[1] = levels[6];
            highBreakDstArray[2] = levels[7];
            highBreakDstArray[3] = levels[8];
            highBreakDstArray[4] = levels[9];
            highBreakDstArray[5] = levels[10];
            double upperBreakLevel = Statistics.median(highBreakDstArray,false);// upper break level
            highBreakDstArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // The high-ADU endpoint factor is the median of the trimmed factors for 4 to 24 sigma.
            // It becomes the target factor for the four saturation-bin rows.
            double[] highBreakSrcArray = new double[6];
            highBreakSrcArray[0] = scales[5];
            highBreakSrcArray[1] = scales[6];
            highBreakSrcArray[2] = scales[7];
            highBreakSrcArray[3] = scales[8];
            highBreakSrcArray[4] = scales[9];
            highBreakSrcArray[5] = scales[10];
            double highLevelLinearEndpoint = Statistics.median(highBreakSrcArray,false);// high-ADU scaling factor
            highBreakSrcArray = null;

            // The clamp keeps the factor used for the sub-threshold rows no larger than the one
            // used for the saturation-bin rows.
            if(lowLevelLinearEndpoint > highLevelLinearEndpoint)// clamp
            {
                lowLevelLinearEndpoint = highLevelLinearEndpoint;
            }

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // Each row models the dark contribution at level L as a*col0 + b*col1. col1 is 0 below
            // the lower break and (L - lower)^2 between the breaks. Above the upper break it
            // follows the tangent of that parabola, so value and slope stay continuous. For
            // example, breaks 100 and 300 with L 400 give 200^2 + 2*200*100 = 80000, where the
            // parabola would give 90000.
            double[][] designMatrix = new double[scales.length][2];// rows = levels, columns = linear and quadratic terms
            for(int vy=0; vy < scales.length; vy++)
            {
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                if(levels[vy] <= lowerBreakLevel)
                {
                    designMatrix[vy][0] = levels[vy];
                    designMatrix[vy][1] = 0.0;
                }
                else if( (levels[vy] > lowerBreakLevel) && (levels[vy] <= upperBreakLevel) )
                {
                    designMatrix[vy][0] = levels[vy];
                    designMatrix[vy][1] = ((levels[vy]-lowerBreakLevel)*(levels[vy]-lowerBreakLevel));
                }
                else
                {
                    // upperBreakLevel + (levels[vy] - upperBreakLevel) reduces to the level
                    // itself, so the linear column is L in all three segments.
                    designMatrix[vy][0] = upperBreakLevel + (levels[vy] - upperBreakLevel);
                    designMatrix[vy][1] = ((upperBreakLevel-lowerBreakLevel)*(upperBreakLevel-lowerBreakLevel))+((2*(upperBreakLevel-lowerBreakLevel))*(levels[vy] - upperBreakLevel));
                }
            }

// the weight matrix here is an N by N diagonal
            int diagonalIndex = 0;
            // A weight of 1/L^2 makes each row's misfit count relative to its level, like an error
            // in the factor itself. Rows 0 to 4 share the 3 sigma level's weight, rows 11 to 14
            // share the first bin's weight, and rows 5 to 10 use their own levels.
            double[][] weightMatrix = new double[scales.length][scales.length];
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[5]*levels[5]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[6]*levels[6]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[7]*levels[7]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[8]*levels[8]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[9]*levels[9]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[10]*levels[10]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);

            // The returned matrix is multiplied below by the target vector to give the two
            // coefficients. A null result means the solve failed.
            double[][] leastSquaresOperator = MatrixUtils2.normalEquationSolve(designMatrix, weightMatrix);// weighted least squares solve

            designMatrix = null;
            weightMatrix = null;

            if(leastSquaresOperator == null)// no solution could be found
            {
                ConsolePanel.writeLine("DARK SCALER: no complex solution possible, using 3 sigma solution: " + AstroPixelProcessor.factorFormat.format(scales[5]));// verbose

                // Fallback model: a single linear factor taken from scales[5], the trimmed factor
                // of the second threshold, with no quadratic term and both breaks at saturation.
                double[] simpleDarkScalingFactors = new double[4];
                simpleDarkScalingFactors[0] = scales[5];
                simpleDarkScalingFactors[1] = 0.0;
                simpleDarkScalingFactors[2] = saturationLevel;
                simpleDarkScalingFactors[3] = saturationLevel;

                return simpleDarkScalingFactors;
            }

            SimpleMatrix Ain = new SimpleMatrix(leastSquaresOperator);
            leastSquaresOperator = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // Each row's target is its factor times its level, the dark contribution that factor
            // alone would remove. For example, factor 0.98 at level 50 gives 49. The fit looks for
            // a and b that reproduce these heights.
            double[][] targetVector = new double[scales.length][1];
            for(int pu=0; pu < scales.length; pu++)
            {
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                if(pu < 4)// 0.6, 1.2, 1.8, 2.4 sigma
                {
                    targetVector[pu][0]= (lowLevelLinearEndpoint * levels[pu]);// use the low-ADU scaling factor
                }
                else if(pu > 10)// above 24 sigma
                {
                    targetVector[pu][0] = (highLevelLinearEndpoint * levels[pu]);// use the high-ADU scaling factor
                }
                else
                {
                    targetVector[pu][0] = (scales[pu]*levels[pu]);// this is the linear factor
                }
            }

            // The product is a two-row column: row 0 is the linear coefficient a and row 1 is the
            // quadratic coefficient b.
            SimpleMatrix solved = Ain.mult(new SimpleMatrix(targetVector));
            targetVector = null;
            Ain = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            double[][] greenFactorsSolved = MatrixUtils2.toDoubleArray2D(solved);

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            // This is the slope of a*L + b*(L - lower)^2 at L = upper, which is also the slope of
            // the tangent segment above it. For example, a 1.0, b 0.0001 and breaks 100 and 300
            // give 1.04. It is only logged.
            scale3 = (greenFactorsSolved[0][0]+((2*greenFactorsSolved[1][0])*(upperBreakLevel - lowerBreakLevel)));// linear factor at the upper break level

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            ConsolePanel.writeLine("DARK SCALER: found complex scale parameters: " + System.lineSeparator()
                +"DARK SCALER: scale_1 : " + NumberFormatter.format(greenFactorsSolved[0][0],10) + System.lineSeparator()
                +"DARK SCALER: scale_2 : " + NumberFormatter.format(greenFactorsSolved[1][0],10) + System.lineSeparator()
                +"DARK SCALER: scale_3 : " + NumberFormatter.format(scale3,10));// verbose

            // The break levels are returned with the coefficients so that whatever evaluates the
            // model can rebuild the same three segments used in the design matrix.
            coeffs = new double[4];
            coeffs[0] = greenFactorsSolved[0][0];// linear coefficient
            coeffs[1] = greenFactorsSolved[1][0];// quadratic coefficient
            coeffs[2] = lowerBreakLevel;// lower break level
            coeffs[3] = upperBreakLevel;// upper break level
        }// all frames have same number of channels
        else if((darkBands == 1) && (biasBands == 1))// mono dark and bias
        {
            double threeSigma = -1.0;
            double fourSigma = -1.0;
            double sixSigma = -1.0;
            double eightSigma = -1.0;
            double twelveSigma = -1.0;
            double sixteenSigma = -1.0;
            double twentyFourSigma = -1.0;

            scales = new double[15];
            levels = new double[15];

            // If cfaPattern matches none of the listed modes, the thresholds and bi stay at -1,
            // levels 0 to 3 stay 0 and channel stays null. No sampling branch runs either, so
            // every grid below is empty.
            double bi = -1.0;
            int t;
            double tl;
            double th;

            if( cfaPattern.equals(DemosaicWorker.demosaicModes[0]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[1]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[2]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[3]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[4]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[10]) ||
                cfaPattern.equals(DemosaicWorker.demosaicModes[11]) )
            {// green as the working set
                // The green statistics average indices 1 and 2 of each per-channel array. For
                // example, medians 510 and 530 with noises 9 and 11 give 520 and 10, so 3 sigma is
                // 550.
                t = 1;
                channel = "Green CFA";

                ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + channel);// verbose

                threeSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (3.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                ConsolePanel.writeLine("DARK SCALER: median of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format((darkMedians[t] + darkMedians[(t+1)]) / 2.0));// verbose
                ConsolePanel.writeLine("DARK SCALER: noise of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format((darkNoises[t] + darkNoises[(t+1)])/2.0));// verbose
                fourSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (4.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                sixSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (6.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                eightSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (8.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                twelveSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (12.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                sixteenSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (16.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                twentyFourSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (24.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                bi = ((biasLevels[t] + biasLevels[(t+1)]) / 2.0);
                levels[0] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (0.6*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[1] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (1.2*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[2] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (1.8*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[3] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (2.4*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
            }// green as the working set
            else if( cfaPattern.equals(DemosaicWorker.demosaicModes[5]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[7]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[9]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[12]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[14]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[16]) )
            {// red as the working set
                // Red uses index 0 of each per-channel array on its own, with no averaging.
                t = 0;
                channel = "Red CFA";

                ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + channel);// verbose

                threeSigma = darkMedians[t] + (3.0*darkNoises[t]);
                ConsolePanel.writeLine("DARK SCALER: median of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format(darkMedians[t]));// verbose
                ConsolePanel.writeLine("DARK SCALER: noise of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format(darkNoises[t]));// verbose
                fourSigma = darkMedians[t] + (4.0*darkNoises[t]);
                sixSigma = darkMedians[t] + (6.0*darkNoises[t]);
                eightSigma = darkMedians[t] + (8.0*darkNoises[t]);
                twelveSigma = darkMedians[t] + (12.0*darkNoises[t]);
                sixteenSigma = darkMedians[t] + (16.0*darkNoises[t]);
                twentyFourSigma = darkMedians[t] + (24.0*darkNoises[t]);
                bi = biasLevels[t];
                levels[0] = darkMedians[t] + (0.6*darkNoises[t]) - bi;
                levels[1] = darkMedians[t] + (1.2*darkNoises[t]) - bi;
                levels[2] = darkMedians[t] + (1.8*darkNoises[t]) - bi;
                levels[3] = darkMedians[t] + (2.4*darkNoises[t]) - bi;
            }// red as the working set
            else if( cfaPattern.equals(DemosaicWorker.demosaicModes[6]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[8]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[13]) ||
                        cfaPattern.equals(DemosaicWorker.demosaicModes[15]) )
            {// green as the working set
                // Uses the same averaged green statistics as the first green group. The two groups
                // differ only in which mode names lead here.
                t = 1;
                channel = "Green CFA";

                ConsolePanel.writeLine("DARK SCALER: Bayer CFA data, using channel: " + channel);// verbose

                threeSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (3.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                ConsolePanel.writeLine("DARK SCALER: median of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format((darkMedians[t] + darkMedians[(t+1)]) / 2.0));// verbose
                ConsolePanel.writeLine("DARK SCALER: noise of " + channel + " channel of dark frame: " + AstroPixelProcessor.decimalFormat.format((darkNoises[t] + darkNoises[(t+1)])/2.0));// verbose
                fourSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (4.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                sixSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (6.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                eightSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (8.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                twelveSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (12.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                sixteenSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (16.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                twentyFourSigma = ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (24.0*((darkNoises[t] + darkNoises[(t+1)])/2.0));
                bi = ((biasLevels[t] + biasLevels[(t+1)]) / 2.0);
                levels[0] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (0.6*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[1] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (1.2*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[2] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (1.8*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
                levels[3] = ( ((darkMedians[t] + darkMedians[(t+1)]) / 2.0) + (2.4*((darkNoises[t] + darkNoises[(t+1)])/2.0)) - bi);
            }// green as the working set

            // Same seven-threshold search as the matching-band path, with tl in the role of lo and
            // the averaged or single bias bi in place of a per-band bias level.
            for(backgroundTries=0; backgroundTries < 7; backgroundTries++)
            {// for-scalefactor-calculation
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                if(backgroundTries == 0)// 3 sigma
                {
                    tl = threeSigma;
                    th = fourSigma;
                }
                else if(backgroundTries == 1)// 4 sigma
                {
                    tl = fourSigma;
                    th = sixSigma;
                }
                else if(backgroundTries == 2)// 6 sigma
                {
                    tl = sixSigma;
                    th = eightSigma;
                }
                else if(backgroundTries == 3)// 8 sigma
                {
                    tl = eightSigma;
                    th = twelveSigma;
                }
                else if(backgroundTries == 4)// 12 sigma
                {
                    tl = twelveSigma;
                    th = sixteenSigma;
                }
                else if(backgroundTries == 5)// 16 sigma
                {
                    tl = sixteenSigma;
                    th = twentyFourSigma;
                }
                else// 24 sigma, plus the bins up to saturation
                {
                    tl = twentyFourSigma;
                    // The saturation bins are spaced as in the matching-band path, but measured
                    // from the CFA channel's 24 sigma threshold and reduced by bi.
                    levels[11] = tl + ((saturationLevel - tl)/16.0) - bi;
                    levels[12] = tl + ((saturationLevel - tl)/8.0) - bi;
                    levels[13] = tl + ((saturationLevel - tl)/4.0) - bi;
                    levels[14] = tl + ((3.0*(saturationLevel - tl))/4.0) - bi;
                }

                // Level of this pass: the threshold minus bi. For example, 550 - 500 gives 50.
                levels[(backgroundTries+4)] = tl - bi;

                ArrayList samples = new ArrayList();
                int xa = -1;

                if( cfaPattern.equals(DemosaicWorker.demosaicModes[0]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[1]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[2]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[3]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[4]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[10]) ||
                    cfaPattern.equals(DemosaicWorker.demosaicModes[11]) )
                {// green as the working set
                    // Sampling covers rows cropY0 to cropY1 and columns cropX0 to cropX1. Frame band 1
                    // is paired with band 0 of the dark and the bias.
hist_green_pass1_y_loop:
                    for(y=cropY0; y < cropY1; y++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

hist_green_pass1_x_loop:
                        for(x=cropX0; x < cropX1; x++)
                        {
                            xa = x;
                            double tgRawVal = ((BufferedImage)lightFrame[1]).getRaster().getSampleDouble(xa, y, 1);// green sample from master frame
                            double tiRawVal = ((BufferedImage)darkFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from dark

                            // The non-zero test samples only pixels where band 1 of the light
                            // frame holds a value. The dark threshold works as in the other path.
                            if( (tgRawVal != 0.0) && (tiRawVal >= tl) )
                            {
                                double[] sample = new double[3];
                                sample[0] = tgRawVal;
                                sample[1] = ((BufferedImage)biasFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from master bias
                                sample[2] = tiRawVal;

                                samples.add(sample);
                                sample = null;
                            }
                        }// hist_green_pass1_x_loop:
                    }// hist_green_pass1_y_loop:

                    int samsize = samples.size();
                    // The green cap is half of 5% of the window, which is 26214 for a 1024 by 1024
                    // window.
                    samples = selectSamples(samples, true, true);
                }// green as the working set
                else if( cfaPattern.equals(DemosaicWorker.demosaicModes[5]) || cfaPattern.equals(DemosaicWorker.demosaicModes[7]) || cfaPattern.equals(DemosaicWorker.demosaicModes[9]) || cfaPattern.equals(DemosaicWorker.demosaicModes[12]) || cfaPattern.equals(DemosaicWorker.demosaicModes[14]) || cfaPattern.equals(DemosaicWorker.demosaicModes[16]) )
                {// red as the working set
hist_red_pass1_y_loop:
                    for(y=cropY0; y < cropY1; y++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

hist_red_pass1_x_loop:
                        for(x=cropX0; x < cropX1; x++)
                        {
                            xa = x;
                            // Light band 0 is read here and paired with band 0 of the dark and the
                            // bias.
                            double trRawVal = ((BufferedImage)lightFrame[1]).getRaster().getSampleDouble(xa, y, 0);// red sample from master frame
                            double tiRawVal = ((BufferedImage)darkFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from dark

                            // As in the green case, a zero light value excludes the pixel, so only
                            // positions where band 0 is populated are sampled.
                            if( (trRawVal != 0.0) && (tiRawVal >= tl) )
                            {
                                double[] sample = new double[3];
                                sample[0] = trRawVal;
                                sample[1] = ((BufferedImage)biasFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from master bias
                                sample[2] = tiRawVal;

                                samples.add(sample);
                                sample = null;
                            }
                        }// hist_red_pass1_x_loop:
                    }// hist_red_pass1_y_loop:

                    int samsize = samples.size();
                    // The red cap is a quarter of 5% of the window, which is 13107 for a 1024 by
                    // 1024 window.
                    samples = selectSamples(samples, true, false);
                }// red as the working set
                else if( cfaPattern.equals(DemosaicWorker.demosaicModes[6]) || cfaPattern.equals(DemosaicWorker.demosaicModes[8]) || cfaPattern.equals(DemosaicWorker.demosaicModes[13]) || cfaPattern.equals(DemosaicWorker.demosaicModes[15]) )
                {// green as the working set
// Sampled exactly like the first green group, with light band 1 against dark and bias band 0.
hist_green_pass1_y_loop:
                    for(y=cropY0; y < cropY1; y++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

hist_green_pass1_x_loop:
                        for(x=cropX0; x < cropX1; x++)
                        {
                            xa = x;
                            double tgRawVal = ((BufferedImage)lightFrame[1]).getRaster().getSampleDouble(xa, y, 1);// green sample from master frame
                            double tiRawVal = ((BufferedImage)darkFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from dark

                            if( (tgRawVal != 0.0) && (tiRawVal >= tl) )
                            {
                                double[] sample = new double[3];
                                sample[0] = tgRawVal;
                                sample[1] = ((BufferedImage)biasFrame[1]).getRaster().getSampleDouble(xa, y, 0);// sample from master bias
                                sample[2] = tiRawVal;

                                samples.add(sample);
                                sample = null;
                            }
                        }// hist_green_pass1_x_loop:
                    }// hist_green_pass1_y_loop:

                    int samsize = samples.size();
                    samples = selectSamples(samples, true, true);
                }// green as the working set

                // Trims to the largest square as before. For example, a full green cap of 26214
                // gives actSize 161 and uses 25921 triples.
                int actSize =  (int)Math.floor(Math.sqrt(samples.size()));

                double[][] sciData = new double[actSize][actSize];
                double[][] biasData = new double[actSize][actSize];
                double[][] darkSubCandidate = new double[actSize][actSize];

                for(int k=0; k < actSize; k++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    samples_loop:
                    for(int m=0; m < actSize; m++)
                    {
                        double[] sample = (double[]) samples.get(m+(k*actSize));

                        sciData[k][m] = sample[0];
                        biasData[k][m] = sample[1];
                        darkSubCandidate[k][m] = sample[2];

                        sample = null;
                    }
                }

                samples = null;

                // Each threshold again restarts from the exposure/ISO estimate with an infinite
                // best spread.
                bestSigma = Double.POSITIVE_INFINITY;
                double baseFactor = unityGainChange;
                double tryfactor = baseFactor;

                double[] workSubArray = new double[actSize*actSize];
                Object[] subStats = null;
                double work = 0.0;
                double target = 2.0;// the tried factors are powers of 2.0 around the estimate
                int slack = 0;

// Coarse downward pass, base times 2^(-p/2), with the same nine-miss stop as in the matching-band
// path.
macro_try_loop_1_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/2.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= baseFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_1_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_1_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_1_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            // Same residual as before: light minus bias, less the trial factor
                            // times dark minus bias.
                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_1_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_1_three_sigma:
                slack = 0;

// Coarse upward pass. Its first trial repeats the estimate already tried, so it opens with a miss.
macro_try_loop_2_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/2.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= baseFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_2_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_2_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_2_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_2_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_2_three_sigma:
                slack = 0;

// Fine downward pass around the current best factor, compounding on each improvement.
macro_try_loop_3_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/32.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_3_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_3_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_3_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_3_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_3_three_sigma:
                slack = 0;

// Fine upward pass, steps of 2^(p/32) from the current best.
macro_try_loop_4_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    tryfactor = tryPower/32.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_4_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_4_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_4_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_4_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_4_three_sigma:
                slack = 0;

// Finest passes with steps of 2^(±p/256) around the current best.
macro_try_loop_5_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/256.0;

                    tryfactor = Math.pow(target, -tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_5_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_5_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_5_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_5_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_5_three_sigma:
                slack = 0;

macro_try_loop_6_three_sigma:
                for(int tryPower=0; tryPower <= 32; tryPower++)
                {
                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    tryfactor = tryPower/256.0;

                    tryfactor = Math.pow(target, tryfactor);
                    tryfactor *= bestFactor;

                    if(tryfactor < 0.0)// this power is invalid, skip it
                    {
                        continue macro_try_loop_6_three_sigma;
                    }

                    for(int k=0; k < actSize; k++)
                    {
                        if(isCancelled() == true)
                        {
                            coeffs = null;
                            scales = null;
                            levels = null;
                            return coeffs;
                        }

inner_contest_6_three_sigma_y_loop:
                        for(int m=0; m < actSize; m++)
                        {
                            work = sciData[k][m];
                            if(work == 0.0)
                            {
                                continue inner_contest_6_three_sigma_y_loop;
                            }
                            work -= biasData[k][m];// apply basic bias subtraction to the working entry

                            workSubArray[m+(k*actSize)] = ( work - (tryfactor * (darkSubCandidate[k][m] - biasData[k][m])) );
                        }
                    }

                    if(isCancelled() == true)
                    {
                        coeffs = null;
                        scales = null;
                        levels = null;
                        return coeffs;
                    }

                    subStats = BackgroundSubtractor.subtractBackground(workSubArray, actSize, actSize);

                    if(((Double)subStats[0]).doubleValue() < bestSigma)
                    {
                        bestSigma = ((Double)subStats[0]).doubleValue();
                        bestFactor = tryfactor;
                        slack = 0;
                    }
                    else
                    {
                        slack++;
                        if(slack > 8)
                        {
                            break macro_try_loop_6_three_sigma;
                        }
                    }

                    subStats = null;
                }// macro_try_loop_6_three_sigma:

                // The best factor over all six passes for this threshold.
                lowScale = bestFactor;

                scales[(backgroundTries+4)] = lowScale;

                ConsolePanel.writeLine("DARK SCALER: for ADU range: " + AstroPixelProcessor.decimalFormat.format(tl) + " to " + AstroPixelProcessor.decimalFormat.format(saturationLevel) + ", estimate of linear dark scale factor: " + AstroPixelProcessor.decimalFormat.format(lowScale));// verbose

            }// for-scalefactor-calculation

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // The same min/max trimming as in the matching-band path, replacing both extremes with
            // the median of the seven factors.
            double[] scalesToSort = new double[7];
            scalesToSort[0] = scales[4];
            scalesToSort[1] = scales[5];
            scalesToSort[2] = scales[6];
            scalesToSort[3] = scales[7];
            scalesToSort[4] = scales[8];
            scalesToSort[5] = scales[9];
            scalesToSort[6] = scales[10];

            Arrays.sort(scalesToSort);

            double minScale = scalesToSort[0];// minimum factor
            double maxScale = scalesToSort[6];// maximum factor
            double medianScale = scalesToSort[3];// median factor, replaces the minimum and maximum

            for(backgroundTries=4; backgroundTries < 11; backgroundTries++)
            {// replace the minimum and the maximum scale with the median scale
                if( scales[backgroundTries] == minScale )
                {
                    scales[backgroundTries] = medianScale;
                }
                if( scales[backgroundTries] == maxScale )
                {
                    scales[backgroundTries] = medianScale;
                }
            }

            scalesToSort = null;

            // Break levels and endpoint factors come from the same six-element windows as in the
            // matching-band path.
            double[] lowBreakDstArray = new double[6];
            lowBreakDstArray[0] = levels[4];// 4: 3 sigma
            lowBreakDstArray[1] = levels[5];// 5: 4 sigma
            lowBreakDstArray[2] = levels[6];// 6: 6 sigma
            lowBreakDstArray[3] = levels[7];// 7: 8 sigma
            lowBreakDstArray[4] = levels[8];// 8: 12 sigma
            lowBreakDstArray[5] = levels[9];// 9: 16 sigma
            double lowerBreakLevel = Statistics.median(lowBreakDstArray,false);// lower break level
            lowBreakDstArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            double[] lowBreakSrcArray = new double[6];
            lowBreakSrcArray[0] = scales[4];
            lowBreakSrcArray[1] = scales[5];
            lowBreakSrcArray[2] = scales[6];
            lowBreakSrcArray[3] = scales[7];
            lowBreakSrcArray[4] = scales[8];
            lowBreakSrcArray[5] = scales[9];
            double lowLevelLinearEndpoint = Statistics.median(lowBreakSrcArray,false);// low-ADU scaling factor
            lowBreakSrcArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            double[] highBreakDstArray = new double[6];
            highBreakDstArray[0] = levels[5];
            highBreakDstArray[1] = levels[6];
            highBreakDstArray[2] = levels[7];
            highBreakDstArray[3] = levels[8];
            highBreakDstArray[4] = levels[9];
            highBreakDstArray[5] = levels[10];
            double upperBreakLevel = Statistics.median(highBreakDstArray,false);// upper break level
            highBreakDstArray = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            double[] highBreakSrcArray = new double[6];
            highBreakSrcArray[0] = scales[5];
            highBreakSrcArray[1] = scales[6];
            highBreakSrcArray[2] = scales[7];
            highBreakSrcArray[3] = scales[8];
            highBreakSrcArray[4] = scales[9];
            highBreakSrcArray[5] = scales[10];
            double highLevelLinearEndpoint = Statistics.median(highBreakSrcArray,false);// high-ADU scaling factor
            highBreakSrcArray = null;

            // Keeps the sub-threshold target factor no larger than the saturation-bin target
            // factor.
            if(lowLevelLinearEndpoint > highLevelLinearEndpoint)// clamp
            {
                lowLevelLinearEndpoint = highLevelLinearEndpoint;
            }

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // Same three-segment rows: linear in L throughout, with the quadratic term continued
            // as its tangent above the upper break.
            double[][]designMatrix = new double[scales.length][2];// rows = levels, columns = linear and quadratic terms
            for(int vy=0; vy < scales.length; vy++)
            {
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                if(levels[vy] <= lowerBreakLevel)
                {
                    designMatrix[vy][0] = levels[vy];
                    designMatrix[vy][1] = 0.0;
                }
                else if( (levels[vy] > lowerBreakLevel) && (levels[vy] <= upperBreakLevel) )
                {
                    designMatrix[vy][0] = levels[vy];
                    designMatrix[vy][1] = ((levels[vy]-lowerBreakLevel)*(levels[vy]-lowerBreakLevel));
                }
                else
                {
                    designMatrix[vy][0] = upperBreakLevel + (levels[vy] - upperBreakLevel);
                    designMatrix[vy][1] = ((upperBreakLevel-lowerBreakLevel)*(upperBreakLevel-lowerBreakLevel))+((2*(upperBreakLevel-lowerBreakLevel))*(levels[vy] - upperBreakLevel));
                }
            }

// the weight matrix here is an N by N diagonal
            int diagonalIndex = 0;
            // Same 1/L^2 weighting as before, with the first five rows and the last four rows
            // sharing one weight each.
            double[][] weightMatrix = new double[scales.length][scales.length];
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[4]*levels[4]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[5]*levels[5]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[6]*levels[6]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[7]*levels[7]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[8]*levels[8]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[9]*levels[9]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[10]*levels[10]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);
            diagonalIndex++;
            weightMatrix[diagonalIndex][diagonalIndex] = (1.0)/(levels[11]*levels[11]);

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // A null result triggers the single-factor fallback just below.
            double[][] leastSquaresOperator = MatrixUtils2.normalEquationSolve(designMatrix, weightMatrix);// weighted least squares solve

            designMatrix = null;
            weightMatrix = null;

            if(leastSquaresOperator == null)// no solution could be found
            {
                ConsolePanel.writeLine("DARK SCALER: no complex solution possible, using 3 sigma solution: " + AstroPixelProcessor.factorFormat.format(scales[5]));// verbose

                double[] simpleDarkScalingFactors = new double[4];
                // Uses the trimmed factor of the second threshold, as the other path does.
                simpleDarkScalingFactors[0] = scales[5];
                simpleDarkScalingFactors[1] = 0.0;
                simpleDarkScalingFactors[2] = saturationLevel;
                simpleDarkScalingFactors[3] = saturationLevel;

                return simpleDarkScalingFactors;
            }

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            SimpleMatrix Ain = new SimpleMatrix(leastSquaresOperator);
            leastSquaresOperator = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                scales = null;
                levels = null;
                return coeffs;
            }

            // Targets are factor times level, using the low endpoint below the 3 sigma row and the
            // high endpoint for the saturation bins.
            double[][] targetVector = new double[scales.length][1];
            for(int pu=0; pu < scales.length; pu++)
            {
                if(isCancelled() == true)
                {
                    coeffs = null;
                    scales = null;
                    levels = null;
                    return coeffs;
                }

                if(pu < 4)// 0.6, 1.2, 1.8, 2.4 sigma
                {
                    targetVector[pu][0]= (lowLevelLinearEndpoint * levels[pu]);// use the low-ADU scaling factor
                }
                else if(pu > 10)// above 24 sigma
                {
                    targetVector[pu][0] = (highLevelLinearEndpoint * levels[pu]);// use the high-ADU scaling factor
                }
                else
                {
                    targetVector[pu][0] = (scales[pu]*levels[pu]);// this is the linear factor
                }
            }

            SimpleMatrix solved = Ain.mult(new SimpleMatrix(targetVector));
            targetVector = null;
            Ain = null;

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            double[][] greenFactorsSolved = MatrixUtils2.toDoubleArray2D(solved);

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            // Slope of the fitted model at the upper break, which is also its slope above that
            // break; it is only logged.
            scale3 = (greenFactorsSolved[0][0]+((2*greenFactorsSolved[1][0])*(upperBreakLevel - lowerBreakLevel)));// linear factor at the upper break level

            if(isCancelled() == true)
            {
                coeffs = null;
                return coeffs;
            }

            ConsolePanel.writeLine("DARK SCALER: found complex scale parameters: " + System.lineSeparator()
                +"DARK SCALER: scale_1 : " + NumberFormatter.format(greenFactorsSolved[0][0],10) + System.lineSeparator()
                +"DARK SCALER: scale_2 : " + NumberFormatter.format(greenFactorsSolved[1][0],10) + System.lineSeparator()
                +"DARK SCALER: scale_3 : " + NumberFormatter.format(scale3,10));// verbose

            // The result has the same four-element layout as the matching-band path, so the caller
            // does not need to know which path produced it.
            coeffs = new double[4];
            coeffs[0] = greenFactorsSolved[0][0];// linear coefficient
            coeffs[1] = greenFactorsSolved[1][0];// quadratic coefficient
            coeffs[2] = lowerBreakLevel;// lower break level
            coeffs[3] = upperBreakLevel;// upper break level
        }// mono dark and bias
        else
        {
            // Any other combination of band counts gets an identity model: factor 1, no quadratic
            // term, and both breaks at saturation, so every level up to saturation falls in the
            // linear-only segment.
            ConsolePanel.writeLine("DARK SCALER: MasterBias and MasterDark are not compatible, we can't apply dark frame scaling....: ");
            coeffs = new double[4];
            coeffs[0] = 1.0;
            coeffs[1] = 0.0;
            coeffs[2] = saturationLevel;
            coeffs[3] = saturationLevel;
        }

        // A cancellation seen here discards even a finished result, so a cancelled task always
        // yields null.
        if(isCancelled() == true)
        {
            coeffs = null;
            scales = null;
            levels = null;
            return coeffs;
        }

        // Reached only by the fitted and identity results. The least-squares fallbacks return
        // earlier, with progress still at 1.
        this.setProgress(100);

        return coeffs;
    }

    /**
     * Runs after doInBackground finishes or the task is cancelled. Calling get() only surfaces the
     * outcome; interruption, an exception thrown by computeDarkScale, and cancellation are all
     * swallowed, so a failure leaves no trace here.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch(InterruptedException ignore)
        {
        }
        catch(ExecutionException ignore)
        {
        }
        catch(CancellationException ignore)
        {
        }

        // Clearing the statistic arrays means computeDarkScale must not run again on this worker.
        // The frames and the stored result are left as they are.
        biasLevels = null;
        darkMedians = null;
        darkNoises = null;
    }

    /**
     * Runs on the SwingWorker background thread. The returned array, or null after cancellation,
     * is what get() yields.
     */
    @Override
    protected Object doInBackground()
    {
        return computeDarkScale();
    }

}
