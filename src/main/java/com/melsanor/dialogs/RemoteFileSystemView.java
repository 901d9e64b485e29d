/*
 * Presents one RemoteFileData set of remote files to a file chooser as a CFileSystemView, with the
 * first entry of getRemoteFiles() serving as root, home and default directory. Lookups go through
 * the active data set: paths are turned into forward-slash form and checked against the cached
 * files before a new RemoteFile is built. Subclasses supply the listing of directories without
 * loaded children, the root icon name and the file-system test. An optional array of further data
 * sets (sub-views) lets the chooser swap the active set with setActiveSubView, after which every
 * lookup uses the new set. setFileChooser must be called before createFileObject(File, String)
 * runs with a non-null parent, because that method reads the chooser's selected file.
 */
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

abstract class RemoteFileSystemView
  implements CFileSystemView
{
  /**
   * Active data set behind every lookup; replaced by setActiveSubView when sub-views exist.
   */
  private RemoteFileData fileData;
  /**
   * Null when built with a single data set; the sub-view methods then report 0, null or -1.
   */
  private RemoteFileData[] subViews;
  private CFileChooser fileChooser;
  /**
   * Kept as a CIcon, so setFileChooserShortcutIcon throws ClassCastException for any other
   * non-null object.
   */
  private CIcon shortcutIcon;
  
  public RemoteFileSystemView(RemoteFileData data)
  {
    this.shortcutIcon = null;
    this.fileData = data;
    this.subViews = null;
  }
  
  /**
   * active is not checked against views; if it is not one of them, getActiveSubView returns -1
   * until a sub-view is chosen.
   */
  public RemoteFileSystemView(RemoteFileData[] views, RemoteFileData active)
  {
    this.shortcutIcon = null;
    this.subViews = views;
    this.fileData = active;
  }
  
  protected RemoteFileData getFileData()
  {
    return this.fileData;
  }
  
  public void setFileChooser(CFileChooser chooser)
  {
    this.fileChooser = chooser;
  }
  
  protected CFileChooser getFileChooser()
  {
    return this.fileChooser;
  }
  
  /**
   * The root is element 0 of the active data's files, so an empty array throws
   * ArrayIndexOutOfBoundsException here and in every method built on it.
   */
  protected RemoteFile getRootFile()
  {
    RemoteFileData data = this.fileData;
    return data.getRemoteFiles()[0];
  }
  
  public File[] getRoots()
  {
    return new File[] { getRootFile() };
  }
  
  public String getSystemDisplayName(File file)
  {
    return file.getName();
  }
  
  /**
   * A RemoteFile whose children are already present returns them directly; a RemoteFile without
   * them, or a plain File wrapped by its path, is listed through the subclass. The boolean
   * argument is not read.
   */
  public File[] getFiles(File file, boolean ignored)
  {
    RemoteFile remote;
    if ((file instanceof RemoteFile))
    {
      File[] children = file.listFiles();
      if (children != null) {
        return children;
      }
      remote = (RemoteFile)file;
    }
    else
    {
      remote = new RemoteFile(file.getPath());
    }
    return listChildren(remote);
  }
  
  protected abstract RemoteFile[] listChildren(RemoteFile directory);
  
  public File getParentDirectory(File file)
  {
    if (file == null) {
      return null;
    }
    File parent = file.getParentFile();
    // The parent is returned unchanged only when it is a loaded RemoteFile; otherwise it is
    // resolved by path so the cached entry from the data set is preferred over a bare object.
    if ((parent != null) && ((!(parent instanceof RemoteFile)) || (!((RemoteFile)parent).isLoaded()))) {
      parent = createFileObject(parent.getPath());
    }
    return parent;
  }
  
  public boolean isParent(File parent, File child)
  {
    // Relies on File.equals, so the result depends on how RemoteFile compares paths.
    return parent.equals(child.getParentFile());
  }
  
  public boolean isRoot(File file)
  {
    File root = getRootFile();
    return file.equals(root);
  }
  
  public File getHomeDirectory()
  {
    return getRootFile();
  }
  
  public File getDefaultDirectory()
  {
    return getRootFile();
  }
  
  public File createFileObject(File parent, String name)
  {
    // Only one trailing separator is removed: "docs/" becomes "docs", "docs//" becomes "docs/".
    if ((name.endsWith("\\")) || (name.endsWith("/"))) {
      name = name.substring(0, name.length() - 1);
    }
    String prefix = "";
    if (parent != null)
    {
      prefix = parent.getPath() + RemoteFile.getSeparatorChar();
      // A parent path ending in ".." is replaced by its grandparent, so "a/b/.." continues from
      // "a"; the prefix was already taken from the unreduced path.
      if (parent.getPath().endsWith(".."))
      {
        File upper = parent.getParentFile();
        if (upper != null)
        {
          File grandparent = upper.getParentFile();
          if (grandparent != null) {
            parent = grandparent;
          }
        }
      }
      // Builds the ".." entry itself. For parent "a/b" and name "..", it gets path "a/b/..",
      // parent file "a", a's parent as its own parent and a's children as its contents, so it
      // behaves like "a".
      if (name.equals(".."))
      {
        File realParent = parent.getParentFile();
        if (realParent != null)
        {
          RemoteFile dotDot = new RemoteFile(prefix + name, realParent, true);
          dotDot.setParentFile((RemoteFile)realParent.getParentFile());
          dotDot.setContents((RemoteFile[])realParent.listFiles());
          return dotDot;
        }
      }
      // If the chooser's selected file lies in this parent and matches the name
      // case-insensitively, that same object is returned rather than a new one.
      File selected = getFileChooser().getSelectedFile();
      if ((selected != null) && (parent.equals(selected.getParentFile())) && (name.equalsIgnoreCase(selected.getName()))) {
        return selected;
      }
      // Case-insensitive search among the parent's children; the first match wins.
      File[] children = parent.listFiles();
      for (int i = 0; (children != null) && (i < children.length); i++) {
        if (name.equalsIgnoreCase(children[i].getName())) {
          return children[i];
        }
      }
    }
    // Reached with a null parent too, when prefix stays empty and the name is resolved as a path on
    // its own.
    return createFileObject(prefix + name);
  }
  
  public File createFileObject(String path)
  {
    // Backslashes become forward slashes, so "dir\\sub" and "dir/sub" find the same cached entry.
    path = path.replace('\\', '/');
    RemoteFileData data = this.fileData;
    RemoteFile remote = data.getFile(path);
    if (remote == null)
    {
      remote = new RemoteFile(path);
      if (remote.isAbsolute()) {}
    }
    return remote;
  }
  
  protected abstract String getIconName();
  
  /**
   * The root gets the icon loaded by name from IconCache; other RemoteFiles get the data set's
   * icon for their icon ID, with an AvImageIcon unwrapped to its image icon; plain Files get null.
   */
  public Object getSystemIcon(File file)
  {
    if (file.equals(getRootFile())) {
      return IconCache.loadIcon(getIconName());
    }
    if ((file instanceof RemoteFile))
    {
      RemoteFileData data = this.fileData;
      Object icon = data.getIcon(((RemoteFile)file).getIconID());
      if ((icon instanceof AvImageIcon)) {
        return ((AvImageIcon)icon).getImageIcon();
      }
      return icon;
    }
    return null;
  }
  
  public String getSystemTypeDescription(File file)
  {
    RemoteFileData data = this.fileData;
    // Runs only while the data set does not yet load attributes; the flag is set first, so later
    // calls go straight to the type lookup.
    if (!data.isLoadAttributes())
    {
      data.setLoadAttributes(true);
      // The hook gets a new RemoteFile for the path, not the caller's object, so the results are
      // carried over from the cached parent below.
      loadAttributes(new RemoteFile(file.getPath()));
      RemoteFile cachedParent = data.getFile(file.getParent());
      if (cachedParent != null)
      {
        RemoteFile parent = (file.getParentFile() instanceof RemoteFile) ? (RemoteFile)file.getParentFile() : null;
        if (parent != null)
        {
          parent.setParentFile((RemoteFile)cachedParent.getParentFile());
          parent.copyAttributes(cachedParent);
          RemoteFile[] cachedChildren = (RemoteFile[])cachedParent.listFiles();
          RemoteFile[] children = (RemoteFile[])parent.listFiles();
          // Children are paired by index only when both lists have the same length; otherwise the
          // children keep their old attributes.
          if ((cachedChildren != null) && (children != null) && (cachedChildren.length == children.length)) {
            for (int i = 0; i < cachedChildren.length; i++) {
              children[i].copyAttributes(cachedChildren[i]);
            }
          }
        }
      }
    }
    if ((file instanceof RemoteFile))
    {
      // Only RemoteFiles have a type ID to look up; any other File yields null.
      int i = ((RemoteFile)file).getTypeID();
      return data.getTypeDescription(i);
    }
    return null;
  }
  
  public abstract boolean isFileSystem(File file);
  
  public File createNewFolder(File file)
    throws IOException
  {
    // Folder creation is not supported by this view; every call fails.
    throw new IOException("Invalid operation");
  }
  
  public Boolean isDirectory(File file)
  {
    return Boolean.valueOf(file.isDirectory());
  }
  
  /**
   * Default does nothing; subclasses override it to fetch attributes for the given path.
   */
  protected void loadAttributes(RemoteFile file) {}
  
  public int getNumSubViews()
  {
    int count = 0;
    if (this.subViews != null) {
      count = this.subViews.length;
    }
    return count;
  }
  
  public String getSubViewDisplayName(int index)
  {
    String displayName = null;
    if ((this.subViews != null) && (index >= 0) && (index < this.subViews.length))
    {
      RemoteFile[] files = this.subViews[index].getRemoteFiles();
      // The display name of a sub-view is that of its first remote file.
      displayName = files[0].getDisplayName();
    }
    return displayName;
  }
  
  public void setActiveSubView(int index)
  {
    if ((this.subViews != null) && (index >= 0) && (index < this.subViews.length)) {
      this.fileData = this.subViews[index];
    }
  }
  
  public int getActiveSubView()
  {
    if (this.subViews != null) {
      for (int i = 0; i < this.subViews.length; i++) {
        // Identity comparison, so an equal but distinct data object is not recognised.
        if (this.fileData == this.subViews[i]) {
          return i;
        }
      }
    }
    return -1;
  }
  
  public void viewActivated()
  {
    // The listing is discarded; only the side effects of listing the root, such as a subclass
    // loading it, matter here.
    getFiles(getRootFile(), false);
  }
  
  public Object getFileChooserShortcutIcon()
  {
    return this.shortcutIcon;
  }
  
  public void setFileChooserShortcutIcon(Object icon)
  {
    this.shortcutIcon = ((CIcon)icon);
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
