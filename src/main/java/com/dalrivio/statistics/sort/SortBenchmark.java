/*
 * Fills random float blocks of 1000 rows for each of ten row lengths and sorts every row with
 * three sorters in turn: a float-only block sort, a key-value sort that carries a second array
 * along, and a three-array sort that carries two. The scratch arrays input, aux1 and aux2 are
 * allocated once per length and handed to the sorter constructors, so every sorter built for that
 * length shares them.
 */
package com.dalrivio.statistics.sort;

import com.dalrivio.algebra.MatrixUtils2;

import java.util.Random;

public class SortBenchmark {
    private static final Random random = new Random();

    public SortBenchmark() {
    }


    public void benchmarkSorts() {
        int[] numbers = {16, 32, 48, 64, 96, 128, 256, 384, 512, 1024};
        int length1 = 1000;

        for (int length : numbers) {
            float[][] sortBlock = new float[length1][length];
            for (int i = 0; i < length1; i++) {
                for (int j = 0; j < length; j++) {
                    sortBlock[i][j] = random.nextFloat(0, 1);
                    // Puts a NaN in columns 0, 100, 200 and so on, so every row holds at least one
                    // NaN key; a length-16 row gets just one, at column 0.
                    if (j % 100 == 0) {
                        sortBlock[i][j] = Float.NaN;
                    }
                }
            }
            float[] input = new float[length];
            float[] aux1 = new float[length];
            float[] aux2 = new float[length];
            float[][] copy = MatrixUtils2.copyFloatArray2D(sortBlock);
            FloatBlockSort histogramSorter = new FloatBlockSort(copy[0].length, input);
            for (int i = 0; i < length1; i++) {
                histogramSorter.sort(copy[i], length);
            }
            copy = null;

            float[][][] sortBlock2 = new float[length1][length][3];
            for (int i = 0; i < length1; i++) {
                for (int j = 0; j < length; j++) {
                    sortBlock2[i][j][0] = random.nextFloat(0, 1);
                    sortBlock2[i][j][1] = random.nextFloat(0, 100);
                    // The third value copies the key before any NaN is written over it, so output3
                    // keeps the original key where the sort key is NaN.
                    sortBlock2[i][j][2] = sortBlock2[i][j][0];
                    if (j % 100 == 0) {
                        sortBlock2[i][j][0] = Float.NaN;
                    }
                }
            }
            float[][] input2 = new float[length1][length];
            float[][] output2 = new float[length1][length];
            for (int i = 0; i < length1; i++) {
                for (int j = 0; j < length; j++) {
                    input2[i][j] = sortBlock2[i][j][0];
                    output2[i][j] = sortBlock2[i][j][1];
                }
            }
            KeyValueCombinedHistogramSorter kvSorter = new KeyValueCombinedHistogramSorter(length, input, aux1);
            for (int i = 0; i < length1; i++) {
                kvSorter.sort(input2[i], output2[i], length);
            }

            float[][] output3 = new float[length1][length];
            // Reloads input2 and output2 from sortBlock2 so the three-array sort starts from the
            // same unsorted keys and values rather than whatever the key-value sort left in those
            // rows.
            for (int i = 0; i < length1; i++) {
                for (int j = 0; j < length; j++) {
                    input2[i][j] = sortBlock2[i][j][0];
                    output2[i][j] = sortBlock2[i][j][1];
                    output3[i][j] = sortBlock2[i][j][2];
                }
            }
             sortBlock2 = null;
            TripleArrayCombinedHistogramSorter tripleSorter = new TripleArrayCombinedHistogramSorter(length, input, aux1, aux2);
            for (int i = 0; i < length1; i++) {
                tripleSorter.sort(input2[i], output2[i], output3[i], length);
            }
            input = null;
            aux1 = null;
            aux2 = null;
            input2 = null;
            output2 = null;
            output3 = null;
        }
    }

}
