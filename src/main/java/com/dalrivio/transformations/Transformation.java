package com.dalrivio.transformations;

/**
 * A point mapping built by TransformationBuilder.buildForwardMapping.
 */
@FunctionalInterface
public interface Transformation {
    /**
     * Map one point.
     * @param src input point
     * @param dst receives the result
     */
    void apply(double[] src, double[] dst);
}
