/*
 * Builds a k-d tree over points with 2, 4 or 6 coordinates and answers box-shaped range queries
 * around a query point. The tree is implicit in array order: build keeps the caller's point array
 * and reorders its rows in place with recursive quickselect, so that each range's median sits at
 * the range's midpoint, on an axis that cycles with depth. It then copies the coordinates, in that
 * order, into one flat array. findNearest hands off to a search written for the dimension count.
 * That search repeats the same midpoint recursion, reads coordinates from the flat array and
 * returns rows from the point array, so build must run before any search.
 */
package com.dalrivio.KDtrees;

import java.util.ArrayList;

/**
 * K-D tree
 *
 */
public final class KdTree
{
    /**
     * Fixed at 2, 4 or 6 by the constructor; it picks the search variant and is the stride of
     * flatPoints.
     */
    private final int dimensions; // number of dimensions
    /**
     * Zero makes findNearest return Double.MAX_VALUE without searching.
     */
    private int pointCount; // number of points
    /**
     * Point p's coordinates start at index p*dimensions, in the row order left by build, so
     * position mid in the tree maps to index mid*dimensions.
     */
    private double[] flatPoints; // flattened coordinates
    /**
     * This is the caller's own array, reordered in place by build; searches add its rows to the
     * results list.
     */
    private double[][] points; // points

    public KdTree(int dims) {
        if (dims != 2 && dims != 4 && dims != 6) {
            throw new IllegalArgumentException("Supported dimensions are 2, 4 and 6");
        }
        dimensions = dims;
    }

    public void build(final double[][] points) {
        this.points = points;
        if (points == null || points.length == 0) {
            pointCount = 0;
            flatPoints = null;
        } else {
            pointCount = points.length;
            // Rows are reordered before flattening, so flatPoints follows the same order as
            // points; flattening first would pair tree positions with the wrong coordinates.
            buildNode(0, pointCount, 0);
            // Flatten points
            flatPoints = new double[pointCount*dimensions];
            int k = 0;
            for (int p = 0; p < pointCount; ++p) {
                final double[] point = points[p];
                for (int d = 0; d < dimensions; ++d) {
                    flatPoints[k++] = point[d];
                }
            }
        }
    }

    /**
     * Works on the half-open range [start, end) and puts the median on axis depth at mid. For
     * example, start 0 and end 5 give mid 2, a left range [0, 2) and a right range [3, 5).
     */
    private void buildNode(int start,
                           final int end,
                           int depth) {
        if(start >= end) {
            return;
        }
        // The unsigned shift halves the sum correctly even if start + end overflows int.
        final int mid = (start + end) >>> 1;
        // selectKth takes an inclusive upper bound, hence end-1. Afterwards rows before mid have
        // values no greater than mid's on this axis, and rows after have values no smaller.
        selectKth(points, start, end-1, mid, depth);
        // The axis cycles 0, 1, ..., dimensions-1, 0. The searches rely on this same cycle to know
        // each node's split axis.
        if(++depth == dimensions) {
            depth = 0;
        }
        // Left
        buildNode(start, mid, depth);
        // Right
        buildNode(mid + 1, end, depth);
    }

    /**
     * Clears results, then adds every point whose coordinates each differ from query by at most
     * radius. The point with the smallest squared Euclidean distance ends at index 0, and that
     * squared distance is returned; Double.MAX_VALUE is returned when no point qualifies. query
     * needs at least dimensions entries.
     */
    public double findNearest(final double[] query,
                  double radius,       // requested radius
                  final ArrayList results) {
        results.clear();
        if(pointCount == 0) {
            return Double.MAX_VALUE;
        }
        switch (dimensions) {
            case 2:
                // Double.MAX_VALUE is only a seed; the first recorded point replaces it because
                // results is empty at that moment.
                return searchNode2(0, pointCount, query, radius, 0, Double.MAX_VALUE, results);
            case 4:
                return searchNode4(0, pointCount, query, radius, 0, Double.MAX_VALUE, results);
            case 6:
                return searchNode6(0, pointCount, query, radius, 0, Double.MAX_VALUE, results);
            default:
                throw new IllegalStateException();
        }
    }

