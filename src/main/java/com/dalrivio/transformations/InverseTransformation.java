package com.dalrivio.transformations;

/**
 * A point mapping from the destination back to the source frame.
 */
@FunctionalInterface
public interface InverseTransformation {
    /**
     * Map one point.
     * @param dst input point
     * @param src receives the result
     */
    void apply(double[] dst, double[] src);
}
