package com.dalrivio.registration;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A registration hypothesis between a frame and the reference: the stars of both (x, y in columns
 * 1 and 2), their frame sizes and whether distortion correction is on. RegistrationHypothesisTask
 * tests it with RANSAC (RansacRegistrationTask), which orders candidate pairs with the
 * hypothesis' comparator.
 */
class RegistrationHypothesis {

    final String label;
    final double[][] referenceStars;
    final int referenceWidth;
    final int referenceHeight;
    final double[][] frameStars;
    final int frameWidth;
    final int frameHeight;
    final boolean ddcEnabled;
    final String frameName;
    final String referenceName;
    final Comparator comparator = new DescriptorComparator(this);
    /** Set once a RegistrationHypothesisTask takes the hypothesis. */
    boolean mappedPair;

    RegistrationHypothesis(String label, double[][] referenceStars, int referenceWidth, int referenceHeight,
            double[][] frameStars, int frameWidth, int frameHeight, boolean ddcEnabled, String frameName, String referenceName) {
        this.label = label;
        this.referenceStars = referenceStars;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
        this.frameStars = frameStars;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.ddcEnabled = ddcEnabled;
        this.frameName = frameName;
        this.referenceName = referenceName;
    }

    /**
     * Tests the pairs that the star patterns matched between a frame and the reference with
     * RANSAC, with the distortion models when ddcEnabled: the pairs it keeps as {frame positions,
     * reference positions}, or null when the hypothesis fails. frame and reference are star
     * analysis rows (star details in [3], width and height in [4] and [5]).
     */
    static double[][][] test(Object[] frame, Object[] reference, double[][] framePositions, double[][] referencePositions,
            boolean ddcEnabled, String frameName, String referenceName) {
        ArrayList pairs = new ArrayList();
        for (int i = 0; i < framePositions.length; i++) {
            pairs.add(new double[] {framePositions[i][0], framePositions[i][1], referencePositions[i][0], referencePositions[i][1]});
        }
        RegistrationHypothesis hypothesis = new RegistrationHypothesis("4) REGISTER: ", stars(reference), (Integer) reference[4], (Integer) reference[5],
                stars(frame), (Integer) frame[4], (Integer) frame[5], ddcEnabled, frameName, referenceName);
        // the pairing radius of the matched pairs, the RANSAC radius factors without and with a distortion model, the fewest pairs
        Object[] found = new RegistrationHypothesisTask(hypothesis, pairs, CreateRegistrationDescriptorsOfAlignmentTask.pairingRadius,
                RegistrationDescriptorCreator.linearChanceOfFindingAStar, RegistrationDescriptorCreator.nonlinearChanceOfFindingAStar,
                RegistrationDescriptorCreator.starsRequiredForHypothesis).expand();
        if (!(Boolean) found[0]) {
            return null;
        }
        ArrayList kept = (ArrayList) ((Object[]) found[1])[0];
        double[][][] positions = new double[2][kept.size()][];
        for (int i = 0; i < kept.size(); i++) {
            double[] pair = (double[]) kept.get(i);
            positions[0][i] = new double[] {pair[0], pair[1]};
            positions[1][i] = new double[] {pair[2], pair[3]};
        }
        return positions;
    }

    /** The stars of a star analysis row, x and y in columns 1 and 2. */
    private static double[][] stars(Object[] row) {
        float[][] details = (float[][]) row[3];
        double[][] stars = new double[details.length][3];
        for (int i = 0; i < details.length; i++) {
            stars[i][1] = details[i][1];
            stars[i][2] = details[i][2];
        }
        return stars;
    }
}
