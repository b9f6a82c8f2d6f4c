/*
 * Runs the same two-pass recursive row filter as GaussianHorizontalWorker, but its forward pass
 * reads unsigned 16-bit samples from pixels16 and scales each to 0..1 before filtering, writing
 * into data. The backward pass then runs right to left over data in place, so pixels16 is only
 * read and data receives the result for every row in the range.
 */
package com.dalrivio.previewFilter;

public class GaussianHorizontalWorker16Bits implements Runnable {
    final short[] pixels16;
    final float[] data;
    final int width;
    final int height;
    final float scale;
    final float coeff1;
    final float coeff2;
    final float coeff3;
    final int startRow;
    final int endRow;

    protected GaussianHorizontalWorker16Bits(short[] pixels16, float[] data,
                                             int width, int height, float scale, float coeff1, float coeff2, float coeff3,
                                             int startRow, int endRow) {
        this.pixels16 = pixels16;
        this.data = data;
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
            index = row * width;
            // Masking with 0xffff reads the short as unsigned, so a stored -1 becomes 65535 and
            // then 1.0 rather than a negative value.
            previous = (pixels16[index] & 0xffff) / 65535.0f;
            preprevious = previous;
            prepreprevious = previous;
            int pix;
            for (int x = index, maxRow = index + width; x < maxRow; x++) {
                pix = pixels16[x] & 0xffff;
                current = scale * (pix / 65535.0f) + coeff1 * previous + coeff2 * preprevious + coeff3 * prepreprevious;
                data[x] = current;
                prepreprevious = preprevious;
                preprevious = previous;
                previous = current;
            }
            // Each pass seeds its three history values with the sample at the row edge it starts
            // from, here the forward result at the row's last index.
            previous = data[(index + width - 1)];
            preprevious = previous;
            prepreprevious = previous;

            for (int x = index + width - 1; x >= index; --x) {
                current = scale * data[x] + coeff1 * previous + coeff2 * preprevious + coeff3 * prepreprevious;
                data[x] = current;
                prepreprevious = preprevious;
                preprevious = previous;
                previous = current;
            }
        }
    }
}
