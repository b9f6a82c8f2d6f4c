/*
 * Registers a frame to a reference by growing a list of star pairs, each {frame x, frame y,
 * reference x, reference y}, and returns {pairs, model name, radial model}, or three nulls when
 * the hypothesis is rejected. Step 1 prunes the given pairs with RANSAC and, with distortion
 * correction on, weighs a pass under radial model 1 to pick the starting model. Each later round
 * fits that model and a homography, adds unpaired frame stars that project near a reference star,
 * and reruns RANSAC. Rounds drop to simpler models on failure, move to richer ones when no pairs
 * are gained and the RMS stays high, and stop once the RMS is accepted. RANSAC and the fits run as
 * tasks on a private single-thread executor, and each task is awaited as soon as it is submitted.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionFitter;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionFitter2;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionFitter3;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialFitTask;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialModelFitter;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/**
 * A Callable whose call runs computeRegistration. The caller gets an Object[] holding pairs, model
 * name and radial model; an array of three nulls for a rejected hypothesis; or plain null when one
 * of the interrupt checks inside the rounds fires.
 */
public class RansacRegistrationTask implements java.util.concurrent.Callable {
    /**
     * Stars matched against pair columns 2 and 3; columns 1 and 2 of each row are read as x and y.
     * Each round maps them with the second radial model, and they fill the kd-tree that candidates
     * are searched against.
     */
    private final double[][] sourceStars;
    /**
     * Stars matched against pair columns 0 and 1; columns 1 and 2 of each row are read as x and y.
     * Those whose coordinates are not yet in a pair become the candidates a round may add.
     */
    private final double[][] targetStars;
    /**
     * Projected candidates must land strictly between 0 and this size minus 1 to be searched.
     * These sizes also go to the near-identity test, to RANSAC and to the model fitters.
     */
    private final int referenceWidth;
    private final int referenceHeight;
    /**
     * Used only as arguments to the radial model fitters.
     */
    private final int frameWidth;
    private final int frameHeight;
    /**
     * Orders the TreeSet of candidates built at each search step. A TreeSet drops any element that
     * the comparator rates equal to one already present, so the comparator also decides which
     * duplicate candidates survive.
     */
    final Comparator pairComparator;
    /**
     * Working pair list of double[] rows. After step 1 it always points to a list made by RANSAC,
     * so growing it each round does not touch the caller's list. Each later RANSAC replaces it.
     */
    private ArrayList starPairs;
    /**
     * Turns on the model-selection pass in step 1, the radial fits in each round, and radial
     * scoring inside RANSAC.
     */
    private final boolean ddcEnabled;

    /**
     * Set when the pruned pairs give a homography close to identity. It skips the first model fit
     * and stops any move to a richer model in the rounds.
     */
    private boolean homographyNearIdentity = false;
    /**
     * True when step 1 left no usable radial model: the homography is near identity, the fit
     * failed, or the DDC RANSAC kept fewer than five pairs. Reported in the abort log.
     */
    private boolean ddcDisabledAtStart = false;

    /**
     * Upper bound on the search radius in the candidate search; each round resets it to that
     * round's star tolerance.
     */
    private double maxDistance;
    /**
     * Name of the model in use: noUndistortionModel or UndistortionModelOne to Five. Its value
     * picks the fitter, the RANSAC tolerance, the star tolerance formula and the step-up and
     * step-down rules.
     */
    private String undistortionModel = "noUndistortionModel";
    /**
     * RMS of the homography over the pairs left after the latest RANSAC. It stays -1 until the
     * first round ends, and that -1 is what makes the first round compute and log an initial RMS.
     */
    private double rmsError = -1.0;

    /**
     * Scratch split of the pairs: pointsA holds columns 0 and 1 and pointsB holds columns 2 and 3.
     * Both are filled in pair order, so index i in each array is the same pair.
     */
    double[][] pointsA;
    double[][] pointsB;
    /**
     * Scratch for points after a radial model has been applied; nulled after each use.
     */
    double[][] undistortedA = null;
    double[][] undistortedB = null;
    /**
     * Shared scratch reference for the pair being read or built. matchPairs writes it too, so one
     * instance must run only one computeRegistration at a time.
     */
    double[] currentPair = null;
    double[] mappedPair = null;
    /**
     * Output buffer reused by every projectPoint call in the candidate search.
     */
    double[] projectedPoint = new double[2];
    TreeSet sortedCandidates = null;
    private double[][] scratchMatrix = null;
    /**
     * Two-dimensional kd-tree of mapped reference stars. It is rebuilt every round and searched
     * for the nearest reference star to each projected candidate.
     */
    com.dalrivio.tools.KdTree inlierTracker = null;
    double[][] residualTable = null;
    ArrayList outliers = null;
    TreeSet sortedOutliers = null;

    private final String frameName;
    private final String referenceName;
    /**
     * Console text collected over a run. abort writes all of it; a run that ends normally writes
     * it once at the end and then drops it.
     */
    private String log = "";
    /**
     * Base star tolerance. Under a radial model the star tolerance is floored at half of it. A
     * round that gains no pairs sets its RMS ceiling to a quarter of it. It is also passed to
     * RANSAC.
     */
    private final double baseTolerance;
    /**
     * RANSAC tolerance when no radial model is used. It is also the area factor in the star
     * tolerance when a model is in use.
     */
    private final double rmsFactor;
    /**
     * RANSAC tolerance under a radial model. It is also the area factor in the star tolerance when
     * no model is in use.
     */
    private final double ddcRmsFactor;
    /**
     * Fewest pairs the final result may hold; a smaller result rejects the hypothesis after the
     * rounds end.
     */
    private final int minPairs;
    /**
     * Runs each RANSAC and model fit off the calling thread, one at a time. The caller blocks on
     * every result, so an interrupt of the caller shows up as an InterruptedException from get.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor(Thread.ofPlatform().factory());

    private static final String consoleStartString = "4) REGISTER: RANSAC: ";

    /**
     * Ends a run as rejected. It appends the current model state to the log, writes the whole
     * collected log to the console, and returns the three-null result. Most rejection paths in
     * computeRegistration return through here.
     */
    private Object[] abort(int line) {
        log += consoleStartString + " HYPOTHESIS DOES NOT SEEM VALID : " +
                "currentUndistortionModel " + undistortionModel + " " +
                "homographyIsNearlyIdentity " + homographyNearIdentity + " " +
                "DDC " + ddcEnabled + " " +
                "disableDDCAtStart " + ddcDisabledAtStart + System.lineSeparator();
        ConsolePanel.writeLine(log);
        return new Object[] { null, null, null }; // array of nulls signals an invalid hypothesis
    }

    /**
     * Keeps references to the star arrays and the pair list without copying them. The list is only
     * reassigned, never added to, until it points to a list made by RANSAC.
     */
    protected RansacRegistrationTask(double[][] sourceStars, int referenceWidth, int referenceHeight, double[][] targetStars, int frameWidth, int frameHeight, Comparator pairComparator, ArrayList starPairs, boolean ddcEnabled,
                                     String frameName, String referenceName, double baseTolerance, double rmsFactor, double ddcRmsFactor, int minPairs) {
        this.sourceStars = sourceStars;
        this.targetStars = targetStars;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this. pairComparator = pairComparator;
        this.starPairs = starPairs;
        this.ddcEnabled = ddcEnabled;
        this.frameName = frameName;
        this.referenceName = referenceName;
        this.baseTolerance = baseTolerance;
        this.rmsFactor = rmsFactor;
        this.ddcRmsFactor = ddcRmsFactor;
        this.minPairs = minPairs;
    }

