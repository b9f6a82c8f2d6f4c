package com.dalrivio.statistics.sort;

/**
 * Utility methods for insertion sort.
 */
public final class InsertionSort {

    /**
     * Uses insertion sort to sort a small range.
     *
     * @param array array to sort in place
     * @param start inclusive first index
     * @param end inclusive last index
     */
    public static void insertionSort(float[] array, int start, int end) {
        for (int index = start + 1; index <= end; index++) {
            float value = array[index];
            int position = index - 1;

            // The strict comparison keeps equal values in input order, so -0.0F and +0.0F also
            // keep input order. Any comparison with NaN is false, so callers partition NaNs out
            // first.
            while (position >= start && array[position] > value) {
                array[position + 1] = array[position];
                position--;
            }

            array[position + 1] = value;
        }
    }
}
