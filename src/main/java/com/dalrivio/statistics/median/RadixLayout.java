/*
 * Holds the shifts, masks and bucket counts for reading a 32-bit key as high, mid and low digits;
 * for (12, 10, 10) the high digit is bits 20 to 31 with 4096 buckets, the mid digit starts at bit
 * 10 and the low at bit 0.
 */
package com.dalrivio.statistics.median;

final class RadixLayout {
    final int spanBits;
    final int lowBits;
    final int baseShift;
    final int highMask;
    final int midMask;
    final int lowMask;
    final int highBuckets;
    final int midBuckets;
    final int lowBuckets;
    RadixLayout(int highBits, int midBits, int lowBits) {
        this.baseShift = 0;
        this.lowBits = lowBits;
        this.spanBits = midBits + lowBits;
        this.highMask = (1 << highBits) - 1;
        this.midMask = (1 << midBits) - 1;
        this.lowMask = (1 << lowBits) - 1;
        this.highBuckets = 1 << highBits;
        this.midBuckets = 1 << midBits;
        this.lowBuckets = 1 << lowBits;
    }
}
