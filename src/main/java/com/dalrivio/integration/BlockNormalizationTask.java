/*
 * Computes one block of per-pixel integration results for one channel. For each pixel index in the
 * block it gathers that pixel's value from each of count frames and runs sigma-clipping statistics
 * on them. It then writes the result, and any enabled extra outputs, into the owner's output array
 * for this block. When the owner is dithered, the clipping also uses the normalized values, the
 * local normalization corrector and the pixel's coordinates; otherwise a plain in-place path with
 * another sorter runs. All buffers come from the owner's arrays indexed by blockIndex, so tasks
 * with the same blockIndex share and overwrite them.
 */
package com.dalrivio.integration;

import com.dalrivio.localNormalizationCorrection.LocalNormalizationCorrector;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;
import com.dalrivio.statistics.sort.TripleArrayCombinedHistogramSorter;

import java.util.Objects;
import java.util.concurrent.Callable;

class BlockNormalizationTask implements Callable {

    private final int endIndex;
    private final float[][] values;
    private final short[][] normalized;
    private final int startIndex;
    private final int channel;
    private final int offset;

    private final LocalNormalizationCorrector correction;
    private final FloatBlockSort sorterA_S;
    private final KeyValueCombinedHistogramSorter sorterD;
    private final TripleArrayCombinedHistogramSorter sorterE;

    private final int count;
    private final int blockIndex;
    private final int blockSize;

    final IntegrationTask owner;

    BlockNormalizationTask(IntegrationTask _owner, int _blockIndex, int _blockSize, int _channel, int _offset, float[][] _values, short[][] _normalized, LocalNormalizationCorrector _lnCorrection, FloatBlockSort _fastSorter, KeyValueCombinedHistogramSorter _sortD, TripleArrayCombinedHistogramSorter _sortE, int _count) {
        this.owner = Objects.requireNonNull(_owner);
        this.blockSize = _blockSize;
        this.blockIndex = _blockIndex;
        // Indices are counted from offset within the channel. endIndex may pass the channel end,
        // and computeBlock cuts it there. Example: block 3 of size 256 covers 768 up to 1024.
        startIndex = _blockIndex * _blockSize;
        endIndex = startIndex + _blockSize;
        this.channel = _channel;
        this.offset = _offset;
        this.values = _values;
        this.normalized = _normalized;
        this.correction = _lnCorrection;
        this.sorterA_S = _fastSorter;
        this.sorterD = _sortD;
        this.sorterE = _sortE;
        this.count = _count;
    }
    
    /**
     * Always writes src[0] at start, then puts one extra result per set flag bit at the next free
     * multiple of interval. The order is bit 1 → src[2], bit 2 → src[3], bit 4 → src[1]. Example:
     * flags 5 puts src[0], src[2] and src[1] at start, start + interval and start + 2 × interval.
     * Flags above 7 write nothing.
     */
    private static void scatterSamples(float[] dst, float[] src, int start, int interval, int flags) {
        switch (flags) {
            case 0:
                dst[start] = src[0];
                break;
            case 1:
                dst[start] = src[0];
                dst[interval + start] = src[2];
                break;
            case 2:
                dst[start] = src[0];
                dst[interval + start] = src[3];
                break;
            case 3:
                dst[start] = src[0];
                dst[interval + start] = src[2];
                dst[2 * interval + start] = src[3];
                break;
            case 4:
                dst[start] = src[0];
                dst[interval + start] = src[1];
                break;
            case 5:
                dst[start] = src[0];
                dst[interval + start] = src[2];
                dst[2 * interval + start] = src[1];
                break;
            case 6:
                dst[start] = src[0];
                dst[interval + start] = src[3];
                dst[2 * interval + start] = src[1];
                break;
            case 7:
                dst[start] = src[0];
                dst[interval + start] = src[2];
                dst[2 * interval + start] = src[3];
                dst[3 * interval + start] = src[1];
                break;
            default:
                break;
        }
    }

