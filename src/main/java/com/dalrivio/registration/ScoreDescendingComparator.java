/*
 * Sorts double arrays by column 4 in descending order; equal scores compare as zero, so a TreeSet
 * using it keeps only one of them.
 */
package com.dalrivio.registration;

import java.util.Comparator;

class ScoreDescendingComparator implements Comparator{

    ScoreDescendingComparator(RegistrationHypothesis outerClass){
    }

    public int compareByScore(double[] o1, double[] o2){
        return -Double.compare(o1[4], o2[4]);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByScore((double[])o1, (double[])o2);
    }
}
