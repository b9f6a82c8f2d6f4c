package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.GaussianUtils;
import com.dalrivio.tools.PowerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes replacement values for the pixels around a detected star
 * and queues them on the owning reducer.
 *
 */
public class StarReducerCollector extends SwingWorker {

    private float centerX;
    private float centerY;
    private float radius;
    private int margin;
    final StarReducer owner;

    /**
     * Owner must be non-null. A margin below 2 is treated as 2 when the peak is scanned.
     */
    public StarReducerCollector(StarReducer owner, final float cx, final float cy, final float radius, final int margin) {
        super();
        this.owner = Objects.requireNonNull(owner);

        centerX = cx;
        centerY = cy;
        this.radius = radius;
        this.margin = margin;
    }

    protected Void collectStars() {
        // Stop early when cancelled.
        if (isCancelled()) {
            return null;
        }

        // Bound the preview scan to the star area plus requested margin.
        float expand = (margin < 2) ? 2f : margin;
        // Example: centre (10.4, 7.6) and margin 3 give x 7 to 14 and y 4 to 11, before clamping
        // to the image.
        int minX = (int) Math.floor((centerX - expand));
        int minY = (int) Math.floor((centerY - expand));
        int maxX = (int) Math.ceil((centerX + expand));
        int maxY = (int) Math.ceil((centerY + expand));
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        // The loops below stop before maxX and maxY.
        if (maxX > owner.state.width) {
            maxX = owner.state.width;
        }
        if (maxY > owner.state.height) {
            maxY = owner.state.height;
        }

        // Cache the local preview peak for each band to judge removal strength.
        float[] P = new float[owner.state.bandCount];
        float tv;
        for (int b = 0; b < owner.state.bandCount; b++) {
            // The peak starts at 0, so a window with no positive sample leaves P[b] at 0.
            P[b] = 0f;
            for (int y = minY; y < maxY; y++) {
                for (int x = minX; x < maxX; x++) {
                    tv = owner.state.previewImage.getRaster().getSampleFloat(x, y, b);
                    if (tv > P[b]) {
                        P[b] = tv;
                    }
                }
            }
        }

        // Collect all pixels inside the star's core radius for later replacement.
        float r = radius;
        int minX2 = (int) Math.floor(centerX - r);
        int minY2 = (int) Math.floor(centerY - r);
        int maxX2 = (int) Math.ceil(centerX + r);
        int maxY2 = (int) Math.ceil(centerY + r);
        if (minX2 < 0) {
            minX2 = 0;
        }
        if (minY2 < 0) {
            minY2 = 0;
        }
        if (maxX2 > owner.state.width) {
            maxX2 = owner.state.width;
        }
        if (maxY2 > owner.state.height) {
            maxY2 = owner.state.height;
        }

        // Count first so an empty core is skipped.
        int numPoints = 0;
        // Counting pass only. When no pixel lies inside the radius, nothing is queued for this
        // star.
        for (int y = minY2; y < maxY2; y++) {
            float dy = centerY - y;

            for (int x = minX2; x < maxX2; x++) {
                float dx = centerX - x;
                // Strictly less than r, so a radius of 0 or below never yields a point.
                if (((float) Math.sqrt(dx * dx + dy * dy)) < r) {
                    numPoints++;
                }
            }
        }

        // Save core pixels with their distance from the centre.
        if (numPoints != 0) {
            Object[] point;
            ArrayList<Object[]> points = new ArrayList<>();
            for (int y = minY2; y < maxY2; y++) {
                float dy = centerY - y;
                for (int x = minX2; x < maxX2; x++) {
                    float dx = centerX - x;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);

                    if (d < r) {
                        point = new Object[3];
                        point[0] = x;
                        point[1] = y;
                        point[2] = d;
                        points.add(point);
                        point = null;
                    }
                }
            }

            int num = points.size();
            // Results are queued in this sorted order.
            Collections.sort(points, owner.comparator);

            // Scale the strength of the brightness change by the star's size.
            float aov3 = r / 3f * owner.starSizePercent;
            float maxAlpha = owner.peakIntensityPercent;
            if (aov3 >= 2) {
                maxAlpha = owner.peakIntensityPercent;
            } else if (aov3 < 2 && aov3 > 0.5) {
                maxAlpha = (0.10f + 0.90f * (aov3 - 0.5f) / 1.5f) * owner.peakIntensityPercent;
            } else {
                maxAlpha = 0.10f * owner.peakIntensityPercent;
            }

            // Only reduce when the local peak stands out above the noise level.
            boolean useWMBR = true;

            // In starless mode the noise test is skipped and useWMBR stays true.
            if (!owner.starless) {

                if (owner.state.bandCount > 1) {
                    // Use the second band when there are several.
                    if (P[1] - owner.state.starMapBuffer.getRaster().getSampleFloat((int) centerX, (int) centerY, 1)
                            > (float) (owner.noiseKappa * owner.state.bandNoise[1])) {
                        useWMBR = true;
                    } else {
                        useWMBR = false;
                    }
                } else {
                    if (P[0] - owner.state.starMapBuffer.getRaster().getSampleFloat((int) centerX, (int) centerY, 0)
                            > (float) (owner.noiseKappa * owner.state.bandNoise[0])) {
                        useWMBR = true;
                    } else {
                        useWMBR = false;
                    }
                }

            }

            // Compute the new value of every core pixel, band by band.
            float a = 0;
            float base;
            int gx, gy;
            float abt1, abt2;
            for (int i = 0; i < num; i++) {
                point = points.get(i);
                gx = (Integer) point[0];
                gy = (Integer) point[1];
                for (int b = 0; b < owner.state.bandCount; b++) {
                    base = owner.state.starMapBuffer.getRaster().getSampleFloat(gx, gy, b);

                    // a is the diff between the local peak and the star map pixel
                    a = P[b] - base;

                    // Difference between the preview and the star map at this pixel.
                    abt1 = owner.state.previewImage.getRaster().getSampleFloat(gx, gy, b) - base;
                    if (useWMBR) {
                        if (owner.starless) {
                            // Starless mode keeps the star map value unless the preview is clearly darker.
                            if (abt1 > 0 && a > 0) {
                                abt1 = base;
                            } else if (abt1 + base < base - 2.0 * owner.state.bandNoise[b]) {
                                abt1 = abt1 + base;
                            } else {
                                abt1 = base;
                            }
                        } else if (abt1 > 0 && a > 0) {

                            // Both terms are positive here, so the ratio lies in (0, 1] after the
                            // cap.
                            abt2 = abt1 / a;

                            if (abt2 > 1) {
                                abt2 = 1;
                            }
                            // Example: abt2 = 0.5 with starSizePercent 1 gives 0.5^1.5 ≈ 0.354.
                            // Before jitter the result is at most base + maxAlpha * a.
                            abt1 = PowerUtil.powerFloat(abt2, 1.0f + PowerUtil.powerFloat(abt2, owner.starSizePercent));

                            // scale abt1 by alpha
                            abt1 = abt1 * maxAlpha * a;

                            // Jitter the pixel and clamp it to range
                            abt1 = GaussianUtils.jitterClamped(base + abt1,
                                    owner.state.cachedPsf[b],
                                    owner.maxSample, 0f);

                        } else if (abt1 + base < base - 2.0 * owner.state.bandNoise[b]) {
                            abt1 = abt1 + base;
                        } else {
                            abt1 = base;
                        }

                    } else {
                        // no reduction, keep the preview value
                        abt1 = abt1 + base;
                    }

                    // Queue the new value on the owning reducer.
                    owner.results.add(new Object[]{gx, gy, b, abt1});
                }

            }

            points.clear();
            points = null;
        }

        return null;
    }

    @Override
    public void done() {
        // Report how the worker ended.
        try {
            get();
        } catch (InterruptedException ignore) {
            ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector was interrupted!");
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector encountered an Execution Exception!!!");
            ModuleErrorDialog.showModuleError(e, new String("StarReducerCollector"));
        } catch (CancellationException cx) {
            ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector was cancelled!");
        }

    }

    @Override
    protected Object doInBackground() {
        return collectStars();
    }
}
