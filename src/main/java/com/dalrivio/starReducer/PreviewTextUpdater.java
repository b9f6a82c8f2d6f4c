package com.dalrivio.starReducer;

import java.util.Objects;

/**
 * Posted via invokeLater; copies the reducer's status into the label. Any failure is ignored
 * because the analysis may already be released.
 */
class PreviewTextUpdater implements Runnable
{  final StarReducerImageLoader loader;

   PreviewTextUpdater(StarReducerImageLoader parent)
   {  super();
      loader=Objects.requireNonNull(parent);
   }//end constructor
   //-----------------------------------------------

   @Override
   public void run()
   {  try
      {  loader.panel.statusLabel.setText(loader.panel.analysis.pendingStarTask.getStatus());
      }//end try
      catch(Exception ex)
      {  //ignored: the analysis may already have been released
      }//end catch
   }//end run

}//end class
//---------------------------------------------------
