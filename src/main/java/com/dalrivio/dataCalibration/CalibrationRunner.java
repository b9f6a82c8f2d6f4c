/*
 * Calibrates the frame in bufferA against the frames in bufferB, bufferC and bufferD by cutting it
 * into horizontal row bands, one per AstroPixelProcessor.threadCount, and running one task per
 * band on the shared tertiaryExecutor. The task class depends on bufferA's sample type (float or
 * unsigned short), on whether all four rasters are pixel-interleaved, and on countClipped; any
 * other layout goes to CalibrationWorker, which is given no pixel arrays. Each task gets this
 * runner, so run() must set width, height and the band counts before it submits anything. If
 * waiting is interrupted or a task fails, unfinished tasks are cancelled and the thread's
 * interrupt flag is left set.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Frames are given as arrays whose element 1 is the BufferedImage; size and sample type come from
 * bufferA alone.
 */
public class CalibrationRunner implements Runnable {
	/**
	 * Set from the constructor arguments in order: bufferA holds images, bufferB darkFrames,
	 * bufferC biasFrames and bufferD constants.
	 */
	final Object[] bufferA;
	final Object[] bufferB;
	final Object[] bufferC;
	final Object[] bufferD;
	/**
	 * Filled in by run() from bufferA only, so the other frames are taken to have at least the
	 * same size.
	 */
	int width,height;
	int bandsA,bandsB,bandsC,bandsD;
	int progress;
	final double maxValue;
	final double[] weights;
	final float[] floatWeights;
	final int minX,maxX,minY,maxY;
	final boolean countClipped;
	boolean storeResult;
	int offset;
	double pedestal;
	private final boolean useMatrix;
	final double[] matrix;
	final double matrixNorm;

	/**
	 * constants[5] must hold a double[], or the cast throws; its values are also kept as floats in
	 * floatWeights.
	 */
	public CalibrationRunner(Object[] images, Object[] darkFrames, Object[] biasFrames, Object[] constants, boolean useMatrix, double[] matrix, boolean countClipped, boolean storeResult, double pedestal, double maxValue, int minX, int maxX, int minY, int maxY) {
		this.bufferA = images;
		this.bufferB = darkFrames;
		this.bufferC = biasFrames;
		this.bufferD = constants;
		this.countClipped = countClipped;
		this.storeResult = storeResult;
		this.pedestal = pedestal;
		this.maxValue = maxValue;
		this.weights = (double[])constants[5];
		this.floatWeights = new float[this.weights.length];
		for (int i = 0; i < this.weights.length; ++i) {
			this.floatWeights[i] = (float)this.weights[i];
		}
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.useMatrix = useMatrix;
		// A caller matrix is used only when useMatrix is true; otherwise, or when it is null, {1, 0,
		// maxValue, maxValue} is used.
		if (this.useMatrix) {
			if (matrix == null) {
				matrix = new double[4];
				matrix[0] = 1.0;
				matrix[1] = 0.0;
				matrix[2] = maxValue;
				matrix[3] = maxValue;
			}
			this.matrix = matrix;
		} else {
			matrix = new double[]{1.0, 0.0, maxValue, maxValue};
			this.matrix = matrix;
		}
		// With the default matrix {1, 0, m, m} this gives 1 + 2*0*(m - m) = 1; for {1, 0.5, 100,
		// 300} it gives 1 + 2*0.5*200 = 201.
		this.matrixNorm = matrix[0] + 2.0 * matrix[1] * (matrix[3] - matrix[2]);
	}

	public int getProgress() {
		return this.progress;
	}
	
	/**
	 * Masking a short with this reads it as unsigned, so (short)-1 becomes 65535.
	 */
	private static final int SHORT_MASK = 65535; // 0xFFFF
	
