/*
 * Builds, tears down and swaps the image viewer between a CPU-drawn scroll pane and an OpenGL
 * canvas. Either viewer sits embedded on the right of imageSplitPane or in its own frame,
 * depending on imageViewerDetached. All state lives in static fields of AstroPixelProcessor and
 * MainWindow, so each method rewrites shared component references instead of returning values.
 * createOpenGlViewer first calls detachCurrentViewer to stop the CPU panel, and createCpuViewer
 * first calls destroyOpenGlViewer, so each builder clears the other viewer before building its
 * own. Scroll bar fields are nulled on teardown and rebuilt, or taken from the new scroll pane, on
 * build; syncScrollBarValues reads whichever pair is current.
 */
package com.dalrivio.imageViewer;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.canvasPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleText;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.controlPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.cpuModeColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.cpuViewerFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.detachedViewerPlaceholder;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageSplitDividerPosition;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageViewerSplitRatio;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.glVerticalScrollbar;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.openGlViewerFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.horizontalScrollValue;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageScrollPane;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageViewerPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainGroupLayout;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainView;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageSplitPane;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.horizontalScrollBar;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.openGlModeColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.openGlProfile;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.openGlSelected;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.openGlViewerActive;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationEnabledControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationLeadingControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationSecondControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationThirdControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageViewerDetached;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageViewerActive;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.useGlViewer;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.imageSplitPaneWidth;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.glHorizontalScrollbar;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.statusLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.toolbarPanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.trailingControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.verticalScrollBar;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.verticalScrollValue;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.viewerComponentListener;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.viewerLeadingControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.rendererToggle;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.viewerSecondControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.viewerThirdControl;
import static com.dalrivio.deepSky.MainWindow.imagePanel;
import static com.dalrivio.deepSky.MainWindow.imageCanvas;
import static com.dalrivio.deepSky.MainWindow.imageViewerCanvas;
import static com.dalrivio.deepSky.MainWindow.imageMouseHandler;
import static com.dalrivio.deepSky.MainWindow.refreshView;
import static com.dalrivio.deepSky.MainWindow.scrollAdjustmentListener;
import static com.dalrivio.deepSky.MainWindow.viewerReset;

import com.dalrivio.astropixelprocessor.WindowLayout;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.tools.TextAreaFactory;
import com.jogamp.opengl.GLCapabilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Scrollbar;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Static-only helper with no fields of its own; every component and flag it touches is an imported
 * static.
 */
public class ImageViewerManager {

