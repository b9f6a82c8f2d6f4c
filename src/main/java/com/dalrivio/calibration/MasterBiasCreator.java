package com.dalrivio.calibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.MessageDialog;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.FileSystemUtil;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.integration.ImageFactory;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.integration.IntegrationTask;
import com.dalrivio.tools.RoundingUtil;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Background worker that groups the selected bias frames, stacks each group with an
 * IntegrationTask, analyses and saves every stacked master as a FITS file, and in done() adds the
 * saved files to the frame list. The constructor clears CalibrationPanel.masterCreationDone and
 * darkEnabled. done() always sets darkEnabled back to true.
 */
public class MasterBiasCreator extends SwingWorker implements PropertyChangeListener {

    private String stackMode;
    private String frameType;
    private String algorithmName;
    private float lowRejection;
    private float highRejection;
    private boolean rejectionWanted;
    private boolean useRejectionMap;
    private Object[] headerSlots;
    private File outputDirectory;
    private static final Logger logger = Logger.getLogger(MasterBiasCreator.class.getName());

    public MasterBiasCreator(String ftype,
            String algo,
            float lrejection,
            float hrejection,
            boolean remap,
            File dir) {

	this.frameType = ftype;

	// initialize stackMode to frameType, we might adapt it depending on
	// the number of frames that will be stacked
	stackMode = frameType;

	this.algorithmName = algo;
	this.lowRejection = lrejection;
	this.highRejection = hrejection;
	this.useRejectionMap = remap;
	// rejectionWanted keeps the caller's choice, because useRejectionMap is recomputed for every
	// group in configureForFrameCount.
	this.rejectionWanted = remap;
	CalibrationPanel.masterCreationDone = false;
	CalibrationPanel.darkEnabled = false;
	this.outputDirectory = dir;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

	if ("progress" == evt.getPropertyName()) {
	    final int progress = (Integer) evt.getNewValue();

	    IntegrationPanel.progressMonitor.setProgress(progress);
	    final String message = String.format(
		    "Completed %d%% \n", progress);
	    IntegrationPanel.progressMonitor.setStatus(message);
	    String note_1 = null;
	    if (IntegrationPanel.progressMonitor.isCancelled() || MasterBiasCreator.this.isDone()) {
		if (IntegrationPanel.progressMonitor.isCancelled()) {
		    MasterBiasCreator.this.cancel(true);
		} else if (MasterBiasCreator.this.isDone()) {
		    // nothing to do once finished
		}
	    }
	}
    }

    /**
     * Only frames of type integrationMethods[3] get automatic settings. For any other type the
     * constructor's algorithm and thresholds are kept, but they are still rounded and written to
     * headerSlots. Worked values for the last branch: 20 frames gives low 6 + 2 * 4/16 = 6.5 and
     * high 2.5 + 1.5 * 4/16 = 2.875. 17 frames gives 6.125 and 2.59375. From 32 frames on, the
     * values are 8 and 4, which equal the formula at 32.
     */
    private void configureForFrameCount(int numberOfFrames) {

	// will hold parameters we need to save to the header
	headerSlots = null;
	// A new 23-slot array is built for each group, because the caller sets headerSlots to null
	// after each master is saved. Only slots 6 to 11 are written here, and the rest stay null.
	headerSlots = new Object[23];

	// adjust stackMode, rejection algorithm and rejection thresholds
	// based upon the number of frames in the master bias
	if (frameType.equals(AstroPixelProcessor.integrationMethods[3])) {

	    // This cut-off is not the same as the algorithm bands: 8 frames already gets integrationMethods[0]
	    // but still rejectionFilters[2].
	    if (numberOfFrames < 8) {
		stackMode = AstroPixelProcessor.integrationMethods[1];
	    } else {
		stackMode = AstroPixelProcessor.integrationMethods[0];
	    }

	    if (numberOfFrames <= 4) {
		algorithmName = AstroPixelProcessor.rejectionFilters[0];
		lowRejection = 6.0f;
		highRejection = 2.0f;
	    } else if (numberOfFrames > 4 && numberOfFrames <= 8) {
		algorithmName = AstroPixelProcessor.rejectionFilters[2];
		lowRejection = 6.0f;
		highRejection = 2.0f;
	    } else if (numberOfFrames > 8 && numberOfFrames <= 12) {
		algorithmName = AstroPixelProcessor.rejectionFilters[2];
		lowRejection = 6.0f;
		highRejection = 2.1f;
	    } else if (numberOfFrames > 12 && numberOfFrames <= 16) {
		algorithmName = AstroPixelProcessor.rejectionFilters[2];
		lowRejection = 6.0f;
		highRejection = 2.2f;
	    } else {
		algorithmName = AstroPixelProcessor.rejectionFilters[4];
		// scale the thresholds linearly from 16 up to 32 frames
		if (numberOfFrames < 32) {
		    lowRejection = 6.0f + 2.0f * ((numberOfFrames - 16.0f) / 16.0f);
		    highRejection = 2.5f + 1.5f * ((numberOfFrames - 16.0f) / 16.0f);
		} else {
		    lowRejection = 8.0f;
		    highRejection = 4.0f;
		}
	    }
	}

	// round rejection thresholds
	lowRejection = RoundingUtil.roundToPrecision(lowRejection);
	highRejection = RoundingUtil.roundToPrecision(highRejection);
	// The map is used only if the caller asked for it and the chosen algorithm is not
	// rejectionFilters[0]. This flag also decides whether a rejection map file is saved and
	// whether the pixel count is added to the disk estimate.
	if (!algorithmName.equals(AstroPixelProcessor.rejectionFilters[0])) {
	    if (rejectionWanted) {
		useRejectionMap = true;
	    } else {
		useRejectionMap = false;
	    }
	} else {
	    useRejectionMap = false;
	}

	headerSlots[6] = stackMode;
	headerSlots[7] = algorithmName;
	if (!algorithmName.equals(AstroPixelProcessor.rejectionFilters[0])) {
	    headerSlots[8] = null;
	    headerSlots[10] = lowRejection;
	    headerSlots[11] = highRejection;
	} else {
	    headerSlots[8] = null;
	    headerSlots[9] = null;
	    headerSlots[10] = null;
	    headerSlots[11] = null;
	}
    }

