package com.melsanor.dialogs;

import com.melsanor.core.AvImageIcon;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

/**
 * File-system view over one RemoteFileData, optionally switchable among several sub-views; root,
 * home and default directory are all the first remote file of the active data.
 */
abstract class RemoteFileSystemView
  implements CFileSystemView
{
  private RemoteFileData fileData;
  private RemoteFileData[] subViews;
  private CFileChooser fileChooser;
  private CIcon shortcutIcon;
  
  public RemoteFileSystemView(RemoteFileData paramRemoteFileData)
  {
    this.shortcutIcon = null;
    this.fileData = paramRemoteFileData;
    this.subViews = null;
  }
  
  /**
   * The sub-view array is kept as given; setActiveSubView can later replace the active data with
   * one of its entries.
   */
  public RemoteFileSystemView(RemoteFileData[] paramArrayOfRemoteFileData, RemoteFileData paramRemoteFileData)
  {
    this.shortcutIcon = null;
    this.subViews = paramArrayOfRemoteFileData;
    this.fileData = paramRemoteFileData;
  }
  
  protected RemoteFileData getFileData()
  {
    return this.fileData;
  }
  
  public void setFileChooser(CFileChooser paramCFileChooser)
  {
    this.fileChooser = paramCFileChooser;
  }
  
  protected CFileChooser getFileChooser()
  {
    return this.fileChooser;
  }
  
  protected RemoteFile getRootFile()
  {
    RemoteFileData localRemoteFileData = this.fileData;
    // Assumes the active data holds at least one remote file; an empty array throws here and in
    // every method that asks for the root.
    return localRemoteFileData.getRemoteFiles()[0];
  }
  
  public File[] getRoots()
  {
    return new File[] { getRootFile() };
  }
  
  public String getSystemDisplayName(File paramFile)
  {
    return paramFile.getName();
  }
  
  /**
   * A RemoteFile that already knows its children answers directly; otherwise the subclass lists
   * them, and a plain File is first rewrapped by path. The boolean is ignored.
   */
  public File[] getFiles(File paramFile, boolean paramBoolean)
  {
    RemoteFile localRemoteFile;
    if ((paramFile instanceof RemoteFile))
    {
      File[] arrayOfFile = paramFile.listFiles();
      if (arrayOfFile != null) {
        return arrayOfFile;
      }
      localRemoteFile = (RemoteFile)paramFile;
    }
    else
    {
      localRemoteFile = new RemoteFile(paramFile.getPath());
    }
    return listChildren(localRemoteFile);
  }
  
  protected abstract RemoteFile[] listChildren(RemoteFile paramRemoteFile);
  
  public File getParentDirectory(File paramFile)
  {
    if (paramFile == null) {
      return null;
    }
    File localFile = paramFile.getParentFile();
    // A parent that is not a RemoteFile, or one not yet loaded, is rebuilt by path so the cached
    // entry from the file data is used when one exists.
    if ((localFile != null) && ((!(localFile instanceof RemoteFile)) || (!((RemoteFile)localFile).isLoaded()))) {
      localFile = createFileObject(localFile.getPath());
    }
    return localFile;
  }
  
  public boolean isParent(File paramFile1, File paramFile2)
  {
    return paramFile1.equals(paramFile2.getParentFile());
  }
  
  public boolean isRoot(File paramFile)
  {
    File localFile = getRootFile();
    return paramFile.equals(localFile);
  }
  
  public File getHomeDirectory()
  {
    return getRootFile();
  }
  
  public File getDefaultDirectory()
  {
    return getRootFile();
  }
  
  /**
   * A trailing slash or backslash is dropped first, so "dir/" and "dir" resolve to the same child.
   */
  public File createFileObject(File paramFile, String paramString)
  {
    if ((paramString.endsWith("\\")) || (paramString.endsWith("/"))) {
      paramString = paramString.substring(0, paramString.length() - 1);
    }
    String str1 = "";
    if (paramFile != null)
    {
      str1 = paramFile.getPath() + RemoteFile.getSeparatorChar();
      // A parent path ending in ".." is replaced by its grandparent, so "a/b/.." continues from
      // "a"; the prefix str1 was already taken from the unreduced path.
      if (paramFile.getPath().endsWith(".."))
      {
        File localFile1 = paramFile.getParentFile();
        if (localFile1 != null)
        {
          File localFile2 = localFile1.getParentFile();
          if (localFile2 != null) {
            paramFile = localFile2;
          }
        }
      }
      // A ".." entry is built as a RemoteFile that carries the real parent's parent and contents,
      // so listing it shows the parent directory.
      if (paramString.equals(".."))
      {
        File localFile1 = paramFile.getParentFile();
        if (localFile1 != null)
        {
          RemoteFile localRemoteFile = new RemoteFile(str1 + paramString, localFile1, true);
          localRemoteFile.setParentFile((RemoteFile)localFile1.getParentFile());
          localRemoteFile.setContents((RemoteFile[])localFile1.listFiles());
          return localRemoteFile;
        }
      }
      // The chooser's current selection wins when it is a same-named child, matched without regard
      // to case, keeping the object identity the chooser holds; getFileChooser must have been set
      // by then.
      File localFile1 = getFileChooser().getSelectedFile();
      if ((localFile1 != null) && (paramFile.equals(localFile1.getParentFile())) && (paramString.equalsIgnoreCase(localFile1.getName()))) {
        return localFile1;
      }
      File[] arrayOfFile = paramFile.listFiles();
      for (int i = 0; (arrayOfFile != null) && (i < arrayOfFile.length); i++) {
        if (paramString.equalsIgnoreCase(arrayOfFile[i].getName())) {
          return arrayOfFile[i];
        }
      }
    }
    // Reached with a null parent too, when str1 stays empty and the name is resolved as a path on
    // its own.
    return createFileObject(str1 + paramString);
  }
  
  public File createFileObject(String paramString)
  {
    // Backslashes become forward slashes before the lookup, so "a\b" and "a/b" find the same
    // cached file.
    paramString = paramString.replace('\\', '/');
    RemoteFileData localRemoteFileData = this.fileData;
    RemoteFile localRemoteFile = localRemoteFileData.getFile(paramString);
    if (localRemoteFile == null)
    {
      localRemoteFile = new RemoteFile(paramString);
      if (localRemoteFile.isAbsolute()) {}
    }
    return localRemoteFile;
  }
  
  protected abstract String getIconName();
  
  public Object getSystemIcon(File paramFile)
  {
    // The root gets the subclass icon by name; other remote files use the icon table of the file
    // data, with AvImageIcon unwrapped to its image icon.
    if (paramFile.equals(getRootFile())) {
      return IconCache.loadIcon(getIconName());
    }
    if ((paramFile instanceof RemoteFile))
    {
      RemoteFileData localRemoteFileData = this.fileData;
      Object localObject = localRemoteFileData.getIcon(((RemoteFile)paramFile).getIconID());
      if ((localObject instanceof AvImageIcon)) {
        return ((AvImageIcon)localObject).getImageIcon();
      }
      return localObject;
    }
    return null;
  }
  
  public String getSystemTypeDescription(File paramFile)
  {
    RemoteFileData localRemoteFileData = this.fileData;
    // Attributes are fetched once per file data: the flag is set before loading, so a failed load
    // is not retried.
    if (!localRemoteFileData.isLoadAttributes())
    {
      localRemoteFileData.setLoadAttributes(true);
      loadAttributes(new RemoteFile(paramFile.getPath()));
      RemoteFile localRemoteFile1 = localRemoteFileData.getFile(paramFile.getParent());
      if (localRemoteFile1 != null)
      {
        RemoteFile localRemoteFile2 = (paramFile.getParentFile() instanceof RemoteFile) ? (RemoteFile)paramFile.getParentFile() : null;
        if (localRemoteFile2 != null)
        {
          localRemoteFile2.setParentFile((RemoteFile)localRemoteFile1.getParentFile());
          localRemoteFile2.copyAttributes(localRemoteFile1);
          RemoteFile[] arrayOfFile1 = (RemoteFile[])localRemoteFile1.listFiles();
          RemoteFile[] arrayOfFile2 = (RemoteFile[])localRemoteFile2.listFiles();
          // Attributes are copied position by position, so this relies on both listings having the
          // same order; if the lengths differ nothing is copied.
          if ((arrayOfFile1 != null) && (arrayOfFile2 != null) && (arrayOfFile1.length == arrayOfFile2.length)) {
            for (int i = 0; i < arrayOfFile1.length; i++) {
              arrayOfFile2[i].copyAttributes(arrayOfFile1[i]);
            }
          }
        }
      }
    }
    if ((paramFile instanceof RemoteFile))
    {
      int i = ((RemoteFile)paramFile).getTypeID();
      return localRemoteFileData.getTypeDescription(i);
    }
    return null;
  }
  
  public abstract boolean isFileSystem(File paramFile);
  
  public File createNewFolder(File paramFile)
    throws IOException
  {
    throw new IOException("Invalid operation");
  }
  
  public Boolean isDirectory(File paramFile)
  {
    return Boolean.valueOf(paramFile.isDirectory());
  }
  
  /**
   * Hook for subclasses; does nothing by default.
   */
  protected void loadAttributes(RemoteFile paramRemoteFile) {}
  
  public int getNumSubViews()
  {
    int i = 0;
    if (this.subViews != null) {
      i = this.subViews.length;
    }
    return i;
  }
  
  public String getSubViewDisplayName(int paramInt)
  {
    String str = null;
    // An index out of range, or no sub-views, gives null rather than throwing.
    if ((this.subViews != null) && (paramInt >= 0) && (paramInt < this.subViews.length))
    {
      RemoteFile[] arrayOfRemoteFile = this.subViews[paramInt].getRemoteFiles();
      str = arrayOfRemoteFile[0].getDisplayName();
    }
    return str;
  }
  
  public void setActiveSubView(int paramInt)
  {
    if ((this.subViews != null) && (paramInt >= 0) && (paramInt < this.subViews.length)) {
      this.fileData = this.subViews[paramInt];
    }
  }
  
  /**
   * Compares by identity, so -1 means the active data is not one of the sub-view entries.
   */
  public int getActiveSubView()
  {
    if (this.subViews != null) {
      for (int i = 0; i < this.subViews.length; i++) {
        if (this.fileData == this.subViews[i]) {
          return i;
        }
      }
    }
    return -1;
  }
  
  public void viewActivated()
  {
    // Listing the root on activation fills its children before the chooser displays them.
    getFiles(getRootFile(), false);
  }
  
  public Object getFileChooserShortcutIcon()
  {
    return this.shortcutIcon;
  }
  
  public void setFileChooserShortcutIcon(Object paramObject)
  {
    // Throws ClassCastException for an object that is not a CIcon.
    this.shortcutIcon = ((CIcon)paramObject);
  }
  
  public CTableModel getTableModel()
  {
    return null;
  }
  
  public boolean isCustomRenderer()
  {
    return false;
  }
}
