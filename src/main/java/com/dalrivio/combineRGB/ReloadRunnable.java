/*
 * Runnable adapter that, when run, calls reload on the ChannelController given at construction,
 * which must not be null.
 */
package com.dalrivio.combineRGB;

import java.util.Objects;

class ReloadRunnable implements Runnable {

    final ChannelController owner;

    ReloadRunnable(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {

        owner.reload();
    }
}
