/*
 * Shows the frame list as a Swing table that reads its rows from the shared array
 * MainWindow.frameTable and picks each row's colors in prepareRenderer. The column order lives in
 * the static byte array AstroPixelProcessor.frameListColumnOrder. captureColumnOrder writes the
 * on-screen order into it. applyColumnOrder first puts the columns back in canonical
 * frameListColumns order through syncColumnOrder, then rearranges them from that array.
 * refreshTable reloads the model on the event dispatch thread and calls updateRowState, which
 * rebuilds the per-filename flags in MainWindow.selectionState; prepareRenderer reads those flags
 * and rewrites them during a multi-row selection. Column lookups mostly compare label text,
 * because a column's identifier can be a String or a NamedIcon once updateSortHeaders has replaced
 * its header.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.PreferenceSaver;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.tools.NamedIcon;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of frames backed by MainWindow.frameTable. Rows are colored by reference and locked state,
 * analysis failures, frame type and filter. The column order is kept in
 * AstroPixelProcessor.frameListColumnOrder, and per-row selection flags are kept in
 * MainWindow.selectionState, keyed by filename.
 */
public class FrameTable extends JTable {

    // Header colors
    public static final Color HEADER_BACKGROUND = new Color(30, 30, 30);

    // General colors
    public static final Color BACKGROUND_DARK = new Color(40, 40, 40);
    /**
     * Light foreground, paired with REF_BACKGROUND on rows whose status holds REF, whether those
     * rows are the reference, locked, or inside a selection.
     */
    private final Color LIGHT_TEXT = new Color(240, 240, 240);
    private final Color DARK_TEXT = new Color(50, 50, 50);
    private final Color MID_GREY = new Color(80, 80, 80);
    /**
     * Foreground for rows whose use flag in column 0 is false, both in the unselected cream scheme
     * and under a multi-row selection.
     */
    private final Color MUTED_TEXT = new Color(150, 150, 150);

    // Status colors - warm tones for failed analysis statuses
    private final Color CREAM = new Color(245, 240, 225);
    /**
     * PEACH and PALE_YELLOW alternate on even and odd rows whose only failure is star analysis.
     */
    private final Color PEACH = new Color(255, 225, 180);
    private final Color PALE_YELLOW = new Color(255, 245, 200);
    /**
     * The SALMON pair covers rows where registration failed but normalization did not, whatever
     * the star analysis status is.
     */
    private final Color SALMON = new Color(255, 180, 140);
    private final Color LIGHT_SALMON = new Color(255, 210, 170);
    /**
     * The ROSE pair covers every row whose normalization failed, whatever the other two statuses
     * are.
     */
    private final Color ROSE = new Color(255, 160, 160);
    private final Color LIGHT_ROSE = new Color(255, 190, 190);

    // Selection and reference frame colors
    private final Color PALE_BLUE = new Color(200, 225, 250);
    /**
     * Background for a locked row that is not the reference and has no REF status, and for most
     * rows inside a multi-row selection.
     */
    private final Color BLUE_SELECTED = new Color(150, 200, 250);
    /**
     * Used for any row whose status text contains " REF" when that row is the reference, the
     * locked row, or inside a selection.
     */
    private final Color REF_BACKGROUND = new Color(25, 25, 75);
    /**
     * Used only for the reference row while it is inside a multi-row selection and its status has
     * no REF.
     */
    private final Color SELECTED_REF_BACKGROUND = new Color(40, 40, 90);

    // Default row colors
    private final Color DEFAULT_BACKGROUND = new Color(230, 230, 230);
    /**
     * DEFAULT_BACKGROUND and DEFAULT_FOREGROUND are the fallback for unrecognised frame types and
     * for frameTypes[0] rows that match no filter test.
     */
    private final Color DEFAULT_FOREGROUND = new Color(25, 25, 25);
    /**
     * Fallback background for frameTypes[1] and frameTypes[7] rows whose filter label matches no
     * test, paired with DARK_FOREGROUND.
     */
    private final Color LIGHT_GREY = new Color(200, 200, 200);
    private final Color DARK_FOREGROUND = new Color(25, 25, 25);

    // Filter colors
    private final Color WHITE = new Color(255, 255, 255);
    /**
     * Text color on the WHITE background that luminance-like filter labels get.
     */
    private final Color NEAR_BLACK = new Color(10, 10, 10);
    /**
     * Red filter rows use this background; their text color is LIGHT_FOREGROUND rather than a
     * matching RED_DARK_TEXT field.
     */
    private final Color RED_DARK = new Color(135, 0, 0);
    private final Color LIGHT_FOREGROUND = new Color(240, 240, 240);
    /**
     * RED_MEDIUM, RED_DEEP and RED_DEEPEST mark the hydrogen-alpha, sulphur and nitrogen filter
     * matches, going darker in that order.
     */
    private final Color RED_MEDIUM = new Color(110, 0, 0);
    private final Color RED_MEDIUM_TEXT = new Color(240, 240, 240);
    private final Color RED_DEEP = new Color(80, 0, 0);
    private final Color RED_DEEP_TEXT = new Color(240, 240, 240);
    private final Color RED_DEEPEST = new Color(40, 0, 0);
    private final Color RED_DEEPEST_TEXT = new Color(240, 240, 240);
    private final Color GREEN_DARK = new Color(0, 90, 0);
    private final Color GREEN_DARK_TEXT = new Color(240, 240, 240);
    /**
     * Background for oxygen filter matches.
     */
    private final Color CYAN_DARK = new Color(0, 100, 100);
    private final Color CYAN_DARK_TEXT = new Color(240, 240, 240);
    private final Color BLUE_DARK = new Color(0, 0, 140);
    private final Color BLUE_DARK_TEXT = new Color(240, 240, 240);
    /**
     * Background for hydrogen-beta filter matches.
     */
    private final Color TEAL_DARK = new Color(0, 70, 110);
    private final Color TEAL_DARK_TEXT = new Color(240, 240, 240);

    // Frame type colors
    private final Color GREY_NEUTRAL = new Color(90, 90, 90);
    private final Color GREY_NEUTRAL_TEXT = new Color(240, 240, 240);

    /**
     * Shared by frameTypes[11] and frameTypes[12].
     */
    private final Color GREY_DARK = new Color(60, 60, 60);
    private final Color GREY_DARK_TEXT = new Color(240, 240, 240);

    /**
     * Shared by frameTypes[3] and frameTypes[9]; it has the same RGB as HEADER_BACKGROUND.
     */
    private final Color BLACK_BACKGROUND = new Color(30, 30, 30);
    private final Color BLACK_TEXT = new Color(240, 240, 240);

