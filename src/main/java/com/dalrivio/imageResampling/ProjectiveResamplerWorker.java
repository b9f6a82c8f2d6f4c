/*
 * Resamples the output rows from startRow up to endRow of a channel-interleaved float image,
 * reading its geometry, kernel table and transform parameters from an ImageResampler4 parent. For
 * each output pixel and channel, it maps the output position back into the source with that
 * channel's inverse mapping. A point that falls outside the source gives 0; otherwise
 * interpolatePixel blends the nearby source samples with a separable kernel. The worker writes
 * only the outputData entries of its own rows, so workers with disjoint ranges can share one
 * output array.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;
import java.util.concurrent.Callable;

class ProjectiveResamplerWorker implements Callable {

    final ImageResampler4 parent;
    final int startRow, endRow;
    final float samplesPerUnit;
    final float[] sourceData, outputData;
    /**
     * Strides count floats, not pixels: a source 100 pixels wide with 3 channels has an
     * inputRowStride of 300.
     */
    final int outputRowStride, inputRowStride, maxX, maxY;

    /**
     * sourceData and outputData are kept by reference, so the caller's arrays are read and filled
     * in place.
     */
    ProjectiveResamplerWorker(ImageResampler4 parent, int startRow, int endRow, float samplesPerUnit, float[] sourceData, float[] outputData) {
        Objects.requireNonNull(parent);
        this.parent = parent;
        // Source x is bounded by parent.width and y by parent.height. This matches inputRowStride
        // below, where one source row holds parent.width pixels of interleaved channels.
        maxX = this.parent.width - 1;
        maxY = this.parent.height - 1;
        outputRowStride = this.parent.outputWidth * this.parent.channels;
        inputRowStride = this.parent.width * this.parent.channels;
        this.samplesPerUnit = samplesPerUnit;
        this.startRow = startRow;
        this.endRow = endRow;
        this.sourceData = sourceData;
        this.outputData = outputData; 
    }
    
    public Void resampleRowRange() {
        final double[] srcPoint, destPoint, centerPoint, inversePoint;
        srcPoint = new double[2];
        destPoint = new double[2];
        inversePoint = new double[2];
        centerPoint = new double[3];    
        // offset[i] ends up as i - kernelRadius, for example -3 to 3 when kernelSize is 7 and
        // kernelRadius is 3.
        final int[] offset = new int[parent.kernelSize], rowOffsets = new int[parent.kernelSize], colOffsets = new int[parent.kernelSize];
        offset[parent.kernelRadius] = 0;
        for(int i=parent.kernelRadius-1;i>=0;i--){
            offset[i]=offset[i+1]-1;
        }
        for(int i=parent.kernelRadius+1;i<parent.kernelSize;i++){
            offset[i]=offset[i-1]+1;
        }
        //These are for speed, no need to instantiate in loops
        final float[] xCoeffs = new float[parent.kernelSize], yCoeffs = new float[parent.kernelSize];
        
        
        final int channelCount = parent.channels;
            
        // Each channel gets its own pair of mappings built from its own parameters, so the
        // channels can land on different source positions.
        ForwardMapping[] forwardTransformations = new ForwardMapping[channelCount];
        InverseMapping[] inverseTransformations = new InverseMapping[channelCount];
        for(int channel=0;channel<channelCount;channel++){
            forwardTransformations[channel] = TransformationBuilder.buildForwardMapping(parent.forwardTransformParams[channel],
                                                                 parent.transformSpec,
                                                                 parent.forwardMatrix,
                                                                 centerPoint,
                                                                 false,
                                                                 false,
                                                                 0,
                                                                 0,
                                                                 1);
            inverseTransformations[channel] = TransformationBuilder.buildInverseMapping( parent.inverseTransformParams[channel],parent.transformSpec,
                                                                  parent.outputBounds,
                                                                 parent.inverseMatrix,
                                                                 centerPoint);
           
        }    
        // Only for this exact type string is each source point mapped forward again and checked
        // against the output pixel. Channel 0's parameters decide this for every channel.
        boolean image2DUnaltered =  TransformationUtils.getTransformationType(parent.forwardTransformParams[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
       for (int y = startRow; y < endRow; y++) {
           // Interruption is checked only on rows that are multiples of 1024, so a range from 500
           // to 1500 checks once, at row 1024. An early return gives the same null as completion
           // and leaves the later rows unwritten.
           if ((y & 1023) == 0 && Thread.interrupted()) {
               return null; // gracefully cancel
           }
            
            int rowIndex=y*outputRowStride;
            // With an inverseScale of 0.5 and zero shifts, output pixel (10, 4) becomes (5.0, 2.0)
            // before the inverse mapping.
            destPoint[1]=(y*parent.inverseScale)+parent.shiftY;
            for (int x = 0; x < parent.outputWidth; x++) {
                int outputIndex=rowIndex + x*parent.channels;
                destPoint[0]=(x*parent.inverseScale)+parent.shiftX;
                // For non-negative coordinates this rounds to the nearest pixel, for example 10.3
                // and 20.6 give 10 and 21. These rounded values are used by the round-trip test
                // below.
                int ux = (int)(destPoint[0] + 0.5), uy = (int)(destPoint[1] + 0.5);
                for(int channelIndex=0;channelIndex<channelCount;channelIndex++){
                    final int i = outputIndex + channelIndex;
                    inverseTransformations[channelIndex].apply(destPoint, srcPoint);
                    double oX_float = srcPoint[0], oY_float = srcPoint[1];
                    // The bounds are inclusive, so a point at exactly maxX or maxY is still
                    // sampled.
                    if (oX_float < 0.0 || oX_float > maxX || oY_float < 0.0 || oY_float > maxY) { 
                        outputData[i] = 0f;
                        continue;
                    }                  
                    if(image2DUnaltered){
                        forwardTransformations[channelIndex].apply(srcPoint,inversePoint);

                        // A source point whose forward mapping does not round back to this output
                        // pixel gives 0.
                        if( (ux!=(int)(inversePoint[0]+0.5))|| (uy!=(int)(inversePoint[1]+0.5))){
                            outputData[i] = 0f;
                            continue;
                        }
                    }    
                    // Truncation acts as floor here because the bounds test lets through only
                    // non-negative coordinates, so dx and dy lie in [0, 1).
                    int x0 = (int)oX_float, y0 = (int)oY_float;
                    interpolatePixel(x0, y0, oX_float - x0, oY_float - y0, offset, colOffsets, rowOffsets, xCoeffs, yCoeffs, i,channelIndex);
                }
            }
        }

        return null;
    }

    /**
     * Only taps 1 to kernelSize - 1 are filled and read, so each axis uses kernelSize - 1 taps at
     * offsets offset[1] to offset[kernelSize - 1].
     */
    private void interpolatePixel(int x, int y, double dx, double dy, int[] offset,
                                  int[] colOffsets, int[] rowOffsets, float[] xCoeffs, float[] yCoeffs, int outOfs,int channelIndex) {
        // With a width of 100, 3 channels, x = 5, y = 2 and channelIndex 1, a row shift of -1 and
        // a column shift of +1 give 600 - 300 + 15 + 1 + 3 = 319. That is the channel 1 sample of
        // pixel (6, 1).
        final int rowBase = y * inputRowStride, colBase = x * parent.channels;

        // Inline Y kernel computation
        for (int k = 1; k < parent.kernelSize; k++) {
            // The lookup index is (k - dy) * samplesPerUnit. With samplesPerUnit 1000, k 2 and dy 0.25
            // it is 1750. Because k >= 1 and dy < 1, it stays positive.
            yCoeffs[k] = parent.kernel[(int)((k - dy) * samplesPerUnit)];
            // Clamping the offset to [-y, height - 1 - y] repeats the edge row instead of reading
            // outside the image.
            int srcY = Math.min(Math.max(offset[k], -y), parent.height - 1 - y);
            rowOffsets[k] = rowBase + srcY * inputRowStride+colBase+channelIndex;
        }

        // Inline X kernel computation
        for (int k = 1; k < parent.kernelSize; k++) {
            xCoeffs[k] = parent.kernel[(int)((k - dx) * samplesPerUnit)];
            // Columns are clamped the same way, so at x = 0 a shift of -2 reads column 0 again.
            int srcX = Math.min(Math.max(offset[k], -x), parent.width - 1 - x);
            colOffsets[k] = srcX * parent.channels;
        }

        float sum = 0.0f;
        float weightSum = 0.0f;        
        // Separable interpolation
        for (int i = 1; i < parent.kernelSize; i++) {
            int rowOffset = rowOffsets[i];
            float yVal = yCoeffs[i];
                for (int j = 1; j < parent.kernelSize; j++) {
                    float pixel = sourceData[rowOffset + colOffsets[j]];
                    float weight = xCoeffs[j] * yVal;
                    sum += pixel * weight;
                    // Only nonzero samples add to weightSum, which leaves zero samples out of the
                    // normalisation. For example, weights 0.6 and 0.4 on values 10 and 0 give a
                    // sum of 6, a weightSum of 0.6 and a result of 10.
                    weightSum+= weight*((pixel!=0.f)?1.f:0.f);
                }
            }
        
        // This happens when every sample read is 0, or when the counted weights cancel out
        // exactly.
        if (weightSum == 0.0f) { 
            outputData[outOfs] = 0f; 
            return; 
        }     
        
        float v = sum /weightSum;

        
        // Local min/max handling/
        float localMax = 0.0f;
        float localMin = parent.maxImageValue;
        // The limits come from the 2 by 2 taps at offsets 0 and +1, taken after edge clamping. For
        // example, neighbours 10, 11, 12 and 13 clamp a v of 14.2 down to 13.
        for (int i = parent.kernelRadius; i <= parent.kernelRadius + 1; i++) {
            int rowOffset = rowOffsets[i];
            for (int j = parent.kernelRadius; j <= parent.kernelRadius + 1; j++) {
                float p = sourceData[rowOffset + colOffsets[j]];
                if (p > localMax) localMax = p;
                if (p < localMin) localMin = p;
            }
        }
        if (v > localMax) outputData[outOfs] = localMax;
        else if (v < localMin) outputData[outOfs] = localMin;
        else outputData[outOfs] = v;
    }
    

    /**
     * Executor entry point for the row range fixed at construction.
     */
    @Override
    public Object call() {
        return this.resampleRowRange();
    }

}
