package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.RasterRegions;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Accumulates per-band absolute deviation from a scale factor for non-zero pixels in a crop region.
 * <p>Stores the total deviation and pixel count into the shared signal map for later merging by {@link SignalToNoiseCalculator}.</p>
 * <p>Returns immediately with zero signal if the crop copy reports a zeroed region.</p>
 */
class CropSignalWorker implements Runnable
{
	/**
	 * Each worker writes only its own cropIndex slot in deviationSums, so workers never share an
	 * entry.
	 */
	final SignalToNoiseCalculator calculator;
	private final int cropIndex;//reference to this module's tile in input crop maps
	private final int[] cropBox;//the crop for this module
	private final float[] pixelBuffer;//the correct buffer from allocated planeList for this crop
	
	CropSignalWorker(SignalToNoiseCalculator calculator, int cropIndex, int[] cropBox, float[] pixelBuffer)
	{
		Objects.requireNonNull(calculator); //need source images and scaleFactors for all bands
		
		this.calculator = calculator;
		this.cropIndex = cropIndex;
		this.cropBox = cropBox;
		this.pixelBuffer = pixelBuffer;
	}
	
	@Override
	public void run() 
	{	
	    WritableRaster raster = ((BufferedImage)calculator.images[1]).getRaster();//extract raster from CURRENT or TARGET source image
	    // The same buffer is overwritten for each band.
	    float[] cropArray = pixelBuffer;//need refill for every band
	    int xLeft = cropBox[0];//need crop dimensions to copy raster properly
        // cropBox holds exclusive right and bottom edges. These are turned into inclusive ones for
        // copyRegionToArray.
        int xRight = cropBox[1]-1;//xRight and yBottom parameters are computed to non-inclusive, adjust
        int yTop = cropBox[2];
        int yBottom = cropBox[3]-1;
        			
		for(int band = 0; band < calculator.bandCount; band++)
		{
			double averageSignal = 0d;
			float activePixels = 0;//reset local signal and activePixels
		
			double scaleFactor = calculator.scaleFactors[band];//get correct scale factor for this band
			
	        boolean isZeroed = RasterRegions.copyRegionToArray(xLeft, xRight, yTop, yBottom, raster, band, cropArray);//copy this crop to local buffer

			if(isZeroed)//bad crop
			{
				calculator.deviationSums[band][cropIndex][0] = 0;
				calculator.deviationSums[band][cropIndex][1] = 0;
				
				// Leaves the whole run, not just this band. Later bands keep the zeros they were
				// allocated with.
				return;//take signal of 0, short-circuit loops
			}

			for(float px : cropArray)
			{
				// Zero pixels are left out of both the deviation sum and the pixel count.
				if(px != 0d)
				{
					activePixels++;
					
					averageSignal += Math.abs(px-scaleFactor);
				}
			}	
			
			calculator.deviationSums[band][cropIndex][0] = (float)averageSignal;
			calculator.deviationSums[band][cropIndex][1] = activePixels;
		}		
	}
}
