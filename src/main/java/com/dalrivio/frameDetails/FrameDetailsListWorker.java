/*
 * Rebuilds the frame list table in the background and publishes it on the Swing event thread. The
 * constructor takes the shared MainWindow tables into fields. constructFrameList then sorts the
 * frame rows by the chosen option, refills each per-type File array in MainWindow, renumbers every
 * label and appends mark, calibration and analysis tags. Before returning, it realigns the five
 * side tables so that row r of each describes the file in frame row r. done() stores the six
 * tables only when FrameListUpdater.tableVersion still matches the value taken at construction,
 * then locates the selected rows, restarts the stacking worker and reopens the
 * FrameListPanel.enabled gate.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.deepSky.LightsToStackWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.starAnalysis.PairStats;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The background result is the six-element array built at the end of constructFrameList, and
 * progress is reported through setProgress. Every field below is read and rewritten only by the
 * background run until done() hands the results to MainWindow.
 */
class FrameDetailsListWorker extends SwingWorker<Object[], Integer>
{
    /**
     * Taken when the worker is constructed. done() compares it with the live
     * FrameListUpdater.tableVersion and publishes the tables only when the two are still equal.
     */
    final int tableVersion = FrameListUpdater.tableVersion;
    /**
     * A field initializer runs before the constructor body, so this table is taken from
     * MainWindow.frameTable at construction time. Each row keeps its label String in column 1 and
     * its File in column 2. The background run replaces it with the sorted, renumbered and tagged
     * rows.
     */
    Object[][] frameRows       = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
    /**
     * Rows keyed by the File in column 0. Columns 1, 3, 5 and 7 hold Files that the label step
     * looks up among master rows, and column 9 holds the flag that adds "_SCALE". After the sync
     * step it has exactly 11 columns per frame row.
     */
    Object[][] calibrationFrames      = null;
    /**
     * Three tables held in slots 0, 1 and 2. Slots 0 and 1 are keyed by the File in column 1 and
     * slot 2 by the File in column 4. The sort options index them by row number, so they must stay
     * row-aligned with frameRows.
     */
    Object[] normalizationData        = null;
    /**
     * One row per analysed frame, keyed by the File in column 7. The sort options read column 0 as
     * an Integer, column 1 as a Float and column 2 as a float[]. Column 8 holds a Boolean that the
     * sync step copies into rows it creates.
     */
    Object[][] starAnalysisData       = null;
    /**
     * For each frame, a 2D array whose row 0 carries the File in column 3. The sort options read
     * column 5 as a String, column 12 as a Double, column 13 as a double[] and column 14 as an
     * Integer. Rows created by the sync step have 16 columns.
     */
    Object[][][] registrationData      = null;
    /**
     * Rows of file, String[] and String[]. The two string arrays are appended to a frame's label,
     * and the sync step keeps exactly these three columns for every frame row.
     */
    Object[][] fileMarks              = null;
    /** Each frame type by the order in which its first row appears; the column sorts keep the types' regions in it. */
    final Map<String, Integer> typeOrder = new HashMap<>();
    /**
     * Supplies the request flags read below, such as skipWait, forceReload, selectCurrent,
     * selectedName, sortDirection and compact. It also supplies the progressMonitor that done()
     * closes and then sets to null, so the monitor serves one worker run only.
     */
    final FrameListPanel request;
    
