package com.melsanor.vueaction;

import com.melsanor.common.OfflineFileError;
import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Crypto;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.MobilePackBuilder;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * The documents kept on this computer for working offline, and the configuration of the work
 * offline mode.
 * <p>
 * The configuration lives in a profile file in the user's offline folder: the online and offline
 * connections ("Work Offline"), the parameters to log on to the server again ("REMOTE PARAMS"),
 * and the offline documents with their options ("Offline Files"). Each offline document is kept
 * as a Mobile Pack in the same folder. The password protecting the packs is never stored; only a
 * checksum of it is, to check the password entered later.
 */
public class OfflineFileManager
{
   /** The folder of the configuration and of the Mobile Packs. */
   private static final File OFFLINE_DIR = new File(System.getProperty("user.home"), ".jvueoffline");
   /** The configuration profile file. */
   private static final File CONFIG_FILE = new File(OFFLINE_DIR, "offline.ini");

   private static final String WORK_OFFLINE_SECTION = "Work Offline";
   private static final String FILES_SECTION = "Offline Files";
   private static final String COUNT_KEY = "Count";
   private static final String DOCID_KEY = "DocID";
   private static final String LOCAL_KEY = "Local";
   private static final String BASEFILE_KEY = "BasefileType";
   private static final String MARKUPS_KEY = "IncludeMarkups";
   private static final String PASSWORD_KEY = "IncludePassword";
   private static final String CHECKSUM_KEY = "Checksum";

   /** Offline documents, as on the server. */
   private final Vector docIDs = new Vector();
   /** Local Mobile Pack path of each offline document, in the same order. */
   private final Vector localPaths = new Vector();
   private OfflineFileOptions options;
   /** Hex checksum of the password, or "" when none. */
   private String checksum;

   /**
    * Reads the offline documents and their options from the configuration.
    */
   public OfflineFileManager()
   {
      Profile profile = loadConfigProfile();
      int count = profile.getInteger(FILES_SECTION, COUNT_KEY, 0);
      // Keys run DocID0 to DocID(count-1). A missing DocIDn is skipped together with its Local
      // entry, so both vectors stay the same length and order.
      for (int i = 0; i < count; i++)
      {
         String id = profile.getString(FILES_SECTION, DOCID_KEY + i, null);
         if (id != null)
         {
            docIDs.addElement(DocID.parseDocID(id));
            // A missing Local entry is "", meaning no pack yet; getLocalFilePath then picks one.
            localPaths.addElement(profile.getString(FILES_SECTION, LOCAL_KEY + i, ""));
         }
      }
      // Without a configuration: base file type 0, markups included, password not included.
      options = new OfflineFileOptions(profile.getInteger(FILES_SECTION, BASEFILE_KEY, 0),
                                       profile.getBoolean(FILES_SECTION, MARKUPS_KEY, true),
                                       profile.getBoolean(FILES_SECTION, PASSWORD_KEY, false));
      // "" means no password, and verifyChecksum then accepts anything.
      checksum = profile.getString(FILES_SECTION, CHECKSUM_KEY, "");
   }

   //
   // Configuration
   //

   /**
    * @return the configuration profile; empty when there is none
    */
   public static Profile loadConfigProfile()
   {
      Profile profile = new Profile();
      // A missing file is not an error; it gives an empty profile.
      if (!CONFIG_FILE.exists())
         return profile;
      InputStream in = null;
      try
      {
         in = new FileInputStream(CONFIG_FILE);
         SectionPropertiesFile file = new SectionPropertiesFile(true);
         file.load(in);
         for (Iterator sections = file.getSections(); sections.hasNext();)
         {
            Object section = sections.next();
            for (Iterator keys = file.getKeys(section); keys.hasNext();)
            {
               String key = (String) keys.next();
               // Keys differing only in case collapse into one, the last one read.
               profile.addString((String) section, key, file.getValue((String) section, key));
            }
         }
      }
      catch (IOException e)
      {
         // Logged, not thrown; the caller gets whatever was added before the failure.
         Messages.error("Unable to read the work offline configuration " + CONFIG_FILE, e);
      }
      finally
      {
         close(in);
      }
      return profile;
   }

