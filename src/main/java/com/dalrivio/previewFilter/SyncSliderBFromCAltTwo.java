package com.dalrivio.previewFilter;

/**
 * Runnable that synchronizes Slider B's value with the black level and its scale.
 */
class SyncSliderBFromCAltTwo implements Runnable {

    SyncSliderBFromCAltTwo(PreviewFilter aThis) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * Updates Slider B's value based on the current black level.
     */
    @Override
    public void run() {

        // Slider B gets blackLevel / blackScale rounded, e.g. 0.05 / 0.01 gives 5. hasBlackLevel
        // is cleared afterwards.
        PreviewFilter.stretchControls.blackSlider.setValue(
                (int) Math.round(PreviewFilter.blackLevel / PreviewFilter.stretchControls.blackScale));
        PreviewFilter.hasBlackLevel = false;

    }
}
