package com.dalrivio.registration;

import java.util.Comparator;

/**
 * Orders RansacRegistrationTask's candidate star pairs by their distance (column 4), nearest
 * first, so that the closest matches join the hypothesis first.
 */
class PairScoreComparator implements Comparator {

    PairScoreComparator(RansacRegistrationTask outerClass) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return Double.compare(((double[]) o1)[4], ((double[]) o2)[4]);
    }
}
