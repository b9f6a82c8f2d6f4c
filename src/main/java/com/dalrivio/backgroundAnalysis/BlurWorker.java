package com.dalrivio.backgroundAnalysis;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median-filters the pixels of one band whose row lies in [startRow, endRow), over the 3x3
 * neighbourhood. It is the one-band twin of MedianFilterWorker: reads come from the owner's
 * samples and writes go to its blurredSamples, so bands can run side by side.
 */
class BlurWorker extends SwingWorker {
    int startRow;
    int endRow;
    final ImageBlurrer owner;

    BlurWorker(ImageBlurrer _owner, int u, int v) {
        owner = _owner;
        startRow = u;
        endRow = v;
    }

    protected Void filterRows() {
        double[] a = new double[9];
        int width = owner.width;
        for (int y = startRow; y < endRow; y++) {
            for (int x = 1; x < width - 1; x++) {
                int offset = x + y * width;
                a[0] = owner.samples[offset - width - 1];
                a[1] = owner.samples[offset - width];
                a[2] = owner.samples[offset - width + 1];
                a[3] = owner.samples[offset - 1];
                a[4] = owner.samples[offset];
                a[5] = owner.samples[offset + 1];
                a[6] = owner.samples[offset + width - 1];
                a[7] = owner.samples[offset + width];
                a[8] = owner.samples[offset + width + 1];
                Arrays.sort(a);
                owner.blurredSamples[offset] = a[4]; // MEDIAN
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground() {
        return filterRows();
    }
}
