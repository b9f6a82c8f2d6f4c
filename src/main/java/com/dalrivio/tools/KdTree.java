/*
 * k-d tree over double points, used for box searches and nearest-point lookups. build() arranges
 * the rows around medians with quickselect, splitting on axis depth % dimensions. It reorders the
 * caller's array in place, and each node refers to that array's row. Both queries fill the
 * caller's min and max arrays with a box of searchRadius around the point, collect every stored
 * point inside it, and pick the smallest squared distance. Callers supply and reuse the output
 * list and arrays, and each query clears the list first.
 */
package com.dalrivio.tools;

import java.util.ArrayList;

public class KdTree {
	/**
	 * Number of coordinates used per point; points and the min/max arrays need at least this many
	 * entries.
	 */
	private final int dimensions;
	private KdNode root;

	public KdTree(final int dimensions) {
		this.dimensions = dimensions;
	}
    
	public void build(double[][] pts) {
        // Null or empty input leaves an empty tree, so later queries find nothing.
        if (pts == null || pts.length == 0) {
        	root = null;
        } else {
        	root = buildNode(pts, 0, pts.length, 0);
        }
	}    

    private KdNode buildNode(final double[][] pts,
                             final int begin,
                             final int end,
                             final int depth)
    {
        if (end <= begin)
        {
            return null;
        }

        final int   dim = depth % dimensions;
        // The unsigned shift halves the sum without turning negative on int overflow. For rows
        // 0..4, med is 2; rows before it go left and rows after it go right.
        final int   med = (begin + end) >>> 1;

        // Afterwards, rows before med are not greater than pts[med] on this axis and rows after it
        // are not smaller. collectInRange relies on this when pruning.
        selectNth(pts, begin, end - 1, med, dim);

        final KdNode    node = new KdNode(this);
        node.point = pts[med];
        node.left = buildNode(pts, begin, med, depth + 1);
        node.right = buildNode(pts, med + 1, end, depth + 1);

        return node;
    }
    
    // --------------------------------------------------------------------
    // Select the nth element (0-based) using quickselect
    // --------------------------------------------------------------------
    

    
    private void selectNth(final double[][] pts,
    					   int left,
    					   int right,
    					   final int nth,
    					   final int dim) {
        // Narrows [left, right] to the side holding nth until the pivot lands on nth or a single
        // row is left.
        while (left < right) {
            final int   pivot = medianOfThree(pts, left, right, dim);
            final int   newPivot = partition(pts, left, right, pivot, dim);

            if (nth == newPivot)
            {
                return;
            }
            else if (nth < newPivot)
            {
                right = newPivot - 1;
            }
            else
            {
                left = newPivot + 1;
            }
        }
    }

