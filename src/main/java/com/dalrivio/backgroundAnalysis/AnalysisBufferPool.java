/*
 * Keeps static, reusable float and byte work arrays for background analysis so repeated runs can
 * skip reallocation. There are three groups: five single-core float planes plus a list of byte
 * blocks, three parallel multi-core float lists, and one location array and one scale array per
 * band. Each allocator keeps the current arrays while their count and length still fit, and
 * otherwise clears and rebuilds them. Block counts come from memoryBudget, which has to be set
 * before allocateBlocks runs. computeTileLayout produces the [x1,x2,y1,y2] rectangles that
 * resizeMultiCoreBlocks can size the multi-core lists to, and no method here synchronizes on the
 * shared static state.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.ArrayList;
import java.util.List;

public class AnalysisBufferPool {

    /*MEMORY BLOCKS AND SIZES*/
    public static long memoryBudget;
    /**
     * Tile edge in pixels that computeTileLayout uses when the requested tile size is zero or
     * negative.
     */
    public static final int defaultSampleSize = 128;

    /*SINGLE-CORE ANALYTICAL BLOCKS*/
    protected static final List planeA = new ArrayList();
    protected static final List planeB = new ArrayList();
    protected static final List planeC = new ArrayList();
    protected static final List planeD = new ArrayList();
    protected static final List planeE = new ArrayList();
    /**
     * Grows in step with planeA to planeE in allocateSingleCore, one byte array per block with the
     * same sample count as the float planes.
     */
    protected static final List byteBlocks = new ArrayList(); /*WORK BYTE ARRAYS*/

    /*MULTI-CORE BUFFERS*/
    protected static final List multiCoreA = new ArrayList(); /*WORK FLOAT ARRAYS*/
    /**
     * multiCoreA, B and C are always added to, trimmed, replaced and cleared together at the same
     * index, so entry i of each list belongs to the same tile.
     */
    protected static final List multiCoreB = new ArrayList();
    protected static final List multiCoreC = new ArrayList();

    /*LOCATION AND SCALE BUFFERS*/
    protected static List locationBuffers;
    /**
     * Both lists stay null until allocateLocationScaleBuffers runs and go back to null after
     * clearLocationScale; each holds one float array per band.
     */
    protected static List scaleBuffers;

    /*LOCATION AND SCALE ALLOCATOR*/
    public static void allocateLocationScaleBuffers(int elementsPerArray, int length) {
        // A list is rebuilt only when the requested count differs from its size or its first array
        // has a different length; otherwise the existing arrays are handed back with whatever
        // contents they still hold.
        if(AnalysisBufferPool.locationBuffers==null) {
            AnalysisBufferPool.locationBuffers = new ArrayList(length);
            for(int i=0; i<length; i++) {
                float[] t = new float[elementsPerArray];
                AnalysisBufferPool.locationBuffers.add(i, t);
            }
        } else { // CHECK IF REQUIREMENTS ARE SAME; IF NOT ASSIGN NEW BUFFERS
            if(length!=locationBuffers.size() || elementsPerArray != ((float[])AnalysisBufferPool.locationBuffers.getFirst()).length) {
                AnalysisBufferPool.locationBuffers = new ArrayList(length);
                for(int i=0; i<length; i++) {
                    float[] t = new float[elementsPerArray];
                    AnalysisBufferPool.locationBuffers.add(i, t);
                }
            }
        }

        // Scale buffers follow the same rule on their own, so one list can be rebuilt while the
        // other is kept.
        if(AnalysisBufferPool.scaleBuffers==null) {
            AnalysisBufferPool.scaleBuffers = new ArrayList(length);
            for(int i=0; i<length; i++) {
                float[] t = new float[elementsPerArray];
                AnalysisBufferPool.scaleBuffers.add(i, t);
            }
        } else { // CHECK IF REQUIREMENTS ARE SAME; IF NOT ASSIGN NEW BUFFERS
            if(length!=scaleBuffers.size() || elementsPerArray != ((float[])AnalysisBufferPool.scaleBuffers.getFirst()).length) {
                AnalysisBufferPool.scaleBuffers = new ArrayList(length);
                for(int i=0; i<length; i++) {
                    float[] t = new float[elementsPerArray];
                    AnalysisBufferPool.scaleBuffers.add(i, t);
                }
            }
        }
    }

    /**
     * Matches the multi-core lists to a tile list. Surplus entries are dropped from the end,
     * existing entries are replaced only when their length differs from the tile area, and missing
     * entries are appended.
     */
    public static void resizeMultiCoreBlocks(int[][] bounds) {
        // bounds contains/must contain[x1,x2,y1,y2]
        int arraySize = multiCoreA.size();
        int nbBounds = bounds.length;
        // Removing from the highest index down keeps the lower indices valid while the loop runs.
        if(arraySize>nbBounds) {
            // 3 buffers are maintained physically separately
            for(int i=arraySize-1; i>=nbBounds; i--) {
                multiCoreA.remove(i);
                multiCoreB.remove(i);
                multiCoreC.remove(i);
            }
        }
        arraySize = multiCoreA.size();
        int requiredSize;
        for(int i=0; i<bounds.length; i++) {
            // Tile area from [x1,x2,y1,y2]; for [64,192,64,192] it is 128*128 = 16384 floats.
            requiredSize = (bounds[i][1]-bounds[i][0])*(bounds[i][3]-bounds[i][2]);
            // Only multiCoreA's length is checked, and B and C are replaced alongside it so the
            // three lists stay in step.
            if(i<arraySize) {
                // check if buffer size matches required size
                if(((float[])multiCoreA.get(i)).length!=requiredSize) {
                    multiCoreA.set(i,new float[requiredSize]);
                    multiCoreB.set(i,new float[requiredSize]);
                    multiCoreC.set(i,new float[requiredSize]);
                }
            } else {
                multiCoreA.add(new float[requiredSize]); // THE 3 BUFFERS REMAIN SEPARATE
                multiCoreB.add(new float[requiredSize]);
                multiCoreC.add(new float[requiredSize]);
            }
        }
    }

    /**
     * Returns the block count the memory budget allows. This can be lower than the number of
     * arrays already pooled, because an existing larger pool of the right sample size is kept.
     */
    public static int allocateBlocks(int sampleSize, boolean multicore) {
        if(multicore) { return allocateMultiCore(sampleSize); } else { return allocateSingleCore(sampleSize); }
    }

    private static int allocateMultiCore(int sampleSize) {
        int blocks = 0;
        int nbBlocks;
        int actualMultiCoreSampleSize = -1;
        int sampleDataSize = sampleSize*sampleSize;
        // Cost per block is sampleSize² samples times 8 bytes times 12; with sampleSize 128 that
        // is 16384*96 = 1,572,864 bytes.
        long nbblockBytes = sampleDataSize*8L*12L;
        long maxMem = memoryBudget;
        // Only half the budget is counted, so 1 GiB gives 1,073,741,824 / 3,145,728 = 341 blocks.
        // A zero budget yields zero blocks and adds no arrays.
        long maxBlocks = maxMem/(2*nbblockBytes);
        blocks = (int) maxBlocks;
        if(multiCoreA.size()>0) {
            actualMultiCoreSampleSize = ((float[])multiCoreA.getFirst()).length;
        }
        // The pool is rebuilt when the three lists differ in size or array length, any of them is
        // empty, there are fewer arrays than blocks, or the arrays hold a different sample count.
        // The isEmpty checks come before getFirst, so empty lists are never read.
        if(multiCoreB.size()!=multiCoreA.size() || multiCoreC.size()!=multiCoreA.size() || multiCoreB.isEmpty() || multiCoreC.isEmpty() ||
           ((float[])multiCoreB.getFirst()).length!=actualMultiCoreSampleSize || ((float[])multiCoreC.getFirst()).length!=actualMultiCoreSampleSize
               || multiCoreA.size()<blocks || actualMultiCoreSampleSize!=sampleDataSize) {
            clearMultiCore();
            nbBlocks = blocks;
            for(int i=0; i<nbBlocks; i++) {
                multiCoreA.add(new float[sampleDataSize]);
                multiCoreB.add(new float[sampleDataSize]);
                multiCoreC.add(new float[sampleDataSize]);
            }
            // The logged size uses the same 96 bytes per sample, so 341 blocks of 128x128 log 511
            // MBs after integer division.
            ConsolePanel.writeLine("DATA ANALYSER TOOLS: instantiated multi-core analytical memory blocks with total size " +
                    (((nbBlocks*(long)sampleDataSize*8L*12L)/(1024*1024)+"  MBs ")));
        }
        return blocks;
    }

    private static int allocateSingleCore(int sampleSize) {
        int blocks;
        int nbBlocks;
        int actualSingleCoreSampleSize = -1;
        int sampleDataSize = sampleSize*sampleSize;
        // Single-core blocks use a factor of 21 instead of 12, so each 128x128 block counts
        // 2,752,512 bytes and a 1 GiB budget gives 195 blocks.
        long nbblockBytes = sampleDataSize*8L*21L;
        long maxMem = memoryBudget;
        long maxBlocks = maxMem/(2*nbblockBytes);
        blocks = (int) maxBlocks;
        if(planeA.size()>0) {
            actualSingleCoreSampleSize = ((float[])planeA.getFirst()).length;
        }
        // Rebuilt only when there are fewer planes than blocks or the sample count differs. An
        // empty pool reads as -1, which never equals a squared size, so an empty pool is always
        // rebuilt.
        if(planeA.size()<blocks || actualSingleCoreSampleSize!=sampleDataSize) {
            clearSingleCore();
            nbBlocks = blocks;
            for(int i=0; i<nbBlocks; i++) {
                planeA.add(new float[sampleDataSize]);
                planeB.add(new float[sampleDataSize]);
                planeC.add(new float[sampleDataSize]);
                planeD.add(new float[sampleDataSize]);
                planeE.add(new float[sampleDataSize]);
                byteBlocks.add(new byte[sampleDataSize]);
            }
            ConsolePanel.writeLine("DATA ANALYSER TOOLS: instantiated multi-core analytical memory blocks with total size " +
                    (((nbBlocks*(long)sampleDataSize*8L*21L)/(1024*1024)+"  MBs ")));
        }
        return blocks;
    }

    // CLEAR BUFFERS FUNCTIONS
    public static void clearMultiCore() {
        multiCoreA.clear();
        multiCoreB.clear();
        multiCoreC.clear();
    }

    public static void clearSingleCore() {
        planeA.clear();
        planeB.clear();
        planeC.clear();
        planeD.clear();
        planeE.clear();
        byteBlocks.clear();
    }

    /**
     * Unlike the other clear methods, this one also drops the lists themselves, so the next
     * allocateLocationScaleBuffers call builds fresh ones.
     */
    public static void clearLocationScale() {
        if(locationBuffers!=null) {
            locationBuffers.clear();
            locationBuffers = null;
        }
        if(scaleBuffers!=null) {
            scaleBuffers.clear();
            scaleBuffers = null;
        }
    }

    /**
     * Splits the image inside an optional frame into a grid of square tiles spread evenly from
     * edge to edge, then may thin the list. Returns an array holding the bounds as int[][] of
     * [x1,x2,y1,y2], then the horizontal count, vertical count, tile size, frame thickness and
     * final combining factor; the two counts describe the grid before any thinning.
     */
    public static Object[] computeTileLayout(int photoWidth, int photoHeight, int requestedTileSize, int combiningFactor, boolean hasFrame) {
        Object[] t = new Object[6];
        // Larger tiles allow fewer tiles: the limit is 64 up to 128 pixels, 32 up to 256, and 16
        // beyond that.
        int maxTiles = 64;
        int frameThickness = 0;
        // 1. Frame thickness adjust according to image size
        if (hasFrame) {
            // The frame is a sixteenth of the width with a floor of 64, and there is no frame when
            // either side is under 512; a 1000x800 image gets 62, which is raised to 64.
            frameThickness = photoWidth / 16;
            if (frameThickness < 64) frameThickness = 64;
            if (photoWidth < 512 | photoHeight < 512) frameThickness = 0;
        }
        // 2. Effective tile size clamp
        int effectiveTileSize = requestedTileSize;
        if (effectiveTileSize <= 0) effectiveTileSize = defaultSampleSize; // default tile size
        // Caps the tile at one pixel under half the inner extent, so at least two tiles fit on
        // each axis; an inner width of 300 with 200 requested gives 149.
        if (effectiveTileSize > (int)(0.5 * (double)(photoWidth - 2 * frameThickness))) effectiveTileSize = (int)(0.5 * (double)(photoWidth - 2 * frameThickness)-1);
        if (effectiveTileSize > (int)(0.5 * (double)(photoHeight - 2 * frameThickness))) effectiveTileSize = (int)(0.5 * (double)(photoHeight - 2 * frameThickness)-1);
        // 3. Tile grid size calculation
        int horizontalCount = (photoWidth - 2 * frameThickness) / effectiveTileSize;
        // For 1000x800 with a frame of 64 and tiles of 128, the inner 872x672 area holds 6 by 5
        // tiles.
        if (horizontalCount <= 0) horizontalCount = 1;
        int verticalCount = (photoHeight - 2 * frameThickness) / effectiveTileSize;
        if (verticalCount <= 0) verticalCount = 1;
        // 4. Uniform horizontal and vertical distribution between tiles according to nb tiles
        int stepX = (photoWidth - 2 * frameThickness) % effectiveTileSize;
        // Leftover pixels become gaps between tiles: 872 % 128 = 104 spread over 5 gaps gives
        // ceil(20.8) = 21 per gap, and tempX keeps track of what is left to hand out.
        stepX = (int) Math.ceil((double) stepX / (double)(horizontalCount - 1));
        int tempX = (photoWidth - 2 * frameThickness) % effectiveTileSize;
        int stepY = (photoHeight - 2 * frameThickness) % effectiveTileSize;
        stepY = (int) Math.ceil((double) stepY / (double)(verticalCount - 1));
        int tempY = (photoHeight - 2 * frameThickness) % effectiveTileSize;
        int arraySize = verticalCount * horizontalCount;
        int[][] bounds = new int[arraySize][4];
        // Compute bounds
        for (int lo = 0; lo < verticalCount; lo++) {
            int vStep;
            if (lo == 0) {
                vStep = 0;
            } else {
                vStep = stepY;
                // When the remaining leftover is smaller than a full step, the last gap takes only
                // what remains, so the final row ends exactly at height minus frame. For 672 % 128
                // = 32 over 4 gaps of 8, the rows start at 64, 200, 336, 472 and 608.
                if (tempY - stepY < 0) vStep = tempY;
                tempY = tempY - vStep;
                if (tempY <= 0) {
                    tempY = 0;
                    stepY = 0;
                }
            }
            // Each row restarts the horizontal gap budget, so every row gets the same x positions.
            int rowStepX = stepX;
            int tempX2 = tempX;
            int delta = lo * horizontalCount;
            for (int ki = 0; ki < horizontalCount; ki++) {
                int index = ki + delta;
                if (ki == 0) {
                    bounds[index][0] = frameThickness;
                    bounds[index][1] = bounds[index][0] + effectiveTileSize;
                } else {
                    int hStep = rowStepX;
                    // Gaps of 21, 21, 21, 21 and then the remaining 20 place the six columns at
                    // 64, 213, 362, 511, 660 and 808, with the last one ending at 936 = 1000 - 64.
                    if (tempX2 - rowStepX < 0) hStep = tempX2;
                    tempX2 = tempX2 - hStep;
                    if (tempX2 <= 0) {
                        tempX2 = 0;
                        rowStepX = 0;
                    }
                    bounds[index][0] = bounds[index - 1][1] + hStep;
                    bounds[index][1] = bounds[index][0] + effectiveTileSize;
                }
                if (lo == 0) {
                    bounds[index][2] = frameThickness;
                    bounds[index][3] = bounds[index][2] + effectiveTileSize;
                } else {
                    // The y range comes from the tile directly above, at index - horizontalCount.
                    bounds[index][2] = bounds[index - horizontalCount][3] + vStep;
                    bounds[index][3] = bounds[index][2] + effectiveTileSize;
                }
            }
        }
        // 5. Max tiles
        if (effectiveTileSize <= 128) {
            maxTiles = 64;
        }
        if (effectiveTileSize > 128 && effectiveTileSize <= 256) {
            maxTiles = 32;
        }
        if (effectiveTileSize > 256) {
            maxTiles = 16;
        }
        // 6. Merge tiles if too many
        if (combiningFactor != 0) {
            // Thinning keeps every combiningFactor-th tile plus the last one rather than merging
            // areas, and it runs only when the grid exceeds maxTiles.
            if (bounds.length > maxTiles) {
                int newCombiningFactor = arraySize / combiningFactor;
                // Lowers the factor by 2 until arraySize/factor reaches maxTiles; with 100 tiles
                // and factor 3, 33 < 64, so the factor drops to 1 and all 100 tiles stay. If the
                // factor reaches zero or below, the grid is returned untouched together with that
                // value.
                while (newCombiningFactor < maxTiles) {
                    combiningFactor = combiningFactor - 2;
                    if (combiningFactor <= 0) break;
                    newCombiningFactor = arraySize / combiningFactor;
                }
                if (combiningFactor <= 0) {
                    // Nothing to do
                } else {
                    List<int[]> rectTempList = new ArrayList<>();
                    for (int i = 0; i < arraySize; i = i + combiningFactor) {
                        // Near the end, both the current tile and the very last tile are kept, and
                        // i is set to the last index so the loop stops. 200 tiles with factor 3
                        // keep 0, 3, ... 198 and 199, which is 68 in all.
                        if (((i + combiningFactor) >= arraySize) && i != arraySize - 1) {
                            int[] r = new int[4];
                            r[0] = bounds[i][0];
                            r[1] = bounds[i][1];
                            r[2] = bounds[i][2];
                            r[3] = bounds[i][3];
                            rectTempList.add(r);
                            r = null;
                            i = arraySize - 1;
                            r = new int[4];
                            r[0] = bounds[i][0];
                            r[1] = bounds[i][1];
                            r[2] = bounds[i][2];
                            r[3] = bounds[i][3];
                            rectTempList.add(r);
                            r = null;
                        } else {
                            int[] r = new int[4];
                            r[0] = bounds[i][0];
                            r[1] = bounds[i][1];
                            r[2] = bounds[i][2];
                            r[3] = bounds[i][3];
                            rectTempList.add(r);
                            r = null;
                        }
                    }
                    bounds = new int[rectTempList.size()][4];
                    int k = 0;
                    for (k = 0; k < rectTempList.size(); k++) {
                        bounds[k] = rectTempList.get(k);
                    }
                    rectTempList = null;
                }
            }
        }
        t[0] = bounds;
        t[1] = horizontalCount;
        t[2] = verticalCount;
        t[3] = effectiveTileSize;
        t[4] = frameThickness;
        t[5] = combiningFactor;
        return t;
    }
}
