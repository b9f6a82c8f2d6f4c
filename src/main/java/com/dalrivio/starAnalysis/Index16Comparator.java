/*
 * Sorts float arrays in ascending order of element 16 with Float.compare, which puts NaN last and
 * -0.0 before 0.0.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class Index16Comparator implements Comparator<float[]> {

    /**
     * The analyzer is null-checked but not kept.
     */
    Index16Comparator(StarFieldAnalyzer analyzer) {
        Objects.requireNonNull(analyzer);
    }

    public int compareByIndex16(float[] o1, float[] o2) {
        return Float.compare(o1[16], o2[16]);
    }

    @Override
    public int compare(float[] o1, float[] o2) {
        return compareByIndex16(o1, o2);
    }
}
