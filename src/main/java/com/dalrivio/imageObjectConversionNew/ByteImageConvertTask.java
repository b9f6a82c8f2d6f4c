package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class for creating an 8bits byte image from integer data.
 * <p> The output image has the same number of color bands as the input image.
 * <p> The output image is created using the same color space, alpha and transparency settings
 * as the input image.
 */
class ByteImageConvertTask implements Callable {
	///////////////////////////
	/// CLASS DATA FIELDS ////
	//////////////////////////
	/**
	 * <code>static final double byteLevel</code>
	 * <p> Maximum 8bits sample value (2^8 - 1) or 255
	 */
	static final double byteLevel=PowerUtil.power(2.0,8.0)-1.0;
	////////////////////////////
	// CONSTRUCTOR FIELDS //////
	////////////////////////////
	private final Object[] data;
	private final boolean normalize;
	//////////////////////////
	/// CONSTRUCTOR //////////
	//////////////////////////
	/**
	 * <code>protected ByteImageConvertTask(Object[] imageData, boolean handleNormalization)</code>
	 * <p> Constructs a new instance of the class
	 * @param imageData data for image conversion
	 * @param handleNormalization true = normalize data range, false = do not normalized data range
	 */
	protected ByteImageConvertTask(Object[] imageData, boolean handleNormalization) {
		this.data = imageData;
		this.normalize = handleNormalization;
	} // End ByteImageConvertTask constructor
	
	/**
	 * <code>public Void convertImage()</code>
	 * <p> Creates the 8bits image and stores it in the image data. Returns null, because the conversion
	 * is stored in the image data; the caller waits on the Future for completion.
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
		int[] bandList=new int[numBands];
		for (int i=0; i < numBands; i++) {bandList[i] = i;}
		////////////////////////////////////
		// CREATE THE DATA STORAGE BUFFER //
		////////////////////////////////////		
		DataBufferByte buffer;
		PixelInterleavedSampleModel sampleModel;
		WritableRaster byteRaster;
			// One byte per sample, pixels interleaved. A 100 x 50 image with 3 bands needs 15000
			// bytes, and sample b of pixel (x, y) sits at (y * width + x) * numBands + b.
			buffer = new DataBufferByte(pixelCount * numBands);
		
			sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, 
					height, numBands, width * numBands, bandList);
		byteRaster = WritableRaster.createWritableRaster(sampleModel, buffer, null); // Create the byte raster
		// When normalizing, dividing by 2^24 = 16777216 maps unsigned 32bits values onto 8 bits.
		// For example, 0x80000000 becomes 128, and 0xFFFFFFFF becomes 255.99 and then 255.
		final double maximumScale = PowerUtil.power(2.0F,24.0F);
		// CONVERT THE RASTER SAMPLES TO 8bits VALUES **************************************************************
		if (Thread.currentThread().isInterrupted()) {return null;}
		final int numCores = AstroPixelProcessor.noProcAvailable;
		// Splits the rows into numCores contiguous ranges, the first extra ones a row longer.
		// Height 10 on 4 cores gives 0-3, 3-6, 6-8, 8-10. numCores must be at least 1, and with
		// fewer rows than cores the last ranges are empty.
		int extra = (int)((float)height % numCores);
		int hj = height / numCores;
		int[][] startBands=new int[numCores][2];
		for (int i=0;i < numCores;i++) {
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
			futures[i] = AstroPixelProcessor.tertiaryExecutor.submit(
					new ByteConvertRowWorker(
							startBands[i][0], startBands[i][1], raster, byteRaster, numBands, width, 
							maximumScale, normalize));
		} // End for (int i=0;
		for (int i=0; i < numCores; i++) { // Threads must all complete before exiting the method
			try {
				futures[i].get();
				futures[i] = null;
			} catch(InterruptedException | CancellationException ex) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			} // End try-catch block
			// On interruption or a worker failure this returns before data[1] is replaced, so the
			// image data keeps the old image.
			if (Thread.currentThread().isInterrupted()) {return null;}
		} // End for (int i=0
		// UPDATE THE STATE VARIABLES ******************************************************************************
		ColorSpace colorSpace = bufferedImage.getColorModel().getColorSpace();
		boolean hasAlpha = bufferedImage.getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = bufferedImage.getColorModel().isAlphaPremultiplied();
		int transparency = bufferedImage.getColorModel().getTransparency();
        // Keeps the source colour space, alpha and transparency, but takes the byte transfer type
        // from the new buffer.
        ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, 
	        	isAlphaPremultiplied, transparency, byteRaster.getDataBuffer().getDataType());
        bufferedImage = new BufferedImage(colorModel, byteRaster, false, new Properties());
		data[1] = bufferedImage;
		data[23] = byteLevel;
		data[15] = new int[4];
		bufferedImage = null;
		if (normalize) { // Scale the stored data arrays to the new data type
			// Stored values are divided by the same 2^24 as the pixels. Without normalizing,
			// pixels are only clamped and the stored arrays keep their values.
			ImageObjectConverter.scaleArrays(data, maximumScale);
		} // End if (normalize == true)		
		return null;
	} // End convertImage method

	@Override
	public Object call() {
		return convertImage();
	} // End call method
 } // End ByteImageConvertTask class
