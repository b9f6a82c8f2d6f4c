/*
 * Stretches one slice of an 8-bit sample array in place. run widens each byte to 0..255 and sends
 * it through stretch: the owner's levels curve, then compress, then mapHighlights. It narrows the
 * result back with clampToByte. It checks for interruption and updates the progress value every
 * 100 000 samples, and the owner can read that value while the work runs.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.Objects;

/**
 * Stretches the 8-bit mono samples [start, end) of data in place: the levels curve, the
 * saturation curve and the highlight curve of Stretch8Bits, then clamps to a byte.
 */
class MonoPixelWorker2 implements Runnable {
    final Stretch8Bits owner;
    final int start;
    final int end;
    final byte[] data;
    final float satFactor, satSubst, satPix, noiseColorFilter, satPixOut, highPix1, satPixOut1, out2Level;
    /**
     * Built with a listener that has no bar, so the progress value is only stored, for
     * getProgress.
     */
    public final ProgressReporter progress = new ProgressReporter(new ConsoleProgressListener());

    MonoPixelWorker2(Stretch8Bits owner, int start, int end, byte[] data, float satFactor, float satSubst,
            float satPix, float noiseColorFilter, float satPixOut, float highPix1, float satPixOut1, float out2Level) {
        this.owner = Objects.requireNonNull(owner);
        this.start = start;
        this.end = end;
        this.data = data;
        this.satFactor = satFactor;
        this.satSubst = satSubst;
        this.satPix = satPix;
        this.noiseColorFilter = noiseColorFilter;
        this.satPixOut = satPixOut;
        this.highPix1 = highPix1;
        this.satPixOut1 = satPixOut1;
        this.out2Level = out2Level;
    }

    /** The stretched value of one 0..255 sample. */
    float stretch(float value) {
        // The levels step takes its parameters from the owner and works on the 0..255 scale. Its
        // output feeds compress, and compress's output feeds mapHighlights, in that order.
        float level = Stretch8Bits.mapLevel(value, owner.inputLow, owner.inputHigh, owner.midpoint,
                owner.inverseRange, owner.gammaInverse, owner.outputScale, owner.isIdentity);
        level = Stretch8Bits.compress(level, satFactor, satSubst, owner.midpoint, satPix);
        return Stretch8Bits.mapHighlights(level, satPixOut, noiseColorFilter, highPix1, satPixOut1, out2Level);
    }

    @Override
    public void run() {
        // The floor of 1 avoids a division by zero in the percentage. An empty range skips the
        // loop and just sets 100.
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i++) {
            // Offset 0 is checked too. After an interrupt the rest of the slice keeps its old
            // bytes, and progress stays where it was.
            if ((i - start) % 100_000 == 0) {
                if (Thread.currentThread().isInterrupted()) return;
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            // The & 0xFF reads the signed byte as unsigned, so a stored -56 becomes 200 rather
            // than -56. clampToByte with 255 turns the float back into a byte.
            data[i] = Stretch8Bits.clampToByte(stretch(data[i] & 0xFF), 255f);
        }
        progress.setProgress(100);
    }
}
