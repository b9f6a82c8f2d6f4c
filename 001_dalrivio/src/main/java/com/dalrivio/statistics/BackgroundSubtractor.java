/*
 * Estimates image noise by subtracting a local background from every pixel and measuring the
 * scatter of what is left. Each pixel is convolved with the background kernel from KernelBank, the
 * weighted sum is subtracted from the pixel, and the residual image is sigma-clipped by
 * SigmaClipper. The RMS deviation of the surviving residuals about zero is divided by 0.875 and
 * returned together with the survivor count, their percentage of all pixels and a trailing 1. If
 * clipping yields null, the array holds zeros with a trailing 0.
 */
package com.dalrivio.statistics;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.kernels.KernelBank;

import static java.lang.Math.pow;

public class BackgroundSubtractor
{
    public static Object[] subtractBackground(double[] pixels, int imageWidth, int imageHeight)
    {
        int pc = pixels.length;
        double firstResult = 0;
        double[][] backgroundKernel = KernelBank.backgroundKernel();
        int kernelSize = backgroundKernel.length;
        // Kernel radius in taps; for example a 5 by 5 kernel gives 2.
        int border = (kernelSize - 1) / 2;
        double[] pixelsCopy = new double[pc];
        int scale = 0;
        // Scale 0 makes currentScale 1, so kernel taps fall on neighbouring pixels. A larger scale
        // would spread them currentScale pixels apart and widen the border band to currentScale *
        // border.
        int currentScale = (int)pow(2, scale);
        int currentRow = 0;
        int currentRowIndex;
        double temp;
        for(int i = 0; i < imageHeight; i++)
        {
            currentRowIndex = i * imageWidth;
            for(int j = 0; j < imageWidth; j++)
            {
                // Flat row-major index of pixel (i, j).
                int m = j + currentRowIndex;
                // near the edges only the kernel taps inside the image are used, normalized by their weight
                if(j < currentScale * border || j >= imageWidth - currentScale * border)
                {
                    temp = 0;
                    double bottomRow = 0;
                    for(int k = 0; k < kernelSize; k++)
                    {
                        // Flat-index shift to kernel row k; with width 100 and border 2, k = 0
                        // gives -200, two rows up.
                        int heightComponent = imageWidth * currentScale * (k - border);
                        for(int l = 0; l < kernelSize; l++)
                        {
                            int widthComponent = j + currentScale * (l - border);
                            // Row and column are checked separately because a flat index that
                            // stays inside the array can still wrap onto the neighbouring row.
                            if(widthComponent >= 0 && widthComponent < imageWidth && i + currentScale * (k - border) >= 0 && i + currentScale * (k - border) < imageHeight)
                            {
                                temp += pixels[m + currentScale * (l - border) + heightComponent] * backgroundKernel[k][l];
                                bottomRow += backgroundKernel[k][l];
                            }
                        }
                    }
                    // Dividing by the weights actually used keeps the result a weighted average.
                    // At the corner pixel of a 5 by 5 kernel, only the 3 by 3 block of taps inside
                    // the image contributes.
                    temp /= bottomRow;
                }
                else if(i < currentScale * border || i >= imageHeight - currentScale * border)
                {
                    temp = 0;
                    double bottomRow = 0;
                    for(int k = 0; k < kernelSize; k++)
                    {
                        int heightComponent = imageWidth * currentScale * (k - border);
                        for(int l = 0; l < kernelSize; l++)
                        {
                            int widthComponent = j + currentScale * (l - border);
                            if(widthComponent >= 0 && widthComponent < imageWidth && i + currentScale * (k - border) >= 0 && i + currentScale * (k - border) < imageHeight)
                            {
                                temp += pixels[m + currentScale * (l - border) + heightComponent] * backgroundKernel[k][l];
                                bottomRow += backgroundKernel[k][l];
                            }
                        }
                    }
                    temp /= bottomRow;
                }
                else
                {
                    temp = 0;
                    for(int k = 0; k < kernelSize; k++)
                    {
                        int heightComponent = imageWidth * currentScale * (k - border);
                        for(int l = 0; l < kernelSize; l++)
                        {
                            temp += pixels[m + currentScale * (l - border) + heightComponent] * backgroundKernel[k][l];
                        }
                    }
                }
                // The residual is the pixel minus its local background.
                pixelsCopy[m] = pixels[m] - temp;
            }
        }
        pixels = null;
        temp = 0;
        double[] pixelValues = SigmaClipper.clipDoubles(AstroPixelProcessor.processingContexts[1], pixelsCopy, 40, 3, 3, false);
        pixelsCopy = null;
        if(pixelValues == null)
        {
            return(new Object[]{0d, 0, 0d, 0});
        }
        int totalRemaining = pixelValues.length;
        // Deviation is taken about zero rather than about the residual mean.
        double stdDev = Statistics.rootMeanSquareDeviation(pixelValues, 0d, false);
        pixelValues = null;
        double sourceMapSigma = stdDev / 0.875;
        // Example: 1,000,000 pixels with 600,000 surviving clipping gives 60.0 in the third slot.
        return(new Object[]{sourceMapSigma, totalRemaining, (totalRemaining / (double)pc) * 100, 1});
    }
}
