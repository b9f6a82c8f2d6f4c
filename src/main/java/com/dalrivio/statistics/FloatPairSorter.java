package com.dalrivio.statistics;

/**
 * Sorts pairs of floats by their first value, in place, keeping the two
 * values of each pair together. Pairs whose first value is NaN are moved
 * behind the sorted pairs.
 */
public class FloatPairSorter
{
    private static final int INSERTION_THRESHOLD = 48;

    /**
     * Every pair needs at least two elements. A single pair is returned untouched even when its
     * key is NaN.
     */
    public static void sortPairs(float[][] pairs, int length)
    {
        //quickSortPairs TAKES INCLUSIVE INDICES
        if (length <= 1)
            return;

        // The NaN pairs now sit in [q+1, length) and keep their relative order.
        int q = compactPairs(pairs, length)-1;
        quickSortPairs(pairs, 0, q);
    }

    //Moves every pair whose key(index 0)is not NaN to the front,
    //preserving relative order, and returns how many there are.
    private static int compactPairs(float[][] pairs, int length)
    {
        int portal = 0;

        for (int i = 0; i < length; i++)
        {
            if (!Float.isNaN(pairs[i][0]))
            {
                if (i != portal)
                    swapPairs(pairs, i, portal);

                portal++;
            }
        }

        return portal;
    }

    //   //   //   //   //   //   //   //   //   //   //   //   //  //
    //QUICKSORT - three-way partitioning, median of three pivot,
    //insertion sort for small ranges
    //   //   //   //   //   //   //   //   //   //   //   //   //  //

    private static void quickSortPairs(float[][] pairs, int p, int q)
    {
        while (q-p > INSERTION_THRESHOLD)
        {
            float pivot = medianOfThreePairs(pairs, p, p + ((q-p)>>>1), q);
            int lt = p;
            int i = p;
            int gt = q;

            while (i <= gt)
            {
                // Swaps move values between the pair arrays and never the arrays themselves.
                if (pairs[i][0] < pivot)
                    swapPairs(pairs, lt++, i++);
                else if (pairs[i][0] > pivot)
                    swapPairs(pairs, i, gt--);
                else
                    i++;
            }

            //SAME SMALLER-PARTITION-FIRST RECURSION AS
            //FloatSorter.quickSort
            if (lt-p < q-gt)
            {
                // The smaller side is recursed into, so the stack grows at most logarithmically.
                quickSortPairs(pairs, p, lt-1);
                p = gt+1;
            }
            else
            {
                quickSortPairs(pairs, gt+1, q);
                q = lt-1;
            }
        }

        insertionSortPairs(pairs, p, q);
    }

    private static float medianOfThreePairs(float[][] pairs, int p, int mid, int q)
    {
        float a = pairs[p][0];
        float b = pairs[mid][0];
        float c = pairs[q][0];

        if (a < b)
        {
            if (b < c) return b;
            if (a < c) return c;
            return a;
        }
        else
        {
            if (a < c) return a;
            if (b < c) return c;
            return b;
        }
    }

    //INSERTION SORT THAT SHIFTS PAIRS UP INSTEAD OF SWAPPING THEM
    private static void insertionSortPairs(float[][] pairs, int p, int q)
    {
        for (int i = p + 1; i <= q; i++)
        {
            // Both values are saved because the shifting below overwrites pairs[i].
            float key0 = pairs[i][0];
            float key1 = pairs[i][1];
            int j = i - 1;

            // The strict comparison keeps pairs with equal keys in their current order in this
            // stage.
            while (j >= p && pairs[j][0] > key0)
            {
                pairs[j + 1][0] = pairs[j][0];
                pairs[j + 1][1] = pairs[j][1];
                j--;
            }

            pairs[j + 1][0] = key0;
            pairs[j + 1][1] = key1;
        }
    }

    /**
     * The values are copied element by element, so every pair array must have at least two
     * entries.
     */
    private static void swapPairs(float[][] pairs, int i, int j)
    {
        float t0 = pairs[i][0];
        float t1 = pairs[i][1];

        pairs[i][0] = pairs[j][0];
        pairs[i][1] = pairs[j][1];

        pairs[j][0] = t0;
        pairs[j][1] = t1;
    }
}
