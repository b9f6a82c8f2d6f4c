/*
 * Multiplies two dense double matrices by dividing the rows of the result among tasks on the
 * shared pool in MatrixUtils2, with each task working through its rows in square tiles. The tile
 * edge is computed on the first call and kept in a static field. Each task writes only its own row
 * range of C, so the tasks share no writable cells. The caller waits on every task future before
 * returning C, and a task failure is reported through an error dialog and rethrown unchecked.
 */
package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MatrixMultiplierBlockedGEMM {
    /**
     * A value of -1 means the tile edge has not been computed yet.
     */
    private static int blockSize = -1;
    
    private static int computeBlockSize(int processorCount, int cacheSizeKb) {
        long cacheBytes = (long) cacheSizeKb * 1024;
        long bytesPerTile = cacheBytes / 3; // A, B, C
        long bytesPerElement = 8;
        long elts = bytesPerTile / bytesPerElement;
        // With 256 KB the steps are 262144 bytes, then 87381 bytes per tile, then 10922 elements,
        // and the square root gives a tile edge of 104.
        int tile = (int) Math.floor(Math.sqrt(elts));
        //clamp to reasonable range
        if (tile < 32) {
            tile =32;
        }
        if (tile > 256) {
            tile = 256;
        }
        return tile;
    }

    /**
     * Multiply double[][] A multiplied by double[][] B.
     *
     * @return double[][] product of matrix multiplication.
     */
    public static double[][] multiplyBlocked(double[][] A, double[][] B) {
        if (blockSize == -1) {
            blockSize = MatrixMultiplierBlockedGEMM.computeBlockSize(AstroPixelProcessor.noProcAvailable, 256);
        }
        var m = A.length;
        var k = A[0].length;
        var n = B[0].length;
        var bs = blockSize;
        var C = new double[m][n];
        //divide by rows of C
        var numWorkers = Math.min(AstroPixelProcessor.threadCount, m);
        // Ceiling division, so with m = 10 and 4 workers each worker gets 3 rows and the last one
        // gets a single row.
        var rowsPerWorker = (m + numWorkers - 1) / numWorkers;
        var futures = new ArrayList<Future<?>>(numWorkers);
        for (int w = 0; w <  numWorkers; w++) {
            var start = w * rowsPerWorker;
            var end = Math.min(m, start + rowsPerWorker);
            // With m = 5 and 4 workers, rowsPerWorker is 2, so the fourth worker would start at
            // row 6 and the loop stops instead.
            if (start >= end) {
                break;
            }
            futures.add(MatrixUtils2.poolExecutor.submit(() -> {
                //local blocks to minimize array indexing
                for (int i0 = start; i0 < end; i0 += bs) {
                    var iMax = Math.min(i0 + bs, end);
                    //block along k to increase reuse
                    for (int k0 = 0; k0 < k; k0 += bs) {
                        var kMax = Math.min(k0 + bs, k);
                        for (int j0 = 0; j0 < n; j0 += bs) {
                            var jMax = Math.min(j0 + bs, n);
                            //kernel on current tiles
                            for (int i = i0; i < iMax; i++) {
                                var aRow = A[i];
                                var cRow = C[i];
                                // The i-k-j order keeps the innermost loop moving along contiguous
                                // rows of B and C.
                                for (int kk = k0; kk < kMax; kk++) {
                                    var aik = aRow[kk];
                                    var bRow = B[kk];
                                    //contiguous inner loop along j
                                    for (int j = j0; j < jMax; j++) {
                                        // The result accumulates with += because each C tile
                                        // receives partial sums from every k block, starting from
                                        // the zeros of the new array.
                                        cRow[j] += aik * bRow[j];
                                    }
                                }
                            }
                        }
                    }
                }
            }));
        }
        MatrixMultiplierBlockedGEMM.awaitAll(futures);
        return C;
    }

    private static void awaitAll(List<Future<?>> futures) {
        try {
            for (var f : futures) {
                f.get();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting on the remaining futures.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, " MatrixMultiplierBlockedGEMM.multiply(double[][] A, double[][] B)");
            // Rethrows the task's own exception, unwrapped from the ExecutionException.
            throw new RuntimeException(e.getCause());
        }
    }
}
