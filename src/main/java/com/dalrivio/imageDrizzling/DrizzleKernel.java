package com.dalrivio.imageDrizzling;

/**
 * The drop of one input pixel, sampled on a square grid of sub-pixels. Sub-pixel j sits at
 * gridStart + (j + 0.5) * gridStep input pixels from the pixel centre on each axis; the kernel
 * holds one weight (0..16) per sub-pixel, row by row.
 */
public class DrizzleKernel {

    /** Sub-pixels per input pixel of drop size. */
    static final int subpixelsPerPixel = 4;
    static final int fullWeight = 16;

    private double gridStart;
    private double gridStep;
    private int subpixelCount;

    /**
     * Builds the kernel of the named shape (ImageDrizzler's point, square, tophat or gauss) for a
     * drop of dropSize input pixels (for gauss the full width at half maximum).
     */
    public short[] createKernel(String kernelName, double dropSize) {
        if (kernelName.equals(ImageDrizzler.pointKernel) || dropSize <= 0.0) {
            gridStart = 0.0;
            gridStep = 0.0;
            subpixelCount = 1;
            return new short[] {fullWeight};
        }
        boolean gauss = kernelName.equals(ImageDrizzler.gaussKernel);
        double extent = gauss ? 2.0 * dropSize : dropSize;
        subpixelCount = Math.max(1, (int) Math.ceil(extent * subpixelsPerPixel));
        gridStep = extent / subpixelCount;
        gridStart = -extent / 2.0;
        double sigma = dropSize / ImageDrizzler.sigmaToFWHM;
        double radius = dropSize / 2.0;
        short[] kernel = new short[subpixelCount * subpixelCount];
        for (int y = 0; y < subpixelCount; y++) {
            double dy = gridStart + (y + 0.5) * gridStep;
            for (int x = 0; x < subpixelCount; x++) {
                double dx = gridStart + (x + 0.5) * gridStep;
                double r2 = dx * dx + dy * dy;
                double weight;
                if (gauss) {
                    weight = Math.exp(-r2 / (2.0 * sigma * sigma));
                } else if (kernelName.equals(ImageDrizzler.topHatKernel)) {
                    weight = r2 <= radius * radius ? 1.0 : 0.0;
                } else {
                    weight = 1.0;
                }
                kernel[y * subpixelCount + x] = (short) Math.round(weight * fullWeight);
            }
        }
        return kernel;
    }

    public double getGridStart() {
        return gridStart;
    }

    public double getGridStep() {
        return gridStep;
    }

    public int getSubpixelCount() {
        return subpixelCount;
    }
}