	@Override
	public void run() {
		int type0 = ((BufferedImage)this.bufferA[1]).getRaster().getDataBuffer().getDataType();
		boolean interleaved0 = ((BufferedImage)this.bufferA[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean interleaved1 = ((BufferedImage)this.bufferB[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean interleaved2 = ((BufferedImage)this.bufferC[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean interleaved3 = ((BufferedImage)this.bufferD[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		this.width = ((BufferedImage)this.bufferA[1]).getSampleModel().getWidth();
		this.height = ((BufferedImage)this.bufferA[1]).getSampleModel().getHeight();
		this.bandsA = ((BufferedImage)this.bufferA[1]).getRaster().getNumBands();
		this.bandsB = ((BufferedImage)this.bufferB[1]).getRaster().getNumBands();
		this.bandsC = ((BufferedImage)this.bufferC[1]).getRaster().getNumBands();
		this.bandsD = ((BufferedImage)this.bufferD[1]).getRaster().getNumBands();
		// progress is reset here and not advanced anywhere in this class.
		this.progress = 0;
		int threadCount = AstroPixelProcessor.threadCount;
		// Adding 1 makes the bands cover every row when height is not a multiple of threadCount:
		// height 1000 and 8 threads give 126 rows per band, and the last band 882..1008 is clamped
		// to 1000. With few rows the trailing bands come out empty or start past height: with
		// height 10 and 8 threads, band 5 is 10..10 and band 6 is 12..10.
		int rowsPerTask = this.height / threadCount + 1;
		// start and end row for each task
		int[][] rowRanges = new int[threadCount][2];
		int t = 0;
		while (t < threadCount) {
			rowRanges[t][0] = t * rowsPerTask;
			rowRanges[t][1] = t * rowsPerTask + rowsPerTask;
			if (rowRanges[t][1] > this.height) {
				rowRanges[t][1] = this.height;
			}
			++t;
		}
		// Type 4 is DataBuffer.TYPE_FLOAT and 1 is TYPE_USHORT; the direct-array paths need all
		// four rasters pixel-interleaved, and the other three buffers are cast to bufferA's array
		// type.
		if (type0 == 4 && interleaved0 && interleaved1 && interleaved2 && interleaved3) {
			float[] pixels0 = ((DataBufferFloat)((BufferedImage)this.bufferA[1]).getRaster().getDataBuffer()).getData();
			float[] pixels3 = ((DataBufferFloat)((BufferedImage)this.bufferD[1]).getRaster().getDataBuffer()).getData();
			float[] pixels2 = ((DataBufferFloat)((BufferedImage)this.bufferC[1]).getRaster().getDataBuffer()).getData();
			float[] pixels1 = ((DataBufferFloat)((BufferedImage)this.bufferB[1]).getRaster().getDataBuffer()).getData();
			// Futures are awaited in submission order. On the first interruption or failure, every
			// future that is not yet done is cancelled and waiting stops.
			ArrayList<Future> arrayList = new ArrayList<>();
			int i = 0;
			while (i < threadCount) {
				if (this.countClipped) {
					arrayList.add(AstroPixelProcessor.tertiaryExecutor.submit(new CalibrationTask(this, rowRanges[i][0], rowRanges[i][1], pixels0, pixels1, pixels2, pixels3)));
				} else {
					arrayList.add(AstroPixelProcessor.tertiaryExecutor.submit(new CalibrationRowTask(this, rowRanges[i][0], rowRanges[i][1], pixels0, pixels1, pixels2, pixels3)));
				}
				++i;
			}
			Iterator iterator = arrayList.iterator();
			while (iterator.hasNext()) {
				Future futureObj = (Future)iterator.next();
				try {
					futureObj.get();
				}
				catch (InterruptedException | CancellationException | ExecutionException throwable) {
					Thread.currentThread().interrupt();
				}
				// This also catches an interrupt flag that was already set before get() returned
				// normally.
				if (!Thread.currentThread().isInterrupted()) continue;
				iterator = arrayList.iterator();
				while (iterator.hasNext()) {
					Future pending = (Future)iterator.next();
					if (pending == null) continue;
					if (!pending.isDone()) {
						pending.cancel(true);
					}
					pending = null;
				}
				pixels3 = null;
				pixels2 = null;
				pixels1 = null;
				pixels0 = null;
				break;
			}
		} else if (type0 == 1 && interleaved0 && interleaved1 && interleaved2 && interleaved3) {
			short[] pixels0 = ((DataBufferUShort)((BufferedImage)this.bufferA[1]).getRaster().getDataBuffer()).getData();
			short[] pixels3 = ((DataBufferUShort)((BufferedImage)this.bufferD[1]).getRaster().getDataBuffer()).getData();
			short[] pixels2 = ((DataBufferUShort)((BufferedImage)this.bufferC[1]).getRaster().getDataBuffer()).getData();
			short[] pixels1 = ((DataBufferUShort)((BufferedImage)this.bufferB[1]).getRaster().getDataBuffer()).getData();
			ArrayList<Future> arrayList = new ArrayList<>();
			int i = 0;
			while (i < threadCount) {
				if (this.countClipped) {
					arrayList.add(AstroPixelProcessor.tertiaryExecutor.submit(new RowCorrectionTask(this, rowRanges[i][0], rowRanges[i][1], pixels0, pixels1, pixels2, pixels3)));
				} else {
					arrayList.add(AstroPixelProcessor.tertiaryExecutor.submit(new CalibrationWorker2(this, rowRanges[i][0], rowRanges[i][1], pixels0, pixels1, pixels2, pixels3)));
				}
				++i;
			}
			Iterator iterator = arrayList.iterator();
			while (iterator.hasNext()) {
				Future futureObj = (Future)iterator.next();
				try {
					futureObj.get();
				}
				catch (InterruptedException | CancellationException | ExecutionException throwable) {
					Thread.currentThread().interrupt();
				}
				if (!Thread.currentThread().isInterrupted()) continue;
				iterator = arrayList.iterator();
				while (iterator.hasNext()) {
					Future pending = (Future)iterator.next();
					if (pending == null) continue;
					if (!pending.isDone()) {
						pending.cancel(true);
					}
					pending = null;
				}
				pixels3 = null;
				pixels2 = null;
				pixels1 = null;
				pixels0 = null;
				break;
			}
		} else {
			// Here the CalibrationWorker objects themselves are polled with isDone(), then read
			// with get() and cancel(), instead of the Future returned by submit().
			CalibrationWorker[] workers = new CalibrationWorker[threadCount];
			int workerIndex = 0;
			while (workerIndex < threadCount) {
				workers[workerIndex] = new CalibrationWorker(this, rowRanges[workerIndex][0], rowRanges[workerIndex][1]);
				AstroPixelProcessor.tertiaryExecutor.submit(workers[workerIndex]);
				++workerIndex;
			}
			workerIndex = 0;
			while (workerIndex < threadCount) {
				// Polls every millisecond until the worker reports done, so get() below does not
				// block.
				while (!workers[workerIndex].isDone()) {
					try {
						Thread.sleep(1L);
					}
					catch (InterruptedException interruptedException) {
						// An interrupted sleep cancels every unfinished worker, restores the
						// interrupt flag and leaves run() without waiting for the rest.
						if (workers != null) {
							int i = 0;
							while (i < threadCount) {
								if (workers[i] != null) {
									if (!workers[i].isDone()) {
										workers[i].cancel(true);
									}
									workers[i] = null;
								}
								++i;
							}
							workers = null;
						}
						Thread.currentThread().interrupt();
						return;
					}
				}
				try {
					workers[workerIndex].get();
					// Clearing finished slots lets the cleanup loop below skip workers that have
					// already completed.
					workers[workerIndex] = null;
				}
				catch (InterruptedException | CancellationException | ExecutionException throwable) {
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted()) {
					if (workers != null) {
						int i= 0;
						while (i < threadCount) {
							if (workers[i] != null) {
								if (!workers[i].isDone()) {
									workers[i].cancel(true);
								}
								workers[i] = null;
							}
							++i;
						}
						workers = null;
					}
					return;
				}
				++workerIndex;
			}
			workers = null;
		}
	}
}
