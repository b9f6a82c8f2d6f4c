package com.dalrivio.deepSky;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders the chosen channels by name, ignoring case, so a custom channel equal to a checked one is kept once.
 */
class ChannelComparator implements Comparator<String> {

    ChannelComparator(FrameOpenWorker owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public int compare(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