    private double searchNode2(final int start,
                             final int end,
                             final double[] query,
                             final double radius,
                             int depth,
                             double bestDistSq,
                             final ArrayList results) {
        if(start >= end) {
            return bestDistSq;
        }
        final int mid = (start + end) >>> 1; // get the midpoint
        // Stride 2: point mid's x is at mid*2 and its y at mid*2+1.
        final int idx = mid << 1;
        final double dx = query[0]-flatPoints[idx];
        final double dy = query[1]-flatPoints[idx+1];
        // The test is per coordinate, so a point offset by (r, r) is collected even though its
        // Euclidean distance is r times the square root of 2. The squared distance is computed
        // only for collected points.
        if (Math.abs(dx) <= radius && Math.abs(dy) <= radius) {
            final double distSq = dx * dx + dy * dy;
            final double[] point = points[mid];
            if(results.isEmpty()) { // Results is empty
                results.add(point);
                bestDistSq = distSq;
            } else if(distSq < bestDistSq) { // Put it at the front for faster retrieval
                // A closer point moves the old front to the end and takes index 0, so index 0
                // always holds the closest point so far and no point is dropped. Example: [A at
                // 4]; B at 1 gives [B, A]; then C at 9 gives [B, A, C]. An equal distance goes to
                // the end, so the earlier point keeps the front.
                results.add(results.get(0));
                results.set(0, point);
                bestDistSq = distSq;
            } else { // Put it at the end
                results.add(point);
            }
        }
        int nextDepth = depth + 1;
        if(nextDepth == 2) {
            nextDepth = 0;
        }
        // Split axis of this node is the current depth
        final double diff;
        // The split axis equals depth because buildNode passed depth to selectKth as the
        // dimension.
        switch (depth) {
            case 0: diff = dx; break;
            default: diff = dy; break;
        }
        // Left
        if(diff <= radius) {
            // Left rows have coordinate c <= split s, so q - c >= diff. If diff > radius, no left
            // row can be within radius. Example: radius 1 and diff 3 skip the left side.
            bestDistSq = searchNode2(start, mid, query, radius, nextDepth, bestDistSq, results);
        }
        // Right
        if(diff >= -radius) {
            // Right rows have c >= s, so q - c <= diff; the right side is skipped when diff <
            // -radius.
            bestDistSq = searchNode2(mid + 1, end, query, radius, nextDepth, bestDistSq, results);
        }
        return bestDistSq;
    }

    private double searchNode4(final int start,
                             final int end,
                             final double[] query,
                             final double radius,
                             int depth,
                             double bestDistSq,
                             final ArrayList results) {
        if(start >= end) {
            return bestDistSq;
        }
        final int mid = (start + end) >>> 1; // get the midpoint
        // Stride 4, computed as a shift by 2.
        final int idx = mid << 2;
        final double dx = query[0]-flatPoints[idx];
        final double dy = query[1]-flatPoints[idx+1];
        final double dz = query[2]-flatPoints[idx+2];
        final double dw = query[3]-flatPoints[idx+3];
        // The same per-coordinate box test as the 2D search, over four axes.
        if (Math.abs(dx) <= radius && Math.abs(dy) <= radius && Math.abs(dz) <= radius && Math.abs(dw) <= radius) {
            final double distSq = dx * dx + dy * dy + dz * dz + dw * dw;
            final double[] point = points[mid];
            if(results.isEmpty()) { // Results is empty
                results.add(point);
                bestDistSq = distSq;
            } else if(distSq < bestDistSq) { // Put it at the front for faster retrieval
                results.add(results.get(0));
                results.set(0, point);
                bestDistSq = distSq;
            } else { // Put it at the end
                results.add(point);
            }
        }
        int nextDepth = depth + 1;
        if(nextDepth == 4) {
            nextDepth = 0;
        }
        // Split axis of this node is the current depth
        final double diff;
        // Each case matches the axis that buildNode selected at this depth.
        switch (depth) {
            case 0: diff = dx; break;
            case 1: diff = dy; break;
            case 2: diff = dz; break;
            default: diff = dw; break;
        }
        // Left
        if(diff <= radius) {
            bestDistSq = searchNode4(start, mid, query, radius, nextDepth, bestDistSq, results);
        }
        // Right
        if(diff >= -radius) {
            bestDistSq = searchNode4(mid + 1, end, query, radius, nextDepth, bestDistSq, results);
        }
        return bestDistSq;
    }

