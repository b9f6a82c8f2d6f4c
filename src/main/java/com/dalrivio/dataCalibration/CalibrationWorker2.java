/*
 * Applies a per-pixel calibration to a band of image rows held as 16-bit unsigned samples, and
 * writes the results back into the same pixels array. A CalibrationRunner supplies the image width
 * and height, a channel count for each array, a pedestal, a maximum value, per-channel gain
 * numerators and the coefficients of a piecewise curve. The constructor captures these along with
 * the row range, and run() then picks one of sixteen loops by the channel counts. Each loop
 * computes (origin - dark - applyCurve(source - dark)) * (floatWeights[c] / weight) + pedestal for
 * each channel it handles, and clamps the result to [0, maxValue] with clamp. Work stops early
 * when the running thread is interrupted, which is checked once per finished row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Runnable that calibrates rows startRow through endRow - 1 in place. It writes only the elements
 * of pixels that belong to those rows, so instances given non-overlapping row ranges over the same
 * array never write the same element.
 */
class CalibrationWorker2 implements Runnable {

    /**
     * First row processed, inclusive. It is used as given, and a value at or above endRow makes
     * every loop run zero times.
     */
    private final int startRow;
    /**
     * Exclusive end row, already limited to the runner's height by the constructor.
     */
    private final int endRow;
    /**
     * Image samples, read and then overwritten in place. They hold one sample per pixel when
     * bandsA is 1, and three interleaved samples (index pixel * 3 + channel) when it is 3.
     */
    private final short[] pixels;
    /**
     * Black levels, one or three interleaved samples per pixel depending on bandsB. They are
     * subtracted both from the stored pixel and from the source before the curve.
     */
    private final short[] blackLevels;
    /**
     * Second input, fed through applyCurve after black-level subtraction and laid out according to
     * bandsC.
     */
    private final short[] sourceData;
    /**
     * Per-pixel divisors laid out according to bandsD. A zero entry marks a pixel or channel that
     * is left untouched, which also keeps every division below away from zero.
     */
    private final short[] weights;
    /**
     * Supplies the channel counts, pedestal, maximum value and floatWeights, which run copies into
     * locals at its start. Width is read from it inside the loops, and the curve coefficients on
     * every applyCurve call.
     */
    final CalibrationRunner config;

    // 构造函数需要提取所需字段
    CalibrationWorker2(CalibrationRunner runner, int startRow, int endRow,
                       short[] pixels, short[] blackLevels, short[] sourceData, short[] weights) {
        // Fails fast with NullPointerException when no runner is given, before any field is set.
        this.config = Objects.requireNonNull(runner);
        this.startRow = startRow;
        // Caps the end row at the image height so a too-large end does not index past the image.
        // With height 1080 and endRow 1100, processing stops after row 1079.
        this.endRow = Math.min(endRow, runner.height);
        this.pixels = pixels;
        this.blackLevels = blackLevels;
        this.sourceData = sourceData;
        this.weights = weights;

    }


