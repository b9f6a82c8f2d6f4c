package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class for converting the raster data type of an image object and optionally scaling it.
 * <p> The conversion type selects the output data type: 0 = 8bits byte, 1 = 16bits unsigned short,
 * 3 = 32bits integer and 4 = 32bits normalized floating point. Any other conversion type is not yet supported.
 * <p> 8bits raster values (in all bands) can be any integer within the range of 0 to 255.
 * 16bits unsigned raster values (in all bands) can be any integer within the range of 0 to 65535.
 * <p> Each conversion runs as a task on the application executor and this class waits for it to complete.
 * Unsupported conversions show a warning message.
 */
public class ImageObjectConverter implements Runnable {
	////////////////////////////
	// INSTANCE DATA FIELDS ///
	///////////////////////////
	private final Object[] data;
	/**
	 * Only 0, 1, 3 and 4 have branches in run. Every other value, 2 included, reaches the final
	 * warning branch.
	 */
	private final int conversionType;
	/**
	 * Only the 32bits float tasks read the scale, and it is narrowed to float before they receive
	 * it.
	 */
	private final double scale;
	/**
	 * Only these conversions receive the flag: short, ushort or int data to 8bits, and byte or int
	 * data to 16bits.
	 */
	private final boolean normalize;
	/**
	 * Read only when short or ushort data is converted to 32bits floats.
	 */
	private final boolean options;
	/////////////////////////////
	///// CONSTRUCTOR //////////
	////////////////////////////
	/**
	 * <code>public ImageObjectConverter(Object[] imageData, int type, double scale, boolean handleNormalization,
	 * boolean convOptions)</code>
	 * <p> Constructs a new instance of the class
	 * @param imageData image data and related state data
	 * @param type data type for the conversion
	 * @param scale range scale passed to the floating point conversions
	 * @param handleNormalization true = normalize data range, false = do not normalized data range
	 * @param convOptions conversion options
	 */
	public ImageObjectConverter(Object[] imageData, int type, double scale, boolean handleNormalization, 
			boolean convOptions) {
		// The array is held by reference, so the tasks update the caller's image data in place.
		this.data = imageData;
		this.conversionType = type;
		this.scale = scale;
		this.normalize = handleNormalization;
		this.options = convOptions;
	} // End ImageObjectConverter Constructor
	
	/**
	 * <code>protected static void scaleArrays(Object[] data, double scale)</code>
	 * <p> Divides the values of the double, float, int and Double entries at fixed indices of the image data
	 * by the scale, so that they match the converted image.
	 * @param data image data and related state data
	 * @param scale divisor for the values
	 */
	protected static void scaleArrays(Object[] data, double scale) {
		// Indices of the image data entries that are rescaled
		final int[] scaleList = new int[] {5, 6, 7, 8, 9, 28, 30, 38, 39, 40, 41, 48};
		double[] dataD;
		float[] dataF;
		int[] dataI;
		// Null entries are skipped. An entry of any class other than the four handled ones is left
		// untouched.
		for (int i=0;i < scaleList.length;i++) {
			if (data[scaleList[i]] != null) {
				// The checks are separate ifs, but rewriting a slot keeps its class, so at most
				// one branch changes an entry.
				if (data[scaleList[i]].getClass() == double[].class) {
					dataD = (double[])data[scaleList[i]];
					for (int d=0;d < dataD.length;d++) {
						// Arrays are divided in place. With scale 256, 1000.0 becomes 3.90625. A
						// scale of 0 turns the values into infinity or NaN.
						dataD[d] = dataD[d] / scale;
					} // End for (int d=0
					data[scaleList[i]] = dataD;
					dataD = null;
				} // End if (data[scaleList[i]]
				if (data[scaleList[i]].getClass() == float[].class) {
					dataF = (float[])data[scaleList[i]];
					for (int d=0;d < dataF.length;d++) {
						// Divides in float precision, with the scale narrowed to float first.
						dataF[d] = dataF[d] / (float)scale;
					} // End for (int d=0
					data[scaleList[i]] = dataF;
					dataF = null;
				} // End if (data[scaleList[i]]
				if (data[scaleList[i]].getClass() == int[].class) {
					dataI = (int[])data[scaleList[i]];
					for (int d=0;d < dataI.length;d++) {
						// The cast truncates toward zero: 1000 / 256.0 = 3.906 gives 3.
						dataI[d] = (int)(dataI[d] / scale);
					} // End for (int d=0
					data[scaleList[i]] = dataI;
					dataI = null;
				} // End if (data[scaleList[i]]
				if (data[scaleList[i]].getClass() == Double.class) {
					Double dataDD = (Double)data[scaleList[i]];
					// Double is immutable, so dividing yields a new object, and that object has to
					// be written back into the slot.
					dataDD = dataDD / scale;
					data[scaleList[i]] = dataDD;
				} // End if (data[scaleList[i]]
				if (data[scaleList[i]].getClass() == String.class) {
				} // End if (data[scaleList[i]]
			} // End if (data[scaleList[i]] != null)
		} // End for (int i=0
	} // End scaleArrays static void
	