    /**
     * On acceptance the result describes the state at the start of the last round, because that
     * round gained no pairs. Step 1 prunes the input pairs. Step 2 repeats rounds that grow and
     * re-prune the list until the loop controller is set to 0 or a rejection returns.
     */
    public Object[] computeRegistration() {
        // STEP 1) Generate rough pair matching (significant over-inclusion)
        log += consoleStartString + "testing registration hypothesis for frames " + frameName + " and reference " + referenceName + System.lineSeparator();
        // Loop counters. k also carries the number of pairs a round may add, from the search loop
        // to the merge step.
        int i = 0, j = 0, k, n, p, q;
        double[] midStars = null;
        boolean setupOne;

        ArrayList inlierPairs, preliminarySeedPairs;
        Object[] referenceFrame = new Object[3];
        // maximumRMSError holds the RMS of the no-model homography over the first RANSAC inliers
        // and feeds the step 1c checks.
        double medium, maximumRMSError = -1.0;
        // h3x3 receives every fitted homography. matrixA, vectorB and vectorH are passed as null,
        // along with an eight-value buffer, to each estimateHomography call.
        double[][] h3x3 = new double[3][3];
        double[][] matrixA = null;
        double[] vectorB = null, vectorH = null;
        double[] scratch = new double[8];

        // With DDC on, a RANSAC pass without a model is compared against one under radial model 1,
        // which is fitted to all input pairs. Step 1c keeps whichever pass holds at least as many
        // inliers, with ties going to the model.
        if (ddcEnabled) {
            // *** STEP 1a) Initial ransac on coordinate matched pairs with no distortion calculation ***
            //              Side effect is to remove outliers ahead of distortion model calculation

            java.util.concurrent.Callable<ArrayList> ransacTask = ransac(starPairs, null, rmsFactor);
            // Submitted and awaited at once, so the executor only moves the work off this thread.
            // An interrupt or cancellation while waiting rejects the hypothesis; a task error is
            // shown in a dialog first and then rejects it.
            java.util.concurrent.Future<?> future = executor.submit(ransacTask);

            try {
                // The inliers are now coordinate matched pairs with no distortion (same image reference frame)
                inlierPairs = (ArrayList) future.get();
            } catch (InterruptedException | CancellationException e) {
                return abort(197);
            } catch (java.util.concurrent.ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "RemoveOutliersWithRANSACWorker");
                return abort(201);
            }

            future = null;

            // Null means RANSAC found no consensus, which includes having fewer than four input
            // pairs.
            if (inlierPairs == null)
                return abort(207);

            // At least five inliers are needed, one more than the four correspondences that
            // determine a homography.
            if (inlierPairs.size() < 5)
                return abort(224);
            else
                preliminarySeedPairs = inlierPairs;

            // Determine first RMS error after RANSAC
            pointsA = new double[inlierPairs.size()][2];
            pointsB = new double[inlierPairs.size()][2];
            for (i = 0; i < inlierPairs.size(); i++) {
                // Get camera pair
                currentPair = (double[]) inlierPairs.get(i);
                pointsA[i][0] = currentPair[0];
                pointsA[i][1] = currentPair[1];
                pointsB[i][0] = currentPair[2];
                pointsB[i][1] = currentPair[3];
                currentPair = null;
            }

            // Fits a frame-to-reference homography on the inliers; a failed fit rejects the
            // hypothesis.
            if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(pointsA, pointsB,
                    h3x3, matrixA, vectorB, vectorH, scratch))
                return abort(217);

