/*
 * Calibrates the BufferedImage at index 1 of the light frame array by subtracting the bias and a
 * curve-mapped dark signal, with the work split into row batches submitted to
 * AstroPixelProcessor.secondaryExecutor. run() first stores sizes and band counts in fields that
 * the batch workers read later. It then picks a path: float or ushort pixel-interleaved images
 * pass their backing arrays to per-batch tasks, and anything else uses RowCalibrationWorker
 * through the raster API. run() blocks until every batch finishes or the thread is interrupted, so
 * getClippedCount() should be read only after run() returns.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>Bias/dark calibration of a light frame, split into row batches that are processed in parallel.
 * 
 * <p>Obtain a return value for clipped pixels via getClippedCount()
 */
public class BiasDarkCalibrator implements Runnable {

	private static final int SHORT_MASK = 0x0000FFFF;
	
	/**
	 * Only element 1 of each frame array is read here, and it is cast to BufferedImage.
	 */
	final Object[] lightFrames;
	final Object[] biasFrames;
	final Object[] darkFrames;
	/**
	 * Filled in by run() before any batch is built; RowCalibrationWorker reads these fields,
	 * including height in its constructor.
	 */
	int width;
	int height;
	int lightBands;
	int biasBands;
	int darkBands;
	final int minX;
	final int maxX;
	final int minY;
	final int maxY;
	/**
	 * When true, negative results strictly inside minX<x<maxX, minY<y<maxY increment clippedCount;
	 * it also decides which task class is submitted on the float and ushort paths.
	 */
	final boolean countClipped;
	boolean writeBack;
	int clippedCount;
	/**
	 * Added to every calibrated sample before it is clamped to the range [0, ceiling].
	 */
	double offset;
	final double ceiling;
	
	private final boolean hasCurve;
	/**
	 * Four coefficients in the layout applyCurve reads: [0] linear gain, [1] quadratic term, [2]
	 * start and [3] end of the quadratic segment.
	 */
	final double[] curve;
	final double tailSlope;
	
	public BiasDarkCalibrator(
            Object[] lightFrames, 
            Object[] biasFrames, 
            Object[] darkFrames, 
            boolean hasCurve, 
            double[] curve,
            boolean countClipped, 
            boolean writeBack, 
            double offset, 
            double ceiling, 
            int minX, 
            int maxX, 
            int minY, 
            int maxY) {
		super();
		this.lightFrames = lightFrames;
		this.biasFrames = biasFrames;
		this.darkFrames = darkFrames;
		this.countClipped = countClipped;
		this.writeBack = writeBack;
		this.offset = offset;
		this.ceiling = ceiling;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.hasCurve = hasCurve;
		
		// When hasCurve is false, any supplied curve is ignored. The identity ramp has gain 1, no
		// quadratic term and both knees at ceiling, so applyCurve returns its input unchanged:
		// input 500 gives 500, and ceiling+10 gives ceiling + 1*10.
		if (this.hasCurve) {
			if (curve == null) {
				// Identity ramp by default
				double[] identity = new double[4];
				identity[0] = 1.0;
				identity[1] = 0.0;
				identity[2] = ceiling;
				identity[3] = ceiling;
				
				this.curve = identity;
			} else {
				this.curve = curve;
			}
		} else {
			// Identity ramp by default
			double[] identity = new double[4];
			identity[0] = 1.0;
			identity[1] = 0.0;
			identity[2] = ceiling;
			identity[3] = ceiling;
			
			this.curve = identity;
		}
		
		// This is the slope of the quadratic segment at its end knee, c0 + 2*c1*(c3-c2), so the
		// linear tail past curve[3] joins it without a kink; for the identity ramp it is 1 + 0 =
		// 1.
		this.tailSlope = (this.curve[0] + 2.0 * this.curve[1] * (this.curve[3]-this.curve[2]));
	}

	public int getClippedCount() {
		return this.clippedCount;
	}
	
