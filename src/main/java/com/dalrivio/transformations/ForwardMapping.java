package com.dalrivio.transformations;

/**
 * The factory's scaling step leaves any dst coordinate equal to Double.NEGATIVE_INFINITY
 * untouched.
 */
public interface ForwardMapping {
    /**
     * Apply transformation from src point to dst point.
     * @param src input point
     * @param dst receives the result
     */
    void apply(double[] src, double[] dst);
}
