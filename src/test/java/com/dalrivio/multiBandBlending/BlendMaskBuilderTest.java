/*
 * Builds the blend mask of a 40 × 40 float frame whose data fills only the 20 × 20 square from 10
 * to 29, and checks that pixels outside the data are 0, the outermost data pixels 50 and those
 * further in 100. The mask comes back as one short per pixel in row-major order.
 */
package com.dalrivio.multiBandBlending;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.awt.color.ColorSpace;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Multi-band blending: the feather mask of a registered frame whose data covers only part of it. */
class BlendMaskBuilderTest {

    @Test
    void featherRampsInwardFromTheDataEdgeAndIsZeroOutside() throws Exception {
        ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                ColorModel.OPAQUE, DataBuffer.TYPE_FLOAT);
        WritableRaster raster = model.createCompatibleWritableRaster(40, 40);
        // Samples left unset stay 0, which marks them as outside the data.
        for (int y = 10; y < 30; y++) {
            for (int x = 10; x < 30; x++) {
                raster.setSample(x, y, 0, 0.25f);
            }
        }
        // The builder reads only slot 1 here; slot 0 stays null.
        Object[] frame = new Object[2];
        frame[1] = new BufferedImage(model, raster, false, new Hashtable<>());

        // 10 % of the 20 pixel wide data area gives a feather of 2 pixels: 50 then 100
        short[] mask = (short[]) new BlendMaskBuilder(frame, 10.0).call();

        assertEquals(40 * 40, mask.length);
        assertEquals(0, mask[5 * 40 + 5]);
        assertEquals(0, mask[20 * 40 + 9]);
        // Row 20: column 10 is on the data edge, column 11 one pixel in, and column 20 the centre.
        assertArrayEquals(new short[] {50, 100, 100}, new short[] {mask[20 * 40 + 10], mask[20 * 40 + 11], mask[20 * 40 + 20]});
        assertEquals(50, mask[20 * 40 + 29]);
        assertEquals(50, mask[10 * 40 + 20]);
        // The corner gets 50 like the plain edges, not a lower value.
        assertEquals(50, mask[10 * 40 + 10]);
    }
}