    private double searchNode6(final int start,
                             final int end,
                             final double[] query,
                             final double radius,
                             int depth,
                             double bestDistSq,
                             final ArrayList results) {
        if(start >= end) {
            return bestDistSq;
        }
        final int mid = (start + end) >>> 1; // get the midpoint
        // Stride 6 is not a power of two, so this uses a multiply instead of a shift.
        final int idx = mid * 6;
        final double dx = query[0]-flatPoints[idx];
        final double dy = query[1]-flatPoints[idx+1];
        final double dz = query[2]-flatPoints[idx+2];
        final double dw = query[3]-flatPoints[idx+3];
        final double du = query[4]-flatPoints[idx+4];
        final double dv = query[5]-flatPoints[idx+5];
        // Box test over all six coordinates; the squared distance is computed only inside it.
        if (Math.abs(dx) <= radius && Math.abs(dy) <= radius && Math.abs(dz) <= radius && Math.abs(dw) <= radius
            && Math.abs(du) <= radius && Math.abs(dv) <= radius) {
            final double distSq = dx*dx + dy*dy + dz*dz + dw*dw + du*du + dv*dv;
            final double[] point = points[mid];
            if(results.isEmpty()) { // Results is empty
                results.add(point);
                bestDistSq = distSq;
            } else if(distSq < bestDistSq) { // Put it at the front for faster retrieval
                results.add(results.get(0));
                results.set(0, point);
                bestDistSq = distSq;
            } else { // Put it at the end
                results.add(point);
            }
        }
        int nextDepth = depth + 1;
        if(nextDepth == 6) {
            nextDepth = 0;
        }
        // Split axis of this node is the current depth
        final double diff;
        // Depths 0 to 5 map to the six deltas in coordinate order.
        switch (depth) {
            case 0: diff = dx; break;
            case 1: diff = dy; break;
            case 2: diff = dz; break;
            case 3: diff = dw; break;
            case 4: diff = du; break;
            default: diff = dv; break;
        }
        // Left
        if(diff <= radius) {
            bestDistSq = searchNode6(start, mid, query, radius, nextDepth, bestDistSq, results);
        }
        // Right
        if(diff >= -radius) {
            bestDistSq = searchNode6(mid + 1, end, query, radius, nextDepth, bestDistSq, results);
        }
        return bestDistSq;
    }

    // Quick select (k'th smallest element algorithm) using median-of-three.
    private static void selectKth(final double[][] points,
                                  int lo,
                                  int hi,
                                  final int k,
                                  final int dim) {
        // k stays inside [lo, hi] on every pass, so when the range shrinks to one row, that row is
        // already at k.
        while(lo < hi) {
            // Pivot = median of first, middle and last
            final int pivotIndex = partition(points, lo, hi, medianOfThree(points, lo, hi, dim), dim);
            // pivotIndex is the pivot's final sorted position within the range; when it equals k,
            // the k-th row is in place.
            if(k == pivotIndex) {
                return;
            } else if(k < pivotIndex) {
                hi = pivotIndex-1;
            } else {
                lo = pivotIndex+1;
            }
        }
    }

    /**
     * Sorts the rows at lo, mid and hi ascending on dim with up to three swaps and returns mid,
     * which then holds the median of the three. Example: values 5, 1, 3 become 1, 5, 3 after the
     * first swap, then 1, 3, 5 after the last, leaving 3 at mid.
     */
    private static int medianOfThree(final double[][] points,
                                     final int lo,
                                     final int hi,
                                     final int dim) {
        int mid = (lo + hi) >>> 1;

        double vLo = points[lo][dim];
        double vMid = points[mid][dim];
        double vHi = points[hi][dim];

        if(vLo > vMid) {
            swap(points, lo, mid);
            double tmp = vLo;
            vLo = vMid;
            vMid = tmp;
        }
        if(vLo > vHi) {
            swap(points, lo, hi);
            double tmp = vLo;
            vLo = vHi;
            vHi = tmp;
        }
        // vMid and vHi are not updated after this swap because neither is read again.
        if(vMid > vHi) {
            swap(points, mid, hi);
        }
        return mid;
    }

    /**
     * Lomuto partition: the pivot row is parked at hi, rows strictly below the pivot value are
     * gathered from lo, and then the pivot is swapped into store. Rows after store are >= the
     * pivot, so equal keys end up on the right.
     */
    private static int partition(final double[][] points,
                                   final int lo,
                                   final int hi,
                                   final int pivotIndex,
                                   final int dim) {
        // The value is read before the swap because the pivot's row moves to hi.
        final double pivotValue = points[pivotIndex][dim];
        swap(points, pivotIndex, hi);
        int store = lo;
        for(int i = lo; i < hi; ++i) {
            if(points[i][dim] < pivotValue) {
                swap(points, store, i);
                ++store;
            }
        }
        swap(points, store, hi);
        return store;
    }

    /**
     * Only row references are exchanged, so each point's coordinates travel together.
     */
    private static void swap(final double[][] points, final int i, final int j) {
        final double[] tmp = points[i];
        points[i] = points[j];
        points[j] = tmp;
    }
}
