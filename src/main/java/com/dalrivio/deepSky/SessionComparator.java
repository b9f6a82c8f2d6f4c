package com.dalrivio.deepSky;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders the chosen sessions by name, ignoring case, so a custom session equal to a checked one is kept once.
 */
class SessionComparator implements Comparator<String> {

    SessionComparator(FrameOpenWorker owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public int compare(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
