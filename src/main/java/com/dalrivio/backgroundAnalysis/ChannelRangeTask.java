package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Normalizes the samples [start, end) of the mono float buffer of an {@link ImageNormalizer}.
 * {@link #normalizeSample} holds the per-sample rule that its other row tasks use too.
 */
class ChannelRangeTask implements Runnable {

    private final ImageNormalizer owner;
    private final int start;
    private final int end;

    ChannelRangeTask(ImageNormalizer owner, int start, int end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        float[] data = owner.imageBuffer;
        for (int i = start; i < end; i++) {
            data[i] = normalizeSample(owner, 0, data[i]);
        }
    }

    /**
     * Brings one sample of frame channel {@code channel} to the reference background (location)
     * and, for the scale methods, to the reference dispersion, by the method the normalizer was
     * given (the entries of {@code AstroPixelProcessor.normalizationMethods}: 0 none, 1 add,
     * 2 multiply, 3 add-scale, 4 multiply-scale). With background neutralization every channel is
     * brought to the largest reference background. The result is clipped to [0, maximum], the
     * maximum being the normalizer's {@code maxValue} field.
     */
    static float normalizeSample(ImageNormalizer owner, int channel, float value) {
        String[] methods = AstroPixelProcessor.normalizationMethods;
        String method = owner.normalizeMethod;
        // the reference channel of a frame channel: the same, or green of an RGB reference
        int reference = owner.locationReference.length == owner.frameCount ? channel : owner.locationReference.length == 3 ? 1 : 0;
        double pedestalFrame = owner.pedestalFrame[0];
        double pedestalReference = owner.pedestalReference[0];
        double actualReference = owner.locationReference[reference] - pedestalReference;
        double neutral = owner.backgroundNeutralization ? owner.spreadRatio[channel] : 1.0;
        double result;
        if (method.equals(methods[1])) {
            result = value + owner.pedestalOffset[channel] + actualReference * (neutral - 1.0);
        } else if (method.equals(methods[2])) {
            result = (value - pedestalFrame) * owner.locationRatio[channel] * neutral + pedestalReference;
        } else if (method.equals(methods[3])) {
            result = (value - owner.locationFrame[channel]) * owner.scaleRatio[channel] + actualReference * neutral + pedestalReference;
        } else if (method.equals(methods[4])) {
            double location = actualReference * neutral;
            result = ((value - pedestalFrame) * owner.locationRatio[channel] * neutral - location) * owner.gain[channel] + location + pedestalReference;
        } else {
            result = value;
        }
        if (result < 0) {
            result = 0;
        } else if (result > owner.maxValue) {
            result = owner.maxValue;
        }
        return (float) result;
    }
}
