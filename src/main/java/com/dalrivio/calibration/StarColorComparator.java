package com.dalrivio.calibration;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders star colours ({red, green, blue}) channel by channel, so a star found in two
 * overlapping area select boxes is kept once by the calibration task's sorted set.
 */
class StarColorComparator implements Comparator<double[]> {

	StarColorComparator(CalibrateStarColorsTask task) {
		Objects.requireNonNull(task);
	}

	@Override
	public int compare(double[] a, double[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int c = Double.compare(a[i], b[i]);
			if (c != 0) return c;
		}
		return Integer.compare(a.length, b.length);
	}
}
