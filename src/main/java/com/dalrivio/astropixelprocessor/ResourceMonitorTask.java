/*
 * Samples CPU, memory and disk figures on each timer tick and writes them into the shared status
 * labels. CPU and RAM labels are colored by percentage: 80 or more is high, 50 up to 80 is medium,
 * and anything lower is normal. Disk free space is graded the other way round, and the value is
 * also stored in the shared freeSpaceGb field. Unless disk checks were turned off at construction,
 * a work directory with under 5 GB free triggers recovery or a one-time warning, and a FAT32 work
 * directory gets its own one-time warning.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.TotalPhysMem;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.appLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fat32Warned;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.freeSpaceGb;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.gbFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.hddLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.highColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.labelFont;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.lowSpaceWarned;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.maxHeapMb;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mediumColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.normalColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.numberFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.osBean;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.osCpuLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.osMemLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.ramLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.workingDirectoryButton;
import static com.dalrivio.deepSky.MainWindow.applyWorkDirectory;
import static com.dalrivio.deepSky.MainWindow.workDirectory;
import static com.dalrivio.deepSky.MainWindow.workDirectoryChanged;

import com.dalrivio.deepSky.FileSystemUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ResourceMonitorTask extends TimerTask
{
   private static Logger logger;

   /**
    * When true, run only refreshes the labels and skips the missing-directory, low-space and FAT32
    * checks and their dialogs.
    */
   private boolean skipDiskChecks = false;

   public ResourceMonitorTask( boolean skipDiskChecks )
   {
      // The logger is a static field, so each construction reassigns the same shared logger.
      logger = Logger.getLogger( ResourceMonitorTask.class.getName() );
      this.skipDiskChecks = skipDiskChecks;
   }

   @Override
   public void run()
   {
      // CPU
      double processCpuLoad = osBean.getProcessCpuLoad() * 100;
      // Both loads come back as fractions from 0 to 1 and are scaled to percent here; a reading of
      // -1.0 becomes exactly -100, which the checks below treat as unavailable.
      double systemCpuLoad = osBean. getCpuLoad() * 100;

      // Memory
      double appUsedRam = ( Runtime.getRuntime().totalMemory()  )  / ( 1024.0 * 1024 ); // in MB
      // Free memory in bytes is divided by 1024*1024 to get MB and subtracted from TotalPhysMem,
      // so TotalPhysMem is used as MB here; the cast to double keeps the fraction.
      double systemUsedRam = TotalPhysMem - ( (double)osBean.getFreeMemorySize() / ( 1024 * 1024 ) ); // in MB

      // Only the exact value -100 counts as unavailable and is shown as 0% in the normal color,
      // rather than as a negative percentage.
      if( processCpuLoad == -100 )
      {
         appLabel.setForeground(normalColor);
         appLabel.setText("APP " + numberFormat.format(0) + "%");
      }
      else
      {
         // Example: a reading of 0.65 scales to 65, falls in the 50 to 80 band and gets
         // mediumColor; 0.8 gives 80, which already counts as high.
         if( processCpuLoad >= 80 )
         {
            appLabel.setForeground(highColor);
         }
         else if( processCpuLoad >= 50 && processCpuLoad < 80 )
         {
            appLabel.setForeground(mediumColor);
         }
         else
         {
            appLabel.setForeground(normalColor);
         }
         appLabel.setText("APP " + numberFormat.format(processCpuLoad) + "%");
      }

      // Applies the same unavailable handling as for the process load, here to the whole-system
      // load.
      if( systemCpuLoad == -100 )
      {
         osCpuLabel.setForeground(normalColor);
         osCpuLabel.setText("OS " + numberFormat.format(0) + "%");
      }
      else
      {
         if( systemCpuLoad >= 80 )
         {
            osCpuLabel.setForeground(highColor);
         }
         else if( systemCpuLoad >= 50 && systemCpuLoad < 80 )
         {
            osCpuLabel.setForeground(mediumColor);
         }
         else
         {
            osCpuLabel.setForeground(normalColor);
         }
         osCpuLabel.setText("OS " + numberFormat.format(systemCpuLoad) + "%");
      }

      // Percent of the maximum heap taken by the committed heap: 3072 MB of a 4096 MB maxHeapMb
      // gives 75, which is the medium band.
      double maxMemUsedPerc = ( appUsedRam / maxHeapMb ) * 100;
      if( maxMemUsedPerc  >= 80 )
      {
         ramLabel.setForeground(highColor);
      }
      else if( maxMemUsedPerc  >= 50 && maxMemUsedPerc  < 80 )
      {
         ramLabel.setForeground(mediumColor);
      }
      else
      {
         ramLabel.setForeground(normalColor);
      }
      // Shows the committed heap over the maximum heap, both in MB.
      ramLabel.setText("RAM  APP " + numberFormat.format(appUsedRam) + "/" + numberFormat.format(maxHeapMb) );

      // Used system memory as a percent of TotalPhysMem: with 16384 MB total and 4096 MB free,
      // used is 12288 and the percentage is 75.
      double maxSysMemUsedPerc = ( systemUsedRam / TotalPhysMem ) * 100;
      if (maxSysMemUsedPerc  >= 80)
      {
         osMemLabel.setForeground(highColor);
      }
      else if( maxSysMemUsedPerc  >= 50 && maxSysMemUsedPerc  < 80 )
      {
         osMemLabel.setForeground(mediumColor);
      }
      else
      {
         osMemLabel.setForeground(normalColor);
      }
      osMemLabel.setText("OS " + numberFormat.format(systemUsedRam) + "/" + numberFormat.format(TotalPhysMem) );

      // Without a work directory, free space is measured on the disk holding the JVM's current
      // directory.
      if( workDirectory == null )
      {
         String workingPath= Paths.get("").toAbsolutePath().toString();
         File tempFile = new File(workingPath);
         // Bytes divided by 1024^3 give GB. The int product 1073741824 still fits in an int, and
         // the double cast keeps the fraction, so 53687091200 bytes show as 50.0.
         freeSpaceGb = (double)tempFile.getUsableSpace() / (1024*1024*1024);
         tempFile = null;
      }
      else
      {
         // A File that names no existing partition reports 0 usable bytes, so a deleted work
         // directory reads as 0 GB and reaches the under-5 GB branch below.
         freeSpaceGb = (double)workDirectory.getUsableSpace() / (1024*1024*1024);
      }

      // Less free space is worse here, so under 20 GB is high and 20 up to 50 GB is medium.
      if( freeSpaceGb < 20 )
      {
         hddLabel.setForeground(AstroPixelProcessor.highColor);
      }
      else if( freeSpaceGb >= 20 & freeSpaceGb < 50 )
      {
         hddLabel.setForeground(AstroPixelProcessor.mediumColor);
      }
      else
      {
         hddLabel.setForeground(AstroPixelProcessor.normalColor);
      }
      hddLabel.setText("HDD " + numberFormat.format(freeSpaceGb) + "GB");

      if( !skipDiskChecks )
      {
         // Fires below 5 GB free, for example at 4.2 GB, since 4.2 - 5 is negative. The null check
         // keeps the current-directory case out of the recovery and warning dialogs.
         if( ( freeSpaceGb - 5 ) < 0 &&  workDirectory != null )
         {
            // A missing directory is handled before the low-space warning and does not set
            // lowSpaceWarned, so a later real shortage still gets its one-time warning.
            if( !workDirectory.exists() )
            {
               String userDir = System.getProperty("user.home") + System.getProperty("file.separator");
               // The user home, built from user.home plus the file separator, becomes the new work
               // directory, and workDirectoryChanged records the switch in MainWindow's shared
               // state.
               workDirectory = new File(userDir);
               workDirectoryChanged = true;
               // The tooltip is rebuilt so that it names the new directory.
               workingDirectoryButton.setToolTipText("<html>\r\n"
                     + "<table cellpadding=\"20\">\r\n"
                     + "<tr> \r\n"
                     + "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
                     + "<font color=\"ccffff\">\r\n "
                     + "<b>Current Work Directory: " + workDirectory + "</b><br><br>"
                     + "Select a work directory<br><br>\r\n"
                     + "Temporary files, master calibration frames and integration results will be saved to this directory."
                     + "<br><br>\r\n"
                     + "APP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory."
                     + "<br><br>\r\n"
                     + "And try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n"
                     + "</font>\r\n"
                     + "</td> \r\n"
                     + "</tr>\r\n"
                     + "</table>\r\n"
                     + "</html>");

               // Applied before the dialog, so the user home is already in effect whether the user
               // answers yes or no.
               applyWorkDirectory();
               JTextArea tArea = new JTextArea();
               tArea.setEditable(false);
               tArea.setFont(labelFont);
               tArea.setBackground(Color.DARK_GRAY);
               tArea.setForeground(new Color(204,255,255));
               tArea.append(System.lineSeparator());
               tArea.append("The folder that was set as your work directory, no longer exists...");
               tArea.append(System.lineSeparator() + System.lineSeparator());
               tArea.append("APP has now automatically set your Operating System's user directory");
               tArea.append(System.lineSeparator());
               tArea.append("as your new Work Directory.");
               tArea.append(System.lineSeparator() + System.lineSeparator());
               tArea.append("Do you want to set another Work Directory?");
               tArea.append(System.lineSeparator() + System.lineSeparator());
               // Only YES_OPTION opens the chooser; NO_OPTION or closing the dialog keeps the user
               // home.
               int resp = JOptionPane.showConfirmDialog(mainFrame, tArea, "Work Directory no longer exists...", 
                     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, dialogIcon );
               tArea = null;
               // doClick opens the same chooser a real click would.
               if( resp == JOptionPane.YES_OPTION )
               {
                  workingDirectoryButton.doClick();
               }
            }
            else
            {
               // lowSpaceWarned is shared and is only ever set to true here, so from this code the
               // low-space dialog appears at most once, not on every tick.
               if( !lowSpaceWarned )
               {
                  JTextArea tArea = new JTextArea();
                  tArea.setEditable(false);
                  tArea.setFont(labelFont);
                  tArea.setBackground(Color.DARK_GRAY);
                  tArea.setForeground(new Color(204,255,255));
                  tArea.append(System.lineSeparator());
                  tArea.append("You are running very low on free harddisk space");
                  tArea.append(System.lineSeparator() + System.lineSeparator());
                  tArea.append("Please be aware that APP uses the harddisk, on which your");
                  tArea.append(System.lineSeparator());
                  tArea.append("Working Directory resides, for data integration");
                  tArea.append(System.lineSeparator() + System.lineSeparator());
                  // The free space here is formatted with gbFormat, not the numberFormat used in
                  // the status label.
                  tArea.append("free space left in GBs: " + gbFormat.format(freeSpaceGb) );
                  tArea.append(System.lineSeparator() + System.lineSeparator());
                  JOptionPane.showMessageDialog(mainFrame, tArea, "Running low on free harddisk space", 
                        JOptionPane.WARNING_MESSAGE, dialogIcon);
                  tArea = null;
                  // Set after the modal dialog closes, so later ticks skip this warning.
                  lowSpaceWarned = true;
               }
            }
         }

         try
         {
            // The file-store lookup runs only while fat32Warned is false and a work directory is
            // set; a non-FAT32 result leaves the flag false, so the lookup repeats on later ticks.
            if( !fat32Warned )
            {
               if( workDirectory != null )
               {
                  String fstype = FileSystemUtil.getFileStoreType(workDirectory);
                  // Objects.equals accepts a null file-store type, which then counts as not FAT32.
                  if( Objects.equals(fstype, "FAT32") )
                  {
                     MessageDialog fat32MsgDialog = new MessageDialog("Working directory uses FAT32 filesystem",(
                           "\nThe working directory is located on a FAT32 filesystem.\n\n" +
                                 "Please be aware that APP needs the possibility for each\n" +
                                 "file to be over 4GB, a FAT32 filesystem does not provide\n" +
                                 "this.\n\nPlease change the working directory to a different filesystem.\n\n"));
                     fat32MsgDialog.show();
                     fstype = null;
                     fat32MsgDialog = null;
                     // After a FAT32 hit, neither the lookup nor the dialog runs again.
                     fat32Warned = true;
                  }
               }
            } 
         }
         catch( IOException ioe)
         {
            // An I/O failure while reading the file-store type is only logged; fat32Warned stays
            // false, so the lookup is tried again on the next tick.
            logger.warning("FileSystemType could not be determined, I/O error.");
         }
      }
   }
}
