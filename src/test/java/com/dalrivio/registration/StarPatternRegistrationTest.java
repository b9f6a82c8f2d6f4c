/*
 * Checks the triangle-descriptor registration without any GUI. A reference field's descriptors are
 * built first, and then matched against a rotated, scaled and shifted copy. The resulting
 * homography must carry every star of the copy back onto the reference. A random, unrelated field
 * given the same reference descriptors must not register.
 */
package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class StarPatternRegistrationTest {

    /** Star analysis rows: column 1 x, column 2 y, column 5 flux. */
    static Object[] starField(double[][] positions, float[] flux) {
        // Six columns are allocated but only 1, 2 and 5 are filled; the others stay 0.
        float[][] details = new float[positions.length][6];
        for (int i = 0; i < positions.length; i++) {
            details[i][1] = (float) positions[i][0];
            details[i][2] = (float) positions[i][1];
            details[i][5] = flux[i];
        }
        // The row holds the star count at index 0 and the details at index 3; the other slots are
        // fixed values.
        return new Object[] {positions.length, 1f, null, details, 400, 300, true, null, false};
    }

    @Test
    void registersRotatedShiftedScaledCopy() throws Exception {
        // The fixed seed makes the star field, and so the test, the same on every run.
        Random random = new Random(7);
        int n = 60;
        double[][] reference = new double[n][2];
        float[] flux = new float[n];
        for (int i = 0; i < n; i++) {
            // Reference stars are kept at least 20 pixels inside the 400×300 field.
            reference[i][0] = 20 + random.nextDouble() * 360;
            reference[i][1] = 20 + random.nextDouble() * 260;
            flux[i] = 1000f + random.nextInt(50000);
        }
        // frame = S R (reference - c) + c + t, so the registration maps frame back to reference
        double angle = Math.toRadians(12), scale = 1.05, tx = 14.5, ty = -9.25;
        double[][] frame = new double[n][2];
        // Each star is rotated 12° and scaled by 1.05 about (200,150), then shifted. A star at
        // (200,150) ends up at (214.5, 140.75).
        for (int i = 0; i < n; i++) {
            double x = reference[i][0] - 200, y = reference[i][1] - 150;
            frame[i][0] = scale * (Math.cos(angle) * x - Math.sin(angle) * y) + 200 + tx;
            frame[i][1] = scale * (Math.sin(angle) * x + Math.cos(angle) * y) + 150 + ty;
        }
        Object[] referenceRow = starField(reference, flux);
        Object[] frameRow = starField(frame, flux);

        RegistrationDescriptorCreator creator = new RegistrationDescriptorCreator(false, "ref", "ref");
        Object descriptors = new CreateQualityRegistrationDescriptorsTask(creator, referenceRow,
                RegistrationDescriptorCreator.triangleDescriptorsString, false, null, null, null, null, null, null, null).call();
        assertNotNull(descriptors);

        // The matcher is primed with the reference descriptors before alignment.
        RegistrationDescriptorCreator matcher = new RegistrationDescriptorCreator(false, "frame", "ref");
        matcher.restoreState(frameRow, (Object[]) descriptors);
        Object aligned = new CreateRegistrationDescriptorsOfAlignmentTask(matcher, frameRow,
                RegistrationDescriptorCreator.triangleDescriptorsString, false).call();
        assertTrue((Boolean) aligned);
        assertTrue(matcher.isComplete());
        Object[] result = matcher.saveState();
        double[][] framePositions = (double[][]) result[0];
        double[][] referencePositions = (double[][]) result[1];
        // At least 50 of the 60 stars must be paired.
        assertTrue(framePositions.length >= 50);
        double[][] homography = (double[][]) result[7];
        // All 60 frame stars are checked, not only the matched pairs, and each must map back
        // within 0.01 pixels.
        for (int i = 0; i < n; i++) {
            double[] back = CreateRegistrationDescriptorsOfAlignmentTask.apply(homography, frame[i]);
            assertEquals(reference[i][0], back[0], 0.01);
            assertEquals(reference[i][1], back[1], 0.01);
        }
        assertEquals(referencePositions.length, framePositions.length);

        // an unrelated star field does not register
        double[][] other = new double[n][2];
        for (int i = 0; i < n; i++) {
            other[i][0] = random.nextDouble() * 400;
            other[i][1] = random.nextDouble() * 300;
        }
        RegistrationDescriptorCreator stranger = new RegistrationDescriptorCreator(false, "other", "ref");
        Object[] otherRow = starField(other, flux);
        stranger.restoreState(otherRow, (Object[]) descriptors);
        assertFalse((Boolean) new CreateRegistrationDescriptorsOfAlignmentTask(stranger, otherRow,
                RegistrationDescriptorCreator.triangleDescriptorsString, false).call());
    }
}
