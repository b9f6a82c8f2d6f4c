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

/** List of Params used by this method:
 * 		param 1: Current BufferedImage; replaced by the converted byte image.
 *   	param 23: Set to the byte level of the converted image data.
**/
class ByteImageConverter implements Callable{
	
	private final Object[] params;
	
	static final int byteLevel = (int) PowerUtil.power(2d, 8d) - 1;
	
	private final boolean normalize;

	protected ByteImageConverter(Object[] params, boolean normalize){
		this.params = params;
		this.normalize = normalize;
	}
	
		
	@Override
	public Object call(){
		return convertToByte();
	}
	
		
	public Void convertToByte(){
		//Get the input image, make a new raster, and derive the info needed for the sampleModel.
		BufferedImage in = (BufferedImage) params[1];
		WritableRaster rasterIn = in.getRaster();
		int height = in.getHeight();
		int width = in.getWidth();
		int size = width * height;
		int bands = rasterIn.getNumBands();
		// Offsets 0..bands-1 with pixel stride bands and scanline stride width*bands give an
		// interleaved byte layout: sample (x, y, b) is at (y*width + x)*bands + b.
		int[] bandOffsets = new int[bands];
		for(int i = 0; i < bandOffsets.length; i ++){
			bandOffsets[i] = i;
		}
		DataBufferByte buffer = new DataBufferByte(size*bands);
		PixelInterleavedSampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, width*bands, bandOffsets);
		WritableRaster rasterOut = WritableRaster.createWritableRaster(sm, buffer, null);
		
		// max is 256, one above byteLevel. It goes to every task and, when normalize is set, to
		// ImageObjectConverter.
		int max = (int) Math.pow(2d, 8d);
		//See if we got any interrupt signals
		if(Thread.currentThread().isInterrupted())
			return null;
		//Determine the bounds of the image segments we will split the conversion into.
		int totalIterations = AstroPixelProcessor.workerThreadCount;
		int remainder;
		int[][] imageFragmentEdges;
		int remainderCount;
		

		
		// Each worker thread gets one row range, and the first height % threads ranges take one
		// extra row. Example: height 7 with 3 threads gives [0,3), [3,5), [5,7).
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

		//Do byte conversion
		for(int nbr = 0; nbr < totalIterations; nbr ++)
			f[nbr] = AstroPixelProcessor.tertiaryExecutor.submit(new ByteConvertTask(this, imageFragmentEdges[nbr][0], imageFragmentEdges[nbr][1], rasterIn, rasterOut, bands, width, max, normalize));
		//Close the work, check for errors, and monitor for interruptions.
		for(int nbr = 0; nbr < totalIterations; nbr ++){
			// All tasks must finish before the byte image is published. Interruption, cancellation
			// or a failed task sets the interrupt flag and returns with params untouched.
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
				
				//Generate new Image type 0 as current layer type.
				ComponentColorModel cm = new ComponentColorModel(colorspace, alpha, alphaMult, transparency, rasterOut.getDataBuffer().getDataType());
				BufferedImage out = new BufferedImage(cm, rasterOut, false, new Properties());
				
				//Create and set params
				params[1] = out;

				// 255 is the largest byte sample level.
				params[23] = byteLevel;
				params[15] = new int[4];
				
				colorspace = null;
				alpha = alphaMult = false;
				transparency = 0;
				cm = null; 
				out = null;
				rasterIn = null;
				in = null;
				
		// Runs only when normalize is set, and only after params already hold the byte image.
		if(normalize)
			ImageObjectConverter.scaleArrays(params, max);
		
		
		return null;
	}

	
	
	
}
