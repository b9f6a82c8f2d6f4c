/*
 * Applies flat-field correction to a source image by splitting its rows among parallel workers and
 * waiting for all of them. calibrate first reads the image geometry into shared fields and divides
 * the height into one row range per thread. It uses a float or unsigned-short worker when the
 * source data type matches and both images use pixel-interleaved sample models, and a generic
 * raster worker otherwise. Workers are submitted to the shared executor and read the same fields,
 * so those fields must be set before submission. sourceFrames is returned once all workers finish;
 * cancellation, interruption or a failed worker returns null instead.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FlatCalibrator extends SwingWorker {
	/**
	 * Index 1 of each array must hold the BufferedImage; flatFrames[5] holds the per-band scale
	 * factors.
	 */
	Object[] sourceFrames;
	Object[] flatFrames;

	/**
	 * Backing arrays of the two images. They are set only for the matching fast path and cleared
	 * once the workers finish.
	 */
	float[] sourceFloats;
	float[] flatFloats;
	short[] sourceShorts;
	short[] flatShorts;

	int width;
	int height;
	int bandCount;
	int flatBandCount;

	/**
	 * Upper limit supplied by the caller; the generic worker clamps its results to 0..maxValue.
	 */
	double maxValue;
	double[] scales;

	private static final int SHORT_MASK = 0xFFFF;


	/**
	 * The scales are read at construction, so flatFrames[5] must already hold a double[], or a
	 * ClassCastException is thrown here.
	 */
	public FlatCalibrator(Object[] inSetArray, Object[] inFlatArray, double maxValue) {
		sourceFrames = inSetArray;
		flatFrames = inFlatArray;
		scales = (double[]) flatFrames[5];
		this.maxValue = maxValue;
	}


	protected Object[] calibrate() {
		// Only the source image's data type selects the path; the layout checks below cover both
		// images.
		int dataType = ((BufferedImage) sourceFrames[1]).getRaster().getDataBuffer().getDataType();
		boolean dataIsInterleaved = ((BufferedImage) sourceFrames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
		boolean flatIsInterleaved = ((BufferedImage) flatFrames[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;

		width = ((BufferedImage) sourceFrames[1]).getSampleModel().getWidth();
		height = ((BufferedImage) sourceFrames[1]).getSampleModel().getHeight();
		bandCount = ((BufferedImage) sourceFrames[1]).getRaster().getNumBands();
		flatBandCount = ((BufferedImage) flatFrames[1]).getRaster().getNumBands();

		int totalThreads = AstroPixelProcessor.threadCount;
		// Adds one row to each share so every row is covered. For height 1000 and 8 threads each
		// range is 126 rows; the last starts at 882, and its end of 1008 is clamped to 1000. For
		// height 3 and 4 threads the last range is 3..3 and does no work.
		int totalRows = height / totalThreads + 1;
		int[][] startStop = new int[totalThreads][2];

		for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
			startStop[threadNumber][0] = threadNumber * totalRows;
			startStop[threadNumber][1] = threadNumber * totalRows + totalRows;

			if (startStop[threadNumber][1] > height) {
				startStop[threadNumber][1] = height;
			}
		}

		if ((dataType == DataBuffer.TYPE_FLOAT) && (dataIsInterleaved) && (flatIsInterleaved)) {
			// getData returns the buffer's backing array, so workers operate on the image data
			// itself rather than a copy.
			sourceFloats = ((DataBufferFloat) ((BufferedImage) sourceFrames[1]).getRaster().getDataBuffer()).getData();
			flatFloats = ((DataBufferFloat) ((BufferedImage) flatFrames[1]).getRaster().getDataBuffer()).getData();
			FlatCalibratorFloatWorker[] flatCalibratorFloatWorkers = new FlatCalibratorFloatWorker[totalThreads];

			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				flatCalibratorFloatWorkers[threadNumber] = new FlatCalibratorFloatWorker(FlatCalibrator.this, startStop[threadNumber][0], startStop[threadNumber][1]);
				AstroPixelProcessor.primaryExecutor.submit(flatCalibratorFloatWorkers[threadNumber]);
			}

			// Wait for every worker, reporting the progress of the first one
			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				// Polls every millisecond instead of blocking, so the first worker's progress can
				// be passed on while it runs.
				while (!flatCalibratorFloatWorkers[threadNumber].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// Interrupted while waiting: cancels every worker still running and
						// returns null, without reporting progress 100.
						if (flatCalibratorFloatWorkers != null) {
							for (int i = 0; i < totalThreads; i++) {
								if (flatCalibratorFloatWorkers[i] != null) {
									if (!(flatCalibratorFloatWorkers[i].isDone())) {
										flatCalibratorFloatWorkers[i].cancel(true);
									}

									flatCalibratorFloatWorkers[i] = null;
								}
							}

							flatCalibratorFloatWorkers = null;
						}

						return null;
					}

					if (threadNumber == 0) {
						// Maps the first worker's progress of 0..100 onto 0..94; at 50 this gives
						// (int) (0.05 + 47) = 47.
						setProgress((int) (0.05 + 0.94 * flatCalibratorFloatWorkers[threadNumber].getProgress()));
					}
				}

				// A failed or interrupted worker cancels this calibration; a finished worker is released.
				try {
					// The loop above has seen the worker finish, so get returns without waiting;
					// clearing the slot drops the reference to the finished worker.
					flatCalibratorFloatWorkers[threadNumber].get();
					flatCalibratorFloatWorkers[threadNumber] = null;
				} catch (InterruptedException e1) {
					cancel(true);
				} catch (ExecutionException e2) {
					cancel(true);
				} catch (CancellationException e3) {
					cancel(true);
				}

				// This is also true when the calibration was cancelled from outside during the
				// wait.
				if (isCancelled()) {
					if (flatCalibratorFloatWorkers != null) {
						for (int i = 0; i < totalThreads; i++) {
							if (flatCalibratorFloatWorkers[i] != null) {
								if (!(flatCalibratorFloatWorkers[i].isDone())) {
									flatCalibratorFloatWorkers[i].cancel(true);
								}

								flatCalibratorFloatWorkers[i] = null;
							}
						}

						flatCalibratorFloatWorkers = null;
					}

					return null;
				}
			}

			flatCalibratorFloatWorkers = null;
		} else if ((dataType == DataBuffer.TYPE_USHORT) && (dataIsInterleaved) && (flatIsInterleaved)) {
			sourceShorts = ((DataBufferUShort) ((BufferedImage) sourceFrames[1]).getRaster().getDataBuffer()).getData();
			flatShorts = ((DataBufferUShort) ((BufferedImage) flatFrames[1]).getRaster().getDataBuffer()).getData();
			FlatCalibratorShortWorker[] flatCalibratorShortWorkers = new FlatCalibratorShortWorker[totalThreads];

			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				flatCalibratorShortWorkers[threadNumber] = new FlatCalibratorShortWorker(FlatCalibrator.this, startStop[threadNumber][0], startStop[threadNumber][1]);
				AstroPixelProcessor.primaryExecutor.submit(flatCalibratorShortWorkers[threadNumber]);
			}

			// Wait for every worker, reporting the progress of the first one
			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				while (!flatCalibratorShortWorkers[threadNumber].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						if (flatCalibratorShortWorkers != null) {
							for (int i = 0; i < totalThreads; i++) {
								if (flatCalibratorShortWorkers[i] != null) {
									if (!(flatCalibratorShortWorkers[i].isDone())) {
										flatCalibratorShortWorkers[i].cancel(true);
									}

									flatCalibratorShortWorkers[i] = null;
								}
							}

							flatCalibratorShortWorkers = null;
						}

						return null;
					}

					if (threadNumber == 0) {
						setProgress((int) (0.05 + 0.94 * flatCalibratorShortWorkers[threadNumber].getProgress()));
					}
				}

				// A failed or interrupted worker cancels this calibration; a finished worker is released.
				try {
					flatCalibratorShortWorkers[threadNumber].get();
					flatCalibratorShortWorkers[threadNumber] = null;
				} catch (InterruptedException e1) {
					cancel(true);
				} catch (ExecutionException e2) {
					cancel(true);
				} catch (CancellationException e3) {
					cancel(true);
				}

				if (isCancelled()) {
					if (flatCalibratorShortWorkers != null) {
						for (int i = 0; i < totalThreads; i++) {
							if (flatCalibratorShortWorkers[i] != null) {
								if (!(flatCalibratorShortWorkers[i].isDone())) {
									flatCalibratorShortWorkers[i].cancel(true);
								}

								flatCalibratorShortWorkers[i] = null;
							}
						}

						flatCalibratorShortWorkers = null;
					}

					return null;
				}
			}

			flatCalibratorShortWorkers = null;
		} else {
			// Used for any other data type or sample layout; this path maps progress differently.
			FlatCalibratorBufferedImageWorker[] flatCalibratorBufferedImageWorkers = new FlatCalibratorBufferedImageWorker[totalThreads];

			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				flatCalibratorBufferedImageWorkers[threadNumber] = new FlatCalibratorBufferedImageWorker(FlatCalibrator.this, startStop[threadNumber][0], startStop[threadNumber][1]);
				AstroPixelProcessor.primaryExecutor.submit(flatCalibratorBufferedImageWorkers[threadNumber]);
			}

			// Wait for every worker, reporting the progress of the first one
			for (int threadNumber = 0; threadNumber < totalThreads; threadNumber++) {
				while (!flatCalibratorBufferedImageWorkers[threadNumber].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						if (flatCalibratorBufferedImageWorkers != null) {
							for (int i = 0; i < totalThreads; i++) {
								if (flatCalibratorBufferedImageWorkers[i] != null) {
									if (!(flatCalibratorBufferedImageWorkers[i].isDone())) {
										flatCalibratorBufferedImageWorkers[i].cancel(true);
									}

									flatCalibratorBufferedImageWorkers[i] = null;
								}
							}

							flatCalibratorBufferedImageWorkers = null;
						}

						return null;
					}

					if (threadNumber == 0) {
						// This path reports 30..70; at 50 the first worker gives 50 * 0.4 + 30 =
						// 50.
						setProgress((int) (flatCalibratorBufferedImageWorkers[threadNumber].getProgress() * 0.4 + 30.0));
					}
				}

				// A failed or interrupted worker cancels this calibration; a finished worker is released.
				try {
					flatCalibratorBufferedImageWorkers[threadNumber].get();
					flatCalibratorBufferedImageWorkers[threadNumber] = null;
				} catch (InterruptedException e1) {
					cancel(true);
				} catch (ExecutionException e2) {
					cancel(true);
				} catch (CancellationException e3) {
					cancel(true);
				}

				if (isCancelled()) {
					if (flatCalibratorBufferedImageWorkers != null) {
						for (int i = 0; i < totalThreads; i++) {
							if (flatCalibratorBufferedImageWorkers[i] != null) {
								if (!(flatCalibratorBufferedImageWorkers[i].isDone())) {
									flatCalibratorBufferedImageWorkers[i].cancel(true);
								}

								flatCalibratorBufferedImageWorkers[i] = null;
							}
						}

						flatCalibratorBufferedImageWorkers = null;
					}

					return null;
				}
			}

			flatCalibratorBufferedImageWorkers = null;
		}

		// Drops the array references so this object no longer keeps the image data reachable.
		sourceFloats = null;
		flatFloats = null;
		sourceShorts = null;
		flatShorts = null;

		// Reached only when every worker finished without failure or cancellation.
		setProgress(100);
		return sourceFrames;
	}


	/**
	 * Runs on the event thread. get rethrows an exception from calibrate as an ExecutionException,
	 * which is shown via ModuleErrorDialog; cancellation is ignored.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
			// Nothing to do
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("FlatCalibrator"));
		} catch (CancellationException consumed) {
			// Ignored, nothing to do
		}
	}


	/**
	 * Runs calibrate off the event thread; its return value becomes the result of get.
	 */
	@Override
	protected Object doInBackground() {
		return calibrate();
	}
}
