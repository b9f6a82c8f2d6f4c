/*
 * Finds the median by magnitude of float values with a most-significant-digit radix selection over
 * the sign-cleared bit pattern, whose integer order matches the order of absolute values. median
 * drops NaNs through NanPartitioner and asks selectKth for the one or two middle ranks. selectKth
 * histograms one digit per pass with the RadixLayout chosen from maximumLength and compacts the
 * bucket holding the ranks into buffer. It hands off to resolveSplit when the two ranks fall in
 * different buckets, or to an insertion sort once 32 or fewer candidates remain. Returned values
 * keep their signs, and selection only reads the data array.
 */
package com.dalrivio.statistics.median;

import com.dalrivio.statistics.sort.NanPartitioner;

import java.util.Arrays;

public final class RadixSelector {
    private static final RadixLayout smallLayout = new RadixLayout(12, 10, 10);
    private static final RadixLayout mediumLayout = new RadixLayout(13, 10, 9);
    private static final RadixLayout largeLayout = new RadixLayout(14, 9, 9);

    /**
     * Sizes at or above these thresholds select the layouts with 13-bit and 14-bit high digits.
     */
    private static final int USE_13_BIT_THRESHOLD = 3*1024;
    private static final int USE_14_BIT_THRESHOLD = 12448;
    private static final int LOCAL_SORT_THRESHOLD = 32;

    private final float[] buffer;
    private final RadixLayout layout;

    private static final int MAX_RADIX_SIZE = 1 << 14; // 16384
    /**
     * Sized for the widest digit, the 14-bit high digit; each pass clears only the buckets it
     * uses.
     */
    private final int[] histogram = new int[MAX_RADIX_SIZE];

    /**
     * Candidates copied out of data can number nearly count, so maximumLength should be at least
     * the largest count passed to median; a buffer of any other length is replaced by a new one.
     */
    public RadixSelector(int maximumLength, float[] buffer) {
        if (maximumLength < 0) {
            throw new IllegalArgumentException("maximumLength must be non-negative: " + maximumLength);
        }
        if (buffer.length != maximumLength) {
            this.buffer = new float[maximumLength];
        } else {
            this.buffer = buffer;
        }
        this.layout = layoutFor(maximumLength);
    }

    /**
     * Returns the median, ordered by magnitude, of the values that remain among the first count entries
     * after NanPartitioner.partitionNaNs, or NaN if none remain.
     */
    public float median(float[] data, int count) {
        if (count == 0) {
            return Float.NaN;
        }

        int n = NanPartitioner.partitionNaNs(data, count);
        if (n == 0) {
            return Float.NaN;
        }
        if (n == 1) {
            return data[0];
        }

        // Even n selects ranks upper-1 and upper to be averaged, odd n selects rank upper twice;
        // e.g. n = 6 asks for ranks 2 and 3, n = 5 for rank 2.
        int upper = n >>> 1;
        return selectKth(data, n, (n & 1) == 0 ? (upper - 1) : upper, upper);
    }

    private float selectKth(float[] data, int count, int lower, int upper) {
        int n = count;
        int lo = lower;
        int hi = upper;

        boolean source = true; // first pass reads from input, later passes read from buffer
        // Each pass reads one digit, high first; lo and hi are ranks within the current
        // candidates.
        for (int pass = 0; pass < 3; pass++) {
            if (n <= LOCAL_SORT_THRESHOLD) {
                return selectWithRadix(data, source, n, lo, hi);
            }

            int shift;
            int mask;
            int bucketCount;

            switch (pass) {
                case 0 -> {
                    shift = layout.spanBits;
                    mask = layout.highMask;
                    bucketCount = layout.highBuckets;
                }
                case 1 -> {
                    shift = layout.lowBits;
                    mask = layout.midMask;
                    bucketCount = layout.midBuckets;
                }
                default -> {
                    shift = layout.baseShift;
                    mask = layout.lowMask;
                    bucketCount = layout.lowBuckets;
                }
            }

            Arrays.fill(histogram, 0, bucketCount, 0);

            if (source) {
                for (int j = 0; j < n; j++) {
                    // Clearing the sign bit puts a value and its negation in the same bucket.
                    int bucket = (absBits(data[j]) >>> shift) & mask;
                    histogram[bucket]++;
                }
            } else {
                for (int j = 0; j < n; j++) {
                    int bucket = (absBits(buffer[j]) >>> shift) & mask;
                    histogram[bucket]++;
                }
            }

            int targetLoBucket = -1;
            int targetHiBucket = -1;
            int loBefore = 0;
            int hiBefore = 0;

            int cumulative = 0;
            // Finds the buckets holding ranks lo and hi and counts the candidates before each.
            // Example: counts 3, 5, 2 with lo = hi = 4 land in bucket 1 with 3 before, so the rank
            // becomes 1 there.
            for (int bucket = 0; bucket < bucketCount; bucket++) {
                int before = cumulative;
                cumulative += histogram[bucket];

                if (targetLoBucket < 0 && lo < cumulative) {
                    targetLoBucket = bucket;
                    loBefore = before;
                }

                if (hi < cumulative) {
                    targetHiBucket = bucket;
                    hiBefore = before;
                    break;
                }
            }

            if (targetLoBucket < 0 || targetHiBucket < 0) {
                throw new AssertionError("Could not locate requested radix ranks");
            }

            // Different buckets only arise for an even count with hi = lo + 1, so lo is the last
            // rank of its bucket and hi the first of its own.
            if (targetLoBucket != targetHiBucket) {
                return resolveSplit(data, source, n, shift, mask, targetLoBucket, targetHiBucket);
            }

            int targetBucket = targetLoBucket;
            int targetCount = histogram[targetBucket];

            lo -= loBefore;
            hi -= hiBefore;

            // source is left as is, so the next pass reads the same array.
            if (targetCount == n) {
                // This radix pass made no progress. Continue to the next lower radix.
                continue;
            }

            int out = 0;
            if (source) {
                for (int j = 0; j < n; j++) {
                    float v = data[j];
                    int bucket = (absBits(v) >>> shift) & mask;
                    if (bucket == targetBucket) {
                        buffer[out++] = v;
                    }
                }
                source = false;
            } else {
                // Compacts in place: out never passes j, so no unread value is overwritten.
                for (int j = 0; j < n; j++) {
                    float v = buffer[j];
                    int bucket = (absBits(v) >>> shift) & mask;
                    if (bucket == targetBucket) {
                        buffer[out++] = v;
                    }
                }
            }

            n = out;
            assert n == targetCount : "Expected " + targetCount + " candidates, found " + n;

            // A lone candidate is the answer, whether the two ranks are equal or not.
            if (n == 1) {
                return buffer[0];
            }
        }

        // After three passes all remaining candidates share the same magnitude bits.
        return source ? data[0] : buffer[0];
    }

