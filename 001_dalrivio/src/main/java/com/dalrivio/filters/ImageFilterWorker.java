/*
 * Runs one image-filter job off the event thread. The constructor stores the settings. process()
 * then derives scales, builds an optional kernel and buffer, and splits the rows of images[1] into
 * one slice per thread. It runs one or two passes of per-slice worker objects on
 * AstroPixelProcessor.primaryExecutor. The band count and the saturate, useLuminance,
 * contrastAmount and sharpenRadius settings decide which worker classes run; each worker gets this
 * and a row range, so the fields set here are the state they share. Each pass is joined before the
 * next pass starts. Cancellation, interruption or a worker failure cancels this worker and any
 * unfinished workers and ends process() early; done() reports failures and drops the image, kernel
 * and buffer references.
 */
package com.dalrivio.filters;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.kernels.GaussianKernels;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker. doInBackground hands back process()'s null, and done() only checks whether the
 * run failed, so no typed result or interim chunks are published.
 */
public class ImageFilterWorker extends SwingWorker {
	/**
	 * process() reads height, width and band count from entry 1 and casts it to BufferedImage. The
	 * array needs at least two entries, and entry 1 must be a BufferedImage, or process() throws
	 * before any worker is submitted. The reference is set to null once the job ends.
	 */
	Object images[];
	/**
	 * inputMin and inputMax only enter this class through inputScale; with range they set how wide
	 * a span of input values one output step covers.
	 */
	double inputMin;
	double inputMax;
	double range, gamma;
	/**
	 * Here these two values only feed saturationFactor, and only when saturate is true.
	 */
	double chromaScale, chromaOffset;
	double strength;
	/**
	 * A nonzero radius makes process() build the kernel and workBuffer. When saturate is set, it
	 * also selects the two-pass paths. Zero leaves kernel null and kernelSize and kernelRadius at
	 * 0.
	 */
	private double sharpenRadius;
	/**
	 * Only consulted for images with more than one band and saturate set. There it chooses the
	 * DDPSaturation worker classes over the plain DDP ones.
	 */
	private boolean useLuminance;
	double midtoneAmount;
	/**
	 * applyCurve maps every input at or below this value to 0.
	 */
	private double threshold;
	double sharpenAmount;
	/**
	 * Stored multiplied by 100000 (see the constructor). Zero stays zero, and that zero test is
	 * what picks the worker classes without contrast.
	 */
	double contrastAmount;

	/**
	 * These three fields stay 0 until process() reads them from images[1]. Anything that reads
	 * them earlier sees zero.
	 */
	int height;
	int width;
	int bands;

	/**
	 * Filled in by process() before any worker is submitted, so every slice sees the same values.
	 */
	double inputScale;
	double outputScale;
	double saturationFactor;

	/**
	 * Set from GaussianKernels.createKernel(sharpenRadius) only when sharpenRadius is nonzero.
	 * kernelSize is its outer length, and kernelRadius is (kernelSize - 1) / 2, so a kernel of
	 * length 7 gives radius 3.
	 */
	double[][] kernel;
	int kernelSize;
	int kernelRadius;

	/**
	 * True exactly when sharpenAmount is nonzero. process() picks passes by sharpenRadius instead,
	 * so the two settings are tested independently.
	 */
	boolean sharpening;
	private boolean saturate;
	/**
	 * Indexed [band][row][column] and allocated in process() only when sharpenRadius is nonzero.
	 * Both process() and done() set it back to null.
	 */
	float[][][] workBuffer;

	/**
	 * Inputs at or above this fraction get the extra highlight roll-off in applyCurve.
	 */
	private static final double highLightsFraction = 0.75;
	/**
	 * Equals 1 / (1 - 0.75) = 4. It scales (inputValue - 0.75), which runs from 0 to 0.25, onto 0
	 * to 1 across the highlight band.
	 */
	private static final double div = 1.0 / (1.0 - highLightsFraction);

	/**
	 * Only copies settings and computes the flag and scaled contrast. No image is read here, and
	 * every value that depends on the image waits for process().
	 */
	public ImageFilterWorker(Object images[], boolean saturate, double inputMin, double inputMax,
			double range, double gamma, double chromaScale, double chromaOffset, double strength,
			double sharpenRadius, boolean useLuminance, double midtoneAmount, double threshold,
			double sharpenAmount, double contrastAmount) {

		super();
		this.saturate = saturate;
		this.images = images;
		this.inputMin = inputMin;
		this.inputMax = inputMax;
		this.range = range;
		this.gamma = gamma;
		this.chromaScale = chromaScale;
		this.chromaOffset = chromaOffset;
		this.strength = strength;
		this.sharpenRadius = sharpenRadius;
		this.useLuminance = useLuminance;
		this.midtoneAmount = midtoneAmount;
		this.threshold = threshold;
		this.sharpenAmount = sharpenAmount;

		// Both zero and negative zero compare equal to 0.0 here, so either one leaves sharpening
		// false.
		if (sharpenAmount != 0.) {
			sharpening = true;
		} else {
			sharpening = false;
		}
		// An input of 0.0 stays 0 after scaling; 0.5 becomes 50000.0. Every contrast branch in
		// process() tests this scaled value against 0.
		this.contrastAmount = 100000 * contrastAmount;
	}