    /**
     * Fallback for frameTypes[10] rows with no filter match; it has the same RGB as WHITE.
     */
    private final Color WHITE_TWO = new Color(255, 255, 255);
    private final Color NEAR_BLACK_TWO = new Color(10, 10, 10);

    /**
     * Pair for frameTypes[4] rows.
     */
    private final Color MINT = new Color(235, 255, 235);
    private final Color MINT_TEXT = new Color(10, 10, 10);

    /**
     * Shared by frameTypes[13], frameTypes[14] and frameTypes[15].
     */
    private final Color GREY_LIGHT = new Color(210, 210, 210);
    private final Color GREY_LIGHT_TEXT = new Color(30, 30, 30);

    /**
     * Pair for frameTypes[6] rows.
     */
    private final Color GREY_MID = new Color(180, 180, 180);
    private final Color GREY_MID_TEXT = new Color(25, 25, 25);

    /**
     * Created in the constructor from this table and frameListColumns. refreshTable feeds it
     * MainWindow.frameTable, and updateRowState asks it to autosize the columns.
     */
    FrameTableModel tableModel;
    /**
     * Kept in a field so removeHeaderListener can pass the very instance that was added, since AWT
     * removes listeners by reference.
     */
    private FrameHeaderMouseListener headerListener;
    /**
     * Set in the constructor; removeHeaderListener and addHeaderListener need it to be non-null.
     */
    private JTableHeader tableHeader;
    public boolean flatTable = false;

    /**
     * Puts the view columns back into canonical order, so view position i holds the column
     * labelled frameListColumns[i]. With N the length of the order array, it needs each of the
     * first N labels to match one of the first N view columns.
     */
    private void syncColumnOrder() {

        // A saved order of the wrong length is replaced by the default array, so the loops below
        // take their sizes from the default length.
        if (AstroPixelProcessor.frameListColumnOrder.length != PreferenceSaver.defaultFrameListColumnOrder.length) {
            AstroPixelProcessor.frameListColumnOrder = PreferenceSaver.defaultFrameListColumnOrder;
        }
        // All columns are collected before any is removed, because removing them would shift the
        // indices that the search reads.
        TableColumn[] orderedColumns = new TableColumn[AstroPixelProcessor.frameListColumnOrder.length];
        String columnLabel;
        for (int i = 0; i < orderedColumns.length; i++) {
            // Example: if the view shows labels B, A, C and the canonical list is A, B, C, then
            // i=0 finds A at j=1, i=1 finds B at j=0 and i=2 finds C at j=2, giving the view order
            // A, B, C.
            columnLabel = AstroPixelProcessor.frameListColumns[i];
            for (int j = 0; j < AstroPixelProcessor.frameListColumnOrder.length; j++) {
                // getIdentifier falls back to the header value when no identifier was set. Once
                // updateSortHeaders has stored a NamedIcon there, the label is read from its text.
                Object identifier = getColumnModel().getColumn(j).getIdentifier();
                String idString = "";
                if (identifier instanceof String) {
                    idString = (String) identifier;
                } else if (identifier instanceof NamedIcon) {
                    idString = ((NamedIcon) identifier).text;
                }
                if (idString.equals(columnLabel)) {
                    orderedColumns[i] = getColumnModel().getColumn(j);
                    break;
                }
            }
        }
        // Emptying the column model and adding the collected columns back rebuilds the view order
        // in one pass. The same TableColumn objects are reused, so their renderers and widths
        // stay.
        while (getColumnModel().getColumnCount() > 0) {
            getColumnModel().removeColumn(getColumnModel().getColumn(0));
        }
        for (int i = 0; i < AstroPixelProcessor.frameListColumnOrder.length; i++) {
            getColumnModel().addColumn(orderedColumns[i]);
        }
        orderedColumns = null;
        // Reloads the model data and, through refreshTable, reruns updateRowState.
        refreshTable();
    }

    /**
     * Starts from canonical order, so each entry of frameListColumnOrder names a canonical column
     * index, then fills view slot i with the column at index frameListColumnOrder[i]. Example:
     * order {2, 0, 1} over labels A, B, C shows C, A, B.
     */
    public void applyColumnOrder() {

        syncColumnOrder();
        
        // The columns are looked up before the removal loop, while view indices still equal
        // canonical ones after syncColumnOrder.
        TableColumn[] orderedColumns = new TableColumn[AstroPixelProcessor.frameListColumnOrder.length];
        String idString;
        for (int i = 0; i < orderedColumns.length; i++) {
            // Each entry must be a valid column index, or getColumn throws.
            orderedColumns[i] = getColumnModel().getColumn(AstroPixelProcessor.frameListColumnOrder[i]);
            Object identifier = getColumnModel().getColumn(AstroPixelProcessor.frameListColumnOrder[i]).getIdentifier();
            idString = "";
            if (identifier instanceof String) {
                idString = (String) identifier;
            } else if (identifier instanceof NamedIcon) {
                idString = ((NamedIcon) identifier).text;
            }
        }
        // Same rebuild as in syncColumnOrder: clear the model, then add the picked columns in slot
        // order.
        while (getColumnModel().getColumnCount() > 0) {
            getColumnModel().removeColumn(getColumnModel().getColumn(0));
        }
        for (int i = 0; i < AstroPixelProcessor.frameListColumnOrder.length; i++) {
            getColumnModel().addColumn(orderedColumns[i]);
        }
        orderedColumns = null;
        refreshTable();
    }

