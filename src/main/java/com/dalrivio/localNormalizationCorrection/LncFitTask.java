/*
 * Runs the local normalization fit for one channel and frame at a chosen degree. fitDegree maps
 * the degree name to one of three computations, submits it to the shared tertiary executor and
 * blocks for its Object[] result. All three receive the inputs, width, reference data, channel,
 * frame and frame count given to the constructor. A null result means the wait was interrupted,
 * cancelled or failed, and the thread's interrupt flag is then left set for the caller; a degree
 * name outside the three branches also yields null. The public constants name the degrees and fix
 * sample and parameter counts.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class LncFitTask implements Callable<Object[]>
{
	private final Object[][] inputs;
	private final int width;
	private final double[][] referenceData;
	private final int channelIndex;
	private final int frameIndex;
	private final int numberOfFrames;
	private final String degreeName;

	public static final int				maxNumberOfOverlapsNew							= 10;
	public static final int				maximumSamples			           		        = 1000 * 100;
	public static final String			noLNCString										= "no LNC";
	public static final String			firstDegreeString								= "1st degree LNC";
	public static final String			secondDegreeString								= "2nd degree LNC";
	public static final String			fourthDegreeString								= "4th degree LNC";
	public static final String			eighthDegreeString								= "8th degree LNC";
	/**
	 * Lists the selectable degrees in order; the eighth degree string and its parameter count are
	 * defined but are not in this list, and fitDegree has no branch for them.
	 */
	public static final String			degreeNames[]									= { noLNCString,firstDegreeString, secondDegreeString, fourthDegreeString};  

	public static final int				firstDegreeNumParams							= 6;
	/**
	 * Evaluates to 9; the fourth degree count below evaluates to 18.
	 */
	public static final int				secondDegreeNumParams							= (2 * 3 + 3);
	public static final int				fourthDegreeNumParams							= (3 * 5 + 3);
	public static final int				eighthDegreeNumParams							= 48;

	public LncFitTask(final Object[][] inputs, final int w, final double[][] reference, final int ch, final int f, final int nf, final String degreeString)
	{
		super();
		this.inputs       = inputs;
		width             = w;
		referenceData      = reference;
		channelIndex       = ch; 
		frameIndex        = f;
		numberOfFrames       = nf;
		degreeName = degreeString;
	}

	/*
	 * Fit to degree; returns null when interrupted
	 */	
	public Object[] fitDegree() 
	{
		// Stays null when no branch matches, and the final return hands it back.
		Object allDegreesThisSection[] = null;
		if (degreeName.equals(firstDegreeString)) {
			final LocalNormalizationCorrection    firstDegreeLNC        = new LocalNormalizationCorrection(inputs, width, referenceData, channelIndex, frameIndex, numberOfFrames);
			final Future<Object[]>                firstDegreeFuture     = AstroPixelProcessor.tertiaryExecutor.submit(firstDegreeLNC);
			try {
				// Blocks this thread until the computation finishes and passes its array through
				// unchanged.
				allDegreesThisSection = firstDegreeFuture.get();
			}
			catch (InterruptedException | CancellationException e){
				// Re-setting the flag keeps the interruption visible to the caller after this
				// method returns null.
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				// A failure inside the computation is shown to the user and then treated like an
				// interruption, so the method returns null.
				com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LNC2FirstDegree");
				Thread.currentThread().interrupt();
			}

			// isInterrupted does not clear the flag, so any set flag, even one raised before a
			// completed wait, turns the result into null.
			return (Thread.currentThread().isInterrupted()) ? null : allDegreesThisSection;
		}
		else if (degreeName.equals(secondDegreeString))
		{
			// The second and fourth degree branches differ from the first only in the computation
			// class and the module name given to the error dialog.
			final LncComputation      secondDegreeLNC              = new LncComputation(inputs, width, referenceData, channelIndex, frameIndex, numberOfFrames);
			final Future<Object[]>    future      = AstroPixelProcessor.tertiaryExecutor.submit(secondDegreeLNC);
			try {
				allDegreesThisSection = future.get();
			}
			catch (InterruptedException | CancellationException e){
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LNC2SecondDegree");
				Thread.currentThread().interrupt();
			}
			return (Thread.currentThread().isInterrupted()) ? null : allDegreesThisSection;

		}
		else if (degreeName.equals(fourthDegreeString))
		{
			final FourthDegreeLncTask   fourthDegreeLNC           = new FourthDegreeLncTask(inputs, width, referenceData, channelIndex, frameIndex, numberOfFrames);
			final Future<Object[]>      fourthDegreeFuture        = AstroPixelProcessor.tertiaryExecutor.submit(fourthDegreeLNC);
			try {
				allDegreesThisSection = fourthDegreeFuture.get();
			}
			catch (InterruptedException | CancellationException e){
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "LNC2FourthDegree");
				Thread.currentThread().interrupt();
			}
			return (Thread.currentThread().isInterrupted()) ? null : allDegreesThisSection;
		}
		// Reached only for a name outside the three branches; returns null without checking the
		// interrupt flag.
		return allDegreesThisSection;		
	}
  
	@Override
	public Object[] call()
	{
		return fitDegree();
	}
  
}
