/*
 * Computes the median of an inclusive index range of a float array by quickselect, reordering that
 * range. For an odd count median takes the middle rank from selectKth; for an even count it takes
 * the upper middle rank and then scans for the largest value to its left, which is the lower
 * middle. selectKth gets its pivot from medianOfThree and swaps elements into less, equal and
 * greater blocks.
 */
package com.dalrivio.statistics.median;

public final class FloatMedian {

    /** Returns the median of data[lowerIndex:upperIndex], inclusive. */
    public static float median(float[] values, int lowerIndex, int upperIndex) {
        if (values == null) {
            throw new NullPointerException("data");
        }
        if (lowerIndex < 0 || upperIndex >= values.length || lowerIndex > upperIndex) {
            throw new IndexOutOfBoundsException("Invalid range [" + lowerIndex + ", " + upperIndex + "] for length " + values.length);
        }

        int count = upperIndex - lowerIndex + 1;
        // Example: count 6 starting at index 0 gives medianRank 3, the upper of ranks 2 and 3;
        // count 7 gives 3, the middle.
        int medianRank = lowerIndex + (count >>> 1);

        if ((count & 1) != 0) {
            return selectKth(values, lowerIndex, upperIndex, medianRank);
        }

        float hi = selectKth(values, lowerIndex, upperIndex, medianRank);

        // The lower median is the maximum value in [lowerIndex, medianRank) once selectKth has finished.
        float lo = Float.NEGATIVE_INFINITY;
        for (int i = lowerIndex; i < medianRank; i++) {
            float v = values[i];
            if (v > lo) {
                lo = v;
            }
        }
        // Averaging via the difference avoids summing two large same-signed values. Example: 5, 1,
        // 4, 2 give hi 4 and lo 2, so 3.
        return lo + (hi - lo)*0.5F;
    }

   /**
    * Each round keeps only the block containing rank k; values outside [p, r] are already on the
    * correct side, so the value returned sits at rank k with nothing larger before it.
    */
   private static float selectKth(float[] a, int lowerIndex, int upperIndex, int k) {
        int p = lowerIndex;
        int r = upperIndex;

        while (p < r) {
            int pivotMedian = medianOfThree(a, p, r);
            float pivot = a[pivotMedian];

            if (!Float.isFinite(pivot)) {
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
                float v = a[i];
                if (!Float.isFinite(v)) {
                    throw new IllegalArgumentException("Non-finite value in median input at " + i + ": " + v);
                }

                int cmp = Float.compare(v, pivot);
                if (cmp < 0) {
                    swap(a, lessThanEnd++, i++);
                } else if (cmp > 0) {
                    // i does not advance because the swapped-in value has not been compared yet.
                    swap(a, i, greaterThanStart--);
                } else {
                    i++;
                }
            }

            // Equal-block ranks resolve to the pivot at once, so runs of duplicates end the search
            // early.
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

    private static int medianOfThree(float[] a, int p, int r) {
        // Picks the index holding the middle of the three sampled values, using Float.compare so
        // ties resolve the same way each time.
        int mid = (p + r) >>> 1;
        float x = a[p];
        float y = a[mid];
        float z = a[r];

        if (Float.compare(x, y) < 0) {
            if (Float.compare(y, z) < 0) {
                return mid;
            }
            return Float.compare(x, z) < 0 ? r : p;
        } else {
            if (Float.compare(x, z) < 0) {
                return p;
            }
            return Float.compare(y, z) < 0 ? r : mid;
        }
    }

    private static void swap(float[] a, int i, int j) {
        if (i == j) {
            return;
        }
        float t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
