/*
 * Corrects one pixel's channel values by tent-filtered interpolation over a coarse grid of
 * per-tile data. loadParameters must first install the grid geometry and coordinates, the value
 * and weight arrays for each frame and channel, and the per-frame base and scale levels. correct
 * then finds the grid column and row nearest the pixel and blends the 3x3 neighbourhood with
 * weights taken from a precomputed tent table. Each channel is rewritten as (v_data[c][2] -
 * blended value) * (scaleLevel / blended weight) + baseLevel, and the result is stored in
 * v_data[c][0].
 */
package com.dalrivio.localNormalizationCorrection;

public class LncPixelCorrector {
    private int gridWidth, gridHeight;
    private int maxGridX, maxGridY;
    private int tileWidth, tileHeight;
    private double invTileWidth, invTileHeight;
    public int originX, originY;
    public int sampleCountX, sampleCountY;

    private double[] gridXs, gridYs;
    private double[][][] valuesByChannel;
    private double[][][] weightsByChannel;
    private double[] baseLevels;
    private double[] scaleLevels;

    private static final double filterLUTPrecision = 100000.0;
    private static final int sampleSize = 3; // standard value is 3 (=3x3)
    private static final double filterRange = 1.0; // standard value is 1
    private static final double filterRangeTwo = 2.0 * filterRange;
    /**
     * Built once at class load. Entry i stands for x = -1 + i / 100000, so index 100000 holds the
     * peak 1.0 and roughly 200001 entries cover [-1, 1].
     */
    private static final double[] filterLut = buildFilterLut();

    // lookup table of a tent filter over [-filterRange, filterRange]
    private static double[] buildFilterLut() {
        double[] filter = new double[(int) Math.ceil(1.0 * filterLUTPrecision * (filterRangeTwo + (1.0 / filterLUTPrecision)))];
        for (int i = 0; i < filter.length; i++) {
            double x = -filterRange + (i / filterLUTPrecision);
            if (Math.abs(x) < filterRange) {
                filter[i] = 1.0 - Math.abs(x);
            } else filter[i] = 0;
        }
        return filter;
    }

    /**
     * data[0] holds eight ints in the order read below, and data[1] and data[2] hold the grid x
     * and y coordinates. data[3] and data[4] hold values and weights indexed [frame][channel][row
     * * gridWidth + column]. Null data resets instead.
     */
    public void loadParameters(Object[] data, double[] baseLevels, double[] scaleLevels) {
        if (data != null) {
            int[] ints = (int[]) data[0];
            this.gridWidth = ints[0];
            this.gridHeight = ints[1];
            this.tileWidth = ints[2];
            this.tileHeight = ints[3];
            this.originX = ints[4];
            this.originY = ints[5];
            this.sampleCountX = ints[6];
            this.sampleCountY = ints[7];
            ints = null;
            this.invTileWidth = 1.0 / this.tileWidth;
            this.invTileHeight = 1.0 / this.tileHeight;
            this.maxGridX = this.gridWidth - 1;
            this.maxGridY = this.gridHeight - 1;
            this.gridXs = (double[]) data[1];
            this.gridYs = (double[]) data[2];
            this.valuesByChannel = (double[][][]) data[3];
            this.weightsByChannel = (double[][][]) data[4];
            this.baseLevels = baseLevels;
            this.scaleLevels = scaleLevels;
        } else this.reset();
    }

    /**
     * Clears geometry and levels but keeps the grid arrays. With baseLevels null, correct needs
     * another loadParameters call with data before it can run.
     */
    public void reset() {
        this.gridWidth = 0;
        this.gridHeight = 0;
        this.maxGridX = 0;
        this.maxGridY = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.invTileWidth = 0;
        this.invTileHeight = 0;
        this.originX = 0;
        this.originY = 0;
        this.sampleCountX = 0;
        this.sampleCountY = 0;
        this.baseLevels = null;
        this.scaleLevels = null;
    }

