/*
 * Handles a change of the integration composition combo box, with the whole check done on the
 * event thread. doInBackground hands runCompositionCheck to the event thread and blocks until it
 * returns, so every dialog and widget change happens there. The check saves the previous
 * composition and its index, reads the new selection, and scans MainWindow.frameTable for star
 * analysis and a reference frame. It then starts a CropSelectionWorker, reverts the combo box,
 * clears the crop state, or closes a running crop session. All of this state lives on the shared
 * CompositionState, whose cropSelectionActive flag links this worker to CropSelectionWorker and
 * ViewportRefreshTask.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.tools.TextAreaFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CompositionSelectorWorker extends SwingWorker<Void,Void>
 {
    /**
     * Shared state that this worker reads and writes: previousComposition,
     * previousCompositionIndex, selectedComposition, referenceFrameIndex and cropSelectionActive.
     */
    final CompositionState host;
    
    CompositionSelectorWorker(final CompositionState host)
     {
        super();
        // A null host fails here at construction instead of partway through the check on the event
        // thread.
        this.host = Objects.requireNonNull(host);
     }
 
    /**
     * Shows modal dialogs and changes the combo box, so it must run on the event thread.
     * doInBackground passes it as a Runnable, and the null it returns is then discarded.
     */
    protected Void runCompositionCheck()
     {
        MainWindow.prepareViewerUpdate();
        // The old value is kept before the combo box is read, so every refusing branch below can
        // put it back.
        host.previousComposition = host.selectedComposition;
        
            // There is no break, so if a mode appeared twice the last match would win. If nothing
            // matches, previousCompositionIndex keeps its old value. Example: a previous
            // composition equal to compositionModes[1] sets the index to 1.
            for(int comptAux = 0; comptAux < AstroPixelProcessor.compositionModes.length; comptAux++)
                {  
                    // previousComposition is the last selectedComposition, so that field must be
                    // non-null before the first check, or this equals throws.
                    if (host.previousComposition.equals(AstroPixelProcessor.compositionModes[comptAux]))
                        host.previousCompositionIndex = comptAux;
                }
            
        // With no selection, getSelectedIndex is -1 and getItemAt returns null, which the equals
        // calls below would not accept.
        host.selectedComposition = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());

           // Becomes true as soon as any one row's column 1 text contains " STAR"; it does not
           // check every row.
           boolean allStarAnalyzed = false;
            
            
            // Set together with host.referenceFrameIndex. When no row is marked, that index keeps
            // whatever value it had before.
            boolean refFrameChoosed = false;
            
            // With no frame table both flags stay false, so any request for the crop mode ends in
            // the "not yet analysed" dialog. Both scans cast cells in columns 1 and 13 to String,
            // so those cells must not be null.
            if (MainWindow.frameTable != null)
                {
                    for(int compt = 0; compt < MainWindow.frameTable.length; compt++)
                        {
                            if (((String) MainWindow.frameTable[compt][1]).contains(" STAR")) 
                                {
                                    allStarAnalyzed = true;
                                    break;
                                }
                        }
                    
                    
                    // The first row whose column 13 contains " REF" is taken as the reference, and
                    // the break stops at that row.
                    for(int compt = 0; compt < MainWindow.frameTable.length; compt++)
                        {
                            if (((String) MainWindow.frameTable[compt][13]).contains(" REF")) 
                                {
                                
                                    host.referenceFrameIndex = compt;
                                    refFrameChoosed = true;
                                    break;
                                }
                        }
                }
           
           
           // A crop session is running. The task that reads the drawn rectangle and restores the
           // viewer is queued to run later on the event thread. Because the flag is still true
           // here, only the last two branches below can be taken.
           if (host.cropSelectionActive)
            SwingUtilities.invokeLater(new ViewportRefreshTask(CompositionSelectorWorker.this));
            
            // Index 2 of compositionModes is the mode that leads to the crop dialogs. This branch
            // covers switching into that mode from another one while no crop session is running.
            if ((host.selectedComposition.equals(AstroPixelProcessor.compositionModes[2])) && (!(host.previousComposition.equals(AstroPixelProcessor.compositionModes[2]))) && (!host.cropSelectionActive))
                {
                    if (!allStarAnalyzed)
                        {
                            JTextArea area = TextAreaFactory.createTextArea("Please analyse the stars of the lights first.");
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                area,
                                "Stars are not yet analysed",
                                JOptionPane.INFORMATION_MESSAGE,
                                AstroPixelProcessor.dialogIcon);
                            
                            // Both the field and the combo box go back to the previous
                            // composition, so they stay in step.
                            host.selectedComposition = host.previousComposition;
                            AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);
                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition);
                            
                        
                        }
                    else
                        {
                            // Analysed stars alone are not enough; the crop is drawn on the
                            // reference frame, so one must be marked.
                            if (!refFrameChoosed)
                                {
                                    JOptionPane.showMessageDialog(null,
                                        TextAreaFactory.createTextArea("Please analyse the stars of the lights first" 
                                        + System.lineSeparator() 
                                        + "and select a reference frame."),
                                        "No reference frame present",
                                        JOptionPane.INFORMATION_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                        
                                    host.selectedComposition = host.previousComposition;
                                    AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);   
                                    ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition); 
                                }
                            else
                                {
                                    JTextArea area = TextAreaFactory.createTextArea("Do you want to select a crop of" 
                                            + System.lineSeparator() 
                                            + "the reference frame for the integration composition?"
                                            + System.lineSeparator() 
                                            + System.lineSeparator() 
                                            + "Click on yes and draw the crop rectangle" 
                                            + System.lineSeparator() 
                                            + "on the reference frame when it's loaded."
                                            + System.lineSeparator() 
                                            + System.lineSeparator()
                                            + "Click on APPLY CROP to finish."
                                    );
                                          
                                    int option = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                        area,
                                        "Draw a crop of the reference frame?",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                    
                                    // YES hands over to CropSelectionWorker, whose constructor
                                    // marks the session active and loads the reference frame. The
                                    // crop mode then stays selected until the session is closed by
                                    // a later check.
                                    if (option == JOptionPane.YES_OPTION)
                                        {
                                            new CropSelectionWorker(host).execute();
                                        }
                                    else
                                        {
                                            // Declining gives the same revert as the refusals
                                            // above, and it also clears any session flag.
                                            host.selectedComposition = host.previousComposition;
                                            AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);
       
                                            host.cropSelectionActive = false;
                                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition);
                                        }  
                                }
                        }
                }
            else if ((host.selectedComposition.equals(AstroPixelProcessor.compositionModes[2])) && (host.previousComposition.equals(AstroPixelProcessor.compositionModes[2])) && (!host.cropSelectionActive))
                {
                    // Same checks as the branch above, reached when the crop mode was already the
                    // previous composition and no session is running, so it offers a redraw
                    // instead of a first crop.
                    if (!allStarAnalyzed)
                        {
                            JTextArea area = TextAreaFactory.createTextArea("Please analyse the stars of the lights first.");
                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                    area,
                                    "Stars are not yet analysed",
                                    JOptionPane.INFORMATION_MESSAGE,
                                    AstroPixelProcessor.dialogIcon);
                            
                            host.selectedComposition = host.previousComposition;
                            AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);
                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition);
                            
                        }
                    else
                        {
                            // Without a marked reference frame there is no crop to redraw, so the
                            // selection is reverted.
                            if (!refFrameChoosed)
                                {
                                    JTextArea area = TextAreaFactory.createTextArea("Please analyse the stars of the lights first" 
                                        + System.lineSeparator()
                                        + "and select a reference frame.");
                                    
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                        area,
                                        "No reference frame present",
                                        JOptionPane.INFORMATION_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                        
                                    host.selectedComposition = host.previousComposition;
                                    AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);  
                                            
                                   ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition);  
                                }
                            else
                                {
                                JTextArea area = TextAreaFactory.createTextArea("Do you want to redraw the crop region?" 
                                            + System.lineSeparator() 
                                            + "Click on APPLY CROP to finish.");
                                    
                                    
                                    int option = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                        area,
                                        "Redraw a crop of the reference frame? ",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                    
                                    // YES starts a fresh session. Its constructor resets
                                    // MainWindow.rectValid, so the old rectangle only counts again
                                    // if a new one is drawn.
                                    if (option == JOptionPane.YES_OPTION)
                                        {
                                            new CropSelectionWorker(host).execute(); 
                                        }
                                    else
                                        {
                                            host.selectedComposition = host.previousComposition;
                                            // setSelectedIndex notifies a JComboBox's action
                                            // listeners, so compositionSelectorListener is
                                            // detached while the previous index is restored and
                                            // then attached again.
                                            AstroPixelProcessor.compositionComboBox.removeActionListener(MainWindow.compositionSelectorListener);
                                            AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.previousCompositionIndex);
                                            AstroPixelProcessor.compositionComboBox.addActionListener(MainWindow.compositionSelectorListener);  

                                            host.cropSelectionActive = false;
                                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition unchanged :" + host.selectedComposition);
                                        }
                                }
                        }
                }
            else if (!host.selectedComposition.equals(AstroPixelProcessor.compositionModes[2]))
                {
                    // Leaving the crop mode drops the crop. The rectangle flag, session flag and
                    // reference size are cleared before refreshComposition, so it sees no crop.
                    MainWindow.rectValid = false;
                    host.cropSelectionActive = false;
                    MainWindow.cropReferenceWidth = 0;
                    MainWindow.cropReferenceHeight = 0;
                    MainWindow.refreshComposition();
                    ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration composition changed :" + host.selectedComposition);
                }
            else
                {
                    // This branch runs only when the crop mode is selected and a session is
                    // running, which is how a session is closed. CropSelectionWorker resets
                    // rectValid at the start, so it is true only if a rectangle was drawn since
                    // then.
                    if (!MainWindow.rectValid)
                        {
                            // With no rectangle drawn, the combo box falls back to its first entry
                            // and the reference size is zeroed.
                            AstroPixelProcessor.compositionComboBox.setSelectedIndex(0);
                            MainWindow.cropReferenceWidth = 0;
                            MainWindow.cropReferenceHeight = 0;
                            MainWindow.refreshComposition();
                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration crop composition was not set because no crop area was drawn! Reverted back to default full composition!");
                        }
                    else
                        {
                            ConsolePanel.writeLine("6) INTEGRATE: COMPOSITION SELECTOR:  integration crop composition was set!");
                        }
                    // The session ends in both cases. This also stops the polling loop of a
                    // CropSelectionWorker that is still waiting for its preview.
                    host.cropSelectionActive = false;
                }
        
        return null;
    }
    
    
    /**
     * The whole check, including its dialogs, runs on the event thread; doInBackground waits for it.
     */
    @Override
    protected Void doInBackground() 
        {
           try
            {
               // invokeAndWait is called from the worker thread and blocks it until
               // runCompositionCheck has returned on the event thread.
               SwingUtilities.invokeAndWait(this::runCompositionCheck);
            }
           catch (InterruptedException e)
            {
               // The interrupt flag is set again so the worker thread stays marked as interrupted;
               // doInBackground then returns null.
               Thread.currentThread().interrupt();
            }
           catch (InvocationTargetException e)
            {
               // The cause of a failure in the check is rethrown, and SwingWorker keeps it for
               // get() as an ExecutionException.
               throw new RuntimeException(e.getCause());
            }
           return null;
        }
 }
