/*
 * Resamples a BufferedImage onto an outWidth x outHeight target by splitting the output rows into
 * contiguous blocks and running one worker task per block on the shared secondary executor, then
 * waiting for all of them. The constructor stores the geometry, transform and filter settings and
 * builds the filter kernel table once, and each row task is constructed with this object. resample
 * picks a path from the raster layout: pixel-interleaved rasters of any type but TYPE_SHORT are
 * resampled directly between the source and target data arrays, while the rest are copied into a
 * float array, resampled there and written back into the target. An interruption, cancellation or
 * task failure cancels the unfinished tasks and yields null.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.RgbFloatLoader;
import com.dalrivio.imageChannelReadWriteOperations.SaveOneDFloatImageToRGBImageWorker;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implements Callable so a whole resample can itself be submitted to an executor; call returns the
 * target image or null.
 */
public class ImageResampler2 implements Callable
{
	private final BufferedImage sourceImage;
	/**
	 * Indexes 0 and 1 are added to the source width and 2 and 3 to the source height on the direct
	 * path of resample; leftMargin and topMargin copy indexes 0 and 2.
	 */
	final int[] margins;
	final int leftMargin, topMargin;
	final Object[][] transformParams, transformArgs;
	final int channels;
	int sourceWidth, sourceHeight;
	final int outWidth;
	private final int outHeight;
	final double xShift, yShift, pixelStep;
	final float maxImageValue;
	final double[] outputBounds;
	final String transformName;  // interpolation method
	final float[] kernel;
	/**
	 * kernelCenter and kernelRadius always receive the same value, (kernelSize - 1) / 2, from
	 * buildKernel; samplesPerUnit stays 100000 and is also handed to every row task.
	 */
	private float kernelCenter, samplesPerUnit;
	int kernelSize, kernelRadius;
	private final float filterScale;  // stretches the kernel; its support grows with it
	final double[][] forwardMatrix, inverseMatrix;
	private final String kernelType;

	public ImageResampler2(String kernelType, BufferedImage sourceImage, int[] margins, int channels, int sourceWidth, int sourceHeight,
							int outWidth, int outHeight, double xShift, double yShift, double zoomFactor, Object[][] transformParams,
							Object[][] transformArgs, String transformName, float maxImageValue, double[] outputBounds, float filterScale,
		double[][] forwardMatrix, double[][] inverseMatrix)
	{
		this.sourceImage = sourceImage;
		// A null margins array means no margins: four zeros, so leftMargin and topMargin are 0 and
		// resample adds nothing to the source size.
		if (margins == null)
			this.margins = new int [4];
		else
			this.margins = margins;
		this.leftMargin = this.margins[0];
		this.topMargin = this.margins[2];
		this.transformParams = transformParams;
		this.transformArgs = transformArgs;
		this.channels = channels;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.outWidth = outWidth;
		this.outHeight = outHeight;
		this.xShift = xShift;
		this.yShift = yShift;
		// Double division, so zoomFactor 2 gives a step of 0.5 and zoomFactor 0 gives Infinity
		// rather than an exception.
		this.pixelStep = 1 / zoomFactor;
		this.outputBounds = outputBounds;
		this.transformName = transformName;
		this.maxImageValue = maxImageValue;
		this.filterScale = filterScale;
		this.forwardMatrix = forwardMatrix;
		this.inverseMatrix = inverseMatrix;
		this.kernelType = kernelType;
		// samplesPerUnit must be set before buildKernel, which passes it to the kernel builders.
		this.samplesPerUnit = 100000f;
		// kernel is final and stays null when kernelType contains none of the eight filter names
		// checked in buildKernel.
		kernel = buildKernel();
	}

