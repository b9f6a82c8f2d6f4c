/*
 * Measures the stars in one range of rows of a shared star table. For each star it takes the
 * background from a sigma-clipped box ring around the star. It then walks outward from the star's
 * pixel, keeping background-subtracted values above a threshold in a 49 by 49 window. From that
 * window it derives a flux sum, a pixel count and interpolated half-maximum widths, all written
 * back into columns of the same star row. For multi-channel data a second walk adds a flux sum per
 * colour channel, using the supplied background levels. call() just runs measureStars, so each
 * task is a Callable whose writes touch only its own star rows.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.statistics.RegionSampler;
import com.dalrivio.statistics.Statistics;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Holds one row range of the star table; all working buffers are locals of measureStars, so the
 * instance keeps no per-star state between stars.
 */
class StarProfileTask implements Callable {
    /**
     * Supplies the star table, image width and height, and channel planes; the constructor rejects
     * null with a NullPointerException.
     */
    final StarBackgroundProbeWorker model;
    /**
     * First star row to process, inclusive.
     */
    private final int startRow;
    /**
     * End of the star row range, exclusive; rows from startRow up to endRow - 1 are measured.
     */
    private final int endRow;
    /**
     * Per-channel background levels, read at indices 0 to 2 only in the multi-channel pass.
     */
    private final double[] background;

    StarProfileTask(StarBackgroundProbeWorker m, int startRow, int endRow, double[] background) {
        model = Objects.requireNonNull(m);
        this.startRow = startRow;
        this.endRow = endRow;
        this.background = background;
    }

    /**
     * Iteratively clips v around its median and returns the median of the kept values and a median
     * absolute deviation. Each pass takes the median and RMS deviation of the current range,
     * counts values beyond the low and high cuts, and narrows the range; it stops early once a
     * pass rejects nothing.
     */
    private float[] sigmaClipStats(float[] v, int iters, float lowK, float highK, float[] scratch) {
        float med = 0f, sigma = 0f;
        int start = 0;
        int end = v.length - 1;
        // Sorting in place puts every rejected value at one end of the range, so clipping only
        // moves start and end; the caller's array is left reordered.
        Arrays.parallelSort(v);

        for (int iter = 0; iter < iters; iter++) {
            med = Statistics.medianRange(v, start, end);
            sigma = Statistics.rootMeanSquareDeviationRange(v, med, false, start, end);
            // For example med 100, sigma 5, lowK 8 and highK 3 keep values from 60 to 115.
            float lowCut = med - lowK * sigma;
            float highCut = med + highK * sigma;
            int nLow = 0, nHigh = 0;

            for (int j = start; j <= end; j++) {
                if (v[j] < lowCut) {
                    nLow++;
                } else if (v[j] > highCut) {
                    nHigh++;
                }
            }

            if (nLow == 0 && nHigh == 0) {
                break;
            }

            // Because v is sorted, the nLow values below lowCut are exactly the first ones in the
            // range and the nHigh values above highCut the last ones.
            start += nLow;
            end -= nHigh;
        }

        // The deviation is taken around med from the last pass, and scratch gives the deviation
        // routine working space of the same length as v.
        return new float[]{
                Statistics.medianRange(v, start, end),
                Statistics.medianAbsoluteDeviationRange(v, med, start, end, scratch)
        };
    }

