/*
 * Builds a two-dimensional k-d tree over caller-supplied x and y arrays and finds the nearest
 * point to a query within a radius. build fills a permutation of point indices and reorders it
 * with quickselect, so each range's median on alternating x and y sits at the range's midpoint. It
 * then copies the coordinates, in that order, into an interleaved array, together with a map back
 * to the caller's indices. nearest walks the same implicit midpoint tree using only the packed
 * arrays and keeps the best index and squared distance in fields, which getBestDistanceSq reads
 * afterwards. Every array is sized once from capacity.
 */
package com.dalrivio.KDtrees;

/**
 * Two-dimensional KD-tree for repeated nearest-neighbor queries.
 * <p>
 * The tree is built in-place. Indices are reordered recursively to form an implicit tree,
 * and coordinates are stored interleaved as x,y to improve spatial locality during scans.
 * Query methods use no allocations.
 */
public final class PackedKdTree2D {
    /**
     * This is the upper bound on pointTotal, and every array is sized from it.
     */
    private final int capacity;

    // Interleaved point 2D coordinates aligned to packed tree order
    private final double[] packedXY;

    // Maps packed tree node indices back to original point indices
    private final int[] pointIndices;

    // Scratch used only during build
    private final int[] order;

    // Current build references.
    private double[] xs;
    /**
     * xs and ys are the caller's arrays. They are read through coordinate() only during build and
     * are never reordered; search reads packedXY instead.
     */
    private double[] ys;

    /**
     * Zero makes nearest return -1.
     */
    private int pointTotal;

    // Search scratch state
    private int bestIndex;
    /**
     * Starts each query at maxRadius squared and shrinks as closer points are found, so it
     * reflects only the latest nearest call.
     */
    private double bestDistanceSq;

    public PackedKdTree2D(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Capacity must be positive");
        this.capacity = capacity;

        order = new int[capacity];

        pointIndices = new int[capacity];
        packedXY = new double[capacity << 1];
    }

    public void build(double[] xs, double[] ys, int pointTotal) {
        if (xs == null || ys == null) throw new NullPointerException("Coordinate arrays must not be null");
        // The coordinate arrays may be longer than pointTotal; only their first pointTotal entries
        // are used.
        if (pointTotal < 0 || pointTotal > capacity || pointTotal > xs.length || pointTotal > ys.length)
            throw new IllegalArgumentException("Invalid point count: " + pointTotal);

        this.xs = xs;
        this.ys = ys;
        this.pointTotal = pointTotal;

        // pointTotal is already 0 here, so nearest returns -1 and ignores packed data left from an
        // earlier build.
        if (pointTotal == 0) return;

        // Starts from the identity permutation; only order is rearranged, never xs or ys.
        for (int i = 0; i < pointTotal; i++) order[i] = i;

        buildNode(0, pointTotal, 0);

        // Pack coordinates in tree order for sequential access during search.
        for (int i = 0; i < pointTotal; i++) {
            final int idx = order[i];
            pointIndices[i] = idx;

            final int k = i << 1;
            packedXY[k] = xs[idx];
            packedXY[k + 1] = ys[idx];
        }
    }

    private void buildNode(int start, int end, int depth) {
        if (start >= end) return;
        final int mid = ( start + end ) >>> 1;
        selectKth(start, end - 1, mid, depth);
        // XOR with 1 switches between axis 0 and axis 1 at each level, matching depth ^ 1 in
        // searchNode.
        final int nextAxis = depth ^ 1;
        buildNode(start, mid, nextAxis);
        buildNode(mid + 1, end, nextAxis);
    }

    /**
     * Returns the caller's index of the closest point whose squared distance is strictly below
     * maxRadius squared, or -1 if there is none. Example: with maxRadius 2, a point at distance
     * exactly 2 has squared distance 4, which is not below 4, so it is not taken.
     */
    public int nearest(double qx, double qy, double maxRadius) {
        bestIndex = -1;
        bestDistanceSq = maxRadius * maxRadius;
        if (pointTotal == 0) return -1;
        searchNode(0, pointTotal, 0, qx, qy);
        return bestIndex;
    }

