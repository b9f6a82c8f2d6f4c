/*
 * Computes powers as exp(log(base) * exponent), so a negative base yields NaN.
 */
package com.dalrivio.tools;

public class PowerUtil {
	
	public static double pow(double base, double exponent) {
		return Math.exp(Math.log(base) * exponent);
	}
	
	public static float pow(float base, float exponent) {
		return (float) Math.exp(Math.log(base) * exponent);
	}
}
