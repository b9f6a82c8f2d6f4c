/*
 * Combines one to nine registered input images into one new image of the same size and data type,
 * as a SwingWorker whose doInBackground delegates to combineChannels and whose done passes a saved
 * file on to a frame-details task. combineChannels reads each input's column-data array from the
 * inputs list, checks that all widths, heights and data types agree, allocates the output, and
 * copies the per-input panel settings into numbered fields of this object. It then cuts the work
 * into contiguous ranges and submits one range worker per range to the shared primary executor,
 * handing each worker this object, so all of them share the same fields and the same output.
 * Inputs that are all float and pixel-interleaved are split by flat array index; any other mix is
 * split by image rows. The result is then either loaded into the viewer (temporary false) or
 * written to disk as FITS (temporary true), and only the disk path returns data for done.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.CalibrationPreparer;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.deepSky.PreviewFilterTask;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameDetailsTask;
import com.dalrivio.imageLoaders.BaseImageLoader;
import com.dalrivio.imageSavers.BackgroundLoader;
import com.dalrivio.imageViewer.ViewerReset;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Holds all state for one combine run. Per-input values live in numbered fields rather than
 * arrays, and every range worker is built with a reference to this object. A new per-input setting
 * therefore needs a field here and an assignment in each input-count branch that should set it.
 */
