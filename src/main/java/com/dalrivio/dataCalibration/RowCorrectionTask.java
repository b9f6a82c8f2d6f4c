/*
 * Corrects a range of image rows in place. For each pixel with a nonzero gain sample, it takes the
 * pixel value and subtracts a baseline sample and a curve term built from the signal sample minus
 * that baseline. It then scales the remainder by a per-band weight divided by the gain, adds a
 * pedestal and clamps the result to [0, maxValue]. Every parameter, band count, crop bound and the
 * shared counter comes from a CalibrationRunner. run picks one of sixteen loops by whether each of
 * the four arrays holds one or three interleaved samples per pixel, and each loop uses applyCurve
 * for the signal term and clampPixel for the bounds. clampPixel counts each negative result inside
 * the crop window in context.progress, under a lock on context.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Only pixels is ever written, and only at indexes belonging to rows in this task's range; the
 * other three arrays are read only.
 */
class RowCorrectionTask implements Runnable {
    /**
     * startRow is inclusive and endRow exclusive; a startRow at or past the capped endRow makes
     * run do nothing.
     */
    private final int startRow, endRow;
    /**
     * Each array holds one sample per pixel (index y*width+x) or three interleaved samples (index
     * 3*(y*width+x)+band), as set by context.bandsA for pixels, bandsB for baseline, bandsC for
     * signal and bandsD for gain; lengths are not checked, so a short array throws
     * ArrayIndexOutOfBoundsException inside run.
     */
    private final short[] pixels, baseline, signal, gain;
    /**
     * run reads width, band counts, weights, bounds and the curve coefficients from here, and
     * clampPixel locks on this same object to update progress.
     */
    final CalibrationRunner context;

    /**
     * Keeps the array references as given, so run reads and writes the caller's own arrays.
     */
    RowCorrectionTask(CalibrationRunner context, int startRow, int endRow,
                      short []pixels, short []baseline, short []signal, short []gain) {
        // A null context throws NullPointerException here, before the next line reads
        // context.height.
        this.context = Objects.requireNonNull(context);
        this.startRow = startRow;
        // Caps the range at the image height; e.g. with height 1080 and endRow 1200 the task stops
        // after row 1079.
        this.endRow = Math.min(endRow, context.height);
        this.pixels = pixels;
        this.baseline = baseline;
        this.signal = signal;
        this.gain = gain;
    }