    /**
     * Returns the average of the largest-magnitude value in loBucket and the smallest-magnitude
     * value in hiBucket, which are the two middle ranks when only empty buckets lie between them.
     */
    private float resolveSplit(float[] data, boolean source, int n, int shift, int mask, int loBucket, int hiBucket) {
        int loBest = 0;
        int hiBest = Integer.MAX_VALUE;
        float loValue = 0.0F;
        float hiValue = 0.0F;
        boolean hasLo = false;
        boolean hasHi = false;

        if (source) {
            for (int j = 0; j < n; j++) {
                float v = data[j];
                int code = absBits(v);
                int bucket = (code >>> shift) & mask;

                if (bucket == loBucket) {
                    if (!hasLo || code > loBest) {
                        loBest = code;
                        loValue = v;
                        hasLo = true;
                    }
                } else if (bucket == hiBucket) {
                    if (!hasHi || code < hiBest) {
                        hiBest = code;
                        hiValue = v;
                        hasHi = true;
                    }
                }
            }
        } else {
            for (int j = 0; j < n; j++) {
                float v = buffer[j];
                int code = absBits(v);
                int bucket = (code >>> shift) & mask;

                if (bucket == loBucket) {
                    if (!hasLo || code > loBest) {
                        loBest = code;
                        loValue = v;
                        hasLo = true;
                    }
                } else if (bucket == hiBucket) {
                    if (!hasHi || code < hiBest) {
                        hiBest = code;
                        hiValue = v;
                        hasHi = true;
                    }
                }
            }
        }

        if (!hasLo || !hasHi) {
            throw new AssertionError("Could not resolve split median buckets");
        }

        return average(loValue, hiValue);
    }

    /**
     * Copies the candidates into buffer if they still sit in data, sorts them by magnitude and
     * reads ranks lo and hi, leaving data unchanged.
     */
    private float selectWithRadix(float[] data,
                                  boolean source,
                                  int n,
                                  int lo,
                                  int hi
    ) {
        if (source) {
            System.arraycopy(data, 0, buffer, 0, n);
        }

        insertionSort(buffer, n);

        float loValue = buffer[lo];
        if (lo == hi) {
            return loValue;
        }
        return average(loValue, buffer[hi]);
    }

    /**
     * Insertion sort by sign-cleared bits, so values sort by absolute value and equal magnitudes
     * keep their order.
     */
    private static void insertionSort(float[] values, int count) {
        for (int i = 1; i < count; i++) {
            float key = values[i];
            int keyCode = absBits(key);

            int j = i - 1;
            while (j >= 0 && absBits(values[j]) > keyCode) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = key;
        }
    }

    /**
     * For non-NaN floats the sign-cleared raw bits, compared as integers, order the same way as
     * absolute values; -2.0f and 2.0f give the same code.
     */
    private static int absBits(float value) {
        return Float.floatToRawIntBits(value) & Integer.MAX_VALUE;
    }

    private static float average(float a, float b) {
        return (a + b)*0.5f;
    }

    /**
     * Example: maximumLength 1000 picks (12, 10, 10), 5000 picks (13, 10, 9) and 20000 picks (14,
     * 9, 9); each adds up to 32 bits, so all magnitude bits are covered.
     */
    private RadixLayout layoutFor(int count) {
        if (count < USE_13_BIT_THRESHOLD) {
            return smallLayout;
        }
        if (count < USE_14_BIT_THRESHOLD) {
            return mediumLayout;
        }
        return largeLayout;
    }
}
