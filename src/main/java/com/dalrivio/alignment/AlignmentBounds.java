package com.dalrivio.alignment;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

/**
 * Extents of the registered frames on the output canvas. Bounds arrays are {left, top, right,
 * bottom} in canvas units; canvas arrays are {left, top, width, height}, the width and height in
 * output pixels at the given scale.
 */
public final class AlignmentBounds {

    /** Set while one composition is computed; AlignmentTask polls it. */
    public static volatile boolean busy = false;

    private AlignmentBounds() {
    }

    /** The extents widened to whole canvas units. */
    public static double[] defringeBounds(double minX, double minY, double maxX, double maxY) {
        return new double[] {Math.floor(minX), Math.floor(minY), Math.ceil(maxX), Math.ceil(maxY)};
    }

    public static double[] computeBounds(double minX, double minY, double maxX, double maxY) {
        return defringeBounds(minX, minY, maxX, maxY);
    }

    public static double[] padBounds(double minX, double minY, double maxX, double maxY) {
        return defringeBounds(minX, minY, maxX, maxY);
    }

    /** {left, top, width, height}: the size of the extents in pixels at the scale. */
    public static double[] computeCanvasBounds(double minX, double minY, double maxX, double maxY, double scale) {
        return new double[] {minX, minY, Math.ceil((maxX - minX) * scale) + 1.0, Math.ceil((maxY - minY) * scale) + 1.0};
    }

    public static double[] scaleBounds(double minX, double minY, double maxX, double maxY, double scale) {
        return computeCanvasBounds(minX, minY, maxX, maxY, scale);
    }

    /** {x, y} of the canvas origin: the top-left corner on the pixel grid of the scale. */
    public static double[] computeOrigin(double minX, double minY, double maxX, double maxY, double scale) {
        return new double[] {Math.floor(minX * scale) / scale, Math.floor(minY * scale) / scale};
    }

    /**
     * The composition of all enabled frames (only the pair in overlap mode; in crop mode the rectangle drawn on the
     * reference frame): {origin x, origin y, canvas width, canvas height, scale}. Each frame's border runs through its
     * forward mapping (frameTable[f][c][8]) with the projection and camera matrix given.
     */
    public static double[] computeComposition(int referenceFrameIndex, int frameIndex, int[] pair, int[] frameWidths,
            int[] frameHeights, int xRef, int yRef, double scale, String mode, int inputBands, int dataType,
            Object[][][] frameTable, String projectionName, boolean filterOutliers, int iterations,
            double[][] cameraMatrix, double[] buffer) {
        double[] extent = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // the crop as drawn on the reference frame shown in the viewer, in the reference frame's pixels
        boolean crop = AstroPixelProcessor.compositionModes[2].equals(mode) && MainWindow.cropReferenceWidth > 0;
        for (int frame = 0; frame < frameTable.length; frame++) {
            if (pair != null && frame != pair[0] && frame != pair[1] || crop && frame != referenceFrameIndex) {
                continue;
            }
            double[] rectangle = {0, 0, frameWidths[frame], frameHeights[frame]};
            if (crop) {
                double scaleX = frameWidths[frame] / (double) MainWindow.cropReferenceWidth;
                double scaleY = frameHeights[frame] / (double) MainWindow.cropReferenceHeight;
                rectangle = new double[] {MainWindow.cropLeft * scaleX, MainWindow.cropTop * scaleY,
                    (MainWindow.cropRight - MainWindow.cropLeft) * scaleX, (MainWindow.cropBottom - MainWindow.cropTop) * scaleY};
            }
            for (int chunk = 0; chunk < frameTable[frame].length; chunk++) {
                if (!(boolean) frameTable[frame][chunk][4] || frameTable[frame][chunk][8] == null) {
                    continue;
                }
                ForwardMapping mapping = TransformationBuilder.buildForwardMapping((Object[]) frameTable[frame][chunk][8],
                        projectionName, cameraMatrix, buffer, false, false, 1.0, 0.0, 0.0);
                traceBorder(mapping, rectangle[0], rectangle[1], (int) rectangle[2], (int) rectangle[3], extent);
            }
        }
        if (extent[0] > extent[2] || extent[1] > extent[3]) {
            return new double[] {0.0, 0.0, 0.0, 0.0, scale};
        }
        double[] origin = computeOrigin(extent[0], extent[1], extent[2], extent[3], scale);
        double[] canvas = computeCanvasBounds(origin[0], origin[1], extent[2], extent[3], scale);
        return new double[] {origin[0], origin[1], canvas[2], canvas[3], scale};
    }

    /**
     * True when every enabled frame maps its border in front of the camera under the
     * Gnomonic/Rectilinear projection.
     */
    public static boolean isAligned(Object[][][] frames) {
        double[] buffer = new double[3];
        for (Object[][] frame : frames) {
            for (Object[] chunk : frame) {
                if (!(boolean) chunk[4] || chunk[8] == null) {
                    continue;
                }
                ForwardMapping mapping = TransformationBuilder.buildForwardMapping((Object[]) chunk[8],
                        TransformationUtils.rectilinearProjection, TransformationUtils.identityMatrix3, buffer, true, false, 1.0, 0.0, 0.0);
                double[] extent = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                if (!traceBorder(mapping, 0, 0, (int) chunk[6], (int) chunk[7], extent)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Grows the extent by the mapped border pixels of the rectangle at (left, top); false when a border pixel maps
     * outside.
     */
    private static boolean traceBorder(ForwardMapping mapping, double left, double top, int width, int height, double[] extent) {
        double[] src = new double[2];
        double[] dst = new double[2];
        boolean inside = true;
        for (int i = 0; i < 2 * (width + height); i++) {
            if (i < width) {
                src[0] = i; src[1] = 0;
            } else if (i < 2 * width) {
                src[0] = i - width; src[1] = height - 1;
            } else if (i < 2 * width + height) {
                src[0] = 0; src[1] = i - 2 * width;
            } else {
                src[0] = width - 1; src[1] = i - 2 * width - height;
            }
            src[0] += left;
            src[1] += top;
            mapping.apply(src, dst);
            if (dst[0] == Double.NEGATIVE_INFINITY || dst[1] == Double.NEGATIVE_INFINITY
                    || Double.isNaN(dst[0]) || Double.isNaN(dst[1])) {
                inside = false;
                continue;
            }
            extent[0] = Math.min(extent[0], dst[0]);
            extent[1] = Math.min(extent[1], dst[1]);
            extent[2] = Math.max(extent[2], dst[0]);
            extent[3] = Math.max(extent[3], dst[1]);
        }
        return inside;
    }
}
