package com.dalrivio.statistics;

/**
 * In-place sort of a float[] prefix: the non-NaN values are moved to the
 * front and sorted ascending by a three-way quicksort that finishes small
 * ranges with insertion sort.
 */
public final class FloatSorter
{
    //Ranges whose hi-lo is at or below this are finished by insertion sort
    private static final int INSERTION_THRESHOLD = 48;

    /**
     * Sorts the non-NaN values among the first length elements of d
     * ascending at the front of d; the NaN values end up after them.
     */
    public static void sortIgnoringNaN(float[] d, int length)
    {
        //quickSort TAKES INCLUSIVE INDICES
        int lastSorted = compactNonNaN(d, length)-1;

        // When length is 0 or every value is NaN, lastSorted is -1. quickSort then goes straight
        // to insertionSort, which does nothing.
        quickSort(d, 0, lastSorted);
    }

    //Moves every non-NaN value in d[0,length) to the front, preserving
    //relative order, and returns how many there are.
    private static int compactNonNaN(float[] d, int length)
    {
        // Values are swapped rather than overwritten, so the NaN values end up behind the non-NaN
        // ones and are not lost.
        int writeIndex = 0;//next non-NaN slot
        float temp;

        for (int readIndex = 0; readIndex < length; readIndex++)
        {
            if (!Float.isNaN(d[readIndex]))
            {
                if (readIndex != writeIndex)
                {
                    temp = d[writeIndex];
                    d[writeIndex] = d[readIndex];
                    d[readIndex] = temp;
                }

                writeIndex++;
            }
        }

        return writeIndex;
    }

    private static void quickSort(float[] d, int lo, int hi)
    {
        // Ranges of up to 49 elements skip partitioning.
        while (hi-lo > INSERTION_THRESHOLD)
        {
            //THREE-WAY PARTITION AROUND A MEDIAN-OF-THREE PIVOT:
            //d[lo,lt) < pivot, d[lt,gt] == pivot, d(gt,hi] > pivot
            float pivot = medianOfThree(d, lo, lo+((hi-lo)>>>1), hi);
            // Equal keys gather between lt and gt, which keeps runs of duplicates from degrading
            // the sort.
            int lt = lo, i = lo, gt = hi;//THREE-WAY PARTITION HEAD(lt), CURSOR(i), TAIL(gt)
            float temp;

            // The loop stops once the cursor passes gt, because everything beyond gt is already
            // known to be greater.
            while (i <= gt)
            {
                if (d[i] < pivot)
                {
                    temp = d[lt];
                    d[lt++] = d[i];
                    d[i++] = temp;
                }
                else if (d[i] > pivot)
                {
                    temp = d[i];
                    d[i] = d[gt];
                    d[gt--] = temp;

                    //NO i++: THE VALUE SWAPPED IN FROM gt IS STILL UNEXAMINED
                }
                else
                {
                    i++;
                }
            }

            //RECURSE ONLY ONTO THE SMALLER OF THE TWO FLANKING PARTITIONS
            //(d[lo,lt) AND d(gt,hi]) DIRECTLY, THEN CONTINUE ON THE
            //LARGER - THIS KEEPS THE STACK DEPTH O(log n).
            //THE d[lt,gt] REGION NEEDS NO FURTHER WORK
            if (lt-lo < hi-gt)
            {
                // Recursing into the smaller side limits the stack depth, and the loop carries on
                // with the larger side.
                quickSort(d, lo, lt-1);
                lo = gt+1;
            }
            else
            {
                quickSort(d, gt+1, hi);
                hi = lt-1;
            }
        }

        insertionSort(d, lo, hi);
    }

    //RETURNS WHICHEVER OF d[lo], d[mid] OR d[hi] is neither the min nor max
    private static float medianOfThree(float[] d, int lo, int mid, int hi)
    {
        // NaN values were compacted out beforehand, so these comparisons form a total order.
        float a = d[lo], b = d[mid], c = d[hi];

        if (a < b)
        {
            if (b < c) return b;//MID VALUE IS MEDIAN
            if (a < c) return c;//LAST VALUE IS MEDIAN
            return a;//FIRST VALUE IS MEDIAN
        }
        else
        {
            if (a < c) return a;//FIRST VALUE IS MEDIAN
            if (b < c) return c;//LAST VALUE IS MEDIAN
            return b;//MID VALUE IS MEDIAN
        }
    }

    private static void insertionSort(float[] d, int p, int q)
    {
        int j;
        float key;

        for (int i = p + 1; i <= q; i++)
        {
            key = d[i];
            j = i - 1;

            // The strict comparison leaves equal values in their existing order.
            while (j >= p && d[j] > key)
            {
                d[j + 1] = d[j];
                j--;
            }

            d[j + 1] = key;
        }
    }
}
