/*
 * Sorts float arrays by element 5 from largest to smallest by negating Float.compare, so NaN comes
 * first.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class DescendingIndex5Comparator implements Comparator<float[]> {

    /**
     * The analyzer is null-checked but not kept.
     */
    DescendingIndex5Comparator(StarFieldAnalyzer parent) {
        Objects.requireNonNull(parent);
    }

    public int compareByIndex5Descending(float[] o1, float[] o2) {
        return -Float.compare(o1[5], o2[5]);
    }


    @Override
    public int compare(float[] o1, float[] o2) {
        return compareByIndex5Descending(o1, o2);
    }
}
