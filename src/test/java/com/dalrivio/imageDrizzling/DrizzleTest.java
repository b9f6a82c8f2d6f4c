package com.dalrivio.imageDrizzling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class DrizzleTest {

    static final double[][] identity = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    @Test
    void drizzlesShiftedFrameWithEachKernel() throws Exception {
        Object[] forward = new Object[16];
        forward[0] = "projective";
        forward[4] = new double[][] {{1, 0, 3}, {0, 1, -2}, {0, 0, 1}};
        for (String kernel : new String[] {ImageDrizzler.pointKernel, ImageDrizzler.squareKernel,
                ImageDrizzler.topHatKernel, ImageDrizzler.gaussKernel}) {
            BufferedImage frame = new BufferedImage(40, 32, BufferedImage.TYPE_USHORT_GRAY);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 40; x++) {
                    frame.getRaster().setSample(x, y, 0, 1000);
                }
            }
            frame.getRaster().setSample(12, 20, 0, 40000);
            Object[] frameData = new Object[24];
            frameData[1] = frame;
            new ImageDrizzler(0.5, kernel, frameData, 40, 32, 40, 32, 0.0, 0.0, 1.0,
                    new Object[][] {forward}, "Gnomonic/Rectilinear", identity).call();
            BufferedImage drizzled = (BufferedImage) frameData[1];
            assertNotSame(frame, drizzled, kernel);
            int bestX = -1, bestY = -1;
            double max = -1;
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 40; x++) {
                    double value = drizzled.getRaster().getSampleDouble(x, y, 0);
                    if (value > max) {
                        max = value;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            assertEquals(15, bestX, kernel);
            assertEquals(18, bestY, kernel);
        }
    }
}
