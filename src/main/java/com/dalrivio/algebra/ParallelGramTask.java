/*
 * Computes products = A^T A for a dimension-by-count row-major matrix A, together with dotOutput =
 * A^T weights, using the shared secondaryExecutor. run first transposes sourceRows into transposed
 * in parallel. Workers then claim rows of transposed one at a time to fill dotOutput and the upper
 * triangle of products, and the calling thread finally mirrors that triangle. Each phase waits on
 * all its futures before the next begins, so every phase reads complete data from the one before.
 * An interrupt or a failed task ends run after the current phase and leaves the later outputs
 * unwritten.
 */
package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelGramTask implements Runnable
{
    /**
     * Number of rows of sourceRows, which is also the length used from weights and from each row
     * of transposed.
     */
    private final int dimension;
    /**
     * Number of columns of sourceRows. transposed and products need this many rows, and each
     * products row needs this many entries.
     */
    private final int count;
    private final double[][] sourceRows;
    private final double[][] transposed;
    private final double[] weights;
    private final double[][] products;
    private final double[] dotOutput;
    private final int threadCount;

    /**
     * Shared row counter for phase 2. It is reset to zero before the workers start, so a repeated
     * call begins again from row zero.
     */
    public final AtomicInteger nextRow = new AtomicInteger();

    public ParallelGramTask(int dimension, int count, double[][] sourceRows, double[][] transposed, double[] weights, double[][] products, double[] dotOutput, int threadCount)
    {
        this.dimension = dimension;
        this.count = count;
        this.sourceRows = sourceRows;
        this.transposed = transposed;
        this.weights = weights;
        this.products = products;
        this.dotOutput = dotOutput;
        this.threadCount = threadCount;
    }

    @Override
    public void run()
    {
        // Capped at count so no more workers are submitted than there are rows to claim.
        int numThreads = Math.min(threadCount, count);
        Future[] futures = new Future[numThreads];

        // Ceiling division. With dimension 5 and 4 threads, chunk is 2, the ranges are 0-2, 2-4
        // and 4-5, and the last task gets j0 6 and an empty range.
        int chunk = (dimension + numThreads - 1) / numThreads;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // PHASE 1 — TRANSPOSE IN PARALLEL
        // Each partition writes a distinct column range of the transposed matrix.
        ////////////////////////////////////////////////////////////////////////////////////////////////

        for(int t=0;t<numThreads;t++)
        {
            final int j0 = t*chunk;
            final int j1 = Math.min(j0+chunk, dimension);

            futures[t] = AstroPixelProcessor.secondaryExecutor.submit(()->
            {
                for(int j=j0;j<j1;j++)
                {
                    final double[] srcRow = sourceRows[j];

                    for(int i=0;i<count;i++)
                        transposed[i][j] = srcRow[i];
                }
            });
        }

        try
        {
            for(int t=0;t<numThreads;t++)
                futures[t].get();
        }
        catch(InterruptedException | ExecutionException ex)
        {
            // Both an interrupt and a task failure are recorded as an interrupt on this thread,
            // and the check below turns that into an early return.
            Thread.currentThread().interrupt();
        }
        futures = null;

        if(Thread.currentThread().isInterrupted())
            return;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // PHASE 2 — FUSED GRAM + WEIGHTED RHS (single parallel dispatch)
        // For each row i: compute dot[i] and G[i][i..] in one pass. Each row is claimed by exactly
        // one thread via AtomicInteger, so each thread writes only its own G[i].
        // The k loop is unrolled by 4 with four independent accumulators.
        ////////////////////////////////////////////////////////////////////////////////////////////////

        futures = new Future[numThreads];
        nextRow.set(0);

        for(int t=0;t<numThreads;t++)
        {
            futures[t] = AstroPixelProcessor.secondaryExecutor.submit(()->
            {
                while(true)
                {
                    // Later rows have fewer upper-triangle entries, so claiming one row at a time
                    // lets a worker that finishes short rows take more rows instead of idling on a
                    // fixed range.
                    int i = nextRow.getAndIncrement();

                    if(i>=count)
                        return;

                    final double[] tRow = transposed[i];
                    final double[] gRow = products[i];

                    double weightedSum = 0.0;
                    double diagonal = 0.0;

                    // One pass over the row gives both the weighted sum of column i of sourceRows
                    // and that column's squared norm.
                    for(int j=0;j<dimension;j++)
                    {
                        final double tij = tRow[j];
                        weightedSum += tij*weights[j];
                        diagonal += tij*tij;
                    }

                    dotOutput[i] = weightedSum;
                    gRow[i] = diagonal;

                    int k;
                    // The unrolled loop runs while k+3 < count. With count 10 and i 2 it covers k
                    // 3 to 6, and the tail handles 7, 8 and 9.
                    int k4Limit = count-3;

                    for(k=i+1;k<k4Limit;k+=4)
                    {
                        final double[] tk0 = transposed[k];
                        final double[] tk1 = transposed[k+1];
                        final double[] tk2 = transposed[k+2];
                        final double[] tk3 = transposed[k+3];

                        double sum0 = 0.0;
                        double sum1 = 0.0;
                        double sum2 = 0.0;
                        double sum3 = 0.0;

                        int j;

                        for(j=0;j<dimension;j++)
                        {
                            final double tij = tRow[j];
                            sum0 += tij*tk0[j];
                            sum1 += tij*tk1[j];
                            sum2 += tij*tk2[j];
                            sum3 += tij*tk3[j];
                        }

                        gRow[k] = sum0;
                        gRow[k+1] = sum1;
                        gRow[k+2] = sum2;
                        gRow[k+3] = sum3;
                    }

                    //Tail

                    for(;k<count;k++)
                    {
                        final double[] tk = transposed[k];

                        double sum = 0.0;

                        for(int j=0;j<dimension;j++)
                            sum += tRow[j]*tk[j];

                        gRow[k] = sum;
                    }
                }
            });
        }

        try
        {
            for(int t=0;t<numThreads;t++)
                futures[t].get();
        }
        catch(InterruptedException | ExecutionException ex)
        {
            Thread.currentThread().interrupt();
        }
        futures = null;

        if(Thread.currentThread().isInterrupted())
            return;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // PHASE 3 — MIRROR upper triangle into lower triangle
        ////////////////////////////////////////////////////////////////////////////////////////////////

        for(int i=1;i<count;i++)
        {
            final double[] iRow = products[i];

            for(int j=0;j<i;j++)
                iRow[j] = products[j][i];
        }
    }
}
