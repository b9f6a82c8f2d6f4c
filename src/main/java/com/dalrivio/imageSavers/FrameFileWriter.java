/*
 * Picks the path a frame is saved to when the requested name may already be taken in the
 * destination folder. resolveFileName builds the dialog contents on this panel, then loops while
 * the candidate file exists. It deletes the file when overwriting was requested, asks the user
 * through a window when interactive, and otherwise appends -1, -2, ... to the base name until a
 * free name is found. The dialog is shown and hidden by tasks posted to the event dispatch thread,
 * while the calling thread polls the volatile answered flag. actionPerformed sets that flag only
 * after updating the shared fields overwrite, waiting, attempt and targetPath, so the caller must
 * not run on the event dispatch thread. isOverwrite afterwards reports the choice that was made.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.frameDetails.ImageFileUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/******************************************************************************************************
 * Class for determining filename of a Frame if the selected filename already exists.
 * If so, an OVERWRITE dialog will appear and the Frame filename will be determined by the user's choice.
 * 
 *******************************************************************************************************
 */
public class FrameFileWriter extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	//The frame into which the dialog is drawn	
	JFrame overwriteFrame;
	
	
	
	private JTextArea messageArea;
	private JButton yesButton, noButton;
	
	/**
	 * Handshake between the caller's polling loop and the button handler; volatile so the caller's
	 * thread sees the write from the event dispatch thread, and because it is written last, the
	 * caller also sees the fields changed before it.
	 */
	private volatile boolean answered;
	
	/**
	 * Holds the overwrite request and, after a button click, the user's choice; the resolve loop
	 * copies it back into its local overwrite flag.
	 */
	private boolean overwrite;
	
	/**
	 * Loop condition of resolveFileName; it is cleared when a free name is found or when YES is
	 * clicked.
	 */
	private boolean waiting = true;
	
	private File directory, targetFile;
    /**
     * Numeric postfix last tried; incremented before use, so the first numbered name ends in -1.
     */
    private int attempt;
    private String baseName, targetPath, extension, fileName;
    private boolean batchMode;

 
	
	
	/**
     * @param filename_p: The requested file name
     * @param extension_p: The extension appended to the base name
     * @param overwrite_P: if true, the file will be immediately deleted in case a filename exists with the same name
     * @param interactive_p: If true, will show an overwrite dialog if it finds a filename already in use. Otherwise, it will add a number
     * @param destinationFolder_p: Where to create the file
     * @param batchMode_p: if true, the dialog text refers to all files in the batch
     * @return the resolved file path
     */
	protected String resolveFileName(String filename_p, String extension_p, boolean overwrite_P, boolean interactive_p,  File destinationFolder_p, boolean batchMode_p)
	{
		extension = extension_p;
		directory = destinationFolder_p;
		// The requested name's extension is dropped and the given extension appended instead, so
		// both the dialog and the numbered names use extension_p.
		baseName = ImageFileUtils.stripExtension(filename_p);
		fileName = baseName + extension;
		targetPath = directory + AstroPixelProcessor.fileSeparator + fileName;
		targetFile = new File(targetPath);
		attempt = 0;
		batchMode = batchMode_p;
	

		
		// The text area is filled here and filled again in showDialog, which rebuilds it from the
		// current fileName before the window opens.
		messageArea = new JTextArea();
		
		messageArea.setMargin(new java.awt.Insets(2, 5, 2, 5));
			 messageArea.setEditable(false);
			 messageArea.setFont(AstroPixelProcessor.defaultFont);
			 messageArea.setBackground(Color.DARK_GRAY);
			 messageArea.setForeground(new Color(102, 255, 255));
	
		if(batchMode){
		
			
			messageArea.append("" + System.lineSeparator());
			 messageArea.append("Do you want to overwrite" + System.lineSeparator() + System.lineSeparator());
			 messageArea.append(fileName + " ?" + System.lineSeparator() + System.lineSeparator());	
			 messageArea.append("If you click YES, all files in the batch will be overwritten!" + System.lineSeparator() + System.lineSeparator() );	
			 messageArea.append("If you click NO, all files in the batch will not be overwritten," + System.lineSeparator());	
			 messageArea.append("but they will get modified filenames with" + System.lineSeparator());
			 messageArea.append("a postfix of \"-x\" where x will be a number (1,2,3...)." + System.lineSeparator());
			 messageArea.append("The file with the highest number is the one created last." + System.lineSeparator());
		}else{
				

				
				messageArea.append("" + System.lineSeparator());
				 messageArea.append("Do you want to overwrite" + System.lineSeparator() + System.lineSeparator());
				 messageArea.append(fileName + " ?" + System.lineSeparator() + System.lineSeparator());	
				 messageArea.append("If you click YES, the files will be overwritten!" + System.lineSeparator() + System.lineSeparator() );	
				 messageArea.append("If you click NO, the file will not be overwritten," + System.lineSeparator());	
				 messageArea.append("but it will get a modified filename with" + System.lineSeparator());
				 messageArea.append("a postfix of \"-x\" where x will be a number (1,2,3...)." + System.lineSeparator());
				 messageArea.append("The file with the highest number is the one created last." + System.lineSeparator());
		}
		
		 
		
		yesButton = new JButton("YES");
		yesButton.setActionCommand("yes");
		yesButton.addActionListener(this);
		yesButton.setFont(AstroPixelProcessor.defaultFont);
		 
		noButton = new JButton("NO");
		noButton.setActionCommand("no");
		noButton.addActionListener(this);
		noButton.setFont(AstroPixelProcessor.defaultFont);

		this.setBackground(Color.DARK_GRAY);
		
		
		
		// Five columns of 10, 100, 100, 100 and 10 pixels; each component starts at column 1 and
		// spans 3, so it takes the 300 pixel middle with 10 pixel margins.
		final GridBagLayout gridBagLayout= new GridBagLayout();
		
			gridBagLayout.columnWidths=new int[]{10,100,100,100,10};
			gridBagLayout.columnWeights=new double[]{0.0,0.0,0.0,0.0,0.0};
			
			if(batchMode){
				// Rows 1, 3 and 5 hold the message, YES and NO; rows 0, 2, 4 and 6 are spacers.
				gridBagLayout.rowHeights=new int[]{4,40,20,40,20,40,10};
			}else{
				gridBagLayout.rowHeights=new int[]{4,40,20,40,20,40,10};
			}

			
			
			
	
			gridBagLayout.rowWeights=new double[]{0.0,0.0,0.0,0.0,0.0,0.0,0.0};
			
			this.setLayout(gridBagLayout);
	
		
				

	        	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	                 gridBagConstraints.gridx = 1;
	                 gridBagConstraints.gridy = 1;
	                 gridBagConstraints.gridwidth=3;
	                 
	                 gridBagConstraints.anchor=GridBagConstraints.CENTER;
	                 gridBagConstraints.fill=GridBagConstraints.BOTH;
	                 
	                 this.add(messageArea,gridBagConstraints);
	                 gridBagConstraints=null;
	                 
	                 GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	                 gridBagConstraints3.gridx = 1;
	                 gridBagConstraints3.gridy = 3;
	                 gridBagConstraints3.gridwidth=3;
	                 
	                 gridBagConstraints3.anchor=GridBagConstraints.CENTER;
	                 gridBagConstraints3.fill=GridBagConstraints.BOTH;
	   
	                 this.add(yesButton,gridBagConstraints3);
	                 gridBagConstraints3=null;
	                 
	                 GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	                 gridBagConstraints4.gridx = 1;
	                 gridBagConstraints4.gridy = 5;
	                 gridBagConstraints4.gridwidth=3;
	                 gridBagConstraints4.anchor=GridBagConstraints.CENTER;
	                 gridBagConstraints4.fill=GridBagConstraints.BOTH;
	                 
	                 this.add(noButton,gridBagConstraints4);
	                 gridBagConstraints4=null;
	                 
	                 // Seeds the shared field so that when the loop copies it back, a run without
	                 // a dialog keeps the caller's flag.
	                 this.overwrite=overwrite_P;
	                 
	            
	            	 
	            	 while(waiting){
	            		
						// Any existing file at the candidate path keeps the loop going; a missing
						// one ends it with that path as the result.
						if(targetFile.exists())
						{
							// Forced overwrite: the existing file is deleted and the loop exits at
							// once, returning the original path.
							if(overwrite_P){
								targetFile.delete();
								break;
							}else{
								if(interactive_p){
									answered = false;
									
									
									// The dialog is built and shown on the event dispatch thread;
									// this thread then spins until a button handler sets answered,
									// so it must not be the event dispatch thread or the click
									// could never be handled.
									SwingUtilities.invokeLater( new ShowDialogTask(this) );
									
									 //wait until the user has clicked YES or NO
									 while(answered == false)
									 {
											 try
											 {
												 Thread.sleep(10);
											 }
												 catch(InterruptedException ie){}
											 
									 }					 
								
									
									SwingUtilities.invokeLater( new HideDialogTask(this) );
	
								
								 
								}else{
										 // Non-interactive numbering. Example: base M31 with
										 // extension .tiff, where M31.tiff and M31-1.tiff both
										 // exist: attempt 1 gives M31-1.tiff, which exists,
										 // attempt 2 gives M31-2.tiff, which does not, so the loop
										 // ends with that path.
										 attempt = attempt + 1;                       
										 String at = Integer.toString(attempt);
										 String filename_s = baseName + "-" + at;   
										 targetPath = directory + AstroPixelProcessor.fileSeparator + filename_s + extension;
										 targetFile = new File(targetPath);
										 at = null;
										 filename_s = null;
								
								}
						
							// The dialog is asked at most once per call; after a NO, later passes
							// fall through to numbering.
							interactive_p = false;
							// Picks up the user's choice. After YES, waiting is already false so
							// the loop ends; after NO the file at the new candidate path is
							// checked again.
							overwrite_P = overwrite;
								
							}	
							
						}else{
							waiting = false;
						}
	            	}
	            	
	                 targetFile = null;
	                 fileName = null;
	                 baseName = null;
	                 
	                 // Returns the last candidate path; the file there is absent, deleted, or
	                 // slated for overwriting by the YES handler.
	                 return targetPath;
	}



	//Show the dialog and wait for an answer.
	final void showDialog(){
		
		// Rebuilds the message so it names the current fileName.
		messageArea.setText("");
		
		if(batchMode){
			
			
			messageArea.append("" + System.lineSeparator());
			 messageArea.append("Do you want to overwrite" + System.lineSeparator() + System.lineSeparator());
			 messageArea.append(fileName + " ?" + System.lineSeparator() + System.lineSeparator());	
			 messageArea.append("If you click YES, all files in the batch will be overwritten!" + System.lineSeparator() + System.lineSeparator() );	
			 messageArea.append("If you click NO, all files in the batch will not be overwritten," + System.lineSeparator());	
			 messageArea.append("but they will get modified filenames with" + System.lineSeparator());
			 messageArea.append("a postfix of \"-x\" where x will be a number (1,2,3...)." + System.lineSeparator());
			 messageArea.append("The file with the highest number is the one created last." + System.lineSeparator());
		}else{
			

			
			messageArea.append("" + System.lineSeparator());
			 messageArea.append("Do you want to overwrite" + System.lineSeparator() + System.lineSeparator());
			 messageArea.append(fileName + " ?" + System.lineSeparator() + System.lineSeparator());	
			 messageArea.append("If you click YES, the files will be overwritten!" + System.lineSeparator() + System.lineSeparator() );	
			 messageArea.append("If you click NO, the file will not be overwritten," + System.lineSeparator());	
			 messageArea.append("but it will get a modified filename with" + System.lineSeparator());
			 messageArea.append("a postfix of \"-x\" where x will be a number (1,2,3...)." + System.lineSeparator());
			 messageArea.append("The file with the highest number is the one created last." + System.lineSeparator());
	}
		
    // A fresh window is made on every call, with this panel as its content pane.
    overwriteFrame =  new JFrame("overwrite file?");
    overwriteFrame.setIconImage(AstroPixelProcessor.dialogIcon.getImage());
    // Closing the window by its frame button does nothing, so only YES or NO can release the
    // waiting caller.
    overwriteFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    
    //Create and set up the content pane.
    JComponent newContentPane = this;
    newContentPane.setOpaque(true); 

    overwriteFrame.setContentPane(newContentPane);
    newContentPane = null;
    
    //Display the window.
    overwriteFrame.pack();
    // Centres the window over the main application frame and keeps it above other windows.
    overwriteFrame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
    overwriteFrame.setVisible(true);
    overwriteFrame.toFront();
    overwriteFrame.setAlwaysOnTop(true);
    overwriteFrame.requestFocus();
    overwriteFrame.repaint();

	}	
	
	
	/**
	 * YES deletes the existing file, NO creates a new numbered file name.
     */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		
		if("yes".equals(ae.getActionCommand()))
	     {
	    	  // YES stops the resolve loop and deletes the existing file, keeping targetPath
	    	  // unchanged.
	    	  waiting = false;
	          overwrite=true;
	          ConsolePanel.writeLine("FILE NAME CREATOR: overwriting file " + targetFile.getName().toString());
	          targetFile.delete();
	          // Set last, after the other fields, so the polling thread sees them updated when it
	          // leaves its wait.
	          answered = true;
	     }
		if("no".equals(ae.getActionCommand()))
	     {	              
	        	overwrite = false;
	        	 // NO moves to the first numbered name, such as M31-1.tiff; whether it exists is
	        	 // checked by the resolve loop, not here.
	        	 attempt = attempt + 1;                       
				 String at = Integer.toString(attempt);
				 String filename_s = baseName + "-" + at;   
				 fileName = filename_s + extension; 
				 targetPath = directory + AstroPixelProcessor.fileSeparator + fileName;
				 targetFile = new File(targetPath);
				 ConsolePanel.writeLine("FILE NAME CREATOR: creating new file name " + targetFile.getName().toString());
				 at = null;
				 filename_s = null;  
				 answered = true;
	     }
	}

	 /**
	  * Reports the overwrite request or the user's last button choice, so a caller can reuse it
	  * for later files.
	  */
	 public boolean isOverwrite(){
		 return overwrite;	
	 }
	
	 /**
	  * Drops references to the components and name strings; resolveFileName rebuilds the
	  * components and names on its next call.
	  */
	 public void clearReferences(){
		 messageArea = null;
		 yesButton = null;
		 noButton = null;
		targetFile = null;
		baseName = null;
		targetPath = null;
		extension = null;
		 fileName = null;
	 }
}
