package com.dalrivio.previewFilter;

/**
 * Stretches interleaved 32-bit RGB samples [start, end) in place with the curves of
 * MonoPixelWorker. Color preservation (SharpenMath.sharpenSoftness) mixes the per-channel stretch
 * with the channels scaled by the stretch of their luminance; saturation (SharpenMath.auxValue)
 * is then applied between the lowlight threshold and the knee.
 */
class RgbPixelWorker extends MonoPixelWorker {

    RgbPixelWorker(SharpenMath owner, int start, int end, float[] data, float detailRange, float shoulder,
            float rolloffGamma, float compactness, float axis, float exponent, float midLevel, float targetExponent) {
        super(owner, start, end, data, detailRange, shoulder, rolloffGamma, compactness, axis, exponent, midLevel,
                targetExponent);
    }

    @Override
    public void run() {
        final double[] rgb = new double[3];
        final float blend = owner.sharpenSoftness;
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i += 3) {
            if ((i - start) % 99_999 == 0) {
                if (Thread.currentThread().isInterrupted()) return;
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            float r = data[i], g = data[i + 1], b = data[i + 2];
            float luminance = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            float ratio = luminance > 0 ? stretch(luminance) / luminance : 0;
            data[i] = SharpenMath.clampToMax(blend * r * ratio + (1 - blend) * stretch(r), 1f);
            data[i + 1] = SharpenMath.clampToMax(blend * g * ratio + (1 - blend) * stretch(g), 1f);
            data[i + 2] = SharpenMath.clampToMax(blend * b * ratio + (1 - blend) * stretch(b), 1f);
            SharpenMath.sharpenPixel(i, data, rgb, owner.shadowThreshold, owner.shadowKnee, owner.shadowScale,
                    owner.highlightScale, owner.auxValue);
        }
        progress.setProgress(100);
    }
}
