/*
 * Relabels a private copy of the frame rows off the event thread. It chooses which scored light
 * rows get the INTEGRATE label, moves the REF and VIEW labels, and hands the result back on the
 * event thread. computeFrameRows reads the shared MainWindow results once, strips old labels from
 * column 13, ranks eligible rows by a score from one of three sources, and appends new labels.
 * done() publishes the rows, updates the count label and results graph, and may then load the last
 * integration through showLastIntegration. The static running and integrateOnDone flags are shared
 * with other code and cleared by done() and showLastIntegration.
 */
package com.dalrivio.deepSky;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.integration.IntegrationPanel;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that relabels column 13 of the frame rows. Column 13 gets VIEW, REF and
 * INTEGRATE, and INTEGRATE is given to the best-ranked share of lights chosen by the percent
 * slider. The result goes to MainWindow.frameTable in done().
 */
public class LightsToStackWorker extends SwingWorker
{
	/**
	 * Static, so one flag serves all instances; set true by the constructor and false at the end
	 * of done().
	 */
	public static boolean running = false;
	/**
	 * Number of rows to label INTEGRATE. In the per-key path it is the sum of each key's rounded
	 * share, in the single-pool path the truncated share of all counted lights; done() shows it as
	 * the first number of the count label.
	 */
	public int integratedLights;
	/**
	 * Static count of lights that qualify under the current score source; every computing branch
	 * below either counts into it from zero or sets it outright.
	 */
	public static int totalLights = 0;
	/**
	 * When true as the worker finishes, done() calls showLastIntegration, which resets it to
	 * false.
	 */
	public static boolean integrateOnDone = false;
	
	/**
	 * Rows are read by fixed column: 0 is a boolean flag, 1 the type text with its " STAR", " REG"
	 * and " NORM" marks, 2 the File, and 13 the label text rewritten here.
	 */
	public Object[][] frameRows;
	/**
	 * Passed on to the ResultsGraphDialog built in done().
	 */
	private boolean frameListVisible;
	// A frame list updater that adds rows after the copy below leaves the table to the worker it starts.
	private final int tableVersion = com.dalrivio.frameDetails.FrameListUpdater.tableVersion;
	
	/**
	 * running is raised at construction rather than when the background work starts, and stays set
	 * until done() clears it.
	 */
	public LightsToStackWorker(Object[][] frameRows, boolean frameListVisble)
	{
		running = true;
		// Labels are written into this array, and it is what done() publishes as
		// MainWindow.frameTable.
		this.frameRows = MatrixUtils2.copyObjectArray2D(frameRows);
		this.frameListVisible = frameListVisble;
	}
	
	/**
	 * Returns the relabelled frameRows, or null once a cancel is seen. The path depends on whether
	 * MainWindow.stackKeys exists (then each key gets its own share, matched by filterLabelFor)
	 * and whether star results exist (without them only VIEW moves). In the scored paths, missing
	 * star details means starTable column 1 is the score; otherwise registration[3] true selects
	 * registration data, and false selects starDetails[i][0][12].
	 */
	protected Object[][] computeFrameRows()
	{
		// Cancel checks recur between steps; the null they return never reaches done(), because
		// get() throws on a cancelled worker.
		if(isCancelled())
			return null;
		totalLights = 0;
		
		// Slider value as a fraction: 75 gives 0.75; the float cast keeps the fraction, where int
		// division would give 0 for any value under 100.
		float percent = ((float)AstroPixelProcessor.lightsSlider.getValue() / 100);
		Object[] registration = null;
		// Each shared result is read once into a local through MatrixUtils2, and later steps read
		// only these locals; a null field leaves its local null, which selects the branch below.
		if(MainWindow.normalizationResults != null)
			registration = MatrixUtils2.copyObjectArray(MainWindow.normalizationResults);
		Object[][] starTable = null;
		if(MainWindow.starResults != null)
			starTable = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
		Object[][][] starDetails = null;
		if(MainWindow.registrationTarget != null)
			starDetails = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
		Object[][] calibrationData = null;
		if(MainWindow.secondaryRows != null)
			calibrationData = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);
		if(isCancelled())
			return null;