	@Override
	public void run() {
		// The light image's data type alone picks the fast path; the bias and dark buffers are
		// then cast to the same buffer class as the light buffer.
		int lightType = ((BufferedImage)this.lightFrames[1]).getRaster().getDataBuffer().getDataType();
		boolean isLightBISM = ((BufferedImage)this.lightFrames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean isBiasBISM = ((BufferedImage)this.biasFrames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean isDarkBISM = ((BufferedImage)this.darkFrames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		
		this.width = ((BufferedImage)this.lightFrames[1]).getSampleModel().getWidth();
		this.height = ((BufferedImage)this.lightFrames[1]).getSampleModel().getHeight();
		this.lightBands = ((BufferedImage)this.lightFrames[1]).getRaster().getNumBands();
		this.biasBands = ((BufferedImage)this.biasFrames[1]).getRaster().getNumBands();
		this.darkBands = ((BufferedImage)this.darkFrames[1]).getRaster().getNumBands();
		// Reset here so that a second run() does not add to the previous count.
		this.clippedCount = 0;
		
		int taskCount = AstroPixelProcessor.threadCount;
		// The extra row rounds up so the batches cover every row: height 1000 with 8 tasks gives
		// 126 rows each, and the last batch, 882..1008, is clipped to 1000.
		int rowsPerTask = this.height / taskCount + 1;
		int[][] batches = new int[taskCount][2];
		
		for(int i = 0; i < taskCount; i++) {
			batches[i][0] = i * rowsPerTask;
			batches[i][1] = i * rowsPerTask + rowsPerTask;
			
			// On small images the trailing batches can start past the image: with height 10 and 8
			// tasks, batch 6 becomes 12..10, an empty range.
			if (batches[i][1] > this.height) {
				batches[i][1] = this.height;
			}
		}
		
		// The fast paths need all three images to be pixel-interleaved, because their raw backing
		// arrays are handed straight to the tasks.
		if (lightType == DataBuffer.TYPE_FLOAT && isLightBISM && isDarkBISM && isBiasBISM) {
			// Handle as float arrays
			float[] lightFrame = ((DataBufferFloat)((BufferedImage)this.lightFrames[1]).getRaster().getDataBuffer()).getData();
			float[] biasFrame = ((DataBufferFloat)((BufferedImage)this.biasFrames[1]).getRaster().getDataBuffer()).getData();
			float[] darkFrame = ((DataBufferFloat)((BufferedImage)this.darkFrames[1]).getRaster().getDataBuffer()).getData();		
			
			List<Future<?>> futures = new ArrayList<Future<?>>();
			
			for(int i = 0; i < taskCount; i++) {
				if (this.countClipped) {
					Future<?> f = AstroPixelProcessor.secondaryExecutor.submit(new CalibrationRowTask2(this, batches[i][0], batches[i][1], lightFrame, biasFrame, darkFrame));
					futures.add(f);	
				} else {
					Future<?> f = AstroPixelProcessor.secondaryExecutor.submit(new ClampedRowTask(this, batches[i][0], batches[i][1], lightFrame, biasFrame, darkFrame));
					futures.add(f);	
				}			
			}
		
			// The loop body runs once: the futures are joined in submission order, so run() falls
			// through only after every batch has completed.
			boolean isWaiting = true;
			while(isWaiting) {
				for(Future<?> f : futures) {
					try {
						f.get();
					} catch (InterruptedException | CancellationException | ExecutionException e) {
						Thread.currentThread().interrupt();
					}					
					
					// Unfinished batches are cancelled and run() returns with the interrupt flag
					// still set, which can leave the light buffer partly calibrated.
					if (Thread.currentThread().isInterrupted()) {
						Iterator<Future<?>> it = futures.iterator();
						while(it.hasNext()) {
							Future<?> fut = it.next();
							if (fut != null) {
								if (!fut.isDone()) {
									fut.cancel(true);
								}
									
								fut = null;
							}
						}
						
						return;
					}					
				}
				
				isWaiting = false;
			}
			
			futures = null;
		} else if (lightType == DataBuffer.TYPE_USHORT && isLightBISM && isDarkBISM && isBiasBISM) {
			// Handle as ushort arrays
			short[] lightFrame = ((DataBufferUShort)((BufferedImage)this.lightFrames[1]).getRaster().getDataBuffer()).getData();
			short[] biasFrame = ((DataBufferUShort)((BufferedImage)this.biasFrames[1]).getRaster().getDataBuffer()).getData();
			short[] darkFrame = ((DataBufferUShort)((BufferedImage)this.darkFrames[1]).getRaster().getDataBuffer()).getData();		
			
			List<Future<?>> futures = new ArrayList<Future<?>>();
			
			for(int i = 0; i < taskCount; i++) {
				if (this.countClipped) {
					Future<?> f = AstroPixelProcessor.secondaryExecutor.submit(new CorrectionTask(this, batches[i][0], batches[i][1], lightFrame, biasFrame, darkFrame));
					futures.add(f);						
				} else {
					Future<?> f = AstroPixelProcessor.secondaryExecutor.submit(new SimpleCorrectionTask(this, batches[i][0], batches[i][1], lightFrame, biasFrame, darkFrame));
					futures.add(f);						
				}
			}
		
			// Uses the same join-in-order, cancel-on-interrupt pattern as the float path.
			boolean isWaiting = true;
			while(isWaiting) {
				for(Future<?> f : futures) {
					try {
						f.get();
					} catch (InterruptedException | CancellationException | ExecutionException e) {
						Thread.currentThread().interrupt();
					}					
					
					if (Thread.currentThread().isInterrupted()) {
						Iterator<Future<?>> it = futures.iterator();
						while(it.hasNext()) {
							Future<?> fut = it.next();
							if (fut != null) {
								if (!fut.isDone()) {
									fut.cancel(true);
								}
									
								fut = null;
							}
						}
						
						return;
					}					
				}
				
				isWaiting = false;
			} 
			
			futures = null;
		} else {		
			/*
			 *  Handle as generic buffers
			 */
			
			RowCalibrationWorker[] workers = new RowCalibrationWorker[taskCount];
			
			for(int i = 0; i < taskCount; i++) {
				workers[i] = new RowCalibrationWorker(this, batches[i][0], batches[i][1]);
				AstroPixelProcessor.secondaryExecutor.submit(workers[i]);
			}
		
			boolean isWaiting = true;
			while(isWaiting) {
				for(int i = 0; i < taskCount; i++) {
					// Each worker is polled in order with 1 ms sleeps until it is done, then get()
					// is called to surface any failure.
					isWaiting = (!workers[i].isDone() ? true : false);
					
					while (isWaiting) {
						try {
							Thread.sleep(1);					
						} catch (InterruptedException e) {
							// An interrupt during the sleep cancels every worker that has not
							// finished and ends run() at once.
							Thread.currentThread().interrupt();
							if (workers != null) {
								for(int ii = 0; ii < taskCount; ii++) {
									if (workers[ii] != null) {
										if (!workers[ii].isDone()) {
											workers[ii].cancel(true);
										}
											
										workers[ii] = null;
									}
								}
								
								workers = null;
							}
							
							return;
						}
						
						isWaiting = (!workers[i].isDone() ? true : false);					
					}		
					
					try {
						workers[i].get();					
						// Clearing the slot after a successful get() keeps the cleanup loop below
						// from cancelling a worker that has already finished.
						workers[i] = null;
					} catch (InterruptedException | CancellationException | ExecutionException e) {
						Thread.currentThread().interrupt();
					}					
					
					if (Thread.currentThread().isInterrupted()) {
						if (workers != null) {
							for(int ii = 0; ii < taskCount; ii++) {
								if (workers[ii] != null) {
									if (!workers[ii].isDone()) {
										workers[ii].cancel(true);
									}
										
									workers[ii] = null;
								}
							}
							
							workers = null;
						}
						
						return;
					}					
					
				}
			
				workers = null;
				isWaiting = false;
			}						
		}
	}
	
}