   /**
    * Writes the profile as the configuration.
    */
   public static void writeConfigFile(Profile profile)
   {
      SectionPropertiesFile file = new SectionPropertiesFile(true);
      WIN_INIENTRY[] entries = profile.getAllSections();
      for (int i = 0; i < entries.length; i++)
      {
         file.putValue(entries[i].getSection(), entries[i].getKey(), entries[i].getValue());
      }
      OutputStream out = null;
      try
      {
         // Creates the folder so that the first save succeeds. Its result is ignored; a failure
         // surfaces as the IOException from FileOutputStream.
         OFFLINE_DIR.mkdirs();
         out = new FileOutputStream(CONFIG_FILE);
         file.save(out, "");
      }
      catch (IOException e)
      {
         Messages.error("Unable to write the work offline configuration " + CONFIG_FILE, e);
      }
      finally
      {
         close(out);
      }
   }

   /**
    * @return whether the configuration names an online connection, that is, whether this viewer
    * was prepared to work offline from a server
    */
   public static boolean isOnlineConnection()
   {
      // A missing or empty OnlineConnection means false.
      return loadConfigProfile().getString(WORK_OFFLINE_SECTION, "OnlineConnection", "").length() > 0;
   }

   /**
    * Writes the offline documents and their options into the configuration.
    */
   public void saveConfiguration()
   {
      // Reread so the other sections ("Work Offline", "REMOTE PARAMS") survive. The files section
      // is rebuilt whole, so when the list shrinks from 5 to 3, DocID3 and DocID4 disappear.
      Profile old = loadConfigProfile();
      Profile profile = new Profile();
      WIN_INIENTRY[] entries = old.getAllSections();
      for (int i = 0; i < entries.length; i++)
      {
         // Compared ignoring case, as Profile matches sections.
         if (!entries[i].getSection().equalsIgnoreCase(FILES_SECTION))
            profile.add(entries[i]);
      }
      profile.addInteger(FILES_SECTION, COUNT_KEY, docIDs.size());
      for (int i = 0; i < docIDs.size(); i++)
      {
         profile.addString(FILES_SECTION, DOCID_KEY + i, DocID.toDocIDString((DocID) docIDs.elementAt(i)));
         profile.addString(FILES_SECTION, LOCAL_KEY + i, (String) localPaths.elementAt(i));
      }
      profile.addInteger(FILES_SECTION, BASEFILE_KEY, options.getBasefileType());
      profile.addBoolean(FILES_SECTION, MARKUPS_KEY, options.getIncludeMarkups());
      profile.addBoolean(FILES_SECTION, PASSWORD_KEY, options.getIncludePassword());
      // Excluding the password clears the checksum. Including it without a password keeps the
      // previous checksum, so a password set earlier still checks.
      if (!options.getIncludePassword())
      {
         checksum = "";
      }
      else if (options.getPassword() != null)
      {
         char[] password = options.getPassword().toString().toCharArray();
         byte[] bytes = Crypto.toByteArray(password);
         checksum = computeChecksum(bytes);
         Crypto.obliterate(bytes);
         Crypto.obliterate(password);
      }
      profile.addString(FILES_SECTION, CHECKSUM_KEY, checksum);
      writeConfigFile(profile);
   }

   /**
    * saveConfiguration and verifyChecksum both go through here; stored checksums match only as
    * long as this computation stays the same.
    */
   private static String computeChecksum(byte[] password)
   {
      char[] chars = Crypto.toCharArray(password);
      byte[] hash = Crypto.hash(chars);
      Crypto.obliterate(chars);
      return Crypto.hexToString(hash);
   }

   /**
    * Checks a password against the checksum of the password of the offline documents.
    *
    * @param password the password, as bytes
    * @return whether it is the password; true when no password was set
    */
   public boolean verifyChecksum(byte[] password)
   {
      // Without a stored checksum every password is accepted.
      if (checksum.length() == 0)
         return true;
      return checksum.equals(computeChecksum(password));
   }

   /** @return the options of the offline documents */
   public OfflineFileOptions getOptions()
   {
      return options;
   }

   /** Sets the options of the offline documents. */
   public void setOptions(OfflineFileOptions options)
   {
      this.options = options;
   }

   //
   // Documents
   //

   /**
    * @return the offline documents, or null when there are none
    */
   public DocID[] getDocIDs()
   {
      // Null, not an empty array; indexOf and the loops over the list accept null.
      if (docIDs.isEmpty())
         return null;
      DocID[] list = new DocID[docIDs.size()];
      docIDs.copyInto(list);
      return list;
   }

