package com.dalrivio.backgroundAnalysis;

/**
 * Normalizes the samples [start, end) of the pixel-interleaved float data of an
 * {@link ImageNormalizer}'s image, each by its own channel.
 */
class FloatBufferRangeTask implements Runnable {

    private final ImageNormalizer owner;
    private final int start;
    private final int end;

    FloatBufferRangeTask(ImageNormalizer owner, int start, int end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        float[] data = owner.imageBuffer;
        int bands = owner.frameCount;
        for (int i = start; i < end; i++) {
            data[i] = ChannelRangeTask.normalizeSample(owner, i % bands, data[i]);
        }
    }
}