	@Override
	public void run() {
		// data[1] must hold a BufferedImage. Its buffer type picks the branch and is read once,
		// before any task replaces the image.
		int imageDataType = ((BufferedImage)data[1]).getRaster().getDataBuffer().
				getDataType();
		Future<?> future;
		// SELECTED OUTPUT DATA TYPE IS 8bits BYTE ******************************************************************
        if (conversionType == 0) {
        	// Data already in the requested type is left untouched. So is any buffer type that no
        	// branch lists, such as TYPE_UNDEFINED.
        	if (imageDataType == DataBuffer.TYPE_BYTE) {
        		// No conversion needed
        	} else if ((imageDataType == DataBuffer.TYPE_SHORT) || (imageDataType == DataBuffer.TYPE_USHORT)) {
        		// Blocks on get, so run returns only after the task has finished, failed or the
        		// wait was interrupted.
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ByteImageConverter(data, normalize));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					// Restores the interrupt flag for the caller. An interrupted wait does not
					// stop the task, so the image data can still change after run returns.
					Thread.currentThread().interrupt();
				} catch (ExecutionException ex) {
					// The interrupt flag is also set after a failure, so callers that check it see
					// a failed conversion the same way as a cancelled one.
					ModuleErrorDialog.showModuleError(ex, "ShortToByteImageObjectConverterWorker");
					Thread.currentThread().interrupt();
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_INT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ByteImageConvertTask(data, normalize));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "IntegerToByteImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_FLOAT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ByteConversionTask(data));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "FloatsToByteImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_DOUBLE) {
        		// Double data has no 8bits task. The user is warned and the image data is not
        		// changed.
        		final String DIRECT_CONVERSION_NOT_SUPPORTED_TEXT = "Data type conversion not yet supported";
				final String DIRECT_CONVERSION_NOT_SUPPORTED_MESSAGE = "64bits to 8bits conversion is not" 
					+ " yet supported." + System.lineSeparator() + System.lineSeparator() 
					+ "Please contact support at" + System.lineSeparator() + System.lineSeparator() 
					+ "support@imaging-app.example";
				new WarningDialog().showTextWarning(DIRECT_CONVERSION_NOT_SUPPORTED_TEXT, 
						DIRECT_CONVERSION_NOT_SUPPORTED_MESSAGE); // Show warning and return
        		future = null;
        		// 64bits floating point to 8bits Conversion Not Yet Supported
        	} // End else if (imageDataType
 		// SELECTED OUTPUT DATA TYPE IS 16bits SHORT ****************************************************************     
        } else if (conversionType == 1) {
        	if (imageDataType == DataBuffer.TYPE_BYTE) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new UShortImageTask(data, normalize));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "ByteToUShortImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_USHORT) {
        		// No conversion needed
        	} else if (imageDataType == DataBuffer.TYPE_SHORT) {
        		// Signed short data has its own task here, and ushort data needs none. For the
        		// 8bits, integer and float outputs both types share one task.
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ShortConversionTask2(data));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "ShortToUShortImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
 
        	} else if (imageDataType == DataBuffer.TYPE_INT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new UShortConvertTask(data, normalize));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "IntegerToUShortImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_FLOAT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ShortImageConverter(data));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "FloatsToUShortImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_DOUBLE) {
        		// Double data has a 16bits task, while the 8bits and 32bits integer outputs only
        		// warn about it.
        		future = AstroPixelProcessor.secondaryExecutor.submit(new ShortConversionTask(data));
        		try {
        			future.get();
        		} catch (InterruptedException | CancellationException ex) {
        			Thread.currentThread().interrupt();  
        		} catch (ExecutionException ex) {
        			ModuleErrorDialog.showModuleError(ex, "DoubleToShortImageObjectConverterWorker");
        			Thread.currentThread().interrupt();  
        		} // End try-catch block
        		future = null;
        	} // End else if (imageDataType ==
        // SELECTED OUTPUT DATA TYPE IS 32bits INTEGER **************************************************************        	
        } else if (conversionType == 3) {
        	if (imageDataType == DataBuffer.TYPE_BYTE) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new IntImageTask(data));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "BytesToIntegerImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if ((imageDataType == DataBuffer.TYPE_SHORT) || (imageDataType == DataBuffer.TYPE_USHORT)) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new IntegerConversionTask(data));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "BytesToIntegerImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_INT) {
        		// No conversion needed
        	} else if (imageDataType == DataBuffer.TYPE_FLOAT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new IntegerImageConverter(data));
        	   	try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "FloatsToIntegersObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_DOUBLE) {
        		final String DOUBLE_TO_INTEGER_NOT_SUPPORTED_TEXT = "Data type conversion not yet supported";
				final String DOUBLE_TO_INTEGER_NOT_SUPPORTED_MESSAGE = "64bits Floating point to 32bits" 
					+ " Integers conversion is not yet supported." + System.lineSeparator() 
					+ System.lineSeparator() + "Please contact support at" + System.lineSeparator() 
					+ System.lineSeparator() + "support@imaging-app.example";
				new WarningDialog().showTextWarning(DOUBLE_TO_INTEGER_NOT_SUPPORTED_TEXT, 
						DOUBLE_TO_INTEGER_NOT_SUPPORTED_MESSAGE); // Show warning and return
        		future = null;
        		// 64bits Floating point to 32bits Integers is not yet Supported
        	} // End else if (imageDataType ==
        // SELECTED OUTPUT DATA TYPE IS 32bits FLOATING POINT *******************************************************	      	
        } else if (conversionType == 4) {
        	if (imageDataType == DataBuffer.TYPE_BYTE) {
        		// Every float output task takes the scale narrowed to float. The short and ushort
        		// task also takes the options flag.
        		future = AstroPixelProcessor.secondaryExecutor.submit(new FloatConversionTask(data, (float)scale));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "BytesToNormalizedFloatsImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if ((imageDataType == DataBuffer.TYPE_SHORT) || (imageDataType == DataBuffer.TYPE_USHORT)) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new FloatImageTask(data, (float)scale, options));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "ShortsToNormalizedFloatsImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_INT) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new FloatImageConverter2(data, (float)scale));
        		try {
					future.get();
        	   } catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, 
							"IntegersToNormalizedFloatsImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_FLOAT) {
        		// Float data is not skipped here. It still goes through a task that receives the
        		// scale.
        		future = AstroPixelProcessor.secondaryExecutor.submit(new FloatImageConverter(data, (float)scale));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, 
							"FloatsToNormalizedFloatsImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} else if (imageDataType == DataBuffer.TYPE_DOUBLE) {
        		future = AstroPixelProcessor.secondaryExecutor.submit(new DoubleScaledConversionTask(data, (float)scale));
        		try {
					future.get();
				} catch (InterruptedException | CancellationException ex) {
					Thread.currentThread().interrupt();  
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, 
							"DoublesToNormalizedFloatsImageObjectConverterWorker");
					Thread.currentThread().interrupt();  
				} // End try-catch block
        		future = null;
        	} // End else if (imageDataType ==
        // ANY OTHER SELECTED OUTPUT DATA TYPE **********************************************************************        	
        } else { // Conversion to 64-bits data is not yet supported
        	// Reached for every output type without a branch. The image data is left unchanged.
        	final String SCALE_BAND_NOT_SUPPORTED_TEXT = "Data type conversion not yet supported";
			final String SCALE_BAND_NOT_SUPPORTED_MESSAGE = "Conversion to 64-bits data is not" 
				+ " yet supported." + System.lineSeparator() + System.lineSeparator() 
				+ "Please contact support at" + System.lineSeparator() + System.lineSeparator() 
				+ "support@imaging-app.example";
			new WarningDialog().showTextWarning(SCALE_BAND_NOT_SUPPORTED_TEXT, 
					SCALE_BAND_NOT_SUPPORTED_MESSAGE); // Show warning and return
    		future = null;
        } // End else
	} // End run method
} // END CLASS ImageObjectConverter
