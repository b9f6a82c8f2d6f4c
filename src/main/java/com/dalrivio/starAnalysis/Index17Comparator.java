/*
 * Sorts float arrays in ascending order of element 17 with Float.compare, which puts NaN last and
 * -0.0 before 0.0.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class Index17Comparator implements Comparator<float[]> {

    /**
     * The analyzer is null-checked but not kept.
     */
    Index17Comparator(StarFieldAnalyzer analyzer) {
        Objects.requireNonNull(analyzer);
    }

    public int compareByIndex17(float[] o1, float[] o2) {
        return Float.compare(o1[17], o2[17]);
    }

    @Override
    public int compare(float[] o1, float[] o2) {
        return compareByIndex17(o1, o2);
    }

}
