/*
 * Rewrites each sample of its slice in place. The constructor fixes the curve parameters for the
 * whole run, while stretch also reads the tone range settings from owner on every call. run passes
 * each unsigned sample through stretch, clamps the result and stores it back, checking for
 * interrupts and reporting progress along the way.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.Objects;

/**
 * Stretches the 16-bit mono samples [start, end) of data in place through the three curves of
 * ShortQuantizer (tone range, power curve, knee curve), the same curves that give its sharpen
 * limits.
 */
class DDPFilterWorkerMono implements Runnable {
    final ShortQuantizer owner;
    final int start;
    final int end;
    final short[] data;
    final float boostedRadius, unscaledDst, exponent, noiseFloorBalancedPeak, peak, kneeExponent, adjustedPeak, lowExponent;
    public final ProgressReporter progress = new ProgressReporter(new ConsoleProgressListener());

    DDPFilterWorkerMono(ShortQuantizer owner, int start, int end, short[] data, float boostedRadius,
            float unscaledDst, float exponent, float noiseFloorBalancedPeak, float peak, float kneeExponent,
            float adjustedPeak, float lowExponent) {
        this.owner = Objects.requireNonNull(owner);
        this.start = start;
        this.end = end;
        this.data = data;
        this.boostedRadius = boostedRadius;
        this.unscaledDst = unscaledDst;
        this.exponent = exponent;
        this.noiseFloorBalancedPeak = noiseFloorBalancedPeak;
        this.peak = peak;
        this.kneeExponent = kneeExponent;
        this.adjustedPeak = adjustedPeak;
        this.lowExponent = lowExponent;
    }

    /** The stretched value of one 0..65535 sample. */
    float stretch(float value) {
        float level = ShortQuantizer.applyToneRange(value, owner.minInput, owner.maxInput, owner.pivot,
                owner.inverseRange, owner.gamma, owner.inverseGammaScale, owner.isIdentity);
        level = ShortQuantizer.applyPowerCurve(level, boostedRadius, unscaledDst, owner.pivot, exponent);
        return ShortQuantizer.applyKneeCurve(level, peak, noiseFloorBalancedPeak, kneeExponent, adjustedPeak, lowExponent);
    }

    @Override
    public void run() {
        // Kept at least 1 so the percentage never divides by zero. When start equals end the loop
        // is skipped and progress goes straight to 100.
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i++) {
            if ((i - start) % 100_000 == 0) {
                // An interrupt stops the slice part way through, and no final 100 is reported.
                if (Thread.currentThread().isInterrupted()) return;
                // This is the percentage of this slice only. For example, start 200000, end 700000
                // and i 450000 give 100 * 250000 / 500000 = 50.
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            // The mask reads the signed short as unsigned, so a stored -1 is stretched as 65535.
            data[i] = ShortQuantizer.clampToShort(stretch(data[i] & 0xFFFF), 65535f);
        }
        progress.setProgress(100);
    }
}
