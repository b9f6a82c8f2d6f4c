/*
 * Orders double arrays by column 4 from largest to smallest, using Double.compare, so NaN entries
 * come first.
 */
package com.dalrivio.registration;

import java.util.Comparator;

class ReverseScoreComparator implements Comparator{

    ReverseScoreComparator(RegistrationHypothesis outerClass){
    }

    public int compareByScoreReverse(double[] o1, double[] o2){
        return -Double.compare(o1[4], o2[4]);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByScoreReverse((double[])o1, (double[])o2);
    }
}
