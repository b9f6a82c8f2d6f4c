/*
 * Estimates the noise sigma of a float image through repeated smoothing and sigma clipping of
 * residuals. The constructor binds caller-owned buffers, copies the image into the working buffer
 * and clears the rejection mask. computeResult then runs four smoothing passes with kernel taps
 * spaced 1, 2, 4 and 8 pixels apart, each pass smoothing the previous output through applyKernel
 * and masking pixels whose residual is too large. It then clips the surviving residuals of image
 * minus last smoothing at three RMS until the RMS settles, and returns sigma, count, percentage
 * and the number of scales used.
 */
package com.dalrivio.statistics;

import com.dalrivio.kernels.KernelBank;

import static java.lang.Float.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.sqrt;
import static java.lang.System.arraycopy;
import static java.util.Arrays.fill;

public class IterativeSigmaClipper
{
    private static final int[] scales = {1, 2, 4, 8};
    private static final int kernelSize = 5;
    private static final int radius = (kernelSize - 1) / 2;
    /**
     * Flattened row-major, so weight index l*kernelSize + m in applyKernel matches kernel row l,
     * column m.
     */
    private static final float[] kernelWeights = flatten(KernelBank.smoothingKernel());
    private final float[] image;
    private final float[] smoothedImage;
    private final float[] residual;
    private final float[] workingImage;
    private final float[] sigmaPixels;
    private final byte[] rejection;
    private final int pixelCount;
    private final int width;
    private final int height;
    /**
     * Tap positions relative to the kernel centre, filled in computeResult as -2 to 2.
     */
    private final int[] blah = new int[kernelSize];
    /**
     * Flat-index offsets of the kernel columns and rows at the current scale, rebuilt for every
     * pass.
     */
    private final int[] kernelOffsetsX = new int[kernelSize];
    private final int[] kernelOffsetsY = new int[kernelSize];
    /**
     * i0 is the first interior index (scale * radius); ii and jj are the first column and row past
     * the interior. computeResult sets all three per scale before calling applyKernel.
     */
    private int i0;
    private int ii;
    private int jj;

    /**
     * Same layout as a real result (sigma, count, percentage, scales) with every slot zero.
     */
    public static Object[] emptyResult()
    {
        return(new Object[]{0f, 0, 0f, 0});
    }

    /**
     * Rows are strided by the row count, which matches the column count only for a square kernel.
     */
    private static float[] flatten(float[][] two_d)
    {
        float[] one_d = new float[two_d.length * two_d[0].length];
        for(int row = 0; row < two_d.length; row++)
        {
            for(int col = 0; col < two_d[0].length; col++)
            {
                one_d[row * two_d.length + col] = two_d[row][col];
            }
        }
        return(one_d);
    }

    /**
     * All arrays are owned by the caller and reused, and each must hold at least image.length
     * entries. The image is copied into the working buffer so the first pass smooths the original.
     * The mask is cleared so rejections from an earlier use do not carry over.
     */
    public IterativeSigmaClipper(float[] image, int imageWidth, int imageHeight, float[] smoothedImage, float[] residual, float[] scratchWorkingImage, float[] sigmaScratch, byte[] reusableRejectionMask)
    {
        this.image = image;
        width = imageWidth;
        height = imageHeight;
        pixelCount = image.length;
        this.smoothedImage = smoothedImage;
        this.residual = residual;
        workingImage = scratchWorkingImage;
        arraycopy(image, 0, workingImage, 0, pixelCount);
        sigmaPixels = sigmaScratch;
        fill(reusableRejectionMask, (byte)0);
        rejection = reusableRejectionMask;
    }

