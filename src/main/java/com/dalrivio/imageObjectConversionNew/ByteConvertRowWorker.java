package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;

/**
 * Converts a range of rows of the source raster into 8bits samples of the target raster.
 * 
 * Note: Input band values are read as unsigned 32bits values and cast to the double data type.
 * When normalizing, they are divided by the scale; the result is clamped to the range 0 to byteLevel.
 * 
 */
class ByteConvertRowWorker implements Runnable {
    final WritableRaster sourceRaster;
	final WritableRaster targetRaster;
	private final int startRow, endRow, numBands, width;
	private final double scale;
	private final boolean normalize;
	public ByteConvertRowWorker(int startRow, int endRow, WritableRaster wr, WritableRaster bw, int numBands, 
			int width, double scale, boolean normalize) {
		this.startRow=startRow;
		this.endRow=endRow;
		this.sourceRaster=wr;
		this.targetRaster=bw;
		this.numBands=numBands;
		this.width=width;
		this.scale=scale;
		this.normalize=normalize;
	} // End ByteConvertRowWorker constructor
	
	@Override
	public void run() {
		int[] samples = new int[width];
		int[] converted = new int[width];
		double value;
		for (int j=startRow; j < endRow; j++) {
			// Tests the absolute row index, so a range holding no multiple of 1024 never checks.
			// Thread.interrupted clears the flag, and rows not yet written stay 0.
			if ((j & 0x000003ff) == 0) { // Check for interrupt every 1024 rows
				if (Thread.interrupted()) {return;}
			} // End if
			for (int i=0; i < numBands; i++) {
				sourceRaster.getSamples(0, j, width, 1, i, samples); // Get the row
				for (int k=0; k < width; k++) {
	    			// The mask reads the int as unsigned, so -1 becomes 4294967295. Without
	    			// normalizing, values above 255 are clamped: 1000 gives 255.
	    			value = (double)(samples[k] & 0x00000000ffffffffl);
	    			if (value != 0) {
						if (normalize) {value /=  scale; } // scaling
						value = (value < 0.0D)? 0 : (value > ByteImageConvertTask.byteLevel)? 
								ByteImageConvertTask.byteLevel:value;
						converted[k] = (int)value;
	    			} else {
	    				converted[k] = 0;
	    			} // End else
				} // End for
				targetRaster.setSamples(0, j, width, 1, i, converted);
			} // End for (int i=0 
		} // End for (int j=startRow; 
	} // End run method
 } // End ByteConvertRowWorker class
