/*
 * Static geometry helpers for distortion modelling: the image center and half-diagonal, mean
 * Euclidean distances from points to a reference, and the norm of a point list's first coordinate.
 * Every method reads only its arguments and keeps no state.
 */
package com.dalrivio.registrationDistortionModelling;

public class DistortionUtils {
    
    /**
     * Returns the distance from a corner to the center, which is half the diagonal; for 100 by 50
     * this is sqrt(2500 + 625), about 55.9.
     */
    static public double centerDistance(int imageWidth, int imageHeight) {
        
        double halfWidth = imageWidth / 2.0;
        double halfHeight = imageHeight / 2.0;
        
        return Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
    }
    
    /**
     * Averages over points.length, so an empty array gives NaN; each row needs at least two
     * entries, x then y.
     */
    static public double meanDistanceToPoint(double[][] points,
            double[] referencePoint) {
        
        double meanDistance = 0.0;
        double deltaX = 0.0;
        double deltaY = 0.0;
        
        for (int k = 0; k < points.length; k++) {
            
            deltaX = points[k][0] - referencePoint[0];
            deltaY = points[k][1] - referencePoint[1];
            
            meanDistance = meanDistance + Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }
        meanDistance = meanDistance / points.length;
        
        return meanDistance;
    }
    
    /**
     * Averages over all points in all groups together, not group by group; with no points at all
     * numPoints stays 0 and the result is NaN.
     */
    static public double meanDistanceToPoints(double[][][] points,
            double[] referencePoint) {
        
        double meanDistance = 0.0;
        double deltaX = 0.0;
        double deltaY = 0.0;
        int numPoints = 0;
        
        for (int k = 0; k < points.length; k++) {
            
            for (int m = 0; m < points[k].length; m++) {
                
                deltaX = points[k][m][0] - referencePoint[0];
                deltaY = points[k][m][1] - referencePoint[1];
                
                meanDistance = meanDistance + Math.sqrt(deltaX * deltaX
                        + deltaY * deltaY);
                
                ++numPoints;
            }
        }
        meanDistance = meanDistance / numPoints;
        
        return meanDistance;
    }
    
    /**
     * Each star row must hold Integer center x and y at indices 4 and 5 and a double[][] of points
     * at index 7, or a ClassCastException follows; numStars counts points, not stars.
     */
    static public double meanDistanceToStars(Object[][] stars) {
        
        double meanDistance = 0.0;
        double deltaX = 0.0;
        double deltaY = 0.0;
        int numStars = 0;
        
        for (int k = 0; k < stars.length; k++) {
            
            double[][] starPoints = (double[][]) stars[k][7];
            
            for (int j = 0; j < starPoints.length; j++) {
                
                deltaX = starPoints[j][0] - ((Integer)stars[k][4]).intValue();
                deltaY = starPoints[j][1] - ((Integer)stars[k][5]).intValue();
                
                meanDistance = meanDistance + Math.sqrt(deltaX * deltaX
                        + deltaY * deltaY);
                ++numStars;
            }
            starPoints = null;
        }
        meanDistance = meanDistance / numStars;
        
        return meanDistance;
    }
    
    static public double[] centerPoint(int imageWidth, int imageHeight) {
        
        double[] centerPoint = new double[2];
        // Integer division truncates before widening, so width 101 gives 50.0, while
        // centerDistance uses the exact half, 50.5.
        centerPoint[0] = imageWidth / 2;
        centerPoint[1] = imageHeight / 2;
        
        return centerPoint;
    }
    
    /**
     * Only the first entry of each row is used: rows with x values 3 and 4 give 5.
     */
    static public double columnNorm(double[][] points) {
        
        double columnNorm = 0;
        
        for (int k = 0; k < points.length; k++) {
            
            columnNorm = columnNorm + points[k][0] * points[k][0];
        }
        
        return Math.sqrt(columnNorm);
    }
}
