/*
 * Lets the user choose which per-frame statistics the analysis chart shows, and restarts the
 * background chart worker after each change. The constructor reads MainWindow's frame table, star
 * results, registration targets and normalization results to set the has* flags that classify the
 * loaded data. refreshSeries and actionPerformed branch on those same flags. refreshSeries copies
 * the static use* selections into the checkboxes and submits a new ResultsChartWorker.
 * actionPerformed shows the matching checkboxes in a confirm dialog, writes the picks back to use*
 * and calls refreshSeries(false). Because the use* flags are static, every instance shares the
 * same selections.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.PreferenceSaver;
import com.dalrivio.deepSky.MainWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.Crosshair;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Each action event opens the selection dialog, and the same instance is passed to every
 * ResultsChartWorker it submits.
 */
public class ResultsGraphDialog implements ActionListener
{
	//Plot axis ranges
	private static final double		yAxisRangeLow =				0.0,
									yAxisRangeHigh =			1.09,
									xAxisRangeLow =				0.8;
	
	static final Color SHADE_DARK_ALPHA =			new Color(20, 20, 20, 100);
	
	static final Color	GREY_MEDIUM =				new Color(60, 60, 60),
						GREY_DARKEST =				new Color(20, 20, 20),
						SLATE_ALPHA =				new Color(40, 60, 80, 100),
						BROWN_ALPHA =				new Color(80, 60, 40, 100),
						GREY_DARK_ALPHA =			new Color(40, 40, 40, 100),
						GREY_ALPHA =				new Color(80, 80, 80, 100),
						LIGHT_GREY =				new Color(240, 240, 240),
						LIGHT_GREY_TWO =			new Color(240, 240, 240),
						LIGHT_GREY_THREE =			new Color(240, 240, 240),
						PALE_GREY_ALPHA =			new Color(220, 220, 220, 100),
						WHITE =						new Color(255, 255, 255),
						WHITE_TWO =					new Color(255, 255, 255),
						LIGHT_GREY_FOUR =			new Color(240, 240, 240),
						GREY_MEDIUM_TWO =			new Color(60, 60, 60),
						LIGHT_GREY_FIVE =			new Color(240, 240, 240),
						MID_GREY =					new Color(125, 125, 125),
						RED_ALPHA =					new Color(255, 0, 0, 200),
						ORANGE_ALPHA =				new Color(255, 127, 0, 200),
						YELLOW_ALPHA =				new Color(255, 255, 0, 200),
						CYAN_ALPHA =				new Color(0, 255, 255, 200),
						AZURE_ALPHA =				new Color(0, 128, 255, 200),
						BLUE_ALPHA =				new Color(0, 0, 255, 200),
						PINK_ALPHA =				new Color(255, 128, 255, 200),
						MAGENTA_ALPHA =				new Color(255, 0, 255, 200),
						GREEN_ALPHA =				new Color(0, 255, 0, 200);
	
	private static final String typeOfChartString = "type of chart: ";
	/**
	 * actionPerformed matches these with equals against chartType; a null or unknown chartType
	 * leaves the combo on index 0, the line chart.
	 */
	public static final String[] CHART_TYPES =		{ "line chart", "scatter plot" };
	
	Crosshair										xCrosshair,
													yCrosshair;

