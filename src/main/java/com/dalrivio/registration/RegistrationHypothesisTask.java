/*
 * Runs one registration hypothesis to completion by handing it to a RANSAC registration task on
 * the secondary executor and waiting for the outcome. Building the task marks the hypothesis as
 * mapped at once, before call ever runs. expand logs the start and end to the console and turns
 * every failure into a set interrupt flag on the current thread. It reports through a two-element
 * array whether a usable transform came back.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class RegistrationHypothesisTask implements Callable {

    final RegistrationHypothesis hypothesis;

    private final ArrayList starPairs;
    private final double baseTolerance;
    private final double rmsFactor;
    private final double ddcRmsFactor;
    private final int minPairs;

    RegistrationHypothesisTask(RegistrationHypothesis hypothesis,
                               ArrayList starPairs,
                               double baseTolerance, double rmsFactor,
                               double ddcRmsFactor,
                               int minPairs) {
        this.hypothesis = Objects.requireNonNull(hypothesis);
        this.starPairs = starPairs;
        this.baseTolerance = baseTolerance;
        this.rmsFactor = rmsFactor;
        this.ddcRmsFactor = ddcRmsFactor;
        this.minPairs = minPairs;
        this.hypothesis.mappedPair = true;
    }

    @Override
    public Object call() {
        return this.expand();
    }

    // Returns {found, expansion result}; the result is null unless found is true.
    public Object[] expand() {

        Object[] result = null;
        boolean foundTransformTask = false;

        String labelText = "";
        String nl = System.lineSeparator();
        labelText = nl + this.hypothesis.label;
        ConsolePanel.writeLine(labelText + "start expansion of registration"
                + " hypothesis for frames " + this.hypothesis.frameName
                + " with reference " + this.hypothesis.referenceName
                + " with " + starPairs.size() + " star pairs");

        // The hypothesis supplies both star lists, the image sizes, the comparator and the names;
        // the tolerances and the minimum pair count come from this task.
        Future ransacFuture = AstroPixelProcessor.secondaryExecutor.submit(
                new RansacRegistrationTask(this.hypothesis.referenceStars,
                        this.hypothesis.referenceWidth,
                        this.hypothesis.referenceHeight,
                        this.hypothesis.frameStars,
                        this.hypothesis.frameWidth,
                        this.hypothesis.frameHeight,
                        this.hypothesis.comparator,
                        starPairs,
                        this.hypothesis.ddcEnabled,
                        this.hypothesis.frameName,
                        this.hypothesis.referenceName, this.baseTolerance,
                        this.rmsFactor, this.ddcRmsFactor, this.minPairs));

        try {
            // Blocks the calling thread until the RANSAC task finishes.
            result = (Object[]) ransacFuture.get();
            ConsolePanel.writeLine(this.hypothesis.label + "finished expansion of registration"
                    + " hypothesis for frames " + this.hypothesis.frameName
                    + " with reference " + this.hypothesis.referenceName);
        } catch (InterruptedException | CancellationException x) {
            ConsolePanel.writeLine(this.hypothesis.label + "expansion of registration"
                    + " hypothesis for frames " + this.hypothesis.frameName
                    + " with reference " + this.hypothesis.referenceName + " was cancelled");
            // Each failure path only sets the interrupt flag; the shared check below then returns
            // the not-found result.
            Thread.currentThread().interrupt();
        } catch (ExecutionException x) {
            ConsolePanel.writeLine(this.hypothesis.label + "expansion of registration"
                    + " hypothesis for frames " + this.hypothesis.frameName
                    + " with reference " + this.hypothesis.referenceName + "  encountered and execution exception");
            // An execution failure is also shown to the user in an error dialog.
            ModuleErrorDialog.showModuleError(x, 
                    new String("FindBestRegistrationModel"));
            Thread.currentThread().interrupt();
        }
        if (result == null) {
            // A null RANSAC result is handled like a failure.
            Thread.currentThread().interrupt();
        }
        // This is also true if the thread was interrupted before this call, and then a non-null
        // result is discarded as well; the flag is still set when the method returns.
        if (Thread.currentThread().isInterrupted()) {
            return new Object[]{foundTransformTask, null};
        }
        // The RANSAC result counts as a transform only when its first element is non-null: {null,
        // ...} gives {false, null}, and anything else gives {true, result}.
        if (result[0] == null) {
            foundTransformTask = false;
            result = null;
            return new Object[]{foundTransformTask, result};
        }
        foundTransformTask = true;
        return new Object[]{foundTransformTask, result};
    }
}
