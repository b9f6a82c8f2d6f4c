/*
 * Exponentiation for double and float that returns the base unchanged for an exponent of exactly
 * 1; otherwise a negative base yields NaN.
 */
package com.dalrivio.tools;

/**
 * Power computed as exp(log(base) * exponent).
 */
public class PowerUtil {
	public static double power(double base, double exponent){
		return (exponent == 1) ? base : Math.exp(Math.log(base) * exponent);
	}
	public static float powerFloat(float base, float exponent){
		return (exponent == 1) ? base : (float)Math.exp(Math.log(base) * exponent);
	}
}
