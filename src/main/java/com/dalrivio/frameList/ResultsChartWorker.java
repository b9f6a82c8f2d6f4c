/*
 * Builds the per-frame results chart in two phases of a SwingWorker. computeSeries runs off the
 * event thread and reads the shared MainWindow tables for every row whose type text contains
 * AstroPixelProcessor.frameTypes[0]. It picks each measure from starResults, registrationTarget or
 * normalizationResults according to the dialog's flags, scales each measure by its largest value,
 * and stores nine XYSeries on the owning ResultsGraphDialog. done then runs on the event thread:
 * it adds the ticked series, assembles a JFreeChart with group bands, reference and selection
 * marks, axes and crosshairs, and swaps it into the main window's chart container. Chart positions
 * are one-based and map to table rows through chartRows, which chartRow and chartPosition
 * translate in both directions. done relies on computeSeries having filled the series, chartRows
 * and frameCount first, which the SwingWorker order of calls guarantees.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.starAnalysis.PairStats;
import com.dalrivio.tools.PowerUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;

/**
 * Keeps the table-row mapping and the frame count produced by the background pass, so the
 * event-thread pass and the listeners it creates, which receive this worker, can convert between
 * chart positions and table rows.
 */
class ResultsChartWorker  extends SwingWorker{
    /**
     * Runs on the SwingWorker background thread and returns null. It exists so that done() can
     * call get() and see any exception thrown while the tables were read.
     */
    @Override
    protected Object doInBackground(){
        return computeSeries();
    }
    
    /**
     * Number of frames actually plotted, set near the end of computeSeries. chartRow uses it as
     * the upper bound, so the unfilled tail of chartRows is never read, and done uses it to pick
     * the x tick spacing.
     */
    private int frameCount;
    // Table row of each light frame, indexed by zero-based chart position.
    private int[] chartRows;
    
    /**
     * Reverse of chartRow: scans the first analysis.chartMode entries of chartRows for the given
     * table row and returns its one-based chart position, or -1 when that row is not plotted. It
     * gives correct results only after computeSeries has reset chartMode to the plotted count. For
     * example, chartRows {2, 5, 7} with row 5 gives 2.
     */
    private int chartPosition(int row){
	for(int a = 0; a < analysis.chartMode; a++){
	    if(chartRows[a] == row)
		return a + 1;
	}
	return -1;
    }
    
