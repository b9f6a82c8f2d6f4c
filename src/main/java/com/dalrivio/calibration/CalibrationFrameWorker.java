package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * Picks, for one frame, the best master of each kind from the candidate lists that its caller
 * has already filtered (frame type, colour filter array, channel and session overrides). The
 * lists are, in order: master bias rows [file, cfa, exposure, x, y], master dark rows
 * [file, cfa, exposure, temperature, x, y], master flat rows [file, cfa, exposure, x, y] and
 * bad pixel map rows [file, cfa, filter, x, y]; x and y are the sensor size or binning.
 * A candidate qualifies only when its x and y equal the frame's. Of the darks, the one with
 * the closest exposure wins, then the closest temperature; of the others, the first.
 * get() returns {bias file, bias cfa, dark file, dark cfa, flat file, flat cfa, bad pixel map
 * file, bad pixel map cfa}, with nulls where nothing qualified.
 */
public class CalibrationFrameWorker extends SwingWorker<Object[], Object> {

    /** Frame types already told that no master dark matched, since the last reset. */
    private static final ArrayList<String> warnedFrameTypes = new ArrayList<>();

    private final ArrayList<Object[]> biasCandidates;
    private final ArrayList<Object[]> darkCandidates;
    private final ArrayList<Object[]> flatCandidates;
    private final ArrayList<Object[]> badPixelMapCandidates;
    private final double exposure;
    private final double temperature;
    private final String filter;
    private final int x;
    private final int y;
    private final File frame;
    private final String frameType;
    private final boolean scaleDarks;

    public CalibrationFrameWorker(ArrayList biasCandidates, ArrayList darkCandidates, ArrayList flatCandidates,
            ArrayList badPixelMapCandidates, double exposure, double temperature, String filter, int x, int y,
            File frame, String frameType, boolean scaleDarks) {
        this.biasCandidates = biasCandidates;
        this.darkCandidates = darkCandidates;
        this.flatCandidates = flatCandidates;
        this.badPixelMapCandidates = badPixelMapCandidates;
        this.exposure = exposure;
        this.temperature = temperature;
        this.filter = filter;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.frameType = frameType;
        this.scaleDarks = scaleDarks;
    }

    /** Starts a new matching run. */
    public static synchronized void resetState() {
        warnedFrameTypes.clear();
    }

    private boolean sameSensor(Object[] candidate, int xIndex) {
        return ((Number) candidate[xIndex]).intValue() == x && ((Number) candidate[xIndex + 1]).intValue() == y;
    }

    private Object[] first(ArrayList<Object[]> candidates, int xIndex) {
        if (candidates == null) return null;
        for (Object[] candidate : candidates) {
            if (sameSensor(candidate, xIndex)) return candidate;
        }
        return null;
    }

    private Object[] closestDark() {
        if (darkCandidates == null) return null;
        Object[] best = null;
        for (Object[] candidate : darkCandidates) {
            if (!sameSensor(candidate, 4)) continue;
            if (best == null) {
                best = candidate;
                continue;
            }
            double exposureGap = Math.abs((double) candidate[2] - exposure);
            double bestExposureGap = Math.abs((double) best[2] - exposure);
            if (exposureGap < bestExposureGap || (exposureGap == bestExposureGap
                    && Math.abs((double) candidate[3] - temperature) < Math.abs((double) best[3] - temperature))) {
                best = candidate;
            }
        }
        return best;
    }

    @Override
    protected Object[] doInBackground() {
        Object[] bias = first(biasCandidates, 3);
        Object[] dark = closestDark();
        Object[] flat = first(flatCandidates, 3);
        Object[] badPixelMap = first(badPixelMapCandidates, 3);
        if (isCancelled()) return null;
        if (dark != null && !scaleDarks && (double) dark[2] != exposure) {
            ConsolePanel.writeLine("2) CALIBRATE: frame " + frame.getName() + ": the closest MasterDark has exposure "
                    + dark[2] + " s, the frame " + exposure + " s");
        }
        if (dark == null && darkCandidates != null && !darkCandidates.isEmpty()) {
            synchronized (CalibrationFrameWorker.class) {
                if (!warnedFrameTypes.contains(frameType)) {
                    warnedFrameTypes.add(frameType);
                    ConsolePanel.writeLine("2) CALIBRATE: no MasterDark matches the sensor size of the " + frameType
                            + " frames, for example " + frame.getName());
                }
            }
        }
        return new Object[] {
                bias == null ? null : bias[0], bias == null ? null : bias[1],
                dark == null ? null : dark[0], dark == null ? null : dark[1],
                flat == null ? null : flat[0], flat == null ? null : flat[1],
                badPixelMap == null ? null : badPixelMap[0], badPixelMap == null ? null : badPixelMap[1] };
    }
}
