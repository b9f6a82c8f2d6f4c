package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.kernels.GaussianKernels;
import com.dalrivio.statistics.FloatMedian;
import com.dalrivio.statistics.RasterRegionStats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

// Class manages threaded convolving with background noise filter
public class ConvolutionTask implements Runnable {

  final int width, height;
  final float maxValue;
  final float[] kernel = GaussianKernels.create(7.5f * 2.0f);
  final int kernelSize, kernelRadius;
  final float[] source, tempBuffer, result;

  /**
   * Constructs new ConvolutionTask
   *
   * @param s     the original image pixel array
   * @param buffr workspace array for convolution
   * @param res   output array for convolved original
   * @param wdth  image width
   * @param hght  image height
   * @param mxm   maximum image value
   */
  public ConvolutionTask(float[] s, float[] buffr, float[] res, int wdth, int hght, float mxm) {
    source = s;
    tempBuffer = buffr;
    result = res;
    width = wdth;
    height = hght;
    maxValue = mxm;
    kernelSize = kernel.length;
    // This radius assumes an odd kernel length, so that the kernel is centred on the output pixel.
    kernelRadius = (kernelSize - 1) / 2;
  }

  @Override
  public void run() {

// convolve horizontally
    int threads = AstroPixelProcessor.threadCount;
    // Rows are split into contiguous half-open ranges, and the first height % threads ranges each
    // get one extra row. Example: height 10 with 4 threads gives 0-3, 3-6, 6-8, 8-10. The loop
    // stops once a range ends at height, so height 2 with 4 threads uses only 2 ranges.
    int segment = height / threads;
    int threadsUsed = 1;
    int remainder = (int) (height % threads);
    int[][] segments = new int[threads][2];
    for (int i = 0; i < threads; i++) {
      if (i == 0) {
        segments[i][0] = 0;
      } else {
        segments[i][0] = segments[i - 1][1];
      }
      if (remainder > 0) {
        segments[i][1] = segments[i][0] + segment + 1;
        remainder--;
      } else {
        segments[i][1] = segments[i][0] + segment;
      }
      if (segments[i][1] == height) {
        threadsUsed = i+1;
        break;
      }
    }

    List<Future> futures = new ArrayList<>();
    for (int threadCount = 0; threadCount < threadsUsed; threadCount++) {

      futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new HorizontalConvolveTask(this, segments[threadCount][0], segments[threadCount][1])));

    }

    // Every horizontal range must finish before the vertical pass starts, because each vertical
    // row reads kernelRadius rows of tempBuffer beyond its own range. A failure sets the interrupt
    // flag and run returns, leaving partial output.
    for (Future future : futures) {
      try {
        future.get();
      } catch (InterruptedException | CancellationException | ExecutionException ex) {
        // any exception means something is wrong and we need to finish
        Thread.currentThread().interrupt();
      }
      // clean up if any thread dies
      if (Thread.currentThread().isInterrupted()) {
        for (Future pending : futures) {
          if (!pending.isDone()) {
            pending.cancel(true);
          }
        }
        future = null;
        return;
      }
      future = null;
    }
    futures = null;

// convolve vertically
    futures = new ArrayList<>();
    for (int threadCount = 0; threadCount < threadsUsed; threadCount++) {

      futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new VerticalConvolveTask(this, segments[threadCount][0], segments[threadCount][1])));

    }

    for (Future future : futures) {
      try {
        future.get();
      } catch (InterruptedException | CancellationException | ExecutionException ex) {
        // any exception means something is wrong and we need to finish
        Thread.currentThread().interrupt();
      }
      // clean up if any thread dies
      if (Thread.currentThread().isInterrupted()) {
        for (Future pending : futures) {
          if (!pending.isDone()) {
            pending.cancel(true);
          }
        }
        future = null;
        return;
      }
      future = null;
    }
    futures = null;

// apply background noise filter
    int outerHeight = height - 14;
    segment = outerHeight / threads;
    threadsUsed = 1;
    remainder = (int) (outerHeight % threads);
    // Example: height 200 with 8 threads leaves 186 rows, or 23 per thread. That becomes 6 threads
    // of 31 rows, ending exactly at row 193.
    if (segment < 32) { // too few rows per thread: use one thread per 32 rows
      threads = Math.max(1, height / 32);
      segment = outerHeight / threads;
      remainder = (int) (outerHeight % threads);
    }
    segments = new int[threads][2];
    for (int i = 0; i < threads; i++) {
      if (i == 0) {
        segments[i][0] = 7;
      } else {
        segments[i][0] = segments[i - 1][1];
      }
      if (remainder > 0) {
        segments[i][1] = segments[i][0] + segment + 1;
        remainder--;
      } else {
        segments[i][1] = segments[i][0] + segment;
      }
      if (segments[i][1] == height - 7) {
        threadsUsed = i+1;
        break;
      }
    }

    futures = new ArrayList<>();
    for (int threadCount = 0; threadCount < threadsUsed; threadCount++) {

      futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new MedianFilterTask(this, segments[threadCount][0], segments[threadCount][1])));
      
    }

    // The border is filtered on this thread while the median tasks run, and it writes into
    // tempBuffer again. That is only allowed because the vertical pass, the last reader of the
    // horizontal output, has already finished.
    segments = null;

// filter boundary
    float[] vals = null;
    for (int y = 0; y < height; y++) {
      int loc = y * width;
      for (int x = 0; x < width; x++) {
        if ((y < 7) | (y >= (height - 7)) | (x < 7) | (x >= (width - 7))) {
          int idx = x + loc;
          int x0 = x - 7, x1 = x + 7, y0 = y - 7, y1 = y + 7;
          if (x0<0) {
            x0 = 0;
          }
          if (x1>(width-1)) {
            x1 = width -1;
          }
          if (y0<0) {
            y0 = 0;
          }
          if (y1>(height-1)){
            y1 = height - 1;
          }
          vals = new float[(x1-x0+1)*(y1-y0+1)];
          // The window is clipped to the image, so vals shrinks near corners. At (0,0) it holds 8
          // x 8 = 64 values.
          RasterRegionStats.copyIndexedRegionAllZero(x0, x1, y0, y1, width, source, vals);
          tempBuffer[idx] = FloatMedian.median(vals, 0, vals.length - 1);
          vals = null;
        }
      }
    }
    vals = null;

    // Waiting on the median tasks last lets their work overlap with the border loop above.
    for (Future future : futures) {
      try {
        future.get();
      } catch (InterruptedException | CancellationException | ExecutionException ex) {
        // any exception means something is wrong and we need to finish
        Thread.currentThread().interrupt();
      }
      // clean up if any thread dies
      if (Thread.currentThread().isInterrupted()) {
        for (Future pending : futures) {
          if (!pending.isDone()) {
            pending.cancel(true);
          }
        }
        future = null;
        return;
      }
      future = null;
    }

    futures = null;
  }
}