    public void correct(int x, int y, int numChannels, int frameNumber, float[][] v_data) {
        // Linear search for the nearest grid column; the strict < keeps the first one on ties.
        double bestDistX = Integer.MAX_VALUE;
        int gx = -1;
        for (int i = 0; i < this.gridWidth; i++) {
            double distX = Math.abs(x - this.gridXs[i]);
            if (distX < bestDistX) {
                bestDistX = distX;
                gx = i;
            }
        }
        double bestDistY = Integer.MAX_VALUE;
        int gy = -1;
        for (int j = 0; j < this.gridHeight; j++) {
            double distY = Math.abs(y - this.gridYs[j]);
            if (distY < bestDistY) {
                bestDistY = distY;
                gy = j;
            }
        }

        // Neighbour indices are clamped to the grid. At the first or last column or row, the edge
        // cell stands in for the missing neighbour and receives both weights.
        int x0 = Math.max(0, gx - 1);
        int x1 = gx;
        int x2 = Math.min(this.maxGridX, gx + 1);
        int y0 = Math.max(0, gy - 1);
        int y1 = gy;
        int y2 = Math.min(this.maxGridY, gy + 1);
        double centerX = x1 + 0.5;
        double centerY = y1 + 0.5;

        // Pixel position in tile units relative to the centre of the chosen cell, gx + 0.5; a
        // value of 0 means the pixel sits exactly at that centre.
        double gridPosX = ((double) x - this.originX) * this.invTileWidth - centerX;
        double gridPosY = ((double) y - this.originY) * this.invTileHeight - centerY;

        float baseLevel = (float) this.baseLevels[frameNumber];
        float scaleLevel = (float) this.scaleLevels[frameNumber];

        double[][] valuesFrame = this.valuesByChannel[frameNumber];
        double[][] weightsFrame = this.weightsByChannel[frameNumber];

        int offY0 = y0 * this.gridWidth;
        int offY1 = y1 * this.gridWidth;
        int offY2 = y2 * this.gridWidth;

        double yWeight0 = 0.0;
        double yWeight1 = 0.0;
        double yWeight2 = 0.0;
        double wyTmp;
        // A lookup at index t * 100000 returns 1 - |t - 1|, so the three row weights are 1 -
        // |gridPosY + 1|, 1 - |gridPosY| and 1 - |gridPosY - 1|. For gridPosY 0.25 they are 0,
        // 0.75 and 0.25; for -0.3 they are 0.3, 0.7 and 0, because 2.3 falls outside [0, 2]. The
        // column weights below use the same rule.
        wyTmp = -gridPosY;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            yWeight0 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }
        wyTmp = 1.0 - gridPosY;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            yWeight1 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }
        wyTmp = 2.0 - gridPosY;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            yWeight2 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }

        double xWeight0 = 0.0;
        double xWeight1 = 0.0;
        double xWeight2 = 0.0;
        wyTmp = -gridPosX;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            xWeight0 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }
        wyTmp = 1.0 - gridPosX;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            xWeight1 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }
        wyTmp = 2.0 - gridPosX;
        if (wyTmp >= 0.0 && wyTmp <= filterRangeTwo) {
            xWeight2 = filterLut[(int) (wyTmp * filterLUTPrecision)];
        }

        for (int c = 0; c < numChannels; c++) {
            double[] vdataChannel = valuesFrame[c];
            double[] wdataChannel = weightsFrame[c];
            // A zero input channel is passed through as 0 without blending.
            if (v_data[c][2] == 0) {
                v_data[c][0] = 0;
                continue;
            }

            double sumX = 0.0;
            double sumW = 0.0;
            double sumTotal = 0.0;

            for (int m = 0; m < sampleSize; m++) {
                double wySel = (m == 0) ? yWeight0 : (m == 1) ? yWeight1 : yWeight2;
                int offY = (m == 0) ? offY0 : (m == 1) ? offY1 : offY2;

                for (int n = 0; n < sampleSize; n++) {
                    int xPos = (n == 0) ? x0 : (n == 1) ? x1 : x2;
                    int idx = offY + xPos;
                    double dataVal = vdataChannel[idx];
                    // Grid cells holding 0 are treated as empty and dropped, and sumTotal
                    // renormalises the weights that remain.
                    if (dataVal == 0) continue;
                    double weightVal = wdataChannel[idx];
                    double wxSel = (n == 0) ? xWeight0 : (n == 1) ? xWeight1 : xWeight2;
                    double w = wxSel * wySel;
                    sumTotal += w;
                    sumX += dataVal * w;
                    sumW += weightVal * w;
                }
            }

            // If every neighbour was empty or got weight 0, the input value is copied to the
            // output unchanged.
            if (sumTotal == 0.0) {
                v_data[c][0] = v_data[c][2];
                continue;
            }

            float avgData = (float) (sumX / sumTotal);
            float avgWeight = (float) (sumW / sumTotal);
            float cData = v_data[c][2];
            // For input 1200, blended value 1000, blended weight 0.25, scaleLevel 0.5 and
            // baseLevel 100, the output is 200 * 2 + 100 = 500.
            float newData = (cData - avgData) * (scaleLevel / avgWeight);
            newData += baseLevel;
            v_data[c][0] = newData;
        }
    }
}
