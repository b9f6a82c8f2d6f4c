/*
 * Orders float[] star records by their value at index 5, largest first, for sorting the array21
 * bucket in RemoveStarsThatAreTooCloseWorker; the worker argument is only null-checked, never
 * stored.
 */
package com.dalrivio.starAnalysis;

import java.util.Comparator;
import java.util.Objects;

class StarLuminosityComparator6 implements Comparator{

    StarLuminosityComparator6(RemoveStarsThatAreTooCloseWorker remove){

        Objects.requireNonNull(remove);

    }

    public int compareLuminosityDesc(float[] star1, float[] star2) {

        //Descending order by the value at index 5
        return -Float.compare(star1[5], star2[5]);

    }

    @Override
    public int compare(Object star1, Object star2){

        return compareLuminosityDesc((float[])star1, (float[])star2);

    }
    
}
