package com.dalrivio.integration;

import com.dalrivio.io.MemoryToFileMapper;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

class RowTileTask implements Callable {

    private final boolean useFill;
    private final int mode;
    private final int startX;
    private final int startY;
    private int rowCount;
    final float[][] floatRows;
    final short[][] shortRows;
    final short[] fillValues;
    final MemoryToFileMapper floatWriter;
    final MemoryToFileMapper shortWriter;

    final IntegrationTask owner;

    RowTileTask(IntegrationTask _owner, int _startX, int _startY, int _rowCount, boolean _multipleValues, int _mode, float[][] _fValues, short[][] _sValues, short[] _fillValues, MemoryToFileMapper _dataWriter, MemoryToFileMapper _dataWriter2) {
        this.owner = Objects.requireNonNull(_owner);
        this.startX = _startX;
        this.startY = _startY;
        this.rowCount = _rowCount;
        this.useFill = _multipleValues;
        this.mode = _mode;
        this.floatRows = _fValues;
        this.shortRows = _sValues;
        this.fillValues = _fillValues;
        this.floatWriter = _dataWriter;
        this.shortWriter = _dataWriter2;
    }

    public int[] runTile() {
        // owner.aborted acts as a busy flag: wait until it is false, then set it. An interrupt
        // during the wait ends it and returns null. This method never clears the flag.
        while (owner.aborted) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        owner.aborted = true;
        float[] values;
        short[] weights;
        // startY rows of pixelsPerChannel, plus startX. The long cast keeps the product from
        // overflowing int. Example: 3 × 1,000,000 + 500 = 3,000,500.
        long readOffset = (startY * (long) IntegrationTask.pixelsPerChannel) + startX;
        for (int i = 0; i < owner.frameCount; i++) {
            // Keeps the read inside one row. Example: width 1000, startX 900 and rowCount 200 give
            // 100. The clamped value stays in the field and is returned.
            if (IntegrationTask.pixelsPerChannel - startX < rowCount) {
                rowCount = IntegrationTask.pixelsPerChannel - startX;
            }
            values = floatRows[i];
            // The mode selects the stored sample type. Any mode outside 0–4 leaves values as they
            // were.
            if (mode == 0) {
                floatWriter.readBytesAsFloats(readOffset, rowCount, i, values);
            } else if (mode == 1 || mode == 2) {
                floatWriter.readShortsAsFloats(readOffset, rowCount, i, values);
            } else if (mode == 3) {
                floatWriter.readIntsAsFloats(readOffset, rowCount, i, values);
            } else if (mode == 4) {
                floatWriter.readFloats(readOffset, rowCount, i, values);
            }
            if (owner.frameWeights == null) {
                continue;
            }
            weights = shortRows[i];
            if (useFill) {
                // The fill covers the whole weights array, not just rowCount entries.
                Arrays.fill(weights, fillValues[i]);
            } else {
                shortWriter.readShorts(readOffset, rowCount, i, weights);
            }
        }
        // Returns the actual rowCount after clamping, so the caller knows how many values are
        // valid.
        return new int[]{rowCount, startX, startY};
    }

    @Override
    public Object call() {
        return runTile();
    }
}
