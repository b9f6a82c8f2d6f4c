package com.dalrivio.statistics;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Median of a range of a float[] by in-place quickselect. The range is
 * permuted by the call. Mirrors DoubleMedian, retyped for float[].
 */
public class FloatMedian
{
    //Ranges spanning more than this many index steps are selected with
    //random pivots, smaller ones with the midpoint as pivot
    private static final int RANDOM_PIVOT_THRESHOLD = 500;

    /**
     * Same contract as DoubleMedian.median. The bounds are inclusive, and the range is reordered.
     */
    public static float median(float[] d, int p, int q)
    {
        if (q-p > RANDOM_PIVOT_THRESHOLD)
            return medianLargeArray(d, p, q);

        return medianByQuickSelect(d, p, q);
    }

    private static float medianLargeArray(float[] d, int p, int q)
    {
        int length = q-p+1;
        // Example: p=10 with length 8 gives medIndex 14, the upper middle rank.
        int medIndex = p + (length>>>1);//index the returned value must occupy
        
        //SELECTION RANKS THE CALLER'S ARRAY IN PLACE
        if ((length & 1) == 1)
            return doSortingsFast(d, p, q, medIndex);

        //EVEN LENGTH: THE TWO ELEMENTS ARE THE MAXIMUM OF THE
        //LOWER ELEMENTS AND THE ELEMENT AT medIndex
        float upper = doSortingsFast(d, p, q, medIndex);
        // The range before medIndex holds only values no greater than upper. It is non-empty for
        // any even length of at least 2.
        float lower = Float.NEGATIVE_INFINITY;

        //FIND THE LOWER ELEMENT
        for (int y = p; y < medIndex; y++)
        {
            // A NaN never passes the strict comparison, so it is never chosen as lower.
            if (d[y] > lower)
                lower = d[y];
        }

        //INTERPOLATE A VALUE BETWEEN THE TWO ELEMENTS
        return lower + ((upper-lower)*0.5f);
    }

    //QUICK SELECT WITH A RANDOM PIVOT
    private static float doSortingsFast(float[] d, int p, int q, int midI)
    {
        // midI stays within [p,q] on every pass, so the range shrinks toward it.
        while (p != q)
        {
            int pivotIndex = partition(d, p, q, ThreadLocalRandom.current().nextInt(p, q + 1));

            if (midI == pivotIndex)
                return d[midI];
            else if (midI < pivotIndex)
                q = pivotIndex-1;
            else
                p = pivotIndex+1;
        }

        return d[p];
    }

    //LOMUTO PARTITION AROUND THE PIVOT'S VALUE: RETURNS THE FINAL
    //RANK OF THE PIVOT. ELEMENTS BELOW THE PIVOT END UP BEFORE IT,
    //ELEMENTS AT OR ABOVE AFTER IT IN NO PARTICULAR ORDER
    private static int partition(float[] d, int p, int q, int pivotIndex)
    {
        // The pivot value is kept here because the swap below moves it away from pivotIndex.
        float pivot = d[pivotIndex];
        float temp;

        //COLLECT PIVOT AT THE END OF THE PARTITION
        temp = d[pivotIndex];
        d[pivotIndex] = d[q];
        d[q] = temp;

        //COLLECT ALL ELEMENTS SMALLER THAN PIVOT IN THE REGIONS BELOW IT
        int y = p;

        // Values equal to the pivot are left behind it, so the returned index is its rank.
        for (int x = p; x < q; x++)
        {
            if (d[x] < pivot)
            {
                //PUT SMALLER ELEMENTS AWAY FROM LATER ELEMENTS
                temp = d[y];
                d[y++] = d[x];
                d[x] = temp;
            }
        }

        //MOVE THE PIVOT TO THE CENTRAL POINT
        //ALL ELEMENTS BEFORE ARE LOWER INDEXED
        //ALL ELEMENTS AFTER ARE HIGHER INDEXED
        d[q] = d[y];
        d[y] = pivot;

        return y;
    }

    //QUICK SELECT WITH THE MIDPOINT AS PIVOT, USED FOR SMALLER RANGES
    private static float medianByQuickSelect(float[] d, int x1, int x2)
    {
        int length = x2-x1+1;
        int middle = x1+(length>>>1);

        if ((length & 1) == 1)//ODD LENGTH
        {
            return selectKth(d, x1, x2, middle);
        }
        
        //EVEN LENGTH: SELECT THE TWO MIDDLE ELEMENTS
        float lower = selectKth(d, x1, x2, middle-1);
        // The two calls share the array. The second one works correctly on whatever order the
        // first one left.
        float upper = selectKth(d, x1, x2, middle);

        //AVERAGE THE TWO ELEMENTS TO GET THE MEDIAN
        return (lower+upper)*0.5f;
    }

    //LOMUTO PARTITION ABOUT THE MIDPOINT OF THE SUB-ARRAY
    private static float selectKth(float[] d, int x1, int x2, int k)
    {
        // Reducing the range to a single index means that index holds rank k.
        while (x1 < x2)
        {
            //COLLECT THE MIDPOINT PIVOT AT THE END OF THE SUB-ARRAY
            int middle = (x1 + x2) >>> 1;
            float pivot = d[middle];

            d[middle] = d[x2];
            d[x2] = pivot;
            
            int i = x1;

            for (int j = x1; j < x2; j++)
            {
                if (d[j] < pivot)
                {
                    float tempValue = d[i];
                    d[i++] = d[j];
                    d[j] = tempValue;
                }
            }

            //MOVE THE PIVOT TO THE CENTRAL POINT
            //ALL ELEMENTS BEFORE ARE LOWER INDEXED
            //ALL ELEMENTS AFTER ARE HIGHER INDEXED          
            d[x2] = d[i];
            d[i] = pivot;
           
            //CHOOSE WHICH SIDE TO WORK ON
            if (k == i)//CURRENT PIVOT VALUE IS THE KTH ELEMENT
                return d[k];
            else if (k < i)//THE KTH ELEMENT MUST BE IN THE LOWER SIDE
                x2 = i-1;//SET THE MAX INDEX TO THE TOP OF THE LOWER SIDE
            else//THE KTH ELEMENT MUST BE IN THE HIGHER SIDE
                x1 = i+1;//SET THE MIN INDEX TO THE BOTTOM OF THE HIGHER SIDE
        }
        
        //THE ONLY ELEMENT LEFT MUST BE THE KTH ELEMENT
        return d[x1];
    }
}