class CombineRgbWorker extends SwingWorker
{
/**
 * Panel the settings are read from. Its percent, exposure, fraction and offset values are copied
 * into the fields below once per run, before any range worker is submitted.
 */
final CombineRgbPanel panel;

/**
 * Each element is an Object[] whose slot 2 holds that input's column-data array. List order fixes
 * which input becomes channel0, channel1 and so on, and therefore which settings fields belong to
 * it. The list is dropped at the end of done.
 */
private ArrayList inputs = null;

/**
 * Chooses the output path. False loads the result into the viewer and makes combineChannels return
 * null; true writes it to disk as FITS and returns the saved file and labels for done.
 */
private boolean temporary = false;

/**
 * Column-data arrays of the inputs, channel0 for the first list element up to channel8 for the
 * ninth. Slot 1 must hold a BufferedImage, slots 6 and 9 double arrays whose first entry is read,
 * slot 23 a Double, and slot 48 a Double or null, or the casts fail. A run sets only the first
 * inputCount of these; higher ones keep whatever an earlier run stored.
 */
Object[] channel0, channel1, channel2, channel3;
Object[] channel4, channel5, channel6, channel7, channel8;

/**
 * Output image from RasterConverter.create. While it is null there is no result and
 * combineChannels returns null. It is reset at the start of each run and set back to null as soon
 * as it is placed in the returned column data.
 */
BufferedImage combinedImage = null;

/**
 * Header of the first input that carries one. It is passed to the FITS saver and stays null when
 * no input has slot 51 set.
 */
private Header header = null;

/**
 * Size of the input list when combineChannels starts; it selects which of the nine branches runs.
 */
private int inputCount;

/**
 * Width of the first input. Only the one-, two- and three-input branches set it, together with a
 * local height; the four-to-nine branches use the widths array instead.
 */
int width;

/**
 * Widths of the second and third inputs, compared against width in the two- and three-input size
 * checks.
 */
private int width1, width2;

/**
 * Largest slot-23 value among the inputs, written back into slot 23 of the result. Example: inputs
 * holding 120.0, 300.0 and 180.0 give 300.0.
 */
double maxExposure = 0.0;

/**
 * Scale factors, three per input: each is the matching panel percent divided by 100, so a percent
 * of 120 gives 1.2. scale0 to scale2 belong to the first input, scale3 to scale5 to the second,
 * and so on. A branch for n inputs sets scale0 up to scale(3n-1) and leaves the others untouched.
 */
float scale0;
float scale1;
float scale2;
float scale3;
float scale4;
float scale5;
float scale6;
float scale7;
float scale8;
float scale9;
float scale10;
float scale11;
float scale12;
float scale13;
float scale14;
float scale15;
float scale16;
float scale17;
float scale18;
float scale19;
float scale20;
float scale21;
float scale22;
float scale23;
float scale24;
float scale25;
float scale26;

/**
 * First entry of each input's slot-6 array, narrowed to float.
 */
float level0 = 0f;
float level1 = 0f;
float level2 = 0f;
float level3 = 0f;
float level4 = 0f;
float level5 = 0f;
float level6 = 0f;
float level7 = 0f;
float level8 = 0f;
/**
 * Result of CombineRgbPanel.maxLevel over the levels set in a run; it also decides
 * brightestChannel, whose slot 48 is copied into the result.
 */
float combinedLevel = 0f;

/**
 * First entry of each input's slot-9 array, narrowed to float.
 */
float value0 = 0f;
float value1 = 0f;
float value2 = 0f;
float value3 = 0f;
float value4 = 0f;
float value5 = 0f;
float value6 = 0f;
float value7 = 0f;
float value8 = 0f;
/**
 * Result of Statistics.max over the values set in a run; with one input it is simply value0.
 */
float combinedValue = 0f;

/**
 * Panel exposure settings divided by 1000, so a panel value of 1500 becomes 1.5. They have no
 * initializer and start at 0 like any float field.
 */
float exposure0;
float exposure1;
float exposure2;
float exposure3;
float exposure4;
float exposure5;
float exposure6;
float exposure7;
float exposure8;

/**
 * Panel fraction settings divided by 100, so 25 becomes 0.25. No range check is made here, so the
 * set fractions may sum to more than 1.
 */
float fraction0 = 0f;
float fraction1 = 0f;
float fraction2 = 0f;
float fraction3 = 0f;
float fraction4 = 0f;
float fraction5 = 0f;
float fraction6 = 0f;
float fraction7 = 0f;
float fraction8 = 0f;
/**
 * One minus the sum of the fractions set in a run, floored at 0. With fractions 0.3 and 0.5 it is
 * 0.2; with 0.6 and 0.7 the raw -0.3 becomes 0.
 */
float remainderFraction = 0f;
/**
 * True when any of the panel fractions in use is non-zero. It is tested on the raw panel values,
 * not on the divided fractions.
 */
boolean hasFractions = false;

/**
 * Panel offset settings divided by 1000, so 250 becomes 0.25.
 */
float offset0 = 0f;
float offset1 = 0f;
float offset2 = 0f;
float offset3 = 0f;
float offset4 = 0f;
float offset5 = 0f;
float offset6 = 0f;
float offset7 = 0f;
float offset8 = 0f;

/**
 * Sizes and data types of the inputs in the four-to-nine branches, index i belonging to channel i.
 * They feed the pairwise size check and are nulled after a successful combine.
 */
int[] widths = null;
int[] heights = null;
int[] dataTypes = null;

/**
 * Backing float array of the output raster on the flat path. It is nulled once the workers finish,
 * so this object stops referring to it while the data stays reachable through the image.
 */
float[] outData = null;
/**
 * Backing float arrays of the inputs, set only on the flat path. The ranges are computed from
 * channelData0's length alone, so the other arrays must be as long; the earlier size and type
 * check is what supports this.
 */
float[] channelData0 = null;
float[] channelData1 = null;
float[] channelData2 = null;
float[] channelData3 = null;
float[] channelData4 = null;
float[] channelData5 = null;
float[] channelData6 = null;
float[] channelData7 = null;
float[] channelData8 = null;

//*****************************************************************************

//constructor:
protected CombineRgbWorker(final CombineRgbPanel panel, ArrayList inputs, boolean temporary)
{
// Stores the panel, the input list and the output choice. Building an instance already changes
// application state, through the two calls below, before the worker is executed.
super();

this.panel = panel;

this.inputs = inputs;

this.temporary = temporary;

// Paired with setBusy(true) at the end of done, which runs on every outcome, including failure and
// cancellation.
PreviewFilterTask.setBusy(false);

// The only MainPanel.end call in this class is in done's cancellation handler.
MainPanel.begin();
}

//*****************************************************************************

private double clampDouble(double value, double max)
{
// Limits value to the range 0 to max. The lower bound is applied last, so a negative max still
// yields 0: value 5 with max -1 becomes -1 and then 0. Example: 1.3 with max 1.0 gives 1.0, and
// -0.2 gives 0. NaN fails both comparisons and comes back unchanged.
if (value > max) value = max;
if (value < 0) value = 0;
return value;
}

/**
 * Same clamp as clampDouble for a float value against a double max; max is cast to float only when
 * it is used, so 2.5f with max 1.0 returns 1.0f, and a negative value returns 0.
 */
private float clampFloat(float value, double max)
{
if (value > max) value = (float)max;
if (value < 0) value = 0;
return value;
}

//*****************************************************************************

private double getChannelLevel(int channel)
{
// Returns slot 48 of the given channel's column data as a double, for copying into slot 48 of the
// result. The result is 0.0 when that slot is null or when channel lies outside 0 to 8, including
// the -1 that brightestChannel keeps when no level matched. A non-null slot must hold a Double or
// the cast throws.
double level = 0.0;

if (channel == 0)
	{
	// The null test guards the unboxing cast below; casting a null Object to double would throw
	// NullPointerException.
	if (channel0[48] != null)
		{
		level = (double)channel0[48];
		}
	}
else if (channel == 1)
	{
	if (channel1[48] != null)
		{
		level = (double)channel1[48];
		}
	}
else if (channel == 2)
	{
	if (channel2[48] != null)
		{
		level = (double)channel2[48];
		}
	}
else if (channel == 3)
	{
	if (channel3[48] != null)
		{
		level = (double)channel3[48];
		}
	}
else if (channel == 4)
	{
	if (channel4[48] != null)
		{
		level = (double)channel4[48];
		}
	}
else if (channel == 5)
	{
	if (channel5[48] != null)
		{
		level = (double)channel5[48];
		}
	}
else if (channel == 6)
	{
	if (channel6[48] != null)
		{
		level = (double)channel6[48];
		}
	}
else if (channel == 7)
	{
	if (channel7[48] != null)
		{
		level = (double)channel7[48];
		}
	}
else if (channel == 8)
	{
	if (channel8[48] != null)
		{
		level = (double)channel8[48];
		}
	}

// Each branch tests only one channel, so the value comes from exactly one slot or stays 0.0.
return level;
}

//*****************************************************************************

protected Object[] combineChannels()
{
// The same message is written whichever output path is taken.
AstroPixelProcessor.logArea.append("Creating temporary RGB combined image, please wait..." +
System.lineSeparator());

CalibrationPreparer.prepare();

// Cleared first so that an image left over from an earlier run on this object cannot be returned
// when every branch below fails.
combinedImage = null;

// Any count other than one to nine matches no branch, leaves combinedImage null and makes the
// method return null without a message.
inputCount = inputs.size();

Object[] inputArray;
Object[] columnData;

//find input header if present:
header = null;
// Scans the inputs in list order and keeps the header of the first one whose slot 51 is set;
// headers of later inputs are ignored.
for (int idx = 0; idx < inputCount; idx++)
	{
	inputArray = (Object[])inputs.get(idx);
	columnData = (Object[])inputArray[2];

	if (columnData[51] != null)
		{
		header = (Header)columnData[51];

		// Removes the CBG-1, CBG-2 and CBG-3 keys from that header object itself, not from a copy,
		// so the input's own header loses them as well. The containsKey tests keep deleteKey from
		// being called for absent keys.
		if (header.containsKey("CBG-1")) header.deleteKey("CBG-1");
		if (header.containsKey("CBG-2")) header.deleteKey("CBG-2");
		if (header.containsKey("CBG-3")) header.deleteKey("CBG-3");

		// Stops at the first match, so at most one header is changed.
		break;
		}
	}

// Selected entry of the target box, passed unchanged to every range worker of the run.
String outputBaseName = (String)panel.targetBox.getItemAt(panel.targetBox.getSelectedIndex());

// Index of the input whose level equals combinedLevel. It stays -1 until a branch finds one, and
// getChannelLevel maps -1 to 0.0.
int brightestChannel = -1;

//-----------------------------------------------------------------------------

if (inputCount == 0) return null;

//-----------------------------------------------------------------------------

else if (inputCount == 1)
	{
	// With one input there is nothing to compare, so no size check is made and the output takes
	// this input's width, height and data type directly.
	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	width = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	int height = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	int dataType = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	// A null image skips all processing and shows the allocation error with the requested size
	// instead.
	combinedImage = RasterConverter.create(width, height, dataType);

	//------------

	if (combinedImage != null)
		{
		// With one input the maximum is just that input's slot-23 value.
		maxExposure = (double)channel0[23];

		// One input still gets three scale factors, keeping the three-per-input layout used by
		// every branch.
		scale0 = panel.percent0 / 100f;
		scale1 = panel.percent1 / 100f;
		scale2 = panel.percent2 / 100f;

		level0 = (float)((double[])channel0[6])[0];

		// The single input is the only candidate, so no search is run and its level and value are
		// used as the combined ones.
		brightestChannel = 0;

		combinedLevel = level0;

		value0 = (float)((double[])channel0[9])[0];
		combinedValue = value0;

		exposure0 = panel.exposure0 / 1000f;

		fraction0 = panel.fraction0 / 100f;
		hasFractions = false;
		// Unlike fraction0, this test looks at the raw panel value, so any non-zero setting
		// counts.
		if (panel.fraction0 != 0) hasFractions = true;
		// Example: a panel fraction of 40 gives fraction0 0.4 and remainderFraction 0.6; a
		// fraction of 150 gives a raw -0.5, floored to 0.
		remainderFraction = 1f - fraction0;
		if (remainderFraction < 0) remainderFraction = 0f;

		offset0 = panel.offset0 / 1000f;

		// The data type and sample model decide the split: a float buffer in pixel-interleaved
		// layout is treated as one flat array of indices, anything else is split into row ranges
		// of the image.
		int imageDataType =	((BufferedImage)channel0[1]
				).getRaster().getDataBuffer().getDataType();

		boolean isPixelInterleavedSampleModel =
			((BufferedImage)channel0[1]
				).getRaster().getSampleModel()
					instanceof PixelInterleavedSampleModel;

		//multiThreading data:

		final int threadCount = AstroPixelProcessor.threadCount;

		// Flat split: each worker gets a half-open range of indices into the backing float arrays.
		if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel)
			{
			// DataBufferFloat.getData returns the buffer's backing array, so writes into outData
			// land directly in combinedImage.
			outData = ((DataBufferFloat)combinedImage.getRaster(
					).getDataBuffer()).getData();
			channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
							).getRaster().getDataBuffer()).getData();

			//multiThread:
			final int length = channelData0.length;
			// Splits length as evenly as possible, giving the first length % threadCount ranges
			// one extra element. Example: length 10 with 4 threads gives divisor 2 and addOne 2,
			// so the ranges are [0,3), [3,6), [6,8) and [8,10).
			final int divisor = length / threadCount;
			int addOne = length % threadCount;
			final int[][] limits = new int[threadCount][2];

			// Number of ranges actually used. When length is smaller than threadCount the ranges
			// reach length early and the loop stops there: length 3 with 4 threads gives [0,1),
			// [1,2), [2,3) and newCount 3, so no empty range gets a worker. A length of 0 yields
			// one empty range.
			int newCount = 1;
			for (int i = 0; i < threadCount; i++)
				{
				// Each range starts where the previous one ended, so the ranges are contiguous and
				// never overlap.
				if (i == 0) limits[i][0] = 0;
				else limits[i][0] = limits[i-1][1];

				if (addOne > 0)
					{
					limits[i][1] = limits[i][0] + divisor + 1;
					addOne--;
					}
				else limits[i][1] = limits[i][0] + divisor;

				// The ranges sum to divisor times threadCount plus the remainder, which is exactly
				// length, so this test fires by the last iteration at the latest and newCount is
				// always set here.
				if (limits[i][1] == length)
					{
					newCount = i+1;
					break;
					}
				}

			// One worker per range, each built with this object and its start and end, so all of
			// them see the settings and arrays stored in the fields above and each gets a disjoint
			// range.
			CombineOneChannelFloatBufferWorker[] workers =
				new CombineOneChannelFloatBufferWorker[newCount];

			for (int i = 0; i < newCount; i++)
				{
				workers[i] = new CombineOneChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

				// Workers run on the shared primary executor; this thread only submits them and
				// then waits.
				AstroPixelProcessor.primaryExecutor.submit(workers[i]);
				}

			for (int i = 0; i < newCount; i++)
				{
				// Waits for the workers in submission order, polling every millisecond; a later
				// worker that finishes first is simply collected when its turn comes.
				while (!workers[i].isDone())
					{
					// On this path an interrupt during the wait counts as cancellation: each
					// unfinished worker is cancelled with interruption, the slots are cleared, and
					// the method returns null at once.
					try {Thread.sleep(1);}
					catch (InterruptedException ignore) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
						return null;
						}
					}

				//just to clean up and to catch any errors:
				try {workers[i].get(); workers[i] = null;}
				catch (InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e)
					{
					// A failure inside a worker arrives as ExecutionException from get. It is
					// reported with the worker class name and turned into cancellation of this
					// whole worker, which the check below acts on.
					ModuleErrorDialog.showModuleError(e,
							new String("CombineOneChannelFloatBufferWorker"));
					cancel(true);
					}
				catch (CancellationException ignore) {cancel(true);}

				// Checked after each collected worker, so an outside cancellation or a failed
				// worker stops the remaining ones and the method returns null without a result.
				if (isCancelled()) {if (workers != null)
					{
					for (int h = 0; h < threadCount; h++)
						{
						if (workers[h] != null)
							{
							if (!workers[h].isDone()) workers[h].cancel(true);
							workers[h] = null;
							}
						}
					workers = null;
					}
				return null;
				}
				}