		// Per-key path: each entry of stackKeys is handled on its own, so each filter label gets
		// the slider's percentage of its own matching lights.
		if(MainWindow.stackKeys != null)
		{					
			// With star results the lights can be ranked; without them the else below only moves
			// the VIEW label.
			if(starTable != null)
			{
				// Only the first row holding " VIEW" is stripped, since the loop breaks there;
				// substring cuts everything from the label to the end.
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					//remove the previous view label
					if(((String)frameRows[i][13]).contains(" VIEW"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" VIEW");
						String text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;
						break;
					}
				}
					//now remove the previous reference label
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					// Same strip for " REF", again stopping at the first row that holds it.
					String text = (String)frameRows[i][13];
					if(((String)frameRows[i][13]).contains(" REF"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" REF");
						text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;  //remove " REF"
						break;
					}
				}

				// Unlike VIEW and REF, INTEGRATE is stripped from every row. Labels are appended
				// in the order INTEGRATE, REF, VIEW, so removing them in reverse means each cut
				// drops only its own label: "x INTEGRATE REF VIEW" becomes "x INTEGRATE REF", then
				// "x INTEGRATE", then "x".
				for(int i = 0; i < frameRows.length; i++)
				{
					//remove any previous integrate label
					if(isCancelled())
						return null;
					String text = (String)frameRows[i][13];
					if(text.contains(" INTEGRATE"))
						text = text.substring(0, text.indexOf(" INTEGRATE"));
					frameRows[i][13] = text; //remove " INTEGRATE"
				}
				//LIGHT INTEGRATION: calculate the number of lights to integrate for the given percent
				
				Object[] key = null;
				