    // Table row of the light frame at a one-based chart position, or -1 off the chart.
    int chartRow(double position){
	// Rounding snaps a fractional x coordinate to the nearest point: 2.6 becomes 3, which is index
	// 2, the third plotted frame. Positions below 0.5 or past frameCount give -1.
	int a = (int)Math.round(position) - 1;
	return a >= 0 && a < frameCount ? chartRows[a] : -1;
    }
    /**
     * Fills the nine series in three passes. It first gathers raw values per table row, with -1
     * marking missing data. It then scales each measure by its maximum into arrays indexed by
     * chart position, and finally adds the points. It always returns null; the results reach done
     * through fields of analysis.
     */
    protected Void computeSeries(){
	// Populate XY series from values in the Results table.
	analysis.chartMode = MainWindow.frameTable.length;
	// Here chartMode temporarily holds the full table length. It is reset to the plotted count
	// near the end, and both chartPosition and done depend on that later value.
	int numLights = analysis.chartMode;
	// Each per-measure array is indexed by table row: slot 0 is 1 when the row is included and
	// slot 1 holds the value. frameNumbers is an int array, while the Object arrays hold boxed
	// Integer flags and Double values, which is why later reads cast them with (int) and (double).
	int[][] frameNumbers = new int[numLights][2];
	// Sized for every table row but filled only up to framesToInclude, in table order, so entry k
	// is the row drawn at chart position k+1.
	chartRows = new int[numLights];
	Object[][] frameNorms = new Object[numLights][2];  
	Object[][] avgNorms = new Object[numLights][2];  
	Object[][] avgResiduals = new Object[numLights][2];  
	Object[][] avgSkews = new Object[numLights][2];
	Object[][] avgKurts = new Object[numLights][2];
	Object[][] avgMedians = new Object[numLights][2];
	Object[][] avgLowNorms = new Object[numLights][2];
	Object[][] avgHighNorms = new Object[numLights][2]; 
	int framesToInclude = 0;
	double maxFrameNumber = 0;
	double maxFrameNorm = 0;
	double maxAvgNorm = 0;
	double maxAvgSkew = 0;
	double maxAvgKurt = 0;
	double maxAvgMedian = 0;
	double maxAvgLowNorm = 0;
	double maxAvgHighNorm = 0;
	// Sentinel stored for a residual of "ref". It differs from the -1 no-data marker and is turned
	// into a full-height value of 1.0 in the scaling pass.
	double largeNegative = -9999999;
	
	// Every row starts excluded with values of -1. Rows that never pass the type test keep these
	// defaults and are skipped in the scaling pass.
	for(int a=0; a<analysis.chartMode; a++){
	    frameNumbers[a][0] = 0;
	    frameNumbers[a][1] = -1;
	    avgNorms[a][0] = 0;
	    avgNorms[a][1] = -1.0;
	    frameNorms[a][0] = 0;
	    frameNorms[a][1] = -1.0;
	    avgSkews[a][0] = 0;
	    avgSkews[a][1] = -1.0;
	    avgKurts[a][0] = 0;
	    avgKurts[a][1] = -1.0;
	    avgMedians[a][0] = 0;
	    avgMedians[a][1] = -1.0;
	    avgLowNorms[a][0] = 0;
	    avgLowNorms[a][1] = -1.0;
	    avgHighNorms[a][0] = 0;
	    avgHighNorms[a][1] = -1.0;
	    avgResiduals[a][0] = 0;
	    avgResiduals[a][1] = -1.0;
	    
	    // Get normalized results for each series insofar as are available.
	    if(((String) MainWindow.frameTable[a][1]).contains(AstroPixelProcessor.frameTypes[0])){
		// Only rows whose type text contains frameTypes[0] are flagged. The flag in avgHighNorms
		// is the one the scaling pass tests.
		frameNumbers[a][0] = 1;
		avgNorms[a][0] = 1;
		frameNorms[a][0] = 1;
		avgSkews[a][0] = 1;
		avgKurts[a][0] = 1;
		avgMedians[a][0] = 1;
		avgLowNorms[a][0] = 1;
		avgHighNorms[a][0] = 1;
		avgResiduals[a][0] = 1;
		// Recording the row here, in table order, fixes the chart position of this frame.
		chartRows[framesToInclude] = a;
		framesToInclude++;
		// The flags hasRegular, hasNormalized, hasSingleType, hasAnalysis and hasQualityFlag
		// choose which shared table feeds each measure. In every branch, a value of the wrong type
		// or a zero leaves -1 in place, and any measure a branch does not touch stays at -1.
		if(analysis.hasRegular == false){
		    if(analysis.hasSingleType == false){
			// starResults column 0 feeds the frame-number series; a zero is treated as missing.
			if(MainWindow.starResults[a][0].getClass() ==  Integer.class){
			    if((int) MainWindow.starResults[a][0] == 0)
				frameNumbers[a][1] = -1;
			    else
				frameNumbers[a][1] = (int) MainWindow.starResults[a][0];
			}
			else
			    frameNumbers[a][1] = -1;
			// Column 1, when it is a Float, becomes the avgHighNorms value, widened to double.
			if(MainWindow.starResults[a][1].getClass() == Float.class){
			    if((float) MainWindow.starResults[a][1] == 0){
				avgHighNorms[a][1] = -1.0;
			    }
			    else{
			    	avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
			    }
			}
			else
			    avgHighNorms[a][1] = -1.0;
			// Column 2, when it is a float array, yields two values: the reciprocal of
			// PairStats.average for avgMedians, and PairStats.normalizedRatio for avgLowNorms.
			if(MainWindow.starResults[a][2].getClass() == float[].class){
			    float[] norm = (float[]) MainWindow.starResults[a][2];
			    avgMedians[a][1] = 1.0/PairStats.average(norm);
			    avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
			    norm = null;
			}
			else{
			    avgMedians[a][1] = -1.0;
			    avgLowNorms[a][1] = -1.0;
			}
		    }
		    else{
			// With a single type, only the column-1 value is read.
			if(MainWindow.starResults[a][1].getClass() == Float.class){
			    if((float) MainWindow.starResults[a][1] == 0){
				avgHighNorms[a][1] = -1.0;
			    }
			    else{
			    	avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
			    }
			}
			else
			    avgHighNorms[a][1] = -1.0;
			
		    }
		}
		else{
		    if(analysis.hasNormalized  == false){
			if(analysis.hasSingleType == true){
			    if(MainWindow.starResults[a][1].getClass() == Float.class){
				if((float) MainWindow.starResults[a][1] == 0){
				    avgHighNorms[a][1] = -1.0;
				}
				else{
			    	avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
				}
			    }
			    else
				avgHighNorms[a][1] = -1.0;
			}
			else{
			    // Reads the same three starResults columns as the non-regular, multi-type case
			    // above.
			    if(analysis.hasSingleType == false &&  analysis.hasAnalysis == true){
				if(MainWindow.starResults[a][0].getClass() ==  Integer.class){
				    if((int) MainWindow.starResults[a][0] == 0)
					frameNumbers[a][1] = -1;
				    else
					frameNumbers[a][1] = (int) MainWindow.starResults[a][0];
				}
				else
				    frameNumbers[a][1] = -1;
				if(MainWindow.starResults[a][1].getClass() == Float.class){
				    if((float) MainWindow.starResults[a][1] == 0){
					avgHighNorms[a][1] = -1.0;
				    }
				    else{
			    		avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
				    }
				}
				else
				    avgHighNorms[a][1] = -1.0;
				if(MainWindow.starResults[a][2].getClass() == float[].class){
				    float[] norm = (float[]) MainWindow.starResults[a][2];
				    avgMedians[a][1] = 1.0/PairStats.average(norm);
				    avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
				    norm = null;
				}
				else{
				    avgMedians[a][1] = -1.0;
				    avgLowNorms[a][1] = -1.0;
				}
			    }
			    else{
				// Without analysis results, the values come from the first entry of the row's
				// registrationTarget: index 14 gives the frame number, 13 an array for the median
				// and low values, 5 the residual text and 12 the high value.
				if(analysis.hasSingleType == false &&  analysis.hasAnalysis == false){
				    if(MainWindow.registrationTarget[a][0][14].getClass() ==  Integer.class){
					if((int) MainWindow.registrationTarget[a][0][14] == 0)
					    frameNumbers[a][1] = -1;
					else
					    frameNumbers[a][1] = (int) MainWindow.registrationTarget[a][0][14];
				    }
				    else
					frameNumbers[a][1] = -1;
				    if(MainWindow.registrationTarget[a][0][13].getClass() == double[].class){
					double[] norm = (double[]) MainWindow.registrationTarget[a][0][13];
					avgMedians[a][1] = 1.0/PairStats.average(norm);
					avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
					norm = null;
				    }
				    else{
					avgMedians[a][1] = -1.0;
					avgLowNorms[a][1] = -1.0;
				    }
				    if(MainWindow.registrationTarget[a][0][5].getClass() == String.class){
					String residual = (String) MainWindow.registrationTarget[a][0][5];
					// "ref" marks the reference frame. Any other text must carry the number before
					// " - ", and a comma decimal separator is accepted, so "0,42 - 12" parses as
					// 0.42. Text without the separator, a parse failure or a zero all leave -1.
					if(residual.equals("ref")){
					    avgResiduals[a][1] = largeNegative;
					}
					else{
					    if(residual.contains(" - ")){
						String[] splitResidual = residual.split(" - ");
						try{
						    double value = Double.parseDouble(splitResidual[0].replaceAll(",","."));
						    if(value == 0)
							avgResiduals[a][1] = -1.0;
						    else
						    avgResiduals[a][1] = value;
						}
						catch(NumberFormatException nfe){
						    avgResiduals[a][1] = -1.0;
						}
					    }
					    else
						avgResiduals[a][1] = -1.0;
					}
					residual = null;
				    }
				    else{
					avgResiduals[a][1] = -1.0;
				    }
				    if(MainWindow.registrationTarget[a][0][12].getClass() == Double.class){
					if((Double) MainWindow.registrationTarget[a][0][12] == 0){
					    avgHighNorms[a][1] = -1.0;
					}
					else{
			    		    avgHighNorms[a][1] = (Double) MainWindow.registrationTarget[a][0][12];
					}
				    }
				    else
					avgHighNorms[a][1] = -1.0;
				}
			    }
			}
		    }
		    else{
			// With normalized results, a single type and a quality flag, only the column-1 value
			// of starResults is read.
			if(analysis.hasSingleType == true &&  analysis.hasQualityFlag == true){
			    if(MainWindow.starResults[a][1].getClass() == Float.class){
				if((float) MainWindow.starResults[a][1] == 0){
				    avgHighNorms[a][1] = -1.0;
				}
				else{
			    	    avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
				}
			    }
			    else
				avgHighNorms[a][1] = -1.0;
			}
			else{
			    if(analysis.hasSingleType == true &&  analysis.hasQualityFlag == false){
				// normalizationResults[2] holds per-row arrays. Column 0 feeds avgNorms and column
				// 1 feeds frameNorms, each as the reciprocal of the array's sum, so a sum of 0.5
				// gives 2.0. A null table or a non-array entry leaves -1.
				Object[][] visibleAnalyses = (Object[][]) MainWindow.normalizationResults[2];
				if(visibleAnalyses != null){
				    if(visibleAnalyses[a][0].getClass() ==  double[].class){
					double[] origMean = (double[]) visibleAnalyses[a][0];
					double sum = 0;
					for(int b = 0, len = origMean.length; b < len; b++){
					    if(origMean[b] == 0)
						sum += 0;
					    else
					    	sum += origMean[b];
					}
					// A sum of zero, which includes an empty array, is stored as -1 rather than
					// divided.
					if(sum == 0)
					    avgNorms[a][1] = -1.0;
					else
					    avgNorms[a][1] = 1/sum;
					origMean = null;
				    }
				    else
					avgNorms[a][1] = -1.0;
				    if(visibleAnalyses[a][1].getClass() ==  double[].class){
					double[] origSite = (double[]) visibleAnalyses[a][1];
					double sum = 0;
					for(int b = 0, len = origSite.length; b < len; b++){
					    if(origSite[b] == 0)
						sum += 0;
					    else
						sum += origSite[b];
					}
					if(sum == 0)
					    frameNorms[a][1] = -1.0;
					else
					    frameNorms[a][1] = 1/sum;
					origSite = null;
				    }
				    else
					frameNorms[a][1] = -1.0;
				}
				else{
				    avgNorms[a][1] = -1.0;
				    frameNorms[a][1] = -1.0;
				}
				visibleAnalyses = null;
				double gausSkew = 0;
				// normalizationResults[1] holds an Object array per row. Element 0 is the high
				// value, element 4 is an array summed and inverted for kurtosis, and element 3 is
				// an array whose plain sum gives the skew. A null table or a null row entry leaves
				// all three at -1.
				Object[][] globalNormalsTable = (Object[][]) MainWindow.normalizationResults[1];
				if(globalNormalsTable != null){
				    Object[] globals = (Object[]) globalNormalsTable[a][0];
				    if(globals != null){
					if((double) globals[0] == 0)
					    avgHighNorms[a][1] = -1.0;
					else
					    avgHighNorms[a][1] = (double) globals[0];
					double[] globalnKurt = (double[]) globals[4];
					double kurtSum = 0;
					for(int b = 0, len = globalnKurt.length; b < len; b++){
					    kurtSum += globalnKurt[b];
					}
					if(kurtSum == 0)
					    avgKurts[a][1] = -1.0;
					else
					    avgKurts[a][1] = 1/kurtSum;
					globalnKurt = null;
					double[] globalnSkew = (double[]) globals[3];
					for(int b = 0, len = globalnSkew.length; b < len; b++){
					    gausSkew += globalnSkew[b];
					}
					// Skew is not inverted. A sum of exactly zero is turned into -1 by the zero
					// checks after the branches.
					avgSkews[a][1] = gausSkew;
					globalnSkew = null;
				    }
				    else{
					avgHighNorms[a][1] = -1.0;
					avgKurts[a][1] = -1.0;
					avgSkews[a][1] = -1.0;
				    }
				    globals = null;
				}
				else{
				    avgHighNorms[a][1] = -1.0;
				    avgKurts[a][1] = -1.0;
				    avgSkews[a][1] = -1.0;
				}
				globalNormalsTable = null;
			    }
			    else{
				// The remaining four cases cover multiple types, split on hasAnalysis and
				// hasQualityFlag. With a quality flag, starResults or registrationTarget supply
				// every value as above. Without it, the same sources are read except for the high
				// value, which then comes from the normalization tables along with avgNorms,
				// frameNorms, skew and kurtosis.
				if(analysis.hasSingleType == false &&  analysis.hasAnalysis == true && analysis.hasQualityFlag == true){
				    if(MainWindow.starResults[a][0].getClass() ==  Integer.class){
					if((int) MainWindow.starResults[a][0] == 0)
					    frameNumbers[a][1] = -1;
					else
					    frameNumbers[a][1] = (int) MainWindow.starResults[a][0];
				    }
				    else
					frameNumbers[a][1] = -1;
				    if(MainWindow.starResults[a][1].getClass() == Float.class){
					if((float) MainWindow.starResults[a][1] == 0){
					    avgHighNorms[a][1] = -1.0;
					}
					else{
			    	    	    avgHighNorms[a][1] = (double) (float) MainWindow.starResults[a][1];
					}
				    }
				    else
					avgHighNorms[a][1] = -1.0;
				    if(MainWindow.starResults[a][2].getClass() == float[].class){
					float[] norm = (float[]) MainWindow.starResults[a][2];
					avgMedians[a][1] = 1.0/PairStats.average(norm);
					avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
					norm = null;
				    }
				    else{
					avgMedians[a][1] = -1.0;
					avgLowNorms[a][1] = -1.0;
				    }
				}
				else{
				    if(analysis.hasSingleType == false &&  analysis.hasAnalysis == false && analysis.hasQualityFlag == true){
					if(MainWindow.registrationTarget[a][0][14].getClass() ==  Integer.class){
					    if((int) MainWindow.registrationTarget[a][0][14] == 0)
						frameNumbers[a][1] = -1;
					    else
						frameNumbers[a][1] = (int) MainWindow.registrationTarget[a][0][14];
					}
					else
					    frameNumbers[a][1] = -1;
					if(MainWindow.registrationTarget[a][0][13].getClass() == double[].class){
					    double[] norm = (double[]) MainWindow.registrationTarget[a][0][13];
					    avgMedians[a][1] = 1.0/PairStats.average(norm);
					    avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
					    norm = null;
					}
					else{
					    avgMedians[a][1] = -1.0;
					    avgLowNorms[a][1] = -1.0;
					}
					if(MainWindow.registrationTarget[a][0][5].getClass() == String.class){
					    String residual = (String) MainWindow.registrationTarget[a][0][5];
					    if(residual.equals("ref")){
						avgResiduals[a][1] = largeNegative;
					    }
					    else{
						if(residual.contains(" - ")){
						    String[] splitResidual = residual.split(" - ");
						    try{
							double value = Double.parseDouble(splitResidual[0].replaceAll(",","."));
							if(value == 0)
							    avgResiduals[a][1] = -1.0;
							else
							    avgResiduals[a][1] = value;
						    }
						    catch(NumberFormatException nfe){
							avgResiduals[a][1] = -1.0;
						    }
						}
						else
						    avgResiduals[a][1] = -1.0;
					    }
					    residual = null;
					}
					else{
					    avgResiduals[a][1] = -1.0;
					}
					if(MainWindow.registrationTarget[a][0][12].getClass() == Double.class){
					    if((Double) MainWindow.registrationTarget[a][0][12] == 0){
						avgHighNorms[a][1] = -1.0;
					    }
					    else{
			    			avgHighNorms[a][1] = (Double) MainWindow.registrationTarget[a][0][12];
					    }
					}
					else
					    avgHighNorms[a][1] = -1.0;
				    }
				    else{
					// Without a quality flag, the high value comes from normalizationResults[1]
					// instead of starResults column 1.
					if(analysis.hasSingleType == false &&  analysis.hasAnalysis == true && analysis.hasQualityFlag == false){
					    if(MainWindow.starResults[a][0].getClass() ==  Integer.class){
						if((int) MainWindow.starResults[a][0] == 0)
						    frameNumbers[a][1] = -1;
						else
						    frameNumbers[a][1] = (int) MainWindow.starResults[a][0];
					    }
					    else
						frameNumbers[a][1] = -1;
					    if(MainWindow.starResults[a][2].getClass() == float[].class){
						float[] norm = (float[]) MainWindow.starResults[a][2];
						avgMedians[a][1] = 1.0/PairStats.average(norm);
						avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
						norm = null;
					    }
					    else{
						avgMedians[a][1] = -1.0;
						avgLowNorms[a][1] = -1.0;
					    }
					    Object[][] visibleAnalyses = (Object[][]) MainWindow.normalizationResults[2];
					    if(visibleAnalyses != null){
						if(visibleAnalyses[a][0].getClass() ==  double[].class){
						    double[] origMean = (double[]) visibleAnalyses[a][0];
						    double sum = 0;
						    for(int b = 0, len = origMean.length; b < len; b++){
							if(origMean[b] == 0)
							    sum += 0;
							else
							    sum += origMean[b];
						    }
						    if(sum == 0)
							avgNorms[a][1] = -1.0;
						    else
							avgNorms[a][1] = 1/sum;
						    origMean = null;
						}
						else
						    avgNorms[a][1] = -1.0;
						if(visibleAnalyses[a][1].getClass() ==  double[].class){
						    double[] origSite = (double[]) visibleAnalyses[a][1];
						    double sum = 0;
						    for(int b = 0, len = origSite.length; b < len; b++){
							if(origSite[b] == 0)
							    sum += 0;
							else
							    sum += origSite[b];
						    }
						    if(sum == 0)
							frameNorms[a][1] = -1.0;
						    else
							frameNorms[a][1] = 1/sum;
						    origSite = null;
						}
						else
						    frameNorms[a][1] = -1.0;
					    }
					    else{
						avgNorms[a][1] = -1.0;
						frameNorms[a][1] = -1.0;
					    }
					    visibleAnalyses = null;
					    double gausSkew = 0;
					    Object[][] globalNormalsTable = (Object[][]) MainWindow.normalizationResults[1];
					    if(globalNormalsTable != null){
						Object[] globals = (Object[]) globalNormalsTable[a][0];
						if(globals != null){
						    if((double) globals[0] == 0)
							avgHighNorms[a][1] = -1.0;
						    else
							avgHighNorms[a][1] = (double) globals[0];
						    double[] globalnKurt = (double[]) globals[4];
						    double kurtSum = 0;
						    for(int b = 0, len = globalnKurt.length; b < len; b++){
							kurtSum += globalnKurt[b];
						    }
						    if(kurtSum == 0)
							avgKurts[a][1] = -1.0;
						    else
							avgKurts[a][1] = 1/kurtSum;
						    globalnKurt = null;
						    double[] globalnSkew = (double[]) globals[3];
						    for(int b = 0, len = globalnSkew.length; b < len; b++){
							gausSkew += globalnSkew[b];
						    }
						    avgSkews[a][1] = gausSkew;
						    globalnSkew = null;
						}
						else{
						    avgHighNorms[a][1] = -1.0;
						    avgKurts[a][1] = -1.0;
						    avgSkews[a][1] = -1.0;
						}
						globals = null;
					    }
					    else{
						avgHighNorms[a][1] = -1.0;
						avgKurts[a][1] = -1.0;
						avgSkews[a][1] = -1.0;
					    }
					    globalNormalsTable = null;
					}
					else{
					    // As the previous case, except that the frame number, median, low and
					    // residual values come from registrationTarget.
					    if(analysis.hasSingleType == false &&  analysis.hasAnalysis == false && analysis.hasQualityFlag == false){
						if(MainWindow.registrationTarget[a][0][14].getClass() ==  Integer.class){
						    if((int) MainWindow.registrationTarget[a][0][14] == 0)
							frameNumbers[a][1] = -1;
						    else
							frameNumbers[a][1] = (int) MainWindow.registrationTarget[a][0][14];
						}
						else
						    frameNumbers[a][1] = -1;
						if(MainWindow.registrationTarget[a][0][13].getClass() == double[].class){
						    double[] norm = (double[]) MainWindow.registrationTarget[a][0][13];
						    avgMedians[a][1] = 1.0/PairStats.average(norm);
						    avgLowNorms[a][1] = (double) PairStats.normalizedRatio(norm);
						    norm = null;
						}
						else{
						    avgMedians[a][1] = -1.0;
						    avgLowNorms[a][1] = -1.0;
						}
						if(MainWindow.registrationTarget[a][0][5].getClass() == String.class){
						    String residual = (String) MainWindow.registrationTarget[a][0][5];
						    if(residual.equals("ref")){
							avgResiduals[a][1] = largeNegative;
						    }
						    else{
							if(residual.contains(" - ")){
							    String[] splitResidual = residual.split(" - ");
							    try{
								double value = Double.parseDouble(splitResidual[0].replaceAll(",","."));
								if(value == 0)
								    avgResiduals[a][1] = -1.0;
								else
								    avgResiduals[a][1] = value;
							    }
							    catch(NumberFormatException nfe){
								avgResiduals[a][1] = -1.0;
							    }
							}
							else
							    avgResiduals[a][1] = -1.0;
						    }
						    residual = null;
						}
						else{
						    avgResiduals[a][1] = -1.0;
						}
						Object[][] visibleAnalyses = (Object[][]) MainWindow.normalizationResults[2];
						if(visibleAnalyses != null){
						    if(visibleAnalyses[a][0].getClass() ==  double[].class){
							double[] origMean = (double[]) visibleAnalyses[a][0];
							double sum = 0;
							for(int b = 0, len = origMean.length; b < len; b++){
							    if(origMean[b] == 0)
								sum += 0;
							    else
								sum += origMean[b];
							}
							if(sum == 0)
							    avgNorms[a][1] = -1.0;
							else
							    avgNorms[a][1] = 1/sum;
							origMean = null;
						    }
						    else
							avgNorms[a][1] = -1.0;
						    if(visibleAnalyses[a][1].getClass() ==  double[].class){
							double[] origSite = (double[]) visibleAnalyses[a][1];
							double sum = 0;
							for(int b = 0, len = origSite.length; b < len; b++){
							    if(origSite[b] == 0)
								sum += 0;
							    else
								sum += origSite[b];
							}
							if(sum == 0)
							    frameNorms[a][1] = -1.0;
							else
							    frameNorms[a][1] = 1/sum;
							origSite = null;
						    }
						    else
							frameNorms[a][1] = -1.0;
						}
						else{
						    avgNorms[a][1] = -1.0;
						    frameNorms[a][1] = -1.0;
						}
						visibleAnalyses = null;
						double gausSkew = 0;
						Object[][] globalNormalsTable = (Object[][]) MainWindow.normalizationResults[1];
						if(globalNormalsTable != null){
						    Object[] globals = (Object[]) globalNormalsTable[a][0];
						    if(globals != null){
							if((double) globals[0] == 0)
							    avgHighNorms[a][1] = -1.0;
							else
							    avgHighNorms[a][1] = (double) globals[0];
							double[] globalnKurt = (double[]) globals[4];
							double kurtSum = 0;
							for(int b = 0, len = globalnKurt.length; b < len; b++){
							    kurtSum += globalnKurt[b];
							}
							if(kurtSum == 0)
							    avgKurts[a][1] = -1.0;
							else
							    avgKurts[a][1] = 1/kurtSum;
							globalnKurt = null;
							double[] globalnSkew = (double[]) globals[3];
							for(int b = 0, len = globalnSkew.length; b < len; b++){
							    gausSkew += globalnSkew[b];
							}
							avgSkews[a][1] = gausSkew;
							globalnSkew = null;
						    }
						    else{
							avgHighNorms[a][1] = -1.0;
							avgKurts[a][1] = -1.0;
							avgSkews[a][1] = -1.0;
						    }
						    globals = null;
						}
						else{
						    avgHighNorms[a][1] = -1.0;
						    avgKurts[a][1] = -1.0;
						    avgSkews[a][1] = -1.0;
						}
						globalNormalsTable = null;
					    }
					}
				    }
				}
			    }
			}
		    }
		}

		// Clean-up shared by every included row: zeros become -1, and each measure's maximum is
		// taken only over values other than -1, so missing data never sets the scale. Residuals
		// get the zero check only, because they are not divided by a maximum.
		if(frameNumbers[a][1] == 0){
		    frameNumbers[a][1] = -1;
		}
		if(frameNumbers[a][1] > maxFrameNumber){
		    maxFrameNumber = frameNumbers[a][1];
		}
		if((double) avgNorms[a][1] == 0){
		    avgNorms[a][1] = -1.0;
		}
		if((double) avgNorms[a][1] != -1 && (double) avgNorms[a][1] > maxAvgNorm){
		    maxAvgNorm = (double) avgNorms[a][1];
		}
		if((double) frameNorms[a][1] == 0){
		    frameNorms[a][1] = -1.0;
		}
		if((double) frameNorms[a][1] != -1 && (double) frameNorms[a][1] > maxFrameNorm){
		    maxFrameNorm = (double) frameNorms[a][1];
		}
		if((double) avgSkews[a][1] == 0){
		    avgSkews[a][1] = -1.0;
		}
		if((double) avgSkews[a][1] != -1 && (double) avgSkews[a][1] > maxAvgSkew){
		    maxAvgSkew = (double) avgSkews[a][1];
		}
		if((double) avgKurts[a][1] == 0){
		    avgKurts[a][1] = -1.0;
		}
		if((double) avgKurts[a][1] != -1 && (double) avgKurts[a][1] > maxAvgKurt){
		    maxAvgKurt = (double) avgKurts[a][1];
		}
		if((double) avgMedians[a][1] == 0){
		    avgMedians[a][1] = -1.0;
		}
		if((double) avgMedians[a][1] != -1 && (double) avgMedians[a][1] > maxAvgMedian){
		    maxAvgMedian = (double) avgMedians[a][1];
		}
		if((double) avgLowNorms[a][1] == 0){
		    avgLowNorms[a][1] = -1.0;
		}
		if((double) avgLowNorms[a][1] != -1 && (double) avgLowNorms[a][1] > maxAvgLowNorm){
		    maxAvgLowNorm = (double) avgLowNorms[a][1];
		}
		if((double) avgHighNorms[a][1] == 0){
		    avgHighNorms[a][1] = -1.0;
		}
		if((double) avgHighNorms[a][1] != -1 && (double) avgHighNorms[a][1] > maxAvgHighNorm){
		    maxAvgHighNorm = (double) avgHighNorms[a][1];
		}
		if((double) avgResiduals[a][1] == 0){
		    avgResiduals[a][1] = -1.0;
		}
	    }
	}
	
	// These arrays are indexed by chart position, not by table row, and hold exactly one entry per
	// included frame.
	double[] dFrameNumber = new double[framesToInclude];
	double[] dAvgNorms = new double[framesToInclude];
	double[] dFrameNorms = new double[framesToInclude];
	double[] dAvgSkews = new double[framesToInclude];
	double[] dAvgKurts = new double[framesToInclude];
	double[] dAvgHighNorms = new double[framesToInclude];
	double[] dAvgMedians = new double[framesToInclude];
	double[] dAvgLowNorms = new double[framesToInclude];
	double[] dAvgResiduals = new double[framesToInclude];
	frameCount = framesToInclude;
	
	// Adjust each value for overall magnitude in the series.
	int xAxisTracker = 0;
	// Scales each value by its measure's maximum so the largest becomes 1.0; for example, high
	// values of 2.0 and 4.0 become 0.5 and 1.0. The -1 markers of avgNorms, frameNorms and
	// avgKurts are kept as -1. For the other measures the -1 is divided as well and stays
	// negative, so every missing value plots below the y-axis floor of 0.
	for(int a=0; a < analysis.chartMode; a++){
	    // The inclusion flag from the first pass selects the rows. xAxisTracker advances only for
	    // those rows, which matches the order of chartRows.
	    if((int) avgHighNorms[a][0] == 1){
		dFrameNumber[xAxisTracker] =  frameNumbers[a][1] / maxFrameNumber;
		if((double) avgNorms[a][1] == -1){
		    dAvgNorms[xAxisTracker] = -1.0;
		}
		else{
		    dAvgNorms[xAxisTracker] =  (double) avgNorms[a][1] / maxAvgNorm;
		}
		if((double) frameNorms[a][1] == -1){
		    dFrameNorms[xAxisTracker] = -1.0;
		}
		else{
		    dFrameNorms[xAxisTracker] =  (double) frameNorms[a][1] / maxFrameNorm;
		}
		dAvgSkews[xAxisTracker] =  (double) avgSkews[a][1] / maxAvgSkew;
		if((double) avgKurts[a][1] == -1){
		    dAvgKurts[xAxisTracker] = -1.0;
		}
		else{
		    dAvgKurts[xAxisTracker] =  (double) avgKurts[a][1] / maxAvgKurt;
		}
		dAvgMedians[xAxisTracker] =  (double) avgMedians[a][1] / maxAvgMedian;
		dAvgLowNorms[xAxisTracker] =  (double) avgLowNorms[a][1] / maxAvgLowNorm;
		dAvgHighNorms[xAxisTracker] =  (double) avgHighNorms[a][1] / maxAvgHighNorm;
		// The reference frame always plots at the top of the chart, whatever its residual.
		if((double) avgResiduals[a][1] == largeNegative){
		    //Mark the reference frame.
		     dAvgResiduals[xAxisTracker] =  1.0;
		}
		else{
		    if((double) avgResiduals[a][1] == -1){
			//No data
			dAvgResiduals[xAxisTracker] = -1.0;
		    }
		    else{
			// The residual r is mapped through the base 1 - r/4, kept at 0 or more, and the result is
			// clamped into 0..1. A residual of 1 gives a base of 0.75, and one of 4 or more a base of 0.
			dAvgResiduals[xAxisTracker] = PowerUtil.power(Math.max(0.0, 1 - (((double) avgResiduals[a][1] / 4))), 2);
			if(dAvgResiduals[xAxisTracker] < 0)
			    dAvgResiduals[xAxisTracker] = 0.0;
			else{
			    if(dAvgResiduals[xAxisTracker] > 1)
				dAvgResiduals[xAxisTracker] = 1.0;
			}
		    }
		}
		xAxisTracker++;
	    }
	}
	
	avgNorms = null;
	avgResiduals = null;
	avgSkews = null;
	avgKurts = null;
	avgMedians = null;
	avgLowNorms = null;
	avgHighNorms = null;
	frameNorms = null;
	frameNumbers = null;
	// A fresh collection and fresh series replace any from an earlier run. The collection stays
	// empty here; done adds only the ticked series. Each series key is a column title from
	// frameListColumns, and done uses that key to find the series index for colouring.
	analysis.seriesCollection = new XYSeriesCollection();
	analysis.primarySeries = new XYSeries(AstroPixelProcessor.frameListColumns[6]);
	analysis.meanSeries = new XYSeries(AstroPixelProcessor.frameListColumns[7]);
	analysis.sigmaSeries = new XYSeries(AstroPixelProcessor.frameListColumns[8]);
	analysis.skewSeries = new XYSeries(AstroPixelProcessor.frameListColumns[9]);
	analysis.kurtosisSeries = new XYSeries(AstroPixelProcessor.frameListColumns[10]);
	analysis.medianSeries = new XYSeries(AstroPixelProcessor.frameListColumns[11]);
	analysis.minSeries = new XYSeries(AstroPixelProcessor.frameListColumns[12]);
	analysis.maxSeries = new XYSeries(AstroPixelProcessor.frameListColumns[13]);
	analysis.residualSeries = new XYSeries(AstroPixelProcessor.frameListColumns[14]);
	analysis.rendered = false;
	// From here on, chartMode is the plotted frame count, which the loops in done and
	// chartPosition use as their bound.
	analysis.chartMode = dAvgHighNorms.length;
	for(int x = 0; x < analysis.chartMode; x++){
	    // rendered becomes true when any of the first chartMode table rows, indexed directly by x,
	    // has false in column 0.
	    if((boolean) MainWindow.frameTable[x][0] == false)
		analysis.rendered = true;
	    // Points sit at x = position + 1, so the first frame is at 1. This matches chartRow's
	    // one-based positions and the x-axis range set in done.
	    analysis.primarySeries.add(x+1, dFrameNumber[x]);
	    analysis.meanSeries.add(x+1, dAvgNorms[x]);
	    analysis.sigmaSeries.add(x+1, dFrameNorms[x]);
	    analysis.skewSeries.add(x+1, dAvgSkews[x]);
	    analysis.kurtosisSeries.add(x+1, dAvgKurts[x]);
	    analysis.medianSeries.add(x+1, dAvgMedians[x]);
	    analysis.minSeries.add(x+1, dAvgLowNorms[x]);
	    analysis.maxSeries.add(x+1, dAvgHighNorms[x]);
	    analysis.residualSeries.add(x+1, dAvgResiduals[x]);
	}   
	return null;
    }
    
