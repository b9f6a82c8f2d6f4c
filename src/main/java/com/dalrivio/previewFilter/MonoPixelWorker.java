/*
 * Stretches one slice of a float sample array in place. run walks indices start to end-1 and feeds
 * each sample through stretch: the owner's tone curve, then the worker's rolloff, then its tone
 * map. It caps the result and writes it back to the same index. Every 100 000 samples it checks
 * for interruption and updates progress, so the owner can poll getProgress while the loop runs.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.Objects;

/**
 * Stretches the 32-bit mono samples [start, end) of data in place through the curves of
 * SharpenMath (tone curve, rolloff, two-segment tone map), the same curves that give its sharpen
 * limits.
 */
class MonoPixelWorker implements Runnable {
    final SharpenMath owner;
    final int start;
    final int end;
    final float[] data;
    final float detailRange, shoulder, rolloffGamma, compactness, axis, exponent, midLevel, targetExponent;
    /**
     * The listener is built without a progress bar, so its progressChanged does nothing and the
     * value is only held here for the owner to read.
     */
    public final ProgressReporter progress = new ProgressReporter(new ConsoleProgressListener());

    MonoPixelWorker(SharpenMath owner, int start, int end, float[] data, float detailRange, float shoulder,
            float rolloffGamma, float compactness, float axis, float exponent, float midLevel, float targetExponent) {
        this.owner = Objects.requireNonNull(owner);
        this.start = start;
        this.end = end;
        this.data = data;
        this.detailRange = detailRange;
        this.shoulder = shoulder;
        this.rolloffGamma = rolloffGamma;
        this.compactness = compactness;
        this.axis = axis;
        this.exponent = exponent;
        this.midLevel = midLevel;
        this.targetExponent = targetExponent;
    }

    /** The stretched value of one 0..1 sample. */
    float stretch(float value) {
        // The tone curve reads its parameters from the owner on every call. Each later stage takes
        // the previous stage's output, so the three steps must stay in this order.
        float level = SharpenMath.applyToneCurve(value, owner.inputBlack, owner.inputWhite, owner.midGray,
                owner.inputScale, owner.invGamma, owner.outputScale, owner.isIdentity);
        level = SharpenMath.applyRolloff(level, detailRange, shoulder, owner.midGray, rolloffGamma);
        return SharpenMath.mapToneCurve(level, axis, compactness, exponent, midLevel, targetExponent);
    }

    @Override
    public void run() {
        // Math.max keeps the percentage from dividing by zero. When start >= end the loop does not
        // run and progress jumps straight to 100.
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i++) {
            // The check runs at offset 0 too. For a 250 000-sample range it reports 0, then 40,
            // then 80, and 100 after the loop. An interrupt returns at once, leaving the remaining
            // samples unstretched and progress below 100.
            if ((i - start) % 100_000 == 0) {
                if (Thread.currentThread().isInterrupted()) return;
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            // The stretched sample overwrites its input, and clampToMax is given 1 as the ceiling.
            data[i] = SharpenMath.clampToMax(stretch(data[i]), 1f);
        }
        progress.setProgress(100);
    }
}
