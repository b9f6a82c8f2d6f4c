/*
 * Static geometry helpers for distortion modelling: half the image diagonal, the image centre,
 * vector length, and mean distance of points from a centre, given as a flat list, as nested
 * groups, or as rows that carry their own centre and points. The methods share no state.
 */
package com.dalrivio.registrationDistortionModelling;

public class DistortionMath
{
	/**
	 * For a 4000×3000 frame this returns sqrt(2000² + 1500²) = 2500.
	 */
	public static double halfDiagonal(int width, int height)
	{
		double width2 = width / 2.0;
		double height2 = height / 2.0;
		return (Math.sqrt( width2 * width2 + height2 * height2 )); 
	}

	public static double meanDistance2D(double[][] posArray, double[] center)
	{
		double total = 0.0;
		int count = posArray.length;
		for(int j = 0 ; j < count ; j++)
		{
			double x = posArray[j][0] - center[0];
			double y = posArray[j][1] - center[1];
			total = total + Math.sqrt(x * x + y * y);
		}
		
		// An empty posArray gives 0.0 / 0, which is NaN.
		return total / count;
	}

	public static double meanDistanceNested(double[][][] posArray, double[] center)
	{
		double total = 0.0;
		int count = 0;
		for(int i = 0 ; i < posArray.length ; i++)
		{
			for(int j = 0 ; j < posArray[i].length ; j++)
			{
				double x = posArray[i][j][0] - center[0];
				double y = posArray[i][j][1] - center[1];
				total = total + Math.sqrt(x * x + y * y);
			}
			// count adds up the group sizes, so the mean is taken over all points rather than over
			// groups; no points at all yields NaN.
			count = count + posArray[i].length;
		}
		
		return total / count;
	}

	public static double meanDistanceObjects(Object[][] controlPointArray)
	{
		double total = 0.0;
		int count = 0;
		for(int i = 0 ; i < controlPointArray.length ; i++)
		{
			// Each row holds its point array at index 7 and the integer centre x and y at indices
			// 4 and 5.
			double[][] ptArray = (double[][])controlPointArray[i][7];
			
			for(int j = 0 ; j < ptArray.length ; j++)
			{
				double x = ptArray[j][0] - (int)controlPointArray[i][4];
				double y = ptArray[j][1] - (int)controlPointArray[i][5];
				total = total + Math.sqrt(x * x + y * y);
			}
			count = count + ptArray.length;
			
			ptArray = null;
		}
		
		return total / count;
	}
	
	public static double[] halfSize(int width, int height)
	{
		double[] center = new double[2];
		// Integer division drops the half pixel, so 1001×801 gives (500.0, 400.0).
		center[0] = width / 2;
		center[1] = height / 2;

		return center;
	}

    public static double norm(double[] p)
    {
        double sumSquares = 0.0;
        for(int i = 0; i < p.length; i++)
            sumSquares += p[i] * p[i];
        return Math.sqrt(sumSquares);
    }

    public static double norm2D(double[][] p)
    {
        double sumSquares = 0.0;
        for(int i = 0 ; i < p.length; i++)
            sumSquares += p[i][0] * p[i][0];
        return Math.sqrt(sumSquares);
    }
}
