package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;

class FloatConvertTask2 implements Runnable{
	
	//Main Data
	final WritableRaster sourceRaster;
	final WritableRaster targetRaster;
	
	//Segment data
	private final int startRow;
	private final int endRow;
	
	//Other data
	private final int numBands;
	private final int width;
	private final double divisor;
	private final double maxValue;
	
	FloatConvertTask2(FloatImageConverter2 outer, int startRow, int endRow, WritableRaster sourceRaster, WritableRaster targetRaster, int numBands, int width, double divisor, double maxValue){
		this.startRow = startRow;
		this.endRow = endRow;
		this.sourceRaster = sourceRaster;
		this.targetRaster = targetRaster;
		this.numBands = numBands;
		this.width = width;
		this.divisor = divisor;
		this.maxValue = maxValue;
	}
	
	@Override
	public void run(){
		int[] pixelData = new int[width];
		float[] output = new float[width];
		// Interruption is polled only on rows that are multiples of 1024. Thread.interrupted()
		// clears the flag, and rows after an early return stay unwritten.
		for(int row = startRow; row < endRow; row ++){
			//Check for interruption every 1024 rows.
			if(((row & 1023) == 0) && Thread.interrupted())
				return;
			for(int b = 0; b < numBands; b ++){
				//Get all samples from the band
				sourceRaster.getSamples(0, row, width, 1, b, pixelData);
				//Convert and store the pixels
				for(int sample = 0; sample < width; sample ++){
					//Read the sample as unsigned and convert it to the target scale.
					double value = (double) (pixelData[sample] & 0xffff_ffffL); 
					if(value == 0d)
						output[sample] = 0f;
					else{
						// The converter passes 2^32/scale as divisor, so the full unsigned range
						// maps onto 0..scale. Example: with scale 1, sample 2147483648 becomes
						// 0.5.
						value = value/divisor;
						if(value < 0d)
							value = 0d;
						else if (value > maxValue)
							value = maxValue;
						output[sample] = (float) value;
					}
				}
				//Store samples
				targetRaster.setSamples(0, row, width, 1, b, output);
			}
		}
	}
}
