/*
 * Aligns a frame to the reference in stages that share only local arrays and the creator's fields.
 * call() clears creator.complete, runs align(), and sets the flag again in a finally block, so
 * anything polling it sees true once the task ends by any path. align() counts descriptor votes,
 * tests similarity transforms built from two candidate pairs each, then twice alternates pairAll
 * and fitHomography before a last pairing. The creator's result fields are written only after
 * every check has passed, so a rejected frame leaves them as they were.
 */
package com.dalrivio.registration;

import com.dalrivio.KDtrees.KdTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.ejml.simple.SimpleMatrix;

/**
 * Matches a frame's stars (inputData[3]) against the reference descriptors restored in the
 * creator. Patterns of the frame vote for star pairs through the descriptor tree, the best pairs
 * give a similarity transform by consensus, and every star is then paired with its nearest
 * reference star under a least-squares homography. On success the creator holds the frame
 * positions, the matched reference positions and the homography (frame to reference) and the
 * result is true.
 */
public class CreateRegistrationDescriptorsOfAlignmentTask implements Callable<Object> {

    /** Box radius of a descriptor match in pattern units. */
    static final double descriptorTolerance = 0.01;
    /** Pixel distance within which a transformed star pairs with a reference star. */
    static final double pairingRadius = 3.0;
    /**
     * Number of most-voted pairs kept for the consensus search. The pair-of-pairs loop is
     * quadratic in it: at most 60*59/2 = 1770 similarity hypotheses, each scored against all 60
     * pairs.
     */
    static final int candidatePairs = 60;

    private final RegistrationDescriptorCreator creator;
    private final Object[] inputData;
    private final String shapeType;

    public CreateRegistrationDescriptorsOfAlignmentTask(RegistrationDescriptorCreator creator, Object[] inputData, String shapeType, boolean refine) {
        this.creator = creator;
        this.inputData = inputData;
        this.shapeType = shapeType;
    }

    @Override
    public Object call() {
        creator.complete = false;
        try {
            return align();
        } finally {
            creator.complete = true;
        }
    }

