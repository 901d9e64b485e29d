/*
 * Switches the session between online and offline work as a background job: a direct-server
 * session first needs a successful standalone upgrade, then compare mode is exited and modified
 * markups are saved before the file is closed and the mode flipped. The status refresh is queued
 * on the AWT thread.
 */
package com.melsanor.vueaction;

import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;

/**
 * Job that switches between online and offline work.
 */
class VueActionWorkOfflineClosure extends Job
{
  final VueActionWorkOffline offline;

  VueActionWorkOfflineClosure( VueActionWorkOffline offline, String s )
  {
    super( s );
    this.offline = offline;
  }

  public void doWork()
  {
    if ( offline.isDirectServer() )
    {
      ProductUpdater updater = new ProductUpdater( offline.getFrame() );
      // A failed upgrade returns here, so nothing is closed and no status refresh is queued.
      if ( !updater.upgradeStandalone() )
      {
        return;
      }
    }
    offline.getFrame().getVueController().exitCompareMode();
    // If this returns false, nothing is closed or switched, but the status refresh below still
    // runs.
    if (offline.getFrame().getVueController().saveModifiedMarkups())
    {
      offline.getPerformer().closeFile();
      UniversalFileDialog fd = (UniversalFileDialog) offline
          .getFrame().getFrameProperty("UniversalFileChooser");
      if (fd != null)
      {
        fd.clearCache();
      }
      if ( offline.isDirectServer() )
      {
        offline.goOnline();
      }
      else
      {
        offline.goOffline();
      }
    }
    //Must refresh status in AWT Thread
    GUIFactory.createUtilities().invokeLater( new Runnable()
    {
      public void run()
      {
        offline.refreshStatus();
      }
    } );
  }
}
