/*
 * Drives the menu choices for managing offline copies of documents, switching between online and
 * offline mode, synchronizing offline files and preparing a standalone viewer to work offline, and
 * shows an offline indicator in the status bar. Each choice is queued as a Job on the performer's
 * root job group, and the file work goes through an OfflineFileManager created anew for each
 * operation. Switching modes disconnects the shared ServerControl and reconnects it to the
 * semicolon-separated online or offline host list read in the constructor, falling back to the
 * other list on failure. Sync and update passes run a temporary VueBean with a progress dialog, a
 * password-based Authorization and a ConflictResolverImpl. The session counts as offline when its
 * server control is a direct connection.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.ProgressDialogController;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.IJVue;
import com.melsanor.util.Crypto;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuelink.util.SectionPropertiesFile;
import com.melsanor.vueaction.dialogs.ConflictResolutionDialog;
import com.melsanor.vueaction.dialogs.OfflineFileSelectionDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog2;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class VueActionWorkOffline extends VueActionMultiMenu
{
   /**
    * Resource keys of the four choices; this array and MENU_PATHS are parallel, and both are
    * indexed by the MENU_* constants below.
    */
   static final private String[] MENU_KEYS  = {"FILE_MANAGE_OFFLINE_FILES", "FILE_WORK_OFFLINE",
                                                                                  "FILE_SYNC_OFFLINEFILES", "FILE_PREPARE_WORK_OFFLINE"};
   /**
    * Menu path segments for the same four choices, in the same order as MENU_KEYS;
    * filterSelectedPaths matches against these names to decide which menu entries a version shows.
    */
   static final private String[] MENU_PATHS  = {"ManageOfflineFiles", "WorkOffline",
                                                                                  "SynchronizeOfflineFiles", "PrepareToWorkOffline"};
   static final private int MENU_MANAGE = 0;
   static final private int MENU_WORK_OFFLINE = 1;
   static final private int MENU_SYNC = 2;
   static final private int MENU_PREPARE = 3;
   /**
    * Offline indicator for the status bar, created once in addViewToContext and updated by
    * refreshStatus; it stays null unless the heavy version is given a CStatusBar.
    */
   private CLabel statusLabel = null;
   /**
    * Semicolon-separated host lists that connectToServer tries in order; copyServerControl also
    * uses the online list as the initial host of its copy.
    */
   private String onlineConnection = "";
   private String offlineConnection = "";

   /**
    * Document that was active when a menu choice was last made; attachCurrentDocument adds it to
    * the offline set, and prepareWorkOffline passes its local copy to the standalone launch.
    */
   private DocID lastDocID = null;
   public static boolean isHeavyVersion()
   {
      return VueFrame.isHeavyVersion();
   }
   public VueActionWorkOffline()
   {
      this(MENU_KEYS, MENU_PATHS);
   }

   /**
      Constructor for the work offline menu items
      @param menuKeys resource keys of the menu items
      @param menuPaths menu paths of the menu items
   */
   public VueActionWorkOffline(String[] menuKeys, String[] menuPaths)
   {
      super(null, null, menuKeys, menuPaths);
      // The Work Offline entry is a checkbox whose checked state refreshStatus sets from the
      // connection type.
      setCheckbox(MENU_WORK_OFFLINE, true);
      setExclusion(false);
      // register to collaboration event listeners so that we can disable
      // Work offline when in a collaboration session.
      setCollaborationEventListener(true);
      // Both host lists come from the "Work Offline" section of the offline configuration profile
      // and default to empty strings, in which case connectToServer has no host to try and returns
      // false.
      Profile profile = OfflineFileManager.loadConfigProfile();
      onlineConnection = profile.getString("Work Offline","OnlineConnection","");
      offlineConnection = profile.getString("Work Offline","OfflineConnection","");
   }

   /**
    * A direct connection is what this class treats as being in offline mode, as refreshStatus and
    * the sync choice both rely on.
    */
   final boolean isDirectServer()
   {
     return getPerformer().getServerControl().isDirectConnection();
   }

   public void choiceAction(int index)
   {
      //An offline file is being manipulated. Therefore we need to
      //remember the Document ID in case the user launches the standalone
      //AutoVue.
      lastDocID = getPerformer().getDocID();

      switch (index)
      {
         case MENU_MANAGE:
            // Management shows the selection dialog seeded with the currently stored offline
            // documents; its true or false result is not used here.
            getPerformer().getRootJobGroup().add(
                  new Job("Manage Offline Files")
            {
               public void doWork()
               {
                  OfflineFileManager manager = new OfflineFileManager();
                  chooseOfflineFiles(manager.getDocIDs());
               }
            });
            break;
         case MENU_WORK_OFFLINE:

            // The switch itself runs in VueActionWorkOfflineClosure, which is given this action so
            // it can call back into it.
            getPerformer().getRootJobGroup().add(
               new VueActionWorkOfflineClosure(this, "Switching between online and offline state"));

               break;

         case MENU_SYNC:
            // Synchronizing is only queued while offline; when the server control is not direct,
            // the choice does nothing.
            if (isDirectServer())
            {
               getPerformer().getRootJobGroup().add(
                  new Job("Synchronize offline files")
                  {
                     public void doWork()
                     {
                        // Unsaved markups must be saved first; if saveModifiedMarkups returns
                        // false, the sync is skipped.
                        if (VueActionWorkOffline.this.getFrame().getVueController().saveModifiedMarkups()){
                           synchronizeAndOpen();
                        }
                     }
                  });
            }
            break;

         case MENU_PREPARE:
            getPerformer().getRootJobGroup().add(
               new Job("Prepare to work offline")
               {
                  public void doWork()
                  {
                     if (VueActionWorkOffline.this.getFrame().getVueController().saveModifiedMarkups()){
                     prepareWorkOffline();
                     }
                  }
               });
               break;

      }
   }

   /**
    * Returns null when the user cancels or an error occurs, which callers treat as a reason to
    * skip the pass; otherwise it returns an empty Authorization when no password is configured or
    * no offline files exist, or the dialog's Authorization once the entered password passes the
    * manager's checksum.
    */
   private static Authorization requestAuthorization(VueFrame frame, OfflineFileManager manager)
   {
      boolean fDone = false;
      Authorization auth = null;

      if (!manager.getOptions().getIncludePassword())
         return new Authorization();

      if (manager.getDocIDs() == null) {
         fDone = true;
         auth = new Authorization();
      }
      else
      {
         char[] ppw = null;
         byte[] ppw2 = null;

         // A wrong password that verifyChecksum rejects leaves fDone false, so the dialog is shown
         // again until the password matches, the user cancels, or an exception ends the loop with
         // auth still null.
         while (!fDone)
         {
             PasswordDialog dialog = new PasswordDialog(frame);
             dialog.show();

             if (dialog.getResult())
             {
                ppw = dialog.getPassword();

                try
                {
                   // The password is also converted to bytes because verifyChecksum works on a
                   // byte array, while the options store it as text.
                   ppw2 = Crypto.toByteArray(ppw);
                   if (manager.verifyChecksum(ppw2))
                   {
                      // The case when offline file is present, and we are synch.'ing it.
                      manager.getOptions().setPassword(new StringBuffer(new String(ppw)));
                      auth = dialog.getAuthorization();
                      fDone = true;
                   }
                } catch (Exception e)
                {
                   showPasswordError(frame);

                   // error occurred. Terminate the dialog
                   fDone = true;
                }
             }
             else  // operation cancelled?
             {
                fDone = true;  // done
             }
          }

          // Both the char and byte copies of the last entered password go to Crypto.obliterate
          // once the loop ends, whichever way it ended.
          Crypto.obliterate(ppw);
          Crypto.obliterate(ppw2);

      }

      return auth;
   }

   private static void showPasswordError(VueFrame frame)
   {
      COptionPane optionPane = GUIFactory.createOptionPane();
      optionPane.showMessageDialog(frame.getActiveVueBean().getClientArea(),
                            Resources.loadFrameString("ERROR_PASSWORD_PROCESSING"),
                            Resources.loadFrameString("ERROR_ERROR"),
                            JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Builds a second connection that starts at the online host list and carries over the source's
    * DMS info, authorization handler, user, cookies and credential obtainer, so that
    * synchronizeAndOpen can talk to the online server while the frame's own offline connection is
    * left alone.
    */
   private ServerControl copyServerControl(ServerControl src)
   {
      ServerControl dest = new ServerControl();
      dest.setHost(onlineConnection);
      dest.setDMSInfo(src.getDMSInfo());
      dest.setAuthorizationHandler(src.getAuthorizationHandler());
      dest.setUser(src.getUser());
      dest.setCookieProvider(src.getCookieProvider());
      dest.addPropertyChangeListener(getFrame());
      dest.setJobGroup(JobGroup.getRootJobGroup(getFrame()));
      dest.setCookieForwarding(src.getCookieForwarding());
      dest.setForwardedCookies(src.getForwardedCookies());
      dest.setCredentialObtainer(src.getCredentialObtainer());
      return dest;
   }

   /**
    * Pushes local offline changes through a temporary VueBean bound to the given control; it
    * returns the manager's resulting document list, or null when there are no offline documents or
    * authorization was refused.
    */
   private DocID[] synchronizeFiles(OfflineFileManager manager, ServerControl control)
   {
      Authorization auth = null;
      DocID[] list = null;
      ProgressDialogController dialog = null;
      if (((manager.getDocIDs() != null)) &&
          ((auth = requestAuthorization(getFrame(), manager)) != null))
      {
         // The temporary VueBean carries the server connection for the handler; it is closed and
         // destroyed after the pass so that it does not outlive the operation.
         VueBean fakeVue = new VueBean(getFrame().getFormat());
         getFrame().setupVueBean(fakeVue, control, false);
         // progress dialog.
         dialog = new ProgressDialogController(getFrame(), "MSG_OFFLINEFILE_SYNCHRONIZATION");

         // The progress dialog is non-modal, and the same title key is shared with the conflict
         // resolver so prompts during the pass carry the synchronization title.
         dialog.setModal(false);
         ConflictResolverImpl conflictResolver = new ConflictResolverImpl(getFrame(), "MSG_OFFLINEFILE_SYNCHRONIZATION");

         // synchronize files
         list = manager.synchronizeOfflineFiles(new ViewAuthorizationHandler(
                                                               fakeVue, getFrame(),
                                                                    auth, dialog, new OfflineFileErrorListener(), conflictResolver));
         fakeVue.closeFile();
         fakeVue.destroy();
      }


      return list;
   }

   /**
    * Public entry point that refreshes the stored offline copies over the frame's current server
    * connection; the resulting document list is discarded.
    */
   public static void updateOfflineFiles(VueFrame frame)
   {
      updateFiles(frame, new OfflineFileManager(), frame.getServerControl());
   }

   /**
    * Mirrors synchronizeFiles but calls updateOfflineFiles and uses the update message key; being
    * static, it takes the frame explicitly so updateOfflineFiles can use it without an instance.
    */
   private static DocID[] updateFiles(VueFrame frame, OfflineFileManager manager, ServerControl control)
   {
      Authorization auth = null;
      DocID[] list = null;
      ProgressDialogController dialog = null;

      if (((manager.getDocIDs() != null)) &&
          ((auth = requestAuthorization(frame, manager)) != null))
      {
         VueBean fakeVue = new VueBean(frame.getFormat());
         frame.setupVueBean(fakeVue, control, false);
         dialog = new ProgressDialogController(frame, "MSG_OFFLINEFILE_UPDATE");
         dialog.setModal(false);
         ConflictResolverImpl conflictResolver = new ConflictResolverImpl(frame, "MSG_OFFLINEFILE_UPDATE");
         list = manager.updateOfflineFiles(new ViewAuthorizationHandler(
                                                                   fakeVue, frame, auth, dialog, new OfflineFileErrorListener(), conflictResolver));
         fakeVue.closeFile();
         fakeVue.destroy();
      }

      return list;
   }

   /**
    * Confirmation is only asked when offline files exist: Yes switches and synchronizes, No
    * switches without synchronizing, and Cancel leaves everything unchanged.
    */
   final void goOnline()
   {
      // (1) pop up a confirmation. If there are offline files available,
      // prompt user for whether to synchronize the files when we switch
      // back online.
      OfflineFileManager manager = new OfflineFileManager();
      boolean fDo = true;  // go ahead and do it?
      boolean fSync = true;

      if (manager.getDocIDs() != null)
      {
         COptionPane optionPane = GUIFactory.createOptionPane();
         String question = Resources.loadDialogString("MSG_GOING_ONLINE_CONFIRM");
         String title = Resources.loadDialogString("OFFLINE_FILES");
         int selection = optionPane.showConfirmDialog(getFrame(),
                                                  question,
                                                  title,
                                                  JOptionPane.YES_NO_CANCEL_OPTION);
         if (selection == JOptionPane.CANCEL_OPTION)
            fDo = false;  // do nothing
         else if (selection == JOptionPane.NO_OPTION)
            fSync = false;  // won't synchronize the files
      }

      if (fDo)
      {
         ServerControl control = getPerformer().getServerControl();
         // do not allow user to start another collaboration session
         // while we are in this operation.
         getFrame().getVueController().setCollaborationEnabled(false);
         // first, disconnect from the file server, leaving it in a unconnected state
         if ((disconnectServer(control) &&
               connectToServer(control, onlineConnection)))
         {
            if (fSync)
            {
               // Synchronization runs only after the control is connected online, using the same
               // manager whose document list decided whether to ask.
               synchronizeFiles(manager, control);
            }
         }
         else  // failed, reestablish connection to offline server
         {
            connectToServer(control, offlineConnection);
         }
         getFrame().enableCollaboration();
      }
   }

   /**
    * The reverse of goOnline: the offline copies are refreshed while still online, and only then
    * is the connection moved to the offline hosts.
    */
   final void goOffline()
   {
      // (1) pop up a confirmation.
      OfflineFileManager manager = new OfflineFileManager();
      boolean fDo = true;  // go ahead and do it?
      boolean fUpdate = true;

      // add the current document to the offline set and save it
      // before asking for confirmation.
      attachCurrentDocument(manager);
      manager.saveConfiguration();

      if (manager.getDocIDs() != null)
      {
         COptionPane optionPane = GUIFactory.createOptionPane();
         String question = Resources.loadDialogString("MSG_GOING_OFFLINE_CONFIRM");
         String title = Resources.loadDialogString("OFFLINE_FILES");
         int selection = optionPane.showConfirmDialog(getFrame(),
                                                  question,
                                                  title,
                                                  JOptionPane.YES_NO_CANCEL_OPTION);
         if (selection == JOptionPane.CANCEL_OPTION)
            fDo = false;  // do nothing
         else if (selection == JOptionPane.NO_OPTION)
            fUpdate = false;  // won't update the files
      }

      if (fDo)
      {
         ServerControl control = getPerformer().getServerControl();
         // Updating must happen before the disconnect below, since it needs the online connection
         // that the switch then closes.
         if (fUpdate)
            updateFiles(getFrame(), manager, control);

         // do not allow user to start another collaboration session
         // while we are in this operation.
         getFrame().getVueController().setCollaborationEnabled(false);
         // If disconnecting or connecting to every offline host fails, the control is pointed back
         // at the online hosts.
         if (!(disconnectServer(control) &&
               connectToServer(control, offlineConnection)))
         {
            connectToServer(control, onlineConnection);
         }
         getFrame().enableCollaboration();
      }
   }

   /**
    * Runs while offline: it connects the copied control to the online hosts, synchronizes and then
    * updates the offline files, disconnects the copy, and reopens the active document from its
    * refreshed local copy if it was among the processed files.
    */
   private void synchronizeAndOpen()
   {
      OfflineFileManager fileManager = new OfflineFileManager();
      ServerControl srcControl = copyServerControl(getPerformer().getServerControl());
      if (connectToServer(srcControl, onlineConnection))
      {
         VueFrame frame = getFrame();
         DocID[] result1 = synchronizeFiles(fileManager, srcControl);
         // Updating follows synchronizing so that local changes are sent before the local copies
         // are refreshed; both lists are merged below.
         DocID[] result2 = updateFiles(frame, fileManager, srcControl);
         disconnectServer(srcControl);

         // switch path handling to package mode.
         PathUtil.setPackageMode(true);

         // The merged list can contain the same document twice, once from each pass; the loop
         // stops at the first match, so duplicates do no harm.
         DocID[] list = mergeDocIDs(result1, result2);
         // does the currently opened file sync. with server's version?
         DocID sourceID = frame.getActiveVueBean().getDocID();
         String originalName = (sourceID != null) ? sourceID.getOriginalUrl() : null;

         if ((sourceID != null) && (list != null))
         {
            for (int i = 0; i < list.length; i++)
            {
               String offlineName = fileManager.getLocalDocID(list[i]).getOriginalUrl();
               // A match is either the same original URL or, for package paths, the same package
               // path, so any member of a package whose package was refreshed causes a reopen.
               if ((originalName.equals(offlineName)) ||
                   // For package paths, compare the package paths.
                   (PathUtil.isPackagePath(originalName) &&
                    PathUtil.getPackagePath(originalName).equals(PathUtil.getPackagePath(offlineName))))
               {
                  // we need to reinitialize the active VueBean using the latest version
                  frame.getVueController().exitCompareMode();
                  frame.getActiveVueBean().closeFile();
                  frame.getActiveVueBean().setFile(new DocID(offlineName));
                  break;
               }
            }
         }

      }
   }

   /**
    * Concatenates the two results, keeping nulls out: with lengths 2 and 3 it returns a new array
    * of 5 holding ids1's entries first, then ids2's; if one side is null the other is returned as
    * it is, and null only when both are.
    */
   private DocID[] mergeDocIDs(DocID[] ids1, DocID[] ids2)
   {
      if ((ids1 == null) && (ids2 == null))
         return null;
      else if (ids1 == null)
         return ids2;
      else if (ids2 == null)
         return ids1;
      else
      {
         DocID[]  newList = new DocID[ids1.length + ids2.length];
         System.arraycopy(ids1, 0, newList, 0, ids1.length);
         System.arraycopy(ids2, 0, newList, ids1.length, ids2.length);
         return newList;
      }
   }

   /**
    * Reads the standalone install directory from the "WORK OFFLINE" section of the offline
    * configuration; an empty string means not known, and prepareWorkOffline shows an error in that
    * case.
    */
   private String getInstallDir()
   {
      String installDir = "";
      Profile profile = OfflineFileManager.loadConfigProfile();
      if (profile != null)
      {
         installDir = profile.getString("WORK OFFLINE","installDir","");
      }
      return installDir;
   }

   /**
    * Keeps null and empty values out of the table, which matters because every entry becomes a
    * line in the REMOTE PARAMS section written for the standalone.
    */
   private static void putIfNotEmpty(Hashtable params, String key, String value)
   {
      if (params != null &&
          value != null &&
          value.length() > 0)
         params.put(key, value);
   }

   // check if name is present in array of properties.
  private static boolean containsProperty(Property[] array, String name)
  {
      if (array != null)
      {
         for (int i = 0; i < array.length; i++)
         {
            // Names are compared ignoring case, so "Dms" matches a property named "DMS".
            if (array[i].getName().compareToIgnoreCase(name) == 0)
               return true;
         }
      }
      return false;
   }

   /**
    * Collects the parameters handed to the standalone: DMS arguments first, then the remaining
    * application parameters except DMS names and the excluded keys, and finally a GUIFILE built
    * from the user name, such as "user1.gui" for user "user1".
    */
   private Hashtable buildRemoteParams()
   {
      Hashtable params = new Hashtable();
      IJVue jvue = getFrame().getApp();
      // (1) add all the DMS params
      Property[] dmsParams = jvue.getDMSArguments();
      if (dmsParams != null)
      {
         for (int i = 0; i < dmsParams.length; i++)
         {
            if (dmsParams[i].getName() != null &&
                dmsParams[i].getValue() != null)
               putIfNotEmpty(params, dmsParams[i].getName(), dmsParams[i].getValue());
         }
      }

      // (2) add the remaining application params
      Enumeration enumer = jvue.getParamKeys();
      while (enumer.hasMoreElements())
      {
          String key = (String) enumer.nextElement();
          // Every comparison ignores case, so a parameter spelled "Verbose" is dropped just like
          // "VERBOSE"; GUIFILE is dropped here because step 3 sets its own value.
          if (
              (key != null) &&
              (!containsProperty(dmsParams, key))&&// ignore DMS keys
              (key.compareToIgnoreCase("VERBOSE") != 0) &&    // ignore VERBOSE
              (key.compareToIgnoreCase("JVUESERVER") != 0) &&    // ignore JVUESERVER param
              (key.compareToIgnoreCase("ONINIT") != 0) &&    // ignore ONINIT param
              (key.compareToIgnoreCase("FILENAME") != 0) &&  // ignore FILENAME param
              (key.compareToIgnoreCase("EMBEDDED") != 0) &&  // ignore EMBEDDED param
              (key.compareToIgnoreCase("GUIFILE") != 0) && // ignore GUIFILE param
              (key.compareToIgnoreCase("COLLABORATION") != 0) && // ignore collaboration.
              (key.compareToIgnoreCase("LOGFILE") != 0)) // ignore log
          {
             putIfNotEmpty(params, key, jvue.getValue(key));
          }
       }

       // (3) add GUIFILE param using user-name.
       String username = getPerformer().getServerControl().getUser();
       putIfNotEmpty(params, "GUIFILE", username + ".gui");

       return params;
   }

   /**
    * Steps run in order and stop early: the standalone must install, and the selection dialog must
    * be confirmed; only then are earlier offline files refreshed and the standalone configured and
    * launched.
    */
   private void prepareWorkOffline()
   {
      // before doing anything, check to make sure the standalone is
      // installed.
                  ProductUpdater updater = new ProductUpdater(getFrame());
                 if (!updater.installStandalone())
                     return;

      // (2) pop up offline file selection dialog
      OfflineFileManager manager = new OfflineFileManager();
      // remember the current offline set.
      DocID[] prevOfflineSet = manager.getDocIDs();
      attachCurrentDocument(manager);
      if (!chooseOfflineFiles(manager.getDocIDs()))
          return;

      // (3) update the previously prepared offline files
      if (prevOfflineSet != null)
    {
         OfflineFileManager fileManager = new OfflineFileManager();
         updateFiles(getFrame(), fileManager, getPerformer().getServerControl());
    }
      // (4) start standalone AutoVue and log into standalone with the current user
      OfflineFileManager updateManager = new OfflineFileManager();
      String installDir = getInstallDir();
      if (installDir.length() == 0)
      {
         // the standalone install directory is unknown: show an error.
         String msgTitle = Resources.loadDialogString("ERROR");
         String message = Resources.loadDialogString("MSG_STANDALONENOTINSTALLED");
         GUIFactory.createOptionPane().showMessageDialog(getFrame() , message, msgTitle, JOptionPane.PLAIN_MESSAGE);
       }
      else
      {
         // For an install directory D, the executable is D/bin/autovue.exe, with the platform
         // separator, and D/bin is also used below as the working directory of the launch.
         String cmsBin = installDir + File.separator + "bin";
         String app = cmsBin + File.separator + "autovue.exe";
         IJVue jvue = getFrame().getApp();
         String username = getPerformer().getServerControl().getUser();
         Profile profile = OfflineFileManager.loadConfigProfile();
         // write the work offline settings for the standalone AutoVue.
         profile.addString("WORK OFFLINE", "OFFLINECONNECTION",
                           "direct://" + cmsBin + File.separator + "autovue.properties");
         profile.addString("WORK OFFLINE", "ISOFFLINE", "1");
         profile.addString("WORK OFFLINE", "ONLINECONNECTION",
                           jvue.getJVueServer());
         profile.addString("WORK OFFLINE", "UPDATE_XML_URL",
                           this.getProfile().getString("Update", "XML_URL", ""));
         // add all the remote params.
         Hashtable params = buildRemoteParams();
         for (Enumeration e = params.keys(); e.hasMoreElements();)
         {
            String key = (String)e.nextElement();
            profile.addString("REMOTE PARAMS", key,
                              (String)params.get(key));
            // Only when a DMS parameter is present is the seed URL of the current DMS written
            // beside it as DMSSEED, if it is not null.
            if (key.equals("DMS"))
            {
               // add the DMS seed url as DMSSEED param.
               String seed = getPerformer().getDMSInfo().getSeedUrl();
               if (seed != null)
               {
                  profile.addString("REMOTE PARAMS",
                  "DMSSEED", seed);
               }
            }
         }
         OfflineFileManager.writeConfigFile(profile);

         // default profile directory, overridden by the standalone's ini settings.
         String profileDir = cmsBin + File.separator + "Profiles";
         try
         {
            SectionPropertiesFile profileDirFile = new SectionPropertiesFile();
            profileDirFile.load(new FileInputStream(cmsBin + File.separator +
                                                    "autovue.properties"));
            String fileName = profileDirFile.getValue("Options", "autovue.inifile");
            profileDirFile.load(new FileInputStream(cmsBin + File.separator + fileName));
            profileDir = profileDirFile.getValue("Users", "Directory", profileDir);
         }
         catch (IOException ioex)
         {
            Messages.debugMsg("Cannot create profile directory");
         }

         File dirCreator = new File(profileDir);
         // Profile files are only written when the directory exists or can be created; the launch
         // below goes ahead either way.
         if (dirCreator.exists() || dirCreator.mkdirs())
         {
            // create the user's profile
            SectionPropertiesFile prof = new SectionPropertiesFile(true);

            // Copies every non-null entry of the server-side user profile into a local ini file
            // named after the user, so the standalone starts with the same settings.
            WIN_INIENTRY[] entries = getPerformer().getServerControl().getProfile().getAllSections();
            for (int i = 0; i < entries.length; i++)
            {
               WIN_INIENTRY entry = entries[i];
               if (entry != null)
               {
                  prof.putValue(entry.getSection(), entry.getKey(), entry.getValue());
               }
            }

            try
            {
               prof.save(new FileOutputStream(profileDir + File.separator +
                                              getPerformer().getServerControl().getUser() + ".ini"), "");
            }
            catch (IOException ioex)
            {
               Messages.debugMsg("Cannot create user profile");
            }

            // create a copy of user's UI Customization for work offline mode
            String uiProfile = getFrame().getUIDefinitions();
            Writer writer = null;

            try
            {
              writer = new BufferedWriter(new FileWriter(new File(profileDir +
                   File.separator + username + ".gui")));
              writer.write(uiProfile);
              writer.close();
            }
            catch (IOException ioe)
            {
              Messages.debugMsg("Cannot create GUI file");
            }

         }

         String fileArg = "";

         // A file argument is added only for a non-package document whose local offline copy
         // exists; the path is quoted so spaces survive, giving for example "D/bin/autovue.exe"
         // "C:/docs/a.pdf".
         if ((lastDocID != null) && (!lastDocID.isPackageFile()))
         {
            String sLocalFilePath = updateManager.getLocalFilePath(lastDocID);

            if ((sLocalFilePath != null) && (new File(sLocalFilePath).exists()))
             {
               fileArg = " \"" + sLocalFilePath + "\"";
            }
    }

         String cmd = "\"" + app + "\"" + fileArg;

         try
         {
            Runtime.getRuntime().exec(cmd, null, new File(cmsBin));
            // The document open here is closed only after exec returns without an exception; a
            // launch failure just logs a debug message.
            getPerformer().closeFile();
         }
         catch (Exception e)
         {
            Messages.debugMsg("Cannot launch standalone AutoVue");
         }
      }
   }

   /**
    * Keeps only the path segments valid for this version: the heavy version keeps the manage, work
    * offline and sync entries, other versions keep only PrepareToWorkOffline. For example
    * "WorkOffline/PrepareToWorkOffline" becomes "WorkOffline" in the heavy version, and a null or
    * empty path gives that version's full default list.
    */
   private  String filterSelectedPaths(String path)
   {
      String newPath = "";
      // no path given: use the default paths for this version
      if((path == null) || (path.length() == 0))
      {
         if (isHeavyVersion())
            newPath = MENU_PATHS[MENU_MANAGE] + "/" +  MENU_PATHS[MENU_WORK_OFFLINE] + "/" + MENU_PATHS[MENU_SYNC];
         else
            newPath = MENU_PATHS[MENU_PREPARE];
      }
      else
      {
         String[] parts = path.split("/");
         for(int i = 0; i < parts.length; i++)
         {
            boolean fIgnore = true;
            if (isHeavyVersion())
            {
               if ((parts[i].equals(MENU_PATHS[0])) ||
                   (parts[i].equals(MENU_PATHS[1])) ||
                   (parts[i].equals(MENU_PATHS[2])))
                  fIgnore = false;
            }
            else if (parts[i].equals(MENU_PATHS[3]))
               fIgnore = false;

            if (!fIgnore)
            {
               if (newPath.length() > 0)
                  newPath += "/" + parts[i];
               else
                  newPath += parts[i];
            }
         }
      }

      return newPath;
   }


   public void onFileEvent(VueEvent e)
   {
      // file events are ignored.
   }

   /**
    * Child frames get no offline menu, and the heavy version adds it only while the configuration
    * reports an online connection.
    */
   public void addViewToContext(Object view, String selectedPaths)
   {
      if (getFrame().getParentFrame() != null)
         return;  // do nothing if this frame has a parent frame.
      else if (isHeavyVersion() &&
               !OfflineFileManager.isOnlineConnection())
         return;
      // keep only the menu paths that apply to this version.
      super.addViewToContext(view, filterSelectedPaths(selectedPaths));
      // Choices are enabled here, and enableAll does nothing, on Unix, so the offline menu stays
      // as the superclass left it there.
      if (!JavaVendor.isUnix())
         setEnabled(true);

     if (isHeavyVersion())
     {
         if (view instanceof CStatusBar)
         {
            // The label and the context registration are created only on the first status bar;
            // later status bars receive the same label.
            if (statusLabel == null)
            {
               registerContext(view);
               statusLabel = GUIFactory.createLabel();
               statusLabel.setPreferredSize(new Dimension(80,20));
            }

            ((CStatusBar)view).add(statusLabel);
         }

         // set the initial state of the action choices.
         refreshStatus();
      }
   }

   /**
       Enables all choices, except on Unix
   */
   public void enableAll()
   {
      if (!JavaVendor.isUnix())
         super.enableAll();
   }

   /**
    * Syncs the menu with the connection: the Work Offline checkbox is checked and Synchronize is
    * enabled exactly when the server control is a direct connection.
    */
   final void refreshStatus()
   {
      // we will check whether or not we are in work offline
      // mode by checking the ServerControl to see if it's
      // direct connection or not
      boolean fOffline = isDirectServer();
      setChoice(MENU_WORK_OFFLINE, fOffline);

      // Enable Synchronize offline file option only if
      // we are in offline mode(direct API).
      setEnabledChoice(MENU_SYNC, fOffline);

      // Status label should be updated if it was created.
      if (statusLabel != null)
      {
         if (fOffline)
         {
            statusLabel.setText(loadResourceString("OFFLINE"));
            statusLabel.setIcon(IconCache.loadIcon(
                                         "/com/melsanor/vueframe/images/offline.png"));
         }
         else
         {
            statusLabel.setText("");
            statusLabel.setIcon((CIcon)null);
         }
      }
   }

   /**
    * Returns true when the session was already closed or is closed without error; recovery is
    * turned off first so that closing the session does not trigger an automatic reconnect. Any
    * exception is logged and gives false.
    */
   private boolean disconnectServer( ServerControl control)
   {
      try
      {
         boolean fDone = true;
         if (!control.isSessionClosed())
         {
            // disable connection recovery before closing the session.
            control.setRestorable(false);
            control.sessionClose();
            control.disconnect();
         }

         return fDone;
      }
      catch (Exception ex)
      {
         Messages.error("Failed to disconnect from server", ex);
         return false;
      }
   }

   /**
    * Tries each semicolon-separated host in order, so "a;b" tries a and then b; an empty list
    * tries nothing and returns false. The first successful connect and session open ends the
    * search and notifies the frame's VueEvent listeners.
    */
   private boolean connectToServer(ServerControl control, String hosts)
   {
      boolean fDone = false;

      StringTokenizer tokenizer = new StringTokenizer(hosts,";");
      while ( tokenizer.hasMoreTokens() && !fDone)
      {
         String host = tokenizer.nextToken();

         Messages.msg("Trying host: " +  host );
         // Each host is retried until it connects or the user answers the error dialog with option
         // 1, the No button of the YES_NO choice, which moves on to the next host; any other
         // answer, including closing the dialog, retries the same host.
         while(true )
         {
            try
            {
               control.setHost(host);
               control.setRestorable(true);
               control.connect();

               control.sessionOpen();

                  fDone = true;
               getFrame().getVueEventBroadcaster().notifyListeners(new VueEvent(1,
                                                                       3, this, null));

               break;
             }

            catch (Exception ex)  // alert to error
            {
               Messages.msg("Failed to connect to server:" + host , ex);
               String msgFmt = "Failed to connect to server(s): {0}.";
               String strTitle = "Error";
               // The built-in English text and title are replaced by the localized resources, and
               // {0} in the format is filled with the failing host.
               msgFmt = Resources.loadDialogString("ERROR_CONNECT_TO_SERVER_FAIL");
               strTitle = Resources.loadDialogString("ERROR");
               String msg = new MessageFormat(msgFmt).format( new Object[]{host});
               int resp = GUIFactory.createOptionPane().showOptionDialog(getFrame(),
                                                msg,
                                                strTitle,
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null,
                                                null, null);
               if (resp == 1) // no retry?
               {
                  break;  // exit
               }
            }
         }  // end of while loop
      }  // end of enumeration loop

      return fDone;
   }

   public void onCollaborationEvent(CollaborationEvent e)
   {
      // enable the Work offline menu item only when we are
      // out of a collaboration session.
      switch (e.getEvent())
      {
         // For these three collaboration event codes the Work Offline choice is re-enabled only
         // while no collaboration session is running.
         case 5:
         case 6:
         case 7:
             setEnabledChoice(MENU_WORK_OFFLINE, !isInClbSession());
                break;
      }
   }

   /**
    * Shows the selection dialog and returns true whenever the user confirms it, even if a password
    * prompt later cancels the changes; false means the dialog itself was cancelled and nothing was
    * applied.
    */
   private boolean chooseOfflineFiles(DocID[] includedDocIDs)
   {
      // (2) pop up offline file selection dialog
      OfflineFileManager manager = new OfflineFileManager();
      DocID[] previousDocIDs = manager.getDocIDs();

      OfflineFileSelectionDialog dlg = new OfflineFileSelectionDialog(getFrame(),
                                       "OFFLINE_FILES", " ",  // hint
                                       includedDocIDs);
      // used for later tracking changes of the file selection dialog
      OfflineFileOptions opt = new OfflineFileOptions();
      opt.copy(manager.getOptions());

      dlg.setOptions(manager.getOptions());
      dlg.setMultiSelectionEnabled(true);
      dlg.show();

      if (dlg.getResult())
      {
         DocID selectedIDs[] = dlg.getSelectedDocIDs();

         // (1) check if the offline file choices have been changed.
         boolean fChanged = false;
         // The selections count as unchanged only when both have the same length and each element
         // of one is found in the other, so order does not matter: [A,B] and [B,A] are equal,
         // while [A,B] and [A,C] are not.
         if (previousDocIDs != null && selectedIDs != null)
         {
            if (previousDocIDs.length == selectedIDs.length)
            {
               for (int i = 0; i < previousDocIDs.length; i++)
               {
                  if (!OfflineFileManager.containsDocIDIn(previousDocIDs[i], selectedIDs))
                     fChanged = true;
               }
               for (int j = 0; j < selectedIDs.length; j++)
               {
                  if (!OfflineFileManager.containsDocIDIn(selectedIDs[j], previousDocIDs))
                     fChanged = true;
               }
            }
            else
               fChanged = true;
         }
         else if (previousDocIDs == null && selectedIDs == null)
         {
            fChanged = false;
         }
         else  // either one in null, the other isn't.
            fChanged = true;

         if (fChanged)
         {
            // ask for password.
            if (confirmPassword(manager))
            {
               manager.setOptions(dlg.getOptions());
               manager.replaceDocIDs(selectedIDs);
               VueBean fakeVue = new VueBean(getFrame().getFormat());
               getFrame().setupVueBean(fakeVue, false);
               ProgressDialogController dialog = new ProgressDialogController(getFrame(), "MSG_OFFLINEFILE_CREATION");
               if (!manager.makeOffline( new ViewAuthorizationHandler(
                                                            fakeVue, getFrame(),
                                                            null, dialog, new OfflineFileErrorListener())))
                  // restore to previous value on error cases.
                  manager.replaceDocIDs(previousDocIDs);
               manager.saveConfiguration();
               fakeVue.destroy();
            }
         }
         else if (!opt.equal(dlg.getOptions()))  // options different from before?
         {
            if (selectedIDs != null)
            {
               if (confirmPassword(manager))
               {
                  manager.setOptions(dlg.getOptions());
                  manager.saveConfiguration();
               }
            }
            else  // no files selected, so apply the options without a password.
            {
               manager.setOptions(dlg.getOptions());
               manager.saveConfiguration();
            }
         }

          return true;
      }
      else
      {

          // user didn't click ok?
          return false;
      }
   }

   /**
    * With no password option it returns true at once. With no stored offline files it asks the
    * user to choose a password through PasswordDialog2 and repeats while the dialog returns a null
    * password. Otherwise it asks for the existing password, repeats while the checksum fails, and
    * returns false on cancel or error.
    */
   private boolean confirmPassword(OfflineFileManager manager)
   {
         // ask for password first time
      boolean fDone = false;

      if (!manager.getOptions().getIncludePassword())
         return true;

      if (manager.getDocIDs() == null)  // ask for confirm password.
      {
         char[] ppw = null;

         while (!fDone)
         {
            // needs confirmation here.
            PasswordDialog2 dialog2 = new PasswordDialog2(getFrame());
            dialog2.show();

            if (dialog2.getResult())
            {
               ppw = dialog2.getPassword();
               if (ppw != null)
               {
                  manager.getOptions().setPassword(new StringBuffer(new String(ppw)));
                  fDone = true;
               }
            }
            else  // operation cancelled?
            {
               // done and get out.
               break;
            }
         }

         // The chosen password has been copied into the options as a StringBuffer, so only the
         // char array returned by the dialog is passed to Crypto.obliterate here.
         Crypto.obliterate(ppw);

         return fDone;
      }
      else
      {
         char[] ppw = null;
         byte[] ppw2 = null;

         while (!fDone)
         {
            PasswordDialog dialog = new PasswordDialog(getFrame());
            dialog.show();

            if (dialog.getResult())
            {
               ppw = dialog.getPassword();

               try
               {
                  ppw2 = Crypto.toByteArray(ppw);
                  if (manager.verifyChecksum(ppw2))
                  {
                     // The case when offline file is present, and we are synch.'ing it.
                     manager.getOptions().setPassword(new StringBuffer(new String(ppw)));
                     fDone = true;
                  }
               }
               catch (Exception e)
               {
                  fDone = false;
                  showPasswordError(getFrame());

                  // error occurred. Terminate the dialog
                  break;
               }
            }
            else  // operation cancelled?
            {
               fDone = false;
               break;
            }
         }

         Crypto.obliterate(ppw);
         Crypto.obliterate(ppw2);

         return fDone;
      }
   }

   /**
    * Package files and a missing last document are skipped; the manager's addDocID decides how an
    * ID already in the set is handled.
    */
   private void attachCurrentDocument(OfflineFileManager manager)
   {
      if (lastDocID != null &&
          !lastDocID.isPackageFile() &&
          manager != null)
      {
         manager.addDocID(lastDocID);
      }
   }
   
   /**
    * Shows a dialog for each conflict raised during a sync or update pass; titleKey is a resource
    * key used both as the dialog title and as the message box title.
    */
   public static class ConflictResolverImpl implements ConflictResolver
   {
      private VueFrame frame;
      private String titleKey;

      public ConflictResolverImpl(VueFrame frame, String titleKey)
      {
         this.frame = frame;
         this.titleKey = titleKey;
      }

      public boolean resolveConflict(ConflictInfo conflict)
      {
         ConflictResolutionDialog dialog = new ConflictResolutionDialog(frame, titleKey, conflict);
         dialog.show();
         // On confirmation the chosen resolution and note are stored on the conflict and true is
         // returned; on cancel the conflict is left untouched and false is returned.
         if (dialog.getResult())
         {
            conflict.setResolution(dialog.getResolution());
            conflict.setNote(dialog.getNote());
            return true;
         }
         return false;
      }
      
      /**
       * msg is treated as a resource key, not as display text, so callers must pass a key that
       * Resources.loadDialogString can resolve.
       */
      public void showMessage(String msg)
      {
         GUIFactory.createOptionPane().showMessageDialog(frame,
                               Resources.loadDialogString(msg), 
                               Resources.loadDialogString(titleKey),
                               JOptionPane.PLAIN_MESSAGE);
      }
   }
}  // end of VueActionWorkOffline
