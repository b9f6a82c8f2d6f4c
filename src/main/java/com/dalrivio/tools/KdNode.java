/*
 * Node of a k-d tree holding one point and two subtrees.
 */
package com.dalrivio.tools;

public class KdNode
{
    // fields
	public KdNode right;
	public KdNode left;
	public double[] point;

	public KdNode(final KdTree kdTree) {
	}
}
