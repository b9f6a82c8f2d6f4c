package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.kernels.GaussianKernels;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This runnable performs a convolve against the full size of the
 * input image array. The runnable calls another set of tasks to do it,
 * one per bin of rows.
 */
public class ConvolutionTask implements Runnable {

	// The size of the image array
	//
	final int width;
	final int height;
	
	// Stored, but not used by this task itself.
	//
	private final float threshold;

	// The one-dimensional Gaussian kernel.
	//
	final float[] kernel =
			GaussianKernels.createGaussianKernel1D(15.0f);
	
	// Number of points in the kernel
	//
	final int kernelLength;

	// number of points in the half-kernel.
	//
	final int halfLength;

	// The input array of floats being convolved
	//
	final float[] imageData;

	final float[] secondData;
	final float[] thirdData;
	
	final float[] leftWeights;
	final float[] rightWeights;
	private final float[] mirroredKernel;

	public ConvolutionTask(float[] imageData, float[] secondData, float[] thirdData, int width, int height, float threshold) {
		this.imageData = imageData;
		this.secondData = secondData;
		this.thirdData = thirdData;
		this.width = width;
		this.height = height;
		this.threshold = threshold;
		
		// The kernel's length, its half length and the kernel
		// mirrored from its centre.
		//
		kernelLength = kernel.length;
		// Assumes an odd kernel length, for example 7 gives halfLength 3.
		halfLength = (kernelLength - 1) / 2;

		this.leftWeights = new float[halfLength];
		this.rightWeights = new float[halfLength];
		this.mirroredKernel = new float[halfLength + 1];
		// Index 0 is the kernel centre, and index x is the entry x steps left of it.
		mirroredKernel[0] = kernel[halfLength];
		for(int x = 1; x <= halfLength; x++) {
			mirroredKernel[x] = kernel[halfLength - x];
		}
	}

	@Override
	public void run() {

		// set all NaN values to zero
		//
		for(int i = 0; i < imageData.length; i++) {
			// NaN pixels are zeroed in place, so the caller's array is changed.
			if(Float.isNaN(imageData[i])) {
				imageData[i] = 0f;
			}
		}
		
		// Calculate the weights for the left pixels.
		//
        for (int i = 0; i < halfLength; i++) {
        	float sum = 0;
        	// Near the left edge only part of the kernel covers real pixels. Entry i sums
        	// kernel[halfLength - i] to the end, and its reciprocal renormalises the partial sum.
        	// With length 7, entry 0 sums kernel[3..6].
        	for(int index = halfLength - i; index < kernelLength; index++) {
        		sum += kernel[index];
        	}
        	leftWeights[i] = 1f / sum;
        }

        // Calculate the weights for the right pixels.
        //
        for (int i = 0; i < halfLength; i++) {
        	float sum = 0;
        	// Entry i sums kernel[0] through kernel[kernelLength - 2 - i].
        	for(int index = 0; index <= kernelLength - 2 - i; index++) {
        		sum += kernel[index];
        	}
        	rightWeights[i] = 1f / sum;
        }

		int BINS = AstroPixelProcessor.threadCount;

		// Rows are split into contiguous bins, and the first "extra" bins get one more row. Height
		// 10 with 4 bins gives [0,3), [3,6), [6,8), [8,10).
		int chunk = height / BINS;
		int extra = height % BINS;

		int[][] startStopIndices = new int[BINS][2];
		
		int binsUsed = 1;
		
		// Distribute the extra among the bins, so that every row
		// is included.
		//
		for(int bin = 0; bin < BINS; bin++) {
			if(bin == 0) {
				startStopIndices[bin][0] = 0;
			} else {
				startStopIndices[bin][0] = startStopIndices[bin - 1][1];
			}
			
			if(extra > 0) {
				startStopIndices[bin][1] = startStopIndices[bin][0] + chunk + 1;
				extra--;
			} else {
				startStopIndices[bin][1] = startStopIndices[bin][0] + chunk;
			}
			
			// When height is below BINS, bins get one row each and the split stops once every row
			// is covered.
			if(startStopIndices[bin][1] == height) {
				binsUsed = bin + 1;
				break;
			}
		}

		// Convolve the rows, one task per bin.
		//
		List<Future<?>> futures = new ArrayList<>();
		for(int i = 0; i < binsUsed; i++) {
			futures.add(
				AstroPixelProcessor.tertiaryExecutor.submit(
					new RowConvolutionTask(this, startStopIndices[i][0],
						startStopIndices[i][1])));
		}
		for(Future<?> fut : futures){
			try {
				fut.get();
			} catch (InterruptedException | CancellationException e) {
				// An interrupt re-asserts the interrupt flag. The outstanding bins are
				// then cancelled and the method returns, leaving the image only partly processed.
				// A task failure cancels the outstanding bins and is rethrown.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				for(Future<?> canc : futures) {
					canc.cancel(true);
				}
				throw new RuntimeException(e.getCause());
			}
			if(Thread.currentThread().isInterrupted()) {
				for(Future<?> canc : futures) {
					if(canc != null) {
						if(!canc.isDone()) {
							canc.cancel(true);
						}
						canc = null;
					}
				}
				futures = null;
				return;
			} else {
				fut = null;
			}
		}
		futures = null;

