package com.dalrivio.integration;

import com.dalrivio.io.MemoryToFileMapper;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

class RowTileTask implements Callable {

    private final boolean useFill;
    private final int mode;
    private final int pixelOffset;
    private final int channel;
    private int pixelCount;
    final float[][] floatRows;
    final short[][] shortRows;
    final short[] fillValues;
    final MemoryToFileMapper floatWriter;
    final MemoryToFileMapper shortWriter;

    final IntegrationTask owner;

    RowTileTask(IntegrationTask _owner, int _pixelOffset, int _channel, int _pixelCount, boolean _multipleValues, int _mode, float[][] _fValues, short[][] _sValues, short[] _fillValues, MemoryToFileMapper _dataWriter, MemoryToFileMapper _dataWriter2) {
        this.owner = Objects.requireNonNull(_owner);
        this.pixelOffset = _pixelOffset;
        this.channel = _channel;
        this.pixelCount = _pixelCount;
        this.useFill = _multipleValues;
        this.mode = _mode;
        this.floatRows = _fValues;
        this.shortRows = _sValues;
        this.fillValues = _fillValues;
        this.floatWriter = _dataWriter;
        this.shortWriter = _dataWriter2;
    }

    public int[] runTile() {
        // owner.readerBusy acts as a busy flag: wait until it is false, then set it. An interrupt
        // during the wait ends it and returns null. This method never clears the flag.
        while (owner.readerBusy) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        owner.readerBusy = true;
        float[] values;
        short[] weights;
        // channel planes of pixelsPerChannel, plus pixelOffset. The long cast keeps the product from
        // overflowing int. Example: 3 × 1,000,000 + 500 = 3,000,500.
        long readOffset = (channel * (long) IntegrationTask.pixelsPerChannel) + pixelOffset;
        for (int i = 0; i < owner.frameCount; i++) {
            // Keeps the read inside one channel. Example: pixelsPerChannel 1000, pixelOffset 900 and pixelCount 200 give
            // 100. The clamped value stays in the field and is returned.
            if (IntegrationTask.pixelsPerChannel - pixelOffset < pixelCount) {
                pixelCount = IntegrationTask.pixelsPerChannel - pixelOffset;
            }
            values = floatRows[i];
            // The mode selects the stored sample type; double data (5) is stored as floats. Any mode
            // outside 0–5 leaves values as they were.
            if (mode == 0) {
                floatWriter.readBytesAsFloats(readOffset, pixelCount, i, values);
            } else if (mode == 1 || mode == 2) {
                floatWriter.readShortsAsFloats(readOffset, pixelCount, i, values);
            } else if (mode == 3) {
                floatWriter.readIntsAsFloats(readOffset, pixelCount, i, values);
            } else if (mode == 4 || mode == 5) {
                floatWriter.readFloats(readOffset, pixelCount, i, values);
            }
            if (owner.frameWeights == null) {
                continue;
            }
            weights = shortRows[i];
            if (useFill) {
                // The fill covers the whole weights array, not just pixelCount entries.
                Arrays.fill(weights, fillValues[i]);
            } else {
                shortWriter.readShorts(readOffset, pixelCount, i, weights);
            }
        }
        // Returns the actual pixelCount after clamping, so the caller knows how many values are
        // valid.
        return new int[]{pixelCount, pixelOffset, channel};
    }

    @Override
    public Object call() {
        return runTile();
    }
}
