package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

/**
 * Sorts float arrays by their elements 31 and 32.
 *
 */
class FloatArrayComparator implements Comparator {

    FloatArrayComparator(StarReducer owner) {
        Objects.requireNonNull(owner);
    }

    /**
     * Both arrays need at least 33 elements. Sorts ascending by element 31, and by element 32 only
     * on a tie.
     */
    public int compareKeys(float[] p1, float[] p2) {
        // Fall back to the second key when the first one ties.
        int res = Double.compare(p1[31], p2[31]);
        if (res != 0) {
            return res;
        }

        return Double.compare(p1[32], p2[32]);
    }

    @Override
    public int compare(Object p1, Object p2) {
        return compareKeys((float[]) p1, (float[]) p2);
    }
}
