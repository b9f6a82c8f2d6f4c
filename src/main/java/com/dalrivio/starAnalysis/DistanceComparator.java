package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

/**
 * Sorts star candidates by distance from the estimated star centre.
 *
 */
class DistanceComparator implements Comparator {

    /**
     * The owner is only null-checked and never stored.
     */
    DistanceComparator(StarReducer owner) {
        Objects.requireNonNull(owner);
    }

    /**
     * Element 2 must be a Float, or the cast throws. Ascending order puts candidates nearest the
     * centre first.
     */
    public int compareDistance(Object[] p1, Object[] p2) {
        // Distances are stored as the third element in each candidate array.
        return Float.compare((Float) p1[2], (Float) p2[2]);
    }

    @Override
    public int compare(Object p1, Object p2) {
        // Comparator entry point for sorted candidate lists.
        return compareDistance((Object[]) p1, (Object[]) p2);
    }
}
