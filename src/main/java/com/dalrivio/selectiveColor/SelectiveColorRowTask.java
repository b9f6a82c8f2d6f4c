/*
 * Processes one block of image rows for the owning worker: each interior pixel is read from the
 * owner's image, converted to HCL and given hue-sector weights, and then either turned into a
 * selection mask or colour-shifted in place. The owner must set imageData, outputData, width,
 * rangeScale, hueActive and the panel's per-group shifts and ranges before the task runs. Several
 * tasks share these, each writing only its own rows. Progress runs from 1 to 100 through
 * setProgress.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.colorConversion.HclColorSpace;
import com.dalrivio.colorConversion.HclToRgb;
import com.dalrivio.colorConversion.HueSectorWeights;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The SelectiveColorRowTask class is a subclass of SwingWorker called by SelectiveColorWorker2 to
 * process a block of rows of the image in a thread by itself.
 * <p>
 * In selective mode it writes the weight of the selected hue group into the first band of the
 * output copy; otherwise it applies the hue, saturation, lightness and luminance shifts to the
 * image itself.
 */
class SelectiveColorRowTask extends SwingWorker {
    /**
     * Pointer to SelectiveColorWorker2 object from which this was invoked.
     */
    final SelectiveColorWorker2 owner;
    /**
     * When true, a mask for selectedIndex is written into band 0 of outputData[1] and the image
     * itself is left unchanged.
     */
    private boolean selectiveMode;
    /**
     * startRow is inclusive and endRow exclusive; selectedIndex is the hue group whose mask is
     * built in selective mode.
     */
    private int startRow, endRow, selectedIndex;

    /**
     * Throws NullPointerException when owner is null, because every pixel step reads shared state
     * through it.
     */
    SelectiveColorRowTask(SelectiveColorWorker2 owner, int start, int end, boolean selective, int index) {
        super();
        this.owner = Objects.requireNonNull(owner);
        startRow = start;
        endRow = end;
        selectiveMode = selective;
        selectedIndex = index;
    }