    /**
     * Runs on the thread that creates the worker. Every shared table is taken here, so later
     * changes to MainWindow's fields do not reach this run.
     */
    FrameDetailsListWorker(FrameListPanel panel)
    {
        super();
        this.request = panel;
        
        // Each table is taken only when MainWindow holds one. A null field makes the matching
        // label, sort and sync steps below skip that table.
        if (MainWindow.lightCalibrationDetails != null)
        {
            this.calibrationFrames = MatrixUtils2.copyObjectArray2D(MainWindow.lightCalibrationDetails);
        }
         
        this.normalizationData = null;
        if (MainWindow.normalizationResults != null)
        {
            this.normalizationData = MatrixUtils2.copyObjectArray(MainWindow.normalizationResults);
        }
          
        this.starAnalysisData = null;
        if (MainWindow.starResults != null)
        {
            this.starAnalysisData = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
        }
         
        this.registrationData = null;
        if (MainWindow.registrationTarget != null)
        {
            // The registration table is three levels deep, with one 2D block per frame, and so
            // uses the 3D copy.
            this.registrationData = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
        }

        this.fileMarks = null;
        if (MainWindow.secondaryRows != null)
        {
            // fileMarks drives both the mark-based sort and the label suffixes. When it is null
            // here, the sync step later builds a fresh table that holds one bare row per frame.
            fileMarks = MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);
        }
        
    }  

    /**
     * SwingWorker calls this on a worker thread. A null return comes from the cancel and interrupt
     * paths in constructFrameList.
     */
    @Override
    protected Object[] doInBackground() 
    {
       // The whole background job lives in constructFrameList. done() later reads the returned
       // array through get().
       return this.constructFrameList();
    }

    /**
     * Test-and-set of the FrameListPanel.enabled flag under the FrameListPanel.class monitor.
     * Exactly one caller sees true and clears the flag, and everyone else keeps polling until
     * done() of the holder sets it back to true under the same lock.
     */
    private static boolean claimGate()
    {
        // The lock must be FrameListPanel.class, because done() reopens the gate inside a block on
        // that same monitor.
        synchronized (FrameListPanel.class)
        {
            if (!FrameListPanel.enabled)
            {
                return false;
            }
            FrameListPanel.enabled = false;
            return true;
        }
    }
    //
    //************* WORK METHODS *****************
    //
    protected Object[] constructFrameList() 
    {
        // SwingWorker.setProgress rejects values outside 0 to 100, and each call in this method
        // caps its value at 100 with Math.min. The value passed here is 1.
        setProgress(Math.min(1, 100));
        
        // When skipWait is set, the gate is not claimed, and this run may overlap another worker
        // that holds it.
        if (!this.request.skipWait) //wait for the shared flag unless told not to
        {
            // Polls the gate until claimGate wins it. Without this wait, two workers could rebuild
            // the same MainWindow arrays at the same time.
            while (!claimGate())
            {
                try
                {
                    // A one-millisecond pause between attempts keeps the loop from spinning at
                    // full speed.
                    Thread.sleep(1L);
                }
                catch (InterruptedException ie)
                {           
                    // An interrupt during the wait ends the run with a null result, and the gate
                    // is not taken.
                    return null;
                }
            }
            FrameListPanel.enabled = false;
        }
        
        // Resets the monitor's layout before the first console line of this run.
        this.request.progressMonitor.refreshLayout(false);  
        
        // The same status line goes to the progress monitor here and to the shared ConsolePanel on
        // the next line.
        this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: starting...", null, 0, 0);
        
        ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: starting...");

        //********** If cancelled, do not run **********************************
        if (this.request.progressMonitor.isCancelled())
        {
            // A cancel pressed on the progress monitor is turned into a cancel of this worker.
            // cancel(true) marks the worker cancelled and interrupts its thread, and the
            // isCancelled check below then returns. The same two-step check recurs throughout this
            // method.
            cancel(true);
        }
        
        // A cancelled worker makes get() in done() throw CancellationException, so the null
        // returned here is never published.
        if (  isCancelled()  ) 
        {
            //if cancelled by worker manager, return.
            return null;
        }
        
        setProgress(Math.min(2, 100)); 
        
              
        // When forceReload is set, MainWindow re-splits its frames by type before the list is
        // built.
        if (this.request.forceReload)
        {
            this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: fixing file arrays...", null, 0, 0);
            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: fixing file arrays...");
            // frameRows was already taken at construction, so the rows this worker sorts are the
            // ones held before this call.
            MainWindow.splitFramesByType();
        }
        
        // Progress jumps to 25 once the optional reload is done. The sort and regrouping steps
        // below take it to 50 and then 75.
        setProgress(Math.min(25, 100)); 
        
        //********** If cancelled, do not run **********************************
        if (this.request.progressMonitor.isCancelled())
        {
            cancel(true);
        }
        
        if (  isCancelled()  ) 
        {
            //if cancelled by worker manager, return.
            return null;
        }
        
        // Sorting and refilling the per-type MainWindow arrays happen only when selectCurrent is
        // set. Otherwise the rows keep their order, and the renumbering below uses the type counts
        // already in MainWindow.
        if ( this.frameRows != null && this.request.selectCurrent)
        {
            this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: sorting frames...", null, 0, 0);
            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: sorting frames...");
            
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                cancel(true);
            }
            
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            else 
            {
                // Records each frame type in the order its first row appears. For example, rows of
                // types L, D, L, F give L=0, D=1, F=2. putIfAbsent keeps each type's first
                // position.
                for (Object[] w : this.frameRows) typeOrder.putIfAbsent(MainWindow.frameTypeOf((String) w[1]), typeOrder.size());
                //**** Sort file details
                if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[0]))
                {
                    // Arrays.sort on an object array is a stable merge sort, so rows the
                    // comparator ranks equal keep their current order. The five comparators in
                    // this chain receive the worker itself. When selectedName matches none of the
                    // sortOptions, the rows are left as they are.
                    Arrays.sort(this.frameRows, 
                            new SortByFileName(this)
                    );
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[1]))
                {
                    Arrays.sort(this.frameRows, 
                            new FileComparator(this)
                    );
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[2]))
                {
                    Arrays.sort(this.frameRows, 
                            new DoubleColumn3Comparator(this)
                    );
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[3]))
                {
                     Arrays.sort(this.frameRows, 
                           new DoubleColumn4Comparator(this)
                     );
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[4]))
                {
                    Arrays.sort(this.frameRows, 
                           new StringColumn5Comparator(this)                            
                   );
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[5]))
                {
                    //sort key per row: column 0 = row index, column 1 = value to sort by
                    int[][] sortData = new int[this.frameRows.length][2];
                    
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        // The sort keys below rely on the " STAR", " REG" and " NORM" tags this
                        // worker appended to the labels on its previous run. A label without them
                        // sends the row to a placeholder branch, as a " STAR" tag does while the star results are cleared.
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            // The null check on starAnalysisData sends every row to the
                            // missing-data key when the star table is absent, even if its label
                            // still carries " STAR".
                            if (this.starAnalysisData != null && ( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (this.registrationData[i][0][14].getClass() == Integer.class)
                                    {
                                        // The key is read from column 14 of the first row of the
                                        // frame's registration block. Index i is valid only
                                        // because the sync step at the end of the previous run
                                        // aligned registrationData with frameRows row by row.
                                        sortData[i][1] = (Integer) this.registrationData[i][0][14];
                                    }
                                    else
                                    {
                                        //registration value missing, place it by the sort direction
                                        if (this.request.sortDirection == 1)
                                        {
                                            // A missing value becomes -1, below any non-negative
                                            // count, or Integer.MAX_VALUE, above every int. This
                                            // places rows without data at one extreme, and the
                                            // extreme swaps when sortDirection swaps.
                                            sortData[i][1] = -1;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Integer.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    //we only have star analysis data
                                    if (this.starAnalysisData[i][0].getClass() == Integer.class)
                                    {
                                        // Column 0 of the star row is used when the frame is
                                        // tagged " STAR" but not " REG". It must hold an Integer
                                        // to be used, and any other class takes the missing-data
                                        // key.
                                        sortData[i][1] = (Integer) this.starAnalysisData[i][0];
                                    }
                                    else
                                    {
                                        //star analysis value missing, place it by the sort direction
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Integer.MAX_VALUE;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    // A light frame without a " STAR" tag gets the same extreme
                                    // key as a frame whose value is missing.
                                    sortData[i][1] = -1;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = Integer.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                // Rows that are not light frames share the light rows' extreme
                                // key, so they gather at the same end as light rows without data.
                                sortData[i][0] = i;
                                sortData[i][1] = -1;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Integer.MAX_VALUE;
                            }
                        }
                    }//end field loop
                     
                    // Sorts the (index, key) pairs. The row order is then rebuilt from column 0 of
                    // each pair.
                    Arrays.sort(sortData, new IntArrayComparator(this));
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        // columnIndex is the source row, read from column 0 of the sorted pair.
                        // For example, sorted pairs (2,5),(0,9),(1,12) put old row 2 first, then
                        // old rows 0 and 1.
                        int columnIndex = sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            // Only the first frameListColumns.length cells of each source row are
                            // carried over. The new rows refer to the same cell objects, so labels
                            // and File instances are shared with the old rows rather than
                            // duplicated.
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    // frameRows now points to the reordered rows. The regrouping below and the
                    // label steps work on this order.
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[6]))
                {
                    // Key for the sortOptions[6] choice: a sum over the double[] in column 0 of
                    // normalizationData slot 2, taken at the frame's row index. The key is used
                    // only for light rows tagged " STAR", " REG" and " NORM".
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (( (String) this.frameRows[i][1]).contains(" NORM"))
                                    {
                                        //we have a normalized frame
                                        double[] normData = (double[]) ((Object[][]) this.normalizationData[2])[i][0];
                                       
                                        // The loop runs once per element. An empty array sums to
                                        // 0.0.
                                        final int dataLength = normData.length;
                                        
                                        //sum, zero values count as the largest value
                                        double sumGoodLeft = 0.0;
                                        for (int s = 0; s < dataLength; s++)
                                        {
                                            // A zero element adds Double.MAX_VALUE. For example,
                                            // {0.5, 0.0, 1.5} sums to about 1.8e308, and two zeros
                                            // overflow to positive infinity, so any row with a
                                            // zero ranks past every row without one.
                                            if (normData[s] == 0.0)
                                            {
                                                sumGoodLeft += Double.MAX_VALUE;
                                            }
                                            else
                                            {
                                                sumGoodLeft += normData[s];
                                            }
                                        }
                                        // The key is boxed as a Double in an Object array, and
                                        // ValueComparator receives the pairs as Object.
                                        sortData[i][1] = sumGoodLeft;
                                        normData = null;
                                        sumGoodLeft = 0;
                                    }
                                    else
                                    {
                                        //we do not have normalization data
                                        if (this.request.sortDirection == 1)
                                        {
                                            // Here direction 1 maps a missing value to
                                            // Double.MAX_VALUE and -1 maps it to -1.0, the reverse
                                            // of the sortOptions[5] choice, so rows without data
                                            // land at the opposite extreme for the same
                                            // sortDirection.
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if (this.request.sortDirection == 1)
                                    {
                                        sortData[i][1] = Double.MAX_VALUE;
                                    }
                                    else if (this.request.sortDirection == -1)
                                    {
                                        sortData[i][1] = -1.0;
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                // Non-light rows take the same extreme key as light rows without
                                // normalization data.
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                        }
                    }//end field loop
                     
                    // ValueComparator orders the Double keys stored in column 1 of each pair.
                    Arrays.sort(sortData, 
                            new ValueComparator(this)                            
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        // column 0 holds a boxed Integer, and the cast unboxes it back to the row
                        // index.
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[7]))
                {
                    // Key for the sortOptions[7] choice: the same zero-as-maximum sum as the
                    // sortOptions[6] choice, taken from column 1 of normalizationData slot 2
                    // instead of column 0.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (( (String) this.frameRows[i][1]).contains(" NORM"))
                                    {
                                        //we have a normalized frame
                                        double[] normData = (double[]) ((Object[][]) this.normalizationData[2])[i][1];
                                        // An empty array sums to 0.0, and each zero element adds
                                        // Double.MAX_VALUE as in the sortOptions[6] choice.
                                        final int dataLength = normData.length;
                                       
                                        //sum, zero values count as the largest value
                                        double sumGoodRight = 0.0;
                                        for (int s = 0; s < dataLength; s++)
                                        {
                                            if (normData[s] == 0.0)
                                            {
                                                sumGoodRight += Double.MAX_VALUE;
                                            }
                                            else
                                            {
                                                sumGoodRight += normData[s];
                                            }
                                        }
                                        // The boxed Double in column 1 is what
                                        // ReverseValueComparator reads.
                                        sortData[i][1] = sumGoodRight;
                                        normData = null;
                                        sumGoodRight = 0;
                                    }
                                    else
                                    {
                                        //we do not have normalization data
                                        if (this.request.sortDirection == 1)
                                        {
                                            // The extremes for missing data follow the
                                            // sortOptions[6] choice: Double.MAX_VALUE for
                                            // direction 1 and -1.0 for direction -1.
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if (this.request.sortDirection == 1)
                                    {
                                        sortData[i][1] = Double.MAX_VALUE;
                                    }
                                    else if (this.request.sortDirection == -1)
                                    {
                                        sortData[i][1] = -1.0;
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                        }
                    }//end field loop
                     
                    // ReverseValueComparator sorts the pairs before the rows are rebuilt from
                    // column 0.
                    Arrays.sort(sortData, new ReverseValueComparator(this) );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[8]))
                {
                    // Key for the sortOptions[8] choice: the sum of the double[] at index 3 of the
                    // Object[] held in column 0 of normalizationData slot 1, at the frame's row
                    // index.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (( (String) this.frameRows[i][1]).contains(" NORM"))
                                    {
                                        //we have a normalized frame
                                        Object[] rawData = (Object[]) ((Object[][]) this.normalizationData[1])[i][0];
                                        // A null entry means the frame has no row in slot 1, and
                                        // it takes the missing-data key below.
                                        if (rawData != null)
                                        {
                                            //we have data
                                            double[] normData = (double[]) rawData[3];
                                            //sum
                                            double sumNormMedians = 0.0;
                                            // Plain sum with no special case for zero. For
                                            // example, {1.2, 0.8, 1.0} gives 3.0.
                                            for (double normData1 : normData)
                                            {
                                                sumNormMedians += normData1;
                                            }
                                            sortData[i][1] = sumNormMedians;
                                            sumNormMedians = 0;
                                        }
                                        else
                                        {
                                            //we do not have normalization data
                                            if (this.request.sortDirection == 1)
                                            {
                                                // The missing-data extremes follow the
                                                // sortOptions[5] choice: -1.0 for direction 1 and
                                                // Double.MAX_VALUE for direction -1.
                                                sortData[i][1] = -1.0;
                                            }
                                            else if (this.request.sortDirection == -1)
                                            {
                                                sortData[i][1] = Double.MAX_VALUE;
                                            }
                                        }
                                        // The next row reads its own entry, so nothing from this
                                        // row carries over.
                                        rawData = null;
                                    }
                                    else
                                    {
                                        //we do not have a normalized star frame
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if (this.request.sortDirection == 1)
                                    {
                                        sortData[i][1] = -1.0;
                                    }
                                    else if (this.request.sortDirection == -1)
                                    {
                                        sortData[i][1] = Double.MAX_VALUE;
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                // Non-light rows share the same extreme as light rows without
                                // data.
                                sortData[i][1] = -1.0;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                        }
                    }//end field loop
                     
                    // SortByNormSum orders the Double sums held in column 1.
                    Arrays.sort(sortData, 
                            new SortByNormSum(this)
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[9]))
                {
                    // Key for the sortOptions[9] choice: the same plain sum as the sortOptions[8]
                    // choice, taken from index 4 of the slot 1 entry instead of index 3. Its
                    // missing-data extremes follow the sortOptions[6] choice.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (( (String) this.frameRows[i][1]).contains(" NORM"))
                                    {
                                        //we have a normalized frame
                                        Object[] rawData = (Object[]) ((Object[][]) this.normalizationData[1])[i][0];
                                        // A null entry takes the missing-data key, which is
                                        // Double.MAX_VALUE for direction 1 in this option.
                                        if (rawData != null)
                                        {
                                            //we have data
                                            double[] normData = (double[]) rawData[4];
                                            
                                            //sum
                                            double sumNormMedians = 0.0;
                                            // For example, {2.0, 3.5} gives 5.5. No element is
                                            // treated specially.
                                            for (double normData1 : normData)
                                            {
                                                sumNormMedians += normData1;
                                            }
                                            sortData[i][1] = sumNormMedians;
                                            sumNormMedians = 0;
                                        }
                                        else
                                        {
                                            //we do not have normalization data
                                            if (this.request.sortDirection == 1)
                                            {
                                                // The direction mapping here is the reverse of the
                                                // sortOptions[8] choice.
                                                sortData[i][1] = Double.MAX_VALUE;
                                            }
                                            else if (this.request.sortDirection == -1)
                                            {
                                                sortData[i][1] = -1.0;
                                            }
                                        }
                                        rawData = null;
                                    }
                                    else
                                    {
                                        //we do not have a normalized star frame
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if (this.request.sortDirection == 1)
                                    {
                                        sortData[i][1] = Double.MAX_VALUE;
                                    }
                                    else if (this.request.sortDirection == -1)
                                    {
                                        sortData[i][1] = -1.0;
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                        }
                    }//end field loop
                     
                    // ScaledValueComparator orders the Double sums held in column 1.
                    Arrays.sort(sortData, 
                           new ScaledValueComparator(this)
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[10]))
                {
                    // Key for the sortOptions[10] choice: the reciprocal of PairStats.average,
                    // computed over a distance array. That array comes from the registration block
                    // for " REG" rows and from the star table for rows tagged " STAR" only.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (this.starAnalysisData != null && ( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if ( this.registrationData[i][0][13].getClass() == double[].class  )
                                    {
                                        // The value is used only when its runtime class is exactly
                                        // double[]. Any other class takes the missing-data key.
                                        double[] distances = (double[]) this.registrationData[i][0][13];
                                       
                                        // Taking the reciprocal reverses the order of the
                                        // averages. For example, an average of 2.5 gives 0.4 and
                                        // an average of 4.0 gives 0.25. A zero average gives
                                        // positive infinity in double division.
                                        sortData[i][1] = 1.0 / PairStats.average(distances);
                                    }
                                    else
                                    {
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if ( this.starAnalysisData[i][2].getClass()  == float[].class)
                                    {
                                        // Frames that are star-analysed but unregistered keep
                                        // their distances as float[] in column 2 of the star row.
                                        // PairStats has an overload for that type.
                                        float[] distances = (float[]) this.starAnalysisData[i][2];
                                       
                                        // Same reciprocal as for registered frames, so both kinds
                                        // of frame share one scale.
                                        sortData[i][1] = 1.0 / PairStats.average(distances);
                                    }
                                    else
                                    {
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                        }
                    }//end field loop
                      
                    // ReverseIntComparator is given the Double keys stored in column 1.
                    Arrays.sort(sortData, 
                           new ReverseIntComparator(this)
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[11]))
                {
                    // Key for the sortOptions[11] choice: PairStats.normalizedRatio, taken from
                    // the same two distance sources as the sortOptions[10] choice.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (this.starAnalysisData != null && ( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if ( this.registrationData[i][0][13].getClass() == double[].class  )
                                    {
                                         double[] distances = (double[]) this.registrationData[i][0][13];
                                       
                                         // The cast widens the ratio to double, so that every key
                                         // in column 1 is boxed as a Double.
                                         sortData[i][1] = (double) PairStats.normalizedRatio(distances);
                                    }
                                    else
                                    {
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if ( this.starAnalysisData[i][2].getClass()  == float[].class)
                                    {
                                         float[] distances = (float[]) this.starAnalysisData[i][2];
                                       
                                         // Star-only frames pass their float[] distances through
                                         // the same ratio.
                                         sortData[i][1] = (double) PairStats.normalizedRatio(distances);
                                    }
                                    else
                                    {
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                        }
                    }//end field loop
                    
                    // RatioComparator orders the Double keys stored in column 1.
                    Arrays.sort(sortData, 
                           new RatioComparator(this)
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[12]))
                {
                    // Key for the sortOptions[12] choice, taken from one of three sources
                    // depending on the tags. A " NORM" row uses index 0 of the slot 1
                    // normalization entry, a " REG" row uses column 12 of its registration row,
                    // and a " STAR"-only row uses column 1 of its star row.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (this.starAnalysisData != null && ( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if (( (String) this.frameRows[i][1]).contains(" NORM"))
                                    {
                                        //we have a normalized frame
                                        Object[] rawData = (Object[]) ((Object[][]) this.normalizationData[1])[i][0];
                                        if (rawData != null)
                                        {
                                            // The cast from Object to double needs a Double at
                                            // index 0 and unboxes it, and any other class throws
                                            // ClassCastException.
                                            sortData[i][1] = (double) rawData[0];
                                        }
                                        else
                                        {
                                            //we do not have normalization data
                                            if (this.request.sortDirection == 1)
                                            {
                                                sortData[i][1] = -1.0;
                                            }
                                            else if (this.request.sortDirection == -1)
                                            {
                                                sortData[i][1] = Double.MAX_VALUE;
                                            }
                                        }
                                        rawData = null;
                                    }
                                    else
                                    {
                                        //no normalization data, use the registration value
                                        if ( this.registrationData[i][0][12].getClass() == Double.class  )
                                        {
                                             // A " REG" row without a " NORM" tag uses column 12,
                                             // but only when it holds a Double.
                                             sortData[i][1] = (double) this.registrationData[i][0][12];  
                                        }
                                        else
                                        {
                                            if (this.request.sortDirection == 1)
                                            {
                                                sortData[i][1] = -1.0;
                                            }
                                            else if (this.request.sortDirection == -1)
                                            {
                                                sortData[i][1] = Double.MAX_VALUE;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if ( this.starAnalysisData[i][1].getClass() == Float.class)
                                    {
                                         // The Float in column 1 is widened to double, so all keys
                                         // compare on one numeric scale.
                                         sortData[i][1] = (double) ( (Float) this.starAnalysisData[i][1]);
                                    }
                                    else
                                    {
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                        }
                    }//end field loop 
                     
                    // NormalizationValueComparator orders the Double keys stored in column 1.
                    Arrays.sort(sortData, 
                            new NormalizationValueComparator(this) 
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null;  
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }  
                else if (this.request.selectedName.equals(AstroPixelProcessor.sortOptions[13]))
                {
                    // Key for the sortOptions[13] choice: a number parsed from the String in
                    // column 5 of the frame's registration row. Frames without a " REG" tag take
                    // the missing-data key.
                    Object[][] sortData = new Object[this.frameRows.length][2];
                    //fill lists
                    for (int i = 0; i < this.frameRows.length; i++)
                    {
                        if (( (String) this.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0]) )
                        {
                            //we have a light frame
                            sortData[i][0] = i;
                            if (( (String) this.frameRows[i][1]).contains(" STAR"))
                            {
                                //we have star data
                                if (( (String) this.frameRows[i][1]).contains(" REG"))
                                {
                                    //we have a registered frame
                                    if ( this.registrationData[i][0][5].getClass() == String.class  )
                                    {
                                         // Three cases follow. The string "ref" maps to 0.0, a
                                         // string containing " - " is parsed, and anything else
                                         // takes the missing-data key.
                                         String drizzleString = (String) this.registrationData[i][0][5];
                                         // 0.0 sits below every positive parsed value, so under an
                                         // ascending comparator the "ref" row sorts before them.
                                         if (drizzleString.equals("ref"))
                                         {
                                             sortData[i][1] = 0.0; 
                                         }
                                         else if (drizzleString.contains(" - ") )
                                         {
                                             //the value before " - " is the sort value
                                             String[] splitString = drizzleString.split(" - ");
                                             
                                             try
                                             {
                                                 // Commas become dots before parsing. For example,
                                                 // "12,5 - 3" splits into "12,5" and "3", and "12,5"
                                                 // becomes "12.5", which gives the key 12.5.
                                                 double good = Double.parseDouble( splitString[0].replaceAll(",", ".") );
                                                 
                                                 sortData[i][1] = good;
                                             }
                                             catch (NumberFormatException nfe)
                                             {
                                                 if (this.request.sortDirection == 1)
                                                 {
                                                     // Text that does not parse takes the same extreme as
                                                     // a missing value, so one bad string does not stop
                                                     // the sort.
                                                     sortData[i][1] = Double.MAX_VALUE;
                                                 }
                                                 else if (this.request.sortDirection == -1)
                                                 {
                                                     sortData[i][1] = -1.0;
                                                 }
                                             }
                                         }
                                         else
                                         {
                                             if (this.request.sortDirection == 1)
                                             {
                                                 sortData[i][1] = Double.MAX_VALUE;
                                             }
                                             else if (this.request.sortDirection == -1)
                                             {
                                                 sortData[i][1] = -1.0;
                                             }
                                         }
                                         drizzleString = null;
                                    }
                                    else
                                    {
                                        // A column 5 that is not a String takes the missing-data
                                        // key. For this option that is Double.MAX_VALUE for
                                        // direction 1.
                                        if (this.request.sortDirection == 1)
                                        {
                                            sortData[i][1] = Double.MAX_VALUE;
                                        }
                                        else if (this.request.sortDirection == -1)
                                        {
                                            sortData[i][1] = -1.0;
                                        }
                                    }
                                }
                                else
                                {
                                    //we do not have a registered star frame
                                    if (this.request.sortDirection == 1)
                                    {
                                        sortData[i][1] = Double.MAX_VALUE;
                                    }
                                    else if (this.request.sortDirection == -1)
                                    {
                                        sortData[i][1] = -1.0;
                                    }
                                }
                            }
                            else
                            {
                                //we have no star related data
                                if (this.request.sortDirection == 1)
                                {
                                    sortData[i][1] = Double.MAX_VALUE;
                                }
                                else if (this.request.sortDirection == -1)
                                {
                                    sortData[i][1] = -1.0;
                                }
                            }
                        }
                        else
                        {
                            //we do not have a light frame
                            if (this.request.sortDirection == 1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = Double.MAX_VALUE;
                            }
                            else if (this.request.sortDirection == -1)
                            {
                                sortData[i][0] = i;
                                sortData[i][1] = -1.0;
                            }
                        }
                    }//end field loop 
                     
                    // RegistrationValueComparator orders the parsed Double keys stored in column
                    // 1.
                    Arrays.sort(sortData, 
                            new RegistrationValueComparator(this)
                    );
                    
                    //copy the rows in the sorted order
                    Object[][] newFrameArray = new Object[this.frameRows.length][AstroPixelProcessor.frameListColumns.length];
                    for (int i = 0; i < sortData.length; i++)
                    {
                        int columnIndex = (int) sortData[i][0]; 
                        newFrameArray[i] = new Object[AstroPixelProcessor.frameListColumns.length];
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++)
                        {
                            newFrameArray[i][j] = this.frameRows[columnIndex][j];
                        }
                    }
                    
                    //replace the frame rows with the sorted copy
                    this.frameRows = null; 
                    this.frameRows = newFrameArray;
                    
                    sortData = null;
                    newFrameArray = null;
                }
                
            }//end else (not cancelled)
            
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                cancel(true);
            }
            
            // The check after sorting lets a cancel made during a long sort stop the run before
            // any MainWindow array is touched.
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            
            // Progress is 50 here. The regrouping loop below raises it in steps toward 75.
            setProgress(Math.min(50, 100)); 
            
            this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...", null, 0, 0);
            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: Fixing file arrays...");
            
            File f;
           
            // lightFiles counts every row of frameRows, of all types, and so bounds the regrouping
            // loop.
            int lightFiles = this.frameRows.length;
            
            // One list per frame type. Each is filled in sorted row order and then copied into a
            // MainWindow array of exactly its size.
            List<File> listLightFiles = new ArrayList<>();
            List<File> listCalibrationFiles = new ArrayList<>();
            List<File> listBlueFlatFiles = new ArrayList<>();
            List<File> listMasterDark = new ArrayList<>();
            List<File> listMasterDarkFlat = new ArrayList<>();
            List<File> listDrizzleFiles = new ArrayList<>();
            List<File> listGreenFlatFiles = new ArrayList<>();
            List<File> listMasterFlat = new ArrayList<>();
            List<File> listRedFlatFiles = new ArrayList<>();
            List<File> listMasterBias = new ArrayList<>();
            List<File> listBadPixelFiles = new ArrayList<>();
            List<File> listDebayerFiles = new ArrayList<>();
            List<File> listRegistrationFiles = new ArrayList<>();
            List<File> listGroup14Files = new ArrayList<>();
            List<File> listGroup15Files = new ArrayList<>();
            
            // Each entry pairs a File with its frame type string. The entries later become the two
            // rows of MainWindow.summaryRows.
            List<Object[]> listMarks = new ArrayList<>(); //marks list: file and frame type
             
            //repopulate the information
            String lastFrameType = null;
            Object[] markEntry = null;
            for (int i = 0; i < lightFiles; i++)
            {
                //does the user need to stop the panel?
                if (this.request.progressMonitor.isCancelled())
                {
                    // The loop checks for cancel on every row, so a large list can stop midway. At
                    // that point no MainWindow array has been rewritten yet.
                    cancel(true);
                }

                if (  isCancelled()  ) 
                {
                    //if cancelled by worker manager, return.
                    return null;
                }

                // Column 2 of every frame row must hold a File. That File is what the lists, the
                // marks and all later lookups key on.
                f = (File) this.frameRows[i][2];

                markEntry = new Object[2];
                markEntry[0] = f;

                // frameTypeOf reduces the label in column 1 to one of the
                // AstroPixelProcessor.frameTypes strings, which the chain below then matches
                // exactly.
                lastFrameType = MainWindow.frameTypeOf( ( (String) this.frameRows[i][1]).toString() );
                
                // A type that matches no branch, frameTypes[5] among them, adds the file to no
                // list. It still gets a marks entry whose type slot stays null.
                if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[0]) ) // Light
                { 
                    listLightFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[0];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[11]) )
                {
                    listMasterDarkFlat.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[11];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[12]) )
                {
                    listDrizzleFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[12];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[1]) )
                { 
                    listBlueFlatFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[1];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[2]) )
                { 
                    listGreenFlatFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[2];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[3]) )
                { 
                    listRedFlatFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[3];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[4]) )
                { 
                    listDebayerFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[4];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[6]) ) // bad pixel map
                {
                    listBadPixelFiles.add(f);
                    markEntry[1] =  AstroPixelProcessor.frameTypes[6];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[7]) ) // MF
                { 
                    listMasterFlat.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[7];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[8]) ) // MD
                { 
                    listMasterDark.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[8];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[9]) ) // MB
                {
                    listMasterBias.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[9];
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[10]) )
                { 
                    listCalibrationFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[10]; 
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[13]) )
                { 
                    listRegistrationFiles.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[13]; 
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[14]) )
                { 
                    listGroup14Files.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[14]; 
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[15]) )
                { 
                    listGroup15Files.add(f);
                    markEntry[1] = AstroPixelProcessor.frameTypes[15]; 
                }
                
                // Every row adds one entry, so listMarks always has one entry per frame row, in
                // sorted order.
                listMarks.add(markEntry);

                markEntry = null; //set to the side
                
                // Maps this loop onto progress 50 to 75. For example, with 4 rows, i=1 gives
                // 2/4*25+50 = 62.5, which truncates to 62, and the last row gives 75.
                setProgress(Math.min( (int) ((i + 1.0F) / lightFiles * 25.0F + 50.0F), 100) );
            }//end for 
            markEntry = null;
             
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                cancel(true);
            }
            
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            
            // From here on, each list replaces its MainWindow array and count. An empty list sets
            // the array to null and the count to 0, so a type with no rows leaves no leftover
            // array from a previous run.
            if (listLightFiles.size() > 0)
            {
                MainWindow.lightFiles = new File[listLightFiles.size()];
                for (int i = 0; i < MainWindow.lightFiles.length; i++)
                {
                    MainWindow.lightFiles[i] = listLightFiles.get(i);
                }
                MainWindow.lightCount = MainWindow.lightFiles.length;
            }
            else
            {
                MainWindow.lightFiles = null;  
                MainWindow.lightCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[2] fill MainWindow.darkFiles and darkCount. darkCount later picks
            // the number format for those labels.
            if (listGreenFlatFiles.size() > 0)
            {
                MainWindow.darkFiles = new File[listGreenFlatFiles.size()]; 
                for (int i = 0; i < MainWindow.darkFiles.length; i++)
                {
                    MainWindow.darkFiles[i] = listGreenFlatFiles.get(i);
                }
                MainWindow.darkCount = MainWindow.darkFiles.length;
            }
            else
            {
                MainWindow.darkFiles = null;
                MainWindow.darkCount = 0;
            }
            f = null;
            
            setProgress(Math.min(76, 100) );
             
            // Rows of frameTypes[1] fill MainWindow.flatFiles and flatCount.
            if (listBlueFlatFiles.size() > 0)
            {
                MainWindow.flatFiles = new File[listBlueFlatFiles.size()]; 
                for (int i = 0; i < MainWindow.flatFiles.length; i++)
                {
                    MainWindow.flatFiles[i] = listBlueFlatFiles.get(i);
                }
                MainWindow.flatCount = MainWindow.flatFiles.length;
            }
            else
            {
                MainWindow.flatFiles = null;
                MainWindow.flatCount = 0;
            }
            f = null;
             
            // Rows of frameTypes[11] fill MainWindow.darkFlatFiles and darkFlatCount.
            if (listMasterDarkFlat.size() > 0)
            {
                MainWindow.darkFlatFiles = new File[listMasterDarkFlat.size()]; 
                for (int i = 0; i < MainWindow.darkFlatFiles.length; i++)
                {
                    MainWindow.darkFlatFiles[i] = listMasterDarkFlat.get(i);
                }
                MainWindow.darkFlatCount = MainWindow.darkFlatFiles.length;
            }
            else
            {
                MainWindow.darkFlatFiles = null;
                MainWindow.darkFlatCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[3] fill MainWindow.biasFiles and biasCount, which the numbering
            // step uses to choose biasFormat.
            if (listRedFlatFiles.size() > 0)
            {
                MainWindow.biasFiles = new File[listRedFlatFiles.size()]; 
                for (int i = 0; i < MainWindow.biasFiles.length; i++)
                {
                    MainWindow.biasFiles[i] = listRedFlatFiles.get(i);
                }
                MainWindow.biasCount = MainWindow.biasFiles.length;
            }
            else
            {
                MainWindow.biasFiles = null;
                MainWindow.biasCount = 0;
            }
            f = null;
             
            setProgress(Math.min(77, 100) );
            
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                cancel(true);
            }
            
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            
            // Rows of frameTypes[4] fill MainWindow.dataFiles and dataCount.
            if (listDebayerFiles.size() > 0)
            {
                MainWindow.dataFiles = new File[listDebayerFiles.size()]; 
                for (int i = 0; i < MainWindow.dataFiles.length; i++)
                {
                    MainWindow.dataFiles[i] = listDebayerFiles.get(i);
                }
                MainWindow.dataCount = MainWindow.dataFiles.length;
            }
            else
            {
                MainWindow.dataFiles = null;
                MainWindow.dataCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[13] fill MainWindow.extraFiles and extraCount.
            if (listRegistrationFiles.size() > 0)
            {
                MainWindow.extraFiles = new File[listRegistrationFiles.size()];  
                for (int i = 0; i < MainWindow.extraFiles.length; i++)
                {
                    MainWindow.extraFiles[i] = listRegistrationFiles.get(i);
                }
                MainWindow.extraCount = MainWindow.extraFiles.length;
            }
            else
            {
                MainWindow.extraFiles = null;
                MainWindow.extraCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[14] fill MainWindow.otherFiles and otherCount.
            if (listGroup14Files.size() > 0)
            {
                MainWindow.otherFiles = new File[listGroup14Files.size()];  
                for (int i = 0; i < MainWindow.otherFiles.length; i++)
                {
                    MainWindow.otherFiles[i] = listGroup14Files.get(i);
                }
                MainWindow.otherCount = MainWindow.otherFiles.length;
            }
            else
            {
                MainWindow.otherFiles = null;
                MainWindow.otherCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[15] fill MainWindow.moreFiles and moreCount.
            if (listGroup15Files.size() > 0)
            {
                MainWindow.moreFiles = new File[listGroup15Files.size()];  
                for (int i = 0; i < MainWindow.moreFiles.length; i++)
                {
                    MainWindow.moreFiles[i] = listGroup15Files.get(i);
                }
                MainWindow.moreCount = MainWindow.moreFiles.length;
            }
            else
            {
                MainWindow.moreFiles = null;
                MainWindow.moreCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[6] fill MainWindow.badPixelMapFiles and badPixelMapCount.
            if (listBadPixelFiles.size() > 0)
            {
                MainWindow.badPixelMapFiles = new File[listBadPixelFiles.size()];  
                for (int i = 0; i < MainWindow.badPixelMapFiles.length; i++)
                {
                    MainWindow.badPixelMapFiles[i] = listBadPixelFiles.get(i);
                }
                MainWindow.badPixelMapCount = MainWindow.badPixelMapFiles.length;
            }
            else
            {
                MainWindow.badPixelMapFiles = null;
                MainWindow.badPixelMapCount = 0;
            }
            f = null;
             
            setProgress(Math.min(78, 100) );
            
            // Rows of frameTypes[8] fill MainWindow.masterDarkFiles and masterDarkCount.
            if (listMasterDark.size() > 0)
            {
                MainWindow.masterDarkFiles = new File[listMasterDark.size()];  
                for (int i = 0; i < MainWindow.masterDarkFiles.length; i++)
                {
                    MainWindow.masterDarkFiles[i] = listMasterDark.get(i);
                }
                MainWindow.masterDarkCount = MainWindow.masterDarkFiles.length;
            }
            else
            {
                MainWindow.masterDarkFiles = null;
                MainWindow.masterDarkCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[7] fill MainWindow.masterFlatFiles and masterFlatCount.
            if (listMasterFlat.size() > 0)
            {
                MainWindow.masterFlatFiles = new File[listMasterFlat.size()];  
                for (int i = 0; i < MainWindow.masterFlatFiles.length; i++)
                {
                    MainWindow.masterFlatFiles[i] = listMasterFlat.get(i);
                }
                MainWindow.masterFlatCount = MainWindow.masterFlatFiles.length;
            }
            else
            {
                MainWindow.masterFlatFiles = null;
                MainWindow.masterFlatCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[12] fill MainWindow.masterDarkFlatFiles and masterDarkFlatCount.
            if (listDrizzleFiles.size() > 0)
            {
                MainWindow.masterDarkFlatFiles = new File[listDrizzleFiles.size()]; 
                for (int i = 0; i < MainWindow.masterDarkFlatFiles.length; i++)
                {
                    MainWindow.masterDarkFlatFiles[i] = listDrizzleFiles.get(i);
                }
                MainWindow.masterDarkFlatCount = MainWindow.masterDarkFlatFiles.length;
            }
            else
            {
                MainWindow.masterDarkFlatFiles = null;
                MainWindow.masterDarkFlatCount = 0;
            }
            f = null;
             
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                // A cancel at this point leaves the arrays written so far in place, while the rest
                // still hold the previous run's contents.
                cancel(true);
            }
            
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            
            setProgress(Math.min(79, 100));
            
            // Rows of frameTypes[9] fill MainWindow.masterBiasFiles and masterBiasCount.
            if (listMasterBias.size() > 0)
            {
                MainWindow.masterBiasFiles = new File[listMasterBias.size()];  
                for (int i = 0; i < MainWindow.masterBiasFiles.length; i++)
                {
                    MainWindow.masterBiasFiles[i] = listMasterBias.get(i);
                }
                MainWindow.masterBiasCount = MainWindow.masterBiasFiles.length;
            }
            else
            {
                MainWindow.masterBiasFiles = null;
                MainWindow.masterBiasCount = 0;
            }
            f = null;
            
            // Rows of frameTypes[10] fill MainWindow.auxFiles and auxCount.
            if (listCalibrationFiles.size() > 0)
            {
                MainWindow.auxFiles = new File[listCalibrationFiles.size()];  
                for (int i = 0; i < MainWindow.auxFiles.length; i++)
                {
                    MainWindow.auxFiles[i] = listCalibrationFiles.get(i);
                }
                MainWindow.auxCount = MainWindow.auxFiles.length;
            }
            else
            {
                MainWindow.auxFiles = null;
                MainWindow.auxCount = 0;
            }
            f = null;
            
            // The table is stored transposed, as two rows. Row 0 holds the Files and row 1 the
            // type strings, and column i matches frame row i in sorted order.
            if (listMarks.size() > 0)
            {
                MainWindow.summaryRows = new Object[2][listMarks.size()];  
                for (int i = 0; i < MainWindow.summaryRows[0].length; i++)
                {
                    markEntry = listMarks.get(i);
                    
                    MainWindow.summaryRows[0][i] = markEntry[0];
                    MainWindow.summaryRows[1][i] = markEntry[1];
                    
                    markEntry = null;
                }
            }
            else
            {
                MainWindow.summaryRows = null;
            }
            markEntry = null;
        }
        else
        {
            //********** If cancelled, do not run **********************************
            if (this.request.progressMonitor.isCancelled())
            {
                // Without selectCurrent, the rows keep their order and the MainWindow arrays are
                // untouched. Only the cancel check remains in this branch.
                cancel(true);
            }
            
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
        }
        
        // The steps below run whether or not the rows were sorted. They regroup by marks,
        // renumber, tag and realign the side tables.
        setProgress(Math.min(80, 100)); 
            
        //********** If cancelled, do not run **********************************
        if (this.request.progressMonitor.isCancelled())
        {
            cancel(true);
        }
        
        if (  isCancelled()  ) 
        {
            //if cancelled by worker manager, return.
            return null;
        }
        setProgress(Math.min(98, 100)); 
           
        // frameRows can be null here only when MainWindow.frameTable was null at construction. In
        // that case the else branch at the end nulls every table.
        if (this.frameRows != null)
        {
            // The mark-based regrouping runs only while RegistrationPanel.mosaicPromptShown is
            // false and a marks table exists. Either condition alone skips it and keeps the order
            // chosen above.
            if (RegistrationPanel.mosaicPromptShown == false && this.fileMarks != null)
            {
                // Both maps are keyed by the File's path string, so rows whose Files have equal
                // paths share one value.
                Map<String, String> markValues = new HashMap<>();
                Map<String, String> markSecondValues = new HashMap<>();
                  
                for ( Object[] w : this.frameRows )
                { 
                    File frameFile = (File) w[2];
                    String fileData = frameFile.toString();
                    // filterLabelFor and sessionLabelFor look the file up in this worker's marks
                    // table. Their strings become the primary and secondary keys of the two sorts
                    // below.
                    markValues.put(fileData, MainWindow.filterLabelFor( frameFile, this.fileMarks)  );
                    markSecondValues.put(fileData, MainWindow.sessionLabelFor( frameFile, this.fileMarks)  );
                } 
                
                Map<String, String> frameTypes = new HashMap<>();
                // This local map shadows the typeOrder field. It is rebuilt from the rows as
                // sorted above, so type blocks follow the order in which each type first appears
                // after that sort.
                Map<String, Integer> typeOrder = new HashMap<>();
                for ( Object[] w : this.frameRows )
                { 
                    frameTypes.put(((File) w[2]).toString(), MainWindow.frameTypeOf( (String) w[1] ) );
                    typeOrder.putIfAbsent(MainWindow.frameTypeOf( (String) w[1] ), typeOrder.size());
                } 
                
                // Rows of different frame types keep the order in which their types first appear.
                // Within one type, rows are ordered by primary mark value with compareTo, so
                // MainWindow.markValue must give a non-null string for every frame file.
                Arrays.sort(this.frameRows, (Object[] o1, Object[] o2) -> {
                    // Each row is identified by the path of its File. The maps above are looked up
                    // through it rather than through the label, which the sorts leave unchanged.
                    String data1 = ((File) o1[2]).toString();
                    String data2 = ((File) o2[2]).toString();
                    //sort by frame type first as to maintain regions
                    int typeCompare = Integer.compare(typeOrder.get(frameTypes.get(data1)), typeOrder.get(frameTypes.get(data2)));
                    if (typeCompare != 0)
                    {
                        return typeCompare; //maintain current relationship
                    }
                    
                    // String.compareTo orders the primary values by UTF-16 code units, so
                    // uppercase letters sort before lowercase.
                    return  markValues.get(data1).compareTo( markValues.get(data2) );
                });
                
                // Second pass: rows keep the type and primary mark order of the first pass; rows
                // sharing both are ordered by the secondary value, which must likewise be non-null.
                Arrays.sort(this.frameRows, (Object[] o1, Object[] o2) -> {
                    // This second sort compares type first, then primary value, then secondary
                    // value. Because the merge sort is stable, rows equal on all three keys keep
                    // the order left by the first pass.
                    String data1 = ((File) o1[2]).toString();
                    String data2 = ((File) o2[2]).toString();
                    //sort by frame type first as to maintain regions
                    int typeCompare = Integer.compare(typeOrder.get(frameTypes.get(data1)), typeOrder.get(frameTypes.get(data2)));
                    if (typeCompare != 0)
                    {
                        return typeCompare; //maintain current relationship
                    }
                    
                    // The secondary value is consulted only when type and primary value both tie.
                    int markCompare = markValues.get(data1).compareTo( markValues.get(data2) );
                    if (markCompare != 0)
                    {
                        return markCompare; //maintain current relationship
                    }
                    
                    //sort by the secondary mark value
                    return  markSecondValues.get(data1).compareTo( markSecondValues.get(data2) );
                });
            }
             
            // Numbering rewrites column 1 from the bare type string. Each run therefore drops
            // every suffix appended by the previous run and appends the suffixes afresh below.
            this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: numbering frames...", null, 0, 0);
            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: numbering frames...");
             
            //group counter integers
            int
            lightFramesNumbered   = 1,
            flatFramesNumbered   = 1,
            dflatFramesNumbered  = 1,
            darkFramesNumbered  = 1,
            mdFramesNumbered     = 1,
            masterBiasFramesNumbered   = 1,
            mfdFramesNumbered    = 1,
            mfFramesNumbered     = 1,
            integrationFramesNumbered     = 1,
            mbpmFramesNumbered   = 1,
            processedFramesNumbered = 1,
            rejectionMapFramesNumbered = 1,
            normalizationMapFramesNumbered = 1,
            weightMapFramesNumbered = 1,
            biasFramesNumbered = 1;
            
            //number formats chosen by the frame count of each group
            NumberFormat lightFormat;
            // The format is picked from the size of MainWindow.lightCount. For example, 7 lights
            // use oneDigitFormat, 42 use twoDigitFormat, 120 use threeDigitFormat, and 10000 or
            // more fall to fiveDigitFormat.
            if (MainWindow.lightCount < 10)
            {
                lightFormat = AstroPixelProcessor.oneDigitFormat;
            }
            else if (MainWindow.lightCount >= 10 && MainWindow.lightCount < 100)
            {
                lightFormat = AstroPixelProcessor.twoDigitFormat;
            }
            else if (MainWindow.lightCount >= 100 && MainWindow.lightCount < 1000)
            {
                lightFormat = AstroPixelProcessor.threeDigitFormat;
            }
            else if (MainWindow.lightCount >= 1000 && MainWindow.lightCount < 10000)
            {
                lightFormat = AstroPixelProcessor.fourDigitFormat;
            }
            else
            {
                lightFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            
            NumberFormat biasFormat;
            // biasFormat is picked by MainWindow.biasCount and numbers the frameTypes[3] (bias)
            // rows.
            if (MainWindow.biasCount < 10)
            {
                biasFormat = AstroPixelProcessor.oneDigitFormat;
            }
            else if (MainWindow.biasCount >= 10 && MainWindow.biasCount < 100)
            {
                biasFormat = AstroPixelProcessor.twoDigitFormat;
            }
            else if (MainWindow.biasCount >= 100 && MainWindow.biasCount < 1000)
            {
                biasFormat = AstroPixelProcessor.threeDigitFormat;
            }
            else if (MainWindow.biasCount >= 1000 && MainWindow.biasCount < 10000)
            {
                biasFormat = AstroPixelProcessor.fourDigitFormat;
            }
            else
            {
                biasFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            
            // darkCount was set from the frameTypes[2] list and sizes the labels of those rows the
            // same way.
            NumberFormat darkFormat;
            if (MainWindow.darkCount < 10)
            {
                darkFormat = AstroPixelProcessor.oneDigitFormat;
            }
            else if (MainWindow.darkCount >= 10 && MainWindow.darkCount < 100)
            {
                darkFormat = AstroPixelProcessor.twoDigitFormat;
            }
            else if (MainWindow.darkCount >= 100 && MainWindow.darkCount < 1000)
            {
                darkFormat = AstroPixelProcessor.threeDigitFormat;
            }
            else if (MainWindow.darkCount >= 1000 && MainWindow.darkCount < 10000)
            {
                darkFormat = AstroPixelProcessor.fourDigitFormat;
            }
            else
            {
                darkFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            
            // flatCount was set from the frameTypes[1] list and sizes their labels.
            NumberFormat flatFormat;
            if (MainWindow.flatCount < 10)
            {
                flatFormat = AstroPixelProcessor.oneDigitFormat;
            }
            else if (MainWindow.flatCount >= 10 && MainWindow.flatCount < 100)
            {
                flatFormat = AstroPixelProcessor.twoDigitFormat;
            }
            else if (MainWindow.flatCount >= 100 && MainWindow.flatCount < 1000)
            {
                flatFormat = AstroPixelProcessor.threeDigitFormat;
            }
            else if (MainWindow.flatCount >= 1000 && MainWindow.flatCount < 10000)
            {
                flatFormat = AstroPixelProcessor.fourDigitFormat;
            }
            else
            {
                flatFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            
            // darkFlatCount was set from the frameTypes[11] list and sizes their labels.
            NumberFormat darkFlatFormat;
            if (MainWindow.darkFlatCount < 10)
            {
                darkFlatFormat = AstroPixelProcessor.oneDigitFormat;
            }
            else if (MainWindow.darkFlatCount >= 10 && MainWindow.darkFlatCount < 100)
            {
                darkFlatFormat = AstroPixelProcessor.twoDigitFormat;
            }
            else if (MainWindow.darkFlatCount >= 100 && MainWindow.darkFlatCount < 1000)
            {
                darkFlatFormat = AstroPixelProcessor.threeDigitFormat;
            }
            else if (MainWindow.darkFlatCount >= 1000 && MainWindow.darkFlatCount < 10000)
            {
                darkFlatFormat = AstroPixelProcessor.fourDigitFormat;
            }
            else
            {
                darkFlatFormat = AstroPixelProcessor.fiveDigitFormat;
            }
            
            // Each prefix is a type string followed by one space. Formatted types append a
            // count-sized number to it, and the remaining types use Integer.toString.
            String lightFrameString = AstroPixelProcessor.frameTypes[0].concat(" ");
            String flatFrameString = AstroPixelProcessor.frameTypes[1].concat(" ");
            String dflatFrameString = AstroPixelProcessor.frameTypes[11].concat(" ");
            String darkFrameString = AstroPixelProcessor.frameTypes[2].concat(" ");
            // Master labels get a two-space gap and a short tag; number 2 of frameTypes[8]
            // becomes that name followed by "  MD-2".
            String mdFrameString = AstroPixelProcessor.frameTypes[8].concat("  MD-");
            // These prefixes also end in a tag followed by a dash, so the number comes straight
            // after the dash.
            String masterBiasFrameString = AstroPixelProcessor.frameTypes[9].concat("  MB-");
            String mfdFrameString = AstroPixelProcessor.frameTypes[12].concat("  MDF-");
            String mfFrameString = AstroPixelProcessor.frameTypes[7].concat("  MF-");
            String integrationFrameString = AstroPixelProcessor.frameTypes[10].concat(" ");
            String mbpmFrameString = AstroPixelProcessor.frameTypes[6].concat("  BPM-");
            String processedFrameString  = AstroPixelProcessor.frameTypes[4].concat(" ");
            String rejectionMapFrameString  = AstroPixelProcessor.frameTypes[13].concat(" ");
            String normalizationMapFrameString  = AstroPixelProcessor.frameTypes[14].concat(" ");
            String weightMapFrameString  = AstroPixelProcessor.frameTypes[15].concat(" ");
            String biasFrameString  = AstroPixelProcessor.frameTypes[3].concat(" ");
            
            // Each type keeps its own counter starting at 1, so numbering restarts per type and
            // follows the row order set above.
            for (int i = 0; i < this.frameRows.length; i++)
            { 
                // The label is read before it is overwritten. frameTypeOf therefore sees the
                // previous run's label with all its suffixes.
                String lastFrameType = MainWindow.frameTypeOf( ( (String) this.frameRows[i][1]).toString());
                
                if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[0]) ) // Lights
                {
                    // For example, the third light row of 42 gets frameTypes[0], a space, and
                    // twoDigitFormat applied to 3.
                    this.frameRows[i][1] = lightFrameString.concat(lightFormat.format(lightFramesNumbered));
                    lightFramesNumbered++;
                }  
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[11]) )
                {
                    this.frameRows[i][1] = dflatFrameString.concat(darkFlatFormat.format(dflatFramesNumbered));
                    dflatFramesNumbered++;
                } 
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[12]) )
                {
                    // Master rows are not padded. The fifth frameTypes[12] row becomes that type
                    // followed by "  MDF-5".
                    this.frameRows[i][1] = mfdFrameString.concat(Integer.toString(mfdFramesNumbered));
                    mfdFramesNumbered++;
                }   
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[1] ) )
                { 
                    this.frameRows[i][1] = flatFrameString.concat(flatFormat.format(flatFramesNumbered));
                    flatFramesNumbered++;
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[2]) )
                {
                    this.frameRows[i][1] = darkFrameString.concat(darkFormat.format(darkFramesNumbered));
                    darkFramesNumbered++;
                } 
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[3]) )
                {
                    this.frameRows[i][1] = biasFrameString.concat(biasFormat.format(biasFramesNumbered));
                    biasFramesNumbered++;
                } 
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[4]) )
                {
                    this.frameRows[i][1] = processedFrameString.concat(Integer.toString(processedFramesNumbered));
                    processedFramesNumbered++;
                }
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[6] ) ) // bad pixel map
                {
                    this.frameRows[i][1] = mbpmFrameString.concat(Integer.toString(mbpmFramesNumbered));
                    mbpmFramesNumbered++;
                }
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[7] ) ) // MF
                { 
                    this.frameRows[i][1] = mfFrameString.concat(Integer.toString(mfFramesNumbered));
                    mfFramesNumbered++;
                }
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[8] ) ) // MD
                {
                    this.frameRows[i][1] = mdFrameString.concat(Integer.toString(mdFramesNumbered));
                    mdFramesNumbered++;
                }
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[9] ) ) // MB
                {
                    this.frameRows[i][1] = masterBiasFrameString.concat(Integer.toString(masterBiasFramesNumbered));
                    masterBiasFramesNumbered++;
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[10]) )
                { 
                    this.frameRows[i][1] = integrationFrameString.concat(Integer.toString(integrationFramesNumbered));
                    integrationFramesNumbered++;
                }
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[13]) )
                {
                    this.frameRows[i][1] = rejectionMapFrameString.concat(Integer.toString(rejectionMapFramesNumbered));
                    rejectionMapFramesNumbered++;
                } 
                else if ( lastFrameType.equals(AstroPixelProcessor.frameTypes[14]) )
                { 
                    this.frameRows[i][1] = normalizationMapFrameString.concat(Integer.toString(normalizationMapFramesNumbered));
                    normalizationMapFramesNumbered++;
                } 
                else if ( lastFrameType.equals( AstroPixelProcessor.frameTypes[15] ) )
                { 
                    this.frameRows[i][1] = weightMapFrameString.concat(Integer.toString(weightMapFramesNumbered));
                    weightMapFramesNumbered++;
                }
            }//loop end
            
            // The suffix steps below all append to the labels just written, in a fixed order: file
            // marks first, then calibration, then STAR, REG, NORM and FAILED.
            this.request.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "CONSTRUCT FRAME DETAILS LIST: adding frame marks...", null, 0, 0);
            ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: adding frame marks...");
              
            setProgress(Math.min(85, 100));
            
            // Only the worker's own cancel flag is checked here. From this point a cancel on the
            // progress monitor alone no longer stops the run.
            if (  isCancelled()  ) 
            {
                //if cancelled by worker manager, return.
                return null;
            }
            
            //append associated file data string
            if (this.frameRows != null)
            {
                // Without a marks table, no mark suffixes are added. The sync step later creates
                // the table with empty mark columns.
                if (this.fileMarks != null)
                {
                    // The map is sized at twice the number of mark rows, to limit rehashing while
                    // it is filled.
                    Map<String, Object[]> fileMarkMap = new HashMap<>(this.fileMarks.length * 2);
                    Object[] entry;
                    for (int i = 0; i < this.fileMarks.length; i++)
                    {
                        entry = this.fileMarks[i];
                        // A later mark row with the same path replaces an earlier one, so the last
                        // row for a file supplies its suffix.
                        fileMarkMap.put( ((File) entry[0]).toString(), entry );
                    }
                    entry = null;
                    for (int j = 0; j < this.frameRows.length; j++)
                    {
                        // A frame whose path has no mark row keeps its numbered label unchanged.
                        entry = fileMarkMap.get( ((File) this.frameRows[j][2]).toString() );
                        
                        if (entry != null)
                        {
                            StringBuilder suffixString = new StringBuilder();
                            // Either string array may be null, and a null array adds nothing. Each
                            // element is preceded by one space, so {"A"} and {"B","C"} add " A B
                            // C".
                            if (entry[1] != null)
                            {
                                for (String s : (String[]) entry[1])
                                {
                                    suffixString.append(' ');
                                    suffixString.append(s);
                                }
                            }
                            
                            if (entry[2] != null)
                            {
                                for (String s : (String[]) entry[2])
                                {
                                    suffixString.append(' ');
                                    suffixString.append(s);
                                }
                            }
                            // The suffix also lands on master rows. Those labels carry it into the
                            // calibration tags built below.
                            this.frameRows[j][1] = (String) this.frameRows[j][1] + suffixString;
                            suffixString = null;
                        }
                    }
                    entry = null;
                    fileMarkMap = null;
                }
                
                setProgress(Math.min(87, 100));
                
                // Calibration tags are built only when the table exists. Only light rows receive
                // them.
                if (this.calibrationFrames != null)
                {
                    Map<String, Object[]> calibrationLookup = new HashMap<>();
                    for (Object[] calibrationFrame : this.calibrationFrames)
                    {
                        // putIfAbsent keeps the first calibration row for each path, so a later
                        // duplicate never changes a light frame's tag.
                        calibrationLookup.putIfAbsent(((File)calibrationFrame[0]).toString(), calibrationFrame);
                    }
                    
                    Object[] entry = null;
                    
                    Map<String, String> biasMap = new HashMap<>();
                    Map<String, String> darkFlatMap = new HashMap<>();
                    Map<String, String> gainMap = new HashMap<>();
                    Map<String, String> offsetMap = new HashMap<>();
                    
                    // The four maps below record, for each master row's path, its label with the
                    // type string removed. The light rows then quote these labels.
                    for (Object frameRow[] : this.frameRows)
                    {
                        // A label containing frameTypes[12] is kept out of darkFlatMap even
                        // when it starts with frameTypes[8].
                        String type = (String) frameRow[1];
                        String name = ((File)frameRow[2]).toString();
                        // For example, the label frameTypes[9] + "  MB-2" becomes "  MB-2".
                        // String.replace removes every occurrence of the type string, and any mark
                        // suffix already on the label stays.
                        if (type.startsWith(AstroPixelProcessor.frameTypes[9]))
                        {
                            //master bias frame
                            biasMap.putIfAbsent(name, type.replace(AstroPixelProcessor.frameTypes[9], ""));
                        }
                        else if (type.startsWith(AstroPixelProcessor.frameTypes[8]) && !type.contains(AstroPixelProcessor.frameTypes[12]))
                        {
                            //master dark frame
                            darkFlatMap.putIfAbsent(name, type.replace(AstroPixelProcessor.frameTypes[8], ""));
                        }
                        else if (type.startsWith(AstroPixelProcessor.frameTypes[7] ))
                        {
                            //master flat frame
                            gainMap.putIfAbsent(name, type.replace(AstroPixelProcessor.frameTypes[7], ""));
                        }
                        else if (type.startsWith(AstroPixelProcessor.frameTypes[6]))
                        {
                            //bad pixel map
                            offsetMap.putIfAbsent(name, type.replace(AstroPixelProcessor.frameTypes[6], ""));
                        }
                    }
                     
                    // Light rows are detected by label prefix here, because numbering has just
                    // made frameTypes[0] the start of their labels.
                    for (Object frameRow[] : this.frameRows)
                    {
                        if ( ((String) frameRow[1]).startsWith(AstroPixelProcessor.frameTypes[0]))
                        {
                            //light frame
                            entry = calibrationLookup.get(((File)frameRow[2]).toString());
                            
                            // A light frame with no calibration row gets no " CA" tag at all.
                            if (entry != null)
                            {
                                //we have calibration info
                                StringBuilder suffixString = new StringBuilder();
                                if (entry[1] != null)
                                {
                                    // A reference appears only when its file is itself a row in
                                    // this table. A reference to a file not in the list adds
                                    // nothing.
                                    String val = biasMap.get(((File) entry[1] ).toString());
                                    if (val != null)
                                    {
                                        suffixString.append(' ').append(val);
                                    }
                                }

                                if (entry[3] != null)
                                {
                                    String val = darkFlatMap.get(((File) entry[3] ).toString());
                                    if (val != null)
                                    {
                                        suffixString.append(' ').append(val);
                                        // Boolean.TRUE.equals does not fail on null. "_SCALE" is
                                        // appended directly after the referenced label, with no
                                        // space.
                                        if (Boolean.TRUE.equals(entry[9])) 
                                        {
                                            suffixString.append("_SCALE");
                                        }
                                    }
                                } 

                                if (entry[5] != null)
                                {
                                    String val = gainMap.get(((File) entry[5] ).toString());
                                    if (val != null)
                                    {
                                        suffixString.append(' ').append(val);
                                    }
                                }

                                if (entry[7] != null)
                                {
                                    String val = offsetMap.get(((File) entry[7] ).toString());
                                    if (val != null)
                                    {
                                        suffixString.append(' ').append(val);
                                    }
                                }
                                // Every light row with a calibration row ends in " CA", even when
                                // none of the four references matched. The added text is a space
                                // followed by " CA", which gives two spaces before CA.
                                suffixString.append(' ').append(" CA");
                                frameRow[1] = (String) frameRow[1] + suffixString;
                                suffixString = null;
                            }
                        }
                    }//end for
                }//end if
                
                // The analysis tags below do not change row order, so each is checked for cancel
                // only between steps.
                if (isCancelled())
                {
                    return null;
                }
                setProgress(Math.min(90, 100));
                
                //analysis data
                Set<File> starFrames = Collections.newSetFromMap(new IdentityHashMap<>());
                // These sets compare by reference, not File.equals. A row is tagged only when
                // frame[2] is the very File instance stored in the analysis table, and a different
                // File with the same path does not match.
                Set<File> registeredFrames = Collections.newSetFromMap(new IdentityHashMap<>());
                Set<File> normalizedFrames = Collections.newSetFromMap(new IdentityHashMap<>());
                if (this.starAnalysisData != null)
                { 
                    // col 7 = file
                    for ( Object[] frame : this.starAnalysisData)
                    {
                        // Every star row must hold a File in column 7. Its reference is what later
                        // rows are matched against.
                        starFrames.add( (File) frame[7] );
                    }
                
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (starFrames.contains( (File) frame[2])) 
                            {
                                // " STAR" is appended before " REG" and " NORM". The sort options
                                // of the next run test these tags with contains, not by position.
                                frame[1] = (String) frame[1] + " STAR";
                            }
                        }
                    }//end for
                }
                if (isCancelled())
                {
                    return null;
                }
                setProgress(Math.min(92, 100));
                
                //registration data
                if (this.registrationData != null)
                { 
                    for ( Object[][] reference : this.registrationData)
                    {
                        // A frame is registered when its block's first row names it in column 3.
                        registeredFrames.add( (File) reference[0][3] );
                    }
                    
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (registeredFrames.contains( (File) frame[2])) 
                            { 
                                // " REG" follows " STAR" whenever both apply.
                                frame[1] = (String) frame[1] + " REG";
                            }
                        }
                    }//end for 
                }
                    
                if (isCancelled())
                {
                    return null;
                }
                
                setProgress(Math.min(93, 100));
                
                //normalized data
                if (this.normalizationData != null && this.normalizationData[0] != null)
                { 
                    // Normalization slot 0 names its frames in column 1. Slots 1 and 2 are not
                    // consulted for this tag.
                    Object normalizedFileNames[][] = (Object[][]) this.normalizationData[0];
                    for ( Object[] reference : normalizedFileNames)
                    {
                        normalizedFrames.add( (File) reference[1] );
                    }
                
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (normalizedFrames.contains( (File) frame[2])) 
                            { 
                                // " NORM" is the last analysis tag. The sortOptions[6] to
                                // sortOptions[9] choices of the next run require it.
                                frame[1] = (String) frame[1] + " NORM";
                            }
                        }
                    }//end for
                }
                
                if (isCancelled())
                {
                    return null;
                }
                
                setProgress(Math.min(94, 100));
                
                //check star analysis failed data
                if (this.starAnalysisData != null )
                {
                    String starAnalysisStatus;
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (starFrames.contains( (File) frame[2])) 
                            { 
                                // Column 6 of the frame row must hold a non-null String for every
                                // tagged light row, because equals is called on it.
                                starAnalysisStatus = (String) frame[6];
                               
                                // The contains test keeps " FAILED" from appearing twice when the
                                // star, registration and normalization checks all fail for one
                                // frame.
                                if (starAnalysisStatus.equals("star analysis failed"))
                                {
                                    if ( !( (String) frame[1]).contains(" FAILED"))
                                    {
                                       frame[1] = (String) frame[1] + " FAILED";
                                    }
                                }
                            }
                        }
                    }//end for
                }
                
                if (isCancelled())
                {
                    return null;
                }
                
                setProgress(Math.min(95, 100));
                
                //check registration failed data
                if (this.registrationData != null )
                {
                    String registrationStatus;
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (starFrames.contains( (File) frame[2])) 
                            { 
                                // This check also requires the file to be in starFrames. It then
                                // reads column 14 of the frame row, which must be a non-null
                                // String for those rows.
                                registrationStatus = (String) frame[14];
                               
                                if (registrationStatus.equals("registration failed"))
                                {
                                    if ( !( (String) frame[1]).contains(" FAILED"))
                                    {
                                        frame[1] = (String) frame[1] + " FAILED";
                                    }
                                }
                            }
                        }
                    }//end for
                } 
                
                if (isCancelled())
                {
                    return null;
                }
                
                setProgress(Math.min(96, 100));
                
                //check normalization failed data
                if (this.normalizationData != null && this.normalizationData[0] != null )
                {
                    String normalizedStatus;
                    for (Object[] frame : this.frameRows)
                    {
                        if (((String) frame[1]).startsWith(AstroPixelProcessor.frameTypes[0]) ) //if it is a light frame
                        {
                            if (starFrames.contains( (File) frame[2])) 
                            { 
                                // The normalization status is read from column 7 of the frame row,
                                // under the same starFrames condition as the two checks above.
                                normalizedStatus = (String) frame[7];
                               
                                if (normalizedStatus.equals("normalization failed"))
                                {
                                    if ( !( (String) frame[1]).contains(" FAILED"))
                                    {
                                       frame[1] = (String) frame[1] + " FAILED";
                                    }
                                }
                            }
                        }
                    }//end for
                }
                
                if (isCancelled())
                {
                    return null;
                }
            }//end if
        }//end if
        
        if (this.frameRows != null)
        {
            // An empty table ends with every field null, so done() stores null tables instead of
            // empty ones.
            if (this.frameRows.length < 1)
            {
                this.frameRows = null;
                this.fileMarks = null;
                this.calibrationFrames = null;

                this.starAnalysisData = null;

                this.registrationData = null;

                this.normalizationData = null;
            } 
            else
            {
                // Column widths of the rebuilt tables. Source rows must be at least this wide, or
                // System.arraycopy throws IndexOutOfBoundsException. For example, calibration rows
                // need 11 cells.
                final int
                fileRows = this.frameRows.length,
                fileIndex = 2,
                markRows = fileRows,
                markColumns = 3,
                calColumns = 11,
                regColumns = 16,
                normFrameLength = 2,
                normMedLength = 2,
                normMeanLength = 5;
                
                Object[][] tempArrayTwoD;
                Object[] unitArrayOne;
                Map<String, Object[]> fileMap;

                //sync the mark array with the frame rows
                if (this.fileMarks != null)
                { 
                    // Each sync builds a path-to-row map and then emits exactly one row per frame
                    // row. The result is row-aligned with frameRows, which the sort options and
                    // the label tags of the next run rely on.
                    fileMap = new HashMap<>(Math.max(16, this.fileMarks.length * 2));
                    for (Object[] unit : this.fileMarks)
                    {
                        fileMap.put( ( (File) unit[0] ).toString(), unit);
                    }
                    
                    tempArrayTwoD = new Object[markRows][];
                    for (int i = 0; i < markRows; i++)
                    {
                        File frameFile = (File) this.frameRows[i][fileIndex];
                        unitArrayOne = fileMap.get( frameFile.toString() );
                        
                        tempArrayTwoD[i] = new Object[markColumns];
                        if (unitArrayOne != null)
                        {
                            // The new row is a fresh array, but its three cells are the same
                            // objects as in the old mark row.
                            System.arraycopy(unitArrayOne, 0, tempArrayTwoD[i], 0, markColumns);
                        }
                        else
                        {
                            //no match found, lets add the file
                            tempArrayTwoD[i][0] = frameFile;
                        }
                    }
                    
                    this.fileMarks = tempArrayTwoD;
                }
                else
                {
                    //no marks yet, create an entry per file
                    tempArrayTwoD = new Object[markRows][markColumns];
                    for (int i = 0; i < markRows; i++)
                    {  
                        // A freshly created table holds the frame's File with both mark arrays
                        // null, so the label step adds nothing for it.
                        tempArrayTwoD[i][0] = this.frameRows[i][fileIndex];
                    }
                    this.fileMarks = tempArrayTwoD;
                }

                //sync the calibration array
                if (this.calibrationFrames != null)
                {
                    // Unlike the label lookup above, put lets a later calibration row with the
                    // same path win here.
                    fileMap = new HashMap<>(Math.max(16, this.calibrationFrames.length * 2));
                    for (Object[] unit : this.calibrationFrames)
                    {
                        fileMap.put( ( (File) unit[0] ).toString(), unit);
                    }

                    tempArrayTwoD = new Object[fileRows][calColumns];
                    for (int i = 0; i < fileRows; i++)
                    {
                        unitArrayOne = fileMap.get( ((File) this.frameRows[i][fileIndex]).toString() );
                        
                        if (unitArrayOne != null)
                        {
                            // Frames with a calibration row keep its first 11 cells, and any cells
                            // beyond them are dropped.
                            System.arraycopy(unitArrayOne, 0, tempArrayTwoD[i], 0, calColumns);
                        }
                        else
                        {
                            //no match found, lets add the file
                            tempArrayTwoD[i][0] = new File("");
                            // An unmatched frame gets a row whose File is built from an empty path
                            // and whose scale flag is false. The label step will give such a row
                            // neither references nor "_SCALE".
                            tempArrayTwoD[i][9] = false; //not scaled
                        }
                    }

                    this.calibrationFrames = tempArrayTwoD;
                } 

                //sync the star array
                if (this.starAnalysisData != null)
                {
                    // If any existing star row has its column 8 flag set, every row created below
                    // copies that true value, so the flag stays consistent across the realigned
                    // table.
                    boolean backgroundStarActive = false;
                    for (int i = 0; i < this.starAnalysisData.length; i++)
                    {
                        if (this.starAnalysisData[i] != null && this.starAnalysisData[i][8] != null && (Boolean) this.starAnalysisData[i][8])
                        {
                            backgroundStarActive = true;
                            break;
                        }
                    }
                    
                    fileMap = new HashMap<>(Math.max(16, this.starAnalysisData.length * 2));
                    for (Object[] unit : this.starAnalysisData)
                    {
                        fileMap.put( ( (File) unit[7] ).toString(), unit);
                    }

                    tempArrayTwoD = new Object[fileRows][];
                    for (int i = 0; i < fileRows; i++)
                    {
                        unitArrayOne = fileMap.get( ((File) this.frameRows[i][fileIndex]).toString() );
                        
                        if (unitArrayOne != null)
                        {
                            // Object[].clone is shallow. The copy is a new row array, but the
                            // float[] and File cells are shared with the matched row.
                            tempArrayTwoD[i] = unitArrayOne.clone();
                        }
                        else
                        {
                            //no match found, lets add the file
                            tempArrayTwoD[i] = new Object[]
                            {
                                -1,
                                -1f,
                                new float[]{-1f, -1f},
                                "-",
                                0,
                                0,
                                false,
                                new File(""),
                                backgroundStarActive
                            };
                        }
                        unitArrayOne = null;
                    }

                    this.starAnalysisData = tempArrayTwoD;
                }

                //sync the registration array 
                if (this.registrationData != null)
                {
                    // Blocks are keyed by the File in column 3 of their first row. A later block
                    // with the same path replaces an earlier one.
                    Map<String, Object[][]> regMap = new HashMap<>(Math.max(16, this.registrationData.length * 2));
                    for (Object[][] unit2D : this.registrationData)
                    {
                        regMap.put( ( (File) unit2D[0][3] ).toString(), unit2D);
                    }

                    Object[][][] tempArrayThreeD = new Object[fileRows][][];
                    for (int r = 0; r < fileRows; r++)
                    {
                        Object[][] found = regMap.get( ((File) this.frameRows[r][fileIndex]).toString() );
                        
                        if (found != null)
                        {
                            Object[][] array2D = new Object[found.length][];
                            for (int x = 0; x < found.length; ++x) 
                            {
                                // Each inner row is cloned shallowly, so the returned blocks are
                                // new arrays that share their cell objects with the matched
                                // blocks.
                                array2D[x] = found[x].clone();
                            }
                            tempArrayThreeD[r] = array2D;
                            array2D = null;
                        }
                        else
                        {
                            //no match found, lets add the file
                            Object[][] array2D = new Object[1][regColumns];
                            // A new block has 16 columns, with typed values in the columns that
                            // the sort options check by class. Its column 3 File is a new
                            // instance, so the identity match never tags such a frame " REG".
                            array2D[0][2] = "notRegisteredString";
                            array2D[0][3] = new File("");
                            array2D[0][4] = false; //not scaled
                            array2D[0][5] = "N/A";
                            array2D[0][6] = 0;
                            array2D[0][7] = 0;
                            
                            array2D[0][12] = -1.0;
                            array2D[0][13] = new double[]{-1.0, -1.0};
                            array2D[0][14] = -1;
                            tempArrayThreeD[r] = array2D;
                        }
                    }

                    this.registrationData = tempArrayThreeD;
                }
                
                //sync normalization data
                if (this.normalizationData != null && this.normalizationData[0] != null)
                {
                    // All three normalization tables are rebuilt to fileRows rows, so the sort
                    // options can index them by frame row.
                    Object[][] normFrame;
                    Object[][] normMeds;
                    Object[][] normMeans; 
                    Map<String, Object[]> fileMapA, fileMapB, fileMapC;
                    // Slots 0 and 1 key on column 1. Slot 2 keys on column 4, as the loop below
                    // shows.
                    fileMapA 
                    = new HashMap<>(Math.max(16, ((Object[][]) this.normalizationData[0]).length * 2));
                    fileMapB 
                    = new HashMap<>(Math.max(16, ((Object[][]) this.normalizationData[1]).length * 2));
                    fileMapC 
                    = new HashMap<>(Math.max(16, ((Object[][]) this.normalizationData[2]).length * 2));
                    
                    for (Object[] unit2D : (Object[][]) this.normalizationData[0])
                    {
                        fileMapA.put( ( (File) unit2D[1]).toString(), unit2D);
                    }
                    
                    for (Object[] unit2D : (Object[][]) this.normalizationData[1])
                    {
                        fileMapB.put( ( (File) unit2D[1]).toString(), unit2D);
                    }
                    
                    for (Object[] unit2D : (Object[][]) this.normalizationData[2])
                    {
                        // Slot 2 rows are five columns wide, with their File in the last column.
                        fileMapC.put( ( (File) unit2D[4]).toString(), unit2D);
                    }
                    
                    normFrame = new Object[fileRows][normFrameLength];
                    normMeds =  new Object[fileRows][normMedLength];
                    normMeans = new Object[fileRows][normMeanLength];

                    for (int r = 0; r < fileRows; r++)
                    {
                        String fileName = ((File) this.frameRows[r][fileIndex]).toString();
                        
                        unitArrayOne = fileMapA.get( fileName );
                        
                        if (unitArrayOne != null)
                        {
                            // Only the first two cells of a slot 0 row are kept, and the same
                            // holds for slot 1. A slot 2 row keeps five cells.
                            System.arraycopy(unitArrayOne, 0, normFrame[r], 0, normFrameLength);
                        }
                        else
                        {
                            // Unmatched frames get empty-path Files in the key column and null in
                            // the other cells. The sortOptions[8] and sortOptions[9] choices treat
                            // a null slot 1 entry as missing data.
                            normFrame[r][1] = new File("");
                        }
                        
                        unitArrayOne = fileMapB.get( fileName );
                        
                        if (unitArrayOne != null)
                        {
                            System.arraycopy(unitArrayOne, 0, normMeds[r], 0, normMedLength);
                        }
                        else
                        {
                            normMeds[r][1] = new File("");
                        }
                        
                        unitArrayOne = fileMapC.get( fileName );
                        
                        if (unitArrayOne != null)
                        {
                            System.arraycopy(unitArrayOne, 0, normMeans[r], 0, normMeanLength);
                        }
                        else
                        {
                            normMeans[r][4] = new File("");
                        }
                         
                        fileName = null;
                    }

                    // The tables are replaced inside this worker's normalizationData array, which
                    // done() stores as MainWindow.normalizationResults.
                    this.normalizationData[0] = normFrame;
                    // The slot 1 and slot 2 tables are replaced the same way as slot 0.
                    this.normalizationData[1] = normMeds;
                    this.normalizationData[2] = normMeans;
                    
                    fileMapA = null;
                    fileMapB = null;
                    fileMapC = null;
                    normFrame = null;
                    normMeds = null;
                    normMeans = null;
                }
                
                tempArrayTwoD = null;
                unitArrayOne = null;
            }// end else
        }
        else
        {
            // A null frame table clears every side table as well, so done() never publishes side
            // tables without frames.
            this.frameRows = null;
            this.fileMarks = null;
            this.calibrationFrames = null;

            this.starAnalysisData = null;

            this.registrationData = null;

            this.normalizationData = null;
        }
        
        //store our resulting arrays in an object
        Object[] returnArray = new Object[6];
        
        // The slots are, in order: frames, marks, calibration, star, registration and
        // normalization. done() reads them back by these indexes and casts each to its own array
        // type.
        returnArray[0] = this.frameRows;
        returnArray[1] = this.fileMarks;
        returnArray[2] = this.calibrationFrames;
        returnArray[3] = this.starAnalysisData;
        returnArray[4] = this.registrationData;
        returnArray[5] = this.normalizationData;
        
        // Clearing the fields leaves the returned array as the only holder of the results.
        this.frameRows = null;
        this.calibrationFrames = null;
        this.normalizationData = null;
        this.starAnalysisData = null;
        this.registrationData = null;
        this.fileMarks = null;
        
        // Progress reaches 100 only on this full path. Every early return stops short of it.
        setProgress(Math.min(100, 100)); 
        
        return returnArray;
    }

    /**
     * SwingWorker calls this on the event dispatch thread after the background run ends, whether
     * it completed, threw or was cancelled. Every path ends by reopening the gate.
     */
    @Override
    public void done() 
    {
        try 
        {
            // get() does not block here, because the background run has finished. It throws
            // CancellationException for a cancelled worker and ExecutionException when the
            // background run threw.
            final Object[] results = get();
            // A worker that copied the tables before an updater added rows leaves them to the
            // newer worker which that updater starts.
            if (tableVersion == FrameListUpdater.tableVersion) {
            // Published only when no updater has changed tableVersion since construction.
            // Otherwise MainWindow keeps its current tables, and the lookups below run against
            // them.
            MainWindow.frameTable = (Object[][]) results[0];
            MainWindow.secondaryRows = (Object[][]) results[1];
            MainWindow.lightCalibrationDetails = (Object[][]) results[2];
            MainWindow.starResults = (Object[][]) results[3];
            MainWindow.registrationTarget = (Object[][][]) results[4];
            MainWindow.normalizationResults = (Object[]) results[5];
            }
            
            //find the row of the selected file
            MainWindow.selectedFrameIndex = -1;
            // The search compares Files with equals, so a matching path is enough. When the file
            // is absent, the index stays -1.
            if ( MainWindow.frameTable != null && MainWindow.selectedFile != null) 
            {
                for (int k = 0; k < MainWindow.frameTable.length; k++)
                {
                    // Every row of MainWindow.frameTable must hold a File in column 2, or the cast
                    // throws ClassCastException.
                    if ( ((File) MainWindow.frameTable[k][2]).equals(MainWindow.selectedFile) 
                    ) // index matching file is found
                    {
                        MainWindow.selectedFrameIndex = k;
                        break;
                    }//end if
                }//end for
            }//end if
            
            //find the row of the current file
            MainWindow.selectedRow = -1;
            // The clicked file gets its own search in the same way. Its row goes to
            // MainWindow.selectedRow, which is -1 when nothing matches.
            if ( MainWindow.frameTable != null && MainWindow.clickedFile != null) 
            {
                for (int k = 0; k < MainWindow.frameTable.length; k++)
                {
                    if ( ((File) MainWindow.frameTable[k][2]).equals(MainWindow.clickedFile) 
                    ) // index matching file is found
                    {
                        MainWindow.selectedRow = k;
                        break;
                    }//end if
                }//end for
            }//end if
            
            // The pending flag is cleared before the table refresh, so the refresh sees the load
            // as finished.
            MainWindow.loadPending = false;
            
            // The table view is redrawn from whatever MainWindow.frameTable now holds.
            MainWindow.frameList.refreshTable();
             
            // A stacking worker still running from an earlier table is cancelled and dropped
            // before a new one is made.
            if (MainWindow.lightsStackWorker != null)
            {
                if (! MainWindow.lightsStackWorker.isDone())
                {
                    MainWindow.lightsStackWorker.cancel(true);
                }
                MainWindow.lightsStackWorker = null;
            }
            
            // The new stacking worker is built from MainWindow.frameTable, which is this run's
            // table unless the version check above kept the older one.
            MainWindow.lightsStackWorker = new LightsToStackWorker(MainWindow.frameTable, this.request.compact);
            
            // The worker is submitted to the shared primaryExecutor rather than started on its own
            // thread.
            AstroPixelProcessor.primaryExecutor.submit( MainWindow.lightsStackWorker );
        } 
        catch (InterruptedException ignore) 
        {
            // On an interrupt nothing is published. The status and the results chart are refreshed
            // instead.
            ConsolePanel.writeLine("Construct Frame Details List: interrupted exception... ");
            
            MainWindow.setStatus("Construct Frame Details List");
            
            new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, this.request.compact).refreshSeries(true);
        } 
        catch (ExecutionException e) 
        {
            ConsolePanel.writeLine("Construct Frame Details List: encountered an Execution exception.. ");
            
            // A failure in the background run is shown through ModuleErrorDialog with the cause
            // wrapped in the ExecutionException. MainWindow keeps its previous tables.
            ModuleErrorDialog.showModuleError(e, "ConstructFrameDetailsListWorker");
           
            MainWindow.setStatus("Construct Frame Details List");
           
            new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, this.request.compact).refreshSeries(true);
        }
        catch (CancellationException ce)     
        {
            // A cancelled run publishes nothing, and the previous tables stay in MainWindow.
            ConsolePanel.writeLine("Construct Frame Details List: was cancelled...");
            MainWindow.setStatus("Construct Frame Details List");
            
            new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, this.request.compact).refreshSeries(true);
        }
        
        // The fields were already cleared at the end of the full background path. Clearing them
        // again covers runs that returned early.
        frameRows = null;
        calibrationFrames = null;
        normalizationData = null;
        starAnalysisData = null;
        registrationData = null;
        fileMarks = null;

        ConsolePanel.writeLine("CONSTRUCT FRAME DETAILS LIST: finished");
        
        MainWindow.setStatus( 
            new String( "Construct Frame Details List..." )
        );
        
        // The monitor is closed and dropped on every path, so a FrameListPanel must set a new
        // monitor before the next worker runs.
        this.request.progressMonitor.close();
        this.request.progressMonitor = null;
        
        // Each finished worker lowers the panel's count by one, whatever the outcome.
        FrameListPanel.decrementCount();
        
        // Both flags are set true after every list rebuild, including a cancelled one.
        MasterVerificationTask.verifyActive = true;
        MatchCalibrationMasters.matchInProgress = true;
        // The gate is reopened under the same FrameListPanel.class lock that claimGate takes. That
        // includes runs that were cancelled, ended early, or never took the gate because skipWait
        // was set.
        synchronized (FrameListPanel.class)
        {
            FrameListPanel.enabled = true;
        }
    }
    
}//end class
