package com.dalrivio.statistics.sort;

/**
 * Four-pass 8-bit LSD radix sort over the non-NaN prefix. The histogram and the buffer are
 * instance state, so one instance must not run two sorts at once.
 */
public final class CombinedHistogramSorter {

    private static final int RADIX_SIZE = 256,
            BYTE_MASK = 0xFF,
            HISTOGRAM_0 = 0,
            HISTOGRAM_1 = RADIX_SIZE,
            HISTOGRAM_2 = 2 * RADIX_SIZE,
            HISTOGRAM_3 = 3 * RADIX_SIZE;

    /**
     * Reusable histogram storage: four blocks of 256 counters.
     */
    private final int[] histogram = new int[4 * RADIX_SIZE];

    /**
     * Scratch buffer used during the scatter passes.
     */
    private final float[] buffer;

    /**
     * Creates a sorter instance.
     *
     * @param maximumLength maximum array length expected for sort calls
     * @param buffer scratch buffer used during the scatter passes
     */
    public CombinedHistogramSorter(int maximumLength, float[] buffer) {
        // The buffer is kept by reference and must hold at least as many slots as the longest
        // length later passed to sort.
        this.buffer = buffer;
    }

    /**
     * Sorts only the first {@code length} elements of the supplied array in
     * place.
     * <p>
     * The sorted output is written back into the first {@code length} slots of
     * the supplied {@code array}.
     * </p>
     *
     * @param array input and output array
     * @param length number of leading elements to sort
     */
    public void sort(float[] array, int length) {
        // NaNs would map to sortable bits at both ends of the range, so they are moved past the
        // valid prefix and never enter the radix passes.
        int validLength = NanPartitioner.partitionNaNs(array, length);

        if (validLength < 2) {
            return;
        }

        radixSort(array, validLength);
    }

    /**
     * Sorts the partitioned non-NaN prefix using four-pass 8-bit LSD radix
     * sort.
     *
     * @param array input and output array
     * @param length number of valid non-NaN values
     */
    private void radixSort(float[] array, int length) {
        clearHistogram();

        for (int index = 0; index < length; index++) {
            int bits = toSortableBits(array[index]);

            histogram[HISTOGRAM_0 + (bits & BYTE_MASK)]++;
            histogram[HISTOGRAM_1 + ((bits >>> 8) & BYTE_MASK)]++;
            histogram[HISTOGRAM_2 + ((bits >>> 16) & BYTE_MASK)]++;
            // An unsigned shift by 24 leaves only the top byte, already in 0..255, so no mask is
            // needed.
            histogram[HISTOGRAM_3 + (bits >>> 24)]++;
        }

        // All four digit counts come from the single prepass because counts do not depend on
        // element order. Each block is turned into offsets just before its own pass.
        computeOffsets(HISTOGRAM_0);
        // The passes alternate array to buffer to array. With four passes the result lands back in
        // array, so no final copy is needed.
        scatter(array, buffer, length, HISTOGRAM_0, 0);

        computeOffsets(HISTOGRAM_1);
        scatter(buffer, array, length, HISTOGRAM_1, 8);

        computeOffsets(HISTOGRAM_2);
        scatter(array, buffer, length, HISTOGRAM_2, 16);

        computeOffsets(HISTOGRAM_3);
        scatter(buffer, array, length, HISTOGRAM_3, 24);

    }

    /**
     * Converts one 256-entry histogram block in place into scatter offsets.
     *
     * @param histogramBase base index of the histogram block to transform
     */
    private void computeOffsets(int histogramBase) {
        int total = 0;

        for (int index = histogramBase, limit = histogramBase + RADIX_SIZE; index < limit; index++) {
            int count = histogram[index];
            histogram[index] = total;
            total += count;
        }
    }

    /**
     * Scatters values into the destination buffer based on one radix byte.
     *
     * @param source source array containing the valid prefix
     * @param target destination buffer
     * @param length number of valid values
     * @param histogramBase base index of the histogram block to use
     * @param shift bit shift selecting the current radix byte
     */
    private void scatter(float[] source, float[] target, int length, int histogramBase, int shift) {
        for (int index = 0; index < length; index++) {
            float value = source[index];
            int bucket = (toSortableBits(value) >>> shift) & BYTE_MASK;

            // The post-increment keeps elements with equal digits in source order. That stability
            // is what lets later passes keep earlier ones' order.
            target[histogram[histogramBase + bucket]++] = value;
        }
    }

    /**
     * Clears the reusable histogram storage.
     */
    private void clearHistogram() {
        for (int index = 0; index < histogram.length; index++) {
            histogram[index] = 0;
        }
    }

    /**
     * Converts a finite floating-point value to a 32-bit integer whose unsigned
     * numeric order matches ascending floating-point order.
     *
     * @param value input finite floating-point value
     * @return transformed integer bits
     */
    private static int toSortableBits(float value) {
        int bits = Float.floatToRawIntBits(value);
        // The arithmetic shift gives all ones for negatives, flipping every bit, and zero for
        // positives, flipping only the sign. For example, 1.0f 0x3F800000 becomes 0xBF800000 and
        // -1.0f 0xBF800000 becomes 0x407FFFFF. -0.0f becomes 0x7FFFFFFF and +0.0f becomes
        // 0x80000000.
        return bits ^ ((bits >> 31) | 0x80000000);
    }
}
