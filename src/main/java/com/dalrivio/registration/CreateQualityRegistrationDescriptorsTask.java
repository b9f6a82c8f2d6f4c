package com.dalrivio.registration;

import com.dalrivio.KDtrees.KdTree;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Builds the pattern descriptors of a reference frame's stars (StarFieldAnalyzer details in
 * inputData[3]) and returns them in the state layout that RegistrationDescriptorCreator.restoreState
 * reads: {reference stars, descriptor rows, descriptor tree, stars used, pattern size}. Returns
 * null when the frame has too few stars for the shape.
 */
public class CreateQualityRegistrationDescriptorsTask implements Callable<Object> {

    private final RegistrationDescriptorCreator creator;
    private final Object[] inputData;
    private final String shapeType;

    public CreateQualityRegistrationDescriptorsTask(RegistrationDescriptorCreator creator, Object[] inputData, String shapeType,
            boolean refine, double[][] points, ArrayList sourceCoordinates, ArrayList targetCoordinates, ArrayList sourceKeys,
            ArrayList matchedLists, ArrayList weights, ArrayList tolerances) {
        this.creator = creator;
        this.inputData = inputData;
        this.shapeType = shapeType;
    }

    @Override
    public Object call() {
        if (!(inputData[3] instanceof float[][])) {
            return null;
        }
        int size = StarPatterns.patternSize(shapeType);
        double[][] stars = StarPatterns.brightestStars(inputData, Integer.MAX_VALUE);
        double[][] patternStars = java.util.Arrays.copyOf(stars, Math.min(stars.length, StarPatterns.starLimit(size)));
        if (patternStars.length < size) {
            return null;
        }
        double[][] descriptors = StarPatterns.describe(patternStars, size, true);
        KdTree tree = new KdTree(2 * (size - 2));
        tree.build(descriptors);
        Object[] state = new Object[16];
        state[0] = stars;
        state[1] = descriptors;
        state[2] = tree;
        state[3] = patternStars.length;
        state[4] = size;
        state[6] = shapeType;
        state[11] = stars.length;
        creator.descriptorType = shapeType;
        return state;
    }
}
