package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;

import com.melsanor.vueframe.VueFrame;

import java.io.File;

/**
 * Browser whose root holds one folder per search run, each filled with the matches of that run.
 */
class DmsSearchBrowser extends DMSFileSystemView
{
  private int[] resultCounts;
  private final PropertyFetcher fetcher;

  public DmsSearchBrowser(RemoteFileData[] roots, RemoteFileData homeFileData, PropertyFetcher propFetcher)
  {
    super(roots, homeFileData, propFetcher);
    fetcher = propFetcher;
    // One result counter per root, indexed by the active sub view, so numbering restarts for each
    // root.
    resultCounts = new int[roots.length];
  }
  @Override
  protected String getIconName()
  {
    return  "/com/melsanor/vueframe/images/N94_search_DMS_file_16x16.png";
  }

  @Override
  protected RemoteFile[] listChildren(RemoteFile folder)
  {
    if(folder.equals(getRootFile()))
    {
      // A fresh root has no contents yet; an empty array makes this return an empty listing rather
      // than null.
      if(folder.listFiles() == null)
      {
        folder.setContents(new RemoteFile[0]);
      }
      return (RemoteFile[]) folder.listFiles() ;
    }
    else
    {
      return super.listChildren(folder);
    }
  }
  @Override
  public boolean isFileSystem(File file)
  {
    return (file instanceof RemoteFile) && ((RemoteFile) file).isDMS() && file.getPath().startsWith("DMS:search//");
  }
  private Property createResultProperty()
  {
    // Pre-increment makes the first folder of each sub view "Search Results 1".
    String searchName = "Search Results " + ++resultCounts[getActiveSubView()];
    Property [] resultProps = {
      new Property("CSI_ItemType", "CSI_Folder"),
      new Property("CSI_DocName", searchName),
    };
    return new Property("CSI_DocID", searchName, resultProps);
  }

  public RemoteFile search(Property[] searchProperties)
  {

    // Null or empty input creates no folder and returns null.
    if(searchProperties == null || searchProperties.length == 0)
    {
      return null;
    }
    Property newFolderProperty = createResultProperty();
    // Add a folder.
    addChildFiles(getRootFile(), new Property[] {newFolderProperty});
    // Add the result files to that folder.
    RemoteFile [] folders = (RemoteFile[]) getRootFile().listFiles();
    RemoteFile folder = folders[folders.length -1];
    addChildFiles(folder, searchProperties);
    return folder;
  }
  /**
   * @return the search definition of the active DMS: its search fields and result columns
   */
  public Property getSearchProperty()
  {
    return getGuiProperty();
  }

  /**
   * @return whether the search fields of the active DMS can be shown beside the file list, that
   * is, whether its search definition has an Edit section
   */
  public boolean isMultiSelect()
  {
    Property property = getSearchProperty();
    Property[] edit = (property == null) ? null : property.getChildrenWithName("Edit");
    return (edit != null) && (edit.length > 0);
  }

  /**
   * Runs a search of the active DMS in a search dialog and shows the documents chosen there in a
   * new result folder.
   *
   * @param frame the frame owning the dialog
   */
  public void setFileSystem(VueFrame frame)
  {
    final RemoteFile root = getRootFile();
    PropertyLoader loader = new PropertyLoader()
    {
      public Property loadProperty(Property property) throws Exception
      {
        return fetcher.fetchProperty(root.getDocID(), property);
      }
    };
    SearchDialog dialog = new SearchDialog(frame, loader, getSearchProperty(), null, null);
    dialog.show();
    if (dialog.getResult() && dialog.hasResults())
    {
      RemoteFile folder = search(dialog.getResultProperties());
      if (folder != null && getFileChooser() != null)
        getFileChooser().setCurrentDirectory(folder);
    }
  }

  @Override
  protected String getActionName()
  {
    return "Search";
  }

  @Override
  protected String getNotAllowedMessageKey()
  {
    return "DMS_SEARCH_NOT_ALLOWED";
  }

  @Override
  protected String getBrowseAllowedKey()
  {
    return "CSI_AllowSearch";
  }
}
