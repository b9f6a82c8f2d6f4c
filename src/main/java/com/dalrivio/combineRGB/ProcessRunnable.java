/*
 * Runnable adapter that, when run, calls process on the ChannelController given at construction,
 * which must not be null.
 */
package com.dalrivio.combineRGB;

import java.util.Objects;

class ProcessRunnable implements Runnable {

    final ChannelController owner;

    ProcessRunnable(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {

        owner.process();
    }
}
