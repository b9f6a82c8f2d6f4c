package com.dalrivio.statistics.sort;

/**
 * High-throughput block sorter for {@code float[]} values.
 * <p>
 * Sorting procedure:
 * </p>
 * <ol>
 * <li>Move all NaN values to the end of the valid sort range.</li>
 * <li>If fewer than {@value #INSERTION_THRESHOLD} values are to be sorted, sort
 * the non-NaN values with insertion sort.</li>
 * <li>Otherwise, sort with the radix sort selected by the calibration
 * profile.</li>
 * </ol>
 *
 * <p>
 * NaN values are treated as greater than all non-NaN values. Non-NaN values are
 * ordered with ordinary floating-point order, except that the radix sorts place
 * {@code -0.0F} immediately before {@code +0.0F}.
 * </p>
 *
 * <p>
 * Warning: not thread-safe.
 * </p>
 */

public class FloatBlockSort {

    /**
     * Must be assigned before any constructor call, as calibrateAndInstall does, or construction
     * throws. It is read again on every sort above the calibration threshold.
     */
    public static SortPlan profile;

    /**
     * Lengths smaller than this use insertion sort.
     */
    public static final int INSERTION_THRESHOLD = 40;

    /**
     * Reusable scatter buffer large enough for the configured maximum length.
     */
    private final float[] buffer;

    /**
     * Maximum length supported by this sorter instance.
     */
    private final int maximumLength;
    private final CombinedHistogramSorter combinedSorter;
    private final ThreePassRadixSorter threePassSorter;

    /**
     * Creates a sorter with scratch storage for arrays up to the supplied
     * length.
     *
     * @param maximumLength maximum number of elements this sorter may be asked
     * to sort
     * @param buffer optional scratch buffer; replaced when missing or wrongly sized
     */
    public FloatBlockSort(int maximumLength, float[] buffer) {
        if (FloatBlockSort.profile == null) {
            throw new NullPointerException("FloatBlockSort calibration profile is null !");
        }
        if (maximumLength < 0) {
            throw new IllegalArgumentException("maximumLength must be non-negative: " + maximumLength);
        }
        // With a maximum below the threshold, every accepted sort takes the insertion path, so the
        // radix sorters are built with a null buffer.
        if (maximumLength < INSERTION_THRESHOLD) {
            this.buffer = null; // not needed for insertion sort
        } else {
            if (buffer != null) {
                // A supplied buffer is used only when its length matches exactly. Any other length
                // is replaced by a fresh array and the caller's array goes unused.
                if (buffer.length == maximumLength) {
                    this.buffer = buffer;
                } else {
                    System.out.println(" FLOATBLOCKSORT warning buffer not correctly sized !!!");
                    this.buffer = new float[maximumLength];
                }
            } else {
                this.buffer = new float[maximumLength];
            }
        }
        this.maximumLength = maximumLength;
        // Both radix sorters share one buffer. This works because a single sort call runs only one
        // of them.
        combinedSorter = new CombinedHistogramSorter(maximumLength, this.buffer);
        threePassSorter = new ThreePassRadixSorter(maximumLength, this.buffer);
    }

    /**
     * Sorts only the first {@code length} elements of the supplied array in
     * place.
     * <p>
     * The sorted output is written back into the first {@code length} slots of
     * the supplied {@code array}.
     * </p>
     *
     * @param array                     array containing values to sort
     * @param length                    number of leading values to sort
     * @throws NullPointerException      if {@code array} is {@code null}
     * @throws ArrayIndexOutOfBoundsException if {@code length} is outside the
     *                                  valid range
     */
    public void sort(float[] array, int length) {
        if (array == null) {
            throw new NullPointerException("array");
        }
        if (length < 0 || length > array.length) {
            throw new ArrayIndexOutOfBoundsException("length=" + length + ", array length=" + array.length);
        }
        if (length > maximumLength) {
            throw new ArrayIndexOutOfBoundsException("length=" + length + ", sorter maximum length=" + maximumLength);
        }
        if (length < 2) {
            return;
        }

        // Only the insertion path partitions here. The radix sorters partition inside their own
        // sort.
        if (length < INSERTION_THRESHOLD) {
            int validLength = NanPartitioner.partitionNaNs(array, length);

            if (validLength < 2) {
                return;
            }
            // The end index is inclusive, hence validLength - 1.
            InsertionSort.insertionSort(array, 0, validLength - 1);
        } else if (length < SortCalibration.calibrationThreshold) {
            combinedSorter.sort(array,length);
        } else {
            // Lengths above the last band get the last band's strategy, because strategyFor clamps
            // them.
            SortStrategy strategy = profile.strategyFor(length);
            switch (strategy) {
                case COMBINED_HISTOGRAM_4_PASS -> combinedSorter.sort(array,length);
                case THREE_PASS_11_11_10 -> threePassSorter.sort(array,length);
                // Every current SortStrategy constant has a case above, so this branch is not
                // reached with them.
                default -> {

                }
            }
        }
    }
}
