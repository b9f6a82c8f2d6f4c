package com.dalrivio.registration;

import java.util.Arrays;

/**
 * Star patterns for the descriptor tasks. A pattern of k stars (3 for triangles, 4 for
 * quadrilaterals, 5 for pentagons) is described by its other stars in the frame that puts its two
 * most distant stars at (0,0) and (1,0): 2(k-2) values, invariant to shift, rotation and scale.
 * A descriptor row holds those values followed by the star indices (base stars first).
 */
final class StarPatterns {

    private StarPatterns() {
    }

    static int patternSize(String shapeType) {
        if (shapeType.equals(RegistrationDescriptorCreator.pentagonDescriptorsString)) {
            return 5;
        }
        if (shapeType.equals(RegistrationDescriptorCreator.quadrilateralDescriptorsString)) {
            return 4;
        }
        return 3;
    }

    /** Stars brightest first (column 5), as {x, y} rows; at most limit stars. */
    static double[][] brightestStars(Object[] starData, int limit) {
        float[][] details = (float[][]) starData[3];
        float[][] sorted = details.clone();
        Arrays.sort(sorted, (a, b) -> Float.compare(b[5], a[5]));
        int count = Math.min(limit, sorted.length);
        double[][] stars = new double[count][2];
        for (int i = 0; i < count; i++) {
            stars[i][0] = sorted[i][1];
            stars[i][1] = sorted[i][2];
        }
        return stars;
    }

    /** How many of the brightest stars form patterns of this size. */
    static int starLimit(int patternSize) {
        return patternSize == 3 ? 30 : patternSize == 4 ? 22 : 16;
    }

    /**
     * Descriptor rows of every pattern of k stars among the given stars; with bothOrders each
     * pattern also appears with its base stars swapped.
     */
    static double[][] describe(double[][] stars, int k, boolean bothOrders) {
        java.util.ArrayList<double[]> rows = new java.util.ArrayList<>();
        int[] pick = new int[k];
        for (int i = 0; i < k; i++) {
            pick[i] = i;
        }
        while (stars.length >= k) {
            addPattern(stars, pick, k, bothOrders, rows);
            int i = k - 1;
            while (i >= 0 && pick[i] == stars.length - k + i) {
                i--;
            }
            if (i < 0) {
                break;
            }
            pick[i]++;
            for (int j = i + 1; j < k; j++) {
                pick[j] = pick[j - 1] + 1;
            }
        }
        return rows.toArray(new double[0][]);
    }

    private static void addPattern(double[][] stars, int[] pick, int k, boolean bothOrders, java.util.ArrayList<double[]> rows) {
        int a = -1, b = -1;
        double longest = -1.0;
        for (int i = 0; i < k; i++) {
            for (int j = i + 1; j < k; j++) {
                double dx = stars[pick[j]][0] - stars[pick[i]][0];
                double dy = stars[pick[j]][1] - stars[pick[i]][1];
                double d = dx * dx + dy * dy;
                if (d > longest) {
                    longest = d;
                    a = i;
                    b = j;
                }
            }
        }
        if (longest <= 0.0) {
            return;
        }
        rows.add(row(stars, pick, k, pick[a], pick[b]));
        if (bothOrders) {
            rows.add(row(stars, pick, k, pick[b], pick[a]));
        }
    }

    private static double[] row(double[][] stars, int[] pick, int k, int a, int b) {
        double ax = stars[a][0], ay = stars[a][1];
        double dx = stars[b][0] - ax, dy = stars[b][1] - ay;
        double d2 = dx * dx + dy * dy;
        double[][] inner = new double[k - 2][3];
        int n = 0;
        for (int i = 0; i < k; i++) {
            int s = pick[i];
            if (s == a || s == b) {
                continue;
            }
            double px = stars[s][0] - ax, py = stars[s][1] - ay;
            inner[n][0] = (px * dx + py * dy) / d2;
            inner[n][1] = (py * dx - px * dy) / d2;
            inner[n][2] = s;
            n++;
        }
        Arrays.sort(inner, (p, q) -> Double.compare(p[0], q[0]));
        double[] row = new double[2 * (k - 2) + k];
        for (int i = 0; i < k - 2; i++) {
            row[2 * i] = inner[i][0];
            row[2 * i + 1] = inner[i][1];
        }
        int base = 2 * (k - 2);
        row[base] = a;
        row[base + 1] = b;
        for (int i = 0; i < k - 2; i++) {
            row[base + 2 + i] = inner[i][2];
        }
        return row;
    }
}
