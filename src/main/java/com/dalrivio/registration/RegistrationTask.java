/*
 * Runs registration descriptor work off the Swing event thread. Each heavy step goes to
 * AstroPixelProcessor.primaryExecutor, and this worker waits on the step's Future. When computeAll
 * is set, computeRegistration builds descriptors from scratch with
 * CreateQualityRegistrationDescriptorsTask. Otherwise it loads cached descriptor state into a
 * RegistrationDescriptorCreator and aligns frames with
 * CreateRegistrationDescriptorsOfAlignmentTask, polling the job so isAligning can report live
 * state. The fields currentTask and alignmentFuture hold whichever job is in flight, so that
 * done() can cancel it. When this worker is registered as a listener, propertyChange forwards
 * progress values to the shared progress bar.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Background worker that builds or restores registration descriptors through tasks on
 * AstroPixelProcessor.primaryExecutor and returns them from doInBackground. Every step checks
 * isCancelled() and returns null once cancelled, so a null result means cancelled, failed or an
 * unknown shapeType. Progress goes through setProgress and ends at 100 only on success.
 */
public class RegistrationTask extends SwingWorker implements PropertyChangeListener
{
    /**
     * The whole array is also passed unchanged to every submitted task and to each restoreState
     * call; only the automatic scratch path reads the count itself.
     */
    private final Object[] inputData; // inputData[0] holds the point count
    private final boolean refine;
    private final double[][] points;
    /**
     * These coordinate, key, match, weight and tolerance lists are not read here; they are handed
     * as-is to each CreateQualityRegistrationDescriptorsTask when descriptors are built from
     * scratch.
     */
    private final ArrayList sourceCoordinates;
    private final ArrayList targetCoordinates;
    private final ArrayList sourceKeys;
    private final ArrayList matchedLists;
    private final ArrayList weights;
    private final ArrayList tolerances;
    /**
     * Chooses the branch: true builds descriptors with the quality tasks, false restores them from
     * cachedResults and runs alignment instead.
     */
    private final boolean computeAll;
    /**
     * The automatic path reads slot 0 as triangle descriptors, slot 1 as quadrilaterals and slot 2
     * as pentagons; the single-shape path reads slot 0 whichever shape is requested.
     */
    private final Object[] cachedResults; // used only by the alignment path
    /**
     * Future of the descriptor-creation job now running; it is set back to null once its result is
     * taken, so done() only cancels a job that is still live.
     */
    private Future currentTask;
    /**
     * Future of the alignment job now running; it is nulled after get() for the same reason as
     * currentTask.
     */
    private Future alignmentFuture;
    private final boolean mosaicMode;
    /**
     * Only "triangles", "quadrilaterals", "pentagons" and "automatic" are handled; any other value
     * leaves the result null.
     */
    private final String shapeType;
    private final String sourceName;
    private final String targetName;
    /**
     * In automatic scratch mode, quadrilaterals are built only when the point count is strictly
     * above this value. For example, 250 points gives triangles only, and 251 adds quadrilaterals.
     */
    private static final int quadrilateralTriangleThreshold = 250;
    /**
     * Pentagons are built only above this count. Since it exceeds the quadrilateral limit, 7000
     * points yields all three shapes, while 3000 yields triangles and quadrilaterals with a
     * pentagon placeholder.
     */
    private static final int pentagonQuadrilateralThreshold = 6000;
    /**
     * Starts false. While an alignment job is polled it mirrors !creator.isComplete(), and it is
     * set to true once each job ends.
     */
    private boolean aligning;

    /**
     * Returns the flag that the worker thread writes while it waits for alignment jobs.
     */
    public boolean isAligning()
    {
        return aligning;
    }

