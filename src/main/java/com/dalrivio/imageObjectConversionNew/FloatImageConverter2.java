package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** List of Params used by this method:
 * 		param 1: Current BufferedImage; replaced by the converted float image.
 *   	param 23: Set to the scale that the converted image data is represented by.
**/
class FloatImageConverter2 implements Callable{
	
	private final Object[] params;
	private final double scale;
	
	//Maximum value of an unsigned 32-bit integer.
	private static final double integerLevel = PowerUtil.power(2d, 32d) - 1d;

	/**
	 * The params array is shared with the caller. Slot 1 is read as the source image, and slots 1,
	 * 15 and 23 are overwritten only after a successful conversion.
	 */
	protected FloatImageConverter2(Object[] params, double scale){
		this.params = params;
		this.scale = scale;
	}
	
		
	@Override
	public Object call(){
		return convertToFloat();
	}
	
		
	public Void convertToFloat(){
		//Get the input image, make a new raster, and derive the info needed for the sampleModel.
		BufferedImage in = (BufferedImage) params[1];
		WritableRaster rasterIn = in.getRaster();
		int height = in.getHeight();
		int width = in.getWidth();
		int size = width * height;
		int bands = rasterIn.getNumBands();
		// Offsets 0..bands-1 with pixel stride bands and scanline stride width*bands give an
		// interleaved layout, so sample (x, y, b) sits at (y*width + x)*bands + b.
		int[] bandOffsets = new int[bands];
		for(int i = 0; i < bandOffsets.length; i ++){
			bandOffsets[i] = i;
		}
		DataBufferFloat buffer = new DataBufferFloat(size*bands);
		PixelInterleavedSampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bands, width*bands, bandOffsets);
		WritableRaster rasterOut = WritableRaster.createWritableRaster(sm, buffer, null);
		
		buffer = null;
		sm = null;
		
		//Now, we need to loop and convert each int to a float.
		double scaleRatio = (integerLevel  + 1d)/scale;
			
		//See if we got any interrupt signals
		if(Thread.currentThread().isInterrupted())
			return null;
		//Determine the bounds of the image segments we will split the conversion into.
		int totalIterations;
		int remainder;
		int[][] imageFragmentEdges;
		int remainderCount;
		
		// Rows are split into one range per worker thread, and the first height % threads ranges
		// get one extra row. Example: height 10 with 4 threads gives [0,3), [3,6), [6,8), [8,10).
		// With more threads than rows, the trailing ranges are empty.
		totalIterations = AstroPixelProcessor.workerThreadCount;
		remainderCount = totalIterations;
		remainder = (int) ((float) height % (float) remainderCount);
		
		imageFragmentEdges = new int[totalIterations][2];
		for(int nbr = 0; nbr < totalIterations; nbr ++){
			if(nbr == 0)
				imageFragmentEdges[nbr][0] = 0;
			else
				imageFragmentEdges[nbr][0] = imageFragmentEdges[nbr - 1][1];
			if(remainder > 0){
				imageFragmentEdges[nbr][1] =  imageFragmentEdges[nbr][0] + (height/totalIterations) + 1;
				remainder --;
			}
			else
				imageFragmentEdges[nbr][1] = imageFragmentEdges[nbr][0] + (height/totalIterations);
		}
		
		//Get ready for the computation loop.
		Future<?>[] f = new Future[totalIterations];

		//Convert
		for(int nbr = 0; nbr < totalIterations; nbr ++)
			f[nbr] = AstroPixelProcessor.tertiaryExecutor.submit(new FloatConvertTask2(this, imageFragmentEdges[nbr][0], imageFragmentEdges[nbr][1], rasterIn, rasterOut, bands, width, scaleRatio, scale));
		//Close the work, check for errors, and monitor for interruptions.
		for(int nbr = 0; nbr < totalIterations; nbr ++){
			// Every future is waited on before the output is built. On interruption, cancellation
			// or a task failure the interrupt flag is set and the method returns with params
			// unchanged.
			try{  
		       	f[nbr].get();
		       	f[nbr] = null;
		    }catch(InterruptedException | CancellationException stop){
		       Thread.currentThread().interrupt();
		    }catch(ExecutionException err) {
				ModuleErrorDialog.showModuleError(err, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
		    }
		    if(Thread.currentThread().isInterrupted())
		       	return null;
		}
		
		//Now, we have to set the image data.
		//Get data from the previous Image.
			
			ColorSpace colorspace = in.getColorModel().getColorSpace();
			boolean alpha =  in.getColorModel().hasAlpha();
			boolean alphaMult =  in.getColorModel().isAlphaPremultiplied();
			int transparency =  in.getColorModel().getTransparency();
			
			//Generate new Image type 4 as current layer type.
			ComponentColorModel cm = new ComponentColorModel(colorspace, alpha, alphaMult, transparency, rasterOut.getDataBuffer().getDataType());
			BufferedImage out = new BufferedImage(cm, rasterOut, false, new Properties());
			
			//Create and set params
			params[1] = out;
			// Float samples now lie between 0 and scale.
			params[23] = scale;
			params[15] = new int[4];
			int[] zeroes = null;
		
			colorspace = null;
			alpha = alphaMult = false;
			transparency = 0;
			cm = null; 
			out = null;
			rasterIn = null;
			in = null;
		// Runs only after params already hold the converted image and its scale.
		ImageObjectConverter.scaleArrays(params, scaleRatio);
		
		return null;
	}

	
}
