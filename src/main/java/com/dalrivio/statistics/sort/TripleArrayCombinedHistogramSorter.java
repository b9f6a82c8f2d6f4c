package com.dalrivio.statistics.sort;

import java.util.Arrays;

/**
 * Sorts parallel {@code float[]} key, value, and extra arrays by sorting only
 * the key.
 *
 * <p>
 * Input and output occupy the same three arrays. Output sorting is safe because
 * every scatter pass reads from the whole source arrays and writes into
 * different full-capacity destination arrays beginning at index zero.
 * </p>
 *
 * <p>
 * Uses the same NaN handling and sortable-bit conversion as
 * {@link CombinedHistogramSorter}. Not thread-safe.
 * </p>
 */
public final class TripleArrayCombinedHistogramSorter {

    private static final int RADIX_SIZE = 256;
    private static final int BYTE_MASK = 0xFF;

    private static final int HISTOGRAM_0 = 0;
    private static final int HISTOGRAM_1 = RADIX_SIZE;
    private static final int HISTOGRAM_2 = 2 * RADIX_SIZE;
    private static final int HISTOGRAM_3 = 3 * RADIX_SIZE;
    private static final int TOTAL_HISTOGRAM_SIZE = 4 * RADIX_SIZE;

    /**
     * Scratch destinations for the first and third passes. They are distinct from the sort
     * arguments and must each hold at least the valid length.
     */
    private final float[] keys;
    private final float[] values;
    private final float[] extras;

    /**
     * Reusable histogram storage: four blocks of 256 counters.
     */
    private final int[] histogram = new int[TOTAL_HISTOGRAM_SIZE];

    /**
     * Creates a sorter that uses the supplied scratch key, value, and extra
     * arrays.
     */
    public TripleArrayCombinedHistogramSorter(int maximumLength, float[] keys, float[] values, float[] extras) {
        // Stored by reference. Sizes are checked in sort, and only when the radix path is taken.
        this.keys = keys;
        this.values = values;
        this.extras = extras;
    }

    /**
     * Sorts the valid prefix of three parallel arrays by key order.
     *
     * @param sortKeys array used to determine order; sorted in place
     * @param sortValues associated array reordered with keys; sorted in place
     * @param sortExtras second associated array reordered with keys; sorted in
     * place
     * @param count number of leading elements to sort
     * @throws IllegalArgumentException if {@code count} is negative or exceeds
     * any array length, or if the scratch arrays are too small
     */
    public void sort(float[] sortKeys, float[] sortValues, float[] sortExtras, int count) {
        // Every array must cover count. A null array throws NullPointerException here when its
        // length is read.
        if (count < 0 || count > sortKeys.length || count > sortValues.length || count > sortExtras.length) {
            throw new IllegalArgumentException("Invalid sort length: " + count);
        }

        if (count < 2) {
            return;
        }

        // Each NaN key moves with its value and extra, keeping the three arrays aligned.
        int validLength = partitionNaNs(sortKeys, sortValues, sortExtras, count);

        if (validLength < 2) {
            return;
        }

        // The literal 40 matches FloatBlockSort.INSERTION_THRESHOLD. Insertion sort needs no
        // scratch, so short inputs skip the size check below.
        if (validLength < 40) {
            insertionSort(sortKeys, sortValues, sortExtras, validLength);
            return;
        }

        // The check uses validLength rather than count, because only the non-NaN prefix is
        // scattered.
        if (validLength > this.keys.length || validLength > this.values.length || validLength > this.extras.length) {
            throw new IllegalArgumentException("Scratch arrays too small");
        }

        radixSort(sortKeys, sortValues, sortExtras, validLength);
    }