    /**
     * Stores every argument by reference, with no copying or checks; the lists and arrays are
     * later shared with the executor tasks.
     */
    public RegistrationTask(Object[] inputData, boolean computeAll, double[][] points, ArrayList sourceCoordinates, ArrayList targetCoordinates, ArrayList sourceKeys, ArrayList matchedLists, ArrayList weights, ArrayList tolerances, Object[] cachedResults, boolean mosaicMode, String shapeType, String sourceName, String targetName, boolean refine)
    {
        this.inputData = inputData;
        this.refine = refine;
        this.computeAll = computeAll;
        this.points = points;
        this.sourceCoordinates = sourceCoordinates;
        this.targetCoordinates = targetCoordinates;
        this.sourceKeys = sourceKeys;
        this.matchedLists = matchedLists;
        this.weights = weights;
        this.tolerances = tolerances;
        this.cachedResults = cachedResults;
        this.mosaicMode = mosaicMode;
        this.shapeType = shapeType;
        this.sourceName = sourceName;
        this.targetName = targetName;
    }

    /**
     * SwingWorker sends property change events on the event dispatch thread, so the progress bar
     * is updated from the correct thread here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Reacts only to the "progress" property that setProgress fires; the new value is an
        // Integer between 0 and 100.
        if ("progress" == event.getPropertyName()) {
            int value = (Integer)event.getNewValue();
            AstroPixelProcessor.progressBar.setValue(value);
        }
    }

    /**
     * Returns the descriptor result, or null when cancelled or failed. In scratch mode that is a
     * one-slot array for a single shape or a three-slot array for automatic mode; in cached mode
     * it is the creator state chosen after alignment. Every phase is guarded by isCancelled() so
     * that cancelling from the panel stops work between steps.
     */
    protected Object[] computeRegistration()
    {
        if (isCancelled()) {
            return null;
        }
        else
        {
            // Progress 1 marks the start before any job is submitted.
            setProgress(1);
            if (computeAll)  // Compute registration from scratch, without the cache
            {
                Object[] results = null;
                // A single named shape needs only one job, so one creator and one Future are used.
                if (shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons"))
                {
                    // A new creator is made for each job, so no descriptor state leaks from one
                    // shape to another.
                    RegistrationDescriptorCreator creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                    if (isCancelled()) {
                        return null;
                    }
                    else
                    {
                        setProgress(10);
                        // The worker thread blocks in get() until the executor job finishes;
                        // progress stays at 10 until then.
                        currentTask = AstroPixelProcessor.primaryExecutor.submit(new CreateQualityRegistrationDescriptorsTask(creator, inputData, shapeType, refine, points, sourceCoordinates, targetCoordinates, sourceKeys, matchedLists, weights, tolerances));
                        results = new Object[1];
                        // If the wait is interrupted or the job is cancelled, results[0] stays
                        // null, and the check below treats that as a failure.
                        try {
                            results[0] = currentTask.get();
                        } catch (InterruptedException | CancellationException ex) {

                        } catch (ExecutionException ex) {
                            // A job that threw shows an error dialog; its slot stays null and
                            // leads to cancellation below.
                            ModuleErrorDialog.showModuleError(ex, "CreateQualityRegistrationDescriptorsTask");
                        }
                        if (results[0] == null) { // descriptor creation failed
                            // cancel(true) marks this worker cancelled, which triggers done() and
                            // makes the isCancelled() check that follows return null; the panel
                            // flag is then set to true.
                            cancel(true);
                            RegistrationPanel.registrationInProgress = true;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        else
                        {
                            // Clearing currentTask after a successful get() stops done() from
                            // trying to cancel a finished job.
                            currentTask = null;
                            creator = null;
                        }
                    }

                }
                else if (shapeType.equals("automatic"))
                {
                    // Unboxes the point count that decides, against the two thresholds, which
                    // shapes are built.
                    final int pointCount = (Integer)inputData[0];
                    results = new Object[3]; // results[0] = triangles, results[1] = quadrilaterals, results[2] = pentagons
                    RegistrationDescriptorCreator creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                    if (isCancelled()) {
                        return null;
                    }
                    else
                    {
                        setProgress(10);
                        // Triangles are always built first in automatic mode; a failure here ends
                        // the whole run before any larger shape is tried.
                        currentTask = AstroPixelProcessor.primaryExecutor.submit(new CreateQualityRegistrationDescriptorsTask(creator, inputData, "triangles", refine, points, sourceCoordinates, targetCoordinates, sourceKeys, matchedLists, weights, tolerances));
                        try {
                            results[0] = currentTask.get();
                        } catch (InterruptedException | CancellationException ex) {

                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "CreateQualityRegistrationDescriptorsTask");
                        }
                        // The Future is cleared before the failure check, so a later cancel does
                        // not touch a job that has already finished.
                        currentTask = null;
                        creator = null;
                        if (results[0] == null) { // descriptor creation failed
                            cancel(true);
                            RegistrationPanel.registrationInProgress = true;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        else if (pointCount > quadrilateralTriangleThreshold) // compute quadrilaterals only when there are enough points
                        {
                            // A fresh creator is used for quadrilaterals, since the triangle
                            // creator was dropped above.
                            creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                            if (isCancelled()) {
                                return null;
                            }
                            else
                            {
                                // This job reuses the same inputs as the triangle job, differing
                                // only in the shape name.
                                currentTask = AstroPixelProcessor.primaryExecutor.submit(new CreateQualityRegistrationDescriptorsTask(creator, inputData, "quadrilaterals", refine, points, sourceCoordinates, targetCoordinates, sourceKeys, matchedLists, weights, tolerances));
                                try {
                                    results[1] = currentTask.get();
                                } catch (InterruptedException | CancellationException ex) {

                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "CreateQualityRegistrationDescriptorsTask");
                                }
                                currentTask = null;
                                // A failed quadrilateral job cancels the whole run, even though
                                // triangles succeeded.
                                if (results[1] == null) { // descriptor creation failed
                                    cancel(true);
                                    RegistrationPanel.registrationInProgress = true;
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    creator = null;
                                }
                            }
                        }
                        else
                            results[1] = new Object[5]; // placeholder, not computed
                        // This test does not depend on the quadrilateral branch above; each shape
                        // is gated only by its own threshold.
                        if (pointCount > pentagonQuadrilateralThreshold) // compute pentagons only when there are enough points
                        {
                            creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                            if (isCancelled()) {
                                return null;
                            }
                            else
                            {
                                // Like the other shapes, this job blocks the worker thread until
                                // the pentagon descriptors are ready.
                                currentTask = AstroPixelProcessor.primaryExecutor.submit(new CreateQualityRegistrationDescriptorsTask(creator, inputData, "pentagons", refine, points, sourceCoordinates, targetCoordinates, sourceKeys, matchedLists, weights, tolerances));
                                try {
                                    results[2] = currentTask.get();
                                } catch (InterruptedException | CancellationException ex) {

                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "CreateQualityRegistrationDescriptorsTask");
                                }
                                currentTask = null;
                                if (results[2] == null) { // descriptor creation failed
                                    cancel(true);
                                    RegistrationPanel.registrationInProgress = true;
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    creator = null;
                                }
                            }
                        }
                        else
                            results[2] = new Object[5]; // placeholder, not computed
                    }
                }
                // A final cancel check prevents progress from reaching 100 for a run that was
                // cancelled during the last job.
                if (isCancelled()) {
                    return null;
                }
                else
                {
                    setProgress(100);
                }
                // Returns one slot for a single shape or three slots for automatic mode; it is
                // null when shapeType matched neither branch.
                return results;
            }
            else // Use cached descriptors
            {
                // Cached mode cannot run without earlier results, so a missing cache cancels the
                // worker here.
                if (cachedResults == null) {
                    cancel(true);
                    RegistrationPanel.registrationInProgress = true;
                }
                if (isCancelled()) {
                    return null;
                }
                else
                {
                    Object[] results = null;
                    RegistrationDescriptorCreator creator = null;
                    if (shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons"))
                    {
                        // Slot 0 of the cache is read as an array whose first entry must be
                        // present for restoring.
                        Object[] results_ = (Object[])cachedResults[0];
                        if (results_[0] == null) { // no cached descriptors
                            cancel(true);
                            RegistrationPanel.registrationInProgress = true;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        else
                        {
                            // The creator is built only after the cache check passes, so a missing
                            // cache allocates nothing.
                            creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                            if (isCancelled()) {
                                return null;
                            }
                            else
                            {
                                // Progress 5 marks that the cache is being loaded into the
                                // creator.
                                setProgress(5);
                                // Loads the cached descriptors into the creator before alignment.
                                // The local reference is dropped right after, since the creator
                                // now holds what it needs.
                                creator.restoreState(inputData, results_);
                                results_ = null;

                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    // Aligns with the requested shape in the background, and this
                                    // thread polls instead of blocking in get().
                                    alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new CreateRegistrationDescriptorsOfAlignmentTask(creator, inputData, shapeType, refine));

                                    // Polls every millisecond and copies !creator.isComplete()
                                    // into aligning, so isAligning() follows the job while it
                                    // runs. An interrupt, such as one caused by cancel(true) on
                                    // this worker, cancels the alignment job and returns null.
                                    while (!alignmentFuture.isDone())
                                    {
                                        aligning = !creator.isComplete();
                                        try
                                        {
                                            Thread.sleep(1);
                                        }
                                        catch (InterruptedException interruptedException)
                                        {
                                            alignmentFuture.cancel(true);
                                            return null;
                                        }
                                    }
                                    // Once the job has ended, aligning is set back to true
                                    // whatever the outcome.
                                    aligning = true;

                                    // Stays false when get() is interrupted, cancelled or throws,
                                    // so those cases fall through to the emptyState branch unless
                                    // the worker itself was cancelled.
                                    boolean aligned = false;
                                    try {
                                        aligned = (Boolean)alignmentFuture.get();
                                    } catch (InterruptedException ex) {

                                    } catch (ExecutionException ex) {
                                        ModuleErrorDialog.showModuleError(ex, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                                    } catch (CancellationException ex) {

                                    }
                                    alignmentFuture = null;
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    else
                                    {
                                        // One-row holder whose only row becomes the returned
                                        // state, either empty or saved.
                                        Object[][] results__ = new Object[1][];
                                        if (!aligned) {
                                            // A failed alignment still returns a state array, the
                                            // creator's empty state, not null, and progress still
                                            // reaches 100.
                                            results__[0] = creator.emptyState();
                                            // The state is captured before releaseData(), so the
                                            // returned array is taken before the creator lets go
                                            // of its data.
                                            creator.releaseData();
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            else
                                            {
                                                setProgress(100);
                                                creator = null;
                                            }
                                        }
                                        else
                                        {
                                            // A successful alignment returns the creator's saved
                                            // state, which the automatic path compares by the
                                            // integer at index 11.
                                            results__[0] = creator.saveState();
                                            creator.releaseData();
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            else
                                            {
                                                setProgress(100);
                                                creator = null;
                                            }
                                        }
                                        results = results__[0];
                                    }
                                }
                            }
                        }
                    }
                    else if (shapeType.equals("automatic"))
                    {
                        /**
                         * Pentagon descriptors are tried first.
                         * If they cannot be aligned or index 11 of the result is below 64,
                         * quadrilateral descriptors are tried, and under the same condition
                         * triangle descriptors as well.
                         * Among the aligned results the one with the largest value at index 11 is used.
                         */

                        Object[][] results_ = new Object[3][]; // results_[0] = pentagons, results_[1] = quadrilaterals, results_[2] = triangles
                        // Automatic mode tries pentagons first, from slot 2 of the cache.
                        Object[] descriptors = (Object[])cachedResults[2];
                        boolean calculateQuadrilaterals = false;
                        boolean pentagonsAligned = false;
                        boolean quadrilateralsAligned = false;
                        boolean trianglesAligned = false;
                        if (descriptors[0] == null) { // no cached pentagon descriptors
                            calculateQuadrilaterals = true;
                            pentagonsAligned = false;
                            // Create pentagon descriptors without alignment
                            creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                            // With no cached pentagons, an empty state fills the slot without any
                            // alignment; pentagonsAligned stays false, so the selection below
                            // never uses it.
                            results_[0] = creator.emptyState();
                            creator.releaseData();
                            creator = null;
                        }
                        else // Align frames using pentagon similarity
                        {
                            creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                            if (isCancelled()) {
                                return null;
                            }
                            else
                            {
                                setProgress(5);
                                // Same restore-then-align order as the single-shape path; the
                                // cache reference is dropped once it is loaded.
                                creator.restoreState(inputData, descriptors);
                                descriptors = null;
                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    // The shape name is fixed to "pentagons" here, whatever
                                    // shapeType says.
                                    alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new CreateRegistrationDescriptorsOfAlignmentTask(creator, inputData, "pentagons", refine));
                                    // Same 1 ms polling as in the single-shape path; an interrupt
                                    // cancels the pentagon job and ends the run with null.
                                    while (!alignmentFuture.isDone())
                                    {
                                        aligning = !creator.isComplete();
                                        try
                                        {
                                            Thread.sleep(1);
                                        }
                                        catch (InterruptedException interruptedException)
                                        {
                                            alignmentFuture.cancel(true);
                                            return null;
                                        }
                                    }
                                    aligning = true;

                                    // Any failure in get() leaves pentagonsAligned false, which
                                    // sends the run on to quadrilaterals.
                                    try {
                                        pentagonsAligned = (Boolean)alignmentFuture.get();
                                    } catch (InterruptedException ex) {

                                    } catch (ExecutionException ex) {
                                        ModuleErrorDialog.showModuleError(ex, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                                    } catch (CancellationException ex) {

                                    }
                                    alignmentFuture = null;
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    else
                                    {
                                        // An unaligned pentagon result still fills slot 0 with an
                                        // empty state, and quadrilaterals are tried next.
                                        if (!pentagonsAligned) {
                                            calculateQuadrilaterals = true;
                                            results_[0] = creator.emptyState();
                                            creator.releaseData();
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            else
                                            {
                                                setProgress(100);
                                                creator = null;
                                            }
                                        }
                                        else
                                        {
                                            results_[0] = creator.saveState();
                                            creator.releaseData();
                                            // A saved pentagon state whose index 11 holds 40 also
                                            // brings in quadrilaterals, while 64 or more stops the
                                            // search here; the value is unboxed, and a null there
                                            // throws.
                                            if ((int)results_[0][11] < 64)
                                                calculateQuadrilaterals = true;
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            else
                                            {
                                                setProgress(100);
                                                creator = null;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // Only the quadrilateral stage can set this flag, so a pentagon result
                        // that aligned with a value of at least 64 skips both later stages.
                        boolean calculateTriangles = false;
                        if (calculateQuadrilaterals)
                        {
                            // Quadrilateral descriptors are read from slot 1 of the cache.
                            descriptors = (Object[])cachedResults[1];
                            if (descriptors[0] == null) { // no cached quadrilateral descriptors
                                calculateTriangles = true;
                                quadrilateralsAligned = false;
                                // Create quadrilateral descriptors without alignment
                                creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                                // With no cached quadrilaterals, slot 1 gets an empty state and
                                // triangles become the next attempt.
                                results_[1] = creator.emptyState();
                                creator.releaseData();
                                creator = null;
                            }
                            else // Align frames using quadrilateral similarity
                            {
                                creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    setProgress(5);
                                    // Restores the quadrilateral cache into a fresh creator; the
                                    // pentagon creator has already been released.
                                    creator.restoreState(inputData, descriptors);
                                    descriptors = null;
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    else
                                    {
                                        alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new CreateRegistrationDescriptorsOfAlignmentTask(creator, inputData, "quadrilaterals", refine));
                                        // Same polling and interrupt handling as for pentagons,
                                        // now for the quadrilateral job.
                                        while (!alignmentFuture.isDone())
                                        {
                                            aligning = !creator.isComplete();
                                            try
                                            {
                                                Thread.sleep(1);
                                            }
                                            catch (InterruptedException interruptedException)
                                            {
                                                alignmentFuture.cancel(true);
                                                return null;
                                            }
                                        }
                                        aligning = true;

                                        try {
                                            // As with pentagons, a failed or cancelled get()
                                            // leaves quadrilateralsAligned false.
                                            quadrilateralsAligned = (Boolean)alignmentFuture.get();
                                        } catch (InterruptedException ex) {

                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                                        } catch (CancellationException ex) {

                                        }
                                        alignmentFuture = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        else
                                        {
                                            if (!quadrilateralsAligned) {
                                                calculateTriangles = true;
                                                // An unaligned quadrilateral result fills slot 1
                                                // with an empty state and triggers the triangle
                                                // stage.
                                                results_[1] = creator.emptyState();
                                                creator.releaseData();
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                else
                                                {
                                                    setProgress(100);
                                                    creator = null;
                                                }
                                            }
                                            else
                                            {
                                                results_[1] = creator.saveState();
                                                creator.releaseData();
                                                // Same 64 rule on the quadrilateral state: a value
                                                // of 30 at index 11 also brings in triangles.
                                                if ((int)results_[1][11] < 64)
                                                    calculateTriangles = true;
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                else
                                                {
                                                    setProgress(100);
                                                    creator = null;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (calculateTriangles)
                        {
                            // Triangle descriptors are read from slot 0 of the cache; this is the
                            // last stage, so it sets no further flag.
                            descriptors = (Object[])cachedResults[0];
                            if (descriptors[0] == null) { // no cached triangle descriptors
                                // Create triangle descriptors without alignment
                                creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                                // With no cached triangles, slot 2 still gets an empty state, so
                                // the all-unaligned case below has a non-null array to return.
                                results_[2] = creator.emptyState();
                                creator.releaseData();
                                creator = null;
                            }
                            else // Align frames using triangle similarity
                            {
                                creator = new RegistrationDescriptorCreator(mosaicMode, sourceName, targetName);
                                if (isCancelled()) {
                                    return null;
                                }
                                else
                                {
                                    setProgress(5);
                                    // Restores the triangle cache into a new creator before the
                                    // last alignment attempt.
                                    creator.restoreState(inputData, descriptors);
                                    descriptors = null;
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    else
                                    {
                                        alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new CreateRegistrationDescriptorsOfAlignmentTask(creator, inputData, "triangles", refine));
                                        // Same polling loop as the earlier stages, running the
                                        // triangle alignment job.
                                        while (!alignmentFuture.isDone())
                                        {
                                            aligning = !creator.isComplete();
                                            try
                                            {
                                                Thread.sleep(1);
                                            }
                                            catch (InterruptedException interruptedException)
                                            {
                                                alignmentFuture.cancel(true);
                                                return null;
                                            }
                                        }
                                        aligning = true;

                                        try {
                                            // A failed or cancelled get() leaves trianglesAligned
                                            // false.
                                            trianglesAligned = (Boolean)alignmentFuture.get();
                                        } catch (InterruptedException ex) {

                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                                        } catch (CancellationException ex) {

                                        }
                                        alignmentFuture = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        else
                                        {
                                            if (!trianglesAligned) {
                                                // Unaligned triangles leave an empty state in slot
                                                // 2; that slot is what gets returned when no shape
                                                // aligned.
                                                results_[2] = creator.emptyState();
                                                creator.releaseData();
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                else
                                                {
                                                    setProgress(100);
                                                    creator = null;
                                                }
                                            }
                                            else
                                            {
                                                // An aligned triangle state is kept for the score
                                                // comparison below.
                                                results_[2] = creator.saveState();
                                                creator.releaseData();
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                else
                                                {
                                                    setProgress(100);
                                                    creator = null;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Pick the aligned result with the largest value at index 11
                        if ((!trianglesAligned & !quadrilateralsAligned & !pentagonsAligned) | (trianglesAligned & !quadrilateralsAligned & !pentagonsAligned)) // Use triangles
                        {
                            results = results_[2];
                            results_ = null;
                        }
                        else if ((!trianglesAligned & quadrilateralsAligned & !pentagonsAligned)) // Use quadrilaterals
                        {
                            results = results_[1];
                            results_ = null;
                        }
                        else if ((trianglesAligned & quadrilateralsAligned & !pentagonsAligned)) // Choose between triangles and quadrilaterals
                        {
                            // The values at index 11 are unboxed from each saved state; only
                            // aligned slots are read, since they hold saveState results.
                            int trianglesScore = (int)results_[2][11];
                            int quadrilateralsScore = (int)results_[1][11];
                            // A tie goes to quadrilaterals, the shape with more vertices.
                            if (quadrilateralsScore >= trianglesScore) {
                                results = results_[1];
                                results_ = null;
                            }
                            else {
                                results = results_[2];
                                results_ = null;
                            }
                        }
                        else if ((!trianglesAligned & !quadrilateralsAligned & pentagonsAligned)) // Use pentagons
                        {
                            // Only pentagons aligned, so their saved state is used without
                            // comparing values.
                            results = results_[0];
                            results_ = null;
                        }
                        else if ((trianglesAligned & !quadrilateralsAligned & pentagonsAligned)) // Choose between triangles and pentagons
                        {
                            int trianglesScore = (int)results_[2][11];
                            int pentagonsScore = (int)results_[0][11];
                            // A tie goes to pentagons over triangles.
                            if (pentagonsScore >= trianglesScore) {
                                results = results_[0];
                                results_ = null;
                            }
                            else {
                                results = results_[2];
                                results_ = null;
                            }
                        }
                        else if ((!trianglesAligned & quadrilateralsAligned & pentagonsAligned)) // Choose between quadrilaterals and pentagons
                        {
                            int quadrilateralsScore = (int)results_[1][11];
                            int pentagonsScore = (int)results_[0][11];
                            // A tie goes to pentagons over quadrilaterals.
                            if (pentagonsScore >= quadrilateralsScore) {
                                results = results_[0];
                                results_ = null;
                            }
                            else {
                                results = results_[1];
                                results_ = null;
                            }
                        }
                        else if ((trianglesAligned & quadrilateralsAligned & pentagonsAligned)) // Choose between triangles, quadrilaterals or pentagons
                        {
                            int trianglesScore = (int)results_[2][11];
                            int quadrilateralsScore = (int)results_[1][11];
                            int pentagonsScore = (int)results_[0][11];
                            // A tie is settled in favour of pentagons, then quadrilaterals. For
                            // example, values of 80, 80 and 90 for pentagons, quadrilaterals and
                            // triangles pick triangles, while 90, 90 and 90 picks pentagons.
                            if (pentagonsScore >= quadrilateralsScore && pentagonsScore >= trianglesScore) {
                                results = results_[0];
                                results_ = null;
                            }
                            else if (quadrilateralsScore >= pentagonsScore && quadrilateralsScore >= trianglesScore) {
                                results = results_[1];
                                results_ = null;
                            }
                            else {
                                results = results_[2];
                                results_ = null;
                            }
                        }
                    }
                    // Returns the chosen state, or null when shapeType matched no branch.
                    return results;
                }
            }
        }
    }

    /**
     * Runs on the event dispatch thread after doInBackground returns or after cancel. get() here
     * is used only to learn how the worker ended; its value is discarded. Each failure branch
     * cancels any executor job still running, because cancelling this worker does not stop jobs
     * already handed to primaryExecutor.
     */
    @Override
    public void done()
    {
        try {
            get();
        } catch (InterruptedException ex) {
            // After an interrupt, any job still held is cancelled and its field cleared.
            if (currentTask != null) {
                if (!currentTask.isDone()) {
                    currentTask.cancel(true);
                }
                currentTask = null;
            }
            if (alignmentFuture != null) {
                if (!alignmentFuture.isDone()) {
                    alignmentFuture.cancel(true);
                }
                alignmentFuture = null;
            }
        } catch (ExecutionException ex) {
            // Cleanup matches the other branches, and an ExecutionException also shows an error
            // dialog for this worker.
            if (currentTask != null) {
                if (!currentTask.isDone()) {
                    currentTask.cancel(true);
                }
                currentTask = null;
            }
            if (alignmentFuture != null) {
                if (!alignmentFuture.isDone()) {
                    alignmentFuture.cancel(true);
                }
                alignmentFuture = null;
            }
            ModuleErrorDialog.showModuleError(ex, new String("RegistrationTask"));
        } catch (CancellationException ex) {
            // After cancel(true), done() can run while doInBackground is still waiting, so this
            // cancels the executor job that is waiting to finish.
            if (currentTask != null) {
                if (!currentTask.isDone()) {
                    currentTask.cancel(true);
                }
                currentTask = null;
            }
            if (alignmentFuture != null) {
                if (!alignmentFuture.isDone()) {
                    alignmentFuture.cancel(true);
                }
                alignmentFuture = null;
            }
        }
    }

    /**
     * Runs on a SwingWorker background thread; its return value is what get() later yields.
     */
    @Override
    protected Object doInBackground()
    {
        return computeRegistration();
    }
}