    /**
     * Returns null on every path, so results reach the caller only through writes to the owner's
     * rasters.
     */
    protected File[] processRows() {
        setProgress(Math.min(1, 100));
        // wgt is scratch passed to the colour conversions; of hcl, entry 0 is compared with degree
        // thresholds, entry 2 with the panel ranges, entry 1 is scaled for luminance and entry 5
        // sizes the shifts.
        double[] rgb = new double[3], hcl = new double[6], wgt = new double[3];
        double wgt2, chroma1, lightness1;
        int hueGroup, finalHue, finalChroma;
        double hueShift, satShift, lightShift, chromaShift, weight;
        setProgress(Math.min(5, 100));
        for (int y = startRow; y < endRow; ++y) {
            // Starting at 1 and stopping at width - 2 leaves the first and last columns untouched.
            for (int x = 1; x < owner.width - 1; ++x) {
                // Cancellation is checked between every stage so that cancel(true) from the owner
                // stops the task within one pixel.
                if (isCancelled())
                    return null;
                rgb[0] = ((BufferedImage) owner.imageData[1]).getRaster().getSampleDouble(x, y, 0);
                rgb[1] = ((BufferedImage) owner.imageData[1]).getRaster().getSampleDouble(x, y, 1);
                rgb[2] = ((BufferedImage) owner.imageData[1]).getRaster().getSampleDouble(x, y, 2);
                if (isCancelled())
                    return null;
                HclColorSpace.toHcl(rgb, wgt, hcl);
                if (isCancelled())
                    return null;
                // Even entries hold an Integer group index and odd entries its Double weight; six
                // pairs are read.
                Object[] hGroup = HueSectorWeights.hueWeights(hcl);
                if (isCancelled())
                    return null;
                if (selectiveMode) {
                    wgt2 = 0;
                    // Every pair whose group matches selectedIndex writes the mask, so a later
                    // matching pair overwrites an earlier one.
                    for (int group = 0; group <= 5; ++group) {
                        hueGroup = (Integer) hGroup[group * 2];
                        if (hueGroup == selectedIndex) {
                            // Outside [rangeStart, rangeEnd] times rangeScale the weight is 0;
                            // inside it is 1, ramping linearly over 1e-06 * rangeScale at each
                            // edge, e.g. rangeScale 1, rangeStart 0.2, value 0.2000005 gives 0.5.
                            if ((hcl[2] < owner.panel.rangeStart[selectedIndex] * owner.rangeScale) |
                                    (hcl[2] > owner.panel.rangeEnd[selectedIndex] * owner.rangeScale)) {
                                wgt2 = 0;
                            } else if ((hcl[2] >= owner.panel.rangeStart[selectedIndex] * owner.rangeScale) &
                                    (hcl[2] <= owner.panel.rangeEnd[selectedIndex] * owner.rangeScale)) {
                                wgt2 = 1;
                                if (hcl[2] < (owner.panel.rangeStart[selectedIndex] * owner.rangeScale) +
                                        (1e-06 * owner.rangeScale)) {
                                    wgt2 = (hcl[2] - (owner.panel.rangeStart[selectedIndex] * owner.rangeScale)) /
                                            (1e-06 * owner.rangeScale);
                                } else if (hcl[2] > (owner.panel.rangeEnd[selectedIndex] * owner.rangeScale) -
                                        (1e-06 * owner.rangeScale)) {
                                    wgt2 = 1 - ((hcl[2] - ((owner.panel.rangeEnd[selectedIndex] * owner.rangeScale) -
                                            (1e-06 * owner.rangeScale))) /
                                            (1e-06 * owner.rangeScale));
                                }
                            }
                            // Sector weight 0 leaves the sample alone; otherwise the value is
                            // truncated, e.g. range weight 1 and sector weight 0.5 give 127.
                            if ((Double) hGroup[group * 2 + 1] != 0) {
                                ((BufferedImage) owner.outputData[1]).getRaster().
                                        setSample(x, y, 0, (int) (wgt2 *
                                                (Double) hGroup[group * 2 + 1] * 255.0));
                            }
                        }
                    }
                    // Selective mode stops here, so none of the shifts below are applied.
                    continue;
                }
                // Shift totals restart per pixel, and the direction factors start at 1.0, used
                // when the hue falls outside a shift's restricted band.
                hueShift = 0.0;
                satShift = 0.0;
                lightShift = 0.0;
                chromaShift = 0.0;
                weight = 0.0;
                final double opacity = 1.0;
                double originalWeight = opacity;
                wgt2 = opacity;
                double wgt3 = opacity;
                // finalHue marks that the RGB totals must be applied; finalChroma marks that
                // chroma must be rescaled.
                finalHue = finalChroma = 0;
                if (isCancelled())
                    return null;
                // For each pair with nonzero weight, the inner loop finds the matching group index
                // among eight.
                for (int group = 0; group <= 5; ++group) {
                    if ((Double) hGroup[group * 2 + 1] != 0) {
                        for (int i = 0; i < 8; ++i) {
                            if ((Integer) hGroup[group * 2] == i) {
                                hueGroup = i;
                                // Only groups with some nonzero shift, as computed by the owner,
                                // contribute.
                                if (owner.hueActive[hueGroup]) {
                                    // weight is one variable shared by all groups, so the last
                                    // active group's range weight scales the whole total at the
                                    // end.
                                    if ((hcl[2] < owner.panel.rangeStart[hueGroup] * owner.rangeScale) |
                                            (hcl[2] > owner.panel.rangeEnd[hueGroup] * owner.rangeScale)) {
                                        weight = 0;
                                    } else if ((hcl[2] >= owner.panel.rangeStart[hueGroup] * owner.rangeScale) &
                                            (hcl[2] <= owner.panel.rangeEnd[hueGroup] * owner.rangeScale)) {
                                        weight = 1;
                                        if (hcl[2] < (owner.panel.rangeStart[hueGroup] * owner.rangeScale) +
                                                (1e-06 * owner.rangeScale)) {
                                            weight = (hcl[2] -
                                                    (owner.panel.rangeStart[hueGroup] * owner.rangeScale)) /
                                                    (1e-06 * owner.rangeScale);
                                        } else if (hcl[2] > (owner.panel.rangeEnd[hueGroup] * owner.rangeScale) -
                                                (1e-06 * owner.rangeScale)) {
                                            weight = 1 - ((hcl[2] -
                                                    ((owner.panel.rangeEnd[hueGroup] * owner.rangeScale) -
                                                            (1e-06 * owner.rangeScale))) /
                                                    (1e-06 * owner.rangeScale));
                                        }
                                    }
                                    // A positive shift with hue in [90, 270] uses |180 - h| / 90,
                                    // e.g. h = 135 gives 0.5 and 0.5^0.25 ≈ 0.84; a negative shift
                                    // uses h / 90 below 90 and (360 - h) / 90 above 270.
                                    if (owner.panel.hueShift[hueGroup] != 0) {
                                        finalHue = 1;
                                        if ((owner.panel.hueShift[hueGroup] > 0) & (hcl[0] >= 90) &
                                                (hcl[0] <= 270)) {
                                            originalWeight = Math.abs((180 - hcl[0]) / 90);
                                        } else if ((owner.panel.hueShift[hueGroup] < 0) &
                                                ((hcl[0] < 90) | (hcl[0] > 270))) {
                                            if (hcl[0] < 90) {
                                                originalWeight = Math.abs(hcl[0] / 90);
                                            } else if (hcl[0] > 270) {
                                                originalWeight = Math.abs((360 - hcl[0]) / 90);
                                            }
                                        }
                                        originalWeight = PowerUtil.power(originalWeight, 0.25);
                                        // The sign of the contribution is the opposite of the
                                        // panel shift, and it is scaled by |hcl[5]|, the factor
                                        // and the sector weight.
                                        hueShift -=
                                                Math.abs(hcl[5]) *
                                                        2 *
                                                        owner.panel.hueShift[hueGroup] *
                                                        originalWeight *
                                                        (Double) hGroup[group * 2 + 1];
                                    }
                                    // A positive shift uses (h + 60) / 90 for h ≤ 30 and (300 - h)
                                    // / 90 for h ≥ 210; a negative shift uses |120 - h| / 90 for
                                    // 30 < h < 210.
                                    if (owner.panel.saturationShift[hueGroup] != 0) {
                                        finalHue = 1;
                                        if ((owner.panel.saturationShift[hueGroup] > 0) &
                                                ((hcl[0] >= 210) | (hcl[0] <= 30))) {
                                            if (hcl[0] <= 30) {
                                                wgt2 = Math.abs((hcl[0] + 60) / 90);
                                            } else if (hcl[0] >= 210) {
                                                wgt2 = Math.abs((300 - hcl[0]) / 90);
                                            }
                                        } else if ((owner.panel.saturationShift[hueGroup] < 0) &
                                                (hcl[0] > 30) & (hcl[0] < 210)) {
                                            wgt2 = Math.abs((120 - hcl[0]) / 90);
                                        }
                                        wgt2 = PowerUtil.power(wgt2, 0.25);
                                        // cos(π/3) is 0.5 and (2/√3)·sin(π/3) is 1, so both
                                        // components equal hcl[5]·shift·factor·weight and the root
                                        // below is √2 times its magnitude, e.g. 0.05 gives 0.0707
                                        // and satShift falls by 2·0.1·0.0707 ≈ 0.0141 for shift
                                        // 0.1.
                                        chroma1 =
                                                2.0 *
                                                        hcl[5] *
                                                        owner.panel.saturationShift[hueGroup] *
                                                        Math.cos(Math.PI / 3d) *
                                                        wgt2 *
                                                        (Double) hGroup[group * 2 + 1];
                                        lightness1 =
                                                (2 / Math.sqrt(3)) *
                                                        hcl[5] *
                                                        owner.panel.saturationShift[hueGroup] *
                                                        Math.sin(Math.PI / 3d) *
                                                        wgt2 *
                                                        (Double) hGroup[group * 2 + 1];
                                        satShift -= 2 * owner.panel.saturationShift[hueGroup] *
                                                Math.sqrt((chroma1 * chroma1) + (lightness1 * lightness1));
                                    }
                                    // A positive shift uses |60 - h| / 90 for h ≤ 150 and |420 -
                                    // h| / 90 for h ≥ 330; a negative shift uses |240 - h| / 90
                                    // for 150 < h < 330.
                                    if (owner.panel.lightnessShift[hueGroup] != 0) {
                                        finalHue = 1;
                                        if ((owner.panel.lightnessShift[hueGroup] > 0) &
                                                ((hcl[0] <= 150) | (hcl[0] >= 330))) {
                                            if (hcl[0] <= 150) {
                                                wgt3 = Math.abs((60 - hcl[0]) / 90);
                                            } else if (hcl[0] >= 330) {
                                                wgt3 = Math.abs((420 - hcl[0]) / 90);
                                            }
                                        } else if ((owner.panel.lightnessShift[hueGroup] < 0) &
                                                (hcl[0] > 150) & (hcl[0] < 330)) {
                                            wgt3 = Math.abs((240 - hcl[0]) / 90);
                                        }
                                        wgt3 = PowerUtil.power(wgt3, 0.25);
                                        // At -π/3 the second component is the negative of the
                                        // first, so the squared sum, and thus the root, match the
                                        // saturation case.
                                        chroma1 =
                                                2.0 *
                                                        hcl[5] *
                                                        owner.panel.lightnessShift[hueGroup] *
                                                        Math.cos(-Math.PI / 3d) *
                                                        wgt3 *
                                                        (Double) hGroup[group * 2 + 1];
                                        lightness1 =
                                                (2 / Math.sqrt(3)) *
                                                        hcl[5] *
                                                        owner.panel.lightnessShift[hueGroup] *
                                                        Math.sin(-Math.PI / 3d) *
                                                        wgt3 *
                                                        (Double) hGroup[group * 2 + 1];
                                        lightShift -= 2 * owner.panel.lightnessShift[hueGroup] *
                                                Math.sqrt((chroma1 * chroma1) + (lightness1 * lightness1));
                                    }
                                    // Luminance accumulates linearly, weighted only by the sector
                                    // weight, and triggers the chroma step instead of the RGB
                                    // step.
                                    if (owner.panel.luminanceShift[hueGroup] != 0) {
                                        finalChroma = 1;
                                        chromaShift += owner.panel.luminanceShift[hueGroup] *
                                                (Double) hGroup[group * 2 + 1];
                                    }
                                    // Setting i to 8 ends the search once an active group is
                                    // handled.
                                    i = 8;
                                }
                            }
                        }
                    }
                }
                if (isCancelled())
                    return null;
                // The hue, saturation and lightness totals are added to bands 0, 1 and 2
                // respectively, each clamped against rangeScale.
                if (finalHue != 0) {
                    rgb[0] = SelectiveColorPanel.clamp(rgb[0] + (weight * hueShift), owner.rangeScale);
                    rgb[1] = SelectiveColorPanel.clamp(rgb[1] + (weight * satShift), owner.rangeScale);
                    rgb[2] = SelectiveColorPanel.clamp(rgb[2] + (weight * lightShift), owner.rangeScale);
                }
                if (isCancelled())
                    return null;
                if (finalChroma != 0) {
                    // HCL is recomputed only when RGB changed; otherwise the values from the first
                    // conversion still hold.
                    if (finalHue != 0) {
                        HclColorSpace.toHcl(rgb, wgt, hcl);
                    }
                    // Chroma is multiplied by 1 + weight·chromaShift·rangeScale, e.g. 1, 0.2 and 1
                    // give 1.2 times, then clamped and converted back to RGB.
                    hcl[1] = SelectiveColorPanel.clamp(hcl[1] + (hcl[1] * weight *
                            chromaShift * owner.rangeScale), owner.rangeScale);
                    HclToRgb.convert(hcl, wgt, rgb, owner.rangeScale);
                }
                if (isCancelled())
                    return null;
                // Pixels with no adjustment keep their original samples exactly.
                if ((finalHue != 0) | (finalChroma != 0)) {
                    ((BufferedImage) owner.imageData[1]).getRaster().setSample(x, y, 0, rgb[0]);
                    ((BufferedImage) owner.imageData[1]).getRaster().setSample(x, y, 1, rgb[1]);
                    ((BufferedImage) owner.imageData[1]).getRaster().setSample(x, y, 2, rgb[2]);
                }
            }
            // Maps the rows done onto 5–99, e.g. startRow 1, endRow 101, y 51 gives 5 + 94·0.5 =
            // 52; an empty block never enters the loop, so there is no division by zero.
            setProgress(Math.min((int) (5 + 94f * ((((float) y - (float) startRow) /
                    ((float) endRow - (float) startRow)))), 100));
        }
        setProgress(Math.min(100, 100));
        return null;
    }

    /**
     * Exceptions from get are all discarded here, so this method reports no failure on its own.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ignore) {
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Runs the whole block on the executor thread and returns processRows' null.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