    /**
     * Gives controlPanel a centred FlowLayout with 5 px horizontal and 4 px vertical gaps, then
     * appends the four viewer controls in left-to-right order. It adds without clearing the panel
     * first.
     */
    public static void addControlButtons() {
        
        // add controls to control panel 
        controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 4));
        controlPanel.add(viewerLeadingControl);
        controlPanel.add(viewerSecondControl); 
        controlPanel.add(viewerThirdControl);
        controlPanel.add(trailingControl);
    }

    /**
     * Puts green wait text in the status label and lays out the registration controls, followed by
     * the shared trailingControl. It then disables the first three controls, leaving the enabled
     * state of registrationEnabledControl and trailingControl untouched.
     */
    public static void showRegistrationWait() {
        
        // disable controls    
        statusLabel.setForeground(Color.GREEN);
        statusLabel.setText("Please wait... starting comet/one-star registration...");
        controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 4));
        controlPanel.add(registrationLeadingControl);
        controlPanel.add(registrationSecondControl);
        controlPanel.add(registrationThirdControl); 
        controlPanel.add(registrationEnabledControl);
        controlPanel.add(trailingControl);
        registrationLeadingControl.setEnabled(false);
        registrationSecondControl.setEnabled(false);
        registrationThirdControl.setEnabled(false);
    }
    
    /**
     * Copies the current scroll positions into horizontalScrollValue and verticalScrollValue. The
     * AWT gl bars are read only when OpenGL is selected and active and the viewer is detached.
     * Every other case reads the Swing JScrollBar pair: the scroll pane's own bars in CPU mode, or
     * the standalone bars in embedded OpenGL mode. The pair read must be non-null; teardown nulls
     * them until a viewer is rebuilt.
     */
    public static void syncScrollBarValues() {
		if (openGlSelected && openGlViewerActive) {
			if (imageViewerDetached) {
				horizontalScrollValue = glHorizontalScrollbar.getValue();
				verticalScrollValue = glVerticalScrollbar.getValue();
			} else {
				horizontalScrollValue = horizontalScrollBar.getValue();
				verticalScrollValue = verticalScrollBar.getValue();
			}
		} else {
			horizontalScrollValue = horizontalScrollBar.getValue();
			verticalScrollValue = verticalScrollBar.getValue();
		}
    }
    
    // detach image viewer
    public static void detachCurrentViewer() {
 
        // With imagePanel null the whole method is a no-op, so createOpenGlViewer can call it when
        // no CPU viewer was ever built.
        if (imagePanel != null) {
            // createCpuViewer registered the panel as its own mouse, motion and wheel listener;
            // removing these first stops input from reaching a panel that is being shut down.
            imagePanel.removeMouseListener(imagePanel);
            imagePanel.removeMouseMotionListener(imagePanel);
            imagePanel.removeMouseWheelListener(imagePanel);

            // imageMouseHandler is unhooked only when ImageMouseHandler.enabled is true at the
            // moment of this call.
            if (ImageMouseHandler.enabled) {
               imagePanel.removeMouseListener(imageMouseHandler);
               imagePanel.removeMouseMotionListener(imageMouseHandler);
             }

            // Unhooks scrollAdjustmentListener from the scroll pane's bars before the field
            // references are dropped, so later moves of those bars no longer reach it.
            horizontalScrollBar.removeAdjustmentListener(scrollAdjustmentListener);
            verticalScrollBar.removeAdjustmentListener(scrollAdjustmentListener);

            imageViewerPanel.removeAll(); // CPU viewer
            horizontalScrollBar = null;
            verticalScrollBar = null;
            imageScrollPane = null;
            // Clearing running asks the panel's loop to end, and dropping displayImage and
            // processedImage releases the panel's hold on both images.
            imagePanel.running = false;
            imagePanel.displayImage = null;
            imagePanel.processedImage = null;
            // Polls in 1 ms steps until the panel reports stopped, so imagePanel is not nulled
            // while its loop may still use it. An interrupt is swallowed and the wait goes on;
            // there is no timeout.
            while (imagePanel.stopped != true) {
            	try {Thread.sleep(1);} catch (InterruptedException ie){}
            }
            imagePanel = null;
            // The detached CPU viewer lives in cpuViewerFrame, which is emptied and disposed. The
            // embedded one lives in imageViewerPanel inside imageSplitPane. The listener is
            // removed from whichever of the two createCpuViewer attached it to.
            if (imageViewerDetached) {
				cpuViewerFrame.removeComponentListener(viewerComponentListener);
				cpuViewerFrame.removeAll();
				cpuViewerFrame.dispose();
			} else {
				imageViewerPanel.removeComponentListener(viewerComponentListener);
				imageViewerPanel.removeAll(); // CPU viewer
	        	// The width and divider location are read before the split pane is given a new
	        	// right component, so the saved ratio reflects the layout the user last saw.
	        	imageSplitPaneWidth = imageSplitPane.getWidth();
	        	imageSplitDividerPosition = imageSplitPane.getDividerLocation();
	        	// Saves the divider position as a fraction of the usable width, for
	        	// setDividerLocation(imageViewerSplitRatio) when an embedded viewer is rebuilt. Example:
	        	// width 1024, divider size 24, location 500 gives 500 / 1000 = 0.5.
	        	imageViewerSplitRatio = (double) imageSplitDividerPosition / (double) (imageSplitPaneWidth - imageSplitPane.getDividerSize());
			}
        }
  	
    }
  
    /**
     * Builds the OpenGL viewer for the current mode. In order, it tears down the CPU viewer, makes
     * sure the mode's scroll bars exist, and raises the viewer flags. It then picks GL
     * capabilities, builds the canvas and wires the bars to it, and labels rendererToggle. Finally
     * it places the canvas in openGlViewerFrame or in the split pane, rebuilds mainView's
     * GroupLayout and logs the capabilities that were used.
     */
    public static void createOpenGlViewer() {
      	
        // consoleText builds up a log as one String; each message ends with the platform line
        // separator.
        consoleText += "IMAGE VIEWER: creating OpenGL image viewer..." + 
            System.lineSeparator();
        
        // Stops and unhooks the CPU viewer first. When one existed this also nulls horizontalScrollBar
        // and verticalScrollBar, so the embedded branch below builds new bars instead of reusing
        // the scroll pane's.
        detachCurrentViewer();
  
        // create scroll bars if needed
		if (imageViewerDetached) {
			// Detached mode uses AWT Scrollbar components, which are kept if they already exist.
			// destroyOpenGlViewer nulls them when it tears down a detached canvas, so after that
			// they are built fresh.
			if (glHorizontalScrollbar == null) {
				glHorizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
				glHorizontalScrollbar.setBackground(Color.DARK_GRAY);
				glHorizontalScrollbar.setForeground(Color.lightGray);
			}

			if (glVerticalScrollbar == null) {
				glVerticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
				glVerticalScrollbar.setBackground(Color.DARK_GRAY);
				glVerticalScrollbar.setForeground(Color.lightGray);
			}
			WindowLayout.createGlViewerFrame();
		} else {
			// Embedded mode uses Swing JScrollBars, created hidden with minimum and maximum both
			// 0, so they start with an empty range.
			if (horizontalScrollBar == null) {
				horizontalScrollBar = new JScrollBar();
				horizontalScrollBar.setVisible(false);
				horizontalScrollBar.setOrientation(JScrollBar.HORIZONTAL);
				horizontalScrollBar.setMinimum(0);
				horizontalScrollBar.setMaximum(0);
			}

			if (verticalScrollBar == null) {
				verticalScrollBar = new JScrollBar();
				verticalScrollBar.setVisible(false);
				verticalScrollBar.setOrientation(JScrollBar.VERTICAL);
				verticalScrollBar.setMinimum(0);
				verticalScrollBar.setMaximum(0);
			}
		}
        
        // viewerReset and refreshView are raised for the new viewer. openGlViewerActive is the
        // flag syncScrollBarValues checks, and imageViewerActive is true only after this method
        // and false after createCpuViewer.
        viewerReset = true; 
        refreshView = true;
        openGlViewerActive = true;
        imageViewerActive = true;
        // useGlViewer mirrors imageViewerDetached, so it is true only for the detached OpenGL
        // viewer.
        useGlViewer = imageViewerDetached;
        // The modes differ only in buffering and depth. Detached uses single buffering with 24
        // depth bits; embedded uses double buffering with 16. Both start from openGlProfile, and
        // the chosen values are logged at the end.
        GLCapabilities caps1 = new GLCapabilities(openGlProfile);    
        if (imageViewerDetached) {
            caps1.setDoubleBuffered(false);
            caps1.setDepthBits (24);
            
            imageViewerCanvas = new ImageViewerCanvas(caps1); 
            // The AWT bars drive imageViewerCanvas.canvasController, which destroyOpenGlViewer
            // unhooks again. A unit increment of 16 moves the view 16 units per arrow click.
            glHorizontalScrollbar.addAdjustmentListener(imageViewerCanvas.canvasController);
            glVerticalScrollbar.addAdjustmentListener(imageViewerCanvas.canvasController);
            glHorizontalScrollbar.setUnitIncrement(16);
            glVerticalScrollbar.setUnitIncrement(16);
             
                        
           if (rendererToggle != null) {
               // The label comes from comparing the canvas's glCapability string with three
               // literals. If none match, the text stays as it was, but the colour still changes
               // to openGlModeColor.
               if (imageViewerCanvas.glCapability.equals ("isOpenGL4String")) {
                   rendererToggle.setText("openGL4");
               } else if (imageViewerCanvas.glCapability.equals ("isOpenGL3String")) {
                   rendererToggle.setText("openGL3");
               } else if (imageViewerCanvas.glCapability.equals ("isOpenGL2String")) {
                    rendererToggle.setText("openGL2");
               }
               rendererToggle.setForeground (openGlModeColor);
               rendererToggle.repaint();
            }  
            
            // One ViewerComponentListener is created lazily and shared by all viewers and both
            // modes. Here it is attached to openGlViewerFrame, and destroyOpenGlViewer removes it
            // from there.
            if (viewerComponentListener == null) {
            	viewerComponentListener = new ViewerComponentListener();
            }
            openGlViewerFrame.addComponentListener(viewerComponentListener);
            // toolbarPanel moves into the viewer frame, which is why the detached main layout
            // below lists only imageSplitPane.
            openGlViewerFrame.add(toolbarPanel, BorderLayout.NORTH);
            openGlViewerFrame.add(imageViewerCanvas, BorderLayout.CENTER);
            openGlViewerFrame.add(glVerticalScrollbar, BorderLayout.EAST);
            openGlViewerFrame.add(glHorizontalScrollbar, BorderLayout.SOUTH);
            // The viewer frame is shown here only if the main frame is already visible.
            if (mainFrame.isVisible()) {
               WindowLayout.showGlViewerFrame();
            }
 
            // The detached layout holds just imageSplitPane, with a preferred size of 590 by 378
            // and room to grow without limit in both directions.
            mainGroupLayout = null;
            
			mainGroupLayout = new GroupLayout(mainView);
            mainGroupLayout.setHorizontalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
            );
            mainGroupLayout.setVerticalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainGroupLayout.createSequentialGroup()
                    .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE))
            );
            // The split pane's right side gets detachedViewerPlaceholder. Divider size 0 at
            // location 1.0 gives the whole width to the left component, so the placeholder takes
            // no visible space.
            imageSplitPane.setRightComponent(detachedViewerPlaceholder);
            imageSplitPane.setDividerSize(0);
            imageSplitPane.setDividerLocation(1.0);  
            mainView.setLayout(mainGroupLayout);
            mainView.validate();
            mainView.repaint();
   
 
            
        } else {
            // Embedded mode wires the Swing bars to imageCanvas.renderer instead of a
            // canvasController; destroyOpenGlViewer unhooks the renderer in this mode.
            caps1.setDoubleBuffered(true);
            caps1.setDepthBits (16);
            
            imageCanvas = new ImageCanvas(caps1); 
            horizontalScrollBar.addAdjustmentListener(imageCanvas.renderer);
            verticalScrollBar.addAdjustmentListener(imageCanvas.renderer);
            horizontalScrollBar.setUnitIncrement(16);
            verticalScrollBar.setUnitIncrement(16);
            
            if (rendererToggle != null) {
               // Same literal comparison as the detached branch, but on imageCanvas.glProfile.
               if (imageCanvas.glProfile.equals ("isOpenGL4String")) {
                    rendererToggle.setText("openGL4");
                 } else if (imageCanvas.glProfile.equals ("isOpenGL3String")) {
                    rendererToggle.setText("openGL3");
                 } else if (imageCanvas.glProfile.equals ("isOpenGL2String")) {
                     rendererToggle.setText("openGL2");
                 }
               rendererToggle.setForeground (openGlModeColor);
               rendererToggle.repaint();
            } 
            // canvasPanel is shared with the CPU viewer, so it is emptied and refilled with the
            // canvas and its two bars before being put into imageViewerPanel.
            canvasPanel.removeAll();
            canvasPanel.add(imageCanvas, BorderLayout.CENTER);
            canvasPanel.add(verticalScrollBar, BorderLayout.EAST);
            canvasPanel.add(horizontalScrollBar, BorderLayout.SOUTH);
            canvasPanel.doLayout(); 
            canvasPanel.validate();
            canvasPanel.repaint();      

            imageViewerPanel.add(canvasPanel, BorderLayout.CENTER);
            imageViewerPanel.doLayout();
            imageViewerPanel.validate();
            imageViewerPanel.repaint();

            imageSplitPane.setRightComponent(imageViewerPanel);
            // Restores a 24 px divider at imageViewerSplitRatio, the fraction saved by
            // detachCurrentViewer or destroyOpenGlViewer. Example: ratio 0.5 on a pane 1024 wide
            // places the divider at (1024 - 24) * 0.5 = 500.
            imageSplitPane.setDividerSize(24);
            imageSplitPane.setDividerLocation(imageViewerSplitRatio);
            
            mainGroupLayout = null;
            
			// The embedded layout stacks toolbarPanel, fixed at 60 px high, above imageSplitPane
			// with a related gap. Both stretch horizontally.
			mainGroupLayout = new GroupLayout(mainView);
            mainGroupLayout.setHorizontalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(toolbarPanel, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE)
                    .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE)
            );
            mainGroupLayout.setVerticalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(mainGroupLayout.createSequentialGroup()
                    .addComponent(toolbarPanel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE))
            );

            // The shared listener is attached to imageViewerPanel, where destroyOpenGlViewer's
            // embedded branch removes it.
            if (viewerComponentListener == null) {
            	viewerComponentListener = new ViewerComponentListener();
            }
            imageViewerPanel.addComponentListener(viewerComponentListener); 
            mainView.setLayout(mainGroupLayout);
            mainView.validate();
            mainView.repaint();    
        }

        // These lines report the values held in caps1, the capabilities requested for the canvas.
        consoleText += "IMAGE VIEWER: OpenGL image viewer is hardware accelerated = " + 
            caps1.getHardwareAccelerated() + System.lineSeparator();
        consoleText += "IMAGE VIEWER: OpenGL image viewer is double buffered = " + 
            caps1.getDoubleBuffered() + System.lineSeparator();
        consoleText += "IMAGE VIEWER: OpenGL image viewer has " + 
            caps1.getDepthBits () + " depth bits." + System.lineSeparator();
  
      }
      
    /**
     * Tears down only the canvas of the current mode: imageViewerCanvas when imageViewerDetached is
     * set, imageCanvas otherwise. The flag must still hold the value it had when the viewer was
     * created. With no canvas, nothing happens.
     */
    public static void destroyOpenGlViewer() {
        
        if (imageViewerDetached) {
	        if (imageViewerCanvas != null) {
	           // isRunning is cleared and the canvas's own input and GL event listeners are
	           // removed before destroy, so no further callbacks reach it while it is torn down.
	           imageViewerCanvas.isRunning = false;
	           imageViewerCanvas.removeMouseListener(imageViewerCanvas);
	           imageViewerCanvas.removeMouseMotionListener(imageViewerCanvas);
	           imageViewerCanvas.removeMouseWheelListener(imageViewerCanvas);
	           imageViewerCanvas.removeGLEventListener(imageViewerCanvas);

	          if (ImageMouseHandler.enabled) {
	            imageViewerCanvas.removeMouseListener(imageMouseHandler);
	            imageViewerCanvas.removeMouseMotionListener(imageMouseHandler);
	          }
	          // Each bar is unhooked only when both the bar and canvasController exist. Both bar
	          // fields are nulled again unconditionally below, so they end up null either way.
	          if (glHorizontalScrollbar != null && imageViewerCanvas.canvasController != null) {
	              glHorizontalScrollbar.removeAdjustmentListener(imageViewerCanvas.canvasController);
	              glHorizontalScrollbar = null;
	          }
	          if (glVerticalScrollbar != null && imageViewerCanvas.canvasController != null) {
	              glVerticalScrollbar.removeAdjustmentListener(imageViewerCanvas.canvasController);
	              glVerticalScrollbar = null;
	          }
	          if (imageViewerCanvas.canvasController != null) {
	              imageViewerCanvas.canvasController = null;
	          }
	           imageViewerPanel.removeAll();
	           // The canvas is destroyed before its pixel buffer, its image and the field are
	           // cleared.
	           imageViewerCanvas.destroy();
	           imageViewerCanvas.pixelBuffer = null;
	           imageViewerCanvas.image = null;
	           imageViewerCanvas = null;
	           // The frame loses the shared listener and all its children, including toolbarPanel,
	           // and is disposed. Both builders re-add toolbarPanel wherever the next viewer
	           // lives.
	           openGlViewerFrame.removeComponentListener(viewerComponentListener);
	           openGlViewerFrame.removeAll();
	           glHorizontalScrollbar = null;
	           glVerticalScrollbar = null;
	           openGlViewerFrame.dispose();
	        }
		} else {
	        if (imageCanvas != null) {
		           imageCanvas.isRunning = false;
		           imageCanvas.removeMouseListener(imageCanvas);
		           imageCanvas.removeMouseMotionListener(imageCanvas);
		           imageCanvas.removeMouseWheelListener(imageCanvas);
		           imageCanvas.removeGLEventListener(imageCanvas);

		          if (ImageMouseHandler.enabled) {
		            imageCanvas.removeMouseListener(imageMouseHandler);
		            imageCanvas.removeMouseMotionListener(imageMouseHandler);
		          }
		          // Same pattern as the detached branch, unhooking the renderer from the Swing
		          // bars.
		          if (horizontalScrollBar != null && imageCanvas.renderer != null) {
		              horizontalScrollBar.removeAdjustmentListener(imageCanvas.renderer);
		              horizontalScrollBar = null;
		          }
		          if (verticalScrollBar != null && imageCanvas.renderer != null) {
		              verticalScrollBar.removeAdjustmentListener(imageCanvas.renderer);
		              verticalScrollBar = null;
		          }
		          if (imageCanvas.renderer != null) {
		              imageCanvas.renderer = null;
		          }
		          // Saves the current split as a ratio before the canvas is removed, using the
		          // formula from detachCurrentViewer, so the next embedded viewer reopens at the
		          // same split. Example: width 824, divider size 24, location 600 gives 600 / 800
		          // = 0.75.
		          imageSplitPaneWidth = imageSplitPane.getWidth();
		          imageSplitDividerPosition = imageSplitPane.getDividerLocation();
		          imageViewerSplitRatio = (double) imageSplitDividerPosition / (double) (imageSplitPaneWidth - imageSplitPane.getDividerSize());
		          imageViewerPanel.removeComponentListener(viewerComponentListener);
		          imageViewerPanel.removeAll();
		          imageCanvas.destroy();
		          imageCanvas.pixelBuffer = null;
		          imageCanvas.image = null;
		          imageCanvas = null;
		          horizontalScrollBar = null;
		          verticalScrollBar = null;
	        }	
		}
        
    }

    /**
     * Builds the CPU viewer. It destroys any OpenGL viewer and clears the OpenGL flags, then wraps
     * a new ImagePanel in a fresh JScrollPane whose bars feed scrollAdjustmentListener. It places
     * the pane in cpuViewerFrame or in the split pane, depending on imageViewerDetached, and
     * rebuilds mainView's GroupLayout to match.
     */
    public static void createCpuViewer() {
        
        consoleText += "IMAGE VIEWER: creating CPU image viewer..." + 
            System.lineSeparator();
         
        destroyOpenGlViewer();
          
        viewerReset = true; 
        refreshView = true;
        // With openGlViewerActive false, syncScrollBarValues reads the scroll pane's bars assigned
        // below.
        openGlViewerActive = false;  
        imageViewerActive = false;

        if (rendererToggle != null) {
            // Only the text is set here; the CPU colour is applied at the end of the method.
            rendererToggle.setText("  CPU  ");
        }  
        imageScrollPane = new JScrollPane();
        imageScrollPane.setBorder(BorderFactory.createEmptyBorder());
        imageScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        imageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // From here on horizontalScrollBar and verticalScrollBar are the scroll pane's own bars, which
        // syncScrollBarValues and detachCurrentViewer use in CPU mode.
        horizontalScrollBar = imageScrollPane.getHorizontalScrollBar();
        verticalScrollBar = imageScrollPane.getVerticalScrollBar();
        
        // The panel is its own mouse, motion and wheel listener; detachCurrentViewer removes these
        // three registrations.
        imagePanel = new ImagePanel(true);
        imagePanel.addMouseListener(imagePanel);
        imagePanel.addMouseMotionListener(imagePanel);
        imagePanel.addMouseWheelListener(imagePanel);
        imageScrollPane.setViewportView(imagePanel);    

        horizontalScrollBar.addAdjustmentListener(scrollAdjustmentListener);
        verticalScrollBar.addAdjustmentListener(scrollAdjustmentListener);
        horizontalScrollBar.setUnitIncrement(16);
        verticalScrollBar.setUnitIncrement(16);
        // The pane's own wheel scrolling is turned off; wheel input goes to the panel's wheel
        // listener added above.
        imageScrollPane.setWheelScrollingEnabled(false); 
        
		if (imageViewerDetached) {
			// The detached main layout matches the OpenGL one: only imageSplitPane, with the
			// placeholder squeezed out by a 0-size divider at 1.0.
			WindowLayout.createCpuViewerFrame();
			
			
			mainGroupLayout = null;
			mainGroupLayout = new GroupLayout(mainView);
            mainGroupLayout.setHorizontalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
            );
            mainGroupLayout.setVerticalGroup(
                mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainGroupLayout.createSequentialGroup()
                    .addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE))
            );
            imageSplitPane.setRightComponent(detachedViewerPlaceholder);
            imageSplitPane.setDividerSize(0);
            imageSplitPane.setDividerLocation(1.0);  
            mainView.setLayout(mainGroupLayout);
            mainView.validate();
            mainView.repaint();
            if (viewerComponentListener == null) {
            	viewerComponentListener = new ViewerComponentListener();
            }
            // The shared listener is attached to cpuViewerFrame, where detachCurrentViewer removes
            // it in detached mode. toolbarPanel moves into this frame.
            cpuViewerFrame.addComponentListener(viewerComponentListener); 
            cpuViewerFrame.add(toolbarPanel, BorderLayout.NORTH);
         	cpuViewerFrame.add(imageScrollPane, BorderLayout.CENTER);
           
            if (mainFrame.isVisible()) {
                WindowLayout.showCpuViewerFrame();
            }
 		} else {
			
 			// Only the embedded panel gets a light grey line border.
 			imagePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

 			mainGroupLayout = null;
        
			mainGroupLayout = new GroupLayout(mainView);
			// The same stacked shape as the embedded OpenGL layout, but with a preferred width of
			// 590 instead of 10.
			mainGroupLayout.setHorizontalGroup(
				mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(toolbarPanel, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
				.addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
			);
			mainGroupLayout.setVerticalGroup(
				mainGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mainGroupLayout.createSequentialGroup()
					.addComponent(toolbarPanel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(imageSplitPane, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE))
			);
			imageSplitPane.setRightComponent(imageViewerPanel);
			imageSplitPane.setDividerSize(24);
			// Restores the saved ratio; the worked example in createOpenGlViewer applies here too.
			imageSplitPane.setDividerLocation(imageViewerSplitRatio); 

			// canvasPanel, which may still hold an OpenGL canvas and bars, is emptied and now
			// holds only the scroll pane.
			canvasPanel.removeAll();
			canvasPanel.add(imageScrollPane, BorderLayout.CENTER);
			canvasPanel.validate();
			canvasPanel.repaint(); 

			if (viewerComponentListener == null) {
				viewerComponentListener = new ViewerComponentListener();
			}
			
			imageViewerPanel.addComponentListener(viewerComponentListener); 
         	
         	imageViewerPanel.add(canvasPanel, BorderLayout.CENTER);
         	imageViewerPanel.validate();
         	imageViewerPanel.repaint();
         	mainView.setLayout(mainGroupLayout);
         	mainView.validate();
         	mainView.repaint();
		}
        
 
        // The colour is applied after the layout work; rendererToggle may be null, in which case
        // it is skipped.
        if (rendererToggle != null) {
           rendererToggle.setForeground (cpuModeColor);
           rendererToggle.repaint();
        }
    }
    
    /**
     * Builds a multi-line message with blank lines between paragraphs, its title repeated as the
     * first line. It wraps the text in a text area from TextAreaFactory and shows it in a modal
     * information dialog over mainFrame, with dialogIcon. The call blocks until the user closes
     * the dialog.
     */
    public static void showOpenGlDisabledMessage() {
        String title;
        JTextArea jta0;       
     	StringBuilder message;
        
        // show information dialog         
        message = new StringBuilder();
        title = "The OpenGL image viewer has been disabled!";
        message.append(title).append(System.lineSeparator()).append(System.lineSeparator());
        message.append("OpenGL encountered an error and/or ran out of memory,")
            .append(System.lineSeparator());
        message.append("therefor the OpenGL image viewer has been disabled and")
            .append(System.lineSeparator());
        message.append("the image has been loaded into the CPU image viewer.")
            .append(System.lineSeparator()).append(System.lineSeparator());
        message.append("You can try to enable OpenGL again by clicking on the")
            .append(System.lineSeparator());
        message.append("top left OpenGL/CPU button.").append(System.lineSeparator())
            .append(System.lineSeparator());
        message.append("If OpenGL fails again, the CPU image viewer will be enabled again.")
            .append(System.lineSeparator()).append(System.lineSeparator());
        message.append("The actual OpenGL problem can be found in the General Console.");

        jta0 = TextAreaFactory.createTextArea(message.toString());
        JOptionPane.showMessageDialog(mainFrame, jta0, title, JOptionPane.INFORMATION_MESSAGE, 
            dialogIcon);
    }
    
    /**
     * Queues a new ImageViewerTask on the Swing event dispatch thread and returns at once; the
     * task runs after any events already pending.
     */
    public static void startViewerOnEventThread() {
       SwingUtilities.invokeLater(new ImageViewerTask());
    }
    
}