    public Object[] computeResult()
    {
        final float CLIP_THRESH = 3;
        final int NUM_CLIP_ITERATIONS = 10;
        final float scaleFactor0 = 0.875f;
        final float finalSigmaFactor = 0.974f;
        final float scaleFactor1 = 0.198f;
        final float scaleFactor2 = 0.085f;
        final float scaleFactor3 = 0.041f;
        final float scaleFactor4 = 0.02f;
        final float scaleFactor5 = 0.01f;
        final float scaleFactor6 = 0.005f;
        final float scaleFactor7 = 0.002f;
        int scalesUsed = 0;
        int numIterations = 4;
        int iteration;
        int earlyExit = -1;
        float sigma = 0;
        int n = 0;
        for(int i = 0; i < kernelSize; i++)
        {
            blah[i] = i - radius;
        }
        float rms, threshold;
        int numRemaining;
        for(iteration = 0; iteration < numIterations; iteration++)
        {
            int scale = scales[iteration];
            // Example: scale 4 gives i0 = 8, so on a 100-pixel-wide image columns 8 to 91 are
            // interior.
            i0 = scale * radius;
            ii = width - i0;
            jj = height - i0;
            // Vertical taps step by scale whole rows; with width 100 and scale 2 the row offsets
            // are -400, -200, 0, 200, 400.
            int t = width * scale;
            for(int k = 0; k < kernelSize; k++)
            {
                kernelOffsetsX[k] = blah[k] * scale;
            }
            for(int j = 0; j < kernelSize; j++)
            {
                kernelOffsetsY[j] = blah[j] * t;
            }
            applyKernel();
            if(iteration == 0)
            {
                // Only the first pass estimates sigma, clipping all residuals for up to 40 rounds;
                // later passes reuse that sigma.
                float[] firstResult = clipStatistics(residual, 40, pixelCount);
                if(firstResult[1] == -1)
                {
                    return(emptyResult());
                }
                sigma = firstResult[0];
                // Dividing by 0.875 here and multiplying by it again below makes the first
                // threshold equal the clipped RMS itself.
                sigma /= scaleFactor0;
                n = (int)firstResult[1];
            }
            threshold = 0;
            if(iteration == 0)
            {
                threshold = sigma * scaleFactor0;
            }
            else if(iteration == 1)
            {
                // Later passes smooth an already smoothed image, so their residuals are
                // differences between successive smoothings and get smaller fractions of sigma.
                threshold = sigma * scaleFactor1;
            }
            else if(iteration == 2)
            {
                threshold = sigma * scaleFactor2;
            }
            else if(iteration == 3)
            {
                threshold = sigma * scaleFactor3;
            }
            else if(iteration == 4)
            {
                threshold = sigma * scaleFactor4;
            }
            else if(iteration == 5)
            {
                threshold = sigma * scaleFactor5;
            }
            else if(iteration == 6)
            {
                threshold = sigma * scaleFactor6;
            }
            else if(iteration == 7)
            {
                threshold = sigma * scaleFactor7;
            }
            // Pixels beyond three thresholds are masked; marks accumulate across passes and are
            // never cleared.
            maskOutliers(3 * threshold);
            // earlyExit stays -1, so the loop ends on the fourth pass with scalesUsed at 4.
            if((iteration == numIterations - 1) | !(earlyExit == -1))
            {
                scalesUsed = iteration + 1;
                break;
            }
            // The next pass smooths this pass's output rather than the original image.
            arraycopy(smoothedImage, 0, workingImage, 0, workingImage.length);
        }
        numRemaining = 0;
        for(int k = 0; k < pixelCount; k++)
        {
            if(rejection[k] == 0)
            {
                numRemaining++;
            }
        }
        int sampleCount = 0;
        // Residuals are recomputed against the final smoothing and packed into sigmaPixels, in
        // pixel order, for unmasked pixels only.
        for(int i = 0; i < pixelCount; i++)
        {
            if(rejection[i] == 0)
            {
                residual[i] = image[i] - smoothedImage[i];
                sigmaPixels[sampleCount] = residual[i];
                sampleCount++;
            }
        }
        rms = rootMeanSquare(sigmaPixels, sampleCount);
        if(rms == -1)
        {
            return(emptyResult());
        }
        iteration = 0;
        // clip the residuals at 3 sigma until the RMS converges
        while(true)
        {
            threshold = CLIP_THRESH * rms;
            float meow = rms;
            iteration++;
            int kept = 0;
            numRemaining = 0;
            // The packed array follows unmasked pixels in index order, so numRemaining acts as the
            // cursor from pixel i to its packed slot. Marking must finish before the repacking
            // below.
            for(int i = 0; i < pixelCount; i++)
            {
                if(rejection[i] == 0)
                {
                    float kitty = sigmaPixels[numRemaining];
                    if(kitty < -threshold || kitty > threshold)
                    {
                        rejection[i] = 1;
                    }
                    else
                    {
                        kept++;
                    }
                    numRemaining++;
                }
            }
            numRemaining = 0;
            // Repacking keeps only residuals still inside the range, so the next RMS excludes
            // those just rejected.
            for(int i = 0; i < pixelCount; i++)
            {
                if(rejection[i] == 0)
                {
                    float kitty = residual[i];
                    sigmaPixels[numRemaining] = kitty;
                    numRemaining++;
                }
            }
            rms = rootMeanSquare(sigmaPixels, numRemaining);
            // Relative change of the RMS between passes; below 1e-4 the clipping counts as
            // converged.
            float percentDiff = abs(rms - meow) / rms;
            if(percentDiff < 1E-4)
            {
                rms /= finalSigmaFactor;
                float newSigma = rms;
                // Example: a first-pass sigma of 10 and a converged sigma of 11.5 exceed 11. In
                // that case the first-pass sigma, its count and a scale count of 1 are returned
                // instead.
                if(newSigma > 1.1 * sigma)
                {
                    return(new Object[]{sigma, n, ((float)n / pixelCount) * 100, 1});
                }
                return(new Object[]{newSigma, numRemaining, ((float)numRemaining / pixelCount) * 100, scalesUsed});
            }
            // Checked after convergence, so up to eleven clipping passes run before an empty
            // result is returned.
            if(iteration > NUM_CLIP_ITERATIONS)
            {
                return(emptyResult());
            }
        }
    }

