/*
 * Zeroes chosen samples of a double pixel array for one band of rows, on a SwingWorker background
 * thread. doInBackground calls fillHoles, which walks the band in 2 by 2 cells or, when the
 * CfaLayout flags a six by six pattern, in 6 by 6 tiles. At each step it clears the samples beside
 * the layout offsets and reports progress from 1 to 100. done then turns any exception from
 * fillHoles into an error dialog and ignores cancellation.
 */
package com.dalrivio.demosaic;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

//======================================================
// Worker thread that clears the hole pixels of a CFA
//======================================================
class FixDoubleCFAHolesWorker extends SwingWorker<Void, Void>
{
	final CfaLayout pattern;
	/**
	 * The caller's array itself, not a copy, so every clear happens in place; an index is row *
	 * stride plus a column position and a layout offset.
	 */
	double []pixels;
	int stride, limit, startRow, endRow;
	
	public FixDoubleCFAHolesWorker(CfaLayout pattern, int initStartRow, int initEndRow, int initLimit, int initStride, double []initPixels)
	{
		this.pattern = Objects.requireNonNull(pattern);
		pixels = initPixels;
		stride = initStride;
		limit = initLimit;
		startRow = initStartRow;
		endRow = initEndRow;
		// Caps the band, e.g. initEndRow 104 with limit 100 gives endRow 100, so the 2-row loop
		// started at 96 stops after startY 98.
		if(endRow > limit)
			endRow = limit;
	}

