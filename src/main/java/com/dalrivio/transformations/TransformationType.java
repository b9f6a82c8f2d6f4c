/*
 * Kinds of per-point stage chains the mapping factories can build.
 */
package com.dalrivio.transformations;

public enum TransformationType {
    PROJECTIVE,
    PROJECTIVE_RADIAL,
    CALIBRATED_PROJECTIVE_RADIAL,
    POLYNOMIAL,
    POLYNOMIAL_RADIAL,
    RADIAL_ONLY
}
