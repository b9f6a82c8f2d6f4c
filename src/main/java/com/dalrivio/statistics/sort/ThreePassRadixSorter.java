package com.dalrivio.statistics.sort;

import java.util.Arrays;

/**
 * Sorts the first {@code length} elements of a {@code float[]} using three LSD
 * passes with 11-11-10 bits.
 * <p>
 * The radix sort treats NaN values as greater than all non-NaN values. It
 * matches {@link Float#compare(float, float)} ordering for non-NaN values,
 * including the convention that {@code -0.0f} sorts before {@code +0.0f}.
 * </p>
 *
 * <p>
 * This class is not thread-safe. Reuse a single instance for multiple
 * non-overlapping sort calls.
 * </p>
 */
public final class ThreePassRadixSorter {

    /**
     * Radix-11 used for the first two passes.
     */
    private static final int RADIX_11_BITS = 11;

    /**
     * Radix-10 used for the final pass.
     */
    private static final int RADIX_10_BITS = 10;

    /**
     * 2048 buckets for each 11-bit digit and 1024 for the 10-bit digit.
     */
    private static final int RADIX_11_SIZE = 1 << RADIX_11_BITS;
    private static final int RADIX_10_SIZE = 1 << RADIX_10_BITS;

    private static final int RADIX_11_MASK = RADIX_11_SIZE - 1;
    private static final int RADIX_10_MASK = RADIX_10_SIZE - 1;

    private static final int SHIFT_0 = 0;
    private static final int SHIFT_1 = 11;
    /**
     * The last digit starts at bit 22 and, with 10 bits, covers bits 22 to 31.
     */
    private static final int SHIFT_2 = 22;

    private static final int HISTOGRAM_0 = 0;
    private static final int HISTOGRAM_1 = RADIX_11_SIZE;
    private static final int HISTOGRAM_2 = 2 * RADIX_11_SIZE;
    /**
     * 2 * 2048 + 1024 = 5120 counters, with the third block starting at 4096.
     */
    private static final int TOTAL_HISTOGRAM_SIZE = 2 * RADIX_11_SIZE + RADIX_10_SIZE;

    /**
     * Scratch buffer used as the destination for each radix pass.
     */
    private final float[] buffer;

    /**
     * Reusable histogram storage.
     */
    private final int[] histogram = new int[TOTAL_HISTOGRAM_SIZE];

    /**
     * Creates a sorter that uses the supplied scratch buffer.
     * <p>
     * The range sorted is always determined by the {@code length} argument
     * passed to {@link #sort(float[], int)}.
     * </p>
     *
     * @param maximumLength maximum array length supported by this sorter
     * @param buffer scratch buffer used as the destination for each radix pass
     */
    public ThreePassRadixSorter(int maximumLength, float[] buffer) {
        // Kept by reference. It must hold at least the valid length of every sort call.
        this.buffer = buffer;
    }

    /**
     * Sorts only the first {@code length} elements of the supplied array in
     * place.
     * <p>
     * The input prefix is first partitioned so all NaN values are moved beyond
     * the valid non-NaN prefix. The remaining prefix is sorted using
     * three-pass 11-11-10 radix sort.
     * </p>
     *
     * @param array input and output array
     * @param length number of leading elements to sort
     */
    public void sort(float[] array, int length) {
        // NaNs are moved past validLength so that only finite-order bit patterns are radix sorted.
        int validLength = NanPartitioner.partitionNaNs(array, length);

        if (validLength < 2) {
            return;
        }

        radixSort(array, validLength);
    }

    /**
     * Sorts the partitioned non-NaN prefix using three-pass 11-11-10 LSD radix
     * sort.
     * <p>
     * The first two passes use radix 11 and the final pass uses radix 10. This
     * matches the 32-bit key width: {@code 11 + 11 + 10 = 32}.
     * </p>
     *
     * @param array input and output array
     * @param length number of valid non-NaN values
     */
    private void radixSort(float[] array, int length) {
        Arrays.fill(histogram, 0);

        for (int index = 0; index < length; index++) {
            int bits = toSortableBits(array[index]);

            histogram[HISTOGRAM_0 + (bits & RADIX_11_MASK)]++;
            histogram[HISTOGRAM_1 + ((bits >>> SHIFT_1) & RADIX_11_MASK)]++;
            // An unsigned shift by 22 leaves exactly 10 bits, so this digit is in 0..1023.
            histogram[HISTOGRAM_2 + ((bits >>> SHIFT_2) & RADIX_10_MASK)]++;
        }

        computeOffsets(HISTOGRAM_0, RADIX_11_SIZE);
        // The passes alternate array to buffer to array to buffer. With an odd pass count the
        // result ends in buffer.
        scatter11(array, buffer, length, HISTOGRAM_0, SHIFT_0);

        computeOffsets(HISTOGRAM_1, RADIX_11_SIZE);
        scatter11(buffer, array, length, HISTOGRAM_1, SHIFT_1);

        computeOffsets(HISTOGRAM_2, RADIX_10_SIZE);
        scatter10(array, buffer, length, HISTOGRAM_2, SHIFT_2);

        // Needed because the third pass writes into buffer. Without it the array keeps only the
        // second-pass order.
        System.arraycopy(buffer, 0, array, 0, length);
    }

    /**
     * Converts one histogram block in place into scatter offsets.
     *
     * @param base base index of the histogram block to transform
     * @param size number of histogram entries to transform
     */
    private void computeOffsets(int base, int size) {
        int total = 0;

        for (int index = base, limit = base + size; index < limit; index++) {
            int count = histogram[index];
            histogram[index] = total;
            total += count;
        }
    }

    /**
     * Scatters values using an 11-bit radix pass.
     *
     * @param source source array containing the valid prefix
     * @param target destination buffer
     * @param length number of valid values
     * @param histogramBase base index of the histogram block to use
     * @param shift bit shift selecting the current 11-bit digit
     */
    private void scatter11(float[] source, float[] target, int length, int histogramBase, int shift) {
        for (int index = 0; index < length; index++) {
            float value = source[index];
            int bucket = (toSortableBits(value) >>> shift) & RADIX_11_MASK;
            // The post-increment fills each bucket in source order, keeping the pass stable.
            target[histogram[histogramBase + bucket]++] = value;
        }
    }

    /**
     * Scatters values using the 10-bit final radix pass.
     *
     * @param source source array containing the valid prefix
     * @param target destination buffer
     * @param length number of valid values
     * @param histogramBase base index of the histogram block to use
     * @param shift bit shift selecting the current 10-bit digit
     */
    private void scatter10(float[] source, float[] target, int length, int histogramBase, int shift) {
        for (int index = 0; index < length; index++) {
            float value = source[index];
            int bucket = (toSortableBits(value) >>> shift) & RADIX_10_MASK;
            target[histogram[histogramBase + bucket]++] = value;
        }
    }

    /**
     * Converts a finite floating-point value to a 32-bit integer whose unsigned numeric order matches ascending floating-point order.
     *
     * @param value input finite floating-point value
     * @return transformed integer bits
     */
    private static int toSortableBits(float value) {
        int bits = Float.floatToRawIntBits(value);
        // Negatives have all bits flipped and non-negatives only the sign bit. For example, -0.0f
        // becomes 0x7FFFFFFF, just below +0.0f's 0x80000000.
        return bits ^ ((bits >> 31) | 0x80000000);
    }
}