		// Convolve the columns, one task per bin.
		//
		futures = new ArrayList<>();
		// Every row bin is awaited before any column bin is submitted, so the two passes never
		// overlap.
		for(int i = 0; i < binsUsed; i++) {
			futures.add(
				AstroPixelProcessor.tertiaryExecutor.submit(
					new ColumnConvolutionTask(this, startStopIndices[i][0],
						startStopIndices[i][1])));
		}
		for(Future<?> fut : futures){
			try {
				fut.get();
			} catch (InterruptedException | CancellationException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				for(Future<?> canc : futures) {
					canc.cancel(true);
				}
				throw new RuntimeException(e.getCause());
			}
			if(Thread.currentThread().isInterrupted()) {
				for(Future<?> canc : futures) {
					if(canc != null) {
						if(!canc.isDone()) {
							canc.cancel(true);
						}
						canc = null;
					}
				}
				futures = null;
				return;
			} else {
				fut = null;
			}
		}
		futures = null;

		// The median bins skip 7 rows at each edge. For height 1000 and 8 bins, chunk is 123 and
		// extra is 2, so the bins cover rows 7 to 993.
		chunk = (height - 14) / BINS;
		extra = (height - 14) % BINS;

		if(chunk < 32) {
			// use bins of about 32 rows instead.
			//
			BINS = Math.max(1, height / 32);
			chunk = (height - 14) / BINS;
			extra = (height - 14) % BINS;
		}

		startStopIndices = new int[BINS][2];

		binsUsed = 1;
		
		// Distribute the extra among the bins, skipping the 7 rows
		// at the top and at the bottom.
		//
		for(int bin = 0; bin < BINS; bin++) {
			if(bin == 0) {
				startStopIndices[bin][0] = 7;
			} else {
				startStopIndices[bin][0] = startStopIndices[bin - 1][1];
			}
			
			if(extra > 0) {
				startStopIndices[bin][1] = startStopIndices[bin][0] + chunk + 1;
				extra--;
			} else {
				startStopIndices[bin][1] = startStopIndices[bin][0] + chunk;
			}
			
			if(startStopIndices[bin][1] == height - 7) {
				binsUsed = bin + 1;
				break;
			}
		}

		futures = new ArrayList<>();

		// The background subtraction runs alongside the per-bin tasks.
		//
		futures.add(
			AstroPixelProcessor.tertiaryExecutor.submit(
				new BackgroundSubtractTask(imageData, secondData, thirdData, width, height)));

		for(int i = 0; i < binsUsed; i++) {
			futures.add(
				AstroPixelProcessor.tertiaryExecutor.submit(
					new RunningMedianTask(this, startStopIndices[i][0], startStopIndices[i][1])
				));
		}
		for(Future<?> fut : futures){
			try {
				fut.get();
			} catch (InterruptedException | CancellationException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				for(Future<?> canc : futures) {
					canc.cancel(true);
				}
				throw new RuntimeException(e.getCause());
			}
			if(Thread.currentThread().isInterrupted()) {
				for(Future<?> canc : futures) {
					if(canc != null) {
						if(!canc.isDone()) {
							canc.cancel(true);
						}
						canc = null;
					}
				}
				futures = null;
				return;
			} else {
				fut = null;
			}
		}
		futures = null;
	}
}
