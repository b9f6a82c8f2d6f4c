package com.dalrivio.statistics;

/**
 * Sorts rows of three floats by their first value, in place, keeping the
 * three values of each row together. Rows whose first value is NaN are
 * moved behind the sorted rows.
 */
public class FloatRowSorter
{
    private static final int INSERTION_THRESHOLD = 48;

    /**
     * Every row needs at least three elements. A single row is returned untouched even when its
     * key is NaN.
     */
    public static void sortRows(float[][] rows, int length)
    {
        //quickSortRows TAKES INCLUSIVE INDICES
        if (length <= 1)
            return;

        // The NaN rows now sit in [q+1, length) and are not sorted.
        int q = compactRows(rows, length) - 1;
        quickSortRows(rows, 0, q);
    }

    //Moves every row whose key(index 0)is not NaN to the front,
    //preserving relative order, and returns how many there are.
    private static int compactRows(float[][] rows, int length)
    {
        int portal = 0;

        for (int i = 0; i < length; i++)
        {
            if (!Float.isNaN(rows[i][0]))
            {
                if (i != portal)
                    swapRows(rows, i, portal);

                portal++;
            }
        }

        return portal;
    }

    //   //   //   //   //   //   //   //   //   //   //   //   //  //
    //QUICKSORT - three-way partitioning, median of three pivot,
    //insertion sort for small ranges
    //   //   //   //   //   //   //   //   //   //   //   //   //  //

    private static void quickSortRows(float[][] rows, int p, int q)
    {
        while (q-p > INSERTION_THRESHOLD)
        {
            float pivot = medianOfThreeRows(rows, p, p + ((q-p)>>>1), q);
            int lt = p;
            int i = p;
            int gt = q;

            while (i <= gt)
            {
                // swapRows moves the contents of the rows, not the row arrays. Callers keep the
                // same array objects but see their values change.
                if (rows[i][0] < pivot)
                    swapRows(rows, lt++, i++);
                else if (rows[i][0] > pivot)
                    swapRows(rows, i, gt--);
                else
                    i++;
            }

            //SAME SMALLER-PARTITION-FIRST RECURSION AS
            //FloatSorter.quickSort
            if (lt-p < q-gt)
            {
                // The same depth bound as FloatSorter applies: the smaller side is recursed into
                // and the loop handles the larger side.
                quickSortRows(rows, p, lt-1);
                p = gt+1;
            }
            else
            {
                quickSortRows(rows, gt+1, q);
                q = lt-1;
            }
        }

        insertionSortRows(rows, p, q);
    }

    private static float medianOfThreeRows(float[][] rows, int p, int mid, int q)
    {
        float a = rows[p][0];
        float b = rows[mid][0];
        float c = rows[q][0];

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

    //INSERTION SORT THAT SHIFTS ROWS UP INSTEAD OF SWAPPING THEM
    private static void insertionSortRows(float[][] rows, int p, int q)
    {
        for (int i = p + 1; i <= q; i++)
        {
            // All three values are saved because the shifting below overwrites rows[i].
            float key0 = rows[i][0];
            float key1 = rows[i][1];
            float key2 = rows[i][2];
            int j = i - 1;

            while (j >= p && rows[j][0] > key0)
            {
                rows[j + 1][0] = rows[j][0];
                rows[j + 1][1] = rows[j][1];
                rows[j + 1][2] = rows[j][2];
                j--;
            }

            rows[j + 1][0] = key0;
            rows[j + 1][1] = key1;
            rows[j + 1][2] = key2;
        }
    }

    /**
     * Copying the values keeps each row array at its index, so every row has to be at least three
     * long.
     */
    private static void swapRows(float[][] rows, int i, int j)
    {
        float t0 = rows[i][0];
        float t1 = rows[i][1];
        float t2 = rows[i][2];

        rows[i][0] = rows[j][0];
        rows[i][1] = rows[j][1];
        rows[i][2] = rows[j][2];

        rows[j][0] = t0;
        rows[j][1] = t1;
        rows[j][2] = t2;
    }
}
