/*
 * Helpers around FITS headers read with the nom.tam.fits library. applyObjectName reads the
 * reference light frame's primary header through readPrimaryHeader and copyHeader, copies its
 * OBJECT value into the shared object-name field, and uses the static objectNameSet flag so later
 * calls do nothing. attachHeader runs a fixed sequence of FitsHeaderReader steps over a converted
 * channel array and stores the header in it. channelsFromArrays gathers three 2D channel arrays
 * into one 3D array whose element type matches BITPIX.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.ImageFileUtils;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

public class FitsHelper {

    /**
     * Static and shared by all callers; once true, applyObjectName skips all work. A missing or
     * empty OBJECT leaves it false, so a later reference frame can still supply a name.
     */
    public static boolean objectNameSet = false;

    /**
     * Builds a detached Header by adding a copy of each card of the HDU's header in iteration
     * order, so the result shares no card objects with the source header.
     */
    public static Header copyHeader(BasicHDU basicHDU) {
        Header copy = new Header();
        for (nom.tam.util.Cursor<String, HeaderCard> cards = basicHDU.getHeader().iterator(); cards.hasNext();) {
            copy.addLine(cards.next().copy());
        }
        return copy;
    }

    public static void applyObjectName() {
        if (!objectNameSet) {
            Header header = readPrimaryHeader();
            String objectNameStr = "";
            boolean nameReturned = false;
            if (header != null) {
                // The first getStringValue call only guards against a missing OBJECT card; an
                // empty string then fails the length check, so an empty tag counts as no name.
                if (header.getStringValue("OBJECT") != null) {
                    objectNameStr = header.getStringValue("OBJECT");
                    if (objectNameStr.length() > 0) {
                        nameReturned = true;
                    }
                }
            }
            if (nameReturned) {
                AstroPixelProcessor.objectNameField.setText(objectNameStr);
                objectNameSet = true;
                // Logged only when a name was actually applied.
                ConsolePanel.writeLine("FRAME DETAILS UPDATER: automatically set Deep Sky / Comet object name using FITS OBJECT tag from reference light frame");
            }
            objectNameStr = null;
            header = null;
        }
    }

    /**
     * Returns a copy of the first HDU's header, or null when there is no reference frame or file,
     * the file does not exist, it is not detected as a FITS image, or reading throws
     * FitsException.
     */
    private static Header readPrimaryHeader() {
        Header primaryHeader = null;
        if ((MainWindow.referenceLightFrame != null) && (MainWindow.referenceLightFile != null) && (MainWindow.referenceLightFile.exists())) {
            File lightFile = MainWindow.referenceLightFile;
            if (ImageFileUtils.detectImageType(lightFile).equals("FITS image")) {
                Fits fits = null;
                try {
                    // These FitsFactory and Header settings are static, so they stay in effect for
                    // every later FITS read in the program, not just this one.
                    FitsFactory.setAllowHeaderRepairs(true);
                    FitsFactory.setAllowTerminalJunk(true);
                    Header.setParserWarningsEnabled(false);
                    fits = new Fits(lightFile);
                    // Reads every HDU in the file, though only the first, the primary one, is
                    // used.
                    BasicHDU hdus[] = fits.read();
                    if (hdus.length >= 1) {
                        primaryHeader = FitsHelper.copyHeader(hdus[0]);
                    }
                    hdus = null;
                    lightFile = null;
                } catch (FitsException fe) {
                    //IGNORED
                } finally {
                    // Closing in finally releases the file whether reading succeeded or threw; a
                    // failing close is ignored and does not change the returned header.
                    if (fits != null) {
                        try {
                            fits.close();
                        } catch (IOException e) {
                            //IGNORED
                        }
                    }
                }
            }
        }
        return primaryHeader;
    }

    /**
     * Mutates and returns the same array. The FitsHeaderReader steps run in the listed order
     * against the same rootHeader. Slot 51 then receives the header, so arrayChannels needs at
     * least 52 slots, or an ArrayIndexOutOfBoundsException is thrown after all the steps have
     * already run.
     */
    public static Object[] attachHeader(Object[] arrayChannels, Header rootHeader) {
        FitsHeaderReader.applyPedestal(arrayChannels, rootHeader);
        FitsHeaderReader.applyFilters(arrayChannels, rootHeader);
        FitsHeaderReader.applyCalibration(arrayChannels, rootHeader);
        FitsHeaderReader.applyColorBackground(arrayChannels, rootHeader);
        FitsHeaderReader.applyBackground(arrayChannels, rootHeader);
        FitsHeaderReader.applyScale(arrayChannels, rootHeader);
        FitsHeaderReader.applyNoise(arrayChannels, rootHeader);
        FitsHeaderReader.applySnr(arrayChannels, rootHeader);
        FitsHeaderReader.applyStatistics(arrayChannels, rootHeader);
        FitsHeaderReader.applyFrameNumbers(arrayChannels, rootHeader);
        FitsHeaderReader.applyFlip(arrayChannels, rootHeader);
        arrayChannels[51] = rootHeader; //the full rootHeader
        return arrayChannels;
    }

    /**
     * Packs the 2D arrays at indexes 0, 1 and 2 into one 3D array typed by BITPIX.
     *
     * @return channel contains an array of 2D array channels, or null for an unknown BITPIX
     **/
    public static Object channelsFromArrays(int bitPix, Object[] arrays) {
        // arrays needs at least three elements whose runtime type matches bitPix, for example
        // short[][] for 16, or a ClassCastException is thrown. The channel arrays are referenced
        // rather than copied, so later writes to them show through the 3D array. An unknown BITPIX
        // leaves fullRGB null.
        Object fullRGB = null;
        if (bitPix == 8) {
            byte[][][] eightBitsIntegerRGBArray = new byte[3][][];
            eightBitsIntegerRGBArray[0] = (byte[][]) arrays[0];
            eightBitsIntegerRGBArray[1] = (byte[][]) arrays[1];
            eightBitsIntegerRGBArray[2] = (byte[][]) arrays[2];
            fullRGB = eightBitsIntegerRGBArray;
            eightBitsIntegerRGBArray = null;
        } else if (bitPix == 16) {
            short[][][] sixteenBitsIntegerRGBArray = new short[3][][];
            sixteenBitsIntegerRGBArray[0] = (short[][]) arrays[0];
            sixteenBitsIntegerRGBArray[1] = (short[][]) arrays[1];
            sixteenBitsIntegerRGBArray[2] = (short[][]) arrays[2];
            fullRGB = sixteenBitsIntegerRGBArray;
            sixteenBitsIntegerRGBArray = null;
        } else if (bitPix == 32) {
            int[][][] thirtytwoBitsIntegerRGBArray = new int[3][][];
            thirtytwoBitsIntegerRGBArray[0] = (int[][]) arrays[0];
            thirtytwoBitsIntegerRGBArray[1] = (int[][]) arrays[1];
            thirtytwoBitsIntegerRGBArray[2] = (int[][]) arrays[2];
            fullRGB = thirtytwoBitsIntegerRGBArray;
            thirtytwoBitsIntegerRGBArray = null;
        } else if (bitPix == -32) {
            float[][][] singleFloatRGBArray = new float[3][][];
            singleFloatRGBArray[0] = (float[][]) arrays[0];
            singleFloatRGBArray[1] = (float[][]) arrays[1];
            singleFloatRGBArray[2] = (float[][]) arrays[2];
            fullRGB = singleFloatRGBArray;
            singleFloatRGBArray = null;
        } else if (bitPix == -64) {
            double[][][] doubleFloatRGBArray = new double[3][][];
            doubleFloatRGBArray[0] = (double[][]) arrays[0];
            doubleFloatRGBArray[1] = (double[][]) arrays[1];
            doubleFloatRGBArray[2] = (double[][]) arrays[2];
            fullRGB = doubleFloatRGBArray;
            doubleFloatRGBArray = null;
        }
        return fullRGB;
    }
}
