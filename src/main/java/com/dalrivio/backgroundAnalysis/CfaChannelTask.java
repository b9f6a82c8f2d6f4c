package com.dalrivio.backgroundAnalysis;

/**
 * Normalizes the rows [startRow, endRow) of an {@link ImageNormalizer}'s CFA float buffer. The
 * channel of each pixel is the colour of the CFA pattern (a square of R, G and B letters, row by
 * row) at that position.
 */
class CfaChannelTask implements Runnable {

    private final ImageNormalizer owner;
    private final int startRow;
    private final int endRow;
    private final int width;
    private final int height;

    CfaChannelTask(ImageNormalizer owner, int startRow, int endRow, int width, int height) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        float[] data = owner.imageBuffer;
        String pattern = owner.cfaPattern;
        int size = (int) Math.round(Math.sqrt(pattern.length()));
        for (int y = startRow; y < Math.min(endRow, height); y++) {
            for (int x = 0; x < width; x++) {
                int channel = 0;
                if (owner.frameCount == 3) {
                    char colour = pattern.charAt((y % size) * size + (x % size));
                    channel = colour == 'R' ? 0 : colour == 'G' ? 1 : 2;
                }
                int i = y * width + x;
                data[i] = ChannelRangeTask.normalizeSample(owner, channel, data[i]);
            }
        }
    }
}
