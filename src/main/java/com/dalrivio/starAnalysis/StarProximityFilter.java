/*
 * Thins the star list of a StarFieldAnalyzer so that bright stars are kept evenly across the
 * frame. When star limiting is on and more usable stars remain than maxStars, it buckets rows into
 * a 3x3 grid and copies each zone's candidates into a bounded buffer. Each buffer is sorted by the
 * value at index 5 with its own comparator, which yields a keep threshold and a shared quota.
 * Every row outside its zone's quota is then zeroed. It relies on StarFitTask having run first,
 * because it skips rows cleared there and uses the analyser's usableStarCount and removedCount,
 * and it ends by logging how many rows this pass cleared.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.Arrays;
import java.util.Objects;

public class StarProximityFilter implements Runnable {
    final StarFieldAnalyzer analyser;

    public StarProximityFilter(StarFieldAnalyzer analyser) {
        Objects.requireNonNull(analyser);
        this.analyser = analyser;
    }

    @Override
    public void run() {
        // When this is false nothing is zoned, and only the final count and log run.
        if (analyser.limitStars && analyser.usableStarCount > analyser.maxStars) {
            /*
            Split the image into a 3x3 grid of zones and keep in each zone only the stars with the highest value at index 5,
            up to a per-zone quota. The shortfall of zones holding fewer stars than the quota is spread over the other zones.
             */

            int nx = 3;
            int ny = 3;
            // Integer division: for width 1000, sx is 333, so the columns split at x 333 and 666,
            // and the third column takes everything above 666.
            int sx = analyser.width / 3; // x step size of zone
            int sy = analyser.height / 3; // y step size of zone
            // Counter cXY holds how many rows were copied into buffer zXY, where the first digit
            // is the column (x) and the second the row (y); it stops growing at 50 * r.
            int c00 = 0;
            int c10 = 0;
            int c20 = 0;
            int c01 = 0;
            int c11 = 0;
            int c21 = 0;
            int c02 = 0;
            int c12 = 0;
            int c22 = 0;
            // Per-zone quota: for maxStars 200, 200 / 9 = 22.2, which rounds up to 23.
            int r = (int) Math.ceil((analyser.maxStars / (double)(nx * ny)));
            // Each zone buffer holds at most 50 * r candidates; once a zone is full, a later star
            // replaces its faintest record when it is brighter.
            float[][] z00 = new float[50 * r][33];
            float[][] z10 = new float[50 * r][33];
            float[][] z20 = new float[50 * r][33];
            float[][] z01 = new float[50 * r][33];
            float[][] z11 = new float[50 * r][33];
            float[][] z21 = new float[50 * r][33];
            float[][] z02 = new float[50 * r][33];
            float[][] z12 = new float[50 * r][33];
            float[][] z22 = new float[50 * r][33];

            for (int i = 0; i < analyser.starList.length; i++) {
                // Cleared rows are all zeros, so a zero at index 0 skips them.
                if (analyser.starList[i][0] != 0) {
                    float x = analyser.starList[i][1];
                    float y = analyser.starList[i][2];

                    // Upper bounds are inclusive, so a star at exactly x == sx falls in the first
                    // column. Rows are copied into the buffers, so sorting a buffer does not
                    // reorder starList.
                    if (x <= sx) {
                        if (y <= sy) {
                            if (c00 >= 50 * r) {
                                keepBrightest(z00, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z00[c00], 0, 33);
                                c00++;
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (c01 >= 50 * r) {
                                keepBrightest(z01, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z01[c01], 0, 33);
                                c01++;
                            }
                        } else if (y > 2 * sy) {
                            if (c02 >= 50 * r) {
                                keepBrightest(z02, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z02[c02], 0, 33);
                                c02++;
                            }
                        }
                    } else if (x > sx && x <= 2 * sx) {
                        if (y <= sy) {
                            if (c10 >= 50 * r) {
                                keepBrightest(z10, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z10[c10], 0, 33);
                                c10++;
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (c11 >= 50 * r) {
                                keepBrightest(z11, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z11[c11], 0, 33);
                                c11++;
                            }
                        } else if (y > 2 * sy) {
                            if (c12 >= 50 * r) {
                                keepBrightest(z12, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z12[c12], 0, 33);
                                c12++;
                            }
                        }
                    } else if (x > 2 * sx) {
                        if (y <= sy) {
                            if (c20 >= 50 * r) {
                                keepBrightest(z20, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z20[c20], 0, 33);
                                c20++;
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (c21 >= 50 * r) {
                                keepBrightest(z21, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z21[c21], 0, 33);
                                c21++;
                            }
                        } else if (y > 2 * sy) {
                            if (c22 >= 50 * r) {
                                keepBrightest(z22, analyser.starList[i]);
                            } else {
                                System.arraycopy(analyser.starList[i], 0, z22[c22], 0, 33);
                                c22++;
                            }
                        }
                    }
                }
            }

            // missing sums the shortfall of zones below quota, and remain counts the zones that
            // reached it.
            int missing = 0;
            int remain = (nx * ny);

            if (c00 < r) {
                missing += (r - c00);
                remain--;
            }
            if (c10 < r) {
                missing += (r - c10);
                remain--;
            }
            if (c20 < r) {
                missing += (r - c20);
                remain--;
            }
            if (c01 < r) {
                missing += (r - c01);
                remain--;
            }
            if (c11 < r) {
                missing += (r - c11);
                remain--;
            }
            if (c21 < r) {
                missing += (r - c21);
                remain--;
            }
            if (c02 < r) {
                missing += (r - c02);
                remain--;
            }
            if (c12 < r) {
                missing += (r - c12);
                remain--;
            }
            if (c22 < r) {
                missing += (r - c22);
                remain--;
            }

            // Example: with r 23 and two zones holding 10 and 5 stars, missing is 31 and remain is
            // 7, so 31 / 7 = 4, plus 1, raises r to 28. With no shortfall r still grows by one.
            missing = ((missing / remain) + 1);
            r += missing;

            // The threshold is the index-5 value at position r - 1 of the sorted buffer, or at
            // position c00 - 1 when the zone holds r or fewer copies; it stays zero for an empty
            // zone.
            float keepThreshold00 = 0;
            if (c00 != 0) {
                /* Sort descending by the value at index 5 */
                Arrays.parallelSort(z00, new StarSortComparator1(this));

                if (c00 > r) {
                    keepThreshold00 = z00[r - 1][5]; // minimum value at index 5 to keep
                } else {
                    keepThreshold00 = z00[c00 - 1][5]; // minimum value at index 5 to keep
                }
            }

            float keepThreshold10 = 0;
            if (c10 != 0) {
                // Each zone has its own comparator class, and all of them order by descending
                // index 5 in the same way.
                Arrays.parallelSort(z10, new StarSortComparator2(this));

                if (c10 > r) {
                    keepThreshold10 = z10[r - 1][5];
                } else {
                    keepThreshold10 = z10[c10 - 1][5];
                }
            }

            float keepThreshold20 = 0;
            if (c20 != 0) {
                Arrays.parallelSort(z20, new StarSortComparator3(this));

                if (c20 > r) {
                    keepThreshold20 = z20[r - 1][5];
                } else {
                    keepThreshold20 = z20[c20 - 1][5];
                }
            }

            float keepThreshold01 = 0;
            if (c01 != 0) {
                Arrays.parallelSort(z01, new StarSortComparator4(this));

                if (c01 > r) {
                    keepThreshold01 = z01[r - 1][5];
                } else {
                    keepThreshold01 = z01[c01 - 1][5];
                }
            }

            float keepThreshold11 = 0;
            if (c11 != 0) {
                Arrays.parallelSort(z11, new StarSortComparator5(this));

                if (c11 > r) {
                    keepThreshold11 = z11[r - 1][5];
                } else {
                    keepThreshold11 = z11[c11 - 1][5];
                }
            }

            float keepThreshold21 = 0;
            if (c21 != 0) {
                Arrays.parallelSort(z21, new StarSortComparator6(this));

                if (c21 > r) {
                    keepThreshold21 = z21[r - 1][5];
                } else {
                    keepThreshold21 = z21[c21 - 1][5];
                }
            }

            float keepThreshold02 = 0;
            if (c02 != 0) {
                Arrays.parallelSort(z02, new StarSortComparator7(this));

                if (c02 > r) {
                    keepThreshold02 = z02[r - 1][5];
                } else {
                    keepThreshold02 = z02[c02 - 1][5];
                }
            }

            float keepThreshold12 = 0;
            if (c12 != 0) {
                Arrays.parallelSort(z12, new StarSortComparator8(this));

                if (c12 > r) {
                    keepThreshold12 = z12[r - 1][5];
                } else {
                    keepThreshold12 = z12[c12 - 1][5];
                }
            }

            float keepThreshold22 = 0;
            if (c22 != 0) {
                Arrays.parallelSort(z22, new StarSortComparator9(this));

                if (c22 > r) {
                    keepThreshold22 = z22[r - 1][5];
                } else {
                    keepThreshold22 = z22[c22 - 1][5];
                }
            }

            // Second pass: kcXY counts the rows kept per zone, so no zone keeps more than r.
            int kc00 = 0;
            int kc10 = 0;
            int kc20 = 0;
            int kc01 = 0;
            int kc11 = 0;
            int kc21 = 0;
            int kc02 = 0;
            int kc12 = 0;
            int kc22 = 0;

            for (int i = 0; i < analyser.starList.length; i++) {
                // Uses the same zone tests as the first pass, so each row is compared against its
                // own zone's threshold.
                if (analyser.starList[i][0] != 0) {
                    float x = analyser.starList[i][1];
                    float y = analyser.starList[i][2];

                    if (x <= sx) {
                        if (y <= sy) {
                            // Ties at the threshold are kept in starList order until the quota
                            // fills. A row that fails is replaced with an all-zero row, which
                            // later code counts as cleared.
                            if (analyser.starList[i][5] >= keepThreshold00 && (kc00 < r)) {
                                kc00++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold01 && (kc01 < r)) {
                                kc01++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold02 && (kc02 < r)) {
                                kc02++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        }
                    } else if (x > sx && x <= 2 * sx) {
                        if (y <= sy) {
                            if (analyser.starList[i][5] >= keepThreshold10 && (kc10 < r)) {
                                kc10++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold11 && (kc11 < r)) {
                                kc11++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold12 && (kc12 < r)) {
                                kc12++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        }
                    } else if (x > 2 * sx) {
                        if (y <= sy) {
                            if (analyser.starList[i][5] >= keepThreshold20 && (kc20 < r)) {
                                kc20++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > sy && y <= 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold21 && (kc21 < r)) {
                                kc21++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        } else if (y > 2 * sy) {
                            if (analyser.starList[i][5] >= keepThreshold22 && (kc22 < r)) {
                                kc22++;
                            } else {
                                analyser.starList[i] = new float[33];
                            }
                        }
                    }
                }
            }
        }

        // Counts cleared rows over the whole list, whether they were cleared by zoning or earlier.
        int clearedRowCount = 0;

        for (int i = 0; i < analyser.starList.length; i++) {
            // Every row with index 0 below 1 is counted, including rows StarFitTask cleared and
            // recorded in removedCount; the difference is what gets reported as removed here.
            // This also runs when no zone filtering took place.
            if (analyser.starList[i][0] < 1) {
                clearedRowCount++;
            }
        }
        ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": removed stars that are too close to each other successffully: " + (clearedRowCount - analyser.removedCount) + " stars removed");
    }

    /**
     * In a full zone buffer, replaces the row with the smallest index-5 value by the new star, but
     * only when the new value is strictly greater. On ties the first faintest slot is chosen, and
     * a star of equal value is dropped. Each overflowing star costs a linear scan over all 50 * r
     * slots.
     */
    private static void keepBrightest(float[][] zone, float[] star) {
        int faintest = 0;
        for (int k = 1; k < zone.length; k++) {
            if (zone[k][5] < zone[faintest][5]) {
                faintest = k;
            }
        }
        if (zone.length > 0 && star[5] > zone[faintest][5]) {
            System.arraycopy(star, 0, zone[faintest], 0, 33);
        }
    }
}