   /**
    * @return whether a document with the same identity is in the list
    */
   public static boolean containsDocIDIn(DocID docID, DocID[] list)
   {
      return indexOf(docID, list) >= 0;
   }

   private static int indexOf(DocID docID, DocID[] list)
   {
      if (docID == null || list == null)
         return -1;
      // Identity is the DocID string, not equals, so two distinct DocID objects for one document
      // match.
      String id = DocID.toDocIDString(docID);
      for (int i = 0; i < list.length; i++)
      {
         if (list[i] != null && id.equals(DocID.toDocIDString(list[i])))
            return i;
      }
      return -1;
   }

   /**
    * Adds a document to the offline documents, unless it is there already.
    */
   public void addDocID(DocID docID)
   {
      // A new document starts without a pack path.
      if (!containsDocIDIn(docID, getDocIDs()))
      {
         docIDs.addElement(docID);
         localPaths.addElement("");
      }
   }

   /**
    * Makes the given documents the offline documents; the local packs of documents still in the
    * list are kept.
    *
    * @param list the documents, or null for none
    */
   public void replaceDocIDs(DocID[] list)
   {
      // The old list is taken before clearing so each kept document finds its old pack path by its
      // old index. New documents get "".
      DocID[] old = getDocIDs();
      Vector paths = new Vector();
      for (int i = 0; list != null && i < list.length; i++)
      {
         int index = indexOf(list[i], old);
         paths.addElement((index >= 0) ? localPaths.elementAt(index) : "");
      }
      docIDs.removeAllElements();
      localPaths.removeAllElements();
      for (int i = 0; list != null && i < list.length; i++)
      {
         docIDs.addElement(list[i]);
         localPaths.addElement(paths.elementAt(i));
      }
   }

   /**
    * @return the path of the local Mobile Pack of an offline document; a new path in the offline
    * folder when the document has none yet, null when it is not an offline document
    */
   public String getLocalFilePath(DocID docID)
   {
      int index = indexOf(docID, getDocIDs());
      if (index < 0)
         return null;
      // docIDs and localPaths are parallel, so one index serves both.
      String path = (String) localPaths.elementAt(index);
      if (path.length() == 0)
      {
         String name = docID.getDocName();
         if (name == null)
            name = docID.getOriginalUrl();
         name = Util.getFileName(name);
         int ext = name.lastIndexOf('.');
         if (ext > 0)
            name = name.substring(0, ext);
         // The index prefix keeps documents with the same name apart. Characters other than
         // letters, digits, '_', '.' and '-' become '_': index 2, "Plan A (rev).pdf" gives
         // "2_Plan_A__rev_.avp".
         path = new File(OFFLINE_DIR, index + "_" + name.replaceAll("[^\\w.-]", "_") + ".avp").getPath();
         // Remembered so later calls give the same path; it reaches the file only through
         // saveConfiguration.
         localPaths.setElementAt(path, index);
      }
      return path;
   }

   /**
    * @return the document of the local Mobile Pack of an offline document, or null
    */
   public DocID getLocalDocID(DocID docID)
   {
      String path = getLocalFilePath(docID);
      if (path == null)
         return null;
      DocID local = new DocID(path);
      local.setPackageFile(true);
      local.setOfflineFile(true);
      return local;
   }

   //
   // Work with the server
   //

   /**
    * Creates the local Mobile Pack of every offline document that has none yet, through the
    * server of the handler's bean.
    *
    * @return whether every pack was created
    */
   public boolean makeOffline(ViewAuthorizationHandler handler)
   {
      VueBean bean = handler.getBean();
      Vector errors = new Vector();
      DocID[] list = getDocIDs();
      for (int i = 0; list != null && i < list.length; i++)
      {
         if (isCanceled(handler))
            break;
         String path = getLocalFilePath(list[i]);
         // An existing pack is never rebuilt here; updateOfflineFiles refreshes it.
         if (new File(path).exists())
            continue;
         try
         {
            // createOfflineFile runs only when setFile succeeded; either failure records error 3.
            if (!bean.setFile(list[i], handler.authorize((GUIElement[]) null))
                  || !bean.getController().createOfflineFile(path, options))
            {
               errors.addElement(new OfflineFileError(3, nameOf(list[i]), null));
            }
         }
         catch (Exception e)
         {
            Messages.error("Unable to create the offline file of " + nameOf(list[i]), e);
            errors.addElement(new OfflineFileError(3, nameOf(list[i]), e.getMessage()));
         }
      }
      // Closed after the loop, whether it ran to the end, was canceled or hit errors.
      bean.closeFile();
      report(handler, errors);
      // Canceling makes the result false even when no error was recorded.
      return errors.isEmpty() && !isCanceled(handler);
   }

