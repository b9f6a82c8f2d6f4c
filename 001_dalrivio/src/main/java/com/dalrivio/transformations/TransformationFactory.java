/*
 * Turns a parameter bundle and a projection name into per-point forward and inverse mapping
 * lambdas. Each factory parses the transformation type from the bundle and the projection from its
 * name, then copies the matrices and coefficients it needs into local doubles. It returns a lambda
 * that chains radial distortion, a homography, a polynomial or a calibrated projection in a fixed
 * order. Forward and inverse chains run their stages in mirrored order and read different halves
 * of the radial coefficient array. Scratch arrays from the caller are captured by the lambdas, so
 * their contents change whenever a mapping runs.
 */
package com.dalrivio.transformations;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.projections.BraunProjection;
import com.dalrivio.projections.CylindricalProjection;
import com.dalrivio.projections.GallProjection;
import com.dalrivio.projections.HammerAitoffProjection;
import com.dalrivio.projections.MillerProjection;
import com.dalrivio.projections.OrthographicProjection;
import com.dalrivio.projections.PolynomialProjection;
import com.dalrivio.projections.ProjectiveWarp;
import com.dalrivio.projections.RadialProjection;
import com.dalrivio.projections.SinusoidalProjection;
import com.dalrivio.projections.StereographicProjection;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

/**
 * Holds only static members, so no state is kept between factory calls beyond what each returned
 * lambda captures.
 */
public class TransformationFactory {
    //=== Axis‑swap ===
    //maps (x,y,z) to (y,-z,x)
    public static final double[][] axisSwapMatrix = {
            {0, 1, 0},
            {0, 0, -1},
            {1, 0, 0}
    };

    //=== Convenience for the enums ===
    public static TransformationType parseTransformationType(String name) {
        // Matching is exact and case-sensitive on the whole string, so "Pol" or "pol " throws
        // IllegalArgumentException, and a null name makes the String switch throw
        // NullPointerException. For example, "pol" yields POLYNOMIAL, and the radial variants need
        // the full multi-word key shown.
        return switch (name) {
            case "projective" -> TransformationType.PROJECTIVE;
            case "projective radialUndistortion undistortionTransformation" -> TransformationType.PROJECTIVE_RADIAL;
            case "calibratedProjective radialUndistortion undistortionTransformation" ->
                    TransformationType.CALIBRATED_PROJECTIVE_RADIAL;
            case "pol" -> TransformationType.POLYNOMIAL;
            case "pol radialUndistortion undistortionTransformation" -> TransformationType.POLYNOMIAL_RADIAL;
            case "radialUndistortion" -> TransformationType.RADIAL_ONLY;
            default -> throw new IllegalArgumentException("Unknown transformation type: " + name);
        };
    }

    /**
     * Uses the same exact matching as the transformation names, and the spaces, hyphen and slash
     * are part of each key. "Miller cylindrical" is accepted, but "Miller Cylindrical" throws.
     */
    public static ProjectionType parseProjectionType(String name) {
        return switch (name) {

            case "Gnomonic/Rectilinear" -> ProjectionType.RECTILINEAR;
            case "Equirectangular" -> ProjectionType.EQUIRECTANGULAR;
            case "Mercator" -> ProjectionType.MERCATOR;
            case "Hammer-Aitoff" -> ProjectionType.HAMMER_AITOFF;
            case "Sinusoidal" -> ProjectionType.SINUSOIDAL;
            case "Miller cylindrical" -> ProjectionType.MILLER_CYLINDRICAL;
            case "Cylindrical" -> ProjectionType.CYLINDRICAL;
            case "Stereographic" -> ProjectionType.STEREOGRAPHIC;
            case "Orthographic" -> ProjectionType.ORTHOGRAPHIC;
            case "Gall stereographic" -> ProjectionType.GALL_STEREOGRAPHIC;
            case "Braun stereographic" -> ProjectionType.BRAUN_STEREOGRAPHIC;
            default -> throw new IllegalArgumentException("Unknown transformation type: " + name);
        };
    }

