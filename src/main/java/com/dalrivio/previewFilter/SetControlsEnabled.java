package com.dalrivio.previewFilter;

/**
 * A small runnable task that updates the enabled state of the filter window's
 * controls.
 */
class SetControlsEnabled implements Runnable {

    /**
     * Whether the controls should be enabled.
     */
    final boolean value;

    /**
     * Creates a new {@code SetControlsEnabled} instance.
     *
     */
    SetControlsEnabled(boolean v) {
        value = v;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Enables or disables the neutralize, save, stretch and invert controls
     * according to {@code value}.
     */
    @Override
    public void run() {
        // All four controls read the same final flag, so they are always enabled or disabled
        // together. Each task instance applies one fixed state.
        PreviewFilter.neutralizeCheckBox.setEnabled(value);
        PreviewFilter.saveButton.setEnabled(value);
        PreviewFilter.stretchCheckBox.setEnabled(value);
        PreviewFilter.invertCheckBox.setEnabled(value);
    }
}