	/**
	 * Labels come from entries 6 to 14 of frameListColumns, so that array needs at least 15
	 * entries.
	 */
	JCheckBox										meanBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[6]),
													sigmaBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[7]),
													skewBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[8]),
													kurtosisBox =				new JCheckBox(AstroPixelProcessor.frameListColumns[9]),
													medianBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[10]),
													minBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[11]),
													maxBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[12]),
													residualBox =				new JCheckBox(AstroPixelProcessor.frameListColumns[13]),
													fitBox =					new JCheckBox(AstroPixelProcessor.frameListColumns[14]);

	/**
	 * Rebuilt on every actionPerformed call and read back only when the user confirms.
	 */
	private JComboBox								chartTypeCombo;
	
	/**
	 * Label of the chosen chart type; on confirm it is replaced from the combo, copied to
	 * AstroPixelProcessor.analyticalChartType and saved.
	 */
	String											chartType;
	boolean											showResults;
	/**
	 * All start true. refreshSeries(true) sets useResidual whenever every option offered for the
	 * current data is off, so at least the residual stays selected; actionPerformed overwrites
	 * only the flags of the boxes it showed.
	 */
	public static boolean							useMean =					true,
													useMin =					true,
													useMax =					true,
													useResidual =				true,
													useFit =					true,
													useSigma =					true,
													useSkew =					true,
													useMedian =					true,
													useKurtosis =				true;
	int												chartMode;
	XYSeriesCollection								seriesCollection;
	XYSeries										primarySeries,
													meanSeries,
													sigmaSeries,
													skewSeries,
													kurtosisSeries,
													medianSeries,
													minSeries,
													maxSeries,
													residualSeries;
	XYTextAnnotation								labelAnnotation;
	boolean											rendered;
	/**
	 * The last worker submitted; before a replacement is queued it is cancelled with interruption
	 * if not yet done, so an outdated worker is asked to stop.
	 */
	private ResultsChartWorker						updateTask;
	/**
	 * Set when a frame-table row whose type contains both frameTypes[0] and " STAR" is found.
	 * Without it actionPerformed shows nothing and refreshSeries(true) puts the placeholder back.
	 */
	private boolean									hasStars;
	/**
	 * hasRegular needs " REG" on that same row, and hasNormalized needs " NORM" as well.
	 * hasSingleType, hasAnalysis and hasQualityFlag come from the star results, registration
	 * target and normalization results read in the constructor.
	 */
	boolean											hasRegular,
													hasNormalized,
													hasSingleType,
													hasAnalysis,
													hasQualityFlag,
													ready;
	ResultsChartWorker									chartData;
	XYBoxAnnotation									boxAnnotation;
	XYTextAnnotation								secondaryLabel;
	
	//Inspects the loaded packages to decide which parameters can be offered in the graph
	public ResultsGraphDialog(String chartType, boolean showResults)
	{
		this.chartType = chartType;
		this.showResults = showResults;
		// Every flag starts false, and each early return below leaves the flags not yet reached
		// false.
		hasStars = false;
		hasRegular = false;
		hasNormalized = false;
		hasSingleType = false;
		hasAnalysis = false;
		hasQualityFlag = false;
		
		// With no frame table the constructor returns at once, so every flag stays false.
		if(MainWindow.frameTable != null)
		{
			// Only the first row holding both frameTypes[0] and " STAR" is used: the break ends
			// the scan there. " REG" and " NORM" are read from that one row, and " NORM" counts
			// only when " REG" is present.
			for(int a = 0; a < MainWindow.frameTable.length; a++)
			{
				//Is this a package of found stars?
				if(((String)MainWindow.frameTable[a][1]).contains(AstroPixelProcessor.frameTypes[0]))
				{
					if(((String)MainWindow.frameTable[a][1]).contains(" STAR"))
					{
						hasStars = true;
						if(((String)MainWindow.frameTable[a][1]).contains(" REG"))
						{
							hasRegular = true;
							if(((String)MainWindow.frameTable[a][1]).contains(" NORM"))
								hasNormalized = true;
						}
						break;
					}	
				}
			}
		}
		else
			return;
		
		if(MainWindow.starResults != null)
		{
			// Rows of starResults are taken at frame-table indexes, so starResults needs at least
			// as many rows. The first star-package row whose column 6 is true sets hasSingleType
			// from its column 8 and stops the scan; with no such row it stays false.
			for(int a = 0; a < MainWindow.frameTable.length; a++)
			{
				//Is the package selected?
				if(((String)MainWindow.frameTable[a][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean)MainWindow.starResults[a][6])
				{
					if((Boolean)MainWindow.starResults[a][8])
						hasSingleType = true;
					else
						hasSingleType = false;
					break;
				}
			}
		}
		else
			return;
		
		if(MainWindow.registrationTarget != null)
		{
			// starResults is non-null here because of the return above. The scan picks the first
			// row where starResults column 6 and registrationTarget[a][0][4] are both true,
			// without checking the frame type. If that row's element 8 array has a value at index
			// 14, hasAnalysis records whether it equals registrationModeNames[3] and the scan
			// stops. If the array or that entry is null, the scan moves on to later rows.
			for(int a = 0; a < MainWindow.frameTable.length; a++)
			{
				if((Boolean)MainWindow.starResults[a][6] && (Boolean)MainWindow.registrationTarget[a][0][4])
				{
					Object[] shapeDeterminants = (Object[])MainWindow.registrationTarget[a][0][8];
					if(shapeDeterminants != null && shapeDeterminants[14] != null)
						if(((String)shapeDeterminants[14]).equals(AstroPixelProcessor.registrationModeNames[3]))
						{
							hasAnalysis = true;
							shapeDeterminants = null;
							break;
						}
						else
						{
							hasAnalysis = false;
							shapeDeterminants = null;
							break;
						}
				}
			}
		}
		else
			return;
		
		if(MainWindow.normalizationResults != null)
		{
			// hasQualityFlag is the inverse of element 3: true there gives false here, and false
			// gives true.
			if((Boolean)MainWindow.normalizationResults[3])
				hasQualityFlag = false;
			else
				hasQualityFlag = true;
		}
		else
			return;
	}
	
	//Syncs the checkboxes with the stored selections (when refresh is set) and restarts the chart worker
	public void refreshSeries(boolean refresh)
	{
		// With refresh set, each branch matches one layout of actionPerformed. Boxes offered in
		// that case take their use* values, the rest are cleared, and useResidual is forced on
		// when every offered flag is off. Clearing a hidden box leaves its use* flag alone, so
		// that choice comes back when a later load offers the option again.
		if(refresh)
		{
			if(hasStars)
			{
				if(!hasRegular)
				{
					if(!hasSingleType)
					{
						// For example, with hasRegular and hasSingleType both false, mean, min,
						// max and residual are offered; if all four flags are false, useResidual
						// becomes true and only the residual box is ticked.
						if(!useMean && !useMin && !useMax && !useResidual)
							useResidual = true;
						meanBox.setSelected(useMean);
						minBox.setSelected(useMin);
						maxBox.setSelected(useMax);
						residualBox.setSelected(useResidual);
						
						fitBox.setSelected(false);
						sigmaBox.setSelected(false);
						skewBox.setSelected(false);
						medianBox.setSelected(false);
						kurtosisBox.setSelected(false);
					}
					else
					{
						// Residual is the only option offered here, so it ends up selected
						// whatever the stored flag was.
						if(!useResidual)
							useResidual = true;
						residualBox.setSelected(useResidual);
						meanBox.setSelected(false);
						minBox.setSelected(false);
						maxBox.setSelected(false);
						fitBox.setSelected(false);
						
						sigmaBox.setSelected(false);
						skewBox.setSelected(false);
						medianBox.setSelected(false);
						kurtosisBox.setSelected(false);
					}
				}
				else
				{
					if(!hasNormalized)
					{
						//Don't select mean, min, max, fit, or kurtosis, but do select the residual
						if(hasSingleType)
						{
							if(!useResidual)
								useResidual = true;
							residualBox.setSelected(useResidual);
							meanBox.setSelected(false);
							minBox.setSelected(false);
							maxBox.setSelected(false);
							fitBox.setSelected(false);
							
							sigmaBox.setSelected(false);
							skewBox.setSelected(false);
							medianBox.setSelected(false);
							kurtosisBox.setSelected(false);
						}
						else
						{
							// hasAnalysis drops the fit option; without it, fit joins mean, min,
							// max and residual.
							if(hasAnalysis)
							{
								if(!useMean && !useMin && !useMax && !useResidual)
									useResidual = true;
								meanBox.setSelected(useMean);
								minBox.setSelected(useMin);
								maxBox.setSelected(useMax);
								residualBox.setSelected(useResidual);
								
								fitBox.setSelected(false);
								sigmaBox.setSelected(false);
								skewBox.setSelected(false);
								medianBox.setSelected(false);
								kurtosisBox.setSelected(false);
							}
							else
							{
								if(!useMean && !useMin && !useMax && !useResidual && !useFit)
									useResidual = true;
								meanBox.setSelected(useMean);
								minBox.setSelected(useMin);
								maxBox.setSelected(useMax);
								fitBox.setSelected(useFit);
								residualBox.setSelected(useResidual);
								
								sigmaBox.setSelected(false);
								skewBox.setSelected(false);
								medianBox.setSelected(false);
								kurtosisBox.setSelected(false);
							}
						}
					}
					else
					{
						// The six branches cover every mix of hasSingleType, hasAnalysis and
						// hasQualityFlag, with hasAnalysis ignored when hasSingleType is set. The
						// final else is the case with all three false and offers all nine series.
						if(hasSingleType && hasQualityFlag)
						{
							// As in the other single-type cases with only the residual offered,
							// the residual is always forced on.
							if(!useResidual)
								useResidual = true;
							residualBox.setSelected(useResidual);
							meanBox.setSelected(false);
							minBox.setSelected(false);
							maxBox.setSelected(false);
							fitBox.setSelected(false);
							
							sigmaBox.setSelected(false);
							skewBox.setSelected(false);
							medianBox.setSelected(false);
							kurtosisBox.setSelected(false);
						}
						else if(hasSingleType && !hasQualityFlag)
						{
							// Without the quality flag, a single-type set offers sigma, skew,
							// kurtosis and median along with the residual.
							if(!useSigma && !useSkew && !useKurtosis && !useMedian && !useResidual)
								useResidual = true;
							sigmaBox.setSelected(useSigma);
							skewBox.setSelected(useSkew);
							kurtosisBox.setSelected(useKurtosis);
							medianBox.setSelected(useMedian);
							residualBox.setSelected(useResidual);
							
							meanBox.setSelected(false);
							minBox.setSelected(false);
							maxBox.setSelected(false);
							fitBox.setSelected(false);
						}
						else if(!hasSingleType && hasAnalysis && hasQualityFlag)
						{
							if(!useMean && !useMin && !useMax && !useResidual)
								useResidual = true;
							meanBox.setSelected(useMean);
							minBox.setSelected(useMin);
							maxBox.setSelected(useMax);
							residualBox.setSelected(useResidual);
							
							fitBox.setSelected(false);
							sigmaBox.setSelected(false);
							skewBox.setSelected(false);
							medianBox.setSelected(false);
							kurtosisBox.setSelected(false);
						}
						else if(!hasSingleType && !hasAnalysis && hasQualityFlag)
						{
							if(!useMean && !useMin && !useMax && !useResidual && !useFit)
								useResidual = true;
							meanBox.setSelected(useMean);
							minBox.setSelected(useMin);
							maxBox.setSelected(useMax);
							fitBox.setSelected(useFit);
							residualBox.setSelected(useResidual);
							
							sigmaBox.setSelected(false);
							skewBox.setSelected(false);
							medianBox.setSelected(false);
							kurtosisBox.setSelected(false);
						}
						else if(!hasSingleType && hasAnalysis && !hasQualityFlag)
						{
							if(!useMean && !useMin && !useMax && !useResidual && !useSigma && !useSkew && !useKurtosis && !useMedian)
								useResidual = true;
							meanBox.setSelected(useMean);
							minBox.setSelected(useMin);
							maxBox.setSelected(useMax);
							sigmaBox.setSelected(useSigma);
							skewBox.setSelected(useSkew);
							kurtosisBox.setSelected(useKurtosis);
							medianBox.setSelected(useMedian);
							residualBox.setSelected(useResidual);
							
							fitBox.setSelected(false);
						}
						else
						{
							if(!useMean && !useMin && !useMax && !useResidual && !useFit && !useSigma && !useSkew && !useKurtosis && !useMedian)
								useResidual = true;
							meanBox.setSelected(useMean);
							minBox.setSelected(useMin);
							maxBox.setSelected(useMax);
							fitBox.setSelected(useFit);
							sigmaBox.setSelected(useSigma);
							skewBox.setSelected(useSkew);
							kurtosisBox.setSelected(useKurtosis);
							medianBox.setSelected(useMedian);
							residualBox.setSelected(useResidual);
						}
					}
				}
				
				// An unfinished earlier worker is cancelled with interruption before the new one
				// goes to the shared primary executor; the new worker is given this dialog.
				if(updateTask != null)
				{
					if(updateTask.isDone() == false)
						updateTask.cancel(true);
					updateTask = null;
				}
				
				updateTask = new ResultsChartWorker(this);
				AstroPixelProcessor.primaryExecutor.submit(updateTask);
			}
			else
			{
				//Since there aren't any stars now, clear the chart container and add the placeholder
				AstroPixelProcessor.chartPanel = null;
				AstroPixelProcessor.chartContainer.removeAll();
				AstroPixelProcessor.chartContainer.add(AstroPixelProcessor.analysisPlaceholder, BorderLayout.CENTER);
				AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
			}
		}
		else
		{
			// Without refresh, the checkboxes and use* flags are left as they are and only the
			// worker is restarted, in the same way as above. actionPerformed takes this path after
			// storing the user's choices.
			if(updateTask != null)
			{
				if(updateTask.isDone() == false)
					updateTask.cancel(true);
				updateTask = null;
			}
			
			updateTask = new ResultsChartWorker(this);
			AstroPixelProcessor.primaryExecutor.submit(updateTask);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The two empty labels sit in the dialog's single column, one after the instruction and
		// one before the chart-type row.
		JLabel instructionLabel = new JLabel("Please select the parameters that you want to show in the graph:"),
			   emptyLabel2 = new JLabel("");
		JComponent[] components = null;
		JLabel blankLabel = new JLabel("");
		blankLabel.setFont(AstroPixelProcessor.labelFont);
		JLabel typeOfChartLabel = new JLabel(typeOfChartString);
		typeOfChartLabel.setFont(AstroPixelProcessor.labelFont);
		chartTypeCombo = new JComboBox<String >(CHART_TYPES);
		chartTypeCombo.setFont(AstroPixelProcessor.labelFont);
		// The combo starts on the entry equal to chartType, or on index 0 when none matches; the
		// break keeps the first match.
		int chartTypeIndex = 0;
		for(int a = 0; a < CHART_TYPES.length; a++)
		{
			if(CHART_TYPES[a].equals(chartType))
			{
				chartTypeIndex = a;
				break;
			}
		}
		chartTypeCombo.setSelectedIndex(chartTypeIndex);
		
		// Without stars no dialog is shown. Each component list below must offer the same boxes as
		// the matching branches of refreshSeries and of the save code after the dialog, or a shown
		// box would not be stored or synced.
		if(!hasStars)
			return;
		else if(hasStars)
		{
			if(!hasRegular)
			{
				if(!hasSingleType)
					components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
				else
					components = new JComponent[]{instructionLabel, emptyLabel2, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
			}
			else
			{
				if(!hasNormalized)
				{
					// Single-type data offers only the residual; otherwise hasAnalysis decides
					// whether fit is left out.
					if(hasSingleType)
						components = new JComponent[]{instructionLabel, emptyLabel2, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
					else if(!hasSingleType && hasAnalysis)
						components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
					else if(!hasSingleType && !hasAnalysis)
						components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, fitBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
				}
				//Normalized plot
				else
				{
					// Normalized data with no quality flag adds sigma, skew, kurtosis and median
					// to what the same case would offer with the flag.
					if(hasSingleType)
					{
						if(hasQualityFlag)	
							components = new JComponent[]{instructionLabel, emptyLabel2, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
						else
							components = new JComponent[]{instructionLabel, emptyLabel2, sigmaBox, skewBox, kurtosisBox, medianBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
					}
					else if(!hasSingleType && hasAnalysis)
					{
						if(hasQualityFlag)
							components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
						else if(!hasQualityFlag)
							components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, sigmaBox, skewBox, kurtosisBox, medianBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
					}
					else if(!hasSingleType && !hasAnalysis)
					{
						if(hasQualityFlag)
							components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, fitBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
						else if(!hasQualityFlag)
							components = new JComponent[]{instructionLabel, emptyLabel2, meanBox, minBox, maxBox, fitBox, sigmaBox, skewBox, kurtosisBox, medianBox, residualBox, blankLabel, typeOfChartLabel, chartTypeCombo};
					}
				}
			}
		}

		// The component array is stacked in one column. OK_OPTION and YES_OPTION share the value
		// 0, so this test matches OK, and Cancel or closing the window leaves every setting as it
		// was.
		if(JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, components, "Which analytical results should be shown?",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon) == JOptionPane.YES_OPTION)
		{
			//Update the chart type
			chartType = (String)chartTypeCombo.getItemAt(chartTypeCombo.getSelectedIndex());
			// The chart type is stored and saved before the boxes are read, even if no box
			// changed.
			AstroPixelProcessor.analyticalChartType = chartType;
			PreferenceSaver.saveAnalyticalChartType();
			
			if(hasStars)
			{
				// Only the flags for boxes shown in the current case are read back; flags of
				// hidden options keep their earlier values. Because the dialog opens only with
				// stars, the enclosing check is always true here.
				if(!hasRegular)
				{
					if(!hasSingleType)
					{
						useResidual = residualBox.isSelected();
						useMean = meanBox.isSelected();
						useMin = minBox.isSelected();
						useMax = maxBox.isSelected();
					}
					else
						useResidual = residualBox.isSelected();
				}
				else
				{
					if(!hasNormalized)
					{
						if(hasSingleType)
							useResidual = residualBox.isSelected();
						else if(!hasSingleType && hasAnalysis)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
						}
						else if(!hasSingleType && !hasAnalysis)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
							useFit = fitBox.isSelected();
						}
					}
					else
					{
						if(hasSingleType && hasQualityFlag)
							useResidual = residualBox.isSelected();
						else if(hasSingleType && !hasQualityFlag)
						{
							useResidual = residualBox.isSelected();
							useSigma = sigmaBox.isSelected();
							useSkew = skewBox.isSelected();
							useMedian = medianBox.isSelected();
							useKurtosis = kurtosisBox.isSelected();
						}
						else if(!hasSingleType && hasAnalysis && hasQualityFlag)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
						}
						else if(!hasSingleType && !hasAnalysis && hasQualityFlag)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
							useFit = fitBox.isSelected();
						}
						else if(!hasSingleType && hasAnalysis && !hasQualityFlag)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
							useSigma = sigmaBox.isSelected();
							useSkew = skewBox.isSelected();
							useMedian = medianBox.isSelected();
							useKurtosis = kurtosisBox.isSelected();
						}
						else if(!hasSingleType && !hasAnalysis && !hasQualityFlag)
						{
							useResidual = residualBox.isSelected();
							useMean = meanBox.isSelected();
							useMin = minBox.isSelected();
							useMax = maxBox.isSelected();
							useFit = fitBox.isSelected();
							useSigma = sigmaBox.isSelected();
							useSkew = skewBox.isSelected();
							useMedian = medianBox.isSelected();
							useKurtosis = kurtosisBox.isSelected();
						}
					}
				}
				
				// Passing false restarts the worker without syncing the boxes again or forcing the
				// residual on, since the flags were just taken from the boxes.
				refreshSeries(false);
			}
		}
	}
}
