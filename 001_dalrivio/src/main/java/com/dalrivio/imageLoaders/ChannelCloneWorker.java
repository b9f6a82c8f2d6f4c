/*
 * Turns a demosaiced frame array into a monochrome clone when the processing-mode name in
 * channelName is in one of three groups of mode names. Each group is handled by a different clone
 * worker: a one-channel worker, a two-channel worker given bands 1 and 2, or a three-channel
 * worker. The chosen worker is submitted to AstroPixelProcessor.primaryExecutor, and this worker
 * polls it every millisecond until it finishes. The array the clone worker returns then replaces
 * data. A mode outside every group leaves data unchanged, and a failure or cancellation gives
 * null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imagecloners.OneChannelCloneHeaderWorker;
import com.dalrivio.imagecloners.ThreeChannelMonochromeCloneWorker;
import com.dalrivio.imagecloners.TwoChannelMonochromeCloneWorker;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ChannelCloneWorker extends SwingWorker
{
    /**
     * Frame array given by the caller; it is replaced by the clone worker's result, or set to null
     * on failure.
     */
    private Object[] data;
    /**
     * Processing-mode name, compared with String.equals, so case and spacing must match the listed
     * names exactly.
     */
    private String channelName;
    
    public ChannelCloneWorker(Object[] data, String channelName)
    {
        this.data = data;
        this.channelName = channelName;
    }
    
    /**
     * The groups are checked in order and only the first match runs, so a name listed in two
     * groups would get the single-channel clone.
     */
    protected Object[] cloneChannels()
    {
        //NARROWBAND EXTRACTED (MONOCHROMATIC CLONE)
        if(channelName.equals(DemosaicWorker.modes[5]) ||
                channelName.equals(DemosaicWorker.modes[7]) ||
                channelName.equals(DemosaicWorker.modes[9]) ||
                channelName.equals(DemosaicWorker.modes[12]) ||
                channelName.equals(DemosaicWorker.modes[14]) ||
                channelName.equals(DemosaicWorker.modes[16]) ||
                channelName.equals("Hydrogen-alpha Bayer Drizzle") ||
                channelName.equals("NitrogenII Bayer Drizzle") ||
                channelName.equals("SulfurII bayer Drizzle") ||
                channelName.equals("Multi-Narrowband Extract H-alpha Bayer Drizzle") ||
                    channelName.equals("Multi-Narrowband Extract NitrogenII Bayer Drizzle") ||
                    channelName.equals("Multi-Narrowband Extract SulfurII Bayer Drizzle")) {
            // Single-channel group: the frame array and the argument 0 go to
            // OneChannelCloneHeaderWorker.
            OneChannelCloneHeaderWorker worker = new OneChannelCloneHeaderWorker(data, 0);
            AstroPixelProcessor.primaryExecutor.submit(worker);
            // Polls instead of blocking on get() so that a cancel of this worker is seen within
            // about a millisecond. An interrupt during the sleep cancels the clone worker; the
            // loop then keeps going until that worker reports done.
            while (!worker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        worker.cancel(true);
                    }
                // When this worker has been cancelled, it returns null at once and does not wait
                // for the clone worker's result.
                if (isCancelled()) {
                    cancel(true);
                    return null;
                }
            }
            try {
                // get() does not block here because isDone() is already true. An
                // ExecutionException shows the module error dialog and is turned into a null
                // result, which callers must treat as failure.
                data = (Object[]) worker.get();
            } catch (InterruptedException ex) {
                data = null;
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,"MonochromeCloneHeaderAndImageObjectOfOneChannelOfBufferedImage");
                data = null;
            }
        } //end Narrowband Extracted
        else if (channelName.equals(DemosaicWorker.modes[6]) ||
                channelName.equals(DemosaicWorker.modes[8]) ||
                    channelName.equals(DemosaicWorker.modes[13]) ||
                    channelName.equals(DemosaicWorker.modes[15]) ||
                    channelName.equals("Hydrogen-beta Bayer Drizzle") ||
                channelName.equals("OxygenIII Bayer Drizzle") ||
                channelName.equals("Multi-Narrowband Extract H-beta Bayer Drizzle") ||
                channelName.equals("Multi-Narrowband Extract OxygenIII Bayer Drizzle")) {
            // Two-channel group: TwoChannelMonochromeCloneWorker is given bands 1 and 2 of the
            // frame array.
            TwoChannelMonochromeCloneWorker worker = new TwoChannelMonochromeCloneWorker(data, 1, 2);
            AstroPixelProcessor.primaryExecutor.submit(worker);
            while (!worker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    worker.cancel(true);
                }
                if (isCancelled()) {
                    cancel(true);
                    return null;
                }
            }
            try {
                data = (Object[]) worker.get();
            } catch (InterruptedException ex) {
                data = null;
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,"MonochromeCloneHeaderAndImageObjectOfTwoChannelOfBufferedImage");
                data = null;
            }
        } //end Narrowband Extracted
        else if(channelName.equals(DemosaicWorker.modes[11]) ||
                channelName.equals("Multi-Narrowband Mono Bayer Drizzle")) { 
            // Three-channel group: ThreeChannelMonochromeCloneWorker receives only the frame
            // array, with no band indices.
            ThreeChannelMonochromeCloneWorker worker = new ThreeChannelMonochromeCloneWorker(data);
            AstroPixelProcessor.primaryExecutor.submit(worker);
            while (!worker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    worker.cancel(true);
                }
                if (isCancelled()) {
                    cancel(true);
                    return null;
                }
            }
            try {
                data = (Object[]) worker.get();
            } catch (InterruptedException ex) {
                data = null;
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,"MonochromeCloneHeaderAndImageObjectOfTwoChannelOfBufferedImage");
                data = null;
            }
        }
        
        // Returns one of three things: the unchanged input when no group matched, the clone
        // worker's array, or null after a failure.
        return data;
    }
    
    /**
     * Called by SwingWorker on the thread that runs it. The whole clone runs here, and its result
     * becomes the value of get().
     */
    @Override
    protected Object doInBackground() {
        return cloneChannels();
    }
}
