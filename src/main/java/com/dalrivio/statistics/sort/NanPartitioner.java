package com.dalrivio.statistics.sort;

/**
 * Utility methods for NaN partitioning.
 */
public final class NanPartitioner {

    /**
     * Moves NaN values in the valid prefix to the end and returns the number of
     * non-NaN values. The order of the values is otherwise unspecified.
     *
     * @param array input and output array
     * @param length number of leading elements to inspect
     * @return number of non-NaN values, which now occupy the leading indices
     */
    public static int partitionNaNs(float[] array, int length) {
        int low = 0;
        // With length 0, high is -1 and 0 is returned without reading the array.
        int high = (length - 1);

        while (true) {
            while (low <= high && !Float.isNaN(array[low])) {
                low++;
            }

            while (low <= high && Float.isNaN(array[high])) {
                high--;
            }

            // Indices below low hold non-NaN values and those above high hold NaN, so low equals
            // the non-NaN count.
            if (low > high) {
                return low;
            }

            float tmp = array[low];
            array[low] = array[high];
            array[high] = tmp;

            low++;
            high--;
        }
    }
}
