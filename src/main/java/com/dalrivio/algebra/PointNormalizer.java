/*
 * Rescales two matched point sets and records the 3x3 homogeneous transforms that did it. Each
 * normalize method measures both sets and writes the scaled points into the arrays given at
 * construction. It fills transform1 for the first set, then fills transform2 for the second set
 * and passes it to MatrixInverter.invertInPlace with tempMatrix. applyTransform later combines a
 * 3x3 matrix with those two transforms, so a normalize method must run first. Apart from the
 * caller's arrays, the only state kept is the two scales, which each call overwrites.
 */
package com.dalrivio.algebra;

public class PointNormalizer
{
    private static final double sqrtTwo = Math.sqrt(2);
    /**
     * Output arrays. The constructor used decides which of these are set, and the rest stay null,
     * so normalize2D needs the first constructor and the other three methods need the second.
     */
    private final double[][] normalizedFirst,normalizedSecond;
    private final double[] xFirst,yFirst;
    private final double[] xSecond,ySecond;
    /**
     * Caller-owned 3x3 matrices written in place. transform1 only gets its scale, offset and
     * [2][2] entries, so its other entries keep whatever the caller stored.
     */
    private final double[][] transform1,transform2;
    private final double[][] tempMatrix;
    /**
     * Scales from the most recent normalize call; they are zero until one has run.
     */
    private double scale1,scale2;

    public PointNormalizer(double[][] normalizedFirst, double[][] normalizedSecond, double[][] transform1, double[][] transform2, double[][] tempMatrix)
    {
        this.normalizedFirst = normalizedFirst;
        this.normalizedSecond = normalizedSecond;
        this.xFirst = null;  this.yFirst = null;
        this.xSecond = null;  this.ySecond = null;
        this.transform1 = transform1;this.transform2 = transform2;
        this.tempMatrix = tempMatrix;
    }
    public PointNormalizer(double[] xFirst, double[] yFirst, double[] xSecond, double[] ySecond, double[][] transform1, double[][] transform2, double[][] tempMatrix)
    {
        this.xFirst = xFirst;
        this.yFirst = yFirst;
        this.xSecond = xSecond;
        this.ySecond = ySecond;
        this.normalizedFirst = null;
        this.normalizedSecond = null;
        this.transform1 = transform1;this.transform2 = transform2;
        this.tempMatrix = tempMatrix;
    }
    ///////////////////////////////
    //Getters

    public double getScale1() {return scale1;}
    public double getScale2() {return scale2;}
    /**
     * Returns the arrays passed to the constructor, not copies, so callers see each later
     * normalize call write into them.
     */
    public double[][] getNormalizedFirst() {return normalizedFirst;}
    public double[] getXFirst() {return xFirst;}
    public double[] getYFirst() {return yFirst;}
    public double[][] getNormalizedSecond() {return normalizedSecond;}
    public double[] getXSecond() {return xSecond;}
    public double[] getYSecond() {return ySecond;}

    ///////////////////////////////
    public void normalize2D(int count,double[][] xy1,double[][] xy2)
    {
        // Each set is moved to its centroid and scaled so its mean distance from the centroid
        // becomes sqrt(2). Example: points (0,0) and (2,0) have centroid (1,0) and mean distance
        // 1, so scale1 is about 1.414 and offset_x1 about -1.414, and the points map to about
        // (-1.414,0) and (1.414,0).
        double ox,oy,len,count1=1.0/((double)count);
        double sumX,sumY,dx,dy;

        //First point set
        sumX = 0.0; sumY = 0.0;
        for(int i=0;i<count;i++)
        {
            sumX += xy1[i][0];
            sumY += xy1[i][1];
        }
        ox = sumX*count1;
        oy = sumY*count1;
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = xy1[i][0]-ox;
            dy = xy1[i][1]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }
        // With count zero, len is NaN, and with all points at one location it is zero, so the
        // scale is not finite; nothing checks for either case.
        len = count1*sumX;
        scale1 = sqrtTwo*(1.0/len);
        double offset_x1 = -scale1*ox;
        double offset_y1 = -scale1*oy;

