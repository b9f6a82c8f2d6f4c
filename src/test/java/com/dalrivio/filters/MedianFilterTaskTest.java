/*
 * Runs MedianFilterTask on synthetic float frames: a linear ramp with two hot pixels, one in the
 * interior and one near the corner, and seeded random noise at two heights. The ramp test bounds
 * each output by the spread of the ramp within a 15x15 window. Away from the border, the noise
 * test recomputes the median of the fifteen column medians and requires an exact match.
 */
package com.dalrivio.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The 15x15 median that the hot pixel maps are built on: on a ramp, each output stays within the
 * values of its window, so hot pixels are replaced, in the interior and in the border.
 */
class MedianFilterTaskTest {

    @Test
    void removesHotPixelsAndKeepsARamp() {
        int width = 80, height = 70;
        float[] frame = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[x + y * width] = 100f + 2f * x + 3f * y;
            }
        }
        // Both 60000 values are far above the ramp's largest value, 100 + 2*79 + 3*69 = 465, so an
        // output that took either of them would fail the tolerance.
        frame[40 + 30 * width] = 60000f;
        frame[3 + 2 * width] = 60000f;
        float[] filtered = new float[frame.length];
        new MedianFilterTask(frame, filtered, width, height).run();
        for (int y = 7; y < height - 7; y++) {
            for (int x = 7; x < width - 7; x++) {
                // The tolerance 2*7 + 3*7 = 35 is the largest difference on this ramp between a
                // pixel and any value in its 15x15 window.
                assertEquals(100f + 2f * x + 3f * y, filtered[x + y * width], 2f * 7 + 3f * 7, "pixel " + x + "," + y);
            }
        }
        // (3,2) lies within 7 pixels of the frame edge, so this checks the border handling with
        // the same tolerance.
        assertEquals(100f + 2f * 3 + 3f * 2, filtered[3 + 2 * width], 2f * 7 + 3f * 7);
    }

    @Test
    void takesTheMedianOfTheColumnMediansOnNoiseAndOnAFrameOfFewRows() {
        for (int height : new int[] {60, 24}) {
            int width = 50;
            float[] frame = new float[width * height];
            // Seeding with the height makes each run repeatable; at height 24, only rows 7 to 16
            // are checked.
            Random random = new Random(height);
            for (int i = 0; i < frame.length; i++) frame[i] = random.nextInt(1000);
            float[] filtered = new float[frame.length];
            new MedianFilterTask(frame, filtered, width, height).run();
            for (int y = 7; y < height - 7; y++) {
                for (int x = 7; x < width - 7; x++) {
                    float[] columnMedians = new float[15];
                    for (int c = 0; c < 15; c++) {
                        float[] column = new float[15];
                        for (int r = 0; r < 15; r++) column[r] = frame[x - 7 + c + (y - 7 + r) * width];
                        Arrays.sort(column);
                        // Of 15 sorted values, index 7 is the middle one.
                        columnMedians[c] = column[7];
                    }
                    Arrays.sort(columnMedians);
                    assertEquals(columnMedians[7], filtered[x + y * width], "pixel " + x + "," + y);
                }
            }
        }
    }
}
