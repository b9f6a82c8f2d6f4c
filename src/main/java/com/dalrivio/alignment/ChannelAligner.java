package com.dalrivio.alignment;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationTask;
import com.dalrivio.starAnalysis.StarAnalysisTask2;
import com.dalrivio.starAnalysis.StarFieldAnalyzer;
import com.dalrivio.transformations.PolynomialFit;
import com.dalrivio.transformations.TransformationUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Background worker that registers the non-reference colour channels of one frame to its middle
 * channel and resamples them. It returns the frame array, which is new, unchanged, or null if the
 * worker was cancelled.
 */
public class ChannelAligner extends SwingWorker {
    private final String alignmentLabel;
    private final String frameName;
    private final ArrayList referenceStars;
    private final ArrayList targetStars;
    private final ArrayList matchedStars;
    private final ArrayList firstDescriptors, secondDescriptors, thirdDescriptors;
    private final double[][] referencePoints;
    private Object[] frameData;

    /**
     * The reference points, star lists and descriptor lists are passed unchanged to the
     * descriptor-building RegistrationTask; frameData[1] must be a BufferedImage.
     */
    public ChannelAligner(Object[] aiImageData, String alignmentLabelInput, String frameNameInput, double[][] referencePointsInput, ArrayList referenceStarsInput, ArrayList targetStarsInput, ArrayList matchedStarsInput, ArrayList firstDescriptorsInput, ArrayList secondDescriptorsInput, ArrayList thirdDescriptorsInput) {
        frameData = aiImageData;
        alignmentLabel = alignmentLabelInput;
        frameName = frameNameInput;
        referencePoints = referencePointsInput;
        referenceStars = referenceStarsInput;
        targetStars = targetStarsInput;
        matchedStars = matchedStarsInput;
        firstDescriptors = firstDescriptorsInput;
        secondDescriptors = secondDescriptorsInput;
        thirdDescriptors = thirdDescriptorsInput;
    }

