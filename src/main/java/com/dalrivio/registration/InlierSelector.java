package com.dalrivio.registration;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Picks the candidate star pairs {frame x, frame y, reference x, reference y, distance} that
 * RansacRegistrationTask adds to a hypothesis: the candidates come ordered by reference star and
 * then by distance (DescriptorComparator), and each reference star keeps its nearest frame star.
 */
class InlierSelector {

    static ArrayList select(TreeSet candidates) {
        ArrayList selected = new ArrayList();
        double[] previous = null;
        for (Object candidate : candidates) {
            double[] pair = (double[]) candidate;
            if (previous == null || pair[2] != previous[2] || pair[3] != previous[3]) {
                selected.add(pair);
            }
            previous = pair;
        }
        return selected;
    }
}
