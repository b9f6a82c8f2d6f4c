/*
 * Builds a two-dimensional k-d tree with explicit node and child arrays over caller-supplied x and
 * y arrays, and finds the nearest point within a radius. build reorders a permutation of indices
 * with quickselect, alternating x and y by depth, and records each range's median as a node whose
 * children are node numbers, or -1 for none. nearest descends from the root and takes the child on
 * the query's side first. It visits the other child only when the splitting line is within the
 * best distance found so far. Search reads coordinates straight from xs and ys, so those arrays
 * must keep their values between build and queries.
 */
package com.dalrivio.KDtrees;

/**
 * Two-dimensional KD-tree whose nodes and child links are stored in arrays.
 * <p>
 * Point indices are reordered while building, queries do not allocate,
 * and the tree can be reused with build().
 */
public final class ReferenceKdTree2D {

    // Coordinate arrays from the most recent build
    private double[] xs, ys;
    /**
     * Count from the last build; nodes exist only for indices below it.
     */
    private int pointTotal;

    // Tree storage
    private final int[] nodePointIndex;
    /**
     * Indexed by node number; -1 marks an empty subrange.
     */
    private final int[] leftChild;
    private final int[] rightChild;
    /**
     * A permutation of the caller's indices, reordered by selectKth; nodePointIndex takes its
     * entries from here.
     */
    private final int[] order;

    private final int capacity;
    /**
     * -1 means the tree is empty. After a non-empty build it is always 0, because the root is
     * numbered first.
     */
    private int rootNode;

    // Search scratch state; queries remain allocation free and single threaded
    private int bestIndex;
    private double bestDistanceSq;

    // used while building
    private int nodeCount;

    public ReferenceKdTree2D(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Capacity must be positive");
        this.capacity = capacity;

        nodePointIndex = new int[capacity];
        leftChild = new int[capacity];
        rightChild = new int[capacity];
        order = new int[capacity];
        rootNode = -1;
    }

    public void build(double[] xs, double[] ys, int pointTotal) {
        if (xs == null || ys == null) throw new NullPointerException("Coordinate arrays must not be null");
        if (pointTotal < 0 || pointTotal > capacity || pointTotal > xs.length || pointTotal > ys.length) {
            throw new IllegalArgumentException("Invalid point count: " + pointTotal);
        }

        this.xs = xs;
        this.ys = ys;
        this.pointTotal = pointTotal;

        if (pointTotal == 0) {
            // Setting -1 makes nearest return -1 instead of walking nodes left from a previous
            // build.
            rootNode = -1;
            return;
        }

        for (int i = 0; i < pointTotal; i++) order[i] = i;
        nodeCount = 0;
        rootNode = buildNode(0, pointTotal, 0);
    }

    public int nearest(double qx, double qy, double radius) {
        bestIndex = -1;
        // radius squared is the starting bound, and only strictly closer points replace it, so a
        // point exactly at radius is never returned.
        bestDistanceSq = radius * radius;
        if (rootNode < 0) return -1;
        searchNode(rootNode, 0, qx, qy);
        return bestIndex;
    }

    /** Returns squared distance of the last successful nearest hit; radius squared if no hit. */
    public double getBestDistanceSq() {
        return bestDistanceSq;
    }

    private int buildNode(int start, int end, int depth) {
        if (start >= end) return -1;

        final int mid = (start + end) >>> 1;
        // Even depths split on x and odd depths on y; searchNode uses the same parity.
        final int axis = depth & 1;
        selectKth(start, end - 1, mid, axis);

        // A node is numbered before its children, so numbering is pre-order. For three points the
        // root is 0, the left child 1 and the right child 2.
        final int nodeIndex = nodeCount++;
        // The median is read right after selectKth places it. The recursive calls only rearrange
        // other ranges, so this entry stays valid.
        nodePointIndex[nodeIndex] = order[mid];
        leftChild[nodeIndex] = buildNode(start, mid, depth + 1);
        rightChild[nodeIndex] = buildNode(mid + 1, end, depth + 1);
        return nodeIndex;
    }

    private void selectKth(int lo, int hi, int k, int axis) {
        while (lo < hi) {
            // Ranges of at most nine entries are sorted outright, which also settles position k.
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
        int mid = (lo + hi) >>> 1;

        double vLo = coordinate(order[lo], axis);
        double vMid = coordinate(order[mid], axis);
        double vHi = coordinate(order[hi], axis);

        if (vLo > vMid) {
            swap(lo, mid);
            double tmp = vLo;
            vLo = vMid;
            vMid = tmp;
        }
        if (vLo > vHi) {
            swap(lo, hi);
            double tmp = vLo;
            vLo = vHi;
            vHi = tmp;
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
            // Only strictly smaller values move left; entries equal to the pivot stay on the
            // right.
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
            int value = order[i];
            double key = coordinate(value, axis);
            int j = i - 1;

            // Strict > stops the shift at equal keys, so entries with equal coordinates keep their
            // relative order.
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
        int tmp = order[i];
        order[i] = order[j];
        order[j] = tmp;
    }

    private void searchNode(int node, int depth, double qx, double qy) {
        if (node < 0) return;

        // Coordinates come from the caller's arrays through the stored original index, not from a
        // packed copy.
        final int pointIndex = nodePointIndex[node];
        final double px = xs[pointIndex];
        final double py = ys[pointIndex];

        final double dx = qx - px;
        final double dy = qy - py;
        final double roughDistanceSq = dx * dx + dy * dy;

        // Point on median used at the root of this subtree
        if (roughDistanceSq < bestDistanceSq) {
            bestDistanceSq = roughDistanceSq;
            bestIndex = pointIndex;
        }

        final int nearChild;
        final int farChild;
        final double axisDelta;

        if ((depth & 1) == 0) {
            axisDelta = dx;
            // A negative dx puts the query on the left of the split, where entries are <= the
            // split value; dx of 0 searches the right side first. Example: dx of -2 makes left the
            // near child and right the far child.
            if (dx < 0) {
                nearChild = leftChild[node];
                farChild = rightChild[node];
            } else {
                nearChild = rightChild[node];
                farChild = leftChild[node];
            }
        } else {
            axisDelta = dy;
            // The same choice on y for odd depths.
            if (dy < 0) {
                nearChild = leftChild[node];
                farChild = rightChild[node];
            } else {
                nearChild = rightChild[node];
                farChild = leftChild[node];
            }
        }

        final int nextDepth = depth + 1;
        // The near side is always searched first so bestDistanceSq shrinks before the far-side
        // test.
        if (nearChild >= 0) {
            searchNode(nearChild, nextDepth, qx, qy);
        }

        // The far side is considered iff the splitting-planes distance can still
        // be smaller than the current best
        if (farChild >= 0 && axisDelta * axisDelta <= bestDistanceSq) {
            searchNode(farChild, nextDepth, qx, qy);
        }
    }
}