    /**
     * Returns null when the worker is cancelled or interrupted at any stage, and the input array
     * when star analysis or registration fails for any channel. Otherwise it returns the aligned
     * frame with its size stored in entry 21.
     */
    protected Object[] alignChannels() {
        // setProgress only accepts 0 to 100, so every progress value is clamped with Math.min
        // before it is passed on.
        setProgress(Math.min(1, 100));
        if (isCancelled()) {
            //task was cancelled; exit thread
            return null;
        }

        //if frame has one channel, don't attempt registration
        int lifNumberOfChannels = ((BufferedImage) frameData[1]).getRaster().getNumBands();

        // A single-band frame has nothing to align, so it goes straight to the dimension store
        // below.
        if (lifNumberOfChannels > 1) //image has more than one color channel; run registration
        {
            ConsolePanel.writeLine("Channel Aligner: starting for frame " + frameName);

            //Part 1: Call StarAnalysisTask2 to detect and collect star data for all channels
            setProgress(Math.min(3, 100));
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //SwingWorkers can't be reused, so create new one here each time it's needed
            StarAnalysisTask2 saTask = null;

            //holds the star analysis results for each channel
            Object[][] returnContainer = null;

            //Part 2: Check if star detection was successful
            boolean bRegistrationSuccessCountVerification = false;
            setProgress(Math.min(5, 100));
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //do star analysis and get return values for all color channels
            ConsolePanel.writeLine("Channel Aligner: performing star analysis on frame " + frameName);
            saTask = new StarAnalysisTask2(frameData, true, frameName, true, 1000, false, 4);
            saTask.addPropertyChangeListener(saTask);
            AstroPixelProcessor.primaryExecutor.submit(saTask);

            //run a refresh loop until task completes to keep the console response, and update progress bar
            while (!(saTask.isDone())) {
                // Star analysis progress of 0 to 100 maps to 5 to 30, and the cast truncates, so
                // 50 gives 12.5, then 12, then 17.
                setProgress(Math.min(5 + ((int) ((saTask.getProgress()) * 0.25)), 100));
                try {
                    Thread.sleep(1);//need to force sleep to keep console responsive for current mode statements above
                } catch (InterruptedException e) {
                    // On interruption the child task is cancelled too, and null signals that this
                    // worker was stopped.
                    saTask.cancel(true); //send interrupt to SwingWorker
                    saTask = null;
                    return null;//exit thread
                }
            }

            try {
                // The loop above already waited for isDone(), so get() returns at once or throws.
                returnContainer = (Object[][]) saTask.get(); //don't include code (like showDialog() calls) below this point that will not run because of exceptions
                saTask = null;

                ConsolePanel.writeLine("Channel Aligner: received star analysis results for frame " + frameName);
            } catch (InterruptedException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis was interrupted for frame " + frameName);
                // cancel(true) on this worker makes the isCancelled() check after the star
                // analysis return null, so the null returnContainer left by a failed get() is
                // never read; keep that check ahead of the loop over returnContainer.
                cancel(true);
            } catch (ExecutionException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis for frame " + frameName + " encountered an execution exception");
                ModuleErrorDialog.showModuleError(e, new String("StarAnalysisTask"));
                cancel(true);//send interrupt to SwingWorker
            } catch (CancellationException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis was cancelled for frame " + frameName);
                cancel(true);//send interrupt to SwingWorker
            }
            // The analyzer buffers are freed whatever the result of the star analysis.
            StarFieldAnalyzer.freeBuffers();

            //Part 3: Run registration on Red and Blue channels against Green
            setProgress(Math.min(31, 100));
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //check if star analysis succeeded for all channels
            int iCountOfChannelsSuccessful = 0;
            for (int iChannel = 0; iChannel < lifNumberOfChannels; iChannel++) {
                if ((Boolean) returnContainer[iChannel][6]) {
                    iCountOfChannelsSuccessful++;
                }
            }

            // Registration goes ahead only when every channel produced usable star data.
            if (iCountOfChannelsSuccessful == lifNumberOfChannels) {
                bRegistrationSuccessCountVerification = true;
            }

            //return the unchanged frame if star analysis failed for any channel
            if (!bRegistrationSuccessCountVerification) {
                ConsolePanel.writeLine("Channel Aligner: stopping, star analysis on all channels was not possible for frame " + frameName);
                // Returning here skips the dimension store at the end, so frameData[21] is left as
                // it was on this path.
                return frameData;
            }

            ConsolePanel.writeLine("Channel Aligner: starting registration for Red and Blue channels with Green Channel for frame " + frameName);
            // For three bands the middle one, index 1, is the reference; otherwise (n - 1) / 2
            // uses integer division, so 4 bands give 1 and 5 give 2.
            int iThirdSetOfStarsIndex = Integer.MAX_VALUE;
            if (lifNumberOfChannels == 1) //grayscale
            {
                iThirdSetOfStarsIndex = 0;
            } else if (lifNumberOfChannels == 3) // RGB
            {
                iThirdSetOfStarsIndex = 1;
            } else // other channel counts
            {
                //subtract any optional alpha channel, divide by two, and truncate decimals to get index of median color channel
                iThirdSetOfStarsIndex = ((lifNumberOfChannels - 1) / 2);
            }

            //per channel registration data of the current frame, indexed by channel
            Object[][][] returnContainer2 = new Object[1][lifNumberOfChannels][12];

            //copy the Green star positions into 2D float arrays
            float[][] arrayOfStarData = (float[][]) returnContainer[iThirdSetOfStarsIndex][3]; //Red == index 0; Green == index 1; Blue == index 2
            // Only columns 1 and 2 of each star row are kept, as the x and y position.
            float[][] temp = new float[arrayOfStarData.length][2];
            for (int iElementIterator = 0; iElementIterator < arrayOfStarData.length; iElementIterator++) {
                temp[iElementIterator][0] = arrayOfStarData[iElementIterator][1];
                temp[iElementIterator][1] = arrayOfStarData[iElementIterator][2];
            }

            //the Green channel acts as its own reference
            returnContainer2[0][iThirdSetOfStarsIndex][0] = (Object) temp;
            returnContainer2[0][iThirdSetOfStarsIndex][1] = (Object) temp;

            returnContainer2[0][iThirdSetOfStarsIndex][2] = "referenceFrameString";
            returnContainer2[0][iThirdSetOfStarsIndex][3] = (Object) null;
            // This flag is what the all-channels check after registration reads for the reference
            // row.
            returnContainer2[0][iThirdSetOfStarsIndex][4] = (Object) true; //channel data is valid
            returnContainer2[0][iThirdSetOfStarsIndex][5] = (Object) "ref";

            //choose the recognition pattern from the smallest star count of all channels
            int iMinimumStarCount = Integer.MAX_VALUE;
            // The pattern is chosen from the smallest count, so one sparse channel sets it for
            // all; counts 180, 420 and 300 give 180, so triangles are used.
            for (int iChannelCounter = 0; iChannelCounter < lifNumberOfChannels; iChannelCounter++) {
                int iNumberOfStarsInCurrentChannel = (Integer) returnContainer[iChannelCounter][0];
                if (iNumberOfStarsInCurrentChannel < iMinimumStarCount) {
                    iMinimumStarCount = iNumberOfStarsInCurrentChannel;
                }
            }
            String stringPatternToUse = null;
            // Below 250 stars gives triangles, 250 to 5999 gives quadrilaterals, and 6000 or more
            // gives pentagons, so every count gets a pattern.
            if (iMinimumStarCount < 250) {
                stringPatternToUse = "triangles";
            } else if ((iMinimumStarCount >= 250) && (iMinimumStarCount < 6000)) {
                stringPatternToUse = "quadrilaterals";
            } else if (iMinimumStarCount >= 6000) {
                stringPatternToUse = "pentagons";
            }

            //create the pattern recognition descriptors of the Green channel
            RegistrationTask regTask = new RegistrationTask(returnContainer[iThirdSetOfStarsIndex], true,
                    referencePoints, referenceStars, targetStars, matchedStars, firstDescriptors, secondDescriptors,
                    thirdDescriptors, null, true, stringPatternToUse, frameName, frameName, false);
            regTask.addPropertyChangeListener(regTask);
            AstroPixelProcessor.primaryExecutor.execute(regTask);

            //run a refresh loop until task completes to keep the console response, and update progress bar
            while (!(regTask.isDone())) {
                // Descriptor creation maps onto 31 to 40, since a task progress of 100 times 0.09
                // gives 9.
                setProgress(Math.min(((int) ((regTask.getProgress()) * 0.09)) + 31, 100));
                try {
                    Thread.sleep(1);//need to force sleep to keep console responsive for current mode statements above
                } catch (InterruptedException e) {
                    regTask.cancel(true); //send interrupt to SwingWorker
                    regTask = null;
                    return null;//exit thread
                }
            }

            // A failed get() below leaves redAndBlueCompassResultData null but calls cancel(true),
            // so the isCancelled() check at the top of the channel loop stops before that null is
            // handed to a RegistrationTask.
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            Object[] redAndBlueCompassResultData = null;//descriptors of the Green channel used for matching Red and Blue

            try {
                //get resultant data from pattern creation task
                redAndBlueCompassResultData = (Object[]) regTask.get(); //don't include code (like showDialog() calls) below this point that will not run because of exceptions

                ConsolePanel.writeLine("Channel Aligner: received pattern recognition descriptors for Green Channel for frame " + frameName);
            } catch (InterruptedException e) {
                ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to interruption");
                cancel(true);//send interrupt to SwingWorker
            } catch (ExecutionException e) {
                ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to execution exception");
                cancel(true);//send interrupt to SwingWorker
                ModuleErrorDialog.showModuleError(e, new String("RegistrationTask"));
            } catch (CancellationException e) {
                ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame " + frameName + " failed due to cancellation of task");
                cancel(true);//send interrupt to SwingWorker
            }

            regTask.removePropertyChangeListener(regTask);
            regTask = null;

            // Each non-reference channel gets an equal share of the progress; with three channels
            // this is 1 / 2 = 0.5.
            double dProgressMultiplier = 1.0 / (lifNumberOfChannels - 1.0);
            iCountOfChannelsSuccessful = 0;
            for (int iNonGreenChannelIterator = 0; iNonGreenChannelIterator < lifNumberOfChannels; iNonGreenChannelIterator++) {
                if (!(iNonGreenChannelIterator == iThirdSetOfStarsIndex)) {
                    //check if ChannelAligner task was interrupted
                    if (isCancelled()) {
                        //task was cancelled; exit thread
                        return null;
                    }
                    // Only indices 0 and 2 get a colour suffix; any other index keeps the plain
                    // frame name.
                    String ViewSpecifierSuffix = frameName;
                    if (iNonGreenChannelIterator == 0) {
                        ViewSpecifierSuffix = frameName + "-Red-channel";
                    } else if (iNonGreenChannelIterator == 2) {
                        ViewSpecifierSuffix = frameName + "-Blue-channel";
                    }

                    //register the Red or Blue channel against the Green descriptors
                    regTask = new RegistrationTask(returnContainer[iNonGreenChannelIterator], false,
                            null, null, null, null, null, null, null, redAndBlueCompassResultData, true,
                            stringPatternToUse, ViewSpecifierSuffix, "-Green-channel", false);
                    regTask.addPropertyChangeListener(regTask);
                    AstroPixelProcessor.primaryExecutor.execute(regTask);

                    //run a refresh loop until task completes to keep the console response, and update progress bar
                    while (!(regTask.isDone())) {
                        // The counter starts at zero, so with three channels the multiplier is 0.5
                        // and the Red pass shows 40 to 52 (plus up to 12.5), while the Blue pass
                        // shows 52 to 65, staying below the 70 set in Part 6.
                        setProgress(Math.min(((int) (((regTask.getProgress()) * dProgressMultiplier * 0.25) + (iCountOfChannelsSuccessful * dProgressMultiplier * 25) + 40)), 100));
                        try {
                            Thread.sleep(1);//need to force sleep to keep console responsive for current mode statements above
                        } catch (InterruptedException e) {
                            regTask.cancel(true); //send interrupt to SwingWorker
                            regTask = null;
                            return null;//exit thread
                        }
                    }

                    try {
                        // The result replaces the whole channel row, so entries 0 and 1 here are
                        // the double[][] reference and target positions read in Part 4.
                        returnContainer2[0][iNonGreenChannelIterator] = (Object[]) regTask.get();

                        if (iNonGreenChannelIterator == 0) {
                            ConsolePanel.writeLine("Channel Aligner: received registration results for Red Channel for frame " + frameName);
                        } else if (iNonGreenChannelIterator == 2) {
                            ConsolePanel.writeLine("Channel Aligner: received registration results for Blue Channel for frame " + frameName);
                        }

                    } catch (InterruptedException e) {
                        if (iNonGreenChannelIterator == 0) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to interruption");
                        } else if (iNonGreenChannelIterator == 2) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to interruption");
                        }
                        cancel(true);//send interrupt to SwingWorker
                    } catch (ExecutionException e) {
                        if (iNonGreenChannelIterator == 0) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to execution exception");
                        } else if (iNonGreenChannelIterator == 2) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to execution exception");
                        }
                        ModuleErrorDialog.showModuleError(e, new String("RegistrationTask"));
                        cancel(true);//send interrupt to SwingWorker
                    } catch (CancellationException e) {
                        if (iNonGreenChannelIterator == 0) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame " + frameName + " due to cancellation of task");
                        } else if (iNonGreenChannelIterator == 2) {
                            ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame " + frameName + " due to cancellation of task");
                        }
                        cancel(true);//send interrupt to SwingWorker
                    }

                    regTask.removePropertyChangeListener(regTask);
                    regTask = null;
                    // A failed get() has already called cancel(true), so the worker returns null
                    // here before counting this channel.
                    if (isCancelled()) {
                        //task was cancelled; exit thread
                        return null;
                    }

                    // This counter only feeds the progress formula above; the real success count
                    // is rebuilt from the flags below.
                    iCountOfChannelsSuccessful = iCountOfChannelsSuccessful + 1;
                }
            }

            //return the unchanged frame if registration failed for any channel
            iCountOfChannelsSuccessful = 0;
            for (int iChannelCounter = 0; iChannelCounter < lifNumberOfChannels; iChannelCounter++) {
                // Every channel row needs a Boolean at index 4: the reference row gets it above,
                // and the other rows come from RegistrationTask results.
                if ((boolean) returnContainer2[0][iChannelCounter][4]) {
                    iCountOfChannelsSuccessful++;
                }
            }

            if (iCountOfChannelsSuccessful != lifNumberOfChannels) {
                ConsolePanel.writeLine("Channel Aligner: registration for all channels wasn't possible for frame " + frameName);
                // As with the star analysis failure, this early return leaves frameData and
                // frameData[21] untouched.
                return frameData;
            }

            ConsolePanel.writeLine("Channel Aligner: calculation final registration parameters for frame " + frameName);
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //Part 4: fit the forward and inverse polynomial transforms for the Red and Blue channels

            double[][] dRedReferenceStarPositions = (double[][]) returnContainer2[0][0][0];
            double[][] dRedTargetStarPositions = (double[][]) returnContainer2[0][0][1];
            double[][] dBlueReferenceStarPositions = (double[][]) returnContainer2[0][2][0];
            double[][] dBlueTargetStarPositions = (double[][]) returnContainer2[0][2][1];

            //----------------------------------------------------------------------------------------------
            //common settings for all alignments

            String imageDataResamplingAlgorithm = AstroPixelProcessor.alignmentSettings[1];

            // Drizzle is off, so the channels go through the general resampler of AlignmentTask.
            boolean bUseDrizzle = false;
            String drizzleKernel = null;
            double dThreshold = 1.0;
            double dDropSize = 1.0;
            boolean bForceDrizzle = false;

            // The 3x3 identity is its own inverse, so the same matrix serves both directions for
            // Green.
            double[][] S = new double[3][3];
            S[0][0] = 1.0;
            S[1][1] = 1.0;
            S[2][2] = 1.0;

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //----------------------------------------------------------------------------------------------
            //the Green channel keeps its geometry

            int[] iImageDimensions = new int[2];
            iImageDimensions[0] = ((BufferedImage) frameData[1]).getWidth();
            iImageDimensions[1] = ((BufferedImage) frameData[1]).getHeight();

            // Composition slots used here: 0 is the transform type, 1 and 2 are the width and
            // height, 4 is the projective matrix, and 5 holds the polynomial coefficients.
            Object[] forwardCompositionObjectGreenToGreen = new Object[16];
            Object[] inverseCompositionObjectGreenToGreen = new Object[16];

            forwardCompositionObjectGreenToGreen[0] = "projective";
            forwardCompositionObjectGreenToGreen[1] = iImageDimensions[0];
            forwardCompositionObjectGreenToGreen[2] = iImageDimensions[1];
            forwardCompositionObjectGreenToGreen[3] = null;
            //identity matrix
            forwardCompositionObjectGreenToGreen[4] = S;

            inverseCompositionObjectGreenToGreen[0] = "projective";
            inverseCompositionObjectGreenToGreen[1] = iImageDimensions[0];
            inverseCompositionObjectGreenToGreen[2] = iImageDimensions[1];
            inverseCompositionObjectGreenToGreen[3] = null;
            //same identity matrix as the forward mapping
            inverseCompositionObjectGreenToGreen[4] = S;

            returnContainer2[0][1][8] = forwardCompositionObjectGreenToGreen;
            returnContainer2[0][1][9] = inverseCompositionObjectGreenToGreen;
            // Index 5 marks the reference channel with "ref", while Red and Blue get null there.
            returnContainer2[0][1][5] = "ref";

            //--------------------------------------------------------------------------------------------
            //Red channel
            Object[] forwardCompositionObjectRedToGreen = new Object[16];

            Object[] inverseCompositionObjectRedToGreen = new Object[16];

            //polynomial degree depends on the number of matched stars
            String imageDataPolynomicalDegreeToUse = "4th degree";

            // Matched pairs decide the polynomial degree: 300 or more gives 4th degree, 120 to 299
            // gives 2nd degree, and fewer than 120 gives affine. For example, 150 pairs gives a
            // 2nd degree fit.
            if (((dRedReferenceStarPositions.length < 300) & (dRedReferenceStarPositions.length >= 120))) {
                imageDataPolynomicalDegreeToUse = "2nd degree";
            } else if (dRedReferenceStarPositions.length < 120) {
                imageDataPolynomicalDegreeToUse = "affine degree";
            }

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            // The forward fit maps Red reference positions onto their matched target positions.
            double[] dTransposedRedPolynomialCoeffs = PolynomialFit.fitPolynomial(dRedReferenceStarPositions, dRedTargetStarPositions, imageDataPolynomicalDegreeToUse);

            forwardCompositionObjectRedToGreen[0] = "pol";
            forwardCompositionObjectRedToGreen[1] = iImageDimensions[0];
            forwardCompositionObjectRedToGreen[2] = iImageDimensions[1];
            forwardCompositionObjectRedToGreen[5] = dTransposedRedPolynomialCoeffs; //polynomial coeffs

            inverseCompositionObjectRedToGreen[0] = "pol";
            inverseCompositionObjectRedToGreen[1] = iImageDimensions[0];
            inverseCompositionObjectRedToGreen[2] = iImageDimensions[1];

            //transposed reference star positions for accuracy evaluation
            double[][] dArrayOfTransposedReferenceStarPositions = new double[dRedReferenceStarPositions.length][2];
            // The forward fit is applied to the reference positions so its residual can be
            // measured against the targets.
            PolynomialFit.applyPolynomial(dTransposedRedPolynomialCoeffs, dRedReferenceStarPositions, dArrayOfTransposedReferenceStarPositions);

            //residual error before and after correction
            double dRmsError = TransformationUtils.computeRmsErrorPairs(dArrayOfTransposedReferenceStarPositions, dRedTargetStarPositions);
            // The starting RMS compares the raw pairs and the other compares the fitted ones, so
            // the log shows what the correction gained.
            double dStartingRmsError = TransformationUtils.computeRmsErrorPairs(dRedReferenceStarPositions, dRedTargetStarPositions);

            ConsolePanel.writeLine("Channel Aligner: Red channel alignment RMS with green channel before correction: " + AstroPixelProcessor.decimalFormat.format(dStartingRmsError) + " for frame " + frameName + System.lineSeparator() + "Channel Aligner: Red channel alignment RMS with green channel after correction: " + AstroPixelProcessor.decimalFormat.format(dRmsError) + " for frame " + frameName);

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //inverse direction fit
            inverseCompositionObjectRedToGreen[5] = (Object) PolynomialFit.fitPolynomial(dArrayOfTransposedReferenceStarPositions, dRedReferenceStarPositions, imageDataPolynomicalDegreeToUse); //polynomial coeffs

            // The inverse coefficients come from fitting the fitted positions back to the
            // reference positions with the same degree.
            returnContainer2[0][0][8] = forwardCompositionObjectRedToGreen;
            returnContainer2[0][0][9] = inverseCompositionObjectRedToGreen;
            returnContainer2[0][0][5] = null;

            // Dropping these references lets the Red arrays be collected before the Blue fit
            // allocates its own.
            forwardCompositionObjectRedToGreen = null;
            inverseCompositionObjectRedToGreen = null;
            dTransposedRedPolynomialCoeffs = null;
            dRedReferenceStarPositions = null;
            dRedTargetStarPositions = null;
            dArrayOfTransposedReferenceStarPositions = null;

            //-----------------------------------------------------------------------------------------------
            //Blue channel
            String imageDataPolynomicalDegreeToUseBlue = "4th degree";

            // The Blue channel uses the same thresholds as Red, based on its own number of matched
            // pairs.
            if (((dBlueReferenceStarPositions.length < 300) & (dBlueReferenceStarPositions.length >= 120))) {
                imageDataPolynomicalDegreeToUseBlue = "2nd degree";
            } else if (dBlueReferenceStarPositions.length < 120) {
                imageDataPolynomicalDegreeToUseBlue = "affine degree";
            }

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            Object[] forwardCompositionObjectBlueToGreen = new Object[16];

            Object[] inverseCompositionObjectBlueToGreen = new Object[16];

            double[] dTransposedBluePolynomialCoeffs = PolynomialFit.fitPolynomial(dBlueReferenceStarPositions, dBlueTargetStarPositions, imageDataPolynomicalDegreeToUseBlue);

            forwardCompositionObjectBlueToGreen[0] = "pol";
            forwardCompositionObjectBlueToGreen[1] = iImageDimensions[0];
            forwardCompositionObjectBlueToGreen[2] = iImageDimensions[1];
            forwardCompositionObjectBlueToGreen[5] = (Object) dTransposedBluePolynomialCoeffs; //polynomial coeffs

            inverseCompositionObjectBlueToGreen[0] = "pol";
            inverseCompositionObjectBlueToGreen[1] = iImageDimensions[0];
            inverseCompositionObjectBlueToGreen[2] = iImageDimensions[1];

            //transposed reference star positions for accuracy evaluation
            double[][] dArrayOfTransposedReferenceStarPositionsBlue = new double[dBlueReferenceStarPositions.length][2];
            PolynomialFit.applyPolynomial(dTransposedBluePolynomialCoeffs, dBlueReferenceStarPositions, dArrayOfTransposedReferenceStarPositionsBlue);

            //residual error before and after correction
            double dRmsErrorBlue = TransformationUtils.computeRmsErrorPairs(dArrayOfTransposedReferenceStarPositionsBlue, dBlueTargetStarPositions);
            double dStartingRmsErrorBlue = TransformationUtils.computeRmsErrorPairs(dBlueReferenceStarPositions, dBlueTargetStarPositions);

            ConsolePanel.writeLine("Channel Aligner: Blue channel alignment RMS with green channel before correction: " + AstroPixelProcessor.decimalFormat.format(dStartingRmsErrorBlue) + " for frame " + frameName + System.lineSeparator() + "Channel Aligner: Blue channel alignment RMS with green channel after correction: " + AstroPixelProcessor.decimalFormat.format(dRmsErrorBlue) + " for frame " + frameName);

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            //inverse direction fit
            double[] dTransposedBluePolynomialCoeffsReverse = PolynomialFit.fitPolynomial(dArrayOfTransposedReferenceStarPositionsBlue, dBlueReferenceStarPositions, imageDataPolynomicalDegreeToUseBlue);
            // The fitted Blue positions are no longer needed once the inverse fit has been made.
            dArrayOfTransposedReferenceStarPositionsBlue = null;

            inverseCompositionObjectBlueToGreen[5] = (Object) dTransposedBluePolynomialCoeffsReverse; //polynomial coeffs

            returnContainer2[0][2][8] = forwardCompositionObjectBlueToGreen;
            returnContainer2[0][2][9] = inverseCompositionObjectBlueToGreen;
            returnContainer2[0][2][5] = null;

            forwardCompositionObjectBlueToGreen = null;
            inverseCompositionObjectBlueToGreen = null;
            dTransposedBluePolynomialCoeffs = null;
            dTransposedBluePolynomialCoeffsReverse = null;
            dBlueReferenceStarPositions = null;
            dBlueTargetStarPositions = null;

            //Part 5: write the frame dimensions to every channel (index 6 = width, index 7 = height)
            for (int iColorChannelIterator = 0; iColorChannelIterator < lifNumberOfChannels; iColorChannelIterator++) {
                // Index 6 is the width and index 7 the height, for every channel including the
                // reference.
                returnContainer2[0][iColorChannelIterator][6] = iImageDimensions[0];
                returnContainer2[0][iColorChannelIterator][7] = iImageDimensions[1];
            }

            //Part 6: transform and resample the non-Green channels to match the Green channel
            setProgress(Math.min(70, 100));
            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }

            ConsolePanel.writeLine("Channel Aligner: starting alignment of Red and Blue channels to Green channel for frame " + frameName);

            // Identity weights are passed for both weight arguments.
            double[][] linearWeights = new double[3][3];
            linearWeights[0][0] = 1.0;
            linearWeights[1][1] = 1.0;
            linearWeights[2][2] = 1.0;

            Future future = null;
            future = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(frameData, returnContainer2, 0, imageDataResamplingAlgorithm, alignmentLabel,
                    bUseDrizzle, dDropSize, drizzleKernel, bForceDrizzle, dThreshold, false, "Gnomonic/Rectilinear",
                    "getComposition", false, 0.0, true, 1, linearWeights, linearWeights));

            try {
                // On success frameData is replaced by the aligned result; on failure it keeps the
                // input array and cancel(true) makes the check below return null.
                frameData = (Object[]) future.get();
                ConsolePanel.writeLine("Channel Aligner: finished alignment of Red and Blue channels to Green channel for frame " + frameName);
            } catch (InterruptedException | CancellationException e) {
                ConsolePanel.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame " + frameName + " due to interruption");
                future.cancel(true);
                cancel(true);//send interrupt to SwingWorker
            } catch (ExecutionException e) {
                ConsolePanel.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame " + frameName + " due to execution exception");
                ModuleErrorDialog.showModuleError(e, new String("AlignAndResampler"));
                cancel(true);//send interrupt to SwingWorker
            }

            future = null;

            returnContainer2 = null;
            imageDataResamplingAlgorithm = null;

            if (isCancelled()) {
                //task was cancelled; exit thread
                return null;
            }
        } else {
            ConsolePanel.writeLine("Channel Aligner: not starting for frame " + frameName + "  because the frame only has one channel");
        }
        //store the frame dimensions
        int[] iFrameDimensions = new int[2];
        // The size is read after alignment, so it describes the returned image; frameData needs at
        // least 22 entries.
        iFrameDimensions[0] = ((BufferedImage) frameData[1]).getWidth();
        iFrameDimensions[1] = ((BufferedImage) frameData[1]).getHeight();
        frameData[21] = iFrameDimensions;
        iFrameDimensions = null;

        setProgress(Math.min(100, 100));
        return frameData;
    }


    /*
     * Executed in event dispatching thread
     */
    @Override
    public void done() {
        // get() rethrows what alignChannels threw; interruption and cancellation are ignored, and
        // only execution failures are shown to the user.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("ChannelAligner"));
        } catch (CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        // Runs on the worker thread; all progress and console output come from alignChannels.
        return alignChannels();
    }
}