    /**
     * RMS about zero, skipping NaNs; returns -1 unless at least five valid samples exist.
     */
    public static float rootMeanSquare(float[] samples, int sampleCount)
    {
        int numSamples = 0;
        float sumSquares = 0;
        float thisValue;
        for(int i = 0; i < sampleCount; i++)
        {
            thisValue = samples[i];
            if(!isNaN(thisValue))
            {
                sumSquares += thisValue * thisValue;
                numSamples++;
            }
        }
        if(numSamples > 4)
        {
            return((float)sqrt(sumSquares / numSamples));
        }
        return(-1);
    }

    /**
     * Smooths workingImage with the kernel at the current spacing into smoothedImage, and stores
     * workingImage minus that in residual. In the border band, taps outside the image are dropped
     * without renormalising the remaining weights.
     */
    private void applyKernel()
    {
        int currentTestValue;
        int index, rowOffset;
        int weightRow, weightIndex, row;
        float sum;
        // border pixels: only kernel taps that fall inside the pixel array are used
        for(int j = 0; j < height; j++)
        {
            rowOffset = j * width;
            for(int k = 0; k < width; k++)
            {
                if(k < i0 || k >= ii || j < i0 || j >= jj)
                {
                    index = k + rowOffset;
                    sum = 0;
                    weightRow = 0;
                    for(int l = 0; l < kernelSize; l++)
                    {
                        row = kernelOffsetsY[l] + index;
                        weightIndex = weightRow;
                        for(int m = 0; m < kernelSize; m++)
                        {
                            currentTestValue = kernelOffsetsX[m] + row;
                            // The flat-index test catches taps above or below the image, and the
                            // column test catches taps that would wrap onto an adjacent row.
                            if(currentTestValue >= 0 && currentTestValue < pixelCount && k + kernelOffsetsX[m] >= 0 && k + kernelOffsetsX[m] < width)
                            {
                                sum += kernelWeights[weightIndex] * workingImage[currentTestValue];
                            }
                            weightIndex++;
                        }
                        weightRow += kernelSize;
                    }
                    smoothedImage[index] = sum;
                    residual[index] = workingImage[index] - sum;
                }
            }
        }
        // interior pixels: the whole kernel lies inside the image
        for(int j = i0; j < jj; j++)
        {
            rowOffset = j * width;
            for(int k = i0; k < ii; k++)
            {
                index = k + rowOffset;
                sum = 0;
                weightRow = 0;
                for(int l = 0; l < kernelSize; l++)
                {
                    row = kernelOffsetsY[l] + index;
                    weightIndex = weightRow;
                    for(int m = 0; m < kernelSize; m++)
                    {
                        currentTestValue = kernelOffsetsX[m] + row;
                        sum += kernelWeights[weightIndex] * workingImage[currentTestValue];
                        weightIndex++;
                    }
                    weightRow += kernelSize;
                }
                smoothedImage[index] = sum;
                residual[index] = workingImage[index] - sum;
            }
        }
    }

