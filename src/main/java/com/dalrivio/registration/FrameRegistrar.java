/*
 * Chooses a reference frame and the frame pairs for star-based registration, then prepares
 * per-pair star data, a compact frame-to-cache index map and the reference projection matrices.
 * groupReferenceCandidates reduces the flagged frames to distinct instrument and pixel-count
 * combinations, adding the channel when MainWindow.lumChannelSearchExtension is set.
 * findReferenceFrame then ranks frames by relative pixel count times a per-frame score, preferring
 * luminance, then green, then hydrogen-alpha channels. selectRegistrationFrames or
 * selectFramePairs turn rows of {frame, frame, star count} into pairs with chosen star indices;
 * buildTransformPairs expands these into star rows, and computeFrameIndexMapping numbers the
 * frames so the reference takes the last slot. The class keeps no fields of its own, and several
 * methods read static state of MainWindow and AstroPixelProcessor.
 */
package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.projections.ProjectionMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds only static helpers; intermediate results travel between them in Object arrays, so the
 * slot positions of those arrays are the contract between these methods and their callers.
 */
public class FrameRegistrar {

    /**
     * Returns a raw list of Object[] groups in order of first appearance. With the channel
     * extension set, each group is {instrument String, channel String, Long pixel count};
     * otherwise it is {instrument String, Long pixel count}. findReferenceFrame casts element 1 to
     * the channel String, so both methods must run under the same extension state. Only rows whose
     * logistics column 6 is true are grouped, and an empty list comes back when no row is flagged.
     */
    public static ArrayList groupReferenceCandidates(Object[][] frameFilesInfoProcess,
                                                     Object[][] frameFilesKeywords,
                                                     Object[][] frameFilesLogisticsSettings) {
        // The extension decides the group layout for the whole call, because the field is checked
        // once here and both branches return.
        if (MainWindow.lumChannelSearchExtension != null) {
            ConsolePanel.writeLine("4) REGISTER: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "4) REGISTER: bases on used instruments/camera's, image dimensions and channels...");

            //groups the enabled frames by instrument, pixel count and channel
            ArrayList returnArray = new ArrayList();
            ArrayList groupedCombinations;
            for (int i = 0; i < frameFilesInfoProcess.length; i++) {
                // Row i must describe the same frame in frameFilesInfoProcess and
                // frameFilesLogisticsSettings; rows whose column 6 flag is false take no part in
                // grouping.
                if ((boolean) frameFilesLogisticsSettings[i][6]) {
                    String currentFile = ((File) frameFilesInfoProcess[i][2]).toString();
                    int[] imgDimensions = (int[]) frameFilesInfoProcess[i][17];
                    String currentInstrument = (String) frameFilesInfoProcess[i][15];
                    // Width is cast to long before multiplying, so large frames do not overflow
                    // int; a 6000 x 4000 frame gives 24,000,000 pixels.
                    long imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                    //frame keyword = channel and is concatenated from the keywords of the frame
                    String keywordConcatenation = null;
                    // Starts empty, so a frame without keywords groups under the channel "". Each
                    // keyword is appended with a leading space: keywords {"L"} give " L", and
                    // {"Red", "R"} give " Red R". findReferenceFrame rebuilds this string the same
                    // way and compares it with equals, so the format must stay identical in both
                    // places.
                    String channelName = "";
                    // Keyword rows are matched to the frame by comparing File.toString() values.
                    // Every matching row contributes, so two keyword rows for one file concatenate
                    // into one channel string, and a null keyword array adds nothing.
                    for (int k = 0; k < frameFilesKeywords.length; k++) {
                        if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                            if (frameFilesKeywords[k][1] != null) {
                                String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                for (int n = 0; n < keywordArr.length; n++) {
                                    channelName += " " + keywordArr[n];
                                }
                                keywordConcatenation = null;
                            }
                        }
                    }
                    boolean found = false;
                    // A group matches only when instrument, pixel count and channel string are all
                    // equal; comparing the long against the stored Long unboxes it. The search is
                    // linear, but the list holds one entry per distinct combination.
                    for (int j = 0; j < returnArray.size(); j++) {
                        Object[] groupedCombSets = (Object[]) returnArray.get(j);
                        String groupedInstrument = (String) groupedCombSets[0];
                        String groupedChannels = (String) groupedCombSets[1];
                        Long groupedImagePixels = (Long) groupedCombSets[2];
                        // currentInstrument comes from column 15 and must be non-null whenever a
                        // group already exists, since equals is called on it.
                        if (currentInstrument.equals(groupedInstrument)) {
                            if (imagePixels == groupedImagePixels) {
                                if (channelName.equals(groupedChannels)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        groupedCombinations = null;
                        groupedInstrument = null;
                        groupedChannels = null;
                        groupedImagePixels = null;
                    }
                    // A new group takes the values of the first frame with that combination; later
                    // frames with the same combination add nothing.
                    if (!found) {
                        Object[] groupedCombinationSets = new Object[3];
                        groupedCombinationSets[0] = currentInstrument;
                        groupedCombinationSets[1] = channelName;
                        groupedCombinationSets[2] = imagePixels;
                        returnArray.add(groupedCombinationSets);
                        groupedCombinationSets = null;
                    }
                    keywordConcatenation = null;
                    imgDimensions = null;
                    currentInstrument = null;
                }
            }
            return returnArray;
        } else {
            // Without the extension, channels are ignored and frames group by instrument and pixel
            // count only, giving two-element groups.
            ConsolePanel.writeLine("4) REGISTER: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "4) REGISTER: bases on used instruments/camera's and image dimensions...");

            ArrayList returnArray = new ArrayList();
            for (int i = 0; i < frameFilesInfoProcess.length; i++) {
                if ((boolean) frameFilesLogisticsSettings[i][6]) {
                    String currentInstrument = (String) frameFilesInfoProcess[i][15];
                    int[] imgDimensions = (int[]) frameFilesInfoProcess[i][17];
                    long imagePixels = (long) imgDimensions[0] * imgDimensions[1];

                    boolean found = false;
                    for (int j = 0; j < returnArray.size(); j++) {
                        Object[] groupedCombSets = (Object[]) returnArray.get(j);
                        String groupedInstrument = (String) groupedCombSets[0];
                        // In this layout element 1 holds the Long pixel count, not a channel
                        // string as in the three-element form.
                        Long groupedImagePixels = (Long) groupedCombSets[1];
                        if (currentInstrument.equals(groupedInstrument)) {
                            if (imagePixels == groupedImagePixels) {
                                found = true;
                                break;
                            }
                        }
                        groupedInstrument = null;
                        groupedImagePixels = null;
                    }
                    if (!found) {
                        Object[] groupedCombinationSets = new Object[2];
                        groupedCombinationSets[0] = currentInstrument;
                        groupedCombinationSets[1] = imagePixels;
                        returnArray.add(groupedCombinationSets);
                        groupedCombinationSets = null;
                    }
                    currentInstrument = null;
                    imgDimensions = null;
                }
            }
            return returnArray;
        }
    }


    /**
     * Returns {reference File or null, Integer row index or the sentinel 999999, Integer row index
     * or Integer.MAX_VALUE}; the last two differ only when nothing was chosen. Candidates are rows
     * whose type column 1 contains AstroPixelProcessor.frameTypes[0] and whose logistics flag 6 is
     * true. In every stage the winner maximises pixels / largest pixels * score, where score is
     * the Float in logistics column 1, and it must score above zero. Ties keep the earlier row
     * because the comparison is strict.
     */
    public static Object[] findReferenceFrame(ArrayList groupedCombinationSets, Object[][] frameFilesInfoProcess,
                                              Object[][] frameFilesKeywords, Object[][] frameFilesLogisticsSettings) {
        Object[] returnSet = new Object[3];
        File newReferenceFile = null;
        // 999999 means no frame has been chosen; the final apply step in each branch tests against
        // this value.
        int refInstrumentID = 999999;
        int referenceIndex = Integer.MAX_VALUE;

        if (MainWindow.lumChannelSearchExtension != null) {
            // Reduces each three-element group to {instrument, channel}. The String cast of
            // element 1 requires groups built with the extension set.
            ArrayList detectedInstruments = new ArrayList();
            for (int i = 0; i < groupedCombinationSets.size(); i++) {
                Object[] groupedCombinations = (Object[]) groupedCombinationSets.get(i);
                String[] instrumentChannelPair = new String[2];
                instrumentChannelPair[0] = (String) groupedCombinations[0];
                instrumentChannelPair[1] = (String) groupedCombinations[1];
                detectedInstruments.add(instrumentChannelPair);
                groupedCombinations = null;
            }

            String channelName = null;
            String refFrameInstrument = null;
            long maxPixelsOverall = 0;
            long newRefPixels = 0;
            String[] instrumentChannelPair;
            String tmpChannel;
            String tmpInstrument;
            String currentFile;
            String concatenatedKeywords;
            long imagePixels;
            // Once true, the later channel stages are skipped. This holds even when the matched
            // channel then yields no frame scoring above zero, in which case the method returns no
            // reference.
            boolean imgReferenceSet = false;

            //priority to check for luminance channel, if found no more channel to be checked
            for (int i = 0; i < detectedInstruments.size(); i++) {
                ConsolePanel.writeLine("4) REGISTER: checking for luminance channel... ");
                instrumentChannelPair = (String[]) detectedInstruments.get(i);
                tmpChannel = instrumentChannelPair[1];
                tmpInstrument = instrumentChannelPair[0];
                // A group is luminance when its channel contains the first entry of
                // MainWindow.channelKeywords or "lum", or is exactly "l" after trimming. Trimming
                // removes the leading space from concatenation, so " L" becomes "l". Both sides
                // are lower-cased, so case is ignored. The first matching group fixes channelName,
                // and the break further down ends the group search.
                if (tmpChannel.toLowerCase().contains((MainWindow.channelKeywords[0].toLowerCase()))
                        | tmpChannel.toLowerCase().contains(("lum"))
                        | tmpChannel.toLowerCase().trim().equals(("l"))) {
                    imgReferenceSet = true;
                    channelName = tmpChannel;
                    ConsolePanel.writeLine("4) REGISTER: luminance channel found and will be preferred channel... ");
                    //get best resolution for channel
                    for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                        // The first pass finds the largest pixel count among candidate frames
                        // whose keyword string equals the chosen channel. That count is the
                        // denominator of the metric, so the largest frame keeps its full score.
                        if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                            if (((boolean) frameFilesLogisticsSettings[j][6])) {
                                currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                concatenatedKeywords = "";
                                for (int k = 0; k < frameFilesKeywords.length; k++) {
                                    if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                        if (frameFilesKeywords[k][1] != null) {
                                            String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                            for (int n = 0; n < keywordArr.length; n++) {
                                                concatenatedKeywords += " " + keywordArr[n];
                                            }
                                        }
                                    }
                                }
                                // Matching is exact equality with the group's channel string, so
                                // frames of any instrument with the same keyword string compete,
                                // not only frames of the matched group's instrument.
                                if (concatenatedKeywords.equals(channelName)) {
                                    int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                    imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                    if (imagePixels > maxPixelsOverall) {
                                        maxPixelsOverall = imagePixels;
                                    }
                                    imgDimensions = null;
                                    imagePixels = 0;
                                }
                            }
                        }
                    }
                    //combined metric, channel is already matching
                    float combinedMetric = -1f;
                    // referenceValue starts at 0, so a frame must have a positive metric to be
                    // picked; a frame whose score is 0 or negative never wins.
                    float referenceValue = 0f;
                    for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                        if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                            if ((boolean) frameFilesLogisticsSettings[j][6]) {
                                currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                concatenatedKeywords = "";
                                for (int k = 0; k < frameFilesKeywords.length; k++) {
                                    if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                        if (frameFilesKeywords[k][1] != null) {
                                            String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                            for (int n = 0; n < keywordArr.length; n++) {
                                                concatenatedKeywords += " " + keywordArr[n];
                                            }
                                        }
                                    }
                                }
                                if (concatenatedKeywords.equals(channelName)) {
                                    int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                    imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                    // The float cast comes first, so the division is not integral.
                                    // If the largest frame has 24,000,000 pixels, a frame of that
                                    // size scoring 0.8 gets 0.8. A 16,000,000-pixel frame scoring
                                    // 1.0 gets about 0.667, so the larger frame wins despite its
                                    // lower score.
                                    combinedMetric = (float) imagePixels / maxPixelsOverall * (Float) frameFilesLogisticsSettings[j][1];
                                    if (combinedMetric > referenceValue) {
                                        referenceValue = combinedMetric;
                                        refInstrumentID = j;
                                        refFrameInstrument = (String) frameFilesInfoProcess[j][15];
                                        newRefPixels = imagePixels;
                                    }
                                    imagePixels = 0;
                                    imgDimensions = null;
                                }
                                concatenatedKeywords = null;
                                currentFile = null;
                            }
                        }
                    }
                    // Leaves the group loop after the first luminance group, so only one channel
                    // string is ever ranked in this stage.
                    break;
                }
                tmpChannel = null;
                tmpInstrument = null;
                instrumentChannelPair = null;
            }

            if (!imgReferenceSet) {
                //no luminance channel, priority to the G channel
                for (int i = 0; i < detectedInstruments.size(); i++) {
                    // This console line is written once for each group examined, not once for the
                    // stage.
                    ConsolePanel.writeLine("4) REGISTER: luminance channel was not found, checking for green channel... ");
                    instrumentChannelPair = (String[]) detectedInstruments.get(i);
                    tmpChannel = instrumentChannelPair[1];
                    tmpInstrument = instrumentChannelPair[0];
                    // Green matches the third entry of MainWindow.channelKeywords, "gr" anywhere
                    // in the channel, or exactly "g" after trimming. The ranking that follows
                    // repeats the luminance stage with this channel.
                    if (tmpChannel.toLowerCase().contains((MainWindow.channelKeywords[2].toLowerCase()))
                            | tmpChannel.toLowerCase().contains(("gr"))
                            | tmpChannel.toLowerCase().trim().equals(("g"))) {
                        imgReferenceSet = true;
                        channelName = tmpChannel;
                        ConsolePanel.writeLine("4) REGISTER: green channel found and will be preferred channel... ");
                        //get best resolution for channel
                        for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                            if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                if (((boolean) frameFilesLogisticsSettings[j][6])) {
                                    currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                    concatenatedKeywords = "";
                                    for (int k = 0; k < frameFilesKeywords.length; k++) {
                                        if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                            if (frameFilesKeywords[k][1] != null) {
                                                String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                                for (int n = 0; n < keywordArr.length; n++) {
                                                    concatenatedKeywords += " " + keywordArr[n];
                                                }
                                            }
                                        }
                                    }
                                    if (concatenatedKeywords.equals(channelName)) {
                                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                        if (imagePixels > maxPixelsOverall) {
                                            maxPixelsOverall = imagePixels;
                                        }
                                        imgDimensions = null;
                                        imagePixels = 0;
                                    }
                                }
                            }
                        }
                        //combined metric, channel is already matching
                        float combinedMetric = -1f;
                        float referenceValue = 0f;
                        for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                            if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                if ((boolean) frameFilesLogisticsSettings[j][6]) {
                                    currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                    concatenatedKeywords = "";
                                    for (int k = 0; k < frameFilesKeywords.length; k++) {
                                        if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                            if (frameFilesKeywords[k][1] != null) {
                                                String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                                for (int n = 0; n < keywordArr.length; n++) {
                                                    concatenatedKeywords += " " + keywordArr[n];
                                                }
                                            }
                                        }
                                    }
                                    if (concatenatedKeywords.equals(channelName)) {
                                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                        combinedMetric = (float) imagePixels / maxPixelsOverall * (Float) frameFilesLogisticsSettings[j][1];
                                        if (combinedMetric > referenceValue) {
                                            referenceValue = combinedMetric;
                                            refInstrumentID = j;
                                            refFrameInstrument = (String) frameFilesInfoProcess[j][15];
                                            newRefPixels = imagePixels;
                                        }
                                        imagePixels = 0;
                                        imgDimensions = null;
                                    }
                                    concatenatedKeywords = null;
                                    currentFile = null;
                                }
                            }
                        }
                        break;
                    }
                    tmpChannel = null;
                    tmpInstrument = null;
                    instrumentChannelPair = null;
                }
            }

            // Reached only when neither luminance nor green matched. The all-frames fallback is
            // nested inside this block, so it runs only when no channel stage matched.
            if (!imgReferenceSet) {
                //no green channel, priority to the H-alpha
                for (int i = 0; i < detectedInstruments.size(); i++) {
                    ConsolePanel.writeLine("4) REGISTER: green channel was not found, checking for Hydrogen-alpha channel... ");
                    instrumentChannelPair = (String[]) detectedInstruments.get(i);
                    tmpChannel = instrumentChannelPair[1];
                    tmpInstrument = instrumentChannelPair[0];
                    // Hydrogen-alpha matches the fifth entry of MainWindow.channelKeywords or any
                    // of the listed spellings, tested as substrings. A channel such as " H-Alpha
                    // 7nm" therefore also matches.
                    if (tmpChannel.toLowerCase().contains((MainWindow.channelKeywords[4].toLowerCase()))
                            | tmpChannel.toLowerCase().contains(("h-alpha"))
                            | tmpChannel.toLowerCase().contains(("h a"))
                            | tmpChannel.toLowerCase().contains(("h-a"))
                            | (tmpChannel.toLowerCase().contains(("hydrogen-alfa"))
                            | tmpChannel.toLowerCase().contains(("hydrogen-a"))
                            | tmpChannel.toLowerCase().contains(("hydrogen alpha"))
                            | tmpChannel.toLowerCase().contains(("hydrogen alfa"))
                            | tmpChannel.toLowerCase().contains(("hydrogen a")))) {
                        imgReferenceSet = true;
                        channelName = tmpChannel;
                        ConsolePanel.writeLine("4) REGISTER: Hydrogen-alpha channel found and will be preferred channel... ");
                        //get best resolution for channel
                        for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                            if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                if (((boolean) frameFilesLogisticsSettings[j][6])) {
                                    currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                    concatenatedKeywords = "";
                                    for (int k = 0; k < frameFilesKeywords.length; k++) {
                                        if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                            if (frameFilesKeywords[k][1] != null) {
                                                String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                                for (int n = 0; n < keywordArr.length; n++) {
                                                    concatenatedKeywords += " " + keywordArr[n];
                                                }
                                            }
                                        }
                                    }
                                    if (concatenatedKeywords.equals(channelName)) {
                                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                        if (imagePixels > maxPixelsOverall) {
                                            maxPixelsOverall = imagePixels;
                                        }
                                        imgDimensions = null;
                                        imagePixels = 0;
                                    }
                                }
                            }
                        }
                        //combined metric, channel is already matching
                        float combinedMetric = -1f;
                        float referenceValue = 0f;
                        for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                            if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                                if ((boolean) frameFilesLogisticsSettings[j][6]) {
                                    currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                    concatenatedKeywords = "";
                                    for (int k = 0; k < frameFilesKeywords.length; k++) {
                                        if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                            if (frameFilesKeywords[k][1] != null) {
                                                String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                                for (int n = 0; n < keywordArr.length; n++) {
                                                    concatenatedKeywords += " " + keywordArr[n];
                                                }
                                            }
                                        }
                                    }
                                    if (concatenatedKeywords.equals(channelName)) {
                                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                        combinedMetric = (float) imagePixels / maxPixelsOverall * (Float) frameFilesLogisticsSettings[j][1];
                                        if (combinedMetric > referenceValue) {
                                            referenceValue = combinedMetric;
                                            refInstrumentID = j;
                                            refFrameInstrument = (String) frameFilesInfoProcess[j][15];
                                            newRefPixels = imagePixels;
                                        }
                                        imagePixels = 0;
                                        imgDimensions = null;
                                    }
                                    concatenatedKeywords = null;
                                    currentFile = null;
                                }
                            }
                        }
                        break;
                    }
                    tmpChannel = null;
                    tmpInstrument = null;
                    instrumentChannelPair = null;
                }

                // This fallback applies when no group matched a preferred channel; it computes the
                // same metric over all candidate frames regardless of keywords. maxPixelsOverall
                // is still 0 on entry, because no earlier stage scanned frames.
                if (!imgReferenceSet) {
                    //combined metric for all registration frames under no consideration of channel...
                    for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                        if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                            if ((boolean) frameFilesLogisticsSettings[j][6]) {
                                int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                if (imagePixels > maxPixelsOverall) {
                                    maxPixelsOverall = imagePixels;
                                }
                                imgDimensions = null;
                            }
                        }
                    }
                    //combined metric over all channels
                    float combinedMetric = -1f;
                    float referenceValue = 0f;
                    for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                        if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                            if ((boolean) frameFilesLogisticsSettings[j][6]) {
                                currentFile = ((File) frameFilesInfoProcess[j][2]).toString();
                                concatenatedKeywords = "";
                                for (int k = 0; k < frameFilesKeywords.length; k++) {
                                    if (((File) frameFilesKeywords[k][0]).toString().equals(currentFile)) {
                                        if (frameFilesKeywords[k][1] != null) {
                                            String[] keywordArr = (String[]) frameFilesKeywords[k][1];
                                            for (int n = 0; n < keywordArr.length; n++) {
                                                concatenatedKeywords += " " + keywordArr[n];
                                            }
                                        }
                                    }
                                }
                                int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                                imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                                // Here every candidate competes. channelName is taken from the
                                // winning frame's own keyword string, so the report below names
                                // its channel, or an empty string when the frame has no keywords.
                                combinedMetric = (float) imagePixels / maxPixelsOverall * (Float) frameFilesLogisticsSettings[j][1];
                                if (combinedMetric > referenceValue) {
                                    referenceValue = combinedMetric;
                                    refInstrumentID = j;
                                    refFrameInstrument = (String) frameFilesInfoProcess[j][15];
                                    newRefPixels = imagePixels;
                                    channelName = concatenatedKeywords;
                                }
                                imagePixels = 0;
                                imgDimensions = null;
                                concatenatedKeywords = null;
                                currentFile = null;
                            }
                        }
                    }
                }
            }

            //apply the selected reference frame, if one was found
            if (refInstrumentID != 999999) {
                // referenceIndex stays Integer.MAX_VALUE unless a frame was chosen, and the File
                // is read from column 2 of the winning row.
                referenceIndex = refInstrumentID;
                newReferenceFile = (File) frameFilesInfoProcess[referenceIndex][2];
                // Math.round(newRefPixels / 1E06) reports whole megapixels: 24,000,000 prints 24,
                // and 16,500,000 prints 17.
                ConsolePanel.writeLine("4) REGISTER: setting a new reference frame: from instrument " + refFrameInstrument +
                        System.lineSeparator() + "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(newRefPixels / 1E06) +
                        " megapixels" + System.lineSeparator() + "4) REGISTER: setting a new reference frame: from channel " + channelName +
                        System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File) frameFilesInfoProcess[referenceIndex][2]).getName());
                channelName = null;
            }
        } else {
            // Without the extension there is no channel preference. One pass finds the largest
            // pixel count, and a second ranks every candidate frame by the same metric, as in the
            // fallback stage.
            long maxPixelsOverall = 0;
            long imagePixels;
            for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                    if ((boolean) frameFilesLogisticsSettings[j][6]) {
                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                        if (imagePixels > maxPixelsOverall) {
                            maxPixelsOverall = imagePixels;
                        }
                        imgDimensions = null;
                    }
                }
            }
            float combinedMetric = -1f;
            float referenceValue = 0f;
            // Reset to the same sentinel that the result uses to signal that no reference was
            // chosen.
            refInstrumentID = 999999;
            long newRefPixels = 0;
            String refFrameInstrument = null;
            for (int j = 0; j < frameFilesInfoProcess.length; j++) {
                if (((String) frameFilesInfoProcess[j][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                    if ((boolean) frameFilesLogisticsSettings[j][6]) {
                        int[] imgDimensions = (int[]) frameFilesInfoProcess[j][17];
                        imagePixels = (long) imgDimensions[0] * imgDimensions[1];
                        combinedMetric = (float) imagePixels / maxPixelsOverall * (Float) frameFilesLogisticsSettings[j][1];
                        if (combinedMetric > referenceValue) {
                            referenceValue = combinedMetric;
                            refInstrumentID = j;
                            refFrameInstrument = (String) frameFilesInfoProcess[j][15];
                            newRefPixels = imagePixels;
                        }
                        imagePixels = 0;
                        imgDimensions = null;
                    }
                }
            }
            if (refInstrumentID != 999999) {
                referenceIndex = refInstrumentID;
                newReferenceFile = (File) frameFilesInfoProcess[referenceIndex][2];
                ConsolePanel.writeLine("4) REGISTER: setting a new reference frame: from instrument " + refFrameInstrument +
                        System.lineSeparator() + "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round(newRefPixels / 1E06) +
                        " megapixels" + System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File) frameFilesInfoProcess[referenceIndex][2]).getName());
            }
        }

        // The caller gets the sentinels unchanged when no candidate scored above zero, so it must
        // check slot 0 for null or slot 1 for 999999.
        returnSet[0] = newReferenceFile;
        returnSet[1] = refInstrumentID;
        returnSet[2] = referenceIndex;

        return returnSet;
    }

    /**
     * Input rows are {frame, frame, star count}. When no row has a positive count, a warning
     * dialog is shown and null is returned. Otherwise each output row is {Integer frame, Integer
     * frame, int[] star indices}, one per kept pair. When more than 40 rows have stars, 40 of them
     * are drawn at random, and each pair's star indices are limited to keep the total near 10,000.
     */
    public static Object[][] selectRegistrationFrames(int[][] registrationPairs) {
        int pairsWithEntries = 0;
        for (int i = 0; i < registrationPairs.length; i++) {
            if (registrationPairs[i][2] > 0) {
                pairsWithEntries += 1;
            }
        }

        // A null return is the failure signal for the caller; the dialog is shown before it
        // returns.
        if (pairsWithEntries < 1) {
            String titleDialog = "Could not register any frame!";
            String warningText = "We could not register any frames..." + System.lineSeparator() + System.lineSeparator() +
                    "Please increase the star analysis parameters.";
            WarningDialog successMsg = new WarningDialog();
            successMsg.showTextWarning(titleDialog, warningText);
            warningText = null;
            titleDialog = null;
            return null;
        }

        int[][] restrictedRegistrationPairs;
        // Above 40 pairs with stars, the work is bounded by a random sample of 40 pairs.
        int n_frames = 40;
        if (pairsWithEntries > n_frames) {
            ArrayList framesIDs = new ArrayList();
            for (int i = 0; i < registrationPairs.length; i++) {
                int a = registrationPairs[i][0];
                int b = registrationPairs[i][1];
                boolean a_found = false;
                boolean b_found = false;

                for (int j = 0; j < framesIDs.size(); j++) {
                    int id = (int) framesIDs.get(j);
                    if (a == id) {
                        a_found = true;
                    }
                    if (b == id) {
                        b_found = true;
                    }
                    if (a_found & b_found) {
                        break;
                    }
                    id = 999999;
                }

                if (!a_found) {
                    framesIDs.add(a);
                }
                if (!b_found) {
                    framesIDs.add(b);
                }
            }

            if (framesIDs.size() >= n_frames) {
                pairsWithEntries = n_frames;
                restrictedRegistrationPairs = new int[n_frames][3];
            } else {
                pairsWithEntries = n_frames;
                restrictedRegistrationPairs = new int[n_frames][3];
            }

            // Copying the rows into a list lets each drawn pair be removed, so no pair is drawn
            // twice.
            ArrayList randomElements = new ArrayList();
            for (int i = 0; i < registrationPairs.length; i++) {
                randomElements.add(registrationPairs[i]);
            }
            registrationPairs = null;

            // Each of the 40 slots takes a random row with a non-zero count; a zero-count row
            // stays in the list and another draw follows. The loop terminates because more than 40
            // rows have positive counts, so one is left for every draw.
            for (int i = 0; i < restrictedRegistrationPairs.length; i++) {
                boolean done = false;
                while (!done) {
                    int randSel = ThreadLocalRandom.current().nextInt(randomElements.size());
                    int[] selection = (int[]) randomElements.get(randSel);
                    if (selection[2] != 0) {
                        // The caller's row array is stored by reference, not copied.
                        restrictedRegistrationPairs[i] = selection;
                        selection = null;
                        done = true;
                        randomElements.remove(randSel);
                    } else {
                        selection = null;
                    }
                }
            }
            randomElements = null;
        } else {
            // At 40 or fewer pairs every row is kept, including zero-count rows, which the loop
            // below skips.
            restrictedRegistrationPairs = registrationPairs;
            registrationPairs = null;
        }

        // Sized by the number of positive-count rows. Rows are filled in order through n1, so the
        // output has no gaps.
        Object[][] outputFramePairs = new Object[pairsWithEntries][3];
        int resolvedStarsPerFrame = 10000;

        // Integer division plus one: 40 pairs give 10000 / 40 + 1 = 251 stars per pair, and 3
        // pairs give 3334.
        int starsPerPair = resolvedStarsPerFrame / pairsWithEntries + 1;
        int n1 = 0;
        int[] resolvedStars;
        for (int i = 0; i < restrictedRegistrationPairs.length; i++) {
            if (restrictedRegistrationPairs[i][2] > 0) {
                // A pair with no more stars than the limit keeps every index from 0 to count - 1,
                // in order.
                if (restrictedRegistrationPairs[i][2] <= starsPerPair) {
                    outputFramePairs[n1][0] = restrictedRegistrationPairs[i][0];
                    outputFramePairs[n1][1] = restrictedRegistrationPairs[i][1];
                    resolvedStars = new int[restrictedRegistrationPairs[i][2]];
                    for (int j = 0; j < restrictedRegistrationPairs[i][2]; j++) {
                        resolvedStars[j] = j;
                    }
                    outputFramePairs[n1][2] = resolvedStars;
                } else {
                    outputFramePairs[n1][0] = restrictedRegistrationPairs[i][0];
                    outputFramePairs[n1][1] = restrictedRegistrationPairs[i][1];
                    // Otherwise starsPerPair distinct indices are drawn at random from 0 to count
                    // - 1. Each drawn index is removed from randomStars, so none repeats, and the
                    // result is unordered. With 600 stars and a limit of 251, 251 of the 600
                    // indices are kept.
                    resolvedStars = new int[starsPerPair];
                    ArrayList randomStars = new ArrayList();
                    for (int j = 0; j < restrictedRegistrationPairs[i][2]; j++) {
                        randomStars.add(j);
                    }
                    for (int j = 0; j < starsPerPair; j++) {
                        boolean done = false;
                        while (!done) {
                            boolean stillPresent = false;
                            int randSel = ThreadLocalRandom.current().nextInt(randomStars.size());
                            int selectedStar = (int) randomStars.get(randSel);
                            for (int k = 0; k < j; k++) {
                                if (resolvedStars[k] == selectedStar) {
                                    stillPresent = true;
                                    selectedStar = 999999;
                                    break;
                                }
                            }
                            if (!stillPresent) {
                                resolvedStars[j] = selectedStar;
                                selectedStar = 999999;
                                randomStars.remove(randSel);
                                done = true;
                            }
                        }
                    }
                    randomStars = null;
                    outputFramePairs[n1][2] = resolvedStars;
                }
                n1 += 1;
                resolvedStars = null;
            }
        }
        restrictedRegistrationPairs = null;

        return outputFramePairs;
    }

    /**
     * Picks pairs by star count so that every frame takes part: in each of elementsToDraw rounds,
     * each frame contributes its strongest pair not yet chosen. Returns null after a warning
     * dialog when no row has stars; otherwise it returns rows of {Integer frame, Integer frame,
     * int[] star indices}. elementsToDraw must be at least 1, because with no pair selected the
     * star budget below divides by zero and throws ArithmeticException.
     */
    public static Object[][] selectFramePairs(int[][] registrationPairs, int elementsToDraw) {
        int pairsWithEntries = 0;
        for (int i = 0; i < registrationPairs.length; i++) {
            if (registrationPairs[i][2] > 0) {
                pairsWithEntries += 1;
            }
        }

        if (pairsWithEntries < 1) {
            String titleDialog = "Could not register any frame!";
            String warningText = "We could not register any frames..." + System.lineSeparator() + System.lineSeparator() +
                    "Please increase the star analysis parameters.";
            WarningDialog successMsg = new WarningDialog();
            successMsg.showTextWarning(titleDialog, warningText);
            warningText = null;
            titleDialog = null;
            return null;
        }

        // Collects each frame ID once, in order of first appearance in either column. This
        // includes frames seen only in zero-count rows; their pair lists stay empty, and they are
        // skipped when drawing.
        ArrayList framesIDs = new ArrayList();
        for (int i = 0; i < registrationPairs.length; i++) {
            int a = registrationPairs[i][0];
            int b = registrationPairs[i][1];
            boolean a_found = false;
            boolean b_found = false;
            for (int j = 0; j < framesIDs.size(); j++) {
                int id = (int) framesIDs.get(j);
                if (a == id) {
                    a_found = true;
                }
                if (b == id) {
                    b_found = true;
                }
                if (a_found & b_found) {
                    break;
                }
                id = 999999;
            }
            if (!a_found) {
                framesIDs.add(a);
            }
            if (!b_found) {
                framesIDs.add(b);
            }
        }

        int[][] filteredPair = new int[framesIDs.size() * elementsToDraw][3];

        // Rows are held by reference here; the chosen pairs are later copied into new arrays.
        ArrayList registrationPairList = new ArrayList();
        for (int i = 0; i < registrationPairs.length; i++) {
            registrationPairList.add(registrationPairs[i]);
        }
        registrationPairs = null;

        // framePairList[i] lists the positive-count pairs that touch frame framesIDs[i], in input
        // order, so each pair is listed under both of its frames. Rows with the same ordered
        // (first, second) frames are listed once, but (2,5) and (5,2) count as different pairs.
        Object[] framePairList = new Object[framesIDs.size()];
        ArrayList selectedPairList = new ArrayList();
        for (int i = 0; i < framesIDs.size(); i++) {
            framePairList[i] = new ArrayList();
            int currentFrameID = (int) framesIDs.get(i);
            for (int j = 0; j < registrationPairList.size(); j++) {
                int[] framePair = (int[]) registrationPairList.get(j);
                boolean add = false;
                if ((framePair[0] == currentFrameID) | (framePair[1] == currentFrameID)) {
                    if (framePair[2] > 0) {
                        boolean found = false;
                        for (int k = 0; k < ((ArrayList) framePairList[i]).size(); k++) {
                            int[] selFramePair = (int[]) ((ArrayList) framePairList[i]).get(k);
                            if (selFramePair[0] == framePair[0]) {
                                if (selFramePair[1] == framePair[1]) {
                                    found = true;
                                    selFramePair = null;
                                    break;
                                }
                            }
                            selFramePair = null;
                        }
                        if (!found) {
                            add = true;
                        }
                    }
                }
                if (add) {
                    ((ArrayList) framePairList[i]).add(framePair);
                }
                framePair = null;
            }
        }

        // Each round visits every frame once, so at most elementsToDraw times the number of frames
        // pairs are chosen. Example with pairs (0,1,500), (0,2,300), (1,2,200) and one round:
        // frame 0 takes (0,1). Frame 1 finds (0,1) already taken and takes (1,2). Frame 2 takes
        // (0,2), giving all three pairs.
        for (int i = 0; i < elementsToDraw; i++) {
            for (int j = 0; j < framesIDs.size(); j++) {
                if (((ArrayList) framePairList[j]).size() != 0) {
                    boolean selected = false;
                    int index = 0;
                    // Each entry is {list position, star count}, so the list can be ranked by
                    // count while the list itself keeps its order.
                    int[][] framePairListR = new int[((ArrayList) framePairList[j]).size()][2];
                    for (int k = 0; k < ((ArrayList) framePairList[j]).size(); k++) {
                        int[] framePair = (int[]) ((ArrayList) framePairList[j]).get(k);
                        framePairListR[k][0] = k;
                        framePairListR[k][1] = framePair[2];
                        framePair = null;
                    }

                    // Negating the comparison orders entries by star count, highest first.
                    Arrays.parallelSort(framePairListR, (a, b) -> -(Integer.compare(a[1], b[1])));
                    // Walks down the ranked entries until a pair not yet in selectedPairList is
                    // found. A pair taken earlier through its other frame stays in this frame's
                    // list and is skipped again in later rounds.
                    while (!selected) {
                        int[] framePair = (int[]) ((ArrayList) framePairList[j]).get(framePairListR[index][0]);
                        boolean found = false;
                        for (int k = 0; k < selectedPairList.size(); k++) {
                            int[] selFramePair = (int[]) selectedPairList.get(k);
                            if (selFramePair[0] == framePair[0]) {
                                if (selFramePair[1] == framePair[1]) {
                                    found = true;
                                    selFramePair = null;
                                    break;
                                }
                            }
                            selFramePair = null;
                        }
                        // remove is called with an int, so ArrayList removes by position, namely
                        // the original list position stored in framePairListR.
                        if (!found) {
                            selectedPairList.add(framePair);
                            selected = true;
                            ((ArrayList) framePairList[j]).remove(framePairListR[index][0]);
                        } else {
                            index += 1;
                        }
                        // Stops when the ranked entries run out. After a removal this also ends a
                        // frame whose list has just become empty, and a frame whose remaining
                        // pairs were all taken selects nothing this round.
                        if (index >= ((ArrayList) framePairList[j]).size()) {
                            break;
                        }
                        framePair = null;
                    }
                    framePairListR = null;
                }
            }
        }
        registrationPairList = null;
        framePairList = null;

        //convert to array and free memory
        int[][] selectedPairs = new int[selectedPairList.size()][3];
        // Copies the values into fresh rows, so the output no longer shares arrays with the
        // caller's table.
        for (int i = 0; i < selectedPairList.size(); i++) {
            int[] framePair = (int[]) selectedPairList.get(i);
            selectedPairs[i][0] = framePair[0];
            selectedPairs[i][1] = framePair[1];
            selectedPairs[i][2] = framePair[2];
            framePair = null;
        }
        selectedPairList = null;

        int frames = selectedPairs.length;
        Object[][] outputFramePairs = new Object[frames][3];

        // The budget here is 40,000 indices spread over the pairs, with a floor of 56: 100 pairs
        // give 40000 / 100 + 1 = 401, while 1,000 pairs give 41, which is raised to 56.
        int resolvedStarsPerFrame = 40000;
        int starsPerPair = resolvedStarsPerFrame / frames + 1;
        if (starsPerPair < 56) {
            starsPerPair = 56;
        }
        int n1 = 0;
        int[] resolvedStars;
        for (int i = 0; i < selectedPairs.length; i++) {
            // Every selected pair came from a positive-count list, so each row of outputFramePairs
            // is filled.
            if (selectedPairs[i][2] > 0) {
                boolean done = false;
                // At or below the limit, every index from 0 to count - 1 is kept, in order.
                if (selectedPairs[i][2] <= starsPerPair) {
                    outputFramePairs[n1][0] = selectedPairs[i][0];
                    outputFramePairs[n1][1] = selectedPairs[i][1];
                    resolvedStars = new int[selectedPairs[i][2]];
                    for (int j = 0; j < selectedPairs[i][2]; j++) {
                        resolvedStars[j] = j;
                    }
                    outputFramePairs[n1][2] = resolvedStars;
                    resolvedStars = null;
                } else {
                    outputFramePairs[n1][0] = selectedPairs[i][0];
                    outputFramePairs[n1][1] = selectedPairs[i][1];
                    // Above the limit, indices are drawn and removed from randomStars one at a
                    // time, giving starsPerPair distinct, unordered indices; for 1,000 stars and a
                    // limit of 401, 401 are kept.
                    resolvedStars = new int[starsPerPair];
                    ArrayList randomStars = new ArrayList();
                    for (int j = 0; j < selectedPairs[i][2]; j++) {
                        randomStars.add(j);
                    }

                    for (int j = 0; j < starsPerPair; j++) {
                        boolean stillPresent = false;
                        done = false;
                        while (!done) {
                            stillPresent = false;
                            int randSel = ThreadLocalRandom.current().nextInt(randomStars.size());
                            int selectedStar = (int) randomStars.get(randSel);

                            for (int k = 0; k < j; k++) {
                                if (resolvedStars[k] == selectedStar) {
                                    stillPresent = true;
                                    selectedStar = 999999;
                                    break;
                                }
                            }

                            if (!stillPresent) {
                                resolvedStars[j] = selectedStar;
                                selectedStar = 999999;
                                randomStars.remove(randSel);
                                done = true;
                            }
                        }
                    }
                    randomStars = null;
                    outputFramePairs[n1][2] = resolvedStars;
                    resolvedStars = null;
                }
                n1 += 1;
            }
        }
        selectedPairs = null;

        return outputFramePairs;
    }

    /**
     * Builds one row per selected pair: {frame, other frame, sizes of the column-0 frame, sizes of
     * the column-1 frame, stars of the column-1 frame, stars of the column-0 frame}.
     * pairStarData[a][b][0][0] holds a's star rows and [0][1] holds b's, and every entry of
     * starsIdx must index into both.
     */
    public static Object[][] buildTransformPairs(Object[][] framePairs, Object[][][][] pairStarData, Object[][] frameFilesInfoDetection,
                                                 int referenceIndex) {
        Object[][] transformPairs = new Object[framePairs.length][8];

        for (int i = 0; i < framePairs.length; i++) {
            int a = (int) framePairs[i][0];
            int b = (int) framePairs[i][1];
            // starsIdx holds positions into both frames' star arrays for this pair, as chosen by
            // selectRegistrationFrames or selectFramePairs.
            int[] starsIdx = (int[]) framePairs[i][2];

            // Star data is looked up with the pair's original order [a][b]; the swap below only
            // changes which frame is written to which column.
            double[][] keysToDouble_FramesA = (double[][]) pairStarData[a][b][0][0];
            double[][] keysToDouble_FramesB = (double[][]) pairStarData[a][b][0][1];

            //check if the reference frame is on the right place
            if (b == referenceIndex) {
                // When b is the reference, both the row sets and the indices are swapped, so the
                // reference is written to column 1. When a is already the reference, no swap is
                // needed, so any pair containing the reference puts it in column 1. Example with
                // reference 7: pair (3,7) becomes a = 7, b = 3 and the row starts {3, 7}, just as
                // pair (7,3) does without a swap.
                keysToDouble_FramesB = (double[][]) pairStarData[a][b][0][0];
                keysToDouble_FramesA = (double[][]) pairStarData[a][b][0][1];

                int tmp = b;
                b = a;
                a = tmp;
            }

            //frame indices and their dimensions
            transformPairs[i][0] = b;
            transformPairs[i][1] = a;

            // Columns 4 and 5 of the detection info row are read as ints. After the swap, slots 2
            // and 3 belong to the non-reference frame whenever the pair contains the reference.
            transformPairs[i][2] = (int) frameFilesInfoDetection[b][4];
            transformPairs[i][3] = (int) frameFilesInfoDetection[b][5];
            transformPairs[i][4] = (int) frameFilesInfoDetection[a][4];
            transformPairs[i][5] = (int) frameFilesInfoDetection[a][5];

            double[][] keysToDouble_FramesA_Selected = new double[starsIdx.length][];
            double[][] keysToDouble_FramesB_Selected = new double[starsIdx.length][];

            for (int j = 0; j < starsIdx.length; j++) {
                // Rows are shared with pairStarData, not copied, so changing a selected row changes
                // the source.
                keysToDouble_FramesA_Selected[j] = keysToDouble_FramesA[starsIdx[j]];
                keysToDouble_FramesB_Selected[j] = keysToDouble_FramesB[starsIdx[j]];
            }

            keysToDouble_FramesA = null;
            keysToDouble_FramesB = null;
            starsIdx = null;

            transformPairs[i][6] = keysToDouble_FramesA_Selected;
            transformPairs[i][7] = keysToDouble_FramesB_Selected;
            keysToDouble_FramesA_Selected = null;
            keysToDouble_FramesB_Selected = null;
        }

        return transformPairs;
    }

    /**
     * Numbers every frame in transformPairs with a one-based cache index in order of first
     * appearance, then swaps numbers so the reference holds the highest one. Returns {int[]
     * frame-to-index map, Integer count of distinct frames, Integer largest frame index, Integer
     * zero-based cache index of the reference}. Frames absent from every pair map to 0.
     * referenceIndex must not exceed the largest frame index, or reading the map at the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Object[] computeFrameIndexMapping(Object[][] transformPairs, int referenceIndex) {
        //first determine index frames by getting them from the transform pairs, one based
        int framesIndex = 1;
        int maxFrameIndex = -1;
        ArrayList framePairSets = new ArrayList();
        // Column 0 of each row is numbered before column 1, and a frame keeps the number it got
        // when first seen.
        for (int i = 0; i < transformPairs.length; i++) {
            int a = (int) transformPairs[i][0];
            int b = (int) transformPairs[i][1];
            boolean a_found = false;
            boolean b_found = false;
            for (int j = 0; j < framePairSets.size(); j++) {
                int[] frameSets = (int[]) framePairSets.get(j);
                if (a == frameSets[0]) {
                    a_found = true;
                }
                if (b == frameSets[0]) {
                    b_found = true;
                }
                if (a_found & b_found) {
                    frameSets = null;
                    break;
                }
                frameSets = null;
            }
            if (!a_found) {
                int[] frameSets = new int[2];
                frameSets[0] = a;
                frameSets[1] = framesIndex;
                framesIndex += 1;
                if (a > maxFrameIndex) {
                    maxFrameIndex = a;
                }
                framePairSets.add(frameSets);
                frameSets = null;
            }
            if (!b_found) {
                int[] frameSets = new int[2];
                frameSets[0] = b;
                frameSets[1] = framesIndex;
                framesIndex += 1;
                if (b > maxFrameIndex) {
                    maxFrameIndex = b;
                }
                framePairSets.add(frameSets);
                frameSets = null;
            }
        }
        int totalFrames = framePairSets.size();
        // Indexed directly by frame number, so its length is maxFrameIndex + 1; slots of frames in
        // no pair stay 0.
        int[] frame2CacheIndexArray = new int[maxFrameIndex + 1];
        for (int i = 0; i < framePairSets.size(); i++) {
            int[] frameSets = (int[]) framePairSets.get(i);
            frame2CacheIndexArray[frameSets[0]] = frameSets[1];
            frameSets = null;
        }
        framePairSets = null;

        // Counts the zero slots. The array length minus this count equals the number of distinct
        // frames, which is also the highest cache index assigned.
        int skippedFiles = 0;
        for (int i = 0; i < frame2CacheIndexArray.length; i++) {
            if (frame2CacheIndexArray[i] - 1 < 0) {
                skippedFiles += 1;
            }
        }

        //arrange the mapping array so the reference frame gets the last cache index
        for (int i = 0; i < frame2CacheIndexArray.length; i++) {
            // Example: pairs (5,2) and (4,2) with reference 2 give 5 to 1, 2 to 2 and 4 to 3, so
            // the map is [0,0,2,0,3,1]. Three slots are 0, so the top index is 6 - 3 = 3. The
            // reference's 2 and frame 4's 3 are exchanged, giving [0,0,3,0,2,1] and a reference
            // cache index of 2. If the reference already holds the top index, the search finds it
            // and nothing changes.
            if (i == referenceIndex) {
                int pos = frame2CacheIndexArray[referenceIndex];
                for (int j = 0; j < frame2CacheIndexArray.length; j++) {
                    if (frame2CacheIndexArray[j] == frame2CacheIndexArray.length - skippedFiles) {
                        frame2CacheIndexArray[referenceIndex] = frame2CacheIndexArray.length - skippedFiles;
                        frame2CacheIndexArray[j] = pos;
                        break;
                    }
                }
            }
        }

        //only unboxes the frame indices of each pair
        for (int i = 0; i < transformPairs.length; i++) {
            int a = (int) transformPairs[i][0];
            int b = (int) transformPairs[i][1];
        }

        //cache index of the reference frame
        int referenceFrameCacheIndex = frame2CacheIndexArray[referenceIndex] - 1;

        Object[] returnFramePairs = new Object[4];
        returnFramePairs[0] = frame2CacheIndexArray;
        returnFramePairs[1] = totalFrames;
        returnFramePairs[2] = maxFrameIndex;
        returnFramePairs[3] = referenceFrameCacheIndex;

        return returnFramePairs;
    }

    /**
     * Returns {forward matrix, inverse matrix} for the registration reference. Both slots keep
     * AstroPixelProcessor.defaultProjectionMatrix in three cases: MainWindow.registrationTarget is
     * null, no reference can be found, or the selected projection matches neither
     * projectionNames[0] nor projectionNames[1]. When a reference exists, a FieldOfViewWorker is
     * started with the same targets and scale, and the method does not return until the worker
     * reports done.
     */
    public static double[][][] computeProjectionMatrices(float scale) {
        // The newly allocated 3x3 slots are replaced at once. Both default slots then refer to the
        // same array object, so writing into one changes the other.
        double[][][] projMatrices = new double[2][3][3];
        projMatrices[0] = AstroPixelProcessor.defaultProjectionMatrix;
        projMatrices[1] = AstroPixelProcessor.defaultProjectionMatrix;

        //get projection type
        String givenProjectionType = AstroPixelProcessor.registrationModelComboBox.getItemAt(AstroPixelProcessor.registrationModelComboBox.getSelectedIndex());
        givenProjectionType = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());

        double[][] projectionMatrix;
        double[][] projectionMatrixInverted;

        // Without registration targets, no reference can be looked up, and the defaults are
        // returned unchanged.
        if (MainWindow.registrationTarget != null) {
            int referenceIndex = Integer.MAX_VALUE;
            boolean imgReferenceSet = false;

            //check if imgReference is already set
            for (int i = 0; i < MainWindow.frameTable.length; i++) {
                // An existing reference is the first row with star results flag 6 and target flag
                // 4 set whose column 13 text contains " REF". The frame table, star results and
                // targets must be indexed by the same row number.
                if (((boolean) MainWindow.starResults[i][6])) {
                    if (((boolean) MainWindow.registrationTarget[i][0][4])) {
                        if (((String) MainWindow.frameTable[i][13]).contains(" REF")) {
                            referenceIndex = i;
                            imgReferenceSet = true;
                            ConsolePanel.writeLine("PROJECTION: reference frame found: " + ((File) MainWindow.frameTable[i][2]).getName());
                            break;
                        }
                    }
                }
            }

            // Otherwise the best candidate is picked among rows of the first frame type with table
            // column 0 and both flags set. The score is the intensity at
            // normalizationResults[1][i][0][0] when that table exists, and otherwise the weighted
            // value at registrationTarget[i][0][12]. Because referenceValue starts at 0 and the
            // test is strict, a candidate needs a positive score, and ties keep the earlier row.
            if (!imgReferenceSet) {
                int newRefIndex = -1;
                double referenceValue = 0;
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    if (((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
                        if (((boolean) MainWindow.frameTable[i][0])) {
                            if (((boolean) MainWindow.starResults[i][6])) {
                                if (((boolean) MainWindow.registrationTarget[i][0][4])) {
                                    if (MainWindow.normalizationResults != null) {
                                        Object[][] gradientFrameInfo = (Object[][]) MainWindow.normalizationResults[1];
                                        if (gradientFrameInfo != null) {
                                            Object[] intervalInfo = (Object[]) gradientFrameInfo[i][0];
                                            double intensityValue = (double) intervalInfo[0];
                                            if (intensityValue > referenceValue) {
                                                referenceValue = intensityValue;
                                                newRefIndex = i;
                                            }
                                            intervalInfo = null;
                                        } else {
                                            double weightedValue = (double) MainWindow.registrationTarget[i][0][12];
                                            if (weightedValue > referenceValue) {
                                                referenceValue = weightedValue;
                                                newRefIndex = i;
                                            }
                                            weightedValue = 0;
                                        }
                                        gradientFrameInfo = null;
                                    } else {
                                        double weightedValue = (double) MainWindow.registrationTarget[i][0][12];
                                        if (weightedValue > referenceValue) {
                                            referenceValue = weightedValue;
                                            newRefIndex = i;
                                        }
                                        weightedValue = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                // With no candidate, the defaults are returned before the field of view worker
                // is started.
                if (newRefIndex == -1) {
                    ConsolePanel.writeLine("PROJECTION: WARNING !!! Can't find reference frame... ");
                    return projMatrices;
                } else {
                    referenceIndex = newRefIndex;
                }
            }

            // The worker runs while this thread builds the matrices; the polling loop further down
            // waits for it to finish.
            FieldOfViewWorker fieldOfViewWorker = new FieldOfViewWorker(MainWindow.registrationTarget, scale);
            fieldOfViewWorker.execute();

            // The reference frame's width and height come from slots 1 and 2 of its detection
            // info; the first projection type rotates about their centre.
            Object[] refCatalogDetectionInfo = (Object[]) MainWindow.registrationTarget[referenceIndex][0][8];
            int frameWidth = (int) refCatalogDetectionInfo[1];
            int frameHeight = (int) refCatalogDetectionInfo[2];

            double rotationDegrees = MainWindow.projectionRotationDegrees;
            if (MainWindow.projectionRotationDegrees == 0) {
                rotationDegrees = 0;
            }
            // Converts degrees to radians with the sign flipped: 90 degrees becomes minus pi over
            // 2, and 30 degrees becomes about -0.5236.
            double rotationInRadians = -rotationDegrees / 180d * Math.PI;

            double tiltDegrees = MainWindow.tiltAngle;
            if (MainWindow.tiltAngle == 0) {
                tiltDegrees = 0;
            }
            // Tilt and the asymmetric field angle are converted the same way but without the sign
            // flip, and only the second projection type uses them.
            double tiltInRadians = tiltDegrees / 180d * Math.PI;
            tiltDegrees = 0;

            double asymmetricFieldAngleDegrees = MainWindow.asymmetricFieldAngle;
            if (MainWindow.asymmetricFieldAngle == 0) {
                asymmetricFieldAngleDegrees = 0;
            }
            double asymmetricFieldAngleInRadians = asymmetricFieldAngleDegrees / 180d * Math.PI;
            asymmetricFieldAngleDegrees = 0;

            // The first projection type is a pure rotation about the frame centre, built from
            // three steps: translate the centre to the origin, rotate, translate back.
            if (givenProjectionType.equals(AstroPixelProcessor.projectionNames[0])) {
                double[][] H_t_origin = new double[3][3];
                H_t_origin[0][0] = 1;
                H_t_origin[0][1] = 0;
                // Moves the frame centre to the origin: for a 4000 x 3000 frame, the centre (2000,
                // 1500) becomes (0, 0).
                H_t_origin[0][2] = -(frameWidth * 0.5);
                H_t_origin[1][0] = 0;
                H_t_origin[1][1] = 1;
                H_t_origin[1][2] = -(frameHeight * 0.5);
                H_t_origin[2][0] = 0;
                H_t_origin[2][1] = 0;
                H_t_origin[2][2] = 1;

                double[][] H_t_back = new double[3][3];
                H_t_back[0][0] = 1;
                H_t_back[0][1] = 0;
                H_t_back[0][2] = (frameWidth * 0.5);
                H_t_back[1][0] = 0;
                H_t_back[1][1] = 1;
                H_t_back[1][2] = (frameHeight * 0.5);
                H_t_back[2][0] = 0;
                H_t_back[2][1] = 0;
                H_t_back[2][2] = 1;

                // H_r[2][0] and H_r[2][1] keep the zeros from allocation, so the bottom row is (0,
                // 0, 1) and the matrix stays affine.
                double[][] H_r = new double[3][3];
                H_r[0][0] = Math.cos(rotationInRadians);
                H_r[0][1] = Math.sin(rotationInRadians);
                H_r[0][2] = 0;
                H_r[1][0] = -H_r[0][1];
                H_r[1][1] = H_r[0][0];
                H_r[1][2] = 0;
                H_r[2][2] = 1;

                // Traced through the three matrices at 180 degrees, the angle is minus pi, cos is
                // -1 and sin is about 0. Corner (0, 0) of a 4000 x 3000 frame goes to (-2000,
                // -1500), then to (2000, 1500), then to (4000, 3000), so the frame turns about its
                // centre. At 0 degrees, each step cancels the previous one.
                projectionMatrix = MatrixOperations.multiplyChecked(H_t_back, MatrixOperations.multiplyChecked(H_r, H_t_origin, null, false, false, false), null, false, false, false);
                // Slot 1 receives MatrixUtils2.invert of the forward matrix, so callers can map in
                // both directions.
                projectionMatrixInverted = MatrixUtils2.invert(projectionMatrix);

                H_t_origin = null;
                H_t_back = null;
                H_r = null;

                projMatrices[0] = projectionMatrix;
                projMatrices[1] = projectionMatrixInverted;

                projectionMatrix = null;
                projectionMatrixInverted = null;
            } else if (givenProjectionType.equals(AstroPixelProcessor.projectionNames[1])) {
                double focalLength;
                focalLength = (double) refCatalogDetectionInfo[12];
                double[] angleInRadians = new double[3];
                angleInRadians[2] = rotationInRadians;
                angleInRadians[0] = asymmetricFieldAngleInRadians;
                angleInRadians[1] = tiltInRadians;

                focalLength = 0;
                projectionMatrix = ProjectionMatrix.fromAngles(angleInRadians);
                angleInRadians = null;

                projectionMatrixInverted = MatrixUtils2.invert(projectionMatrix);

                projMatrices[0] = projectionMatrix;
                projMatrices[1] = projectionMatrixInverted;

                projectionMatrix = null;
                projectionMatrixInverted = null;
            }

            // Polls every millisecond until the worker finishes. An InterruptedException is caught
            // and the loop continues, so the method returns only after the worker is done.
            while (!fieldOfViewWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            refCatalogDetectionInfo = null;
        }

        // Slot 0 holds the forward matrix and slot 1 its inverse, or the shared default in both.
        return projMatrices;
    }
}