            double[][] projectedPairs = new double[pointsA.length][2];
            com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, pointsA, projectedPairs);
            // Kept as maximumRMSError for the acceptance checks in step 1c.
            maximumRMSError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs, pointsB);
            projectedPairs = null;
            pointsA = null;
            pointsB = null;

            // Is the homography too close to identity matrix (two frames are very similar)?
            homographyNearIdentity = com.dalrivio.transformations.TransformationUtils.isNearIdentity(h3x3, referenceWidth, referenceHeight);

            // *** STEP 1b) If the homography is too close to identity matrix, skip first distortion calc
            //              otherwise try to get distortion model

            pointsA = new double[starPairs.size()][2];
            pointsB = new double[starPairs.size()][2];
            // Model 1 is fitted to every input pair, not only to the inliers just found.
            for (j = 0; j < starPairs.size(); j++) {
                // Get camera pair
                currentPair = (double[]) starPairs.get(j);

                pointsA[j][0] = currentPair[0];
                pointsA[j][1] = currentPair[1];
                pointsB[j][0] = currentPair[2];
                pointsB[j][1] = currentPair[3];

                currentPair = null;
            }

            // Calculate distortion model if it appears possible
            double[][] currentRadialModel = new double[3][];
            // These values stand until a DDC RANSAC succeeds. A count of -1 always loses the
            // comparison in step 1c, because the no-model pass keeps at least five pairs.
            double preceedingDDCRMSError= 99999.0;
            int preceedingNumberOfInliers = -1;
            // Near identity, no fit is run. Identity coefficients go in for both sides with the
            // failure RMS in slot [2][0], and the model path is marked disabled.
            if (homographyNearIdentity) {
                currentRadialModel[0] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort;
                currentRadialModel[1] = com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.identityCoeffsShort;
                currentRadialModel[2] = new double[1];
                currentRadialModel[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;
                ddcDisabledAtStart = true;
            } else {
                // Builds the model 1 fit as a FutureTask, runs it on the executor and reads the
                // result array back with get.
                java.util.concurrent.FutureTask<double[][]> distortionFitter = radialModelFit(1, pointsA, pointsB);

                executor.execute(distortionFitter);

                try {
                    currentRadialModel = distortionFitter.get();
                } catch (InterruptedException | CancellationException e) {
                    return abort(344);
                } catch (java.util.concurrent.ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasOneNew"));
                    return abort(347);
                }

                distortionFitter = null;

                // An interrupt seen after the fit rejects the hypothesis.
                if (Thread.currentThread().isInterrupted())
                    return abort(355);

                // Did the distortion model fail?
                if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                    ddcDisabledAtStart = true; // No distortion model
                    ransacTask = null;
                } else {
                    // New ransac on the distortion model corrected coordinates
                    ddcDisabledAtStart = false;

                    pointsA = null;
                    pointsB = null;

                    // The second RANSAC scores the pairs corrected by the fitted model, using the
                    // DDC tolerance. Its inliers keep their input coordinates.
                    java.util.concurrent.Callable<ArrayList> newransacTask = ransac(starPairs, currentRadialModel, ddcRmsFactor);
                    ransacTask = null;
                    java.util.concurrent.Future<?> newfuture = executor.submit(newransacTask);

                    try {
                        inlierPairs = (ArrayList) newfuture.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(389);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RemoveOutliersWithRANSACWorker"));
                        return abort(392);
                    }

                    newfuture = null;

                    // A null result, or fewer than five DDC inliers, disables the model path for
                    // step 1c.
                    if (inlierPairs == null) {
                        currentRadialModel = null;
                        ddcDisabledAtStart = true;
                    } else if (inlierPairs.size() < 5) {
                        currentRadialModel = null;
                        ddcDisabledAtStart = true;
                    }

                    // An interrupt here ends the run with plain null instead of the three-null
                    // array.
                    if (Thread.currentThread().isInterrupted())
                        return null;

                    // Determine second RMS error including the distortion model
                    if (!ddcDisabledAtStart) {
                        // This inlier count is the one compared with the no-model count in step
                        // 1c.
                        preceedingNumberOfInliers = inlierPairs.size();
                        pointsA = new double[inlierPairs.size()][2];
                        pointsB = new double[inlierPairs.size()][2];
                        for (p = 0; p < inlierPairs.size(); p++) {
                            // Get camera pair
                            currentPair = (double[]) inlierPairs.get(p);
                            pointsA[p][0] = currentPair[0];
                            pointsA[p][1] = currentPair[1];
                            pointsB[p][0] = currentPair[2];
                            pointsB[p][1] = currentPair[3];
                            currentPair = null;
                        }

                        // Apply the radial model to the frame points
                        undistortedA = new double[pointsA.length][2];
                        // Each side is mapped by its own model, [0] for frame points and [1] for
                        // reference points, before the homography is refitted.
                        com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[0], pointsA, undistortedA);

                        pointsA = null;
                        // Apply the radial model to the reference points
                        undistortedB = new double[pointsB.length][2];
                        com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[1], pointsB, undistortedB);

                        pointsB = null;
                        if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(undistortedA, undistortedB,
                                h3x3, matrixA, vectorB, vectorH, scratch))
                            return abort(385);

                        double[][] projectedPairs_2 = new double[undistortedA.length][2];
                        com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, undistortedA, projectedPairs_2);
                        undistortedA = null;
                        preceedingDDCRMSError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_2, undistortedB);
                        projectedPairs_2 = null;
                        undistortedB = null;
                    }
                }
                currentRadialModel = null;
            }

            // STEP 1c) determine which model to use for preliminary inlier detection
            //          one using simple model (ddc) or one without distortion (ransac std).

            // Use the distortion model only if it keeps at least as many inliers
            if (!homographyNearIdentity && !ddcDisabledAtStart && (preceedingNumberOfInliers >= preliminarySeedPairs.size())) {
                log += consoleStartString + "no DDC performing RANSAC # " + starPairs.size() + " pairs" + System.lineSeparator() +
                        consoleStartString + "no DDC      after RANSAC # " + preliminarySeedPairs.size() + " pairs with RMS " +
                        AstroPixelProcessor.rmsFormat.format(maximumRMSError) + System.lineSeparator() +
                        consoleStartString + "   DDC performing RANSAC # " + starPairs.size() + " pairs" + System.lineSeparator() +
                        consoleStartString + "   DDC      after RANSAC # " + preceedingNumberOfInliers + " pairs with RMS " +
                        AstroPixelProcessor.rmsFormat.format(preceedingDDCRMSError) + System.lineSeparator();
                log += consoleStartString + "choosing UndistortionModelOne" + System.lineSeparator();
                undistortionModel = "UndistortionModelOne"; // Model one to get started
                // The working list becomes the DDC RANSAC inliers.
                starPairs = inlierPairs;
            } else {
                // Preliminary inliers using homography without distortion model
                if (((preliminarySeedPairs.size() < 0.5 * starPairs.size()) || (preliminarySeedPairs.size() < 10)) && (maximumRMSError > 1.0))
                    return abort(494);
                log += consoleStartString + "no DDC performing RANSAC # " + starPairs.size() + " pairs" + System.lineSeparator() +
                        consoleStartString + "no DDC      after RANSAC # " + preliminarySeedPairs.size() + " pairs with RMS " +
                        AstroPixelProcessor.rmsFormat.format(maximumRMSError) + System.lineSeparator() +
                        consoleStartString + "Is homography nearly identity matrix: " + homographyNearIdentity + System.lineSeparator() +
                        consoleStartString + "DCC disabled at startup: " + ddcDisabledAtStart + System.lineSeparator();
                log += consoleStartString + "choosing noUndistortionModel" + System.lineSeparator();
                undistortionModel = "noUndistortionModel";
                starPairs = preliminarySeedPairs;
            }

            inlierPairs = null;
        } else {
            // Without DDC, step 1 is a single RANSAC with rmsFactor, and it must keep five or more
            // pairs.
            log += consoleStartString + "no DDC performing RANSAC on # " + starPairs.size() + " pairs" + System.lineSeparator();
            java.util.concurrent.Callable<ArrayList> ransacTask = ransac(starPairs, null, rmsFactor);
            java.util.concurrent.Future<?> future = executor.submit(ransacTask);

            try {
                // The inliers are now coordinate matched pairs with no distortion (same image reference frame)
                preliminarySeedPairs = (ArrayList) future.get();
            } catch (InterruptedException | CancellationException e) {
                return abort(529);
            } catch (java.util.concurrent.ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("RemoveOutliersWithRANSACWorker"));
                return abort(532);
            }

            future = null;

            if (preliminarySeedPairs == null)
                return abort(538);

            if (preliminarySeedPairs.size() < 5)
                return abort(543);

            if (Thread.currentThread().isInterrupted())
                return abort(547);

            log += consoleStartString + "no DDC after RANSAC # " + preliminarySeedPairs.size() + " pairs" + System.lineSeparator();
            // The working list becomes the pruned seeds.
            starPairs = preliminarySeedPairs;
        }

        // STEP 2) Start up iteration and invoke RANSAC in seperate thread
        // NOTE: Build upon previous ransac result and distortion model
        int outerProcessingLoopController = 1;

        ArrayList goodPairsCoordinateMatch;
        ArrayList inliersPrior = null;
        double[][] currentRadialModel = null;

        // Each flag records that its model failed, either at fit time or as a failed round. A set
        // flag blocks moving up to that model again.
        boolean modelOne = false, modelTwo = false, modelThree = false, modelFour = false, modelFive = false;

        // Rows of {raw x, raw y, mapped x, mapped y} for every star, refilled each round. They
        // link positions in the mapped space back to the stars' own coordinates, and matchPairs
        // reads them.
        double[][] scratchForMappedB = new double[sourceStars.length][4];
        double[][] scratchForMappedAStored = new double[targetStars.length][4];

        // BUILD UP ROUNDS LOOP STARTS HERE - 1 to infinity times
        while (outerProcessingLoopController != 0) {
            // On every run, starPairs is from the previous RANSAC
            ArrayList previousStarPairs = new ArrayList();
            // Shallow copy of the list at round start. Restoring it after a failed round drops the
            // pairs added in that round.
            for (int w = 0; w < starPairs.size(); w++) {
                currentPair = (double[]) starPairs.get(w); // Get camera pair
                previousStarPairs.add(currentPair);
                currentPair = null;
            }

            // Remember the state of the previous round
            double[][] previousRadialModelHere = com.dalrivio.algebra.MatrixUtils2.copyDoubleArray2D(currentRadialModel);
            String previousUndistModelHere = undistortionModel;
            // RMS from the previous round, or -1 on the first round.
            double previousMediumRMSError = rmsError;

            if (Thread.currentThread().isInterrupted()) {
                return abort(636);
            }

            // Split the current pairs into frame and reference coordinates
            pointsA = new double[starPairs.size()][2];
            pointsB = new double[starPairs.size()][2];

            for (k = 0; k < starPairs.size(); k++) {
                // Get camera pair
                currentPair = (double[]) starPairs.get(k);
                pointsA[k][0] = currentPair[0];
                pointsA[k][1] = currentPair[1];
                pointsB[k][0] = currentPair[2];
                pointsB[k][1] = currentPair[3];
                currentPair = null;
            }

            // New two-dimensional tree, filled below with the mapped reference stars.
            inlierTracker = new com.dalrivio.tools.KdTree(2);

            // Work buffers for findNearest. nearestStarOut receives the star found in row 0 and
            // its distance at [1][0].
            double[] nearestPointA = new double[2];
            double[] nearestPointB = new double[2];
            ArrayList nearestStarCache = new ArrayList(8);
            double[][] nearestStarCandidates = new double[2][2];
            double[][] nearestStarOut = new double[2][2];

            // Cleared so that, without a model, RANSAC and the later checks receive a null model.
            currentRadialModel = null;

            if (ddcEnabled) {
                // Invoke a distortion model and if it fails redo loop
                if (undistortionModel == "noUndistortionModel") {
                } else if (undistortionModel == "UndistortionModelOne") {
                    // Each model branch fits to this round's pairs. On failure it drops to the
                    // next simpler model, sets the failed model's flag and restarts the round with
                    // the pairs unchanged.
                    java.util.concurrent.FutureTask<double[][]> distortionFitterModelOne =
                            radialModelFit(1, pointsA, pointsB);

                    executor.execute(distortionFitterModelOne);

                    try {
                        currentRadialModel = distortionFitterModelOne.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(675);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasOne"));
                        return abort(678);
                    }

                    distortionFitterModelOne = null;

                    // A model 1 failure drops to no model, and modelOne then blocks any later step
                    // back up to model 1.
                    if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                        undistortionModel = "noUndistortionModel";
                        modelOne = true;
                        log += consoleStartString + "limiting hypothesis using no DDC" + System.lineSeparator();
                        continue;
                    }
                } else if (undistortionModel == "UndistortionModelTwo") {
                    java.util.concurrent.FutureTask<double[][]> distortionFitterModelTwo =
                            radialModelFit(2, pointsA, pointsB);

                    executor.execute(distortionFitterModelTwo);

                    try {
                        currentRadialModel = distortionFitterModelTwo.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(709);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasTwo"));
                        return abort(712);
                    }

                    distortionFitterModelTwo = null;

                    if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                        undistortionModel = "UndistortionModelOne";
                        modelTwo = true;
                        log += consoleStartString + "limiting hypothesis using DDC model 1" + System.lineSeparator();
                        continue;
                    }
                } else if (undistortionModel == "UndistortionModelThree") {
                    java.util.concurrent.FutureTask<double[][]> distortionFitterModelThree =
                            radialModelFit(3, pointsA, pointsB);

                    executor.execute(distortionFitterModelThree);

                    try {
                        currentRadialModel = distortionFitterModelThree.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(743);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasThree"));
                        return abort(746);
                    }

                    distortionFitterModelThree = null;

                    if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                        undistortionModel = "UndistortionModelTwo";
                        modelThree = true;
                        log += consoleStartString + "limiting hypothesis using DDC model 2" + System.lineSeparator();
                        continue;
                    }
                } else if (undistortionModel == "UndistortionModelFour") {
                    java.util.concurrent.FutureTask<double[][]> distortionFitterModelFour =
                            radialModelFit(4, pointsA, pointsB);

                    executor.execute(distortionFitterModelFour);

                    try {
                        currentRadialModel = distortionFitterModelFour.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(777);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasFour"));
                        return abort(780);
                    }

                    distortionFitterModelFour = null;

                    if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                        undistortionModel = "UndistortionModelThree";
                        modelFour = true;
                        log += consoleStartString + "limiting hypothesis using DDC model 3" + System.lineSeparator();
                        continue;
                    }
                } else if (undistortionModel == "UndistortionModelFive") {
                    // Last resort
                    java.util.concurrent.FutureTask<double[][]> distortionFitterModelFive =
                            radialModelFit(5, pointsA, pointsB);

                    executor.execute(distortionFitterModelFive);

                    try {
                        currentRadialModel = distortionFitterModelFive.get();
                    } catch (InterruptedException | CancellationException e) {
                        return abort(811);
                    } catch (java.util.concurrent.ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("RadialModelTwoCamerasFive"));
                        return abort(814);
                    }

                    distortionFitterModelFive = null;

                    if (currentRadialModel[2][0] == RadialDistortionMath.unstableComplexRegressionRMS) {
                        undistortionModel = "UndistortionModelFour";
                        modelFive = true;
                        log += consoleStartString + "limiting hypothesis using DDC model 4" + System.lineSeparator();
                        continue;
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    return abort(836);
                }

                // *** STEP RINGSTAR) Projections to undistorted frame and to Homography model ***
                if (!Objects.equals(undistortionModel, "noUndistortionModel")) {
                    // ***  REFERENCE IMAGE REFERENCED RINGSTAR PROJECTION ***
                    undistortedA = new double[sourceStars.length][2];
                    for (k = 0; k < sourceStars.length; k++) {
                        undistortedA[k][0] = sourceStars[k][1];
                        undistortedA[k][1] = sourceStars[k][2];
                    }
                    undistortedB = new double[undistortedA.length][2];
                    // Reference-side stars are mapped with model [1], the model applied to pair
                    // columns 2 and 3.
                    com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[1], undistortedA, undistortedB);
                    undistortedA = null;

                    for (k = 0; k < sourceStars.length; k++) {
                        scratchForMappedB[k][0] = sourceStars[k][1];
                        scratchForMappedB[k][1] = sourceStars[k][2];
                        scratchForMappedB[k][2] = undistortedB[k][0];
                        scratchForMappedB[k][3] = undistortedB[k][1];
                    }

                    // The tree indexes mapped positions, so nearest-star distances are measured in
                    // the corrected space.
                    inlierTracker.build(undistortedB);
                    undistortedB = null;

                    // *** PROJECTS FRAME REFERENCED RINGSTAR PROJECTION ***
                    undistortedA = new double[targetStars.length][2];
                    for (k = 0; k < targetStars.length; k++) {
                        undistortedA[k][0] = targetStars[k][1];
                        undistortedA[k][1] = targetStars[k][2];
                    }
                    undistortedB = new double[undistortedA.length][2];
                    // Frame-side stars are mapped with model [0].
                    com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[0], undistortedA, undistortedB);
                    undistortedA = null;

                    for (k = 0; k < targetStars.length; k++) {
                        scratchForMappedAStored[k][0] = targetStars[k][1];
                        scratchForMappedAStored[k][1] = targetStars[k][2];
                        scratchForMappedAStored[k][2] = undistortedB[k][0];
                        scratchForMappedAStored[k][3] = undistortedB[k][1];
                    }
                    undistortedB = null;

                    // STEP 4) Compute homography/error using matched points, in new distorted coordinates P'
                    undistortedA = new double[pointsA.length][2];
                    com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[0], pointsA, undistortedA);
                    undistortedB = new double[pointsA.length][2];
                    com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[1], pointsB, undistortedB);

                    if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(undistortedA, undistortedB,
                            h3x3, matrixA, vectorB, vectorH, scratch))
                        return abort(748);

                    // Determine initial RMS error of this round
                    if (previousMediumRMSError == -1) {
                        double[][] projectedPairs_3 = new double[undistortedA.length][2];
                        com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, undistortedA, projectedPairs_3);
                        previousMediumRMSError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_3, undistortedB);
                        projectedPairs_3 = null;
                        log += consoleStartString + "initial RMS " + AstroPixelProcessor.initialRmsFormat.format(previousMediumRMSError) +
                                " on " + pointsA.length + " star pairs" + System.lineSeparator();
                    }

                    undistortedA = null;
                    undistortedB = null;
                } else {
                    // No distortion model. Standard approach
                    // *** REFERENCE IMAGE PROJECTION ***
                    undistortedB = new double[sourceStars.length][2];

                    // Without a model the mapped columns repeat the raw ones, so the same search
                    // and matchPairs code works unchanged.
                    for (k = 0; k < sourceStars.length; k++) {
                        scratchForMappedB[k][0] = sourceStars[k][1];
                        scratchForMappedB[k][1] = sourceStars[k][2];
                        scratchForMappedB[k][2] = sourceStars[k][1];
                        scratchForMappedB[k][3] = sourceStars[k][2];
                        undistortedB[k][0] = sourceStars[k][1];
                        undistortedB[k][1] = sourceStars[k][2];
                    }

                    inlierTracker.build(undistortedB);
                    undistortedB = null;

                    for (k = 0; k < targetStars.length; k++) {
                        scratchForMappedAStored[k][0] = targetStars[k][1];
                        scratchForMappedAStored[k][1] = targetStars[k][2];
                        scratchForMappedAStored[k][2] = targetStars[k][1];
                        scratchForMappedAStored[k][3] = targetStars[k][2];
                    }

                    // A failed homography fit rejects the hypothesis.
                    if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(pointsA, pointsB,
                            h3x3, matrixA, vectorB, vectorH, scratch))
                        return abort(809);

                    if (Thread.currentThread().isInterrupted())
                        return null;

                    // Determine initial RMS error of this round
                    if (previousMediumRMSError == -1) {
                        double[][] projectedPairs_4 = new double[pointsA.length][2];
                        com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, pointsA, projectedPairs_4);
                        previousMediumRMSError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_4, pointsB);
                        projectedPairs_4 = null;
                        log += consoleStartString + "initial RMS " + AstroPixelProcessor.initialRmsFormat.format(previousMediumRMSError) +
                                " on " + pointsA.length + " star pairs" + System.lineSeparator();
                    }
                }
            } else {
                // Distortion correction is disabled
                // *** REFERENCE IMAGE PROJECTION ***
                undistortedB = new double[sourceStars.length][2];

                for (k = 0; k < sourceStars.length; k++) {
                    scratchForMappedB[k][0] = sourceStars[k][1];
                    scratchForMappedB[k][1] = sourceStars[k][2];
                    scratchForMappedB[k][2] = sourceStars[k][1];
                    scratchForMappedB[k][3] = sourceStars[k][2];
                    undistortedB[k][0] = sourceStars[k][1];
                    undistortedB[k][1] = sourceStars[k][2];
                }

                inlierTracker.build(undistortedB);
                undistortedB = null;

                for (k = 0; k < targetStars.length; k++) {
                    scratchForMappedAStored[k][0] = targetStars[k][1];
                    scratchForMappedAStored[k][1] = targetStars[k][2];
                    scratchForMappedAStored[k][2] = targetStars[k][1];
                    scratchForMappedAStored[k][3] = targetStars[k][2];
                }

                if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(pointsA, pointsB,
                        h3x3, matrixA, vectorB, vectorH, scratch))
                    return abort(872);

                if (Thread.currentThread().isInterrupted())
                    return null;

                // Determine initial RMS error of this round
                if (previousMediumRMSError == -1) {
                    double[][] projectedPairs_5 = new double[pointsA.length][2];
                    com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, pointsA, projectedPairs_5);
                    previousMediumRMSError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_5, pointsB);
                    projectedPairs_5 = null;
                    log += consoleStartString + "initial RMS " + AstroPixelProcessor.initialRmsFormat.format(previousMediumRMSError) +
                            " on " + pointsA.length + " star pairs" + System.lineSeparator();
                }
            }

            if (Thread.currentThread().isInterrupted())
                return null;

            // *** OUTLIER REMOVED RINGSTAR PROJECTION ***
            // Collect the projected frame stars that are not yet part of a pair
            goodPairsCoordinateMatch = new ArrayList();
            // A frame star counts as paired only when its raw coordinates exactly equal the frame
            // coordinates of some pair. All other frame stars, in mapped coordinates, become
            // search candidates. Cost is frame stars times pairs.
            for (p = 0; p < targetStars.length; p++) {
                boolean matchFound = false;
                for (k = 0; k < pointsA.length; k++) {
                    if ((scratchForMappedAStored[p][0] == pointsA[k][0]) &&
                            (scratchForMappedAStored[p][1] == pointsA[k][1])) {
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    midStars = new double[2];
                    midStars[0] = scratchForMappedAStored[p][2];
                    midStars[1] = scratchForMappedAStored[p][3];
                    goodPairsCoordinateMatch.add(midStars);
                    midStars = null;
                }
            }
            // The pair coordinate arrays are no longer needed once the candidate list is built.
            pointsA = null;
            pointsB = null;

            if (Thread.currentThread().isInterrupted())
                return null;

            // CALCULATE MAXIMUM STAR TOLERANCE BASED ON IMAGE AREA
            double minY, maxY, minX, maxX;

            // Extent of the reference coordinates of the current pairs. The start values let the
            // first pair set both bounds.
            maxX = 0.0;
            maxY = 0.0;
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;

            for (int c = 0; c < starPairs.size(); c++) {
                currentPair = (double[]) starPairs.get(c);
                if (currentPair[2] > maxX)
                    maxX = currentPair[2];
                if (currentPair[2] < minX)
                    minX = currentPair[2];
                if (currentPair[3] > maxY)
                    maxY = currentPair[3];
                if (currentPair[3] < minY)
                    minY = currentPair[3];
                currentPair = null;
            }
            // Half of the wider extent is used as the radius of a circle. Example: pairs spanning
            // 2000 by 1000 pixels give radius 1000 and an area of π·10^6, about 3.14 million.
            double imgRadius = 0.5 * (maxX - minX);
            double imgHeightRadius = 0.5 * (maxY - minY);
            double piSquared;

            if (imgRadius >= imgHeightRadius) {
                piSquared = Math.PI * imgRadius * imgRadius;
            } else {
                piSquared = Math.PI * imgHeightRadius * imgHeightRadius;
            }

            double newStarTolerance;

            // The tolerance is sqrt(factor × area / (4 × pairs)). With an area of 3.14 million,
            // factor 1 and 100 pairs it is sqrt(7854), about 88.6. Under a model it is floored at
            // half of baseTolerance, and in both branches at 1.0.
            if (!this.undistortionModel.equals("noUndistortionModel")) {
                newStarTolerance = Math.sqrt((rmsFactor * piSquared) / (4 * starPairs.size()));
                if (newStarTolerance < 0.5 * baseTolerance) {
                    newStarTolerance = 0.5 * baseTolerance;
                }
                if (newStarTolerance < 1.0 ) {
                    newStarTolerance = 1.0;
                }
            } else {
                newStarTolerance = Math.sqrt((ddcRmsFactor * piSquared) / (4 * starPairs.size()));
                if (newStarTolerance < 1.0 ) {
                    newStarTolerance = 1.0;
                }
            }

            // The search radius may grow only up to this bound, which here equals the tolerance.
            maxDistance = 1.0 * newStarTolerance;
            // At most one eighth of the pairs may join per round, with a minimum of 1. Example:
            // 100 pairs allow 12 additions.
            int minimumPairs = starPairs.size() / 8;

            if (minimumPairs < 1)
                minimumPairs = 1;

            // Grow the search radius until enough new pairs are found or the tolerance is exceeded
            k = 0;
            medium = 0.0;
            // The radius grows by 0.05 per step, starting at 0.05. A tolerance of 3.0 therefore
            // allows about 60 searches.
            double mediumInc = 0.05;
            setupOne = true;

            while (setupOne) {
                medium += mediumInc;
                // Each step rebuilds the candidate set at the new radius, so candidates found at
                // smaller radii are found again rather than carried over.
                sortedCandidates = new TreeSet(pairComparator);
                for (int n2 = 0; n2 < goodPairsCoordinateMatch.size(); n2++) {
                    double[] starOutside = (double[]) goodPairsCoordinateMatch.get(n2);
                    // Projects the mapped frame star with the current homography. Candidates
                    // landing on or beyond the reference border are skipped.
                    com.dalrivio.transformations.HomographyEstimator.projectPoint(h3x3, starOutside, projectedPoint);

                    if ((projectedPoint[0] > 0.0) && (projectedPoint[0] < referenceWidth - 1) &&
                            (projectedPoint[1] > 0.0) && (projectedPoint[1] < referenceHeight - 1)) {
                        // Looks for the nearest mapped reference star within the current radius.
                        if (inlierTracker.findNearest(projectedPoint, medium, nearestPointA, nearestPointB, nearestStarCache, nearestStarCandidates, nearestStarOut)) {
                            // A candidate row holds the mapped frame position, the mapped
                            // reference position and their distance. matchPairs later turns both
                            // positions back into raw coordinates.
                            currentPair = new double[5];
                            currentPair[0] = starOutside[0]; // x of the unpaired frame star
                            currentPair[1] = starOutside[1]; // y of the unpaired frame star
                            currentPair[2] = nearestStarOut[0][0]; // x
                            currentPair[3] = nearestStarOut[0][1]; // y
                            currentPair[4] = nearestStarOut[1][0]; // distance
                            sortedCandidates.add(currentPair);
                            currentPair = null;
                        }
                    }
                    starOutside = null;
                }
                // InlierSelector reduces the candidates, and only the reduced list counts in the
                // stop test.
                inliersPrior = InlierSelector.select(sortedCandidates);
                sortedCandidates = null;

                if (Thread.currentThread().isInterrupted())
                    return null;

                // Stops once more than minimumPairs candidates survive while the radius is under
                // the tolerance, or once the radius passes maxDistance. Example: minimumPairs 12
                // needs 13 candidates. If the radius runs out, the small list is kept as it is.
                if (((medium < newStarTolerance) && (inliersPrior.size() > minimumPairs)) | (medium > maxDistance)) {
                    k = minimumPairs;
                    setupOne = false;
                } else
                    inliersPrior = null;
            }

            if (Thread.currentThread().isInterrupted())
                return null;

            goodPairsCoordinateMatch = null;
            inlierTracker = null;

            if (inliersPrior == null) {
                referenceFrame[0] = null;
                referenceFrame[1] = null;
                referenceFrame[2] = null;
                return referenceFrame;
            }

            if (Thread.currentThread().isInterrupted())
                return null;

            // Sort best pairs by matching distance error
            Collections.sort(inliersPrior, new PairScoreComparator(this));

            // Use up to minimumPairs new pairs but no more
            p = k;

            // p caps the additions at the number of candidates available. Example: 12 allowed but
            // 7 found adds 7.
            if (inliersPrior.size() < p)
                p = inliersPrior.size();
            // q is the pair count before this round's additions; every check after RANSAC compares
            // against it.
            q = starPairs.size();

            if (Thread.currentThread().isInterrupted())
                return null;

            // Turns the candidates' mapped positions back into raw frame and reference
            // coordinates, keeping the sorted order. The best-scored candidates are therefore the
            // ones added first.
            ArrayList mappedStars = matchPairs(inliersPrior, scratchForMappedAStored, scratchForMappedB);

            for (n = 0; n < p; n++) {
                currentPair = (double[]) mappedStars.get(n);
                starPairs.add(currentPair);
                currentPair = null;
            }

            // STEP 3) Run RANSAC on new image pairs
            // RANSAC and distortion model fit on new image pairs

            double currentRansacTolerance = rmsFactor;
            if (!undistortionModel.equals("noUndistortionModel")) {
                currentRansacTolerance = ddcRmsFactor;
            }
            java.util.concurrent.Callable<ArrayList> mainRansac = ransac(starPairs, currentRadialModel, currentRansacTolerance);
            java.util.concurrent.Future<?> aFuture = executor.submit(mainRansac);
            mainRansac = null;

            try {
                // Now holds the RANSAC survivors of the grown list, or null.
                starPairs = (ArrayList) aFuture.get();
            } catch (InterruptedException | CancellationException e) {
                return abort(1570);
            } catch (java.util.concurrent.ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "RemoveOutliersWithRANSACWorker");
                return abort(1573);
            }

            aFuture = null;

            if (Thread.currentThread().isInterrupted())
                return null;

            // A null RANSAC result steps down to the next simpler model and restores the pre-round
            // pairs. Model One retries itself on the restored pairs, and the no-model case aborts.
            if (starPairs == null) {
                // Try again with a simpler model
                if (undistortionModel.equals("UndistortionModelFive")) {
                    undistortionModel = "UndistortionModelFour";
                    modelFive = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelFour")) {
                    undistortionModel = "UndistortionModelThree";
                    modelFour = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelThree")) {
                    undistortionModel = "UndistortionModelTwo";
                    modelThree = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelTwo")) {
                    undistortionModel = "UndistortionModelOne";
                    modelTwo = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelOne")) {
                    undistortionModel = "UndistortionModelOne";
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else {
                    return abort(1346);
                }
            }

            if (Thread.currentThread().isInterrupted())
                return null;

            // Fewer than 5 surviving pairs is handled the same way as a null result, except that
            // Model One retries on the pairs RANSAC kept.
            if (starPairs.size() < 5) {
                // Try again with a simpler model
                if (undistortionModel.equals("UndistortionModelFive")) {
                    undistortionModel = "UndistortionModelFour";
                    modelFive = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelFour")) {
                    undistortionModel = "UndistortionModelThree";
                    modelFour = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelThree")) {
                    undistortionModel = "UndistortionModelTwo";
                    modelThree = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelTwo")) {
                    undistortionModel = "UndistortionModelOne";
                    modelTwo = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelOne")) {
                    undistortionModel = "UndistortionModelOne";
                    outerProcessingLoopController = 1;
                    continue;
                } else {
                    return abort(1409);
                }
            }

            if (Thread.currentThread().isInterrupted())
                return null;

            // Check for valid match outcome
            if (ddcEnabled && (!undistortionModel.equals("noUndistortionModel"))) {
                // Project pairs with the distortion model and calculate RMS error
                pointsA = new double[starPairs.size()][2];
                pointsB = new double[starPairs.size()][2];

                for (n = 0; n < starPairs.size(); n++) {
                    // Get camera pair
                    currentPair = (double[]) starPairs.get(n);
                    pointsA[n][0] = currentPair[0];
                    pointsA[n][1] = currentPair[1];
                    pointsB[n][0] = currentPair[2];
                    pointsB[n][1] = currentPair[3];
                    currentPair = null;
                }

                undistortedA = new double[pointsA.length][2];
                undistortedB = new double[pointsA.length][2];

                com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[0], pointsA, undistortedA);
                pointsA = null;
                com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath.distortPointGrid(currentRadialModel[1], pointsB, undistortedB);
                pointsB = null;

                if (Thread.currentThread().isInterrupted())
                    return null;

                if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(undistortedA, undistortedB,
                        h3x3, matrixA, vectorB, vectorH, scratch)) {
                    return abort(1338);
                }
                double[][] projectedPairs_6 = new double[undistortedA.length][2];
                com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, undistortedA, projectedPairs_6);
                rmsError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_6, undistortedB);
                projectedPairs_6 = null;
                undistortedA = null;
                undistortedB = null;
            } else {
                // Distortion correction disabled (or removed for this particular run)
                pointsA = new double[starPairs.size()][2];
                pointsB = new double[starPairs.size()][2];
                for (n = 0; n < starPairs.size(); n++) {
                    // Get camera pair
                    currentPair = (double[]) starPairs.get(n);
                    pointsA[n][0] = currentPair[0];
                    pointsA[n][1] = currentPair[1];
                    pointsB[n][0] = currentPair[2];
                    pointsB[n][1] = currentPair[3];
                    currentPair = null;
                }

                if (!com.dalrivio.transformations.HomographyEstimator.estimateHomography(pointsA, pointsB,
                        h3x3, matrixA, vectorB, vectorH, scratch)) {
                    return abort(1338);
                }
                if (Thread.currentThread().isInterrupted())
                    return null;
                double[][] projectedPairs_7 = new double[pointsA.length][2];
                com.dalrivio.transformations.HomographyEstimator.projectPointsMatrix(h3x3, pointsA, projectedPairs_7);
                pointsA = null;
                rmsError = com.dalrivio.transformations.TransformationUtils.computeRmsErrorPairs(projectedPairs_7, pointsB);
                projectedPairs_7 = null;
                pointsB = null;
            }
            int numberOfPairs = starPairs.size();

            log += consoleStartString + "number of pairs after RANSAC: " +
                    AstroPixelProcessor.countFormat.format(numberOfPairs) + " - RMS " +
                    AstroPixelProcessor.rmsFormat.format(rmsError) + " - " + undistortionModel + System.lineSeparator();

            if (Thread.currentThread().isInterrupted())
                return null;

            // Provisional result. The assessment below replaces it when the round gains no pairs.
            referenceFrame[0] = starPairs;
            referenceFrame[1] = undistortionModel; // Return the model used
            referenceFrame[2] = currentRadialModel;

            // Failed RANSAC - use previous version of pairing
            if (0.75 * q > numberOfPairs) {
                // Try again with a simpler model
                if (undistortionModel.equals("UndistortionModelFive")) {
                    undistortionModel = "UndistortionModelFour";
                    modelFive = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelFour")) {
                    undistortionModel = "UndistortionModelThree";
                    modelFour = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelThree")) {
                    undistortionModel = "UndistortionModelTwo";
                    modelThree = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelTwo")) {
                    undistortionModel = "UndistortionModelOne";
                    modelTwo = true;
                    starPairs = previousStarPairs;
                    outerProcessingLoopController = 1;
                    continue;
                } else if (undistortionModel.equals("UndistortionModelOne")) {
                    undistortionModel = "UndistortionModelOne";
                    outerProcessingLoopController = 1;
                    continue;
                } else {
                    return abort(1768);
                }
            }

            // No pairs were gained in this round: assess the result
            if (q >= numberOfPairs) {
                // RMS ceiling: baseTolerance/4, floored at 2.0 for model 1, 1.5 for model 2 and
                // 1.0 otherwise. Example: baseTolerance 6 gives 1.5, which model 1 raises to 2.0.
                double newMaximumRMSError = baseTolerance / 4.0;

                if (undistortionModel.equals("UndistortionModelOne") && (newMaximumRMSError < 2.0)) {
                    newMaximumRMSError = 2.0;
                } else if (undistortionModel.equals("UndistortionModelTwo") && (newMaximumRMSError < 1.5)) {
                    newMaximumRMSError = 1.5;
                } else {
                    if (newMaximumRMSError < 1.0)
                        newMaximumRMSError = 1.0;
                }

                // RMS too high with a distortion model: hypothesis rejected
                if ((rmsError > newMaximumRMSError) && !undistortionModel.equals("noUndistortionModel")) {
                    return abort(1785);
                }

                // Set up returns which provide outcome of hypothesis
                // Preliminary best result prior to RANSAC
                referenceFrame[0] = previousStarPairs;
                referenceFrame[1] = previousUndistModelHere;
                referenceFrame[2] = previousRadialModelHere;

                if (ddcEnabled) {
                    if (Thread.currentThread().isInterrupted())
                        return null;

                    // Decide on a model to run next iteration of outerProcessingLoopController
                    if (undistortionModel.equals("noUndistortionModel")) {
                        if (previousMediumRMSError < 0.25) { // Accept RMS and stop
                            outerProcessingLoopController = 0;
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else if (modelOne || homographyNearIdentity) { // All possible models tried
                            outerProcessingLoopController = 0; // Accept RMS and stop
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else {
                            // Moving up: the next round fits model 1 to the current survivors.
                            undistortionModel = "UndistortionModelOne";
                        }
                    } else if (undistortionModel.equals("UndistortionModelOne")) {
                        if (previousMediumRMSError < 0.30) { // Accept RMS and stop
                            outerProcessingLoopController = 0;
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else if (modelTwo || homographyNearIdentity) { // All possible models tried
                            outerProcessingLoopController = 0; // Accept RMS and stop
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else {
                            undistortionModel = "UndistortionModelTwo";
                        }
                    } else if (undistortionModel.equals("UndistortionModelTwo")) {
                        if (previousMediumRMSError < 0.35) { // Accept RMS and stop
                            outerProcessingLoopController = 0;
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else if (modelThree || homographyNearIdentity) { // All possible models tried
                            outerProcessingLoopController = 0; // Accept RMS and stop
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else {
                            undistortionModel = "UndistortionModelThree";
                        }
                    } else if (undistortionModel.equals("UndistortionModelThree")) {
                        if (previousMediumRMSError < 0.40) { // Accept RMS and stop
                            outerProcessingLoopController = 0;
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else if (modelFour || homographyNearIdentity) { // All possible models tried
                            outerProcessingLoopController = 0; // Accept RMS and stop
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else {
                            undistortionModel = "UndistortionModelFour";
                        }
                    } else if (undistortionModel.equals("UndistortionModelFour")) {
                        if (previousMediumRMSError < 0.45) { // Accept RMS and stop
                            outerProcessingLoopController = 0;
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else if (modelFive || homographyNearIdentity) { // All possible models tried
                            outerProcessingLoopController = 0; // Accept RMS and stop
                            log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                    " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                        } else {
                            undistortionModel = "UndistortionModelFive";
                        }
                    } else if (undistortionModel.equals("UndistortionModelFive")) {
                        // Model 5 is the richest model, so a no-gain round under it always ends
                        // the run.
                        outerProcessingLoopController = 0; // Nothing more we can try.
                        log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                                " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                    }
                } else {
                    // Without DDC, the first round that gains no pairs ends the run.
                    outerProcessingLoopController = 0; // No distortion correction enabled
                    log += consoleStartString + "frames " + frameName + " and reference " + referenceName +
                            " finished - number of pairs " + previousStarPairs.size() + " RMS " + AstroPixelProcessor.rmsFormat.format(previousMediumRMSError);
                }
            }
        }

        // A final result with too few pairs rejects the hypothesis even after it was accepted.
        if (((ArrayList) referenceFrame[0]).size() < minPairs)
            return abort(1702);

        ConsolePanel.writeLine(log);

        // Scratch is released once the log has been written.
        log = null;
        sortedCandidates = null;
        projectedPoint = null;
        scratchMatrix = null;
        undistortedA = null;
        undistortedB = null;
        inlierTracker = null;
        pointsA = null;
        pointsB = null;

        return referenceFrame;
    }

    // Simple brute-force linear search mapping projected pairs back to the original star coordinates
    private ArrayList matchPairs(ArrayList pairList, double[][] sourceMapByA, double[][] targetMapByA) {
        ArrayList returnElements = new ArrayList();
        for (int loopA = 0; loopA < pairList.size(); loopA++) {
            currentPair = (double[]) pairList.get(loopA);
            // For each candidate, every frame row whose mapped position equals the candidate's
            // first two values is linked to the first reference row whose mapped position equals
            // its next two. Exact equality relies on the candidate holding the same doubles stored
            // in these tables. Output rows carry raw coordinates, and the fifth slot keeps its
            // default 0.
            for (int loopSource = 0; loopSource < sourceMapByA.length; loopSource++) {
                if ((currentPair[0] == sourceMapByA[loopSource][2]) &&
                        (currentPair[1] == sourceMapByA[loopSource][3])) {
                    for (int loopTarget = 0; loopTarget < targetMapByA.length; loopTarget++) {
                        if ((currentPair[2] == targetMapByA[loopTarget][2]) &&
                                (currentPair[3] == targetMapByA[loopTarget][3])) {
                            mappedPair = new double[5];
                            mappedPair[0] = sourceMapByA[loopSource][0]; // x
                            mappedPair[1] = sourceMapByA[loopSource][1]; // y
                            mappedPair[2] = targetMapByA[loopTarget][0]; // x
                            mappedPair[3] = targetMapByA[loopTarget][1]; // y
                            returnElements.add(mappedPair);
                            mappedPair = null;
                            break;
                        }
                    }
                }
            }
            currentPair = null;
        }
        return returnElements;
    }

    /**
     * The RANSAC run over star pairs {frame x, frame y, reference x, reference y} (RansacAligner):
     * a task giving the consensus pairs in their input coordinates, or null when there is none.
     * With distortion correction on and a radial model given, the pairs are scored corrected by
     * it; projected frame stars must land inside the reference frame.
     */
    private java.util.concurrent.Callable<ArrayList> ransac(ArrayList pairs, double[][] radialModel, double tolerance) {
        // The task reads the pairs only when it runs, so the list must stay unchanged until the
        // executor reaches it. In this class each submission is awaited right away, which keeps
        // that true.
        return () -> {
            int count = pairs.size();
            // Fewer than four pairs cannot determine a homography, so the task returns no
            // consensus.
            if (count < 4) {
                return null;
            }
            double[] sourceX = new double[count], sourceY = new double[count], targetX = new double[count], targetY = new double[count];
            // Each pair's own index, handed to the aligner.
            int[] pointIds = new int[count];
            for (int i = 0; i < count; i++) {
                double[] pair = (double[]) pairs.get(i);
                sourceX[i] = pair[0];
                sourceY[i] = pair[1];
                targetX[i] = pair[2];
                targetY[i] = pair[3];
                pointIds[i] = i;
            }
            // Receives the consensus rows, from which the first five columns are copied out.
            double[][] bestInliers = new double[count][6];
            // Every work buffer is allocated fresh for each task and sized by the pair count, so
            // tasks share no arrays.
            RansacAligner aligner = new RansacAligner(count, sourceX, sourceY, targetX, targetY, ddcEnabled, radialModel, tolerance,
                    new PointNormalizer(new double[4], new double[4], new double[4], new double[4], new double[3][3], new double[3][3], new double[3][6]),
                    new double[8][8], new double[8], new double[3][3], new double[8][8], new double[8],
                    new double[4], new double[4], new double[4], new double[4],
                    new double[count], new double[count], new double[count], new double[count],
                    new double[count][6], new double[count][8], bestInliers, baseTolerance, referenceWidth, referenceHeight, new Random(), pointIds);
            // Number of consensus rows written to bestInliers; a negative value means failure.
            int inliers = aligner.runRansac();
            if (inliers < 0) {
                return null;
            }
            ArrayList consensus = new ArrayList(inliers);
            for (int i = 0; i < inliers; i++) {
                consensus.add(new double[] {bestInliers[i][0], bestInliers[i][1], bestInliers[i][2], bestInliers[i][3], bestInliers[i][4]});
            }
            return consensus;
        };
    }

    /**
     * Radial distortion model 1 to 5 (9, 10, 12, 16 and 20 parameters) fitted to the pairs of
     * frame points a and reference points b: a task giving {frame model, reference model, {RMS}},
     * the RMS 99999 when the fit failed.
     */
    private java.util.concurrent.FutureTask<double[][]> radialModelFit(int model, double[][] a, double[][] b) {
        // Copies the points into separate coordinate arrays, so later changes to a or b do not
        // reach the fit.
        int n = a.length;
        double[] ax = new double[n], ay = new double[n], bx = new double[n], by = new double[n];
        for (int i = 0; i < n; i++) {
            ax[i] = a[i][0];
            ay[i] = a[i][1];
            bx[i] = b[i][0];
            by[i] = b[i][1];
        }
        // Twelve coefficient slots for each side plus one RMS slot. The fitter writes into this
        // array, and the FutureTask returns the same array as its result.
        double[][] result = {new double[12], new double[12], new double[1]};
        PointNormalizer normalizer = new PointNormalizer(new double[n], new double[n], new double[n], new double[n], new double[3][3], new double[3][3], new double[3][6]);
        // The parameter count is looked up at model - 1, so model must be 1 to 5, and model 5
        // takes RadialModelFitter.numParam. The Jacobian has two rows per pair, one per coordinate
        // residual; for example, model 3 with 30 pairs gives 60 by 12.
        int parameters = new int[] {9, 10, 12, 16, RadialModelFitter.numParam}[model - 1];
        double[][] jacobian = new double[2 * n][parameters];
        double[] residuals = new double[2 * n];
        double[][] qr = new double[2 * n][8];
        double[] qtb = new double[2 * n];
        double[] columnNorms = new double[8];
        int[] pivots = new int[8];
        // Any model value outside 1 to 4 selects RadialModelFitter.
        Runnable fitter = switch (model) {
            case 1 -> new RadialDistortionFitter2(n, ax, ay, bx, by, frameWidth, frameHeight, referenceWidth, referenceHeight, result, normalizer,
                    new double[n], new double[n], new double[n], new double[n], jacobian, residuals, qr, qtb, columnNorms, pivots);
            case 2 -> new RadialDistortionFitter3(n, ax, ay, bx, by, frameWidth, frameHeight, referenceWidth, referenceHeight, result, normalizer,
                    new double[n], new double[n], new double[n], new double[n], jacobian, residuals, qr, qtb, columnNorms, pivots);
            case 3 -> new RadialFitTask(n, ax, ay, bx, by, frameWidth, frameHeight, referenceWidth, referenceHeight, result, normalizer,
                    new double[n], new double[n], new double[n], new double[n], jacobian, residuals, qr, qtb, columnNorms, pivots);
            case 4 -> new RadialDistortionFitter(n, ax, ay, bx, by, frameWidth, frameHeight, referenceWidth, referenceHeight, result, normalizer,
                    new double[n], new double[n], new double[n], new double[n], jacobian, residuals, qr, qtb, columnNorms, pivots);
            default -> new RadialModelFitter(n, ax, ay, bx, by, frameWidth, frameHeight, referenceWidth, referenceHeight, result, normalizer,
                    new double[n], new double[n], new double[n], new double[n], jacobian, residuals, qr, qtb, columnNorms, pivots);
        };
        // The task is not started here. The caller runs it on the executor and reads the result
        // with get.
        return new java.util.concurrent.FutureTask<>(fitter, result);
    }

    /**
     * Lets the task run on an executor. All of the work happens in computeRegistration, on
     * whichever thread calls this method.
     */
    @Override
    public Object call() {
        return computeRegistration();
    }
}