    /**
     * Processes each star row in turn through four steps: background, threshold walk into the
     * window, half-maximum widths, then the optional per-channel sums. Always returns null.
     */
    public Void measureStars() {

        // The window reaches 24 pixels each way from the star, giving 49 by 49 cells; the
        // background box reaches 48 pixels each way.
        final int starProfilePix = 24, starBgInnerPix = 48;
        float starNum = 0, sum = 0, bgMean = 0, bgSigma = 0;
        final int windowSize = starProfilePix * 2 + 1;
        final float[][] starWindow = new float[windowSize][windowSize];
        // Start with length 1 and are reallocated per star only when the background pixel count
        // changes.
        float[] bgPixels = new float[1];
        float[] bgScratch = new float[1];
        Object tempArray = null;

        for (int i = startRow; i < endRow; i++) {

            //clear star window
            for (float[] e : starWindow) {
                // Cells that the walk never reaches must read 0, because the half-maximum search
                // stops at the first cell below halfMax.
                Arrays.fill(e, 0);
            }

            sum = 0;
            int pos = 0, pixelCount = 0;
            // Star columns 1 and 2 hold the position; the cast truncates toward zero.
            final int starX = (int) model.analysis.stars[i][1];
            final int starY = (int) model.analysis.stars[i][2];

            // Outer background box, then the inner star box that is cut out of it; both are
            // clamped to the image below.
            int bgYLow = starY - starBgInnerPix;
            int bgYHigh = starY + starBgInnerPix;
            int bgXLow = starX - starBgInnerPix;
            int bgXHigh = starX + starBgInnerPix;

            int limitYLow = starY - starProfilePix;
            int limitYHigh = starY + starProfilePix;
            int limitXLow = starX - starProfilePix;
            int limitXHigh = starX + starProfilePix;

            if (bgYLow < 0) {
                bgYLow = 0;
            }
            if (bgYHigh > model.analysis.height - 1) {
                bgYHigh = model.analysis.height - 1;
            }
            if (bgXLow < 0) {
                bgXLow = 0;
            }
            if (bgXHigh > model.analysis.width - 1) {
                bgXHigh = model.analysis.width - 1;
            }

            if (limitXLow < 0) {
                limitXLow = 0;
            }
            if (limitYHigh > model.analysis.height - 1) {
                limitYHigh = model.analysis.height - 1;
            }
            if (limitYLow < 0) {
                limitYLow = 0;
            }
            if (limitXHigh > model.analysis.width - 1) {
                limitXHigh = model.analysis.width - 1;
            }

            // The clamped outer and inner boxes define the ring of pixels used for the background;
            // this count sizes the buffers.
            int bgCount = RegionSampler.countOutsideRect(bgXLow, bgXHigh, limitXLow, limitXHigh,
                    bgYLow, bgYHigh, limitYLow, limitYHigh);

            // Stars whose clipped ring has the same size reuse the previous buffers, which the
            // copy below overwrites.
            if (bgCount != bgPixels.length) {
                bgPixels = new float[bgCount];
                bgScratch = new float[bgCount];
            }

            RegionSampler.copyOutsideRect(bgXLow, bgXHigh, limitXLow, limitXHigh,
                    bgYLow, bgYHigh, limitYLow, limitYHigh,
                    model.analysis.width, AnalysisData.pixels, bgPixels);

            // Three clipping passes, rejecting values more than 8 sigma below or 3 sigma above the
            // median.
            float[] stats = sigmaClipStats(bgPixels, 3, 8f, 3f, bgScratch);
            bgMean = stats[0];
            bgSigma = stats[1];
            tempArray = null;

            // Column 6 is the background every later subtraction reads, and column 8 is its
            // deviation.
            model.analysis.stars[i][6] = bgMean;
            model.analysis.stars[i][8] = bgSigma;

            // The threshold is the larger of 2 percent of column 3 above background and three
            // deviations. For example column 3 at 1100, background 100 and deviation 5 give
            // max(20, 15) = 20.
            float absoluteThreshold = (float) (0.02 * (model.analysis.stars[i][3] - model.analysis.stars[i][6]));
            float sigmaThreshold = (float) (3.0 * model.analysis.stars[i][8]);
            float lowThreshold = absoluteThreshold > sigmaThreshold ? absoluteThreshold : sigmaThreshold;

            // The walk covers rows below the star (offset x downward), then rows above it. In each
            // row it steps left from the star's column, then right, stopping a side at the first
            // value under the threshold.
            int positionX = -1, positionY = -1;
            boolean endRowScan;

            //bottom rows: left to center, then center to right
            for (int x = 0; x <= starProfilePix; x++) {

                // Rows past the image edge are clamped, so the edge row is read again for each
                // remaining offset.
                if (starY - x < 0) {
                    positionY = 0;
                } else {
                    positionY = starY - x;
                }

                // Pixels are stored row-major, so index = column + row * width.
                pos = positionY * model.analysis.width;
                endRowScan = false;

                for (int y = 0; y <= starProfilePix; y++) {

                    if (starX - y < 0) {
                        positionX = 0;
                    } else {
                        positionX = starX - y;
                    }

                    float value = AnalysisData.pixels[positionX + pos] - model.analysis.stars[i][6];

                    // A failure at the star's own column ends the whole downward walk, not just
                    // this row.
                    if (value < lowThreshold) {
                        if (y == 0) {
                            endRowScan = true;
                        }
                        break;
                    } else {

                        pixelCount++;
                        sum += value;
                        // The window is indexed [column][row], with the star at [24][24] and lower
                        // rows at smaller second indices.
                        starWindow[starProfilePix - y][starProfilePix - x] = value;
                    }
                }

                if (endRowScan) {
                    break;
                }

                // The right side starts at offset 1 so the star's column is not counted twice.
                for (int y = 1; y <= starProfilePix; y++) {

                    if (starX + y > model.analysis.width - 1) {
                        positionX = model.analysis.width - 1;
                    } else {
                        positionX = starX + y;
                    }

                    float value = AnalysisData.pixels[positionX + pos] - model.analysis.stars[i][6];

                    if (value < lowThreshold) {
                        if (y == 1) {
                            endRowScan = true;
                        }
                        break;
                    } else {
                        starWindow[starProfilePix + y][starProfilePix - x] = value;
                        sum += value;
                        pixelCount++;
                    }
                }

                if (endRowScan) {
                    break;
                }
            }

            //top rows
            for (int x = 1; x <= starProfilePix; x++) {

                // Upward rows start at offset 1 because the star's own row was covered by the
                // downward walk.
                if (starY + x > model.analysis.height - 1) {
                    positionY = model.analysis.height - 1;

                } else {
                    positionY = starY + x;
                }

                pos = positionY * model.analysis.width;
                endRowScan = false;

                //top row left to center
                float pixelMin = Float.MAX_VALUE;
                for (int y = 0; y <= starProfilePix; y++) {

                    if (starX - y < 0) {
                        positionX = 0;
                    } else {
                        positionX = starX - y;
                    }

                    float value = AnalysisData.pixels[positionX + pos] - model.analysis.stars[i][6];

                    if (value < lowThreshold) {
                        if (y == 0) {
                            endRowScan = true;
                        }
                        break;
                    } else {
                        starWindow[starProfilePix - y][starProfilePix + x] = value;
                        sum += value;
                        pixelCount++;
                    }

                }

                if (endRowScan) {
                    break;
                }

                //top row center to right
                pixelMin = Float.MAX_VALUE;
                for (int y = 1; y <= starProfilePix; y++) {

                    if (starX + y > model.analysis.width - 1) {
                        positionX = model.analysis.width - 1;
                    } else {
                        positionX = starX + y;
                    }

                    float value = AnalysisData.pixels[positionX + pos] - model.analysis.stars[i][6];

                    if (value < lowThreshold) {
                        if (y == 1) {
                            endRowScan = true;
                        }
                        break;
                    } else {
                        starWindow[starProfilePix + y][starProfilePix + x] = value;
                        sum += value;
                        pixelCount++;
                    }

                }

                if (endRowScan) {
                    break;
                }
            }

            float x0Left;
            float x0Right;
            float fwhmHorizontal;
            float fwhmVertical;

            float x0Bottom;
            float x0Top;

            // A zero sum means no pixel passed the threshold, so no profile can be measured.
            if (sum != 0) {

                model.analysis.stars[i][29] = pixelCount;
                // Column 7 holds half of column 3's height above background and is the level the
                // widths are measured at.
                model.analysis.stars[i][7] = (float) (0.5 * (model.analysis.stars[i][3] - model.analysis.stars[i][6]));
                float halfMax = model.analysis.stars[i][7];
                // These defaults, the window edges 0 and 48, stand when no cell on that side drops
                // below halfMax.
                x0Left = 0;
                x0Right = 2 * starProfilePix;
                x0Bottom = 0;
                x0Top = 2 * starProfilePix;

                // Walks left along the star's row and linearly interpolates between the first cell
                // below halfMax and its right neighbour. For example cells 22 and 23 at 40 and 80
                // with halfMax 50 give 22 + 10 / 40 = 22.25.
                for (int k = 0; k < starProfilePix; k++) {
                    if (starWindow[starProfilePix - k][starProfilePix] < halfMax) {
                        x0Left = starProfilePix - k + (halfMax - starWindow[starProfilePix - k][starProfilePix]) / (starWindow[starProfilePix - k + 1][starProfilePix] - starWindow[starProfilePix - k][starProfilePix]);
                        break;
                    }
                }

                // Walks right and interpolates between the first cell below halfMax and its left
                // neighbour. For example cells 26 and 27 at 70 and 30 with halfMax 50 give 26 +
                // (-20) / (-40) = 26.5, so the horizontal width is 26.5 - 22.25 = 4.25.
                for (int k = 0; k < starProfilePix; k++) {
                    if (starWindow[starProfilePix + k][starProfilePix] < halfMax) {
                        x0Right = starProfilePix + k - 1 + (halfMax - starWindow[starProfilePix + k - 1][starProfilePix]) / (starWindow[starProfilePix + k][starProfilePix] - starWindow[starProfilePix + k - 1][starProfilePix]);
                        break;
                    }
                }

                // Same two searches along the star's column (second window index), giving the
                // vertical crossings.
                for (int k = 0; k < starProfilePix; k++) {
                    if (starWindow[starProfilePix][starProfilePix - k] < halfMax) {
                        x0Bottom = starProfilePix - k + (halfMax - starWindow[starProfilePix][starProfilePix - k]) / (starWindow[starProfilePix][starProfilePix - k + 1] - starWindow[starProfilePix][starProfilePix - k]);
                        break;
                    }
                }

                for (int k = 0; k < starProfilePix; k++) {
                    if (starWindow[starProfilePix][starProfilePix + k] < halfMax) {
                        x0Top = starProfilePix + k - 1 + (halfMax - starWindow[starProfilePix][starProfilePix + k - 1]) / (starWindow[starProfilePix][starProfilePix + k] - starWindow[starProfilePix][starProfilePix + k - 1]);
                        break;
                    }
                }

                fwhmHorizontal = x0Right - x0Left;
                fwhmVertical = x0Top - x0Bottom;

                model.analysis.stars[i][16] = fwhmHorizontal;
                model.analysis.stars[i][17] = fwhmVertical;
                model.analysis.stars[i][5] = sum;

                // Equal neighbouring cells make the interpolation divide by zero, giving NaN or
                // infinity; such stars get their half maximum, widths and sum reset to 0.
                if (Float.isNaN(model.analysis.stars[i][16]) || Float.isNaN(model.analysis.stars[i][17]) || Float.isInfinite(model.analysis.stars[i][16]) || Float.isInfinite(model.analysis.stars[i][17])) {
                    model.analysis.stars[i][7] = 0;
                    model.analysis.stars[i][16] = 0;
                    model.analysis.stars[i][17] = 0;
                    model.analysis.stars[i][5] = 0;
                }

            } else {
                // Same reset as the non-finite case, though column 29 is left unchanged here.
                model.analysis.stars[i][7] = 0;
                model.analysis.stars[i][16] = 0;
                model.analysis.stars[i][17] = 0;
                model.analysis.stars[i][5] = 0;
            }

            // Both widths under 1.5 pixels, which includes every reset star, set column 0 to zero.
            if (model.analysis.stars[i][16] < 1.5 && model.analysis.stars[i][17] < 1.5) {
                model.analysis.stars[i][0] = 0f;
            }

            // Columns 18 and 19 are the two widths multiplied by 2.35482.
            model.analysis.stars[i][18] = model.analysis.stars[i][16] * 2.35482f;
            model.analysis.stars[i][19] = model.analysis.stars[i][17] * 2.35482f;

            model.analysis.stars[i][20] = 0;

            // Repeats the same walk over each of the three channel planes, summing only. It uses
            // the supplied channel background instead of column 6 and writes no window.
            if (model.analysis.multiChannel) {
                int pos2;
                for (int c = 0; c < 3; c++) {
                    sum = 0;
                    // The cutoff is 10 percent of a third of column 3 above this channel's
                    // background. For example column 3 at 900 and background 100 give 0.1 * (300 -
                    // 100) = 20.
                    float cutOff = (float) (0.1 * ((float) (model.analysis.stars[i][3] / 3.0) - background[c]));

                    //bottom rows: left to center, then center to right
                    for (int x = 0; x <= starProfilePix; x++) {

                        if (starY - x < 0) {
                            positionY = 0;
                        } else {
                            positionY = starY - x;
                        }

                        pos2 = positionY * model.analysis.width;
                        endRowScan = false;

                        for (int y = 0; y <= starProfilePix; y++) {

                            if (starX - y < 0) {
                                positionX = 0;
                            } else {
                                positionX = starX - y;
                            }

                            float value = model.analysis.channels[c][positionX + pos2] - (float) background[c];

                            if (value < cutOff) {
                                if (y == 0) {
                                    endRowScan = true;
                                }
                                break;
                            } else {
                                sum += value;
                            }
                        }

                        if (endRowScan) {
                            break;
                        }

                        for (int y = 1; y <= starProfilePix; y++) {

                            if (starX + y > model.analysis.width - 1) {
                                positionX = model.analysis.width - 1;
                            } else {
                                positionX = starX + y;
                            }

                            float value = model.analysis.channels[c][positionX + pos2] - (float) background[c];

                            if (value < cutOff) {
                                if (y == 1) {
                                    endRowScan = true;
                                }
                                break;
                            } else {
                                sum += value;
                            }
                        }

                        if (endRowScan) {
                            break;
                        }

                    }

                    //top rows
                    for (int x = 1; x <= starProfilePix; x++) {

                        if (starY + x > model.analysis.height - 1) {
                            positionY = model.analysis.height - 1;
                        } else {
                            positionY = starY + x;
                        }

                        pos2 = positionY * model.analysis.width;
                        endRowScan = false;

                        float pixelMin = Float.MAX_VALUE;
                        for (int y = 0; y <= starProfilePix; y++) {

                            if (starX - y < 0) {
                                positionX = 0;
                            } else {
                                positionX = starX - y;
                            }

                            float value = model.analysis.channels[c][positionX + pos2] - (float) background[c];

                            if (value < cutOff) {
                                if (y == 0) {
                                    endRowScan = true;
                                }
                                break;
                            } else {
                                sum += value;
                            }

                        }

                        if (endRowScan) {
                            break;
                        }

                        pixelMin = Float.MAX_VALUE;
                        for (int y = 1; y <= starProfilePix; y++) {

                            if (starX + y > model.analysis.width - 1) {
                                positionX = model.analysis.width - 1;
                            } else {
                                positionX = starX + y;
                            }

                            float value = model.analysis.channels[c][positionX + pos2] - (float) background[c];

                            if (value < cutOff) {
                                if (y == 1) {
                                    endRowScan = true;
                                }
                                break;
                            } else {
                                sum += value;
                            }
                        }

                        if (endRowScan) {
                            break;
                        }
                    }

                    // Channel sums go to columns 26, 27 and 28.
                    model.analysis.stars[i][26 + c] = sum;

                }
            }

        }
        tempArray = null;
        bgPixels = null;
        return null;
    }


    /**
     * Lets the task run as a Callable; the result is always null.
     */
    @Override
    public Object call() {
        return measureStars();
    }
}
