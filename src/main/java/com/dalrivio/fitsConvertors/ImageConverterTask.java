/*
 * Builds a float-sample BufferedImage from either a two-dimensional mono array or a
 * three-dimensional array indexed as channel, row, column. The rows are split into bands, and the
 * bands are handed to worker tasks on a shared executor. Each worker gets this task, so the
 * package-visible fields (limits, mirror and stretch flags, width, channel count, peak) are shared
 * with the workers. The convert method waits for every band, then wraps the filled sample array in
 * a raster and an image. It returns {image, peak} on success. On interruption, worker failure or
 * an unsupported dimension it returns null and leaves the thread's interrupt flag set.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ImageConverterTask implements Callable {
	
	private final Object source;
	final float lowLimit, range;
	final float inverseRange;
	private final int dimensions;
	int width, channelCount, pixelStride;
	double peak;
	final boolean mirrored, stretch;
	private final boolean grayscale;
	
	/**
	 * The reciprocal of range is computed once here. A range of zero makes it float infinity.
	 */
	protected ImageConverterTask(Object data, double low, double range, int dimension, boolean mirror, boolean grayscale, boolean apply_auto_stretch) {
		this.source = data;
		this.lowLimit = (float)low;
		this.range = (float)range;
		this.inverseRange = 1.0f/this.range;
		this.dimensions = dimension;
		this.mirrored = mirror;
		this.grayscale = grayscale;
		this.stretch = apply_auto_stretch;
	}
	
	/**
	 * Only values below zero are raised to 0. NaN passes through unchanged, because NaN < 0 is
	 * false.
	 */
	static float clampToZero(float v)
	{
		if (v < 0)  { v = 0.0f; }
		return v;
	}
	
	/**
	 * Resets peak before the workers run. Any value it holds afterwards is raised to at least 1
	 * before being returned.
	 */
	public Object[] convert() {
		BufferedImage image = null;
		peak = 0.0d;
		if (dimensions==2) {
			final float[][] mono = (float[][])source;
			// Width comes from the first row, so every row is assumed to have that length.
			width = mono[0].length;
			final int height = mono.length;
			final int imageSize = width*height;
			final int[] bandOffsets = {0};
			int channelCount = 1;
			// This value is the scanline stride: the raster below takes channelCount as the pixel
			// stride and this as the scanline stride.
			int pixelStride = channelCount*width;
			final float[] samples = new float[imageSize];
			
			// split the rows into one band per worker
			final int processorCount = AstroPixelProcessor.threadCount;
			// The +1 makes the bands cover every row. For example, height 1000 with 8 threads
			// gives yJump 126 and the bands [0,126) through [882,1000). With more threads than
			// rows, the trailing bands start past their clipped end.
			int yJump = height/processorCount+1;
			final int[][] jobs = new int[processorCount][2];
			for (int u=0; u<processorCount; u++) {
				jobs[u][0] = u*yJump;
				jobs[u][1] = u*yJump+yJump;
				if (jobs[u][1]>(height)) {
					jobs[u][1] = height;
				}
			}
			
			final MonoFloatWorker[] tasks = new MonoFloatWorker[processorCount];
			final Future<?>[] results = new Future<?>[processorCount];
			for (int u=0; u<processorCount; u++) {
				tasks[u] = new MonoFloatWorker(this, jobs[u][0], jobs[u][1], samples, mono);
				results[u] = AstroPixelProcessor.tertiaryExecutor.submit(tasks[u]);
			}
			// The results are awaited in order. A worker exception is shown to the user and then
			// turned into an interrupt, so both kinds of failure take the same path.
			for (int u=0; u<processorCount; u++) {
				try {
					results[u].get();
					tasks[u] = null;
				} catch (final InterruptedException | CancellationException e) {
					Thread.currentThread().interrupt();
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e,"ConverterWorkerMono");
					Thread.currentThread().interrupt();
				}
				
				// On failure, any band still running is cancelled and null is returned. The
				// interrupt flag stays set for the caller.
				if (Thread.currentThread().isInterrupted()) {
					for (int k=0; k<results.length; k++) {
						if ((results[k]!=null)&&(!results[k].isDone())) {
							results[k].cancel(true);
						}
						tasks[k] = null;
					}
					return null;
				}
				
			}
			final DataBufferFloat dbf = new DataBufferFloat(samples, imageSize);
			final WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, channelCount, pixelStride, bandOffsets), dbf, null);
			image = RasterImageFactory.createGrayImage(raster);
		}
		else if (dimensions==3) {
			final float[][][] color = (float[][][])source;
			width = color[0][0].length;
			final int height = color[0].length;
			int channelCount = color.length;
			// Only three channels in colour mode produce an RGB image. Any other case keeps a
			// single band, which is taken from the channel data by the worker.
			if ((grayscale)||(channelCount!=3)) {
				channelCount = 1;
			}
			final int imageSize = width*height*channelCount;
			final int[] bandOffsets = new int[channelCount];
			for (int i=0; i<channelCount; i++) {
				bandOffsets[i] = i;
			}
			int pixelStride = channelCount*width;
			// The fields are set before the workers start, and the raster below reads these
			// fields.
			this.channelCount = channelCount;
			this.pixelStride = pixelStride;
			final float[] samples = new float[imageSize];
			
			// split the rows into one band per worker
			final int processorCount = AstroPixelProcessor.threadCount;
			int yJump = height/processorCount+1;
			final int[][] jobs = new int[processorCount][2];
			for (int u=0; u<processorCount; u++) {
				jobs[u][0] = u*yJump;
				jobs[u][1] = u*yJump+yJump;
				if (jobs[u][1]>(height)) {
					jobs[u][1] = height;
				}
			}
			
			final ColorFloatWorker[] tasks = new ColorFloatWorker[processorCount];
			final Future<?>[] results = new Future<?>[processorCount];
			for (int u=0; u<processorCount; u++) {
				tasks[u] = new ColorFloatWorker(this, jobs[u][0], jobs[u][1], samples, color);
				results[u] = AstroPixelProcessor.tertiaryExecutor.submit(tasks[u]);
			}
			for (int u=0; u<processorCount; u++) {
				try {
					results[u].get();
					tasks[u] = null;
				} catch (final InterruptedException | CancellationException e) {
					Thread.currentThread().interrupt();
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e,"ConverterWorkerColor");
					Thread.currentThread().interrupt();
				}
				
				if (Thread.currentThread().isInterrupted()) {
					for (int k=0; k<results.length; k++) {
						if ((results[k]!=null)&&(!results[k].isDone())) {
							results[k].cancel(true);
						}
						tasks[k] = null;
						results[k] = null;
					}
					return null;
				}
			}
			final DataBufferFloat dbf = new DataBufferFloat(samples, imageSize);
			final WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, this.channelCount, this.pixelStride, bandOffsets), dbf, null);
			if ((!grayscale)&&(channelCount==3)) {
				image = RasterImageFactory.createSRGBImage(raster);
			}
			else {
				image = RasterImageFactory.createGrayImage(raster);
			}
		}
		else {
			// Dimensions other than 2 or 3 are handled as an interrupt, so the caller gets null.
			Thread.currentThread().interrupt();
		}
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		
		final Object[] obj = new Object[2];
		obj[0] = image;	image = null;
		// A peak below 1, such as 0.4, is returned as 1.
		if (peak<1) {
			peak = 1;
		}
		obj[1] = peak;
	
		return obj;
	}
	
	@Override
	public Object call() {
		return this.convert();
	}
}
