/*
 * Smooths each row in its range with a recursive three-tap filter, first left to right from input
 * into output, then right to left over output in place. Each result mixes the scaled sample with
 * the three results computed just before it, so a row costs two linear passes. Rows are handled
 * independently, so workers given disjoint row ranges of the same arrays can run in parallel.
 */
package com.dalrivio.previewFilter;

// take array containing each pixel in image and blur it horizontally
public class GaussianHorizontalWorker implements Runnable {
    final float[] input;
    final float[] output;
    final int width;
    final int height;
    final float scale;
    final float coeff1;
    final float coeff2;
    final float coeff3;
    final int startRow;
    final int endRow;

    protected GaussianHorizontalWorker(float[] input, float[] output,
                                       int width, int height, float scale, float coeff1, float coeff2, float coeff3,
                                       int startRow, int endRow) {
        this.input = input;
        this.output = output;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.coeff1 = coeff1;
        this.coeff2 = coeff2;
        this.coeff3 = coeff3;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run() {
        int index, row;
        float current, previous, preprevious, prepreprevious;

        for (row = startRow; row < endRow; row++) {
            // Rows are stored one after another, so row 2 of a width-4 image covers indices 8 to
            // 11.
            index = row * width;
            // Seeding the history with the first sample treats the row as if copies of it extended
            // to the left.
            previous = input[index];
            preprevious = previous;
            prepreprevious = previous;

            for (int x = index, maxRow = index + width; x < maxRow; x++) {
                current = scale * input[x] + coeff1 * previous + coeff2 * preprevious + coeff3 * prepreprevious;
                output[x] = current;
                prepreprevious = preprevious;
                preprevious = previous;
                previous = current;
            }
            // The backward pass starts from the last forward result and works in place; each entry
            // is read before it is overwritten, and the history holds only values already
            // computed.
            previous = output[(index + width - 1)];
            preprevious = previous;
            prepreprevious = previous;

            for (int x = index + width - 1; x >= index; --x) {
                current = scale * output[x] + coeff1 * previous + coeff2 * preprevious + coeff3 * prepreprevious;
                output[x] = current;
                prepreprevious = preprevious;
                preprevious = previous;
                previous = current;
            }
        }
    }
}
