package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Callable that resamples the output rows [startRow, endRow) through a per-channel inverse
 * mapping, reading sourceData and writing only those rows of targetData.
 */
class DistortionResamplerWorker implements Callable
{
    final ImageResampler params;
    final int startRow, endRow, lastX, lastY, outputRowStride, sourceRowStride;
    final float scale;  // number of filter coefficients per unit distance
    final float[] sourceData, targetData;

    DistortionResamplerWorker(ImageResampler obj, int startRow, int endRow, float scale, float[] sourceData, float[] targetData)
    {
        params = Objects.requireNonNull(obj);
        // A mapped source position outside [0, lastX] x [0, lastY] produces 0. lastX is taken from
        // sourceWidth and lastY from sourceHeight, matching sourceRowStride, which steps one row
        // by sourceWidth samples.
        this.lastX = params.sourceWidth - 1;
        this.lastY = params.sourceHeight - 1;
        this.outputRowStride = params.targetWidth * params.channelCount;
        this.sourceRowStride = params.sourceWidth * params.channelCount;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.sourceData = sourceData;
        this.targetData = targetData;
    }

    /**
     * Always returns null. It also returns early if interrupted, leaving the remaining rows
     * unwritten.
     */
    public Void resampleRows()
    {
        boolean backwardsCheckResult;
        int targetIndex, outputRowIdx, originX_, sourceX = 0, sourceY = 0;
        double[] targetIndexes_ = new double[2]; // output image coordinates
        double[] sourceIndexes_ = new double[2]; // source image coordinates
        double[] backwardsTargetIndexes_ = new double[2]; // only used for the backwards check
        double[] otherParams = new double[3]; // scratch array passed to the transformation builders

        int[] aDistance2Index = new int[params.kernelWidth], xIndexOffset = new int[params.kernelWidth],
            yIndexOffset = new int[params.kernelWidth];
        float[] xCoeff = new float[params.kernelWidth], yCoeff = new float[params.kernelWidth];
        ForwardMapping[] forwardMapping = new ForwardMapping[params.channelCount];
        InverseMapping[] inverseMapping = new InverseMapping[params.channelCount];

        // calculate integer offsets to sampling pixels
        aDistance2Index[params.kernelHalfWidth] = 0;
        for (int b = params.kernelHalfWidth - 1; b >= 0; b--)
            aDistance2Index[b] = aDistance2Index[b + 1] - 1;
        for (int b = params.kernelHalfWidth + 1; b < params.kernelWidth; b++)
            aDistance2Index[b] = aDistance2Index[b - 1] + 1;

        // Each channel gets its own mapping pair built from its own tile. The otherParams scratch
        // array is shared by all the builders.
        for (int c = 0; c < params.channelCount; c++)
        {
            forwardMapping[c] = TransformationBuilder.buildForwardMapping(params.forwardTransformParams[c],
                    params.projectionType, params.forwardMatrix, otherParams, false, false, 0.0, 0.0, 1.0);
            inverseMapping[c] = TransformationBuilder.buildInverseMapping(params.inverseTransformParams[c],
                    params.projectionType, params.outputBounds, params.inverseMatrix, otherParams);
        }
        // Only channel 0's tile decides whether the backwards check runs, and only on an exact
        // match of this type string.
        backwardsCheckResult = TransformationUtils.getTransformationType(params.forwardTransformParams[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");

        target_image_rows_loop: for (outputRowIdx = startRow; outputRowIdx < endRow; outputRowIdx++) // rows in output image
        {
            // The interrupt is polled only on row indexes that are multiples of 1024 (0, 1024,
            // 2048, ...). Thread.interrupted() clears the flag.
            if ((outputRowIdx & 1023) == 0 && Thread.interrupted())
                return null;
            originX_ = outputRowIdx * outputRowStride;
            targetIndexes_[1] = outputRowIdx * params.inverseScale + params.offsetY;
            output_image_columns_loop: for (int x = 0; x < params.targetWidth; x++) // columns in output image
            {
                targetIndex = originX_ + (x * params.channelCount);
                targetIndexes_[0] = x * params.inverseScale + params.xShift;
                // Adding 0.5 and casting rounds to nearest only for non-negative values, because
                // the cast truncates toward zero.
                int q_ = (int) (0.5 + targetIndexes_[0]);  // rounded output position, compared in the backwards check
                int sd_ = (int) (0.5 + targetIndexes_[1]);
                channel_loop: for (int c = 0; c < params.channelCount; c++)
                {
                    inverseMapping[c].apply(targetIndexes_, sourceIndexes_);
                    // sourceIndexes_ = source image coordinates
                    if (sourceIndexes_[0] < 0 || sourceIndexes_[0] > lastX ||
                        sourceIndexes_[1] < 0 || sourceIndexes_[1] > lastY)
                    {    // reject data off image
                        targetData[targetIndex + c] = 0;
                        continue;
                    }
                    else if (backwardsCheckResult) // map the source position forward again and verify it
                    {
                        forwardMapping[c].apply(sourceIndexes_, backwardsTargetIndexes_);
                        // The pixel is kept only if mapping the source position forward lands in
                        // the same rounded output pixel. Otherwise it is blanked.
                        if (q_ != (int) (0.5 + backwardsTargetIndexes_[0]) ||
                                sd_ != (int) (0.5 + backwardsTargetIndexes_[1]))
                        {
                            targetData[targetIndex + c] = 0;
                            continue;
                        }
                    }
                    // The bounds check above ensures the coordinates are non-negative, so the cast
                    // floors them and the fractional parts lie in [0, 1).
                    sourceX = (int) sourceIndexes_[0]; // integer input coordinate of pixel to sample
                    sourceY = (int) sourceIndexes_[1];
                    interpolatePixel(sourceX, sourceY, sourceIndexes_[0] - sourceX, sourceIndexes_[1] - sourceY,
                            aDistance2Index, xIndexOffset, yIndexOffset, xCoeff, yCoeff, targetIndex + c, c);
                }//channels
            }//columns
        }//rows

        return null;
    }

    /**
     * Separable weighted sum over the kernel taps in y and x. Zero-valued samples add no weight,
     * so they count as missing rather than as black.
     */
    private void interpolatePixel(int x, int y, double xFracPart, double yFracPart, int[] aDistance2Index,
        int[] xIndexOffset, int[] yIndexOffset, float[] xCoeff, float[] yCoeff, int targetIndex, int channelIndex)
    {
        int originY_ = y * sourceRowStride;
        int originX_ = x * params.channelCount; // index on this row (relative to origin) to x

        for (int j = 1; j < params.kernelWidth; j++)
        {
            // The kernel index is (j - yFracPart) * scale, truncated. For example, j 2, fraction
            // 0.25 and scale 100 give index 175.
            yCoeff[j] = params.kernel[(int) ((j - yFracPart) * scale)]; // note: fractional part subtracted from the kernel offset j
            // The offset is clamped to [-y, sourceHeight-1-y] so the tap row stays inside [0,
            // sourceHeight-1], and edge rows repeat.
            yIndexOffset[j] = originY_ +
                    Math.min(Math.max(aDistance2Index[j], -y), params.sourceHeight - 1 - y) * sourceRowStride + originX_ + channelIndex;
        }
        // offsets are clamped so the kernel area falls on the image
        for (int k = 1; k < params.kernelWidth; k++)
        {
            xCoeff[k] = params.kernel[(int) ((k - xFracPart) * scale)];
            xIndexOffset[k] = Math.min(Math.max(aDistance2Index[k], -x), params.sourceWidth - 1 - x) * params.channelCount;
        }
        float sampleTotal = 0, weightTotal = 0;
        for (int b = 1; b < params.kernelWidth; b++)
        {
            int yIndex = yIndexOffset[b];
            float yw = yCoeff[b];
            for (int a = 1; a < params.kernelWidth; a++)
            {
                float pixelValue = sourceData[yIndex + xIndexOffset[a]];
                float weight = xCoeff[a] * yw;
                sampleTotal += pixelValue * weight;
                // Only non-zero samples count toward weightTotal, so the division below
                // renormalises over them. For example, weights 0.5 and 0.5 with values 0 and 10
                // give 5 / 0.5 = 10.
                weightTotal += weight * (pixelValue == 0 ? 0 : 1);
            }
        }
        // When every sample is zero or the weights cancel, the output is 0 instead of dividing by
        // zero.
        if (weightTotal == 0)
        {
            targetData[targetIndex] = 0;
            return;
        }
        float fv = sampleTotal / weightTotal;
        // The result is clamped to [0, filterStrength].
        fv = fv < 0 ? 0 : fv > params.maxImageValue ? params.maxImageValue : fv;
        targetData[targetIndex] = fv;
    }

    @Override
    public Object call()
    {
        return resampleRows();
    }
}
