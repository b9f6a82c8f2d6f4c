package com.dalrivio.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes numbers in a column of fixed width for the console reports: as many decimals as fit,
 * padded with spaces on the right.
 */
public class NumberFormatter {

	private NumberFormatter() {
	}

	public static String format(double value, int width) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return pad(String.valueOf(value), width);
		}
		String plain = new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).toPlainString();
		int decimals = width - plain.length() - 1;
		String text = decimals > 0
				? new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString()
				: plain;
		if (text.length() > width && decimals > 0) {
			text = new BigDecimal(value).setScale(decimals - 1, RoundingMode.HALF_UP).toPlainString();
		}
		return pad(text, width);
	}

	private static String pad(String text, int width) {
		StringBuilder builder = new StringBuilder(text);
		while (builder.length() < width) {
			builder.append(' ');
		}
		return builder.toString();
	}
}