	/**
	 * Tests kernelType against the filter names in index order and the first name it contains
	 * wins, so a kernelType containing two names takes the lower index. Each branch sets
	 * kernelSize, kernelCenter and kernelRadius as side effects before returning the table from
	 * the matching KernelFunctions builder.
	 */
	private float[] buildKernel()
	{
		if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[0] ))
		{
			// Box and triangle span 2 units times filterScale; the three bicubic variants below
			// span 4 and Lanczos 2 per lobe.
			kernelSize = (int) Math.ceil(filterScale * 2);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			// Integer division, exact because kernelSize is odd: filterScale 1.2 gives ceil(2.4) =
			// 3 taps, so center and radius are 1.
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.boxKernel(filterScale, samplesPerUnit, kernelCenter);
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[1] ))
		{
			kernelSize = (int) Math.ceil(filterScale * 2);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.triangleKernel(filterScale, samplesPerUnit, kernelCenter);
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[2] ))
		{
			// filterScale 1 gives ceil(4) = 4, bumped to 5 taps, so center and radius are 2.
			kernelSize = (int) Math.ceil(filterScale * 4);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.bicubicKernel(1.f, 0.0f, filterScale, samplesPerUnit, kernelCenter);
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[3] ))
		{
			kernelSize = (int) Math.ceil(filterScale * 4);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.bicubicKernel(1 / 3f, 1 / 3f, filterScale, samplesPerUnit, kernelCenter);   // Mitchell-Netravali
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[4] ))
		{
			kernelSize = (int) Math.ceil(filterScale * 4);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.bicubicKernel(0.0f, 0.5f, filterScale, samplesPerUnit, kernelCenter);   // Catmull-Rom
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[5] ))
		{
			int lobes = 3;   // 3 lobe Lanczos
			// With 3 lobes and filterScale 1 this gives 6, bumped to 7 taps with radius 3; a
			// larger filterScale widens the kernel proportionally.
			kernelSize = (int) Math.ceil(2.0 * lobes * filterScale);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.lanczosKernel(lobes, filterScale, samplesPerUnit, kernelCenter);
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[6] ))
		{
			int lobes = 4;   // 4 lobe Lanczos
			kernelSize = (int) Math.ceil(2.0 * lobes * filterScale);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.lanczosKernel(lobes, filterScale, samplesPerUnit, kernelCenter);
		}
		else if (kernelType.contains( AstroPixelProcessor.resamplingFilterNames[7] ))
		{
			int lobes = 5;   // 5 lobe Lanczos
			kernelSize = (int) Math.ceil(2.0 * lobes * filterScale);
			if ((kernelSize & 1) == 0)
				++kernelSize; // need to fill the kernel with complete pairs of coefficients
			kernelCenter = (kernelSize - 1) / 2;
			kernelRadius = (kernelSize - 1) / 2;
			return KernelFunctions.lanczosKernel(lobes, filterScale, samplesPerUnit, kernelCenter);
		}
		// Reached only when no filter name matched; the size fields then keep their default of 0.
		return null;
	}


	/**
	 * Returns a new image of outWidth x outHeight with the source's data type, or null if
	 * interrupted, cancelled, if any task failed, or if the direct path meets an unhandled data
	 * type.
	 */
	public BufferedImage resample()
	{
		////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////// prep thread ranges
		int w = AstroPixelProcessor.threadCount;
		int remainder = outHeight % w;   // spread remainder over first rows
		int rowsPerBlock = outHeight / w;
		int workersCount = 1;
		// Each entry holds a half-open range [start, end) of output rows, despite the array's
		// name. Example: outHeight 10 with 4 threads gives rowsPerBlock 2 and remainder 2, so
		// blocks 0-3, 3-6, 6-8 and 8-10.
		int[][] sourceRows = new int[w][2];
		for (int a = 0; a < w; a++)
		{
			if (a == 0)
				sourceRows[a][0] = 0;
			else
				sourceRows[a][0] = sourceRows[a - 1][1];
			if (remainder > 0)
			{
				sourceRows[a][1] = sourceRows[a][0]  + rowsPerBlock + 1;
				remainder--;
			}
			else
			{
				sourceRows[a][1] = sourceRows[a][0]  + rowsPerBlock;
			}
			// The loop stops at the first block ending at outHeight, so with fewer rows than
			// threads only that many tasks run: outHeight 2 with 4 threads gives blocks 0-1 and
			// 1-2 and workersCount 2. An outHeight of 0 yields one empty block.
			if (sourceRows[a][1] == outHeight)
			{
				workersCount = a + 1;
				break;
			}
		}
		////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////// end prep

		int sampleModelType = sourceImage.getRaster().getDataBuffer().getDataType();

		// The direct path depends on the sample layout as well as the data type; TYPE_SHORT and
		// non-interleaved rasters go through the float copy in the else branch.
		if (sourceImage.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel && sampleModelType != DataBuffer.TYPE_SHORT)
		{
			// These fields are widened here, before any task is built, so tasks constructed with
			// this object see the size including margins; the float path keeps the size as passed.
			sourceWidth = sourceWidth + margins[0] + margins[1];
			sourceHeight = sourceHeight + margins[2] + margins[3];
			Object obj;
			// The target shares the source's data type, so the buffer casts in each branch below
			// match on both images.
			BufferedImage targetImage = RasterImageFactory.createRGBImage(outWidth, outHeight, sampleModelType);
			ArrayList<Future<?>> alFuture = new ArrayList<>();

			if (sampleModelType == DataBuffer.TYPE_BYTE)
			{
				ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB BYTE " + kernelType);
				byte[] targetImageData = ((DataBufferByte) targetImage.getRaster().getDataBuffer()).getData();
				byte[] sourceImageData = ((DataBufferByte) sourceImage.getRaster().getDataBuffer()).getData();
				// One task per row block, all given the same source and target arrays along with
				// samplesPerUnit.
				for (int a = 0; a < workersCount; a++)
				{
					obj = new ByteResampleTask2(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, sourceImageData, targetImageData);
					alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((ByteResampleTask2)obj));
				}//for
				obj = null;
				// Futures are joined in submission order; every task writes into the one shared
				// target array, each over its own block of output rows, so the image is complete
				// only once every get has returned.
				for (Future<?> nextFuture : alFuture)
				{
					try
					{
						nextFuture.get();
					}
					catch (InterruptedException | CancellationException e)
					{
						// Setting the interrupt flag both tells the caller about the interruption
						// and triggers the cancellation check below; the ExecutionException
						// handler sets it too, so one failed task stops the rest.
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						Thread.currentThread().interrupt();
						ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferByteResamplerWorker");
					}
					if (Thread.currentThread().isInterrupted())
					{
						// Every task not yet done is cancelled with interruption before returning
						// null, and the interrupt flag is left set for the caller.
						for (Future<?> nextFuture2 : alFuture)
						{
							if (nextFuture2 != null)
							{
								if (!nextFuture2.isDone())
									nextFuture2.cancel(true);
								nextFuture2 = null;
							}
						}
						nextFuture = null;
						alFuture = null;
						return null;
					}
				}//for
				alFuture = null;
				ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB BYTE " + kernelType);
				return targetImage;
			}
			else if (sampleModelType == DataBuffer.TYPE_USHORT)
			{
				ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SHORT " + kernelType);
				short[] targetImageData = ((DataBufferUShort) targetImage.getRaster().getDataBuffer()).getData();
				short[] sourceImageData = ((DataBufferUShort) sourceImage.getRaster().getDataBuffer()).getData();
				for (int a = 0; a < workersCount; a++)
				{
					// Same scheme as the byte branch over short arrays; TYPE_USHORT data reaches
					// here, while TYPE_SHORT always takes the float path.
					obj = new ShortRowResampler(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, sourceImageData, targetImageData);
					alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((ShortRowResampler)obj));
				}//for
				obj = null;
				for (Future<?> nextFuture : alFuture)
				{
					try
					{
						nextFuture.get();
					}
					catch (InterruptedException | CancellationException e)
					{
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						Thread.currentThread().interrupt();
						ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferUShortResamplerWorker");
					}
					if (Thread.currentThread().isInterrupted())
					{
						for (Future<?> nextFuture2 : alFuture)
						{
							if (nextFuture2 != null)
							{
								if (!nextFuture2.isDone())
									nextFuture2.cancel(true);
								nextFuture2 = null;
							}
						}
						nextFuture = null;
						alFuture = null;
						return null;
					}
				}//for
				alFuture = null;
				ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SHORT " + kernelType);
				return targetImage;
			}
			else if (sampleModelType == DataBuffer.TYPE_INT)
			{
				ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB INT " + kernelType);
				int[] targetImageData = ((DataBufferInt) targetImage.getRaster().getDataBuffer()).getData();
				int[] sourceImageData = ((DataBufferInt) sourceImage.getRaster().getDataBuffer()).getData();
				for (int a = 0; a < workersCount; a++)
				{
					// Same scheme as the byte branch over int arrays.
					obj = new IntRowResampler(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, sourceImageData, targetImageData);
					alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((IntRowResampler)obj));
				}//for
				obj = null;
				for (Future<?> nextFuture : alFuture)
				{
					try
					{
						nextFuture.get();
					}
					catch (InterruptedException | CancellationException e)
					{
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						Thread.currentThread().interrupt();
						ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferIntegerResamplerWorker");
					}
					if (Thread.currentThread().isInterrupted())
					{
						for (Future<?> nextFuture2 : alFuture)
						{
							if (nextFuture2 != null)
							{
								if (!nextFuture2.isDone())
									nextFuture2.cancel(true);
								nextFuture2 = null;
							}
						}
						nextFuture = null;
						alFuture = null;
						return null;
					}
				}//for
				alFuture = null;
				ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB INT " + kernelType);
				return targetImage;
			}
			else if (sampleModelType == DataBuffer.TYPE_FLOAT)
			{
				ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB FLOAT " + kernelType);
				float[] targetImageData = ((DataBufferFloat) targetImage.getRaster().getDataBuffer()).getData();
				float[] sourceImageData = ((DataBufferFloat) sourceImage.getRaster().getDataBuffer()).getData();
				for (int a = 0; a < workersCount; a++)
				{
					// Same scheme as the byte branch; float data is resampled in place in the
					// target's float buffer.
					obj = new FloatResampleTask(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, sourceImageData, targetImageData);
					alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((FloatResampleTask)obj));
				}//for
				obj = null;
				for (Future<?> nextFuture : alFuture)
				{
					try
					{
						nextFuture.get();
					}
					catch (InterruptedException | CancellationException e)
					{
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						Thread.currentThread().interrupt();
						ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferFloatResamplerWorker");
					}
					if (Thread.currentThread().isInterrupted())
					{
						for (Future<?> nextFuture2 : alFuture)
						{
							if (nextFuture2 != null)
							{
								if (!nextFuture2.isDone())
									nextFuture2.cancel(true);
								nextFuture2 = null;
							}
						}
						nextFuture = null;
						alFuture = null;
						return null;
					}
				}//for
				alFuture = null;
				ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB FLOAT " + kernelType);
				return targetImage;
			}
			else if (sampleModelType == DataBuffer.TYPE_DOUBLE)
			{
				ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB DOUBLE " + kernelType);
				double[] targetImageData = ((DataBufferDouble) targetImage.getRaster().getDataBuffer()).getData();
				double[] sourceImageData = ((DataBufferDouble) sourceImage.getRaster().getDataBuffer()).getData();
				for (int a = 0; a < workersCount; a++)
				{
					// Same scheme as the byte branch over double arrays.
					obj = new DoubleResampleTask2(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, sourceImageData, targetImageData);
					alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((DoubleResampleTask2)obj));
				}//for
				obj = null;
				for (Future<?> nextFuture : alFuture)
				{
					try
					{
						nextFuture.get();
					}
					catch (InterruptedException | CancellationException e)
					{
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						Thread.currentThread().interrupt();
						ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferDoubleResamplerWorker");
					}
					if (Thread.currentThread().isInterrupted())
					{
						for (Future<?> nextFuture2 : alFuture)
						{
							if (nextFuture2 != null)
							{
								if (!nextFuture2.isDone())
									nextFuture2.cancel(true);
								nextFuture2 = null;
							}
						}
						nextFuture = null;
						alFuture = null;
						return null;
					}
				}//for
				alFuture = null;
				ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB DOUBLE " + kernelType);
				return targetImage;
			}
		}
		else
		{
			// The float copy uses sourceWidth and sourceHeight as passed, without margins, and
			// holds channels samples per pixel: a 100 x 50 image with 3 channels gives 15000
			// floats.
			float[] oneD_Image = new float[sourceWidth * sourceHeight * channels];
			Future<?> future = AstroPixelProcessor.secondaryExecutor.submit(new RgbFloatLoader(sourceHeight, sourceWidth, channels, oneD_Image, sourceImage));
			BufferedImage targetImage = RasterImageFactory.createRGBImage(outWidth, outHeight, sampleModelType);
			try
			{
				future.get();
			}
			catch (InterruptedException | CancellationException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e)
			{
				ModuleErrorDialog.showModuleError(e, "LoadRGBImageToOneDFloatArray");
				Thread.currentThread().interrupt();
			}
			future = null;
			// Loading must finish before the row tasks start, since they read oneD_Image; if it
			// failed or was interrupted, no resampling is attempted.
			if (Thread.currentThread().isInterrupted())
				return null;
			ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SAFE " + kernelType);
			// Output buffer of outWidth * outHeight * channels floats, filled by the row tasks and
			// then converted into targetImage.
			float[] resampledImage = new float[outWidth * outHeight * channels];
			ArrayList<Future<?>> alFuture = new ArrayList<>();
			Object obj;
			// Same row blocks as the direct path, each task reading oneD_Image and writing its
			// rows of resampledImage.
			for (int a = 0; a < workersCount; a++)
			{
				obj = new FloatRowResampler(this, sourceRows[a][0], sourceRows[a][1], samplesPerUnit, oneD_Image, resampledImage);
				alFuture.add((Future<?>) AstroPixelProcessor.secondaryExecutor.submit((FloatRowResampler)obj));
			}
			obj = null;
			for (Future<?> nextFuture : alFuture)
			{
				try
				{
					nextFuture.get();
				}
				catch (InterruptedException | CancellationException e)
				{
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException e)
				{
					Thread.currentThread().interrupt();
					ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentSafeResamplerWorker");
				}
				if (Thread.currentThread().isInterrupted())
				{
					for (Future<?> nextFuture2 : alFuture)
					{
						if (nextFuture2 != null)
						{
							if (!nextFuture2.isDone())
								nextFuture2.cancel(true);
							nextFuture2 = null;
						}
					}
					nextFuture = null;
					alFuture = null;
					return null;
				}
			}
			alFuture = null;
			// Conversion into targetImage starts only after every row task has finished, since it
			// reads the whole resampledImage.
			future = AstroPixelProcessor.secondaryExecutor.submit(new SaveOneDFloatImageToRGBImageWorker(outHeight, outWidth, channels, resampledImage, targetImage));
			try
			{
				future.get();
			}
			catch (InterruptedException | CancellationException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e)
			{
				ModuleErrorDialog.showModuleError(e, "SaveOneDFloatImageToRGBImage");
				Thread.currentThread().interrupt();
			}
			future = null;
			if (Thread.currentThread().isInterrupted())
				return null;
			ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SAFE " + kernelType);
			return targetImage;
		}
		// Reached only on the direct path when the data type is none of byte, ushort, int, float
		// or double, so no target is produced.
		return null;
	}


	/**
	 * Delegates to resample, so the result object is the target image or null.
	 */
	@Override
	public Object call()
	{
		return resample();
	}
}
