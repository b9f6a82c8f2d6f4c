/*
 * Computes the median of the first length values by sorting them with a FloatBlockSort built over
 * the constructor's array, whose length must equal maximumLength.
 */
package com.dalrivio.statistics.median;

import com.dalrivio.statistics.sort.FloatBlockSort;

public class MedianCalculator {
	private final float[] values;
	FloatBlockSort sorter;

	public MedianCalculator(int maximumLength, float[] values) {
		this.values = values;
		if ( maximumLength != values.length) {
			throw new IllegalArgumentException("Arrays do not have same size");
		}
		sorter = new FloatBlockSort(maximumLength, this.values);
	}

	public float median(int length, float[] values) {
		int count = length;
		sorter.sort(values, count);
		if (count > 2) {
			if ((count & 1) == 0) {
				// Example: count 4 gives index 1, averaging values[1] and values[2]; count 5 uses
				// values[2].
				count = (count - 1) /2;
				return (values[count] + values[count + 1])/2.0f;
			}
			return values[(count - 1) /2];
		}
		if (count == 2) {
			return (values[0] + values[1])/2.0f;
		}
		if (count == 1) {
			return values[0];
		}
		// A count of zero or less yields 0.
		return 0.0f;
	}
}