    /**
     * Fails at once with a NullPointerException when no dialog is given, since every pass reads
     * and writes the dialog's fields.
     */
    ResultsChartWorker(ResultsGraphDialog outer){
	super();
	this.analysis = Objects.requireNonNull(outer);
    }
    /**
     * The owning dialog: the source of the flags and checkboxes, and the destination for the
     * series, the collection, the crosshairs and the selection annotations.
     */
    final ResultsGraphDialog analysis;
    @Override
    protected void done(){
        // get() rethrows anything thrown in computeSeries as an ExecutionException. That
        // exception, interruption and cancellation all land in the empty catch below, so a failed
        // run leaves the previous chart untouched.
        try{
	    // Confirm task is complete  
	    get();
	    // render becomes true once any series is added. If none is ticked, no chart is built and
	    // the container keeps its current content.
	    boolean render = false;
	    // Add selected series to the collection.
	    if(analysis.residualBox.isSelected()){
		// Checkboxes and series are paired as coded here, not by matching names. The order of
		// these calls sets each series' index in the collection, and the colour code below looks
		// that index up by key rather than assuming it.
		analysis.seriesCollection.addSeries(analysis.maxSeries);
		render = true;
	    }
	    if(analysis.meanBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.primarySeries);
		render = true;
	    }
	    if(analysis.minBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.medianSeries);
		render = true;
	    }
	    if(analysis.maxBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.minSeries);
		render = true;
	    }
	    if(analysis.fitBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.residualSeries);
		render = true;
	    }
	    if(analysis.sigmaBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.meanSeries);
		render = true;
	    }
	    if(analysis.skewBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.sigmaSeries);
		render = true;
	    }
	    if(analysis.kurtosisBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.skewSeries);
		render = true;
	    }
	    if(analysis.medianBox.isSelected()){
		analysis.seriesCollection.addSeries(analysis.kurtosisSeries);
		render = true;
	    }

	    if(render){           
		RenderingHints renderHints;
		renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		renderHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		renderHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		renderHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		boolean line;
		JFreeChart seriesChart;
		// CHART_TYPES[0] and any unrecognised type give a line chart; only CHART_TYPES[1] gives a
		// scatter plot. line tells the renderer below whether to join the points.
		if(ResultsGraphDialog.CHART_TYPES[0].equals(analysis.chartType)){
		    // Line chart mode.
		    line = true;
		    seriesChart = ChartFactory.createXYLineChart(
			    // Title
			    "analytical results per light frame", 		
			    // x-axis 
			    "frame number", 
			    // y-axis 
			    "normalized results", 
			    // series collection
			    analysis.seriesCollection, 	
			    // vertical orientation
			    PlotOrientation.VERTICAL,     
			    // legend
			    true,
			    // no tooltips
			    false,
			    // no URLs
			    false);             
		}
		else if(ResultsGraphDialog.CHART_TYPES[1].equals(analysis.chartType)){
		    // Scatter plot mode.
		    line = false;
		    seriesChart = ChartFactory.createScatterPlot( 
			    // Title
			    "analytical results per light frame", 		
			    // x-axis 
			    "frame number", 
			    // y-axis 
			    "normalized results", 
			    // series collection
			    analysis.seriesCollection, 	
			    // vertical orientation
			    PlotOrientation.VERTICAL,     
			    // legend
			    true,
			    // no tooltips
			    false,
			    // no URLs
			    false);            
		}	    
		else{
		    line = true;
		    seriesChart = ChartFactory.createXYLineChart(
			    // Title
			    "analytical results per light frame", 		
			    // x-axis 
			    "frame number", 
			    // y-axis 
			    "normalized results", 
			    // series collection
			    analysis.seriesCollection, 	
			    // vertical orientation
			    PlotOrientation.VERTICAL,     
			    // legend
			    true,
			    // no tooltips
			    false,
			    // no URLs
			    false);            
		}	    
		//Initialize the chart look and feel.
		seriesChart.getTitle().setPaint(ResultsGraphDialog.LIGHT_GREY_FOUR);
		seriesChart.getTitle().setFont(AstroPixelProcessor.titleFont);
		seriesChart.setBackgroundPaint(ResultsGraphDialog.GREY_DARKEST);

		org.jfree.chart.title.LegendTitle legend = seriesChart.getLegend();
		legend.setItemFont(AstroPixelProcessor.labelFont);
		legend.setBackgroundPaint(ResultsGraphDialog.GREY_MEDIUM_TWO);
		legend.setItemPaint(ResultsGraphDialog.LIGHT_GREY_FIVE);		

		seriesChart.setRenderingHints(renderHints);
		seriesChart.setAntiAlias(true);
		// Configure the chart's plot.
		XYPlot plot = seriesChart.getXYPlot();		
		plot.setBackgroundPaint(ResultsGraphDialog.GREY_MEDIUM);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		// Replaces the factory renderer so both chart types share one renderer: it draws lines
		// only when line is true, and a shape at every point always. All annotations added later
		// belong to this renderer.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(line, true);
		plot.setRenderer(renderer);
		// Each colour goes to the series added for the same checkbox above, found by its key, so
		// the colouring holds for any subset of ticked boxes.
		if(analysis.residualBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.maxSeries.getKey()), ResultsGraphDialog.GREEN_ALPHA);
		if(analysis.meanBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.primarySeries.getKey()), ResultsGraphDialog.YELLOW_ALPHA);
		if(analysis.minBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.medianSeries.getKey()), ResultsGraphDialog.ORANGE_ALPHA);
		if(analysis.maxBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.minSeries.getKey()), ResultsGraphDialog.RED_ALPHA);
		if(analysis.fitBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.residualSeries.getKey()), ResultsGraphDialog.CYAN_ALPHA);
		if(analysis.sigmaBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.meanSeries.getKey()), ResultsGraphDialog.AZURE_ALPHA);
		if(analysis.skewBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.sigmaSeries.getKey()), ResultsGraphDialog.BLUE_ALPHA);
		if(analysis.medianBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.kurtosisSeries.getKey()), ResultsGraphDialog.PINK_ALPHA);
		if(analysis.kurtosisBox.isSelected())
		    renderer.setSeriesPaint(analysis.seriesCollection.getSeriesIndex(analysis.skewSeries.getKey()), ResultsGraphDialog.MAGENTA_ALPHA);
		// Background bands group consecutive plotted frames that share the same text, taken from
		// secondaryRows column 1 for the first box and column 2 for the second. Both sets can be
		// drawn together, with labels at heights 0.25 and 0.15 so the two label rows sit apart.
		if(AstroPixelProcessor.labelFirstBox.isSelected() || AstroPixelProcessor.labelSecondBox.isSelected()){
		    // Without a secondaryRows table no bands are drawn at all, even when a label box is
		    // ticked.
		    if(MainWindow.secondaryRows != null){
			if(AstroPixelProcessor.labelFirstBox.isSelected()){
			    String lastName = "";
			    String thisName = "";
			    Color color = ResultsGraphDialog.BROWN_ALPHA;
			    XYTextAnnotation label;
			    // leftSide is the one-based position of the first frame in the current group. Each
			    // band spans from leftSide - 0.5 to the right edge of the group's last frame.
			    double leftSide = 0;
			    for(int a = 0; a < analysis.chartMode; a++){
				if(MainWindow.secondaryRows[chartRows[a]][1] != null){
				    String[] lines = (String[]) MainWindow.secondaryRows[chartRows[a]][1];
				    thisName = "";
				    for(int b = 0; b < lines.length; b++){
					thisName += lines[b];
				    }
				    // A change of name closes the previous group. For names A, A, B: at a=0 the
				    // empty lastName differs, so an unlabelled band from -0.5 to 0.5 is drawn left
				    // of the visible x range. At a=2, a band from 0.5 to 2.5 labelled A at x 1.5
				    // closes the first group, and leftSide becomes 3.
				    if(lastName.equals(thisName) == false){
					double xPos = ((leftSide - 0.5) + (a + 0.5)) / 2;
					renderer.addAnnotation(new XYBoxAnnotation((leftSide - 0.5), 0.0, a + 0.5, 1.5, null, null, color), Layer.BACKGROUND);
					label = new XYTextAnnotation(lastName, xPos, 0.25);
					label.setFont(AstroPixelProcessor.labelFont);
					label.setPaint(ResultsGraphDialog.WHITE);
					renderer.addAnnotation(label);
					// Colours alternate so that adjacent groups can be told apart.
					if(color.equals(ResultsGraphDialog.BROWN_ALPHA))
					    color = ResultsGraphDialog.SLATE_ALPHA;
					else
					    color = ResultsGraphDialog.BROWN_ALPHA;
					leftSide = a + 1.0;
					lastName = thisName;
				    }
				    // At the last position the open group is closed. Continuing the example, a
				    // band from 2.5 to 3.5 labelled B is drawn at x 3.
				    if(a == analysis.chartMode - 1){
					// Close the last group.
					double xPos = ((leftSide - 0.5) + (a + 1.5)) / 2;
					renderer.addAnnotation(new XYBoxAnnotation((leftSide - 0.5), 0.0, a + 1.5, 1.5, null, null, color), Layer.BACKGROUND);
					label = new XYTextAnnotation(thisName, xPos, 0.25);
					label.setFont(AstroPixelProcessor.labelFont);
					label.setPaint(ResultsGraphDialog.WHITE);
					renderer.addAnnotation(label);
				    }
				    lines = null;
				    label = null;
				}
			    }
			}
			// Same grouping as above, over column 2, with grey bands and labels at height 0.15.
			if(AstroPixelProcessor.labelSecondBox.isSelected()){
			    String lastName = "";
			    String thisName = "";
			    Color color = ResultsGraphDialog.GREY_ALPHA;
			    XYTextAnnotation label;
			    double leftSide = 0;
			    for(int a = 0; a < analysis.chartMode; a++){
				if(MainWindow.secondaryRows[chartRows[a]][2] != null){
				    String[] lines = (String[]) MainWindow.secondaryRows[chartRows[a]][2];
				    thisName = "";
				    for(int b = 0; b < lines.length; b++){
					thisName += lines[b];
				    }
				    if(lastName.equals(thisName) == false){
					double xPos = ((leftSide - 0.5) + (a + 0.5)) / 2;
					renderer.addAnnotation(new XYBoxAnnotation((leftSide - 0.5), 0.0, a + 0.5, 1.5, null, null, color), Layer.BACKGROUND);
					label = new XYTextAnnotation(lastName, xPos, 0.15);
					label.setFont(AstroPixelProcessor.labelFont);
					label.setPaint(ResultsGraphDialog.WHITE_TWO);
					renderer.addAnnotation(label);
					if(color.equals(ResultsGraphDialog.GREY_ALPHA))
					    color = ResultsGraphDialog.GREY_DARK_ALPHA;
					else
					    color = ResultsGraphDialog.GREY_ALPHA;
					leftSide = a + 1.0;
					lastName = thisName;
				    }
				    if(a == analysis.chartMode - 1){
					// Close the last group.
					double xPos = ((leftSide - 0.5) + (a + 1.5)) / 2;
					renderer.addAnnotation(new XYBoxAnnotation((leftSide - 0.5), 0.0, a + 1.5, 1.5, null, null, color), Layer.BACKGROUND);
					label = new XYTextAnnotation(thisName, xPos, 0.15);
					label.setFont(AstroPixelProcessor.labelFont);
					label.setPaint(ResultsGraphDialog.WHITE_TWO);
					renderer.addAnnotation(label);
				    }
				    lines = null;
				    label = null;
				}
			    }
			}
		    }
		}
		else{
		    // With neither label box ticked, a single band covers the whole x range, from 0 to
		    // chartMode + 0.2.
		    renderer.addAnnotation(new XYBoxAnnotation(0, 0.0, analysis.chartMode + 0.2, 1.5, null, null, ResultsGraphDialog.SLATE_ALPHA), Layer.BACKGROUND);
		}

		// Check if Reference target is included in the results, 
		// else unable to mark the annotation.
		boolean foundRef = false;
		// The reference frame is found by " REF" in table column 13 of each plotted row. When
		// several rows match, the last one is marked.
		int markRef = -1;
		for(int a = 0; a < analysis.chartMode; a++){
		    if(((String) MainWindow.frameTable[chartRows[a]][13]).contains(" REF")){
			foundRef = true;
			markRef = a + 1;
		    }
		}

		if(foundRef == true){
		    // Render the annotated box.
		    double leftSide = markRef - 0.5;
		    double rightSide = markRef + 0.5;
		    // Center point of the annotation label.
		    double annotationPosition = (leftSide + rightSide) / 2;
		    // Bands run from y 0 to 1.5, beyond the y-axis maximum of 1.09, so they fill the full
		    // plot height.
		    XYBoxAnnotation refAnnotation = new XYBoxAnnotation(leftSide, 0.0, rightSide, 1.5, null, null, ResultsGraphDialog.SHADE_DARK_ALPHA);
		    renderer.addAnnotation(refAnnotation, Layer.BACKGROUND);
		    XYTextAnnotation markRefLabel = new XYTextAnnotation(MainWindow.referenceMarkShort, annotationPosition, 0.35);
		    markRefLabel.setFont(AstroPixelProcessor.labelFont);
		    markRefLabel.setPaint(ResultsGraphDialog.WHITE_TWO);
		    renderer.addAnnotation(markRefLabel);	
		}

		// selectedFrameIndex is a zero-based row index and is drawn at its light frame's chart position.
		int markSelected = chartPosition(MainWindow.selectedFrameIndex);
		// chartPosition returns -1 for a row that is not plotted, so the selection mark is drawn
		// only when the selected row is a plotted frame.
		if(markSelected > 0){
		    // Render the annotated box.
		    double leftSide = markSelected - 0.5;
		    double rightSide = markSelected + 0.5;
		    // Center point of the annotation label.
		    double annotationPosition = (leftSide + rightSide) / 2;
		    // The dialog keeps one selection box and one label. When a mark is drawn, any earlier
		    // ones are removed and the fields replaced, so they refer to the marks on this
		    // renderer.
		    if(analysis.boxAnnotation != null){
			// Remove an annotation for different selected image.
			renderer.removeAnnotation(analysis.boxAnnotation);
			analysis.boxAnnotation = null;
		    }
		    analysis.boxAnnotation = new XYBoxAnnotation(leftSide, 0.0, rightSide, 1.5, null, null, ResultsGraphDialog.SHADE_DARK_ALPHA);
		    renderer.addAnnotation(analysis.boxAnnotation, Layer.BACKGROUND);
		    if(analysis.secondaryLabel != null){
			// Remove an annotation for different selected image.
			renderer.removeAnnotation(analysis.secondaryLabel);
			analysis.secondaryLabel = null;
		    }
		    // A label height of 0.45 here, against 0.35 for the reference label, keeps the two
		    // texts apart when both marks fall on the same frame.
		    analysis.secondaryLabel = new XYTextAnnotation(MainWindow.imageViewerMarkShort, annotationPosition, 0.45);
		    analysis.secondaryLabel.setFont(AstroPixelProcessor.labelFont);
		    analysis.secondaryLabel.setPaint(ResultsGraphDialog.WHITE_TWO);
		    renderer.addAnnotation(analysis.secondaryLabel);
		}
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		// Scaled values end at 1.0, so a range of 0 to 1.09 leaves headroom above the top point.
		// The negative no-data values fall below the visible range.
		yAxis.setRange(0.0, 1.09);
		yAxis.setVisible(true);
		yAxis.setAxisLinePaint(ResultsGraphDialog.LIGHT_GREY_THREE);
		yAxis.setTickUnit(new NumberTickUnit(0.1));
		yAxis.setTickLabelsVisible(true);
		yAxis.setTickLabelPaint(ResultsGraphDialog.LIGHT_GREY_TWO);
		yAxis.setTickMarksVisible(true);
		yAxis.setLabelPaint(ResultsGraphDialog.LIGHT_GREY);
		yAxis.setLabelFont(AstroPixelProcessor.labelFont);		
		// The x tick spacing grows with the plotted count to keep labels readable: 80 frames give
		// a step of 5, 300 give 20, and anything over 50000 gives 5000.
		NumberTickUnit tickUnit = new NumberTickUnit(1);
		if(frameCount <= 25)
		    tickUnit = new NumberTickUnit(1);
		else if(frameCount > 25 && frameCount <= 50)
		    tickUnit = new NumberTickUnit(2);
		else if(frameCount > 50 && frameCount <= 100)
		    tickUnit = new NumberTickUnit(5);
		else if(frameCount > 100 && frameCount <= 200)
		    tickUnit = new NumberTickUnit(10);
		else if(frameCount > 200 && frameCount <= 500)
		    tickUnit = new NumberTickUnit(20);
		else if(frameCount > 500 && frameCount <= 1000)
		    tickUnit = new NumberTickUnit(50);
		else if(frameCount > 1000 && frameCount <= 2000)
		    tickUnit = new NumberTickUnit(100);
		else if(frameCount > 2000 && frameCount <= 5000)
		    tickUnit = new NumberTickUnit(200);
		else if(frameCount > 5000 && frameCount <= 10000)
		    tickUnit = new NumberTickUnit(500);
		else if(frameCount > 10000 && frameCount <= 20000)
		    tickUnit = new NumberTickUnit(1000);
		else if(frameCount > 20000 && frameCount <= 50000)
		    tickUnit = new NumberTickUnit(2000);
		else
		    tickUnit = new NumberTickUnit(5000);

		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		// Positions run from 1 to chartMode, so a margin of 0.2 on each side keeps the first and
		// last points off the plot edges.
		xAxis.setRange(0.8, analysis.chartMode + 0.2);
		xAxis.setVisible(true);
		xAxis.setAxisLinePaint(ResultsGraphDialog.LIGHT_GREY_THREE);
		xAxis.setTickUnit(tickUnit);
		xAxis.setTickLabelsVisible(true);
		xAxis.setTickLabelPaint(ResultsGraphDialog.LIGHT_GREY_TWO);
		xAxis.setTickMarksVisible(true);
		xAxis.setLabelPaint(ResultsGraphDialog.LIGHT_GREY);
		xAxis.setLabelFont(AstroPixelProcessor.labelFont);
		xAxis = null;
		tickUnit = null;
		yAxis = null;
		// The new panel is stored in the shared AstroPixelProcessor.chartPanel. Its popup menu is
		// emptied and zooming is turned off in both directions.
		AstroPixelProcessor.chartPanel = new ChartPanel(seriesChart);
		AstroPixelProcessor.chartPanel.getPopupMenu().removeAll();
		AstroPixelProcessor.chartPanel.setDomainZoomable(false);
		AstroPixelProcessor.chartPanel.setRangeZoomable(false);

		renderHints = null;
		// The panel prefers the container's current size, which is read before the old content is
		// removed.
		int chartHeight = AstroPixelProcessor.chartContainer.getHeight();
		int chartWidth = AstroPixelProcessor.chartContainer.getWidth();
		AstroPixelProcessor.chartPanel.setPreferredSize(new Dimension(chartWidth, chartHeight));   
		// Both listeners receive this worker, and the chart listener also receives the renderer
		// that holds the annotations.
		AstroPixelProcessor.chartPanel.addMouseListener(new CrosshairMouseListener(this));
		AstroPixelProcessor.chartPanel.addChartMouseListener(new ChartMouseHandler(this, renderer));
		CrosshairOverlay crosshairOverlay = new CrosshairOverlay();
		// The crosshairs are stored on the dialog so other code can move them. They start at NaN,
		// with no position and no labels.
		analysis.xCrosshair = new Crosshair(Double.NaN, ResultsGraphDialog.PALE_GREY_ALPHA, new BasicStroke(2.0f));
		analysis.xCrosshair.setLabelVisible(false);
		analysis.yCrosshair = new Crosshair(Double.NaN, ResultsGraphDialog.PALE_GREY_ALPHA, new BasicStroke(2.0f));
		analysis.yCrosshair.setLabelVisible(false);
		crosshairOverlay.addDomainCrosshair(analysis.xCrosshair);
		crosshairOverlay.addRangeCrosshair(analysis.yCrosshair);
		AstroPixelProcessor.chartPanel.addOverlay(crosshairOverlay);
		// The old content is cleared before the new panel is added under the "Center" constraint.
		AstroPixelProcessor.chartContainer.removeAll();
		// Reset the analytical plot content if it exists.
		AstroPixelProcessor.chartContainer.add(AstroPixelProcessor.chartPanel, "Center");
		// Switches the tabbed pane to index 1 whenever a chart was built.
		AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
		// The split divider moves only when results are to be shown and the user has not locked
		// it. A ratio below 0.1, negatives included, resets to 0.33. After that, only a ratio
		// above 1 is rejected; a ratio of 1.5, for example, leaves the divider where it is.
		if(analysis.showResults == true && AstroPixelProcessor.dividerLocked == false){
		    // Show the analytical plot and not locked by the user.
		    // Enforce a minimum size for the results pane.
		    if(AstroPixelProcessor.imageViewerSplitRatio < 0.1)
			AstroPixelProcessor.imageViewerSplitRatio = 0.33;
		    if(AstroPixelProcessor.imageViewerSplitRatio >= 0 && AstroPixelProcessor.imageViewerSplitRatio <= 1)
		       AstroPixelProcessor.imageSplitPane.setDividerLocation(AstroPixelProcessor.imageViewerSplitRatio);
		}
	    }
	} catch (InterruptedException  | ExecutionException | CancellationException  ex) {
	}
    }
}