    //=== Forward factory ===
    public static ForwardMapping createForwardTransform(
            Object[] params,
            String projectionName,
            double[][] leftSideMatrix,
            double[] outVec,
            boolean applyOffset,
            boolean applyScale,
            double scaleFactor,
            double scaleOffX,
            double scaleOffY
    ) {
        // Both names are parsed before any array is read, so an unknown type or projection fails
        // here even when the bundle's arrays are well formed.
        TransformationType type = parseTransformationType(TransformationNames.getTransformationName(params));
        ProjectionType proj = parseProjectionType(projectionName);

        //grab everything from Object[]
        double[][] hom = TransformationNames.getHomography(params);
        // Every array is fetched whatever the type is. The 3x3 homography and the first 12 radial
        // entries are indexed below unconditionally, so the bundle must hold them even when only
        // the polynomial is used.
        double[] poly = TransformationNames.getPolynomialCoefficients(params);
        double[] uDistCoeff = TransformationNames.getRadialCoefficients(params);
        double[][] matrixA =TransformationNames.getForwardMatrixA(params);
        double[][] matrixC = TransformationNames.getForwardMatrixC(params);
        double[][] matrixB = TransformationNames.getMatrixB(params);
        double focal = TransformationNames.getFocal(params);

        //precompute
        double h00 = hom[0][0], h01 = hom[0][1], h02 = hom[0][2];
        // The entries are copied into locals so each lambda captures plain doubles and does not
        // re-index the arrays on every point.
        double h10 = hom[1][0], h11 = hom[1][1], h12 = hom[1][2];
        double h20 = hom[2][0], h21 = hom[2][1], h22 = hom[2][2];
        double l00 = leftSideMatrix[0][0], l01 = leftSideMatrix[0][1], l02 = leftSideMatrix[0][2];
        // Only the first two rows of leftSideMatrix reach the homography cases, while the
        // calibrated case uses the whole matrix as k.
        double l10 = leftSideMatrix[1][0], l11 = leftSideMatrix[1][1], l12 = leftSideMatrix[1][2];
        //grab the radial coefficients from uDistCoeff
        double k1 = uDistCoeff[0], k2 = uDistCoeff[1], p1 = uDistCoeff[2], p2 = uDistCoeff[3];
        // Indices 0 to 11 hold the set used by this factory, and the inverse factory reads the
        // same layout from 12 to 23. The array therefore needs at least 12 entries here and 24 for
        // inverse use.
        double k3 = uDistCoeff[4], k4 = uDistCoeff[5], k5 = uDistCoeff[6], k6 = uDistCoeff[7];
        double cx =uDistCoeff[8], cy = uDistCoeff[9], b1 = uDistCoeff[10], b2 = uDistCoeff[11];

        // Each case only builds a lambda; no point is mapped until apply is called.
        return switch (type) {
            case PROJECTIVE -> (src, dst) -> {
                HomographyEstimator.forward(
                        h00,h01,h02,h10,h11,h12,h20,h21,h22,
                        src,
                        dst,
                        l00,l01,l02,l10,l11,l12);
                // The scaling step is the same after every forward chain: x' = scaleFactor * (x -
                // scaleOffX). With a factor of 2 and an offset of 10, an x of 15 becomes 10.
                if (applyScale) {
                    // A coordinate equal to negative infinity is left unchanged so the marker
                    // survives. Without this check, a zero factor would turn it into NaN and a
                    // negative factor would turn it into positive infinity.
                    if (dst[0] != Double.NEGATIVE_INFINITY) {
                        dst[0] = scaleFactor * (dst[0] - scaleOffX);
                    }
                    if (dst[1] != Double.NEGATIVE_INFINITY) {
                        dst[1] = scaleFactor * (dst[1] - scaleOffY);
                    }
                }
            };
            case PROJECTIVE_RADIAL -> (src, dst) -> {
                // Distortion runs first and writes into outVec, and the homography then reads that
                // buffer. After each call, outVec holds the distorted intermediate point.
                RadialDistortionMath.distortPoint(
                        k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2,src,outVec);
                HomographyEstimator.forward(
                        h00,h01,h02,h10,h11,h12,h20,h21,h22,
                        outVec,
                        dst,
                        l00,l01,l02,l10,l11,l12);
                if (applyScale) {
                    if (dst[0] != Double.NEGATIVE_INFINITY) {
                        dst[0] = scaleFactor * (dst[0] - scaleOffX);
                    }
                    if (dst[1] != Double.NEGATIVE_INFINITY) {
                        dst[1] = scaleFactor * (dst[1] - scaleOffY);
                    }
                }
            };
            case CALIBRATED_PROJECTIVE_RADIAL -> {
                // The projection lambda is built once, outside the returned lambda, so its matrix
                // products are computed per factory call and not per point.
                ForwardMapping projForward = createProjectionForward(
                        proj,matrixA,matrixB,matrixC,focal,leftSideMatrix,outVec, applyOffset);
                yield (src, dst) -> {
                     RadialDistortionMath.distortPoint(
                             k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, src, outVec);
                    // The order is distortion, then projection, then scaling. Scaling therefore
                    // acts on projected coordinates only.
                    projForward.apply(outVec, dst);
                    if (applyScale) {
                        if (dst[0] != Double.NEGATIVE_INFINITY) {
                            dst[0] = scaleFactor * (dst[0] - scaleOffX);
                        }
                        if (dst[1] != Double.NEGATIVE_INFINITY) {
                            dst[1] = scaleFactor * (dst[1] - scaleOffY);
                        }
                    }
                };
            }
            // There is no distortion stage here, and the polynomial is evaluated on the raw source
            // point.
            case POLYNOMIAL -> (src, dst) -> {
                ArrayTransform.evaluate(poly, src, dst);
                if (applyScale) {
                    if (dst[0] != Double.NEGATIVE_INFINITY) {
                        dst[0] = scaleFactor * (dst[0] - scaleOffX);
                    }
                    if (dst[1] != Double.NEGATIVE_INFINITY) {
                        dst[1] = scaleFactor * (dst[1] - scaleOffY);
                    }
                }
            };
            // Distortion comes before the polynomial here. The inverse factory runs the same two
            // stages in the opposite order, using the second coefficient set.
            case POLYNOMIAL_RADIAL -> (src, dst) -> {
                RadialDistortionMath.distortPoint(
                        k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, src, outVec);
                ArrayTransform.evaluate(
                        poly, outVec, dst);
                if (applyScale) {
                    if (dst[0] != Double.NEGATIVE_INFINITY) {
                        dst[0] = scaleFactor * (dst[0] - scaleOffX);
                    }
                    if (dst[1] != Double.NEGATIVE_INFINITY) {
                        dst[1] = scaleFactor * (dst[1] - scaleOffY);
                    }
                }
            };
            // Distortion writes straight into dst, so the scaling below works on it in place.
            case RADIAL_ONLY -> (src, dst) -> {
                RadialDistortionMath.distortPoint(
                        k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, src, dst);
                if (applyScale) {
                    if (dst[0] != Double.NEGATIVE_INFINITY) {
                        dst[0] = scaleFactor * (dst[0] - scaleOffX);
                    }
                    if (dst[1] != Double.NEGATIVE_INFINITY) {
                        dst[1] = scaleFactor * (dst[1] - scaleOffY);
                    }
                }
            };
            // Every TransformationType constant has a case above, so this branch is reached only
            // for a constant added without one.
            default -> throw new IllegalArgumentException("Unsupported transformation");
        };
    }

