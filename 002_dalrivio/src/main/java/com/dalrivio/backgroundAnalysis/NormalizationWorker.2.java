package com.dalrivio.backgroundAnalysis;

import com.dalrivio.alignment.ObjectAlignmentDialog;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.LicenseSettingsDialog;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.tools.NumberFormatter;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Runs a normalization pass off the Swing event thread and then updates the frame table columns
 * 7-10 and 13 with its results.
 */
class NormalizationWorker extends SwingWorker<Object[], Object[]>
{
	final NormalizationPanel context;
	
	/**
	 * Called on the event dispatch thread once the background pass ends. The cleanup after the
	 * catch blocks runs on success, failure and cancellation alike.
	 */
	@Override
	public void done()
	{
		
		try
		{
		
			// get() rethrows a failure from the background pass as ExecutionException, and a
			// cancelled worker throws CancellationException.
			Object[] normalizationResults=(Object[]) get();
			MainWindow.normalizationResults=normalizationResults;
			
			
			// All five result graph series are switched on only after a successful run.
			ResultsGraphDialog.useSigma=true;
			ResultsGraphDialog.useSkew=true;
			ResultsGraphDialog.useMedian=true;
			ResultsGraphDialog.useKurtosis=true;
			ResultsGraphDialog.useResidual=true;
			
			updateFrameTableRows();
		
		}
		catch (InterruptedException ex)
		{
			ConsolePanel.writeLine(
				"5) NORMALIZE: was interrupted..."
			);
			NormalizationPanel.normalizationFailed=true;
			MainWindow.finishStage(
				new String(
					"5) NORMALIZE"));
		}
		catch (ExecutionException ex)
		{
			ConsolePanel.writeLine(
				"5) NORMALIZE: encountered an execution exception...");
			NormalizationPanel.normalizationFailed=true;
			ModuleErrorDialog.showModuleError(
				ex,
				new String("NormalizationActionListener"));
			MainWindow.finishStage(
				new String(
					"5) NORMALIZE"));
		}
		catch(CancellationException ex) 
		{
			ConsolePanel.writeLine(
				"5) NORMALIZE: was cancelled...");
			NormalizationPanel.normalizationFailed=true;
			MainWindow.finishStage(
				new String(
					"5) NORMALIZE"));
		}
		
		// Cleared after every run, whether it succeeded or not.
		ObjectAlignmentDialog.cachedComposition=null;
		
		FrameListUpdater frameListUpdater=
			new FrameListUpdater(
				false,
				null,
				null,
				context.useBiasFrames,
				false,
				false,
				true,
				null,
				null,
				false);
		// The updater listens to its own property changes.
		frameListUpdater.addPropertyChangeListener(frameListUpdater);
		AstroPixelProcessor.primaryExecutor.submit(frameListUpdater);
		
		MainWindow.savedChannelOne=
			AstroPixelProcessor.channelOneSetting.getValue();
		MainWindow.savedChannelTwo=
			AstroPixelProcessor.channelTwoSetting.getValue();
		
		// These per-run references are dropped before System.gc() so they do not keep the run's
		// objects alive.
		context.normalizationMethod=null;
		context.interpolationMode=null;
		context.projection=null;
		context.normalizationTask=null;
		
		System.gc();
		
		// The monitor is closed before it is nulled, because the reference is not used again.
		context.progressMonitor.close();
		context.progressMonitor=null;
		
		MainWindow.logStatus(
			new String(
				"5) NORMALIZE: finished"));
		
		// Set last, so anything waiting on this flag sees the cleanup already done.
		NormalizationPanel.normalizationDone=true;
		
	}
	
