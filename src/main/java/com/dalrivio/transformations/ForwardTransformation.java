package com.dalrivio.transformations;

/**
 * The mapping built by TransformationBuilder.buildInverseMapping; callers hold it as a
 * Transformation or an InverseTransformation as well.
 */
@FunctionalInterface
public interface ForwardTransformation extends Transformation, InverseTransformation {
    @Override
    void apply(double[] src, double[] dst);
}
