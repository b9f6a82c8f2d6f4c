/*
 * Sorts float arrays in ascending order of element 20 with Float.compare, which puts NaN last and
 * -0.0 before 0.0.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class Index20Comparator implements Comparator<float[]> {

    /**
     * The analyzer is null-checked but not kept.
     */
    Index20Comparator(StarFieldAnalyzer analyzer) {
        Objects.requireNonNull(analyzer);
    }

    public int compareByIndex20(float[] o1, float[] o2) {
        return Float.compare(o1[20], o2[20]);
    }

    @Override
    public int compare(float[] o1, float[] o2) {
        return compareByIndex20(o1, o2);
    }

}
