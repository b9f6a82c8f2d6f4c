package com.dalrivio.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.StartedProgram;

import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The RANSAC test of a registration hypothesis, without and with the distortion models. */
class RansacRegistrationTest {

    /** A star analysis row: details with x, y in columns 1 and 2, an 800 x 600 frame. */
    static Object[] starRow(double[][] stars) {
        float[][] details = new float[stars.length][6];
        for (int i = 0; i < stars.length; i++) {
            details[i][1] = (float) stars[i][0];
            details[i][2] = (float) stars[i][1];
        }
        return new Object[] {stars.length, 1f, null, details, 800, 600, true, null, false};
    }

    @Test
    void dropsFalsePairsAndFindsTheStarsLeftOut() throws Exception {
        StartedProgram.start();
        Random random = new Random(3);
        int n = 80;
        double[][] reference = new double[n][2], frame = new double[n][2];
        for (int i = 0; i < n; i++) {
            reference[i][0] = (float) (20 + random.nextDouble() * 760);
            reference[i][1] = (float) (20 + random.nextDouble() * 560);
            // shifted by (-12, 7) and pushed outward by the lens: 4 pixels at 500 from the centre
            double dx = reference[i][0] - 400, dy = reference[i][1] - 300, f = 1 + 0.008 * (dx * dx + dy * dy) / 250000;
            frame[i][0] = (float) (400 + f * dx - 12);   // positions as the star analysis keeps them
            frame[i][1] = (float) (300 + f * dy + 7);
        }
        // the patterns matched 40 stars, and 8 frame stars with the wrong reference star
        double[][] framePositions = new double[48][], referencePositions = new double[48][];
        for (int i = 0; i < 48; i++) {
            framePositions[i] = frame[i];
            referencePositions[i] = reference[i < 40 ? i : i + 20];
        }
        for (boolean ddc : new boolean[] {false, true}) {
            double[][][] kept = RegistrationHypothesis.test(starRow(frame), starRow(reference), framePositions, referencePositions, ddc, "frame", "reference");
            assertNotNull(kept, "distortion correction " + ddc);
            // every star of the frame is paired with its own reference star
            assertEquals(n, kept[0].length, "distortion correction " + ddc);
            for (int i = 0; i < kept[0].length; i++) {
                assertEquals(12, kept[1][i][0] - kept[0][i][0], 5);
                assertEquals(-7, kept[1][i][1] - kept[0][i][1], 5);
            }
        }
    }

    @Test
    void rejectsPairsWithFewerThanFourReferenceStars() throws Exception {
        StartedProgram.start();
        // eight frame stars, each paired with one of only three reference stars
        double[][] reference = {{100, 100}, {500, 120}, {300, 450}}, frame = new double[8][], paired = new double[8][];
        for (int i = 0; i < 8; i++) {
            frame[i] = new double[] {60 + 80 * i, 80 + 50 * i};
            paired[i] = reference[i % 3];
        }
        assertTimeoutPreemptively(Duration.ofSeconds(60), () ->
                assertNull(RegistrationHypothesis.test(starRow(frame), starRow(reference), frame, paired, false, "frame", "reference")));
    }

    @Test
    void rejectsFewerPairsThanAHypothesisNeeds() throws Exception {
        StartedProgram.start();
        // six frame stars, each paired with its own reference star: one fewer than a hypothesis needs
        double[][] reference = {{100, 100}, {600, 130}, {350, 480}, {150, 400}, {700, 500}, {420, 260}}, frame = new double[6][];
        for (int i = 0; i < 6; i++) {
            frame[i] = new double[] {reference[i][0] - 12, reference[i][1] + 7};
        }
        assertNull(RegistrationHypothesis.test(starRow(frame), starRow(reference), frame, reference, false, "frame", "reference"));
    }
}
