package com.dalrivio.previewFilter;

/**
 * Runnable that synchronizes Slider C's value with the white level and its scale.
 */
class SyncSliderCFromD implements Runnable {

    SyncSliderCFromD(PreviewFilter aThis) {
    }

    /**
     * Updates Slider C's value based on the current white level.
     */
    @Override
    public void run() {

        // The position is whiteLevel / whiteScale rounded to the nearest int, e.g. 0.9 / 0.01
        // gives 90.
        PreviewFilter.stretchControls.whiteSlider.setValue(
                (int) Math.round(PreviewFilter.whiteLevel / PreviewFilter.stretchControls.whiteScale));
        PreviewFilter.hasWhiteLevel = false;
    }
}
