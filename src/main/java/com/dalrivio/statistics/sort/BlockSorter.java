package com.dalrivio.statistics.sort;

/**
 * Minimal interface implemented by a block sorting strategy.
 * <p>
 * Implementations sort only the first {@code length} elements of the supplied
 * array in place.
 * </p>
 */
public interface BlockSorter {

    /**
     * Sorts the first {@code length} elements of the supplied array in place.
     *
     * @param array input and output array
     * @param length number of leading elements to sort
     */
    void sort(float[] array, int length);
}