    // One branch per combination of 1-band and 3-band layouts of the pixel, baseline, signal and gain arrays.
    @Override
    public void run() {
        // a holds the curve term and then, in most branches, the clamped result; b keeps the
        // clamped result apart in the two branches where a must survive for all three bands.
        float a, b, value, gainValue, _baseline;
        // baseVal is the upper clamp bound that clampPixel receives as its parameter mx, while the
        // local mx here is the pedestal added after scaling, so the name mx means different things
        // in run and in clampPixel.
        float baseVal = (float) context.maxValue, mx = (float) context.pedestal;
        // Indexed by band 0 to 2; the branches with single-band pixels read only element 0.
        float[] noiseLevel = context.floatWeights;
        int idx, y;
        // Only band counts of exactly 1 and 3 are matched; any other value in bandsA to bandsD
        // falls through every test, and run returns without touching a pixel.
        if (context.bandsA == 1 && context.bandsB == 1 && context.bandsC == 1 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                // idx starts at the row's first pixel and advances together with j, so no
                // per-column multiply is needed in this branch.
                idx = (y = (i)*context.width);
                // The bounds are strict; e.g. minY 10 and maxY 20 count negatives only on rows 11
                // to 19.
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++, idx++) {
                    gainValue = gain[idx] & 0xFFFF;
                    // A zero gain leaves the pixel as it was, and it also keeps the
                    // weight-over-gain factor from dividing by zero.
                    if(gainValue != 0) {
                        // With single-band pixels a zero pixel value is still corrected, whereas
                        // the three-band pixel branches skip zero samples.
                        value = pixels[idx] & 0xFFFF;
                        _baseline = baseline[idx] & 0xFFFF;
                        // The curve gets the signal minus the baseline; e.g. signal 300 and
                        // baseline 100 pass 200, which with matrix[0] 0.5 and matrix[2] at least
                        // 200 yields 100.
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        // Continuing the example: pixel 1000 gives (1000-100-100) = 800, times
                        // weight 2 over gain 4 gives 400, and pedestal 64 gives 464, which is kept
                        // if maxValue is 4095.
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        // Results are stored only when context.storeResult. Either way clampPixel still
                        // updates context.progress. Narrowing the float to short truncates it and
                        // keeps the low 16 bits, so values up to 65535 read back unchanged through
                        // the 0xFFFF mask.
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                // The interrupt test runs once per row, so an interrupt takes effect only after
                // the current row is finished; rows already done stay written, and isInterrupted
                // leaves the flag set for the caller.
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 1 && context.bandsC == 1 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    // From this branch on, idx is recomputed from y for each column instead of
                    // being advanced.
                    idx = y + j;
                    // Gain has three samples per pixel, but only the first, at 3*idx, is read and
                    // applied to the single pixel sample.
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        _baseline = baseline[idx] & 0xFFFF;
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 1 && context.bandsC == 3 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        _baseline = baseline[idx] & 0xFFFF;
                        // Only the first of the three signal samples feeds the curve term.
                        a = applyCurve((signal[3*idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 1 && context.bandsC == 3 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    // Gain and signal each supply only their first interleaved sample; baseline
                    // and pixels are single-band.
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        _baseline = baseline[idx] & 0xFFFF;
                        a = applyCurve((signal[3*idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 3 && context.bandsC == 1 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        // Only the first baseline sample is read, and it is subtracted both from
                        // the pixel and from the single signal sample.
                        _baseline = baseline[3*idx] & 0xFFFF;
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 3 && context.bandsC == 1 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        // Gain and baseline both read their first sample at 3*idx.
                        _baseline = baseline[3*idx] & 0xFFFF;
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 3 && context.bandsC == 3 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        // Baseline and signal both read their first sample at 3*idx, while gain is
                        // single-band.
                        _baseline = baseline[3 * idx] & 0xFFFF;
                        a = applyCurve((signal[3*idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 1 && context.bandsB == 3 && context.bandsC == 3 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    // All three auxiliary arrays have three bands, yet only band 0 of each is
                    // used, together with noiseLevel[0].
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[idx] & 0xFFFF;
                        _baseline = baseline[3 * idx] & 0xFFFF;
                        a = applyCurve((signal[3*idx] & 0xFFFF) - _baseline);
                        a = clampPixel((value - _baseline - a) * (noiseLevel[0]/gainValue) + mx, baseVal, j, isCropY);
                        if(context.storeResult) pixels[idx] = (short) a;
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 1 && context.bandsC == 1 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    // From here on pixels has three bands; in this branch one gain test covers the
                    // whole pixel, so a zero gain skips all three samples.
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx] & 0xFFFF;
                        _baseline = baseline[idx] & 0xFFFF;
                        // Baseline and curve term are computed once and shared by the three bands;
                        // only the weight noiseLevel[k] differs between them.
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        // A zero pixel sample is left at zero and never reaches clampPixel, so it
                        // cannot add to progress.
                        if (value != 0) {
                            // The result goes into b so that a still holds the shared curve term
                            // for bands 1 and 2.
                            b = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) b;
                        }
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            b = clampPixel((value - _baseline - a) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) b;
                        }
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            b = clampPixel((value - _baseline - a) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) b;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 1 && context.bandsC == 1 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    _baseline = baseline[idx] & 0xFFFF;
                    // Baseline and curve term are computed once per pixel before any gain test, so
                    // they are evaluated even when all three gains are zero.
                    a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                    // Each band has its own gain sample and zero test, so one band can be skipped
                    // while the other two are still corrected.
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx] & 0xFFFF;
                        if (value != 0) {
                            b = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) b;
                        }
                    }

                    gainValue = gain[3*idx + 1] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            b = clampPixel((value - _baseline - a) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) b;
                        }
                    }

                    gainValue = gain[3*idx + 2] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            b = clampPixel((value - _baseline - a) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) b;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 1 && context.bandsC == 3 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        // Baseline and gain are shared by the pixel, but each band's curve term is
                        // rebuilt inline from that band's own signal sample.
                        _baseline = baseline[idx] & 0xFFFF;
                        value = pixels[3*idx] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx] & 0xFFFF) - _baseline)) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) a;
                        }
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx + 1] & 0xFFFF) - _baseline)) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) a;
                        }
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx + 2] & 0xFFFF) - _baseline)) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) a;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 1 && context.bandsC == 3 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    // The baseline is shared across bands, while gain and signal are both taken
                    // per band.
                    _baseline = baseline[idx] & 0xFFFF;
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx] & 0xFFFF) - _baseline)) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) a;
                        }
                    }

                    // A zero gain for band 1 skips only that band; bands 0 and 2 are tested on
                    // their own.
                    gainValue = gain[3*idx + 1] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx + 1] & 0xFFFF) - _baseline)) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) a;
                        }
                    }

                    gainValue = gain[3*idx + 2] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - applyCurve((signal[3*idx + 2] & 0xFFFF) - _baseline)) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) a;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 3 && context.bandsC == 1 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        value = pixels[3*idx] & 0xFFFF;
                        _baseline = baseline[3*idx] & 0xFFFF;
                        // This curve term serves band 0 only; the clampPixel result below
                        // overwrites a, so bands 1 and 2 rebuild their curve terms inline.
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        if (value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) a;
                        }
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            // Operands are evaluated left to right, so _baseline takes band 1's
                            // value before the applyCurve argument reads it; if the assignment
                            // came later, the curve would use band 0's baseline.
                            a = clampPixel((value - (_baseline = baseline[3*idx + 1] & 0xFFFF) - applyCurve((signal[idx] & 0xFFFF) - _baseline)) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) a;
                        }
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            // Same pattern for band 2: the shared single signal sample minus band
                            // 2's own baseline.
                            a = clampPixel((value - (_baseline = baseline[3*idx + 2] & 0xFFFF) - applyCurve((signal[idx] & 0xFFFF) - _baseline)) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) a;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 3 && context.bandsC == 1 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[3*idx] & 0xFFFF;
                    if(gainValue != 0) {
                        // Each band uses its own baseline and gain with the one shared signal
                        // sample, and nothing is carried over between bands.
                        _baseline = baseline[3*idx] & 0xFFFF;
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        value = pixels[3 * idx] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) a;
                        }
                    }

                    gainValue = gain[3*idx + 1] & 0xFFFF;
                    if(gainValue != 0) {
                        _baseline = baseline[3*idx + 1] & 0xFFFF;
                        // The curve term must be recomputed here because band 1 has a different
                        // baseline from band 0.
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        value = pixels[3 * idx + 1] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) a;
                        }
                    }

                    gainValue = gain[3*idx + 2] & 0xFFFF;
                    if(gainValue != 0) {
                        _baseline = baseline[3*idx + 2] & 0xFFFF;
                        a = applyCurve((signal[idx] & 0xFFFF) - _baseline);
                        value = pixels[3 * idx + 2] & 0xFFFF;
                        if (value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) a;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 3 && context.bandsC == 3 && context.bandsD == 1) {
            for (int i = startRow; i < endRow; i++) {
                idx = (y = (i)*context.width);
                boolean isCropY = i > context.minY && i < context.maxY;
                for (int j = 0; j < context.width; j++) {
                    idx = y + j;
                    gainValue = gain[idx] & 0xFFFF;
                    if(gainValue != 0) {
                        // Only one gain sample exists for the pixel, so it gates all three bands
                        // together.
                        value = pixels[3*idx] & 0xFFFF;
                        if (value != 0) {
                            // Baseline and curve term are fetched only for nonzero samples, after
                            // the shared gain test has passed.
                            _baseline = baseline[3*idx] & 0xFFFF;
                            a = applyCurve((signal[3*idx] & 0xFFFF) - _baseline);
                            a = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3] = (short) a;
                        }
                        value = pixels[3*idx + 1] & 0xFFFF;
                        if (value != 0) {
                            _baseline = baseline[3*idx + 1] & 0xFFFF;
                            a = applyCurve((signal[3*idx + 1] & 0xFFFF) - _baseline);
                            a = clampPixel((value - _baseline - a) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 1] = (short) a;
                        }
                        value = pixels[3*idx + 2] & 0xFFFF;
                        if (value != 0) {
                            _baseline = baseline[3*idx + 2] & 0xFFFF;
                            a = applyCurve((signal[3*idx + 2] & 0xFFFF) - _baseline);
                            a = clampPixel((value - _baseline - a) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[idx * 3 + 2] = (short) a;
                        }
                    }
                }
                if(Thread.currentThread().isInterrupted()) break;
            }
        }

        else if (context.bandsA == 3 && context.bandsB == 3 && context.bandsC == 3 && context.bandsD == 3) {
            for (int i = startRow; i < endRow; i++) {
                boolean isCropY = i > context.minY && i < context.maxY;
                // baseIdx starts at 3*(i*width), the row's first interleaved sample, and steps by
                // 3, so band k of column j sits at baseIdx+k; e.g. width 100, row 2, column 5
                // gives 3*205 = 615.
                for (int j = 0, baseIdx = (y = (i)*context.width)*3; j < context.width; j++, baseIdx += 3) {
                    gainValue = gain[baseIdx] & 0xFFFF;
                    if(gainValue != 0) {
                        _baseline = baseline[baseIdx] & 0xFFFF;
                        a = applyCurve((signal[baseIdx] & 0xFFFF) - _baseline);
                        value = pixels[baseIdx] & 0xFFFF;
                        if(value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[0] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[baseIdx] = (short) a;
                        }
                    }
                    // Band 1 is gated by its own gain sample, independent of whether band 0 was
                    // processed.
                    gainValue = gain[baseIdx + 1] & 0xFFFF;
                    if(gainValue != 0) {
                        _baseline = baseline[baseIdx + 1] & 0xFFFF;
                        a = applyCurve((signal[baseIdx + 1] & 0xFFFF) - _baseline);
                        value = pixels[baseIdx + 1] & 0xFFFF;
                        if(value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[1] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[baseIdx + 1] = (short) a;
                        }
                    }
                    gainValue = gain[baseIdx + 2] & 0xFFFF;
                    if(gainValue != 0) {
                        _baseline = baseline[baseIdx + 2] & 0xFFFF;
                        a = applyCurve((signal[baseIdx + 2] & 0xFFFF) - _baseline);
                        value = pixels[baseIdx + 2] & 0xFFFF;
                        if(value != 0) {
                            a = clampPixel((value - _baseline - a) * (noiseLevel[2] / gainValue) + mx, baseVal, j, isCropY);
                            if (context.storeResult) pixels[baseIdx + 2] = (short) a;
                        }
                    }
                }
                // Same per-row interrupt check as the other branches, so this task's rows are
                // either fully corrected or not started.
                if(Thread.currentThread().isInterrupted()) break;
            }
        }
    }

    // Linear up to matrix[2], quadratic term added up to matrix[3], linear with slope matrixNorm beyond.
    private float applyCurve(float value) {
        // Any input up to and including matrix[2] uses only matrix[0]; e.g. matrix[0] 0.5 and
        // matrix[2] 100 turn 80 into 40.
        if (value <= context.matrix[2])
            return (float)context.matrix[0] * value;
        else if (value > context.matrix[2] && value <= context.matrix[3])
            return (float)context.matrix[0] * value + (float)context.matrix[1] * (value - (float)context.matrix[2]) * (value - (float)context.matrix[2]);
        // Beyond matrix[3] the result starts from the middle piece's value at matrix[3], so the
        // curve has no jump there; e.g. with matrix {0.5, 0.01, 100, 200} and matrixNorm 2.5, 250
        // gives 100 + 100 + 125 = 325, while 150 on the middle piece gives 75 + 25 = 100.
        return (float)context.matrix[0] * (float)context.matrix[3] +
                (float)context.matrix[1] * ((float)context.matrix[3] - (float)context.matrix[2]) * ((float)context.matrix[3] - (float)context.matrix[2]) +
                (float)context.matrixNorm * (value - (float)context.matrix[3]);
    }

    /**
     * Bounds the value to [0, mx], where mx is the upper limit run passes as baseVal; a NaN fails
     * both comparisons and is returned unchanged, and the caller's (short) cast then stores 0.
     */
    private float clampPixel(float value, float mx, int x, boolean rowInRegion) {
        if (value < 0) {
            // Only negative results strictly inside the region are counted: the row flag from the
            // caller and a column strictly between context.minX and context.maxX. Values clamped
            // at the top are never counted.
            if (rowInRegion && x > context.minX && x < context.maxX)
                synchronized (context) {
                    // The lock on context keeps increments from tasks on other threads that share
                    // this context from being lost; each call adds at most one, so a pixel with
                    // three bands can add up to three.
                    ++context.progress;
                }
            return 0;
        }
        else if (value > mx) {
            // Values above the bound are capped silently and are never counted in progress.
            return mx;
        }
        return value;
    }
}
