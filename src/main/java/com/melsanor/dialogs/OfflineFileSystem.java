/*
 * Shows offline documents as a remote file system. When asked for an offline node's children,
 * listChildren replaces that node's contents with one RemoteFile per document ID from
 * OfflineFileManager. Each child carries the local DocID, relabelled with the document's name.
 * createFileObject maps paths onto the shared file data, and isFileSystem accepts offline nodes
 * and their direct children. getTableModel builds a read-only two-column table of name and source
 * from the same IDs, using a fresh OfflineFileManager on each call.
 */
package com.melsanor.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.CTableModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.OfflineFileManager;

import java.io.File;
import java.util.Vector;

class OfflineFileSystem extends RemoteFileSystemView
{
   public OfflineFileSystem(RemoteFileData fileData)
   {
      super(fileData);
   }
   
   protected String getIconName()
   {
      return "/com/melsanor/vueframe/images/N90_open_offline_file_16x16.png";
   }
   
   /**
    * A new manager is created on each call. A null result is tolerated by getTableModel, which
    * then builds an empty table.
    */
   DocID[] getDocIds()
   {
      OfflineFileManager fileManager = new OfflineFileManager();
      return fileManager.getDocIDs();
   }
   
   /**
    * Only an offline parent is refilled, and other parents return their existing children. When
    * the manager has no IDs the parent keeps its old contents. Any exception is logged and null is
    * returned instead of an array.
    */
   protected RemoteFile[] listChildren(RemoteFile parent)
   {
      try
      {
         // only list the files for the offline files node
         if (parent.isOffline())
         {
            RemoteFile[] children = null;
            OfflineFileManager fileManager = new OfflineFileManager();
            DocID[] docIds = fileManager.getDocIDs();
            
            if (docIds != null)
            {
               children = new RemoteFile[docIds.length];
               for (int i=0; i<docIds.length; i++)
               {
                  String fileName = docIds[i].getDocName();
                  DocID localDocId = fileManager.getLocalDocID(docIds[i]);
                  
                  // set the actual file name of the file
                  localDocId.setDisplayName(fileName);
                  children[i] = new RemoteFile(fileName);
                  children[i].setDocID(localDocId);
               }
               parent.setContents(children);
               parent.setupParents();
               // The root is marked loaded after the first successful fill of an offline node and
               // is never set back here.
               if (!getFileData().isRootLoaded())
                  getFileData().setRootLoaded(true);
            }
         }
         return (RemoteFile[])parent.listFiles();
      }
      catch (Exception e)
      {
         Messages.error("Failed to get offline files", e);
         return null;
      }
   }
   
   /**
    * Backslashes become slashes, so "a\\b" is looked up as "a/b". A path unknown to the file data
    * yields a new detached RemoteFile, never null.
    */
   public File createFileObject(String path)
   {
      String name = path.replace('\\','/');
      RemoteFile rFile = getFileData().getFile(name);
      
      if (rFile == null)
         rFile = new RemoteFile(name);
      return rFile;
   }

   /**
    * True for an offline node and for a file whose direct parent is offline. Deeper descendants
    * and anything that is not a RemoteFile give false.
    */
   public boolean isFileSystem(File f)
   {
      if (f instanceof RemoteFile)
      {
         if (((RemoteFile)f).isOffline())
            return true;
         else
         {
            RemoteFile parentFile = (RemoteFile)f.getParentFile();
            if (parentFile != null && parentFile.isOffline())
               return true;
         }
      }
      return false;
   }
   

   /**
    * Takes a snapshot of the IDs. The model does not change if the offline set changes later.
    */
   public CTableModel getTableModel()
   {
      DocID[] docIds = getDocIds();
      Vector toAdd = new Vector();
      toAdd.clear();
      // If getDocIds returns null the table is left empty, matching the null check in
      // listChildren.
      if (docIds != null)
         for (int i=0; i<docIds.length; i++)
            toAdd.addElement(docIds[i]);
      return new DocTableModel(toAdd);
   }
   
   /**
    * Read-only table over DocEntry rows. The rows are computed once in the constructor from the
    * ids vector, and getRowCount reflects that snapshot.
    */
   class DocTableModel implements CTableModel
   {
      private Vector ids = null;
      
      /**
       * Loaded when the model is built. The array's length sets the column count to two.
       */
      private String[] columnNames = {Resources.loadDialogString("FNAME"),
                                      Resources.loadDialogString("SOURCE")};
      
      private Vector entries = new Vector();
      
      public DocTableModel(Vector ids)
      {
         this.ids = ids;
         buildEntries();
      }
      
      private void buildEntries()
      {
         if (!entries.isEmpty())
            entries.clear();
         
         for (int i=0; i<ids.size(); i++)
         {
            DocID id = (DocID)ids.elementAt(i);
            
            // fall back to the DMS id or the original url when there is no doc name
            String name = id.getDocName();
            if (name == null)
               name = id.isDMS() ? id.getDMSDocID():id.getOriginalUrl();
            
            // Without DMS info a DMS document gets the location "DMS:null", because the null
            // repository is concatenated.
            String repository = null;
            if (id.getDMSInfo() != null)
               repository = id.getDMSInfo().getUrl();
            
            String location = "";
            if (id.isDMS())
               location = "DMS:"+repository;
            else
               location = Resources.loadDialogString("NON_DMS");

            entries.addElement(new DocEntry(name, location));
         }
      }
      
      /**
       * Returns "" for a row past the end, for a column other than 0 or 1, and for a null name or
       * location.
       */
      public Object getValueAt(int row, int col)
      {
         if (entries == null || row >= entries.size())
            return "";
         
         DocEntry entry = (DocEntry)entries.elementAt(row);
         Object val = "";
         if (entry != null)
         {
            switch(col)
            {
               case 0:
                  val = entry.getName();
                  break;
               case 1:
                  val = entry.getLocation();
                  break;
            }
         }
         
         return (val != null) ? val:"";
      }
      
      /**
       * Edits are ignored, in line with isCellEditable always returning false.
       */
      public void setValueAt(Object val, int row, int col)
      {
         
      }
   
      public int getColumnCount()
      {
         return columnNames.length;
      }
      
      public int getRowCount()
      {
         return entries.size();
      }
      
      public String getColumnName(int col)
      {
         return columnNames[col];
      }
      
      /**
       * Inspects row 0. Every value getValueAt returns is a String, including "" for an empty
       * table, so this yields String.class.
       */
      public Class getColumnClass(int col)
      {
         return getValueAt(0, col).getClass();
      }

      public boolean isCellEditable(int row, int col)
      {
         return false;
      }
   }
   
   class DocEntry
   {
      private String name;
      private String location;
      public DocEntry(String n, String l)
      {
         name = n;
         location = l;
      }
      
      public String getName()
      {
         return name;
      }
      
      public String getLocation()
      {
         return location;
      }
      
      /**
       * Name and location are separated by six spaces.
       */
      public String toString()
      {
         return name+"      "+location;
      }
   }
}
