package com.dalrivio.statistics.sort;

import java.util.Arrays;

/**
 * Sorts parallel {@code float[]} key and value arrays by sorting only the key.
 *
 * <p>
 * Input and output occupy the same two arrays. Output sorting is safe because
 * every scatter pass reads from the whole source array and writes into a
 * different full-capacity destination array beginning at index zero.
 * </p>
 *
 * <p>
 * Uses the same NaN handling and sortable-bit conversion as
 * {@link CombinedHistogramSorter}. Not thread-safe.
 * </p>
 */
public final class KeyValueCombinedHistogramSorter {

    private static final int RADIX_SIZE = 256;
    private static final int BYTE_MASK = 0xFF;
    private static final int HISTOGRAM_0 = 0;
    private static final int HISTOGRAM_1 = RADIX_SIZE;
    private static final int HISTOGRAM_2 = 2 * RADIX_SIZE;
    private static final int HISTOGRAM_3 = 3 * RADIX_SIZE;
    private static final int TOTAL_HISTOGRAM_SIZE = 4 * RADIX_SIZE;

    /**
     * Scratch destinations for the first and third passes. They are separate from the sort
     * arguments of the same name and must each hold at least the valid length.
     */
    private final float[] keys;
    private final float[] values;

    /**
     * Reusable histogram storage: four blocks of 256 counters.
     */
    private final int[] histogram = new int[TOTAL_HISTOGRAM_SIZE];

    /**
     * Creates a sorter that uses the supplied scratch key and value arrays.
     */
    public KeyValueCombinedHistogramSorter(int maximumLength, float[] keys, float[] values) {
        // Stored by reference. Their sizes are not checked here or in sort.
        this.keys=keys;
        this.values=values;
    }

    /**
     * Sorts the valid prefix of a key/value pair.
     *
     * @param keys sort keys; sorted in place
     * @param values values reordered with keys; sorted in place
     * @param count number of leading pairs to sort
     */
    public void sort(float[] keys, float[] values, int count) {
        if (count < 2) {
            return;
        }

        // NaN keys carry their values with them to the tail, so pairs stay aligned.
        int validLength = partitionNaNs(keys, values, count);

        if (validLength < 2) {
            return;
        }

        // The literal 40 equals FloatBlockSort.INSERTION_THRESHOLD but is not linked to it.
        if (validLength < 40) {
            // The strict comparison keeps equal keys in input order. -0.0F and +0.0F compare equal
            // here and keep input order, unlike on the radix path.
            insertionSort(keys, values, validLength);
            return;
        }

        radixSort(keys, values, validLength);
    }

    /**
     * Radix-sorts the partitioned non-NaN prefix in place.
     */
    private void radixSort(float[] sortKeys, float[] sortValues, int count) {
        Arrays.fill(histogram, 0);

        // --- Count all 4 radixes in one read ---

        for (int index = 0; index < count; index++) {
            int bits = toSortableBits(sortKeys[index]);

            histogram[HISTOGRAM_0 + (bits & BYTE_MASK)]++;
            histogram[HISTOGRAM_1 + ((bits >>> 8) & BYTE_MASK)]++;
            histogram[HISTOGRAM_2 + ((bits >>> 16) & BYTE_MASK)]++;
            // The top byte needs no mask after an unsigned shift by 24.
            histogram[HISTOGRAM_3 + (bits >>> 24)]++;
        }

        // Pass 1: sort by bits 0-7
        computeOffsets(HISTOGRAM_0, RADIX_SIZE);
        // The first pass copies from the caller arrays into the scratch fields. After four passes
        // the pairs are back in the caller arrays.
        scatter(sortKeys, sortValues, keys, values, count, HISTOGRAM_0, 0);

        // Pass 2: sort by bits 8-15
        computeOffsets(HISTOGRAM_1, RADIX_SIZE);
        scatter(keys, values, sortKeys, sortValues, count, HISTOGRAM_1, 8);

        // Pass 3: sort by bits 16-23
        computeOffsets(HISTOGRAM_2, RADIX_SIZE);
        scatter(sortKeys, sortValues, keys, values, count, HISTOGRAM_2, 16);

        // Pass 4: sort by bits 24-31
        computeOffsets(HISTOGRAM_3, RADIX_SIZE);
        scatter(keys, values, sortKeys, sortValues, count, HISTOGRAM_3, 24);
        // Result is back in sortKeys/sortValues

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
    private void scatter(float[] sourceKeys, float[] sourceValues, float[] targetKeys, float[] targetValues, int count, int histogramBase, int shift) {
        for (int index = 0; index < count; index++) {
            float key = sourceKeys[index];
            int bucket = (toSortableBits(key) >>> shift) & BYTE_MASK;
            // One position serves both arrays, which keeps each value beside its key. The
            // post-increment keeps equal digits stable.
            int position = histogram[histogramBase + bucket]++;

            targetKeys[position] = key;
            targetValues[position] = sourceValues[index];
        }
    }

    /**
     * Sorts small prefixes using insertion sort.
     */
    private static void insertionSort(float[] sortKeys, float[] sortValues, int count) {
        for (int index = 1; index < count; index++) {
            float key = sortKeys[index];
            float value = sortValues[index];

            int position = index - 1;

            while (position >= 0 && sortKeys[position] > key) {
                sortKeys[position + 1] = sortKeys[position];
                sortValues[position + 1] = sortValues[position];
                position--;
            }

            sortKeys[position + 1] = key;
            sortValues[position + 1] = value;
        }
    }

    /**
     * Moves NaN keys to the end and returns the number of non-NaN pairs.
     */
    private static int partitionNaNs(float[] sortKeys, float[] sortValues, int count) {
        int low = 0;
        int high = count - 1;

        while (true) {
            while (low <= high && !Float.isNaN(sortKeys[low])) {
                low++;
            }

            while (low <= high && Float.isNaN(sortKeys[high])) {
                high--;
            }

            // Indices below low hold non-NaN keys and indices above high hold NaN keys, so low is
            // the non-NaN count. Zero-length input is excluded earlier.
            if (low > high) {
                return low;
            }

            float tmpKey = sortKeys[low];
            sortKeys[low] = sortKeys[high];
            sortKeys[high] = tmpKey;

            float tmpValue = sortValues[low];
            sortValues[low] = sortValues[high];
            sortValues[high] = tmpValue;

            low++;
            high--;
        }
    }

    /**
     * Converts finite floats to unsigned-integer sortable bits.
     */
    private static int toSortableBits(float value) {
        int bits = Float.floatToRawIntBits(value);
        // Same transform as CombinedHistogramSorter: negatives have all bits flipped,
        // non-negatives only the sign bit.
        return bits ^ ((bits >> 31) | 0x80000000);
    }
}
