package com.dalrivio.previewFilter;

/**
 * Stretches interleaved 8-bit RGB samples [start, end) in place with the curves of
 * MonoPixelWorker2. Color preservation (Stretch8Bits.blend) mixes the per-channel stretch with
 * the channels scaled by the stretch of their luminance; saturation (Stretch8Bits.lowLevel) is
 * then applied between the lowlight threshold and the knee.
 */
class RgbPixelWorker2 extends MonoPixelWorker2 {

    RgbPixelWorker2(Stretch8Bits owner, int start, int end, byte[] data, float satFactor, float satSubst,
            float satPix, float noiseColorFilter, float satPixOut, float highPix1, float satPixOut1, float out2Level) {
        super(owner, start, end, data, satFactor, satSubst, satPix, noiseColorFilter, satPixOut, highPix1,
                satPixOut1, out2Level);
    }

    @Override
    public void run() {
        final double[] rgb = new double[3];
        final int total = Math.max(1, end - start);
        for (int i = start; i < end; i += 3) {
            if ((i - start) % 99_999 == 0) {
                if (Thread.currentThread().isInterrupted()) return;
                progress.setProgress((int) (100.0 * (i - start) / total));
            }
            float r = data[i] & 0xFF, g = data[i + 1] & 0xFF, b = data[i + 2] & 0xFF;
            float luminance = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            float ratio = luminance > 0 ? stretch(luminance) / luminance : 0;
            data[i] = Stretch8Bits.clampToByte(owner.blend * r * ratio + (1 - owner.blend) * stretch(r), 255f);
            data[i + 1] = Stretch8Bits.clampToByte(owner.blend * g * ratio + (1 - owner.blend) * stretch(g), 255f);
            data[i + 2] = Stretch8Bits.clampToByte(owner.blend * b * ratio + (1 - owner.blend) * stretch(b), 255f);
            Stretch8Bits.sharpenPixel(i, data, rgb, owner.lowerThreshold, owner.kneePoint, owner.lowerScale,
                    owner.upperScale, owner.lowLevel);
        }
        progress.setProgress(100);
    }
}
