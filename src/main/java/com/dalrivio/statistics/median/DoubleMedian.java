/*
 * Finds the median of an inclusive index range of a double array by quickselect, reordering the
 * elements of that range. median asks selectKth for the middle rank, or for an even count the
 * upper middle rank, then takes the lower middle as the largest value left of that rank; selectKth
 * draws its pivot from medianOfThree and partitions three ways with swap.
 */
package com.dalrivio.statistics.median;

public class DoubleMedian {
    /** Returns the median of data[lowerIndex:upperIndex], inclusive. */
    public static double median(double[] values, int lowerIndex, int upperIndex) {
        if (values == null) {
            throw new NullPointerException("data");
        }
        if (lowerIndex < 0 || upperIndex >= values.length || lowerIndex > upperIndex) {
            throw new IndexOutOfBoundsException("Invalid range [" + lowerIndex + ", " + upperIndex + "] for length " + values.length);
        }
        int count = upperIndex - lowerIndex + 1;
        // Example: range 0..3 gives count 4 and medianRank 2, the upper middle; range 0..4 gives
        // count 5 and medianRank 2, the middle.
        int medianRank = lowerIndex + (count >>> 1);
        if ((count & 1) != 0) {
            return selectKth(values, lowerIndex, upperIndex, medianRank);
        }
        double hi = selectKth(values, lowerIndex, upperIndex, medianRank);
        // The lower median is the maximum value in [lowerIndex, medianRank) once selectKth has finished.
        double lo = Double.NEGATIVE_INFINITY;
        for (int i = lowerIndex; i < medianRank; i++) {
            double v = values[i];
            if (v > lo) {
                lo = v;
            }
        }
        // Halving the difference rather than the sum keeps two large values of the same sign from
        // overflowing. Example: 4, 1, 3, 2 give hi 3 and lo 2, so 2.5.
        return lo + (hi - lo) * 0.5;
    }
    /**
     * Narrows [p, r] around rank k while keeping every value left of p no greater and every value
     * right of r no smaller than those inside, so on return no larger value precedes rank k. A
     * one-element range is returned without the finiteness check.
     */
    private static double selectKth(double[] a, int lowerIndex, int upperIndex, int k) {
        int p = lowerIndex;
        int r = upperIndex;
        while (p < r) {
            int pivotMedian = medianOfThree(a, p, r);
            double pivot = a[pivotMedian];
            if (!Double.isFinite(pivot)) {
                throw new IllegalArgumentException("Non-finite value in median input: " + pivot);
            }
            // Dutch national flag partition:
            // [p, lessThanEnd) < pivot
            // [lessThanEnd, i) == pivot
            // (greaterThanStart, r] > pivot
            int lessThanEnd = p;
            int i = p;
            int greaterThanStart = r;
            while (i <= greaterThanStart) {
                double v = a[i];
                if (!Double.isFinite(v)) {
                    throw new IllegalArgumentException("Non-finite value in median input at " + i + ": " + v);
                }
                int cmp = Double.compare(v, pivot);
                if (cmp < 0) {
                    swap(a, lessThanEnd++, i++);
                } else if (cmp > 0) {
                    // The element swapped in is unexamined, so i stays put.
                    swap(a, i, greaterThanStart--);
                } else {
                    i++;
                }
            }
            // Rank k below the less-than block continues on the left part, inside the equal block
            // returns the pivot, and above it continues on the right part.
            if (k < lessThanEnd) {
                r = lessThanEnd - 1;
            } else if (k <= greaterThanStart) {
                return pivot;
            } else {
                p = greaterThanStart + 1;
            }
        }
        return a[p];
    }
    private static int medianOfThree(double[] a, int p, int r) {
        // Returns the index of the middle of the first, middle and last values; on sorted input
        // that is the range's middle element.
        int mid = (p + r) >>> 1;
        double x = a[p];
        double y = a[mid];
        double z = a[r];
        if (Double.compare(x, y) < 0) {
            if (Double.compare(y, z) < 0) {
                return mid;
            }
            return Double.compare(x, z) < 0 ? r : p;
        } else {
            if (Double.compare(x, z) < 0) {
                return p;
            }
            return Double.compare(y, z) < 0 ? r : mid;
        }
    }
    private static void swap(double[] a, int i, int j) {
        if (i == j) {
            return;
        }
        double t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
