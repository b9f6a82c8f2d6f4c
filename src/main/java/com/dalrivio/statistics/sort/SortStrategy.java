package com.dalrivio.statistics.sort;

/**
 * Sort strategy used by {@link SortPlan}.
 */
public enum SortStrategy {

    /**
     * Four-pass 8-bit radix sort that computes every histogram in one prepass.
     */
    COMBINED_HISTOGRAM_4_PASS,

    /**
     * Three-pass 11-11-10 radix sort.
     */
    THREE_PASS_11_11_10

}
