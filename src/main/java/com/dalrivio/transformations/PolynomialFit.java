package com.dalrivio.transformations;

import org.ejml.simple.SimpleMatrix;

/**
 * Two-dimensional polynomial mappings. A coefficient vector holds the degree, then the x
 * coefficients, then the y coefficients, over the terms x^i * y^j with i + j <= degree, ordered
 * by total degree and then by falling power of x.
 */
public final class PolynomialFit {

    /** The identity mapping of degree 1. */
    public static final double[] defaultOffset = {1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};

    private PolynomialFit() {
    }

    private static int termCount(int degree) {
        return (degree + 1) * (degree + 2) / 2;
    }

    private static void terms(int degree, double x, double y, double[] terms) {
        int t = 0;
        for (int d = 0; d <= degree; d++) {
            for (int i = d; i >= 0; i--) {
                terms[t++] = Math.pow(x, i) * Math.pow(y, d - i);
            }
        }
    }

    /**
     * Least-squares fit of the polynomial that maps each source point onto its target point. The
     * degree name starts with its digit ("2nd degree", "4th degree"); "affine degree" is 1.
     */
    public static double[] fitPolynomial(double[][] source, double[][] target, String degreeName) {
        int degree = Character.isDigit(degreeName.charAt(0)) ? degreeName.charAt(0) - '0' : 1;
        int count = termCount(degree);
        SimpleMatrix a = new SimpleMatrix(source.length, count);
        SimpleMatrix bx = new SimpleMatrix(source.length, 1);
        SimpleMatrix by = new SimpleMatrix(source.length, 1);
        double[] row = new double[count];
        for (int p = 0; p < source.length; p++) {
            terms(degree, source[p][0], source[p][1], row);
            for (int t = 0; t < count; t++) {
                a.set(p, t, row[t]);
            }
            bx.set(p, 0, target[p][0]);
            by.set(p, 0, target[p][1]);
        }
        SimpleMatrix cx = a.solve(bx);
        SimpleMatrix cy = a.solve(by);
        double[] coefficients = new double[1 + 2 * count];
        coefficients[0] = degree;
        for (int t = 0; t < count; t++) {
            coefficients[1 + t] = cx.get(t, 0);
            coefficients[1 + count + t] = cy.get(t, 0);
        }
        return coefficients;
    }

    /** Maps the point src into dst. */
    public static void transform(double[] coefficients, double[] src, double[] dst) {
        int degree = (int) coefficients[0];
        int count = termCount(degree);
        double[] row = new double[count];
        terms(degree, src[0], src[1], row);
        double x = 0.0, y = 0.0;
        for (int t = 0; t < count; t++) {
            x += coefficients[1 + t] * row[t];
            y += coefficients[1 + count + t] * row[t];
        }
        dst[0] = x;
        dst[1] = y;
    }

    /** Maps every point of source into the matching row of target. */
    public static void applyPolynomial(double[] coefficients, double[][] source, double[][] target) {
        for (int p = 0; p < source.length; p++) {
            transform(coefficients, source[p], target[p]);
        }
    }
}