	/**
	 * exp(ln x times y) equals x to the power y for positive x; for example, power(8, 1.0 / 3) is
	 * about 2. For x = 0 and positive y, ln gives -Infinity, and exp of that is 0. Negative x
	 * gives NaN.
	 */
	static double power(double x, double y) {
		return Math.exp(Math.log(x) * y);
	}

	/**
	 * A no-argument overload, not the SwingWorker process(List) chunk callback. It runs on the
	 * background thread, splits rows across AstroPixelProcessor.primaryExecutor and joins every slice
	 * before returning. Always returns null.
	 */
	protected Void process() {
		int rowsPerCore;
		int workerIndexes[][];
		int numThreads;

		// A job cancelled before it starts returns here without reading images or touching
		// progress.
		if (isCancelled()) {
			return null;
		}

		// Math.min(1, 100) is 1, so progress starts at 1. The single-pass paths then report 5 to
		// 95, the two-pass paths report 5 to 35 and then 35 to 95, and the normal end sets 100.
		setProgress(Math.min(1, 100));

		// images[1] supplies the whole geometry. Every worker receives this and its own row range,
		// so these must be set before the first submit below.
		height = ((BufferedImage) images[1]).getHeight();
		width = ((BufferedImage) images[1]).getWidth();
		bands = ((BufferedImage) images[1]).getRaster().getNumBands();

		// With inputMin 0, inputMax 1 and range 65535, the result is 1/65535. A range of 0 makes
		// this a division by zero, which gives Infinity or NaN in double arithmetic.
		inputScale = (inputMax - inputMin) / range;
		// power(range, 1/gamma) / range, rounded through float. With range 256 and gamma 2: power
		// gives 16, and 16 / 256 = 0.0625. A gamma of 0 turns the exponent into Infinity.
		outputScale = (float) power(range, 1. / gamma) / range;
		// With range 100, chromaOffset 10 and chromaScale 20: (100 - 10) times (100 + 20) / 100 =
		// 108. When saturate is false, the field keeps its earlier value (0 on a new instance).
		if (saturate)
			saturationFactor = (range - chromaOffset) * (range + chromaScale) / range;

		// The buffer holds bands times height times width floats. A 3-band 6000 by 4000 image
		// needs 72 million floats, about 288 MB, in addition to the image itself.
		if (sharpenRadius != 0) {
			workBuffer = new float[bands][height][width];
			kernel = GaussianKernels.createKernel(sharpenRadius);
			kernelSize = kernel.length;
			kernelRadius = (kernelSize - 1) / 2;
		}

		// threadCount must be positive. Zero throws ArithmeticException at the integer division on
		// the next line, and a negative count fails when the array is created.
		numThreads = AstroPixelProcessor.threadCount;
		// The +1 makes numThreads times rowsPerCore at least height, so the slices cover every
		// row. With height 1000 and 8 threads, rowsPerCore is 126 and the slices are 0 to 126, 126
		// to 252, and so on up to 882 to 1008.
		rowsPerCore = (height / numThreads) + 1;
		workerIndexes = new int[numThreads][2];

		// A second cancellation check comes after the setup work and before any worker is created.
		if (isCancelled()) {
			return null;
		}
		// Each slice covers rows from its start (inclusive) to its end (exclusive), clamped to
		// height. With height 10 and 8 threads, rowsPerCore is 2. Slice 4 is 8 to 10, slice 5 is
		// clamped to 10 to 10, and slices 6 and 7 are also 10 to 10, so those workers get empty
		// ranges.
		for (int i = 0; i < numThreads; i++) {
			workerIndexes[i][0] = i * rowsPerCore;
			workerIndexes[i][1] = (i * rowsPerCore) + rowsPerCore;

			if (workerIndexes[i][0] > height) {
				workerIndexes[i][0] = height;
			}
			if (workerIndexes[i][1] > height) {
				workerIndexes[i][1] = height;
			}
		}

		// Only one or two of these arrays are filled in a run. Which ones depends on the branch
		// taken below, and the rest stay unassigned.
		DDPFilterWorker[] ddpWorkers;
		DDPSharpenFilterWorker[] ddpSharpenWorkers;
		DDPContrastFilterWorker[] ddpContrastWorkers;
		DDPSharpenContrastFilterWorker[] ddpSharpenContrastWorkers;

		BWYFilterWorker[] bwyWorkers;
		BWYArrayFilterWorker[] bwyArrayWorkers;

		DDPSaturationFilterWorker[] ddpSaturationWorkers;
		DDPSaturationContrastFilterWorker[] ddpSaturationContrastWorkers;
		DDPSaturationSharpenFilterWorker[] ddpSaturationSharpenWorkers;
		DDPSaturationContrastSharpenFilterWorker[] ddpSaturationContrastSharpenWorkers;

		// A single band goes here; every other band count goes to the multi-band branch. The two
		// branches differ only in that the multi-band one can use the DDPSaturation classes.
		if (bands == 1) { // greyscale

				// Without saturate, BWYFilterWorker runs as the only pass, whatever the contrast
				// and sharpen settings are.
				if (!saturate) {
					// Every slice is submitted before any is waited on, so the slices can run at
					// the same time on the executor.
					bwyWorkers = new BWYFilterWorker[numThreads];
					for (int i = 0; i < numThreads; i++) {
						bwyWorkers[i] = new BWYFilterWorker(this, workerIndexes[i][0], workerIndexes[i][1]);
						AstroPixelProcessor.primaryExecutor.submit(bwyWorkers[i]);
					}

					// Slices are joined in index order. Each one is polled every 1 ms instead of
					// blocking in get(), so a cancellation of this worker is seen while waiting.
					// An interrupted sleep is ignored and polling goes on.
					for (int i = 0; i < numThreads; i++) {
						while (!bwyWorkers[i].isDone()) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ex) {
							}

							// Only slice 0 drives the bar, mapped onto 5 to 95. Slice progress 50
							// gives 50 times 0.9 + 5 = 50. Once slice 0 is joined, the bar holds
							// still while later slices finish.
							if (i == 0)
								setProgress((int) ((bwyWorkers[i].getProgress() * 0.90) + 5.));
							// On cancellation, each unfinished slice is cancelled with
							// interruption and every slot is nulled. The early return skips the
							// final progress update and the field clearing at the end, which
							// done() clears instead.
							if (isCancelled()) {
								if (bwyWorkers != null) {
									for (int j = 0; j < bwyWorkers.length; j++) {
										if (bwyWorkers[j] != null) {
											if (!bwyWorkers[j].isDone()) {
												bwyWorkers[j].cancel(true);
											}
											bwyWorkers[j] = null;
										}
									}
									bwyWorkers = null;
								}
								return null;
							}
						}

						// isDone is already true, so get() returns at once. It rethrows what the
						// slice threw, wrapped in ExecutionException, or CancellationException if
						// the slice was cancelled.
						try {
							bwyWorkers[i].get();
							bwyWorkers[i] = null;
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							// A slice failure is shown with the name of the slice class. Then this
							// worker cancels itself, so the check below stops the slices that are
							// still running.
							ModuleErrorDialog.showModuleError(e, (new String("BWYFilterWorker")));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}

						// The same cleanup runs after each join. Without it, a failure caught
						// above would leave the remaining slices running while the loop waited on
						// them.
						if (isCancelled()) {
							if (bwyWorkers != null) {
								for (int j = 0; j < bwyWorkers.length; j++) {
									if (bwyWorkers[j] != null) {
										if (!bwyWorkers[j].isDone()) {
											bwyWorkers[j].cancel(true);
										}
										bwyWorkers[j] = null;
									}
								}
								bwyWorkers = null;
							}
							return null;
						}
					}
				} else {
					// The settings select among the greyscale saturate paths: contrast plus
					// sharpening, contrast only, sharpening only, or neither.
					if (contrastAmount != 0) {
						if (sharpenRadius != 0) {
							// First of two passes: BWYArrayFilterWorker runs over every slice and
							// is fully joined before the second pass is created.
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									// The first pass maps slice 0's progress onto 5 to 35; slice
									// progress 100 gives 35.
									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									// The join and failure handling are the same as in the
									// single-pass loop. A failure here cancels this worker, so the
									// second pass is never submitted.
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSharpenContrastWorkers = new DDPSharpenContrastFilterWorker[numThreads];
							// The second pass is submitted only after every first-pass slice has
							// been joined, so no DDPSharpenContrastFilterWorker slice starts while
							// a first-pass slice is still running.
							for (int i = 0; i < numThreads; i++) {
								ddpSharpenContrastWorkers[i] = new DDPSharpenContrastFilterWorker(this,
										workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSharpenContrastWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSharpenContrastWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										// The second pass continues the bar from 35 to 95. Slice
										// progress 50 gives 50 times 0.6 + 35 = 65.
										setProgress((int) ((ddpSharpenContrastWorkers[i].getProgress() * 0.60) + 35.));
									}
									if (isCancelled()) {
										if (ddpSharpenContrastWorkers != null) {
											for (int j = 0; j < ddpSharpenContrastWorkers.length; j++) {
												if (ddpSharpenContrastWorkers[j] != null) {
													if (!ddpSharpenContrastWorkers[j].isDone()) {
														ddpSharpenContrastWorkers[j].cancel(true);
													}
													ddpSharpenContrastWorkers[j] = null;
												}
											}
											ddpSharpenContrastWorkers = null;
										}
										return null;
									}
								}
								try {
									// Same join contract as the first pass. ExecutionException is
									// reported under the second-pass class name before this worker
									// cancels itself.
									ddpSharpenContrastWorkers[i].get();
									ddpSharpenContrastWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSharpenContrastFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSharpenContrastWorkers != null) {
										for (int j = 0; j < ddpSharpenContrastWorkers.length; j++) {
											if (ddpSharpenContrastWorkers[j] != null) {
												if (!ddpSharpenContrastWorkers[j].isDone()) {
													ddpSharpenContrastWorkers[j].cancel(true);
												}
												ddpSharpenContrastWorkers[j] = null;
											}
										}
										ddpSharpenContrastWorkers = null;
									}
									return null;
								}
							}
						} else {
							// Contrast without sharpening: DDPContrastFilterWorker runs as the
							// single pass, reporting 5 to 95. kernel and workBuffer were not
							// built, because sharpenRadius is 0.
							ddpContrastWorkers = new DDPContrastFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpContrastWorkers[i] = new DDPContrastFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpContrastWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpContrastWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((ddpContrastWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpContrastWorkers != null) {
											for (int j = 0; j < ddpContrastWorkers.length; j++) {
												if (ddpContrastWorkers[j] != null) {
													if (!ddpContrastWorkers[j].isDone()) {
														ddpContrastWorkers[j].cancel(true);
													}
													ddpContrastWorkers[j] = null;
												}
											}
											ddpContrastWorkers = null;
										}
										return null;
									}
								}