	//***************************************************************
	// Zero the pixels around each position of the CFA pattern
	//***************************************************************
	protected Void fillHoles()
	{
		if (isCancelled()) return null;
		setProgress(1);
		if (!pattern.sixBySixPattern)
		{
			//-------------
			// Bayer Array
			//-------------
			int subRowLimit = stride;
			// stride / pixelStride counts cells per row; an odd count drops its last cell so each
			// 2 by 2 step fits, e.g. stride 33 and pixelStride 3 give 11 cells and a limit of 10 *
			// 3 = 30 elements.
			if (((stride / pattern.pixelStride) % 2) != 0)
				subRowLimit = (stride / pattern.pixelStride - 1) * pattern.pixelStride;
			for(int startY = startRow; startY < endRow; startY += 2)
			{
				// Polled once per row pair; on cancel the rows already walked stay cleared, the
				// rest are untouched, and null is returned just as on completion.
				if(isCancelled())
					return null;
				//---------------------------------------------------------------------------
				// Walk the 2 x 2 cells of each row pair. Use base offsets.
				//---------------------------------------------------------------------------
				final int subRowPos = startY * stride;
				for(int subRowX = 0; subRowX < subRowLimit; subRowX += 2 * pattern.pixelStride)
				{
					final int pos = subRowX + subRowPos;
					final int
					C2 = pos + pattern.pixelTopLeft,
					D2 = pos + pattern.pixelTopRight,
					B2 = pos + pattern.pixelBottomLeft,
					E2 = pos + pattern.pixelBottomRight;
					// Clears the two elements after C2, the two before E2 and one on each side of
					// D2 and B2; nothing is read, so the order of these writes does not matter.
					pixels[D2 - 1] = 0.0D;
					pixels[B2 - 1] = 0.0D;
					pixels[E2 - 2] = 0.0D;
					pixels[C2 + 1] = 0.0D;
					pixels[E2 - 1] = 0.0D;
					pixels[C2 + 2] = 0.0D;
					pixels[D2 + 1] = 0.0D;
					pixels[B2 + 1] = 0.0D;
				}
				// Maps the fraction of the band passed into 5..95, e.g. startRow 0, endRow 100,
				// startY 48 gives 5 + 90 * 49 / 100 = 49.1, cast to 49; startY + 1 never passes
				// endRow, and an empty band never enters the loop, so the divisor is never zero.
				setProgress((int) (5.0D + 90.0D * ((startY + 1.0D - startRow) / ((double) endRow - startRow))));
			}
		}
		else
		{
			//------------
			// X-Trans CFA
			//------------
			int subRowLimit = stride;
			// Rounds the cell count down to whole tiles, e.g. 20 cells leave 20 - 20 % 6 = 18, so
			// 18 * pixelStride elements per row are walked.
			if (((stride / pattern.pixelStride) % 6) != 0)
				subRowLimit = (stride / pattern.pixelStride - stride / pattern.pixelStride % 6) * pattern.pixelStride;
			for(int startY = startRow; startY < endRow; startY += 6)
			{
				if(isCancelled())
					return null;
				final int subRowPos = startY * stride;
				for(int subRowX = 0; subRowX < subRowLimit; subRowX += 6 * pattern.pixelStride)
				{
					final int pos = subRowX + subRowPos;
					//--------------------------------------------------------------------------
					// Clear both horizontal neighbours of the mid positions, the two pixels to
					// the right of Z..G and the two pixels to the left of H..O.
					//--------------------------------------------------------------------------
					final int
					Z1 = pos + pattern.patternOffsetZ,
					A1 = pos + pattern.patternOffsetCapA,
					B1 = pos + pattern.patternOffsetCapB,
					C1 = pos + pattern.patternOffsetCapC,
					D1 = pos + pattern.patternOffsetCapD,
					E1 = pos + pattern.patternOffsetCapE,
					F1 = pos + pattern.patternOffsetCapF,
					G1 = pos + pattern.patternOffsetCapG,
					H1 = pos + pattern.patternOffsetCapH,
					I1 = pos + pattern.patternOffsetCapI,
					J1 = pos + pattern.patternOffsetCapJ,
					K1 = pos + pattern.patternOffsetCapK,
					L1 = pos + pattern.patternOffsetCapL,
					M1 = pos + pattern.patternOffsetCapM,
					N1 = pos + pattern.patternOffsetCapN,
					O1 = pos + pattern.patternOffsetCapO,
					midF = pos + pattern.patternOffsetF,
					midG = pos + pattern.patternOffsetG,
					midH = pos + pattern.patternOffsetH,
					midI = pos + pattern.patternOffsetI,
					midJ = pos + pattern.patternOffsetJ,
					midK = pos + pattern.patternOffsetK,
					midL = pos + pattern.patternOffsetL,
					midM = pos + pattern.patternOffsetM,
					midN = pos + pattern.patternOffsetN,
					midO = pos + pattern.patternOffsetO,
					midP = pos + pattern.patternOffsetP,
					midQ = pos + pattern.patternOffsetQ,
					midR = pos + pattern.patternOffsetR,
					midS = pos + pattern.patternOffsetS,
					midT = pos + pattern.patternOffsetT,
					midU = pos + pattern.patternOffsetU,
					midV = pos + pattern.patternOffsetV,
					midW = pos + pattern.patternOffsetW,
					midX = pos + pattern.patternOffsetX,
					midY = pos + pattern.patternOffsetY;
					// Twenty mid offsets and sixteen Z..O offsets, two writes each, give 72 writes
					// per tile; nothing is read, so their order is free.
					pixels[midF - 1] = 0.0D;
					pixels[midG - 1] = 0.0D;
					pixels[midH - 1] = 0.0D;
					pixels[midI - 1] = 0.0D;
					pixels[midJ - 1] = 0.0D;
					pixels[midK - 1] = 0.0D;
					pixels[midL - 1] = 0.0D;
					pixels[midM - 1] = 0.0D;
					pixels[midN - 1] = 0.0D;
					pixels[midO - 1] = 0.0D;
					pixels[midP - 1] = 0.0D;
					pixels[midQ - 1] = 0.0D;
					pixels[midR - 1] = 0.0D;
					pixels[midS - 1] = 0.0D;
					pixels[midT - 1] = 0.0D;
					pixels[midU - 1] = 0.0D;
					pixels[midV - 1] = 0.0D;
					pixels[midW - 1] = 0.0D;
					pixels[midX - 1] = 0.0D;
					pixels[midY - 1] = 0.0D;
					pixels[midF + 1] = 0.0D;
					pixels[midG + 1] = 0.0D;
					pixels[midH + 1] = 0.0D;
					pixels[midI + 1] = 0.0D;
					pixels[midJ + 1] = 0.0D;
					pixels[midK + 1] = 0.0D;
					pixels[midL + 1] = 0.0D;
					pixels[midM + 1] = 0.0D;
					pixels[midN + 1] = 0.0D;
					pixels[midO + 1] = 0.0D;
					pixels[midP + 1] = 0.0D;
					pixels[midQ + 1] = 0.0D;
					pixels[midR + 1] = 0.0D;
					pixels[midS + 1] = 0.0D;
					pixels[midT + 1] = 0.0D;
					pixels[midU + 1] = 0.0D;
					pixels[midV + 1] = 0.0D;
					pixels[midW + 1] = 0.0D;
					pixels[midX + 1] = 0.0D;
					pixels[midY + 1] = 0.0D;
					pixels[Z1 + 1] = 0.0D;
					pixels[A1 + 1] = 0.0D;
					pixels[B1 + 1] = 0.0D;
					pixels[C1 + 1] = 0.0D;
					pixels[D1 + 1] = 0.0D;
					pixels[E1 + 1] = 0.0D;
					pixels[F1 + 1] = 0.0D;
					pixels[G1 + 1] = 0.0D;
					pixels[Z1 + 2] = 0.0D;
					pixels[A1 + 2] = 0.0D;
					pixels[B1 + 2] = 0.0D;
					pixels[C1 + 2] = 0.0D;
					pixels[D1 + 2] = 0.0D;
					pixels[E1 + 2] = 0.0D;
					pixels[F1 + 2] = 0.0D;
					pixels[G1 + 2] = 0.0D;
					pixels[H1 - 1] = 0.0D;
					pixels[I1 - 1] = 0.0D;
					pixels[J1 - 1] = 0.0D;
					pixels[K1 - 1] = 0.0D;
					pixels[L1 - 1] = 0.0D;
					pixels[M1 - 1] = 0.0D;
					pixels[N1 - 1] = 0.0D;
					pixels[O1 - 1] = 0.0D;
					pixels[H1 - 2] = 0.0D;
					pixels[I1 - 2] = 0.0D;
					pixels[J1 - 2] = 0.0D;
					pixels[K1 - 2] = 0.0D;
					pixels[L1 - 2] = 0.0D;
					pixels[M1 - 2] = 0.0D;
					pixels[N1 - 2] = 0.0D;
					pixels[O1 - 2] = 0.0D;
				}
				// Same mapping with a step of 6, e.g. startRow 0, endRow 60, startY 54 gives 5 +
				// 90 * 55 / 60 = 87.5, cast to 87.
				setProgress((int) (5.0D + 90.0D * ((startY + 1.0D - startRow) / ((double) endRow - startRow))));
			}
		}
		setProgress(100);
		return null;
	}

	//------------------------------------------------------------------
	// Executes on the event-dispatching thread when doInBackground()
	// has completed or been cancelled.
	//------------------------------------------------------------------
	@Override
	public void done() {
		try
		{
			// The task is over, so get does not block; it serves only to rethrow, throwing
			// CancellationException if the worker was cancelled.
			this.get();
		}
		catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			// get wraps any exception from fillHoles, such as an ArrayIndexOutOfBoundsException
			// when an offset runs past the array, in an ExecutionException; the worker's class
			// name goes with it.
			ModuleErrorDialog.showModuleError(e, new String("FixDoubleCFAHolesWorker"));	
		}
		catch (CancellationException ignore) {}
	}

	@Override
	protected Void doInBackground() {
		// Runs off the event thread; the result is always null, so done calls get only for its
		// exceptions.
		return fillHoles();
	}
} // END class FixDoubleCFAHolesWorker extends SwingWorker<Void, Void> ******************************************************************