    private boolean align() {
        if (!(inputData[3] instanceof float[][]) || creator.kdTree == null || creator.referencePoints == null) {
            return false;
        }
        // Descriptor rows hold dims shape values followed by size star indices, matching the
        // 2*(size-2) tree dimensions. For size 4, dims is 4 and the star indices sit in columns 4
        // to 7.
        int size = creator.endIndex;
        int dims = 2 * (size - 2);
        double[][] reference = creator.referencePoints;
        double[][] stars = StarPatterns.brightestStars(inputData, Integer.MAX_VALUE);
        // Only the brightest stars up to starLimit form patterns, as when the reference
        // descriptors were built; pairAll later uses every star.
        double[][] patternStars = Arrays.copyOf(stars, Math.min(stars.length, StarPatterns.starLimit(size)));
        if (patternStars.length < size) {
            return false;
        }
        // votes[frame star][reference star]
        int[][] votes = new int[patternStars.length][creator.startIndex];
        ArrayList hits = new ArrayList();
        for (double[] row : StarPatterns.describe(patternStars, size, false)) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            // Each reference row found within the box radius casts one vote per pattern position,
            // linking the frame star and the reference star at the same index.
            creator.kdTree.findNearest(row, descriptorTolerance, hits);
            for (Object hit : hits) {
                double[] match = (double[]) hit;
                for (int i = 0; i < size; i++) {
                    votes[(int) row[dims + i]][(int) match[dims + i]]++;
                }
            }
        }
        ArrayList<int[]> pairs = new ArrayList<>();
        for (int i = 0; i < votes.length; i++) {
            for (int j = 0; j < votes[i].length; j++) {
                if (votes[i][j] > 0) {
                    pairs.add(new int[] {i, j, votes[i][j]});
                }
            }
        }
        // Sorted by vote count, most first, so the cap below keeps the strongest pairs.
        pairs.sort((p, q) -> Integer.compare(q[2], p[2]));
        if (pairs.size() > candidatePairs) {
            pairs.subList(candidatePairs, pairs.size()).clear();
        }
        double[][] best = null;
        int bestCount = 0;
        // Each pair of candidates defines a similarity, scored by how many candidates it maps
        // within pairingRadius. On a tie the earlier hypothesis stays, since count must exceed
        // bestCount.
        for (int a = 0; a < pairs.size(); a++) {
            for (int b = a + 1; b < pairs.size(); b++) {
                double[][] similarity = similarity(patternStars[pairs.get(a)[0]], patternStars[pairs.get(b)[0]],
                        reference[pairs.get(a)[1]], reference[pairs.get(b)[1]]);
                if (similarity == null) {
                    continue;
                }
                int count = 0;
                for (int[] pair : pairs) {
                    if (distance(apply(similarity, patternStars[pair[0]]), reference[pair[1]]) < pairingRadius) {
                        count++;
                    }
                }
                if (count > bestCount) {
                    bestCount = count;
                    best = similarity;
                }
            }
        }
        // The two pairs that built a similarity always map exactly, so a count of at least 2 is
        // guaranteed. Requiring 3 demands at least one independent agreeing pair.
        if (best == null || bestCount < 3) {
            return false;
        }
        double[][] transform = best;
        double[][][] matched = null;
        // Each pass pairs stars under the current transform and fits a homography to those pairs,
        // which becomes the next transform. A singular fit keeps the last transform. Eight
        // unknowns need at least four pairs, hence the check.
        for (int pass = 0; pass < 2; pass++) {
            matched = pairAll(transform, stars, reference);
            if (matched[0].length < 4) {
                return false;
            }
            double[][] fitted = fitHomography(matched[0], matched[1]);
            if (fitted == null) {
                break;
            }
            transform = fitted;
        }
        // A frame with fewer stars than minimumOverlapStars only has to match all of its own
        // stars. For example, with a minimum of 20 and 12 frame stars, 12 matches pass.
        matched = pairAll(transform, stars, reference);
        if (matched[0].length < Math.min(creator.minimumOverlapStars, stars.length)) {
            return false;
        }
        double sum = 0.0;
        for (int i = 0; i < matched[0].length; i++) {
            double d = distance(apply(transform, matched[0][i]), matched[1][i]);
            sum += d * d;
        }
        // RMS of the residual distances of the final pairs under the fitted transform.
        creator.currentRms = Math.sqrt(sum / matched[0].length);
        creator.frameStars = matched[0];
        creator.matchedStars = matched[1];
        creator.transform = transform;
        creator.descriptorType = shapeType;
        return true;
    }

    /** Pairs every frame star with the nearest reference star within the pairing radius. */
    private static double[][][] pairAll(double[][] transform, double[][] stars, double[][] reference) {
        // The third column carries the reference index, so a hit can be traced back to the used
        // flags.
        double[][] points = new double[reference.length][];
        for (int i = 0; i < reference.length; i++) {
            points[i] = new double[] {reference[i][0], reference[i][1], i};
        }
        KdTree tree = new KdTree(2);
        tree.build(points);
        boolean[] used = new boolean[reference.length];
        ArrayList<double[]> frame = new ArrayList<>();
        ArrayList<double[]> matched = new ArrayList<>();
        ArrayList hits = new ArrayList();
        for (double[] star : stars) {
            double[] mapped = apply(transform, star);
            tree.findNearest(mapped, pairingRadius, hits);
            if (hits.isEmpty()) {
                continue;
            }
            double[] nearest = (double[]) hits.get(0);
            int index = (int) nearest[2];
            // The hit is checked again as a Euclidean distance. A reference star already taken is
            // skipped, so each reference star pairs once, with the first frame star in stars order
            // that reaches it.
            if (used[index] || distance(mapped, nearest) > pairingRadius) {
                continue;
            }
            used[index] = true;
            frame.add(new double[] {star[0], star[1]});
            matched.add(new double[] {nearest[0], nearest[1]});
        }
        return new double[][][] {frame.toArray(new double[0][]), matched.toArray(new double[0][])};
    }

    /** The similarity transform taking p1 to q1 and p2 to q2, as a 3x3 matrix. */
    private static double[][] similarity(double[] p1, double[] p2, double[] q1, double[] q2) {
        // With the difference vectors read as complex numbers, a + ib = (q2-q1)/(p2-p1). For
        // example, p1=(0,0), p2=(1,0), q1=(5,5), q2=(5,7) give a=0, b=2 and translation (5,5), so
        // (1,0) maps to (5,7). Coincident frame stars give d=0 and no transform.
        double px = p2[0] - p1[0], py = p2[1] - p1[1];
        double qx = q2[0] - q1[0], qy = q2[1] - q1[1];
        double d = px * px + py * py;
        if (d == 0.0) {
            return null;
        }
        double a = (qx * px + qy * py) / d;
        double b = (qy * px - qx * py) / d;
        return new double[][] {
            {a, -b, q1[0] - (a * p1[0] - b * p1[1])},
            {b, a, q1[1] - (b * p1[0] + a * p1[1])},
            {0.0, 0.0, 1.0}
        };
    }

    /** Least-squares homography (h22 = 1) taking each source point to its target point. */
    static double[][] fitHomography(double[][] source, double[][] target) {
        int n = source.length;
        SimpleMatrix a = new SimpleMatrix(2 * n, 8);
        SimpleMatrix b = new SimpleMatrix(2 * n, 1);
        for (int i = 0; i < n; i++) {
            double x = source[i][0], y = source[i][1], u = target[i][0], v = target[i][1];
            // Linearised from u = (h0x+h1y+h2)/(h6x+h7y+1), and likewise for v, so each pair adds
            // two rows. solve returns the least-squares fit for more than four pairs, and a
            // singular system yields null.
            a.setRow(2 * i, 0, x, y, 1, 0, 0, 0, -u * x, -u * y);
            a.setRow(2 * i + 1, 0, 0, 0, 0, x, y, 1, -v * x, -v * y);
            b.set(2 * i, 0, u);
            b.set(2 * i + 1, 0, v);
        }
        SimpleMatrix h;
        try {
            h = a.solve(b);
        } catch (RuntimeException singular) {
            return null;
        }
        return new double[][] {
            {h.get(0), h.get(1), h.get(2)},
            {h.get(3), h.get(4), h.get(5)},
            {h.get(6), h.get(7), 1.0}
        };
    }

    static double[] apply(double[][] h, double[] p) {
        // The homogeneous divide by w. For a similarity or affine matrix, w is 1.
        double w = h[2][0] * p[0] + h[2][1] * p[1] + h[2][2];
        return new double[] {(h[0][0] * p[0] + h[0][1] * p[1] + h[0][2]) / w, (h[1][0] * p[0] + h[1][1] * p[1] + h[1][2]) / w};
    }

    private static double distance(double[] p, double[] q) {
        return Math.hypot(p[0] - q[0], p[1] - q[1]);
    }
}