        transform1[0][0] = scale1; transform1[1][1] = scale1;
        transform1[2][2] = 1.0;
        transform1[0][2] = offset_x1; transform1[1][2] = offset_y1;

        for(int i=0;i<count;i++)
        {
            normalizedFirst[i][0] = scale1*xy1[i][0]+offset_x1;
            normalizedFirst[i][1] = scale1*xy1[i][1]+offset_y1;
        }

        //Second point set
        sumX = 0.0; sumY = 0.0;
        for(int i=0;i<count;i++)
        {
            sumX += xy2[i][0];
            sumY += xy2[i][1];
        }
        ox = sumX*count1;
        oy = sumY*count1;
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = xy2[i][0]-ox;
            dy = xy2[i][1]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }
        len = count1*sumX;
        scale2 = sqrtTwo*(1.0/len);
        double offset_x2 = -scale2*ox;
        double offset_y2 = -scale2*oy;

        // Unlike transform1, every entry of transform2 is written before the inversion call, so
        // its earlier contents do not matter.
        transform2[0][0] = scale2;transform2[0][1] = 0;transform2[0][2] = offset_x2;
        transform2[1][0] = 0;transform2[1][1] = scale2;transform2[1][2] = offset_y2;
        transform2[2][0] = 0;transform2[2][1] = 0;transform2[2][2] = 1;

        for(int i=0;i<count;i++)
        {
            normalizedSecond[i][0] = scale2 * xy2[i][0]+ offset_x2;
            normalizedSecond[i][1] = scale2 * xy2[i][1]+ offset_y2;
        }

        //Invert transform2
        MatrixInverter.invertInPlace(transform2,tempMatrix);
    }

    /**
     * Same arithmetic as normalize2D, but over separate x and y arrays, writing into xFirst,
     * yFirst, xSecond and ySecond.
     */
    public void normalize(int count,double[] x1,double[] y1,double[] x2,double[] y2)
    {
        double ox,oy,len,count1=1.0/((double)count);
        double sumX,sumY,dx,dy;

        //First point set
        sumX = 0.0; sumY = 0.0;
        for(int i=0;i<count;i++)
        {
            sumX += x1[i];
            sumY += y1[i];
        }
        ox = sumX*count1;
        oy = sumY*count1;
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = x1[i]-ox;
            dy = y1[i]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }
        len = count1*sumX;
        scale1 = sqrtTwo*(1.0/len);
        double offset_x1 = -scale1*ox;
        double offset_y1 = -scale1*oy;

        transform1[0][0] = scale1; transform1[1][1] = scale1;
        transform1[2][2] = 1.0;
        transform1[0][2] = offset_x1; transform1[1][2] = offset_y1;

        for(int i=0;i<count;i++)
        {
            xFirst[i] = scale1*x1[i]+offset_x1;
            yFirst[i] = scale1*y1[i]+offset_y1;
        }

        //Second point set
        sumX = 0.0; sumY = 0.0;
        for(int i=0;i<count;i++)
        {
            sumX += x2[i];
            sumY += y2[i];
        }
        ox = sumX*count1;
        oy = sumY*count1;
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = x2[i]-ox;
            dy = y2[i]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }
        len = count1*sumX;
        scale2 = sqrtTwo*(1.0/len);
        double offset_x2 = -scale2*ox;
        double offset_y2 = -scale2*oy;

        transform2[0][0] = scale2;transform2[0][1] = 0;transform2[0][2] = offset_x2;
        transform2[1][0] = 0;transform2[1][1] = scale2;transform2[1][2] = offset_y2;
        transform2[2][0] = 0;transform2[2][1] = 0;transform2[2][2] = 1;

        for(int i=0;i<count;i++)
        {
            xSecond[i] = scale2 * x2[i]+ offset_x2;
            ySecond[i] = scale2 * y2[i]+ offset_y2;
        }

        //Invert transform2
        MatrixInverter.invertInPlace(transform2,tempMatrix);
    }

    /**
     * Measures the mean distance of the second set from the given origin and uses its inverse,
     * without the sqrt(2) factor, as the scale for both sets. The origin only sets the scale:
     * points are multiplied, not shifted, and both transforms have zero offsets. Example:
     * distances 2 and 4 from (ox,oy) give mean 3 and scale 1/3.
     */
    public void normalizeWithOffsets(int count,double[] x1,double[] y1,double[] x2,double[] y2,double ox,double oy)
    {
        double count1=1.0/((double)count);
        double sumX,dx,dy;

        //Second point set
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = x2[i]-ox;
            dy = y2[i]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }

        scale2 = 1.0/(sumX*count1);

        transform2[0][0] = scale2;transform2[0][1] = 0;transform2[0][2] = 0.0;
        transform2[1][0] = 0;transform2[1][1] = scale2;transform2[1][2] = 0.0;
        transform2[2][0] = 0;transform2[2][1] = 0;transform2[2][2] = 1;

        for(int i=0;i<count;i++)
        {
            xSecond[i] = scale2 * x2[i];
            ySecond[i] = scale2 * y2[i];
        }

        //Invert transform2
        MatrixInverter.invertInPlace(transform2,tempMatrix);

        // The first set reuses the second set's scale so a distance means the same in both scaled
        // sets; unlike transform2, transform1 is not passed to the inverter.
        scale1 = scale2;

        transform1[0][0] = scale1; transform1[1][1] = scale1;
        transform1[2][2] = 1.0;
        transform1[0][2] = 0; transform1[1][2] = 0;

        for(int i=0;i<count;i++)
        {
            xFirst[i] = scale1*x1[i];
            yFirst[i] = scale1*y1[i];
        }
    }

    /**
     * Same as normalizeWithOffsets with the origin read from center[0] and center[1]; the first
     * set's own positions never affect the scale.
     */
    public void normalizeWithCenter(int count,double[] x1,double[] y1,double[] x2,double[] y2,double[] center)
    {
        double ox,oy,len,count1=1.0/((double)count);
        double sumX,dx,dy;

        //Second point set
        ox = center[0];
        oy = center[1];
        sumX = 0.0;
        for(int i=0;i<count;i++)
        {
            dx = x2[i]-ox;
            dy = y2[i]-oy;
            sumX += Math.sqrt(dx*dx+dy*dy);
        }
        len = count1*sumX;
        scale2 = 1.0/len;

        transform2[0][0] = scale2;transform2[0][1] = 0;transform2[0][2] = 0.0;
        transform2[1][0] = 0;transform2[1][1] = scale2;transform2[1][2] = 0.0;
        transform2[2][0] = 0;transform2[2][1] = 0;transform2[2][2] = 1;

        for(int i=0;i<count;i++)
        {
            xSecond[i] = scale2*x2[i];
            ySecond[i] = scale2*y2[i];
        }

        //Invert transform2
        MatrixInverter.invertInPlace(transform2,tempMatrix);

        scale1=scale2;

        transform1[0][0] = scale1; transform1[1][1] = scale1;
        transform1[2][2] = 1.0;
        transform1[0][2] = 0; transform1[1][2] = 0;

        for(int i=0;i<count;i++)
        {
            xFirst[i] = scale1*x1[i];
            yFirst[i] = scale1*y1[i];
        }
    }

    /**
     * Passes ab between transform2 and transform1 to sandwich3x3Into, writing the result back into
     * ab. Both transforms must already have been filled by a normalize call.
     */
    public void applyTransform(double[][] ab){MatrixOperations.sandwich3x3Into(transform2,ab,transform1,ab);}
}
