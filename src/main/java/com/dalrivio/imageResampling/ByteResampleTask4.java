/*
 * Resamples a band of output rows from an interleaved float source into 8-bit pixels, using a
 * geometric mapping for each channel. resample maps each scaled and shifted output coordinate into
 * the source. It writes 0 when the point lands outside the source or, for one nonlinear
 * transformation type, fails a forward round trip, and otherwise passes the integer and fractional
 * parts to interpolate. interpolate weights an edge-clamped neighbourhood through a kernel lookup
 * table, ignores zero samples and clamps the result to the range of the four nearest pixels.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 *Interpolating resampling worker for 8 bit images, filling the output rows
 *from startRow up to, but not including, endRow.
 */

 class ByteResampleTask4 implements Callable
 {

 final float [] source;
 final float scale;
 /**
  * maxX and maxY are the largest valid source coordinates; the strides are row lengths in array
  * elements, counting every channel.
  */
 final int startRow, endRow, maxX, maxY, targetStride, sourceStride;
 final byte [] target;
 final ImageResampler4 params;

 ByteResampleTask4 ( ImageResampler4 params, int startRow, int endRow,
 float scale, float [] source, byte [] target)
 {
 this.params=Objects.requireNonNull(params);
 this.maxX=params.width-1;
 this.maxY=params.height-1;
 this.targetStride=params.outputWidth*params.channels;
 this.sourceStride=params.width*params.channels;
 this.scale=scale;
 this.startRow=startRow;
 this.endRow=endRow;
 this.source=source;
 this.target=target;
 }


 public Void resample()
 {
 double d1, d2, x, y;
 double [] point=new double[2];
 double [] imagePoint=new double[2];
 double [] invertedPoint=new double[2];
 double [] scratchPad=new double[3];
 // offsets[i] ends up as i-kernelRadius; with kernelSize 4 and kernelRadius 1 it is {-1, 0, 1, 2}.
 int [] offsets=new int[params.kernelSize];
 offsets[params.kernelRadius]=0;
 for (int channel=params.kernelRadius-1; channel>=0; channel--) offsets[channel]=offsets[channel+1]-1;
 for (int channel=params.kernelRadius+1; channel<params.kernelSize; channel++) offsets[channel]=offsets[channel-1]+1;
 int [] rowIndices=new int[params.kernelSize];
 int [] colOffsets=new int[params.kernelSize];
 float [] colCoefficients=new float[params.kernelSize];
 float [] rowCoefficients=new float[params.kernelSize];
 int sourceX, sourceY;
 ForwardMapping [] unwarpTransformations=new ForwardMapping[params.channels];
 InverseMapping [] warpingTransformations=new InverseMapping[params.channels];
 for (int channel=0; channel<params.channels; channel++)
	{unwarpTransformations[channel]=TransformationBuilder.buildForwardMapping (params.forwardTransformParams[channel], params.transformSpec, params.forwardMatrix,
	scratchPad, false, false, 0.0, 0.0, 1.0);
	warpingTransformations[channel]=TransformationBuilder.buildInverseMapping (params.inverseTransformParams[channel], params.transformSpec, params.outputBounds, params.inverseMatrix, scratchPad);}
 boolean nonlinearTransformation=TransformationUtils.getTransformationType (params.forwardTransformParams[0]).equals
 ("calibratedProjective radialUndistortion undistortionTransformation");
 for (int row=startRow; row<endRow; row++)
	{
	// The check runs only when row is a multiple of 1024; Thread.interrupted clears the flag, and
	// rows not yet reached keep whatever the target held.
	if ((row&0x03ff)==0 && Thread.interrupted()) return null;
	int targetIndex=row*targetStride;
	point[1]=row*params.inverseScale+params.shiftY;
	for (int col=0; col<params.outputWidth; col++, targetIndex+=params.channels)
		{
		point[0]=col*params.inverseScale+params.shiftX;
		int trimmedX=(int) (point[0]+0.5);
		int trimmedY=(int) (point[1]+0.5);
		for (int channel=0; channel<params.channels; channel++)
			{
			warpingTransformations[channel].apply (point, imagePoint);
			d1=imagePoint[0];
			d2=imagePoint[1];
			if (d1<0 || d1>maxX ||d2<0 || d2>maxY)
				{
				target[targetIndex+channel]=0;
				continue;
				}
			//Pixels whose mapping does not round-trip to the same output pixel are cleared
			if (nonlinearTransformation)
				{
				unwarpTransformations[channel].apply (imagePoint, invertedPoint);
				int reverseTrimmedX=(int) (invertedPoint[0]+0.5);
				int reverseTrimmedY=(int) (invertedPoint[1]+0.5);
				if (trimmedX!=reverseTrimmedX || trimmedY!=reverseTrimmedY)
					{
					target[targetIndex+channel]=0;
					continue;
					}
				}
			// The bounds check above makes d1 and d2 non-negative, so these casts are floors:
			// d1=3.7 gives sourceX 3 and x about 0.7.
			sourceX=(int) d1;
			sourceY=(int) d2;
			x=d1-sourceX;
			y=d2-sourceY;
			interpolate (sourceX, sourceY, x, y, offsets, colOffsets, rowIndices, colCoefficients, rowCoefficients, targetIndex+channel, channel);
			}
		}
	}
 return null;
 }


//This is where the bulk of the work is done in the resampling.
private void interpolate ( int sourceX, int sourceY, double x, double y, int [] offsets, int [] colOffsets,
int [] rowIndices, float [] colCoefficients, float [] rowCoefficients, int targetIndex, int channel)
{
float convolution;
int n0=sourceY*sourceStride;
//At the edges of the source one cannot have long filters so it is natural for
//the filter to be constructed with strange offsets
int n1=sourceX*params.channels;
for (int m=1; m<params.kernelSize; m++)
	{
	// The kernel is a lookup table indexed by tap position minus fraction, times scale. With
	// y=0.25 and scale 100, m=1 reads entry 75 and m=2 reads entry 175, so the table needs more
	// than (kernelSize-1)*scale entries.
	rowCoefficients[m]=params.kernel[(int) ((m-y)*scale)];
	// Clamping keeps sourceY plus the offset inside 0..height-1, so edge rows repeat: at sourceY 0
	// an offset of -1 becomes 0.
	rowIndices[m]=n0+sourceStride*Math.min (Math.max (offsets[m], -sourceY), params.height-1-sourceY)+n1+channel;
	}
for (int n=1; n<params.kernelSize; n++)
	{
	colCoefficients[n]=params.kernel[(int) ((n-x)*scale)];
	colOffsets[n]=params.channels*Math.min (Math.max (offsets[n], -sourceX), params.width-1-sourceX);
	}
float interpolant=0f, weight, weightSum=0f, minPixel=params.maxImageValue, maxPixel=0f, point;
for (int m=1; m<params.kernelSize; m++)
	{
	n0=rowIndices[m];
	float d=rowCoefficients[m];
	for (int n=1; n<params.kernelSize; n++)
		{
		point=source[n0+colOffsets[n]];
		weight=d*colCoefficients[n];
		interpolant+=point*weight;
		// Zero samples add nothing to the weight sum, so they count as missing data rather than as
		// black.
		weightSum+=weight*(point==0f ? 0f : 1f);
		}
	}
if (weightSum==0f)
	{
	target[targetIndex]=0;
	return;
	}
// Renormalises over the nonzero samples: two taps of weight 0.5 holding 100 and 0 give 50/0.5 =
// 100.
interpolant/=weightSum;
// Indices kernelRadius and kernelRadius+1 hold offsets 0 and +1, so this scans the 2x2 block
// around the sample point.
for (int m=params.kernelRadius; m<=params.kernelRadius+1; m++)
	{
	n0=rowIndices[m];
	for (int n=params.kernelRadius; n<=params.kernelRadius+1; n++)
		{
		convolution=source[n0+colOffsets[n]];
		if (convolution>maxPixel) maxPixel=convolution;
		if (convolution<minPixel) minPixel=convolution;
		}
	}
// The result is kept within the range of the four nearest pixels. The byte cast truncates and
// wraps, so 200 is stored as -56, the same bits as unsigned 200.
if (interpolant>maxPixel) target[targetIndex]=(byte) maxPixel;
else if (interpolant<minPixel) target[targetIndex]=(byte) minPixel;
else target[targetIndex]=(byte) interpolant;
}


@Override
public Object call ()
 {return resample();}

//Ends the code for ByteResampleTask4
}
