package com.dalrivio.statistics.sort;

import java.util.SplittableRandom;

/**
 * Times the two radix sorters on synthetic data for each power-of-two band and builds a SortPlan.
 * It uses static state, so it is not for concurrent calls.
 */
public final class SortCalibration {

    private static final int FIRST_POWER = 9;  // band 0 starts here

    /**
     * 2^10 = 1024. FloatBlockSort uses the combined sorter below this without reading the profile.
     */
    public static final int calibrationThreshold = (int) Math.pow(2,FIRST_POWER+1);

    private static final int LAST_POWER = 18;

    /**
     * 2^19 = 524288, the size of the shared scratch buffer in calibrateAndInstall.
     */
    public static final int maximumLength = (int) Math.pow(2,LAST_POWER+1);

    /**
     * 18 - 9 + 1 = 10 bands.
     */
    private static final int BAND_COUNT = LAST_POWER - FIRST_POWER + 1;

    /**
     * Must be at least the largest timed length, 1 << (FIRST_POWER + BAND_COUNT) = 524288.
     */
    private static final int MAXIMUM_CALIBRATION_LENGTH = 1 << 19;



    private static int repeatCount = 0;

    // Noise tolerance: require a competing strategy to beat the safe
    // choice by at least 5%. If within noise, prefer the safe variant.
    private static final double REQUIRED_IMPROVEMENT = 0.05;


    /**
     * Runs a quick calibration and returns the selected sort strategy for
     * each power-of-two band length.
     * <p>
     * Bands correspond to arrays whose valid sort length lies in:
     * </p>
     *
     * <pre>
     * [2^(FIRST_POWER+b), 2^(FIRST_POWER+b+1))
     * </pre>
     *
     * <p>
     * For example, {@code FIRST_POWER = 9} produces bands beginning at
     * {@code 2^9 = 512}.
     * </p>
     *
     * @param combinedHistogramSorter four-pass combined-histogram sort operation
     * @param threePassSorter three-pass 11-11-10 sort operation
     * @return selected strategy for each band
     * @throws NullPointerException if either sorter is {@code null}
     */
    public static SortPlan buildPlan(BlockSorter combinedHistogramSorter, BlockSorter threePassSorter) {

        if (combinedHistogramSorter == null) {
            throw new NullPointerException("combinedHistogramSorter");
        }
        if (threePassSorter == null) {
            throw new NullPointerException("threePassSorter");
        }

        final BlockSorter[] sorters = {combinedHistogramSorter, threePassSorter};

        final SortStrategy[] strategies = {
                SortStrategy.COMBINED_HISTOGRAM_4_PASS,
                SortStrategy.THREE_PASS_11_11_10};

        SortStrategy[] plan = new SortStrategy[BAND_COUNT];

        float[] baseArray = new float[MAXIMUM_CALIBRATION_LENGTH];
        float[] scratchArray = new float[MAXIMUM_CALIBRATION_LENGTH];
        fillTestData(baseArray);

         boolean threePass=false;

        for (int band = 0; band < BAND_COUNT; band++) {
            // Each band is timed at 1 << (10 + band): band 0 at 1024, band 9 at 524288.
            int length = 1 << (FIRST_POWER + band + 1);

            plan[band] = pickFastest(baseArray, scratchArray, length, sorters, strategies,chooseStrategy(length));
            if(!threePass) {
                if (plan[band].equals(SortStrategy.THREE_PASS_11_11_10)) {
                    threePass = true;
                }
            } else {
                if(plan[band ].equals(SortStrategy.COMBINED_HISTOGRAM_4_PASS)) { // once a large band switches back to combined histogram, keep combined for the remaining bands
                    // 131072 is 2^17, first reached at band 7. A switch back to combined at a
                    // shorter length does not fix the remaining bands.
                    if(length >=131072) {
                        for (int toEnd = band + 1; toEnd < BAND_COUNT; toEnd++) {
                            plan[toEnd] = SortStrategy.COMBINED_HISTOGRAM_4_PASS;
                        }
                        // Setting band to BAND_COUNT makes the loop end after its increment.
                        band = BAND_COUNT; // end loop
                    }
                }
            }

        }


        return new SortPlan(plan);
    }