   /**
    * Sends the markups and properties changed in the local Mobile Packs to the server.
    *
    * @return the offline documents synchronized, or null when none
    */
   public DocID[] synchronizeOfflineFiles(ViewAuthorizationHandler handler)
   {
      return transfer(handler, true);
   }

   /**
    * Updates the local Mobile Packs with the documents and markups on the server.
    *
    * @return the offline documents updated, or null when none
    */
   public DocID[] updateOfflineFiles(ViewAuthorizationHandler handler)
   {
      return transfer(handler, false);
   }

   private DocID[] transfer(ViewAuthorizationHandler handler, boolean synchronize)
   {
      VueBean bean = handler.getBean();
      Vector done = new Vector();
      Vector errors = new Vector();
      // Error 4 for synchronizing, 5 for updating; creating uses 3.
      int errorCode = synchronize ? 4 : 5;
      DocID[] list = getDocIDs();
      for (int i = 0; list != null && i < list.length; i++)
      {
         if (isCanceled(handler))
            break;
         // Never null here, since every entry of list is an offline document.
         DocID local = getLocalDocID(list[i]);
         // A document without a local pack is skipped; it counts neither as done nor as an error.
         if (!new File(local.getOriginalUrl()).exists())
            continue;
         try
         {
            boolean ok = bean.setFile(local);
            if (ok)
            {
               if (synchronize)
               {
                  MobilePackBuilder builder = bean.getMobilePackBuilder();
                  builder.includeAllModifiedMarkups();
                  builder.includeAllModifiedProperties();
                  ok = bean.getController().syncMobilePack(builder.createMobilePackSyncOptions());
               }
               else
               {
                  MobilePackSyncOptions syncOptions = new MobilePackSyncOptions();
                  syncOptions.setDocID(local);
                  ok = bean.getController().updateMobilePack(syncOptions);
               }
            }
            if (ok)
               done.addElement(list[i]);
            else
               errors.addElement(new OfflineFileError(errorCode, nameOf(list[i]), null));
         }
         catch (Exception e)
         {
            Messages.error("Unable to transfer the offline file of " + nameOf(list[i]), e);
            errors.addElement(new OfflineFileError(errorCode, nameOf(list[i]), e.getMessage()));
         }
      }
      bean.closeFile();
      report(handler, errors);
      // Null, not an empty array, when nothing was transferred.
      if (done.isEmpty())
         return null;
      DocID[] result = new DocID[done.size()];
      done.copyInto(result);
      return result;
   }

   private static boolean isCanceled(ViewAuthorizationHandler handler)
   {
      // Without a progress the work is never canceled.
      return (handler.getProgress() != null) && handler.getProgress().isCanceled();
   }

   private static void report(ViewAuthorizationHandler handler, Vector errors)
   {
      TaskProgressListener listener = handler.getListener();
      // Only failures are reported, as a finished (1.0) result list.
      if (listener != null && !errors.isEmpty())
      {
         Object[] results = new Object[errors.size()];
         errors.copyInto(results);
         listener.onResultsUpdate(new TaskResults(1.0, results));
      }
   }

   private static String nameOf(DocID docID)
   {
      return (docID.getDocName() != null) ? docID.getDocName() : docID.getOriginalUrl();
   }

   /**
    * Takes null, as when opening failed, since instanceof is false for it. A close failure is only
    * logged.
    */
   private static void close(Object stream)
   {
      try
      {
         if (stream instanceof InputStream)
            ((InputStream) stream).close();
         else if (stream instanceof OutputStream)
            ((OutputStream) stream).close();
      }
      catch (IOException e)
      {
         Messages.debugMsg("Unable to close " + CONFIG_FILE, e);
      }
   }
}