				// No star details: a row qualifies when its column 0 flag is true, its type is
				// frameTypes[0], column 1 contains " STAR" and starTable column 6 is true; its
				// score is starTable column 1.
				if(starDetails == null)
				{
					for(int i = 0; i < frameRows.length; i++)  //count the lights
					{
						if(isCancelled())
							return null;
						// This count spans all keys together and feeds only the total shown in the
						// count label; each key's share is counted separately below.
						if((boolean)frameRows[i][0] 
							&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) 
							&& (boolean)starTable[i][6])
							totalLights++;
					}						
					// Rebuilt from zero as the sum of the rounded per-key shares.
					integratedLights = 0;
					int lightCountOfType = 0;

					
					//step through each stack key
					for(int k = 0; k < MainWindow.stackKeys.size(); k++)
					{
						if(isCancelled())
							return null;
						String colorToIntegrate = MainWindow.stackKeys.get(k);
						// One slot per frame row, indexed by row; rows that do not qualify for
						// this key keep 0.0f and are left out when the nonzero scores are
						// gathered.
						Object[][] scoresForAType = new Object[frameRows.length][2];  //1st is index, 2nd is score
						int thisColorCount = 0;
						int allColorCount = 0;
						for(int i = 0; i < frameRows.length; i++)  //collect the scores
						{
							if(isCancelled())
								return null;
							scoresForAType[i][0] = i; //index of the frame corelating to score
							scoresForAType[i][1] = 0.0f;
							if((boolean)frameRows[i][0] 
								&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")))
							{
								// A row is scored only for the key equal to its filter label, so
								// its score competes only with rows of the same label.
								if(MainWindow.filterLabelFor((File)frameRows[i][2], calibrationData).equals(colorToIntegrate) && (boolean)starTable[i][6])
								{
									thisColorCount++;
									// The cast needs a Float in starTable column 1.
									scoresForAType[i][1] = (float)starTable[i][1];
									allColorCount++;
								}
							}
						}     
						// Math.round rounds half up: with the slider at 50 and five matching rows,
						// 0.5 × 5 = 2.5 gives 3 rows for this key; a key with one matching row
						// gets 1 from 50 upwards and 0 below.
						lightCountOfType = Math.round(percent * thisColorCount);
						integratedLights += lightCountOfType;
						// Sized by the matched count and filled with the rows whose score is
						// nonzero, keeping each row index so labels can be written back after
						// sorting.
						Object[][] scoresForAType2 = new Object[allColorCount][2];  //1st is index, 2nd is score
						int z = 0;
						for(int i = 0; i < frameRows.length; i++)  //collect the nonzero scores for sorting
						{
							if(((float)scoresForAType[i][1] != 0.0f))
							{
								scoresForAType2[z][0] = (int)scoresForAType[i][0];
								scoresForAType2[z][1] = (float)scoresForAType[i][1];
								z++;
							}
						}
						
						
						key = null;
						if(isCancelled())
							return null;
						// The order set by DescendingScoreComparator decides which rows come
						// first; the loop below labels from the front of that order.
						Arrays.sort(scoresForAType2, new DescendingScoreComparator(this));
						if(isCancelled())
							return null;
						
						
						int colorCount = 0;
						for(int i = 0; i < scoresForAType2.length; i++)  //go through each score in sorted order
						{	
							// Stops once this key's share is labelled; a share of 0 labels no row.
							// Each row's eligibility and filter label are checked again before its
							// label is appended.
							if(colorCount >= lightCountOfType)
								break;
							int index = (int)scoresForAType2[i][0];  //get index of the frame
							if((boolean)frameRows[index][0] && MainWindow.frameTypeOf((frameRows[index][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[index][1]).contains(" STAR")))
							{
								if(MainWindow.filterLabelFor((File)frameRows[index][2], calibrationData).equals(colorToIntegrate))
								{
									// Appended to whatever text remains in column 13 after the
									// strips above.
									frameRows[index][13] = frameRows[index][13] + " INTEGRATE";
									colorCount++;
								}
							}
						}
						
						key = null;
						
					}
					
					key = null;
				}
							
				else
				{
					// With star details present, registration[3] picks the score source. True uses
					// registration data and requires both " REG" and " NORM" in column 1;
					// otherwise starDetails[i][0][12] is used and only " REG" is required.
					boolean rm = false;
					if(registration != null)
						rm = (boolean)registration[3];
					if(registration != null && rm)
					{
						for(int i = 0; i < frameRows.length; i++)  //count the lights
						{
							if(isCancelled())
								return null;
							// Besides the type and text checks, starTable column 6 and
							// starDetails[i][0][4] must both be true; the single & evaluates both
							// casts.
							if((boolean)frameRows[i][0] 
								&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) && (((String)frameRows[i][1]).contains(" STAR")) 
								&& (((String)frameRows[i][1]).contains(" REG")) 
								&& (((String)frameRows[i][1]).contains(" NORM"))
								&& (((boolean)starTable[i][6] & (boolean)starDetails[i][0][4])))
								totalLights++;
						}
						
						integratedLights = 0;
						int lightCountOfType = 0;
						
						
						// Row i of this table lines up with frame row i; its column 0 holds an
						// Object[] whose first item is a Double score, or null.
						Object[][] data = (Object[][])registration[1];
						//step through each stack key
						for(int k = 0; k < MainWindow.stackKeys.size(); k++)
						{
							if(isCancelled())
								return null;
							String colorToIntegrate = MainWindow.stackKeys.get(k);
							Object[][] scoresForAType = new Object[frameRows.length][2];  //1st is index, 2nd is score
							int thisColorCount = 0;
							int allColorCount = 0;
							for(int i = 0; i < frameRows.length; i++)  //collect the scores
							{
								if(isCancelled())
									return null;
								scoresForAType[i][0] = i; //index of the frame corelating to score
								scoresForAType[i][1] = 0.0f;
								if((boolean)frameRows[i][0] 
									&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) && (((String)frameRows[i][1]).contains(" STAR"))
									&& (((String)frameRows[i][1]).contains(" REG")) 
									&& (((String)frameRows[i][1]).contains(" NORM")))
								{
									if(MainWindow.filterLabelFor((File)frameRows[i][2], calibrationData).equals(colorToIntegrate) && (boolean)starTable[i][6] && (boolean)starDetails[i][0][4])
									{
										Object[] d = (Object[])data[i][0];
										// A null entry leaves the row uncounted and unscored for
										// this key even though it passed every other check.
										if(d != null)
										{
											thisColorCount++;
											// The Double is unboxed, then narrowed to float to
											// match the other score sources.
											scoresForAType[i][1] = (float)((double)d[0]);
											allColorCount++;
										}
									}
								}
							}     
							// Same rounding as the other per-key branch: slider 30 with 7 matching
							// rows gives round(2.1) = 2.
							lightCountOfType = Math.round(percent * thisColorCount);
							integratedLights += lightCountOfType;
							
							if(isCancelled())
								return null;
							Object[][] scoresForAType2 = new Object[allColorCount][2];  //1st is index, 2nd is score
							int z = 0;
							for(int i = 0; i < frameRows.length; i++)  //collect the nonzero scores for sorting
							{
								if(((float)scoresForAType[i][1] != 0.0f))
								{
									scoresForAType2[z][0] = (int)scoresForAType[i][0];
									scoresForAType2[z][1] = (float)scoresForAType[i][1];
									z++;
								}
							}
							
							
							key = null;
							if(isCancelled())
								return null;
							// Same selection as above, ordered by DescendingScoreComparatorC.
							Arrays.sort(scoresForAType2, new DescendingScoreComparatorC(this));
							if(isCancelled())
								return null;
							
							
							int colorCount = 0;
							for(int i = 0; i < scoresForAType2.length; i++)  //go through each score in sorted order
							{
								if(colorCount >= lightCountOfType)
									break;
								int index = (int)scoresForAType2[i][0];  //get index of the frame
								if((boolean)frameRows[index][0] && MainWindow.frameTypeOf((frameRows[index][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) && (((String)frameRows[index][1]).contains(" STAR")) && (((String)frameRows[index][1]).contains(" REG")) && (((String)frameRows[index][1]).contains(" NORM")))
								{
									if(MainWindow.filterLabelFor((File)frameRows[index][2], calibrationData).equals(colorToIntegrate))
									{
										frameRows[index][13] = frameRows[index][13] + " INTEGRATE";
										colorCount++;
									}
								}
							}
													
							key = null;
							
						}
						
						key = null;
					}
					else
					{
						for(int i = 0; i < frameRows.length; i++)  //count the lights
						{
							if(isCancelled())
								return null;
							// Without the registration flag, rows need " REG" but not " NORM" in
							// column 1, plus starTable column 6 and starDetails[i][0][4] true.
							if((boolean)frameRows[i][0] 
								&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) 
									& (((String)frameRows[i][1]).contains(" REG")) 
									&& (((boolean)starTable[i][6] & (boolean)starDetails[i][0][4])))
								totalLights++;
						}
							
						
						integratedLights = 0;
						int lightCountOfType = 0;
						
						
						//step through each stack key
						for(int k = 0; k < MainWindow.stackKeys.size(); k++)
						{
							if(isCancelled())
								return null;
							String colorToIntegrate = MainWindow.stackKeys.get(k);
							Object[][] scoresForAType = new Object[frameRows.length][2];  //1st is index, 2nd is score
							int thisColorCount = 0;
							int allColorCount = 0;
							for(int i = 0; i < frameRows.length; i++)  //collect the scores
							{
								if(isCancelled())
									return null;
								scoresForAType[i][0] = i; //index of the frame corelating to score
								scoresForAType[i][1] = 0.0f;
								if((boolean)frameRows[i][0] 
									&& MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) 
									& (((String)frameRows[i][1]).contains(" REG")))
								{
									if(MainWindow.filterLabelFor((File)frameRows[i][2], calibrationData).equals(colorToIntegrate) && (boolean)starTable[i][6] && (boolean)starDetails[i][0][4])
									{
										thisColorCount++;
										// Score source here is column 12 of the row's first
										// star-detail entry, held as a Double.
										scoresForAType[i][1] = (float)((double)starDetails[i][0][12]);
										allColorCount++;
									}
								}
							}     
							lightCountOfType = Math.round(percent * thisColorCount);
							integratedLights += lightCountOfType;
							
							if(isCancelled())
								return null;
							Object[][] scoresForAType2 = new Object[allColorCount][2];  //1st is index, 2nd is score
							int z = 0;
							for(int i = 0; i < frameRows.length; i++)  //collect the nonzero scores for sorting
							{
								if(((float)scoresForAType[i][1] != 0.0f))
								{
									scoresForAType2[z][0] = (int)scoresForAType[i][0];
									scoresForAType2[z][1] = (float)scoresForAType[i][1];
									z++;
								}
							}
							
							if(isCancelled())
								return null;
							// Ordered by DescendingScoreComparatorB; the labelling below mirrors
							// the other branches.
							Arrays.sort(scoresForAType2, new DescendingScoreComparatorB(this));
							if(isCancelled())
								return null;
							
							
							int colorCount = 0;
							for(int i = 0; i < scoresForAType2.length; i++)  //go through each score in sorted order
							{
								if(colorCount >= lightCountOfType)
									break;
								int index = (int)scoresForAType2[i][0];  //get index of the frame
								if((boolean)frameRows[index][0] && MainWindow.frameTypeOf((frameRows[index][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[index][1]).contains(" STAR")) & (((String)frameRows[index][1]).contains(" REG")))
								{
									if(MainWindow.filterLabelFor((File)frameRows[index][2], calibrationData).equals(colorToIntegrate))
									{
										frameRows[index][13] = frameRows[index][13] + " INTEGRATE";
										colorCount++;
									}
								}
							}
							
						}
					}
				}			
				
