/*
 * Orders star rows by descending index-5 value for sorting zone z12; negating Float.compare puts
 * NaN first, and the filter argument is only null-checked.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class StarSortComparator8 implements Comparator {
    StarSortComparator8(StarProximityFilter filter) {
        Objects.requireNonNull(filter);
    }

    public int compareStars(float[] star1, float[] star2) {
        return -Float.compare(star1[5], star2[5]);
    }

    @Override
    public int compare(Object arr1, Object arr2) {
        return compareStars((float[]) arr1, (float[]) arr2);
    }
}