    /**
     * Selects the fastest strategy for one length band.
     *
     * @param baseTestData base test data copied into {@code workArray}
     * @param workArray reusable sort array
     * @param length valid sort length
     * @param sorters candidate sort implementations
     * @param strategies strategy associated with each sorter
     * @param setChoice safe strategy kept unless another is clearly faster
     * @return fastest strategy
     */
    private static SortStrategy pickFastest(float[] baseTestData, float[] workArray, int length, BlockSorter[] sorters, SortStrategy[] strategies, SortStrategy setChoice) {
        long[] scores = new long[sorters.length];

        warmUp(baseTestData, workArray, length, sorters);

        long[] times = timeSorters(baseTestData, workArray, length, sorters);

        for (int i = 0; i < sorters.length; i++) {
            scores[i] = normalizeTime(times[i], length);
        }

        int safeIndex = strategyIndex(setChoice);

        // Ties keep the lower index, which is the combined sorter.
        int bestIndex = 0;
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] < scores[bestIndex]) {
                bestIndex = i;
            }
        }

        // Treat the safe choice as the baseline. Only switch if something
        // else is meaningfully faster, not just noise better.
        if (bestIndex != safeIndex) {
            double quadraticTime = scores[safeIndex];
            double radixTime = scores[bestIndex];

            // For example, with a safe score of 1000, another strategy wins only with a score
            // below 950.
            if (radixTime >= quadraticTime * (1.0 - REQUIRED_IMPROVEMENT)) {
                bestIndex = safeIndex;
            }
        }

        return strategies[bestIndex];
    }

    /**
     * Times each sorter over a fixed number of repeated sorts.
     *
     * @param baseTestData base data copied into the work array before each sort
     * @param workArray reusable work array
     * @param length valid sort length
     * @param sorters candidate sorters
     * @return elapsed time in nanoseconds for each sorter
     */
    private static long[] timeSorters(float[] baseTestData, float[] workArray, int length, BlockSorter[] sorters) {
        // Ten sorts per sorter. Each sort's copy is inside the timed span, equally for both
        // sorters.
        repeatCount = 10;
        long[] times = new long[sorters.length];

        for (int i = 0; i < sorters.length; i++) {
            long start = System.nanoTime();
            for (int repeat = 0; repeat < repeatCount; repeat++) {
                // Restores the unsorted input before every sort, so later repeats do not sort
                // already sorted data.
                System.arraycopy(baseTestData, 0, workArray, 0, length);
                sorters[i].sort(workArray, length);
            }
            times[i] = System.nanoTime() - start;
        }

        return times;
    }


    /**
     * Runs unmeasured warm-up passes so the timed comparison is less affected
     * by first-use effects such as allocation, cache warm-up, and JIT activity.
     *
     * @param baseTestData base data copied into the work array before each sort
     * @param workArray reusable work array
     * @param length valid sort length
     * @param sorters candidate sorters
     */
    private static void warmUp(float[] baseTestData, float[] workArray, int length, BlockSorter[] sorters) {

        int warmUpCount=0;

        // Lengths below 8192 get 1000 warm-up rounds and those below 260000 get 100. Of the timed
        // lengths, only 524288 gets none.
        if (length < 8192) {
            warmUpCount = 1000;
        } else if (length < 260000) {
            warmUpCount = 100;
        } else if (length < 1000000) {
            warmUpCount = 0;
        } else {
            warmUpCount = 0;
        }

        // Rotate warm-up order so neither sorter is consistently warmer than the other.
        for (int warm = 0; warm < warmUpCount; warm++) {
            for (int i = 0; i < sorters.length; i++) {
                // For example, round 0 runs sorter 0 then 1, and round 1 runs sorter 1 then 0.
                int sorterIndex = (warm + i) % sorters.length;
                System.arraycopy(baseTestData, 0, workArray, 0, length);
                sorters[sorterIndex].sort(workArray, length);
            }
        }
    }

    /**
     * Chooses the safe default strategy for one band.
     *
     * @param length valid sort length
     * @return safe default sort strategy
     */
    private static SortStrategy chooseStrategy(int length) {

        // Always the combined sorter. pickFastest treats it as the baseline to beat.
        return SortStrategy.COMBINED_HISTOGRAM_4_PASS;
    }



    private static int strategyIndex(SortStrategy strategy) {
        // These indices must match the order of the sorters and strategies arrays in buildPlan.
        return switch (strategy) {
            case COMBINED_HISTOGRAM_4_PASS -> 0;
            case THREE_PASS_11_11_10 -> 1;
        };
    }


    /**
     * Normalizes elapsed time to nanoseconds per element times 1000.
     *
     * @param totalNanos elapsed nanoseconds for all repetitions
     * @param length valid sort length
     * @return normalized score
     */
    private static long normalizeTime(long totalNanos, int length) {
        // For example, 5,000,000 ns over length 1024 gives 5,000,000,000 / 1024 = 4,882,812 after
        // truncation. The time covers all ten repeats.
        return (totalNanos * 1000L) / (length);
    }

    /**
     * Fills the test array with synthetic data containing zeroes, small
     * duplicated values, and random finite values.
     *
     * @param array array to populate
     */
    private static void fillTestData(float[] array) {
        // A fixed seed gives identical test data on every run.
        SplittableRandom random = new SplittableRandom(4706349980951990868L);

        for (int i = 0; i < array.length; i++) {
            // Each group of 128 holds one zero, seven small values repeating every 1024 indices,
            // four values in [0.5, 1) and 116 squared values in [0, 0.25).
            int bucket = i & 127;

            if (bucket == 0) {
                array[i] = 0.0f;
            } else if (bucket < 8) {
                array[i] = (float) ((i & 1023) * 0x1.0p-20);
            } else if (bucket >= 124) {
                array[i] = 0.5f + random.nextFloat() * 0.5f;
            } else {
                float x = random.nextFloat();
                array[i] = x * x * 0.25f;
            }
        }

        // Fisher-Yates shuffle, so the fixed group pattern does not leave the input ordered.
        for (int i = array.length - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            float tmp = array[i];
            array[i] = array[swap];
            array[swap] = tmp;
        }
    }

    /**
     * Creates sorter instances, calibrates them, and installs the resulting
     * profile into {@link FloatBlockSort#profile}.
     * <p>
     * The sorters created here are temporary and are not the sorters stored in
     * {@link FloatBlockSort}. They are used only while timing the candidate
     * sort implementations.
     * </p>
     *
     * @param printResults whether to print the resulting calibration plan
     */
    public static void calibrateAndInstall(boolean printResults) {

        // One buffer of 524288 floats is shared by both temporary sorters and covers the largest
        // timed length.
        float[] sortBuffer = new float[maximumLength];

        CombinedHistogramSorter combinedHistogramSorter = new CombinedHistogramSorter(maximumLength, sortBuffer);
        ThreePassRadixSorter threePassSorter = new ThreePassRadixSorter(maximumLength, sortBuffer);

        SortPlan plan = SortCalibration.buildPlan(combinedHistogramSorter::sort, threePassSorter::sort);

        // Constructors of FloatBlockSort require this assignment first. Existing instances read
        // the new plan on their next sort.
        FloatBlockSort.profile = plan;

        if (printResults) {
            System.out.println(plan.summary());
        }
    }
}