				// REF is added after INTEGRATE, and VIEW after REF, which keeps the strip order
				// above valid on the next run. == compares File references, so only the very
				// object in MainWindow.referenceFile matches; an equal path in another File object
				// does not.
				for(int i = 0; i < frameRows.length; i++)
				{
					if(MainWindow.referenceFile == (File)frameRows[i][2])
					{
						//look for the reference file in the array and add its label
						frameRows[i][13] = frameRows[i][13] + " REF";
					}
				}
				
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					// Same identity test against MainWindow.selectedFile.
					if(MainWindow.selectedFile == (File)frameRows[i][2])
					{
						//look for the view file in the array and add its label
						frameRows[i][13]= frameRows[i][13] + " VIEW";
					}
				}
			}
			
			else
			{
				//LIGHT INTEGRATION: calculate the number of lights to integrate for the given percent
				integratedLights = (int)(percent * MainWindow.lightCount);
				// The share just set truncates: 0.75 × 10 = 7.5 gives 7. This path changes no
				// INTEGRATE or REF label.
				totalLights = MainWindow.lightCount;
				
				if(frameRows == null)
					return null;
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					//remove the previous view label
					if(((String)frameRows[i][13]).contains(" VIEW"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" VIEW");
						String text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;
						break;
					}
				}
				
				
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					if(MainWindow.selectedFile == (File)frameRows[i][2])
					{
						//look for the view file in the array and add its label
						String text = frameRows[i][13] + " VIEW";
						frameRows[i][13] = text;
					}
				}
				
				if(isCancelled())
					return null;
							
			}
		}
		
		else
		{			
			// No stack keys: one pool of lights is ranked together, whatever their filter label.
			if(starTable == null)
			{
				// Same truncating share as the per-key path without star results; again only VIEW
				// moves.
				integratedLights = (int)(percent * MainWindow.lightCount);
				totalLights = MainWindow.lightCount;
				
				if(frameRows == null)
					return null;
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					//remove the previous view label
					if(((String)frameRows[i][13]).contains(" VIEW"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" VIEW");
						String text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;
						break;
					}
				}
				
				
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					if(MainWindow.selectedFile == (File)frameRows[i][2])
					{
						//look for the view file in the array and add its label
						String text = frameRows[i][13] + " VIEW";
						frameRows[i][13] = text;
					}
				}
				
				if(isCancelled())
					return null;
			}
			
			else if(starTable != null)
			{
				//sorting required
				Object[][] scoresForAType = new Object[frameRows.length][2];  //1st is index, 2nd is score
				// Filled once the pool's scores are known; its size is the count of rows given a
				// score.
				Object[][] scoresForAType2 = null;
				int scoredCount = 0;
				// Here scores are collected before the old labels are stripped; the collecting
				// loops never read column 13, so that order does not change the result.
				if(starDetails == null)
				{
					//The number of lights to integrate is based on a percent of the total lights counted. 
					//The total is established by counting all the lights that have been scored.
					for(int i = 0; i < frameRows.length; i++)
					{
						if(isCancelled())
							return null;
						if((boolean)frameRows[i][0] && MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) && (boolean)starTable[i][6])
							totalLights++;
					}						
					// Truncation, not rounding: slider 50 with 5 counted lights gives (int)2.5 =
					// 2.
					integratedLights = (int)(percent * totalLights);
							
					for(int i = 0; i < frameRows.length; i++)
					{
						if(isCancelled())
							return null;
						scoresForAType[i][0] = i;
						scoresForAType[i][1] = 0.0f;
						// The column 0 flag is not checked while scoring, so scoredCount can
						// exceed totalLights; such rows are skipped when labels are handed out
						// below.
						if(MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) && (boolean)starTable[i][6])
						{
							scoresForAType[i][1] = (float)starTable[i][1];
							scoredCount++;
						}
					}            
				}				
				else
				{
					boolean rm = false;
					if(registration != null)
						rm = (boolean)registration[3];
					// Same choice of score source as in the per-key path, with the same column 1
					// text rules.
					if(registration == null || !rm)  //registration null or false
					{
						for(int i = 0; i < frameRows.length; i++)
						{
							if(isCancelled())
								return null;
							if((boolean)frameRows[i][0] && MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) & (((String)frameRows[i][1]).contains(" REG")) && (((boolean)starTable[i][6] & (boolean)starDetails[i][0][4])))
								totalLights++;
						}						
						integratedLights = (int)(percent * totalLights);
												
						for(int i = 0; i < frameRows.length; i++)
						{
							if(isCancelled())
								return null;
							scoresForAType[i][0] = i;
							scoresForAType[i][1] = 0.0f;
							if(MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) & (((String)frameRows[i][1]).contains(" STAR")) & (((String)frameRows[i][1]).contains(" REG")) && (boolean)starTable[i][6] && (boolean)starDetails[i][0][4])
							{
								scoresForAType[i][1] = (float)((double)starDetails[i][0][12]);
								scoredCount++;
							}
						}
					}
					else  //registration true
					{
						for(int i = 0; i < frameRows.length; i++)
						{
							if(isCancelled())
								return null;
							if((boolean)frameRows[i][0] && MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) && (((String)frameRows[i][1]).contains(" STAR")) && (((String)frameRows[i][1]).contains(" REG")) && (((String)frameRows[i][1]).contains(" NORM")) && (((boolean)starTable[i][6] & (boolean)starDetails[i][0][4])))
								totalLights++;
						}						
						integratedLights = (int)(percent * totalLights);
						
						// As in the per-key path, a null entry here leaves the row unscored.
						Object[][] data = (Object[][])registration[1];
						for(int i = 0; i < frameRows.length; i++)
						{
							if(isCancelled())
								return null;
							scoresForAType[i][0] = i;
							scoresForAType[i][1] = 0.0f;
							if(MainWindow.frameTypeOf((frameRows[i][1].toString())).equals(AstroPixelProcessor.frameTypes[0]) && (((String)frameRows[i][1]).contains(" STAR")) && (((String)frameRows[i][1]).contains(" REG")) && (((String)frameRows[i][1]).contains(" NORM")) && (boolean)starTable[i][6] && (boolean)starDetails[i][0][4])
							{
								Object[] d = (Object[])data[i][0];
								if(d != null)
								{
									scoresForAType[i][1] = (float)((double)d[0]);
									scoredCount++;
								}
							}
						}
					}
				}
				
				// VIEW is cut only from the first row that holds it.
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					//remove the previous view label
					if(((String)frameRows[i][13]).contains(" VIEW"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" VIEW");
						String text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;  //remove " VIEW"
						break;
					}
				}
						
				// Unlike the per-key path, this loop has no break, so " REF" is cut from every row
				// holding it.
				for(int i = 0; i < frameRows.length; i++)
				{//remove the previous reference label
					if(isCancelled())
						return null;
					String text = (String)frameRows[i][13];
					if(((String)frameRows[i][13]).contains(" REF"))
					{
						int index = ((String)frameRows[i][13]).indexOf(" REF");
						text = ((String)frameRows[i][13]).substring(0, index);
						frameRows[i][13] = text;  //remove " REF"
					}
				}
						
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					//remove any previous integrate label
					String text = (String)frameRows[i][13];
					if(text.contains(" INTEGRATE"))
						text = text.substring(0, text.indexOf(" INTEGRATE"));
					frameRows[i][13] = text;  //remove " INTEGRATE"
				}
				//LIGHT INTEGRATION: calculate the number of lights to integrate for the given percent
				if(isCancelled())
					return null;
				
				// Packs the scored rows, each with its row index, into an array that can be
				// sorted.
				scoresForAType2 = new Object[scoredCount][2];  //1st is index, 2nd is score
				int z = 0;
				for(int i = 0; i < frameRows.length; i++)  //collect the nonzero scores for sorting
				{
					if(((float)scoresForAType[i][1] != 0.0f))
					{
						scoresForAType2[z][0] = (int)scoresForAType[i][0];
						scoresForAType2[z][1] = (float)scoresForAType[i][1];
						z++;
					}
				}
				if(isCancelled())
					return null;
				
				// DescendingScoreComparatorD sets the order; INTEGRATE is given from the front of
				// it.
				Arrays.sort(scoresForAType2, new DescendingScoreComparatorD(this));
				if(isCancelled())
					return null;
				
				int integrateCount = 0;
				for(int i = 0; i < scoresForAType2.length; i++)  //go through each score in sorted order
				{								
					// Only rows whose column 0 flag is true are labelled and counted, so a
					// flagged-off row among the top scores is passed over and the next one fills
					// its place; with too few flagged rows the loop just ends at the last entry.
					if(integrateCount >= integratedLights)
						break;     //we only need to iterate enough to fulfill integratedLights
					int index = (int)scoresForAType2[i][0];
					if((boolean)frameRows[index][0])
					{
						frameRows[index][13] = frameRows[index][13] + " INTEGRATE";
						integrateCount++;
					}
				}
				
				// Every row holding the same File object as MainWindow.referenceFile gets REF;
				// identity, not path equality, decides the match.
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					if(MainWindow.referenceFile == (File)frameRows[i][2])
					{//look for the reference file and add its label
						frameRows[i][13] = frameRows[i][13] + " REF";
					}
				}
						
				for(int i = 0; i < frameRows.length; i++)
				{
					if(isCancelled())
						return null;
					if(MainWindow.selectedFile == (File)frameRows[i][2])
					{//look for the view file and add its label
						frameRows[i][13] = frameRows[i][13] + " VIEW";
					}
				}
				scoresForAType = null;
				scoresForAType2 = null;
			}
		}
		
		// Reached on each path that saw no cancel; the array returned is this worker's own copy.
		return frameRows;
	}
		
	@Override
	protected Object doInBackground()
	{
		// Runs on the SwingWorker background thread; its return value is what get() hands to
		// done().
		return computeFrameRows();
	}
	
	@Override
	public void done() 
	{
		try 
		{
			// get() throws CancellationException after a cancel and wraps any exception from
			// computeFrameRows in ExecutionException, both caught below.
			Object[][] rows = (Object[][])get();
			// Rows are published only while FrameListUpdater.tableVersion still equals the value
			// read at construction; otherwise they are dropped, but the count label and table
			// refresh still run.
			if (tableVersion == com.dalrivio.frameDetails.FrameListUpdater.tableVersion) MainWindow.frameTable = rows;
			
			// Shows e.g. "12 of 40": rows to integrate over qualifying lights.
			AstroPixelProcessor.countLabel.setText(integratedLights + " of " + totalLights);
			MainWindow.frameList.refreshTable();
			// Reached only after a successful get(), so a cancel or failure leaves integrateOnDone
			// set.
			if(integrateOnDone)
				showLastIntegration();
		}
		catch(InterruptedException | CancellationException ex) {}
		catch(ExecutionException e)
		{
			ModuleErrorDialog.showModuleError(e, "UpdateNumberOfLightsToStackWorker");
		}
		// Sits after the try block, so the graph is rebuilt on every outcome, including cancel and
		// failure.
		ResultsGraphDialog d = new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, frameListVisible);
		d.refreshSeries(true);
		// The working copy is dropped and the static flag cleared last, after the UI updates
		// above.
		frameRows = null;
		running = false;
	}
	
	/**
	 * Finds the row whose File equals IntegrationPanel.saveDirectory, loads it into the viewer,
	 * selects it and scrolls to it. The request state is reset at the end whether or not a row
	 * matched. Synchronized on this worker.
	 */
	private synchronized void showLastIntegration()
	{		
		// Nothing is loaded unless clearSaveDirectory is set, a save directory is known and a
		// table has been published; resetState runs only in that case.
		if(IntegrationPanel.clearSaveDirectory && IntegrationPanel.saveDirectory != null && MainWindow.frameTable != null)
		{
			MainWindow.resetState();

			int length = MainWindow.frameTable.length;
			for(int i = 0; i < length; i++)
			{
				// File.equals compares paths, unlike the identity tests in computeFrameRows; the
				// loop never breaks, so if several rows match, the last one ends up selected.
				if(IntegrationPanel.saveDirectory.equals((File)MainWindow.frameTable[i][2]))
				{
				ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: loading last integration: " + ((File)MainWindow.frameTable[i][2]).toString() + " into image viewer...");
					MainWindow.lastIndex = i;
					MainWindow.lastFile = (File)MainWindow.frameTable[i][2];
					// lastIndex, lastFile, selectedFile and selectedFrameIndex all point at the
					// same row before the load is submitted.
					MainWindow.selectedFile = (File)MainWindow.frameTable[MainWindow.lastIndex][2];
					MainWindow.selectedFrameIndex = MainWindow.lastIndex;
					// scrollOnLoad is set when calibration or registration is off, and left
					// unchanged otherwise.
					if(!AstroPixelProcessor.calibrationOn || !AstroPixelProcessor.registrationOn)
						MainWindow.scrollOnLoad = true;
					// Column 19 is passed as text along with the File to the image load.
					MainWindow.submitImageLoad((File)MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString());
					MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedFrameIndex, MainWindow.selectedFrameIndex);
					MainWindow.frameList.revalidate();
					MainWindow.frameList.repaint();
					
					int numberOfFiles = MainWindow.frameTable.length;
					// Scroll is proportional to the row: with max − extent = 1000, ten rows and
					// lastIndex 4, 1000 × (4 + 0.4) / 10 = 440. The float cast keeps the 0.4 term,
					// which int division would drop.
					int scrollAmt = Math.round((AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().getModel().getMaximum() - AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().getModel().getExtent()) * (MainWindow.lastIndex + (float)MainWindow.lastIndex / numberOfFiles) / numberOfFiles);
					
					AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().setValue(scrollAmt);
				}
			}
			
			
		}
		
		// Cleared here rather than in done(), so each call consumes the request even when no row
		// matched.
		integrateOnDone = false;
		IntegrationPanel.clearSaveDirectory = false;
		IntegrationPanel.saveDirectory = null;
	}
}