    /**
     * Radix-sorts the partitioned non-NaN prefix in place.
     */
    private void radixSort(float[] sortKeys, float[] sortValues, float[] sortExtras, int count) {
        Arrays.fill(histogram, 0);

        // --- Count all 4 radixes in one read ---
        for (int index = 0; index < count; index++) {
            int bits = toSortableBits(sortKeys[index]);

            histogram[HISTOGRAM_0 + (bits & BYTE_MASK)]++;
            histogram[HISTOGRAM_1 + ((bits >>> 8) & BYTE_MASK)]++;
            histogram[HISTOGRAM_2 + ((bits >>> 16) & BYTE_MASK)]++;
            histogram[HISTOGRAM_3 + (bits >>> 24)]++;
        }

        // Pass 1: sort by bits 0-7
        computeOffsets(HISTOGRAM_0, RADIX_SIZE);
        // The first pass moves the caller arrays into scratch. With four passes the result ends
        // back in the caller arrays.
        scatter(sortKeys, sortValues, sortExtras, keys, values, extras, count, HISTOGRAM_0, 0);

        // Pass 2: sort by bits 8-15
        computeOffsets(HISTOGRAM_1, RADIX_SIZE);
        scatter(keys, values, extras, sortKeys, sortValues, sortExtras, count, HISTOGRAM_1, 8);

        // Pass 3: sort by bits 16-23
        computeOffsets(HISTOGRAM_2, RADIX_SIZE);
        scatter(sortKeys, sortValues, sortExtras, keys, values, extras, count, HISTOGRAM_2, 16);

        // Pass 4: sort by bits 24-31
        computeOffsets(HISTOGRAM_3, RADIX_SIZE);
        scatter(keys, values, extras, sortKeys, sortValues, sortExtras, count, HISTOGRAM_3, 24);
    }

    /**
     * Converts counts into scatter offsets.
     */
    private void computeOffsets(int histogramBase, int size) {
        int total = 0;

        for (int index = histogramBase, limit = histogramBase + size; index < limit; index++) {
            int count = histogram[index];
            histogram[index] = total;
            total += count;
        }
    }

    /**
     * Scatters one radix pass.
     */
    private void scatter(float[] sourceKeys, float[] sourceValues, float[] sourceExtras, float[] targetKeys, float[] targetValues, float[] targetExtras, int count, int histogramBase, int shift) {
        for (int index = 0; index < count; index++) {
            float key = sourceKeys[index];
            int bucket = (toSortableBits(key) >>> shift) & BYTE_MASK;
            // A single position for all three arrays keeps each triple together. The
            // post-increment preserves stability.
            int position = histogram[histogramBase + bucket]++;

            targetKeys[position] = key;
            targetValues[position] = sourceValues[index];
            targetExtras[position] = sourceExtras[index];
        }
    }

    /**
     * Sorts small prefixes using insertion sort.
     */
    private static void insertionSort(float[] sortKeys, float[] sortValues, float[] sortExtras, int count) {
        for (int index = 1; index < count; index++) {
            float key = sortKeys[index];
            float value = sortValues[index];
            float extra = sortExtras[index];

            int position = index - 1;

            // The strict comparison keeps equal keys, including -0.0F against +0.0F, in input
            // order.
            while (position >= 0 && sortKeys[position] > key) {
                sortKeys[position + 1] = sortKeys[position];
                sortValues[position + 1] = sortValues[position];
                sortExtras[position + 1] = sortExtras[position];
                position--;
            }

            sortKeys[position + 1] = key;
            sortValues[position + 1] = value;
            sortExtras[position + 1] = extra;
        }
    }

    /**
     * Moves NaN keys to the end and returns the number of non-NaN elements.
     */
    private static int partitionNaNs(float[] sortKeys, float[] sortValues, float[] sortExtras, int count) {
        int low = 0;
        int high = count - 1;

        while (true) {
            while (low <= high && !Float.isNaN(sortKeys[low])) {
                low++;
            }

            while (low <= high && Float.isNaN(sortKeys[high])) {
                high--;
            }

            // Below low everything is non-NaN and above high everything is NaN, so low is the
            // non-NaN count.
            if (low > high) {
                return low;
            }

            float tmpKey = sortKeys[low];
            sortKeys[low] = sortKeys[high];
            sortKeys[high] = tmpKey;

            float tmpValue = sortValues[low];
            sortValues[low] = sortValues[high];
            sortValues[high] = tmpValue;

            float tmpExtra = sortExtras[low];
            sortExtras[low] = sortExtras[high];
            sortExtras[high] = tmpExtra;

            low++;
            high--;
        }
    }

    /**
     * Converts finite floats to unsigned-integer sortable bits.
     */
    private static int toSortableBits(float value) {
        int bits = Float.floatToRawIntBits(value);
        // Same order-preserving bit transform as CombinedHistogramSorter.
        return bits ^ ((bits >> 31) | 0x80000000);
    }
}
