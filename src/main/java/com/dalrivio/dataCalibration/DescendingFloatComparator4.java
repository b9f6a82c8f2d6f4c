/*
 * Compares float arrays by element 0 only, larger values first; the constructor only checks that
 * the owner is not null.
 */
package com.dalrivio.dataCalibration;

import java.util.Comparator;
import java.util.Objects;

class DescendingFloatComparator4 implements Comparator
{
    DescendingFloatComparator4(final CosmeticColumnCorrector corrector)
    {
        super();
        Objects.requireNonNull(corrector);
    }

    /**
     * Negating Float.compare reverses the order, so NaN lands first and equal first elements
     * compare as 0.
     */
    public int compareFirstValue(final float[] first, final float[] second) { return -Float.compare(first[0], second[0]); }

    @Override
    public int compare(Object first, Object second) { return compareFirstValue((float[])first, (float[])second); }
}