    public double getBestDistanceSq() {
        return bestDistanceSq;
    }

    private void selectKth(int lo, int hi, int k, int axis) {
        while (lo < hi) {
            // Ranges of at most nine entries are fully sorted by insertion sort, which also puts
            // the k-th entry in place.
            if (hi - lo <= 8) {
                insertionSort(lo, hi, axis);
                return;
            }

            final int pivotIndex = partition(lo, hi, medianOfThree(lo, hi, axis), axis);
            if (k == pivotIndex) return;
            if (k < pivotIndex) hi = pivotIndex - 1;
            else lo = pivotIndex + 1;
        }
    }

    private int medianOfThree(int lo, int hi, int axis) {
        final int mid = (lo + hi) >>> 1;

        double vLo = coordinate(order[lo], axis);
        double vMid = coordinate(order[mid], axis);
        double vHi = coordinate(order[hi], axis);

        if (vLo > vMid) {
            swap(lo, mid);
            double temp = vLo;
            vLo = vMid;
            vMid = temp;
        }
        if (vLo > vHi) {
            swap(lo, hi);
            double temp = vLo;
            vLo = vHi;
            vHi = temp;
        }
        if (vMid > vHi) {
            swap(mid, hi);
        }
        return mid;
    }

    private int partition(int lo, int hi, int pivotPos, int axis) {
        final double pivotValue = coordinate(order[pivotPos], axis);
        swap(pivotPos, hi);

        int store = lo;
        for (int i = lo; i < hi; i++) {
            if (coordinate(order[i], axis) < pivotValue) {
                swap(store, i);
                store++;
            }
        }
        swap(store, hi);
        return store;
    }

    private void insertionSort(int lo, int hi, int axis) {
        for (int i = lo + 1; i <= hi; i++) {
            final int value = order[i];
            final double key = coordinate(value, axis);
            int j = i - 1;

            while (j >= lo && coordinate(order[j], axis) > key) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = value;
        }
    }

    private double coordinate(int index, int axis) {
        return axis == 0 ? xs[index] : ys[index];
    }

    private void swap(int i, int j) {
        if (i == j) return;

        final int temp = order[i];
        order[i] = order[j];
        order[j] = temp;
    }

    private void searchNode(int start, int end, int depth, double qx, double qy) {
        if (start >= end) return;

        final int mid = (start + end) >>> 1;
        final int idx = mid << 1;

        final double dx = qx - packedXY[idx];
        final double dy = qy - packedXY[idx + 1];
        final double roughDistanceSq = dx * dx + dy * dy;

        // The strict comparison keeps the first-found point when two are equally close.
        if (roughDistanceSq < bestDistanceSq) {
            bestDistanceSq = roughDistanceSq;
            bestIndex = pointIndices[mid];

            // Nothing can beat zero, so this node's children are skipped. Ancestors then search
            // their far sides only when their axis delta is exactly 0, because the test needs the
            // delta squared to be <= 0.
            if (roughDistanceSq == 0.0) return; // exact hit
        }

        final double axisDelta = depth == 0 ? dx : dy;
        final int nextAxis = depth ^ 1;

        // A delta >= 0 puts the query on the split or to its right, where entries are >= the split
        // value. That side is searched first so bestDistanceSq is as small as possible before the
        // far-side test.
        if (axisDelta >= 0.0) {
            searchNode(mid + 1, end, nextAxis, qx, qy);

            // If the splitting plane is within the current radius,
            // the point on the left side can still beat the current best
            if (axisDelta * axisDelta <= bestDistanceSq) {
                searchNode(start, mid, nextAxis, qx, qy);
            }
        } else {
            searchNode(start, mid, nextAxis, qx, qy);

            // The same bound decides whether the right side is searched when the query lies to the
            // left.
            if (axisDelta * axisDelta <= bestDistanceSq) {
                searchNode(mid + 1, end, nextAxis, qx, qy);
            }
        }
    }
}
