package com.dalrivio.statistics;

import java.awt.image.WritableRaster;

/**
 * Static raster-region helpers for copying, masking and summing
 * rectangular pixel regions.
 */
public class RasterRegionStats
{
    /**
     * Copies a rectangular region of one band into a float[], reporting
     * whether every copied value was zero.
     *
     * @param outputBuffer must have capacity (x2-x1+1) * (y2-y1+1)
     */
    public static boolean copyRegionAllZero(int x1, int x2, int y1, int y2, WritableRaster raster, int band, float[] outputBuffer)
    {
        // An empty range (x2 < x1 or y2 < y1) copies nothing and reports true.
        boolean allZero = true;

        int i = 0;

        for (int y = y1; y <= y2; y++)
        for (int x = x1; x <= x2; x++)
        {
            float val = raster.getSampleFloat(x, y, band);

            // NaN counts as non-zero, and -0.0f counts as zero.
            if (allZero && val != 0.0f)
                allZero = false;

            // The output is packed from index 0, row by row. Example: x 2..4 with y 1..2 writes 6
            // values.
            outputBuffer[i++] = val;
        }

        return allZero;
    }

    /**
     * Same as {@link #copyRegionAllZero(int, int, int, int, WritableRaster, int, float[])}
     * but reads from a packed row-major float[] buffer instead of a Raster band.
     *
     * @param width row stride of inputBuffer
     */
    public static boolean copyIndexedRegionAllZero(int x1, int x2, int y1, int y2, int width, float[] inputBuffer, float[] outputBuffer)
    {
        boolean allZero = true;

        int i = 0;

        for (int y = y1; y <= y2; y++)
        {
            // x and y are absolute coordinates in inputBuffer, so width must be the full row
            // stride of that buffer.
            int yOffset = width * y;

            for (int x = x1; x <= x2; x++)
            {
                float val = inputBuffer[x + yOffset];

                if (allZero && val != 0.0f)
                    allZero = false;

                outputBuffer[i++] = val;
            }
        }

        return allZero;
    }

    /**
     * Counts pixels inside (x1,y1)-(x2,y2) that lie outside
     * (regionX1,regionY1)-(regionX2,regionY2).
     */
    public static int countOutsideRect(int x1, int x2, int regionX1, int regionX2, int y1, int y2, int regionY1, int regionY2)
    {
        int outerPixels = 0;

        for (int y = y1; y <= y2; y++)
        {
            for (int x = x1; x <= x2; x++)
            {
                // Both rectangles are inclusive, and the region may lie partly or fully outside
                // the block. Example: a 5x5 block with a 3x3 region inside it gives 16.
                if (!(y >= regionY1 && y <= regionY2 && x >= regionX1 && x <= regionX2))
                    outerPixels++;
            }
        }

        return outerPixels;
    }

    /**
     * Same as {@link #countOutsideRect(int, int, int, int, int, int, int, int)}
     * but copies the outside-rect pixels from a packed row-major float[]
     * buffer into outputBuffer.
     */
    public static void copyOutsideRect(int x1, int x2, int regionX1, int regionX2, int y1, int y2, int regionY1, int regionY2, int width, float[] inputBuffer, float[] outputBuffer)
    {
        // outputBuffer must hold at least as many values as countOutsideRect returns for the same
        // bounds.
        int i = 0;

        for (int y = y1; y <= y2; y++)
        {
            int yOffset = width * y;

            for (int x = x1; x <= x2; x++)
            {
                if (!(y >= regionY1 && y <= regionY2 && x >= regionX1 && x <= regionX2))
                    outputBuffer[i++] = inputBuffer[x + yOffset];
            }
        }
    }

    /**
     * Copies a rectangular region of every band into a
     * [numBands][(x2-x1+1)*(y2-y1+1)] array of float[] buffers.
     */
    public static float[][] extractBands(int x1, int x2, int y1, int y2, WritableRaster raster)
    {
        int numBands = raster.getNumBands();
        int columns = x2-x1+1;
        float[][] extractedBands = new float[numBands][(y2-y1+1)*columns];

        for (int c = 0; c < numBands; c++)
        for (int y = y1; y <= y2; y++)
        {
            // The row offset is relative to y1, so every band buffer starts at 0.
            int i = (y-y1) * columns;

            for (int x = x1; x <= x2; x++)
            {
                extractedBands[c][x-x1+i] = raster.getSampleFloat(x, y, c);
            }
        }

        return extractedBands;
    }

    /**
     * Returns the per-pixel sum of every band's rectangular region,
     * row-packed: pixel (x,y) lives at [(y-y1)*columns + (x-x1)].
     */
    public static float[] sumBands(int x1, int x2, int y1, int y2, WritableRaster raster)
    {
        int numBands = raster.getNumBands();
        int columns = x2-x1+1;
        float[] summedBands = new float[(y2-y1+1)*columns];//<--INITIALIZED AS ALL ZERO VALUES

        for (int b = 0; b < numBands; b++)
        for (int y = y1; y <= y2; y++)
        {
            int yOffset = (y-y1)*columns;

            for (int x = x1; x <= x2; x++)
            {
                // Bands are summed in band order in float precision.
                summedBands[x-x1+yOffset] = summedBands[x-x1+yOffset] + raster.getSampleFloat(x, y, b);
            }
        }

        return summedBands;
    }
}