    /**
     * Records the current on-screen column order into AstroPixelProcessor.frameListColumnOrder. It assumes
     * the view holds as many columns as columnNames has entries and columnOrder has slots. Columns
     * are matched by label text, not by object identity.
     */
    public void captureColumnOrder() {

        // A copy of its own: the array may be PreferenceSaver.defaultFrameListColumnOrder, which
        // the column order reset puts back.
        AstroPixelProcessor.frameListColumnOrder = AstroPixelProcessor.frameListColumnOrder.clone();
        String columnLabel;
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            // For canonical label i, the loop finds the view position j that shows it and stores i
            // in slot j. Each slot then names the canonical column on screen at that position, the
            // form applyColumnOrder reads. Example: view B, A, C over canonical A, B, C gives {1,
            // 0, 2}.
            columnLabel = AstroPixelProcessor.frameListColumns[i];
            for (int j = 0; j < AstroPixelProcessor.frameListColumnOrder.length; j++) {
                Object identifier = getColumnModel().getColumn(j).getIdentifier();
                String idString = "";
                if (identifier instanceof String) {
                    idString = (String) identifier;
                } else if (identifier instanceof NamedIcon) {
                    idString = ((NamedIcon) identifier).text;
                }
                if (idString.equals(columnLabel)) {
                    // The order array holds bytes, so the canonical index is narrowed to a byte.
                    AstroPixelProcessor.frameListColumnOrder[j] = (byte) i;
                    break;
                }
            }
        }
    }

    /**
     * Pairs with addHeaderListener: callers can detach header clicks and later reattach the same
     * listener.
     */
    public void removeHeaderListener() {
        tableHeader.removeMouseListener(headerListener);
    }
    
    public void addHeaderListener() {
        tableHeader.addMouseListener(headerListener);
    }

    /**
     * Builds the model from frameListColumns, hooks up the shared sort toggle and header clicks,
     * and assigns cell and header renderers by column label.
     */
    public FrameTable() {
        super();

        tableModel = new FrameTableModel(this, AstroPixelProcessor.frameListColumns);
        // The model is registered as a listener on its own change events.
        tableModel.addTableModelListener(tableModel);
        
        // setModel creates the view columns from the model, so at this point view index i is model
        // column i, which the renderer loop below relies on.
        setModel(tableModel);
        
        headerListener = new FrameHeaderMouseListener();
        // Toggling the sort order redisplays the frame list, passing the toggle's new state as one
        // of the arguments. The listener is kept in a static field as well as being added to the
        // toggle.
        AstroPixelProcessor.sortOrderListener = event -> new FrameListPanel().display(false, true, null,
                AstroPixelProcessor.sortOrderToggle.isSelected(), false, false);
        AstroPixelProcessor.sortOrderToggle.addItemListener(AstroPixelProcessor.sortOrderListener);
        tableHeader = getTableHeader();
        tableHeader.setBackground(HEADER_BACKGROUND);
        tableHeader.addMouseListener(headerListener);

        setFont(AstroPixelProcessor.tableFont);
        // Columns keep their own widths, and the table grows wider
        // than the viewport instead of squeezing them.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // These two renderer instances are shared by every column that uses that alignment.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);

        // Columns are matched by label, so each one gets its renderers whatever its position.
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            Object identifier = getColumnModel().getColumn(i).getIdentifier();
            String idString = "";
            if (identifier instanceof String) {
                idString = (String) identifier;
            } else if (identifier instanceof NamedIcon) {
                idString = ((NamedIcon) identifier).text;
            }
            // The column labelled frameListColumns[0] renders check boxes and uses an icon-label
            // header built on a centered delegate.
            if (idString.equals(AstroPixelProcessor.frameListColumns[0])) {
                getColumnModel().getColumn(i).setCellRenderer(new CheckBoxCellRenderer());
                CenteredCellRenderer pDelegate = new CenteredCellRenderer();
                IconLabelCellRenderer iHeader = new IconLabelCellRenderer(pDelegate);
                getColumnModel().getColumn(i).setHeaderRenderer(iHeader);
            } else if (idString.equals(AstroPixelProcessor.frameListColumns[1])) {
                getColumnModel().getColumn(i).setCellRenderer(leftRenderer);
                CenteredTextRenderer sDelegate = new CenteredTextRenderer();
                TextCellRenderer iHeader = new TextCellRenderer(sDelegate);
                getColumnModel().getColumn(i).setHeaderRenderer(iHeader);
            } else if (idString.equals(AstroPixelProcessor.frameListColumns[2]) || idString.equals(AstroPixelProcessor.frameListColumns[3]) || idString.equals(AstroPixelProcessor.frameListColumns[4]) || idString.equals(AstroPixelProcessor.frameListColumns[5])
                    || idString.equals(AstroPixelProcessor.frameListColumns[6]) || idString.equals(AstroPixelProcessor.frameListColumns[7]) || idString.equals(AstroPixelProcessor.frameListColumns[8]) || idString.equals(AstroPixelProcessor.frameListColumns[9])
                    || idString.equals(AstroPixelProcessor.frameListColumns[10]) || idString.equals(AstroPixelProcessor.frameListColumns[11]) || idString.equals(AstroPixelProcessor.frameListColumns[12])
                    || idString.equals(AstroPixelProcessor.frameListColumns[13]) || idString.equals(AstroPixelProcessor.frameListColumns[14]) ) {
                // Among labels 2 to 14, labels 2, 13 and 14 are left-aligned and the rest are
                // centered; all of them get the icon-text header renderer over HeaderCellRenderer.
                if (idString.equals(AstroPixelProcessor.frameListColumns[2]) || idString.equals(AstroPixelProcessor.frameListColumns[13]) || idString.equals(AstroPixelProcessor.frameListColumns[14])) {
                    getColumnModel().getColumn(i).setCellRenderer(leftRenderer);
                } else {
                    getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
                }
                HeaderCellRenderer pDelegate = new HeaderCellRenderer();
                IconTextCellRenderer iHeader = new IconTextCellRenderer(pDelegate);
                getColumnModel().getColumn(i).setHeaderRenderer(iHeader);
            
            } else {
                // Any column whose label is not among frameListColumns[0] to [14] gets centered
                // cells and a centered text header.
                getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
                CenteredTextRenderer pDelegate = new CenteredTextRenderer();
                TextCellRenderer iHeader = new TextCellRenderer(pDelegate);
                getColumnModel().getColumn(i).setHeaderRenderer(iHeader);
            }
        }

        // Only vertical lines separate the cells, so row colors form unbroken bands across each
        // row.
        setShowVerticalLines(true);
        setShowHorizontalLines(false);
        setGridColor(Color.LIGHT_GRAY);
    }

    /**
     * Rewrites every header as a NamedIcon carrying its label. The column named by the sort combo
     * box gets the descending icon when the toggle is selected and the ascending icon otherwise,
     * and every other column gets no icon. It walks view positions 0 to frameListColumns.length-1,
     * so the view must hold at least that many columns.
     */
    public void updateSortHeaders() {
        String idString;
        for (int i = 0; i < AstroPixelProcessor.frameListColumns.length; i++) {
            Object identifier = getColumnModel().getColumn(i).getIdentifier();
            idString = "";
            if (identifier instanceof String) {
                idString = (String) identifier;
            } else if (identifier instanceof NamedIcon) {
                idString = ((NamedIcon) identifier).text;
            }
            // Compares against the combo box's selected item text. With no selection,
            // getSelectedIndex is -1 and getItemAt returns null, so no header gets an icon.
            if (idString.equals(AstroPixelProcessor.sortColumnComboBox.getItemAt(AstroPixelProcessor.sortColumnComboBox.getSelectedIndex()))) {
                if (AstroPixelProcessor.sortOrderToggle.isSelected()) {
                    // The look and feel's standard table sort icons are used; if a key is missing,
                    // UIManager returns null and the header shows only text.
                    getColumnModel().getColumn(i).setHeaderValue(new NamedIcon(idString, UIManager.getIcon("Table.descendingSortIcon")));
                } else {
                    getColumnModel().getColumn(i).setHeaderValue(new NamedIcon(idString, UIManager.getIcon("Table.ascendingSortIcon")));
                }
            } else {
                getColumnModel().getColumn(i).setHeaderValue(new NamedIcon(idString, null));
            }
        }
        idString = null;
        // Recomputes selection flags and column sizes before both the header and the body repaint.
        updateRowState();
        getTableHeader().repaint();
        repaint();
    }

    /**
     * Off the event dispatch thread, this only queues refreshTable with invokeLater and
     * returns before the model changes. On that thread it loads MainWindow.frameTable into the
     * model, rebuilds the row state and repaints.
     */
    public synchronized void refreshTable() {

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refreshTable);
        } else {
            // setData must come before updateRowState, which takes its row count from the reloaded
            // model.
            tableModel.setData(MainWindow.frameTable);
            updateRowState();
            repaint();
        }
    }

    /**
     * Rebuilds MainWindow.selectionState to match the current rows. It holds one [filename, Boolean
     * selected] pair per row, taking the filename from frameData[row][1]. It assumes frameData has
     * at least getRowCount() rows. An empty table or null frameData sets rowSelection to null.
     */
    final void updateRowState() {
        // The row count comes from the table while the filenames come from MainWindow.frameTable,
        // so the two must agree in length.
        int numRows = getRowCount();
        if (numRows > 0 && MainWindow.frameTable != null) {
            // First build: every row starts unselected.
            if (MainWindow.selectionState == null) {
                MainWindow.selectionState = new Object[numRows][2];  // Objects [0] = filename, [1] = Booleans
                for (int a = 0; a < MainWindow.selectionState.length; a++) {
                    MainWindow.selectionState[a][0] = MainWindow.frameTable[a][1];
                    MainWindow.selectionState[a][1] = false;
                }
            } else {
                // The old pairs are copied because selectionState is replaced below, and each flag
                // must follow its filename rather than its row position.
                Object[][] prev = new Object[MainWindow.selectionState.length][2];
                for (int a = 0; a < prev.length; a++) {
                    prev[a][0] = MainWindow.selectionState[a][0];
                    prev[a][1] = MainWindow.selectionState[a][1];
                }
                MainWindow.selectionState = new Object[numRows][2];
                for (int a = 0; a < MainWindow.selectionState.length; a++) {
                    // Example: old state [a.fit true, b.fit false] with new rows [b.fit, c.fit,
                    // a.fit] gives [b.fit false, c.fit false, a.fit true].
                    String lightName = (String) MainWindow.frameTable[a][1];
                    boolean nameFound = false;
                    String prevName;
                    // The search is linear for each row, so the rebuild takes up to rows times
                    // old-rows comparisons; with repeated filenames the first old match supplies
                    // the flag.
                    for (int b = 0; b < prev.length; b++) {
                        prevName = (String) prev[b][0];
                        if (prevName.equals(lightName)) {
                            MainWindow.selectionState[a][0] = prevName;
                            MainWindow.selectionState[a][1] = prev[b][1];
                            nameFound = true;
                            break;
                        }
                        prevName = null;
                    }
                    // Filenames new to the table start unselected.
                    if (nameFound == false) {
                        MainWindow.selectionState[a][0] = MainWindow.frameTable[a][1];
                        MainWindow.selectionState[a][1] = false;
                    }
                }
                prev = null;
            }
        } else {
            // With an empty table or no frame data, all selection state is dropped.
            MainWindow.selectionState = null;
        }
        if (MainWindow.selectionState != null) {
            int rowsSelected = 0;
            for (int a = 0; a < MainWindow.selectionState.length; a++) {
                if ((Boolean) MainWindow.selectionState[a][1]) {
                    rowsSelected++;
                }
            }
            // multipleRowsSelected is true only when at least two flags are set; zero or one set
            // flag gives false.
            if (rowsSelected > 1) {
                MainWindow.multipleRowsSelected = true;
            } else {
                MainWindow.multipleRowsSelected = false;
            }                   
        } else {
            MainWindow.multipleRowsSelected = false;
        }
        
        // Clearing the snapshot means the next multi-row render in prepareRenderer starts from
        // all-false flags instead of restoring earlier ones.
        MainWindow.selectionSnapshot = null;
        // Column widths are refit after every rebuild, because the rows may have changed.
        tableModel.autoSizeColumns();
    }

    /**
     * Colors every cell by row, in this priority: reference or locked row, " REF" status, failed
     * or unused frame, then frame type and filter. A multi-row selection overrides all of these at
     * the end. While such a selection is active, this method also rewrites
     * MainWindow.selectionState. The view row index is used directly as an index into frameData, so
     * view rows must line up with frameData rows.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {

        // The superclass prepares the cell's value and standard selection look; everything below
        // only replaces its background and foreground.
        Component c = super.prepareRenderer(renderer, row, col);

        // Defaults used when there is no frame data or the row lies past its end: a used file with
        // empty statuses, frame type frameTypes[0] and filter label noFilter.
        String light_status = "";
        String light_localNormalizationStatus = "";
        String light_localRegistrationStatus = "";
        String light_overallAnalysisStatus = "";
        Boolean light_useFile = true;
        String light_filterName = "";
        String colorFilterLabel = AstroPixelProcessor.frameTypes[0];
        String calibFilterLabel = "noFilter";
        if (MainWindow.frameTable != null) {
            try {
                // Columns of frameTable read here: 0 use flag, 1 filename, 2 File, 6 star analysis
                // status, 7 normalization status, 13 status, 14 registration status.
                if (row < MainWindow.frameTable.length) {
                    light_status = (String) MainWindow.frameTable[row][13];
                    light_overallAnalysisStatus = (String) MainWindow.frameTable[row][6];  // star analysis status
                    light_localRegistrationStatus = (String) MainWindow.frameTable[row][14];  // registration status
                    light_localNormalizationStatus = (String) MainWindow.frameTable[row][7];  // normalization status
                    light_useFile = (Boolean) MainWindow.frameTable[row][0];
                    // The frame type is derived from the filename, and the filter label from the
                    // File together with MainWindow.secondaryRows.
                    colorFilterLabel = MainWindow.frameTypeOf((String) MainWindow.frameTable[row][1]);
                    calibFilterLabel = MainWindow.filterLabelFor((File) MainWindow.frameTable[row][2], MainWindow.secondaryRows);
                }
            } catch (ArrayIndexOutOfBoundsException noEntry) {
                // A row array too short for these columns falls back to the same defaults as an
                // absent row.
                light_status = "";
                light_overallAnalysisStatus = "";
                light_localRegistrationStatus = "";
                light_localNormalizationStatus = "";
                light_useFile = true;
                String light_regLocked = "";
                colorFilterLabel = AstroPixelProcessor.frameTypes[0];
                calibFilterLabel = "noFilter";
            }
        }

        // Both bounds are -1 when nothing is selected. specialSelection means the selection spans
        // at least two rows, even if some rows between the bounds are unselected.
        int selectedIndexStart = getSelectionModel().getMinSelectionIndex();
        int selectedIndexEnd = getSelectionModel().getMaxSelectionIndex();
        boolean specialSelection = false;
        if (selectedIndexStart >= 0 && selectedIndexEnd >= 0 && selectedIndexStart != selectedIndexEnd) {
            specialSelection = true;
            if (MainWindow.selectionState != null) {  // if there is a selection change event with multiple rows selected
                if (MainWindow.selectionSnapshot == null) {  // no previous selection state stored
                    // With no snapshot, every flag is cleared first, so only the current range
                    // stays set.
                    for (int a = 0; a < MainWindow.selectionState.length; a++) {  //  clear current multi-selection
                        MainWindow.selectionState[a][1] = false;
                    }
                } else {  //  set the old selection to prev table state
                    // With a snapshot, flags are restored from it before the range is added; the
                    // snapshot must be at least as long as selectionState.
                    for (int a = 0; a < MainWindow.selectionState.length; a++) {
                        MainWindow.selectionState[a][0] = MainWindow.selectionSnapshot[a][0];
                        MainWindow.selectionState[a][1] = MainWindow.selectionSnapshot[a][1];
                    }
                }
                // Every index from the minimum to the maximum bound is flagged; for example,
                // bounds 2 and 5 flag rows 2, 3, 4 and 5. The maximum must lie inside
                // selectionState. This runs on every cell render, not once per selection change.
                for (int a = selectedIndexStart; a <= selectedIndexEnd; a++) {
                    MainWindow.selectionState[a][1] = true; //  set current selection
                }
            }
        }

        // Highlight the master reference frame, if any, and also the registration-locked frame
        // These colors override all normal row color scheming.
        if (row == MainWindow.referenceFrameIndex && row == MainWindow.lockedFrameRow) {
            if (light_status.contains(" REF")) {
                c.setBackground(REF_BACKGROUND);
                c.setForeground(LIGHT_TEXT);
            } else {
                c.setBackground(MID_GREY);
                c.setForeground(PALE_BLUE);
            }
        } else if (row == MainWindow.referenceFrameIndex && row != MainWindow.lockedFrameRow) {  // this is a master frame, and it is not locked for registration
            if (light_status.contains(" REF")) {
                c.setBackground(REF_BACKGROUND);
                c.setForeground(LIGHT_TEXT);
            } else {
                c.setBackground(MID_GREY);
                c.setForeground(PALE_BLUE);
            }
        } else if (row != MainWindow.referenceFrameIndex && row == MainWindow.lockedFrameRow) {  // this is not a master frame, but it is locked
            // A locked row that is not the reference turns BLUE_SELECTED unless its status holds
            // REF.
            if (light_status.contains(" REF")) {
                c.setBackground(REF_BACKGROUND);
                c.setForeground(LIGHT_TEXT);
            } else {
                c.setBackground(BLUE_SELECTED);
                c.setForeground(DARK_TEXT);
            }
        } else if (light_status.contains(" REF")) {
            // Other rows with REF status get a dark background; the DARK_TEXT color serves as a
            // background here.
            c.setBackground(DARK_TEXT);
            c.setForeground(LIGHT_TEXT);
        } else if (light_overallAnalysisStatus.contains("star analysis failed") | light_localRegistrationStatus.contains("registration failed") | light_localNormalizationStatus.contains("normalization failed") | light_useFile.equals(false)) {
            // An unused file takes precedence over every failure color.
            if (light_useFile.equals(false)) {
                c.setBackground(CREAM);
                c.setForeground(MUTED_TEXT);
            } else if (light_overallAnalysisStatus.contains("star analysis failed") && !(light_localRegistrationStatus.contains("registration failed")) && !(light_localNormalizationStatus.contains("normalization failed"))) {
                if ((row & 1) == 0) {
                    c.setBackground(PEACH);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(PALE_YELLOW);
                    c.setForeground(DARK_TEXT);
                }
            } else if (light_overallAnalysisStatus.contains("star analysis failed") && light_localRegistrationStatus.contains("registration failed") && !(light_localNormalizationStatus.contains("normalization failed"))) {
                if ((row & 1) == 0) {
                    c.setBackground(SALMON);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_SALMON);
                    c.setForeground(DARK_TEXT);
                }
            } else if (!(light_overallAnalysisStatus.contains("star analysis failed")) && light_localRegistrationStatus.contains("registration failed") && !(light_localNormalizationStatus.contains("normalization failed"))) {
                if ((row & 1) == 0) {
                    c.setBackground(SALMON);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_SALMON);
                    c.setForeground(DARK_TEXT);
                }
            } else if (!(light_overallAnalysisStatus.contains("star analysis failed")) && !(light_localRegistrationStatus.contains("registration failed")) && light_localNormalizationStatus.contains("normalization failed")) {
                if ((row & 1) == 0) {
                    c.setBackground(ROSE);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_ROSE);
                    c.setForeground(DARK_TEXT);
                }
            } else if (!(light_overallAnalysisStatus.contains("star analysis failed")) && light_localRegistrationStatus.contains("registration failed") && light_localNormalizationStatus.contains("normalization failed")) {
                if ((row & 1) == 0) {
                    c.setBackground(ROSE);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_ROSE);
                    c.setForeground(DARK_TEXT);
                }
            } else if (light_overallAnalysisStatus.contains("star analysis failed") && !(light_localRegistrationStatus.contains("registration failed")) && light_localNormalizationStatus.contains("normalization failed")) {
                if ((row & 1) == 0) {
                    c.setBackground(ROSE);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_ROSE);
                    c.setForeground(DARK_TEXT);
                }
            } else if (light_overallAnalysisStatus.contains("star analysis failed") && light_localRegistrationStatus.contains("registration failed") && light_localNormalizationStatus.contains("normalization failed")) {
                if ((row & 1) == 0) {
                    c.setBackground(ROSE);
                    c.setForeground(DARK_TEXT);
                } else {
		    c.setBackground(LIGHT_ROSE);
                    c.setForeground(DARK_TEXT);
                }
            }
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[0])) {
            // A label of exactly R, in either case, always lands here, because this is the first
            // test and it checks equality with r.
            if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) || calibFilterLabel.toLowerCase().equals("r")) {
                c.setBackground(RED_DARK);
                c.setForeground(LIGHT_FOREGROUND);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) || calibFilterLabel.toLowerCase().equals("g")) {
                c.setBackground(GREEN_DARK);
                c.setForeground(GREEN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) || calibFilterLabel.toLowerCase().equals("b")) {
                c.setBackground(BLUE_DARK);
                c.setForeground(BLUE_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) || calibFilterLabel.toLowerCase().contains("h-alpha") || calibFilterLabel.toLowerCase().contains("ha") || calibFilterLabel.toLowerCase().contains("h a") || calibFilterLabel.toLowerCase().contains("h-a") || (calibFilterLabel.toLowerCase().contains("hydrogen-alfa") | calibFilterLabel.toLowerCase().contains("hydrogen-a") | calibFilterLabel.toLowerCase().contains("hydrogen alpha") | calibFilterLabel.toLowerCase().contains("hydrogen alfa") | calibFilterLabel.toLowerCase().contains("hydrogen a"))) {
                c.setBackground(RED_MEDIUM);
                c.setForeground(RED_MEDIUM_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("sulphurii") | calibFilterLabel.toLowerCase().contains("sii") | calibFilterLabel.toLowerCase().contains("s ii") | calibFilterLabel.toLowerCase().contains("s2") | calibFilterLabel.toLowerCase().contains("sulphur-ii") | calibFilterLabel.toLowerCase().contains("sulphur ii") | calibFilterLabel.toLowerCase().contains("sulfurii") | calibFilterLabel.toLowerCase().contains("sulfur-ii") | calibFilterLabel.toLowerCase().contains("sulfur ii"))) {
                c.setBackground(RED_DEEP);
                c.setForeground(RED_DEEP_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("oxygeniii") | calibFilterLabel.toLowerCase().contains("oiii") | calibFilterLabel.toLowerCase().contains("o iii") | calibFilterLabel.toLowerCase().contains("o3") | calibFilterLabel.toLowerCase().contains("oxygen-iii") | calibFilterLabel.toLowerCase().contains("oxygen iii") | calibFilterLabel.toLowerCase().contains("oxygen 3") | calibFilterLabel.toLowerCase().contains("oxygen3"))) {
                c.setBackground(CYAN_DARK);
                c.setForeground(CYAN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("luminance") | calibFilterLabel.toLowerCase().equals("l") | calibFilterLabel.toLowerCase().contains("lum"))) {
                c.setBackground(WHITE);
                c.setForeground(NEAR_BLACK);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("h-beta") | calibFilterLabel.toLowerCase().contains("hb") | calibFilterLabel.toLowerCase().contains("h b") | calibFilterLabel.toLowerCase().contains("h-b") | calibFilterLabel.toLowerCase().contains("hydrogen-beta") | calibFilterLabel.toLowerCase().contains("hydrogen-b") | calibFilterLabel.toLowerCase().contains("hydrogen beta") | calibFilterLabel.toLowerCase().contains("hydrogen b"))) {
                c.setBackground(TEAL_DARK);
                c.setForeground(TEAL_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) || calibFilterLabel.toLowerCase().contains("nitrogenii") || (calibFilterLabel.toLowerCase().contains("nitrogen2") | calibFilterLabel.toLowerCase().contains("nii") | calibFilterLabel.toLowerCase().contains("n ii") | calibFilterLabel.toLowerCase().contains("n2") | calibFilterLabel.toLowerCase().contains("nitrogen-ii") | calibFilterLabel.toLowerCase().contains("nitrogen ii") | calibFilterLabel.toLowerCase().contains("nitrogen-2") | calibFilterLabel.toLowerCase().contains("nitrogen 2"))) {
                c.setBackground(RED_DEEPEST);
                c.setForeground(RED_DEEPEST_TEXT);
            } else {
                // No filter test matched: this is the frameTypes[0] fallback.
                c.setBackground(DEFAULT_BACKGROUND);
                c.setForeground(DEFAULT_FOREGROUND);
            }
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[1])) {
            if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) || calibFilterLabel.toLowerCase().equals("r")) {
                c.setBackground(RED_DARK);
                c.setForeground(LIGHT_FOREGROUND);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) || calibFilterLabel.toLowerCase().equals("g")) {
                c.setBackground(GREEN_DARK);
                c.setForeground(GREEN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) || calibFilterLabel.toLowerCase().equals("b")) {
                c.setBackground(BLUE_DARK);
                c.setForeground(BLUE_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) || calibFilterLabel.toLowerCase().contains("h-alpha") || calibFilterLabel.toLowerCase().contains("ha") || calibFilterLabel.toLowerCase().contains("h a") || calibFilterLabel.toLowerCase().contains("h-a") || (calibFilterLabel.toLowerCase().contains("hydrogen-alfa") | calibFilterLabel.toLowerCase().contains("hydrogen-a") | calibFilterLabel.toLowerCase().contains("hydrogen alpha") | calibFilterLabel.toLowerCase().contains("hydrogen alfa") | calibFilterLabel.toLowerCase().contains("hydrogen a"))) {
                c.setBackground(RED_MEDIUM);
                c.setForeground(RED_MEDIUM_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("sulphurii") | calibFilterLabel.toLowerCase().contains("sii") | calibFilterLabel.toLowerCase().contains("s ii") | calibFilterLabel.toLowerCase().contains("s2") | calibFilterLabel.toLowerCase().contains("sulphur-ii") | calibFilterLabel.toLowerCase().contains("sulphur ii") | calibFilterLabel.toLowerCase().contains("sulfurii") | calibFilterLabel.toLowerCase().contains("sulfur-ii") | calibFilterLabel.toLowerCase().contains("sulfur ii"))) {
                c.setBackground(RED_DEEP);
                c.setForeground(RED_DEEP_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("oxygeniii") | calibFilterLabel.toLowerCase().contains("oiii") | calibFilterLabel.toLowerCase().contains("o iii") | calibFilterLabel.toLowerCase().contains("o3") | calibFilterLabel.toLowerCase().contains("oxygen-iii") | calibFilterLabel.toLowerCase().contains("oxygen iii") | calibFilterLabel.toLowerCase().contains("oxygen 3") | calibFilterLabel.toLowerCase().contains("oxygen3"))) {
                c.setBackground(CYAN_DARK);
                c.setForeground(CYAN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("luminance") | calibFilterLabel.toLowerCase().equals("l") | calibFilterLabel.toLowerCase().contains("lum"))) {
                c.setBackground(WHITE);
                c.setForeground(NEAR_BLACK);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("h-beta") | calibFilterLabel.toLowerCase().contains("hb") | calibFilterLabel.toLowerCase().contains("h b") | calibFilterLabel.toLowerCase().contains("h-b") | calibFilterLabel.toLowerCase().contains("hydrogen-beta") | calibFilterLabel.toLowerCase().contains("hydrogen-b") | calibFilterLabel.toLowerCase().contains("hydrogen beta") | calibFilterLabel.toLowerCase().contains("hydrogen b"))) {
                c.setBackground(TEAL_DARK);
                c.setForeground(TEAL_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) || calibFilterLabel.toLowerCase().contains("nitrogenii") || (calibFilterLabel.toLowerCase().contains("nitrogen2") | calibFilterLabel.toLowerCase().contains("nii") | calibFilterLabel.toLowerCase().contains("n ii") | calibFilterLabel.toLowerCase().contains("n2") | calibFilterLabel.toLowerCase().contains("nitrogen-ii") | calibFilterLabel.toLowerCase().contains("nitrogen ii") | calibFilterLabel.toLowerCase().contains("nitrogen-2") | calibFilterLabel.toLowerCase().contains("nitrogen 2"))) {
                c.setBackground(RED_DEEPEST);
                c.setForeground(RED_DEEPEST_TEXT);
            } else {
                c.setBackground(LIGHT_GREY);
                c.setForeground(DARK_FOREGROUND);
            }
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[2])) {
            c.setBackground(GREY_NEUTRAL);
            c.setForeground(GREY_NEUTRAL_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[3])) {
            c.setBackground(BLACK_BACKGROUND);
            c.setForeground(BLACK_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[11])) {
            c.setBackground(GREY_DARK);
            c.setForeground(GREY_DARK_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[4])) {
            c.setBackground(MINT);
            c.setForeground(MINT_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[6])) {
            c.setBackground(GREY_MID);
            c.setForeground(GREY_MID_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[7])) {
            if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) || calibFilterLabel.toLowerCase().equals("r")) {
                c.setBackground(RED_DARK);
                c.setForeground(LIGHT_FOREGROUND);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) || calibFilterLabel.toLowerCase().equals("g")) {
                c.setBackground(GREEN_DARK);
                c.setForeground(GREEN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) || calibFilterLabel.toLowerCase().equals("b")) {
                c.setBackground(BLUE_DARK);
                c.setForeground(BLUE_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) || calibFilterLabel.toLowerCase().contains("h-alpha") || calibFilterLabel.toLowerCase().contains("ha") || calibFilterLabel.toLowerCase().contains("h a") || calibFilterLabel.toLowerCase().contains("h-a") || (calibFilterLabel.toLowerCase().contains("hydrogen-alfa") | calibFilterLabel.toLowerCase().contains("hydrogen-a") | calibFilterLabel.toLowerCase().contains("hydrogen alpha") | calibFilterLabel.toLowerCase().contains("hydrogen alfa") | calibFilterLabel.toLowerCase().contains("hydrogen a"))) {
                c.setBackground(RED_MEDIUM);
                c.setForeground(RED_MEDIUM_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("sulphurii") | calibFilterLabel.toLowerCase().contains("sii") | calibFilterLabel.toLowerCase().contains("s ii") | calibFilterLabel.toLowerCase().contains("s2") | calibFilterLabel.toLowerCase().contains("sulphur-ii") | calibFilterLabel.toLowerCase().contains("sulphur ii") | calibFilterLabel.toLowerCase().contains("sulfurii") | calibFilterLabel.toLowerCase().contains("sulfur-ii") | calibFilterLabel.toLowerCase().contains("sulfur ii"))) {
                c.setBackground(RED_DEEP);
                c.setForeground(RED_DEEP_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("oxygeniii") | calibFilterLabel.toLowerCase().contains("oiii") | calibFilterLabel.toLowerCase().contains("o iii") | calibFilterLabel.toLowerCase().contains("o3") | calibFilterLabel.toLowerCase().contains("oxygen-iii") | calibFilterLabel.toLowerCase().contains("oxygen iii") | calibFilterLabel.toLowerCase().contains("oxygen 3") | calibFilterLabel.toLowerCase().contains("oxygen3"))) {
                c.setBackground(CYAN_DARK);
                c.setForeground(CYAN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("luminance") | calibFilterLabel.toLowerCase().equals("l") | calibFilterLabel.toLowerCase().contains("lum"))) {
                c.setBackground(WHITE);
                c.setForeground(NEAR_BLACK);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("h-beta") | calibFilterLabel.toLowerCase().contains("hb") | calibFilterLabel.toLowerCase().contains("h b") | calibFilterLabel.toLowerCase().contains("h-b") | calibFilterLabel.toLowerCase().contains("hydrogen-beta") | calibFilterLabel.toLowerCase().contains("hydrogen-b") | calibFilterLabel.toLowerCase().contains("hydrogen beta") | calibFilterLabel.toLowerCase().contains("hydrogen b"))) {
                c.setBackground(TEAL_DARK);
                c.setForeground(TEAL_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) || calibFilterLabel.toLowerCase().contains("nitrogenii") || (calibFilterLabel.toLowerCase().contains("nitrogen2") | calibFilterLabel.toLowerCase().contains("nii") | calibFilterLabel.toLowerCase().contains("n ii") | calibFilterLabel.toLowerCase().contains("n2") | calibFilterLabel.toLowerCase().contains("nitrogen-ii") | calibFilterLabel.toLowerCase().contains("nitrogen ii") | calibFilterLabel.toLowerCase().contains("nitrogen-2") | calibFilterLabel.toLowerCase().contains("nitrogen 2"))) {
                c.setBackground(RED_DEEPEST);
                c.setForeground(RED_DEEPEST_TEXT);
            } else {
                c.setBackground(LIGHT_GREY);
                c.setForeground(DARK_FOREGROUND);
            }
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[8])) {
            c.setBackground(GREY_NEUTRAL);
            c.setForeground(GREY_NEUTRAL_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[12])) {
            c.setBackground(GREY_DARK);
            c.setForeground(GREY_DARK_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[9])) {
            c.setBackground(BLACK_BACKGROUND);
            c.setForeground(BLACK_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[10])) {
            if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) || calibFilterLabel.toLowerCase().equals("r")) {
                c.setBackground(RED_DARK);
                c.setForeground(LIGHT_FOREGROUND);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) || calibFilterLabel.toLowerCase().equals("g")) {
                c.setBackground(GREEN_DARK);
                c.setForeground(GREEN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) || calibFilterLabel.toLowerCase().equals("b")) {
                c.setBackground(BLUE_DARK);
                c.setForeground(BLUE_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) || calibFilterLabel.toLowerCase().contains("h-alpha") || calibFilterLabel.toLowerCase().contains("ha") || calibFilterLabel.toLowerCase().contains("h a") || calibFilterLabel.toLowerCase().contains("h-a") || (calibFilterLabel.toLowerCase().contains("hydrogen-alfa") | calibFilterLabel.toLowerCase().contains("hydrogen-a") | calibFilterLabel.toLowerCase().contains("hydrogen alpha") | calibFilterLabel.toLowerCase().contains("hydrogen alfa") | calibFilterLabel.toLowerCase().contains("hydrogen a"))) {
                c.setBackground(RED_MEDIUM);
                c.setForeground(RED_MEDIUM_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("sulphurii") | calibFilterLabel.toLowerCase().contains("sii") | calibFilterLabel.toLowerCase().contains("s ii") | calibFilterLabel.toLowerCase().contains("s2") | calibFilterLabel.toLowerCase().contains("sulphur-ii") | calibFilterLabel.toLowerCase().contains("sulphur ii") | calibFilterLabel.toLowerCase().contains("sulfurii") | calibFilterLabel.toLowerCase().contains("sulfur-ii") | calibFilterLabel.toLowerCase().contains("sulfur ii"))) {
                c.setBackground(RED_DEEP);
                c.setForeground(RED_DEEP_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("oxygeniii") | calibFilterLabel.toLowerCase().contains("oiii") | calibFilterLabel.toLowerCase().contains("o iii") | calibFilterLabel.toLowerCase().contains("o3") | calibFilterLabel.toLowerCase().contains("oxygen-iii") | calibFilterLabel.toLowerCase().contains("oxygen iii") | calibFilterLabel.toLowerCase().contains("oxygen 3") | calibFilterLabel.toLowerCase().contains("oxygen3"))) {
                c.setBackground(CYAN_DARK);
                c.setForeground(CYAN_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("luminance") | calibFilterLabel.toLowerCase().equals("l") | calibFilterLabel.toLowerCase().contains("lum"))) {
                c.setBackground(WHITE);
                c.setForeground(NEAR_BLACK);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) || (calibFilterLabel.toLowerCase().contains("h-beta") | calibFilterLabel.toLowerCase().contains("hb") | calibFilterLabel.toLowerCase().contains("h b") | calibFilterLabel.toLowerCase().contains("h-b") | calibFilterLabel.toLowerCase().contains("hydrogen-beta") | calibFilterLabel.toLowerCase().contains("hydrogen-b") | calibFilterLabel.toLowerCase().contains("hydrogen beta") | calibFilterLabel.toLowerCase().contains("hydrogen b"))) {
                c.setBackground(TEAL_DARK);
                c.setForeground(TEAL_DARK_TEXT);
            } else if (calibFilterLabel.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) || calibFilterLabel.toLowerCase().contains("nitrogenii") || (calibFilterLabel.toLowerCase().contains("nitrogen2") | calibFilterLabel.toLowerCase().contains("nii") | calibFilterLabel.toLowerCase().contains("n ii") | calibFilterLabel.toLowerCase().contains("n2") | calibFilterLabel.toLowerCase().contains("nitrogen-ii") | calibFilterLabel.toLowerCase().contains("nitrogen ii") | calibFilterLabel.toLowerCase().contains("nitrogen-2") | calibFilterLabel.toLowerCase().contains("nitrogen 2"))) {
                c.setBackground(RED_DEEPEST);
                c.setForeground(RED_DEEPEST_TEXT);
            } else {
                c.setBackground(WHITE_TWO);
                c.setForeground(NEAR_BLACK_TWO);
            }
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[13])) {
            c.setBackground(GREY_LIGHT);
            c.setForeground(GREY_LIGHT_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[14])) {
            c.setBackground(GREY_LIGHT);
            c.setForeground(GREY_LIGHT_TEXT);
        } else if (colorFilterLabel.equals(AstroPixelProcessor.frameTypes[15])) {
            c.setBackground(GREY_LIGHT);
            c.setForeground(GREY_LIGHT_TEXT);
        } else {
            // Any other frame type label gets the default pair.
            c.setBackground(DEFAULT_BACKGROUND);
            c.setForeground(DEFAULT_FOREGROUND);
        }

        // Selected rows override the row color scheme
        if ((MainWindow.multipleRowsSelected | specialSelection) && row < MainWindow.selectionState.length && MainWindow.selectionState[row][1] != null && (((Boolean) MainWindow.selectionState[row][1]) | (row >= selectedIndexStart && row <= selectedIndexEnd))) {
            // Inside a selection, REF status still wins, then the reference row, then the muted
            // text for unused files.
            if (light_status.contains(" REF")) {
                c.setBackground(REF_BACKGROUND);
                c.setForeground(LIGHT_TEXT);
            } else if (row == MainWindow.referenceFrameIndex) {  // this is a master frame
                c.setBackground(SELECTED_REF_BACKGROUND);
                c.setForeground(PALE_BLUE);
            } else if (light_useFile.equals(false)) {
                c.setBackground(BLUE_SELECTED);
                c.setForeground(MUTED_TEXT);
            } else {
                c.setBackground(BLUE_SELECTED);
                c.setForeground(DARK_TEXT);
            }
        }
        renderer = null;
        light_status = null;
        light_localNormalizationStatus = null;
        light_localRegistrationStatus = null;
        light_overallAnalysisStatus = null;
        // Every path through the chains above sets both colors, so the returned component's colors
        // are decided entirely by this row.
        return c;
    }
}
