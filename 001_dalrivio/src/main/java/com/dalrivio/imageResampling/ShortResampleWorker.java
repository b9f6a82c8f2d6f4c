/*
 * Resamples a range of target rows from a band-interleaved float image into a band-interleaved
 * short array, as a Callable submitted to an executor. For each target pixel, resampleRows applies
 * the inverse transform to find the source position. When the forward transform type is the
 * undistortion one, it also requires the forward mapping to return to the same pixel. Then
 * interpolatePixel fills every band. interpolatePixel first caches clamped row indices, column
 * offsets and kernel weights, then forms a zero-excluding weighted mean and clamps it to the
 * nearest 2×2 samples. Everything except the row range and the data arrays is read from the shared
 * ResampleContext2.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;

import java.util.Arrays;
import java.util.concurrent.Callable;

//Computation task
class ShortResampleWorker implements Callable{

	/**
	 * Multiplies a kernel position minus the sub-pixel fraction to pick an entry of
	 * owner.kernelWeights.
	 */
	final float kernelScale;
	/**
	 * Half-open range of target rows. Each element this worker writes lies in rows startRow to
	 * endRow - 1.
	 */
	final int startRow;
	final int endRow;
	final float[] sourceData;
	final short[] targetData;
	
	//Final fields
	final int maxX;
	/**
	 * Inclusive bounds for inverse source coordinates; anything outside 0..maxX or 0..maxY turns
	 * the pixel to zero.
	 */
	final int maxY;
	
	/**
	 * Interleaved row lengths; a source 50 pixels wide with 2 bands gives rowLength 100.
	 */
	final int outputStride;
	final int rowLength;
	
	final ResampleContext2 owner;
	
	ShortResampleWorker(ResampleContext2 owner, int startRow, int endRow, float kernelScale, float[] sourceData, short[] targetData){
		this.owner = owner;
		
		maxX = owner.sourceWidth - 1;
		maxY = owner.sourceHeight - 1;
		
		outputStride = owner.targetWidth * owner.bandCount;
		rowLength = owner.sourceWidth * owner.bandCount;
		
		this.kernelScale = kernelScale;
		this.startRow = startRow;
		this.endRow = endRow;
		this.sourceData = sourceData;
		this.targetData = targetData;
	}
	
	public Void resampleRows(){
		double[] current = new double[2];
		double[] inversed = new double[2];
		double[] forwarded = new double[2];
		double[] extraTransformData = new double[3];
		
		//Number the kernel.
		int[] kernel = new int[owner.kernelSize];
		// Fills signed offsets around kernelCenter; kernelSize 5 with centre 2 yields -2, -1, 0,
		// 1, 2.
		kernel[owner.kernelCenter] = 0;
		for(int KernelIndexX = owner.kernelCenter - 1; KernelIndexX >= 0; KernelIndexX --){
			kernel[KernelIndexX] = kernel[KernelIndexX + 1] - 1;
		}
		for(int KernelIndexX = owner.kernelCenter + 1; KernelIndexX < owner.kernelSize; KernelIndexX ++){
			kernel[KernelIndexX] = kernel[KernelIndexX - 1] + 1;
		}
		//Cache data arrays
		int[] sourceX = new int[owner.kernelSize];
		// Scratch caches reused for every pixel of this call and overwritten by each
		// interpolatePixel call.
		int[] sourceY = new int[owner.kernelSize];
		float[] weightX = new float[owner.kernelSize];
		float[] weightY = new float[owner.kernelSize];
		
		//Initialize transformation
		ForwardMapping tf = TransformationFactory.createForwardTransform(owner.forwardTransformTypes[0], owner.sharedTransformParameters, owner.forwardTransformParameters, extraTransformData, false, false, 0, 0, 1d);
		// The forward and inverse transforms share one extraTransformData array and exist only for
		// this call.
		InverseMapping itf = TransformationFactory.createInverseTransform(owner.inverseTransformTypes[0], owner.sharedTransformParameters, owner.inverseTransformParameters, owner.inverseTransformCoefficients, extraTransformData);
		
		//Determine if we need a roundtrip check.
		final boolean doDistroCheck = TransformationNames.nameOf(owner.forwardTransformTypes[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
		
		for(int y = startRow; y < endRow; y ++){ 
			// Thread.interrupted is checked, and the flag cleared, only on rows divisible by 1024;
			// returning early leaves later rows untouched.
			if(((y & 1023) == 0) && Thread.interrupted())
				return null;
			int i = y * outputStride;
			// Target coordinate = index × pixelScale + offset; for example, y 10, pixelScale 2 and
			// offsetY 0.5 give 20.5.
			current[1] = (y * owner.pixelScale) + owner.offsetY;
			
			for(int x = 0; x < owner.targetWidth; x ++){
			 	int basicIndex  = i + (x * owner.bandCount);
				current[0] = (x * owner.pixelScale) + owner.offsetX;
				int cx = (int) (current[0] + 0.5);
				int cy = (int) (current[1] + 0.5);
				
				//Do destination -> source mapping to get real source coordinate.
				itf.apply(current, inversed);
				//Outside of the source image.
				if(inversed[0] < 0d  || inversed[0] > maxX || inversed[1] < 0d || inversed[1] > maxY){
					// All bandCount samples of the pixel are zeroed.
					Arrays.fill(targetData, basicIndex, basicIndex + owner.bandCount, (short) 0);
					continue;
				}
				// Round trip for the undistortion type: the pixel is kept only if the
				// forward-mapped source point rounds to the same cx and cy.
				if(doDistroCheck){
					tf.apply(inversed, forwarded);
					if(cx != ((int) (forwarded[0] + 0.5)) || cy != ((int) (forwarded[1] + 0.5))){
						Arrays.fill(targetData, basicIndex, basicIndex + owner.bandCount, (short) 0);
						continue;
					}
				}
				// The bounds test ensures non-negative coordinates, so the cast floors them and
				// the fractions stay in [0, 1).
				int cxS = (int) inversed[0];
				int cyS = (int) inversed[1];
				interpolatePixel(cxS, cyS, inversed[0] - cxS, inversed[1] - cyS, kernel, sourceX, sourceY, weightX, weightY, basicIndex);
				
			}
				
		}
		return null;
	}

	private void interpolatePixel(final int cxS, final int cyS, double errorX, double errorY, final int[] kernel, final int[] sourceX, final int[] sourceY, final float[] weightX, final float[] weightY, final int basicIndex){
		// Start index of source row cyS in sourceData.
		final int sourceBaseIndex = (cyS * rowLength);
   			
		//Do Y values.
		for(int cc = 1; cc < owner.kernelSize; cc ++){
			final int nbr = kernel[cc];
			// With cc 3, errorY 0.5 and kernelScale 64, the weight comes from kernelWeights[160].
			// Index 0 of the kernel arrays is skipped by all loops.
			float weight = owner.kernelWeights[(int) ((cc - errorY) * kernelScale)];
			
			//Weight cache.
			weightY[cc] = weight;
			
			//Clamp the neighbour row to the image edges.
			int current = sourceBaseIndex + (((Math.min(Math.max(nbr, -cyS), owner.sourceHeight - 1 - cyS))) * rowLength) + (cxS * owner.bandCount);
			
			// The clamp holds the row at or above 0 and at or below sourceHeight - 1. Near the top
			// edge, negative offsets reuse row 0.
			sourceY[cc] = current;
		}
		
		
		for(int cc = 1; cc < owner.kernelSize; cc ++){
			final int nbr = kernel[cc];
			float weight = owner.kernelWeights[(int) ((cc - errorX) * kernelScale)];
			
			//Weight cache.
			weightX[cc] = weight;
			
			//Clamp the neighbour column to the image edges.
			int current = (Math.min(Math.max(nbr, -cxS), owner.sourceWidth - 1 - cxS)) * owner.bandCount;
			
			// Relative column offset in array elements; adding band and a sourceY entry gives the
			// sample index.
			sourceX[cc] = current;
		}
		
		//Set the pixel.
		for(int band = 0; band < owner.bandCount; band ++){
			//value is sum of pixels abound * weight, but, because we wanna exclude any 0 values, we need a maxWeight.
			float maxWeight = 0f;
			float value = 0;
			for(int cc = 1; cc < owner.kernelSize; cc ++){
				
				int currentY = sourceY[cc] + band;
				final float yw =  weightY[cc];
				
				
				for(int cc2 = 1; cc2 < owner.kernelSize; cc2 ++){
					
					
					int current = currentY + sourceX[cc2];
					//Add value * weight
					float pixelValue = sourceData[current];
					float weight = yw * weightX[cc2];
					value += pixelValue  * weight;
					// Only non-zero samples add weight to maxWeight, so dividing by it averages
					// the non-zero samples: weights 0.25 and 0.75 over 0 and 8 give 6 / 0.75 = 8.
					maxWeight += weight * ((pixelValue == (float) 0) ? 0 : 1);
					
					
					
					
				}
			}
			if(maxWeight == (float) 0){
				//No data in area worth interpolation
				targetData[basicIndex + band] = 0;
				continue;
			}
				
			value = value/maxWeight;
			
			
			
			
			
			//Retrieve the min and max of the nearest neighbours.
			int curRow = basicIndex + band;
			float maxValue = 0f;
			// The range is taken from the 2×2 samples at kernel slots kernelCenter and
			// kernelCenter + 1; maxValue starts at 0 and minValue at owner.maxLevel.
			float minValue = owner.maxLevel;
			for(int Y = owner.kernelCenter; Y <= owner.kernelCenter + 1; Y ++){
				int lookY = sourceY[Y];
				int yBand = lookY + band;
				for(int X = owner.kernelCenter; X <= owner.kernelCenter + 1; X ++){
					int lookX = sourceX[X];
					float current = sourceData[yBand + lookX];
					if(current > maxValue)
						maxValue = current;
					if(current < minValue)
						minValue = current;
				}
			}
			// The value is cast to int, then narrowed to short, which keeps only the low 16 bits.
			if(value > maxValue)
				targetData[curRow] = (short) ((int) maxValue);
			else if(value < minValue)
				targetData[curRow] = (short) ((int) minValue);
			else
				targetData[curRow] = (short) ((int) value);

		}
		
	}

	@Override
	public Object call(){
		// resampleRows always returns null, so the result only signals completion or failure
		// through the Future.
		return resampleRows();
	}
}
