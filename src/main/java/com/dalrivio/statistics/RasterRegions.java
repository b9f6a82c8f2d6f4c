package com.dalrivio.statistics;

import java.awt.image.WritableRaster;

/**
 * Pure utility extracting rectangular regions from a {@link WritableRaster}
 * (or a flat float array) into flat arrays for downstream analysis. Holds
 * no image state; the caller owns the output buffers.
 */
public class RasterRegions {

    /**
     * Copies a rectangular region (bounds are inclusive) of band {@code band}
     * from {@code r} into the flat array {@code pixel}, reporting
     * whether every copied sample was {@code 0f}.
     * <p>
     * The caller must size {@code pixel} to
     * {@code (ex - sx + 1) * (ey - sy + 1)} in advance; this is not
     * validated.
     *
     * @param sx region x-start index
     * @param ex region x-end index
     * @param sy region y-start index
     * @param ey region y-end index
     * @param r source raster
     * @param band source band index
     * @param pixel output array of samples
     * @return true if all pixels are zero, otherwise false
     */
    public static boolean copyRegionToArray(int sx, int ex, int sy, int ey, WritableRaster r, int band, float[] pixel) {
        // Stays true only if every copied sample compares equal to 0. -0f counts as zero, while
        // NaN counts as non-zero. An empty region (sx > ex or sy > ey) copies nothing and returns
        // true.
        boolean no_stars = true;
        int count = 0;
        /* Iterate over each pixel in the defined region */
        for (int y = sy; y <= ey; y++) {
            // Output is row-major within the region: (x, y) lands at (y - sy) * (ex - sx + 1) + (x
            // - sx).
            for (int x = sx; x <= ex; x++) {
                /* Get the pixel value */
                float val = r.getSampleFloat(x, y, band);
                if (no_stars && val != 0)
                    no_stars = false;
                /* Store the pixel value in the float array */
                pixel[count++] = val;
            }
        }
        return no_stars;
    }

    /**
     * Copies a rectangular region ({@code sx..ex, sy..ey}, inclusive)
     * from a flat source array of row width {@code width} into a contiguous
     * output array in row-major order, reporting whether every copied sample
     * was {@code 0f}.
     * <p>
     * The caller must size {@code pixel} to
     * {@code (ex - sx + 1) * (ey - sy + 1)} in advance; this is not
     * validated.
     *
     * @param sx region x-start index
     * @param ex region x-end index
     * @param sy region y-start index
     * @param ey region y-end index
     * @param width full row width of the source array
     * @param full source array
     * @param pixel output array of samples
     * @return true if all pixels are zero, otherwise false
     */
    public static boolean copyRegionBetweenArrays(int sx, int ex, int sy, int ey,
            int width, float[] full, float[] pixel) {
        boolean no_stars = true;
        int count = 0, adjust = 0;
        for (int y = sy; y <= ey; y++) {
            // The source index is x + width * y. With width 100, (5, 2) reads full[205].
            adjust = width * y;
            for (int x = sx; x <= ex; x++) {
                /* Get the pixel value */
                float val = full[x + adjust];
                if (no_stars && val != 0)
                    no_stars = false;
                /* Store the pixel value in the float array */
                pixel[count++] = val;
            }
        }
        return no_stars;
    }

    /**
     * Copies the region {@code lx..rx, sy..ry} from {@code full} into
     * {@code region}, leaving out the inner window {@code bx..ex, ty..by}:
     * the full-width rows above it ({@code sy..ty-1}) and below it
     * ({@code by+1..ry}), plus the left ({@code lx..bx-1}) and right
     * ({@code ex+1..rx}) portions of the rows alongside it ({@code ty..by}).
     * <p>
     * Copies are performed row-by-row with {@link System#arraycopy}. The
     * caller must size {@code region} large enough in advance; this is not
     * validated.
     *
     * @param lx left x bound
     * @param rx right x bound
     * @param bx inner window x-start
     * @param ex inner window x-end
     * @param sy top y bound
     * @param ry bottom y bound
     * @param ty inner window y-start
     * @param by inner window y-end
     * @param w full region width
     * @param full full region input
     * @param region subregion output
     * @return number of samples copied
     */
    public static int copyRegionExcludingWindow(int lx, int rx, int bx, int ex, int sy,
            int ry, int ty, int by, int w, float[] full, float[] region) {
        // total is the full row span, bwidth the part left of the window, ewidth the part right of
        // it. For lx=0, rx=9, bx=3, ex=6, rows beside the window copy 3 + 3 = 6 samples instead of
        // 10. The window must lie within lx..rx, or a width turns negative and arraycopy throws.
        int total = rx - lx + 1;
        int bwidth = bx - lx;
        int ewidth = rx - ex;
        int offset = 0;
        // Output order is: rows above the window, then the side pieces row by row, then rows
        // below. The return value is the number of samples written.
        for (int y = sy; y < ty; y++) {
            System.arraycopy(full, w * y + lx, region, offset, total);
            offset += total;
        }
        for (int y = ty; y <= by; y++) {
            int i = w * y;
            System.arraycopy(full, i + lx, region, offset, bwidth);
            offset += bwidth;
            System.arraycopy(full, i + ex + 1, region, offset, ewidth);
            offset += ewidth;
        }
        for (int y = by + 1; y <= ry; y++) {
            System.arraycopy(full, w * y + lx, region, offset, total);
            offset += total;
        }
        return offset;
    }

    /**
     * Copies a rectangular region from each band of a {@link WritableRaster}
     * into its own flat float array.
     * <p>
     * Unlike {@link #copyRegionToArray}, no zero-tracking is done here.
     *
     * @param sx region x-start index
     * @param ex region x-end index
     * @param sy region y-start index
     * @param ey region y-end index
     * @param source data source
     * @return array of pixel data
     */
    public static float[][] sampleBands(int sx, int ex, int sy, int ey, WritableRaster source) {
        // One output array per band, each laid out like copyRegionToArray's output.
        int numBands = source.getNumBands();
        int width = ex - sx + 1;
        int height = ey - sy + 1;
        /* Initialize a float array to hold the pixel values */
        float[][] reference = new float[numBands][width * height];
        /* Iterate over each band */
        for (int i = 0; i < numBands; i++) {
            /* Iterate over each pixel in the defined region */
            for (int y = sy; y <= ey; y++) {
                // result is the start of row y within the output array.
                int result = (y - sy) * width;
                for (int x = sx; x <= ex; x++) {
                    /* Get the pixel value */
                    reference[i][(x - sx) + result] = source.getSampleFloat(x, y, i);
                }
            }
        }
        return reference;
    }

    /**
     * Sums the samples of all bands over a rectangular region into one
     * flat array. Does not check if empty.
     */
    public static float[] sumBands(int sx, int ex, int sy, int ey, WritableRaster source) {
        int numBands = source.getNumBands();
        int width = ex - sx + 1;
        int height = ey - sy + 1;
        float[] reference = new float[width * height];
        // Bands accumulate in float into a zero-initialised array, so a raster with no bands
        // yields all zeros. For samples 10, 20 and 30 in three bands the entry is 60.
        for (int i = 0; i < numBands; i++) {
            for (int y = sy; y <= ey; y++) {
                int result = (y - sy) * width;
                for (int x = sx; x <= ex; x++) {
                    reference[(x - sx) + result] = reference[(x - sx) + result] + source.getSampleFloat(x, y, i);
                }
            }
        }
        return reference;
    }

}
