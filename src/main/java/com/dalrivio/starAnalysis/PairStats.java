/*
 * Averages the first two elements of a pair, and scales their ratio by three divided by that
 * average.
 */
package com.dalrivio.starAnalysis;

public class PairStats {
	
	public static float average(float[] values) {
		return (values[0] + values[1]) / 2f;
	}
	
	public static float average(double[] values) {
		return (float) ((values[0] + values[1]) / 2.0);
	}

	/**
	 * For {2, 1}: ratio 2, average 1.5, so the result is 2 × 3 / 1.5 = 4.
	 */
	public static float normalizedRatio(float[] values) {
		return (values[0] / values[1]) * (3f / average(values));
	}

	public static float normalizedRatio(double[] values) {
		return (float) ((values[0] / values[1]) * (3.0 / ((values[0] + values[1]) / 2.0)));
	}
}
