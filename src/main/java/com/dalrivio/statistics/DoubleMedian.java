package com.dalrivio.statistics;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Median of a range of a double[] by in-place quickselect. The range is
 * permuted by the call.
 */
public class DoubleMedian
{
    //Ranges spanning more than this many index steps are selected with
    //random pivots, smaller ones with the midpoint as pivot
    private static final int RANDOM_PIVOT_THRESHOLD = 500;

    /**
     * p and q are inclusive. Example: p=0 with q=500 (501 elements) takes the midpoint path, while
     * q=501 takes the random-pivot path.
     */
    public static double median(double[] d, int p, int q)
    {
        if (q-p > RANDOM_PIVOT_THRESHOLD)
            return medianLargeArray(d, p, q);

        return medianByQuickSelect(d, p, q);
    }

    private static double medianLargeArray(double[] d, int p, int q)
    {
        int length = q-p+1;
        // Example: p=0 with length 6 gives medIndex 3, the upper of the two middle elements. With
        // length 5 it gives 2, the exact middle.
        int medIndex = p + (length>>>1);//index the returned value must occupy

        //SELECTION RANKS THE CALLER'S ARRAY IN PLACE
        if ((length & 1) == 1)
            return doSortingsFast(d, p, q, medIndex);

        //EVEN LENGTH: THE TWO ELEMENTS ARE THE MAXIMUM OF THE
        //LOWER ELEMENTS AND THE ELEMENT AT medIndex
        double upper = doSortingsFast(d, p, q, medIndex);
        // After selection, every element in d[p,medIndex) is no greater than upper. Their maximum
        // is therefore the element that ranks just below it. Even lengths of at least 2 guarantee
        // this range is not empty.
        double lower = Double.NEGATIVE_INFINITY;

        //FIND THE LOWER ELEMENT
        for (int y = p; y < medIndex; y++)
        {
            // The strict comparison skips NaN values.
            if (d[y] > lower)
                lower = d[y];
        }

        //INTERPOLATE A VALUE BETWEEN THE TWO ELEMENTS
        return lower + ((upper-lower)*0.5);
    }

    //QUICK SELECT WITH A RANDOM PIVOT
    private static double doSortingsFast(double[] throwAway, int p, int q, int medIndex)
    {
        // Narrowing always keeps medIndex inside [p,q], so the loop ends when the range closes on
        // it.
        while (p != q)
        {
            // The upper bound of nextInt is exclusive, so the pivot always lies in [p,q].
            int pivotIndex = partition(throwAway, p, q, ThreadLocalRandom.current().nextInt(p, q + 1));

            if (medIndex == pivotIndex)
                return throwAway[medIndex];
            else if (medIndex < pivotIndex)
                q = pivotIndex-1;
            else
                p = pivotIndex+1;
        }

        return throwAway[p];
    }

    //LOMUTO PARTITION AROUND THE PIVOT'S VALUE: RETURNS THE FINAL
    //RANK OF THE PIVOT. ELEMENTS BELOW THE PIVOT END UP BEFORE IT,
    //ELEMENTS AT OR ABOVE AFTER IT IN NO PARTICULAR ORDER
    private static int partition(double[] throwAway, int p, int q, int pivotIndex)
    {
        double pivot = throwAway[pivotIndex];
        double transferValue;

        //COLLECT PIVOT AT THE END OF THE PARTITION
        transferValue = throwAway[pivotIndex];
        throwAway[pivotIndex] = throwAway[q];
        throwAway[q] = transferValue;

        //COLLECT ALL ELEMENTS SMALLER THAN PIVOT IN THE REGIONS BELOW IT
        int y = p;

        // Values equal to the pivot stay on its right, so the returned index is the pivot's rank
        // within [p,q].
        for (int x = p; x < q; x++)
        {
            if (throwAway[x] < pivot)
            {
                //PUT SMALLER ELEMENTS AWAY FROM LATER ELEMENTS
                transferValue = throwAway[y];
                throwAway[y++] = throwAway[x];
                throwAway[x] = transferValue;
            }
        }

        //MOVE THE PIVOT TO THE CENTRAL POINT
        //ALL ELEMENTS BEFORE ARE LOWER INDEXED
        //ALL ELEMENTS AFTER ARE HIGHER INDEXED
        throwAway[q] = throwAway[y];
        throwAway[y] = pivot;

        return y;
    }

    //QUICK SELECT WITH THE MIDPOINT AS PIVOT, USED FOR SMALLER RANGES
    private static double medianByQuickSelect(double[] d, int x1, int x2)
    {
        int length = x2-x1+1;
        // Example: x1=0 with length 4 gives middle 2, so ranks 1 and 2 are averaged.
        int middle = x1+(length>>>1);

        if ((length & 1) == 1)//ODD LENGTH
        {
            return selectKth(d, x1, x2, middle);
        }

        //EVEN LENGTH: SELECT THE TWO MIDDLE ELEMENTS
        double lower = selectKth(d, x1, x2, middle-1);
        // The second selection runs on the range the first has already permuted. It selects again
        // from scratch and does not rely on that order.
        double upper = selectKth(d, x1, x2, middle);

        //AVERAGE THE TWO ELEMENTS TO GET THE MEDIAN
        return (lower+upper)*0.5;
    }

    //LOMUTO PARTITION ABOUT THE MIDPOINT OF THE SUB-ARRAY
    private static double selectKth(double[] d, int x1, int x2, int k)
    {
        // k always stays within [x1,x2], so the range never becomes empty.
        while (x1 < x2)
        {
            //COLLECT THE MIDPOINT PIVOT AT THE END OF THE SUB-ARRAY
            int middle = (x1 + x2) >>> 1;
            double pivot = d[middle];

            d[middle] = d[x2];
            d[x2] = pivot;

            int i = x1;

            for (int j = x1; j < x2; j++)
            {
                if (d[j] < pivot)
                {
                    double tempValue = d[i];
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
