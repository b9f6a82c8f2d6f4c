/*
 * Runnable adapter that, when run, calls refresh on the ChannelController given at construction,
 * which must not be null.
 */
package com.dalrivio.combineRGB;

import java.util.Objects;

class RefreshRunnable implements Runnable {

    final ChannelController owner;

    RefreshRunnable(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {

        owner.refresh();
    }
}
