package com.dalrivio.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        frame[40 + 30 * width] = 60000f;
        frame[3 + 2 * width] = 60000f;
        float[] filtered = new float[frame.length];
        new MedianFilterTask(frame, filtered, width, height).run();
        for (int y = 7; y < height - 7; y++) {
            for (int x = 7; x < width - 7; x++) {
                assertEquals(100f + 2f * x + 3f * y, filtered[x + y * width], 2f * 7 + 3f * 7, "pixel " + x + "," + y);
            }
        }
        assertEquals(100f + 2f * 3 + 3f * 2, filtered[3 + 2 * width], 2f * 7 + 3f * 7);
    }
}
