/*
 * Computes two values for each colour channel of a flat frame on a SwingWorker thread and returns
 * them as a two-row Object[][] with one column per channel. computeFlats loads pixel data into the
 * shared rawPixels buffer through a DoubleChannelLoader. For plain images it passes each raster
 * band in turn to a ChannelNormalizer; for mosaiced images it first sorts the pixels inside the
 * margins into bandOne, bandTwo and bandThree and normalizes those three. The pixel and band
 * buffers are static, so they carry over from one worker to the next and are reused while their
 * length still fits; clearCaches drops them. Progress goes through setProgress, which
 * propertyChange forwards to the shared progress bar, and a cancellation seen between steps makes
 * computeFlats return null.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.DoubleChannelLoader;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 ** FlatFieldWorker is a SwingWorker that computes per-channel values of a flat image.  Bayer mosaiced
 ** images (2x2 or 6x6 patterns) are first split into their colour channels.
 **/
public class FlatFieldWorker extends SwingWorker implements PropertyChangeListener
{
	
	
	/**
	 * Only the exact value "yes" selects the mosaic path in computeFlats; any other non-null value
	 * takes the per-band path.
	 */
	protected String bayerFlag;
	
	
	/**
	 * Exactly "RGGB", "GBRG", "BGGR" or "GRBG" selects 2x2 offsets; a value containing "GGGG" or
	 * "GBRGGBGR" takes the 6x6 path, where three 16-letter values have offset tables.
	 */
	protected String bayerPattern;
	
	
	/**
	 * Held by reference, not copied. Element 1 must be a BufferedImage and, on the mosaic path,
	 * element 15 an int[] of margins in the order left, right, bottom, top; the whole array is
	 * also handed to each DoubleChannelLoader.
	 */
	private Object[] inputData;
	
	
	/**
	 * Released by clearCaches along with the pixel and band buffers.
	 */
	static double[] cachedBuffer;
	
	
	/**
	 * One full channel of width times height doubles, shared by every worker because it is static;
	 * replaced by whatever array the loader returns.
	 */
	private static double[] rawPixels;
	
	
	/**
	 * On the 6x6 path holds 8 pixels per tile, tile k at 8k to 8k+7; on the 2x2 path one pixel per
	 * cell.
	 */
	private static double[] bandOne;
	
	
	/**
	 * On the 6x6 path holds 20 pixels per tile at 20k to 20k+19; on the 2x2 path two pixels per
	 * cell, so twice the length of bandOne.
	 */
	private static double[] bandTwo;
	
	
	/**
	 * Same length and layout as bandOne, filled from a different part of each tile or cell.
	 */
	private static double[] bandThree;
	
	
	
	
	/**
	 ** clearCaches will clear all caches used by the FlatFieldWorker.
	 **/
	public static void clearCaches()
	{
		// Nulling the static references lets the arrays be collected once nothing else holds them;
		// the next computeFlats call allocates fresh buffers of the needed size.
		cachedBuffer = null;
		rawPixels = null;
		bandOne = null;
		bandTwo = null;
		bandThree = null;
	}
	
	
	/**
	 ** The FlatFieldWorker(Object[], String, String) constructor will initialize the instance with the supplied 
	 ** inputData information.
	 **
	 ** @param inputData An Object[] array that contains the input image information.
	 ** @param strBayerFlag A String indicating whether or not the input image is Bayer mosaiced.
	 ** @param strBayerPattern A String containing the Bayer Pattern of the input image.
	 **/
	public FlatFieldWorker(Object[] inputData, String strBayerFlag, String strBayerPattern)
	{
		// Only stores the arguments; nothing is read or checked until computeFlats runs.
		this.inputData = inputData;
		bayerFlag = strBayerFlag;
		bayerPattern = strBayerPattern;
	}
	
	
	/**
	 ** A PropertyChangeListener that will be used to update the AstroPixelProcessor progress bar with the
	 ** progress of this worker.
	 **/
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Events other than progress, such as state changes, are ignored; the new value is the
		// percentage passed to setProgress in computeFlats.
		if ("progress" == evt.getPropertyName())
		{
			int progress = (Integer) evt.getNewValue();
			// Writes the progress bar directly from the thread that delivers the event.
			AstroPixelProcessor.progressBar.setValue(progress);
		}
	}
	
	
	/**
	 ** computeFlats() will compute two values for each channel of the flat image.
	 ** If the image is Bayer Mosaiced, the channels are first separated from the interleaved data in the
	 ** mosaic pattern.
	 **
	 ** @return A Object[][] array with two rows holding the computed values for each channel of the image,
	 **		or null if the worker was cancelled.
	 **/
	protected Object[][] computeFlats()
	{
		
		if (isCancelled())
			return null;
		
		// Progress moves through 5, 10, 15, 20, 25, then 50 and 95 once the pixels are unpacked
		// and normalized, ending at 100.
		setProgress(5);
		Object[][] flatMedians;
		// Only the size is read from the image here; the pixel values come later from
		// DoubleChannelLoader.
		int image_width = ((BufferedImage)inputData[1]).getWidth();
		int image_height = ((BufferedImage)inputData[1]).getHeight();
		// Used only by the non-mosaic branch; the mosaic branches compute the same product again.
		int numPixels = image_width * image_height;
		
		if (isCancelled())
			return null;
		
		setProgress(10);
		// A null bayerFlag throws here.
		if (bayerFlag.equals("yes") == true)
		{
			// Row 0 and row 1 hold the first and second value from each ChannelNormalizer; columns
			// 0, 1 and 2 belong to bandOne, bandTwo and bandThree.
			flatMedians = new Object[2][3];
			// The 6x6 branch is chosen by substring, so a pattern that passes this test but equals
			// none of the three tables below leaves all 36 offsets at 0, and every read of a tile
			// then takes the tile's origin pixel.
			if ((bayerPattern.contains("GGGG") == true) || (bayerPattern.contains("GBRGGBGR") == true))
			{
				int[] chameleonInlyingMargins = (int[]) inputData[15];
				int leftChameleonMargin = chameleonInlyingMargins[0];
				int rightChameleonMargin = chameleonInlyingMargins[1];
				int bottomChameleonMargin = chameleonInlyingMargins[2];
				int topChameleonMargin = chameleonInlyingMargins[3];
				
				// Rounds the left margin up to a multiple of 6, e.g. 8 becomes 8 + (6 - 2) = 14...
				// no: 8 % 6 = 2, so 8 + 4 = 12, and 13 becomes 18; with the bottom margin done the
				// same way every tile origin falls on a multiple of 6 from the raster origin.
				if (leftChameleonMargin % 6 != 0)
					leftChameleonMargin = leftChameleonMargin + (6 - (leftChameleonMargin % 6));
				if (bottomChameleonMargin % 6 != 0)
					bottomChameleonMargin = bottomChameleonMargin + (6 - (bottomChameleonMargin % 6));
					
				
				//Be sure that we don't use a 0 margin for image borders on each side.  This will call
				//  for at least a 12px wide margin for edge pixels.
				if (leftChameleonMargin < 12)
					leftChameleonMargin = 12;
				// The minimum of 12 is itself a multiple of 6, so clamping after rounding keeps
				// the left and bottom margins aligned; right and top are only clamped, not
				// rounded.
				if (rightChameleonMargin < 12)
					rightChameleonMargin = 12;
				if (bottomChameleonMargin < 12)
					bottomChameleonMargin = 12;
				if (topChameleonMargin < 12)
					topChameleonMargin = 12;
					
				//Get the 36 pixel offsets needed to obtain the pixels of the 6x6 pattern.
				int[] pixelOffsets = new int[36];
				for (int i = 0; i < pixelOffsets.length; i++)
				{
					pixelOffsets[i] = 0;
				}
				
				if (isCancelled())
					return null;
				
				setProgress(15);
				// Each entry is column + row × image_width inside the 6x6 tile, e.g. 4 + (5 *
				// image_width) is column 4 of row 5. In this first table every one of the 36 cells
				// appears exactly once. The unpacking loop sends entries 20 to 27 to bandOne, 0 to
				// 19 to bandTwo and 28 to 35 to bandThree, so the order of entries decides which
				// band a cell lands in.
				if (bayerPattern.equals("RBGGGGBRGGGGRBGG") == true)
				{
					pixelOffsets[0] = 4 + (5 * image_width);
					pixelOffsets[1] = 0 + (5 * image_width);
					pixelOffsets[2] = 1 + (5 * image_width);
					pixelOffsets[3] = 3 + (5 * image_width);
					pixelOffsets[4] = 5;
					pixelOffsets[5] = 2;
					pixelOffsets[6] = 4 + (1 * image_width);
					pixelOffsets[7] = 0 + (1 * image_width);
					pixelOffsets[8] = 1 + (1 * image_width);
					pixelOffsets[9] = 3 + (1 * image_width);
					pixelOffsets[10] = 4 + (2 * image_width);
					pixelOffsets[11] = 0 + (2 * image_width);
					pixelOffsets[12] = 1 + (2 * image_width);
					pixelOffsets[13] = 3 + (2 * image_width);
					pixelOffsets[14] = 5 + (3 * image_width);
					pixelOffsets[15] = 2 + (3 * image_width);
					pixelOffsets[16] = 4 + (4 * image_width);
					pixelOffsets[17] = 0 + (4 * image_width);
					pixelOffsets[18] = 1 + (4 * image_width);
					pixelOffsets[19] = 3 + (4 * image_width);
					pixelOffsets[20] = 2 + (5 * image_width);
					pixelOffsets[21] = 4;
					pixelOffsets[22] = 0;
					pixelOffsets[23] = 2 + (1 * image_width);
					pixelOffsets[24] = 5 + (2 * image_width);
					pixelOffsets[25] = 1 + (3 * image_width);
					pixelOffsets[26] = 3 + (3 * image_width);
					pixelOffsets[27] = 5 + (4 * image_width);
					pixelOffsets[28] = 5 + (5 * image_width);
					pixelOffsets[29] = 1;
					pixelOffsets[30] = 3;
					pixelOffsets[31] = 5 +(1 * image_width);
					pixelOffsets[32] = 2 + (2 * image_width);
					pixelOffsets[33] = 4 + (3 * image_width);
					pixelOffsets[34] = 0+ (3 * image_width);
					pixelOffsets[35] = 2 + (4 * image_width);
				}
				else if (bayerPattern.equals("GBRGGBGRBGGRGBRG") == true)
				{
					pixelOffsets[0] = 0;
					pixelOffsets[1] = 2;
					pixelOffsets[2] = 3;
					pixelOffsets[3] = 5;
					pixelOffsets[4] = 1 + (1 * image_width);
					pixelOffsets[5] = 4 + (1 * image_width);
					pixelOffsets[6] = 0 + (2 * image_width);
					pixelOffsets[7] = 2 + (2 * image_width);
					pixelOffsets[8] = 3 + (2 * image_width);
					pixelOffsets[9] = 5 + (2 * image_width);
					pixelOffsets[10] = 0 + (3 * image_width);
					pixelOffsets[11] = 2 + (3 * image_width);
					pixelOffsets[12] = 3 + (3 * image_width);
					pixelOffsets[13] = 5 + (3 * image_width);
					pixelOffsets[14] = 1 + (4 * image_width);
					pixelOffsets[15] = 4 + (4 * image_width);
					pixelOffsets[16] = 0 + (5 * image_width);
					pixelOffsets[17] = 2 + (5 * image_width);
					pixelOffsets[18] = 3 + (5 * image_width);
					pixelOffsets[19] = 5 + (5 * image_width);
					pixelOffsets[20] = 4;
					pixelOffsets[21] = 0 + (1 * image_width);
					pixelOffsets[22] = 2 + (1 * image_width);
					pixelOffsets[23] = 4 + (2 * image_width);
					pixelOffsets[24] = 1 + (3 * image_width);
					pixelOffsets[25] = 3 + (4 * image_width);
					pixelOffsets[26] = 5 + (4 * image_width);
					pixelOffsets[27] = 1 + (5 * image_width);
					pixelOffsets[28] = 1;
					pixelOffsets[29] = 3 + (1 * image_width);
					pixelOffsets[30] = 5 + (1 * image_width);
					pixelOffsets[31] = 1 + (2 * image_width);
					pixelOffsets[32] = 4 + (3 * image_width);
					pixelOffsets[33] = 0+ (4 * image_width);
					pixelOffsets[34] = 2 + (4 * image_width);
					pixelOffsets[35] = 4 + (5 * image_width);
				}
				else if (bayerPattern.equals("GGGGBRGGGGRBGGGG") == true)
				{
					pixelOffsets[0] = 4 + (4 * image_width);
					pixelOffsets[1] = 0 + (4 * image_width);
					pixelOffsets[2] = 1 + (4 * image_width);
					pixelOffsets[3] = 3 + (4 * image_width);
					pixelOffsets[4] = 5 + (5 * image_width);
					pixelOffsets[5] = 2 + (5 * image_width);
					pixelOffsets[6] = 4;
					pixelOffsets[7] = 0;
					pixelOffsets[8] = 1;
					pixelOffsets[9] = 3;
					pixelOffsets[10] = 4 + (1 * image_width);
					pixelOffsets[11] = 0 + (1 * image_width);
					pixelOffsets[12] = 1 + (1 * image_width);
					pixelOffsets[13] = 3 + (1 * image_width);
					pixelOffsets[14] = 5 + (2 * image_width);
					pixelOffsets[15] = 2 + (2 * image_width);
					pixelOffsets[16] = 4 + (3 * image_width);
					pixelOffsets[17] = 0 + (3 * image_width);
					pixelOffsets[18] = 1 + (3 * image_width);
					pixelOffsets[19] = 3 + (3 * image_width);
					pixelOffsets[20] = 2 + (4 * image_width);
					pixelOffsets[21] = 4 + (5 * image_width);
					pixelOffsets[22] = 0 + (5 * image_width);
					pixelOffsets[23] = 2 ;
					pixelOffsets[24] = 5 + (1 * image_width);
					pixelOffsets[25] = 1 + (2 * image_width);
					pixelOffsets[26] = 3 + (2 * image_width);
					pixelOffsets[27] = 5 + (3 * image_width);
					pixelOffsets[28] = 5 + (4 * image_width);
					pixelOffsets[29] = 1 + (5 * image_width);
					pixelOffsets[30] = 3 + (5 * image_width);
					pixelOffsets[31] = 5;
					pixelOffsets[32] = 2 + (1 * image_width);
					pixelOffsets[33] = 4 + (2 * image_width);
					pixelOffsets[34] = 0 + (2 * image_width);
					pixelOffsets[35] = 2 + (3 * image_width);
				}
				
				if (isCancelled())
					return null;
				
				// Offsets are computed before loading because they depend only on image_width, not
				// on pixel values.
				setProgress(20);
				
				//Load the first channel of the image into the double[] pixel buffer.
				
				int numChannelPixels = image_width * image_height;
				// The buffer is reused when its length matches the image, so repeated runs on
				// same-sized frames allocate nothing.
				if (rawPixels == null)
				{
					rawPixels = new double[numChannelPixels];
				}
				else if (rawPixels.length != numChannelPixels)
				{
					rawPixels = null;
					rawPixels = new double[numChannelPixels];
				}
				
				// Channel 0 is loaded into rawPixels; the Future returned by submit is discarded
				// and the loader itself is polled, so it must report its own completion.
				DoubleChannelLoader loader = new DoubleChannelLoader(0, rawPixels, inputData);
				AstroPixelProcessor.primaryExecutor.submit(loader);
				// Polls every millisecond until the load ends; an interrupt while sleeping cancels
				// both the loader and this worker, and the loop then waits for the cancelled
				// loader to report done.
				while (loader.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ex)
					{
						loader.cancel(true);
						this.cancel(true);
					}
				}
				try
				{
					// The returned array replaces rawPixels, so the static buffer follows whatever
					// the loader hands back.
					rawPixels = (double[]) loader.get();
				}
				catch (InterruptedException ex)
				{
					this.cancel(true);
				}
				catch (ExecutionException ex)
				{
					// A failure in the loader is shown to the user and ends the worker through
					// cancellation, caught by the check below.
					ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
					this.cancel(true);
				}
				catch (CancellationException ex)
				{
					this.cancel(true);
				}
				loader = null;
				
				if (isCancelled())
					return null;
				
				//Unpack each channel into it's own 1D array, or memory segment
				
				int height = image_height - topChameleonMargin - bottomChameleonMargin;
				int width = image_width - rightChameleonMargin - leftChameleonMargin;
				
				// Trims the usable area down to whole tiles, e.g. a 4000-pixel height with
				// 12-pixel top and bottom margins gives 3976, cut to 3972, or 662 tiles.
				if (height % 6 != 0)
					height = height - (height % 6);
				if (width % 6 != 0)
					width = width - (width % 6);
				
				// Width and height are both multiples of 6 here, so dividing by 36 is exact; e.g.
				// 5976 × 3972 gives 659352 tiles, 5274816 doubles for bandOne and bandThree and
				// 13187040 for bandTwo. A negative product, from margins larger than the image in
				// one direction, makes the allocation throw NegativeArraySizeException.
				int numRedGreenPixels = (width * height) / 36 * 8;
				int numGreenBluePixels = (width * height) / 36 * 20;
				
				//Reuse the band buffers if their size still fits, otherwise reallocate them.
				if (bandOne == null)
				{
					bandOne = new double[numRedGreenPixels];
				}
				else if (bandOne.length != numRedGreenPixels)
				{
					bandOne = null;
					bandOne = new double[numRedGreenPixels];
				}
				if (bandTwo == null)
				{
					bandTwo = new double[numGreenBluePixels];
				}
				else if (bandTwo.length != numGreenBluePixels)
				{
					bandTwo = null;
					bandTwo = new double[numGreenBluePixels];
				}
				if (bandThree == null)
				{
					bandThree = new double[numRedGreenPixels];
				}
				else if (bandThree.length != numRedGreenPixels)
				{
					bandThree = null;
					bandThree = new double[numRedGreenPixels];
				}
				
				if (isCancelled())
					return null;
				
				setProgress(25);
				
				// count is the tile index. Tiles are read in steps of 6, starting at the bottom and
				// left margins and staying inside the area the margins leave.
				int count = 0;
				// Tiles are visited row by row, left to right, so tile k's pixels occupy slot k of
				// every band. The last tile starts 6 below the bound, and the top and right
				// margins are at least 12, so every offset stays inside rawPixels.
				int y = bottomChameleonMargin;
				while (y < height + bottomChameleonMargin)
				{
					
					int rowStart = y * image_width;
					int x = leftChameleonMargin;
					while (x < width + leftChameleonMargin)
					{
						
						int position = x + rowStart;
						int index1 = position + pixelOffsets[21];
						int index2 = position + pixelOffsets[22];
						int index3 = position + pixelOffsets[23];
						int index4 = position + pixelOffsets[24];
						int index5 = position + pixelOffsets[25];
						int index6 = position + pixelOffsets[26];
						int index7 = position + pixelOffsets[27];
						int index8 = position + pixelOffsets[28];
						int index9 = position + pixelOffsets[29];
						int index10 = position + pixelOffsets[30];
						int index11 = position + pixelOffsets[31];
						int index12 = position + pixelOffsets[32];
						int index13 = position + pixelOffsets[33];
						int index14 = position + pixelOffsets[34];
						int index15 = position + pixelOffsets[35];
						int index16 = position + pixelOffsets[0];
						int index17 = position + pixelOffsets[1];
						int index18 = position + pixelOffsets[2];
						int index19 = position + pixelOffsets[3];
						int index20 = position + pixelOffsets[4];
						int index21 = position + pixelOffsets[5];
						int index22 = position + pixelOffsets[6];
						int index23 = position + pixelOffsets[7];
						int index24 = position + pixelOffsets[8];
						int index25 = position + pixelOffsets[9];
						int index26 = position + pixelOffsets[10];
						int index27 = position + pixelOffsets[11];
						int index28 = position + pixelOffsets[12];
						int index29 = position + pixelOffsets[13];
						int index30 = position + pixelOffsets[14];
						int index31 = position + pixelOffsets[15];
						int index32 = position + pixelOffsets[16];
						int index33 = position + pixelOffsets[17];
						int index34 = position + pixelOffsets[18];
						int index35 = position + pixelOffsets[19];
						int index36 = position + pixelOffsets[20];

						
						// bandOne starts with entry 20 of the offset table, then takes entries 21
						// to 27.
						bandOne[8 * count] = rawPixels[index36];
						bandOne[8 * count + 1] = rawPixels[index1];
						bandOne[8 * count + 2] = rawPixels[index2];
						bandOne[8* count + 3] = rawPixels[index3];
						bandOne[8 * count + 4] = rawPixels[index4];
						bandOne[8 * count + 5] = rawPixels[index5];
						bandOne[8 * count + 6] = rawPixels[index6];
						bandOne[8 * count + 7] = rawPixels[index7];
						
						// bandTwo takes table entries 0 to 19 in order.
						bandTwo[20 * count] = rawPixels[index16];
						bandTwo[20 * count + 1] = rawPixels[index17];
						bandTwo[20 * count + 2] = rawPixels[index18];
						bandTwo[20* count + 3] = rawPixels[index19];
						bandTwo[20 * count + 4] = rawPixels[index20];
						bandTwo[20 * count + 5] = rawPixels[index21];
						bandTwo[20 * count + 6] = rawPixels[index22];
						bandTwo[20 * count + 7] = rawPixels[index23];
						bandTwo[20 * count + 8] = rawPixels[index24];
						bandTwo[20* count + 9] = rawPixels[index25];
						bandTwo[20 * count + 10] = rawPixels[index26];
						bandTwo[20 * count + 11] = rawPixels[index27];
						bandTwo[20* count + 12] = rawPixels[index28];
						bandTwo[20 * count + 13] = rawPixels[index29];
						bandTwo[20 * count + 14] = rawPixels[index30];
						bandTwo[20 * count + 15] = rawPixels[index31];
						bandTwo[20 * count + 16] = rawPixels[index32];
						bandTwo[20 * count + 17] = rawPixels[index33];
						bandTwo[20* count + 18] = rawPixels[index34];
						bandTwo[20 * count + 19] = rawPixels[index35];
						
						// bandThree takes table entries 28 to 35 in order.
						bandThree[8 * count] = rawPixels[index8];
						bandThree[8 * count + 1] = rawPixels[index9];
						bandThree[8 * count + 2] = rawPixels[index10];
						bandThree[8* count + 3] = rawPixels[index11];
						bandThree[8 * count + 4] = rawPixels[index12];
						bandThree[8 * count + 5] = rawPixels[index13];
						bandThree[8 * count + 6] = rawPixels[index14];
						bandThree[8 * count + 7] = rawPixels[index15];
						
						count++;
						x = x + 6;
					}//end inner loop
					
					// Cancellation is checked once per row of tiles, not per tile.
					if (isCancelled())
						return null;
					
					y = y + 6;
				}//end outer loop
			}
			else
			{
				int[] chameleonInlyingMargins = (int[]) inputData[15];
				int leftChameleonMargin = chameleonInlyingMargins[0];
				int rightChameleonMargin = chameleonInlyingMargins[1];
				int bottomChameleonMargin = chameleonInlyingMargins[2];
				int topChameleonMargin = chameleonInlyingMargins[3];
				
				// Rounds the left and bottom margins up to even, e.g. 5 becomes 6, so each 2x2
				// cell starts at an even column and row.
				if (leftChameleonMargin % 2 != 0)
					leftChameleonMargin = leftChameleonMargin + (2 - (leftChameleonMargin % 2));
				if (bottomChameleonMargin % 2 != 0)
					bottomChameleonMargin = bottomChameleonMargin + (2 - (bottomChameleonMargin % 2));
					
				//Be sure that we don't use a 0 margin for image borders on each side.  This will call
				//  for at least a 4px wide margin for edge pixels.
				if (leftChameleonMargin < 4)
					leftChameleonMargin = 4;
				// Clamping to 4 happens after rounding and 4 is even, so the left and bottom
				// margins stay even.
				if (rightChameleonMargin < 4)
					rightChameleonMargin = 4;
				if (bottomChameleonMargin < 4)
					bottomChameleonMargin = 4;
				if (topChameleonMargin < 4)
					topChameleonMargin = 4;
				
				//Get the 4 pixel offsets needed to obtain the RGGB 2x2 pattern pixels.
				int offset_00 = 0;
				// An unknown pattern string leaves all four offsets at 0, so every band reads the
				// cell's origin pixel.
				int offset_01 = 0;
				int offset_10 = 0;
				int offset_11 = 0;
				
				if (isCancelled())
					return null;
				
				setProgress(15);
				// Reading the pattern letters row by row, offset_00 points at the R cell,
				// offset_11 at the B cell and the other two at the G cells; e.g. for GBRG, R is
				// the first letter of the second row, hence image_width.
				if (bayerPattern.equals("RGGB") == true)
				{
					offset_00 = 0;
					offset_01 = 1;
					offset_10 = image_width;
					offset_11 = image_width + 1;
				}
				else if (bayerPattern.equals("GBRG") == true)
				{
					offset_00 = image_width;
					offset_01 = image_width + 1;
					offset_10 = 0;
					offset_11 = 1;
				}
				else if (bayerPattern.equals("BGGR") == true)
				{
					offset_00 = image_width + 1;
					offset_01 = image_width;
					offset_10 = 1;
					offset_11 = 0;
				}
				else if (bayerPattern.equals("GRBG") == true)
				{
					offset_00 = 1;
					offset_01 = 0;
					offset_10 = image_width + 1;
					offset_11 = image_width;
				}
				
				if (isCancelled())
					return null;
				
				setProgress(20);
				
				//Load the first channel of the image into the double[] pixel buffer.
				
				int numChannelPixels = image_width * image_height;
				// Same reuse rule and loading steps as the 6x6 branch.
				if (rawPixels == null)
				{
					rawPixels = new double[numChannelPixels];
				}
				else if (rawPixels.length != numChannelPixels)
				{
					rawPixels = null;
					rawPixels = new double[numChannelPixels];
				}
				
				DoubleChannelLoader loader = new DoubleChannelLoader(0, rawPixels, inputData);
				AstroPixelProcessor.primaryExecutor.submit(loader);
				while (loader.isDone() == false)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ex)
					{
						loader.cancel(true);
						this.cancel(true);
					}
				}
				try
				{
					// If loading failed or was cancelled, the worker is cancelled and the check
					// before the unpacking loop returns null.
					rawPixels = (double[]) loader.get();
				}
				catch (InterruptedException ex)
				{
					this.cancel(true);
				}
				catch (ExecutionException ex)
				{
					ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
					this.cancel(true);
				}
				catch (CancellationException ex)
				{
					this.cancel(true);
				}
				loader = null;
				
				//Unpack each channel into it's own 1D array, or memory segment
				
				int height = image_height - topChameleonMargin - bottomChameleonMargin;
				int width = image_width - rightChameleonMargin - leftChameleonMargin;
				
				// Trims to whole cells, e.g. 5992 × 3992 stays even and gives 5980016 cells, so
				// bandTwo gets 11960032 doubles.
				if (height % 2 != 0)
					height = height - 1;
				if (width % 2 != 0)
					width = width - 1;
				
				int numBandPixels = (width * height) / 4;
				
				//Reuse the band buffers if their size still fits, otherwise reallocate them.
				if (bandOne == null)
				{
					bandOne = new double[numBandPixels];
				}
				else if (bandOne.length != numBandPixels)
				{
					bandOne = null;
					bandOne = new double[numBandPixels];
				}
				if (bandTwo == null)
				{
					bandTwo = new double[2 * numBandPixels];
				}
				else if (bandTwo.length != 2 * numBandPixels)
				{
					bandTwo = null;
					bandTwo = new double[2 * numBandPixels];
				}
				if (bandThree == null)
				{
					bandThree = new double[numBandPixels];
				}
				else if (bandThree.length != numBandPixels)
				{
					bandThree = null;
					bandThree = new double[numBandPixels];
				}
				
				if (isCancelled())
					return null;
				
				setProgress(25);
				
				// Cells are visited row by row in steps of 2; the top and right margins of at
				// least 4 keep the +1 row and column offsets inside the image.
				int count = 0;
				int y = bottomChameleonMargin;
				while (y < height + bottomChameleonMargin)
				{
					
					int rowStart = y * image_width;
					int x = leftChameleonMargin;
					while (x < width + leftChameleonMargin)
					{
						
						int position = x + rowStart;
						int index0 = position + offset_00;
						int index1 = position + offset_01;
						int index2 = position + offset_10;
						int index3 = position + offset_11;
						
						bandOne[count] = rawPixels[index0];
						// The two G pixels of each cell sit side by side in bandTwo at 2k and
						// 2k+1.
						bandTwo[2 * count] = rawPixels[index1];
						bandTwo[2 * count + 1] = rawPixels[index2];
						bandThree[count] = rawPixels[index3];
						
						count++;
						x = x + 2;
					}//end inner loop
					
					if (isCancelled())
						return null;
					
					y = y + 2;
				}//end outer loop
			}
			
			if (isCancelled())
				return null;
			
			setProgress(50);
			
			// Each band is normalized in turn and get blocks until it finishes, so the three bands
			// are never processed at once.
			Future future = AstroPixelProcessor.primaryExecutor.submit(new ChannelNormalizer(this, bandOne));
			
			try
			{
				double[] redGreenMedian = (double[]) future.get();
				// Only the first two entries of the returned array are used.
				flatMedians[0][0] = redGreenMedian[0];
				flatMedians[1][0] = redGreenMedian[1];
			}
			catch (InterruptedException | CancellationException ex)
			{
				this.cancel(true);
			}
			catch (ExecutionException ex)
			{
				ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
				this.cancel(true);
			}
			
			// After a failed or interrupted wait the future is cancelled too, so an unfinished
			// normalizer is asked to stop.
			if (isCancelled())
			{
				future.cancel(true);
				return null;
			}
			
			Future greenFuture = AstroPixelProcessor.primaryExecutor.submit(new ChannelNormalizer(this,bandTwo));
			
			try
			{
				double[] greenMedian = (double[]) greenFuture.get();
				flatMedians[0][1] = greenMedian[0];
				flatMedians[1][1] = greenMedian[1];
				
			}
			catch (InterruptedException | CancellationException ex)
			{
				this.cancel(true);
			}
			catch (ExecutionException ex)
			{
				ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
				this.cancel(true);
			}
			
			if (isCancelled())
			{
				greenFuture.cancel(true);
				return null;
			}
			
			Future blueFuture = AstroPixelProcessor.primaryExecutor.submit(new ChannelNormalizer(this, bandThree));
			
			try
			{
				double[] blueMedian = (double[]) blueFuture.get();
				flatMedians[0][2] = blueMedian[0];
				flatMedians[1][2] = blueMedian[1];
				
			}
			catch (InterruptedException | CancellationException ex)
			{
				this.cancel(true);
			}
			catch (ExecutionException ex)
			{
				ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
				this.cancel(true);
			}
			
			if (isCancelled())
			{
				blueFuture.cancel(true);
				return null;
			}
			
			// The mosaic path jumps from 50 to 95 without progress updates between the three
			// channels.
			setProgress(95);
		}
		else
		{
			
			if (isCancelled())
				return null;
			
			setProgress(15);
			// One column per raster band, so a grey image gives a 2x1 result and an RGB image 2x3.
			int numBands = ((BufferedImage)inputData[1]).getRaster().getNumBands();
			flatMedians = new Object[2][numBands];
			
			// All bands share one buffer; each load overwrites the previous band's pixels.
			if (rawPixels == null)
			{
				rawPixels = new double[numPixels];
			}
			else if (rawPixels.length != numPixels)
			{
				rawPixels = null;
				rawPixels = new double[numPixels];
			}
			
			for (int i = 0; i < numBands; i++)
			{
				// Band i is loaded with the same polling and error handling as on the mosaic path.
				DoubleChannelLoader loader = new DoubleChannelLoader(i, rawPixels, inputData);
				AstroPixelProcessor.primaryExecutor.submit(loader);
				while (loader.isDone() == false )
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ex)
					{
						loader.cancel(true);
						this.cancel(true);
					}
				}
				try
				{
					rawPixels = (double[]) loader.get();
				}
				catch (InterruptedException ex)
				{
					this.cancel(true);
				}
				catch (ExecutionException ex)
				{
					ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
					this.cancel(true);
				}
				catch (CancellationException ex)
				{
					this.cancel(true);
				}
				loader = null;
				
				if (isCancelled())
					return null;
				
				// The normalizer works on rawPixels itself, so waiting on get before the next
				// iteration is what stops the next load from overwriting data still in use.
				Future future = AstroPixelProcessor.primaryExecutor.submit(new ChannelNormalizer(this, rawPixels));
				
				try
				{
					double[] median = (double[]) future.get();
					// Column i receives band i's two values, so column order matches raster band
					// order.
					flatMedians[0][i] = median[0];
					flatMedians[1][i] = median[1];
				}
				catch (InterruptedException | CancellationException ex)
				{
					this.cancel(true);
				}
				catch (ExecutionException ex)
				{
					ModuleErrorDialog.showModuleError(ex, new String("MakeFlatLuminanceFloat"));
					this.cancel(true);
				}
				
				if (this.isCancelled())
				{
					future.cancel(true);
					return null;
				}
			}
			
			
			if (isCancelled())
				return null;
			
			setProgress(95);
		}
		
		if (isCancelled())
			return null;
		
		setProgress(100);
		
		// On success every column has both rows filled; any failure along the way cancels the
		// worker and returns null instead of a partial array.
		return flatMedians;
	}
	
	
	/**
	 ** doInBackground() will perform the computations of computeFlats() in the worker thread.
	 **/
	@Override
	protected Object doInBackground()
	{
		// Runs on the worker thread; the array from computeFlats becomes the worker's result, null
		// when cancelled.
		return computeFlats();
	}

}