    /**
     * For each index, the frames' float values go into sampleBlock and workArray and their short
     * normalized values into tileCache. The normalization-aware clipping then runs with the
     * pixel's coordinates, and its results land at the block-relative position in sampleOut.
     */
    private void normalizeRows(int startIndex, int endIndex, float[] sampleOut, float[] sampleBuffer, int flags, int interval, LocalNormalizationCorrector correction, KeyValueCombinedHistogramSorter sortD, TripleArrayCombinedHistogramSorter sortE, int count) {
        float[] sampleBlock = owner.pixelBlock[blockIndex];
        float[] tileCache = owner.seedsBlock1[blockIndex];
        float[] workArray = owner.seedsBlock2[blockIndex];
        float[] indexBuffer = owner.seedsBlock3[blockIndex];
        float[] rejectionMask = owner.seedsBlock4[blockIndex];
        // Pixel coordinates of offset + startIndex, with frameWidth as the row width. Example:
        // width 100 and index 250 give (50, 2).
        int x = IntegrationTask.frameWidth;
        int tileX = (offset + startIndex) % x;
        int tileY = (offset + startIndex) / x;
        int i, j;
        for (j = startIndex; j < endIndex; j++) {
            // i is the position within the block, so each block's output planes start at 0.
            i = j - startIndex;
            for (int k = 0; k < count; k++) {
                sampleBlock[k] = values[k][j];
                workArray[k] = sampleBlock[k];
                tileCache[k] = normalized[k][j];
            }
            SigmaClipping.clipStatisticsWithNormalization(
                    sampleBuffer, owner.integrationModeIndex, owner.rejectionFilterIndex,
                    sampleBlock, tileCache, workArray, indexBuffer, rejectionMask,
                    owner.kappaLow, owner.kappaHigh, owner.gammaCorrect,
                    correction, owner.diffractionProtection, owner.forceCfa,
                    this.channel, tileX, tileY, owner.createRejectionMap,
                    owner.antiAlias, owner.createWeightMap, count,
                    sortD, sortE
            );
            scatterSamples(sampleOut, sampleBuffer, i, interval, flags);
            // Coordinates advance with j and wrap at the frame width, so they stay equal to
            // (offset + j) % width and (offset + j) / width.
            tileX++;
            if (tileX == x) {
                tileX = 0;
                tileY++;
            }
        }
    }
    
    /**
     * Same loop as normalizeRows, but only the float samples are gathered, no coordinates are
     * tracked and clipping uses sorterA_S.
     */
    private void copyRows(int startIndex, int endIndex, float[] sampleOut, float[] sampleBuffer, int flags, int interval, FloatBlockSort sorterA_S, int count) {
        float[] sampleBlock = owner.pixelBlock[blockIndex];
        float[] indexBuffer = owner.seedsBlock3[blockIndex];
        float[] rejectionMask = owner.seedsBlock4[blockIndex];
        int i, j;
        for (j = startIndex; j < endIndex; j++) {
            i = j - startIndex;
            for (int k = 0; k < count; k++) {
                sampleBlock[k] = values[k][j];
            }
            SigmaClipping.clipStatisticsInPlace(
                sampleBuffer, owner.integrationModeIndex, owner.rejectionFilterIndex,
                sampleBlock, owner.kappaLow, owner.kappaHigh,
                owner.forceCfa, indexBuffer, rejectionMask,
                owner.createRejectionMap, owner.antiAlias, count, sorterA_S
            );
            scatterSamples(sampleOut, sampleBuffer, i, interval, flags);
        }
    }

    public float[] computeBlock() {
        float[] buffer;
        // Bit 1 is the rejection map, bit 2 the weight map and bit 4 anti-aliasing, and
        // scatterSamples uses them to place the extra outputs. Example: a rejection map with
        // anti-aliasing gives 5.
        int flags = ((owner.createRejectionMap) ? 1 : 0) | ((owner.createWeightMap) ? 2 : 0) | ((owner.antiAlias) ? 4 : 0);
        buffer = owner.outputBlock[blockIndex];
        float[] sampleBuffer = owner.seedsBlock5[blockIndex];
        // Each output plane is blockSize long, so the buffer needs (1 + number of set flags) ×
        // blockSize entries.
        int interval = blockSize;
        if (owner.dithered) {
            // The end is cut so that offset + index stays inside one channel. A block starting
            // past that limit processes no pixels.
            normalizeRows(
                startIndex, Math.min(endIndex, IntegrationTask.pixelsPerChannel - offset),
                buffer, sampleBuffer, flags, interval, correction, sorterD, sorterE, count
            );
        } else {
            copyRows(
                startIndex, Math.min(endIndex, IntegrationTask.pixelsPerChannel - offset),
                buffer, sampleBuffer, flags, interval, sorterA_S, count
            );
        }
        // The owner's array itself is returned, not a copy.
        return buffer;
    }

    @Override
    public Object call() {
        return computeBlock();
    }
}