    /**
     * Returns null if interrupted while waiting, if cancelled, or if no bias frame is selected.
     * Otherwise it returns four slots per group.
     */
    protected Object[] createMasterBiases() {

	// wait for calibration task to be in position
	while (!CalibrationPanel.calibrationRunning) {
	    try {
		Thread.sleep(250);
	    } catch (InterruptedException ie) {
		return null;
	    }
	}

	IntegrationPanel.progressMonitor.setStatus(
		"2) CALIBRATE: Creating master bias frame(s)...");

	if (isCancelled()) {
	    return null;
	}

	// update progress
	CalibrationPanel.progressCounter += 1;
	// Progress is 90 * (fraction * progressStep + (progressCounter - 1) * progressStep). For
	// example, progressStep 0.25, counter 2 and fraction 0.01 give 90 * 0.2525 = 22.7, which
	// becomes 22. SwingWorker.setProgress rejects values above 100, so the value is capped.
	final double step_1 = 0.01;
	int progress = (int) (90 *
		((step_1 * CalibrationPanel.progressStep)
		+ ((CalibrationPanel.progressCounter - 1.0)
		* CalibrationPanel.progressStep)));
	int lastStep = progress;
	setProgress(Math.min(progress, 100));

	// wait for previous task to be done
	while (!CalibrationPanel.biasSkipped) {
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException ie) {
		return null;
	    }
	}

