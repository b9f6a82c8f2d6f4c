package com.dalrivio.transformations;

/**
 * Inverses built by TransformationFactory apply no scaling, unlike the forward mappings.
 */
public interface InverseMapping {
    /**
     * Apply transformation from dst to src.
     * @param dst input point
     * @param src receives the result
     */
    void apply(double[] dst, double[] src);
}
