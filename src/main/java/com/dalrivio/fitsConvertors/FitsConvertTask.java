/*
 * Turns a raw FITS data block into channel arrays by handing it to a converter chosen by BITPIX
 * and blocking until that converter finishes on the shared secondary executor. call() only
 * delegates to convert(), so the task can be submitted to an executor or run directly. A missing
 * data block shows a warning dialog and yields null. Interruption, cancellation and converter
 * exceptions all set the calling thread's interrupt flag and return null, so callers must treat
 * null as no image and can check the flag to tell a stop apart. A BITPIX outside 8, 16, 32, -32
 * and -64 also yields null but leaves the flag untouched.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.StringUtils;
import com.dalrivio.tools.TextAreaFactory;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Raw Callable: call() hands back the Object[] from convert() typed as Object, so the caller must
 * cast it.
 */
public class FitsConvertTask implements Callable {

    /**
     * Undecoded data block forwarded as is to the chosen converter; null marks a file whose data
     * could not be read and triggers the corrupt-file warning.
     */
    private final Object rawData;
    /**
     * BZERO and BSCALE are not used here; they are passed unchanged to whichever converter runs.
     */
    private final double bZero;
    private final double bScale;
    private final int chunkSize;
    /**
     * Selects the converter: 8, 16 and 32 pick the integer converters, -32 and -64 the
     * floating-point ones, and any other value picks none.
     */
    private final int bitPix;
    private final boolean swapBytes;
    private final boolean keepRaw;
    /**
     * Forwarded only to the -32 converter.
     */
    private final boolean signed;
    /**
     * Used only to show the file path in the corrupt-file warning.
     */
    private final File fitsFile;

    public FitsConvertTask(Object rawData, double bZero, double bScale, int chunkSize,
                           int bitPix, boolean swapBytes, boolean keepRaw, boolean signed, File fitsFile) {
        this.rawData = rawData;
        this.bZero = bZero;
        this.bScale = bScale;
        this.chunkSize = chunkSize;
        this.bitPix = bitPix;
        this.swapBytes = swapBytes;
        this.keepRaw = keepRaw;
        this.signed = signed;
        this.fitsFile = fitsFile;
    }

    /**
     * Runs on the calling thread and blocks while the converter works on the secondary executor.
     */
    public Object[] convert() {
        Object[] arrayChannels = null;
        if (rawData == null) {
            // The message text is built on the current thread and only displayed later through
            // invokeLater, so this method does not wait for the user to close the dialog.
            JTextArea message = TextAreaFactory.createTextArea(
                    "The FITS file:" + System.lineSeparator() +
                            System.lineSeparator() +
                            StringUtils.truncateLeft(fitsFile.getAbsolutePath(), 82) +
                            System.lineSeparator() +
                            System.lineSeparator() +
                            "seems to be corrupt unfortunately." +
                            System.lineSeparator() +
                            System.lineSeparator() +
                            "The fits kernel can't be read. But, if you can load this FITS file" +
                            System.lineSeparator() +
                            "with other applications, then please share this fits file with us" +
                            System.lineSeparator() +
                            "so we can test it and hopefully fix this problem." +
                            System.lineSeparator() +
                            System.lineSeparator() +
                            "You can send this fits file to support@vendor.example so we can test it.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                    message,
                    "!!! Corrupt FITS file !!!",
                    JOptionPane.WARNING_MESSAGE,
                    AstroPixelProcessor.dialogIcon));
            // Setting the interrupt flag sends corrupt input into the same null return as a
            // cancellation; the warning is shown on the event thread.
            Thread.currentThread().interrupt();
        }

        // Also catches an interrupt that was already pending before any converter was submitted,
        // so a cancelled load does no conversion work.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // Each branch follows the same pattern: build the converter for this BITPIX, submit it,
        // wait for its Object[] result, re-set the interrupt flag on InterruptedException or
        // CancellationException, and show a module error plus set the flag on ExecutionException.
        if (bitPix == 8) {
            EightBitsFitsConverter eightBit =
                    new EightBitsFitsConverter(
                            rawData, bZero, bScale, chunkSize, swapBytes, keepRaw
                    );
            // The Future returned by submit is not kept here; the result is taken from the
            // converter's own get().
            AstroPixelProcessor.secondaryExecutor.submit(eightBit);
            try {
                arrayChannels = (Object[]) eightBit.get();
            } catch (InterruptedException | CancellationException ignored) {
                // Catching InterruptedException clears the flag, so it is set again; the check
                // below then turns it into a null return.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ee) {
                // The string names the converter in the error dialog; the thread is then marked
                // interrupted so convert returns null rather than whatever arrayChannels holds.
                ModuleErrorDialog.showModuleError(
                        ee, "EightBitsFitsConverter");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } else if (bitPix == 16) {

            SixteenBitFitsConverter sixteenBit =
                    new SixteenBitFitsConverter(
                            rawData, bZero, bScale, chunkSize, swapBytes, keepRaw
                    );
            // Here the Future from submit is kept, and its get() supplies the result.
            Future future = AstroPixelProcessor.secondaryExecutor.submit(sixteenBit);
            try {
                arrayChannels = (Object[]) future.get();
            } catch (InterruptedException | CancellationException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(
                        ee, "SixteenBitsFitsConverter");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } else if (bitPix == 32) {
            ThirtyTwoBitsFitsConverter thirtyTwoBit =
                    new ThirtyTwoBitsFitsConverter(
                            rawData, bZero, bScale, chunkSize, swapBytes, keepRaw
                    );
            AstroPixelProcessor.secondaryExecutor.submit(thirtyTwoBit);
            try {
                arrayChannels = (Object[]) thirtyTwoBit.get();
            } catch (InterruptedException | CancellationException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(
                        ee, "ThirtytwoBitsFitsConverter");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } else if (bitPix == -32) {
            // Single-precision float data goes to ImageConverterTask, the only converter that also
            // receives the signed flag.
            ImageConverterTask imageConverterTask =
                    new ImageConverterTask(
                            rawData, bZero, bScale, chunkSize, swapBytes, keepRaw, signed
                    );
            Future future = AstroPixelProcessor.secondaryExecutor.submit(imageConverterTask);
            try {
                arrayChannels = (Object[]) future.get();
            } catch (InterruptedException | CancellationException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(
                        ee, "FloatFitsConverter");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } else if (bitPix == -64) {
            DoubleFitsConverter doubleFits =
                    new DoubleFitsConverter(rawData, bZero, bScale, chunkSize, swapBytes, keepRaw);
            AstroPixelProcessor.secondaryExecutor.submit(doubleFits);
            try {
                arrayChannels = (Object[]) doubleFits.get();
            } catch (InterruptedException | CancellationException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(
                        ee, "DoubleFitsConverter");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        }
        // Still null when bitPix matched no branch, for example 64, and in that case the interrupt
        // flag is left as it was.
        return arrayChannels;
    }

    @Override
    public Object call() {
        return convert();
    }
}
