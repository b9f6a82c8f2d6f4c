/*
 * Holds the confirmation and warning dialogs shown when a processing setting changes, plus helpers
 * that clear earlier analysis results and inspect the shared frame table. The public name strings
 * can be passed as settingName so that a message names the changed setting. The confirm methods
 * only return the JOptionPane choice and leave the caller to act on it. The reset methods clear
 * shared MainWindow results, mark derived frame-table columns as "-", and submit a
 * FrameListUpdater to primaryExecutor. The two has-entry methods read column 18 of the frame
 * table.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.overrideCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.deepSky.MainWindow.starResults;
import static com.dalrivio.deepSky.MainWindow.registrationTarget;
import static com.dalrivio.deepSky.MainWindow.integrationData;
import static com.dalrivio.deepSky.MainWindow.frameTable;

import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.tools.TextAreaFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class RestartPrompts
{
   /**
    * These are mutable public statics. The prompts embed whatever name is passed, so
    * confirmSuperPixelChange(demosaicPatternName) names the demosaic pattern in its text.
    */
   public static  String demosaicPatternName = "demosaic pattern";
   public static  String demosaicAlgorithmName = "demosaic algorithm";
   public static  String forceCfaSetting = "force Bayer/X-Trans CFA setting";
   public static  String whiteBalanceSetting = "camera white balance setting";
   public static  String colorMatrixSetting = "camera color matrix setting";
   public static  String rgbMultiplierValues = "RGB multiplier values";
   
   /**
    * Returns YES_OPTION, NO_OPTION or CLOSED_OPTION from the yes/no dialog; nothing is reset here,
    * so the caller must act on the answer itself.
    */
   public static int confirmSuperPixelChange(String settingName)
   {
      // The title is repeated as the first line of the body, followed by a blank line.
      String title = "Do you want to restart processing at 3) ANALYSE STARS?";
      JTextArea ta = TextAreaFactory.createTextArea(title + System.lineSeparator() + System.lineSeparator() +
            "If you change the " + settingName + "," + System.lineSeparator() +
            "to or from Super Pixel," + System.lineSeparator() +
            "you will need to restart at 3) ANALYSE STARS, because" + System.lineSeparator() +
            "the star positions, registration parameters," + System.lineSeparator() +
            "sky background, dispersion, noise and SNR values will be different." + System.lineSeparator() + System.lineSeparator() +
            "Are you sure that you want to change the " + settingName + "?");
      return JOptionPane.showConfirmDialog(mainFrame, ta, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
   }
   
   /**
    * Has the same dialog shape and the same 3) ANALYSE STARS restart point as the Super Pixel
    * prompt, but its text is about changes that move sub-pixel star positions.
    */
   public static int confirmSubPixelChange(String settingName)
   {
      String title = "Do you want to restart processing at 3) ANALYSE STARS?";
      JTextArea ta = TextAreaFactory.createTextArea(title + System.lineSeparator() + System.lineSeparator() + "If you change the " + settingName + "," + System.lineSeparator() +
            "you will need to restart at 3) ANALYSE STARS, because" + System.lineSeparator() +
            "the sub-pixel star positions, registration parameters," + System.lineSeparator() +
            "sky background, dispersion, noise and SNR values will be different." + System.lineSeparator() + System.lineSeparator() +
            "Are you sure that you want to change the " + settingName + "?");
      return JOptionPane.showConfirmDialog(mainFrame, ta, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
   }
   
   /**
    * Asks about restarting at 5) NORMALIZE and returns the JOptionPane choice like the other
    * confirm methods.
    */
   public static int confirmNormalizeChange(String settingName)
   {
      String title = "Do you want to restart processing at 5) NORMALIZE?";
      JTextArea ta = TextAreaFactory.createTextArea(title + System.lineSeparator() + System.lineSeparator() + "If you change the " + settingName + "," + System.lineSeparator() +
            "you will need to restart at 5) NORMALIZE, because" + System.lineSeparator() +
            "the sky background, dispersion, noise and SNR values will be different." + System.lineSeparator() + System.lineSeparator() +
            "Are you sure that you want to change the " + settingName + "?");
      return JOptionPane.showConfirmDialog(mainFrame, ta, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
   }
   
   /**
    * Information-only counterpart for a change already made: it offers no choice and returns
    * nothing.
    */
   public static void showNormalizeRestartWarning(String settingName  )
   {
      String title = "You must restart processing at 5) NORMALIZE";
      JTextArea ta = TextAreaFactory.createTextArea(title + System.lineSeparator() + System.lineSeparator() + "You have changed the " + settingName + "," + System.lineSeparator() +
            "so you will need to restart at 5) NORMALIZE, because" + System.lineSeparator() +
            "the sky background, dispersion, noise and SNR values will be different.");
      JOptionPane.showMessageDialog(mainFrame, ta, title, JOptionPane.INFORMATION_MESSAGE, dialogIcon);
   }

   /**
    * Clears star results, the registration target and integration data, resets the FOV label to 0
    * by 0 pixels, and marks frame-table columns 6 to 14 as undefined. It then submits a frame-list
    * refresh and returns without waiting for it.
    */
   public static void resetAllAnalysisResults()
   {
      // reset all previously calculated parameters
      // "-" = undefined

      starResults = null;
      registrationTarget = null;
      fovLabel.setText("FOV [" + fovFormat.format(0) + "," + fovFormat.format(0) + "] pixels");

      integrationData = null;

      // A null or empty frame table skips the column reset, but the refresh below is still
      // submitted.
      if( frameTable != null && frameTable.length > 0 )
      {         
         for(int i = 0 ; i < frameTable.length ; i++ )
         {
            frameTable[i][6] = "-";
            frameTable[i][11] = "-";
            frameTable[i][12] = "-";
            frameTable[i][13] = "-";
            frameTable[i][7] = "-";
            frameTable[i][8] = "-";
            frameTable[i][9] = "-";
            frameTable[i][10] = "-"; 
            frameTable[i][14] = "-";
         }
      }

      // Uses the same FrameListUpdater arguments as resetSubPixelResults. The updater is
      // registered as its own property change listener before it is submitted.
      FrameListUpdater updChange = new FrameListUpdater( true, null, null, false, false, true, false, null, null, false);
      updChange.addPropertyChangeListener(updChange);
      primaryExecutor.submit(updChange);
   }

   /**
    * Narrower reset: star results, the registration target and the FOV label are kept. Only
    * integration data and columns 7 to 10 are cleared, so columns 6 and 11 to 14 keep their
    * values.
    */
   public static void resetSubPixelResults()
   {
      // reset all previously calculated parameters
      // "-" = undefined

      integrationData = null;

      if( frameTable != null && frameTable.length > 0 )
      {         
         for(int i = 0 ; i < frameTable.length ; i++ )
         {
            frameTable[i][7] =  "-";
            frameTable[i][8] =  "-";
            frameTable[i][9] =  "-";
            frameTable[i][10] = "-";   
         }
      }

      FrameListUpdater updChange = new FrameListUpdater( true, null, null, false, false, true, false, null, null, false);
      updChange.addPropertyChangeListener(updChange);
      primaryExecutor.submit(updChange);
   }
      
   /**
    * True if the override box is ticked; otherwise true if any row has a non-null column 18 other
    * than "no". Null entries are skipped, and a null or empty table gives false.
    */
   public static boolean hasNonDefaultEntry()
   {
      boolean hasEntry = false;
      
      if( overrideCheckBox.isSelected() )
      {
         hasEntry = true;
      }
      else
      {
         if( frameTable != null && frameTable.length > 0 )
         {         
            for(int i = 0 ; i < frameTable.length ; i++ )
            {
               // The loop stops at the first qualifying row, since one is enough.
               if( frameTable[i][18] != null )
               {
                  if( !((String)frameTable[i][18]).equals("no") )
                  {
                     hasEntry = true;
                     break;
                  }
               }
            }
         }
      }
      
      return hasEntry;
   }
   
   /**
    * Opposite test to hasNonDefaultEntry: true as soon as one row has exactly "no" in column 18,
    * regardless of the override box. A table with only null entries or no rows gives false.
    */
   public static boolean hasNoEntry()
   {
      boolean hasEntry = false;
      
      if( frameTable != null && frameTable.length > 0 )
      {         
         for(int i = 0 ; i < frameTable.length ; i++ )
         {
            if( frameTable[i][18] != null )
            {
               if( ((String)frameTable[i][18]).equals("no") )
               {  
                  hasEntry = true;
                  break;
               }
            }
         }
      }
      
      return hasEntry;
   }
}
