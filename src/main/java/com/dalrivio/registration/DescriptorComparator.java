/*
 * Orders double arrays by columns 2, 3 and 4, then 0 and 1, returning zero only when all five are
 * equal.
 */
package com.dalrivio.registration;

import java.util.Comparator;

class DescriptorComparator implements Comparator{
    
    DescriptorComparator(RegistrationHypothesis outerClass){

    }
    
    /**
     * Double.compare places NaN after every number and -0.0 before 0.0; each array needs at least
     * five elements.
     */
    public int compareKeys(double[] o1, double[] o2){
        int compared1 = Double.compare(o1[2], o2[2]);
        if(compared1 != 0){
            return compared1;
        }

        int compared2 = Double.compare(o1[3], o2[3]);
        if(compared2 != 0){
            return compared2;
        }

        int compared3 = Double.compare(o1[4], o2[4]);
        if(compared3 != 0){
            return compared3;
        }
        
        int compared4 = Double.compare(o1[0], o2[0]);
        if(compared4 != 0){
            return compared4;
        }

        return Double.compare(o1[1], o2[1]);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareKeys((double[])o1, (double[])o2);
    }
}