			// With all ranges done, the worker array and raw array references are dropped; the
			// output data stays reachable through combinedImage.
			workers = null;

			//data cleanups:

			outData = null;
			channelData0 = null;
			}
		else
			{
			//multiThread:
			final int divisor = height / threadCount;
			// Row split: the same even division applied to height. Example: height 7 with 4
			// threads gives divisor 1 and addOne 3, so the ranges are [0,2), [2,4), [4,6) and
			// [6,7).
			int addOne = height % threadCount;
			final int[][] limits = new int[threadCount][2];

			int newCount = 1;
			for (int i = 0; i < threadCount; i++)
				{
				if (i == 0) limits[i][0] = 0;
				else limits[i][0] = limits[i-1][1];

				if (addOne > 0)
					{
					limits[i][1] = limits[i][0] + divisor + 1;
					addOne--;
					}
				else limits[i][1] = limits[i][0] + divisor;

				if (limits[i][1] == height)
					{
					newCount = i+1;
					break;
					}
				}

			//check if cancelled before starting another round:
			if (isCancelled())
				{
				// Returning here, before any worker is submitted, avoids starting a row pass that
				// would only be cancelled.
				return null;
				}

			CombineOneChannelBufferedImageWorker[] workers =
				new CombineOneChannelBufferedImageWorker[newCount];

			for (int i = 0; i < newCount; i++)
				{
				workers[i] = new CombineOneChannelBufferedImageWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

				AstroPixelProcessor.primaryExecutor.submit(workers[i]);
				}

			for (int i = 0; i < newCount; i++)
				{
				// Unlike the flat path, an interrupt here is swallowed and the loop relies on
				// isCancelled, tested after every sleep; on cancellation it cancels unfinished
				// workers and returns null.
				while (!workers[i].isDone())
					{
					try {Thread.sleep(1);} catch (InterruptedException ignore) {}
					if (isCancelled())
						{
						for (int h = 0; h < workers.length; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone())
									{
									workers[h].cancel(true);
									}
								}

							workers[h] = null;
							}
						workers = null;
						return null;
						}
					}

				// Collecting each result rethrows any worker failure. Errors are reported and
				// converted to cancellation of this worker, which the isCancelled check after this
				// branch picks up.
				try {workers[i].get(); workers[i] = null;}
				catch (InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e)
					{
					ModuleErrorDialog.showModuleError(e,
							new String("CombineOneChannelBufferedImageWorker"));
					cancel(true);
					}
				catch (CancellationException ignore) {cancel(true);}
				}

			workers = null;
			}
		}
	else
		{
		// Allocation failed: the message is shown, combinedImage stays null, and the method ends
		// up returning null.
		CombineRgbPanel.showAllocationError(width, height);
		}

	// Catches a cancellation raised while collecting row workers, because that collect loop does
	// not return on its own when get fails.
	if (isCancelled())
		{
		return null;
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 2)
	{
	// The first input provides the width, height and data type that the second input must match
	// exactly.
	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	width = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	int height = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	int dataType = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	width1 = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	int height1 = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	int dataType1 = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = (width != width1) |
					(height != height1) |
					(dataType != dataType1);

	// Any difference in width, height or data type shows the size-mismatch message and produces no
	// output. The single | operators evaluate all three comparisons, which does not change the
	// result.
	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Size and type come from the first input, which the check has shown to equal the second.
		combinedImage = RasterConverter.create(width, height, dataType);

		//------------

		if (combinedImage != null)
			{
			// The larger of the two slot-23 values is kept: 200.0 and 350.0 give 350.0, and on a
			// tie the first input's value stays.
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];

			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;

			// Six factors for two inputs, scale0 to scale2 for the first and scale3 to scale5 for
			// the second.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];

			//get highest level:
			float[] levels = {level0, level1};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// Walks all levels and keeps the last index whose level equals combinedLevel, so on a
			// tie the later input wins: levels {0.7, 0.7} with combinedLevel 0.7 give 1. If no
			// entry equals combinedLevel exactly, the index stays -1.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];

			float[] values = {value0, value1};
			// With two inputs this is the combined value from both slot-9 entries, independent of
			// which input was chosen as brightest.
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			hasFractions = false;
			if ((panel.fraction0 != 0) | (panel.fraction1 != 0)) hasFractions = true;
			// Example: panel fractions 30 and 50 give 0.3 and 0.5 and a remainder of 0.2; 70 and
			// 50 would give a raw -0.2, floored to 0.
			remainderFraction = 1f - fraction0 - fraction1;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			//-----------

			//multiThreading data:

			final int threadCount = AstroPixelProcessor.threadCount;

			// Both inputs must be float and pixel-interleaved for the flat split; a single
			// mismatch sends the whole combine down the row path.
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1)
				{
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
								).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
								).getRaster().getDataBuffer()).getData();

				//multiThread:
				final int length = channelData0.length;
				// Ranges come from the first input's array length; the second input's array is
				// taken to match because sizes and types were checked equal.
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Two-input float workers, using the same submit, wait and collect pattern as the
				// single-input branch.
				CombineTwoChannelFloatBufferWorker[] workers =
					new CombineTwoChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineTwoChannelFloatBufferWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try	{Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						// The worker class name in the report identifies which of the range worker
						// kinds failed.
						ModuleErrorDialog.showModuleError(e,
							new String("CombineTwoChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				}
			else
				{
				//multiThread:
				final int divisor = height / threadCount;
				int addOne = height % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					// Row ranges end exactly at height, so each row belongs to exactly one worker.
					if (limits[i][1] == height)
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Row workers for two inputs, each covering the half-open row range [limits[i][0],
				// limits[i][1]).
				CombineTwoChannelBufferedImageWorker[] workers =
						new CombineTwoChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineTwoChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineTwoChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;

				// Returns null on cancellation before the result is used; the flat path above
				// returns from inside its loop instead.
				if (isCancelled())
					{
					return null;
					}
				}
			}
		else
			{
			// Reached only when the sizes matched but the output could not be allocated.
			CombineRgbPanel.showAllocationError(width, height);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 3)
	{
	// Each of the three inputs is read into its own fields and locals, then compared with the
	// first for width, height and type.
	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	width = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	int height = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	int dataType = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	width1 = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	int height1 = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	int dataType1 = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	width2 = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	int height2 = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	int dataType2 = ((BufferedImage)channel2[1]
		).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = (width != width1) |
					(width != width2) |
					(height != height1) |
					(height != height2) |
					(dataType != dataType1) |
					(dataType != dataType2);

	// Six comparisons cover all pairs through the first input: equality with the first input
	// implies equality among the others.
	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// The output takes the shared size and type of the three inputs.
		combinedImage = RasterConverter.create(width, height, dataType);

		//------------

		if (combinedImage != null)
			{
			// Running maximum over three slot-23 values; a later value replaces the current one
			// only when strictly larger.
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];

			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;

			// Nine factors for three inputs; scaleN belongs to input N / 3 in integer division, so
			// scale7 is the third input's second factor.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			for (int h = 0; h < levels.length; h++)
				{
				// Example: levels {0.4, 0.9, 0.9} with combinedLevel 0.9 give brightestChannel 2,
				// the later of the two tied inputs.
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];

			float[] values = {value0, value1, value2};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0)) hasFractions = true;

			// Example: fractions 0.4, 0.4 and 0.4 sum to 1.2, so the raw remainder -0.2 is floored
			// to 0 while hasFractions is true.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
					).getRaster().getSampleModel()
					instanceof PixelInterleavedSampleModel;

			// Read from a shared static on each run; a value of 0 would make the divisions below
			// throw ArithmeticException.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2)
				{
				// Output and input backing arrays are fetched once here and read by all
				// three-input float workers through this object.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
								).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
								).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
								).getRaster().getDataBuffer()).getData();

				//multiThread:
				final int length = channelData0.length;
				// Example: an input array of 12,000,000 floats with 8 threads divides evenly into
				// 1,500,000 indices per worker and addOne 0.
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Three-input float workers, one per flat range.
				CombineThreeChannelFloatBufferWorker[] workers =
					new CombineThreeChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineThreeChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				//wait for workers to finish:
				for (int i = 0; i < newCount; i++)
					{
					// The wait follows submission order; a slow first worker delays collecting the
					// others but does not stop them running.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						// A failure in any range cancels this worker, so the check below cancels
						// the other ranges too.
						ModuleErrorDialog.showModuleError(e,
							new String("CombineThreeChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Rows of the first input are shared out; after the check all three heights are
				// equal, so any of them would give the same ranges.
				final int divisor = height / threadCount;
				int addOne = height % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == height)
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Three-input row workers, one per row range.
				CombineThreeChannelBufferedImageWorker[] workers =
					new CombineThreeChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineThreeChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// On cancellation every unfinished row worker is cancelled with interruption
					// and every slot cleared before returning null.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineThreeChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared exit for both split paths of this branch.
			if (isCancelled())
				{
				return null;
				}
			}
		else
			{
			// Allocation failed after a passed size check; the method returns null.
			CombineRgbPanel.showAllocationError(width, height);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 4)
	{
	// From four inputs on, sizes and types go into arrays so one nested loop can compare them.
	widths = new int[4];
	heights = new int[4];
	dataTypes = new int[4];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Compares every pair i < j. break leaves only the inner loop, but notOkay is never reset, so
	// one mismatch is enough. Example: widths {100, 100, 100, 99} fail first at i 0, j 3.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	// A mismatch anywhere shows the message and leaves combinedImage null.
	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Size and type come from the first input, which the pairwise check has shown to equal all
		// the others.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			// Each input must hold a Double in slot 23 for these casts to succeed.
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];

			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;

			// Twelve factors for four inputs, scale9 to scale11 belonging to the fourth.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			for (int h = 0; h < levels.length; h++)
				{
				// Ties among the four levels go to the highest index, because later matches
				// overwrite earlier ones.
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];

			float[] values = {value0, value1, value2, value3};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0)) hasFractions = true;

			// Example: four fractions of 0.25 sum to exactly 1, leaving a remainder of 0 without
			// needing the floor.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2 - fraction3;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count for this run, shared by both split paths below.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3)
				{
				// Four input arrays plus the output array are fetched once for the flat workers.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Four-input float workers; the range limits index all five arrays alike.
				CombineFourChannelFloatBufferWorker[] workers =
					new CombineFourChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineFourChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						// Reports the failing range worker by class name before cancelling the
						// run.
						ModuleErrorDialog.showModuleError(e,
							new String("CombineFourChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Row split over heights[0]. Example: 3000 rows with 12 threads gives 250 rows per
				// worker and no remainder.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Four-input row workers, one per contiguous row range.
				CombineFourChannelBufferedImageWorker[] workers =
					new CombineFourChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineFourChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// Cancellation is polled every millisecond while waiting on each row worker.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineFourChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for both split paths of the four-input branch.
			if (isCancelled())
				{
				return null;
				}

			// The size arrays are released only on success; after a mismatch or a failed
			// allocation they stay set until a later run of a four-to-nine branch replaces them.
			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			// Reports the first input's size, which equals every input's size because the check
			// passed.
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 5)
	{
	// Five inputs: channel0 to channel4 are filled and checked the same way as in the four-input
	// branch.
	widths = new int[5];
	heights = new int[5];
	dataTypes = new int[5];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(4);
	channel4 = (Object[])inputArray[2];

	widths[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getWidth();

	heights[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getHeight();

	dataTypes[4] = ((BufferedImage)channel4[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Ten pairs are compared for five inputs; any differing width, height or type sets notOkay.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// One output image of the common size and type.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];
			double maxExposure4 = (double)channel4[23];

			// Largest of the five slot-23 values, found by a running comparison starting from the
			// first input.
			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;
			if (maxExposure4 > maxExposure) maxExposure = maxExposure4;

			// Fifteen factors for five inputs; scale12 to scale14 belong to the fifth.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;
			scale12 = panel.percent12 / 100f;
			scale13 = panel.percent13 / 100f;
			scale14 = panel.percent14 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];
			level4 = (float)((double[])channel4[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3, level4};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// The later input wins ties; brightestChannel stays -1 when no level equals
			// combinedLevel.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];
			value4 = (float)((double[])channel4[9])[0];

			float[] values = {value0, value1, value2, value3, value4};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;
			exposure4 = panel.exposure4 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;
			fraction4 = panel.fraction4 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0) |
				(panel.fraction4 != 0)) hasFractions = true;

			// Example: fractions 0.1, 0.1, 0.2, 0.2 and 0.1 sum to 0.7, leaving a remainder of
			// 0.3.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2
				- fraction3 - fraction4;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;
			offset4 = panel.offset4 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType4 =	((BufferedImage)channel4[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel4 =
					((BufferedImage)channel4[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count used for both the flat and the row split.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType4 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3 &&
				isPixelInterleavedSampleModel4)
				{
				// Backing arrays of the output and all five inputs, used only on the flat path.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				channelData4 = ((DataBufferFloat)((BufferedImage)channel4[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Five-input float workers, one per flat range.
				CombineFiveChannelFloatBufferWorker[] workers =
					new CombineFiveChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineFiveChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// Waits on the workers in order; an interrupt here cancels the rest and
					// returns null.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineFiveChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				channelData4 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Rows of the first input are shared out evenly, earlier ranges taking any extra
				// row.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Five-input row workers.
				CombineFiveChannelBufferedImageWorker[] workers =
					new CombineFiveChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineFiveChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineFiveChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for the five-input branch.
			if (isCancelled())
				{
				return null;
				}

			// Released on success only.
			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			// Shown when allocation of the common-size output fails.
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 6)
	{
	// Six inputs, filled into channel0 to channel5 and their size arrays.
	widths = new int[6];
	heights = new int[6];
	dataTypes = new int[6];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(4);
	channel4 = (Object[])inputArray[2];

	widths[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getWidth();

	heights[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getHeight();

	dataTypes[4] = ((BufferedImage)channel4[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(5);
	channel5 = (Object[])inputArray[2];

	widths[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getWidth();

	heights[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getHeight();

	dataTypes[5] = ((BufferedImage)channel5[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Fifteen pairs are compared for six inputs.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Output image of the common size and type.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];
			double maxExposure4 = (double)channel4[23];
			double maxExposure5 = (double)channel5[23];

			// Largest of six slot-23 values.
			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;
			if (maxExposure4 > maxExposure) maxExposure = maxExposure4;
			if (maxExposure5 > maxExposure) maxExposure = maxExposure5;

			// Eighteen factors for six inputs; scale15 to scale17 belong to the sixth.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;
			scale12 = panel.percent12 / 100f;
			scale13 = panel.percent13 / 100f;
			scale14 = panel.percent14 / 100f;
			scale15 = panel.percent15 / 100f;
			scale16 = panel.percent16 / 100f;
			scale17 = panel.percent17 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];
			level4 = (float)((double[])channel4[6])[0];
			level5 = (float)((double[])channel5[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3, level4, level5};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// Last index equal to combinedLevel, or -1 when none matches.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];
			value4 = (float)((double[])channel4[9])[0];
			value5 = (float)((double[])channel5[9])[0];

			float[] values = {value0, value1, value2, value3, value4, value5};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;
			exposure4 = panel.exposure4 / 1000f;
			exposure5 = panel.exposure5 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;
			fraction4 = panel.fraction4 / 100f;
			fraction5 = panel.fraction5 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0) |
				(panel.fraction4 != 0) |
				(panel.fraction5 != 0)) hasFractions = true;

			// Example: six fractions of 0.2 sum to 1.2, so the remainder is floored from -0.2 to
			// 0.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2
				- fraction3 - fraction4 - fraction5;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;
			offset4 = panel.offset4 / 1000f;
			offset5 = panel.offset5 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType4 =	((BufferedImage)channel4[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel4 =
					((BufferedImage)channel4[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType5 =	((BufferedImage)channel5[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel5 =
					((BufferedImage)channel5[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count for this run.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType4 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType5 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3 &&
				isPixelInterleavedSampleModel4 &&
				isPixelInterleavedSampleModel5)
				{
				// Backing arrays of the output and six inputs for the flat workers.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				channelData4 = ((DataBufferFloat)((BufferedImage)channel4[1]
					).getRaster().getDataBuffer()).getData();

				channelData5 = ((DataBufferFloat)((BufferedImage)channel5[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Six-input float workers.
				CombineSixChannelFloatBufferWorker[] workers =
					new CombineSixChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineSixChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// Waits in submission order; interrupt cancels unfinished workers and returns
					// null.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineSixChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				channelData4 = null;
				channelData5 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Row split over the shared height.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Six-input row workers.
				CombineSixChannelBufferedImageWorker[] workers =
					new CombineSixChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineSixChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineSixChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for the six-input branch.
			if (isCancelled())
				{
				return null;
				}

			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			// Allocation failed; the method returns null.
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 7)
	{
	// Seven inputs, filled into channel0 to channel6.
	widths = new int[7];
	heights = new int[7];
	dataTypes = new int[7];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(4);
	channel4 = (Object[])inputArray[2];

	widths[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getWidth();

	heights[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getHeight();

	dataTypes[4] = ((BufferedImage)channel4[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(5);
	channel5 = (Object[])inputArray[2];

	widths[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getWidth();

	heights[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getHeight();

	dataTypes[5] = ((BufferedImage)channel5[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(6);
	channel6 = (Object[])inputArray[2];

	widths[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getWidth();

	heights[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getHeight();

	dataTypes[6] = ((BufferedImage)channel6[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Twenty-one pairs are compared for seven inputs.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Output image of the common size and type.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];
			double maxExposure4 = (double)channel4[23];
			double maxExposure5 = (double)channel5[23];
			double maxExposure6 = (double)channel6[23];

			// Largest of seven slot-23 values.
			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;
			if (maxExposure4 > maxExposure) maxExposure = maxExposure4;
			if (maxExposure5 > maxExposure) maxExposure = maxExposure5;
			if (maxExposure6 > maxExposure) maxExposure = maxExposure6;

			// Twenty-one factors for seven inputs; scale18 to scale20 belong to the seventh.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;
			scale12 = panel.percent12 / 100f;
			scale13 = panel.percent13 / 100f;
			scale14 = panel.percent14 / 100f;
			scale15 = panel.percent15 / 100f;
			scale16 = panel.percent16 / 100f;
			scale17 = panel.percent17 / 100f;
			scale18 = panel.percent18 / 100f;
			scale19 = panel.percent19 / 100f;
			scale20 = panel.percent20 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];
			level4 = (float)((double[])channel4[6])[0];
			level5 = (float)((double[])channel5[6])[0];
			level6 = (float)((double[])channel6[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3, level4, level5, level6};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// Later inputs win ties on the combined level.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];
			value4 = (float)((double[])channel4[9])[0];
			value5 = (float)((double[])channel5[9])[0];
			value6 = (float)((double[])channel6[9])[0];

			float[] values = {value0, value1, value2, value3, value4,
								value5, value6};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;
			exposure4 = panel.exposure4 / 1000f;
			exposure5 = panel.exposure5 / 1000f;
			exposure6 = panel.exposure6 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;
			fraction4 = panel.fraction4 / 100f;
			fraction5 = panel.fraction5 / 100f;
			fraction6 = panel.fraction6 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0) |
				(panel.fraction4 != 0) |
				(panel.fraction5 != 0) |
				(panel.fraction6 != 0)) hasFractions = true;

			// Example: seven fractions of 0.1 sum to 0.7, leaving a remainder of 0.3.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2
				- fraction3 - fraction4 - fraction5 - fraction6;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;
			offset4 = panel.offset4 / 1000f;
			offset5 = panel.offset5 / 1000f;
			offset6 = panel.offset6 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType4 =	((BufferedImage)channel4[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel4 =
					((BufferedImage)channel4[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType5 =	((BufferedImage)channel5[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel5 =
					((BufferedImage)channel5[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType6 =	((BufferedImage)channel6[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel6 =
					((BufferedImage)channel6[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count for this run.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType4 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType5 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType6 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3 &&
				isPixelInterleavedSampleModel4 &&
				isPixelInterleavedSampleModel5 &&
				isPixelInterleavedSampleModel6)
				{
				// Backing arrays of the output and seven inputs for the flat workers.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				channelData4 = ((DataBufferFloat)((BufferedImage)channel4[1]
					).getRaster().getDataBuffer()).getData();

				channelData5 = ((DataBufferFloat)((BufferedImage)channel5[1]
					).getRaster().getDataBuffer()).getData();

				channelData6 = ((DataBufferFloat)((BufferedImage)channel6[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Seven-input float workers.
				CombineSevenChannelFloatBufferWorker[] workers =
					new CombineSevenChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineSevenChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// Polls each worker in turn; an interrupt cancels the rest and returns null.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineSevenChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				channelData4 = null;
				channelData5 = null;
				channelData6 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Row split over the shared height.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Seven-input row workers.
				CombineSevenChannelBufferedImageWorker[] workers =
					new CombineSevenChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineSevenChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineSevenChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for the seven-input branch.
			if (isCancelled())
				{
				return null;
				}

			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 8)
	{
	// Eight inputs, filled into channel0 to channel7.
	widths = new int[8];
	heights = new int[8];
	dataTypes = new int[8];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(4);
	channel4 = (Object[])inputArray[2];

	widths[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getWidth();

	heights[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getHeight();

	dataTypes[4] = ((BufferedImage)channel4[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(5);
	channel5 = (Object[])inputArray[2];

	widths[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getWidth();

	heights[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getHeight();

	dataTypes[5] = ((BufferedImage)channel5[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(6);
	channel6 = (Object[])inputArray[2];

	widths[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getWidth();

	heights[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getHeight();

	dataTypes[6] = ((BufferedImage)channel6[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(7);
	channel7 = (Object[])inputArray[2];

	widths[7] = ((BufferedImage)channel7[1]
			).getSampleModel().getWidth();

	heights[7] = ((BufferedImage)channel7[1]
			).getSampleModel().getHeight();

	dataTypes[7] = ((BufferedImage)channel7[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Twenty-eight pairs are compared for eight inputs.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Output image of the common size and type.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];
			double maxExposure4 = (double)channel4[23];
			double maxExposure5 = (double)channel5[23];
			double maxExposure6 = (double)channel6[23];
			double maxExposure7 = (double)channel7[23];

			// Largest of eight slot-23 values.
			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;
			if (maxExposure4 > maxExposure) maxExposure = maxExposure4;
			if (maxExposure5 > maxExposure) maxExposure = maxExposure5;
			if (maxExposure6 > maxExposure) maxExposure = maxExposure6;
			if (maxExposure7 > maxExposure) maxExposure = maxExposure7;

			// Twenty-four factors for eight inputs; scale21 to scale23 belong to the eighth.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;
			scale12 = panel.percent12 / 100f;
			scale13 = panel.percent13 / 100f;
			scale14 = panel.percent14 / 100f;
			scale15 = panel.percent15 / 100f;
			scale16 = panel.percent16 / 100f;
			scale17 = panel.percent17 / 100f;
			scale18 = panel.percent18 / 100f;
			scale19 = panel.percent19 / 100f;
			scale20 = panel.percent20 / 100f;
			scale21 = panel.percent21 / 100f;
			scale22 = panel.percent22 / 100f;
			scale23 = panel.percent23 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];
			level4 = (float)((double[])channel4[6])[0];
			level5 = (float)((double[])channel5[6])[0];
			level6 = (float)((double[])channel6[6])[0];
			level7 = (float)((double[])channel7[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3,
				level4, level5, level6, level7};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// Last index equal to combinedLevel, or -1 when none matches.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];
			value4 = (float)((double[])channel4[9])[0];
			value5 = (float)((double[])channel5[9])[0];
			value6 = (float)((double[])channel6[9])[0];
			value7 = (float)((double[])channel7[9])[0];

			float[] values = {value0, value1, value2, value3,
				value4, value5, value6, value7};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;
			exposure4 = panel.exposure4 / 1000f;
			exposure5 = panel.exposure5 / 1000f;
			exposure6 = panel.exposure6 / 1000f;
			exposure7 = panel.exposure7 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;
			fraction4 = panel.fraction4 / 100f;
			fraction5 = panel.fraction5 / 100f;
			fraction6 = panel.fraction6 / 100f;
			fraction7 = panel.fraction7 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0) |
				(panel.fraction4 != 0) |
				(panel.fraction5 != 0) |
				(panel.fraction6 != 0) |
				(panel.fraction7 != 0)) hasFractions = true;

			// Example: eight fractions of 0.125 sum to exactly 1, leaving a remainder of 0.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2
				- fraction3 - fraction4 - fraction5 - fraction6 - fraction7;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;
			offset4 = panel.offset4 / 1000f;
			offset5 = panel.offset5 / 1000f;
			offset6 = panel.offset6 / 1000f;
			offset7 = panel.offset7 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType4 =	((BufferedImage)channel4[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel4 =
					((BufferedImage)channel4[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType5 =	((BufferedImage)channel5[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel5 =
					((BufferedImage)channel5[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType6 =	((BufferedImage)channel6[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel6 =
					((BufferedImage)channel6[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType7 =	((BufferedImage)channel7[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel7 =
					((BufferedImage)channel7[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count for this run.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType4 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType5 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType6 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType7 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3 &&
				isPixelInterleavedSampleModel4 &&
				isPixelInterleavedSampleModel5 &&
				isPixelInterleavedSampleModel6 &&
				isPixelInterleavedSampleModel7)
				{
				// Backing arrays of the output and eight inputs for the flat workers.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				channelData4 = ((DataBufferFloat)((BufferedImage)channel4[1]
					).getRaster().getDataBuffer()).getData();

				channelData5 = ((DataBufferFloat)((BufferedImage)channel5[1]
					).getRaster().getDataBuffer()).getData();

				channelData6 = ((DataBufferFloat)((BufferedImage)channel6[1]
					).getRaster().getDataBuffer()).getData();

				channelData7 = ((DataBufferFloat)((BufferedImage)channel7[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Eight-input float workers.
				CombineEightChannelFloatBufferWorker[] workers =
					new CombineEightChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineEightChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					// Waits in submission order; an interrupt cancels unfinished workers and
					// returns null.
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineEightChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					if (isCancelled()) {if (workers != null)
						{
						for (int h = 0; h < threadCount; h++)
							{
							if (workers[h] != null)
								{
								if (!workers[h].isDone()) workers[h].cancel(true);
								workers[h] = null;
								}
							}
						workers = null;
						}
					return null;
					}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				channelData4 = null;
				channelData5 = null;
				channelData6 = null;
				channelData7 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Row split over the shared height.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Eight-input row workers.
				CombineEightChannelBufferedImageWorker[] workers =
					new CombineEightChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineEightChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineEightChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for the eight-input branch.
			if (isCancelled())
				{
				return null;
				}

			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

else if (inputCount == 9)
	{
	// Nine is the largest count handled; channel8 and the fields ending in 8 are set only in this
	// branch.
	widths = new int[9];
	heights = new int[9];
	dataTypes = new int[9];

	inputArray = (Object[])inputs.get(0);
	channel0 = (Object[])inputArray[2];

	widths[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getWidth();

	heights[0] = ((BufferedImage)channel0[1]
			).getSampleModel().getHeight();

	dataTypes[0] = ((BufferedImage)channel0[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(1);
	channel1 = (Object[])inputArray[2];

	widths[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getWidth();

	heights[1] = ((BufferedImage)channel1[1]
			).getSampleModel().getHeight();

	dataTypes[1] = ((BufferedImage)channel1[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(2);
	channel2 = (Object[])inputArray[2];

	widths[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getWidth();

	heights[2] = ((BufferedImage)channel2[1]
			).getSampleModel().getHeight();

	dataTypes[2] = ((BufferedImage)channel2[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(3);
	channel3 = (Object[])inputArray[2];

	widths[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getWidth();

	heights[3] = ((BufferedImage)channel3[1]
			).getSampleModel().getHeight();

	dataTypes[3] = ((BufferedImage)channel3[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(4);
	channel4 = (Object[])inputArray[2];

	widths[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getWidth();

	heights[4] = ((BufferedImage)channel4[1]
			).getSampleModel().getHeight();

	dataTypes[4] = ((BufferedImage)channel4[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(5);
	channel5 = (Object[])inputArray[2];

	widths[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getWidth();

	heights[5] = ((BufferedImage)channel5[1]
			).getSampleModel().getHeight();

	dataTypes[5] = ((BufferedImage)channel5[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(6);
	channel6 = (Object[])inputArray[2];

	widths[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getWidth();

	heights[6] = ((BufferedImage)channel6[1]
			).getSampleModel().getHeight();

	dataTypes[6] = ((BufferedImage)channel6[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(7);
	channel7 = (Object[])inputArray[2];

	widths[7] = ((BufferedImage)channel7[1]
			).getSampleModel().getWidth();

	heights[7] = ((BufferedImage)channel7[1]
			).getSampleModel().getHeight();

	dataTypes[7] = ((BufferedImage)channel7[1]
			).getRaster().getDataBuffer().getDataType();

	inputArray = (Object[])inputs.get(8);
	channel8 = (Object[])inputArray[2];

	widths[8] = ((BufferedImage)channel8[1]
			).getSampleModel().getWidth();

	heights[8] = ((BufferedImage)channel8[1]
			).getSampleModel().getHeight();

	dataTypes[8] = ((BufferedImage)channel8[1]
			).getRaster().getDataBuffer().getDataType();

	//--------

	//check all dimensions and data types:

	boolean notOkay = false;

	// Thirty-six pairs are compared for nine inputs.
	for (int i = 0; i < widths.length; i++)
		{
		for (int j = i + 1; j < widths.length; j++)
			{
			if (widths[i] != widths[j]) {notOkay = true; break;}
			if (heights[i] != heights[j]) {notOkay = true; break;}
			if (dataTypes[i] != dataTypes[j]) {notOkay = true; break;}
			}
		}

	if (notOkay)
		{
		CombineRgbPanel.showSizeMismatch();

		//combinedImage is already null
		}

	//--------

	else
		{
		// Output image of the common size and type.
		combinedImage = RasterConverter.create(widths[0], heights[0], dataTypes[0]);

		//------------

		if (combinedImage != null)
			{
			double maxExposure0 = (double)channel0[23];
			double maxExposure1 = (double)channel1[23];
			double maxExposure2 = (double)channel2[23];
			double maxExposure3 = (double)channel3[23];
			double maxExposure4 = (double)channel4[23];
			double maxExposure5 = (double)channel5[23];
			double maxExposure6 = (double)channel6[23];
			double maxExposure7 = (double)channel7[23];
			double maxExposure8 = (double)channel8[23];

			// Largest of nine slot-23 values.
			maxExposure = maxExposure0;
			if (maxExposure1 > maxExposure) maxExposure = maxExposure1;
			if (maxExposure2 > maxExposure) maxExposure = maxExposure2;
			if (maxExposure3 > maxExposure) maxExposure = maxExposure3;
			if (maxExposure4 > maxExposure) maxExposure = maxExposure4;
			if (maxExposure5 > maxExposure) maxExposure = maxExposure5;
			if (maxExposure6 > maxExposure) maxExposure = maxExposure6;
			if (maxExposure7 > maxExposure) maxExposure = maxExposure7;
			if (maxExposure8 > maxExposure) maxExposure = maxExposure8;

			// Twenty-seven factors; scale24 to scale26 are set only in this branch.
			scale0 = panel.percent0 / 100f;
			scale1 = panel.percent1 / 100f;
			scale2 = panel.percent2 / 100f;
			scale3 = panel.percent3 / 100f;
			scale4 = panel.percent4 / 100f;
			scale5 = panel.percent5 / 100f;
			scale6 = panel.percent6 / 100f;
			scale7 = panel.percent7 / 100f;
			scale8 = panel.percent8 / 100f;
			scale9 = panel.percent9 / 100f;
			scale10 = panel.percent10 / 100f;
			scale11 = panel.percent11 / 100f;
			scale12 = panel.percent12 / 100f;
			scale13 = panel.percent13 / 100f;
			scale14 = panel.percent14 / 100f;
			scale15 = panel.percent15 / 100f;
			scale16 = panel.percent16 / 100f;
			scale17 = panel.percent17 / 100f;
			scale18 = panel.percent18 / 100f;
			scale19 = panel.percent19 / 100f;
			scale20 = panel.percent20 / 100f;
			scale21 = panel.percent21 / 100f;
			scale22 = panel.percent22 / 100f;
			scale23 = panel.percent23 / 100f;
			scale24 = panel.percent24 / 100f;
			scale25 = panel.percent25 / 100f;
			scale26 = panel.percent26 / 100f;

			level0 = (float)((double[])channel0[6])[0];
			level1 = (float)((double[])channel1[6])[0];
			level2 = (float)((double[])channel2[6])[0];
			level3 = (float)((double[])channel3[6])[0];
			level4 = (float)((double[])channel4[6])[0];
			level5 = (float)((double[])channel5[6])[0];
			level6 = (float)((double[])channel6[6])[0];
			level7 = (float)((double[])channel7[6])[0];
			level8 = (float)((double[])channel8[6])[0];

			//get highest level:
			float[] levels = {level0, level1, level2, level3,
				level4, level5, level6, level7, level8};
			combinedLevel = CombineRgbPanel.maxLevel(levels);

			//find brightest channel:
			brightestChannel = -1;
			// Last index equal to combinedLevel, or -1 when none matches.
			for (int h = 0; h < levels.length; h++)
				{
				if (levels[h] == combinedLevel) brightestChannel = h;
				}

			//combined value is the highest value:
			value0 = (float)((double[])channel0[9])[0];
			value1 = (float)((double[])channel1[9])[0];
			value2 = (float)((double[])channel2[9])[0];
			value3 = (float)((double[])channel3[9])[0];
			value4 = (float)((double[])channel4[9])[0];
			value5 = (float)((double[])channel5[9])[0];
			value6 = (float)((double[])channel6[9])[0];
			value7 = (float)((double[])channel7[9])[0];
			value8 = (float)((double[])channel8[9])[0];

			float[] values = {value0, value1, value2, value3,
				value4, value5, value6, value7, value8};
			combinedValue = Statistics.max(values);

			exposure0 = panel.exposure0 / 1000f;
			exposure1 = panel.exposure1 / 1000f;
			exposure2 = panel.exposure2 / 1000f;
			exposure3 = panel.exposure3 / 1000f;
			exposure4 = panel.exposure4 / 1000f;
			exposure5 = panel.exposure5 / 1000f;
			exposure6 = panel.exposure6 / 1000f;
			exposure7 = panel.exposure7 / 1000f;
			exposure8 = panel.exposure8 / 1000f;

			fraction0 = panel.fraction0 / 100f;
			fraction1 = panel.fraction1 / 100f;
			fraction2 = panel.fraction2 / 100f;
			fraction3 = panel.fraction3 / 100f;
			fraction4 = panel.fraction4 / 100f;
			fraction5 = panel.fraction5 / 100f;
			fraction6 = panel.fraction6 / 100f;
			fraction7 = panel.fraction7 / 100f;
			fraction8 = panel.fraction8 / 100f;

			hasFractions = false;
			if ((panel.fraction0 != 0) |
				(panel.fraction1 != 0) |
				(panel.fraction2 != 0) |
				(panel.fraction3 != 0) |
				(panel.fraction4 != 0) |
				(panel.fraction5 != 0) |
				(panel.fraction6 != 0) |
				(panel.fraction7 != 0) |
				(panel.fraction8 != 0)) hasFractions = true;

			// Example: nine fractions of 0.1 sum to 0.9, leaving a remainder of 0.1.
			remainderFraction = 1f - fraction0 - fraction1 - fraction2
				- fraction3 - fraction4 - fraction5 - fraction6 - fraction7
				- fraction8;
			if (remainderFraction < 0) remainderFraction = 0f;

			offset0 = panel.offset0 / 1000f;
			offset1 = panel.offset1 / 1000f;
			offset2 = panel.offset2 / 1000f;
			offset3 = panel.offset3 / 1000f;
			offset4 = panel.offset4 / 1000f;
			offset5 = panel.offset5 / 1000f;
			offset6 = panel.offset6 / 1000f;
			offset7 = panel.offset7 / 1000f;
			offset8 = panel.offset8 / 1000f;

			int imageDataType =	((BufferedImage)channel0[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel =
					((BufferedImage)channel0[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType1 =	((BufferedImage)channel1[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel1 =
					((BufferedImage)channel1[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType2 =	((BufferedImage)channel2[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel2 =
					((BufferedImage)channel2[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType3 =	((BufferedImage)channel3[1]
						).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel3 =
					((BufferedImage)channel3[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType4 =	((BufferedImage)channel4[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel4 =
					((BufferedImage)channel4[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType5 =	((BufferedImage)channel5[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel5 =
					((BufferedImage)channel5[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType6 =	((BufferedImage)channel6[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel6 =
					((BufferedImage)channel6[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType7 =	((BufferedImage)channel7[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel7 =
					((BufferedImage)channel7[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			int imageDataType8 =	((BufferedImage)channel8[1]
					).getRaster().getDataBuffer().getDataType();

			boolean isPixelInterleavedSampleModel8 =
					((BufferedImage)channel8[1]
						).getRaster().getSampleModel()
						instanceof PixelInterleavedSampleModel;

			// Thread count for this run.
			final int threadCount = AstroPixelProcessor.threadCount;

			/**split the work by pixels if all pixels are float and stored
			* pixel interleaved:
			*/
			if ((imageDataType == DataBuffer.TYPE_FLOAT) &&
				(imageDataType1 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType2 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType3 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType4 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType5 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType6 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType7 == DataBuffer.TYPE_FLOAT) &&
				(imageDataType8 == DataBuffer.TYPE_FLOAT) &&
				isPixelInterleavedSampleModel &&
				isPixelInterleavedSampleModel1 &&
				isPixelInterleavedSampleModel2 &&
				isPixelInterleavedSampleModel3 &&
				isPixelInterleavedSampleModel4 &&
				isPixelInterleavedSampleModel5 &&
				isPixelInterleavedSampleModel6 &&
				isPixelInterleavedSampleModel7 &&
				isPixelInterleavedSampleModel8)
				{
				// Backing arrays of the output and all nine inputs for the flat workers.
				outData = ((DataBufferFloat)combinedImage.getRaster(
						).getDataBuffer()).getData();

				channelData0 = ((DataBufferFloat)((BufferedImage)channel0[1]
					).getRaster().getDataBuffer()).getData();

				channelData1 = ((DataBufferFloat)((BufferedImage)channel1[1]
					).getRaster().getDataBuffer()).getData();

				channelData2 = ((DataBufferFloat)((BufferedImage)channel2[1]
					).getRaster().getDataBuffer()).getData();

				channelData3 = ((DataBufferFloat)((BufferedImage)channel3[1]
					).getRaster().getDataBuffer()).getData();

				channelData4 = ((DataBufferFloat)((BufferedImage)channel4[1]
					).getRaster().getDataBuffer()).getData();

				channelData5 = ((DataBufferFloat)((BufferedImage)channel5[1]
					).getRaster().getDataBuffer()).getData();

				channelData6 = ((DataBufferFloat)((BufferedImage)channel6[1]
					).getRaster().getDataBuffer()).getData();

				channelData7 = ((DataBufferFloat)((BufferedImage)channel7[1]
					).getRaster().getDataBuffer()).getData();

				channelData8 = ((DataBufferFloat)((BufferedImage)channel8[1]
					).getRaster().getDataBuffer()).getData();

				//multi-threading:
				final int length = channelData0.length;
				final int divisor = length / threadCount;
				int addOne = length % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == length)
						{
						newCount = i+1;
						break;
						}
					}

				// Nine-input float workers.
				CombineNineChannelFloatBufferWorker[] workers =
					new CombineNineChannelFloatBufferWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineNineChannelFloatBufferWorker(
						this,
						limits[i][0],
						limits[i][1],
						outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);}
						catch (InterruptedException ignore) {if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}
							return null;
							}
						}

					//just to clean up and to catch any errors:
					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineNineChannelFloatBufferWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}

					// After each collected worker, a cancellation stops the remaining ones and
					// returns null.
					if (isCancelled())
						{
						if (workers != null)
							{
							for (int h = 0; h < threadCount; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone()) workers[h].cancel(true);
									workers[h] = null;
									}
								}
							workers = null;
							}

						return null;
						}
					}

				workers = null;

				//data cleanups:

				outData = null;
				channelData0 = null;
				channelData1 = null;
				channelData2 = null;
				channelData3 = null;
				channelData4 = null;
				channelData5 = null;
				channelData6 = null;
				channelData7 = null;
				channelData8 = null;
				}

			/**if one or more images are not float and/or not stored
			 * pixel interleaved, split the work by rows:
			 */
			else
				{
				// Row split over the shared height.
				final int divisor = heights[0] / threadCount;
				int addOne = heights[0] % threadCount;
				final int[][] limits = new int[threadCount][2];

				int newCount = 1;
				for (int i = 0; i < threadCount; i++)
					{
					if (i == 0) limits[i][0] = 0;
					else limits[i][0] = limits[i-1][1];

					if (addOne > 0)
						{
						limits[i][1] = limits[i][0] + divisor + 1;
						addOne--;
						}
					else limits[i][1] = limits[i][0] + divisor;

					if (limits[i][1] == heights[0])
						{
						newCount = i+1;
						break;
						}
					}

				//check if cancelled before starting another round:
				if (isCancelled())
					{
					return null;
					}

				// Nine-input row workers.
				CombineNineChannelBufferedImageWorker[] workers =
					new CombineNineChannelBufferedImageWorker[newCount];

				for (int i = 0; i < newCount; i++)
					{
					workers[i] = new CombineNineChannelBufferedImageWorker(
							this,
							limits[i][0],
							limits[i][1],
							outputBaseName);

					AstroPixelProcessor.primaryExecutor.submit(workers[i]);
					}

				for (int i = 0; i < newCount; i++)
					{
					while (!workers[i].isDone())
						{
						try {Thread.sleep(1);} catch (InterruptedException ignore) {}
						if (isCancelled())
							{
							for (int h = 0; h < workers.length; h++)
								{
								if (workers[h] != null)
									{
									if (!workers[h].isDone())
										{
										workers[h].cancel(true);
										}
									}

								workers[h] = null;
								}
							workers = null;
							return null;
							}
						}

					try {workers[i].get(); workers[i] = null;}
					catch (InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e)
						{
						ModuleErrorDialog.showModuleError(e,
							new String("CombineNineChannelBufferedImageWorker"));
						cancel(true);
						}
					catch (CancellationException ignore) {cancel(true);}
					}

				workers = null;
				}

			// Shared cancellation exit for the nine-input branch.
			if (isCancelled())
				{
				return null;
				}

			widths = null;
			heights = null;
			dataTypes = null;
			}
		else
			{
			CombineRgbPanel.showAllocationError(widths[0], heights[0]);
			}
		}
	}

//-----------------------------------------------------------------------------

//show or save the combined image:

if (combinedImage != null)
	{
	// Both names come from UI controls; when either is null the fixed fallback names below are
	// used.
	String name = AstroPixelProcessor.outputNameField.getText();
	String embeddedName = (String)CombineRgbPanel.suffixBox.getItemAt(
			CombineRgbPanel.suffixBox.getSelectedIndex());

	// With temporary false the result is handed to the image loader for display and no file is
	// written here.
	if (!temporary) //show for further processing:
		{
		String fileName;

		String[] imageLabels = new String[1];
		String[] logLabels = null;

		// Column data for the result, sized 52 so slots 0 to 51 exist; only the slots set here are
		// filled and the rest stay null.
		Object[] returnedColumnData = new Object[52];

		if ((name != null) && (embeddedName != null))
			{
			// Example: name stack and embedded name LRGB give the file name stack-LRGB and the
			// description temporary result of stack-LRGB composite.
			fileName = name + "-" + embeddedName;

			returnedColumnData[0] = "temporary result of " +
				name + "-" + embeddedName + " composite";
			returnedColumnData[1] = combinedImage;
			// Clearing the field right after placing the image in the column data means this
			// object no longer refers to it directly.
			combinedImage = null;
			returnedColumnData[2] = 0;
			returnedColumnData[3] = "RGB";
			returnedColumnData[16] = new File(fileName);
			imageLabels[0] = embeddedName + " composite";
			}
		else
			{
			returnedColumnData[0] =
				"temporary result of RGB combine";
			returnedColumnData[1] = combinedImage;
			combinedImage = null;
			returnedColumnData[2] = 0;
			returnedColumnData[3] = "RGB";
			// Fallback file name used for display when either name is missing.
			returnedColumnData[16] =
				new File("current-combine-RGB-tool-image");
			imageLabels[0] = "RGB composite";
			}

		// The result carries the largest input slot-23 value and the slot-48 value of the input
		// chosen as brightest.
		returnedColumnData[23] = maxExposure;
		returnedColumnData[48] =
				getChannelLevel(brightestChannel);
		returnedColumnData[43] = imageLabels;
		returnedColumnData[44] = logLabels;

		// The flag is cleared before loading so a true left from an earlier load cannot end the
		// wait at once; this class only clears it, so the wait depends on the loading side setting
		// it.
		PreviewFilterTask.finished = false;
		BaseImageLoader.load(returnedColumnData);

		//wait for the image to be loaded:
		while (!PreviewFilterTask.finished)
			{
			// Blocks this background thread, polling every 10 ms, until the load reports finished;
			// interrupts are swallowed and cancellation is not checked in this loop.
			try {Thread.sleep(10);} catch (InterruptedException ignore) {}
			}

		returnedColumnData = null;

		// Returns null for the display path, so done starts no frame-details task.
		return null;
		}
	else //save to disk:
		{
		String fileName;

		// Fixed save settings passed to the saver: FITS format, 32-bit floats, no stretch and a
		// multiplier of 0.
		String fileExtension = "FITS";
		String bitDepth = "32 bits floats";
		String stretch = "no";
		int multiplier = 0;

		String[] imageLabels = new String[1];
		String[] logLabels = null;

		// Same slot layout as the display path, but the description reads final result instead of
		// temporary result.
		Object[] returnedColumnData = new Object[52];

		if ((name != null) && (embeddedName != null))
			{
			fileName = name + "-" + embeddedName;

			returnedColumnData[0] = "final result of " +
				name + "-" + embeddedName + " composite";
			returnedColumnData[1] = combinedImage;
			combinedImage = null;
			returnedColumnData[2] = 0;
			returnedColumnData[3] = "RGB";
			returnedColumnData[16] = new File(fileName);
			imageLabels[0] = embeddedName + " composite";
			}
		else
			{
			// Without both names the file gets a fixed name that already carries the .fits
			// extension.
			fileName = "combine-RGB-image.fits";

			returnedColumnData[0] =
				"final result of RGB combine";
			returnedColumnData[1] = combinedImage;
			combinedImage = null;
			returnedColumnData[2] = 0;
			returnedColumnData[3] = "RGB";
			returnedColumnData[16] = new File(fileName);
			imageLabels[0] = "RGB composite";
			}

		// Slots 23 and 48 are filled the same way as on the display path.
		returnedColumnData[23] = maxExposure;
		returnedColumnData[48] =
				getChannelLevel(brightestChannel);
		returnedColumnData[43] = imageLabels;
		returnedColumnData[44] = logLabels;

		//-----------------------------------------------------------------------------

		//move the newly combined image to the disk using an image saver:
		final BackgroundLoader saver = new BackgroundLoader(
				false,
				true,
				true,
				MainPanel.outputDirectory,
				true,
				fileName,
				true,
				fileExtension,
				true,
				bitDepth,
				true,
				multiplier,
				true,
				null,
				true,
				72,
				true,
				returnedColumnData,
				AstroPixelProcessor.frameTypes[4],
				stretch,
				"",
				null,
				0.0,
				null,
				0.0,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				imageLabels,
				logLabels,
				null,
				false,
				true,
				header);

		// The saver is registered as its own property listener for the length of the save and
		// removed again after finishSaving.
		saver.addPropertyChangeListener(saver);

		// The save runs on the same primary executor as the range workers.
		AstroPixelProcessor.primaryExecutor.submit(saver);

		// Waits for the save and cancels it if this worker is cancelled in the meantime; that exit
		// returns null before finishSaving runs.
		while (!saver.isDone())
			{
			try {Thread.sleep(1);} catch (InterruptedException ignore) {}
			if (isCancelled())
				{
				saver.cancel(true);
				return null;
				}
			}

		// Value handed to done: the saved file, the image labels and the log labels, in that
		// order.
		Object[] returnedData = new Object[3];

		try
			{
			// done casts this entry to File.
			returnedData[0] = saver.get(); //fitsFile
			returnedData[1] = imageLabels; //channelLabels
			returnedData[2] = logLabels; //logs
			}
		catch (InterruptedException ignore) {cancel(true);}
		catch (ExecutionException e)
			{
			// A failed save is reported and turns into cancellation of this worker.
			ModuleErrorDialog.showModuleError(e,
				new String("GeneralImageSaver"));
			cancel(true);
			}
		catch (CancellationException ignore) {cancel(true);}

		// finishSaving runs after every outcome of get, including failures, because the catch
		// blocks do not return.
		saver.finishSaving();
		saver.removePropertyChangeListener(saver);

		// A failure or cancellation during get makes the run return null, so done starts no
		// follow-up task.
		if (isCancelled()) return null;

		// Only a completed save reaches this return.
		return returnedData;
		}
	}
else return null;
}

//*****************************************************************************

@Override
public void done()
{
// Runs on the Event Dispatch Thread after doInBackground ends. get returns that result or rethrows
// what happened: ExecutionException for a failure, CancellationException after cancel.
try
	{
	Object[] returnedValues = (Object[])get();

	// Only the disk path returns non-null, so only a saved result goes on to the frame-details
	// task.
	if (returnedValues != null) //null if shown temporarily
		{
		if (returnedValues[0] != null)
			{
			// The task takes an array of files; here it holds the one saved file.
			File[] files = new File[1];
			files[0] = (File)returnedValues[0];

			String[] channelLabels = null;
			if (returnedValues[1] != null)
				{
				channelLabels = (String[])returnedValues[1];
				}

			String[] logLabels = null;
			if (returnedValues[2] != null)
				{
				logLabels = (String[])returnedValues[2];
				}

			// Processes the saved file with frame type index 4, the same entry given to the saver.
			FrameDetailsTask task =
				new FrameDetailsTask(
					false,
					files,
					AstroPixelProcessor.frameTypes[4], //fileExtension
					false,
					false,
					false,
					true,
					channelLabels,
					logLabels,
					false);

			// The task is registered as its own property listener before it is submitted.
			task.addPropertyChangeListener(task);

			AstroPixelProcessor.primaryExecutor.submit(task);
			}
		}
	}
catch (InterruptedException ignore) {}
catch (ExecutionException e)
	{
	// A failure thrown out of doInBackground is reported here; no follow-up task is started.
	ModuleErrorDialog.showModuleError(e,
		new String("CombineNewBufferedImage"));
	}
catch (CancellationException ignore)
	{
	// On cancellation the main panel is ended and the viewer reset; the success and failure paths
	// do neither here.
	MainPanel.end();
	ViewerReset.reset();
	}

// Runs after every outcome and undoes setBusy(false) from the constructor.
PreviewFilterTask.setBusy(true);

// Drops the input list so its images can be collected.
inputs = null;

// Requests a collection to reclaim the large image buffers; the JVM is free to ignore the request.
System.gc();
}

//*****************************************************************************

@Override
protected Object doInBackground()
{
// Runs on the SwingWorker background thread; its return value is what get delivers to done.
return combineChannels();
}

//*****************************************************************************

}
