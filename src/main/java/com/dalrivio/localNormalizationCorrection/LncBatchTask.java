/*
 * Applies a fitted correction of one degree to a float pixel array in parallel. computeBatches
 * splits the array into one contiguous index range per worker thread and submits one first, second
 * or fourth degree applier per range to the shared tertiary executor. It then blocks until all of
 * them finish. Each applier receives this task, its range, the coefficient row
 * array[channel][segment] and the same pixel array; one range's end is the next range's start.
 * call just runs computeBatches.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class LncBatchTask implements Callable<Void>
{
	/**
	 * Package-visible, unlike the other fields; each applier is handed this task.
	 */
	final int			sourceIndex;
	final float			scale;
	private final double array[][][];
	private final int	channel;
	private final int	segment;
	private final String degreeString;

	private final float bothArrays[];	// source pixel array

	public LncBatchTask(float[] source, int sIndex, final double[][][] arr, final int c, final int seg,
			final String degreeStr, final double scalefactor)
	{
		bothArrays   = source;
		sourceIndex  = sIndex;
		array        = arr;
		channel      = c;
		segment      = seg;
		degreeString = degreeStr;
		scale = (float)scalefactor;

	}

	public Void computeBatches()
	{	
		final int   nWorkers  = AstroPixelProcessor.threadCount;
		//split the array into one partition per worker:
		final int   partition = bothArrays.length / nWorkers + 1;
		final int   arrs[][] = new int[nWorkers][2];
		int prevPartition = -partition;	// need a minus for first iteration
		for (int i = 0; i < nWorkers; i++)
		{	prevPartition += partition;
			arrs[i][ 0] = prevPartition;
			arrs[i][ 1] = prevPartition + partition;	//must be within range
			if (arrs[i][ 1] > bothArrays.length)
				arrs[i][ 1] = bothArrays.length;
		}
		//launch one batch per partition for the selected degree
		List<Future<Void>> batchDone = new ArrayList<Future<Void>>();
  		// A degree string matching none of the three branches, such as the no-LNC one, submits
  		// nothing, and the method returns null at once.
  		if (degreeString.equals(LncFitTask.firstDegreeString))
  		{	for (int i = 0; i < nWorkers; i++)
				batchDone.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncFirstDegreeApplier(this, arrs[i][ 0], arrs[i][ 1], array[channel][segment], bothArrays), null));
  		}
		else if (degreeString.equals(LncFitTask.secondDegreeString))
		{	for (int i = 0; i < nWorkers; i++)
				batchDone.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncSecondDegreeApplier(this, arrs[i][ 0], arrs[i][ 1], array[channel][segment], bothArrays), null));
		}
		else if (degreeString.equals(LncFitTask.fourthDegreeString))
		{	for (int i = 0; i < nWorkers; i++)
				batchDone.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncFourthDegreeApplier(this, arrs[i][ 0], arrs[i][ 1], array[channel][segment], bothArrays), null));
		}
		//wait for all batches:
		for (final Future<Void> cb : batchDone)
		{
			try {
	 			cb.get();
			}
			catch (InterruptedException | CancellationException e) {
				// Restoring the interrupt flag lets the check below cancel the remaining batches.
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				// An applier failure is also turned into an interrupt, so after the error dialog
				// it stops the other batches the same way.
				Thread.currentThread().interrupt();
				com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, "XDegreeLNC2Worker");
			}
			// Checked after each batch; unfinished futures are cancelled with interruption before
			// returning, so no applier keeps running on the shared arrays.
			if (Thread.currentThread().isInterrupted())
			{	for (final Future<Void> b : batchDone)
					if (b																	!= null)
						if (!b.isDone())		//avoid a hang
							b.cancel(true);
				return null;
			}
		}
		return null;	
	}

	@Override
	public Void call()
	{
		return computeBatches();
	}
}
