package com.dalrivio.previewFilter;

/**
 * Runnable that synchronizes Slider B's value with the black level and its scale.
 */
class SyncSliderBFromCAlt implements Runnable {

    SyncSliderBFromCAlt(PreviewFilter aThis) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * Updates Slider B's value based on the current black level.
     */
    @Override
    public void run() {

        // Math.round rounds a half step up, e.g. a quotient of 2.5 gives 3. hasBlackLevel is
        // cleared after the slider is set.
        PreviewFilter.stretchControls.blackSlider.setValue(
                (int) Math.round(PreviewFilter.blackLevel / PreviewFilter.stretchControls.blackScale));
        PreviewFilter.hasBlackLevel = false;

    }
}
