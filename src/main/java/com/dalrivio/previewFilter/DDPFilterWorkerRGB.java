package com.dalrivio.previewFilter;

/**
 * Stretches interleaved 16-bit RGB samples [start, end) in place with the curves of
 * DDPFilterWorkerMono. Color preservation (ShortQuantizer.sharpenSigma) mixes the per-channel
 * stretch with the channels scaled by the stretch of their luminance; saturation
 * (ShortQuantizer.colorBoost) is then applied between the lowlight threshold and the knee.
 */
class DDPFilterWorkerRGB extends DDPFilterWorkerMono {

    DDPFilterWorkerRGB(ShortQuantizer owner, int start, int end, short[] data, float boostedRadius,
            float unscaledDst, float exponent, float noiseFloorBalancedPeak, float peak, float kneeExponent,
            float adjustedPeak, float lowExponent) {
        super(owner, start, end, data, boostedRadius, unscaledDst, exponent, noiseFloorBalancedPeak, peak,
                kneeExponent, adjustedPeak, lowExponent);
    }

    @Override
    public void run() {
        final double[] rgb = new double[3];
        final float blend = owner.sharpenSigma;
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i += 3) {
            if ((i - start) % 99_999 == 0) {
                if (Thread.currentThread().isInterrupted()) return;
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            float r = data[i] & 0xFFFF, g = data[i + 1] & 0xFFFF, b = data[i + 2] & 0xFFFF;
            float luminance = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            float ratio = luminance > 0 ? stretch(luminance) / luminance : 0;
            data[i] = ShortQuantizer.clampToShort(blend * r * ratio + (1 - blend) * stretch(r), 65535f);
            data[i + 1] = ShortQuantizer.clampToShort(blend * g * ratio + (1 - blend) * stretch(g), 65535f);
            data[i + 2] = ShortQuantizer.clampToShort(blend * b * ratio + (1 - blend) * stretch(b), 65535f);
            ShortQuantizer.adjustPixelSaturation(i, data, rgb, owner.lowerKnee, owner.kneePoint, owner.lowerSlope,
                    owner.upperSlope, owner.colorBoost);
        }
        progress.setProgress(100);
    }
}
