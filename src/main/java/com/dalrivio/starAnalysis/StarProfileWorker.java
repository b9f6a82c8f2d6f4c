/*
 * Measures each star in one half-open index range [start, end) of the shared star list: local
 * background and noise, a background-subtracted flux, the width at half maximum along the two axes
 * through the peak and, optionally, a flux per colour channel. For each star, run first has
 * estimateBackground sigma-clip a square ring of pixels around the peak. The background and noise
 * from that step set a pixel threshold, and the pixels above it are copied into a 49 by 49 window
 * centred on the peak. Linear interpolation along that window's centre row and centre column then
 * gives the two widths. Every result lands in the star's own starList row, so workers with
 * disjoint ranges never write the same row.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.statistics.RasterRegions;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.MedianCalculator;
import com.dalrivio.statistics.sort.FloatBlockSort;

import java.util.Arrays;
import java.util.Objects;

class StarProfileWorker implements Runnable{
        private final int start;    
        private final int end;
        /**
         * Per-channel background levels, indexed 0 to 2 by the per-channel flux scan.
         */
        private final double[] channelBackground;
        final StarAnalysisTask task ;
        
        StarProfileWorker(StarAnalysisTask task , int start, int end , double[] channelBackground) {
                this.task=Objects.requireNonNull(task);
                this.start=start;
            this.end=end;
                this.channelBackground=channelBackground;
        }

    // Sorts the samples, sigma-clips them up to three times (8 sigma low, 3 sigma high) and returns
    // the median and the deviation of the remaining range.
    private float []estimateBackground(float [] regionSamples,
            float [] scratch,
            FloatBlockSort blockSorter,
            int regionLength,
            MedianCalculator medianCalculator) {
        // After sorting, the values below the low limit sit at the front of the range and those
        // above the high limit at its end, so each pass rejects them just by moving lowIndex up
        // and highIndex down by the counts.
        blockSorter.sort(regionSamples, regionLength);
        int lowIndex = 0;
        int highIndex = regionLength - 1;
        for (int i = 0; i < 3; ++i) {
            float median = Statistics.medianRange(regionSamples, lowIndex, highIndex);
            // Sigma is measured about the median of the surviving range, not about its mean.
            float sigma = Statistics.standardDeviationAbout(regionSamples, median, false, lowIndex, highIndex);
            float low_limit = median - 8 * sigma;
            float high_limit = median + 3 * sigma;
            int numRejectedLo = 0;
            int numRejectedHi = 0;
            int n = lowIndex;
            float val;
            while (n <= highIndex) {
                if ((val = regionSamples[n]) < low_limit) ++numRejectedLo;
                else if (val > high_limit) ++numRejectedHi;
                ++n;
            }
            // Ends early when a pass rejects nothing; otherwise at most three passes shrink the
            // range.
            if (numRejectedLo == 0 && numRejectedHi == 0) break;
            lowIndex += numRejectedLo;
            highIndex -= numRejectedHi;
        }
        float [] result = new float[2];
        result[0] = Statistics.medianRange(regionSamples,lowIndex,highIndex);
        // The noise is the median absolute deviation about the clipped median; the scratch array
        // and the median calculator provide working space, so nothing is allocated per star.
        result[1] = Statistics.medianAbsoluteDeviation(regionSamples,result[0],lowIndex,highIndex, scratch,medianCalculator);
        return result;
    }    
        @Override
        public void run() {
            int c1, c2;
            // The star window reaches 24 pixels each way from the peak, which makes fwhmarray 49
            // by 49 with the peak at [24][24]; the background ring lies between half-widths 44 and
            // 48.
            final int medianSumRadius = 24;
            final int bkgInnerRadius = 44;
            final int kernelSize = medianSumRadius * 2;
            final int neighborhoodSize = kernelSize + 1;
            // pixels of the outer background box minus the inner box
            final int bkgRegionCount = (kernelSize * 2 + 1) * (kernelSize * 2 + 1) - (bkgInnerRadius * 2 + 1) * (bkgInnerRadius * 2 + 1);
            // The outer box is 97 by 97, or 9409 pixels, and the inner box is 89 by 89, or 7921
            // pixels, so the buffers hold 1488 samples; near image edges the clipped boxes give
            // fewer, and regionLength records how many.
            float [] sortBuffer = new float[bkgRegionCount];
            FloatBlockSort blockSorter = new FloatBlockSort(bkgRegionCount, sortBuffer);
            MedianCalculator medianCalculator = new MedianCalculator(bkgRegionCount , sortBuffer); 
            float [] regionSamples = new float[bkgRegionCount];
            float [] scratch = new float[bkgRegionCount];
            float d1, d2, centroidX, centroidY, fluxst;
            int wfwidth, l, k, wfi, dc, hfwid;
            int xstart = 0, xend = 0, ystart = 0, yend = 0, lxstart = 0, lxend = 0, lystart = 0, lyend = 0;
            float threshold, background, sigma, intensity;
            float[][] fwhmarray = new float[neighborhoodSize][neighborhoodSize];
            for (int p=start;p<end;p++) {
                    // The window must be cleared for every star, because the scans fill only the
                    // pixels above the threshold and the crossing search below relies on cells
                    // that were not filled being zero.
                    for (l=0;l<neighborhoodSize;l++) Arrays.fill(fwhmarray[l], 0);
                    int peakX=(int)task.image.starList[p][1];
                    int peakY=(int)task.image.starList[p][2];
    
                    xstart=peakX-kernelSize;
                    xend=peakX+kernelSize;
                    ystart=peakY-kernelSize;
                    yend=peakY+kernelSize;
                    lxstart=peakX-bkgInnerRadius;
                    lxend=peakX+bkgInnerRadius;
                    lystart=peakY-bkgInnerRadius;
                    lyend=   peakY+bkgInnerRadius;
                    
                    d1 = 0.0f;
                    d2 = 0.0f;
                    centroidX = 0.0f;
                    centroidY = 0.0f;
                    
                    // The outer and inner boxes are clipped to the image independently of each
                    // other.
                    if (ystart<0) ystart=0;
                    if (yend>task.image.height-1) yend=task.image.height-1;
                    if (xstart<0) xstart=0;
                    if (xend>task.image.width-1) xend=task.image.width-1;
                    if (lxstart<0) lxstart=0;
                    if (lyend>task.image.height-1) lyend=task.image.height-1;
                    if (lystart<0) lystart=0;
                    if (lxend>task.image.width-1) lxend=task.image.width-1;

                // Sample background ring between the inner and outer box around star x, y.
                int regionLength = RasterRegions.copyRegionExcludingWindow(xstart, xend, lxstart, lxend, ystart, yend, lystart, lyend, task.image.width, StarFieldAnalyzer.luminosity,regionSamples);
                float [] perturbations = estimateBackground(regionSamples,
                        scratch, blockSorter, regionLength,medianCalculator);
                background = perturbations[0];
                sigma=perturbations[1];

                // Column 6 keeps the local background and column 8 the local noise of this star.
                task.image.starList[p][6]=background;
                task.image.starList[p][8]=sigma;

                threshold=(float)(GaussianFitTask.clipStarProfileFraction*(task.image.starList[p][3]-background));
                float noiseThreshold=(float)(GaussianFitTask.detectAboveLocalNoiseKappa*sigma);
                // The threshold is the larger of a fixed fraction of the peak height above
                // background and a multiple of the local noise, so faint stars in noisy regions
                // are not traced into the noise.
                float pixelThreshold = threshold > noiseThreshold ? threshold : noiseThreshold;
                fluxst=0;
                wfwidth=0;
                // Scan rows outwards from the peak; a row whose first pixel falls below the threshold ends the scan.
                upperRows:
                for (c1 = 0; c1<=medianSumRadius; c1++) {
                    if (peakY - c1 < 0) k = 0; else k=(peakY - c1);
                            dc = k * task.image.width;
                    for (c2 = 0; c2<=medianSumRadius; c2++) {
                        if (peakX - c2 < 0) k = 0; else k=(peakX - c2);
                                if (StarFieldAnalyzer.luminosity[k + dc] - background < pixelThreshold) {
                                        if (c2==0) break upperRows; else 
                                                break;
                                }
                        else {
                            hfwid = medianSumRadius - c1;
                            fwhmarray[medianSumRadius - c2][hfwid] = StarFieldAnalyzer.luminosity[k+ dc] - background;
                            fluxst += fwhmarray[medianSumRadius - c2][hfwid];
                            ++wfwidth;
                        }
                    }
                    // The right half starts at c2 = 1 because the left half already took the peak
                    // column; its first pixel failing also ends all upper rows.
                    for (c2 = 1; c2<=medianSumRadius; c2++) {
                        if (peakX + c2 > task.image.width - 1) wfi = task.image.width - 1; else wfi=(peakX + c2);
                                if (StarFieldAnalyzer.luminosity[wfi + dc] - background < pixelThreshold) {
                                        if (c2==1) break upperRows; else
                                                break;
                                }
                        else {
                            hfwid = medianSumRadius - c1;
                            fwhmarray[medianSumRadius + c2][hfwid] = StarFieldAnalyzer.luminosity[wfi + dc] - background;
                            fluxst += fwhmarray[medianSumRadius + c2][hfwid];
                            ++wfwidth;
                        }
                    }
                }
                lowerRows:
                for (c1 = 1; c1<=medianSumRadius; c1++) {
                    if (peakY + c1 > task.image.height - 1) k = task.image.height - 1; else k=(peakY + c1);
                            dc = k * task.image.width;
                    for (c2 = 0; c2 <= medianSumRadius; c2++) {
                        if (peakX - c2 < 0) wfi = 0; else wfi=(peakX - c2);
                        if (StarFieldAnalyzer.luminosity[wfi + dc] - background < pixelThreshold) {
                                if (c2==0) break lowerRows; else
                                        break;
                        }
                        fwhmarray[medianSumRadius - c2][medianSumRadius + c1]
                                = StarFieldAnalyzer.luminosity[wfi + dc] - background;
                        fluxst += fwhmarray[medianSumRadius - c2][medianSumRadius + c1];
                        ++wfwidth;
                    }
                    for (c2 = 1; c2 <= medianSumRadius; c2++) {
                        if (peakX + c2>task.image.width - 1) wfi = task.image.width - 1; else wfi=peakX+c2;
                        if (StarFieldAnalyzer.luminosity[wfi + dc] - background < pixelThreshold) {
                                if (c2==1) break lowerRows; else
                                        break;
                        }
                        fwhmarray[medianSumRadius + c2][medianSumRadius + c1]
                                = StarFieldAnalyzer.luminosity[wfi + dc] - background;
                        fluxst += fwhmarray[medianSumRadius + c2][medianSumRadius + c1];
                        ++wfwidth;
                    }
                }

                // When no pixel passed the threshold, the flux and both widths are zero, so the
                // width test below also rejects the star.
                if (fluxst==0){
                    task.image.starList[p][7] = 0;
                    task.image.starList[p][16] = 0;
                    task.image.starList[p][17] = 0;
                    task.image.starList[p][5] = 0;    
                }
                else {
                    // Column 29 counts the pixels that were summed, and column 7 keeps the half
                    // maximum above background.
                    task.image.starList[p][29]=wfwidth;
                    final float HM = task.image.starList[p][7] = (float) (0.5 * (task.image.starList[p][3] - background));
                    // These stay at the window's edges, 0 and 48, when no crossing is found within
                    // 24 pixels, which gives a width of 48.
                    float x1 = 0;
                    float x2 = kernelSize;
                    float y1 = 0;
                    float y2 = kernelSize;

                    // Scans left from the peak to the first cell below HM and interpolates towards
                    // its right neighbour; with HM 50, [21][24] = 40 and [22][24] = 60, x1 = 21 +
                    // 10/20 = 21.5. A cell that was never filled holds zero, so the scan edge acts
                    // as the crossing when HM is positive.
                    for (k = 0; k < medianSumRadius; ++k) {

                        if (fwhmarray[medianSumRadius - k][medianSumRadius] < HM) {
                            x1 = ((medianSumRadius - k) + ((HM - fwhmarray[medianSumRadius - k][medianSumRadius]) / (fwhmarray[medianSumRadius - k + 1][medianSumRadius] - fwhmarray[medianSumRadius - k][medianSumRadius])));
                            break;
                        }
                    }
                    // Interpolates between the last cell at or above HM and the first cell below
                    // it; with [26][24] = 60 and [27][24] = 40, x2 = 26 + (-10)/(-20) = 26.5,
                    // which together with 21.5 above gives a width of 5.
                    for (k = 0; k < medianSumRadius; ++k) {
                        if (fwhmarray[medianSumRadius+k][medianSumRadius] < HM) {
                            x2 = ((medianSumRadius + k-1) + ((HM - fwhmarray[medianSumRadius + k-1][medianSumRadius]) / (fwhmarray[medianSumRadius + k][medianSumRadius] - fwhmarray[medianSumRadius + k-1][medianSumRadius])));
                            break;
                        }
                    }
                    // The same search runs along the centre column; upper rows sit at lower window
                    // indices, so y1 lies above the peak and y2 below it.
                    for (k = 0; k < medianSumRadius; ++k) {
                        if (fwhmarray[medianSumRadius][medianSumRadius-k] < HM) {
                            y1 = ((medianSumRadius - k) + (HM - fwhmarray[medianSumRadius][medianSumRadius - k]) / (fwhmarray[medianSumRadius][medianSumRadius - k + 1] - fwhmarray[medianSumRadius][medianSumRadius - k]));
                            break;
                        }
                    }
                    for (k = 0; k < medianSumRadius; ++k) {
                        if (fwhmarray[medianSumRadius][medianSumRadius + k] < HM) {
                            y2 = ((medianSumRadius + k -1) + (HM - fwhmarray[medianSumRadius][medianSumRadius + k-1]) / (fwhmarray[medianSumRadius][medianSumRadius + k] - fwhmarray[medianSumRadius][medianSumRadius + k-1]));
                            break;
                        }
                    }

                    task.image.starList[p][16]= x2-x1;
                    task.image.starList[p][17]= y2-y1;
                    task.image.starList[p][5]=fluxst;

                    // Equal neighbouring cells make a denominator zero and give NaN or infinity,
                    // and such stars are reset exactly like stars without flux.
                    if (Float.isNaN(task.image.starList[p][16]) || Float.isNaN(task.image.starList[p][17])){
                        task.image.starList[p][7] = 0;
                        task.image.starList[p][16] = 0;
                        task.image.starList[p][17] = 0;
                        task.image.starList[p][5] = 0;
                    }
                    if (Float.isInfinite(task.image.starList[p][16]) || Float.isInfinite(task.image.starList[p][17])){
                        task.image.starList[p][7] = 0;
                        task.image.starList[p][16] = 0;
                        task.image.starList[p][17] = 0;
                        task.image.starList[p][5] = 0;
                    }
                }
                // Widths under 1.5 on both axes mark the star rejected through column 0, and
                // StarAnalysisTask then leaves it out of its count.
                if (task.image.starList[p][16]<1.5&&task.image.starList[p][17]<1.5) task.image.starList[p][0]=0;
                // Columns 18 and 19 are written for every star, rejected ones included, as the
                // widths scaled by sigmaToFWHM.
                task.image.starList[p][18]=task.image.starList[p][16]*StarFieldAnalyzer.sigmaToFWHM;
                task.image.starList[p][19]=task.image.starList[p][17]*StarFieldAnalyzer.sigmaToFWHM;
                task.image.starList[p][20]=0;
                // Each channel repeats the same scan over image.regionSamples[k] with its own
                // threshold, one tenth of a third of the peak above that channel's background; for
                // example a peak of 900 and a background of 100 give 0.1 * (300 - 100) = 20. Only
                // the sum is kept, in columns 26 to 28.
                if (task.image.usePrecomputed) {
                    // per-channel flux of the star
                    for (k=0;k<3;k++) {
                        threshold=(float)(0.1*((float)(task.image.starList[p][3]/3.0)-channelBackground[k]));
                        intensity=0;
                        channelUpperRows:
                        for (c1=0; c1 <= medianSumRadius; c1++) {
                            if (peakY - c1 < 0) 
                                dc=0*task.image.width; 
                            else 
                                dc=(peakY - c1)*task.image.width;
                            for (c2=0; c2 <= medianSumRadius; c2++) {
                                if (peakX - c2 < 0) 
                                    wfi = 0; 
                                else 
                                    wfi=(peakX - c2);
                                if (task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k] < threshold) {
                                        if (c2==0) break channelUpperRows; else 
                                                break;
                                }
                                intensity=intensity+(task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k]);
                            }
                            for (c2 = 1; c2 <= medianSumRadius; c2++) {
                                if (peakX + c2 > task.image.width - 1) wfi = task.image.width - 1; else wfi=(peakX + c2);
                                if (task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k] < threshold) {
                                        if (c2==1) break channelUpperRows; else
                                                break;
                                }
                                intensity=intensity+(task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k]);
                            }
                        }
                        channelLowerRows:
                        for (c1 = 1; c1 <= medianSumRadius; c1++) {
                            // Here the clamped row index is found first and is turned into a pixel
                            // offset on the next line.
                            if (peakY + c1 > task.image.height - 1) dc = task.image.height - 1; else dc=(peakY + c1);
                            dc=dc*task.image.width;
                            d1 = Float.MAX_VALUE;
                            for (c2 = 0; c2 <= medianSumRadius; c2++) {
                                if (peakX - c2 < 0) wfi = 0;  else  wfi=(peakX - c2);
                                if (task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k] < threshold) {
                                        if (c2==0) break channelLowerRows; else
                                                break;
                                }
                                intensity=intensity+(task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k]);
                            }
                            d1 = Float.MAX_VALUE;
                            for (c2 = 1; c2 <= medianSumRadius; c2++) {
                                if (peakX + c2>task.image.width - 1) wfi = task.image.width - 1; else wfi=(peakX + c2);
                                if (task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k] < threshold) {
                                        if (c2==1) break channelLowerRows; else
                                                break;
                                }
                                intensity=intensity+(task.image.regionSamples[k][wfi + dc] - (float)channelBackground[k]);
                            }
                        }
                        task.image.starList[p][26+k]=intensity;
                    }
                }
            }
        }

}
