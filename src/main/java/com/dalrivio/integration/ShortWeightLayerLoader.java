/*
 * Fills a short output layer by splitting its rows among threadCount RowRangeMultiplier workers on
 * the tertiary executor. The workers read this object's fields, write disjoint row ranges of
 * output, and are waited for in order. The same output array is returned when all finish. On an
 * interrupt or a worker failure, the unfinished workers are cancelled and null is returned.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ShortWeightLayerLoader implements Callable {
   /**
    * Read by every worker; offset picks which sample of each stride-wide input group is scaled.
    */
   final int height, width, stride, offset, scaleIndex;
   final short[] output, scales, input;

   public ShortWeightLayerLoader(final int height, final int width, final int stride, final int offset,
       final int scaleIndex, final short[] output, final short[] scales, final short[] input) {
      this.height = height;
      this.width = width;
      this.stride = stride;
      this.offset = offset;
      this.output = output;
      this.scaleIndex = scaleIndex;
      this.scales = scales;
      this.input = input;
   }

   public short[] fillOutput() {
      final int nr_workers = AstroPixelProcessor.threadCount;
      // The +1 rounds up so every row is covered; height 10 with 4 workers gives ranges 0-3, 3-6,
      // 6-9 and 9-10. Ranges that start at or past height run no rows.
      final int rows_per_worker = ((height) / nr_workers) + 1;

      int [][] startStop = new int[nr_workers][2];
      for (int i = 0; i < nr_workers; i++) {
         startStop[i][0] = i * rows_per_worker;
         startStop[i][1] = (i * rows_per_worker) + rows_per_worker;
         if(startStop[i][1]>height)
            startStop[i][1]=height;
      }
      final List<Future> workers = new ArrayList<>();
      for (int iworker = 0; iworker < nr_workers; iworker++) {
         workers.add(AstroPixelProcessor.tertiaryExecutor.submit(
             new RowRangeMultiplier(this, startStop[iworker][0], startStop[iworker][1])));
      }
      for (Future workerFuture : workers) {
         try {
            workerFuture.get();
         } catch (final InterruptedException | CancellationException ex) {
            // Sets the interrupt flag so that the check below cancels the remaining workers.
            Thread.currentThread().interrupt();
         } catch (final ExecutionException ex) {
            Thread.currentThread().interrupt();
            ModuleErrorDialog.showModuleError(ex, "LoadIntegrationWeightLayerShortWorker");
         }
         // The flag is checked after each wait, so the first failure stops the collection and
         // returns null instead of a partly filled layer.
         if (Thread.currentThread().isInterrupted()) {
            //cancel all workers
            for (final Future w : workers) {
               if (w != null) {
                  if (!w.isDone()) {
                     w.cancel(true);
                  }
               }
            }
            return null;
         }
      }
      return output;
   }

   @Override
   public Object call() {
      return fillOutput();
   }
}