	// wait for empty queue
	while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException ie) {
		return null;
	    }
	}

	// do a sleep
	try {
	    Thread.sleep(500);
	} catch (InterruptedException ie) {
	    return null;
	}

	// wait for file list to be done
	while (FrameListUpdater.isRunning
		|| !FrameListPanel.enabled
		|| FrameListPanel.getCount() != 0) {
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException ie) {
		return null;
	    }
	}
	IntegrationPanel.progressMonitor.refreshLayout(false);

	// get a local copy of the file list
	final Object[][] tempFileListData = MatrixUtils2.copyObjectArray2D(
		MainWindow.frameTable);

	// get a local copy of the list that matches files with their
	// channels and sessions
	final Object[][] mpList = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);

	// count the selected bias frames
	int numberOfFrames = 0;
	// The count sizes masterBiasData exactly. The filling loop below must use the same two tests,
	// or rowCounter would run past the array.
	for (int i = 0; i < tempFileListData.length; i++) {
	    if (((String) tempFileListData[i][1]).startsWith(AstroPixelProcessor.frameTypes[3])) {
		if ((Boolean) tempFileListData[i][0]) {
		    numberOfFrames += 1;
		    if (isCancelled()) {
			return null;
		    }
		}
	    }
	}

	if (numberOfFrames == 0) {
	    return null;
	}
	if (isCancelled()) {
	    return null;
	}

	// update progress
	final double step_2 = 0.03;
	progress = (int) (90 *
		((step_2 * CalibrationPanel.progressStep)
		+ ((CalibrationPanel.progressCounter - 1.0)
		* CalibrationPanel.progressStep)));
	if (progress != lastStep) {
	    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
		lastStep = progress;
		setProgress(Math.min(progress, 100));
	    }
	}

	// collect the selected bias frames with their gain, exposure time,
	// dimensions and maps; column 5 holds a processed flag used while
	// sorting the bias frames into groups
	final Object[][] masterBiasData = new Object[numberOfFrames][13];
	int numberOfGroups = 0;
	int rowCounter = 0;
	for (int i = 0; i < tempFileListData.length; i++) {
	    if (((String) tempFileListData[i][1]).startsWith(AstroPixelProcessor.frameTypes[3])) {
		if ((Boolean) tempFileListData[i][0]) {
		    // Source columns are 0 selected, 1 type, 2 file, 3 gain, 4 exposure, 15 timestamp, 17
		    // size, 18 CFA and 19 id string. They are copied into columns 0, 1, 2, 3, 6, 7 and 8.
		    masterBiasData[rowCounter][0] = (String) tempFileListData[i][1];
		    masterBiasData[rowCounter][1] = (File) tempFileListData[i][2];
		    masterBiasData[rowCounter][2] = (Double) tempFileListData[i][3];
		    masterBiasData[rowCounter][3] = (Double) tempFileListData[i][4];
		    masterBiasData[rowCounter][4] = numberOfGroups;//group number
		    masterBiasData[rowCounter][5] = false;//processed flag
		    masterBiasData[rowCounter][6] = (String) tempFileListData[i][15];
		    masterBiasData[rowCounter][7] = (String) tempFileListData[i][18];
		    masterBiasData[rowCounter][8] = (String) tempFileListData[i][19];
		    final int[] size = (int[]) tempFileListData[i][17];
		    // store image dimensions to be used for grouping
		    masterBiasData[rowCounter][11] = 0;
		    masterBiasData[rowCounter][12] = 0;
		    // A two-element size array holds width and height at 0 and 1. A four-element array
		    // holds them at 2 and 3. A null or other length leaves 0x0, which still groups with
		    // other 0x0 frames.
		    if (size != null) {
			if (size.length == 2) {
			    masterBiasData[rowCounter][11] = size[0];
			    masterBiasData[rowCounter][12] = size[1];
			} else if (size.length == 4) {
			    masterBiasData[rowCounter][11] = size[2];
			    masterBiasData[rowCounter][12] = size[3];
			}
		    }
		    String[] rMap = null;
		    String[] rMdMap = null;

		    // Channels and sessions are matched by the file's path string, and the first matching row wins. Columns
		    // 9 and 10 stay null when no row matches or a list is null.
		    if (mpList != null) {
			final String key_1 = ((File) tempFileListData[i][2]).toString();
			for (int m = 0; m < mpList.length; m++) {
			    final String key_2 = ((File) mpList[m][0]).toString();
			    if (!key_1.equals(key_2)) {
				continue;
			    }
			    if (mpList[m][1] != null) {
				rMap = (String[]) mpList[m][1];
				masterBiasData[rowCounter][9] = rMap;
			    }
			    if (mpList[m][2] != null) {
				rMdMap = (String[]) mpList[m][2];
				masterBiasData[rowCounter][10] = rMdMap;
			    }
			    break;
			}
		    }

		    rowCounter += 1;
		    if (isCancelled()) {
			return null;
		    }
		}
	    }
	}

	if (isCancelled()) {
	    return null;
	}
	// update progress
	final double step_3 = 0.05;
	progress = (int) (90 *
		((step_3 * CalibrationPanel.progressStep)
		+ ((CalibrationPanel.progressCounter - 1.0)
		* CalibrationPanel.progressStep)));

	if (progress != lastStep) {
	    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
		lastStep = progress;
		setProgress(Math.min(progress, 100));
	    }
	}

	// group the bias frames by gain, image size and the optional map
	// masters, all masters in one group must have these attributes match.
	String[] rejectionMap = null;
	String[] rejectionModMap = null;
	String[] previousRejectionMap = null;
	String[] previousRejectionModMap = null;

	// Grouping pass. The first unprocessed frame opens a group, and every later unprocessed frame
	// with equal gain, width and height joins it. When the group has maps, the frame must also
	// share at least one entry with each defined map array. Overlap is enough; the arrays need not
	// be equal. Example: A(gain 100, map x), B(gain 200), C(gain 100, map x) gives group 1 = A, C
	// and group 2 = B.
	for (int i = 0; i < masterBiasData.length; i++) {
	    // if this bias frame has already been processed continue
	    if (masterBiasData[i][5].equals(true)) {
		continue;
	    }

	    // we start with a new group of bias frames
	    numberOfGroups += 1;
	    masterBiasData[i][5] = true;
	    masterBiasData[i][4] = numberOfGroups;

	    // current bias frame properties for comparing with other frame props
	    final double iso1 = (Double) masterBiasData[i][2];
	    final int width1 = (Integer) masterBiasData[i][11];
	    final int height1 = (Integer) masterBiasData[i][12];
	    // maps are taken from this frame only
	    rejectionMap = null;
	    rejectionModMap = null;
	    if (masterBiasData[i][9] != null) {
		rejectionMap = (String[]) masterBiasData[i][9];
	    }
	    if (masterBiasData[i][10] != null) {
		rejectionModMap = (String[]) masterBiasData[i][10];
	    }

	    // for each next bias frame check if props match, if so add to group
	    // else start a new group
	    boolean nextNewGroupStartRequired = false;
	    for (int j = i + 1; j < masterBiasData.length; j++) {
		if (isCancelled()) {
		    return null;
		}

		// no maps defined: group on gain and dimensions only
		if (rejectionMap == null && rejectionModMap == null) {
		    // Each boxed value is compared with a primitive, so it is unboxed and the comparison
		    // is by value, not by reference.
		    if (((Double) masterBiasData[j][2]) != iso1
			    || ((Integer) masterBiasData[j][11]) != width1
			    || ((Integer) masterBiasData[j][12]) != height1) {
			if (!((Boolean) masterBiasData[j][5])) {
			    // A frame that does not match is tagged with the next group number only
			    // provisionally. It is overwritten when a later pass opens or joins a group with
			    // it.
			    masterBiasData[j][4] = (numberOfGroups + 1);
			    nextNewGroupStartRequired = true;
			    continue;
			}
		    } else {
			if (masterBiasData[j][5].equals(false)) {
			    masterBiasData[j][5] = true;
			    masterBiasData[j][4] = numberOfGroups;
			    continue;
			}
		    }
		    // rejection map defined & rejection modification map undefined
		} else if (rejectionMap != null && rejectionModMap == null) {
		    boolean match_1 = false;
		    previousRejectionMap = null;
		    if (masterBiasData[j][9] != null) {
			previousRejectionMap
				= (String[]) masterBiasData[j][9];

			// A frame without map column 9 leaves match_1 false, so it never joins a group that
			// has a rejection map.
			for (Object previousRejectionMap1 : previousRejectionMap) {
			    final String s = (String) previousRejectionMap1;
			    for (String rejectionMap1 : rejectionMap) {
				if (s.equals(rejectionMap1)) {
				    match_1 = true;
				    break;
				}
			    }
			    // found match
			    if (match_1) {
				break;
			    }
			}
		    } else {
			previousRejectionMap = null;
		    }
		    if (((Double) masterBiasData[j][2]) != iso1
			    || ((Integer) masterBiasData[j][11]) != width1
			    || ((Integer) masterBiasData[j][12]) != height1
			    || !match_1) {
			if (!((Boolean) masterBiasData[j][5])) {
			    masterBiasData[j][4] = (numberOfGroups + 1);
			    nextNewGroupStartRequired = true;
			    continue;
			}
		    } else {
			if (masterBiasData[j][5].equals(false)) {
			    masterBiasData[j][5] = true;
			    masterBiasData[j][4] = numberOfGroups;
			    continue;
			}
		    }
		    // rejection map undefined & rejection modification map defined
		} else if (rejectionMap == null && rejectionModMap != null) {
		    boolean match_1 = false;
		    previousRejectionModMap = null;
		    if (masterBiasData[j][10] != null) {
			previousRejectionModMap = (String[]) masterBiasData[j][10];
			for (Object previousRejectionModMap1 : previousRejectionModMap) {
			    final String s = (String) previousRejectionModMap1;
			    for (String rejectionModMap1 : rejectionModMap) {
				if (s.equals(rejectionModMap1)) {
				    match_1 = true;
				    break;
				}
			    }
			    // found match
			    if (match_1) {
				break;
			    }
			}
		    } else {
			previousRejectionModMap = null;
		    }
		    if (((Double) masterBiasData[j][2]) != iso1
			    || ((Integer) masterBiasData[j][11]) != width1
			    || ((Integer) masterBiasData[j][12]) != height1
			    || !match_1) {
			if (!((Boolean) masterBiasData[j][5])) {
			    masterBiasData[j][4] = (numberOfGroups + 1);
			    nextNewGroupStartRequired = true;
			    continue;
			}
		    } else {
			if (masterBiasData[j][5].equals(false)) {
			    masterBiasData[j][5] = true;
			    masterBiasData[j][4] = numberOfGroups;
			    continue;
			}
		    }
		    // rejection map defined & rejection modification map defined
		} else if (rejectionMap != null && rejectionModMap != null) {
		    boolean match_1 = false;
		    boolean match_2 = false;
		    previousRejectionMap = null;
		    if (masterBiasData[j][9] != null) {
			previousRejectionMap = (String[]) masterBiasData[j][9];
			for (Object previousRejectionMap1 : previousRejectionMap) {
			    final String s = (String) previousRejectionMap1;
			    for (String rejectionMap1 : rejectionMap) {
				if (s.equals(rejectionMap1)) {
				    match_1 = true;
				    break;
				}
			    }
			    // found match
			    if (match_1) {
				break;
			    }
			}
		    } else {
			previousRejectionMap = null;
		    }

		    previousRejectionModMap = null;
		    if (masterBiasData[j][10] != null) {
			previousRejectionModMap = (String[]) masterBiasData[j][10];
			for (Object previousRejectionModMap1 : previousRejectionModMap) {
			    final String s = (String) previousRejectionModMap1;
			    for (String rejectionModMap1 : rejectionModMap) {
				if (s.equals(rejectionModMap1)) {
				    match_2 = true;
				    break;
				}
			    }
			    // found match
			    if (match_2) {
				break;
			    }
			}
		    } else {
			previousRejectionModMap = null;
		    }
		    if (((Double) masterBiasData[j][2]) != iso1
			    || ((Integer) masterBiasData[j][11]) != width1
			    || ((Integer) masterBiasData[j][12]) != height1
			    || !match_1 || !match_2) {
			if (!((Boolean) masterBiasData[j][5])) {
			    masterBiasData[j][4] = (numberOfGroups + 1);
			    nextNewGroupStartRequired = true;
			    continue;
			}
		    } else {
			if (masterBiasData[j][5].equals(false)) {
			    masterBiasData[j][5] = true;
			    masterBiasData[j][4] = numberOfGroups;
			    continue;
			}
		    }
		}
	    }
	    // If this pass tagged no unmatched frame, every remaining frame is already in a group, so
	    // the outer loop stops early.
	    if (!nextNewGroupStartRequired) {
		break;
	    }

	    if (isCancelled()) {
		return null;
	    }
	}

	if (isCancelled()) {
	    return null;
	}

	// update progress
	final double step_4 = 0.1;
	progress = (int) (90 *
		((step_4 * CalibrationPanel.progressStep)
		+ ((CalibrationPanel.progressCounter - 1.0)
		* CalibrationPanel.progressStep)));
	if (progress != lastStep) {
	    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
		lastStep = progress;
		setProgress(Math.min(progress, 100));
	    }
	}

	// now we start stacking each group
	Object[] stackedBiasArray = null;
	final String message_0 = "2) CALIBRATE: will create "
		+ numberOfGroups + " MasterBias frames...";
	ConsolePanel.writeLine(message_0);
	IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message_0, null, 0, 0);
	String note_1 = null;
	// four slots per group: the saved master, its rejection maps, its
	// rejection modification maps and the saved rejection map
	final Object[] resultsSet = new Object[4 * numberOfGroups];

	if (isCancelled()) {
	    return null;
	}

	int frameCounter;
	// This is each group's share of the integration progress. For example, 4 groups give 0.25.
	final double scale = (1f / numberOfGroups);
	for (int i = 1; i <= numberOfGroups; i++) {

	    // initialization
	    note_1 = null;
	    double iso = 0d;
	    String timestamp = "";
	    double expTime = 0d;
	    String colorFilterArray = "";
	    String debayerPattern = "";
	    String[] rMap = null;
	    String[] rMdMap = null;
	    int imageWidth = 0;
	    int imageHeight = 0;
	    frameCounter = 0;
	    // Once the loop ends, these fields hold the last frame of group i. Gain and size agree
	    // within a group, but timestamp, exposure, CFA and maps are taken from that frame only.
	    for (int j = 0; j < masterBiasData.length; j++) {

		if (isCancelled()) {
		    return null;
		}

		if (((Integer) masterBiasData[j][4]) == i) {
		    frameCounter += 1;
		    iso = (Double) masterBiasData[j][2];
		    timestamp = (String) masterBiasData[j][6];
		    expTime = (Double) masterBiasData[j][3];
		    colorFilterArray = (String) masterBiasData[j][7];
		    // Column 7 holds "no", "yes" or a debayer pattern string.
		    if (colorFilterArray.equals("no")
			    || colorFilterArray.equals("yes")) {
			// do nothing
		    } else {
			// the field holds the debayer pattern itself,
			// so the frame is a CFA image
			debayerPattern = colorFilterArray;
			colorFilterArray = "yes";
		    }
		    // override frame debayer flag if we defined so
		    if (CalibrationPanel.debayerEnabled) {
			colorFilterArray = "yes";
			debayerPattern = CalibrationPanel.debayerPattern;
			// A configured pattern equal to cfaPatternsWithSupported[0] is passed on as RGGB.
			if (debayerPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
			    debayerPattern = "RGGB";
			}
		    }
		    rMap = (String[]) masterBiasData[j][9];
		    rMdMap = (String[]) masterBiasData[j][10];
		    imageWidth = (Integer) masterBiasData[j][11];
		    imageHeight = (Integer) masterBiasData[j][12];
		}
	    }

	    // The map arrays are joined with underscores, so {"a","b"} becomes "a_b". Together with a
	    // mod map "c", mapString becomes "-a_b-c". It is used in the file name and passed to the
	    // IntegrationTask.
	    String map = null;
	    if (rMap != null) {
		for (int mm = 0; mm < rMap.length; mm++) {
		    if (mm == 0) {
			map = rMap[mm];
			continue;
		    }
		    map = map + "_" + rMap[mm];
		}
	    }
	    String modMap = null;
	    if (rMdMap != null) {
		for (int mm = 0; mm < rMdMap.length; mm++) {
		    if (mm == 0) {
			modMap = rMdMap[mm];
			continue;
		    }
		    modMap = modMap + "_" + rMdMap[mm];
		}
	    }

	    String mapString = "";
	    if (map == null && modMap == null) {
		// no rejection maps are defined, do nothing
	    } else if (map != null && modMap == null) {
		// RejectionMap is defined, add to string
		mapString = "-" + map;
	    } else if (map == null && modMap != null) {
		// rejection modification map is defined, add to string
		mapString = "-" + modMap;
	    } else if (map != null && modMap != null) {
		// rejection and modification maps are defined, add both
		mapString = "-" + map + "-" + modMap;
	    }

	    String xLength = Integer.toString(imageWidth);
	    String yLength = Integer.toString(imageHeight);
	    String imgSize = xLength + "x" + yLength;

	    iso = RoundingUtil.roundToPrecision(iso);

	    final String message_1
		    = "2) CALIBRATE: creating MasterBias, ISO/gain: "
		    + iso
		    + " DIM: " + imgSize
		    + mapString;
	    IntegrationPanel.progressMonitor.setStatus(message_1);
	    ConsolePanel.writeLine(message_1);
	    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message_1, null, 0, 0);
	    note_1 = null;

	    // determine algorithm and rejection levels
	    // create an array with files to stack and stack the master biases
	    final Integer numberOfImages = frameCounter;

	    if (numberOfImages < 1) {
		// no frames in this group
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
			"Please supply more than 0 frame for stacking",
			"We will not stack zero frame...",
			JOptionPane.WARNING_MESSAGE);
	    } else {
		// auto configure stackMode, algorithm choice and rejection
		// based on the number of frames to be stacked
		configureForFrameCount(numberOfImages);

		// one loader per frame in this group
		final FrameLoader[] biasFrames
			= new FrameLoader[numberOfImages];

		// fill the inputfiles of the integrator container
		int fileCountIP = 0;
		for (int k = 0; k < masterBiasData.length; k++) {
		    if (((Integer) masterBiasData[k][4]) == i) {
			if (isCancelled()) {
			    return null;
			}

			final String idString = (String) masterBiasData[k][8];
			// fileCountIP reaches exactly numberOfImages, because this loop uses the same group
			// test that produced frameCounter.
			biasFrames[fileCountIP]
				= new FrameLoader(idString,
					"rawLinearImage",
					false,
					(File) masterBiasData[k][1],
					1d,
					1d,
					1d,
					false,
					CalibrationPanel.demosaicAlgorithm,
					debayerPattern,
					CalibrationPanel.debayerEnabled,
					false,
					false,
					null, null, false,
					null, null, false,
					null, null, false,
					null, null, false,
					null, 0, CalibrationPanel.emptyObjectArray,
					CalibrationPanel.normalizeMethod,
					CalibrationPanel.scaleLightsMethod,
					false,
					false,
					false,
					1d,
					1d,
					null,
					false,
					MainWindow.noBlurString,
					null, null, null, "getComposition",
					false, 0d,
					AstroPixelProcessor.frameTypes[3],
					false, null, false,
					AstroPixelProcessor.defaultLoaderSetting,
					AstroPixelProcessor.defaultLoaderSetting,
					false,
					1d, false, 1d, false, 1d, false);
			fileCountIP += 1;
		    }
		}

		final int files = biasFrames.length;

		// integration task for this group
		IntegrationTask task_1
			= new IntegrationTask(biasFrames,
				false,
				null,
				stackMode,
				CalibrationPanel.pixelCorrectionEnabled,
				lowRejection,
				highRejection,
				false,
				"none",
				AstroPixelProcessor.frameTypes[3],
				algorithmName,
				AstroPixelProcessor.integrationModes[0],
				null,
				false,
				useRejectionMap,
				false,
				false,
				false,
				-1,
				null,
				0,
				mapString,
				false,
				null,
				false,
				null,
				0d
		);

		// run the integration and track its progress, scaled to
		// this group's share of the work
		Future future_1;
		future_1 = AstroPixelProcessor.secondaryExecutor.submit(task_1);

		CalibrationPanel.lightWeight = 0;
		double diskSpaceRequired = 0;
		// The space check runs once, on the first pass after the task reports processed. Setting
		// showProgress to true in the else branch keeps it from repeating. For example, 0.05 GB
		// per frame times 100 files is 5 GB, which is over 4 and triggers the FAT32 stop.
		while (!future_1.isDone()) {
		    if (task_1.processed && !task_1.showProgress) {
			diskSpaceRequired = task_1.getByteSizeGb() * files;
			try {
			    if (diskSpaceRequired > 4.0
				    && Objects.equals(FileSystemUtil.getFileStoreType(MainWindow.workDirectory), "FAT32")) {

				new MessageDialog(
					"Working directory uses FAT32 filesystem",
					"\nThe working directory is located "
					+ "on a FAT32 filesystem.\n\n"
					+ "Please be aware that APP needs the possibility for each\n"
					+ "file to be over 4GB, a FAT32 filesystem does not provide\n"
					+ "this.\n\n"
					+ "Please change the working directory to a different filesystem.\n"
					+ "Due to this, the stacking process will now be cancelled.\n\n")
					.show();
				task_1.setCancelled(true);
				task_1 = null;
				cancel(true);
				return null;
			    }
			} catch (IOException ex) {
			    // If the filesystem type cannot be read, the FAT32 check is skipped and stacking
			    // continues.
			    logger.warning("FileSystemType could not be determined, I/O error.");
			}

			double numberOfPixelsSum = 0;
			if (useRejectionMap) {
			    numberOfPixelsSum
				    = task_1.getPixelCountGb() * files;
			}

			CalibrationPanel.lightWeight = diskSpaceRequired
				+ numberOfPixelsSum;

			// A 2 GB margin is kept. With 10 GB free and 8.5 GB needed, 8 < 8.5, so the run is
			// cancelled.
			if (AstroPixelProcessor.freeSpaceGb - 2 < CalibrationPanel.lightWeight) {

			    task_1.setCancelled(true);

			    final JTextArea textarea = new JTextArea();
			    textarea.setEditable(false);
			    textarea.setFont(AstroPixelProcessor.textFont);
			    textarea.setBackground(Color.DARK_GRAY);
			    textarea.setForeground(new Color(204, 255, 255));
			    textarea.append(System.lineSeparator());
			    textarea.append(
				    "There isn't enough free space on this harddisk partition");
			    textarea.append(System.lineSeparator());
			    textarea.append(
				    "for APP to perform it's task.");
			    textarea.append(System.lineSeparator() + System.lineSeparator());
			    textarea.append(
				    "Please make room on your harddrive or");
			    textarea.append(System.lineSeparator() + System.lineSeparator());
			    textarea.append(
				    "choose another harddisk partition with enough free space");
			    textarea.append(System.lineSeparator() + System.lineSeparator());
			    textarea.append("                      "
				    + "free space left in GBs: "
				    + AstroPixelProcessor.sizeFormat.format(AstroPixelProcessor.freeSpaceGb));
			    textarea.append(System.lineSeparator());
			    textarea.append("harddisk space required "
				    + "for this task in GBs: "
				    + AstroPixelProcessor.sizeFormat.format(CalibrationPanel.lightWeight));
			    textarea.append(System.lineSeparator() + System.lineSeparator());

			    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
				    textarea,
				    "Not enough free harddisk space",
				    JOptionPane.WARNING_MESSAGE,
				    AstroPixelProcessor.dialogIcon);

			    cancel(true);
			} else {
			    task_1.showProgress = true;
			    SwingUtilities.invokeLater(
				    new StackSpaceNoticeUpdater(
					    MasterBiasCreator.this));
			}
		    }

		    // update progress, the integration covers 80% of this
		    // group's share after the first 10%
		    progress = (int) (90 *
			    ((((task_1.progressListener.getProgress() * scale
			    + (i - 1.0) * scale * 100)
			    * 0.8
			    + 10.0) / 100.0 * CalibrationPanel.progressStep)
			    + ((CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep)));
		    if (progress != lastStep) {
			if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
			    lastStep = progress;
			    setProgress(Math.min(progress, 100));
			}
		    }

		    try {
			// nod the CPU
			Thread.sleep(1);
		    } catch (InterruptedException ignore) {
		    }

		    // The free space is read again on every pass, and the run is cancelled once it falls
		    // below 2 GB.
		    if (AstroPixelProcessor.freeSpaceGb - 2 < 0) {

			task_1.setCancelled(true);

			final JTextArea textarea = new JTextArea();
			textarea.setEditable(false);
			textarea.setFont(AstroPixelProcessor.textFont);
			textarea.setBackground(Color.DARK_GRAY);
			textarea.setForeground(new Color(204, 255, 255));
			textarea.append(System.lineSeparator());
			textarea.append(
				"There isn't enough free space on this harddisk partition");
			textarea.append(System.lineSeparator());
			textarea.append(
				"for APP to perform it's task.");
			textarea.append(System.lineSeparator() + System.lineSeparator());
			textarea.append(
				"Please make room on your harddrive or");
			textarea.append(System.lineSeparator() + System.lineSeparator());
			textarea.append(
				"choose another harddisk partition with enough free space");
			textarea.append(System.lineSeparator() + System.lineSeparator());
			textarea.append("                      "
				+ "free space left in GBs: "
				+ AstroPixelProcessor.sizeFormat.format(AstroPixelProcessor.freeSpaceGb));
			textarea.append(System.lineSeparator());
			textarea.append("harddisk space required "
				+ "for this task in GBs: "
				+ AstroPixelProcessor.sizeFormat.format(CalibrationPanel.lightWeight));
			textarea.append(System.lineSeparator() + System.lineSeparator());

			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
				textarea,
				"Not enough free harddisk space",
				JOptionPane.WARNING_MESSAGE,
				AstroPixelProcessor.dialogIcon);

			cancel(true);
		    }

		    // A cancel from the progress monitor becomes a cancel of this worker, so the check
		    // below ends the loop.
		    if (IntegrationPanel.progressMonitor.isCancelled()) {
			cancel(true);
		    }

		    // done with the task
		    if (isCancelled()) {
			task_1.setCancelled(true);
			return null;
		    }
		}

		if (isCancelled()) {
		    return null;
		}

		// get results
		try {
		    // Any failure to get the result cancels this worker. A null result does the same, so
		    // the check after it returns.
		    stackedBiasArray = (Object[]) future_1.get();
		} catch (InterruptedException | CancellationException ignore) {
		    cancel(true);
		} catch (ExecutionException e1) {
		    // unexpected error, no MasterBias will be created
		    ModuleErrorDialog.showModuleError(e1,
			    "Integrator");
		    cancel(true);
		}

		if (stackedBiasArray == null) {
		    cancel(true);
		}

		if (isCancelled()) {
		    return null;
		}

		// analyze our achieved results
		final String message_3
			= "2) CALIBRATE: analysing MasterBias...";
		ConsolePanel.writeLine(message_3);
		IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message_3, null, 0, 0);
		note_1 = null;

		final ChannelStatisticsWorker analyser
			= new ChannelStatisticsWorker(stackedBiasArray,
				colorFilterArray, //is it a CFA image
				debayerPattern //what pattern does it have
			);
		AstroPixelProcessor.secondaryExecutor.submit(analyser);
		while (!analyser.isDone()) {
		    try {
			// nod the CPU
			Thread.sleep(1);
		    } catch (InterruptedException ignore) {
		    }

		    if (IntegrationPanel.progressMonitor.isCancelled()) {
			cancel(true);
		    }

		    if (isCancelled()) {
			analyser.cancel(true);
			return null;
		    }
		}

		Object[][] masterBiasStatistics = null;
		try {
		    masterBiasStatistics = (Object[][]) analyser.get();
		} catch (InterruptedException ignore) {
		    cancel(true);
		} catch (ExecutionException e1) {
		    ModuleErrorDialog.showModuleError(e1,
			    "MasterBiasDarkFrameAnalyser");
		    cancel(true);
		} catch (CancellationException ignore) {
		    cancel(true);
		}

		if (masterBiasStatistics == null) {
		    cancel(true);
		}

		if (isCancelled()) {
		    return null;
		}

		masterBiasStatistics[0][5] = numberOfImages;

		// round exposure time to six decimals
		expTime = Math.round(expTime * 1e6) / 1e6;

		// Example: gain 100.0, exposure 0.001, size 4000x3000 and map "-a" give
		// "MB-IG_100.0-E_0.001s-<timestamp>-4000x3000-a". The gain is a double, so it always
		// prints a decimal part.
		final String filenameString = "MB-IG_"
			+ iso
			+ "-E_" + expTime + "s-"
			+ timestamp + "-"
			+ imgSize + mapString;

		// fresh int[4] in slot 15 before saving
		stackedBiasArray[15] = new int[4];

		String message = "2) CALIBRATE: saving MasterBias "
			+ filenameString;
		ConsolePanel.writeLine(message);
		IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

		final int svft = 72;
		final boolean higherBitDepth = true;

		// save the master bias as FITS file
		final ImageSaverWorker saver_2
			= new ImageSaverWorker(
				false,
				false,
				false,
				outputDirectory,
				false,
				filenameString,
				false,
				"FITS",
				false,
				null,
				false,
				0,
				false,
				null,
				false,
				svft,
				higherBitDepth,
				stackedBiasArray,
				AstroPixelProcessor.frameTypes[9],
				colorFilterArray,
				debayerPattern,
				null,
				iso, //its ISO/gain
				timestamp,
				expTime, //its exposure time
				null,
				null,
				null,
				null,
				null,
				null,
				masterBiasStatistics,
				null,
				null,
				null,
				null,
				null,
				rMap, //its rejection maps
				rMdMap, //its rejection modification maps
				headerSlots, //its MasterBias setting
				false,
				false,
				null
		);

		// Each saver listens to its own events and is removed again once its result has been read.
		saver_2.addPropertyChangeListener(saver_2);

		AstroPixelProcessor.secondaryExecutor.submit(saver_2);
		while (!saver_2.isDone()) {
		    try {
			// nod the CPU
			Thread.sleep(1);
		    } catch (InterruptedException ignore) {
		    }

		    if (IntegrationPanel.progressMonitor.isCancelled()) {
			cancel(true);
		    }

		    if (isCancelled()) {
			saver_2.cancel(true);
			return null;
		    }
		}
		// Cleared once the master is saved. The rejection map save passes null for these settings,
		// and the next group rebuilds them.
		headerSlots = null;
		try {
		    // Layout per group: slot 0 is the saved master, 1 its rejection maps, 2 its
		    // modification maps, and 3 the saved rejection map. Slot 3 stays null when no map is
		    // saved, and done() relies on that null.
		    resultsSet[(i - 1) * 4 + 0] = saver_2.get();
		    resultsSet[(i - 1) * 4 + 1] = rMap;
		    resultsSet[(i - 1) * 4 + 2] = rMdMap;
		} catch (InterruptedException ignore) {
		    cancel(true);
		} catch (ExecutionException e1) {
		    ModuleErrorDialog.showModuleError(e1,
			    "GeneralImageSaver");
		    cancel(true);
		} catch (CancellationException ignore) {
		    cancel(true);
		}

		// release image from memory
		saver_2.clearResults();
		saver_2.removePropertyChangeListener(saver_2);

		if (isCancelled()) {
		    return null;
		}

		if (useRejectionMap) {
		    // save the rejection map of this group as well
		    String filenameString_map
			    = filenameString
			    + "-" + "rm";

		    // Slot 1 is replaced only after the master file has been written, so the master save
		    // sees the stacked image.
		    stackedBiasArray[1] = null;
		    stackedBiasArray[1] = ImageFactory.createByteImage();

		    message = "2) CALIBRATE: saving MasterBias RejectionMap "
			    + filenameString_map;

		    ConsolePanel.writeLine(message);
		    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
		    note_1 = null;

		    // fresh int[4] in slot 15 before saving
		    stackedBiasArray[15] = new int[4];

		    final ImageSaverWorker saver_3
			    = new ImageSaverWorker(
				    false,
				    false,
				    false,
				    outputDirectory,
				    false,
				    filenameString_map,
				    false,
				    "FITS",
				    false,
				    null,
				    false,
				    0,
				    false,
				    null,
				    false,
				    svft,
				    higherBitDepth,
				    stackedBiasArray,
				    AstroPixelProcessor.frameTypes[13],
				    "no", //no CFA
				    "", //no CFA
				    null,
				    iso, //its ISO/gain
				    timestamp,
				    expTime, //its exposure time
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
				    rMap, //its rejection maps
				    rMdMap, //its rejection modification maps
				    null,
				    false,
				    false,
				    null
			    );

		    saver_3.addPropertyChangeListener(saver_3);

		    AstroPixelProcessor.secondaryExecutor.submit(saver_3);

		    while (!saver_3.isDone()) {
			try {
			    // nod the CPU
			    Thread.sleep(1);
			} catch (InterruptedException ignore) {
			}

			if (IntegrationPanel.progressMonitor.isCancelled()) {
			    cancel(true);
			}

			if (isCancelled()) {
			    saver_3.cancel(true);
			    return null;
			}
		    }

		    try {
			resultsSet[(i - 1) * 4 + 3] = saver_3.get();
		    } catch (InterruptedException ignore) {
			cancel(true);
		    } catch (ExecutionException e1) {
			ModuleErrorDialog.showModuleError(e1,
				"GeneralImageSaver");
			cancel(true);
		    } catch (CancellationException ignore) {
			cancel(true);
		    }
		    saver_3.clearResults();
		    saver_3.removePropertyChangeListener(saver_3);
		    if (isCancelled()) {
			return null;
		    }
		}
		// The stacked image is dropped before the next group is loaded.
		stackedBiasArray = null;
		if (isCancelled()) {
		    return null;
		}
	    }
	}

	// update progress
	final double step_11 = 1.0;
	progress = (int) (90 *
		((step_11 * CalibrationPanel.progressStep)
		+ ((CalibrationPanel.progressCounter - 1.0) * CalibrationPanel.progressStep)));
	if (progress != lastStep) {
	    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
		lastStep = progress;
		setProgress(Math.min(progress, 100));
	    }
	}
	return resultsSet; //holds the results
    }

    /**
     * Runs after createMasterBiases returns. A cancel, interrupt or error cancels all calibration
     * tasks and restores the tab. A null result adds nothing but does not cancel. On every path
     * the finish message is written, and darkEnabled is set true.
     */
    @Override
    public void done() {
	Object[] results = null;
	try {
	    results = (Object[]) get();
	    if (results != null) {
		// Four slots per group, so this is the group count.
		final int fileLength = results.length / 4;
		for (int i = 0; i < fileLength; i++) {
		    final File[] savedMasterBiasArray = new File[1];
		    savedMasterBiasArray[0] = (File) results[i * 4 + 0];
		    String[] rMap = null;
		    if (results[i * 4 + 1] != null) {
			rMap = (String[]) results[i * 4 + 1];
		    }
		    String[] rMdMap = null;
		    if (results[i * 4 + 2] != null) {
			rMdMap = (String[]) results[i * 4 + 2];
		    }

		    // add the saved master bias to the frame list
		    final FrameListUpdater filelistUpd_4
			    = new FrameListUpdater(
				    false,
				    savedMasterBiasArray,
				    AstroPixelProcessor.frameTypes[9],
				    false,
				    false,
				    false,
				    false,
				    rMap,
				    rMdMap,
				    false);
		    filelistUpd_4.addPropertyChangeListener(filelistUpd_4);
		    AstroPixelProcessor.primaryExecutor.submit(filelistUpd_4);

		    // add the saved rejection map too, if there is one
		    if (results[i * 4 + 3] != null) {
			final File[] savedMasterBiasArray_2 = new File[1];
			savedMasterBiasArray_2[0] = (File) results[i * 4 + 3];

			final FrameListUpdater filelistUpd_5
				= new FrameListUpdater(
					false,
					savedMasterBiasArray_2,
					AstroPixelProcessor.frameTypes[13],
					false,
					false,
					false,
					false,
					rMap,
					rMdMap,
					false);

			filelistUpd_5.addPropertyChangeListener(filelistUpd_5);
			AstroPixelProcessor.primaryExecutor.submit(filelistUpd_5);
		    }
		}
	    }
	} catch (InterruptedException e) {
	    CalibrationPanel.darkEnabled = true;
	    CalibrationPanel.cancelAllTasks();
	    MainWindow.setStatus(
		    "2) CALIBRATE");
	} catch (ExecutionException e1) {
	    // unexpected error happened do not perform any update
	    CalibrationPanel.darkEnabled = true;
	    CalibrationPanel.cancelAllTasks();
	    ModuleErrorDialog.showModuleError(e1,
		    "CreateMasterBiasTask");
	    MainWindow.setStatus(
		    "2) CALIBRATE");
	} catch (CancellationException ignore) {
	    CalibrationPanel.darkEnabled = true;
	    CalibrationPanel.cancelAllTasks();
	    MainWindow.setStatus(
		    "2) CALIBRATE");
	}
	final String message_15 = "2) CALIBRATE: MasterBias creation is finished";
	ConsolePanel.writeLine(message_15);
	if (IntegrationPanel.progressMonitor != null) {
	    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message_15, null, 0, 0);
	}
	String note_5 = null;

	// Master creation is marked done only when no flat, pixel correction or flat master task is
	// pending.
	if (CalibrationPanel.flatCorrectionTask == null
		&& CalibrationPanel.pixelCorrectionTask == null
		&& CalibrationPanel.flatMasterTask == null) {
	    CalibrationPanel.masterCreationDone = true;
	}

	CalibrationPanel.darkEnabled = true;
    }

    /**
     * Runs on the worker thread, and its return value is what get() in done() receives.
     */
    @Override
    protected Object doInBackground() {
	// do the actual work
	return createMasterBiases();
    }
}
