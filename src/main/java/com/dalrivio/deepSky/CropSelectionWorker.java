/*
 * Runs one crop-drawing session on the reference frame. The constructor does the setup at once on
 * the calling thread: it marks the session active, saves the scrollbar positions, points the
 * preview at the reference frame, detaches the frame selection listener and starts loading the
 * preview. doInBackground then polls until the preview is finished or the session ends, and
 * prompts the user. done installs the crop mouse handler on the active viewer. A later
 * CompositionSelectorWorker check ends the session by clearing host.cropSelectionActive, and
 * ViewportRefreshTask then undoes the listener changes.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.TextAreaFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CropSelectionWorker extends SwingWorker<Void, Void> {
    
    /**
     * Shared with CompositionSelectorWorker. This worker sets cropSelectionActive, reads it to
     * learn whether the session has ended, and reads referenceFrameIndex.
     */
    private final CompositionState host;
    
    /**
     * All setup happens here, before execute is called, so the worker must be built on the event
     * thread, as CompositionSelectorWorker's check does.
     */
    public CropSelectionWorker(final CompositionState host) 
        {
            super();
            this.host = Objects.requireNonNull(host);
            MainWindow.prepareViewerUpdate();
            // The drawn-rectangle flag is cleared for the new session, so closing it without
            // drawing falls back to the first composition.
            MainWindow.rectValid = false;
            host.cropSelectionActive = true;
            
            // Any selected row in the frame list is deselected; -1 means nothing is selected, and
            // the guard skips that case.
            final int compt = MainWindow.frameList.getSelectedRow();
                                    
            if (compt != -1)
                {
                    MainWindow.frameList.removeRowSelectionInterval(compt, compt);
                }
            
            // The positions are saved from whichever scrollbars the active viewer uses. The GL
            // scrollbars are used only when the OpenGL viewer is active and detached; every other
            // case uses the main pair.
            if (AstroPixelProcessor.openGlViewerActive)
            {
                if (AstroPixelProcessor.imageViewerDetached)
                    {
                        AstroPixelProcessor.savedFirstControlValue = AstroPixelProcessor.glHorizontalScrollbar.getValue();
                        AstroPixelProcessor.savedSecondControlValue = AstroPixelProcessor.glVerticalScrollbar.getValue();
                    }
                else
                    {
                        AstroPixelProcessor.savedFirstControlValue = AstroPixelProcessor.horizontalScrollBar.getValue();
                        AstroPixelProcessor.savedSecondControlValue = AstroPixelProcessor.verticalScrollBar.getValue();
                    }
            } 
            else 
            {
                AstroPixelProcessor.savedFirstControlValue = AstroPixelProcessor.horizontalScrollBar.getValue();
                AstroPixelProcessor.savedSecondControlValue = AstroPixelProcessor.verticalScrollBar.getValue();
            }

            
            
            // Cleared before the load starts, so the wait loop waits for this preview and not for
            // an earlier one.
            PreviewFilter.finished = false;

            // The index comes from the check's scan of column 13, and column 2 of that row must
            // hold a File. The preview and the reference point to the same file.
            MainWindow.referenceFrameIndex = host.referenceFrameIndex;
            MainWindow.previewFrameFile = (File) MainWindow.frameTable[MainWindow.referenceFrameIndex][2];
            MainWindow.referenceFile = (File) MainWindow.frameTable[MainWindow.referenceFrameIndex][2];
            MainWindow.previewFrameIndex = MainWindow.referenceFrameIndex;

            AstroPixelProcessor.mainTabbedPane.setSelectedIndex(1);

            // Detached for the whole session; ViewportRefreshTask adds it back once the crop has
            // been read.
            MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);

            MainWindow.cropPreviewRequested = true;

            // Loads the preview on the same viewer chosen for the scrollbars above.
            if (AstroPixelProcessor.openGlViewerActive) 
            {
                if (AstroPixelProcessor.imageViewerDetached)
                    MainWindow.imageViewerCanvas.loadPreview();
                else
                    MainWindow.imageCanvas.loadPreview();
            } 
            else
                MainWindow.imagePanel.loadPreview();

            SwingUtilities.invokeLater(new ShowPreviewTask(CropSelectionWorker.this));

        }
    
    protected Void waitForCropSelection() throws InterruptedException, InvocationTargetException 
        {
            // Polls every 10 ms until the preview is finished, or until the session was ended (APPLY
            // CROP or another composition check), which cancels the reference frame's load.
            while (!PreviewFilter.finished && host.cropSelectionActive) {
                Thread.sleep(10);
            }
            // If the session ended during the load, no prompt is shown, and done also returns
            // early.
            if (!host.cropSelectionActive)
                return null;

            
            JTextArea area = TextAreaFactory.createTextArea(
                "Please select a crop of the reference light frame" 
                + System.lineSeparator() 
                + "for the integration composition."
            );
                                    
            // The dialog is shown on the event thread; this worker waits until it is answered.
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                area,
                "Select crop",
                JOptionPane.PLAIN_MESSAGE,
                AstroPixelProcessor.dialogIcon));
            // Any InterruptedException or InvocationTargetException from above reaches done
            // through get().
            return null;
        }
    
    /**
     * Interruption and cancellation are ignored, and an ExecutionException is reported under
     * "AskUserToCrop". The crop listeners are installed afterwards in each case, unless the session has ended.
     */
    @Override
    public void done() 
        {
            // get() rethrows a failure from doInBackground as an ExecutionException.
            try 
                {
                    get();
                } 
                catch (InterruptedException e) 
                {

                } 
                catch (ExecutionException e)
                {
                    ModuleErrorDialog.showModuleError(e, new String("AskUserToCrop"));
                } 
                catch (CancellationException e) 
                {

                }
                // A session ended while the reference frame loaded gets no crop listeners.
                if (!host.cropSelectionActive)
                    return;

                // The composition view is refreshed before the crop handlers go on.
                MainWindow.refreshComposition();

                // The same three-way choice of viewer as in the constructor.
                if (AstroPixelProcessor.openGlViewerActive) 
                {
                    if (AstroPixelProcessor.imageViewerDetached) 
                    {
                        // Removing the canvas as its own listener first and then adding it back
                        // leaves one registration, because AWT listener lists accept duplicates.
                        MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                        MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                        MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);

                        MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                        MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                        MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);

                        // Turns the crop handler back on; ViewportRefreshTask turns it off when
                        // the session is closed.
                        ImageMouseHandler.enable();

                        // Starts with no drag in progress before the handler can receive events.
                        MainWindow.cropDragActive = false;
                        // The handler is added without a prior removal here; ViewportRefreshTask
                        // is where it is removed again.
                        MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageMouseHandler);
                        MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageMouseHandler);
                        // Redraws so that the handler swap and the refreshed composition show at
                        // once.
                        MainWindow.imageViewerCanvas.display();
                    } 
                    else 
                    {
                        MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                        MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                        MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);

                        MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                        MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                        MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);

                        // Same handler swap as for the detached canvas, done on the embedded GL
                        // canvas.
                        ImageMouseHandler.enable();

                        MainWindow.cropDragActive = false;
                        MainWindow.imageCanvas.addMouseListener(MainWindow.imageMouseHandler);
                        MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageMouseHandler);
                        MainWindow.imageCanvas.display();
                    }
                } 
                else 
                {
                    MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);

                    MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                    MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);

                    // Same handler swap for the non-OpenGL panel, which is redrawn with repaint
                    // instead of display.
                    ImageMouseHandler.enable();

                    MainWindow.cropDragActive = false;
                    MainWindow.imagePanel.addMouseListener(MainWindow.imageMouseHandler);
                    MainWindow.imagePanel.addMouseMotionListener(MainWindow.imageMouseHandler);
                    MainWindow.imagePanel.repaint();
                }

        }
    
    /**
     * Runs on the worker thread; the poll and the invokeAndWait there must not run on the event
     * thread.
     */
    @Override
    protected Void doInBackground() throws InterruptedException, InvocationTargetException 
        {   
            return waitForCropSelection();
        }
    
}