    /**
     * Sorts the left, middle and right rows by this axis and returns the middle index. Example:
     * values 5, 1, 3 become 1, 3, 5, so the pivot is 3 at m.
     */
    private int medianOfThree(final double[][] pts,
                              final int left,
                              final int right,
                              final int dim)
    {
        final int   m = (left + right) >>> 1;
        double v1 = pts[left][dim];
        double v2 = pts[m][dim];
        double v3 = pts[right][dim];

        if (v1 > v2)
        {
            swapRows(pts, left, m);

            double tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        
        if (v1 > v3)
        {
            swapRows(pts, left, right);

            double tmp = v1;
            v1 = v3;
            v3 = tmp;
        }
        
        if (v2 > v3)
        {
            swapRows(pts, m, right);

            double tmp = v2;
            v2 = v3;
            v3 = tmp;
        }

        return m;
    }

    /**
     * Lomuto partition: the pivot is parked at right, rows strictly below its value move forward,
     * and the pivot is then placed at res. res is its final sorted position on this axis.
     */
    private int partition(final double[][] pts,
                          final int           left,
                          final int           right,
                          final int           pivot,
                          final int           dim)
    {
        final double    value = pts[pivot][dim];
        swapRows(pts, pivot, right);

        int res = left;

        for (int i = left; i < right; ++i)
        {
            if (pts[i][dim] < value)
            {
                swapRows(pts, res, i);
                ++res;
            }
        }

        swapRows(pts, res, right);
       

        return res;
    }

    private void swapRows(final double[][] pts,
                          final int           a,
                          final int           b)
    {
        // Only row references are swapped; coordinates are not copied.
        final double[]  tmp = pts[a];
        pts[a] = pts[b];
        pts[b] = tmp;
    }
    
    // --------------------------------------------------------------------
    // public nearestDistance
    // --------------------------------------------------------------------

    
    public double nearestDistance(final double[] pt, 
    							 final double searchRadius,
    							 final double[] min, 
    							 final double[] max,
    							 final ArrayList<double[]> out_best) {
        for (int i = 0 ; i < dimensions; ++i)
        {
            min[i] = pt[i] - searchRadius;
            max[i] = pt[i] + searchRadius;
        }

        out_best.clear();
		if (root != null)
			collectInRange(root, min, max, 0, out_best);

		// The result is a squared distance, and Double.MAX_VALUE when the box holds no point.
		// Because the box is square, a point can be up to searchRadius times the square root of
		// dimensions away.
		double smallestDistance = Double.MAX_VALUE;
		for (int i = 0; i < out_best.size(); i++)
		{
			double dist = squaredDistance(out_best.get(i), pt);
			if (dist < smallestDistance) smallestDistance = dist;
			
			dist = 0.0;
		}
		
		// Moves each point at the smallest distance to the front. Removing index i and inserting
		// at 0 leaves later indices in place, so none is skipped. Distances [4, 1, 9] become [1,
		// 4, 9].
		for (int i = 0; i < out_best.size(); i++)
		{
			double[] point2D = out_best.get(i);
			if (squaredDistance(point2D, pt) == smallestDistance &&
					i != 0)
			{
				// move this point to the front of the list
				out_best.remove(i);
				out_best.addFirst(point2D);
			}
			
			point2D = null;
		}
		
		return smallestDistance;
    }
    
    /**
     * Returns false, leaving dmin and dmax untouched, when the box holds no point.
     */
    public boolean findNearest(final double[] pt, 
				 final double searchRadius,
				 final double[] min, 
				 final double[] max,
				 final ArrayList<double[]> out_best,
				 final double[][] dmin,
				 final double[][] dmax) {
	
	    for (int i = 0 ; i < dimensions; ++i)
		{
		    min[i] = pt[i] - searchRadius;
		    max[i] = pt[i] + searchRadius;
		}
		
		out_best.clear();
		if (root != null)
			collectInRange(root, min, max, 0, out_best);

		if (out_best.size() == 0) {
			return false;
		}
		
		// dmin is scratch for the current point: its x and y go in row 0 and its squared distance
		// in row 1. dmax ends with the closest point in the same layout. Only the first two
		// coordinates are copied, and ties keep the first point found because the test is strict.
		dmax[1][0] = Double.MAX_VALUE;
		for (final double[] array : out_best) {
			dmin[0][0] = array[0];
			dmin[0][1] = array[1];
			
			dmin[1][0] = squaredDistance(array, pt);
			if (dmin[1][0] < dmax[1][0]) {
				dmax[1][0] = dmin[1][0];
				dmax[0][0] = dmin[0][0];
				dmax[0][1] = dmin[0][1];
			}
		}
		
		return true;
	}
   
    private double squaredDistance(final double[] point0,
    							  final double[] point1)
    {
    	double dist0 = 0.0;

        for (int i = 0; i < dimensions; ++i) {
            final double    d = point1[i] - point0[i];
            dist0 += d * d;
        }
        
        return dist0;
    }
    
    private void collectInRange(final KdNode kdnode,
								final double[] min,
								final double[] max,
								final int           depth,
								final ArrayList<double[]> out_best)
    {
        if (kdnode == null)
        {
            return;
        }

        // A point is collected only if it lies within the box on every axis, inclusive, but
        // pruning uses only the split axis.
        final int           dim = depth % dimensions;
        final double[]      pt = kdnode.point;
        boolean passed = true;
        for (int i = 0; i < dimensions; ++i)
        {
            double mn = min[i];
            double mx = max[i];
            double p = pt[i];
            if (p < mn || p > mx)
            {
                passed = false;
                break;
            }
        }

        if (passed) out_best.add(pt);

        // Both tests are inclusive because rows equal to the split value can sit on either side
        // after selection.
        if (min[dim] <= pt[dim]) collectInRange(kdnode.left, min, max, depth + 1, out_best);
        if (max[dim] >= pt[dim]) collectInRange(kdnode.right, min, max, depth + 1, out_best); 
    }
}
