/*
 * Static raster operations on BufferedImage: padding, cropping, copying, 180-degree rotation,
 * vertical flip, sized blank images and a three-band to one-band grayscale conversion. Each builds
 * its result through RasterImageFactory and then copies samples band by band into it. Several
 * operations take a fast flag: when set they address pixels through the sample model and data
 * buffer, when clear through the WritableRaster, whose bounds and translation may differ from the
 * sample model's. Grayscale conversion is the only method that uses another thread, blocking until
 * a worker on the primary executor supplies channel scale factors.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imagecloners.ThreeChannelScalingFactorWorker;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ImageOps {
	public ImageOps() {
	}

	/**
	 * Margins are read as {left, right, top, bottom}. The result is null when the padded width or
	 * height would fall below 8, and the unpadded source itself when its buffer type is none of
	 * the six handled. For a 100x50 image and margins {2, 3, 4, 5} the result is 105x59 and source
	 * pixel (0, 0) lands at (2, 4); the margin pixels keep whatever createResizedImage put there.
	 */
	public static BufferedImage pad(BufferedImage im, final int[] margins) {
		final int left = margins[0]; // new left padding
		final int right = margins[1]; // new right padding
		final int top = margins[2]; //new top padding
		final int bot = margins[3]; //new bot padding
		final int width = im.getWidth();
		final int height = im.getHeight();

		final int newWidth = width + left + right;
		final int newHeight = height + top + bot;

		if ((newWidth < 8) | (newHeight < 8))
			return null;

		BufferedImage padded = RasterImageFactory.createResizedImage(im, newWidth, newHeight);
		int bands = im.getRaster().getNumBands();
		// The type picks the DataBuffer subclass to cast to; getData returns a copy of the raster,
		// so samples are read from that copy through the source sample model.
		int sampleType = im.getData().getDataBuffer().getDataType();
		switch (sampleType) {

			case DataBuffer.TYPE_SHORT: {
				DataBufferShort buffer = (DataBufferShort) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {

							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSample(x, y, band, buffer));

						}
					}
				}
				buffer = null;
				break;
			}
			case DataBuffer.TYPE_INT: {
				DataBufferInt buffer = (DataBufferInt) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {

							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSample(x, y, band, buffer));

						}
					}
				}
				buffer = null;
				break;
			}
			// Float and double buffers are read with getSampleFloat and getSampleDouble so
			// fractional sample values are not truncated to int on the read.
			case DataBuffer.TYPE_FLOAT: {
				DataBufferFloat buffer = (DataBufferFloat) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {

							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSampleFloat(x, y, band, buffer));
						}
					}
				}
				buffer = null;
				break;
			}
			case DataBuffer.TYPE_DOUBLE: {
				DataBufferDouble buffer = (DataBufferDouble) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {

							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSampleDouble(x, y, band, buffer));
						}
					}
				}
				buffer = null;
				break;
			}
			case DataBuffer.TYPE_BYTE: {
				DataBufferByte buffer = (DataBufferByte) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {

							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSample(x, y, band, buffer));
						}
					}
				}
				buffer = null;
				break;
			}
			case DataBuffer.TYPE_USHORT: {
				DataBufferUShort buffer = (DataBufferUShort) im.getData().getDataBuffer();
				for (int band = 0; band < bands; band++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							padded.getRaster().setSample(x + left, y + top, band,
									im.getSampleModel().getSample(x, y, band, buffer));
						}
					}
				}
				buffer = null;
				break;
			}
			default: {
				return im;
			}
		}

		return padded;
	}

	/**
	 * Copies the half-open region [startX, endX) x [startY, endY) into a new image of that size,
	 * returning null if either side is under 8. The region may extend past the source:
	 * out-of-range rows and columns are skipped while the destination counters still advance, so
	 * alignment holds. With startX = -2, source columns -2 and -1 are skipped, destination columns
	 * 0 and 1 stay as created, and source column 0 lands in column 2.
	 */
	public static BufferedImage crop(BufferedImage im, int startX, int startY, int endX, int endY) {

		final int width = endX - startX;
		final int height = endY - startY;
		if (width < 8 || height < 8)
			return null;
		BufferedImage newImage = RasterImageFactory.createResizedImage(im, width, height);
		int bands = im.getRaster().getNumBands();

		float[] rowSamples = new float[im.getWidth()];
		for (int band = 0; band < bands; band++) {
		    int rowNewIm = 0;
			for (int y = startY; y < endY; y++, rowNewIm++){
				if (y < 0 || y >= im.getHeight())
					continue;
				// Reads the whole source row once per row and band, then indexes it by source x.
				im.getRaster().getSamples(0, y, im.getWidth(), 1, band, rowSamples);

				int columnNewIm = 0;
				for (int x = startX; x < endX; x++, columnNewIm++) {
					if (x < 0 || x >= im.getWidth())
						continue;
					float sample = rowSamples[x];
					newImage.getRaster().setSample(columnNewIm, rowNewIm, band, sample);

				}
			}
		}
		rowSamples = null;
		return newImage;
	}

	public static BufferedImage createImage(BufferedImage image, int width, int height) {
		return RasterImageFactory.createResizedImage(image, width, height);
	}

	/** A copy of the image's pixels in a new image with the same colour model. */
	public static BufferedImage copyImage(BufferedImage image, boolean fast){
		BufferedImage copy = RasterImageFactory.createMatchingImage(image, fast);
		// A null from the factory is passed straight back without copying.
		if (copy != null)
			copy.getRaster().setRect(image.getRaster());
		return copy;
	}

	/**
	 * Copies pixels into a blank image of matching type. Bulk System.arraycopy is used only when
	 * the sample model is pixel-interleaved and, for multi-band models, its first three band
	 * offsets are 0, 1, 2; every other layout goes through a per-sample loop.
	 */
	public static BufferedImage copyRaster(BufferedImage image, boolean fast) {
		BufferedImage blankImage = RasterImageFactory.createMatchingBlankImage(image, fast);
		if (blankImage == null)
			return null;
		WritableRaster imageRaster = image.getRaster();
		WritableRaster blankRaster = blankImage.getRaster();
		int numBands = imageRaster.getNumBands();
		SampleModel sampleModel = imageRaster.getSampleModel();
		boolean usesSuper = sampleModel instanceof PixelInterleavedSampleModel;
		boolean usesPixslides = false;
		if (numBands > 1 && sampleModel instanceof ComponentSampleModel) {
			ComponentSampleModel pixelSsm = (ComponentSampleModel) sampleModel;
			int[] offs = pixelSsm.getBandOffsets();
			// With two or fewer band offsets this is false, so such a multi-band layout never
			// takes the bulk path.
			usesPixslides = (offs.length > 2 && offs[0] == 0 && offs[1] == 1 && offs[2] == 2);
		} else {
			usesPixslides = true;
		}
		usesSuper = usesSuper && usesPixslides;
		DataBuffer imageDataBuffer = imageRaster.getDataBuffer();
		DataBuffer blankDataBuffer = blankRaster.getDataBuffer();
		int dataBufferType = imageDataBuffer.getDataType();
		// The fast path treats both data arrays as packed from index 0 and copies
		// width*height*numBands elements in one go, ignoring any raster translation; a 10x4
		// three-band image copies 120 elements.
		if (fast){

			SampleModel sm = image.getSampleModel();
			int width = sm.getWidth();
			int height = sm.getHeight();
			int size = width * height * numBands;
			if (usesSuper && dataBufferType == DataBuffer.TYPE_BYTE) {
				byte[] bits1 = ((DataBufferByte) imageDataBuffer).getData();
				byte[] bits2 = ((DataBufferByte) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_USHORT) {
				short[] bits1 = ((DataBufferUShort) imageDataBuffer).getData();
				short[] bits2 = ((DataBufferUShort) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_SHORT) {
				short[] bits1 = ((DataBufferShort) imageDataBuffer).getData();
				short[] bits2 = ((DataBufferShort) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_INT) {
				int[] bits1 = ((DataBufferInt) imageDataBuffer).getData();
				int[] bits2 = ((DataBufferInt) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_FLOAT) {
				float[] bits1 = ((DataBufferFloat) imageDataBuffer).getData();
				float[] bits2 = ((DataBufferFloat) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_DOUBLE) {
				double[] bits1 = ((DataBufferDouble) imageDataBuffer).getData();
				double[] bits2 = ((DataBufferDouble) blankDataBuffer).getData();
				System.arraycopy(bits1, 0, bits2, 0, size);

			} else {
				SampleModel sm2 = blankImage.getSampleModel();
				double[] row = new double[width];
				for (int k = 0; k < numBands; k++) {
					for (int j = 0; j < height; j++) {
						sm.getSamples(0, j, width, 1, k, row, imageDataBuffer);
						for (int i = 0; i < width; i++) {
							sm2.setSample(i, j, k, row[i], blankDataBuffer);
						}
					}
				}
			}

		} else {
			// The slow path honours the raster's translation within its sample model: the negated
			// translate gives the raster's origin inside the data array, and xOffset is scaled to
			// samples per pixel. With translate (-10, -5), 3 bands and a sample model 100 wide,
			// imageWidth is 300, xOffset 30, and destination row 0 is copied from index 5*300+30 =
			// 1530.
			int xOffset = -imageRaster.getSampleModelTranslateX();
			int yOffset = -imageRaster.getSampleModelTranslateY();
			int imageWidth = image.getSampleModel().getWidth() * numBands;
			int blankWidth = blankRaster.getWidth();
			int blankHeight = blankRaster.getHeight();
			int blankLineLength = blankWidth * numBands;
			xOffset *= numBands;
			if (usesSuper && dataBufferType == DataBuffer.TYPE_BYTE) {
				byte[] bits1 = ((DataBufferByte) imageDataBuffer).getData();
				byte[] bits2 = ((DataBufferByte) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					// Each destination row is a contiguous run of blankWidth*numBands samples,
					// copied from the matching source row.
					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_USHORT) {
				short[] bits1 = ((DataBufferUShort) imageDataBuffer).getData();
				short[] bits2 = ((DataBufferUShort) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_SHORT) {
				short[] bits1 = ((DataBufferShort) imageDataBuffer).getData();
				short[] bits2 = ((DataBufferShort) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_INT) {
				int[] bits1 = ((DataBufferInt) imageDataBuffer).getData();
				int[] bits2 = ((DataBufferInt) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_FLOAT) {
				float[] bits1 = ((DataBufferFloat) imageDataBuffer).getData();
				float[] bits2 = ((DataBufferFloat) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else if (usesSuper && dataBufferType == DataBuffer.TYPE_DOUBLE) {
				double[] bits1 = ((DataBufferDouble) imageDataBuffer).getData();
				double[] bits2 = ((DataBufferDouble) blankDataBuffer).getData();

				for (int row = 0; row < blankHeight; row++) {

					System.arraycopy(bits1, (yOffset + row) * imageWidth + xOffset, bits2,
							row * blankLineLength, blankLineLength);
				}

			} else {

				// Generic fallback through the raster's own getSamples and setSample, routed via a
				// float row.
				int width = imageRaster.getWidth();
				int height = imageRaster.getHeight();
				WritableRaster dest = blankImage.getRaster();
				float[] row = new float[width];
				for (int k = 0; k < numBands; k++) {
					for (int j = 0; j < height; j++) {
						imageRaster.getSamples(0, j, width, 1, k, row);
						for (int i = 0; i < width; i++) {
							dest.setSample(i, j, k, row[i]);
						}
					}
				}

			}
		}


		return blankImage;
	}

	/**
	 * Writes source pixel (width-1-x, height-1-y) to destination (x, y), so both axes reverse; for
	 * width 4, destination x 0 reads source x 3. The fast branch uses the sample model's size and
	 * reads the data buffer directly, the other uses raster bounds and getters; samples pass
	 * through a double either way.
	 */
	public static BufferedImage rotate180(BufferedImage image, boolean fast) {
		final BufferedImage blankImage = RasterImageFactory.createMatchingImage(image, fast);
		final int numBands = image.getRaster().getNumBands();
		double sample;
		if (fast){
			final int width = image.getSampleModel().getWidth();
			final int height = image.getSampleModel().getHeight();
			for (int band = 0; band < numBands; band++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						sample = image.getSampleModel().getSampleDouble(
								width - 1 - x,
								height -1 - y,
								band, image.getRaster().getDataBuffer());
						blankImage.getSampleModel().setSample(x, y, band, sample, blankImage.getRaster().getDataBuffer() );
					}
				}
			}

		} else {
			final int width = image.getRaster().getWidth();
			final int height = image.getRaster().getHeight();
			for (int band = 0; band < numBands; band++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						sample = image.getRaster().getSampleDouble(
								width - 1 - x,
								height -1 - y,
								band);
						blankImage.getRaster().setSample(x, y, band, sample);
					}
				}
			}

		}

		return blankImage;
	}

	/**
	 * Same as rotate180 but only y is mirrored: destination row y reads source row height-1-y, so
	 * with height 3 row 0 takes row 2 and row 1 keeps itself.
	 */
	public static BufferedImage flipVertical(BufferedImage image, boolean fast) {
		final BufferedImage blankImage = RasterImageFactory.createMatchingImage(image, fast);
		final int numBands = image.getRaster().getNumBands();
		double sample;
		if (fast){
			final int width = image.getSampleModel().getWidth();
			final int height = image.getSampleModel().getHeight();
			for (int band = 0; band < numBands; band++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						sample = image.getSampleModel().getSampleDouble(
								x,
								height -1 - y,
								band, image.getRaster().getDataBuffer());
						blankImage.getSampleModel().setSample(x, y, band, sample, blankImage.getRaster().getDataBuffer() );
					}
				}
			}

		} else {
			final int width = image.getRaster().getWidth();
			final int height = image.getRaster().getHeight();
			for (int band = 0; band < numBands; band++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						sample = image.getRaster().getSampleDouble(
								x,
								height -1 - y,
								band);
						blankImage.getRaster().setSample(x, y, band, sample);
					}
				}
			}

		}

		return blankImage;

	}

	/**
	 * Only the width and height are taken from image. The result is a single-band image of
	 * sampleType.
	 */
	public static BufferedImage createSizedImage(BufferedImage image, int sampleType, boolean fast) {
		int width;
		int height;
		// Sample model size may exceed raster size when the raster is a child of a larger one, so
		// the two branches can produce different sizes.
		if (fast) {
			width = image.getSampleModel().getWidth();
			height = image.getSampleModel().getHeight();
		} else {
			width = image.getRaster().getWidth();
			height = image.getRaster().getHeight();
		}
		return RasterImageFactory.createSingleBandImage(width, height, sampleType);
	}

	/**
	 * imageParams[1] must be a BufferedImage. Returns null unless it has exactly 3 bands. The
	 * whole imageParams array is handed to ThreeChannelScalingFactorWorker.
	 */
	public static BufferedImage toGrayscale(Object[] imageParams, double maxDepth) {
		// The output is single-band with the same buffer data type as the source, created before
		// the band check, so for input without three bands it is dropped and null returned.
		final int numBands = ((BufferedImage)imageParams[1]).getRaster().getNumBands();
		final int width = ((BufferedImage)imageParams[1]).getSampleModel().getWidth();
		final int height = ((BufferedImage)imageParams[1]).getSampleModel().getHeight();
		final BufferedImage newImage = RasterImageFactory.createSingleBandImage(
				width, height, ((BufferedImage)imageParams[1]).getRaster().getDataBuffer().getDataType());
		if (numBands == 3){
			double scaleA, scaleC;
			scaleA = scaleC = 1;
			ThreeChannelScalingFactorWorker task = new ThreeChannelScalingFactorWorker(imageParams);
			AstroPixelProcessor.primaryExecutor.submit(task);
			// Polls in 1 ms sleeps until the worker finishes; an interrupt cancels the task, which
			// makes isDone true and ends the loop.
			while (!task.isDone()){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {task.cancel(true);}
			}
			try {
				// The worker's result is an Object[] whose first two entries are the scale factors
				// for band 0 and band 2; green is never scaled. If the task was cancelled or
				// interrupted both factors stay at 1, and an execution failure shows an error
				// dialog and also leaves them at 1.
				Object[] scalefactors = (Object[]) task.get();
				scaleA = (double)scalefactors[0];
				scaleC = (double)scalefactors[1];
				scalefactors = null;
				
			} catch (InterruptedException | CancellationException e) {} catch (ExecutionException e) {
			    ModuleErrorDialog.showModuleError(e, "GetScalingFactorForThreeChannelsOfImage");
			}

			task = null;
			double red;
			double green;
			double blue;
			int count;
			double average;
			for(int y = 0; y < height; y++){
				for(int x = 0; x < width; x++){
					red = ((BufferedImage)imageParams[1]).getSampleModel().getSampleDouble(x , y, 0,
							((BufferedImage)imageParams[1]).getRaster().getDataBuffer());
					green = ((BufferedImage)imageParams[1]).getSampleModel().getSampleDouble(x , y, 1,
							((BufferedImage)imageParams[1]).getRaster().getDataBuffer());
					blue = ((BufferedImage)imageParams[1]).getSampleModel().getSampleDouble(x , y, 2,
							((BufferedImage)imageParams[1]).getRaster().getDataBuffer());
					// Averages only the nonzero channels, so a zero channel does not pull the
					// value down. With red 100, green 0, blue 50, scaleA 2 and scaleC 1 the sum is
					// 250 over 2 channels, giving 125 before clamping. An all-zero pixel is not
					// written and keeps the value the new image was created with.
					average = 0;
					count = 0;
					if (red != 0) {
						average += (red * scaleA);
						count++;
					}
					if (green != 0) {
						average += (green);
						count++;
					}
					if (blue != 0) {
						average += (blue * scaleC);
						count++;
					}
					if (count > 0) {
						newImage.getSampleModel().setSample(x, y, 0, clamp(average / count, maxDepth), newImage.getRaster().getDataBuffer());
					}
				}
			}
		} else
			return null;
		return newImage;
	}

	/**
	 * Limits value to [0, maxDepth]; a NaN fails both comparisons and is returned unchanged.
	 */
	private static double clamp(double value, double maxDepth){
		if (value > maxDepth)
			value = maxDepth;
		else if (value < 0)
			value = 0;
		return value;
	}



}
