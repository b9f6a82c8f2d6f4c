/*
 * Comparator for Object arrays whose index 1 holds a Float, putting larger values first; the host
 * is checked for null only.
 */
package com.dalrivio.deepSky;

import java.util.Comparator;
import java.util.Objects;

class DescendingFloatPairComparator2 implements Comparator {
    DescendingFloatPairComparator2(ComparatorHost host) {
        Objects.requireNonNull(host);
    }

    public int compareByValueDescending(Object[] first, Object[] second) {
        // A non-Float at index 1 throws ClassCastException; 2.0f precedes 0.5f because the negated
        // result is -1.
        return -((Float)first[1]).compareTo((Float)second[1]);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByValueDescending((Object[])first, (Object[])second);
    }
}
