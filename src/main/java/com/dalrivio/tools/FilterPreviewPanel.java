/*
 * Panel that shows preview filter instructions in its own window. refresh() passes the panel to a
 * PreviewFilterHelpWorker and starts it. showWindow() builds a new frame with this panel as
 * content, sized from the main frame. The "close" action command schedules CloseFrameTask to
 * dispose that frame on the event thread.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class FilterPreviewPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Replaced on every showWindow call and set to null by CloseFrameTask.
	 */
	JFrame frame;
	JScrollPane scrollPane;
	JTextPane textPane;
	JButton closeButton;
	
	public void refresh() {
		final PreviewFilterHelpWorker loader = new PreviewFilterHelpWorker(this);
        loader.execute();
	}
	
	final void showWindow() {
	    String width = "1280";
	    String hight = "600";
		int screenHight = 0;
		//construct components
	    frame = new JFrame("Preview filter instructions");
	    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    	frame.setIconImage(AstroPixelProcessor.iconImage);

	    //adjust size
    	screenHight = AstroPixelProcessor.mainFrame.getHeight();
	    // The minimum size stays 1280 x 600, and the preferred height follows the main frame when
	    // it is taller. A 900-pixel main frame gives 1280 x 900; a 500-pixel one gives 1280 x 600.
	    Dimension windowSize = new Dimension(Integer.parseInt(width),Integer.parseInt(hight));
    	hight = Integer.toString(600);
	    if (screenHight > 600) {
	    	hight = Integer.toString(screenHight);
	    }
	 
	    Dimension prefSize = new Dimension(Integer.parseInt(width), Integer.parseInt(hight));
	    frame.setMinimumSize(windowSize);
	    frame.setPreferredSize(prefSize);
	 
	    frame.setContentPane(this);
	    this.setOpaque(true);
	 
	    //display window
	    frame.pack();
	    frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
	    frame.setVisible(true);
	    frame.toFront();
	    frame.requestFocus();
	    frame.repaint();
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any other action command is ignored.
		if ("close".equals(e.getActionCommand())) {
			//called for the close action
			SwingUtilities.invokeLater(new CloseFrameTask(this));
		}
	}

}
