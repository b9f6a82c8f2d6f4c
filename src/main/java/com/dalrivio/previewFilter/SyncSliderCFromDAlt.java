package com.dalrivio.previewFilter;

/**
 * Runnable that synchronizes Slider C's value with the white level and its scale.
 */
class SyncSliderCFromDAlt implements Runnable {

    /**
     * Creates a new slider C synchronization task.
     *
     */
    SyncSliderCFromDAlt(PreviewFilter aThis) {
    }

    /**
     * Updates Slider C's value based on the current white level.
     */
    @Override
    public void run() {

        // This uses the same mapping as SyncSliderCFromD, e.g. 0.75 / 0.01 gives 75. hasWhiteLevel
        // is cleared only after the slider holds the new value.
        PreviewFilter.stretchControls.whiteSlider.setValue(
                (int) Math.round(PreviewFilter.whiteLevel / PreviewFilter.stretchControls.whiteScale));
        PreviewFilter.hasWhiteLevel = false;
    }
}