    /**
     * Returns {RMS within the final range, count inside it}, or {-1, 0} when fewer than four
     * samples stay or the RMS cannot be formed. Samples are never changed, and each round recounts
     * the whole array.
     */
    public static float[] clipStatistics(float[] samples, int maxIterations, int sampleCount)
    {
        float sigma = -1;
        float threshold = -1;
        float[] result = {0, 0};
        int numRemaining;
        int nPrime;
        int j;
        float thisValue;
        int iteration_count = 0;
        int numPositiveClipped = 0;
        int numNegativeClipped = 0;
        // clipping loop; exits early if too few samples remain or the sigma can't be calculated
        while(iteration_count < maxIterations)
        {
            numRemaining = sampleCount - numNegativeClipped - numPositiveClipped;
            if(numRemaining < 4)
            {
                break;
            }
            if(iteration_count == 0)
            {
                // first pass: RMS over all samples
                sigma = rootMeanSquare(samples, sampleCount);
            }
            else
            {
                // subsequent passes: RMS over the samples inside the previous clipping range
                sigma = rmsInRange(samples, sampleCount, -threshold, threshold);
            }
            if(sigma == -1)
            {
                break;
            }
            // Each new range comes from the RMS measured inside the previous range.
            threshold = 3 * sigma;
            iteration_count++;
            numPositiveClipped = 0;
            numNegativeClipped = 0;
            // the following loop counts all samples that are outside the sigma clipping range (< -3*sigma || > 3*sigma)
            for(j = 0; j < sampleCount; j++)
            {
                thisValue = samples[j];
                if(thisValue < -threshold)
                {
                    numNegativeClipped++;
                }
                else if(thisValue > threshold)
                {
                    numPositiveClipped++;
                }
            }
            // determine if any clipping has occured by checking to see if n' has changed
            // (n' is the number of pixels that have NOT been clipped)
            // If no clipping has occured, we terminate the clipping loop here
            nPrime = sampleCount - numNegativeClipped - numPositiveClipped;
            if(nPrime == numRemaining)
            {
                break;
            }
        } // end clipping loop
        numRemaining = sampleCount - numNegativeClipped - numPositiveClipped;
        // if we have less than 4 samples remaining or if the sigma could not be
        // calculated, return -1
        if((numRemaining < 4) || (sigma == -1))
        {
            result[0] = -1;
            result[1] = 0;
            return(result);
        }
        // Recomputed within the last range, since sigma was measured inside the range before it.
        result[0] = rmsInRange(samples, sampleCount, -threshold, threshold);
        result[1] = numRemaining;
        return(result);
    }

    /**
     * Bounds are inclusive and squares are summed in double. Returns -1 unless at least five
     * samples fall in range.
     */
    public static float rmsInRange(float[] samples, int sampleCount, float xLeft, float xRight)
    {
        int numSamples = 0;
        double sumSquares = 0;
        float thisValue;
        for(int i = 0; i < sampleCount; i++)
        {
            thisValue = samples[i];
            if(!isNaN(thisValue) && ((thisValue >= xLeft) && (thisValue <= xRight)))
            {
                sumSquares += thisValue * thisValue;
                numSamples++;
            }
        }
        if(numSamples > 4)
        {
            return((float)sqrt(sumSquares / (double)numSamples));
        }
        return(-1);
    }

    /**
     * Every zero-valued image pixel ends up masked, along with any pixel whose residual lies
     * outside plus or minus sigma. Already masked pixels are left as they are.
     */
    public void maskOutliers(float sigma)
    {
        for(int i = 0; i < pixelCount; i++)
        {
            if(rejection[i] != 1)
            {
                if(image[i] == 0)
                {
                    rejection[i] = 1;
                }
                else if((residual[i] < -sigma) || (residual[i] > sigma))
                {
                    rejection[i] = 1;
                }
            }
        }
    }
}