	/**
	 * Does nothing unless light frames, stack settings and results are all present. Row index i
	 * must match the index in both result arrays.
	 */
	@SuppressWarnings("unused")
	public static void updateFrameTableRows()
	{
		 
		if((MainWindow.lightFrames!=null)
			&&(MainWindow.stackSettings!=null)
			&&(MainWindow.normalizationResults!=null))
		{
			
			boolean normalizationError=false;
			
			// [3] enabled flag, [1] per-frame statistics, [2] per-frame normalization parameters
			boolean normalizationStatus=
				(Boolean) MainWindow.normalizationResults[3];
	
			Object[][] normalizationData=null;
	
			Object[][] scalarBrightness=null;
	
			if(normalizationStatus==true)
			{
				scalarBrightness=
					(Object[][]) 
						MainWindow.normalizationResults[1];
				normalizationData=
					(Object[][]) 
						MainWindow.normalizationResults[2];
			}
			
			if(normalizationStatus==true)
			{
			
				int i=0;
				while(i<MainWindow.frameTable.length)
				{
				
					String row1=
						(String) MainWindow.frameTable[i][1];
					
					// Only rows whose column 1 carries the first frame marker are touched. Column
					// 0 holds the Boolean selected flag.
					if(row1.contains(AstroPixelProcessor.frameMarkers[0]))
					{
						
						// With no parameter data, selected frames are marked failed and unselected
						// ones "not selected".
						if(normalizationData==null)
						{
							if((Boolean) MainWindow.frameTable[i][0]==true)
							{
								normalizationError=true;
								MainWindow.frameTable[i][7]=new String("normalization failed");
								MainWindow.frameTable[i][8]=new String("normalization failed");
							}
							else
							{
								MainWindow.frameTable[i][7]=new String("not selected");
								MainWindow.frameTable[i][8]=new String("not selected");
							}
						}
						else
						{
							if(normalizationData[i]==null)
							{
								if((Boolean) MainWindow.frameTable[i][0]==true)
								{
									normalizationError=true;
									MainWindow.frameTable[i][7]=new String("normalization failed");
									MainWindow.frameTable[i][8]=new String("normalization failed");
								}
								else
								{
									MainWindow.frameTable[i][7]=new String("not selected");
									MainWindow.frameTable[i][8]=new String("not selected");
								}
							}
							else
							{
								double[] normalizationMethodParameterMatrix=
										(double[]) normalizationData[i][0];
								double[] normalizationMethodParameterSigmas=
										(double[]) normalizationData[i][1];
								
								MainWindow.frameTable[i][7]=new String("");
								MainWindow.frameTable[i][8]=new String("");
								
								// Nonzero parameters go to column 7 and their sigmas to column 8,
								// joined by three spaces. For example, parameters {a, b} give "a
								// b".
								for(int j=0;
									j<normalizationMethodParameterMatrix.length;
									j++)
								{
									double parV=normalizationMethodParameterMatrix[j];
									// A zero parameter counts as a failure for a selected frame
									// and replaces the cell text.
									if(parV!=0.0)
									{
										if((Boolean) MainWindow.frameTable[i][0]==true)
										{
											String parVal=NumberFormatter.format(
												normalizationMethodParameterMatrix[j],
												11
											);
											String parSig=NumberFormatter.format(
												normalizationMethodParameterSigmas[j],
												11
											);
											if(j==0)
											{
												MainWindow.frameTable[i][7]=
													parVal;
												MainWindow.frameTable[i][8]=
													parSig;
											}
											else
											{
												MainWindow.frameTable[i][7]=
													(String) MainWindow.frameTable[i][7]
													+ "   "
													+ parVal;
												MainWindow.frameTable[i][8]=
													(String) MainWindow.frameTable[i][8]
													+ "   "
													+ parSig;
											}
											parVal=null;
											parSig=null;
										}
										else
										{
											MainWindow.frameTable[i][7]=new String("not selected");
											MainWindow.frameTable[i][8]=new String("not selected");
										}
									}
									else
									{
										if((Boolean) MainWindow.frameTable[i][0]==true)
										{
											normalizationError=true;
											MainWindow.frameTable[i][7]=new String("normalization failed");
											MainWindow.frameTable[i][8]=new String("normalization failed");
										}
										else
										{
											MainWindow.frameTable[i][7]=new String("not selected");
											MainWindow.frameTable[i][8]=new String("not selected");
										}
									}
								}
								normalizationMethodParameterMatrix=null;
								normalizationMethodParameterSigmas=null;
							}
						}
					
						// Statistics feed columns 9 and 10, and the relative weight feeds column
						// 13.
						if(scalarBrightness[i][0]==null)
						{
							
							
							if((Boolean) MainWindow.frameTable[i][0]==true)
							{
								normalizationError=true;
								MainWindow.frameTable[i][9]=new String("normalization failed");
								MainWindow.frameTable[i][10]=new String("normalization failed");
								MainWindow.frameTable[i][13]=new String("normalization failed");
							}
							else
							{
								MainWindow.frameTable[i][9]=new String("not selected");
								MainWindow.frameTable[i][10]=new String("not selected");
								MainWindow.frameTable[i][13]=new String("not selected");
							}
						}
						else
						{
							
							Object[] statistics=
								(Object[]) scalarBrightness[i][0];
							// Index 3 holds the statistics, index 4 their sigmas and index 0 the
							// frame's relative weight.
							double[] twoDimensionalStatistics=(double[]) statistics[3];
							double[] twoDimensionalStatisticSigmas=(double[]) statistics[4]; 
						
							MainWindow.frameTable[i][9]=new String("");
							MainWindow.frameTable[i][10]=new String("");
						
							for(int j=0;j<twoDimensionalStatistics.length;j++)
							{
								double parV=twoDimensionalStatistics[j];
								if(parV!=0.0)
								{
									if(j==0)
									{
										MainWindow.frameTable[i][9]=
												NumberFormatter.format(
												twoDimensionalStatistics[j],
												11
												);
											MainWindow.frameTable[i][10]=
												NumberFormatter.format(
												twoDimensionalStatisticSigmas[j],
												11
												);
									}
									else
									{
										MainWindow.frameTable[i][9]=
												(String)MainWindow.frameTable[i][9]
												+ "   "
												+ NumberFormatter.format(
												twoDimensionalStatistics[j],
												11
												);
											MainWindow.frameTable[i][10]=
												(String)MainWindow.frameTable[i][10]
												+ "   "
												+ NumberFormatter.format(
												twoDimensionalStatisticSigmas[j],
												11
												);
									}
								}
								else
								{
									if((Boolean) MainWindow.frameTable[i][0]==true)
									{
										normalizationError=true;
										MainWindow.frameTable[i][9]=new String("normalization failed");
										MainWindow.frameTable[i][10]=new String("normalization failed");
									}
									else
									{
										MainWindow.frameTable[i][9]=new String("not selected");
										MainWindow.frameTable[i][10]=new String("not selected");
									}
								}
							}
							twoDimensionalStatistics=null;
							twoDimensionalStatisticSigmas=null;
							
							double frameRelativeWeight=
								(Double) statistics[0];
							statistics=null;
							
							// A zero weight is reported the same way as a failed frame.
							if(frameRelativeWeight!=0.0)
							{
								MainWindow.frameTable[i][13]=
									AstroPixelProcessor.decimalFormat.format(
									frameRelativeWeight	
								);
							}
							else
							{
								if((Boolean) MainWindow.frameTable[i][0]==true)
								{
									normalizationError=true;
									MainWindow.frameTable[i][13]=new String("normalization failed");
								}
								else
								{
									MainWindow.frameTable[i][13]=new String("not selected");
								}
							}
							frameRelativeWeight=0.0;
						}
						
					}
					i++;
				}
				normalizationData=null;
				scalarBrightness=null;
			}
			else
			{
				
				
				// With normalization disabled, columns 7-10 are labelled and column 13 is left
				// unchanged.
				int i=0;
				while(i<MainWindow.frameTable.length)
				{
				
					String row1=
						(String) MainWindow.frameTable[i][1];
					
					if(row1.contains(AstroPixelProcessor.frameMarkers[0]))
					{
						MainWindow.frameTable[i][7]=
							new String("normalization disabled");
						MainWindow.frameTable[i][8]=
							new String("normalization disabled");
						MainWindow.frameTable[i][9]=
							new String("normalization disabled");
						MainWindow.frameTable[i][10]=
							new String("normalization disabled");
					}
					i++;
				}
			}
			// The warning dialog appears only when continue-on-errors is off. Otherwise failures
			// show only in the table cells.
			if(normalizationError==true
				&&(!AstroPixelProcessor.continueOnErrors))
			{
				NormalizationPanel.normalizationFailed=true;
				showNormalizationFailureWarning();
			}
		
			// This line is written even when frames failed or normalization was disabled.
			ConsolePanel.writeLine(
				"5) NORMALIZE: received normalization parameters successfully");
							
		}
	}
	
	public static void showNormalizationFailureWarning()
	{
		JTextArea log=new JTextArea();
		
		log.append("Normalization failed on some of the frames!" + System.lineSeparator() + System.lineSeparator());
		log.append("Please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
		log.append("support@vendor.example" + System.lineSeparator() + System.lineSeparator());
		
		// The returned area, not the original one, is the one shown.
		JTextArea hintedLog=LicenseSettingsDialog.appendContinueOnErrorsHint(log);
		
		WarningDialog warningDialog=new WarningDialog();
		
		warningDialog.showWarningArea(hintedLog);
		
		warningDialog=null;
		
		log=null;
	}
	
	@Override
	protected Object[] doInBackground()
	{
		// Runs on a worker thread. Its return value is what done() reads through get().
		return computeNormalizationParameters();
	}

}
