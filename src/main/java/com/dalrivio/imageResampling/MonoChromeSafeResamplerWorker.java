/*
 * Fills the output rows startRow to endRow of a single-channel float image from a source float
 * array, using the geometry, transform inputs and kernel table of an ImageResampler3. Each output
 * pixel's coordinates are mapped into the source through an inverse transform. Pixels that land
 * outside the source, or that fail an optional forward round-trip check, are written as 0. All
 * others get a kernel-weighted, clamped average of neighbouring source samples. Each worker builds
 * its own transforms and scratch arrays, and shares only targetData, into which it writes its own
 * rows.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;

class MonoChromeSafeResamplerWorker implements Runnable
{

    final ImageResampler3 resampler;
    final float kernelScale;
    final int startRow;
    final int endRow;
    final float[] sourceData;
    final float[] targetData;

    MonoChromeSafeResamplerWorker(ImageResampler3 resampler, int startRow, int endRow, float kernelScale, float[] sourceData, float[] targetData)
    {
        super();
        this.resampler = Objects.requireNonNull(resampler);
        this.kernelScale = kernelScale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.sourceData = sourceData;
        this.targetData = targetData;
    }

    
    @Override
    public void run()
    {
        double[] source = new double[2];
        double[] target = new double[2];
        double[] inverse = new double[2];
        double[] params = new double[3];
        // Builds the tap offsets around kernelCenter; kernelSize 5 with a centre of 2 gives -2,
        // -1, 0, 1, 2.
        int[] kernelOffsets = new int[resampler.kernelSize];
        kernelOffsets[resampler.kernelCenter] = 0;

        for (int kernelIndex = resampler.kernelCenter - 1; kernelIndex >= 0; --kernelIndex)
        {
            kernelOffsets[kernelIndex] = kernelOffsets[kernelIndex+1] - 1;
        }

        for (int kernelIndex = resampler.kernelCenter + 1; kernelIndex < resampler.kernelSize; ++kernelIndex)
        {
            kernelOffsets[kernelIndex] = kernelOffsets[kernelIndex-1] + 1;
        }

        int[] horizontalIndices = new int[resampler.kernelSize];
        int[] verticalIndices = new int[resampler.kernelSize];
        float[] horizontalWeights = new float[resampler.kernelSize];
        float[] verticalWeights = new float[resampler.kernelSize];
        // Built per worker, so transform objects and the params scratch array are never shared
        // across threads.
        ForwardMapping forward = TransformationBuilder.buildForwardMapping(resampler.projectionParams[0], resampler.transformName, resampler.forwardCoeffs, params, false, false, 0.0, 0.0, 1.0);
        InverseMapping inverseTransform = TransformationBuilder.buildInverseMapping(resampler.distortionParams[0], resampler.transformName, resampler.outputBounds, resampler.inverseCoeffs, params);
        // Only this transformation type is checked by mapping each sample back to output
        // coordinates.
        boolean validateRoundTrip = TransformationUtils.getTransformationType(resampler.projectionParams[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
        int maxX = resampler.width - 1;
        int maxY = resampler.height - 1;

        for (int row = startRow; row < endRow; ++row)
        {
            // Polls for interruption only on rows divisible by 1024 to keep the check cheap.
            // Thread.interrupted clears the flag before the worker returns, leaving its remaining
            // rows unwritten.
            if (((row & 1023) == 0) && Thread.interrupted())
            {
                return;
            }
            int outputRowOffset = row * resampler.outputWidth;
            source[1] = resampler.offsetY + resampler.scale * row;

            int roundedY = (int)(source[1] + 0.5);

            for (int column = 0; column < resampler.outputWidth; ++column)
            {
                int outputIndex = outputRowOffset + column;
                source[0] = resampler.offsetX + resampler.scale * column;
                inverseTransform.apply(source, target);

                double mappedX = target[0];
                double mappedY = target[1];

                // Bounds are inclusive of width - 1 and height - 1, so a mapped x of exactly maxX
                // is still sampled.
                if (mappedX < 0 || mappedX > maxX || mappedY < 0 || mappedY > maxY)
                {
                    targetData[outputIndex] = 0;
                }
                else
                {
                    if (validateRoundTrip)
                    {
                        int roundedX = (int)(source[0] + 0.5);
                        forward.apply(target, inverse);

                        // The output pixel is kept only when the forward-mapped source point
                        // rounds back to the same column and row. A mismatch of even one pixel
                        // writes 0.
                        if (roundedX != (int)(inverse[0] + 0.5) || roundedY != (int)(inverse[1] + 0.5))
                        {
                            targetData[outputIndex] = 0;
                            continue;
                        }
                    }

                    // Casting truncates, so for non-negative coordinates mapped 12.7 gives sample
                    // 12 and a fraction of 0.7.
                    int sampleX = (int)mappedX;
                    int sampleY = (int)mappedY;
                    targetData[outputIndex] = resamplePixel(sampleX,sampleY,mappedX - sampleX,mappedY - sampleY,kernelOffsets,verticalIndices,horizontalIndices,
                            horizontalWeights,verticalWeights);
                }
            }
        }
    }

    /**
     * Weights come from kernelLut, indexed by the tap index minus the fraction times kernelScale.
     * Neighbour offsets are clamped so that border pixels repeat the edge samples rather than read
     * outside the source.
     */
    private float resamplePixel(int sampleX, int sampleY, double xFraction, double yFraction, int[] offsets, int[] verticalIndices, int[] horizontalIndices,
                                float[] horizontalWeights, float[] verticalWeights)
    {

        for (int i = 1; i < resampler.kernelSize; ++i)
        {
            verticalWeights[i] = resampler.kernelLut[(int)((i - yFraction) * kernelScale)];
            // Clamping the offset to [-sampleY, height - 1 - sampleY] keeps the row in
            // 0..height-1; sampleY 0 with offset -2 reads row 0. The column is added here, and the
            // horizontal offset is added in the loop below.
            verticalIndices[i] = (sampleY + Math.min(Math.max(offsets[i],-sampleY),resampler.height - 1 - sampleY)) * resampler.width + sampleX;
        }

        for (int i = 1; i < resampler.kernelSize; ++i)
        {
            horizontalWeights[i] = resampler.kernelLut[(int)((i - xFraction) * kernelScale)];
            horizontalIndices[i] = Math.min(Math.max(offsets[i],-sampleX),resampler.width - 1 - sampleX);
        }

        float weightedSum = 0;
        float totalWeight = 0;

        for (int rowIndex = 1; rowIndex < resampler.kernelSize; ++rowIndex)
        {
            int rowOffset = verticalIndices[rowIndex];
            float verticalWeight = verticalWeights[rowIndex];

            for (int columnIndex = 1; columnIndex < resampler.kernelSize; ++columnIndex)
            {
                float sample = sourceData[rowOffset + horizontalIndices[columnIndex]];
                float weight = horizontalWeights[columnIndex] * verticalWeight;
                weightedSum += sample * weight;
                // Zero samples add nothing to totalWeight, so they are left out of the
                // normalisation; for example, weights 0.5 and 0.5 over samples 0 and 10 give 5 /
                // 0.5 = 10.
                totalWeight += weight * (sample != 0.0F ? 1.0F : 0.0F);
            }
        }

        // Taken when every sample under the kernel is 0, or when the weights for the non-zero
        // samples sum to 0; dividing would otherwise give NaN.
        if (totalWeight == 0)
        {
            return 0.0F;
        }

        float value = weightedSum / totalWeight;
        // The result is clamped to the range 0 to the resampler's maxValue, since negative kernel
        // lobes can push the sum outside the source range.
        return value < 0 ? 0 : (value > resampler.maxValue ? resampler.maxValue : value);
    }

}
