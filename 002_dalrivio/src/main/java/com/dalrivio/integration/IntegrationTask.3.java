package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;
import com.dalrivio.statistics.sort.TripleArrayCombinedHistogramSorter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class IntegrationTask implements Callable {

    public final ProgressReporter progressListener;
    private boolean cancelled = false;
    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit value. It is kept as a short because a byte cannot
     * hold 255.
     */
    private static final short byteMax = (short) (Math.pow(2, 8) - 1);
    private final FrameLoader[] frameLoaders;
    private final Future[] frameLoadFutures;
    float[][] frameBuffer;
    float[][] targetRows;
    float[][] kernelRows;
    private Future[] pendingTasks;
    private FloatBlockSort[] primarySorters;
    private KeyValueCombinedHistogramSorter[] secondarySorters;
    private TripleArrayCombinedHistogramSorter[] sortColumns;
    private Future[] channelFutures;

    private short[][] frameWindowRawWeights;

    /**
     * This field is static, so every instance shares one counter; getPixelCount reports it with no
     * instance needed.
     */
    public static int activeTasks = 0;
    final int frameCount;
    static String frameLabel;

    public long bufferBytes;
    private int[] dimensions;

    public int getFrameIndex() {
        return frameCount;
    }

    public int[] getDimensions() {
        return dimensions;
    }

    public double getByteSizeGb() {
        // The line goes both to the console panel and to the progress monitor's console event, so
        // both show it.
        ConsolePanel.writeLine(frameLabel + " got size of 1 frame: " + (int) Math.round((double) this.bufferBytes / 1048576) + " MegaBytes");
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                0, 0, frameLabel + " got size of 1 frame: " + (int) Math.round((double) this.bufferBytes / 1048576) + " MegaBytes", null, 0, 0);
        // The console shows the size in MB (divided by 1048576), while the return value is in GB
        // (divided by 1024^3). For example, 536870912 bytes logs 512 and returns 0.5.
        return (double) this.bufferBytes / (1024 * 1024 * 1024);
    }

    public double getPixelCountGb() {
        ConsolePanel.writeLine(frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + (int) Math.round((double) activeTasks / 1048576) + " Mega Pixels");
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                0, 0, frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + (int) Math.round((double) activeTasks / 1048576) + " Mega Pixels", null, 0, 0);
        return (double) activeTasks / (1024 * 1024 * 1024);
    }

    public static int getPixelCount() {
        ConsolePanel.writeLine(frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + activeTasks + " pixels ");
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString",
                0, 0, frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + activeTasks + " pixels ", null, 0, 0);
        return activeTasks;
    }

    /**
     * Values above 255 are capped at 255. The byte cast keeps the low 8 bits, so 128..255 read
     * back as negative in Java (255 becomes -1) but hold the unsigned value.
     */
    private static byte clampToByte(double value) {
        if (value > byteMax) {
            value = byteMax;
        }
        return (byte) value;
    }

    // scales the value down and clamps it to byteMax
    private static byte scaleToByte(double value) {
        // Multiplying by 6.5535/256 brings a 16-bit range down toward 8 bits. For example, 1000
        // gives 25.6, which becomes 25, and 10000 gives 256.0, which is capped at 255.
        double scaledValue = (value * 6.5535 / 256d);
        if (scaledValue > byteMax) {
            scaledValue = byteMax;
        }
        return (byte) scaledValue;
    }

    /**
     * Loads that are still running are cancelled with interrupt before their future is dropped.
     * The arrays are final, so only their entries are cleared.
     */
    private void releaseLoaders() {
        if (frameLoaders != null) {
            for (int i = 0; i < frameLoaders.length; i++) {
                if (frameLoaders[i] != null) {
                    frameLoaders[i] = null; //put back for gc
                }
            }
        }
        if (frameLoadFutures != null) {
            for (int i = 0; i < frameLoadFutures.length; i++) {
                if (frameLoadFutures[i] != null) {
                    if (!frameLoadFutures[i].isDone()) {
                        frameLoadFutures[i].cancel(true);
                    }
                    frameLoadFutures[i] = null;  //put back for gc
                }
            }
        }
    }

    /**
     * Both the entries and the array fields are nulled, so later calls find null and skip.
     */
    private void releaseSorters() {
        if (primarySorters != null) {
            for (int i = 0; i < primarySorters.length; i++) {
                primarySorters[i] = null; //put back for gc
            }
            primarySorters = null;
        }
        if (secondarySorters != null) {
            for (int i = 0; i < secondarySorters.length; i++) {
                secondarySorters[i] = null;
            }
            secondarySorters = null;
        }
        if (sortColumns != null) {
            for (int i = 0; i < sortColumns.length; i++) {
                sortColumns[i] = null;
            }
            sortColumns = null;
        }
    }

    /**
     * Futures that are not done are cancelled with interrupt so their worker threads stop.
     */
    private void cancelFutures() {
        if (channelFutures != null) {
            for (Future channelFuture : channelFutures) {
                if (channelFuture != null) {
                    if (!channelFuture.isDone()) {
                        channelFuture.cancel(true);
                    }
                    channelFuture = null;
                }
            }
        }
        if (pendingTasks != null) {
            for (Future pendingTask : pendingTasks) {
                if (pendingTask != null) {
                    if (!pendingTask.isDone()) {
                        pendingTask.cancel(true);
                    }
                    pendingTask = null;
                }
            }
        }
    }

    public boolean getEnabled() {
        return cancelled;
    }

    public void setEnabled(boolean value) {
        cancelled = value;
    }

}
