/*
 * Checks that zero-valued holes in a float stack get filled with values that fit their neighbours.
 * A 60 by 40 ramp of 0.2 + 0.01x has two pixels set to zero. It goes in slot 1 of a stack array
 * and is run through IntegrationWorker. Each hole must then hold the ramp value of its column, and
 * an untouched pixel must keep its own.
 */
package com.dalrivio.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The holes that drizzle leaves (pixels no droplet fell on) are filled from their neighbours. */
class DrizzleHoleFillTest {

    @Test
    void fillsHolesFromTheirNeighbours() throws Exception {
        ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        WritableRaster raster = model.createCompatibleWritableRaster(60, 40);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 60; x++) raster.setSample(x, y, 0, 0.2f + 0.01f * x);
        raster.setSample(30, 20, 0, 0f);
        raster.setSample(10, 5, 0, 0f);
        Object[] stack = new Object[52];
        stack[1] = new BufferedImage(model, raster, false, new Properties());
        IntegrationWorker filler = new IntegrationWorker(stack);
        // run() is called directly on the test thread before get() reads the result.
        filler.run();
        WritableRaster filled = ((BufferedImage) ((Object[]) filler.get())[1]).getRaster();
        // The column-30 ramp value is 0.2 + 0.3 = 0.5; for column 10 it is 0.3.
        assertEquals(0.5f, filled.getSampleFloat(30, 20, 0), 1e-4f);
        assertEquals(0.3f, filled.getSampleFloat(10, 5, 0), 1e-4f);
        // Column 21 was never zeroed, so it must keep 0.41 to within float rounding.
        assertEquals(0.41f, filled.getSampleFloat(21, 20, 0), 1e-6f);
    }
}
