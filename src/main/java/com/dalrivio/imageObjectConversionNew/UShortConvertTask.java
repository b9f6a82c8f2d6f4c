package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class for creating an 16bits unsigned short image from integer data.
 * <p> The output image has the same number of color bands as the input image.
 * <p> The output image is created using the same color space, alpha and transparency settings
 * as the input image.
 */
class UShortConvertTask implements Callable {
	///////////////////////////
	/// CLASS DATA FIELDS ////
	//////////////////////////
	/**
	 * <code>static final double shortLevel</code>
	 * <p> Maximum 16bits unsigned sample value (2^16 - 1) or 65535
	 */
	static final double shortLevel = PowerUtil.power(2.0,16.0)-1.0;
	////////////////////////////
	// CONSTRUCTOR FIELDS //////
	////////////////////////////
	private final Object[] data;
	private final boolean normalize;
	//////////////////////////
	/// CONSTRUCTOR //////////
	//////////////////////////
	/**
	 * <code>protected UShortConvertTask(Object[] imageData, boolean handleNormalization)</code>
	 * <p> Constructs a new instance of the class
	 * @param imageData data for image conversion
	 * @param handleNormalization true = normalize data range, false = do not normalized data range
	 */
	protected UShortConvertTask(Object[] imageData, boolean handleNormalization) {
		this.data = imageData;
		this.normalize = handleNormalization;
	} // End UShortConvertTask constructor
	
	/**
	 * <code>public Void convertImage()</code>
	 * <p> Creates the 16bits ushort image and stores it in the image data. Returns null, because the
	 * conversion is stored in the image data; the caller waits on the Future for completion.
	 * @return This method is not intended to return anything. Simply return null.
	 */
	public Void convertImage() {
		// data[1] must hold a BufferedImage. It stays the source until the new image replaces it
		// at the end.
		BufferedImage bufferedImage = (BufferedImage) data[1];
		WritableRaster raster = bufferedImage.getRaster();
		final int height = bufferedImage.getHeight();
		final int width = bufferedImage.getWidth();
		final int pixelCount = height * width;
		final int numBands = raster.getNumBands();	
		int[] bandList = new int[numBands];
		for (int i=0; i < numBands; i++) {bandList[i] = i;}
		////////////////////////////////////
		// CREATE THE DATA STORAGE BUFFER //
		////////////////////////////////////		
		DataBufferUShort buffer;
		PixelInterleavedSampleModel sampleModel;
		WritableRaster shortRaster;
			// One 16bits element per sample, pixels interleaved. A 100 x 50 image with 3 bands
			// needs 15000 shorts, with sample b of pixel (x, y) at (y * width + x) * numBands + b.
			buffer = new DataBufferUShort(pixelCount * numBands);		
			sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, 
				height, numBands, width * numBands, bandList);
			shortRaster = WritableRaster.createWritableRaster(sampleModel, buffer, null); // Create the short raster
		// When normalizing, dividing by 2^16 = 65536 maps unsigned 32bits values onto 16 bits. For
		// example, 0x80000000 becomes 32768, and 0xFFFFFFFF becomes 65535.99 and then 65535.
		final double maximumScale = PowerUtil.power(2.0F,16.0F);
		// CONVERT THE RASTER SAMPLES TO 16 BITS VALUES ***********************************************************
		if (Thread.currentThread().isInterrupted()) {return null;}
		final int numCores = AstroPixelProcessor.noProcAvailable;
		// Splits the rows into numCores contiguous ranges, the first extra ones a row longer.
		// Height 10 on 4 cores gives 0-3, 3-6, 6-8, 8-10. numCores must be at least 1, and with
		// fewer rows than cores the last ranges are empty.
		int extra = (int)((float)height % numCores);
		int hj = height / numCores;
		int[][] startBands=new int[numCores][2];
		for (int i=0; i < numCores; i++) {
			if (i == 0) {
				startBands[i][0] = 0;
			} else {
				startBands[i][0] = startBands[i-1][1];
			} // End else
			if (extra > 0) {
				startBands[i][1] = startBands[i][0] + hj + 1;
				extra--;
			} else {
				startBands[i][1] = startBands[i][0] + hj;
			} // End else
		} // End for (int i=0
		Future[] futures = new Future[numCores];
		for (int i=0; i < numCores; i++) {
			futures[i] = AstroPixelProcessor.tertiaryExecutor.submit(new UShortConvertRowWorker(startBands[i][0], 
	        		startBands[i][1], raster, shortRaster, numBands, 	width, maximumScale, normalize));
        } // End for (int i=0
        for (int i=0; i < numCores; i++) { // Threads must all complete before exiting the method
			try {
				futures[i].get();
				futures[i] = null;
			} catch (InterruptedException | CancellationException ex) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, new String("ConvertPixelsWorker"));
				Thread.currentThread().interrupt();
			} // End try-catch block
			// On interruption or a worker failure this returns before data[1] is replaced, so the
			// image data keeps the old image.
			if (Thread.currentThread().isInterrupted()) {return null;}
		} // End for (int i=0;
		futures = null;
		bandList = null;
		// UPDATE THE STATE VARIABLES ******************************************************************************
		ColorSpace colorSpace = bufferedImage.getColorModel().getColorSpace();
		boolean hasAlpha = bufferedImage.getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = bufferedImage.getColorModel().isAlphaPremultiplied();
		int transparency = bufferedImage.getColorModel().getTransparency();
        // Keeps the source colour space, alpha and transparency, but takes the ushort transfer
        // type from the new buffer.
        ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, 
	        	isAlphaPremultiplied, transparency,shortRaster.getDataBuffer().getDataType());
        bufferedImage = new BufferedImage(colorModel, shortRaster, false, new Properties());
		data[1] = bufferedImage;
		data[23] = shortLevel;
		data[15] = new int[4];		
		bufferedImage = null;
		if (normalize) { // Scale the stored data arrays to the new data type
			// Stored values are divided by the same 2^16 as the pixels. Without normalizing,
			// pixels are only clamped and the stored arrays keep their values.
			ImageObjectConverter.scaleArrays(data, maximumScale);
		} // End if (normalize == true)		
		return null;
	} // End convertImage method

	@Override
	public Object call() {
		return convertImage();
	} // End call method
} // End UShortConvertTask class
