/*
 * Chooses a drizzler by the source image's band count and, for three bands, by the number of
 * alignment transforms. It runs that drizzler on the shared tertiary executor and waits for it on
 * the calling thread. The source image is read from slot 1 of the shared parameters array, and the
 * value the drizzler returns is written back into that same slot. A band count other than 1 or 3
 * submits nothing and leaves slot 1 unchanged. All three branches handle interruption and failure
 * in the same way.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ImageDrizzler implements Callable
{
    static final String consoleStringStart = " IMAGE DRIZZLER: starting ";
    static final String consoleStringEnd = " IMAGE DRIZZLER: finished ";
    /**
     * Kernel names are passed unchanged to the chosen drizzler; the monochrome one builds its
     * kernel from the name through DrizzleKernel.
     */
    public static final String pointKernel = "point";
    public static final String squareKernel = "square";
    public static final String topHatKernel = "tophat";
    public static final String gaussKernel = "gauss";
    /**
     * Level constants are picked in drizzle according to the source buffer type and handed to the
     * drizzler, which in the monochrome case stores the reciprocal.
     */
    public static final float byteLevel = PowerUtil.powerFloat(2f, 8f) - 1f;
    public static final float shortLevel = PowerUtil.powerFloat(2f, 16f) - 1f;
    public static final float intLevel = PowerUtil.powerFloat(2f, 32f) - 1f;
    public static final float floatLevel = 1.0f;
    /**
     * Factor that converts a Gaussian sigma to full width at half maximum, 2√(2 ln 2).
     */
    protected static final float sigmaToFWHM = 2.35482f;
    protected static final int BYTE_MASK = 0xFF;
    protected static final int linearTrafoSkip = 32;
    /**
     * Shared parameter slots: index 1 holds the source image on entry and the drizzler's result
     * after a completed wait, and index 23 is set by drizzle.
     */
    final Object[] parameters;
    private final Object[][] transforms;
    private final int width, height, outputWidth, outputHeight;
    private final double offsetX, offsetY, scale, dropletSize;
    private final String kernelName, projectionType;
    private final double[][] linearTrafo;
    final BufferedImage image;

    public ImageDrizzler(final double dropletSize, final String kernelName,
                         final Object[] parameters, final int width, final int height,
                         final int outputWidth, final int outputHeight,
                         final double offsetX, final double offsetY, final double scale,
                         final Object[][] transforms, final String projectionType, double[][] linearTrafo)
    {
        this.parameters = parameters;
        // The source image is taken at construction time, so slot 1 must already hold a
        // BufferedImage, or the cast throws ClassCastException.
        image = (BufferedImage) parameters[1];
        this.transforms = transforms;
        this.width = width;
        this.height = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;

        this.dropletSize = dropletSize;
        this.kernelName = kernelName;
        this.projectionType = projectionType;
        this.linearTrafo = linearTrafo;
    }

    public Void drizzle()
    {
        //get bands, transform count, and level depending on datatype
        final int bands = image.getRaster().getNumBands();
        // Exactly one transform selects the one-alignment RGB path.
        final int transformCount = transforms.length;
        final float level;
        // TYPE_USHORT and TYPE_SHORT share one level, and every type not matched here, including
        // TYPE_FLOAT and TYPE_DOUBLE, gets floatLevel 1.0.
        final int dataType = image.getRaster().getDataBuffer().getDataType();
        if (dataType == DataBuffer.TYPE_BYTE)
            level = ImageDrizzler.byteLevel;
        else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT)
            level = ImageDrizzler.shortLevel;
        else if (dataType == DataBuffer.TYPE_INT)
            level = ImageDrizzler.intLevel;
        else level = ImageDrizzler.floatLevel;
        // Slot 23 is written on every call, before the band check, so it is set even when nothing
        // is drizzled.
        parameters[23] = 1.0;
        if (bands == 1)   //mono image
        {
            MonochromeDrizzler mono = new MonochromeDrizzler(dropletSize, kernelName, image, level,
                        width, height, outputWidth, outputHeight, offsetX, offsetY, scale, transforms, projectionType, linearTrafo);
            Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(mono);
            try
            {
                // get blocks until the drizzler finishes, and whatever drizzleMonochrome returns
                // replaces the source in slot 1, including null when it stopped early. If the wait
                // itself throws, slot 1 keeps the source image.
                parameters[1] = future.get();
            }
            catch (InterruptedException | CancellationException ex)
            {
                //thread interrupted
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ex)
            {
                // A failure inside the drizzler is reported in a dialog and then turned into an
                // interruption, so the check below cancels the future.
                ModuleErrorDialog.showModuleError(ex, "MonochromeDrizzler");
                Thread.currentThread().interrupt();
            }
            // The interrupt flag stays set after drizzle returns, so later code on this thread
            // also sees it.
            if (Thread.currentThread().isInterrupted())
                future.cancel(true);
        } else if (bands == 3)  //RGB image
        {
            if (transformCount == 1) //RGB one alignment case
            {
                // Both RGB drizzlers receive identical arguments, so the choice between them rests
                // only on transformCount.
                RgbOneAlignmentDrizzler rgb = new RgbOneAlignmentDrizzler(
                        dropletSize, kernelName, image, bands, level,
                        width, height, outputWidth, outputHeight,
                        offsetX, offsetY, scale, transforms, projectionType, linearTrafo);
                Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(rgb);
                try
                {
                    parameters[1] = future.get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    //thread interrupted
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ex)
                {
                    ModuleErrorDialog.showModuleError(ex, "RGBDrizzlerOneAlignment");
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted())
                    future.cancel(true);
            } else  //RGB more than one alignment case
            {
                // Any transform count other than one, zero included, reaches this full-alignment
                // branch.
                RgbFullAlignmentDrizzler rgb =
                        new RgbFullAlignmentDrizzler(
                                dropletSize, kernelName, image, bands, level,
                                width, height, outputWidth, outputHeight,
                                offsetX, offsetY, scale, transforms, projectionType, linearTrafo);
                Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(rgb);
                try
                {
                    parameters[1] = future.get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    //thread interrupted
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ex)
                {
                    ModuleErrorDialog.showModuleError(ex, "RGBDrizzlerFullAlignment");
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted())
                    future.cancel(true);
            }
        }
        // The result travels only through parameters[1]; the return value is always null.
        return null;
    }

    @Override
    public Object call()
    {
        return drizzle();
    }
}
