/*
 * Orders double triplets so that the one with the largest third element comes first.
 */
package com.dalrivio.dataCalibration;

import java.util.Comparator;
import java.util.Objects;

/**
 * Sorts descending by Third element of double array triplet
 */
class DescendingThirdComparator implements Comparator<double[]> {
	/**
	 * Rejects a null parent but keeps no reference to it.
	 */
	DescendingThirdComparator(DarkScaleWorker parent) {
		Objects.requireNonNull(parent);
	}
	
    @Override
    public int compare(final double[] o1, final double[] o2) {
       return compareByThird(o1, o2);
    }

    public int compareByThird(final double[] o1, final double[] o2) {
      return -Double.compare(o1[2], o2[2]);
    }
}
