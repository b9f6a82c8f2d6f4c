package com.dalrivio.filters;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.statistics.RasterRegions;
import com.dalrivio.statistics.median.FloatMedian;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Applies a 15x15 median (radius 7) from source into output. Workers fill every pixel at least 7
 * from each edge, while the calling thread fills the 7-pixel border. The two sides write disjoint
 * output pixels and only read source.
 */
public class MedianFilterTask implements Runnable {

    final int width;
    final int height;

    final float[] source;
    final float[] output;

    public MedianFilterTask(float[] source, float[] output, int width, int height) {

        this.source = source;
        this.output = output;
        this.width = width;
        this.height = height;

    }

    @Override
    public void run() {

        int totalWorkers = AstroPixelProcessor.threadCount;
        int totalHeight = height - 14;
        int workerHeight = totalHeight / totalWorkers;
        int remainingHeight = totalHeight % totalWorkers;
        
        //reduces the work size / workers if workerHeight is too small
        if(workerHeight < 32){
            
            // Example: height 500 with 16 threads gives 486 interior rows and 30 per worker, so
            // this drops to 15 workers of 32 rows with 6 rows left over.
            totalWorkers = Math.max(1, height / 32);
            
            workerHeight = totalHeight / totalWorkers;
            remainingHeight = totalHeight % totalWorkers;
            
        }
        
        int[][] workerRows = new int[totalWorkers][2];// starting row, end row

        int worker = 0;
        int worksStarted;
        int workersToStart = 1;
        
        int pixelStart = 7;

        // sets the worker rows/startPix/endPix
        for (worksStarted = 0; worksStarted < totalWorkers; worksStarted++) {
            
            if(worksStarted == 0){
                
                workerRows[worksStarted][0] = pixelStart;
                
            }else{
                
                workerRows[worksStarted][0] = workerRows[worksStarted - 1][1];
                
            }

            // The remainder adds one row per worker starting from the first, so ranges stay
            // contiguous. In the example above six workers get 33 rows and nine get 32, ending at
            // row 493 = height - 7.
            if (remainingHeight > 0){
                
                workerRows[worksStarted][1] = workerRows[worksStarted][0] + workerHeight + 1;
                remainingHeight--;
                
            } else{
                
                workerRows[worksStarted][1] = workerRows[worksStarted][0] + workerHeight;
                
            }

            // End rows are exclusive; the worker whose range reaches height - 7 is the last one
            // started.
            if (workerRows[worksStarted][1] == (height - 7)) {

                workersToStart = worksStarted + 1;

                break;

            }
        }

        // Submit square section work to Executor Service
        List<Future<?>> futures = new ArrayList<>();
        
        for(worker = 0; worker < workersToStart; worker++) {

            futures.add(
                    AstroPixelProcessor.tertiaryExecutor.submit(
                            new MedianRowWorker(this, workerRows[worker][0], workerRows[worker][1]))
            );

        }

        //fixes the partial work area left over by splitting the work
        //process any missing rows that were not worked on due to being on the edges
        int pixelPos;

        int startRow;
        int endRow;
        int startPix;
        int endPix;

        for(int y = 0; y < height; y++) {

        int row_base = width * y;

            for(int x = 0; x < width; x++) {

                // Border pixels use the window clipped to the image, so the region shrinks. At
                // (0,0) it is 8x8 = 64 values; at y = 3, away from the side edges, it is 15x11 =
                // 165.
                if ((y < 7) | (y >= height - 7) | (x < 7) | (x >= width - 7)) {

                    pixelPos = x + row_base;

                    startRow = y - 7;

                    if (startRow < 0){

                        startRow = 0;

                    }

                    endRow = y + 7;

                    if (endRow > height - 1){

                        endRow = height - 1;

                    }

                    startPix = x - 7;

                    if (startPix < 0){

                        startPix = 0;

                    }

                    endPix = x + 7;

                    if (endPix > width - 1){

                        endPix = width - 1;

                    }

                    float[] region = new float[(endPix - startPix + 1) * (endRow - startRow + 1)];

                    RasterRegions.copyRegionBetweenArrays(startPix, endPix, startRow, endRow, width, source, region);

                    output[pixelPos] = FloatMedian.median(region, 0, (region.length - 1));

                }

            }

        }

        // Wait for the workers
        Future<?> f = null;
        for (Object sectionWork : futures) {
            f = (Future<?>) sectionWork;
            try {

                f.get();

            } catch (InterruptedException | CancellationException ex) {

                // A cancelled or interrupted worker sets the interrupt flag. The remaining
                // workers are then cancelled and the method returns with output only partly
                // filled. The flag stays set for the caller.
                Thread.currentThread().interrupt();

            } catch (ExecutionException ex) {

                // A failed worker cancels the others and the failure goes to the caller.
                for (Future<?> pending : futures) {
                    if (!pending.isDone()) pending.cancel(true);
                }
                throw new RuntimeException(ex.getCause());

            }
            if(Thread.currentThread().isInterrupted()) {
                
                // cancel every worker that is still running
                for (Future<?> pending : futures) {
                    
                    if(!pending.isDone()){
                       
                       pending.cancel(true);
                       
                    }
                }
                
                f = null;
                
                return;
                
            }
        }
        
        
        f = null;

    }

    

}
