/*
 * Orders float[] rows by their first value, from high to low. The session passed in is only
 * null-checked and is not retained.
 */
package com.dalrivio.dataCalibration;

import java.util.Comparator;
import java.util.Objects;

class DescendingFloatRowComparator3 implements Comparator
{
    DescendingFloatRowComparator3 (CalibrationSession session)
    {
        Objects.requireNonNull(session);
    }
    
    public int compareFirstDescending (float[] first, float[] second)
    {            
        // Float.compare ranks 0.0 above −0.0, so after negation 0.0 comes first here.
        return -Float.compare(first[0], second[0]);
    }

    @Override
    public int compare (Object first, Object second)
    { return this.compareFirstDescending((float[]) first, (float[]) second); }
}
