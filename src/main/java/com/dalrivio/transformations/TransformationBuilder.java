/*
 * Turns a parameter array plus a transformation label and a projection label into point-mapping
 * closures, one forward and one inverse. Both public builders parse the two labels first. They
 * then copy every matrix entry and radial coefficient they might need into local doubles and
 * switch on the transformation type to a private builder that returns a ForwardMapping or
 * InverseMapping lambda. Forward closures run the radial distortion step, when there is one,
 * before the homography, projection or polynomial, and may then shift and scale the result.
 * Inverse closures run the geometric step first and the bounded radial step last. Two-step
 * closures write their intermediate point into the caller's tmp array, so mappings sharing one tmp
 * must not run at the same time.
 */
package com.dalrivio.transformations;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.projections.BraunStereographicProjection;
import com.dalrivio.projections.CylindricalProjection;
import com.dalrivio.projections.EquirectangularProjection;
import com.dalrivio.projections.GallStereographicProjection;
import com.dalrivio.projections.HammerAitoffProjection;
import com.dalrivio.projections.MercatorProjection;
import com.dalrivio.projections.MillerCylindricalProjection;
import com.dalrivio.projections.OrthographicProjection;
import com.dalrivio.projections.RectilinearProjection;
import com.dalrivio.projections.SinusoidalProjection;
import com.dalrivio.projections.StereographicProjection;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

/**
 * Holds only static factory methods and one constant. Nothing is cached between calls, so each
 * build recomputes its matrix products and captures fresh copies of the scalar parameters.
 */
public class TransformationBuilder {

	/**
	 * Maps the exact, case-sensitive label to a TransformationType. Any other spelling, spacing or
	 * casing falls to the default and throws IllegalArgumentException, and a null label makes the
	 * String switch throw NullPointerException. The whole string must match: "radialUndistortion"
	 * alone gives RADIAL_ONLY, while the longer labels ending in the same words give the combined
	 * types.
	 */
	public static TransformationType parseTransformationType(String transformationTypeString) {
		 return switch (transformationTypeString) {
            case "projective" -> TransformationType.PROJECTIVE;
            case "projective radialUndistortion undistortionTransformation" -> TransformationType.PROJECTIVE_RADIAL;
            case "calibratedProjective radialUndistortion undistortionTransformation" -> TransformationType.CALIBRATED_PROJECTIVE_RADIAL;
            case "pol" -> TransformationType.POLYNOMIAL;
            case "pol radialUndistortion undistortionTransformation" -> TransformationType.POLYNOMIAL_RADIAL;
            case "radialUndistortion" -> TransformationType.RADIAL_ONLY;
            default -> throw new IllegalArgumentException("Unknown transformation type: " + transformationTypeString);
        };
	}
	/**
	 * Uses the same exact-match lookup for the projection label; for example
	 * "Gnomonic/Rectilinear" gives RECTILINEAR. Both public builders call it even when the
	 * transformation type never uses a projection, so an unknown projection label throws for every
	 * type.
	 */
	public static ProjectionType parseProjectionType(String projectionTypeString) {
		return switch (projectionTypeString) {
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
			default -> throw new IllegalArgumentException("Unknown transformation type: " + projectionTypeString);
		};		
	}
	