    //builds the forward mapping of the given projection; alpha is scaled from radians to degrees
    private static ForwardMapping createProjectionForward(
            ProjectionType proj, double[][] matrixA, double[][] matrixB, double[][] matrixC,
            double alpha, double[][] k, double[] tempStorage, boolean debug
    ) {
        //D = k * B * A
        double[][] matrixD = MatrixOps.multiply(k, MatrixOps.multiply(matrixB, matrixA));
        // D = k·B·A is the single matrix given to every projection except RECTILINEAR, which takes
        // A, k·B and C separately.
        double d11 = matrixD[0][0], d12 = matrixD[0][1], d13 = matrixD[0][2];
        double d21 = matrixD[1][0], d22 = matrixD[1][1], d23 = matrixD[1][2];
        double d31 = matrixD[2][0], d32 = matrixD[2][1], d33 = matrixD[2][2];
        //precompute a11,a12,..,c23
        double a11 = matrixA[0][0], a12 = matrixA[0][1], a13 = matrixA[0][2];
        double a21 = matrixA[1][0], a22 = matrixA[1][1], a23 = matrixA[1][2];
        double c11 = matrixC[0][0], c12 = matrixC[0][1], c13 = matrixC[0][2];
        double c21 = matrixC[1][0], c22 = matrixC[1][1], c23 = matrixC[1][2];
        //D = k * B;
        matrixD = MatrixOps.multiply(k, matrixB);
        // matrixD now holds k·B. This reuse is harmless because the first product was already
        // copied into d11 to d33.
        double e11 = matrixD[0][0], e12 = matrixD[0][1], e13 = matrixD[0][2];
        double e21 = matrixD[1][0], e22 = matrixD[1][1], e23 = matrixD[1][2];
        double e31 = matrixD[2][0], e32 = matrixD[2][1], e33 = matrixD[2][2];
        // An alpha of 1 gives f ≈ 57.2958. The inverse factory computes π/180/alpha, so the
        // forward and inverse f multiply to exactly 1 in real arithmetic.
        double f = 57.29577951308232 * alpha;
        // Each returned lambda captures only the copied doubles, f, tempStorage and debug, so the
        // matrices passed in are not read again after this point.
        return switch (proj) {
            // Rectilinear is the only case given the first two rows of A and C plus all of k·B,
            // and it takes no f.
            case RECTILINEAR -> (src, dst) -> ProjectiveWarp.forward(
                    a11, a12, a13, a21, a22, a23, e11, e12, e13, e21, e22, e23, e31, e32, e33,
                    c11, c12, c13, c21, c22, c23, src, dst, debug);
            // Besides rectilinear, only the cylindrical and orthographic forwards receive the
            // debug flag.
            case CYLINDRICAL -> (src, dst) -> CylindricalProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage, debug);
            case STEREOGRAPHIC -> (src, dst) -> StereographicProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case ORTHOGRAPHIC -> (src, dst) -> OrthographicProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage, debug);
            // EQUIRECTANGULAR dispatches to PolynomialProjection, and MERCATOR dispatches to
            // RadialProjection. createProjectionInverse keeps the same pairing.
            case EQUIRECTANGULAR -> (src, dst) -> PolynomialProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case SINUSOIDAL -> (src, dst) -> SinusoidalProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case HAMMER_AITOFF -> (src, dst) -> HammerAitoffProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case MERCATOR -> (src, dst) -> RadialProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case GALL_STEREOGRAPHIC -> (src, dst) -> GallProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case MILLER_CYLINDRICAL -> (src, dst) -> MillerProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case BRAUN_STEREOGRAPHIC -> (src, dst) -> BraunProjection.forward(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            default -> throw new IllegalArgumentException("Unsupported projection");
        };
    }

    //=== Inverse factory ===
    public static InverseMapping createInverseTransform(
            Object[] params,
            String projectionName,
            double[] range,
            double[][] k,
            double[] tempStorage
    ) {
        // Parsing matches the forward factory. This factory takes the inverse A and C matrices but
        // shares B and the focal value with the forward path.
        TransformationType type = parseTransformationType(TransformationNames.getTransformationName(params));
        ProjectionType proj = parseProjectionType(projectionName);

        //grab everything from Object[]
        double[][] hom = TransformationNames.getHomography(params);
        double[] poly = TransformationNames.getPolynomialCoefficients(params);
        double[] uDistCoeff = TransformationNames.getRadialCoefficients(params);
        double[][] matrixA =TransformationNames.getInverseMatrixA(params);
        double[][] matrixB = TransformationNames.getMatrixB(params);
        double[][] matrixC =  TransformationNames.getInverseMatrixC(params);
        double focal = TransformationNames.getFocal(params);

        //precompute
        double h00 = hom[0][0], h01 = hom[0][1], h02 = hom[0][2];
        double h10 = hom[1][0], h11 = hom[1][1], h12 = hom[1][2];
        double h20 = hom[2][0], h21 = hom[2][1], h22 = hom[2][2];
        // Only rows 0 and 1 of k reach the homography inverse, while the calibrated case passes
        // the whole k on.
        double k00 = k[0][0], k01 = k[0][1], k02 = k[0][2];
        double k10 = k[1][0], k11 = k[1][1], k12 = k[1][2];
        //grab the inverse radial coefficients from uDistCoeff
        double k1 = uDistCoeff[12], k2 = uDistCoeff[13], p1 = uDistCoeff[14], p2 = uDistCoeff[15];
        // Entries 12 to 23 form the second coefficient set, in the same order as entries 0 to 11
        // in the forward factory.
        double k3 = uDistCoeff[16], k4 = uDistCoeff[17], k5 = uDistCoeff[18], k6 = uDistCoeff[19];
        double cx =uDistCoeff[20], cy = uDistCoeff[21], b1 = uDistCoeff[22], b2 = uDistCoeff[23];
        // Bounds are read from range in the order minX, maxX, minY, maxY.
        double minX, maxX, minY, maxY;
        // A non-null range needs at least four entries.
        if (range != null) {
            minX = range[0];
            maxX = range[1];
            minY = range[2];
            maxY = range[3];
        } else {
            // A null range becomes infinite bounds, so no finite limit reaches the bounded
            // distortion.
            minX = Double.NEGATIVE_INFINITY;
            maxX = Double.POSITIVE_INFINITY;
            minY = Double.NEGATIVE_INFINITY;
            maxY = Double.POSITIVE_INFINITY;
        }
        // Unlike the forward factory, no case here applies scaleFactor or the scale offsets.
        return switch (type) {
            case PROJECTIVE -> (src, dst) -> HomographyEstimator.inverse(
                    h00, h01, h02, h10, h11, h12, h20, h21, h22,
                    src,
                    dst,
                    k00, k01, k02, k10, k11, k12);
            // Stages run in the reverse of the forward order. The homography inverse writes into
            // tempStorage, and the bounded distortion then reads tempStorage and writes dst.
            case PROJECTIVE_RADIAL -> (src, dst) -> {
                HomographyEstimator.inverse(
                        h00, h01, h02, h10, h11, h12, h20, h21, h22,
                        src,
                        tempStorage,
                        k00, k01, k02, k10, k11, k12);
                RadialDistortionMath.distortPointBounded(
                        k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, tempStorage,  minX,maxX,minY,maxY, dst);
            };
            // As in the forward factory, the projection lambda is built once here and not rebuilt
            // per point.
            case CALIBRATED_PROJECTIVE_RADIAL -> {
                InverseMapping projInverse = createProjectionInverse(
                        proj, matrixA,matrixB,matrixC,focal,k,tempStorage);
                yield (src, dst) -> {
                    // The projection writes its intermediate point into tempStorage, which the
                    // bounded distortion reads next.
                    projInverse.apply(src, tempStorage);
                    RadialDistortionMath.distortPointBounded(
                            k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, tempStorage,  minX,maxX,minY,maxY, dst);
                };
            }
            // This case has no distortion stage; the polynomial maps src straight into dst.
            case POLYNOMIAL -> (src, dst) -> ArrayTransform.evaluate(
                    poly, src, dst);
            // The polynomial runs first into tempStorage, mirroring the forward order where
            // distortion comes first.
            case POLYNOMIAL_RADIAL -> (src, dst) -> {
                ArrayTransform.evaluate(
                        poly, src, tempStorage);
                RadialDistortionMath.distortPointBounded(
                        k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, tempStorage,  minX,maxX,minY,maxY, dst);
            };
            // Distortion is the only stage and reads src directly, so tempStorage is not touched
            // in this case.
            case RADIAL_ONLY -> (src, dst) -> RadialDistortionMath.distortPointBounded(
                    k1,k2,p1,p2,k3,k4,k5,k6,cx,cy,b1,b2, src, minX,maxX,minY,maxY, dst);
            default -> throw new IllegalArgumentException("Unsupported transformation");
        };
    }

    /**
     * Builds the inverse counterpart of createProjectionForward. The matrix product runs in the
     * opposite order, and the axis swap is the rightmost factor.
     */
    private static InverseMapping createProjectionInverse(
            ProjectionType proj, double[][] matrixA, double[][] matrixB, double[][] matrixC,
            double alpha, double[][] k, double[] tempStorage
    ) {
        //D = a * B * k * axisSwapMatrix;
        double[][] matrixD = MatrixOps.multiply(
                MatrixOps.multiply(matrixA, MatrixOps.multiply(matrixB, k)), axisSwapMatrix
        );
        // Because axisSwapMatrix is the rightmost factor, in a product D·v it acts on v first,
        // sending (x,y,z) to (y,-z,x) before B, k and A apply.
        double d11 = matrixD[0][0], d12 = matrixD[0][1], d13 = matrixD[0][2];
        double d21 = matrixD[1][0], d22 = matrixD[1][1], d23 = matrixD[1][2];
        double d31 = matrixD[2][0], d32 = matrixD[2][1], d33 = matrixD[2][2];
        //precompute e11,e12,..,c23
        matrixD = MatrixOps.multiply(matrixB, k);
        // matrixD now holds B·k, which only the rectilinear inverse uses, alongside A and C.
        double e11 = matrixD[0][0], e12 = matrixD[0][1], e13 = matrixD[0][2];
        double e21 = matrixD[1][0], e22 = matrixD[1][1], e23 = matrixD[1][2];
        double e31 = matrixD[2][0], e32 = matrixD[2][1], e33 = matrixD[2][2];
        double a11 = matrixA[0][0], a12 = matrixA[0][1], a13 = matrixA[0][2];
        double a21 = matrixA[1][0], a22 = matrixA[1][1], a23 = matrixA[1][2];
        double c11 = matrixC[0][0], c12 = matrixC[0][1], c13 = matrixC[0][2];
        double c21 = matrixC[1][0], c22 = matrixC[1][1], c23 = matrixC[1][2];
        // For alpha 1, f = π/180 ≈ 0.017453. This is the reciprocal of the forward factory's f.
        double f = Math.PI / 180.0 / alpha;
        return switch (proj) {
            // As in the forward case, rectilinear uses A, B·k and C instead of D and f.
            case RECTILINEAR -> (src, dst) -> ProjectiveWarp.inverse(
                    a11, a12, a13, a21, a22, a23, e11, e12, e13, e21, e22, e23, e31, e32, e33,
                    c11, c12, c13, c21, c22, c23, src, dst);
            // The remaining projections share one argument layout, and none of the inverses takes
            // a debug flag.
            case CYLINDRICAL -> (src, dst) -> CylindricalProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case STEREOGRAPHIC -> (src, dst) -> StereographicProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case ORTHOGRAPHIC -> (src, dst) -> OrthographicProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case EQUIRECTANGULAR -> (src, dst) -> PolynomialProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case SINUSOIDAL -> (src, dst) -> SinusoidalProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case HAMMER_AITOFF -> (src, dst) -> HammerAitoffProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case MERCATOR -> (src, dst) -> RadialProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case GALL_STEREOGRAPHIC -> (src, dst) -> GallProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case MILLER_CYLINDRICAL -> (src, dst) -> MillerProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            case BRAUN_STEREOGRAPHIC -> (src, dst) -> BraunProjection.inverse(
                    d11, d12, d13, d21, d22, d23, d31, d32, d33, f, src, dst, tempStorage);
            default -> throw new IllegalArgumentException("Unsupported projection");
        };
    }
}