    /**
     * Dispatches on four channel counts: bandsA for pixels, bandsB for blackLevels, bandsC for
     * sourceData and bandsD for weights. Only the values 1 and 3 are handled, and any other
     * combination matches no branch, so run returns without changing anything. When pixels has one
     * channel, each three-channel input contributes only its first channel (index pixel * 3), and
     * only floatWeights[0] is used. When pixels has three channels, single-channel inputs are
     * shared by all three channels and three-channel inputs are matched channel by channel. In
     * that case a pixel channel whose stored value is 0 stays at 0.
     */
    @Override
    public void run() {
        // --- 局部变量 ---
        final int bandsA = config.bandsA;
        final int bandsB = config.bandsB;
        final int bandsC = config.bandsC;
        final int bandsD = config.bandsD;

        // The pedestal is added after scaling, so a pixel whose black-corrected difference is zero
        // ends up at the pedestal, subject to clamping.
        final float threshold = (float) config.pedestal;
        // Upper clamp bound, converted to float once here and passed to every clamp call.
        final float baseline = (float) config.maxValue;


        // Gain numerators indexed by output channel: entry 0 serves single-channel output or the
        // first channel, and entries 1 and 2 serve the other two channels of three-channel output.
        // Only entry 0 is read when bandsA is 1.
        final float[] floatWeights = config.floatWeights;

        // 针对不同通道数量组合分别处理
        // 1. A=1, B=1, C=1, D=1 处理 (全部单通道)
        if (bandsA == 1 && bandsB == 1 && bandsC == 1 && bandsD == 1) {
            // Rows run from startRow up to, but not including, endRow, and every column of each
            // row is visited.
            for (int y = startRow; y < endRow; y++) {
                // Row-major offset: with a width of 4000, row 3 starts at pixel index 12000.
                final int rowOffset = y * config.width;
                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x;
                    // Masking with 0xFFFF reads the short as unsigned, so a stored -1 becomes
                    // 65535 rather than a negative weight.
                    final float s_weight = weights[s_pixelIndex] & 0xFFFF;

                    // A zero weight skips the pixel, leaving its stored value unchanged and
                    // avoiding the division below.
                    if (s_weight == 0.0f) continue;

                    // The same dark value is subtracted from both the stored value and the source,
                    // so the two are compared on one black-corrected scale.
                    final float s_dark = blackLevels[s_pixelIndex] & 0xFFFF;
                    final float s_origin = pixels[s_pixelIndex] & 0xFFFF;
                    final float s_source = sourceData[s_pixelIndex] & 0xFFFF;

                    // Worked example: origin 1000, dark 100 and source 300 give applyCurve(200),
                    // which is 100 with a linear slope of 0.5. That leaves 1000 - 100 - 100 = 800.
                    // A floatWeights[0] of 2048 over a weight of 1024 doubles this to 1600, and a
                    // pedestal of 64 gives 1664.
                    final float s_value = (s_origin - s_dark - applyCurve(s_source - s_dark))
                            * (floatWeights[0] / s_weight) + threshold;
                    // clamp keeps the value between 0 and maxValue, and the cast to short drops
                    // the fraction. Results from 32768 to 65535 are stored as negative shorts that
                    // the 0xFFFF mask reads back unchanged.
                    pixels[s_pixelIndex] = (short)clamp(s_value, baseline);
                }
                // Checked once per completed row. An interrupted thread returns with the earlier
                // rows already calibrated and the later ones untouched, and isInterrupted leaves
                // the interrupt flag set for the caller.
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 2. A=1, B=1, C=1, D=3 处理 (单通道像素，但权重来自三通道数组)
        else if (bandsA == 1 && bandsB == 1 && bandsC == 1 && bandsD == 3) {
            // Same arithmetic as the all-single-channel loop; only the weight comes from a
            // three-channel array.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;
                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex
                    // Takes the first of the three interleaved weights: pixel 10 reads weights[30]
                    // and ignores weights[31] and weights[32].
                    final float s_weight = (weights[s_pixelIndex * 3] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF); // 原始像素为单通道
                    final float s_source = (sourceData[s_pixelIndex] & 0xFFFF); // 源数据为单通道

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short) clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }

        }
        // 3. A=1, B=1, C=3, D=1 处理 (源数据是三通道，其他是单通道)
        else if (bandsA == 1 && bandsB == 1 && bandsC == 3 && bandsD == 1) {
            // Same as the first loop, except that the source is read from a three-channel array.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    // Pixel 10 reads sourceData[30]; the other two source channels play no part in
                    // single-channel output.
                    final float s_source = (sourceData[s_pixelIndex * 3] & 0xFFFF); // 取第一个通道

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short) clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 4. A=1, B=1, C=3, D=3 处理 (源数据和权重是三通道)
        else if (bandsA == 1 && bandsB == 1 && bandsC == 3 && bandsD == 3) {
            // Weights and source are both three-channel, and each is sampled at its first channel;
            // black level and pixel stay single-channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex * 3] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    final float s_source = (sourceData[s_pixelIndex * 3] & 0xFFFF); // 取第一个通道

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short) clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }

        // 5. A=1, B=3, C=1, D=1 处理
        else if (bandsA == 1 && bandsB == 3 && bandsC == 1 && bandsD == 1) {
            // Only the black level is three-channel here. Its first channel serves as the dark
            // value for both the pixel and the source.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    // The first black-level channel, at pixel * 3, is subtracted twice: once from
                    // the origin and once inside the curve argument.
                    final float s_dark = (blackLevels[s_pixelIndex * 3] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    final float s_source = (sourceData[s_pixelIndex] & 0xFFFF);

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short) clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 6. A=1, B=3, C=1, D=3 处理
        else if (bandsA == 1 && bandsB == 3 && bandsC == 1 && bandsD == 3) {
            // Black level and weight are three-channel and each is read at pixel * 3; pixel and
            // source are single-channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex * 3] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex * 3] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    final float s_source = (sourceData[s_pixelIndex] & 0xFFFF);

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short) clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 7. A=1, B=3, C=3, D=1 处理
        else if (bandsA == 1 && bandsB == 3 && bandsC == 3 && bandsD == 1) {
            // Black level and source are three-channel and read at their first channel; the weight
            // is single-channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex * 3] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    final float s_source = (sourceData[s_pixelIndex * 3] & 0xFFFF); // 取第一个通道

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short)clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 8. A=1, B=3, C=3, D=3 处理
        else if (bandsA == 1 && bandsB == 3 && bandsC == 3 && bandsD == 3) {
            // All three inputs are three-channel, but with a single-channel target each
            // contributes only its first channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final float s_weight = (weights[s_pixelIndex * 3] & 0xFFFF);

                    if (s_weight == 0.0f) continue;

                    final float s_dark = (blackLevels[s_pixelIndex * 3] & 0xFFFF);
                    final float s_origin = (pixels[s_pixelIndex] & 0xFFFF);
                    final float s_source = (sourceData[s_pixelIndex * 3] & 0xFFFF);

                    final float s_value =
                            (s_origin - s_dark - applyCurve(s_source - s_dark))
                                    * (floatWeights[0] / s_weight) + threshold;

                    pixels[s_pixelIndex] = (short)clamp(s_value, baseline);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // bandsA 3 cases
        // 9. A=3, B=1, C=1, D=1 处理 (三通道目标，单通道源)
        else if (bandsA == 3 && bandsB == 1 && bandsC == 1 && bandsD == 1) {
            // Three-channel target with all inputs single-channel. One weight, one dark value and
            // one curve result are shared by the three channels, and only the gain numerator
            // differs per channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    // Start of this pixel's three interleaved samples: pixel 10 owns pixels[30],
                    // [31] and [32].
                    final int index3 = s_pixelIndex * 3;

                    final float s_weight = (weights[s_pixelIndex] & 0xFFFF);

                    if (s_weight == 0.0f) continue;
                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                    // The curve depends only on single-channel inputs here, so it is evaluated
                    // once per pixel and reused for all three channels.
                    final float curveResult =
                            applyCurve((sourceData[s_pixelIndex] & 0xFFFF) - s_dark);
                    {
                        // R
                        final float s_originR = pixels[index3] & 0xFFFF;
                        // A stored zero in a channel is left as zero rather than raised to the
                        // pedestal. Each channel is tested separately, so one channel can be
                        // skipped while another is written.
                        if (s_originR != 0) {
                            final float s_valueR =
                                    (s_originR - s_dark - curveResult)
                                            * (floatWeights[0] / s_weight) + threshold;
                            pixels[index3] = (short)clamp(s_valueR, baseline);
                        }
                    }
                    {
                        // G
                        final float s_originG = pixels[index3 + 1] & 0xFFFF;
                        if (s_originG != 0) {
                            final float s_valueG =
                                    (s_originG - s_dark - curveResult)
                                            * (floatWeights[1] / s_weight) + threshold;
                            pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                        }
                    }
                    {
                        // B
                        final float s_originB = pixels[index3 + 2] & 0xFFFF;
                        if (s_originB != 0) {
                            final float s_valueB =
                                    (s_originB - s_dark - curveResult)
                                            * (floatWeights[2] / s_weight) + threshold;
                            pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 10. A=3, B=1, C=1, D=3 处理 (三通道目标，单通道源)
        else if (bandsA == 3 && bandsB == 1 && bandsC == 1 && bandsD == 3) {
            // Per-channel weights over a single-channel black level and source. There is no
            // whole-pixel skip; each channel is skipped on its own when its weight is zero.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    // Dark value and curve result are computed before any weight is checked, so
                    // they are evaluated even for a pixel whose three weights are all zero.
                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                    final float curveResult =
                            applyCurve((sourceData[s_pixelIndex] & 0xFFFF) - s_dark);

                    final int index3 = s_pixelIndex * 3;

                    {
                        // R
                        final float s_weightR = weights[index3] & 0xFFFF;
                        // A zero weight for one channel leaves only that channel unchanged; the
                        // other two are still calibrated against their own weights.
                        if (s_weightR != 0.0f) {
                            final float s_originR = pixels[index3] & 0xFFFF;
                            // Nested under the weight test, so a channel is written only when both
                            // its weight and its stored value are nonzero.
                            if (s_originR != 0) {
                                final float s_valueR =
                                        (s_originR - s_dark - curveResult)
                                                * (floatWeights[0] / s_weightR) + threshold;
                                pixels[index3] = (short)clamp(s_valueR, baseline);
                            }
                        }
                    }
                    {
                        // G
                        final float s_weightG = weights[index3 + 1] & 0xFFFF;
                        if (s_weightG != 0.0f) {
                            final float s_originG = pixels[index3 + 1] & 0xFFFF;
                            if (s_originG != 0) {
                                final float s_valueG =
                                        (s_originG - s_dark - curveResult)
                                                * (floatWeights[1] / s_weightG) + threshold;
                                pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                            }
                        }
                    }
                    {
                        // B
                        final float s_weightB = weights[index3 + 2] & 0xFFFF;
                        if (s_weightB != 0.0f) {
                            final float s_originB = pixels[index3 + 2] & 0xFFFF;
                            if (s_originB != 0) {
                                final float s_valueB =
                                        (s_originB - s_dark - curveResult)
                                                * (floatWeights[2] / s_weightB) + threshold;
                                pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                            }
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 11. A=3, B=1, C=3, D=1 处理 (三通道目标，单通道权重/黑点，三通道源) - 每通道独立
        else if (bandsA == 3 && bandsB == 1 && bandsC == 3 && bandsD == 1) {
            // Weight and black level are shared by the three channels, but each channel feeds its
            // own source sample to applyCurve. The curve therefore runs up to three times per
            // pixel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final int index3 = s_pixelIndex * 3;

                    final float s_weight = (weights[s_pixelIndex] & 0xFFFF);

                    if (s_weight == 0.0f) continue;
                    final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);

                    {
                        // R
                        final float s_originR = pixels[index3] & 0xFFFF;
                        // The first channel pairs pixels[index3] with sourceData[index3]; the next
                        // two channels use index3 + 1 and index3 + 2 in the same way.
                        if (s_originR != 0) {
                            final float s_valueR =
                                    (s_originR - s_dark
                                            - applyCurve((sourceData[index3] & 0xFFFF) - s_dark))
                                            * (floatWeights[0] / s_weight) + threshold;
                            pixels[index3] = (short)clamp(s_valueR, baseline);
                        }
                    }
                    {
                        // G
                        final float s_originG = pixels[index3 + 1] & 0xFFFF;
                        if (s_originG != 0) {
                            final float s_valueG =
                                    (s_originG - s_dark
                                            - applyCurve((sourceData[index3 + 1] & 0xFFFF) - s_dark))
                                            * (floatWeights[1] / s_weight) + threshold;
                            pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                        }
                    }
                    {
                        // B
                        final float s_originB = pixels[index3 + 2] & 0xFFFF;
                        if (s_originB != 0) {
                            final float s_valueB =
                                    (s_originB - s_dark
                                            - applyCurve((sourceData[index3 + 2] & 0xFFFF) - s_dark))
                                            * (floatWeights[2] / s_weight) + threshold;
                            pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
        // 12. A=3, B=1, C=3, D=3 处理 (三通道目标，单通道黑点，三通道源和权重) - 每通道独立
        else if (bandsA == 3 && bandsB == 1 && bandsC == 3 && bandsD == 3) {
            // The black level is the only single-channel input. Weights, source and target are
            // matched channel by channel, with a per-channel zero-weight skip and no whole-pixel
            // skip.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex

                    final int index3 = s_pixelIndex * 3;

                    {
                        // R
                        final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                        // Every channel block reads the same blackLevels[s_pixelIndex] element as
                        // its dark value, while weight, source and target use that channel's own
                        // index.
                        final float s_weightR = weights[index3] & 0xFFFF;
                        if (s_weightR != 0.0f) {
                            final float s_originR = pixels[index3] & 0xFFFF;
                            if (s_originR != 0) {
                                final float s_valueR =
                                        (s_originR - s_dark
                                                - applyCurve((sourceData[index3] & 0xFFFF) - s_dark))
                                                * (floatWeights[0] / s_weightR) + threshold;
                                pixels[index3] = (short)clamp(s_valueR, baseline);
                            }
                        }
                    }
                    {
                        // G
                        final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                        final float s_weightG = weights[index3 + 1] & 0xFFFF;
                        if (s_weightG != 0.0f) {
                            final float s_originG = pixels[index3 + 1] & 0xFFFF;
                            if (s_originG != 0) {
                                final float s_valueG =
                                        (s_originG - s_dark
                                                - applyCurve((sourceData[index3 + 1] & 0xFFFF) - s_dark))
                                                * (floatWeights[1] / s_weightG) + threshold;
                                pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                            }
                        }
                    }
                    {
                        // B
                        final float s_dark = (blackLevels[s_pixelIndex] & 0xFFFF);
                        final float s_weightB = weights[index3 + 2] & 0xFFFF;
                        if (s_weightB != 0.0f) {
                            final float s_originB = pixels[index3 + 2] & 0xFFFF;
                            if (s_originB != 0) {
                                final float s_valueB =
                                        (s_originB - s_dark
                                                - applyCurve((sourceData[index3 + 2] & 0xFFFF) - s_dark))
                                                * (floatWeights[2] / s_weightB) + threshold;
                                pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                            }
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
// 13. A=3, B=3, C=1, D=1 处理 (三通道黑点，单通道源和权重)
        else if (bandsA == 3 && bandsB == 3 && bandsC == 1 && bandsD == 1) {
            // The black level is three-channel while source and weight are single-channel. The one
            // source sample is corrected against each channel's own dark value, so the curve is
            // recomputed per channel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex
                    final int index3 = s_pixelIndex * 3;

                    final float s_weight = weights[s_pixelIndex] & 0xFFFF;

                    if (s_weight == 0.0f) continue;

                    // R通道
                    {
                        final float s_originR = pixels[index3] & 0xFFFF;
                        if (s_originR != 0) {
                            // Dark value and source are read only after the stored value is found
                            // nonzero, so a skipped channel reads neither.
                            final float s_darkR = blackLevels[index3] & 0xFFFF;
                            // Every channel reads the same single source sample. With darks of
                            // 100, 120 and 140 and a source of 300, the curve inputs are 200, 180
                            // and 160.
                            final float s_sourceR = sourceData[s_pixelIndex] & 0xFFFF;
                            final float s_valueR =
                                    (s_originR - s_darkR - applyCurve(s_sourceR - s_darkR))
                                            * (floatWeights[0] / s_weight) + threshold;
                            pixels[index3] = (short)clamp(s_valueR, baseline);
                        }
                    }
                    // G通道
                    {
                        final float s_originG = pixels[index3 + 1] & 0xFFFF;
                        if (s_originG != 0) {
                            final float s_darkG = blackLevels[index3 + 1] & 0xFFFF;
                            final float s_sourceG = sourceData[s_pixelIndex] & 0xFFFF;
                            final float s_valueG =
                                    (s_originG - s_darkG - applyCurve(s_sourceG - s_darkG))
                                            * (floatWeights[1] / s_weight) + threshold;
                            pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                        }
                    }
                    // B通道
                    {
                        final float s_originB = pixels[index3 + 2] & 0xFFFF;
                        if (s_originB != 0) {
                            final float s_darkB = blackLevels[index3 + 2] & 0xFFFF;
                            final float s_sourceB = sourceData[s_pixelIndex] & 0xFFFF;
                            final float s_valueB =
                                    (s_originB - s_darkB - applyCurve(s_sourceB - s_darkB))
                                            * (floatWeights[2] / s_weight) + threshold;
                            pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }

// 14. A=3, B=3, C=1, D=3 处理 (三通道权重/黑点，单通道源)
        else if (bandsA == 3 && bandsB == 3 && bandsC == 1 && bandsD == 3) {
            // Target, black level and weights are three-channel and the source is single-channel,
            // so each channel has its own weight test, dark value and curve result.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex
                    final int index3 = s_pixelIndex * 3;

                    // R通道
                    {
                        final float s_weightR = weights[index3] & 0xFFFF;
                        if (s_weightR != 0.0f) {
                            final float s_originR = pixels[index3] & 0xFFFF;
                            if (s_originR != 0) {
                                final float s_darkR = blackLevels[index3] & 0xFFFF;
                                // The curve argument differs per channel because the dark value
                                // does, even though every channel reads sourceData at the same
                                // pixel index.
                                final float curveResultR =
                                        applyCurve((sourceData[s_pixelIndex] & 0xFFFF) - s_darkR);
                                final float s_valueR =
                                        (s_originR - s_darkR - curveResultR)
                                                * (floatWeights[0] / s_weightR) + threshold;
                                pixels[index3] = (short)clamp(s_valueR, baseline);
                            }
                        }
                    }
                    // G通道
                    {
                        final float s_weightG = weights[index3 + 1] & 0xFFFF;
                        if (s_weightG != 0.0f) {
                            // For the second and third channels, dark value and curve are
                            // evaluated after the weight test but before the stored-value test,
                            // unlike the first channel. The written result is the same either way.
                            final float s_darkG = blackLevels[index3 + 1] & 0xFFFF;
                            final float curveResultG =
                                    applyCurve((sourceData[s_pixelIndex] & 0xFFFF) - s_darkG);
                            final float s_originG = pixels[index3 + 1] & 0xFFFF;
                            if (s_originG != 0) {
                                final float s_valueG =
                                        (s_originG - s_darkG - curveResultG)
                                                * (floatWeights[1] / s_weightG) + threshold;
                                pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                            }
                        }
                    }
                    // B通道
                    {
                        final float s_weightB = weights[index3 + 2] & 0xFFFF;
                        if (s_weightB != 0.0f) {
                            final float s_darkB = blackLevels[index3 + 2] & 0xFFFF;
                            final float curveResultB =
                                    applyCurve((sourceData[s_pixelIndex] & 0xFFFF) - s_darkB);
                            final float s_originB = pixels[index3 + 2] & 0xFFFF;
                            if (s_originB != 0) {
                                final float s_valueB =
                                        (s_originB - s_darkB - curveResultB)
                                                * (floatWeights[2] / s_weightB) + threshold;
                                pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                            }
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }

// 15. A=3, B=3, C=3, D=1 处理 (三通道黑点，三通道源，单通道权重)
        else if (bandsA == 3 && bandsB == 3 && bandsC == 3 && bandsD == 1) {
            // Everything is three-channel except the weight, which is shared by all channels; a
            // zero weight skips the whole pixel.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex
                    final int index3 = s_pixelIndex * 3;

                    final float s_weight = weights[s_pixelIndex] & 0xFFFF;

                    if (s_weight == 0.0f) continue;

                    // R通道
                    {
                        final float s_originR = pixels[index3] & 0xFFFF;
                        if (s_originR != 0) {
                            final float s_darkR = blackLevels[index3] & 0xFFFF;
                            // Source and black level are matched by channel index, so the first
                            // channel uses sourceData[index3] with blackLevels[index3].
                            final float s_sourceR = sourceData[index3] & 0xFFFF;
                            final float s_valueR =
                                    (s_originR - s_darkR - applyCurve(s_sourceR - s_darkR))
                                            * (floatWeights[0] / s_weight) + threshold;
                            pixels[index3] = (short)clamp(s_valueR, baseline);
                        }
                    }
                    // G通道
                    {
                        final float s_originG = pixels[index3 + 1] & 0xFFFF;
                        if (s_originG != 0) {
                            final float s_darkG = blackLevels[index3 + 1] & 0xFFFF;
                            final float s_sourceG = sourceData[index3 + 1] & 0xFFFF;
                            final float s_valueG =
                                    (s_originG - s_darkG - applyCurve(s_sourceG - s_darkG))
                                            * (floatWeights[1] / s_weight) + threshold;
                            pixels[index3 + 1] = (short)clamp(s_valueG, baseline);
                        }
                    }
                    // B通道
                    {
                        final float s_originB = pixels[index3 + 2] & 0xFFFF;
                        if (s_originB != 0) {
                            final float s_darkB = blackLevels[index3 + 2] & 0xFFFF;
                            final float s_sourceB = sourceData[index3 + 2] & 0xFFFF;
                            final float s_valueB =
                                    (s_originB - s_darkB - applyCurve(s_sourceB - s_darkB))
                                            * (floatWeights[2] / s_weight) + threshold;
                            pixels[index3 + 2] = (short)clamp(s_valueB, baseline);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }

// 16. A=3, B=3, C=3, D=3 处理 (三通道权重/黑点，三通道源) - 完全匹配
        else if (bandsA == 3 && bandsB == 3 && bandsC == 3 && bandsD == 3) {
            // All four arrays are three-channel, so every channel is calibrated from its own
            // weight, dark value, source and stored value.
            for (int y = startRow; y < endRow; y++) {
                final int rowOffset = y * config.width;

                for (int x = 0; x < config.width; x += 1) {
                    final int s_pixelIndex = rowOffset + x; // pixelIndex
                    // Interleaved base index: pixel 10 uses elements 30, 31 and 32 of all four
                    // arrays.
                    final int index = s_pixelIndex * 3;

                    // R通道
                    {
                        final float s_weightR = weights[index] & 0xFFFF;
                        if (s_weightR != 0.0f) {
                            final float s_originR = pixels[index] & 0xFFFF;
                            if (s_originR != 0) {
                                // The first channel reads its dark value and evaluates the curve
                                // only after both the weight test and the stored-value test pass.
                                final float s_darkR = blackLevels[index] & 0xFFFF;
                                final float curveResultR =
                                        applyCurve((sourceData[index] & 0xFFFF) - s_darkR);
                                final float s_valueR =
                                        (s_originR - s_darkR - curveResultR)
                                                * (floatWeights[0] / s_weightR) + threshold;
                                pixels[index] = (short)clamp(s_valueR, baseline);
                            }
                        }
                    }
                    // G通道
                    {
                        final float s_weightG = weights[index + 1] & 0xFFFF;
                        if (s_weightG != 0.0f) {
                            // The second and third channels evaluate dark value and curve after
                            // the weight test but before the stored-value test. A zero stored
                            // value therefore still triggers one applyCurve call, but the stored
                            // result is unaffected.
                            final float s_darkG = blackLevels[index + 1] & 0xFFFF;
                            final float curveResultG =
                                    applyCurve((sourceData[index + 1] & 0xFFFF) - s_darkG);
                            final float s_originG = pixels[index + 1] & 0xFFFF;
                            if (s_originG != 0) {
                                final float s_valueG =
                                        (s_originG - s_darkG - curveResultG)
                                                * (floatWeights[1] / s_weightG) + threshold;
                                pixels[index + 1] = (short)clamp(s_valueG, baseline);
                            }
                        }
                    }
                    // B通道
                    {
                        final float s_weightB = weights[index + 2] & 0xFFFF;
                        if (s_weightB != 0.0f) {
                            final float s_darkB = blackLevels[index + 2] & 0xFFFF;
                            final float curveResultB =
                                    applyCurve((sourceData[index + 2] & 0xFFFF) - s_darkB);
                            final float s_originB = pixels[index + 2] & 0xFFFF;
                            if (s_originB != 0) {
                                final float s_valueB =
                                        (s_originB - s_darkB - curveResultB)
                                                * (floatWeights[2] / s_weightB) + threshold;
                                pixels[index + 2] = (short)clamp(s_valueB, baseline);
                            }
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
    }

// --- 内部逻辑辅助方法 ---

    /**
     * 分段曲线函数：matrix[2] 以下为线性，matrix[2] 到 matrix[3] 之间附加二次项，之后按 matrixNorm 斜率线性延伸。
     */
    private float applyCurve(float inputColor) {
        // Piecewise curve on a black-corrected value, with the coefficients read from config and
        // converted to float on every call. The three segments meet at matrix[2] and matrix[3], so
        // the output has no jumps there.
        if (inputColor <= config.matrix[2]) {

            // Linear segment: with matrix[0] = 0.5 and matrix[2] = 100, an input of 80 returns 40.
            return (float) config.matrix[0] * inputColor;
        }
        // Between matrix[2] and matrix[3], a quadratic term is added that is zero at matrix[2], so
        // this segment starts where the linear one ends. If matrix[3] is not above matrix[2], this
        // segment is never taken.
        if (inputColor > config.matrix[2] && inputColor <= config.matrix[3]) {
            // Example with matrix[0] = 0.5, matrix[1] = 0.001, matrix[2] = 100 and matrix[3] =
            // 200: an input of 150 gives 75 + 0.001 * 50 * 50 = 77.5. Beyond matrix[3], the final
            // return continues from this segment's end value (100 + 10 = 110 at 200) with slope
            // matrixNorm. With matrixNorm 0.8, an input of 250 gives 110 + 40 = 150.
            return (float) config.matrix[0] * inputColor + (float) config.matrix[1] * (inputColor - (float) config.matrix[2]) * (inputColor - (float) config.matrix[2]);
        }

        // 超过 matrix[3] 的线性部分
        return (float) config.matrix[0] * (float) config.matrix[3] + (float) config.matrix[1] * ((float) config.matrix[3] - (float) config.matrix[2])
                * ((float) config.matrix[3] - (float) config.matrix[2]) + (float) config.matrixNorm * (inputColor - (float) config.matrix[3]);


    }

    /**
     * 将值限制在 0 到 maxVal 之间
     */
    private static float clamp(float value, float maxVal) {
        // Negative results, such as when the curve output exceeds the black-corrected pixel,
        // become 0. NaN fails both comparisons and is returned as is, and Java's cast of NaN to
        // short then yields 0.
        if (value < 0f) return 0f;
        // Values above maxVal are pinned to it: with maxVal 4095, a result of 5000.3 returns 4095.
        if (value > maxVal) return maxVal;
        // Fractions pass through unchanged; the caller's cast to short truncates them, so 1663.9
        // is stored as 1663.
        return value;
    }
}