	/**
	 * Used as the right-hand factor of the inverse projection product. For a column vector v it
	 * yields (v[1], -v[2], v[0]). So M times this matrix has as its columns M's third column, M's
	 * first column and M's second column negated.
	 */
	public static final double[][] AXIS_PERMUTATION = {
	        {0.0, 1.0,  0.0},
	        {0.0, 0.0, -1.0},
	        {1.0, 0.0,  0.0}
	    };
	/**
	 * Builds the complete forward mapping.
	 *
	 * @param params Transformation parameters
	 * @param projectionTypeString Projection type string
	 * @param cameraMatrix Camera matrix (3x3)
	 * @param tmp Scratch buffer for intermediate results
	 * @param subtractCenter Flag passed on to the rectilinear, cylindrical and orthographic projections
	 * @param normalizeToUnit Whether to shift the output by the center and scale it
	 * @param invWidth Scale factor applied to the output
	 * @param cx Center x subtracted from the output
	 * @param cy Center y subtracted from the output
	 * @return The forward transformation
	 */
	public static ForwardMapping buildForwardMapping(Object[] params,
	                                                  String projectionTypeString,
	                                                  double[][] cameraMatrix,
	                                                  double[] tmp,
	                                                  boolean subtractCenter,
	                                                  boolean normalizeToUnit,
	                                                  double invWidth,
	                                                  double cx,
	                                                  double cy) {
		
		// Both labels are parsed before any parameter is read, so a bad label fails with
		// IllegalArgumentException before any array is touched.
		TransformationType transformationType = parseTransformationType(TransformationUtils.getTransformationType(params));
		ProjectionType projectionType = parseProjectionType(projectionTypeString);
		
		// Extract parameters
	    double[][] matrix8 = TransformationUtils.getTransformMatrix(params);
	    // Every parameter is pulled out before the switch, whatever the type. So params must
	    // supply a 3x3 transform matrix and at least twelve radial values even for POLYNOMIAL,
	    // which uses neither.
	    double[] vector9 = TransformationUtils.getOffsetVector(params);
	    double[] radialParams = TransformationUtils.getRadialModelParams(params);
	    // Rotation, perspective and resultant come from three separate getters. In this method
	    // they feed only the calibrated branch, through buildProjectionForward.
	    double[][] rotationMatrix = TransformationUtils.getMatrixParam9(params);
	    double[][] perspectiveMatrix = TransformationUtils.getMatrixParam10(params);
	    double[][] resultantMatrix = TransformationUtils.getMatrixParam11(params);
	    // This single scalar only sets the projection scale computed in buildProjectionForward.
	    double projectionParams = TransformationUtils.getScaleParam(params); 
	    
	    // Pre-extract matrix elements
	    double h00 = matrix8[0][0], h01 = matrix8[0][1], h02 = matrix8[0][2];
	    // Homography entries are copied into locals, so the closures capture plain doubles, and
	    // later writes to the params matrix do not change a mapping already built.
	    double h10 = matrix8[1][0], h11 = matrix8[1][1], h12 = matrix8[1][2];
	    double h20 = matrix8[2][0], h21 = matrix8[2][1], h22 = matrix8[2][2];
	    
	    // Only the first two rows of the camera matrix are read for the projective paths. The full
	    // matrix goes to buildProjectionForward.
	    double a00 = cameraMatrix[0][0], a01 = cameraMatrix[0][1], a02 = cameraMatrix[0][2];
	    double a10 = cameraMatrix[1][0], a11 = cameraMatrix[1][1], a12 = cameraMatrix[1][2];
	    
	    // The forward radial set sits at indices 0 to 11, in the order k1, k2, k3, p1, p2, tx, ty,
	    // affA, affB, distCx, distCy, unitScale. The inverse builder reads the matching set from
	    // indices 12 to 23.
	    double k1 = radialParams[0], k2 = radialParams[1], k3 = radialParams[2];
	    double p1 = radialParams[3], p2 = radialParams[4];
	    double tx = radialParams[5], ty = radialParams[6];
	    double affA = radialParams[7], affB = radialParams[8];
	    double distCx = radialParams[9], distCy = radialParams[10];
	    double unitScale = radialParams[11];
	    
	    // Build complete transformation based on type
	    return switch (transformationType) {
	        case PROJECTIVE -> buildProjectiveForward(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                a00, a01, a02, a10, a11, a12,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        case PROJECTIVE_RADIAL -> buildProjectiveRadialForward(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                a00, a01, a02, a10, a11, a12,
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, unitScale, tmp,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        // The projection closure is built eagerly here, so its matrix products are computed
	        // once at build time rather than per point. subtractCenter reaches only the
	        // rectilinear, cylindrical and orthographic variants.
	        case CALIBRATED_PROJECTIVE_RADIAL -> buildCalibratedProjectiveForward(
	                buildProjectionForward(projectionType, rotationMatrix, perspectiveMatrix, resultantMatrix,
	                        projectionParams, cameraMatrix, subtractCenter),
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, unitScale, tmp,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        case POLYNOMIAL -> buildPolynomialForward(
	                vector9,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        case POLYNOMIAL_RADIAL -> buildPolynomialRadialForward(
	                vector9,
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, unitScale, tmp,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        case RADIAL_ONLY -> buildRadialOnlyForward(
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, unitScale,
	                normalizeToUnit, invWidth, cx, cy);
	                
	        // Reached only for a TransformationType constant not handled by the cases above.
	        default -> throw new IllegalArgumentException("Unsupported transformation");
	    };
	}

	// ==================== Forward Mapping Builders ====================

	private static ForwardMapping buildProjectiveForward(
	        double h00, double h01, double h02, double h10, double h11, double h12,
	        double h20, double h21, double h22,
	        double a00, double a01, double a02, double a10, double a11, double a12,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    // Repeats the normalization inline instead of calling finalizeOutput; the arithmetic is
	    // identical.
	    return (src, dst) -> {
	        // A single step maps src straight into dst through the homography composed with the
	        // two camera rows, so no scratch buffer is needed.
	        HomographyEstimator.projectPointComposedInverse(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                src, dst,
	                a00, a01, a02, a10, a11, a12);
	        
	        if (normalizeToUnit) {
	            // Worked example: with cx = 320, invWidth = 1/640 and a mapped x of 480, the
	            // stored value is (480 - 320) / 640 = 0.25. The check runs per axis, so one
	            // coordinate can be normalized while the other stays at negative infinity.
	            if (dst[0] != Double.NEGATIVE_INFINITY) dst[0] = (dst[0] - cx) * invWidth;
	            if (dst[1] != Double.NEGATIVE_INFINITY) dst[1] = (dst[1] - cy) * invWidth;
	        }
	    };
	}

	private static ForwardMapping buildProjectiveRadialForward(
	        double h00, double h01, double h02, double h10, double h11, double h12,
	        double h20, double h21, double h22,
	        double a00, double a01, double a02, double a10, double a11, double a12,
	        double k1, double k2, double k3, double p1, double p2,
	        double tx, double ty, double affA, double affB,
	        double distCx, double distCy, double scale, double[] tmp,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    // Forward order is distortion then homography. src is distorted into tmp with the forward
	    // radial set, then tmp goes through the composed homography into dst. tmp is the same
	    // array captured at build time and is overwritten on every call.
	    return (src, dst) -> {
	        RadialDistortionMath.distortPoint(
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, scale,
	                src, tmp);
	        
	        HomographyEstimator.projectPointComposedInverse(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                tmp, dst,
	                a00, a01, a02, a10, a11, a12);
	        
	        if (normalizeToUnit) {
	            if (dst[0] != Double.NEGATIVE_INFINITY) dst[0] = (dst[0] - cx) * invWidth;
	            if (dst[1] != Double.NEGATIVE_INFINITY) dst[1] = (dst[1] - cy) * invWidth;
	        }
	    };
	}

	private static ForwardMapping buildCalibratedProjectiveForward(
	        ForwardMapping projection,
	        double k1, double k2, double k3, double p1, double p2,
	        double tx, double ty, double affA, double affB,
	        double distCx, double distCy, double scale, double[] tmp,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    // Wraps a projection closure that was already built. The distorted src goes into tmp, the
	    // projection maps tmp to dst, and finalizeOutput applies the optional shift and scale.
	    return (src, dst) -> {
	        RadialDistortionMath.distortPoint(
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, scale,
	                src, tmp);
	        // The projection receives the distorted point, not src. Swapping these two steps would
	        // project the raw input instead.
	        projection.apply(tmp, dst);
	        finalizeOutput(dst, normalizeToUnit, invWidth, cx, cy);
	    };
	}

	/**
	 * Precomputes every matrix product a projection might need, then returns one closure per
	 * projection type. The rectilinear case uses separate pieces: two rotation rows, the full
	 * camera-times-perspective product b, and two resultant rows. Every other case takes the
	 * single product a = camera * perspective * rotation and a degree scale.
	 */
	private static ForwardMapping buildProjectionForward(
	        ProjectionType projectionType,
	        double[][] rotation, double[][] perspective, double[][] resultant,
	        double projectionParams, double[][] cameraMatrix,
	        boolean subtractCenter) {
		
		// Combined matrix: camera * perspective * rotation
	    double[][] combined = MatrixOperations.multiply(cameraMatrix,
	            MatrixOperations.multiply(perspective, rotation));
	    
	    // Extract matrix elements
	    double a00 = combined[0][0], a01 = combined[0][1], a02 = combined[0][2];
	    double a10 = combined[1][0], a11 = combined[1][1], a12 = combined[1][2];
	    // All three rows of the product are kept here because the spherical projections take all
	    // nine entries, unlike the camera rows in the projective paths.
	    double a20 = combined[2][0], a21 = combined[2][1], a22 = combined[2][2];
	    
	    double r00 = rotation[0][0], r01 = rotation[0][1], r02 = rotation[0][2];
	    double r10 = rotation[1][0], r11 = rotation[1][1], r12 = rotation[1][2];
	    
	    double c00 = resultant[0][0], c01 = resultant[0][1], c02 = resultant[0][2];
	    double c10 = resultant[1][0], c11 = resultant[1][1], c12 = resultant[1][2];
	    
	    // camera * perspective
	    double[][] cameraPerspective = MatrixOperations.multiply(cameraMatrix, perspective);
	    double b00 = cameraPerspective[0][0], b01 = cameraPerspective[0][1], b02 = cameraPerspective[0][2];
	    double b10 = cameraPerspective[1][0], b11 = cameraPerspective[1][1], b12 = cameraPerspective[1][2];
	    double b20 = cameraPerspective[2][0], b21 = cameraPerspective[2][1], b22 = cameraPerspective[2][2];
		
	    // Radians to degrees
	    double scaleDeg = 57.29577951308232 * projectionParams;
	    
	    // Worked number: projectionParams = 2 gives a scaleDeg of about 114.59, twice the
	    // degrees-per-radian factor. Every branch except RECTILINEAR receives this value.
	    return switch (projectionType) {
	        // This is the only branch that uses the raw rotation and resultant rows. Like
	        // CYLINDRICAL and ORTHOGRAPHIC, it also forwards subtractCenter.
	        case RECTILINEAR -> (src, dst) -> RectilinearProjection.project(
	                r00, r01, r02, r10, r11, r12,
	                b00, b01, b02, b10, b11, b12, b20, b21, b22,
	                c00, c01, c02, c10, c11, c12,
	                src, dst, subtractCenter);
	        case EQUIRECTANGULAR -> (src, dst) -> EquirectangularProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case MERCATOR -> (src, dst) -> MercatorProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case HAMMER_AITOFF -> (src, dst) -> HammerAitoffProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case SINUSOIDAL -> (src, dst) -> SinusoidalProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case MILLER_CYLINDRICAL -> (src, dst) -> MillerCylindricalProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case CYLINDRICAL -> (src, dst) -> CylindricalProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst, subtractCenter);
	        case STEREOGRAPHIC -> (src, dst) -> StereographicProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case ORTHOGRAPHIC -> (src, dst) -> OrthographicProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst, subtractCenter);
	        case GALL_STEREOGRAPHIC -> (src, dst) -> GallStereographicProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        case BRAUN_STEREOGRAPHIC -> (src, dst) -> BraunStereographicProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleDeg, src, dst);
	        // Reached only for a ProjectionType constant not handled by the cases above. Because
	        // this method runs eagerly inside buildForwardMapping, the error surfaces at build
	        // time, not per point.
	        default -> throw new IllegalArgumentException("Unsupported projection");
	    };
	}

	/**
	 * A single polynomial step: the coefficient array maps src straight to dst, then the optional
	 * normalization runs. The array reference itself is captured, so later writes to that array
	 * change the mapping.
	 */
	private static ForwardMapping buildPolynomialForward(
	        double[] coefficients,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    return (src, dst) -> {
	        PolynomialFit.transform(coefficients, src, dst);
	        finalizeOutput(dst, normalizeToUnit, invWidth, cx, cy);
	    };
	}

	/**
	 * Distortion goes into tmp first, then the polynomial maps tmp to dst, in the same order as
	 * the projective-radial closure.
	 */
	private static ForwardMapping buildPolynomialRadialForward(
	        double[] polyCoeffs,
	        double k1, double k2, double k3, double p1, double p2,
	        double tx, double ty, double affA, double affB,
	        double distCx, double distCy, double scale, double[] tmp,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    return (src, dst) -> {
	        RadialDistortionMath.distortPoint(
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, scale,
	                src, tmp);
	        PolynomialFit.transform(polyCoeffs, tmp, dst);
	        finalizeOutput(dst, normalizeToUnit, invWidth, cx, cy);
	    };
	}

	/**
	 * Distortion is the whole mapping, so it writes straight into dst, and this builder is given
	 * no tmp.
	 */
	private static ForwardMapping buildRadialOnlyForward(
	        double k1, double k2, double k3, double p1, double p2,
	        double tx, double ty, double affA, double affB,
	        double distCx, double distCy, double scale,
	        boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    
	    return (src, dst) -> {
	        RadialDistortionMath.distortPoint(
	                k1, k2, k3, p1, p2, tx, ty, affA, affB,
	                distCx, distCy, scale,
	                src, dst);
	        finalizeOutput(dst, normalizeToUnit, invWidth, cx, cy);
	    };
	}

	/**
	 * Shared tail of the calibrated, polynomial, polynomial-radial and radial-only forward
	 * closures; the two projective builders inline the same code. When normalizeToUnit is false,
	 * dst is left exactly as the previous step wrote it.
	 */
	private static void finalizeOutput(double[] dst, boolean normalizeToUnit, double invWidth, double cx, double cy) {
	    if (normalizeToUnit) {
	        // Coordinates set to negative infinity are left unchanged
	        if (dst[0] != Double.NEGATIVE_INFINITY) dst[0] = (dst[0] - cx) * invWidth;
	        // Same per-axis rule for y, with cy as the offset. Both axes use invWidth as the
	        // scale, so relative proportions between x and y are kept.
	        if (dst[1] != Double.NEGATIVE_INFINITY) dst[1] = (dst[1] - cy) * invWidth;
	    }
	}

	/**
	 * Builds the complete inverse mapping with bounds checking.
	 *
	 * @param params Transformation parameters
	 * @param projectionTypeString Projection type string
	 * @param inputBounds Input bounds [minX, maxX, minY, maxY], or null for no bounds
	 * @param invCameraMatrix Camera matrix (3x3)
	 * @param tmp Scratch buffer
	 * @return The inverse transformation
	 */
	public static InverseMapping buildInverseMapping(
	        Object[] params,
	        String projectionTypeString,
	        double[] inputBounds,
	        double[][] invCameraMatrix,
	        double[] tmp) {
	    
	    // Parses both labels first, like the forward builder, so an unknown projection label
	    // throws even for types that never project.
	    TransformationType transformationType = parseTransformationType(TransformationUtils.getTransformationType(params));
		ProjectionType projectionType = parseProjectionType(projectionTypeString);
	    
	    // Extract parameters
	    double[][] invMatrix8 = TransformationUtils.getTransformMatrix(params);
	    // Extraction again happens before the switch, so the radial array must reach index 23 for
	    // every type, including PROJECTIVE and POLYNOMIAL, which never use it.
	    double[] invVector9 = TransformationUtils.getOffsetVector(params);
	    double[] radialParams = TransformationUtils.getRadialModelParams(params);
	    // Rotation and resultant come from getMatrixParam8 and getMatrixParam13 here, not the
	    // getters the forward builder uses; the perspective getter is the same one.
	    double[][] invRotation = TransformationUtils.getMatrixParam8(params);
	    double[][] invPerspective = TransformationUtils.getMatrixParam10(params);
	    double[][] invResultant = TransformationUtils.getMatrixParam13(params);
	    double projectionParams = TransformationUtils.getScaleParam(params);
	    
	    // Pre-extract matrix elements
	    double h00 = invMatrix8[0][0], h01 = invMatrix8[0][1], h02 = invMatrix8[0][2];
	    double h10 = invMatrix8[1][0], h11 = invMatrix8[1][1], h12 = invMatrix8[1][2];
	    double h20 = invMatrix8[2][0], h21 = invMatrix8[2][1], h22 = invMatrix8[2][2];
	    
	    // Only the first two rows of invCameraMatrix feed the projective inverse. The full matrix
	    // goes to buildProjectionInverse for the calibrated case.
	    double a00 = invCameraMatrix[0][0], a01 = invCameraMatrix[0][1], a02 = invCameraMatrix[0][2];
	    double a10 = invCameraMatrix[1][0], a11 = invCameraMatrix[1][1], a12 = invCameraMatrix[1][2];
	    
	    // Radial params for bounds checking (iK1, iK2, etc. at indices 12-23)
	    double iK1 = radialParams[12], iK2 = radialParams[13], iK3 = radialParams[14];
	    double iP1 = radialParams[15], iP2 = radialParams[16];
	    double iTx = radialParams[17], iTy = radialParams[18];
	    double iAffA = radialParams[19], iAffB = radialParams[20];
	    double distCx = radialParams[21], distCy = radialParams[22];
	    double invScale = radialParams[23];
	    
	    // Input bounds
	    double minX = Double.NEGATIVE_INFINITY, maxX = Double.POSITIVE_INFINITY;
	    double minY = Double.NEGATIVE_INFINITY, maxY = Double.POSITIVE_INFINITY;
	    // Null leaves all four limits at the infinities. A non-null array must hold at least four
	    // values, read in the order minX, maxX, minY, maxY.
	    if (inputBounds != null) {
	        minX = inputBounds[0];
	        maxX = inputBounds[1];
	        minY = inputBounds[2];
	        maxY = inputBounds[3];
	    }
	    
	    // Build complete inverse based on type
	    return switch (transformationType) {
	        case PROJECTIVE -> buildProjectiveInverse(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                a00, a01, a02, a10, a11, a12);
	                
	        case PROJECTIVE_RADIAL -> buildProjectiveRadialInverse(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                a00, a01, a02, a10, a11, a12,
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                minX, maxX, minY, maxY, tmp);
	                
	        // As on the forward side, the projection closure is built eagerly, but here from the
	        // inverse matrices and without the subtractCenter flag.
	        case CALIBRATED_PROJECTIVE_RADIAL -> buildCalibratedProjectiveInverse(
	                buildProjectionInverse(projectionType, invRotation, invPerspective, invResultant,
	                        projectionParams, invCameraMatrix),
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                minX, maxX, minY, maxY, tmp);
	                
	        case POLYNOMIAL -> buildPolynomialInverse(invVector9);
	                
	        case POLYNOMIAL_RADIAL -> buildPolynomialRadialInverse(
	                invVector9,
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                minX, maxX, minY, maxY, tmp);
	                
	        case RADIAL_ONLY -> buildRadialOnlyInverse(
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                minX, maxX, minY, maxY);
	                
	        default -> throw new IllegalArgumentException("Unsupported transformation");
	    };
	}

	// ==================== Inverse Mapping Builders ====================

	private static InverseMapping buildProjectiveInverse(
	        double h00, double h01, double h02, double h10, double h11, double h12,
	        double h20, double h21, double h22,
	        double a00, double a01, double a02, double a10, double a11, double a12) {
	    
	    // Uses projectPointComposed, not the projectPointComposedInverse call of the forward path,
	    // and nothing follows it. None of the inverse closures shift or scale their output.
	    return (src, dst) -> {
	        HomographyEstimator.projectPointComposed(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                src, dst,
	                a00, a01, a02, a10, a11, a12);
	    };
	}

	private static InverseMapping buildProjectiveRadialInverse(
	        double h00, double h01, double h02, double h10, double h11, double h12,
	        double h20, double h21, double h22,
	        double a00, double a01, double a02, double a10, double a11, double a12,
	        double iK1, double iK2, double iK3, double iP1, double iP2,
	        double iTx, double iTy, double iAffA, double iAffB,
	        double distCx, double distCy, double invScale,
	        double minX, double maxX, double minY, double maxY, double[] tmp) {
	    
	    // The order is reversed relative to the forward closure. The homography writes into tmp
	    // first, then the bounded radial step with the inverse coefficients and the four limits
	    // writes dst.
	    return (src, dst) -> {
	        HomographyEstimator.projectPointComposed(
	                h00, h01, h02, h10, h11, h12, h20, h21, h22,
	                src, tmp,
	                a00, a01, a02, a10, a11, a12);
	        
	        RadialDistortionMath.distortPointBounded(
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                tmp, minX, maxX, minY, maxY,
	                dst);
	    };
	}

	private static InverseMapping buildCalibratedProjectiveInverse(
	        InverseMapping projection,
	        double iK1, double iK2, double iK3, double iP1, double iP2,
	        double iTx, double iTy, double iAffA, double iAffB,
	        double distCx, double distCy, double invScale,
	        double minX, double maxX, double minY, double maxY, double[] tmp) {
	    
	    // The projection maps src into tmp, then the bounded inverse distortion takes tmp into
	    // dst. This mirrors the forward calibrated closure, where distortion came first.
	    return (src, dst) -> {
	        projection.apply(src, tmp);
	        RadialDistortionMath.distortPointBounded(
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                tmp, minX, maxX, minY, maxY,
	                dst);
	    };
	}

	/**
	 * Multiplies the inverse matrices in the opposite order to the forward product, rotation *
	 * perspective * camera. It then applies AXIS_PERMUTATION on the right, which reorders and
	 * negates columns as described at that constant.
	 */
	private static InverseMapping buildProjectionInverse(
	        ProjectionType invProjectionType,
	        double[][] invRotation, double[][] invPerspective, double[][] invResultant,
	        double invProjectionParams, double[][] invCameraMatrix) {
	    
	    // rotation * (perspective * camera), followed by the axis permutation
	    double[][] combined = MatrixOperations.multiply(
	            MatrixOperations.multiply(invRotation, MatrixOperations.multiply(invPerspective, invCameraMatrix)),
	            AXIS_PERMUTATION);
	    double a00 = combined[0][0], a01 = combined[0][1], a02 = combined[0][2];
	    double a10 = combined[1][0], a11 = combined[1][1], a12 = combined[1][2];
	    double a20 = combined[2][0], a21 = combined[2][1], a22 = combined[2][2];
	    
	    // perspective * camera
	    double[][] perspectiveCamera = MatrixOperations.multiply(invPerspective, invCameraMatrix);
	    double b00 = perspectiveCamera[0][0], b01 = perspectiveCamera[0][1], b02 = perspectiveCamera[0][2];
	    double b10 = perspectiveCamera[1][0], b11 = perspectiveCamera[1][1], b12 = perspectiveCamera[1][2];
	    double b20 = perspectiveCamera[2][0], b21 = perspectiveCamera[2][1], b22 = perspectiveCamera[2][2];
	    
	    double r00 = invRotation[0][0], r01 = invRotation[0][1], r02 = invRotation[0][2];
	    double r10 = invRotation[1][0], r11 = invRotation[1][1], r12 = invRotation[1][2];
	    
	    double c00 = invResultant[0][0], c01 = invResultant[0][1], c02 = invResultant[0][2];
	    double c10 = invResultant[1][0], c11 = invResultant[1][1], c12 = invResultant[1][2];
	    
	    // Degrees to radians
	    double scaleRad = 0.017453292519943295 / invProjectionParams;
	    
	    // Example: invProjectionParams = 2 gives a scaleRad of about 0.0087, half the
	    // radians-per-degree factor, and a zero parameter makes it infinite. Most branches call
	    // unproject. The cylindrical and orthographic branches call project, as the rectilinear
	    // one does, and none of them passes subtractCenter.
	    return switch (invProjectionType) {
	        // This is the only branch that takes the rotation, b and resultant rows instead of the
	        // permuted product a, and it does not use scaleRad.
	        case RECTILINEAR -> (src, dst) -> RectilinearProjection.project(
	                r00, r01, r02, r10, r11, r12,
	                b00, b01, b02, b10, b11, b12, b20, b21, b22,
	                c00, c01, c02, c10, c11, c12,
	                src, dst);
	        case EQUIRECTANGULAR -> (src, dst) -> EquirectangularProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case MERCATOR -> (src, dst) -> MercatorProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case HAMMER_AITOFF -> (src, dst) -> HammerAitoffProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case SINUSOIDAL -> (src, dst) -> SinusoidalProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case MILLER_CYLINDRICAL -> (src, dst) -> MillerCylindricalProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case CYLINDRICAL -> (src, dst) -> CylindricalProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case STEREOGRAPHIC -> (src, dst) -> StereographicProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case ORTHOGRAPHIC -> (src, dst) -> OrthographicProjection.project(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case GALL_STEREOGRAPHIC -> (src, dst) -> GallStereographicProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        case BRAUN_STEREOGRAPHIC -> (src, dst) -> BraunStereographicProjection.unproject(
	                a00, a01, a02, a10, a11, a12, a20, a21, a22,
	                scaleRad, src, dst);
	        // Thrown at build time for a constant not handled by the cases above, since this
	        // method runs eagerly inside buildInverseMapping.
	        default -> throw new IllegalArgumentException("Unsupported projection");
	    };
	}

	/**
	 * One step, so src maps straight to dst with no bounds and no scratch buffer.
	 */
	private static InverseMapping buildPolynomialInverse(double[] invVector) {
	    return (src, dst) -> {
	        PolynomialFit.transform(invVector, src, dst);
	    };
	}

	/**
	 * The polynomial writes into tmp, then the bounded inverse distortion writes dst. tmp is the
	 * caller's buffer captured at build time and is overwritten on each call.
	 */
	private static InverseMapping buildPolynomialRadialInverse(
	        double[] invVector,
	        double iK1, double iK2, double iK3, double iP1, double iP2,
	        double iTx, double iTy, double iAffA, double iAffB,
	        double distCx, double distCy, double invScale,
	        double minX, double maxX, double minY, double maxY, double[] tmp) {
	    
	    return (src, dst) -> {
	        PolynomialFit.transform(invVector, src, tmp);
	        RadialDistortionMath.distortPointBounded(
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                tmp, minX, maxX, minY, maxY,
	                dst);
	    };
	}

	/**
	 * The bounded inverse distortion alone reads src directly, so no tmp is captured.
	 */
	private static InverseMapping buildRadialOnlyInverse(
	        double iK1, double iK2, double iK3, double iP1, double iP2,
	        double iTx, double iTy, double iAffA, double iAffB,
	        double distCx, double distCy, double invScale,
	        double minX, double maxX, double minY, double maxY) {
	    
	    return (src, dst) -> {
	        RadialDistortionMath.distortPointBounded(
	                iK1, iK2, iK3, iP1, iP2, iTx, iTy, iAffA, iAffB,
	                distCx, distCy, invScale,
	                src, minX, maxX, minY, maxY,
	                dst);
	    };
	}
}