								try {
									// The join and failure handling match the other single-pass
									// loops.
									ddpContrastWorkers[i].get();
									ddpContrastWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPContrastFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpContrastWorkers != null) {
										for (int j = 0; j < ddpContrastWorkers.length; j++) {
											if (ddpContrastWorkers[j] != null) {
												if (!ddpContrastWorkers[j].isDone()) {
													ddpContrastWorkers[j].cancel(true);
												}
												ddpContrastWorkers[j] = null;
											}
										}
										ddpContrastWorkers = null;
									}
									return null;
								}
							}
						}
					} else {
						// Sharpening without contrast: BWYArrayFilterWorker runs first, then
						// DDPSharpenFilterWorker.
						if (sharpenRadius != 0.) {
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSharpenWorkers = new DDPSharpenFilterWorker[numThreads];
							// DDPSharpenFilterWorker slices reuse the same row ranges as the first
							// pass. They are submitted only after all first-pass slices have been
							// joined.
							for (int i = 0; i < numThreads; i++) {
								ddpSharpenWorkers[i] = new DDPSharpenFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSharpenWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSharpenWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										// Second pass progress spans 35 to 95.
										setProgress((int) ((ddpSharpenWorkers[i].getProgress() * 0.60) + 35.));
									}
									if (isCancelled()) {
										if (ddpSharpenWorkers != null) {
											for (int j = 0; j < ddpSharpenWorkers.length; j++) {
												if (ddpSharpenWorkers[j] != null) {
													if (!ddpSharpenWorkers[j].isDone()) {
														ddpSharpenWorkers[j].cancel(true);
													}
													ddpSharpenWorkers[j] = null;
												}
											}
											ddpSharpenWorkers = null;
										}
										return null;
									}
								}
								try {
									ddpSharpenWorkers[i].get();
									ddpSharpenWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSharpenFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSharpenWorkers != null) {
										for (int j = 0; j < ddpSharpenWorkers.length; j++) {
											if (ddpSharpenWorkers[j] != null) {
												if (!ddpSharpenWorkers[j].isDone()) {
													ddpSharpenWorkers[j].cancel(true);
												}
												ddpSharpenWorkers[j] = null;
											}
										}
										ddpSharpenWorkers = null;
									}
									return null;
								}
							}
						} else {
							// Neither contrast nor sharpening: DDPFilterWorker runs as the single
							// pass, reporting 5 to 95.
							ddpWorkers = new DDPFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpWorkers[i] = new DDPFilterWorker(this, workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0)
										setProgress((int) ((ddpWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpWorkers != null) {
											for (int j = 0; j < ddpWorkers.length; j++) {
												if (ddpWorkers[j] != null) {
													if (!ddpWorkers[j].isDone()) {
														ddpWorkers[j].cancel(true);
													}
													ddpWorkers[j] = null;
												}
											}
											ddpWorkers = null;
										}
										return null;
									}
								}
								try {
									// Same join contract as the other loops. A failure is reported
									// as DDPFilterWorker and ends the run through the check below.
									ddpWorkers[i].get();
									ddpWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e, (new String("DDPFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpWorkers != null) {
										for (int j = 0; j < ddpWorkers.length; j++) {
											if (ddpWorkers[j] != null) {
												if (!ddpWorkers[j].isDone()) {
													ddpWorkers[j].cancel(true);
												}
												ddpWorkers[j] = null;
											}
										}
										ddpWorkers = null;
									}
									return null;
								}
							}
						}
					}
				}
			
		} else { // multi band images
			// Multi-band images without saturate use the same single BWYFilterWorker pass as
			// greyscale.
			if (!saturate) {
				bwyWorkers = new BWYFilterWorker[numThreads];
				for (int i = 0; i < numThreads; i++) {
					bwyWorkers[i] = new BWYFilterWorker(this, workerIndexes[i][0], workerIndexes[i][1]);
					AstroPixelProcessor.primaryExecutor.submit(bwyWorkers[i]);
				}

				for (int i = 0; i < numThreads; i++) {
					while (!bwyWorkers[i].isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {
						}

						if (i == 0)
							setProgress((int) ((bwyWorkers[i].getProgress() * 0.90) + 5.));
						if (isCancelled()) {
							if (bwyWorkers != null) {
								for (int j = 0; j < bwyWorkers.length; j++) {
									if (bwyWorkers[j] != null) {
										if (!bwyWorkers[j].isDone()) {
											bwyWorkers[j].cancel(true);
										}
										bwyWorkers[j] = null;
									}
								}
								bwyWorkers = null;
							}
							return null;
						}
					}

					try {
						// The join, report and cancel steps match the greyscale BWYFilterWorker
						// loop.
						bwyWorkers[i].get();
						bwyWorkers[i] = null;
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(e, (new String("BWYFilterWorker")));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}

					if (isCancelled()) {
						if (bwyWorkers != null) {
							for (int j = 0; j < bwyWorkers.length; j++) {
								if (bwyWorkers[j] != null) {
									if (!bwyWorkers[j].isDone()) {
										bwyWorkers[j].cancel(true);
									}
									bwyWorkers[j] = null;
								}
							}
							bwyWorkers = null;
						}
						return null;
					}
				}
			} else {
				// useLuminance matters only here. When set, the DDPSaturation worker classes
				// replace the DDP ones; the branch below it uses the same four DDP classes as the
				// greyscale saturate path.
				if (useLuminance) {
					if (contrastAmount != 0) {
						if (sharpenRadius != 0) {
							// Contrast plus sharpening with luminance: a BWYArrayFilterWorker pass
							// first, then DDPSaturationContrastSharpenFilterWorker.
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									// A failure in this first pass cancels this worker before the
									// second pass is created.
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSaturationContrastSharpenWorkers = new DDPSaturationContrastSharpenFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								// The second pass starts only after every first-pass slice has
								// been joined above. It covers the same row ranges.
								ddpSaturationContrastSharpenWorkers[i] = new DDPSaturationContrastSharpenFilterWorker(
										this, workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSaturationContrastSharpenWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSaturationContrastSharpenWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										// Second pass progress: slice progress 100 gives 100 times
										// 0.6 + 35 = 95.
										setProgress((int) ((ddpSaturationContrastSharpenWorkers[i].getProgress() * 0.60)
												+ 35.));
									}
									if (isCancelled()) {
										if (ddpSaturationContrastSharpenWorkers != null) {
											for (int j = 0; j < ddpSaturationContrastSharpenWorkers.length; j++) {
												if (ddpSaturationContrastSharpenWorkers[j] != null) {
													if (!ddpSaturationContrastSharpenWorkers[j].isDone()) {
														ddpSaturationContrastSharpenWorkers[j].cancel(true);
													}
													ddpSaturationContrastSharpenWorkers[j] = null;
												}
											}
											ddpSaturationContrastSharpenWorkers = null;
										}
										return null;
									}
								}

								try {
									ddpSaturationContrastSharpenWorkers[i].get();
									ddpSaturationContrastSharpenWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSaturationContrastSharpenFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSaturationContrastSharpenWorkers != null) {
										for (int j = 0; j < ddpSaturationContrastSharpenWorkers.length; j++) {
											if (ddpSaturationContrastSharpenWorkers[j] != null) {
												if (!ddpSaturationContrastSharpenWorkers[j].isDone()) {
													ddpSaturationContrastSharpenWorkers[j].cancel(true);
												}
												ddpSaturationContrastSharpenWorkers[j] = null;
											}
										}
										ddpSaturationContrastSharpenWorkers = null;
									}
									return null;
								}
							}
						} else {
							// Contrast without sharpening, with luminance:
							// DDPSaturationContrastFilterWorker runs alone, reporting 5 to 95.
							ddpSaturationContrastWorkers = new DDPSaturationContrastFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpSaturationContrastWorkers[i] = new DDPSaturationContrastFilterWorker(this,
										workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSaturationContrastWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSaturationContrastWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0)
										setProgress((int) ((ddpSaturationContrastWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpSaturationContrastWorkers != null) {
											for (int j = 0; j < ddpSaturationContrastWorkers.length; j++) {
												if (ddpSaturationContrastWorkers[j] != null) {
													if (!ddpSaturationContrastWorkers[j].isDone()) {
														ddpSaturationContrastWorkers[j].cancel(true);
													}
													ddpSaturationContrastWorkers[j] = null;
												}
											}
											ddpSaturationContrastWorkers = null;
										}
										return null;
									}
								}
								try {
									// Same join contract as the other single-pass loops.
									ddpSaturationContrastWorkers[i].get();
									ddpSaturationContrastWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSaturationContrastFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSaturationContrastWorkers != null) {
										for (int j = 0; j < ddpSaturationContrastWorkers.length; j++) {
											if (ddpSaturationContrastWorkers[j] != null) {
												if (!ddpSaturationContrastWorkers[j].isDone()) {
													ddpSaturationContrastWorkers[j].cancel(true);
												}
												ddpSaturationContrastWorkers[j] = null;
											}
										}
										ddpSaturationContrastWorkers = null;
									}
									return null;
								}
							}
						}
					} else {
						if (sharpenRadius != 0.) {
							// Sharpening without contrast, with luminance: BWYArrayFilterWorker
							// runs first, then DDPSaturationSharpenFilterWorker.
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSaturationSharpenWorkers = new DDPSaturationSharpenFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								// These second-pass slices are created only once the loop above
								// has joined all first-pass slices without cancellation.
								ddpSaturationSharpenWorkers[i] = new DDPSaturationSharpenFilterWorker(this,
										workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSaturationSharpenWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSaturationSharpenWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										setProgress((int) ((ddpSaturationSharpenWorkers[i].getProgress() * 0.60) + 35.));
									}
									if (isCancelled()) {
										if (ddpSaturationSharpenWorkers != null) {
											for (int j = 0; j < ddpSaturationSharpenWorkers.length; j++) {
												if (ddpSaturationSharpenWorkers[j] != null) {
													if (!ddpSaturationSharpenWorkers[j].isDone()) {
														ddpSaturationSharpenWorkers[j].cancel(true);
													}
													ddpSaturationSharpenWorkers[j] = null;
												}
											}
											ddpSaturationSharpenWorkers = null;
										}
										return null;
									}
								}
								try {
									// A failure here is reported under
									// DDPSaturationSharpenFilterWorker, and the run then stops
									// through the cancellation check.
									ddpSaturationSharpenWorkers[i].get();
									ddpSaturationSharpenWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSaturationSharpenFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSaturationSharpenWorkers != null) {
										for (int j = 0; j < ddpSaturationSharpenWorkers.length; j++) {
											if (ddpSaturationSharpenWorkers[j] != null) {
												if (!ddpSaturationSharpenWorkers[j].isDone()) {
													ddpSaturationSharpenWorkers[j].cancel(true);
												}
												ddpSaturationSharpenWorkers[j] = null;
											}
										}
										ddpSaturationSharpenWorkers = null;
									}
									return null;
								}
							}
						} else {
							// With luminance but no contrast or sharpening,
							// DDPSaturationFilterWorker is the single pass.
							ddpSaturationWorkers = new DDPSaturationFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpSaturationWorkers[i] = new DDPSaturationFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSaturationWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSaturationWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0)
										setProgress((int) ((ddpSaturationWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpSaturationWorkers != null) {
											for (int j = 0; j < ddpSaturationWorkers.length; j++) {
												if (ddpSaturationWorkers[j] != null) {
													if (!ddpSaturationWorkers[j].isDone()) {
														ddpSaturationWorkers[j].cancel(true);
													}
													ddpSaturationWorkers[j] = null;
												}
											}
											ddpSaturationWorkers = null;
										}
										return null;
									}
								}
								try {
									// Same join contract as the other single-pass loops.
									ddpSaturationWorkers[i].get();
									ddpSaturationWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSaturationFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSaturationWorkers != null) {
										for (int j = 0; j < ddpSaturationWorkers.length; j++) {
											if (ddpSaturationWorkers[j] != null) {
												if (!ddpSaturationWorkers[j].isDone()) {
													ddpSaturationWorkers[j].cancel(true);
												}
												ddpSaturationWorkers[j] = null;
											}
										}
										ddpSaturationWorkers = null;
									}
									return null;
								}
							}
						}
					}
				} else {
					// Multi-band without luminance uses the same worker classes and progress bands
					// as the greyscale saturate path.
					if (contrastAmount != 0) {
						if (sharpenRadius != 0) {
							// Contrast plus sharpening: BWYArrayFilterWorker runs first, then
							// DDPSharpenContrastFilterWorker.
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSharpenContrastWorkers = new DDPSharpenContrastFilterWorker[numThreads];
							// Second pass over the same row ranges, started only after the first
							// pass is fully joined.
							for (int i = 0; i < numThreads; i++) {
								ddpSharpenContrastWorkers[i] = new DDPSharpenContrastFilterWorker(this,
										workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSharpenContrastWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSharpenContrastWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										setProgress((int) ((ddpSharpenContrastWorkers[i].getProgress() * 0.60) + 35.));
									}
									if (isCancelled()) {
										if (ddpSharpenContrastWorkers != null) {
											for (int j = 0; j < ddpSharpenContrastWorkers.length; j++) {
												if (ddpSharpenContrastWorkers[j] != null) {
													if (!ddpSharpenContrastWorkers[j].isDone()) {
														ddpSharpenContrastWorkers[j].cancel(true);
													}
													ddpSharpenContrastWorkers[j] = null;
												}
											}
											ddpSharpenContrastWorkers = null;
										}
										return null;
									}
								}
								try {
									ddpSharpenContrastWorkers[i].get();
									ddpSharpenContrastWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSharpenContrastFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSharpenContrastWorkers != null) {
										for (int j = 0; j < ddpSharpenContrastWorkers.length; j++) {
											if (ddpSharpenContrastWorkers[j] != null) {
												if (!ddpSharpenContrastWorkers[j].isDone()) {
													ddpSharpenContrastWorkers[j].cancel(true);
												}
												ddpSharpenContrastWorkers[j] = null;
											}
										}
										ddpSharpenContrastWorkers = null;
									}
									return null;
								}
							}
						} else {
							// Contrast only: DDPContrastFilterWorker runs as the single pass.
							ddpContrastWorkers = new DDPContrastFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpContrastWorkers[i] = new DDPContrastFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpContrastWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpContrastWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((ddpContrastWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpContrastWorkers != null) {
											for (int j = 0; j < ddpContrastWorkers.length; j++) {
												if (ddpContrastWorkers[j] != null) {
													if (!ddpContrastWorkers[j].isDone()) {
														ddpContrastWorkers[j].cancel(true);
													}
													ddpContrastWorkers[j] = null;
												}
											}
											ddpContrastWorkers = null;
										}
										return null;
									}
								}

								try {
									ddpContrastWorkers[i].get();
									ddpContrastWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPContrastFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpContrastWorkers != null) {
										for (int j = 0; j < ddpContrastWorkers.length; j++) {
											if (ddpContrastWorkers[j] != null) {
												if (!ddpContrastWorkers[j].isDone()) {
													ddpContrastWorkers[j].cancel(true);
												}
												ddpContrastWorkers[j] = null;
											}
										}
										ddpContrastWorkers = null;
									}
									return null;
								}
							}
						}
					} else {
						if (sharpenRadius != 0.) {
							// Sharpening only: BWYArrayFilterWorker runs first, then
							// DDPSharpenFilterWorker.
							bwyArrayWorkers = new BWYArrayFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								bwyArrayWorkers[i] = new BWYArrayFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(bwyArrayWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!bwyArrayWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}

									if (i == 0)
										setProgress((int) ((bwyArrayWorkers[i].getProgress() * 0.30) + 5.));
									if (isCancelled()) {
										if (bwyArrayWorkers != null) {
											for (int j = 0; j < bwyArrayWorkers.length; j++) {
												if (bwyArrayWorkers[j] != null) {
													if (!bwyArrayWorkers[j].isDone()) {
														bwyArrayWorkers[j].cancel(true);
													}
													bwyArrayWorkers[j] = null;
												}
											}
											bwyArrayWorkers = null;
										}
										return null;
									}
								}

								try {
									bwyArrayWorkers[i].get();
									bwyArrayWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("BWYArrayFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (bwyArrayWorkers != null) {
										for (int j = 0; j < bwyArrayWorkers.length; j++) {
											if (bwyArrayWorkers[j] != null) {
												if (!bwyArrayWorkers[j].isDone()) {
													bwyArrayWorkers[j].cancel(true);
												}
												bwyArrayWorkers[j] = null;
											}
										}
										bwyArrayWorkers = null;
									}
									return null;
								}
							}
							// end of sharpen array worker

							ddpSharpenWorkers = new DDPSharpenFilterWorker[numThreads];
							// Second pass, submitted only after every BWYArrayFilterWorker slice
							// has finished.
							for (int i = 0; i < numThreads; i++) {
								ddpSharpenWorkers[i] = new DDPSharpenFilterWorker(this, workerIndexes[i][0],
										workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpSharpenWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpSharpenWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0) {
										setProgress((int) ((ddpSharpenWorkers[i].getProgress() * 0.60) + 35.));
									}
									if (isCancelled()) {
										if (ddpSharpenWorkers != null) {
											for (int j = 0; j < ddpSharpenWorkers.length; j++) {
												if (ddpSharpenWorkers[j] != null) {
													if (!ddpSharpenWorkers[j].isDone()) {
														ddpSharpenWorkers[j].cancel(true);
													}
													ddpSharpenWorkers[j] = null;
												}
											}
											ddpSharpenWorkers = null;
										}
										return null;
									}
								}
								try {
									ddpSharpenWorkers[i].get();
									ddpSharpenWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e,
											(new String("DDPSharpenFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpSharpenWorkers != null) {
										for (int j = 0; j < ddpSharpenWorkers.length; j++) {
											if (ddpSharpenWorkers[j] != null) {
												if (!ddpSharpenWorkers[j].isDone()) {
													ddpSharpenWorkers[j].cancel(true);
												}
												ddpSharpenWorkers[j] = null;
											}
										}
										ddpSharpenWorkers = null;
									}
									return null;
								}
							}
						} else {
							// Neither contrast nor sharpening: DDPFilterWorker runs as the single
							// pass.
							ddpWorkers = new DDPFilterWorker[numThreads];
							for (int i = 0; i < numThreads; i++) {
								ddpWorkers[i] = new DDPFilterWorker(this, workerIndexes[i][0], workerIndexes[i][1]);
								AstroPixelProcessor.primaryExecutor.submit(ddpWorkers[i]);
							}

							for (int i = 0; i < numThreads; i++) {
								while (!ddpWorkers[i].isDone()) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException ex) {
									}
									if (i == 0)
										setProgress((int) ((ddpWorkers[i].getProgress() * 0.90) + 5.));
									if (isCancelled()) {
										if (ddpWorkers != null) {
											for (int j = 0; j < ddpWorkers.length; j++) {
												if (ddpWorkers[j] != null) {
													if (!ddpWorkers[j].isDone()) {
														ddpWorkers[j].cancel(true);
													}
													ddpWorkers[j] = null;
												}
											}
											ddpWorkers = null;
										}
										return null;
									}
								}
								try {
									ddpWorkers[i].get();
									ddpWorkers[i] = null;
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									ModuleErrorDialog.showModuleError(e, (new String("DDPFilterWorker")));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}

								if (isCancelled()) {
									if (ddpWorkers != null) {
										for (int j = 0; j < ddpWorkers.length; j++) {
											if (ddpWorkers[j] != null) {
												if (!ddpWorkers[j].isDone()) {
													ddpWorkers[j].cancel(true);
												}
												ddpWorkers[j] = null;
											}
										}
										ddpWorkers = null;
									}
									return null;
								}
							}
						}
					}
				}
			}
		}
		
		// Reached only when every pass was joined without a cancellation return. The references
		// are dropped so the image, kernel and buffer can be collected. A worker that still held
		// this would now see nulls, but every slice has been joined by this point.
		images = null;
		kernel = null;
		workBuffer = null;
		// A last check, so a cancellation that arrives after the final join leaves the bar short
		// of 100.
		if (isCancelled()) {
			return null;
		}
		// Math.min(100, 100) is 100, which marks the job complete.
		setProgress(Math.min(100, 100));

		// The result is always null; callers learn of completion through the progress value and
		// done().
		return null;
	}

	/**
	 * SwingWorker runs this on the event dispatch thread after doInBackground has returned,
	 * including after cancellation.
	 */
	@Override
	public void done() {
		// The outcome of doInBackground is read and discarded; an execution failure is reported,
		// while interruption and cancellation end here without further action.
		try {
			get();
		} catch (ExecutionException ex) {
			// Here the failure came from this worker's own background run rather than from a
			// slice, so the dialog names ImageFilterWorker.
			ModuleErrorDialog.showModuleError(ex, (new String("ImageFilterWorker")));
		} catch (InterruptedException | CancellationException ex) {

		}
		// The references are cleared here again because the early returns in process() skip the
		// clearing at its end. Both paths therefore release the image, kernel and buffer.
		images = null;
		kernel = null;
		workBuffer = null;
	}

	// square-root curve above the threshold, rolled off in the highlights
	final double applyCurve(double inputValue) {
		// Out-of-range inputs are clamped first, so the steps after this see only values strictly
		// between 0 and 1.
		if (inputValue >= 1.0)
			return 1.0D;
		if (inputValue <= 0.0)
			return 0.0D;

		// A threshold of 1 or more sends every input left at this point to 0. That keeps the
		// division by (1 - threshold) below from seeing zero or a negative divisor.
		if (inputValue <= threshold)
			return 0.0D;
		double outputValue = 0.0D;
		// Above 0.75 the square-root value is blended linearly toward 1. With threshold 0.1 and
		// input 0.875, the root gives sqrt(0.775 / 0.9), about 0.928, and the blend adds (1 -
		// 0.928) times 0.125 times 4, about 0.036, for about 0.964. At 0.75 the blend adds 0, so
		// the two branches meet.
		if (inputValue >= highLightsFraction) {
			outputValue = Math.sqrt((inputValue - threshold) / (1 - threshold));
			outputValue += (1.0D - outputValue) * (inputValue - highLightsFraction) * div;
		} else {
			// With threshold 0.1 and input 0.5, the result is sqrt(0.4 / 0.9), about 0.667.
			outputValue = Math.sqrt((inputValue - threshold) / (1 - threshold));
		}
		// This guard keeps the result at or below 1 whichever branch produced it.
		if (outputValue > 1.0D)
			outputValue = 1.0D;
		return outputValue;
	}

	/**
	 * Limits value to the range 0 to limit, testing the upper bound first. clamp(12, 10) is 10 and
	 * clamp(-3, 10) is 0. With a negative limit, any larger value becomes the limit and then 0.
	 * NaN fails both comparisons and comes back unchanged.
	 */
	static double clamp(double value, double limit) {
		if (value > limit)
			value = limit;
		if (value < 0.0)
			value = 0.0;
		return value;
	}

	@Override
	protected Object doInBackground() {
		// SwingWorker calls this on its background thread. All the work and every join happen
		// inside process(), so done() runs only after every slice has finished or the run has
		// stopped.
		return process();
	}
}
